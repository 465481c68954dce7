/*
 * Drives one phone through the lounge: it starts the servers and suite, creates an account so a
 * profile is stored, then opens Options from the menu and toggles its first two rows, checking row
 * labels and the screen's static flags. Confirming the erase must clear the stored records and
 * leave the lounge reconnected and logged out.
 */
package suite;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Job 3: the lounge's options switch sound and vibration and erase the stored profile. */
public class OptionsIT
	{
	private static final String LOUNGE = "com.altatro.redstar.client.Lounge.LoungeScreen";

	@Test(timeout = 150000)
	public void soundVibrationAndEraseProfile() throws Exception
		{
		SuiteRun.startServers();
		MIDlet mid = SuiteRun.startSuite();
		LoungeUser user = LoungeUser.connected(mid);
		// an account "mpt", so there is a profile to erase
		user.createAccount('6', '7', '8');
		Class<?> store = SuiteRun.type(mid, "com.altatro.redstar.client.extra.RmsStore");
		// A non-null stream for "rP" shows the account left a stored profile; the same call
		// returns null once it is erased.
		assertNotNull(SuiteRun.call(null, store, "openStream", new Class<?>[] { String.class }, "rP"));

		// menu, Options
		user.openMenu();
		user.keys(LoungeUser.DOWN, LoungeUser.FIRE);
		assertTrue(user.await(22));
		assertEquals(Arrays.asList("ON", "ON", "PROFILE"), Arrays.asList((String[]) user.get("itemDescs")));
		user.keys(LoungeUser.FIRE);
		assertEquals(Boolean.FALSE, user.get(LOUNGE, "soundEnabled"));
		// After RIGHT, FIRE turns sfxOn off, and the next FIRE turns it on again.
		user.keys(LoungeUser.RIGHT, LoungeUser.FIRE);
		assertEquals(Boolean.FALSE, user.get(LOUNGE, "sfxOn"));
		assertEquals(Arrays.asList("OFF", "OFF", "PROFILE"), Arrays.asList((String[]) user.get("itemDescs")));
		user.keys(LoungeUser.FIRE);
		assertEquals(Boolean.TRUE, user.get(LOUNGE, "sfxOn"));

		// erase the profile: asked first, YES clears the store and the lounge connects anew, logged out
		user.keys(LoungeUser.RIGHT, LoungeUser.FIRE);
		assertTrue(user.awaitValue(5000, "dialogText", "ERASE"));
		assertEquals(Boolean.TRUE, user.get("confirmPending"));
		// closeNotice waits for the dialog to slide open, then presses FIRE, which answers YES.
		user.closeNotice();
		assertNull(SuiteRun.call(null, store, "openStream", new Class<?>[] { String.class }, "rP"));
		assertNull(SuiteRun.call(null, store, "openStream", new Class<?>[] { String.class }, "Uid"));
		assertEquals(Boolean.FALSE, user.get("localPlayer.locked"));
		assertTrue(SuiteRun.waitFor(30000, () -> user.loungeState() == 11));
		assertEquals(Boolean.FALSE, user.get(LOUNGE, "debugMode"));
		assertTrue(user.await(29));
		user.keys(LoungeUser.LEFT_SOFT);
		assertTrue(user.await(1));
		// Logged out, the main menu has only these two rows.
		assertEquals(Arrays.asList("PLAY NOW", "LOG IN"), user.menu());
		}
	}
