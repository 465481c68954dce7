package com.altatro.redstar.client.Lounge;
import com.altatro.redstar.client.extra.Log;
import com.altatro.redstar.client.extra.RecordStorage;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class LoungeScreen
implements CommandListener, com.altatro.redstar.client.extra.Callback, java.lang.Runnable
{

    MIDlet midlet;
    com.altatro.redstar.client.core.multiplayer.ServerInfo boards[];
    com.altatro.redstar.client.core.multiplayer.NetworkManager connection;
    int pendingCount;
    int networkEvent;
    int pageIndex;
    int counter;
    long lastUpdateTime;
    int timeoutMs = 15000;
    boolean retrying;
    Random random;
    long nextFrameTime;
    long startTime;
    static int instanceCount = 0;
    public static com.altatro.redstar.client.ui.Font2 headerFont;
    public static com.altatro.redstar.client.ui.Font2 bodyFont;
    public static com.altatro.redstar.client.ui.Font2 titleFont;
    public static com.altatro.redstar.client.ui.Font2 iconFont;
    com.altatro.redstar.client.ui.Backdrop menuRenderer;
    String menuLabels[] = {
        "", "", "", "", "", "", "GAMES", ""
    };
    String profileMenuItems[] = {
        "STATS", "EDIT PROFILE"
    };
    String labels[];
    String backLabel;
    String bannerText;
    String subtitle;
    String bottomText;
    String commandRightAlt;
    String commandRight;
    String deleteLabel;
    String dialogBody;
    Image btnMidImage;
    Image avatarImage;
    Image btnStartImage;
    Image bottomEdge;
    Image chatIcon;
    Image inboxIcon;
    Image menuTop;
    Image menuBottom;
    Image cursorImage;
    Image greyTransparent;
    Image introImage;
    Image avatarImages[];
    Advertising activeMenu;
    String buddyId;
    static long introDelay = 0L;
    long introStartTime;
    byte state;
    String challengeOps[];
    String challengeDecriptions[];
    int contentHeight;
    int maxDepth;
    int currentRoomId;
    boolean autoAccept;
    boolean boxBuilt;
    com.altatro.redstar.client.ui.PopupBox dialogBox;
    TextInput buddyInput;
    boolean sendingRequest;
    com.altatro.redstar.client.ui.PopupBox bottomMenu;
    boolean flashing;
    boolean awaitingLogin;
    boolean connecting;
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
    boolean challengeOutgoing;
    int activeIndex;
    boolean challengeAborted;
    boolean timedOut;
    long alertTimeMs;
    long idleLimit;
    boolean allowGroup;
    byte challengeType;
    static int frameCounter = 0;
    static int minPadding = 10;
    int leftColumnX;
    int mapY;
    int centerY;
    int menuTopY;
    int menuBottomY;
    boolean closing;
    byte dialogStep;
    static boolean debugMode = false;
    public Player2 localPlayer;
    int dialogState;
    boolean tournamentMode;
    Vector messages2;
    Vector chatLines2;
    int entryCount;
    int selectedIndex2;
    int buyIn;
    boolean hasBuyIn;
    boolean inputVisible;
    Vector avatarNames;
    int avatarIndex[];
    int[] avatarState;
    Image[] avatarImageCache;
    Image currentImage;
    String pendingImageKey;
    int imageState;
    String imageName;
    ListView messagePanel;
    Vector leaderboardRows;
    String leaderboardTitle;
    char playState;
    int challengeLevel;
    int listEnd;
    int bannerWidth;
    int bannerHeight;
    Image defaultImage;
    Account account;
    boolean callbackFired;
    boolean ready;
    Vector messageQueue;
    int messageScrollLeft;
    int maxQueueSize;
    int displayedPoints;
    int displayedRankPoints;
    long lastPollTime;
    long pollIntervalMs;
    String buddyNameText;
    Vector buddyCandidates;
    com.altatro.redstar.client.ui.PopupBox buttonF;
    com.altatro.redstar.client.ui.PopupBox buttonN;
    boolean blocked;
    int buttonX;
    int buttonY;
    public static String guestName = "Guest";
    int maxRetries;
    long lastConnectMs;
    long connectTimeMs;
    long connectDelayMs;
    boolean profileChanged;
    boolean pointsStepping;
    boolean buddyHintShown2;
    private int animTicks;
    private int animFrameCount;
    private boolean backgroundLoaded;
    long lastFrameMs;

    /**
     * Reads the profile record field by field in a fixed order: alias, password, two gender bytes,
     * points, rank. The order must match the writer. The displayed counters are seeded from the
     * stored values so that no count-up animation plays on load.
     */
    private boolean isLoaded()
    {
        DataInputStream s;
        if((s = RecordStorage.openRecord("rP")) != null)
        {
            try
            {
                localPlayer.alias = s.readUTF();
                localPlayer.password = s.readUTF();
                localPlayer.genderCode = s.readByte();
                localPlayer.gender = s.readByte();
                localPlayer.gameId = s.readInt();
                localPlayer.setRank(s.readInt());
                displayedPoints = localPlayer.gameId;
                displayedRankPoints = localPlayer.rank;
                return true;
            }
            catch(Throwable t)
            {
                Log.write((new StringBuffer()).append("Lounge.loadProfile() ").append(t).toString());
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
        bottomMenu = new com.altatro.redstar.client.ui.PopupBox(btnStartImage, bottomEdge, btnMidImage, avatarImage, cursorImage, null);
        bottomMenu.setPosition(leftColumnX, (bodyFont.lineHeight * 5) + (buddyInput.height * 2) + btnStartImage.getHeight() + bottomEdge.getHeight());
        dialogBox = new com.altatro.redstar.client.ui.PopupBox(btnStartImage, bottomEdge, btnMidImage, avatarImage, cursorImage, null);
        dialogBox.setPosition(leftColumnX, mapY);
        challengeDialog = new com.altatro.redstar.client.ui.PopupBox(btnStartImage, bottomEdge, btnMidImage, avatarImage, cursorImage, null);
        challengeDialog.setPosition(leftColumnX, centerY);

        menuPanel = new com.altatro.redstar.client.ui.PopupBox(menuTop, menuBottom, chatIcon, inboxIcon, greyTransparent, null);
        menuPanel.setPosition(leftColumnX, menuTopY);
        // Initial slide target for the menu panel, replaced whenever a menu opens.
        cursorY = leftColumnX;
        dragOffset = 100;
        buttonF = new com.altatro.redstar.client.ui.PopupBox(btnStartImage, bottomEdge, btnMidImage, avatarImage, cursorImage, null);
        buttonF.setPosition(leftColumnX, menuBottomY);
        buttonN = new com.altatro.redstar.client.ui.PopupBox(btnStartImage, bottomEdge, btnMidImage, avatarImage, cursorImage, null);
        buttonN.setPosition(buttonX, buttonY);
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
        cursorX = 0;
        lastTapTime = System.currentTimeMillis();
        activeView = gridColumns;
        // Runs one animation step immediately, so the slide starts on this frame.
        animateMenu(instanceCount);
    }

    private void hideMenu()
    {
        acceptChallenge();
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
            int j = (int)((System.currentTimeMillis() - lastTapTime) * (cursorY - menuPanel.x) / phaseDuration);
            int k = (int)((System.currentTimeMillis() - lastTapTime) * (dragOffset - menuPanel.y) / phaseDuration);
            j += menuPanel.x;
            k += menuPanel.y;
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
            menuPanel.setPosition(j, k);
            if(j == cursorY && k == dragOffset)
            {
                activeView = gridRows;
            }
        } else
        if(activeView == gridSpan)
        {
            int j = (int)(cursorY - menuPanel.x - (System.currentTimeMillis() - lastTapTime) * (cursorY - menuPanel.x) / phaseDuration);
            int k = (int)(dragOffset - menuPanel.y - (System.currentTimeMillis() - lastTapTime) * (dragOffset - menuPanel.y) / phaseDuration);
            j += menuPanel.x;
            k += menuPanel.y;
            menuPanel.setPosition(j, k);
            if(j <= menuPanel.x)
            {
                j = 0;
            }
            if(k <= menuPanel.y)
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
                    Log.write((new StringBuffer()).append("Menus.keyPressed() add redirect Exception: ").append(t).toString());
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
                int oldRank = Player2.rankIndexFor(displayedRankPoints);
                if(displayedRankPoints < localPlayer.rank)
                {
                    displayedRankPoints++;
                } else
                {
                    displayedRankPoints--;
                }
                int newRank = Player2.rankIndexFor(displayedRankPoints);
                // A notice, message and sparks fire only when a step crosses into another rank
                // index, not on every point. flashing then pauses stepping for pollIntervalMs.
                if(oldRank != newRank)
                {
                    if(oldRank < newRank)
                    {
                        showNotice("NEW RANK", (new StringBuffer()).append("Congratulations you have gained a rank\n\nYou were a ").append(Player2.rankNames[oldRank]).append(" , but now you are known as a ").append(Player2.rankNames[localPlayer.rankIndex]).toString(), false);
                    } else
                    {
                        showNotice("NEW RANK", (new StringBuffer()).append("You have been demoted a rank\n\nYou were a ").append(Player2.rankNames[oldRank]).append(" , but now you are known as a ").append(Player2.rankNames[localPlayer.rankIndex]).toString(), false);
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
                    connection.connectToLounge(boards[Math.abs(random.nextInt() % boards.length)]);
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
                        Log.write("Lounge.handleNetworkManagerProcesses() should not be here: we started a chat invite from in a room, but now we are trying to join a room");
                    }
                    sendJoinRoom(true, activeIndex);
                } else
                {
                    // A locked profile logs in straight away. Otherwise the screen waits with
                    // awaitingLogin set.
                    if(localPlayer.locked)
                    {
                        sendLogin();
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
                connection.resetLoginState();
                retrying = true;
                // After login, a challenge joins its own room index and anything else joins room
                // 0.
                sendJoinRoom(false, challengeActive ? activeIndex : 0);
            } else
            if(pageIndex == 3)
            {
                connection.resetLoginState();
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
                                    connection.queueDownload((String)avatarNames.elementAt(idx), 0);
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
                        challengeOps = new String[entryCount];
                        challengeDecriptions = new String[entryCount];
                        for(int l = 0; l < entryCount; l++)
                        {
                            if(tournamentMode)
                            {
                                challengeOps[l] = (String)messages2.elementAt(l * 16 + 1 + 1);
                                challengeDecriptions[l] = (String)messages2.elementAt(l * 16 + 2 + 1);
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
                                challengeOps[l] = (String)messages2.elementAt(6 * l + 1 + 1);
                                challengeDecriptions[l] = "";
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
                    buyIn = ((Integer)chatLines2.elementAt(6)).intValue();
                    // A leading "GET MORE SCORES" item is added when the rows do not start at the
                    // top. A trailing one is added when rows remain after zoneCount + buyIn.
                    if(buyIn != 1)
                    {
                        leaderboardRows.addElement(new LabelItem(0, "GET MORE SCORES"));
                    }
                    for(int row = 0; row < zoneCount; row++)
                    {
                        LeaderRow leaderboardRow = new LeaderRow(chatLines2, row);
                        leaderboardRows.addElement(leaderboardRow);
                    }

                    if(zoneCount + buyIn < ((Integer)chatLines2.elementAt(0)).intValue())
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
                    int visibleRows = (messagePanel.height - messagePanel.paddingY) / probeRow.getRowHeight(messagePanel.width);
                    messagePanel.selectedIndex = ownPosition - buyIn;
                    if(buyIn > 1)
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
                connection.resetZoneState();
            } else
            if(zoneState == 3)
            {
                connecting = false;
                connection.resetZoneState();
            }
            dialogState = zoneState;
        }
        if(connection.isDownloadReady())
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
            clearFriends();
            return;
        }
    }

}
