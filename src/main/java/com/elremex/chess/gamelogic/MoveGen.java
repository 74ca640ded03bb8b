/*
 * Generates moves for the side to move in a Position and tests squares for attack.
 * pseudoLegalMoves lists moves that follow piece movement, including castling, promotions and en
 * passant, but ignores whether the mover's king is left attacked. removeIllegal then plays each
 * move on the position, keeps it only if the mover's king is not attacked, and takes it back. The
 * direction tables serve both generation (addMoves) and attack tests (hits), with squares 0 to 63,
 * x = sq & 7 and y = sq >> 3.
 */
package com.elremex.chess.gamelogic;

import java.util.ArrayList;

/** Move generation and attack tests. */
public class MoveGen {
	// Directions as (dx, dy) pairs
	static final int[] ROOK = { 1, 0, -1, 0, 0, 1, 0, -1 }, BISHOP = { 1, 1, 1, -1, -1, 1, -1, -1 },
			QUEEN = { 1, 0, -1, 0, 0, 1, 0, -1, 1, 1, 1, -1, -1, 1, -1, -1 },
			KNIGHT = { 1, 2, 2, 1, -1, 2, -2, 1, 1, -2, 2, -1, -1, -2, -2, -1 };

	public ArrayList<Move> pseudoLegalMoves(Position pos) {
		ArrayList<Move> moves = new ArrayList<>(64);
		boolean w = pos.whiteMove;
		for (int sq = 0; sq < 64; sq++) {
			int p = pos.getPiece(sq);
			if (p == Piece.EMPTY || Piece.isWhite(p) != w)
				continue;
			// Black codes are the white codes plus 6, so subtracting 6 lets one case per piece
			// type serve both colors; pawns fall through to default.
			switch (w ? p : p - 6) {
			case Piece.WKING:
				addMoves(pos, moves, sq, QUEEN, false);
				// Shifting by 2 for black brings the A8 and H8 bits down to bits 0 and 1, so the
				// same masks test either color.
				int k = w ? 4 : 60, cm = pos.getCastleMask() >> (w ? 0 : 2); // bit 0: a-side, bit 1: h-side
				// Castling needs the king on its start square (4 or 60), some right left, and the
				// king not in check.
				if (sq == k && (cm & 3) != 0 && !sqAttacked(pos, k)) {
					// h-side: both squares between king and rook empty and neither attacked; the
					// king lands two to the right, e.g. 4 to 6.
					if ((cm & 2) != 0 && empty(pos, k + 1, k + 2) && !sqAttacked(pos, k + 1)
							&& !sqAttacked(pos, k + 2))
						moves.add(new Move(k, k + 2, Piece.EMPTY));
					// a-side: three squares k-3 to k-1 must be empty, but only the two the king
					// crosses are tested for attack; the king lands on k-2, e.g. 4 to 2.
					if ((cm & 1) != 0 && empty(pos, k - 3, k - 1) && !sqAttacked(pos, k - 1)
							&& !sqAttacked(pos, k - 2))
						moves.add(new Move(k, k - 2, Piece.EMPTY));
				}
				break;
			case Piece.WQUEEN:
				addMoves(pos, moves, sq, QUEEN, true);
				break;
			case Piece.WROOK:
				addMoves(pos, moves, sq, ROOK, true);
				break;
			case Piece.WBISHOP:
				addMoves(pos, moves, sq, BISHOP, true);
				break;
			case Piece.WKNIGHT:
				addMoves(pos, moves, sq, KNIGHT, false);
				break;
			default:
				int fwd = w ? 8 : -8, to = sq + fwd, x = Position.getX(sq), y = Position.getY(sq);
				// Any move from the last-but-one rank (y 6 for white, 1 for black) promotes.
				boolean promo = y == (w ? 6 : 1);
				if (pos.getPiece(to) == Piece.EMPTY) {
					addPawn(moves, sq, to, promo, w);
					// Sits inside the single-step test, so a double step needs both squares ahead
					// empty and the pawn on its start rank.
					if (y == (w ? 1 : 6) && pos.getPiece(to + fwd) == Piece.EMPTY)
						moves.add(new Move(sq, to + fwd, Piece.EMPTY));
				}
				// dx -1 and +1 are the two capture diagonals; the file bound keeps c from wrapping
				// to the other edge of the board.
				for (int dx = -1; dx <= 1; dx += 2) {
					if (x + dx < 0 || x + dx > 7)
						continue;
					int c = to + dx, q = pos.getPiece(c);
					// A capture needs an enemy piece on c, or c being the en passant square, which
					// is itself empty.
					if ((q != Piece.EMPTY && Piece.isWhite(q) != w) || c == pos.getEpSquare())
						addPawn(moves, sq, c, promo, w);
				}
			}
		}
		return moves;
	}

