/*
 * Builds the chess app's start screen entirely in code and routes taps from it to the other
 * screens. onCreate sizes a title, a square central panel holding four image buttons, and a bottom
 * picture, all from the screen's shorter and longer sides, then wires the click listeners. The
 * leaderboard button reads the stored high score and checks connectivity. submitScore then shows a
 * progress dialog and runs SubmitScoreTask, whose background step calls submitScoreInternal and
 * whose UI-thread step reports the outcome and opens the game-center screens. The static audio
 * controller is shared with other screens, and onDestroy cancels any pending submission and
 * detaches drawables from the view tree.
 */
package com.elremex.chess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elremex.chess.audio.AudioController;
import com.doodlemobile.gamecenter.DoodleMobile;
import com.doodlemobile.gamecenter.DoodleMobileSettings;
import com.doodlemobile.gamecenter.GameCenterActivity;
import com.doodlemobile.gamecenter.api.APICode;
import com.doodlemobile.gamecenter.api.SubmitScore;
import com.doodlemobile.gamecenter.model.GameCenterPrefences;
import com.doodlemobile.gamecenter.net.Client;

public class MainActivity extends Activity {
	/**
	 * Static so other activities play sounds through the same instance; it is created only while
	 * null, so recreating this activity reuses the loaded sounds.
	 */
	public static AudioController mAudioController;

	private RelativeLayout mainlayout;

	private LayoutInflater inflater;

	private ImageView up_title;

	private RelativeLayout mid_frame;
	private ImageView mid_image;
	private ImageView down_image;
	private ImageView one_play_button;
	private ImageView two_play_button;
	private ImageView options_button;
	private ImageView leader_button;

	/**
	 * One holder name reused for every view, but each view gets its own freshly built params
	 * object.
	 */
	private RelativeLayout.LayoutParams lp;

	// ------------------------------------------------
	private int screen_width;
	private int screen_height;

	// up
	private int up_width;
	private int up_height;
	/**
	 * Starts as half the height left over above the square panel, and later grows by the panel
	 * image's top margin to become the title area.
	 */
	private int up_frame_height;

	// mid_frame
	private int mid_frame_height;
	// mid_image
	private int mid_image_width;
	private int mid_image_height;
	private int mid_image_margintop;

	// button
	private int one_play_width;
	private int one_play_height;
	private int one_play_margintop;
	private int one_play_marginleft;

	private int two_play_width;
	private int two_play_height;
	private int two_play_margintop;
	private int two_play_marginleft;

	private int options_width;
	private int options_height;
	private int options_margintop;
	private int options_marginleft;

	private int leader_width;
	private int leader_height;
	private int leader_margintop;
	private int leader_marginleft;

	// down
	private int down_width;
	private int down_height;
	private int down_image_margintop;
	// -----------------------------------------------

	private static final double UP_DOWN_HEIGHT_RATE = 0.5;
	private static final double UP_TITLE_RATE = 2.47;
	private static final double ONE_PLAY_WIDTH_RATE = 0.6;
	private static final double ONE_PLAY_HEIGHT_RATE = 0.219;
	private static final double ONE_PLAY_MARGINTOP_RATE = 0.11;
	private static final double ONE_PLAY_MARGINLEFT_RATE = 0.25;
	private static final double TWO_PLAY_WIDTH_RATE = 0.6;
	private static final double TWO_PLAY_HEIGHT_RATE = 0.219;
	private static final double TWO_PLAY_MARGINTOP_RATE = 0.31;
	private static final double TWO_PLAY_MARGINLEFT_RATE = 0.25;
	private static final double OPTIONS_WIDTH_RATE = 0.6;
	private static final double OPTIONS_HEIGHT_RATE = 0.219;
	private static final double OPTIONS_MARGINTOP_RATE = 0.51;
	private static final double OPTIONS_MARGINLEFT_RATE = 0.25;
	private static final double LEADER_WIDTH_RATE = 0.6;
	private static final double LEADER_HEIGHT_RATE = 0.219;
	private static final double LEADER_MARGINTOP_RATE = 0.7;
	private static final double LEADER_MARGINLEFT_RATE = 0.25;
	private static final double MID_IMAGE_RATE = 0.873;
	private static final double DOWN_IMAGE_RATE = 2.1;
	// ----------------------------------------------------------------------
	public static final String SETTING_INFOS = "Chess_settings";
	public static final String HIGHSCORE = "HIGHSCORE";
	private SharedPreferences settings;
	/**
	 * Reloaded from preferences on every leaderboard tap, then read by submitScoreInternal on the
	 * background thread.
	 */
	private int highscore = 0;

