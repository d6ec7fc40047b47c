package cz.cybenex.reader.android.online;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;

/*
 * Hands a new push token on to MainActivity as the local broadcast "NewToken"
 */
public class CybenexMessagingService extends FirebaseMessagingService {

	@Override
	public void onNewToken(String token) {
		// Local broadcast, seen only inside this app; the action and the "token" extra must match
		// the receiver's.
		Intent intent = new Intent("NewToken");
		intent.putExtra("token", token);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
