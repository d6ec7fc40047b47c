/*
 * Each queued item is fetched to path + ".part", given its timestamp if one was queued, and
 * renamed onto path only after that, so a failed copy leaves any existing file at path untouched.
 * Items run one after another; an exception in one is logged and the rest still run, and the
 * listener fires once after all were tried.
 */
package cz.cybenex.reader.android.online;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/*
 * Fetches the queued URLs off the UI thread, then calls onFinished() on the UI thread
 */
public class Download {

	public static final String TAG = "Download";

	public interface DownloadFinished {
		void onFinished();
	}

	private final DownloadFinished finished;
	private final List<String[]> queue = new ArrayList<String[]>();

	public Download(DownloadFinished finished) {
		this.finished = finished;
	}

	public void add(String url, String path) {
		add(url, path, null);
	}

	/*
	 * ts: "yyyy-MM-dd HH:mm:ss", set as the file's last modification
	 */
	public void add(String url, String path, String ts) {
		queue.add(new String[] { url, path, ts });
	}

	public void execute() {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... unused) {
				for (String[] item : queue) {
					try {
						File f = new File(item[1]);
						File part = new File(item[1] + ".part");
						FileUtils.copyURLToFile(new URL(item[0]), part);
						if (item[2] != null) {
							// Parsed in the device's time zone; a ts that doesn't parse throws, so
							// that item stays at .part.
							part.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(item[2]).getTime());
						}
						part.renameTo(f);
					} catch (Exception e) {
						Log.e(TAG, "Download of " + item[0] + " failed: " + e);
					}
				}
				return null;
			}

			protected void onPostExecute(Void unused) {
				finished.onFinished();
			}
		}.execute();
	}
}
