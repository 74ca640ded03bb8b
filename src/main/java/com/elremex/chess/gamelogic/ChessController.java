package com.elremex.chess.gamelogic;

import com.elremex.chess.ComputerAI;
import com.elremex.chess.GUIInterface;
import com.elremex.chess.GameMode;
import com.elremex.chess.PGNOptions;
import com.elremex.chess.engine.ComputerPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Drives the game: the players' and the computer's moves, take-back, the clocks and the move list.
 * All methods run on the UI thread; only the search runs on its own thread.
 */
public class ChessController {
	private final GUIInterface gui;
	private final PgnToken.PgnTokenReceiver moveList;
	GameTree tree = new GameTree();
	private GameMode mode = new GameMode(3), preMode;
	private int timePerMove, timeControl, movesPerSession, increment;
	long wTime, bTime;	// remaining ms, without the running period
	private long tStart = -1;	// when the side to move's clock started, -1 if it is stopped
	private boolean started, paused, timedOut, searching;
	private int gen;	// changes whenever a running search's result must be dropped
	private Thread thread;
	private Move promoteMove;

	public ChessController(GUIInterface gui, PgnToken.PgnTokenReceiver moveList, PGNOptions options) {
		this.gui = gui;
		this.moveList = moveList;
	}

	public void newGame(GameMode m) {
		stopSearch();
		mode = m;
		tree = new GameTree();
		wTime = bTime = timeControl;
		tStart = -1;
		started = timedOut = false;
	}

	/** Shows the game and starts the clock and, on its turn, the computer. */
	public void startGame() {
		started = true;
		show();
		startComputer();
	}

	public void setGameMode(GameMode m) {
		mode = m;
		if (mode.humansTurn(tree.pos.whiteMove)) {
			if (searching)
				stopSearch();
		} else
			startComputer();
	}

	/** The mode that follows the computer's one move in mode 5. */
	public void setPreMode(GameMode m) {
		preMode = m;
	}

	public boolean humansTurn() {
		return !timedOut && mode.humansTurn(tree.pos.whiteMove);
	}

	public boolean computerBusy() {
		return searching;
	}

	public void makeHumanMove(Move m) {
		for (Move l : legal()) {
			if (l.from == m.from && l.to == m.to) {
				if (l.promoteTo != Piece.EMPTY && m.promoteTo == Piece.EMPTY) {
					promoteMove = m;
					gui.requestPromotePiece();
					return;
				}
				if (l.promoteTo == m.promoteTo) {
					playMove(l, false);
					startComputer();
					return;
				}
			}
		}
		gui.reportInvalidMove(m);
		gui.setSelection(-1);
	}

	/** Answers requestPromotePiece: 0 queen, 1 rook, 2 bishop, 3 knight. */
	public void reportPromotePiece(int choice) {
		Move m = promoteMove;
		int queen = tree.pos.whiteMove ? Piece.WQUEEN : Piece.BQUEEN;
		makeHumanMove(new Move(m.from, m.to, queen + choice));
	}

	/** Takes moves back until it is a player's turn. */
	public void undoMove() {
		if (timedOut)
			return;
		stopSearch();
		stopClock();
		GameTree.Node n;
		while ((n = tree.undo()) != null) {
			gui.setAnimMove(tree.pos, n.move, false);
			if (mode.humansTurn(tree.pos.whiteMove))
				break;
		}
		show();
		startComputer();
	}

	/** Plays taken-back moves again until it is a player's turn. */
	public void redoMove() {
		if (timedOut || tree.cur == tree.nodes.size())
			return;
		stopSearch();
		while (tree.cur < tree.nodes.size()) {
			playMove(tree.nodes.get(tree.cur).move, true);
			if (mode.humansTurn(tree.pos.whiteMove))
				break;
		}
		startComputer();
	}

	/** -3 random move, -1/-2/0 search 1/2/3 plies, positive: ms of deepening search. */
	public void setTimePerMove(int t) {
		timePerMove = t;
	}

	public void resetRandomAI() {
		ComputerAI.computer.resetRandom();
	}

	/** Takes effect with the next newGame. */
	public void setTimeLimit(int timeMs, int movesPerSession, int incrementMs) {
		timeControl = timeMs;
		this.movesPerSession = movesPerSession;
		increment = incrementMs;
	}

	public void updateRemainingTime() {
		if (timedOut)
			return;
		boolean white = tree.pos.whiteMove;
		long t = tStart < 0 ? 0 : System.currentTimeMillis() - tStart;
		long w = white ? wTime - t : wTime, b = white ? bTime : bTime - t, r = white ? w : b;
		gui.setRemainingTime(w, b, tStart < 0 ? 0 : r > 0 ? (r - 1) % 1000 + 1 : 1);
	}

	/** The clock of the side that lost (white if whiteLost) ran out: the game is over. */
	public void setTimeout(boolean whiteLost) {
		stopClock();
		timedOut = true;
		stopSearch();
	}

