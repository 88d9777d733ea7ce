package com.elnora.tacticalpad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/*
 * The start: Robolectric stands for Android and launches an activity through its lifecycle, then
 * prints what the game received.
 *   mvn -q test -Dtest=Launch [-Dactivity=com.elnora.tacticalpadintlite.CustomActivity] [-Dopen=path/to/file.pej2]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		Game.device();
		Class<? extends Activity> activity = Class.forName(
				System.getProperty("activity", TacticalPadAndroidActivity.class.getName())).asSubclass(Activity.class);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		String open = System.getProperty("open");
		if (open != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(open).getAbsoluteFile()));
		}
		Robolectric.buildActivity(activity, intent).create().start().resume().pause().stop().destroy();
		for (String message : Game.messages()) {
			System.out.println("UnityPlayer received: " + message);
		}
	}
}
