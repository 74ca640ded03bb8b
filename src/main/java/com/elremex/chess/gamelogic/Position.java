/*
 * Holds the board as 64 piece codes with side to move, castling rights, en passant square and both
 * king squares, and plays and takes back moves. makeMove saves the captured piece, castle mask and
 * en passant square into an UndoInfo; unMakeMove needs the same move and that UndoInfo, with moves
 * taken back in reverse order of play. Every board, castle and en passant change goes through
 * setPiece, setCastleMask or setEpSquare, which XOR the matching random keys into hash so it stays
 * in step with the state.
 */
package com.elremex.chess.gamelogic;

import java.util.Arrays;
import java.util.Random;

/** Board, side to move, castling rights and en passant square, with an incremental Zobrist key. */
public class Position {
	public boolean whiteMove;
	public static final int A1_CASTLE = 1, H1_CASTLE = 2, A8_CASTLE = 4, H8_CASTLE = 8;

	private final int[] squares = new int[64];
	private int castleMask, epSquare, wKingSq, bKingSq;
	private long hash; // everything but the side to move

	private static final long[][] psqKeys = new long[64][13];
	private static final long[] castleKeys = new long[16], epKeys = new long[65];
	private static final long whiteKey;
	// Castling rights lost when a piece leaves or lands on a square
	private static final int[] castleLost = new int[64];
	static {
		// A fixed seed gives the same keys, and so the same hashes, in every run.
		Random r = new Random(20110317);
		for (long[] k : psqKeys)
			for (int p = 1; p < 13; p++)
				k[p] = r.nextLong();
		for (int i = 1; i < 16; i++)
			castleKeys[i] = r.nextLong();
		// epKeys is indexed by square + 1, so "no en passant square" (-1) uses slot 0.
		for (int i = 1; i < 65; i++)
			epKeys[i] = r.nextLong();
		whiteKey = r.nextLong();
		// The rooks' squares 0, 7, 56, 63 and king squares 4, 60; a move from or to one of them
		// clears those rights, so capturing a rook at home clears them too.
		castleLost[0] = A1_CASTLE;
		castleLost[7] = H1_CASTLE;
		castleLost[4] = A1_CASTLE | H1_CASTLE;
		castleLost[56] = A8_CASTLE;
		castleLost[63] = H8_CASTLE;
		castleLost[60] = A8_CASTLE | H8_CASTLE;
	}

	/**
	 * setPiece fills the board and records both king squares; black's back rank uses the white
	 * codes plus 6.
	 */
	public Position() {
		int[] back = { Piece.WROOK, Piece.WKNIGHT, Piece.WBISHOP, Piece.WQUEEN, Piece.WKING, Piece.WBISHOP,
				Piece.WKNIGHT, Piece.WROOK };
		for (int x = 0; x < 8; x++) {
			setPiece(x, back[x]);
			setPiece(x + 8, Piece.WPAWN);
			setPiece(x + 48, Piece.BPAWN);
			setPiece(x + 56, back[x] + 6);
		}
		whiteMove = true;
		epSquare = -1;
		setCastleMask(15);
	}

	public Position(Position other) {
		System.arraycopy(other.squares, 0, squares, 0, 64);
		whiteMove = other.whiteMove;
		castleMask = other.castleMask;
		epSquare = other.epSquare;
		wKingSq = other.wKingSq;
		bKingSq = other.bKingSq;
		hash = other.hash;
	}

	public static int getSquare(int x, int y) {
		return x + 8 * y;
	}

	public static int getX(int sq) {
		return sq & 7;
	}

	public static int getY(int sq) {
		return sq >> 3;
	}

	public int getPiece(int sq) {
		return squares[sq];
	}

	public int getKingSq(boolean white) {
		return white ? wKingSq : bKingSq;
	}

	public int getCastleMask() {
		return castleMask;
	}

	public int getEpSquare() {
		return epSquare;
	}

	private void setPiece(int sq, int p) {
		// XORs out the key of the old piece and in the key of the new, so hash follows the board
		// without a rescan.
		hash ^= psqKeys[sq][squares[sq]] ^ psqKeys[sq][p];
		squares[sq] = p;
		if (p == Piece.WKING)
			wKingSq = sq;
		else if (p == Piece.BKING)
			bKingSq = sq;
	}

