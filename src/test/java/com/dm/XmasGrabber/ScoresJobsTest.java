/*
 * Checks the online score lists against a RankServer that setUp starts and that this JVM's HTTP is
 * routed through, so the app's own URLs reach it. submit acts as other players' phones, and
 * launchWith seeds the local name, quick score and pending flag. Each test opens a score list from
 * a menu, then waits for the list or a toast because the results arrive later. tearDown stops the
 * server and clears the proxy settings, which also undoes the broken proxy port that one test
 * sets.
 */
package com.dm.XmasGrabber;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import rankserver.RankServer;

import static com.dm.XmasGrabber.MenuJobsTest.back;
import static com.dm.XmasGrabber.MenuJobsTest.click;
import static com.dm.XmasGrabber.MenuJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the online score lists, with the rank server stand-in running. */
@RunWith(RobolectricTestRunner.class)
public class ScoresJobsTest {
	/** The player id that GlobalRank makes of the host's wifi MAC address 02:00:00:00:00:00. */
	static final long MY_ID = 2L << 40;
	/**
	 * A new server for each test, so every test starts with no scores.
	 */
	RankServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = new RankServer();
		mServer.useAsProxy();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Another player's phone sending its score. */
	static void submit(int game, String name, int score, long id) throws Exception {
		// This request goes through the same proxy as the app's; reading the whole answer makes
		// sure the score is stored before the test goes on.
		try (InputStream in = new URL("http://www.rankserver.example/game/get1.php?gameid=" + game
				+ "&gamename=" + name + "&gamescore=" + score + "&gamemac=" + id).openStream()) {
			in.readAllBytes();
		}
	}

