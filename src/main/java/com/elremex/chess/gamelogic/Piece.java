package com.elremex.chess.gamelogic;

/** Piece codes as stored on the board. */
public class Piece {
	public static final int EMPTY = 0, WKING = 1, WQUEEN = 2, WROOK = 3, WBISHOP = 4, WKNIGHT = 5, WPAWN = 6,
			BKING = 7, BQUEEN = 8, BROOK = 9, BBISHOP = 10, BKNIGHT = 11, BPAWN = 12;

	public static boolean isWhite(int piece) {
		return piece >= WKING && piece <= WPAWN;
	}
}
