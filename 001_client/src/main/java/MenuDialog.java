import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.extra.LogMidlet;
import com.altatro.redstar.client.extra.RmsStore;

/**
 * Displays menus to the user.
 * 
 */
public final class MenuDialog {

	/** navigation arrows image */
	static Image arrowImage;

	// arrow variables
	/** Height of arrow image */
	static byte arrowHeight;

	/** Width of arrow image */
	static byte arrowWidth;

	/** the time that the last toggle occurred */
	static long lastToggleTime;

	/** the delay after which the selection blinks, in milliseconds */
	private static long repeatDelay = 400;

	/** true if the selector is currently visible */
	static boolean blinkOn = false;

	/** the width of menu list */
	static int listWidth;

	/** the height of menu */
	static int menuHeight;

	/**
	 * determines if the yes or no option is currently selected on multi-option
	 * screens
	 */
	static boolean yesSelected;

	/** The menu type */
	static byte menuType;

	/** true while the menu is shown */
	static boolean visible = false;

	/** displayY variable */
	static int menuY;

	/** targetY variable */
	static int targetY;

	/** The title of the menu */
	static String title;

	/** the lines of the message */
	static Vector lines;

	/** Opening animation state */
	static final byte STATE_OPENING = 0;
	/** Static menuState */
	static final byte STATE_SHOWN = 1;
	/** Closing animation state */
	static final byte STATE_CLOSING = 2;

	/** The current state of the menu */
	static byte state;

	/** The option hand and tab images */
	static Image handImage = null, tabImage = null;

	/**
	 * Set by show when the wrapped message is taller than maxWidth allows.
	 */
	static boolean scrollable = false;

	/**
	 * Pixels the message is shifted up, from 0 to maxScroll.
	 */
	static int scrollOffset = 0;

	static int maxScroll = 0;

	/** Determines if the player selected anything in the menu */
	static boolean hasSelection = false;

	/** Do not allow input yet */
	static boolean lockInput = false;

	/** The width, in pixels, of the device */
	static int screenWidth = 0;
	/** The height, in pixels, of the device */
	static int screenHeight = 0;

	/** True while a message is being set up */
	static boolean isOpen = false;

	/** The pending title and text */
	static String pendingTitle = "", pendingText = "";

	// saved statistics
	public static int coins = 0;
	/**
	 * saveOptions writes these in a fixed order: five highScores, coins, bestScore, totalCleared
	 * and totalLines as ints, then playTime as a long, 44 bytes in all. lives, rank and limit are
	 * not saved.
	 */
	public static int[] highScores = new int[5];
	public static int bestScore = 0;
	public static int lives = 0;
	public static int rank = 0;
	public static int totalCleared = 0, totalLines = 0;
	public static long playTime = 0;
	public static int limit = 1000;
	
	//dpad
	static int cursor = 0, maxVisibleItems = 5;
	static boolean okPressed = false, backPressed = false;

	/**
	 * Loads the menu images
	 */
	static void loadImages() {
		// imageA and arrowImage are reloaded on every call. The HUD icons, hand and tab are loaded
		// only while still null.
		Game.imageA = Mid.loadImage("/cubes13.png");
		// CELL SETTINGS - set these based upon texture image
		if (Game.hudIconImage == null) {
			Game.hudIconImage = Mid.loadImage("/stars.png");
			// Half the width of stars.png, so a 40 px image gives 20.
			Game.powerupWidth = (Game.hudIconImage.getWidth() >> 1);
			Game.powerupHeight = Game.hudIconImage.getHeight();
		}

		arrowImage = Mid.loadImage("/UDArrows.png");
		// UDArrows.png holds the up arrow over the down arrow, and drawMenu clips to one half. The
		// byte casts wrap sizes above 127.
		arrowHeight = (byte) (arrowImage.getHeight() / 2);
		arrowWidth = (byte) (arrowImage.getWidth());
		if (handImage == null) {
			handImage = Mid.loadImage("/textOptionHand.png");
		}
		if (tabImage == null) {
			tabImage = Mid.loadImage("/textOptionTab.png");
		}
		handImage.getWidth();
	}

