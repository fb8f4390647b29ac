/*
 * Robolectric tests of the PebbleSettings screen: list summaries, the watchapp install flow served
 * over local HTTP, the how-to-use dialog and the feedback mail. A fresh activity is built for each
 * test and destroyed afterwards unless the test already did so. PebbleState, registered under the
 * Pebble app's provider authority, sets how many state columns the install check sees.
 */
package com.garralix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ImageView;

import billing.Billing;

import com.garralix.camerakk.R;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PebbleSettingsTest {

	/** The Pebble app's state provider: its columns, up to the firmware version, or too few. */
	public static class PebbleState extends ContentProvider {
		/**
		 * Sets how many leading columns and values query returns; each test sets it before
		 * clicking install.
		 */
		static int columns;

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			String[] names = { "connected", "appmsg", "datalog", "major", "minor", "point", "tag" };
			MatrixCursor cursor = new MatrixCursor(Arrays.copyOf(names, columns));
			// Values line up with names, so major is 2 and minor is 0.
			cursor.addRow(Arrays.copyOf(new Object[] { 1, 1, 1, 2, 0, 0, "" }, columns));
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private final ActivityController<PebbleSettings> controller =
			Robolectric.buildActivity(PebbleSettings.class).setup();
	private final PebbleSettings settings = controller.get();

	@After
	public void tearDown() {
		// The install test destroys its activity itself to check that serving stops.
		if (!settings.isDestroyed())
			controller.pause().stop().destroy();
		Billing.setOwned(null);
	}

	@SuppressWarnings("deprecation")
	private Preference click(String key) {
		Preference preference = settings.findPreference(key);
		// The listener is invoked directly rather than through a view click.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		return preference;
	}

	@SuppressWarnings("deprecation")
	@Test
	public void listsShowTheirChosenEntryAndFollowChanges() {
		String[] lists = { PebbleSettings.KEY_PEBBLE_AUTOLAUNCH, PebbleSettings.KEY_PEBBLE_TIMER,
				PebbleSettings.KEY_PEBBLE_FLASH_MODES, PebbleSettings.KEY_PEBBLE_PREVIEW_QUALITY,
				PebbleSettings.KEY_PEBBLE_DITHER_QUALITY };
		for (String key : lists) {
			ListPreference list = (ListPreference) settings.findPreference(key);
			assertEquals(key, list.getEntry(), list.getSummary());
		}
		for (String key : new String[] { PebbleSettings.KEY_PEBBLE_VIBRATION, PebbleSettings.KEY_PEBBLE_INSTALL,
				PebbleSettings.KEY_PEBBLE_BACKLIGHT, PebbleSettings.KEY_PEBBLE_ROTATE_VIEWFINDER,
				PebbleSettings.KEY_PEBBLE_DEBUG, PebbleSettings.KEY_PEBBLE_FEEDBACK, PebbleSettings.KEY_PEBBLE_HOW_USE })
			assertNotNull(key, settings.findPreference(key));

		((ListPreference) settings.findPreference(PebbleSettings.KEY_PEBBLE_DITHER_QUALITY)).setValue("3");
		// Idling lets the change listener update the summary.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Best", settings.findPreference(PebbleSettings.KEY_PEBBLE_DITHER_QUALITY).getSummary());

		assertEquals("Pebble settings", settings.getActionBar().getTitle());
		shadowOf(settings).clickMenuItem(android.R.id.home);
		// Home in the action bar finishes the screen.
		assertTrue(settings.isFinishing());
	}

	@Test
	public void installServesTheWatchappUntilTheScreenGoes() throws Exception {
		Robolectric.setupContentProvider(PebbleState.class, "com.getpebble.android.provider");
		PebbleState.columns = 3;
		// With too few columns, install shows the update toast and starts nothing.
		click(PebbleSettings.KEY_PEBBLE_INSTALL);
		assertEquals(settings.getString(R.string.update_watchapp_sdk), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(settings).getNextStartedActivity());

		PebbleState.columns = 7;
		click(PebbleSettings.KEY_PEBBLE_INSTALL);
		// A second click still leaves the server answering.
		click(PebbleSettings.KEY_PEBBLE_INSTALL);
		Intent install = shadowOf(settings).getNextStartedActivity();
		assertEquals("com.getpebble.android.ui.UpdateActivity", install.getComponent().getClassName());
		byte[] served;
		// Any path on port 8082 returns the watchapp asset, and so does the URL given to
		// UpdateActivity.
		try (InputStream in = new URL("http://localhost:8082/any/path").openStream()) {
			served = in.readAllBytes();
		}
		try (InputStream in = settings.getAssets().open(PebbleServer.FILE_PATH)) {
			assertArrayEquals(in.readAllBytes(), served);
		}
		try (InputStream in = new URL(install.getDataString()).openStream()) {
			assertArrayEquals(served, in.readAllBytes());
		}

		// Destroying the screen stops the server, so connecting is refused.
		controller.pause().stop().destroy();
		try {
			new URL(install.getDataString()).openStream();
			fail("still serving");
		} catch (ConnectException e) {
		}
	}

	@Test
	public void howToUseShowsTheImageShrunkToFitUntilTapped() {
		click(PebbleSettings.KEY_PEBBLE_HOW_USE);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ImageView image = dialog.findViewById(R.id.imageview);
		Point screen = new Point();
		settings.getWindowManager().getDefaultDisplay().getSize(screen);
		int w = 600, h = 900;
		// Mirrors the shrink rule: scale 600x900 by 3/4 until both sides fit the screen less 50.
		// On 480x800, 900 > 750 gives 450x675, which is still too wide for 430, and then 337x506
		// fits.
		while (h > screen.y - 50 || w > screen.x - 50) {
			w = w * 3 / 4;
			h = h * 3 / 4;
		}
		assertEquals(w, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(h, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
		assertTrue(dialog.isShowing());
		// Tapping the image dismisses the dialog.
		image.performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void feedbackMailTellsVersionDeviceAndPurchase() {
		// The subject tail is a fixed [1.1], then the SDK level, then the manufacturer and model.
		String device = "[1.1][" + Build.VERSION.SDK_INT + "][" + Build.MANUFACTURER + " " + Build.MODEL + "]";
		click(PebbleSettings.KEY_PEBBLE_FEEDBACK);
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("[PEBBLE CAMERA KK]" + device, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("message/rfc822", mail.getType());

		Billing.setOwned(Billing.REMOVE_ADS);
		click(PebbleSettings.KEY_PEBBLE_FEEDBACK);
		mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Owning the remove-ads purchase adds [B] after the app tag.
		assertEquals("[PEBBLE CAMERA KK][B]" + device, mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
