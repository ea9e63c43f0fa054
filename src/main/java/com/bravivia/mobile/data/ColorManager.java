/*
 * Keeps per-resource color overrides and a downloaded button-icon bundle in the "color_pref"
 * SharedPreferences, keyed by the resource id as a decimal string, with "_id" and "_path" suffixes
 * for icon ids and unpacked folders. getColor falls back to the app resource color when no usable
 * override is stored. retrieveButtonResources downloads and unpacks an icon zip, then records its
 * folder and icon id, after which hasIconUpdated reports false for that same id.
 */
package com.bravivia.mobile.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ColorManager {

    private static final String COLOR_PREFERENCES = "color_pref";
    private static final String PENDING_ICON_PREFERENCES = "pending_icon_pref";
    private static final String ID_PREF_SUFFIX = "_id";
    private static final String PATH_PREF_SUFFIX = "_path";

    public static final int BUTTON_RESOURCE_ID = -666;

    /**
     * Returns the packaged color unless a non-empty override is stored; a value such as "FF0000"
     * gets a "#" prefix and parses to opaque red, and an unparsable value is logged and ignored.
     */
    public static int getColor(Context context, int colorResource) {

        int color = context.getResources().getColor(colorResource);
        SharedPreferences colorPrefs = context.getSharedPreferences(COLOR_PREFERENCES, Context.MODE_PRIVATE);
        if (colorPrefs.contains(Integer.toString(colorResource))) {
            String hexColor = colorPrefs.getString(Integer.toString(colorResource), null);
            if (hexColor != null && !hexColor.isEmpty()) {
                try {
                    if(!hexColor.contains("#"))
                        hexColor = "#"+hexColor;
                    color = Color.parseColor(hexColor);
                } catch (Exception e) {
                    Logger.LogError(e);
                    //Do nothing here, it's ok to leave the color as the default, no need to crash
                }
            }
        }

        return color;
    }

    public static void setColor(Context context, int key, String value)
    {
        SharedPreferences colorPrefs = context.getSharedPreferences(COLOR_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = colorPrefs.edit();
        // The value is stored unchecked; it is only validated when getColor parses it.
        editor.putString(Integer.toString(key), value);
        editor.apply();
    }

    /***
     * Puts an icon-new-version-pending flag for the given resource.
     * Note: this also overwrites the current icon-id of the resource with the given value.
     * @param key resource id
     * @param value icon id
     */
    private static void putPendingIcon(Context context, int key, String value)
    {
        SharedPreferences colorPrefs = context.getSharedPreferences(PENDING_ICON_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = colorPrefs.edit();
        editor.putString(Integer.toString(key), value);
        editor.apply();

        SharedPreferences.Editor currentIconEditor = context.getSharedPreferences(COLOR_PREFERENCES, Context.MODE_PRIVATE).edit();
        currentIconEditor.putString(key+ID_PREF_SUFFIX,value);
        currentIconEditor.apply();
    }

    /**
     * Returns true unless a stored "<id>_id" entry matches newIconValue ignoring case, so a
     * missing entry or a null stored value counts as updated; stored "abc" against "ABC" gives
     * false.
     */
    public static boolean hasIconUpdated(Context context, int currentKey, String newIconValue)
    {
        boolean iconUpdated = true;

        SharedPreferences colorPrefs = context.getSharedPreferences(COLOR_PREFERENCES, Context.MODE_PRIVATE);
        String keyId = currentKey+ID_PREF_SUFFIX;
        if(colorPrefs.contains(keyId)) {
            String currentIconId = colorPrefs.getString(keyId, null);
            if(currentIconId != null && currentIconId.equalsIgnoreCase(newIconValue))
                iconUpdated = false;
        }

        return iconUpdated;
    }
    private static void storeResourcePath(Context context, int key, String value)
    {
        SharedPreferences colorPrefs = context.getSharedPreferences(COLOR_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = colorPrefs.edit();
        editor.putString(key+ PATH_PREF_SUFFIX, value);
        editor.apply();
    }

    public static void retrieveButtonResources(final Context context, final String iconId)
    {
        final String outputPath = context.getCacheDir().getPath() + "/buttonResources/";
        File dir = new File(outputPath);
        try {
            // Any previous bundle is deleted first so stale files from an older zip cannot remain;
            // a failed delete is only printed and the folder is still created afterwards.
            FileUtils.deleteDirectory(dir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        dir.mkdirs();

        final String zipPath = outputPath +"buttonResources.zip";
        final String URL = Connection.getRoot() + "/service.ashx/" + iconId + "/download";
        UssFileUtils.getFileFromUrl(URL,zipPath, new Binding.Subscription<Void>()
        {
            @Override
            public void onDataChanged(Void value)
            {
                // Runs when the download reports completion; the zip's existence is checked before
                // unpacking, and the folder path and icon id are recorded only after unpacking, so
                // a download that left no file leaves the stored icon id unchanged.
                File file = new File(zipPath);
                // exists?
                if (file.exists())
                {
                    UssFileUtils.unpackZip(outputPath, "buttonResources.zip");
                    storeResourcePath(context, BUTTON_RESOURCE_ID, outputPath);
                    ColorManager.putPendingIcon(context, BUTTON_RESOURCE_ID, iconId);
                }
            }
        });
    }

    public static void clearColors(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(COLOR_PREFERENCES,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every override, including icon ids and paths, but leaves the pending-icon
        // preferences untouched.
        editor.clear();
        editor.apply();
    }

    public static void clearResource(Context context, int resourceID)
    {
        SharedPreferences prefs = context.getSharedPreferences(COLOR_PREFERENCES,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only the icon id and path entries go; a color override stored under the bare id and any
        // pending-icon entry stay.
        editor.remove(resourceID+ ID_PREF_SUFFIX);
        editor.remove(resourceID+PATH_PREF_SUFFIX);
        editor.apply();
    }
}