	boolean isSubmitScore = false;
	public static final int HANDLER_SUBMIT_SCORE = 100000;
	ProgressDialog mInitDialog = null;
	SubmitScoreTask mSubmitScoreTask = null;

	boolean beforeSubmitFirst = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		inflater = (LayoutInflater) getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Mode 0 is Context.MODE_PRIVATE.
		settings = this.getSharedPreferences(SETTING_INFOS, 0);

		// sound ids 1..5: button, move, capture, check, checkmate
		if (mAudioController == null) {
			mAudioController = new AudioController(this);
			mAudioController.setSoundVolume(1.0f);
			mAudioController.loadSounds(new int[] { 1, 2, 3, 4, 5 }, new String[] {
					"button.ogg", "move.ogg", "capture.ogg", "check.ogg",
					"checkmate.ogg" });
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int w = dm.widthPixels;
		int h = dm.heightPixels;

		// Takes the shorter side as width and the longer as height, so the portrait layout math
		// holds even when the metrics are reported in landscape.
		if (w > h) {
			screen_width = h;
			screen_height = w;
		} else {
			screen_width = w;
			screen_height = h;
		}

		// Splits the height left after a screen-wide square panel equally between top and bottom:
		// 800-480=320 gives 160.
		up_frame_height = (int) ((screen_height - screen_width) * UP_DOWN_HEIGHT_RATE);

		mainlayout = (RelativeLayout) findViewById(R.id.main_mainlayout);

		// mid image size
		mid_frame_height = screen_width;
		mid_image_width = (int) (screen_width * MID_IMAGE_RATE);
		mid_image_height = mid_image_width;
		// For a width of 480 the image is (int)(480*0.873)=419 square, with (480-419)/2=30 px
		// above it inside the panel.
		mid_image_margintop = (mid_frame_height - mid_image_height) / 2;

		// down frame
		down_width = screen_width;
		// Keeps a 2.1 width-to-height ratio and pins the image to the screen bottom: 480/2.1
		// truncates to 228, giving a top margin of 800-228=572. It is added to the layout first,
		// so every later view draws over it.
		down_height = (int) ((down_width) / DOWN_IMAGE_RATE);
		down_image_margintop = screen_height - down_height;
		down_image = (ImageView) inflater.inflate(R.layout.inflate_imageview,
				null);
		lp = new RelativeLayout.LayoutParams(down_width, down_height);
		lp.setMargins(0, down_image_margintop, 0, 0);
		down_image.setLayoutParams(lp);
		down_image.setBackgroundResource(R.drawable.bg2);
		mainlayout.addView(down_image);

		// mid frame
		mid_frame = (RelativeLayout) inflater.inflate(
				R.layout.inflate_linearlayout, null);
		lp = new RelativeLayout.LayoutParams(screen_width, mid_frame_height);
		// The panel starts just below the top strip computed above and is exactly as tall as the
		// screen is wide.
		lp.setMargins(0, up_frame_height, 0, 0);
		mid_frame.setLayoutParams(lp);
		mainlayout.addView(mid_frame);
		mid_frame.setGravity(Gravity.CENTER);

		mid_image = (ImageView) inflater.inflate(R.layout.inflate_imageview,
				null);
		lp = new RelativeLayout.LayoutParams(mid_image_width, mid_image_height);
		mid_image.setLayoutParams(lp);
		mid_image.setBackgroundResource(R.drawable.bg1);
		mid_frame.addView(mid_image);

		// one player button
		one_play_button = (ImageView) inflater.inflate(
				R.layout.inflate_imageview, null);
		one_play_width = (int) (screen_width * ONE_PLAY_WIDTH_RATE);
		one_play_height = (int) (one_play_width * ONE_PLAY_HEIGHT_RATE);
		one_play_margintop = (int) (mid_frame_height * ONE_PLAY_MARGINTOP_RATE);
		one_play_marginleft = (int) (screen_width * ONE_PLAY_MARGINLEFT_RATE);
		lp = new RelativeLayout.LayoutParams(one_play_width, one_play_height);
		lp.setMargins(one_play_marginleft, one_play_margintop, 0, 0); // l, t, r, b
		one_play_button.setLayoutParams(lp);
		one_play_button.setBackgroundResource(R.drawable.one_player_xml);
		one_play_button.setClickable(true);
		mid_frame.addView(one_play_button);

		// two player button
		two_play_button = (ImageView) inflater.inflate(
				R.layout.inflate_imageview, null);
		two_play_width = (int) (screen_width * TWO_PLAY_WIDTH_RATE);
		two_play_height = (int) (two_play_width * TWO_PLAY_HEIGHT_RATE);
		two_play_margintop = (int) (mid_frame_height * TWO_PLAY_MARGINTOP_RATE);
		two_play_marginleft = (int) (screen_width * TWO_PLAY_MARGINLEFT_RATE);
		lp = new RelativeLayout.LayoutParams(two_play_width, two_play_height);
		lp.setMargins(two_play_marginleft, two_play_margintop, 0, 0);
		two_play_button.setLayoutParams(lp);
		two_play_button.setBackgroundResource(R.drawable.two_player_xml);
		two_play_button.setClickable(true);
		mid_frame.addView(two_play_button);

		// options button
		options_button = (ImageView) inflater.inflate(
				R.layout.inflate_imageview, null);
		options_width = (int) (screen_width * OPTIONS_WIDTH_RATE);
		options_height = (int) (options_width * OPTIONS_HEIGHT_RATE);
		options_margintop = (int) (mid_frame_height * OPTIONS_MARGINTOP_RATE);
		options_marginleft = (int) (screen_width * OPTIONS_MARGINLEFT_RATE);
		lp = new RelativeLayout.LayoutParams(options_width, options_height);
		lp.setMargins(options_marginleft, options_margintop, 0, 0);
		options_button.setLayoutParams(lp);
		options_button.setBackgroundResource(R.drawable.options_xml);
		options_button.setClickable(true);

		mid_frame.addView(options_button);

		// leader button
		leader_button = (ImageView) inflater.inflate(
				R.layout.inflate_imageview, null);
		leader_width = (int) (screen_width * LEADER_WIDTH_RATE);
		leader_height = (int) (leader_width * LEADER_HEIGHT_RATE);
		leader_margintop = (int) (mid_frame_height * LEADER_MARGINTOP_RATE);
		leader_marginleft = (int) (screen_width * LEADER_MARGINLEFT_RATE);
		lp = new RelativeLayout.LayoutParams(leader_width, leader_height);
		lp.setMargins(leader_marginleft, leader_margintop, 0, 0);
		leader_button.setLayoutParams(lp);
		leader_button.setBackgroundResource(R.drawable.leaderboardxml);
		leader_button.setClickable(true);

		mid_frame.addView(leader_button);

		// up frame
		up_frame_height = up_frame_height + mid_image_margintop;

		// up title
		up_height = up_frame_height;
		// The title keeps its 2.47 ratio and takes the full height, unless that would make it
		// wider than the screen; then the width is clamped and the height recomputed. In the
		// example, 190*2.47 gives 469, which is under 480, so it stays.
		up_width = (int) (up_height * UP_TITLE_RATE);
		if (up_width > screen_width) {
			up_width = screen_width;
			up_height = (int) (up_width / UP_TITLE_RATE);
		}

		up_title = (ImageView) inflater.inflate(R.layout.inflate_imageview,
				null);
		lp = new RelativeLayout.LayoutParams(up_width, up_height);
		// Centres the title horizontally, here with a (480-469)/2=5 px left margin.
		lp.setMargins(((screen_width - up_width) / 2), 0, 0, 0);
		up_title.setLayoutParams(lp);
		up_title.setBackgroundResource(R.drawable.word);

		// Added last, so it draws above both the panel and the bottom picture.
		mainlayout.addView(up_title);

		// -------------------------------------------------------

		one_play_button.setOnClickListener(new View.OnClickListener() {
			// Like the next two buttons, this plays the click sound and starts a screen in this
			// package by explicit class name.
			public void onClick(View arg0) {
				mAudioController.playSound(1, false);
				Intent intent = new Intent();
				intent.setClassName("com.elremex.chess",
						"com.elremex.chess.OnePlayerOptionActivity");
				startActivity(intent);
			}
		});

		two_play_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mAudioController.playSound(1, false);
				Intent intent = new Intent();
				intent.setClassName("com.elremex.chess",
						"com.elremex.chess.TwoPlayerOptionActivity");
				startActivity(intent);
			}
		});

		options_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mAudioController.playSound(1, false);
				Intent intent = new Intent();
				intent.setClassName("com.elremex.chess",
						"com.elremex.chess.OptionsActivity");
				startActivity(intent);
			}
		});

		leader_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Disabled so repeat taps cannot start a second submission. It is re-enabled
				// either on the offline branch below or in onPostExecute.
				leader_button.setClickable(false);
				mAudioController.playSound(1, false);

				// The score is stored as an encrypted string and must decrypt to a decimal integer
				// for parseInt. A missing entry submits 0.
				String hs = settings.getString(HIGHSCORE, null);
				if (hs == null) {
					highscore = 0;
				} else {
					highscore = Integer.parseInt(RSA.decrypt(hs));
				}

				if (checkNetwork() == false) {
					leader_button.setClickable(true);
					Toast.makeText(
							getBaseContext(),
							"Submit Score Failed..Please Check the Network Connection",
							Toast.LENGTH_LONG).show();
				} else {
					submitScore();
				}
			}
		});

		// Called for its effect with this activity; the returned instance is not kept.
		DoodleMobileSettings.getInstance(this);
	}

	/**
	 * Walks the view tree depth-first and clears each background drawable's callback, so the
	 * drawable stops referencing its view. Each group is emptied only after all its children have
	 * been handled.
	 */
	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	protected void onStart() {
		super.onStart();
		// Opens a game-center session each time the screen becomes visible.
		DoodleMobile.onStartSession(this, "10035");
	}

	protected void onDestroy() {
		// A submission still running ends with this screen: its dialog closes and its result is
		// dropped.
		if (mSubmitScoreTask != null) {
			mSubmitScoreTask.cancel(false);
		}
		if (mInitDialog != null && mInitDialog.isShowing()) {
			mInitDialog.dismiss();
		}
		unbindDrawables(findViewById(R.id.main_mainlayout));
		System.gc();
		super.onDestroy();
	}

	/**
	 * Reports offline when there is no active network, or when the background-data setting is
	 * switched off.
	 */
	public boolean checkNetwork() {
		ConnectivityManager mConnectivity = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		if (info == null || !mConnectivity.getBackgroundDataSetting()) {
			return false;
		}
		return true;
	}

	public void submitScore() {
		beforeSubmitFirst = GameCenterPrefences.getIsFirstOpen();

		isSubmitScore = true;
		// The dialog stays up until onPostExecute or onDestroy dismisses it.
		mInitDialog = ProgressDialog.show(this, getResources().getString(
				R.string.dm_submit_score_title), getResources().getString(
				R.string.dm_submit_score_text));
		// A new task is built for each submission, because an AsyncTask instance can execute only
		// once.
		mSubmitScoreTask = new SubmitScoreTask();
		mSubmitScoreTask.execute();
	}

	/**
	 * Runs on the background thread and submits whatever highscore the click handler last loaded.
	 * It maps the library's connect outcome to one of three codes: success; unreachable network
	 * when the client's error code says so; otherwise a generic error.
	 */
	public int submitScoreInternal() {
		SubmitScore submitScoreAPI = new SubmitScore(getBaseContext(), highscore);

		boolean isConnected = Client.connect(getBaseContext(), submitScoreAPI);
		if (!isConnected) {
			if (APICode.NETWORK_UNREACHABLE == Client.getErrorCode()) {
				return APICode.NETWORK_UNREACHABLE;
			} else {
				return APICode.ERROR;
			}
		} else {
			return APICode.SUCCESS;
		}
	}

	/**
	 * Only doInBackground and onPostExecute do work, and params and progress go unused. After
	 * onDestroy's cancel(false), AsyncTask calls onCancelled instead of onPostExecute, so the
	 * button, toast and navigation steps do not run.
	 */
	private class SubmitScoreTask extends AsyncTask<Integer, String, Integer> {
		@Override
		public void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return submitScoreInternal();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread and re-enables the button and closes the dialog before
			// reporting, so the button is usable again on every outcome.
			leader_button.setClickable(true);
			if (mInitDialog != null && mInitDialog.isShowing()) {
				mInitDialog.dismiss();
			}

			if (result == APICode.SUCCESS) {
				Toast.makeText(getBaseContext(), "Submit Score Success.",
						Toast.LENGTH_SHORT).show();
				isSubmitScore = false;
				// First-time users go to the profile screen and others go straight to the
				// leaderboard. Both open through the library's activity, which is told the target
				// by the classname extra, and each uses its own request code.
				if (GameCenterPrefences.getIsFirstOpen()) {
					Intent mIntent = new Intent(MainActivity.this,
							GameCenterActivity.class);
					mIntent.putExtra("classname",
							"com.doodlemobile.gamecenter.ProfileActivity");
					MainActivity.this.startActivityForResult(mIntent, 100001);
				} else {
					Intent mIntent = new Intent(MainActivity.this,
							GameCenterActivity.class);
					mIntent.putExtra("classname",
							"com.doodlemobile.gamecenter.LeaderBoardActivity");
					MainActivity.this.startActivityForResult(mIntent, 100002);
				}
			} else if (result == APICode.NETWORK_UNREACHABLE) {
				Toast.makeText(getBaseContext(),
						"Submit Score Failed(Not Available Network)",
						Toast.LENGTH_SHORT).show();
			} else {
				// Unknown codes are printed to standard output before the generic failure toast.
				System.out.println("result = " + result);
				Toast.makeText(getBaseContext(), "Submit Score Failed.",
						Toast.LENGTH_SHORT).show();
			}

			isSubmitScore = false;
		}
	}

}
