package com.elnora.tacticalpad;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.TacticalPadPolicy;

// Starts the licence check when the app starts and ends the checker when it is destroyed.
public class TacticalPadUtils {

	// encrypts the local licence state file only
	static final byte[] SALT = new byte[] { 87, -12, 33, 101, -64, 9, 55, -118, 24, 72, -3, 46, 119, -90, 15, 61, -27, 80, 3, -101 };

	private LicenseChecker mChecker;

	public TacticalPadUtils(Activity activity) {
		String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		TacticalPadPolicy policy = new TacticalPadPolicy(SALT, activity.getPackageName(), deviceId, activity);
		mChecker = new LicenseChecker(policy);
		Log.i("TacticalPad", "licence check: " + mChecker.checkAccess());
	}

	public void onDestroy() {
		mChecker.onDestroy();
	}
}
