/*
 * Turns key presses into screen changes and server requests for a multi-screen client. Keys enter
 * through dispatchKey, which records the held direction and catches a '#' shortcut while the
 * banner object is busy. It then hands the key to an overlay handler, or to a per-state handler
 * chosen by the byte field state. The handlers move cursorA, edit profile fields through
 * game.chatPanel, send short byte messages over connection2, and call changeState, often going
 * back to game.lastState or to state 34. The sound and music flags are static, and saveOptions and
 * loadOptions store and restore them as two booleans.
 */
package com.altatro.redstar.client.Lounge;
import com.altatro.redstar.client.core.mp.Endpoint;
import com.altatro.redstar.client.core.mp.MpConnection;
import com.altatro.redstar.client.extra.RecordStoreHelper;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps the session in instance fields that every handler reads and writes; the two key entry
 * points are synchronized, so press and release updates never interleave.
 */
public final class GameState implements CommandListener, Runnable {

    /**
     * Frame counter that is copied into LoungeScreen.selectionTick when the cursor moves and into
     * LoungeScreen.tickStartAlt when closing begins.
     */
    static int tickCounter = 0;

    MIDlet midlet;
    LoungeResources strings;

    LoungeCanvas screen;
    LoungeScreen game;
    SettingsPanel settings;
    AdBanner connection;
    int mode;
    MpConnection connection2;
    String message;
    int lastStatus;
    int requestId;
    int responseCode;
    int retryCount;
    boolean reconnecting = false;
    /**
     * Set to the current time just before connectNow is called in handleOptionKey.
     */
    long lastTick = 0L;
    int connectTimeout = 15000;
    boolean loggedIn = false;
    boolean loginPending = false;
    long lastPingTime;
    int pingInterval = 20000;
    Random random;
    boolean hasPending = false;
    String backupTitle;
    String adUrl;
    String backupLink;
    String pendingText;
    String pendingTitle;
    static int screenWidth;
    static int screenHeight;
    /**
     * Selects the key handler in dispatchKey's switch. It starts at -1, which matches no case, so
     * the per-state switch ignores keys until changeState assigns a state.
     */
    byte state = -1;
    boolean closing = false;
    /**
     * Maps a cursor row to a state number: handleRoomListKey passes buffer[cursorA] to
     * changeState, and handleOptionKey also stores it in defaultPhase.
     */
    byte[] buffer;
    int page = 1;
    int level = maxLevel;
    int fontSize = 12;
    String inputText = "";
    String statusText = "";
    boolean autoLogin;
    byte previousState = -1;
    boolean aboutLoaded = false;
    int currentPage = 0;
    int pageSize = 30;
    int chosenIndex = 0;
    int historyLimit = 30;
    long idleTimeout = 20000L;
    boolean refreshNeeded = false;
    byte defaultPhase = -1;
    /**
     * awaitingReply2, connected, isPaused2 and keySoftDown are the held flags for up, down, left
     * and right. dispatchKey sets them and onKeyReleased clears them.
     */
    boolean awaitingReply2 = false;
    boolean connected = false;
    boolean isPaused2 = false;
    boolean keySoftDown = false;
    /**
     * Time of the latest directional press; each press also resets batchIndex to 0.
     */
    long keyPressTime = 0L;
    int batchIndex = 0;
    /**
     * Set when a request goes out over connection2; several handlers drop keys while it is true,
     * and the back paths of states 21, 31 and 36 clear it.
     */
    boolean awaitingReply = false;
    /**
     * Row of the focused item, shared by every handler and by scrollSelection.
     */
    int cursorA = 0;
    /**
     * Choice inside the confirm box of state 20: UP sets 0, so FIRE buys the item; DOWN sets 1, so
     * FIRE closes the box.
     */
    int lastKey = 0;
    long lastUpdateTime = 0L;
    /**
     * Phase stored by setPendingAction when closing starts.
     */
    byte exitPhase;
    boolean exitRequested = false;
    public RankedPlayer profile;
    long lastRefreshTime = 0L;
    int selectedOption;

    /**
     * Sound flag, toggled on row 0 of state 22 and written first by saveOptions.
     */
    public static boolean enabled = true;

