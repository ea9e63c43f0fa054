package com.bravivia.mobile;

import android.content.ContentValues;
import android.content.Context;

import com.bravivia.mobile.data.Binding;

/**
 * Interface to allow a file to have a subscription for when it's downloaded.
 */

public interface ISubscribableDownload
{
    /**
     * Called with the DownloadManager ID so the caller is notified with the stored file's values
     * when the download completes.
     */
    void subscribeToDownload(long downloadID, Binding.Subscription<ContentValues> subscription);

    Context getDownloadContext();
}