	/**
	 * Clips to one cell and shifts the strip left by boost cells, so with cellSize2 16 and boost 3
	 * the image is drawn at x - 48. Bit 0x20 overlays cell 7. The caller's clip is restored
	 * afterwards.
	 */
	public static void drawCubeStrip(Graphics g, int x, int y, int boost) {

		int oldClipX = g.getClipX(), oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth(), oldClipH = g.getClipHeight();
		g.setClip(x, y, Game.cellSize2, Game.cellSize2);
		g.drawImage(Game.imageA, x - ((boost & ~0x20) * Game.cellSize2), y,
				Graphics.TOP | Graphics.LEFT);
		if ((boost & 0x20) != 0) {
			g.drawImage(Game.imageA, x - (7 * Game.cellSize2), y,
					Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

	}

	/**
	 * Up and down only set okPressed and backPressed while the menu is scrollable. Left and right
	 * switch the choice only on menus other than type 1.
	 */
	static void handleKey(int key, int game) {

		if (scrollable) {
			if (key == Canvas.KEY_NUM2 || game == Canvas.UP) {
				okPressed = true;
			}
			if (key == Canvas.KEY_NUM8 || game == Canvas.DOWN) {
				backPressed = true;

			}
		}
		// Close menu
		if (key == Canvas.KEY_NUM5 || game == Canvas.FIRE) {
			if (menuType != 1) {
				LogMidlet.log(yesSelected ? "OK/Yes/BACK" : "Cancel/No/OK");
			}
			close();
		}
		// Select yes choice
		if ((key == Canvas.KEY_NUM4 || game == Canvas.LEFT)
				&& menuType != 1 && !yesSelected) {

			// Set which option is yes
			yesSelected = true;
		}
		if ((key == Canvas.KEY_NUM6 || game == Canvas.RIGHT)
				&& menuType != 1 && yesSelected) {

			yesSelected = false;
		}
		if (key == Canvas.KEY_NUM5 || game == Canvas.FIRE) {
			// Cancel dialog
			close();
		}
	}

	/**
	 * Any reader of saveData must use this same order and these same types.
	 */
	static void saveOptions() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// write top 5 high scores
			for (int i = 0; i < highScores.length; ++i) {
				dos.writeInt(highScores[i]);
			}
			// Write cube coins
			dos.writeInt(coins);
			dos.writeInt(bestScore);
			dos.writeInt(totalCleared);
			dos.writeInt(totalLines);
			dos.writeLong(playTime);

			byte[] data = baos.toByteArray();
			RmsStore.put(Mid.saveFileName, data, true);
		} catch (Exception e) {
			LogMidlet.log("Menus.saveOptions() " + e);
			e.printStackTrace();
		}
	}

	public static void resetTimer() {
		// Reset last toggle time
		lastToggleTime = System.currentTimeMillis();
		blinkOn = true;
	}

	/**
	 * Does nothing while no message is shown. A wide title widens the wrap: listWidth 100 with a
	 * 95 px title wraps at 100 - 10 = 90.
	 */
	static void setMessage(String message) {
		if (lines == null) {
			return;
		}
		if (Mid.smallFont.stringWidth(title) + 10 >= listWidth - 6) {
			lines = Mid.smallFont.wrapText(message, Math.max(listWidth,
					Mid.smallFont.stringWidth(title)) - 10);
		} else {
			lines = Mid.smallFont.wrapText(message, listWidth - 10);
		}
	}

	/** the maximum height of the menu */
	static int maxWidth;