    /**
     * Called for state 6 with keyCode as action and gameAction as menuItem. When labels exist,
     * FIRE (game action 8) on row 0 goes to state 11 and on row 1 to state 10. keyCode -6 closes
     * connection2 and goes to state 34.
     */
    final void handleMenuKey(int action, int menuItem) {
        if (game.labels2 != null && game.labels2.length > 0) {
            if (menuItem == 8) {
                if (cursorA == 0) changeState((byte) 11);
                else if (cursorA == 1) changeState((byte) 10);

            }

            // Runs even after a FIRE state change; scrollSelection reacts only to game actions 1
            // and 6, so FIRE never moves the cursor.
            scrollSelection(menuItem);
        }

        if (action == -6) {
            connection2.close();
            changeState((byte) 34);
        }
    }

    /**
     * Endpoint list; handleEmptyList lets state 16 be left only while this is null or empty.
     */
    Endpoint[] entries;

    // Clears the held flag of the released direction.
    public final synchronized void onKeyReleased(int keyCode, int gameAction) {
        // Game actions 2, 5, 6 and 1 are Canvas LEFT, RIGHT, DOWN and UP; the key codes -3, -4, -2
        // and -1 are checked alongside each one.
        if (keyCode == -3 || gameAction == 2) isPaused2 = false;
        else if (keyCode == -4 || gameAction == 5) keySoftDown = false;
        else if (keyCode == -2 || gameAction == 6) connected = false;
        else if (keyCode == -1 || gameAction == 1) awaitingReply2 = false;
    }

