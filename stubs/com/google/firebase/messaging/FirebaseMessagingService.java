// Stand-in for Firebase messaging's service base class (Firebase's servers can't be had here):
// nothing calls onNewToken but whoever holds a token.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
