/*
 * Holds static connectivity state for the package: a context, a ConnectivityManager, a user-set
 * offline flag and a subscribable Boolean that observers watch for network changes. Availability
 * means an active, connected network that is Wi-Fi, or mobile when the transfer_over3g preference
 * allows it; forced offline reports false. NotifyNetworkStateChanged recomputes availability and
 * pushes it to subscribers. setContext should run first, since the manager is looked up lazily
 * from it and getCurrentConnection builds Connections from it.
 */
package com.bravivia.mobile.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class ConnectionUtils {
    /**
     * Shared with Connection, which sets, clears and reads this flag.
     */
    public static final String REQUIRES_PING_KEY = "pingRequired";
    /**
     * Passed by the public overload to pick the branch that accepts Wi-Fi or allowed mobile.
     */
    private static final int TYPE_ANY = 9995;
    private static Connection myConnection;
    private static ConnectivityManager myConnManager;
    private static Context myContext;
    /**
     * Holds false until the first NotifyNetworkStateChanged.
     */
    private static final NonBindingSubscribable<Boolean> myConnectionSubscribable = new NonBindingSubscribable<>(false);

    /**
     * Set by the unavailable-site dialog's work-offline button.
     */
    private static boolean myForceOffline = false;

    public static void setContext(Context ctx) {
        myContext = ctx;
    }

    public static void setConnectivityManager(ConnectivityManager connManager) {
        myConnManager = connManager;
    }

    public static ConnectivityManager getConnectivityManager(){
        return myConnManager;
    }

    public static void setOfflineModeActive(boolean b) {
        myForceOffline = b;
    }

    public static boolean isOfflineModeActive() {
        return myForceOffline;
    }

    public static boolean isConnectionAvailable() {
        return isConnectionAvailable(TYPE_ANY);
    }

    public static boolean hasValidContext(){
        return myContext != null;
    }

    private static boolean isConnectionAvailable(int connectionType) {
        boolean isAvailable = false;
        boolean wifi3gEnabled = false;
        // The manager is fetched lazily from the context when it wasn't injected.
        if (myConnManager == null && myContext != null) {
            myConnManager = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (myConnManager != null && !myForceOffline) {
            if (myContext != null) {
                // Mobile data counts as usable unless the preference was switched off.
                wifi3gEnabled = PreferenceManager.getDefaultSharedPreferences(myContext)
                        .getBoolean("transfer_over3g", true);
            }
            NetworkInfo activeInfo = myConnManager.getActiveNetworkInfo();
            if (activeInfo != null) {
                if (connectionType == TYPE_ANY &&
                        (activeInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                                (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE && wifi3gEnabled))) {
                    isAvailable = activeInfo.isConnected();
                } else if (activeInfo.getType() == connectionType) {
                    //if the active type isn't mobile or is mobile and 3g is enabled
                    if (connectionType != ConnectivityManager.TYPE_MOBILE || wifi3gEnabled) {
                        isAvailable = activeInfo.isConnected();
                    }
                }
            }
        }
        return isAvailable;
    }

    public static void discardConnection() {
        myConnection = null;
    }

    /**
     * Returns a new Connection whenever none is held; with no context set, the Connection
     * constructor throws.
     */
    public static Connection getCurrentConnection() {
        if (myConnection == null) {
            return new Connection(myContext);
        }
        return myConnection;
    }

    public static void SubscribeForConnectionChanges(Binding.Subscription<Boolean> subscription) {
        myConnectionSubscribable.subscribe(subscription);
    }

    public static void UnsubscribeForConnectionChanges(Binding.Subscription<Boolean> subscription) {
        myConnectionSubscribable.unSubscribe(subscription);
    }

    /**
     * Synchronized so that concurrent notifications compute and publish their values one at a
     * time.
     */
    public static synchronized void NotifyNetworkStateChanged() {
        myConnectionSubscribable.setValue(isConnectionAvailable());
    }
}
