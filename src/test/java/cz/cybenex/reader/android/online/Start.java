package cz.cybenex.reader.android.online;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import server.ContentServer;

/*
 * The host's part of a start: the content server on stubs/site (or -Dsite=DIR), then MainActivity as
 * Android starts it, run until its sync has ended. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/* AsyncTask's work, run by settle() */
	static final PausedExecutorService background = new PausedExecutorService();

	static ContentServer serve(File site) throws IOException {
		String baseUrl = RuntimeEnvironment.getApplication().getString(R.string.base_url);
		// The port comes from base_url, so the app's requests reach this server on localhost.
		return new ContentServer(site, URI.create(baseUrl).getPort());
	}

	static ActivityController<MainActivity> open() {
		// Must be set before the activity is built, so its AsyncTasks run only inside settle().
		ShadowPausedAsyncTask.overrideExecutor(background);
		// an installed app is signed
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0123456789abcdef") };
		// setup() runs the activity through create, start and resume, as a launch would.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		return controller;
	}

	/* Runs the UI thread and the background work until both are idle */
	static void settle() {
		// Each pass lets the UI run for a second and then runs queued background work; it repeats
		// while background work ran, since that may post more UI work.
		do {
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		} while (background.runAll() > 0);
	}

	static String lastCallback(MainActivity activity) {
		return shadowOf(activity.mWebView).getLastLoadedUrl();
	}

	@Test
	public void start() throws IOException {
		ContentServer server = serve(new File(System.getProperty("site", "stubs/site")));
		try {
			ActivityController<MainActivity> controller = open();
			ShadowWebView webView = shadowOf(controller.get().mWebView);
			System.out.println("WebView shows " + webView.getLastLoadDataWithBaseURL().baseUrl + ":");
			System.out.println(webView.getLastLoadDataWithBaseURL().data);
			controller.pause();
			System.out.println("Callback on pause: " + webView.getLastLoadedUrl());
			controller.stop().destroy();
		} finally {
			// Stopped even when the start fails, which frees the port for other tests.
			server.stop();
		}
	}
}