    // Records the held direction and routes the key to the handler of the active screen.
    public final synchronized void dispatchKey(int keyCode, int gameAction) {
        // Any Throwable from a handler is swallowed, so the key is lost and the state stays as far
        // as the handler got.
        try {
            // A new direction press clears all four held flags, so only the latest direction
            // counts as held; the branch below sets that one flag, stamps keyPressTime and
            // restarts batchIndex.
            if (keyCode == -3 || gameAction == 2) {
                if (!isPaused2) {
                    clearHeldFlags();
                    keyPressTime = System.currentTimeMillis();
                    isPaused2 = true;
                    batchIndex = 0;
                }
            } else if (keyCode == -4 || gameAction == 5) {
                if (!keySoftDown) {
                    clearHeldFlags();
                    keyPressTime = System.currentTimeMillis();
                    keySoftDown = true;
                    batchIndex = 0;
                }
            } else if (keyCode == -2 || gameAction == 6) {
                if (!connected) {
                    clearHeldFlags();
                    keyPressTime = System.currentTimeMillis();
                    connected = true;
                    batchIndex = 0;
                }
            } else if ((keyCode == -1 || gameAction == 1)) {

                if (!awaitingReply2) {
                    clearHeldFlags();
                    keyPressTime = System.currentTimeMillis();
                    awaitingReply2 = true;
                    batchIndex = 0;
                }
            }
            // While game.closing is set (see setPendingAction), directions are still tracked but
            // no handler runs.
            if (game.closing) return;

            // keyCode 35 is Canvas KEY_POUND. While the banner object is busy or waiting and has a
            // current name, '#' copies its title, name and info into backupTitle, adUrl and
            // backupLink and opens a dialog built from the title. hasPending blocks a second
            // capture while it stays true.
            if(  connection != null && (connection.busy || connection.waiting) && keyCode == 35 && !hasPending  &&  connection.currentName != null) {
                hasPending = true;
                backupTitle=  connection.currentTitle;
                adUrl =  connection.currentName;
                backupLink =  connection.currentInfo;
                showDialog(strings.baseUrl, strings.urlPrefix+backupTitle+"."+strings.urlSuffix, false);

                return;
            }
            // Delegate to current branch
            if (game.busy2) {
                // Overlays are checked in order: game.busy2 first, then the active settings panel,
                // then game.busy3, then focus. So busy2 takes keys even while the settings panel
                // is active.
                handleKey(keyCode, gameAction);
            } else if (settings.active) {
                settings.handleKeyEvent(keyCode, gameAction);
            } else if (game.busy3) {
                handleRoomKeys(keyCode, gameAction);
            } else if (game.currentFocus == game.focusedState) {
                handleKey2(keyCode, gameAction);
            } else {

                // Reached only when no overlay claims the key; states that are not listed drop it.
                switch (state) {
                    case 1:
                        handleDefaultKey(keyCode, gameAction);
                        break;
                    case 3:
                        handleDefaultKey(keyCode, gameAction);
                        break;
                    case 2:
                        handleInput(keyCode, gameAction);
                        break;
                    case 4:
                        handleFormKeys(keyCode, gameAction);
                        break;
                    case 5:
                        handleInfoKey(keyCode, gameAction);
                        break;
                    case 6:
                        handleMenuKey(keyCode, gameAction);
                        break;
                    case 21:
                        handleReturnKey(keyCode);
                        break;
                    case 22:
                        handleToggleKey(keyCode, gameAction);
                        break;
                    case 20:
                        handleReadyToggleKey(keyCode, gameAction);
                        break;
                    case 24:
                        handleSelectItem(keyCode, gameAction);
                        break;
                    case 25:
                        // State 25 waits for the canvas: a key moves to state 3 only once
                        // screen.isFinished() is true, otherwise it is dropped.
                        if (screen.isFinished()) changeState((byte) 3);
                        break;
                    case 28:
                        handleAlignKey(keyCode, gameAction);
                        break;
                    case 29:
                        handleOptionKey(keyCode, gameAction);
                        break;
                    case 30:
                        handleRoomListKey(keyCode, gameAction);
                        break;
                    case 23:
                        handleVoidKey(keyCode);
                        break;
                    case 26:
                        handleSoundSettingsKey(keyCode, gameAction);
                        break;
                    case 31:
                        handleProfileNavKey(keyCode, gameAction);
                        break;
                    case 19:
                        handleDefaultKey(keyCode, gameAction);
                        break;

                    case 34:
                        handleDefaultKey(keyCode, gameAction);
                        break;
                    case 35:
                        handleDefaultKey(keyCode, gameAction);
                        break;

                    case 15:
                        handleInviteKeys(keyCode, gameAction);
                        break;
                    case 36:
                        handleRoomListNavKey(keyCode, gameAction);
                        break;
                    case 16:
                        handleEmptyList(keyCode);
                        break;
                    case 37:
                        handleInputKey(keyCode, gameAction);
                        break;
                    case 38:
                        handleNameInputKey(keyCode, gameAction);
                        break;
                    case 17:
                        handleListKey(keyCode, gameAction);
                        break;
                    case 13:
                        handleCancelKeys(keyCode, gameAction);
                        break;
                    case 14:
                        handleRoomEntryKey(keyCode, gameAction);
                        break;
                    case 12:
                        handleListKeys(keyCode, gameAction);
                        break;
                    // States 11 and 10 share one handler; handleMenuKey chooses between them by
                    // row.
                    case 11:
                    case 10:
                        handleBetKey(keyCode, gameAction);
                        break;
                    case 8:
                        handleGameKey(keyCode, gameAction);
                        break;
                    case 9:
                        handleDialogKeys(keyCode, gameAction);
                        break;
                }
            }
        } catch (Throwable e) {
        }
    }

    private void clearHeldFlags() {
        isPaused2 = false;
        keySoftDown = false;
        connected = false;
        awaitingReply2 = false;
    }

    /**
     * Stores phase in exitPhase, records the tick at which closing began, and sets game.closing,
     * which makes dispatchKey stop routing keys.
     */
    private void setPendingAction(byte phase) {

        LoungeScreen.tickStartAlt = tickCounter;
        exitPhase = phase;
        game.closing = true;
    }

