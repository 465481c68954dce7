/*
 * Decodes the lounge server's replies into screen and profile state: chat message batches and
 * channel history pages (readPacket), player list changes (readPlayerUpdate), account and profile
 * responses (readProfile), and queued player requests (addPending, applyAction, findPendingIndex).
 * Each reader takes a stream positioned at a reply, reads a leading type byte and usually a status
 * byte, then reads fields in a fixed order that must match the sender exactly. Results go into
 * shared fields of this object and of game, profile, pendingMessages and historyItems, and most
 * branches clear awaitingReply so the next request is not held back. Follow-up work depends on the
 * current state byte, for example re-entering state 1 or 13 or re-sending readiness in state 5.
 */
package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.core.mp.Connection;
import com.altatro.redstar.client.extra.Storage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Every reader below works on this object's fields and on the LoungeScreen held in game, so a
 * reply's effect depends on what earlier replies left in state, profile and awaitingReply.
 */
public final class GameState implements CommandListener, Runnable {
    MIDlet midlet;
    LoungeScreen game;
    LoungeSettings settings;
    LoungeSync connection;
    int frameCount;
    int hostPort;
    LoungeResources strings;
    public static boolean enabled = true;
    /**
     * When a message batch contains at least one entry flagged 'N', the device vibrates only if
     * this is true.
     */
    public static boolean musicEnabled = true;
    Connection connection2;
    String message;
    int errorCount;
    int errorCode;
    int lastStatus;
    int requestId;
    long lastTick = 0L;
    int timeout = 15000;
    boolean busy = false;
    boolean waiting = false;
    long connectStart;
    int connectTimeout = 20000;
    int retryCount = 0;
    Random random;
    long deadline;
    static int counter = 0;
    String dialogTitle;
    String pendingText;
    long pollInterval = 3000L;
    /**
     * Holds the current screen state and starts at -1; the readers compare it with 1, 4, 5, 13 and
     * 37 to decide on follow-up calls such as changeState or sendReady.
     */
    byte state = -1;
    /**
     * Filled by profile event 8 in state 13 with one byte per shown item, each set to 14.
     */
    byte[] buffer;
    /**
     * Starts as null; addPending, applyAction and findPendingIndex call methods on it, so it must
     * be assigned a Vector before any request reply arrives.
     */
    Vector pendingMessages = null;
    int currentLevel = startLevel;
    boolean autoRegister = false;
    /**
     * Player whose profile was last received, either profile itself or a new RankedPlayer built
     * from another player's data.
     */
    RankedPlayer currentPlayer = null;
    /**
     * Name of the player whose profile was asked for; the non-own branch of profile event 4 copies
     * it into currentPlayer, and that event always clears it afterwards.
     */
    String pendingTarget = null;
    boolean hasNotice = false;
    boolean confirmOpen = false;
    int lastKey = 0;
    int lineHeight = 12;
    String lastCommand = "";
    String lastTitle = "";
    String lastPrompt = "";
    String inputBuffer = "";
    boolean leftAligned;
    boolean isPaused;
    byte listStep = 32;
    boolean formOpen = false;
    /**
     * Value of first from the last history page; the next page is compared with it to pick the
     * list refresh mode.
     */
    int currentPage = 0;
    /**
     * Set from the history page header to the total number of entries, and used as the upper bound
     * for the forward paging entry.
     */
    int itemOffset = 0;
    /**
     * Length of a history range; it sets the numbers in the backward and forward paging labels.
     */
    int pageSize = 30;
    Vector historyItems = new Vector<>();
    int chatChannel = 0;
    boolean paused = false;
    boolean awaitingReply2 = false;
    /**
     * Most replies reset this to false, and profile event 8 is only applied while it is true.
     */
    boolean awaitingReply = false;
    int cursorA = 0;
    /**
     * One-shot switch: the next own-profile reply copies its rating to game.displayedRating and
     * turns this off.
     */
    boolean syncRating = false;
    public RankedPlayer profile;
    int fontHeight;
    String channelName;

