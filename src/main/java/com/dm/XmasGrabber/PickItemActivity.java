/*
 * Hosts the game's menu screens and the audio, vibration and preference state they share. onCreate
 * reads preference keys and game IDs from resources, opens the score and settings stores, loads
 * the click sound, builds the six menu views with this activity, and shows the main menu. Menu
 * views read this activity's public fields, such as the sound flags, mSoundPool, mVolume, the key
 * strings, mMenuStack and mCurMenu. The back key pops mMenuStack and shows that menu, or opens a
 * quit dialog when the stack is empty. Background music runs as a service: it is stopped on pause
 * and destroy, and restarted on resume and, after a delay, when a launched activity returns a
 * result.
 */
package com.dm.XmasGrabber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Stack;

public class PickItemActivity extends Activity {
	private final boolean mAdEnable = true;
	
	/**
	 * Placeholder values; onCreate replaces both from integer resources.
	 */
	int GAME_ID_QUICK = 0;
	int GAME_ID_INFINITE = 1;
	
	/**
	 * Passed as the "GameMode" extra to GameActivity, as QuickMenuView does with GAME_MODE_QUICK.
	 */
	final int GAME_MODE_QUICK = 1;
	final int GAME_MODE_INFINITE = 2;
	
	/**
	 * Request code passed to startActivityForResult; QuickMenuView.handleResult acts only on
	 * results that carry it.
	 */
	final int RESULT_REQUEST = 85;
	
	public SharedPreferences mSettings = null;
	public SharedPreferences mScoresStore = null;
	
	public boolean mMusicOn = false;
	public boolean mVibrateOn = false;
	public boolean mBgMusicOn = false;
	
	/**
	 * Possible values for mScoreType, which a menu sets before entering the score list
	 * (QuickMenuView sets SCORE_QUICK).
	 */
	public final int SCORE_QUICK = 1;
	public final int SCORE_INFINITE = 2;
	
	public int mScoreType = SCORE_QUICK;
	
	public MainMenuView mMainMenuView = null;
	public QuickMenuView mQuickMenuView = null;
	public InfiniteMenuView mInfiniteMenuView = null;
	public HelpMenuView mHelpMenuView = null;
	public SettingsMenuView mSettingsMenuView = null;
	public ScoreListView mScoreListView = null;
	
	/**
	 * Back-key history: a non-empty stack means there is a menu to return to, and an empty one
	 * leads to the quit dialog. mCurMenu receives every activity result.
	 */
	public Stack<MenuBase> mMenuStack = null;
	public MenuBase mCurMenu = null;
	
	public LayoutInflater mInflater = null;

	public SoundPool mSoundPool = null;
	public int mClickSound = 0;
	/**
	 * Music stream volume as a fraction of its maximum, from 0 to 1, used as both channel volumes
	 * when the click plays; for example, volume 9 of 15 gives 0.6.
	 */
	public float mVolume = 0;
    
	public Vibrator mVibrator = null;
	
	private AdView adView;
	
    // Local Score Storage tag
	String SCORE_STORE_TAG;
	/**
	 * All key strings stay null until onCreate loads them from string resources.
	 */
	String QUICK_SCORE_KEY;
	String QUICK_LASTSCORE_KEY;
	String QUICK_LASTLEVEL_KEY;
	String QUICK_LEFTTIME_KEY;
	String PLAYER_NAME_KEY;
	String QUICK_MAXCHAIN_KEY;
	String QUICK_SCORE_RESUBMIT_KEY;
	String INFINITE_CHAINS_KEY;
	String INFINITE_SCORE_RESUBMIT_KEY;
	String INFINITE_SCORE_KEY;
	String INFINITE_LASTLEVEL_KEY;	
	
	
	// Local Settings Storage tag
	String SETTINGS_TAG;
	String SETTINGS_MUSIC_KEY;
	String SETTINGS_BGMUSIC_KEY;
	String SETTINGS_VIBRATE_KEY;
	