	private void movePiece(int from, int to) {
		setPiece(to, squares[from]);
		setPiece(from, Piece.EMPTY);
	}

	private void setCastleMask(int mask) {
		hash ^= castleKeys[castleMask] ^ castleKeys[mask];
		castleMask = mask;
	}

	private void setEpSquare(int sq) {
		hash ^= epKeys[epSquare + 1] ^ epKeys[sq + 1];
		epSquare = sq;
	}

	public void makeMove(Move m, UndoInfo ui) {
		int p = squares[m.from], d = m.to - m.from;
		boolean pawn = p == Piece.WPAWN || p == Piece.BPAWN;
		// Saved before any change; for an en passant capture the target is empty, so capturedPiece
		// is EMPTY and unMakeMove puts the pawn back separately.
		ui.capturedPiece = squares[m.to];
		ui.castleMask = castleMask;
		ui.epSquare = epSquare;
		if (p == Piece.WKING || p == Piece.BKING) {
			// Example: king 4 to 6 moves the rook from 7 to 5; king 4 to 2 moves it from 0 to 3.
			if (d == 2) // castling moves the rook too
				movePiece(m.to + 1, m.to - 1);
			else if (d == -2)
				movePiece(m.to - 2, m.to + 1);
		} else if (pawn && m.to == epSquare) {
			// Example: a white pawn on 36 taking on en passant square 43 removes the black pawn on
			// 35. This reads epSquare before it is replaced below.
			setPiece(m.to + (whiteMove ? -8 : 8), Piece.EMPTY);
		}
		// Example: a rook leaving 7 clears H1_CASTLE; the king leaving 4 clears both white rights.
		setCastleMask(castleMask & ~(castleLost[m.from] | castleLost[m.to]));
		// En passant square only when an enemy pawn stands beside the double-stepped pawn
		int ep = -1;
		if (pawn && (d == 16 || d == -16)) {
			int x = getX(m.to), opp = whiteMove ? Piece.BPAWN : Piece.WPAWN;
			// Example: white 12 to 28 sets ep 20 only if a black pawn stands on 27 or 29.
			if ((x > 0 && squares[m.to - 1] == opp) || (x < 7 && squares[m.to + 1] == opp))
				ep = m.from + d / 2;
		}
		setEpSquare(ep);
		// Promotion places the chosen piece; setting the target before clearing from also XORs out
		// any captured piece's key.
		setPiece(m.to, m.promoteTo != Piece.EMPTY ? m.promoteTo : p);
		setPiece(m.from, Piece.EMPTY);
		whiteMove = !whiteMove;
	}

	public void unMakeMove(Move m, UndoInfo ui) {
		whiteMove = !whiteMove;
		// Side flipped first so whiteMove names the mover; after a promotion the target holds the
		// new piece, so the mover's pawn goes back instead.
		int p = m.promoteTo == Piece.EMPTY ? squares[m.to] : whiteMove ? Piece.WPAWN : Piece.BPAWN;
		int d = m.to - m.from;
		setPiece(m.from, p);
		// EMPTY for a quiet move or an en passant capture.
		setPiece(m.to, ui.capturedPiece);
		if (p == Piece.WKING || p == Piece.BKING) {
			if (d == 2)
				movePiece(m.to - 1, m.to + 1);
			else if (d == -2)
				movePiece(m.to + 1, m.to - 2);
		} else if ((p == Piece.WPAWN || p == Piece.BPAWN) && m.to == ui.epSquare) {
			// Puts back the opponent's pawn taken en passant, behind the target square.
			setPiece(m.to + (whiteMove ? -8 : 8), whiteMove ? Piece.BPAWN : Piece.WPAWN);
		}
		// Setters rather than field writes so hash returns to its value before the move.
		setCastleMask(ui.castleMask);
		setEpSquare(ui.epSquare);
	}

	public long zobristHash() {
		return whiteMove ? hash ^ whiteKey : hash;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Position))
			return false;
		Position p = (Position) o;
		// King squares and hash are left out since they follow from the compared state.
		return whiteMove == p.whiteMove && castleMask == p.castleMask && epSquare == p.epSquare
				&& Arrays.equals(squares, p.squares);
	}

	@Override
	public int hashCode() {
		// Lower 32 bits of zobristHash.
		return (int) zobristHash();
	}
}