    /**
     * Reads one message-type reply: a type byte and a status byte come first for every type, even
     * where status is unused. Types 0 and 7 carry chat entries, 4 and 5 carry outcomes shown in
     * dialogs, 6 carries one page of channel history, and 1 and 2 carry nothing more.
     */
    private void readPacket(DataInputStream stream) throws IOException {
        byte type = stream.readByte();
        byte status = stream.readByte();

        switch (type) {
            case 0:
            case 7: {
                // Type 7 has no header and always carries one entry; type 0 replaces these
                // defaults with its count, total and start fields.
                byte count = 1;
                int total = 0;
                int start = 0;

                if (0 == type) {
                    count = stream.readByte();

                    total = stream.readInt();
                    start = stream.readInt();
                }

                boolean newMessage = false;

                // Each entry begins with an int id, a char flag and a kind byte, and the kind
                // decides how many UTF strings follow.
                for (int i = 0; i < count; ++i) {
                    int id = stream.readInt();
                    char flag = stream.readChar();

                    ChatMessageItem item;

                    // Maps kind to the display type passed to ChatMessageItem: 0 gives 2, 4 gives
                    // 0, 1 gives 3, 2 gives 1 and 5 gives 4. Kinds 1 and 5 read an extra caption
                    // string, kinds 0 and 4 build a RankedPlayer carrying only the sender name.
                    switch (stream.readByte()) {
                        case 0: {
                            String sender = stream.readUTF();
                            String text = stream.readUTF();
                            String extra = stream.readUTF();
                            RankedPlayer player = new RankedPlayer();

                            player.name = sender;

                            // For kind 0 the title is the sender followed by strings.cq, while
                            // kind 4 below puts strings.cs before the sender.
                            item = new ChatMessageItem(sender + " " + this.strings.cq, text, 2, id, player,
                                    extra);
                            // An 'N' flag sets showScore on the entry and marks the batch as
                            // containing a new message.
                            if (flag == 'N') {
                                item.showScore = true;
                                newMessage = true;
                            }

                            this.insertChatEntry(item);
                            break;
                        }

                        case 4: {
                            String sender = stream.readUTF();
                            String text = stream.readUTF();
                            String extra = stream.readUTF();
                            RankedPlayer player = new RankedPlayer();

                            player.name = sender;

                            item = new ChatMessageItem(this.strings.cs + " " + sender, text, 0, id, player,
                                    extra);
                            if (flag == 'N') {
                                item.showScore = true;
                                newMessage = true;
                            }

                            this.insertChatEntry(item);
                            break;
                        }

                        case 1: {
                            String title = stream.readUTF();
                            String text = stream.readUTF();
                            String caption = stream.readUTF();
                            String extra = stream.readUTF();

                            item = new ChatMessageItem(title, text, 3, id, null, extra);
                            item.caption = caption;
                            if (flag == 'N') {
                                item.showScore = true;
                                newMessage = true;
                            }

                            this.insertChatEntry(item);
                            break;
                        }

                        case 2: {
                            String title = stream.readUTF();
                            String text = stream.readUTF();
                            String extra = stream.readUTF();
                            item = new ChatMessageItem(title, text, 1, id, null, extra);
                            if (flag == 'N') {
                                item.showScore = true;
                                newMessage = true;
                            }

                            this.insertChatEntry(item);
                            break;
                        }

                        case 5: {
                            String title = stream.readUTF();
                            String text = stream.readUTF();
                            String caption = stream.readUTF();
                            String extra = stream.readUTF();

                            item = new ChatMessageItem(title, text, 4, id, null, extra);
                            item.caption = caption;
                            if (flag == 'N') {
                                item.showScore = true;
                                newMessage = true;
                            }

                            this.insertChatEntry(item);
                            break;
                        }
                    }
                }

                // Vibrates for 500 ms at most once per packet, however many entries in it were
                // flagged 'N'.
                if ((newMessage) && (musicEnabled)) {
                    Display.getDisplay(midlet).vibrate(500);
                }

                // more messages are waiting on the server: ask for the next batch
                if ((0 == type) && (start + count < total)) {
                    // With start 0, count 10 and total 25, 0 + 10 < 25 holds and
                    // updateSelection(11) is called; with start 20, count 5 and total 25 nothing
                    // more is requested.
                    updateSelection(start + count + 1);
                }

                break;
            }

            // Types 1 and 2 consist of the type and status bytes alone, which are already
            // consumed.
            case 1: {
                return;
            }


            case 2: {
                return;
            }


            // Status 1 carries a text shown under the strings.ab title; any other status reads
            // nothing more and shows strings.bt with strings.bu followed by channelName.
            case 4: {
                awaitingReply = false;
                if (status == 1) {
                    showDialog(strings.ab, stream.readUTF(), false);
                } else {
                    showDialog(strings.bt, strings.bu + channelName, false);
                }
                break;
            }

            // Only status 1 carries a text; other status values read nothing more and show
            // nothing.
            case 5:
                if (status == 1) {
                    showDialog(strings.ab, stream.readUTF(), false);
                }
                break;

            // History page layout: int first, byte count, int total (kept in itemOffset), then
            // count triples of channel, subtitle and extra. Entries are numbered first + j, and
            // the list is rebuilt from scratch every time.
            case 6: {
                historyItems.removeAllElements();

                int first = stream.readInt();
                byte count = stream.readByte();

                itemOffset = stream.readInt();

                for (int j = 0; j < count; j++) {
                    String channel = stream.readUTF();
                    String subtitle = stream.readUTF();
                    String extra = stream.readUTF();

                    RankedPlayer ranked = new RankedPlayer();
                    ranked.name = subtitle;
                    ChatMessageItem item = new ChatMessageItem("", channel, 10,
                            first + j, ranked, extra);
                    historyItems.addElement(item);
                }

                // entries to page back to the previous range
                if (first > 0) {
                    // With first 31 and pageSize 30, v is 2 and the label reads cT 2 cR 31; with
                    // first 10, v is -19 and is raised to 1.
                    int v = first - pageSize + 1;
                    if (v < 1) v = 1;
                    historyItems.insertElementAt(new ItemEntry(0,
                            strings.cT + " " + v + " "
                                    + strings.cR + " " + first), 0);
                }

                // entries to page forward to the next range
                if (first + count < itemOffset) {
                    // With first 0, count 30 and itemOffset 75 the label covers 31 to 60; with
                    // itemOffset 45 the upper end is cut to 45.
                    int v = (first + count) + 1;
                    int v2 = v + pageSize - 1;
                    if (v < 1) v = 1;
                    if (v2 > itemOffset) v2 = itemOffset;
                    historyItems.addElement(new ItemEntry(1,
                            strings.cT + " " + v + " "
                                    + strings.cR + " " + v2));
                }

                // Moving to an earlier page refreshes with -2 and any other move with -1;
                // currentPage is updated only afterwards so the comparison uses the previous page.
                if (first < currentPage) {
                    game.historyList.refresh(-2);
                } else {
                    game.historyList.refresh(-1);
                }

                currentPage = first;
                awaitingReply = false;
                break;
            }
        }
    }

