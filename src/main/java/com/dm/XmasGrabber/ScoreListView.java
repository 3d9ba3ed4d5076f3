/*
 * Shows a ten-row leaderboard for the current game mode and fills it from GlobalRank requests.
 * Prepare reads the player's name, stored score and resubmit flag from mScoresStore, then either
 * resubmits the score or asks for the top-10 list. The top-10 and find-me buttons start new
 * requests, each replacing mGlobalRank. Every request reports back through the shared
 * onDownloadFinished listener, which writes names and scores into the row TextViews. A SUBMIT
 * reply clears or keeps the resubmit flag and then chains a top-10 request, with one
 * ProgressDialog reused across both.
 */
package com.dm.XmasGrabber;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.XmasGrabber.GlobalRank.Command;
import com.dm.XmasGrabber.GlobalRank.OnCompleteListener;
import com.dm.XmasGrabber.GlobalRank.Result;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Built once in the constructor; each call to Prepare resets the rows and starts a fresh request.
 */
public class ScoreListView extends MenuBase{

	/**
	 * The ten score rows.
	 */
	final private int MAX_SCORES = 10;
	
	private TextView mGameModeText;
	/**
	 * Parallel arrays: index i in both holds row i's name cell and score cell, so the reply's
	 * namelist and scorelist entries at i land in the same row.
	 */
	private TextView[] mScoreNamesText;
	private TextView[] mScoreValuesText;
	private ImageButton mBtnBack		= null;					
	private ImageButton mBtnTop10		= null;					
	private ImageButton mBtnFindme		= null;			

	/**
	 * Alternating row backgrounds applied by initScoreList, which also wipes any blue highlight
	 * left by an earlier reply.
	 */
	private int mBgColor1;
	private int mBgColor2;

	/**
	 * Each request path builds a new instance here rather than reusing the old one, and only the
	 * newest one is given onDownloadFinished.
	 */
	private GlobalRank mGlobalRank;
	private OnCompleteListener onDownloadFinished;
	private ProgressDialog mDialog;
	private String mPlayerName;
	/**
	 * mPlayerName and mCurScore are read in Prepare and passed to every GlobalRank; mCurScore also
	 * fills the fallback find-me row.
	 */
	private int mCurScore;
	private int mCurGameID;
	
	public ScoreListView(Context context) {
		super(context);		
		
		mGlobalRank			= null;
		onDownloadFinished	= null;
		mDialog				= null;
		mPlayerName			= null;
		mCurScore			= 0;
		// Starts as the quick game id; initScoreList overwrites it from mActivity.mScoreType
		// before any request is built.
		mCurGameID			= mActivity.GAME_ID_QUICK;
		
		ScoreListViewInit();
	}

