/*
 * Drives the game screen through the menus. Each test taps buttons on a launched PickItemActivity,
 * takes the intent the menu started for a result, and builds GameActivity from it. It then lays
 * out the board by hand, taps cells, and checks score, clock, level, specials and the score
 * dialogs. The helpers read and write GameActivity's fields directly, so board(), mValid and the
 * status constants must agree with the game's own use of them. Checks that depend on the game's
 * timers or animations go through waitFor or drawUntil and poll instead of asserting once. Results
 * go back to the menu with receiveResult to check what the menu does with them.
 */
package com.dm.XmasGrabber;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static com.dm.XmasGrabber.MenuJobsTest.back;
import static com.dm.XmasGrabber.MenuJobsTest.click;
import static com.dm.XmasGrabber.MenuJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 to 10: the game, started with the intent that the menus start. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
	/**
	 * The menu launched before each test; play() finds the game's intent among the activities this
	 * menu started for a result.
	 */
	PickItemActivity mMenu;
	/**
	 * Kept so the game's result can be handed back to the menu with the same request intent it was
	 * started with.
	 */
	Intent mPlayIntent;
	/**
	 * Only one game controller lives at a time; play() and tearDown() destroy the previous one.
	 */
	ActivityController<GameActivity> mGame;

	@Before
	public void setUp() {
		// Robolectric's media player needs media info for each data source it loads. This answers
		// every source with a 100 ms track that is ready at once, so the app's players can be
		// created.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		mMenu = MenuJobsTest.launch().get();
	}

	@After
	public void tearDown() {
		// Null when a test never called play(); otherwise the last game is driven through pause,
		// stop and destroy so its lifecycle ends inside this test.
		if (mGame != null)
			mGame.pause().stop().destroy();
	}

	/** Taps the menu's buttons and starts the game that they ask for. */
	GameActivity play(int... buttons) {
		// A test that plays twice, such as continuing a saved game, ends the first game before
		// starting the second.
		if (mGame != null)
			mGame.pause().stop().destroy();
		for (int id : buttons)
			click(mMenu, id);
		// The menu starts the game for a result, so the next started-for-result entry holds the
		// intent built from the taps above; if no tap started a game this entry is null and the
		// test fails here.
		mPlayIntent = shadowOf(mMenu).getNextStartedActivityForResult().intent;
		// setup() runs create, start, resume and makes the activity visible, so the game is on
		// screen and its start code has run before the test touches it.
		mGame = Robolectric.buildActivity(GameActivity.class, mPlayIntent).setup();
		return mGame.get();
	}

	/**
	 * Tests wait for GAME_START before changing the board or tapping.
	 */
	static void running(GameActivity g) throws InterruptedException {
		waitFor(() -> g.mGameStatus == GameActivity.GAME_START);
	}

	/** Lays out the board, row by row: '.' empty, '1' to '6' a ball, 'B' a bomb, 'T' a thunder. */
	static void board(GameActivity g, String... rows) {
		// Always fills all 8 by 8 cells: missing rows and the tail of short rows become empty, so
		// board(g) with no rows clears the board. For example ".1...1.." as the fourth row puts
		// ball 1 at (3,1) and (3,5).
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++) {
				char ch = r < rows.length && c < rows[r].length() ? rows[r].charAt(c) : '.';
				GameItem item = g.mBlockItems[r][c];
				// '1' to '6' index mImageIds from 0 to 5, so the game must hold at least six ball
				// pictures.
				item.mPicId = ch == '.' ? 0 : ch == 'B' ? R.drawable.pic_bomb
						: ch == 'T' ? R.drawable.pic_thunder : g.mImageIds[ch - '1'];
				// A ball is the only thing marked not valid; the view's enabled state follows
				// mValid, so a ball's cell takes no tap while empty cells and specials do.
				item.mValid = ch == '.' || ch == 'B' || ch == 'T';
				item.mView.setEnabled(item.mValid);
			}
	}

	static void press(View v) {
		// A down event and then an up event at the same point go through the view's own touch
		// handling, as a finger would, rather than calling performClick.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static void tap(GameActivity g, int row, int col) {
		press(g.mBlockItems[row][col].mView);
	}

	/** Draws MotionView as the phone's renderer would, until done. */
	static void drawUntil(GameActivity g, BooleanSupplier done) throws InterruptedException {
		// A 320 by 320 bitmap only gives MotionView something to paint on; the picture itself is
		// never checked.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
		waitFor(() -> {
			// Each poll draws one frame, so effects that play out while MotionView draws get to
			// reach the board.
			g.mMotion.draw(canvas);
			return done.getAsBoolean();
		});
	}

	static Dialog nextDialog(Dialog last) throws InterruptedException {
		// Pass null for the first dialog. Pass the dialog just handled to wait for the next one,
		// since the old one stays the latest until another is shown.
		waitFor(() -> ShadowDialog.getLatestDialog() != last && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static boolean boardHasBalls(GameActivity g) {
		// Any cell with mValid false holds a ball.
		for (GameItem[] row : g.mBlockItems)
			for (GameItem item : row)
				if (!item.mValid)
					return true;
		return false;
	}

	@Test
	public void challengeTapsMissesPauseAndTimeOut() throws Exception {
		// A miss on an empty cell costs 3 seconds and shows "-3s". The hit between the two '1'
		// balls scores 10 and leaves the clock one second above its value after the miss. The hit
		// between the '2' balls then adds 20, making 30.
		GameActivity g = play(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		assertEquals(GameActivity.GAME_MODE_QUICK, g.mGameMode);
		running(g);
		board(g, "", "", "", ".1...1..", "", "", ".2...2..");
		int time = g.mTimeCount;
		tap(g, 0, 0);
		assertEquals("-3s", g.mBlockItems[0][0].mView.getText().toString());
		assertEquals(time - 3, g.mTimeCount);
		tap(g, 3, 3);
		assertEquals(10, (int) g.mScore);
		assertTrue(g.mBlockItems[3][1].mValid && g.mBlockItems[3][5].mValid);
		assertEquals(time - 2, g.mTimeCount);
		tap(g, 6, 3);
		assertEquals("a chained hit scores 5 x hits more", 30, (int) g.mScore);
		// With no bomb or thunder running, the hit's highlight is still repainted until it ends.
		shadowOf(g.mMotion).clearWasInvalidated();
		waitFor(() -> shadowOf(g.mMotion).wasInvalidated());

		// Pause shows the pause picture fully opaque (alpha 255); a second press resumes.
		press(g.mPlayPause);
		assertEquals(GameActivity.GAME_PAUSE, g.mGameStatus);
		assertEquals(255, g.mPauseDisplay.getImageAlpha());
		press(g.mPlayPause);
		assertEquals(GameActivity.GAME_START, g.mGameStatus);

		// Setting the clock to zero by hand ends the game at once, without waiting out the real
		// time.
		g.mTimeCount = 0;
		Dialog d = nextDialog(null);
		assertEquals("30", text(d, R.id.final_score));
	}

	@Test
	public void scoreDialogAsksNameThenReplaysOrGoesToMenu() throws Exception {
		GameActivity g = play(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		running(g);
		// One hit on two '1' balls gives a final score of 10 to test the name dialog with.
		board(g, "", "", "", ".1...1..");
		tap(g, 3, 3);
		g.mTimeCount = 0;
		Dialog d = nextDialog(null);
		EditText name = d.findViewById(R.id.submit_name);
		// An empty name only shows a toast and keeps the dialog. A 17-letter name is cleared and
		// shows the length toast.
		d.findViewById(R.id.btn_submit1).performClick();
		assertEquals("Please type your name.", ShadowToast.getTextOfLatestToast());
		name.setText("ABCDEFGHIJKLMNOPQ");
		d.findViewById(R.id.btn_submit1).performClick();
		assertEquals("", name.getText().toString());
		assertEquals("Too long, the characters should be less than 16.", ShadowToast.getTextOfLatestToast());
		// A valid name stores the name, the best score of 10 and the flag that makes the menu send
		// that score later.
		name.setText("Santa");
		d.findViewById(R.id.btn_submit1).performClick();
		assertEquals("Santa", g.mScoresStore.getString(g.PLAYER_NAME_KEY, null));
		assertEquals(10, g.mScoresStore.getInt(g.QSCORE_KEY, 0));
		assertTrue(g.mScoresStore.getBoolean(g.QSCORE_RESUBMIT_KEY, false));

		// The score dialog follows the name dialog; its first button replays from score 0, level 0
		// and a full clock.
		d = nextDialog(d);
		assertEquals("10", text(d, R.id.final_score));
		assertEquals("Best Score: 10", text(d, R.id.best_score));
		d.findViewById(R.id.btn_submit1).performClick();
		assertEquals(0, (int) g.mScore);
		assertEquals(0, g.mCurLevel);
		assertEquals(g.mMaxTime, g.mTimeCount);

		// The second game ends with no points, yet the best score shown stays 10; the second
		// button leaves for the menu.
		running(g);
		g.mTimeCount = 0;
		d = nextDialog(d);
		assertEquals("Best Score: 10", text(d, R.id.best_score));
		d.findViewById(R.id.btn_submit2).performClick();
		assertTrue(g.isFinishing());
		// HasOldData false tells the menu that no game is saved, so Continue stays disabled once
		// the result is delivered.
		Intent result = shadowOf(g).getResultIntent();
		assertFalse(result.getBooleanExtra("HasOldData", true));
		shadowOf(mMenu).receiveResult(mPlayIntent, Activity.RESULT_OK, result);
		assertFalse(mMenu.findViewById(R.id.btn_quick_continue).isEnabled());
	}

	@Test
	public void challengeBackSavesProgressAndContinueResumesIt() throws Exception {
		GameActivity g = play(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		running(g);
		board(g, "", "", "", ".1...1..");
		// 830 plus this hit's 10 makes 840, which the test expects to pass the level's top.
		g.mScore = 830;
		tap(g, 3, 3);
		assertEquals("passing the top brings the next level", 1, g.mCurLevel);
		assertEquals("the even level starts paused", GameActivity.GAME_PAUSE, g.mGameStatus);
		assertEquals(R.drawable.bonus_pause, g.mCurPauseDisplayId);
		assertTrue(boardHasBalls(g));

		// Back during a challenge saves level 1, score 840, a full clock for the new level and a
		// chain count of 1, then finishes the game.
		back(g);
		assertEquals("Game progress saved.", ShadowToast.getTextOfLatestToast());
		assertTrue(g.isFinishing());
		assertEquals(1, g.mScoresStore.getInt(g.QLASTLEVEL_KEY, 0));
		assertEquals(840, g.mScoresStore.getInt(g.QLASTSCORE_KEY, 0));
		assertEquals(g.mMaxTime, g.mScoresStore.getInt(g.QLEFTTIME_KEY, 0));
		assertEquals(1, g.mScoresStore.getInt(g.QCHAINS_KEY, 0));
		shadowOf(mMenu).receiveResult(mPlayIntent, Activity.RESULT_OK, shadowOf(g).getResultIntent());
		assertTrue(mMenu.findViewById(R.id.btn_quick_continue).isEnabled());

		// Continue builds a new game from the saved values; the score display pads 840 to eight
		// digits.
		GameActivity c = play(R.id.btn_quick_continue);
		assertEquals(840, (int) c.mScore);
		assertEquals(1, c.mCurLevel);
		assertEquals(c.mMaxTime, c.mTimeCount);
		assertEquals("00000840", c.mScoreDisplay.getText().toString());

		// With a saved game, Play asks first instead of starting. The positive answer removes the
		// saved score, and the game starts only after the main looper has run.
		click(mMenu, R.id.btn_quick_play);
		assertNull(shadowOf(mMenu).getNextStartedActivityForResult());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mMenu.mScoresStore.contains(mMenu.QUICK_LASTSCORE_KEY));
		assertNotNull(shadowOf(mMenu).getNextStartedActivityForResult());
	}

	@Test
	public void infiniteMissesLevelsAndBackStoresBestScore() throws Exception {
		// A stored infinite score of 795 enables Continue in the infinite menu and becomes the
		// starting score.
		mMenu.mScoresStore.edit().putInt(mMenu.INFINITE_SCORE_KEY, 795).commit();
		click(mMenu, R.id.btn_mainmenu_infinite);
		assertTrue(mMenu.findViewById(R.id.btn_infinite_continue).isEnabled());
		GameActivity g = play(R.id.btn_infinite_continue);
		assertEquals(GameActivity.GAME_MODE_INFINITE, g.mGameMode);
		assertEquals(795, (int) g.mScore);
		running(g);
		board(g, "", "", "", ".1...1..", "", "", ".2...2..");
		// In infinite mode a miss costs 20 points instead of time: 795 becomes 775. The two hits
		// add 10 and 20 to reach 805, which the test expects to reach level 1.
		tap(g, 0, 0);
		assertEquals("-20", g.mBlockItems[0][0].mView.getText().toString());
		assertEquals(775, (int) g.mScore);
		tap(g, 3, 3);
		tap(g, 6, 3);
		assertEquals(805, (int) g.mScore);
		assertEquals(1, g.mCurLevel);
		assertEquals(GameActivity.GAME_PAUSE, g.mGameStatus);
		assertEquals(R.drawable.bonus_pause, g.mCurPauseDisplayId);
		assertTrue(boardHasBalls(g));

		press(g.mPlayPause);
		assertEquals(GameActivity.GAME_START, g.mGameStatus);
		// With the board empty, the next tap is a miss; 805 less 20 would be 785.
		board(g);
		tap(g, 0, 0);
		assertEquals("a miss never drops below the level's bottom", 800, (int) g.mScore);
		board(g, "", "", "", ".1...1..", "", "", ".2...2..");
		tap(g, 3, 3);
		assertEquals("two balls leave a bomb on an even level", R.drawable.pic_bomb, (int) g.mBlockItems[3][3].mPicId);

		// Back in infinite mode stores the best score 810 (800 plus the last hit's 10), marks it
		// for sending and opens the name dialog. Submitting a name then finishes the game with
		// HasOldData true.
		back(g);
		assertEquals(810, g.mScoresStore.getInt(g.ISCORE_KEY, 0));
		assertTrue(g.mScoresStore.getBoolean(g.ISCORE_RESUBMIT_KEY, false));
		assertEquals(2, g.mScoresStore.getInt(g.ICHAINS_KEY, 0));
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.submit_name)).setText("Elf");
		d.findViewById(R.id.btn_submit1).performClick();
		assertEquals("Elf", g.mScoresStore.getString(g.PLAYER_NAME_KEY, null));
		assertTrue(g.isFinishing());
		assertTrue(shadowOf(g).getResultIntent().getBooleanExtra("HasOldData", false));
	}

	@Test
	public void threeBallsLeaveABombThatClearsItsSquare() throws Exception {
		GameActivity g = play(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		running(g);
		board(g, "......2.", "...1....", "..3.4...", "21...1..", "..5.6...");
		// (3,3) lines up three '1' balls: (3,1) to the left, (3,5) to the right and (1,3) above,
		// with empty cells in between. Three balls leave a bomb in the tapped cell and give 15
		// points.
		tap(g, 3, 3);
		assertEquals(R.drawable.pic_bomb, (int) g.mBlockItems[3][3].mPicId);
		assertEquals(15, (int) g.mScore);
		// (3,6) lines up the '2' at (0,6) above and the '2' at (3,0) to the left, past the bomb,
		// for 10 more. The blast around (3,3) then reaches the board as frames are drawn.
		tap(g, 3, 6);
		assertEquals(25, (int) g.mScore);
		drawUntil(g, () -> g.mBlockItems[2][2].mValid);
		assertTrue(g.mBlockItems[2][4].mValid && g.mBlockItems[4][2].mValid && g.mBlockItems[4][4].mValid);
		assertEquals("four balls at 15 and the bomb's 30", 115, (int) g.mScore);
	}

	@Test
	public void specialsCaughtInABlastGoOffInTurn() throws Exception {
		GameActivity g = play(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		running(g);
		board(g, "...6..2.", "", "", "2..B....", "...T...6");
		// (3,6) lines up the '2' balls at (0,6) and (3,0) with the bomb at (3,3) on the way. The
		// thunder at (4,3) is next to the bomb, and the '6' balls at (0,3) and (4,7) are in the
		// thunder's column and row.
		tap(g, 3, 6);
		// The thunder in the bomb's square clears its row and column.
		drawUntil(g, () -> g.mBlockItems[4][7].mValid && g.mBlockItems[0][3].mValid);
	}

	@Test
	public void fourBallsLeaveAThunderThatClearsItsRowAndColumn() throws Exception {
		GameActivity g = play(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		running(g);
		board(g, "....3.3.", "....1...", "", "", "3..1.1.4", "", "....1...", "....5...");
		// (4,4) meets four '1' balls, at (1,4), (6,4), (4,3) and (4,5); four balls leave a thunder
		// in the tapped cell and give 20 points.
		tap(g, 4, 4);
		assertEquals(R.drawable.pic_thunder, (int) g.mBlockItems[4][4].mPicId);
		assertEquals(20, (int) g.mScore);
		// (4,6) lines up the '3' at (0,6) and the '3' at (4,0), past the thunder, for 10 more. The
		// thunder's clearing of row 4 and column 4 then shows up as frames are drawn.
		tap(g, 4, 6);
		assertEquals(30, (int) g.mScore);
		drawUntil(g, () -> g.mBlockItems[4][7].mValid);
		assertTrue(g.mBlockItems[0][4].mValid && g.mBlockItems[7][4].mValid);
		assertEquals("a row ball at 55, two column balls at 25 and the thunder's 50", 185, (int) g.mScore);
	}

	@Test
	public void hintsPulseAndABoardWithNoMoveIsRebuilt() throws Exception {
		// A hint delay of 1, stored in the menu's settings, makes the game show its hint soon
		// after it starts.
		mMenu.mSettings.edit().putInt(mMenu.HINTDELAY_KEY, 1).commit();
		GameActivity g = play(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		running(g);
		// mHintCoordinates[0] holds the row and column of the hinted cell; the pulse is a scale
		// animation on that cell's view.
		View hinted = g.mBlockItems[g.mHintCoordinates[0][0]][g.mHintCoordinates[0][1]].mView;
		waitFor(() -> shadowOf(hinted).getAnimations().stream().anyMatch(a -> a instanceof ScaleAnimation));

		// Clearing the only pair on the board leaves no move. The test expects the game to reach
		// stage 1 and to refill the board with balls that again allow a move.
		board(g, "", "", "", ".1...1..");
		tap(g, 3, 3);
		waitFor(() -> g.mGameStage == 1);
		assertTrue(boardHasBalls(g));
		assertTrue(g.checkItems());
	}
}
