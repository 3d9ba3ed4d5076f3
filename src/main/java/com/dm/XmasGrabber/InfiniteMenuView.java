/*
 * Runs the infinite-mode menu: start a new game, continue a saved one, open the infinite score
 * list, or go back. Prepare checks whether a saved infinite score exists in mScoresStore and
 * enables or disables Continue from that. handleResult later updates the same flag and button from
 * the game's reply. New Game launches directly when nothing is saved; otherwise it goes through
 * confirmNewGame, which deletes the saved keys before launching. All three launches use
 * GAME_MODE_INFINITE and RESULT_REQUEST.
 */
package com.dm.XmasGrabber;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Infinite-mode menu. Continue is enabled only while saved progress exists, and New Game asks
 * for confirmation before wiping it.
 */
public class InfiniteMenuView extends MenuBase {
	private ImageButton mBtnPlay = null;
	private ImageButton mBtnContinue = null;
	private ImageButton mBtnScore = null;
	private ImageButton mBtnBack = null;
	private int mBtnTextColor = 0;
	/**
	 * True while saved infinite progress exists; it decides whether New Game needs a confirmation
	 * and whether Continue is enabled.
	 */
	private boolean mHasOldData = false;
	
	public InfiniteMenuView(Context context) {
		super(context);
		InfiniteMenuViewInit();
	}

	private void InfiniteMenuViewInit() {
		mLayout = (LinearLayout) mInflater.inflate(R.layout.infinite_menu, null);
		mLayoutAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fading_anim);
		mBtnTextColor = mActivity.getResources().getColor(R.color.menulist_color);
		
		// Returning false lets the pressed and normal image swap happen without consuming the
		// event, so the click listener still fires.
		mBtnTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					showButton((ImageButton) v, false);
					break;
				case MotionEvent.ACTION_UP:
					showButton((ImageButton) v, true);
					break;
				}
				return false;
			}
		};
		
		mBtnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivity.mMusicOn) {
					mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume ,1, 0, 1);
				}
				switch (v.getId()) {
				// With saved data, the game is launched only from the dialog's Yes button, so one
				// tap cannot discard the progress.
				case R.id.btn_infinite_play:
					if (mHasOldData)
						confirmNewGame();
					else {
						Intent intent = new Intent();
						intent.setClass(mActivity, GameActivity.class);
						// The request code must stay in step with handleResult, which only reacts
						// to RESULT_REQUEST.
						intent.putExtra("com.android.PickItem.GameMode", mActivity.GAME_MODE_INFINITE);
						mActivity.startActivityForResult(intent, mActivity.RESULT_REQUEST);
					}
					
					break;
				// Continue sends the same intent as a fresh start but clears nothing, so the saved
				// keys are still in mScoresStore when the game starts.
				case R.id.btn_infinite_continue:
					Intent intent = new Intent();
					intent.setClass(mActivity, GameActivity.class);
					intent.putExtra("com.android.PickItem.GameMode", mActivity.GAME_MODE_INFINITE);
					mActivity.startActivityForResult(intent, mActivity.RESULT_REQUEST);
					break;
				case R.id.btn_infinite_score:
					// mScoreType is set before EnterTo because EnterTo calls Showup, and with it
					// Prepare, on the score view at once.
					mActivity.mScoreType = mActivity.SCORE_INFINITE;
					EnterTo(mActivity.mScoreListView);
					break;
				case R.id.btn_infinite_back:
					BackFrom(InfiniteMenuView.this);
					break;
				}
			}
		};
		
		mBtnPlay = SetButton(R.id.btn_infinite_play);
		mBtnContinue = SetButton(R.id.btn_infinite_continue);
		mBtnScore = SetButton(R.id.btn_infinite_score);
		mBtnBack = SetButton(R.id.btn_infinite_back);
		
		mInitFlag = true;
	}
	
	private void confirmNewGame() {
		// Builds a Yes/No dialog whose two buttons share one listener that branches on which
		// button was pressed; the listener captures ad so that either branch can dismiss it.
		AlertDialog ad = new AlertDialog.Builder(mActivity).create();
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mActivity.mMusicOn) {
					mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume ,1, 0, 1);
				}
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					ad.dismiss();
					break;
				case DialogInterface.BUTTON_POSITIVE:
					// Yes removes the chains, score, last-level and player-name keys and commits
					// before the launch, so the game starts with none of them stored. With the
					// score key gone, the next Prepare disables Continue.
					mActivity.mScoresStore.edit().remove(mActivity.INFINITE_CHAINS_KEY)
					.remove(mActivity.INFINITE_SCORE_KEY)
					.remove(mActivity.INFINITE_LASTLEVEL_KEY)
					.remove(mActivity.PLAYER_NAME_KEY)
					.commit();
					Intent intent = new Intent();
					intent.setClass(mActivity, GameActivity.class);
					intent.putExtra("com.android.PickItem.GameMode", mActivity.GAME_MODE_INFINITE);
					mActivity.startActivityForResult(intent, mActivity.RESULT_REQUEST);
					ad.dismiss();
					break;
				}
			}
		};
		ad.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", dialogClickListener);
		ad.setButton(DialogInterface.BUTTON_NEGATIVE, "No", dialogClickListener);
		ad.setTitle("WARNING");
		ad.setMessage("The previous progress will be cleared, are you sure to continue?");
		ad.show();
	}

	@Override
	protected boolean Prepare() {
		// Only the presence of the score key is checked; the other infinite keys play no part in
		// this decision.
		mHasOldData = mActivity.mScoresStore.contains(mActivity.INFINITE_SCORE_KEY);
		if (mHasOldData){
			mBtnContinue.setImageResource(R.drawable.menu_continue_normal);
			mBtnContinue.setEnabled(true);
		}
		else {
			mBtnContinue.setImageResource(R.drawable.menu_continue_disable);
			mBtnContinue.setEnabled(false);
		}
		return true;
	}

	@Override
	protected void handleResult(int requestCode, int resultCode, Intent intent) {
		// Only an OK result with extras from the game launched with RESULT_REQUEST changes the button;
		// anything else leaves the state set by Prepare.
		if (requestCode == mActivity.RESULT_REQUEST && resultCode == mActivity.RESULT_OK && intent != null) {
			// A missing HasOldData extra counts as false and disables Continue.
			mHasOldData = intent.getBooleanExtra("HasOldData", false);
			if (mHasOldData){
				mBtnContinue.setImageResource(R.drawable.menu_continue_normal);
				mBtnContinue.setEnabled(true);
			}
			else {
				mBtnContinue.setImageResource(R.drawable.menu_continue_disable);
				mBtnContinue.setEnabled(false);
			}
			postInvalidate();
		}
	}
}
