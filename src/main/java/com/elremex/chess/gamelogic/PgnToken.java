package com.elremex.chess.gamelogic;

/** Token types of the move list, and the receiver that shows them. */
public class PgnToken {
	public static final int STRING = 0, INTEGER = 1, PERIOD = 2, ASTERISK = 3, LEFT_BRACKET = 4,
		RIGHT_BRACKET = 5, LEFT_PAREN = 6, RIGHT_PAREN = 7, NAG = 8, SYMBOL = 9, COMMENT = 10, EOF = 11;

	public interface PgnTokenReceiver {
		/** Drops all tokens received so far. */
		void clear();
		void processToken(GameTree.Node node, int type, String token);
		/** Marks node as the current move. */
		void setCurrent(GameTree.Node node);
	}
}
