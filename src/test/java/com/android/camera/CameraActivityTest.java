package com.android.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.garralix.PebbleUtils;
import com.getpebble.android.kit.util.PebbleDictionary;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	@Test
	public void smoke() throws Exception {
		ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class,
				new Intent().putExtra("pebble", true)).setup();
		Application app = RuntimeEnvironment.getApplication();
		PebbleDictionary d = new PebbleDictionary();
		d.addInt32(30, 1);
		app.sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE")
				.putExtra("uuid", PebbleUtils.CAMERAKK_UUID).putExtra("transaction_id", 5)
				.putExtra("msg_data", d.toJsonString()));
		shadowOf(Looper.getMainLooper()).idle();
		Camera cam = ReflectionHelpers.getField(c.get(), "camera");
		Camera.Size s = cam.getParameters().getPreviewSize();
		System.out.println("size " + s.width + "x" + s.height);
		shadowOf(cam).invokePreviewCallback(new byte[s.width * s.height * 3 / 2]);
		for (Intent i : shadowOf(app).getBroadcastIntents())
			System.out.println(i + " " + i.getExtras());
		c.pause().stop().destroy();
	}
}
