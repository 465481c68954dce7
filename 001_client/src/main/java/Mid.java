import com.altatro.redstar.client.Lounge.LoungeScreen;
import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.extra.LogMidlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** 
 * The entry point for game.
 */
public final class Mid extends MIDlet {

	/** instance of midlet */
	static Mid midlet;
	/**
	 * Shared by every static helper here: it sets the current screen, supplies the class used for
	 * resource lookups and drives vibration.
	 */
	static Display display;

	/** the game object */
	static Game game = null;

	/** the lounge screen object */
	static LoungeScreen lounge = null;
	
	public static NetworkManager multiplayer;
	
	/** 
	 * True is screen is small - at most 128 x 128 pixels
	 * False if larger 
	 */
	static boolean smallScreen = false;
	
	/**
	 * True if phone is 128 pixels wide and taller than 128 pixels
	 */
	static boolean tallScreen = false; 
	
	/** all of the sound effects in the game */ 
	static Player[] sounds = new Player[9];
	
	/** the file names of all the sound effects in the game */ 
	static String[] soundFiles = new String[9];
	
	/** which sound is currently playing */
	static int currentSound = 9;
	
	static {
		// Starts at -1 so the pre-increment fills slot 0 first. The nine names fill slots 0 to 8,
		// exactly the array length, so a tenth name would overflow.
		int index = -1;
		// add sound file names
		soundFiles[++index] = "/win.mid";
		soundFiles[++index] = "/lose.mid";
		soundFiles[++index] = "/newlevel.mid";
		soundFiles[++index] = "/smartbomb.mid";
		soundFiles[++index] = "/explode.mid";
		soundFiles[++index] = "/bubble.mid";
		soundFiles[++index] = "/multiply.mid";
		soundFiles[++index] = "/combo.mid";
		// This must stay at index 8, because playSound loops only that index forever.
		soundFiles[++index] = "/theme.mid";
		// init to null
		for (int i = 0; i <= index; ++i) {
			sounds[i] = null;
		}
	}

	/** determines if the midlet is quitting */
	public static boolean quitting = false;
	
	/** the small font as a bitmap font */
	static BitmapFont smallFont;
	
	/** font for the menu selection */
	static BitmapFont selectedFont;
	
	/** the small font of the lounge */
	static BitmapFont menuFont;
	
	/** the soft-key strip under the game */
	static SoftKeys softKeys;
	
	/** the name of the save data */
	public static String saveFileName = "saveData";
	
	/** The name of the player */
	public static String playerName = "";
	
	/** shared canvas object */
	static RubiksCanvas canvas = null;
	
	/** pending sound */
	static int pendingSound = -1;
	
	/**
	 * Fonts are built before the canvas. Every Throwable is logged and swallowed, so construction
	 * itself never throws.
	 */
	public Mid() {
		try {
			quitting = false;
			// store the instance of the midlet
			midlet = this;
			// init the fonts required for the game
			initFonts();
			display = Display.getDisplay(this);

			// create a new rubiks canvas
			canvas = new RubiksCanvas(this);
			
			// The two flags are exclusive. 128x128 or smaller sets smallScreen, 128x160 sets
			// tallScreen, and 120x160 or 176x208 set neither.
			if (RubiksCanvas.width <= 128 && RubiksCanvas.height <= 128) {
				smallScreen = true;
			}
			else if (RubiksCanvas.width == 128 && RubiksCanvas.height > 128) {
				tallScreen = true;	
			}
			
			// Initialize the network manager
			multiplayer = NetworkManager.getInstance(midlet, "CubedAddict");
			
			// starts game
			startLevel();
		} catch (Throwable t) {
			LogMidlet.log("Mid.Mid() " + t);
			t.printStackTrace();
		}
	}

	/**
	 * Starts up the game.
	 */
	private static void startLevel() {
		RubiksCanvas.backGraphics.setColor(0);
		RubiksCanvas.backGraphics.fillRect(0, 0, RubiksCanvas.width, RubiksCanvas.height);
		MenuDialog.loadImages();
		
		lounge = new LoungeScreen(RubiksCanvas.width, RubiksCanvas.height);

		// Reset before a new thread is started on the same canvas, which happens on every restart.
		canvas.threadStarted = false;
		RubiksCanvas.enterGame();
		new Thread(canvas).start();
	}

