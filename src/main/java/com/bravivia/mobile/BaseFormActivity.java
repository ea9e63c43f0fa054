/*
 * Provides the shared base for form screens: it loads a form definition and its data from a saved
 * draft, the local cache or the server, builds the control tree from the JSON definition, binds
 * the data on a background task, and then reveals and validates the form. FormLoader drives
 * loading and reports each outcome through dataRetrieved, which either builds the form or shows an
 * error, retry or login dialog; AsyncSetDataContext finishes the load by calling onFormLoaded.
 * Editable forms keep a draft in the Saved_State table, written on pause, by the Save menu item
 * and, for action forms, by an autosave pass every five seconds; the next load reads it back
 * unless the stored form hash differs. The activity also hosts the navigation drawer, the sync
 * crawler with its progress dialog, and a Google API client whose location updates controls can
 * subscribe to. Most activity results that arrive before loading finishes are queued and replayed
 * afterwards.
 */
package com.bravivia.mobile;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.datetimepicker.time.TimePickerDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.JsonObjects.FormData;
import com.bravivia.mobile.JsonObjects.JsonControlDefinition;
import com.bravivia.mobile.controls.BaseControl;
import com.bravivia.mobile.controls.ControlFactory;
import com.bravivia.mobile.controls.DatePicker;
import com.bravivia.mobile.controls.ViewActionLink;
import com.bravivia.mobile.controls.utils.ControlOptions;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.ConnectionUtils;
import com.bravivia.mobile.data.Crawler;
import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.MobileMessage;
import com.bravivia.mobile.data.NonBindingSubscribable;
import com.bravivia.mobile.data.QRCodeData;
import com.bravivia.mobile.data.ResponseTypeStatic;
import com.bravivia.mobile.data.Queue;
import com.bravivia.mobile.data.UserAuth;
import com.bravivia.mobile.data.Utils;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Base class for all form activities
 */
