package suite;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 12: after logging in, the lounge asks for the server's adverts and shows the animated ad and, every interval,
 * its sliding banner (a view the server is told of); '#' while the ad plays asks "MORE INFO" and YES reports the
 * click, opens the ad's link and closes the suite.
 */
public class AdsIT
	{
	@Test(timeout = 240000)
	public void bannerSlidesAndHashOpensTheAnimatedAdsLink() throws Exception
		{
		SuiteRun.startServers();
		LoungeUser user = LoungeUser.newAccount(SuiteRun.startSuite());
		// logged in, the phone asks for the server's adverts (it holds none yet) and the list comes back
		assertTrue(SuiteRun.waitFor(10000, () -> SuiteRun.printed.indexOf("asks for adverts (holds [])") >= 0
				&& user.get("activeMenu.pendingNames").toString().equals("[standin_ad1.png, standin_ad2.anu]")));
		// the ad's animation and then the banner come down from the lounge server
		assertTrue(SuiteRun.waitFor(30000, () -> user.get("activeMenu.banner") != null));
		// the banner slides in once the server's interval (60 s) has passed
		assertTrue(SuiteRun.waitFor(75000, () -> Boolean.TRUE.equals(user.get("activeMenu.scrolling"))
				&& ((Integer) user.get("activeMenu.scrollOffset")) > 0));
		assertTrue(SuiteRun.waitFor(5000, () -> SuiteRun.printed.indexOf("lounge: advert view") >= 0));
		// after the banner the ad plays again, now with its link
		assertTrue(SuiteRun.waitFor(60000, () -> Boolean.TRUE.equals(user.get("activeMenu.animating"))
				&& user.get("activeMenu.displayBody") != null));
		user.keys('#');
		user.awaitNoticeOpen();
		assertEquals("MORE INFO", user.get("dialogText"));
		assertEquals("Do you wish to find out more information about STAND-IN ADVERT", user.get("dialogTitle"));
		user.keys(LoungeUser.FIRE);
		assertTrue(SuiteRun.waitFor(10000, () -> LoungeUser.platformRequests.contains("http://127.0.0.1:7180/advert")));
		assertTrue(SuiteRun.waitFor(5000, () -> SuiteRun.printed.indexOf("lounge: advert click") >= 0));
		assertTrue(SuiteRun.waitFor(10000, LoungeUser::launcherShown));
		}
	}
