/*
 * Lets one player pick their own name, the opponent's name, a level from 1 to 6 and one of two
 * piece sets, keeps these in a preference file and opens the game screen. initSettings loads the
 * stored values. initViews binds the widgets and pushes those values into them. The click handlers
 * then change the fields that submitPref writes back. When ComputerAI.computer is still null, the
 * computer player is built on a background thread. The start button then either launches ChessGame
 * at once or lets LoadingAI wait for the AI behind a progress dialog.
 */
package com.elremex.chess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.elremex.chess.audio.AudioController;

public class OnePlayerOptionActivity extends Activity implements OnClickListener {

	/**
	 * Same file name as in OptionsActivity, so both screens read and write one preference file
	 * under different keys.
	 */
	public static final String SETTING_INFOS = "Chess_settings";
	public static final String NAME = "NAME";
	public static final String OPPONENT = "OPPONENT";
	public static final String LEVEL = "LEVEL";
	public static final String PIECES = "PIECES";
	/**
	 * This screen never changes playernum, so submitPref always stores 1 under this key.
	 */
	public static final String PLAYERNUM = "PLAYERNUM";

	private SharedPreferences settings;
	private Context context;
	
	/**
	 * name and opponent are refreshed from the text fields in submitPref; level and pieces change
	 * only through setLevel and setPieces.
	 */
	private String name;
	private String opponent;
	private int level;
	private int pieces;
	private int playernum = 1;

	private EditText name_text;
	private EditText opponent_text;
	
	private ImageView level1;
	private ImageView level2;
	private ImageView level3;
	private ImageView level4;
	private ImageView level5;
	private ImageView level6;
	private ImageView piece1;
	private ImageView piece2;

