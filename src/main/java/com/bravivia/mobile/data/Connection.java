/*
 * Sends HTTP requests to a configured site root over https, adding a composed User-Agent and a
 * bearer token when one is stored. Each outcome, including network exceptions, becomes a
 * ResponseObject with a status code and messages. Before a data request, a ping of the site runs
 * when a shared preference flag asks for one. A good ping stores the system ID, clears the flag
 * and keeps the parsed reply in static state that the version check reads, while socket timeouts
 * set the flag again. Site root, last ping and cookie manager are static and shared by every
 * instance, so setSiteLocation (called by Connect) should run before PingSite or downloadFormData
 * read the root. A dialog fragment offers offline mode, a retry or a network logon page when the
 * site can't be reached.
 */
package com.bravivia.mobile.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.JsonWriter;
import android.util.Log;

import com.google.gson.Gson;
import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.LoginActivity;
import com.bravivia.mobile.R;
import com.bravivia.mobile.SettingsActivity;
import com.bravivia.mobile.USQApplication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.NoHttpResponseException;

/**
 * Manages an individual connection to a site. Will require
 * details about the currently logged in user and the site address.
 */
public class Connection {

    /**
     * Passed to startActivityForResult in ShowLoginDialog so the calling activity can tell the
     * login result apart from its other results.
     */
    public static final int CONNECTION_REQUEST_CODE = 1;
    /**
     * The app's own API version: CheckAPIVersion compares it with the site's requiredAPIVersion,
     * and it is reported as api_version in the device info JSON.
     */
    public static final int API_VERSION = 7;
    /**
     * Lowest site API version the app accepts, e.g. a site reporting currentAPIVersion 5 makes
     * CheckAPIVersion return true.
     */
    private static final int MIN_REQUIRED_API_VERSION = 6;
    /**
     * One cookie manager for the whole process; every constructor call installs it as the default
     * CookieHandler, so cookies from all connections are shared.
     */
    private static CookieManager myCookieManager = new CookieManager();

    /**
     * https root without a trailing slash as built by setSiteLocation; null until that runs.
     */
    private static String myRoot;
    /**
     * Replaced on every PingSite call, whether the ping succeeded or not.
     */
    private static PingResponse myPingObject;

    /**
     * Used for preferences, the connectivity service and OpenAuth; never null once the constructor
     * returns.
     */
    private Context myContext;

    /**
     * Reads the SystemID that PingSite saved after an "ok" ping; null until such a ping has
     * happened.
     */
    public static String getConnectedSystemID() {
        Context appContext = USQApplication.getAppContext();
        SharedPreferences sharedPrefs = appContext.getSharedPreferences("systemDetails", Context.MODE_PRIVATE);
        return sharedPrefs.getString("SystemID", null);
    }

    /**
     * Reads myPingObject directly, so a ping must have run before this is called.
     */
    public static int GetRequiredServerAPIVersion() {
        return myPingObject.requiredAPIVersion;
    }

    public static String getRoot() {
        return myRoot;
    }

    /**
     * Package-level access so other classes in this package can use the same cookie store.
     */
    static CookieManager getCookieManager() {
        return myCookieManager;
    }

    /**
     * Sets the preference value which indicates whether the site ping should be performed on the next check.
     */
    public static void setPingRequired(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = prefs.edit();
        // isPingRequired reads this key with a default of true, so a fresh install pings on its
        // first request.
        ed.putBoolean(ConnectionUtils.REQUIRES_PING_KEY, true);
        ed.apply();
    }

    public static void setSiteLocation(String location) {
        if (location != null && !location.isEmpty()) {
            if (location.lastIndexOf("/") == location.length() - 1) {// if last character is a /
                location = location.substring(0, location.length() - 1);// remove it
            }
            if (location.startsWith("http")) {//remove the protocol
                location = location.substring(location.indexOf("://") + 3);
            }
            location = "https://" + location;//only secure connections supported
        }
        myRoot = location;
    }

    /**
     * Throws before installing cookies when the context is null. Each call resets the process-wide
     * CookieHandler, which affects every HttpURLConnection opened afterwards.
     */
    public Connection(Context ctx) {
        myContext = ctx;
        if (ctx == null) {
            throw new RuntimeException("Attempted to create Connection with null context");
        }
        CookieHandler.setDefault(myCookieManager);
    }

