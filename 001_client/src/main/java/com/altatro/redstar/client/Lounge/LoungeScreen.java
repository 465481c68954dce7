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

// Lounge screen: holds the menu, chat, profile and shop state of the community lounge.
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
    com.altatro.redstar.client.ui.TextPanel buttonF;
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
    int[][] gridCells;
    int gridCursor;
    private int animTicks;
    private int animFrameCount;
    private boolean backgroundLoaded;
    private Image gridImage;
    private Image[] gridImages;
    int glintSlots;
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


/**
 * Lounge front end: changeStage moves between numbered screens and fills the row arrays
 * (fieldNames, itemDescs, actionCodes, avatarImages) that the active screen lists.
 */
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
                gameLabels = account.getGameItems();
                itemLabels = account.getItemColumns()[0];
                itemValues = account.getItemColumns()[1];
                fieldNames = itemLabels;
                itemDescs = itemValues;
                // Seven icons are set whatever the number of item labels.
                avatarImages = new Image[]{eventIcons[0], eventIcons[0], eventIcons[1], eventIcons[1], eventIcons[1],
                        eventIcons[2], eventIcons[2]};
                break;

            case 24:
                String[] baseNames = account.getExtraNames();
                String[] baseValues = account.getExtraValues();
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
                Image image = account.getExtraIcon();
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
                    fieldNames[2] = account.getExtraLabel();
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
                if (account.getGameItems() == null) {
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
                account.finish();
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
            // through the platform and the account closes. If the request throws, it is logged and
            // the frame goes on.
            if(backgroundLoaded && lastFrameMs + 1000L < System.currentTimeMillis())
            {
                try
                {
                    midlet.platformRequest(buddyId);
                    account.close();
                    return;
                }
                catch(Throwable t)
                {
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
                account.close();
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
                            int rowTravel = FixedPoint.toFixed(listTravel);
                            int itemIndex;
                            int itemShift = (itemIndex = closing ? mainMenuItems.length
                                    - index
                                    : index)
                                    * minPadding / (2 * mainMenuItems.length);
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
                                - bodyFont.stringWidth(connection.infoTitle)
                                - iconFont.charWidth('\u0001'), buttonN.contentY
                                + buttonN.innerHeight - iconFont.height);
                iconFont.drawChar(graphics, '\0',
                        screenWidth / 2 - iconFont.charWidth('\0'),
                        buttonN.contentY + buttonN.innerHeight - iconFont.height);
            } else {
                iconFont.drawChar(graphics, '\0', screenWidth / 2
                        + iconFont.charWidth('\u0001')
                        + bodyFont.stringWidth(connection.infoText), buttonN.contentY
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
		final int rower=Player2.rankNumber(displayedRankPoints);
		final int rowerRange=Player2.rankThresholds[rower] - (rower>0?Player2.rankThresholds[rower-1]:0);
		if(localPlayer.locked){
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

}
