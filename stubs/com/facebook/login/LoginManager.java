// Stand-in for the Facebook SDK's LoginManager: there is no Facebook here, so every sign-in
// answers the registered callback with onError and never with a token.
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {

	private static final LoginManager instance = new LoginManager();
	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	/**
	 * Fails at once; the SDK opens sign-in first.
	 */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		if (callback != null) {
			callback.onError(new FacebookException("Facebook sign-in is not available"));
		}
	}

	public void logOut() {
	}
}
