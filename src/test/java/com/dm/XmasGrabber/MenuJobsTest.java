/*
 * Checks the menu activity and provides the helpers that the other test classes share. launch
 * starts PickItemActivity with the launcher intent, click and back act on it, and waitFor polls
 * while the main looper runs. The tests walk the menu screens inside layout_parent, the quit
 * dialog, the help pages and the settings. They also check that the settings carry over to a new
 * launch and to the game started from it. Music is checked through the start and stop requests
 * sent to MusicService, not through sound.
 */
package com.dm.XmasGrabber;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 4: the start, the menus and Back, help and settings. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
	@Before
	public void setUp() {
		// Gives every media source a ready 100 ms track, so the app's players can be created under
		// Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	static ActivityController<PickItemActivity> launch() {
		Context app = RuntimeEnvironment.getApplication();
		// The package's launch intent starts the activity the way the home screen would.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(PickItemActivity.class, launcher).setup();
	}

	static void click(PickItemActivity a, int id) {
		// performClick returns true only when a click listener ran, so a button with no listener
		// fails the test.
		assertTrue(a.findViewById(id).performClick());
	}

	static void back(Activity a) {
		// Only the key-down of Back is sent.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Lets the app's threads and the main looper run until done, for five seconds at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 250 polls of 20 ms make the five seconds. Each poll runs whatever has been posted to the
		// main looper, so work the app's threads hand back gets done.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is checked again after the loop, so a wait that never comes true fails the
		// test.
		assertTrue(done.getAsBoolean());
	}

	static boolean shows(PickItemActivity a, int id) {
		// The menus swap their screens into layout_parent, so a view counts as shown only while
		// its screen is in that container.
		return ((LinearLayout) a.findViewById(R.id.layout_parent)).findViewById(id) != null;
	}

	@Test
	public void startShowsMenuAndLoopsMusicUntilPaused() {
		ActivityController<PickItemActivity> c = launch();
		PickItemActivity a = c.get();
		for (int id : new int[] { R.id.btn_mainmenu_quick, R.id.btn_mainmenu_infinite,
				R.id.btn_mainmenu_players, R.id.btn_mainmenu_settings, R.id.btn_mainmenu_quit })
			assertTrue(shows(a, id));
		// Launching asks for MusicService. The shadow only records that request, so the test
		// builds and starts the service itself from the recorded intent.
		Intent music = shadowOf(a).getNextStartedService();
		assertEquals(MusicService.class.getName(), music.getComponent().getClassName());

		MusicService service = Robolectric.buildService(MusicService.class, music).create().startCommand(0, 1).get();
		assertTrue(service.mPlayer.isPlaying());
		assertTrue(service.mPlayer.isLooping());

		// Pausing the menu stops the music service, and resuming starts it again.
		c.pause();
		assertEquals(MusicService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
		c.resume();
		assertEquals(MusicService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void menuButtonsAndBackWalkTheMenuStack() {
		PickItemActivity a = launch().get();
		click(a, R.id.btn_mainmenu_quick);
		assertTrue(shows(a, R.id.btn_quick_play));
		click(a, R.id.btn_quick_back);
		assertTrue(shows(a, R.id.btn_mainmenu_quick));

		click(a, R.id.btn_mainmenu_infinite);
		assertTrue(shows(a, R.id.btn_infinite_play));
		// Offline, so the score list asks no server.
		shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		click(a, R.id.btn_infinite_score);
		assertTrue(shows(a, R.id.btn_scores_top10));
		// Back from the score list returns to the infinite menu.
		back(a);
		assertTrue(shows(a, R.id.btn_infinite_play));
		click(a, R.id.btn_infinite_back);
		assertTrue(shows(a, R.id.btn_mainmenu_quick));

		click(a, R.id.btn_mainmenu_players);
		assertTrue(shows(a, R.id.btn_help_back));
		click(a, R.id.btn_help_back);
		click(a, R.id.btn_mainmenu_settings);
		assertTrue(shows(a, R.id.check_music));
		// Back from settings returns to the main menu without finishing the activity.
		back(a);
		assertTrue(shows(a, R.id.btn_mainmenu_quick));
		assertFalse(a.isFinishing());

		click(a, R.id.btn_mainmenu_quit);
		assertTrue(a.isFinishing());
	}

	@Test
	public void backOnMainMenuAsksToQuit() {
		PickItemActivity a = launch().get();
		// On the main menu, Back opens a quit dialog. No closes it, Rate opens this package's
		// store page and finishes, and Yes finishes.
		back(a);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_quit_no).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(a.isFinishing());

		back(a);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_quit_rate).performClick();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.dm.XmasGrabber", store.getDataString());
		assertTrue(a.isFinishing());

		// A second menu is needed because the first one is already finishing.
		PickItemActivity b = launch().get();
		back(b);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_quit_yes).performClick();
		assertTrue(b.isFinishing());
	}

	@Test
	public void helpPagesStartOnPageOne() {
		PickItemActivity a = launch().get();
		click(a, R.id.btn_mainmenu_players);
		TextView title = a.findViewById(R.id.props_title);
		// Help opens on its first page with Previous disabled; the fourth page disables Next.
		assertEquals("SUMMARISE", title.getText().toString());
		assertFalse(a.findViewById(R.id.btn_help_prev).isEnabled());
		click(a, R.id.btn_help_next);
		assertEquals("BOMB", title.getText().toString());
		click(a, R.id.btn_help_next);
		click(a, R.id.btn_help_next);
		assertEquals("TRIGGER BOMB AND THUNDER", title.getText().toString());
		assertFalse(a.findViewById(R.id.btn_help_next).isEnabled());
		click(a, R.id.btn_help_prev);
		assertEquals("THUNDER", title.getText().toString());
		assertTrue(a.findViewById(R.id.btn_help_next).isEnabled());

		// Leaving help and opening it again starts over at page one.
		back(a);
		click(a, R.id.btn_mainmenu_players);
		assertEquals("SUMMARISE", title.getText().toString());
		assertFalse(a.findViewById(R.id.btn_help_prev).isEnabled());
	}

	@Test
	public void settingsAreShownStoredAndReadBack() {
		ActivityController<PickItemActivity> c = launch();
		PickItemActivity a = c.get();
		click(a, R.id.btn_mainmenu_settings);
		CheckBox sound = a.findViewById(R.id.check_music);
		CheckBox music = a.findViewById(R.id.check_bg_music);
		CheckBox vibrate = a.findViewById(R.id.check_vibrate);
		assertEquals("Sound ON", sound.getText().toString());
		assertEquals("Music ON", music.getText().toString());
		assertEquals("Vibrate ON", vibrate.getText().toString());

		sound.performClick();
		assertEquals("Sound OFF", sound.getText().toString());
		// Forgets the service starts recorded so far, so the start checked below is the one from
		// turning music back on.
		shadowOf(a).clearStartedServices();
		music.performClick();
		assertEquals("Music OFF", music.getText().toString());
		assertEquals(MusicService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
		music.performClick();
		assertEquals("Music ON", music.getText().toString());
		assertEquals(MusicService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());

		vibrate.performClick();
		assertEquals("Vibrate OFF", vibrate.getText().toString());
		Vibrator vibrator = a.getSystemService(Vibrator.class);
		// Forgets earlier vibrations, so the pattern checked is the one from turning vibration
		// back on: no delay, then 100 ms.
		ShadowVibrator.reset();
		vibrate.performClick();
		assertEquals("Vibrate ON", vibrate.getText().toString());
		assertArrayEquals(new long[] { 0, 100 }, shadowOf(vibrator).getPattern());
		c.pause().stop().destroy();

		// A new launch reads the stored settings: sound off, music and vibration on. The game
		// started from it gets no SoundPool while sound is off but still has its vibrator.
		PickItemActivity again = launch().get();
		assertFalse(again.mMusicOn);
		assertTrue(again.mBgMusicOn);
		assertTrue(again.mVibrateOn);
		click(again, R.id.btn_mainmenu_quick);
		click(again, R.id.btn_quick_play);
		Intent play = shadowOf(again).getNextStartedActivityForResult().intent;
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, play).setup();
		assertFalse(game.get().mMusicOn);
		assertNull(game.get().mSoundPool);
		assertNotNull(game.get().mVibrator);
		game.pause().stop().destroy();
	}
}
