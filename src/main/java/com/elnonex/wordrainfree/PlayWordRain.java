/*
 * Runs a falling-letter word game in one activity. Letters drop one or two at a time into a
 * seven-column play area. When the landed letters hold a four-letter word from a bundled list,
 * that word and the row below it are cleared, the letters above drop, and the score grows. Startup
 * goes through onCreate and, once Eula.show agrees, onEulaAgreedTo and init; the start button
 * leads to startGame and moveLetter, whose background thread drives the fall by posting view work
 * to a Handler. That thread, the button handlers and the UI thread share state through static
 * fields, the play area's tag map and each letter view's dataHash map, while best scores per level
 * persist in SharedPreferences.
 */
package com.elnonex.wordrainfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Game state lives mostly in static fields, so it outlives a single activity instance and is read
 * by the block thread, the posted step runnables and the button handlers alike. init and startGame
 * reset only part of it.
 */
public class PlayWordRain extends Activity  {

    static final String TAG = "PlayWordRain";
    
    private Vibrator vibrator;
    /**
     * There is one pool for the whole process. init releases the previous pool before building a
     * new one, so the ids in soundPoolMap are valid only for the current pool.
     */
    static SoundPool soundPool;
    /**
     * Maps the SOUND_ constants below to the ids that SoundPool.load returned; playSound looks the
     * id up here.
     */
    static HashMap<Integer, Integer> soundPoolMap;
    /**
     * Keys into soundPoolMap, passed as the first argument of playSound.
     */
    public static final int SOUND_BLIP = 1;
    public static final int SOUND_CREAK = 2;
    public static final int SOUND_EXPLOSION = 3;
    public static final int SOUND_LASER_DELETE = 4;
    public static final int SOUND_BUTTON_CLICK = 5;
    ProgressBar blueProgressBar;
    ProgressBar redProgressBar;
    ProgressBar greenProgressBar;
    ProgressBar yellowProgressBar;
    ImageView center;
    ImageView q1;
    ImageView q2;
    ImageView q3;
    ImageView q4;
    ImageButton submitButton;
    ImageButton clearButton;
    TextView wordText;
    TextView wordList;
    String wordListString = "";

    
    
    
    // Default letter size until it is read from the layout
    static int imageHeight = 43;
    /**
     * Pixel width of one column. moveLetter refreshes it from the a2button view, and every column
     * index in the code is a left margin divided by this value, e.g. margin 123 / 41 = column 3.
     */
    static int imageWidth = 41;
    //
    static int x = 0;
    /**
     * Left margin of a pair's second letter; the block loop always sets it one column to the right
     * of x.
     */
    static int x2 = 0;
    static int steps = 0;
    /**
     * Set by a step runnable when a letter touches another within its first nine steps. The block
     * loop then records the score and shows the game-over dialog.
     */
    static boolean gameFinished = false;
    /**
     * True while a game is in progress. Clearing it makes the block loop stop at its next check,
     * and it selects which options menu is built.
     */
    static boolean gameOn = false;
    /**
     * Set when the player quits through the Back dialog. The game-over OK handler rebuilds the
     * start screen only when this is false.
     */
    static boolean gameResumable = false;
    /**
     * isValidWord rejects every word unless this is true.
     */
    static boolean centerClicked = false;    
    static boolean square1topClicked = false;
    static boolean square1bottomClicked = false; 
    static boolean square2topClicked = false;
    static boolean square2bottomClicked = false; 
    static boolean square3topClicked = false;
    static boolean square3bottomClicked = false; 
    static boolean square4topClicked = false;
    static boolean square4bottomClicked = false; 
    /**
     * These let isValidWord show a special message only for the first valid word of six, seven or
     * eight letters; init clears them.
     */
    static boolean firstSixLetterWordFound = false;
    static boolean firstSevenLetterWordFound = false;
    static boolean firstEightLetterWordFound = false;
    static boolean wordDiscovered = false;
    
    boolean hiscoresShown = true; // per activity, so a finished one's pending refreshes leave this one's alone
    /**
     * Letter bitmaps in imageIds order, so index n shows letters[n]; getLetter returns indexes
     * into both.
     */
    static Vector<Drawable> letterImages;
    static int letterToShow1;
    static int letterToShow2;
    /**
     * Drawables for a to z in alphabetical order; onEulaAgreedTo decodes them in this order into
     * letterImages.
     */
    static int[] imageIds = {
    	R.drawable.abutton64x64,R.drawable.bbutton64x64,
    	R.drawable.cbutton64x64,R.drawable.dbutton64x64,
    	R.drawable.ebutton64x64,R.drawable.fbutton64x64,
    	R.drawable.gbutton64x64,R.drawable.hbutton64x64,
    	R.drawable.ibutton64x64,R.drawable.jbutton64x64,
    	R.drawable.kbutton64x64,R.drawable.lbutton64x64,
    	R.drawable.mbutton64x64,R.drawable.nbutton64x64,
    	R.drawable.obutton64x64,R.drawable.pbutton64x64,
    	R.drawable.qbutton64x64,R.drawable.rbutton64x64,
    	R.drawable.sbutton64x64,R.drawable.tbutton64x64,
    	R.drawable.ubutton64x64,R.drawable.vbutton64x64,
    	R.drawable.wbutton64x64,R.drawable.xbutton64x64,
    	R.drawable.ybutton64x64,R.drawable.zbutton64x64
    	};
    
    /**
     * Ids of the eight row marker views, from top to bottom; getRow reads the same views by id to
     * map a y position to a row.
     */
    static int refLetters[] = {
    	R.id.rowone,R.id.rowtwo,R.id.rowthree,
    		R.id.rowfour,R.id.rowfive,R.id.rowsix,
    		R.id.rowseven,R.id.roweight
    		};
    /**
     * Index-aligned with imageIds and letterImages. A letter view's dataHash stores letters[index]
     * under the key letter, which the word scan reads.
     */
    static char[] letters = {
    	'a','b','c',
    	'd','e','f',
    	'g','h','i',
    	'j','k','l',
    	'm','n','o',
    	'p','q','r',
    	's','t','u',
    	'v','w','x',
    	'y','z' 	
    };
    static boolean animationFinished = true;
    /**
     * intersecting1 and intersecting2 tell whether the first and second letter of the current
     * block have landed. The block loop resets all three before each block, and a block is done
     * when a single letter lands or both halves of a pair have landed.
     */
    static boolean intersecting = false;
    static boolean intersecting1 = false;
    static boolean intersecting2 = false;
    /**
     * Kind of the current block: 1 means a pair of letters side by side, and any other value means
     * a single letter. The block loop draws it from 0 to 4 and turns a pair into a single once
     * either half lands.
     */
    static int blockType = 0;
    /**
     * Multiplier on the step delay, from 1 to 5: each step sleeps speed * difficulty ms, so 5 is
     * the slowest. Menu level 1 stores 5 and level 5 stores 1, and the score list index is 5 -
     * difficulty.
     */
    static int difficulty = 3;
    /**
     * Base step delay in ms. The block loop lowers it by one per block down to a floor of 50.
     * Tapping a falling letter sets it to 20, which lasts only for that block because the loop
     * restores the earlier value first.
     */
    static int speed = 100;
    /**
     * Running score, zeroed in startGame; each letter removal adds letterpoints on the UI thread.
     */
    static int score = 0;
    /**
     * Best score stored for the current level when the game ended; it is compared again when the
     * game-over message is built.
     */
    static int oldScoreForLevel = 0;
    /**
     * Points per removed letter: a four-letter word plus three letters in the row below gives 7 *
     * 50 = 350.
     */
    static int letterpoints = 50;
    /**
     * Number of columns. The right button moves a block only while its right edge stays inside
     * maxColumn * imageWidth.
     */
    static int maxColumn = 7;
    
    /**
     * Gate for the block loop and the step waits, which spin while it is false. Pausing the
     * activity, the Back dialog and an open in-game menu clear it; resuming, the dialog buttons
     * and menu choices set it again.
     */
    private static volatile boolean mGameIsRunning = false;
    /**
     * When true, the block loop waits on mPauseLock after its main loop ends; waiting requires
     * holding the lock.
     */
    private static boolean mPaused = false;
    /**
     * The most recent step runnable. The block loop keeps it so it can wait until its message has
     * run, and so that init and the Back handler can reach it.
     */
    static Thread stepThread = null;
    /**
     * Thread running moveLetter's block loop. init interrupts and joins it so that two loops do
     * not run together after a restart.
     */
    static Thread blockLoopThread = null;
    
    /**
     * Created on the thread that calls init, normally the UI thread, so step runnables posted to
     * it touch views there.
     */
    private Handler handler;
	private static Object mPauseLock = new Object();
    
    
    
    /**
     * Drives the periodic switch between the intro text and the best scores; there is one instance
     * per activity.
     */
    private HiscoreHandler mHiscoreHandler = new HiscoreHandler();
    
    
    /**
     * Set by the left and right buttons, then read and cleared by the next step runnable, which
     * decides whether to check the sideways move and possibly undo it.
     */
    static int lastMove = 0;
    /**
     * Pixel shift for one column, +imageWidth or -imageWidth, set when the block loop starts; a
     * zero value is replaced with the default before use.
     */
    static int rightMove = 0;
    static int leftMove = 0;
    static boolean vibrateOn = true;
    static boolean soundsOn = true;
    /**
     * SharedPreferences file holding difficulty, soundsOn, vibrateOn and 25 keys
     * hiscore<level>-<rank>, with level and rank each from 1 to 5.
     */
    public static final String PREFS_NAME = "WordRainPrefs";
    String[]fourLetterWordsArray;
    String[]fiveLetterWordsArray;
    String[]sixLetterWordsArray;
    String[]sevenLetterWordsArray;
    String[]eightLetterWordsArray;
    String[]threeLetterWordsArray;
    static ArrayAdapter<CharSequence> threeLetterWordsAdapter;
    /**
     * Loaded on a background thread in init and read by the block thread, hence volatile.
     * startGame spins until it is non-null, and the word scan searches it.
     */
    static volatile ArrayAdapter<CharSequence> fourLetterWordsAdapter;
    /**
     * isValidWord and the instance findValidWords consult these lists, so the lists must be loaded
     * before those methods run.
     */
    ArrayAdapter<CharSequence> fiveLetterWordsAdapter;
    ArrayAdapter<CharSequence> sixLetterWordsAdapter;
    ArrayAdapter<CharSequence> sevenLetterWordsAdapter;
    ArrayAdapter<CharSequence> eightLetterWordsAdapter;
    ArrayAdapter<CharSequence> nineLetterWordsAdapter;
    TextView tRandom;
    String[] choices;
    /**
     * Nine-letter word chosen by getWord; the instance findValidWords accepts only words whose
     * letters all occur in it.
     */
    CharSequence hiddenWord = "";
    /**
     * The letters of hiddenWord, shuffled and uppercased. Its first letter must appear in every
     * word that the instance findValidWords accepts.
     */
    CharSequence randomizedWord = "";
    /**
     * Board row whose nine numbers mapWord ties to the letters of hiddenWord.
     */
    int wordLine;
    int discoveredWordCount = 0;
    Button helpButton;
    Button startGameButton;
    Button gameOverButton;
    Button resumeGameButton;
    Button wordButton;
    /**
     * Maps a board number from 1 to 9 to a letter of hiddenWord. mapWord fills it, and
     * buildSudokuBoard and getNumberForLetter read it.
     */
    Hashtable<Integer, Character> numbersToLetters;
    int progress = 0;
    TableLayout sudokuBoard;
    int progressPoints = 0;
    /**
     * Nine-by-nine board in row-major order: the cell at row r, column c sits at r * 9 + c, and 0
     * means populateCell has not filled it yet.
     */
    int[] cell;
    int popupline;
    TextView tCounter;
    TextView tGameTitle;
    TextView tHiScores;
    TextView tHiScoreTitle;
    int lastChoice = 0;
    protected Dialog selectionDialog = null;
    /**
     * Random order of 1 to 9 built by populateCell; each call assigns a new array, including
     * nested recursive calls.
     */
    int[] numbers;
    int iCounter = 0;
    int iHiscoreCounter = 0;
    TableRow tr;
    /**
     * Copy of cell in which hidden positions hold -1, written by hideFields.
     */
    int[] visibleGrid;
    /**
     * Delay in ms between switches of the start screen from intro text to best scores and back.
     */
    long hiScoreRefresh = 6500;
    
    /**
     * Five lists, one per level index from 0 to 4, each with the best score first; savePreferences
     * and onStop write the first five entries of each list.
     */
    Vector<Vector<Integer>> vHiScores;

    Dialog gameOver;
    
