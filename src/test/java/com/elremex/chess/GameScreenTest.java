/*
 * Drives the chess screen in Robolectric as a user would. Each test writes settings into the
 * Chess_settings preferences and builds the activity, then taps squares, clicks buttons and
 * answers dialogs. It checks the board position, the move-list text, toasts and drawn pixels.
 * start must run first, because tap, dotOn and moves read the activity and board view that found
 * stores, and found must run again after the activity is recreated. Computer answers and move
 * animations finish later, so tests wait with idleUntil or drawAfterAnimation before they assert.
 */
package com.elremex.chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elremex.chess.gamelogic.Piece;
import com.elremex.chess.gamelogic.Position;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameScreenTest {
	private ActivityController<ChessGame> c;
	private ChessGame g;
	private ChessBoard cb;
	/**
	 * Off-screen target for board drawings whose pixels dotOn reads back; its width is 8 squares ×
	 * 60 pixels = 480.
	 */
	private final Bitmap frame = Bitmap.createBitmap(480, 519, Bitmap.Config.ARGB_8888);

	/** Starts a game with the given Chess_settings: pairs of key and Integer or Boolean. */
	private void start(Object... settings) {
		// The settings are committed before the activity is built, so it reads them when it is
		// created; keys set by an earlier start in the same test stay in force unless they are
		// written again.
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("Chess_settings", 0).edit();
		for (int i = 0; i < settings.length; i += 2) {
			if (settings[i + 1] instanceof Boolean)
				e.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
			else
				e.putInt((String) settings[i], (Integer) settings[i + 1]);
		}
		e.commit();
		ComputerAI.set();
		// setup takes the new activity through creation to the resumed, visible state, so its
		// views exist and can be touched right away.
		c = Robolectric.buildActivity(ChessGame.class).setup();
		found();
	}

	/**
	 * Refreshes the cached activity and board view; after recreate the controller returns a new
	 * activity, so the old references would point at a dead screen.
	 */
	private void found() {
		g = c.get();
		cb = g.findViewById(R.id.boardview);
	}

	/** Taps the board image over square s ("e2"), as a finger would. */
	private void tap(String s) {
		// Converts the square to board coordinates and mirrors them when the board is flipped. For
		// example, "e2" gives x=4, y=1 and a touch at (270, 394); flipped, it gives x=3, y=6 and a
		// touch at (210, 94).
		int x = s.charAt(0) - 'a', y = s.charAt(1) - '1';
		if (cb.flipped) {
			x = 7 - x;
			y = 7 - y;
		}
		g.findViewById(R.id.chess_board).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * 60 + 30, (7 - y) * 60 + 34, 0));
	}

	private void play(String... moves) {
		for (String m : moves) {
			tap(m.substring(0, 2));
			tap(m.substring(2));
		}
	}

	/**
	 * Polls for up to 500 rounds of 10 ms, about 5 s, running posted main-looper work between
	 * checks; the final assert fails the test if the condition never came true.
	 */
	private static void idleUntil(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private String moves() {
		return ((TextView) g.findViewById(R.id.moveList)).getText().toString();
	}

	/** Draws the board once the move animation is over, as the screen would. */
	private void drawAfterAnimation() throws Exception {
		// Draws once, sleeps past the animation and draws again, so that the finished frame is
		// drawn; then it runs any work that was posted meanwhile, such as toasts and the flip.
		cb.draw(new Canvas(frame));
		Thread.sleep(1000);	// the longest move takes under 1 s
		cb.draw(new Canvas(frame));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean dotOn(int x, int y) {
		cb.draw(new Canvas(frame));
		// Reads the centre of square (x, y) with 0-based file and rank, with rank 0 at the bottom;
		// for example, dotOn(4, 2) is e3 and samples pixel (270, 369).
		int px = frame.getPixel(x * 60 + 30, 519 - y * 60 - 30);
		// Alpha is masked off, so only the RGB colour of the target dot counts.
		return (px & 0xFFFFFF) == 0x30C030;
	}

	@Test
	public void playingTheComputer() throws Exception {
		start("PLAYERNUM", 1, "PIECES", 1, "LEVEL", 1, "TIME", false);
		tap("e2");
		// After selecting e2, dots must show on e3 and e4 but not on e5.
		assertTrue(dotOn(4, 2) && dotOn(4, 3));
		assertFalse(dotOn(4, 4));
		tap("e5");
		assertEquals("Invalid move e2-e5", ShadowToast.getTextOfLatestToast());
		// A rejected move leaves the start position untouched.
		assertEquals(new Position(), cb.pos);
		play("e2e4");
		// Once white is to move again, the computer has answered, so the list holds e4 and one
		// black reply.
		idleUntil(() -> cb.pos.whiteMove);
		assertTrue(moves(), moves().matches("1\\. e4 \\S+\\s*"));

		// With PIECES 2 no tap is made, yet the test waits for black to be on move, so the
		// computer plays white's first move.
		start("PLAYERNUM", 1, "PIECES", 2);
		idleUntil(() -> !cb.pos.whiteMove);
		assertTrue(moves().startsWith("1. "));
	}

	@Test
	public void twoPlayersWithRotation() throws Exception {
		start("PLAYERNUM", 2, "ROTATE", true);
		play("e2e4");
		// The flip is checked only after the board is drawn past the animation.
		drawAfterAnimation();
		assertTrue(cb.flipped);
		play("e7e5");
		drawAfterAnimation();
		assertFalse(cb.flipped);
		assertEquals("1. e4 e5", moves().trim());
	}

	@Test
	public void undoRedoHintAndFlip() throws Exception {
		start("PLAYERNUM", 1, "PIECES", 1, "LEVEL", 2, "ROTATE", false);
		play("e2e4");
		idleUntil(() -> cb.pos.whiteMove);
		Position afterAnswer = new Position(cb.pos);
		g.findViewById(R.id.retreat_button).performClick();
		assertEquals(new Position(), cb.pos);
		g.findViewById(R.id.advance_button).performClick();
		assertEquals(afterAnswer, cb.pos);

		g.findViewById(R.id.point_out_button).performClick();
		// The hint plays a white move and the computer answers, giving six tokens such as "1. e4
		// e5 2. Nf3 Nc6".
		idleUntil(() -> moves().split(" ").length == 6 && cb.pos.whiteMove);
		tap("a1");	// the rook can't have moved yet
		assertEquals(0, cb.selectedSquare);

		// After the flip, tap mirrors its coordinates, so tapping h1 must still select square 7.
		g.findViewById(R.id.exchange_button).performClick();
		assertTrue(cb.flipped);
		tap("h1");
		assertEquals(7, cb.selectedSquare);
	}

	@Test
	public void moveListShowsAndCloses() throws Exception {
		start("PLAYERNUM", 2, "ROTATE", false);
		play("d2d4", "d7d5");
		View pgn = g.findViewById(R.id.pgnview);
		g.findViewById(R.id.prompt_button).performClick();
		assertEquals(View.VISIBLE, pgn.getVisibility());
		Spanned text = (Spanned) ((TextView) g.findViewById(R.id.moveList)).getText();
		BackgroundColorSpan[] hl = text.getSpans(0, text.length(), BackgroundColorSpan.class);
		assertEquals(1, hl.length);
		// Exactly one background span marks the last move played, d5.
		assertEquals("d5", text.subSequence(text.getSpanStart(hl[0]), text.getSpanEnd(hl[0])).toString());
		g.findViewById(R.id.pgnquit).performClick();
		assertEquals(View.INVISIBLE, pgn.getVisibility());
		g.findViewById(R.id.prompt_button).performClick();
		// The back key also hides the move list once it is shown.
		g.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.INVISIBLE, pgn.getVisibility());
	}

	@Test
	public void promotionAsksForThePiece() {
		start("PLAYERNUM", 2);
		// The white h-pawn captures its way from h2 to f8, and the last move is a promotion, so a
		// dialog asks for the piece.
		play("h2h4", "g7g5", "h4g5", "f7f6", "g5f6", "g8h6", "f6e7", "h8g8", "e7f8");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(d).clickOnItem(3);
		// Item 3 of the dialog gives a knight on f8 (5 + 8 × 7 = 61), and the move passes the turn
		// to black.
		assertEquals(Piece.WKNIGHT, cb.pos.getPiece(61));
		assertFalse(cb.pos.whiteMove);
	}

	@Test
	public void checkmateScoresOnceAndRestarts() throws Exception {
		start("PLAYERNUM", 2);
		play("f2f3", "e7e5", "g2g4", "d8h4");
		drawAfterAnimation();
		assertEquals("Black CheckMate!", ShadowToast.getTextOfLatestToast());

		start("PLAYERNUM", 2);
		play("e2e4", "e7e5", "f1c4", "b8c6", "d1h5", "g8f6");
		String list = moves();
		// The new settings turn the same position into a one-player game at level 3 without
		// starting a new game.
		RuntimeEnvironment.getApplication().getSharedPreferences("Chess_settings", 0).edit()
				.putInt("PLAYERNUM", 1).putInt("PIECES", 1).putInt("LEVEL", 3).commit();
		c.recreate();	// as on rotation: the same game goes on
		found();
		assertEquals(list, moves());
		play("h5f7");
		drawAfterAnimation();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You gain 10 points"));
		g.findViewById(R.id.retreat_button).performClick();
		play("h5f7");
		drawAfterAnimation();
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("Chess_settings", 0);
		// The stored high score is still 10 after the second mate, which was replayed after an
		// undo, so points are not added twice.
		assertEquals("10", RSA.decrypt(p.getString("HIGHSCORE", null)));

		g.findViewById(R.id.restart_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new Position(), cb.pos);
		assertEquals("", moves().trim());
	}

	@Test
	public void clockCountsDownAndTimeoutEndsGame() throws Exception {
		start("PLAYERNUM", 1, "PIECES", 1, "LEVEL", 1, "TIME", true, "INITTIME", 5);
		TextView white = g.findViewById(R.id.white_clock), black = g.findViewById(R.id.black_clock);
		// INITTIME is in minutes, so 5 shows as "5:00".
		assertEquals("5:00", white.getText().toString());
		Thread.sleep(1100);
		// A real second of sleep plus a second of looper time must move white's running clock into
		// 4:5x, while black's clock stays unchanged.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(white.getText().toString().matches("4:5\\d"));
		assertEquals("5:00", black.getText().toString());

		// White gets 0 ms and black 300000 ms, which is 5:00; the game then ends, and taps no
		// longer change the position.
		g.setRemainingTime(0, 300000, 1000);	// white's clock ran out
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Computer CheckMate!", ShadowToast.getTextOfLatestToast());
		play("e2e4");
		assertEquals(new Position(), cb.pos);
	}

	@Test
	public void restartAndExitDialogs() {
		start("PLAYERNUM", 2);
		play("e2e4");
		g.findViewById(R.id.restart_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling the restart leaves black to move after e4.
		assertFalse(cb.pos.whiteMove);
		g.findViewById(R.id.back_button).performClick();
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(g.isFinishing());
		g.findViewById(R.id.back_button).performClick();
		// The second back press is answered through the dialog object kept from the first.
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(g.isFinishing());
	}
}
