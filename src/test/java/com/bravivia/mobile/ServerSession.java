package com.bravivia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.bravivia.mobile.data.UserAuth;
import com.bravivia.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * For tests of the jobs that talk to the server, inside a Robolectric test: starts the server
 * stand-in, sets the site up as InitialSetupActivity does and, if asked, signs in through the
 * app's UserAuth (user inspector); runQueue() does the system's part for QueueService.
 */
public final class ServerSession {
    public final StubServer server;

    public ServerSession(boolean signIn) throws Exception {
        server = StubServer.start();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_initial_setup_complete", true)
                .putString("key_client_url", server.root()).commit();
        if (signIn && new UserAuth(app).attemptLogon(server.root(), "inspector", "Inspect-1") != 200) {
            throw new IllegalStateException("sign-in refused");
        }
    }

    /** Starts QueueService for each start the app asked for, until it asks for none. */
    public void runQueue() {
        for (Intent start; (start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (start.getComponent().getClassName().equals(QueueService.class.getName())) {
                Robolectric.buildService(QueueService.class, start).create().startCommand(0, 1);
                // its thread has handled the start, and what it handed to the main thread has run
                ServerTest.awaitIdle();
            }
        }
    }
}
