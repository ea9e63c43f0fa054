/*
 * Signs the device in and keeps its OAuth token. Login posts credentials to the logon handler and
 * returns a uniAuthSess cookie, or a failedCode cookie carrying the reason. ObtainOAuthSession
 * exchanges for a token via RequestOAuthToken and stores it as JSON under PIM_OAUTH_KEY in default
 * SharedPreferences. getToken, tokenExpired and CallWorkflowLogon read that stored token.
 * CallWorkflowLogon sends it as a Bearer header and saves user, system, licence and policy details
 * from the XML reply. The network methods do blocking I/O, so on Android they must run off the
 * main thread.
 */
package com.bravivia.mobile.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.JsonWriter;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravivia.mobile.LocationPolicyActivity;
import com.bravivia.mobile.SettingsActivity;
import com.bravivia.mobile.USQApplication;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.Charsets;
import org.apache.http.NoHttpResponseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OpenAuth
{
    /**
     * setToken writes the token JSON under this key and getToken reads it back; no other state
     * links the token methods.
     */
    public final static String PIM_OAUTH_KEY = "pim_oauth_token";

    private String ourClientIDBase64 = "YOUR_CLIENT_ID";
    /**
     * The lazy group captures the value up to the first semicolon. For example,
     * "uniAuthSess=abc123; path=/" yields "abc123".
     */
    private String ourCookieRegex = "uniAuthSess=(.+?);";
    private String USER_AGENT = "Example Workflow Mobile";

    private Context myContext;

    public OpenAuth(Context context) {myContext = context;}

    /**
     * Passing null stores Gson's text "null". getToken then parses that back to null, so a cleared
     * token reads the same as a missing one. apply() updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    public void setToken(OAuthToken token) {
        Gson converter = new Gson();
        String tokenJSON = converter.toJson(token);

        SharedPreferences.Editor sharedPreferencesEditor
                = PreferenceManager.getDefaultSharedPreferences(myContext).edit();

        sharedPreferencesEditor.putString(PIM_OAUTH_KEY, tokenJSON);
        sharedPreferencesEditor.apply();
    }

    /**
     * Attempts to obtain the locally store OAuth token from locally stored JSON.
     * @return The OAuthToken class representation of the token JSON stored locally
     * returns NULL if no locally stored OAuth token exists.
     */
    public OAuthToken getToken()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(myContext);
        // The empty default marks "nothing stored", which is what makes getToken return null.
        String tokenDataJSON = preferences.getString(PIM_OAUTH_KEY, "");
        OAuthToken result = null;

        if(!tokenDataJSON.equals(""))
        {
            Gson converter = new Gson();
            result = converter.fromJson(tokenDataJSON, OAuthToken.class);
        }

        return result;
    }

    /**
     * Attempts to determine if the stored OAuth token has expired
     * @return true if the stored token is expired, false otherwise
     */
    public boolean tokenExpired()
    {
        return tokenExpired(getToken());
    }

    /**
     * Attempts to determine if the provided OAuth token has expired
     * @param token The token to be compared against current time
     * @return true if the provided token is expired, false otherwise.
     */
    public boolean tokenExpired(OAuthToken token)
    {
        // A null token, such as getToken() returns when nothing is stored, throws here; callers
        // need a stored token first.
        long tokenTime = token.ReceivedTime.getTime();
        long currentTime = (new Date()).getTime();

        // Integer division gives whole seconds. For example, 3,600,900 ms elapsed gives 3600,
        // which is not over an ExpiresIn of 3600 because the test is strict; 3601 would be.
        long diff = (currentTime - tokenTime) / 1000;

        return diff > token.ExpiresIn;
    }

    /**
     * Returns null when any step throws, or when a 200 reply has no session cookie and no root
     * element.
     */
    HttpCookie Login(String username, String password)
    {
        HttpCookie result = null;
        String response;

        HttpURLConnection connection;
        byte[] postData;

        try
        {
            // The whole root is lowercased and "/workflow" is removed before the handler path is
            // appended. A root ending in /Workflow therefore targets the site root.
            URL target = new URL(Connection.getRoot().toLowerCase().replace("/workflow", "")
                    + "/XWeb/Security/LogonAccept.ashx");
            connection = (HttpURLConnection) target.openConnection();
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // URL-encoding keeps characters such as & or = in a password from splitting the form
            // body.
            String postDataString = "username=" + URLEncoder.encode(username, "utf-8") +
                                   "&password=" + URLEncoder.encode(password, "utf-8");
            postData = postDataString.getBytes(Charsets.UTF_8);

            // The length is counted in encoded bytes, not characters, because UTF-8 characters can
            // take several bytes.
            connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
            connection.setDoOutput(true);

            connection.setConnectTimeout(25000);
            connection.setReadTimeout(25000);

            connection.getOutputStream().write(postData, 0, postData.length);

            int responseCode = connection.getResponseCode();

            if(responseCode == HttpURLConnection.HTTP_OK)
            {
                // The session value is taken from the headers before the body is parsed. When
                // present, it wins over any failure reason in the XML.
                response = getUniAuthSessHeader(connection.getHeaderFields());

                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document responseXML = builder.parse(connection.getInputStream());

                Element resultNode = responseXML.getDocumentElement();

                if (response != null && !response.equals(""))
                {
                    result = CreateUniAuthSessCookie(response);
                } else if (resultNode != null) {
                    // If the root has no reason attribute, DOM's getAttribute returns "", so the
                    // failedCode cookie has an empty value.
                    result = CreateFailedCookie(resultNode.getAttribute("reason"));
                }
            }
            else
            {
                // A non-200 status becomes the failure reason. For example, 401 gives a failedCode
                // cookie with value "401".
                result = CreateFailedCookie(Integer.toString(responseCode));
            }
        }
        catch(Exception e)
        {
            // Malformed URLs, I/O errors and XML parse errors all end here; they are logged and
            // null is returned.
            Logger.LogError(e);
        }

        return result;
    }

    /**
     * Inspects response headers for authorisation cookie
     * @param headers The headers from a HttpURLConnection response
     */
    private String getUniAuthSessHeader(Map<String, List<String>> headers)
    {
        String result = null;

        Pattern cookiePattern = Pattern.compile(ourCookieRegex);

        if(headers.containsKey("Set-Cookie")) {

            List<String> cookies = headers.get("Set-Cookie");

            // Every Set-Cookie header is checked, and the last matching one decides the result.
            for (String cookie : cookies) {
                Matcher matcher = cookiePattern.matcher(cookie);
                if (matcher.find()) {
                    result = matcher.group(1);
                }
            }
        }

        return result;
    }

    public void ObtainOAuthSession(HttpCookie session)
    {
        ObtainOAuthSession(session, false);
    }

    public void LoadUpgradeToken()
    {
        ObtainOAuthSession(null, true);
    }

    /**
     * The session is never written into the request. It only helps RequestOAuthToken choose the
     * grant type.
     */
    private void ObtainOAuthSession(HttpCookie session, boolean upgrade)
    {
        OAuthToken token = RequestOAuthToken(session, upgrade, null);

        // When RequestOAuthToken throws internally, it returns the previously stored token, so
        // this branch stores that token again rather than clearing it.
        if(token == null || (!(token.Error == null || token.Error.isEmpty())))
        {
            setToken(null);
        }
        else
        {
            setToken(token);
            // Once a token is stored, the uniAuthSess cookies for the root are dropped from the
            // shared cookie store.
            OpenAuth.removeUniAuthSessCookie();
        }
    }

    /**
     * Sends a refresh_token grant using baseToken, or the stored token when baseToken is null.
     * Nothing is stored here; the caller must pass the result to setToken.
     */
    public OAuthToken RequestOAuthToken(OAuthToken baseToken)
    {
        return RequestOAuthToken(null, false, baseToken);
    }

    private OAuthToken RequestOAuthToken(HttpCookie session, boolean upgrade, OAuthToken baseToken)
    {
        // This starting token is returned unchanged when the status is not 200 or an exception
        // occurs.
        OAuthToken result = (baseToken != null) ? baseToken : getToken();

        HttpURLConnection connection;
        byte[] postData;

        try
        {
            String rootURL = Connection.getRoot();
            URL target = new URL(rootURL.toLowerCase().replace("/workflow", "")
                    + (upgrade ? "/oauth/upgrade" : "/oauth/token"));

            connection = (HttpURLConnection) target.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            StringBuilder data = new StringBuilder();
            // The grant is chosen here: upgrade sends a refresh_token; a session with no token or
            // an unexpired one sends the password grant (a sign-in drops an expired token first);
            // anything else refreshes. tokenExpired() reads the stored token rather than baseToken.
            if(upgrade)
            {
                // An upgrade needs an existing token. If result is null, this line throws, the
                // catch logs the error, and null is returned.
                data.append("refresh_token=").append(result.RefreshToken);
            }
            else if (session != null && (result == null || !tokenExpired()))
            {
                data.append("client_id=").append(ourClientIDBase64)
                    .append("&scope=mobile")
                    .append("&grant_type=password");
            }
            else
            {
                data.append("grant_type=refresh_token")
                        .append("&refresh_token=").append(result.RefreshToken);
            }

            postData = data.toString().getBytes(Charsets.UTF_8);

            connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
            connection.setDoOutput(true);

            connection.setConnectTimeout(25000);
            connection.setReadTimeout(25000);

            connection.getOutputStream().write(postData, 0, postData.length);

            int responseCode = connection.getResponseCode();

            if(responseCode == HttpURLConnection.HTTP_OK)
            {
                // toString() on a JSON string keeps its quotes, and each replace below strips
                // them. For example, "\"abc\"" becomes abc; quotes inside a value are removed as
                // well.
                JsonObject o = (JsonObject) (new JsonParser())
                        .parse(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));

                if(!o.has("error"))
                {
                    // An upgrade updates the starting token object in place. Its access token,
                    // type and ReceivedTime stay as they were.
                    if(upgrade)
                    {
                        result.UpgradeToken = o.get("upgrade_token").toString().replace("\"", "");
                        result.RefreshToken = o.get("refresh_token").toString().replace("\"", "");
                    }
                    else
                    {
                        // ReceivedTime is stamped from the device clock at receipt; tokenExpired
                        // measures age from this moment.
                        result = new OAuthToken();
                        result.AccessToken = o.get("access_token").toString().replace("\"", "");
                        result.ReceivedTime = new java.util.Date();
                        result.TokenType = o.get("token_type").toString().replace("\"", "");
                        // Because quotes are stripped first, expires_in is accepted either as 3600
                        // or as "3600".
                        result.ExpiresIn = Integer.parseInt(o.get("expires_in").toString().replace("\"", ""));
                        result.RefreshToken =  o.get("refresh_token").toString().replace("\"", "");
                    }
                }
                else
                {
                    result = new OAuthToken();
                    // Error keeps the raw JSON text, quotes included. ObtainOAuthSession treats
                    // any non-empty Error as a failure.
                    result.Error = o.get("error").toString();
                }
            }
        }
        catch(Exception e)
        {
            Logger.LogError(e);
        }

        return result;
    }

    /**
     * Attempts to login to Workflow using OAuth
     * @return Response Code
     */
    public int CallWorkflowLogon()
    {
        int result = 1;
        int responseCode = 0;
        boolean responseReceived = false;
        HttpURLConnection workflowConnection;
        try
        {
            String logonFileName;
            SharedPreferences sp = myContext.getSharedPreferences("capabilities", Context.MODE_PRIVATE);
            // A stored capability flag chooses between the unified Mobile.ashx handler and the
            // separate logon.ashx.
            if (sp.getBoolean("unifiedAshxHandler", false))
            {
                logonFileName = "/mobile/Mobile.ashx?function=Logon";
            }
            else
            {
                logonFileName = "/mobile/logon.ashx";
            }

            String base = Connection.getRoot();
            URL logonLink = new URL(base + logonFileName);
            workflowConnection = (HttpURLConnection) logonLink.openConnection();
            workflowConnection.setReadTimeout(10000);
            workflowConnection.setConnectTimeout(15000);
            workflowConnection.setRequestMethod("GET");
            workflowConnection.setDoInput(true);
            workflowConnection.setDoOutput(true);

            OAuthToken token = getToken();
            // With no stored token, this dereference throws before any response, and the generic
            // catch returns UNKNOWN_ERROR.
            String authorizationHeader = "Bearer " + token.AccessToken;

            workflowConnection.setRequestProperty("Authorization", authorizationHeader);

            // The body is a small JSON object holding the device ID. Closing the writer finishes
            // the request body before the status is read.
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(
                    workflowConnection.getOutputStream(), StandardCharsets.UTF_8));
            writer.setIndent("    ");
            writer.beginObject();
            writer.name("Device_id").value(USQApplication.getDeviceID());
            writer.endObject();
            writer.flush();
            writer.close();

            responseCode = workflowConnection.getResponseCode();
            // For example, a 200 reply whose XML fails to parse still returns 200.
            responseReceived = true;

            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = builder.parse(workflowConnection.getInputStream());

                Element root = doc.getDocumentElement();

                SharedPreferences spLoginSaved = myContext.getSharedPreferences("loginSaved", Context.MODE_PRIVATE);

                SharedPreferences.Editor editLoginSaved = spLoginSaved.edit();
                // Saved username and password entries are dropped once a token logon succeeds.
                // Missing attributes are stored as "", which is what DOM's getAttribute returns.
                editLoginSaved.remove("username");
                editLoginSaved.remove("password");
                editLoginSaved.putString("userID", root.getAttribute("user"));
                editLoginSaved.putString("defaultUI", root.getAttribute("ui"));
                editLoginSaved.apply();

                SharedPreferences systemDetails = myContext.getSharedPreferences("systemDetails", Context.MODE_PRIVATE);
                SharedPreferences.Editor systemDetailsEdit = systemDetails.edit();

                systemDetailsEdit.putString("SystemID", root.getAttribute("systemID"));
                systemDetailsEdit.apply();

                if (root.hasAttribute("pimFullVersion"))
                {
                    SettingsActivity.setPimVersion( root.getAttribute("pimFullVersion"));
                }

                // Precedence: hasLicense="true" gives MOBILE_LICENCE whatever licenseType says.
                // Otherwise licenseType is parsed, so hasLicense="false" with licenseType="2"
                // gives 2. With neither attribute, NO_LICENCE is used. A non-numeric licenseType
                // throws after the earlier preferences are already saved.
                int licenseType = UserAuth.NO_LICENCE;

                if(root.hasAttribute("hasLicense")
                    && Boolean.parseBoolean(root.getAttribute("hasLicense")))
                {
                    licenseType = UserAuth.MOBILE_LICENCE;
                }
                else if(root.hasAttribute("licenseType"))
                {
                    licenseType = Integer.parseInt(root.getAttribute("licenseType"));
                }

                UserAuth.setLicenseType(licenseType, myContext);

                // Without this attribute, the previously stored policy choice is left as it was.
                if (root.hasAttribute("hasAcceptedPolicy"))
                {
                    LocationPolicyActivity.setHasAcceptedPolicy(Boolean.parseBoolean(root.getAttribute("hasAcceptedPolicy")), myContext);
                }

                result = responseCode;
            }
            else
            {
                // A non-200 status is passed back as is, and no preferences are changed.
                result = responseCode;
            }
        }
        catch (UnknownHostException e)
        {
            // Failures before any reply map to ResponseTypeStatic codes, so callers can tell them
            // apart from HTTP statuses.
            result = ResponseTypeStatic.UNKNOWN_HOST;
        }
        catch (NoHttpResponseException e)
        {
            result = ResponseTypeStatic.NO_RESPONSE;
        }
        catch (SocketTimeoutException e)
        {
            result = ResponseTypeStatic.TIMEOUT;
        }
        catch (Exception e)
        {
            // Once the server has responded, its response code is still reported
            result = responseReceived ? responseCode : ResponseTypeStatic.UNKNOWN_ERROR;
            Logger.LogError(e);
        }

        return result;
    }

    private static HttpCookie CreateUniAuthSessCookie(String cookieValue)
    {
        return new HttpCookie("uniAuthSess", cookieValue);
    }

    /**
     * Matches cookie names without regard to case, only among cookies stored for the root URI. If
     * the root is not a valid URI, the error is logged and nothing is removed.
     */
    private static void removeUniAuthSessCookie()
    {
        try
        {
            URI pimBaseAddress = new URI(Connection.getRoot());

            List<HttpCookie> cookies =
                    Connection.getCookieManager().getCookieStore().get(pimBaseAddress);

            for(HttpCookie cookie: cookies)
            {
                if(cookie.getName().equalsIgnoreCase("uniAuthSess"))
                {
                    Connection.getCookieManager().getCookieStore().remove(pimBaseAddress, cookie);
                }
            }
        }
        catch(URISyntaxException e)
        {
            Logger.LogError(e);
        }
    }

    /**
     * The failedCode cookie carries the failure reason to Login's caller in its value.
     */
    private static HttpCookie CreateFailedCookie(String reason)
    {
        return new HttpCookie("failedCode", reason);
    }
}
