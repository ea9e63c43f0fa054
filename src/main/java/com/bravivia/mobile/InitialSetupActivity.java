/*
 * First-run screen where the user enters a site URL. The field starts with the https prefix, and a
 * watcher restores the previous text whenever an edit would remove it. Either the keyboard's done
 * action or the button calls processClientUrl, which cuts the URL down to scheme and host, appends
 * "/workflow" and checks it in AsyncGetSiteUrl. On HTTP 200 the setup flag and client URL are
 * saved and MainActivity starts; otherwise the form comes back with an error dialog.
 */
package com.bravivia.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bravivia.mobile.data.Response;
import com.bravivia.mobile.data.ResponseTypeStatic;
import com.bravivia.mobile.data.UserAuth;
import com.bravivia.mobile.data.Utils;

import java.net.HttpURLConnection;

public class InitialSetupActivity extends Activity
{

    /**
     * Written to default shared preferences only after the site check succeeds.
     */
    public static final String KEY_INITIAL_SETUP_COMPLETE = "key_initial_setup_complete";
    public static final String KEY_CLIENT_URL = "key_client_url";
    private EditText myInputUrl;
    /**
     * Set by processClientUrl and read back in onPostExecute, so it holds the URL most recently
     * submitted.
     */
    private String myClientUrl;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initial_setup_activity_layout);
        myInputUrl = (EditText) findViewById(R.id.siteUrl);
        myInputUrl.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
        // The hint starts with a glyph from the icon font, which is why the field uses that
        // typeface.
        myInputUrl.setHint(getResources().getString(IconDictionary.getApplicationIcon("fonticon-chain"))
                + "   ENTER PIM SITE URL");
        findViewById(R.id.progress).setVisibility(View.GONE);
		if(getActionBar() != null)
		{
			getActionBar().setDisplayShowHomeEnabled(false); // hide app icon
			setTitle("      " + getTitle());
		}

        final String urlPrefix = getResources().getString(R.string.https_prefix);
        myInputUrl.setText(urlPrefix);
        myInputUrl.setSelection(myInputUrl.getText().length());

        myInputUrl.addTextChangedListener(new TextWatcher()
        {
            String priorText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Snapshot of the text before each change, so a rejected edit can be reverted.
                priorText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                //Stop the URL prefix from being edited away
                if ((before > 0 || start < 8) && !s.toString().startsWith(urlPrefix))
                {
                    myInputUrl.setText(priorText);
                    myInputUrl.setSelection(8);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        myInputUrl.setOnEditorActionListener((v, actionId, event) ->
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                // The keyboard is hidden for every editor action, even ones not handled below.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            // IME_NULL is what arrives for an Enter key press, so Enter submits like Done.
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE)
            {
                processClientUrl(myInputUrl.getText().toString());
                return true;
            }

            //Didn't handle
            return false;
        });

        findViewById(R.id.getSettings).setOnClickListener(v ->
                processClientUrl(myInputUrl.getText().toString()));

		Utils.applyCustomisations(this);
    }

    private void processClientUrl(String url)
    {
        findViewById(R.id.content).setVisibility(View.GONE);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);

        int i = url.indexOf("/", 8);
        if (i > 0)
        {
            url = url.substring(0, i);
        }

        myClientUrl = url + "/workflow";

        new AsyncGetSiteUrl().execute(myClientUrl);
    }

    class AsyncGetSiteUrl extends AsyncTask<String, Integer, Response>
    {

        protected Response doInBackground(String... url)
        {
            // Runs off the main thread; checkSite's Response carries the code tested in
            // onPostExecute.
            return UserAuth.checkSite(url[0]);
        }

        @Override
        protected void onPostExecute(Response result)
        {
            // Only HTTP 200 completes setup, and result must not be null here.
            if (result.responseCode == HttpURLConnection.HTTP_OK)
            {
                SharedPreferences.Editor editor
                        = PreferenceManager.getDefaultSharedPreferences(InitialSetupActivity.this).edit();
                editor.putBoolean(KEY_INITIAL_SETUP_COMPLETE, true);
                editor.putString(KEY_CLIENT_URL, myClientUrl);
                editor.apply();

                Intent i = new Intent(InitialSetupActivity.this, MainActivity.class);
                startActivity(i);
                // finish removes this screen, so back from MainActivity does not return to setup.
                finish();
            }
            else
            {
                findViewById(R.id.content).setVisibility(View.VISIBLE);
                findViewById(R.id.progress).setVisibility(View.GONE);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(InitialSetupActivity.this);
                dialogBuilder.setTitle(R.string.title_sorry);
                // A certificate error gets its own message; every other code is reported as a bad
                // URL or no network.
                dialogBuilder.setMessage(result.responseCode == ResponseTypeStatic.CERTIFICATION_ERROR
                        ? "An error has occurred, please check you have a valid certificate installed"
                        : "Invalid URL or no network connection");
                dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                dialogBuilder.setPositiveButton(R.string.ok, (dialog, which) ->
                {});
                AlertDialog alertDialog = dialogBuilder.create();
                // The dialog is shown only while the activity is not finishing, since it needs a
                // live window.
                if (!isFinishing())
                {
                    alertDialog.show();
                }
            }
        }
    }
}
