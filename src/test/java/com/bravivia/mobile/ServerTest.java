package com.bravivia.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.bravivia.mobile.data.ConnectionUtils;
import com.bravivia.mobile.data.Crawler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.EnumSet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

/**
 * A job test, against the server stand-in through ServerSession (site set up, signed in or not)
 * or on the app alone. Each starts as in a new process and, before the next, lets the app's
 * background work run out and ends the screens it left, so that none of it acts in the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    static final String USER_ID = "5d2f1a9e-3c4b-4f7a-9b1e-2a6c8d0e4f11";
    static final String HOME_FORM = "bf3aee29-b9e1-4ccf-8398-bb9572134b66";
    ServerSession mySession;

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** These statics outlive the test before (the database helper keeps that test's files, a sync's downloads stay unfinished). */
    @Before
    public void startAsANewProcess() {
        USQApplication.destroyOpenHelper();
        ConnectionUtils.setConnectivityManager(null);
        ConnectionUtils.setOfflineModeActive(false);
        Crawler.setDownloadingStatus(false);
    }

    @After
    public void stopSession() throws Exception {
        // this test's main looper is cleared after it: what the app's background work posts to it
        // runs now, or that work (and the static AsyncTask executor behind it) never ends
        awaitIdle();
        // the screens the test left end as the system would end them, so that what they hold in
        // the app's statics (crawl and network subscribers, autosave) does not act in the next test
        for (Stage stage : EnumSet.range(Stage.CREATED, Stage.RESTARTED)) {
            for (Activity screen : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
            }
        }
        awaitIdle();
        if (mySession != null) {
            mySession.server.stop();
        }
    }

    /** Waits until a form screen has loaded its form, and its sync (if it started one) is over. */
    static void awaitForm(Activity form) {
        await(() -> form.findViewById(R.id.loading_status).getVisibility() == View.GONE && !Crawler.inProgress());
    }

    /**
     * Runs the main thread's tasks until the app's background work is over: its AsyncTasks (the
     * sync among them), QueueService's threads, and what they hand back to the main thread.
     */
    static void awaitIdle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            await(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && !Crawler.inProgress());
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Runs the main thread's tasks (its clock going on) until the condition holds (the app's AsyncTasks run on threads of their own). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
