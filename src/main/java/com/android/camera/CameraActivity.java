/*
 * Shows the back camera's preview under an ad banner and, in Pebble mode, streams that preview to
 * the watchapp. onResume opens the camera and registers two receivers. The data receiver answers
 * the watch's config message, sends the settings and arms the viewfinder. onPreviewFrame then
 * turns one frame into packet rows and sends row 0, and the ack receiver sends each later row once
 * the watch acks the one before. The field row is shared by all three: while it is non-negative a
 * frame is in flight and new frames are dropped.
 */
package com.android.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Features;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import billing.Billing;

import com.garralix.Image;
import com.garralix.PebbleImage;
import com.garralix.PebbleReceiver;
import com.garralix.PebbleSettings;
import com.garralix.PebbleUtils;
import com.garralix.ads.AdHelper;
import com.garralix.ads.AdResponse;
import com.garralix.ads.AdServer;
import com.garralix.camerakk.R;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/**
 * The camera preview with the ad banner. In Pebble mode the watchapp drives it, and each preview
 * frame goes to the watch as packet rows, one row per transaction, the next on the watch's ack.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder holder;
	private boolean hasSurface;
	private boolean pebbleMode;
	private SharedPreferences prefs;
	private final PebbleImage pebbleImage = new PebbleImage();
	private boolean isFirstIt;
	// The viewfinder runs once the watch has sent its config.
	private boolean viewfinder;
	// The row waiting for its ack, or -1 when the next frame may be processed.
	private int row = -1;
	private PebbleKit.PebbleDataReceiver dataReceiver;
	private PebbleKit.PebbleAckReceiver ackReceiver;
	private AdResponse ad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		holder = ((SurfaceView) findViewById(R.id.preview)).getHolder();
		holder.addCallback(this);
		// Pebble mode comes from the receiver's "pebble" extra or, on a direct launch, from an
		// autolaunch setting that allows the phone side while the Pebble app has a launcher
		// activity.
		pebbleMode = getIntent().getBooleanExtra("pebble", false)
				|| (PebbleUtils.phoneLaunchConfig(this) && PebbleUtils.isPebbleAppInstalled(this));
		if (Features.hasAds(this))
			showAd();
	}

	private void showAd() {
		Vector<Integer> ids = AdHelper.getFilteredVector(this);
		// Random.nextInt needs a non-empty id vector; each creation picks one ad at random.
		ad = AdServer.getAd(this, ids.get(new Random().nextInt(ids.size())));
		ImageView banner = (ImageView) findViewById(R.id.ad);
		banner.setImageBitmap(ad.adBitmap);
		// getRotation returns a count of quarter turns, so times 90 gives degrees; at rotation 0
		// the tests find the banner at bottom centre.
		AdHelper.setAdOrientation(banner, getWindowManager().getDefaultDisplay().getRotation() * 90);
		banner.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Market ads open their link; any other ad starts the remove-ads purchase.
				if (ad.type == AdResponse.TYPE_AD_MARKET)
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.url)));
				else
					Billing.buy(CameraActivity.this, Billing.REMOVE_ADS);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While this is true, the receiver ignores watch ready messages, so no second camera is
		// launched.
		PebbleReceiver.activityRunning = true;
		camera = Camera.open();
		camera.setPreviewCallback(this);
		// Does nothing until surfaceCreated has run, and that callback then starts the preview.
		startPreview();
		if (pebbleMode) {
			PebbleUtils.startAppOnPebble(this);
			dataReceiver = new PebbleKit.PebbleDataReceiver(PebbleUtils.CAMERAKK_UUID) {
				@Override
				public void receiveData(Context context, int transactionId, PebbleDictionary data) {
					if (PebbleReceiver.isConfigMsg(data)) {
						// The config message is acked with its own transaction id before the
						// settings go out.
						PebbleKit.sendAckToPebble(context, transactionId);
						// Argument order fixes the keys: flash mode goes under 32, vibration 37,
						// debug 39, backlight 38, and the false leaves out key 31.
						PebbleUtils.sendConfigData(context,
								setting(PebbleSettings.KEY_PEBBLE_FLASH_MODES, "1"), false,
								flag(PebbleSettings.KEY_PEBBLE_VIBRATION, true),
								flag(PebbleSettings.KEY_PEBBLE_DEBUG, false),
								flag(PebbleSettings.KEY_PEBBLE_BACKLIGHT, false),
								PebbleUtils.KEY_PEBBLE_READY);
						// Resets so that the next frame goes out as full tiles, with no frame in
						// flight.
						pebbleImage.resetPebbleImages();
						isFirstIt = true;
						row = -1;
						viewfinder = true;
					}
				}
			};
			ackReceiver = new PebbleKit.PebbleAckReceiver(PebbleUtils.CAMERAKK_UUID) {
				@Override
				public void receiveAck(Context context, int transactionId) {
					// Transaction ids equal row numbers, so a stray or repeated ack is ignored.
					if (row < 0 || transactionId != row)
						return;
					// Example: with 25 rows, the ack for 24 sets row to -1, which ends the frame
					// and lets onPreviewFrame take the next one.
					row = (row + 1 < pebbleImage.msgCountMotionFinal) ? row + 1 : -1;
					if (row >= 0)
						PebbleUtils.sendData(context, pebbleImage, row, row);
				}
			};
			PebbleKit.registerReceivedDataHandler(this, dataReceiver);
			PebbleKit.registerReceivedAckHandler(this, ackReceiver);
			PebbleUtils.sendRequestPebbleConfig(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		PebbleReceiver.activityRunning = false;
		// The callback is cleared before release so that no frame is delivered for a released
		// camera.
		camera.setPreviewCallback(null);
		camera.release();
		camera = null;
		if (pebbleMode) {
			viewfinder = false;
			PebbleUtils.closeAppOnPebble(this);
			unregisterReceiver(dataReceiver);
			unregisterReceiver(ackReceiver);
		}
	}

	private void startPreview() {
		// Needs both an open camera and a live surface; whichever of onResume and surfaceCreated
		// comes second starts the preview.
		if (camera == null || !hasSurface)
			return;
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * The back camera's frames are landscape NV21: turned upright, they scale to the watch's
	 * portrait 120x160.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Drops frames until the watch has configured, and while a frame's rows still await acks.
		if (!viewfinder || row >= 0)
			return;
		Camera.Size size = camera.getParameters().getPreviewSize();
		// One ARGB int per pixel; the 90-degree decode swaps width and height, which is why the
		// bitmap below is height pixels wide.
		int[] argb = new int[size.width * size.height];
		Image.NDKDecodeYUV(data, argb, size.width, size.height, 90, 0);
		Bitmap frame = Bitmap.createScaledBitmap(
				Bitmap.createBitmap(argb, size.height, size.width, Bitmap.Config.ARGB_8888),
				PebbleImage.WIDTH, PebbleImage.HEIGHT, true);
		pebbleImage.setCameraBitmap(frame, setting(PebbleSettings.KEY_PEBBLE_DITHER_QUALITY, "2"));
		pebbleImage.processFrame(setting(PebbleSettings.KEY_PEBBLE_PREVIEW_QUALITY, "2"),
				prefs.getBoolean(PebbleSettings.KEY_PEBBLE_ROTATE_VIEWFINDER, false), isFirstIt);
		// copyValues publishes the packets to txArrayFinal and msgCountMotionFinal, which sendData
		// and the ack receiver read.
		pebbleImage.copyValues();
		// Only the first frame after a config is marked first; later frames may go out as vectors
		// against the previous picture.
		isFirstIt = false;
		// Row 0 goes out here with transaction id 0, and its ack drives the rest.
		row = 0;
		PebbleUtils.sendData(this, pebbleImage, row, row);
	}

	private int setting(String key, String defaultValue) {
		// List preferences store strings; Integer.parseInt throws NumberFormatException if a
		// stored value is not a number.
		return Integer.parseInt(prefs.getString(key, defaultValue));
	}

	private int flag(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue) ? 1 : 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.camera, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, PebbleSettings.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
