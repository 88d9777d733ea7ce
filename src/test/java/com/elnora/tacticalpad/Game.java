package com.elnora.tacticalpad;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

// The device's and the game's part around the activities: an ANDROID_ID, the game's projects folder,
// and the messages that the game receives through the UnityPlayer stand-in.
final class Game {
	static final String DEVICE_ID = "5f2a9c0d11e4b7a3";

	static File device() {
		// each test is a new process with new folders: FileProvider's cached roots go
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		// one external storage holds the public folders, as on a device
		ShadowEnvironment.setExternalStorageDirectory(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getParentFile().toPath());
		Context app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		File projects = new File(app.getExternalFilesDir(null), "Documents/Projects");
		projects.mkdirs();
		return projects;
	}

	static List<String> messages() {
		return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	// waits for a line logged from another thread
	static String awaitLog(String tag, String prefix) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
				if (item.msg.startsWith(prefix)) {
					return item.msg;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	static String awaitMessage(String prefix) throws InterruptedException {
		return awaitLog(UnityPlayer.TAG, prefix);
	}
}
