/*
 * Drives the lounge client's screens as a state machine keyed by byte codes. changeState clears
 * the per-screen menu data (labels, values, images, actions) and sets up the LoungeScreen widgets
 * for the new state. It may also send a request over the connection before it records the new
 * currentState. Some codes only trigger an action, and some redirect to another state: 27 goes to
 * 29; 17 goes to 37 without a selected profile; 34 and 35 go to 28 when the profile is not
 * expanded. The helper methods each build a short binary message (two header bytes plus an int or
 * UTF string) with DataOutputStream and send it on the connection. Tutorial flags saved through
 * Storage under recordName make some hint dialogs appear only once.
 */
package com.altatro.redstar.client.Lounge;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState implements CommandListener, Runnable {
    MIDlet midlet;
    GameScreen gameScreen;
    LoungeScreen screen;
    Strings strings;
    LoungeSync sync;
    LoungeResources resources;
    /**
     * Global toggle read when state 22 builds its "on/off" menu label; being static, it is shared
     * by every GameState.
     */
    public static boolean soundEnabled = true;
    /**
     * Global toggle shown next to soundEnabled in the state 22 menu.
     */
    public static boolean vibrationEnabled = true;
    com.altatro.redstar.client.core.mp.Endpoint[] endpoints;
    com.altatro.redstar.client.core.mp.Connection connection;
    String serverAddress;
    int lastError;
    int serverPort;
    long disconnectTime = 0L;
    int timeoutMillis = 15000;
    boolean started = false;
    Random random;
    static int tickCount = 0;
    boolean initialized = false;
    String selectedAdTitle;
    String selectedAdInfo;
    String selectedAdAlt;
    String adTitle;
    String adInfo;
    String adAlt;
    long retryInterval = 3000L;
    static int screenWidth;
    static int screenHeight;
    /**
     * Starts at -1, a value no branch assigns, and changeState checks for it explicitly when
     * deciding whether to defer a transition.
     */
    byte currentState = -1;
    boolean disconnected = false;
    /**
     * Byte codes parallel to screen.labels2, one per menu entry. The values set here (21, 20, 14,
     * 4, 39) are codes changeState also handles as states. Cleared to null at the start of every
     * full transition.
     */
    byte[] menuActions;
    /**
     * Static, so the chat history list outlives any single GameState; state 2 hands it to
     * screen.emptyText for display.
     */
    static Vector chatMessages = null;
    boolean hasNewMessages = false;
    boolean joinedChat = false;
    /**
     * Used as a size argument for the name input panel in state 4.
     */
    int nameMaxLength = 12;
    /**
     * Minimum profile name length for inputValid in state 4: a name of "Al" (2 chars) leaves
     * inputValid false with the default of 3.
     */
    int minNameLength = 3;
    int minHintLength = 3;
    boolean inputValid = false;
    ChatMessageItem selectedItem;
    int savedScroll = 0;
    /**
     * Index into screen.newsTitles and newsBodies for state 14; -1 means no selection, and state
     * 13 only remembers it when it is not -1.
     */
    int selectedIndex = -1;
    String searchText;
    Vector hintLines;
    String searchResult;
    Vector resultLines;
    /**
     * Reset to 0 by state 36 before the first page request.
     */
    int page = 0;
    /**
     * Emptied by sendPageRequest before each request and bound to screen.emptyText in state 36, so
     * the list shows nothing until new items are added.
     */
    Vector pageItems = new Vector();
    int boardPage = 0;
    String recordName = "";
    /**
     * Show-once flags: index 0 gates the state 4 alert, index 1 the rules dialog in state 11 and
     * index 2 the lobby hint in state 5. A 0 means not yet shown. Each flag is set to 1 and the
     * array saved under recordName.
     */
    byte[] tutorialFlags;
    String numberInput = "";
    String[] responseLines;
    /**
     * When 1 or 2, state 34 drops the session prefix from its title.
     */
    public static byte languageIndex = 0;
    byte lastAction = -1;
    boolean waiting = false;
    /**
     * Set by every request helper that expects a reply, and by state 13 when it has to fetch news
     * titles.
     */
    boolean requestPending = false;
    int restoreIndex = 0;
    private boolean adClicked = false;
    /**
     * Timestamp of the last ad selection through code 39, set together with adClicked.
     */
    long adClickTime = 0L;
    boolean registered = false;
    public RankedPlayer profile;
    boolean noEndpoints = false;
    Vector messageList;

    /**
     * Switches the lounge to the given state code. It returns early, without recording the state,
     * for codes that only trigger an action (18, 39), for codes that redirect (27, and 17/34/35
     * under their conditions), and when a transition is deferred. Otherwise it resets the shared
     * menu arrays, runs the branch for the new code, then sets currentState. Several branches
     * index tutorialFlags, rowData, newsTitles or endpoints, so those must already be loaded.
     */
    final void changeState(byte state) {
        // isLocked always returns false, so this guard never blocks a transition as written.
        if (!isLocked()) {
            // Without a screen there are no widgets to configure, so the request is dropped and
            // currentState is unchanged.
            if (this.screen == null) {
                return;
            }
            // Code 27 is never stored. If the connection status is neither 13 nor 11, the endpoint
            // is cleared and the disconnect time and error are recorded. Otherwise, with an
            // expanded profile, the credentials are sent again. Both paths continue to state 29.
            if (state == 27) {
                if (this.connection.getStatus() != 13 && this.connection.getStatus() != 11) {
                    this.connection.setEndpoint((com.altatro.redstar.client.core.mp.Endpoint) null);
                    this.disconnectTime = System.currentTimeMillis();
                    this.lastError = this.connection.getLastError();
                } else if (this.profile.expanded) {
                    sendCredentials();
                }
                changeState((byte) 29);
                return;
            } else if (state == 18) {
                showDialog(this.resources.saveTitle, this.resources.saveBody, false);
                this.screen.notified = true;
                return;
            } else if (state == 39) {
                if (this.sync != null && this.sync.pendingAd != null) {
                    this.selectedAdTitle = this.adTitle;
                    this.selectedAdInfo = this.adInfo;
                    this.selectedAdAlt = this.adAlt;
                    this.adClickTime = System.currentTimeMillis();
                    this.adClicked = true;
                }
                return;
            } else {
                // State 0 loads an image banner on entry, so leaving state 0 drops it.
                if (this.currentState == 0) {
                    this.screen.imageBanner = null;
                }
                this.screen.frameOffset = LoungeScreen.frameCounter;
                // Transitions involving a state that isKnownCommand accepts restart the screen
                // animation by setting LoungeScreen.tickStart.
                if (isKnownCommand(this.currentState) || isKnownCommand(state)) {
                    int tickValue;
                    // Going from 14 back to 13 with the first item selected restarts the animation
                    // at the current tick and never defers.
                    if (state != 13 || this.currentState != 14 || this.selectedIndex != 0) {
                        // Leaving a different known-command state while the screen is not closing
                        // hands the target to setPendingAction and returns. In that case the
                        // scroll, menus and currentState are left as they are.
                        if (this.currentState != state && isKnownCommand(this.currentState) && this.currentState != -1 && !this.screen.closing) {
                            LoungeScreen.tickStart = tickCount;
                            setPendingAction(state);
                            return;
                        } else if (isKnownCommand(state) || !this.screen.closing) {
                            tickValue = tickCount;
                        } else {
                            // Backdates the start by three quarters of a blink period so the
                            // animation resumes partway: with blinkPeriod 20 and tickCount 100,
                            // tickStart becomes 85.
                            tickValue = tickCount - ((LoungeScreen.blinkPeriod * 3) / 4);
                        }
                    } else {
                        tickValue = tickCount;
                    }
                    LoungeScreen.tickStart = tickValue;
                }
                // Every full transition clears the shared menu data; each branch below rebuilds
                // only what its screen needs.
                this.screen.frameImages = null;
                // Kept so states 12 and 9 can store the list's scroll in savedScroll, which a
                // later return to 10 or 11 restores.
                int previousScroll = this.screen.scrollOffset;
                this.screen.scrollOffset = 0;
                this.menuActions = null;
                this.screen.labels2 = null;
                this.screen.values = null;
                // States 38 and 37 edit a profile text field. The panel starts just right of its
                // label, and its width is the screen minus the label, a 20 px margin and both box
                // margins. pendingState records where to return.
                if (state == 38) {
                    copyProfileFromDraft();
                    this.screen.aboutLines = null;
                    this.screen.pendingState = this.currentState;
                    this.screen.chatPanel.setBounds(LoungeScreen.boxLeft + LoungeScreen.hintFont.measure(this.resources.eraseLabel) + 5, screenHeight - LoungeScreen.titleOffset - 12, screenWidth - LoungeScreen.hintFont.measure(this.resources.eraseLabel) - 20 - (LoungeScreen.boxLeft * 2), 30, true);
                    this.screen.chatPanel.setFlags(true, true, true, true);
                    this.screen.chatPanel.setText("");
                    this.screen.chatPanel.setHint(this.profile.subtitle);
                    this.screen.chatPanel.setVisible(true);
                } else if (state == 37) {
                    copyProfileFromDraft();
                    // An unselected profile gets an alert, but the editor still opens.
                    if (!this.profile.selected) {
                        showDialog(this.resources.alertTitle, this.resources.alertBody, false);
                    }
                    this.screen.chatPanel.setBounds(LoungeScreen.boxLeft + LoungeScreen.hintFont.measure(this.resources.sideLabel) + 5, screenHeight - LoungeScreen.titleOffset - 12, screenWidth - LoungeScreen.hintFont.measure(this.resources.sideLabel) - 20 - (LoungeScreen.boxLeft * 2), 20, true);
                    this.screen.aboutLines = null;
                    this.screen.pendingState = this.currentState;
                    this.screen.chatPanel.setFlags(false, false, true, false);
                    this.screen.chatPanel.setHint(this.profile.tag);
                    this.screen.chatPanel.setVisible(true);
                } else if (state == 36) {
                    this.page = 0;
                    sendPageRequest(this.page);
                    this.screen.emptyText.setBounds(LoungeScreen.columnCount, LoungeScreen.topY + LoungeScreen.rowOffset + LoungeScreen.hintFont.height, LoungeScreen.panelWidth, (((this.screen.contentBottom - (LoungeScreen.titleOffset + 4)) - LoungeScreen.topY) - (LoungeScreen.rowOffset * 2)) - LoungeScreen.hintFont.height);
                    this.screen.chatPanel.setBounds(screenWidth / 2, this.screen.contentBottom - LoungeScreen.titleOffset - 2, LoungeScreen.panelWidth - 16, 125, true);
                    this.screen.chatPanel.setHint("");
                    this.screen.chatPanel.setFlags(true, true, true, true);
                    this.screen.chatPanel.setText("");
                    this.screen.emptyText.setItems(this.pageItems);
                    this.screen.emptyText.visible = true;
                    this.screen.emptyText.setSelectedIndex(-1);
                } else if (state == 23) {
                    this.screen.scrollTicks = 0;
                } else if (state == 31) {
                    this.boardPage = 0;
                    this.screen.menuPanel.items.removeAllElements();
                    this.screen.menuPanel.setSelectedIndex(-1);
                    handleMenuTick(0);
                } else if (state == 20) {
                    if (!this.screen.confirmed) {
                        showDialog(this.resources.noticeTitle, this.resources.noticeBody, false);
                        this.screen.confirmed = true;
                    }
                    this.connection.send(new byte[0], 1);
                    this.screen.hasMore = false;
                    this.screen.descriptions = this.gameScreen.getDescriptions();
                    this.screen.footerLabels = this.gameScreen.getCounts()[0];
                    this.screen.hintLabels = this.gameScreen.getCounts()[1];
                    this.screen.frameImages = this.gameScreen.getImages();
                    this.screen.labels2 = this.screen.footerLabels;
                    this.screen.values = this.screen.hintLabels;
                } else if (state == 19) {
                    // Without game descriptions there is one entry, leading to 21. Otherwise a
                    // second entry leading to 20 and its arrow image is added.
                    if (this.gameScreen.getDescriptions() == null) {
                        this.screen.labels2 = new String[]{this.resources.greetingPrefix + " " + this.resources.greetingSuffix};
                        this.menuActions = new byte[]{21};
                        this.screen.frameImages = new Image[]{this.screen.buyCoinsImage};
                    } else {
                        this.screen.labels2 = new String[]{this.resources.greetingPrefix + " " + this.resources.greetingSuffix, this.resources.alternateLabel};
                        this.menuActions = new byte[]{21, 20};
                        this.screen.frameImages = new Image[]{this.screen.buyCoinsImage, this.screen.arrowImage2};
                    }
                } else if (state == 21) {
                    this.connection.send(new byte[0], 1);
                    // Hint text is wrapped to the screen width minus 20 px; the number field is as
                    // wide as fifteen 9 digits in the hint font and starts with the last
                    // numberInput.
                    this.hintLines = LoungeScreen.hintFont.wrapText(this.resources.inputHint, screenWidth - 20);
                    this.responseLines = null;
                    this.connection.send(new byte[0], 1);
                    this.screen.chatPanel.setBounds(LoungeScreen.boxLeft * 2, screenHeight - LoungeScreen.titleOffset - 12, LoungeScreen.hintFont.measure("999999999999999"), 15, true);
                    this.screen.chatPanel.setHint(this.numberInput);
                    this.screen.chatPanel.setVisible(true);
                    this.screen.chatPanel.setFlags(false, false, true, false);
                } else if (state == 0) {
                    // Both orientations pass the same path to loadImage here.
                    this.screen.imageBanner = LoungeScreen.loadImage(this.screen.isPortrait ? "" : "");
                } else if (state == 28) {
                    this.screen.chatPanel.setHint("");
                    this.screen.messageLines = null;
                    copyProfileFromDraft();
                    // Both prompt entries carry action 4.
                    this.screen.labels2 = new String[]{this.resources.promptOne, this.resources.promptTwo};
                    this.menuActions = new byte[]{4, 4};
                } else if (state == 29) {
                    this.lastAction = -1;
                    this.menuActions = new byte[0];
                    this.screen.labels2 = new String[]{this.resources.exitPrompt, this.resources.exitYes, this.resources.exitNo};
                    this.disconnected = true;
                    this.connection.disconnect();
                } else if (state == 4) {
                    // The alert dialogs apply only when the screen is enabled. The first appears
                    // when the profile summary is empty, after tutorial flag 0 is set or with an
                    // expanded profile. The second appears once, on the first visit after
                    // registration.
                    if (this.screen.enabled) {
                        if ((this.tutorialFlags[0] == 1 || this.profile.expanded) && this.profile.summary.length() == 0) {
                            showDialog(this.resources.alertTitle, this.resources.alertBodyOne, false);
                        }
                        if (this.registered && this.tutorialFlags[0] == 0) {
                            showDialog(this.resources.alertTitle, this.resources.alertBodyTwo, false);
                            this.tutorialFlags[0] = 1;
                            // A failed save is ignored; the flag stays 1 in memory, so the dialog
                            // is still suppressed for this session.
                            try {
                                com.altatro.redstar.client.extra.Storage.save(this.recordName, this.tutorialFlags, false);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    copyProfileFromDraft();
                    this.inputValid = false;
                    this.screen.chatPanel.setBounds(LoungeScreen.boxLeft + LoungeScreen.hintFont.measure(RankedPlayer.extraNames[6]) + 5, screenHeight - LoungeScreen.titleOffset - 12, screenWidth - LoungeScreen.hintFont.measure(RankedPlayer.extraNames[6]) - 20 - (LoungeScreen.boxLeft * 2), this.nameMaxLength, true);
                    this.screen.chatPanel.setVisible(true);
                    this.screen.chatPanel.setFlags(true, true, true, true);
                    this.screen.chatPanel.setText("");
                    this.screen.chatPanel.setHint(this.profile.name);
                    // inputValid requires both a non-null name and hint at least minNameLength and
                    // minHintLength long; e.g. name "Bob" and hint "xyz" pass with the defaults of
                    // 3.
                    if (this.profile.name != null && this.profile.hint != null && this.profile.name.length() >= this.minNameLength && this.profile.hint.length() >= this.minHintLength) {
                        this.inputValid = true;
                    }
                    this.screen.active = false;
                    this.screen.confirmPending2 = true;
                } else if (state == 5) {
                    // Opens the lobby at index 0, lets prepareLobby and refreshLobby fill it, and
                    // shows the lobby hint only while tutorial flag 2 is 0.
                    this.screen.lobbyIndex = 0;
                    prepareLobby();
                    refreshLobby();
                    if (this.tutorialFlags[2] == 0) {
                        showDialog(this.resources.hintTitle, this.resources.lobbyHint, false);
                        this.tutorialFlags[2] = 1;
                        try {
                            com.altatro.redstar.client.extra.Storage.save(this.recordName, this.tutorialFlags, false);
                        } catch (Throwable ignored) {
                        }
                    }
                } else if (state != 34 && state != 35) {
                    if (state == 2) {
                        // The connect request is sent only on the first visit; joinedChat stays
                        // true afterwards, so later visits reuse the static chatMessages list.
                        if (!this.joinedChat) {
                            sendConnectRequest(true, 0);
                        }
                        this.joinedChat = true;
                        this.hasNewMessages = false;
                        this.screen.chatPanel.setBounds(screenWidth / 2, this.screen.contentBottom - LoungeScreen.titleOffset - 2, LoungeScreen.panelWidth - 16, 100, true);
                        this.screen.chatPanel.setHint("");
                        this.screen.chatPanel.setFlags(true, true, true, true);
                        this.screen.chatPanel.setText("");
                        this.screen.emptyText.setItems(chatMessages);
                        this.screen.emptyText.setBounds(LoungeScreen.columnCount, LoungeScreen.topY + LoungeScreen.rowOffset, LoungeScreen.panelWidth, ((this.screen.contentBottom - (LoungeScreen.titleOffset + 4)) - LoungeScreen.topY) - (LoungeScreen.rowOffset * 2));
                        this.screen.emptyText.visible = true;
                        this.screen.menuPanel.visible = true;
                    } else if (state == 8) {
                        // Shows the focus list bound to messageList, with its selection cleared.
                        this.screen.focusItem.visible = true;
                        this.screen.focusItem.setItems(this.messageList);
                        this.screen.focusItem.setSelectedIndex(-1);
                        if (this.screen.focusItem.items.size() > 0) {
                            this.selectedItem = (ChatMessageItem) this.screen.focusItem.items.elementAt(this.screen.focusItem.selectedIndex);
                        }
                    } else if (state != 10 && state != 11) {
                        if (state == 12) {
                            // Defaults to the top row; the centring below applies only when the
                            // row's rank field is positive.
                            this.screen.firstVisibleRow = 0;
                            // a row holds 6 values in the normal view and 19 in the alternate one
                            if (!this.screen.useAltText) {
                                // rowData starts with one leading element, then holds each row as
                                // 6 consecutive values. Field 0 is the row id, 2 the total and 4
                                // the rank.
                                this.screen.rowId = (Integer) this.screen.rowData.elementAt(6 * this.screen.selectedRow + 1 + 0);
                                int rank;
                                if ((rank = (Integer) this.screen.rowData.elementAt(6 * this.screen.selectedRow + 1 + 4)) > 0) {
                                    TextPanel panel = new TextPanel(null, 0, false);
                                    // A throwaway TextPanel gives the line height, so rowsPerPage
                                    // is how many lines fit in the ranking view.
                                    int rowsPerPage = (this.screen.rankingView.bottom - this.screen.rankingView.top) / panel.lineHeight(this.screen.rankingView.font);
                                    int total = (Integer) this.screen.rowData.elementAt(6 * this.screen.selectedRow + 1 + 2);
                                    // Centres the rank in the visible rows and pulls the window
                                    // back near the end. With rank 50, 10 visible rows, 10 rows
                                    // per page and total 52, the first row starts at 45, and
                                    // because 45+10 exceeds 52 it becomes 43.
                                    this.screen.firstVisibleRow = rank - this.screen.visibleRows / 2;
                                    if (this.screen.firstVisibleRow + rowsPerPage > total && total > rowsPerPage) {
                                        this.screen.firstVisibleRow = total - this.screen.visibleRows + 1;
                                    }
                                    if (this.screen.firstVisibleRow < 0) {
                                        this.screen.firstVisibleRow = 0;
                                    }
                                    this.screen.scrollToSelection = true;
                                }
                            } else {
                                int rank;
                                // The alternate view reads the same fields from 19-value rows:
                                // field 15 is the rank and 13 the total, while the row id at field
                                // 0 is taken from the previous selection.
                                if ((rank = (Integer) this.screen.rowData.elementAt(19 * this.screen.selectedRow + 1 + 15)) > 0) {
                                    TextPanel panel = new TextPanel(null, 0, false);
                                    int rowsPerPage = (this.screen.rankingView.bottom - this.screen.rankingView.top) / panel.lineHeight(this.screen.rankingView.font);
                                    int total = (Integer) this.screen.rowData.elementAt(19 * this.screen.selectedRow + 1 + 13);
                                    this.screen.firstVisibleRow = rank - this.screen.visibleRows / 2;
                                    if (this.screen.firstVisibleRow + rowsPerPage > total && total > rowsPerPage) {
                                        this.screen.firstVisibleRow = total - this.screen.visibleRows + 1;
                                    }
                                    if (this.screen.firstVisibleRow < 0) {
                                        this.screen.firstVisibleRow = 0;
                                    }
                                    this.screen.scrollToSelection = true;
                                }
                            }
                            // Requests the window of rows starting at firstVisibleRow; the
                            // connection's request state is copied to the screen to follow the
                            // reply.
                            this.connection.requestPage(this.screen.rowId, this.screen.firstVisibleRow, this.screen.visibleRows);
                            this.screen.requestState = this.connection.getRequestState();
                            this.screen.rankingView.visible = true;
                            this.savedScroll = previousScroll;
                        } else if (state == 9) {
                            // Detail fields come from the 19-value row layout (after the leading
                            // element). Name, symbol, level and status are fields 10 to 12 and 15,
                            // and the extra flag at field 18 is read only when the status is -4.
                            this.screen.detailName = (String) this.screen.rowData.elementAt(this.screen.selectedRow * 19 + 10 + 1);
                            this.screen.detailSymbol = (Character) this.screen.rowData.elementAt(this.screen.selectedRow * 19 + 11 + 1);
                            this.screen.detailLevel = (Integer) this.screen.rowData.elementAt(this.screen.selectedRow * 19 + 12 + 1);
                            this.screen.detailStatus = (Integer) this.screen.rowData.elementAt(this.screen.selectedRow * 19 + 15 + 1);
                            if (this.screen.detailStatus == -4) {
                                this.screen.detailFlag = (Boolean) this.screen.rowData.elementAt(this.screen.selectedRow * 19 + 18 + 1);
                            } else {
                                this.screen.detailFlag = false;
                            }
                            this.screen.rowId = (Integer) this.screen.rowData.elementAt(19 * this.screen.selectedRow + 1 + 0);
                            String imageName;
                            // No resolvable image path means the default avatar, whose size also
                            // sets the text wrap width. A path differing from the loaded one
                            // clears the image and requests the resource. The same path keeps the
                            // current image.
                            if ((imageName = com.altatro.redstar.client.core.mp.Connection.resolveImagePath((String) this.screen.rowData.elementAt(this.screen.selectedRow * 19 + 4 + 1)))
                                    == null) {
                                this.screen.detailImage = this.screen.defaultAvatar;
                                this.screen.avatarHeight = this.screen.detailImage.getHeight();
                                this.screen.avatarWidth = this.screen.detailImage.getWidth();
                            } else if (this.screen.loadedImageName == null || !this.screen.loadedImageName.equals(imageName)) {
                                this.screen.detailImage = null;
                                this.screen.loadedImageName = null;
                                this.screen.requestedImageName = imageName;
                                this.connection.requestResource(this.screen.requestedImageName, 1);
                            }
                            this.screen.detailScroll = 0;
                            this.savedScroll = previousScroll;
                            // The row text at field 2 is wrapped to the avatar width, which may
                            // still be from a previous image if a new one was requested.
                            if (this.screen.selectedRow != -1) {
                                String text = (String) this.screen.rowData.elementAt(this.screen.selectedRow * 19 + 2 + 1);
                                this.screen.detailLines = LoungeScreen.hintFont.wrapText(text, this.screen.avatarWidth);
                            }
                        } else if (state == 13) {
                            try {
                                // Without cached news titles it sends a request and waits. Once
                                // titles exist, the menu is built from them, with every entry
                                // mapped to action 14. Stream errors are ignored.
                                if (this.screen.newsTitles == null) {
                                    this.requestPending = true;
                                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                    dataOutputStream.writeByte(-24);
                                    dataOutputStream.writeByte(8);
                                    this.connection.send(byteArrayOutputStream.toByteArray(), 1);
                                } else {
                                    this.screen.labels2 = this.screen.newsTitles;
                                    this.screen.values = this.screen.newsValues;
                                    if (this.screen.labels2 != null && this.screen.labels2.length > 0) {
                                        this.menuActions = new byte[this.screen.labels2.length];
                                        for (int index = 0; index < this.screen.labels2.length; index++) {
                                            this.menuActions[index] = 14;
                                        }
                                    }
                                }
                            } catch (Throwable ignored) {
                            }
                            if (this.selectedIndex != -1) {
                                this.restoreIndex = this.selectedIndex;
                            }
                        } else if (state == 14) {
                            // Requires selectedIndex to point into newsTitles and newsBodies.
                            this.screen.newsTitle = this.screen.newsTitles[this.selectedIndex];
                            int top = LoungeScreen.topY + 3;
                            int width = screenWidth - 10;
                            Vector lines = LoungeScreen.hintFont.wrapText(this.screen.newsBodies[this.selectedIndex], width);
                            // The widest wrapped line centres the block: with a 240 px screen and
                            // a 180 px widest line, the text starts at x = 30.
                            int widest = 0;
                            for (int index = 0; index < lines.size(); index++) {
                                int lineWidth;
                                if ((lineWidth = LoungeScreen.hintFont.measure((String) lines.elementAt(index))) > widest) {
                                    widest = lineWidth;
                                }
                            }
                            LoungeScreen.hintFont.layoutLines(lines, screenWidth / 2 - widest / 2, top, width, this.screen.contentBottom - top, false);
                        } else if (state != 15 && state != 17) {
                            if (state == 16) {
                                // Picks a random endpoint unless offline. Math.abs of nextInt() %
                                // length is always between 0 and length - 1. With no endpoints it
                                // disconnects and sets noEndpoints instead.
                                if (this.endpoints != null && this.endpoints.length != 0) {
                                    if (!this.strings.offline) {
                                        int index = Math.abs(this.random.nextInt() % this.endpoints.length);
                                        this.connection.connect(this.endpoints[index]);
                                    }
                                } else {
                                    this.connection.disconnect();
                                    this.noEndpoints = true;
                                }
                            } else if (state == 24) {
                                // Merges the built-in entries with the game's extra ones: 3
                                // built-in and 2 extra give 5 items, and item 3 takes extra entry
                                // 0.
                                String[] extraTitles = this.gameScreen.getExtraTitles();
                                String[] extraTexts = this.gameScreen.getExtraTexts();
                                this.resources.itemTitles = new String[this.resources.builtinTitles.length + extraTitles.length];
                                this.resources.itemTexts = new String[this.resources.itemTitles.length];
                                for (int index = 0; index < this.resources.itemTitles.length; index++) {
                                    if (index < this.resources.builtinTitles.length) {
                                        this.resources.itemTitles[index] = this.resources.builtinTitles[index];
                                        this.resources.itemTexts[index] = this.resources.builtinTexts[index];
                                    } else {
                                        this.resources.itemTitles[index] = extraTitles[index - this.resources.builtinTitles.length];
                                        this.resources.itemTexts[index] = extraTexts[index - this.resources.builtinTexts.length];
                                    }
                                }
                                this.screen.labels2 = this.resources.itemTitles;
                            } else if (state == 26) {
                                // Lays out the text at screen.cursor, so itemTexts must already
                                // have been built by state 24.
                                LoungeScreen.hintFont.layoutString(this.resources.itemTexts[this.screen.cursor], 5, LoungeScreen.topY, screenWidth - 10, this.screen.contentBottom - LoungeScreen.topY, false);
                            } else if (state == 22) {
                                // The account entry appears only with an expanded profile, giving
                                // 2 or 3 labels; frameImages always has five null slots.
                                int count = 2;
                                if (this.profile.expanded) {
                                    count = 3;
                                }
                                this.screen.labels2 = new String[count];
                                this.screen.labels2[0] = this.resources.soundLabel + " " + (soundEnabled ? this.resources.onLabel : this.resources.offLabel);
                                this.screen.labels2[1] = this.resources.vibrationLabel + " " + (vibrationEnabled ? this.resources.onLabel : this.resources.offLabel);
                                if (this.profile.expanded) {
                                    this.screen.labels2[2] = this.resources.accountLabel + " " + this.resources.accountSuffix;
                                }
                                this.screen.frameImages = new Image[]{null, null, null, null, null};
                            }
                        } else {
                            // State 17 needs a selected profile first: it records 17 as
                            // pendingState and opens the profile editor (37) instead.
                            if (state == 17 && !this.profile.selected) {
                                this.screen.pendingState = 17;
                                changeState((byte) 37);
                                return;
                            }
                            // Clears the previous search and its results and hides the code panel,
                            // which is sized to fifteen 8 digits in the label font.
                            this.hintLines = LoungeScreen.hintFont.wrapText(this.resources.codeHint, screenWidth - 20);
                            this.searchText = null;
                            this.resultLines = null;
                            this.searchResult = null;
                            this.inputValid = false;
                            this.screen.chatPanel.setBounds(LoungeScreen.labelLeft + LoungeScreen.labelFont.measure(RankedPlayer.extraNames[1]) + 5, screenHeight - LoungeScreen.titleOffset - 12, LoungeScreen.labelFont.measure("888888888888888"), 15, true);
                            this.screen.chatPanel.setHint("");
                            this.screen.chatPanel.setVisible(false);
                        }
                    } else {
                        if (state == 11) {
                            // The rules dialog appears only on the first visit to 11; the
                            // alternate text layout is used, and sync tasks pause if the screen
                            // asked for it.
                            if (this.tutorialFlags[1] == 0) {
                                showDialog(this.resources.rulesTitle, this.resources.rulesBody, false);
                                this.tutorialFlags[1] = 1;
                                try {
                                    com.altatro.redstar.client.extra.Storage.save(this.recordName, this.tutorialFlags, false);
                                } catch (Throwable ignored) {
                                }
                            }
                            this.screen.useAltText = true;
                            if (this.sync != null && this.screen.pauseRequested) {
                                this.sync.pauseTasks();
                            }
                        } else {
                            this.screen.useAltText = false;
                        }
                        // Tells the connection which of the two views (10 or 11) is active.
                        this.connection.setReady(this.screen.useAltText);
                        // Returning from the ranking view (12) or the detail view (9) restores the
                        // list scroll that was saved on the way in, overriding the reset to 0
                        // above.
                        if (this.currentState == 12 || this.currentState == 9) {
                            this.restoreIndex = this.screen.selectedRow;
                            this.screen.scrollOffset = this.savedScroll;
                        }
                        this.screen.selectedRow = -1;
                        this.screen.labels2 = null;
                        this.screen.values = null;
                    }
                } else {
                    // States 34 and 35 need an expanded profile; without one the user is sent to
                    // state 28.
                    if (!this.profile.expanded) {
                        changeState((byte) 28);
                        return;
                    } else if (state == 35) {
                        this.screen.labels2 = new String[]{this.resources.hintTitle, this.resources.menuLabels[5], this.resources.menuLabels[8], this.resources.helpLabels[0], this.resources.helpLabels[1]};
                        this.menuActions = new byte[0];
                        this.screen.frameImages = new Image[]{this.screen.cornerImage, this.screen.dotImage, this.screen.badgeImage, this.screen.badgeImage2, this.screen.barImage};
                    } else if (state == 34) {
                        // The session title's prefix is dropped when languageIndex is 1 or 2.
                        String title = this.resources.sessionLabel + " " + this.resources.textLabels[30].toUpperCase();
                        if (languageIndex == 1 || languageIndex == 2) {
                            title = this.resources.textLabels[30].toUpperCase();
                        }
                        this.screen.labels2 = new String[]{title, this.resources.menuLabels[7], this.resources.optionLabels[0], this.resources.optionLast, this.resources.optionLabels[1], this.resources.menuLabels[6]};
                        this.menuActions = new byte[0];
                        this.screen.frameImages = new Image[]{this.screen.cornerImage, this.screen.bannerImage, this.screen.coinImage, this.screen.chatterImage, this.screen.imageDisabled, this.screen.bannerImage2};
                    }
                    // a pending ad becomes the first menu entry
                    if (this.sync != null && this.sync.pendingAd != null) {
                        String[] strings = new String[(this.screen.labels2.length + 1)];
                        byte[] bytes = new byte[(this.menuActions.length + 1)];
                        Image[] images = new Image[(this.screen.frameImages.length + 1)];
                        strings[0] = this.sync.pendingAd.title;
                        bytes[0] = 39;
                        if (this.sync.pendingAd.image == null) {
                            images[0] = this.screen.adsImage;
                        } else {
                            images[0] = this.sync.pendingAd.image;
                            strings[0] = null;
                        }
                        for (int index = 1; index < strings.length; index++) {
                            strings[index] = this.screen.labels2[index - 1];
                            if (index < bytes.length) {
                                bytes[index] = this.menuActions[index - 1];
                            }
                            images[index] = this.screen.frameImages[index - 1];
                        }
                        this.screen.labels2 = strings;
                        this.menuActions = bytes;
                        this.screen.frameImages = images;
                        // Saved so code 39 can copy them to the selected fields if the user picks
                        // the ad.
                        this.adTitle = this.sync.pendingAd.title;
                        this.adInfo = this.sync.pendingAd.info;
                        this.adAlt = this.sync.pendingAd.alt;
                    }
                }
                this.restoreIndex = 0;
                // currentState changes only here, so every early return above leaves the previous
                // state in place.
                this.currentState = state;
                return;
            }
        }
    }

    /**
     * Requests page i with a 6-byte message: header bytes -25 and 6 followed by the 4-byte
     * big-endian page index. pageItems is emptied and requestPending set before sending. Write
     * errors are ignored and whatever was written is still sent.
     */
    final void sendPageRequest(int i) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        this.requestPending = true;
        this.pageItems.removeAllElements();
        try {
            dataOutputStream.writeByte(-25);
            dataOutputStream.writeByte(6);
            dataOutputStream.writeInt(i);
        } catch (Throwable ignored) {
        }
        this.connection.send(byteArrayOutputStream.toByteArray(), 1);
    }

    /**
     * Sends header bytes -25 and 5 followed by str as writeUTF data, a 2-byte length then modified
     * UTF-8 bytes.
     */
    private void sendNameRequest(String str) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeByte(-25);
            dataOutputStream.writeByte(5);
            dataOutputStream.writeUTF(str);
        } catch (Throwable ignored) {
        }
        this.connection.send(byteArrayOutputStream.toByteArray(), 1);
    }

    /**
     * Sends header bytes -94 and 0 plus a 4-byte int. requestPending is set only if send returns
     * without throwing, and a failure is silently dropped.
     */
    final void handleMenuTick(int param) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeByte(-94);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeInt(param);
            this.connection.send(byteArrayOutputStream.toByteArray(), 1);
            this.requestPending = true;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Always returns false, so changeState never treats the lounge as locked.
     */
    private static boolean isLocked() {
        return false;
    }
}