    /**
     * Defaults to true when the flag was never written.
     */
    static boolean isPingRequired(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ConnectionUtils.REQUIRES_PING_KEY, true);
    }

    /**
     * Uploads an error payload without ping, content type or re-authentication, and checks the
     * network through ConnectivityManager directly, so offline mode and the 3G preference are not
     * applied here. Unexpected exceptions are only logged, leaving statusCode 0 and null messages.
     * The caller keeps ownership of inputStream.
     */
    public ResponseObject PerformErrorDataSend(URL url, InputStream inputStream) {
        ResponseObject response = new ResponseObject();

        try {
            boolean connectionUnavailable = false;
            ConnectivityManager cm = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                // With no ConnectivityManager the network is assumed present and the request is
                // tried.
                connectionUnavailable = activeNetwork == null || !activeNetwork.isConnectedOrConnecting();
            }
            if (connectionUnavailable) {
                response.statusCode = ResponseTypeStatic.NOT_CONNECTED;
                response.serverMessage = "No Connection Available.";
            } else {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(15000);
                urlConnection = setUserAgent(urlConnection);
                OpenAuth openAuth = new OpenAuth(myContext);
                if (openAuth.getToken() != null) {
                    urlConnection.setRequestProperty("Authorization", "Bearer " + openAuth.getToken().AccessToken);
                }
                if (inputStream != null) {
                    urlConnection.setDoOutput(true);
                    OutputStream out = urlConnection.getOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
                try {
                    // Forces the request to be sent and the response headers read before the
                    // status is queried.
                    urlConnection.getHeaderFields();
                    response.statusCode = urlConnection.getResponseCode();
                    response.serverMessage = urlConnection.getResponseMessage();
                    // Only a non-200 answer has its error body read into errorMessage.
                    if (response.statusCode != 200) {
                        InputStream stream = urlConnection.getErrorStream();
                        if (stream != null) {
                            response.errorMessage = Utils.inputStreamToString(stream);
                        }
                    }
                } finally {
                    urlConnection.disconnect();
                }
            }
        } catch (UnknownHostException uhe) {
            response.statusCode = ResponseTypeStatic.UNKNOWN_HOST;
        } catch (NoHttpResponseException | SSLException e) {
            response.statusCode = ResponseTypeStatic.NO_RESPONSE;
        } catch (SocketTimeoutException e) {
            // A timeout marks the site for a fresh ping before the next data request.
            setPingRequired(myContext);
            response.statusCode = ResponseTypeStatic.TIMEOUT;
        } catch (Exception ex) {
            Logger.LogError(ex);
        }
        return response;
    }

    /**
     * Sets the root first because re-authentication and later requests build their URLs from it;
     * the subscription is handed to the auth provider's async re-authentication.
     */
    public void Connect(String siteName, Binding.Subscription<Boolean> bindingSubscription) {
        setSiteLocation(siteName);
        USQApplication.getUserAuthProvider().AsyncReAuthenticate(bindingSubscription);
    }

    /**
     * The result comes back in the caller's onActivityResult under CONNECTION_REQUEST_CODE.
     */
    public static void ShowLoginDialog(Activity callingActivity) {
        Intent loginIntent = new Intent(callingActivity, LoginActivity.class);
        callingActivity.startActivityForResult(loginIntent, CONNECTION_REQUEST_CODE);
    }

    /**
     * Writes one of two JSON shapes to os. With deviceInfoOnly it writes a single object with
     * lowercase keys, adding username only when non-empty. Otherwise it writes an array whose
     * first element describes this device now, followed by one element per Stored_Mobile_Usage
     * row. Closing the writer also closes os, so callers can't write to it afterwards.
     */
    static void getUsageInfoString(OutputStream os, Boolean deviceInfoOnly) throws IOException {
        Cursor cursor = null;
        try {
            if (deviceInfoOnly) {
                JsonWriter writer = new JsonWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.setIndent("    ");
                writer.beginObject();
                writer.name("device_id").value(USQApplication.getDeviceID());
                writer.name("api_version").value(API_VERSION);
                writer.name("req_api_version").value(MIN_REQUIRED_API_VERSION);
                writer.name("version").value(USQApplication.getVersionName());
                writer.name("device_model").value(Build.MODEL);
                writer.name("device_brand").value(Build.BRAND);
                String user = USQApplication.getUserAuthProvider().getCurrentUsername();
                if (user != null && !user.isEmpty()) {
                    writer.name("username").value(user);
                }
                writer.endObject();
                writer.flush();
                writer.close();
            } else {
                // A fixed locale keeps the date digits and format the same on every device.
                String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.UK).format(new Date());
                JsonWriter writer = new JsonWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.setIndent("    ");
                writer.beginArray();
                writer.beginObject();
                writer.name("Device_id").value(USQApplication.getDeviceID());
                writer.name("App_version").value(USQApplication.getVersionName());
                writer.name("OS_version").value("Android " + Build.VERSION.SDK_INT);
                writer.name("Device_model").value(Build.MODEL);
                writer.name("Device_brand").value(Build.BRAND);
                writer.name("Created_date").value(currentDate);
                writer.endObject();
                // Columns are read by position, and the query selects all columns, so the row's
                // table column order decides which value lands in App_version, OS_version and
                // Create_date.
                cursor = getStoredMobileUsage();
                while (cursor.moveToNext()) {
                    writer.beginObject();
                    writer.name("Device_id").value(USQApplication.getDeviceID());
                    writer.name("App_version").value(cursor.getString(0));
                    writer.name("OS_version").value(cursor.getString(1));
                    writer.name("Device_model").value(Build.MODEL);
                    writer.name("Device_brand").value(Build.BRAND);
                    writer.name("Create_date").value(cursor.getString(2));
                    writer.endObject();
                }
                writer.endArray();
                writer.flush();
                writer.close();
            }
        } finally {
            // The cursor is closed even when writing throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Every row and column of the table, with no sort order, so rows come back in whatever order
     * SQLite yields.
     */
    private static Cursor getStoredMobileUsage() {
        String tableName = "Stored_Mobile_Usage";
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();
        String groupBy = null;
        String having = null;
        String limit = null;
        return db.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    /**
     * Check if the app API is too old for the site's required API version, or the site's API is too old for the app.
     * Also true when no ping response is available.
     */
    static boolean CheckAPIVersion() {
        // Copied to a local once so both comparisons use the same ping.
        PingResponse pingObject = Connection.myPingObject;
        if (pingObject == null) {
            return true;
        }
        // With API_VERSION 7: a site requiring 8 gives true; a site requiring 7 whose current
        // version is 6 gives false; a current version of 5 gives true.
        return Connection.API_VERSION < pingObject.requiredAPIVersion ||
                pingObject.currentAPIVersion < MIN_REQUIRED_API_VERSION;
    }

    /**
     * Succeeds only when the reply parsed, ping is non-null and equals "ok" ignoring case. It then
     * saves the SystemID, clears the ping flag and syncs the pim version. Any other outcome
     * returns false and leaves the flag as it was, so the next data request pings again.
     */
    static boolean PingSite(Context ctx) {
        myPingObject = GetPingResponse(myRoot);

        if (myPingObject != null) {
            if (myPingObject.success && myPingObject.ping != null) {
                if (myPingObject.ping.equalsIgnoreCase("ok")) {
                    SharedPreferences sharedPrefs = ctx.getSharedPreferences("systemDetails", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString("SystemID", myPingObject.systemID);
                    editor.apply();

                    SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                    SharedPreferences.Editor ed = defaultPrefs.edit();
                    ed.putBoolean(ConnectionUtils.REQUIRES_PING_KEY, false);
                    ed.apply();
                    if (myPingObject.pimFullVersion != null) {// sync pim version
                        SettingsActivity.setPimVersion(myPingObject.pimFullVersion);
                    }

                    return true;
                }
            }
        } else {
            Log.d("Ping", "Failed");
        }

        return false;
    }

    /**
     * Arguments go to the task in a fixed order, booleans as "true" or "false" strings; the root
     * is read at call time.
     */
    public void downloadFormData(String formname, String keyValue, boolean prefilledData, boolean readOnly, Binding.Subscription<Integer> bindingSub) {
        AsyncDataRetrieve sendTask = new AsyncDataRetrieve(bindingSub);
        sendTask.setContext(myContext);
        sendTask.execute(myRoot, formname, keyValue, Boolean.toString(prefilledData), Boolean.toString(readOnly));
    }

    /**
     * No body is sent. With leaveConnectionOpen a 200 reply hands the live connection back in
     * rawConnection, and the caller must read it and disconnect.
     */
    ResponseObject PerformDataRequest(URL url, boolean leaveConnectionOpen) {
        return PerformDataRequest(url, null, null, leaveConnectionOpen);
    }

    /**
     * Sends contents as the body and always closes the connection before returning.
     */
    public ResponseObject PerformDataRequest(URL url, InputStream contents, String contentsType) {
        return PerformDataRequest(url, contents, contentsType, false);
    }

    /**
     * Flow: network check, optional ping, send, then one re-authentication retry on 401 and an
     * error body read for other failures. With no network it returns at once with statusCode still
     * 0.
     */
    private ResponseObject PerformDataRequest(URL url, InputStream contents, String contentsType, boolean leaveConnectionOpen) {
        ResponseObject myResponse = new ResponseObject();
        try {
            if (!ConnectionUtils.isConnectionAvailable()) {
                myResponse.serverMessage = "No Connection Available.";
                return myResponse;
            }
            boolean pingRequired = isPingRequired(myContext);

            // PingSite only runs when the flag is set; a failed ping is tolerated when an OAuth
            // token is stored.
            if (pingRequired && !PingSite(myContext)) {
                //check if there is an OAuth token stored as a site might not be available at first
                OpenAuth auth = new OpenAuth(myContext);
                if (auth.getToken() == null) {
                    // Passes through the ping's responseType (2 site failure, 4 socket error), or
                    // 0 when there was no response or the site answered but not "ok".
                    myResponse.statusCode = myPingObject != null && myPingObject.responseType != HttpURLConnection.HTTP_OK ? myPingObject.responseType : 0;
                    myResponse.serverMessage = "Unable to ping site.";
                    return myResponse;
                }
            }
            Log.d("Data Request URL", url.toString());

            // openConnection has already written the whole body, so the response can be read next.
            HttpURLConnection urlConnection = openConnection(url, contents, contentsType);

            try {
                urlConnection.getHeaderFields();
                myResponse.statusCode = urlConnection.getResponseCode();
                myResponse.serverMessage = urlConnection.getResponseMessage();
                boolean retrieveErrorStream = false;

                // Redirects are disabled in openConnection, so a 3xx reply also lands in this
                // branch.
                if (myResponse.statusCode != HttpURLConnection.HTTP_OK) {// if the response code is not 200(OK)
                    if (myResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {//if we got unauthorized response, try reauthenticate
                        // Retries exactly once after successful re-authentication, sending the
                        // body again from its start.
                        if (USQApplication.getUserAuthProvider().ReAuthenticate()) {
                            // The first connection is dropped before a new one is opened with the
                            // refreshed token.
                            urlConnection.disconnect();
                            // A FileInputStream is rewound through its channel; other streams rely
                            // on reset() returning them to their mark.
                            if (contents instanceof FileInputStream) {
                                ((FileInputStream) contents).getChannel().position(0);
                            } else if (contents != null) {
                                contents.reset();
                            }
                            urlConnection = openConnection(url, contents, contentsType);
                            urlConnection.getHeaderFields();
                            myResponse.statusCode = urlConnection.getResponseCode();
                            myResponse.serverMessage = urlConnection.getResponseMessage();
                            // The retried connection is handed over whatever its status, and its
                            // error body is not read.
                            if (leaveConnectionOpen) {
                                myResponse.rawConnection = urlConnection;
                            } else {
                                // A second 401 leaves errorMessage unset.
                                retrieveErrorStream = myResponse.statusCode != HttpURLConnection.HTTP_UNAUTHORIZED;
                            }
                        }
                    } else {
                        retrieveErrorStream = true;
                    }
                    // The error stream can be null even on a failing status, so it is checked
                    // first.
                    if (retrieveErrorStream && urlConnection.getErrorStream() != null) {
                        InputStream errorStream = new BufferedInputStream(urlConnection.getErrorStream());
                        myResponse.errorMessage = Utils.inputStreamToString(errorStream);
                    }
                } else if (leaveConnectionOpen) {
                    myResponse.rawConnection = urlConnection;
                }
            } finally {
                // When leaveConnectionOpen is true, ownership of the connection passes to the
                // caller, including after a failed retry.
                if (!leaveConnectionOpen) {
                    urlConnection.disconnect();
                }
            }
        } catch (SSLHandshakeException e) {
            // A failed TLS handshake is reported the same way as no response.
            myResponse.statusCode = ResponseTypeStatic.NO_RESPONSE;
            myResponse.serverMessage = "SSL handshake failed";
        } catch (UnknownHostException e) {
            myResponse.statusCode = ResponseTypeStatic.UNKNOWN_HOST;
            myResponse.serverMessage = "Unknown Host";
        } catch (NoHttpResponseException | EOFException e) {
            myResponse.statusCode = ResponseTypeStatic.NO_RESPONSE;
            myResponse.serverMessage = "No Response Received";
        } catch (SocketTimeoutException e) {
            // Marks the site for a fresh ping, as in PerformErrorDataSend.
            setPingRequired(myContext);
            myResponse.statusCode = ResponseTypeStatic.TIMEOUT;
            myResponse.serverMessage = "Timed out connecting to server";
        } catch (Exception ex) {
            // Any other exception is logged with the URL, status and messages gathered so far, and
            // the partly filled response is returned.
            String requestUrl = "";
            if (url != null) {
                requestUrl = url.toString();
            }
            String serverMessage = "";
            if (myResponse.errorMessage != null) {
                serverMessage = myResponse.errorMessage;
            }

            Logger.LogError(ex, myContext, "URL = " + requestUrl +
                    "\n\n HTTP Status Code=" + myResponse.statusCode +
                    "\n\n Message=" + myResponse.serverMessage +
                    "\n\n Response=" + serverMessage);
        }
        return myResponse;
    }

    /**
     * Sets a 15-second connect timeout but no read timeout. An expired token is renewed before its
     * access token is put into the Authorization header. The body is copied in 1 KB blocks before
     * returning, and the stream is not closed here.
     */
    private HttpURLConnection openConnection(URL url, InputStream contents, String contentsType) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(15000);
        urlConnection.setInstanceFollowRedirects(false);//prevent redirects

        urlConnection = setUserAgent(urlConnection);
        OpenAuth openAuth = new OpenAuth(myContext);
        if (openAuth.getToken() != null) {
            if (openAuth.tokenExpired()) {
                openAuth.ObtainOAuthSession(null);
            }
            urlConnection.setRequestProperty("Authorization", "Bearer " + openAuth.getToken().AccessToken);
        }

        if (contents != null) {
            urlConnection.setDoOutput(true);
            if (contentsType != null) {
                urlConnection.setRequestProperty("Content-Type", contentsType);
            }
            // Chunk length 0 selects the default chunk size, so the body's total length need not
            // be known in advance.
            urlConnection.setChunkedStreamingMode(0);

            OutputStream out = urlConnection.getOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = contents.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        return urlConnection;
    }

    /**
     * Starts from a failure result with UNKNOWN_ERROR and only replaces it when the site answers
     * 200. Read and connect timeouts are both 15 seconds. A null siteName gives
     * "null/mobile/ping.ashx", whose missing protocol throws MalformedURLException, an
     * IOException, so the result is UNKNOWN_ERROR.
     */
    static PingResponse GetPingResponse(String siteName) {

        PingResponse responseObject = new PingResponse();
        responseObject.success = false;
        responseObject.responseType = ResponseTypeStatic.UNKNOWN_ERROR;

        try {
            URL url = new URL(siteName + "/mobile/ping.ashx");
            Log.d("Pinging server", url.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection = setUserAgent(urlConnection);

            try {
                // Sends the request and reads headers before the status is checked.
                urlConnection.getHeaderFields();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {//if the response code is 200(OK)
                    responseObject = createPingResponse(urlConnection);
                }
            } finally {
                urlConnection.disconnect();
            }
        } catch (SocketException e) {//not connected to wifi
            responseObject.success = false;
            responseObject.responseType = 4;
            return responseObject;
        } catch (IOException e) {//site timed out
            responseObject.success = false;
            responseObject.responseType = ResponseTypeStatic.UNKNOWN_ERROR;
        } catch (Exception e) {
            Logger.LogError(e);
        }

        return responseObject;
    }

    /**
     * Reads the body as ISO-8859-1 lines, each followed by "\n", and parses it with Gson only when
     * it begins with "{". A body with leading whitespace or any other shape returns a fresh
     * PingResponse, which does not carry the UNKNOWN_ERROR set by the caller.
     */
    private static PingResponse createPingResponse(URLConnection urlConnection) {
        PingResponse responseObject = new PingResponse();
        try {
            InputStream stream = urlConnection.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.ISO_8859_1), 8);
            StringBuilder strBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                strBuilder.append(line).append("\n");
            }

            stream.close();
            String response = strBuilder.toString();
            Log.d("Ping response", response);
            if (!response.isEmpty() && response.startsWith("{")) {
                responseObject = new Gson().fromJson(response, PingResponse.class);
                // Whatever success and responseType the JSON held are overwritten with a
                // successful 200.
                responseObject.success = true;
                responseObject.responseType = HttpURLConnection.HTTP_OK;
            }
        } catch (Exception e) {
            Logger.LogError(e);
        }
        return responseObject;
    }

    /**
     * Builds a Mozilla-style string holding OS release, locale, model/brand, device ID,
     * "username:userID" and app version; a null username appears as "null". Returns the same
     * connection so calls can chain.
     */
    private static HttpURLConnection setUserAgent(HttpURLConnection conn) {
        String systemname = UserAuth.getUserID();
        String userAgent = "Mozilla/5.0 (Linux; U; " + android.os.Build.VERSION.RELEASE
                + "; " + Locale.getDefault().toString() + "; "
                + Build.MODEL + "/"+Build.BRAND + "; " + USQApplication.getDeviceID()
                + "; " + USQApplication.getUserAuthProvider().getCurrentUsername() + ":"
                + systemname + ") v" + USQApplication.getVersionName();
        conn.setRequestProperty("User-Agent", userAgent);
        return conn;
    }

    /**
     * The lowest site API version this client accepts.
     */
    public static int GetRequiredClientAPIVersion() {
        return MIN_REQUIRED_API_VERSION;
    }

    /**
     * Inner class, so it needs a Connection instance. statusCode stays 0 when no HTTP exchange or
     * mapped exception set it. rawConnection is only set when a request asks to keep the
     * connection open.
     */
    public class ResponseObject {
        public int statusCode;
        public String serverMessage;
        public String errorMessage;
        HttpURLConnection rawConnection;
    }

    /**
     * Expects the logon URL in its arguments under UNAVAILBLE_URL. The caller activity is captured
     * when the dialog is built, so the button handlers act on it.
     */
    public static class SiteUnavailableDialog extends DialogFragment {
        public static final String UNAVAILBLE_URL = "url";
        private String myUri;
        private Activity myCaller;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            myCaller = getActivity();
            myUri = getArguments().getString(UNAVAILBLE_URL);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_sorry)
                    .setMessage(R.string.message_unable_to_reach_site)
                    .setNegativeButton(R.string.btn_work_offline, (dialog, which) -> {
                        // Offline mode makes ConnectionUtils report no connection until it is
                        // turned off.
                        ConnectionUtils.setOfflineModeActive(true);
                        //if we are in this dialog and the current activity is LoginActivity then we need to start the next chain in authentication
                        if (myCaller.getClass() == LoginActivity.class) {
                            LoginActivity login = (LoginActivity) myCaller;
                            login.attemptLogin();
                        }
                    })
                    .setNeutralButton(R.string.retry, (dialog, which) -> {
                        // Form screens reload their form; a login screen retries login instead.
                        if (myCaller instanceof BaseFormActivity) {
                            BaseFormActivity target = (BaseFormActivity) myCaller;
                            target.reloadForm(false);
                        } else if (myCaller.getClass() == LoginActivity.class) {
                            LoginActivity login = (LoginActivity) myCaller;
                            login.attemptLogin();
                        }
                    })
                    .setPositiveButton(R.string.btn_network_logon, (dialog, which) -> {
                        try {
                            // The stored string is parsed as an intent URI; a malformed one throws
                            // and is logged below.
                            Intent intent = Intent.parseUri(myUri, Intent.URI_INTENT_SCHEME);
                            PackageManager packageManager = myCaller.getPackageManager();
                            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            // A chooser is shown only when some activity can handle the intent;
                            // otherwise the no-application dialog appears.
                            if (activities.size() > 0) {
                                myCaller.startActivity(Intent.createChooser(intent, "Choose application:"));
                            } else {
                                filterApps();
                            }
                        } catch (Exception e) {
                            Logger.LogError(e);
                        }
                    }).create();
        }

        private void filterApps() {
            DialogFragment alert = new Utils.NoApplicationAvailableDialog();
            alert.show(myCaller.getFragmentManager(), "notAvailableDialog");
        }
    }
}
