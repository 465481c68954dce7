package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.extra.Callback;
import com.altatro.redstar.client.extra.Log;
import com.altatro.redstar.client.extra.Storage;
import com.altatro.redstar.client.ui.Font2;
import com.altatro.redstar.client.ui.PopupBox;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class LoungeScreen implements CommandListener, Callback, Runnable
{
	MIDlet midlet;
	NetworkManager connection;
	int pendingCount;
	int networkEvent;
	int mode;
	long lastUpdateTime = 0;
	int timeoutMs = 15000;
	boolean busy = false;
	Random random;
	static int counter = 0;
	public static Font2 headerFont;
	public static Font2 bodyFont;
	String[] profileMenuItems = {
		"STATS",
		"EDIT PROFILE"
	};
	String[] labels;
	String bannerText;
	String subtitle;
	Image buttonBackIcon;
	Image avatarStrip;
	boolean buddyInfoShown;
	String buddyContact;
	static int screenWidth;
	static int screenHeight;
	int contentHeight;
	TextInput friendList;
	static Vector listItems = null;
	ListView chatPanel;
	Vector chatMembers;
	ListView chatList;
	ListView buddyList;
	ListView actionState;
	Vector messages;
	int hideState;
	int activeView;
	static int boxHeight = 234;
	static int itemGap = 3;
	static int fieldSpacing;
	static int marginX = 2;
	static int focusRingWidth = 3;
	static int boxY;
	static int contentHeight2;
	boolean firstSync;
	static boolean debugMode = false;
	boolean confirmPending;
	public Player2 localPlayer;
	Vector messages2;
	int selectedIndex2;
	ListView messagePanel;
	Vector leaderboardRows;
	boolean challengePending;
	int challengeLevel;
	boolean ready;
	int loadPercent; // loading screen progress
	Displayable previousScreen;
	boolean displayableChanged;
	TextField nameField;
	String lastInput;
	Vector messageLines;
	PopupBox buttonN;
	String dialogTitle;
	String dialogText;
	Vector noticeTitles;
	Vector inventoryItems;
	boolean blocked;
	boolean dialogWide;
	boolean dialogInit;
	int confirmFocus;
	boolean coinsLoaded;
	boolean dialogFadingOut;
	int buttonX;
	int buttonY;
	int fullLayoutWidth;
	long animStart;
	int frameCounter2;
	int glintX;
	int glintFloorY;
	Command okCommand;
	Command cancelCommand;
	int cachedTop;
	int commandCount;
	int cachedHeight;
	int cachedWidth;
	int borderX;
	int borderY;
	private boolean backgroundLoaded;
	long lastFrameMs;
	int frameBudget;
	int frameSkip;
	/**
	 * Each spark slot holds x, y, type, start delay and remaining life in frames.
	 */
	int[][] gridCells;
	int gridCursor;
	// spark animation frames
	private Image[] gridImages;
	// glint animation
	int glintSlots; // number of glint slots
	/**
	 * Each glint slot holds x, y, start delay, vertical speed and sideways speed.
	 */
	int[][] glints;
	int gameCount;
	int badgeShake;
	int doneState;
	int frameWidth;
	int frameHeight;


	private void sendGetMessages()
	{
		try
		{
			// request messages starting at index 0
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(stream);
			// Each lounge message request is 6 bytes: -25, a sub-command, and a big-endian int.
			// Sub-command 0 fetches messages, 1 hides one and 2 deletes one.
			dos.writeByte(-25);
			dos.writeByte(0);
			dos.writeInt( 0 ); // start at 0
			connection.sendRaw(stream.toByteArray(), 1);
		}
		catch (Throwable e)
		{
			LogMidlet.log("Lounge.sendGetMessages() " + e);
		}
	}

	private void sendDeleteMessage(int messageId)
	{
		try
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(stream);
			dos.writeByte(-25);
			dos.writeByte(2);
			dos.writeInt(messageId);
			connection.sendRaw(stream.toByteArray(), 1);
		}
		catch (Throwable e)
		{
			LogMidlet.log("Lounge.sendDeleteMessage() " + e);
		}
	}

	private void hideOption(int messageId)
	{
		try
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(stream);
			dos.writeByte(-25);
			dos.writeByte(1);
			dos.writeInt(messageId);
			connection.sendRaw(stream.toByteArray(), 1);
		}
		catch (Throwable e)
		{
			LogMidlet.log("Lounge.sendDeleteMessage() " + e);
		}
	}

	/**
    * Called when action should be handled
    */
	public final void commandAction(Command c, Displayable s)
	{
		if (c.equals(okCommand)){

			if (!displayableChanged)
			{
				friendList.setText( nameField.getString() );
			}
			else
			{
				lastInput = nameField.getString();
				// recalculate messageLines
				messageLines = bodyFont.wrapText(lastInput, 8 * screenWidth / 10 - 10);
				
			}

		}	else if (c.equals(cancelCommand)) {
			// do nothing
		}

		// return to the previous screen
		Display.getDisplay(midlet).setCurrent(previousScreen);

	}

	public final int filterPixel(int color, int x, int y)
	{
		int tcolor = 0x00000000;
		// Alpha 0x48 is used inside the box and 0xEE on a frame borderX/borderY pixels thick,
		// OR-ed onto the RGB of color.
		int mscolor = 0x48000000;
		if (x <= borderX || y <= borderY || y >= cachedHeight - (borderY+1) || x >= cachedWidth - (borderX+1))
		{ // border
			mscolor = 0xEE000000;
		}

		// apply inner gradient for focused main menu items
		if (cachedTop == commandCount && actionState.focused)
		{
			// The grey level is the mean of the two corner distances as fractions of the diagonal,
			// so it is 127 at the top-left corner and about 63 at the centre (63 + 63) / 2.
			int dist = x*x+y*y;
			int dist2 = (cachedWidth - x)*(cachedWidth-x)+(cachedHeight-y)*(cachedHeight-y);
			int maxdist = cachedWidth*cachedWidth + cachedHeight*cachedHeight;
			int red = 0xFF;
			red = (red*dist2/maxdist+red*dist/maxdist)/2;
			color = (red<<16)+(red<<8)+red;
		}

		tcolor = mscolor | (0x00FFFFFF & color);
		return tcolor;
	}


	private void addSpark(int x, int y, int type, int delay)
	{
		if (gridCells == null)
		{
			gridCells = new int[frameBudget][5];
		}

		gridCells[gridCursor][0] = x;
		gridCells[gridCursor][1] = y;
		gridCells[gridCursor][2] = type;
		gridCells[gridCursor][3] = delay;
		gridCells[gridCursor][4] = frameSkip;

		// The slots form a ring of frameBudget entries. When it is full, the oldest spark is
		// overwritten.
		gridCursor++;
		if (gridCursor == frameBudget)
			gridCursor = 0;
	}

	private void addRating(int glintCountP)
	{
		if (glintCountP <= 0)
			return;

		if (glints == null)
		{
			glints = new int[glintSlots][5];
		}

		// avoid adding too many glints at one time
		if (glintCountP > glintSlots)
			glintCountP = glintSlots;

		for (int i=0; i < glintCountP; i++)
		{
			// Java's % keeps the sign of the dividend, so the jitter is -4..4. The i*3 delay
			// staggers the glints three frames apart.
			glints[gameCount][0] = glintX + ( random.nextInt()%5 );
			glints[gameCount][1] = 0;
			glints[gameCount][2] = i*3;
			glints[gameCount][3] = 3;
			glints[gameCount][4] = 0;
			gameCount++;

			if (gameCount >= glintSlots)
				gameCount = 0;
		}
	}


	private void spawnSparks(int x, int y, int delay, int spread)
	{
		int num = 5;
		for (int i=0; i<num; i++)
			addSpark( x + (random.nextInt()%spread), y + (random.nextInt()%spread), Math.abs(random.nextInt()%2), delay + Math.abs(random.nextInt()%10));
	}


	private void drawSparks(Graphics g)
	{
		int types = 0;

		if (gridCells != null)
		{
			for (int i=0; i<frameBudget; i++)
			{
				if (gridCells[i][4] <= 0)
					continue;
				types++;
				
				// countdown in frames
				if (gridCells[i][3] > 0)
				{
					gridCells[i][3]--;
					continue;
				}

				gridCells[i][4]--;
				drawSpark(g,
					gridCells[i][0], 
					gridCells[i][1], 
					3-(gridCells[i][4] /(frameSkip/4)),  //subspark
					gridCells[i][2]  // types of sparks
					);

			}
		}

		// destroy array if all empty
		if ( types == 0 )
			gridCells = null;
	}

	private void drawSpark(Graphics g, int xPos, int yPos, int subimage, int type)
	{
		xPos += random.nextInt()%2;
		yPos += random.nextInt()%2;
		xPos -= 11;
		yPos -= 11;

		if (subimage == 0 || subimage == 1)
		{
			g.setClip(xPos, yPos, 22, 22);
			g.drawImage(gridImages[type], xPos - 22*(subimage), yPos, Graphics.TOP|Graphics.LEFT);
		}
		else
		{
			xPos += 2;
			yPos -= 1;
			g.setClip(xPos, yPos, 19, 22);
			g.drawImage(gridImages[type], xPos-22*subimage-1, yPos, Graphics.TOP|Graphics.LEFT);
		}
	}


	private void drawGlints(Graphics g)
	{
		if (glints != null)
		{
			// get old clip
			int oldX = g.getClipX();
			int oldY = g.getClipY();
			int oldW = g.getClipWidth();
			int oldH = g.getClipHeight();

			int types = 0;

			for (int i=0; i<glintSlots; i++)
			{
				// A slot first waits out its delay. It is drawn only while x is above 0, so -1
				// marks it as off and a glint at x 0 is never drawn.
				if (glints[i][2] > 0)
				{
					glints[i][2]--;
					types++;
				}
				else if (glints[i][0] > 0)
				{

					// draw
					drawGlintFrame( g, glints[i][0], glints[i][1], i );

					glints[i][1] += glints[i][3];  // move down

					glints[i][3]++; // inertia
					glints[i][0] += glints[i][4]; // move sideways

					// off screen
					if (glints[i][0] > screenWidth)
					{
						glints[i][0] = -1;  // turn off
					}
					else if (glints[i][1] >= glintFloorY)  // bounce on the floor
					{
						badgeShake = doneState;
						glints[i][1] = glintFloorY;
						if (glints[i][3] <= 4)
							glints[i][0] = -1;  // turn off
						else
						{
							// Bouncing reverses the vertical speed and halves it, so 9 becomes -4.
							// Once the speed at the floor is 4 or less, the glint stops.
							glints[i][3] = -(glints[i][3]/2);
							if (glints[i][4] == 0)
								glints[i][4] = random.nextInt()%2; // randomize sideways
						}
					}

					types++;
				}
			}

			// destroy glints
			if ( types == 0 )
				glints = null;
			// The clip is set back to the whole screen, because drawGlintFrame left it set to one
			// frame.
			g.setClip(0, 0, LoungeScreen.screenWidth, LoungeScreen.screenHeight);
		}
	}

	private void drawGlintFrame(Graphics g, int xPos, int yPos, int type)
	{
		int subimage = 0;
		g.setClip(xPos, yPos, frameWidth, frameHeight);
		// The animation cycles through 9 frames: frames 0-2 draw strip cell 1, 3-5 draw cell 2 and
		// 6-8 draw cell 0. Adding the slot index keeps the glints out of step with each other.
		int frame = ( frameCounter2 + type ) % 9;
		if (frame < 3)
			subimage = 1;
		else if (frame < 6)
			subimage = 2;
		g.drawImage(buttonBackIcon, xPos - (frameWidth * subimage), yPos, Graphics.TOP|Graphics.LEFT);
	}

	/**
   * Tint an image with the given color
   */
	private Image tintImage(Image original, int color)
	{
		Image imageGray = null;

		int width = original.getWidth();
		int height = original.getHeight();
		int[] rawPixels = new int[width * height];

		try
		{
			// Retrieve all pixels from the image
			original.getRGB(rawPixels, 0, width, 0, 0, width, height);

			for(int k = 0; k < rawPixels.length; k++)
			{
				int alpha = 0xFF000000 & rawPixels[k];
				// keep the alpha and blend the inverted alpha with the tint color
				rawPixels[k] = alpha | blendColors((0xFF - (alpha >> 24)) << 24 | color, 0x00FFFFFF);
			}

			// Any failure leaves the result null, so callers must handle a null image.
			imageGray = Image.createRGBImage(rawPixels, width, height, true);
		}
		catch (java.lang.Exception e)
		{
		}

		System.gc();

		return imageGray;
	}

	public final void run()
	{
		try 
		{

			loadPercent = 15;
			loadImages();
			layoutSizes();
			createMenuPanels();
			loadPercent = 60;

			Thread.sleep(50);

			friendList = new TextInput(bodyFont, true, true, true);
			// fieldSpacing must be set before the chat panel is sized, because that panel leaves
			// room for the input field below it.
			fieldSpacing = friendList.height;

			// start loading data
			messages = new Vector();			

			listItems = new Vector();
			chatPanel = new ListView(itemGap, boxY + focusRingWidth,boxHeight,contentHeight-fieldSpacing-4-boxY-(2*focusRingWidth), bodyFont, 0);
			chatPanel.setItems(listItems);
			// create background image with gradient
			Image bg = chatPanel.createBackground(0xBC9D8B, 0xC16D3F);
			chatPanel.backgroundImage = bg;


			chatMembers = new Vector();
			chatList = new ListView(itemGap, boxY + focusRingWidth,boxHeight,contentHeight-boxY-(2*focusRingWidth), bodyFont, 0);
			chatList.setItems(chatMembers);
			// create background image with gradient
			Image bgList = chatList.createBackground(0xBC9D8B, 0xC16D3F);
			chatList.backgroundImage = bgList;

			// The action list uses a third of contentHeight2 in whole lines. With 240 and a line
			// height of 14 that is 5 rows, 70 plus padding. It needs chatList to exist already.
			int actRows = (contentHeight2/3)/bodyFont.lineHeight;
			int h = actRows * bodyFont.lineHeight + chatList.paddingY;   // add padding for box
			actionState = new ListView(itemGap, boxY + focusRingWidth,boxHeight,h, bodyFont, 0);
			actionState.setItems(messages);
			// create background image with gradient
			Image bgA = actionState.createBackground(0xBC9D8B, 0xC16D3F);
			actionState.backgroundImage = bgA;

			LeaderRow.font = headerFont;
			LabelItem.font = headerFont;

			LeaderRow.flagSheet = avatarStrip;

			// message panel
			leaderboardRows = new Vector();
			messagePanel = new ListView(marginX, boxY+bodyFont.lineHeight+4+focusRingWidth,screenWidth-(marginX*2),contentHeight2-(bodyFont.lineHeight+4)-(2*focusRingWidth), bodyFont, 1);
			messagePanel.itemGap = 0;  // no gap between items
			messagePanel.setItems(leaderboardRows);
			Image bgM = messagePanel.createBackground(0xBC9D8B, 0xC16D3F);
			messagePanel.backgroundImage = bgM;

			loadPercent = 80;
			Thread.sleep(50);

			// load data
			localPlayer = new Player2();

			localPlayer.flagIndex = 1;

			localPlayer.gameName = connection.getAppId();

			// determine whether locked or not
				localPlayer.locked = isLoaded();
				firstSync = !localPlayer.locked;

			// buddies panel
			buddyList = new ListView(itemGap, boxY + focusRingWidth,boxHeight,contentHeight-boxY-(2*focusRingWidth), bodyFont, 0);
			buddyList.setItems( Player2.players );
			// create background image with gradient
			Image bgB = buddyList.createBackground(0xBC9D8B, 0xC16D3F);
			buddyList.backgroundImage = bgB;

			// check whether the lounge has been set up yet
			if (connection.getLoungeState() != 11)
			{
				// start first connect
				connection.connectToServer(null);

				pendingCount = connection.getProbeState();
				lastUpdateTime = System.currentTimeMillis();
			}
			else
			{
				// sync the profile with the server

				if (localPlayer.locked)
				{
					// send sync
					connection.sendRaw(
						new byte[] {
							-24,
							6, 1
							}, 1);
					// send name
					sendProfileRequest2(localPlayer.alias, false);
				}
				else
				{
					// show notice
					showNotice("JOIN UP", "Press the community button and create a profile to get access to all the features of The Dojo.", false);
				}
				// query servers
				connection.queryServers();
				pendingCount = 2;
			}

		}
		catch (Throwable e)
		{
			LogMidlet.log("Lounge.run() " + e);
		}

		// This still runs after a failure, so the loading screen always ends.
		loadPercent = 100;
		ready = true;
	}

	private void showNotice(String text1, String text2, boolean positive)
	{
		// test if display is blocked (if so, queue notice and leave)
		if (blocked)
		{
			// queue message
			noticeTitles.addElement( text1 );
			inventoryItems.addElement( text2 );
			return;
		}

		// hide menu
		if (activeView != hideState)
			hideMenu();
		
		// dialogTitle receives the body text and dialogText the heading.
		dialogTitle = text2;
		dialogText = text1;
		// fit box height to the wrapped message, up to the maximum
		Vector v = bodyFont.wrapText(text2, buttonX-buttonN.chromeWidth);
		// The box is one line taller than the wrapped text, plus padding, and capped at
		// fullLayoutWidth. For 3 lines of 14 with padding 8 it is 64.
		if ( (v.size()+1) * bodyFont.lineHeight < fullLayoutWidth - buttonN.chromeHeight)
			buttonY = (v.size()+1) * bodyFont.lineHeight + buttonN.chromeHeight;
		else
			buttonY = fullLayoutWidth; // max

		confirmFocus = 0; // default positive
		blocked = true;
		dialogInit = false;
		dialogWide = positive;
		// Keys stay blocked until the opening animation clears this flag.
		coinsLoaded = true;
		dialogFadingOut = false;
		animStart = System.currentTimeMillis();
	}

	private void handleKeyPress(int key, int gameAction)
	{
		// block keypresses during animation
		if (coinsLoaded || dialogFadingOut)
			return;

		// Left and right move the focus only while a two-choice dialog is open. 0 is the positive
		// choice.
		if ((challengePending && localPlayer.gameId >= challengeLevel) || networkEvent == 7 ||  buddyInfoShown || confirmPending)
		{
			if (gameAction == Canvas.LEFT || key == Canvas.KEY_NUM4)
			{
				confirmFocus = 0;
			}
			else if (gameAction == Canvas.RIGHT || key == Canvas.KEY_NUM6)
			{
				confirmFocus = 1;
			}
		}

		if (gameAction == Canvas.DOWN || key == Canvas.KEY_NUM8)
		{
			bodyFont.scroll(false);

		}
		else if (gameAction == Canvas.UP || key == Canvas.KEY_NUM2)
		{
			bodyFont.scroll(true);
		}
		// process SELECT
		else if (gameAction == Canvas.FIRE ||  key == Canvas.KEY_NUM5)
		{
			if (challengePending)
			{
				// positive
				if (confirmFocus == 0 && localPlayer.gameId >= challengeLevel)
				{
					// look up id in message
					int id = ((Integer)messages2.elementAt( 1 + selectedIndex2 * 16 + 0 )).intValue();

					// request player info
					connection.requestInfo(id);
				}
				// dismiss message
				challengePending = false;
			}
			else if (confirmPending)
			{
				if (confirmFocus == 0)
				{
					// clear data stores
					RmsStore.remove("rP", false);
					RmsStore.remove("Uid", true);
					localPlayer = null;
					localPlayer = new Player2();
					localPlayer.locked = false;
                    localPlayer.gameName = connection.getAppId();
                    debugMode = false;
					connection.resetLounge();
					connection.stopProbe();
					connection.connectToServer(null);
					
					changeStage((byte)29);
				}

				// pending is done
				confirmPending = false;
			}
			else if (buddyInfoShown)
			{
				if (confirmFocus == 0)
				{
					try
					{
						Advertising.sendAddView(buddyContact, true);
						lastFrameMs = System.currentTimeMillis();
						backgroundLoaded = true;
					}
					catch (Throwable t)
					{
						
						LogMidlet.log("Menus.keyPressed() add redirect Exception: " + t);
					}
					buddyInfoShown = false;
				}
				else
				{
					buddyInfoShown = false;
				}
			}
			else if (networkEvent == 6 ||
					 networkEvent == 7 ||
					 networkEvent == 9)
			{
				connection.selectHandshakeOption(confirmFocus);
			}
			else if (connection.getLoungeState() == 0)
			{
				// user tapped reconnect
				connection.requestReconnect();
			}

			// Every select closes the current dialog.
			dialogFadingOut = true; // trigger fade out
		}
	}
}
