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

// Lounge screen: holds the menu, chat, profile and shop state of the community lounge.
public final class LoungeScreen implements CommandListener, com.altatro.redstar.client.extra.Callback, Runnable {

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
    com.altatro.redstar.client.ui.Backdrop menuRenderer;
    String[] mainMenuItems;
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
    Image headerIcon;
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
    byte state;
    String[] screenTitles;
    byte[] actionCodes;
    String[] fieldNames;
    String[] itemDescs;
    int selectedIndex;
    int buttonFocus;
    int contentHeight;
    int visibleRows;
    int scrollOffset;
    TextInput friendList;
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
    com.altatro.redstar.client.ui.PopupBox dialogBox;
    boolean choosingBuddy;
    TextInput buddyInput;
    boolean chatOpen;
    String buddyName2;
    boolean sendingRequest;
    com.altatro.redstar.client.ui.PopupBox bottomMenu;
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
    ChatMessage gameRecord;
    Vector challengeItems;
    Vector messages;
    boolean blink;
    com.altatro.redstar.client.ui.PopupBox menuPanel;
    int cursorX;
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
    com.altatro.redstar.client.ui.PopupBox challengeDialog;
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
    int chatScrollY;
    int selectedIndex2;
    int chatRowCount;
    int buyIn;
    /**
     * The constructor sets this to 25 characters.
     */
    int inputMaxLength;
    boolean hasBuyIn;
    boolean inputVisible;
    Vector avatarNames;
    int[] avatarIndex;
    int[] avatarState;
    Image[] avatarImageCache;
    Image currentImage;
    String pendingImageKey;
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
    int loadPercent;
    byte challengeSlot;
    byte[] extraData;
    boolean closing2;
    Displayable previousScreen;
    boolean displayableChanged;
    Form inviteForm;
    TextField nameField;
    String lastInput;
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
    com.altatro.redstar.client.ui.PopupBox eventBox;
    Image[] eventIcons;
    /**
     * There are six prices, held statically and shared by all instances.
     */
    static int[] digigoodPrices = {3, 5, 8, 10, 10, 20};
    String[] gameLabels;
    String[] itemLabels;
    String[] itemValues;
    String[] baseNames;
    String[] baseValues;
    com.altatro.redstar.client.ui.PopupBox infoBox;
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
    int glintLimit;
    Image cachedImage;
    /**
     * 16777215 is 0xFFFFFF, which is white in RGB.
     */
    static int chatBackgroundColor = 16777215;
    String buddyHintText;
    Vector buddyList2;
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
    int[][] gridCells;
    int gridCursor;
    private int animTicks;
    private int animFrameCount;
    private boolean backgroundLoaded;
    private Image gridImage;
    private Image[] gridImages;
    int glintCount;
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
        cursorX = 0;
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
        buyIn = 0;
        inputMaxLength = 25;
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
        glintCount = 50;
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

}
