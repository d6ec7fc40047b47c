/*
 * Subclasses the platform WebViewClient and adds only a log tag constant.
 */
package cz.cybenex.reader.android.online;

import android.webkit.WebViewClient;

public class CybenexWebViewClient extends WebViewClient {

	public static final String	TAG	= "CybenexWebViewClient";
	
}
