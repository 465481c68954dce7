package com.altatro.redstar.client.Lounge;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import com.altatro.redstar.client.extra.Renderable;
import com.altatro.redstar.client.ui.Frame;
import com.altatro.redstar.client.ui.TextFont;

// Lounge screen: pointer routing for the menus, lists and dialogs, the tint helper and the layout pass.
public final class LoungeScreen implements Renderable {
	
	GameState gameState;
	Strings strings;
	
	public static TextFont distanceLabelFont;
	public static TextFont bodyFont;
	public static TextFont nameLabelFont;
	public static TextFont titleFont;
	public static TextFont labelFont;
	public static TextFont mediumTextFont;
	
	int helpIndex;
	
	String[] menuItems;
	String[] choiceValues;
	String[] menuInfo;
	String[] detailLines;
	String[] classNames;
	String title;
	
	Image backgroundImage = null;
	Image arrowImage = null;
	Image iconImage;
	Image infoBarImage;
	Image titleImage;
	Image textImage;
	Image rankImage;
	Image ratingImage;
	Image itemListImage;
	Image boxTopImage;
	Image boxMiddleImage;
	Image boxBottomImage;
	Image bannerImage;
	Image badgeImage;
	Image shopImage = null;
	Image separatorImage;
	static Image headerImage = null;
	static Image nextImage = null;
	Image clearImage = null;
	Image advanceImage = null;
	Image helpImage;
	Image[] frameImages = null;
	Image dojoLogoImage;
	Image overlayImage = null;
	static Image[] sharedIcons;
	static Image[] sharedFrames;
	
	int nextAction = 0;
	int contentBottom;
	int visibleRows;
	int scrollOffset = 0;
	
	ChatPanel hoverEntry = null;
	Frame nameBox;
	ChatPanel chatPanel = null;
	ScrollList emptyText = null;
	ScrollList menuPanel = null;
	ScrollList bottomPanel = null;
	Frame summaryBox;
	
	boolean listReady = false;
	boolean active = true;
	boolean hasSelection = false;
	boolean hasMore = false;
	
	Vector messageLines;
	ScrollList focusItem;
	boolean connected = false;
	String errorText;
	Vector errorLines;
	Frame detailBox;
	boolean confirmPending = false;
	Frame dialogBox;
	String dialogText;
	boolean busy2 = false;
	boolean wrapText = false;
	boolean dialogShown = false;
	int selectedButton = 0;
	int slideStartX;
	int slideStartY;
	int dialogMargin;
	int selectedIndex = 0;
	int mode;
	int focusedState = 2;
	int currentFocus = baseMode;
	
	static int listMargin = 10;
	static int panelWidth = 234;
	static int panelX = 3;
	static int titleOffset;
	static int lineSpacing;
	static int choiceHeight;
	static int choiceGap;
	static int choicePadding;
	static int lineGap;
	static int boxLeft;
	static int panelGap = 3;
	static int innerPadding = 2;
	static int topY;
	static int boxHeight;
	
	int boxWidth;
	int infoHeight;
	int detailHeight;
	int detailBoxHeight;
	String[] choiceLabels;
	int choiceWidth;
	int choiceOffset = 0;
	static int slotTop = 118;
	int slotGap = 8;
	Image slotIcon;
	Image[] slotFrames;
	int canvasWidth;
	int canvasHeight;
	int lineHeight;
	int labelGap = 2;
	int optionSpacing = 10;
	int areaHeight;
	int areaWidth;
	int borderX = 3;
	int borderY = 3;
	String[] optionLabels;
	int optionCount;
	int optionWidth;
	Vector extraLines;
	boolean pagedBack;
	Image[] previewImages;
	Image previewImage;
	ScrollList buttonList;
	boolean errorShown = false;
	int errorTimeout;
	boolean alertShown = false;
	boolean busy3 = false;
	boolean isPortrait = true;
	boolean popupShown = false;
	boolean hasHeaderText = false;
	boolean hasFooterText = false;
	boolean centerButtonEnabled = false;
	int buttonGap = 10;
	boolean touchPending = false;
	boolean ignoreNextTouch = false;
	boolean dragActive = false;
	int dragY;
	int dragStartX;
	int dragStartY;
	public static int dragThreshold = 4;
	
