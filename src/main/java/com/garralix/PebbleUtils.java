/*
 * Static helpers around PebbleKit for the camera watchapp addressed by CAMERAKK_UUID. They check
 * whether the Pebble app is installed, start and close the watchapp, and pack settings or rows of
 * image bytes into PebbleDictionary messages under fixed integer keys. The autolaunch preference,
 * read under PebbleSettings.KEY_PEBBLE_AUTOLAUNCH, decides whether launching applies to the watch,
 * the phone or both. The class holds no state beyond constants.
 */
package com.garralix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class PebbleUtils {

	private final static String PEBBLE_APP = "com.getpebble.android";
	public final static String TAG = "PebbleCameraKK";

	/**
	 * Integer keys under which values are placed in each PebbleDictionary; KEY_ARRAY carries image
	 * bytes and the others carry single int32 values.
	 */
	public static final int KEY_PEBBLE_READY = 30;
	private static final int KEY_TAKE_PICTURE = 31;
	private static final int KEY_SET_FLASH = 32;
	private static final int KEY_SET_VIBRATION = 37;
	private static final int KEY_ARRAY = 0;
	private static final int KEY_REQUEST_CONFIG = 36;
	private static final int KEY_SET_BACKLIGHT = 38;
	private static final int KEY_SET_DEBUG = 39;

	/**
	 * Every PebbleKit call in this class targets the watchapp with this UUID.
	 */
	public static final UUID CAMERAKK_UUID = UUID
			.fromString("48c8ef29-1a4f-4aa6-960b-dfaafb2bfc8f");

	/**
	 * Checks for the Pebble app by scanning launcher activities, so it is found only if it has a
	 * launcher entry; the set removes duplicate package names, and only membership is tested.
	 */
	public static boolean isPebbleAppInstalled(Context context) {

		boolean installed = false;

		HashSet<String> installedApps = new HashSet<String>();

		Intent mainApps = new Intent(Intent.ACTION_MAIN);
		mainApps.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> appList = context.getPackageManager()
				.queryIntentActivities(mainApps, 0);

		for (int i = 0; i < appList.size(); ++i)
			installedApps.add(appList.get(i).activityInfo.packageName);

		if (installedApps.contains(PEBBLE_APP)) {
			installed = true;
		}

		return installed;
	}

	public static void startAppOnPebble(Context context) {
		PebbleKit.startAppOnPebble(context, CAMERAKK_UUID);

	}

	public static void closeAppOnPebble(Context context) {
		PebbleKit.closeAppOnPebble(context, CAMERAKK_UUID);
	}

	public static void sendRequestPebbleConfig(Context context) {
		// The transaction id reuses the key's value 36, so a reply to this request can be matched
		// by that id.
		int transactionId = KEY_REQUEST_CONFIG;
		PebbleDictionary data = new PebbleDictionary();
		data.addInt32(KEY_REQUEST_CONFIG, 1);
		PebbleKit.sendDataToPebbleWithTransactionId(context, CAMERAKK_UUID,
				data, transactionId);
		Log.i(TAG, "Request Pebble config");
	}

	/**
	 * Flash, vibration, debug and backlight are always sent; the take-picture key is added only
	 * when takePicture is true, so its absence means no shot.
	 */
	public final static void sendConfigData(Context context, int flash,
			boolean takePicture, int vibration, int debug, int backlight,
			int transactionId) {
		PebbleDictionary data = new PebbleDictionary();
		data.addInt32(KEY_SET_FLASH, flash);
		data.addInt32(KEY_SET_VIBRATION, vibration);
		data.addInt32(KEY_SET_DEBUG, debug);
		data.addInt32(KEY_SET_BACKLIGHT, backlight);
		if (takePicture)
			data.addInt32(KEY_TAKE_PICTURE, 1);

		PebbleKit.sendDataToPebbleWithTransactionId(context, CAMERAKK_UUID,
				data, transactionId);
	}

	/**
	 * Sends the single row txArrayFinal[rowid]; rowid must lie within that array or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public final static void sendData(Context context, PebbleImage pebbleImage,
			int rowid, int transactionId) {

		PebbleDictionary data = new PebbleDictionary();
		data.addBytes(KEY_ARRAY, pebbleImage.txArrayFinal[rowid]);
		PebbleKit.sendDataToPebbleWithTransactionId(context, CAMERAKK_UUID,
				data, transactionId);
	}

	public final static void sendData(Context context, PebbleImage pebbleImage,
			int transactionId) {

		PebbleDictionary data = new PebbleDictionary();
		byte[] dummy = new byte[118];
		data.addBytes(KEY_ARRAY, dummy);
		PebbleKit.sendDataToPebbleWithTransactionId(context, CAMERAKK_UUID,
				data, -1);
	}

	/**
	 * True for "yes" or "pebble" in any case; a missing preference counts as "yes", so by default
	 * both this and phoneLaunchConfig return true, while "android" makes this false and the phone
	 * one true.
	 */
	public final static boolean pebbleLaunchConfig(Context context) {

		boolean result = false;

		String configPebble = PreferenceManager.getDefaultSharedPreferences(
				context).getString(PebbleSettings.KEY_PEBBLE_AUTOLAUNCH, "yes");

		if ("yes".equalsIgnoreCase(configPebble)
				|| "pebble".equalsIgnoreCase(configPebble)) {
			result = true;
		}

		return result;
	}

	/**
	 * Mirror of pebbleLaunchConfig: true for "yes" or "android", so a stored "pebble" makes this
	 * false.
	 */
	public final static boolean phoneLaunchConfig(Context context) {

		boolean result = false;
		String configPhone = PreferenceManager.getDefaultSharedPreferences(
				context).getString(PebbleSettings.KEY_PEBBLE_AUTOLAUNCH, "yes");

		if ("yes".equalsIgnoreCase(configPhone)
				|| "android".equalsIgnoreCase(configPhone)) {
			result = true;
		}

		return result;
	}
}
