package com.elremex.chess.gamelogic;

import java.util.ArrayList;

/** The moves from the starting position, the current place among them and its position. */
public class GameTree {
	public static class Node {
		final Move move;
		final String moveStr;
		final UndoInfo ui = new UndoInfo();

		Node(Move move, String moveStr) {
			this.move = move;
			this.moveStr = moveStr;
		}

		private static final String[] NAGS = { "", "!", "?", "!!", "??", "!?", "?!" };

		public static String nagStr(int nag) {
			return nag >= 1 && nag <= 6 ? NAGS[nag] : "$" + nag;
		}
	}

	final Position pos = new Position();
	final ArrayList<Node> nodes = new ArrayList<Node>();
	int cur;	// number of moves played
	private final Node root = new Node(null, "");

	/** Plays the legal move m; the moves that followed the current place are dropped. */
	Node addMove(Move m) {
		while (nodes.size() > cur)
			nodes.remove(nodes.size() - 1);
		nodes.add(new Node(m, TextIO.moveToString(pos, m)));
		return redo();
	}

	/** Takes back the last played move; null at the start. */
	Node undo() {
		if (cur == 0)
			return null;
		Node n = nodes.get(--cur);
		pos.unMakeMove(n.move, n.ui);
		return n;
	}

	/** Plays the next taken-back move; null if there is none. */
	Node redo() {
		if (cur == nodes.size())
			return null;
		Node n = nodes.get(cur++);
		pos.makeMove(n.move, n.ui);
		return n;
	}

	/** The last played move, or a node without move at the start. */
	Node current() {
		return cur == 0 ? root : nodes.get(cur - 1);
	}
}
