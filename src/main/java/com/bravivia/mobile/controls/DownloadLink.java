/*
 * Shows a tappable document entry whose icon, title, details and size text come from bindings, and
 * opens the bound document when tapped. A data context change binds DownloadSource and subscribes
 * the optional Icon, Panel and Label definitions, and each update is applied on the UI thread. A
 * tap hands the source value to UssFileUtils.getFile with a callback. When that callback receives
 * ContentValues with a local path, the file in the app's external Downloads folder is offered to
 * other apps through a FileProvider view intent.
 */
package com.bravivia.mobile.controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.IconDictionary;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.JsonObjects.JsonControlDefinition;
import com.bravivia.mobile.R;
import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.ColorManager;
import com.bravivia.mobile.data.UssFileUtils;
import com.bravivia.mobile.data.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class DownloadLink extends BaseControl{

    /**
     * Value handed to UssFileUtils.getFile on a tap; it stays null until the first non-null data
     * context, so the click handler checks it before use.
     */
    private Binding myDownloadSource;
    private FrameLayout myDownloadLink;

    public DownloadLink(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate() {

        // The whole frame is the tap target and is also what getMainView returns.
        myDownloadLink = childContainingViewGroup.findViewById(R.id.downloadLinkLayout);
        myDownloadLink.setOnClickListener(v->{
            // A new callback is built on each tap. It acts only on a ContentValues result carrying
            // Local_Path and Mime_Type and ignores any other object.
            Binding.Subscription downloadCallback = new Binding.Subscription() {
                @SuppressLint("QueryPermissionsNeeded")
                @Override
                public void onDataChanged(Object o) {
                    if(o != null && o.getClass() == ContentValues.class) {
                        // With no activity there is nothing to start the intent from, so the
                        // result is dropped.
                        if(getActivity() != null) {
                            ContentValues values = (ContentValues) o;
                            Activity act = getActivity();
                            final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                            String path = values.getAsString("Local_Path");
                            if (path != null && !path.isEmpty()) {
                                //we have a legit, nice file. That means we have at least a file path.
                                //Now we need to try and open it.

                                String filename = path.substring(path.lastIndexOf("/"));
                                // The name kept is everything from the last slash of the local
                                // path, so "docs/My%20File.pdf" gives "/My%20File.pdf", which is
                                // decoded here to "/My File.pdf"; if decoding fails, the encoded
                                // name is used as it is.
                                try {
                                    filename = URLDecoder.decode(filename, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // The file is looked up by name in the app's external Downloads
                                // folder rather than at the returned path. It is shared through
                                // the FileProvider whose authority is the package name plus
                                // ".provider", and that authority must match a declared provider
                                // or getUriForFile throws.
                                intent.setDataAndType(FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName()+".provider",new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),filename)), values.getAsString("Mime_Type"));
                                // Without this flag the receiving app could not read the content
                                // URI.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // Checking for a handler first avoids the
                                // ActivityNotFoundException that startActivity throws when no app
                                // can view this MIME type.
                                List<ResolveInfo> list = act.getPackageManager().queryIntentActivities(intent,
                                        PackageManager.MATCH_DEFAULT_ONLY);
                                if (list.size() > 0) {
                                    act.startActivity(intent);
                                } else {
                                    Utils.NoApplicationAvailableDialog dialog = new Utils.NoApplicationAvailableDialog();
                                    dialog.show(act.getFragmentManager(), "notAvailableDialog");
                                }
                            }else{
                                // An empty or missing local path leaves nothing to open, so the
                                // user only gets a short notice.
                                Toast.makeText(rawViewGroup.getContext(),act.getString(R.string.toast_unable_to_open_file), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            };

            // A tap before a data context has set myDownloadSource, or with no document bound,
            // does nothing.
            if (!Binding.checkBinding(myDownloadSource)) return;
            UssFileUtils.getFile(myDownloadSource.getValue(),false,getActivity(),downloadCallback,getContext());

            // Shown as soon as getFile returns, whether or not the callback has run yet.
            Toast.makeText(rawViewGroup.getContext(),R.string.toast_open_file, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    protected void onDataContextChanged(DataContext data){
        // The base class handles the new context first; a null context then leaves the earlier
        // bindings and views as they were.
        super.onDataContextChanged(data);

        if (data == null) {
            return;
        }

        myDownloadSource = Bind("DownloadSource");

        JsonControlDefinition iconContainer = definition.getFirstChild("Icon");

        if (iconContainer != null) {
            // The icon name is mapped by IconDictionary.getDocumentIcon to a string resource that
            // is drawn in the application icon font.
            Bind("iconName", iconContainer, new Binding.Subscription<String>() {
                @Override
                public void onDataChanged(String value) {
                    getActivity().runOnUiThread(() -> {
                        TextView headerIconView = childContainingViewGroup.findViewById(R.id.iconView);
                        headerIconView.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
                        setTextViewValues(headerIconView, R.color.deltek_header, getActivity().getResources().getString(IconDictionary.getDocumentIcon(value)));
                    });
                }
            },null);
        }

        JsonControlDefinition panel = definition.getFirstChild("Panel");
        if (panel != null) {

            // The Panel must hold at least two child definitions: the first feeds the title view
            // and the second the details view.
            List<JsonControlDefinition> containedText = panel.getChildControls();

            Bind("Text",containedText.get(0), new Binding.Subscription<String>() {

                @Override
                public void onDataChanged(String value) {
                    getActivity().runOnUiThread(() -> {
                        TextView header = childContainingViewGroup.findViewById(R.id.titleView);
                        setTextViewValues(header, R.color.deltek_header, value);
                    });
                }
            },null);
            // Details text is set without the header colour that the title and size views get.
            Bind("Text",containedText.get(1), new Binding.Subscription<String>() {

                @Override
                public void onDataChanged(String value) {
                    getActivity().runOnUiThread(() -> {
                        TextView details = childContainingViewGroup.findViewById(R.id.detailsView);
                        details.setText(value);
                    });
                }
            },null);
        }

        // The Label child's text is shown in the size view.
        JsonControlDefinition size = definition.getFirstChild("Label");
        if (size != null) {
            Bind("Text", size, new Binding.Subscription<String>() {

                @Override
                public void onDataChanged(String value) {
                    getActivity().runOnUiThread(() -> {
                        TextView sizeView = childContainingViewGroup.findViewById(R.id.sizeView);
                        setTextViewValues(sizeView, R.color.deltek_header, value);
                    });
                }
            },null);
        }
    }

    /**
     * Applies the colour, resolved from a colour resource id through ColorManager, before setting
     * the text.
     */
    private void setTextViewValues(TextView displayView, Integer color, String text) {
        displayView.setTextColor(ColorManager.getColor(getContext(), color));
        displayView.setText(text);
    }

    @Override
    public View getMainView() {
        // Null until onApplyTemplate has found the download frame.
        return myDownloadLink;
    }

    @Override
    public int getTemplateID() {
        return R.layout.download_link_layout;
    }

}
