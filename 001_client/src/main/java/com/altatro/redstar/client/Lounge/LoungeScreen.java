package com.altatro.redstar.client.Lounge;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.core.multiplayer.ServerInfo;
import com.altatro.redstar.client.extra.PixelFilter;
import com.altatro.redstar.client.extra.LogMidlet;
import com.altatro.redstar.client.extra.RmsStore;
import com.altatro.redstar.client.ui.AnimatedText;
import com.altatro.redstar.client.ui.Font2;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import com.altatro.Math.FixedPoint;
import com.altatro.redstar.client.ui.TextPanel;
import com.altatro.redstar.client.extra.ImageFilter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Lounge screen: holds the menu, chat, profile and shop state of the community lounge.
/**
 * Lounge front end: changeStage moves between numbered screens and fills the row arrays
 * (fieldNames, itemDescs, actionCodes, avatarImages) that the active screen lists.
 *
 * Lounge front end: draws each lounge screen and routes key presses by the current state byte. In
 * the key handlers, game actions 1, 6, 2, 5 and 8 are the MIDP Canvas UP, DOWN, LEFT, RIGHT and
 * FIRE values, and keys 50, 52, 53, 54 and 56 are the digit keys '2', '4', '5', '6' and '8'.
 *
 * Key handling for the lounge screens: invites, challenges, leaderboards, tournaments, the message
 * inbox and the player popup.
 *
 * Key handling and network requests for the lounge screens. The byte `state` selects the screen,
 * and `changeStage` switches between them. This class is also the `CommandListener` for the invite
 * form it builds.
 *
 * Lounge screen that exchanges chat, buddy, profile and challenge packets over Connection.
 * processPackets dispatches each incoming packet by its first byte.
 */
public final class LoungeScreen implements CommandListener, com.altatro.redstar.client.extra.PixelFilter, Runnable {

    MIDlet midlet;
    public static boolean soundEnabled = true;
    public static boolean sfxOn = true;
    com.altatro.redstar.client.core.multiplayer.ServerInfo[] boards;
    com.altatro.redstar.client.core.multiplayer.NetworkManager connection;
    int pendingCount;
    int networkEvent;
    int pageIndex;
    int counter;
    long lastUpdateTime = 0;
    /**
     * 15000 ms is 15 seconds.
     */
    int timeoutMs = 15000;
    boolean busy = false;
    Random random;
    long nextFrameTime;
    long startTime;
    /**
     * This is static, so the count is shared across all LoungeScreen objects.
     */
    static int instanceCount = 0;
    /**
     * These fonts are static, so all instances share them. layoutSizes reads bodyFont.height, so
     * bodyFont must be set before layout.
     */
    public static com.altatro.redstar.client.ui.Font2 headerFont;
    public static com.altatro.redstar.client.ui.Font2 bodyFont;
    public static com.altatro.redstar.client.ui.Font2 titleFont;
    public static com.altatro.redstar.client.ui.Font2 iconFont;
    com.altatro.redstar.client.ui.AnimatedText menuRenderer;
    String[] mainMenuItems;
    /**
     * Parallel to `mainMenuItems`: entry i is the small second line under item i, so "MORE" (index
     * 6) shows "GAMES". Both arrays must keep the same length, 8.
     */
    String[] mainMenuHints;
    String[] profileMenuItems;
    String[] menuItems;
    String[] labels;
    String backLabel;
    String bannerText;
    String subtitle;
    String createLabel;
    String bottomText;
    String commandRightAlt;
    String commandRight;
    String hintText;
    String sendLabel;
    String deleteLabel;
    String dialogBody;
    String closeLabel;
    String commandMiddle;
    String detailsLabel;
    Image buttonBackIcon;
    Image buttonUpdateIcon;
    Image arrowsImage;
    Image btnMidImage;
    Image avatarImage;
    Image btnStartImage;
    Image bottomEdge;
    Image chatIcon;
    Image inboxIcon;
    Image menuTop;
    Image menuBottom;
    Image playIcon;
    Image chatIcon2;
    Image gamesIcon;
    Image menuIcon;
    Image buddiesIcon;
    Image bannerImage;
    Image arrowImage;
    Image checkImage;
    Image closeIcon;
    Image helpIcon;
    Image optionIcon;
    Image aboutIcon;
    Image smallTournyIcon;
    Image emptyIcon;
    Image backgroundImage;
    Image bannerHigh;
    Image cursorImage;
    Image greyTransparent;
    Image backing;
    Image avatarStrip;
    Image avatars;
    Image badgeImage;
    Image introImage;
    Image[] iconFrames;
    Image[] avatarFrames;
    Image[] badgeFrames;
    Image[] avatarImages;
    Advertising activeMenu;
    boolean buddyInfoShown;
    String buddyName;
    String buddyId;
    String buddyContact;
    static long introDelay = 0L;
    long introStartTime;
    Image actionImage;
    Vector chatLines;
    String chatText;
    /**
     * These are static and written by the constructor. layoutSizes reads them for every derived
     * size.
     */
    static int screenWidth;
    static int screenHeight;
    int columns;
    int lastSelected;
    int animSteps;
    int animTotal;
    int padding;
    int animX;
    int animY;
	/** Current screen stage. */
    byte state;
    // menu titles
    String[] screenTitles;
    byte[] actionCodes;
    String[] fieldNames;
    String[] itemDescs;
	/** Index of the highlighted entry in the tournament / menu list screens. */
    int selectedIndex;
	/** Focused button in the player and challenge popups. */
    int buttonFocus;
    int contentHeight;
    int visibleRows;
    int scrollOffset;
//friend list stuff
    TextInput friendList;
    /**
     * Static, so every instance shares one message list; `clearAllLists` and `addChatMessage` act on
     * that shared vector.
     */
    static Vector listItems = null;
    ListView chatPanel;
    Vector chatMembers;
    ListView chatList;
    int lobbyRoomId;
    int chatRoomId;
    int maxDepth;
    int currentRoomId;
    boolean menuOpen;
    ListView buddyList;
    Player2 selectedPlayer;
    String profileName;
    boolean autoAccept;
    boolean hasBuddies;
    boolean boxBuilt;
    com.altatro.redstar.client.ui.TextPanel dialogBox;
    boolean choosingBuddy;
    TextInput buddyInput;
    boolean chatOpen;
    String buddyName2;
    boolean sendingRequest;
    com.altatro.redstar.client.ui.TextPanel popupBox;
    boolean buddyOnline;
    Vector buddyOptions;
    boolean chatEnabled;
    boolean flashing;
    boolean editing;
    boolean awaitingLogin;
    boolean accountDone;
    boolean accountCreated;
    boolean createMode;
    boolean connecting;
    String[] nameOptions;
    Vector errorLines;
    int fontHeight;
    int lineHeight;
    int extra1Rows;
    int barValue;
    int barCapacity;
    /**
     * The constructor sets both minimums to 3 characters.
     */
    int minNameLength;
    int minPasswordLength;
    boolean canSubmit;
    String savedName;
    String savedPassword;
    String savedEmail;
    String savedCity;
    byte savedGender;
    public byte savedAge;
    ListView actionState;
    ChatMessage selectedAction;
    Vector challengeItems;
    Vector messages;
    boolean blink;
    com.altatro.redstar.client.ui.TextPanel menuPanel;
    int lineX;
    int cursorY;
    int dragOffset;
    int currentMenu;
    int hideState;
    int gridColumns;
    int gridRows;
    int gridSpan;
    int activeView;
    long lastTapTime;
    long phaseDuration;
    com.altatro.redstar.client.ui.TextPanel challengeDialog;
	// ── Challenge state ──────────────────────────────────────────────────────
    Player2 challengeTarget;
    boolean challengeActive;
    boolean challengeAccepted;
    boolean challengeAccepted2;
    boolean challengeInitSent;
    boolean challengeOutgoing;
    com.altatro.redstar.client.core.multiplayer.ServerInfo activeMpItem;
    int activeIndex;
    boolean challengeAborted;
    boolean declined;
    boolean timedOut;
    long alertTimeMs;
    /**
     * The constructor sets this to 30000 ms, which is 30 seconds.
     */
    long idleLimit;
    boolean allowGroup;
    byte challengeType;
    static int frameCounter = 0;
    static int scrollBase = 0;
    static int errorCount = 0;
    static int minPadding = 10;
    static int arrowPeriod = 10;
    static int boxHeight = 234;
    static int itemGap = 3;
    static int labelGap = 3;
    static int bottomMargin;
    static int arrowBaseX;
    static int fieldSpacing;
    static int rowHeight;
    static int rowSpacing = 3;
// frame variables
    static int marginX = 2;
    static int borderInset = 2;
    int cornerX;
    int cornerY;
    static int focusRingWidth = 3;
    static int contentMarginX = 2;
    static int contentMarginY = 2;
    static int boxY;
    static int contentHeight2;
    int leftColumnX;
    int mapY;
    int centerY;
    int menuTopY;
    int menuBottomY;
    boolean closing;
    byte dialogStep;
    boolean firstSync;
    static boolean debugMode = false;
    boolean confirmPending;
    public Player2 localPlayer;
    int dialogState;
    boolean tournamentMode;
    Vector messages2;
    Vector chatLines2;
    int entryCount;
    int selectedIndex2;
    int chatRowCount;
    int listOffset;
    /**
     * The constructor sets this to 25 characters.
     */
    int pageSize;
    boolean hasBuyIn;
    boolean inputVisible;
    Vector avatarNames;
    int[] avatarIndex;
    int[] avatarState;
    Image[] avatarImageCache;
    Image currentImage;
    String pendingImageKey;
    // 1 while the image downloads, 2 once it is loaded
    int imageState;
    String imageName;
    ListView messagePanel;
    Vector leaderboardRows;
    Vector leaderboardEntries;
    int leaderboardSize;
    String leaderboardTitle;
    char playState;
    boolean challengePending;
    int challengeLevel;
    int listEnd;
    int bannerWidth;
    int bannerHeight;
    int boxPadX;
    int boxPadY;
    Image defaultImage;
    int pageOffset;
    String[] buddyInfo;
    String[] buddyNicks;
    String[] buddyStatus;
    String[] buddyTags;
    int avatarIndex2;
    String avatarText1;
    String avatarText2;
    Account account;
    boolean callbackFired;
    boolean ready;
    // progress of resource loading
    int loadPercent;
    byte challengeSlot;
    byte[] extraData;
    boolean closing2;
    Displayable previousScreen;
    boolean displayableChanged;
    Form inviteForm;
    TextField nameField;
    String lastInput;
    //store different lines of msgList
    Vector messageLines;
    Vector messageQueue;
    long lastSendTime;
    /**
     * The constructor sets this to 5000 ms, which is 5 seconds.
     */
    long messageDuration;
    int messageScrollLeft;
    int ackCount;
    /**
     * The constructor sets this to 20, the size limit for messageQueue.
     */
    int maxQueueSize;
    int displayedPoints;
    int displayedRankPoints;
    long lastPollTime;
    /**
     * The constructor sets this to 5000 ms, so polls are at least 5 seconds apart.
     */
    long pollIntervalMs;
    boolean buddyHintShown;
    boolean hasGames;
    String buddyNameText;
    Vector buddyCandidates;
    Vector eventQueue;
    com.altatro.redstar.client.ui.TextPanel buttonF;
    Image[] eventIcons;
    /**
     * There are six prices, held statically and shared by all instances.
     */
    /**
     * These defaults apply until a -21/0 packet replaces the whole array with the server's list.
     */
    static int[] digigoodPrices = {3, 5, 8, 10, 10, 20};
    String[] gameLabels;
    String[] itemLabels;
    String[] itemValues;
    String[] baseNames;
    String[] baseValues;
    com.altatro.redstar.client.ui.TextPanel buttonN;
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
    long animDuration;
    long animStart;
    int moreFromIndex;
    int scrollSpeed;
    int scrollPosition;
    public static String guestName = "Guest";
    int maxRetries;
    long lastConnectMs;
    long connectTimeMs;
    long connectDelayMs;
    boolean profileChanged;
    boolean pointsStepping;
    int frameCounter2;
    Image extrasBackground;
    Image gameButton;
    int animTick;
    int[] pageLimits;
    int[] colOffsets;
    int[] bottomPos;
    int[] playNowStatic;
    boolean pageLoaded;
    boolean onlineScrolling;
    String onlineText;
    boolean bottomScrolling;
    boolean exitPending;
    boolean actionPending;
    int marqueeTick;
    int faqIndex;
    String[] faqEntries;
    String[] mergedValues;
    int glintX;
    int glintFloorY;
    Image cachedImage;
    /**
     * 16777215 is 0xFFFFFF, which is white in RGB.
     */
    static int chatBackgroundColor = 16777215;
    String buddyHintText;
    Vector buddyHintLines;
    boolean buddyHintShown2;
    Command okCommand;
    Command cancelCommand;
    int cachedTop;
    int commandCount;
    int chatBase;
    int cachedHeight;
    int cachedWidth;
    int borderX;
    int borderY;
    long lastFrameMs;
    int frameBudget;
    int frameSkip;
	/**
	 * Each spark slot holds x, y, type, start delay and remaining life in frames.
	 */
    int[][] gridCells;
    int gridCursor;
    private int animTicks;
    private int animFrameCount;
    private boolean backgroundLoaded;
    private Image gridImage;
	// spark animation frames
    private Image[] gridImages;
	// glint animation
    int glintSlots;
	/**
	 * Each glint slot holds x, y, start delay, vertical speed and sideways speed.
	 */
    int[][] glints;
    int gameCount;
    int badgeShake;
    int doneState;
    int frameWidth;
    int frameHeight;

    public LoungeScreen(int width, int height) {

        mainMenuItems = (new String[] {
            "PLAY NOW", "TOURNAMENTS", "CHAT", "MY PROFILE", "MY PEOPLE", "INBOX", "MORE", 
            "SHOP"
        });
        // This runs parallel to mainMenuItems, with eight entries each. Only "MORE" has a hint,
        // "GAMES". Adding a menu item needs a matching hint entry here.
        mainMenuHints = (new String[] {
            "", "", "", "", "", "", "GAMES", 
            ""
        });
        profileMenuItems = (new String[] {
            "STATS", "EDIT PROFILE"
        });
        String[] menuDescriptions = (new String[] {
            "messages from other players and admin", "your scores across all games",
            "view and edit your details here", "tell your friends to get the game via sms"
        });
        // This runs parallel to labels, two entries each, so both arrays must change together.
        menuItems = (new String[] {
            "TOURNAMENTS", "GAME LEADERBOARD"
        });
        labels = (new String[] {
            "view current tournaments", "rankings for this game"
        });
        backLabel = "BACK";
        bannerText = "UPDATE";
        subtitle = "LOGIN";
        createLabel = "CREATE";
        bottomText = "COMMUNITY";
        commandRightAlt = "MORE INFO";
        commandRight = "MENU";
        hintText = "PROFILE";
        sendLabel = "SEND";
        deleteLabel = "DELETE";
        dialogBody = "OPEN";
        closeLabel = "CLOSE";
        commandMiddle = "SELECT";
        detailsLabel = "DETAILS";
        buttonBackIcon = null;
        buttonUpdateIcon = null;
        arrowsImage = null;
        bottomEdge = null;
        menuBottom = null;
        aboutIcon = null;
        backgroundImage = null;
        bannerHigh = null;
        cursorImage = null;
        greyTransparent = null;
        backing = null;
        avatarStrip = null;
        avatars = null;
        badgeImage = null;
        introImage = null;
        iconFrames = null;
        avatarFrames = null;
        badgeFrames = null;
        avatarImages = null;
        buddyInfoShown = false;
        introStartTime = 3000L;
        chatText = "Join the community.\n\nChoose Log in to setup a Dojo account to access all the features of Dojo or just jump straight into a game as a guest player";
        columns = 3;
        lastSelected = 0;
        animSteps = 0;
        animTotal = 10;
        padding = 0;
        state = -1;
        // There are 31 titles at indexes 0 to 30, and an empty string means that index has no
        // title. "Welcome " ends with a space, so text appended to it stays separated.
        screenTitles = (new String[] {
            "", "", "YOUR DOJO PROFILE", "", "", "Tournaments or Highscores", "", "MESSAGE INBOX", "", 
            "HIGH SCORES", "TOURNAMENTS", "", "YOUR STATS", "", "INVITE A FRIEND", "", "SEND FREE SMS", "", 
            "WELCOME TO THE SHOP", "BUY GAME ITEMS", "GET MORE COINS", "OPTIONS", "ABOUT", "HELP", "", "", "", 
            "Create or Choose an account", "Welcome ", "Find People", "Online Players"
        });
        selectedIndex = 0;
        buttonFocus = 0;
        scrollOffset = 0;
        friendList = null;
        chatPanel = null;
        chatMembers = null;
        chatList = null;
        lobbyRoomId = 0;
        chatRoomId = 1;
        maxDepth = 3;
        // This must follow the maxDepth assignment because it copies that value, 3. Moving it
        // earlier would copy 0.
        currentRoomId = maxDepth;
        menuOpen = false;
        buddyList = null;
        selectedPlayer = null;
        profileName = null;
        autoAccept = false;
        hasBuddies = false;
        boxBuilt = false;
        choosingBuddy = false;
        buddyInput = null;
        chatOpen = false;
        sendingRequest = false;
        buddyOnline = false;
        buddyOptions = null;
        chatEnabled = false;
        flashing = false;
        editing = false;
        awaitingLogin = false;
        accountDone = false;
        accountCreated = false;
        createMode = true;
        connecting = false;
        fontHeight = 12;
        lineHeight = 12;
        extra1Rows = 100;
        barValue = 100;
        barCapacity = 100;
        minNameLength = 3;
        minPasswordLength = 3;
        canSubmit = false;
        savedGender = 32;
        savedAge = 0;
        challengeItems = null;
        blink = false;
        lineX = 0;
        hideState = 0;
        gridColumns = 1;
        gridRows = 2;
        gridSpan = 3;
        // This copies hideState, so it must stay after hideState is set. activeView starts at 0.
        activeView = hideState;
        lastTapTime = 0L;
        phaseDuration = 100L;
        challengeTarget = null;
        challengeActive = false;
        challengeAccepted = false;
        challengeAccepted2 = false;
        challengeInitSent = false;
        challengeOutgoing = false;
        challengeAborted = false;
        declined = false;
        timedOut = false;
        idleLimit = 30000L;
        allowGroup = false;
        challengeType = -1;
        cornerX = 2;
        cornerY = 2;
        closing = false;
        firstSync = false;
        confirmPending = false;
        dialogState = 0;
        tournamentMode = false;
        selectedIndex2 = -1;
        listOffset = 0;
        pageSize = 25;
        challengePending = false;
        bannerWidth = 220;
        bannerHeight = 120;
        boxPadX = 3;
        boxPadY = 3;
        pageOffset = 0;
        avatarIndex2 = -1;
        callbackFired = false;
        ready = false;
        loadPercent = 0;
        closing2 = false;
        displayableChanged = false;
        messageQueue = new Vector();
        lastSendTime = 0L;
        messageDuration = 5000L;
        messageScrollLeft = 0;
        ackCount = 0;
        maxQueueSize = 20;
        displayedPoints = 0;
        displayedRankPoints = 0;
        lastPollTime = 0L;
        pollIntervalMs = 5000L;
        buddyHintShown = false;
        hasGames = false;
        baseNames = (new String[] {
            "THE DOJO", "COINS", "TOURNAMENTS", "CHAT AND BUDDYS"
        });
        // This runs parallel to baseNames, four entries each. Each text belongs to the name at the
        // same index.
        baseValues = (new String[] {
            "The Dojo is a place to play and take on opponents from around the world. Gain experience and coins while you make friends and challenge enemies\nDojo is totally free to play but check your carrier to see if data charges apply", 
            "You can gain coins from playing games, you will get more if you win the games. You can spend coins on entering tournaments or game powerups", 
            "When a tournament is running you can spend some coins to enter it. If you win the tournament you can go to the dojo website to enter your details and claim your prize. Once you have registered to a tournament, all games you play will go towards your tournament score.", 
            "Enter chat to see what everyone is doing, from here you can ask people to be your buddy. Once someone is your buddy you can see when they are online & invite them to chat with you. Also from chat you can challenge players to a game if they are in the same game"
        });
        noticeTitles = new Vector();
        inventoryItems = new Vector();
        blocked = false;
        dialogWide = false;
        dialogInit = false;
        confirmFocus = 0;
        coinsLoaded = false;
        dialogFadingOut = false;
        animDuration = 500L;
        moreFromIndex = 0;
        scrollSpeed = 30;
        scrollPosition = 0;
        maxRetries = 5;
        lastConnectMs = 0L;
        connectDelayMs = 100L;
        profileChanged = false;
        pointsStepping = false;
        frameCounter2 = 0;
        gameButton = null;
        animTick = 0;
        pageLimits = (new int[] {
            10
        });
        colOffsets = (new int[] {
            10
        });
        bottomPos = (new int[] {
            5
        });
        playNowStatic = (new int[] {
            10, 10, 3
        });
        pageLoaded = false;
        onlineScrolling = false;
        onlineText = null;
        bottomScrolling = false;
        exitPending = false;
        actionPending = false;
        marqueeTick = 0;
        cachedImage = null;
        buddyHintText = "You have not added any buddies yet. Use the menu to add a buddy, go to the meeting place to see who is online or chat to make friends";
        buddyHintShown2 = false;
        // Command type 4 is Command.OK and type 3 is Command.CANCEL in MIDP. Both have priority 0.
        okCommand = new Command("Select", 4, 0);
        cancelCommand = new Command("Cancel", 3, 0);
        cachedTop = 0;
        commandCount = 0;
        chatBase = 0;
        borderX = 3;
        borderY = 3;
        backgroundLoaded = false;
        lastFrameMs = 0L;
        frameBudget = 50;
        frameSkip = 9;
        gridCursor = 0;
        gridImage = null;
        // This always holds three slots. Each slot stays null until an image is placed in it.
        gridImages = new Image[3];
        glintSlots = 50;
        gameCount = 0;
        badgeShake = 0;
        doneState = 3;
        frameWidth = 8;
        frameHeight = 5;
        // screenWidth and screenHeight are static, so building a second LoungeScreen changes the
        // size every instance sees.
        screenWidth = width;
        screenHeight = height;
        random = new Random();
        // This is called last, after every field has its starting value. state is -1 until then,
        // so stage 0 is always entered from the unset state.
        changeStage((byte)0);
    }

    // Connects to the service and starts the lounge thread; returns false when no connection is available.
    public final boolean open(MIDlet midlet, Account acc) {
        buddyHintShown2 = false;
        // account, midlet and closing2 are assigned before the thread starts, so run() can read
        // them from its first step.
        account = acc;
        this.midlet = midlet;
        // This is cleared again so a screen that is opened a second time does not start in a
        // closing state.
        closing2 = false;
        System.getProperty("microedition.pim.version");
        connection = com.altatro.redstar.client.core.multiplayer.NetworkManager.getInstance((MIDlet) null, (String) null);
        if (connection == null)
            return false;
        // This is set before start() so the new thread already sees 10 percent on its first read.
        loadPercent = 10;
        Thread thread;
        (thread = new Thread(this)).start();
        return true;
    }

    // Derives layout metrics from the screen size, the body font and the loaded images.
    private void layoutSizes()
    {
        itemGap = marginX * 2;
        // For example, on a 240-pixel-wide screen this is 240 - 8 = 232. It is recomputed from
        // screenWidth and replaces the starting value of 234.
        boxHeight = screenWidth - marginX * 4;
        contentHeight = screenHeight - bodyFont.height - 2;
        boxY = bannerHigh.getHeight() + backgroundImage.getHeight();
        // The content area lies below the banner and background images. It goes negative if those
        // images are taller than contentHeight.
        contentHeight2 = contentHeight - boxY;
        bottomMargin = boxY - bodyFont.height;
        labelGap = cornerX + introImage.getWidth();
        arrowBaseX = screenWidth - 2 * marginX - contentMarginX * 2;
        rowHeight = 31;
        // Integer division rounds down, so a partly fitting row is not counted. For example, at
        // 320 pixels high with a 12-pixel font, contentHeight is 306. With boxY at 60,
        // contentHeight2 is 246, and (246 - 4) / 34 gives 7 rows.
        visibleRows = (contentHeight2 - contentMarginY * 2) / (rowHeight + rowSpacing);
        buttonX = 160;
        buttonY = 150;
        fullLayoutWidth = 240;
        leftColumnX = 160;
        mapY = 180;
        centerY = 140;
        menuTopY = 180;
        menuBottomY = 150;
    }

    /**
     * Reports whether an action code moves to another screen. Codes 28, 6, 10, 24 and 14 always
     * count. Code 11 counts only while messages2 holds at least one entry, and code 13 only while
     * buddyNicks holds at least one name. A null list counts the same as an empty one, so those
     * two codes are refused until data has arrived.
     */
    private boolean isNavigationKey(byte code)
    {
        // The null checks come before size() and length, so this never dereferences an unset list.
        // The short-circuit && and || keep that order.
        if(code != 28 && code != 6 && code != 10 && (code != 11 || messages2 == null || messages2.size() <= 0) && (code != 13 || buddyNicks == null || buddyNicks.length <= 0) && code != 24 && code != 14)
        {
            return false;
        } else {
            return true;
        }
    }

    private static final int SELECTED_COLOR = 13057084;
    private static final int UNSELECTED_COLOR = 4623550;

    /**
     * Switches to the given stage. Each call clears the row arrays and the selection, then the
     * case for the stage rebuilds what that screen needs.
     */
    private void changeStage(byte stage) {
        // Stages 13, 21 and 17 only show the notice and keep the current state.
        if (canChallenge(stage)) {
            return;
        }

        if (stage == 27) {
            if (connection.getLoungeState() == 13 || connection.getLoungeState() == 11) {
                if (localPlayer.locked) {
                    connectMIDlet();
                }
            } else {
                connection.connectToServer((ServerInfo) null);

                lastUpdateTime = System.currentTimeMillis();
                pendingCount = connection.getProbeState();
            }
            // Stage 27 is never stored as the state; after the reconnect or login attempt it
            // always falls through to the main menu.
            changeStage((byte) 1);
            return;
        }

        // Every real transition drops the action image; the blocked stages and stage 27 return
        // before this.
        actionImage = null;

        if (isNavigationKey(state) || isNavigationKey(stage)) {
            // scrollBase is reset whenever the old or the new state is a navigation state.
            if (stage == 13 && state == 14 && avatarIndex2 == 0) {
                scrollBase = instanceCount;
            } else if (state != stage && isNavigationKey(state) && state != -1 && !closing) {
                scrollBase = instanceCount;
                // Leaving one navigation state for another is deferred: nothing below runs and
                // this.state keeps its old value.
                setPendingState(stage);
                return;
            } else if (!isNavigationKey(stage) && closing) {
                // Integer division: with minPadding 10 this is 3 * 10 / 4 = 7, so scrollBase
                // becomes instanceCount - 7.
                scrollBase = instanceCount - 3 * minPadding / 4;
            } else {
                scrollBase = instanceCount;
            }
        }

        avatarImages = null;
        selectedIndex = 0;
        // Taken before the reset so that stages 12 and 9 can store it in pageOffset, which stages
        // 10 and 11 restore when they are entered from 12 or 9.
        int savedOffset = this.scrollOffset;
        scrollOffset = 0;
        actionCodes = null;
        fieldNames = null;
        itemDescs = null;

        switch (stage) {

            case 31:
                chatList.items.removeAllElements();
                requestChannel(0);
                break;

            case 30:
                fieldNames = new String[]{"PUBLIC CHAT", "ONLINE PLAYERS"};
                actionCodes = new byte[]{2, 31};
                break;

            case 20:
                buddyHintShown = false;
                gameLabels = account.getPowerupDescriptions();
                itemLabels = account.getPowerupNames()[0];
                itemValues = account.getPowerupNames()[1];
                fieldNames = itemLabels;
                itemDescs = itemValues;
                // Seven icons are set whatever the number of item labels.
                avatarImages = new Image[]{eventIcons[0], eventIcons[0], eventIcons[1], eventIcons[1], eventIcons[1],
                        eventIcons[2], eventIcons[2]};
                break;

            case 24:
                String[] baseNames = account.getHelpTitles();
                String[] baseValues = account.getHelpTexts();
                faqEntries = new String[this.baseNames.length + baseNames.length];
                mergedValues = new String[faqEntries.length];
                for (int i = 0; i < faqEntries.length; i++) {
                    if (i < this.baseNames.length) {
                        faqEntries[i] = this.baseNames[i];
                        mergedValues[i] = this.baseValues[i];
                    } else {
                        faqEntries[i] = baseNames[i - this.baseNames.length];
                        // Local names shadow the fields here; the "this." forms are the stored
                        // base entries and the plain names hold the account extras. The merged
                        // list puts base entries first, so with 3 base and 2 extra entries index 3
                        // reads extra 0 and index 4 reads extra 1.
                        mergedValues[i] = baseValues[i - this.baseValues.length];
                    }
                }
                fieldNames = faqEntries;
                break;
            case 26:
                // faqIndex indexes mergedValues, which only stage 24 builds, so stage 24 has to be
                // entered first.
                bodyFont.layoutText(mergedValues[faqIndex],
                        5, boxY,
                        screenWidth - 10, contentHeight - boxY,
                        false);
                break;
            case 1:
                // With pendingCount equal to 1 the menu stays empty, since the arrays were cleared
                // above.
                if (pendingCount != 1) {
                    if (connection.getLoungeState() != 13 && connection.getLoungeState() != 11) {
                        actionCodes = new byte[2];
                        actionCodes[0] = 29;
                        actionCodes[1] = 27;
                        fieldNames = new String[]{mainMenuItems[0], "RETRY"};
                        itemDescs = new String[]{"", "CONNECTION"};
                        avatarImages = new Image[2];
                        avatarImages[0] = playIcon;
                        avatarImages[1] = menuIcon;
                    } else if (debugMode) {
                        actionCodes = new byte[mainMenuItems.length];
                        actionCodes[0] = 29;
                        actionCodes[1] = 6;
                        actionCodes[2] = 30;
                        actionCodes[3] = 3;
                        actionCodes[4] = 5;
                        actionCodes[5] = 8;
                        actionCodes[6] = 18;
                        actionCodes[7] = 19;
                        fieldNames = mainMenuItems;
                        itemDescs = mainMenuHints;
                        // keep the entry of the screen we came from selected
                        for (int i = 0; i < actionCodes.length; i++) {
                            if (this.state == actionCodes[i]) {
                                selectedIndex = i;
                            }
                        }
                        avatarImages = iconFrames;
                    } else if (localPlayer.locked) {
                        actionCodes = new byte[2];
                        actionCodes[0] = 29;
                        actionCodes[1] = 27;
                        fieldNames = new String[]{mainMenuItems[0], "RETRY"};
                        itemDescs = new String[]{"", "CONNECTION"};
                        avatarImages = new Image[2];
                        avatarImages[0] = playIcon;
                        avatarImages[1] = menuIcon;
                    } else {
                        actionCodes = new byte[2];
                        actionCodes[0] = 29;
                        actionCodes[1] = 28;
                        fieldNames = new String[]{mainMenuItems[0], "LOG IN"};
                        avatarImages = new Image[2];
                        avatarImages[0] = playIcon;
                        avatarImages[1] = menuIcon;
                    }
                }
                break;
            case 3:
                if (state == 4) {
                    selectedIndex = 1;
                } else if (state == 25) {
                    selectedIndex = 2;
                }
                // -1 keeps stage 13 from overriding the selection with a stale buddy index.
                avatarIndex2 = -1;
                Image image = account.getBannerImage();
                if (image != null) {
                    // With an extra icon the profile menu gets a third row, labelled by the
                    // account. Without one, only two rows are shown over the same three-slot frame
                    // array.
                    actionCodes = new byte[]{13, 4, 25};
                    avatarFrames[2] = image;
                    avatarImages = avatarFrames;
                    fieldNames = new String[3];
                    fieldNames[0] = profileMenuItems[0];
                    fieldNames[1] = profileMenuItems[1];
                    fieldNames[2] = account.getTitle();
                } else {
                    fieldNames = profileMenuItems;
                    actionCodes = new byte[]{13, 4};
                    avatarImages = avatarFrames;
                }
                break;
            case 2:
                // The join request is sent only on the first entry; autoAccept stays true
                // afterwards.
                if (!autoAccept) {
                    sendJoinRoom(true, 0);
                }
                autoAccept = true;
                menuOpen = false;
                friendList.setBounds(
                        screenWidth / 2,
                        contentHeight - fieldSpacing - 2,
                        boxHeight - 16,
                        100,
                        true);
                friendList.setText("");
                chatPanel.focused = true;
                chatList.focused = true;
                break;
            case 28:
                friendList.setText("");
                errorLines = null;
                localPlayer.alias = null;

                localPlayer.password = null;
                localPlayer.type = 32;
                localPlayer.email = "";
                localPlayer.tagLine = "";
                fieldNames = new String[]{"Create new account", "Use existing account"};
                // Both choices lead to stage 4; the player fields were just cleared, so the form
                // starts empty.
                actionCodes = new byte[]{4, 4};
                break;
            case 4:
                // A snapshot of the profile taken before editing starts.
                savedName = localPlayer.alias;
                savedPassword = localPlayer.password;
                savedEmail = localPlayer.tagLine;
                savedCity = localPlayer.email;
                savedGender = localPlayer.type;
                savedAge = localPlayer.genderCode;
                canSubmit = false;
                friendList.setBounds(
                        marginX + bodyFont.stringWidth(Player2.labels[1]) + 5,
                        screenHeight - fieldSpacing - 12,
                        screenWidth - bodyFont.stringWidth(Player2.labels[1]) - 20 - marginX * 2,
                        fontHeight,
                        true);
                friendList.setText(localPlayer.alias);
                friendList.resetCase(true);
                // Submitting is allowed at once only when both alias and password already meet the
                // minimum lengths.
                if (localPlayer.alias != null && localPlayer.password != null
                        && localPlayer.alias.length() >= minNameLength
                        && localPlayer.password.length() >= minPasswordLength) {
                    canSubmit = true;
                }
                accountDone = false;
                friendList.setCharTable(".-1!()<>");
                editing = true;
                friendList.setText(localPlayer.alias);
                break;
            case 29:
                marqueeTick = 0;
                connection.queryServers();
                actionPending = false;
                exitPending = false;
                pageLimits = new int[]{10};
                colOffsets = new int[]{10};
                pageLoaded = true;
                onlineText = null;
                onlineScrolling = true;
                break;
            case 10:
            case 11:
                boolean tournamentMode = false;
                if (stage == 11) {
                    tournamentMode = true;
                }
                this.tournamentMode = tournamentMode;
                connection.startServerList(this.tournamentMode);
                if (state == 12 || state == 9) {
                    // Returning from a detail screen restores the list position saved on the way
                    // in.
                    selectedIndex = selectedIndex2;
                    scrollOffset = pageOffset;
                }
                selectedIndex2 = -1;
                fieldNames = null;
                itemDescs = null;
                break;

            case 12:
                messagePanel.focused = true;
                pageOffset = savedOffset;
                break;

            case 9:
                leaderboardSize = 0;
                pageOffset = savedOffset;
                // messages2 holds 16 elements per entry, and this reads the element at offset 3 of
                // the selected one; selectedIndex2 = 2 gives element 35. selectedIndex2 must hold
                // a real entry index on entry, because stages 10 and 11 reset it to -1.
                String msg = (String) messages2.elementAt(selectedIndex2 * 16 + 2 + 1);
                leaderboardEntries = bodyFont.wrapText(msg, bannerWidth + 2 * boxPadX);

                break;

            case 19:
                // The GAME ITEMS row is offered only when the account has game items.
                if (account.getPowerupDescriptions() == null) {
                    fieldNames = new String[]{"BUY"};
                    itemDescs = new String[]{"COINS"};
                    actionCodes = new byte[]{21};
                    avatarImages = new Image[]{checkImage};
                } else {
                    fieldNames = new String[]{"GAME", "BUY"};
                    itemDescs = new String[]{"ITEMS", "COINS"};
                    actionCodes = new byte[]{20, 21};
                    avatarImages = new Image[]{arrowImage, checkImage};
                }
                break;

            case 8:
                actionState.focused = true;
                break;

            case 6:
                if (state == 10) {
                    selectedIndex = 1;
                }
                fieldNames = menuItems;
                itemDescs = labels;
                avatarImages = badgeFrames;
                break;

            case 18:
                // A failed platform request is logged only; the screen is hidden and the account
                // finished either way.
                try {
                    midlet.platformRequest("http://games.example/");
                } catch (Throwable t) {
                    LogMidlet.log(new StringBuffer().append("Lounge.setScreen() more games redirect")
                            .append(t).toString());
                }
                hide();
                account.exitGame();
                break;

            case 13:
                try {
                    // Until the buddy list has arrived, this sends a request and shows nothing.
                    // Once it has arrived, every buddy row leads to stage 14, and an empty list
                    // leaves actionCodes null.
                    if (buddyNicks == null) {
                        connecting = true;
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        DataOutputStream dos;
                        (dos = new DataOutputStream(bos)).writeByte(-24);
                        dos.writeByte(8);
                        dos.writeUTF(localPlayer.alias);
                        connection.sendRaw(bos.toByteArray(), 1);
                    } else {
                        fieldNames = buddyNicks;
                        itemDescs = buddyStatus;
                        if (fieldNames != null && fieldNames.length > 0) {
                            actionCodes = new byte[fieldNames.length];
                            for (int i = 0; i < fieldNames.length; i++) {
                                actionCodes[i] = 14;
                            }
                        }
                    }
                } catch (Throwable t) {
                    LogMidlet.log(new StringBuffer().append("Lounge.setScreen() send get stats: ").append(t).toString());
                }
                if (avatarIndex2 != -1) {
                    selectedIndex = avatarIndex2;
                }
                break;

            case 14:
                // avatarIndex must be a valid index into buddyNicks, buddyStatus and buddyTags.
                avatarText1 = buddyNicks[avatarIndex2];
                avatarText2 = buddyStatus[avatarIndex2];
                // The text starts below the row and the two header lines: boxY 40, rowHeight 20
                // and lineHeight 10 give 83.
                int top = boxY + 3 + rowHeight + bodyFont.lineHeight * 2;
                bodyFont.layoutText(buddyTags[avatarIndex2],
                        5, top,
                        screenWidth - 10, contentHeight - top,
                        false);
                break;
            case 16:
                if (boards == null || boards.length == 0) {
                    connection.queryServers();
                } else if (!challengeActive) {
                    // The remainder is taken before Math.abs, so it lies between -(length - 1) and
                    // length - 1, and abs maps it to a valid index.
                    int idx = Math.abs(random.nextInt() % boards.length);
                    connection.startHandshake(boards[idx]);
                }
                break;
            case 15:
            case 17:

                canSubmit = false;
                friendList.setBounds(
                        labelGap + bodyFont.stringWidth(Player2.labels[1]) + 5,
                        screenHeight - fieldSpacing - 12,
                        bodyFont.stringWidth("888888888888888"),
                        15,
                        true);
                friendList.setText("");
                friendList.resetCase(false);

                break;

            case 22:
                fieldNames = new String[]{"SOUND IS", "VIBRATION IS", "CLEAR"};
                itemDescs = new String[]{soundEnabled ? "ON" : "OFF", sfxOn ? "ON" : "OFF", "PROFILE"};
                // Three null icons keep avatarImages the same length as the three rows.
                avatarImages = new Image[]{null, null, null};
                break;

            default:
                break;
        }
        // The state is updated last, so every case above reads the previous state through "state".
        this.state = stage;
    }

