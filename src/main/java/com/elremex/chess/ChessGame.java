/*
 * Runs one chess game screen. It sizes the board and button views from the screen width, reads the
 * saved player, level and clock settings into a game mode and controller limits, and passes
 * touches on the board image to the controller as human moves. The controller calls back through
 * the GUI interface methods to update the position, move list, hint arrows, clocks and promotion
 * choice, and the nested token receiver turns PGN tokens into the styled move-list text. Timeouts
 * post message 100 to a handler that the board view also holds, and popWinWindow then picks the
 * result and may add a level bonus to an encrypted high score in shared preferences.
 */
package com.elremex.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elremex.chess.audio.AudioController;
import com.elremex.chess.gamelogic.ChessController;
import com.elremex.chess.gamelogic.GameTree;
import com.elremex.chess.gamelogic.Move;
import com.elremex.chess.gamelogic.PgnToken;
import com.elremex.chess.gamelogic.Position;
import com.elremex.chess.gamelogic.TextIO;
import com.doodlemobile.gamecenter.DoodleMobile;
import com.doodlemobile.gamecenter.DoodleMobileSettings;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.HashMap;
import java.util.List;

public class ChessGame extends Activity implements GUIInterface{
	
	/**
	 * Application context, used for the wake lock, texture loading and toasts, so none of them
	 * holds the activity itself.
	 */
	Context context;
	public static final String SETTING_INFOS = "Chess_settings";
	public static final String HIGHSCORE = "HIGHSCORE";
	/**
	 * Running total of win bonuses; read and decrypted in onCreate, raised and written back
	 * encrypted in processWin.
	 */
	private int highscore = 0;
	private ImageButton back_button, restart_button,
			prompt_button,point_out_button,retreat_button,advance_button,exchange_button;
	private TextView whiteClock,blackClock,moveList,status,player1name,player2name,formenu;
	private ImageView chess_board;
	private ScrollView moveListScroll;
	private RelativeLayout buttonlayout;
	private RelativeLayout namelayout;
	private LinearLayout pgn_view;
	private RelativeLayout.LayoutParams layoutParams;
	
	/**
	 * Vertical offset subtracted from every touch on the board image. The division is done in int
	 * arithmetic before the result becomes a double, so a 480-pixel-wide screen gives 4.0 and a
	 * 720-pixel one gives 7.0.
	 */
	private double board_upedge;
	private static final int GAME_BOARD_UPEDGE_RATE = 100;
	/**
	 * Pixels at the 480-wide baseline that pull the board view up; initUI multiplies this by
	 * BoardInfo.SCALE.
	 */
	private static final int GAME_BOARD_MISTAKE = 24;
	private static final int QVGA_BOARD_MARGINTOP = 15;
	private static final int QVGA_CHESS_MARGINTOP = 30;
	private static final int GAME_PROMPT_BUTTON_WIDTH = 88;
	private static final double GAME_PROMPT_BUTTON_RATE = 1.11;
	
	/**
	 * Share of the height left above and below the board view that becomes the top panel; see the
	 * worked sizes in initUI.
	 */
	private static final double uppanel_rate = 0.285;
	private static final double chess_board_rate = 1.071;
	private static final double surfaceview_rate = 1.083;
	
	private int chess_board_height;
	private int surfaceview_height;
	private int chess_uppanel_height;
	private int screen_width,screen_height;
	private ChessBoard cb;
    /**
     * Stays null until onCreate builds it, which is why the pause, resume and save callbacks test
     * it first.
     */
    private ChessController ctrl = null;
    /**
     * Mode the controller is running now; the hint button can replace it with mode 5. pre_gameMode
     * keeps the mode built from the settings, and undo, restart and result checks use that one.
     */
    private GameMode gameMode;
    private GameMode pre_gameMode;
    private PGNOptions pgnOptions;
    GoogleAnalyticsTracker tracker;
    ImageView mImageView = null;
    private boolean rotate;
    boolean time;
    /**
     * Difficulty from 1 to 6 read from the settings; it picks the computer's time per move and the
     * size of the win bonus.
     */
    int level = 1;
    /**
     * Which side won the last timeout or checkmate; popWinWindow reads it together with
     * pre_gameMode.
     */
    boolean whitewin;
    private String thinkingStr = "";
    private String bookInfoStr = "";
    private String variantStr = "";
    private boolean mShowThinking;
    private boolean mShowBookHints;
    private boolean mWhiteBasedScores;
    private int maxNumArrows;

    /**
     * Move lists used for the arrows on the board; updateThinkingInfo chooses one of them.
     */
    private List<Move> pvMoves = null;
    private List<Move> bookMoves = null;
    private List<Move> variantMoves = null;

    PgnScreenText gameTextListener;
    private Bundle saved;
    private PowerManager.WakeLock mWakeLock;	

	/**
	 * Only PROMOTE_DIALOG, DIALOG_RESTART_THE_GAME and DIALOG_EXIT_THE_GAME produce dialogs in
	 * onCreateDialog. The other codes are result kinds passed to processWin, where each one shows
	 * a toast.
	 */
	private static final int PROMOTE_DIALOG = 0;
	private static final int PLAYER_WIN_DIALOG = 1;
	private static final int COMPUTER_WIN_DIALOG = 2;
	private static final int WHITE_WIN_DIALOG = 3;
	private static final int BLACK_WIN_DIALOG = 4;
	private static final int DIALOG_RESTART_THE_GAME = 5;
	private static final int DRAW_DIALOG = 6;
	private static final int DIALOG_EXIT_THE_GAME = 16;
	Dialog dialog;
    private long lastVisibleMillis;		// Time when GUI became invisible
    private long lastComputationMillis;
    /**
     * Set after a win has been scored, so undoing and winning again does not add the bonus twice.
     * Only the restart confirmation clears it.
     */
    boolean undoforwin = false;
    boolean playerwin = false;
    /**
     * Bonus for the current game; set in processWin and reset to 0 on restart.
     */
    int addscore = 0;
    
