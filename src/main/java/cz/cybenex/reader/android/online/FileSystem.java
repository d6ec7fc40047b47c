/*
 * Finds the app's private storage folder and reads its files as UTF-8 text.
 */
package cz.cybenex.reader.android.online;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class FileSystem {

	public static final String TAG = "FileSystem";

	/*
	 * Folder of the synced files, beside (not inside) the files folder
	 */
	public static String getStoragePath(Context context) {
		// getDir creates the folder if needed; Android names it app_storage.
		return context.getDir("storage", Context.MODE_PRIVATE).getPath();
	}

	public static String readToString(String path) {
		try {
			return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.d(TAG, "Cannot read " + path + ": " + e);
			// A missing or unreadable file gives null, not an exception.
			return null;
		}
	}
}
