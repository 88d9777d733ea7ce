package com.elnora.tacticalpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.vending.licensing.FileObfuscator;
import com.google.android.vending.licensing.TacticalPadPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	private static final String FIRST_EXEC = Integer.toString(FileObfuscator.FIRST_EXEC);
	private static final String LICENSE_STATUS = Integer.toString(FileObfuscator.LICENSE_STATUS);
	private final Context app = RuntimeEnvironment.getApplication();

	// the policy's state is static, as in an app's process; each test is a new process here
	@Before
	public void newProcess() {
		ReflectionHelpers.setStaticField(TacticalPadPolicy.class, "mFileObfuscator", null);
		ReflectionHelpers.setStaticField(TacticalPadPolicy.class, "mRefundPeriod", false);
		ReflectionHelpers.setStaticField(TacticalPadPolicy.class, "mContext", null);
		Game.device();
	}

	private FileObfuscator state() {
		// Opened with the same values that the activity passes, so it reads what the policy wrote;
		// loadValues has to run before any getString.
		FileObfuscator state = new FileObfuscator(TacticalPadUtils.SALT, app.getPackageName(), Game.DEVICE_ID, app);
		state.loadValues();
		return state;
	}

	@Test
	public void firstRunIsLicensedWithinTrialAndStoresEncryptedState() {
		// Before any activity has run, the reset policy reports RETRY.
		assertEquals(TacticalPadPolicy.RETRY, TacticalPadPolicy.getLicenseStatus());
		long before = System.currentTimeMillis();
		Robolectric.buildActivity(TacticalPadAndroidActivity.class).setup();
		assertEquals(TacticalPadPolicy.LICENSED, TacticalPadPolicy.getLicenseStatus());

		FileObfuscator state = state();
		// The first run stores its start time, which is no earlier than the moment taken just
		// before launch.
		assertTrue(Long.parseLong(state.getString(FIRST_EXEC, "0")) >= before);
		// The status reported is LICENSED during the trial, yet the stored status is NOT_LICENSED.
		assertEquals(Integer.toString(TacticalPadPolicy.NOT_LICENSED), state.getString(LICENSE_STATUS, ""));
	}

	@Test
	public void afterTheTrialTheRefusedServerAnswerStands() {
		// every value filled, as the policy writes it at a first run
		String eightDaysAgo = Long.toString(System.currentTimeMillis() - 8 * TacticalPadPolicy.MILLISECS_PER_HOUR * 24);
		FileObfuscator old = state();
		old.putString(FIRST_EXEC, eightDaysAgo);
		old.putString(Integer.toString(FileObfuscator.INDEX), "3");
		old.putString(LICENSE_STATUS, Integer.toString(TacticalPadPolicy.NOT_LICENSED));
		old.putString(Integer.toString(FileObfuscator.LICENSE_DATE), eightDaysAgo);
		// commit writes these values to the file before the activity's policy reads it.
		old.commit();

		Robolectric.buildActivity(TacticalPadAndroidActivity.class).setup().pause().stop().destroy();
		assertEquals(TacticalPadPolicy.NOT_LICENSED, TacticalPadPolicy.getLicenseStatus());
	}

	@Test
	public void deviceIdGoesToTheMainCamera() {
		Robolectric.buildActivity(TacticalPadAndroidActivity.class).setup();
		// The effect checked here is the message that this call sends.
		TacticalPadPolicy.getDeviceId();
		// Starting the activity sends no message itself; the one message comes from getDeviceId.
		assertEquals(Arrays.asList("Main Camera.DeviceIdMessage(" + Game.DEVICE_ID + ")"), Game.messages());
	}
}
