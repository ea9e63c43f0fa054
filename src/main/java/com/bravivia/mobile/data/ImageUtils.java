/*
 * Builds downscaled bitmaps from content URIs, either directly or through a
 * BitmapThumbnailWorkerTask created for each ImageView.
 */
package com.bravivia.mobile.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

public class ImageUtils
{	
	/**
	 * Decodes twice, reopening the descriptor each time: first only the bounds, then the pixels
	 * with a sample size equal to the smaller width or height ratio. A 4000x3000 image with width
	 * 400 and height 300 gives min(10, 10) = 10. A zero width or height causes division by zero.
	 * That error and any open or decode failure are logged, and the method returns null.
	 */
	public static Bitmap createThumb(Uri uri, int height, int width, Context context)
	{
		Bitmap bitmap = null;
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r");
			BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
			fd.close();
			int sampleSize = Math.min(options.outWidth / width, options.outHeight / height);
		
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			options.inPurgeable = true;
			fd = context.getContentResolver().openFileDescriptor(uri, "r");
			bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
			fd.close();
		}
		catch (Exception ex)
		{
			Logger.LogError(ex);
		}
		return bitmap;
	}

	public static void setThumbnail(ImageView imageView, Uri uri, int height, int width, Context context)
	{
		BitmapThumbnailWorkerTask worker = new BitmapThumbnailWorkerTask(imageView, uri, height, width, context);
		worker.execute();
	}
}