    // 37:
    final void handleInputKey(int keyCode, int gameAction) {

        // State 37 edits up to three rows: row 0 is profile.tag, row 1 is profile.note, and row 2
        // sends the note. Every key is dropped while a reply is awaited.
        if (awaitingReply) return;
        // While a confirmation is pending, any key returns to game.lastState. Unless that state is
        // 4 or 17, game.busy3 is raised again so room keys resume.
        if (game.confirmPending2) {
            changeState(game.lastState);
            if (game.lastState != 4 && game.lastState != 17) game.busy3 = true;
            return;
        }

        // keyCode -7 acts only when profile.selected is false, by showing the error dialog; when
        // selected, it does nothing.
        if (keyCode == -7) {
            if (!profile.selected) {
                showDialog(strings.errorTitle, strings.errorMessage, false);
                return;
            }

        } else if (keyCode == -6) {
            // keyCode -6 restores profile from the draft, reopens every chat panel part, and
            // resets the cursor and scroll before going back.
            copyProfileFromDraft();
            game.chatPanel.setAllVisible(true, true, true, true);
            cursorA = 0;
            game.scrollOffset = 0;
            changeState(game.lastState);
            return;
        } else if (keyCode == -5) {
            // keyCode -5 on row 1 of an unhighlighted profile sets awaitingReply and sends the tag
            // over connection2 with second argument 1. awaitingReply is set before the message is
            // built, so it is already true if that throws.
            if (cursorA == 1) {
                if (!profile.highlighted) {
                    try {

                        awaitingReply = true;
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream out;
                        (out = new DataOutputStream(bytes)).writeByte(-24);
                        out.writeByte(11);
                        out.writeUTF(profile.tag);
                        connection2.send(bytes.toByteArray(), 1);
                    } catch (Throwable e) {
                    }

                    return;
                }
            } else if (cursorA == 2) {
                // Row 2 acts only for a highlighted profile with a non-empty note: it sends the
                // note as a chat line, then a text request for profile.name.
                if (profile.highlighted && profile.note.length() != 0 && profile.note.length() > 0) {
                    sendChatLine(profile.note);
                    sendTextRequest(profile.name, false);
                    return;
                }
            }
        } else {

            // UP or DOWN moves between rows, except when it comes from keys 2 or 8 (Canvas
            // KEY_NUM2 and KEY_NUM8). Those keys fall to the panel so they can type digits.
            if (keyCode != 50 && keyCode != 56 && (gameAction == 1 || gameAction == 6)) {

                // rowCount is 1 with no tag and no highlight, or when selected; 3 when highlighted
                // with a note; otherwise 2. For example, highlighted, unselected, note "hi" gives
                // 3, so DOWN can reach row 2.
                int rowCount = 2;
                if ((profile.highlighted == false && profile.tag.length() == 0) || profile.selected == true) rowCount = 1;
                else if (profile.highlighted == true && profile.note.length() > 0) rowCount = 3;


                // The panel text is committed and stored into the row being left before the cursor
                // moves, so the edit is kept.
                game.chatPanel.commitText();
                String text = game.chatPanel.getText();
                if (cursorA == 0) {
                    // A changed tag resets the note and both flags, so the next rowCount drops to
                    // 1 with an empty tag or 2 otherwise.
                    if (!text.equals(profile.tag)) {
                        profile.note = "";
                        profile.selected = false;
                        profile.highlighted = false;
                    }
                    profile.tag = text;

                } else if (cursorA == 1) {
                    // The note can be edited only on a highlighted, unselected profile.
                    if (!profile.selected && profile.highlighted) profile.note = text;
                }
                game.chatPanel.setOpen(false);
                if (gameAction == 6) {

                    if (cursorA < rowCount - 1) cursorA++;
                } else if (gameAction == 1) {
                    if (cursorA > 0) cursorA--;
                }

                // Row 0 reopens the panel to the right of the box label, across the remaining
                // width. Row 1 loads the note, and row 2 keeps the text just committed.
                if (cursorA == 0) {
                    text = profile.tag;
                    game.chatPanel.setBounds(LoungeScreen.boxLeft + LoungeScreen.hintFont.stringWidth(strings.boxLabel) + 5,
                            screenHeight - LoungeScreen.titleOffset - 12,
                            screenWidth - LoungeScreen.hintFont.stringWidth(strings.boxLabel) - 20 - LoungeScreen.boxLeft * 2, fontSize, true);

                } else if (cursorA == 1) text = profile.note;

                // Without a highlight, game.aboutLines is dropped before the panel reopens.
                if (!profile.highlighted) game.aboutLines = null;
                game.chatPanel.setText(text);
                game.chatPanel.setOpen(true);


            } else {
                // Other keys edit the panel. The text is copied back at once, with the same reset
                // on a changed tag.
                game.chatPanel.handleKey(keyCode);
                String text = game.chatPanel.getText();

                if (cursorA == 0) {
                    if (!text.equals(profile.tag)) {
                        profile.note = "";
                        profile.selected = false;
                        profile.highlighted = false;
                    }
                    profile.tag = text;

                } else if (cursorA == 1) {
                    if (!profile.selected && profile.highlighted) profile.note = text;
                }


            }

        }


    }

