package com.bravivia.mobile.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bravivia.mobile.InitialSetupActivity;
import com.bravivia.mobile.USQApplication;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLException;

/**
 * The signed-in user: the site, the OAuth session and the user, home form and licence that the
 * server's logon reply gives (kept in the "loginSaved" preferences).
 */
public class UserAuth {
    public static final int NO_LICENCE = 0;
    public static final int MOBILE_LICENCE = 1;

    private static final String LOGIN_SAVED = "loginSaved";
    private static final String LICENSE_TYPE_KEY = "licenseType";
    private static final String CURRENT_USERNAME_KEY = "currentUsername";

    private static boolean ourHasMobileLicenseChanged = false;

    private Context myContext;

    public UserAuth(Context context) {
        myContext = context;
        Connection.setSiteLocation(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(InitialSetupActivity.KEY_CLIENT_URL, null));
    }

    public static String getUserID() {
        return USQApplication.getAppContext().getSharedPreferences(LOGIN_SAVED, Context.MODE_PRIVATE)
                .getString("userID", null);
    }

    /**
     * Checks a typed site: 200 when it answers the ping as this app's server, 495 when its
     * certificate is refused, 0 otherwise.
     */
    public static Response checkSite(String url) {
        Response response = new Response();
        Connection.setSiteLocation(url);
        response.responseCode = pingSite(USQApplication.getAppContext());
        return response;
    }

    private static int pingSite(Context context) {
        if (Connection.PingSite(context)) {
            return HttpURLConnection.HTTP_OK;
        }
        // The ping reports every IOException alike, so a handshake alone tells a refused
        // certificate apart.
        try {
            HttpURLConnection probe = (HttpURLConnection) new URL(Connection.getRoot()).openConnection();
            probe.setConnectTimeout(15000);
            try {
                probe.connect();
            } finally {
                probe.disconnect();
            }
        } catch (SSLException e) {
            return ResponseTypeStatic.CERTIFICATION_ERROR;
        } catch (IOException e) {
            // unreachable: the failed ping stands
        }
        return ResponseTypeStatic.PING_FAILED;
    }

    /**
     * Stores the licence the workflow logon reply gave.
     */
    public static void setLicenseType(int licenseType, Context context) {
        context.getSharedPreferences(LOGIN_SAVED, Context.MODE_PRIVATE).edit()
                .putInt(LICENSE_TYPE_KEY, licenseType).apply();
    }

    public static boolean getHasMobileLicense(Context context) {
        return context.getSharedPreferences(LOGIN_SAVED, Context.MODE_PRIVATE)
                .getInt(LICENSE_TYPE_KEY, NO_LICENCE) == MOBILE_LICENCE;
    }

    public static boolean getHasMobileLicenseChanged() {
        return ourHasMobileLicenseChanged;
    }

    /**
     * Runs the workflow logon again (off the UI thread) and records whether the licence it gives
     * differs from the one held before.
     */
    public static boolean hasMobileLicenseChanged(Context context) {
        boolean hadMobileLicense = getHasMobileLicense(context);
        ourHasMobileLicenseChanged = workflowLogon(new OpenAuth(context), false)
                && hadMobileLicense != getHasMobileLicense(context);
        return ourHasMobileLicenseChanged;
    }

    /**
     * The workflow logon on the stored token, refreshed first when forced or expired.
     */
    private static boolean workflowLogon(OpenAuth openAuth, boolean refresh) {
        if (openAuth.getToken() == null || !ConnectionUtils.isConnectionAvailable()) {
            return false;
        }
        if (refresh || openAuth.tokenExpired()) {
            openAuth.ObtainOAuthSession(null);
        }
        return openAuth.getToken() != null && openAuth.CallWorkflowLogon() == HttpURLConnection.HTTP_OK;
    }

