/*
 * Stand-in for the game-centre service's screen, which can't be had here: it shows which page the
 * extra "classname" asks for and the score last submitted to the stand-in leaderboard.
 */
package com.doodlemobile.gamecenter;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.doodlemobile.gamecenter.model.GameCenterPrefences;
import com.doodlemobile.gamecenter.net.Client;

public class GameCenterActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String page = getIntent().getStringExtra("classname");
		if ("com.doodlemobile.gamecenter.ProfileActivity".equals(page))
			GameCenterPrefences.setIsFirstOpen(false);
		TextView text = new TextView(this);
		text.setText(page.substring(page.lastIndexOf('.') + 1) + "\nScore: " + Client.getLeaderboardScore());
		setContentView(text);
	}
}