    // 38:
    private void handleNameInputKey(int keyCode, int gameAction) {

        // State 38 edits profile.subtitle on row 0, shown plainly, and profile.detail on row 1,
        // masked. keyCode -7 stores the current row and calls sendFullProfile; -6 unmasks the
        // panel and returns to game.lastState.
        if (awaitingReply) return;
        if (keyCode == -7 && !awaitingReply) {
            game.chatPanel.commitText();
            String text = game.chatPanel.getText();
            if (cursorA == 0) profile.subtitle = text;
            else if (cursorA == 1) profile.detail = text;

            sendFullProfile();
            return;
        } else if (keyCode == -6) {

            // The mask is cleared on leaving, so the panel is unmasked for whoever opens it next.
            game.chatPanel.masked = false;
            changeState(game.lastState);
            return;
        }


        if (keyCode != 50 && keyCode != 56 && (gameAction == 1 || gameAction == 6)) {
            // Fixed at two rows, so DOWN stops at row 1 and UP at row 0.
            int rowCount = 2;
            game.chatPanel.commitText();
            String text = game.chatPanel.getText();


            if (cursorA == 0) profile.subtitle = text;
            else if (cursorA == 1) profile.detail = text;

            game.chatPanel.setOpen(false);
            if (gameAction == 6) {

                if (cursorA < rowCount - 1) cursorA++;
            } else if (gameAction == 1) {
                if (cursorA > 0) cursorA--;
            }

            if (cursorA == 0) {
                text = profile.subtitle;
                game.chatPanel.masked = false;
            }
            if (cursorA == 1) {
                text = profile.detail;
                // The mask follows the row: off for the subtitle, on for the detail.
                game.chatPanel.masked = true;
            }

            game.chatPanel.setText(text);
            game.chatPanel.setOpen(true);


        } else {
            // Text is copied back to the profile only when chatPanel.handleKey returns true.
            boolean bytes2 = game.chatPanel.handleKey(keyCode);
            if (bytes2) {
                String text = game.chatPanel.getText();

                if (cursorA == 0) profile.subtitle = text;
                else if (cursorA == 1) profile.detail = text;

            }
        }
    }

    // 36:
    private void handleRoomListNavKey(int keyCode, int gameAction) {
        // State 36 pages its list by pageSize. DOWN on a last row that holds an ItemEntry requests
        // currentPage + pageSize, and UP on a row 0 that holds an ItemEntry requests currentPage -
        // pageSize. Otherwise the list moves its own selection; with currentPage 30 and pageSize
        // 30, paging up asks for 0.
        if ((gameAction == 6 && keyCode != 56)) {
            if (game.emptyText.selectedIndex >= game.emptyText.items.size() - 1 && game.emptyText.items.elementAt(game.emptyText.selectedIndex) instanceof ItemEntry)
                sendPageRequest(currentPage + pageSize);
            else game.emptyText.handleKey(gameAction);

        } else if ((gameAction == 1 && keyCode != 50)) {
            if (game.emptyText.selectedIndex == 0 && game.emptyText.items.elementAt(game.emptyText.selectedIndex) instanceof ItemEntry)
                sendPageRequest(currentPage - pageSize);
            else game.emptyText.handleKey(gameAction);
        } else if (keyCode == -5 || gameAction == 8 && keyCode != 53) {
            // keyCode -5, or FIRE not from key 5 (Canvas KEY_NUM5), on an ItemEntry pages forward
            // from the last row and backward from any other row. On any other item it compares
            // coins with game.entryFee.
            Object item = game.emptyText.items.elementAt(game.emptyText.selectedIndex);
            if (item instanceof ItemEntry) {
                if (game.emptyText.selectedIndex >= game.emptyText.items.size() - 1)
                    sendPageRequest(currentPage + pageSize);
                else sendPageRequest(currentPage - pageSize);


            } else {

                // Too few coins shows the shortfall dialog and leaves aboutLoaded unchanged;
                // otherwise aboutLoaded is set before the confirmation dialog opens.
                if (profile.coins < game.entryFee) {
                    showDialog(strings.confirmTitle, strings.notEnoughPrefix + game.entryFee + " " + strings.coinWord, false);
                    return;

                } else {
                    aboutLoaded = true;
                    showDialog(strings.confirmTitle, strings.ownedPrefix + game.entryFee + " " + strings.coinWord, false);
                }

            }

        } else if (keyCode == -7) {


            // keyCode -7 on a chat message requests text for its author's name; other item types
            // are ignored.
            Object item = game.emptyText.items.elementAt(game.emptyText.selectedIndex);
            if (item instanceof ChatMessageItem) {


                sendTextRequest(((ChatMessageItem) item).author.name, true);

            }

        } else if (keyCode == -6) {
            // Back clears awaitingReply, so handlers in the next state accept keys again.
            awaitingReply = false;

            changeState((byte) 34);
            return;
        } else game.chatPanel.handleKey(keyCode);
    }

