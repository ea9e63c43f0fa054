/*
 * Hosts a PinView for one image, taking the image location, ids and read-only flag from the
 * launching Intent's extras. The ids are kept in static fields that PinView reads through the
 * static getters on every draw, so onCreate must set them before the view first draws, and they
 * stay set across launches. The options menu offers Clear, Undo and Done, each calling into the
 * view; Done and Back both hand back RESULT_OK with the image id only when the view reports
 * changes.
 */
package com.bravivia.mobile;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bravivia.mobile.data.ColorManager;
import com.bravivia.mobile.data.Utils;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class PushPinActivity extends Activity 
{
    // Final.
    public static final String KEY_READ_ONLY = "read_only";
    public static final String KEY_IMAGE_ID = "image_id";
    public static final String KEY_FORM_ID = "form_id";
    public static final String KEY_CONTROL_ID = "control_id";
    public static final String KEY_CONTEXT_ID = "context_id";
    public static final String IMAGE_PATH = "value-image";
    /**
     * PIN_X and PIN_Y are read as floats to seed the view's active position.
     */
    private static final String PIN_X = "value-pin-x";
    private static final String PIN_Y = "value-pin-y";
    public static final String RETURN_PINS = "return-value-pin";
    
    // Members
    private PinView myPinView;
    private boolean myIsReadOnly = false;
    /**
     * Static so PinView can read them without a reference to this activity; an id whose extra is
     * missing keeps the value from an earlier launch, except the context id, which is reset first.
     */
    private static String myFormID, myImageID;
    private static String myControlID, myContextID;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With no IMAGE_PATH extra the image is treated as an asset and value stays null.
        boolean isAsset = true;
        boolean isUri = false;
        String value = null;
        
        Bundle data = getIntent().getExtras();

        if (data != null)
        {
            if (data.containsKey(IMAGE_PATH))
            {
                value = data.getString(IMAGE_PATH);
                isAsset = false;
                isUri = value.contains("://");
            }
            
            // Only the presence of the extra matters, not its value.
            if (data.containsKey(KEY_READ_ONLY))
            {
                myIsReadOnly = true;
            }
            if (data.containsKey(KEY_IMAGE_ID))
            {
                myImageID = data.getString(KEY_IMAGE_ID);
            }
            if (data.containsKey(KEY_FORM_ID))
            {
                myFormID = data.getString(KEY_FORM_ID);
            }
            if (data.containsKey(KEY_CONTROL_ID))
            {
                myControlID = data.getString(KEY_CONTROL_ID);
            }
            // Reset so a context from an earlier launch never carries into this one; the getter
            // turns null into an empty string.
            myContextID = null;
            if (data.containsKey(KEY_CONTEXT_ID))
            {
                myContextID = data.getString(KEY_CONTEXT_ID);
            }            
        }

        myPinView = new PinView(PushPinActivity.this, myIsReadOnly);
        myPinView.setId(54564);
        setContentView(myPinView);
        Utils.setInsets(this, myPinView);

        if (!isAsset && !isUri)
        {
            myPinView.setImage(ImageSource.uri(value));
            myPinView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
        }
        else
        {
            if (isUri)
            {
                myPinView.setImage(ImageSource.uri(value));
            }
            else 
            {
                myPinView.setImage(ImageSource.asset(value));
            }
        }

        if (getActionBar() != null)
        {
            ActionBar ab = getActionBar();
            ab.setDisplayShowHomeEnabled(false);
            setTitle("      " + getTitle());
        }
        
        if (data != null && data.containsKey(PIN_X) && data.containsKey(PIN_Y))
        {
            myPinView.setActivePosition(data.getFloat(PIN_X), data.getFloat(PIN_Y));
        }

        Utils.applyCustomisations(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.push_pin, menu);

        // Read-only viewers cannot change pins, so Clear and Undo are hidden while Done stays.
        if (myIsReadOnly)
        {
            MenuItem item = menu.findItem(R.id.action_clear_pin);
            item.setVisible(false);
        }

        if (myIsReadOnly)
        {
            MenuItem item = menu.findItem(R.id.action_undo_pin);
            item.setVisible(false);
        }
        
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final MenuItem menuClearPin = menu.findItem(R.id.action_clear_pin);
        final MenuItem menuUndoPin = menu.findItem(R.id.action_undo_pin);
        
        // Without a major version PinView keeps one pin per context and moves it on each tap, and
        // Undo is hidden in that mode.
        if (SettingsActivity.getMajorVersion() == null)
        {
            menuUndoPin.setVisible(false);
        }
        
        final MenuItem menuDone = menu.findItem(R.id.action_done);

        // Posted to the main thread queue so it runs after the menu is laid out and its action
        // views can be found; each null check covers an item not shown as a view in the bar.
        new Handler().post(() ->
        {
            View clearView = findViewById(menuClearPin.getItemId());
            if (clearView != null)
            {
                TextView view = (TextView) clearView;
                view.setTextColor(ColorManager.getColor(PushPinActivity.this, R.color.deltek_header_text));
            }
            
            View doneView = findViewById(menuDone.getItemId());
            if (doneView != null)
            {
                TextView view = (TextView) doneView;
                view.setTextColor(ColorManager.getColor(PushPinActivity.this, R.color.deltek_header_text));
            }
            
            View undoView = findViewById(menuUndoPin.getItemId());
            if (undoView != null)
            {
                TextView view = (TextView) undoView;
                view.setTextColor(ColorManager.getColor(PushPinActivity.this, R.color.deltek_header_text));
            }
        });   

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Clear and Undo fall through to the base handler after acting; Done returns at once after
        // finishing.
        switch (item.getItemId())
        {
        case R.id.action_clear_pin:
            myPinView.clearPin();
            break;
        case R.id.action_done:
            setResult();
            finish();
            return true;
        case R.id.action_undo_pin:
            myPinView.undoPin();
            break;

        }
    
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * When nothing changed no result is set, so the caller gets the Activity default of
     * RESULT_CANCELED.
     */
    private void setResult()
    {
        if (myPinView.getIsDirty())
        {
            Intent data = new Intent();
            data.putExtra(KEY_IMAGE_ID, myImageID);
            setResult(Activity.RESULT_OK, data);
        }
    }
    
    public static String getImageId()
    {
        return myImageID;
    }

    public static String getKeyFormId()
    {
        return myFormID;
    }

    public static String getKeyControlId()
    {
        return myControlID;
    }

    /**
     * Unlike the other id getters this one never returns null.
     */
    public static String getKeyContextId()
    {
        return myContextID == null ? "" : myContextID;
    }

    @Override
    public void onBackPressed()
    {
        // The result must be set before super finishes the activity, so Back with changes reports
        // them just like Done.
        setResult();
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Keeps the application-wide visibility flag in step with this screen.
        USQApplication.setApplictionVisible(false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        USQApplication.setApplictionVisible(true);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the view's image resources before dropping the reference.
        myPinView.recycle();
        myPinView = null;
    }
}
