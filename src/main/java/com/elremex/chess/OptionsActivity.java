/*
 * Settings screen for sound, board rotation, timed play and an initial time of 5, 10, 15 or 30,
 * stored in the same preference file as the one-player screen. initSettings loads the values with
 * defaults. initViews wires every image to onClick and draws the loaded state. Each click calls a
 * setter that updates both the highlighted images and the matching field. Sound changes reach
 * AudioController at once; the other choices are written only when submitPref runs from the back
 * button or the back key.
 */
package com.elremex.chess;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elremex.chess.audio.AudioController;

public class OptionsActivity extends Activity implements OnClickListener {
	/**
	 * Same file name as in OnePlayerOptionActivity; the keys below do not clash with that screen's
	 * keys.
	 */
	public static final String SETTING_INFOS = "Chess_settings";
	public static final String SOUND = "SOUND";
	public static final String ROTATE = "ROTATE";
	public static final String TIME = "TIME";
	public static final String INITTIME = "INITTIME";

	private SharedPreferences settings;
	private boolean sound;
	private boolean rotate;
	private boolean time;
	private int inittime;

	// layouts
	private ImageView soundon;
	private ImageView soundoff;
	private ImageView rotateon;
	private ImageView rotateoff;
	private ImageView timeon;
	private ImageView timeoff;
	private ImageView inittime5;
	private ImageView inittime10;
	private ImageView inittime15;
	private ImageView inittime30;
	private RelativeLayout inittimelayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.option);
		initSettings();
		initViews();

		
		findViewById(R.id.options_backbutton).setClickable(true);
		findViewById(R.id.options_backbutton).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				AudioController.playSound(1, false);
				submitPref();
				finish();
			}
			
		});
	}

	/**
	 * Missing keys give sound on, rotation off, timed play off and an initial time of 5.
	 */
	public void initSettings() {
		settings = getSharedPreferences(SETTING_INFOS, 0);
		this.sound = settings.getBoolean(SOUND, true);
		this.rotate = settings.getBoolean(ROTATE, false);
		this.inittime = settings.getInt(INITTIME, 5);
		this.time = settings.getBoolean(TIME, false);
	}

	/**
	 * setTime must run before the visibility check, because it decides whether the initial-time
	 * row is shown.
	 */
	public void initViews() {
		soundon = (ImageView)findViewById(R.id.soundon);
		soundoff = (ImageView)findViewById(R.id.soundoff);
		rotateon = (ImageView)findViewById(R.id.rotateon);
		rotateoff = (ImageView)findViewById(R.id.rotateoff);

		inittime5 = (ImageView)findViewById(R.id.initial5);
		inittime10 = (ImageView)findViewById(R.id.initial10);
		inittime15 = (ImageView)findViewById(R.id.initial15);
		inittime30 = (ImageView)findViewById(R.id.initial30);
		timeon = (ImageView)findViewById(R.id.timeon);
		timeoff = (ImageView)findViewById(R.id.timeoff);

		inittimelayout = (RelativeLayout) findViewById(R.id.initialtimevaluelayout);

		soundon.setOnClickListener(this);
		soundoff.setOnClickListener(this);
		rotateon.setOnClickListener(this);
		rotateoff.setOnClickListener(this);

		timeon.setOnClickListener(this);
		timeoff.setOnClickListener(this);
		inittime5.setOnClickListener(this);
		inittime10.setOnClickListener(this);
		inittime15.setOnClickListener(this);
		inittime30.setOnClickListener(this);

		// set views
		this.setSound(sound);
		this.setRotate(rotate);
		this.setTime(time);

		// With timed play off the row is hidden and no time is highlighted, but the inittime field
		// keeps its stored value and is saved back unchanged.
		if (inittimelayout.getVisibility() == View.VISIBLE)
			this.setInitTime(inittime);

	}

	/**
	 * Besides the images, this mutes or unmutes AudioController at once, so opening the screen
	 * applies the stored sound setting.
	 */
	public void setSound(boolean b) {
		if (b) {
			soundon.setBackgroundResource(R.drawable.x_on);
			soundoff.setBackgroundResource(R.drawable.off);
			sound = true;
			AudioController.setMuteSound(false);

		} else {
			soundon.setBackgroundResource(R.drawable.on);
			soundoff.setBackgroundResource(R.drawable.x_off);
			sound = false;
			AudioController.setMuteSound(true);
		}
	}

	public void setRotate(boolean b) {
		if (b) {
			rotateon.setBackgroundResource(R.drawable.x_on);
			rotateoff.setBackgroundResource(R.drawable.off);
			rotate = true;
		} else {
			rotateon.setBackgroundResource(R.drawable.on);
			rotateoff.setBackgroundResource(R.drawable.x_off);
			rotate = false;
		}
	}

	/**
	 * INVISIBLE hides the initial-time row while keeping its space in the layout.
	 */
	public void setTime(boolean b) {
		if (b) {
			timeon.setBackgroundResource(R.drawable.x_on);
			timeoff.setBackgroundResource(R.drawable.off);
			time = true;
			inittimelayout.setVisibility(View.VISIBLE);

		} else {
			timeon.setBackgroundResource(R.drawable.on);
			timeoff.setBackgroundResource(R.drawable.x_off);
			time = false;
			inittimelayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * All four images are cleared first. A value other than 5, 10, 15 or 30 therefore leaves none
	 * highlighted and inittime unchanged; a stored 20 shows no choice and is saved as 20.
	 */
	public void setInitTime(int arg0) {

		resetInittime();

		switch (arg0) {
		case 5:
			inittime5.setBackgroundResource(R.drawable.x_5);
			inittime = 5;
			break;
		case 10:
			inittime10.setBackgroundResource(R.drawable.x_10);
			inittime = 10;
			break;
		case 15:
			inittime15.setBackgroundResource(R.drawable.x_15);
			inittime = 15;
			break;
		case 30:
			inittime30.setBackgroundResource(R.drawable.x_30);
			inittime = 30;
			break;
		default:
			break;

		}
	}

	public void resetInittime() {
		inittime5.setBackgroundResource(R.drawable.p5);
		inittime10.setBackgroundResource(R.drawable.p10);
		inittime15.setBackgroundResource(R.drawable.p15);
		inittime30.setBackgroundResource(R.drawable.p30);
	}

	@Override
	public void onClick(View arg0) {
		
		
		// The click sound is requested before any setter runs, so it plays before setSound changes
		// the mute state.
		AudioController.playSound(1, false);
		
		switch (arg0.getId()) {
		case R.id.soundoff:
			setSound(false);
			break;
		case R.id.soundon:
			setSound(true);
			break;
		case R.id.rotateoff:
			setRotate(false);
			break;
		case R.id.rotateon:
			setRotate(true);
			break;
		case R.id.timeoff:
			setTime(false);
			break;
		case R.id.timeon:
			setTime(true);
			// Redraws the stored time, since initViews skips this highlight while the row is
			// hidden.
			setInitTime(inittime);
			break;
		case R.id.initial30:
			setInitTime(30);
			break;
		case R.id.initial15:
			setInitTime(15);
			break;
		case R.id.initial10:
			setInitTime(10);
			break;
		case R.id.initial5:
			setInitTime(5);
			break;
		default:
			break;
		}
	}

	/**
	 * commit writes synchronously; in this screen only the back button and the back key call it.
	 */
	public void submitPref() {
		settings.edit().putBoolean(SOUND, sound)
				.putBoolean(ROTATE, rotate)
				.putBoolean(TIME, time)
				.putInt(INITTIME, inittime)
				.commit();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AudioController.playSound(1, false);
			
			submitPref();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Walks the view tree depth first, detaching each background drawable from its view and then
	 * removing the children of each group.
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

	protected void onDestroy() {
		unbindDrawables(findViewById(R.id.main_mainlayout));
		System.gc();
		super.onDestroy();
	}
	
    /**
     * Runs only when the screen is rebuilt from saved state; it reloads the five sounds under ids
     * 1 to 5, and id 1 is the button click played in onClick.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	
    	AudioController mAudioController = new AudioController(this);
    	mAudioController.setSoundVolume(1f);
    	mAudioController.loadSounds(new int[]{
    	     1, 2, 3, 4, 5
    	  }, new String[]{
    	     "button.ogg", 
    	     "move.ogg", 
    	     "capture.ogg", 
    	     "check.ogg", 
    	     "checkmate.ogg"});

        super.onRestoreInstanceState(savedInstanceState);
    }
    
}
