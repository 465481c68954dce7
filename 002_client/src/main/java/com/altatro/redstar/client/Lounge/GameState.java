/*
 * Keeps the lounge client's session, screen and input state, and builds the dialog box,
 * LoungeScreen and Strings helpers that share it. The constructor stores the screen size and moves
 * to state 0. initialize then binds the MIDlet and screen, creates the Connection and starts a
 * thread on this object's run method. Once screenReady is set, later size changes are stored and
 * passed on to LoungeScreen.layout. isKnownCommand tells which command codes apply, and two of
 * them depend on list data held by LoungeScreen.
 */
package com.altatro.redstar.client.Lounge;
import com.altatro.redstar.client.core.mp.Connection;
import com.altatro.redstar.client.core.mp.EndPoint;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class GameState implements CommandListener, Runnable {
    // Host MIDlet and the screen it shows.
    MIDlet midlet;
    GameScreen screen;
    LoungeScreen game;
    Strings settings;
    LoungeSync connection;
    int menuIndex;
    int menuOffset;
    DialogBox strings;
    public static boolean enabled = true;
    public static boolean musicEnabled = true;
    EndPoint[] entries;
    Connection connection2;
    String pendingText;
    int lastStatus;
    int gameEvent;
    int lastKey;
    int hostPort;
    boolean timerRunning = false;
    long lastTick = 0L;
    int connectTimeout = 15000;
    boolean active = false;
    boolean busy3 = false;
    long connectStart;
    int timeout = 20000;
    int frameCount = 0;
    Random random;
    long startTime;
    long endTime;
    static int counter = 0;
    boolean formValid = false;
    String titleText;
    String bodyText;
    String statusText;
    String infoText;
    String promptText;
    String errorText;
    static long lastGcTime = 0L;
    long pollInterval = 3000L;
    static int screenWidth;
    static int screenHeight;
    /**
     * Starts at -1, so no state holds until the constructor calls changeState with 0.
     */
    byte state = -1;
    boolean closing = false;
    byte[] buffer;
    static Vector sharedList = null;
    Vector pendingMessages = null;
    int idleState = 0;
    int busyState = 1;
    int maxLevel = 3;
    /**
     * Starts equal to maxLevel, which is 3.
     */
    int currentLevel = maxLevel;
    boolean busy = false;
    RankedPlayer currentPlayer = null;
    String pendingTarget = null;
    boolean hasNotice = false;
    boolean confirmOpen = false;
    int retryCount = 3;
    int retryIndex = 0;
    boolean soundEnabled = true;
    int marginX = 12;
    int marginY = 12;
    int boxWidth = 100;
    int boxHeight = 100;
    int maxInputLength = 129;
    int padX = 3;
    int padY = 3;
    boolean confirmPending = false;
    String lastError = "";
    String lastMessage = "";
    String lastCommand = "";
    String lastTitle = "";
    String lastPrompt = "";
    String lastStatusText = "";
    boolean hasError;
    boolean hasMessage;
    byte listStep = 32;
    byte listMode = -1;
    Vector items;
    LoungeEntry selectedEntry;
    boolean listLoaded = false;
    int listOffset = 0;
    int selectedItem = -1;
    boolean inputActive = false;
    // Set once the screen may follow size changes.
    boolean screenReady = false;
    int loadingStep = 0;
    byte inputType;
    byte[] inputBuffer;
    boolean disconnecting = false;
    Displayable previousDisplay;
    boolean formShown = false;
    Form form;
    TextField textField;
    String inputText;
    Vector messages;
    String messageTitle;
    Vector contacts;
    boolean contactsLoaded;
    boolean scrollEnabled = false;
    int scrollTop = 0;
    int scrollPos = 0;
    int pageSize = 30;
    Vector queuedWait = new Vector();
    int queueIndex = 0;
    int queueLimit = 30;
    int queueCount = 0;
    // Record keys for the stored terms acceptance and lounge tutorial state.
    String termsKey = "acceptedTerms";
    String tutorialKey = "loungeTuts";
    byte[] settingsData;
    int maxRetries = 3;
    long backupTime = 0L;
    long pingInterval = 20000L;
    long idleTimeout = 45000L;
    String[] choices = null;
    String choiceText = "";
    byte choiceIndex = -1;
    byte choiceResult = -1;
    String[] lines;
    boolean linesReady = false;
    boolean refreshNeeded = false;
    public static byte languageIndex = 0;
    /**
     * Picked by languageIndex, which starts at 0. Its entries line up by index with languageCodes,
     * so index 1 pairs lounge_swedish.txt with "sv".
     */
    public static String[] languageFiles = {"lounge_english.txt", "lounge_swedish.txt", "lounge_danish.txt"};
    public static String[] languageCodes;
    boolean backSoftPending = false;
    byte returnCode;
    byte defaultPhase = -1;
    boolean connected = false;
    boolean keySoftDown = false;
    boolean keyRepeat = false;
    boolean keyHeld = false;
    long keyPressTime = 0L;
    long retryDelay = 300L;
    int batchSize = 1;
    int batchIndex = 0;
    long frameDelay = 20L;
    boolean paused = false;
    int cursorA = 0;
    int cursorX = 0;
    boolean confirmed = false;
    int cursorY = 0;
    int cursorLimit = 0;
    private boolean shuttingDown = false;
    long lastKeyTime = 0L;
    byte pendingAction;
    boolean running = false;
    boolean lastActivity = false;
    public RankedPlayer profile;
    boolean hasSelection = false;
    int backColor = 8888738;
    int colorForeground = 3160637;
    long lastTick1 = 0L;
    long deadline;
    long shiftDelay = 100L;
    boolean scrolling = false;
    boolean autoLogin = false;
    boolean authenticated;
    String authToken;
    boolean closed;
    boolean awaitingReply;
    int sessionPhase;
    Vector history;
    Vector[] channelQueues;
    String channelName;
    int maxRows;
    private int marqueeOffset;
    private int marqueeWidth;
    Command okCommand;
    Command backCommand;

    static {
        String[] languageNames = {"English", "Svenska", "dansk"};
        languageCodes = new String[]{"en", "sv", "da"};
    }

    /**
     * The static screen size is stored before LoungeScreen and Strings are built, so both already
     * see it. DialogBox and LoungeScreen are created before Strings because Strings takes this
     * object and the LoungeScreen.
     */
    public GameState(int width, int height) {
        String[] gameNames = {"Dojo Cubed Addict", "Dojo Badlands"};
        int[] gamePorts = {7000, 7001};
        authenticated = false;
        closed = false;
        awaitingReply = false;
        sessionPhase = 0;
        history = new Vector();
        maxRows = 20;
        screenWidth = width;
        screenHeight = height;
        random = new Random();
        strings = new DialogBox();
        game = new LoungeScreen(this);
        settings = new Strings(this, game);
        // Called last, after every helper it could reach has been created.
        changeState((byte) 0);
    }

    public final void recordStartTime() {
        // Only while lastStatus is 1. In any other status lastTick keeps its old value.
        if (lastStatus == 1) {
            lastTick = System.currentTimeMillis();
        }
    }

    public final void handleTickKey(int width, int height) {
        // Until screenReady is set, size changes are dropped and the size given to the constructor
        // stays in use.
        if (!screenReady) {
            return;
        }
        screenWidth = width;
        screenHeight = height;
        // game is set in the constructor. The check only guards layout if the field is later
        // cleared.
        if (game != null) {
            game.layout(width, height);
        }
    }

    public final boolean initialize(MIDlet midlet, GameScreen screen) {
        // Clears the closed and disconnecting flags so a second call starts from a fresh session
        // state.
        closed = false;
        this.screen = screen;
        this.midlet = midlet;
        disconnecting = false;
        System.getProperty("microedition.pim.version");
        Connection.getAppProperty(midlet, "MIDlet-Vendor");
        Connection.getAppProperty(midlet, "MIDlet-Name");
        // Of the application properties read here, only the version is kept, in pendingText.
        pendingText = Connection.getAppProperty(midlet, "MIDlet-Version");
        connection2 = Connection.create((MIDlet) null, (String) null);
        // Returns false without starting the thread. The midlet and screen fields stay set even
        // then.
        if (connection2 == null) {
            return false;
        }
        // Set before the thread starts, so run already sees loading step 10.
        loadingStep = 10;
        Thread thread = new Thread(this);
        thread.start();
        return true;
    }

    // Tells whether the given command code is handled in the current lounge state.
    final boolean isKnownCommand(byte command) {
        if (command != 33 && command != 22 && command != 19 && command != 20 && command != 34 && command != 35 && command != 1 && command != 30 && command != 3
                && command != 33 && command != 28 && command != 6 && command != 10 && (command != 11 || game.itemMarkers == null || game.itemMarkers.size() <= 0)
                && (command != 13 || game.descriptions2 == null || game.descriptions2.length <= 0) && command != 24) {
            return false;
        }
        return true;
    }

}
