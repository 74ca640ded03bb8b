package com.elremex.chess.gamelogic;

/** State that makeMove saves so unMakeMove can restore it. */
public class UndoInfo {
	int capturedPiece, castleMask, epSquare;
}
