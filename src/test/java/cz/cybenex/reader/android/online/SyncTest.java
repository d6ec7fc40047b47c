/*
 * Serves a temporary site through the content server stub and starts MainActivity against it to
 * check what the startup sync stores and shows. The site's files.json lists each file with folder
 * and ts, and tests change files and ts between starts. They show that stored files appear before
 * the sync ends and only a newer ts replaces one, that an entry pointing above storage writes
 * nothing there and a missing file doesn't stop the sync, and that a marker file wipes storage
 * first.
 */
package cz.cybenex.reader.android.online;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File site;
	private ContentServer server;
	private File storage;

	@Before
	public void serve() throws IOException {
		site = folder.newFolder("site");
		write("index.html", "<p>one</p>");
		write("css/style.css", "p {}");
		server = Start.serve(site);
		storage = new File(FileSystem.getStoragePath(RuntimeEnvironment.getApplication()));
	}

	@After
	public void stop() {
		server.stop();
	}

	private void write(String name, String text) throws IOException {
		FileUtils.writeStringToFile(new File(site, name), text, StandardCharsets.UTF_8);
	}

	/**
	 * extra is appended inside the array, so it must start with a comma or be empty; index.html
	 * gets indexTs and style.css a fixed ts.
	 */
	private void list(String indexTs, String extra) throws IOException {
		write("files.json", "[{\"file\":\"index.html\",\"folder\":\"/\",\"ts\":\"" + indexTs + "\"},"
				+ "{\"file\":\"style.css\",\"folder\":\"/css/\",\"ts\":\"2026-01-01 00:00:00\"}" + extra + "]");
	}

	private static String shown(MainActivity activity) {
		return shadowOf(activity.mWebView).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void firstStartFetchesTheListedFilesWithinStorageAndShowsIndex() throws IOException {
		// Folder "/../" would put escaped.txt beside storage instead of inside it.
		list("2026-01-01 00:00:00", ",{\"file\":\"escaped.txt\",\"folder\":\"/../\",\"ts\":\"2026-01-01 00:00:00\"}"
				+ ",{\"file\":\"missing.js\",\"folder\":\"/\",\"ts\":\"2026-01-01 00:00:00\"}");
		// site/../escaped.txt now exists, so the file is there to serve if the request reaches the
		// server.
		FileUtils.touch(new File(folder.getRoot(), "escaped.txt"));
		MainActivity activity = Start.open().get();

		ShadowWebView webView = shadowOf(activity.mWebView);
		assertTrue(webView.getWebViewClient() instanceof CybenexWebViewClient);
		// The billing stub's setup reports billing unavailable, and the activity is left with no
		// helper.
		assertNull(activity.mIabHelper);
		// Storage as a file URL ending in a slash, so relative links such as css/style.css load
		// the stored copies.
		assertEquals("file://" + storage.getPath() + "/", webView.getLastLoadDataWithBaseURL().baseUrl);
		assertEquals("<p>one</p>", shown(activity));
		assertEquals("p {}", FileSystem.readToString(storage + "/css/style.css"));
		assertFalse(new File(storage.getParentFile(), "escaped.txt").exists());
		assertEquals(View.VISIBLE, activity.mWebView.getVisibility());
	}

	@Test
	public void nextStartShowsStoredFilesAtOnceThenSwapsInNewerOnes() throws IOException {
		list("2026-01-01 00:00:00", "");
		Start.open().pause().stop().destroy();

		list("2026-02-01 00:00:00", "");
		write("index.html", "<p>two</p>");
		// Content changes but its ts does not, so the stored copy is expected to stay.
		write("css/style.css", "changed, same ts");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Built without Start.open, so only the UI thread has run and the sync's background work
		// is still queued.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("<p>one</p>", shown(activity));

		Start.settle();
		assertEquals("<p>two</p>", shown(activity));
		// The sync leaves no index.html.sync file behind after the swap.
		assertFalse(new File(storage, "index.html.sync").exists());
		assertEquals("p {}", FileSystem.readToString(storage + "/css/style.css"));
	}

	@Test
	public void upgradeMarkerWipesStoredFilesBeforeSync() throws IOException {
		list("2026-01-01 00:00:00", "");
		Start.open().pause().stop().destroy();
		File stale = new File(storage, "stale.txt");
		FileUtils.touch(stale);
		// A file named ahoj in the files folder, not in storage, makes the next start wipe storage
		// and delete the file.
		File marker = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ahoj");
		FileUtils.touch(marker);

		MainActivity activity = Start.open().get();
		assertFalse(stale.exists());
		assertFalse(marker.exists());
		assertTrue(new File(storage, "index.html").exists());
		assertEquals("<p>one</p>", shown(activity));
	}
}
