/*
 * Runs one game on an 8x8 board, in a timed quick mode or an untimed infinite mode whose levels
 * follow the score. A tap on an empty cell finds the first filled cell in each direction; matching
 * pairs among them are cleared for points, and big clears leave a bomb or thunder that later taps
 * set off through mMotion. TimeThread ticks every 100 ms, drives the time, chain window, hints and
 * start delay, and posts messages that mMsgHandler applies on the UI thread. Both threads share
 * the status, time and chain fields. Progress, best scores, settings and the player name persist
 * in SharedPreferences.
 */
package com.dm.XmasGrabber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

public class GameActivity extends Activity {
	public final static boolean Debug_Mode = false;
	private final String DEBUG_TAG = "Helper";

	int GAME_ID_QUICK, GAME_ID_INFINITE;
	// Game Status:
	// 0 - Stop, 1 - Pause, 2 - Start, 3 - Delay Start
	static final int GAME_UNINIT = -1;
	/**
	 * The time thread counts only in GAME_START. GAME_DELAY_START counts mStartDelay down and then
	 * switches itself to GAME_START, and GAME_STOP resets the thread's counters. GAME_UNINIT marks
	 * mLastGameStatus as not yet saved by onPause.
	 */
	static final int GAME_STOP = 0;
	static final int GAME_PAUSE = 1;
	static final int GAME_START = 2;
	static final int GAME_DELAY_START = 3;

	static final String IabTAG = "Helper";
	/**
	 * Zero-based; the screen shows mCurLevel + 1. Levels whose shown number is even use the bonus
	 * background, the bonus pause and a bomb/thunder threshold one lower.
	 */
	int mCurLevel = 0; // start from 0
	/**
	 * Score range of the current level, from getLevelBottom and getLevelTop. The margin is top
	 * minus bottom and divides the progress percentage; in infinite mode it is also the main bar's
	 * maximum.
	 */
	int mCurLevelTop = 0, mCurLevelBottom = 0, mCurLevelMargin = 0;
	/**
	 * Board size. Each cell view's id is row * mCol + col, so the touch handler can recover the
	 * cell from the id.
	 */
	public static final int mRow = 8;
	public static final int mCol = 8;
	/**
	 * Upper bound for level increments and for the getLevelByScore search.
	 */
	int mMaxLevel = 409;

	static final int GAME_MODE_QUICK = 1, GAME_MODE_INFINITE = 2;
	/**
	 * Chain window in time-thread ticks. Twenty ticks of 100 ms give two seconds after each
	 * scoring tap for the next one to extend the chain.
	 */
	public final static int MULTI_HIT_MAX_COUNT = 20;
	/**
	 * Message codes that the time thread posts and mMsgHandler handles on the UI thread.
	 */
	static final int MSG_TIME_OUT = 0x1000, MSG_UPDATE_TIME = 0x1001,
			MSG_REGEN_BALLOON = 0x1002, MSG_SHOW_HINT = 0x1003;

	/**
	 * MSG_MULTI_HIT_DEC redraws the chain bar. MSG_UPDATE_SCORE runs updateGameStatus as a hit
	 * without the floating score.
	 */
	static final int MSG_MULTI_HIT = 0x1004,
			MSG_MULTI_HIT_DEC = 0x1005, MSG_UPDATE_SCORE = 0x1006;
	/**
	 * Infinite-mode level base: for n > 0, level n starts at (n*n + 1) * 400 points.
	 */
	static final int levelScoreBase = 400;

	/**
	 * The six ordinary pictures a filled cell can hold; genRandomItems picks one uniformly for
	 * each cell.
	 */
	Integer[] mImageIds = { R.drawable.pic01, R.drawable.pic02,
			R.drawable.pic03, R.drawable.pic04, R.drawable.pic05,
			R.drawable.pic06 };

	/**
	 * Picture ids of the special items. A tap that clears pairs fires any of these that stand
	 * between the tap and a cleared cell, and fires one that sits in the tapped cell itself.
	 */
	final int mBombId = R.drawable.pic_bomb;
	final int mThunderId = R.drawable.pic_thunder;
	int mGameBgSelect = 0;

	// Keys and defaults for accessing the stored high score
	String SCORE_TAG, SETTINGS_TAG;
	String QSCORE_KEY, QSCORE_RESUBMIT_KEY, QCHAINS_KEY, QLASTLEVEL_KEY,
			QLASTSCORE_KEY, QLEFTTIME_KEY;
	String ISCORE_RESUBMIT_KEY, ISCORE_KEY, ICHAINS_KEY, ILASTLEVEL_KEY;
	String SETTINGS_MUSIC_KEY, SETTINGS_BGMUSIC_KEY, SETTINGS_VIBRATE_KEY;
	String PLAYER_NAME_KEY, LASTPLAYER_NAME_KEY;
	String HINTDELAY_KEY;

	SharedPreferences mSettings = null;
	SharedPreferences mScoresStore = null;
	boolean mMusicOn = false, mBgMusicOn = false, mVibrateOn = false;
	/**
	 * mQuickBestScore is the stored quick-mode best. mInfiniteScore is the stored infinite score,
	 * which also seeds mScore when infinite mode starts.
	 */
	int mQuickBestScore = 0, mInfiniteScore = 0;
	String mPlayerName = null;
	int mGameStage = 0;
	int mDisplayWidth = 0, mDisplayHeight = 0;

	// Views
	FrameLayout mBottomLayer = null;
	LinearLayout mMotionParent;
	MotionView mMotion;
	TextView mMultiHitDisplay = null, mLevelDisplay = null,
			mProgressDisplay = null, mScoreDisplay = null;
	TextView mTimeDisplay;
	/**
	 * The board, created on the first initGame and reused after that; the touch handler, the
	 * generators and checkItems all lock on this array. mValid true means the cell can be tapped
	 * (empty, or holding a bomb or thunder); false means it holds an ordinary picture.
	 */
	GameItem[][] mBlockItems = null;
	/**
	 * Row containers from the layout; setItems refills them with the cell views.
	 */
	LinearLayout[] mItemRows = new LinearLayout[mRow];
	/**
	 * Up to four hint cells, each stored as {row, col}, found by the last checkItems. The count is
	 * reset whenever a tap clears pairs, so an old hint is not pulsed.
	 */
	int[][] mHintCoordinates = { new int[2], new int[2], new int[2],
			new int[2] };
	Integer mHintCoordinatesCount = 0;

	ImageButton mPlayPause = null;
	private AdView adView;
	private final boolean mAdEnable = true;
	boolean mPauseButtonPressed = false;
	ImageView mPauseDisplay = null;
	int mCurPauseDisplayId = R.drawable.pause;

	Handler mMsgHandler = null;
	/**
	 * Cleared by onDestroy, and by the back key in infinite mode, to end TimeThread's loop. It is
	 * volatile so the worker thread sees the change.
	 */
	volatile boolean mEnableTimeThread = true;
	TimeThread mTimeThread = null;
	/**
	 * Quick-mode time in seconds. mTimeCount starts at the 60-second limit, falls by one each
	 * second and by three on each miss, and rises by one on each hit. mHintTimeCount counts
	 * seconds since the last tap or the last new board.
	 */
	int mMaxTime = 60, mTimeCount = mMaxTime, mHintTimeCount = 0;
	ProgressBar mMainProgressBar, mSmallProgressBar;
	Integer mScore = 0;
	/**
	 * Chain state. mMultiHitTimeCount is the number of ticks left in the window, mMultiHits is the
	 * chain length so far, and mMaxHits is the best chain, shown as Max Chain.
	 */
	int mMultiHitTimeCount = MULTI_HIT_MAX_COUNT, mMultiHits = 0, mMaxHits = 0;

	int mGameStatus = GAME_STOP, mLastGameStatus = GAME_UNINIT;
	/**
	 * Ticks spent in GAME_DELAY_START before play starts. Ten ticks of 100 ms, plus the tick that
	 * switches the status, give about 1.1 s.
	 */
	int mStartDelay = 10;
	int mGameMode = GAME_MODE_INFINITE;
	AlertDialog mDialog;
	AlertDialog.Builder mDialogBuilder;
	LinearLayout mShowScoreLayout;

	// Settings
	MediaPlayer mPlayStart = null;
	MediaPlayer mPlayWin = null;
	MediaPlayer mPlayHeartBreak = null;
	Intent mBgMusicIntent = null;

	// Sound effect
	SoundPool mSoundPool = null;
	int mSoundBomb = 0, mSoundThunder = 0, mSoundClick1 = 0,
			mSoundClick2 = 0, mSoundClick3 = 0, mSoundClick4 = 0,
			mSoundClickMiss = 0, mSoundTouch = 0;
	Vibrator mVibrator = null;
	/**
	 * Vibrator patterns of alternating off and on durations in ms, starting with a delay. They are
	 * used with repeat -1, so each plays once.
	 */
	long[] mVibratePattern = { 0, 100 }, mPatternHeartBreak = { 100, 100,
			200, 100 };
	/**
	 * Set when the board has no move left. The time thread picks it up on its next one-second
	 * tick, pauses play and posts MSG_REGEN_BALLOON. Taps on the board are ignored while it is
	 * set.
	 */
	boolean mReGenBalloon = false;
	/**
	 * Seconds without a tap between hint pulses; read from settings, with a default of 5.
	 */
	int mHintDelay = 5;

	final int BONUS_LEVEL = 2;
	/**
	 * Animation kinds that getAnimation accepts.
	 */
	final int ANIM_CLICK = 0, ANIM_GROWUP = 1, ANIM_DISAPPEAR = 3;

