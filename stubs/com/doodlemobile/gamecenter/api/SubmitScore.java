/* Stand-in for the game-centre service's score request, which can't be had here: it holds the score. */
package com.doodlemobile.gamecenter.api;

import android.content.Context;

public class SubmitScore {
	public final int score;

	public SubmitScore(Context context, int score) {
		this.score = score;
	}
}
