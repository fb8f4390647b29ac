/*
 * Preference screen for the watch-related settings, loaded from the pebble_settings XML, which
 * wires three clickable entries: installing the watchapp, a how-to-use image dialog and a feedback
 * email. Installing starts PebbleServer through ServerRunner and hands a localhost URL to the
 * Pebble app, and onDestroy stops that server again. Between onResume and onPause it sets
 * PebbleReceiver.activityRunning and listens for preference changes, so each change rewrites the
 * list summaries through refresh.
 */
package com.garralix;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Features;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.getpebble.android.kit.PebbleKit;
import com.garralix.camerakk.R;
import com.garralix.webserver.ServerRunner;

import java.io.IOException;
import java.io.InputStream;

public class PebbleSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * These keys are passed to findPreference below, so each one looked up must exist in the XML
	 * or the lookup returns null and the next call throws; KEY_PEBBLE_AUTOLAUNCH is also read by
	 * PebbleUtils.
	 */
	public static final String KEY_PEBBLE_AUTOLAUNCH = "pebble_autolaunch";
	public static final String KEY_PEBBLE_TIMER = "pebble_timer";
	public static final String KEY_PEBBLE_PREVIEW_QUALITY = "pebble_preview_quality";
	public static final String KEY_PEBBLE_VIBRATION = "pebble_vibration";
	public static final String KEY_PEBBLE_INSTALL = "pebble_install";
	public static final String KEY_PEBBLE_BACKLIGHT = "pebble_backlight_led";
	public static final String KEY_PEBBLE_ROTATE_VIEWFINDER = "pebble_rotate_viewfinder";
	public static final String KEY_PEBBLE_FLASH_MODES = "pebble_flash_modes";
	public static final String KEY_PEBBLE_DEBUG = "pebble_debug";
	public static final String KEY_PEBBLE_FEEDBACK = "pebble_feedback";
	public static final String KEY_PEBBLE_HOW_USE = "pebble_how_use";
	public static final String KEY_PEBBLE_DITHER_QUALITY = "pebble_dither_quality";

	/**
	 * Package and activity name that the install intent is addressed to; if they are not
	 * installed, startActivity throws ActivityNotFoundException.
	 */
	private static final String PEBBLE_LAUNCH_COMPONENT = "com.getpebble.android";
	private static final String PEBBLE_LAUNCH_ACTIVITY = "com.getpebble.android.ui.UpdateActivity";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be inflated before any findPreference call below, or every lookup
		// returns null.
		addPreferencesFromResource(R.xml.pebble_settings);
		Preference installWatchapp = getPreferenceScreen()
				.getPreferenceManager().findPreference(KEY_PEBBLE_INSTALL);
		installWatchapp
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						// Set when the firmware query below throws; the query's result is
						// discarded, so it serves only as a probe of the installed PebbleKit
						// support.
						boolean oldVersion = false;

						// check sdk version
						try {
							PebbleKit.getWatchFWVersion(getApplicationContext());
						} catch (Exception e) {
							oldVersion = true;

						}

						if (oldVersion) {
							{
								Toast t = Toast.makeText(
										PebbleSettings.this,
										getString(R.string.update_watchapp_sdk),
										Toast.LENGTH_LONG);
								t.show();
							}
						} else {
							// Assigned before the server starts. The URL below is on localhost, so
							// the install works only while this server listens on WEBSERVER_PORT.
							PebbleServer.appContext = getApplicationContext();
							// The server keeps running after this click and is stopped only in
							// onDestroy.
							ServerRunner.run(PebbleServer.class);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri
									.parse("http://localhost:" + PebbleServer.WEBSERVER_PORT + "/" + PebbleServer.FILE_PATH));
							// The explicit class name sends the URL to that Pebble app activity
							// instead of letting the system pick a browser.
							intent.setClassName(PEBBLE_LAUNCH_COMPONENT,
									PEBBLE_LAUNCH_ACTIVITY);
							startActivity(intent);
						}
						return true;
					}
				});

		Preference howUse = getPreferenceScreen().getPreferenceManager()
				.findPreference(KEY_PEBBLE_HOW_USE);
		howUse.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				showHowToUse(PebbleSettings.this);
				return true;
			}
		});

		Preference email = getPreferenceScreen().getPreferenceManager()
				.findPreference(KEY_PEBBLE_FEEDBACK);
		email.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				PackageManager pm = getPackageManager();
				// Both default to empty so the subject still builds when the package lookup fails.
				String versionName = "";
				String free = "";
				try {
					PackageInfo info = pm.getPackageInfo(getPackageName(),
							PackageManager.GET_META_DATA);
					versionName = info.versionName;
					pm.getInstallerPackageName(getPackageName());

					// The "[B]" tag is added only when Features.hasAds returns false; otherwise
					// free stays empty.
					if (!Features.hasAds(PebbleSettings.this)) {
						free = "[B]";
					}

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				Intent it = new Intent(Intent.ACTION_SEND);
				String[] tos = { getString(R.string.settings_info_feedback_email) };
				it.putExtra(Intent.EXTRA_EMAIL, tos);
				// For versionName 1.2 on SDK 19 with no ads, the subject reads "[PEBBLE CAMERA
				// KK][B][1.2][19][Maker Model]".
				it.putExtra(
						Intent.EXTRA_SUBJECT,
						"[PEBBLE CAMERA KK]" + free + "[" + versionName + "]["
								+ Build.VERSION.SDK_INT + "]["
								+ Build.MANUFACTURER + " " + Build.MODEL + "]");
				// The message/rfc822 type limits the chooser to apps that handle email.
				it.setType("message/rfc822");
				startActivity(Intent.createChooser(
						it,
						getString(R.string.settings_info_feedback_choose_email)));

				return true;
			}
		});

		// Shows the home icon so a tap on it reaches the android.R.id.home case in
		// onOptionsItemSelected.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getResources().getString(R.string.pref_pebble_title));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The server is stopped here rather than in onPause because the install intent brings
		// another activity to the front, which pauses this one while the Pebble app still needs
		// the server.
		ServerRunner.stopInstance();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// The home icon behaves like the back key and closes this screen.
		case android.R.id.home:

			onBackPressed();
			return true;

		}

		return super.onOptionsItemSelected(item);

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();

		// The static flag is true only while this screen sits between onResume and onPause.
		PebbleReceiver.activityRunning = true;
		// Summaries are rewritten before the listener is registered, so values changed while
		// paused show up at once.
		refresh();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

	}

	@SuppressWarnings("deprecation")
	private void refresh() {
		// Each summary shows the readable entry for the stored value; getEntry returns null when
		// the stored value matches no entry, which leaves the summary blank.
		ListPreference autolaunch = (ListPreference) findPreference(KEY_PEBBLE_AUTOLAUNCH);
		autolaunch.setSummary(autolaunch.getEntry());
		ListPreference timer = (ListPreference) findPreference(KEY_PEBBLE_TIMER);
		timer.setSummary(timer.getEntry());
		ListPreference fmodes = (ListPreference) findPreference(KEY_PEBBLE_FLASH_MODES);
		fmodes.setSummary(fmodes.getEntry());
		ListPreference pqual = (ListPreference) findPreference(KEY_PEBBLE_PREVIEW_QUALITY);
		pqual.setSummary(pqual.getEntry());
		ListPreference dithq = (ListPreference) findPreference(KEY_PEBBLE_DITHER_QUALITY);
		dithq.setSummary(dithq.getEntry());

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		PebbleReceiver.activityRunning = false;
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Any key change rewrites all five summaries, not just the one that changed.
		refresh();

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showHowToUse(Activity activity) {

		Display display = activity.getWindowManager().getDefaultDisplay();

		Point size = new Point();
		// Fills size with the default display's width and height in pixels.
		display.getSize(size);

		int width = size.x;
		int height = size.y;

		InputStream is = getResources().openRawResource(R.raw.how_to_use);

		Bitmap mutableBitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		int bitmapw = mutableBitmap.getWidth();
		int bitmaph = mutableBitmap.getHeight();

		// Integer division shrinks both sides by a quarter per pass until each is at least 50 px
		// inside the screen. For a 1000x800 image on a 720x1280 screen, the width limit is 670, so
		// it goes 1000x800, then 750x600, then 562x450, and stops.
		while (bitmaph > (height - 50) || bitmapw > (width - 50)) { // shrink until
																	// it fits the screen
			bitmaph = bitmaph * 3 / 4;
			bitmapw = bitmapw * 3 / 4;
		}

		// Passing false turns off filtering when scaling.
		mutableBitmap = Bitmap.createScaledBitmap(mutableBitmap, bitmapw,
				bitmaph, false);

		final BitmapDrawable bd = new BitmapDrawable(activity.getResources(),
				mutableBitmap);

		final Dialog dialog = new Dialog(activity);
		// requestWindowFeature must come before setContentView, or Android throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.how_use_popup);

		// Tapping outside the dialog or on the image (below) both close it.
		dialog.setCanceledOnTouchOutside(true);

		final ImageView imageView = (ImageView) dialog
				.findViewById(R.id.imageview);

		imageView.setImageDrawable(bd);
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// A null background drops the dialog's default frame so only the image is drawn.
		dialog.getWindow().setBackgroundDrawable(null);

		dialog.show();
	}

}
