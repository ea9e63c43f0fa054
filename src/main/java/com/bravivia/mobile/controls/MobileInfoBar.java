/*
 * Draws the home info bar: welcome text, a last-sync line, a refresh or download icon and a
 * sign-out icon, styled by whether Crawler reports a download in progress. While downloading, the
 * bar uses white text and the downloading background and listens for the download-complete
 * broadcast, whose receiver reruns onApplyTemplate so the bar redraws in its idle style. When
 * idle, tapping the refresh icon clears cached form tables if a connection exists, sends an
 * analytics event and starts a partial crawl for the current form. The welcome text follows the
 * welcomeText binding.
 */
package com.bravivia.mobile.controls;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.IconDictionary;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.R;
import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.ConnectionUtils;
import com.bravivia.mobile.data.Crawler;

public class MobileInfoBar extends BaseControl {

    /**
     * Kept as a field because the welcomeText subscription updates it later; it is null until
     * onApplyTemplate runs, which the subscription checks for.
     */
    private TextView myWelcomeText;

    public MobileInfoBar(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    protected void onApplyTemplate() {

        LinearLayout myLayout = (LinearLayout) childContainingViewGroup.findViewById(R.id.infoBarLayout);
        myWelcomeText = (TextView) childContainingViewGroup.findViewById(R.id.activityHomeUser);
        TextView lastSyncedDate = (TextView) childContainingViewGroup.findViewById(R.id.activityHomeLastSync);
        TextView refreshIcon = (TextView) childContainingViewGroup.findViewById(R.id.activityHomeRightIcon);
        TextView sign_outIcon = (TextView) childContainingViewGroup.findViewById(R.id.activityHomeLeftIcon);

        // In the downloading state the refresh icon shows the download glyph and no click handler
        // is set on it here.
        if (Crawler.getDownloadingStatus()) {
            int whiteColour = Color.parseColor("#FFFFFF");
            myWelcomeText.setTextColor(whiteColour);
            lastSyncedDate.setText(getActivity().getResources().getString(R.string.downloading));
            lastSyncedDate.setTextColor(whiteColour);

            refreshIcon.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
            refreshIcon.setText(IconDictionary.getApplicationIcon("fonticon-download"));
            refreshIcon.setTextColor(whiteColour);
            sign_outIcon.setTextColor(whiteColour);
            myLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.mobile_info_bar_back_downloading));
            // The DOWNLOAD_COMPLETE broadcast reaches onFileDownloadComplete, which reapplies the
            // template.
            getContext().registerReceiver(onFileDownloadComplete, new IntentFilter("com.bravivia.mobile.DOWNLOAD_COMPLETE"));

            // Method for unregistering the broadcast receiver
            getActivity().registerReceiverForDisposal(onFileDownloadComplete);
        } else {
            int textColor = getContext().getResources().getColor(R.color.deltek_default_text);
            myWelcomeText.setTextColor(textColor);
            lastSyncedDate.setTextColor(textColor);

            // The download glyph set here is replaced by the refresh glyph a few lines below.
            refreshIcon.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
            refreshIcon.setText(IconDictionary.getApplicationIcon("fonticon-download"));
            refreshIcon.setTextColor(textColor);
            sign_outIcon.setTextColor(textColor);
            myLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.mobile_info_bar_back));

            // Fills the last_synced_at format string with the value from Crawler.GetLastCrawl.
            lastSyncedDate.setText(String.format(getActivity().getResources().getString(R.string.last_synced_at), Crawler.GetLastCrawl(getContext())));

            // set the refresh icon
            refreshIcon.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
            refreshIcon.setText(IconDictionary.getApplicationIcon("fonticon-refresh"));
            // Refresh clears all cached form data and form definitions before the partial crawl,
            // so the current form is reloaded from the server. With no connection the crawl cannot
            // reload them, so the cache is kept.
            refreshIcon.setOnClickListener(v -> {
                // Disabled at once so repeated taps do not start further crawls.
                refreshIcon.setEnabled(false);
                if (ConnectionUtils.isConnectionAvailable()) {
                    SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
                    db.delete("Form_Data", null, null);
                    db.delete("Form_Definition", null, null);
                }

                USQApplication application = (USQApplication) getActivity().getApplication();
                Tracker mTracker = application.getTracker();

                // Records a user-started crawl event through the application's Google Analytics
                // tracker.
                mTracker.send(new HitBuilders.EventBuilder().setCategory(getContext().getString(R.string.analytics_category_core)).setAction(getContext().getString(R.string.analytics_action_crawl)).setLabel(getContext().getString(R.string.analytics_label_user_crawl)).build());

                // Start manual crawl
                getActivity().partialCrawl(getFormData().formID, getFormData().dataID);

                // The syncing text appears only when offline mode is off and Crawler still reports
                // a crawl in progress after partialCrawl returns.
                if (!ConnectionUtils.isOfflineModeActive()) {
                    if (Crawler.inProgress()) {
                        refreshIcon.setEnabled(false);
                        lastSyncedDate.setText(getActivity().getResources().getString(R.string.syncing));
                    }
                }

            });
        }

        sign_outIcon.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
        sign_outIcon.setText(IconDictionary.getApplicationIcon("fonticon-sign-out"));
        sign_outIcon.setOnClickListener(v -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

            // Setting Dialog Title
            alertDialog.setTitle("Logout");

            // Setting Dialog Message
            alertDialog.setMessage("Are you sure you want to logout?");

            // Setting Icon to Dialog
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

            // On pressing Logout button
            alertDialog.setPositiveButton(R.string.btn_yes, (dialog, which) -> {
                // Logout is skipped when the UI is driven by the Android monkey test tool, so
                // automated runs stay signed in.
                if (!ActivityManager.isUserAMonkey()) {
                    USQApplication.getUserAuthProvider().Logout();

                    // After logout the connection is dropped and offline mode is switched off.
                    ConnectionUtils.discardConnection();
                    ConnectionUtils.setOfflineModeActive(false);
                }
            });

            // on pressing cancel button
            alertDialog.setNegativeButton(R.string.btn_no, null);

            alertDialog.create().show();

        });

    }

    /**
     * Reapplying the template on the broadcast redraws the bar from the current Crawler status.
     */
    private final BroadcastReceiver onFileDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onApplyTemplate();
        }
    };

    @Override
    protected void onDataContextChanged(DataContext context) {

        // A null context binds nothing, so the welcome text keeps its current value.
        if (context != null) {
            Bind("welcomeText", new Binding.Subscription<String>() {

                @Override
                public void onDataChanged(final String welcome) {
                    getActivity().runOnUiThread(() -> {
                        if (myWelcomeText != null) {
                            // A null binding value falls back to the default welcome string.
                            myWelcomeText.setText(welcome == null ? getActivity().getResources().getString(R.string.welcome) : welcome);
                        }
                    });
                }

            });

        }

    }

    @Override
    public int getTemplateID() {
        return R.layout.mobile_info_bar_layout;
    }
}
