/*
 * Shows an optional icon and title and, when a connection is available, opens the bound Url in a
 * Custom Tab on click. A connectivity broadcast reruns setControlState, so the control dims and
 * loses its click listener offline and is re-enabled when back online. Clicking starts an
 * UpgradeToken task. It loads an upgrade token off the UI thread, builds the full address from the
 * connection root, the bound Url and the token, and then calls launchUrl on the UI thread.
 */
package com.bravivia.mobile.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.IconDictionary;
import com.bravivia.mobile.R;
import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.ColorManager;
import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.ConnectionUtils;
import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.OpenAuth;

/** Hyperlink control allows the user to launch a link in the appropriate context for the control.
 *
 *  The hyperlink is launched with an upgrade token included with the link request.
 * */
public class Hyperlink extends Panel {

    public Hyperlink(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate() {
        //Refresh the control state whenever connectivity changes
        getContext().registerReceiver(onNetworkChange, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        getActivity().registerReceiverForDisposal(onNetworkChange);

        // Sets the state once now, so the control is laid out before any connectivity broadcast
        // arrives.
        setControlState();
    }

    private void setControlState() {
        // The bindings are looked up again on every call, so the click listener set below captures
        // the Url binding from the latest run.
        Binding urlBinding = Bind("Url");
        Binding iconBinding = Bind("icon");
        Binding titleBinding = Bind("title");

        TextView linkIcon = childContainingViewGroup.findViewById(R.id.webIcon);
        if (Binding.checkBinding(iconBinding)) {
            linkIcon.setVisibility(View.VISIBLE);
            // The bound icon name is mapped by IconDictionary to a string resource, and that
            // string is drawn with the application icon font.
            linkIcon.setText(getActivity().getResources().getString(IconDictionary.getApplicationIcon(iconBinding.getValue())));
            linkIcon.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
        } else {
            linkIcon.setVisibility(View.GONE);
        }

        TextView message = childContainingViewGroup.findViewById(R.id.message);
        if (Binding.checkBinding(titleBinding)) {
            message.setVisibility(View.VISIBLE);
            message.setText(titleBinding.getValue());
        } else {
            message.setVisibility(View.GONE);
        }

        LinearLayout liveBrowsing = childContainingViewGroup.findViewById(R.id.liveBrowsingLayout);
        liveBrowsing.getBackground().clearColorFilter();

        // Offline, the control is dimmed and a click listener set while online earlier is
        // removed.
        if (!ConnectionUtils.isConnectionAvailable()) {
            liveBrowsing.setOnClickListener(null);
            // 64 out of 255 is about 25% opaque, which matches the 0.25 alpha given to the icon
            // and the message.
            liveBrowsing.getBackground().setAlpha(64);
            linkIcon.setAlpha(0.25f);
            message.setAlpha(0.25f);
        } else {
            liveBrowsing.getBackground().setAlpha(255);
            linkIcon.setAlpha(1f);
            message.setAlpha(1f);

            //Allow live browsing again
            liveBrowsing.setOnClickListener(v -> {
                BaseFormActivity activity = getActivity();
                try {
                    if (Binding.checkBinding(urlBinding)) {
                        String url = urlBinding.getValue();
                        // The OpenAuth and the url are passed as untyped arguments, and
                        // doInBackground reads them back by position. This catch only sees
                        // exceptions thrown while the task is being started, not ones raised on
                        // the background thread.
                        new UpgradeToken().execute(new OpenAuth(getContext()), url);
                    }
                } catch (Exception e) {
                    Logger.LogError(e);
                    Toast.makeText(activity, R.string.invalid_uri, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void launchUrl(String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        // White toolbar with the page title shown; no other Custom Tab options are set.
        builder.setToolbarColor(ColorManager.getColor(getContext(),R.color.white));
        builder.setShowTitle(true);
        

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(getContext(), Uri.parse(url));
    }

    private final BroadcastReceiver onNetworkChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setControlState();
        }
    };
    /**
     * Expects args[0] to be an OpenAuth and args[1] to be the url path. The token load runs in
     * doInBackground, off the UI thread, and the result goes to onPostExecute on the UI thread.
     */
    private class UpgradeToken extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... args) {
            OpenAuth openAuth = (OpenAuth)args[0];

            openAuth.LoadUpgradeToken();
            // Every "/workflow" in the root is removed. For example, a root of x/api/workflow
            // becomes x/api.
            String path = Connection.getRoot().replace("/workflow", "");

            // The url is appended as it stands, so with the root above a Url of /reports gives
            // x/api/reports?upgradeToken= followed by the token. A Url without a leading slash
            // would be joined straight onto the root.
            return path + args[1] + "?upgradeToken=" + openAuth.getToken().UpgradeToken;
        }

        @Override
        protected void onPostExecute(String result) {
            launchUrl(result);
        }
    }

    @Override
    public int getTemplateID() {
        return R.layout.hyperlink;
    }

}