    /**
     * Codes stored in lastMove, so the next step knows which shift to undo if the moved block
     * overlaps a landed letter.
     */
    final int leftClickMove = 1;
    final int rightClickMove = 2;
    final int flipClickMove = 3;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Eula.show decides whether setup continues now. When it returns false nothing below runs
        // and vHiScores stays null, which onStop checks.
        if (Eula.show(this)==true) {
        	// User has agreed to EULA, then do the rest
        	onEulaAgreedTo();
        }
    }

    
    /**
     * Loads settings and best scores, decodes the letter images and builds the start screen.
     * startGame, the word scan and onStop all read what it creates.
     */
    public void onEulaAgreedTo()
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        difficulty = settings.getInt("difficulty", 3);
        soundsOn = settings.getBoolean("soundsOn", true);
        vibrateOn = settings.getBoolean("vibrateOn", true);    
        vHiScores = new Vector<Vector<Integer>>(5);
        // Keys are hiscore<level>-<rank> with both parts from 1 to 5, so hiscore2-1 lands in
        // vHiScores[1][0]; missing keys read as 0.
        for (int j=1;j<6;j++) {
        	Vector<Integer> levelHiscores = new Vector<Integer>(5);
            vHiScores.add(levelHiscores);
            for (int i = 1; i<6 ; i++)
        	{
        	levelHiscores.add(settings.getInt("hiscore"+j+"-"+i, 0));
        	}
        }
    	letterImages = new Vector<Drawable>();
        // Decoded in imageIds order, so letterImages index n shows letters[n].
        for (int imageid : imageIds) {
		Bitmap rawBitmap = BitmapFactory.decodeResource(getResources(), imageid);
		letterImages.add(new BitmapDrawable(rawBitmap));
        }
		// Here we set the player starting defaults
		gameResumable = false;
		gameOn = false;
		wordDiscovered = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);                  
        setContentView(R.layout.main);                
    
        // Board arrays for the 81 cells used by the grid helpers, indexed r * 9 + c.
        cell = new int[81];
        choices = new String[81];
        visibleGrid = new int[81];
        
		loadPreferences();
		init();
		// Replaces the Handler built in init; both are created on this thread.
		handler = new Handler();
	}
	
	/**
	 * Stores the raw multiplier without a range check; the level menu passes values from 5 down to
	 * 1.
	 */
	public void setDifficulty(int diff) {
		difficulty = diff;
		
	}
	
	/**
	 * Stops any running game and resets the start screen. Both game threads are interrupted and
	 * joined, the sounds are reloaded and the start button is wired. It also schedules the
	 * best-score cycle and reloads the four-letter list in the background. startGame, the Back
	 * handler and the game-over handler call it.
	 */
	public void init() {
		handler = null;
		if (stepThread != null) {
			Thread tmp = stepThread;
			stepThread = null;
			tmp.interrupt();
			try {
				tmp.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// join blocks until the interrupted block loop has ended; that loop returns from any of
		// its sleeps when interrupted.
		if (blockLoopThread != null) {
			Thread tmp = blockLoopThread;
			blockLoopThread = null;
			tmp.interrupt();
			try {
				tmp.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		handler = new Handler();
       	vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE); 
        // Create a SoundPool and load the game sounds, releasing the last game's pool.
        if (soundPool != null) soundPool.release();
        // Up to four sounds play at once on the music stream, whose volume playSound reads.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new HashMap<Integer, Integer>();
        soundPoolMap.put(SOUND_BLIP, soundPool.load(this, R.raw.button3, 1));
        soundPoolMap.put(SOUND_CREAK, soundPool.load(this, R.raw.doorsqueak1, 1));
        soundPoolMap.put(SOUND_EXPLOSION, soundPool.load(this, R.raw.explosionandrumble, 1));
        soundPoolMap.put(SOUND_LASER_DELETE, soundPool.load(this, R.raw.deletelaser18, 1));
        soundPoolMap.put(SOUND_BUTTON_CLICK, soundPool.load(this, R.raw.buttonclick16, 1));
        startGameButton = (Button) findViewById(R.id.startgame);
        // Starting a game clears gameFinished and sets gameOn before calling startGame, which sets
        // gameOn again after its own init.
        startGameButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			vibrate();
			gameOn = true;
			gameFinished = false;
			wordDiscovered = false;
			startGame(false);
		}
		});
        tHiScores = (TextView) findViewById(R.id.hiscores1);
        tHiScores.setVisibility(View.GONE);
        tHiScoreTitle = (TextView) findViewById(R.id.hiscoretitle);
        tHiScoreTitle.setVisibility(View.GONE);
        hiscoresShown = false; // the intro shows now, so the first refresh brings the best scores
        handler=new Handler();
        // First switch of the start screen comes after 5 s. updateHiscores then reschedules itself
        // every hiScoreRefresh ms through mHiscoreHandler while no game runs.
        handler.postDelayed(new Runnable() {
        	  public void run() {
              	updateHiscores();
              }
        }, 5000);
        
        // Reads the four-letter list off the UI thread; startGame waits for the static field to
        // become non-null before play starts.
        Thread readThread1 = new Thread(new Runnable() {
            public void run() {
            	fourLetterWordsAdapter = ArrayAdapter.createFromResource(
        				PlayWordRain.this, R.array.fourletterwords,
        				android.R.layout.simple_spinner_dropdown_item);        
            }
        });
        readThread1.start();
		firstSixLetterWordFound = false;
    	firstSevenLetterWordFound = false;
    	firstEightLetterWordFound = false;
        
        // Removes letter views left over from a previous game; only letter views carry a dataHash
        // tag.
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.gamescreen);        
		if (rl != null) {
	    	for (int z=0; z<rl.getChildCount(); z++) {
	    		ImageView iv1;
				// A failed cast means the child is not an ImageView, and it is skipped.
				try {
					iv1 = (ImageView) rl.getChildAt(z);
				} catch (Exception e1) {
					// N/A Child is a View probably - ignore.
					continue;
				}
				if (iv1.getTag(R.id.dataHash) != null) {
					rl.removeView(iv1);
				}
	    	}
		}        
        // Stays false until moveLetter opens the gate for the next game.
        mGameIsRunning = false;
    }




	/**
	 * Switches to the game view, applies progressPoints, then calls startGame, which rebuilds the
	 * screens and resets the score.
	 */
	public void resumeGame() {	 
		setContentView(R.layout.gameview);
		getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		updateProgressBar(progressPoints,false);
		gameEnded(true);
		startGame(true);
	}





    /**
     * Builds a new game. init on the main layout stops old threads and resets state; then the game
     * view is shown, the score is zeroed, the reference and row marker views are hidden, and
     * moveLetter starts the block thread.
     */
    public void startGame(boolean resume) {        	
    	setContentView(R.layout.main);
    	init();
		// Spins until init's background load has stored the four-letter list; from the second game
		// on the field is already set, so this passes at once.
		while( fourLetterWordsAdapter == null ) {}
        gameOn = true;
        setContentView(R.layout.gameview);    	
    	discoveredWordCount = 0;
    	score = 0;

    	ImageView abutton = (ImageView) findViewById(R.id.a2button);
    	// Right after setContentView the view has not been measured and reports 0; moveLetter and
    	// the block loop read the size again later.
    	imageHeight =  abutton.getHeight();
										       
		// The reference and row marker views stay in the layout, invisible, because their sizes
		// and positions drive the column widths and getRow.
		ImageView vwr = (ImageView) findViewById(R.id.a2button);
		vwr.setVisibility(View.INVISIBLE);
		vwr = (ImageView) findViewById(R.id.abutton);
		vwr.setVisibility(View.INVISIBLE);
		vwr = (ImageView) findViewById(R.id.zbutton);
		vwr.setVisibility(View.INVISIBLE);
		vwr = (ImageView) findViewById(R.id.zz2button);
		vwr.setVisibility(View.INVISIBLE);
		vwr = (ImageView) findViewById(R.id.z1button);
		vwr.setVisibility(View.INVISIBLE);
		vwr = (ImageView) findViewById(R.id.z2button);
		vwr.setVisibility(View.INVISIBLE);
		vwr = (ImageView) findViewById(R.id.z3button);
		vwr.setVisibility(View.INVISIBLE);
		vwr = (ImageView) findViewById(R.id.z4button);
		vwr.setVisibility(View.INVISIBLE);
		vwr = (ImageView) findViewById(R.id.z5button);
		vwr.setVisibility(View.INVISIBLE);
		vwr = (ImageView) findViewById(R.id.z6button);
		vwr.setVisibility(View.INVISIBLE);
		vwr = (ImageView) findViewById(R.id.z7button);
		vwr.setVisibility(View.INVISIBLE);
		vwr = (ImageView) findViewById(R.id.z8button);
		vwr.setVisibility(View.INVISIBLE);
		
		
		vwr = (ImageView) findViewById(R.id.rowone);		
		vwr.setVisibility(View.INVISIBLE);
		vwr = (ImageView) findViewById(R.id.rowtwo);
		vwr.setVisibility(View.INVISIBLE);
		vwr = (ImageView) findViewById(R.id.rowthree);
		vwr.setVisibility(View.INVISIBLE);
		vwr = (ImageView) findViewById(R.id.rowfour);
		vwr.setVisibility(View.INVISIBLE);
		vwr = (ImageView) findViewById(R.id.rowfive);
		vwr.setVisibility(View.INVISIBLE);
		vwr = (ImageView) findViewById(R.id.rowsix);
		vwr.setVisibility(View.INVISIBLE);
		vwr = (ImageView) findViewById(R.id.rowseven);
		vwr.setVisibility(View.INVISIBLE);
		vwr = (ImageView) findViewById(R.id.roweight);
		vwr.setVisibility(View.INVISIBLE);	    		
	    // Start the falling blocks.
	    Random generator1	= new Random(Calendar.getInstance().getTimeInMillis());
	    RelativeLayout rl = (RelativeLayout) findViewById(R.id.gamescreen);
	    if (rl.getTag() != null) {
	    	rl.setTag(null);
	    }
	    rl.invalidate();
	    // Single pass: the column and delay picked here are passed to moveLetter, whose block loop
	    // draws its own column for each block.
	    int numberOfBlocks = 1;
	    int lastx1 = 0;
	    int lastx2 = 4;
	    int lastx3 = 7;
	    int x1 = 0;
	    for (int j=0;j<numberOfBlocks;j++) {
		    // Rerolls until x1 differs from the three previous picks; since lastx1 and x1 both
		    // start at 0, at least one draw happens. The values 4 and 7 are compared with pixel
		    // positions that are multiples of imageWidth.
		    while (lastx1 == x1 || lastx2 == x1 || lastx3 == x1) {
		    	x1 = generator1.nextInt(7) * imageWidth;
		    }
		    lastx3 = lastx2;
		    lastx2 = lastx1;
			lastx1 = x1;
		    // For j = 0 this is nextInt(1000), a value from 0 to 999.
		    int delay = generator1.nextInt((j)*2000+1000);
			int letterToShow = generator1.nextInt(2);
	        moveLetter(delay,letterToShow, j, x1, this.getCurrentFocus());	
	    }
    }

    /**
     * Checks a player's word and shows a toast with the outcome. The center letter must have been
     * used, the word needs at least four letters, it must not already be in the wordList text, and
     * it must appear in the list for its length. Words longer than nine letters reach the final
     * rejection.
     */
    public boolean isValidWord(String mWord) {
    	// Special rule: Make sure word contains atleast one letter from center
    	if (centerClicked == false) {
    		Toast.makeText(this, getString(R.string.letterincentermustbeincluded), Toast.LENGTH_SHORT).show();
    		return false;
    	}
    	String tmpWord;
    	
    	if (mWord.length() >= 4) {      	
    	    // make sure word isnt already found
    		String tmpWords = wordList.getText().toString();
    		// Compared in lowercase, so the words in wordList match only if they are stored in
    		// lowercase.
    		tmpWord = mWord.toLowerCase();
    		// Found words sit in wordList separated by single spaces, so splitting on one space
    		// yields each word for an exact comparison.
    		String[] wordStringArray = tmpWords.split(" ");
    		for (int i=0;i<wordStringArray.length;i++) {
    			if (wordStringArray[i].contentEquals(tmpWord)) {
    	    		Toast.makeText(this, getString(R.string.wordexists), Toast.LENGTH_SHORT).show();
    				return false;
    			}
    		}
        	if (mWord.length() == 4) {    	
        		// getPosition returns -1 when the item is absent, so any index from 0 up counts as
        		// found.
        		if	( fourLetterWordsAdapter.getPosition(mWord.toLowerCase() ) >= 0 ) {    		
    	    		Toast.makeText(this, getString(R.string.wordisvalid), Toast.LENGTH_SHORT).show();
    				return true;
        		}
        		else {
    	    		Toast.makeText(this, getString(R.string.wordisnotvalid), Toast.LENGTH_SHORT).show();
    				return false;
        		}
        	} else if (mWord.length() == 5) {    	
        		if	(fiveLetterWordsAdapter.getPosition(mWord.toLowerCase() ) >= 0 ) {    		
    	    		Toast.makeText(this, getString(R.string.wordisvalid), Toast.LENGTH_SHORT).show();
    				return true;
        		}
        		else {
    	    		Toast.makeText(this, getString(R.string.wordisnotvalid), Toast.LENGTH_SHORT).show();
    				return false;
        		}
        	} else if (mWord.length() == 6) {    	
        		if	( sixLetterWordsAdapter.getPosition(mWord.toLowerCase() ) >= 0 ) {
	            	if (firstSixLetterWordFound == false) {
	    	    		Toast.makeText(this, getString(R.string.firstsixletterword), Toast.LENGTH_SHORT).show();
	            		firstSixLetterWordFound = true;
	            	} else {
	    	    		Toast.makeText(this, getString(R.string.wordisvalid), Toast.LENGTH_SHORT).show();
	            	}
    				return true;
        		}
        		else {
    	    		Toast.makeText(this, getString(R.string.wordisnotvalid), Toast.LENGTH_SHORT).show();
    				return false;
        		}
        	} else if (mWord.length() == 7) {    	
	            if (sevenLetterWordsAdapter.getPosition(mWord.toLowerCase() ) >= 0 ) {
	            	if (firstSevenLetterWordFound == false) {
	    	    		Toast.makeText(this, getString(R.string.firstsevenletterword), Toast.LENGTH_SHORT).show();
	            		firstSevenLetterWordFound = true;
	            	} else {
	    	    		Toast.makeText(this, getString(R.string.wordisvalid), Toast.LENGTH_SHORT).show();
	            	}
	            	
    				return true;
	            } else {
    	    		Toast.makeText(this, getString(R.string.wordisnotvalid), Toast.LENGTH_SHORT).show();
    				return false;
	            }
        	} else if (mWord.length() == 8) {   
	            if		(eightLetterWordsAdapter.getPosition(mWord.toLowerCase()) >= 0) {
	            	if (firstEightLetterWordFound == false) {
	    	    		Toast.makeText(this, getString(R.string.firsteightletterword), Toast.LENGTH_SHORT).show();
	            		firstEightLetterWordFound = true;
	            	} else {
	    	    		Toast.makeText(this, getString(R.string.wordisvalid), Toast.LENGTH_SHORT).show();
	            	}

    				return true;
	            }
	            else {
    	    		Toast.makeText(this, getString(R.string.wordisnotvalid), Toast.LENGTH_SHORT).show();
    				return false;	            	
	            }
        	} else if (mWord.length() == 9) {         	
	            if		(nineLetterWordsAdapter.getPosition(mWord.toLowerCase() ) >= 0 ) {    		
    	    		Toast.makeText(this, getString(R.string.wordisvalid), Toast.LENGTH_SHORT).show();
    				return true;
	            }
	            else {
    	    		Toast.makeText(this, getString(R.string.wordisnotvalid), Toast.LENGTH_SHORT).show();
    				return false;
	            }
        	}
    	} else {
    		Toast.makeText(this, getString(R.string.wordmustbeatleastfourletters), Toast.LENGTH_SHORT).show();
			return false;
    	}
    	// No word list holds longer words.
    	Toast.makeText(this, getString(R.string.wordisnotvalid), Toast.LENGTH_SHORT).show();
    	return false;
    }

    /**
     * For each length from 4 to 7, collects the list words that contain the first letter of
     * randomizedWord and whose letters all occur in hiddenWord. Letters are tested only with
     * indexOf, so a repeated letter passes even if hiddenWord holds it once. Example: with
     * hiddenWord abcdefghi and first letter C, cafe passes, since it holds c and each of c, a, f,
     * e is in the hidden word.
     */
    public void findValidWords() {
    		char randomLetter = randomizedWord.charAt(0);
    		String tmpWord;
    		randomLetter = Character.toLowerCase(randomLetter);
    		// Keys are 0, 1, 2 and so on in order of discovery, so each map works as a list of
    		// matches.
    		HashMap<Integer, String> fourLetterHash = new HashMap<Integer, String>();
    		String tmpHidden = hiddenWord.toString().toLowerCase();
    		int count = 0;
    		for (int i = 0; i < fourLetterWordsAdapter.getCount();i++) {
				tmpWord = fourLetterWordsAdapter.getItem(i).toString();
				CharSequence compareWord =  fourLetterWordsAdapter.getItem(i);
				boolean isValid = true;

				// A word without the required letter is rejected before its letters are checked.
				int r1 = tmpWord.indexOf(randomLetter);
				if( r1 >= 0 ) {
					for ( int y = 0; y < compareWord.length();y++) {
					char tmpChar = compareWord.charAt(y);
					int r = tmpHidden.indexOf(tmpChar);
					if (r < 0) {
						isValid = false;
						break;
					}
				}} else {
					isValid = false;
				}
				
				if (isValid == true) {
					fourLetterHash.put(count, tmpWord);
					count++;
				}
			} 	
    		
    		HashMap<Integer, String> fiveLetterHash = new HashMap<Integer, String>();
    		count = 0;
    		for (int i = 0; i < fiveLetterWordsAdapter.getCount(); i++) {
				tmpWord = fiveLetterWordsAdapter.getItem(i).toString();
				CharSequence compareWord =  fiveLetterWordsAdapter.getItem(i);
				boolean isValid = true;
				int r1 = tmpWord.indexOf(randomLetter);
				if( r1 >= 0 ) {
					for ( int y = 0; y < compareWord.length();y++) {
						char tmpChar = compareWord.charAt(y);
						int r = tmpHidden.indexOf(tmpChar);
						if (r < 0) {
							isValid = false;
							break;
						}
				}} else {
					isValid = false;
				}
				if (isValid == true) {
					fiveLetterHash.put(count, tmpWord);
					count++;
				}
			}	
    		
    		HashMap<Integer, String> sixLetterHash = new HashMap<Integer, String>();
    		count = 0;
    		for (int i=0; i < sixLetterWordsAdapter.getCount(); i++) {
				tmpWord = sixLetterWordsAdapter.getItem(i).toString();
				CharSequence compareWord =  sixLetterWordsAdapter.getItem(i);
				boolean isValid = true;
				int r1 = tmpWord.indexOf(randomLetter);
				if( r1 >= 0 ) {
					for ( int y = 0; y < compareWord.length();y++) {
						char tmpChar = compareWord.charAt(y);
						int r = tmpHidden.indexOf(tmpChar);
						if (r < 0) {
							isValid = false;
							break;
						}
				}} else {
					isValid = false;
				}
				if (isValid == true) {
					sixLetterHash.put(count, tmpWord);
					count++;
				}
			}	
    		
    		HashMap<Integer, String> sevenLetterHash = new HashMap<Integer, String>();
    		count = 0;
    		for (int i = 0; i < sevenLetterWordsAdapter.getCount(); i++) {
				tmpWord = sevenLetterWordsAdapter.getItem(i).toString();
				CharSequence compareWord =  sevenLetterWordsAdapter.getItem(i);
				boolean isValid = true;
				int r1 = tmpWord.indexOf(randomLetter);
				if( r1 >= 0 ) {
					for ( int y = 0; y < compareWord.length();y++) {
					char tmpChar = compareWord.charAt(y);
					int r = tmpHidden.indexOf(tmpChar);
					if (r < 0) {
						isValid = false;
						break;
					}
				}} else {
					isValid = false;
				}
				if (isValid == true) {
					sevenLetterHash.put(count, tmpWord);
					count++;
				}
			}
    }

    /**
     * Flattens the landed-letter grid into one string: each row's seven cells in column order,
     * followed by a space, so every row spans exactly eight characters. The first four-letter list
     * word found in that string is returned with its row as index / 8 and its column as index % 8,
     * and an empty map means no word. Example: a row 2 holding ' cafe  ' starts at 16, cafe is
     * found at 17, and the result is row 2, column 1.
     */
    public static HashMap<String,String> findValidWords(TreeMap<Integer, TreeMap<Integer,Character >> letterMap) {
		HashMap<String, String> matchMap = new HashMap<String, String>();
		String tmpWord;
		String tmpString = "";
    	for (int num : letterMap.keySet()) {      	                                      	
			TreeMap<Integer,Character> letters = letterMap.get(num);
            for (int letterkeyNr : letters.keySet()) {
    			tmpString += letters.get(letterkeyNr); 
    		}
    			// The space sits between rows, so a four-letter match without spaces lies inside
    			// one row.
    			tmpString += " ";
    	}

    	// Search follows list order, so when several words are present only the first listed one
    	// is reported; each landing clears one word at most.
    	for (int i = 0; i < fourLetterWordsAdapter.getCount(); i++) {
			tmpWord = fourLetterWordsAdapter.getItem(i).toString();
			int index = tmpString.indexOf(tmpWord);
			if (index > -1) {
				matchMap.put("word", tmpWord);
				matchMap.put("row",index/8+"");
				matchMap.put("col",index%8+"");
				break;
			}
		} 	
    	return matchMap;
    }
    	
	public void resetGameView() {
	}
	
	/**
	 * Sets progress to add, or to 0 when reset is true; add replaces the old value rather than
	 * adding to it.
	 */
	void updateProgressBar(int add, boolean reset) {
		if (reset == true) {
          	progress = 0;
		} else {
          	progress = add;
		}
	}



	/**
	 * Picks a random nine-letter word into hiddenWord and stores a shuffle of it in
	 * randomizedWord, moving an uncommon letter to the front when there is one.
	 */
	public void getWord() {
        int words =	nineLetterWordsAdapter.getCount();
        Random generator = new Random(Calendar.getInstance().getTimeInMillis());
        // nextInt throws when given 0, so nineLetterWordsAdapter must hold at least one word.
        int wordNumber = generator.nextInt(words);
        hiddenWord = nineLetterWordsAdapter.getItem(wordNumber);
        CharSequence tmpSeq = hiddenWord;
        String tmpS = tmpSeq.toString();
        String tmpRandomWord = "";
        int letter = 0; 
        // Draws a random remaining position, appends that letter and removes it from tmpS, so each
        // letter of the word is used exactly once.
        for (int y = 0; y < hiddenWord.length(); y++) {
        	letter = generator.nextInt(tmpS.length() );
        	tmpRandomWord += tmpS.charAt(letter);
        	tmpS = tmpS.substring(0, letter) + tmpS.substring(letter+1, tmpS.length());
        }
        
        // If the first letter in randomizedWord is a common letter, swap it with the first uncommon letter
        char[] commonLetters = {'e','a','r','i','o','t','n','s','l','c'};
        char firstLetter = tmpRandomWord.charAt(0);
        for (char ch : commonLetters) {
        	if (firstLetter == ch) {
        		for (char letter0 : tmpRandomWord.toCharArray()) {
        	        boolean commonFound = false;
        	        for (char commonChar : commonLetters) {
        	        	if (letter0 == commonChar) {
        	        		commonFound = true;
        	        	}
        	        }
        	        if (commonFound == false) {
        	        	// This is the first uncommon letter
        		    	int pos = tmpRandomWord.indexOf(letter0);
        	        	tmpRandomWord = letter0 + tmpRandomWord.substring(1);
        	        	tmpRandomWord = tmpRandomWord.substring(0, pos) + firstLetter + tmpRandomWord.substring(pos + 1);
        	        	break;
        	        }
            	}
        		// Only the first matching set member is handled; the outer loop stops after it.
        		break;
        	}
        }  	
    	randomizedWord = tmpRandomWord.toUpperCase();
	}



	public void gameEnded(boolean check) {
	}



	public void addListeners() {
		
	}


	/**
	 * Copies cell into visibleGrid, then for each row of sudokuBoard hides difficulty + 5 + (0 to
	 * 4) cells, capped at nine. Hiding clears the button text, attaches a ClickListener and marks
	 * visibleGrid with -1. Example: difficulty 3 and a roll of 2 give 10, capped to 9.
	 */
	public void hideFields() {

		for (int j=0; j < 81; j++) {
			visibleGrid[j] = cell[j];
		}
        Random generator1 = new Random(Calendar.getInstance().getTimeInMillis());
		for (int tablerow = 0; tablerow < sudokuBoard.getChildCount(); tablerow++) {
			tr = ((TableRow)sudokuBoard.getChildAt(tablerow));
			int howManyHidden = difficulty + 5 + generator1.nextInt(5);		
			if (howManyHidden > 9 ) {
				howManyHidden = 9;
			}
			Vector<Integer> hiddenVec = new Vector<Integer>();
			int hiddenCount;
			for (hiddenCount = 0; hiddenCount < howManyHidden; hiddenCount++) {
				int randomCol = generator1.nextInt(9);
				while (hiddenVec.contains(randomCol)) {
					randomCol = generator1.nextInt(9);
				}				
				// A column for which isInNonUniqueSquare returns false is not hidden; the count
				// steps back so the loop draws another column.
				if (isInNonUniqueSquare(randomCol, tablerow) == false) {
					if (hiddenCount > 0) {
						hiddenCount = hiddenCount -1;
					}
					continue;
				}											
				Button nr1 =  (Button)tr.getChildAt(randomCol);
					nr1.setText("");
					nr1.setOnClickListener(new ClickListener());
					visibleGrid[ tablerow * 9 + randomCol] = -1;
				}
		}	
	}


	/**
	 * Ties each number in board row wordLine to the letter of hiddenWord in the same column, so
	 * hiddenWord needs at least nine characters and cell must already be filled. The row comes
	 * from the wordLine field.
	 */
	public void mapWord(int line) {
		for (int j=0;j<9;j++) {
			numbersToLetters.put(cell[wordLine * 9 + j],hiddenWord.charAt(j));
		}
	}


	/**
	 * Writes each cell into the button at the same row and column of sudokuBoard. It shows the
	 * mapped letter when hiddenWord is set and the number otherwise, so mapWord must run before
	 * the letter branch.
	 */
	public void buildSudokuBoard() {

        Random generator1 = new Random(Calendar.getInstance().getTimeInMillis());   

		for (int tablerow = 0; tablerow < sudokuBoard.getChildCount(); tablerow++) {
			tr = ((TableRow)sudokuBoard.getChildAt(tablerow));
			for (int column = 0; column < 9; column++) {				
				Button nr =  (Button)tr.getChildAt(column);
				String buttonText;
				if (hiddenWord != "") {
					buttonText = ""+ numbersToLetters.get(cell[tablerow * 9 + column]);
				} else {
					buttonText = ""+cell[tablerow * 9 + column];
				}
				nr.setText(buttonText);
			}
		}    	
}
    /**
     * Fills cell from index to 80 by backtracking. For each of nine tries it stores numbers[i],
     * keeps it when uniqueCheck allows it and the rest fills recursively, and otherwise moves on.
     * When every try fails, the cell goes back to 0 and false tells the caller to try its own next
     * value; index 81 ends the recursion with success.
     */
    public boolean populateCell(int index) {
    	// fill the cells recursively with numbers
    	if (index == 81) {
    		return true;
    	}

        // Seeded with the current time; rejection sampling below then fills numbers with nine
        // distinct values from 1 to 9.
        Random generator1 = new Random(Calendar.getInstance().getTimeInMillis());
    	numbers = new int[9];
    	numbers[0] = generator1.nextInt(9) + 1;
    	int j=1;
    	while (j < 9) {
    		boolean unique = true;
    		int random = generator1.nextInt(9) + 1;
    		for (int k = 0; k < j; k++) {
    			if (numbers[k]	== random) {
    				unique = false;
    			}
    		}
    		if (unique == true) {
    			numbers[j]=random;
    			j += 1;
    		}
    	}

    	for (int i=0; i < 9; i++) {    		    		
    		cell[index] = numbers[i];
        	if (uniqueCheck(index) && populateCell(index + 1)) {       	
        		return true;
        	}
    	}

    	cell[index] = 0;
    	return false;
	}


    /**
     * Returns false if the board holds a swappable rectangle: two rows and two columns whose
     * corners read a, b on one row and b, a on the other. The first pass pairs rows from different
     * bands of three with two columns in the same band. The second pairs rows in the same band
     * with columns in different bands, and every hit is logged.
     */
    public boolean uniqueRects() {
    	boolean result = true;
    	// check a rectangle to make sure its not repeateble horizontally or vertically
        for (int i=0; i<6; i++) {
        	// n starts at the first row of the next band: i = 4 gives n from 6.
        	for (int n=(i/3+1)*3; n<9; n++) {
    	    	for (int j=0; j < 8; j++) {
                	for (int m=j+1; m<9; m++) {
                		// Keeps only j and m in the same band of three: j below 3 needs m up to 2,
                		// and j below 6 needs m up to 5. Example: j = 2, m = 4 is skipped.
                		if (!((j >= 3 || m <= 2) && (j >= 6 || m <= 5))) {
                			continue;
                		}
                		int cella1 = cell[i*9+j];
                		int cellb1 = cell[n*9+j];
                		int cella2 = cell[i*9+m];
                		int cellb2 = cell[n*9+m];
                		// Corners with a1 = b2 and a2 = b1 mean the two pairs of values could be
                		// exchanged.
                		if ( (cella1 == cellb2 ) && (cella2 == cellb1)) {
                			result = false;
							Log.d(TAG, "Square found at:("+i+","+j+")-("+n+","+m+")");
							Log.d(TAG, "Square vertical values  :("+cella1+","+cella2+")-("+cellb1+","+cellb2+")");
                		}
                	}
    	    	}
        	}
        }
        
        for (int i=0; i<8; i++) {
            	for (int n=i+1; n<9; n++) {
        	    	for (int j=0; j < 6; j++) {
                    	for (int m=(j/3+1)*3; m<9; m++) {
                    		if (!((i >= 3 || n <= 2) && (i >= 6 || n <= 5))) {
                    			continue;
                    		}

                    		int cella1 = cell[i*9+j];
                    		int cellb1 = cell[i*9+m];
                    		int cella2 = cell[n*9+j];
                    		int cellb2 = cell[n*9+m];
                    		if ( (cella1 == cellb2 ) && (cella2 == cellb1)) {
                    			result = false;
								Log.d(TAG, "Square found at:("+i+","+j+")-("+n+","+m+")");
								Log.d(TAG, "Square horizontal values  :("+cella1+","+cella2+")-("+cellb1+","+cellb2+")");
                    		}
                    	}
        	    	}
            	}
            }    
        
        
		Log.d(TAG, "Result is: "+ result);
		return result;		
    }
    /**
     * Runs the same rectangle scan as uniqueRects, but returns false at the first rectangle with a
     * corner in column x and row y, and true when there is none.
     */
    public boolean isInNonUniqueSquare(int x, int y) {
    	boolean result = true;
    	// check a rectangle to make sure its not repeateble horizontally or vertically
        for (int i=0; i<6; i++) {
        	for (int n=(i/3+1)*3; n<9; n++) {
    	    	for (int j=0; j < 8; j++) {
                	for (int m=j+1; m<9; m++) {
                		if (!((j >= 3 || m <= 2) && (j >= 6 || m <= 5))) {
                			continue;
                		}
                		int cella1 = cell[i*9+j];
                		int cellb1 = cell[n*9+j];
                		int cella2 = cell[i*9+m];
                		int cellb2 = cell[n*9+m];
                		if ( (cella1 == cellb2 ) && (cella2 == cellb1) && (x == j || x == m) && (y == i || y == n)  ) {
                			result = false;
                			return result;
                		}
                	}
    	    	}
        	}
        }
        
        for (int i=0; i<8; i++) {
            	for (int n=i+1; n<9; n++) {
        	    	for (int j=0; j < 6; j++) {
                    	for (int m=(j/3+1)*3; m<9; m++) {
                    		if (!((i >= 3 || n <= 2) && (i >= 6 || n <= 5))) {
                    			continue;
                    		}
                    		int cella1 = cell[i*9+j];
                    		int cellb1 = cell[i*9+m];
                    		int cella2 = cell[n*9+j];
                    		int cellb2 = cell[n*9+m];
                    		if ( (cella1 == cellb2 ) && (cella2 == cellb1) && (x == j || x == m) && (y == i || y == n) ) {
                    			return false;
                    		}
                    	}
        	    	}
            	}
            }    
        
        
		Log.d(TAG, "Result is: "+ result);
		return result;		
    }


    /**
     * Tells whether cell[index] differs from the filled cells above it in its column, to its left
     * in its row, and earlier in its 3x3 box. Only lower indexes are compared, matching the order
     * in which populateCell fills the board.
     */
    public boolean uniqueCheck(int index) {
    	boolean isUnique = true;
    	if (index > 8) { // column check against the cells above
    		for (int i=index-9;i >= 0; i-= 9) {
    			if (cell[i] == cell[index]) {
    				return false;
    			}
    		}
    	}
    	
    	// rowStart is the index of column 0 in this row: 40 - 40 % 9 = 36.
    	int rowStart = index%9;
    	rowStart = index - rowStart;
    	for (int i=rowStart;i < index; i++) {
    		if (cell[i] == cell[index]) {
    			return false;
    		}
    	}
    	
    	// Box check: the value must not repeat inside its 3x3 box.
    	int gridx=0;
    	int gridy=0;
    	// gridx is the first row of the box band: indexes 0 to 26 are rows 0 to 2, 27 to 53 are
    	// rows 3 to 5, and the rest are rows 6 to 8.
    	if (index < 27) {
    		gridx = 0;
    	} else if (index < 54) {
    		gridx = 3;
    	} else {
    		gridx = 6;
    	}
    	// The first list holds the three cells in columns 0 to 2 of each row, the second those in
    	// columns 3 to 5, and every other cell gets 6. Example: index 40 is row 4, column 4 and
    	// falls in 39 to 41, so gridy = 3; with gridx = 3 the box starts at gx = 30.
    	if ((index < 3 ) || (index > 8 && index < 12) || (index > 17 && index < 21) || (index > 26 && index < 30) || (index > 35 && index < 39)  || (index > 44 && index < 48) ||  (index > 53 && index < 57) ||  (index > 62 && index < 66)  || (index > 71 && index < 75)   ) {
    		gridy = 0;
    	} else if ((index < 6 ) || (index > 11 && index < 15) || (index > 20 && index < 24) || (index > 29 && index < 33) || (index > 38 && index < 42)  || (index > 47 && index < 51) ||  (index > 56 && index < 60) ||  (index > 65 && index < 69)  || (index > 74 && index < 78)   ) {
    		gridy = 3;
    	} else {
    		gridy = 6;
    	}   	
    	Log.d(TAG, "gridx:"+gridx+" gridy:"+gridy);
    	int gx = gridx*9+gridy;
    	Log.d(TAG, "gx:"+gx+" Index:"+index);
    	// First row
		for (int i=gx;i < gx+3; i++) {
    		if ((i < index) && ((cell[i] == cell[index]) && (i != index))) {
    			isUnique = false;
    			break;
    		}
    	}
    	// Second row
		for (int i=gx+9;i < gx+12; i++) {
			if ((i < index) && ((cell[i] == cell[index]) && (i != index))) {
    			isUnique = false;
    			break;
			}    	
		}
		// Third row + index
		for (int i=gx+18;i < gx+21; i++) {
	    		if ((i != index) && (i < index) && ((cell[i] == cell[index]) && (i != index))) {
				isUnique = false;
	    			break;
	    		}    	
    	}
		return isUnique;
	}


    /**
     * Handles Back with a confirmation dialog. During a game it pauses the fall and offers to quit
     * to the start screen; otherwise it offers to close the activity. Other keys get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    	boolean consumed = false;
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (gameOn == true) {
               	// Pauses the block loop's spin-waits while the dialog is up; both buttons set the
               	// flag back to true.
               	mGameIsRunning = false;
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
    	        	public void onClick(DialogInterface dialog, int id) {
    	        		dialog.cancel();    	        	
    	        		gameOn = false;
    	        		gameResumable = true;
    	        		// Reopened so a block loop waiting at the gate can reach its gameOn check
    	        		// and end.
    	        		mGameIsRunning = true;
    	        		savePreferences();
    	            	// Takes the letter views off the play area, found by their dataHash tag.
    	            	RelativeLayout rl = (RelativeLayout) findViewById(R.id.gamescreen);
       	    	    	for(int c=0; c<rl.getChildCount(); c++)
    	    	    	{
       	    	    		ImageView iv1;
       	    	    		try {
    	    	    			iv1 = (ImageView)rl.getChildAt(c);
       	    	    		} catch (Exception e) {
       	    	    			continue;
       	    	    		}
    	    	    		HashMap hm = (HashMap) iv1.getTag(R.id.dataHash);
    	    	    		if (hm != null) {
    	    	    			rl.removeView(iv1);
    	    	    		}
    	    	    	}
    	 	    		gameEnded(false);
    	        		// Also drops the queued step, which was posted with itself as the
    	        		// Runnable.
    	        		handler.removeCallbacks(stepThread);
    	        		// Interrupting ends any sleep in the block loop, which then returns. The
    	        		// fields are cleared first, so the init call at the end does not join
    	        		// these threads.
    	        		if (stepThread != null) {
    	    				if (stepThread.isAlive()) {
    		        			Thread tmp = stepThread;
    		        			stepThread = null;
    		        			tmp.interrupt();
    		        		}
    	        		}
    	        		if (blockLoopThread != null) {
    	        			Thread tmp = blockLoopThread;
    	        			blockLoopThread = null;
    	        			tmp.interrupt();
    	        		}
    	        		stepThread = null;
    	        		blockLoopThread = null;
    	    			// Back to the start screen, with the score views hidden until the next
    	    			// updateHiscores call.
    	    			setContentView(R.layout.main);
    	    	        tHiScores = (TextView) findViewById(R.id.hiscores1);
    	    	        tHiScores.setVisibility(View.GONE);
    	    	        tHiScoreTitle = (TextView) findViewById(R.id.hiscoretitle);
    	    	        tHiScoreTitle.setVisibility(View.GONE);
    	    	        
    	        		init();
    	            }
    	        });
    			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    	        	public void onClick(DialogInterface dialog, int id) {
    	           		 mGameIsRunning = true;
    	        		dialog.cancel();
    	            }
    	        });
    			// Not cancelable, so the player must choose a button, and both buttons set the
    			// gate again.
    			builder.setCancelable(false);
    			AlertDialog alertDialog = builder.create();
    			alertDialog.setTitle(getString(R.string.quitgametitle));		
    			alertDialog.setMessage(getString(R.string.quitgametext));
    			alertDialog.show();
    		} else {

    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
    	        	public void onClick(DialogInterface dialog, int id) {
    	        		dialog.cancel();    	        	
    	            	finish();
    	            }
    	        });
    			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    	        	public void onClick(DialogInterface dialog, int id) {
    	        		dialog.cancel();
    	            }
    	        });
    			builder.setCancelable(false);
    			AlertDialog alertDialog = builder.create();
    			alertDialog.setTitle(getString(R.string.quitapptitle));		
    			alertDialog.setMessage(getString(R.string.quitapptext));
    			alertDialog.show();
    		}
			// Back is always consumed here, so the activity only closes through the dialog.
			consumed = true;
    	} else {    	    
    		consumed = super.onKeyDown(keyCode, event);
    	}
    	return consumed;
    }


    
	/**
	 * hideFields attaches this listener to hidden cells. On click it builds a Dialog titled for
	 * letter selection, with an empty dismiss listener, and stores it in selectionDialog.
	 */
	public class ClickListener implements View.OnClickListener {
	        @Override
	        public void onClick(View v) {

	        Context mContext = v.getContext();
	        selectionDialog = new Dialog(mContext);
	        selectionDialog.setTitle(R.string.selectletter);
	        selectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	        	
				public void onDismiss(DialogInterface arg0) {
				}
	        	
	        });
	        }

		/**
		 * Expects the clicked button's tag to hold the target board Button. It copies the clicked
		 * text into that button, cancels selectionDialog and calls gameEnded(true).
		 */
		public class LetterListener implements View.OnClickListener {
			@Override
	   		public void onClick(View v) {
				vibrate();
				Button letterButton = (Button)v.getTag();
				letterButton.setText(((Button)v).getText());
				selectionDialog.cancel();
				gameEnded(true);
			}
		}
	}

	/**
	 * Only opens the preferences file; the settings themselves are read in onEulaAgreedTo.
	 */
	public void loadPreferences() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE);	
	}
    /**
     * Writes the same keys that onEulaAgreedTo reads, and commit writes synchronously on the
     * calling thread. Only the first five entries of each level list are stored, so scores pushed
     * past rank five are lost on the next load.
     */
    public void savePreferences() {

    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("difficulty", difficulty);
        editor.putBoolean("soundsOn", soundsOn);
        editor.putBoolean("vibrateOn", vibrateOn);
        for (int j=1;j<6;j++) {
        	for (int i = 1; i<6 ; i++)
        	{
        		// Level j and rank i map to vHiScores[j-1][i-1].
        		editor.putInt("hiscore"+j+"-"+i, vHiScores.elementAt(j-1).get(i-1));
        	}
        }
    	editor.commit();
	}


	/**
	 * Reverse lookup in numbersToLetters over keys 1 to 9: returns the first number whose letter
	 * equals ch, or -1 when none does.
	 */
	public int getNumberForLetter(char ch) {
		int j=0;
		for (j=1;j<=9;j++) {
			if (numbersToLetters.get(j) == ch) {
				return j;
			}
		}
		return -1;		
	}
	
    /**
     * Starts the falling-block loop on its own thread for the whole game, installing the arrow
     * and flip handlers first. The handlers find the current falling view through rl's tag each
     * time they fire.
     */
    public void moveLetter(int delay, int ch, int viewid, int xparam, View v) {
    	
    	// Opens the gate for the spin-waits before the thread starts.
    	mGameIsRunning = true;

    	ImageView abutton = (ImageView) findViewById(R.id.a2button);
    	// Column and row positions are computed from the size of the a2button reference view,
    	// which has none before its first layout; the last size read stays until then.
    	if (abutton.getWidth() > 0) imageWidth = abutton.getWidth();
    	imageHeight =  abutton.getHeight();

	    animationFinished = true;
		// Pixels the block falls per step. With imageHeight 43 the loop runs 43 * 7 / 3 = 100
		// steps and ends at y = 300, about seven rows down.
		final int step = 3;
    	animationFinished = false;
        // Body of blockLoopThread. It wires the three move buttons, then repeats per block until
        // gameOn turns false or 20000 blocks have fallen. For each block it chooses letters and a
        // column, posts one step per 3 pixels of fall until the block lands, then looks for a word
        // in the landed letters and clears and drops rows.
        Runnable runnable =	new Runnable() {
		
			public void run() {
				Random generator = new Random(Calendar.getInstance().getTimeInMillis());			
		        int colYTops[] = new int[7];
				for (int j=0;j<7;j++) {
					colYTops[j] = 0;
			    }
				// oldSpeed remembers the per-block speed, so a tap's temporary speed of 20 is
				// undone at the next block.
				int oldSpeed = speed;

				ImageButton leftButton = (ImageButton) findViewById(R.id.left);
				ImageButton flipButton = (ImageButton) findViewById(R.id.flip);
				ImageButton rightButton = (ImageButton) findViewById(R.id.right);
				//	ACTION ONE
				rightMove = imageWidth;
				leftMove = -imageWidth;
				// Left moves the first letter one column left unless that would leave the screen;
				// for a pair the second letter takes the first letter's old x, so the two stay
				// adjacent. Example with width 41: the first letter at 82 goes to 41 and the
				// second to 82. The change lands only in the view's dataHash; the next step
				// applies it and may undo it.
				leftButton.setOnClickListener(new View.OnClickListener() {
					final RelativeLayout rl = (RelativeLayout) findViewById(R.id.gamescreen);	

					public void onClick(View v) {
						playSound(SOUND_BUTTON_CLICK,0);
						vibrate();
							// Null when no block is falling, such as right after a landing; the
							// press then only plays the sound and vibrates.
							HashMap imageViews = (HashMap) rl.getTag();
							if (imageViews != null) {
							ImageView iv1 = null;
							ImageView iv2 = null;
							if (leftMove == 0) {
								leftMove = -imageWidth; // Default jump
							}
							if (imageViews.containsKey(1)) {
								iv1 = (ImageView) imageViews.get(1);
							}
							if (blockType == 1) {
								iv2 = (ImageView) imageViews.get(2);
							}
							HashMap hm = new HashMap();
							int x1 = x;
							if (iv1.getTag(R.id.dataHash) != null) {
								hm = (HashMap) iv1.getTag(R.id.dataHash);
								if (hm.containsKey("x")) {
									x1 = (Integer) hm.get("x");
								} 
							}									
							int newX = x1 + leftMove;
							if ((newX >= 0)){
								hm.put("x", newX);										
								iv1.setTag(R.id.dataHash, hm);								
								if (blockType == 1) {
									// The clone gives the second view its own map, with the same
									// flip value.
									HashMap hm2 = (HashMap)hm.clone();
									hm2.put("x", x1);
									iv2.setTag(R.id.dataHash, hm2); 
								}
								lastMove = leftClickMove;
							}
							}
					}
				});
				
				
				
				//ACTION TWO					
				flipButton.setOnClickListener(new View.OnClickListener() {
					final RelativeLayout rl = (RelativeLayout) findViewById(R.id.gamescreen);	

						// When blockType is not 0, toggles the flip value in the first letter's
						// map and copies it into the second's for a pair; the next step shows the
						// two letters in swapped places.
						public void onClick(View v) {
							playSound(SOUND_BUTTON_CLICK,0);
							vibrate();
							if (blockType != 0) {
								HashMap hm = new HashMap();
								HashMap imageViews = (HashMap) rl.getTag();
								if (imageViews != null) {
									ImageView iv1 = (ImageView) imageViews.get(1);
									ImageView iv2 = (ImageView) imageViews.get(2);
									boolean flip = false;
									if (iv1.getTag(R.id.dataHash) != null) {
										hm = (HashMap) iv1.getTag(R.id.dataHash);
									} 
									if ( hm.containsKey("flip")) {
										flip = (Boolean)hm.get("flip");
									} else {
										hm.put("flip", flip);
									}
									if (flip == false) {
										flip = true;
									} else {
										flip = false;
									}
									hm.put("flip", flip);
									iv1.setTag(R.id.dataHash, hm);	
									if (blockType == 1) {
										HashMap hm2 = (HashMap) iv2.getTag(R.id.dataHash);
										hm2.put("flip", flip);
										iv2.setTag(R.id.dataHash, hm2); 
									}
								}							
							}
						}
				});
				
				//ACTION THREE				
				rightButton.setOnClickListener(new View.OnClickListener() {
					final RelativeLayout rl = (RelativeLayout) findViewById(R.id.gamescreen);						
					// A pair moves right only while x1 + 2 * width < 7 * width, so its second
					// letter ends at column 6 at most; a single needs x1 + width < 7 * width.
					// Example with width 41: a pair at 164 moves to 205 and 246, while a pair at
					// 205 stays.
					public void onClick(View v) {
						playSound(SOUND_BUTTON_CLICK,0);
						vibrate();
						
						HashMap imageViews = (HashMap) rl.getTag();
						if (imageViews != null) {		
							ImageView iv1 = null;
							ImageView iv2 = null;
							
							if (rightMove == 0) {
								rightMove = imageWidth; // Default jump
							}
							if (imageViews.containsKey(1)) {
								iv1 = (ImageView) imageViews.get(1);
							}
							if (blockType == 1) {
								iv2 = (ImageView) imageViews.get(2);
							}
							HashMap hm = new HashMap();
							int x1 = x;
							if (iv1.getTag(R.id.dataHash) != null) {
								hm = (HashMap) iv1.getTag(R.id.dataHash);
								if (hm.containsKey("x")) {
									x1 = (Integer) hm.get("x");
								} 
							}																									
							if (blockType == 1) {								
								if ((x1 + rightMove*2) < maxColumn*rightMove) {
									hm.put("x", x1 + rightMove);					
									iv1.setTag(R.id.dataHash, hm);
									HashMap hm2 = (HashMap)hm.clone();
									hm2.put("x", x1 + rightMove*2);	
									iv2.setTag(R.id.dataHash, hm2);
									lastMove = rightClickMove;
								}
							} else {
								if ((x1 + rightMove) < maxColumn*rightMove) {
									hm.put("x", x1 + rightMove);					
									iv1.setTag(R.id.dataHash, hm);
									lastMove = rightClickMove;
								}
							}
						}
					}
				});
				

				
				
				// j counts blocks; it rises only after a landing has been fully handled.
				int j=0;
				while (j < 20000 && gameOn == true) {
					// tView1 is captured later for the score animation.
					TextView tView1 = (TextView) findViewById(R.id.scoreView);
					
					// Restores the block's speed if a tap lowered it, then speeds the next block
					// up by one ms per step, down to a floor of 50; for example, 100 becomes 99 on
					// the first block.
					if (speed < oldSpeed) {
						speed = oldSpeed;
					}
					speed -= 1;
					oldSpeed = speed;
					if (speed < 50) {
						speed = 50;
					}
					if (gameFinished == true) {
			    		// The level index is 5 - difficulty, so menu level 1 (difficulty 5) uses
			    		// list 0 and level 5 uses list 4.
			    		int level = 5 - difficulty;
	        			Log.d(TAG,"Difficulty:"+difficulty+"  Level:"+level);
		    			// Check if new highscore for difficulty
		    			oldScoreForLevel = vHiScores.elementAt(level).get(0);
		    			if (score > oldScoreForLevel) {
		    				// A better score is inserted at the front; the list grows and lower
		    				// scores shift down.
		    				vHiScores.elementAt(level).add(0, score);									    				
		    			}
						// Spins until the gate is open, so a paused activity shows the dialog only
						// after it resumes.
						while (mGameIsRunning == false) {}
		    			runOnUiThread(new Runnable() {
		    			     public void run() {
				    				AlertDialog.Builder builder = new AlertDialog.Builder(PlayWordRain.this);
			    			        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			    			        	public void onClick(DialogInterface dialog, int id) {
			    			        		dialog.cancel();
			    	        	    		// OK ends the game; the start screen is rebuilt only
			    	        	    		// when the game was not quit through Back.
			    	        	    		gameOn = false;
											if (gameResumable == false) {
						    			        setContentView(R.layout.main);
						    			        init();
											}							    			        		
			    			            }
			    			        });
			    			        builder.setCancelable(false);
			    			        AlertDialog alertDialog = builder.create();
			    			        alertDialog.setTitle(getString(R.string.gameovertitle));	
			    			        String gameovermsg = getString(R.string.gameovertext);
			    			        
			    			        // Show the score, noting a new highscore
			    			        if (score > oldScoreForLevel) {
			    			        	gameovermsg = getString(R.string.gameovertextnewhiscore) + score;
			    			        } else {
			    			        	gameovermsg = getString(R.string.youscored) + score;
			    			        }
			    			        alertDialog.setMessage(gameovermsg);
			    			        gameResumable = false;
			    			        alertDialog.show();
		    			     }
		    			});
						break;
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return; // interrupted: the game was quit
					}
					
					maxColumn = 7;	
					// Two draws from 0 to 999 become weighted letter indexes through getLetter;
					// only pairs show the second one.
					int firstLetter = generator.nextInt(1000);
					int secondLetter = generator.nextInt(1000);
					firstLetter = getLetter(firstLetter);
					secondLetter = getLetter(secondLetter);
					// The value 1 out of 0 to 4 makes a pair, one block in five on average.
					blockType = generator.nextInt(5);
					letterToShow1	= firstLetter;
					if (blockType == 1) {
						letterToShow2	= secondLetter;
					} else {
						letterToShow2 = firstLetter;
					}
					
					// The first block of a game is always a single letter.
					if (j == 0) {
						blockType = 0;
					}
					int column = 0;
					// A pair starts in columns 0 to 5, so its second letter, one column to the
					// right, still fits in column 6.
					if (blockType == 1) {
						column = generator.nextInt(6);	
					} else {
						column = generator.nextInt(7);	
					}
					x = column * imageWidth;
					x2 = x + imageWidth;
					intersecting = false;
					intersecting1 = false;
					intersecting2 = false;
					
			        final RelativeLayout rl = (RelativeLayout) findViewById(R.id.gamescreen);	
				    // Sizes are read again for each block, because the layout may not have been
				    // measured when the loop began.
				    final ImageView abutton = (ImageView) findViewById(R.id.a2button);
				    imageHeight = abutton.getHeight();
				    imageWidth = abutton.getWidth();
					
				    Log.d(TAG, "Imageheight for a button is:"+imageHeight);
				    Log.d(TAG, "Imagewidth for a button is:"+imageWidth);
					// Number of steps: at step pixels each, the fall reaches about seven row
					// heights, e.g. 43 * 7 / 3 = 100 steps ending at y = 300. A letter that
					// reaches the last step without landing stays in the bottom row.
					final int bottom = (imageHeight*7)/3;
					Log.d(TAG, "bottom is:"+bottom);
					for (int i=1; i <= bottom ; i++) {
						// Spin-wait on the gate; pausing, dialogs and menus hold the block here.
						while (mGameIsRunning == false) {} 
						// Stops the fall when the game ends or is quit, when both halves of a pair
						// have landed, or when a single letter has landed.
						if ( (gameOn == false) || (gameFinished == true) || (intersecting1 == true && intersecting2 == true) || ((intersecting1 == true) && (blockType != 1))) {
							break;
						}
						// y grows by step pixels per iteration.
						final int value = i;
						final int y = value*step;
						if (value == 100) {
							Log.d(TAG, "---------Y is 100 - 1 ");
						}
						// Step delay in ms: speed 99 at difficulty 3 gives 297 ms per 3 pixels.
						int sleeptime = speed*difficulty;

						try {
							Thread.sleep(sleeptime);
						} catch (InterruptedException e) {
							return; // interrupted: the game was quit
						}			
						if ((intersecting1 == false)) {
							// After a landing the runnable clears rl's tag, so later steps post
							// nothing. The first step posts even while the tag may be null,
							// because it creates the block.
							if ((rl.getTag() != null) || (i == 1)) {
								// Each step's view work runs as this Runnable posted to handler,
								// so it executes on the thread that created handler, not the loop's. It
								// replaces the falling views with fresh ImageViews at the new y
								// and keeps the shared state in rl's tag. Keys 1 and 2 hold the
								// current first and second letter; keys 3 and 4 hold the previous
								// step's views, which are removed once the new ones are added.
								stepThread = new Thread(new Runnable() {
									
									@SuppressWarnings("unchecked")
									public void run() {
										 final RelativeLayout rl = (RelativeLayout) findViewById(R.id.gamescreen);	
										if (rl != null) {
											int x1pos = x;
											int x2pos = x2;
									    	if (value == 100) {
									    		Log.d(TAG, "---------Y is 100 - 2 ");
									    	}
											// If an earlier step, run after this one was posted,
											// has already seen a landing, this step does nothing.
											if ((intersecting1 == true && intersecting2 == true) || ((intersecting1 == true) && (blockType != 1)))   {
												return;
											}
											// The shared map held in rl's tag; it is created on a
											// block's first step when the previous landing left
											// the tag null.
											HashMap imageViews = new HashMap();
									    	if (rl.getTag() != null) {
									    		imageViews = (HashMap)rl.getTag();
									    	}
											ImageView abutton = (ImageView) findViewById(R.id.a2button);
										    imageHeight = abutton.getHeight();
										    imageWidth = abutton.getWidth();
											int l = abutton.getWidth();
											int h = abutton.getHeight();
											int y1pos = y;
											int y2pos = y;
									    	if (value == 100) {
									    		Log.d(TAG, "---------y1pos is : "+y1pos);
									    	}

											ImageView iv1tmp = null;
											ImageView iv2tmp = null;
											if (imageViews.containsKey(1)) {
												iv1tmp = (ImageView) imageViews.get(1);
											}
											if (blockType == 1) {
												if (imageViews.containsKey(2)) {
													iv2tmp = (ImageView) imageViews.get(2);
												}
											}
											
											// Each step adds fresh views at the new margins and
											// removes the old ones, instead of moving a single
											// view.
											ImageView letter1iv = new ImageView(getApplicationContext());
											ImageView letter2iv = new ImageView(getApplicationContext());
											if (iv1tmp != null) {
												// Keys 3 and 4 hold the outgoing views until they
												// are removed below.
												imageViews.put(3,iv1tmp);
											}
											if ((blockType == 1) && (iv2tmp != null)) {
												imageViews.put(4,iv2tmp);
											}
											
											imageViews.put(1,letter1iv);
											if (blockType == 1) {
												imageViews.put(2, letter2iv);
											}
								
									    	if (iv1tmp != null) {
									    		iv1tmp.setOnClickListener(null);
									    	}
											// Tapping the falling letter sets speed to 20 ms, so
											// the letter drops faster until the next block
											// restores the speed.
											letter1iv.setOnClickListener(new View.OnClickListener() {
												final RelativeLayout rl = (RelativeLayout) findViewById(R.id.gamescreen);	
												@Override
												public void onClick(View v) {
													speed = 20;
													playSound(SOUND_BUTTON_CLICK,0);
													vibrate();
												}
											});


											if (blockType == 1) {
												if (iv2tmp != null) {
													iv2tmp.setOnClickListener(null);
												}
												letter2iv.setOnClickListener(new View.OnClickListener() {
													final RelativeLayout rl = (RelativeLayout) findViewById(R.id.gamescreen);	
													@Override
													public void onClick(View v) {
														speed = 20;
														playSound(SOUND_BUTTON_CLICK,0);
														vibrate();
													}
												});
												
											}

											// Flip state and x carry over from the previous view's
											// map. That map object itself becomes the new view's
											// tag, so values the buttons store in it reach this
											// view.
											boolean flip = false;
											HashMap hm2 = new HashMap();
											if ((value > 1) && (iv1tmp != null)) {
												if (iv1tmp.getTag(R.id.dataHash) != null) {
													hm2 = (HashMap) iv1tmp.getTag(R.id.dataHash);
													if (hm2.containsKey("flip"))	 {
														flip = (Boolean)hm2.get("flip");
													} else {
														hm2.put("flip", flip);
													}
													if (hm2.containsKey("x")) {
														x1pos = (Integer) hm2.get("x");
													} else {
														hm2.put("x", x1pos);														
													}
												}
											}
											
											// On a block's first step the map starts empty, so the
											// buttons fall back to the field x until a later step
											// stores an x.
											letter1iv.setTag(R.id.dataHash, hm2);
											HashMap hm3 = new HashMap();
											// For a pair after the first step, the second map
											// comes from the previous second view. If that view or
											// its map is missing, a new map gets x2 and the second
											// letter.
											if ((blockType == 1) && (value > 1)) {
												if ((iv2tmp != null) && (iv2tmp.getTag(R.id.dataHash) != null)) {
													hm3 = (HashMap) iv2tmp.getTag(R.id.dataHash);
													if (hm3.containsKey("flip")) {
														flip = (Boolean)hm3.get("flip");
													} else {
														hm3.put("flip", flip);
													}
													if (hm3.containsKey("x")) {
														x2pos = (Integer)hm3.get("x");
													}
												} else {
													hm3.put("x", x2pos);
													if ( hm3.containsKey("flip")) {
														flip = (Boolean)hm3.get("flip");
													} else {
														hm3.put("flip", flip);														
													}
													hm3.put("letter", letters[letterToShow2]); 
												}
											}
											
											if (blockType == 1) {
												letter2iv.setTag(R.id.dataHash, hm3);
											}										
											// Without flip the first view shows letterToShow1 and
											// the second letterToShow2; with flip they trade. Each
											// map's letter key records what its view shows, for
											// the word scan.
											if (flip == false) {
												letter1iv.setImageDrawable(letterImages.get(letterToShow1));
												hm2 = (HashMap) letter1iv.getTag(R.id.dataHash);
												if (hm2 != null) {
													hm2.put("letter", letters[letterToShow1]);
												} else {
													hm2 = new HashMap();
													hm2.put("letter", letters[letterToShow1]);													
												}
												letter1iv.setTag(R.id.dataHash, hm2);

												if (blockType == 1) {
													letter2iv.setImageDrawable(letterImages.get(letterToShow2));											
													hm3 = (HashMap) letter2iv.getTag(R.id.dataHash);
													if (hm3 != null) {
														hm3.put("letter", letters[letterToShow2]);
													} else {
														hm3 = new HashMap();
														hm3.put("letter", letters[letterToShow2]);														
													}
													letter2iv.setTag(R.id.dataHash, hm3);
												}
											} else {
												letter1iv.setImageDrawable(letterImages.get(letterToShow2));
												hm2 = (HashMap) letter1iv.getTag(R.id.dataHash);
												if (hm2 != null) {
													hm2.put("letter", letters[letterToShow2]);
												}
												letter1iv.setTag(R.id.dataHash, hm2);
												if (blockType == 1) {
													letter2iv.setImageDrawable(letterImages.get(letterToShow1));											
													hm3 = (HashMap) letter2iv.getTag(R.id.dataHash);
													if (hm3 != null) {
														hm3.put("letter", letters[letterToShow1]);
													}
													letter2iv.setTag(R.id.dataHash, hm3);
												}
											}
											
											boolean moveAllowed = true;
									    	if (value == 100) {
									    		Log.d(TAG, "---------Y is 100 - 3 ");
									    	}

											
											// Checks a sideways press made since the last step: if
											// another letter view in the target column has its top
											// or bottom between y and y + h, the move is undone.
											if ((value > 1) && (iv1tmp != null)) {
												if (iv1tmp.getTag(R.id.dataHash) != null) {
													hm2 = (HashMap) iv1tmp.getTag(R.id.dataHash);
													if (hm2.containsKey("x")) {
														x1pos = (Integer) hm2.get("x");
													} 
													if (blockType == 1) {
														hm3 = (HashMap) iv2tmp.getTag(R.id.dataHash);
														if (hm3.containsKey("x")) {
															x2pos = (Integer) hm3.get("x");
														}
													}
													if ((lastMove == leftClickMove) || (lastMove == rightClickMove))	{
														for (int c=0; c<rl.getChildCount(); c++) {
															ImageView child;
															try {
																child = (ImageView)rl.getChildAt(c);
															} catch (Exception e0) {
																// Skip children that are not ImageViews
																continue;
															}
															if (child != iv1tmp) {
																if (blockType == 1) {
																	if (child == iv2tmp) continue;
																}
																if (child.getTag(R.id.dataHash) != null) {
																	if ( (child) != null ) {
																		if ( (child.getLeft() == x1pos) || 
																			(blockType == 1) && (child.getLeft() == x2pos) ) {
																			if (child.getTop() <= (y+h) && child.getTop() >= y) {																				
																				moveAllowed = false;
																			} else if ((child.getBottom() <= (y+h)) && (child.getBottom() >= y)) {
																				moveAllowed = false;
																				
																			} 
																		}
																	}
																}
															}
														}
													}									
													if (moveAllowed == true) {
														HashMap hm = (HashMap) letter1iv.getTag(R.id.dataHash);
														hm.put("x", x1pos);
														letter1iv.setTag(R.id.dataHash, hm);
														if (blockType == 1) {
															HashMap hm2a = (HashMap) letter2iv.getTag(R.id.dataHash);
															hm2a.put("x", x2pos);
															letter2iv.setTag(R.id.dataHash, hm2a);
														}
													} else {
														// The undo subtracts the shift that was added: a
														// left move from 82 to 41 goes back to 41 - (-41) =
														// 82.
														HashMap hm = (HashMap) letter1iv.getTag(R.id.dataHash);
														if (lastMove == leftClickMove) {
															x1pos = x1pos - leftMove;
															x2pos = x2pos - leftMove;
															hm.put("x", x1pos);
															letter1iv.setTag(R.id.dataHash, hm);
															if (blockType == 1) {
																hm3.put("x", x2pos);
																letter2iv.setTag(R.id.dataHash, hm3);
																}
														} else if (lastMove == rightClickMove) {
															x1pos = x1pos - rightMove;
															x2pos = x2pos - rightMove;
															hm.put("x", x1pos);
															letter1iv.setTag(R.id.dataHash, hm);
															if (blockType == 1) {
																hm3.put("x", x2pos);
																letter2iv.setTag(R.id.dataHash, hm3);
																}
														}								
													}
												}
											}

											// Consumed here, so each press is checked only at the
											// step right after it.
											lastMove = 0;
									    	if (value == 100) {
									    		Log.d(TAG, "---------Y is 100 - 4 ");
									    	}

											// Landing test: another letter view in the same column
											// whose top or bottom lies between y and y + h stops
											// that letter. A landing within the first nine steps
											// means the column is filled up to the top, and the
											// game ends.
											for (int c=0; c<rl.getChildCount(); c++) {
												ImageView child;
												try {
													child = (ImageView)rl.getChildAt(c);
												} catch (Exception e1) {
													// Skip children that are not ImageViews
													continue;
												}
												if (child != iv1tmp) {
													if (blockType == 1) {
														if (child == iv2tmp) continue;
													}
											        if (child.getTag(R.id.dataHash) != null) {
											        	if ( (child) != null)  {
											        		if (	
																(child.getLeft() == x1pos) ) {
															if ((child.getTop() <= (y+h) && child.getTop() >= y) ) {
																intersecting = true;
																intersecting1 = true;
																if (value < 10) { // Starting position
																	gameFinished = true;
																}
															} else if ( (child.getBottom() <= (y+h)) && (child.getBottom() >= y)) {
																intersecting = true;
																intersecting1 = true;
																if (value < 10) { // Starting position
																	gameFinished = true; 
																}
															} 
											        		}
											        	}
														if ((blockType == 1) && (child.getLeft() == x2pos) ) {
															if ( ((child.getTop() <= (y+h)) && child.getTop() >= y)) {
																intersecting = true;
																intersecting2 = true;
																if (value < 10) { // Starting position
																	gameFinished = true;
																}

															} else if ((child.getBottom() <= (y+h)) && (child.getBottom() >= y)) {																										
																intersecting = true;
																intersecting2 = true;
																if (value < 10) { // Starting position
																	gameFinished = true;
																}
															}
														}
														// Clearing rl's tag stops the posting for this block
														// and makes the move buttons do nothing until the
														// next block's first step.
														if (intersecting1 == true && intersecting2==true ) {
															rl.setTag(null);
														} else if (blockType !=1 && intersecting1 == true) { 																	
															rl.setTag(null);
														}
											        }
												}
									    	}

								            // Views are sized like the a2button reference and
								            // placed by margins, so after layout getLeft equals
								            // the margin, which the column tests compare against.
								            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams (l, h);
									    	RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams (l, h);
											p2.setMargins(x2pos, y2pos, 0, 0);
											p.setMargins(x1pos, y1pos, 0, 0);

											// The previous step's views are removed only after the
											// first step. On the first step, keys 3 and 4 may
											// still hold the last block's views, which stay on
											// screen as landed letters.
											if (value > 1) {
												if (imageViews.containsKey(3)) {
													rl.removeView((ImageView)imageViews.get(3));
												}
												if (imageViews.containsKey(4)) {
													rl.removeView((ImageView)imageViews.get(4));
												}
											}
								           
								              if (value >= 99) {
								              	Log.d(TAG,"Last iteration - Y is 100 - nr 5 "+y1pos);
								              }
										    rl.addView(letter1iv, p);
										    if (blockType == 1) {
										    	rl.addView(letter2iv,p2);
									    	}
										    rl.updateViewLayout (letter1iv, p);
									    	if (blockType == 1) {
									    		rl.updateViewLayout (letter2iv, p2);
									    	}
												rl.setTag(imageViews);
												rl.invalidate();
										
											if ((intersecting1 == true && intersecting2 == true) || ((intersecting1 == true) && (blockType != 1)))   {
												return;
											}			
											
											// When one half of a pair lands, the block goes on as
											// a single letter. If the second half landed, the
											// first keeps falling. If the first landed, key 1
											// moves to the second view and its letter becomes
											// letterToShow1, and the flags change so the loop's
											// stop test waits for that letter.
											if (intersecting2 == true) {											
												blockType = 0;
											} else if (intersecting1 == true && blockType == 1) {										
												blockType = 0;
												intersecting1 = false;
												intersecting2 = true;
												if (flip == true) {
													letterToShow2 = letterToShow1;
												}
												letterToShow1 = letterToShow2;
												imageViews.put(1,letter2iv);
											}

										}
										return;
									}
								});
								// Queued with itself as token, so that the wait below sees it until it runs.
								handler.postAtTime(stepThread, stepThread, SystemClock.uptimeMillis());
							}
						}
					}
					// Played once per block, after the fall ends.
					playSound(SOUND_BLIP,0);
					// Waits in 100 ms slices until the last posted step has run, so the scan below
					// sees the final positions.
					while (stepThread != null && handler.hasMessages(0, stepThread) ) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							return; // interrupted: the game was quit
						}
					}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return; // interrupted: the game was quit
					}


					// The scan runs only while the game is on; otherwise the return below ends the
					// thread.
					if (gameOn == true) {
						HashMap hm = new HashMap();

						final int rows = 7;
						final int columns = rows;

						char[][] chars = new char[rows][columns];				
						// FILL THE ARRAY WITH EMPTY SPACES
						for (int y=0; y < rows;y++) {
							for (int x=0; x < columns;x++) {
								chars[y][x] = ' ';
							}							
						}

						
						// Grid of 8 rows by 7 columns, every cell a space at first. Each landed
						// letter view writes its letter at the row getRow gives for its top margin
						// and at the column of its left margin / imageWidth.
						TreeMap<Integer, TreeMap<Integer,Character> > treeMap = new TreeMap<Integer, TreeMap<Integer,Character> >();
						int w = abutton.getWidth();
						int h = abutton.getHeight();
						final int rowHeight = h;
						final int columnWidth = w;
				        for (int row=0; row < 8; row++) {
				        	TreeMap<Integer,Character> treeMap2 = new TreeMap<Integer,Character>();
			    			for (int k=0; k<rows;k++) {
			    				treeMap2.put(k, ' ');
			    			}	
			    			treeMap.put(row, treeMap2);
				        }
		    	    	
			    	    	for(int c=0; c<rl.getChildCount(); c++)
		    	    	{
		    	    		ImageView child;
		    	    		try {
		    	    			child = (ImageView)rl.getChildAt(c);
		    	    		} catch (Exception e1) {
		    	    			// N/A Child is a View probably - ignore.
		    	    			continue;
		    	    		}
	    	    			hm = (HashMap) child.getTag(R.id.dataHash);
    	    				if (hm != null) {
	    	    				    	Log.d(TAG,"ImageView values: x   :"+hm.get("x")+" top: "+child.getTop());
	    	    				    	Log.d(TAG,"ImageView values: left:"+child.getLeft()+" top: "+child.getTop());
    				    		char letterChar = ' ';
    				    		if (hm.containsKey("letter")) {
	    				    		letterChar = (Character)hm.get("letter");
    				    		}
	    							RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) child.getLayoutParams();
	    			    	    	int xpos1 = p1.leftMargin;
	    			    	    	int ypos1 = p1.topMargin;
	    				    		int row0 = getRow(ypos1);
	    				    		int column0 = xpos1 / imageWidth;
	    				    		TreeMap<Integer,Character> tmpX = treeMap.get(row0);
	    				    		tmpX.put(column0, letterChar);
	    				    		treeMap.put(row0, tmpX);
		    	    			}
		    	    	}
			    	    	
			    	    	// At most one word per landing; its row and column come back as
			    	    	// strings.
			    	    	HashMap<String, String> matchMap = findValidWords(treeMap);
			    	    	if (!matchMap.isEmpty()) {

			    	    		final int word_row = Integer.parseInt(matchMap.get("row"));
			    	    		final int word_col = Integer.parseInt(matchMap.get("col"));
			    	    		final String word_text = matchMap.get("word");
							// Lets score
				    	    		final Vector<View> viewIdListToDelete = new Vector<View>(4);
						    	  for(int c=0; c<rl.getChildCount(); c++) {
						    		  	ImageView child;
					    	    		try {
					    	    			child = (ImageView)rl.getChildAt(c);
						    		} catch (Exception e1) {
						    			// N/A Child is a View probably - ignore.
						    			continue;
						    		}
				    	    			hm = (HashMap) child.getTag(R.id.dataHash);
					    	    		if (hm != null) {
					    			    	    	int leftx = child.getLeft();
					    			    	    	int topy = child.getTop();
	    					    		int row0 = getRow(topy);
					    		    	int column0 = leftx / imageWidth;
					    		    	if (row0 == word_row) {
					    		    		if (column0 >= word_col && column0 < word_col+word_text.length()) {
					    		    			viewIdListToDelete.add(child);
					    		    		}
						    			}
			    	    			}
						    	}
				    	    		
						    // oldScore is taken before the removals, so the popup can show the
						    // points gained.
						    int oldScore = score;
						    // Removal runs on the UI thread. The laser sound repeats according to
						    // how many letters go, and each letter adds letterpoints.
						    runOnUiThread(
							new Runnable() {
								final RelativeLayout rl = (RelativeLayout) findViewById(R.id.gamescreen);	
								final Animation hyperspaceJump = AnimationUtils.loadAnimation(PlayWordRain.this, R.anim.hyperspace_jump);

								public void run() {
								playSound(SOUND_LASER_DELETE,viewIdListToDelete.size());
									for (View vi: viewIdListToDelete) {
										View delView = vi;
										delView.startAnimation(hyperspaceJump);
										rl.removeView(delView);
										score += letterpoints;
									}
									rl.invalidate();
							}
						});

				    	    		// If no view matched the word's cells, nothing is cleared and
				    	    		// the next block starts.
				    	    		if (viewIdListToDelete.isEmpty()) {
				    	    			j++;
				    	    			continue;
				    	    		}
				    	    		final Vector<View> viewIdsToDelete = new Vector<View>(4);
				    	    		boolean rowRemoved = false;
				    	    		if (word_row < 7) { // Remove the row below the word, if there is one
				    						for (int c=0; c<rl.getChildCount(); c++) {
					    	    				ImageView child;
					    	    				try {
					    	    					child = (ImageView)rl.getChildAt(c);
					    	    				} catch (Exception e1) {
					    	    					continue;
					    	    				}
					    	    				if (child.getTag(R.id.dataHash) != null) {
							    	    			if ((child != null )) {
							    	    				int posy = child.getTop();
									    	    		int loc_row = getRow(posy);
									    				// Every letter view in row word_row + 1 goes, and
									    				// rowRemoved changes how far the rows above drop.
									    				if (loc_row == word_row + 1) {
									    					viewIdsToDelete.add(child);
									    					rowRemoved = true;
									    				}
							    	    			}
					    	    				}
				    						}
					    	    				// This Thread is used only as a Runnable for
					    	    				// runOnUiThread. It runs on the UI thread, after the
					    	    				// word removal posted before it.
					    	    				Thread deleteThread = new Thread(new Runnable() {							
													public void run() {
														playSound(SOUND_LASER_DELETE,viewIdsToDelete.size());
														final RelativeLayout rl = (RelativeLayout) findViewById(R.id.gamescreen);	
														final Animation hyperspaceJump = AnimationUtils.loadAnimation(PlayWordRain.this, R.anim.hyperspace_jump);
														for (View vi: viewIdsToDelete) {
															View delView = vi;
															delView.startAnimation(hyperspaceJump);
															rl.removeView(delView);
															score += letterpoints;
														}
														rl.invalidate();
									
													}
												});
				    						runOnUiThread(deleteThread);
				    	    		}
				    	    		
						    		// From here on, rows are dropping
									try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
										return; // interrupted: the game was quit
									}
									playSound(SOUND_EXPLOSION,0);
										
									int tmpMax;
									Thread dropThread = null;
									// Rows from tmpMax down to 1 are shifted. With a removed row
									// the word row itself moves too; otherwise only the rows above
									// it move. Row 0 is never moved.
									if (rowRemoved == true) {
										tmpMax = word_row;
									} else {
										tmpMax = word_row - 1;
									}
			    					for (int tmpR=tmpMax; tmpR > 0;tmpR--) {	    					
			    						for (int c=0; c<rl.getChildCount(); c++) {
			    		    	    			final ImageView child;
			    								try {
			    									child = (ImageView)rl.getChildAt(c);
			    		    	    			} catch (Exception e1) {
			    		    	    				continue;
			    		    	    			}
			    		    	    			if (child.getTag(R.id.dataHash) != null) {
				    		    	    			if ( (child) != null) {
				    		    	    				int leftx = child.getLeft();
				    					    		int topy = child.getTop();
				    					    		final int row1 = getRow(topy);
				    					    		if ((row1) == tmpR) {
				    					    			final int col = leftx / imageWidth;
				    					    			final boolean rowDel = rowRemoved;
				    					    			// Without a removed row, only letters in the word's
				    					    			// columns fall; with one, every letter in these rows
				    					    			// falls.
				    					    			if ((rowDel == true)  || (col >= word_col && col < word_col+word_text.length())) {
			    					    					dropThread = new Thread(new Runnable() {
																
																public void run() {
																	final ImageView iv1 = child;
																    TranslateAnimation _tAnim;
																    // The animation starts one row height above and
																    // bounces into place over 3 s, while the layout
																    // moves the view to its new top.
																    _tAnim = new TranslateAnimation(0, 0, -rowHeight, 0);
																    _tAnim.setInterpolator(new BounceInterpolator());
																    _tAnim.setDuration(3000);
																    iv1.startAnimation( _tAnim );
																    iv1.invalidate();
																    
																    final RelativeLayout rl = (RelativeLayout) findViewById(R.id.gamescreen);	
																	RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams ( columnWidth, rowHeight);    	    									
																	int newX = iv1.getLeft();
																	int newY = 0;
																	// Letters above the word, in the word's columns,
																	// fall two rows when the row below was also removed;
																	// every other moved letter falls one row. Example
																	// with imageHeight 43: a letter in row 2 goes to 3 *
																	// 43 = 129 or 4 * 43 = 172.
																	if (rowDel == true && row1 != word_row &&  col >= word_col && col < word_col+word_text.length()) {
																		 newY = (row1 + 2) * imageHeight;
																	} else {
																		 newY = (row1 + 1) * imageHeight;																		
																	}
																	int bottom =  (((imageHeight*7)/3)*3);
																	
																	if (bottom > newY + 10) {
																		bottom =  (((imageHeight*6)/3*3));																		
																	}

																	
																	Log.d(TAG, "Animation imageHeight is:"+imageHeight);
																	Log.d(TAG, "Animation bottom is:"+bottom);
																	Log.d(TAG, "Animation newY is:"+newY);
																    p.setMargins(newX, newY, 0, 0);
																    Log.d(TAG,"Bounced top y is:"+newY+" imageview height is "+ rowHeight);
																    
																    rl.updateViewLayout(iv1, p);										    									
																}
															});

			    					    					runOnUiThread(dropThread);
				    					    			}
				    					    		}
			    		    	    			}
			    						    }
			    						}
			    					}
									if (dropThread != null) {
										while (dropThread.isAlive()) {
											// Just wait for dropthread to be finished
										}
									}									

								// Two UI runnables run in order. The first shows the points gained
								// in large text with a 4 s bounce from 200 px below; the second
								// puts the running total into the same view.
								Thread scoreThread;
								final TextView scoreView = tView1;
								final int oldScoreInternal = oldScore;
								scoreThread = new Thread (new Runnable() {
									
									public void run() {
										final RelativeLayout rl = (RelativeLayout) findViewById(R.id.gamescreen);	
										scoreView.setTextSize(50);
										RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams ( RelativeLayout.LayoutParams.FILL_PARENT, 60);
										scoreView.setLayoutParams(p);
										rl.updateViewLayout(scoreView, p);
										// The removals posted earlier have already run on the UI
										// queue, so this difference includes both rows' points,
										// e.g. 9 letters * 50 = 450.
										int mesg = (score-oldScoreInternal);
										scoreView.setText(""+mesg);
   								    TranslateAnimation _tAnim;
								    _tAnim = new TranslateAnimation(0, 0, 200, 0);
								    _tAnim.setInterpolator(new BounceInterpolator());
								    _tAnim.setDuration(4000);
								    scoreView.startAnimation( _tAnim );
									}
								});
				    			runOnUiThread(scoreThread);
				    			Thread scoreThread1 = new Thread (new Runnable() {
									
												public void run() {
													final RelativeLayout rl = (RelativeLayout) findViewById(R.id.gamescreen);	
													scoreView.setTextSize(50);
													RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams ( RelativeLayout.LayoutParams.FILL_PARENT, 60);
													scoreView.setLayoutParams(p);
													rl.updateViewLayout(scoreView, p);
													int mesg = (score);
													scoreView.setText(""+mesg);
												}
											});
							    			runOnUiThread(scoreThread1);
				    	    		}
		    			// Next block.
		    			j++;
		    			continue;
					}
					// This is reached when gameOn went false while the block was falling; it
					// leaves the loop without the pause wait below.
					return;
				}
    		    // Reached only when the loop runs out of blocks or the game-over branch breaks
    		    // out. The wait holds while mPaused is true and ends only when another thread
    		    // notifies mPauseLock.
    		    synchronized (mPauseLock) {
    		        while (mPaused) {
    		            try {
    		                mPauseLock.wait();
    		            } catch (InterruptedException e) {}
    		        }
    		    }
			}
		};
        // The block loop runs on its own thread so the UI thread stays free; its view changes
        // go through handler or runOnUiThread.
        blockLoopThread = new Thread(runnable);
    	blockLoopThread.start();
    }
    
	/**
	 * Maps a number from 0 to 999 to an index into letters, giving letters ranges of different
	 * sizes so common ones fall more often. 0 to 131 gives e (132 in 1000), 500 gives 19 (t), and
	 * only 998 and 999 give q.
	 */
	public int getLetter(int ikirjain) {
		int ik = ikirjain;
		int iKirjainNumero = 0;
	    if (ik <=		131)	{	iKirjainNumero = 4;		}	// e
	    else if ( ik <= 226)	{	iKirjainNumero = 0;		}	// a
	    else if ( ik <= 291)	{	iKirjainNumero = 17;	}	// r
	    else if ( ik <= 386)	{	iKirjainNumero = 8;		}	// i
	    else if ( ik <= 438)	{	iKirjainNumero = 14;	}	// o
	    else if ( ik <= 518)	{	iKirjainNumero = 19;	}	// t
	    else if ( ik <= 575)	{	iKirjainNumero = 13;	}	// n
	    else if ( ik <= 632)	{	iKirjainNumero = 18;	}	// s
	    else if ( ik <= 697)	{	iKirjainNumero = 11;	}	// l
	    else if ( ik <= 722)	{	iKirjainNumero = 2;		}	// c
	    else if ( ik <= 758)	{	iKirjainNumero = 20;	}	// u
	    else if ( ik <= 792)	{	iKirjainNumero = 3;		}	// d
	    else if ( ik <= 834)	{	iKirjainNumero = 15;	}	// p
	    else if ( ik <= 874)	{	iKirjainNumero = 12;	}	// m
	    else if ( ik <= 894)	{	iKirjainNumero = 7;		}	// h
	    else if ( ik <= 919)	{	iKirjainNumero = 6;		}	// g
	    else if ( ik <= 939)	{	iKirjainNumero = 1;		}	// b
	    else if ( ik <= 947)	{	iKirjainNumero = 5;		}	// f
	    else if ( ik <= 961)	{	iKirjainNumero = 24;	}	// y
	    else if ( ik <= 972)	{	iKirjainNumero = 22;	}	// w
	    else if ( ik <= 979)	{	iKirjainNumero = 10;	}	// k
	    else if ( ik <= 984)	{	iKirjainNumero = 21;	}	// v
	    else if ( ik <= 989)	{	iKirjainNumero = 23;	}	// x
	    else if ( ik <= 995)	{	iKirjainNumero = 25;	}	// z
	    else if ( ik <= 997)	{	iKirjainNumero = 9;		}	// j
	    else					{	iKirjainNumero = 16;	}			// q
		
		return iKirjainNumero;
	}
	/**
	 * Maps a y position to a row from 0 to 7 using the tops of the row marker views: it picks the
	 * highest-numbered row whose marker top is less than y + 20. Example: with the row 7 marker at
	 * 301 and y = 290, 301 - 290 = 11 gives row 7. When none of rows 1 to 7 match, the result is
	 * 0.
	 */
	public int getRow(int ivY) {
		int row = 0;
        
    	// roweight stands for row 7 and rowtwo for row 1; rowone is read only when the others
    	// fail.
    	ImageView rowView7 = (ImageView) findViewById(R.id.roweight);
        int row7Top = rowView7.getTop();
    	ImageView rowView6 = (ImageView) findViewById(R.id.rowseven);
        int row6Top = rowView6.getTop();
    	ImageView rowView5 = (ImageView) findViewById(R.id.rowsix);
        int row5Top = rowView5.getTop();
    	ImageView rowView4 = (ImageView) findViewById(R.id.rowfive);
        int row4Top = rowView4.getTop();
    	ImageView rowView3 = (ImageView) findViewById(R.id.rowfour);
        int row3Top = rowView3.getTop();
    	ImageView rowView2 = (ImageView) findViewById(R.id.rowthree);
        int row2Top = rowView2.getTop();
    	ImageView rowView1 = (ImageView) findViewById(R.id.rowtwo);
        int row1Top = rowView1.getTop();
        // If is lower than 20 units from reference, return this.
        if (row7Top - ivY < 20 ) {
        	row = 7;
        } else if (row6Top - ivY < 20 ) {
        	row = 6;
        } else if (row5Top - ivY < 20 ) {
        	row = 5;
        } else if (row4Top - ivY < 20 ) {
        	row = 4;
        } else if (row3Top - ivY < 20 ) {
        	row = 3;
        } else if (row2Top - ivY < 20 ) {
        	row = 2;
        } else if (row1Top - ivY < 20 ) {
        	row = 1;
        } else {
        	ImageView rowView0 = (ImageView) findViewById(R.id.rowone);
        	int row0Top = rowView0.getTop();
        	if ( row0Top- ivY < 20 ) {
        		row = 0;
        	}
        }
		return row;
	}
	   
	/**
	 * False at the last row, 7, or when isEmptySlot finds a letter in the row below at this
	 * column.
	 */
	public boolean canMoveDown(int row, int col) {
		boolean result = false;
		if (row >= 7) {
			result = false;
		} else {
			result = true;			
			if (!isEmptySlot(row+1, col)) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Scans the letter views and returns false when one of them has the given row, from getRow,
	 * and column, from left / imageWidth.
	 */
	public boolean isEmptySlot(int row, int col) {
		boolean result = true;
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.gamescreen);        
    	for (int c=0; c<rl.getChildCount(); c++) {
    			ImageView iv;
    			try {
    				iv = (ImageView)rl.getChildAt(c);
    			} catch (Exception e1) {
    				continue;
    			}
    		if (iv.getTag(R.id.dataHash) != null) {
				if ((iv) != null) {							    	    				
					int leftx = iv.getLeft();
					int topy = iv.getTop();
					int row0 = getRow(topy);
					int column0 = leftx / imageWidth;
					if (row0 == row && column0 == col) {
						return false;
					}
				}
    		}
    	}
		
		return result;
	}
	/**
	 * Saves settings and best scores each time the activity stops, with the same keys as
	 * savePreferences.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (vHiScores == null) return; // refused or not yet agreed: nothing was loaded
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("difficulty", difficulty);
        editor.putBoolean("soundsOn", soundsOn);
        editor.putBoolean("vibrateOn", vibrateOn);
        for (int j=1;j<6;j++) {
        	for (int i = 1; i<6 ; i++)
        	{
        		editor.putInt("hiscore"+j+"-"+i, vHiScores.elementAt(j-1).get(i-1));
        	}
        }
    	editor.commit();

	}
	
	/**
	 * Switches the start screen between intro text and best scores on each call, then reschedules
	 * itself after hiScoreRefresh ms through mHiscoreHandler. While a game runs it does nothing,
	 * so the cycle stops until init schedules it again.
	 */
	public void updateHiscores() {
    	if (gameOn == false) {
	    	if (hiscoresShown == true) {
				iHiscoreCounter = 0;
	    		TextView tIntro = (TextView) findViewById(R.id.introtext);
	    		tIntro.setVisibility(View.VISIBLE);
		    	tHiScores = (TextView) findViewById(R.id.hiscores1);
		        tHiScores.setVisibility(View.GONE);	    	
		        tHiScoreTitle = (TextView) findViewById(R.id.hiscoretitle);
		        tHiScoreTitle.setVisibility(View.GONE);
		        hiscoresShown = false;
	    	} else {
	    		TextView tIntro = (TextView) findViewById(R.id.introtext);
	    		tIntro.setVisibility(View.GONE);
		    	tHiScores = (TextView) findViewById(R.id.hiscores1);
		    	// Element 0 of each level list is its best score; the lines show levels 1 to 5 in
		    	// list order.
		    	String score = "\t   " + String.valueOf(vHiScores.elementAt(0).get(0));
		    	String hiscorestring = getString(R.string.level) + " 1 :"+score;
		    	score = "\t   " + String.valueOf(vHiScores.elementAt(1).get(0));
		    	hiscorestring += "\n" + getString(R.string.level) + " 2 :"+score;
		    	score = "\t   " + String.valueOf(vHiScores.elementAt(2).get(0));
		    	hiscorestring += "\n" + getString(R.string.level) + " 3 :"+score;
		    	score = "\t   " + String.valueOf(vHiScores.elementAt(3).get(0));
		    	hiscorestring += "\n" + getString(R.string.level) + " 4 :"+score;
		    	score = "\t   " + String.valueOf(vHiScores.elementAt(4).get(0));
		    	hiscorestring += "\n" + getString(R.string.level) + " 5 :"+score;
		    	
		    	
		    	tHiScores.setText(hiscorestring);
		        tHiScores.setVisibility(View.VISIBLE);	    	
		        tHiScoreTitle = (TextView) findViewById(R.id.hiscoretitle);
		        tHiScoreTitle.setText(R.string.hiscores);
		        tHiScoreTitle.setVisibility(View.VISIBLE);
				hiscoresShown = true;
	    	}
	
	    	// Replaces any refresh pending in mHiscoreHandler, so that handler holds at most one.
	    	mHiscoreHandler.sleep(hiScoreRefresh);
    	}
    }
    
    /**
     * Closing the gate stops falling blocks and step waits while the activity is not in front.
     */
    @Override
    protected void onPause() {
    	super.onPause();
        mGameIsRunning = false;
    }
    /**
     * Opens the gate again, including on the first resume after onCreate, before any game exists.
     */
    @Override
    protected void onResume() {
    	super.onResume();
        mGameIsRunning = true;
    }
 
    /**
     * Returns true so the menu can open; onPrepareOptionsMenu fills it each time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	return true;
    }
    
	/**
	 * Rebuilds the menu each time it opens: settings and levels when no game runs, the in-game
	 * menu otherwise. The in-game menu also pauses the fall until the menu closes or an item
	 * resumes it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		menu.clear();
    	if (gameOn == false) {
	      inflater = getMenuInflater();
	      inflater.inflate(R.menu.menu, menu);
	        // Mark the current level
	        if (difficulty == 5) menu.findItem(R.id.level1).setChecked(true);
	        if (difficulty == 4) menu.findItem(R.id.level2).setChecked(true);
	        if (difficulty == 3) menu.findItem(R.id.level3).setChecked(true);
	        if (difficulty == 2) menu.findItem(R.id.level4).setChecked(true);
	        if (difficulty == 1) menu.findItem(R.id.level5).setChecked(true);
        } else {

           	mGameIsRunning = false;
		      inflater = getMenuInflater();
		      inflater.inflate(R.menu.gamemenu, menu);
        }
        // Both menus must contain the sound and vibrate items, since findItem is used here without
        // a null check.
        if (soundsOn == true) menu.findItem(R.id.sound).setChecked(true);      
        if (vibrateOn == true) menu.findItem(R.id.vibrate).setChecked(true);      

		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		// Only a menu without the submenu item resumes the game here.
		MenuItem subMenu = menu.findItem(R.id.submenu);
		if (subMenu == null) 
			mGameIsRunning = true;
	}

	/**
	 * Sound and vibrate toggle their flag and resume a paused game. A level item that was checked
	 * is only unchecked; otherwise it becomes checked and sets difficulty.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case R.id.sound:
        		if (gameOn == true)
        			mGameIsRunning = true;
                if (item.isChecked()) { 
                    item.setChecked(false);
            		Toast.makeText(this, "Sound is OFF", Toast.LENGTH_SHORT).show();
            		soundsOn = false;
                } else {
                    item.setChecked(true); 
            		Toast.makeText(this, "Sound is ON", Toast.LENGTH_SHORT).show();
            		soundsOn = true;
                }
                break;
            case R.id.vibrate:
        		if (gameOn == true)
            		mGameIsRunning = true;
                if (item.isChecked()) { 
                    item.setChecked(false);
            		Toast.makeText(this, "Vibrate is OFF", Toast.LENGTH_SHORT).show();
            		vibrateOn = false;
                } else {
                    item.setChecked(true); 
            		Toast.makeText(this, "Vibrate is ON", Toast.LENGTH_SHORT).show();
            		vibrateOn = true;
                }
                break;

            case R.id.level1:
                if (item.isChecked()) { 
                	item.setChecked(false);
                }
                else { 
                	item.setChecked(true);
                	Toast.makeText(this, "Baby level 1 selected", Toast.LENGTH_SHORT).show();
                	setDifficulty(5);
                }
                break;
            case R.id.level2:
                if (item.isChecked()) { 
                	item.setChecked(false);
                }
                else { 
                	item.setChecked(true);
                	Toast.makeText(this, "Turtle level 2 selected", Toast.LENGTH_SHORT).show();
                	setDifficulty(4);
                }
                break;
            case R.id.level3:
                if (item.isChecked()) { 
                	item.setChecked(false);
                }
                else { 
                	item.setChecked(true);
                	Toast.makeText(this, "Clown level 3 selected", Toast.LENGTH_SHORT).show();
                	setDifficulty(3);
                }
                break;
            case R.id.level4:
                if (item.isChecked()) { 
                	item.setChecked(false);
                }
                else { 
                	item.setChecked(true);
                	Toast.makeText(this, "Monkey level 4 selected", Toast.LENGTH_SHORT).show();
                	setDifficulty(2);
                }
                break;
            case R.id.level5:
                if (item.isChecked()) { 
                	item.setChecked(false);
                }
                else { 
                	item.setChecked(true);
                	Toast.makeText(this, "Cobra level 5 selected", Toast.LENGTH_SHORT).show();
                	setDifficulty(1);
                }
                break;
		}
		
		return true;
	}
	
    /**
     * Plays a loaded sound at the music stream's volume ratio, e.g. 6 of 15 gives 0.4 on both
     * channels. A loops value above 1 is halved into the repeat count and played at double rate,
     * so 4 removed letters give two repeats. 0 or 1 is used directly at normal rate.
     */
    public final void playSound(int resid, int loops) {
		if (soundsOn == true) {
			AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volume = streamVolumeCurrent / streamVolumeMax;
			if (loops > 1) {
				int loop = loops/2;
				soundPool.play(soundPoolMap.get(resid), volume, volume, 
																1, loop, 2 );
			} else { 
				soundPool.play(soundPoolMap.get(resid), volume, volume, 
						1, loops, 1);
			}
		}
    }

    /**
     * Gives a 50 ms buzz when vibrateOn is set; init must have assigned vibrator first.
     */
    public final void vibrate() {
		if (vibrateOn == true) {
			vibrator.vibrate(50);
		}
    }
    
    /**
     * Bound to the thread that constructs the activity, where fields are initialised. Each message
     * 0 runs updateHiscores, and sleep replaces any pending message with a new delayed one.
     */
    class HiscoreHandler extends Handler {
	        @Override  
	        public void handleMessage(Message msg) {  
	        	updateHiscores();
	        }  
	        public void sleep(long delayMillis) {  
	                this.removeMessages(0);  
	                sendMessageDelayed(obtainMessage(0), delayMillis);  
	        }  
    }
}