	/**
	 * Shows a message to the user
	 * 
	 * @param t
	 *            The title
	 * @param message
	 *            The message
	 */
	static void show(String t, String message, int type) {
		// True only while show runs; it is cleared at the end.
		isOpen = true;
		Game.animating = false;
		
		title = t.toUpperCase();
		scrollable = false;

		// if the text width is greater than the width of the frame then extend
		// the width
		if (Mid.smallFont.stringWidth(title) + 10 >= listWidth - 6) {
			// Expand frame, and update lines
			listWidth = Math.min(screenWidth, Math.max(listWidth, Mid.smallFont
					.stringWidth(title)));
			lines = Mid.smallFont.wrapText(message, listWidth - 10);
			// update menuHeight
			menuHeight = BitmapFont.getWrapHeight(lines) + 24 + 10 + 10;
			// Check if menuHeight is greater than the maximum
			if (menuHeight > maxWidth) {
				// maxWidth serves as the height limit; past it the text scrolls.
				menuHeight = maxWidth;
				scrollable = true;
				scrollOffset = 0;
				// With 20 lines of 10 px and menuHeight 150, this gives 210 - 150 = 60.
				maxScroll = (lines.size() + 1) * Mid.smallFont.charHeight
						- menuHeight;
			}
			Assets.showFrame(listWidth, menuHeight, true);
			lines = Mid.smallFont.wrapText(message, listWidth - 10);
		}
		// message not too large, do regular message fitting
		else {
			lines = Mid.smallFont.wrapText(message, listWidth - 10);
			menuHeight = BitmapFont.getWrapHeight(lines) + 24 + 10 + 10;
			// Check if menuHeight is greater than the maximum
			if (menuHeight > maxWidth) {
				menuHeight = maxWidth;
				scrollable = true;
				scrollOffset = 0;
				maxScroll = (lines.size() + 1) * Mid.smallFont.charHeight
						- menuHeight;
			}
			Assets.showFrame(listWidth, menuHeight, true);
		}

		// Record the final position of the menu
		targetY = screenHeight / 2 - menuHeight / 2;
		// Position the menu above the screen
		menuY = 0 - menuHeight - 1;
		// menuY is set straight to targetY, so the opening slide is skipped and the above-screen
		// start is overwritten.
		state = STATE_SHOWN;
		menuY = targetY;
		visible = true;
		menuType = (byte) type;
		// Every new menu starts with the first option selected.
		yesSelected = true;
		isOpen = false;
	}