    /**
     * Reads a player-list reply. Only the type byte is shared; each case reads its own status byte
     * where it has one. Case 0 answers a room join, 4 updates a single player, 3 replaces the
     * whole visible page, and 1 carries a status byte only.
     */
    private void readPlayerUpdate(DataInputStream stream) throws IOException {
        byte type = stream.readByte();

        switch (type) {
            case 0:
                // A join reply either closes the connection when game.resumeGame is set or
                // resumes, and joinPending is cleared whatever the outcome.
                if (game.resumeGame) {
                    closeConnection();
                } else {
                    onResume();
                }

                game.joinPending = false;

                // Status 0 means success and carries no text; any other status is followed by an
                // error string.
                if (stream.readByte() == 0) {
                    // With hasNotice set, success is also logged as a recent message, in addition
                    // to the dialog.
                    if (hasNotice) {
                        addRecentMessage(new ChatMessageItem(strings.by,
                                strings.bB + game.roomName + strings.bA, 7,
                                0, null, null));
                    }

                    showDialog(strings.by, strings.bz + game.roomName + strings.bA, false);
                    return;
                }

                String error = stream.readUTF();

                showDialog(strings.ab, error, false);

                return;

            case 1:
                // The status byte is consumed and nothing else follows, so both outcomes leave the
                // list unchanged.
                if (stream.readByte() == 0) {
                    return;
                }
                break;

            // Fields arrive as flag byte, name, region, int rating and badge byte, and a fresh
            // RankedPlayer is built from them before the list is searched.
            case 4: {
                byte flag = stream.readByte();
                String name = stream.readUTF();
                String region = stream.readUTF();
                int rating = stream.readInt();
                byte badgeIndex = stream.readByte();

                RankedPlayer ranked = new RankedPlayer();

                ranked.flagIndex = flag;
                ranked.name = name;
                ranked.region = region;
                ranked.setRating(rating);
                ranked.badgeIndex = badgeIndex;

                // contains and indexOf compare with equals, so whether the new object matches a
                // listed entry depends on how RankedPlayer defines equality.
                if (game.bottomPanel.items.contains(ranked)) {
                    int v = game.bottomPanel.items.indexOf(ranked);

                    // a changed flag moves the player to its new place in the list
                    if (((RankedPlayer) game.bottomPanel.items.elementAt(v)).flagIndex != flag) {
                        game.bottomPanel.items.removeElementAt(v);

                        // Players with flag 1 are placed at the front and announced through
                        // addUniqueEntry with strings.bx, others are appended at the end.
                        if (ranked.flagIndex == 1) {
                            addUniqueEntry(ranked.name + strings.bx);
                            game.bottomPanel.items.insertElementAt(ranked, 0);
                        } else {
                            game.bottomPanel.items.addElement(ranked);
                        }

                        // In state 5 a list change clears the player lists and re-sends readiness,
                        // then returns.
                        if (state == 5) {
                            clearPlayerLists();
                            sendReady();
                            return;
                        }

                        break;
                    } else {
                        ((RankedPlayer) game.bottomPanel.items.elementAt(v)).region = region;
                        ((RankedPlayer) game.bottomPanel.items.elementAt(v)).flagIndex = flag;
                    }
                    // With an unchanged flag only the region is refreshed in place, so the entry
                    // keeps its position.
                    break;
                }
                // A player not yet listed is placed the same way as a moved one: flag 1 at the
                // front, others at the end.
                if (ranked.flagIndex == 1) {
                    game.bottomPanel.items.insertElementAt(ranked, 0);
                    addUniqueEntry(ranked.name + strings.bx);
                } else {
                    game.bottomPanel.items.addElement(ranked);
                }

                if (state == 5) {
                    clearPlayerLists();
                    sendReady();
                    return;
                }

                break;
            }

            // Status 0 carries int total, int offset and byte count, then that many players. With
            // offset 20, count 20 and total 50 the page gets a backward ItemEntry(0) at the top
            // and a forward ItemEntry(1) at the bottom.
            case 3:
                byte status = stream.readByte();
                awaitingReply = false;
                if (status == 0) {
                    int total = stream.readInt();
                    int offset = stream.readInt();
                    byte count = stream.readByte();

                    // The total is kept in profile.page for later paging.
                    profile.page = total;

                    game.bottomPanel.items.removeAllElements();

                    if (offset > 0) {
                        game.bottomPanel.items.addElement(new ItemEntry(0, strings.ct));
                    }

                    for (int i = 0; i < count; i++) {
                        RankedPlayer player = new RankedPlayer();
                        player.flagIndex = stream.readByte();
                        player.name = stream.readUTF();
                        player.region = stream.readUTF();
                        player.setRating(stream.readInt());
                        player.badgeIndex = stream.readByte();

                        // Duplicates inside one page are dropped by the same equals-based check,
                        // so the shown list can be shorter than count.
                        if (!game.bottomPanel.items.contains(player)) {
                            if (player.flagIndex == 1) {
                                addUniqueEntry(player.name + strings.bx);
                                game.bottomPanel.items.insertElementAt(player, 0);
                            } else {
                                game.bottomPanel.items.addElement(player);
                            }
                        }
                    }

                    if (offset + count < total) {
                        game.bottomPanel.items.addElement(new ItemEntry(1, strings.ct));
                    }
                } else {
                    // On failure the message string is read only to consume it, and nothing is
                    // shown.
                    stream.readUTF();
                }
                break;
        }
    }