	/**
	 * Disposes resources to start another new game.
	 */
	static void disposeLevel() {
		// Expects a live lounge; destroyApp checks for null before calling this.
		lounge.hide();
		lounge = null;
		System.gc();
	}

	/**
	 * Restarts the game.
	 */
	public void restartGame() {
		try {
			game = null;
			System.gc();
			startLevel();
		} catch (Throwable t) {
			LogMidlet.log("Mid.gameFinished() " + t);
		}
	}

	/**
	 * Starts a new game.
	 */
	public static void newGame() {
		// gets rid of trailing whitespace
		String name = playerName;
		// Strips trailing spaces only: "Bob  " becomes "Bob", and an all-space name becomes empty.
		while (name.endsWith(" ")) {
			name = name.substring(0, name.length() - 1);
		}
		Game.playerName = name;
		
		
		long l1 = System.currentTimeMillis();
		System.gc();
		long l2 = System.currentTimeMillis();
		
		try {
			
			// The new Game is built before the old reference is replaced. If construction throws,
			// the previous game stays and the lounge is not entered.
			Game g = new Game(null);
			game = null;
			game = g;
			RubiksCanvas.enterLounge();
		} catch (Throwable t) {
			LogMidlet.log("mid.newGame() exception: " + t);
			t.printStackTrace();
		}
	}

	/**
	 * Called when midlet is started.
	 */
	public final void startApp() {
		// add the main canvas
		showCanvas();		
	}

