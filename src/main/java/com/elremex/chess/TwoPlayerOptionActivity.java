/*
 * Lets two local players edit their names and choose which piece set each uses, then opens the
 * game screen. onCreate reads the saved choices from shared preferences, fills the views, and
 * starts a background thread to build the computer AI if it does not exist yet. The back button,
 * the back key and the start button all call submitPref, so edits are written back first. If the
 * AI is ready, the start button opens ChessGame at once; otherwise LoadingAI polls for it behind a
 * progress dialog.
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
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.elremex.chess.audio.AudioController;

public class TwoPlayerOptionActivity extends Activity implements View.OnClickListener {

    private String player1name;
    private String player2name;
    private EditText player1_text;
    private EditText player2_text;

    private ImageView player1_piece1;
    private ImageView player1_piece2;
    private ImageView player2_piece1;
    private ImageView player2_piece2;

    private ImageView startbutton;
    /**
     * Preference file name and keys; the keys are read here with defaults and written by
     * submitPref, so the choices persist between visits.
     */
    public static final String SETTING_INFOS = "Chess_settings";
    public static final String PLAYERNUM = "PLAYERNUM";
    public static final String PLAYER1 = "PLAYER1";
    public static final String PLAYER2 = "PLAYER2";
    public static final String PLAYER1_PIECE = "PLAYER1_PIECE";

    private Context context;
    /**
     * Stays 2 on this screen and is saved under PLAYERNUM with the other choices.
     */
    private int playernum = 2;
    /**
     * Both stay null until loadAI runs; onDestroy checks them to stop a pending load and close its
     * dialog.
     */
    ProgressDialog mInitDialog = null;
    LoadingAI loadTask = null;

    /**
     * Called the first time the activity is started
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twoplayeroption);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        context = this.getApplicationContext();
        // The AI is built on a plain thread so onCreate does not block; the start button later
        // checks ComputerAI.computer to see whether it finished.
        if (ComputerAI.computer == null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    ComputerAI.set();
                }
            }).start();
        }

        // Settings must be read before initViews, which fills the views from player1name,
        // player2name and player1piece.
        initSettings();
        initViews();

        findViewById(R.id.twoplayer_option_backbutton).setClickable(true);
        findViewById(R.id.twoplayer_option_backbutton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AudioController.playSound(1, false);

                submitPref();
                TwoPlayerOptionActivity.this.finish();
            }
        });

        startbutton = (ImageView) findViewById(R.id.twoplayer_option_startbutton);
        startbutton.setClickable(true);
        startbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks are disabled at once so a second tap cannot start another load or launch;
                // only the timeout path in LoadingAI turns them back on.
                startbutton.setClickable(false);
                AudioController.playSound(1, false);

                submitPref();
                if (ComputerAI.computer == null) {
                    loadAI();
                } else {
                    // The option screen finishes before the game starts, so going back from the
                    // game does not return here.
                    finish();
                    Intent intent = new Intent();
                    //set Activity's package path
                    intent.setClassName("com.elremex.chess", "com.elremex.chess.ChessGame");
                    startActivity(intent);
                }

            }
        });

        // Attached after initViews, so the setText calls in setName do not pass through the length
        // watchers.
        setLengthLimit();

    }


    public void initSettings() {
        // Mode 0 keeps the file private to the app; missing keys fall back to Player1, Player2 and
        // piece layout 1.
        settings = getSharedPreferences(SETTING_INFOS, 0);
        player1name = settings.getString(PLAYER1, "Player1");
        player2name = settings.getString(PLAYER2, "Player2");

        player1piece = settings.getInt(PLAYER1_PIECE, 1);

    }

    public void initViews() {

        player1_text = (EditText) findViewById(R.id.twoplayer_player1_frame);
        player2_text = (EditText) findViewById(R.id.twoplayer_player2_frame);

        player1_text.setImeOptions(EditorInfo.IME_ACTION_DONE);
        player2_text.setImeOptions(EditorInfo.IME_ACTION_DONE);


        player1_piece1 = (ImageView) findViewById(R.id.twoplayer_player1_choose1);
        player1_piece2 = (ImageView) findViewById(R.id.twoplayer_player1_choose2);
        player2_piece1 = (ImageView) findViewById(R.id.twoplayer_player2_choose1);
        player2_piece2 = (ImageView) findViewById(R.id.twoplayer_player2_choose2);

        player1_piece1.setOnClickListener(this);
        player1_piece2.setOnClickListener(this);
        player2_piece1.setOnClickListener(this);
        player2_piece2.setOnClickListener(this);

        setName(player1name, player2name);
        setPieces(player1piece);
    }

    private int player1piece;

    public void setName(String name1, String name2) {
        player1_text.setText(name1);
        player2_text.setText(name2);
    }

    /**
     * With p equal to 1, player 1's first option and player 2's second get the x_ drawables and
     * the other two the plain ones. Any other value gives the reverse and is stored as 2, so
     * player1piece holds only 1 or 2 after this call.
     */
    public void setPieces(int p) {
        if (p == 1) {
            player1_piece1.setBackgroundResource(R.drawable.x_choose1);
            player1_piece2.setBackgroundResource(R.drawable.choose2);
            player2_piece1.setBackgroundResource(R.drawable.choose1);
            player2_piece2.setBackgroundResource(R.drawable.x_choose2);
            player1piece = 1;
        } else {
            player1_piece1.setBackgroundResource(R.drawable.choose1);
            player1_piece2.setBackgroundResource(R.drawable.x_choose2);
            player2_piece1.setBackgroundResource(R.drawable.x_choose1);
            player2_piece2.setBackgroundResource(R.drawable.choose2);
            player1piece = 2;
        }
    }


    @Override
    public void onClick(View v) {
        AudioController.playSound(1, false);

        // The two rows are linked: player 1's first option and player 2's second both mean layout
        // 1, and the other pair means layout 2, so one tap sets both rows.
        switch (v.getId()) {
            case R.id.twoplayer_player1_choose1:
            case R.id.twoplayer_player2_choose2:
                setPieces(1);
                break;
            case R.id.twoplayer_player1_choose2:
            case R.id.twoplayer_player2_choose1:
                setPieces(2);
                break;
        }
    }


    private SharedPreferences settings;

    public void submitPref() {
        player1name = player1_text.getText().toString();
        player2name = player2_text.getText().toString();

        // commit writes synchronously, so the values are stored before the callers go on to finish
        // or startActivity.
        settings.edit()
                .putString(PLAYER1, player1name)
                .putString(PLAYER2, player2name)
                .putInt(PLAYER1_PIECE, player1piece)
                .putInt(PLAYERNUM, playernum)
                .commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Saving happens before the default handling, which finishes the activity for the back
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AudioController.playSound(1, false);

            submitPref();
        }
        return super.onKeyDown(keyCode, event);
    }


    public void setLengthLimit() {
        player1_text.addTextChangedListener(new TextWatcher() {

            private CharSequence temp;//保存择变的值
            private int selectionStart;
            private int selectionEnd;
            private boolean isEdit = true;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;//保存原始值
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                selectionStart = player1_text.getSelectionStart();
                selectionEnd = player1_text.getSelectionEnd();
                // When temp is longer than nine characters, the range from one before the cursor
                // start to the cursor end is deleted, which removes the character just typed when
                // nothing is selected. The text is then set again and the cursor is put back at
                // its earlier start.
                if (temp.length() > 9) {
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionStart;
                    player1_text.setText(s);
                    player1_text.setSelection(tempSelection);//恢复光标位置
                }

            }

        });
        player2_text.addTextChangedListener(new TextWatcher() {

            private CharSequence temp;//保存择变的值
            private int selectionStart;
            private int selectionEnd;
            private boolean isEdit = true;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;//保存原始值
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                selectionStart = player2_text.getSelectionStart();
                selectionEnd = player2_text.getSelectionEnd();
                // Same trimming as player 1's watcher, applied to player 2's field.
                if (temp.length() > 9) {
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionStart;
                    player2_text.setText(s);
                    player2_text.setSelection(tempSelection);//恢复光标位置
                }

            }

        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A load still running ends with this screen: its dialog closes and no game starts.
        if (loadTask != null) {
            // cancel(false) does not interrupt the sleeping loop; a cancelled AsyncTask gets
            // onCancelled instead of onPostExecute.
            loadTask.cancel(false);
        }
        if (mInitDialog != null && mInitDialog.isShowing()) {
            mInitDialog.dismiss();
        }
        // Clearing drawable callbacks and removing views lets the layout's bitmaps be collected
        // once the activity is gone.
        unbindDrawables(findViewById(R.id.twoplayer_option_mainlayout));
        System.gc();
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs only when the activity is recreated from saved state. The sounds are reloaded here,
        // pairing id 1, the id every click on this screen plays, with button.ogg.
        AudioController mAudioController = new AudioController(this);
        AudioController.setSoundVolume(1.00f);
        mAudioController.loadSounds(new int[]{1, 2, 3, 4, 5}, new String[]{"button.ogg", "move.ogg", "capture.ogg", "check.ogg", "checkmate.ogg"});

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The user cannot dismiss the dialog, so the screen stays blocked until onPostExecute or
     * onDestroy closes it.
     */
    public void loadAI() {
        mInitDialog = new ProgressDialog(this);
        mInitDialog.setMessage("Loading...");
        mInitDialog.setCancelable(false);
        mInitDialog.setIndeterminate(true);
        mInitDialog.show();
        loadTask = new LoadingAI();
        loadTask.execute();
    }

    private class LoadingAI extends AsyncTask<Integer, String, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            int count = 0;
            // wait for the AI thread, giving up after about 30 seconds
            while (true) {
                // count is raised before the check, so the loop sleeps 59 times at 500 ms (about
                // 29.5 seconds) before giving up. It leaves early as soon as the AI thread has set
                // ComputerAI.computer.
                if (ComputerAI.computer != null || ++count >= 60) {
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // 1 means the AI is ready and 2 means the wait timed out; onPostExecute branches on
            // these values.
            return ComputerAI.computer == null ? 2 : 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mInitDialog != null && mInitDialog.isShowing()) {
                mInitDialog.dismiss();
            }
            // This runs on the UI thread, so it can open the game or re-enable the start button
            // directly.
            if (result == 1) {
                finish();
                Intent intent = new Intent();
                //set Activity's package path
                intent.setClassName("com.elremex.chess", "com.elremex.chess.ChessGame");
                startActivity(intent);
            } else {
                // Re-enabling the button lets the player try again, which runs loadAI again if the
                // AI is still missing.
                startbutton.setClickable(true);
                Toast.makeText(context, "Load game timeout,try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Works depth first: each child's background callback is cleared before its parent removes all
     * its children, so no background drawable keeps a callback to a view of this screen.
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
}
