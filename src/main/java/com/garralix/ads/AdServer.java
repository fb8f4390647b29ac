/*
 * Defines the integer IDs of the advertised apps and forwards ad requests to AdHelper.getAd.
 * RUNNING_APP marks the current app, whose ID maps to the in-app "Remove ads" banner.
 */
package com.garralix.ads;

import android.content.Context;

public class AdServer {
	
	public static final int APP_NAME_CAMERA_ICS = 0;
	public static final int APP_NAME_CAMERA_ICS_PLUS = 1;
	public static final int APP_NAME_CLOCK_JB = 2;
	public static final int APP_NAME_CLOCK_JB_PLUS = 3;
	public static final int APP_NAME_CAMERA_JB_PLUS = 4;
	public static final int APP_NAME_CALCULATOR_JB = 5;
	public static final int APP_NAME_CLOCK_ICS	= 6;
	public static final int APP_NAME_CAMERA_KK = 7;
	public static final int APP_NAME_GALLERY_KK = 8;
	
	public static final int LAST_VALUE = 7;
	
	public static final int RUNNING_APP = APP_NAME_CAMERA_KK;
	
	public static AdResponse getAd(Context context, int appName)
	{
		return AdHelper.getAd(context, appName);
	}
}
