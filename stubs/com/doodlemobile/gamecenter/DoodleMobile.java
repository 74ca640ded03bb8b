/* Stand-in for the game-centre service's session call, which can't be had here: it records nothing. */
package com.doodlemobile.gamecenter;

import android.content.Context;

public class DoodleMobile {
	public static void onStartSession(Context context, String appId) {
	}
}
