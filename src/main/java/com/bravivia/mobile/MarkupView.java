package com.bravivia.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import java.io.OutputStream;

// SKELETON: signatures only, so that the rest compiles; replaced by the real class.
public class MarkupView extends View {
    public MarkupView(Context context, boolean readOnly) { super(context); }

    public void setImageUri(String uri) { }
    public void setImageUri(Uri uri) { }
    public void setImageResource(int resId) { }
    public void setOrientation(int orientation) { }
    public void loadFromSVG(String svg) { }
    public void setDrawMode(int mode) { }
    public void removeLast() { }
    public void removeAll() { }
    public void setBrushColour(int colour) { }
    public int getBrushColour() { return 0; }
    public void setBrushThickness(int thickness) { }
    public void setPenSizeView(LinearLayout penSizeView) { }
    public boolean getIsDirty() { return false; }
    public boolean getHasContent() { return false; }
    public boolean getRemoveAll() { return false; }
    public String outputToSVG() { return null; }
    public boolean Save(Bitmap.CompressFormat format, int quality, OutputStream out) { return false; }
}
