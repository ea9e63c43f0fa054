/*
 * Static helpers for the app, most of them for photos: a picture behind a content Uri is
 * downsampled on decode, scaled exactly, rotated to match its EXIF orientation, written as JPEG,
 * and then given the source's EXIF tags back through Sanselan. The file-writing scaleBitmap drives
 * that whole chain and falls back to the full-size image when scaling yields nothing. Other
 * helpers build alert dialogs, format timestamps, style the action bar and system bars, lock and
 * unlock screen rotation, and request permissions. The static date format is shared state: the
 * timestamps that getDateTime writes are the ones getFormattedDateTime parses.
 */
package com.bravivia.mobile.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.exifinterface.media.ExifInterface;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.bravivia.mobile.R;
import com.bravivia.mobile.USQApplication;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.BinaryConstants;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class Utils
{
	/**
	 * Shared by getDateTime and getFormattedDateTime, so stored strings parse with the same
	 * pattern they were written with; the fixed Locale.UK keeps digits and symbols the same on
	 * every device.
	 */
	private static DateFormat myDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSSZZZZZ", Locale.UK );
	/**
	 * Decodes only the header (inJustDecodeBounds), so outWidth and outHeight are known without
	 * allocating pixels; returns null when the Uri cannot be opened or read.
	 */
	private static BitmapFactory.Options getImageBounds( Uri pictureUri, ContentResolver cr )
	{
		BitmapFactory.Options bitmapBounds = null;
		try
		{
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream fis = cr.openInputStream( pictureUri );
			BitmapFactory.decodeStream( fis, null, bounds );
			if( fis != null )
				fis.close();
			bitmapBounds = bounds;
		}
		catch( IOException e )
		{
			Logger.LogError( e );
		}

		return bitmapBounds;
	}

	/**
	 * Returns null when the bounds cannot be read, or when scaleIfSmaller is false and neither
	 * side exceeds desiredSize; callers must treat null as "use the original".
	 */
	public static Bitmap scaleBitmap( Uri pictureUri, int desiredSize, boolean scaleIfSmaller, ContentResolver cr, boolean landscapeMode )
	{
		Bitmap bitmap = null;
		BitmapFactory.Options bitmapBounds = getImageBounds( pictureUri, cr );

		if( bitmapBounds != null )
		{
			int height = bitmapBounds.outHeight;
			int width = bitmapBounds.outWidth;

			if( scaleIfSmaller || height > desiredSize || width > desiredSize )
			{
				// The side that gets fitted is height for portrait-shaped images (or wide images
				// in landscapeMode), otherwise width. Example: 4000x3000, desiredSize 1000,
				// landscapeMode false fits the width, floor(4000/1000) = 4, so the decoder
				// subsamples to about 1000x750 before any exact resize.
				int scale = ( int )( height > width && !landscapeMode || width > height && landscapeMode ? Math.floor( ( float )height / desiredSize ) : Math.floor( ( float )width / desiredSize  ) );
				Bitmap originalBitmap;
				// A scale of 0 or 1 (image already near or below desiredSize) decodes at full
				// size.
				if( scale > 1 )
				{
					BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
					scaleOptions.inSampleSize = scale;
					originalBitmap = getOriginalImage( pictureUri, cr, scaleOptions );
				}
				else
					originalBitmap = getOriginalImage( pictureUri, cr, null );

				try
				{
					// Re-reads the size because subsampling changed it, and the exact resize must
					// start from the decoded bitmap.
					height = originalBitmap.getHeight();
					width = originalBitmap.getWidth();

					float scaledHeight = 0;
					float scaledWidth = 0;
					// Same side choice as the sample size. Continuing the example, scaledWidth =
					// 1000 and scaledHeight = (1000/1000)*750 = 750, so the aspect ratio is kept.
					if( height > width && !landscapeMode || width > height && landscapeMode )
					{
						scaledHeight = desiredSize;
						scaledWidth = ( scaledHeight / height ) * width;
					}
					else
					{
						scaledWidth = desiredSize;
						scaledHeight = ( scaledWidth / width ) * height;
					}

					bitmap = getScaledImage( originalBitmap, ( int ) scaledWidth, ( int ) scaledHeight );
					try
					{
						// A null result (EXIF unreadable) keeps the scaled bitmap unrotated, and
						// thrown errors are only logged, so a scaled image is still returned.
						Bitmap rotatedBitmap = adjustImageOrientation( pictureUri, bitmap, cr );
						if( rotatedBitmap != null )
							bitmap = rotatedBitmap;
					}
					catch( Exception e )
					{
						Logger.LogError( e );
					}
				}
				finally
				{
					// createScaledBitmap can hand back the same instance when the size is
					// unchanged, so the original is recycled only when it is a separate bitmap.
					if( originalBitmap != null && originalBitmap != bitmap )
						originalBitmap.recycle();
				}
			}
		}

		return bitmap;
	}

	private static Bitmap getOriginalImage( Uri pictureUri, ContentResolver cr, BitmapFactory.Options scaleOptions )
	{
		// Requests a collection before a full-size decode, so memory from bitmaps released earlier
		// can be reclaimed first.
		System.gc();
		return loadBitmapFromUri( pictureUri, cr, scaleOptions );
	}

	private static Bitmap getScaledImage( Bitmap sourceBitmap, int scaledWidth, int scaledHeight )
	{
		System.gc();

		return Bitmap.createScaledBitmap( sourceBitmap, scaledWidth, scaledHeight, false );
	}

	/**
	 * The stream is closed by try-with-resources; the result is null on IOException or when the
	 * data cannot be decoded.
	 */
	private static Bitmap loadBitmapFromUri( Uri pictureUri, ContentResolver cr, BitmapFactory.Options scaleOptions )
	{
		Bitmap bitmap = null;
		try ( InputStream fis = cr.openInputStream( pictureUri ) )
		{
			if( scaleOptions != null )
				bitmap = BitmapFactory.decodeStream( fis, null, scaleOptions );
			else
				bitmap = BitmapFactory.decodeStream( fis );
		}
		catch( IOException e )
		{
			Logger.LogError( e );
		}
		return bitmap;
	}

	private static void writeBitmapToFile( Bitmap bitmap, File outputFile, Context context ) throws IOException
	{
		// JPEG at quality 90, replacing any existing file; the output carries no EXIF of its own,
		// which is why copyExifData runs afterwards.
		FileOutputStream outStream = new FileOutputStream( outputFile );
		bitmap.compress( Bitmap.CompressFormat.JPEG, 90, outStream );
		outStream.close();
	}

	/**
	 * A desiredSize of -1 skips scaling and saves the full image, still rotated to match its EXIF
	 * orientation.
	 */
	public static void scaleBitmap( Uri pictureUri, int desiredSize, String destinationFilename, boolean scaleIfSmaller, Context context )
	{
		Bitmap bitmap = null;
		try
		{
			try
			{
				if( desiredSize != -1 )
					bitmap = scaleBitmap( pictureUri, desiredSize, scaleIfSmaller, context.getContentResolver(), false );

				// Also covers the null that scaleBitmap returns for small images when
				// scaleIfSmaller is false, so the file is always written from some bitmap.
				if( bitmap == null )
				{
					bitmap = getOriginalImage( pictureUri, context.getContentResolver(), null );
					Bitmap rotatedBitmap = adjustImageOrientation( pictureUri, bitmap, context.getContentResolver() );
					if( rotatedBitmap != null )
						bitmap = rotatedBitmap;
				}

				File outputFile = new File( destinationFilename );
				writeBitmapToFile( bitmap, outputFile, context );
				// The Orientation tag is left out of the copy because the pixels were already
				// rotated; keeping it would make viewers rotate the image a second time.
				copyExifData( context.getContentResolver().openInputStream( pictureUri ), outputFile, null );
			}
			catch( Exception ex )
			{
				// Failures are logged, not thrown, so callers get no signal that the file is
				// missing or incomplete.
				Logger.LogError( ex, null, "Error saving scaled image." );
			}
		}
		finally
		{
			if( bitmap != null )
				bitmap.recycle();
		}
	}

	/**
	 * Returns the source itself when no rotation is needed, a new rotated bitmap for the 90, 180
	 * and 270 tags, and null if the EXIF cannot be read. Mirrored and transposed orientations fall
	 * through with rotate 0 and are left as they are.
	 */
	public static Bitmap adjustImageOrientation( Uri pictureUri, Bitmap sourceBitmap, ContentResolver contentResolver )
	{
		Bitmap rotatedBitmap = sourceBitmap;
		try
		{
			ExifInterface ei = new ExifInterface( contentResolver.openInputStream( pictureUri ) );
			int orientation = ei.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
			int rotate = 0;
			switch( orientation )
			{
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
			}

			if( rotate != 0 )
			{
				int w = sourceBitmap.getWidth();
				int h = sourceBitmap.getHeight();

				Matrix mtx = new Matrix();
				mtx.preRotate( rotate );

				// A 90 or 270 degree matrix swaps the output dimensions, so a 1000x750 source
				// comes out 750x1000.
				rotatedBitmap = getRotatedImage( sourceBitmap, w, h, mtx );
			}
		}
		catch( IOException e )
		{
			rotatedBitmap = null;
		}

		return rotatedBitmap;
	}

	private static Bitmap getRotatedImage( Bitmap sourceBitmap, int w, int h, Matrix mtx )
	{
		System.gc();
		return Bitmap.createBitmap( sourceBitmap, 0, 0, w, h, mtx, false );
	}

	/**
	 * Merges the EXIF from the source stream into the JPEG at originFile: it writes a ".tmp" copy
	 * with the merged metadata, deletes the original and renames the copy into its place. Returns
	 * false on a byte order mismatch or a read/write error, otherwise true.
	 */
	private static boolean copyExifData( InputStream imageToCopyData, File originFile, List<TagInfo> exclusions )
	{
		File outputFile = null;
		OutputStream os = null;
		try
		{
			outputFile = new File( originFile.getAbsolutePath() + ".tmp" );

			// Intel byte order applies only when the source has no EXIF header of its own.
			TiffOutputSet inCopySet = getSanselanOutputSetFromStream( imageToCopyData, BinaryConstants.BYTE_ORDER_INTEL );

			// The source's order is the destination's default, so a mismatch can only occur when
			// both files carry headers with different byte orders.
			TiffOutputSet outputSet = getSanselanOutputSetFromFile( originFile, inCopySet.byteOrder );
			if( inCopySet.byteOrder != outputSet.byteOrder )
				return false;

			// Makes sure the destination has an EXIF directory before fields are merged into it.
			outputSet.getOrCreateExifDirectory();

			for( Object inDirObject : inCopySet.getDirectories() )
			{
				TiffOutputDirectory inDir = ( TiffOutputDirectory )inDirObject;
				TiffOutputDirectory outDir = getOrCreateExifDirectory( outputSet, inDir );
				if( outDir != null )
				{
					for( Object fieldObject : inDir.getFields() )
					{
						final TiffOutputField field = ( TiffOutputField )fieldObject;
						boolean ignore = false;
						// With null exclusions, Orientation is the only tag held back.
						if( exclusions != null && exclusions.contains( field.tagInfo ) )
							ignore = true;
						else if( "Orientation".equals( field.tagInfo.name ) )
							ignore = true;

						if( ignore )
						{
							// Excluded tags and the orientation are not copied
							outDir.removeField( field.tagInfo );
						}
						else
						{
							// Removing first replaces any field already present with the same tag
							// instead of adding a duplicate.
							outDir.removeField( field.tagInfo );
							outDir.add( field );
						}
					}
				}
			}

			os = new BufferedOutputStream( new FileOutputStream( outputFile ) );
			// Lossless update: the compressed image data is copied unchanged and only the metadata
			// segment is rewritten.
			new ExifRewriter().updateExifMetadataLossless( originFile, os, outputSet );

			os.close();
			os = null;
			File fileToDelete = originFile;
			// The rename is attempted only after the original was deleted; if it fails, the
			// finally block removes the temporary file.
			if( fileToDelete.delete() )
				outputFile.renameTo( fileToDelete );
		}
		catch( ImageReadException | ImageWriteException | IOException e )
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			if( os != null )
			{
				try
				{
					os.close();
				}
				catch( IOException e )
				{
					Logger.LogError( e );
				}
			}

			// After a successful rename the temporary file no longer exists, so this only cleans
			// up after errors or a failed rename.
			if( outputFile != null && outputFile.exists() )
				outputFile.delete();
		}

		return true;
	}

	private static TiffOutputSet getSanselanOutputSetFromFile( File file, int defaultByteOrder ) throws IOException, ImageReadException, ImageWriteException
	{
		return getSanselanOutputSet( Sanselan.getMetadata( file ), defaultByteOrder );
		}

	private static TiffOutputSet getSanselanOutputSetFromStream( InputStream stream, int defaultByteOrder ) throws IOException, ImageReadException, ImageWriteException
	{
		return getSanselanOutputSet( Sanselan.getMetadata( stream, null ), defaultByteOrder );
	}

	/**
	 * Returns the existing EXIF as an editable output set, or an empty set that uses the header's
	 * byte order when one exists and defaultByteOrder otherwise.
	 */
	private static TiffOutputSet getSanselanOutputSet( IImageMetadata imageMetadata, int defaultByteOrder ) throws ImageWriteException
		{
		TiffImageMetadata tiffImageMetadata = null;
		TiffOutputSet outputSet;
		outputSet = null;
		final JpegImageMetadata jpegMetadata = ( JpegImageMetadata )imageMetadata;
		if( jpegMetadata != null )
		{
				tiffImageMetadata = jpegMetadata.getExif();
				if( tiffImageMetadata != null )
				outputSet = tiffImageMetadata.getOutputSet();
			}
		if( outputSet == null )
		{
				final int byteOrder = tiffImageMetadata != null ? tiffImageMetadata.contents.header.byteOrder : defaultByteOrder;
			outputSet = new TiffOutputSet( byteOrder );
		}
		return outputSet;
	}

	/**
	 * Looks up the directory of the same type in the output set and adds an empty one if it is
	 * missing; null means it could not be added, and the caller then skips that directory's
	 * fields.
	 */
	private static TiffOutputDirectory getOrCreateExifDirectory( TiffOutputSet outputSet, TiffOutputDirectory dir ) {
		TiffOutputDirectory outSubDir = outputSet.findDirectory( dir.type );
		if( outSubDir == null )
		{
			outSubDir = new TiffOutputDirectory( dir.type );
			try
			{
				outputSet.addDirectory( outSubDir );
			}
			catch( ImageWriteException e )
			{
				outSubDir = null;
			}
		}
		return outSubDir;
	}

	/**
	 * The callback gets true for Retry and false for Cancel. The dialog appears only when the
	 * context is an Activity that is not finishing, so for any other context the callback is never
	 * called.
	 */
	public static void showRetryDialog( int titleId, int dialogId, int iconId, Context context, final Binding.Subscription<Boolean> resultCallback )
	{
		// Ask for retry
		final AlertDialog.Builder builder = new AlertDialog.Builder( context );
		builder.setTitle( titleId );
		builder.setMessage( context.getText( dialogId ) );
		builder.setIcon( iconId );

		builder.setPositiveButton( R.string.action_retry, new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int which )
			{
				resultCallback.onDataChanged( true );
			}
		} );

		builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int which )
			{
				resultCallback.onDataChanged( false );
			}
		} );

		if( context instanceof Activity && !( ( Activity )context ).isFinishing() )
		{
			AlertDialog dlg = builder.create();
			dlg.show();
		}
	}

	public static void showDialog( int titleId, int dialogId, int iconId, Context context, final Binding.Subscription resultCallback )
	{
		showDialog( titleId, context.getText( dialogId ).toString(), iconId, context, resultCallback );
	}

	/**
	 * The callback is optional and is only ever called with true, from the OK button.
	 */
	public static void showDialog( int titleId, String message, int iconId, Context context, final Binding.Subscription resultCallback )
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder( context );
		builder.setTitle( titleId );
		builder.setMessage( message );
		builder.setIcon( iconId );

		builder.setPositiveButton( R.string.button_ok, new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int which )
			{
				if( resultCallback != null )
					resultCallback.onDataChanged( true );
			}
		} );

		if( context instanceof Activity && !( ( Activity )context ).isFinishing() )
		{
			AlertDialog dlg = builder.create();
			dlg.show();
		}
	}

	public static String getDateTime()
	{
		return myDateFormat.format( new Date() );
	}

	/**
	 * Turns a timestamp in the shared format into a localized relative string at minute
	 * resolution; past a week it shows as an absolute date. Null or empty input, or text that
	 * fails to parse, is returned unchanged.
	 */
	public static String getFormattedDateTime( String dateTime )
	{
		if( dateTime != null && !dateTime.isEmpty() )
		{
			try
			{
				Date captureDate = myDateFormat.parse( dateTime );
				String relativeDate = DateUtils.getRelativeDateTimeString( USQApplication.getAppContext(), captureDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0 ).toString();
				dateTime = relativeDate;
			}
			catch( ParseException ex )
			{
				Logger.LogError( ex );
			}
		}

		return dateTime;
	}

	/**
	 * A dialog with a single button whose handler is empty, so pressing it only dismisses the
	 * dialog.
	 */
	public static class NoApplicationAvailableDialog extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog( Bundle savedInstanceState )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( this.getActivity() );
			builder.setTitle( R.string.title_sorry );
			builder.setMessage( R.string.message_no_application_available ).setNeutralButton( R.string.continue_msg, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
				}
			} );
			return builder.create();
		}
	}

	public static int dpToPx( int dp )
	{
		// Uses the system display density and truncates: 10dp at density 2.75 gives 27px.
		return ( int )( dp * Resources.getSystem().getDisplayMetrics().density );
	}

	public static void setInsets( Activity context, View viewToApplyInsets )
	{
		SystemBarTintManager tintManager = new SystemBarTintManager( context );
		SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
		// Passing true adds the action bar height to the top inset; the left padding is always 0.
		viewToApplyInsets.setPadding( 0, config.getPixelInsetTop( true ), config.getPixelInsetRight(), config.getPixelInsetBottom() );
	}

	/**
	 * readLine drops line terminators, so the lines are joined with no newlines between them; on
	 * an IOException the text read so far is returned.
	 */
	public static String inputStreamToString( InputStream is )
	{
		String line = "";
		StringBuilder total = new StringBuilder();

		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader( new InputStreamReader( is ) );

		// Read response until the end
		try
		{
			while( ( line = rd.readLine() ) != null )
				total.append( line );
		}
		catch( IOException ex )
		{
			Logger.LogError( ex );
		}

		// Return full string
		return total.toString();
	}

	public static void applyCustomisations( Activity activity )
	{
		if( activity.getActionBar() != null )
			activity.getActionBar().setIcon( R.drawable.action_bar_menu_icon );
		// Colors are applied before the icon rearrangement, and both run after the icon is set.
		applyColors( activity );
		applyActionBarIconCustomisations( activity );
	}

	private static void applyColors( Activity activity )
	{
		if( activity.getActionBar() != null )
			activity.getActionBar().setBackgroundDrawable( new ColorDrawable( ColorManager.getColor( activity, R.color.deltek_header ) ) );

		SystemBarTintManager tintManager = new SystemBarTintManager( activity );
		tintManager.setNavigationBarTintEnabled( true );
		tintManager.setStatusBarTintEnabled( true );

		tintManager.setTintColor( ColorManager.getColor( activity, R.color.deltek_header ) );

		// The framework's title view is found by its resource name; if it is missing the lookup
		// yields null and the text color is skipped.
		int id = Resources.getSystem().getIdentifier( "action_bar_title", "id", "android" );
		TextView actionBarTitle = ( TextView )activity.findViewById( id );
		if( actionBarTitle != null )
			actionBarTitle.setTextColor( ColorManager.getColor( activity, R.color.deltek_header_text ) );
		activity.invalidateOptionsMenu();
		}

	/**
	 * Moves the home icon and a second ImageView sibling into a new FrameLayout at the front of
	 * the bar so the two overlap. A missing view or an unexpected parent type throws and is only
	 * logged.
	 */
	private static void applyActionBarIconCustomisations( Activity activity )
	{
		try
		{
			ImageView homeButtonIcon = ( ImageView )activity.findViewById( android.R.id.home );
			FrameLayout homeButtonIconContainer = ( FrameLayout )homeButtonIcon.getParent();

			ImageView overrideActionBarIcon = null;
			for( int i = 0; i < homeButtonIconContainer.getChildCount(); i++ )
			{
				View child = homeButtonIconContainer.getChildAt( i );
				// When there are several candidate siblings, the last one wins.
				if( child instanceof ImageView && child != homeButtonIcon )
					overrideActionBarIcon = ( ImageView )child;
			}

			if( overrideActionBarIcon != null )
			{
				FrameLayout.LayoutParams lp = ( FrameLayout.LayoutParams )homeButtonIcon.getLayoutParams();
				lp.leftMargin = 0;
				homeButtonIcon.setLayoutParams( lp );

				// Rebuild the frame layout holding both icons
				homeButtonIconContainer.removeAllViews();
				ViewGroup parent = ( ViewGroup )homeButtonIconContainer.getParent();
				parent.removeView( homeButtonIconContainer );
				FrameLayout myHomeButtonIconContainer = new FrameLayout( activity );
				myHomeButtonIconContainer.addView( homeButtonIcon );
				myHomeButtonIconContainer.addView( overrideActionBarIcon );
				parent.addView( myHomeButtonIconContainer, 0 );
			}
		}
		catch( Exception ex )
		{
			Logger.LogError( ex );
		}
	}

	/**
	 * Maps the current configuration and display rotation to a fixed orientation, so the screen
	 * stays as it is now. A landscape configuration at rotation 0 or 90 locks to landscape and at
	 * 180 or 270 to reverse landscape. An undefined orientation changes nothing.
	 */
	public static void lockCurrentScreenRotation( Activity activity )
	{

		if( activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
			if( displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_90 )
				activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
			else
				activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
		}
		else if( activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
		{
			int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
			// A portrait configuration at rotation 90 or 180 is upside down relative to the
			// natural portrait, so it locks to reverse portrait.
			if( displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_180 )
				activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
			else
				activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}
	}

	public static void unlockCurrentScreenRotation( Activity activity )
	{
		// Returns rotation control to the sensor, within the user's rotation setting.
		activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_USER );
	}

	public static boolean isNullOrEmpty( String value )
	{
		return value == null || value.isEmpty();
	}
	public static boolean isBindingNullOrEmpty( Binding binding )
	{
		// A binding whose value is null or empty counts the same as a missing binding.
		return binding == null || isNullOrEmpty( binding.getValue() );
	}
	public static boolean isBindingNull( Binding binding )
	{
		return binding == null;
	}

	public static void setFieldTextRed( TextView view, Context context )
	{
		if( view != null )
			view.setTextColor( context.getResources().getColor( R.color.red ) );
	}

	public static void setFieldTextBlack( TextView view, Context context )
	{
		if( view != null )
			view.setTextColor( context.getResources().getColor( R.color.contents_text ) );
	}

	public static boolean permissionGranted( String permission, Context context )
	{
		// Also covers the case where the app is checking its own permission and there is no
		// calling IPC process.
		return context.checkCallingOrSelfPermission( permission ) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestPermission( final Context context, final Activity activity, String[] permissionsToRequest, int messageId )
	{
		// From API 23 onward the permissions are requested with request code 101, and the result
		// reaches the activity's onRequestPermissionsResult. On older versions only messageId is
		// shown in an OK dialog built on context.
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 )
			ActivityCompat.requestPermissions( activity, permissionsToRequest, 101 );
		else
		{
			final AlertDialog.Builder rec = new AlertDialog.Builder( context );
			rec.setMessage( messageId );
			rec.setIcon( android.R.drawable.ic_dialog_alert );
			rec.setPositiveButton( R.string.ok, null );
			AlertDialog alert = rec.create();
			alert.show();

		}
	}
}
