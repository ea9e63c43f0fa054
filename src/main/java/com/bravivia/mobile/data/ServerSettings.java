/*
 * Fetches the site's settings on an AsyncTask and hands them to a subscription as a
 * RemoteSettingsObject. doInBackground makes one request to the stored URL, parses a 200 body as a
 * JSON object and copies each entry into ContentValues; onPostExecute then passes the result to
 * the subscription. The subscription gets a non-null RemoteSettingsObject every time, with
 * settingsArray left null when the request, the status or the parse fails.
 */
package com.bravivia.mobile.data;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The site's default settings, read from getdefaultsettings.ashx as a flat JSON object whose
 * values are booleans or text.
 */
public class ServerSettings {
    private final String myUrl;
    private final Context myContext;

    public ServerSettings(String url, Context context) {
        myUrl = url;
        myContext = context;
    }

    /**
     * Calls back on the UI thread; settingsArray stays null when the settings could not be read.
     */
    public void getSettings(Binding.Subscription<RemoteSettingsObject> subscription) {
        // AsyncTask.execute has to be called on the UI thread, and each call starts a separate
        // request.
        new AsyncGetSettings(subscription).execute(myUrl);
    }

    public static class RemoteSettingsObject {
        public ContentValues settingsArray;
    }

    private class AsyncGetSettings extends AsyncTask<String, Void, RemoteSettingsObject> {
        private final Binding.Subscription<RemoteSettingsObject> mySubscription;

        AsyncGetSettings(Binding.Subscription<RemoteSettingsObject> subscription) {
            mySubscription = subscription;
        }

        @Override
        protected RemoteSettingsObject doInBackground(String... urls) {
            RemoteSettingsObject result = new RemoteSettingsObject();
            try {
                Connection.ResponseObject response = new Connection(myContext).PerformDataRequest(new URL(urls[0]), true);
                HttpURLConnection connection = response.rawConnection;
                if (connection != null) {
                    try {
                        if (response.statusCode == HttpURLConnection.HTTP_OK) {
                            JsonObject settings = new JsonParser().parse(ByteOrderMark.handleFrom(
                                    new BufferedInputStream(connection.getInputStream())).getInputStreamReader()).getAsJsonObject();
                            // Created only after parsing succeeds, so a body that is not a JSON
                            // object leaves settingsArray null.
                            result.settingsArray = new ContentValues();
                            for (Map.Entry<String, JsonElement> entry : settings.entrySet()) {
                                JsonElement value = entry.getValue();
                                // Booleans keep their type; other primitives go in as text, so 5
                                // is stored as "5", and JSON null entries are left out, so their
                                // key is absent.
                                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                                    result.settingsArray.put(entry.getKey(), value.getAsBoolean());
                                } else if (!value.isJsonNull()) {
                                    result.settingsArray.put(entry.getKey(), value.getAsString());
                                }
                            }
                        }
                    } finally {
                        // Disconnects even when reading or parsing throws.
                        connection.disconnect();
                    }
                }
            } catch (Exception e) {
                // A failure is only logged; the result is still returned so the callback runs.
                Logger.LogError(e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(RemoteSettingsObject result) {
            // Runs on the UI thread.
            mySubscription.onDataChanged(result);
        }
    }
}
