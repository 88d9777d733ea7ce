/*
 * Receives project files opened with the app, copies each into a projects folder under a name that
 * does not clash, and tells the Unity player about the new file. onCreate and onNewIntent both run
 * handleIntent, which works out a file name from the intent's URI and opens an input stream for
 * it. If a stream was opened, they call copyFileToProjectsFolder, which writes the bytes and
 * records the path. onResume then forwards that path to Unity, relying on Android calling it after
 * onCreate or onNewIntent. The static resizeImageAtPath stands apart: it downsamples, crops,
 * scales and rotates an image file and writes the result back over it as JPEG.
 */
package com.elnora.tacticalpadintlite;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CustomActivity extends UnityPlayerActivity
{
	/**
	 * Opened by handleIntent and consumed by copyFileToProjectsFolder, which sets it back to null;
	 * a non-null value is what tells the lifecycle methods there is something to copy.
	 */
	InputStream projectFileInputStream = null;
	/**
	 * Bare file name taken from the URI; copyFileToProjectsFolder rewrites it with a "(n)" suffix
	 * when a file of that name already exists.
	 */
	String fileName;
	String projectPath;
	Integer projectIndex = 0;
	/**
	 * Set after a successful copy and cleared by onResume once the path has been sent, so each
	 * import is reported to Unity only once.
	 */
	boolean fileCopied = false;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("TacticalPad", "onCreate");
		getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Covers launches where the activity is started directly by a file-open intent.
		handleIntent(getIntent());

		if(projectFileInputStream != null)
		{
				copyFileToProjectsFolder();
		}

	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Log.i("TacticalPad", "new intent");
		// setIntent makes getIntent return the new intent, so the newest file is handled rather
		// than the one from the launch intent.
		setIntent(intent);
		handleIntent(getIntent());

		if(projectFileInputStream != null)
		{
				copyFileToProjectsFolder();
		}
	}

	 @Override
    protected void onResume()
    {
        super.onResume();

		Log.i("TacticalPad", "onResume");
		if(fileCopied == true)
		{
			Log.i("TacticalPad", "Sending message to unity player");
			// Calls AndroidProjectImported on the Unity object AndroidImportManager, passing the
			// full path of the copied file.
			UnityPlayer.UnitySendMessage("AndroidImportManager", "AndroidProjectImported", projectPath);
			fileCopied = false;
		}

	}



	private void copyFileToProjectsFolder()
	{
		Log.i("TacticalPad", "trying to copy file");

        // fall back to internal storage when the external projects folder is missing

        String path = getApplication().getExternalFilesDir(null) + "/Documents/Projects";

        File projectDir = new File(path);

        // Only the external folder's existence is tested. When it is absent, the internal folder
        // is created with mkdirs, and an internal folder that already exists is simply reused.
        if(projectDir.exists() == false)
        {
            Log.i("TacticalPad", "switching to internal storage");
            path = this.getApplication().getFilesDir() + "/Documents/Projects";
            new File(path).mkdirs();
        }

		File projectFile = new File(path, fileName);
		int index = 0;
		int suffixLength = 0;

		// put "(n)" before the extension (or at the end) until the name is free;
		// from the second try on the previous "(n)" is replaced too
		while (projectFile.exists())
		{
			// For "plan.tpad" the first pass gives "plan(1).tpad" and suffixLength 3. The second
			// pass cuts those 3 characters before the dot and gives "plan(2).tpad". Without a dot
			// the suffix goes at the end, so "plan" becomes "plan(1)".
			index++;
			int fileExtensionIndex = fileName.lastIndexOf(".");
			if (fileExtensionIndex < 0)
			{
				fileExtensionIndex = fileName.length();
			}
			String fileExtension = fileName.substring(fileExtensionIndex);
			fileName = fileName.substring(0, fileExtensionIndex - suffixLength) + "(" + index + ")" + fileExtension;

			projectFile = new File(path, fileName);
			// Measured after the new name is built, so the step from "(9)" to "(10)" still removes
			// exactly the old three characters.
			suffixLength = ("(" + index + ")").length();
		}

		Log.i("TacticalPad", projectFile.getPath());

		try
		{
			// copy closes the input stream when it finishes.
			copy(projectFileInputStream, projectFile);
			projectPath = projectFile.getPath();
			// onResume forwards the imported project to the unity player
			fileCopied = true;
		}
		catch (IOException e)
		{
			Log.i("TacticalPad", "error copying file");
			Log.i("TacticalPad", e.getMessage());
		}

		// Cleared whether or not the copy succeeded, so the same stream is not used again on a
		// later lifecycle call.
		projectFileInputStream = null;
	}

	private void handleIntent(Intent intent)
	{
		Log.i("TacticalPad", "handleIntent");
		// Reset first, so that an intent with no URI, or one whose stream cannot be opened, leaves
		// nothing for the caller to copy.
		projectFileInputStream = null;
		Uri uri = intent.getData();

		if(uri == null)
		{
			Log.i("TacticalPad", "no URI");
			return;
		}


		Log.i("TacticalPad", uri.getPath());
		Log.i("TacticalPad", uri.getScheme());

		// File URIs carry the name in their path; other schemes, such as content URIs, are asked
		// for their display name.
		if(uri.getScheme().equals("file"))
		{
			fileName = uri.getLastPathSegment();
		}
		else
		{
			fileName = getEmailFileName(this.getApplication().getContentResolver(), uri);
		}

		// keep only the last path element so the copy cannot leave the projects folder
		if(fileName != null)
		{
			fileName = new File(fileName).getName();
		}

		try
		{
			// On failure the method returns with the stream still null, so the callers skip the
			// copy.
			projectFileInputStream = getApplication().getContentResolver().openInputStream(uri);
		}
		catch (Exception e)
		{
			Log.i("TacticalPad", e.getMessage());
			Log.i("TacticalPad", "File not found");
			return;
		}
	}

	/**
	 * Reads OpenableColumns.DISPLAY_NAME from the first row of a query on the URI, and returns
	 * null when the result has no such column.
	 */
	private static String getEmailFileName(final ContentResolver contentResolver, final Uri mailUri)
	{
		final String displayNameColumn = OpenableColumns.DISPLAY_NAME;
		final Cursor metadataCursor = contentResolver.query(mailUri, new String[] { displayNameColumn }, null, null, null);

		String fileName = null;
		metadataCursor.moveToFirst();

		final int displayNameIndex = metadataCursor.getColumnIndex(displayNameColumn);
		if (displayNameIndex >= 0)
		{
			fileName = metadataCursor.getString(displayNameIndex);
		}

		return fileName;
	}

	/**
	 * Streams in to dst in 1024-byte chunks until read returns 0 or -1, then closes both streams;
	 * FileOutputStream creates dst or truncates it.
	 */
	private void copy(InputStream in, File dst) throws IOException
	{
		Log.i("TacticalPad", "copying file");
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(dst);
		}
		catch (FileNotFoundException e)
		{
			Log.i("TacticalPad", "File not found " + e.getMessage());
			throw e;
		}

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0)
		{
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Overwrites the file at path with a JPEG at quality 100. A desiredWidth and desiredHeight of
	 * 0 keep the downsampled size. Throws FileNotFoundException when nothing can be decoded.
	 */
	public static void resizeImageAtPath(String path, int desiredWidth, int desiredHeight) throws FileNotFoundException
	{
		// get the orientation from the exif data
		int orientation = 0;

		// Any failure while reading EXIF leaves orientation at 0, so the image is not rotated.
		try
		{
			ExifInterface exif = new ExifInterface(path);
			int orientationParam = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			if (orientationParam == ExifInterface.ORIENTATION_ROTATE_90)
			{
				orientation = 90;
			}
			else if (orientationParam == ExifInterface.ORIENTATION_ROTATE_270)
			{
				orientation = 270;
			}
			else if (orientationParam == ExifInterface.ORIENTATION_ROTATE_180)
			{
				orientation = 180;
			}
		}
		catch (Exception e)
		{
		}


		int originalWidth;
		int originalHeight;

		BitmapFactory.Options o = new BitmapFactory.Options();
		// Bounds-only decode: fills outWidth and outHeight without allocating pixels.
		o.inJustDecodeBounds = true;
		Bitmap image = BitmapFactory.decodeFile(path, o);
		originalWidth = o.outWidth;
		originalHeight = o.outHeight;

		int factor = 1;
		if (desiredWidth > 0 && desiredWidth < originalWidth)
		{
			// Halves until one more halving would drop to desiredWidth or below. Example:
			// 4000x3000 with desiredWidth 900 gives 2000 and then 1000, so factor is 4 and
			// originalWidth/Height now hold 1000x750, the size the sampled decode works at.
			while (originalWidth / 2 > desiredWidth)
			{
				originalWidth /= 2;
				originalHeight /= 2;
				factor = factor * 2;
			}
		}

		Log.i("Prime31", "resizeImageAtPath ");

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inSampleSize = factor;
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		image = BitmapFactory.decodeFile(path, options);


		Log.i("Prime31", "found image: " + image);
		if (image == null)
		{
			Log.e("Prime31", "no image at path");
			throw new FileNotFoundException();
		}

		Log.i("Prime31", "resizing image at path: " + path);

		if (desiredWidth == 0 && desiredHeight == 0)
		{
			desiredWidth = originalWidth;
			desiredHeight = originalHeight;
		}

		Log.i("Prime31", "width: " + originalWidth + "  h: " + originalHeight);
		Log.i("Prime31", "Desired width: " + desiredWidth + "  h: " + desiredHeight);

		// The larger ratio makes the scaled image cover the desired box on both axes, and
		// postScale uses this one factor for x and y to keep proportions.
		float scaleWidth = Math.max(((float) desiredWidth) / originalWidth, ((float) desiredHeight) / originalHeight);
		float scaleHeight = ((float) desiredWidth) / originalWidth;

		Log.i("Prime31", "Scale width: " + scaleWidth + "  h: " + scaleHeight);

		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleWidth);
		// ROTATE ACCORDING TO THE EXIF ORIENTATION
		if (orientation != 0)
		{
			matrix.postRotate(orientation);
		}

		// CROP THE SOURCE TO THE DESIRED ASPECT RATIO


		Bitmap newBitmap = null;
		float resizedRatio = (float) desiredWidth / desiredHeight;
		float originalRatio = (float) originalWidth / originalHeight;

		try
		{
			// Crops the sampled bitmap, centred, to the desired aspect ratio before the matrix
			// scales and rotates it. Example: 1000x1000 to 800x400 gives resizedRatio 2, so 500
			// rows from y 250 are kept, and a scale of 0.8 yields 800x400.
			if (originalRatio < resizedRatio)
			{
				int resizedHeight = (int) ((originalWidth / resizedRatio) + 0.5f);
				newBitmap = Bitmap.createBitmap(image, 0, (originalHeight - resizedHeight) / 2, originalWidth, resizedHeight, matrix, true);
			}
			else if (originalRatio > resizedRatio)
			{
				int resizedWidth = (int) ((originalHeight * resizedRatio) + 0.5f);
				newBitmap = Bitmap.createBitmap(image, (originalWidth - resizedWidth) / 2, 0, resizedWidth, originalHeight, matrix, true);
			}
			else
			{
				newBitmap = Bitmap.createBitmap(image, 0, 0, originalWidth, originalHeight, matrix, true);
			}
		}
		catch (Exception e)
		{
			Log.i("Prime31", "Falhou createBitmap");
			throw e;
		}

		Log.i("Prime31", "Bitmap Created " + path);
		// The result replaces the source file at the same path.
		FileOutputStream fout = new FileOutputStream(path);
		newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
		try
		{
			fout.close();
		}
		catch (IOException e)
		{
		}
	}
}