	private void selectSlot(int x, int y) {
		int ycoord = slotTop;
		for(int index = 0; index < gameState.groupSlots.length; index++)
		{
			if(y > ycoord && y < ycoord + slotFrames[0].getHeight())
			{
				if(x > 0 && x < slotIcon.getWidth() + slotFrames[0].getWidth() + 4)
				{
					gameState.selectedIndex = index;
				}
			}
			ycoord += slotFrames[0].getHeight() + slotGap;
		}
	}
	
	private void releaseMenuPanel(int x, int y) {
		if(!gameState.inputLocked && menuPanel.items != null && (menuPanel.items.size() != 0 ))
		{
			if (menuPanel.pointerReleased(x, y))
				{
					Object obj;
					if ((obj = menuPanel.items.elementAt(menuPanel.selectedIndex))
							 instanceof ItemEntry) {
						if(((ItemEntry)obj).kind == 1)
						{
							gameState.reload(gameState.pageStart + gameState.pageSize);
						} else if(((ItemEntry)obj).kind == 0)
						{
							pagedBack = true;
							gameState.reload(gameState.pageStart - gameState.pageSize);
						}
					} else if (obj instanceof RankedPlayer)
						gameState.openProfile(((RankedPlayer) obj).name, true);
				}
		}
	}
	
	private void dragMenuPanel(int x, int y) {
		if(!gameState.inputLocked && menuPanel.items != null && (menuPanel.items.size() != 0 ))
		{
			menuPanel.pointerDragged(x, y);
		}
	}
	
	private void pressMenuPanel(int x, int y) {
		if(!gameState.inputLocked && menuPanel.items != null && (menuPanel.items.size() != 0 ))
		{
			menuPanel.pointerPressed(x, y);
		}
	}
	
	private void selectChoice(int x, int y) {
		int bx = canvasWidth - choiceWidth - choicePadding*2;
		int by = contentBottom - choiceOffset;
		if(currentFocus == focusedState)
		{
			if(mode != 5)
			{
				for (int index3 = 0; index3 < choiceLabels.length; index3++) {
					if (x > bx && x < bx + choiceWidth + choicePadding * 2 && y > by
							&& y < by + choiceHeight) {
						selectedIndex = index3;
						return;
					}
					by += choiceHeight + choiceGap;
				}
			}
		}
	}
	
	private void confirmChoice(int x, int y) {
		int bx = canvasWidth - choiceWidth - choicePadding*2;
		int by = contentBottom - choiceOffset;
		if(currentFocus == focusedState)
		{
			if(mode != 5)
			{
				for (int index3 = 0; index3 < choiceLabels.length; index3++) {
					if (x > bx && x < bx + choiceWidth + choicePadding * 2 && y > by
							&& y < by + choiceHeight) {
						selectedIndex = index3;
						gameState.choiceKey(-5, 8);
						return;
					}
					by += choiceHeight + choiceGap;
				}
			}
			gameState.closeChoices();
		}
	}
	
