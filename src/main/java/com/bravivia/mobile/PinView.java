/*
 * Shows a zoomable image and lets the user drop pins on it, keeping each pin as a row in the
 * Pushpin_Points table keyed by image, form, control and context ids. Every draw re-reads those
 * ids from PushPinActivity's static getters, queries the matching rows and paints a marker at each
 * stored source coordinate. Taps go through a GestureDetector to SingleTapListener, which inserts
 * or moves a row and then invalidates, so the next draw shows the change. clearPin and undoPin
 * delete rows the same way, and every change sets a dirty flag the host activity reads when it
 * closes.
 */
package com.bravivia.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.UUID;

public class PinView extends SubsamplingScaleImageView
{
    /**
     * Set by any tap, clear or undo and never reset here; PushPinActivity returns RESULT_OK only
     * when it is true.
     */
    private boolean myIsDirty = false;

    public boolean getIsDirty()
    {
        return myIsDirty;
    }

    /**
     * Runs only for taps that reach the detector, which onTouchEvent allows just when the image is
     * ready and the view is not read-only.
     */
    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // In myPreWF21 mode a context holds one pin: the index is fixed at 1 and an existing
            // row is moved rather than a second one added. Otherwise each tap appends a row
            // numbered one past the count found by the last draw, e.g. 3 stored pins give index 4.
            if (myPreWF21)
            {
                myImagePointIndex = 1;
                Cursor cursor = getPinData();
                if (cursor.moveToFirst())
                {
                    updatePin(e);
                }
                else
                {
                    insertPin(e);
                }
                cursor.close();
            }
            else
            {
                myImagePointIndex++;
                insertPin(e);
            }
            // The redraw re-queries the table, so the new pin appears and myImagePointIndex is
            // reset to the new row count.
            invalidate();
            myIsDirty = true;
            return true;
        }
    }
    private Drawable myPinImage = getResources().getDrawable(R.drawable.pin);
    private GestureDetector myTapDetector;
    private String myFormId, myImageId;
    private String myControlId;
    private String myContextId;
    private int myImagePointIndex;
    private boolean myIsReadOnly = false;
    /**
     * True when SettingsActivity reports no major version; PushPinActivity hides Undo under the
     * same test.
     */
    private boolean myPreWF21 = SettingsActivity.getMajorVersion() == null;

    public PinView(Context context, boolean ReadOnly)
    {
        super(context);

        myTapDetector = new GestureDetector(context, new SingleTapListener());
        myIsReadOnly = ReadOnly;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        setMaxScale(6);
        setDoubleTapZoomScale(6);

        if (isReady())
        {
            // The four keys are re-read on every draw, with nulls turned into empty strings,
            // because they are bound as query arguments that must equal the stored values.
            myFormId = PushPinActivity.getKeyFormId() == null ? "" : PushPinActivity.getKeyFormId();
            myImageId = PushPinActivity.getImageId() == null ? "" : PushPinActivity.getImageId();
            myControlId = PushPinActivity.getKeyControlId() == null ? "" : PushPinActivity.getKeyControlId();
            myContextId = PushPinActivity.getKeyContextId() == null ? "" : PushPinActivity.getKeyContextId();
            myImagePointIndex = 0;             
            Cursor cpins = getPinData();
            if ((cpins != null) && (cpins.getCount() > 0))
            {
                // After a draw myImagePointIndex equals the number of stored rows; tap and undo
                // rely on it naming the newest pin's index.
                myImagePointIndex = cpins.getCount();
                while (cpins.moveToNext())
                {
                    // Columns are read by position, so the table's fifth and sixth columns must
                    // hold Point_X and Point_Y; these source-image coordinates are mapped to the
                    // current zoom and pan.
                    PointF pin = sourceToViewCoord(Float.parseFloat(cpins.getString(4)), Float.parseFloat(cpins.getString(5)));
                    placePinToImage(pin, canvas);
                }
            }
            if (cpins != null)
            {
                cpins.close();
            }
            setBackgroundColor(getResources().getColor(android.R.color.black));
        }
    }
    
    /**
     * Centres the marker horizontally and puts its bottom edge on the point, so its tip marks the
     * spot: a 40x60 marker at (100,200) gets bounds (80,140)-(120,200).
     */
    private void placePinToImage(PointF pin, Canvas canvas)
    {
        int left = (int) pin.x - myPinImage.getIntrinsicWidth() / 2;
        int top = (int) pin.y - myPinImage.getIntrinsicHeight();
        int right = left + myPinImage.getIntrinsicWidth();
        int bottom = top + myPinImage.getIntrinsicHeight();
        myPinImage.setBounds(left, top, right, bottom);
        myPinImage.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The base view handles panning and zooming first; returning true keeps the rest of the
        // gesture coming to this view.
        super.onTouchEvent(event);

        if (isReady())
        {
            if (!myIsReadOnly)
            {
                myTapDetector.onTouchEvent(event);
            }
        }
        return true;
    }

    @Override
    protected void onReady()
    {
    }

    /**
     * Matches on all four keys, so pins of different forms, controls or contexts on the same image
     * stay separate.
     */
    private Cursor getPinData()
    {
        SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();
        Cursor cursor = db.query("Pushpin_Points",
                                 null,
                                 "Image_OID = ? AND Form_OID = ? AND Control_OID = ? AND Context_OID = ?",
                                 new String[]
                                        {
                                                myImageId,
                                                myFormId,
                                                myControlId,
                                                myContextId
                                        },
                                 null,
                                 null,
                                 null);

        return cursor;
    }

    private void insertPin(MotionEvent e)
    {
        PointF pin = viewToSourceCoord(e.getX(), e.getY());
        ContentValues cv = new ContentValues();
        cv.put("Image_OID", myImageId);
        cv.put("Form_OID", myFormId);
        cv.put("Pin_OID", UUID.randomUUID().toString());
        cv.put("Image_Point_Index", myImagePointIndex);
        cv.put("Point_X", pin.x);
        cv.put("Point_Y", pin.y);
        cv.put("Control_OID", myControlId);
        cv.put("Context_OID", myContextId);

        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
        db.insert("Pushpin_Points", null, cv);
    }

    /**
     * Moves every row sharing the four keys to the tapped point; called only in the one-pin mode.
     */
    private void updatePin(MotionEvent e)
    {
        PointF pin = viewToSourceCoord(e.getX(), e.getY());
        ContentValues cv = new ContentValues();
        cv.put("Point_X", pin.x);
        cv.put("Point_Y", pin.y);

        SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();
        db.update("Pushpin_Points",
                  cv,
                  "Form_OID = ? AND Image_OID = ? AND Control_OID = ? AND Context_OID = ?",
                  new String[]
                         {
                             myFormId,
                             myImageId,
                             myControlId,
                             myContextId
                         });
    }

    public void setActivePosition(float x, float y)
    {
        if (myActiveObject != null)
        {
            myActiveObject.x = x;
            myActiveObject.y = y;
        }
        else
        {
            myActiveObject = new PointF(x, y);
        }
    }

    private PointF myActiveObject;

    /**
     * Removes all pins for the current keys at once, whatever their index.
     */
    public void clearPin()
    {
        myActiveObject = null;

        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
        db.delete("Pushpin_Points",
                  "Image_OID = ? AND Form_OID = ? AND Control_OID = ? AND Context_OID = ?",
                  new String[]
                          {
                                  myImageId,
                                  myFormId,
                                  myControlId,
                                  myContextId
                          });
        invalidate();
        myIsDirty = true;
    }

    /**
     * Deletes the row whose index equals myImagePointIndex, the newest pin after a draw; the
     * redraw then lowers the index to the remaining count, so successive undos step back through
     * the indices. Nothing is deleted when no pins were found.
     */
    public void undoPin()
    {
        if (myImagePointIndex > 0)
        {
            SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
            db.delete("Pushpin_Points",
                      "Image_OID = ? AND Image_Point_Index = ? AND Form_OID = ? AND Control_OID = ? AND Context_OID = ?",
                      new String[]
                              {
                                      myImageId,
                                      Integer.toString(myImagePointIndex),
                                      myFormId,
                                      myControlId,
                                      myContextId
                              });
        }

        invalidate();
        myIsDirty = true;
    }
}
