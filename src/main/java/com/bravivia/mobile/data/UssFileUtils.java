package com.bravivia.mobile.data;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.bravivia.mobile.ISubscribableDownload;

import java.io.File;

// SKELETON: signatures only, so that the rest compiles; replaced by the real class.
public class UssFileUtils {
    public static void getFile(String fileID, boolean forceDownload, ISubscribableDownload owner, Binding.Subscription subscription, Context context) { }
    public static void getFile(String fileID, boolean forceDownload, ISubscribableDownload owner, boolean isSync, Binding.Subscription subscription, Context context) { }
    public static File getFile(Activity activity, Uri uri) { return null; }
    public static String getFileLocation(String fileID) { return null; }
    public static void AddFileToCache(String path, String fileID, Context context) { }
    public static String getPath(Context context, Uri uri) { return null; }
    public static Uri getUri(File file, Context context) { return null; }
    public static String getMimeType(File file) { return null; }
    public static String getMimeType(Context context, Uri uri) { return null; }
    public static String getExtension(Uri uri, ContentResolver resolver) { return null; }
    public static void removeMarkupRecord(String markupOid) { }
    public static String saveSvgToDisk(String svg, String oid, Context context) { return null; }
    public static void deleteFile(String fileID) { }
    public static void getFileFromUrl(String url, String path, Binding.Subscription<Void> subscription) { }
    public static boolean unpackZip(String path, String zipName) { return false; }
}
