/*
 * Tests PebbleUtils' PebbleKit broadcasts and checks. Every message carries the camera watchapp's
 * UUID, and SEND broadcasts carry a transaction id and a JSON dictionary. The Pebble app counts as
 * installed only with a launcher activity, and the autolaunch setting decides which side may start
 * the app.
 */
package com.garralix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.getpebble.android.kit.util.PebbleDictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PebbleUtilsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The last PebbleKit broadcast, checked to target the watchapp. */
	private Intent last(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the most recent broadcast is checked.
		Intent i = sent.get(sent.size() - 1);
		assertEquals("com.getpebble.action.app." + action, i.getAction());
		assertEquals(PebbleUtils.CAMERAKK_UUID, i.getSerializableExtra("uuid"));
		return i;
	}

	private PebbleDictionary sent(int transactionId) throws Exception {
		Intent i = last("SEND");
		assertEquals(transactionId, i.getIntExtra("transaction_id", 0));
		return PebbleDictionary.fromJson(i.getStringExtra("msg_data"));
	}

	private void activity(String pkg, String category) throws Exception {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		pm.installPackage(info);
		ComponentName c = new ComponentName(pkg, pkg + ".Main");
		// Registers a MAIN activity in the given category for pkg.
		pm.addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(category);
		pm.addIntentFilterForActivity(c, f);
	}

	@Test
	public void pebbleAppCountsAsInstalledOnlyWithALauncherActivity() throws Exception {
		assertFalse(PebbleUtils.isPebbleAppInstalled(app));
		activity("com.getpebble.android", Intent.CATEGORY_DEFAULT);
		activity("com.getpebble.android.other", Intent.CATEGORY_LAUNCHER);
		// A non-launcher activity, or a launcher in another package, is not enough.
		assertFalse(PebbleUtils.isPebbleAppInstalled(app));
		activity("com.getpebble.android", Intent.CATEGORY_LAUNCHER);
		assertTrue(PebbleUtils.isPebbleAppInstalled(app));
	}

	@Test
	public void messagesGoToTheWatchapp() throws Exception {
		PebbleUtils.startAppOnPebble(app);
		last("START");
		PebbleUtils.closeAppOnPebble(app);
		last("STOP");

		PebbleUtils.sendRequestPebbleConfig(app);
		// The config request is a single key 36 set to 1, sent with transaction 36.
		PebbleDictionary d = sent(36);
		assertEquals(1, d.size());
		assertEquals(1L, (long) d.getInteger(36));

		// The arguments fill keys 32, 37, 39 and 38 in turn; true adds 31 = 1, and the last
		// argument, 30, becomes the transaction id.
		PebbleUtils.sendConfigData(app, 2, true, 1, 0, 1, 30);
		d = sent(30);
		assertEquals(5, d.size());
		assertEquals(2L, (long) d.getInteger(32));
		assertEquals(1L, (long) d.getInteger(37));
		assertEquals(0L, (long) d.getInteger(39));
		assertEquals(1L, (long) d.getInteger(38));
		assertEquals(1L, (long) d.getInteger(31));
		PebbleUtils.sendConfigData(app, 0, false, 0, 1, 0, 30);
		d = sent(30);
		// With false, key 31 is left out, leaving four entries.
		assertEquals(4, d.size());
		assertFalse(d.contains(31));
		assertEquals(1L, (long) d.getInteger(39));

		PebbleImage img = new PebbleImage();
		for (int i = 0; i < 116; i++)
			img.txArrayFinal[3][i] = (byte) (i * 7 + 1);
		// The chosen row goes under key 0 with the given transaction id.
		PebbleUtils.sendData(app, img, 3, 7);
		d = sent(7);
		assertEquals(1, d.size());
		assertArrayEquals(img.txArrayFinal[3], d.getBytes(0));
		// Without an id the transaction is -1 and the payload is 118 zero bytes, not row 3's
		// contents.
		PebbleUtils.sendData(app, img, 3);
		d = sent(-1);
		assertEquals(1, d.size());
		assertArrayEquals(new byte[118], d.getBytes(0));
	}

	@Test
	public void autolaunchSettingPicksTheSides() {
		String[] values = { null, "yes", "YES", "pebble", "Pebble", "android", "ANDROID", "no", "other" };
		// Matching ignores case: yes or unset allows both sides, pebble only the watch, android
		// only the phone, and anything else neither.
		boolean[][] expected = { { true, true }, { true, true }, { true, true }, { true, false }, { true, false },
				{ false, true }, { false, true }, { false, false }, { false, false } };
		for (int i = 0; i < values.length; i++) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pebble_autolaunch", values[i]).commit();
			// Column 0 is the watch side and column 1 the phone side.
			assertEquals(values[i], expected[i][0], PebbleUtils.pebbleLaunchConfig(app));
			assertEquals(values[i], expected[i][1], PebbleUtils.phoneLaunchConfig(app));
		}
	}
}
