/*
 * Tests PebbleReceiver's launch rule: a ready message from the camera watchapp starts
 * CameraActivity with the pebble extra. No launch happens when the message is malformed, when the
 * autolaunch setting excludes the watch side, or when the activity is already running.
 */
package com.garralix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.camera.CameraActivity;

import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PebbleReceiverTest {

	/** The watchapp's ready message, key 30, as the Pebble app hands it on. */
	public static final String READY = "[{\"key\":30,\"type\":\"int\",\"length\":4,\"value\":1}]";

	private final Application app = RuntimeEnvironment.getApplication();

	/** Delivers a watch message the way the Pebble app does, and returns the activity it started. */
	private Intent receive(UUID uuid, String json) {
		Intent broadcast = new Intent("com.getpebble.action.app.RECEIVE").putExtra("uuid", uuid);
		if (json != null)
			broadcast.putExtra("msg_data", json);
		app.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when the receiver started nothing.
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Writes the autolaunch choice that the receiver reads.
	 */
	private void autolaunch(String value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("pebble_autolaunch", value).commit();
	}

	@After
	public void tearDown() {
		// activityRunning is static and would otherwise leak into other tests.
		PebbleReceiver.activityRunning = false;
	}

	@Test
	public void watchappReadyLaunchesTheCameraInPebbleMode() {
		Intent started = receive(PebbleUtils.CAMERAKK_UUID, READY);
		assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("pebble", false));
	}

	@Test
	public void otherMessagesAndDisabledAutolaunchAreIgnored() {
		assertNull(receive(UUID.randomUUID(), READY));
		assertNull(receive(PebbleUtils.CAMERAKK_UUID, null));
		assertNull(receive(PebbleUtils.CAMERAKK_UUID, "not json"));
		// Only key 30 counts as ready.
		assertNull(receive(PebbleUtils.CAMERAKK_UUID, READY.replace("30", "31")));

		// "android" leaves launching to the phone, so the watch message is ignored; "Pebble"
		// allows it.
		autolaunch("android");
		assertNull(receive(PebbleUtils.CAMERAKK_UUID, READY));
		autolaunch("Pebble");
		assertNotNull(receive(PebbleUtils.CAMERAKK_UUID, READY));

		// A running activity blocks a second launch.
		PebbleReceiver.activityRunning = true;
		assertNull(receive(PebbleUtils.CAMERAKK_UUID, READY));
	}
}