	/**
	 * Play/pause button. Pressing it shows the pressed image. Releasing it toggles between running
	 * and paused, stops or restarts background music with it, and shows the pause overlay while
	 * paused.
	 */
	private OnTouchListener mPlayPauseTouchHandler = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mPauseButtonPressed) {
					((ImageButton) v).setImageResource(R.drawable.play_pressed);

				} else {
					((ImageButton) v).setImageResource(R.drawable.pause_pressed);

				}
				break;
			case MotionEvent.ACTION_UP:
				if (mMusicOn) {
					mSoundPool.play(mSoundTouch, mVolume, mVolume, 1, 0, 1);
				}
				// Resuming sets GAME_START directly, without a start delay.
				if (mPauseButtonPressed) {
					if (mBgMusicOn)
						startService(mBgMusicIntent);
					mPauseDisplay.setAlpha(0);
					((ImageButton) v)
							.setImageResource(R.drawable.pause_normal);
					mGameStatus = GAME_START;
					mPauseButtonPressed = false;
				} else {
					if (mBgMusicOn)
						stopService(mBgMusicIntent);
					// A level-up or bonus image may still be on the overlay, possibly with an
					// animation running; it is replaced by the plain pause image.
					if (mCurPauseDisplayId != R.drawable.pause) {
						mPauseDisplay.clearAnimation();
						mCurPauseDisplayId = R.drawable.pause;
						mPauseDisplay.setImageResource(mCurPauseDisplayId);
					}
					mPauseDisplay.setAlpha(255);
					((ImageButton) v).setImageResource(R.drawable.play_pressed);
					// Dropping the queue keeps time, hint and regeneration messages already posted
					// by the time thread from landing while paused. A dropped regeneration is asked
					// for again, so the time thread posts it after the resume.
					if (mMsgHandler.hasMessages(MSG_REGEN_BALLOON))
						mReGenBalloon = true;
					mMsgHandler.removeCallbacksAndMessages(null);
					mGameStatus = GAME_PAUSE;
					mPauseButtonPressed = true;
				}
			default:
				break;
			}
			// Returning false leaves the event to the button's own handling.
			return false;
		}
	};

	/**
	 * Click handler for the quick-mode score dialog. In stage 1 the first button submits a name;
	 * in stage 2 it replays from level 0, and the second button leaves the game.
	 */
	View.OnClickListener dialogClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mMusicOn) {
				mSoundPool.play(mSoundTouch, mVolume, mVolume, 1, 0, 1);
			}
			switch (v.getId()) {
			case R.id.btn_submit1:
				// Stage 1 accepts names of 1 to 16 characters, stores each as both the current and
				// the last player name, then swaps to the stage 2 dialog.
				if (mShowScoreStage == 1) {
					int textLength = mSubmitNameText.length();
					if (textLength <= 0) {
						Toast.makeText(GameActivity.this,
								"Please type your name.", Toast.LENGTH_SHORT)
								.show();
					} else if (textLength > 16) {
						mSubmitNameText.setText("");
						Toast.makeText(GameActivity.this,
								"Too long, the characters should be less than 16.",
								Toast.LENGTH_SHORT).show();
					} else {
						mScoresStore
								.edit()
								.putString(PLAYER_NAME_KEY,
										mSubmitNameText.getText().toString())
								.putString(LASTPLAYER_NAME_KEY,
										mSubmitNameText.getText().toString())
								.commit();

						if (mDialog != null) {
							mDialog.dismiss();
							mDialog = null;
						}
						mShowScoreStage = 2;
						// inflateDialogView makes a new layout and rebinds the fields, so the
						// stage 2 dialog gets its own views.
						inflateDialogView();
						mFinalScoreText.setText("" + mScore);
						mBestScoreText.setText("Best Score: " + mQuickBestScore);
						mBestScoreText.setVisibility(View.VISIBLE);
						mSubmitTipText.setVisibility(View.GONE);
						mSubmitNameText.setVisibility(View.GONE);
						mSubmitBtn1.setImageResource(R.drawable.btn_replay_normal);
						mSubmitBtn1.setOnClickListener(dialogClickListener);
						mSubmitBtn2.setVisibility(View.VISIBLE);
						mSubmitBtn2.setImageResource(R.drawable.btn_menu_normal);
						mSubmitBtn2.setOnClickListener(dialogClickListener);
						mDialog = mDialogBuilder.create();
						mDialog.setView(mShowScoreLayout);
						mDialog.setOnCancelListener(dialogCancelListener);
						mDialog.show();
						mShowScoreLayout.startAnimation(AnimationUtils
								.loadAnimation(GameActivity.this,
										R.anim.showup_anim));
					}
				} else {
					// Replay restarts quick play at level 0 with full time and zero score. The
					// percentage shows 0% because the score equals level 0's bottom: (0 - 0) * 100
					// / 839.
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
					mTimeCount = mMaxTime;
					mMaxHits = 0;
					mCurLevel = 0;
					mScore = 0;
					mCurLevelTop = getLevelTop(mCurLevel, mGameMode);
					mCurLevelBottom = getLevelBottom(mCurLevel, mGameMode);
					mCurLevelMargin = getLevelMargin(mCurLevel, mGameMode);
					mProgressDisplay
							.setText("Lv "
									+ (mCurLevel + 1)
									+ " "
									+ (mScore - mCurLevelBottom) * 100
									/ mCurLevelMargin + "%");
					// initGame deals a new board and enters the delayed start.
					initGame(mRow, mCol);
				}
				break;

			// Leaves the game and reports HasOldData false. The case then falls into default,
			// which only breaks.
			case R.id.btn_submit2:
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				Intent intent = new Intent();
				intent.putExtra("HasOldData", false);
				setResult(RESULT_OK, intent);
				finish();
			default:
				break;
			}
		}
	};

	/**
	 * Runs when the dialog is dismissed with back. From stage 1 it skips the name and shows the
	 * stage 2 dialog; from stage 2 it leaves the game, as the menu button does.
	 */
	DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			System.out.println("Submit Dialog canceled!");
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			if (mShowScoreStage == 1) {
				mShowScoreStage = 2;
				inflateDialogView();
				mFinalScoreText.setText("" + mScore);
				mBestScoreText.setText("Best Score: " + mQuickBestScore);
				mBestScoreText.setVisibility(View.VISIBLE);
				mSubmitTipText.setVisibility(View.GONE);
				mSubmitNameText.setVisibility(View.GONE);
				mSubmitBtn1.setImageResource(R.drawable.btn_replay_normal);
				mSubmitBtn1.setOnClickListener(dialogClickListener);
				mSubmitBtn2.setVisibility(View.VISIBLE);
				mSubmitBtn2.setImageResource(R.drawable.btn_menu_normal);
				mSubmitBtn2.setOnClickListener(dialogClickListener);
				mDialog = mDialogBuilder.create();
				mDialog.setView(mShowScoreLayout);
				mDialog.setOnCancelListener(dialogCancelListener);
				mDialog.show();
				mShowScoreLayout.startAnimation(AnimationUtils.loadAnimation(
						GameActivity.this, R.anim.showup_anim));
			} else if (mShowScoreStage == 2) {
				System.out.println("ShowScore Dialog canceled!");
				Intent intent = new Intent();
				intent.putExtra("HasOldData", false);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};

	/**
	 * Board touch handler, attached to every cell view. Only ACTION_DOWN acts, and only while the
	 * game runs and no regeneration is pending; the event is consumed either way.
	 */
	public OnTouchListener mGameTouchHandler = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if ((mGameStatus == GAME_START) && (!mReGenBalloon)) {
					mHintTimeCount = 0;
					boolean needUpdateGameStatus = true;

					boolean isNeedAnimation = false;
					int index = 0;
					int[][] positions = new int[4][2];
					// Score before this tap, used to work out the points the floating score shows.
					int deltaScore = mScore;
					int motionObjectCount = 0;
					int[][] motionPositions = new int[4][2];
					// The four direction lists and the trigger map are fields shared between taps,
					// so they are emptied before each scan.
					mMotionTrigger.clear();
					mUpList.clear();
					mDownList.clear();
					mLeftList.clear();
					mRightList.clear();

					// On an 8x8 board, dividing by mCol and taking the remainder by mRow both undo
					// id = row * mCol + col. For example, id 19 gives row 2, col 3.
					int row = v.getId() / mCol;
					int col = v.getId() % mRow;

					// Each scan walks outward from the tapped cell to the first filled cell
					// (mValid false), records it in positions, and maps its view id to that
					// direction's list of bombs and thunders passed on the way. Example: tapping
					// (3,3) with a thunder at (1,3) and a picture at (0,3) records (0,3), with the
					// thunder in mUpList.
					synchronized (mBlockItems) {
						for (int i = row - 1; i >= 0; --i) {
							if ((mBlockItems[i][col].mPicId.intValue() == mBombId)
									|| (mBlockItems[i][col].mPicId.intValue() == mThunderId)) {
								mUpList.add(mBlockItems[i][col]);
							}
							if (!mBlockItems[i][col].mValid) {
								mMotionTrigger.put(mBlockItems[i][col].mView
										.getId(), mUpList);
								positions[index][0] = i;
								positions[index][1] = col;
								index++;
								break;
							}
						}

						for (int i = row + 1; i < mRow; i++) {
							if ((mBlockItems[i][col].mPicId.intValue() == mBombId)
									|| (mBlockItems[i][col].mPicId.intValue() == mThunderId)) {
								mDownList.add(mBlockItems[i][col]);
							}
							if (!mBlockItems[i][col].mValid) {
								mMotionTrigger.put(mBlockItems[i][col].mView
										.getId(), mDownList);
								positions[index][0] = i;
								positions[index][1] = col;
								index++;
								break;
							}
						}

						for (int i = col + 1; i < mCol; i++) {
							if ((mBlockItems[row][i].mPicId.intValue() == mBombId)
									|| (mBlockItems[row][i].mPicId.intValue() == mThunderId)) {
								mRightList.add(mBlockItems[row][i]);
							}
							if (!mBlockItems[row][i].mValid) {
								mMotionTrigger.put(mBlockItems[row][i].mView
										.getId(), mRightList);
								positions[index][0] = row;
								positions[index][1] = i;
								index++;
								break;
							}
						}

						for (int i = col - 1; i >= 0; --i) {
							if ((mBlockItems[row][i].mPicId.intValue() == mBombId)
									|| (mBlockItems[row][i].mPicId.intValue() == mThunderId)) {
								mLeftList.add(mBlockItems[row][i]);
							}
							if (!mBlockItems[row][i].mValid) {
								mMotionTrigger.put(mBlockItems[row][i].mView
										.getId(), mLeftList);
								positions[index][0] = row;
								positions[index][1] = i;
								index++;
								break;
							}
						}

						// Every pair among the up to four found cells is compared, and each cell
						// of a matching pair becomes empty (mValid true). Four cells with one
						// picture give six matching pairs but still clear four cells.
						for (int i = 0; i < index - 1; i++) {
							for (int j = i + 1; j < index; j++) {
								if (mBlockItems[positions[i][0]][positions[i][1]]
										.theSame(mBlockItems[positions[j][0]][positions[j][1]])) {
									isNeedAnimation = true;
									mBlockItems[positions[i][0]][positions[i][1]].mValid = true;
									mBlockItems[positions[j][0]][positions[j][1]].mValid = true;
								}
							}
						}

						if (isNeedAnimation) {
							// Any earlier hint no longer applies once pairs are cleared.
							mHintCoordinatesCount = 0;
							// The hit sound rises with the chain length, in steps at 4, 8 and 12.
							if (mMusicOn) {
								if (mMultiHits <= 4)
									mSoundPool
											.play(mSoundClick1, mVolume,
													mVolume, 1, 0, 1);
								else if (mMultiHits <= 8)
									mSoundPool
											.play(mSoundClick2, mVolume,
													mVolume, 1, 0, 1);
								else if (mMultiHits <= 12)
									mSoundPool
											.play(mSoundClick3, mVolume,
													mVolume, 1, 0, 1);
								else
									mSoundPool
											.play(mSoundClick4, mVolume,
													mVolume, 1, 0, 1);
							}

							// A bomb or thunder in the tapped cell fires too. Its picture id is
							// zeroed, and scoring is not run from this tap.
							if (mBlockItems[row][col].mPicId.intValue() == mBombId) {
								mBlockItems[row][col].mPicId = 0;
								// schedule for bomb motion
								mMotion.scheduleBombMotion(row, col);
								needUpdateGameStatus = false;
							} else if (mBlockItems[row][col].mPicId.intValue() == mThunderId) {
								mBlockItems[row][col].mPicId = 0;
								// schedule for thunder motion
								mMotion.scheduleThunderMotion(row, col);
								needUpdateGameStatus = false;
							}

							// One disappear animation set is shared by all cleared cells.
							AnimationSet as = getAnimation(ANIM_DISAPPEAR);
							for (int i = 0; i < index; i++) {
								// Each cleared cell adds 5 points and is recorded for the click
								// motion as {col, row}, column first.
								if (mBlockItems[positions[i][0]][positions[i][1]].mValid) {
									motionPositions[motionObjectCount][1] = positions[i][0];
									motionPositions[motionObjectCount][0] = positions[i][1];
									motionObjectCount++;

									// The list mapped to this cell holds the bombs and thunders
									// passed on the way to it; they fire only when the cell they
									// lead to is cleared.
									ArrayList<GameItem> arrayTmp = mMotionTrigger
											.get(mBlockItems[positions[i][0]][positions[i][1]].mView
													.getId());
									// If this item has been in ArrayList,
									// schedule the list for specific motions
									if (arrayTmp.size() > 0) {
										for (GameItem bi : arrayTmp) {
											if (bi.mPicId.intValue() == mBombId) {
												// replace the object with empty
												// grid,
												// keep the original object to
												// obtain the row and col
												// information for re-generation
												bi.mPicId = 0;
												// schedule for bomb motion
												mMotion.scheduleBombMotion(
														bi.getRow(0),
														bi.getCol(0));
											} else {
												bi.mPicId = 0;
												// schedule for thunder motion
												mMotion.scheduleThunderMotion(
														bi.getRow(0),
														bi.getCol(0));
											}
										}
										// Once anything has fired, updateGameStatus is not called
										// from this tap.
										needUpdateGameStatus = false;
									}

									mBlockItems[positions[i][0]][positions[i][1]].mView
											.startAnimation(as);
									// Cleared cells become empty cells that can be tapped.
									mBlockItems[positions[i][0]][positions[i][1]].mView
											.setEnabled(true);
									mBlockItems[positions[i][0]][positions[i][1]].mView
											.setClickable(true);
									mScore += 5;
								}
							}

							// On levels whose shown number is even, both thresholds drop by one.
							// Example: clearing 3 cells at level index 1 (shown as Lv 2) gives 3
							// >= 4 - 1, so a thunder; at level index 0 the same clear gives a
							// bomb.
							int balanceValue = ((mCurLevel + 1) % 2 == 0) ? 1
									: 0;
							if (motionObjectCount >= 4 - balanceValue) {
								// The new item leaves the tapped cell tappable (mValid true) and
								// grows in.
								mBlockItems[row][col].mPicId = mThunderId;
								mBlockItems[row][col].mValid = true;
								mBlockItems[row][col].mView.setText(" ");
								mBlockItems[row][col].mView
										.setBackgroundResource(R.drawable.pic_thunder);
								mBlockItems[row][col].mView
										.startAnimation(getAnimation(ANIM_GROWUP));
							} else if (motionObjectCount >= 3 - balanceValue) {
								mBlockItems[row][col].mPicId = mBombId;
								mBlockItems[row][col].mValid = true;
								mBlockItems[row][col].mView.setText(" ");
								mBlockItems[row][col].mView
										.setBackgroundResource(R.drawable.pic_bomb);
								mBlockItems[row][col].mView
										.startAnimation(getAnimation(ANIM_GROWUP));
							}

							// While a chain is running, the floating score includes the chain bonus
							// that updateGameStatus adds to mScore after raising mMultiHits:
							// (mMultiHits + 1) * 5, once the raised count passes 1.
							if ((mMultiHitTimeCount > 0) && (mMultiHits > 0)) {
								mMotion.startClickMotion(row, col,
										motionPositions, motionObjectCount,
										mScore + (mMultiHits + 1) * 5 - deltaScore);
							} else
								mMotion.startClickMotion(row, col,
										motionPositions, motionObjectCount,
										mScore - deltaScore);
						}
					}
					// Also runs after a tap that cleared nothing, which counts as a miss (hit
					// false).
					if (needUpdateGameStatus)
						updateGameStatus(row, col, isNeedAnimation, deltaScore,
								false);
				}
			}
			return true;
		}
	};

	/**
	 * initData must run before initGame, because it binds the views and creates mMsgHandler and
	 * the sound objects that initGame uses. The time thread starts last, once the board is in
	 * GAME_DELAY_START.
	 */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.game);
		ImageView imageview = (ImageView) findViewById(R.id.grid);
		imageview.setAlpha(50);
		mMotionParent = (LinearLayout) findViewById(R.id.mymotion);
		mMotion = new MotionView(this);
		mMotionParent.addView(mMotion);
		mBgMusicIntent = new Intent();
		mBgMusicIntent.setClass(this, MusicService.class);
		initData();
		initGame(mRow, mCol);

		mTimeThread = new TimeThread();
		mTimeThread.start();

		adView = (AdView) this.findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Loads the preference keys and stored settings, sets up sounds and views, restores the mode's
	 * saved score and level, and creates the UI-thread message handler. The media players, the
	 * sound pool and the vibrator exist only when their setting is on, and each later use checks
	 * that setting first.
	 */
	private void initData() {
		Resources res = getResources();
		GAME_ID_QUICK = res.getInteger(R.integer.game_id_quick);
		GAME_ID_INFINITE = res.getInteger(R.integer.game_id_infinite);

		SCORE_TAG = res.getString(R.string.score_tag);
		SETTINGS_TAG = res.getString(R.string.settings_tag);

		QSCORE_KEY = res.getString(R.string.quick_score_key);
		QSCORE_RESUBMIT_KEY = res.getString(R.string.quick_resubmit_key);
		QCHAINS_KEY = res.getString(R.string.quick_maxchain_key);
		QLASTLEVEL_KEY = res.getString(R.string.quick_lastlevel_key);
		QLASTSCORE_KEY = res.getString(R.string.quick_lastscore_key);
		QLEFTTIME_KEY = res.getString(R.string.quick_lefttime_key);

		ISCORE_RESUBMIT_KEY = res.getString(R.string.infinite_resubmit_key);
		ISCORE_KEY = res.getString(R.string.infinite_score_key);
		ICHAINS_KEY = res.getString(R.string.infinite_maxchain_key);
		ILASTLEVEL_KEY = res.getString(R.string.infinite_lastlevel_key);

		SETTINGS_MUSIC_KEY = res.getString(R.string.musicon_key);
		SETTINGS_BGMUSIC_KEY = res.getString(R.string.bgmusicon_key);
		SETTINGS_VIBRATE_KEY = res.getString(R.string.vibrateon_key);

		PLAYER_NAME_KEY = res.getString(R.string.playername_key);
		LASTPLAYER_NAME_KEY = res.getString(R.string.lastplayername_key);

		HINTDELAY_KEY = res.getString(R.string.hintdelay_key);

		mScoresStore = getSharedPreferences(SCORE_TAG, MODE_PRIVATE);
		mSettings = getSharedPreferences(SETTINGS_TAG, MODE_PRIVATE);
		mMusicOn = mSettings.getBoolean(SETTINGS_MUSIC_KEY, true);
		mBgMusicOn = mSettings.getBoolean(SETTINGS_BGMUSIC_KEY, true);
		mVibrateOn = mSettings.getBoolean(SETTINGS_VIBRATE_KEY, true);
		mHintDelay = mSettings.getInt(HINTDELAY_KEY, 5);
		mPlayerName = mScoresStore.getString(PLAYER_NAME_KEY, null);

		// The mode comes from the launching intent, and is quick when the extra is absent.
		mGameMode = getIntent().getIntExtra("com.android.PickItem.GameMode",
				GAME_MODE_QUICK);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Get Display metrics
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		mDisplayWidth = metric.widthPixels; // 屏幕宽度
		mDisplayHeight = metric.heightPixels;

		mLastGameStatus = GAME_UNINIT;
		if (mBgMusicOn)
			startService(mBgMusicIntent);
		// Load sound resources
		if (mMusicOn) {
			mPlayStart = MediaPlayer.create(this, R.raw.sound_start);
			mPlayWin = MediaPlayer.create(this, R.raw.sound_win);
			mPlayHeartBreak = MediaPlayer.create(this, R.raw.heart_break);

			// Load sounds
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Volume as a fraction of the music stream's maximum; for example, 9 of 15 gives 0.6.
			// Every sound pool play uses it for both channels.
			mVolume = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC)
					/ am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
			mSoundBomb = mSoundPool.load(this, R.raw.sound_bomb, 1);
			mSoundThunder = mSoundPool.load(this, R.raw.sound_thunder, 1);
			mSoundClick1 = mSoundPool.load(this, R.raw.sound_hit_1, 1);
			mSoundClick2 = mSoundPool.load(this, R.raw.sound_hit_2, 1);
			mSoundClick3 = mSoundPool.load(this, R.raw.sound_hit_3, 1);
			mSoundClick4 = mSoundPool.load(this, R.raw.sound_hit_4, 1);
			mSoundClickMiss = mSoundPool.load(this, R.raw.sound_miss, 1);
			mSoundTouch = mSoundPool.load(this, R.raw.sound_click, 1);
		}

		if (mVibrateOn) {
			mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		}

		// Initialize views
		mBottomLayer = (FrameLayout) findViewById(R.id.game_bg);
		mMultiHitDisplay = (TextView) findViewById(R.id.mutihits);
		mLevelDisplay = (TextView) findViewById(R.id.levelinfo);
		mProgressDisplay = (TextView) findViewById(R.id.progressinfo);
		mScoreDisplay = (TextView) findViewById(R.id.score_display);
		// The time text and the level text share one view.
		mTimeDisplay = mProgressDisplay;
		mPlayPause = (ImageButton) findViewById(R.id.playpause_btn);
		mPauseDisplay = (ImageView) findViewById(R.id.pause);
		mPauseDisplay.setAlpha(0);
		mMainProgressBar = (ProgressBar) findViewById(R.id.mainprogress);
		mSmallProgressBar = (ProgressBar) findViewById(R.id.hitprogress);

		mItemRows[0] = (LinearLayout) findViewById(R.id.row0);
		mItemRows[1] = (LinearLayout) findViewById(R.id.row1);
		mItemRows[2] = (LinearLayout) findViewById(R.id.row2);
		mItemRows[3] = (LinearLayout) findViewById(R.id.row3);
		mItemRows[4] = (LinearLayout) findViewById(R.id.row4);
		mItemRows[5] = (LinearLayout) findViewById(R.id.row5);
		mItemRows[6] = (LinearLayout) findViewById(R.id.row6);
		mItemRows[7] = (LinearLayout) findViewById(R.id.row7);

		mMultiHitDisplay.setVisibility(View.INVISIBLE);
		mLevelDisplay.setText("Max Chain: 0");

		mPlayPause.setOnTouchListener(mPlayPauseTouchHandler);
		// The chain bar counts window ticks, so a full bar is 20.
		mSmallProgressBar.setMax(MULTI_HIT_MAX_COUNT);
		mMotionTrigger = new HashMap<Integer, ArrayList<GameItem>>();
		mUpList = new ArrayList<GameItem>();
		mDownList = new ArrayList<GameItem>();
		mLeftList = new ArrayList<GameItem>();
		mRightList = new ArrayList<GameItem>();

		// Restores saved progress. Quick mode reads the progress saved by the back key, with level
		// 0 and full time when none is saved, and corrects a stored level that does not fit the
		// score. It then falls through, so it also loads the best score and sets the main bar's
		// maximum to mMaxTime. Infinite mode resumes from the stored infinite score and sets the
		// main bar's maximum to the level's score range.
		switch (mGameMode) {
		case GAME_MODE_QUICK:
			mScore = mScoresStore.getInt(QLASTSCORE_KEY, 0);
			mMaxHits = mScoresStore.getInt(QCHAINS_KEY, 0);
			mCurLevel = mScoresStore.getInt(QLASTLEVEL_KEY, 0);
			mTimeCount = mScoresStore.getInt(QLEFTTIME_KEY, mMaxTime);
			// Example: a saved level 3 with 1000 points fails the range check, since quick level 3
			// starts at 3680. getLevelByScore then gives level 1, which covers 840 to 1979.
			if (!checkLevelByScore(mCurLevel, mScore, mGameMode))
				mCurLevel = getLevelByScore(mScore, mGameMode);
			mCurLevelTop = getLevelTop(mCurLevel, mGameMode);
			mCurLevelBottom = getLevelBottom(mCurLevel, mGameMode);
			mCurLevelMargin = getLevelMargin(mCurLevel, mGameMode);
			mProgressDisplay
					.setText("Lv "
							+ (mCurLevel + 1)
							+ " "
							+ (mScore - mCurLevelBottom) * 100
							/ mCurLevelMargin + "%");
			java.text.DecimalFormat df = new java.text.DecimalFormat(
					"00000000");
			mScoreDisplay.setText(df.format(mScore));
			//$FALL-THROUGH$
		default:
			mQuickBestScore = mScoresStore.getInt(QSCORE_KEY, 0);
			// initGame writes the actual score text later.
			mScoreDisplay.setText("00000000");
			mMainProgressBar.setMax(mMaxTime);
			break;

		case GAME_MODE_INFINITE:
			mInfiniteScore = mScoresStore.getInt(ISCORE_KEY, 0);
			mScore = mInfiniteScore;
			mMaxHits = mScoresStore.getInt(ICHAINS_KEY, 0);
			mCurLevel = mScoresStore.getInt(ILASTLEVEL_KEY, 0);

			if (!checkLevelByScore(mCurLevel, mInfiniteScore, mGameMode)) {
				mCurLevel = getLevelByScore(mInfiniteScore, mGameMode);
			}
			mCurLevelTop = getLevelTop(mCurLevel, mGameMode);
			mCurLevelBottom = getLevelBottom(mCurLevel, mGameMode);
			mCurLevelMargin = getLevelMargin(mCurLevel, mGameMode);
			mProgressDisplay.setText("Lv " + (mCurLevel + 1));

			df = new java.text.DecimalFormat("00000000");
			mScoreDisplay.setText(df.format(mInfiniteScore));
			mMainProgressBar.setMax(mCurLevelMargin);
			break;
		}

		mDialogBuilder = new AlertDialog.Builder(this);

		// Runs on the UI thread and applies what the time thread posts, so every view change
		// driven by the timer goes through here.
		mMsgHandler = new Handler() {
			public void handleMessage(Message msg) {

				switch (msg.what) {
				// Quick-mode time has run out: stop play, empty the time bar and open the score
				// dialog.
				case MSG_TIME_OUT:
					if (mMusicOn)
						mPlayWin.start();
					mGameStatus = GAME_PAUSE;
					mMainProgressBar.setProgress(0);
					showScore();
					break;
				case MSG_UPDATE_TIME:
					// In the last seconds (under 5), each tick vibrates and plays the heartbeat
					// sound.
					if (mTimeCount < 5) {
						if (mVibrateOn)
							mVibrator.vibrate(mPatternHeartBreak, -1);
						if (mMusicOn)
							mPlayHeartBreak.start();
					}
					// The bar is scaled to its maximum; in quick mode that maximum is mMaxTime, so
					// the result equals mTimeCount.
					mMainProgressBar
							.setProgress(mMainProgressBar.getMax()
									* mTimeCount / mMaxTime);
					break;
				// No move is left: deal a new board and go through the start delay. If a chain was
				// active, its window is refilled so the chain survives the new deal.
				case MSG_REGEN_BALLOON:
					mGameStage++;
					generateItems(mRow, mCol, true);
					mHintTimeCount = 0;
					mStartDelay = 10;
					mGameStatus = GAME_DELAY_START;
					if (mMusicOn)
						mPlayStart.start();
					if (mMultiHitTimeCount > 0) {
						mMultiHitTimeCount = MULTI_HIT_MAX_COUNT;
						mSmallProgressBar.setProgress(mMultiHitTimeCount);
					}
					break;
				// Pulses each hint cell found by the last checkItems to twice its size for half a
				// second.
				case MSG_SHOW_HINT:
					System.out.println("MSG_SHOW_HINT, count = "
							+ mHintCoordinatesCount);
					for (int i = 0; i < mHintCoordinatesCount; i++) {
						ScaleAnimation sa = new ScaleAnimation(1.0f, 2.f, 1.f,
								2.f, Animation.RELATIVE_TO_SELF, 0.5F,
								Animation.RELATIVE_TO_SELF, 0.5F);
						sa.setDuration(500);
						sa.setFillEnabled(false);

						mBlockItems[mHintCoordinates[i][0]][mHintCoordinates[i][1]].mView
								.startAnimation(sa);

					}
					break;
				case MSG_MULTI_HIT_DEC:
					mSmallProgressBar.setProgress(mMultiHitTimeCount);
					break;
				// Scores a hit without the floating text; see needUpdateGameStatus in the touch
				// handler.
				case MSG_UPDATE_SCORE:
					updateGameStatus(0, 0, true, 0, false);
					break;
				}

			}
		};

	}

	/**
	 * Score at which a level starts; level 0 and below start at 0. Quick: (10n + 200)(n + 1)^2, so
	 * level 1 starts at 840 and level 2 at 1980. Infinite: (n^2 + 1) * 400, so 800 and 2000.
	 */
	private int getBaseScoreByLevel(int level, int gameMode) {
		int score = 0;

		if (level <= 0)
			score = 0;
		else {
			switch (gameMode) {
			case GAME_MODE_QUICK:
				score = (level * 10 + 200) * (level + 1) * (level + 1);
				break;
			case GAME_MODE_INFINITE:
				score = (level * level + 1) * levelScoreBase;
				break;
			}
		}
		return score;
	}

	private int getLevelBottom(int level, int gameMode) {
		return getBaseScoreByLevel(level, gameMode);
	}

	/**
	 * Last score of the level, one below the next level's start; for example, 799 for infinite
	 * level 0.
	 */
	private int getLevelTop(int level, int gameMode) {
		return getBaseScoreByLevel(level + 1, gameMode) - 1;
	}

	/**
	 * Width of the range, used as the percentage divisor; for example, 839 for quick level 0.
	 */
	private int getLevelMargin(int level, int gameMode) {
		return getLevelTop(level, gameMode) - getLevelBottom(level, gameMode);
	}

	/**
	 * True when the score lies inside the level's range, both ends included.
	 */
	private boolean checkLevelByScore(int level, int score, int gameMode) {
		return ((getLevelBottom(level, gameMode) <= score) && (getLevelTop(
				level, gameMode) >= score));
	}

	/**
	 * Linear search upward from level 0. A score beyond every range up to mMaxLevel - 1 yields
	 * mMaxLevel.
	 */
	private int getLevelByScore(int score, int gameMode) {
		int level = 0;
		for (level = 0; level < mMaxLevel; level++) {
			if (checkLevelByScore(level, score, gameMode))
				break;
		}
		return level;
	}

	/**
	 * Stops the time thread and waits for it before clearing the queue, so nothing it posts lands
	 * after teardown. Then it frees the sound objects that were created.
	 */
	public void onDestroy() {
		mMotion.destroy();
		mEnableTimeThread = false;
		try {
			mTimeThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		mMsgHandler.removeCallbacksAndMessages(null);

		if (mPlayStart != null)
			mPlayStart.release();
		if (mPlayWin != null)
			mPlayWin.release();
		if (mPlayHeartBreak != null)
			mPlayHeartBreak.release();

		if (mSoundPool != null)
			mSoundPool.release();

		if (mBgMusicOn) {
			stopService(mBgMusicIntent);
		}

		adView.destroy();
		super.onDestroy();
	}

	ImageButton mSubmitBtn1;
	ImageButton mSubmitBtn2;
	TextView mSubmitTipText, mFinalScoreText, mBestScoreText;
	EditText mSubmitNameText;

	/** 1 - input name, 2 - show score **/
	int mShowScoreStage = 0;

	/**
	 * Opens the end-of-game dialog. It is reached from MSG_TIME_OUT, which only quick mode posts.
	 * A new best is stored with its resubmit flag. The dialog starts at stage 1 (name entry) when
	 * no player name is stored and at stage 2 otherwise. Saved quick progress is removed because
	 * this game has ended.
	 */
	public void showScore() {

		if (mScore > mQuickBestScore) {
			mQuickBestScore = mScore;
			mScoresStore.edit().putInt(QSCORE_KEY, mQuickBestScore)
					.putBoolean(QSCORE_RESUBMIT_KEY, true).commit();
		}

		inflateDialogView();
		mFinalScoreText.setText("" + mScore);
		mBestScoreText.setText("Best Score: " + mQuickBestScore);
		mBestScoreText.setVisibility(View.VISIBLE);
		if (!mScoresStore.contains(PLAYER_NAME_KEY)) {
			mShowScoreStage = 1;
			mSubmitTipText.setVisibility(View.VISIBLE);
			mSubmitNameText.setVisibility(View.VISIBLE);
			mSubmitNameText.setText(mScoresStore.getString(LASTPLAYER_NAME_KEY,
					""));
			mSubmitBtn1.setImageResource(R.drawable.btn_ok_normal);
			mSubmitBtn1.setOnClickListener(dialogClickListener);
			mSubmitBtn2.setVisibility(View.GONE);
		} else {
			mShowScoreStage = 2;
			mSubmitTipText.setVisibility(View.GONE);
			mSubmitNameText.setVisibility(View.GONE);
			mSubmitBtn1.setImageResource(R.drawable.btn_replay_normal);
			mSubmitBtn1.setOnClickListener(dialogClickListener);
			mSubmitBtn2.setVisibility(View.VISIBLE);
			mSubmitBtn2.setImageResource(R.drawable.btn_menu_normal);
			mSubmitBtn2.setOnClickListener(dialogClickListener);
		}

		mDialog = mDialogBuilder.create();
		mDialog.setView(mShowScoreLayout);
		mDialog.setOnCancelListener(dialogCancelListener);
		mDialog.show();
		mShowScoreLayout.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.showup_anim));

		if (mScoresStore.contains(QLASTSCORE_KEY)) {
			mScoresStore.edit().remove(QLASTLEVEL_KEY).remove(QLASTSCORE_KEY)
					.remove(QLEFTTIME_KEY).remove(QCHAINS_KEY).commit();
		}
	}

	/**
	 * Resets the per-board state, deals a new board, then enters GAME_DELAY_START. Score, level,
	 * time and max chain are kept, so callers set them first. mBlockItems is created only on the
	 * first call.
	 */
	public void initGame(int row, int col) {
		mMotion.reset();
		mHintCoordinatesCount = 0;
		mHintTimeCount = 0;
		// Zeroing the chain window ends any chain when a new board starts.
		mMultiHitTimeCount = 0;
		mMultiHits = 0;
		mGameStage = 0;
		// The bonus background is used on levels whose shown number is even.
		if ((mCurLevel + 1) % 2 == 0) {
			mBottomLayer.setBackgroundResource(R.drawable.bg_game_bonus);
		} else {
			mBottomLayer.setBackgroundResource(R.drawable.bg_game3);

		}

		mPlayPause.setImageResource(R.drawable.pause_normal);
		mPauseButtonPressed = false;

		// In quick mode the bar shows seconds left, against a maximum of mMaxTime; in infinite
		// mode it shows progress inside the level's score range.
		if (mGameMode == GAME_MODE_QUICK)
			mMainProgressBar.setProgress(mTimeCount);
		else {
			mMainProgressBar.setMax(mCurLevelMargin);
			mMainProgressBar.setProgress(mScore - mCurLevelBottom);
		}
		// Drops a queued chain-bar redraw so the bar stays at the 0 set below.
		mMsgHandler.removeMessages(MSG_MULTI_HIT_DEC);

		mSmallProgressBar.setProgress(0);

		java.text.DecimalFormat df = new java.text.DecimalFormat("00000000");
		mScoreDisplay.setText(df.format(mScore));
		mLevelDisplay.setText("Max Chain: " + mMaxHits);

		if (null == mBlockItems) {
			mBlockItems = new GameItem[mRow][mCol];
			for (int i = 0; i < mRow; i++) {
				mBlockItems[i] = new GameItem[mCol];
				for (int j = 0; j < mCol; j++) {
					mBlockItems[i][j] = new GameItem();
				}
			}
		}
		generateItems(row, col, true);

		mStartDelay = 10;
		mGameStatus = GAME_DELAY_START;
		if (mMusicOn)
			mPlayStart.start();
	}

	/**
	 * Time after a hit: one second more, whatever the chain length.
	 */
	private int calTimeAfterBonus(int curTime, int maxTime, int mutiHits) {
		return curTime + 1;
	}

	/**
	 * Applies the result of a tap. A hit extends the chain, adds time in quick mode and chain
	 * bonus points, checks for a level up, and flags a redeal when no move remains. A miss breaks
	 * the chain and costs 3 seconds in quick mode or 20 points in infinite mode. lastScore and
	 * displayScore serve only the optional floating text on the tapped cell.
	 */
	void updateGameStatus(int row, int col, boolean hit, int lastScore,
			boolean displayScore) {
		AnimationSet as = null;
		if (hit) {
			mMultiHits++;
			if (mGameMode == GAME_MODE_QUICK) {
				mTimeCount = calTimeAfterBonus(mTimeCount, mMaxTime, mMultiHits);
			}

			// Chain bonus from the second hit inside a window onward: mMultiHits * 5. For example,
			// the third hit in a row adds 15 on top of the points for cleared cells.
			if ((mMultiHitTimeCount > 0) && (mMultiHits > 1)) {
				mScore = mScore + mMultiHits * 5;

				as = new AnimationSet(true);
				ScaleAnimation sa = new ScaleAnimation(0, 2, 0, 2,
						Animation.RELATIVE_TO_SELF, 0.5F,
						Animation.RELATIVE_TO_SELF, 0.5F);
				sa.setDuration(400);
				as.addAnimation(sa);
				AlphaAnimation al = new AlphaAnimation(1, 0);
				al.setDuration(400);
				al.setStartOffset(400);
				as.addAnimation(al);
				as.setFillAfter(true);

				mMultiHitDisplay.setText(mMultiHits + " Hits!");
				mMultiHitDisplay.setVisibility(View.VISIBLE);
				mMultiHitDisplay.startAnimation(as);
			}
			// Every hit restarts the two-second window.
			mMultiHitTimeCount = MULTI_HIT_MAX_COUNT;
			mSmallProgressBar.setProgress(mMultiHitTimeCount);
			if (mMultiHits > mMaxHits) {
				mMaxHits = mMultiHits;
				mLevelDisplay.setText("Max Chain: " + mMaxHits);
			}

			java.text.DecimalFormat df = new java.text.DecimalFormat(
					"00000000");
			mScoreDisplay.setText(df.format(mScore));

			// An infinite-mode level up happens once the score passes the top of the level.
			if (mGameMode == GAME_MODE_INFINITE) {
				if (mScore > mCurLevelTop) {
					if (mCurLevel < mMaxLevel) {
						if (mMusicOn)
							mPlayWin.start();
						if (mCurPauseDisplayId != R.drawable.levelup) {
							mCurPauseDisplayId = R.drawable.levelup;
							mPauseDisplay.setImageResource(mCurPauseDisplayId);
							mPauseDisplay.setAlpha(255);
						}

						as = new AnimationSet(true);
						ScaleAnimation sa = new ScaleAnimation(0.5f, 1.0f,
								0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5F,
								Animation.RELATIVE_TO_SELF, 0.5F);
						sa.setDuration(300);
						sa.setFillAfter(true);
						AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
						aa.setStartOffset(300);
						aa.setDuration(1000);
						aa.setFillAfter(true);
						as.addAnimation(sa);
						as.addAnimation(aa);
						as.setFillAfter(true);
						mPauseDisplay.startAnimation(as);

						mCurLevel++;
						// A large jump can skip levels, and getLevelByScore then finds the right
						// one. Example in infinite mode: level 0 ends at 799, and 2010 points fail
						// level 1 (800 to 1999) and map to level 2.
						if (!checkLevelByScore(mCurLevel, mScore, mGameMode))
							mCurLevel = getLevelByScore(mScore, mGameMode);
						mCurLevelTop = getLevelTop(mCurLevel, mGameMode);
						mCurLevelBottom = getLevelBottom(mCurLevel, mGameMode);
						mCurLevelMargin = getLevelMargin(mCurLevel, mGameMode);
						mMainProgressBar.setMax(mCurLevelMargin);
					}

					mMainProgressBar.setProgress(mScore - mCurLevelBottom);
					mProgressDisplay.setText("Lv " + (mCurLevel + 1));

					// A new level deals a fresh board, so a pending regeneration is dropped.
					mReGenBalloon = false;
					initGame(mRow, mCol);
					// On a bonus level the game waits paused behind the bonus overlay until play
					// is pressed. Queued timer messages are dropped, as on a manual pause.
					if ((mCurLevel + 1) % 2 == 0) {
						if (mCurPauseDisplayId != R.drawable.bonus_pause) {
							mPauseDisplay.clearAnimation();
							mCurPauseDisplayId = R.drawable.bonus_pause;
							mPauseDisplay.setImageResource(mCurPauseDisplayId);
						}
						mPauseDisplay.setAlpha(255);
						mPlayPause.setImageResource(R.drawable.play_pressed);
						mMsgHandler.removeCallbacksAndMessages(null);
						mGameStatus = GAME_PAUSE;
						mPauseButtonPressed = true;
					}
					// Returns before the floating score and the move check; the board initGame
					// dealt already has a move.
					return;
				} else if (mScore < mCurLevelTop) {
					mMainProgressBar.setProgress(mScore - mCurLevelBottom);
				}
				mProgressDisplay.setText("Lv " + (mCurLevel + 1));
			} else {
				// Quick-mode level up: the same steps as in infinite mode, plus a full refill of
				// time.
				if ((mScore > mCurLevelTop) && (mCurLevel < mMaxLevel)) {
					if (mCurPauseDisplayId != R.drawable.levelup) {
						mCurPauseDisplayId = R.drawable.levelup;
						mPauseDisplay.setImageResource(mCurPauseDisplayId);
						mPauseDisplay.setAlpha(255);
					}

					as = new AnimationSet(true);
					ScaleAnimation sa = new ScaleAnimation(0.5f, 1.0f, 0.5f,
							1.0f, Animation.RELATIVE_TO_SELF, 0.5F,
							Animation.RELATIVE_TO_SELF, 0.5F);
					sa.setDuration(300);
					sa.setFillAfter(true);
					AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
					aa.setStartOffset(300);
					aa.setDuration(1000);
					aa.setFillAfter(true);
					as.addAnimation(sa);
					as.addAnimation(aa);
					as.setFillAfter(true);
					mPauseDisplay.startAnimation(as);

					mCurLevel++;
					if (!checkLevelByScore(mCurLevel, mScore, mGameMode))
						mCurLevel = getLevelByScore(mScore, mGameMode);
					mCurLevelTop = getLevelTop(mCurLevel, mGameMode);
					mCurLevelBottom = getLevelBottom(mCurLevel, mGameMode);
					mCurLevelMargin = getLevelMargin(mCurLevel, mGameMode);
					mProgressDisplay.setText("Lv "
							+ (mCurLevel + 1)
							+ " "
							+ (mScore - mCurLevelBottom) * 100
							/ mCurLevelMargin + "%");
					mReGenBalloon = false;
					mTimeCount = mMaxTime;
					initGame(mRow, mCol);
					if ((mCurLevel + 1) % 2 == 0) {
						if (mCurPauseDisplayId != R.drawable.bonus_pause) {
							mPauseDisplay.clearAnimation();
							mCurPauseDisplayId = R.drawable.bonus_pause;
							mPauseDisplay.setImageResource(mCurPauseDisplayId);
						}
						mPauseDisplay.setAlpha(255);
						mPlayPause.setImageResource(R.drawable.play_pressed);
						mMsgHandler.removeCallbacksAndMessages(null);
						mGameStatus = GAME_PAUSE;
						mPauseButtonPressed = true;
					}
					return;
				}
				mProgressDisplay.setText("Lv "
						+ (mCurLevel + 1)
						+ " "
						+ (mScore - mCurLevelBottom) * 100 / mCurLevelMargin
						+ "%");
			}

			// Shows the points gained since lastScore on the tapped cell.
			if (displayScore) {
				int deltaScore = mScore - lastScore;
				mBlockItems[row][col].mView.setBackgroundColor(0);
				mBlockItems[row][col].mView.setText("+" + deltaScore);
				mBlockItems[row][col].mView.setTextColor(Color.rgb(230, 220, 0));
				mBlockItems[row][col].mView.startAnimation(getAnimation(ANIM_CLICK));
			}
			// No move is left; the time thread deals again on its next one-second tick.
			if (!checkItems()) {
				mReGenBalloon = true;
			}
		} else {
			// A tap on a bomb or thunder that clears nothing only plays the miss sound, and the
			// chain survives.
			if ((mBlockItems[row][col].mPicId.intValue() == mBombId)
					|| (mBlockItems[row][col].mPicId.intValue() == mThunderId)) {
				if (mMusicOn)
					mSoundPool.play(mSoundClickMiss, mVolume, mVolume, 1, 0, 1);

			} else {
				mMultiHits = 0;
				// One tick is left, so the time thread ends the window and redraws the bar on its
				// next tick.
				mMultiHitTimeCount = 1;

				if (mGameMode == GAME_MODE_QUICK) {
					mBlockItems[row][col].mView.setText("-3s");
				} else
					mBlockItems[row][col].mView.setText("-20");
				mBlockItems[row][col].mView.setBackgroundColor(0);
				mBlockItems[row][col].mView.setTextColor(Color.RED);
				mBlockItems[row][col].mView.startAnimation(getAnimation(ANIM_CLICK));

				if (mMusicOn)
					mSoundPool.play(mSoundClickMiss, mVolume, mVolume, 1, 0, 1);
				if (mVibrateOn)
					mVibrator.vibrate(mVibratePattern, -1);

				if (mGameMode == GAME_MODE_QUICK) {
					mTimeCount -= 3;
					if (mTimeCount <= 0)
						mTimeCount = 0;
					mMainProgressBar.setProgress(mMainProgressBar.getMax()
							* mTimeCount / mMaxTime);
					mProgressDisplay
							.setText("Lv "
									+ (mCurLevel + 1)
									+ " "
									+ (mScore - mCurLevelBottom) * 100
									/ mCurLevelMargin + "%");

				} else {
					// The infinite-mode penalty stops at the level bottom, so a miss never drops a
					// level. For example, 810 points on level 1 (bottom 800) become 800, not 790.
					mScore = mScore - 20 < mCurLevelBottom ? mCurLevelBottom
							: mScore - 20;
					mMainProgressBar.setProgress(mScore - mCurLevelBottom);
					mProgressDisplay.setText("Lv " + (mCurLevel + 1));
				}
			}
		}
	}

	/**
	 * Deals a random board. Each cell gets one of the six pictures and is filled with a
	 * probability of about 0.7; otherwise it is left empty and tappable. Existing views are reused
	 * with their animation cleared, and new ones are squares one eighth of the screen width.
	 */
	private void genRandomItems() {
		synchronized (mBlockItems) {
			for (int i = 0; i < mRow; i++) {
				for (int j = 0; j < mCol; j++) {
					int tmpId = mImageIds[(int) (Math.random() * mImageIds.length)];
					mBlockItems[i][j].mPicId = tmpId;

					Button iv;
					if (null == mBlockItems[i][j].mView) {
						iv = new Button(this);
						iv.setLayoutParams(new AbsListView.LayoutParams(
								mDisplayWidth / 8, mDisplayWidth / 8));
					} else {
						iv = mBlockItems[i][j].mView;

						iv.clearAnimation();
					}

					iv.setFocusable(false);
					// The id encodes the cell for the touch handler.
					iv.setId(i * mCol + j);
					iv.setOnTouchListener(mGameTouchHandler);

					// Empty cells keep a picture id but show no background; only mValid matters
					// for play.
					if (Math.random() > 0.3) {
						iv.setBackgroundResource(tmpId);
						iv.setText(" ");
						iv.setTextSize(10);
						iv.setEnabled(false);
						iv.setClickable(false);
						mBlockItems[i][j].mValid = false;
					} else {
						iv.setText(" ");
						iv.setTextSize(10);
						iv.setBackgroundColor(0);
						iv.setEnabled(true);
						iv.setClickable(true);
						mBlockItems[i][j].mValid = true;
					}
					mBlockItems[i][j].mView = iv;
				}
			}
		}
	}

	/**
	 * Puts every cell view back into its row container and grows them all in with one shared
	 * animation instance.
	 */
	public void setItems() {
		Animation anim = getAnimation(ANIM_GROWUP);
		synchronized (mBlockItems) {
			for (int i = 0; i < mRow; i++) {
				mItemRows[i].removeAllViews();
				for (int j = 0; j < mCol; j++) {
					mItemRows[i].addView(mBlockItems[i][j].mView);
					mBlockItems[i][j].mView.startAnimation(anim);
				}
			}
		}
	}

	/**
	 * With force, deals until a board with a move appears, shows it, and returns true. Without
	 * force, it deals again only when the current board has no move, and returns false if it kept
	 * the board.
	 */
	public boolean generateItems(int row, int col, boolean force) {
		boolean result = true;
		if (!force) {
			boolean isNeedReset = false;
			while (!checkItems()) {
				isNeedReset = true;
				genRandomItems();
			}
			if (isNeedReset) {
				setItems();
			} else {
				result = false;
			}
		} else {
			do {
				genRandomItems();
			} while (!checkItems());
			setItems();
		}
		return result;
	}

	HashMap<Integer, ArrayList<GameItem>> mMotionTrigger;

	ArrayList<GameItem> mUpList, mDownList, mLeftList, mRightList;

	/**
	 * Returns true as soon as one tappable cell sees a matching pair among the first filled cells
	 * in its four directions, the same test the touch handler applies, and that pair's cells
	 * become the hints. Returns false when no cell has a move, and the hint count then stays 0.
	 */
	public boolean checkItems() {
		boolean result = true;
		int[][] positions = new int[4][2];
		synchronized (mBlockItems) {

			mHintCoordinatesCount = 0;
			for (int row = 0; row < mRow; row++) {
				for (int col = 0; col < mCol; col++) {
					// Only tappable cells can start a move.
					if (mBlockItems[row][col].mValid) {
						int index = 0;
						for (int i = row - 1; i >= 0; --i) {
							if (!mBlockItems[i][col].mValid) {
								positions[index][0] = i;
								positions[index][1] = col;
								index++;
								break;
							}
						}

						for (int i = row + 1; i < mRow; i++) {
							if (!mBlockItems[i][col].mValid) {
								positions[index][0] = i;
								positions[index][1] = col;
								index++;
								break;
							}
						}

						for (int i = col + 1; i < mCol; i++) {
							if (!mBlockItems[row][i].mValid) {
								positions[index][0] = row;
								positions[index][1] = i;
								index++;
								break;
							}
						}

						for (int i = col - 1; i >= 0; --i) {
							if (!mBlockItems[row][i].mValid) {
								positions[index][0] = row;
								positions[index][1] = i;
								index++;
								break;
							}
						}

						boolean valid_flag = false;
						for (int i = 0; i < index - 1; i++) {
							for (int j = i + 1; j < index; j++) {
								if (mBlockItems[positions[i][0]][positions[i][1]]
										.theSame(mBlockItems[positions[j][0]][positions[j][1]])) {
									CheckAndAddHints(positions[i]);
									CheckAndAddHints(positions[j]);
									valid_flag = true;
								}
							}
						}

						// Stops at the first cell with a move, so all hints come from that one
						// cell.
						if (valid_flag) {
							return result;
						}

					}
				}
			}

			return false;
		}
	}

	/**
	 * Adds a cell to the hint list unless it is already there. There are at most four entries,
	 * because one cell yields at most four candidates. The caller's array itself is stored, and
	 * checkItems returns before that array could be rewritten.
	 */
	private boolean CheckAndAddHints(int[] coordinate) {
		boolean added = false;

		for (int i = 0; i < mHintCoordinatesCount; i++) {
			if ((coordinate[0] == mHintCoordinates[i][0])
					&& (coordinate[1] == mHintCoordinates[i][1]))
				return added;
		}

		mHintCoordinates[mHintCoordinatesCount++] = coordinate;
		added = true;

		return added;
	}

	// ---------------------------------------------------------------------------
	public class TimeThread extends Thread {

		/**
		 * TimeThread ticks every 100 ms while mEnableTimeThread is set. count is the number of
		 * running ticks since the last stop or delayed start, and every tenth tick marks one
		 * second.
		 */
		int count = 0;

		/**
		 * Each second it deals a new board when asked, and otherwise spends a second of quick-mode
		 * time and advances the hint clock. Every running tick also drains the chain window. UI
		 * work is posted to mMsgHandler rather than done here.
		 */
		public void run() {
			while (mEnableTimeThread) {
				try {
					Thread.sleep(100);
					if (mGameStatus == GAME_START) {
						count++;

						// Quick time already used up, for example by a 3-second miss, ends the
						// game on the next tick without waiting for a full second.
						if ((mGameMode == GAME_MODE_QUICK) && (mTimeCount <= 0)) {
							mGameStatus = GAME_STOP;
							mMsgHandler.sendEmptyMessage(MSG_TIME_OUT);
						} else if ((count % 10 == 0) && (count > 0)) {
							// A redeal takes the place of that second's countdown. The status goes
							// to pause, so taps and timers stop until the handler has dealt the
							// board.
							if (mReGenBalloon) {
								mReGenBalloon = false;
								mGameStatus = GAME_PAUSE;
								mMsgHandler.sendEmptyMessage(MSG_REGEN_BALLOON);
							} else {
								if (mGameMode == GAME_MODE_QUICK) {
									mTimeCount--;
									if (mTimeCount <= 0) {
										mGameStatus = GAME_STOP;
										mMsgHandler
												.sendEmptyMessage(MSG_TIME_OUT);
									} else
										mMsgHandler
												.sendEmptyMessage(MSG_UPDATE_TIME);
								}

								mHintTimeCount++;
								// Example with mHintDelay 5: hints pulse after 5, 10 and 15
								// seconds without a tap.
								if (mHintTimeCount % mHintDelay == 0
										&& mHintTimeCount != 0) {
									mMsgHandler.sendEmptyMessage(MSG_SHOW_HINT);
								}
							}

						}
						// Skipped on the tick that stopped or paused the game.
						if (mGameStatus == GAME_START
								&& mMultiHitTimeCount > 0) {
							mMultiHitTimeCount--;
							if (mMultiHitTimeCount == 0)
								mMultiHits = 0;
							mMsgHandler.sendEmptyMessage(MSG_MULTI_HIT_DEC);

						} // if (mMultiHitTimeCount > 0)
					} else if (mGameStatus == GAME_STOP) {
						// When stopped, all counters reset, so a chain cannot carry into the next
						// game.
						count = 0;
						mHintTimeCount = 0;
						mMultiHitTimeCount = 0;
						mMultiHits = 0;
					} else if (mGameStatus == GAME_DELAY_START) {
						// During the delay, count stays at 0, so the first second begins when play
						// starts.
						count = 0;
						if (mStartDelay > 0)
							mStartDelay--;
						else {
							mStartDelay = 0;
							mGameStatus = GAME_START;
						}
					}

				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	/**
	 * Remembers the status and pauses, so the time thread stops counting while the activity is
	 * hidden; onResume restores the saved status.
	 */
	@Override
	protected void onPause() {

		if (mBgMusicOn)
			stopService(mBgMusicIntent);
		mLastGameStatus = mGameStatus;
		mGameStatus = GAME_PAUSE;
		adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mBgMusicOn)
			startService(mBgMusicIntent);

		// GAME_UNINIT means onPause has not run yet, so the status set by initGame stays.
		if (mLastGameStatus != GAME_UNINIT)
			mGameStatus = mLastGameStatus;

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The music volume may have changed while the activity was hidden.
		mVolume = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		super.onResume();
		adView.resume();
	}

	/**
	 * Back in infinite mode stores the best score and max chain and stops the timer, asking for a
	 * name first when none is stored. Back in a running or paused quick game saves progress so it
	 * can be resumed. Both paths report HasOldData true. Other keys, and back in a quick game that
	 * is neither running nor paused, go to the platform.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				if (mGameMode == GAME_MODE_INFINITE) {
					mGameStatus = GAME_STOP;
					// The time thread is ended here; every path after this finishes the activity
					// or opens a dialog that does.
					mEnableTimeThread = false;
					if (mScore > mInfiniteScore) {
						mInfiniteScore = mScore;
						mScoresStore.edit().putInt(ISCORE_KEY, mInfiniteScore)
								.commit();

						if (mGameMode == GAME_MODE_QUICK) {
							mScoresStore.edit()
									.putBoolean(QSCORE_RESUBMIT_KEY, true)
									.commit();
						} else
							mScoresStore.edit().putBoolean(ISCORE_RESUBMIT_KEY,
									true).commit();

					}
					mScoresStore.edit().putInt(ICHAINS_KEY, mMaxHits).commit();
					// With no stored name, a name dialog opens, and both its OK and its cancel
					// finish with HasOldData true. This back press is consumed.
					if (!mScoresStore.contains(PLAYER_NAME_KEY)) {
						View.OnClickListener listener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (mMusicOn) {
									mSoundPool.play(mSoundTouch, mVolume,
											mVolume, 1, 0, 1);
								}
								switch (v.getId()) {
								case R.id.btn_submit1:
									// The same 1 to 16 character rule as in the quick-mode dialog.
									int textLength = mSubmitNameText.length();
									if (textLength <= 0) {
										Toast.makeText(GameActivity.this,
												"Please type your name.",
												Toast.LENGTH_SHORT).show();
									} else if (textLength > 16) {
										mSubmitNameText.setText("");
										Toast.makeText(
												GameActivity.this,
												"Too long, the characters should be less than 16.",
												Toast.LENGTH_SHORT).show();
									} else {
										mScoresStore
												.edit()
												.putString(
														PLAYER_NAME_KEY,
														mSubmitNameText
																.getText()
																.toString())
												.putString(
														LASTPLAYER_NAME_KEY,
														mSubmitNameText
																.getText()
																.toString())
												.commit();
										mDialog.dismiss();

										Intent intent = new Intent();
										intent.putExtra("HasOldData", true);
										setResult(RESULT_OK, intent);
										finish();
									}
									break;
								default:
									break;
								}
							}
						};

						inflateDialogView();
						mFinalScoreText.setText(mInfiniteScore + "");
						mBestScoreText.setVisibility(View.GONE);
						mSubmitTipText.setVisibility(View.VISIBLE);
						mSubmitNameText.setVisibility(View.VISIBLE);
						mSubmitNameText
								.setText(mScoresStore.getString(
										LASTPLAYER_NAME_KEY, ""));
						mSubmitBtn1.setImageResource(R.drawable.btn_ok_normal);
						mSubmitBtn1.setOnClickListener(listener);
						mSubmitBtn2.setVisibility(View.GONE);

						mDialog = mDialogBuilder.create();
						mDialog.setView(mShowScoreLayout);
						mDialog.show();

						mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								System.out.println("mDialog canceled!");
								dialog.dismiss();
								Intent intent = new Intent();
								intent.putExtra("HasOldData", true);
								setResult(RESULT_OK, intent);
								finish();
							}
						});
						return handled;
					}

					// With the name known, the result is set and the back key falls through to
					// super.onKeyDown.
					Intent intent = new Intent();
					intent.putExtra("HasOldData", true);
					setResult(RESULT_OK, intent);

				} else if (((mGameStatus == GAME_START) && (mTimeCount != 0))
						|| (mPauseButtonPressed)) {
					// initData reads these back when quick mode starts again, and showScore
					// removes them when a game ends.
					mScoresStore
							.edit()
							.putInt(QLASTLEVEL_KEY, mCurLevel)
							.putInt(QLASTSCORE_KEY, mScore)
							.putInt(QLEFTTIME_KEY, mTimeCount)
							.putInt(QCHAINS_KEY, mMaxHits)
							.commit();
					Toast.makeText(this, "Game progress saved.",
							Toast.LENGTH_SHORT).show();

					Intent intent = new Intent();
					intent.putExtra("HasOldData", true);
					setResult(RESULT_OK, intent);

					finish();
					return handled;
				}
			}
				//$FALL-THROUGH$
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Swaps the dialog buttons between pressed and normal images and returns false, so the click
	 * listeners still run. The first button shows OK in infinite mode and during name entry, and
	 * replay otherwise.
	 */
	OnTouchListener mDialogOnTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (v.getId()) {
			case R.id.btn_submit1:
				if (action == MotionEvent.ACTION_DOWN) {
					if (mGameMode == GAME_MODE_INFINITE) {
						((ImageButton) v).setImageResource(R.drawable.btn_ok_pressed);
					} else if (mShowScoreStage == 1) {
						((ImageButton) v).setImageResource(R.drawable.btn_ok_pressed);
					} else {
						((ImageButton) v).setImageResource(R.drawable.btn_replay_pressed);
					}
				} else if (action == MotionEvent.ACTION_UP) {
					if (mGameMode == GAME_MODE_INFINITE) {
						((ImageButton) v).setImageResource(R.drawable.btn_ok_normal);
					} else if (mShowScoreStage == 1) {
						((ImageButton) v).setImageResource(R.drawable.btn_ok_normal);
					} else {
						((ImageButton) v).setImageResource(R.drawable.btn_replay_normal);
					}
				}
				break;
			case R.id.btn_submit2:
				if (action == MotionEvent.ACTION_DOWN) {
					((ImageButton) v).setImageResource(R.drawable.btn_menu_pressed);
				} else if (action == MotionEvent.ACTION_UP) {
					((ImageButton) v).setImageResource(R.drawable.btn_menu_normal);
				}
				break;
			default:
				break;
			}
			return false;
		}
	};

	/**
	 * Inflates a fresh score layout, binds its fields and adds the press-image handler. Callers
	 * set the texts, visibility and click listeners afterward.
	 */
	void inflateDialogView() {
		mShowScoreLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.showscore, null);
		mFinalScoreText = (TextView) mShowScoreLayout
				.findViewById(R.id.final_score);
		mBestScoreText = (TextView) mShowScoreLayout
				.findViewById(R.id.best_score);
		mSubmitTipText = (TextView) mShowScoreLayout
				.findViewById(R.id.submit_score_tip);
		mSubmitNameText = (EditText) mShowScoreLayout
				.findViewById(R.id.submit_name);
		mSubmitBtn1 = (ImageButton) mShowScoreLayout
				.findViewById(R.id.btn_submit1);
		mSubmitBtn2 = (ImageButton) mShowScoreLayout
				.findViewById(R.id.btn_submit2);
		mSubmitBtn1.setOnTouchListener(mDialogOnTouch);
		mSubmitBtn2.setOnTouchListener(mDialogOnTouch);
	}

	/**
	 * Builds a new set on each call. Fill-after keeps the final state, so cleared cells stay
	 * shrunk and invisible until genRandomItems clears the animation.
	 */
	private AnimationSet getAnimation(int type) {
		AnimationSet set = new AnimationSet(true);
		TranslateAnimation ta;
		AlphaAnimation al;
		ScaleAnimation sa;
		RotateAnimation ra;
		switch (type) {
		// Click: doubles in size within 100 ms, drifts up a quarter of its height from 100 to 1000
		// ms, and fades out from 500 to 1000 ms.
		case ANIM_CLICK:
			sa = new ScaleAnimation(1, 2, 1, 2,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			sa.setDuration(100);
			sa.setStartOffset(0);
			sa.setFillAfter(true);
			set.addAnimation(sa);

			ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, -0.25f);
			ta.setDuration(900);
			ta.setStartOffset(100);
			ta.setFillAfter(true);
			set.addAnimation(ta);

			// Alpha
			al = new AlphaAnimation(1, 0);
			al.setDuration(500);
			al.setStartOffset(500);
			al.setFillAfter(true);
			set.addAnimation(al);
			break;
		// Grow-up: scales from 0 to full size over one second, around a pivot near the bottom.
		case ANIM_GROWUP:
			sa = new ScaleAnimation(0, 1, 0, 1,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.9f);
			sa.setDuration(1000);
			sa.setFillAfter(true);
			set.addAnimation(sa);
			break;
		case ANIM_DISAPPEAR:
			// rotate 1
			ra = new RotateAnimation(0, 15, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			// Disappear: wobbles through rotations over the first 400 ms, then shrinks and fades
			// together from 400 to 800 ms.
			ra.setDuration(100);
			ra.setStartOffset(0);
			ra.setFillAfter(true);
			set.addAnimation(ra);
			// rotate 2
			ra = new RotateAnimation(0, -30, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			ra.setDuration(200);
			ra.setStartOffset(200);
			ra.setFillAfter(true);
			set.addAnimation(ra);
			// rotate 3
			ra = new RotateAnimation(0, 15, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			ra.setDuration(100);
			ra.setStartOffset(300);
			ra.setFillAfter(true);
			set.addAnimation(ra);

			// shrink
			sa = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			sa.setDuration(400);
			sa.setStartOffset(400);
			sa.setFillAfter(true);
			set.addAnimation(sa);
			al = new AlphaAnimation(1, 0);
			al.setDuration(400);
			al.setStartOffset(400);
			al.setFillAfter(true);
			set.addAnimation(al);
			break;
		}
		set.setFillAfter(true);
		return set;
	}

	/**
	 * Sound pool volume, a fraction from 0 to 1 set in initData and onResume.
	 */
	float mVolume;
}