    /**
     * Reads a profile or account reply: an event byte, then a response code byte for every event
     * except 5. Any Throwable while reading or applying is caught, only awaitingReply is cleared,
     * and updates already made before the failure stay in place.
     */
    private void readProfile(DataInputStream stream) throws Exception {
        byte gameEvent;
        byte responseCode;

        try {
            // Clears previously shown error lines so only an event 4 failure in this reply can set
            // them again.
            game.errorLines = null;

            gameEvent = stream.readByte();

            if (gameEvent != 5) {
                responseCode = stream.readByte();
            } else {
                // Event 5 has no code byte, so it is treated as code 0.
                responseCode = 0;
            }

            switch (gameEvent) {
                case 0:
                    // On success the new uid is written as a UTF string into the "Uid" record,
                    // then connect, sendFullProfile, sendReady and updateSelection(0) are called
                    // in that order.
                    if (responseCode == 0) {
                        String uid = stream.readUTF();
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(bytes);
                        out.writeUTF(uid);
                        Storage.writeRecord("Uid", bytes.toByteArray(), false);
                        out.close();
                        connect();
                        sendFullProfile();
                        game.firstLogin = true;
                        game.profileLoaded = true;
                        game.menuIndex = 0;

                        sendReady();

                        updateSelection(0);

                        // The LoungeSync is created only once, so later successful logins reuse
                        // the existing one.
                        if (connection == null) {
                            connection = new LoungeSync(connection2, this,
                                    frameCount, hostPort);
                        }

                        // When already in state 1 the screen is re-entered with changeState so it
                        // reflects the new login.
                        if (state == 1) {
                            changeState((byte) 1);
                        }
                    } else if (responseCode == 2) {
                        String error = stream.readUTF();
                        showDialog(strings.ab,
                                error, false);
                    } else {
                        // Codes other than 0 and 2 carry a kind byte and a text; kind 0 adds three
                        // account strings, and the first of them replaces profile.name.
                        byte kind = stream.readByte();
                        String text = stream.readUTF();

                        if (kind == 0) {
                            game.accountInfo = new String[3];

                            for (int i = 0; i < 3; i++) {
                                game.accountInfo[i] = stream.readUTF();
                            }

                            profile.name = game.accountInfo[0];

                            // Only in state 4 the cursor is reset and the chat panel is switched
                            // on and prefilled with the new name.
                            if (state == 4) {
                                this.cursorA = 0;
                                game.accountShown = true;
                                game.chatPanel.setActive(true);
                                game.chatPanel.setText(profile.name);
                            }

                            // The dialog shows the text followed by the second and third account
                            // strings, one per line.
                            showDialog(strings.ad, text + "\n" + game.accountInfo[1] + "\n" + game.accountInfo[2], false);
                        } else {
                            showDialog(strings.ab, text, false);
                        }
                    }

                    awaitingReply = false;
                    break;

                case 1:
                    if (responseCode == 0) {
                        String uid = stream.readUTF();

                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                        DataOutputStream out = new DataOutputStream(bytes);

                        out.writeUTF(uid);

                        Storage.writeRecord("Uid", bytes.toByteArray(), false);
                        out.close();

                        // A badgeIndex of -1 is skipped because it cannot index tierScores;
                        // otherwise an empty tag is filled with the tier score for that badge.
                        if ((profile.badgeIndex != -1) && ((profile.tag.length() == 0))) {
                            profile.tag = RankedPlayer.tierScores[profile.badgeIndex] + "";
                        }

                        connect();
                    } else if (responseCode == 3) {
                        String uid = stream.readUTF();
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                        DataOutputStream out = new DataOutputStream(bytes);

                        out.writeUTF(uid);

                        Storage.writeRecord("Uid", bytes.toByteArray(), false);
                        out.close();
                        profile.summary = "";

                        connect();

                        String error = stream.readUTF();

                        showDialog(strings.ab, error,
                                false);
                    } else if (responseCode == 2) {
                        String error = stream.readUTF();
                        showDialog(strings.ab,
                                error, false);
                    } else {
                        byte kind = stream.readByte();
                        String text = stream.readUTF();

                        if (kind == 0) {
                            game.accountInfo = new String[3];

                            for (int i = 0; i < 3; i++) {
                                game.accountInfo[i] = stream.readUTF();
                            }

                            profile.name = game.accountInfo[0];

                            if (state == 4) {
                                this.cursorA = 0;
                                game.accountShown = true;
                                game.chatPanel.setActive(true);
                                game.chatPanel.setText(profile.name);
                            }

                            showDialog(strings.ad, text + "\n" + game.accountInfo[1] + "\n" + game.accountInfo[2], false);
                        } else {
                            showDialog(strings.ab, text, false);
                        }
                    }

                    awaitingReply = false;
                    break;

                case 2: {
                    if (responseCode == 0) {
                        String uid = stream.readUTF();

                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(bytes);

                        out.writeUTF(uid);

                        Storage.writeRecord("Uid", bytes.toByteArray(), false);
                        out.close();

                        // Set before loginAs so that replies which require a pending request, such
                        // as event 8, are accepted during this login.
                        awaitingReply = true;

                        loginAs(profile.name, false);
                        sendReady();
                        updateSelection(0);
                        // After readiness and selection, the two-byte message -21, 0 is sent with
                        // argument 1, and the sync object is created if none exists yet.
                        connection2.send(new byte[]{-21, 0}, 1);

                        if (connection == null)
                            connection = new LoungeSync(connection2, this,
                                    frameCount, hostPort);
                        break;
                    }

                    String error = stream.readUTF();

                    // the stored profile was rejected: start over with an empty one
                    if ((responseCode != 2) && (profile.expanded)) {
                        profile = new RankedPlayer();

                        // Together with the fresh RankedPlayer, the "rP" record is deleted and
                        // applyProfile is called so screens use the empty profile.
                        Storage.deleteRecord("rP", true);

                        profile.expanded = false;

                        applyProfile();
                    }

                    // The error dialog is shown only in state 4; in other states the failure only
                    // resets the profile and clears the flag.
                    if (state == 4) {
                        showDialog(strings.ab, error, false);
                    }

                    awaitingReply = false;

                    break;
                }

                case 3:
                    awaitingReply = false;
                    break;

                case 4:
                    if (responseCode == 0) {
                        // A zero byte means the data is for the own profile; any other value means
                        // it belongs to the player named in pendingTarget.
                        if (stream.readByte() == 0) {
                            profile.mode = stream.readByte();
                            profile.badgeIndex = stream.readByte();
                            profile.iconId = stream.readByte();
                            profile.alias = stream.readUTF();

                            // The rating is read between alias and wins and stored with setRating
                            // before syncRating is checked, so that check sees the new value.
                            profile.setRating(stream.readInt());

                            if (this.syncRating) {
                                this.game.displayedRating = profile.rating;
                                this.syncRating = false;
                            }

                            profile.wins = stream.readInt();
                            profile.summary = stream.readUTF();
                            profile.tag = stream.readUTF();
                            profile.highlighted = stream.readBoolean();
                            profile.selected = stream.readBoolean();

                            String address;
                            // An empty address leaves connection2.serverAddress unchanged.
                            if ((address = stream.readUTF()).length() > 0) {
                                connection2.serverAddress = address;
                            }

                            if ((this.profile.badgeIndex != -1) && ((this.profile.tag.length() == 0))) {
                                this.profile.tag = RankedPlayer.tierScores[this.profile.badgeIndex] + "";
                            }

                            // A profile that is not expanded shows its rating directly; an
                            // expanded one adds its name and rank name as entries and re-enters
                            // state 1 when that state is current.
                            if (!profile.expanded) {
                                game.displayedRating = profile.rating;
                            } else {
                                addUniqueEntry(profile.name);
                                addUniqueEntry(RankedPlayer.rankNames[profile.rank]);

                                if (state == 1) {
                                    changeState((byte) 1);
                                }
                            }

                            connect();

                            // In state 4 the flags mark the profile as loaded and changed rather
                            // than as a first login.
                            if (state == 4) {
                                game.firstLogin = false;
                                game.profileLoaded = true;
                                game.profileChanged = true;
                            }

                            if (game.profileViewOpen) {
                                currentPlayer = profile;

                                game.profileView.show(game.profileViewMode, profileViewIndex(false));
                            }
                        } else {
                            this.currentPlayer = new RankedPlayer();
                            this.currentPlayer.name = this.pendingTarget;
                            this.currentPlayer.mode = stream.readByte();
                            this.currentPlayer.badgeIndex = stream.readByte();
                            this.currentPlayer.iconId = stream.readByte();
                            this.currentPlayer.alias = stream.readUTF();
                            this.currentPlayer.setRating(stream.readInt());
                            this.currentPlayer.wins = stream.readInt();
                            this.currentPlayer.flagIndex = stream.readByte();
                            this.currentPlayer.region = stream.readUTF();
                            // The other player's tag is never read as text: a true boolean becomes
                            // "XXX" and false becomes empty.
                            this.currentPlayer.tag = (stream.readBoolean()) ? "XXX" : "";
                        }

                        if (game.profileViewOpen) {
                            game.profileView.show(game.profileViewMode, profileViewIndex(false));
                        }
                    } else {
                        // A failure carries one message, wrapped to the profile view's text width
                        // and kept in game.errorLines.
                        game.errorLines = LoungeScreen.bodyFont.wrap(stream.readUTF(),
                                game.profileView.textWidth);
                    }

                    // Cleared after success and failure alike, so each reply for another player
                    // needs its own pendingTarget.
                    pendingTarget = null;
                    awaitingReply = false;
                    break;

                case 5:
                    if (responseCode == 0) {
                        // Since responseCode is always 0 for this event, wins and rating are read
                        // directly after the event byte and applied before connect.
                        int wins = stream.readInt();
                        int rating = stream.readInt();
                        int start = 0;

                        profile.wins = wins;

                        profile.setRating(rating);

                        connect();
                        break;
                    }
                    return;

                case 7:
                    if (responseCode == 0) {
                        // Replaces the static rank tables shared by every RankedPlayer; each of
                        // the count entries is a name followed by its int rating threshold.
                        int count = stream.readInt();

                        RankedPlayer.ratingThresholds = new int[count];

                        RankedPlayer.rankNames = new String[count];

                        for (int i = 0; i < count; i++) {
                            RankedPlayer.rankNames[i] = stream.readUTF();
                            RankedPlayer.ratingThresholds[i] = stream.readInt();
                        }

                        break;
                    }
                    return;

                case 8:
                    // The item list is read only while a request is pending; otherwise its bytes
                    // are left unread and only awaitingReply is cleared.
                    if ((responseCode == 0) && (awaitingReply)) {
                        byte count = stream.readByte();

                        game.itemDescriptions = new String[count];
                        game.itemNames = new String[count];
                        game.itemIds = new String[count];

                        for (int i = 0; i < count; i++) {
                            game.itemIds[i] = stream.readUTF();
                            game.itemNames[i] = stream.readUTF();
                            game.itemDescriptions[i] = stream.readUTF();
                        }

                        // Only in state 13 the new lists become the shown ones, each shown item
                        // gets a byte of 14 in buffer, and the state is re-entered.
                        if (state == 13) {
                            game.shownIds = game.itemIds;
                            game.shownNames = game.itemNames;

                            if (game.shownIds != null) {
                                this.buffer = new byte[game.shownIds.length];

                                for (int i = 0; i < game.shownIds.length; i++) {
                                    this.buffer[i] = 14;
                                }
                            }
                        }

                        if (state == 13) {
                            changeState((byte) 13);
                        }
                    }

                    awaitingReply = false;
                    break;

                case 9:
                    // Shows the text with the true flag and returns without clearing
                    // awaitingReply.
                    showDialog(strings.aY, stream.readUTF(), true);

                    return;

                case 10:
                    awaitingReply = false;
                    // Success marks the profile as selected and calls connect before showing the
                    // message.
                    if (responseCode == 0) {
                        profile.selected = true;

                        connect();

                        showDialog(strings.cw, stream.readUTF(), false);
                        // In state 37 the cursor is reset, the chat panel shows the tag and the
                        // cached profile is dropped; in any other state the method returns after
                        // the dialog.
                        if (state == 37) {
                            cursorA = 0;
                            game.chatPanel.setText(profile.tag);
                            game.profileCache = null;
                            break;
                        } else {
                            return;
                        }
                    }

                    showDialog(strings.cw, stream.readUTF(), false);
                    break;

                case 11:
                    awaitingReply = false;
                    if (responseCode == 0) {
                        // Success marks the profile highlighted and drops the cached profile
                        // before connect; failure only shows the server's message.
                        profile.highlighted = true;
                        game.profileCache = null;

                        connect();

                        break;
                    }
                    showDialog(strings.cw, stream.readUTF(), false);
                    break;

                default:
                    // Unknown events return without touching awaitingReply.
                    return;
            }


        } catch (Throwable ex) {
            awaitingReply = false;
        }

    }