	public void setGuiPaused(boolean p) {
		stopClock();
		paused = p;
		if (p)
			stopSearch();
		clocks();
		startComputer();
	}

	public void prefsChanged() {
		show();
	}

	/** Moves, taken-back moves, the current place and both clocks. */
	public byte[] toByteArray() {
		stopClock();
		startClock();
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bs);
		try {
			out.writeInt(tree.nodes.size());
			for (GameTree.Node n : tree.nodes) {
				out.writeByte(n.move.from);
				out.writeByte(n.move.to);
				out.writeByte(n.move.promoteTo);
			}
			out.writeInt(tree.cur);
			out.writeLong(wTime);
			out.writeLong(bTime);
		} catch (IOException e) {
		}
		return bs.toByteArray();
	}

	public void fromByteArray(byte[] data) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			GameTree t = new GameTree();
			for (int i = in.readInt(); i > 0; i--)
				t.addMove(new Move(in.readByte(), in.readByte(), in.readByte()));
			int cur = in.readInt();
			while (t.cur > cur)
				t.undo();
			wTime = in.readLong();
			bTime = in.readLong();
			tree = t;
		} catch (IOException e) {
		}
	}

	private ArrayList<Move> legal() {
		return MoveGen.removeIllegal(tree.pos, new MoveGen().pseudoLegalMoves(tree.pos));
	}

	/** Plays m, or the next taken-back move if redo, and shows it. */
	private void playMove(Move m, boolean redo) {
		stopClock();
		Position before = new Position(tree.pos);
		boolean white = before.whiteMove;
		if (redo)
			tree.redo();
		else
			tree.addMove(m);
		if (timeControl > 0) {
			long add = increment;
			// moves the mover has made so far
			if ((tree.cur + (white ? 1 : 0)) / 2 % movesPerSession == 0)
				add += timeControl;
			if (white)
				wTime += add;
			else
				bTime += add;
		}
		gui.setAnimMove(before, m, true);
		show();
		if (legal().isEmpty() && MoveGen.inCheck(tree.pos))
			gui.checkWin(white);
	}

	/** Position, selection, move list, status and clocks. */
	private void show() {
		gui.setPosition(tree.pos, "", null);
		Move last = tree.current().move;
		gui.setSelection(last == null ? -1 : last.to);
		moveList.clear();
		for (int i = 0; i < tree.nodes.size(); i++) {
			GameTree.Node n = tree.nodes.get(i);
			if (i % 2 == 0) {
				moveList.processToken(null, PgnToken.INTEGER, Integer.toString(i / 2 + 1));
				moveList.processToken(null, PgnToken.PERIOD, ".");
			}
			moveList.processToken(n, PgnToken.SYMBOL, n.moveStr);
		}
		moveList.processToken(null, PgnToken.EOF, null);
		moveList.setCurrent(tree.current());
		gui.moveListUpdated();
		boolean check = MoveGen.inCheck(tree.pos);
		if (legal().isEmpty())
			gui.setStatusString(check ? "Game over, checkmate" : "Game over, stalemate");
		else
			gui.setStatusString((tree.pos.whiteMove ? "White's move" : "Black's move") + (check ? ", check" : ""));
		clocks();
	}

	/** Charges the running period to the side to move and stops its clock. */
	private void stopClock() {
		if (tStart >= 0) {
			long t = System.currentTimeMillis() - tStart;
			if (tree.pos.whiteMove)
				wTime -= t;
			else
				bTime -= t;
			tStart = -1;
		}
	}

	private void startClock() {
		if (timeControl > 0 && started && !paused && !timedOut && !legal().isEmpty())
			tStart = System.currentTimeMillis();
	}

	private void clocks() {
		stopClock();
		startClock();
		updateRemainingTime();
	}

	/** Starts a search on its own thread if the side to move is the computer's. */
	private void startComputer() {
		if (searching || !started || paused || timedOut || mode.humansTurn(tree.pos.whiteMove) || legal().isEmpty())
			return;
		final ComputerPlayer c = ComputerAI.computer;
		try {
			if (thread != null)
				thread.join();	// a stopped search ends quickly
		} catch (InterruptedException e) {
		}
		c.stop = false;
		searching = true;
		final int g = gen, t = timePerMove;
		final Position p = new Position(tree.pos);
		thread = new Thread(new Runnable() {
			public void run() {
				final Move m = c.getMove(p, t);
				gui.runOnUIThread(new Runnable() {
					public void run() {
						if (g != gen)
							return;
						searching = false;
						playMove(m, false);
						if (mode.analysisMode())
							mode = preMode;
						gui.computerMoveMade();
						startComputer();
					}
				});
			}
		});
		thread.start();
	}

	private void stopSearch() {
		gen++;
		if (searching)
			ComputerAI.computer.stop = true;
		searching = false;
	}
}
