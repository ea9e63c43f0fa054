package com.bravivia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bravivia.mobile.data.ConnectionUtils;
import com.bravivia.mobile.data.UserAuth;
import com.bravivia.stubserver.StubServer;

import java.time.Duration;
import java.util.EnumSet;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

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
        // as in a new process: these statics outlive the test before (the database helper keeps its files)
        USQApplication.destroyOpenHelper();
        ConnectionUtils.setConnectivityManager(null);
        ConnectionUtils.setOfflineModeActive(false);
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_initial_setup_complete", true)
                .putString("key_client_url", server.root()).commit();
        if (signIn && new UserAuth(app).attemptLogon(server.root(), "inspector", "Inspect-1") != 200) {
            throw new IllegalStateException("sign-in refused");
        }
    }

    /** Runs the main looper for a while, real time, so that background tasks and replies land. */
    public static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Starts QueueService for each start the app asked for, until it asks for none. */
    public void runQueue() throws InterruptedException {
        for (Intent start; (start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (start.getComponent().getClassName().equals(QueueService.class.getName())) {
                Robolectric.buildService(QueueService.class, start).create().startCommand(0, 1);
                settle(1500);
            }
        }
    }

    public void stop() throws Exception {
        // the screens the test left end as the system would end them, so that what they hold in
        // the app's statics (crawl and network subscribers, autosave) does not act in the next test
        for (Stage stage : EnumSet.range(Stage.CREATED, Stage.RESTARTED)) {
            for (Activity screen : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
            }
        }
        server.stop();
    }
}