	private static boolean empty(Position pos, int from, int to) {
		for (int sq = from; sq <= to; sq++)
			if (pos.getPiece(sq) != Piece.EMPTY)
				return false;
		return true;
	}

	/**
	 * Off the promotion rank one plain move; onto it four moves, codes 2 to 5 for white and 8 to
	 * 11 for black.
	 */
	private static void addPawn(ArrayList<Move> moves, int from, int to, boolean promo, boolean w) {
		if (!promo) {
			moves.add(new Move(from, to, Piece.EMPTY));
			return;
		}
		for (int p = Piece.WQUEEN; p <= Piece.WKNIGHT; p++)
			moves.add(new Move(from, to, w ? p : p + 6));
	}

	/** Steps (or slides) along each direction; adds moves to empty or enemy squares. */
	private static void addMoves(Position pos, ArrayList<Move> moves, int sq, int[] d, boolean slide) {
		int x0 = Position.getX(sq), y0 = Position.getY(sq);
		for (int i = 0; i < d.length; i += 2) {
			// Walks each direction to the board edge, one step per pass.
			for (int x = x0 + d[i], y = y0 + d[i + 1]; x >= 0 && x < 8 && y >= 0 && y < 8; x += d[i], y += d[i + 1]) {
				int to = Position.getSquare(x, y), p = pos.getPiece(to);
				if (p == Piece.EMPTY || Piece.isWhite(p) != pos.whiteMove)
					moves.add(new Move(sq, to, Piece.EMPTY));
				// Stops after any occupied square, own or enemy, and after the first step for king
				// and knight.
				if (p != Piece.EMPTY || !slide)
					break;
			}
		}
	}

	/** True if the first piece met from sq along some direction is p1 or p2. */
	private static boolean hits(Position pos, int sq, int[] d, boolean slide, int p1, int p2) {
		int x0 = Position.getX(sq), y0 = Position.getY(sq);
		for (int i = 0; i < d.length; i += 2) {
			for (int x = x0 + d[i], y = y0 + d[i + 1]; x >= 0 && x < 8 && y >= 0 && y < 8; x += d[i], y += d[i + 1]) {
				int p = pos.getPiece(Position.getSquare(x, y));
				// Callers pass -1 as p2 when one target suffices; -1 matches no piece code.
				if (p == p1 || p == p2)
					return true;
				if (p != Piece.EMPTY || !slide)
					break;
			}
		}
		return false;
	}

	/**
	 * Returns a new list and leaves pos as it was, since every move is taken back; one UndoInfo is
	 * reused because each makeMove fills it afresh.
	 */
	public static ArrayList<Move> removeIllegal(Position pos, ArrayList<Move> moves) {
		ArrayList<Move> ret = new ArrayList<>(moves.size());
		UndoInfo ui = new UndoInfo();
		for (Move m : moves) {
			pos.makeMove(m, ui);
			// makeMove has flipped the side to move, so the mover's king is found with
			// !pos.whiteMove and tested against the side now to move.
			if (!sqAttacked(pos, pos.getKingSq(!pos.whiteMove), pos.whiteMove))
				ret.add(m);
			pos.unMakeMove(m, ui);
		}
		return ret;
	}

	public static boolean inCheck(Position pos) {
		return sqAttacked(pos, pos.getKingSq(pos.whiteMove));
	}

	public static boolean sqAttacked(Position pos, int sq) {
		return sqAttacked(pos, sq, !pos.whiteMove);
	}

	/** True if sq is attacked by the given side. */
	static boolean sqAttacked(Position pos, int sq, boolean white) {
		// o shifts white codes to the matching black ones.
		int o = white ? 0 : 6;
		// Looks outward from sq: a knight one jump away, a king one step away, a rook or queen
		// first met on a line, a bishop or queen first met on a diagonal.
		if (hits(pos, sq, KNIGHT, false, Piece.WKNIGHT + o, -1) || hits(pos, sq, QUEEN, false, Piece.WKING + o, -1)
				|| hits(pos, sq, ROOK, true, Piece.WROOK + o, Piece.WQUEEN + o)
				|| hits(pos, sq, BISHOP, true, Piece.WBISHOP + o, Piece.WQUEEN + o))
			return true;
		// An attacking white pawn stands one rank lower, a black one one rank higher
		int x = Position.getX(sq), y = Position.getY(sq) + (white ? -1 : 1), pawn = Piece.WPAWN + o;
		// Example: sq 28 with white attackers gives y 2, so squares 19 and 21 are checked; a rank
		// off the board means no pawn can attack.
		if (y < 0 || y > 7)
			return false;
		return (x > 0 && pos.getPiece(Position.getSquare(x - 1, y)) == pawn)
				|| (x < 7 && pos.getPiece(Position.getSquare(x + 1, y)) == pawn);
	}
}
