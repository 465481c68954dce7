package com.altatro.redstar.client.Lounge;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.altatro.Math.MathUtil;
import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.core.multiplayer.ServerInfo;
import com.altatro.redstar.client.extra.Callback;
import com.altatro.redstar.client.extra.Log;
import com.altatro.redstar.client.ui.Backdrop;
import com.altatro.redstar.client.ui.Font2;
import com.altatro.redstar.client.ui.PopupBox;

public final class LoungeScreen implements CommandListener, Callback, Runnable {
    ServerInfo[] boards;
    NetworkManager connection;
    int pendingCount;
    int networkEvent;
    int counter;
    long lastUpdateTime = 0;
    int timeoutMs = 15000;
    boolean busy = false;
    long startTime;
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
    String backLabel;
    String bannerText;
    String subtitle;
    String bottomText;
    Image[] avatarImages;
    Advertising activeMenu;
    boolean buddyInfoShown;
    static int screenWidth;
    static int screenHeight;
    byte state;
    String[] screenTitles;
    String[] fieldNames;
    String[] itemDescs;
    int selectedIndex;
    int buttonFocus;
    int visibleRows;
    int scrollOffset;
    ListView chatList;
    boolean hasBuddies;
    boolean connecting;
    int hideState;
    int activeView;
    boolean challengeActive;
    static int frameCounter = 0;
    static int scrollBase = 0;
    static int minPadding = 10;
    static int boxHeight = 234;
    static int arrowBaseX;
    static int rowHeight;
    static int rowSpacing = 3;
    static int marginX = 2;
    static int contentMarginX = 2;
    static int contentMarginY = 2;
    static int boxY;
    static int contentHeight2;
    boolean closing;
    byte dialogStep;
    boolean confirmPending;
    public Player2 localPlayer;
    boolean challengePending;
    int challengeLevel;
    int avatarIndex2;
    String avatarText1;
    String avatarText2;
    boolean buddyHintShown;
    boolean hasGames;
    String buddyNameText;
    Vector buddyCandidates;
    Vector eventQueue;
    PopupBox buttonF;
    static int[] digigoodPrices = new int[] {3, 5, 8, 10, 10, 20};
    String[] gameLabels;
    PopupBox buttonN;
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
    long animDuration;
    long animStart;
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
    boolean buddyHintShown2;