public abstract class BaseFormActivity extends Activity implements ISubscribableDownload, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Holds the most recently inflated options menu. Being static, it is shared by every instance,
     * so handleFormState and setSave act on the Save item of whichever menu was created last.
     */
    private static Menu myMenu;
    /**
     * Non-null only while the autosave loop should keep running; stopRepeatingTask sets it to
     * null, which stops the finally block below from posting again.
     */
    private Handler myAutoSaveHandler;
    /**
     * Autosave pass: saves through handleFormState(true) when the form data reports needsSaving,
     * then reposts itself 5000 ms later. The repost sits in finally so a failing save does not end
     * the loop.
     */
    private Runnable myAutoSave = new Runnable()
    {
        @Override
        public void run() {
            try {
                if(getFormData() != null && getFormData().needsSaving())
                {
                    handleFormState(true);
                }
            } finally {
                if(myAutoSaveHandler != null) {
                    myAutoSaveHandler.postDelayed(myAutoSave, 5000);
                }
            }
        }
    };

    /**
     * Hook for subclasses, called from onFormLoaded once the data context is set; an exception
     * thrown here is logged and the load still completes.
     */
    protected abstract void onAfterFormLoaded();
    public static final String THEME_HOLO_LIGHT = "1";
    public static final String THEME_HOLO_DARK = "0";
    /**
     * Form id of the default UI, recorded by loadForm when it falls back to the user's default
     * form; reloadForm compares against it to decide whether to blank the action bar icon. Being
     * static, it keeps the last recorded value across instances.
     */
    private static String MAIN_ACTIVITY_FORM_OID = "";
    /**
     * Minimum time in milliseconds between loadForm starting its timer and the form being
     * revealed; onFormLoaded delays the reveal by whatever remains.
     */
    private static final int FAKE_LATENCY = 250;
    /**
     * Broadcast action handled by the rebind receiver in registerReceivers; its
     * REBIND_FROM_CACHE_EXTRA boolean chooses a cache reload over a network reload.
     */
    public static final String INTENT_REBIND_FORM_DATA = "REBIND_FORM_DATA";
    public static final String REBIND_FROM_CACHE_EXTRA = "fromCache";
    /**
     * Request code given to the Play services error dialog; onActivityResult reconnects location
     * services when that request returns RESULT_OK.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private static final int QR_SCANNER_REQUEST_CODE = 590;
    /**
     * Positions in the drawer list. initialiseDrawerMenu picks an icon per position and
     * DrawerItemClickListener an action per position, so both switches and the menu_item_array
     * resources must keep the same order.
     */
    private static final int DRAWER_ITEM_HOME = 0;
    private static final int DRAWER_ITEM_QR_SCANNER = 1;
    private static final int DRAWER_ITEM_IN_PROGRESS = 2;
    private static final int DRAWER_ITEM_QUEUE = 3;
    private static final int DRAWER_ITEM_FULL_SYNC = 4;
    private static final int DRAWER_ITEM_REFRESH_FORM = 5;
    private static final int DRAWER_ITEM_GO_OFFLINE = 6;
    private static final int DRAWER_ITEM_WHATS_NEW = 7;
    private static final int DRAWER_ITEM_SETTINGS = 8;
    private static final int DRAWER_ITEM_LOGOUT = 9;
    /**
     * Extra pixels left above a control when scrollToView brings it into view.
     */
    private static final int SEARCH_SCROLL_EXTRA_DISTANCE = 200;

    public static final int COLOR_FILTER_TAG = -555;
    /**
     * Read from the launching intent in loadForm, or replaced by the default UI id when either id
     * is missing; together with myDataID it keys the cache lookups and the Saved_State rows.
     */
    private String myFormID;
    private boolean myIsLocalAction;
    private String myDataID;
    /**
     * This flag alone starts the autosave loop in onCreateOptionsMenu; either it or
     * myIsLocalAction makes the form editable and makes the rebind receiver ignore broadcasts.
     */
    private boolean myIsAction;
    public boolean isAction() {
        return myIsAction;
    }
    private String myActionID;
    public String getActionID() {
        return myActionID;
    }
    public boolean isLocalAction() {
        return myIsLocalAction;
    }
    public FormData getFormData() {
        return myFormData;
    }
    private FormData myFormData;
    /**
     * Flat list of every control in the form, recreated by onSuccessfulResponse before the root
     * control is built and reversed once binding finishes. validateForm, onActivityResult and
     * formContainsViewActionLink all walk it.
     */
    private ArrayList<BaseControl> myFormControls;
    /**
     * One-shot subscriptions created in onCreateOptionsMenu; keeping them lets the next menu
     * build, and onDestroy, unsubscribe the previous ones.
     */
    private Binding.Subscription<Crawler.CrawlResult> myCrawlerStatusSubscription;
    private Binding.Subscription<Boolean> myConnectionChangedSubscription;
    private DrawerLayout myDrawerLayout;
    private ListView myDrawerList;
    private LinearLayout myDrawerContainer;
    private ActionBarDrawerToggle myDrawerToggle;
    /**
     * Client for LocationServices; connected in onStart and tryConnectLocationServices,
     * disconnected in onStop, refreshForm and onDestroy.
     */
    private GoogleApiClient myGoogleApiClient;
    /**
     * Single callback for onConnected and onConnectionFailed; tryConnectLocationServices replaces
     * it, so only the latest caller is told.
     */
    private Binding.Subscription<Bundle> myOnConnectedSubscription;
    /**
     * Fans location updates out to the callers of requestLocation; it starts with a null value, is
     * replaced by refreshForm and set to null by onDestroy.
     */
    private NonBindingSubscribable<Location> myLocationSubscription = new NonBindingSubscribable<>(null);
    private ViewGroup myLayoutRoot;
    /**
     * False from setLoading until setLoadComplete; while false, validation is skipped, Save and
     * Clear stay hidden, and most activity results are queued.
     */
    private boolean myLoadComplete;
    /**
     * Next control id handed out by getControlId; reset to 1000 whenever the form is rebuilt or
     * refreshed.
     */
    private int myLastControlId = 1000;
    /**
     * Receivers registered through registerReceiverForDisposal; onDestroy unregisters each of
     * them.
     */
    private ArrayList<BroadcastReceiver> myRegisteredBroadcastReceivers = new ArrayList<>();
    /**
     * Activity results that arrived before the load completed, replayed in arrival order by
     * onFormLoaded.
     */
    private ArrayList<ActivityResultObject> myActivityResultQueue = new ArrayList<>();
    /**
     * Set in onDestroy; load callbacks, the menu code and validateForm check it so they stop
     * touching fields that teardown has released.
     */
    private Boolean myDestroyed = false;
    /**
     * elapsedRealtime at the start of loadForm; onFormLoaded subtracts it to decide how long to
     * delay the reveal. reloadForm does not reset it.
     */
    private long myStartTime;
    /**
     * Set by onFormLoaded: true for editable forms, false otherwise. When false, handleFormState
     * deletes the draft of an editable form instead of saving one.
     */
    private boolean myShouldSaveFormState = true;
    /**
     * Holds whether the whole form is valid; created as false on each rebuild, written by
     * validateForm and cleared in onDestroy.
     */
    private NonBindingSubscribable<Boolean> myValidationBinding;
    private boolean myBypassSavedState = false;
    /**
     * Shared by the saves of one form session: restored from the draft by getSavedState, otherwise
     * created as a random UUID in onFormLoaded for editable forms, and written with every save.
     */
    private String myBatchGlobalID;
    private BaseControl myRootControl;


    public String getFormID() {
        return myFormID;
    }
    public void setShouldSaveFormState(boolean bool) {
        myShouldSaveFormState = bool;
    }

    public void registerReceiverForDisposal(BroadcastReceiver r) {
        myRegisteredBroadcastReceivers.add(r);
    }
    public String getDataID() {
        return myDataID;
    }

    public String getFormTitle() { return  getTitle()!=null?getTitle().toString():"";}

    public BaseControl getRootControl() {
        return myRootControl;
    }

    /**
     * Returns the live list, not a copy, so callers that change it change the form's control set.
     */
    public ArrayList<BaseControl> getControls() {
        return myFormControls;
    }

    /**
     * The list exists only between a rebuild in onSuccessfulResponse and onDestroy.
     */
    public void addControl(BaseControl control) {
        myFormControls.add(control);
    }

    public NonBindingSubscribable<Boolean> getValidationBinding() {
        return myValidationBinding;
    }

    /**
     * When true, handleFormState neither saves nor deletes drafts.
     */
    void setMyByPassSavedState(boolean bypassSavedState) {
        this.myBypassSavedState = bypassSavedState;
    }

    /**
     * Loads one form: each instance picks the definition and data from the cache or the network,
     * dispatches the outcome through dataRetrieved and, on success, rebuilds the control tree.
     * Values preset by the three-argument constructor skip the matching cache lookups.
     */
    class FormLoader {
        private String formDefinition;
        private FormData formData;
        private ControlOptions controlOptions;

        /**
         * Leaves every field null, so load(true) reads both the definition and the data from the
         * cache and saved state.
         */
        FormLoader()
        {

        }

        FormLoader(ControlOptions options, String definition, FormData data) {
            formDefinition = definition;
            formData = data;
            controlOptions = options;
        }

        /**
         * With fromCache, a missing definition or data is filled from the cache, the data
         * preferring the saved draft; if both are then present the form is built at once and no
         * request is made. Otherwise a download is requested, and its callback reads both from the
         * cache again rather than receiving them.
         */
        void load(boolean fromCache) {
            if(fromCache) {
                if(formDefinition == null) {
                    formDefinition = USQApplication.getDataCache().RetrieveForm(myFormID);
                }
                if(formData == null) {
                    // Prefer saved state if it exists
                    String serialisedData = getSavedState();
                    if(serialisedData == null) {
                        // If there is no saved state then load the last retrieved data
                        serialisedData = USQApplication.getDataCache().RetrieveData(myFormID, myDataID);
                    }
                    formData = FormData.load(serialisedData);
                }
                if(formDefinition != null && formData != null) {
                    dataRetrieved(ResponseTypeStatic.FROM_CACHE, formDefinition, formData); // user message 6 from data cache
                    return;
                }
            }

            // In offline mode or with no connection an error dialog is shown whose OK button
            // leaves the screen through onBackPressed.
            if(ConnectionUtils.isOfflineModeActive() || !ConnectionUtils.isConnectionAvailable())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseFormActivity.this);
                builder.setTitle(R.string.alert_error);
                builder.setMessage(R.string.form_not_available_offline);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(R.string.button_ok, (dialogInterface, i) -> onBackPressed());
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            // The callback receives only a status code; the definition and data are looked up in
            // the cache by form and data id.
            ConnectionUtils.getCurrentConnection().downloadFormData(myFormID, myDataID, myIsAction, myIsLocalAction, new Binding.Subscription<Integer>() {
                @Override
                public void onDataChanged(Integer userMessage) {
                    if(UserAuth.getHasMobileLicenseChanged()) {
                        // Mobile license has changed, go back to the home form
                        goHome(BaseFormActivity.this);

                        // Re-initialise drawer menu in-case the mobile license has changed
                        initialiseDrawerMenu();
                    } else {
                        dataRetrieved(userMessage, USQApplication.getDataCache().RetrieveForm(myFormID), FormData.load(USQApplication.getDataCache().RetrieveData(myFormID, myDataID)));
                    }
                }
            });
        }


        /**
         * Maps the status to an outcome. FROM_CACHE and HTTP 200 build the form; NOT_CONNECTED
         * builds it when both parts are present and otherwise closes the screen after a dialog;
         * 401 re-authenticates and reloads from the network, or shows the login dialog;
         * PING_FAILED shows the site-unavailable dialog unless finishing; timeouts, no response,
         * unknown host and any other code offer a retry.
         */
        void dataRetrieved(Integer userMessage, String definition, FormData data) {
            switch (userMessage) {
                case ResponseTypeStatic.FROM_CACHE:
                case HttpURLConnection.HTTP_OK:
                    onSuccessfulResponse(definition, data);
                    break;
                case ResponseTypeStatic.TIMEOUT:
                    Utils.showRetryDialog(R.string.alert_error, R.string.alert_timeout, android.R.drawable.ic_dialog_alert, BaseFormActivity.this, getRetryResultSubscription());
                    break;
                case ResponseTypeStatic.PING_FAILED:
                    if(!isFinishing()) {
                        DialogFragment dialog = new Connection.SiteUnavailableDialog();
                        Bundle args = new Bundle();
                        args.putString("url", Connection.getRoot() + "/mobile/ping.ashx");
                        dialog.setArguments(args);
                        dialog.show(getFragmentManager(), "siteunavailable");
                    }
                    break;
                case ResponseTypeStatic.NO_RESPONSE:
                case ResponseTypeStatic.UNKNOWN_HOST:
                    Utils.showRetryDialog(R.string.alert_error, R.string.alert_no_response, android.R.drawable.ic_dialog_alert, BaseFormActivity.this, getRetryResultSubscription());
                    break;
                case ResponseTypeStatic.NOT_CONNECTED:
                    if(data == null || definition == null) {
                        Utils.showDialog(R.string.alert_error, R.string.alert_unavailable_offline, android.R.drawable.ic_dialog_alert, BaseFormActivity.this, new Binding.Subscription<Boolean>() {
                            @Override
                            public void onDataChanged(Boolean value) {
                                finish();
                            }
                        });
                    }
                    else {
                        onSuccessfulResponse(definition, data);
                    }
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    USQApplication.getUserAuthProvider().AsyncReAuthenticate(new Binding.Subscription<Boolean>() {
                        @Override
                        public void onDataChanged(Boolean isValid) {
                            if (isValid) {
                                reloadForm(false);
                            } else {
                                Connection.ShowLoginDialog(BaseFormActivity.this);
                            }
                        }
                    });
                    break;
                default:
                    Utils.showRetryDialog(R.string.alert_error, R.string.alert_unknown_error, android.R.drawable.ic_dialog_alert, BaseFormActivity.this, getRetryResultSubscription());
                    break;
            }
        }

        /**
         * Parses the definition JSON and takes its FormControl object as the root control
         * definition. Only when that object exists and the layout root is present is the old form
         * torn down and rebuilt: views removed, a fresh control list and validation binding,
         * control ids restarted at 1000, then the root is created, given the loader's options,
         * initialised into the layout and bound to the data. Any other path ends in the
         * invalid-response retry dialog.
         */
        private void onSuccessfulResponse(String definition, FormData data) {
            boolean showFailure = true;
            if(definition != null) {
                JsonElement element = new JsonParser().parse(definition);
                JsonObject object = element.getAsJsonObject().getAsJsonObject("FormControl");
                if(object != null)
                {
                    JsonControlDefinition rootDefinition = new JsonControlDefinition(object);
                    if(myLayoutRoot != null)
                    {
                        showFailure = false;
                        myLayoutRoot.removeAllViews();
                        myFormControls = new ArrayList<>();
                        myValidationBinding = new NonBindingSubscribable<>(false);
                        myLastControlId = 1000;
                        myRootControl = ControlFactory.createControl(rootDefinition, rootDefinition.getType(), BaseFormActivity.this);
                        myRootControl.setOptions(controlOptions);
                        initialiseRootControl();
                        processFormData(myRootControl, data);
                    }

                }
            }

            if(showFailure)
            {
                Utils.showRetryDialog(R.string.alert_error, R.string.alert_invalid_response, android.R.drawable.ic_dialog_alert, BaseFormActivity.this, getRetryResultSubscription());
            }
        }

        /**
         * Stores the data as the activity's form data and sets its root context on the control
         * tree in an AsyncSetDataContext task; the rest of the load continues in that task's
         * onPostExecute. Null data gets the invalid-response retry dialog instead.
         */
        private void processFormData(BaseControl rootControl, FormData data) {
            if(data != null) {
                myFormData = data;
                AsyncSetDataContext asyncTask = new AsyncSetDataContext();
                asyncTask.setInitialControl(rootControl);
                asyncTask.setRootContext(myFormData.getRootContext());
                asyncTask.setContext(getBaseContext());
                asyncTask.execute();
            }
            else {
                Utils.showRetryDialog(R.string.alert_error, R.string.alert_invalid_response, android.R.drawable.ic_dialog_alert, BaseFormActivity.this, getRetryResultSubscription());
            }
        }

        /**
         * Retry reloads from the network. Declining closes the screen when no form has been built
         * yet, or otherwise reveals the form already on screen by marking the load complete.
         */
        private Binding.Subscription<Boolean> getRetryResultSubscription() {
            return new Binding.Subscription<Boolean>() {
                @Override
                public void onDataChanged(Boolean shouldRetry) {
                    if (shouldRetry) {
                        reloadForm(false);
                    } else {
                        if(myFormControls == null || myFormControls.isEmpty()) {
                            finish();
                        }
                        else {
                            setLoadComplete();
                        }
                    }
                }
            };
        }


    }

    ActionBarDrawerToggle getDrawerToggle() {
        return myDrawerToggle;
    }

    void setDrawerIndicatorEnabled(Boolean enabled) {
        myDrawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    void openDrawer(int direction) {
        myDrawerLayout.openDrawer(direction);
    }
    /**
     * These package-level setters write the same fields that onSuccessfulResponse and
     * processFormData write, in that flow's order: clear the layout, reset controls and validation
     * binding, set, configure and initialise the root.
     */
    void setFormData(FormData formData) {
        myFormData = formData;
    }

    DataContext getFormDataContext(String name) {
        return myFormData.getContext(name);
    }

    void setRootControl(BaseControl control) {
        myRootControl = control;
    }

    void setRootControlOptions(ControlOptions options) {
        myRootControl.setOptions(options);
    }

    void initialiseRootControl() {
        myRootControl.initialise(myLayoutRoot, null);
    }

    void resetMyFormControls() {myFormControls = new ArrayList<>();}

    void removeAllFromLayoutRoot() {
        myLayoutRoot.removeAllViews();
    }

    void setMyValidationBinding(NonBindingSubscribable<Boolean> myValidationBinding) {
        this.myValidationBinding = myValidationBinding;
    }

    /**
     * This handles a touch event to hide the on-screen keyboard
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a press outside the focused EditText's on-screen rectangle clears focus and hides
        // the keyboard; presses inside it leave typing undisturbed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the touched view still receives it.
        return super.dispatchTouchEvent( event );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Until initial setup is complete the activity only starts InitialSetupActivity and
        // finishes, so none of the setup below runs in that case.
        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_initial_setup_complete", false)) {
            Intent intent = new Intent(this, InitialSetupActivity.class);
            startActivity(intent);
            finish();
        }
        else {
            // The Google API client is only built here; onStart connects it.
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            myGoogleApiClient = builder.build();

            // requestWindowFeature has to precede setContentView; Android throws if a feature is
            // requested after content is added.
            requestWindowFeature(Window.FEATURE_PROGRESS);
            setContentView(R.layout.activity_main);
            myLayoutRoot = findViewById(R.id.layoutRoot);


            // Drawer setup creates myDrawerToggle, which the lines below and onPostCreate use.
            initialiseDrawerMenu();

            setTheme(R.style.Theme_AppBaseTheme);
            Utils.applyCustomisations(this);

            if(getActionBar()!=null) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
                getActionBar().setIcon(R.color.transparent);
            }
            // With the drawer indicator off and home-as-up on, the home button reaches
            // onOptionsItemSelected as android.R.id.home, which goes back.
            myDrawerToggle.setDrawerIndicatorEnabled(false);

            registerReceivers();

            loadForm();
        }

    }

    /**
     * Both receivers are added to the disposal list so onDestroy unregisters them.
     */
    private void registerReceivers() {
        // Register for logout event to go back to the landing page
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LOGOUT");

        // A LOGOUT broadcast returns to MainActivity and closes this screen.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startActivity(new Intent(BaseFormActivity.this, MainActivity.class));
                finish();
            }
        };

        registerReceiver(receiver, intentFilter);
        registerReceiverForDisposal(receiver);

        // Register for rebind event
        IntentFilter rebindIntentFilter = new IntentFilter();
        rebindIntentFilter.addAction(INTENT_REBIND_FORM_DATA);

        BroadcastReceiver rebindReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only read-only forms rebind; action and local-action forms ignore the broadcast.
                // A missing extra means a network reload.
                if(!isFinishing() && !myIsAction && !myIsLocalAction) {
                    Bundle extra = intent.getExtras();
                    boolean fromCache = false;
                    if(extra != null) {
                        fromCache = extra.getBoolean(REBIND_FROM_CACHE_EXTRA, false);
                    }
                    reloadForm(fromCache);
                }
            }
        };

        registerReceiver(rebindReceiver, rebindIntentFilter);
        registerReceiverForDisposal(rebindReceiver);
    }

    /**
     * Rebuilds the drawer list for the current licence and policy state: labels come from one of
     * three string arrays and icons are chosen by position. It runs again after a licence change
     * and when the favourite form loads, replacing the adapter and creating and registering a new
     * toggle each time.
     */
    public void initialiseDrawerMenu()
    {
        myDrawerLayout = findViewById(R.id.drawer);
        myDrawerList = findViewById(R.id.drawer_listview);
        myDrawerContainer = findViewById(R.id.left_drawer);

        //To Support Navigation Drawer Shadow in 2nd LayoutActivity.
        myDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        myDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        ArrayList<IconTextItem> iconTextItemArray = new ArrayList<>();
        String[] menuItemArray;

        Context context = getBaseContext();
        Resources resources = getResources();
        boolean hasMobileLicense = UserAuth.getHasMobileLicense(context);
        boolean hasAcceptedPolicy = LocationPolicyActivity.getHasAcceptedPolicy(context);
        // The licence check comes first: without a mobile licence the policy state does not change
        // which labels are used.
        if(!hasMobileLicense) {
            menuItemArray = resources.getStringArray(R.array.menu_item_array_no_mobile_license);
        } else if (!hasAcceptedPolicy) {
            menuItemArray = resources.getStringArray(R.array.menu_item_array_terms_and_conditions_declined);
        } else {
            menuItemArray = resources.getStringArray(R.array.menu_item_array);
        }

        // Icons follow the same licence and policy tests as the click handler, so each position's
        // icon matches what tapping it does; positions past DRAWER_ITEM_LOGOUT get no item.
        for(int i = 0; i < menuItemArray.length ; i++)
        {
            switch (i) {
                case DRAWER_ITEM_HOME:
                    iconTextItemArray.add(new IconTextItem("fonticon-home", menuItemArray[i]));
                    break;
                case DRAWER_ITEM_QR_SCANNER:
                    String iconName = "fonticon-refresh";
                    if (hasAcceptedPolicy && hasMobileLicense) {
                        iconName = "fonticon-qrcode";
                    }
                    iconTextItemArray.add(new IconTextItem(iconName, menuItemArray[i]));
                    break;
                case DRAWER_ITEM_IN_PROGRESS:
                    iconName = "fonticon-cog";
                    if (hasAcceptedPolicy && hasMobileLicense) {
                        iconName = "fonticon-edit";
                    }
                    iconTextItemArray.add(new IconTextItem(iconName, menuItemArray[i]));
                    break;
                case DRAWER_ITEM_QUEUE:
                    iconName = "fonticon-sign-out";
                    if (hasMobileLicense) {
                        iconName = hasAcceptedPolicy ? "fonticon-share-square-o" : "fonticon-info-circle";
                    }
                    iconTextItemArray.add(new IconTextItem(iconName, menuItemArray[i]));
                    break;
                case DRAWER_ITEM_FULL_SYNC:
                    iconName = "fonticon-refresh";
                    if (!hasAcceptedPolicy) {
                        iconName = "fonticon-sign-out";
                    }
                    iconTextItemArray.add(new IconTextItem(iconName, menuItemArray[i]));
                    break;
                case DRAWER_ITEM_REFRESH_FORM:
                    iconTextItemArray.add(new IconTextItem("fonticon-reload", menuItemArray[i]));
                    break;
                case DRAWER_ITEM_GO_OFFLINE:
                    // Shows the wifi icon while offline mode is on; onCreateOptionsMenu later sets
                    // the matching label.
                    iconName = ConnectionUtils.isOfflineModeActive() ? "fonticon-wifi" : "fonticon-wifi-off";
                    iconTextItemArray.add(new IconTextItem(iconName, menuItemArray[i]));
                    break;
                case DRAWER_ITEM_WHATS_NEW:
                    iconTextItemArray.add(new IconTextItem("fonticon-star", menuItemArray[i]));
                    break;
                case DRAWER_ITEM_SETTINGS:
                    iconTextItemArray.add(new IconTextItem("fonticon-cog", menuItemArray[i]));
                    break;
                case DRAWER_ITEM_LOGOUT:
                    iconTextItemArray.add(new IconTextItem("fonticon-sign-out", menuItemArray[i]));
                    break;
            }
        }

        IconTextArrayAdapter menuAdapter = new IconTextArrayAdapter(this, android.R.layout.simple_list_item_1, iconTextItemArray);
        myDrawerList.setAdapter(menuAdapter);

        // A failure to read the package version is logged and leaves the version text unchanged.
        try {
            final TextView version = myDrawerContainer.findViewById(R.id.version);
            version.setText(String.format(resources.getString(R.string.app_version), getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch(Exception e) {
            Logger.LogError(e);
        }


        Toolbar toolbar = new Toolbar(this);
        myDrawerToggle = new ActionBarDrawerToggle(this, myDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        myDrawerLayout.addDrawerListener(myDrawerToggle);
    }

    /**
     * Returns the current id, then increments it: the first control of a form gets 1000, the next
     * 1001. onActivityResult forwards request codes of 1000 and above to the controls.
     */
    public int getControlId() {
        return myLastControlId++;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        myDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        myDrawerToggle.onConfigurationChanged(newConfig);
        // After the toggle is updated, a picker recorded by DatePicker.getPicker is dismissed and
        // shown again: element 0 is the fragment and element 1 its tag. For a time picker, the
        // hour and minute currently shown are copied into the fragment before it is reshown.
        final Object[] data = DatePicker.getPicker();
        if(data != null) {
            final FragmentManager fragmentManager = getFragmentManager();
            // The picker may not be a DatePicker, so it is handled as its parent DialogFragment.
            DialogFragment prevPicker = (DialogFragment) fragmentManager.findFragmentById(((DialogFragment) data[0]).getId());
            if (prevPicker != null) {
                prevPicker.dismiss();
                String tag = (String) data[1];
                DialogFragment fragmentToShow = (DialogFragment) data[0];
                if (tag.equals("timePicker")) {
                    int hour = ((TimePickerDialog) prevPicker).mTimePicker.getHours();
                    int min = ((TimePickerDialog) prevPicker).mTimePicker.getMinutes();
                    ((TimePickerDialog) fragmentToShow).setStartTime(hour, min);
                }
                fragmentToShow.show(fragmentManager, tag);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer toggle gets the first chance at the item. While finishing, items go to the
        // default handler; otherwise every item is consumed and true is returned, whether or not
        // it matched a case.
        if (myDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        boolean result = true;
        if(!isFinishing()) {
            switch (item.getItemId()) {
                case R.id.action_refresh:
                    Tracker mTracker = ((USQApplication) getApplication()).getTracker();
                    HitBuilders.EventBuilder b = new HitBuilders.EventBuilder();
                    b.setCategory(getString(R.string.analytics_category_core));
                    b.setAction(getString(R.string.analytics_action_crawl));
                    b.setLabel(getString(R.string.analytics_label_user_crawl));
                    mTracker.send(b.build());

                    fullCrawl();

                    break;
                case android.R.id.home:
                    goBack();
                    break;
                case R.id.action_clear:
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseFormActivity.this);
                    builder.setTitle(R.string.dialog_clear_form_title);
                    builder.setMessage(R.string.dialog_clear_form_message);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> clearForm());
                    builder.setNegativeButton(R.string.cancel, null);
                    AlertDialog dialog = builder.create();
                    if (!isFinishing()) {
                        dialog.show();
                    }
                    break;
                // The Save item's title doubles as its state: the Save title saves a dirty form
                // and switches to Saved; tapping Saved shows when the draft was last written, as
                // read by getFormStateLastSave.
                case R.id.action_save:
                    String title = item.getTitle().toString();
                    if (title.equals(getString(R.string.action_save))) {
                        if(getFormData() != null && getFormData().isDirty()) {
                            handleFormState(false);
                            item.setTitle(R.string.action_saved);
                        } else {
                            Toast.makeText(BaseFormActivity.this, "No changes have been made to save.", Toast.LENGTH_LONG).show();
                        }
                    } else if (title.equals(getString(R.string.action_saved))) {
                        AlertDialog.Builder saveBuilder = new AlertDialog.Builder(BaseFormActivity.this);
                        saveBuilder.setTitle("Save Form");
                        saveBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                        String formState = "No changes have been made to save. The form was last saved at " + getFormStateLastSave() + ".";
                        saveBuilder.setNeutralButton(R.string.ok, null);
                        saveBuilder.setMessage(formState);
                        AlertDialog saveDialog = saveBuilder.create();
                        saveDialog.show();
                    }
                    break;
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * This method is used to scroll the view to ensure the offending control is visible
     */
    private void scrollToView(final View scrollView, View parentView) {
        // A parent that is not a ScrollView is searched for its scrollRegion child; when none is
        // found nothing scrolls.
        if(!(parentView instanceof ScrollView)) {
            parentView = parentView.findViewById(R.id.scrollRegion);
        }
        ScrollView parentScrollView = (ScrollView) parentView;
        if(parentScrollView != null) {
            ViewParent viewParent = scrollView.getParent();
            // Adds up getTop from the control through each ancestor up to the scroll view to get
            // its offset in the scrolled content. A control at 50 inside parents at 300 and 400
            // gives 750, minus 10 gives 740, minus SEARCH_SCROLL_EXTRA_DISTANCE gives 540; short
            // offsets can end negative.
            int totalHeight = scrollView.getTop();

            while(viewParent != parentScrollView && viewParent != null){
                totalHeight += ((View) viewParent).getTop();
                viewParent = viewParent.getParent();
            }

            //this is a bit hacky as it doesn't take into account the height of the parent view
            if(totalHeight > 10) {
                totalHeight -= 10;
            }

            totalHeight -= SEARCH_SCROLL_EXTRA_DISTANCE;
            parentScrollView.smoothScrollTo(0, totalHeight);
        }
    }


    /**
     * Shows or hides the contentControl child of every view whose tag text equals
     * parentControlKey.
     */
    public void showControlContent(String parentControlKey, Boolean show) {
        ArrayList<View> controls = findAllViewsByTag(parentControlKey);
        for(int i = 0; i < controls.size(); i++) {
            final View parentView = controls.get(i);
            final View contentControl = parentView.findViewById(R.id.contentControl);
            if(show.booleanValue()) {
                contentControl.setVisibility(View.VISIBLE);
            } else {
                contentControl.setVisibility(View.GONE);
            }
        }
    }

    private ArrayList<View> findAllViewsByTag(String tag) {
        return findAllViewsByTag(tag, myLayoutRoot);
    }

    /**
     * Depth-first search by tag text under parentView. A matching view is collected and its
     * children are not searched, so matches nested inside a match are not returned; views with a
     * null tag are only searched through.
     */
    private ArrayList<View> findAllViewsByTag(String tag, ViewGroup parentView) {
        ArrayList<View> allViews = new ArrayList<>();
        View currentChild;
        for(int i = 0; i < parentView.getChildCount(); i++) {
            currentChild = parentView.getChildAt(i);
            Object viewTag = currentChild.getTag();
            if (viewTag != null && currentChild.getTag().toString().equals(tag)) {
                allViews.add(currentChild);
            }
            else if (currentChild instanceof ViewGroup) {
                allViews.addAll(findAllViewsByTag(tag, (ViewGroup) currentChild));
            }
        }
        return allViews;
    }

    /**
     * Crawls with the default UI id and user id saved at login; either may be null if nothing was
     * saved.
     */
    private void fullCrawl() {
        SharedPreferences mSharedPreference = getSharedPreferences("loginSaved", MODE_PRIVATE);
        String defaultId = mSharedPreference.getString("defaultUI", null);
        String userId = mSharedPreference.getString("userID", null);
        crawl(defaultId, userId);
    }

    public void partialCrawl(String uiId, String df) {
        crawl(uiId, df);
    }

    /**
     * Runs the Crawler behind a non-cancelable progress dialog with rotation locked. The status
     * subscription acts once, when the result is no longer in progress: it unsubscribes, dismisses
     * the dialog and unlocks rotation on the UI thread, then goes home on a licence change,
     * reloads from cache on other successes, or shows an error chosen by status code (401, 500 or
     * a default).
     */
    private void crawl(String uiId, String df) {
        Utils.lockCurrentScreenRotation(this);
        final ProgressDialog pd = ProgressDialog.show(BaseFormActivity.this, "", getString(R.string.downloading), true, false);

        Crawler crawler = new Crawler();

        Crawler.SubscribeToStatus(new Binding.Subscription<Crawler.CrawlResult>() {
            @Override
            public void onDataChanged(Crawler.CrawlResult result) {
                if(!result.inProgress) {
                    Crawler.UnsubscribeToStatus(this);
                    runOnUiThread(() -> {
                        try {
                            Utils.unlockCurrentScreenRotation(BaseFormActivity.this);
                            pd.dismiss();
                        } catch (Exception e) {
                        }
                    });
                    if(result.successful)
                    {
                        if(UserAuth.getHasMobileLicenseChanged()) {
                            // Mobile license has changed, go back to the home form
                            goHome(BaseFormActivity.this);

                            // Re-initialise drawer menu in-case the mobile license has changed
                            initialiseDrawerMenu();
                        }
                        else {
                            reloadForm(true);
                        }
                    }
                    else {
                        int displayText = R.string.sync_error_default;
                        switch(result.responseStatusCode)
                        {
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                displayText = R.string.sync_error_401;
                                break;
                            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                                displayText = R.string.sync_error_500;
                                break;
                            default:
                                break;
                        }
                        Utils.showDialog(R.string.alert_sync_error, displayText, android.R.drawable.ic_dialog_alert, BaseFormActivity.this, null);
                    }
                }

            }
        });
        // Progress callbacks replace the dialog text with running counts of forms, files and QR
        // codes.
        crawler.start(BaseFormActivity.this, new Binding.Subscription<Crawler.ProgressObject>() {
                    @Override
                    public void onDataChanged(Crawler.ProgressObject progress) {
                        pd.setMessage("Processed: " + progress.dataItemsProcessed + " Forms, " + progress.filesToDownload + " Files, " + progress.qrCodesProcessed + " QR Codes");
                    }
                }, uiId, df, getBaseContext());
        // Redraws the menu now; the crawler subscription made in onCreateOptionsMenu redraws it
        // again when the crawl status changes.
        invalidateOptionsMenu();
    }

    /**
     * Deleting the draft first means the cache reload finds no saved state and falls back to the
     * last downloaded data.
     */
    private void clearForm() {
        deleteSavedState();
        reloadForm(true);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Forwards the bundle to whichever callback tryConnectLocationServices stored last;
        // onConnectionFailed forwards null instead, so that callback sees both outcomes.
        if(myOnConnectedSubscription != null) {
            myOnConnectedSubscription.onDataChanged(bundle);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (myOnConnectedSubscription != null) {
            myOnConnectedSubscription.onDataChanged(null);
        }
    }

    /**
     * Silently perform the equivalent action but starting a new instance of the main activity using
     * the currently active user's favourite DF.
     *
     * @param caller the activity that called this method.
     */
    public static void goHome(Activity caller) {
        // Does nothing unless both the user id and default UI were saved. Clearing the task makes
        // the new MainActivity the only activity in it.
        SharedPreferences mSharedPreference = caller.getSharedPreferences("loginSaved", MODE_PRIVATE);
        String dataID = mSharedPreference.getString("userID", null);
        String formID = mSharedPreference.getString("defaultUI", null);
        if (dataID != null && formID != null) {
            Intent intent = new Intent(caller, MainActivity.class);
            intent.putExtra("form_id", formID);
            intent.putExtra("islocalaction", false);
            intent.putExtra("isaction", false);
            intent.putExtra("data_id", dataID);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            caller.startActivity(intent);
        }
    }

    @Override
    public void onLocationChanged(Location location) { if(myLocationSubscription!=null) myLocationSubscription.setValue(location); }

    /**
     * Handles drawer taps by position. Each action depends on the same licence and policy checks
     * that chose the row's label and icon, so without a licence or with the policy declined some
     * positions lead to sync, settings, the policy screen or logout instead. The drawer closes
     * after every tap.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

            Context context = getBaseContext();
            boolean hasAcceptedPolicy = LocationPolicyActivity.getHasAcceptedPolicy(context);
            boolean hasMobileLicense = UserAuth.getHasMobileLicense(context);
            switch(position) {
                case DRAWER_ITEM_HOME:
                    goHome(BaseFormActivity.this);
                    break;
                case DRAWER_ITEM_QR_SCANNER:
                    if (!hasAcceptedPolicy || !hasMobileLicense) {
                        fullCrawl();
                    } else {
                        Intent i = new Intent(BaseFormActivity.this, QRCapture.class);
                        BaseFormActivity.this.startActivityForResult(i, QR_SCANNER_REQUEST_CODE);
                    }
                    break;
                case DRAWER_ITEM_IN_PROGRESS:
                    launchNewActivity(hasAcceptedPolicy && hasMobileLicense ? InProgressListActivity.class : SettingsActivity.class);
                    break;
                case DRAWER_ITEM_QUEUE:
                    if (!hasMobileLicense) {
                        showLogoutDialog();
                    } else if (hasAcceptedPolicy) {
                        launchNewActivity(QueueFailedNotifications.class);
                    } else {
                        Intent intent = new Intent(BaseFormActivity.this, LocationPolicyActivity.class);
                        intent.putExtra("calledFrom", "settingsPage");
                        startActivity(intent);
                    }
                    break;
                case DRAWER_ITEM_FULL_SYNC:
                    if (hasAcceptedPolicy) {
                        fullCrawl();
                    } else {
                        showLogoutDialog();
                    }
                    break;
                case DRAWER_ITEM_REFRESH_FORM:
                    refreshForm();

                    break;
                case DRAWER_ITEM_GO_OFFLINE:
                    // Toggles offline mode and updates this row in place, then redraws the menu,
                    // which rewrites the same row from the new state.
                    ConnectionUtils.setOfflineModeActive(!ConnectionUtils.isOfflineModeActive());
                    TextView iconText = view.findViewById(R.id.menuIcon);
                    TextView actionText = view.findViewById(R.id.menuText);
                    boolean isOfflineActive = ConnectionUtils.isOfflineModeActive();
                    iconText.setText(getResources().getString(IconDictionary.getApplicationIcon(isOfflineActive ? "fonticon-wifi" : "fonticon-wifi-off")));
                    actionText.setText(getResources().getString(isOfflineActive ? R.string.go_online : R.string.work_offline));
                    invalidateOptionsMenu();
                    break;
                case DRAWER_ITEM_WHATS_NEW:
                    launchNewActivity(SplashScreenActivity.class);
                    break;
                case DRAWER_ITEM_SETTINGS:
                    launchNewActivity(SettingsActivity.class);
                    break;
                case DRAWER_ITEM_LOGOUT:
                    showLogoutDialog();
                    break;
                default:
                    break;
            }
            myDrawerLayout.closeDrawer(myDrawerContainer);
        }

        /**
         * Yes logs out, discards the connection and leaves offline mode, except while the monkey
         * test tool is driving the UI.
         */
        private void showLogoutDialog() {
            AlertDialog.Builder logoutBuilder = new AlertDialog.Builder(BaseFormActivity.this);
            logoutBuilder.setTitle("Logout");
            logoutBuilder.setMessage("Are you sure you want to logout?");
            logoutBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            logoutBuilder.setPositiveButton(R.string.btn_yes, (dialogInterface, i) -> {
                if(!ActivityManager.isUserAMonkey()) {
                    USQApplication.getUserAuthProvider().Logout();
                    ConnectionUtils.discardConnection();
                    ConnectionUtils.setOfflineModeActive(false);
                }
            });
            logoutBuilder.setNegativeButton(R.string.btn_no, null);
            AlertDialog logoutDialog = logoutBuilder.create();
            logoutDialog.show();
        }

        private void launchNewActivity(Class activityClass) {
            startActivity(new Intent(BaseFormActivity.this, activityClass));
        }
    }

    /**
     * Full network reload that also restarts location handling: with a connection it restarts
     * control ids, drops queued activity results, replaces the location subscribers with an empty
     * set and disconnects the client before reloading. Offline it only shows the sync error
     * dialog.
     */
    private void refreshForm() {
        if (ConnectionUtils.isConnectionAvailable()) {
            myLastControlId = 1000;
            if (myActivityResultQueue != null) {
                myActivityResultQueue.clear();
            }
            myOnConnectedSubscription = null;
            myLocationSubscription = new NonBindingSubscribable<>(null);
            disconnectLocationServices();
            reloadForm(false);
        } else {
            Utils.showDialog(R.string.alert_sync_error, R.string.sync_error_default, android.R.drawable.ic_dialog_alert, this, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        if(!isFinishing()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.form, menu);
            myMenu = menu;
            result = true;
            IconTextArrayAdapter menuAdapter = (IconTextArrayAdapter)myDrawerList.getAdapter();
            if(menuAdapter.getCount() > 5)
            {
                // The go-offline row is relabelled from the current offline state so it stays
                // right after toggling or a connection change.
                IconTextItem item = Objects.requireNonNull(menuAdapter.getItem(DRAWER_ITEM_GO_OFFLINE));
                item.text = getResources().getString(ConnectionUtils.isOfflineModeActive() ? R.string.go_online : R.string.work_offline);
                item.icon = ConnectionUtils.isOfflineModeActive() ? "fonticon-wifi" : "fonticon-wifi-off";
            }
            menuAdapter.notifyDataSetChanged();
            // Hide the save and clear options while loading, for forms that are not editable, or when the form contains no view action link
            if((myLoadComplete && !myDestroyed && !isFormEditable()) || !myLoadComplete || !formContainsViewActionLink()) {
                menu.findItem(R.id.action_clear).setVisible(false);
                menu.findItem(R.id.action_save).setVisible(false);
            }

            if(myConnectionChangedSubscription != null) {
                ConnectionUtils.UnsubscribeForConnectionChanges(myConnectionChangedSubscription);
            }
            // Fires once on the next connection change, redraws the menu and removes itself; that
            // redraw arms a fresh one.
            myConnectionChangedSubscription = new Binding.Subscription<Boolean>() {
                @Override
                public void onDataChanged(Boolean connectionResult) {
                    invalidateOptionsMenu();
                    ConnectionUtils.UnsubscribeForConnectionChanges(this);
                }
            };
            ConnectionUtils.SubscribeForConnectionChanges(myConnectionChangedSubscription);
            if(myCrawlerStatusSubscription != null) {
                Crawler.UnsubscribeToStatus(myCrawlerStatusSubscription);
            }
            myCrawlerStatusSubscription = new Binding.Subscription<Crawler.CrawlResult>() {
                @Override
                public void onDataChanged(Crawler.CrawlResult result) {
                    invalidateOptionsMenu();
                    Crawler.UnsubscribeToStatus(this);
                }
            };
            Crawler.SubscribeToStatus(myCrawlerStatusSubscription);

            // Action forms start the autosave loop here with a fresh handler; the first pass runs
            // immediately, later ones every 5000 ms.
            if(isAction())
            {
                myAutoSaveHandler = new Handler();
                startRepeatingTask();
            }
        }
        return result;
    }

    /**
     * Runs the first pass synchronously; the runnable schedules every later pass itself.
     */
    private void startRepeatingTask()
    {
        myAutoSave.run();
    }

    /**
     * Removes pending passes and nulls the handler, so a pass already running does not reschedule.
     */
    public void stopRepeatingTask()
    {
        if(myAutoSaveHandler != null)
        {
            myAutoSaveHandler.removeCallbacks(myAutoSave);
        }
        myAutoSaveHandler = null;

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void subscribeToDownload(long downloadID, Binding.Subscription<ContentValues> subscription) {
        DownloadReceiver.subscribeToDownload(downloadID, subscription);
    }

    @Override
    protected void onDestroy() {
        // Teardown order: stop autosave, mark destroyed so pending load callbacks stop, drop
        // global subscriptions, queued results and location state, unregister receivers, clear
        // validation subscribers, let each control release its resources (one failure is logged
        // and the rest still run), then release the form and its views.
        super.onDestroy();
        stopRepeatingTask();
        myDestroyed = true;
        if (myCrawlerStatusSubscription != null) {
            Crawler.UnsubscribeToStatus(myCrawlerStatusSubscription);
            myCrawlerStatusSubscription = null;
        }
        if (myConnectionChangedSubscription != null) {
            ConnectionUtils.UnsubscribeForConnectionChanges(myConnectionChangedSubscription);
            myConnectionChangedSubscription = null;
        }

        if (myActivityResultQueue != null) {
            myActivityResultQueue.clear();
        }
        myOnConnectedSubscription = null;
        myLocationSubscription = null;
        disconnectLocationServices();
        myDrawerLayout = null;
        myDrawerList = null;
        myDrawerContainer = null;
        myDrawerToggle = null;

        if (myRegisteredBroadcastReceivers != null) {
            for (BroadcastReceiver r : myRegisteredBroadcastReceivers) {
                if (r != null) {
                    unregisterReceiver(r);
                }
            }
        }
        myRegisteredBroadcastReceivers = null;

        if (myValidationBinding != null) {
            myValidationBinding.clearSubscriptions();
            myValidationBinding = null;
        }

        if (getControls() != null) {
            for (BaseControl control : getControls()) {
                try {
                    control.onDestroy();
                } catch (Exception e) {
                    Logger.LogError(e);
                }
            }
        }

        myFormControls = null;
        myRootControl = null;
        myFormData = null;

        if (myLayoutRoot != null) {
            myLayoutRoot.removeAllViews();
        }
        myLayoutRoot = null;
    }

    /**
     * Entry point for loading, called from onCreate, from a successful connect and when the
     * connection screen returns OK. Without a valid login it connects first and the connected
     * callback calls loadForm again; with one it falls back to the default form when an id is
     * missing, runs a first full crawl if none has ever run, and starts a FormLoader from cache.
     */
    void loadForm() {
        Bundle savedInstanceState = getIntent().getExtras();
        setTitle("");

        // Rotation stays locked until the reveal in onFormLoaded unlocks it.
        Utils.lockCurrentScreenRotation(this);

        if (savedInstanceState != null) {
            myFormID = savedInstanceState.getString("form_id");

            myDataID = savedInstanceState.getString("data_id");
            myActionID = savedInstanceState.getString("action_id");
            myIsAction = savedInstanceState.getBoolean("isaction");
            myIsLocalAction = savedInstanceState.getBoolean("islocalaction");
        }

        boolean hasAuthToken = USQApplication.getUserAuthProvider().hasValidAuth();
        if (!hasAuthToken) {
            // Copies the server address from pref_domain into key_client_url when the latter is
            // missing and removes pref_domain; if neither is set, null is written and passed to
            // Connect.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            String savedClient = pref.getString("key_client_url", null);
            if (savedClient == null) {
                savedClient = pref.getString("pref_domain", null);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("key_client_url", savedClient);
                editor.remove("pref_domain");
                editor.apply();
            }

            ConnectionUtils.getCurrentConnection().Connect(savedClient, createConnectedSubscription());
        } else {
            // A missing or empty id switches to the user's default UI and user id, and records
            // that form id as MAIN_ACTIVITY_FORM_OID.
            if (myFormID == null || myDataID == null || myFormID.isEmpty() || myDataID.isEmpty()) {
                myFormID = USQApplication.getUserAuthProvider().getDefaultUI();
                myDataID = UserAuth.getUserID();
                MAIN_ACTIVITY_FORM_OID = getFormID();
            }

            if (myFormID != null && myDataID != null) {
                long lastCrawlMills = Crawler.GetLastCrawlMills(this);
                // A last crawl time of 0 means no crawl has been recorded; the crawl then runs
                // alongside the cache load below, and its success handler reloads the form from
                // cache.
                boolean initialCrawl = lastCrawlMills == 0;
                if (initialCrawl) {
                    // For first time setup, do a full crawl
                    fullCrawl();
                    invalidateOptionsMenu();
                    SharedPreferences sharedPref = getSharedPreferences("alarm", Context.MODE_PRIVATE);
                    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                    sharedPrefEditor.putBoolean(ScheduledAlarmReceiver.LAST_CRAWL_SUCCESSFUL, true);
                    sharedPrefEditor.apply();

                }

                // Only the favourite form rebuilds the drawer here, after onCreate already built
                // it once.
                SharedPreferences mSharedPreference = getBaseContext().getSharedPreferences("loginSaved", MODE_PRIVATE);
                String favForm = mSharedPreference.getString("defaultUI", "");
                if (myFormID.equals(favForm)) {
                    initialiseDrawerMenu();
                }

                myStartTime = SystemClock.elapsedRealtime();
                setLoading();
                // getLastNonConfigurationInstance returns the FormData handed over by
                // onRetainNonConfigurationInstance before a configuration change, or null; when
                // present it is used instead of the draft and cached data.
                FormLoader loader = new FormLoader(null, null, (FormData) getLastNonConfigurationInstance());
                loader.load(true);
            } else {
                // Reached when the default UI or user id is also unavailable.
                Utils.showDialog(R.string.alert_error, "Failed to load form.", android.R.drawable.ic_dialog_alert, this, null);
            }
        }
    }

    /**
     * Final load step, called from AsyncSetDataContext.onPostExecute. It calls the subclass hook,
     * then reveals the form no sooner than FAKE_LATENCY after loadForm started: loaded in 100 ms,
     * the reveal is posted 150 ms later; loaded in 300 ms, it runs at once. The reveal marks
     * loading complete, gives editable forms a batch id and validates them, replays queued
     * results, redraws the menu and unlocks rotation.
     */
    private void onFormLoaded() {
        Handler handler = new Handler();
        Runnable action = () -> {
            setLoadComplete();
            if(!myDestroyed) {
                if(isFormEditable()) {
                    if(myBatchGlobalID == null || myBatchGlobalID.isEmpty()) {
                        myBatchGlobalID = UUID.randomUUID().toString();
                    }

                    setShouldSaveFormState(true);
                    validateForm();
                }
                else {
                    setShouldSaveFormState(false);
                }

                // Replays results that were queued while loading, then clears the queue, so a
                // later load does not replay the same entries again.
                for(ActivityResultObject activityResult : myActivityResultQueue) {
                    onActivityResult(activityResult.requestCode, activityResult.resultCode, activityResult.data);
                }
                myActivityResultQueue.clear();
                invalidateOptionsMenu();
                Utils.unlockCurrentScreenRotation(BaseFormActivity.this);
            }
        };
        long loadTime = SystemClock.elapsedRealtime() - myStartTime;
        if(!myDestroyed) {
            //try to call onAfterFormLoaded, if it fails then log error and still try to set load as complete
            try {
                onAfterFormLoaded();
            } catch(Exception e){
                Logger.LogError(e);
            }
            try {
                if (loadTime < FAKE_LATENCY) {
                    handler.postDelayed(action, FAKE_LATENCY - loadTime);
                } else {
                    action.run();
                }
            } catch(Exception e){
                Logger.LogError(e);
            }
        }
    }

    /**
     * Sets the root data context on the control tree in doInBackground, off the UI thread, then
     * finishes the load on the UI thread in onPostExecute. The three setters must be called before
     * execute.
     */
    class AsyncSetDataContext extends AsyncTask<Void, Void, Boolean> {
        private DataContext myRootContext;
        private BaseControl myControl;
        private Context mContext;

        void setInitialControl(BaseControl initialControl) {
            this.myControl = initialControl;
        }

        void setRootContext(DataContext rootContext) {
            this.myRootContext = rootContext;
        }

        void setContext(Context context){
            this.mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... values) {
            myControl.setDataContext(myRootContext);
            return  true;
        }

        //If the latest mobile message is flagged to be shown first, show it
        @Override
        protected void onPostExecute(Boolean completed) {
            // Check for latest mobile message after form loads: this version's release notes
            // are put in first, once per version
            MobileMessage.insertMobileMessage();
            Cursor mobileMessageCursor = MobileMessage.getMobileMessageData();

            try {
                if (mobileMessageCursor.moveToFirst())
                {
                    // Column index 9 holding "1" marks the newest message to be shown first; the
                    // splash screen opens only for users with a mobile licence. Cursor errors are
                    // logged and the load carries on.
                    boolean isPrecedence = mobileMessageCursor.getString(9).equals("1");
                    if (isPrecedence && UserAuth.getHasMobileLicense(mContext)) {
                        MobileMessage.setShowFirstFlag();
                        Intent intent = new Intent(BaseFormActivity.this, SplashScreenActivity.class);
                        startActivityForResult(intent, 13131);
                    }
                }
            } catch (Exception e)
            {
                Logger.LogError(e);
            }
            // Nothing more runs once onDestroy has set myDestroyed.
            if(!myDestroyed) {
                onFormLoaded();
                Collections.reverse(myFormControls);
            }
        }
    }

    /**
     * One deferred onActivityResult call, kept until onFormLoaded replays it.
     */
    private class ActivityResultObject {
        final int requestCode;
        final int resultCode;
        final Intent data;

        ActivityResultObject(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    /**
     * Reloads the current form by id through a FormLoader with no preset data. myStartTime keeps
     * its loadForm value, so the reveal usually runs without the FAKE_LATENCY delay.
     */
    public void reloadForm(boolean fromCache) {
        setLoading();

        // Re-apply colours on the form if changed
        Utils.applyCustomisations(this);

        FormLoader loader = new FormLoader();
        loader.load(fromCache);

        // Forms other than the recorded default UI get a transparent action bar icon.
        if(!getFormID().equals(MAIN_ACTIVITY_FORM_OID)) {
            final boolean hasActionBar = getActionBar() != null;
            if (hasActionBar) {
                getActionBar().setIcon(R.color.transparent);
            }
        }


    }

    /**
     * Callback for Connect: once connected, loadForm runs again, now with valid auth, and queued
     * items are reprocessed; a failed connection shows the login dialog.
     */
    private Binding.Subscription<Boolean> createConnectedSubscription()
    {
        return new Binding.Subscription<Boolean>() {
            @Override
            public void onDataChanged(Boolean connected) {
                if (connected) {
                    loadForm();
                    Queue.reprocessItems(BaseFormActivity.this);
                } else {
                    Connection.ShowLoginDialog(BaseFormActivity.this);
                }
            }
        };
    }


    /**
     * Lets a plain Dialog, such as the Play services error dialog, be shown through the fragment
     * manager; setDialog must be called before show.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        private Dialog mDialog = null;

        void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return mDialog;
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Until the load completes only connection and QR scanner results are handled; every other
        // result is queued and replayed by onFormLoaded, which then calls back into this method.
        if(myLoadComplete || requestCode == Connection.CONNECTION_REQUEST_CODE || requestCode == QR_SCANNER_REQUEST_CODE) {
            switch (requestCode) {
                case CONNECTION_FAILURE_RESOLUTION_REQUEST:
                    if (resultCode == Activity.RESULT_OK) {
                        connectLocationServices();
                    }
                    break;
                // Connection screen: OK loads the form, cancel closes the screen, and any other
                // result reconnects to the current root when there is still no valid login.
                case Connection.CONNECTION_REQUEST_CODE:
                    if (resultCode == RESULT_OK) {
                        loadForm();
                    } else if (resultCode == RESULT_CANCELED) {
                        finish();
                    } else {
                        boolean hasAuthToken = USQApplication.getUserAuthProvider().hasValidAuth();
                        if (!hasAuthToken) {
                            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            ConnectionUtils.setConnectivityManager(connectivityManager);
                            ConnectionUtils.getCurrentConnection().Connect(Connection.getRoot(), createConnectedSubscription());
                        }
                    }
                    break;
                // QR result: the code extra is named in a toast, looked up as stored QR data and
                // opened in a new FormActivity with its form and context ids; a code with no data
                // only gets a toast.
                case QR_SCANNER_REQUEST_CODE:
                    if(resultCode == Activity.RESULT_OK){
                        Bundle bundle = data.getExtras();
                        String qrString = null;
                        if (bundle != null) {
                            qrString = bundle.getString("code");
                        }
                        Toast.makeText(getApplicationContext(), "Scanned code, navigating to " + QRCodeData.TryGetFriendlyQRName(qrString, qrString) + "...", Toast.LENGTH_LONG).show();

                        QRCodeData qrData = null;
                        try {
                            qrData = QRCodeData.getQRData(qrString);
                        } catch (Exception e) {
                            Logger.LogError(e);
                        }

                        if (qrData != null) {
                            openForm(this, qrData.formID, qrData.contextID);
                        } else {
                            Toast.makeText(this, "QR Code data not available. Please tap into project and sync.", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                default:
                    // Codes of 1000 and up come from getControlId and are offered to every control
                    // in the list.
                    if (requestCode >= 1000) {
                        // A control has initiated an activity, notify it of the result
                        for (BaseControl control : myFormControls) {
                            control.onActivityResultNotify(requestCode, resultCode, data);
                        }
                    }
                    break;
            }
        }
        else {
            myActivityResultQueue.add(new ActivityResultObject(requestCode, resultCode, data));
        }
    }

    /**
     * Action and local-action forms are editable; this gates draft saving and deletion, validation
     * on load and the batch id.
     */
    boolean isFormEditable() {
        return isAction() || isLocalAction();
    }

    /**
     * True once one control is exactly a ViewActionLink; subclasses do not count, since classes
     * are compared with equals.
     */
    private boolean formContainsViewActionLink() {
        boolean result = false;
        for (BaseControl control : myFormControls) {
            if (control.getClass().equals(ViewActionLink.class)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Shows the loading indicator and hides the form; setLoadComplete reverses this.
     */
    private void setLoading() {
        myLoadComplete = false;
        findViewById(R.id.loading_status).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutRoot).setVisibility(View.INVISIBLE);
    }

    /**
     * Reveals the form, hides both progress indicators, then validates with empty required
     * controls counted.
     */
    private void setLoadComplete() {
        View layoutRoot = findViewById(R.id.layoutRoot);
        View loadingStatus = findViewById(R.id.loading_status);
        if(layoutRoot != null) {layoutRoot.setVisibility(View.VISIBLE);}
        setProgressBarVisibility(false);
        if(loadingStatus != null) {loadingStatus.setVisibility(View.GONE);}
        myLoadComplete = true;
        validateForm(true);
    }

    /**
     * Opens the scanned form in a new FormActivity on top of this one, with only form and data ids
     * set.
     */
    private static void openForm(Activity caller, String formID, String dataID) {
        Intent i = new Intent(caller, FormActivity.class);
        i.putExtra("form_id", formID);
        i.putExtra("data_id", dataID);
        caller.startActivity(i);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Both the back key and the action bar home item reach the default back behaviour through
     * here.
     */
    private void goBack() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // The draft is written before super.onPause, so leaving the screen, rotating or switching
        // apps keeps unsaved input.
        handleFormState(false);
        super.onPause();
        USQApplication.setApplictionVisible(false);
    }

    /**
     * Skips everything when bypass is set. Otherwise it saves dirty data as a draft and clears the
     * data's to-be-saved flags, showing Saving then Saved on the Save item during autosave; when
     * saving is switched off it deletes the draft of an editable form, logging any failure.
     */
    private void handleFormState(boolean isFromAutoSave)
    {
        if (!myBypassSavedState) {
            if(myShouldSaveFormState) {
                if (getFormData() != null && getFormData().isDirty()) {
                    MenuItem save = myMenu.findItem(R.id.action_save);
                    if(isFromAutoSave) {
                        save.setTitle(R.string.action_saving);
                    }
                    saveFormState();
                    resetToBeSaved();
                    if(isFromAutoSave) {
                        save.setTitle(R.string.action_saved);
                    }
                }
            } else {
                try {
                    if (isFormEditable() && getFormData() != null) {
                        deleteSavedState();
                    }
                } catch(Exception e) {
                    Logger.LogError(e);
                }
            }
        }
    }

    /**
     * Static, so it can be called without an activity reference; it resets the Save item of the
     * last inflated menu.
     */
    public static void setSave() {
        // a form screen without a menu (RestrictedViewFormActivity) may be the first one shown
        if (myMenu != null) {
            MenuItem v = myMenu.findItem(R.id.action_save);
            v.setTitle("Save");
        }
    }

    private void resetToBeSaved() {
        getFormData().resetToBeSaved();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return getFormData();
    }

    private void deleteSavedState() {
        final SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();

        // Removes the draft only for this form, data context, user and system combination. The
        // multi-select delete below keys on this form and data context too; the pushpin delete
        // keys on the form id alone (a pin's row holds no data id), so it affects every context
        // of that form.
        db.delete("Saved_State", "Form_ID = ? AND Data_Context_ID = ? AND User_ID = ? AND System_ID = ? ", new String[] { myFormID, myDataID, UserAuth.getUserID(), Connection.getConnectedSystemID() });

        // The ids are this activity's own: the form data is still null while a form loads. An
        // empty id is used when formID is null, so the delete runs with a value instead of a null
        // bind argument.
        String formID = myFormID == null ? "" : myFormID;
        db.delete("Pushpin_Points", "Form_OID = ?", new String[] {formID});
        db.delete("MultiSelect_Decision", "Form_Id = ? AND Data_Id = ?", new String[] {formID, myDataID});
    }

    /**
     * Writes a draft only when a user id and both form ids are known. The row stores the form
     * hash, so getSavedState can reject a draft made against another definition, plus the batch id
     * and action flags; a row that conflicts under the table's constraints is replaced.
     */
    private void saveFormState() {
        String userID = UserAuth.getUserID();

        if (userID != null && !userID.isEmpty() && myFormID != null && myDataID != null) {
            final ContentValues values = new ContentValues();

            ActionBar actionBar = getActionBar();
            CharSequence title =  null;

            if(actionBar != null){
                title = actionBar.getTitle();
            }

            // The display name is stored only when the action bar shows a non-empty title.
            if (title != null && title.length() > 0) {
                values.put("Display_Name", title.toString());
            }
            values.put("Form_ID", myFormID);
            values.put("Data_Context_ID", myDataID);
            values.put("Action_ID", myActionID);
            values.put("Is_Action", myIsAction);
            values.put("Is_Local_Action", myIsLocalAction);
            values.put("Form_Hash", USQApplication.getDataCache().getFormHash(getFormID()));
            values.put("Batch_Global_ID", myBatchGlobalID);
            values.put("User_ID", userID);
            String serialisedData = getFormData().save(null, false);
            values.put("Serialised_Data", serialisedData);
            values.put("Last_Modified_Date", Utils.getDateTime());
            values.put("System_ID", Connection.getConnectedSystemID());

            final SQLiteDatabase writeDb = USQApplication.getOpenHelper().getWritableDatabase();
            writeDb.insertWithOnConflict("Saved_State", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Reads the draft for this form, data context, user and system, and as a side effect restores
     * myBatchGlobalID from the row. If the stored hash differs from the cached definition's, the
     * draft is deleted, a toast explains why, and null is returned so the loader uses cached data;
     * a row without a hash is kept.
     */
    private String getSavedState() {
        SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();
        String query = "SELECT Serialised_Data, " +
                       "       Batch_Global_ID, " +
                       "       Form_Hash " +
                 "FROM Saved_State " +
                 "WHERE Form_ID = ? " +
                 "AND Data_Context_ID = ? " +
                 "AND User_ID = ? " +
                 "AND System_ID = ? ";
        // String.valueOf turns a null id into the text "null" for the bind argument.
        String[] args = new String[] { String.valueOf(myFormID), String.valueOf(myDataID), String.valueOf(UserAuth.getUserID()), String.valueOf(Connection.getConnectedSystemID()) };

        String formHash = null;
        String serialisedData = null;
        try (Cursor cursor = db.rawQuery(query, args)) {
            if (cursor.moveToFirst()) {
                serialisedData = cursor.getString(cursor.getColumnIndex("Serialised_Data"));
                myBatchGlobalID = cursor.getString(cursor.getColumnIndex("Batch_Global_ID"));
                formHash = cursor.getString(cursor.getColumnIndex("Form_Hash"));
            }
        }

        if (formHash != null && !formHash.equals(USQApplication.getDataCache().getFormHash(myFormID))) {
            // Form definition has changed, saved state data must be deleted and reloaded
            deleteSavedState();
            try {
                Toast.makeText(getApplicationContext(), "Could not restore form state, form definition has changed.", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Logger.LogError(e);
            }

            serialisedData = null;
        }

        return serialisedData;
    }

    /**
     * Returns "Never" when no draft row exists or the stored date cannot be parsed.
     */
    private String getFormStateLastSave() {
        SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();
        String query = "SELECT Last_Modified_Date " +
                       "FROM Saved_State " +
                       "WHERE Form_ID = ? " +
                       "AND Data_Context_ID = ? " +
                       "AND User_ID = ? " +
                       "AND System_ID = ? ";
        String[] args = new String[] { String.valueOf(myFormID), String.valueOf(myDataID), String.valueOf(UserAuth.getUserID()), String.valueOf(Connection.getConnectedSystemID()) };

        String lastSave = "Never";
        try (Cursor cursor = db.rawQuery(query, args)) {
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    // The stored date includes milliseconds and a timezone; show it with its UTC offset
                    Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSz", Locale.UK).parse(cursor.getString(0));

                    lastSave = new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.UK).format(date);
                    // With three-letter month names the first 21 characters are the date, time and
                    // a space; the rest without its last two characters is the offset's sign and
                    // hours, so an offset of +0100 shows as "(UTC: +01:00)".
                    lastSave =  lastSave.substring(0, 21) + "(UTC: " + lastSave.substring(21, lastSave.length() - 2) + ":00)";

                } catch (Exception e) {
                    Logger.LogError(e);
                }
            }
        }

        return lastSave;
    }
    @Override
    protected void onResume() {

        // Marks the app visible and redraws the menu so Save and offline state reflect any change
        // made while paused.
        USQApplication.setApplictionVisible(true);
        invalidateOptionsMenu();

        super.onResume();
    }
    /**
     * Returns true only when Play services is available; otherwise posts its error dialog on the
     * UI thread, whose resolution comes back with CONNECTION_FAILURE_RESOLUTION_REQUEST.
     */
    private boolean servicesConnected() {
        // Check that Google Play services is available
        int resultCode =   GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // If Google Play services is available

        if (ConnectionResult.SUCCESS == resultCode) {
            // Log the status
            Log.d("Location Updates", "Google Play services is available.");
            // Continue
            return true;
        }
        else {
            runOnUiThread(() -> {
                Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(BaseFormActivity.this, resultCode, CONNECTION_FAILURE_RESOLUTION_REQUEST);
                if (errorDialog != null) {
                    ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                    errorFragment.setDialog(errorDialog);
                    errorFragment.show(getFragmentManager(), "Location Updates");
                }
            });
        }
        return false;
    }
    /**
     * Stores onConnected as the single connection callback, then connects if Play services is
     * available and no connection is up or in progress. The return value reports Play services
     * availability, not a live connection; if the client is already connected, connect is not
     * called again.
     */
    public boolean tryConnectLocationServices(Binding.Subscription<Bundle> onConnected) {
        boolean result = false;

        try {
            myOnConnectedSubscription = onConnected;
            result = servicesConnected();
            if (result) {
                if (!myGoogleApiClient.isConnected() && !myGoogleApiClient.isConnecting()) {
                    myGoogleApiClient.connect();
                }
            }
        }
        catch(Exception e) { Logger.LogError(e); }

        return result;
    }

    public void requestLocation(LocationRequest locationRequest, Binding.Subscription<Location> subscription) {
        // Does nothing unless the client is connected and the subscriber set exists. The
        // subscriber is added before permission is checked, so without fine location permission it
        // is subscribed but no update request is made.
        if(myGoogleApiClient.isConnected() && myLocationSubscription != null) {
            myLocationSubscription.subscribe(subscription);
            if (getBaseContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(myGoogleApiClient, locationRequest, this);
            }
        }
    }

    public void stopLocationUpdates(Binding.Subscription<Location> subscription) {
        if (myLocationSubscription != null) {
            myLocationSubscription.unSubscribe(subscription);
            // When no location listeners remain, location updates are removed from this client,
            // but the client itself stays connected.
            if(!myLocationSubscription.hasSubscribers() && myGoogleApiClient != null && myGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(myGoogleApiClient, this);
            }
        }
    }

    /**
     * Last known location from the fused provider, or null when the client is not connected or
     * fine location permission is missing.
     */
    public Location getLocation() {
        Location result = null;
        if(myGoogleApiClient != null && myGoogleApiClient.isConnected()) {
            if (getBaseContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                result = LocationServices.FusedLocationApi.getLastLocation(myGoogleApiClient);
            }
        }
        return result;
    }

    private void connectLocationServices() {
        if (myGoogleApiClient != null) {
            if (!myGoogleApiClient.isConnected() && !myGoogleApiClient.isConnecting()) {
                myGoogleApiClient.connect();
            }
        }
    }

    private void disconnectLocationServices() { if(myGoogleApiClient != null) myGoogleApiClient.disconnect(); }

    public String getBatchGlobalID() {
        return myBatchGlobalID;
    }

    /**
     * Location services follow the visible lifetime: connected in onStart, disconnected in onStop.
     */
    @Override
    protected void onStop() {
        disconnectLocationServices();
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        connectLocationServices();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("GoogleApiClient", "Connection has been suspend");
    }

    /**
     * Reads the value validateForm last stored.
     */
    public boolean isFormValid() {
        return getValidationBinding().getValue();
    }

    public void validateForm() {
        validateForm(true);
    }

    /**
     * Runs only while the form is loaded and the activity alive. It iterates a copy of the control
     * list, so controls added or removed during validation do not break the loop. Every control is
     * checked; firstInvalidControl ends as the last invalid one in list order, and only calls with
     * evaluateEmptyRequiredControls false scroll to it. The result goes to the validation binding.
     */
    public void validateForm(boolean evaluateEmptyRequiredControls) {
        if(!myDestroyed && !isFinishing() && myLoadComplete) {
            final ArrayList<BaseControl> formControlsClone = (ArrayList<BaseControl>) myFormControls.clone();
            boolean isControlValid;
            boolean isFormValid = true;
            BaseControl firstInvalidControl = null;

            for(BaseControl control : formControlsClone) {
                isControlValid = control.isValid(evaluateEmptyRequiredControls);
                if(!isControlValid) {
                    isFormValid = false;
                    firstInvalidControl = control;
                }
            }
            if(firstInvalidControl != null && !evaluateEmptyRequiredControls) {
                try {
                    scrollToView(firstInvalidControl.getMainView(), findViewById(R.id.layoutRoot));
                } catch (Exception e) {
                    Logger.LogError(e);
                }
            }

            getValidationBinding().setValue(isFormValid);
        }
    }

    @Override
    public Context getDownloadContext() {
        return this;
    }
}