    // 31:
    private void handleProfileNavKey(int keyCode, int gameAction) {


        // State 31: UP and DOWN, except keys 2 and 8, move the menu panel. Key 5 or FIRE pages the
        // ranking by historyLimit on an ItemEntry, with direction 1 forward and 0 back, and
        // requests that player's text on a RankedPlayer.
        if ((gameAction == 6 && keyCode != 56)) game.menuPanel.handleKey(gameAction);


        else if ((gameAction == 1 && keyCode != 50)) game.menuPanel.handleKey(gameAction);


        else if (keyCode == 53 || gameAction == 8) {


            Object item = game.menuPanel.items.elementAt(game.menuPanel.selectedIndex);
            if (item instanceof ItemEntry) {
                if (((ItemEntry) item).direction == 1) {


                    // game.dismissed is cleared after the forward request but set before the
                    // backward one. With chosenIndex 30 and historyLimit 30, the requests are for
                    // 60 and 0.
                    sendRankingRequest(chosenIndex + historyLimit);

                    game.dismissed = false;
                    return;
                } else if (((ItemEntry) item).direction == 0) {


                    game.dismissed = true;

                    sendRankingRequest(chosenIndex - historyLimit);
                    return;
                }

            } else if (item instanceof RankedPlayer) sendTextRequest(((RankedPlayer) item).name, true);
            // Key 5 or FIRE always returns here, so it never reaches the back check below.
            return;
        }

        if (keyCode == -6) {
            awaitingReply = false;

            changeState((byte) 34);
            return;
        }
    }

    // 30:
    final void handleRoomListKey(int keyCode, int gameAction) {
        // scrollSelection runs first, so FIRE reads buffer at the row already under the cursor.
        scrollSelection(gameAction);

        if (gameAction == 8) changeState(buffer[cursorA]);
        else if (keyCode == -6) changeState((byte) 34);
        else return;
    }

    // 29:
    final void handleOptionKey(int keyCode, int gameAction) {
        // keyCode -7 works even while waiting: it advances the state when focus is on the focused
        // state, otherwise it opens menu 4.
        if (keyCode == -7) {
            if (game.currentFocus == game.focusedState) advanceState();
            else showMenu(4);
            return;
        }
        // Other keys are dropped while a reply is awaited or while lastStatus holds 1, the value
        // kept from the last connectNow.
        if (awaitingReply || lastStatus == 1) return;
        switch (gameAction) {
            case 1:


                // The three rows wrap: from row 0, UP gives (-1+3)%3 = 2, and from row 2, DOWN
                // gives 3%3 = 0.
                cursorA = (--cursorA + 3) % 3;
                break;
            case 6:


                cursorA = ++cursorA % 3;
                break;
            case 8:

                // The row's target is stored in defaultPhase whether or not a connection is
                // started.
                defaultPhase = buffer[cursorA];
                // If connection2 is in neither state 1 nor 11, the endpoint is cleared, the time
                // is stamped and connectNow's result is kept in lastStatus, without entering the
                // row's state. In state 1 or 11, rows 0 and 1 do nothing, and row 2 enters its
                // state only if profile.expanded.
                if (connection2.getState() != 1 && connection2.getState() != 11) {
                    connection2.setTarget((Endpoint) null);
                    lastTick = System.currentTimeMillis();
                    lastStatus = connection2.connectNow();

                } else if (cursorA == 0) return;
                else if (cursorA == 1) return;
                else {
                    if (profile.expanded) changeState(buffer[cursorA]);
                    else return;
                }
            default:
                break;
        }
    }