    /**
     * Keys into the shared-preferences file named SETTING_INFOS, where the settings screen is
     * expected to write them.
     */
    public static final String PLAYERNUM = "PLAYERNUM";
    public static final String PIECES = "PIECES";
    public static final String NAME = "NAME";
    public static final String LEVEL = "LEVEL";
    public static final String ROTATE = "ROTATE";
    public static final String SOUND = "SOUND";
    public static final String TIME = "TIME";
    public static final String INITTIME = "INITTIME";
    public static final String PLAYER1 = "PLAYER1";
    public static final String PLAYER2 = "PLAYER2";
    public static final String PLAYER1_PIECE = "PLAYER1_PIECE";
    public static final String OPPONENT = "OPPONENT";
    SharedPreferences settings;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		context = this.getApplicationContext();
		settings = getSharedPreferences(SETTING_INFOS, 0);
		// The high score is kept as a string passed through RSA.encrypt. A missing key means 0;
		// otherwise it is decrypted and parsed as an int.
		String hs = settings.getString(HIGHSCORE,null);
		if(hs==null)
			highscore = 0;
		else
			highscore = Integer.parseInt(RSA.decrypt(hs));

		DoodleMobileSettings.getInstance(this);
	    // The wake lock is released in onPause and onStop and created again in onResume, so the
	    // screen is held bright only while the activity is in front.
	    mWakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).
	    		newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ChessGame");
		// Keep the screen on while playing
	    mWakeLock.acquire();
	    
		// Every later size derives from these pixel dimensions, so they must be read before initUI
		// runs.
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		screen_width = dm.widthPixels;
		screen_height = dm.heightPixels;
		ComputerAI.set();
		// initUI has to run before initMode and readPrefs, because both of those write into the
		// views it looks up.
		initUI(true);			
		pgnOptions = new PGNOptions();
		gameTextListener = new PgnScreenText(pgnOptions);
		// The same PgnScreenText is handed to the controller as its token receiver and read back
		// in moveListUpdated.
		ctrl = new ChessController(this, gameTextListener,	pgnOptions);

		saved = savedInstanceState;
		// The controller first gets a game in mode 3. initMode then sets time limits on it and
		// builds the mode from the settings, which replaces it at the next newGame.
		ctrl.newGame(new GameMode(3));
		initMode();
       	readPrefs();
       	ctrl.newGame(gameMode);
       	pre_gameMode = gameMode;
       	ctrl.setPreMode(pre_gameMode);
		// Saved game bytes from onSaveInstanceState override the fresh game built from the
		// settings.
		byte[] data = null;
		if (saved != null)
			data = saved.getByteArray("gameState");
		if (data != null) {
			ctrl.fromByteArray(data);
		}
		ctrl.setGuiPaused(true);
		ctrl.setGuiPaused(false);
		ctrl.startGame();	
			
	    tracker = GoogleAnalyticsTracker.getInstance();
	    // Page views are tracked with a dispatch interval of 30 seconds; the tracker is stopped in
	    // onDestroy.
	    tracker.start("UA-XXXXXXXX-X", 30, this);
	    tracker.trackPageView("/Chess Game");
	}
	
	@Override
    protected void onStart() {
        super.onStart();
            
            // Start the analytics sessions.
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			DoodleMobile.onStartSession(this, "YOUR_DOODLEMOBILE_APP_ID");
	}
	@Override
    protected void onStop() {
        // The wake lock is dropped here as well as in onPause; setting it to null makes onResume
        // build a new one.
        super.onStop();
        
        // Wake lock
        if (mWakeLock != null) {
        	mWakeLock.release();
        	mWakeLock = null;
        }
        FlurryAgent.onEndSession(this);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Loads the five sound effects under ids 1 to 5 in array order, so id 1, used by every
		// button and dialog click, is the button sound.
		AudioController mAudioController = new AudioController(this);
		AudioController.setSoundVolume(1.0f);
		mAudioController.loadSounds(new int[] { 1, 2, 3, 4, 5 }, new String[] { "button.ogg"
				, "move.ogg", "capture.ogg", "check.ogg", "checkmate.ogg" });
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	private final void initUI(boolean initTitle) {
	setContentView(R.layout.game);
		
	    // Worked sizes for a 480x800 screen: board image 480*1.071 = 514, board view 480*1.083 =
	    // 519, top panel (800-519)*0.285 = 80, square width 60 and scale 1.0.
	    board_upedge = screen_width / GAME_BOARD_UPEDGE_RATE;
	    chess_board_height = (int)(screen_width * chess_board_rate);
	    surfaceview_height = (int)(screen_width * surfaceview_rate);
	    chess_uppanel_height = (int)((screen_height - surfaceview_height)* uppanel_rate);
	    BoardInfo.BOARD_WIDTH = screen_width;
	    BoardInfo.BOARD_HEIGHT = surfaceview_height;
	    BoardInfo.SQR_WIDTH = screen_width / 8.0;
	    BoardInfo.SCALE = screen_width/480.0;
	    back_button = (ImageButton) findViewById(R.id.back_button);
	    restart_button = (ImageButton) findViewById(R.id.restart_button);
	    prompt_button = (ImageButton) findViewById(R.id.prompt_button);
	    retreat_button = (ImageButton)findViewById(R.id.retreat_button);
	    advance_button = (ImageButton)findViewById(R.id.advance_button);
	    point_out_button = (ImageButton)findViewById(R.id.point_out_button);
	    exchange_button = (ImageButton)findViewById(R.id.exchange_button);
	    formenu = (TextView)findViewById(R.id.formenu);
	    chess_board = (ImageView) findViewById(R.id.chess_board);
	    pgn_view = (LinearLayout) findViewById(R.id.pgnview);
	    moveListScroll = (ScrollView)findViewById(R.id.scrollView);
	    moveList = (TextView)findViewById(R.id.moveList);
	    moveListScroll.setFocusable(false);
	    moveList.setFocusable(false);
	    pgn_view.setVisibility(View.INVISIBLE);
	    // Piece bitmaps are loaded only once per process; later activity instances reuse them.
	    if(!Textures.isInitialed()){
	    	Textures.loadPieces(context);
	    }
	    cb = (ChessBoard) findViewById(R.id.boardview);
	    // The board view gets mHandler so it can post messages that end in popWinWindow.
	    cb.setHandler(mHandler);
	    cb.setFocusable(false);
	    cb.requestFocus();
	    cb.setClickable(false);
	    cb.initPieces();
	    // Tall screens, with height at least 1.5 times width (480x800 gives about 1.67), stack the
	    // panel, board and button bar. For 480x800 the board image top margin is 80+519-514 = 85,
	    // and the board view top margin is 80-24*1.0 = 56.
	    if((double)screen_height / screen_width >= 1.5){
		    layoutParams = new RelativeLayout.LayoutParams(screen_width, chess_board_height);
			layoutParams.setMargins(0, chess_uppanel_height + surfaceview_height - chess_board_height, 0, 0);
			chess_board.setLayoutParams(layoutParams);
			layoutParams = new RelativeLayout.LayoutParams(screen_width, surfaceview_height);
			layoutParams.setMargins(0, (int)(chess_uppanel_height -GAME_BOARD_MISTAKE * BoardInfo.SCALE), 0, 0);
			cb.setLayoutParams(layoutParams);
		    // Hint-row buttons scale from 88 pixels at a 480 width: 88 wide by 88/1.11 = 79 high
		    // at 480, and 132 by 118 at 720.
		    int prompt_button_width = stretchx(GAME_PROMPT_BUTTON_WIDTH);
		    int prompt_button_height = (int)(prompt_button_width / GAME_PROMPT_BUTTON_RATE);
		    layoutParams = (RelativeLayout.LayoutParams)prompt_button.getLayoutParams();
		    layoutParams.width = prompt_button_width;
		    layoutParams.height = prompt_button_height;
		    prompt_button.setLayoutParams(layoutParams);
		    layoutParams = (RelativeLayout.LayoutParams)retreat_button.getLayoutParams();
		    layoutParams.width = prompt_button_width;
		    layoutParams.height = prompt_button_height;
		    retreat_button.setLayoutParams(layoutParams);
		    layoutParams = (RelativeLayout.LayoutParams)advance_button.getLayoutParams();
		    layoutParams.width = prompt_button_width;
		    layoutParams.height = prompt_button_height;
		    advance_button.setLayoutParams(layoutParams);
		    layoutParams = (RelativeLayout.LayoutParams)point_out_button.getLayoutParams();
		    layoutParams.width = prompt_button_width;
		    layoutParams.height = prompt_button_height;
		    point_out_button.setLayoutParams(layoutParams);
		    layoutParams = (RelativeLayout.LayoutParams)exchange_button.getLayoutParams();
		    layoutParams.width = prompt_button_width;
		    layoutParams.height = prompt_button_height;
		    exchange_button.setLayoutParams(layoutParams);
		}
		else{
		    // Short screens such as 240x320 use fixed top margins, hide the button bar and show
		    // the menu hint; the menu key then toggles the bars in onKeyDown.
		    layoutParams = new RelativeLayout.LayoutParams(screen_width, chess_board_height);
			layoutParams.setMargins(0, QVGA_CHESS_MARGINTOP, 0, 0);
			chess_board.setLayoutParams(layoutParams);
			layoutParams = new RelativeLayout.LayoutParams(screen_width, surfaceview_height);
			layoutParams.setMargins(0, QVGA_BOARD_MARGINTOP, 0, 0);
			cb.setLayoutParams(layoutParams);
			buttonlayout = (RelativeLayout) findViewById(R.id.buttonlayout);
			namelayout = (RelativeLayout) findViewById(R.id.timelayout);
			buttonlayout.setVisibility(View.GONE);
			formenu.setVisibility(View.VISIBLE);
		}
	    whiteClock = (TextView) findViewById(R.id.white_clock);
	    blackClock = (TextView) findViewById(R.id.black_clock);
	    status = (TextView) findViewById(R.id.status);
	    player1name = (TextView) findViewById(R.id.player1name); 
	    player2name = (TextView) findViewById(R.id.player2name); 
	    status.setFocusable(false);
	    // Shifts each touch up by board_upedge so its coordinates line up with the board view's
	    // squares. Returning false leaves the event unconsumed.
	    chess_board.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View view,MotionEvent event) {
				event.offsetLocation(0, (float) -board_upedge);
				handleClick(event);
				return false;
			}
	    });		
		back_button.setOnClickListener(new OnClickListener(){
	  		public void onClick(View view) {
	  			AudioController.playSound(1, false);
	  			showDialog(DIALOG_EXIT_THE_GAME);
	  		}
		});
		restart_button.setOnClickListener(new OnClickListener(){
	  		public void onClick(View view) {
	  			AudioController.playSound(1, false);
	  			showDialog(DIALOG_RESTART_THE_GAME);
	  		}
		});
		// Puts back the settings mode before undoing, which also ends a hint request started with
		// the hint button, and hides the result panel shown by processWin.
		retreat_button.setOnClickListener(new OnClickListener(){
	  		public void onClick(View view) {
	  			AudioController.playSound(1, false);
	  			cb.resetHints();
	  			ctrl.setGameMode(pre_gameMode);
	  			ctrl.undoMove();
	  			findViewById(R.id.featureview).setVisibility(View.GONE);
	  		}
		});
			advance_button.setOnClickListener(new OnClickListener(){
		  		public void onClick(View view) {
		  			AudioController.playSound(1, false);
		  			cb.resetHints();
		  			ctrl.redoMove();
		  		}
			});
		exchange_button.setOnClickListener(new OnClickListener(){
	  		public void onClick(View view) {
	  			AudioController.playSound(1, false);
	    		cb.flipped = !cb.flipped;
	    		setBoardFlip();
	  		}
		});
		// Opens the PGN move-list panel and disables the board and the back and restart buttons.
		// Only the pgnquit button or the back key turns them on again.
		prompt_button.setOnClickListener(new OnClickListener(){
	  		public void onClick(View view) {
	  			AudioController.playSound(1, false);
	  			pgn_view.setVisibility(View.VISIBLE);
	  			chess_board.setEnabled(false);
	  			back_button.setEnabled(false);
				restart_button.setEnabled(false);
	  		}
		});
		// Works only on the human's turn; it switches the controller to mode 5 without touching
		// pre_gameMode, so undo or restart go back to the settings mode.
		point_out_button.setOnClickListener(new OnClickListener(){
	  		public void onClick(View view) {
	  			AudioController.playSound(1, false);
	  			if (ctrl.humansTurn()) {
	  				cb.resetHints();
    				gameMode = new GameMode(5);
    				ctrl.setGameMode(gameMode);
	  			}
	  		}
		});
		findViewById(R.id.pgnquit).setOnClickListener(new OnClickListener(){
	  		public void onClick(View view) {
  			AudioController.playSound(1, false);
  			pgn_view.setVisibility(View.INVISIBLE);
  			chess_board.setEnabled(true);
  			back_button.setEnabled(true);
			restart_button.setEnabled(true);
	  		}
		});  
	}
	
	/**
	 * mousePressed gives a move only when a press completes one; a first press that just selects a
	 * square returns null and nothing is sent to the controller.
	 */
	private final void handleClick(MotionEvent e) {
		// This method takes view coordinates as input
		if (ctrl.humansTurn()) {
			int sq = cb.eventToSquare(e);
			final Move m = cb.mousePressed(sq);
			if (m != null)
				ctrl.makeHumanMove(m);
		}
	}
	
	@Override
	protected void onResume() {
		// Builds the wake lock again if onPause or onStop dropped it.
		if (mWakeLock == null) {
	    	mWakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).
				newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ChessGame");

		// Keep the screen on while playing
		mWakeLock.acquire();
		}
		// Zero marks the screen as visible; onPause stores the time it was hidden.
		lastVisibleMillis = 0;
        if (ctrl != null) ctrl.setGuiPaused(false);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		if (mWakeLock != null) {
	    	mWakeLock.release();
	    	mWakeLock = null;
		}
	    if (ctrl != null) ctrl.setGuiPaused(true);
		lastVisibleMillis = System.currentTimeMillis();
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		tracker.stop();
		unbindDrawables(findViewById(R.id.gamelayout));
		System.gc();
		super.onDestroy();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the game as bytes under "gameState", the key that onCreate reads back.
		if (ctrl != null) {
			byte[] data = ctrl.toByteArray();
			outState.putByteArray("gameState", data);
		}
	}
	/**
	 * Reads the settings into clock visibility, names, level, time limits and the game mode. It
	 * must run after initUI and after ctrl exists, since it calls both.
	 */
	public void initMode(){
		// 1 means a game against the computer; any other value is treated as two human players.
		int playernum = settings.getInt(PLAYERNUM, 1);
		rotate = settings.getBoolean(ROTATE, false);
		time = settings.getBoolean(TIME, false);
		if(time == false){
			whiteClock.setVisibility(View.GONE);
			blackClock.setVisibility(View.GONE);
		}
		if(playernum == 1){
			int piece = settings.getInt(PIECES, 1);
			String player1names = settings.getString(NAME, "Player");
    		String player2names = settings.getString(OPPONENT, "Android");
			level = settings.getInt(LEVEL, 1);
			// Minutes become milliseconds: the default of 5 gives 300000. With the clock setting
			// off the limit is 0.
			int timeControl = settings.getInt(INITTIME, 5) * 1000 * 60;
			if(time==false)
				timeControl = 0;
			int movesPerSession = 2;
			int timeIncrement = 0;
			// Levels map to per-move time values of -3, -1, -2, 0, 1000 and 5000. A level outside
			// 1 to 6 leaves the controller's earlier value in place.
			switch(level){
				case 1:
					ctrl.setTimePerMove(-3);
					break;
				case 2:
					ctrl.setTimePerMove(-1);
					break;
				case 3:
					ctrl.setTimePerMove(-2);
					break;
				case 4:
					ctrl.setTimePerMove(0);
					break;
				case 5:
					ctrl.setTimePerMove(1*1000);
					break;
				case 6:
					ctrl.setTimePerMove(5*1000);
					break;
			}
			ctrl.setTimeLimit(timeControl,
		    		movesPerSession, timeIncrement);
			// Piece value 1 gives mode 1, any other value gives mode 2. The two name labels swap
			// in the else branch, so each label stays with its side of the board.
			if(piece == 1){
				gameMode = new GameMode(1);
				player1name.setText(player1names);
				player2name.setText(player2names);
			}
			else{
				gameMode = new GameMode(2);
				player1name.setText(player2names);
				player2name.setText(player1names);
			}
			// Auto-rotation is always off against the computer; two-player games follow the ROTATE
			// setting.
			cb.setAutoRotate(false);
		}
		else{
			int player1_piece = settings.getInt(PLAYER1_PIECE, 1);
			String player1names = settings.getString(PLAYER1, "Player1");
    		String player2names = settings.getString(PLAYER2, "Player2");
			int timeControl = settings.getInt(INITTIME, 5) * 1000 * 60;
			if(time==false)
				timeControl = 0;
			int movesPerSession = 2;
			int timeIncrement = 0;
			ctrl.setTimePerMove(0);
			ctrl.setTimeLimit(timeControl,
		    		movesPerSession, timeIncrement);
			if(player1_piece == 1){
				gameMode = new GameMode(3);
				player1name.setText(player1names);
				player2name.setText(player2names);
			}
			else{
				gameMode = new GameMode(3);
				player1name.setText(player2names);
				player2name.setText(player1names);
			}
			cb.setAutoRotate(rotate);
		}
		// Every new settings load starts unflipped; the exchange button toggles this flag later.
		cb.flipped = false;
    	setBoardFlip();
	}
	/**
	 * Sets fixed text sizes, mutes sound when SOUND is off (default on) and empties the move-list
	 * text before the controller is told that the preferences changed.
	 */
	private final void readPrefs() {
		status.setTextSize(14);
		moveList.setTextSize(18);
		AudioController.setMuteSound(!settings.getBoolean(SOUND, true));
		updateThinkingInfo();
		cb.setColors();
		gameTextListener.clear();
		ctrl.prefsChanged();
	}
	private final void setBoardFlip() {
		cb.setFlipped();
	}
	public void setSelection(int sq) {
		cb.setSelection(sq);
	}

	public void setStatusString(String str) {
		status.setText(str);
	}

	/**
	 * The scroll view jumps to the bottom only when the highlighted move is near the end of the
	 * text (see atEnd), so looking at an early move does not scroll away from it.
	 */
	public void moveListUpdated() {
            moveList.setText(gameTextListener.getSpannableData());
            if (gameTextListener.atEnd()) {
            	moveListScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
	}

	public boolean whiteBasedScores() {
            return mWhiteBasedScores;
	}

	public void setAnimMove(Position sourcePos, Move move, boolean forward) {
		if (move != null) cb.setAnimMove(sourcePos, move, forward);
	}

	public void setPosition(Position pos, String variantInfo,
	                        List<Move> variantMoves) {
		variantStr = variantInfo;
		this.variantMoves = variantMoves;
		cb.setPosition(pos);
		updateThinkingInfo();
	}
	
	/**
	 * Records when the computer last reported progress while busy; 0 means it is idle.
	 */
	public void setThinkingInfo(String pvStr, String bookInfo, List<Move> pvMoves, List<Move> bookMoves) {
		thinkingStr = pvStr;
		this.bookInfoStr = bookInfo;
		this.pvMoves = pvMoves;
		this.bookMoves = bookMoves;
		updateThinkingInfo();
		if(ctrl.computerBusy())
			lastComputationMillis = System.currentTimeMillis();
		else
			lastComputationMillis = 0;
	}

	/**
	 * Picks the arrow moves in rising priority: the engine line when thinking is shown or in
	 * analysis mode, otherwise the book moves, and a variation list of more than one move
	 * overrides both. The result is cut to maxNumArrows before the board gets it.
	 */
	private final void updateThinkingInfo() {
		boolean thinkingEmpty = true;
		String s = "";
		if (mShowThinking || gameMode.analysisMode())
			s = thinkingStr;
		if (s.length() > 0) thinkingEmpty = false;
		if (mShowBookHints && (bookInfoStr.length() > 0)) {
			s = "";
			if (!thinkingEmpty) s += "<br>";
			s += "<b>Book:</b>" + bookInfoStr;
			thinkingEmpty = false;
		}
		if (variantStr.indexOf(' ') >= 0) {
			s = "";
			if (!thinkingEmpty) s += "<br>";
			s += "<b>Var:</b> " + variantStr;
		}
		List<Move> hints = null;
		if (mShowThinking || gameMode.analysisMode()) {
			hints = pvMoves;
		}
		if (hints == null && mShowBookHints) {
			hints = bookMoves;
		}
		if ((variantMoves != null) && (variantMoves.size() > 1)) {
			hints = variantMoves;
		}
		if ((hints != null) && (hints.size() > maxNumArrows)) {
			hints = hints.subList(0, maxNumArrows);
		}
		cb.setMoveHints(hints);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert;
        switch(id)
        {
        	case PROMOTE_DIALOG:
        		final CharSequence[] items = {getString(R.string.queen),
        									  getString(R.string.rook),
        									  getString(R.string.bishop),
        									  getString(R.string.knight)};    		  
        		builder.setTitle(R.string.promote_pawn_to);
        		// The chosen index, 0 for queen through 3 for knight in list order, goes straight
        		// to the controller.
        		builder.setItems(items, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int item) {
        				ctrl.reportPromotePiece(item);
        			}
        		});
        		return builder.create();
            case DIALOG_RESTART_THE_GAME:
            	alert = builder 
                .setTitle(R.string.restart_the_game_title) 
                .setMessage(R.string.restart_the_game_message) 
                .setPositiveButton(R.string.restart_the_game_yes, restartOnClick) 
                .setNegativeButton(R.string.restart_the_game_no, cancelOnClick) 
                .create(); 
                break;
            case DIALOG_EXIT_THE_GAME:
                alert = builder 
                .setTitle(R.string.exit_the_game_title) 
                .setMessage(R.string.exit_the_game_message) 
                .setPositiveButton(R.string.exit_the_game_yes, positiveOnClick) 
                .setNegativeButton(R.string.exit_the_game_no, cancelOnClick) 
                .create(); 
                break;
            default:
            	alert = null;
            	break;
        }
		return alert; 
    }
    /**
     * Plays the click only; the builder's button closes the dialog.
     */
    DialogInterface.OnClickListener cancelOnClick = 
        new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) { 
            	AudioController.playSound(1, false);
            } 
        }; 
    DialogInterface.OnClickListener positiveOnClick = 
        new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) { 
            	AudioController.playSound(1, false);
         		finish(); 
            } 
        }; 
    
    /**
     * Clears the score flags, timeout state and hints, then starts a new game from the settings
     * mode rather than any hint mode in use.
     */
    DialogInterface.OnClickListener restartOnClick = 
        new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) {   
            	AudioController.playSound(1, false);
            	addscore = 0;
            	cb.resetHints();
            	cb.setTimeout(false);
            	ctrl.resetRandomAI();
            	ctrl.newGame(pre_gameMode);
            	ctrl.startGame();
            	undoforwin = false;
            	playerwin = false;	
    			findViewById(R.id.featureview).setVisibility(View.GONE);
            } 
        }; 
        
    /**
     * Shows the result panel and a toast for the outcome. For a player win the bonus by level is
     * 1, 2, 10, 50, 150 or 500. It is added and saved only while undoforwin is false: a level-3
     * win raises a total of 40 to 50 and stores it encrypted.
     */
    public void processWin(int id){    	
    	findViewById(R.id.featureview).setVisibility(View.VISIBLE);
		switch(id){
	    	case PLAYER_WIN_DIALOG:
	    		playerwin = true;
	    		switch(level){
					case 1:
						addscore = 1;
						break;
					case 2:
						addscore = 2;
						break;
					case 3:
						addscore = 10;
						break;
					case 4:
						addscore = 50;
						break;
					case 5:
						addscore = 150;
						break;
					case 6:
						addscore = 500;
						break;
							
	    		}
	    		if(undoforwin == false){
		    		highscore += addscore;			
		    		String hs = RSA.encrypt(String.valueOf(highscore));
		    		settings.edit().putString(HIGHSCORE, hs).commit();
					String msg = "You gain " + addscore + " points for winning a level " + level + " computer.\n" +
							"Your total Score is " + highscore + " points.";			
					Toast.makeText(context, msg,Toast.LENGTH_LONG).show();
					undoforwin = true;
	    		}
				break;
	    	case COMPUTER_WIN_DIALOG:
				String msg = "Computer CheckMate!";			
				Toast.makeText(context, msg,Toast.LENGTH_LONG).show();
	    		break;
	    	case WHITE_WIN_DIALOG:
				msg = "White CheckMate!";			
				Toast.makeText(context, msg,Toast.LENGTH_LONG).show();
				break;
	    	case BLACK_WIN_DIALOG:
				msg = "Black CheckMate!";			
				Toast.makeText(context, msg,Toast.LENGTH_LONG).show();
				break;
	    	case DRAW_DIALOG:
				msg = "Draw Game!";			
				Toast.makeText(context, msg,Toast.LENGTH_LONG).show();
				break;
	    }

    }
    
    /**
     * Runs showDialog through runOnUiThread, so the dialog is shown on the UI thread whatever
     * thread asks for it.
     */
    public void requestPromotePiece() {
		runOnUIThread(new Runnable() {
			public final void run() {
				showDialog(PROMOTE_DIALOG);
			}
		});
	}
	public void reportInvalidMove(Move m) {
		String msg = String.format("Invalid move %s-%s",
					   TextIO.squareToString(m.from),
					   TextIO.squareToString(m.to));
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	public void computerMoveMade() {
	}

	public void runOnUIThread(Runnable runnable) {
		this.runOnUiThread(runnable);
	}
	/**
	 * Rounds up to whole seconds before formatting: 61001 ms gives 62 s, shown as "1:02"; 0 gives
	 * "0:00"; -1500 ms gives -1 s, shown as "-0:01".
	 */
	private final String timeToString(long time) {
		int secs = (int)Math.floor((time + 999) / 1000.0);
		boolean neg = false;
		if (secs < 0) {
			neg = true;
			secs = -secs;
		}
	    int mins = secs / 60;
	    secs -= mins * 60;
	    StringBuilder ret = new StringBuilder();
	    if (neg)
	        ret.append('-');
	    ret.append(mins); ret.append(':');
	    if (secs < 10)
	        ret.append('0');
	    ret.append(secs);
		return ret.toString();
	}

	/**
	 * Negative times are clamped to 0. When both are 0 nothing changes. A zero clock on either
	 * side sets the timeout state, records the winner, posts message 100 and stops the ticking.
	 * Otherwise both clocks are shown and one tick is scheduled nextUpdate ms later; the earlier
	 * removeCallbacks keeps at most one tick pending.
	 */
	public void setRemainingTime(long wTime, long bTime, long nextUpdate) {
		if (wTime < 0) wTime = 0;
		if (bTime < 0) bTime = 0;
		if ((wTime != 0) || (bTime != 0)) {
			if(wTime==0){
				whiteClock.setText(timeToString(0));
			    ctrl.setTimeout(true);
			    cb.setTimeout(true);
			    whitewin = false;
	      	  	mHandler.sendEmptyMessage(100);
	      	  	handlerTimer.removeCallbacks(timerTick);
			}
			else if(bTime==0){
				blackClock.setText(timeToString(0));
			    ctrl.setTimeout(false);
			    cb.setTimeout(true);
				whitewin = true;
	      	  	mHandler.sendEmptyMessage(100);
	      	  	handlerTimer.removeCallbacks(timerTick);
			}
			else{
				whiteClock.setText(timeToString(wTime));
				blackClock.setText(timeToString(bTime));
				handlerTimer.removeCallbacks(timerTick);
				if (nextUpdate > 0) {
					handlerTimer.postDelayed(timerTick, nextUpdate);
				}
			}
			
		}
	}
	/**
	 * Created with the activity on the UI thread, so ticks run there.
	 */
	private Handler handlerTimer = new Handler();
	/**
	 * Asks the controller to refresh the clocks; the next tick is scheduled only from
	 * setRemainingTime.
	 */
	private Runnable timerTick = new Runnable() {
		@Override
		public void run() {
			ctrl.updateRemainingTime();
		}
	};
	
	/**
	 * Scales a width given for a 480-pixel-wide layout: 88 becomes 132 at 720. stretchy does the
	 * same against an 800-pixel height.
	 */
	public int stretchx(int width){
			return screen_width * width / 480;
	}
	public int stretchy(int height){
		return screen_height * height / 800;
	}
	/**
	 * Back is always consumed: it closes the PGN panel if that is open, and otherwise asks to
	 * exit. On short screens the menu key toggles between the button bar and the name bar, and the
	 * key still goes on to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(pgn_view.getVisibility() == View.INVISIBLE)
				showDialog(DIALOG_EXIT_THE_GAME);
			else{
				pgn_view.setVisibility(View.INVISIBLE);
				chess_board.setEnabled(true);
				back_button.setEnabled(true);
				restart_button.setEnabled(true);
			}
		} else{
			if ((keyCode == KeyEvent.KEYCODE_MENU)&&((double)screen_height / screen_width < 1.5)){
				if(buttonlayout.getVisibility() == View.GONE){
					buttonlayout.setVisibility(View.VISIBLE);
					namelayout.setVisibility(View.GONE);
					formenu.setVisibility(View.GONE);
				}
				else{
					buttonlayout.setVisibility(View.GONE);
					namelayout.setVisibility(View.VISIBLE);
					formenu.setVisibility(View.VISIBLE);
				}
			}
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
	public void showMateToast(String gameResult) {
	}
	/**
	 * Stores the winner for popWinWindow and tells the board that a finishing animation is
	 * pending.
	 */
	public void checkWin(boolean white) {
		whitewin = white;
		cb.checkAnimationEnd(true);
	}
	/**
	 * Turns PGN tokens into one styled text block. Variations go on their own lines with an indent
	 * of 15 pixels per nesting level, main-line moves are bold, and each move's character range is
	 * recorded so setCurrent can shade the current move.
	 */
	static class PgnScreenText implements PgnToken.PgnTokenReceiver {
        private static class NodeInfo {
            int l0, l1;	// Start/end char index of move text for node
            NodeInfo(int start, int end) { l0 = start; l1 = end; }
        }
        private SpannableStringBuilder sb;
        /**
         * Type of the previous token; spacing and header handling depend on it. It starts at EOF.
         */
        private int prevType;
        /**
         * Depth of the variation now open; each "(" adds one and each ")" takes one away.
         */
        int nestLevel;
        /**
         * True while nothing has been written on the current line, so spaces and line breaks are
         * not doubled.
         */
        boolean col0;
        GameTree.Node currNode;
        final int indentStep = 15;

        /**
         * Start of the shaded move and the largest start of any move text; atEnd compares the two.
         */
        int currPos;
        int endPos;
        boolean upToDate;

        /**
         * The paragraph now being built: where it starts, its indent level, and whether it holds a
         * main-line move, which makes it bold.
         */
        int paraStart;
        int paraIndent;
        boolean paraBold;
        /**
         * Set by ")" so the line break waits until the next token; a following ")" stays on the
         * same line.
         */
        boolean pendingNewLine;

        PGNOptions options;

        BackgroundColorSpan bgSpan;

        /**
         * Maps each game-tree node to the characters of its move, for highlighting.
         */
        HashMap<GameTree.Node, NodeInfo> nodeToCharPos;

        PgnScreenText(PGNOptions options) {
            sb = new SpannableStringBuilder();
            prevType = PgnToken.EOF;
            nestLevel = 0;
            col0 = true;
            currPos = endPos = 0;
            bgSpan = new BackgroundColorSpan(Color.GRAY);
            upToDate = false;
            paraStart = 0;
            paraIndent = 0;
            paraBold = false;
            pendingNewLine = false;
            nodeToCharPos = new HashMap<GameTree.Node, NodeInfo>();
            this.options = options;
        }
        public final SpannableStringBuilder getSpannableData() {
            return sb;
        }
        /**
         * Counts as at the end when the current move starts within 10 characters of the last move:
         * endPos 200 and currPos 190 give true.
         */
        public final boolean atEnd() {
            return currPos >= endPos - 10;
        }
        public boolean isUpToDate() {
            return upToDate;
        }
        /**
         * Does nothing but set col0 when already at line start, so repeated calls add no blank
         * lines. Otherwise it applies the indent (level 2 gives 30 pixels) and bold spans to the
         * finished paragraph, then starts the next one at the current nesting level.
         */
        private final void newLine() {
            if (!col0) {
                if (paraIndent > 0) {
                    int paraEnd = sb.length();
                    int indent = paraIndent * indentStep;
                    sb.setSpan(new LeadingMarginSpan.Standard(indent),
                               paraStart, paraEnd,
                               Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (paraBold) {
                    int paraEnd = sb.length();
                    sb.setSpan(new StyleSpan(Typeface.BOLD),
                               paraStart, paraEnd,
                               Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                sb.append('\n');
                paraStart = sb.length();
                paraIndent = nestLevel;
                paraBold = false;
            }
            col0 = true;
        }
        public void processToken(GameTree.Node node, int type, String token) {
            // After a header closes (RIGHT_BRACKET), if no further header opens (LEFT_BRACKET),
            // the headers either end with a line break or are wiped from the buffer when header
            // display is off.
            if ((prevType == PgnToken.RIGHT_BRACKET) && (type != PgnToken.LEFT_BRACKET)) {
                if (options.view.headers) {
                    col0 = false;
                    newLine();
                } else {
                    sb.clear();
                    paraBold = false;
                }
            }
            // The line break owed after ")" is written before any token except another ")".
            if (pendingNewLine && (type != PgnToken.RIGHT_PAREN)) {
                newLine();
                pendingNewLine = false;
            }
            switch (type) {
            case PgnToken.STRING:
                sb.append(" \"");
                sb.append(token);
                sb.append('"');
                break;
            case PgnToken.INTEGER:
                // A number gets a leading space unless it follows "(", a closed header or a line
                // start.
                if ((prevType != PgnToken.LEFT_PAREN) &&
                    (prevType != PgnToken.RIGHT_BRACKET) &&
                    !col0)
                    sb.append(' ');
                sb.append(token);
                col0 = false;
                break;
            case PgnToken.PERIOD:
                sb.append('.');
                col0 = false;
                break;
            case PgnToken.ASTERISK:
                sb.append(" *");
                col0 = false;
                break;
            case PgnToken.LEFT_BRACKET:
                sb.append('[');
                col0 = false;
                break;
            case PgnToken.RIGHT_BRACKET:
                sb.append("]\n");
                col0 = false;
                break;
            // The variation opens on a new line one level deeper. If the line is still empty,
            // newLine does nothing, so the open paragraph's indent is raised by hand instead: from
            // the main line this gives 15 pixels.
            case PgnToken.LEFT_PAREN:
                nestLevel++;
                if (col0)
                    paraIndent++;
                newLine();
                sb.append('(');
                col0 = false;
                break;
            case PgnToken.RIGHT_PAREN:
                sb.append(')');
                nestLevel--;
                pendingNewLine = true;
                break;
            // The token is a numeric annotation code, turned into its display text by nagStr.
            case PgnToken.NAG:
                sb.append(GameTree.Node.nagStr(Integer.parseInt(token)));
                col0 = false;
                break;
            // The space rule matches the one for numbers, but after "[" or "]" rather than "(".
            // endPos keeps the furthest move start, and a move at depth 0 makes its paragraph
            // bold.
            case PgnToken.SYMBOL: {
                // Move text; remember its position for highlighting
                if ((prevType != PgnToken.RIGHT_BRACKET) &&
                    (prevType != PgnToken.LEFT_BRACKET) &&
                    !col0)
                    sb.append(' ');
                int l0 = sb.length();
                sb.append(token);
                int l1 = sb.length();
                nodeToCharPos.put(node, new NodeInfo(l0, l1));
                if (endPos < l0) endPos = l0;
                col0 = false;
                if (nestLevel == 0)
                    paraBold = true;
                break;
            }
            // Outside variations a comment gets its own line one indent step in, made by raising
            // nestLevel around newLine, and the line is closed after it. Inside a variation it
            // stays inline. Runs of whitespace shrink to one space.
            case PgnToken.COMMENT: {
                if (prevType != PgnToken.RIGHT_BRACKET) {
                    if (nestLevel == 0) {
                        nestLevel++;
                        newLine();
                        nestLevel--;
                    } else if ((prevType != PgnToken.LEFT_PAREN) && !col0) {
                        sb.append(' ');
                    }
                }
                sb.append(token.replaceAll("[ \t\r\n]+", " ").trim());
                col0 = false;
                if (nestLevel == 0)
                    newLine();
                break;
            }
            case PgnToken.EOF:
                newLine();
                // EOF marks the end of the token stream. The constructor and clear start
                // prevType at EOF too, so a fresh stream begins as if after an end.
                upToDate = true;
                break;
            }
            prevType = type;
        }

        /**
         * Brings every field back to the constructor's state, so a new token stream starts from an
         * empty text block with an empty node map.
         */
        public void clear() {
            sb.clear();
            prevType = PgnToken.EOF;
            nestLevel = 0;
            col0 = true;
            currNode = null;
            currPos = endPos = 0;
            nodeToCharPos.clear();
            paraStart = 0;
            paraIndent = 0;
            paraBold = false;
            pendingNewLine = false;
            upToDate = false;
        }
        /**
         * Moves the shading to the given node's characters, using theme color 6. A node with no
         * recorded move gets no shading and leaves currPos unchanged, but it still becomes
         * currNode.
         */
        public void setCurrent(GameTree.Node node) {
            sb.removeSpan(bgSpan);
            NodeInfo ni = nodeToCharPos.get(node);
            if (ni != null) {
                int color = ColorTheme.instance().getColor(6);
                bgSpan = new BackgroundColorSpan(color);
                sb.setSpan(bgSpan, ni.l0, ni.l1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                currPos = ni.l0;
            }
            currNode = node;
        }

    }
	/**
	 * Walks the view tree depth first, detaching background drawable callbacks and then removing
	 * each group's children, so the views can be freed after destroy.
	 */
	private void unbindDrawables(View view){
		if(view!=null){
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
  	/**
  	 * Only message 100, sent on a timeout and available to the board view, is handled; any other
  	 * code is ignored.
  	 */
  	Handler mHandler = new Handler(){
  		@Override
  		public void handleMessage(Message msg){
			switch(msg.what){
				case 100:
			  		  popWinWindow();
					  break;
  			}
  		}
  	};
  	/**
  	 * Since && binds tighter than ||, each test is an OR of two complete cases. With only white
  	 * human, a white win is the player's win and a black win is the computer's; with only black
  	 * human the cases are mirrored. With both human the winner's color is shown, and with neither
  	 * it is a draw. The board's animation flag is then cleared.
  	 */
  	public void popWinWindow(){
          	  	if(pre_gameMode.playerWhite() && !pre_gameMode.playerBlack() && whitewin || 
          	  			pre_gameMode.playerBlack() && !pre_gameMode.playerWhite() && !whitewin){
              		processWin(PLAYER_WIN_DIALOG);
          	  	}
          	  	else if(pre_gameMode.playerWhite() && !pre_gameMode.playerBlack() && !whitewin || 
              	  			pre_gameMode.playerBlack() && !pre_gameMode.playerWhite() && whitewin){
          	  		processWin(COMPUTER_WIN_DIALOG);
              	  	}
          	  	else if(pre_gameMode.playerWhite() && pre_gameMode.playerBlack() && whitewin){
          	  		processWin(WHITE_WIN_DIALOG);
              	  	}
          	  	else if(pre_gameMode.playerWhite() && pre_gameMode.playerBlack() && !whitewin){
          	  		processWin(BLACK_WIN_DIALOG);
              	  	}
          	  	else 
          	  		processWin(DRAW_DIALOG);
          	  	cb.checkAnimationEnd(false);
  	}
}
