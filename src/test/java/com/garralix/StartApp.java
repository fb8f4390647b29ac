/*
 * Resolves the activity class from the launch intent or the system property, then sets it up with
 * that same intent retargeted to the class. It then draws the decor view into an ARGB_8888 bitmap
 * and writes it out as a full-quality PNG.
 */
package com.garralix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here: the manifest's launcher activity, or the one named
 * by -Dactivity, through its lifecycle, and saves its window as target/screen.png. Its name keeps it
 * out of the default test run: mvn test -Dtest=StartApp [-Dactivity=com.garralix.PebbleSettings]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@SuppressWarnings("unchecked")
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Needs a launcher activity in the manifest even when -Dactivity is set. The default on
		// the next line is always evaluated, and a null intent fails there.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		String name = System.getProperty("activity", intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(name),
				intent.setClassName(context, name)).setup().get();
		View window = activity.getWindow().getDecorView();
		// The decor view has its size only after setup has laid it out; a zero width or height
		// makes createBitmap throw.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + name + ", its window saved as target/screen.png");
	}
}
