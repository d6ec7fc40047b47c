/*
 * Carries out the page's native requests and reports each outcome as a CybenexCallResponse
 * carrying the caller's id. All but logout post their work to the UI thread. Camera, picker and
 * Facebook sign-in only record the id, plus target file or folder, on MainActivity and start the
 * system flow, so this class answers them only when no photo file can be made. Location answers
 * here once the last known fix arrives, unless permission must be asked first; logout answers at
 * once.
 */
package cz.cybenex.reader.android.online;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.login.LoginManager;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * The page's calls; JavaScript calls them on a background thread, answers go through onCallHandled
 */
public class CybenexCallHandler {

	public interface onCallHandled {
		void onCallHandled(CybenexCallResponse result);
	}

	private final MainActivity activity;
	private final onCallHandled callback;
	/**
	 * Each getMyLocation overwrites it, so only the newest request is remembered while the
	 * permission prompt is open.
	 */
	public int locationRequestId;

	public CybenexCallHandler(MainActivity activity, onCallHandled callback) {
		this.activity = activity;
		this.callback = callback;
	}

	@CybenexCall
	public void takePicture(final int id, final String folder) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Kept on the activity because the camera's result returns there under
				// REQUEST_TAKE_PICTURE.
				activity.mTakePictureId = id;
				activity.mTakePictureFile = activity.getImageFile(folder);
				// With no file to write to, a general error is answered now instead of launching
				// the camera.
				if (activity.mTakePictureFile == null) {
					CybenexCallResponse response = new CybenexCallResponse(id);
					response.setErrorCode(CybenexCallResponse.ERROR_GENERAL_ERROR);
					callback.onCallHandled(response);
					return;
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes to a content URI of the app's FileProvider, authority package
				// name + ".fileprovider"; the grant flag lets that other app write to it.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity,
						activity.getPackageName() + ".fileprovider", activity.mTakePictureFile));
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				activity.startActivityForResult(intent, MainActivity.REQUEST_TAKE_PICTURE);
			}
		});
	}

	@CybenexCall
	public void getPicturesFromLibrary(final int id, final String folder) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.mGetPicturesFromLibraryId = id;
				activity.mGetPicturesFromLibraryPath = folder;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				// With multiple selection, a result may carry ClipData with several URIs or a
				// single data URI.
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				activity.startActivityForResult(intent, MainActivity.REQUEST_PICK_PICTURE);
			}
		});
	}

	@CybenexCall
	public void getMyLocation(final int id) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				locationRequestId = id;
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Asks for fine and coarse location and stops; the answer for
					// locationRequestId has to come from the permission result.
					ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION }, MainActivity.PERMISSION_REQUEST_LOCATION);
					return;
				}
				activity.fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
					public void onSuccess(Location location) {
						CybenexCallResponse response = new CybenexCallResponse(id);
						// getLastLocation may succeed with a null location when no fix is known;
						// that is answered as an error.
						if (location == null) {
							response.setErrorCode(CybenexCallResponse.ERROR_GENERAL_ERROR);
						} else {
							try {
								// Example: 50.5 and 14.25 give data
								// {"latitude":50.5,"longitude":14.25} with status DONE.
								JSONObject data = new JSONObject();
								data.put("latitude", location.getLatitude());
								data.put("longitude", location.getLongitude());
								response.setData(data.toString());
								response.setStatus(CybenexCallResponse.DONE);
							} catch (JSONException e) {
								response.setErrorCode(CybenexCallResponse.ERROR_GENERAL_ERROR);
							}
						}
						callback.onCallHandled(response);
					}
				});
			}
		});
	}

	@CybenexCall
	public void loginToFb(final int id) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.mLoginToFbId = id;
				LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
			}
		});
	}

	@CybenexCall
	public void logoutFromFb(int id) {
		// Runs on the caller's thread and answers DONE right after logOut, whether or not anyone
		// was signed in.
		activity.mLogoutFromFbId = id;
		LoginManager.getInstance().logOut();
		CybenexCallResponse response = new CybenexCallResponse(id);
		response.setStatus(CybenexCallResponse.DONE);
		callback.onCallHandled(response);
	}
}
