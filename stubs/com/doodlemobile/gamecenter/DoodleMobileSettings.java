/* Stand-in for the game-centre service's settings, which can't be had here: one instance, no settings. */
package com.doodlemobile.gamecenter;

import android.content.Context;

public class DoodleMobileSettings {
	private static DoodleMobileSettings instance;

	public static DoodleMobileSettings getInstance(Context context) {
		if (instance == null)
			instance = new DoodleMobileSettings();
		return instance;
	}
}
