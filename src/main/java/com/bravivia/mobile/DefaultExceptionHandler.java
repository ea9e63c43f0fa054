/*
 * Chains an uncaught-exception handler: each error is logged through Logger and then passed on to
 * the handler it wraps, so normal crash handling still runs. AsyncSendError posts an error string
 * in the background; setContext must be called before execute, and the "errorLogging" capability
 * flag picks the endpoint.
 */
package com.bravivia.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.ConnectionUtils;
import com.bravivia.mobile.data.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Handler to check for unhandled errors and log them (or send them to PIM) then re-throw them to the standard error
 * handler to process
 */

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler
{

    private Thread.UncaughtExceptionHandler myOriginalEH;

    /**
     * The wrapped handler is called on every uncaught exception, so it must not be null.
     */
    public DefaultExceptionHandler(Thread.UncaughtExceptionHandler originalEH)
    {
        myOriginalEH = originalEH;
    }

    /**
     * If the wrapped handler is itself one of these, logging is left to it, so a chain of two
     * handlers logs an error once.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        //Make sure we don't log an error more than once
        if (!(myOriginalEH instanceof DefaultExceptionHandler))
            Logger.LogError(e);
        myOriginalEH.uncaughtException(t, e);
    }

    @SuppressLint("StaticFieldLeak")
    public static class AsyncSendError extends AsyncTask<String, Integer, Integer>
    {
        private Context myContext;

        public void setContext(Context context)
        {
            myContext = context;
        }

        /**
         * Only error[0] is sent, as its UTF-8 bytes.
         */
        protected Integer doInBackground(String... error)
        {
            try
            {
                SharedPreferences pref = myContext.getSharedPreferences("capabilities", Context.MODE_PRIVATE);
                InputStream is
                        = new BufferedInputStream(new ByteArrayInputStream(error[0].getBytes(StandardCharsets.UTF_8)));

                URL url;
                if(pref.getBoolean("errorLogging", false))
                    url = new URL(Connection.getRoot().replace("/workflow", "")
                            + "/XWeb/Core/Core.ashx?function=LogError");
                else
                    url = new URL("https://errorlogging.example/mobileapp/errorlogging.ashx?function=logandroiderror");


                Connection.ResponseObject result = ConnectionUtils.getCurrentConnection().PerformErrorDataSend(url, is);
                // On success the HTTP status code of the send is returned.
                return result.statusCode;
            }
            catch (Exception e)
            {
                //Errored whilst doing an error
                e.printStackTrace();
                // 2 marks a local failure; it cannot clash with an HTTP status, since those start
                // at 100.
                return 2;
            }
        }
    }
}
