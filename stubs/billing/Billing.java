package billing;

import android.app.Activity;

/**
 * Stand-in for the app store's in-app billing service, which can't be had here. It answers
 * unpaid: nothing is ever bought through it, and only a test's own call to setOwned makes a
 * purchase owned.
 */
public class Billing {

	public static final String REMOVE_ADS = "remove_ads";

	private static String owned;

	public static boolean isOwned(String sku) {
		return sku.equals(owned);
	}

	/** Asks the store to buy sku, and answers whether it was bought: never. */
	public static boolean buy(Activity activity, String sku) {
		return false;
	}

	public static void setOwned(String sku) {
		owned = sku;
	}
}
