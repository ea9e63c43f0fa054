/*
 * Downloads form definitions and form data on a background thread, stores them in the shared data
 * cache, then reports an HTTP status to a subscription. The url arguments are, at indexes 0 to 4,
 * the server base, the form, the data and the two action flags. After a crawl, if the mobile
 * license has changed, form and data come from the user saved at login instead of the arguments.
 * The response is read as a JSON array whose objects are routed by their type field. Any exception
 * is logged with the request details and becomes code 2, and onPostExecute passes the code to the
 * callback.
 */
package com.bravivia.mobile.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravivia.mobile.USQApplication;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class AsyncDataRetrieve extends AsyncTask<String, Void, Integer> {
    //The return value of doInBackground() - a HTTP response
    //code is type Integer.

    private final Binding.Subscription<Integer> myCallBack;

    /**
     * Must be set through setContext before execute, since doInBackground reads preferences and
     * crawl state through it.
     */
    private Context myContext;

    public AsyncDataRetrieve(Binding.Subscription<Integer> callBack) {
        myCallBack = callBack;
    }
    public void setContext(Context context) {
        myContext = context;
    }

    @Override
    protected Integer doInBackground(String... urls) {

        int httpResponseCode;
        Connection.ResponseObject requestResponse = null;

        try{
            URL requestURL;
            // if form or login data has changed then request the data for the saved user
            if((Crawler.GetLastCrawlMills(myContext)!= 0)&&(UserAuth.hasMobileLicenseChanged(myContext))){
		// get the user details from shared preferences which we saved when we first logged in
                SharedPreferences loginDetails = myContext.getSharedPreferences("loginSaved", Context.MODE_PRIVATE);
                // Missing keys give empty strings, which go into the query as they are.
                String defaultUI = loginDetails.getString("defaultUI", "");
                String userID = loginDetails.getString("userID", "");

                // Values are appended without URL encoding.
                requestURL = new URL(urls[0]+"/mobile/RetrieveFormData.ashx?form="+defaultUI+"&data="+userID
                        +"&isAction="+urls[3]+"&isLocalAction="+urls[4]);
                requestResponse = ConnectionUtils.getCurrentConnection().PerformDataRequest(requestURL, true);
            }else {
                //download forms using the given parameters
                requestURL = new URL(urls[0]+"/mobile/RetrieveFormData.ashx?form="+urls[1]+"&data="+urls[2]
                        +"&isAction="+urls[3]+"&isLocalAction="+urls[4]);
                requestResponse = ConnectionUtils.getCurrentConnection().PerformDataRequest(requestURL, true);
            }

            httpResponseCode = requestResponse.statusCode;

            // Only a 200 response is read; other codes are returned without touching the cache.
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                HttpURLConnection conn = requestResponse.rawConnection;

                try {
                    // One writable database handle is shared by every insert in the loop.
                    SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();

                    BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                    ByteCountBufferedReader bufferedReader = new ByteCountBufferedReader(ByteOrderMark.handleFrom(in).getInputStreamReader());
                    JsonParser parser = new JsonParser();

                    JsonArray jsonArray = parser.parse(bufferedReader).getAsJsonArray();

                    for (JsonElement elem : jsonArray) {
                        // Entries that are not objects, such as numbers or nulls, are skipped.
                        if (!elem.isJsonObject())
                            continue;

                        JsonObject obj = elem.getAsJsonObject();

                        // An object without a "type" member makes get return null and throw, which
                        // ends in the catch with code 2; types other than form and data are
                        // ignored.
                        if (obj.get("type").getAsString().equals("form"))
                            USQApplication.getDataCache().addForm(new Gson().toJson(elem), obj.get("ID").getAsString(), db);
                        else if (obj.get("type").getAsString().equals("data"))
                            USQApplication.getDataCache().addData(new Gson().toJson(elem), obj.get("formID").getAsString(), obj.get("dataID").getAsString(), db);
                    }
                }
                finally{
                     // Runs even when parsing throws, before the outer catch logs the failure.
                     conn.disconnect();
                }
            }
        } catch (Exception e) {

            // create a custom error message with the url plus the HTTP status

            //check for null params
            String requestUrl = "";
            // The logged URL is rebuilt from the arguments, so in the license-changed branch it
            // shows the argument values, not the saved user values.
            if (urls != null) {
                requestUrl = urls[0]
                        + "/mobile/RetrieveFormData.ashx?form=" + urls[1]
                        + "&data=" + urls[2] + "&isAction=" + urls[3]
			+ "&isLocalAction=" + urls[4];
            }

            //display what was returned by the server, if anything
            String HTTPStatusCode = "";
            String conServerMessage = "";
            String conErrorMessage = "";
            //check for null - no response may have been received
            if (requestResponse != null) {
                HTTPStatusCode = Integer.toString(requestResponse.statusCode);

                conServerMessage = requestResponse.serverMessage;
                if (requestResponse.errorMessage != null) {
                    conErrorMessage = requestResponse.errorMessage;
                }
            }

            final String ErrorMsg = "URL = " + requestUrl
                    + "\n\n HTTP Status Code=" + HTTPStatusCode
                    + " : " + conServerMessage + "\n\n Response=" + conErrorMessage;

            Logger.LogError(e, null, ErrorMsg);
            // 2 will be catch-all exception
            return 2;
        }

        //return the HTTP response code
        return httpResponseCode;
    }

    @Override
    protected void onPostExecute(Integer value) {
        // Runs on the UI thread with either the HTTP code or 2.
        myCallBack.onDataChanged(value);
    }
}
