/*
 * Shows a thumbnail of a file named by the ImgSrc binding, sized from the Width and Height
 * bindings. The ImgSrc value goes to UssFileUtils.getFile, and its callback delivers ContentValues
 * whose Local_Path becomes the thumbnail's URI. The same callback attaches a click listener that
 * opens the image in an external viewer through a FileProvider URI. onApplyTemplate must run
 * before a binding fires, since every callback uses the ImageView it looks up.
 */
package com.bravivia.mobile.controls;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.R;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.ImageUtils;
import com.bravivia.mobile.data.UssFileUtils;
import com.bravivia.mobile.data.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Image extends BaseControl {


    /**
     * Default size in dp for each side when neither size binding has a value.
     */
    private final static int myDefaultHeight = 96;
    private final static int myDefaultWidth = 96;
    private Binding myWidthBinding = null;
    private Binding myHeightBinding = null;
    private ImageView myImgView;

    public Image(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    protected void onApplyTemplate() {
        myImgView = (ImageView) rawViewGroup.findViewById(R.id.imageView);
    }

    /**
     * Falls back to the Width value so a single bound size gives a square. For example, with only
     * Width "120", both sides become dpToPx(120). A non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int getHeight() {
        if (myHeightBinding != null && myHeightBinding.getValue() != null && myHeightBinding.getValue().length() > 0) {
            return Utils.dpToPx(Integer.parseInt(myHeightBinding.getValue()));
        } else if (myWidthBinding != null && myWidthBinding.getValue() != null && myWidthBinding.getValue().length() > 0) {
            return Utils.dpToPx(Integer.parseInt(myWidthBinding.getValue()));
        } else {
            return Utils.dpToPx(myDefaultHeight);
        }
    }

    private int getWidth() {
        if (myWidthBinding != null && myWidthBinding.getValue() != null && myWidthBinding.getValue().length() > 0) {
            return Utils.dpToPx(Integer.parseInt(myWidthBinding.getValue()));
        } else if (myHeightBinding != null && myHeightBinding.getValue() != null && myHeightBinding.getValue().length() > 0) {
            return Utils.dpToPx(Integer.parseInt(myHeightBinding.getValue()));
        } else {
            return Utils.dpToPx(myDefaultWidth);
        }
    }

    @Override
    protected void onDataContextChanged(DataContext dataContext) {
        super.onDataContextChanged(dataContext);

        if (dataContext != null) {

            // Writes the bound number straight into the layout params as pixels, without the dp
            // conversion that getWidth applies. It only does this once an image is showing.
            myWidthBinding = Bind("Width", new Binding.Subscription<String>() {
                @Override
                public void onDataChanged(String rep) {
                    if (rep != null) {
                        if (myImgView.getDrawable() != null) {
                            myImgView.getLayoutParams().width = Integer.parseInt(rep);
                        }
                    }
                }
            });

            myHeightBinding = Bind("Height", new Binding.Subscription<String>() {
                @Override
                public void onDataChanged(String rep) {
                    if (rep != null) {
                        if (myImgView.getDrawable() != null) {
                            myImgView.getLayoutParams().height = Integer.parseInt(rep);
                        }
                    }
                }
            });

            Bind("ImgSrc", new Binding.Subscription<String>() {
                @Override
                public void onDataChanged(String rep) {
                    // A null source clears the bitmap on the UI thread and skips the file lookup.
                    if (rep == null) {
                        getActivity().runOnUiThread(() -> myImgView.setImageBitmap(null));
                        return;
                    }

                    UssFileUtils.getFile(rep, false, getActivity(), new Binding.Subscription<Object>() {
                        @Override
                        public void onDataChanged(Object value) {
                            // Only an exact ContentValues result is used; other values, or a
                            // missing activity, are ignored.
                            if (value != null && value.getClass() == ContentValues.class && getActivity() != null) {
                                ContentValues image = (ContentValues) value;
                                String filePath = image.getAsString("Local_Path");
                                if (filePath == null || filePath.isEmpty()) {
                                    return;
                                }
                                Uri uri = filePath.startsWith("/") ? Uri.parse("file://" + filePath) : Uri.parse(filePath);
                                ImageUtils.setThumbnail(myImgView, uri, getHeight(), getWidth(), getActivity());
                                myImgView.setOnClickListener(v -> {
                                    // The name keeps its leading slash. For example,
                                    // /dir/My%20Pic.png gives /My%20Pic.png, which decodes to /My
                                    // Pic.png; the File constructor below resolves that under the
                                    // downloads directory.
                                    String imageName = filePath.substring(filePath.lastIndexOf("/"));
                                    try {
                                        imageName = URLDecoder.decode(imageName, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // The viewer opens a file of that name in the app's external
                                    // downloads directory, not the file at filePath. The authority
                                    // is the package name plus ".provider".
                                    intent.setDataAndType(FileProvider.getUriForFile(getContext(),
                                            getContext().getApplicationContext().getPackageName() + ".provider",
                                            new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), imageName)), "image/*");
                                    // Lets the receiving viewer read the content URI without
                                    // holding storage permission itself.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // Starts the viewer only if some activity resolves the intent;
                                    // otherwise a dialog says no application is available.
                                    if (getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                                        getActivity().startActivity(intent);
                                    } else {
                                        new Utils.NoApplicationAvailableDialog()
                                                .show(getActivity().getFragmentManager(), "notAvailableDialog");
                                    }
                                });
                            }
                        }
                    }, getContext());
                }
            });
        }
    }

    @Override
    protected int getTemplateID() {
        return R.layout.image_layout;
    }


}
