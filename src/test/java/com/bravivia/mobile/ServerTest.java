package com.bravivia.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.bravivia.mobile.data.Crawler;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * A job test against the server stand-in, through ServerSession (site set up, signed in or not);
 * it lets the app's background tasks run out before the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    static final String USER_ID = "5d2f1a9e-3c4b-4f7a-9b1e-2a6c8d0e4f11";
    static final String HOME_FORM = "bf3aee29-b9e1-4ccf-8398-bb9572134b66";
    ServerSession mySession;

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @After
    public void stopSession() throws Exception {
        // the app's AsyncTasks run one at a time on a static executor and some wait on this
        // test's main thread: let them run out, or they hold up the next test
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            await(() -> done.getCount() == 0 && !Crawler.inProgress());
        }
        if (mySession != null) {
            mySession.stop();
        }
    }

    /** Waits until a form screen has loaded its form, and its sync (if it started one) is over. */
    static void awaitForm(Activity form) {
        await(() -> form.findViewById(R.id.loading_status).getVisibility() == View.GONE && !Crawler.inProgress());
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
