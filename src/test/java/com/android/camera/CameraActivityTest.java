/*
 * Robolectric tests of CameraActivity. They cover a whole Pebble session from the launch message
 * through config, a frame's first rows and pause. They also check how Pebble mode is chosen, and
 * the ad banner with its clicks and the settings menu. Broadcasts to the Pebble app are read from
 * the shadow application and cleared on each read, so every check sees only what the last step
 * sent.
 */
package com.android.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import billing.Billing;

import com.garralix.PebbleImage;
import com.garralix.PebbleReceiver;
import static com.garralix.PebbleReceiverTest.READY;
import com.garralix.PebbleSettings;
import com.garralix.PebbleUtils;
import com.garralix.ads.AdServer;
import com.garralix.camerakk.R;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Ownership and activityRunning are static, so they are reset to keep the tests
		// independent.
		Billing.setOwned(null);
		PebbleReceiver.activityRunning = false;
	}

	/**
	 * The inbound broadcast is cleared from the recorded list before idling, so sent() later sees
	 * only the activity's replies; idling runs the receivers.
	 */
	private void deliver(Intent broadcast) {
		app.sendBroadcast(broadcast.putExtra("uuid", PebbleUtils.CAMERAKK_UUID));
		shadowOf(app).clearBroadcastIntents();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The broadcasts sent to the Pebble app since the last call. */
	private List<Intent> sent() {
		List<Intent> intents = shadowOf(app).getBroadcastIntents();
		// The copy outlives the clear below.
		List<Intent> copy = Arrays.asList(intents.toArray(new Intent[0]));
		shadowOf(app).clearBroadcastIntents();
		return copy;
	}

	private static PebbleDictionary data(Intent intent) throws JSONException {
		return PebbleDictionary.fromJson(intent.getStringExtra("msg_data"));
	}

	@Test
	public void watchDrivesTheViewfinderRowByRow() throws Exception {
		// The watchapp's ready message reaches the manifest's receiver, which starts the camera.
		deliver(new Intent("com.getpebble.action.app.RECEIVE").putExtra("msg_data", READY));
		// The activity is built from the intent the receiver started, so it carries the pebble
		// extra.
		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		List<Intent> start = sent();
		assertEquals("com.getpebble.action.app.START", start.get(0).getAction());
		// The second broadcast is the config request, keyed 36.
		assertTrue(data(start.get(1)).contains(36));

		deliver(new Intent("com.getpebble.action.app.RECEIVE").putExtra("transaction_id", 5)
				.putExtra("msg_data", READY));
		List<Intent> config = sent();
		// The first reply is the ack echoing transaction 5; the second carries the settings.
		assertEquals(5, config.get(0).getIntExtra("transaction_id", -1));
		PebbleDictionary settings = data(config.get(1));
		assertEquals(PebbleImage.FLASH_AUTO, settings.getInteger(32).intValue());
		assertEquals(1, settings.getInteger(37).intValue());
		// Defaults: flash mode FLASH_AUTO under 32, vibration on under 37, and no key 31.
		assertFalse(settings.contains(31));

		// A white frame: its first row holds twelve all-white tiles.
		Camera camera = ReflectionHelpers.getField(controller.get(), "camera");
		// An NV21 640x480 frame holds 307200 luma bytes and then half as many chroma bytes; luma
		// 255 with neutral chroma 128 decodes to white.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		Arrays.fill(frame, 0, 640 * 480, (byte) 255);
		shadowOf(camera).invokePreviewCallback(frame);
		// The second frame is dropped because row 0 still awaits its ack.
		shadowOf(camera).invokePreviewCallback(frame);
		List<Intent> rows = sent();
		assertEquals(1, rows.size());
		assertEquals(0, rows.get(0).getIntExtra("transaction_id", -1));
		byte[] row = data(rows.get(0)).getBytes(0);
		// The low nibble counts 12 tiles and the final bit is clear; with no vectors the tile
		// bitmaps start at byte 16, and a white bitmap row is 0xFF, read as -1.
		assertEquals(12, row[0]);
		assertEquals(-1, row[16]);

		// Acking transaction 0 sends row 1 with transaction id 1.
		deliver(new Intent("com.getpebble.action.app.RECEIVE_ACK").putExtra("transaction_id", 0));
		assertEquals(1, sent().get(0).getIntExtra("transaction_id", -1));

		controller.pause();
		assertEquals("com.getpebble.action.app.STOP", sent().get(0).getAction());
	}

	@Test
	public void pebbleModeNeedsTheExtraOrTheInstalledPebbleApp() {
		// Without the extra or the Pebble app, no PebbleKit broadcast is sent at all.
		Robolectric.buildActivity(CameraActivity.class).setup().pause();
		assertTrue(sent().isEmpty());

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.getpebble.android";
		// A launcher activity for the Pebble package, with autolaunch unset, is enough for Pebble
		// mode.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
		Robolectric.buildActivity(CameraActivity.class).setup();
		assertEquals("com.getpebble.action.app.START", sent().get(0).getAction());
	}

	@Test
	public void bannerShowsUntilAdsAreRemovedAndOpensItsAd() {
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		ImageView banner = activity.findViewById(R.id.ad);
		assertNotNull(((BitmapDrawable) banner.getDrawable()).getBitmap());
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
				((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

		ReflectionHelpers.setField(activity, "ad", AdServer.getAd(activity, AdServer.APP_NAME_CLOCK_JB));
		// A market ad opens its market link.
		banner.performClick();
		assertEquals("market://details?id=com.garralix.clockjb",
				shadowOf(activity).getNextStartedActivity().getDataString());
		ReflectionHelpers.setField(activity, "ad", AdServer.getAd(activity, AdServer.APP_NAME_CAMERA_KK));
		// The app's own ad starts no activity, and ads stay on.
		banner.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(android.util.Features.hasAds(activity));

		shadowOf(activity).clickMenuItem(R.id.settings);
		assertEquals(PebbleSettings.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Once the purchase is owned, a new activity leaves the banner without an image.
		Billing.setOwned(Billing.REMOVE_ADS);
		activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		assertNull(((ImageView) activity.findViewById(R.id.ad)).getDrawable());
	}
}
