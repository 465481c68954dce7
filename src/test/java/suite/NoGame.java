package suite;

import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.Lounge.Account;

/** The game side of the lounge for tests that run the lounge alone: no shop items, help pages or extra profile row. */
final class NoGame implements Account
	{
	/** Set when the lounge closes. */
	boolean closed;

	public void close() { closed = true; }
	public void exit() {}
	public void finish() {}
	public String[] getGameItems() { return null; }
	public String[][] getItemColumns() { return new String[][] { {}, {} }; }
	public String[] getExtraNames() { return new String[0]; }
	public String[] getExtraValues() { return new String[0]; }
	public Image getExtraIcon() { return null; }
	public String getExtraLabel() { return null; }
	public boolean isReady() { return true; }
	public void startGame(byte levelCode, int hostPort) {}
	public void startChallenge(byte levelCode, int hostPort) {}
	}