	private void tapDialogOption(int x, int y) {
		
		if(gameState.inputLocked)
			return;
	
		if(messageLines != null)
		{
			gameState.closeMessage();
			return;
		}
		
		int baseY = nameBox.y;
		nameLabelFont.stringWidth(gameState.selectedItem.name);
		
		baseY += labelGap+1;
		
		if(gameState.selectedItem.hotkey != 32)
		{
			String symbol = " " + gameState.keyLabel(gameState.selectedItem.hotkey);
			labelFont.stringWidth(symbol);
		}
		
		baseY += lineHeight;
		baseY += labelGap;
		baseY += labelGap+1;
		
		if(extraLines != null)
		{
			extraLines.size();
			baseY += lineHeight;
			baseY += labelGap;
			baseY += labelGap+1;
		}
		
		baseY += lineHeight/2;
		baseY += lineHeight/2;
		baseY += labelGap;
		baseY += labelGap;
		baseY += labelFont.height;
		
		if (hasMore) {
			return;
		}
		if(listReady)
		{
			if(!active)
			{
				int itemX = optionWidth + 10;
				baseY += optionSpacing/2;
				if(x > canvasWidth/2-itemX/2 + 10 && x < canvasWidth/2-itemX/2 + 10 + labelFont.stringWidth(strings.firstOption) && y >= baseY && y <= baseY + labelFont.height)
				{
					gameState.dialogChoice = 0;
					gameState.dialogKey(-5, 8);
				}
				baseY += labelFont.height;
				if(x > canvasWidth/2-itemX/2 + 10 && x < canvasWidth/2-itemX/2 + 10 + labelFont.stringWidth(strings.secondOption) && y >= baseY && y <= baseY + labelFont.height)
				{
					gameState.dialogChoice = 1;
					gameState.dialogKey(-5, 8);
				}
				baseY += labelFont.height;
				if(x > canvasWidth/2-itemX/2 + 10 && x < canvasWidth/2-itemX/2 + 10 + labelFont.stringWidth(strings.thirdOption) && y >= baseY && y <= baseY + labelFont.height)
				{
					gameState.dialogChoice = 2;
					gameState.dialogKey(-5, 8);
				}
				return;
			}
			if(!chatPanel.contains(x, y))
			{
				int bodyWidth = labelFont.stringWidth(strings.declineLabel) + 10;
				int rowHeight = (labelFont.height > titleFont.height ? labelFont : titleFont).height;
				baseY += optionSpacing/2;
				baseY += chatPanel.margin;
				if(hasSelection)
				{
					baseY += (labelFont.height > titleFont.height ? labelFont : titleFont).height;
				}
				baseY += distanceLabelFont.height;
				if(x > canvasWidth/2-bodyWidth/2 + 10 && x < canvasWidth/2-bodyWidth/2 + 10 + labelFont.stringWidth(strings.acceptLabel) && y >= baseY && y <= baseY + rowHeight)
				{
					gameState.dialogChoice = 0;
					gameState.dialogKey(-5, 8);
				}
				baseY += labelFont.height;
				if(x > canvasWidth/2-bodyWidth/2 + 10 && x < canvasWidth/2-bodyWidth/2 + 10 + labelFont.stringWidth(strings.declineLabel) && y >= baseY && y <= baseY + rowHeight)
				{
					gameState.dialogChoice = 1;
					gameState.dialogKey(-5, 8);
				}
				return;
			}
		} else {
			int itemX = optionWidth + 10;
			baseY += optionSpacing/2;
			for(int index = 0; index < optionCount; index++)
			{
				if(x > canvasWidth/2-itemX/2 + 10 && x < canvasWidth/2-itemX/2 + 10 + labelFont.stringWidth(optionLabels[index]) && y >= baseY && y <= baseY + labelFont.height)
				{
					gameState.dialogChoice = index;
					gameState.dialogKey(-5, 8);
				}
				baseY += labelFont.height;
			}
		}
	}
	
	private void tapDetailPopup(int x, int y) {
	
		if(gameState.detailPopup.messageShown)
		{
			if (x > gameState.detailPopup.frame.x && x <= gameState.detailPopup.frame.x+gameState.detailPopup.frame.width &&
					y > gameState.detailPopup.frame.y && y <= gameState.detailPopup.frame.y+gameState.detailPopup.frame.height)
			{
				gameState.detailPopup.dismiss(false);
			}
			return;
		}
		if(gameState.detailPopup.infoShown && !gameState.detailPopup.locked
				&& x > gameState.detailPopup.frame.x && x <= gameState.detailPopup.frame.x+gameState.detailPopup.frame.width
				&& y > gameState.detailPopup.frame.y && y <= gameState.detailPopup.frame.y+gameState.detailPopup.frame.height)
		{
			gameState.detailPopup.dismiss(true);
			return;
		}
		
		int baseY = gameState.detailPopup.frame.y;
		int baseX = gameState.detailPopup.frame.x;
		
		baseX += 2;
		baseY += labelGap;
		baseY += labelGap+1;
		baseY += bodyFont.height;
		
		if(gameState.detailPopup.item.hotkey != 32)
		{
			String symbol = " " + gameState.keyLabel(gameState.detailPopup.item.hotkey);
			labelFont.stringWidth(symbol);
		}
		
		boolean hasKey = false;
		if(gameState.detailPopup.item.linkIndex != -1)
		{
			hasKey = true;
		}
		if(gameState.detailPopup.item.hotkey != 32)
		{
			hasKey = true;
		}
		if(hasKey)
		{
			baseY += 16 > labelFont.height ? 16 : 8+labelFont.height/2;
		}
		baseY += labelGap;
		baseY += labelGap+1;
		
		System.currentTimeMillis();
		if(!gameState.detailPopup.infoShown && !gameState.detailPopup.locked)
		{
			baseY += labelFont.height*2;
			int nubberX = baseX + titleFont.charWidth('\u001F');
			
			String sameX = strings.yesLabel;
			if(x >= nubberX && x <= labelFont.stringWidth(sameX) + nubberX && y >= baseY && y <= baseY + bodyFont.height)
			{
				gameState.detailPopup.selection = 0;
				gameState.detailPopup.keyPressed(-5, 8);
			}
			baseY += labelFont.height;
			if(x >= nubberX && x <= labelFont.stringWidth(sameX) + nubberX && y >= baseY && y <= baseY + bodyFont.height)
			{
				gameState.detailPopup.selection = 1;
				gameState.detailPopup.keyPressed(-5, 8);
			}
		}
	}
	
