/*
 * Form screen built on BaseFormActivity whose back-press and form-loaded hooks do nothing, so the
 * back key never leaves it.
 */
package com.bravivia.mobile;

import android.os.Bundle;

import com.bravivia.mobile.data.ConnectionUtils;

public class LauncherActivity extends BaseFormActivity implements ISubscribableDownload {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ConnectionUtils receives this context before the base class setup runs.
        ConnectionUtils.setContext(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAfterFormLoaded() {
    }

    @Override
    public void onBackPressed() {
    }
}
