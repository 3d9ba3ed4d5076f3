/*
 * Settings screen with three checkboxes for sound effects, background music and vibration, plus a
 * back button. One shared checked-change listener switches on the box id. It updates that box's
 * label and color, copies the new state into a flag on mActivity and commits it to mSettings; the
 * music box also starts or stops the background music service. Prepare pushes the current
 * mActivity flags back into the boxes. Because setChecked fires the listener when a state changes,
 * that sync can rerun the same side effects.
 */
package com.dm.XmasGrabber;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class SettingsMenuView extends MenuBase{

	private CheckBox mCheckMusic 	= null;
	private CheckBox mCheckVibrate 	= null;
	private CheckBox mCheckBgMusic 	= null;
	private ImageButton mBtnBack 	= null;					
	private int mHintDelay	 		= 5;
	/**
	 * Label colors: light grey when off and pure green when on, applied both by the listener and
	 * by Prepare.
	 */
	private int mColorUnchecked		= Color.rgb(200, 200, 200);
	private int mColorChecked		= Color.rgb(0, 255, 0);
	
	// no initial delay, then vibrate for 100 ms
	private long[] mVibratePattern = new long[]{0, 100};
		
	public SettingsMenuView(Context context) {
		super(context);		
		
		SettingsMenuViewInit();
	}

	//////////////////////////////////////////////////////////////////
	// Settings Menu initialization.
	//////////////////////////////////////////////////////////////////
	private void SettingsMenuViewInit() {

		mLayout 		= (LinearLayout) mInflater.inflate(R.layout.settings_menu, null);
		mLayoutAnimation= AnimationUtils.loadAnimation(mActivity, R.anim.fading_anim);
		mCheckMusic		= (CheckBox) mLayout.findViewById(R.id.check_music);	
		mCheckBgMusic	= (CheckBox) mLayout.findViewById(R.id.check_bg_music);
		mCheckVibrate	= (CheckBox) mLayout.findViewById(R.id.check_vibrate);		
		mHintDelay 		= mActivity.mSettings.getInt(mActivity.HINTDELAY_KEY, 5);
	
		// Shared by all three boxes. Each case ends by writing the new value into a flag on
		// mActivity, which Prepare reads, and into mSettings.
		CompoundButton.OnCheckedChangeListener cbListener 	= new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				switch (buttonView.getId()) 
				{
					case R.id.check_music:	
						// This click plays whatever the setting is, before mMusicOn is updated,
						// while the other two cases check mMusicOn first.
						mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume, 1, 0, 1.0f);
						
						if (isChecked)
						{
							mCheckMusic.setText("Sound ON");
							mCheckMusic.setTextColor(mColorChecked);
						}
						else
						{
							mCheckMusic.setText("Sound OFF");
							mCheckMusic.setTextColor(mColorUnchecked);
						}
						
						// Setting the same state again does not refire this listener, because
						// CompoundButton only notifies on an actual change.
						mCheckMusic.setChecked(isChecked);
						mActivity.mMusicOn	= isChecked;
						mSettings.edit().putBoolean(mActivity.SETTINGS_MUSIC_KEY, isChecked).commit();	
						
						break;
					case R.id.check_bg_music:	
						if (mActivity.mMusicOn)
							mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume, 1, 0, 1.0f);
						
						if (isChecked)
						{
							// The service follows the box: checking starts mBgMusicIntent and
							// unchecking stops it.
							mActivity.startService(mActivity.mBgMusicIntent);
							mCheckBgMusic.setText("Music ON");
							mCheckBgMusic.setTextColor(mColorChecked);
							
						}
						else
						{
							mActivity.stopService(mActivity.mBgMusicIntent);
							mCheckBgMusic.setText("Music OFF");
							mCheckBgMusic.setTextColor(mColorUnchecked);
						}
						
						mCheckBgMusic.setChecked(isChecked);
						mActivity.mBgMusicOn	= isChecked;
						mSettings.edit().putBoolean(mActivity.SETTINGS_BGMUSIC_KEY, isChecked).commit();	
						
						break;
					case R.id.check_vibrate:	
						if (mActivity.mMusicOn)
							mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume, 1, 0, 1.0f);
						
						// The single 100 ms buzz happens only when vibration is being turned on.
						if (isChecked)
							mActivity.mVibrator.vibrate(mVibratePattern, -1); // do not loop
						
						if (isChecked)
						{
							mCheckVibrate.setText("Vibrate ON");
							mCheckVibrate.setTextColor(mColorChecked);
						}
						else
						{
							mCheckVibrate.setText("Vibrate OFF");
							mCheckVibrate.setTextColor(mColorUnchecked);
						}
						
						mCheckVibrate.setChecked(isChecked);
						mActivity.mVibrateOn	= isChecked;
						mSettings.edit().putBoolean(mActivity.SETTINGS_VIBRATE_KEY, isChecked).commit();	
						
						break;
				}			
			}
		};

		mCheckMusic.setOnCheckedChangeListener(cbListener);
		mCheckVibrate.setOnCheckedChangeListener(cbListener);
		mCheckBgMusic.setOnCheckedChangeListener(cbListener);

		// Returning false leaves the touch unconsumed, so the back button's click listener still
		// runs.
		mBtnTouchListener 	= new View.OnTouchListener() {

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

		mBtnClickListener	= new View.OnClickListener() {
			
			public void onClick(View v) {
				
				if (mActivity.mMusicOn)
					mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume, 1, 0, 1.0f);
				
				switch (v.getId()) 
				{
			        case R.id.btn_settings_back:
	
			           	BackFrom(SettingsMenuView.this);
			            
			           	break;
			            
				}
			}
		};
		
		mBtnBack 	= SetButton(R.id.btn_settings_back);	
		
		mInitFlag	= true;
	}
	

	/**
	 * A box whose state differs from its flag fires cbListener here. Opening the screen can then
	 * play the click, start or stop the music service or vibrate, and commit the unchanged value
	 * again. A box that already matches its flag stays silent.
	 */
	@Override
	protected boolean Prepare()
	{
		if (mActivity.mMusicOn)
		{
			mCheckMusic.setText("Sound ON");
			mCheckMusic.setTextColor(mColorChecked);
			mCheckMusic.setChecked(true);
		}
		else
		{
			mCheckMusic.setText("Sound OFF");
			mCheckMusic.setTextColor(mColorUnchecked);
			mCheckMusic.setChecked(false);
		}
		
		if (mActivity.mBgMusicOn)
		{
			mCheckBgMusic.setText("Music ON");
			mCheckBgMusic.setTextColor(mColorChecked);
			mCheckBgMusic.setChecked(true);
		}
		else
		{
			mCheckBgMusic.setText("Music OFF");
			mCheckBgMusic.setTextColor(mColorUnchecked);
			mCheckBgMusic.setChecked(false);
		}	
		
		if (mActivity.mVibrateOn)
		{
			mCheckVibrate.setText("Vibrate ON");
			mCheckVibrate.setTextColor(mColorChecked);
			mCheckVibrate.setChecked(true);
		}
		else
		{
			mCheckVibrate.setText("Vibrate OFF");
			mCheckVibrate.setTextColor(mColorUnchecked);
			mCheckVibrate.setChecked(false);
		}
		
		return true;
	}	
	
	protected void handleResult(int requestCode, int resultCode, Intent data)
	{
		// NOOP
		return;
	}	
}
