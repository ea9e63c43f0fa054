/*
 * Shows the location-data consent text and posts the user's answer to the server on a background
 * thread: accept sends 1 and decline sends 0, together with the device ID and a timestamp. On an
 * OK response the ui attribute of the returned XML root is saved as the required UI, and as the
 * default UI when it differs, and the answer is stored in its own preferences file. Whenever a
 * connection is available the thread then calls goHome, whether the post succeeded or failed. Back
 * and up work only when the intent marks the screen as opened from settings.
 */
package com.bravivia.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.JsonWriter;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.ConnectionUtils;
import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.OpenAuth;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class LocationPolicyActivity extends Activity {

    /**
     * Intent extra name and value that mark an opening from settings, which enables back and up
     * navigation.
     */
    public static final String Intent_CalledFrom_Name = "calledFrom";
    public static final String Intent_CalledFrom_Value = "settingsPage";

    /**
     * Preferences file name and key that hold the accepted-policy flag.
     */
    public static final String SP_LocationPolicy = "locationPolicy";
    public static final String SP_LocationPolicy_AcceptedPolicy = "hasAcceptedPolicy";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms_and_conditions);

        TextView header = findViewById(R.id.termsAndConditionsHeader);
        header.setText("Corvale Mobile Working Location Services Privacy Policy");

        TextView message = findViewById(R.id.termsAndConditionsMessage);
        message.setText("\n\nCorvale PIM Mobile uses location services on your device as part of its functionality.\nThere are two commonly used features in the app that rely on these location services to enhance the data captured as part of your usage of the application. These features are:\n" +
                "\t- Signature / Mark-up Control - location is captured at the point the control is used;\n" +
                "\t- Photo Capture Control - location is captured at the point photo(s) are taken\n\n" +
                "Corvale PIM Mobile Working does not otherwise track a user's movement or location. Location capture can only occur while using the app during the actions referenced above.\n" +
                "Once captured, the location information is stored and transferred in the following ways: \n" +
                "\t- Location information is stored on the device until the point it is synced, then it is purged from the device\n" +
                "\t- The location information is stored in the Workflow data store permanently\n" +
                "\t- The location information can then be utilised as part of the merged data set for output in the Word document / report.\n\n");

        TextView summary = findViewById(R.id.termsAndConditionsSummary);
        summary.setText("By acknowledging below you understand the above terms of use and consent to location services data being captured and stored in the manner described above as part of your usage.\n\n");

        Button acceptButton  = findViewById(R.id.accept_button);
        // The post runs off the main thread; the base context is captured for the token and
        // preferences it needs.
        acceptButton.setOnClickListener((v) -> {
            final Context context = this.getBaseContext();
            new Thread(() -> {
                postLocationPolicyData(1, context);
            }).start();
        });

        Button declineButton = findViewById(R.id.decline_button);
        declineButton.setOnClickListener((v) -> {
            final Context context = this.getBaseContext();
            new Thread(() -> {
                postLocationPolicyData(0, context);
            }).start();
        });

        // When not opened from settings the up affordance is hidden and back is swallowed, so the
        // user has to answer to leave.
        if (getActionBar() != null) {
            String calledFrom = getIntent().getStringExtra(Intent_CalledFrom_Name);
            boolean isFromSettings = (calledFrom != null && calledFrom.equals(Intent_CalledFrom_Value));
            getActionBar().setDisplayShowHomeEnabled(isFromSettings);
            getActionBar().setDisplayHomeAsUpEnabled(isFromSettings);
            getActionBar().setIcon(R.color.transparent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored unless the calledFrom extra equals the settings value.
        if(getIntent().getStringExtra(Intent_CalledFrom_Name) != null && getIntent().getStringExtra(Intent_CalledFrom_Name).equals(Intent_CalledFrom_Value)) {
            super.onBackPressed();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen; it is only shown when opened from settings.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the answer as a JSON body with a bearer token from OpenAuth and reads the reply as
     * XML. With no connection it returns straight away, saving nothing and not navigating.
     */
    private void postLocationPolicyData(int acceptedPolicy, final Context context) {
        if (ConnectionUtils.isConnectionAvailable()) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(Connection.getRoot() + "/mobile/Mobile.ashx?function=UpdateTermsAndConditionsAcceptance").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + new OpenAuth(context).getToken().AccessToken);

                OutputStream outputStream = connection.getOutputStream();
                // Timestamp with milliseconds and a zone offset, using a fixed UK locale so the
                // digits don't vary with the device locale.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ZZZZZ", Locale.UK);
                JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(outputStream));

                jsonWriter.beginObject();
                jsonWriter.name("Device_id").value(USQApplication.getDeviceID());
                jsonWriter.name("Response_date").value(simpleDateFormat.format(new Date()));
                jsonWriter.name("Terms_And_Conditions_Accepted").value(acceptedPolicy);
                jsonWriter.endObject();
                jsonWriter.flush();
                // Closing the writer ends the request body before the response code is read.
                jsonWriter.close();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Only the root element's ui attribute is used from the reply.
                    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(connection.getInputStream()).getDocumentElement();
                    if (root != null) {
                        String ui = root.getAttribute("ui");

                        SharedPreferences sharedPref = context.getSharedPreferences("loginSaved", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();

                        // defaultUI is replaced only when it differs ignoring case, while
                        // requiredUI is always overwritten; both go out in the single apply below.
                        if (!sharedPref.getString("defaultUI", "").equalsIgnoreCase(ui)) {
                            editor.putString("defaultUI", ui);
                        }

                        editor.putString("requiredUI", ui);
                        editor.apply();

                        // The local flag is saved only after an OK response, so a failed post
                        // leaves the stored answer unchanged.
                        setHasAcceptedPolicy(acceptedPolicy == 1, context);

                    }
                }
            } catch (Exception ex) {
                // Any failure, whether token, I/O or XML parsing, is logged and not rethrown.
                Logger.LogError(ex);
            }
            finally {
                // Runs on the background thread after either success or failure.
                BaseFormActivity.goHome(this);
            }
        }
    }

    /**
     * Writes the flag to the dedicated preferences file with apply, which returns before the write
     * completes.
     */
    public static void setHasAcceptedPolicy(Boolean isAccepted, Context context){
        SharedPreferences sharedPref = context.getSharedPreferences(LocationPolicyActivity.SP_LocationPolicy, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(LocationPolicyActivity.SP_LocationPolicy_AcceptedPolicy, isAccepted);
        editor.apply();
    }

    /**
     * When the flag has never been written this returns true.
     */
    public static boolean getHasAcceptedPolicy(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences(SP_LocationPolicy, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(LocationPolicyActivity.SP_LocationPolicy_AcceptedPolicy, true);
    }


}
