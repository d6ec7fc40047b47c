// Stand-in for Google Play services location (Play services can't run here): backed by Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedLocationProviderClient(context);
	}
}