    /**
     * Asks for a chat room's channel. connecting is set and the list cleared only after the send
     * succeeds; on failure the error is logged and the list is kept.
     */
    private void requestChannel(int roomId) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(-94);
            dos.writeByte(0);
            dos.writeInt(roomId);
            connection.sendRaw(bos.toByteArray(), 1);
            connecting = true;
            chatList.items.removeAllElements();
            chatList.moveSelection(-1);
        } catch (Throwable t) {
            LogMidlet.log(new StringBuffer().append("setScreen(30)").append(t).toString());
        }
    }

    private boolean canChallenge(byte targetState) {
        if (targetState == 13 || targetState == 21 || targetState == 17) {
            showNotice(null, "FEATURE UNDER CONSTRUCTION", true);
            return true;
        }
        return false;
    }

    /**
     * Returns null instead of throwing when the image can't be loaded, so callers get null fields.
     */
    private static Image loadImage2(final String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception error) {
            LogMidlet.log(new StringBuffer().append("loadImage(): ").append(path).toString());
            error.printStackTrace();
        }
        return image;
    }

    /**
     * Loads every lounge image and the fonts. loadProgress steps through 30, 40 and 50 as groups
     * finish.
     */
    private void loadImages() {
        gameButton = loadImage2("/gameButton.png");
        extrasBackground = loadImage2("/Lounge/extrasbuttonbg.png");
        defaultImage = loadImage2("/Lounge/tournamentSplash.png");

        // loadImage2 returns null on failure, so a missing splash image ends this method here with
        // a NullPointerException.
        bannerWidth = defaultImage.getWidth();
        bannerHeight = defaultImage.getHeight();

        // The fonts are built with screenWidth and screenHeight, so those must be set before this
        // call.
        loadFonts();

        bannerHigh = loadImage2("/Lounge/dojo_bannerHi.png");
        backgroundImage = loadImage2("/Lounge/dojo_bannerLow.png");
        badgeImage = loadImage2("/Lounge/rank.png");
        loadPercent = 30;

        btnStartImage = loadImage2("/Lounge/top.png");
        gridImage = loadImage2("/Lounge/star_stencil.png");
        // gridImages must already be allocated with at least two slots; this method only fills it.
        gridImages[1] = tintImage(gridImage, UNSELECTED_COLOR);
        gridImages[0] = tintImage(gridImage, SELECTED_COLOR);
        // Only the two tinted copies are kept; dropping the stencil lets it be collected.
        gridImage = null;
        avatarStrip = loadImage2("/Lounge/flags.png");
        bottomEdge = loadImage2("/Lounge/bottom.png");
        cursorImage = loadImage2("/Lounge/transp_orange.png");
        btnMidImage = loadImage2("/Lounge/left.png");
        avatarImage = loadImage2("/Lounge/right.png");
        emptyIcon = loadImage2("/Lounge/iconbg.png");

        smallTournyIcon = loadImage2("/Lounge/icon_small_tourny.png");
        playIcon = loadImage2("/Lounge/icon_play.png");
        chatIcon2 = loadImage2("/Lounge/icon_chat.png");
        bannerImage = loadImage2("/Lounge/icon_tourn.png");
        buddiesIcon = loadImage2("/Lounge/icon_buddies.png");
        menuIcon = loadImage2("/Lounge/icon_profile.png");
        helpIcon = loadImage2("/Lounge/icon_inbox.png");
        loadImage2("/Lounge/icon_sms.png");
        gamesIcon = loadImage2("/Lounge/icon_games.png");

        closeIcon = loadImage2("/Lounge/icon_shop.png");
        checkImage = loadImage2("/Lounge/icon_coins.png");
        arrowImage = loadImage2("/Lounge/icon_special.png");
        loadImage2("/Lounge/icon_edit.png");
        loadPercent = 40;

        optionIcon = loadImage2("/Lounge/icon_stats.png");
        aboutIcon = loadImage2("/Lounge/icon_ranks.png");

        backing = loadImage2("/Lounge/backing.png");
        chatIcon = loadImage2("/Lounge/menu_left.png");
        inboxIcon = loadImage2("/Lounge/menu_right.png");
        menuTop = loadImage2("/Lounge/menu_top.png");
        menuBottom = loadImage2("/Lounge/menu_bottom.png");
        greyTransparent = loadImage2("/Lounge/transp_grey.png");
        avatars = loadImage2("/Lounge/avatars.png");

        eventIcons = new Image[3];
        eventIcons[0] = loadImage2("/Lounge/digigood_Low.png");
        eventIcons[1] = loadImage2("/Lounge/digigood_Mid.png");
        eventIcons[2] = loadImage2("/Lounge/digigood_Hi.png");

        buttonUpdateIcon = loadImage2("/Lounge/coins.png");
        buttonBackIcon = loadImage2("/Lounge/coin.png");
        loadPercent = 50;

        // The order matches mainMenuItems, because stage 1 pairs avatarImages = iconFrames with
        // fieldNames = mainMenuItems row by row. Reordering one array without the other puts the
        // wrong icon on a menu row.
        iconFrames = new Image[]{playIcon, bannerImage, chatIcon2, menuIcon, buddiesIcon, helpIcon, gamesIcon, closeIcon};
        // The third slot stays null until stage 3 fills it with the account's extra icon.
        avatarFrames = new Image[]{optionIcon, menuIcon, null};
        badgeFrames = new Image[]{smallTournyIcon, aboutIcon};
        System.gc();
    }

    private void loadFonts() {

        final String SMALL_FONT_MAP = "_!#$%*,-./0123456789:;<=>?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz()'+@";
        final String BIG_FONT_MAP = "!-/#ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        // The empty string right after the first char turns the chain into string concatenation;
        // without it the leading chars would be added as ints.
        final String ICON_FONT_MAP = (char) 0 + "" + (char) 1 + (char) 2 + (char) 4 + (char) 5 + (char) 6 + (char) 7 + (char) 8 + (char) 9 + (char) 10 + (char) 11 + (char) 12 + (char) 13 + (char) 14 + (char) 15 + (char) 26 + (char) 16 + (char) 17 + (char) 18 + (char) 19 + (char) 20 + (char) 21 + (char) 22 + (char) 23 + (char) 24 + (char) 27 + (char) 28 + (char) 29 + (char) 25;

        final short[] SMALL_FONT_IMAGE_MAP = {
            0, 6, 8, 14, 20, 27, 31, 34, 38, 40, 44, 48, 51, 55,
            59, 64, 68, 72, 76, 80, 84, 86, 89, 93, 97,
            101, 106, 111, 116, 121, 126, 130, 134, 139, 144, 148, 152, 157,
            161, 167, 172, 178, 183, 189, 194, 198, 202, 207, 211, 217, 221, 225,
            229, 233, 238, 242, 247, 251, 255, 260, 264, 266, 268, 272, 274, 280,
            284, 289, 294, 299, 303, 307, 310, 314, 318, 324, 328, 332, 336, 339, 342,
            344, 348};
        final short[] BIG_FONT_IMAGE_MAP = {
            0, 4, 11, 18, 29, 42, 53, 66, 79, 90, 101, 114, 127, 140, 153, 164, 173,
            189, 202, 215, 226, 239, 250, 263, 276, 287, 298, 314, 325, 338, 351,
            364, 377, 390, 401, 414, 425, 438, 449, 462};
        final short[] ICON_FONT_IMAGE_MAP = {
            0, 7, 14, 21, 28,
            32, 36, 40, 44, 48, 52, 56, 60,
            64, 74, 81, 88, 97, 110, 125, 134, 144, 153, 160, 175, 190, 200, 207, 220
        };

        Image smallFontImage = null;
        try {
            // The arrows image loaded here is passed to all three fonts.
            arrowsImage = loadImage2("/Lounge/updownarrows.png");
            smallFontImage = loadImage2("/Lounge/smallFont.png");
            // The body font and the header font are the same object.
            headerFont = new Font2(smallFontImage, arrowsImage,
                    SMALL_FONT_MAP, SMALL_FONT_IMAGE_MAP, 0, 3, screenWidth, screenHeight);
            bodyFont = headerFont;
        } catch (Throwable e) {
            LogMidlet.log("exception loading SMALL FONT");
            e.printStackTrace();
        }
        try {
            Image bigFontImage = loadImage2("/Lounge/bigfont.png");
            titleFont = new Font2(bigFontImage, arrowsImage,
                    BIG_FONT_MAP, BIG_FONT_IMAGE_MAP, 0, 10, screenWidth, screenHeight);
        } catch (Throwable e) {
            LogMidlet.log("exception loading TITLE FONT");
            e.printStackTrace();
        }
        try {
            Image iconImage = loadImage2("/Lounge/iconFont.png");
            iconFont = new Font2(iconImage, arrowsImage,
                    ICON_FONT_MAP, ICON_FONT_IMAGE_MAP, 0, 1, screenWidth, screenHeight);
            menuRenderer = new AnimatedText(screenWidth, screenHeight);
        } catch (Exception e) {
            LogMidlet.log("exception loading ICON FONT");
            e.printStackTrace();
        }
    }

    /**
     * Stores the local profile under "rP" and marks the player locked.
     */
    private void refreshView() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos;
            (dos = new DataOutputStream(bos)).writeUTF(localPlayer.alias);
            dos.writeUTF(localPlayer.password);
            dos.writeByte(localPlayer.genderCode);
            dos.writeByte(localPlayer.type);
            dos.writeInt(localPlayer.gameId);
            dos.writeInt(localPlayer.rank);
            RmsStore.put("rP", bos.toByteArray(), true);
            // These run only after the save succeeds, and they take the same snapshot that stage 4
            // takes.
            localPlayer.locked = true;
            savedName = localPlayer.alias;
            savedPassword = localPlayer.password;
            savedEmail = localPlayer.tagLine;
            savedCity = localPlayer.email;
            savedGender = localPlayer.type;
            savedAge = localPlayer.genderCode;
            dos.close();
        } catch (Throwable t) {
            LogMidlet.log(new StringBuffer().append("Lounge.loadProfile() ").append(t).toString());
        }
    }


    /**
     * Reads the profile record field by field in a fixed order: alias, password, two gender bytes,
     * points, rank. The order must match the writer. The displayed counters are seeded from the
     * stored values so that no count-up animation plays on load.
     */
    private boolean isLoaded()
    {
        DataInputStream s;
        if((s = RmsStore.openStream("rP")) != null)
        {
            try
            {
                localPlayer.alias = s.readUTF();
                localPlayer.password = s.readUTF();
                localPlayer.genderCode = s.readByte();
                localPlayer.type = s.readByte();
                localPlayer.gameId = s.readInt();
                localPlayer.setRank(s.readInt());
                displayedPoints = localPlayer.gameId;
                displayedRankPoints = localPlayer.rank;
                return true;
            }
            catch(Throwable t)
            {
                LogMidlet.log((new StringBuffer()).append("Lounge.loadProfile() ").append(t).toString());
            }
        }
        // A missing or unreadable record leaves the player as guestName and returns false. Fields
        // read before a failure keep their values.
        localPlayer.alias = guestName;
        return false;
    }

    /**
     * Reads font and image sizes, so it must run only after those are loaded.
     */
    private void createMenuPanels()
    {

        buddyInput = new TextInput(bodyFont, true, true, true);
        popupBox = new com.altatro.redstar.client.ui.TextPanel(btnStartImage, bottomEdge, btnMidImage, avatarImage, cursorImage, null);
        popupBox.setSize(leftColumnX, (bodyFont.lineHeight * 5) + (buddyInput.height * 2) + btnStartImage.getHeight() + bottomEdge.getHeight());
        dialogBox = new com.altatro.redstar.client.ui.TextPanel(btnStartImage, bottomEdge, btnMidImage, avatarImage, cursorImage, null);
        dialogBox.setSize(leftColumnX, mapY);
        challengeDialog = new com.altatro.redstar.client.ui.TextPanel(btnStartImage, bottomEdge, btnMidImage, avatarImage, cursorImage, null);
        challengeDialog.setSize(leftColumnX, centerY);

        menuPanel = new com.altatro.redstar.client.ui.TextPanel(menuTop, menuBottom, chatIcon, inboxIcon, greyTransparent, null);
        menuPanel.setSize(leftColumnX, menuTopY);
        // Initial slide target for the menu panel, replaced whenever a menu opens.
        cursorY = leftColumnX;
        dragOffset = 100;
        buttonF = new com.altatro.redstar.client.ui.TextPanel(btnStartImage, bottomEdge, btnMidImage, avatarImage, cursorImage, null);
        buttonF.setSize(leftColumnX, menuBottomY);
        buttonN = new com.altatro.redstar.client.ui.TextPanel(btnStartImage, bottomEdge, btnMidImage, avatarImage, cursorImage, null);
        buttonN.setSize(buttonX, buttonY);
    }

    /**
     * Sizes the slide target for menu n from its widest label, the arrow glyph and a margin of
     * maxRetries * 2. Menu 2 and unknown numbers keep the previous target.
     */
    private void openMenu(int n)
    {
        clearSelectionFlags();
        currentMenu = n;
        switch(n)
        {
            case 1: // '\001'
                cursorY = menuPanel.width + bodyFont.stringWidth("Close Menu ") + iconFont.charWidth('\001') + maxRetries * 2;
                dragOffset = menuPanel.height + (bodyFont.lineHeight * 4);
                break;

            case 3: // '\003'
                cursorY = menuPanel.width + bodyFont.stringWidth("Invite friend via sms  ") + iconFont.charWidth('\001') + maxRetries * 2;
                dragOffset = menuPanel.height + (bodyFont.lineHeight * 4);
                break;

            case 4: // '\004'
                cursorY = menuPanel.width + bodyFont.stringWidth("Game Help") + iconFont.charWidth('\001') + maxRetries * 2;
                dragOffset = menuPanel.height + (bodyFont.lineHeight * 6);
                break;

            case 2: // '\002'
            default:
                break;
            case 0: // '\0'
                if(allowGroup)
                {
                    cursorY = menuPanel.width + iconFont.charWidth('\021') + bodyFont.stringWidth("Invite More Buddies") + iconFont.charWidth('\001') + maxRetries * 2;
                } else
                {
                    cursorY = menuPanel.width + iconFont.charWidth('\021') + bodyFont.stringWidth("Message Inbox") + iconFont.charWidth('\001') + maxRetries * 2;
                }
                dragOffset = menuPanel.height + (bodyFont.lineHeight * 6);
                break;
        }
        lineX = 0;
        lastTapTime = System.currentTimeMillis();
        activeView = gridColumns;
        // Runs one animation step immediately, so the slide starts on this frame.
        animateMenu(instanceCount);
    }

    private void hideMenu()
    {
        focusAllLists();
        lastTapTime = System.currentTimeMillis();
        // Starts the slide back, timed from this moment.
        activeView = gridSpan;
    }

    private void animateMenu(int i)
    {
        // The challenge times out once idleLimit has passed since alertTimeMs. challengeAborted
        // makes the failure message go out only once.
        if(challengeActive && (alertTimeMs + idleLimit) < System.currentTimeMillis() && !challengeAborted)
        {
            challengeAborted = true;
            timedOut = true;
            sendChallengeFailure2(challengeTarget.alias, false);
        }
        // Deferred stage change: it is applied only after more than minPadding frames have passed
        // since frameCounter.
        if(closing && i - frameCounter > minPadding)
        {
            changeStage(dialogStep);
            closing = false;
        }
        // The intro image loads only in stage 0, once ready, when a non-zero introDelay has
        // elapsed since introStartTime.
        if(state == 0 && ready && introDelay != 0L && System.currentTimeMillis() - introStartTime > introDelay)
        {
            introImage = loadImage2("/Lounge/dojoIntro2.png");
            changeStage((byte)29);
            System.gc();
        }
        if(activeView == gridColumns)
        {
            // Linear slide towards (cursorY, dragOffset): offset = elapsed * distance /
            // phaseDuration. For example, 100 ms into a 400 ms phase with 200 px to go moves 50
            // px. phaseDuration must not be zero, or the long division throws ArithmeticException.
            int j = (int)((System.currentTimeMillis() - lastTapTime) * (cursorY - menuPanel.minWidth) / phaseDuration);
            int k = (int)((System.currentTimeMillis() - lastTapTime) * (dragOffset - menuPanel.minHeight) / phaseDuration);
            j += menuPanel.minWidth;
            k += menuPanel.minHeight;
            // Clamped only from above, so the target is expected to lie right of and below the
            // panel. Reaching both coordinates ends the slide-in.
            if(j >= cursorY)
            {
                j = cursorY;
            }
            if(k >= dragOffset)
            {
                k = dragOffset;
            }
            menuPanel.setSize(j, k);
            if(j == cursorY && k == dragOffset)
            {
                activeView = gridRows;
            }
        } else
        if(activeView == gridSpan)
        {
            int j = (int)(cursorY - menuPanel.minWidth - (System.currentTimeMillis() - lastTapTime) * (cursorY - menuPanel.minWidth) / phaseDuration);
            int k = (int)(dragOffset - menuPanel.minHeight - (System.currentTimeMillis() - lastTapTime) * (dragOffset - menuPanel.minHeight) / phaseDuration);
            j += menuPanel.minWidth;
            k += menuPanel.minHeight;
            menuPanel.setSize(j, k);
            if(j <= menuPanel.minWidth)
            {
                j = 0;
            }
            if(k <= menuPanel.minHeight)
            {
                k = 0;
            }
            if(j == 0 && k == 0)
            {
                activeView = hideState;
            }
        }
    }

    public final void show()
    {
        if(buddyHintShown2)
        {
            return;
        }
        // Frames are paced at 40 ms. A call sooner than that after the last scheduled frame does
        // nothing.
        startTime = System.currentTimeMillis();
        if(nextFrameTime + 40L > startTime)
        {
            return;
        }
        // Catch-up pacing. When the frame is between 80 ms and 10 frames late, the schedule
        // advances by one 40 ms slot and a nested frame runs first. This call then still runs its
        // own frame. For example, 100 ms late gives 100 / 40 = 2 frames behind: the nested call
        // finds itself 60 ms late, resyncs, and two frames run in all. Further behind than 10
        // frames, the schedule simply resyncs so the recursion stays shallow.
        if((startTime - nextFrameTime) / 40L < 10L && nextFrameTime + 80L < startTime)
        {
            nextFrameTime += 40L;
            show();
        } else
        {
            nextFrameTime = startTime;
        }
        instanceCount++;
        animateMenu(instanceCount);
        // Until ready, only animation runs; network state and counters are left alone.
        if(!ready)
        {
            return;
        }
        processPackets();
        processNetworkEvents();
        animFrameCount++;
        if(animFrameCount >= 1)
        {
            animTicks++;
            animFrameCount = 0;
        }
        if(activeMenu != null)
        {
            activeMenu.update();
            // One second after lastFrameMs, once the background has loaded, buddyId is opened
            // through the platform and the account closes. If the request throws, it is logged, is
            // not retried, and the frame goes on.
            if(backgroundLoaded && lastFrameMs + 1000L < System.currentTimeMillis())
            {
                try
                {
                    midlet.platformRequest(buddyId);
                    account.exitGame();
                    return;
                }
                catch(Throwable t)
                {
                    backgroundLoaded = false;
                    LogMidlet.log((new StringBuffer()).append("Menus.keyPressed() add redirect Exception: ").append(t).toString());
                }
            }
        }
        reloadLists();
    }

    private void reloadLists()
    {
        if(!pointsStepping && displayedPoints != localPlayer.gameId)
        {
            if(200 > Math.abs(localPlayer.gameId - displayedPoints))
            {
                // Points count towards the real value one unit per step, faster the bigger the
                // gap: a gap of 10 waits 200 - 40 = 160 ms per step. From a gap of 50 the formula
                // reaches 0, so the wait is held at 2 ms, which also covers gaps of 200 or more.
                connectTimeMs = 200 - 4 * Math.abs(localPlayer.gameId - displayedPoints);
                if(connectTimeMs < 2L)
                {
                    connectTimeMs = 2L;
                }
            } else
            {
                connectTimeMs = 2L;
            }
            if(System.currentTimeMillis() > lastConnectMs + connectTimeMs)
            {
                profileChanged = true;
                if(displayedPoints > localPlayer.gameId)
                {
                    displayedPoints--;
                } else
                {
                    displayedPoints++;
                }
                lastConnectMs = System.currentTimeMillis();
                // Returning here keeps rank stepping from starting until the points have caught
                // up.
                return;
            }
        } else
        {
            profileChanged = false;
        }
        // Rank points step only once the points have settled, and never while a rank-change flash
        // is showing. This keeps notices one at a time.
        if(!flashing && !profileChanged && displayedRankPoints != localPlayer.rank)
        {
            if(System.currentTimeMillis() > lastConnectMs + connectDelayMs)
            {
                // Set while ranks are stepping so that the points branch above stays idle until
                // the rank value is reached.
                pointsStepping = true;
                int oldRank = Player2.rankNumber(displayedRankPoints);
                if(displayedRankPoints < localPlayer.rank)
                {
                    displayedRankPoints++;
                } else
                {
                    displayedRankPoints--;
                }
                int newRank = Player2.rankNumber(displayedRankPoints);
                // A notice, message and sparks fire only when a step crosses into another rank
                // index, not on every point. flashing then pauses stepping for pollIntervalMs.
                if(oldRank != newRank)
                {
                    if(oldRank < newRank)
                    {
                        showNotice("NEW RANK", (new StringBuffer()).append("Congratulations you have gained a rank\n\nYou were a ").append(Player2.rankNames[oldRank]).append(" , but now you are known as a ").append(Player2.rankNames[localPlayer.rankNumber]).toString(), false);
                    } else
                    {
                        showNotice("NEW RANK", (new StringBuffer()).append("You have been demoted a rank\n\nYou were a ").append(Player2.rankNames[oldRank]).append(" , but now you are known as a ").append(Player2.rankNames[localPlayer.rankNumber]).toString(), false);
                    }
                    queueMessage("New Rank achieved");
                    lastPollTime = System.currentTimeMillis();
                    flashing = true;
                    spawnSparks(5, contentHeight + iconFont.lineHeight, 5, 15);
                    spawnSparks(30, contentHeight + iconFont.lineHeight, 10, 15);
                    spawnSparks(60, contentHeight + iconFont.lineHeight, 15, 15);
                    spawnSparks(90, contentHeight + iconFont.lineHeight, 20, 15);
                    spawnSparks(60, contentHeight + iconFont.lineHeight, 25, 15);
                    spawnSparks(30, contentHeight + iconFont.lineHeight, 30, 15);
                    spawnSparks(5, contentHeight + iconFont.lineHeight, 35, 15);
                }
                lastConnectMs = System.currentTimeMillis();
                return;
            }
        } else
        {
            pointsStepping = false;
        }
        if(flashing && lastPollTime + pollIntervalMs < System.currentTimeMillis())
        {
            flashing = false;
        }
    }

    private void queueMessage(String s)
    {
        synchronized(messageQueue)
        {
            messageQueue.addElement(s);
            // Only the first message in an empty queue resets the scroll, so later messages wait
            // their turn.
            if(messageQueue.size() == 1)
            {
                messageScrollLeft = maxQueueSize;
            }
        }
    }

    private void processNetworkEvents()
    {
        if(connection.getConnectState() != 0)
        {
            connecting = true;
            networkEvent = connection.getConnectState();
            if(networkEvent == 2)
            {
                connection.resetConnectState();
                // A connection is followed by login only in stage 16 or during a challenge.
                if(state == 16 || challengeActive)
                {
                    connection.startLogin();
                }
            } else
            if(networkEvent == 3)
            {
                connecting = false;
                showNotice(connection.errorTitle, connection.errorText, false);
                connection.resetConnectState();
                changeStage((byte)29);
            } else
            if(networkEvent == 7)
            {
                if(!blocked && (state == 16 || challengeActive))
                {
                    showNotice(connection.errorTitle, connection.errorText, false);
                }
            } else
            if(networkEvent == 6)
            {
                if(!blocked && (state == 16 || challengeActive))
                {
                    showNotice(connection.errorTitle, connection.errorText, false);
                }
            } else
            if(networkEvent == 8)
            {
                // State 8 ends the lounge: the screen hides and the account is closed.
                connecting = false;
                hide();
                account.exitGame();
            } else
            if(networkEvent == 9 && !blocked && (state == 16 || challengeActive))
            {
                showNotice(connection.errorTitle, connection.errorText, false);
            }
        }
        if(connection.getServerQueryState() != 0)
        {
            counter = connection.getServerQueryState();
            if(counter == 5)
            {
                boards = connection.getRespondingServers(0);
            } else
            if(counter == 2)
            {
                if(state == 16 && state == 16 && boards != null && boards.length > 0)
                {
                    // Math.abs of nextInt() % length always falls in 0 .. length - 1, so any
                    // responding server may be chosen.
                    connection.startHandshake(boards[Math.abs(random.nextInt() % boards.length)]);
                }
                connection.resetQueryState();
            } else
            if(counter == 3)
            {
                connection.resetQueryState();
            }
        }
        if(connection.getProbeState() != 0)
        {
            pendingCount = connection.getProbeState();
            connecting = true;
            if(pendingCount == 2)
            {
                connection.stopProbe();
                // For challenge types 1 and 2 the room is joined directly after the probe, with no
                // login step.
                if(challengeType == 1 || challengeType == 2)
                {
                    connecting = false;
                    if(challengeOutgoing && challengeType == 2)
                    {
                        LogMidlet.log("Lounge.handleNetworkManagerProcesses() should not be here: we started a chat invite from in a room, but now we are trying to join a room");
                    }
                    sendJoinRoom(true, activeIndex);
                } else
                {
                    // A locked profile logs in straight away. Otherwise the screen waits with
                    // awaitingLogin set.
                    if(localPlayer.locked)
                    {
                        connectMIDlet();
                    } else
                    {
                        connecting = false;
                        awaitingLogin = true;
                    }
                    // The two raw packets go out only on the first successful probe of this
                    // screen. callbackFired guards them.
                    if(!callbackFired)
                    {
                        if(state == 1)
                        {
                            changeStage((byte)1);
                        }
                        callbackFired = true;
                        int x = 1;
                        byte b0[] = {
                            -24, 7
                        };
                        connection.sendRaw(b0, x);
                        x = 1;
                        byte b1[] = {
                            -21, 0
                        };
                        connection.sendRaw(b1, x);
                    } else
                    {
                        if(!localPlayer.locked)
                        {
                            connecting = false;
                        }
                        if(state == 1)
                        {
                            changeStage((byte)1);
                        }
                    }
                }
            } else
            if(pendingCount == 3)
            {
                showNotice("CONNECTION ERROR", "Connection to server failed\n\nCheck your reception and try again later", false);
                connecting = false;
                connection.stopProbe();
                if(state == 1)
                {
                    changeStage((byte)1);
                }
            }
        }
        if(connection.getLoginState() != 0)
        {
            pageIndex = connection.getLoginState();
            connecting = true;
            if(pageIndex == 2)
            {
                connecting = false;
                connection.cancelLogin();
                busy = true;
                // After login, a challenge joins its own room index and anything else joins room
                // 0.
                sendJoinRoom(false, challengeActive ? activeIndex : 0);
            } else
            if(pageIndex == 3)
            {
                connection.cancelLogin();
                connecting = false;
                changeStage((byte)1);
                showNotice("ERROR", connection.loginResult, false);
            }
        }
        if(connection.getServerListState() != 0)
        {
            connecting = true;
            int listState;
            if((listState = connection.getServerListState()) == 2)
            {
                connecting = false;
                // Entries are copied into a new Vector, so later changes to the connection's
                // serverList do not reach messages2.
                Vector copy = new Vector(connection.serverList.size());
                for(int j = 0; j < connection.serverList.size(); j++)
                {
                    copy.addElement(connection.serverList.elementAt(j));
                }

                messages2 = copy;
                if(tournamentMode)
                {
                    // element 0 holds the entry count; each entry then spans 16 elements
                    entryCount = ((Short)messages2.elementAt(0)).shortValue();
                    if(entryCount > 0)
                    {
                        if(selectedIndex2 != -1)
                        {
                            leaderboardTitle = (String)messages2.elementAt(selectedIndex2 * 16 + 9 + 1);
                            playState = ((Character)messages2.elementAt(selectedIndex2 * 16 + 10 + 1)).charValue();
                            challengeLevel = ((Integer)messages2.elementAt(selectedIndex2 * 16 + 11 + 1)).intValue();
                            listEnd = ((Integer)messages2.elementAt(selectedIndex2 * 16 + 14 + 1)).intValue();
                        }
                        if(avatarNames == null)
                        {
                            avatarNames = new Vector();
                        }
                        avatarIndex = new int[entryCount];
                        // Avatar names are deduplicated. avatarIndex maps each entry to its slot
                        // in avatarNames, so entries sharing an avatar share one download and
                        // image.
                        for(int k = 0; k < entryCount; k++)
                        {
                            String s = com.altatro.redstar.client.core.multiplayer.NetworkManager.stripFirstDot((String)messages2.elementAt(k * 16 + 6 + 1));
                            int found;
                            if((found = avatarNames.indexOf(s)) != -1)
                            {
                                avatarIndex[k] = found;
                            } else
                            {
                                avatarIndex[k] = avatarNames.size();
                                avatarNames.addElement(s);
                            }
                        }

                        boolean allFailed = false;
                        if(avatarImageCache != null)
                        {
                            int failedCount = 0;
                            for(int idx = 0; idx < avatarState.length; idx++)
                            {
                                if(avatarState[idx] == 3)
                                {
                                    failedCount++;
                                }
                            }

                            if(failedCount == avatarImageCache.length)
                            {
                                allFailed = true;
                            }
                        }
                        // The avatar cache is rebuilt and all downloads re-queued when it is
                        // absent, when the set of unique names changed size, or when every slot
                        // ended in state 3. Empty names are marked as failed and never requested.
                        if(avatarImageCache == null || allFailed || avatarImageCache != null && avatarImageCache.length != avatarNames.size())
                        {
                            avatarImageCache = new Image[avatarNames.size()];
                            avatarState = new int[avatarNames.size()];
                            for(int idx = 0; idx < avatarNames.size(); idx++)
                            {
                                if(avatarNames.elementAt(idx).equals(""))
                                {
                                    avatarState[idx] = 3;
                                } else
                                {
                                    connection.requestDownload((String)avatarNames.elementAt(idx), 0);
                                }
                            }

                        }
                    }
                }
                if(state == 10 || state == 11)
                {
                    if(!tournamentMode)
                    {
                    }
                    entryCount = ((Short)messages2.elementAt(0)).shortValue();
                    if(entryCount > 0)
                    {
                        fieldNames = new String[entryCount];
                        itemDescs = new String[entryCount];
                        for(int l = 0; l < entryCount; l++)
                        {
                            if(tournamentMode)
                            {
                                fieldNames[l] = (String)messages2.elementAt(l * 16 + 1 + 1);
                                itemDescs[l] = (String)messages2.elementAt(l * 16 + 2 + 1);
                                if(avatarIndex != null)
                                {
                                    avatarImages = new Image[avatarIndex.length];
                                    for(int idx = 0; idx < avatarIndex.length; idx++)
                                    {
                                        avatarImages[idx] = avatarImageCache[avatarIndex[idx]];
                                    }

                                }
                            } else
                            {
                                // outside tournaments each entry spans 6 elements
                                fieldNames[l] = (String)messages2.elementAt(6 * l + 1 + 1);
                                itemDescs[l] = "";
                            }
                        }

                    }
                }
                connection.resetServerList();
            } else
            if(listState == 3)
            {
                connecting = false;
                connection.resetServerList();
            }
        }
        if(connection.getZoneState() != 0)
        {
            connecting = true;
            int zoneState;
            if((zoneState = connection.getZoneState()) == 2)
            {
                connecting = false;
                chatLines2 = connection.zoneList;
                int ownPosition = 0;
                int totalCount = 0;
                if(chatLines2.size() > 0)
                {
                    // Zone list layout: element 0 is the total row count, 2 is the player's own
                    // position and 6 is the buy-in offset, with 4 elements per row after the first
                    // 6. A 46-element list holds (46 - 6) / 4 = 10 rows.
                    int zoneCount = (chatLines2.size() - 6) / 4;
                    if(leaderboardRows != null)
                    {
                        leaderboardRows.removeAllElements();
                        messagePanel.moveSelection(-1);
                    }
                    listOffset = ((Integer)chatLines2.elementAt(6)).intValue();
                    // A leading "GET MORE SCORES" item is added when the rows do not start at the
                    // top. A trailing one is added when rows remain after zoneCount + buyIn.
                    if(listOffset != 1)
                    {
                        leaderboardRows.addElement(new LabelItem(0, "GET MORE SCORES"));
                    }
                    for(int row = 0; row < zoneCount; row++)
                    {
                        LeaderRow leaderboardRow = new LeaderRow(chatLines2, row);
                        leaderboardRows.addElement(leaderboardRow);
                    }

                    if(zoneCount + listOffset < ((Integer)chatLines2.elementAt(0)).intValue())
                    {
                        leaderboardRows.addElement(new LabelItem(1, "GET MORE SCORES"));
                    }
                    ownPosition = ((Integer)chatLines2.elementAt(2)).intValue();
                    totalCount = ((Integer)chatLines2.elementAt(0)).intValue();
                }
                messagePanel.moveSelection(0xffffffff);
                if(hasBuyIn)
                {
                    // Centres the player's own row once, after a request that set hasBuyIn. For
                    // example, ownPosition 25 with buyIn 11 selects 25 - 11 + 1 = 15. With 6
                    // visible rows the top is then 12, then clamped so the last page is full and
                    // the top is not negative.
                    LeaderRow probeRow = new LeaderRow(null, 0);
                    int visibleRows = (messagePanel.height - messagePanel.paddingY) / probeRow.getHeight(messagePanel.width);
                    messagePanel.selectedIndex = ownPosition - listOffset;
                    if(listOffset > 1)
                    {
                        messagePanel.selectedIndex++;
                    }
                    messagePanel.topIndex = messagePanel.selectedIndex - visibleRows / 2;
                    if(messagePanel.topIndex + visibleRows >= messagePanel.items.size())
                    {
                        if(messagePanel.items.size() > visibleRows)
                        {
                            messagePanel.topIndex = messagePanel.items.size() - visibleRows;
                        }
                    }
                    if(messagePanel.topIndex < 0)
                    {
                        messagePanel.topIndex = 0;
                    }
                    hasBuyIn = false;
                    // If the computed position falls outside the list, the selection falls back to
                    // the default.
                    if(messagePanel.topIndex > messagePanel.items.size() || messagePanel.selectedIndex < 0 || messagePanel.selectedIndex > messagePanel.items.size())
                    {
                        messagePanel.moveSelection(0xffffffff);
                    }
                } else
                if(inputVisible)
                {
                    messagePanel.moveSelection(0xfffffffe);
                }
                connection.resetZoneList();
            } else
            if(zoneState == 3)
            {
                connecting = false;
                connection.resetZoneList();
            }
            dialogState = zoneState;
        }
        if(connection.hasDownloads())
        {
            if(pendingImageKey != null)
            {
                imageState = connection.getDownloadStatus(pendingImageKey);
                if(imageState == 2)
                {
                    byte bytes[] = connection.takeDownload(pendingImageKey);
                    currentImage = Image.createImage(bytes, 0, bytes.length);
                    bannerWidth = currentImage.getWidth();
                    bannerHeight = currentImage.getHeight();
                    imageName = pendingImageKey;
                    pendingImageKey = null;
                } else
                if(imageState == 3)
                {
                    // A failed banner download falls back to defaultImage and clears the name, so
                    // no key stays pending.
                    connection.removeDownload(pendingImageKey);
                    pendingImageKey = null;
                    imageName = null;
                    currentImage = defaultImage;
                }
            }
            if(avatarState != null)
            {
                for(int idx = 0; idx < avatarState.length; idx++)
                {
                    // Each avatar is polled. A completed download is decoded into its cache slot,
                    // and in stage 11 the per-entry images are refreshed. A failed one is removed
                    // so it is not polled again.
                    avatarState[idx] = connection.getDownloadStatus((String)avatarNames.elementAt(idx));
                    if(avatarState[idx] == 2)
                    {
                        byte bytes[] = connection.takeDownload((String)avatarNames.elementAt(idx));
                        avatarImageCache[idx] = Image.createImage(bytes, 0, bytes.length);
                        if(state == 11)
                        {
                            if(avatarImages == null)
                            {
                                avatarImages = new Image[avatarIndex.length];
                            }
                            for(int slot = 0; slot < avatarIndex.length; slot++)
                            {
                                avatarImages[slot] = avatarImageCache[avatarIndex[slot]];
                            }

                        }
                    } else
                    if(avatarState[idx] == 3)
                    {
                        connection.removeDownload((String)avatarNames.elementAt(idx));
                    }
                }

            }
        }
        if(connection.getInfoState() != 0)
        {
            connecting = true;
            if(connection.getInfoState() == 2)
            {
                showNotice("SUCCESS", "CONGRATULATIONS,YOU ARE NOW PART OF THIS TOURNAMENT", false);
                // After joining a tournament the server list is requested again so it shows the
                // new entry.
                connection.startServerList(tournamentMode);
                connection.resetInfo();
            } else
            if(connection.getInfoState() == 3)
            {
                showNotice("ERROR", connection.serverMessage, false);
                connecting = false;
                connection.resetInfo();
            }
        }
        // State 9 means the connection dropped. All challenge, buddy and list state is reset and
        // the screen returns to stage 1 before the lounge state is cleared.
        if(connection.getLoungeState() == 9)
        {
            currentRoomId = maxDepth;
            sendingRequest = false;
            connecting = false;
            autoAccept = false;
            buddyNameText = null;
            buddyCandidates = null;
            debugMode = false;
            showNotice("CONNECTION LOST", "Connection to server lost\n\nCheck your reception and try again later", false);
            connection.resetLounge();
            changeStage((byte)1);
            connecting = false;
            clearAllLists();
            clearBuddies();
            return;
        }
    }



    // Draws the sliding transition of the menu box; returns true while the transition runs.
    private boolean drawMenuList(Graphics graphics) {
        int travel = instanceCount - scrollBase;
        if (closing)
            travel = instanceCount - frameCounter;
        int h = 0;
        if (travel <= minPadding) {
            h = FixedPoint.toInt(FixedPoint.mul(FixedPoint.div(FixedPoint
                    .toFixed(travel), FixedPoint.toFixed(minPadding)), FixedPoint.toFixed(boxHeight)));
            if (closing) {
                h = boxHeight - h;
            }
            paintFrameWithMessage(graphics, null);
            int baseOffset = h;
            int offset = 0;
            if (isNavigationKey(state)) {
                int boxTop = boxY;
                int boxLeft = marginX;
                graphics.setColor(12303291);
                graphics.drawRoundRect(boxLeft, boxTop, screenWidth
                        - 2 * marginX, contentHeight2, 6, 6);
                int textX = boxLeft + contentMarginX;
                int textY = boxTop + contentMarginY;
                int listTravel = instanceCount - scrollBase;
                if (closing)
                    listTravel = instanceCount - frameCounter;
                if (state == 14) {
                    int endY = boxY + 3 + (rowHeight + 3) * avatarIndex2;
                    int startY = boxY + 3;
                    int inset = FixedPoint.toInt(FixedPoint.mul(FixedPoint.div(FixedPoint.toFixed(
                            listTravel), FixedPoint.toFixed(minPadding)), FixedPoint
                            .toFixed(endY - startY)));
                    if (!closing)
                        inset = endY - startY - inset;
                    drawListItem(graphics, avatarImages != null ? avatarImages[avatarIndex2]
                            : null, avatarText1, avatarText2, true, textX,
                            textY + inset);
                } else if (fieldNames != null && fieldNames.length > 0) {
                    for (int index = this.scrollOffset; (index < fieldNames.length)
                            && (index < this.scrollOffset + visibleRows); index++) {
                        if (listTravel <= minPadding) {
                            int itemIndex;
                            int itemShift = (itemIndex = closing ? mainMenuItems.length
                                    - index
                                    : index)
                                    * minPadding / (2 * mainMenuItems.length);
                            int rowTravel = FixedPoint.toFixed(Math.max(0, listTravel - itemShift));
                            if ((offset = FixedPoint.toInt(FixedPoint.mul(FixedPoint.div(
                                    rowTravel, FixedPoint
                                            .toFixed(minPadding - itemShift)),
                                    FixedPoint.toFixed(arrowBaseX - 9)))) > screenWidth) {
                                offset = screenWidth;
                            }
                        }
                        if (closing)
                            offset = selectedIndex != index ? baseOffset / 2
                                    : baseOffset;
                        Graphics clipGraphics;
                        int clipX;
                        int clipY;
                        int clipWidth;
                        if ((state == 13) && (index == selectedIndex)
                                && (dialogStep != 3)) {
                            clipGraphics = graphics;
                            clipX = 0;
                            clipY = 0;
                            clipWidth = screenWidth;
                        } else {
                            clipGraphics = graphics;
                            clipX = textX;
                            clipY = 0;
                            clipWidth = offset + 10;
                        }
                        clipGraphics.setClip(
                                clipX,
                                clipY,
                                clipWidth, screenHeight);
                        drawListItem(graphics, avatarImages != null ? avatarImages[index]
                                : null, fieldNames[index],
                                itemDescs != null ? itemDescs[index] : null,
                                selectedIndex == index, textX, textY);
                        if (((state == 13) && (index != selectedIndex))
                                || (state != 13)) {
                            graphics.drawLine(textX + offset, textY, textX
                                    + offset + 5, textY + rowHeight);
                            graphics.drawLine(textX + offset + 1, textY, textX
                                    + offset + 6, textY + rowHeight);
                            graphics.drawLine(textX + offset + 2, textY, textX
                                    + offset + 7, textY + rowHeight);
                            graphics.drawLine(textX + offset + 4, textY, textX
                                    + offset + 9, textY + rowHeight);
                        }
                        textY += rowHeight + rowSpacing;
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            return true;
        }
        return false;
    }

    public final void paint(Graphics graphics) {
        try {
            if (buddyHintShown2)
                return;
            frameCounter2++;
            if (state == 0) {
                drawLoading(graphics);
                return;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (!drawMenuList(graphics))
                switch (state) {
                case 2: // '\002'
                    paintTopPanel(graphics);
                    break;

                case 1: // '\001'
                case 3: // '\003'
                case 19: // '\023'
                case 22: // '\026'
                    paintListPage(graphics);
                    break;

                case 4: // '\004'
                    drawDojoProfile(graphics);
                    break;

                case 5: // '\005'
                    drawBuddiesScreen(graphics);
                    break;

                case 6: // '\006'
                case 10: // '\n'
                case 11: // '\013'
                case 13: // '\r'
                case 24: // '\030'
                case 28: // '\034'
                case 30: // '\036'
                    paintRoundedList(graphics);
                    break;

                case 8: // '\b'
                    paintDialog2(graphics);
                    break;

                case 9: // '\t'
                    drawRoomInfo(graphics);
                    break;

                case 12: // '\f'
                    drawRankings(graphics);
                    break;

                case 14: // '\016'
                    drawDetailScreen(graphics);
                    break;

                case 15: // '\017'
                    paintInvitePage(graphics);
                    break;

                case 16: // '\020'
                    paintProfile(graphics);
                    break;

                case 17: // '\021'
                    drawSendSms(graphics);
                    break;

                case 20: // '\024'
                    paintShop(graphics);
                    break;

                case 21: // '\025'
                    paintBlank(graphics);
                    break;

                case 23: // '\027'
                    paintChat(graphics);
                    break;

                case 25: // '\031'
                    paintFrameWithMessage(graphics, screenTitles[state - 1]);
                    drawFooter(graphics, backLabel, null, null);
                    break;

                case 26: // '\032'
                    paintFaq(graphics);
                    break;

                default:
                    break;

                case 29: // '\035'
                    paintPlayNow(graphics);
                    break;

                case 31: // '\037'
                    paintConnecting(graphics);
                    break;
                }
            if (activeView != hideState)
                drawChatMenu(graphics);
            if (hasBuddies)
                paintBuddy(graphics);
            if (challengeActive)
                paintChallenge(graphics);
            if (activeMenu != null)
                activeMenu.draw(graphics);
            if (blocked)
                paintDialog(graphics);
            drawSparks(graphics);
            drawGlints(graphics);
            return;
        } catch (Throwable error) {
            LogMidlet.log((new StringBuffer()).append("Lounge.paint() ")
                    .append(error).toString());
            error.printStackTrace();
        }
    }

    private void paintConnecting(Graphics graphics) {
        paintFrameWithMessage(graphics, screenTitles[state - 1]);
        chatList
                .paintList(graphics, 12361099, 8464424, 12676415, true);
        if (connecting) {
            String text = "CONNECTING";
            int textWidth = bodyFont.stringWidth(text);
            if (instanceCount % 40 > 10)
                text = (new StringBuffer()).append(text).append(".")
                        .toString();
            if (instanceCount % 40 > 20)
                text = (new StringBuffer()).append(text).append(".")
                        .toString();
            if (instanceCount % 40 > 30)
                text = (new StringBuffer()).append(text).append(".")
                        .toString();
            bodyFont.drawString(graphics, text, screenWidth / 2 - textWidth / 2,
                    screenHeight / 2, 6);
        } else if (chatList.items == null || chatList.items.size() == 0) {
            String text = "NO PLAYERS ONLINE";
            int textWidth = bodyFont.stringWidth(text);
            bodyFont.drawString(graphics, text, screenWidth / 2 - textWidth / 2,
                    screenHeight / 2, 6);
        }
        drawFooter(graphics, backLabel, null, null);
    }

    private void paintPlayNow(Graphics graphics) {
        paintFrameWithMessage(graphics, screenTitles[state - 1]);
        graphics.drawImage(gameButton, screenWidth / 2, boxY
                + contentHeight2 / 2, 3);
        int titleY = boxY + contentHeight2 / 2 + gameButton.getHeight()
                / 2 - titleFont.height * 3;
        int fontRow = actionPending ? 8 : 7;
        String label = " PLAY NOW ";
        animTick++;
        if (pageLoaded) {
            pageLoaded = menuRenderer.drawTextEffect(graphics, titleFont, fontRow,
                    animTick, label, pageLimits, screenWidth / 2, titleY, 17);
            titleY += titleFont.height;
        } else {
            if (marqueeTick > 200) {
                int scrollStep = (marqueeTick - 200) / 5;
                String marquee = " PLAY NOW  PRESS FIRE TO PLAY NOW ";
                if (scrollStep + label.length() < marquee.length())
                    label = marquee.substring(scrollStep, scrollStep
                            + label.length());
                else
                    marqueeTick = 0;
            }
            menuRenderer.drawTextEffect(graphics, titleFont, 2, animTick, label,
                    playNowStatic, screenWidth / 2, titleY, 17);
            marqueeTick++;
        }
        int textBelow = titleY + titleFont.height;
        if (connection != null)
            if (pendingCount == 1) {
                String status = "CONNECTING";
                int textWidth = bodyFont.stringWidth(status);
                if (instanceCount % 40 > 10)
                    status = (new StringBuffer()).append(status).append(".")
                            .toString();
                if (instanceCount % 40 > 20)
                    status = (new StringBuffer()).append(status).append(".")
                            .toString();
                if (instanceCount % 40 > 30)
                    status = (new StringBuffer()).append(status).append(".")
                            .toString();
                bodyFont.drawString(graphics, status, screenWidth / 2 - textWidth / 2,
                        textBelow, 20);
            } else if (connection.loungeServer != null) {
                int onlineCount;
                if ((onlineCount = connection.loungeServer.serverType - 1) < 0)
                    onlineCount = 0;
                String onlineLabel = (new StringBuffer()).append(onlineCount)
                        .append(" ONLINE").toString();
                if (onlineScrolling) {
                    if (connection != null
                            && connection.loungeServer != null) {
                        if (onlineText == null)
                            onlineText = onlineLabel;
                        onlineScrolling = menuRenderer.drawTextEffect(graphics,
                                bodyFont, fontRow, animTick, onlineText,
                                colOffsets, screenWidth / 2, textBelow, 17);
                    }
                } else
                    bodyFont.drawString(graphics, onlineLabel, screenWidth / 2,
                            textBelow, 17);
            }
        graphics.drawImage(extrasBackground, 0, screenHeight, 36);
        if (bottomScrolling)
            bottomScrolling = menuRenderer.drawTextEffect(graphics, bodyFont, 8,
                    animTick, bottomText, bottomPos,
                    extrasBackground.getWidth() / 2, screenHeight
                            - extrasBackground.getHeight() / 2, 3);
        else
            bodyFont.drawString(graphics, bottomText, extrasBackground.getWidth()
                    / 2, screenHeight - extrasBackground.getHeight() / 2, 3);
        if ((actionPending && !pageLoaded)
                || (exitPending && !bottomScrolling)) {
            LoungeScreen target;
            byte nextState;
            if (exitPending) {
                target = this;
                nextState = 1;
            } else {
                target = this;
                nextState = 16;
            }
            target.changeStage(nextState);
            exitPending = false;
            actionPending = false;
        }
    }

    private void paintDialog(Graphics graphics) {
        if (dialogFadingOut) {
            int fadeX = buttonX
                    - (int) ((System.currentTimeMillis() - animStart)
                            * buttonX / animDuration);
            int fadeY = buttonY
                    - (int) ((System.currentTimeMillis() - animStart)
                            * buttonY / animDuration);
            buttonN.setSize(fadeX, fadeY);
            buttonN.paint(graphics, screenWidth / 2 - buttonN.width / 2,
                    screenHeight / 2 - buttonN.height / 2);
            if (System.currentTimeMillis() - animStart > animDuration) {
                blocked = false;
                if (inventoryItems.size() > 0) {
                    showNotice((String) noticeTitles.elementAt(0),
                            (String) inventoryItems.elementAt(0), false);
                    noticeTitles.removeElementAt(0);
                    inventoryItems.removeElementAt(0);
                }
            }
            return;
        }
        if (coinsLoaded) {
            int moveX = (int) ((System.currentTimeMillis() - animStart)
                    * buttonX / animDuration);
            int moveY = (int) ((System.currentTimeMillis() - animStart)
                    * buttonY / animDuration);
            buttonN.setSize(moveX, moveY);
            int targetX = (int) ((System.currentTimeMillis() - animStart)
                    * (screenWidth / 2 + buttonN.width / 2) / animDuration);
            int targetY = (int) ((System.currentTimeMillis() - animStart)
                    * (screenHeight / 2 + buttonN.height / 2) / animDuration);
            buttonN.paint(graphics, screenWidth - targetX, screenHeight
                    - targetY);
            if (System.currentTimeMillis() - animStart > animDuration) {
                buttonN.setSize(buttonX, buttonY);
                coinsLoaded = false;
            }
            return;
        }
        buttonN.paint(graphics, screenWidth / 2 - buttonN.width / 2,
                screenHeight / 2 - buttonN.height / 2);
        int boxTop = buttonN.contentY;
        int boxLeft = buttonN.contentX;
        if (!dialogInit) {
            dialogInit = true;
            bodyFont.layoutText(dialogTitle, boxLeft, boxTop, buttonN.innerWidth,
                    buttonN.innerHeight, dialogWide);
            return;
        }
        if (dialogText != null)
            bodyFont.drawString(graphics, dialogText, screenWidth / 2,
                    buttonN.bodyTop, 17);
        bodyFont.drawLayout(graphics);
        if ((challengePending && localPlayer.gameId >= challengeLevel)
                || networkEvent == 7 || confirmPending || buddyInfoShown)
            if (confirmFocus == 0) {
                iconFont.drawChar(graphics,
                        '\u0001', screenWidth / 2 - iconFont.charWidth('\0')
                                - bodyFont.stringWidth(!buddyInfoShown && !confirmPending && !challengePending ? connection.infoTitle : "YES")
                                - iconFont.charWidth('\u0001'), buttonN.contentY
                                + buttonN.innerHeight - iconFont.height);
                iconFont.drawChar(graphics, '\0',
                        screenWidth / 2 - iconFont.charWidth('\0'),
                        buttonN.contentY + buttonN.innerHeight - iconFont.height);
            } else {
                iconFont.drawChar(graphics, '\0', screenWidth / 2
                        + iconFont.charWidth('\u0001')
                        + bodyFont.stringWidth(!buddyInfoShown && !confirmPending && !challengePending ? connection.infoText : "NO"), buttonN.contentY
                        + buttonN.innerHeight - iconFont.height);
                iconFont.drawChar(graphics,
                        '\u0001', screenWidth / 2, buttonN.contentY
                                + buttonN.innerHeight - iconFont.height);
            }
        if ((challengePending && localPlayer.gameId >= challengeLevel)
                || networkEvent == 7 || confirmPending || buddyInfoShown)
            if (!buddyInfoShown && !confirmPending && !challengePending) {
                bodyFont.drawString(graphics, connection.infoTitle, screenWidth
                        / 2 - iconFont.charWidth('\0'), buttonN.contentY + buttonN.innerHeight,
                        40);
                bodyFont.drawString(graphics, connection.infoText, screenWidth
                        / 2 + iconFont.charWidth('\u0001'), buttonN.contentY
                        + buttonN.innerHeight, 36);
            } else {
                bodyFont.drawString(graphics, "YES", screenWidth / 2
                        - iconFont.charWidth('\0'), buttonN.contentY + buttonN.innerHeight,
                        40);
                bodyFont.drawString(graphics, "NO", screenWidth / 2
                        + iconFont.charWidth('\u0001'), buttonN.contentY + buttonN.innerHeight,
                        36);
            }
        else if (networkEvent != 9)
            bodyFont.drawString(graphics, "FIRE TO CLOSE", screenWidth / 2,
                    buttonN.contentY + buttonN.innerHeight, 33);
    }

    private void paintFaq(Graphics graphics) {
        paintFrameWithMessage(graphics, faqEntries[faqIndex]);
        bodyFont.drawLayout(graphics);
        drawFooter(graphics, backLabel, null, null);
    }

    private void paintChat(Graphics graphics) {
        paintFrameWithMessage(graphics, screenTitles[state - 1]);
        int top = boxY;
        int centerX = screenWidth / 2;
        int yHeader = top + titleFont.height;
        titleFont.drawString(graphics, "DOJO", centerX, top, 17);
        bodyFont.drawString(graphics, "We hope you enjoy the Dojo", centerX,
                yHeader, 17);
        int yHope = yHeader + bodyFont.height;
        bodyFont.drawString(graphics, "Look out for more Dojo games", centerX,
                yHope, 17);
        int yLook = yHope + bodyFont.height * 2;
        bodyFont.drawString(graphics, "Production", centerX, yLook, 17);
        int yProd = yLook + bodyFont.height;
        bodyFont.drawString(graphics, "Sam Porter", centerX, yProd, 17);
        int yFirstProducer = yProd + bodyFont.height;
        bodyFont.drawString(graphics, "Lee Harlow ", centerX, yFirstProducer, 17);
        int ySecondProducer = yFirstProducer + bodyFont.height * 2;
        bodyFont.drawString(graphics, "Development", centerX, ySecondProducer, 17);
        int yDev = ySecondProducer + bodyFont.height;
        bodyFont.drawString(graphics, "Chris Vale", centerX, yDev, 17);
        int yFirstDeveloper = yDev + bodyFont.height;
        bodyFont.drawString(graphics, "Robin Ashford", centerX, yFirstDeveloper, 17);
        int ySecondDeveloper = yFirstDeveloper + bodyFont.height * 2;
        bodyFont.drawString(graphics, "DOJO 2008", centerX, ySecondDeveloper, 17);
        drawFooter(graphics, backLabel, null, null);
    }

    private void paintBlank(Graphics graphics) {
        paintFrameWithMessage(graphics, screenTitles[state - 1]);
        drawFooter(graphics, backLabel, null, null);
    }

    private void paintShop(Graphics graphics) {
        if (buddyHintShown) {
            paintListPage(graphics);
            if (hasGames) {
                buttonF.paint(graphics, screenWidth / 2 - buttonF.width / 2,
                        screenHeight / 2 - buttonF.height / 2);
                int panelTop = buttonF.contentY;
                titleFont.drawString(graphics,
                        (new StringBuffer()).append(fieldNames[selectedIndex])
                                .append(" ").append(itemDescs[selectedIndex])
                                .toString(), screenWidth / 2, panelTop, 17);
                int priceY = panelTop + titleFont.height;
                bodyFont.drawString(graphics,
                        (new StringBuffer())
                                .append(digigoodPrices[selectedIndex])
                                .append(" $").toString(), screenWidth / 2,
                        priceY, 17);
                int textY = priceY + bodyFont.height * 2;
                if (buddyNameText != null) {
                    if (buddyCandidates == null)
                        buddyCandidates = bodyFont.wrapText(buddyNameText,
                                buttonF.innerWidth);
                    bodyFont.drawLines(graphics, buddyCandidates, buttonF.contentX, textY,
                            20);
                    textY += (buddyCandidates.size() + 2) * bodyFont.height;
                    bodyFont.drawString(graphics, "PRESS ANY KEY TO CLOSE",
                            screenWidth / 2, textY, 17);
                }
                if (buddyNameText != null)
                    return;
                int labelX = buttonF.contentX + 5;
                int iconWidth = iconFont.charWidth('\u0001');
                if (!connecting) {
                    Vector lines = bodyFont.wrapText(gameLabels[selectedIndex],
                            buttonF.innerWidth);
                    bodyFont.drawLines(graphics, lines, buttonF.contentX, textY, 20);
                    int buyY = textY + (lines.size() + 1) * bodyFont.height;
                    if (buttonFocus == 0)
                        iconFont
                                .drawChar(graphics,
                                        '\u0001', labelX,
                                        buyY + (bodyFont.height >> 1)
                                                - (iconFont.height >> 1));
                    bodyFont.drawString(graphics, "BUY", labelX + iconWidth, buyY,
                            20);
                    int cancelY = buyY + bodyFont.height;
                    if (buttonFocus == 1)
                        iconFont.drawChar(graphics, '\u0001', labelX,
                                cancelY + (bodyFont.height >> 1)
                                        - (iconFont.height >> 1));
                    bodyFont.drawString(graphics, "CANCEL", labelX + iconWidth,
                            cancelY, 20);
                    return;
                }
                String label = "PROCESSING";
                int labelWidth = bodyFont.stringWidth(label);
                if (instanceCount % 40 > 10)
                    label = (new StringBuffer()).append(label).append(".")
                            .toString();
                if (instanceCount % 40 > 20)
                    label = (new StringBuffer()).append(label).append(".")
                            .toString();
                if (instanceCount % 40 > 30)
                    label = (new StringBuffer()).append(label).append(".")
                            .toString();
                int processingY = screenHeight / 2;
                bodyFont.drawString(graphics, label, screenWidth / 2
                        - labelWidth / 2, processingY, 6);
            }
        } else {
            paintFrameWithMessage(graphics, screenTitles[state - 1]);
            drawFooter(graphics, backLabel, null, null);
            int top = boxY;
            if (eventQueue == null) {
                eventQueue = bodyFont
                        .wrapText("Welcome to the shop,Here you can buy items to be used ingame, they range from slight advantages to devastating attacks.You can only use 1 item per game so pick your items carefully",
                                screenWidth - 2 * marginX);
            }
            titleFont.drawString(graphics, "THE SHOP", screenWidth / 2, top, 17);
            int itemY = top + titleFont.height;
            bodyFont.drawLines(graphics, eventQueue, marginX, itemY, 20);
            int footerY = itemY + bodyFont.height * (1 + eventQueue.size());
            bodyFont.drawString(graphics, "FIRE TO CONTINUE", screenWidth / 2,
                    footerY, 17);
        }
    }

    private void paintProfile(Graphics graphics) {
        paintFrameWithMessage(graphics, screenTitles[state - 1]);
        String text;
        int textWidth;
        StringBuffer buffer;
        if (counter == 1) {
            text = "FINDING SERVERS";
            textWidth = bodyFont.stringWidth(text);
            if (instanceCount % 40 > 10)
                text = (new StringBuffer()).append(text).append(".")
                        .toString();
            if (instanceCount % 40 > 20)
                text = (new StringBuffer()).append(text).append(".")
                        .toString();
            if (instanceCount % 40 > 30) {
                buffer = new StringBuffer();
                text = buffer.append(text).append(".").toString();
            }
        } else if (boards == null || boards.length == 0) {
            text = "NO SERVERS";
            textWidth = bodyFont.stringWidth(text);
            drawFooter(graphics, backLabel, null, null);
        } else {
            text = "LOADING";
            textWidth = bodyFont.stringWidth(text);
            if (instanceCount % 40 > 10)
                text = (new StringBuffer()).append(text).append(".")
                        .toString();
            if (instanceCount % 40 > 20)
                text = (new StringBuffer()).append(text).append(".")
                        .toString();
            if (instanceCount % 40 > 30) {
                buffer = new StringBuffer();
                text = buffer.append(text).append(".").toString();
            }
        }
        bodyFont.drawString(graphics, text, screenWidth / 2 - textWidth / 2,
                screenHeight / 2, 6);
    }

		
	private void drawSendSms(Graphics graphics) {
		// top menu text
		paintFrameWithMessage(graphics, screenTitles[state - 1]);

		int y = boxY;
		int x = marginX;
	
		 // table border
         graphics.setColor(0xbbbbbb);
         graphics.drawRoundRect(x, y, screenWidth - 2*marginX , contentHeight2, 6, 6 );
        
         //table header     
        int topEdge = y + 10;
        int distFromZeroAxis = x + 10;
        int leftEdge = distFromZeroAxis;
        bodyFont.drawString(graphics, "SEND SMS USING REDSTAR COINS", distFromZeroAxis, topEdge, 20);    
           topEdge += bodyFont.height;
        bodyFont.drawString(graphics, "18 coins per sms", distFromZeroAxis, topEdge, 20);
         
         //table body
        topEdge += 2*bodyFont.height;
         if(selectedIndex==0){
        	 iconFont.drawChar(graphics, '\1', distFromZeroAxis, topEdge);
         }
         distFromZeroAxis+=iconFont.charWidth('\1');
         bodyFont.drawString(graphics, "PICK FRIENDS PHONE NUMBER", distFromZeroAxis, topEdge, 20);
         topEdge+=bodyFont.height;
         friendList.paintAt(graphics,distFromZeroAxis,topEdge,false);
         topEdge+= friendList.height;
         distFromZeroAxis = leftEdge;
         if(selectedIndex==1){
        	 iconFont.drawChar(graphics, '\1', distFromZeroAxis, topEdge);
            }
         distFromZeroAxis+=iconFont.charWidth('\1');
        bodyFont.drawString(graphics, "WRITE MESSAGE", distFromZeroAxis, topEdge, 20);
        topEdge+=bodyFont.height;
        graphics.setColor(0x000000);
        graphics.drawRect(screenWidth/2-4*screenWidth/10, topEdge, 8*screenWidth/10, 5*bodyFont.height); //draw a box for msg being entered
        if(messageLines!=null){
        bodyFont.drawLines(graphics, messageLines, screenWidth/2-4*screenWidth/10+5,topEdge+2, 20);
        }
        topEdge+=5*bodyFont.height;
        distFromZeroAxis = leftEdge;
       if(selectedIndex==2){
      	 iconFont.drawChar(graphics, '\1', distFromZeroAxis, topEdge);
          }
       distFromZeroAxis+=iconFont.charWidth('\1');
        bodyFont.drawString(graphics, "SEND MESSAGE", distFromZeroAxis, topEdge, 20);
 
		// bottom menu text
		drawFooter(graphics, backLabel, null, null);
	}
	
	
	


private void drawLoading(Graphics graphics) {
		if (introImage == null) {
			introImage = loadImage2("/Lounge/dojoIntro.png");
		}
if(loadPercent==100 && introDelay == 0){
	introDelay = System.currentTimeMillis();
}
		int x = 0, y = 0;

		// Fill the background with black color.
		graphics.setColor(0x000000);
		graphics.fillRect(x, y, screenWidth, screenHeight);
		graphics.drawImage(introImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

		// print the loading msg
		graphics.setColor(0xFFFFFF);
		y += screenHeight / 2 + introImage.getHeight() / 2;
		graphics.drawString("LOADING", screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
		y += graphics.getFont().getHeight();
		graphics.drawString(loadPercent + "%", screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
	}	





private void drawStatusBar(Graphics graphics) {
	try{
		final int dy=bottomMargin+bodyFont.height/2-3;
		final int right = screenWidth-borderInset;
		if(localPlayer.locked){
			final int rower=Player2.rankNumber(displayedRankPoints);
			final int rowerRange=Player2.rankThresholds[rower] - (rower>0?Player2.rankThresholds[rower-1]:0);
			drawRatingRow(graphics,
					right,
					dy,
					displayedRankPoints - (rower>0?Player2.rankThresholds[rower-1]:0),
					rowerRange);
		}
		final int imgWidth = introImage.getWidth();
		int difX = cornerX+imgWidth;
		int difY = boxY-3;
		if(badgeShake>0){
			difX += frameCounter2%2-1;
			badgeShake--;
		}		
		glintFloorY = difY;
		glintX = difX;
		if (localPlayer.locked) {
		
			graphics.drawImage(buttonUpdateIcon, difX,difY,
			                Graphics.BOTTOM | Graphics.HCENTER);
	
			int dx = difX - buttonUpdateIcon.getWidth() / 2;	
			if (displayedPoints != localPlayer.gameId) {
				dx-= frameCounter2 % 2 - 1;
			}		
			bodyFont.drawString(graphics,
			                displayedPoints+"",
			                dx,
			                glintFloorY - buttonUpdateIcon.getHeight() / 2,
			                Graphics.VCENTER | Graphics.RIGHT);
		}

		}catch (Throwable e){
			LogMidlet.log("Lounge.drawStatusBar() " + e);
		}
	}




private void drawRoomInfo(Graphics graphics) {
	 paintFrameWithMessage(graphics,(String) messages2.elementAt(16*selectedIndex2+1+1));
	 
	 int ypos;
	 
	ypos=boxY+2;
 
 graphics.setColor(0xaaaaaa);
	graphics.fillRoundRect(screenWidth / 2 - bannerWidth / 2 - boxPadX, ypos, bannerWidth + 2 * boxPadX, bannerHeight + 2 * boxPadY, 2*boxPadX, 2*boxPadY);
	 int c=(imageState==2)?((Integer) messages2.elementAt(16*selectedIndex2+1+5)).intValue():0x404040;

	 graphics.setColor(c);
	graphics.fillRoundRect(screenWidth / 2 - bannerWidth / 2 - boxPadX+1, ypos+1, bannerWidth + 2 * boxPadX-2, bannerHeight + 2 * boxPadY-2, 2*boxPadX, 2*boxPadY);
	
	 ypos+=boxPadY;
 
 if (imageState == 1){
	bodyFont.drawString(graphics,
	                "LOADING",
	                screenWidth / 2,
	                ypos + bodyFont.height,
	                Graphics.TOP | Graphics.HCENTER);
	int[] statusReloadImageArray;
	if ((statusReloadImageArray = connection.getDownloadProgress(pendingImageKey)) != null) {
		bodyFont.drawString(graphics,
                        ((statusReloadImageArray[0] * 100) / statusReloadImageArray[1]) + " % done",
                        screenWidth / 2,
                        ypos + 2 * bodyFont.height,
                        Graphics.TOP | Graphics.HCENTER);
	}
} else if (currentImage != null) {
	graphics.drawImage(currentImage, screenWidth / 2, ypos, Graphics.TOP | Graphics.HCENTER);
}
 
ypos+=bannerHeight+ boxPadY+headerFont.height;

ypos-=3;
graphics.setColor(0xBBBBBB);
graphics.fillRoundRect(screenWidth / 2 - bannerWidth / 2 - boxPadX, ypos, bannerWidth + 2 * boxPadX+2, 2 * bodyFont.height + 2, 2*boxPadX, 2*boxPadY);
graphics.setColor(c);
graphics.fillRoundRect(screenWidth / 2 - bannerWidth / 2 - boxPadX+1, ypos+1, bannerWidth + 2 * boxPadX, 2 * bodyFont.height, 2*boxPadX, 2*boxPadY);

String datesFromDatabase = "Starts " + (String) messages2.elementAt(16*selectedIndex2 + 7+1)  + " Ends " + (String) messages2.elementAt(16*selectedIndex2 + 8+1);


bodyFont.drawString(graphics, datesFromDatabase, screenWidth / 2 - bannerWidth / 2 - boxPadX+2, ypos+3, Graphics.BOTTOM | Graphics.LEFT);
 ypos+=1;
 
 graphics.setClip(screenWidth / 2 - bannerWidth / 2 - boxPadX+1, ypos+1, bannerWidth + 2 * boxPadX, 2*bodyFont.height-1);
 // scroll the lines when they do not fit into the two visible rows
 if(leaderboardEntries.size()>2) {
	 leaderboardSize++;
 }
 int rank=0;
 if(leaderboardSize>100){  
			if((leaderboardSize-100) /4 <= (leaderboardEntries.size()-2)*bodyFont.height){
					rank =(leaderboardSize-100)/4;
			}else if((leaderboardSize-100) /4 > (leaderboardEntries.size()+2)*bodyFont.height){
					rank=(leaderboardEntries.size()-2)*bodyFont.height-((leaderboardSize-100)/4-(leaderboardEntries.size()+2)*bodyFont.height);
					if(rank==0){leaderboardSize=0;}            
            }else{
            	rank = (leaderboardEntries.size()-2)*bodyFont.height;
            }  
 }


bodyFont.drawLines(graphics, leaderboardEntries, screenWidth / 2, ypos-rank, Graphics.TOP | Graphics.HCENTER);

	graphics.setClip(0, 0, screenWidth, screenHeight);
	
	ypos+=2*bodyFont.height;
	
	if (leaderboardTitle != null && leaderboardTitle.length() > 0) {
			ypos+=headerFont.height-1;
			int k = bodyFont.stringWidth(leaderboardTitle) + 4;
			graphics.setColor(12303291);
			int dx = screenWidth / 2 + bannerWidth / 2 + boxPadX - k;
			graphics.fillRoundRect(dx, ypos, k + 2, bodyFont.height + 2, 2*boxPadX, 2*boxPadY);
			dx++;
			graphics.setColor(c);
			graphics.fillRoundRect(dx, ypos + 1, k, bodyFont.height, 2*boxPadX, 2*boxPadY);
			dx++;
			headerFont.drawString(graphics, "Status", dx, ypos + 3, Graphics.BOTTOM | Graphics.LEFT);
			ypos++;
			bodyFont.drawString(graphics, leaderboardTitle, dx, ypos, Graphics.TOP | Graphics.LEFT);
			ypos+=bodyFont.height;
		}
	
	 String bak = null, fwd = null;
		if (!connecting) {
		  	if ('N'==playState) {
				if (listEnd < 0) {
					if (listEnd == -3) return;
					fwd = "REGISTER";
				} else return;
			} else
		 {
				if ('F' == playState) {
					fwd = null;
				} else if (listEnd>=0 || (listEnd == -3)) {
					fwd = "PLAY";
				} else {
					fwd = "REGISTER";
				}
				bak = null;
				if (fwd == null) {
					fwd = "VIEW RANKS";
				} else bak = "VIEW RANKS";
			}
		 	ypos+=2;
				if (fwd != null) {
					int offm;
				if(bak==null){
					   int lkg=bodyFont.stringWidth(fwd) + 4;
						String ffwd=fwd;
						bodyFont.drawString(graphics,
								  ffwd,
								   screenWidth / 2,
								   ypos+1,
								   Graphics.TOP | Graphics.HCENTER);
					 offm = instanceCount % 10 > 4 ? 1 : 4;
					iconFont.drawChar(graphics,(char) offm,
							   screenWidth / 2 - lkg/2-iconFont.charWidth((char) offm),
							                ypos + bodyFont.height / 2 - iconFont.height / 2);
					offm = instanceCount % 10 > 4 ? 0 : 2;
					iconFont.drawChar(graphics, (char) offm, 
							                screenWidth / 2+lkg/2,ypos + bodyFont.height / 2 - iconFont.height / 2);
					  
					
				}else {
					String doBak = (selectedIndex==0) ? fwd : bak;
					bodyFont.drawString(graphics,
							 doBak,
							 screenWidth / 2,
							 ypos + 1,
							 Graphics.TOP | Graphics.HCENTER);
					int k = bodyFont.stringWidth(doBak) + 4;
						if(selectedIndex==0){
							offm = instanceCount % 10 > 4 ? 1 : 4;
						iconFont.drawChar(graphics,(char) offm,
							screenWidth / 2 + k/2,
							ypos + bodyFont.height / 2 - iconFont.height / 2);
							offm='\2';
						iconFont.drawChar(graphics, (char) offm, 
							screenWidth / 2-k/2-iconFont.charWidth((char) offm),
							ypos + bodyFont.height / 2 - iconFont.height / 2);					
						} else {
							offm = instanceCount % 10 > 4 ? 0 : 2;
						iconFont.drawChar(graphics, (char) offm, 
							screenWidth / 2-k/2-iconFont.charWidth((char) offm),
							ypos + bodyFont.height / 2 - iconFont.height / 2);
							offm='\4';
						 iconFont.drawChar(graphics, (char) offm,
							screenWidth / 2 + k/2
							,ypos + bodyFont.height / 2 - iconFont.height / 2);				
						}}}
		
	
		} else {
			String s = "LOADING";
			
			for (int i = 0; i < (instanceCount % 30) / 10; i++) {
				s += ".";
			}
			bodyFont.drawString(graphics, s, screenWidth / 2, ypos, Graphics.TOP | Graphics.HCENTER);
		}
		 String midJ=null;
		
		String flag=(String) messages2.elementAt(selectedIndex2*16+1+3);
		
		if (flag.length()>0) {
			midJ = commandRightAlt;
		}
drawFooter(graphics, backLabel, null, midJ);
}


private void drawRankings(Graphics graphics) {
	
	// dialog state 1: connecting, 3: error
	if (dialogState == 1) {
		paintFrameWithMessage(graphics,"RANKINGS");
		int y = boxY;
		int x = marginX +0;
			//table body
		 graphics.setColor(0xbbbbbb);
         graphics.drawRoundRect(x, y, screenWidth - 2*marginX , contentHeight2, 6, 6 );
		
		String s = "CONNECTING";	
		int w = bodyFont.stringWidth(s);
		if (instanceCount % 40 > 10) {
			s += ".";
		}
		if (instanceCount % 40 > 20) {
			s += ".";
		}
		if (instanceCount % 40 > 30) {
			s += ".";
		}
		bodyFont.drawString(graphics,s,screenWidth / 2 - w / 2,  screenHeight / 2,
		        Graphics.VCENTER | Graphics.LEFT);
		drawFooter(graphics, backLabel, null, null);
		return;
	} else if (dialogState == 3) {
		paintFrameWithMessage(graphics, "ERROR");
		 graphics.setColor(0xbbbbbb);
         graphics.drawRoundRect(marginX, boxY, screenWidth - 2*marginX , contentHeight2, 6, 6 ); //draw a border around the panel
		bodyFont.drawString(graphics, 
                      "PLEASE TRY AGAIN LATER",

                screenWidth / 2,

                screenHeight / 2,

                Graphics.HCENTER | Graphics.VCENTER);

		String back = backLabel;


		drawFooter(graphics, back, null,null);

		return;
	} else if (chatLines2.size() == 0) {
		paintFrameWithMessage(graphics, "RANKINGS");
		 graphics.setColor(0xbbbbbb);
		 int y = boxY;
			
			int x = marginX +0;
         graphics.drawRoundRect(x, y, screenWidth - 2*marginX , contentHeight2, 6, 6 ); //draw a border around the panel
		bodyFont.drawString(graphics, "NO SCORES RECORDED YET", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

		 String back = backLabel;	       

		drawFooter(graphics, back, null,null);

		return;
	}
	 int white = 0xffffff;
	 int headerBar = 0x2c241c;
			 
	paintFrameWithMessage(graphics,(String) chatLines2.elementAt(4));
	
	int y = boxY + focusRingWidth;
	int x = marginX +0;
	
	graphics.drawRoundRect(x, y, screenWidth - 2*marginX , contentHeight2, 6, 6 );
	
	x+=2; //x spacing
	y+=2;
	
	 String nameRank=" RANK ";
     //Table Header setup
    
     if(true){
    	 //draw a stringColumn named rank in the table header
		 	   graphics.setColor(white);
			   graphics.fillRoundRect(x+2, y+2, bodyFont.stringWidth(nameRank) + 2, bodyFont.height + 2, 6, 6);	               	               
               graphics.setColor(headerBar);
               graphics.fillRoundRect(x, y, bodyFont.stringWidth(nameRank) + 2, bodyFont.height + 2, 6, 6); 
               bodyFont.drawString(graphics, nameRank, x+1,y+1, Graphics.TOP | Graphics.LEFT);
              x += bodyFont.stringWidth(nameRank) + 4;
              nameRank=" FLAG ";
              //draw a stringColumn named flag in the table header
              	       graphics.setColor(white);
			   graphics.fillRoundRect(x+2, y+2, bodyFont.stringWidth(nameRank) + 2, bodyFont.height + 2, 6, 6);	               	               
               graphics.setColor(headerBar);
               graphics.fillRoundRect(x, y, bodyFont.stringWidth(nameRank) + 2, bodyFont.height + 2, 6, 6); 
               bodyFont.drawString(graphics, nameRank, x+1,y+1, Graphics.TOP | Graphics.LEFT);
              
              x += bodyFont.stringWidth(nameRank) + 4;
              nameRank=LeaderRow.nameHeader;
             //  draw a stringColumn named Name in the table header
              	    graphics.setColor(white);
			   graphics.fillRoundRect(x+2, y+2, bodyFont.stringWidth(nameRank) + 2, bodyFont.height + 2, 6, 6);	               	               
               graphics.setColor(headerBar);
               graphics.fillRoundRect(x, y, bodyFont.stringWidth(nameRank) + 2, bodyFont.height + 2, 6, 6); 
               bodyFont.drawString(graphics, nameRank, x+1,y+1, Graphics.TOP | Graphics.LEFT);
              
              x += bodyFont.stringWidth(nameRank) + 4;
              nameRank="  "+ chatLines2.elementAt(5)+"  ";
              //draw a stringColumn named Points in the table header
			   
			   graphics.setColor(white);
               graphics.fillRoundRect(x+2, y+2, screenWidth-x-marginX -2, bodyFont.height + 2, 6, 6);	               	               
               graphics.setColor(headerBar);
               graphics.fillRoundRect(x, y, screenWidth-x-marginX -2, bodyFont.height + 2, 6, 6);
               
               bodyFont.drawString(graphics, nameRank, x+1,y+1, Graphics.TOP | Graphics.LEFT);
               bodyFont.stringWidth(nameRank);
              }
        
     
     messagePanel.paintList(graphics, 0xbc9d8b, 0x812828, 0xc16d3f,true);
	 graphics.setColor(0xbbbbbb);
     graphics.drawRoundRect(messagePanel.x+1, boxY + focusRingWidth, messagePanel.width-1 , messagePanel.y + messagePanel.height -(boxY + focusRingWidth) , 6, 6 ); //draw a border over the listings without covering them
  
	String back = null, midR = null, forward = null;
		if (!hasBuddies && !challengeActive) {
				back = backLabel;
				forward = commandRight;
		} else {
			
			midR = commandMiddle;
	}	
		
	drawFooter(graphics, back, midR, forward);
}




private void drawChatMenu(Graphics g) {
	menuPanel.paint(g, screenWidth-menuPanel.width, screenHeight-bodyFont.height-menuPanel.height );
	int lG = iconFont.charWidth('\u0001');
	if (activeView== gridRows){
	switch(currentMenu){
  	  case 0:
  		  int x1=menuPanel.contentX+maxRetries;
  		  int y1=menuPanel.contentY;
  		iconFont.drawChar(g, '\1', x1, y1+lineX*bodyFont.height+bodyFont.height/2-iconFont.height/2);
  		x1+=lG;
  		if(allowGroup){bodyFont.drawString(g, "Invite More Buddies",x1,y1,20);}
  		else{bodyFont.drawString(g, "Chat with buddy",x1,y1,20);}
  		y1+=bodyFont.height;
  		if(!menuOpen){
  			bodyFont.drawString(g, "Players in chat",x1,y1,20);
  				}
  		else{bodyFont.drawString(g, "Return to chat",x1,y1,20);}
  		y1+=bodyFont.height;
  		int yD=bodyFont.drawString(g, "Message Inbox",x1,y1,20);
  		 
  		if(blink && frameCounter2%10 >4){
  					iconFont.drawChar(g, '\21', x1 + yD+2, y1 + bodyFont.height / 2 - iconFont.height / 2);
  					}
  		
		y1+=bodyFont.height;
		bodyFont.drawString(g, "Exit Chat",x1,y1,20);
		y1+=bodyFont.height;
		bodyFont.drawString(g, "Cancel",x1,y1,20);    
  		break;
  	  case 1:
  		  int x3=menuPanel.contentX+maxRetries;
    		int y3=menuPanel.contentY;
    		iconFont.drawChar(g, '\u0001', x3, y3+lineX*bodyFont.height+bodyFont.height/2-iconFont.height/2);
    		x3+=lG;
    		bodyFont.drawString(g, "Page Up",x3,y3,20);
    		y3+=bodyFont.height;
    		bodyFont.drawString(g, "Page Down",x3,y3,20);	
    		y3+=bodyFont.height;
    		bodyFont.drawString(g, "Go to top",x3,y3,20); 
    		y3+=bodyFont.height;
    		bodyFont.drawString(g, "Close Menu",x3,y3,20);
		break;
  	  case 3:
  		  int x=menuPanel.contentX+maxRetries;
  		  int y=menuPanel.contentY;
  		iconFont.drawChar(g, '\u0001', x, y+lineX*bodyFont.height+bodyFont.height/2-iconFont.height/2);
  		x+=lG;
  		bodyFont.drawString(g, "Invite friend via sms",x,y,20);
  		y+=bodyFont.height;
  		bodyFont.drawString(g, "Add New Buddy",x,y,20);
  		y+=bodyFont.height;
  		bodyFont.drawString(g, "Close Menu",x,y,20);
  		break;
  	
  	  case 4:
  		  int x2=menuPanel.contentX+maxRetries;
  		int y2=menuPanel.contentY;
  		// the selection marker sits on the row of the current cursor position
  		iconFont.drawChar(g, '\u0001', x2, y2+lineX*bodyFont.height+bodyFont.height/2-iconFont.height/2);
  		x2+=lG;
  		bodyFont.drawString(g, "Quit",x2,y2,20);
  		y2+=bodyFont.height;
  		bodyFont.drawString(g, "Options",x2,y2,20);
  		y2+=bodyFont.height;
  		bodyFont.drawString(g, "Game Help",x2,y2,20);
  		y2+=bodyFont.height;
  		bodyFont.drawString(g, "About",x2,y2,20);
  		y2+=bodyFont.height;
  		bodyFont.drawString(g, "Close Menu",x2,y2,20);
  		break;
	}
}
}



    private void paintDialog2(Graphics graphics) {
        paintFrameWithMessage(graphics, screenTitles[state - 1]);
        actionState.paintList(graphics, 12361099, 8464424, 12676415, true);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (actionState.items.size() == 0) {
            bodyFont.drawString(graphics, "you have no messages", screenWidth / 2, actionState.y + actionState.height / 2, 33);
        }
        int gap = itemGap;
        int top = actionState.y + actionState.height + 2;
        int boxWidth = boxHeight;
        int listHeight = contentHeight - (actionState.y + actionState.height) - 4;
        // Build the message pane background once, with ruled lines, and keep it cached
        if (cachedImage == null) {
            cachedImage = Image.createImage(boxWidth, listHeight);
            Graphics bufferGraphics;
            (bufferGraphics = cachedImage.getGraphics()).setColor(8464424);
            bufferGraphics.fillRect(0, 0, boxWidth, listHeight);
            if (!actionState.focused) {
                bufferGraphics.setColor(12676415);
                bufferGraphics.drawRect(0, 0, boxWidth - 1, listHeight - 1);
            }
            int lineY = 9 + bodyFont.lineHeight;
            bufferGraphics.setColor(6773843);
            int maxLines = (listHeight - 4 - lineY) / bodyFont.lineHeight;
            boolean hasTitle = false;
            if (!actionState.focused) {
                if (selectedAction.type == 5) {
                    challengeItems = bodyFont.wrapText(selectedAction.text, boxHeight - 10);
                    if (challengeItems.size() < maxLines) {
                        maxLines = challengeItems.size();
                    }
                } else {
                    bodyFont.layoutText(selectedAction.text, gap + borderX + 1, top + borderY + 1, boxWidth - borderX * 2, listHeight - borderY * 2, false);
                    hasTitle = bodyFont.hasTitle();
                }
            }
            if (hasTitle) {
                lineY += bodyFont.titleHeight;
            }
            for (int line = 0; line < maxLines; line++) {
                bufferGraphics.drawLine(4, lineY, boxWidth - 5, lineY);
                lineY += bodyFont.lineHeight;
            }
            cachedHeight = listHeight;
            cachedWidth = boxWidth;
            cachedTop = commandCount;
            cachedImage = com.altatro.redstar.client.extra.ImageFilter.applyFilter(cachedImage, this);
        }
        graphics.drawImage(cachedImage, gap, top, 20);
        top += 9;
        if (!actionState.focused) {
            if (selectedAction.type == 5) {
                bodyFont.drawLines(graphics, challengeItems, screenWidth / 2, top, 17);
                int rowY = top + bodyFont.lineHeight * (1 + challengeItems.size());
                int acceptWidth = bodyFont.stringWidth("ACCEPT");
                bodyFont.drawString(graphics, "ACCEPT", screenWidth / 2, rowY, 17);
                if (selectedIndex == 0) {
                    iconFont.drawChar(graphics, '\u0001', screenWidth / 2 - acceptWidth / 2 - iconFont.charWidth('\u0001'), rowY);
                    iconFont.drawChar(graphics, '\0', screenWidth / 2 + acceptWidth / 2, rowY);
                }
                int rejectY = rowY + bodyFont.lineHeight;
                int rejectWidth = bodyFont.stringWidth("REJECT");
                bodyFont.drawString(graphics, "REJECT", screenWidth / 2, rejectY, 17);
                if (selectedIndex == 1) {
                    iconFont.drawChar(graphics, '\u0001', screenWidth / 2 - rejectWidth / 2 - iconFont.charWidth('\u0001'), rejectY);
                    iconFont.drawChar(graphics, '\0', screenWidth / 2 + rejectWidth / 2, rejectY);
                }
            } else {
                bodyFont.drawLayout(graphics);
            }
        }
        String leftLabel = null;
        String centerLabel = null;
        String rightLabel = !actionState.focused ? closeLabel : backLabel;
        if (actionState.items.size() > 0) {
            centerLabel = deleteLabel;
            String label;
            if (actionState.focused) {
                label = dialogBody;
                leftLabel = label;
            } else if (selectedAction != null) {
                if (selectedAction.type == 5) {
                    label = commandMiddle;
                    leftLabel = label;
                } else if (selectedAction.type == 6) {
                    label = detailsLabel;
                    leftLabel = label;
                }
            }
        }
        drawFooter(graphics, leftLabel, centerLabel, rightLabel);
    }

    private void drawFooter(Graphics graphics, String leftLabel, String centerLabel, String rightLabel) {
        int footerY = this.contentHeight;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // While an advert is showing, the footer slides away to make room for the info hint
        if (activeMenu != null && activeMenu.scrolling && activeMenu.displayBody != null) {
            int tick = (int) (System.currentTimeMillis() - activeMenu.scrollStart);
            int duration = (int) activeMenu.scrollDuration;
            int slide = 0;
            if (tick < duration / 8) {
                slide = bodyFont.lineHeight - bodyFont.lineHeight * tick / (duration / 8);
            } else if (tick > 7 * duration / 8) {
                slide = bodyFont.lineHeight * (tick - 7 * duration / 8) / (duration / 8);
            } else {
                graphics.setColor(0);
                int stripHeight = bodyFont.lineHeight;
                int slideStep;
                if (tick < duration / 4) {
                    slideStep = bodyFont.lineHeight * (tick - duration / 8) / (duration / 8);
                    stripHeight = slideStep;
                } else if (tick > 3 * duration / 4) {
                    slideStep = bodyFont.lineHeight - bodyFont.lineHeight * (tick - 3 * duration / 4) / (duration / 8);
                    stripHeight = slideStep;
                }
                graphics.fillRect(0, screenHeight - stripHeight, screenWidth, stripHeight);
                bodyFont.drawString(graphics, "press # for more info", screenWidth / 2, screenHeight - stripHeight, 17);
            }
            footerY = screenHeight - slide;
            graphics.setClip(0, footerY, screenWidth, titleFont.lineHeight);
        }
        footerY += 4;
        if (leftLabel != null) {
            bodyFont.drawString(graphics, leftLabel, 2, footerY, 20);
        }
        if (centerLabel != null) {
            bodyFont.drawString(graphics, centerLabel, screenWidth / 2, footerY, 17);
        }
        if (rightLabel != null) {
            bodyFont.drawString(graphics, rightLabel, screenWidth - 2, footerY, 24);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void paintBuddy(Graphics graphics) {
        dialogBox.paint(graphics, screenWidth / 2 - dialogBox.width / 2, screenHeight / 2 - dialogBox.height / 2);
        int top = dialogBox.contentY;
        int left = dialogBox.contentX;
        graphics.setColor(10316810);
        graphics.fillRoundRect(left + 4, top + 4, dialogBox.innerWidth - 1, backing.getHeight() + 4, 4, 4);
        graphics.setColor(15316297);
        graphics.fillRoundRect(left, top, dialogBox.innerWidth - 1, backing.getHeight() + 4, 4, 4);
        graphics.setColor(16771254);
        graphics.drawRoundRect(left, top, dialogBox.innerWidth - 1, backing.getHeight() + 4, 4, 4);
        left += 2;
        top += 2;
        if (connecting) {
            String label = "CONNECTING";
            int labelWidth = bodyFont.stringWidth(label);
            if (instanceCount % 40 > 10) {
                label = new StringBuffer().append(label).append(".").toString();
            }
            if (instanceCount % 40 > 20) {
                label = new StringBuffer().append(label).append(".").toString();
            }
            if (instanceCount % 40 > 30) {
                label = new StringBuffer().append(label).append(".").toString();
            }
            bodyFont.drawString(graphics, label, dialogBox.contentX + dialogBox.innerWidth / 2 - labelWidth / 2, top, 20);
            return;
        }
        if (errorLines != null) {
            int listY = top + (backing.getHeight() + 4);
            bodyFont.drawLines(graphics, errorLines, dialogBox.contentX + dialogBox.innerWidth / 2, listY, 17);
            int hintY = listY + bodyFont.lineHeight * (errorLines.size() + 2);
            bodyFont.drawString(graphics, "PRESS ANY KEY", dialogBox.contentX + dialogBox.innerWidth / 2, hintY, 17);
            return;
        }
        graphics.drawImage(backing, left, top, 20);
        graphics.setClip(left + 4, top + 4, 24, 24);
        graphics.drawImage(avatars, left + 4, top + 4, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        bodyFont.drawString(graphics, selectedPlayer.alias, left + backing.getWidth() + 2, top, 20);
        int statusY = top + bodyFont.lineHeight;
        bodyFont.drawString(graphics, selectedPlayer.flagIndex == 1 ? selectedPlayer.gameName : "OFFLINE", left + backing.getWidth() + 2, statusY, 20);
        int textY = statusY + backing.getHeight();
        if (selectedPlayer.tagLine != null && selectedPlayer.tagLine.length() > 0) {
            Vector vector = bodyFont.wrapText(selectedPlayer.tagLine, dialogBox.innerWidth);
            bodyFont.drawLines(graphics, vector, dialogBox.contentX + dialogBox.innerWidth / 2, textY, 17);
            textY += vector.size() * bodyFont.lineHeight;
        }
        drawLevel(graphics, left, textY);
        int rowY = textY + badgeImage.getHeight();
        int baseX = left;
        int countryEndX = left + bodyFont.drawString(graphics, "COUNTRY: ", left, rowY, 20);
        graphics.setClip(countryEndX + 2, rowY, 16, 11);
        if (selectedPlayer.genderCode != -1) {
            graphics.drawImage(avatarStrip, countryEndX + 2 - selectedPlayer.genderCode * 16, rowY, 20);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int genderY = rowY + bodyFont.lineHeight;
        int textX = baseX;
        bodyFont.drawString(graphics, new StringBuffer().append("GENDER: ").append(Player2.genderName(selectedPlayer.type)).toString(), textX, genderY, 20);
        int optionCount = 0;
        int optionY = genderY + 2 * bodyFont.lineHeight;
        if (sendingRequest) {
            String label = "SENDING REQUEST";
            int sendingWidth = bodyFont.stringWidth(label);
            if (instanceCount % 40 > 10) {
                label = new StringBuffer().append(label).append(".").toString();
            }
            if (instanceCount % 40 > 20) {
                label = new StringBuffer().append(label).append(".").toString();
            }
            if (instanceCount % 40 > 30) {
                label = new StringBuffer().append(label).append(".").toString();
            }
            bodyFont.drawString(graphics, label, dialogBox.contentX + dialogBox.innerWidth / 2 - sendingWidth / 2, optionY, 20);
            return;
        }
        if (chatOpen) {
            if (!boxBuilt) {
                buddyInput.setBounds(screenWidth / 2, optionY, dialogBox.innerWidth - 10, barCapacity, true);
                boxBuilt = true;
            }
            buddyInput.paint(graphics, true);
            int sendY = optionY + buddyInput.height;
            if (this.buttonFocus == 0) {
                iconFont.drawChar(graphics, '\u0001', textX, sendY + (bodyFont.lineHeight >> 1) - (iconFont.lineHeight >> 1));
            }
            bodyFont.drawString(graphics, "SEND", textX + 10, sendY, 20);
            int closeY = sendY + bodyFont.lineHeight;
            if (this.buttonFocus == 1) {
                iconFont.drawChar(graphics, '\u0001', textX, closeY + (bodyFont.lineHeight >> 1) - (iconFont.lineHeight >> 1));
            }
            bodyFont.drawString(graphics, "CLOSE", textX + 10, closeY, 20);
            return;
        }
        if (selectedPlayer.equals(localPlayer)) {
            if (this.buttonFocus == 0) {
                iconFont.drawChar(graphics, '\u0001', textX, optionY + (bodyFont.lineHeight >> 1) - (iconFont.lineHeight >> 1));
            }
            bodyFont.drawString(graphics, "CLOSE", textX + 10, optionY, 20);
            return;
        }
        if (Player2.players.contains(selectedPlayer)) {
            if (selectedPlayer.flagIndex == 1) {
                if (localPlayer.gameName.equals(selectedPlayer.gameName) && boards != null) {
                    int focus = this.buttonFocus;
                    optionCount++;
                    if (focus == 0) {
                        iconFont.drawChar(graphics, '\u0001', textX, optionY + (bodyFont.lineHeight >> 1) - (iconFont.lineHeight >> 1));
                    }
                    bodyFont.drawString(graphics, "CHALLENGE", textX + 10, optionY, 20);
                    optionY += bodyFont.lineHeight;
                }
                if (allowGroup) {
                    if (!chatMembers.contains(selectedPlayer)) {
                        if (this.buttonFocus == optionCount++) {
                            iconFont.drawChar(graphics, '\u0001', textX, optionY + (bodyFont.lineHeight >> 1) - (iconFont.lineHeight >> 1));
                        }
                        bodyFont.drawString(graphics, "INVITE TO CHAT", textX + 10, optionY, 20);
                        optionY += bodyFont.lineHeight;
                    }
                } else {
                    if (this.buttonFocus == optionCount++) {
                        iconFont.drawChar(graphics, '\u0001', textX, optionY + (bodyFont.lineHeight >> 1) - (iconFont.lineHeight >> 1));
                    }
                    bodyFont.drawString(graphics, "PRIVATE CHAT", textX + 10, optionY, 20);
                    optionY += bodyFont.lineHeight;
                }
            }
            if (this.buttonFocus == optionCount++) {
                iconFont.drawChar(graphics, '\u0001', textX, optionY + (bodyFont.lineHeight >> 1) - (iconFont.lineHeight >> 1));
            }
            bodyFont.drawString(graphics, "SEND MESSAGE", textX + 10, optionY, 20);
            int nextY = optionY + bodyFont.lineHeight;
            if (state == 5) {
                if (this.buttonFocus == optionCount++) {
                    iconFont.drawChar(graphics, '\u0001', textX, nextY + (bodyFont.lineHeight >> 1) - (iconFont.lineHeight >> 1));
                }
                bodyFont.drawString(graphics, "REMOVE BUDDY", textX + 10, nextY, 20);
                nextY += bodyFont.lineHeight;
            }
            if (this.buttonFocus == optionCount) {
                iconFont.drawChar(graphics, '\u0001', textX, nextY + (bodyFont.lineHeight >> 1) - (iconFont.lineHeight >> 1));
            }
            bodyFont.drawString(graphics, "CLOSE", textX + 10, nextY, 20);
            return;
        }
        if (state != 2 && state != 8 && state != 31) {
            if (state == 12) {
                if (this.buttonFocus == 0) {
                    iconFont.drawChar(graphics, '\u0001', textX, optionY + (bodyFont.lineHeight >> 1) - (iconFont.lineHeight >> 1));
                }
                bodyFont.drawString(graphics, "CLOSE", textX + 10, optionY, 20);
            }
            return;
        }
        if (selectedPlayer.flagIndex == 1) {
            if (localPlayer.gameName.equals(selectedPlayer.gameName) && boards != null) {
                int focus = this.buttonFocus;
                optionCount++;
                if (focus == 0) {
                    iconFont.drawChar(graphics, '\u0001', textX, optionY + (bodyFont.lineHeight >> 1) - (iconFont.lineHeight >> 1));
                }
                bodyFont.drawString(graphics, "CHALLENGE", textX + 10, optionY, 20);
                optionY += bodyFont.lineHeight;
            }
            if (!allowGroup) {
                if (this.buttonFocus == optionCount++) {
                    iconFont.drawChar(graphics, '\u0001', textX, optionY + (bodyFont.lineHeight >> 1) - (iconFont.lineHeight >> 1));
                }
                bodyFont.drawString(graphics, "PRIVATE CHAT", textX + 10, optionY, 20);
                optionY += bodyFont.lineHeight;
            } else if (!chatMembers.contains(selectedPlayer)) {
                if (this.buttonFocus == optionCount++) {
                    iconFont.drawChar(graphics, '\u0001', textX, optionY + (bodyFont.lineHeight >> 1) - (iconFont.lineHeight >> 1));
                }
                bodyFont.drawString(graphics, "INVITE TO CHAT", textX + 10, optionY, 20);
                optionY += bodyFont.lineHeight;
            }
        }
        if (this.buttonFocus == optionCount++) {
            iconFont.drawChar(graphics, '\u0001', textX, optionY + (bodyFont.lineHeight >> 1) - (iconFont.lineHeight >> 1));
        }
        bodyFont.drawString(graphics, "SEND MESSAGE", textX + 10, optionY, 20);
        int nextY = optionY + bodyFont.lineHeight;
        if (this.buttonFocus == optionCount++) {
            iconFont.drawChar(graphics, '\u0001', textX, nextY + (bodyFont.lineHeight >> 1) - (iconFont.lineHeight >> 1));
        }
        bodyFont.drawString(graphics, "ADD BUDDY", textX + 10, nextY, 20);
        int afterY = nextY + bodyFont.lineHeight;
        if (this.buttonFocus == optionCount) {
            iconFont.drawChar(graphics, '\u0001', textX, afterY + (bodyFont.lineHeight >> 1) - (iconFont.lineHeight >> 1));
        }
        bodyFont.drawString(graphics, "CLOSE", textX + 10, afterY, 20);
    }

    private void drawLevel(Graphics graphics, int x, int y) {
        graphics.drawImage(badgeImage, screenWidth / 2, y, 17);
        int startY = y;
        // The rank shows as one row of small icons (remainder of 5) above a row of large ones (each worth 5)
        int startX = screenWidth / 2 - iconFont.stringWidth("\u0016\u0016\u0016") / 2;
        int rankIndex = Player2.rankNumber(selectedPlayer.rank);
        for (int k = 0; k < rankIndex % 5; k++) {
            startX += iconFont.drawChar(graphics, '\u0016', startX, y);
        }
        int stripX = screenWidth / 2 - iconFont.stringWidth("\u0015\u0015\u0015") / 2;
        int stripY = y + iconFont.lineHeight;
        for (int m = 0; m < rankIndex / 5; m++) {
            stripX += iconFont.drawChar(graphics, '\u0015', stripX, stripY);
        }
        int textY = startY + badgeImage.getHeight();
        bodyFont.drawString(graphics, new StringBuffer().append(Player2.rankNames[rankIndex]).append("(").append(rankIndex + 1).append(")").toString(), screenWidth / 2, textY,
                33);
    }

    private void paintChallenge(Graphics graphics) {
        challengeDialog.paint(graphics, screenWidth / 2 - challengeDialog.width / 2, screenHeight / 2 - challengeDialog.height / 2);
        int top = challengeDialog.contentY;
        int left = challengeDialog.contentX;
        graphics.setColor(10316810);
        graphics.fillRoundRect(left + 4, top + 4, challengeDialog.innerWidth - 1, backing.getHeight() + 6, 4, 4);
        graphics.setColor(15316297);
        graphics.fillRoundRect(left, top, challengeDialog.innerWidth - 1, backing.getHeight() + 6, 4, 4);
        graphics.setColor(16771254);
        graphics.drawRoundRect(left, top, challengeDialog.innerWidth - 1, backing.getHeight() + 6, 4, 4);
        left += 2;
        top += 2;
        graphics.drawImage(backing, left, top, 20);
        graphics.setClip(left + 4, top + 4, 24, 24);
        graphics.drawImage(avatars, left + 4, top + 4, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        bodyFont.drawString(graphics, challengeTarget.alias, left + backing.getWidth() + 2, top, 20);
        int rowY = top + bodyFont.lineHeight;
        int startX = left;
        int arrowX = left + (backing.getWidth() + 2);
        graphics.setClip(arrowX, rowY, 16, 11);
        if (challengeTarget.genderCode != -1) {
            graphics.drawImage(avatarStrip, arrowX - challengeTarget.genderCode * 16, rowY, 20);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int stepY = rowY + bodyFont.lineHeight;
        for (int k = 0; k < challengeTarget.rankNumber; k++) {
            iconFont.drawChar(graphics, '\u0015', arrowX, stepY);
            arrowX += iconFont.charWidth('\u0015');
        }
        int centerX = startX;
        int titleY = challengeDialog.contentY + 4 + (backing.getHeight() + 6) + 2;
        String modeLabel = "CHALLENGE";
        if (challengeType != 0) {
            modeLabel = "CHAT";
        }
        titleFont.drawString(graphics, modeLabel, screenWidth / 2, titleY, 17);
        int nextY = titleY + titleFont.lineHeight;
        int optionCount = 0;
        if (challengeAborted) {
            int lineY = nextY + bodyFont.lineHeight;
            String errorText = "AN ERROR OCCURED";
            StringBuffer buffer;
            String suffix;
            if (declined) {
                buffer = new StringBuffer().append(modeLabel);
                suffix = " DECLINED";
                errorText = buffer.append(suffix).toString();
            } else if (timedOut) {
                buffer = new StringBuffer().append(modeLabel);
                suffix = " TIMED OUT";
                errorText = buffer.append(suffix).toString();
            }
            bodyFont.drawString(graphics, errorText, centerX, lineY, 20);
            int hintY = lineY + bodyFont.lineHeight * 2;
            bodyFont.drawString(graphics, "PRESS FIRE TO CANCEL", centerX, hintY, 20);
            return;
        }
        long secondsLeft = (alertTimeMs + idleLimit - System.currentTimeMillis()) / 1000L;
        if (challengeOutgoing) {
            if (!challengeAccepted) {
                bodyFont.drawString(graphics, "WAITING FOR RESPONSE", centerX, nextY, 20);
                int lineY = nextY + bodyFont.lineHeight;
                bodyFont.drawString(graphics, new StringBuffer().append(secondsLeft).append(" secs left").toString(), centerX, lineY, 20);
                int hintY = lineY + bodyFont.lineHeight * 2;
                bodyFont.drawString(graphics, "PRESS FIRE TO CANCEL", centerX, hintY, 20);
                return;
            }
        } else if (!challengeAccepted) {
            bodyFont.drawString(graphics, new StringBuffer().append(secondsLeft).append(" secs left").toString(), centerX, nextY, 20);
            int buttonY = nextY + bodyFont.lineHeight * 2;
            int acceptX = buttonFocus == 0 ? iconFont.drawChar(graphics, '\u0001', centerX, buttonY) : iconFont.charWidth('\u0001');
            bodyFont.drawString(graphics, "ACCEPT", acceptX + centerX, buttonY, 20);
            int declineY = buttonY + bodyFont.lineHeight;
            int declineX = buttonFocus == 1 ? iconFont.drawChar(graphics, '\u0001', centerX, declineY) : iconFont.charWidth('\u0001');
            bodyFont.drawString(graphics, "DECLINE", declineX + centerX, declineY, 20);
            return;
        }
        bodyFont.drawString(graphics, new StringBuffer().append(modeLabel).append(" INITIATED").toString(), centerX, nextY, 20);
        int loadingY = nextY + bodyFont.lineHeight;
        if (frameCounter2 % 10 > 4) {
            bodyFont.drawString(graphics, "LOADING", centerX, loadingY, 20);
        }
    }

    private void setPendingState(byte dialogStep) {
        frameCounter = instanceCount;
        this.dialogStep = dialogStep;
        closing = true;
    }

    private void drawListItem(Graphics graphics, Image image, String label, String detail, boolean selected, int x, int y) {
        if (selected) {
            graphics.setColor(10420224);
            graphics.fillRoundRect(x, y, arrowBaseX, rowHeight, 4, 4);
        }
        int iconWidth = 0;
        if (image != null) {
            iconWidth = image.getWidth();
            graphics.drawImage(image, x + 1, y + 1, 20);
        }
        bodyFont.drawString(graphics, label, x + iconWidth + 5, y + 2, 16);
        if (label.equals(mainMenuItems[5]) && blink && frameCounter2 % 10 > 4) {
            iconFont.drawString(graphics, "\u0011", x + arrowBaseX - 5, y + rowHeight / 2 - iconFont.lineHeight / 2, 8);
        }
        Graphics target;
        int color;
        if (selected) {
            if (detail != null) {
                if (headerFont.stringWidth(detail) > arrowBaseX) {
                    Vector wrapped = headerFont.wrapText(detail, arrowBaseX - headerFont.stringWidth("...  "));
                    headerFont.drawString(graphics, new StringBuffer().append(wrapped.elementAt(0)).append("...").toString(), x + iconWidth + 5,
                            y + 2 + bodyFont.lineHeight, 16);
                } else {
                    headerFont.drawString(graphics, detail, x + iconWidth + 5, y + 2 + bodyFont.lineHeight, 16);
                }
            }
            target = graphics;
            color = 16777215;
        } else {
            target = graphics;
            color = 10066329;
        }
        target.setColor(color);
        graphics.drawRoundRect(x, y, arrowBaseX, rowHeight, 4, 4);
    }

    int                      stateValue;
    

    // drawing stuff

    private void paintTopPanel(Graphics g)
    {
        paintFrameWithMessage(g, (menuOpen ? "CURRENT PLAYERS" : (allowGroup ? "PRIVATE CHAT ROOM" : "PUBLIC CHAT ROOM")));
        if (!menuOpen)
        {
            chatPanel.paintList(g,12361099,8464424,12676415,true);
            if (currentRoomId == lobbyRoomId)
            {
                String c = "CONNECTING";
                int w = bodyFont.stringWidth(c);
                if (instanceCount % 40 > 10) c = c + ".";
                if (instanceCount % 40 > 20) c = c + ".";
                if (instanceCount % 40 > 30) c = c + ".";
                
                bodyFont.drawString(g,c,screenWidth/2-w/2, screenHeight/2,Graphics.VCENTER|Graphics.LEFT);
                drawFooter(g, backLabel, null, null);
                return;
            }
            friendList.paint(g, true);
            
        }
        else chatList.paintList(g,12361099,8464424,12676415,true);
        String leftSoft = null, middle = null, rightSoft = null;
        if (hasBuddies || challengeActive)
        {
            middle = this.commandMiddle;
        }
        else
        {
            if (currentRoomId == chatRoomId)
            {
                leftSoft = menuOpen ? backLabel : sendLabel;
                if (chatPanel.selectedIndex != 0) middle = hintText;
                rightSoft = commandRight;
            }
        }
        drawFooter(g, leftSoft, middle, rightSoft);
    }

    private void paintListPage(Graphics g)
    {
        paintFrameWithMessage(g, screenTitles[state - 1]);
        int top = boxY + focusRingWidth;
        boolean blah = !connecting && pendingCount != 1;

        if (blah)
        {
            int r = fieldNames.length / columns;
            if (fieldNames.length % columns != 0) r++;
            if (r == 0) r = columns;
            int h = contentHeight2 - 2 * focusRingWidth;

            if (fieldNames != null)
            {
                int w = (screenWidth - 2 * marginX) / columns;
                int rocX = screenWidth / 2 - 2 * w / 2 + marginX + selectedIndex % columns * w - (emptyIcon.getWidth() / 2 + padding);
                int rocW = emptyIcon.getWidth() + 2 * padding;
                int rocY = top + selectedIndex / columns * (h / r) - padding;
                int rocH = emptyIcon.getHeight() + 2 * padding;
                // slide the focus ring from its last position towards the selected icon
                if (lastSelected != selectedIndex)
                {
                    if (animSteps == 0) animSteps = animTotal;
                    animSteps--;
                    int originX = animX;
                    int originY = animY;
                    int finishX = screenWidth / 2 - 2 * w / 2 + marginX + selectedIndex % columns * w
                                  - (emptyIcon.getWidth() / 2 + padding);
                    int finishW = emptyIcon.getWidth() + 2 * padding;
                    int finishY = top + selectedIndex / columns * (h / r) - padding;
                    int finishH = emptyIcon.getHeight() + 2 * padding;

                    int diffX = finishX - originX;
                    int diffY = finishY - originY;
                    int mx = originX + diffX * (animTotal - animSteps) / animTotal;
                    int my = originY + diffY * (animTotal - animSteps) / animTotal;
                    rocX = mx;
                    rocY = my;
                    rocW = (rocW + finishW) / 2;
                    rocH = (rocH + finishH) / 2;
                    if (animSteps == 0) lastSelected = selectedIndex;
                }
                animX = rocX;
                animY = rocY;

                g.setColor(0xffffff);

                g.drawArc(rocX - 1, rocY - 1, rocW + 1, rocH + 1, 0, 360);
                g.drawArc(rocX - 2, rocY - 2, rocW + 3, rocH + 3, 0, 360);
                for (int i = 0; i < fieldNames.length; i++)
                {
                    g.drawImage(emptyIcon, screenWidth / 2 - 2 * w / 2 + marginX + i % columns * w, top + i / columns
                                                                                                    * (h / r), Graphics.TOP
                                                                                                               | Graphics.HCENTER);
                    if (avatarImages != null && avatarImages[i] != null)
                    {
                        g.drawImage(avatarImages[i], screenWidth / 2 - 2 * w / 2 + marginX + i % columns * w, top + i / columns
                                                                                                              * (h / r), Graphics.TOP
                                                                                                                         | Graphics.HCENTER);
                    }
                    if (state == 1 && actionCodes[i] == 8 && blink)
                    {
                        if (frameCounter2 % 10 > 4)
                        {
                            iconFont.drawString(g, "\u0011",
                                                screenWidth / 2 - 2 * w / 2 + marginX + i % columns * w, top + i / columns
                                                                                                          * (h / r),
                                                Graphics.RIGHT);
                        }
                    }
                    top += 2;
                    bodyFont.drawString(g, fieldNames[i], screenWidth / 2 - emptyIcon.getWidth() / 2 - 2 * w / 2 + marginX + i
                                                                                                          % columns * w
                                                          + emptyIcon.getWidth() / 2, top + i / columns * (h / r)
                                                                                      + emptyIcon.getHeight(), Graphics.TOP
                                                                                                               | Graphics.HCENTER);
                    if (itemDescs != null)
                    {
                        if (itemDescs.length > i)
                        {
                            top += bodyFont.lineHeight - 0;
                            bodyFont.drawString(g, itemDescs[i], screenWidth / 2 - emptyIcon.getWidth() / 2 - 2 * w / 2 + marginX
                                                                 + i % columns * w + emptyIcon.getWidth() / 2, top + i / columns
                                                                                                               * (h / r)
                                                                                                               + emptyIcon.getHeight(),
                                                Graphics.TOP | Graphics.HCENTER);
                            top -= bodyFont.lineHeight - 0;
                        }
                    }
                    top -= 2;
                    if (state == 20)
                    {
                        int x = screenWidth / 2 - 2 * w / 2 + marginX + i % columns * w;
                        int width = bodyFont.drawString(g, digigoodPrices[i] + "", x, top + i / columns * (h / r),
                                                        Graphics.TOP | Graphics.LEFT);
                        iconFont.drawString(g, "\u001b", x + width, top + i / columns * (h / r), Graphics.TOP
                                                                                                | Graphics.LEFT);
                    }
                }
            }
            String leftSoft = null, middle = null, rightSoft = null;
            if (state == 1)
            {
                if (actionCodes.length >= 2)
                {
                    if (actionCodes[1] == 28)
                    {
                        int width = 7 * screenWidth / 8;
            			int chatX = screenWidth / 2 - (width) / 2;
            			int chatY = top + contentHeight2 / 3;
                        chatLines = bodyFont.wrapText(chatText, width - 5
			                                                          - 5);
			            int chatHeight = chatLines.size()
			                              * bodyFont.lineHeight + 5
			                              + 5;
			            
			            // the chat backdrop is built once and then reused
			            if(actionImage == null)
			            {
			            	actionImage = Image.createImage(width, chatHeight);
			            	Graphics ag = actionImage.getGraphics();
			            	ag.setColor(chatBackgroundColor);
			            	ag.fillRect(0,0,width, chatHeight);
			            	cachedHeight = chatHeight;
			            	cachedWidth = width;
			            	cachedTop = chatBase;
			            	
			            	actionImage = ImageFilter.applyFilter(actionImage,this);
			            	System.gc();
			            }
			            
			            g.drawImage(actionImage, chatX, chatY, Graphics.TOP|Graphics.LEFT);
			            
			            bodyFont.drawLines(g, chatLines, screenWidth / 2 - (width - 5 - 5) / 2, chatY + 5, Graphics.TOP | Graphics.LEFT);
                    }
                }
                leftSoft = backLabel;
                rightSoft = commandRight;
            }
            else
            {
                leftSoft = backLabel;
            }
            drawFooter(g, leftSoft, middle, rightSoft);
        }
        else
        {
            paintConnecting(g, screenHeight / 2);

            if (state != 1) drawFooter(g, backLabel, null, null);
        }
    }
    
    private void paintConnecting(Graphics g,int y)
    {
    	String c = "CONNECTING";
        int w = bodyFont.stringWidth(c);
        if (instanceCount % 40 > 10) c = c + ".";
        if (instanceCount % 40 > 20) c = c + ".";
        if (instanceCount % 40 > 30) c = c + ".";

        bodyFont.drawString(g, c, screenWidth / 2 - w / 2, y, Graphics.VCENTER
                                                             | Graphics.LEFT);
        y = y + bodyFont.lineHeight;
        if (pendingCount == 1)
        {
            if (lastUpdateTime + timeoutMs * 3 < System.currentTimeMillis())
            {
                y = y + bodyFont.lineHeight;
                bodyFont.drawString(g, "it is likely there is a problem", screenWidth / 2, y,
                                    Graphics.TOP | Graphics.HCENTER);
                y = y + bodyFont.lineHeight;
                bodyFont.drawString(g, "with your network coverage", screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);

                y = y + bodyFont.lineHeight;
                bodyFont.drawString(g, "please try again later", screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                y = y + bodyFont.lineHeight;
                bodyFont.drawString(g, "or check your network settings", screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                if (lastUpdateTime + timeoutMs * 2 < System.currentTimeMillis())
                {
                    y = y + bodyFont.lineHeight;
                    bodyFont.drawString(g, "we appologise for the wait", screenWidth / 2, y,
                                        Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    if (lastUpdateTime + timeoutMs < System.currentTimeMillis())
                    {
                        y = y + bodyFont.lineHeight;
                        bodyFont.drawString(g, "please be patient", screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }

        }

    }



    private void paintFrameWithMessage(Graphics g, String c)
    {
        int bannerOffset = 0;
        int y = bannerHigh.getHeight() + 2;
        if (state == 29)
        {
            c = c + localPlayer.alias;
        }
        if (activeMenu != null && activeMenu.scrolling)
        {
            g.drawImage(bannerHigh, -activeMenu.scrollOffset, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(backgroundImage, 0, bannerHigh.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawImage(activeMenu.banner, screenWidth - activeMenu.scrollOffset, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(introImage, cornerX, cornerY - activeMenu.scrollOffset, Graphics.TOP | Graphics.LEFT);
            drawStatusBar(g);
            if (activeMenu.displayBody != null)
            {
                int x = g.getClipX();
                int ry = g.getClipY();
                int w = g.getClipWidth();
                int ht = g.getClipHeight();
                int rx = x;
                int rw = w;
                int rht = ht;
                int offset = -activeMenu.bannerWidth + activeMenu.bannerWidth * 2 * activeMenu.scrollOffset
                                                      / activeMenu.bannerWidth;
                if (offset >= screenWidth / 2 + bodyFont.stringWidth("press # for more info") / 2) offset = screenWidth / 2
                                                                                                             + bodyFont.stringWidth("press # for more info") / 2;
                g.setClip(screenWidth - offset, y, screenWidth, bodyFont.lineHeight);
                bodyFont.drawString(g, "press # for more info", screenWidth - offset, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(rx, ry, rw, rht);
                bannerOffset = activeMenu.scrollOffset;
            }

        }
        else
        {
            g.drawImage(bannerHigh, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(backgroundImage, 0, bannerHigh.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawImage(introImage, cornerX, cornerY, Graphics.TOP | Graphics.LEFT);
            drawStatusBar(g);
        }
        if (messageQueue.size() > 0)
        {
            synchronized (messageQueue)
            {
                if (messageScrollLeft > 0)
                {
                    int x = g.getClipX();
                    int ry = g.getClipY();
                    int w = g.getClipWidth();
                    int ht = g.getClipHeight();
                    g.setClip(labelGap + 3, y, screenWidth, bodyFont.lineHeight);
                    bodyFont.drawString(g, (String) messageQueue.elementAt(0), labelGap + 3, y + messageScrollLeft
                                                                                             - bannerOffset / 2, Graphics.TOP
                                                                                                                 | Graphics.LEFT);
                    g.setClip(x - 0, ry - 0, w, ht);
                    if (activeMenu == null || !activeMenu.scrolling)
                    {
                        messageScrollLeft--;
                        if (messageScrollLeft == 0) lastSendTime = System.currentTimeMillis();
                    }
                }
                else
                {
                    if (ackCount > 0)
                    {
                        int x = g.getClipX();
                        int ry = g.getClipY();
                        int w = g.getClipWidth();
                        int ht = g.getClipHeight();
                        g.setClip(labelGap + 3, y, screenWidth, bodyFont.lineHeight);
                        bodyFont.drawString(g, (String) messageQueue.elementAt(0), screenWidth - borderInset, y
                                                                                                              - (maxQueueSize - ackCount)
                                                                                                              - bannerOffset
                                                                                                              / 2, Graphics.TOP
                                                                                                                   | Graphics.RIGHT);
                        g.setClip(x - 0, ry - 0, w, ht);
                        if (activeMenu == null || !activeMenu.scrolling)
                        {
                            ackCount--;

                            if (ackCount == 0)
                            {
                                messageQueue.removeElementAt(0);
                                if (messageQueue.size() > 0)
                                {
                                    messageScrollLeft = maxQueueSize;
                                }
                            }

                        }
                    }
                    else
                    {
                        int x = g.getClipX();
                        int ry = g.getClipY();
                        int w = g.getClipWidth();
                        int ht = g.getClipHeight();
                        g.setClip(labelGap + 3, y, screenWidth, bodyFont.lineHeight);
                        bodyFont.drawString(g, (String) messageQueue.elementAt(0), screenWidth - borderInset, y
                                                                                                              - bannerOffset
                                                                                                              / 2, Graphics.TOP
                                                                                                                   | Graphics.RIGHT);
                        g.setClip(x - 0, ry - 0, w, ht);
                        if (System.currentTimeMillis() > lastSendTime + messageDuration)
                        {
                            ackCount = maxQueueSize;
                        }
                    }
                }
            }
        }
        else
        {
            if (c != null)
            {
                int x = g.getClipX();
                int ry = g.getClipY();
                int w = g.getClipWidth();
                int ht = g.getClipHeight();
                g.setClip(labelGap + 3, y, screenWidth, bodyFont.lineHeight);
                bodyFont.drawString(g, c, screenWidth - borderInset, y - bannerOffset / 2, Graphics.TOP | Graphics.RIGHT);
                g.setClip(x - 0, ry - 0, w, ht);
            }
        }
    }


    private void paintRoundedList(Graphics g)
    {
        paintFrameWithMessage(g, screenTitles[state - 1]);
        int top = boxY - 0;
        int left = marginX;
        g.setColor(0xbbbbbb);
        g.drawRoundRect(left, top, screenWidth - 2 * marginX, contentHeight2, 6, 6);
        left = left + contentMarginX;
        top = top + contentMarginY;

        boolean blah = !connecting && pendingCount != 1;

        if (blah)
        {
            if (fieldNames != null && fieldNames.length > 0)
            {
                for (int i = scrollOffset; i < fieldNames.length && i < scrollOffset + visibleRows; i++)
                {
                    drawListItem(g, avatarImages == null ? null : avatarImages[i], fieldNames[i], itemDescs == null ? null : itemDescs[i], selectedIndex == i, left, top);
                    if (selectedIndex == i)
                    {
                        int a = instanceCount - errorCount;
                        if (a <= arrowPeriod)
                        {
                            // sweep the selection marker across the row using fixed-point math
                            a = FixedPoint.toFixed(a);
                            int a90 = FixedPoint.toFixed(arrowPeriod);
                            int offsetX = FixedPoint.toInt(FixedPoint.mul(FixedPoint.div(a, a90), FixedPoint.toFixed(arrowBaseX - 9)));
                            g.drawLine(left + offsetX, top, left + offsetX + 5, top + rowHeight);
                            g.drawLine(left + offsetX + 1, top, left + offsetX + 6, top + rowHeight);
                            g.drawLine(left + offsetX + 2, top, left + offsetX + 7, top + rowHeight);
                            g.drawLine(left + offsetX + 4, top, left + offsetX + 9, top + rowHeight);
                        }
                    }
                    top += rowHeight + rowSpacing;
                }
                if (instanceCount % 20 > 9)
                {
                    if (scrollOffset > 0) iconFont.drawString(g, "\u0017", screenWidth / 2, contentHeight
                                                                                                        - iconFont.lineHeight
                                                                                                        / 2, Graphics.BOTTOM
                                                                                                             | Graphics.HCENTER);
                    if (fieldNames.length - scrollOffset - visibleRows > 0) iconFont.drawString(g, "\u0018",
                                                                                                screenWidth / 2,
                                                                                                contentHeight, Graphics.BOTTOM
                                                                                                               | Graphics.HCENTER);
                }
            }
            else
            {
                if (state == 10 || state == 11)
                {
                    String c = null;
                    if (!tournamentMode) c = "NO HIGHSCORES AVAILABLE";
                    else c = "NO TOURNAMENTS RUNNING";
                    bodyFont.drawString(g, c, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                else if (state == 13)
                {
                    String c = null;
                    if (!tournamentMode) c = "NO STATS AVAILABLE";
                    bodyFont.drawString(g, c, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            drawFooter(g, backLabel, null, null);
        }
        else
        paintConnecting(g, screenHeight / 2);
    }


    private void paintInvitePage(Graphics g)
    {
        paintFrameWithMessage(g, screenTitles[state - 1]);
        int top = boxY - 0;
        int left = marginX;
        g.setColor(0xbbbbbb);
        g.drawRoundRect(left, top, screenWidth - 2 * marginX, contentHeight2, 6, 6);
        top = top + 10;
        left = left + 10;
        int boxLeft = left;
        if (selectedIndex == 0)
        {
            iconFont.drawChar(g, '\u0001', left, top);
        }
        left = left + iconFont.charWidth('\u0001');
        bodyFont.drawString(g, "PICK FRIENDS PHONE NUMBER", left, top, Graphics.TOP | Graphics.LEFT);
        top = top + bodyFont.lineHeight;
        friendList.paintAt(g, left, top, false);
        top = top + friendList.height;
        left = boxLeft;
        if (selectedIndex == 1)
        {
            iconFont.drawChar(g, '\u0001', left, top);
        }
        left = left + iconFont.charWidth('\u0001');
        bodyFont.drawString(g, "INVITE", left, top, Graphics.TOP | Graphics.LEFT);
        drawFooter(g, backLabel, null, null);
    }

	String caption;
	String message;
	String hint;
    Image logoImage;
    Image iconImage;

    /**
     * Login or create-account form. Login mode shows only rows 0 and 1, and create mode adds rows
     * 2 to 5. Each row sits profileInput.height + 5 pixels below the previous one.
     */
    private void drawDojoProfile(Graphics g) {
        paintFrameWithMessage(g, "YOUR DOJO PROFILE");
        if (this.connecting) {
            // The text width is measured before the dots are added, so the text starts at the same
            // x while the dots grow.
            String str = "CONNECTING";
            int width = bodyFont.stringWidth(str);
            // instanceCount % 40 gives a 40-frame cycle: 0 to 10 shows no dots, 11 to 20 one, 21 to
            // 30 two, and 31 to 39 three.
            if (instanceCount % 40 > 10) {
                str = new StringBuffer().append(str).append(".").toString();
            }
            if (instanceCount % 40 > 20) {
                str = new StringBuffer().append(str).append(".").toString();
            }
            if (instanceCount % 40 > 30) {
                str = new StringBuffer().append(str).append(".").toString();
            }
            bodyFont.drawString(g, str, (screenWidth / 2) - (width / 2), screenHeight / 2, 6);
            drawFooter(g, this.backLabel, null, null);
            return;
        }
        // Once the account step is done the form is replaced by a result line. Returning here also
        // skips the footer, and any key continues.
        if (this.accountDone) {
            if (this.accountCreated) {
                bodyFont.drawString(g, "ACCOUNT CREATED", screenWidth / 2, screenHeight / 2, 3);
            } else {
                bodyFont.drawString(g, "LOGGED INTO ACCOUNT", screenWidth / 2, screenHeight / 2, 3);
            }
            bodyFont.drawString(g, "PRESS ANY KEY TO CONTINUE", screenWidth / 2, screenHeight, 33);
            return;
        }
        int y = boxY;
        int x = marginX;
        g.setColor(12303291);
        g.drawRoundRect(x, y, screenWidth - (2 * marginX), boxHeight, 6, 6);
        int x2 = x + 12;
        int y2 = y + 5;
        int x3 = x2;
        // Character 1 of iconFont marks the selected row, drawn 10 pixels left of its label.
        if (this.selectedIndex == 0) {
            iconFont.drawChar(g, (char) 1, x3 - 10, y2);
        }
        bodyFont.drawString(g, new StringBuffer().append(Player2.labels[0]).append(":").toString(), x3, y2, 4);
        // Every row offsets its value by the width of labels[1], not its own label, so all values
        // line up in one column.
        int x4 = x3 + (bodyFont.stringWidth(Player2.labels[1]) + 5);
        // Only the selected row shows the live profileInput. Other rows show the stored value, or
        // "edit" when it is null or empty.
        if (this.selectedIndex != 0) {
            String aliasDisplay = this.localPlayer.alias;
            if (aliasDisplay == null || aliasDisplay.length() == 0) {
                aliasDisplay = "edit";
            }
            bodyFont.drawString(g, aliasDisplay, x4, y2, 4);
        } else {
            this.friendList.paintAt(g, x4, y2, true);
        }
        int y3 = y2 + this.friendList.height + 5;
        int x5 = x3;
        if (this.selectedIndex == 1) {
            iconFont.drawChar(g, (char) 1, x5 - 10, y3);
        }
        bodyFont.drawString(g, new StringBuffer().append(Player2.labels[1]).append(":").toString(), x5, y3, 4);
        int x6 = x5 + (bodyFont.stringWidth(Player2.labels[1]) + 5);
        if (this.selectedIndex != 1) {
            // The password is shown as one '*' per character
            String masked = "";
            if (this.localPlayer.password == null || this.localPlayer.password.length() == 0) {
                masked = "edit";
            } else {
                int len = this.localPlayer.password.length();
                for (int n = 0; n < len; n++) {
                    masked = new StringBuffer().append(masked).append("*").toString();
                }
            }
            bodyFont.drawString(g, masked, x6, y3, 4);
        } else {
            this.friendList.paintAt(g, x6, y3, true);
        }
        int y4 = y3 + this.friendList.height + 5;
        int x7 = x5;
        if (this.createMode) {
            if (this.selectedIndex == 2) {
                iconFont.drawChar(g, (char) 1, x7 - 10, y4);
            }
            bodyFont.drawString(g, new StringBuffer().append(Player2.labels[2]).append(":").toString(), x7, y4, 4);
            int x8 = x7 + (bodyFont.stringWidth(Player2.labels[1]) + 5);
            // Each arrow is drawn in its active glyph (0 on the left, 1 on the right) unless the
            // gender is already at that end, in which case glyphs 2 and 4 are used.
            boolean canGoRight = this.localPlayer.type != 70;
            boolean canGoLeft = this.localPlayer.type != 32;
            int h3 = 0 + (iconFont.drawChar(g, canGoLeft ? (char) 0 : (char) 2, x8, y4) + 2);
            int h4 = h3 + (bodyFont.drawString(g, Player2.genderName(this.localPlayer.type), x8 + h3, y4, 4) + 2);
            iconFont.drawChar(g, canGoRight ? (char) 1 : (char) 4, x8 + h4, y4);
            int y5 = y4 + this.friendList.height + 5;
            x7 = x5;
            if (this.selectedIndex == 3) {
                iconFont.drawChar(g, (char) 1, x7 - 10, y5);
            }
            bodyFont.drawString(g, new StringBuffer().append(Player2.labels[3]).append(":").toString(), x7, y5, 4);
            int x10 = x7 + (bodyFont.stringWidth(Player2.labels[1]) + 5);
            // The left arrow is active only above index 0, and the right arrow only below the last
            // country.
            char leftArrow = this.localPlayer.genderCode > 0 ? (char) 0 : (char) 2;
            int h5 = 0 + (iconFont.drawChar(g, leftArrow, x10, y5) + 2);
            // flagStrip holds 16-pixel-wide flags side by side. The clip shows one cell, and the
            // image is shifted left by countryIndex * 16. For example, index 3 draws the strip 48
            // pixels left, exposing the fourth flag.
            g.setClip(x10 + h5, y5, 16, 11);
            // countryIndex -1 leaves the flag cell empty.
            if (this.localPlayer.genderCode != -1) {
                g.drawImage(this.avatarStrip, (x10 + h5) - (this.localPlayer.genderCode * 16), y5, 20);
            }
            // The clip is restored to the full screen so later drawing is not cut to the flag
            // cell.
            g.setClip(0, 0, screenWidth, screenHeight);
            int h6 = h5 + 18;
            int h7 = h6 + iconFont.drawChar(g, this.localPlayer.genderCode < Player2.countries.length - 1 ? (char) 1 : (char) 4, x10 + h6, y5);
            bodyFont.drawString(g, Player2.countryName(this.localPlayer.genderCode), x10 + h7, y5, 20);
            y4 = y5 + this.friendList.height + 5;
            x7 = x5;
            if (this.selectedIndex == 4) {
                iconFont.drawChar(g, (char) 1, x7 - 10, y4);
            }
            bodyFont.drawString(g, new StringBuffer().append(Player2.labels[4]).append(":").toString(), x7, y4, 4);
            int x12 = x7 + bodyFont.stringWidth(Player2.labels[1]) + 5;
            if (this.selectedIndex != 4) {
                String email = this.localPlayer.email;
                if (email == null || email.length() == 0) {
                    email = "edit";
                }
                bodyFont.drawString(g, email, x12, y4, 4);
            } else {
                this.friendList.paintAt(g, x12, y4, true);
            }
            int y6 = y4 + this.friendList.height + 5;
            x7 = x5;
            if (this.selectedIndex == 5) {
                iconFont.drawChar(g, (char) 1, x7 - 10, y6);
            }
            bodyFont.drawString(g, new StringBuffer().append(Player2.labels[5]).append(":").toString(), x7, y6, 4);
            int x13 = x7 + bodyFont.stringWidth(Player2.labels[1]) + 5;
            if (this.selectedIndex != 5) {
                String tag = this.localPlayer.tagLine;
                if (tag == null || tag.length() == 0) {
                    tag = "edit";
                }
                bodyFont.drawString(g, tag, x13, y6, 4);
            } else {
                this.friendList.paintAt(g, x13, y6, true);
            }
        }
        // The right footer label is bannerText while the player is locked, otherwise the create or
        // login label for the current mode.
        drawFooter(g, this.backLabel, null, !this.localPlayer.locked ? (this.createMode ? this.createLabel : this.subtitle) : this.bannerText);
    }

    /**
     * FIRE on row 0 goes to stage 11 and on row 1 to stage 10. moveSelection then ignores action
     * 8, so the cursor does not move. Key -6 resets the game before returning to stage 1.
     */
    private void handleAccountMenuKey(int key, int action) {
        if (this.fieldNames != null && this.fieldNames.length > 0) {
            if (action == 8) {
                if (this.selectedIndex == 0) {
                    changeStage((byte) 11);
                } else if (this.selectedIndex == 1) {
                    changeStage((byte) 10);
                }
            }
            moveSelection(action);
        }
        if (key == -6) {
            this.connection.resetGame();
            changeStage((byte) 1);
        }
    }

    private void drawDetailScreen(Graphics g) {
        // screenTitles is indexed by state - 1, so it needs an entry for every state that reaches
        // this screen.
        paintFrameWithMessage(g, this.screenTitles[this.state - 1]);
        int y = boxY;
        int x = marginX;
        g.setColor(12303291);
        g.drawRoundRect(x, y, screenWidth - (2 * marginX), boxHeight, 6, 6);
        // Drawn without a picture when avatarImages is null. Otherwise avatarIndex2 must be a
        // valid index into it.
        drawListItem(g, this.avatarImages != null ? this.avatarImages[this.avatarIndex2] : null, this.avatarText1, this.avatarText2, true, x + contentMarginX, y + contentMarginY);
        bodyFont.drawLayout(g);
        // The footer is left off while a popup or challenge is showing.
        if (!this.hasBuddies && !this.challengeActive) {
            drawFooter(g, this.backLabel, null, null);
        }
    }

    private void drawBuddiesScreen(Graphics g) {
        String text = "YOUR GAMES BUDDIES";
        if (this.choosingBuddy) {
            text = "CHOOSE A BUDDY";
        }
        paintFrameWithMessage(g, text);
        this.buddyList.paintList(g, 12361099, 8464424, 12676415, true);
        if (this.buddyList.items.size() == 0) {
            // The empty-list hint is wrapped once and cached. buddyHintLines must be cleared for a
            // new hint text to be rewrapped.
            if (this.buddyHintLines == null) {
                this.buddyHintLines = bodyFont.wrapText(this.buddyHintText, this.buddyList.width - this.buddyList.paddingX);
            }
            bodyFont.drawLines(g, this.buddyHintLines, this.buddyList.x + (this.buddyList.paddingX / 2), this.buddyList.y + bodyFont.height, 20);
        }
        drawFooter(g, this.backLabel, null, null);
        String str = null;
        String str2 = null;
        String str3 = null;
        // The middle command appears only when there is something to select. Back and the right
        // command are hidden while a popup or challenge is up, and the right command is also
        // hidden while autoAccept is set.
        if (this.buddyList.items.size() > 0) {
            str2 = this.commandMiddle;
        }
        if (!this.hasBuddies && !this.challengeActive) {
            str = this.backLabel;
            if (!this.autoAccept) {
                str3 = this.commandRight;
            }
        }
        drawFooter(g, str, str2, str3);
        if (this.buddyOnline) {
            drawBuddyPopup(g);
        }
    }

    /**
     * The popup body has one view at a time, checked in this order: progress message, error with
     * retry, request-sent OK, login notice, then the name entry.
     */
    private void drawBuddyPopup(Graphics g) {
        this.popupBox.paint(g, (screenWidth / 2) - (this.popupBox.width / 2), (screenHeight / 2) - (this.popupBox.height / 2));
        int y = this.popupBox.contentY + this.buddyInput.height / 2;
        int x = this.popupBox.contentX + 10;
        int w = iconFont.charWidth((char) 1);
        if (this.connecting || this.sendingRequest) {
            String str = "CONNECTING";
            if (this.sendingRequest) {
                str = "SENDING BUDDY REQUEST";
            }
            int width = bodyFont.stringWidth(str);
            if (instanceCount % 40 > 10) {
                str = new StringBuffer().append(str).append(".").toString();
            }
            if (instanceCount % 40 > 20) {
                str = new StringBuffer().append(str).append(".").toString();
            }
            if (instanceCount % 40 > 30) {
                str = new StringBuffer().append(str).append(".").toString();
            }
            bodyFont.drawString(g, str, this.popupBox.contentX + (this.popupBox.innerWidth / 2) - (width / 2), y, 20);
            return;
        }
        if (this.errorLines != null) {
            bodyFont.drawLines(g, this.errorLines, screenWidth / 2, y, 17);
            int y2 = y + (bodyFont.height * this.errorLines.size());
            if (this.buttonFocus == 0) {
                // Centres the arrow glyph on the text row. For example, a body height of 12 and an
                // icon height of 8 move it down 6 - 4 = 2 pixels.
                iconFont.drawChar(g, (char) 1, x, y2 + (bodyFont.height >> 1) - (iconFont.height >> 1));
            }
            bodyFont.drawString(g, "TRY AGAIN", x + w, y2, 20);
            int y3 = y2 + bodyFont.height;
            if (this.buttonFocus == 1) {
                iconFont.drawChar(g, (char) 1, x, y3 + (bodyFont.height >> 1) - (iconFont.height >> 1));
            }
            bodyFont.drawString(g, "CANCEL", x + w, y3, 20);
            return;
        }
        if (this.sendingRequest) {
            bodyFont.drawString(g, "SENDING BUDDY REQUEST", screenWidth / 2, y, 17);
            int y3 = y + bodyFont.height;
            if (this.buttonFocus == 0) {
                iconFont.drawChar(g, (char) 1, x, y3 + (bodyFont.height >> 1) - (iconFont.height >> 1));
            }
            bodyFont.drawString(g, "OK", x + w, y3, 20);
            return;
        }
        if (this.chatEnabled) {
            bodyFont.drawString(g, "LOG INTO", screenWidth / 2, y, 17);
            int y4 = y + bodyFont.height;
            bodyFont.drawString(g, "GAMEPORTAL.EXAMPLE", screenWidth / 2, y4, 17);
            int y5 = y4 + bodyFont.height;
            bodyFont.drawString(g, "TO IMPORT FACEBOOK", screenWidth / 2, y5, 17);
            int y6 = y5 + bodyFont.height;
            bodyFont.drawString(g, "FRIENDS", screenWidth / 2, y6, 17);
            bodyFont.drawString(g, "PRESS FIRE TO CONTINUE", screenWidth / 2, y6 + (bodyFont.height * 2), 17);
            return;
        }
        bodyFont.drawString(g, "ENTER THE NAME", screenWidth / 2, y, 17);
        int y7 = y + bodyFont.height;
        bodyFont.drawString(g, "OF YOUR BUDDY", screenWidth / 2, y7, 17);
        int y8 = y7 + bodyFont.height;
        // The input box is positioned only on first draw. boxBuilt must be cleared for it to be
        // placed again.
        if (!this.boxBuilt) {
            this.buddyInput.setBounds(screenWidth / 2, y8 + (this.buddyInput.height / 2), this.popupBox.innerWidth - 10, this.fontHeight, true);
            this.boxBuilt = true;
        }
        this.buddyInput.paint(g, true);
        int y9 = y8 + (2 * this.buddyInput.height);
        if (this.buttonFocus == 0) {
            iconFont.drawChar(g, (char) 1, x, y9 + (bodyFont.height >> 1) - (iconFont.height >> 1));
        }
        bodyFont.drawString(g, "ADD", x + w, y9, 20);
        int y10 = y9 + bodyFont.height;
        if (this.buttonFocus == 1) {
            iconFont.drawChar(g, (char) 1, x, y10 + (bodyFont.height >> 1) - (iconFont.height >> 1));
        }
        bodyFont.drawString(g, "CANCEL", x + w, y10, 20);
    }

    /**
     * Input precedence: closing swallows every key, then blocked, popup, challenge and the menu
     * view each take the key before the per-state dispatch. Anything thrown is logged here instead
     * of reaching the caller.
     */
    public final void onKeyPressed(int key, int action) {
        try {
            if (this.closing) {
                return;
            }
            // The '#' key opens ad details while the advert animates or scrolls, once per shown ad
            // and only if it has a body. There is no return, so the same key still reaches the
            // handlers below.
            if (this.activeMenu != null && ((this.activeMenu.animating || this.activeMenu.scrolling) && key == 35)) {
                if (!this.buddyInfoShown) {
                    if (this.activeMenu.displayBody != null) {
                        this.buddyInfoShown = true;
                        this.buddyName = this.activeMenu.displayTitle;
                        this.buddyId = this.activeMenu.displayBody;
                        this.buddyContact = this.activeMenu.displayTag;
                        showNotice("MORE INFO", new StringBuffer().append("Do you wish to find out more information about ").append(this.buddyName).toString(), false);
                    }
                }
            }
            if (this.blocked) {
                handleKeyPress(key, action);
                return;
            }
            if (this.hasBuddies) {
                handlePopupKey(key, action);
                return;
            }
            if (this.challengeActive) {
                handleChallengeKeys(key, action);
                return;
            }
            if (this.activeView == this.gridRows) {
                updateAccount(key, action);
                return;
            }
            switch (this.state) {
                case 1:
                case 3:
                case 19:
                    updateMainMenu(key, action);
                    return;
                case 2:
                    updatePlayers(key, action);
                    return;
                case 4:
                    updateEditProfile(key);
                    return;
                case 5:
                    updateOptions(key, action);
                    return;
                case 6:
                    handleAccountMenuKey(key, action);
                    return;
                case 8:
                    handleChallengeListKeys(key, action);
                    return;
                case 9:
                    handleTournamentKeys(key);
                    return;
                case 10:
                case 11:
                    handleMenuKeys(key, action);
                    return;
                case 12:
                    handleListKeys(key, action);
                    return;
                case 13:
                    updateLogin(key, action);
                    return;
                case 14:
                    clipRegion(key, action);
                    return;
                case 15:
                    updateInviteForm(key, action);
                    return;
                case 16:
                    handleGameListKey(key);
                    return;
                case 17:
                    handleInviteKeys(key, action);
                    return;
                case 20:
                    handleBuddyKey(key, action);
                    return;
                case 21:
                    handleBackToGamesKey(key);
                    return;
                case 22:
                    handleSettingsKey(key, action);
                    return;
                case 23:
                    handleBackKey(key);
                    return;
                case 24:
                    handleFaqListKey(key, action);
                    return;
                // Stage 25 leaves on any key, but only once the account reports ready. Until then
                // keys are dropped.
                case 25:
                    if (this.account.hasBanner()) {
                        changeStage((byte) 3);
                        return;
                    }
                    return;
                case 26:
                    handleDialogKey(key, action);
                    return;
                case 28:
                    handleToggleKey(key, action);
                    return;
                case 29:
                    handleResetKey(key, action);
                    return;
                case 30:
                    handleOptionsKey(key, action);
                    return;
                case 31:
                    handleSelectKey(key, action);
                    return;
                default:
                    return;
            }
        } catch (Throwable th) {
            LogMidlet.log(new StringBuffer().append("KeyPressed ").append(th).toString());
            th.printStackTrace();
        }
    }

    /**
     * UP and DOWN scroll the list unless they came from '8' or '2'. FIRE or '5' opens the selected
     * entry. On an empty list, elementAt throws, and onKeyPressed logs it.
     */
    private void handleSelectKey(int key, int action) {
        if (action == 6 && key != 56) {
            this.chatList.moveSelection(action);
            return;
        }
        if (action == 1 && key != 50) {
            this.chatList.moveSelection(action);
            return;
        }
        if (key == 53 || action == 8) {
            Object obj = this.chatList.items.elementAt(this.chatList.selectedIndex);
            if (obj instanceof LabelItem) {
                // Kind 1 entries load the next page at moreFromIndex + scrollSpeed, and kind 0
                // entries load the previous page.
                if (((LabelItem) obj).kind == 1) {
                    this.inputVisible = false;
                    requestChannel(this.moreFromIndex + this.scrollSpeed);
                    return;
                }
                if (((LabelItem) obj).kind == 0) {
                    this.inputVisible = true;
                    requestChannel(this.moreFromIndex - this.scrollSpeed);
                    return;
                }
            } else if (obj instanceof Player2) {
                sendProfileRequest2(((Player2) obj).alias, true);
            }
            return;
        }
        if (key == -6) {
            this.connecting = false;
            changeStage((byte) 30);
        }
    }

    /**
     * actionCodes must parallel fieldNames, since FIRE jumps to the stage stored at the selected
     * row.
     */
    private void handleOptionsKey(int key, int action) {
        moveSelection(action);
        if (action == 8) {
            changeStage(this.actionCodes[this.selectedIndex]);
        } else if (key != -6) {
        } else {
            changeStage((byte) 1);
        }
    }

    /**
     * Key -6 and the select input each only set flags and sizes here; the actual exit or action
     * follows later.
     */
    private void handleResetKey(int key, int action) {
        if (key == -6) {
            this.bottomPos = new int[]{5};
            this.bottomScrolling = true;
            this.exitPending = true;
        }
        if (key == -5 || key == 53 || action == 8) {
            this.pageLimits = new int[]{10};
            this.colOffsets = new int[]{10};
            this.pageLoaded = true;
            this.onlineText = null;
            this.onlineScrolling = true;
            this.actionPending = true;
        }
    }

    private void handleToggleKey(int key, int action) {
        moveSelection(action);
        if (action == 8) {
            // Row 0 opens the profile form in create mode, and any other row opens it in login
            // mode.
            this.createMode = this.selectedIndex == 0;
            changeStage((byte) 4);
        } else if (key != -6) {
        } else {
            changeStage((byte) 1);
        }
    }

    /**
     * Three rows: 0 toggles sound, 1 toggles vibration, 2 asks before erasing the profile. LEFT
     * and RIGHT stop at the ends instead of wrapping.
     */
    private void handleSettingsKey(int key, int action) {
        if (action == 2 || key == 52) {
            if (this.selectedIndex > 0) {
                this.selectedIndex--;
            }
        } else if (action == 5 || key == 54) {
            if (this.selectedIndex < 2) {
                this.selectedIndex++;
            }
        } else if (action == 8 || key == 53) {
            if (this.selectedIndex == 0) {
                soundEnabled = !soundEnabled;
            } else if (this.selectedIndex == 1) {
                sfxOn = !sfxOn;
                if (sfxOn) {
                    // A short vibration confirms the setting when it is turned on.
                    Display.getDisplay(midlet).vibrate(500);
                }
            } else {
                this.confirmPending = true;
                showNotice("ERASE", "Are you sure you want to clear your profile data?", false);
            }
            // itemDescs is rebuilt after every select so the shown values follow the flags.
            this.itemDescs = new String[]{soundEnabled ? "ON" : "OFF", sfxOn ? "ON" : "OFF", "PROFILE"};
        }
        // Back is checked on its own, so it works whatever the earlier branches did.
        if (key == -6) {
            changeStage((byte) 1);
        }
    }

    private void handleFaqListKey(int key, int action) {
        moveSelection(action);
        if (action == 8) {
            // faqIndex is saved before leaving, because stage 26 reads it and selectedIndex may
            // change there.
            this.faqIndex = this.selectedIndex;
            changeStage((byte) 26);
        }
        if (key == -6) {
            changeStage((byte) 1);
        }
    }

    /**
     * Moves the cursor up (1) or down (6) with wrap-around and keeps it inside the visible window
     * [scrollOffset, scrollOffset + visibleRows). It does nothing without fieldNames.
     */
    private void moveSelection(int direction) {
        if (this.fieldNames == null || this.fieldNames.length <= 0) {
            return;
        }
        switch (direction) {
            case 1:
                // Java % keeps the sign, so moving up from 0 gives -1, which is mapped to the last
                // row.
                this.selectedIndex = (this.selectedIndex - 1) % this.fieldNames.length;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.fieldNames.length - 1;
                }
                // selectionTime records the frame of the last cursor move.
                errorCount = instanceCount;
                if (this.selectedIndex < this.scrollOffset) {
                    this.scrollOffset = this.selectedIndex;
                    return;
                } else if (this.selectedIndex >= this.scrollOffset + this.visibleRows) {
                    // Scrolls only as far as needed. With 4 visible rows, moving from offset 1 to
                    // row 5 sets the offset to 5 + 1 - 4 = 2.
                    this.scrollOffset = (this.selectedIndex + 1) - this.visibleRows;
                    return;
                } else {
                    return;
                }
            case 6:
                // Wrapping down from the last row gives 0, and the first check below then resets
                // scrollOffset to 0.
                this.selectedIndex = (this.selectedIndex + 1) % this.fieldNames.length;
                errorCount = instanceCount;
                if (this.selectedIndex < this.scrollOffset) {
                    this.scrollOffset = this.selectedIndex;
                    return;
                } else if (this.selectedIndex >= this.scrollOffset + this.visibleRows) {
                    this.scrollOffset = (this.selectedIndex + 1) - this.visibleRows;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Up and down scroll the text held by bodyFont. Key -6 returns to the list at stage 24.
     */
    private void handleDialogKey(int key, int action) {
        if (key == -6) {
            changeStage((byte) 24);
        }
        if (key == -1 || action == 1) {
            bodyFont.scroll(true);
        } else if (key == -2 || action == 6) {
            bodyFont.scroll(false);
        }
    }

    private void handleBackKey(int key) {
        if (key == -6) {
            changeStage((byte) 1);
        }
    }

    /**
     * The first FIRE shows the hint and the second opens a two-button choice (hasGames). While the
     * choice is open, only up, down, key -5 and back are handled.
     */
    private void handleBuddyKey(int key, int action) {
        if (key == -6) {
            changeStage((byte) 19);
            return;
        }
        if (this.hasGames) {
            if (key == -1 || action == 1) {
                this.buttonFocus = 0;
                return;
            } else if (key == -2 || action == 6) {
                this.buttonFocus = 1;
                return;
            } else {
                if (key == -5) {
                    // With a name already entered, key -5 just clears the name and candidates and
                    // closes the choice.
                    if (this.buddyNameText != null) {
                        this.buddyNameText = null;
                        this.buddyCandidates = null;
                        this.hasGames = false;
                        return;
                    } else if (this.buttonFocus == 0) {
                        this.connecting = true;
                        // selectedIndex is cast to byte, so values above 127 wrap negative.
                        this.connection.sendRaw(new byte[]{-21, 1, (byte) this.selectedIndex}, 1);
                        return;
                    } else {
                        this.hasGames = false;
                        return;
                    }
                }
                return;
            }
        }
        if (key == -5 || action == 8) {
            if (!this.buddyHintShown) {
                this.buddyHintShown = true;
                return;
            } else {
                this.buttonFocus = 0;
                this.hasGames = true;
                return;
            }
        }
        updateMainMenu(key, action);
    }

    private void handleBackToGamesKey(int key) {
        if (key == -6) {
            changeStage((byte) 19);
        }
    }

    private void handleGameListKey(int key) {
        // Back leaves this screen only when there are no boards; otherwise key -6 is ignored.
        if ((this.boards == null || this.boards.length == 0) && key == -6) {
            changeStage((byte) 29);
        }
    }

	private void handleInviteKeys(int keyCode, int gameAction) {
		if (keyCode == -6) {
			changeStage((byte) 1);
			return;
		}
		if (gameAction == 6) {
			// The invite menu has three entries, indices 0 to 2.
			if (selectedIndex < 2) {
				++selectedIndex;
				return;
			}
		} else if (gameAction == 1) {
			if (selectedIndex > 0) {
				--selectedIndex;
				return;
			}
		} else if (gameAction == 8) {
			if (selectedIndex == 0) {
				try {
					// displayableChanged tells the shared OK/Cancel handler which form is open:
					// false for the phone number, true for the message text.
					displayableChanged = false;
					inviteForm = new Form("Invite a friend");
					nameField = new TextField("Enter a number or pick from your phone book", "", 25, TextField.PHONENUMBER);
					inviteForm.append(nameField);
					inviteForm.addCommand(okCommand);
					inviteForm.addCommand(cancelCommand);
					inviteForm.setCommandListener(this);
					// The current screen is saved so it can be restored when the form closes.
					previousScreen = Display.getDisplay(midlet).getCurrent();
					Display.getDisplay(midlet).setCurrent(inviteForm);
					return;
				} catch (Throwable t) {
					LogMidlet.log("keys_smsSend phone number select " + t);
					return;
				}
			}
			if (selectedIndex == 1) {
				try {
					displayableChanged = true;
					inviteForm = new Form("Write message");
					nameField = new TextField("Write message", "", 140, TextField.ANY);
					inviteForm.append(nameField);
					inviteForm.addCommand(okCommand);
					inviteForm.addCommand(cancelCommand);
					inviteForm.setCommandListener(this);
					previousScreen = Display.getDisplay(midlet).getCurrent();
					Display.getDisplay(midlet).setCurrent(inviteForm);
					return;
				} catch (Exception e) {
					LogMidlet.log("keys_smsSend write sms " + e);
					return;
				}
			}
			if (selectedIndex == 2) {
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos);
					// Sends byte -87 with the last entered text, then drops the cached message
					// lines.
					dos.writeByte(-87);
					dos.writeUTF(lastInput);
					connection.sendRaw(bos.toByteArray(), 1);
					messageLines = null;
					return;
				} catch (Throwable t) {
					LogMidlet.log("chooseChallengeLocation() " + t);
					return;
				}
			}
		}
	}

	private void handleChallengeKeys(int keyCode, int gameAction) {
		if (challengeAborted) { // challenge aborted
			endChallenge(false);
			return;
		}
		if (challengeOutgoing) { // outgoing challenge
			if (!challengeAccepted) {
				if (keyCode == -5) {
					endChallenge(true);
				}
				return;
			}
		} else { // incoming challenge
			if (!challengeAccepted) {
				// keyCode 56 and 50 are the '8' and '2' number keys. They act as down and up next
				// to game actions 6 and 1.
				if (gameAction == 6 || keyCode == 56) {
					buttonFocus = 1;
				} else if (gameAction == 1 || keyCode == 50) {
					buttonFocus = 0;
				} else if (keyCode == -5) { // soft key select
					if (buttonFocus == 0) {
						challengeAccepted = true;
						// Accepting a type 1 or type 2 challenge with autoAccept set also
						// dismisses the dialog.
						if ((challengeType == 1 || (!challengeOutgoing && challengeType == 2)) && autoAccept) {
							dismissDialog();
						}
						try {
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(bos);
							// bestRank == Integer.MAX_VALUE means there is no framed route to the
							// target. The packet is then prefixed with byte -82 and the target
							// alias and sent raw. Otherwise bestRank, cast to a byte, addresses
							// the framed send.
							if (challengeTarget.bestRank == Integer.MAX_VALUE) {
								dos.writeByte(-82);
								dos.writeUTF(challengeTarget.alias);
							}
							// Reply layout: 51, then 1 to mark a reply (the challenge request
							// sends 0), then the type, then our alias.
							dos.writeByte(51);
							dos.writeByte(1);
							dos.writeByte(challengeType);
							dos.writeUTF(localPlayer.alias);
							if (challengeTarget.bestRank != Integer.MAX_VALUE) {
								connection.sendFramed(bos.toByteArray(), (byte) challengeTarget.bestRank, 1);
							} else {
								connection.sendRaw(bos.toByteArray(), 1);
							}
						} catch (Throwable t) {
							LogMidlet.log("chooseChallengeLocation() " + t);
						}
						// Once accepted, the same routing as an outgoing challenge connects to the
						// game.
						dispatchChallengeState();
					} else { // reject challenge
						endChallenge(true);
					}
				}
				return;
			}
		}
	}

	/**
	 * Type 0 goes through the lounge. Type 1, and an incoming type 2, either join a room on the
	 * current server or switch servers first. An outgoing type 2 sends the init packet.
	 */
	private void dispatchChallengeState() {
		if (challengeType == 0) {
			connection.startHandshake(activeMpItem);
		} else if (challengeType == 1 || (!challengeOutgoing && challengeType == 2)) {
			// The lounge is reset and the client reconnects only when the challenge is on a
			// different server. On the same server the room is joined directly.
			if (!activeMpItem.equals(connection.loungeServer)) {
				connection.resetLounge();
				connection.connectToServer(activeMpItem);
			} else {
				sendJoinRoom(true, activeIndex);
			}
		} else if (challengeOutgoing && challengeType == 2) {
			sendChallengeInit();
		}
	}

	private void clipRegion(int keyCode, int gameAction) {
		if (keyCode == -6) {
			changeStage((byte) 13);
			return;
		}
		if (keyCode == 50 || gameAction == 1) {
			bodyFont.scroll(true);
		} else if (keyCode == 56 || gameAction == 6) {
			bodyFont.scroll(false);
		}
	}

	private void handleListKeys(int keyCode, int gameAction) {
		if (keyCode == -6) {
			connection.resetZoneList();
			changeStage(tournamentMode ? (byte) 9 : (byte) 10);
		}
		// a page request is still pending
		if (dialogState == 1) {
			return;
		}
		if (gameAction == 6) {
			messagePanel.moveSelection(gameAction);
		} else if (gameAction == 1) {
			messagePanel.moveSelection(gameAction);
		} else if (gameAction == 8) {
			if (messagePanel.items.size() > 0) {
				Object obj = messagePanel.items.elementAt(messagePanel.selectedIndex);
				if (obj instanceof LeaderRow) {
					// Leaderboard rows take four entries each after seven leading entries, and the
					// alias is the first entry of a row. For example, row 2 reads index 4*2+7 =
					// 15.
					int row = messagePanel.selectedIndex;
					if (messagePanel.items.elementAt(0) instanceof LabelItem) {
						row--;
					}
					String alias = (String) chatLines2.elementAt(4 * row + 6 + 1);
					if (!alias.equals(localPlayer.alias)) {
						sendProfileRequest2(alias, true);
					} else {
						openPrivateChat(localPlayer);
					}
				} else if (obj instanceof LabelItem) {
					int action = ((LabelItem) messagePanel.items
							.elementAt(messagePanel.selectedIndex)).kind;
					if (action == 1) { // next page
						inputVisible = false;
						listOffset = listOffset + pageSize;
					} else if (action == 0) { // previous page
						inputVisible = true;
						listOffset -= pageSize;
						if (listOffset < 0) {
							listOffset = 0;
						}
					} else {
						return;
					}
					// Further list keys are ignored while dialogState is 1, until the requested
					// page arrives.
					dialogState = 1;
					connection.requestZoneList(chatRowCount, listOffset, pageSize);
				}
			}
		} else if (chatLines2 != null && chatLines2.size() > 0 && keyCode == -7) {
			openMenu(1);
		}
	}

	private void sendProfileRequest2(String alias, boolean openScreen) {
		try {
			profileName = alias;
			if (openScreen) {
				connecting = true;
				openPrivateChat(null);
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(-24);
			dos.writeByte(4);
			dos.writeUTF(alias);
			connection.sendRaw(bos.toByteArray(), 1);
		} catch (Throwable t) {
			LogMidlet.log("sendProfileRequest() : " + t);
		}
	}

	private void handleTournamentKeys(int keyCode) {
		if (keyCode == -6) {
			changeStage((byte) 11);
			return;
		}
		if (connecting) {
			return;
		}

		int[] menuItems;
		if (keyCode == -7) {
			try {
				// Tournament records take sixteen entries each after one leading entry, and field
				// 3 holds a URL. For record 2 that is index 2*16+1+3 = 36.
				String url = (String) messages2.elementAt(selectedIndex2 * 16 + 1 + 3);
				if (url.length() > 0) {
					// After handing the URL to the platform, the MIDlet always exits, whatever
					// platformRequest returns.
					midlet.platformRequest(url);
					midlet.notifyDestroyed();
				}
			} catch (Throwable t) {
				LogMidlet.log("Menus.keys_menuTournamentData() Exception: " + t);
			}
			return;
		} else if ('F' == playState) { // finished tournament
			menuItems = new int[]{2};
		} else if ('N' == playState) {
			// menuItems maps the highlighted button to an action: 0 opens stage 16, 1 registers
			// and 2 opens the leaderboard. An unstarted tournament shows no button when
			// registrationStatus is >= 0 or -3.
			if (listEnd >= 0 || listEnd == -3) {
				return;
			}
			menuItems = new int[]{1};
		} else {
			if (listEnd < 0 && listEnd != -3) {
				menuItems = new int[]{1, 2};
			} else {
				menuItems = new int[]{0, 2};
			}
		}
		if (keyCode == -5 && !connecting) {
			if (menuItems[selectedIndex] == 0) {
				changeStage((byte) 16);
				return;
			} else if (menuItems[selectedIndex] == 1) {
				if (challengeLevel > 0) {
					challengePending = true;
					String notice = "This tournament costs " + challengeLevel + " coins, are you sure?";
					// The gameId field is the balance compared against the buy-in.
					if (localPlayer.gameId < challengeLevel) {
						notice = "You do not have enough coins.This tournament costs " + challengeLevel + " coins";
					}
					showNotice("REGISTER", notice, false);
				} else {
					// Field 0 of a tournament record is the id passed to requestInfo.
					int tournamentId = (Integer) messages2.elementAt(selectedIndex2 * 16 + 1 + 0);
					connection.requestInfo(tournamentId);
				}
				return;
			} else {
				listOffset = 0;
				int offset2 = (Integer) messages2.elementAt(16 * selectedIndex2 + 1 + 14);
				if (offset2 > 0) {
					// scroll the list so that the player's own row is visible
					LeaderRow tmp = new LeaderRow(null, 0);
					// This centres the player's own row in the page. With offset2 = 40 and
					// pageSize = 10 the list starts at 35. Near the end of a list longer than one
					// screen, it starts at remain - pageSize + 1 instead. A negative result is
					// clamped to 0.
					int disHeight = (messagePanel.height - messagePanel.paddingY) / tmp.getHeight(messagePanel.width);
					int remain = (Integer) messages2.elementAt(16 * selectedIndex2 + 1 + 12);
					listOffset = offset2 - pageSize / 2;
					if (listOffset + disHeight > remain && remain > disHeight) {
						listOffset = remain - pageSize + 1;
					}
					if (listOffset < 0) {
						listOffset = 0;
					}
					hasBuyIn = true;
				}
				connection.requestZoneList(chatRowCount, listOffset, pageSize);
				dialogState = connection.getZoneState();
				changeStage((byte) 12);
				return;
			}
		} else if (keyCode == -4) {
			// The selection stays inside the current button set.
			if (selectedIndex < menuItems.length - 1) {
				selectedIndex++;
			}
		} else if (keyCode == -3 && selectedIndex > 0) {
			selectedIndex--;
		}
	}

	private void handleMenuKeys(int keyCode, int gameAction) {
		if (keyCode == -6) { // back
			changeStage((byte) 6);
			return;
		}
		if (entryCount > 0) {
			moveSelection(gameAction);
			switch (gameAction) {
				case 8:
					selectedIndex2 = selectedIndex;
					listOffset = 0;
					if (tournamentMode) {
						// Tournament fields: 9 is the label, 10 the play state, 11 the buy-in, 14
						// the registration status and 0 the row count.
						leaderboardTitle = (String) messages2.elementAt(selectedIndex2 * 16 + 9 + 1);
						playState = (Character) messages2.elementAt(selectedIndex2 * 16 + 10 + 1);
						challengeLevel = (Integer) messages2.elementAt(selectedIndex2 * 16 + 11 + 1);
						listEnd = (Integer) messages2.elementAt(selectedIndex2 * 16 + 14 + 1);
						chatRowCount = (Integer) messages2.elementAt(16 * selectedIndex2 + 1 + 0);
						String img_key;
						// A null key falls back to bodyImage. A download is queued only when the
						// key differs from the image already shown.
						if ((img_key = NetworkManager.stripFirstDot((String) messages2.elementAt(selectedIndex2 * 16 + 4 + 1))) == null) {
							currentImage = defaultImage;
						} else if (imageName == null || !imageName.equals(img_key)) {
							currentImage = null;
							imageName = null;
							pendingImageKey = img_key;
							connection.requestDownload(pendingImageKey, 1);
						}
					} else {
						chatRowCount = (Integer) messages2.elementAt(6 * selectedIndex2 + 1 + 0);
						int offset1 = (Integer) messages2.elementAt(6 * selectedIndex2 + 1 + 4);
						if (offset1 > 0) {
							// scroll the list so that the player's own row is visible
							LeaderRow tmp = new LeaderRow(null, 0);
							// The centring here matches the tournament case, but the records are
							// six fields wide. The player's row is field 4 and the row total is
							// field 2.
							int disHeight = (messagePanel.height - messagePanel.paddingY) / tmp.getHeight(messagePanel.width);
							int remain = (Integer) messages2.elementAt(6 * selectedIndex2 + 1 + 2);
							listOffset = offset1 - pageSize / 2;
							if (listOffset + disHeight > remain && remain > disHeight) {
								listOffset = remain - pageSize + 1;
							}
							if (listOffset < 0) {
								listOffset = 0;
							}
							hasBuyIn = true;
						}
						connection.requestZoneList(chatRowCount, listOffset, pageSize);
					}
					changeStage(tournamentMode ? (byte) 9 : (byte) 12);
					break;
				default:
					break;
			}
		}
	}

	private void handleChallengeListKeys(int keyCode, int gameAction) {
		if (keyCode == -6) {
			// The first back press returns focus to the list, and the second leaves the screen.
			// Either way, the cached challenge data and image are released.
			if (!actionState.focused) {
				actionState.focused = true;
			} else {
				changeStage(autoAccept ? (byte) 2 : (byte) 1);
			}
			challengeItems = null;
			cachedImage = null;
			System.gc();
			return;
		}

		if (actionState.items.size() <= 0) {
			return;
		}

		if (keyCode == -7) {
			// The index is captured before removeChallengeAt changes the selection.
			int clearIndex = actionState.selectedIndex;
			actionState.focused = true;
			removeChallengeAt(clearIndex);
		} else if (gameAction == 6 || keyCode == 56) {
			if (actionState.focused) {
				actionState.moveSelection(gameAction);
			} else if (selectedAction != null) {
				if (selectedAction.type == 5) {
					selectedIndex = 1;
				} else {
					bodyFont.scroll(false);
				}
			}
		} else if (gameAction == 1 || keyCode == 50) {
			if (actionState.focused) {
				actionState.moveSelection(gameAction);
			} else if (selectedAction != null) {
				if (selectedAction.type == 5) {
					selectedIndex = 0;
				} else {
					bodyFont.scroll(true);
				}
			}
		} else if (gameAction == 8) {
			if (actionState.focused) {
				actionState.focused = false;
				selectedAction = (ChatMessage) actionState.items.elementAt(actionState.selectedIndex);
				// Opening a message clears its flag, hides its option and recomputes the blinking
				// unread marker.
				selectedAction.flag = false;
				hideOption(selectedAction.id);
				cachedImage = null;
				clearChat();
			} else if (selectedAction.type == 6) {
				sendProfileRequest2(selectedAction.owner.alias, true);
			} else {
				actionState.focused = true;
				challengeItems = null;
				cachedImage = null;
				if (selectedAction.type == 5) {
					// For a type 5 message, selectedIndex 0 means allow and 1 means deny. The up
					// and down keys set these two values.
					sendAllowBuddy(selectedIndex == 0, selectedAction.owner.alias);
					removeChallengeAt(actionState.selectedIndex);
				}
				selectedAction = null;
			}
		}
	}

	/** Sets the unread marker when any message in the list is still flagged. */
	private void clearChat() {
		boolean hasUnread = false;
		for (int i = 0; i < actionState.items.size(); ++i) {
			if (((ChatMessage) actionState.items.elementAt(i)).flag) {
				hasUnread = true;
			}
		}
		blink = hasUnread;
	}

	private void removeChallengeAt(int index) {
		sendDeleteMessage(((ChatMessage) actionState.items.elementAt(index)).id);
		selectedAction = null;
		// The selection is moved before the element is removed, with the index already captured by
		// the caller.
		actionState.moveSelection(1);
		actionState.items.removeElementAt(index);
		clearChat();
	}

	private void handlePopupKey(int keyCode, int actionId) {
		if (errorLines != null) {
			resetChatState();
			return;
		} else if (connecting) {
			return;
		}
		// number of buttons shown in the player popup
		int count = 0;
		// The number of buttons must follow the same conditions and order as the select branch
		// below, where each shown button takes the next index. A change in one place needs the
		// same change in the other.
		if (chatOpen) {
			count = 2;
		} else {
			if (!selectedPlayer.equals(localPlayer)) {

				// Buddies and non-buddies get different button sets.
				if (Player2.players.contains(selectedPlayer)) {
					if (selectedPlayer.flagIndex == 1) {
						if (localPlayer.gameName.equals(selectedPlayer.gameName)) {
							if (boards != null) {
								count++;
							}
						}
						if (!allowGroup || !chatMembers.contains(selectedPlayer)) {
							++count;
						}
					}
					count += 3;

					if (state == 5) { // can remove from friends
						count++;
					}
				} else if (state == 2 || state == 8 || state == 31) {
					if (selectedPlayer.flagIndex == 1) {
						if (localPlayer.gameName.equals(selectedPlayer.gameName)) {
							if (boards != null) {
								count++;
							}
						}
						if (!allowGroup || !chatMembers.contains(selectedPlayer)) {
							++count;
						}
					}
					count += 4;
				} else if (state == 12) {
					count = 2;
				}
			} else {
				count = 2;
			}

			--count;
		}
		// Keys 8 and 2 are kept out of focus movement here. They fall through to the text box
		// while a message is being composed.
		if (actionId == 6 && keyCode != 56) {
			if (buttonFocus < count - 1) {
				++buttonFocus;
			}
		} else if (actionId == 1 && keyCode != 50) {
			if (buttonFocus > 0) {
				--buttonFocus;
			}
		} else {
			if (keyCode == -5) // soft key select
			{
				int index = 0;
				if (chatOpen) { // send chat
					chatOpen = false;
					if (buttonFocus == 0) {
						String message = buddyInput.getText();
						// Sending an empty message just closes the compose box and sends nothing.
						if (message.length() > 0) {
							buttonFocus = 0;
							sendPrivateMessage(message, selectedPlayer.alias);
							buddyInput.setText("");

							showNotice("MESSAGE SENT", "a message was sent to " + selectedPlayer.alias, false);

							resetChatState();
						}
					} else {
						buddyInput.setText("");
						buttonFocus = 0;
					}
					return;
				}

				if (selectedPlayer.equals(localPlayer)) {
					if (this.buttonFocus == 0) {
						resetChatState();
					}
				} else if (Player2.players.contains(selectedPlayer)) {
					// this is a buddy

					if (selectedPlayer.flagIndex == 1) {
						if (localPlayer.gameName.equals(selectedPlayer.gameName) && boards != null) {
							if (buttonFocus == index++) // challenge
							{
								if (boards != null && boards.length != 0) {
									initiateChallenge(selectedPlayer, (byte) 0);
								} else {
									showNotice("ERROR", "Game servers are unavailable at the moment, please try again later", false);
								}
								resetChatState();
								return;
							}
						}
						if (allowGroup) {
							if (!chatMembers.contains(selectedPlayer)) {
								if (buttonFocus == index++) // challenge
								{
									initiateChallenge(selectedPlayer, (byte) 2);
									resetChatState();
								}
							}
						} else {
							if (buttonFocus == index++) // challenge
							{
								initiateChallenge(selectedPlayer, (byte) 1);
								resetChatState();
							}
						}
					}

					if (buttonFocus == index++) // private message
					{
						chatOpen = true;
						buttonFocus = 0;
					}

					if (state == 5) {
						if (buttonFocus == index++) // remove friend
						{
							sendBuddyRemove(selectedPlayer.alias);
							// The buddy is removed locally at the same moment the removal is sent.
							buddyList.items.removeElement(selectedPlayer);
							buddyList.moveSelection(-2);
							resetChatState();
							return;
						}
					}
					if (buttonFocus == index) // back
					{
						resetChatState();
					}
				} else if (state == 2 || state == 8 || state == 31) {
					// this is a non-buddy player

					if (selectedPlayer.flagIndex == 1) {
						if (localPlayer.gameName.equals(selectedPlayer.gameName) && boards != null) {
							if (buttonFocus == index++) // challenge
							{
								if (boards != null && boards.length != 0) {
									initiateChallenge(selectedPlayer, (byte) 0);
									resetChatState();
								} else {
									showNotice("ERROR", "Game servers are unavailable at the moment, please try again later", false);
								}
								return;
							}
						}
						if (allowGroup) {
							if (!chatMembers.contains(selectedPlayer)) {
								if (buttonFocus == index++) // challenge
								{
									initiateChallenge(selectedPlayer, (byte) 2);
									resetChatState();
								}
							}
						} else {
							if (buttonFocus == index++) // challenge
							{
								initiateChallenge(selectedPlayer, (byte) 1);
								resetChatState();
							}
						}
					}

					if (buttonFocus == index++) // private message
					{
						chatOpen = true;
						buttonFocus = 0;
					}
					if (buttonFocus == index++) // add friend
					{
						sendAddBuddy(selectedPlayer.alias);
						buddyName2 = selectedPlayer.alias;
					}
					if (buttonFocus == index) // back
					{
						resetChatState();
					}
				} else if (state == 12) {
					if (buttonFocus == 0) {
						resetChatState();
					}
				}
			} else if (buddyInput != null) {
				// pass the key to the text box while composing a message
				if (chatOpen) {
					buddyInput.handleKey(keyCode);
				}
			}
		}
	}

	private void clearSelection() {
		challengeActive = false;
		challengeAccepted = false;
		challengeAccepted2 = false;
		challengeOutgoing = false;
		challengeAborted = false;
		timedOut = false;
		challengeInitSent = false;
		// -1 marks that no challenge type is set.
		challengeType = -1;
		challengeTarget = null;
		focusAllLists();
	}

	/**
	 * The peer is told about the failure before clearSelection, because clearSelection sets
	 * challengeTarget to null.
	 */
	private void endChallenge(boolean showConnecting) {
		sendChallengeFailure2(challengeTarget.alias, showConnecting);
		clearSelection();
	}

	private void initiateChallenge(Player2 target, byte type) {
		// Only one challenge can be in progress at a time.
		if (challengeActive) {
			return;
		}
		// Type 2 does not depend on game servers, so only the other types are checked.
		if (type != 2 && !chooseOpponent(type)) {
			showNotice("ERROR", "Game servers are unavailable at the moment, please try again later", false);
			return;
		}
		clearSelectionFlags();
		if (type != 0) {
			// Every challenge type except 0 forces the raw route, so the -82/alias prefix is
			// always written for those types.
			Player2 copy = new Player2();
			copy.alias = target.alias;
			copy.genderCode = target.genderCode;
			copy.setRank(target.rank);
			copy.bestRank = Integer.MAX_VALUE;
			target = copy;
		}
		this.challengeType = type;
		challengeActive = true;
		buttonFocus = 0;
		challengeInitSent = false;
		this.challengeTarget = target;
		challengeAccepted2 = false;
		challengeAccepted = false;
		challengeOutgoing = true;
		challengeAborted = false;
		timedOut = false;
		// The start time lets an unanswered challenge be timed out.
		alertTimeMs = System.currentTimeMillis();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			if (this.challengeTarget.bestRank == Integer.MAX_VALUE) {
				dos.writeByte(-82);
				dos.writeUTF(this.challengeTarget.alias);
			}
			// Request layout: 51, 0, type, alias, score as an int, level as a byte, server id as a
			// byte, then activeIndex as an int. The receiver presumably reads these fields in this
			// order.
			dos.writeByte(51);
			dos.writeByte(0);
			dos.writeByte(type);
			dos.writeUTF(localPlayer.alias);
			dos.writeInt(localPlayer.rank);
			dos.writeByte(localPlayer.genderCode);
			dos.writeByte(activeMpItem.id);
			dos.writeInt(activeIndex);
			if (this.challengeTarget.bestRank != Integer.MAX_VALUE) {
				// The return keeps the packet from also being sent raw.
				connection.sendFramed(bos.toByteArray(), (byte) this.challengeTarget.bestRank, 1);
				return;
			}
			connection.sendRaw(bos.toByteArray(), 1);
		} catch (Throwable t) {
			LogMidlet.log("Lounge.initiateChallenge() " + t);
		}
	}

	private void clearSelectionFlags() {
		buddyList.focused = false;
		chatPanel.focused = false;
		chatList.focused = false;
		messagePanel.focused = false;
	}

    private void focusAllLists() {
        buddyList.focused = true;
        chatPanel.focused = true;
        chatList.focused = true;
        messagePanel.focused = true;
    }

    private void resetChatState() {
        hasBuddies = false;
        errorLines = null;
        focusAllLists();
        selectedPlayer = null;
    }

    private void updateMainMenu(int n, int n2) {
        // No return here. After -6 changes the stage, the key still runs through the checks below.
        if (n == -6) {
            if (state == 1) {
                changeStage((byte) 29);
            } else if (state == 3) {
                connecting = false;
                changeStage((byte) 1);
            } else if (state == 19) {
                changeStage((byte) 1);
            }
        }
        // While a request is in flight, only the -6 branch above responds; every other key is
        // dropped.
        if (connecting) {
            return;
        }
        if (state == 1 && n == -7) {
            if (activeView == gridRows) {
                hideMenu();
                return;
            }
            openMenu(4);
            return;
        }
        // Key 53 (the digit '5') or direction 8 activates the selected cell; any other direction
        // moves through the grid.
        if (n != 53 && n2 != 8) {
            // move through the menu grid, row by row
            switch (n2) {
                case 1:
                    // Cells are numbered row by row, so index = row * gridColumns + column. With 3
                    // columns and 8 items, index 7 is row 2, column 1. Moving right to 8 or down
                    // from 5 to 8 is refused because 8 is past the last item.
                    if (selectedIndex - gridColumns >= 0) {
                        selectedIndex = selectedIndex - gridColumns;
                    }
                    return;
                case 2:
                    if (selectedIndex % gridColumns > 0) {
                        selectedIndex = selectedIndex - 1;
                    }
                    return;
                case 5:
                    if (selectedIndex % gridColumns < gridColumns - 1 && selectedIndex + 1 < fieldNames.length) {
                        selectedIndex = selectedIndex + 1;
                    }
                    return;
                case 6:
                    if (selectedIndex + gridColumns < fieldNames.length) {
                        selectedIndex = selectedIndex + gridColumns;
                    }
                    return;
                default:
                    return;
            }
        }
        // `actionCodes` is indexed like `fieldNames`, so each grid cell maps to the stage code at
        // the same position.
        changeStage(actionCodes[selectedIndex]);
    }

    /**
     * Drops images, the shared static fonts and the `Cell` caches, then hints a collection.
     * Because the fonts are static, every instance loses them until they are set again.
     */
    public final void hide() {
        buddyHintShown2 = true;
        logoImage = null;
        backgroundImage = null;
        iconImage = null;
        avatarImageCache = null;
        avatarImage = null;
        if (activeMenu != null) {
            activeMenu.release();
        }
        headerFont = null;
        bodyFont = null;
        titleFont = null;
        iconFont = null;
        Cell.primaryCache = null;
        Cell.secondaryCache = null;
        System.gc();
    }

    private void updatePlayers(int n, int direction) {

        // In the lobby, only -7 gets past this point.
        if (currentRoomId == lobbyRoomId && n != -7) return;

        // Digit keys '8' (56), '2' (50) and '5' (53) are excluded from movement and selection.
        // They fall through to the last branch and are typed into the chat input.
        if (direction == 6 && n != 56) {
            if (menuOpen) {
                chatList.moveSelection(direction);
                return;
            }
            chatPanel.moveSelection(direction);
            return;
        }
        if (direction == 1 && n != 50) {
            if (menuOpen) {
                chatList.moveSelection(direction);
                return;
            }
            chatPanel.moveSelection(direction);
            return;
        }
        // Picks the sender of the highlighted message, or the highlighted member when the member
        // list is open. If there is no sender, nothing happens.
        if (direction == 8 && n != 53) {
            if (menuOpen) {
                selectedPlayer = (Player2) chatList.items.elementAt(chatList.selectedIndex);
                if (selectedPlayer != null) {
                    openPrivateChat(selectedPlayer);
                    return;
                }
            } else if (chatPanel.items.size() > 0) {
                selectedPlayer = ((ChatMessage) chatPanel.items.elementAt(chatPanel.selectedIndex)).owner;
                if (selectedPlayer != null) {
                    openPrivateChat(selectedPlayer);
                    return;
                }
            }
        } else if (n == -7) {
            // -7 toggles the menu, and only in the chat room. Showing it takes focus off the
            // visible list; hiding it gives focus back.
            if (currentRoomId != chatRoomId) return;
            if (activeView == gridRows) {
                hideMenu();
                if (menuOpen) {
                    chatList.focused = true;
                    return;
                }
                chatPanel.focused = true;
                return;
            }
            if (activeView == hideState) {
                openMenu(0);
                if (menuOpen) {
                    chatList.focused = false;
                    return;
                }
                chatPanel.focused = false;
                return;
            }
        } else {
            if (n == -6) {
                if (currentRoomId == lobbyRoomId) {
                    changeStage((byte) 30);
                    dismissDialog();
                    return;
                }
                if (menuOpen) {
                    menuOpen = false;
                    chatPanel.focused = true;
                    return;
                }
                String string;
                // The own message is added to the panel locally before it is sent. The input is
                // cleared even when it was empty.
                if ((string = friendList.getText()).length() > 0) {
                    addChatMessage(new ChatMessage(null, string, 1, 1, localPlayer, null));
                    sendCommand(string);
                }
                friendList.setText("");
                return;
            }
            if (!menuOpen) {
                friendList.handleKey(n);
            }
        }
    }

    private void inputName() {
        // Name entry uses a smaller punctuation table than chat messages; `endNameInput` restores
        // the wider one.
        buddyInput.setCharTable(".-1!()<>");
        buttonFocus = 0;
        buddyOnline = true;
        boxBuilt = false;
        buddyList.focused = false;
    }

    private void endNameInput() {
        buddyInput.setCharTable(".,'?!@:/1+-=%()");
        buddyOnline = false;
        buddyList.focused = true;
        buddyOptions = null;
    }

    private void openPrivateChat(Player2 player2) {
        buttonFocus = 0;
        selectedPlayer = player2;
        dialogBox.setSize(this.leftColumnX, this.mapY);
        buddyInput.setCharTable(".,'?!@:/1+-=%()");
        hasBuddies = true;
        boxBuilt = false;
        clearSelectionFlags();
    }

    private void updateInviteForm(int n, int n2) {
        if (n == -6) {
            changeStage((byte) 5);
            return;
        }
        // The form has two rows: 0 opens the phone-number form, 1 sends an SMS to the number typed
        // in `friendList`.
        if (n2 == 6) {
            selectedIndex = 1;
            return;
        }
        if (n2 == 1) {
            selectedIndex = 0;
            return;
        }
        if (n2 == 8) {
            if (selectedIndex == 0) {
                try {
                    displayableChanged = false;
                    inviteForm = new Form("Invite a friend");
                    // Constraint 3 is `TextField.PHONENUMBER`, limited to 25 characters. The OK
                    // and Cancel commands go to this object's `commandAction`.
                    nameField = new TextField("Enter a number or pick from your phone book", "", 25, 3);
                    inviteForm.append(nameField);
                    inviteForm.addCommand(okCommand);
                    inviteForm.addCommand(cancelCommand);
                    inviteForm.setCommandListener(this);
                    // The displayable shown before the form is recorded before the form replaces
                    // it.
                    previousScreen = Display.getDisplay(midlet).getCurrent();
                    Display.getDisplay(midlet).setCurrent(inviteForm);
                    return;
                } catch (Throwable t) {
                    LogMidlet.log("keys_smsInvite " + t);
                    return;
                }
            }
            // Nothing is sent when no number is entered. The message goes to port 5000 of that
            // number, and any failure is only logged.
            if (selectedIndex == 1 && friendList.getText().length() > 0) {
                TextMessage textMessage;
                MessageConnection messageConnection = null;
                try {
                    (textMessage = (TextMessage) (messageConnection = (MessageConnection) Connector.open("sms://" + friendList.getText() + ":5000")).newMessage("text", "sms://" + friendList.getText() + ":5000")).setPayloadText("Jump into the Lounge, Totally free and you can win prizes http://lounge.example/");
                    messageConnection.send(textMessage);
                    return;
                } catch (Exception ex) {
                    LogMidlet.log("keys_smsInvite send sms " + ex);
                    return;
                } finally {
                    if (messageConnection != null) {
                        try {
                            messageConnection.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    private void updateOptions(int n, int n2) {
        // Three modes: `chatEnabled`, name entry (`buddyOnline`) and browsing the buddy list,
        // checked in that order.
        if (chatEnabled) {
            if (n2 == 8) {
                endNameInput();
                return;
            }
        } else if (buddyOnline) {
            // In name entry, -2 and -1 move `buttonFocus` between 0 (search) and 1 (cancel). Any
            // key other than -2, -1 or -5 is typed into the name.
            if (n == -2) {
                if (buttonFocus == 0) {
                    buttonFocus = 1;
                    return;
                }
            } else {
                if (n != -1) {
                    if (n == -5) {
                        if (buddyOptions != null) {
                            if (buttonFocus == 1) {
                                endNameInput();
                            } else {
                                buddyOptions = null;
                            }
                        }
                        // Confirm with focus 0 searches for the typed name; with focus 1 it leaves
                        // name entry.
                        if (buttonFocus == 0) {
                            buddyInput.commitPending();
                            sendAddBuddy(buddyInput.getText());
                            return;
                        }
                        endNameInput();
                        return;
                    }
                    buddyInput.handleKey(n);
                    return;
                }
                if (buttonFocus == 1) {
                    buttonFocus = 0;
                    return;
                }
            }
        } else if (n2 == 6) {
            if (n != 56) {
                buddyList.moveSelection(n2);
                return;
            }
        } else if (n2 == 1) {
            if (n != 50) {
                buddyList.moveSelection(n2);
                return;
            }
        } else if (n2 == 8) {
            if (buddyList.items.size() > 0) {
                // While choosing a buddy, firing invites the selected player and returns to stage
                // 2. Mode byte 2 is sent when `allowGroup` is set, otherwise 1. Outside that mode,
                // firing requests the player's profile.
                if (choosingBuddy) {
                    Player2 player = (Player2) buddyList.items.elementAt(buddyList.selectedIndex);
                    addChatMessage(new ChatMessage(null, "YOU HAVE INVITED " + player.alias + " TO CHAT", 0, 0, player, null));
                    changeStage((byte) 2);
                    initiateChallenge(player, allowGroup ? (byte) 2 : (byte) 1);
                    return;
                }
                sendProfileRequest2(((Player2) buddyList.items.elementAt(buddyList.selectedIndex)).alias, true);
                return;
            }
        } else {
            if (n == -6) {
                // Backing out of the chooser returns to stage 2 instead of the main menu, and
                // clears the chooser flag.
                if (!choosingBuddy) {
                    changeStage((byte) 1);
                    return;
                }
                choosingBuddy = false;
                changeStage((byte) 2);
                return;
            }
            if (n == -7 && !choosingBuddy) {
                openMenu(3);
            }
        }
    }

    private void updateLogin(int n, int n2) {
        if (n == -6) {
            connecting = false;
            changeStage((byte) 3);
            return;
        }
        if (connecting) {
            return;
        }
        moveSelection(n2);
        if (n2 == 8) {
            // The grid position chosen here is kept as `avatarIndex2` before stage 14 opens.
            this.avatarIndex2 = this.selectedIndex;
            changeStage((byte) 14);
        }
    }

    private void updateEditProfile(int n) {
        if (accountDone) {
            changeStage((byte) 1);
            return;
        }
        if (n == -7 && !connecting) {
            // -7 without `canSubmit` only reports which length rule fails. If both lengths are
            // already enough, it does nothing.
            if (!canSubmit) {
                if (localPlayer.alias != null && localPlayer.alias.length() >= minNameLength) {
                    if (localPlayer.password != null && localPlayer.password.length() >= minPasswordLength) {
                        return;
                    }
                    showNotice("ERROR", "PASSWORD NEEDS TO BE AT LEAST " + minPasswordLength + " CHARACTERS", false);
                } else {
                    showNotice("ERROR", "NAME NEEDS TO BE AT LEAST " + minNameLength + " CHARACTERS", false);
                }
                return;
            }
            // Field rows are 0 name, 1 password, 2 gender, 3 age group, 4 city, 5 email. The row
            // being edited is copied into the player before validation.
            if (localPlayer.alias != null && localPlayer.password != null) {
                friendList.commitPending();
                String text = friendList.getText();
                if (selectedIndex == 0) {
                    localPlayer.alias = text;
                } else if (selectedIndex == 1) {
                    localPlayer.password = text;
                } else if (selectedIndex == 4) {
                    localPlayer.email = text;
                } else if (selectedIndex == 5) {
                    localPlayer.tagLine = text;
                }
                // Length is checked on the trimmed name, so leading and trailing spaces don't
                // count toward `minNameLength`.
                localPlayer.alias = localPlayer.alias.trim();
                if (localPlayer.alias.length() >= minNameLength && localPlayer.password.length() >= minPasswordLength) {
                    // In create mode, an unregistered player registers and a registered one
                    // updates the profile. Otherwise the entered name and password are used to log
                    // in.
                    if (createMode) {
                        if (!localPlayer.locked) {
                            sendRegistration();
                            return;
                        }
                        sendProfileUpdate();
                        return;
                    }
                    connectMIDlet();
                }
                return;
            }
        } else {
            if (n == -6) {
                // Cancelling an edit restores every field from the `saved*` copies and clears the
                // error lines.
                if (localPlayer.locked) {
                    if (awaitingLogin) {
                        awaitingLogin = false;
                        changeStage((byte) 1);
                        return;
                    }
                    localPlayer.alias = savedName;
                    localPlayer.password = savedPassword;
                    localPlayer.tagLine = savedEmail;
                    localPlayer.email = savedCity;
                    localPlayer.type = savedGender;
                    localPlayer.genderCode = savedAge;
                    errorLines = null;
                    changeStage((byte) 3);
                    return;
                }
                changeStage((byte) 28);
                return;
            }
            if (n != -2 && n != -1) {
                if (!editing) {
                    if (selectedIndex >= 2) {
                        // gender is stored as ' ', 'M' or 'F'
                        if (n == -4) {
                            // -4 steps right along ' ', 'M', 'F' and -3 steps left, stopping at
                            // either end.
                            if (selectedIndex == 2) {
                                if (localPlayer.type == 32) {
                                    localPlayer.type = 77;
                                    return;
                                }
                                localPlayer.type = 70;
                                return;
                            }
                            // The age group stays within 0 to `Player2.countries.length - 1`.
                            if (selectedIndex == 3 && localPlayer.genderCode < Player2.countries.length - 1) {
                                localPlayer.genderCode++;
                                return;
                            }
                        } else if (n == -3) {
                            if (selectedIndex == 2) {
                                if (localPlayer.type == 70) {
                                    localPlayer.type = 77;
                                    return;
                                }
                                localPlayer.type = 32;
                                return;
                            }
                            if (selectedIndex == 3 && localPlayer.genderCode > 0) {
                                localPlayer.genderCode--;
                                return;
                            }
                        }
                    }
                } else {
                    friendList.handleKey(n);
                    String text = friendList.getText();
                    if (selectedIndex == 0) {
                        localPlayer.alias = text;
                    } else if (selectedIndex == 1) {
                        localPlayer.password = text;
                    }
                    // Recomputed after every keystroke, so the -7 submit check above sees the
                    // current name and password.
                    canSubmit = localPlayer.alias != null && localPlayer.password != null
                            && localPlayer.alias.length() >= minNameLength
                            && localPlayer.password.length() >= minPasswordLength;
                }
            } else {
                // rows 2 and 3 (gender, age) are not text fields
                if (selectedIndex < 2 || selectedIndex > 3) {
                    friendList.commitPending();
                    String text = friendList.getText();
                    if (selectedIndex == 0) {
                        localPlayer.alias = text;
                    } else if (selectedIndex == 1) {
                        localPlayer.password = text;
                    } else if (selectedIndex == 4) {
                        localPlayer.email = text;
                    } else if (selectedIndex == 5) {
                        localPlayer.tagLine = text;
                    }
                    editing = false;
                    friendList.resetCase(false);
                }
                // Outside create mode, only name and password (rows 0 and 1) can be reached. In
                // create mode the last row is `Player2.labels.length - 3`; for example, 8 labels give
                // rows 0 to 5.
                if (n == -2) {
                    if (!createMode) {
                        if (selectedIndex < 1) {
                            selectedIndex++;
                        }
                    } else if (selectedIndex < Player2.labels.length - 3) {
                        selectedIndex++;
                    }
                } else if (n == -1) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    }
                }
                // Arriving on a text row starts editing at once. Rows 2 and 3 are changed with -4
                // and -3 instead.
                if (selectedIndex < 2 || selectedIndex > 3) {
                    editing = true;
                    String setInput = null;
                    if (selectedIndex == 0) {
                        // Every row's input starts after the width of label 1, so all inputs line
                        // up. With width 176, that label 60 wide and marginX 2, x is 67 and the
                        // width is 176 - 60 - 20 - 4 = 92.
                        this.friendList.setBounds(marginX + bodyFont.stringWidth(Player2.labels[1]) + 5, screenHeight - fieldSpacing - 12, screenWidth - bodyFont.stringWidth(Player2.labels[1]) - 20 - marginX * 2, fontHeight, true);
                        setInput = localPlayer.alias;
                        this.friendList.setCharTable(".-1!()<>");
                    } else {
                        this.friendList.setCharTable(".,'?!@:/1+-=%()");
                    }
                    if (selectedIndex == 1) {
                        this.friendList.setBounds(marginX + bodyFont.stringWidth(Player2.labels[1]) + 5, screenHeight - fieldSpacing - 12, screenWidth - bodyFont.stringWidth(Player2.labels[1]) - 20 - marginX * 2, lineHeight, true);
                        setInput = localPlayer.password;
                    } else if (selectedIndex == 4) {
                        this.friendList.setBounds(marginX + bodyFont.stringWidth(Player2.labels[1]) + 5, screenHeight - fieldSpacing - 12, screenWidth - bodyFont.stringWidth(Player2.labels[1]) - 20 - marginX * 2, extra1Rows, true);
                        setInput = localPlayer.email;
                    } else if (selectedIndex == 5) {
                        this.friendList.setBounds(marginX + bodyFont.stringWidth(Player2.labels[1]) + 5, screenHeight - fieldSpacing - 12, screenWidth - bodyFont.stringWidth(Player2.labels[1]) - 20 - marginX * 2, barValue, true);
                        setInput = localPlayer.tagLine;
                    }
                    this.friendList.setText(setInput);
                    this.friendList.resetCase(true);
                    return;
                }
            }
        }
    }

    // profile request -24, sub-command 2: log in
    private void connectMIDlet() {
        try {
            // Set before the packet is built, so the key handlers ignore input while the request
            // is pending. If the send throws, it stays set.
            connecting = true;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos;
            (dos = new DataOutputStream(bos)).writeByte(-24);
            dos.writeByte(2);
            // `writeUTF` writes a 2-byte length and then the text. A null string throws, and the
            // failure is only logged.
            dos.writeUTF(localPlayer.alias);
            dos.writeUTF(localPlayer.password);
            connection.sendRaw(bos.toByteArray(), 1);
        } catch (Throwable throwable) {
            LogMidlet.log(new StringBuffer().append("keys_profile() send login: ").append(throwable).toString());
        }
    }

    // profile request -24, sub-command 1: update profile
    private void sendProfileUpdate() {
        try {
            connecting = true;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream;
            (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeByte(-24);
            dataOutputStream.writeByte(1);
            dataOutputStream.writeUTF(savedName);
            dataOutputStream.writeUTF(localPlayer.alias);
            dataOutputStream.writeUTF(savedPassword);
            dataOutputStream.writeUTF(localPlayer.password);
            dataOutputStream.writeByte(localPlayer.type);
            dataOutputStream.writeByte(localPlayer.genderCode);
            dataOutputStream.writeUTF(localPlayer.email);
            dataOutputStream.writeUTF(localPlayer.tagLine);
            dataOutputStream.writeByte(localPlayer.flagCode);
            connection.sendRaw(byteArrayOutputStream.toByteArray(), 1);
        } catch (Throwable throwable) {
            LogMidlet.log(new StringBuffer().append("sendUpdateProfile()  ").append(throwable).toString());
        }
    }

    // profile request -24, sub-command 0: create account
    private void sendRegistration() {
        try {
            connecting = true;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream;
            (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeByte(-24);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeUTF(localPlayer.alias);
            dataOutputStream.writeUTF(localPlayer.password);
            connection.sendRaw(byteArrayOutputStream.toByteArray(), 1);
        } catch (Throwable throwable) {
            LogMidlet.log(new StringBuffer().append("keys_profile() send create: ").append(throwable).toString());
        }
    }

    private void updateAccount(int n, int n2) {
        // Menu keys only count while the menu is shown; -7 hides it and refocuses all lists.
        if (activeView != gridRows) {
            return;
        }
        if (n == -7) {
            hideMenu();
            focusAllLists();
            return;
        }
        switch (currentMenu) {
            case 0:
                if (n2 == 6 || n == 56) {
                    // Menu 0 has 5 entries and wraps at both ends: 4 + 1 gives 0, and up from 0
                    // gives 4. The other menus stop at their first and last entries.
                    lineX = (lineX + 1) % 5;
                    return;
                }
                if (n2 == 1 || n == 50) {
                    if (lineX > 0) {
                        lineX--;
                        return;
                    }
                    lineX = 4;
                    return;
                }
                if (n2 != 8) return;
                if (lineX == 0) {
                    hideMenu();
                    choosingBuddy = true;
                    changeStage((byte) 5);
                    menuOpen = false;
                    return;
                }
                if (lineX == 1) {
                    menuOpen = !menuOpen;
                    hideMenu();
                    return;
                }
                if (lineX == 2) {
                    hideMenu();
                    changeStage((byte) 8);
                    return;
                }
                // Leaving the room changes the stage and zone and empties the shared chat list.
                if (lineX == 3) {
                    hideMenu();
                    changeStage((byte) 30);
                    dismissDialog();
                    clearAllLists();
                    return;
                }
                hideMenu();
                if (menuOpen) {
                    chatList.focused = true;
                    return;
                }
                chatPanel.focused = true;
                return;
            case 1:
                if (n2 == 6 || n == 56) {
                    if (lineX < 3) lineX++;
                    return;
                }
                if (n2 == 1 || n == 50) {
                    if (lineX > 0) lineX--;
                    return;
                }
                if (n2 != 8) return;
                if (lineX == 0) {
                    messagePanel.moveSelection(-3);
                } else if (lineX == 1 && messagePanel.hasMoreItems()) {
                    messagePanel.moveSelection(-4);
                }
                // Checked separately from rows 0 and 1. When `buyIn` is above 1, it is reset to 0
                // and a new range is requested; otherwise the list selection moves. Row 3 only
                // hides the menu.
                if (lineX == 2) {
                    if (listOffset > 1) {
                        listOffset = 0;
                        connection.requestZoneList(chatRowCount, listOffset, pageSize);
                    } else {
                        messagePanel.moveSelection(-1);
                    }
                }
                hideMenu();
                return;
            case 3:
                if (n2 == 6 || n == 56) {
                    if (lineX < 2) lineX++;
                    return;
                }
                if (n2 == 1 || n == 50) {
                    if (lineX > 0) lineX--;
                    return;
                }
                if (n2 != 8) return;
                hideMenu();
                if (lineX == 0) {
                    changeStage((byte) 15);
                    return;
                }
                if (lineX == 1) {
                    chatEnabled = false;
                    inputName();
                }
                return;
            case 4:
                if (n2 == 6 || n == 56) {
                    if (lineX < 4) lineX++;
                    return;
                }
                if (n2 == 1 || n == 50) {
                    if (lineX > 0) lineX--;
                    return;
                }
                if (n2 != 8) return;
                hideMenu();
                if (lineX == 0) {
                    // Resources are released before the account exits.
                    hide();
                    account.exitGame();
                    return;
                }
                if (lineX == 1) {
                    changeStage((byte) 22);
                    return;
                }
                if (lineX == 2) {
                    changeStage((byte) 24);
                    return;
                }
                if (lineX == 3) {
                    changeStage((byte) 23);
                }
                return;
            default:
                return;
        }
    }

    private void clearBuddies() {
        // The indices and scroll offset are reset so they don't point past the end of the emptied
        // list.
        Player2.players.removeAllElements();
        buddyList.topIndex = 0;
        buddyList.selectedIndex = 0;
        buddyList.scrollY = 0;
    }

    private void clearAllLists() {
        listItems.removeAllElements();
        chatPanel.topIndex = 0;
        chatPanel.selectedIndex = 0;
        chatPanel.scrollY = 0;
        chatMembers.removeAllElements();
        chatList.topIndex = 0;
        chatList.selectedIndex = 0;
        chatList.scrollY = 0;
        // Auto-scroll is turned back on, so the next messages follow the newest entry.
        chatPanel.atEnd = true;
    }

    // keeps at most 100 messages; scrolls to the newest one when auto-scrolling
    private void addChatMessage(ChatMessage message) {
        // The oldest message (index 0) is dropped before adding, so the list never holds more than
        // 100.
        if (listItems.size() >= 100) {
            listItems.removeElementAt(0);
        }
        listItems.addElement(message);
        if (chatPanel.atEnd) {
            chatPanel.moveSelection(-2);
        }
    }

    private void addMessage2(ChatMessage message)
    {
        // Messages already held, compared with equals, are ignored, so a resent batch does not add
        // duplicates.
        if (!messages.contains(message)) {

            messages.addElement(message);
            actionState.moveSelection(-2);
            if (message.flag) {
                blink = true;
                queueMessage("new message");
            }
        }
    }



    private void sendCommand(String commandText)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            // The header bytes 1,1 match the type 1 / subtype 1 branch in processPackets that
            // hands text to processChatMessage.
            out.writeByte((byte)1);
            out.writeByte((byte)1);

            out.writeUTF(commandText);
            connection.sendRaw(bytes.toByteArray(),  1);
        }
        catch (Throwable e) {
            LogMidlet.log("Lounge.sendJoinChatRoom() " + e);
            e.printStackTrace();
        }

    }



    private void sendProfileDetails(Player2 target)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try  {
            // The header bytes 1,17 match the type 1 / subtype 17 branch in processPackets. The
            // fields below must stay in this order.
            out.writeByte((byte)1);
            out.writeByte((byte)17);
            out.writeUTF(localPlayer.alias);
            out.writeUTF(localPlayer.gameName);
            out.writeInt(localPlayer.rankNumber);
            out.writeByte(localPlayer.genderCode);
            out.writeByte(localPlayer.type);
            out.writeUTF(localPlayer.tagLine);

            // With no target the profile is broadcast; otherwise it goes only to the target's
            // bestRank, cast to a byte.
            if (target != null) {
                connection.sendFramed(bytes.toByteArray(),(byte)target.bestRank,  1);
            } else {
                connection.sendRaw(bytes.toByteArray(),1);
            }
        }
        catch (Throwable e)  {
            LogMidlet.log("Lounge.sendProfileDetails() " + e);
        }

    }

    private void sendJoinRoom(boolean direct,
                              int roomId
    )
    {
        // A direct join resets the lists and marks the lobby as the current room. processRoomJoin
        // relies on this to recognise the reply.
        if (direct) {
            currentRoomId = lobbyRoomId;
            clearAllLists();
        }

        // A non-direct join expects a game slot in reply, and processRoomJoin reads it only while
        // busy is true.
        busy = !direct;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            out.writeByte((byte)-4);

            // A roomId of 0 sends the request with no id field at all.
            if (roomId != 0) {
                out.writeInt(roomId);
            }

            connection.sendRaw(bytes.toByteArray(), direct ? 1 : 0);
        }
        catch (Throwable e) {
            LogMidlet.log("Lounge.sendJoinRoom() " + e);
            e.printStackTrace();
        }

    }



    private void dismissDialog()
    {
        sendingRequest = false;
        allowGroup = false;
        // currentRoomId falls back to maxDepth and the member list is emptied, so a later join
        // reply is not mistaken for a chat join.
        connection.sendRaw(new byte[] { -5, -2 }, 1);
        currentRoomId = maxDepth;
        chatMembers.removeAllElements();
        chatList.moveSelection(-2);
    }

    private void processPackets()
    {
        byte[] data = connection.pollMessage(1);
        int type2 = 0;

        if (data == null)
            data = connection.pollMessage(0);

        // Packets on channel 1 are drained before channel 0 is polled. The loop stops as soon as
        // closing2 is set, so packets after the one that starts a game stay unread.
        while (!closing2 && (data != null)) {

            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream packetIn = new DataInputStream(stream);
            byte type = 0;
            byte subtype = 0;
            int flag = 0;
            String sender = null;

            try {
                type = packetIn.readByte();

                // a packet addressed by name carries the sender's name before its real type
                if (type == -82) {
                    sender = packetIn.readUTF();
                    type = packetIn.readByte();
                }

                // A -7 prefix is stripped, and flag becomes 1. A profile packet marked this way is
                // passed to processProfileDetails with false instead of true.
                if (type == (byte)-7) {
                    type = packetIn.readByte();
                    flag = 1;
                }

                if (type == (byte)-30) {

                    if (challengeActive)
                    {
                        challengeAborted = true;
                        sendChallengeFailure2(challengeTarget.alias,
                                false);
                    }
                } else if (type == (byte)-27) {
                    activeMenu.processAdInfo(packetIn);
                } else if (type == (byte)-24) {
                    processCommPacket(packetIn);
                } else if (type == (byte)-26) {
                    processBuddyUpdates(packetIn);
                } else if (type == (byte)-25) {
                    loadState(packetIn);
                } else if (type == (byte)51) {
                    // sender is null unless the packet carried the -82 name prefix.
                    processChallenge(packetIn, sender);
                } else if (type == (byte)1) {
                    subtype = packetIn.readByte();
                    switch (subtype)  {
                        case 17:
                            processProfileDetails(packetIn, flag == 0);
                            break;
                        case 1:
                            processChatMessage(packetIn);
                            break;
                    }
                } else if (type == (byte)-4) {
                    processRoomJoin(packetIn);
                } else if (type == (byte)-5) {
                    // The first byte is skipped; the second names the member to remove.
                    packetIn.readByte();
                    removeChatMember(packetIn.readByte());
                } else if (type == (byte)-21) {
                    processPrices(packetIn);
                } else {
                    if (type == (byte)-94 ) {
                        type2 = packetIn.readByte();
                        switch (type2) {
                            case 0:  // page of player names
                                // A page of names is only used while state is 31. In any other
                                // state the rest of the packet is ignored.
                                if (state == 31) {
                                    connecting = false;
                                    // The count is a signed byte, so values above 127 read as
                                    // negative and add no players.
                                    byte count = (byte)packetIn.readByte();
                                    int from = packetIn.readInt();
                                    Player2 player2;
                                    moreFromIndex = from;
                                    scrollPosition = packetIn.readInt();

                                    if (from > 0) {
                                        chatList.items.addElement(new LabelItem(0, (new StringBuffer()).append("").append("GET MORE PLAYERS").toString()));
                                    }

                                    for (int i = 0; i < count; i++) {
                                        player2 = new Player2();
                                        player2.flagIndex = 1;
                                        player2.alias = packetIn.readUTF();
                                        chatList.items.addElement(player2);
                                    }

                                    // scrollPosition holds the total count sent by the server. For
                                    // example, from=20, count=10, total=45 adds the top label
                                    // because from > 0, and the bottom label because 30 < 45.
                                    if (from + count < scrollPosition) {
                                        chatList.items.addElement(new LabelItem(1, (new StringBuffer()).append("").append("GET MORE PLAYERS").toString()));
                                    }

                                    if (inputVisible) {
                                        chatList.moveSelection(-2);
                                    }
                                }
                                break;
                        }
                    }
                }
            }
            catch (Throwable e) {
                LogMidlet.log((new StringBuffer()).append("Lounge.processPackets() COMM: ").append(type).append("type ").append(subtype).append(",").append(e).toString());
                e.printStackTrace();
            }
            data = connection.pollMessage(1);

            if (data == null)
                data = connection.pollMessage(0);
        }


    }

    private void processPrices(DataInputStream in) {
        try {
            byte type = in.readByte();
            if (type == 0) {
                byte count = in.readByte();
                // The old price array is replaced before any price is read, and its length comes
                // only from the server. A negative count throws here and ends in the catch below.
                digigoodPrices = new int[count];
                for (int i = 0; i < count; i++) {
                    digigoodPrices[i] = in.readInt();
                }

            } else if (type == 1) {
                String message = in.readUTF();
                // An empty message keeps the previous buddyNameText.
                if (message.length() > 0) {
                    buddyNameText = message;
                }
                connecting = false;
            }
        } catch (Throwable e) {
            LogMidlet.log("Lounge.processDigigoodPrices()");
            connecting = false;
            buddyNameText = "an error occurred";
        }

    }




    private void processRoomJoin(DataInputStream in)
    {
        try {
            // busy is set only by a non-direct sendJoinRoom, so this reply carries a game slot
            // rather than a chat room join.
            if (busy) {
                challengeSlot = in.readByte();
                extraData = null;
                if (in.available() > 0) {
                    extraData = new byte[in.available()];
                    in.readFully(extraData);
                }
                busy = false;

                if (!challengeActive) {
                    // Setting closing2 ends the processPackets loop once this packet returns, so
                    // nothing more is handled after the game starts.
                    closing2 = true;
                    // In connection modes 11 and 13, the bytes -24,6,0 are sent before the game
                    // starts.
                    if (connection.getLoungeState() == 11 || connection.getLoungeState() == 13)
                        connection.sendRaw(new byte[] {-24, 6, 0}, 1);
                    localPlayer.flagIndex = 2;
                    account.startGame(challengeSlot, 0);
                    return;
                }
                sendChallengeInit();
                if (challengeAccepted2) {
                    // Only challenge type 0 starts the game here, using activeIndex. Types 1 and 2
                    // are completed on the chat join path below.
                    if (challengeType == 0) {
                        if (autoAccept)
                            dismissDialog();
                        closing2 = true;
                        account.startGame(challengeSlot, activeIndex);
                    }
                    clearSelection();
                }
                return;
            }
            // sendJoinRoom(true, ...) sets currentRoomId to lobbyRoomId, so a match here means
            // this reply answers that chat join. Any other unsolicited join is left again through
            // dismissDialog.
            if (currentRoomId == lobbyRoomId) {
                autoAccept = true;
                currentRoomId = chatRoomId;
                addChatMessage(new ChatMessage(null,
                                           "you have joined chat",
                                           0,
                                           0,
                                           null,
                                           null));
                sendProfileDetails(null);
                chatMembers.addElement(localPlayer);
                chatList.moveSelection(-2);
                if (challengeType == 1 || challengeType == 2) {
                    sendChallengeInit();
                    if (challengeAccepted2) {
                        clearSelection();
                        changeStage((byte)2);
                        allowGroup = true;
                    }

                }
                return;
            }
            dismissDialog();
            return;
        }
        catch (Throwable e) {
            // On any read failure the pending game join is cleared and an active challenge is
            // reported as failed. In chat the room is left through dismissDialog; otherwise the
            // same -5,-2 bytes go out on channel 0.
            if (busy) {
                busy = false;
                if (challengeTarget != null)
                    sendChallengeFailure2(challengeTarget.alias,
                                          false);
            }
            if (autoAccept)
                dismissDialog();
            else
                connection.sendRaw(new byte[] {-5, -2}, 0);

            changeStage((byte)1);
            clearSelection();
            showNotice("ERROR", "failed when connecting to server", false);
            LogMidlet.log((new StringBuffer()).append("Lounge.processRoomJoin() ").append(e).toString());
            e.printStackTrace();
        }
    }



    private void sendChallengeInit()
    {
        LogMidlet.log("Lounge.sendChallengeInitOk() ");
        try {
            // The flag is set before the packet is built, so it stays true even if sending throws.
            challengeInitSent = true;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);

            // A bestRank of Integer.MAX_VALUE means the target has no rank to address it by. The
            // packet is then broadcast with the -82 prefix and the target's alias, the same prefix
            // processPackets strips off.
            if (challengeTarget.bestRank == Integer.MAX_VALUE) {
                out.writeByte((byte)-82);
                out.writeUTF(challengeTarget.alias);
            }

            out.writeByte((byte)51);
            out.writeByte((byte)4);
            out.writeByte(challengeType);
            out.writeUTF(localPlayer.alias);
            out.writeByte((byte)0);

            if (challengeTarget.bestRank != Integer.MAX_VALUE)
                connection.sendFramed(stream.toByteArray(), (byte)challengeTarget.bestRank, 1);

            else
                connection.sendRaw(stream.toByteArray(), 1);
        }
        catch (Throwable e) {
            LogMidlet.log((new StringBuffer()).append("Lounge.sendChallengeInitOk() ").append(e).toString());
        }
    }


    private void loadState(DataInputStream in)
        throws IOException
    {
        byte type = in.readByte();
        // The second byte is read and ignored.
        in.readByte();

        switch (type) {
            case 0:
                // Each entry is an int index, a char status and a kind byte, followed by strings
                // whose number depends on the kind.
                byte count = in.readByte();
                boolean wakeup = false;

                for (int i = 0; i < count; i++) {
                    int index = in.readInt();
                    char status = in.readChar();
                    ChatMessage message;

                    switch (in.readByte()) {
                        case 0: {
                            String text = in.readUTF();
                            String from5 = in.readUTF();
                            String from6 = in.readUTF();
                            Player2 requester = new Player2();
                            requester.alias = text;
                            message = new ChatMessage((new StringBuffer()).append(text).append(" wants to be your buddy").toString(),
                                                      from5,
                                                      5,
                                                      index,
                                                      requester,
                                                      from6);
                            break;
                        }
                        case 1: {
                            String param1 = in.readUTF();
                            String param2 = in.readUTF();
                            // The third string of kind 1 is read and dropped to keep the stream
                            // aligned.
                            in.readUTF();
                            String param4 = in.readUTF();
                            message = new ChatMessage(param1, param2, 7, index,
                                                      null, param4);
                            break;
                        }
                        case 2: {
                            String param1 = in.readUTF();
                            String param2 = in.readUTF();
                            String param3 = in.readUTF();
                            message = new ChatMessage(param1,
                                                      param2,
                                                      2,
                                                      index,
                                                      null,
                                                      param3);
                            break;
                        }
                        case 4: {
                            String text = in.readUTF();
                            String from2 = in.readUTF();
                            String from3 = in.readUTF();
                            Player2 author = new Player2();
                            author.alias = text;
                            message = new ChatMessage((new StringBuffer()).append("Message from ").append(text).toString(),
                                                      from2,
                                                      6,
                                                      index,
                                                      author,
                                                      from3);
                            break;
                        }
                        default:
                            continue;
                    }

                    // Status 'N' marks an unread entry. The device vibrates once for the whole
                    // batch, not once per entry.
                    if (status == 'N') {
                        message.flag = true;
                        wakeup = true;
                    }
                    addMessage2(message);
                }

                if (wakeup && sfxOn)
                    Display.getDisplay(midlet).vibrate(500);
                break;
            case 4:
                connecting = false;
                break;
        }
        return;
    }

    private void processBuddyUpdates(DataInputStream in)
        throws IOException
    {
        switch (in.readByte()) {

            case 3:
                byte result = in.readByte();
                Player2 buddy;

                if (result == 0) {
                    byte count = in.readByte();

                    for (int i = 0; i < count; i++) {
                        buddy = new Player2();
                        buddy.flagIndex = in.readByte();
                        buddy.alias = in.readUTF();
                        buddy.gameName = in.readUTF();

                        // Online buddies, with flagIndex 1, go to the top and the rest to the
                        // bottom. Entries already in the list are left as they are.
                        if (!buddyList.items.contains(buddy)) {
                            if (buddy.flagIndex == 1) {
                                queueMessage((new StringBuffer()).append(buddy.alias).append(" is online").toString());
                                buddyList.items.insertElementAt(buddy, 0);
                            }
                            else
                                buddyList.items.addElement(buddy);
                        }
                    }
                }
                else {
                    // On failure the error text is read and discarded.
                    in.readUTF();
                }
                break;

            case 0:
                result = in.readByte();
                if (buddyOnline)
                    endNameInput();
                else
                    resetChatState();
                sendingRequest = false;
                // A result of 0 means the request was sent. Any other result is followed by an
                // error string that is shown as is.
                if (result == 0) { // success
                    if (autoAccept) {
                        addChatMessage(new ChatMessage("BUDDY REQUEST",
                                                   (new StringBuffer()).append("you asked ").append(buddyName2).append(
                            " to join your buddies").toString(),
                                                   0,
                                                   0,
                                                   null,
                                                   null));
                    }
                    showNotice("BUDDY REQUEST",
                               (new StringBuffer()).append("request sent to ").append(buddyName2).append(
                        " to join your buddies").toString(),
                               false);
                }
                else {
                    showNotice("ERROR",
                               in.readUTF(),
                               false);
                }
                break;

            case 1:
                result = in.readByte();
                if (result == 0) {
                    return;
                }
                break;

            case 4:
                buddy = new Player2();
                buddy.flagIndex = in.readByte();
                buddy.alias = in.readUTF();
                buddy.gameName = in.readUTF();

                if (!buddyList.items.contains(buddy)) {
                    if (buddy.flagIndex == 1) {
                        buddyList.items.insertElementAt(buddy, 0);
                        queueMessage((new StringBuffer()).append(buddy.alias).append(" is online").toString());
                    } else {
                        buddyList.items.addElement(buddy);
                    }
                    return;
                }
                int idx = buddyList.items.indexOf(buddy);
                // A status change moves the entry so that online buddies stay at the top.
                // Otherwise the entry is updated in place.
                if (((Player2)buddyList.items.elementAt(idx)).flagIndex != buddy.flagIndex) {
                    buddyList.items.removeElementAt(idx);
                    if (buddy.flagIndex == 1) {
                        queueMessage((new StringBuffer()).append(buddy.alias).append(" is online").toString());
                        buddyList.items.insertElementAt(buddy, 0);
                    } else {
                        buddyList.items.addElement(buddy);
                    }
                    return;
                }
                ((Player2)buddyList.items.elementAt(idx)).gameName = buddy.gameName;
                ((Player2)buddyList.items.elementAt(idx)).flagIndex = buddy.flagIndex;

                break;
        }
        return;
    }

    private void processCommPacket(DataInputStream stream) throws Exception
    {
        try {
            errorLines = null;
            byte byte0 = stream.readByte();
            // every command except 5 carries a status byte
            byte status = 0;
            if (byte0 != 5)
            {
                status = stream.readByte();
            }
            switch (byte0) {
                case 0:
                    if (status == 0) // success
                    {
                        String uid = stream.readUTF();
                        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                        DataOutputStream dataoutputstream;
                        (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeUTF(uid);
                        RmsStore.put("Uid", bytearrayoutputstream.toByteArray(), true);
                        dataoutputstream.close();

                        refreshView();
                        sendProfileUpdate();
                        accountCreated = true;
                        accountDone = true;

                        sendGetBuddies();
                        sendGetMessages();
                        debugMode = true;
                        if (activeMenu == null) {
                            activeMenu = new Advertising(connection, screenWidth / 2, screenHeight - bodyFont.height);
                        }
                        if (state == 1) {
                            changeStage((byte) 1);
                        }
                    } else {
                        if (status == 2)
                        {
                            String s1 = stream.readUTF();
                            showNotice("ERROR", s1, false);
                        } else {
                            String errorString;
                            byte byte2 = stream.readByte();
                            errorString = stream.readUTF();
                            if (byte2 == 0) {
                                nameOptions = new String[3];
                                for (int i = 0; i < 3; i++) {
                                    nameOptions[i] = stream.readUTF();
                                }

                                localPlayer.alias = nameOptions[0];
                                if (state == 4) {
                                    selectedIndex = 0;
                                    editing = true;
                                    friendList.resetCase(true);
                                    friendList.setText(localPlayer.alias);
                                }
                                showNotice("NAME TAKEN", errorString + "\n" + nameOptions[1] + "\n" + nameOptions[2], false);
                            } else {
                                showNotice("ERROR", errorString, false);
                            }
                        }
                        debugMode = false;
                    }
                    connecting = false;
                    return;
                case 1:
                {
                    if (status == 0) {
                        String uid = stream.readUTF();
                        ByteArrayOutputStream bytearrayoutputstream1 = new ByteArrayOutputStream();
                        DataOutputStream dataoutputstream1;
                        (dataoutputstream1 = new DataOutputStream(bytearrayoutputstream1)).writeUTF(uid);
                        RmsStore.put("Uid", bytearrayoutputstream1.toByteArray(), true);
                        dataoutputstream1.close();
                        refreshView();
                    } else {
                        String errorString;
                        if (status == 2) {
                            errorString = stream.readUTF();
                            showNotice("ERROR", errorString, false);
                        } else {
                            byte byte4 = stream.readByte();
                            errorString = stream.readUTF();
                            if (byte4 == 0) {
                                nameOptions = new String[3];
                                for (int i = 0; i < 3; i++) {
                                    nameOptions[i] = stream.readUTF();
                                }

                                localPlayer.alias = nameOptions[0];
                                if (state == 4) {
                                    selectedIndex = 0;
                                    editing = true;
                                    friendList.resetCase(true);
                                    friendList.setText(localPlayer.alias);
                                }
                                showNotice("NAME TAKEN", errorString + "\n" + nameOptions[1] + "\n" + nameOptions[2], false);
                            } else {
                                showNotice("ERROR", errorString, false);
                            }
                        }
                    }
                    connecting = false;
                    return;
                }
                case 2:
                {
                        if (status == 0)
                        {
                            String uid = stream.readUTF();
                            ByteArrayOutputStream bytearrayoutputstream3 = new ByteArrayOutputStream();
                            DataOutputStream dataoutputstream3;
                            (dataoutputstream3 = new DataOutputStream(bytearrayoutputstream3)).writeUTF(uid);
                            RmsStore.put("Uid", bytearrayoutputstream3.toByteArray(), true);
                            dataoutputstream3.close();
                            connecting = true;
                            sendProfileRequest2(localPlayer.alias, false);
                            sendGetBuddies();
                            sendGetMessages();
                            debugMode = true;

                            connection.sendRaw(new byte[]{
                                    -21, 0
                            }, 1);

                            if (activeMenu == null) {
                                activeMenu = new Advertising(connection, screenWidth / 2, screenHeight - bodyFont.height);
                            }
                        } else {
                            String errorString = stream.readUTF();
                            if (state == 4) {
                                showNotice("ERROR", errorString, false);
                            } else {
                                showNotice("ERROR CONNECTING", errorString, false);
                            }
                            connecting = false;
                            debugMode = false;
                        }
                        return;
                    }
                case 3:
                {
                    connecting = false;
                    return;
                }
                case 4: // profile details
                {
                    if (status == 0) // success
                    {
                        // 0 means the profile is the local player's own
                        boolean ok = (stream.readByte() == 0);
                        if (ok) {
                            localPlayer.flagCode = stream.readByte();
                            localPlayer.genderCode = stream.readByte();
                            localPlayer.type = stream.readByte();
                            localPlayer.tagLine = stream.readUTF();
                            localPlayer.setRank(stream.readInt());
                            if (firstSync) {
                                displayedRankPoints = localPlayer.rank;
                                firstSync = false;
                            }
                            localPlayer.gameId = stream.readInt();
                            if (localPlayer.gameId > displayedPoints) {
                                addRating(localPlayer.gameId - displayedPoints);
                            }
                            localPlayer.email = stream.readUTF();
                            if (localPlayer.locked && state == 1) {
                                changeStage((byte) 1);
                            }
                            refreshView();
                            if (state == 4) {
                                accountCreated = false;
                                accountDone = true;
                                createMode = true;
                            }
                        } else {
                            selectedPlayer = new Player2();
                            selectedPlayer.alias = profileName;
                            selectedPlayer.flagCode = stream.readByte();
                            selectedPlayer.genderCode = stream.readByte();
                            selectedPlayer.type = stream.readByte();
                            selectedPlayer.tagLine = stream.readUTF();
                            selectedPlayer.setRank(stream.readInt());
                            selectedPlayer.gameId = stream.readInt();
                            selectedPlayer.flagIndex = stream.readByte();
                            selectedPlayer.gameName = stream.readUTF();
                        }
                    } else {
                        errorLines = bodyFont.wrapText(stream.readUTF(), dialogBox.width);
                    }
                    profileName = null;
                    connecting = false;
                    return;
                }
                case 5: // Profile Points, gamePoints
                {
                    if (status == 0) {
                        int gamePoints = stream.readInt();
                        int profilePoints = stream.readInt();
                        int pointsGained = gamePoints - displayedPoints;
                        if (pointsGained > 0) {
                            addRating(pointsGained);
                        }
                        localPlayer.gameId = gamePoints;
                        localPlayer.setRank(profilePoints);
                        refreshView();
                    }
                    return;
                }
                case 7: // Get Levels
                {

                    if (status == 0) {
                        int l4 = stream.readInt();
                        if (l4 >= 0) {
                            Vector names = new Vector();
                            Vector thresholds = new Vector();
                            for (int i5 = 0; i5 < l4; i5++) {
                                names.addElement(stream.readUTF());
                                thresholds.addElement(new Integer(stream.readInt()));
                            }
                            String[] rankNames = new String[names.size()];
                            int[] rankThresholds = new int[thresholds.size()];
                            names.copyInto(rankNames);
                            for (int i5 = 0; i5 < rankThresholds.length; i5++) {
                                rankThresholds[i5] = ((Integer) thresholds.elementAt(i5)).intValue();
                            }
                            Player2.rankThresholds = rankThresholds;
                            Player2.rankNames = rankNames;
                        }
                    }
                    return;
                }
                case 8: // GET BUDDIES
                {

                    if (status == 0 && connecting) {
                        int l5;
                        byte byte6 = stream.readByte();
                        buddyInfo = new String[byte6];
                        buddyTags = new String[byte6];
                        buddyStatus = new String[byte6];
                        buddyNicks = new String[byte6];
                        for (l5 = 0; l5 < byte6; l5++) {
                            buddyNicks[l5] = stream.readUTF();
                            buddyStatus[l5] = stream.readUTF();
                            buddyInfo[l5] = stream.readUTF();
                            buddyTags[l5] = stream.readUTF();
                        }
                        if (state == 13) {
                            changeStage((byte) 13);
                        }
                    }
                    connecting = false;
                    return;
                }
                default:
                    return;
            }
        } catch (Throwable throwable) {
            LogMidlet.log((new StringBuffer()).append("Lounge.processCommProfile() ").append(throwable).toString());
            connecting = false;
            return;
        }
    }

    private void removeChatMember(byte id) {
        int index;
        if ((index = findChatMember(id)) != -1) {
            Player2 p = (Player2) chatMembers.elementAt(index);
            if (!Player2.players.contains(p)) {
                p.flagIndex = 0;
            }
            addChatMessage(new ChatMessage(null, (new StringBuffer()).append(p.alias).append(" has left chat").toString(), 0, 0, p, null));
            chatMembers.removeElementAt(index);
            chatList.moveSelection(-2);
        }
    }

    private void processProfileDetails(DataInputStream stream, boolean flag) {
        Player2 player2;
        int index;
        try {
            String alias = stream.readUTF();
            String gameName = stream.readUTF();
            index = stream.readInt();
            byte genderCode = stream.readByte();
            byte gender = stream.readByte();
            String tagLine = stream.readUTF();
            byte color = stream.readByte();
            player2 = new Player2();
            player2.alias = alias;
            player2.gameName = gameName;
            player2.genderCode = genderCode;
            player2.tagLine = tagLine;
            player2.type = gender;
            player2.bestRank = color;
            player2.setRank(index);
            player2.flagIndex = 1;
            if (!chatMembers.contains(player2)) {
                chatMembers.addElement(player2);
                chatList.moveSelection(-2);
                addChatMessage(new ChatMessage(null, (new StringBuffer()).append(player2.alias).append(" has joined chat").toString(), 0, 0, player2, null));
            }
            if (flag) {
                sendProfileDetails(player2);
            }
            return;
        } catch (Throwable error) {
            LogMidlet.log((new StringBuffer()).append("Lounge.processProfileDetails() ").append(error).toString());
            error.printStackTrace();
        }
    }

    private void processChallenge(DataInputStream stream, String p) {
        try {
            byte action;
            action = stream.readByte();
            byte type = stream.readByte();
            String name = stream.readUTF();
            if (action != 0 && type != challengeType) {
                LogMidlet.log("Lounge.processChallenge() challengeType mismatch");
                sendChallengeFailure2(name, false);
                return;
            }
            if (p != null && !name.equals(p)) {
                LogMidlet.log("Lounge.processChallenge() playerName mismatch");
                sendChallengeFailure2(name, false);
                return;
            }
            switch (action) {
                case 0:
                    if (challengeAborted) {
                        clearSelection();
                    }
                    if (!challengeActive) {
                        if (hasBuddies) {
                            clearSelection();
                        }
                        int rating = stream.readInt();
                        byte genderCode = stream.readByte();
                        byte serverIndex = stream.readByte();
                        activeIndex = stream.readInt();
                        activeMpItem = null;
                        com.altatro.redstar.client.core.multiplayer.ServerInfo[] servers;
                        if (type == 0) {
                            servers = connection.getRespondingServers(0);
                        } else if (type == 2 || type == 1) {
                            servers = connection.getRespondingServers(1);
                        } else {
                            sendChallengeFailure2(name, false);
                            return;
                        }
                        if (servers != null) {
                            for (int i = 0; i < servers.length; i++) {
                                if (servers[i].id == serverIndex) {
                                    activeMpItem = servers[i];
                                }
                            }
                        }
                        challengeType = type;
                        if (activeMpItem != null) {
                            Display.getDisplay(midlet).vibrate(500);
                            buttonFocus = 0;
                            challengeActive = true;
                            challengeOutgoing = false;
                            challengeTarget = new Player2();
                            challengeTarget.alias = name;
                            challengeTarget.setRank(rating);
                            challengeTarget.genderCode = genderCode;
                            if (p == null) {
                                challengeTarget.bestRank = stream.readByte();
                            }
                            alertTimeMs = System.currentTimeMillis();
                            challengeAccepted = false;
                            clearSelectionFlags();
                            return;
                        }
                        sendChallengeFailure2(name, false);
                        return;
                    }
                    sendChallengeFailure2(name, false);
                    return;
                case 1:
                    if (!challengeActive) {
                        sendChallengeFailure2(name, false);
                        return;
                    }
                    challengeAccepted = true;
                    if ((type == 1 || (type == 2 && !challengeOutgoing)) && autoAccept) {
                        dismissDialog();
                    }
                    dispatchChallengeState();
                    return;
                case 4:
                    byte byte4 = stream.readByte();
                    if (!challengeActive) {
                        if (byte4 == 0) {
                            sendChallengeFailure2(name, false);
                        }
                        return;
                    }
                    if (byte4 == 1) {
                        if (challengeTarget != null && name.equals(challengeTarget.alias) && challengeActive) {
                            declined = stream.readByte() == 1;
                            challengeAborted = true;
                            if (type == 0) {
                                if (connection.getConnectState() != 0) {
                                    connection.resetConnectState();
                                }
                                if (connection.getGameState() != 0) {
                                    connection.resetGame();
                                }
                            }
                        }
                        return;
                    }
                    if (byte4 == 0) {
                        challengeAccepted2 = true;
                        if (challengeInitSent) {
                            if (challengeType == 0) {
                                if (autoAccept) {
                                    dismissDialog();
                                }
                                closing2 = true;
                                connection.sendRaw(new byte[]{
                                        -24, 6, 0
                                }, 1);
                                localPlayer.flagIndex = 2;
                                account.startGame(challengeSlot, activeIndex);
                            } else if (challengeType == 1 || (challengeType == 2 && !challengeOutgoing)) {
                                changeStage((byte) 2);
                                allowGroup = true;
                            }
                            clearSelection();
                        }
                        return;
                    }
                    // fall through
                default:
                    return;
            }
        } catch (
                Throwable throwable) {
            LogMidlet.log((new StringBuffer()).append("Lounge.processChallenge() ").append(throwable).toString());
            throwable.printStackTrace();
        }
    }

    private void sendChallengeFailure2(String name, boolean send) {
        try {
            // a known chat slot lets the reply go directly to the challenger
            boolean error = challengeTarget != null && challengeTarget.alias.equals(name) && challengeTarget.bestRank != Integer.MAX_VALUE;
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream1 = new DataOutputStream(bytearrayoutputstream);
            if (!error) {
                dataoutputstream1.writeByte(-82);
                dataoutputstream1.writeUTF(name);
            }
            dataoutputstream1.writeByte(51);
            dataoutputstream1.writeByte(4);
            dataoutputstream1.writeByte(challengeType);
            dataoutputstream1.writeUTF(localPlayer.alias);
            dataoutputstream1.writeByte(1);
            dataoutputstream1.writeByte(send ? 1 : 0);
            if (!error) {
                connection.sendRaw(bytearrayoutputstream.toByteArray(), 1);
            } else {
                connection.sendFramed(bytearrayoutputstream.toByteArray(), (byte) challengeTarget.bestRank, 1);
            }
        } catch (Throwable throwable1) {
            LogMidlet.log((new StringBuffer()).append("sendChallengeFailure() ").append(throwable1).toString());
        }
    }

    private boolean chooseOpponent(byte byte0) {
        if (byte0 == 0) {
            if (boards == null || boards.length == 0) {
                return false;
            }
            activeMpItem = boards[Math.abs(random.nextInt() % boards.length)];
        } else {
            activeMpItem = connection.loungeServer;
        }
        activeIndex = Math.abs(random.nextInt() % 10000) + 1;
        return true;
    }

    private int findChatMember(byte id) {
        Player2 player2;
        for (int i = 0; i < chatMembers.size(); i++) {
            player2 = (Player2) chatMembers.elementAt(i);
            if (player2.bestRank == id) {
                return i;
            }
        }
        return -1;
    }

    private void processChatMessage(DataInputStream stream) {
        try {
            String message = stream.readUTF();

            int index = findChatMember(stream.readByte());
            if (index == -1) {
                sendProfileDetails((Player2) null);
                return;
            }

            Player2 sender = (Player2) chatMembers.elementAt(index);
            addChatMessage(new ChatMessage(null, message, 1, 1, sender, null));
            return;
        } catch (Throwable throwable) {
            LogMidlet.log((new StringBuffer()).append("Lounge.processChatMessage() ").append(throwable).toString());
            throwable.printStackTrace();
        }
    }

    private static int blendColors(int color1, int color2) {
        int alpha = color1 >>> 24;
        int inverseAlpha = 256 - alpha;
        return (((color1 & 0xff0000) * alpha + (color2 & 0xff0000) * inverseAlpha) >> 8 & 0xff0000)
                | (((color1 & 0xff00) * alpha + (color2 & 0xff00) * inverseAlpha) >> 8 & 0xff00)
                | (((color1 & 0xff) * alpha + (color2 & 0xff) * inverseAlpha) >> 8 & 0xff);
    }

    private int drawRatingRow(Graphics graphics, int startX, int startY, int current, int max) {
        int percentage = 0;
        int x1 = startX;
        int x2 = startY;
        if ((percentage = percentOf(current, max)) == 0) {
            percentage = 1;
        }
        int paramPac = percentage / 7;
        StringBuffer buffer = new StringBuffer(19);
        if (blink && frameCounter2 % 20 > 9) {
            buffer.append('\u0011');
        }
        if (flashing) {
            if (frameCounter2 % 8 > 3) {
                buffer.append('\u0005');
                for (int i = 0; i < 14; i++) {
                    buffer.append('\u0006');
                }

                buffer.append('\u0007');
                // no percentage text in this blink phase
                percentage = -1;
            } else {
                buffer.append('\u000B');
                for (int i = 0; i < 14; i++) {
                    buffer.append('\f');
                }

                buffer.append('\r');
                percentage = 100;
            }
        } else {
            buffer.append('\u0005');
            for (int i = 0; i < paramPac; i++) {
                buffer.append('\u0006');
            }

            for (int i = 0; i < 14 - paramPac; i++) {
                buffer.append('\t');
            }

            buffer.append('\n');
            buffer.append('\031');
        }
        if (percentage != -1) {
            bodyFont.drawString(graphics, (new StringBuffer()).append(percentage).append("%").toString(), x1, x2 - bodyFont.height / 2, 8);
        }
        x1 -= bodyFont.stringWidth("100%") + 5;
        iconFont.drawString(graphics, buffer.toString(), x1, x2 - iconFont.height / 2, 8);
        return x2 + iconFont.height;
    }

    private static int percentOf(int amount, int total) {
        if (amount > total) {
            return 100;
        }
        if (amount <= 0) {
            return 0;
        }
        return computeRatio(100, amount, total);
    }

    private static int computeRatio(int i, int k, int l) {

        int a0 = FixedPoint.toFixed(k);
        int b0 = FixedPoint.toFixed(l);
        int j = FixedPoint.div(a0, b0);
        int k1;
        k1 = FixedPoint.toFixed(i);
        return FixedPoint.toInt(FixedPoint.mul(k1, j));
    }

    private void sendAddBuddy(String name) {
        try {
            sendingRequest = true;
            buddyName2 = name;
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream;
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeByte(-26);
            dataoutputstream.writeByte(0);
            dataoutputstream.writeUTF(name);
            connection.sendRaw(bytearrayoutputstream.toByteArray(), 1);
        } catch (Throwable throwable) {
            LogMidlet.log((new StringBuffer()).append("Lounge.sendAddBuddyPacket() ").append(throwable).toString());
        }
    }

    private void sendGetBuddies() {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream;
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeByte(-26);
            dataoutputstream.writeByte(3);
            connection.sendRaw(bytearrayoutputstream.toByteArray(), 1);
        } catch (Throwable throwable) {
            LogMidlet.log((new StringBuffer()).append("Lounge.sendGetBuddys() ").append(throwable).toString());
        }
    }

    private void sendAllowBuddy(boolean flag, String s) {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream;
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeByte(-26);
            dataoutputstream.writeByte(1);
            dataoutputstream.writeByte(flag ? 0 : 2);
            dataoutputstream.writeUTF(s);
            connection.sendRaw(bytearrayoutputstream.toByteArray(), 1);
        } catch (Throwable throwable) {
            LogMidlet.log((new StringBuffer()).append("Lounge.sendAllowBuddyPacket() ").append(throwable).toString());
        }
    }

    private void sendBuddyRemove(String name) {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream;
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeByte(-26);
            dataoutputstream.writeByte(2);
            dataoutputstream.writeUTF(name);
            connection.sendRaw(bytearrayoutputstream.toByteArray(), 1);
        } catch (Throwable throwable) {
            LogMidlet.log((new StringBuffer()).append("Lounge.sendBuddyRemovePacket() ").append(throwable).toString());
        }
    }

    private void sendPrivateMessage(String s, String s1) {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream;
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeByte(-25);
            dataoutputstream.writeByte(4);
            dataoutputstream.writeUTF(s1);
            dataoutputstream.writeUTF(s);
            connection.sendRaw(bytearrayoutputstream.toByteArray(), 1);
        } catch (Throwable throwable) {
            LogMidlet.log((new StringBuffer()).append("Lounge.sendPrivateMessage() ").append(throwable).toString());
        }
    }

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
