/*
 * Robolectric tests that drive the app's screens on a 480 by 800 dp configuration: the launcher
 * menu, leaderboard submission, one- and two-player setup, options, the home-screen widget and the
 * live wallpaper. Tests share the Chess_settings preferences, the static ComputerAI.computer and
 * AudioController's static mute flag, so each test sets up what it checks. Helpers read the next
 * started activity, idle the main looper until a condition holds, and destroy a screen while its
 * task runs to check that nothing starts afterwards.
 */
package com.elremex.chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.doodlemobile.gamecenter.GameCenterActivity;
import com.doodlemobile.gamecenter.net.Client;
import com.elremex.chess.audio.AudioController;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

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
public class AppScreensTest {

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Chess_settings", 0);
	}

	/**
	 * Consumes the next started intent and gives its class name, or null if none was started.
	 */
	private static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	/**
	 * Polls up to 200 times, 20 ms apart (about 4 s), idling the main looper each time so results
	 * posted from other threads run; fails if done never holds.
	 */
	private static void idleUntil(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The four menu buttons sit in the middle frame after its image. */
	private static View menuButton(MainActivity a, int n) {
		// Child 1 of the main layout is the middle frame; n from 1 to 4 picks a button.
		ViewGroup main = a.findViewById(R.id.main_mainlayout);
		return ((ViewGroup) main.getChildAt(1)).getChildAt(n);
	}

	/** Rotated while a task of the screen runs: its dialog closes and its result opens nothing. */
	private static void taskEndsWithScreen(ActivityController<? extends Activity> c) throws Exception {
		// Destroys the screen first, so its task can only finish after the screen is gone.
		c.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// ComputerAI.set() is called only after destruction; the 600 ms sleep and idle give any
		// late result the chance to run before the check that nothing started.
		ComputerAI.set();
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(started(c.get()));
	}

	/** Starts a game while the computer player is still loading. */
	private static void loadEndsWithScreen(Class<? extends Activity> screen, int start) throws Exception {
		ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
		// Waits for the load the screen began, then clears ComputerAI.computer so the start click
		// finds no computer player.
		idleUntil(() -> ComputerAI.computer != null);
		ComputerAI.computer = null;
		c.get().findViewById(start).performClick();
		taskEndsWithScreen(c);
	}

	/** Also the start command: draws the launcher screen into target/main.png. */
	@Test
	public void startShowsMenuAndOpensEachScreen() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// The path is relative to the working directory; FileOutputStream throws if target does
		// not exist.
		try (FileOutputStream out = new FileOutputStream("target/main.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Buttons 1 to 3 open these screens in order; button 4 is only checked for clickability,
		// since its network path is covered below.
		String[] screens = { "OnePlayerOptionActivity", "TwoPlayerOptionActivity", "OptionsActivity" };
		for (int i = 0; i < 3; i++) {
			assertTrue(menuButton(a, i + 1).performClick());
			assertEquals("com.elremex.chess." + screens[i], started(a));
		}
		assertTrue(menuButton(a, 4).isClickable());
	}

	@Test
	public void leaderboardSubmitsStoredScoreOnlyWithNetwork() throws Exception {
		// Stores 42 through RSA.encrypt; the submitted score must come out as 42.
		prefs().edit().putString("HIGHSCORE", RSA.encrypt("42")).commit();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo up = cm.getActiveNetworkInfo();
		// Without an active network the click must show the toast, start nothing and send no
		// score.
		shadowOf(cm).setActiveNetworkInfo(null);
		menuButton(a, 4).performClick();
		assertEquals("Submit Score Failed..Please Check the Network Connection", ShadowToast.getTextOfLatestToast());
		assertNull(started(a));
		assertEquals(0, Client.getLeaderboardScore());

		// Restores the saved network info and turns background data on before trying again.
		shadowOf(cm).setActiveNetworkInfo(up);
		shadowOf(cm).setBackgroundDataSetting(true);
		menuButton(a, 4).performClick();
		// Waits until button 4 is clickable again, then expects score 42 and GameCenterActivity.
		idleUntil(() -> menuButton(a, 4).isClickable());
		assertEquals(42, Client.getLeaderboardScore());
		assertEquals(GameCenterActivity.class.getName(), started(a));

		// A fresh menu destroyed while submitting must start nothing.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		menuButton(c.get(), 4).performClick();
		taskEndsWithScreen(c);
	}

	@Test
	public void onePlayerSetupSavesAndStartsGame() throws Exception {
		ActivityController<OnePlayerOptionActivity> c = Robolectric.buildActivity(OnePlayerOptionActivity.class).setup();
		OnePlayerOptionActivity a = c.get();
		EditText name = a.findViewById(R.id.oneplayer_name_frame);
		// Nine characters fill the field; inserting a tenth is rejected, as the next assertion
		// checks.
		name.setText("Ann456789");
		name.setSelection(9);
		name.getText().insert(9, "X");
		assertEquals("Ann456789", name.getText().toString());
		// The back button saves the choices made here, read below.
		a.findViewById(R.id.oneplayer_level_4).performClick();
		a.findViewById(R.id.oneplayer_choose2).performClick();
		a.findViewById(R.id.oneplayer_option_backbutton).performClick();
		SharedPreferences p = prefs();
		assertEquals("Ann456789", p.getString("NAME", null));
		assertEquals("Android", p.getString("OPPONENT", null));
		assertEquals(4, p.getInt("LEVEL", 0));
		assertEquals(2, p.getInt("PIECES", 0));
		assertEquals(1, p.getInt("PLAYERNUM", 0));

		// A second screen waits for the computer player so the start click goes straight to the
		// game.
		a = Robolectric.buildActivity(OnePlayerOptionActivity.class).setup().get();
		idleUntil(() -> ComputerAI.computer != null);
		a.findViewById(R.id.oneplayer_level_6).performClick();
		a.findViewById(R.id.oneplayer_option_startbutton).performClick();
		assertEquals(6, prefs().getInt("LEVEL", 0));
		assertEquals(ChessGame.class.getName(), started(a));
		// Starting the game also finishes the setup screen.
		assertTrue(a.isFinishing());
		loadEndsWithScreen(OnePlayerOptionActivity.class, R.id.oneplayer_option_startbutton);
	}

	@Test
	public void twoPlayerSetupKeepsChoicesOpposite() throws Exception {
		TwoPlayerOptionActivity a = Robolectric.buildActivity(TwoPlayerOptionActivity.class).setup().get();
		((EditText) a.findViewById(R.id.twoplayer_player2_frame)).setText("Bob");
		// After player 2 taps choose1, player 1's choose1 view must show drawable choose1 and
		// player 2's x_choose1.
		a.findViewById(R.id.twoplayer_player2_choose1).performClick();
		View p1white = a.findViewById(R.id.twoplayer_player1_choose1);
		View p2white = a.findViewById(R.id.twoplayer_player2_choose1);
		assertEquals(R.drawable.choose1, shadowOf(p1white.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.x_choose1, shadowOf(p2white.getBackground()).getCreatedFromResId());
		// Unlike loadEndsWithScreen, which clears ComputerAI.computer, ComputerAI.set() runs
		// before the start click here.
		ComputerAI.set();
		a.findViewById(R.id.twoplayer_option_startbutton).performClick();
		SharedPreferences p = prefs();
		assertEquals("Player1", p.getString("PLAYER1", null));
		assertEquals("Bob", p.getString("PLAYER2", null));
		// Player 1 stores piece 2, opposite to player 2's choose1.
		assertEquals(2, p.getInt("PLAYER1_PIECE", 0));
		assertEquals(2, p.getInt("PLAYERNUM", 0));
		assertEquals(ChessGame.class.getName(), started(a));
		loadEndsWithScreen(TwoPlayerOptionActivity.class, R.id.twoplayer_option_startbutton);
	}

	private static boolean muted() throws Exception {
		// Reads the private static mute flag by reflection, since AudioController has no getter.
		Field f = AudioController.class.getDeclaredField("mute");
		f.setAccessible(true);
		return f.getBoolean(null);
	}

	@Test
	public void optionsSaveAndSoundOffMutesGame() throws Exception {
		OptionsActivity a = Robolectric.buildActivity(OptionsActivity.class).setup().get();
		View values = a.findViewById(R.id.initialtimevaluelayout);
		// The time values stay hidden until time is switched on.
		assertEquals(View.INVISIBLE, values.getVisibility());
		a.findViewById(R.id.timeon).performClick();
		assertEquals(View.VISIBLE, values.getVisibility());
		a.findViewById(R.id.initial15).performClick();
		a.findViewById(R.id.rotateon).performClick();
		a.findViewById(R.id.soundoff).performClick();
		// Sound off mutes at once, before the back button saves anything.
		assertTrue(muted());
		a.findViewById(R.id.options_backbutton).performClick();
		SharedPreferences p = prefs();
		assertFalse(p.getBoolean("SOUND", true));
		assertTrue(p.getBoolean("ROTATE", false));
		assertTrue(p.getBoolean("TIME", false));
		assertEquals(15, p.getInt("INITTIME", 0));

		// Clears the static flag so the game screen has to mute again from the saved SOUND
		// preference.
		AudioController.setMuteSound(false); // as after a restart
		ComputerAI.set();
		Robolectric.buildActivity(ChessGame.class).setup();
		assertTrue(muted());
	}

	@Test
	public void widgetButtonStartsMenu() {
		Context ctx = RuntimeEnvironment.getApplication();
		AppWidgetManager m = AppWidgetManager.getInstance(ctx);
		// Robolectric's widget shadow creates the widget; onUpdate then sets up its button.
		int id = shadowOf(m).createWidget(LuncherWidget.class, R.layout.widget);
		new LuncherWidget().onUpdate(ctx, m, new int[] { id });
		shadowOf(m).getViewFor(id).findViewById(R.id.btn).performClick();
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The click must start MainActivity.
		assertEquals(new ComponentName(ctx, MainActivity.class), i.getComponent());
	}

	@Test
	public void wallpaperLoadsBitmapsAndRunsFrameLoop() {
		CubeWallpaper1 s = Robolectric.setupService(CubeWallpaper1.class);
		Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		int[] posted = { 0 };
		// lockCanvas draws into frame, each unlockCanvasAndPost is counted, and every other call
		// returns null.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (p, m, args) -> {
					if (m.getName().equals("unlockCanvasAndPost")) posted[0]++;
					return m.getName().equals("lockCanvas") ? new Canvas(frame) : null;
				});
		// Subclassed only to hand the engine the proxy holder.
		CubeWallpaper1.CubeEngine e = s.new CubeEngine() {
			@Override
			public SurfaceHolder getSurfaceHolder() {
				return holder;
			}
		};
		e.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		// Both sizes come from onSurfaceChanged with the 480 by 800 surface.
		assertEquals(60, e.width1);
		assertEquals(60, e.width2);
		e.onVisibilityChanged(true);
		// Becoming visible schedules the next frame on the main looper.
		assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// Frame taken after 50 ms; 10 more ms must bring the posts above three and change pixels.
		Bitmap before = frame.copy(Bitmap.Config.ARGB_8888, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertTrue(posted[0] > 3);
		assertFalse(before.sameAs(frame));
		e.onVisibilityChanged(false);
		// Once hidden, no frame stays scheduled.
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
}
