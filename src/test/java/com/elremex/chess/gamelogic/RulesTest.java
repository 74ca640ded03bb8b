/*
 * Checks move generation, making and unmaking moves, castling, en passant and promotion, mate and
 * stalemate detection, Zobrist hashing and SAN text. Each position is reached from the start by
 * coordinate moves. play builds positions through find, which accepts only moves from the legal
 * list, so a mistyped or illegal move fails at the move that was not found. makeUndo and
 * perftFromStart also check that the position and its hash come back unchanged after moves are
 * made and unmade.
 */
package com.elremex.chess.gamelogic;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

public class RulesTest {
	static ArrayList<Move> legal(Position pos) {
		return MoveGen.removeIllegal(pos, new MoveGen().pseudoLegalMoves(pos));
	}

	/** Legal move given as e2e4 or b7b8q, or null. */
	static Move find(Position pos, String s) {
		Position before = new Position(pos);
		ArrayList<Move> moves = legal(pos);
		// Generating moves must not alter the position.
		assertEquals(before, pos);
		for (Move m : moves)
			if ((TextIO.squareToString(m.from) + TextIO.squareToString(m.to)).equals(s.substring(0, 4))
					&& " kqrbn".indexOf((s + " ").charAt(4)) == m.promoteTo % 6)
				return m;
		return null;
	}

	/** Plays space-separated coordinate moves from the start position. */
	static Position play(String moves) {
		Position pos = new Position();
		for (String s : moves.split(" ")) {
			Move m = find(pos, s);
			assertNotNull(s, m);
			pos.makeMove(m, new UndoInfo());
		}
		return pos;
	}

	/** Makes and unmakes m, checking that position and hash come back. */
	static Position makeUndo(Position pos, Move m) {
		Position before = new Position(pos), after;
		UndoInfo ui = new UndoInfo();
		pos.makeMove(m, ui);
		after = new Position(pos);
		pos.unMakeMove(m, ui);
		assertEquals(before, pos);
		assertEquals(before.zobristHash(), pos.zobristHash());
		// The returned copy shows the position after the move, while pos itself is restored.
		return after;
	}

	/**
	 * Counts leaf positions depth plies ahead; at depth 1 it counts the legal moves without making
	 * them. One UndoInfo serves every move at a level, because each move is undone before the next
	 * is made.
	 */
	static long perft(Position pos, int depth) {
		ArrayList<Move> moves = legal(pos);
		if (depth == 1)
			return moves.size();
		long n = 0;
		UndoInfo ui = new UndoInfo();
		for (Move m : moves) {
			pos.makeMove(m, ui);
			n += perft(pos, depth - 1);
			pos.unMakeMove(m, ui);
		}
		return n;
	}

	static String san(String moves, String last) {
		Position pos = moves.isEmpty() ? new Position() : play(moves);
		return TextIO.moveToString(pos, find(pos, last));
	}

	@Test
	public void perftFromStart() {
		Position pos = new Position(), start = new Position();
		assertEquals(20, perft(pos, 1));
		assertEquals(400, perft(pos, 2));
		// 20, 400 and 8902 are the standard counts for the opening position at depths 1 to 3.
		assertEquals(8902, perft(pos, 3));
		assertEquals(start, pos);
		assertEquals(start.zobristHash(), pos.zobristHash());
	}

	@Test
	public void castling() {
		Position pos = play("e2e4 e7e5 g1f3 b8c6 f1c4 g8f6");
		Position after = makeUndo(pos, find(pos, "e1g1"));
		// After O-O the king is on g1 (6), the rook is on f1 (5), and h1 (7) is empty, leaving
		// black's two castling rights.
		assertEquals(Piece.WKING, after.getPiece(6));
		assertEquals(Piece.WROOK, after.getPiece(5));
		assertEquals(Piece.EMPTY, after.getPiece(7));
		assertEquals(Position.A8_CASTLE | Position.H8_CASTLE, after.getCastleMask());
		// f1 attacked by the bishop on a6
		assertNull(find(play("e2e4 b7b6 g2g3 c8a6 f1g2 b8c6 g1f3 g8f6"), "e1g1"));
		// d1 attacked by the bishop on g4
		assertNull(find(play("d2d4 d7d6 e2e4 c8g4 b1c3 b8c6 c1e3 g8f6 d1d3 a7a6"), "e1c1"));
		// out of check
		assertNull(find(play("g2g3 e7e6 f1g2 g8f6 g1f3 b8c6 d2d3 f8b4"), "e1g1"));
		// king went away and back
		pos = play("e2e4 e7e5 g1f3 b8c6 f1c4 g8f6 e1e2 f8e7 e2e1 e8g8");
		assertNull(find(pos, "e1g1"));
		assertEquals(0, pos.getCastleMask());
		// rook taken on h1 without moving
		pos = play("g1f3 b7b6 g2g3 c8b7 f1h3 e7e6 f3g5 b7h1");
		// Capturing the unmoved h1 rook removes only that castling right.
		assertEquals(15 & ~Position.H1_CASTLE, pos.getCastleMask());
	}

