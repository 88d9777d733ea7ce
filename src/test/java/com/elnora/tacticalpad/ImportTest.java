/*
 * Tests how the three activities import a project opened through an ACTION_VIEW intent. The Uri
 * can be a file, a content Uri from an e-mail app's provider, or a tacticalpad Uri that goes
 * straight to the game. An imported project is copied into the projects folder that Game.device
 * makes, or into the app's internal Documents/Projects when that folder is missing. The game
 * learns the copy's path through an AndroidImportManager message. A name already taken gets "(n)"
 * before the extension, counting from 1.
 */
package com.elnora.tacticalpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
	private static final List<Class<? extends Activity>> ACTIVITIES = Arrays.asList(TacticalPadAndroidActivity.class,
			com.elnora.tacticalpadintlite.CustomActivity.class, com.elnora.tacticalpadfutsalpro.CustomActivity.class);
	/**
	 * Every imported copy is compared byte for byte with this content.
	 */
	private static final byte[] PROJECT = "{\"team\":\"blue\",\"players\":11}".getBytes(StandardCharsets.UTF_8);

	// an e-mail app's attachment provider; only paths starting with /named report a display name
	public static class Attachments extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			boolean named = uri.getPath().startsWith("/named");
			// The cursor has a single column, DISPLAY_NAME for /named paths and SIZE otherwise, so
			// an unnamed attachment returns a row that holds no name column.
			MatrixCursor cursor = new MatrixCursor(new String[] { named ? OpenableColumns.DISPLAY_NAME : OpenableColumns.SIZE });
			cursor.addRow(new Object[] { named ? "Corner kick.pej2" : PROJECT.length });
			return cursor;
		}
		/**
		 * The import only queries the provider; the other operations return null or zero.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * The file Uri carries the name, so the imported copy is named after this cache file.
	 */
	private static Uri projectFile(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), PROJECT);
		return Uri.fromFile(file);
	}

	private static Uri attachment(String path) {
		// The provider answers the name query under the mail.attachments authority, while the
		// content comes from the resolver's registered stream, so reading this Uri yields PROJECT.
		Robolectric.setupContentProvider(Attachments.class, "mail.attachments");
		Uri uri = Uri.parse("content://mail.attachments" + path);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(PROJECT));
		return uri;
	}

	private static ActivityController<? extends Activity> open(Class<? extends Activity> activity, Uri uri) {
		// setup runs create, start, resume and visible, so the intent has been handled by the time
		// this returns.
		return Robolectric.buildActivity(activity, new Intent(Intent.ACTION_VIEW, uri)).setup();
	}

	private static void assertImported(File expected) throws Exception {
		// Both the message with the destination path and the copied bytes must match.
		assertTrue(Game.messages().contains("AndroidImportManager.AndroidProjectImported(" + expected.getPath() + ")"));
		assertArrayEquals(PROJECT, Files.readAllBytes(expected.toPath()));
	}

	@Test
	public void startSetsPackageAndLicenceAndEndsCleanly() {
		Game.device();
		ActivityController<TacticalPadAndroidActivity> app = Robolectric.buildActivity(TacticalPadAndroidActivity.class).setup();
		assertEquals("com.elnora.tacticalpad", TacticalPadAndroidActivity.PACKAGE_NAME);
		assertFalse(TacticalPadAndroidActivity.mIsDebug);
		// A file named after the ANDROID_ID, which TacticalPadUtils hands to the licence policy,
		// exists in the external files folder after start.
		assertTrue(new File(app.get().getExternalFilesDir(null), Game.DEVICE_ID).isFile());
		app.pause().stop().destroy();
		// A launch without a view intent sends the game no message, all the way to destroy.
		assertEquals(Collections.emptyList(), Game.messages());
	}

	@Test
	public void fileImportAndNewIntentTakeFreeNames() throws Exception {
		File projects = Game.device();
		Uri uri = projectFile("Attack 4-3-3.pej2");
		ActivityController<? extends Activity> app = open(TacticalPadAndroidActivity.class, uri);
		// The first import keeps the source file's name.
		assertImported(new File(projects, "Attack 4-3-3.pej2"));

		// The same Uri again finds the name taken, so the copies become "(1)" and then "(2)".
		app.newIntent(new Intent(Intent.ACTION_VIEW, uri)).pause().resume();
		assertImported(new File(projects, "Attack 4-3-3(1).pej2"));
		app.newIntent(new Intent(Intent.ACTION_VIEW, uri)).pause().resume();
		assertImported(new File(projects, "Attack 4-3-3(2).pej2"));
	}

	@Test
	public void importMakesTheInternalFolderWithoutProjectsFolder() throws Exception {
		for (int i = 0; i < ACTIVITIES.size(); i++) {
			// File.delete removes only an empty folder; the copies in this loop go to the internal
			// folder, so the projects folder stays empty and the import has to fall back.
			Game.device().delete();
			File internal = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Documents/Projects");
			// Removed as well, so the import must create the internal folder itself.
			internal.delete();
			open(ACTIVITIES.get(i), projectFile("drill" + i + ".pej2"));
			assertImported(new File(internal, "drill" + i + ".pej2"));
			// Deleting the copy leaves the internal folder empty, so the next pass's delete can
			// remove it.
			new File(internal, "drill" + i + ".pej2").delete();
		}
	}

	@Test
	public void freeNamesPastTheTenthCopyAndWithoutExtension() throws Exception {
		for (Class<? extends Activity> activity : ACTIVITIES) {
			File projects = Game.device();
			// The projects folder carries over between passes, so each activity starts by emptying
			// it.
			for (File old : projects.listFiles()) {
				old.delete();
			}
			Uri uri = projectFile("drill.pej2");
			ActivityController<? extends Activity> app = open(activity, uri);
			// Together with the first open these are twelve imports of drill.pej2, from drill.pej2
			// through drill(11).pej2, so the counter reaches two digits.
			for (int copy = 1; copy <= 11; copy++) {
				app.newIntent(new Intent(Intent.ACTION_VIEW, uri));
			}
			app.pause().resume();
			assertImported(new File(projects, "drill(11).pej2"));
			if (activity != TacticalPadAndroidActivity.class) {
				// the editions' copies take names without an extension too
				Uri plain = projectFile("notes");
				// Two imports of a name without an extension: the first keeps "notes" and the
				// second has "(1)" appended at the end.
				app.newIntent(new Intent(Intent.ACTION_VIEW, plain)).newIntent(new Intent(Intent.ACTION_VIEW, plain)).pause().resume();
				assertImported(new File(projects, "notes(1)"));
			}
		}
	}

	@Test
	public void emailAttachmentTakesDisplayNameElseDefaultName() throws Exception {
		File projects = Game.device();
		// The display name that the provider's query returns becomes the file name.
		open(TacticalPadAndroidActivity.class, attachment("/named/7"));
		assertImported(new File(projects, "Corner kick.pej2"));

		open(TacticalPadAndroidActivity.class, attachment("/unnamed/8"));
		// Without a DISPLAY_NAME column the import falls back to email.pej2.
		assertImported(new File(projects, "email.pej2"));
	}

	@Test
	public void emailAttachmentWithoutProviderIsAttached() throws Exception {
		File projects = Game.device();
		// No provider is set up for this authority, so the name query finds none; the content
		// still reads from the registered stream, and the copy is named attached.pej2.
		Uri uri = Uri.parse("content://gone.provider/1");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(PROJECT));
		open(TacticalPadAndroidActivity.class, uri);
		assertImported(new File(projects, "attached.pej2"));
	}

	@Test
	public void tacticalpadUriIsHandedToTheGame() {
		Game.device();
		open(TacticalPadAndroidActivity.class, Uri.parse("tacticalpad://board?id=42"));
		// A tacticalpad Uri is not copied; its text goes to the game as a UriScheme message, and
		// that is the only message.
		assertEquals(Arrays.asList("AndroidImportManager.UriScheme(tacticalpad://board?id=42)"), Game.messages());
	}

	@Test
	public void customActivitiesImportFilesAndAttachments() throws Exception {
		// subList(1, 3) picks the two edition activities.
		for (Class<? extends Activity> activity : ACTIVITIES.subList(1, 3)) {
			File projects = Game.device();
			for (File old : projects.listFiles()) {
				old.delete();
			}
			// The editions keep the .pef2 extension as given.
			Uri uri = projectFile("set piece.pef2");
			ActivityController<? extends Activity> app = open(activity, uri);
			assertImported(new File(projects, "set piece.pef2"));
			app.newIntent(new Intent(Intent.ACTION_VIEW, uri)).pause().resume();
			assertImported(new File(projects, "set piece(1).pef2"));

			// The path sits under /named, so the provider reports the same display name for each
			// activity.
			open(activity, attachment("/named/" + activity.getName()));
			assertImported(new File(projects, "Corner kick.pej2"));
			// The editions send no UriScheme message for any of these file or attachment intents.
			assertFalse(Game.messages().toString().contains("UriScheme"));
		}
	}
}