    /**
     * Resolves the pending request whose sortKey equals key: the player is logged as a recent
     * message with strings.cv, removed from pendingMessages and the requests list is refreshed. A
     * key with no match changes nothing.
     */
    private void applyAction(byte key) {
        int v = 0;

        if ((v = findPendingIndex(key)) != -1) {
            RankedPlayer v2 = (RankedPlayer) pendingMessages.elementAt(v);

            // A player not present in profile.entries gets flagIndex reset to 0 before being
            // logged.
            if (!profile.entries.contains(v2)) {
                v2.flagIndex = 0;
            }

            addRecentMessage(new ChatMessageItem(null, v2.name
                    + strings.cv, 7, 0, v2, null));

            // The second lookup returns the same index, because the vector has not changed since
            // the first one.
            pendingMessages.removeElementAt(findPendingIndex(key));

            game.requestsList.refresh(-2);
        }
    }

    /**
     * Reads a player request in a fixed order (name, region, rating, badge, icon, alias, tag, sort
     * key) and queues it with flagIndex 1. Any read failure is swallowed and the partly read
     * player is dropped.
     */
    private void addPending(DataInputStream stream, boolean changer) {
        try {
            String name = stream.readUTF();
            String region = stream.readUTF();
            int rating = stream.readInt();

            byte badgeIndex = stream.readByte();
            byte iconId = stream.readByte();
            String alias = stream.readUTF();
            String tag = stream.readUTF();
            byte sortKey = stream.readByte();

            RankedPlayer player = new RankedPlayer();

            player.name = name;
            player.region = region;
            player.badgeIndex = badgeIndex;
            player.alias = alias;
            player.iconId = iconId;
            player.sortKey = sortKey;
            player.setRating(rating);
            player.flagIndex = 1;
            player.tag = tag;

            // A player that equals one already queued is neither added nor announced a second
            // time.
            if (!pendingMessages.contains(player)) {
                pendingMessages.addElement(player);

                game.requestsList.refresh(-2);

                addRecentMessage(new ChatMessageItem(null, player.name
                        + strings.cu, 7, 0, player, null));
            }

            // When changer is set, sendPlayerInfo runs even for a player that was already queued.
            if (changer) {
                sendPlayerInfo(player);
            }

            return;
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Linear scan returning the index of the first player whose sortKey equals key, or -1 when
     * there is none; with duplicate keys, later players are never found.
     */
    private int findPendingIndex(byte key) {
        for (int i = 0; i < pendingMessages.size(); i++) {
            RankedPlayer player;

            if ((player = (RankedPlayer) pendingMessages.elementAt(i)).sortKey == key) {
                return i;
            }
        }

        return -1;
    }
}
