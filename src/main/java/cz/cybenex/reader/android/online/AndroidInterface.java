/*
 * Gives the page five native calls, each passing its request id, and folder if any, untouched to
 * the shared handler; they return nothing and run on WebView's own background thread, so every
 * result reaches the page later under that id.
 */
package cz.cybenex.reader.android.online;

import android.webkit.JavascriptInterface;

/*
 * The page's JavaScript object "android": each call goes on to the handler
 */
public class AndroidInterface {

	private final CybenexCallHandler handler;

	public AndroidInterface(CybenexCallHandler handler) {
		this.handler = handler;
	}

	@JavascriptInterface
	public void takePicture(int id, String folder) {
		handler.takePicture(id, folder);
	}

	@JavascriptInterface
	public void getPicturesFromLibrary(int id, String folder) {
		handler.getPicturesFromLibrary(id, folder);
	}

	@JavascriptInterface
	public void getMyLocation(int id) {
		handler.getMyLocation(id);
	}

	@JavascriptInterface
	public void loginToFb(int id) {
		handler.loginToFb(id);
	}

	@JavascriptInterface
	public void logoutFromFb(int id) {
		handler.logoutFromFb(id);
	}
}
