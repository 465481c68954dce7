/*
 * Polls a lobby client once per pass and turns each pending status it reports into updates of the
 * lounge screen, dialogs and state changes. The pass also sends a queued SMS invitation. The
 * client's status families are checked in a fixed order: game, server list, login, join,
 * tournament list, ranking, image downloads, registration, then disconnect. Most handlers set
 * awaitingReply while a status is pending, clear it when the status resolves, and clear the status
 * so the result is acted on once. The helpers at the end compute the player detail panel:
 * prepareLines fills its text lines, buildLabels its option labels, and getRowCount sums them into
 * a pixel height.
 */
package com.altatro.redstar.client.Lounge;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Holds the lobby session state that processEvents reads and writes on every poll, together with
 * the layout fields used by the player panel helpers.
 */
public final class GameState implements CommandListener, Runnable {
    MIDlet midlet;
    GameScreen screen;
    LoungeScreen game;
    Strings settings;
    LoungeSync connection;
    int frameCount;
    int hostPort;
    LoungeResources strings;
    public static boolean enabled = true;
    /**
     * Server entries replaced whenever the server list status reports 5, and used for the random
     * server pick.
     */
    com.altatro.redstar.client.core.mp.ServerEntry[] entries;
    com.altatro.redstar.client.core.mp.LobbyClient connection2;
    String adUrl;
    int lastStatus;
    int gameEvent;
    int lastKey;
    int retryCount;
    boolean busy2 = false;
    long lastTick = 0L;
    int connectTimeout = 15000;
    boolean active = false;
    boolean busy3 = false;
    long lastPing;
    int timeout = 20000;
    int errorCount = 0;
    /**
     * Must be set before a server list arrives with hasSelection true, because the random pick
     * calls nextInt on it.
     */
    Random random;
    long connectStart;
    long connectEnd;
    static int counter = 0;
    boolean waiting = false;
    String pendingText;
    String backupTitle;
    String dialogTitle;
    String infoText;
    String altText;
    static long lastUpdate = 0L;
    static int savedWidth;
    static int savedHeight;
    /**
     * Current lobby state, starting at -1; processEvents and buildLabels branch on values such as
     * 16, 10, 11, 12, 5, 2, 8 and 31, and changeState moves it.
     */
    byte state = -1;
    /**
     * Starts null; buildLabels calls contains on it whenever the viewed player has flagIndex 1 and
     * settings.registered is true, so it must be assigned before then.
     */
    Vector pendingMessages = null;
    int pageIndex = 0;
    int maxLevel = 3;
    /**
     * Starts equal to maxLevel and is put back to maxLevel when the client reports state 9.
     */
    int currentLevel = maxLevel;
    /**
     * Starts null; getRowCount, prepareLines and buildLabels all dereference it, so it must be set
     * before the player panel is laid out.
     */
    RankedPlayer currentPlayer = null;
    boolean hasNotice = false;
    boolean noticeShown = false;
    String inputBuffer = "";
    boolean inMenu = false;
    int menuIndex = 0;
    /**
     * Phone number for the queued invitation: it builds the sms address, and its bytes are sent
     * with sendRawPacket after the message goes out.
     */
    String inputText;
    String inputLabel;
    Vector messageList;
    /**
     * One-shot request flag for the SMS invitation, consumed at the start of the next
     * processEvents pass.
     */
    boolean inviteSent;
    int attemptCount = 0;
    int tutorialStep = 3;
    long lastActivity = 0L;
    long idleLimit = 20000L;
    long inactivityLimit = 45000L;
    String[] menuLabels = null;
    byte lastResponseByte = -1;
    /**
     * When -1, a successful login keeps the user in place and uses inMenu to tell first from later
     * logins; any other value is the state entered after login.
     */
    byte defaultPhase = -1;
    /**
     * Set while any client status is pending and cleared when that status resolves, so other code
     * can tell whether a reply is still outstanding.
     */
    boolean awaitingReply = false;
    int confirmChoice = 0;
    boolean confirmed = false;
    public RankedPlayer profile;
    /**
     * Requests one random server selection the next time the server list status reports 2 while in
     * state 16.
     */
    boolean hasSelection = false;
    private int offsetX;
    private int offsetY;

