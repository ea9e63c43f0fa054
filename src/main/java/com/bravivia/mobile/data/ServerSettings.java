package com.bravivia.mobile.data;

import android.content.ContentValues;
import android.content.Context;

// SKELETON: signatures only, so that the rest compiles; replaced by the real class.
public class ServerSettings {
    public ServerSettings(String url, Context context) { }

    public void getSettings(Binding.Subscription<RemoteSettingsObject> subscription) { }

    public static class RemoteSettingsObject {
        public ContentValues settingsArray;
    }
}