	private final String DEBUG_TAG = "PickItemActivity";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        //Initialize public variables in PickItemActivity
        Resources res = getResources();
        GAME_ID_QUICK = res.getInteger(R.integer.game_id_quick);
        GAME_ID_INFINITE = res.getInteger(R.integer.game_id_infinite);
        SCORE_STORE_TAG = res.getString(R.string.score_tag);
        SETTINGS_TAG = res.getString(R.string.settings_tag);
        QUICK_SCORE_KEY = res.getString(R.string.quick_score_key);
        QUICK_LASTSCORE_KEY = res.getString(R.string.quick_lastscore_key);
        QUICK_LASTLEVEL_KEY = res.getString(R.string.quick_lastlevel_key);
        QUICK_LEFTTIME_KEY = res.getString(R.string.quick_lefttime_key);
        QUICK_MAXCHAIN_KEY = res.getString(R.string.quick_maxchain_key);
        QUICK_SCORE_RESUBMIT_KEY = res.getString(R.string.quick_resubmit_key);
        INFINITE_CHAINS_KEY = res.getString(R.string.infinite_maxchain_key);
        INFINITE_SCORE_RESUBMIT_KEY = res.getString(R.string.infinite_resubmit_key);
        INFINITE_SCORE_KEY = res.getString(R.string.infinite_score_key);
        INFINITE_LASTLEVEL_KEY = res.getString(R.string.infinite_lastlevel_key);
        SETTINGS_MUSIC_KEY = res.getString(R.string.musicon_key);
        SETTINGS_BGMUSIC_KEY = res.getString(R.string.bgmusicon_key);
        SETTINGS_VIBRATE_KEY = res.getString(R.string.vibrateon_key);
        PLAYER_NAME_KEY = res.getString(R.string.playername_key);
        HINTDELAY_KEY =res.getString(R.string.hintdelay_key);
        
        // Two separate private stores: one for scores and saved progress, one for the sound and
        // vibration settings.
        mScoresStore = getSharedPreferences(SCORE_STORE_TAG, Context.MODE_PRIVATE);
        mSettings = getSharedPreferences(SETTINGS_TAG, Context.MODE_PRIVATE);
        
