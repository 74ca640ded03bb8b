/*
 * Exercises ChessController and the computer player without an Android screen. The GUI and the PGN
 * receiver are dynamic proxies, and work handed to runOnUIThread piles up in the ui queue until a
 * test runs it with runUI. A test therefore decides when each computer answer takes effect. ctrl
 * builds a controller with a 60000 ms clock and the same game mode as both the current mode and
 * the pre-mode. Tests then play, undo, pause or save and restore, and check the move tree, the
 * clocks and the busy flags.
 */
package com.elremex.chess.gamelogic;

import static org.junit.Assert.*;

import com.elremex.chess.ComputerAI;
import com.elremex.chess.GUIInterface;
import com.elremex.chess.GameMode;
import com.elremex.chess.engine.ComputerPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ControllerRulesTest {
	private final LinkedBlockingQueue<Runnable> ui = new LinkedBlockingQueue<Runnable>();
	private final List<Object[]> times = new ArrayList<Object[]>();	// setRemainingTime calls

	/** Records clock reports and queues runOnUIThread work; all else is ignored. */
	private <T> T stub(Class<T> c) {
		return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] { c }, (p, m, a) -> {
			if (m.getName().equals("runOnUIThread"))
				ui.add((Runnable) a[0]);
			if (m.getName().equals("setRemainingTime"))
				times.add(a);
			// Boolean queries answer false and every other call returns null; the proxy does
			// nothing else.
			return m.getReturnType() == boolean.class ? false : null;
		}));
	}

	private ChessController ctrl(int mode) {
		ComputerAI.set();
		ChessController c = new ChessController(stub(GUIInterface.class), stub(PgnToken.PgnTokenReceiver.class), null);
		c.setTimeLimit(60000, 2, 1000);
		c.newGame(new GameMode(mode));
		c.setPreMode(new GameMode(mode));
		return c;
	}

	private static Move mv(String s) {
		// Square index is file + 8 × rank, so "e2e4" becomes 4 + 8 = 12 to 4 + 24 = 28.
		return new Move(s.charAt(0) - 'a' + 8 * (s.charAt(1) - '1'), s.charAt(2) - 'a' + 8 * (s.charAt(3) - '1'), 0);
	}

	private static Position play(String... moves) {
		Position p = new Position();
		for (String s : moves)
			p.makeMove(mv(s), new UndoInfo());
		return p;
	}

	private void runUI() throws InterruptedException {
		// Waits up to 30 s for posted work; if none comes, poll returns null and the call fails
		// the test.
		ui.poll(30, TimeUnit.SECONDS).run();
	}

	@Test
	public void everyLevelAnswersALegalMove() {
		Position p = play("e2e4", "d7d5", "g1f3", "c8g4");
		// Every time setting must yield a move from the legal list for the same position.
		List<Move> legal = MoveGen.removeIllegal(p, new MoveGen().pseudoLegalMoves(p));
		ComputerPlayer cp = new ComputerPlayer();
		for (int t : new int[] { -3, -1, -2, 0, 300 })
			assertTrue(legal.contains(cp.getMove(p, t)));
	}

	@Test
	public void mateInOneFoundFromOnePly() {
		Position p = play("e2e4", "e7e5", "f1c4", "b8c6", "d1h5", "g8f6");
		for (int t : new int[] { -1, -2, 0, 300 })
			assertEquals(mv("h5f7"), new ComputerPlayer().getMove(p, t));
	}

	@Test
	public void hintMovesOnceThenPreModeGoesOn() throws Exception {
		ChessController c = ctrl(1);
		c.setTimePerMove(-1);
		c.startGame();
		// Mode 5 makes the computer move for the side on move, white here.
		c.setGameMode(new GameMode(5));
		assertFalse(c.humansTurn());
		runUI();	// the computer plays white's move
		assertEquals(1, c.tree.cur);
		// After that one move the pre-mode, 1, applies again, so the computer answers for black
		// and hands the turn back.
		runUI();	// back in mode 1 it answers for black
		assertEquals(2, c.tree.cur);
		assertTrue(c.humansTurn());
		assertFalse(c.computerBusy());
	}

	@Test
	public void searchResultDroppedAfterUndo() throws Exception {
		ChessController c = ctrl(1);
		c.setTimePerMove(1000);
		c.startGame();
		c.makeHumanMove(mv("e2e4"));
		assertTrue(c.computerBusy());
		// Undo comes while the search is still running; the result that arrives afterwards must be
		// thrown away rather than played.
		c.undoMove();
		runUI();
		assertEquals(new Position(), c.tree.pos);
		assertTrue(c.humansTurn());
		assertFalse(c.computerBusy());
	}

	@Test
	public void clockAddsIncrementAndSessionTime() throws Exception {
		ChessController c = ctrl(3);
		c.setGuiPaused(true);
		c.startGame();
		for (String s : new String[] { "e2e4", "e7e5", "g1f3" })
			c.makeHumanMove(mv(s));
		// White made two moves: 60000 + 2 × 1000 + 60000 for the new session = 122000. Black made
		// one move: 60000 + 1000 = 61000.
		assertEquals(122000, c.wTime);	// 60000 + 2 increments + a new session
		assertEquals(61000, c.bTime);
		c.setGuiPaused(false);
		Thread.sleep(50);
		c.updateRemainingTime();
		Object[] a = times.get(times.size() - 1);
		long b = (Long) a[1];
		assertEquals(122000L, a[0]);
		// Black's clock runs for at least 50 ms after unpausing, so it is below 61000 but has not
		// yet used a whole second.
		assertTrue(b <= 60950 && b > 60000);
		// The third value is the time until the running clock reaches its next whole second; for
		// example, b = 60950 gives 950, and b = 61000 gives 1000.
		assertEquals((b - 1) % 1000 + 1, a[2]);
	}

	@Test
	public void saveAndRestoreKeepsGame() {
		ChessController c = ctrl(3), d = ctrl(3);
		c.startGame();
		for (String s : new String[] { "e2e4", "e7e5", "g1f3" })
			c.makeHumanMove(mv(s));
		c.undoMove();
		d.fromByteArray(c.toByteArray());
		assertEquals(c.tree.pos, d.tree.pos);
		assertEquals(c.wTime, d.wTime);
		assertEquals(c.bTime, d.bTime);
		// Redo works after the restore, so the undone move survives the byte round trip.
		d.redoMove();
		assertEquals(play("e2e4", "e7e5", "g1f3"), d.tree.pos);
	}
}
