/*
 * Fetches a server's capability description over HTTPS and caches its flags in the "capabilities"
 * SharedPreferences, from which errorLogCapable and other code read them. The constructor stores
 * the Context in a static field shared by all instances, so errorLogCapable returns false until
 * some Capabilities has been constructed. getCapabilities sends a bearer token when one is
 * available, writes the flags only on a 200 reply and returns the HTTP status code.
 */
package com.bravivia.mobile.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class Capabilities
{
	private static Context myContext;
	private String myUrl;


	public static final String SP_Capabilities = "capabilities";
	public static final String SP_Capabilities_ErrorLogging = "errorLogging";
	public static final String SP_Capabilities_UsageLogging = "usageLogging";
	public static final String SP_Capabilities_OAuth = "oAuthAvailable";
    public static final String SP_Capabilities_Upgradable = "upgradable";
    public static final String SP_Capabilities_License = "license";
	public static final String SP_Capabilities_MultiPushPin = "multipushpin";
	public static final String SP_Capabilities_Signature = "signature";
	public static final String SP_Capabilities_LocationPolicy = "locationPolicyRequired";
	public static final String SP_Capabilities_UnifiedAshx = "unifiedAshxHandler";

	public Capabilities(String url, Context context)
	{
		this.myUrl = url;
		myContext = context;
	}

	public static boolean errorLogCapable()
	{
		if (myContext == null)
			return false;

		SharedPreferences sp = myContext.getSharedPreferences(SP_Capabilities, Context.MODE_PRIVATE);
		return sp.getBoolean(SP_Capabilities_ErrorLogging, false);
	}

	public Integer getCapabilities()
	{
		// Stays -1 when the URL cannot be opened as HTTPS or the request fails before a status
		// arrives; both outer and inner failures are logged, not thrown.
		int responseCode = -1;

		try
		{
			HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(myUrl).openConnection();
			try
			{
				urlConnection.setConnectTimeout(50 * 1000);
				urlConnection.setReadTimeout(50 * 1000);

                OpenAuth auth = new OpenAuth(myContext);
                OAuthToken token = auth.getToken();

                if(token != null)
                    urlConnection.setRequestProperty("Authorization", "Bearer " + token.AccessToken);

				SharedPreferences sp = myContext.getSharedPreferences(SP_Capabilities, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();

				// Once set, this code is returned even if parsing below throws, so a 200 does not
				// prove the flags were saved.
				responseCode = urlConnection.getResponseCode();
				if (responseCode == 200)
				{

					JsonObject jsonObject;

					InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
					jsonObject = new JsonParser().parse(new InputStreamReader(inputStream)).getAsJsonObject();

					JsonObject oAuth = jsonObject.getAsJsonObject("oAuth");
					if (oAuth != null)
					{
						// A missing "available" member makes get return null and throws; the
						// exception skips apply, so none of the edits from this reply are written.
						// "upgradable" instead defaults to false when absent.
						editor.putBoolean(SP_Capabilities_OAuth, oAuth.get("available").getAsBoolean());
                        editor.putBoolean(SP_Capabilities_Upgradable, oAuth.get("upgradable") == null ? false : oAuth.get("upgradable").getAsBoolean());
					}

					JsonObject pimMobile = jsonObject.getAsJsonObject("pimMobile");
					if (pimMobile != null)
					{
						editor.putBoolean(SP_Capabilities_ErrorLogging, pimMobile.get("errorLogging").getAsBoolean());
						editor.putBoolean(SP_Capabilities_UsageLogging, pimMobile.get("usageLogging").getAsBoolean());
						editor.putBoolean(SP_Capabilities_License, pimMobile.get("license").getAsBoolean());

						JsonObject controls = pimMobile.getAsJsonObject("controls");
						if (controls != null)
						{
							// These two flags are read from pimMobile, not from controls, but are
							// only written when a controls object is present.
							editor.putBoolean(SP_Capabilities_LocationPolicy, pimMobile.get("locationPolicyRequired").getAsBoolean());
							editor.putBoolean(SP_Capabilities_UnifiedAshx, pimMobile.get("unifiedAshxHandler").getAsBoolean());

							editor.putBoolean(SP_Capabilities_MultiPushPin, controls.get("multipushpin").getAsBoolean());
							editor.putBoolean(SP_Capabilities_Signature, controls.get("signature").getAsBoolean());
						}

					}
				}

				// Apply also runs for non-200 replies, but with no edits queued it leaves the
				// stored flags unchanged.
				editor.apply();
			}
			catch (Exception e)
			{
				Logger.LogError(e);
			}
			finally
			{
				urlConnection.disconnect();
			}
		}
		catch (Exception e)
		{
			Logger.LogError(e);
		}

		return responseCode;
	}
}
