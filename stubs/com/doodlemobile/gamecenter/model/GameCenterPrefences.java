/* Stand-in for the game-centre service's preferences, which can't be had here: first open until the profile page shows. */
package com.doodlemobile.gamecenter.model;

public class GameCenterPrefences {
	private static boolean isFirstOpen = true;

	public static boolean getIsFirstOpen() {
		return isFirstOpen;
	}

	public static void setIsFirstOpen(boolean firstOpen) {
		isFirstOpen = firstOpen;
	}
}