    /**
     * Runs one polling pass over the lobby client. Each block reads one status family, acts only
     * when it is non-zero, and usually clears it afterwards. Because the blocks run in sequence, a
     * state change made by an earlier block (for example changeState to 29) is already visible to
     * the later ones in the same pass.
     */
    private void processEvents() {
        // The flag is cleared before the send, so a failed send is not retried; every Throwable is
        // swallowed so the rest of the pass still runs.
        if (this.inviteSent) {
            this.inviteSent = false;
            try {
                final MessageConnection open = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(this.inputText).toString());
                try {
                    // The message address is the same number with a ":5000" port suffix, using the
                    // Wireless Messaging API sms scheme.
                    final TextMessage message = (TextMessage) open.newMessage("text", new StringBuffer().append("sms://").append(this.inputText).append(":5000").toString());
                    message.setPayloadText(this.inputLabel);
                    open.send(message);
                } finally {
                    open.close();
                }
                // These run only when open and send did not throw, so the raw packet and the
                // confirmation dialog mean the SMS was handed to the platform.
                this.sendRawPacket((byte) 0, this.inputText.getBytes());
                this.showDialog(this.strings.smsTitle, this.strings.smsBody, false);
            } catch (Throwable t) {}
        }
        // gameStatus is read once for the test and once for the stored value, so both reads must
        // return the same pending code.
        if (this.connection2.gameStatus() != 0) {
            this.awaitingReply = true;
            this.gameEvent = this.connection2.gameStatus();
            // Status 2 is cleared at once; command 0 goes out only in state 16 or during a quick
            // match.
            if (this.gameEvent == 2) {
                this.connection2.clearGameStatus();
                if (this.state == 16 || this.settings.quickMatch) {
                    this.connection2.sendGameCommand(0);
                }
            } else if (this.gameEvent == 3) {
                this.awaitingReply = false;
                if (this.settings.quickMatch) {
                    this.settings.setQuickMatch(false);
                }
                this.showDialog(this.connection2.gameErrorTitle, this.connection2.gameErrorText, false);
                this.connection2.clearGameStatus();
                this.changeState((byte) 29);
            } else if (this.gameEvent == 7) {
                if (!this.game.busy2 && (this.state == 16 || this.settings.quickMatch)) {
                    this.showDialog(this.connection2.gameErrorTitle, this.connection2.gameErrorText, false);
                }
            } else if (this.gameEvent == 6) {
                if (!this.game.busy2 && (this.state == 16 || this.settings.quickMatch)) {
                    this.showDialog(this.connection2.gameErrorTitle, this.connection2.gameErrorText, false);
                }
            } else if (this.gameEvent == 8) {
                this.awaitingReply = false;
                this.onShow();
                this.screen.stop();
            } else if (this.gameEvent == 9 && !this.game.busy2 && (this.state == 16 || this.settings.quickMatch)) {
                this.showDialog(this.connection2.gameErrorTitle, this.connection2.gameErrorText, false);
            }
        }
        if (this.connection2.serverListStatus() != 0) {
            this.retryCount = this.connection2.serverListStatus();
            // Status 5 replaces the entry list from getServers(0); this block does not clear it.
            if (this.retryCount == 5) {
                this.entries = this.connection2.getServers(0);
            } else if (this.retryCount == 2) {
                // Status 2 stamps lastActivity, then makes the one-shot random pick. nextInt() %
                // length lies strictly between -length and length, so Math.abs gives a valid
                // index: nextInt -7 with 3 entries gives -7 % 3 = -1, which becomes index 1.
                this.lastActivity = System.currentTimeMillis();
                if (this.state == 16 && this.state == 16 && this.hasSelection) {
                    this.hasSelection = false;
                    if (this.entries != null && this.entries.length > 0) {
                        this.connection2.selectServer(this.entries[Math.abs(this.random.nextInt() % this.entries.length)]);
                    }
                }
                this.connection2.clearServerListStatus();
            } else if (this.retryCount == 3) {
                this.connection2.clearServerListStatus();
            }
        }
        if (this.connection2.loginStatus() != 0) {
            this.lastStatus = this.connection2.loginStatus();
            this.awaitingReply = true;
            if (this.lastStatus == 2) {
                this.connection2.clearLoginStatus();
                // Login modes 1 and 2 go straight to a connect request for settings.roomId and
                // skip the menu handling below.
                if (this.settings.loginMode == 1 || this.settings.loginMode == 2) {
                    this.awaitingReply = false;
                    this.sendConnectRequest(true, this.settings.roomId);
                } else {
                    // The two packets go out only while inMenu is false, which in the defaultPhase
                    // -1 path means the first successful login.
                    if (!this.inMenu) {
                        this.connection2.sendPacket(new byte[] { -24, 7 }, 1);
                        this.connection2.sendPacket(new byte[] { -21, 0 }, 1);
                    }
                    // An expanded profile sends credentials and keeps awaitingReply set; otherwise
                    // the login is treated as confirmed at once.
                    if (this.profile.expanded) {
                        this.sendCredentials();
                    }
                    if (!this.profile.expanded) {
                        this.awaitingReply = false;
                        this.confirmed = true;
                    }
                    // With no default phase, the first success only sets inMenu, and a later
                    // success with a non-expanded profile drops to state 29. With a default phase,
                    // an expanded profile enters that phase and any other profile goes to state
                    // 28.
                    if (this.defaultPhase == -1) {
                        if (!this.inMenu) {
                            this.inMenu = true;
                        } else if (!this.profile.expanded) {
                            this.changeState((byte) 29);
                            this.awaitingReply = false;
                        }
                    } else {
                        this.changeState(this.profile.expanded ? this.defaultPhase : 28);
                    }
                }
            } else if (this.lastStatus == 3) {
                // A login error text supplied by the client is preferred; the generic error body
                // is the fallback when it is null.
                if (this.connection2.loginError != null) {
                    this.showDialog(this.strings.errorTitle, this.connection2.loginError, false);
                } else {
                    this.showDialog(this.strings.errorTitle, this.strings.errorBody, false);
                }
                this.awaitingReply = false;
                this.connection2.clearLoginStatus();
                this.changeState((byte) 29);
            }
        }
        if (this.connection2.joinStatus() != 0) {
            this.lastKey = this.connection2.joinStatus();
            this.awaitingReply = true;
            // Status 2 marks the session active and sends a connect request: the quick match room
            // when quickMatch is set, otherwise room 0.
            if (this.lastKey == 2) {
                this.awaitingReply = false;
                this.connection2.clearJoinStatus();
                this.active = true;
                this.sendConnectRequest(false, this.settings.quickMatch ? this.settings.roomId : 0);
            } else if (this.lastKey == 3) {
                // Same failure handling as game status 3, but here the notice dialog is raised
                // after the state change to 29.
                if (this.settings.quickMatch) {
                    this.settings.setQuickMatch(false);
                }
                this.connection2.clearJoinStatus();
                this.awaitingReply = false;
                this.changeState((byte) 29);
                this.showDialog(this.strings.noticeHeader, this.connection2.joinError, false);
            }
        }
        if (this.connection2.tournamentListStatus() != 0) {
            this.awaitingReply = true;
            final int roomState = this.connection2.tournamentListStatus();
            if (roomState == 2) {
                this.awaitingReply = false;
                // A new Vector holding the same elements, so later changes to the client's
                // tournamentData vector do not alter the list shown on screen.
                final Vector itemMarkers = new Vector(this.connection2.tournamentData.size());
                for (int i = 0; i < this.connection2.tournamentData.size(); ++i) {
                    itemMarkers.addElement(this.connection2.tournamentData.elementAt(i));
                }
                this.game.itemMarkers = itemMarkers;
                if (this.game.useAltText) {
                    // element 0 holds the row count; each row then takes 19 elements
                    this.game.rowCount = (short) this.game.itemMarkers.elementAt(0);
                    if (this.game.rowCount > 0) {
                        if (this.game.searchText != null) {
                            // Every row whose field 0 equals the numeric search text becomes
                            // selectedRow and triggers state 9; there is no break, so the last
                            // matching row wins.
                            for (int j = 0; j < this.game.rowCount; ++j) {
                                final int intValue = (int) this.game.itemMarkers.elementAt(j * 19 + 0 + 1);
                                if (intValue == Integer.parseInt(this.game.searchText)) {
                                    this.game.selectedRow = j;
                                    this.changeState((byte) 9);
                                }
                            }
                            // The search text is cleared after one list, so a later refresh does
                            // not reselect.
                            this.game.searchText = null;
                        }
                        // For the selected row, fields 10, 11, 12 and 15 fill the hint, marker,
                        // cell and status; field 18 is read as the flag only when the status is
                        // -4, otherwise the flag is false.
                        if (this.game.selectedRow != -1) {
                            this.game.hintText = (String) this.game.itemMarkers.elementAt(this.game.selectedRow * 19 + 10 + 1);
                            this.game.marker = (char) this.game.itemMarkers.elementAt(this.game.selectedRow * 19 + 11 + 1);
                            this.game.smallCell = (int) this.game.itemMarkers.elementAt(this.game.selectedRow * 19 + 12 + 1);
                            this.game.statusCode = (int) this.game.itemMarkers.elementAt(this.game.selectedRow * 19 + 15 + 1);
                            final LoungeScreen game = this.game;
                            boolean flagged;
                            if (this.game.statusCode == -4) {
                                flagged = (boolean) this.game.itemMarkers.elementAt(this.game.selectedRow * 19 + 18 + 1);
                            }
                            else {
                                flagged = false;
                            }
                            game.flagged = flagged;
                        }
                        // pendingItems holds each image key once and itemColumns maps rows to it:
                        // keys A, B, A give pendingItems [A, B] and itemColumns [0, 1, 0]. The
                        // vector keeps keys from earlier lists, so indexes stay stable across
                        // refreshes.
                        if (this.game.pendingItems == null) {
                            this.game.pendingItems = new Vector();
                        }
                        this.game.itemColumns = new int[this.game.rowCount];
                        for (int k = 0; k < this.game.rowCount; ++k) {
                            final String e = com.altatro.redstar.client.core.mp.LobbyClient.toImageKey((String) this.game.itemMarkers.elementAt(k * 19 + 7 + 1));
                            final int index2 = this.game.pendingItems.indexOf(e);
                            if (index2 != -1) {
                                this.game.itemColumns[k] = index2;
                            }
                            else {
                                this.game.itemColumns[k] = this.game.pendingItems.size();
                                this.game.pendingItems.addElement(e);
                            }
                        }
                        // b becomes true when the number of entries at status 3 equals the number
                        // of row images, meaning every image is at status 3.
                        boolean b = false;
                        if (this.game.rowImages != null) {
                            int n = 0;
                            for (int l = 0; l < this.game.colorSet.length; ++l) {
                                if (this.game.colorSet[l] == 3) {
                                    ++n;
                                }
                            }
                            if (n == this.game.rowImages.length) {
                                b = true;
                            }
                        }
                        // Images are re-requested when none exist yet, when all are at status 3,
                        // or when the key count changed. rowImages and colorSet are rebuilt
                        // together with one slot per key, and an empty key is marked 3 without a
                        // request.
                        if (this.game.rowImages == null || b || (this.game.rowImages != null && this.game.rowImages.length != this.game.pendingItems.size())) {
                            this.game.rowImages = new Image[this.game.pendingItems.size()];
                            this.game.colorSet = new int[this.game.pendingItems.size()];
                            for (int index3 = 0; index3 < this.game.pendingItems.size(); ++index3) {
                                if (this.game.pendingItems.elementAt(index3).equals("")) {
                                    this.game.colorSet[index3] = 3;
                                }
                                else {
                                    this.connection2.requestImage((String) this.game.pendingItems.elementAt(index3), 1);
                                }
                            }
                        }
                        // hasLinks is set when any row has a non-empty field 5 and a LoungeSync
                        // connection already exists.
                        this.game.hasLinks = false;
                        for (int index4 = 0; index4 < this.game.rowCount; ++index4) {
                            final String s = (String) this.game.itemMarkers.elementAt(index4 * 19 + 1 + 5);
                            if (s.length() > 0 && this.connection != null) {
                                this.game.hasLinks = true;
                            }
                        }
                        // drop stored entries whose tournament is no longer listed
                        try {
                            // The record holds a one-byte count followed by that many UTF strings.
                            // readByte is signed, so the count must stay within 0 to 127 for the
                            // loop to run. Ids absent from field 5 of the current rows have their
                            // own records deleted, and the survivors are written back in the same
                            // layout. Any failure, including a missing record, leaves everything
                            // unchanged.
                            final DataInputStream input = com.altatro.redstar.client.extra.RecordStorage.open("tournAdds");
                            final int byte1 = input.readByte();
                            final Vector<String> vector = new Vector<String>();
                            for (int index5 = 0; index5 < byte1; ++index5) {
                                vector.addElement(input.readUTF());
                            }
                            final Vector<String> vector2 = new Vector<String>();
                            final Vector<String> vector3 = new Vector<String>();
                            for (int index6 = 0; index6 < this.game.rowCount; ++index6) {
                                vector3.addElement((String)this.game.itemMarkers.elementAt(index6 * 19 + 5 + 1));
                            }
                            final Enumeration<String> elements = vector.elements();
                            while (elements.hasMoreElements()) {
                                final String value = elements.nextElement();
                                if (vector3.contains(value)) {
                                    vector2.addElement(value);
                                }
                                else {
                                    com.altatro.redstar.client.extra.RecordStorage.delete(value, false);
                                }
                            }
                            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                            dataOutputStream.writeByte(vector2.size());
                            for (int index7 = 0; index7 < vector2.size(); ++index7) {
                                dataOutputStream.writeUTF((String) vector2.elementAt(index7));
                            }
                            com.altatro.redstar.client.extra.RecordStorage.save("tournAdds", byteArrayOutputStream.toByteArray(), false);
                        }
                        catch (Throwable t2) {}
                    }
                }
                // States 10 and 11 rebuild the label arrays. Alternate layout rows use the
                // 19-element stride with the label in field 1; the plain layout uses a stride of
                // 6, so row i's label is element 6*i+2 and its value is blank.
                if (this.state == 10 || this.state == 11) {
                    if (!this.game.useAltText) {}
                    this.game.rowCount = (short) this.game.itemMarkers.elementAt(0);
                    if (this.game.rowCount > 0) {
                        this.game.labels2 = new String[this.game.rowCount];
                        this.game.values = new String[this.game.rowCount];
                        for (int index8 = 0; index8 < this.game.rowCount; ++index8) {
                            if (this.game.useAltText) {
                                this.game.labels2[index8] = (String) this.game.itemMarkers.elementAt(index8 * 19 + 1 + 1);
                                if (this.game.itemColumns != null) {
                                    // frameImages maps each row to its shared image through
                                    // itemColumns, so rows with the same key show the same Image.
                                    this.game.frameImages = new Image[this.game.itemColumns.length];
                                    for (int index9 = 0; index9 < this.game.itemColumns.length; ++index9) {
                                        this.game.frameImages[index9] = this.game.rowImages[this.game.itemColumns[index9]];
                                    }
                                }
                            }
                            else {
                                this.game.labels2[index8] = (String) this.game.itemMarkers.elementAt(6 * index8 + 1 + 1);
                                this.game.values[index8] = "";
                            }
                        }
                    }
                }
                // Cleared only after all of the above, so a parse failure earlier in the block
                // leaves the status set.
                this.connection2.clearTournamentListStatus();
            }
            else if (roomState == 3) {
                this.awaitingReply = false;
                this.connection2.clearTournamentListStatus();
            }
        }
        if (this.connection2.rankingStatus() != 0) {
            this.awaitingReply = true;
            final int tabState = this.connection2.rankingStatus();
            if (tabState == 2) {
                this.awaitingReply = false;
                this.game.tabItems = this.connection2.rankingData;
                int selectedIndex = 0;
                boolean b2 = false;
                if (this.game.tabItems.size() > 0) {
                    // six header elements, then four per ranking row
                    final int n2 = (this.game.tabItems.size() - 6) / 4;
                    if (this.game.tournaments == null) {}
                    else {
                        this.game.tournaments.removeAllElements();
                        this.game.buttonList.setSelection(-1);
                    }
                    // Element 6 is the rank of the first row. A PageLink(0) leads the list unless
                    // it is 1, and a PageLink(1) ends it while rowBase plus the row count is below
                    // element 0. For example, rowBase 11, 10 rows and element 0 of 35 give both
                    // links.
                    this.game.rowBase = (int) this.game.tabItems.elementAt(6);
                    if (this.game.rowBase != 1) {
                        this.game.tournaments.addElement(new PageLink(0, this.strings.entryGap));
                    }
                    for (int n3 = 0; n3 < n2; ++n3) {
                        b2 = false;
                        if (this.game.useAltText) {
                            // In the alternate layout, field 17 of the selected tournament is a
                            // set of inclusive [low, high] rank ranges. A row is highlighted when
                            // its rank n3+rowBase falls in any range: ranges {{1,3}} with rowBase
                            // 1 mark n3 = 0, 1 and 2.
                            final int[][] array = (int[][]) this.game.itemMarkers.elementAt(19 * this.game.selectedRow + 1 + 17);
                            if (array.length > 0) {
                                for (int n4 = 0; n4 < array.length; ++n4) {
                                    if (n3 + this.game.rowBase >= array[n4][0] && n3 + this.game.rowBase <= array[n4][1]) {
                                        b2 = true;
                                    }
                                }
                            }
                        }
                        final RankingRow e2 = new RankingRow(this.game.tabItems, n3, b2);
                        this.game.tournaments.addElement(e2);
                    }
                    if (n2 + this.game.rowBase < (int) this.game.tabItems.elementAt(0)) {
                        this.game.tournaments.addElement(new PageLink(1, this.strings.entryGap));
                    }
                    // Element 2 gives the rank to scroll to, and it is used only when
                    // scrollToSelection is set.
                    selectedIndex = (int) this.game.tabItems.elementAt(2);
                    final int n5 = (int) this.game.tabItems.elementAt(0);
                }
                this.game.buttonList.setSelection(-1);
                if (this.game.scrollToSelection) {
                    // n6 is how many ranking rows fit below the header, measured with a throwaway
                    // RankingRow.
                    final int n6 = (this.game.buttonList.height - this.game.buttonList.headerHeight) / new RankingRow(null, 0, false).rowHeight(this.game.buttonList.font);
                    // The list index is the rank minus rowBase, plus one when rowBase is above 1,
                    // because a PageLink(0) then occupies index 0.
                    this.game.buttonList.selected = selectedIndex - this.game.rowBase;
                    if (this.game.rowBase > 1) {
                        ++this.game.buttonList.selected;
                    }
                    // The selection is centred and then clamped to the end and to 0. With 5
                    // visible rows and 12 items, selection 8 gives first row 6; selection 11 gives
                    // 9, which is clamped to 12 - 5 = 7.
                    this.game.buttonList.firstVisible = this.game.buttonList.selected - n6 / 2;
                    if (this.game.buttonList.firstVisible + n6 >= this.game.buttonList.items.size() && this.game.buttonList.items.size() > n6) {
                        this.game.buttonList.firstVisible = this.game.buttonList.items.size() - n6;
                    }
                    if (this.game.buttonList.firstVisible < 0) {
                        this.game.buttonList.firstVisible = 0;
                    }
                    this.game.scrollToSelection = false;
                    // The computed selection is kept only when both the first visible row and the
                    // selection lie inside the item list; otherwise the selection is cleared to
                    // -1.
                    checkSelection: {
                        if (this.game.buttonList.firstVisible < this.game.buttonList.items.size() && this.game.buttonList.selected >= 0) {
                            if (this.game.buttonList.selected < this.game.buttonList.items.size()) {
                                break checkSelection;
                            }
                        }
                        this.game.buttonList.setSelection(-1);
                    }
                }
                else if (this.game.aboutLoaded) {
                    // When no scroll is requested and aboutLoaded is set, the selection becomes -2
                    // instead of -1.
                    this.game.buttonList.setSelection(-2);
                }
                // In state 12, a non-empty field 5 of the selected tournament is requested through
                // LoungeSync, which is created once on first use and reused afterwards.
                if (this.game.useAltText && this.state == 12) {
                    final String text = (String) this.game.itemMarkers.elementAt(19 * this.game.selectedRow + 1 + 5);
                    if (text.length() > 0) {
                        if (this.connection == null) {
                            this.connection = new LoungeSync(this.connection2, this, this.frameCount, this.hostPort);
                        }
                        this.connection.request(text);
                    }
                }
                this.connection2.clearRankingStatus();
            }
            else if (tabState == 3) {
                this.awaitingReply = false;
                this.connection2.clearRankingStatus();
            }
            // panelMode records the raw ranking status on every pass where it is non-zero,
            // including pending values other than 2 and 3.
            this.game.panelMode = tabState;
        }
        if (this.connection2.hasImageUpdates()) {
            // The preview download is decoded on status 2. Its size sets the dialog, and field 2
            // of the selected row is wrapped to that width. On status 3 the key is released and
            // the imageShade image stands in.
            if (this.game.downloadKey != null) {
                this.game.downloadState = this.connection2.imageStatus(this.game.downloadKey);
                if (this.game.downloadState == 2) {
                    final byte[] a2 = this.connection2.imageData(this.game.downloadKey);
                    this.game.previewImage = Image.createImage(a2, 0, a2.length);
                    this.game.dialogWidth = this.game.previewImage.getWidth();
                    this.game.dialogHeight = this.game.previewImage.getHeight();
                    if (this.game.selectedRow != -1) {
                        this.game.games = LoungeScreen.smallFont.wrap((String)this.game.itemMarkers.elementAt(this.game.selectedRow * 19 + 2 + 1), this.game.dialogWidth);
                    }
                    this.game.previousKey = this.game.downloadKey;
                    this.game.downloadKey = null;
                }
                else if (this.game.downloadState == 3) {
                    this.connection2.releaseImage(this.game.downloadKey);
                    this.game.downloadKey = null;
                    this.game.previousKey = null;
                    this.game.previewImage = this.game.imageShade;
                    this.game.dialogHeight = this.game.previewImage.getHeight();
                    this.game.dialogWidth = this.game.previewImage.getWidth();
                }
            }
            // colorSet and pendingItems are indexed together; the tournament step sizes colorSet
            // to the pending keys, and each slot is refreshed from the client here.
            if (this.game.colorSet != null) {
                for (int index10 = 0; index10 < this.game.colorSet.length; ++index10) {
                    this.game.colorSet[index10] = this.connection2.imageStatus((String) this.game.pendingItems.elementAt(index10));
                    if (this.game.colorSet[index10] == 2) {
                        final byte[] a3 = this.connection2.imageData((String) this.game.pendingItems.elementAt(index10));
                        this.game.rowImages[index10] = Image.createImage(a3, 0, a3.length);
                        // In state 11 every row frame is remapped after a decode, so rows sharing
                        // a key pick up the new image at once.
                        if (this.state == 11) {
                            if (this.game.frameImages == null) {
                                this.game.frameImages = new Image[this.game.itemColumns.length];
                            }
                            for (int index11 = 0; index11 < this.game.itemColumns.length; ++index11) {
                                this.game.frameImages[index11] = this.game.rowImages[this.game.itemColumns[index11]];
                            }
                        }
                    }
                    else {
                        // Only status 3 releases the key; other statuses such as pending are
                        // skipped with continue.
                        if (this.game.colorSet[index10] != 3) {
                            continue;
                        }
                        this.connection2.releaseImage((String)this.game.pendingItems.elementAt(index10));
                    }
                }
            }
        }
        if (this.connection2.registerStatus() != 0) {
            this.awaitingReply = true;
            // Successful registration shows the connect dialog, marks colours ready and asks the
            // client to refresh in the current layout mode.
            if (this.connection2.registerStatus() == 2) {
                this.showDialog(this.strings.connectTitle, this.strings.connectBody, false);
                this.game.colorsReady = true;
                this.connection2.refresh(this.game.useAltText);
                this.connection2.clearRegisterStatus();
            }
            else if (this.connection2.registerStatus() == 3) {
                this.showDialog(this.strings.noticeHeader, this.connection2.registerError, false);
                this.awaitingReply = false;
                this.connection2.clearRegisterStatus();
            }
        }
        // Client state 9 triggers a full teardown. The lounge and settings are reset, the sync
        // connection is closed, the level and notice flags are restored, and a reset dialog is
        // shown. Then the client is reset, the state moves to 29, and the player and general lists
        // are emptied.
        if (this.connection2.state() == 9) {
            this.game.confirmPending = false;
            if (this.game.busy2) {
                this.game.slideIn = true;
            }
            this.onResume();
            this.settings.reset();
            this.advanceState();
            this.closeConnection();
            this.currentLevel = this.maxLevel;
            this.game.connected = false;
            this.hasNotice = false;
            this.game.errorText = null;
            this.game.errorLines = null;
            this.showDialog(this.strings.resetTitle, this.strings.errorBody, false);
            this.connection2.reset();
            this.changeState((byte) 29);
            this.awaitingReply = false;
            this.clearAllLists();
            this.clearPlayerLists();
        }
    }

    /**
     * Ordinal suffix for exactly 1, 2 and 3; every other value, including 11, 21 and 0, gets "th".
     */
    private static String formatLabel(final int n) {
        if (n == 1) {
            return "st";
        }
        if (n == 2) {
            return "nd";
        } else {
            return n == 3 ? "rd" : "th";
        }
    }

    /**
     * Computes a pixel height for the player panel, not a count. With top set it is half the panel
     * height plus two small-font lines: panel height 200 and font height 12 give 124.
     */
    private int getRowCount(boolean top) {

        // statusLines is reset first, so prepareLines only fills it again when the current player
        // has status text.
        this.game.statusLines = null;
        int n = this.game.panel.height / 2;
        if (top) {
            return n + LoungeScreen.smallFont.height * 2;
        }
        this.prepareLines();
        n += this.game.lineCount * LoungeScreen.mainFont.height + this.game.linePadding;
        if (this.game.statusLines != null) {
            // Wrapped status text adds one icon row with a margin on each side.
            n += this.game.iconSize + this.game.margin * 2;
        }
        // The confirm menu adds a title line, plus the taller of the main and symbol fonts when
        // extraLine is set.
        if (this.game.menuMode && this.game.confirmMode) {
            n += LoungeScreen.titleFont.height;
            if (this.game.extraLine) {
                n += (LoungeScreen.mainFont.height > LoungeScreen.symbolFont.height ? LoungeScreen.mainFont : LoungeScreen.symbolFont).height;
            }
        }
        // Two icon rows of iconSize+2*margin+1 each, one main-font line and a 2*margin+1 gap. Icon
        // 16, margin 2 and font height 14 give 21 + 21 + 14 + 5 = 61.
        n = n + (this.game.iconSize + this.game.margin * 2 + 1) + (this.game.iconSize + this.game.margin * 2 + 1) + LoungeScreen.mainFont.height + (this.game.margin * 2 + 1);
        if (this.game.lineCount == 2) {
            n += LoungeScreen.mainFont.height * 2;
        }
        return n;
    }


    private void prepareLines() {
        if (this.currentPlayer.statusText.length() > 0) {
            // The wrap width leaves room for two symbol glyphs and one icon beside the text.
            this.game.statusLines = LoungeScreen.mainFont.wrap(this.currentPlayer.statusText, this.game.panel.width - LoungeScreen.symbolFont.charWidth('\u001e') * 2 - this.game.iconSize);
        }
        // Option labels are rebuilt on every call, and their count sets lineCount, which
        // getRowCount uses for the height.
        this.game.optionLabels = this.buildLabels();
        this.game.lineCount = this.game.optionLabels.length;
        this.game.maxLabelWidth = 0;
        int n = 0;
        for (int i = 0; i < this.game.lineCount; ++i) {
            // The widest label is measured with smallFont and kept in maxLabelWidth.
            if ((n = LoungeScreen.smallFont.stringWidth(this.game.optionLabels[i])) > this.game.maxLabelWidth) {
                this.game.maxLabelWidth = n;
            }
        }
    }

    /**
     * Builds the option labels for the player panel. Menu mode returns fixed two- or three-label
     * sets; for another player, the labels depend on whether the profile's entries contain them,
     * their flagIndex, region and registration, and backLabel always comes last.
     */
    private String[] buildLabels() {
        int n = 0;
        final Vector v = new Vector();
        if (this.game.menuMode) {
            String[] array = null;
            if (this.game.confirmMode) {
                array = new String[2];
                array[0] = this.strings.ownerLabel;
                array[1] = this.strings.backLabel;
            }
            else {
                array = new String[3];
                array[0] = this.strings.leftLabel;
                array[1] = this.strings.rightLabel;
                array[2] = this.strings.footerLabel;
            }
            return array;
        }
        // For the user's own profile, neither branch runs and only backLabel is returned.
        if (!this.currentPlayer.equals(this.profile)) {
            if (this.profile.entries.contains(this.currentPlayer)) {
                // flagIndex 1 adds labelYou for a player in the same region, or an upper-case
                // heading with the other region. It then adds labelWin when registered and the
                // player is not pending, or labelLose when unregistered.
                if (this.currentPlayer.flagIndex == 1) {
                    if (this.profile.region.equals(this.currentPlayer.region)) {
                        ++n;
                        v.addElement(this.strings.labelYou);
                    }
                    else {
                        ++n;
                        // The heading joins the upper-cased dummyString2 and region with two
                        // spaces.
                        v.addElement(LoungeScreen.dummyString2.toUpperCase() + "  " + this.currentPlayer.region.toUpperCase());
                    }
                    if (this.settings.registered) {
                        if (!this.pendingMessages.contains(this.currentPlayer)) {
                            ++n;
                            v.addElement(this.strings.labelWin);
                        }
                    }
                    else {
                        ++n;
                        v.addElement(this.strings.labelLose);
                    }
                }
                else if (this.currentPlayer.flagIndex == 2 && !this.profile.region.equals(this.currentPlayer.region)) {
                    ++n;
                    v.addElement(LoungeScreen.dummyString2.toUpperCase() + "  " + this.currentPlayer.region.toUpperCase());
                }
                ++n;
                v.addElement(this.strings.labelClose);
                // State 5 adds labelLeave after labelClose. For example, same region, registered
                // and not pending in state 5 gives labelYou, labelWin, labelClose, labelLeave and
                // backLabel.
                if (this.state == 5) {
                    ++n;
                    v.addElement(this.strings.labelLeave);
                }
            }
            else if (this.state == 2 || this.state == 8 || this.state == 31) {
                if (this.currentPlayer.flagIndex == 1) {
                    if (this.profile.region.equals(this.currentPlayer.region)) {
                        ++n;
                        v.addElement(this.strings.labelYou);
                    }
                    else {
                        ++n;
                        v.addElement(LoungeScreen.dummyString2.toUpperCase() + "  " + this.currentPlayer.region.toUpperCase());
                    }
                    if (!this.settings.registered) {
                        ++n;
                        v.addElement(this.strings.labelLose);
                    }
                    else if (!this.pendingMessages.contains(this.currentPlayer)) {
                        ++n;
                        v.addElement(this.strings.labelWin);
                    }
                }
                else if (this.currentPlayer.flagIndex == 2 && !this.profile.region.equals(this.currentPlayer.region)) {
                    ++n;
                    v.addElement(LoungeScreen.dummyString2.toUpperCase() + "  " + this.currentPlayer.region.toUpperCase());
                }
                ++n;
                v.addElement(this.strings.labelClose);
                ++n;
                v.addElement(this.strings.labelReturn);
            }
        }
        ++n;
        v.addElement(this.strings.backLabel);
        // n is incremented once per addElement, so it equals the vector size and copyInto fills
        // the array exactly.
        final String[] array2 = new String[n];
        v.copyInto(array2);
        return array2;
    }
}
