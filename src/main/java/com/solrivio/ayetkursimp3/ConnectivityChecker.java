/*
 * Keeps one application context in a static field, set by init, and answers isAvailable from the
 * active network. PlayerScreen calls init in onCreate. Before any init, isAvailable answers false.
 */
package com.solrivio.ayetkursimp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection now.
 */
final class ConnectivityChecker {
	/** The application context, given by the first component that starts. */
	private static Context context;

	/**
	 * Gives the checker the application's context.
	 * @param c any context of the application
	 */
	static void init(Context c) {
		// The application context lives as long as the process, so keeping it in a static field
		// doesn't hold on to a finished activity.
		context = c.getApplicationContext();
	}

	/**
	 * Returns whether a network connection is available.
	 */
	static boolean isAvailable() {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager and a missing active network both count as unavailable.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