        //get volume state
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);  
    	// The float cast comes before the division; integer division would give 0 for any volume
    	// below the maximum.
    	mVolume = (float)am.getStreamVolume(AudioManager.STREAM_MUSIC)/am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);  
        // Each setting defaults to on when it has never been saved.
        mMusicOn = mSettings.getBoolean(SETTINGS_MUSIC_KEY, true);
        mBgMusicOn = mSettings.getBoolean(SETTINGS_BGMUSIC_KEY, true);
        mVibrateOn = mSettings.getBoolean(SETTINGS_VIBRATE_KEY, true);
        
        //Load sound
        mInflater = getLayoutInflater();
        // Up to three streams can play at once on the music stream; mClickSound keeps the id that
        // load returns for later play calls.
        mSoundPool = new SoundPool( 3, AudioManager.STREAM_MUSIC, 100);
        mClickSound = mSoundPool.load(this, R.raw.sound_click, 1);
        mVibrator = (Vibrator) getSystemService (Context.VIBRATOR_SERVICE);
        
       //Initialize stacks of menu operations
        mMenuStack = new Stack<MenuBase>();
        mMenuStack.clear();
        
        //Prepare display menus
        mMainMenuView = new MainMenuView(this);
        mQuickMenuView = new QuickMenuView(this);
        mInfiniteMenuView = new InfiniteMenuView(this);
        mHelpMenuView = new HelpMenuView(this);
        mSettingsMenuView = new SettingsMenuView(this);
        mScoreListView = new ScoreListView(this);
        
        //Show up main menu at startup.
        mMainMenuView.Showup();

        adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
        
        // A single intent is reused, so every start and stop targets the same service.
        mBgMusicIntent = new Intent();
        mBgMusicIntent.setClass(this, MusicService.class);
        
        // Used only for the delayed music restart in onActivityResult; onDestroy clears it.
        mBgMusicHandler = new Handler();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The back key is always consumed, whether it pops a menu or opens the quit dialog; other
    	// keys are logged and passed on.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {  
    		if (!mMenuStack.isEmpty()) {
    			MenuBase last = mMenuStack.pop();
    			last.Showup();
    		} else {
    			confirmQuit();
    		}
			return true;
    	}
    	Log.i(DEBUG_TAG, "Received a  key event:" + event + " . mMenuStack is empty?(" + mMenuStack.isEmpty() + ")");
    	return super.onKeyDown(keyCode, event);
    }
    
    private Handler mBgMusicHandler;
    public Intent mBgMusicIntent;

	@Override
    protected void onDestroy() {
		// Drops a pending delayed restart so it cannot start the music service after the activity
		// is destroyed.
		mBgMusicHandler.removeCallbacksAndMessages(null);
		
        if (mSoundPool != null) {
        	mSoundPool.release();
        }
        //Stop background music service
        stopService(mBgMusicIntent);
        adView.destroy();
        super.onDestroy();
    }
    
	@Override
    protected void onPause() {
		//Stop background music service
		if (mBgMusicOn) {
			// Stopped only when enabled, matching the condition under which it is started.
			stopService(mBgMusicIntent);
		}
		super.onPause();
    }

    @Override
    protected void onResume() {
    	//Resume background music service
		if (mBgMusicOn) {
			startService(mBgMusicIntent);
		}
		//update volume value
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);  
		// Re-reads the volume because it may have changed while the activity was paused.
		mVolume = (float)am.getStreamVolume(AudioManager.STREAM_MUSIC)/am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);  
		
		super.onResume();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    String HINTDELAY_KEY;
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the result to whichever menu is current, then reloads the ad; with no current
        // menu, neither happens.
        if (mCurMenu != null) {
        	mCurMenu.handleResult(requestCode, resultCode, data);
			adView.loadAd(new AdRequest.Builder().build());
        }
        
        if (mBgMusicOn) {
			// Restarts the music service 500 ms later; onDestroy cancels this if it is still
			// pending.
			mBgMusicHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					//Resume background music service
					startService(mBgMusicIntent);
				}
			}, 500);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
    /**
     * Shows a custom quit dialog whose three buttons share one click listener and one touch
     * listener; the touch listener swaps each button between its pressed and normal image.
     */
    private void confirmQuit() {
    	final AlertDialog ad = new AlertDialog.Builder(this).create();  
   	 
    	View.OnClickListener clickListener = new View.OnClickListener() {
	   	 
	   		public void onClick(View v) {
	   			if (mMusicOn) {
	   				mSoundPool.play(mClickSound, mVolume, mVolume, 1, 0, 1);
	   			}
	   			
	   			// The dialog is dismissed before the chosen action runs.
	   			ad.dismiss();
	   			
	   			switch (v.getId()) {
	   			// "Yes" finishes the activity, and "rate" opens the store page and then finishes;
	   			// "no" reaches the default case and only closes the dialog.
	   			case R.id.btn_quit_yes:
	   				finish();
	       			break;
	       			
	   			case R.id.btn_quit_rate:
	   				Uri uri = Uri.parse("market://details?id=com.dm.XmasGrabber");  
	   				Intent it = new Intent(Intent.ACTION_VIEW, uri);  
	   				startActivity(it);
	   				finish();
	   			default:
	   				break;
	   			}
	   		}
	   	};
	   	
	   	View.OnTouchListener touchListener = new View.OnTouchListener() {
	   		public boolean onTouch(View v, MotionEvent event) {
	   			int action = event.getAction();
	   	        if (action == MotionEvent.ACTION_DOWN) {
	   	        	switch ( v.getId() ) {
					case R.id.btn_quit_yes:
						((ImageButton)v).setImageResource(R.drawable.btn_yes_pressed);
						break;
						
					case R.id.btn_quit_rate:
						((ImageButton)v).setImageResource(R.drawable.btn_rate_pressed);
						break;
						
					case R.id.btn_quit_no:
						((ImageButton)v).setImageResource(R.drawable.btn_no_pressed);
						break;
					default:
						break;
					}
	   	        } else if (action == MotionEvent.ACTION_UP) {
	   	        	switch ( v.getId() ) {
					case R.id.btn_quit_yes:
						((ImageButton)v).setImageResource(R.drawable.btn_yes_normal);
						break;
						
					case R.id.btn_quit_rate:
						((ImageButton)v).setImageResource(R.drawable.btn_rate_normal);
						break;
						
					case R.id.btn_quit_no:
						((ImageButton)v).setImageResource(R.drawable.btn_no_normal);
						break;
					default:
						break;
	   	        	}
	   	        }
	   			// Returning false leaves the event to the button itself, so onClick still fires
	   			// after the image swap.
	   			return false;
	   		}		
	   	};
   	 
    	// Inflated with no parent; the dialog takes the view through setView.
    	View dialogView = mInflater.inflate(R.layout.quit_dialog, null);
    	
    	ImageButton btn_yes = (ImageButton)dialogView.findViewById(R.id.btn_quit_yes);
    	btn_yes.setOnClickListener(clickListener);
    	btn_yes.setOnTouchListener(touchListener);
    	
    	ImageButton btn_no = (ImageButton)dialogView.findViewById(R.id.btn_quit_no);
    	btn_no.setOnClickListener(clickListener);
    	btn_no.setOnTouchListener(touchListener);
    	
    	ImageButton btn_rate = (ImageButton)dialogView.findViewById(R.id.btn_quit_rate);
    	btn_rate.setOnClickListener(clickListener);
    	btn_rate.setOnTouchListener(touchListener);
    	
    	ad.setView(dialogView);
    	ad.show();
    }
}
