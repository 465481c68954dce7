package suite;

import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * Job 10: the first-run tutorial (PLAY NOW on a fresh phone starts it; OK steps through its notes to the
 * end) and the in-game pause menu on the right soft key: Resume Game, Sound ON/OFF, View Tutorial (after
 * "End current game and view Tutorial?"), Exit Tutorial, and Exit Game's "Return to the Main Menu?" (NO plays on, YES returns to the lounge).
 */
public class TutorialIT
	{
	static final int FIRE = -5, RIGHT_SOFT = -7;

	MIDlet mid;
	Class<?> midClass, gameClass, dialog;

	@Test(timeout = 300000)
	public void tutorialAndPauseMenu() throws Exception
		{
		SuiteRun.startServers();
		mid = SuiteRun.startSuite();
		midClass = SuiteRun.type(mid, "Mid");
		gameClass = SuiteRun.type(mid, "Game");
		dialog = SuiteRun.type(mid, "MenuDialog");
		Class<?> lounge = SuiteRun.type(mid, "com.altatro.redstar.client.Lounge.LoungeScreen");
		assertTrue(SuiteRun.waitFor(60000, () -> SuiteRun.get(null, midClass, "lounge") != null
			&& ((Number) SuiteRun.get(SuiteRun.get(null, midClass, "lounge"), lounge, "state")).intValue() == 29));
		Thread.sleep(2000);

		// first run: PLAY NOW starts the tutorial; OK on each of its notes runs it to its end
		key(FIRE);
		assertTrue(SuiteRun.waitFor(30000, () -> SuiteRun.get(null, midClass, "game") != null && tutorialNote()));
		assertEquals(Boolean.TRUE, stat("tutorialMode"));
		assertTrue(SuiteRun.waitFor(30000, () ->
			{
			if (tutorialNote())
				key(53);
			Thread.sleep(300);
			return Boolean.FALSE.equals(stat("tutorialMode"));
			}));

		// pause menu: Resume Game
		openPause();
		key(53);
		assertEquals(Boolean.FALSE, stat("cancelVisible"));

		// Sound ON/OFF flips the lounge's sound setting
		Object sound = SuiteRun.get(null, lounge, "soundEnabled");
		openPause();
		key(56, 53);
		assertEquals(!(Boolean) sound, SuiteRun.get(null, lounge, "soundEnabled"));
		key(RIGHT_SOFT);
		assertTrue(SuiteRun.waitFor(5000, () -> Boolean.FALSE.equals(stat("cancelVisible"))));

		// View Tutorial: "End current game and view Tutorial?" YES starts the tutorial again
		openPause();
		key(56, 56, 53);
		assertTrue(SuiteRun.waitFor(5000, () -> Boolean.TRUE.equals(stat("confirmRestart")) && Boolean.TRUE.equals(SuiteRun.get(null, dialog, "visible"))));
		key(52, 53);
		assertTrue(SuiteRun.waitFor(30000, () -> Boolean.TRUE.equals(stat("tutorialMode")) && tutorialNote()));

		// Exit Tutorial from the pause menu while the tutorial runs
		key(53, RIGHT_SOFT);
		assertTrue(SuiteRun.waitFor(5000, () -> Boolean.TRUE.equals(stat("cancelVisible"))));
		key(56, 56, 53);
		assertTrue(SuiteRun.waitFor(10000, () -> Boolean.FALSE.equals(stat("tutorialMode"))));

		// Exit Game asks "Return to the Main Menu?"; NO goes back to the pause menu
		Thread.sleep(1000);
		openPause();
		key(56, 56, 56, 53);
		assertTrue(SuiteRun.waitFor(5000, () -> Boolean.TRUE.equals(stat("confirmQuit")) && "QUIT GAME?".equals(SuiteRun.get(null, dialog, "title"))));
		key(54, 53);
		assertTrue(SuiteRun.waitFor(5000, () -> Boolean.TRUE.equals(stat("cancelVisible")) && Boolean.FALSE.equals(SuiteRun.get(null, dialog, "visible"))));

		// YES ends the game and the lounge comes back
		key(RIGHT_SOFT);
		assertTrue(SuiteRun.waitFor(5000, () -> Boolean.FALSE.equals(stat("cancelVisible"))));
		openPause();
		key(56, 56, 56, 53);
		assertTrue(SuiteRun.waitFor(5000, () -> Boolean.TRUE.equals(stat("confirmQuit"))));
		key(52, 53);
		assertTrue(SuiteRun.waitFor(10000, () -> SuiteRun.get(null, midClass, "game") == null && SuiteRun.get(null, midClass, "lounge") != null));
		}

	boolean tutorialNote() throws Exception
		{
		return Boolean.TRUE.equals(stat("tutorialShown")) && Boolean.TRUE.equals(SuiteRun.get(null, dialog, "visible"));
		}

	void openPause() throws Exception
		{
		assertTrue(SuiteRun.waitFor(10000, () ->
			{
			if (!Boolean.TRUE.equals(stat("cancelVisible")))
				key(RIGHT_SOFT);
			return Boolean.TRUE.equals(stat("cancelVisible"));
			}));
		}

	Object stat(String name) throws Exception
		{
		return SuiteRun.get(null, gameClass, name);
		}

	void key(int... codes) throws Exception
		{
		for (int c : codes)
			SuiteRun.key(mid, c);
		}
	}
