package com.altatro.redstar.client.Lounge;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.core.multiplayer.ServerInfo;
import com.altatro.redstar.client.extra.Callback;
import com.altatro.redstar.client.extra.Log;
import com.altatro.redstar.client.extra.RecordStore;
import com.altatro.redstar.client.ui.Backdrop;
import com.altatro.redstar.client.ui.Font2;

/**
 * Lounge front end: changeStage moves between numbered screens and fills the row arrays
 * (fieldNames, itemDescs, actionCodes, avatarImages) that the active screen lists.
 */
public final class LoungeScreen
        implements CommandListener, Callback, Runnable {

    MIDlet midlet;
    public static boolean soundEnabled = true;
    public static boolean sfxOn = true;
    ServerInfo[] boards;
    NetworkManager connection;
    int pendingCount;
    int counter;
    long lastUpdateTime = 0L;
    int timeoutMs = 15000;
    boolean busy = false;
    Random random;
    static int instanceCount = 0;
    public static Font2 headerFont;
    public static Font2 bodyFont;
    public static Font2 titleFont;
    public static Font2 iconFont;
    Backdrop menuRenderer;
    String[] mainMenuItems = {"PLAY NOW", "TOURNAMENTS", "CHAT", "MY PROFILE", "MY PEOPLE", "INBOX", "MORE", "SHOP"};
    String[] mainMenuHints = {"", "", "", "", "", "", "GAMES", ""};
    String[] profileMenuItems = {"STATS", "EDIT PROFILE"};
    String[] menuItems;
    String[] labels;
    Image buttonBackIcon;
    Image buttonUpdateIcon;
    Image arrowsImage;
    Image leftEdge;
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
    Image[] iconFrames;
    Image[] avatarFrames;
    Image[] badgeFrames;
    Image[] avatarImages;
    Image actionImage;
    static int screenWidth;
    static int screenHeight;
    byte state;
    byte[] actionCodes;
    String[] fieldNames;
    String[] itemDescs;
    int selectedIndex;
    int contentHeight;
    int scrollOffset;
    TextInput friendList;
    ListView chatPanel;
    ListView chatList;
    boolean menuOpen;
    boolean autoAccept;
    boolean editing;
    boolean accountDone;
    boolean connecting;
    Vector errorLines;
    int fontHeight;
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
    boolean challengeActive;
    static int scrollBase = 0;
    static int minPadding = 10;
    static int boxHeight = 234;
    static int labelGap = 3;
    static int fieldSpacing;
    static int rowHeight;
    static int marginX = 2;
    static int boxY;
    boolean closing;
    static boolean loggedIn = false;
    public Player2 localPlayer;
    boolean tournamentMode;
    Vector messages2;
    int selectedIndex2;
    ListView messagePanel;
    Vector leaderboardEntries;
    int leaderboardSize;
    int bannerWidth;
    int bannerHeight;
    int boxPadX;
    Image defaultImage;
    int pageOffset;
    String[] buddyNicks;
    String[] buddyStatus;
    String[] buddyTags;
    int avatarIndex;
    String avatarText1;
    String avatarText2;
    Account account;
    // progress of resource loading
    int loadProgress;
    boolean itemsReady;
    Image[] eventIcons;
    String[] gameLabels;
    String[] itemLabels;
    String[] itemValues;
    String[] baseNames;
    String[] baseValues;
    Image extrasBackground;
    Image gameButton;
    int[] pageLimits;
    int[] colOffsets;
    boolean pageLoaded;
    boolean onlineScrolling;
    String onlineText;
    boolean exitPending;
    boolean actionPending;
    int marqueeTick;
    int faqIndex;
    String[] faqEntries;
    String[] mergedValues;
    private Image gridImage;
    private Image[] gridImages;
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
                    sendLogin();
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
            if (stage == 13 && state == 14 && avatarIndex == 0) {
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
                itemsReady = false;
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
                    } else if (loggedIn) {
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
                avatarIndex = -1;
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
                localPlayer.gender = 32;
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
                savedGender = localPlayer.gender;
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
                    Log.write(new StringBuffer().append("Lounge.setScreen() more games redirect")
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
                    Log.write(new StringBuffer().append("Lounge.setScreen() send get stats: ").append(t).toString());
                }
                if (avatarIndex != -1) {
                    selectedIndex = avatarIndex;
                }
                break;

            case 14:
                // avatarIndex must be a valid index into buddyNicks, buddyStatus and buddyTags.
                avatarText1 = buddyNicks[avatarIndex];
                avatarText2 = buddyStatus[avatarIndex];
                // The text starts below the row and the two header lines: boxY 40, rowHeight 20
                // and lineHeight 10 give 83.
                int top = boxY + 3 + rowHeight + bodyFont.lineHeight * 2;
                bodyFont.layoutText(buddyTags[avatarIndex],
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
                    connection.connectToLounge(boards[idx]);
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
            Log.write(new StringBuffer().append("setScreen(30)").append(t).toString());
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
            Log.write(new StringBuffer().append("loadImage(): ").append(path).toString());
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
        loadProgress = 30;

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
        leftEdge = loadImage2("/Lounge/left.png");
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
        loadProgress = 40;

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
        loadProgress = 50;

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
            Log.write("exception loading SMALL FONT");
            e.printStackTrace();
        }
        try {
            Image bigFontImage = loadImage2("/Lounge/bigfont.png");
            titleFont = new Font2(bigFontImage, arrowsImage,
                    BIG_FONT_MAP, BIG_FONT_IMAGE_MAP, 0, 10, screenWidth, screenHeight);
        } catch (Throwable e) {
            Log.write("exception loading TITLE FONT");
            e.printStackTrace();
        }
        try {
            Image iconImage = loadImage2("/Lounge/iconFont.png");
            iconFont = new Font2(iconImage, arrowsImage,
                    ICON_FONT_MAP, ICON_FONT_IMAGE_MAP, 0, 1, screenWidth, screenHeight);
            menuRenderer = new Backdrop(screenWidth, screenHeight);
        } catch (Exception e) {
            Log.write("exception loading ICON FONT");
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
            dos.writeByte(localPlayer.gender);
            dos.writeInt(localPlayer.gameId);
            dos.writeInt(localPlayer.rank);
            RecordStore.save("rP", bos.toByteArray(), true);
            // These run only after the save succeeds, and they take the same snapshot that stage 4
            // takes.
            localPlayer.locked = true;
            savedName = localPlayer.alias;
            savedPassword = localPlayer.password;
            savedEmail = localPlayer.tagLine;
            savedCity = localPlayer.email;
            savedGender = localPlayer.gender;
            savedAge = localPlayer.genderCode;
            dos.close();
        } catch (Throwable t) {
            Log.write(new StringBuffer().append("Lounge.loadProfile() ").append(t).toString());
        }
    }
}
