/*
 * Checks that events the page never asked for, namely lifecycle, back, rotation, connectivity and
 * a new push token, reach it as nativeApp.callback calls with id 0 and the event's number as
 * status.
 */
package cz.cybenex.reader.android.online;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	@Test
	public void lifecycleBackAndRotationReachThePage() {
		ActivityController<MainActivity> controller = Start.open();
		MainActivity activity = controller.get();
		controller.pause();
		// Pause sends data '1' and resume '0' under the same number 5.
		assertEquals("javascript:nativeApp.callback(0,5,'1');", Start.lastCallback(activity));
		controller.resume();
		assertEquals("javascript:nativeApp.callback(0,5,'0');", Start.lastCallback(activity));
		activity.onBackPressed();
		assertEquals("javascript:nativeApp.callback(0,8,'');", Start.lastCallback(activity));

		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// From here the test reads controller.get(), the activity after the configuration change.
		controller.configurationChange(landscape);
		// Robolectric lays out no views by itself, so the global layout event is fired by hand;
		// the answer is the WebView's width and height as JSON.
		controller.get().mWebView.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals("javascript:nativeApp.callback(0,4,'{\"width\":" + activity.mWebView.getWidth()
				+ ",\"height\":" + activity.mWebView.getHeight() + "}');", Start.lastCallback(controller.get()));
	}

	@Test
	public void connectivityChangeTellsWhetherOnline() {
		MainActivity activity = Start.open().get();
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(getMainLooper()).idle();
		// Robolectric's default active network is connected, so the first answer is 'true'.
		assertEquals("javascript:nativeApp.callback(0,2,'true');", Start.lastCallback(activity));

		// No active network makes Utils.isOnline false.
		shadowOf(manager).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(getMainLooper()).idle();
		assertEquals("javascript:nativeApp.callback(0,2,'false');", Start.lastCallback(activity));
	}

	@Test
	public void newPushTokenReachesThePage() {
		MainActivity activity = Start.open().get();
		// The quote in the token checks escapeData: to'ken reaches the page as to\'ken inside the
		// single-quoted argument, once idling delivers the local broadcast.
		Robolectric.setupService(CybenexMessagingService.class).onNewToken("to'ken");
		shadowOf(getMainLooper()).idle();
		assertEquals("javascript:nativeApp.callback(0,6,'to\\'ken');", Start.lastCallback(activity));
	}
}
