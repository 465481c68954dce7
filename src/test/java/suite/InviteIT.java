package suite;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.StandInSms;

/**
 * Job 11: invite a friend by SMS, help and about, MORE GAMES. The SMS goes through the suite's JSR-120 connection to
 * the host's SMS stand-in (stubs/host, started with the README's "--impl" option), which keeps what is sent.
 */
public class InviteIT
	{
	@Test(timeout = 180000)
	public void smsInviteHelpAboutAndMoreGames() throws Exception
		{
		SuiteRun.startServers();
		LoungeUser user = LoungeUser.newAccount(SuiteRun.startSuite());

		// MY PEOPLE, menu "Invite friend via sms": the phone-number form, then SEND
		user.keys(LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.FIRE);
		assertTrue(user.await(5));
		user.openMenu();
		user.keys(LoungeUser.FIRE);
		assertTrue(user.await(15));
		user.keys(LoungeUser.FIRE);
		assertTrue(SuiteRun.waitFor(5000, () -> LoungeUser.current() instanceof Form));
		Form form = (Form) LoungeUser.current();
		((TextField) form.get(0)).setString("5550123");
		MIDletBridge.getMIDletAccess(user.mid).getDisplayAccess().commandAction((Command) user.get("okCommand"), form);
		assertTrue(SuiteRun.waitFor(5000, () -> !(LoungeUser.current() instanceof Form)));
		user.keys(LoungeUser.DOWN, LoungeUser.FIRE);
		assertTrue(SuiteRun.waitFor(5000, () -> StandInSms.sent.size() == 1));
		assertEquals("sms://5550123:5000", ((TextMessage) StandInSms.sent.get(0)).getAddress());
		assertTrue(((TextMessage) StandInSms.sent.get(0)).getPayloadText().startsWith("Jump into the Lounge"));

		// menu: Game Help lists the lounge's topics and the game's, and opens one; About
		user.keys(LoungeUser.LEFT_SOFT);
		assertTrue(user.await(5));
		user.keys(LoungeUser.LEFT_SOFT);
		assertTrue(user.await(1));
		user.openMenu();
		user.keys(LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.FIRE);
		assertTrue(user.await(24));
		assertTrue(user.menu().contains("TOURNAMENTS"));
		assertTrue(user.menu().contains("POWERUPS"));
		user.keys(LoungeUser.FIRE);
		assertTrue(user.await(26));
		user.keys(LoungeUser.LEFT_SOFT);
		assertTrue(user.await(24));
		user.keys(LoungeUser.LEFT_SOFT);
		assertTrue(user.await(1));
		user.openMenu();
		user.keys(LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.FIRE);
		assertTrue(user.await(23));
		user.keys(LoungeUser.LEFT_SOFT);
		assertTrue(user.await(1));

		// MORE: the games page goes to the phone's browser and the suite ends
		for (int i = 0; i < 6; i++)
			user.keys(LoungeUser.DOWN);
		// the suite ends while the key is down: no release
		MIDletBridge.getMIDletAccess(user.mid).getDisplayAccess().keyPressed(LoungeUser.FIRE);
		assertTrue(SuiteRun.waitFor(10000, () -> LoungeUser.platformRequests.contains("http://games.example/")));
		assertTrue(SuiteRun.waitFor(10000, LoungeUser::launcherShown));
		}
	}