    // 28:
    final void handleAlignKey(int keyCode, int gameAction) {
        // FIRE stores in game.enabled whether row 0 was chosen and opens state 4; back returns to
        // state 29.
        scrollSelection(gameAction);

        if (gameAction == 8) {
            game.enabled = (cursorA == 0);
            changeState((byte) 4);
        } else if (keyCode == -6) changeState((byte) 29);
        else return;
    }


    public static boolean musicEnabled = true;

    /**
     * Writes the sound flag and then the music flag as booleans; loadOptions reads them back in
     * the same order. Failures are ignored and the in-memory flags stay as set.
     */
    public static void saveOptions() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeBoolean(enabled);
            out.writeBoolean(musicEnabled);
            // Closing the data stream flushes it into the byte buffer before the array is taken.
            out.close();
            RecordStoreHelper.write("lougneoptions", bytes.toByteArray(), true);


        } catch (Throwable e) {
        }
    }

    /**
     * A missing record (null stream) keeps both defaults of true. If reading fails partway, the
     * fields keep whatever was read before the error.
     */
    private static void loadOptions() {
        try {


            DataInputStream stream = null;
            if ((stream = RecordStoreHelper.read("lougneoptions")) != null) {
                enabled = stream.readBoolean();
                musicEnabled = stream.readBoolean();
            }
        } catch (Throwable e) {
        }
    }

    // 22:
    final void handleToggleKey(int keyCode, int gameAction) {
        // State 22: row 0 toggles sound, row 1 toggles music, and row 2 asks to exit, but only
        // when profile.expanded. Each toggle saves at once and rewrites its label in game.labels2;
        // back goes to state 29 when closing is set, else to state 1.
        scrollSelection(gameAction);


        if (gameAction == 8 || keyCode == 53) {
            if (cursorA == 0) {
                enabled = !enabled;
                saveOptions();
                game.labels2[0] = strings.soundLabel + " " + (enabled ? strings.onText : strings.offText);
            } else if (cursorA == 1) {
                musicEnabled = !musicEnabled;
                if (musicEnabled) {
                    // Turning music on vibrates the device for 500 ms.
                    Display.getDisplay(midlet).vibrate(500);
                }
                saveOptions();
                game.labels2[1] = strings.musicLabel + " " + (musicEnabled ? strings.onText : strings.offText);

                return;
            } else if (profile.expanded && cursorA == 2) {

                // exitRequested is set before the exit dialog opens.
                exitRequested = true;
                showDialog(strings.exitTitle, strings.exitMessage, false);

            }
        } else if (keyCode == -6) changeState(closing ? (byte) 29 : (byte) 1);
        else return;
    }

    // 24:
    final void handleSelectItem(int keyCode, int gameAction) {
        // FIRE copies the row into game.selectedItem and opens state 26; keyCode -6 goes to state
        // 29 or 1 depending on closing.
        scrollSelection(gameAction);

        if (gameAction == 8) {
            game.selectedItem = cursorA;
            changeState((byte) 26);
        }
        if (keyCode == -6) changeState(closing ? (byte) 29 : (byte) 1);
    }

    // Moves the cursor through game.labels2 and keeps it inside the visible rows.
    private void scrollSelection(int gameAction) {
        // Keeps the cursor inside the visible window. With visibleRows 4 and scrollOffset 0, DOWN
        // from row 3 to 4 sets the offset to 4+1-4 = 1; moving above the window sets the offset to
        // the cursor. The cursor stays within 0..length-1, and selectionTick is stamped even when
        // the cursor cannot move.
        if (game.labels2 != null && game.labels2.length > 0) {
            switch (gameAction) {
                case 1:
                    if (cursorA > 0) cursorA--;
                    LoungeScreen.selectionTick = tickCounter;
                    if (cursorA < game.scrollOffset) game.scrollOffset = cursorA;
                    else if (cursorA >= game.scrollOffset + game.visibleRows) game.scrollOffset = cursorA + 1 - game.visibleRows;
                    break;
                case 6:
                    if (cursorA < game.labels2.length - 1) cursorA++;
                    LoungeScreen.selectionTick = tickCounter;
                    if (cursorA < game.scrollOffset) game.scrollOffset = cursorA;
                    else if (cursorA >= game.scrollOffset + game.visibleRows) game.scrollOffset = cursorA + 1 - game.visibleRows;
                    break;
                default:
                    break;
            }
        }
    }

    // 26:
    private void handleSoundSettingsKey(int keyCode, int gameAction) {
        // State 26: back returns to state 24 and resets hintFont's scroll. UP passes true and DOWN
        // passes false to hintFont.scroll.
        if (keyCode == -6) {
            changeState((byte) 24);
            LoungeScreen.hintFont.resetScroll();
        }

        if (keyCode == -1 || gameAction == 1) LoungeScreen.hintFont.scroll(true);
        else if (keyCode == -2 || gameAction == 6) LoungeScreen.hintFont.scroll(false);
    }

    // 20:
    final void handleReadyToggleKey(int keyCode, int gameAction) {


        // State 20 has two modes. While game.hasMore is set, a confirm box is open: UP and DOWN
        // pick lastKey, and FIRE clears a shown error, buys the row's item, or closes the box.
        // Otherwise FIRE opens the box with lastKey 0 and scrollTop 0, back goes to state 19, -7
        // opens menu 5, and other keys go to handleDefaultKey.
        if (game.hasMore) {


            if (keyCode == -1 || gameAction == 1) {


                lastKey = 0;
            } else if (keyCode == -2 || gameAction == 6) {

                lastKey = 1;
            } else if (keyCode == -5 || gameAction == 8) {


                // A shown error takes priority: FIRE dismisses it together with the box.
                if (game.errorText != null) {


                    game.errorText = null;
                    game.errorLines = null;
                    game.hasMore = false;
                    game.descLines = null;
                    return;
                }
                if (lastKey == 0) {


                    // colorTable holds the cost per row. A cost of 50 with 30 coins shows the cost
                    // dialog, records this state in game.pendingReturn and closes the box.
                    if (LoungeScreen.colorTable[cursorA] > profile.coins) {


                        showDialog(strings.coinWord, strings.costParts[0] + " " + String.valueOf(LoungeScreen.colorTable[cursorA]) + strings.costParts[1], false);

                        game.hintShown = true;
                        // pendingReturn makes handleReturnKey come back here instead of going to
                        // state 19.
                        game.pendingReturn = state;
                        game.hasMore = false;
                        game.descLines = null;
                        return;
                    } else {


                        // With enough coins, a three-byte request of -21, 1 and the row index is
                        // sent, and awaitingReply is set.
                        awaitingReply = true;
                        byte b = -21;
                        byte b1 = 1;
                        connection2.send(new byte[]{b, b1, (byte) cursorA}, 1);
                        return;
                    }
                } else {

                    game.hasMore = false;
                    game.descLines = null;
                    return;
                }

            } else return;


        } else if (keyCode == -5 || gameAction == 8) {


            game.scrollTop = 0;
            lastKey = 0;
            game.hasMore = true;
            game.descLines = null;
            return;
        } else if (keyCode == -6) {


            changeState((byte) 19);
            return;
        } else if (keyCode == -7) {


            showMenu(5);

        } else handleDefaultKey(keyCode, gameAction);
    }

    // 21:
    private void handleReturnKey(int keyCode) {
        // State 21: back clears awaitingReply, reopens every chat panel part, and returns to
        // game.pendingReturn when it is non-zero, resetting it to 0; otherwise it goes to state
        // 19.
        if (keyCode == -6) {
            awaitingReply = false;

            game.chatPanel.setAllVisible(true, true, true, true);
            if (game.pendingReturn != 0) {
                changeState(game.pendingReturn);
                game.pendingReturn = 0;
            } else changeState((byte) 19);
        }
    }

    // 23:
    private void handleVoidKey(int keyCode) {
        // Only back acts: it goes to state 29 when closing is set, else to state 1.
        if (keyCode == -6) changeState(closing ? (byte) 29 : (byte) 1);
    }

    // 16:
    private void handleEmptyList(int keyCode) {

        // With entries present, back is ignored, so state 16 can be left only while the list is
        // empty.
        if ((entries == null || entries.length == 0) && keyCode == -6) {
            changeState((byte) 29);
        }
    }


}
