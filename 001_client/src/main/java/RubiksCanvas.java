/*
 * Shows a full-screen 176x220 canvas that routes painting and key presses by a static state: 3
 * sends them to Mid.lounge, 1 to Mid.game, and the starting 0 to nothing. run() loops at about 20
 * frames per second while Mid.lounge exists, repainting, scrolling MenuDialog and, after ten
 * painted frames, opening the lounge once. hideNotify and showNotify pause and resume sounds and
 * the game's pause timer. startGame and exitGame dispose the current level before starting a new
 * game or quitting, and the Account methods supply help and powerup text.
 */
import com.altatro.redstar.client.Lounge.Account;
import com.altatro.redstar.client.extra.LogMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class RubiksCanvas extends GameCanvas implements Account, Runnable {

	/**
	 * Fixes the size at 176x220 whatever the display, and shares it with MenuDialog, e.g. maxWidth
	 * = 3*220/4 = 165 and listWidth = 176*3/4 = 132.
	 */
	public RubiksCanvas(Mid midlet) {
		super(false);
		setFullScreenMode(true);
		this.midlet = midlet;
		width = 176;
		height = 220;

		createBackBuffer();

		MenuDialog.screenHeight = height;
		MenuDialog.screenWidth = width;
		MenuDialog.maxWidth = (3 * height) / 4;
		MenuDialog.listWidth = (width * 3) / 4;
		MenuDialog.cursor = width - (MenuDialog.maxVisibleItems * 2);
		MenuDialog.lastToggleTime = System.currentTimeMillis();
		System.currentTimeMillis();
	}

	/**
	 * serviceRepaints makes the run loop wait until the pending paint has been delivered before it
	 * times the next frame.
	 */
	final void repaintIfReady() {
		if ((state == 3 && Mid.lounge != null) || (state == 1 && Mid.game != null)) {
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Game frames are drawn into the back buffer and copied with anchor 20 (TOP|LEFT), then Assets
	 * draws over them; the lounge paints straight onto g. Any Throwable is logged rather than
	 * escaping the paint callback.
	 */
	public final void paint(Graphics g) {
		frameCount++;
		try {
			if (state == 3 && Mid.lounge != null) {
				Mid.lounge.paint(g);
				return;
			}
			if (state == 1 && Mid.game != null) {
				Mid.game.paint(backGraphics);
				g.drawImage(backBuffer, 0, 0, 20);
				Assets.update();
				Assets.draw(g);
				return;
			}
		} catch (Throwable t) {
			LogMidlet.log(new StringBuffer().append("RubiksCanvas.paint() ").append(t).toString());
			t.printStackTrace();

		}
	}

	protected final void keyReleased(int keyCode) {
	}

	protected final void keyPressed(int keyCode) {
		if (state == 3 && Mid.lounge != null) {
			Mid.lounge.onKeyPressed(keyCode, getGameAction(keyCode));
			return;
		}
		if (state == 1 && Mid.game != null) {
			Mid.game.handleKey(keyCode);
			return;
		}

	}

	/**
	 * Sets state 3, under which paint and keyPressed go to Mid.lounge and the run loop calls
	 * Mid.lounge.show() each frame.
	 */
	static void enterGame() {
		state = 3;
	}

	/**
	 * Sets state 1, under which paint and keyPressed go to Mid.game and hide/show drive the game's
	 * pause timer.
	 */
	static void enterLounge() {
		state = 1;
	}

	/**
	 * The buffer is static and built only once; if creation fails, the error is logged and
	 * backBuffer stays null.
	 */
	private static void createBackBuffer() {
		if (backBuffer != null)
			return;
		
		try {
			backBuffer = Image.createImage(width, height);
			backGraphics = backBuffer.getGraphics(); 
			backGraphics.setColor(0);
			backGraphics.fillRect(0, 0, width, height);
		} catch (Exception e) {
			LogMidlet.log(e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Acts only after hideNotify has paused; in a game it stops the pause timer and restarts
	 * Game.prevFrameStart from now, so frame timing resumes from the moment of showing.
	 */
	protected final void showNotify() {
		if (paused) {
			Mid.resumeSounds();

			if (state == 1 && Mid.game != null) {
				Game.stopPauseTimer();
				Game.prevFrameStart = System.currentTimeMillis();
			}
			paused = false;
		}
	}

	/**
	 * ignoreHide swallows one hide event without pausing, and a hide while already paused is
	 * ignored, so sounds and the pause timer start only once per pause.
	 */
	protected final void hideNotify() {
		if (ignoreHide) {
			ignoreHide = false;
			return;
		}
		if (paused)
			return;
		if (state == 1 && Mid.game != null) {
			Mid.game.tryStart();
			Game.startPauseTimer();
		}
		Mid.pauseAllSounds();
		paused = true;
	}

	public final void exitGame() {
		Mid.disposeLevel();
		midlet.quit();
	}

	/**
	 * A nonzero hostPort makes this client host on that port, and zero means joining. Mid.lounge
	 * must be non-null here because the player name comes from its local player.
	 */
	public final void startGame(byte levelCode, int hostPort) {
		if (hostPort != 0) {
			Game.hostPort = hostPort;
			Game.isHost = true;
		} else {
			Game.hostPort = 0;
			Game.isHost = false;
		}
		Game.joinCode = levelCode;
		Mid.playerName = Mid.lounge.localPlayer.alias;
		Mid.disposeLevel();
		Mid.newGame();
	}

	public final void run() {
		// the second pass of run() opens the lounge
		if (threadStarted) {
			Mid.lounge.open(midlet, this);
			return;
		}

		System.currentTimeMillis();
		// new Thread(this).run() executes on this same thread, so the nested call sees
		// threadStarted already true, opens the lounge and returns before this loop goes on; the
		// loop ends only when Mid.lounge becomes null.
		while( Mid.lounge!= null) {
			if(frameCount>10) {
	
				if (!threadStarted) {
					threadStarted = true;
					new Thread(this).run();
				}
			}
			
			// While paused the loop only polls every 100 ms, skipping painting and frame pacing.
			if (paused) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				} 
			} else {
				try {

					if (state == 3)
						Mid.lounge.show();

					// frameDelay is 1000/20 = 50 ms, so if 30 ms have passed since the last frame
					// it sleeps 20 ms.
					long frameTime = System.currentTimeMillis();
					if (lastFrameTime == 0)
						lastFrameTime = frameTime;
					if (frameTime - lastFrameTime < frameDelay)
						Thread.sleep(frameDelay - (frameTime - lastFrameTime));
					lastFrameTime = frameTime;
					repaintIfReady();
					// While a scrollable dialog is visible, holding OK moves scrollOffset up by 4
					// per frame while it is above 0, and holding back moves it down by 4 below
					// maxScroll; OK wins if both are held.
					if (MenuDialog.visible && MenuDialog.scrollable) {
						if (MenuDialog.okPressed) {
							if (MenuDialog.scrollOffset > 0)
								MenuDialog.scrollOffset -= 4;
						} else if (MenuDialog.backPressed && MenuDialog.scrollOffset < MenuDialog.maxScroll)
							MenuDialog.scrollOffset += 4;

					}
				} catch (Throwable t) {
					LogMidlet.log(new StringBuffer().append("RubiksCanvas.run() ").append(t).toString());
					t.printStackTrace();
				}
			}
		}
	}
	
	public final boolean hasBanner() {
		return false;
	}

	public final Image getBannerImage() {
		return null;
	}

	public final String getTitle() {
		return null;
	}

	/**
	 * frameDelay is computed from fps once, at construction, so changing fps later does not change
	 * the pacing.
	 */
	int fps = 20;
	long lastFrameTime = 0;
	long frameDelay = 1000 / fps;

	public final String[] getHelpTitles() {
		return (new String[] { "GAME CONTROLS", "GARBAGE BLOCKS", "CHAINS AND COMBOS", "SPECIAL BLOCKS", "POWERUPS" });
	}

	public final String[] getHelpTexts() {
		return new String[] {
				"CURSOR: Use the direction keys or 2/8/4/6 to move the cursor. \n\nSWITCH: "
						+ "Press SELECT or '5' to switch the cubes under the cursor. \n\nHINT: Press '0' to grow more cubes from the bottom, or press down when the cursor is on the bottom row.",
				"Matching 5 or more cubes will cause 'garbage' blocks to fall on your opponent. \n\nGarbage sections "
						+ "can be cleared with an adjacent match.",
				"Chains are caused if cubes falling as a result of a match create additional matches as they land. "
						+ "\n\nBigger chains will throw large garbage blocks onto your opponent.",
				"BOMB: Match 3+ Bomb cubes to destroy nearby cubes. \n\nRAIN: Match 3+ Rain cubes to rain cubes "
						+ "onto your opponent. \n\nSTAR CUBE: Match a Star Cube with 2+ blocks of its color to destroy all "
						+ "blocks of that color. \n\nHINT: Create chains with Powerups for powerful attacks.",
				"When you have enough money you can go to the shop in dojo to buy powerups that can be used in the game. There are a range of different powerups somewithg a small effect others devastating. Only one powerup can be held at a time so pick it wisely"

		};
	}

	public final String[] getPowerupDescriptions() {
		return (new String[] { "disorientate your opponent by changing the direction their keys go", 
				"Be immune from all attacks and rubbish for a brief period of time",
				"get rid of all the pesky blocks from your screen", 
				"steal your opponents board and make them take yours",
				"Some of your blocks will rub off on their neighbours",
				"Blocks will rain down on your opponent for a short amount of time" });
	}

	/**
	 * Two rows of six pair by column with getPowerupDescriptions; e.g. column 0 is BUTTON /
	 * REVERSE.
	 */
	public final String[][] getPowerupNames() {
		return (new String[][] {

		{ "BUTTON", "BOARD", "BOARD", "BOARD", "COLOUR", "MEGA" },

		{ "REVERSE", "SHIELD", "CLEAR", "SWAP", "BLEED", "RAIN" } });
	}

	Mid midlet;
	static int width, height;
	static int state = 0;
	boolean threadStarted = false;
	int frameCount;
	static Image backBuffer = null;
	static Graphics backGraphics = null;
	/**
	 * Set only by hideNotify and cleared only by showNotify; the run loop reads it.
	 */
	static boolean paused = false;
	static boolean ignoreHide = false;
}
