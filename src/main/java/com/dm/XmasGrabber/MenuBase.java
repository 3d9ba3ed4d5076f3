/*
 * Provides the shared machinery for the game's menu screens; each screen is a View holding an
 * inflated LinearLayout that is swapped into the activity's parent container. The constructor
 * takes the activity, its inflater, the parent layout, two preference files and the activity's
 * menu stack. Subclasses set mLayout, mLayoutAnimation and both listeners, then call SetButton.
 * Showup runs Prepare and, when it succeeds, makes the layout the container's only child. EnterTo
 * and BackFrom move between menus through the shared stack, and showButton maps each known button
 * id to its pressed or normal image.
 */
package com.dm.XmasGrabber;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Stack;

public abstract class MenuBase extends View {
	/**
	 * The context must be a PickItemActivity, because the constructor casts it and reads the
	 * inflater, parent layout and stack from it.
	 */
	protected PickItemActivity mActivity = null;
	protected SharedPreferences mSettings = null;
	protected SharedPreferences mPlayersInfo = null;
	/**
	 * This is the activity's own stack object, so every menu pushes to and pops from one shared
	 * history.
	 */
	private Stack<MenuBase> mMenuStack = null;
	protected LayoutInflater mInflater = null;
	protected boolean mInitFlag = false;
	protected LinearLayout mParentLayout = null;
	protected LinearLayout mLayout = null;
	protected View.OnClickListener mBtnClickListener = null;
	protected View.OnTouchListener mBtnTouchListener = null;
	protected Animation mLayoutAnimation = null;

	public MenuBase(Context context) {
		super(context);
		mActivity = (PickItemActivity) context;
		mInflater = mActivity.mInflater;
		mParentLayout = (LinearLayout) mActivity.findViewById(R.id.layout_parent);
		mSettings = mActivity.getSharedPreferences("Settings", 0);
		mPlayersInfo = mActivity.getSharedPreferences("PlayersInfo", 0);
		mMenuStack = mActivity.mMenuStack;
	}

	/**
	 * Returns null without touching the layout when mLayout or either listener is unset, so
	 * callers must assign all three first.
	 */
	protected ImageButton SetButton(int id) {
		ImageButton btn = null;
		if (mBtnClickListener != null && mBtnTouchListener != null && mLayout != null) {
			btn = (ImageButton) mLayout.findViewById(id);
			btn.setOnClickListener(mBtnClickListener);
			btn.setOnTouchListener(mBtnTouchListener);
		}
		return btn;
	}

	/**
	 * Pops the menu that entered this one and shows it; on an empty stack it shows a Quit toast
	 * and returns false. The pop comes before Showup, so a menu whose Prepare fails is still
	 * removed from the stack.
	 */
	protected boolean BackFrom(MenuBase menu) {
		boolean result = false;
		if (mMenuStack != null) {
			if (mMenuStack.isEmpty()) {
				Toast.makeText(mActivity, "Quit", Toast.LENGTH_SHORT).show();
			}
			else {
				MenuBase prevMenu = mMenuStack.pop();
				result = prevMenu.Showup();
			}
		}
		return result;
	}

	/**
	 * This menu is pushed only after the target shows, so a failed Showup leaves the stack
	 * unchanged. Example: Main enters Infinite and Infinite enters Scores, so the stack holds
	 * Main, then Infinite; Back from Scores pops Infinite.
	 */
	protected boolean EnterTo(MenuBase menu) {
		boolean result = false;
		if (mMenuStack != null && menu.Showup()) {
			mMenuStack.push(this);
			result = true;
		}
		return result;
	}

	protected abstract boolean Prepare();
	protected abstract void handleResult(int requestCode, int resultCode, Intent intent);

	/**
	 * Prepare runs on every show before the layout is installed; a false return leaves the current
	 * screen and mCurMenu as they were.
	 */
	public boolean Showup() {
		boolean result = false;
		if (mLayout != null && Prepare()) {
			// Removing all children first keeps only one menu in the parent container at a time.
			mParentLayout.removeAllViews();
			mParentLayout.addView(mLayout);
			mParentLayout.requestLayout();
			if (mLayoutAnimation != null){
				mLayout.startAnimation(mLayoutAnimation);
			}
			mActivity.mCurMenu = this;
			result = true;
		}
		return result;
	}

