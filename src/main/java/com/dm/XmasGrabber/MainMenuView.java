/*
 * Shows the main menu and sends each button either into another menu view held by the activity or,
 * for Quit, to finishing the activity. Navigation goes through EnterTo, which pushes this menu so
 * a later Back can return to it. Prepare has no state to refresh.
 */
package com.dm.XmasGrabber;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

public class MainMenuView extends MenuBase {
	private final String DEBUG_TAG = "MenuBase"; 
	
	private ImageButton mQuickGameBtn = null;
	private ImageButton mInfiniteGameBtn = null;
	private ImageButton mHelpBtn = null;
	private ImageButton mSettingsBtn = null;
	private ImageButton mQuitBtn = null;
	
	public MainMenuView(Context context) {
		super(context);
		MainMenuViewInit();
	}

	private void MainMenuViewInit() {
		mLayout = (LinearLayout) mInflater.inflate(R.layout.main_menu, null);
		mLayoutAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fading_anim);
		
		// Uses the same press and release image swap as the other menus; returning false lets the
		// click listener run.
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
				case R.id.btn_mainmenu_quick:
					EnterTo(mActivity.mQuickMenuView);
					break;
				case R.id.btn_mainmenu_infinite:
					EnterTo(mActivity.mInfiniteMenuView);
					break;
				// The button with the players id opens the help menu.
				case R.id.btn_mainmenu_players:
					EnterTo(mActivity.mHelpMenuView);
					break;
				case R.id.btn_mainmenu_settings:
					EnterTo(mActivity.mSettingsMenuView);
					break;
				// Quit shows a toast and writes a log line, then finishes the activity without
				// touching the menu stack.
				case R.id.btn_mainmenu_quit:
					Toast.makeText(mActivity, "Main Menu Quit Button", Toast.LENGTH_SHORT).show();
					Log.i(DEBUG_TAG, "Main Menu Quit Button");
					mActivity.finish();
					break;
				}
			}
		};
		
		mQuickGameBtn = SetButton(R.id.btn_mainmenu_quick);
		mInfiniteGameBtn = SetButton(R.id.btn_mainmenu_infinite);
		mHelpBtn = SetButton(R.id.btn_mainmenu_players);
		mSettingsBtn = SetButton(R.id.btn_mainmenu_settings);
		mQuitBtn = SetButton(R.id.btn_mainmenu_quit);
		
		mInitFlag = true;
	}

	@Override
	protected boolean Prepare() {
		return true;
	}

	@Override
	protected void handleResult(int requestCode, int resultCode, Intent intent) {

	}

}
