/*
 * Shows a four-page help screen in the shared menu container, with Prev and Next buttons to move
 * between pages and Back to return to the previous menu. The constructor inflates the layout and
 * attaches one touch listener and one click listener to each button through SetButton. Prepare
 * resets to the first page each time the menu is shown. Each Prev or Next click changes mPage and
 * then calls updateDisplay, which rewrites the title, picture, text, icon and arrow state for that
 * page.
 */
package com.dm.XmasGrabber;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HelpMenuView extends MenuBase {
	private ImageButton mBtnBack = null;
	private ImageButton mBtnPrev = null;
	private ImageButton mBtnNext = null;
	private TextView mTitle = null;
	private TextView mDesText = null;
	private ImageView mIcon = null;
	private ImageView mImage = null;
	/**
	 * Current help page, from 0 to 3; the Prev arrow is disabled on page 0 and the Next arrow on
	 * page 3, which keeps clicks inside that range.
	 */
	private int mPage = 0;
	
	public HelpMenuView(Context context) {
		super(context);
		HelpMenuViewInit();
	}

	private void HelpMenuViewInit() {
		mLayout = (LinearLayout) mInflater.inflate(R.layout.help_menu, null);
		mLayoutAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fading_anim);
		mTitle = (TextView) mLayout.findViewById(R.id.props_title);
		mDesText = (TextView) mLayout.findViewById(R.id.props_des);
		mIcon = (ImageView) mLayout.findViewById(R.id.props_icon);
		mImage = (ImageView) mLayout.findViewById(R.id.help_pic);
		
		// Swaps the button image to its pressed look on press and back on release; returning false
		// leaves the event unconsumed, so the click listener still runs.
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
		
		// Plays the click sound when music is on, then acts on the button id; Next and Prev only
		// change mPage and leave the redraw to updateDisplay.
		mBtnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivity.mMusicOn) {
					mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume ,1, 0, 1);
				}
				switch (v.getId()) {
				case R.id.btn_help_next:
					mPage ++;
					updateDisplay();
					break;
				case R.id.btn_help_prev:
					mPage --;
					updateDisplay();
					break;
				case R.id.btn_help_back:
					BackFrom(HelpMenuView.this);
					break;
				}
			}
		};
		
		// The listeners must be assigned before these calls, because SetButton returns null while
		// either listener is unset.
		mBtnBack = SetButton(R.id.btn_help_back);
		mBtnPrev = SetButton(R.id.btn_help_prev);
		mBtnNext = SetButton(R.id.btn_help_next);
		
		mInitFlag = true;
	}

	@Override
	protected boolean Prepare() {
		// Because this runs on every Showup, the menu always opens on the summary page, whatever
		// page was shown last.
		mPage = 0;
		updateDisplay();
		return true;
	}

	@Override
	protected void handleResult(int requestCode, int resultCode, Intent intent) {

	}
	
	/**
	 * Pages 0 and 3 hide the icon and disable the arrow at that end, while pages 1 and 2 show a
	 * power-up icon and enable both arrows. The arrow images are set here because showButton has
	 * no cases for the Prev and Next ids and never changes them.
	 */
	private void updateDisplay() {
		if (mPage == 0) {
			mIcon.setVisibility(View.GONE);
			mTitle.setText("SUMMARISE");
			mImage.setImageResource(R.drawable.help1);
			mBtnPrev.setImageResource(R.drawable.help_prev_dis);
			mBtnNext.setImageResource(R.drawable.help_next);
			mBtnPrev.setEnabled(false);
			mBtnNext.setEnabled(true);
			mDesText.setText("Touch the BLANK SPACE(not the ball itself) to grab Xmas balls. " +
					"You can only grab those balls which have the same color and loacated " +
					"at the cross direction.");
		}else if (mPage == 1) {
			mIcon.setVisibility(View.VISIBLE);
			mIcon.setImageResource(R.drawable.bomb_icon);
			mTitle.setText("BOMB");
			mImage.setImageResource(R.drawable.help2);
			mBtnPrev.setImageResource(R.drawable.help_prev);
			mBtnNext.setImageResource(R.drawable.help_next);
			mBtnPrev.setEnabled(true);
			mBtnNext.setEnabled(true);
			mDesText.setText("If you get three balls with one touch, a bomb will be generated. "
					+ "Once the bomb is triggered, balls in that 3x3 region will be cleared and triple score is given.");
		}else if (mPage == 2) {
			mIcon.setVisibility(View.VISIBLE);
			mIcon.setImageResource(R.drawable.thunder_icon);
			mTitle.setText("THUNDER");
			mImage.setImageResource(R.drawable.help3);
			mBtnPrev.setImageResource(R.drawable.help_prev);
			mBtnNext.setImageResource(R.drawable.help_next);
			mBtnPrev.setEnabled(true);
			mBtnNext.setEnabled(true);
			mDesText.setText("If you get four balls with one touch, a thunder will be generated. "
					+ "Once the thunder is triggered, balls in the same row or column with that "
					+ "thunder will be cleared and four times the score is given.");
		}else if (mPage == 3) {
			mIcon.setVisibility(View.GONE);
			mTitle.setText("TRIGGER BOMB AND THUNDER");
			mImage.setImageResource(R.drawable.help4);
			mBtnPrev.setImageResource(R.drawable.help_prev);
			mBtnNext.setImageResource(R.drawable.help_next_dis);
			mBtnPrev.setEnabled(true);
			mBtnNext.setEnabled(false);
			mDesText.setText("The bomb and thunder will be triggered if the yellow lines which "
					+ "generated by your touch pass through it, or they are in the effect region "
					+ "of the previous triggered bomb or thunder.");
		}else if (mPage > 3) {
			mPage = 3;
		}else if (mPage < 0) {
			mPage = 0;
		}
	}
}