	static String text(PickItemActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean highlighted(PickItemActivity a, int id) {
		// The player's own line has a blue ColorDrawable background; any other kind of background
		// fails the cast.
		return ((ColorDrawable) a.findViewById(id).getBackground()).getColor() == Color.BLUE;
	}

	static PickItemActivity launchWith(int score, boolean resubmit) {
		PickItemActivity a = MenuJobsTest.launch().get();
		// commit writes at once, so the menu sees these values on its next read.
		a.mScoresStore.edit().putString(a.PLAYER_NAME_KEY, "Rudolph").putInt(a.QUICK_SCORE_KEY, score)
				.putBoolean(a.QUICK_SCORE_RESUBMIT_KEY, resubmit).commit();
		return a;
	}

	@Test
	public void pendingBestScoreIsSubmittedThenTop10Shows() throws Exception {
		// Comet already has 900 on the server. Opening the list first sends the pending 600, so
		// Rudolph shows second and highlighted, and the pending flag is cleared.
		submit(1, "Comet", 900, 7);
		PickItemActivity a = launchWith(600, true);
		click(a, R.id.btn_mainmenu_quick);
		click(a, R.id.btn_quick_score);
		waitFor(() -> text(a, R.id.score2_score).length() > 0);
		assertEquals("Challenge Mode", text(a, R.id.gamemode_display));
		assertEquals("01. Comet", text(a, R.id.score1_name));
		assertEquals("02. Rudolph", text(a, R.id.score2_name));
		assertEquals("600", text(a, R.id.score2_score));
		assertTrue(highlighted(a, R.id.score2_name));
		assertFalse(a.mScoresStore.getBoolean(a.QUICK_SCORE_RESUBMIT_KEY, true));
	}

	@Test
	public void scoreUnderThresholdIsHeldBack() throws Exception {
		// 300 is not sent, yet the flag is still cleared; with nothing on the server, the list
		// shows "No data found!".
		PickItemActivity a = launchWith(300, true);
		click(a, R.id.btn_mainmenu_quick);
		click(a, R.id.btn_quick_score);
		waitFor(() -> "No data found!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.mScoresStore.getBoolean(a.QUICK_SCORE_RESUBMIT_KEY, true));
	}

	@Test
	public void findMeHighlightsThePlayerOrAddsTheLocalScore() throws Exception {
		// P1 to P12 score 990 down to 880 in steps of 10, so Rudolph's 905 ranks 10th, after P9's
		// 910. Find-me reads get10.php: Rudolph's index 9 gives from = 9 + 5 - 10 = 4, so the list
		// runs from P5 and Rudolph is its sixth line.
		for (int i = 1; i <= 12; i++)
			submit(1, "P" + i, 1000 - i * 10, i);
		submit(1, "Rudolph", 905, MY_ID);
		submit(2, "Dasher", 4000, 8);
		PickItemActivity a = launchWith(905, false);
		a.mScoresStore.edit().putInt(a.INFINITE_SCORE_KEY, 450).commit();
		click(a, R.id.btn_mainmenu_quick);
		click(a, R.id.btn_quick_score);
		waitFor(() -> text(a, R.id.score10_name).length() > 0);
		assertEquals("10. Rudolph", text(a, R.id.score10_name));
		click(a, R.id.btn_scores_findme);
		waitFor(() -> text(a, R.id.score1_name).startsWith("*"));
		assertEquals("* P5", text(a, R.id.score1_name));
		assertEquals("* Rudolph", text(a, R.id.score6_name));
		assertTrue(highlighted(a, R.id.score6_name));
		assertFalse(highlighted(a, R.id.score1_name));
		click(a, R.id.btn_scores_top10);
		waitFor(() -> text(a, R.id.score1_name).startsWith("01."));

		// The infinite list is another game on the server, where this player has no entry.
		back(a);
		back(a);
		click(a, R.id.btn_mainmenu_infinite);
		click(a, R.id.btn_infinite_score);
		waitFor(() -> text(a, R.id.score1_name).length() > 0);
		assertEquals("Infinite Mode", text(a, R.id.gamemode_display));
		assertEquals("01. Dasher", text(a, R.id.score1_name));
		// The server knows only Dasher in game 2, so find-me returns his line alone. The app adds
		// the local infinite score of 450 as a highlighted second line.
		click(a, R.id.btn_scores_findme);
		waitFor(() -> text(a, R.id.score2_name).length() > 0);
		assertEquals("* Dasher", text(a, R.id.score1_name));
		assertEquals("* Rudolph", text(a, R.id.score2_name));
		assertEquals("450", text(a, R.id.score2_score));
		assertTrue(highlighted(a, R.id.score2_name));
	}

	@Test
	public void listFailingAfterTheSubmitClosesTheWaitDialog() throws Exception {
		PickItemActivity a = launchWith(300, true);
		click(a, R.id.btn_mainmenu_quick);
		click(a, R.id.btn_quick_score);
		// The wait dialog is already showing when the network goes away. The list step then fails,
		// and that failure must close the dialog.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		waitFor(() -> "Download data fail!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(wait.isShowing());
	}

	@Test
	public void failedSubmitKeepsTheScorePending() throws Exception {
		// Nothing listens on port 1, so the connection is refused.
		System.setProperty("http.proxyPort", "1");
		// With the proxy port broken, both the submit and the list fail, and the pending flag
		// stays set.
		PickItemActivity a = launchWith(600, true);
		click(a, R.id.btn_mainmenu_quick);
		click(a, R.id.btn_quick_score);
		waitFor(() -> ShadowToast.showedToast("Submit score fail !"));
		waitFor(() -> "Download data fail!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(a.mScoresStore.getBoolean(a.QUICK_SCORE_RESUBMIT_KEY, false));
	}

	@Test
	public void offlineListSaysDownloadFailed() {
		PickItemActivity a = launchWith(600, false);
		shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		click(a, R.id.btn_mainmenu_quick);
		click(a, R.id.btn_quick_score);
		// Offline, the failure toast is already shown when the click returns, so no waiting is
		// needed.
		assertEquals("Download data fail!", ShadowToast.getTextOfLatestToast());
	}
}
