/*
 * Draws a chess board view and turns touches into moves. onDraw asks AnimInfo for the animation
 * state, outlines the selected square, draws each piece from pos except squares an animation
 * hides, then hint markers, then the sliding pieces on top. eventToSquare maps a touch to a
 * square, and mousePressed either selects a piece of the side to move and collects its legal
 * targets into hints_sq, or returns a Move from the selected square. onSizeChanged sets the pixel
 * geometry, and initPieces must run before drawing because drawPiece reads piece_view. When an
 * animation ends, AnimInfo plays sounds and can message the handler.
 */
package com.elremex.chess;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.elremex.chess.audio.AudioController;
import com.elremex.chess.gamelogic.Move;
import com.elremex.chess.gamelogic.MoveGen;
import com.elremex.chess.gamelogic.Piece;
import com.elremex.chess.gamelogic.Position;
import com.elremex.chess.gamelogic.UndoInfo;

import java.util.ArrayList;
import java.util.List;

public class ChessBoard extends ViewGroup {

	/**
	 * Filled by initPieces, indexed by piece code; slot 0 is drawn for codes that match no case.
	 */
	private PiecesDrawable[] piece_view;
	private PiecesDrawable hints_view;

	/**
	 * Set in onSizeChanged to one eighth of the view width; square_height always equals it.
	 */
	public double square_width;
	public double square_height;

	public int board_height;
	public int board_width;
	
	/**
	 * When true, mousePressed still selects pieces but computes no hint squares.
	 */
	private boolean timeout = false;
	/**
	 * When true, onDraw flips the board once each time an animation finishes.
	 */
	private boolean autoRotate = false;
	/**
	 * Set by setAnimMove; at the end of the animation it picks the capture sound over the plain
	 * move sound.
	 */
	private boolean capture = false;

	/**
	 * Used to post invalidate after each animated frame, so onDraw keeps running until the
	 * animation ends.
	 */
	private Handler v_handler = new Handler();


	AnimInfo anim = new AnimInfo();
	/**
	 * When true, each draw with no active animation sends message 100 to handler, so setHandler
	 * must be called first.
	 */
	boolean checkend = false;

	public Position pos;
	public int selectedSquare;
	public boolean flipped;
	private Paint selectedSquarePaint;

	/**
	 * Filled by initPoint with the bottom-left pixel corner of each square, indexed [file][rank].
	 */
	private Point[][] poi;// Point of ChessBoard

	List<Move> moveHints;
	Handler handler;

