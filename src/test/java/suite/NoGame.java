package suite;

import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.Lounge.Account;

/** The game side of the lounge for tests that run the lounge alone: no shop items, help pages or extra profile row. */
final class NoGame implements Account
	{
	/** Set when the lounge ends the suite. */
	boolean closed;

	public void exitGame() { closed = true; }
	public String[] getPowerupDescriptions() { return null; }
	public String[][] getPowerupNames() { return new String[][] { {}, {} }; }
	public String[] getHelpTitles() { return new String[0]; }
	public String[] getHelpTexts() { return new String[0]; }
	public Image getBannerImage() { return null; }
	public String getTitle() { return null; }
	public boolean hasBanner() { return true; }
	public void startGame(byte levelCode, int hostPort) {}
	}
