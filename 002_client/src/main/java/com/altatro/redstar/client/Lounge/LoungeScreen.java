package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.extra.Renderable;
import com.altatro.redstar.client.ui.Frame;
import com.altatro.redstar.client.ui.ScreenSize;
import com.altatro.redstar.client.ui.TextFont;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class LoungeScreen implements Renderable {

	GameState gameState;
	LoungeResources resources;

	public static TextFont titleFont;   // 9pt font
	public static TextFont bodyFont;    // 18pt font (12pt in landscape)
	public static TextFont labelFont;   // 24pt font (18pt in landscape)
	public static TextFont iconFont;    // icon glyphs

	public static TextFont hintFont;    // 12pt font (9pt in landscape)
	public static TextFont hintFont2;   // left / right arrow glyphs
	int mode;
	int maxItems = 10;
	int currentPage = 1;
	String[] menuLabels;
	String[] menuHints;
	String[] tabLabels;
	String[] optionLabels;
	String[] statusLabels;
	String title;
	Image backgroundImage = null;
	Image arrowImage = null;
	Image adsImage;
	Image bannerImage2;
	Image barImage;
	Image chatterImage;
	Image cornerImage;
	Image coinImage;
	Image arrowImage2;
	Image buyCoinsImage;
	Image bannerImage;
	Image badgeImage;
	Image dotImage;
	Image badgeImage2;
	Image imageDisabled = null;
	Image emptyImage;
	static Image iconStrip = null;
	static Image badgeImage3 = null;
	Image dojoLogoImage = null;
	Image dojoLogoBigImage = null;
	Image overlayImage;
	Image[] avatarImages = null;
	Image imageShade;
	Image popupImage = null;
	static Image[] buttonImages;
	static Image[] arrowImages;
	int selectedIndex = 0;
	int contentBottom;
	int visibleRows;
	int scrollOffset = 0;
	int visibleRows2 = 8;
	ChatPanel chatPanel = null;
	Frame menuFrame;
	ChatPanel playerPanel = null;
	ScrollList friendList = null;
	ScrollList inboxList = null;
	ScrollList rankingList = null;
	Frame dialogFrame;
	Vector messages = null;
	boolean messagesLoaded = false;
	Vector players;
	int playerOffset = 0;
	int maxPlayers = 30;
	boolean loading = false;
	boolean refreshPending = false;
	boolean firstShow = true;
	boolean dialogOpen = false;
	String statusText;
	boolean showProfile = false;
	boolean showInbox = false;
	boolean showRankings = false;
	boolean showShop = false;
	boolean showTournament = false;
	Vector tournaments = null;
	boolean canGoBack = true;
	String[] tabNames;
	Vector chatLines;
	byte chatState = 0;
	ScrollList chatList;
	Vector onlinePlayers = null;
	boolean onlineLoaded = false;
	int onlinePageSize = 20;
	int onlineOffset = 0;
	Vector pendingRequests = new Vector();
	long lastPollTime = 0L;
	long pollInterval = 5000L;
	int requestCount = 0;
	int requestIndex = 0;
	int chatPageSize = 20;
	int chatOffset = 0;
	int chatIndex = 0;
	long lastChatTime = 0L;
	long chatInterval = 5000L;
	boolean chatLoaded = false;
	boolean chatPending = false;
	String chatInput;
	Vector shopItems;
	Vector shopCategories;
	Frame shopFrame;
	Image[] digigoodImages;
	static int[] itemPrices;
	byte[] itemTypes;
	String[] itemNames;
	String[] itemDescriptions;
	String[] itemIds;
	boolean shopLoaded = false;
	Frame profileFrame;
	String profileName;
	String profileStatus;
	Vector buddies = new Vector();
	Vector buddyRequests = new Vector();
	boolean buddiesLoaded = false;
	boolean requestsLoaded = false;
	boolean editing = false;
	int editIndex = 0;
	boolean editChanged = false;
	boolean saving = false;
	int slideStartX;
	int slideStartY;
	int slideSpeed;
	long animationDelay = 500L;
	long animationStart;
	int animationFrame = 0;
	int animationStep;
	int stateIdle = 0;
	int stateOpening = 1;
	int stateOpen = 2;
	int stateClosing = 3;
	int slideState = stateIdle;
	long lastFrameTime = 0L;
	long frameDelay = 100L;
	static int tickStartAlt = 0;
	static int tickStart = 0;
	static int cursorBase = 0;
	static int blinkPeriod = 10;
	static int busy = 10;
	static int panelWidth = 234;
	static int columnCount = 3;
	static int clipInset = 3;
	static int cursorX;
	static int itemWidth;
	static int itemHeight;
	static int lineHeight;
	static int contentTop;
	static int pageIndex;
	static int cursorIndex;
	static int lineGap;
	int margin = 5;
	static int leftInset;
	static int boxLeft;
	static int boxPadding = 3;
	static int innerMargin = 2;
	static int innerPadding = 2;
	static int topY;
	static int boxHeight;
	int itemOffset;
	int scrollThumbWidth;
	int lineHeight2;
	int targetX;
	int targetY;
	int columnCount3;
	int cellPadding;
	boolean scrolling = false;
	String[] wrappedLines;
	int wrappedLineCount;
	int wrappedOffset = 0;
	int dialogWidth = 220;
	int dialogHeight = 90;
	int dialogPadX;
	int dialogPadY;
	static int inset = 5;
	static int leftOffset = 15;
	static int headerHeight = 15;
	static int footerHeight = 15;
	static int buttonHeight = 35;
	static int buttonWidth = 118;
	int cellSpacing = 8;
	Image background;
	Image activeRowImage;
	Image inactiveRowImage;
	Image[] menuImages;
	static int menuSelection = 0;
	int menuScroll = 0;
	int screenWidth;
	int screenHeight;
	int tileSize;
	int tileGap = 2;
	int maxParticles = 50;
	int particleCount = 9;
	int[][] particles;
	int particleTick = 0;
	private Image[] particleImages = new Image[3];
	int barSegments;
	int barMax = 10;
	int barStep = 2;
	int barValue;
	int barTarget;
	int starCount = 3;
	int maxStars = 3;
	int starIndex = 0;
	Random random = new Random();
	String[] tips;
	int tipIndex;
	int tipCount;
	Vector games;
	Vector gameIds;
	String selectedGame;
	boolean gamesLoaded;
	boolean gamePending = false;
	boolean tournamentPending = false;
	int tournamentIndex = 0;
	boolean tournamentLoaded = false;
	Vector rankings;
	Vector rankingNames;
	int rankingOffset;
	boolean rankingsLoaded = false;
	int selectedRank = -1;
	String rankingTitle = null;
	int rankingCount;
	int messageOffset = 0;
	int messageLimit = 25;
	boolean messageRead;
	boolean messageSending;
	Vector inboxMessages;
	int[] messageIds;
	int[] messageFlags;
	Image[] flagImages;
	Image avatarImage;
	String recipient;
	int recipientId;
	String messageText;
	ScrollList messageList;
	Vector searchResults;
	Vector searchHistory;
	int searchIndex;
	String searchText;
	char lastKey;
	boolean keyRepeat = false;
	int keyCode;
	int keyRepeatCount;
	boolean keyHeld = false;
	byte inputMode = 0;
	boolean inputActive = false;
	boolean isPortrait = true;
	boolean paused = false;
	static String loginName;
	static String loginToken;
	int colorIndex = 0;
	int primaryColor = 10616841;
	int secondaryColor = 1847859;
	Vector notifications;
	int notificationIndex = 0;
	boolean notificationShown = false;
	boolean alertShown = false;
	boolean exitConfirm = false;
	boolean logoutConfirm = false;
	int alertDuration = 10;
	boolean menuOpen = false;
	boolean popupOpen = false;
	boolean helpOpen = false;
	boolean aboutOpen = false;
	int pointerX;
	int pointerY;
	int pointerStart;
	public static int tabCount = 4;

	public LoungeScreen(GameState gameState) {

		this.gameState = gameState;
		this.resources = gameState.resources;

		screenWidth = GameState.screenWidth;
		screenHeight = GameState.screenHeight;
		isPortrait = screenWidth < screenHeight;

		LeaderboardRow.game = this;
		ScrollList.config = this;
	}

	final void layoutScreen() {
		if (isPortrait) {
			lineGap = 3;
			margin = 5;
			leftInset = 5;
			boxLeft = 3;
		} else {
			lineGap = 3;
			boxLeft = 2;
			leftInset = 2;
			margin = 2;
		}
		dialogPadX = 3;
		dialogPadY = 3;
		if (screenHeight <= 290) {
			cellSpacing = 3;
			buttonWidth = 112;
		}
		if (isPortrait) {
			inset = 5;
			leftOffset = 15;
			headerHeight = 15;
			footerHeight = 15;
			buttonHeight = 35;
			buttonWidth = 118;
		} else {
			inset = 5;
			leftOffset = 12;
			headerHeight = 10;
			footerHeight = 10;
			buttonHeight = 27;
			buttonWidth = 85;
		}
		columnCount = boxLeft * 2;
		panelWidth = screenWidth - boxLeft * 4;
		contentBottom = screenHeight - bodyFont.height;
		topY = headerHeight * 2 + dojoLogoImage.getHeight();
		boxHeight = contentBottom - topY;
		cursorX = topY - bodyFont.height;
		clipInset = margin + dojoLogoImage.getWidth();
		itemWidth = screenWidth - 2 * boxLeft - innerMargin * 2;
		lineHeight = 31;
		contentTop = 6 + bodyFont.height;
		pageIndex = 2;
		cursorIndex = 5;
		itemOffset = innerMargin * 5;
		scrollThumbWidth = innerMargin * 4;
		lineHeight2 = chatPanel.rowHeight > hintFont2.height ? chatPanel.rowHeight
				: hintFont2.height;
		visibleRows2 = (boxHeight - arrowImage.getHeight())
				/ (lineHeight2 + lineGap);
		lineHeight = cornerImage.getHeight();
		barSegments = (activeRowImage.getWidth() - inset * 2 - iconFont
				.charWidth('\u000B'))
				- iconFont.charWidth('\r');
		barSegments = barSegments / iconFont.charWidth('\f');
		visibleRows = (boxHeight - innerPadding * 2) / (lineHeight + lineGap);
		dialogWidth = screenWidth - dialogPadX * 4;
		dialogHeight = screenHeight / 3 - dialogPadY * 4;
		if (isPortrait) {
			slideStartX = 200;
			slideStartY = 150;
			slideSpeed = 240;

			targetX = 170;
			targetY = 230;

			columnCount3 = 140;
			cellPadding = 170;
		} else {
			slideStartX = 160;
			slideStartY = 150;
			slideSpeed = 195;

			targetX = 160;
			targetY = 180;

			columnCount3 = 140;
			cellPadding = 120;
		}

		gameState.centerX = screenWidth / 2;
		gameState.headerBottom = buttonHeight + labelFont.height;

		tileSize = isPortrait ? 32 : 24;
	}

	static Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Exception ex) {
		}
		return image;
	}

	final void loadImages() {

		imageShade = loadImage(isPortrait ? "/Lounge/tournamentSplash.png"
				: "/Lounge/landscape/tournamentSplash.png");

		dialogWidth = imageShade.getWidth();
		dialogHeight = imageShade.getHeight();

		loadFonts();

		dojoLogoBigImage = loadImage(isPortrait ? "/Lounge/dojoLogoBig.png"
				: "/Lounge/landscape/dojoLogoBig.png");

		gameState.loadProgress = 30;
		Image image = loadImage("/Lounge/star_stencil.png");
		particleImages[1] = tintImage(image, 4623550);
		particleImages[0] = tintImage(image, 13057084);

		badgeImage3 = loadImage("/Lounge/rank.png");
		iconStrip = loadImage("/Lounge/flags.png");

		buttonImages = new Image[4];
		buttonImages[1] = loadImage("/Lounge/ponline.png");
		buttonImages[0] = loadImage("/Lounge/poffline.png");
		buttonImages[2] = loadImage("/Lounge/pplaying.png");
		buttonImages[3] = loadImage("/Lounge/pbpending.png");
		arrowImages = new Image[4];
		arrowImages[1] = loadImage(isPortrait ? "/Lounge/profileonline.png"
				: "/Lounge/landscape/profileonline.png");
		arrowImages[0] = loadImage(isPortrait ? "/Lounge/profileoffline.png"
				: "/Lounge/landscape/profileoffline.png");
		arrowImages[2] = loadImage(isPortrait ? "/Lounge/profileingame.png"
				: "/Lounge/landscape/profileingame.png");
		arrowImages[3] = arrowImages[0];

		String imagePrefix = "/Lounge/";

		dojoLogoImage = loadImage(imagePrefix + "dojoLogo.png");

		imageDisabled = loadImage(imagePrefix + "rankings.png");

		emptyImage = loadImage(imagePrefix + "tagline.png");

		adsImage = loadImage(imagePrefix + "ads.png");

		coinImage = loadImage(imagePrefix + "tournament.png");

		chatterImage = loadImage(imagePrefix + "chatter.png");

		cornerImage = loadImage(imagePrefix + "players.png");

		barImage = loadImage(imagePrefix + "icon_profile.png");

		dotImage = loadImage(imagePrefix + "inbox.png");

		loadImage(imagePrefix + "sendSMS.png");

		bannerImage2 = loadImage(imagePrefix + "icon_games.png");

		bannerImage = loadImage(imagePrefix + "shop.png");

		badgeImage = loadImage(imagePrefix + "tellfriend.png");

		buyCoinsImage = loadImage(imagePrefix + "buycoins.png");

		arrowImage2 = loadImage(imagePrefix + "icon_special.png");

		gameState.loadProgress = 40;

		badgeImage2 = loadImage(imagePrefix + "stats.png");

		digigoodImages = new Image[3];

		digigoodImages[0] = loadImage(imagePrefix + "digigood_Low.png");
		digigoodImages[1] = loadImage(imagePrefix + "digigood_Mid.png");
		digigoodImages[2] = loadImage(imagePrefix + "digigood_Hi.png");

		backgroundImage = loadImage(isPortrait ? "/Lounge/coins.png"
				: "/Lounge/landscape/coins.png");

		gameState.loadProgress = 50;

		System.gc();

		background = loadImage(isPortrait ? "/Lounge/bg_top.png"
				: "/Lounge/landscape/bg_top.png");

		activeRowImage = loadImage(isPortrait ? "/Lounge/menuitem_left.png"
				: "/Lounge/landscape/menuitem_left.png");

		inactiveRowImage = loadImage(isPortrait ? "/Lounge/menuitem_left_sel.png"
				: "/Lounge/landscape/menuitem_left_sel.png");

		menuImages = new Image[3];

		menuImages[0] = loadImage((isPortrait ? "/menu_"
				: "/landscape/menu_") + gameState.gameInfo.getName() + ".png");

		menuImages[1] = loadImage(isPortrait ? "/Lounge/menu_mydojo.png"
				: "/Lounge/landscape/menu_mydojo.png");

		menuImages[2] = loadImage(isPortrait ? "/Lounge/menu_community.png"
				: "/Lounge/landscape/menu_community.png");
	}

	private void loadFonts() {

		int fontIndex = 0;

		try {
			String fontPrefix = "/Lounge/";

			arrowImage = loadImage(isPortrait ? "/Lounge/updownarrows.png"
					: "/Lounge/landscape/updownarrows.png");

			String chars1 = "_!@#$%&*(),.;:?\u201d'"
				
				+ "0123456789"
				+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
				+ "abcdefghijklmnopqrstuvwxyz"
				+ "/\\=\u00C6\u00E6\u00DF\u00D8\u00F8\u00C7\u00E7\u20AC";

			short[] accentScans1 = new short[] {
					0, 3,
					5, 7,
					10, 13,
			};

			short[] charOffsets1 = new short[] { 0, 4, 7, 15, 21, 26, 34, 41,
					45, 48, 51, 53, 55, 58, 60, 64, 68, 70, 75, 79, 85, 90, 95,
					100, 106, 110, 115, 121, 126, 130, 135, 141, 145, 150, 156,
					161, 162, 165, 170, 173, 181, 187, 194, 199, 206, 211, 216,
					221, 227, 233, 241, 247, 252, 258, 262, 267, 271, 277, 282,
					285, 290, 295, 297, 300, 305, 307, 314, 319, 324, 330, 335,
					338, 341, 344, 349, 354, 360, 365, 369, 374, 378, 382, 388,
					396, 404, 409, 416, 422, 428, 433, };
			int[] valueChart = new int[] {

					-1, 1, };

			fontIndex = 1;
			titleFont = new TextFont(loadImage(fontPrefix
					+ "font9pt_antialias.png"), loadImage(fontPrefix
					+ "9pt_accents.png"), arrowImage, chars1, charOffsets1,
					accentScans1, 1, 4, screenWidth, screenHeight);
			
			
			titleFont.charSpacing = valueChart [0];
			titleFont.lineSpacing = valueChart [1];


		} catch (Throwable ex) {
		}

		if(isPortrait){
			try {

				String prefix = "/Lounge/";

				int[] valueChart = new int[] {
						0, 4, };

				short[] accentScans = new short[] {
						0, 6,
						11, 15,
						20, 26,
				};

				short[] yOffsets = new short[] { 0, 9, 13, 28, 39, 48, 63,
						77, 84, 89, 94, 98, 102, 107, 111, 119, 126, 130, 140,
						149, 159, 167, 178, 187, 197, 206, 216, 225, 234, 244,
						253, 263, 272, 278, 288, 297, 300, 307, 315, 320, 334,
						343, 354, 364, 374, 380, 387, 393, 402, 411, 424, 432,
						441, 449, 456, 464, 479, 488, 498, 505, };

				String chars5 = "_!@#$%&*(),.;:?\u201d'"
						+ "0123456789" + "abcdefghijklmnopqrstuvwxyz"
						+ "/\\\u00E6\u00DF\u00F8\u00E7\u20AC";

				fontIndex = 0;

				bodyFont = new TextFont(loadImage(prefix
						+ "font18pt_antialias.png"), loadImage(prefix
						+ "18pt_accents.png"), arrowImage,

				chars5, yOffsets, accentScans, 0, 5, screenWidth, screenHeight);

				bodyFont.padding = 2;

				bodyFont.charSpacing = valueChart[0];
				bodyFont.lineSpacing = valueChart[1];
			} catch (Throwable ex) {
			}
		}

		try {

			String fontPrefix = isPortrait ? "/Lounge/" : "/Lounge/";

			if(isPortrait){
			fontIndex = 0;

			short[] accentScans1 = new short[] {
					0, 8,
					14, 20,
					28, 38,
			};

			String chars1 = "!#$&:?-\"\u2019.0123456789abcdefghijklmnopqrstuvwxyz\u00E6\u00DF\u00F8\u00E7\u20AC";

			short[] charOffsets1 = new short[] { 0, 8, 23, 35, 52, 58, 68, 76,
					85, 91, 97, 110, 122, 135, 147, 161, 173, 186, 198, 211,
					224, 235, 248, 259, 272, 284, 293, 305, 317, 323, 329, 342,
					348, 367, 379, 391, 404, 417, 427, 436, 445, 458, 470, 489,
					501, 514, 525, 544, 555, 568, 578 };

			int[] valueChart = new int[] {

			0, 5, };

			labelFont = new TextFont(loadImage(fontPrefix
					+ "24point_antialias.png"), loadImage(fontPrefix
					+ "24pt_accents.png"), arrowImage,

			chars1, charOffsets1, accentScans1, 0, 10, screenWidth,
					screenHeight);
			labelFont.padding = 2;
			labelFont.charSpacing = valueChart[0];
			labelFont.lineSpacing = valueChart[1];
			}else{

			String chars5 = "_!@#$%&*(),.;:?\u201d'"
					+ "0123456789abcdefghijklmnopqrstuvwxyz"
					+ "/\\\u00E6\u00DF\u00F8\u00E7\u20AC";

			short[] accentScans = new short[] {
					0, 6,
					11, 15,
					20, 26,
			};

			short[] yOffsets = new short[] { 0, 9, 13, 28, 39, 48, 63, 77, 84,
					89, 94, 98, 102, 107, 111, 119, 126, 130, 140, 149, 159,
					167, 178, 187, 197, 206, 216, 225, 234, 244, 253, 263, 272,
					278, 288, 297, 300, 307, 315, 320, 334, 343, 354, 364, 374,
					380, 387, 393, 402, 411, 424, 432, 441, 449, 456, 464, 479,
					488, 498, 505, };

			int[] valueChart = new int[] {
					0, 4, };

			fontIndex = 0;

			labelFont = new TextFont(loadImage(fontPrefix
					+ "font18pt_antialias.png"), loadImage(fontPrefix
					+ "18pt_accents.png"), arrowImage,

			chars5, yOffsets, accentScans, 0, 5, screenWidth, screenHeight);
			labelFont.padding = 2;
			labelFont.charSpacing = valueChart[0];
			labelFont.lineSpacing = valueChart[1];

			}

		} catch (Throwable ex) {

		}

		try {

			// one character per icon glyph
			String accentScans1 =

			""
					+ (char) 17
					+ (char) 11
					+ (char) 12
					+ (char) 13
					+ (char) 5
					+ (char) 6
					+ (char) 7
					+ (char) 8
					+ (char) 9
					+ (char) 10
					+ (char) 30
					+ (char) 31;

			String fontPrefix = "/Lounge/";

			short[] accentScans = new short[] { 0, 23, 27, 33, 37, 41, 47, 51, 55,
					61, 65, 79, };
			short[] accentOffsets = null;

			iconFont = new TextFont(loadImage(fontPrefix + "iconFont.png"),
					null, arrowImage,

					accentScans1,

					accentScans, accentOffsets, 0, 1, screenWidth, screenHeight);

			new ScreenSize(screenWidth, screenHeight);

		} catch (Exception ex) {
		}

		try {
			String accentScans1 =

			""
					+ (char) 0
					+ (char) 1
					+ (char) 2
					+ (char) 4;

			String fontPrefix = isPortrait ? "/Lounge/" : "/Lounge/landscape/";

			short[] accentOffsets;
			if (isPortrait) {
				accentOffsets = new short[] { 0, 21, 42, 63, };
			} else {
				accentOffsets = new short[] { 0, 10, 21, 31, };
			}
			short[] accentScans = null;

			hintFont2 = new TextFont(loadImage(fontPrefix + "leftRight.png"),
					null, arrowImage,

					accentScans1,

					accentOffsets, accentScans, 0, 1, screenWidth, screenHeight);

		} catch (Exception ex) {
		}

		String charset2 = "_!@#$%&*(),.;:?\"\'";
		try {
			String fontPrefix = isPortrait ? "/Lounge/" : "/Lounge/";

			short[] xOffsets2 = new short[] {
					0, 4, 7, 11, 15, 19 };

			int[] valueChart = new int[] {
					0, 3 };

			short[] yOffsets0 = new short[] {
					0, 5, 9, 20, 27, 33, 43, 53, 58, 62, 65, 68, 70, 73, 76,
					81, 85, 89, 96, 102, 109, 115, 122, 128, 135, 141, 148,
					154, 162, 169, 177, 185, 191, 197, 206, 214, 217, 222, 229,
					234, 245, 254, 263, 270, 279, 286, 292, 299, 307, 315, 326,
					333, 340, 347, 353, 360, 366, 373, 379, 383, 390, 397, 400,
					405, 411, 414, 424, 431, 438, 445, 452, 456, 461, 466, 472,
					478, 487, 492, 498, 504, 508, 512, 520, 530, 540, 546, 555,
					562, 570, 575,

			};
			String chars1 = charset2
					+ "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz/\\=\u00C6\u00E6\u00DF\u00D8\u00F8\u00C7\u00E7\u20AC";

			hintFont = new TextFont(
					loadImage(fontPrefix + "font12pt_antialias.png"),
					loadImage(fontPrefix + "12pt_accents.png"), arrowImage,
					chars1, yOffsets0, xOffsets2, fontIndex, 4, screenWidth,
					screenHeight);
			hintFont.charSpacing = valueChart[0];
			hintFont.lineSpacing = valueChart[1];

			// landscape uses the smaller fonts in place of the larger ones
			if (!isPortrait) {
				bodyFont = hintFont;
				hintFont = titleFont;
			}

		} catch (Throwable ex) {
			System.out.println("PROBLEM LOADING MEDIUM FONT BOLD");
			ex.printStackTrace();
		}

	}

}
