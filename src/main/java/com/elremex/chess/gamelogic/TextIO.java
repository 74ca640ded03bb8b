/*
 * Turns squares and moves into text. squareToString names a square by file letter and rank digit,
 * e.g. 0 gives a1 and 28 gives e4. moveToString builds standard algebraic notation from the
 * position before the move, generating legal moves to decide disambiguation and playing the move
 * on a copy to add + or #.
 */
package com.elremex.chess.gamelogic;

import java.util.ArrayList;

/** Square names and standard algebraic notation. */
public class TextIO {
	/**
	 * Indexed by piece code; both colors share letters, and index 0 is never used for a piece.
	 */
	private static final String LETTERS = " KQRBNPKQRBNP";

	public static String squareToString(int sq) {
		return "" + (char) ('a' + Position.getX(sq)) + (char) ('1' + Position.getY(sq));
	}

	/** SAN of a legal move in pos, before the move is made. */
	public static String moveToString(Position pos, Move move) {
		StringBuilder s = new StringBuilder();
		int p = pos.getPiece(move.from), d = move.to - move.from;
		if ((p == Piece.WKING || p == Piece.BKING) && (d == 2 || d == -2)) {
			s.append(d > 0 ? "O-O" : "O-O-O");
		} else {
			String from = squareToString(move.from);
			boolean cap;
			if (p == Piece.WPAWN || p == Piece.BPAWN) {
				// A pawn capture changes file, which also covers en passant, where the target is
				// empty.
				cap = Position.getX(move.from) != Position.getX(move.to);
				if (cap)
					s.append(from.charAt(0));
			} else {
				cap = pos.getPiece(move.to) != Piece.EMPTY;
				s.append(LETTERS.charAt(p));
				boolean other = false, sameFile = false, sameRank = false;
				for (Move m : MoveGen.removeIllegal(pos, new MoveGen().pseudoLegalMoves(pos))) {
					if (m.to == move.to && m.from != move.from && pos.getPiece(m.from) == p) {
						other = true;
						sameFile |= Position.getX(m.from) == Position.getX(move.from);
						sameRank |= Position.getY(m.from) == Position.getY(move.from);
					}
				}
				// Example: knights on b1 and f1 both reaching d2 give Nbd2; sharing the file adds
				// the rank instead, sharing both gives the full square.
				if (other)
					s.append(!sameFile ? from.substring(0, 1) : !sameRank ? from.substring(1) : from);
			}
			if (cap)
				s.append('x');
			s.append(squareToString(move.to));
			if (move.promoteTo != Piece.EMPTY)
				s.append('=').append(LETTERS.charAt(move.promoteTo));
		}
		// Played on a copy so pos is left unchanged.
		Position after = new Position(pos);
		after.makeMove(move, new UndoInfo());
		// Mate when the side in check has no legal reply.
		if (MoveGen.inCheck(after)) {
			ArrayList<Move> replies = MoveGen.removeIllegal(after, new MoveGen().pseudoLegalMoves(after));
			s.append(replies.isEmpty() ? '#' : '+');
		}
		return s.toString();
	}
}
