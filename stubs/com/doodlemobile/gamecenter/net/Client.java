/*
 * Stand-in for the game-centre service's network client, which can't be had here: the submitted
 * score becomes the stand-in leaderboard's score, and every request succeeds.
 */
package com.doodlemobile.gamecenter.net;

import android.content.Context;

import com.doodlemobile.gamecenter.api.APICode;
import com.doodlemobile.gamecenter.api.SubmitScore;

public class Client {
	private static int leaderboardScore;

	public static boolean connect(Context context, SubmitScore request) {
		leaderboardScore = request.score;
		return true;
	}

	public static int getErrorCode() {
		return APICode.SUCCESS;
	}

	public static int getLeaderboardScore() {
		return leaderboardScore;
	}
}
