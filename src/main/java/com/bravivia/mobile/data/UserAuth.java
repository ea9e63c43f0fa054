package com.bravivia.mobile.data;

import android.content.Context;

// SKELETON: signatures only, so that the rest compiles; replaced by the real class.
public class UserAuth {
    public static final int NO_LICENCE = 0;
    public static final int MOBILE_LICENCE = 1;

    public UserAuth(Context context) { }

    public static String getUserID() { return null; }
    public static Response ET(String url) { return new Response(); }
    public static void setLicenseType(int licenseType, Context context) { }
    public static boolean getHasMobileLicense(Context context) { return false; }
    public static boolean getHasMobileLicenseChanged() { return false; }
    public static boolean hasMobileLicenseChanged(Context context) { return false; }

    public boolean hasValidAuth() { return false; }
    public String getDefaultUI() { return null; }
    public String getCurrentUsername() { return null; }
    public int attemptLogon(String root, String username, String password) { return 0; }
    public boolean ReAuthenticate() { return false; }
    public void AsyncReAuthenticate(Binding.Subscription<Boolean> subscription) { }
    public void Logout() { }
}
