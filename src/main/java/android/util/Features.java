/*
 * Ads show exactly while Billing reports the remove-ads purchase as not owned.
 */
package android.util;

import android.content.Context;

import billing.Billing;

/**
 * The app is free with ads until its "Remove ads" in-app purchase is owned.
 */
public class Features {

	public static boolean hasAds(Context context) {
		return !Billing.isOwned(Billing.REMOVE_ADS);
	}
}
