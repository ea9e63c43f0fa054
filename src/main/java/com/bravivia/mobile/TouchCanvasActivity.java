/*
 * The freehand canvas that the FreeHand control opens: a MarkupView over the blank canvas, or over
 * the drawing already at "data-output-path". Done or Back writes a changed drawing as the PNG at
 * that path and returns "dirty" with "return-path"; a cleared drawing returns "dirty" alone, which
 * tells the control to clear its outputs. Nothing changed, or "read_only", returns no result.
 */
package com.bravivia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class TouchCanvasActivity extends Activity {
    private MarkupView myCanvas;
    private String myOutputPath;
    private boolean myIsReadOnly;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        myOutputPath = extras.getString("data-output-path");
        myIsReadOnly = extras.getBoolean("read_only", false);
        setTitle(extras.getCharSequence("data-title"));

        myCanvas = new MarkupView(this, myIsReadOnly);
        if (myOutputPath != null && new File(myOutputPath).exists()) {
            myCanvas.setImageUri(Uri.fromFile(new File(myOutputPath)));
        } else {
            myCanvas.setImageResource(R.drawable.signature_canvas);
        }
        myCanvas.setBrushColour(getResources().getColor(R.color.markup_black));

        Utils.setInsets(this, myCanvas);
        setContentView(myCanvas);
        Utils.applyCustomisations(this);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        if (myIsReadOnly) return false;
        getMenuInflater().inflate(R.menu.touch_canvas, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clear:
                // The old drawing goes too, so drawing again starts on a blank canvas.
                myCanvas.removeAll();
                myCanvas.setImageResource(R.drawable.signature_canvas);
                break;

            case R.id.action_done:
                setDrawingResult();
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setDrawingResult();
        super.onBackPressed();
    }

    private void setDrawingResult() {
        if (myCanvas.getIsDirty() && myCanvas.getHasContent()) {
            // Drawn in memory first: the old drawing at the path may be the image drawn on.
            ByteArrayOutputStream drawing = new ByteArrayOutputStream();
            if (myCanvas.Save(Bitmap.CompressFormat.PNG, 100, drawing)) {
                try (FileOutputStream out = new FileOutputStream(myOutputPath)) {
                    drawing.writeTo(out);
                    setResult(RESULT_OK, new Intent().putExtra("dirty", true).putExtra("return-path", myOutputPath));
                } catch (Exception e) {
                    Logger.LogError(e);
                }
            }
        } else if (myCanvas.getRemoveAll()) {
            setResult(RESULT_OK, new Intent().putExtra("dirty", true));
        }
    }
}
