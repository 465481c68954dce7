package suite;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 6: from the chat's member list, a player challenges another to a game: declined, then unanswered for 30 s
 * (timed out), then accepted: both phones log in to the game server and the match starts.
 */
public class ChallengeIT
	{
	@Test(timeout = 300000)
	public void challengeDeclinedTimedOutAccepted() throws Exception
		{
		SuiteRun.startServers();
		SecondPhone pat = SecondPhone.start();
		try
			{
			final LoungeUser jam = pat.jamAndPat();
			pat.joinPublicChat(jam);
			jam.openMenu();
			jam.keys(LoungeUser.DOWN, LoungeUser.FIRE);
			assertTrue(SuiteRun.waitFor(10000, () -> jam.names("chatList.items").equals("jam|pat")));
			jam.keys(LoungeUser.DOWN);

			// declined: pat moves to DECLINE and presses FIRE
			challenge(jam, pat);
			pat.keys(LoungeUser.DOWN, LoungeUser.FIRE);
			assertTrue(jam.awaitValue(10000, "declined", Boolean.TRUE));
			assertEquals(Boolean.TRUE, jam.get("challengeAborted"));
			assertEquals("false", pat.get("challengeActive"));
			jam.keys(LoungeUser.FIRE);
			assertTrue(jam.awaitValue(5000, "challengeActive", Boolean.FALSE));

			// no answer: after 30 s the challenger shows TIMED OUT and the challenge ends on both phones (pat's own
			// clock and jam's failure message race there)
			challenge(jam, pat);
			long asked = System.currentTimeMillis();
			assertTrue(jam.awaitValue(40000, "timedOut", Boolean.TRUE));
			assertTrue(System.currentTimeMillis() - asked >= 29000);
			assertTrue(pat.await(5000, "challengeAborted", "true"));
			jam.keys(LoungeUser.FIRE);
			pat.keys(LoungeUser.FIRE);
			assertTrue(jam.awaitValue(5000, "challengeActive", Boolean.FALSE));
			assertTrue(pat.await(5000, "challengeActive", "false"));

			// accepted: both phones join one room of the game server and the game starts
			challenge(jam, pat);
			pat.keys(LoungeUser.FIRE);
			assertTrue(SuiteRun.waitFor(30000, () -> SuiteRun.get(null, jam.midClass, "game") != null));
			assertTrue(SuiteRun.waitFor(30000, () -> !"null".equals(pat.ask("game"))));
			}
		finally
			{
			pat.close();
			}
		}

	/** FIRE on the selected member (pat) opens the card; its first button, CHALLENGE, reaches pat's phone. */
	private static void challenge(LoungeUser jam, SecondPhone pat) throws Exception
		{
		jam.keys(LoungeUser.FIRE);
		assertTrue(jam.awaitValue(10000, "hasBuddies", Boolean.TRUE) && jam.awaitValue(10000, "connecting", Boolean.FALSE));
		assertEquals("pat", jam.get("selectedPlayer.alias"));
		jam.keys(LoungeUser.FIRE);
		assertTrue(jam.awaitValue(5000, "challengeOutgoing", Boolean.TRUE));
		assertTrue(pat.await(10000, "challengeActive", "true"));
		assertEquals("0", pat.get("challengeType"));
		}
	}
