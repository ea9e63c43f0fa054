package com.bravivia.mobile;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;

/**
 * A simple wrapper for the Path class which also keeps track of the original points added to it
 */

class CustomPath extends Path
{
    /**
     * Starts empty, or is the list passed in; getPoints hands out this same list, so callers'
     * changes affect the path.
     */
    private ArrayList<PointF> myPoints;

    private boolean myCanUndo;
    private float myBrushThickness;

    /**
     * Opaque by default (255); the colour and thickness fields start at zero.
     */
    private int myAlpha = 255;
    private int myBrushColour;

    /**
     * Initialises a new list of points
     */
    CustomPath()
    {
        myPoints = new ArrayList<>();
    }

    /**
     * Initialises the internal list of points
     * @param pPoints The points for this path
     */
    @SuppressWarnings("unused")
    CustomPath(ArrayList<PointF> pPoints)
    {
        myPoints = pPoints;
    }

    /**
     * Adds a point to the path
     * @param pPoint The point to add
     */
    public void addPoint(PointF pPoint)
    {
        myPoints.add(pPoint);
    }

    /**
     * @return The list of points in the path
     */
    public ArrayList<PointF> getPoints()
    {
        return myPoints;
    }

    /**
     *  Whether this path can be undone
     * @param pCanUndo Whether this path can be undone
     */
    public void setCanUndo(boolean pCanUndo) { myCanUndo = pCanUndo; }

    /**
     * @return Whether this path can be undone
     */
    public boolean getCanUndo() { return myCanUndo; }

    /**
     * Sets the brush thickness
     * @param pBrushThickness The new brush thickness
     */
    public void setBrushThickness(float pBrushThickness) {myBrushThickness = pBrushThickness;}

    /**
     * @return The brush thickness
     */
    public float getBrushThickness() { return myBrushThickness; }

    /**
     * @return The brush alpha
     */
    public int getBrushAlpha() { return myAlpha; }

    /**
     * Sets the brush alpha
     * @param pAlpha The new alpha value
     */
    public void setBrushAlpha(int pAlpha) { myAlpha = pAlpha; }

    /**
     * @return The brush colour ARGB32 value
     */
    public int getBrushColour() { return myBrushColour; }

    /**
     * Sets the brush colour ARGB32 value
     * @param pBrushColour The new brush colour ARGB32 value
     */
    public void setBrushColour(int pBrushColour) { myBrushColour = pBrushColour; }
}
