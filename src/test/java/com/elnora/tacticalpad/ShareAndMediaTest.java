/*
 * Checks how the main activity shares files, takes photos and prepares its media folders. Sharing
 * and the camera go through activity starts that Robolectric's shadow activity records. Files are
 * exposed as content Uris under the com.elnora.tacticalpad.provider authority. Photo results reach
 * the game as EtceteraAndroidManager messages. The folder test checks the TacticalPad folders in
 * the public Movies and Pictures folders and the scan requests that mediaScanner sends for a file.
 */
package com.elnora.tacticalpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ShareAndMediaTest {
	/**
	 * Built again before each test, after Game.device has prepared storage.
	 */
	private TacticalPadAndroidActivity app;

	@Before
	public void start() {
		Game.device();
		app = Robolectric.buildActivity(TacticalPadAndroidActivity.class).setup().get();
	}

	private File file(String name) throws Exception {
		// Files go into the external files folder; FileProvider makes content Uris only for
		// folders its paths cover.
		File file = new File(app.getExternalFilesDir(null), name);
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		return file;
	}

	private Intent sharedIntent() {
		// The share comes wrapped in a chooser, with the SEND intent in its EXTRA_INTENT.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Without this read grant the receiving app could not open the content Uri.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		return send;
	}

	private static void assertProviderUri(File file, Uri uri) {
		assertEquals("content", uri.getScheme());
		assertEquals("com.elnora.tacticalpad.provider", uri.getAuthority());
		// Only the file name at the end is checked, since the path before it depends on the
		// provider's configured path names.
		assertTrue(uri.getPath().endsWith("/" + file.getName()));
	}

	@Test
	public void shareFileOffersTheFilesContentUri() throws Exception {
		File video = file("training.mp4");
		// The MIME type passed in becomes the SEND intent's type.
		app.Sharefile(video.getPath(), "video/mp4");
		Intent send = sharedIntent();
		assertEquals("video/mp4", send.getType());
		assertProviderUri(video, send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void shareViaEmailCarriesTheSubject() throws Exception {
		File project = file("match.pej2");
		// The e-mail share sets text/plain for this .pej2 file and puts the subject in
		// EXTRA_SUBJECT.
		app.ShareFileViaEmail("Saturday's match", project.getPath());
		Intent send = sharedIntent();
		assertEquals("text/plain", send.getType());
		assertEquals("Saturday's match", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertProviderUri(project, send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void photoWithCameraAppSucceedsOrIsCancelled() {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		// Registers a camera app so that ACTION_IMAGE_CAPTURE resolves; without one the activity
		// cancels at once, as the next test shows.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

		String taken = null;
		for (int result : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
			app.promptToTakePhoto("player");
			// Keeps the first path, from the RESULT_OK pass, for the success message.
			taken = taken == null ? app.takePhotoPath : taken;
			ShadowActivity.IntentForResult capture = shadowOf(app).getNextStartedActivityForResult();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
			File photo = new File(app.takePhotoPath);
			// Each prompt makes a file in the cache folder named with the given prefix and ending
			// in .jpg.
			assertEquals(app.getCacheDir(), photo.getParentFile());
			assertTrue(photo.getName().startsWith("player") && photo.getName().endsWith(".jpg"));
			assertProviderUri(photo, capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
			// Feeds the result back to the activity: RESULT_OK sends photoChooserSucceeded with
			// the path, RESULT_CANCELED sends photoChooserCancelled.
			shadowOf(app).receiveResult(capture.intent, result, null);
		}
		assertEquals(Arrays.asList("EtceteraAndroidManager.photoChooserSucceeded(" + taken + ")",
				"EtceteraAndroidManager.photoChooserCancelled()"), Game.messages());
	}

	@Test
	public void photoWithoutCameraAppIsCancelled() {
		app.promptToTakePhoto("player");
		// Nothing resolves the capture intent, so the game receives the cancel message straight
		// away.
		assertEquals(Arrays.asList("EtceteraAndroidManager.photoChooserCancelled()"), Game.messages());
	}

	@Test
	public void movieAndPictureFoldersAreMadeAndScanned() throws Exception {
		// Both getters create their folder, and each returns the folder's path.
		String movies = app.GetDirectoryMovies();
		String pictures = app.GetDirectoryPictures();
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "TacticalPad").getPath(), movies);
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TacticalPad").getPath(), pictures);
		assertTrue(new File(movies).isDirectory() && new File(pictures).isDirectory());

		File video = new File(movies, "drill.mp4");
		Files.write(video.toPath(), new byte[] { 0 });
		app.mediaScanner(video.getPath(), "video/mp4");
		// The scan also goes through MediaScannerConnection with the absolute path.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getAbsolutePath()));
		List<Intent> scans = shadowOf(app.getApplication()).getBroadcastIntents().stream()
				.filter(intent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())).collect(Collectors.toList());
		// Two scan broadcasts go out as well: the first carries the provider's content Uri and the
		// second the plain file Uri, in that order.
		assertEquals(2, scans.size());
		assertProviderUri(video, scans.get(0).getData());
		assertEquals(Uri.fromFile(video), scans.get(1).getData());
	}
}
