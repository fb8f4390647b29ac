/*
 * Holds one ad result: the drawn banner, whether it opens a store link or an in-app action, and
 * the store link.
 */
package com.garralix.ads;

import android.graphics.Bitmap;

public class AdResponse {
	
	public static final int TYPE_AD_MARKET = 0;
	public static final int TYPE_AD_INAPP = 1;
	
	public Bitmap adBitmap;
	public int type = TYPE_AD_MARKET;
	public String url;
}
