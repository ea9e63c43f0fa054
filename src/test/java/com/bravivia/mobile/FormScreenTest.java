/*
 * Tests of opening, rendering and navigating forms, signed in before each test. The static helper
 * open is the shared way to open a form: it builds FormActivity through its full lifecycle with
 * setup and then waits in awaitForm for the content. siteForm builds the intent for the North
 * depot record of the site form. The retry test cuts the network before building the activity,
 * waits for the site-unavailable dialog, then restores the network and taps retry.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Forms: J21 open and render, J22 navigate from the home form, J10 the site-unreachable choices. */
public class FormScreenTest extends ServerTest {
    /**
     * SITE is the form ID and NORTH the record ID. Together they open the "North depot" record.
     */
    static final String SITE = "4e8b1c2d-7a95-4f36-b0e2-5d9c1f7a8b34";
    static final String NORTH = "1a2b3c4d-0001-4e5f-8a9b-0c1d2e3f4a51";

    @Before
    public void signIn() throws Exception {
        mySession = new ServerSession(true);
    }

    @Test
    public void aFormShowsTheRecordTheServerSent() throws Exception {
        FormActivity form = open(siteForm());
        assertEquals("North depot", form.getTitle().toString());
        assertTrue(HomeScreenTest.shows(form, "1 Depot Road, Northtown"));
        // The first retrieveformdata request must name NORTH in its data query parameter.
        assertEquals(NORTH, mySession.server.received("retrieveformdata").get(0).query().get("data"));
    }

    @Test
    public void tilesAndLinksOpenTheirForms() throws Exception {
        MainActivity main = HomeScreenTest.returningHome();
        HomeScreenTest.click(main, "North depot");
        // The tile starts FormActivity itself, so the started intent is opened to check what it
        // renders.
        FormActivity site = open(shadowOf(main).getNextStartedActivity());
        assertTrue(HomeScreenTest.shows(site, "1 Depot Road, Northtown"));

        HomeScreenTest.click(main, "South yard");
        assertEquals("1a2b3c4d-0002-4e5f-8a9b-0c1d2e3f4a52", shadowOf(main).getNextStartedActivity().getStringExtra("data_id"));
        // The action link's intent carries isaction true, its action_id, and the user's own record
        // as data_id.
        HomeScreenTest.click(main, "Start an inspection");
        Intent action = shadowOf(main).getNextStartedActivity();
        assertTrue(action.getBooleanExtra("isaction", false));
        assertEquals("a0c7e2f4-1b3d-4c5e-9f8a-7b6c5d4e3f21", action.getStringExtra("action_id"));
        assertEquals(USER_ID, action.getStringExtra("data_id"));
    }

    @Test
    public void retryReloadsAFormTheSiteCouldNotSend() throws Exception {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network is saved and then cleared, so the form sees no connection while it
        // loads.
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // The activity is built directly instead of through open, because the test waits for the
        // dialog rather than for the form.
        FormActivity form = Robolectric.buildActivity(FormActivity.class, siteForm()).setup().get();
        await(() -> form.getFragmentManager().findFragmentByTag("siteunavailable") != null);
        DialogFragment unavailable = (DialogFragment) form.getFragmentManager().findFragmentByTag("siteunavailable");

        // The network is restored before the neutral button, which is the retry, is tapped, so the
        // reload can succeed.
        shadowOf(network).setActiveNetworkInfo(connected);
        ((AlertDialog) unavailable.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await(() -> HomeScreenTest.shows(form, "1 Depot Road, Northtown"));
    }

    static Intent siteForm() {
        return new Intent(RuntimeEnvironment.getApplication(), FormActivity.class).putExtra("form_id", SITE).putExtra("data_id", NORTH);
    }

    static FormActivity open(Intent intent) {
        // setup drives the activity through create, start and resume, and awaitForm then waits
        // until the form's content has loaded.
        FormActivity form = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
        awaitForm(form);
        return form;
    }
}
