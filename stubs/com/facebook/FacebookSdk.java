// Plain stand-in for the Facebook SDK: remembers that it was initialized and logs it.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {

	private static boolean _initialized;

	public static boolean isInitialized() {
		return _initialized;
	}

	public static void sdkInitialize(Context context) {
		_initialized = true;
		Log.i("FacebookSdk", "sdkInitialize " + context.getPackageName());
	}
}