	/**
	 * When release is true the button gets its normal image, and when false its pressed image. Ids
	 * with no case here, such as the help Prev and Next arrows, keep whatever image they already
	 * have.
	 */
	protected void showButton(ImageButton btn, boolean release) {
		if (btn != null) {
			int btnID = btn.getId();
			if (release) {
				switch (btnID) {
				case R.id.btn_mainmenu_infinite:
					btn.setImageResource(R.drawable.menu_infinite_normal);
					break;
				case R.id.btn_mainmenu_quick:
					btn.setImageResource(R.drawable.menu_challenge_normal);
					break;
				case R.id.btn_mainmenu_players:
					btn.setImageResource(R.drawable.menu_help_normal);
					break;
				case R.id.btn_mainmenu_settings:
					btn.setImageResource(R.drawable.menu_settings_normal);
					break;
				case R.id.btn_mainmenu_quit:
					btn.setImageResource(R.drawable.menu_quit_normal);
					break;
				case R.id.btn_help_back:
					btn.setImageResource(R.drawable.btn_back_normal);
					break;
				case R.id.btn_infinite_play:
					btn.setImageResource(R.drawable.menu_newgame_normal);
					break;
				case R.id.btn_infinite_continue:
					btn.setImageResource(R.drawable.menu_continue_normal);
					break;
				case R.id.btn_infinite_score:
					btn.setImageResource(R.drawable.menu_scores_normal);
					break;
				case R.id.btn_infinite_back:
					btn.setImageResource(R.drawable.menu_back_normal);
					break;
				case R.id.btn_quick_play:
					btn.setImageResource(R.drawable.menu_newgame_normal);
					break;
				case R.id.btn_quick_continue:
					btn.setImageResource(R.drawable.menu_continue_normal);
					break;
				case R.id.btn_quick_score:
					btn.setImageResource(R.drawable.menu_scores_normal);
					break;
				case R.id.btn_quick_back:
					btn.setImageResource(R.drawable.menu_back_normal);
					break;
				case R.id.btn_scores_top10:
					btn.setImageResource(R.drawable.btn_top10_normal);
					break;
				case R.id.btn_scores_findme:
					btn.setImageResource(R.drawable.btn_findme_normal);
					break;
				case R.id.btn_scores_back:
					btn.setImageResource(R.drawable.btn_back_normal);
					break;
				// The settings back button uses the OK images.
				case R.id.btn_settings_back:
					btn.setImageResource(R.drawable.btn_ok_normal);
					break;
				}
			}
			else {
				switch (btnID) {
				case R.id.btn_mainmenu_infinite:
					btn.setImageResource(R.drawable.menu_infinite_pressed);
					break;
				case R.id.btn_mainmenu_quick:
					btn.setImageResource(R.drawable.menu_challenge_pressed);
					break;
				case R.id.btn_mainmenu_players:
					btn.setImageResource(R.drawable.menu_help_pressed);
					break;
				case R.id.btn_mainmenu_settings:
					btn.setImageResource(R.drawable.menu_settings_pressed);
					break;
				case R.id.btn_mainmenu_quit:
					btn.setImageResource(R.drawable.menu_quit_pressed);
					break;
				case R.id.btn_help_back:
					btn.setImageResource(R.drawable.btn_back_pressed);
					break;
				case R.id.btn_infinite_play:
					btn.setImageResource(R.drawable.menu_newgame_pressed);
					break;
				case R.id.btn_infinite_continue:
					btn.setImageResource(R.drawable.menu_continue_pressed);
					break;
				case R.id.btn_infinite_score:
					btn.setImageResource(R.drawable.menu_scores_pressed);
					break;
				case R.id.btn_infinite_back:
					btn.setImageResource(R.drawable.menu_back_pressed);
					break;
				case R.id.btn_quick_play:
					btn.setImageResource(R.drawable.menu_newgame_pressed);
					break;
				case R.id.btn_quick_continue:
					btn.setImageResource(R.drawable.menu_continue_pressed);
					break;
				case R.id.btn_quick_score:
					btn.setImageResource(R.drawable.menu_scores_pressed);
					break;
				case R.id.btn_quick_back:
					btn.setImageResource(R.drawable.menu_back_pressed);
					break;
				case R.id.btn_scores_top10:
					btn.setImageResource(R.drawable.btn_top10_pressed);
					break;
				case R.id.btn_scores_findme:
					btn.setImageResource(R.drawable.btn_findme_pressed);
					break;
				case R.id.btn_scores_back:
					btn.setImageResource(R.drawable.btn_back_pressed);
					break;
				case R.id.btn_settings_back:
					btn.setImageResource(R.drawable.btn_ok_pressed);
					break;
				}
			}
		}
	}
}
