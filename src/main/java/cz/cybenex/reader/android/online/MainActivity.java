/*
 * Hosts a WebView whose page is the app's interface and links native features to it. Page calls
 * come in through the "android" JavaScript interface to a CybenexCallHandler. Each native answer
 * or event goes back as a CybenexCallResponse that is turned into a javascript: URL and loaded
 * into the web view. On start the activity syncs content: it downloads files.json, fetches listed
 * files that are missing or older than their timestamp (stale ones land beside the old copy with a
 * .sync suffix), swaps the .sync files in, then loads index.html from storage. Lifecycle changes,
 * network changes, new tokens, resizes, back presses and activity results for photos, login and
 * billing are passed to the page, and pending call ids survive recreation through the saved
 * instance state.
 */
package cz.cybenex.reader.android.online;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes that onActivityResult checks to send picture results to the matching handler.
     */
    public static final int REQUEST_TAKE_PICTURE = 100;
    public static final int REQUEST_PICK_PICTURE = 101;
    public static final String TAG = "MainActivity";
    public static final int PERMISSION_REQUEST_LOCATION = 1000;

    public WebView mWebView;
    protected CallbackManager 	mCallbackManager;
    /**
     * Id of the page call that started a login; every login callback replies with this id so the
     * page can match the answer to its request.
     */
    protected int mLoginToFbId;
    protected int mLogoutFromFbId;
    protected int mTakePictureId;
    /**
     * Camera target file, kept until the camera returns so its name can be reported; it is saved
     * and restored across recreation.
     */
    protected File mTakePictureFile;
    /**
     * Storage subfolder, relative to FileSystem.getStoragePath, where picked library images are
     * copied.
     */
    protected String mGetPicturesFromLibraryPath;
    protected int mGetPicturesFromLibraryId;
    protected IabHelper mIabHelper;
    public FusedLocationProviderClient fusedLocationClient;
    /**
     * Runs the page's calls and reports results through the onCallHandled listener set up in
     * onCreate.
     */
    protected CybenexCallHandler	handler;
    
    /**
     * Ensures the resize layout listener is added only once, on the first configuration change.
     */
    private boolean resizeGlobalLayoutListenerAdded = false;
    /**
     * Reports connectivity changes to the page as a NETWORK event whose data is the string form of
     * Utils.isOnline. It is registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver mNetworkChangeListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mWebView != null) {
                CybenexCallResponse response = new CybenexCallResponse(0);
                response.setData(String.valueOf(Utils.isOnline(context)));
                response.setStatus(CybenexCallResponse.NETWORK);
                Log.d(TAG, "Connectivity change");
                Log.d(TAG, "Loading url " + response.toString());
                mWebView.loadUrl(response.toString());
            }
        }
    };
    /**
     * Receives local broadcasts with action NewToken and passes the "token" extra to the page as a
     * DEVICEIDREGISTERED event with id 0.
     */
    private BroadcastReceiver mNewFCMTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("NewToken")) {
                String token = intent.getStringExtra("token");
                Log.d("MainActivity", "FCM new token: " + token);
                if (mWebView != null) {
                    CybenexCallResponse response = new CybenexCallResponse(0);
                    response.setData(token);
                    response.setStatus(CybenexCallResponse.DEVICEIDREGISTERED);
                    mWebView.loadUrl(response.toString());
                }
            }
        }
    };

    /**
     * Sets up the web view and its JavaScript bridge, billing, login callbacks and location
     * client, then shows the loading panel and starts the content sync.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        printHashKey();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

		Log.d(TAG, "savedInstanceState " + (savedInstanceState == null ? "null" : " NOT NULL "));
        mWebView = findViewById(R.id.webView);

        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setInitialScale(100);
        mWebView.getSettings().setTextZoom(100);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setAppCacheEnabled(true);
        // App cache goes to the app's private cache directory, capped at 8 MiB by the line above.
        mWebView.getSettings().setAppCachePath(
                "/data/data/" + this.getApplicationContext().getPackageName()
                        + "/cache");

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setAllowFileAccess(true);

        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(true);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        mWebView.setWebViewClient(new CybenexWebViewClient());

        // Results can arrive off the main thread, and WebView methods must run on the UI thread,
        // so each result is posted through runOnUiThread before loadUrl.
        handler = new CybenexCallHandler(this, new CybenexCallHandler.onCallHandled() {
			
			@Override
			public void onCallHandled(final CybenexCallResponse result) {

				MainActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						Log.d(TAG, "onCallHandled(), result id " + result.getId());
						Log.d(TAG, "Loading " + result.toString());

						mWebView.loadUrl(result.toString());
					}
				});
		}	});
		
        // Exposes the bridge to page scripts as the global object "android".
        mWebView.addJavascriptInterface(new AndroidInterface(handler), "android");
        String iabkey = getResources().getString(R.string.iabkey);
        // Billing is set up only when the iabkey string resource is non-empty; otherwise
        // mIabHelper stays null, and onActivityResult and onDestroy check for that.
        if (!iabkey.equals("")) {
            mIabHelper = new IabHelper(MainActivity.this, iabkey);
            mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.d(TAG, "In App billing setup failed: " + result);
                    } else {
                        Log.d(TAG, "In app Billing setup done.");
                    }
                }
            });
        }

        // Remote web debugging is on for debuggable builds, or when the debuggableWebView resource
        // is "yes".
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) || getString(R.string.debuggableWebView).equals("yes")) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        FacebookSdk.sdkInitialize(getApplicationContext());
        Log.d("AppLog","facebook key:" + FacebookSdk.getApplicationSignature(this));
        mCallbackManager = CallbackManager.Factory.create();
        // All three outcomes reply with status DONE. Only success sets data to the access token,
        // so the page tells a cancel or an error by the missing data.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "facebook login onSuccess()");
                String token = loginResult.getAccessToken().getToken();

                CybenexCallResponse response = new CybenexCallResponse(mLoginToFbId);
                response.setStatus(CybenexCallResponse.DONE);
                response.setData(token);
                mWebView.loadUrl(response.toString());
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "facebook login onCancel()");

                CybenexCallResponse response = new CybenexCallResponse(mLoginToFbId);
                response.setStatus(CybenexCallResponse.DONE);
                mWebView.loadUrl(response.toString());
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d(TAG, "facebook login onError()");

                CybenexCallResponse response = new CybenexCallResponse(mLoginToFbId);
                response.setStatus(CybenexCallResponse.DONE);
                mWebView.loadUrl(response.toString());
            }
        });

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		// The web view stays hidden behind the loading panel until onFilesReady runs.
		showLoadingPanel();

        // A marker file named ahoj in the files directory triggers a wipe of the files directory
        // and the content storage on a background thread before syncing. Clearing the files
        // directory also deletes the marker, so this path runs once unless the cleanup throws.
        if (new File(getFilesDir().getPath() + "/ahoj").exists()) {
            Log.d(TAG, "Starting upgrade process...");
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... unused) {
                    try {
                        FileUtils.cleanDirectory(getFilesDir());
                        FileUtils.cleanDirectory(new File(FileSystem.getStoragePath(MainActivity.this)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                protected void onPostExecute(Void unused) {
                    doSync();
                }
            }.execute();
        } else {
            doSync();
        }
    }

    /**
     * Tells the page the app moved to the background, then unregisters both receivers that
     * onResume registered; the two methods must stay paired, because unregistering a receiver that
     * is not registered throws.
     */
    @Override protected void onPause() {
        Log.d(TAG, "onPause()");

		if (mWebView != null) {
			CybenexCallResponse response = new CybenexCallResponse(0);
			response.setStatus(CybenexCallResponse.APPSTATUS);
			response.setData(String.valueOf(CybenexCallResponse.APPSTATUS_MOVEDTOBACKGROUND));
			mWebView.loadUrl(response.toString());
		}

		unregisterReceiver(mNetworkChangeListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNewFCMTokenReceiver);

		super.onPause();
    }

    /**
     * Tells the page the app came to the foreground and registers the connectivity and token
     * receivers for as long as the activity is resumed.
     */
    @Override protected void onResume() {
        Log.d(TAG, "onResume()");

        if (mWebView != null) {
			CybenexCallResponse response = new CybenexCallResponse(0);
			response.setStatus(CybenexCallResponse.APPSTATUS);
			response.setData(String.valueOf(CybenexCallResponse.APPSTATUS_MOVEDTOFOREGROUND));
			mWebView.loadUrl(response.toString());
		}

        registerReceiver(mNetworkChangeListener,
    	    	  new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        LocalBroadcastManager.getInstance(this).registerReceiver(mNewFCMTokenReceiver, new IntentFilter("NewToken"));

		super.onResume();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
		if (mIabHelper != null) {
			mIabHelper.dispose();
			mIabHelper = null;
		}
    }

    /**
     * Saves the pending call ids and the picture targets so results that arrive after the activity
     * is recreated still answer the right page call.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("loginToFbId", mLoginToFbId);
        outState.putInt("takePictureId", mTakePictureId);
        outState.putSerializable("takePictureFile", mTakePictureFile);
        outState.putInt("getPicturesFromLibraryId", mGetPicturesFromLibraryId);
        outState.putString("getPicturesFromLibraryPath", mGetPicturesFromLibraryPath);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mLoginToFbId = savedInstanceState.getInt("loginToFbId");
        mTakePictureId = savedInstanceState.getInt("takePictureId");
        mTakePictureFile = (File) savedInstanceState.getSerializable("takePictureFile");
        mGetPicturesFromLibraryId = savedInstanceState.getInt("getPicturesFromLibraryId");
        mGetPicturesFromLibraryPath = savedInstanceState.getString("getPicturesFromLibraryPath");
    }

    /**
     * The first configuration change adds a global layout listener. From then on every layout pass
     * sends a RESIZE event with the web view size as JSON, for example
     * {"width":1080,"height":1920}.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	if (!resizeGlobalLayoutListenerAdded) {
    		resizeGlobalLayoutListenerAdded = true;
    		mWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    CybenexCallResponse response = new CybenexCallResponse(0);
                    response.setStatus(CybenexCallResponse.RESIZE);
                    JSONObject dataJSON = new JSONObject();
                    try {
                        dataJSON.put("width", mWebView.getWidth());
                        dataJSON.put("height", mWebView.getHeight());
                        response.setData(dataJSON.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (mWebView != null) {
                        Log.d(TAG, "Orientation change");
                        Log.d(TAG, "Loading url " + response.toString());
                        mWebView.loadUrl(response.toString());
                    }
                }
            });
    	}
    	super.onConfigurationChanged(newConfig);
    }

    /**
     * super is not called, so the activity does not close on back; the page gets a GOBACK event
     * and decides what to do.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");

		if (mWebView != null) {
			CybenexCallResponse response = new CybenexCallResponse(0);
			response.setStatus(CybenexCallResponse.GOBACK);
			mWebView.loadUrl(response.toString());
		}
    }

    /**
     * Handlers are tried in order: successful picture results, then the login callback manager,
     * then the billing helper, and finally the default. A cancelled picture request falls through
     * to the later handlers.
     */
    @Override protected void onActivityResult(int requestCode,
                                              int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (requestCode == REQUEST_TAKE_PICTURE && resultCode == RESULT_OK) {
        	handleTakePictureResult(data);
        	return;
        }
        if (requestCode == REQUEST_PICK_PICTURE && resultCode == RESULT_OK) {
        	handleGetPicturesFromLibraryResult(data);
        	return;
        }
        if (mCallbackManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (mIabHelper == null || !mIabHelper.handleActivityResult( requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
    
    /**
     * When location permission is granted, the location lookup is rerun for the call id the
     * handler stored; on denial this method only logs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
    		String permissions[], int[] grantResults) {
    	 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	 switch (requestCode) {
    	 case PERMISSION_REQUEST_LOCATION: {
    	 	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    	 	 	Log.d(TAG, "Location permission granted.");
    	 		handler.getMyLocation(handler.locationRequestId);
    	 	} else {
    	 		Log.d(TAG, "Location permission denied.");
    	 	}
    	 }
       }
    }

    /**
     * Returns true only if files.json exists, parses as a JSON array, and every entry's
     * folder/file exists under storage. An empty array passes; any parse or field error fails.
     */
    private boolean checkSanity() {

    	Log.d(TAG, "Starting sanity check");
    	String sp = FileSystem.getStoragePath(this);
    	// first, check for existence of files.json
    	if (!(new File(sp + "/files.json")).exists()) {
    		Log.d(TAG, "Sanity check failed - /files.json does not exist.");
    		return false;
    	}
    	
    	String filesFileContent = FileSystem.readToString(sp + "/files.json");

    	try {
			JSONArray jsonFiles = new JSONArray(filesFileContent);
			for (int i = 0; i < jsonFiles.length(); i++) {
				JSONObject o = jsonFiles.getJSONObject(i);
				String fileName = o.getString("file");
				String folder = o.getString("folder");
				if (!(new File(sp + "/" + folder + "/" + fileName)).exists()) {
					Log.d(TAG, "Sanity check failed - /" + folder + "/" + fileName + " does not exist.");
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Sanity check failed - exception was thrown.");
			return false;
		}

    	Log.d(TAG, "Sanity check succeeded.");
    	return true;
    }

    /**
     * Moves each downloaded .sync file over its original: the old file is deleted and the .sync
     * copy renamed into its place. Entries whose paths resolve outside storage are skipped, and
     * errors are logged without stopping the caller.
     */
    private void syncCleanup() {

    	Log.d(TAG, "Starting sync cleanup");
    	String sp = FileSystem.getStoragePath(this);
    	// first, check for existence of files.json
    	if (!(new File(sp + "/files.json")).exists()) {
    		Log.d(TAG, "Sync cleanup failed - /files.json does not exist.");
    	}
    	
    	String filesFileContent = FileSystem.readToString(sp + "/files.json");

    	try {
			JSONArray jsonFiles = new JSONArray(filesFileContent);
			for (int i = 0; i < jsonFiles.length(); i++) {
				JSONObject o = jsonFiles.getJSONObject(i);
				String fileName = o.getString("file");
				String folder = o.getString("folder");
				File f = new File(sp + "/" + folder + "/" + fileName);
				File fSync = new File(sp + "/" + folder + "/" + fileName + ".sync");
				if (!isInStorage(sp, f) || !isInStorage(sp, fSync)) {
					Log.d(TAG, "Sync cleanup - skipping /" + folder + "/" + fileName + " - outside of storage.");
					continue;
				}
				if (fSync.exists()) {
					Log.d(TAG, "Sync cleanup - found sync file: /" + folder + "/" + fileName + " - renaming.");
					f.delete();
					fSync.renameTo(f);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Sync cleanup failed - exception was thrown.");
		}

    	Log.d(TAG, "Sync cleanup succeeded.");
    }

    /**
     * Starts downloading files.json, which leads on to onFilesJsonReady. If the copy already on
     * disk passes checkSanity, the page is shown at once from it; otherwise it is shown only when
     * the download chain reaches onFilesReady.
     */
    private void doSync() {
     	Download dFiles = new Download(new Download.DownloadFinished()  {

			@Override
			public void onFinished() {
				onFilesJsonReady();				
			}
    		
    	});
    	dFiles.add(getResources().getString(R.string.base_url) + "/files.json", FileSystem.getStoragePath(this) + "/files.json");
    	dFiles.execute();
    	
		if (checkSanity()) {
    		Log.d(TAG, "Environment is sane, will populate webview.");
    		onFilesReady();
    	} else {
    		Log.d(TAG, "Environment NOT sane, webview waiting for sync to complete.");
    	}
    }

    /**
     * Reads the downloaded files.json and queues each entry whose local file is missing or older
     * than its ts. When at least one file is queued, that download batch ends in onFilesReady.
     */
    private void onFilesJsonReady() {
    	Log.d(TAG, "onFilesJsonReady()");
    	String sp = FileSystem.getStoragePath(this);
    	String filesFileContent = FileSystem.readToString(sp + "/files.json");
     	Download dFiles = new Download(new Download.DownloadFinished()  {

			@Override
			public void onFinished() {
				onFilesReady();				
			}
    		
    	});
     	// If nothing is queued the batch never runs, so onFilesReady is not called from here.
     	boolean doDownload = false;
    	try {
			JSONArray jsonFiles = new JSONArray(filesFileContent);
			for (int i = 0; i < jsonFiles.length(); i++) {
				JSONObject o = jsonFiles.getJSONObject(i);
				String fileName = o.getString("file");
				String folder = o.getString("folder");
				String ts = o.getString("ts");

				File f = new File(sp + "/" + folder + "/" + fileName);
				if (!isInStorage(sp, f) || !isInStorage(sp, new File(sp + "/" + folder + "/" + fileName + ".sync"))) {
					Log.d(TAG, "File " + folder + fileName + " is outside of storage, skipping.");
					continue;
				}
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				// ts is read as local time in yyyy-MM-dd HH:mm:ss and compared in milliseconds
				// with the file's modification time; an equal or newer file is kept.
				if (f.exists() && f.lastModified() >= format.parse(ts).getTime()) {
					Log.d(TAG, "File " + folder + fileName + " exists and is up to date, skipping.");
				} else {
					// An existing file is downloaded to a .sync sibling so the current copy stays
					// usable until syncCleanup swaps it in.
					if (f.exists()) {
						dFiles.add(getResources().getString(R.string.base_url) + folder + fileName, FileSystem.getStoragePath(this) + "/" + folder + "/" + fileName + ".sync", ts);
					} else {
						dFiles.add(getResources().getString(R.string.base_url) + folder + fileName, FileSystem.getStoragePath(this) + "/" + folder + "/" + fileName, ts);
					}
					Log.d(TAG, "Added " + folder + fileName + " to download queue.");
					doDownload = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	if (doDownload) {
    		dFiles.execute();
    	}
	}
    
    /**
     * Clears the web view, swaps in the synced files, shows the web view, and after 100 ms loads
     * index.html from storage.
     */
    private void onFilesReady() {
    	Log.d(TAG, "onFilesReady()");
    	mWebView.loadUrl("about:blank");
    	syncCleanup();
    	hideLoadingPanel();
        new Handler().postDelayed(new Runnable() {
            public void run() {
	        	mWebView.loadDataWithBaseURL("file://" + FileSystem.getStoragePath(MainActivity.this) + "/", FileSystem.readToString(FileSystem.getStoragePath(MainActivity.this) + "/index.html"), "text/html", "UTF-8", null);
            }
        }, 100);    	
}
    /**
     * Compares canonical paths, so ".." parts and symlinks are resolved first. With base /s the
     * root becomes /s/, so /s/a/../../x (canonical /x) and /s2/x both fail the prefix test. Any
     * IOException counts as outside.
     */
    private static boolean isInStorage(String base, File f) {
    	try {
    		String root = new File(base).getCanonicalPath();
    		if (!root.endsWith(File.separator)) {
    			root = root + File.separator;
    		}
    		return f.getCanonicalPath().startsWith(root);
    	} catch (IOException e) {
    		return false;
    	}
    }

    private void showLoadingPanel() {
    	findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
    	findViewById(R.id.webView).setVisibility(View.GONE);
    }
    
    private void hideLoadingPanel() {
    	findViewById(R.id.loadingPanel).setVisibility(View.GONE);
    	findViewById(R.id.webView).setVisibility(View.VISIBLE);
    }
    
    /**
     * Logs the Base64 of the SHA digest of each signing certificate; lookup errors are ignored.
     */
    private void printHashKey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getApplicationContext().getPackageName(), 
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.d("KeyHash:", hashKey);
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }
    
    /**
     * Returns a new empty .jpg in the given storage subfolder, or null if it cannot be created.
     * mkdir makes only the last directory level.
     */
    public File getImageFile(String folder) {
    	File src;
    	String root = FileSystem.getStoragePath(this) + File.separator + folder;
    	File dir = new File(root);
    	if (!dir.exists()) {
    		dir.mkdir();
    	}
    	// The prefix is IMG_ plus a yyyyMMdd_HHmmss timestamp and an underscore; createTempFile
    	// adds a unique part, so calls within the same second still get distinct files.
    	String imageFileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
    	src = null;
    	try {
			src = File.createTempFile(imageFileName, ".jpg", dir);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	return src;
    }
    
    /**
     * Reports only the file name, not the full path, to the page call and clears the stored
     * target.
     */
    private void handleTakePictureResult(Intent data) {

    	CybenexCallResponse response = new CybenexCallResponse(mTakePictureId);
    	response.setData(mTakePictureFile.getName());
    	response.setStatus(CybenexCallResponse.DONE);
		mWebView.loadUrl(response.toString());
		
    	mTakePictureFile = null;
    }
    
    /**
     * Copies each picked image into a new file under mGetPicturesFromLibraryPath and replies with
     * a JSON array of the new file names.
     */
    private void handleGetPicturesFromLibraryResult(Intent data) {
    	CybenexCallResponse response = new CybenexCallResponse(mGetPicturesFromLibraryId);
    	JSONArray files = new JSONArray();
    	
    	List<Uri> uris = new ArrayList<Uri>();
    	ClipData clip = data.getClipData();
    	
    	// Multiple selection arrives as ClipData; a single pick arrives as the intent's data URI.
    	if (clip != null) {
    		for (int i = 0; i < clip.getItemCount(); i++) {
    			uris.add(clip.getItemAt(i).getUri());
    		}
    	} else {
    		uris.add(data.getData());
    	}
    	
    	Log.d(TAG, "handleGetPicturesFromLibraryResult - " + uris.size() + " uris.");
    	
    	try {
        	for (Uri uri : uris) {
        		// An IOException ends the whole loop, and files already copied stay on disk.
        		try (InputStream in = getContentResolver().openInputStream(uri)) {
        			File f = getImageFile(mGetPicturesFromLibraryPath);
        			if (f == null) {
        				throw new IOException("Cannot create an image file in " + mGetPicturesFromLibraryPath);
        			}
        			f.createNewFile();
        			try (OutputStream out = new FileOutputStream(f)) {
        				IOUtils.copy(in, out);
        			}
        			files.put(f.getName());
        		}
        	}
			response.setStatus(CybenexCallResponse.DONE);
	    	response.setData(files.toString());
    	} catch (IOException e) {
    		e.printStackTrace();
    		// On failure the status is still DONE but no data is set, so the page sees no file
    		// list.
    		response.setStatus(CybenexCallResponse.DONE);
    	}
		mWebView.loadUrl(response.toString());
    }
}
