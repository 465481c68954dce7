/*
 * Runs a lounge chat client session inside a MIDlet. A background thread loads resources, builds
 * the scrolling lists and opens the shared connection, while the synchronized paint and pointer
 * methods pass events to the lounge screen. Outgoing requests are small binary packets: a group
 * byte (230, 231 or 235), a sub-command byte, then a payload written with DataOutputStream, and
 * every sender ignores failures. Dialogs are tracked by boolean flags that handleKey checks in a
 * fixed priority order. Methods that touch channelQueues, profile or the lists depend on run
 * having created them first.
 */
package com.altatro.redstar.client.Lounge;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import com.altatro.redstar.client.core.mp.Connection;
import com.altatro.redstar.client.core.mp.Endpoint;
import com.altatro.redstar.client.extra.RecordStore;

/**
 * Implements CommandListener for the text-entry form and Runnable so that loading can run on its
 * own thread instead of the UI thread.
 */
public final class GameState
implements CommandListener,
Runnable {
    MIDlet midlet;
    GameScreen screen;
    Connection connection2;
    String pendingText;
    int lastStatus;
    int gameEvent;
    int lastKey;
    int retryCount;
    boolean busy2 = false;
    long lastTick = 0L;
    int timeout = 20000;
    int errorCode = 0;
    Random random;
    long lastKeyTime;
    long deadline;
    static int counter;
    boolean hasPending = false;
    String backupLink;
    long pollInterval = 3000L;
    static int screenWidth;
    static Vector roomList;
    Vector pendingMessages = null;
    boolean confirmOpen;
    byte profileLevel = -1;
    Vector listItems;
    boolean inMenu = false;
    public RankedPlayer profile;
    LoungeScreen game;
    boolean authenticated = false;
    String authToken;
    boolean closed;
    LoungeResources strings;
    Vector lobbyItems;
    /**
     * Five message queues created in run; addChatEntry puts locally sent entries in queue 4 and
     * caps it at maxRows, and resetLounge empties only queues 0 to 3.
     */
    Vector[] channelQueues;
    String channelName;
    int maxRows;
    public static boolean enabled;
    Command okCommand;
    Command cancelCommand;
    boolean screenReady = false;
    int loadingStep = 0;
    Displayable previousScreen;
    boolean formOpen = false;
    Form inputForm;
    TextField inputField;
    String inputText;
    String inputLabel;
    Vector friendList;
    boolean hasUnread = false;
    int currentPage = 0;
    /**
     * Record store key whose mere presence at load time sets aborted to true; its content is never
     * read.
     */
    String termsAcceptedKey = "acceptedTerms";
    String tutorialKey = "loungeTuts";
    /**
     * Tutorial flags read from the tutorialKey record, or tutorialStep zero bytes when that record
     * is absent.
     */
    byte[] flags;
    int tutorialStep = 3;
    String inputText2 = "";
    byte lastCommandByte = -1;
    byte lastResponseByte = -1;
    boolean showingTerms = false;
    boolean confirmPending = false;
    public static byte languageIndex;
    /**
     * True once the terms record exists or the user accepts the terms dialog in handleKey.
     */
    boolean aborted = false;
    boolean awaitingReply = false;
    private boolean hasBackup = false;
    long backupTime = 0L;
    LoungeSync connection;
    int frameCount;
    boolean autoRegister = false;
    int hostPort;
    boolean dismissed = false;

    static {
        roomList = null;
        counter = 0;
        enabled = true;
        languageIndex = 0;
    }

    /**
     * Reads a UTF text and then a byte id, and maps the id to a player in pendingMessages with
     * findPendingIndex. If there is no match (-1), the text is dropped and sendPlayerInfo is
     * called with null instead.
     */
    private void readMessage(DataInputStream stream) {
        try {
            String text = stream.readUTF();
            int index = this.findPendingIndex(stream.readByte());
            if (index == -1) {
                this.sendPlayerInfo((RankedPlayer) null);
                return;
            }
            RankedPlayer player = (RankedPlayer)this.pendingMessages.elementAt(index);
            this.addRecentMessage(new ChatMessageItem(null, text, 6, 1, player, null));
        }
        catch (Throwable ignored) {
        }
    }

    // Blends two RGB colours, weighting the first by its own alpha byte.
    static int blendComponent(int foreground, int background) {
        // Alpha is the top byte (0..255) of the foreground, and beta = 256 - alpha, so the two
        // weights sum to 256 and the shift by 8 divides by it. The background's own alpha is
        // ignored, and the result has no alpha byte.
        int alpha = foreground >>> 24;
        int beta = 256 - alpha;
        // Each channel is masked after the shift. For red the product can wrap past 2^31 and the
        // shift sign-extends, but only bits 16..23 survive the mask, so the result stays correct.
        // Example with alpha 128, fg blue 255 and bg blue 0: (255*128 + 0*128) >> 8 = 127.
        return 0xFF0000 & (foreground & 16711680) * alpha + (background & 16711680) * beta >> 8 | 65280 & (foreground & 65280) * alpha + (background & 65280) * beta >> 8 | 255 & (foreground & 255) * alpha + (background & 255) * beta >> 8;
    }

    /**
     * Clamps to 0..100 and uses integer division, so 3 of 8 gives 300/8 = 37. Division by zero
     * cannot happen here: a positive part that reaches the last line means total >= part > 0, and
     * part 0 with total 0 returns 0.
     */
    static int percentOf(int part, int total) {
        if (part > total) {
            return 100;
        }
        if (part <= 0) {
            return 0;
        }
        return 100 * part / total;
    }

    private void sendNotice(String message) {
        try {
            // These screen fields are set before the packet is built, so they change even if
            // sending fails.
            this.game.connected = true;
            this.game.playerName = message;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Packet: 230, 0, UTF message.
            dos.writeByte(230);
            dos.writeByte(0);
            dos.writeUTF(message);
            this.connection2.sendBytes(bos.toByteArray(), 1);
        }
        catch (Throwable ignored) {
        }
    }

    private void sendReady() {
        try {
            // Set before sending, so it stays true even if the send throws.
            this.awaitingReply = true;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Packet: 230, 3, int rowGap.
            dos.writeByte(230);
            dos.writeByte(3);
            dos.writeInt(this.game.rowGap);
            this.connection2.sendBytes(bos.toByteArray(), 1);
        }
        catch (Throwable ignored) {
        }
    }

    private void sendChoice(boolean confirm, String message) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(230);
            dos.writeByte(1);
            // Third byte is 0 for confirm and 2 otherwise, followed by the UTF message.
            dos.writeByte(confirm ? 0 : 2);
            dos.writeUTF(message);
            this.connection2.sendBytes(bos.toByteArray(), 1);
        }
        catch (Throwable ignored) {
        }
    }

    private void sendLeave(String message) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(230);
            // Packet: 230, 2, UTF message.
            dos.writeByte(2);
            dos.writeUTF(message);
            this.connection2.sendBytes(bos.toByteArray(), 1);
        }
        catch (Throwable ignored) {
        }
    }

    private void addChatEntry(String message, String itemTitle) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The header depends on whether the screen has a selection: 231, 4 without one, or
            // 235, 5, 0 with one. The title and message follow in both cases.
            if (!this.game.hasSelection) {
                dos.writeByte(231);
                dos.writeByte(4);
            } else {
                dos.writeByte(235);
                dos.writeByte(5);
                dos.writeByte(0);
            }
            dos.writeUTF(itemTitle);
            dos.writeUTF(message);
            this.channelName = itemTitle;
            Date d = new Date();
            RankedPlayer player = new RankedPlayer();
            player.name = itemTitle;
            // A local copy stamped with Date.toString is built so the entry shows at once in queue
            // 4 without waiting for the server.
            ChatMessageItem item = new ChatMessageItem(itemTitle, message, 0, 0, player, d.toString());
            this.channelQueues[4].insertElementAt(item, 0);
            // Keeps queue 4 at most maxRows long by dropping the oldest entry, which is the last
            // one because new entries go in at index 0.
            if (this.channelQueues[4].size() > this.maxRows) {
                this.channelQueues[4].removeElementAt(this.channelQueues[4].size() - 1);
            }
            // onEnter runs before the send, so the local entry and refresh happen even when the
            // send fails, and an exception in onEnter skips the send.
            this.onEnter();
            this.connection2.sendBytes(bos.toByteArray(), 1);
        }
        catch (Throwable ignored) {
        }
    }

    private void updateSelection(int index) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Packet: 231, 0, int index. sendBlock and selectRow use the same layout with
            // sub-codes 2 and 1.
            dos.writeByte(231);
            dos.writeByte(0);
            dos.writeInt(index);
            this.connection2.sendBytes(bos.toByteArray(), 1);
        }
        catch (Throwable ignored) {
        }
    }

    private void sendBlock(int index) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(231);
            dos.writeByte(2);
            dos.writeInt(index);
            this.connection2.sendBytes(bos.toByteArray(), 1);
        }
        catch (Throwable ignored) {
        }
    }

    final void selectRow(int index) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(231);
            dos.writeByte(1);
            dos.writeInt(index);
            this.connection2.sendBytes(bos.toByteArray(), 1);
        }
        catch (Throwable ignored) {
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.equals((Object)this.okCommand)) {
            // When formOpen is false the entered text goes to the chat panel. Otherwise it is
            // stored in inputLabel and friendList is cleared.
            if (!this.formOpen) {
                this.inputText = null;
                this.inputText = this.inputField.getString();
                this.game.chatPanel.setText(this.inputText);
            } else {
                this.inputLabel = this.inputField.getString();
                this.friendList = null;
            }
        } else {
            c.equals((Object)this.cancelCommand);
        }
        // OK and Cancel both end here: the commands are detached from the form and the screen
        // shown before the form comes back.
        this.inputForm.removeCommand(this.okCommand);
        this.inputForm.removeCommand(this.cancelCommand);
        Display.getDisplay(this.midlet).setCurrent(this.previousScreen);
    }

    /**
     * Synchronized with the pointer handlers, so painting and input on the lounge screen never
     * interleave. Nothing is drawn once closed is set.
     */
    public final synchronized void paintScreen(Graphics g) {
        if (this.closed) {
            return;
        }
        if (this.game != null) {
            this.game.paint(g);
        }
    }

    public final synchronized void onPointerPressed(int x, int y) {
        if (this.game != null) {
            this.game.onPointerPressed(x, y);
        }
    }

    public final synchronized void onPointerDragged(int x, int y) {
        if (this.game != null) {
            this.game.onPointerDragged(x, y);
        }
    }

    public final synchronized void onPointerReleased(int x, int y) {
        if (this.game != null) {
            this.game.onPointerReleased(x, y);
        }
    }

    public final void run() {
        try {
            // loadingStep is a progress value that rises 15, 60, 80 and then 100 as stages finish.
            this.loadingStep = 15;
            this.game.loadImages();
            this.game.chatPanel = new ChatPanel(LoungeScreen.hintFont, true, true, true, true);
            GameState.initResources();
            this.game.layoutScreen();
            this.strings.setLanguage(GameState.languageIndex);
            this.okCommand = new Command(this.strings.okLabel, 4, 0);
            this.cancelCommand = new Command(this.strings.cancelLabel, 3, 0);
            DataInputStream dis = RecordStore.readStream(this.tutorialKey);
            if (dis != null) {
                // The flag array is sized from the bytes available in the stored record, so its
                // length follows whatever was saved.
                this.flags = new byte[dis.available()];
                dis.read(this.flags);
            } else {
                this.flags = new byte[this.tutorialStep];
            }
            dis = RecordStore.readStream(this.termsAcceptedKey);
            this.aborted = false;
            if (dis != null) {
                this.aborted = true;
            }
            this.buildViews();
            this.loadingStep = 60;
            Thread.sleep(50);
            // The chat panel height is reserved at the bottom. The room list height is
            // contentBottom minus (titleOffset + 4) minus topY minus two margins, so the list ends
            // above the chat panel.
            LoungeScreen.titleOffset = this.game.chatPanel.height;
            this.listItems = new Vector();
            GameState.roomList = new Vector();
            this.game.dialogBox = new ScrollList(LoungeScreen.columnCount, LoungeScreen.topY + LoungeScreen.margin, LoungeScreen.panelWidth, this.game.contentBottom - (LoungeScreen.titleOffset + 4) - LoungeScreen.topY - 2 * LoungeScreen.margin, 0);
            this.game.dialogBox.setItems(GameState.roomList);
            this.game.dialogBox.createBuffer(13322569, 12676415);
            this.pendingMessages = new Vector();
            this.game.menuPanel = new ScrollList(LoungeScreen.columnCount, LoungeScreen.topY + LoungeScreen.margin, LoungeScreen.panelWidth, this.game.contentBottom - LoungeScreen.topY - 2 * LoungeScreen.margin, 2);
            this.game.menuPanel.setItems(this.pendingMessages);
            this.game.menuPanel.createBuffer(13322569, 12676415);
            // Rows left after reserving six lines of the box height, capped at 6. With boxHeight
            // 200 and lineHeight 16: (200 - 96) / 16 = 6; with boxHeight 240 it would be 9, capped
            // to 6.
            int rowCount = (LoungeScreen.boxHeight - 6 * LoungeScreen.hintFont.lineHeight) / LoungeScreen.hintFont.lineHeight;
            if (rowCount > 6) {
                rowCount = 6;
            }
            int barHeight = rowCount * LoungeScreen.hintFont.lineHeight;
            // Five fixed menu entries of type 5 with ids 0 to 4, shown in the focusItem list built
            // below.
            ChatMessageItem item = new ChatMessageItem(this.strings.labelMenu1, "", 5, 0, null, null);
            this.lobbyItems.addElement(item);
            item = new ChatMessageItem(this.strings.labelMenu2, "", 5, 1, null, null);
            this.lobbyItems.addElement(item);
            item = new ChatMessageItem(this.strings.menuItem3, "", 5, 2, null, null);
            this.lobbyItems.addElement(item);
            item = new ChatMessageItem(this.strings.menuItem4, "", 5, 3, null, null);
            this.lobbyItems.addElement(item);
            item = new ChatMessageItem(this.strings.menuItem5, "", 5, 4, null, null);
            this.lobbyItems.addElement(item);
            // All five queues are created before loadContacts runs.
            this.channelQueues = new Vector[5];
            int ci = 0;
            while (ci < this.channelQueues.length) {
                this.channelQueues[ci] = new Vector();
                ++ci;
            }
            this.loadContacts();
            this.game.focusItem = new ScrollList(LoungeScreen.columnCount, LoungeScreen.topY + LoungeScreen.margin, LoungeScreen.panelWidth, barHeight, 0);
            this.game.focusItem.setItems(this.lobbyItems);
            this.game.focusItem.createBuffer(13322569, 12676415);
            TextRow.font = LoungeScreen.hintFont;
            ItemEntry.font = LoungeScreen.hintFont;
            this.game.tournaments = new Vector();
            this.game.buttonList = new ScrollList(LoungeScreen.boxLeft, LoungeScreen.topY + LoungeScreen.hintFont.lineHeight + 8, GameState.screenWidth - 2 * LoungeScreen.boxLeft, LoungeScreen.boxHeight - (LoungeScreen.hintFont.lineHeight + 8) - 2 * LoungeScreen.margin, 1);
            this.game.buttonList.itemSpacing = 0;
            this.game.buttonList.setItems(this.game.tournaments);
            this.game.buttonList.createBuffer(13322569, 12676415);
            this.loadingStep = 80;
            Thread.sleep(50);
            this.profile = new RankedPlayer();
            this.onShow();
            this.profile.flagIndex = 1;
            this.profile.region = this.connection2.localId();
            // A profile that is not expanded triggers auto-registration, and its badge index is
            // kept as profileLevel.
            this.autoRegister = !this.profile.expanded;
            if (this.autoRegister) {
                this.profileLevel = this.profile.badgeIndex;
            }
            this.game.inputForm = new ScrollList(LoungeScreen.columnCount, LoungeScreen.topY + LoungeScreen.margin, LoungeScreen.panelWidth, this.game.contentBottom - LoungeScreen.topY - 2 * LoungeScreen.margin, 2);
            this.game.inputForm.setItems(this.profile.entries);
            this.game.inputForm.createBuffer(13322569, 12676415);
            // A connection that is not in state 0 is closed before the mode is checked.
            if (this.connection2.getState() != 0) {
                this.connection2.close();
            }
            // In any mode other than 11 a fresh connect starts, and the retry count and start time
            // are recorded. In mode 11 the connection is reused: an expanded profile sends a fixed
            // packet, a text request and selection 0, and creates LoungeSync only once; then the
            // connection reconnects with retryCount 2.
            if (this.connection2.getMode() != 11) {
                this.connection2.connect((Endpoint) null);
                this.retryCount = this.connection2.getCount();
                this.lastTick = System.currentTimeMillis();
            } else {
                if (this.profile.expanded) {
                    this.connection2.sendBytes(new byte[]{-24, 6, 1}, 1);
                    this.sendTextRequest(this.profile.name, false);
                    this.updateSelection(0);
                    if (this.connection == null) {
                        this.connection = new LoungeSync(this.connection2, this, this.frameCount, this.hostPort);
                    }
                }
                this.connection2.reconnect();
                this.retryCount = 2;
            }
        }
        catch (Throwable ignored) {
        }
        // This runs after the catch, so screenReady becomes true even when loading stopped part
        // way.
        this.loadingStep = 100;
        this.screenReady = true;
    }

    public static boolean isLocked() {
        // Resets the language to index 0 and always reports true.
        GameState.languageIndex = 0;
        return true;
    }

    final boolean showDialog(String footer, String title, boolean confirm) {
        // A null or empty title, or no screen, opens nothing and returns false.
        if (title != null && title.length() > 0 && this.game != null) {
            // While a dialog is already up, the footer and title are queued in chatLines and
            // messageQueue and false is returned.
            if (this.game.busy2) {
                this.game.chatLines.addElement(footer);
                this.game.messageQueue.addElement(title);
                return false;
            }
            if (this.game.currentFocus != this.game.baseMode) {
                this.advanceState();
            }
            this.showingTerms = false;
            this.game.dialogText = title;
            this.game.footerText = footer;
            Vector lines = LoungeScreen.hintFont.layoutRows(title, this.game.slideStartX - this.game.dialogFrame.insetX);
            // The dialog height is (lines + 2) line heights plus insetY, capped at slideSpeed. For
            // example, 3 lines at 16 px give 80; with slideSpeed 120 and insetY 10, 80 < 110, so
            // slideStartY = 90.
            if ((lines.size() + 2) * LoungeScreen.hintFont.lineHeight < this.game.slideSpeed - this.game.dialogFrame.insetY) {
                this.game.slideStartY = (lines.size() + 2) * LoungeScreen.hintFont.lineHeight + this.game.dialogFrame.insetY;
            } else {
                this.game.slideStartY = this.game.slideSpeed;
            }
            this.game.selectedButton = 0;
            this.game.busy2 = true;
            this.game.dialogShown = false;
            this.game.wrapText = confirm;
            // Starts the slide-out animation timed from pauseStart. handleKey ignores keys until
            // it ends.
            this.game.slideOut = true;
            this.game.slideIn = false;
            this.game.pauseStart = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    // Handles key input while a dialog is open: left/right pick a button, up/down scroll, fire confirms.
    final void handleKey(int keyCode, int action) {
        // Keys are ignored while a dialog is sliding in or out.
        if (this.game.slideOut || this.game.slideIn) {
            return;
        }
        // Left/right (or keypad 4/6) change the selected button only when one of these dialog
        // flags is set.
        if (this.hasUnread || this.game.confirmPending || this.confirmOpen || this.confirmPending || this.showingTerms || this.busy2 || this.game.errorShown || this.game.hintShown || this.game.notified || this.lastStatus == 7 || this.hasPending || this.dismissed) {
            if (action == 2 || keyCode == 52) {
                this.game.selectedButton = 0;
            } else if (action == 5 || keyCode == 54) {
                this.game.selectedButton = 1;
            }
        }
        // Up/down (or keypad 2/8) scroll the font's text view whether or not a dialog is open.
        if (action == 6 || keyCode == 56) {
            LoungeScreen.hintFont.scroll(false);
            return;
        }
        if (action == 1 || keyCode == 50) {
            LoungeScreen.hintFont.scroll(true);
            return;
        }
        // On fire (or keypad 5) only the first set flag in this order is handled and cleared. The
        // selected button, 0 or 1, decides the outcome.
        if (action == 8 || keyCode == 53) {
            if (this.game.hintShown) {
                this.game.hintShown = false;
                if (this.game.selectedButton == 0) {
                    this.changeState((byte)21);
                }
            } else if (this.game.notified) {
                if (this.game.selectedButton == 0) {
                    try {
                        // Opens a platform request, then leaves the lounge and returns to the
                        // menu. A failed request still leaves.
                        this.midlet.platformRequest("http://portal.example");
                    }
                    catch (Throwable ignored) {
                    }
                    this.leave();
                    this.screen.returnToMenu();
                }
                this.game.notified = false;
            } else if (this.confirmOpen) {
                this.confirmOpen = false;
                if (this.game.selectedButton == 0) {
                    try {
                        this.midlet.platformRequest(this.authToken);
                        this.leave();
                        this.screen.returnToMenu();
                    }
                    catch (Throwable ignored) {}
                }
            } else if (this.confirmPending) {
                this.confirmPending = false;
                this.clearCurrentList();
            } else if (this.showingTerms) {
                this.showingTerms = false;
                if (this.game.selectedButton == 1) {
                    this.leave();
                    this.screen.returnToMenu();
                } else {
                    // Accepting stores a one-byte terms record so later loads find it and set
                    // aborted.
                    this.aborted = true;
                    try {
                        RecordStore.writeStream(this.termsAcceptedKey, new byte[]{1}, false);
                    }
                    catch (Throwable ignored) {
                    }
                }
            } else if (this.game.confirmPending) {
                this.game.confirmPending = false;
                if (this.game.selectedButton == 0) {
                    try {
                        // Packet: 235, 4, 2, UTF inputText2, last command byte, last response
                        // byte.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(bos);
                        dos.writeByte(235);
                        dos.writeByte(4);
                        dos.writeByte(2);
                        dos.writeUTF(this.inputText2);
                        dos.writeByte(this.lastCommandByte);
                        dos.writeByte(this.lastResponseByte);
                        this.connection2.sendBytes(bos.toByteArray(), 1);
                    }
                    catch (Throwable ignored) {
                    }
                }
            } else if (this.hasUnread) {
                if (this.game.selectedButton == 0) {
                    // The new entry's index is the dialog list's current size. It is shown at the
                    // top at once only when page 0 is displayed.
                    ChatMessageItem item = new ChatMessageItem("", this.game.chatPanel.getText(), 10, this.game.dialogBox.items.size(), this.profile, null);
                    if (this.currentPage == 0) {
                        this.game.dialogBox.items.insertElementAt(item, 0);
                    }
                    this.sendNameRequest(this.game.chatPanel.getText());
                }
                this.hasUnread = false;
                this.game.chatPanel.setText("");
            } else if (this.game.errorShown) {
                if (this.game.selectedButton == 0) {
                    // Only a profile with at least minScore sends the request; otherwise the state
                    // changes to 21.
                    if (this.profile.score >= this.game.minScore) {
                        // itemMarkers holds 19 elements per row, and the entry id is at offset 1.
                        // Row 2 reads element 39.
                        int entryId = (Integer)this.game.itemMarkers.elementAt(this.game.selectedRow * 19 + 1);
                        this.connection2.sendIndex(entryId, this.game.flashStart ? this.game.refreshInterval : "");
                    } else {
                        this.changeState((byte)21);
                    }
                }
                this.game.errorShown = false;
            } else if (this.dismissed) {
                if (this.game.selectedButton == 0) {
                    this.resetLounge();
                }
                this.dismissed = false;
            } else if (this.hasPending) {
                if (this.game.selectedButton == 0) {
                    try {
                        // Sends backupLink through LoungeSync when one exists, then records the
                        // time and marks hasBackup. hasPending is cleared whichever button was
                        // chosen.
                        if (this.connection != null) {
                            this.connection.sendRequest(this.backupLink, true);
                        }
                        this.backupTime = System.currentTimeMillis();
                        this.hasBackup = true;
                    }
                    catch (Throwable ignored) {
                    }
                    this.hasPending = false;
                } else {
                    this.hasPending = false;
                }
            } else if (this.lastStatus != 6 && this.lastStatus != 7 && this.lastStatus != 9) {
                if (this.connection2.getMode() == 0) {
                    this.connection2.disconnect();
                }
            } else {
                this.connection2.setMode(this.game.selectedButton == 1 ? 0 : 1);
            }
            // Any fire key press starts the dialog's slide-in.
            this.game.slideIn = true;
        }
    }

    private void resetLounge() {
        // Deletes the stored "rP" and "Uid" records, then rebuilds an empty, unexpanded profile
        // and reconnects from scratch.
        RecordStore.removeRecord("rP", false);
        RecordStore.removeRecord("Uid", false);
        if (this.connection != null) {
            this.connection.clearTasks();
        }
        int i = 0;
        // Only queues 0 to 3 are cleared; queue 4, the locally sent entries, is kept.
        while (i < 4) {
            this.channelQueues[i].removeAllElements();
            ++i;
        }
        this.onEnter();
        this.listItems.removeAllElements();
        this.game.history.removeAllElements();
        this.profile = null;
        this.profile = new RankedPlayer();
        this.profile.expanded = false;
        this.profile.region = this.connection2.localId();
        this.game.inputForm.items.removeAllElements();
        this.game.focusIndex = 0;
        this.game.scrollOffset2 = 0;
        this.connection2.reset();
        this.connection2.clearQueue();
        this.lastTick = System.currentTimeMillis();
        this.connection2.connect((Endpoint) null);
        // Changes to state 29 after the new connect has started, then applies the fresh profile.
        this.changeState((byte)29);
        this.applyProfile();
    }

    final String actionName(byte code) {
        // Codes other than 77 and 70 fall back to labelOther.
        return code == 77 ? this.strings.labelMale : (code == 70 ? this.strings.labelFemale : this.strings.labelOther);
    }
}
