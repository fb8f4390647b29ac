package com.garralix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.camera.CameraActivity;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.UUID;

import org.json.JSONException;

public class PebbleReceiver extends BroadcastReceiver
{
	public static boolean activityRunning = false;
	Context appContext;

	@Override
	public void onReceive(Context context, Intent intent)
	{ 
		// If the camera activity is already running or
		// launching from Pebble has been disabled in the settings, then return immediately.
		if (activityRunning || !PebbleUtils.pebbleLaunchConfig(context))
			return;

		String action = intent.getAction();
		if (action.equals("com.getpebble.action.app.RECEIVE")) {
			UUID receivedUuid = (UUID) intent.getSerializableExtra("uuid");

			// If the watch app that sent the message is CameraKK, get the message contents
			if (PebbleUtils.CAMERAKK_UUID.equals(receivedUuid)) {

				String jsonData = intent.getStringExtra("msg_data");
				if (jsonData == null) {
					return;
				}

				try
				{
					// Launch Camera Activity
					final PebbleDictionary data = PebbleDictionary.fromJson(jsonData);
	
					// Only a dictionary holding KEY_PEBBLE_READY launches the camera. Other messages
					// and unparsable JSON are dropped.
					if( isConfigMsg( data ) )
					{
						//Get Application Context
						appContext = context.getApplicationContext();
						launchCameraApp.run();
					}
				}
				catch (JSONException e)
				{
					// Nothing to handle
				}
			}
		}

	}

	/**
	 * Launch CameraActivity from Pebble
	 */
	private final Runnable launchCameraApp = new Runnable()
	{		
		@Override
		public void run()
		{
			// Start Camera activity
			if( appContext != null )
			{
				Intent i = new Intent(appContext,CameraActivity.class);
				// Starting an activity from the application context rather than an activity
				// requires FLAG_ACTIVITY_NEW_TASK.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("pebble", true);
				appContext.startActivity(i);
			}
		}
	};

	/**
	 * Method-> Check if it is a configuration message
	 */
	public static boolean isConfigMsg( PebbleDictionary data )
	{
		boolean isConfigMsg = false;
		
		try
		{
			if( data.contains(PebbleUtils.KEY_PEBBLE_READY) )
				isConfigMsg = true;
		}
		catch (Exception e)
		{
		}
		
		return isConfigMsg;
	}
}
