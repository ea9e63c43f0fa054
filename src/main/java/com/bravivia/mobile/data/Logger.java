package com.bravivia.mobile.data;

import android.content.Context;

import com.bravivia.mobile.data.QueueItems.ErrorItem;

public class Logger
{
    public static void LogError(Throwable ex)
    {
        LogError(ex, null, null);
    }

    /*  *
     * Logs error information to the Queue
     * @param ex The exception to log
     * @param context Application Context
     */

    public static void LogError(Throwable ex, Context context)
    {
        LogError(ex, context, null);
    }

    /**
     * Prints the trace, then queues an error item; context and message may be null.
     */
    public static void LogError(Throwable ex, Context context, String user_msg)
    {
        ex.printStackTrace();
        Queue.Enqueue(ErrorItem.create(ex, context, user_msg), null, context);
    }

}