	@Test
	public void enPassantOnlyRightAfterDoubleStep() {
		Position pos = play("e2e4 g8f6 e4e5 d7d5");
		// After d7d5 the en passant square is d6, 3 + 8 × 5 = 43.
		assertEquals(43, pos.getEpSquare());
		Position after = makeUndo(pos, find(pos, "e5d6"));
		// The capture removes the black pawn on d5 (35) and puts the white pawn on d6.
		assertEquals(Piece.EMPTY, after.getPiece(35));
		assertEquals(Piece.WPAWN, after.getPiece(43));
		// Two moves later the same capture is no longer legal.
		assertNull(find(play("e2e4 g8f6 e4e5 d7d5 b1c3 b8c6"), "e5d6"));
	}

	@Test
	public void promotion() {
		Position pos = play("a2a4 b7b5 a4b5 a7a6 b5a6 c8b7 a6b7 b8c6");
		int n = 0;
		for (Move m : legal(pos))
			if (m.from == 49 && m.to == 57)
				n |= 1 << m.promoteTo;
		assertEquals((1 << Piece.WQUEEN) | (1 << Piece.WROOK) | (1 << Piece.WBISHOP) | (1 << Piece.WKNIGHT), n);
		Position after = makeUndo(pos, find(pos, "b7a8n"));
		assertEquals(Piece.WKNIGHT, after.getPiece(56));
		assertEquals(Piece.EMPTY, after.getPiece(49));
	}

	@Test
	public void pinnedPieceCannotMove() {
		Position pos = play("e2e4 d7d6 d2d4 b8c6 f1b5");
		for (Move m : legal(pos))
			assertNotEquals(42, m.from);
		// With the bishop on d3 instead, the knight moves freely.
		assertNotNull(find(play("e2e4 d7d6 d2d4 b8c6 f1d3"), "c6b4"));
	}

	@Test
	public void mateAndStalemate() {
		Position pos = play("f2f3 e7e5 g2g4 d8h4");
		assertTrue(MoveGen.inCheck(pos));
		assertEquals(0, legal(pos).size());
		pos = play("e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 c7d7 e8f7 d7b7 d8d3 b7b8 d3h7 b8c8 f7g6 c8e6");
		assertFalse(MoveGen.inCheck(pos));
		// Not in check and no legal moves is stalemate, as opposed to the mate above.
		assertEquals(0, legal(pos).size());
	}

	@Test
	public void zobristHash() {
		Position a = play("e2e4 e7e5 g1f3 b8c6 f1c4 f8c5 e1g1 g8f6");
		Position b = play("g1f3 b8c6 e2e4 e7e5 f1c4 g8f6 e1g1 f8c5");
		// Different move orders reaching the same position must compare equal and hash alike.
		assertEquals(a, b);
		assertEquals(a.zobristHash(), b.zobristHash());
		Position c = makeUndo(a, find(a, "d2d3"));
		assertNotEquals(a.zobristHash(), c.zobristHash());
		// same pieces, castling rights differ
		assertNotEquals(play("e2e4 e7e5 g1f3 g8f6 f3g1 f6g8").zobristHash(), play("e2e4 e7e5 e1e2 e8e7 e2e1 e7e8").zobristHash());
	}

	@Test
	public void sanNotation() {
		assertEquals("e4", san("", "e2e4"));
		assertEquals("Nf3", san("", "g1f3"));
		assertEquals("exd5", san("e2e4 d7d5", "e4d5"));
		assertEquals("exd6", san("e2e4 g8f6 e4e5 d7d5", "e5d6"));
		assertEquals("Nbd2", san("d2d4 d7d5 g1f3 g8f6", "b1d2"));
		// Both rooks stand on the h-file, on h1 and h3, so the rank disambiguates.
		assertEquals("R1h2", san("h2h4 a7a5 a2a4 b7b6 a1a3 c7c6 a3h3 d7d6", "h1h2"));
		assertEquals("O-O", san("e2e4 e7e5 g1f3 b8c6 f1c4 g8f6", "e1g1"));
		assertEquals("O-O-O", san("d2d4 d7d5 b1c3 b8c6 c1f4 c8f5 d1d2 d8d7", "e1c1"));
		assertEquals("bxa8=N", san("a2a4 b7b5 a4b5 a7a6 b5a6 c8b7 a6b7 b8c6", "b7a8n"));
		assertEquals("Bb5+", san("e2e4 d7d6", "f1b5"));
		assertEquals("Qh4#", san("f2f3 e7e5 g2g4", "d8h4"));
	}
}
