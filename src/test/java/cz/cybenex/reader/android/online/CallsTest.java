/*
 * Robolectric tests that drive each native call through the WebView's registered "android" object,
 * as the page would, feed back the camera, picker or permission result through shadows, and check
 * the last URL the WebView loaded, a nativeApp.callback(id,status,'data') call. The tests run on
 * the main thread, so the handler's runOnUiThread work runs at once. Two tests recreate the
 * activity while the system flow is open to check the pending request still answers under its id.
 */
package cz.cybenex.reader.android.online;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private AndroidInterface page;

	@Before
	public void open() {
		// Each test gets a fresh activity whose startup sync has already settled.
		controller = Start.open();
		activity = controller.get();
		// The object the page reaches as window.android, so calls made here take the page's path.
		page = (AndroidInterface) shadowOf(activity.mWebView).getJavascriptInterface("android");
	}

	private File folder(String name) {
		return new File(FileSystem.getStoragePath(activity), name);
	}

	@Test
	public void takePictureAnswersWithTheCameraFile() {
		page.takePicture(7, "photos");
		// No camera runs; its intent is taken from the shadow and its result fed back by hand.
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		String[] files = folder("photos").list();
		// The photo file exists before any result, and the EXTRA_OUTPUT URI ends in its name.
		assertEquals(1, files.length);
		assertEquals(files[0], ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());

		// RESULT_OK with no data, as a camera writing to EXTRA_OUTPUT returns; the answer's data
		// is the bare file name.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("javascript:nativeApp.callback(7,0,'" + files[0] + "');", Start.lastCallback(activity));

		// the system recreates the activity while the camera is open
		page.takePicture(8, "photos");
		camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		activity = controller.recreate().get();
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		// The folder now holds two files, so the expected name is read from the URI.
		assertEquals("javascript:nativeApp.callback(8,0,'" + ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment()
				+ "');", Start.lastCallback(activity));
	}

	@Test
	public void getPicturesFromLibraryCopiesEachPickedImage() throws IOException, JSONException {
		page.getPicturesFromLibrary(8, "gallery");
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		Uri first = Uri.parse("content://media/images/1");
		Uri second = Uri.parse("content://media/images/2");
		shadowOf(activity.getContentResolver()).registerInputStream(first, new ByteArrayInputStream(new byte[] { 1 }));
		shadowOf(activity.getContentResolver()).registerInputStream(second, new ByteArrayInputStream(new byte[] { 2 }));
		// Two picks arrive as ClipData, the multiple-selection form.
		ClipData clip = ClipData.newRawUri("", first);
		clip.addItem(new ClipData.Item(second));

		Intent picked = new Intent();
		picked.setClipData(clip);
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
		String answer = Start.lastCallback(activity);
		// 35 is the length of javascript:nativeApp.callback(8,0,' and the last 3 characters are
		// '); so what remains is a JSON array of the new file names.
		assertEquals("javascript:nativeApp.callback(8,0,'", answer.substring(0, 35));
		JSONArray names = new JSONArray(answer.substring(35, answer.length() - 3));
		assertEquals(2, names.length());
		// Names come back in pick order with the bytes copied unchanged.
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(new File(folder("gallery"), names.getString(0)).toPath()));
		assertArrayEquals(new byte[] { 2 }, Files.readAllBytes(new File(folder("gallery"), names.getString(1)).toPath()));

		// one image, picked while the system recreated the activity
		page.getPicturesFromLibrary(9, "picked");
		picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		activity = controller.recreate().get();
		// A fresh stream is registered, as the first was read by the earlier copy; a single pick
		// comes back through setData and still gives a one-element array.
		shadowOf(activity.getContentResolver()).registerInputStream(first, new ByteArrayInputStream(new byte[] { 1 }));
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(first));
		assertEquals("javascript:nativeApp.callback(9,0,'[\"" + folder("picked").list()[0] + "\"]');", Start.lastCallback(activity));
	}

	@Test
	public void getMyLocationAsksForPermissionThenAnswersTheLastKnownLocation() {
		page.getMyLocation(9);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Without permission the call only requests it.
		assertEquals(MainActivity.PERMISSION_REQUEST_LOCATION, request.requestCode);

		shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		// The test calls the permission result itself after granting; with no last known location
		// the answer has status 1.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		// The location stub hands its result to the main looper, so the looper is idled before
		// checking.
		shadowOf(getMainLooper()).idle();
		assertEquals("javascript:nativeApp.callback(9,1,'0');", Start.lastCallback(activity));

		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(50.5);
		location.setLongitude(14.25);
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// The location stub returns the newest last known location of LocationManager's providers,
		// so this is what getLastLocation gives.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		page.getMyLocation(10);
		shadowOf(getMainLooper()).idle();
		assertEquals("javascript:nativeApp.callback(10,0,'{\"latitude\":50.5,\"longitude\":14.25}');", Start.lastCallback(activity));
	}

	@Test
	public void facebookLoginAndLogoutAnswerDone() {
		page.loginToFb(11);
		assertEquals("javascript:nativeApp.callback(11,0,'');", Start.lastCallback(activity));
		page.logoutFromFb(12);
		shadowOf(getMainLooper()).idle();
		assertEquals("javascript:nativeApp.callback(12,0,'');", Start.lastCallback(activity));
	}
}
