/*
 * Quick-mode menu with play, continue, scores and back buttons. The continue button is enabled
 * only when saved quick progress exists: Prepare checks the stores for the last-score key, and a
 * returning game reports it through the "HasOldData" extra. Play launches a new game directly, or
 * first asks for confirmation and clears the saved quick progress when old data exists. Both play
 * and continue start GameActivity in quick mode for a result, so handleResult can update the
 * button afterwards.
 */
package com.dm.XmasGrabber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class QuickMenuView extends MenuBase{
	
	private ImageButton mBtnPlay = null;
	private ImageButton mBtnScore = null;
	private ImageButton mBtnBack = null;
	private ImageButton mBtnContinue = null;
	private int mBtnTextColor = 0;
	/**
	 * Set by Prepare and handleResult; it decides the continue button's state and whether play
	 * asks for confirmation.
	 */
	private boolean mHasOldData = false;
	
	public QuickMenuView(Context context) {
		super(context);
		QuickMenuViewInit();
	}
	
    private void QuickMenuViewInit() {
		mLayout = ( LinearLayout )mInflater.inflate(R.layout.quick_menu, null);
    	mLayoutAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fading_anim);
    	mBtnTextColor = mActivity.getResources().getColor(R.color.menulist_color);
		
    	// Both listeners are assigned before the SetButton calls at the end of this method.
    	mBtnTouchListener = new View.OnTouchListener() {
	    	public boolean onTouch(View v, MotionEvent event) {
	    		// Shows the pressed look on down and the normal look on up; returning false lets
	    		// the click still be delivered.
	    		switch(event.getAction()) {
	            	case MotionEvent.ACTION_DOWN:
	            		showButton((ImageButton)v, false);
	            		break;
	            	
	            	case MotionEvent.ACTION_UP:
	            		showButton((ImageButton)v, true);
	            		break;
	            	default:
	            		break;
	    		}
	    		return false;
	    	}		
	    };
		    
	    mBtnClickListener = new View.OnClickListener() {
	    	public void onClick(View v) {
	    		if (mActivity.mMusicOn) {
	    			mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume, 1, 0, 1);
	    		}
	    		
	    		switch (v.getId()) {
	    		// Continue starts the game without touching the stored progress.
	    		case R.id.btn_quick_continue:					
	    			Intent mIntent = new Intent();
	    			mIntent.setClass(mActivity, GameActivity.class);
	    			mIntent.putExtra("com.android.PickItem.GameMode", mActivity.GAME_MODE_QUICK);
	    			mActivity.startActivityForResult(mIntent, mActivity.RESULT_REQUEST);
	    			break;
	    		case R.id.btn_quick_play:
	    			// With saved progress, play goes through the confirmation dialog; otherwise it
	    			// starts a game at once.
	    			if (mHasOldData) {
	    				confirmNewGame();
	    			} else {
	    				Intent intent = new Intent();
		    			intent.setClass(mActivity, GameActivity.class);
		    			intent.putExtra("com.android.PickItem.GameMode", mActivity.GAME_MODE_QUICK);
		    			mActivity.startActivityForResult(intent, mActivity.RESULT_REQUEST);
	    			}
	    			break;
	    		case R.id.btn_quick_score:
	    			// The shared score type is set before entering the score list.
	    			mActivity.mScoreType = mActivity.SCORE_QUICK;
	    			EnterTo(mActivity.mScoreListView);
	    			break;
	    			
	    		case R.id.btn_quick_back:				
	    			BackFrom(QuickMenuView.this);
	    		default:
	    			break;
	    		}
	    	}
	    };
	    
	    mBtnPlay = SetButton(R.id.btn_quick_play);
	    mBtnContinue = SetButton(R.id.btn_quick_continue);
	    mBtnScore = SetButton(R.id.btn_quick_score);
	    mBtnBack = SetButton(R.id.btn_quick_back);
	}
    
    private void confirmNewGame() {
    	final AlertDialog ad = new AlertDialog.Builder(mActivity).create();  
   	 
    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	   		public void onClick(DialogInterface dialog, int which) {
	   			if (mActivity.mMusicOn) {
	   				mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume, 1, 0, 1);
	   			}
	   			switch (which) {
	   			case DialogInterface.BUTTON_POSITIVE:
	   				// Removes the four saved quick-progress keys in one commit before the game
	   				// starts. Without QUICK_LASTSCORE_KEY, the next Prepare disables continue
	   				// unless the game saves it again.
	   				mActivity.mScoresStore.edit().remove(mActivity.QUICK_LASTLEVEL_KEY)
	   										.remove(mActivity.QUICK_LASTSCORE_KEY)
	   										.remove(mActivity.QUICK_LEFTTIME_KEY)
	   										.remove(mActivity.QUICK_MAXCHAIN_KEY).commit();
	   				
	   				Intent mIntent = new Intent();
	    			mIntent.setClass(mActivity, GameActivity.class);
	    			mIntent.putExtra("com.android.PickItem.GameMode", mActivity.GAME_MODE_QUICK);
	    			mActivity.startActivityForResult(mIntent, mActivity.RESULT_REQUEST);
	    			ad.dismiss();
	    			break;
	       			
	   			// "No" only closes the dialog and leaves the saved progress in place.
	   			case DialogInterface.BUTTON_NEGATIVE:
	   				ad.dismiss();
	   			default:
	   				break;
	   			}
	   		}
	   	};
	   	
	   	ad.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", listener);
	   	ad.setButton(DialogInterface.BUTTON_NEGATIVE, "No", listener);
	   	ad.setTitle("WARNING");
	   	ad.setMessage("The previous progress will be cleared, are you sure to continue?");
	   	ad.show();
    }
    @Override
    protected boolean Prepare() {
    	// Saved progress is judged only by whether the last-score key exists.
    	mHasOldData = mActivity.mScoresStore.contains(mActivity.QUICK_LASTSCORE_KEY);
		if (mHasOldData) {
			mBtnContinue.setImageResource(R.drawable.menu_continue_normal);
			mBtnContinue.setEnabled(true);
		} else {
			mBtnContinue.setImageResource(R.drawable.menu_continue_disable);
			mBtnContinue.setEnabled(false);
		}
		return true;
    }
    @Override
    protected void handleResult(int requestCode, int resultCode, Intent intent) {
    	System.out.println("QuickMenuView handle result.");
    	
    	// Only an OK result for RESULT_REQUEST with an intent changes the button; a missing
    	// "HasOldData" extra counts as false and disables continue.
    	if (requestCode == mActivity.RESULT_REQUEST && resultCode == Activity.RESULT_OK && intent != null) {
			mHasOldData = intent.getBooleanExtra("HasOldData", false);
			if (mHasOldData) {
				System.out.println("Set Continue button enable!");
				mBtnContinue.setImageResource(R.drawable.menu_continue_normal);
				mBtnContinue.setEnabled(true);
			} else {
				System.out.println("Set Continue button disable!");
				mBtnContinue.setImageResource(R.drawable.menu_continue_disable);
				mBtnContinue.setEnabled(false);
			}
		}
    	
    	System.out.println("requestCode: " + requestCode + " resultCode:" + resultCode + "intent:" + (intent == null ? false:true));
    }
}
