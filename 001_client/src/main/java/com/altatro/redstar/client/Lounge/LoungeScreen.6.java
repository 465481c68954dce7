package com.altatro.redstar.client.Lounge;

import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoungeScreen implements CommandListener, com.altatro.redstar.client.extra.Callback, Runnable {
    com.altatro.redstar.client.core.multiplayer.ServerInfo[] boards;
    int pendingCount;
    boolean busy = false;
    static int instanceCount = 0;
    public static com.altatro.redstar.client.ui.Font2 headerFont;
    public static com.altatro.redstar.client.ui.Font2 bodyFont;
    public static com.altatro.redstar.client.ui.Font2 titleFont;
    public static com.altatro.redstar.client.ui.Font2 iconFont;
    String[] mainMenuItems = {"PLAY NOW", "TOURNAMENTS", "CHAT", "MY PROFILE", "MY PEOPLE", "INBOX", "MORE", "SHOP"};
    String[] labels;
    String backLabel;
    String deleteLabel;
    String dialogBody;
    String closeLabel;
    String commandMiddle;
    String detailsLabel;
    Image backing;
    Image avatarStrip;
    Image avatars;
    Image badgeImage;
    Advertising activeMenu;
    static int screenWidth;
    static int screenHeight;
    byte state;
    String[] screenTitles;
    int selectedIndex;
    int buttonFocus;
    int contentHeight;
    Vector chatMembers;
    Player2 selectedPlayer;
    boolean boxBuilt;
    com.altatro.redstar.client.ui.PopupBox dialogBox;
    TextInput buddyInput;
    boolean chatOpen;
    boolean sendingRequest;
    boolean connecting;
    Vector errorLines;
    int barCapacity;
    ListView actionState;
    ChatMessage gameRecord;
    Vector challengeItems;
    boolean blink;
    com.altatro.redstar.client.ui.PopupBox challengeDialog;
    Player2 challengeTarget;
    boolean challengeAccepted;
    boolean challengeOutgoing;
    boolean challengeAborted;
    boolean declined;
    boolean timedOut;
    long alertTimeMs;
    long idleLimit;
    boolean allowGroup;
    byte challengeType;
    static int frameCounter = 0;
    static int boxHeight = 234;
    static int itemGap = 3;
    static int arrowBaseX;
    static int rowHeight;
    boolean closing;
    byte dialogStep;
    public Player2 localPlayer;
    int frameCounter2;
    Image cachedImage;
    int cachedTop;
    int commandCount;
    int cachedHeight;
    int cachedWidth;
    int borderX;
    int borderY;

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
                if (gameRecord.type == 5) {
                    challengeItems = bodyFont.wrap(gameRecord.text, boxHeight - 10);
                    if (challengeItems.size() < maxLines) {
                        maxLines = challengeItems.size();
                    }
                } else {
                    bodyFont.layoutText(gameRecord.text, gap + borderX + 1, top + borderY + 1, boxWidth - borderX * 2, listHeight - borderY * 2, false);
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
            cachedImage = com.altatro.redstar.client.extra.ImageHelper.prepare(cachedImage, this);
        }
        graphics.drawImage(cachedImage, gap, top, 20);
        top += 9;
        if (!actionState.focused) {
            if (gameRecord.type == 5) {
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
            } else if (gameRecord != null) {
                if (gameRecord.type == 5) {
                    label = commandMiddle;
                    leftLabel = label;
                } else if (gameRecord.type == 6) {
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
        if (activeMenu != null && activeMenu.visible && activeMenu.details != null) {
            int slide = 0;
            if (activeMenu.tick < activeMenu.duration / 8) {
                slide = bodyFont.lineHeight - bodyFont.lineHeight * activeMenu.tick / (activeMenu.duration / 8);
            } else if (activeMenu.tick > 7 * activeMenu.duration / 8) {
                slide = bodyFont.lineHeight * (activeMenu.tick - 7 * activeMenu.duration / 8) / (activeMenu.duration / 8);
            } else {
                graphics.setColor(0);
                int stripHeight = bodyFont.lineHeight;
                int slideStep;
                if (activeMenu.tick < activeMenu.duration / 4) {
                    slideStep = bodyFont.lineHeight * (activeMenu.tick - activeMenu.duration / 8) / (activeMenu.duration / 8);
                    stripHeight = slideStep;
                } else if (activeMenu.tick > 3 * activeMenu.duration / 4) {
                    slideStep = bodyFont.lineHeight - bodyFont.lineHeight * (activeMenu.tick - 3 * activeMenu.duration / 4) / (activeMenu.duration / 8);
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
        graphics.fillRoundRect(left + 4, top + 4, dialogBox.contentWidth - 1, backing.getHeight() + 4, 4, 4);
        graphics.setColor(15316297);
        graphics.fillRoundRect(left, top, dialogBox.contentWidth - 1, backing.getHeight() + 4, 4, 4);
        graphics.setColor(16771254);
        graphics.drawRoundRect(left, top, dialogBox.contentWidth - 1, backing.getHeight() + 4, 4, 4);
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
            bodyFont.drawString(graphics, label, dialogBox.contentX + dialogBox.contentWidth / 2 - labelWidth / 2, top, 20);
            return;
        }
        if (errorLines != null) {
            int listY = top + (backing.getHeight() + 4);
            bodyFont.drawLines(graphics, errorLines, dialogBox.contentX + dialogBox.contentWidth / 2, listY, 17);
            int hintY = listY + bodyFont.lineHeight * (errorLines.size() + 2);
            bodyFont.drawString(graphics, "PRESS ANY KEY", dialogBox.contentX + dialogBox.contentWidth / 2, hintY, 17);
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
            Vector vector = bodyFont.wrap(selectedPlayer.tagLine, dialogBox.contentWidth);
            bodyFont.drawLines(graphics, vector, dialogBox.contentX + dialogBox.contentWidth / 2, textY, 17);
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
        bodyFont.drawString(graphics, new StringBuffer().append("GENDER: ").append(Player2.genderName(selectedPlayer.gender)).toString(), textX, genderY, 20);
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
            bodyFont.drawString(graphics, label, dialogBox.contentX + dialogBox.contentWidth / 2 - sendingWidth / 2, optionY, 20);
            return;
        }
        if (chatOpen) {
            if (!boxBuilt) {
                buddyInput.setBounds(screenWidth / 2, optionY, dialogBox.contentWidth - 10, barCapacity, true);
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
        int rankIndex = Player2.rankIndexFor(selectedPlayer.rank);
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
        graphics.fillRoundRect(left + 4, top + 4, challengeDialog.contentWidth - 1, backing.getHeight() + 6, 4, 4);
        graphics.setColor(15316297);
        graphics.fillRoundRect(left, top, challengeDialog.contentWidth - 1, backing.getHeight() + 6, 4, 4);
        graphics.setColor(16771254);
        graphics.drawRoundRect(left, top, challengeDialog.contentWidth - 1, backing.getHeight() + 6, 4, 4);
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
        for (int k = 0; k < challengeTarget.rankIndex; k++) {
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
                    Vector wrapped = headerFont.wrap(detail, arrowBaseX - headerFont.stringWidth("...  "));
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
}
