/*
 * Checks image resizing in the three resizeImageAtPath copies and in ImageUtils. One copy sits in
 * the main activity and one in each edition's CustomActivity. Each test writes a 400x300 green
 * JPEG with a chosen EXIF orientation into the cache folder, lets every copy rewrite that file in
 * place, and reads back only the decoded bounds and MIME type. ImageUtils instead writes a new PNG
 * into the cache folder and returns its path, or an empty string when the input is no image.
 */
package com.elnora.tacticalpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import com.elnora.tacticalpad.utils.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {
	/**
	 * Lets the three static methods, which live in different classes, share one loop; each of them
	 * may throw FileNotFoundException.
	 */
	interface Resize {
		void apply(String path, int width, int height) throws FileNotFoundException;
	}

	// the three copies that the game calls
	private static final Resize[] RESIZES = {
			TacticalPadAndroidActivity::resizeImageAtPath,
			com.elnora.tacticalpadintlite.CustomActivity::resizeImageAtPath,
			com.elnora.tacticalpadfutsalpro.CustomActivity::resizeImageAtPath };

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * The EXIF tag is set after compressing, because Bitmap.compress writes no orientation;
	 * saveAttributes rewrites the file with the tag.
	 */
	private File photo(String name, int exifOrientation) throws Exception {
		File file = new File(app.getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(exifOrientation));
		exif.saveAttributes();
		return file;
	}

	/**
	 * inJustDecodeBounds fills outWidth, outHeight and outMimeType without decoding pixels, so no
	 * bitmap is built for the check.
	 */
	private static int[] size(String path, String mimeType) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		assertEquals(mimeType, bounds.outMimeType);
		return new int[] { bounds.outWidth, bounds.outHeight };
	}

	@Test
	public void resizeCropsToTheTargetAspectOverTheFile() throws Exception {
		for (Resize resize : RESIZES) {
			// The photo is made again on each pass because every copy overwrites the file.
			File file = photo("crop.jpg", ExifInterface.ORIENTATION_NORMAL);
			resize.apply(file.getPath(), 200, 100);
			assertArrayEquals(new int[] { 200, 100 }, size(file.getPath(), "image/jpeg"));

			// a power-of-two subsample first: 400x300 decodes at 100x75, is cropped to 75x75 and scaled by 60 / 75
			resize.apply(photo("sample.jpg", ExifInterface.ORIENTATION_NORMAL).getPath(), 60, 60);
			// The path is built again because the File of that photo was not kept.
			assertArrayEquals(new int[] { 60, 60 }, size(new File(app.getCacheDir(), "sample.jpg").getPath(), "image/jpeg"));
		}
	}

	@Test
	public void resizeFollowsExifRotation() throws Exception {
		for (Resize resize : RESIZES) {
			// With ORIENTATION_ROTATE_90 a 200x100 request comes back as 100x200, so the rotation
			// turns the resized image and the sides swap.
			File file = photo("turned.jpg", ExifInterface.ORIENTATION_ROTATE_90);
			resize.apply(file.getPath(), 200, 100);
			assertArrayEquals(new int[] { 100, 200 }, size(file.getPath(), "image/jpeg"));
		}
	}

	@Test
	public void resizeWithoutSizeKeepsTheImagesOwn() throws Exception {
		for (Resize resize : RESIZES) {
			File file = photo("own.jpg", ExifInterface.ORIENTATION_NORMAL);
			// A width and height of zero leave the 400x300 size, although the file still goes
			// through the resize call.
			resize.apply(file.getPath(), 0, 0);
			assertArrayEquals(new int[] { 400, 300 }, size(file.getPath(), "image/jpeg"));
		}
	}

	@Test
	public void resizeThatCannotCropKeepsTheFile() throws Exception {
		for (Resize resize : RESIZES) {
			File file = photo("kept.jpg", ExifInterface.ORIENTATION_NORMAL);
			byte[] before = Files.readAllBytes(file.toPath());
			try {
				// A single zero side gives no aspect ratio to crop to; the copy must throw
				// IllegalArgumentException before it writes, and the byte comparison below checks
				// that.
				resize.apply(file.getPath(), 200, 0);
				fail();
			} catch (IllegalArgumentException expected) {
			}
			assertArrayEquals(before, Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void resizeOfNoImageThrows() throws Exception {
		// The .jpg name does not make this an image; all three copies report content that will not
		// decode as FileNotFoundException.
		File text = new File(app.getCacheDir(), "notes.jpg");
		Files.write(text.toPath(), "not a picture".getBytes());
		for (Resize resize : RESIZES) {
			try {
				resize.apply(text.getPath(), 200, 100);
				fail();
			} catch (FileNotFoundException expected) {
			}
		}
	}

	@Test
	public void imageUtilsReadsSizeAndResizesIntoACachePng() throws Exception {
		File file = photo("utils.jpg", ExifInterface.ORIENTATION_ROTATE_90);
		// GetImageSize returns width, height and the EXIF orientation without applying the
		// rotation: 400, 300 and the ROTATE_90 code.
		assertArrayEquals(new int[] { 400, 300, ExifInterface.ORIENTATION_ROTATE_90 }, ImageUtils.GetImageSize(file.getPath()));

		// Unlike the activities' copies, this one leaves the source file alone and writes its
		// result into the cache folder.
		String resized = ImageUtils.resizeImageAtPath(app, file.getPath(), 200, 100);
		assertEquals(app.getCacheDir(), new File(resized).getParentFile());
		// The same rotation applies as in the activities, giving 100x200, but the result is
		// written as PNG.
		assertArrayEquals(new int[] { 100, 200 }, size(resized, "image/png"));
		// cropped at the sides: the height ratio sets the scale
		assertArrayEquals(new int[] { 60, 60 }, size(ImageUtils.resizeImageAtPath(app, photo("wide.jpg", ExifInterface.ORIENTATION_NORMAL).getPath(), 60, 60), "image/png"));

		File text = new File(app.getCacheDir(), "notes.jpg");
		Files.write(text.toPath(), "not a picture".getBytes());
		// Here a failure gives an empty string, not the exception that the activities' copies
		// throw.
		assertEquals("", ImageUtils.resizeImageAtPath(app, text.getPath(), 200, 100));
	}
}
