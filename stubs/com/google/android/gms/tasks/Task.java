// Stand-in for Google Play services' Task: an already known result, handed to each listener on the UI thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

	private final TResult result;

	public Task(TResult result) {
		this.result = result;
	}

	public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onSuccess(result);
			}
		});
		return this;
	}
}