    // Draws the sliding transition of the menu box; returns true while the transition runs.
    private boolean drawMenuList(Graphics graphics) {
        int travel = instanceCount - scrollBase;
        if (closing)
            travel = instanceCount - frameCounter;
        int h = 0;
        if (travel <= minPadding) {
            h = MathUtil.toInt(MathUtil.mul(MathUtil.div(MathUtil
                    .toFixed(travel), MathUtil.toFixed(minPadding)), MathUtil.toFixed(boxHeight)));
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
                    int inset = MathUtil.toInt(MathUtil.mul(MathUtil.div(MathUtil.toFixed(
                            listTravel), MathUtil.toFixed(minPadding)), MathUtil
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
                            int rowTravel = MathUtil.toFixed(listTravel);
                            int itemIndex;
                            int itemShift = (itemIndex = closing ? mainMenuItems.length
                                    - index
                                    : index)
                                    * minPadding / (2 * mainMenuItems.length);
                            if ((offset = MathUtil.toInt(MathUtil.mul(MathUtil.div(
                                    rowTravel, MathUtil
                                            .toFixed(minPadding - itemShift)),
                                    MathUtil.toFixed(arrowBaseX - 9)))) > screenWidth) {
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
            Log.write((new StringBuffer()).append("Lounge.paint() ")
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
            pageLoaded = menuRenderer.drawAnimatedText(graphics, titleFont, fontRow,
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
            menuRenderer.drawAnimatedText(graphics, titleFont, 2, animTick, label,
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
                if ((onlineCount = connection.loungeServer.playerCount - 1) < 0)
                    onlineCount = 0;
                String onlineLabel = (new StringBuffer()).append(onlineCount)
                        .append(" ONLINE").toString();
                if (onlineScrolling) {
                    if (connection != null
                            && connection.loungeServer != null) {
                        if (onlineText == null)
                            onlineText = onlineLabel;
                        onlineScrolling = menuRenderer.drawAnimatedText(graphics,
                                bodyFont, fontRow, animTick, onlineText,
                                colOffsets, screenWidth / 2, textBelow, 17);
                    }
                } else
                    bodyFont.drawString(graphics, onlineLabel, screenWidth / 2,
                            textBelow, 17);
            }
        graphics.drawImage(extrasBackground, 0, screenHeight, 36);
        if (bottomScrolling)
            bottomScrolling = menuRenderer.drawAnimatedText(graphics, bodyFont, 8,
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
            buttonN.draw(graphics, screenWidth / 2 - buttonN.width / 2,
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
            buttonN.draw(graphics, screenWidth - targetX, screenHeight
                    - targetY);
            if (System.currentTimeMillis() - animStart > animDuration) {
                buttonN.setSize(buttonX, buttonY);
                coinsLoaded = false;
            }
            return;
        }
        buttonN.draw(graphics, screenWidth / 2 - buttonN.width / 2,
                screenHeight / 2 - buttonN.height / 2);
        int boxTop = buttonN.innerY;
        int boxLeft = buttonN.innerX;
        if (!dialogInit) {
            dialogInit = true;
            bodyFont.layoutText(dialogTitle, boxLeft, boxTop, buttonN.innerWidth,
                    buttonN.innerHeight, dialogWide);
            return;
        }
        if (dialogText != null)
            bodyFont.drawString(graphics, dialogText, screenWidth / 2,
                    buttonN.titleY, 17);
        bodyFont.drawLayout(graphics);
        if ((challengePending && localPlayer.gameId >= challengeLevel)
                || networkEvent == 7 || confirmPending || buddyInfoShown)
            if (confirmFocus == 0) {
                iconFont.drawChar(graphics,
                        '\u0001', screenWidth / 2 - iconFont.charWidth('\0')
                                - bodyFont.stringWidth(connection.infoTitle)
                                - iconFont.charWidth('\u0001'), buttonN.panelY
                                + buttonN.panelHeight - iconFont.height);
                iconFont.drawChar(graphics, '\0',
                        screenWidth / 2 - iconFont.charWidth('\0'),
                        buttonN.panelY + buttonN.panelHeight - iconFont.height);
            } else {
                iconFont.drawChar(graphics, '\0', screenWidth / 2
                        + iconFont.charWidth('\u0001')
                        + bodyFont.stringWidth(connection.infoText), buttonN.panelY
                        + buttonN.panelHeight - iconFont.height);
                iconFont.drawChar(graphics,
                        '\u0001', screenWidth / 2, buttonN.panelY
                                + buttonN.panelHeight - iconFont.height);
            }
        if ((challengePending && localPlayer.gameId >= challengeLevel)
                || networkEvent == 7 || confirmPending || buddyInfoShown)
            if (!buddyInfoShown && !confirmPending && !challengePending) {
                bodyFont.drawString(graphics, connection.infoTitle, screenWidth
                        / 2 - iconFont.charWidth('\0'), buttonN.panelY + buttonN.panelHeight,
                        40);
                bodyFont.drawString(graphics, connection.infoText, screenWidth
                        / 2 + iconFont.charWidth('\u0001'), buttonN.panelY
                        + buttonN.panelHeight, 36);
            } else {
                bodyFont.drawString(graphics, "YES", screenWidth / 2
                        - iconFont.charWidth('\0'), buttonN.panelY + buttonN.panelHeight,
                        40);
                bodyFont.drawString(graphics, "NO", screenWidth / 2
                        + iconFont.charWidth('\u0001'), buttonN.panelY + buttonN.panelHeight,
                        36);
            }
        else if (networkEvent != 9)
            bodyFont.drawString(graphics, "FIRE TO CLOSE", screenWidth / 2,
                    buttonN.panelY + buttonN.panelHeight, 33);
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
                buttonF.draw(graphics, screenWidth / 2 - buttonF.width / 2,
                        screenHeight / 2 - buttonF.height / 2);
                int panelTop = buttonF.innerY;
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
                    bodyFont.drawLines(graphics, buddyCandidates, buttonF.innerX, textY,
                            20);
                    textY += (buddyCandidates.size() + 2) * bodyFont.height;
                    bodyFont.drawString(graphics, "PRESS ANY KEY TO CLOSE",
                            screenWidth / 2, textY, 17);
                }
                if (buddyNameText != null)
                    return;
                int labelX = buttonF.innerX + 5;
                int iconWidth = iconFont.charWidth('\u0001');
                if (!connecting) {
                    Vector lines = bodyFont.wrapText(gameLabels[selectedIndex],
                            buttonF.innerWidth);
                    bodyFont.drawLines(graphics, lines, buttonF.innerX, textY, 20);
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
}
