package com.elremex.chess;

/**
 * Who plays which side: 1 the player has white, 2 the player has black, 3 two players,
 * 5 the computer plays the side to move.
 */
public class GameMode {
	private final int mode;

	public GameMode(int mode) {
		this.mode = mode;
	}

	public boolean playerWhite() {
		return mode == 1 || mode == 3;
	}

	public boolean playerBlack() {
		return mode == 2 || mode == 3;
	}

	public boolean analysisMode() {
		return mode == 5;
	}

	/** True when the side to move (white if whiteMove) is a player's. */
	public boolean humansTurn(boolean whiteMove) {
		return whiteMove ? playerWhite() : playerBlack();
	}
}
