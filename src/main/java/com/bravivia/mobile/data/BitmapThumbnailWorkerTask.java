/*
 * Builds a thumbnail for an image Uri off the UI thread. Once it is done, the target ImageView is
 * sized to the requested dimensions, gets the bitmap center-cropped and receives a framed
 * background. Weak references to the view and the context let either be collected while the task
 * runs, and each step is skipped if it finds them gone.
 */
package com.bravivia.mobile.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravivia.mobile.R;

import java.lang.ref.WeakReference;

class BitmapThumbnailWorkerTask extends AsyncTask<Void, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference ;
    private final WeakReference<Context> contextReference ;
    private int width;
    private int height;
    private Uri path;
    /**
     * Height comes before width in these parameters, and ImageUtils.createThumb also receives
     * height first, then width.
     */
    public BitmapThumbnailWorkerTask (ImageView iView, Uri imagePath, int imageHeight, int imageWidth, Context context){
        imageViewReference = new WeakReference<>(iView);
        contextReference = new WeakReference<Context>(context);
        width = imageWidth;
        height = imageHeight;
        path = imagePath;
    }
    @Override
    protected Bitmap doInBackground(Void... params) {
        Context context = contextReference.get();

        if (context == null)
            return null;
        // A null result leaves the view untouched in onPostExecute.
        return ImageUtils.createThumb(path,height,width,context);
    }
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();

            if (imageView != null) {

                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                // Sets the view's layout size to the requested size before the bitmap is set;
                // setLayoutParams then requests a new layout.
                layoutParams.width = width;
                layoutParams.height = height;
                imageView.setLayoutParams(layoutParams);


                // CENTER_CROP fills the bounds and crops whichever edges do not match the bitmap's
                // aspect ratio.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageBitmap(bitmap);

                Context context = contextReference.get();
                if (context != null)
                    imageView.setBackground(context.getResources().getDrawable(R.drawable.image_background));
            }
        }
    }
}
