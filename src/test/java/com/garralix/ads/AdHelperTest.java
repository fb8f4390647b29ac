/*
 * Checks ad banners, the weighted pool of ad ids with its launcher-app filter and cache, the
 * version-change check and ad placement by orientation, through AdHelper and AdServer under
 * Robolectric. The pool is cached in static state shared by all tests, so setUp clears it before
 * each one. The constant arrays describe the ads by id, and assertBanner and assertPool turn each
 * expectation into pixel and count checks.
 */
package com.garralix.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {
	/**
	 * Parallel arrays indexed by ad id 0 to 6. WEIGHT has an eighth entry for id 7, the in-app ad,
	 * and its sum, 19, is the full pool size.
	 */
	private static final String[] PKG = {"cameraics", "cameraicsplus", "clockjb", "clockjbplus", "camerajbplus", "calculatorjb", "clockics"};
	private static final String[] ICON = {"camera_ics", "camera_ics_plus", "clock_jb", "clock_jb_plus", "camera_jb_plus", "calculator_jb", "clock_ics"};
	private static final int[] COLOR = {0xFF308030, 0xFF009CFF, 0xFF10A020, 0xFF1D80AB, 0xFFF07700, 0xFFDD2260, 0xFF606060};
	private static final int[] WEIGHT = {2, 2, 2, 3, 3, 1, 1, 5};
	private Context ctx;

	@Before
	public void setUp() {
		AdHelper.resetVector();
		ctx = RuntimeEnvironment.getApplication();
	}

	/**
	 * Takes the pixel at (24, 24) as the icon's colour, which assertBanner expects to find at the
	 * centre of the banner's icon.
	 */
	private int assetColor(String icon) throws Exception {
		return BitmapFactory.decodeStream(ctx.getAssets().open("icons/" + icon + ".png")).getPixel(24, 24);
	}

	private void assertBanner(AdResponse r, int type, String url, int color, String icon) throws Exception {
		assertEquals(type, r.type);
		assertEquals(url, r.url);
		Bitmap b = r.adBitmap;
		DisplayMetrics m = ctx.getResources().getDisplayMetrics();
		int w = b.getWidth(), h = b.getHeight();
		// The banner is 320 by 50 dp in pixels with integer division: at xxhdpi, 480 dpi, that is
		// 960 by 150. The icon centre is then (75, 75) and the Play logo centre (885, 75).
		assertEquals(320 * m.densityDpi / 160, w);
		assertEquals(50 * m.densityDpi / 160, h);
		assertEquals(color, b.getPixel(0, 0));
		assertEquals(color, b.getPixel(w - 1, h - 1));
		assertEquals(icon, assetColor(icon), b.getPixel(h / 2, h / 2));
		assertEquals(assetColor("google_play"), b.getPixel(w - h / 2, h / 2));
		// Looks for any pure white pixel in the middle half of the width and the upper half of the
		// height, that is x 240 to 719 and y 0 to 74 at xxhdpi.
		boolean title = false;
		for (int x = w / 4; x < 3 * w / 4 && !title; x++)
			for (int y = 0; y < h / 2 && !title; y++)
				title = b.getPixel(x, y) == 0xFFFFFFFF;
		assertTrue("white title in upper middle", title);
	}

	@Test
	public void bannersCarryAppColourIconTitleAndUrl() throws Exception {
		RuntimeEnvironment.setQualifiers("xxhdpi"); // px != dp, so the density conversion counts
		assertEquals(480, ctx.getResources().getDisplayMetrics().densityDpi);
		for (int id = 0; id < 7; id++)
			assertBanner(AdServer.getAd(ctx, id), AdResponse.TYPE_AD_MARKET,
					"market://details?id=com.garralix." + PKG[id], COLOR[id], ICON[id]);
		assertBanner(AdServer.getAd(ctx, AdServer.APP_NAME_CAMERA_KK), AdResponse.TYPE_AD_INAPP, null, 0xFFFF1111, "camera_kk");
		// An unknown id through AdHelper is expected to give the same in-app banner as
		// APP_NAME_CAMERA_KK.
		assertBanner(AdHelper.getAd(ctx, 99), AdResponse.TYPE_AD_INAPP, null, 0xFFFF1111, "camera_kk");
	}

	/**
	 * Ids up to removedUpTo must be absent and the rest present exactly WEIGHT times, and the size
	 * check catches any id outside 0 to 7. With removedUpTo 2 the pool holds 19 - 6 = 13 entries.
	 */
	private static void assertPool(List<Integer> pool, int removedUpTo) {
		int size = 0;
		for (int id = 0; id < 8; id++) {
			int want = id <= removedUpTo ? 0 : WEIGHT[id];
			assertEquals("id " + id, want, Collections.frequency(pool, id));
			size += want;
		}
		assertEquals(size, pool.size());
	}

	private static void addActivity(ShadowPackageManager spm, String pkg, IntentFilter f) {
		// The class name ends in the filter's category count, A0 for the MAIN filter and A1 for
		// the launcher one. So the launcher filter adds a second activity instead of changing the
		// first.
		ComponentName c = new ComponentName("com.garralix." + pkg, "com.garralix." + pkg + ".A" + f.countCategories());
		spm.addActivityIfNotPresent(c);
		spm.addIntentFilterForActivity(c, f);
	}

	@Test
	public void poolIsWeightedFilteredByLauncherAppsAndCachedUntilReset() {
		assertPool(AdHelper.getVector(), -1); // 19 entries
		ShadowPackageManager spm = shadowOf(ctx.getPackageManager());
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN), launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		for (String p : PKG) addActivity(spm, p, main);
		AdHelper.resetVector();
		assertPool(AdHelper.getFilteredVector(ctx), -1); // installed, but no LAUNCHER activity: still advertised
		for (int i = 0; i < 7; i++) {
			List<Integer> before = new ArrayList<>(AdHelper.getFilteredVector(ctx));
			addActivity(spm, PKG[i], launcher);
			assertEquals(before, AdHelper.getFilteredVector(ctx)); // cached until reset
			AdHelper.resetVector();
			// Launcher filters stay added, so removals accumulate: after app i, only ids above i
			// remain.
			assertPool(AdHelper.getFilteredVector(ctx), i); // in-app entry (7) always stays
		}
	}

	@Test
	public void newerVersionReportedOncePerVersionCodeChange() {
		// No code is stored at first, so the first check reports a newer version and stores the
		// current code, which the test expects to be 1.
		SharedPreferences prefs = ctx.getSharedPreferences("VERSION_CODE", 0);
		assertTrue(AdHelper.checkNewerVersion(ctx));
		assertFalse(AdHelper.checkNewerVersion(ctx));
		assertEquals(1, prefs.getInt("VERSION_CODE", 0));
		// Storing a different code stands for an update, so the next check reports once more and
		// then stays quiet.
		prefs.edit().putInt("VERSION_CODE", 7).commit();
		assertTrue(AdHelper.checkNewerVersion(ctx));
		assertFalse(AdHelper.checkNewerVersion(ctx));
	}

	@Test
	public void adSitsAtBottomExceptInLandscape90() {
		FrameLayout frame = new FrameLayout(ctx);
		ImageView ad = new ImageView(ctx);
		frame.addView(ad, new FrameLayout.LayoutParams(100, 50));
		int bottom = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, top = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		// Setting 90 twice checks that the placement is stable, and 180 after 90 checks that the
		// ad goes back to the bottom.
		int[][] cases = {{0, bottom}, {90, top}, {180, bottom}, {90, top}, {270, bottom}};
		for (int[] c : cases) {
			AdHelper.setAdOrientation(ad, c[0]);
			assertEquals("ori " + c[0], c[1], ((FrameLayout.LayoutParams) ad.getLayoutParams()).gravity);
		}
		// A null view is expected to be ignored without an exception.
		AdHelper.setAdOrientation(null, 90);
	}
}
