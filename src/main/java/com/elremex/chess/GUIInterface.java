package com.elremex.chess;

import com.elremex.chess.gamelogic.Move;
import com.elremex.chess.gamelogic.Position;

import java.util.List;

/**
 * The game logic drives the display only through these calls. runOnUIThread is the path for work
 * that must run on the GUI thread.
 */
public interface GUIInterface {

    public boolean  whiteBasedScores();
	
  	public void checkWin(boolean black_white);
	
	/** Updates the position displayed. */
  	public void setPosition(Position pos, String variant, List<Move> variantMoves);
	
	/** Marks the given square as selected by highlighting it. */
    public void setSelection(int square);
	/**
	 * Receives the move that was rejected, so the GUI can tell the user which one failed.
	 */
	public void reportInvalidMove(Move m);
	
	/** Updates the thinking information. */
    public void setThinkingInfo(String bestMove, String bestScore,
            List<Move> pvMoves, List<Move> bookMoves);
	
	/** Updates the move list. */
    public void moveListUpdated();
	
	/**
	 * Called after the computer made a move. May be ignored.
	 */
    public void computerMoveMade();
	
	/** Runs on the GUI thread the method runnable.run(). */
    public void runOnUIThread(Runnable runnable);
	
	/**
	 * Called when the program needs to know to which piece type a pawn should
	 * be promoted.
	 */
    public void requestPromotePiece();

	/**
	 * Sets an animation for the move in position sourcePos. The GUI can use this to
	 * move a piece gradually toward its destination.
	 */
    public void setAnimMove(Position sourcePos, Move move, boolean forward);

	/** Display string str in a GUI status bar */
    public void setStatusString(String str);

	/** Show a toast popup that informs the user that checkmate has occurred.*/
    public void showMateToast(String result);

	/** Sets the remaining clock time for both sides. */
    public void setRemainingTime(long wTime, long bTime, long nextUpdate);
}