	/**
	 * Called when midlet should quit.
	 */
	public final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		
		// Throwing here is how MIDP lets a MIDlet refuse a conditional destroy and keep running.
		if (!unconditional) {
			throw new MIDletStateChangeException();
		}
		try {
			quitting = true;

			if (game != null) {
				
				// A 0, 0 result is sent only when gameState is 2, before the game is flagged to
				// end.
				if (Game.gameState == 2) {
					game.sendResult(0, 0);
				}
				
				game.exitRequested = true;
				game.gameOver = true;
				game.autoStart = true;
				game.menuShown = false;
			}
			
			if (lounge != null) {
				disposeLevel();
			}
			
			// remove local references for gc'ing
			Assets.frame = null;
			midlet = null;
			
			multiplayer = null;
			
			NetworkManager.shutdown();
			
			System.gc();
		} catch (Throwable t) {
			t.printStackTrace();
			LogMidlet.log("Mid.destroyApp()" + t);
		}
		// Outside the try so the platform is told the MIDlet is gone even if cleanup throws.
		notifyDestroyed();
	}

	/**
	 * Quits the midlet.
	 */
	public final void quit() {
		try {
			// Always unconditional, so the refusal branch in destroyApp never applies here.
			destroyApp(true);
		} catch (Throwable t) {
			LogMidlet.log("Mid.quit()" + t);
		}
	}

	public final void pauseApp() {
		// don't exit the game, just pause
		canvas.hideNotify();
	}

	/**
	 * Takes control of the display.
	 */
	private static void showCanvas() {
		if (canvas != null) {
			// set the display to view the main canvas
			display.setCurrent(canvas);
		}
		canvas.showNotify();
	}

	/**
	 * Reads data from a resource into the string buffer.
	 * 
	 * @param name
	 *            the name of the resource to read
	 * @return String containing data in resource
	 * @throws IOException
	 *             if any i/o problems occur
	 */
	public static String readResource(String name) throws IOException {
		// Each byte becomes one char in the range 0 to 255, so multi-byte text is not decoded.
		// available() only sizes the buffer.
		InputStream is = display.getClass().getResourceAsStream(name);
		try {

		StringBuffer sb = new StringBuffer(is.available());

		int c = 0;

		while (true) {
			c = is.read();
			if (-1 == c)
				break;
			sb.append((char) c);
		}

		return sb.toString();
		} finally {
			is.close();
		}
	}

	// /////////////////// FONTS /////////////////////

	private static void initFonts() {
		try {
			// Order must match the glyph order in both image files. f0Xs holds one left offset per
			// character, 140 in all, so '_' starts at 0, '!' at 7 and '#' at 11.
			String charList = "_"
					+ "!#$%*,-./"
					+ "0123456789"
					+ ":;=@?"
					+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
					+ "abcdefghijklmnopqrstuvwxyz"
					+ "()'+"
					+ "\u00A1\u00B0\u00BF\u00C0\u00C1\u00C2\u00C3\u00C4"
					+ "\u00C5\u00C6\u00C7\u00C8\u00C9\u00CA\u00CB\u00CC"
					+ "\u00CD\u00CE\u00CF\u00D1\u00D2\u00D3\u00D4\u00D5"
					+ "\u00D6\u00DD\u00DF\u00E0\u00E1\u00E2\u00E3\u00E4"
					+ "\u00E5\u00E6\u00E7\u00E8\u00E9\u00EA\u00EB\u00EC"
					+ "\u00ED\u00EE\u00EF\u00F1\u00F2\u00F3\u00F4\u00F5"
					+ "\u00F6\u00F9\u00FA\u00FB\u00FC\u00FD\u00FF\u00D9"
					+ "\u00DA\u00DB\u00DC";
			
			// smallFont image
			int[] f0Xs = { 0, 7, 11, 20, 28, 38, 46, 51, 57, 61, 67, 75, 80,
					88, 96, 104, 112, 120, 127, 135, 142, 146, 151, 158,
					170, 177, 185, 193, 201, 209, 217, 225, 233, 241, 245,
					252, 260, 267, 279, 287, 295, 303, 311, 319, 327, 335,
					343, 351, 363, 371, 379, 387, 394, 401, 408, 415, 422,
					428, 435, 442, 446, 451, 458, 462, 472, 479, 486, 493,
					500, 506, 513, 519, 526, 533, 543, 550, 557, 563, 569,
					575, 578, 585, 589, 594, 601, 609, 617, 625, 633, 641,
					649, 663, 671, 679, 687, 695, 703, 707, 711, 717, 723,
					731, 739, 747, 755, 763, 771, 779, 788, 795, 802, 809,
					816, 823, 830, 840, 847, 854, 861, 868, 875, 879, 883,
					888, 893, 900, 907, 914, 921, 928, 935, 942, 949, 956,
					963, 970, 977, 985, 993, 1001 };
			// Both fonts share charList and f0Xs, so selFont.png must use the same layout as
			// smallFont.png.
			smallFont = new BitmapFont("/smallFont.png", charList, f0Xs, 0, 3);
			
			// selFont.png
			selectedFont = new BitmapFont("/selFont.png", charList, f0Xs, 0, 3);
			softKeys = new SoftKeys(smallFont.charHeight);

			// lounge smallFont image
			charList = "_"
				+ "!#$%*,-./"
				+ "0123456789"
				+ ":;<=>?"
				+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
				+ "abcdefghijklmnopqrstuvwxyz"
				+ "()'+@";
			// The lounge set adds '<' and '>' and moves '@' to the end, so it needs its own 83
			// offsets.
			int[] f1Xs = { 0, 6, 8, 14, 20, 27, 31, 34, 38, 40, 44, 48, 51, 55, 59, 64, 68, 72, 76, 80, 84, 86, 89, 93, 97, 101, 106, 111, 116, 121, 126, 130, 134, 139, 144, 148, 152, 157, 161, 167, 172, 178, 183, 189, 194, 198, 202, 207, 211, 217, 221, 225, 229, 233, 238, 242, 247, 251, 255, 260, 264, 266, 268, 272, 274, 280, 284, 289, 294, 299, 303, 307, 310, 314, 318, 324, 328, 332, 336, 339, 342, 344, 348 };
			menuFont = new BitmapFont("/Lounge/smallFont.png", charList, f1Xs, 0, 3);
			
		} catch (Throwable t) {
			// A failure leaves this font and every later one null.
			LogMidlet.log("Mid.initFonts() - " + t);
			t.printStackTrace();
		}
	}

	/**
	 * Creates an image using the resource path given
	 * 
	 * @param path
	 *            The path of the file in the format of: "/file.bmp"
	 * 
	 */
	static Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Exception e) {
			LogMidlet.log("Mid.loadImage() - " + path + " , " + e);
			e.printStackTrace();
		}
		return image;
	}

	/////////////////////////////// SOUND /////////////////////////////////////
	private static void playSound(int soundIndex) {
		try {

			// Only one sound plays at a time. The initial currentSound of 9 is out of range and
			// reads as not playing.
			if (isSoundPlaying(currentSound)) {
				sounds[currentSound].stop();
			}
			// see if sound has already been loaded
			if (null == sounds[soundIndex]) {
				// sound hasn't been loaded yet, so load it
				InputStream s = display.getClass().getResourceAsStream(soundFiles[soundIndex]);
				// Each player is created once per index and cached; later plays rewind it with
				// setMediaTime(0).
				sounds[soundIndex] = Manager.createPlayer(s, "audio/midi");
				sounds[soundIndex].prefetch();
				sounds[soundIndex].realize();
			}

			// the theme loops forever, all other sounds play once
			sounds[soundIndex].setLoopCount(soundIndex == 8 ? -1 : 1);

			// start the sound
			sounds[soundIndex].setMediaTime(0);
			sounds[soundIndex].start();
			currentSound = soundIndex;
		} catch (Throwable t) {
			// currentSound keeps its old value when loading or starting fails.
			LogMidlet.log("Mid.playSound() '" + soundFiles[soundIndex]
					+ "' exception in loading sound: " + t);
			t.printStackTrace();
		}
	}

	private static boolean isSoundPlaying(int index) {
		if (index >= sounds.length || index < 0)
			return false; // index out-of-bounds

		// check if sound is playing
		if (null == sounds[index])
			return false; // sound was never loaded
		else {
			// sound exists, check if the player is started
			if (sounds[index].getState() == Player.STARTED) {
				return true;
			} else {
				return false;
			}
		}
	}

	private static void playSoundIfEnabled(int index) {
		if (!LoungeScreen.soundEnabled) {
			return;
		}		
		
		if (Game.cancelVisible) {
			return;
		}
		playSound(index);
	}

	/**
	 * Remembers the stopped sound so resumeSounds can restart it from the beginning.
	 */
	static void pauseAllSounds() {
		if (isSoundPlaying(currentSound)) {
			try {
				sounds[currentSound].stop();
				pendingSound = currentSound;
			} catch (Throwable t) {
				LogMidlet.log("Mid.pauseAllSounds() " + soundFiles[currentSound] + "  exception: " + t);
				t.printStackTrace();
			}
		}
	}

	static void resumeSounds() {
		if (Game.cancelVisible) {
			return;
		}
		if (!LoungeScreen.soundEnabled) {
			// Sound is off
			return;
		}
		// pendingSound is cleared even when nothing was pending, so each pause is resumed at most
		// once. The early returns above keep it for a later call.
		if (pendingSound >= 0) {
			playSoundIfEnabled(pendingSound);
		}
		pendingSound = -1;
	}

	/**
	 * Players stay cached and pendingSound is untouched.
	 */
	static void stopAllSounds() {
		for (int i = 0; i < sounds.length; ++i) {
			if (sounds[i] != null) {
				try {
					sounds[i].stop();
				} catch (Throwable t) {
					LogMidlet.log("Mid.stopAllSounds() " + soundFiles[i] + "  exception: " + t);
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Indices follow soundFiles: 0 win, 1 lose, 3 smartbomb, 4 explode, 6 multiply, 7 combo.
	 */
	static void playExplodeSound() {
		playSoundIfEnabled(4);
	}
	static void playWinSound() {
		playSoundIfEnabled(0);
	}
	static void playLoseSound() {
		playSoundIfEnabled(1);
	}
	static void playSmartbombSound() {
		playSoundIfEnabled(3);
	}
	static void playMultiplySound() {
		playSoundIfEnabled(6);
	}
	static void playComboSound() {
		playSoundIfEnabled(7);
	}
	/**
	 * Only flips the flag; a sound already playing keeps playing.
	 */
	static void toggleSound() {
		LoungeScreen.soundEnabled = !LoungeScreen.soundEnabled;
	}
	static void vibrate(int millis) {
		// Gated by sfxOn, not by soundEnabled.
		if (LoungeScreen.sfxOn) {
			display.vibrate(millis);	
		}
	}
}