	/**
	 * Kept as a field so LoadingAI.onPostExecute can make it clickable again after a timeout.
	 */
	ImageView startbutton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oneplayeroption);
		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// The timeout Toast in LoadingAI is shown with this application context.
		context = this.getApplicationContext();
		
		// Building the AI on its own thread lets onCreate return at once; LoadingAI later polls
		// ComputerAI.computer to learn when it is ready.
		if (ComputerAI.computer == null){
			Thread aiThread = new Thread(new Runnable(){
				@Override
				public void run() {
					ComputerAI.set();
				}
			});
			aiThread.start();
		}
		
		// Must run before initViews, which pushes the loaded values into the widgets.
		initSettings();
		initViews();
		
		findViewById(R.id.oneplayer_option_backbutton).setClickable(true);
		findViewById(R.id.oneplayer_option_backbutton).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
				AudioController.playSound(1, false);
				// Saves before closing, so text typed in the name fields is kept.
				submitPref();
				finish();
			}
			
		});
		startbutton = (ImageView)findViewById(R.id.oneplayer_option_startbutton);
		startbutton.setClickable(true);
		startbutton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Turned off at once so repeated taps cannot start a second load or a second game;
				// only the timeout branch in LoadingAI turns it back on.
				startbutton.setClickable(false);
				AudioController.playSound(1, false);
				submitPref();
				
				// If the AI is not built yet, loadAI waits for it in the background; otherwise the
				// game opens right away.
				if (ComputerAI.computer == null)
					loadAI();
				else
				{
                   
					// finish() only schedules this screen to close, so the startActivity call
					// below still runs.
					finish();
						
					Intent intent = new Intent();
			    	intent.setClassName("com.elremex.chess","com.elremex.chess.ChessGame");
					startActivity(intent);				
			    }		
			}
			
		});
		
		// Needs name_text and opponent_text, which initViews has just bound.
		setLengthLimit();
		
	}
	/**
	 * Missing keys fall back to "Player", "Android", level 1 and piece set 1; mode 0 is the
	 * platform's private mode.
	 */
	public void initSettings() {
		settings = getSharedPreferences(SETTING_INFOS, 0);
		this.name = settings.getString(NAME, "Player");
		this.opponent = settings.getString(OPPONENT, "Android");
		this.level = settings.getInt(LEVEL, 1);
		this.pieces = settings.getInt(PIECES, 1);

	}
	
	/**
	 * All six level images and both piece images share this activity's onClick. The setter calls
	 * at the end draw the loaded state, and through setLevel and setPieces they also normalise the
	 * level and pieces fields.
	 */
	public void initViews() {
		
		name_text = (EditText)findViewById(R.id.oneplayer_name_frame);
		name_text.setImeOptions(EditorInfo.IME_ACTION_DONE);
		opponent_text = (EditText)findViewById(R.id.oneplayer_opponent_frame);
		opponent_text.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		level1 = (ImageView)findViewById(R.id.oneplayer_level_1);
		level2 = (ImageView)findViewById(R.id.oneplayer_level_2);
		level3 = (ImageView)findViewById(R.id.oneplayer_level_3);
		level4 = (ImageView)findViewById(R.id.oneplayer_level_4);
		level5 = (ImageView)findViewById(R.id.oneplayer_level_5);
		level6 = (ImageView)findViewById(R.id.oneplayer_level_6);
		piece1 = (ImageView)findViewById(R.id.oneplayer_choose1);
		piece2 = (ImageView)findViewById(R.id.oneplayer_choose2);

		level1.setOnClickListener(this);
		level2.setOnClickListener(this);
		level3.setOnClickListener(this);
		level4.setOnClickListener(this);
		level5.setOnClickListener(this);
		level6.setOnClickListener(this);
		piece1.setOnClickListener(this);
		piece2.setOnClickListener(this);
		
		this.setName(name, opponent);
		this.setLevel(level);
		this.setPieces(pieces);
	}
	
	/**
	 * Only fills the widgets; the name fields are not touched until submitPref reads the text
	 * back.
	 */
	public void setName(String playername, String opponentname) {
		name_text.setText(playername);
		opponent_text.setText(opponentname);
	}
	
	/**
	 * Each case clears all six highlights, then marks one and stores it. A value outside 1 to 6
	 * changes neither image nor field, so a stored level of 7 stays 7 with no image marked and is
	 * written back unchanged.
	 */
	public void setLevel(int lev) {
		switch (lev) {
		case 1:
			resetLevel();
			level1.setBackgroundResource(R.drawable.x_i);
			level = 1;
			break;
		case 2:
			resetLevel();
			level2.setBackgroundResource(R.drawable.x_ii);
			level = 2;
			break;
		case 3:
			resetLevel();
			level3.setBackgroundResource(R.drawable.x_iii);
			level = 3;
			break;
		case 4:
			resetLevel();
			level4.setBackgroundResource(R.drawable.x_iv);
			level = 4;
			break;
		case 5:
			resetLevel();
			level5.setBackgroundResource(R.drawable.x_v);
			level = 5;
			break;
		case 6:
			resetLevel();
			level6.setBackgroundResource(R.drawable.x_vi);
			level = 6;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Puts the unselected drawable on every level image, so at most one is highlighted after
	 * setLevel.
	 */
	public void resetLevel() {
		level1.setBackgroundResource(R.drawable.i);
		level2.setBackgroundResource(R.drawable.ii);
		level3.setBackgroundResource(R.drawable.iii);
		level4.setBackgroundResource(R.drawable.iv);
		level5.setBackgroundResource(R.drawable.v);
		level6.setBackgroundResource(R.drawable.vi);
	}
	
	/**
	 * Any value other than 1 selects set 2 and stores 2, so a stored 0 or 3 becomes 2 here.
	 */
	public void setPieces(int chesspieces) {
		
		if (chesspieces == 1){
			piece1.setBackgroundResource(R.drawable.x_choose1);
			piece2.setBackgroundResource(R.drawable.choose2);
			pieces = 1;
		} else {
			piece1.setBackgroundResource(R.drawable.choose1);
			piece2.setBackgroundResource(R.drawable.x_choose2);
			pieces = 2;
		}
	}
	
	/**
	 * The click sound plays for every view routed here, before the id decides between a level and
	 * a piece set.
	 */
	@Override
	public void onClick(View arg0) {
		
		AudioController.playSound(1, false);
		
		switch(arg0.getId()){
		
		case R.id.oneplayer_level_2:
			setLevel(2);
			break;
		case R.id.oneplayer_level_1:
			setLevel(1);
			break;
		case R.id.oneplayer_level_4:
			setLevel(4);
			break;
		case R.id.oneplayer_level_3:
			setLevel(3);
			break;
		case R.id.oneplayer_level_6:
			setLevel(6);
			break;
		case R.id.oneplayer_level_5:
			setLevel(5);
			break;
		case R.id.oneplayer_choose2:
			setPieces(2);
			break;
		case R.id.oneplayer_choose1:
			setPieces(1);
			break;		
		}
	}
	
	/**
	 * Reads both text fields at call time, so names are saved only when the back button, back key
	 * or start button runs this; commit writes synchronously.
	 */
	public void submitPref() {
		
		name = name_text.getText().toString();
		opponent = opponent_text.getText().toString();
		
		settings.edit()
				.putString(NAME, name)
				.putString(OPPONENT, opponent)
				.putInt(LEVEL, level)
				.putInt(PIECES, pieces)
				.putInt(PLAYERNUM, playernum)
				.commit();
	}
	
	/**
	 * Saves on the back key and then lets default handling close the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AudioController.playSound(1, false);
			
			submitPref();
		}

		return super.onKeyDown(keyCode, event);
	}
	
	// keeps each name field to at most 9 characters
	public void setLengthLimit() {

		// temp is set before each edit and checked afterwards to see whether the field has grown
		// past 9 characters.
		name_text.addTextChangedListener(new TextWatcher() {

					private CharSequence temp;
					private int selectionStart;
					private int selectionEnd;

					private boolean isEdit = true;

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

						temp = s;
					}

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					// Past the limit, the range from one before the cursor to the selection end is
					// deleted, the edited text is put back into the field and the cursor is moved
					// to its earlier index.
					public void afterTextChanged(Editable s) {

						selectionStart = name_text.getSelectionStart();
						selectionEnd = name_text.getSelectionEnd();

						if (temp.length() > 9) {
							s.delete(selectionStart-1, selectionEnd);
							int tempSelection = selectionStart;
							name_text.setText(s);
							name_text.setSelection(tempSelection);
						}

					}

				});
		
		// Same rule for the opponent field; this watcher keeps its own temp and selection state,
		// so the two fields do not share it.
		opponent_text.addTextChangedListener(new TextWatcher() {

			private CharSequence temp;
			private int selectionStart;
			private int selectionEnd;

			private boolean isEdit = true;

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

				temp = s;
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void afterTextChanged(Editable s) {

				selectionStart = opponent_text.getSelectionStart();
				selectionEnd = opponent_text.getSelectionEnd();

				if (temp.length() > 9) {
					s.delete(selectionStart-1, selectionEnd);
					int tempSelection = selectionStart;
					opponent_text.setText(s);
					opponent_text.setSelection(tempSelection);
				}

			}

		});
	}


	
	/**
	 * Waits off the UI thread for the AI built in onCreate and reports 1 when it is ready or 2 on
	 * timeout.
	 */
	private class LoadingAI extends AsyncTask<Integer, String, Integer> {

        @Override
        protected Integer doInBackground(Integer... arg0) {
            // ++i < 60 allows 59 sleeps of 500 ms, about 29.5 seconds; an interrupt only prints
            // the trace and the loop goes on.
            int i = 0;
            while (ComputerAI.computer == null && ++i < 60){
            	try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
            // The result rests on this last check, not on how the loop ended.
            if (ComputerAI.computer == null)
            	return 2;
            
            return 1;
        }

        /**
         * Runs on the UI thread; the dialog may already have been dismissed by onPause, hence the
         * isShowing check.
         */
        @Override
    	protected void onPostExecute(Integer result) {
            if (mInitDialog != null && mInitDialog.isShowing())
            	mInitDialog.dismiss();
            
            // Same launch path as the start button when the AI was already built.
            if (result == 1){
            	finish();
            	Intent intent = new Intent();
		    	intent.setClassName("com.elremex.chess","com.elremex.chess.ChessGame");
				startActivity(intent);
            }
            else{
            	startbutton.setClickable(true);
            	Toast.makeText(context, "Load game timeout,try again", Toast.LENGTH_SHORT).show();
            }
    		
    	}   	
	}
    
    /**
     * Created by loadAI and dismissed by onPostExecute or onPause, whichever comes first.
     */
    ProgressDialog mInitDialog = null;
    LoadingAI    loadTask = null;
    /**
     * The dialog cannot be cancelled, so the user waits for success or timeout; execute passes no
     * arguments, and doInBackground does not read any.
     */
    public void loadAI(){
        mInitDialog = new ProgressDialog(this);
        mInitDialog.setMessage("Loading...");
        mInitDialog.setCancelable(false);
        mInitDialog.setIndeterminate(true);
        mInitDialog.show();
        loadTask = new LoadingAI();
        loadTask.execute();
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
    	// A load still running ends with this screen, so no game starts from it.
    	if (loadTask != null)
    		loadTask.cancel(false);
    	unbindDrawables(findViewById(R.id.twoplayer_option_mainlayout));
    	System.gc();
    	super.onDestroy();
    }
    
    protected void onStop(){
    	super.onStop();
    }

    /**
     * Dismissing here keeps the dialog from outliving the window while LoadingAI keeps polling.
     */
    protected void onPause(){
    	super.onPause();
    	if (mInitDialog != null && mInitDialog.isShowing())
        	mInitDialog.dismiss();
    }
    
    protected void onResume() {
        super.onResume();
       
    }

    /**
     * Runs only when the screen is rebuilt from saved state; it reloads the five sounds under ids
     * 1 to 5, and id 1, button.ogg, is the one this screen plays.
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
