// Stand-in for the Facebook SDK (sign-in can't be had here): nothing to initialise, no app signature.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	public static void sdkInitialize(Context context) {
	}

	public static String getApplicationSignature(Context context) {
		return null;
	}
}