	private void pressTextBox(int x, int y) {
		if(!gameState.loading && !confirmPending && !gameState.connecting && !alertShown
				 && !gameState.syncing && !gameState.paused && !gameState.exitPrompt
				 && !popupShown && (!errorShown || gameState.clock.ticks < errorTimeout)
				 && gameState.gameMode != 7 &&
			!gameState.waiting) {
			if(gameState.purchasing)
			{
				return;
			}
			if(gameState.gameMode == 9)
			{
				return;
			}
			if(labelFont.isScrollable())
			{
				labelFont.pointerPressed(x, y);
			}
		}
	}
	
	private void dragTextBox(int x, int y) {
		if(!gameState.loading && !confirmPending && !alertShown
				&& !gameState.connecting && !gameState.paused
				&& !gameState.syncing && !gameState.exitPrompt && !popupShown
				&& (!errorShown || gameState.clock.ticks < errorTimeout)
				&& gameState.gameMode != 7 && !gameState.waiting) {
			if(gameState.purchasing)
			{
				return;
			}
			if(gameState.gameMode == 9)
			{
				return;
			}
			if(labelFont.isScrollable())
			{
				labelFont.pointerDragged(x, y);
			}
		}
	}
	
	private void tapDialogButtons(int x, int y) {
		
		if(!gameState.loading && !alertShown && !confirmPending && !gameState.connecting
				 && !gameState.paused && !gameState.syncing && !gameState.exitPrompt
				 && !popupShown && (!errorShown || gameState.clock.ticks < errorTimeout) &&
				 gameState.gameMode != 7 && !gameState.waiting && !gameState.purchasing)
		{
			if(gameState.gameMode == 9)
			{
				return;
			}
			if(!labelFont.isScrollable() || labelFont.contains(x, y))
			{
				gameState.confirmKey(-5, 8);
			}
			return;
		}
	
		String button1;
		String button2;
		
		if(gameState.exitPrompt)
		{
			button1 = strings.yesLabel;
			button2 = strings.noLabel;
		} else if(!gameState.loading && !gameState.connecting && !alertShown && !gameState.syncing
				&& !gameState.purchasing && !gameState.paused && !gameState.waiting && !errorShown && !popupShown) {
			button1 = gameState.softKeys.leftLabel;
			button2 = gameState.softKeys.rightLabel;
		} else {
			button1 = strings.okLabel;
			button2 = strings.backLabel;
		}
		
		int by = dialogBox.outerY + dialogBox.outerHeight - bodyFont.height;
		if(x >= canvasWidth/2 - titleFont.charWidth('\0') - bodyFont.stringWidth(button1) - buttonGap
				&& x <= canvasWidth/2 && y >= by && y <= by+bodyFont.height)
		{
			selectedButton = 0;
		} else {
			if(x < canvasWidth/2 || x > canvasWidth/2 + titleFont.charWidth('\u0001') + bodyFont.stringWidth(button2) + buttonGap
					|| y < by || y > by+bodyFont.height)
			{
				return;
			}
			selectedButton = 1;
		}
		gameState.confirmKey(-5, 8);
	}
	
