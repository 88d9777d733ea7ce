package com.elnora.tacticalpad;

import android.content.Context;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

// The device's and the game's part around the activities: an ANDROID_ID, the game's projects folder,
// and the messages that the game receives through the UnityPlayer stand-in.
final class Game {
	static final String DEVICE_ID = "5f2a9c0d11e4b7a3";

	static File device() {
		Context app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		File projects = new File(app.getExternalFilesDir(null), "Documents/Projects");
		projects.mkdirs();
		return projects;
	}

	static List<String> messages() {
		return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	// waits for a message sent from another thread
	static String awaitMessage(String prefix) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			for (String message : messages()) {
				if (message.startsWith(prefix)) {
					return message;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}
}
