/*
 * MarkupActivity's drawing view: a zoomable image, or the blank signature canvas, with strokes
 * drawn over it by a finger. Draw mode 2 draws, mode 1 pans and zooms the image. Strokes are
 * CustomPaths kept in the pixels of the image as the view shows it (a resource is scaled to the
 * screen's density), so they stay on the image at any zoom, are written and read as plain SVG
 * paths, and are scaled onto the image's own pixels when it is saved.
 */
package com.bravivia.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.bravivia.mobile.data.Logger;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarkupView extends SubsamplingScaleImageView {
    private static final Pattern SVG_PATH = Pattern.compile("<path d=\"([^\"]*)\" stroke=\"(#[0-9A-Fa-f]{6})\" stroke-width=\"([0-9.]+)\"");

    private final boolean myIsReadOnly;
    private final ArrayList<CustomPath> myPaths = new ArrayList<>();
    private CustomPath myCurrentPath;
    private final Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Uri myImageUri;
    private int myImageResource;
    private int myDrawMode = 2;
    private int myBrushColour = Color.RED;
    private float myBrushThickness = 9;
    private boolean myIsDirty = false;
    private boolean myRemoveAll = false;
    private View myPenSizePreview;

    public MarkupView(Context context, boolean readOnly) {
        super(context);
        myIsReadOnly = readOnly;
        myPaint.setStyle(Paint.Style.STROKE);
        myPaint.setStrokeCap(Paint.Cap.ROUND);
        myPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setImageUri(String uri) {
        setImageUri(Uri.parse(uri));
    }

    public void setImageUri(Uri uri) {
        myImageUri = uri;
        myImageResource = 0;
        setImage(ImageSource.uri(uri));
    }

    public void setImageResource(int resId) {
        myImageResource = resId;
        myImageUri = null;
        setImage(ImageSource.resource(resId));
    }

    /**
     * 1 pans and zooms the image, 2 draws.
     */
    public void setDrawMode(int mode) {
        myDrawMode = mode;
    }

    public void setBrushColour(int colour) {
        myBrushColour = colour;
        if (myPenSizePreview != null) myPenSizePreview.invalidate();
    }

    public int getBrushColour() {
        return myBrushColour;
    }

    public void setBrushThickness(int thickness) {
        myBrushThickness = thickness;
        if (myPenSizePreview != null) myPenSizePreview.invalidate();
    }

    /**
     * Adds, once, a dot of the brush's colour and thickness to the line weight popup.
     */
    public void setPenSizeView(LinearLayout penSizeView) {
        if (myPenSizePreview != null) return;
        myPenSizePreview = new View(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                myPaint.setColor(myBrushColour);
                myPaint.setStrokeWidth(myBrushThickness);
                canvas.drawPoint(getWidth() / 2f, getHeight() / 2f, myPaint);
            }
        };
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        penSizeView.addView(myPenSizePreview, new LinearLayout.LayoutParams(size, size));
    }

    /**
     * Undoes the last stroke drawn since the view opened; strokes loaded from SVG stay.
     */
    public void removeLast() {
        if (!myPaths.isEmpty() && myPaths.get(myPaths.size() - 1).getCanUndo()) {
            myPaths.remove(myPaths.size() - 1);
            myIsDirty = true;
            invalidate();
        }
    }

    /**
     * Removes every stroke, loaded ones too. The view is then clean, and getRemoveAll tells the
     * activity to clear the stored markup.
     */
    public void removeAll() {
        myPaths.clear();
        myIsDirty = false;
        myRemoveAll = true;
        invalidate();
    }

    public boolean getIsDirty() {
        return myIsDirty;
    }

    public boolean getHasContent() {
        return !myPaths.isEmpty();
    }

    public boolean getRemoveAll() {
        return myRemoveAll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (myIsReadOnly || myDrawMode != 2 || !isReady()) {
            return super.onTouchEvent(event);
        }
        PointF point = viewToSourceCoord(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                myCurrentPath = new CustomPath();
                myCurrentPath.setCanUndo(true);
                myCurrentPath.setBrushColour(myBrushColour);
                myCurrentPath.setBrushThickness(myBrushThickness / getScale());
                myCurrentPath.moveTo(point.x, point.y);
                myCurrentPath.addPoint(point);
                myPaths.add(myCurrentPath);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (myCurrentPath == null) break;
                myCurrentPath.lineTo(point.x, point.y);
                myCurrentPath.addPoint(point);
                myIsDirty = true;
                if (event.getActionMasked() == MotionEvent.ACTION_UP) myCurrentPath = null;
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isReady()) return;
        PointF origin = sourceToViewCoord(0, 0);
        canvas.save();
        canvas.translate(origin.x, origin.y);
        canvas.scale(getScale(), getScale());
        drawPaths(canvas);
        canvas.restore();
    }

    private void drawPaths(Canvas canvas) {
        for (CustomPath path : myPaths) {
            myPaint.setColor(path.getBrushColour());
            myPaint.setAlpha(path.getBrushAlpha());
            myPaint.setStrokeWidth(path.getBrushThickness());
            canvas.drawPath(path, myPaint);
        }
    }

    /**
     * One SVG path per stroke, in source-image pixels: "M x y L x y ...", with its colour and
     * width.
     */
    public String outputToSVG() {
        StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + getSWidth() + "\" height=\"" + getSHeight() + "\">\n");
        for (CustomPath path : myPaths) {
            svg.append("<path d=\"");
            for (int i = 0; i < path.getPoints().size(); i++) {
                PointF point = path.getPoints().get(i);
                svg.append(i == 0 ? "M" : " L").append(String.format(Locale.ROOT, " %.1f %.1f", point.x, point.y));
            }
            svg.append(String.format(Locale.ROOT, "\" stroke=\"#%06X\" stroke-width=\"%.2f\" fill=\"none\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/>\n",
                    path.getBrushColour() & 0xFFFFFF, path.getBrushThickness()));
        }
        return svg.append("</svg>").toString();
    }

    /**
     * Reads the paths outputToSVG writes; they are kept as they are, and undo leaves them.
     */
    public void loadFromSVG(String svg) {
        Matcher matcher = SVG_PATH.matcher(svg);
        while (matcher.find()) {
            CustomPath path = new CustomPath();
            path.setBrushColour(Color.parseColor(matcher.group(2)));
            path.setBrushThickness(Float.parseFloat(matcher.group(3)));
            String[] tokens = matcher.group(1).trim().split("\\s+");
            for (int i = 0; i + 2 < tokens.length; i += 3) {
                PointF point = new PointF(Float.parseFloat(tokens[i + 1]), Float.parseFloat(tokens[i + 2]));
                if (i == 0) path.moveTo(point.x, point.y); else path.lineTo(point.x, point.y);
                path.addPoint(point);
            }
            myPaths.add(path);
        }
        invalidate();
    }

    /**
     * Writes the whole image, turned as it is shown, with the strokes over it, and closes the
     * stream.
     */
    public boolean Save(Bitmap.CompressFormat format, int quality, OutputStream out) {
        try (OutputStream stream = out; InputStream in = myImageUri != null ? getContext().getContentResolver().openInputStream(myImageUri) : getResources().openRawResource(myImageResource)) {
            Bitmap image = BitmapFactory.decodeStream(in);
            Matrix matrix = new Matrix();
            matrix.postRotate(getAppliedOrientation());
            RectF bounds = new RectF(0, 0, image.getWidth(), image.getHeight());
            matrix.mapRect(bounds);
            matrix.postTranslate(-bounds.left, -bounds.top);
            Bitmap output = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(image, matrix, null);
            float scale = (float) image.getWidth() / getSWidth();
            canvas.scale(scale, scale);
            drawPaths(canvas);
            return output.compress(format, quality, stream);
        } catch (Exception e) {
            Logger.LogError(e);
            return false;
        }
    }
}