	// Returns the ARGB pixel for (x, y): a stronger alpha on the border, and a diagonal
	// grey gradient in place of the colour when the gradient scheme is active.
	public final int tint(int color, int x, int y) {
		int a = 0x48000000;
		
		if(x <= borderX || y <= borderY || y >= areaHeight-(borderY+1) || x >= areaWidth-(borderX+1))
		{
			a = 0xEE000000;
		}
		
		if(gameState.colorScheme == gameState.gradientScheme && focusItem.focused)
		{
			int grad = (255*((areaWidth-x)*(areaWidth-x)+(areaHeight-y)*(areaHeight-y))/(areaWidth*areaWidth + areaHeight*areaHeight)
					+ 255*(x*x+y*y)/(areaWidth*areaWidth + areaHeight*areaHeight)) / 2;
			color = (grad<<16)+(grad<<8)+grad;
		}
		
		a |= (color&0xffffff);
		
		return a;
	}
	
	public final void release() {
		previewImages = null;
		previewImage = null;
		distanceLabelFont = null;
		bodyFont = null;
		nameLabelFont = null;
		titleFont = null;
		gameState = null;
		strings = null;
		backgroundImage = null;
		arrowImage = null;
		infoBarImage = null;
		titleImage = null;
		rankImage = null;
		ratingImage = null;
		itemListImage = null;
		boxTopImage = null;
		boxMiddleImage = null;
		boxBottomImage = null;
		bannerImage = null;
		badgeImage = null;
		shopImage = null;
		separatorImage = null;
		headerImage = null;
		clearImage = null;
		frameImages = null;
		dojoLogoImage = null;
		overlayImage = null;
	}
	
	public final void onPointerPressed2(int x, int y) {
		if (busy2) {
			pressTextBox(x, y);
			return;
		}
		if (connected || gameState.detailPopup.modal || busy3)
			return;
		if (y >= contentBottom) {
			if (x <= canvasWidth / 3 && hasHeaderText)
				return;
			if (x >= 2 * canvasWidth / 3 && hasFooterText)
				return;
			if (centerButtonEnabled)
				return;
		} else {
			if (currentFocus == focusedState) {
				selectChoice(x, y);
				return;
			}
			if (gameState.isListMode(gameState.screenMode)) {
				startListDrag(x, y);
				return;
			}
			touchPending = true;
		}
		switch (gameState.screenMode) {
			case 2 :
			case 36 :
					pressTinyMenu(x, y);
					break;
			case 5 :
					pressMessage(x, y);
					break;
			case 8 :
					pressOverlay(x, y);
					break;
			case 12 :
					pressChatMenu(x, y);
					break;
			case 14 :
					pressClassInfo(x, y);
					break;
			case 26 :
					labelFont.pointerPressed(x, y);
					break;
			case 29 :
					pressSlot(x, y);
					break;
			case 31 :
					pressMenuPanel(x, y);
					break;
			default :
					break;
		}
	}
	
	public final void onPointerReleased(int x, int y) {
		if (busy2) {
			dragTextBox(x, y);
			return;
		}
		if (connected || gameState.detailPopup.modal || busy3)
			return;
		if (y >= contentBottom) {
			if (x <= canvasWidth / 3 && hasHeaderText)
				return;
			if (x >= 2 * canvasWidth / 3 && hasFooterText)
				return;
			if (centerButtonEnabled)
				return;
		} else {
			if (currentFocus == focusedState) {
				selectChoice(x, y);
				return;
			}
			if (gameState.isListMode(gameState.screenMode)) {
				dragList(x, y);
				return;
			}
		}
		switch (gameState.screenMode) {
			case 2 :
			case 36 :
					dragTinyMenu(x, y);
					break;
			case 5 :
					dragMessage(x, y);
					break;
			case 8 :
					dragOverlay(x, y);
					break;
			case 12 :
					dragChatMenu(x, y);
					break;
			case 14 :
					dragClassInfo(x, y);
					break;
			case 26 :
					labelFont.pointerDragged(x, y);
					break;
			case 29 :
					selectSlot(x, y);
					break;
			case 31 :
					dragMenuPanel(x, y);
					break;
			default :
					break;
		}
	}
	
