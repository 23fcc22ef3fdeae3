// Plain stand-in for the Tapjoy SDK: logs what it is given.
package com.tapjoy;

import android.util.Log;

public class Tapjoy {

	public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
		Log.i("Tapjoy", "trackPurchase " + productId + " " + currencyCode + " " + price + " " + campaignId);
	}
}
