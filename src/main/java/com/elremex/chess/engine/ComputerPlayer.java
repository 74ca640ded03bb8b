package com.elremex.chess.engine;

import com.elremex.chess.gamelogic.Move;
import com.elremex.chess.gamelogic.MoveGen;
import com.elremex.chess.gamelogic.Piece;
import com.elremex.chess.gamelogic.Position;
import com.elremex.chess.gamelogic.UndoInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/** Alpha-beta search scoring material and piece placement, with a capture search at the leaves. */
public class ComputerPlayer {
	/** Set to end the running search; getMove then returns at once. */
	public volatile boolean stop;
	private Random rnd = new Random();
	private final MoveGen moveGen = new MoveGen();
	private static final int MATE = 100000;
	// by piece code: king, queen, rook, bishop, knight, pawn of each color
	private static final int[] VAL = { 0, 0, 900, 500, 330, 320, 100, 0, 900, 500, 330, 320, 100 };
	// weight of centralization by piece type, king first
	private static final int[] CENTER = { -2, 2, 0, 4, 6, 0 };
	private long deadline;
	private int nodes, score;	// score: of the last finished root search
	private boolean timeUp;

	public void resetRandom() {
		rnd = new Random();
	}

	/**
	 * A legal move in pos, null if there is none. timePerMove: -3 a random move, -1 and -2 search 1
	 * and 2 plies, 0 searches 3 plies, a positive value deepens the search for that many ms.
	 */
	public Move getMove(Position p, int timePerMove) {
		Position pos = new Position(p);
		ArrayList<Move> moves = legal(pos);
		if (moves.isEmpty())
			return null;
		if (timePerMove == -3)
			return moves.get(rnd.nextInt(moves.size()));
		order(pos, moves);
		timeUp = false;
		deadline = timePerMove > 0 ? System.currentTimeMillis() + timePerMove : 0;
		Move best = moves.get(0);
		if (timePerMove <= 0) {
			Move m = root(pos, moves, timePerMove == 0 ? 3 : -timePerMove);
			return m == null ? best : m;
		}
		for (int depth = 1; depth < 100; depth++) {
			Move m = root(pos, moves, depth);
			if (m == null)
				break;
			best = m;
			moves.remove(m);
			moves.add(0, m);	// searched first next time
			if (score > MATE - 100)
				break;
		}
		return best;
	}

	/** Best move searching depth plies, null if the search was stopped. */
	private Move root(Position pos, ArrayList<Move> moves, int depth) {
		Move best = null;
		int alpha = -MATE - 1;
		UndoInfo ui = new UndoInfo();
		for (Move m : moves) {
			pos.makeMove(m, ui);
			int s = -search(pos, depth - 1, 1, -MATE - 1, -alpha);
			pos.unMakeMove(m, ui);
			if (aborted())
				return null;
			if (s > alpha) {
				alpha = s;
				best = m;
			}
		}
		score = alpha;
		return best;
	}

	private int search(Position pos, int depth, int ply, int alpha, int beta) {
		if (aborted())
			return 0;
		ArrayList<Move> moves = legal(pos);
		if (moves.isEmpty())
			return MoveGen.inCheck(pos) ? ply - MATE : 0;
		if (depth <= 0)
			return quiesce(pos, alpha, beta);
		order(pos, moves);
		UndoInfo ui = new UndoInfo();
		for (Move m : moves) {
			pos.makeMove(m, ui);
			int s = -search(pos, depth - 1, ply + 1, -beta, -alpha);
			pos.unMakeMove(m, ui);
			if (s > alpha) {
				alpha = s;
				if (s >= beta)
					break;
			}
		}
		return alpha;
	}

	/** Searches captures only; the side to move may also stand pat. */
	private int quiesce(Position pos, int alpha, int beta) {
		int s = eval(pos);
		if (s >= beta || aborted())
			return s;
		if (s > alpha)
			alpha = s;
		ArrayList<Move> caps = new ArrayList<Move>();
		for (Move m : moveGen.pseudoLegalMoves(pos))
			if (pos.getPiece(m.to) != Piece.EMPTY)
				caps.add(m);
		caps = MoveGen.removeIllegal(pos, caps);
		order(pos, caps);
		UndoInfo ui = new UndoInfo();
		for (Move m : caps) {
			pos.makeMove(m, ui);
			s = -quiesce(pos, -beta, -alpha);
			pos.unMakeMove(m, ui);
			if (s > alpha) {
				alpha = s;
				if (s >= beta)
					break;
			}
		}
		return alpha;
	}

	/** Material and placement, from the side to move's view. */
	private static int eval(Position pos) {
		int s = 0;
		for (int sq = 0; sq < 64; sq++) {
			int p = pos.getPiece(sq);
			if (p == Piece.EMPTY)
				continue;
			boolean white = Piece.isWhite(p);
			int t = white ? p - 1 : p - 7, x = Position.getX(sq), y = Position.getY(sq);
			int c = Math.min(x, 7 - x) + Math.min(y, 7 - y);
			int v = VAL[p] + CENTER[t] * c;
			if (t == 5)	// advanced pawns, central ones more
				v += (white ? y - 1 : 6 - y) * (4 + 2 * Math.min(x, 7 - x));
			s += white ? v : -v;
		}
		return pos.whiteMove ? s : -s;
	}

	/** Captures of the most valuable pieces and promotions first. */
	private static void order(final Position pos, ArrayList<Move> moves) {
		Collections.sort(moves, (a, b) -> VAL[pos.getPiece(b.to)] + VAL[b.promoteTo] - VAL[pos.getPiece(a.to)] - VAL[a.promoteTo]);
	}

	private ArrayList<Move> legal(Position pos) {
		return MoveGen.removeIllegal(pos, moveGen.pseudoLegalMoves(pos));
	}

	private boolean aborted() {
		if (deadline > 0 && (++nodes & 1023) == 0 && System.currentTimeMillis() > deadline)
			timeUp = true;
		return stop || timeUp;
	}
}