	// Picks the list row under the pointer and remembers where a possible drag started.
	private void startListDrag(int x, int y) {
		if (touchPending)
			ignoreNextTouch = false;
		int numItems;
		
		if(menuItems != null)
		{
			numItems = visibleRows < menuItems.length ? visibleRows : menuItems.length;
		} else {
			numItems = visibleRows;
		}
		
		int displayedItems = numItems*lineSpacing+(numItems-1)*lineGap;
		
		int dy = topY+(boxHeight/2-displayedItems/2+innerPadding);
		if(y > dy && y < dy+displayedItems)
		{
			dragStartX = x;
			dragStartY = y;
			touchPending = true;
			dragY = y;
			dragActive = true;
			
			int itemNumber = (y-dy)/(lineSpacing+lineGap);
			gameState.selectedIndex = scrollOffset+itemNumber;
			return;
		}
		dragActive = false;
	}
	
	private void dragList(int x, int y) {
		if (!ignoreNextTouch && Math.abs(x - dragStartX) <= dragThreshold
				&& Math.abs(y - dragStartY) <= dragThreshold) {
			return;
		}
		if (dragActive)
			ignoreNextTouch = true;
		dragStartX = x;
		dragStartY = y;
	}
	
	public final void layout(int newWidth, int newHeight) {
		
		canvasWidth = GameState.screenWidth;
		canvasHeight = GameState.screenHeight;
		
		isPortrait = canvasWidth < canvasHeight;

		canvasWidth = canvasWidth;
		canvasHeight = canvasHeight;
		
		loadImages();
		
		bodyFont.viewHeight = canvasHeight;
		bodyFont.viewWidth = canvasWidth;
		distanceLabelFont.viewHeight = canvasHeight;
		distanceLabelFont.viewWidth = canvasWidth;
		nameLabelFont.viewHeight = canvasHeight;
		nameLabelFont.viewWidth = canvasWidth;
		titleFont.viewHeight = canvasHeight;
		titleFont.viewWidth = canvasWidth;
		overlayImage = null;
		
		layoutScreen();
		
		summaryBox.setSize(boxWidth, bodyFont.height*5+chatPanel.margin*2+bodyFont.height*2);
		
		nameBox.setSize(boxWidth, infoHeight);

		gameState.detailPopup.frame.setSize(boxWidth, detailHeight);
		
		detailBox.setSize(boxWidth, detailBoxHeight);
		
		dialogBox.setSize(slideStartX, slideStartY);
		
		if (busy2)
			bodyFont.setText(dialogText, dialogBox.x,
					 dialogBox.y, dialogBox.width,
					 dialogBox.height, wrapText);
		
		emptyText.setBounds(panelX,
				topY+panelGap, panelWidth,
				 contentBottom-(titleOffset+4)-topY-2*panelGap);
		emptyText.cache = null;
		
		menuPanel.setBounds(panelX,
				topY+panelGap, panelWidth, contentBottom-topY-2*panelGap);
		menuPanel.cache = null;
		
		int rows = boxHeight/3/bodyFont.height;
		
		int boxHeight_3 = rows*bodyFont.height+menuPanel.padding;
		
		focusItem.setBounds(panelX,
				topY+panelGap, panelWidth, boxHeight_3);
		focusItem.cache = null;

		buttonList.setBounds(boxLeft,
				topY+bodyFont.height+4+panelGap,
				canvasWidth-2*boxLeft,
				boxHeight-(bodyFont.height+4)-2*panelGap);
		buttonList.cache = null;
		
		bottomPanel.setBounds(panelX,
				topY+panelGap, panelWidth, contentBottom-topY-2*panelGap);
		bottomPanel.cache = null;
		
		gameState.reload(gameState.screenMode);
		if(gameState.screenMode == 8){
			overlayImage = null;
		} else if(gameState.screenMode == 26)
		{
			bodyFont.setText(strings.helpPages[helpIndex], 5, topY, canvasWidth-10, contentBottom-topY, false);
		}
		dialogShown = false;
		
		if(gameState.screenMode == 14)
		{
			int offsetY = topY+3+lineSpacing+bodyFont.height*2;
			int width = canvasWidth - 10;
			Vector theText = bodyFont.wrap(classNames[gameState.classIndex], width);
			int maxWidth = 0;
			for(int index = 0; index < theText.size(); index++)
			{
				int stringWidth = bodyFont.stringWidth((String) theText.elementAt(index));
				if(stringWidth > maxWidth)
				{
					maxWidth = stringWidth;
				}
			}
			
			bodyFont.setLines(theText, canvasWidth/2-maxWidth/2, offsetY, width, contentBottom-offsetY, false);
		}
	}
	
}
