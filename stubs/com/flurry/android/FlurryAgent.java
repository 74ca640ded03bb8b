/* Stand-in for the Flurry analytics agent, which no registry serves here: it records nothing. */
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
