// Plain stand-in for the AppsFlyer SDK: logs what it is given.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {

	private static final AppsFlyerLib _instance = new AppsFlyerLib();

	public static AppsFlyerLib getInstance() {
		return _instance;
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Log.i("AppsFlyer", "trackEvent " + eventName + " " + eventValues);
	}
}