	public ChessBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < 64; i++) {
			hints_sq[i] = -1;
		}
		num_Hints = 0;
		poi = new Point[8][8];
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				poi[i][j] = new Point();
			}
		}
		// A ViewGroup skips onDraw by default; this turns drawing on.
		setWillNotDraw(false);

		pos = new Position();
		selectedSquare = -1;
		flipped = false;
		selectedSquarePaint = new Paint();
		selectedSquarePaint.setStyle(Paint.Style.STROKE);
		selectedSquarePaint.setAntiAlias(true);
		setColors();

	}

	final void setColors() {
		selectedSquarePaint.setColor(0xCC00FF00);
		invalidate();
	}

	public void setAutoRotate(boolean b) {
		autoRotate = b;
	}

	/**
	 * Records the hash of the position expected on screen while the animation runs: the position
	 * after the move when going forward, sourcePos when going back. animActive stops the animation
	 * as soon as pos hashes differently. It starts paused; setPosition clears the pause.
	 */
	public void setAnimMove(Position sourcePos, Move move, boolean forward) {
		anim.startTime = -1;
		anim.paused = true;
		if (forward) {
			Position targetPos = new Position(sourcePos);
			UndoInfo ui = new UndoInfo();
			targetPos.makeMove(move, ui);
			anim.posHash = targetPos.zobristHash();
		} else {
			anim.posHash = sourcePos.zobristHash();
		}
		int dx = Position.getX(move.to) - Position.getX(move.from);
		int dy = Position.getY(move.to) - Position.getY(move.from);
		// Longer moves take longer, but not proportionally
		int animTime = (int) Math.round(Math.sqrt(Math.sqrt(dx * dx + dy * dy)) * 300.0);
		if (animTime > 0) {
			anim.startTime = System.currentTimeMillis();
			anim.stopTime = anim.startTime + animTime;
			anim.piece2 = Piece.EMPTY;
			anim.from2 = -1;
			anim.to2 = -1;
			anim.hide2 = -1;
			if (forward) {
				int p = sourcePos.getPiece(move.from);
				anim.piece1 = p;
				anim.from1 = move.from;
				anim.to1 = move.to;
				// The destination square is skipped in the board pass, so the moving piece shows
				// only as the sliding image.
				anim.hide1 = anim.to1;
				int p2 = sourcePos.getPiece(move.to);
				if (p2 != Piece.EMPTY) {
					// Captured piece stays in place during the animation
					anim.piece2 = p2;
					anim.from2 = move.to;
					anim.to2 = move.to;
					capture = true;
				} else if ((p == Piece.WKING) || (p == Piece.BKING)) {
					capture = false;
					// Castling also moves the rook
					boolean wtm = Piece.isWhite(p);
					// A king move of +2 is kingside: the rook slides from to+1 to to-1. A move of
					// -2 is queenside: from to-2 to to+1.
					if (move.to == move.from + 2) {
						anim.piece2 = wtm ? Piece.WROOK : Piece.BROOK;
						anim.from2 = move.to + 1;
						anim.to2 = move.to - 1;
						anim.hide2 = anim.to2;
					} else if (move.to == move.from - 2) {
						anim.piece2 = wtm ? Piece.WROOK : Piece.BROOK;
						anim.from2 = move.to - 2;
						anim.to2 = move.to + 1;
						anim.hide2 = anim.to2;
					}
				} else {
					capture = false;
				}
			} else {
				// Going back, the piece slides from move.to to move.from. A captured piece is not
				// hidden, so it shows from pos in place.
				capture = false;
				int p = sourcePos.getPiece(move.from);
				anim.piece1 = p;
				// For a promotion, a pawn of the same colour is shown sliding back.
				if (move.promoteTo != Piece.EMPTY) {
					anim.piece1 = Piece.isWhite(anim.piece1) ? Piece.WPAWN : Piece.BPAWN;
				}
				anim.from1 = move.to;
				anim.to1 = move.from;
				anim.hide1 = anim.to1;
				if ((p == Piece.WKING) || (p == Piece.BKING)) {
					boolean wtm = Piece.isWhite(p);
					// The rook offsets mirror the forward case, so the rook returns to its corner.
					if (move.to == move.from + 2) {
						anim.piece2 = wtm ? Piece.WROOK : Piece.BROOK;
						anim.from2 = move.to - 1;
						anim.to2 = move.to + 1;
						anim.hide2 = anim.to2;
					} else if (move.to == move.from - 2) {
						anim.piece2 = wtm ? Piece.WROOK : Piece.BROOK;
						anim.from2 = move.to + 1;
						anim.to2 = move.to - 2;
						anim.hide2 = anim.to2;
					}
				}
			}
		}
	}

	/**
	 * Holds the single current animation. piece1 is the main mover; piece2 is a captured piece, a
	 * castling rook, or EMPTY. hide1 and hide2 are squares left out of the board pass.
	 */
	final class AnimInfo {
		long posHash;
		long startTime;
		long stopTime;
		long now;
		int piece1, from1, to1, hide1;
		int piece2, from2, to2, hide2;
		boolean paused;
		boolean animing;
		boolean swap;

		AnimInfo() {
			animing = false;
			swap = false;
			startTime = -1;
		}

		/**
		 * Samples the clock once per frame, so every animActive call in that frame sees the same
		 * now.
		 */
		public final boolean updateState() {
			now = System.currentTimeMillis();
			return animActive();
		}

		/**
		 * Inactive when paused, not started, past stopTime, or when the board position no longer
		 * matches posHash. animing marks the first inactive call after an active run. That call
		 * alone sets swap and plays sounds: 2 for a move or 3 for a capture, then, if the side to
		 * move is in check, 5 when it has no legal move, else 4. It runs many times per frame, so
		 * this guard keeps sounds from repeating.
		 */
		private final boolean animActive() {
			if (paused || (startTime < 0) || (now >= stopTime)
					|| (posHash != pos.zobristHash())) {
				if (animing) {
					swap = true;
					animing = false;

					// 2: move sound, 3: capture sound
					if (!capture) {
						AudioController.playSound(2, false);
					} else {
						AudioController.playSound(3, false);
					}

					if (MoveGen.inCheck(pos)) {
						MoveGen moveGen = new MoveGen();
						ArrayList<Move> moveList = moveGen.pseudoLegalMoves(pos);
						moveList = MoveGen.removeIllegal(pos, moveList);
						// 5: checkmate sound, 4: check sound
						if (moveList.size() == 0) {
							AudioController.playSound(5, false);
						} else {
							AudioController.playSound(4, false);
						}
					}
				} else {
					swap = false;
				}
				return false;
			} else {
				// Both branches clear swap; the first active call also sets animing, so the end
				// can be detected.
				if (animing) {
					swap = false;
				} else {
					swap = false;
					animing = true;
				}
				return true;
			}
		}

		public final boolean squareHidden(int square) {
			return animActive() && ((square == hide1) || (square == hide2));
		}

		/**
		 * Draws the moving pieces and posts a redraw while the animation is active; otherwise it
		 * only sends the checkend message.
		 */
		public final void draw(Canvas g) {
			if (!animActive()) {
				if (checkend) {
					ChessBoard.this.handler.sendEmptyMessage(100);
				}

				return;
			}
			// Fraction of the animation elapsed: start 1000, stop 1300, now 1150 gives 0.5.
			double animState = ((double) (now - startTime))
					/ (stopTime - startTime);
			drawAnimPiece(g, piece2, from2, to2, animState);
			drawAnimPiece(g, piece1, from1, to1, animState);
			v_handler.post(new Runnable() {

				@Override
				public void run() {
					invalidate();

				}
			});

		}

		/**
		 * Linear interpolation between pixel corners: x1 = 0, x2 = 100, state 0.25 gives x = 25.
		 */
		private void drawAnimPiece(Canvas g, int piece, int from, int to,
				double animState) {
			if (piece != Piece.EMPTY) {
				int x1 = getXCrd(Position.getX(from));
				int y1 = getYCrd(Position.getY(from));
				int x2 = getXCrd(Position.getX(to));
				int y2 = getYCrd(Position.getY(to));
				int x = x1 + (int) Math.round((x2 - x1) * animState);
				int y = y1 + (int) Math.round((y2 - y1) * animState);
				drawPiece(g, x, y, piece);
			}
		}
	}

	protected int getXFromSq(int sq) {
		return Position.getX(sq);
	}

	protected int getYFromSq(int sq) {
		return Position.getY(sq);
	}

	/**
	 * Clears the pause set by setAnimMove and redraws. It copies newPos only when it differs, so
	 * later changes by the caller do not reach the board.
	 */
	public final void setPosition(Position newPos) {
		boolean doInvalidate = false;
		anim.paused = true;
		boolean animFinished = true;
		if (animFinished) {
			anim.paused = false;
			doInvalidate = true;
		}
		if (!pos.equals(newPos)) {
			pos = new Position(newPos);
			doInvalidate = true;
		}
		if (doInvalidate) {
			invalidate();
		}
	}

	/**
	 * Only redraws; callers change flipped themselves.
	 */
	public final void setFlipped() {
		invalidate();
	}

	public final void setSelection(int square) {
		if (square != selectedSquare) {
			selectedSquare = square;
			invalidate();
		}
	}

	/**
	 * Compares by list equality, treats two nulls as equal, and redraws only on a change.
	 */
	public final void setMoveHints(List<Move> moveHints) {
		boolean eq;
		if ((this.moveHints != null) && (moveHints != null)) {
			eq = this.moveHints.equals(moveHints);
		} else {
			eq = (this.moveHints == moveHints);
		}
		if (!eq) {
			this.moveHints = moveHints;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas g) {

		// Must run before reading anim.swap, since it updates it.
		boolean animInProgress = anim.updateState(); 
		// swap is cleared here so the board flips only once per finished animation.
		if (anim.swap && autoRotate) {

			anim.swap = false;
			flipped = !flipped;
			setFlipped();
		}

		int width = getWidth();
		int height = getHeight();


		// getYCrd gives the square's bottom edge, so the outline spans upward by one square
		// height. This stroke width replaces the one set in onSizeChanged.
		if (!animInProgress && (selectedSquare != -1)) {
			int x = getXFromSq(selectedSquare);
			int y = getYFromSq(selectedSquare);
			int x1 = getXCrd(x);
			int y1 = getYCrd(y);

			selectedSquarePaint.setStrokeWidth((float) (square_width / 16));
			g.drawRect(x1, (int) (y1 - square_height),
					(int) (x1 + square_width), y1, selectedSquarePaint);
		}

		// draw the pieces
		if (!flipped) {
			for (int x = 7; x >= 0; x--) {
				for (int y = 7; y >= 0; y--) {
					int p;
					int x1 = getXCrd(x);
					int y1 = getYCrd(y);
					int sq = Position.getSquare(x, y);
					// Hidden squares are skipped only while an animation runs.
					if (!animInProgress || !anim.squareHidden(sq)) {
						p = pos.getPiece(sq);
						drawPiece(g, x1, y1, p);
					}
				}
			}
		} else {
			for (int x = 0; x < 8; x++) {
				for (int y = 0; y < 8; y++) {
					int p;
					int x1 = getXCrd(x);
					int y1 = getYCrd(y);
					int sq = Position.getSquare(x, y);
					if (!animInProgress || !anim.squareHidden(sq)) {
						p = pos.getPiece(sq);
						drawPiece(g, x1, y1, p);
					}
				}
			}
		}

		// hints_sq is filled from index 0, and the first -1 ends the list.
		for (int i = 0; i < 64; i++) {
			if (hints_sq[i] != -1) {
				int x = getXCrd(getXFromSq(hints_sq[i]));
				int y = getYCrd(getYFromSq(hints_sq[i]));
				drawPiece(g, x, y, PiecesType.HINTS);
			} else
				break;
		}
		// Drawn last so the sliding pieces sit on top of the board and the hints.
		anim.draw(g);
	}

	/**
	 * The image's bottom edge sits at y1, it is one square wide, and its height is piece_height.
	 * Unknown codes use slot 0.
	 */
	public void drawPiece(Canvas g, int x1, int y1, int p) {
		PiecesDrawable v;
		RectF bmpRect = new RectF(); 
		// piece_view is null until initPieces runs, and indexing it would then throw.
		switch (p) {
		case Piece.WKING:
			v = piece_view[Piece.WKING];
			break;
		case Piece.WQUEEN:
			v = piece_view[Piece.WQUEEN];
			break;
		case Piece.WROOK:
			v = piece_view[Piece.WROOK];
			break;
		case Piece.WBISHOP:
			v = piece_view[Piece.WBISHOP];
			break;
		case Piece.WKNIGHT:
			v = piece_view[Piece.WKNIGHT];
			break;
		case Piece.WPAWN:
			v = piece_view[Piece.WPAWN];
			break;
		case Piece.BKING:
			v = piece_view[Piece.BKING];
			break;
		case Piece.BQUEEN:
			v = piece_view[Piece.BQUEEN];
			break;
		case Piece.BROOK:
			v = piece_view[Piece.BROOK];
			break;
		case Piece.BBISHOP:
			v = piece_view[Piece.BBISHOP];
			break;
		case Piece.BKNIGHT:
			v = piece_view[Piece.BKNIGHT];
			break;
		case Piece.BPAWN:
			v = piece_view[Piece.BPAWN];
			break;
		case PiecesType.HINTS:
			v = hints_view;
			break;
		default :
			v = piece_view[0];
			break;
		}

		if (v.drawable != null) {

			bmpRect.left = x1;
			bmpRect.top = y1 - v.piece_height;
			bmpRect.right = (float) (x1 + square_width);
			bmpRect.bottom = y1;
			g.drawBitmap(v.drawable, null, bmpRect, null);
		}
	}

	/**
	 * Left pixel edge of a file. With square_width 100, file 2 gives 200, or 500 when flipped.
	 */
	protected int getXCrd(int x) {
		if (flipped) {
			x = 7 - x;
		}
		return (int) (x * square_width);
	}

	/**
	 * Bottom pixel edge of a rank. With board_height 800 and square_height 100, rank 0 gives 800
	 * and rank 7 gives 100; flipping swaps them.
	 */
	protected int getYCrd(int y) {
		if (flipped) {
			y = 7 - y;
		}
		return (int) (board_height - y * square_height);
	}

	/**
	 * Inverse of getXCrd: pixel 250 with width 100 gives file 2, or 5 when flipped.
	 */
	protected int getXSq(int x) {
		if (flipped) {
			return (7 - (int) (x / square_width));
		} else {
			return ((int) (x / square_width));
		}
	}

	/**
	 * Pixel y counts down from the top, so unflipped y = 50 gives rank 7.
	 */
	protected int getYSq(int y) {
		if (flipped) {
			return ((int) (y / square_height));
		} else {
			return (7 - (int) (y / square_height));
		}
	}

	protected int getSquare(int x, int y) {
		return Position.getSquare(x, y);
	}

	/**
	 * True only for a non-empty piece belonging to the side to move.
	 */
	private final boolean myColor(int p) {
		if (p == Piece.EMPTY)
			return false;
		return Piece.isWhite(p) == pos.whiteMove;
	}

	/**
	 * Target squares for the selected piece, ended by -1; num_Hints is the write index.
	 */
	private int hints_sq[] = new int[64];
	private int num_Hints;

	/**
	 * Leaves num_Hints alone; mousePressed zeroes it itself.
	 */
	public void resetHints() {
		for (int i = 0; i < 64; i++) {
			hints_sq[i] = -1;
		}
	}

	/**
	 * Returns null for a negative square. A selection whose square no longer holds a piece of the
	 * side to move is dropped first. With a selection, tapping a square without an own piece
	 * returns a move to it; tapping an own piece reselects it and computes hints; tapping the same
	 * square deselects. With no selection, only an own piece can be selected.
	 */
	public Move mousePressed(int sq) {
		if (sq < 0)
			return null;
		resetHints();
		if (selectedSquare != -1) {
			int p = pos.getPiece(selectedSquare);
			if (!myColor(p)) {
				setSelection(-1);
			}
		}

		num_Hints = 0;
		int p = pos.getPiece(sq);
		if (selectedSquare != -1) {
			if (sq != selectedSquare) {
				if (!myColor(p)) {
					// Legality is not checked here; the tapped square becomes the selection.
					Move m = new Move(selectedSquare, sq, 0);
					setSelection(sq);
					return m;
				} else {
					setSelection(sq);
					if (!timeout) {
						MoveGen moveGen = new MoveGen();
						ArrayList<Move> moveList = moveGen.pseudoLegalMoves(pos);
						moveList = MoveGen.removeIllegal(pos, moveList);

						// Keeps the targets of the legal moves that start on the tapped square.
						for (Move m : moveList) {
							if (m.from == sq) {
								hints_sq[num_Hints] = m.to;
								num_Hints++;
							}
						}

					}
				}
			} else {
				setSelection(-1);
			}
		} else {
			if (myColor(p)) {
				setSelection(sq);
			} else
				return null;

			if (!timeout) {
				MoveGen moveGen = new MoveGen();
				ArrayList<Move> moveList = moveGen.pseudoLegalMoves(pos);
				moveList = MoveGen.removeIllegal(pos, moveList);

				for (Move m : moveList) {
					if (m.from == sq) {
						hints_sq[num_Hints] = m.to;
						num_Hints++;
					}
				}

			}
		}
		return null;
	}

	/**
	 * No child views are laid out; everything is drawn in onDraw.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int w, int h) {

	}

	/**
	 * Needs 13 slots: slot 0 plus one per piece code; the hint marker gets its own drawable.
	 */
	public void initPieces() {

		piece_view = new PiecesDrawable[13];
		piece_view[0] = new PiecesDrawable(0);
		piece_view[Piece.WKING] = new PiecesDrawable(Piece.WKING);
		piece_view[Piece.WQUEEN] = new PiecesDrawable(Piece.WQUEEN);
		piece_view[Piece.WROOK] = new PiecesDrawable(Piece.WROOK);
		piece_view[Piece.WBISHOP] = new PiecesDrawable(Piece.WBISHOP);
		piece_view[Piece.WKNIGHT] = new PiecesDrawable(Piece.WKNIGHT);
		piece_view[Piece.WPAWN] = new PiecesDrawable(Piece.WPAWN);
		piece_view[Piece.BKING] = new PiecesDrawable(Piece.BKING);
		piece_view[Piece.BQUEEN] = new PiecesDrawable(Piece.BQUEEN);
		piece_view[Piece.BROOK] = new PiecesDrawable(Piece.BROOK);
		piece_view[Piece.BBISHOP] = new PiecesDrawable(Piece.BBISHOP);
		piece_view[Piece.BKNIGHT] = new PiecesDrawable(Piece.BKNIGHT);
		piece_view[Piece.BPAWN] = new PiecesDrawable(Piece.BPAWN);

		hints_view = new PiecesDrawable(PiecesType.HINTS);
	}

	public void touchPoint(int x, int y) {
		int Y = 7 - (int) (y / square_height);
		int X = (int) (x / square_width);
		if (X < 0)
			X = 0;
		if (Y < 0)
			Y = 0;
		invalidate();
	}

	/**
	 * Returns -1 before the first size change, while square_width is 0. Touches outside the board
	 * clamp to edge squares: x = -20 gives file 0.
	 */
	public int eventToSquare(MotionEvent evt) {
		int x = (int) evt.getX();
		int y = (int) evt.getY();

		int square = -1;
		if (square_width > 0) {
			int X = getXSq(x);
			int Y = getYSq(y);
			if (X < 0)
				X = 0;
			if (X > 7)
				X = 7;
			if (Y < 0)
				Y = 0;
			if (Y > 7)
				Y = 7;
			square = Position.getSquare(X, Y);
		}
		invalidate();
		return square;
	}

	/**
	 * Square size comes from the width alone: an 800-pixel-wide view gives 100. The height only
	 * anchors the bottom edge.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.board_width = w;
		this.board_height = h;

		this.square_width = board_width / (double) 8;
		this.square_height = square_width;
		initPoint();

		selectedSquarePaint.setStrokeWidth((float) (square_width / 10));

	}

	/**
	 * Y starts at the bottom edge and drops one square per rank; the compound subtraction
	 * truncates to int.
	 */
	public void initPoint() {
		int X = 0;
		for (int i = 0; i < 8; i++) {
			int Y = board_height;
			for (int j = 0; j < 8; j++) {
				poi[i][j].x = X;
				poi[i][j].y = Y;
				Y -= square_height;
			}
			X += square_width;
		}
	}

	public void setTimeout(boolean t) {
		timeout = t;
	}

	public void checkAnimationEnd(boolean t) {
		checkend = t;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

}
