package com.elremex.chess.gamelogic;

/** A move from one square to another; promoteTo is EMPTY unless a pawn promotes. */
public class Move {
	public int from, to, promoteTo;

	public Move(int from, int to, int promoteTo) {
		this.from = from;
		this.to = to;
		this.promoteTo = promoteTo;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Move))
			return false;
		Move m = (Move) o;
		return from == m.from && to == m.to && promoteTo == m.promoteTo;
	}

	@Override
	public int hashCode() {
		return from + 64 * to + 4096 * promoteTo;
	}
}
