/*
 * Shows web content in a WebView whose address comes from the source binding. It loads the current
 * value when the template is applied, and reloads on the UI thread each time the bound value
 * changes. Links followed inside the page load in the same view, which is then resized to the
 * screen height minus the action bar and status bar. Downloads are handed to another app through a
 * view intent.
 */
package com.bravivia.mobile.controls;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.R;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.Utils;

@BaseControlDefinition(controlName = "Frame")
public class Frame extends BaseControl {

    public Frame(BaseFormActivity activity) {
        super(activity);
    }

    private WebView myWebView;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onApplyTemplate() {
        myWebView = (WebView) childContainingViewGroup.findViewById(R.id.frameWebView);

        // JavaScript, a wide viewport with overview mode and built-in zoom let full desktop pages
        // fit the control and be zoomed.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.setWebViewClient(new myWebViewCleint());
        myWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try {
                getContext().startActivity(i);
            } catch (ActivityNotFoundException e) {
                // No installed app opens this link.
                new Utils.NoApplicationAvailableDialog().show(getActivity().getFragmentManager(), "notAvailableDialog");
            }
        });

        Binding urlBinding = Bind("source");
        // Without a source binding the view stays empty at this point.
        if(urlBinding != null)
        {
            myWebView.loadUrl(urlBinding.getValue());
        }
    }


    @Override
    protected void onDataContextChanged(DataContext context) {
        if (context != null)
        {
            Bind("source", new Binding.Subscription<String>() {
                @Override
                public void onDataChanged(final String url) {
                    getActivity().runOnUiThread(() -> {
                        if(myWebView != null){
                            // The subscription may fire off the UI thread, so loading is posted to
                            // the UI thread. A null address becomes an empty one.
                            myWebView.loadUrl( url == null ? "" : url);
                        }
                    });
                }
            });
        }
    }

    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, so the height then
        // counts as 0.
        if (resourceId > 0) {
            result = getContext().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public int getTemplateID() {
        return R.layout.frame_layout;
    }

    private class myWebViewCleint extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading here keeps every followed link inside this WebView.
            view.loadUrl(url);
            view.requestFocusFromTouch();
            view.setVerticalScrollBarEnabled(true);
            view.setHorizontalScrollBarEnabled(true);
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int actionbar = getActivity().getActionBar().getHeight();
            // For example, a 1920-pixel display with a 168-pixel action bar and a 72-pixel status
            // bar gives 1920 - 168 - 72 - 20 = 1660 pixels.
            int webViewHeight = dm.heightPixels - actionbar - getStatusBarHeight() - 20;//find the height of the screen
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, webViewHeight);
            view.setLayoutParams(params);
            return true;
        }
    }
}