	//////////////////////////////////////////////////////////////////
	// Scores List View initialization.
	//////////////////////////////////////////////////////////////////
	private void ScoreListViewInit() {

		mLayout 		= (LinearLayout) mInflater.inflate(R.layout.scores_list, null);	
		mGameModeText	= (TextView) mLayout.findViewById(R.id.gamemode_display);
		
		// scores list
		mScoreNamesText		= new TextView[MAX_SCORES];
		mScoreValuesText	= new TextView[MAX_SCORES];
		
		// Layout row k goes to index k-1, so the arrays run from the top row down.
		mScoreNamesText[0]	= (TextView) mLayout.findViewById(R.id.score1_name);
		mScoreNamesText[1]	= (TextView) mLayout.findViewById(R.id.score2_name);
		mScoreNamesText[2]	= (TextView) mLayout.findViewById(R.id.score3_name);
		mScoreNamesText[3]	= (TextView) mLayout.findViewById(R.id.score4_name);
		mScoreNamesText[4]	= (TextView) mLayout.findViewById(R.id.score5_name);
		mScoreNamesText[5]	= (TextView) mLayout.findViewById(R.id.score6_name);
		mScoreNamesText[6]	= (TextView) mLayout.findViewById(R.id.score7_name);
		mScoreNamesText[7]	= (TextView) mLayout.findViewById(R.id.score8_name);
		mScoreNamesText[8]	= (TextView) mLayout.findViewById(R.id.score9_name);
		mScoreNamesText[9]	= (TextView) mLayout.findViewById(R.id.score10_name);
		
		mScoreValuesText[0]	= (TextView) mLayout.findViewById(R.id.score1_score);
		mScoreValuesText[1]	= (TextView) mLayout.findViewById(R.id.score2_score);
		mScoreValuesText[2]	= (TextView) mLayout.findViewById(R.id.score3_score);
		mScoreValuesText[3]	= (TextView) mLayout.findViewById(R.id.score4_score);
		mScoreValuesText[4]	= (TextView) mLayout.findViewById(R.id.score5_score);
		mScoreValuesText[5]	= (TextView) mLayout.findViewById(R.id.score6_score);
		mScoreValuesText[6]	= (TextView) mLayout.findViewById(R.id.score7_score);
		mScoreValuesText[7]	= (TextView) mLayout.findViewById(R.id.score8_score);
		mScoreValuesText[8]	= (TextView) mLayout.findViewById(R.id.score9_score);
		mScoreValuesText[9]	= (TextView) mLayout.findViewById(R.id.score10_score);	
		
		mBgColor1 			= mActivity.getResources().getColor(R.color.toplist_bg_color1);
		mBgColor2 			= mActivity.getResources().getColor(R.color.toplist_bg_color2);
			
		// One dialog shared by all requests; it is shown only when a request call returns true and
		// is dismissed by the listener.
		mDialog 			= new ProgressDialog(mActivity);
		mDialog.setIndeterminate(true);
		mDialog.setTitle("PLEASE WAIT");
		mDialog.setMessage("Downloading data . . .");
	
		onDownloadFinished 	= new OnCompleteListener() {
			
			@Override
			public void onComplete(Command cmd, ArrayList<String> namelist,
					ArrayList<Integer> scorelist, Result result) {
				// The size is read before the command is checked, so namelist must be non-null
				// even on SUBMIT replies.
				int listCount = namelist.size();
				
				if(mDialog != null)
				{
					// For SUBMIT the dialog stays up because a top-10 request follows at once and
					// reuses the same dialog; it closes below when that request cannot start.
					if (cmd != Command.SUBMIT)
						mDialog.dismiss();
				}

				// resubmit
				if (cmd == Command.SUBMIT)
				{
					// OK and BLOCK_BY_THRESHOLD both count as done and clear the flag for the
					// active score type. Any other result leaves the flag set, so the next Prepare
					// tries the submit again.
					if(result == Result.OK || result == Result.BLOCK_BY_THRESHOLD)
					{
						// reset resubmit flag to false
						if (mActivity.mScoreType	== mActivity.SCORE_INFINITE)
							mActivity.mScoresStore.edit().putBoolean(mActivity.INFINITE_SCORE_RESUBMIT_KEY, false).commit();
						else
							mActivity.mScoresStore.edit().putBoolean(mActivity.QUICK_SCORE_RESUBMIT_KEY, false).commit();
					}
					else
					{
						Toast.makeText(mActivity, "Submit score fail !", Toast.LENGTH_SHORT).show();
					}
					
					// then request again 
					mGlobalRank.removeListener();
					// The top-10 request runs whatever the submit result was, using the same
					// player name, score and game id.
					mGlobalRank	= new GlobalRank(mActivity, mCurGameID, mPlayerName, mCurScore, 500);
					mGlobalRank.setOnCompleteListener(onDownloadFinished);
					if (mGlobalRank.requestTop10List() == true)
						mDialog.show();
					else
					{
						mDialog.dismiss();
						Toast.makeText(mActivity, "Download data fail!", Toast.LENGTH_SHORT).show();					
					}
					
					return;
				}
				
				// Network failures stop here and leave the rows as initScoreList blanked them.
				if(result == Result.CONNECT_TIMEOUT || result == Result.NETWORK_DOWN)
				{
					Toast.makeText(mActivity, "Download data fail!", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// An empty list or NO_DATA_FOUND ends here, so past this point listCount is at
				// least 1.
				if(result == Result.NO_DATA_FOUND || listCount == 0)
				{
					Toast.makeText(mActivity, "No data found!", Toast.LENGTH_SHORT).show();
					return;
				}

				if(listCount > 0)
				{
					int i;
					
					// Two-digit rank prefix: i=0 gives "01. name" and i=9 gives "10. name".
					// Find-me rows get a "* " prefix instead.
					DecimalFormat df = new DecimalFormat("00");				
					// myPos is compared with the row index: a match paints that row blue, and -1
					// means the player is not among the returned rows.
					int myPos = mGlobalRank.myPosition();
					
					// Rows fill from index 0 up to listCount-1, so a reply must hold at most
					// MAX_SCORES entries. When the loop ends, i equals listCount.
					for(i=0; i<listCount; i++)
					{
						if (cmd == Command.TOP10)
							mScoreNamesText[i].setText(df.format(i+1) + ". " + namelist.get(i));
						else
							mScoreNamesText[i].setText("* " + namelist.get(i));
						
						mScoreValuesText[i].setText(String.valueOf(scorelist.get(i)));
						if (i == myPos)
						{
							mScoreNamesText[i].setBackgroundColor(Color.BLUE);
							mScoreValuesText[i].setBackgroundColor(Color.BLUE);
						}
					}
					
					/* Find me feature failed and has free space for display */
					if ((myPos == -1) && (i < MAX_SCORES)
							&& (cmd == Command.FIND_ME))
					{
						// Worked case: a FIND_ME reply with 6 rows and myPos -1 leaves i at 6. The
						// seventh row then shows the stored name, or LocalPlayer when none is
						// stored, with mCurScore in blue.
						if (mPlayerName != null)
							mScoreNamesText[i].setText("* " + mPlayerName);
						else
							mScoreNamesText[i].setText("* LocalPlayer");
						mScoreValuesText[i].setText("" + mCurScore);
						mScoreNamesText[i].setBackgroundColor(Color.BLUE);
						mScoreValuesText[i].setBackgroundColor(Color.BLUE);
					}
					
				}			
			}					
		};

		// Returning false leaves the touch unconsumed, so the same press still reaches
		// mBtnClickListener.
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
					case R.id.btn_scores_top10:

						// clear screen
						initScoreList();
							
						// initScoreList has just run, so the rows are blank and mCurGameID matches
						// the current score type before the new GlobalRank is built.
						if (mGlobalRank != null)
						{
							mGlobalRank.removeListener();
							mGlobalRank = null;							
						}
						mGlobalRank	= new GlobalRank(mActivity, mCurGameID, mPlayerName, mCurScore, 500);
						mGlobalRank.setOnCompleteListener(onDownloadFinished);
						// On false no dialog appears; only the toast reports the failure.
						if (mGlobalRank.requestTop10List() == true)
							mDialog.show();
						else
							Toast.makeText(mActivity, "Download data fail!", Toast.LENGTH_SHORT).show();
						
						break;		
					case R.id.btn_scores_findme:
						
						// clear screen
						initScoreList();						
						
						if (mGlobalRank != null)
						{
							mGlobalRank.removeListener();
							mGlobalRank = null;
						}
						mGlobalRank	= new GlobalRank(mActivity, mCurGameID, mPlayerName, mCurScore, 500);
						mGlobalRank.setOnCompleteListener(onDownloadFinished);
						if (mGlobalRank.requestFindMeList() == true)
							mDialog.show();
						else
							Toast.makeText(mActivity, "Download data fail!", Toast.LENGTH_SHORT).show();
						
						break;							
			        case R.id.btn_scores_back:
	
			           	BackFrom(ScoreListView.this);
			            
			           	break;
			            
				}
			}
		};
		
