/*
 * Helpers for network state and for quoting data into JavaScript strings.
 */
package cz.cybenex.reader.android.online;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, counted as offline.
		return info != null && info.isConnected();
	}

	/*
	 * Makes data safe inside the single-quoted JavaScript string of CybenexCallResponse.toString()
	 */
	public static String escapeData(String data) {
		if (data == null) {
			return "";
		}
		// Backslashes are doubled first so those added for quotes and line breaks aren't doubled
		// again: to'ken becomes to\'ken.
		return data.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
}
