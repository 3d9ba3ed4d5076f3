/*
 * Queries an HTTP rank server for leaderboard rows or submits a score, doing the network work on a
 * worker thread and reporting back through a Handler. Each request method checks its
 * preconditions, sets the busy flag and current command, then starts a new Thread on run(). run()
 * builds the command's URL, reads the response, parses it into three parallel lists and sets
 * mResult, then posts MSG_CALLBACK. The Handler, bound to the looper of the thread that built this
 * object, clears the busy flag and passes the command, lists and result to the listener.
 */
package com.dm.XmasGrabber;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class GlobalRank implements Runnable {

	/**
	 * The only message code the handler acts on; run() posts it once per request, after the result
	 * and lists are set.
	 */
	static private final int MSG_CALLBACK = 0x1000;
	
	private boolean DEBUG_MODE = false;
	private final String SERVER_URL = "http://www.rankserver.example/game/";
	private final String DEBUG_TAG = "GlobalRank";
	
	private Activity mActivity = null; //Usually the game activity will be passed here.
	private int mGameId = -1; //Unique game id assigned by the rank server.
	private long mUserId = 0; //Used for identifying each unique user. We use their wifi MACADDR here.
	private int mScore = 0; //Current score. Set the score via the constructor.
	private String mUserName = null;
	
	private Command mCurCmd = Command.TOP10;
	/**
	 * Set by a request method before its thread starts and cleared only in the handler, so a
	 * second request is refused until the listener has been called.
	 */
	private boolean mIsBusy = false;
	private int mHttpTimeout = 7000; //millisecond
	/**
	 * mNameList, mScoreList and mUserIdList are parallel: index i in each comes from the same
	 * response line. run() clears them at its start, so a listener that keeps the lists past the
	 * callback sees them emptied by the next request.
	 */
	private ArrayList<String> mNameList = null;
	private ArrayList<Integer> mScoreList = null;
	private ArrayList<Long> mUserIdList = null;
    private OnCompleteListener mOnCompleteListener = null;
	private Result mResult = Result.OK;
	
	//only for submit score!
	//If submit score lower than this threshold, no data will be sent out!
	private int mThreshold = 0;
	
	public enum Command {
		TOP10,
		FIND_ME,
		SUBMIT
	}
	
	public enum Result {
		OK,
		NETWORK_DOWN,
		CONNECT_TIMEOUT,
		NO_DATA_FOUND,
		PLAYER_NOT_FOUND,
		BLOCK_BY_THRESHOLD
	}
	
	public interface OnCompleteListener {
    	public abstract void onComplete( Command cmd, 
    			ArrayList<String> nameList, ArrayList<Integer> scoreList,
    			Result result);
    }
	
	public GlobalRank( Activity activity, int uGameId, String usrName, 
			int usrScore, int threshold )
	{
		super();
		
		mActivity = activity;
		mGameId = uGameId;
		mScore = usrScore;
		mThreshold = threshold;
		mNameList = new ArrayList<String>();
		mScoreList = new ArrayList<Integer>();
		mUserIdList = new ArrayList<Long>();
		mUserId = 0;

		if (usrName != null)
			mUserName = usrName;
		else
			mUserName = "Player";
		
		WifiManager wm = (WifiManager) mActivity.getSystemService( Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		String tmp_mac = null;
		long mac_parsed = 0;
		
		if (info != null && (tmp_mac = info.getMacAddress()) != null) {
			if (DEBUG_MODE) {
				Log.i(DEBUG_TAG, "The MAC ADDR: " + tmp_mac);
			}
			String[] fields = tmp_mac.split( ":");
			
			if (fields != null && fields.length == 6) {
				// Each hex field is weighted by its byte position, so 00:1A:2B:3C:4D:5E becomes
				// 0x001A2B3C4D5E and, with no name given, the default name becomes Player2B1A00. A
				// non-hex field throws NumberFormatException from the constructor; any field count
				// other than six leaves mUserId at 0, which makes every request method return
				// false.
				mac_parsed =
				(long)(Long.parseLong(fields[0], 16) * Math.pow(2, 40)
				+
				Long.parseLong(fields[1], 16) * Math.pow(2, 32)
				+
				Long.parseLong(fields[2], 16) * Math.pow(2, 24)
				+
				Long.parseLong(fields[3], 16) * Math.pow(2, 16)
				+
				Long.parseLong(fields[4], 16) * Math.pow(2, 8)
				+
				Long.parseLong(fields[5], 16));
				
				mUserId = mac_parsed;
				
				if (DEBUG_MODE) {
					Log.i(DEBUG_TAG, "mac_parsed: " + mac_parsed);
				}
				
				//Default user name gets three bytes of the MAC addr appended.
				if (usrName == null)
					mUserName = mUserName + fields[2] + fields[1] + fields[0];
			}
		} else {
			Log.e( DEBUG_TAG, "Get NULL pointer at info.getMacAddress()");
		}
		
		// new Handler() binds to the constructing thread's Looper, so the object must be built on
		// a thread that has one, and the listener runs there. The busy flag is cleared before the
		// listener call so the listener can start another request.
		mHandler = new Handler() {
	    	@Override
	    	public void handleMessage( Message msg) {
	    		switch (msg.what) {
	    		case MSG_CALLBACK:
	    			if (DEBUG_MODE)
	    				Log.i(DEBUG_TAG, "Call listener here!");
	    			
	    			mIsBusy = false;
	    			if (mOnCompleteListener != null)
	    				mOnCompleteListener.onComplete( mCurCmd, mNameList, mScoreList, mResult);
	    			
	    			break;
	    		}
	    	}
	    };
	}

	/**
	 * Copies configuration, user identity and listener, but starts with empty lists, a new Handler
	 * on the current thread, the default command and result, and not busy.
	 */
	public GlobalRank( GlobalRank grank) {
		super();
		
		mActivity = grank.mActivity;
		mGameId = grank.mGameId;
		mUserId = grank.mUserId;
		mScore = grank.mScore;
		mUserName = grank.mUserName;
		mThreshold = grank.mThreshold;
		mHttpTimeout = grank.mHttpTimeout;
		mOnCompleteListener = grank.mOnCompleteListener;
		mNameList = new ArrayList<String>();
		mScoreList = new ArrayList<Integer>();
		mUserIdList = new ArrayList<Long>();
		
		mHandler = new Handler() {
	    	@Override
	    	public void handleMessage( Message msg) {
	    		switch (msg.what) {
	    		case MSG_CALLBACK:
	    			if (DEBUG_MODE)
	    				Log.i(DEBUG_TAG, "Call listener here!");
	    			
	    			mIsBusy = false;
	    			if (mOnCompleteListener != null)
	    				mOnCompleteListener.onComplete( mCurCmd, mNameList, mScoreList, mResult);
	    			
	    			break;
	    		}
	    	}
	    };
	}
	
	/**
     * check the network status
     * @return boolean
     */
    private boolean checkNetwork() {
    	// A zero user id means the MAC address could not be read or parsed, so it is refused
    	// before the connectivity check.
    	if (mUserId == 0) {
    		Log.e( DEBUG_TAG, "checkNetwork fail! Get MAC address fail!");
    		
    		return false;
    	}
    	
        ConnectivityManager manager = (ConnectivityManager) mActivity.getSystemService( 
        		Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo ninfo = manager.getActiveNetworkInfo();
        if (ninfo == null || !ninfo.isAvailable()) {
        	Log.e( DEBUG_TAG, "checkNetwork fail! Network is unavailable!");
        	
            return false;
        } else
            return true;
    }
    
	/**
	 * set OnCompleteListener
	 */
	public final synchronized void setOnCompleteListener( OnCompleteListener listener) {
		mOnCompleteListener = listener;
	}
	
	public final boolean setTimeout( int msec) {
		// Accepts 0 to 15000 ms, and only while idle; on rejection the old timeout stays. run()
		// uses it for both connect and read, and HttpURLConnection treats 0 as no limit.
		if (mIsBusy || msec < 0 || msec > 15000) {
			if (DEBUG_MODE)
				Log.e( DEBUG_TAG, "setTimeoutFail! mIsBusy: "+mIsBusy+", ms: "+msec);
			
			return false;
		}
			
		mHttpTimeout = msec;
		return true;
	}
	
	public final int getTimeout() { return mHttpTimeout; };
	
	public final int getThreshold() { return mThreshold; }
	public final void setThreshold( int thres) { mThreshold = thres; }
	
	public boolean requestTop10List() {
		// The checks short-circuit, so checkNetwork runs only when the others pass. On false no
		// thread starts and the listener is not called; requestFindMeList and submitScore use the
		// same guard.
		if (mGameId == -1 || mUserName.length() == 0 || mIsBusy || mUserId == 0 || !checkNetwork()) {
			if (DEBUG_MODE)
				Log.e( DEBUG_TAG, "requestTop10List fail! gGameId: "+mGameId+" mUserName: "
					+mUserName+" mIsBusy: "+mIsBusy+" mUserId: "+mUserId);
			
			return false;
		}
		
		mIsBusy = true;
		mCurCmd = Command.TOP10;
		(new Thread(this)).start();
		
		return true;
	}

	public boolean requestFindMeList() {
		if (mGameId == -1 || mUserName.length() == 0 || mIsBusy || mUserId == 0|| !checkNetwork()) {
			if (DEBUG_MODE)
				Log.e( DEBUG_TAG, "requestFindMeList fail! gGameId: "+mGameId+" mUserName: "+mUserName
					+" mIsBusy: "+mIsBusy+" mUserId: "+mUserId);
			return false;
		}
		
		mIsBusy = true;
		mCurCmd = Command.FIND_ME;
		(new Thread(this)).start();
		
		return true;
	}

	public boolean submitScore() {
		if (mGameId == -1 || mUserName.length() == 0 || mIsBusy || mUserId == 0 || !checkNetwork()) {
			if (DEBUG_MODE)
				Log.e( DEBUG_TAG, "submitScore fail! gGameId: "+mGameId+" mUserName: "+mUserName
					+" mIsBusy: "+mIsBusy+" mUserId: "+mUserId);
			return false;
		}
		
		mIsBusy = true;
		mCurCmd = Command.SUBMIT;
		(new Thread(this)).start();
		
		return true;
	}

	private boolean parseRankInfo(String src, ArrayList<String> namelist, 
			ArrayList<Integer> scorelist, ArrayList<Long> idlist) {
		// String.split drops trailing empty strings, so the final newline added by run() yields no
		// empty last line. Each line needs at least four comma fields: field 1 is the score, 2 the
		// name, 3 the user id, and field 0 is ignored. For "7,1500,Player2B,112233" the lists get
		// 1500, Player2B and 112233.
		String lines[] = src.split("\n");
		
		if (lines != null) {
			if (DEBUG_MODE)
				Log.i( DEBUG_TAG, "Parse Http source:"+src+", lines.lenght:"+lines.length);
			
			int i, count = lines.length;
			
			for (i=0; i<count; i++) {
				if (DEBUG_MODE)
					Log.i( DEBUG_TAG, "Line"+i+":"+lines[i]);
				
				String fields[] = lines[i].split( ",");
				
				// A short line returns false but keeps rows already added from earlier lines; a
				// non-numeric score or id throws instead, which run() reports as NETWORK_DOWN.
				if (fields == null || fields.length < 4) {
					Log.e( DEBUG_TAG, "parseRankInfo fail! parse fields fail!");
					
					return false;
				}
				
				scorelist.add( Integer.parseInt( fields[1]));
				namelist.add( fields[2]);
				idlist.add( Long.parseLong( fields[3]));
				
				if (DEBUG_MODE)
					Log.i( DEBUG_TAG, "score:"+fields[1]+", name:"+fields[2]);
			}
		} else {
			if (DEBUG_MODE)
				Log.e( DEBUG_TAG, "parseRankInfo fail! parse lines fail!");
			return false;
		}
		
		return true;
	}
	
	/**
	 * remove OnCompleteListener
	 */
	public final synchronized void removeListener() {
		mOnCompleteListener = null;
	}
	
	/**
	 * Returns the user's index in the id list from the last completed fetch, or -1 if absent; it
	 * is meaningful only after a TOP10 or FIND_ME callback, since each run clears the list.
	 */
	public int myPosition() {
		int i, count = mUserIdList.size();
		
		for (i=0; i<count; i++) {
			if (mUserId == mUserIdList.get(i).longValue())
				return i;
		}
		
		return -1;
	}

	private Handler mHandler = null;
	
	@Override
	public void run() {
		String target_url = "";
		String result_str = "";
		String line_str = "";
		URL url = null;
		HttpURLConnection httpRequest = null;
	    InputStreamReader isr = null;		
	    BufferedReader br = null;
	    
	    //Clear namelist, scorelist and user id list.
	    mNameList.clear();
	    mScoreList.clear();
	    mUserIdList.clear();
	    
		//For submit command, if the score is too low, ignore it first.
		if (mScore < mThreshold && mCurCmd == Command.SUBMIT) {
			// Below-threshold submissions skip the network entirely; the listener still fires,
			// with empty lists.
			mResult = Result.BLOCK_BY_THRESHOLD;
			
			//Call listener here!
			mHandler.sendEmptyMessage( MSG_CALLBACK);
			return;
		}
	    
		if (DEBUG_MODE)
			Log.i(DEBUG_TAG, "mCurCmd: "+mCurCmd);
		
		while (true) {
			try {
				// Only SUBMIT sends the name, URL-encoded as UTF-8, and the score; all three
				// commands send the game id and the numeric user id.
				switch (mCurCmd) {
				case TOP10:
			    	target_url = SERVER_URL + "gettop10.php?gameid=" + mGameId+"&gamemac="+mUserId;
			    	
			    	url = new URL(target_url);
			    	break;
				case FIND_ME:
			    	target_url = SERVER_URL + "get10.php?gameid=" + mGameId+"&gamemac="+mUserId;
			    	
			    	url = new URL(target_url);
					break;
				case SUBMIT:
			    	target_url = SERVER_URL + "get1.php?gameid=" + mGameId
			    		+"&gamename=" + URLEncoder.encode( mUserName, "UTF-8") + "&gamescore=" + mScore+"&gamemac="+mUserId;
			    	
			    	url = new URL(target_url);
					break;
				}
				
				//Step 1: Connect to server.
				if (DEBUG_MODE)
					Log.i( DEBUG_TAG, url.toString());
				
				httpRequest = (HttpURLConnection) url.openConnection();
		        httpRequest.setDoInput(true);
		        httpRequest.setConnectTimeout(mHttpTimeout);
		        httpRequest.setReadTimeout(mHttpTimeout);
		        // getResponseCode sends the request; any status other than 200 is reported as
		        // CONNECT_TIMEOUT, while real connect or read timeouts throw and end up as
		        // NETWORK_DOWN.
		        if (httpRequest.getResponseCode() == HttpURLConnection.HTTP_OK) {
			        isr = new InputStreamReader( httpRequest.getInputStream());
		        	br = new BufferedReader(isr);
		        	
		        	//Step 2: Receive data from server.
	                while ((line_str = br.readLine()) != null)
	                    result_str += line_str + "\n";
	                
		        	br.close();
	        		isr.close();
	                httpRequest.disconnect();
	                
	                // Nulling the references keeps the finally block from closing or disconnecting
	                // them a second time.
	                br = null;
	                isr = null;
	                httpRequest = null;
	                
	                //Step 3: Paser incoming data.
					if (mCurCmd == Command.SUBMIT) //No need to read response data (namelist, score list)!
						mResult = Result.OK;
					else if (result_str.length() != 0) {
						
						if (parseRankInfo( result_str, mNameList, mScoreList, mUserIdList))
							mResult = Result.OK;
						else
							mResult = Result.NO_DATA_FOUND;
					} else {
						Log.e( DEBUG_TAG, "No data Found!");
						mResult = Result.NO_DATA_FOUND;
					}
		        	
				} else {
					Log.e( DEBUG_TAG, "Http response code: "+httpRequest.getResponseCode());
					mResult = Result.CONNECT_TIMEOUT;
					
	                httpRequest.disconnect();
	                
	                br = null;
	                isr = null;
	                httpRequest = null;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.e( DEBUG_TAG, "ERROR!"+e.getMessage());
				
				mResult = Result.NETWORK_DOWN;
			} finally {
				//Call listener here!
                mHandler.sendEmptyMessage( MSG_CALLBACK);
				
				// Reached on every path past the threshold check, so each started request gets one
				// callback, with mResult already set.
				try {
					if (br != null)
						br.close();
					
					if (isr != null)
						isr.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e( DEBUG_TAG, "ERROR!"+e.getMessage());
				}
	            
				if (httpRequest != null)
					httpRequest.disconnect();
			}
			
			break;
		}
	}

};