		mBtnBack 	= SetButton(R.id.btn_scores_back);	
		mBtnTop10 	= SetButton(R.id.btn_scores_top10);	
		mBtnFindme 	= SetButton(R.id.btn_scores_findme);
		
		mInitFlag	= true;
	}
	
	/**
	 * Blanks all ten rows and restores the alternating backgrounds: even indexes get mBgColor1 and
	 * odd ones mBgColor2, so rows 0 and 2 match while row 1 differs. It then sets the mode label
	 * and mCurGameID from mActivity.mScoreType.
	 */
	private void initScoreList() {
		for(int i=0; i<MAX_SCORES; i++) {
			mScoreNamesText[i].setText("");
			mScoreValuesText[i].setText("");
			
			if (i % 2 == 0)
			{
				mScoreNamesText[i].setBackgroundColor(mBgColor1);
				mScoreValuesText[i].setBackgroundColor(mBgColor1);
			}
			else
			{
				mScoreNamesText[i].setBackgroundColor(mBgColor2);
				mScoreValuesText[i].setBackgroundColor(mBgColor2);					
			}
		}
		
		if (mActivity.mScoreType	== mActivity.SCORE_INFINITE)
		{
			mGameModeText.setText("Infinite Mode");
			mCurGameID 	= mActivity.GAME_ID_INFINITE;
		}
		else
		{
			mGameModeText.setText("Challenge Mode");
			mCurGameID	= mActivity.GAME_ID_QUICK;
		}			
		
	}
	
	/**
	 * initScoreList must run before mGlobalRank is built, because the game id passed to the
	 * constructor is set there. Reads the stored score and resubmit flag for the current mode. A
	 * set flag starts a submit, whose reply chains the top-10 request; otherwise the top-10 list
	 * is requested directly. Returns true on every path.
	 */
	@Override
	protected boolean Prepare()
	{
		boolean needResumit = false;
		
		initScoreList();
		
		// get local player info
		mPlayerName = mActivity.mScoresStore.getString(mActivity.PLAYER_NAME_KEY, null);
		
		// release any previous ranking request
		if (mGlobalRank != null)
		{
			mGlobalRank.removeListener();
			mGlobalRank = null;
		}
		
		// get local player score
		if (mActivity.mScoreType	== mActivity.SCORE_INFINITE)
		{
			mCurScore = mActivity.mScoresStore.getInt(mActivity.INFINITE_SCORE_KEY, 0);
			needResumit	= mActivity.mScoresStore.getBoolean(mActivity.INFINITE_SCORE_RESUBMIT_KEY, false);
		}			
		else
		{
			mCurScore = mActivity.mScoresStore.getInt(mActivity.QUICK_SCORE_KEY, 0);
			needResumit	= mActivity.mScoresStore.getBoolean(mActivity.QUICK_SCORE_RESUBMIT_KEY, false);
		}
		
		mGlobalRank	= new GlobalRank(mActivity, mCurGameID, mPlayerName, mCurScore, 500);
		mGlobalRank.setOnCompleteListener(onDownloadFinished);
			
		if (needResumit)
		{
			if (mGlobalRank.submitScore() == true)			
				mDialog.show();
			else
				Toast.makeText(mActivity, "Download data fail!", Toast.LENGTH_SHORT).show();	
		}
		else
		{
			if (mGlobalRank.requestTop10List() == true)			
				mDialog.show();
			else
				Toast.makeText(mActivity, "Download data fail!", Toast.LENGTH_SHORT).show();		
		}		
		
		return true;
	}
	
	protected void handleResult(int requestCode, int resultCode, Intent data)
	{
		// NOOP
		return;
	}	
}
