package com.dm.XmasGrabber;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Background music. The activities start and stop it with mBgMusicIntent; while started it loops
 * its track, and stopping it releases the player.
 */
public class MusicService extends Service {
	MediaPlayer mPlayer = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startService may come again while the music plays; only the first one creates the player.
		if (mPlayer == null) {
			mPlayer = MediaPlayer.create(this, R.raw.bg_music);
			mPlayer.setLooping(true);
			mPlayer.start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}
}