	/**
	 * Returns false only on the frame that finishes closing, after clearing the menu state.
	 */
	static boolean drawMenu(Graphics g) {
		switch (state) {
		case STATE_OPENING: // Opening
			// Slides down 25 px per frame and stops at targetY.
			menuY = menuY + 25;
			if (menuY > targetY) {
				menuY = targetY;
				state = STATE_SHOWN;
			}
			break;

		case STATE_SHOWN: // Shown
			break;
		case STATE_CLOSING: // Closing
			menuY = menuY - 50;
			// With menuY at targetY, the first closing frame already ends the menu.
			if (menuY < targetY) {
				visible = false;
				lines = null;
				title = null;
				Assets.clearFrame();
				return false;
			}
			break;
		}

		// make sure we're drawing to entire screen
		g.setClip(0, 0, screenWidth, screenHeight);

		// draw the frame
		Assets.drawFrame(g, screenWidth >> 1, menuY);
		int offset = 5;
		Mid.smallFont.drawStringCentered(g, title, screenWidth >> 1, menuY + offset);
		// Message text starts 22 px below the frame top; the title sits at 5.
		offset = 19 + 3 + menuY;

		if (scrollable) {
			Mid.smallFont.pushClip(screenWidth / 2 - listWidth / 2 + 5, offset,
					maxWidth, listWidth);
			Mid.smallFont.drawLines(g, lines, screenWidth / 2 - listWidth / 2 + 5,
					offset - scrollOffset, 1);
			Mid.smallFont.popClip();
			offset = offset + listWidth;
			// Draw scroll arrows
			if (Game.attackPower % 10 > 4) {
				if (scrollOffset > 0) {
					// Up arrow
					g.setClip(screenWidth / 2 - arrowWidth / 2, offset,
							arrowWidth, arrowHeight);
					g.drawImage(arrowImage, screenWidth / 2, offset,
							Graphics.TOP | Graphics.HCENTER);
				}
				if (scrollOffset < maxScroll) {
					offset += arrowHeight;
					// Down arrow
					g.setClip(screenWidth / 2 - arrowWidth / 2, offset,
							arrowWidth, arrowHeight);
					// Drawn one arrow height above the clip so the lower half, the down arrow,
					// shows.
					g.drawImage(arrowImage, screenWidth / 2, offset - arrowHeight,
							Graphics.TOP | Graphics.HCENTER);
				}
			}
		} else {
			// draw the stored message lines including word wrapping
			Mid.smallFont.drawLines(g, lines, screenWidth / 2 - listWidth / 2 + 5, offset, 1);
		}
		// The option row sits 14 px above the frame bottom.
		offset = menuY + (Assets.getFrameHeight() - 19 + 5);

		// draw options
		updateBlink();
		BitmapFont font = Mid.smallFont;
		switch (menuType) {

		case 1: // just a message, no need for cancel and ok
			if (blinkOn) {
				font = Mid.selectedFont;
			}
			font
					.drawStringCentered(g, "OK", screenWidth >> 1, offset);
			break;

		case 3:
			// Options sit a quarter of listWidth either side of centre, so listWidth 120 gives
			// ±30.
			int textX = listWidth / 4;
			font = Mid.smallFont;
			// While blinkOn, the selected option uses selectedFont; otherwise both use smallFont.
			if (blinkOn) {
				if (!yesSelected) {
					font.drawStringCentered(g, "YES", (screenWidth >> 1)
							- textX, offset);
					font = Mid.selectedFont;
				} else {
					font = Mid.selectedFont;
					font.drawStringCentered(g, "YES", (screenWidth >> 1)
							- textX, offset);
					font = Mid.smallFont;
				}

			} else {
				font.drawStringCentered(g, "YES", (screenWidth >> 1) - textX, offset);
				font = Mid.smallFont;
			}
			font.drawStringCentered(g, "NO", (screenWidth >> 1) + textX, offset);
			break;

		case 4:
			textX = listWidth / 4;
			String okText = "OK";
			String backText = "BACK";
			// In the tutorial the second option reads END instead of BACK.
			if (Game.tutorialShown) {
				okText = "OK";
				backText = "END";
			}
			if (blinkOn) {
				if (!yesSelected) {
					font.drawStringCentered(g, okText, (screenWidth >> 1)
							- textX, offset);
					font = Mid.selectedFont;
				} else {

					font = Mid.selectedFont;
					font.drawStringCentered(g, okText, (screenWidth >> 1)
							- textX, offset);
					font = Mid.smallFont;
				}

			} else {
				font.drawStringCentered(g, okText, (screenWidth >> 1) - textX, offset);
				font = Mid.smallFont;
			}
			font.drawStringCentered(g, backText, (screenWidth >> 1) + textX, offset);
			break;

		// Other types draw no options but still count as visible.
		default:
			return true;
		}

		return true;
	}

	/**
	 * Closes the menu.
	 */
	static void close() {
		// State is cleared before the redraw flags are raised.
		resetState();
		Game.needsRedraw = true;
		Game.drawPending = true;

		Game.clearFlag = true;
	}

	/** Resets all variables, stores values */
	static void resetState() {
		Game.confirmRestart = false;
		Game.resumePending = false;
		hasSelection = false;

		Game.tutorialShown = false;

		Game.pendingReset = false;

		visible = false;
		lines = null;
		title = null;

		// clear the frame from memory
		Assets.clearFrame();

		// call the garbage collector
		System.gc();
	}

	/** Updates the blinking */
	static void updateBlink() {
		// If menu is visible never blink
		if (visible || Assets.isAnimating()) {
			blinkOn = true;
		} else {
			// Toggles at most once per call, so the blink period is at least repeatDelay and
			// depends on how often this runs.
			if (System.currentTimeMillis() - lastToggleTime > repeatDelay) {
				blinkOn = !blinkOn;
				lastToggleTime = System.currentTimeMillis();
			}
		}
	}
}