    /**
     * A user and an unexpired token; working offline, the held token counts as it stands.
     */
    public boolean hasValidAuth() {
        OpenAuth openAuth = new OpenAuth(myContext);
        return openAuth.getToken() != null && !Utils.isNullOrEmpty(getUserID())
                && (ConnectionUtils.isOfflineModeActive() || !openAuth.tokenExpired());
    }

    public String getDefaultUI() {
        return myContext.getSharedPreferences(LOGIN_SAVED, Context.MODE_PRIVATE).getString("defaultUI", null);
    }

    public String getCurrentUsername() {
        return myContext.getSharedPreferences(LOGIN_SAVED, Context.MODE_PRIVATE).getString(CURRENT_USERNAME_KEY, null);
    }

    /**
     * Signs in: ping, API check, capabilities, logon accept, OAuth token, workflow logon. Returns
     * the code LoginActivity shows (200 signed in, 6 offline on the held session, 401 refused,
     * 7 API mismatch, 495 certificate, 0 site unreachable, or the failing step's code).
     */
    public int attemptLogon(String root, String username, String password) {
        OpenAuth openAuth = new OpenAuth(myContext);
        if (!ConnectionUtils.isConnectionAvailable()) {
            return ConnectionUtils.isOfflineModeActive() && hasValidAuth()
                    ? ResponseTypeStatic.FROM_CACHE : ResponseTypeStatic.NOT_CONNECTED;
        }
        Connection.setSiteLocation(root);
        int pingCode = pingSite(myContext);
        if (pingCode != HttpURLConnection.HTTP_OK) {
            return pingCode;
        }
        if (Connection.CheckAPIVersion()) {
            return ResponseTypeStatic.INVALID_API_VERSION;
        }
        new Capabilities(Connection.getRoot() + "/mobile/capabilities.ashx", myContext).getCapabilities();

        if (Utils.isNullOrEmpty(password) && openAuth.getToken() != null) {
            // no credentials typed: sign in again on the session held
            return workflowLogon(openAuth, false) ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_UNAUTHORIZED;
        }
        if (openAuth.getToken() != null && openAuth.tokenExpired()) {
            // an expired token would turn the password grant into a refresh
            openAuth.setToken(null);
        }
        // a Connection installs the cookie handler that carries the logon session to the token request
        new Connection(myContext);
        HttpCookie session = openAuth.Login(username, password);
        if (session == null) {
            return ResponseTypeStatic.UNKNOWN_ERROR;
        }
        if (session.getName().equals("failedCode")) {
            try {
                return Integer.parseInt(session.getValue());
            } catch (NumberFormatException e) {
                return HttpURLConnection.HTTP_UNAUTHORIZED;
            }
        }
        openAuth.ObtainOAuthSession(session);
        if (openAuth.getToken() == null) {
            return HttpURLConnection.HTTP_UNAUTHORIZED;
        }
        myContext.getSharedPreferences(LOGIN_SAVED, Context.MODE_PRIVATE).edit()
                .putString(CURRENT_USERNAME_KEY, username).apply();
        return openAuth.CallWorkflowLogon();
    }

    /**
     * Refreshes the token and runs the workflow logon again; true when the session holds.
     */
    public boolean ReAuthenticate() {
        return workflowLogon(new OpenAuth(myContext), true);
    }

    public void AsyncReAuthenticate(Binding.Subscription<Boolean> subscription) {
        new AsyncReAuthenticateTask(subscription).execute();
    }

    public void Logout() {
        new OpenAuth(myContext).setToken(null);
        SharedPreferences.Editor editor = myContext.getSharedPreferences(LOGIN_SAVED, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
        myContext.sendBroadcast(new Intent("LOGOUT"));
    }

    private class AsyncReAuthenticateTask extends AsyncTask<Void, Void, Boolean> {
        private final Binding.Subscription<Boolean> mySubscription;

        AsyncReAuthenticateTask(Binding.Subscription<Boolean> subscription) {
            mySubscription = subscription;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return ReAuthenticate();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mySubscription.onDataChanged(result);
        }
    }
}
