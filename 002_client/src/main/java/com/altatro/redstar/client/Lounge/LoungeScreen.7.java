/*
 * Paints the lounge screens of a MIDP lcdui client: a tab view with a list and a detail panel, a
 * bottom soft-key row with a sliding notice bar, and a centred player card with rank, status text
 * and an action menu. paintSelection draws the tab content, then always hands the soft-key labels
 * it chose to paintHeader, which may override them while dialogs, menus or page changes are
 * pending. paintDetail2 draws the card inside the detailCells frame and uses fillGradientRect for
 * its badge squares. Frame-to-frame animation lives in shared state: gameState.scrollOffset,
 * messageScroll and gameState.scrollDone, plus the cached overlayImage that is rebuilt only when
 * gameState.dirty is set.
 */
package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import com.altatro.redstar.client.extra.ImageEffects;
import com.altatro.redstar.client.extra.Renderable;
import com.altatro.redstar.client.ui.Frame;
import com.altatro.redstar.client.ui.TextFont;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance fields hold per-screen layout and animation state; fonts, the icon strip and the arrow
 * images are static, so every instance draws with the same set.
 */
public final class LoungeScreen implements Renderable {
    SoundSettings gameState;
    LoungeResources resources;
    public static TextFont titleFont;
    public static TextFont bodyFont;
    public static TextFont labelFont;
    public static TextFont iconFont;
    public static TextFont hintFont;
    public static TextFont captionFont;
    int screenMode;
    /**
     * Number drawn beside coinImage in the compact prompt layout of paintDetail2.
     */
    int coinAmount = 10;
    String[] tabLabels;
    String[] menuLabels;
    String[] helpLines;
    String[] infoLines;
    String[] optionLabels;
    String titleText;
    Image coinImage = null;
    Image highlightImage = null;
    Image panelImage;
    Image frameImage;
    Image tabImage;
    Image buttonImage;
    Image cursorImage;
    Image scrollImage;
    Image badgeImage;
    Image logoImage;
    Image backgroundImage;
    Image messageIcon;
    /**
     * Horizontal strip of 22-pixel-wide icon frames; paintDetail2 shows one frame through a 22x16
     * clip.
     */
    static Image iconStrip = null;
    Image overlayImage = null;
    /**
     * Indexed by hoverEntry.flagIndex, the same index used for RankedPlayer.gradeTable.
     */
    static Image[] arrowImages;
    /**
     * Y where the soft-key strip begins; labels are centred between it and screenHeight, and the
     * tab panel stops 4 pixels above it.
     */
    int contentBottom;
    MenuList mainMenu = null;
    Frame detailCells;
    MenuList optionMenu = null;
    ScrollList primaryList = null;
    ScrollList secondaryList = null;
    Vector pendingItems = null;
    boolean awaitingReply = false;
    boolean active = false;
    boolean showPrompt = true;
    boolean compactMode = false;
    /**
     * When set, paintDetail2 shows the animated retry text in place of the action menu.
     */
    boolean busy3 = false;
    Vector messageLines;
    /**
     * List whose focused flag decides whether the panel shows text, options or nothing, and which
     * soft-key labels appear.
     */
    ScrollList focusItem;
    Vector dojos = null;
    boolean refreshPending = false;
    int selectionIndex = 0;
    Vector queue = new Vector<>();
    long lastUpdate = 0L;
    boolean transitioning = false;
    boolean menuBusy = false;
    int pendingAction;
    int targetPage = 0;
    /**
     * While shownPage differs from targetPage a page change is pending; paintHeader then hides the
     * normal labels.
     */
    int shownPage = targetPage;
    static int sideMargin = 10;
    static int panelWidth = 234;
    static int columnCount = 3;
    static int viewLeft;
    static int viewTop;
    int scrollPos;
    int dragStart;
    int dragLast;
    static int softKeyInset = 5;
    static int rowSpacing = 15;
    static int columnSpacing = 15;
    static int headerSpacing = 35;
    int screenWidth;
    int screenHeight;
    int cellHeight;
    int rowGap = 2;
    int menuPadding = 10;
    /**
     * Number of status lines visible at once in the card; more lines trigger the vertical marquee.
     */
    int visibleMessageLines = 2;
    int cachedHeight;
    int cachedWidth;
    int cellPadX = 3;
    int cellPadY = 3;
    /**
     * Frame counter for the status marquee; it only advances while gameState.scrollDone is false.
     */
    int messageScroll = 0;
    String[] menuItems;
    int menuItemCount;
    int menuWidth;
    Vector statusLines;
    String searchText = null;
    boolean modalOpen = false;
    int noticeColor = 1847859;
    /**
     * True when the panel's text did not fit; it shifts the ruled lines and changes the soft-key
     * choice.
     */
    boolean hasSubItems = false;
    /**
     * Record which soft-key labels paintHeader actually drew in the last frame.
     */
    boolean leftKeyShown = false;
    boolean rightKeyShown = false;
    boolean centerKeyShown = false;

    private void paintSelection(Graphics graphics) {
        // tabIndex is used 1-based here: tabIndex 1 selects tabNames[0].
        drawHeader(graphics, resources.tabNames[gameState.tabIndex - 1]);
        focusItem.paint(graphics, 13322569, 8464424, 12676415, true);
        // Resets the clip to the full screen so the empty hint and the panel below are not cut by
        // whatever clip the list paint left.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (focusItem.items.size() == 0) {
            // The hint is bottom-anchored at the list's vertical middle, so it sits just above
            // centre.
            bodyFont.drawString(graphics, resources.emptyHint, screenWidth / 2, focusItem.originY + focusItem.height / 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
        // Panel sits at x = columnCount, 2 pixels under the list, fills down to 4 pixels above
        // contentBottom. Example: list originY 40, height 100, contentBottom 300 gives startY 142
        // and height 300 - 140 - 4 = 156.
        int startX = columnCount;
        int startY = focusItem.originY + focusItem.height + 2;
        int len2 = panelWidth;
        int len3 = contentBottom - (focusItem.originY + focusItem.height) - 4;

        // The detail panel is rendered once into an offscreen image and only rebuilt when marked dirty
        if (overlayImage == null || gameState.dirty) {
            // Cleared before rebuilding so later frames reuse the cached image until something
            // sets dirty again.
            gameState.dirty = false;
            overlayImage = Image.createImage(len2, len3);
            Graphics graphics2 = overlayImage.getGraphics();
            graphics2.setColor(8464424);
            graphics2.fillRect(0, 0, len2, len3);
            // The outline is only drawn when the list is not focused.
            if (!focusItem.focused) {
                graphics2.setColor(12676415);
                graphics2.drawRect(0, 0, len2 - 1, len3 - 1);
            }
            // len4 is the y of the first ruled line, one text line below the 9-pixel top inset
            // where text starts.
            int len4 = 9 + bodyFont.lineHeight;
            graphics2.setColor(6773843);
            // Number of ruled lines that fit. Example: height 156, lineHeight 12: len4 = 21, iter
            // = (156 - 4 - 21) / 12 = 10.
            int iter = (len3 - 4 - len4) / bodyFont.lineHeight;
            if (gameState.activeEntry == null) {
                hintFont.reset();
            } else if (gameState.activeEntry.kind == 2) {
                dojos = hintFont.wrapLines(gameState.activeEntry.items, panelWidth - 10);
                if (dojos.size() < iter) {
                    iter = dojos.size();
                }
                hintFont.reset();
                // While the list is unfocused, a dirty entry's label is reformatted once, its flag
                // cleared and the game state refreshed.
                if (!focusItem.focused) {
                    if (gameState.activeEntry.dirtyFlag) {
                        gameState.formatLabel(gameState.activeEntry.index);
                    }
                    gameState.activeEntry.dirtyFlag = false;
                    gameState.refresh();
                }
            } else {
                // Other kinds lay their items out inside the cell padding; hasMoreLines tells
                // whether the text overflowed the area.
                hintFont.drawItems(gameState.activeEntry.items, startX + cellPadX * 2 + 1, startY + cellPadY + 1, len2 - cellPadX * 4, len3 - cellPadY * 2, false);
                hasSubItems = hintFont.hasMoreLines();
                // Kind 5 never triggers the refresh here; other kinds do when everything fit or
                // the list is unfocused.
                if (gameState.activeEntry.kind != 5 && (!hasSubItems || !focusItem.focused)) {
                    if (gameState.activeEntry.dirtyFlag) {
                        gameState.formatLabel(gameState.activeEntry.index);
                    }
                    gameState.activeEntry.dirtyFlag = false;
                    gameState.refresh();
                }
            }
            if (hasSubItems) {
                // With overflowing text the rules move down by lineHeight2.
                len4 = len4 + hintFont.lineHeight2;
            }
            for (int index = 0; index < iter; ++index) {
                graphics2.drawLine(4, len4, len2 - 5, len4);
                len4 = len4 + hintFont.lineHeight;
            }
            // The overlay size is recorded before ImageEffects.apply receives this screen and
            // returns the image that is cached.
            cachedHeight = len3;
            cachedWidth = len2;
            gameState.itemWidth = gameState.cursorPos;
            overlayImage = ImageEffects.apply(overlayImage, this);
        }
        graphics.drawImage(overlayImage, startX, startY, Graphics.LEFT | Graphics.TOP);
        // Text drawn over the cached panel starts 9 pixels into it, matching the offset used for
        // the first rule.
        startY += 9;
        if (!focusItem.focused) {
            // For kind 2, the wrapped text is followed by one empty line and three option rows;
            // the option equal to selectedButton gets a marker.
            if (gameState.activeEntry != null && gameState.activeEntry.kind == 2) {
                hintFont.drawList(graphics, dojos, screenWidth / 2, startY, Graphics.HCENTER | Graphics.TOP);
                // Example: 3 wrapped lines at lineHeight 12 put the first option at startY + 48.
                int optionY = startY + hintFont.lineHeight * (1 + dojos.size());
                int optionALength = hintFont.stringWidth(resources.optionA);
                hintFont.drawString(graphics, resources.optionA, screenWidth / 2, optionY, Graphics.HCENTER | Graphics.TOP);
                if (gameState.selectedButton == 0) {
                    // The marker's right edge touches the left edge of the centred option text,
                    // and it is vertically centred on that row.
                    iconFont.drawChar(graphics, (char) 0x001f, screenWidth / 2 - optionALength / 2 - iconFont.charWidth((char) 0x001f), optionY + hintFont.lineHeight / 2 - iconFont.lineHeight / 2);
                }
                optionY += hintFont.lineHeight;
                int optionBLength = hintFont.stringWidth(resources.optionB);
                hintFont.drawString(graphics, resources.optionB, screenWidth / 2, optionY, Graphics.HCENTER | Graphics.TOP);
                if (gameState.selectedButton == 1) {
                    iconFont.drawChar(graphics, (char) 0x001f, screenWidth / 2 - optionBLength / 2 - iconFont.charWidth((char) 0x001f), optionY + hintFont.lineHeight / 2 - iconFont.lineHeight / 2);
                }
                optionY += hintFont.lineHeight;
                int optionCLength = hintFont.stringWidth(resources.optionC);
                hintFont.drawString(graphics, resources.optionC, screenWidth / 2, optionY, Graphics.HCENTER | Graphics.TOP);
                if (gameState.selectedButton == 2) {
                    iconFont.drawChar(graphics, (char) 0x001f, screenWidth / 2 - optionCLength / 2 - iconFont.charWidth((char) 0x001f), optionY + hintFont.lineHeight / 2 - iconFont.lineHeight / 2);
                }
            } else {
                hintFont.paint(graphics);
            }
        } else if (!hasSubItems) {
            hintFont.paint(graphics);
        }

        String centerLabel = null;
        String rightLabel = null;
        // Left key reads classLabels while the list is unfocused and closeLabel while it is
        // focused.
        String leftLabel = !focusItem.focused ? resources.classLabels : resources.closeLabel;
        // With an empty list only the left label is shown.
        if (focusItem.items.size() > 0) {
            // Outside help mode the centre key is ok, and the right key appears only when the
            // selected cell's list has entries.
            if (!gameState.showHelp) {
                centerLabel = resources.okLabel;
                if (gameState.cellLists[focusItem.selectedIndex].size() > 0) {
                    rightLabel = resources.listHint;
                }
            } else {
                // In help mode the right key is always listHint; the centre key is selectHint when
                // focused with overflowing text, a kind 2 entry or a kind 3 entry with non-empty
                // searchText, otherwise ok for kind 2, confirmHint for kind 0 or searched kind 3,
                // and none for other kinds.
                rightLabel = resources.listHint;
                if (focusItem.focused && (hasSubItems || gameState.activeEntry != null && (gameState.activeEntry.kind == 2
                        || gameState.activeEntry.kind == 3 && searchText != null && searchText.length() > 0))) {
                    centerLabel = resources.selectHint;
                } else if (gameState.activeEntry != null) {
                    if (gameState.activeEntry.kind == 2) {
                        centerLabel = resources.okLabel;
                    } else if (gameState.activeEntry.kind == 0
                            || gameState.activeEntry.kind == 3 && searchText != null && searchText.length() > 0) {
                        centerLabel = resources.confirmHint;
                    }
                }
            }
        }
        paintHeader(graphics, leftLabel, centerLabel, rightLabel);
    }

    private void paintHeader(Graphics graphics, String leftLabel, String centerLabel, String rightLabel) {
        // Any pending modal, unfinished popup, busy menu, transition or page change hides the
        // three labels; a page change alone shows classLabels on the right.
        if (modalOpen || gameState.popup.active && !gameState.popup.finished && !gameState.popup.cancelled || menuBusy
                || transitioning || shownPage != targetPage) {
            leftLabel = null;
            centerLabel = null;
            rightLabel = null;
            if (shownPage != targetPage) {
                rightLabel = resources.classLabels;
                if (pendingAction == 5) {
                    centerLabel = null;
                }
            }
        }
        int labelShift = 0;
        // The caller's clip is saved because the notice animation narrows it; it is restored at
        // the end.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // A notice bar slides in over the soft keys, stays, then slides out again
        if (gameState.notice != null && gameState.notice.showing && gameState.notice.message != null) {
            int slide = 0;
            // The notice duration is split into eighths and must be at least 8, or duration / 8
            // becomes zero and the divisions throw. In the first eighth slide falls from
            // lineHeight to 0, in the last it rises back; the clip then shows only the bottom
            // slide pixels, so the labels drop away and return.
            if (gameState.notice.elapsed < gameState.notice.duration / 8) {
                slide = bodyFont.lineHeight - bodyFont.lineHeight * gameState.notice.elapsed / (gameState.notice.duration / 8);
            } else if (gameState.notice.elapsed > 7 * gameState.notice.duration / 8) {
                // Example: duration 800, lineHeight 16, elapsed 750: slide = 16 * (750 - 700) /
                // 100 = 8.
                slide = bodyFont.lineHeight * (gameState.notice.elapsed - 7 * gameState.notice.duration / 8) / (gameState.notice.duration / 8);
            } else {
                graphics.setColor(noticeColor);
                int barHeight = bodyFont.lineHeight;
                // Between the first and last eighths the bar grows during the second eighth, stays
                // full until three quarters, then shrinks. Example: duration 800, elapsed 150:
                // barHeight = 16 * 50 / 100 = 8.
                if (gameState.notice.elapsed < gameState.notice.duration / 4) {
                    barHeight = bodyFont.lineHeight * (gameState.notice.elapsed - gameState.notice.duration / 8) / (gameState.notice.duration / 8);
                } else if (gameState.notice.elapsed > 3 * gameState.notice.duration / 4) {
                    barHeight = bodyFont.lineHeight - bodyFont.lineHeight * (gameState.notice.elapsed - 3 * gameState.notice.duration / 4) / (gameState.notice.duration / 8);
                }
                // The bar is bottom-anchored and inset by softKeyInset on both sides; the notice
                // text hangs from its top edge.
                graphics.fillRect(softKeyInset, screenHeight - barHeight, screenWidth - 2 * softKeyInset, barHeight);
                bodyFont.drawString(graphics, resources.noticeText, screenWidth / 2, screenHeight - barHeight, Graphics.HCENTER | Graphics.TOP);
            }
            // In the middle phase slide is 0, so the clip starts at screenHeight and the labels
            // are hidden behind the bar.
            graphics.setClip(0, screenHeight - slide, screenWidth, labelFont.lineHeight);
        }
        // Here an active popup forces a lone ok label even if it has finished or been cancelled.
        if (modalOpen || gameState.popup.active || menuBusy) {
            leftLabel = null;
            centerLabel = resources.okLabel;
            rightLabel = null;
        }
        leftKeyShown = leftLabel != null;
        rightKeyShown = rightLabel != null;
        centerKeyShown = centerLabel != null;
        if (leftLabel != null) {
            // Each label is vertically centred in the strip between contentBottom and
            // screenHeight.
            bodyFont.drawString(graphics, leftLabel, softKeyInset, contentBottom + (screenHeight - contentBottom) / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        if (centerLabel != null) {
            bodyFont.drawString(graphics, centerLabel, screenWidth / 2, contentBottom + (screenHeight - contentBottom) / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (rightLabel != null) {
            bodyFont.drawString(graphics, rightLabel, screenWidth - softKeyInset, contentBottom + (screenHeight - contentBottom) / 2, Graphics.RIGHT | Graphics.VCENTER);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void paintDetail2(Graphics graphics) {
        // Any Throwable while drawing the card is reported through gameState.reportError and ends
        // this frame's card.
        try {
            // The frame is centred on screen; its innerY is the top line for all following rows.
            detailCells.draw(graphics, screenWidth / 2 - detailCells.width / 2, screenHeight / 2 - detailCells.height / 2);
            final int pos = detailCells.innerY;
            int lineShift = 0;
            if (gameState.loading) {
                String retryText = resources.waitingText;
                // Width is measured before the dots are added, so the text's left edge stays put.
                // tick % 40 of 0-10 shows no dots, 11-20 one, 21-30 two, 31-39 three.
                int rectLength = bodyFont.stringWidth(retryText);
                // Animated trailing dots
                if (SoundSettings.tick % 40 > 10) {
                    retryText = retryText + ".";
                }
                if (SoundSettings.tick % 40 > 20) {
                    retryText = retryText + ".";
                }
                if (SoundSettings.tick % 40 > 30) {
                    retryText = retryText + ".";
                }
                bodyFont.drawString(graphics, retryText, detailCells.innerX + detailCells.innerWidth / 2 - rectLength / 2, pos, Graphics.LEFT | Graphics.TOP);
                return;
            }
            // A pending message replaces the player details: it starts two lines below the top,
            // with two empty lines before frameHint.
            if (messageLines != null) {
                int ka = pos + hintFont.lineHeight * 2;
                hintFont.drawList(graphics, messageLines, detailCells.innerX + detailCells.innerWidth / 2, ka, Graphics.HCENTER | Graphics.TOP);
                ka = ka + hintFont.lineHeight * (messageLines.size() + 2);
                hintFont.drawString(graphics, resources.frameHint, detailCells.innerX + detailCells.innerWidth / 2, ka, Graphics.HCENTER | Graphics.TOP);
                return;
            }
            graphics.setColor(detailCells.shade(labelFont.lineHeight));
            graphics.drawLine(detailCells.innerX, pos, detailCells.innerX + detailCells.innerWidth, pos);

            // A name wider than the panel scrolls to its end, pauses and scrolls back
            int runLength = 0;
            int length6;
            // The marquee shares scrollDone with the status text: scrollOffset only counts while
            // scrollDone is true, and returning to 0 clears it so the status text can scroll.
            // Example: overflow 30: no shift until 50, out one pixel per two frames, hold, then
            // back, reaching 0 at offset 210.
            if ((length6 = labelFont.stringWidth(gameState.hoverEntry.name)) > detailCells.innerWidth) {
                if (gameState.scrollOffset > 50) {
                    if ((gameState.scrollOffset - 50) / 2 <= length6 - detailCells.innerWidth) {
                        runLength = (gameState.scrollOffset - 50) / 2;
                    } else if ((gameState.scrollOffset - 50) / 2 - 20 > length6 - detailCells.innerWidth) {
                        runLength = length6 - detailCells.innerWidth - ((gameState.scrollOffset - 50) / 2 - 20 - (length6 - detailCells.innerWidth));
                        if (runLength == 0) {
                            gameState.scrollOffset = 0;
                            gameState.scrollDone = false;
                        }
                    } else {
                        runLength = length6 - detailCells.innerWidth;
                    }
                }
                if (gameState.scrollDone) {
                    gameState.scrollOffset++;
                }
                // Clipping to the inner width hides the scrolled-off part of the name.
                graphics.setClip(detailCells.innerX, 0, detailCells.innerWidth, screenHeight);
                labelFont.drawString(graphics, gameState.hoverEntry.name, detailCells.innerX - runLength, detailCells.contentY + detailCells.rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            } else {
                // A name that fits gives the turn straight back to the status marquee.
                gameState.scrollDone = false;
                labelFont.drawString(graphics, gameState.hoverEntry.name, screenWidth / 2, detailCells.contentY + detailCells.rowHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            // Row top is rowGap + 1 below the separator; the grade badge is a cellHeight square
            // with gradeTable colours and the arrow centred 2 pixels lower.
            final int length = pos + (rowGap + 1);
            fillGradientRect(graphics, detailCells.innerX, cellHeight, length, length + cellHeight, RankedPlayer.gradeTable[gameState.hoverEntry.flagIndex][0], RankedPlayer.gradeTable[gameState.hoverEntry.flagIndex][1]);
            graphics.drawImage(arrowImages[gameState.hoverEntry.flagIndex], detailCells.innerX + cellHeight / 2, length + cellHeight / 2 + 2, Graphics.HCENTER | Graphics.VCENTER);
            // length2 is the height of a two-line block whose upper line is at least 16 pixels for
            // the icon; ka is the bottom of that upper line. Example: cellHeight 40, lineHeight
            // 12: length2 = 28, ka = top + 22.
            int length2 = (16 > hintFont.lineHeight ? 16 : hintFont.lineHeight) + hintFont.lineHeight;
            int ka = length + (cellHeight / 2 - length2 / 2 + (16 > hintFont.lineHeight ? 16 : hintFont.lineHeight));
            // An iconId of -1 means no icon and no 22-pixel offset for the region text.
            int iconWidth = gameState.hoverEntry.iconId != -1 ? 22 : 0;
            if (gameState.hoverEntry.region != 32) {
                hintFont.stringWidth(" " + gameState.formatLabel(gameState.hoverEntry.region));
            }
            if (gameState.hoverEntry.iconId != -1) {
                graphics.setClip(detailCells.innerX + cellHeight + 5, ka - 16, 22, 16);
                // Shifting the strip left by iconId * 22 puts the wanted frame under the clip;
                // iconId 3 shifts it 66 pixels.
                graphics.drawImage(iconStrip, detailCells.innerX + cellHeight + 5 - gameState.hoverEntry.iconId * 22, ka - 16, Graphics.LEFT | Graphics.TOP);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            // The region text is skipped when region is 32; otherwise it follows the icon,
            // bottom-aligned on ka.
            if (gameState.hoverEntry.region != 32) {
                hintFont.drawString(graphics, " " + gameState.formatLabel(gameState.hoverEntry.region), detailCells.innerX + cellHeight + 5 + iconWidth, ka, Graphics.BOTTOM | Graphics.LEFT);
            }
            // flagIndex 1 and 2 append the rating in parentheses to their tier name; any other
            // value shows tierNameC alone.
            String combinedString = gameState.hoverEntry.flagIndex == 1 ? resources.tierNameA + "(" + gameState.hoverEntry.rating + ")"
                    : gameState.hoverEntry.flagIndex == 2 ? resources.tierNameB + "(" + gameState.hoverEntry.rating + ")"
                    : resources.tierNameC;
            int ingWidth = hintFont.stringWidth(combinedString);
            if (length6 > detailCells.innerX + detailCells.innerWidth) {
                String baseString = combinedString;
                for (; ingWidth > detailCells.innerX + detailCells.innerWidth; ingWidth = hintFont.stringWidth(combinedString)) {
                    baseString = baseString.substring(0, baseString.length() - 1);
                    combinedString = baseString + "...";
                }
            }
            hintFont.drawString(graphics, combinedString, detailCells.innerX + cellHeight + 5, ka, Graphics.LEFT | Graphics.TOP);

            // Separator sits rowGap below the grade row.
            int separatorY = length + cellHeight + rowGap;
            graphics.setColor(detailCells.shade(labelFont.lineHeight));
            graphics.drawLine(detailCells.innerX, separatorY, detailCells.innerX + detailCells.innerWidth, separatorY);
            int sectionTop = separatorY + (rowGap + 1);

            // The status section exists only while statusLines is set, with messageIcon on a
            // white-to-light gradient badge.
            if (statusLines != null) {
                int statusTop = sectionTop;
                fillGradientRect(graphics, detailCells.innerX, cellHeight, sectionTop, sectionTop + cellHeight, 16777215, 15856628);
                int statusCenter = sectionTop + cellHeight / 2;
                graphics.drawImage(messageIcon, detailCells.innerX + cellHeight / 2, statusCenter, Graphics.HCENTER | Graphics.VCENTER);
                int markerY;
                // One line gets markers hugging both sides of the text, centred right of the
                // badge; several lines put markers at the inner edges. markerY lifts the block so
                // text and half a marker height stay centred.
                if (statusLines.size() == 1) {
                    markerY = statusCenter - (hintFont.lineHeight + iconFont.lineHeight / 2) / 2;
                    int lineWidth = hintFont.stringWidth((String) statusLines.elementAt(0));
                    iconFont.drawChar(graphics, (char) 0x001e, detailCells.innerX + cellHeight + (detailCells.innerWidth - cellHeight) / 2 - lineWidth / 2 - iconFont.charWidth((char) 0x001e), markerY);
                    iconFont.drawChar(graphics, (char) 0x001e, detailCells.innerX + cellHeight + (detailCells.innerWidth - cellHeight) / 2 + lineWidth / 2 + 2, markerY);
                } else {
                    markerY = statusCenter - (visibleMessageLines * hintFont.lineHeight + iconFont.lineHeight / 2) / 2;
                    iconFont.drawChar(graphics, (char) 0x001e, detailCells.innerX + cellHeight, markerY);
                    iconFont.drawChar(graphics, (char) 0x001e, detailCells.innerX + detailCells.innerWidth - iconFont.charWidth((char) 0x001e) + 2, markerY);
                }
                int textTop = markerY + iconFont.lineHeight / 2;

                // Status text longer than the visible lines scrolls up, pauses and returns
                int scroll = 0;
                // The status marquee runs only while scrollDone is false: 100 frames wait, one
                // pixel per 4 frames out, a hold, then back; reaching 0 sets scrollDone and hands
                // over to the name. Example: 4 lines, 2 visible, lineHeight 12: out by frame 196,
                // back to 0 at frame 484.
                if (statusLines.size() > visibleMessageLines) {
                    if (messageScroll > 100) {
                        if ((messageScroll - 100) / 4 <= (statusLines.size() - visibleMessageLines) * hintFont.lineHeight) {
                            scroll = (messageScroll - 100) / 4;
                        } else if ((messageScroll - 100) / 4 > (statusLines.size() + 2) * hintFont.lineHeight) {
                            scroll = (statusLines.size() - visibleMessageLines) * hintFont.lineHeight - ((messageScroll - 100) / 4 - (statusLines.size() + 2) * hintFont.lineHeight);
                            if (scroll == 0) {
                                gameState.scrollDone = true;
                                messageScroll = 0;
                            }
                        } else {
                            scroll = (statusLines.size() - visibleMessageLines) * hintFont.lineHeight;
                        }
                    }
                    if (!gameState.scrollDone) {
                        messageScroll++;
                    }
                } else {
                    // Text that fits ends its turn at once.
                    gameState.scrollDone = true;
                }
                // The clip height is min(lines, visibleMessageLines) * lineHeight, so extra lines
                // stay hidden while scrolling.
                graphics.setClip(detailCells.innerX + cellHeight + detailCells.innerWidth / 2 - (detailCells.innerWidth - iconFont.charWidth((char) 0x001e) * 2) / 2, textTop,
                        detailCells.innerWidth - iconFont.charWidth((char) 0x001e) * 2,
                        (statusLines.size() > visibleMessageLines ? visibleMessageLines : statusLines.size()) * hintFont.lineHeight);
                hintFont.drawList(graphics, statusLines, detailCells.innerX + cellHeight + (detailCells.innerWidth - cellHeight) / 2, textTop - scroll, Graphics.HCENTER | Graphics.TOP);
                int statusSeparator = statusTop + cellHeight + rowGap;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(detailCells.shade(labelFont.lineHeight));
                graphics.drawLine(detailCells.innerX, statusSeparator, detailCells.innerX + detailCells.innerWidth, statusSeparator);
                sectionTop = statusSeparator + (rowGap + 1);
            }

            int rangValue = RankedPlayer.rankOf(gameState.hoverEntry.experience);
            int rangLength;
            // The rank badge is at least cellHeight wide and widens to fit the number, centred on
            // the badge column.
            if ((rangLength = labelFont.stringWidth("" + rangValue)) < cellHeight) {
                rangLength = cellHeight;
            }
            fillGradientRect(graphics, detailCells.innerX + cellHeight / 2 - rangLength / 2, rangLength, sectionTop, sectionTop + cellHeight, 3818573, 2766397);
            // The number shown is rank + 1, while rankNames is indexed with the raw rank.
            labelFont.drawString(graphics, "" + (rangValue + 1), detailCells.innerX + cellHeight / 2, sectionTop + cellHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            int rankCenter = sectionTop + cellHeight / 2;
            int rankTextX = detailCells.innerX + cellHeight + 5;
            // unitLabel sits above the row's centre line and the rank name below it.
            hintFont.drawString(graphics, resources.unitLabel, rankTextX, rankCenter, Graphics.BOTTOM | Graphics.LEFT);
            hintFont.drawString(graphics, RankedPlayer.rankNames[rangValue], rankTextX, rankCenter, Graphics.LEFT | Graphics.TOP);
            int length4 = rankCenter + cellHeight / 2 + rowGap;
            graphics.setColor(detailCells.shade(labelFont.lineHeight));
            graphics.drawLine(detailCells.innerX, length4, detailCells.innerX + detailCells.innerWidth, length4);
            // The menu starts one text line below the last separator.
            int menuY = length4 + rowGap + hintFont.lineHeight;

            if (busy3) {
                String retryText = resources.retryLabel;
                int width = hintFont.stringWidth(retryText);
                if (SoundSettings.tick % 40 > 10) {
                    retryText = retryText + ".";
                }
                if (SoundSettings.tick % 40 > 20) {
                    retryText = retryText + ".";
                }
                if (SoundSettings.tick % 40 > 30) {
                    retryText = retryText + ".";
                }
                hintFont.drawString(graphics, retryText, detailCells.innerX + detailCells.innerWidth / 2 - width / 2, menuY, Graphics.LEFT | Graphics.TOP);
                return;
            }

            // Marker glyph width plus a 5-pixel gap before each item's text.
            int markerWidth = iconFont.charWidth((char) 0x001f) + 5;
            int rowShift = 0;
            if (active) {
                if (showPrompt) {
                    int promptWidth = hintFont.stringWidth(resources.classLabels) + markerWidth;
                    int promptShift = 0;
                    int yStart = menuY + menuPadding / 2;
                    // Compact mode adds a coin row; coinImage must be loaded first. The amount and
                    // the right-aligned coin are centred as one pair of width len4.
                    if (compactMode) {
                        int coinRowHeight = (hintFont.lineHeight > iconFont.lineHeight ? hintFont : iconFont).lineHeight;
                        int len4 = hintFont.stringWidth(String.valueOf(coinAmount)) + coinImage.getWidth();
                        hintFont.drawString(graphics, String.valueOf(coinAmount), screenWidth / 2 - len4 / 2, yStart + coinRowHeight / 2 - hintFont.lineHeight / 2, Graphics.LEFT | Graphics.TOP);
                        graphics.drawImage(coinImage, screenWidth / 2 + len4 / 2, yStart + coinRowHeight / 2 - coinImage.getHeight() / 2, Graphics.RIGHT | Graphics.TOP);
                        yStart += coinRowHeight;
                    }
                    titleFont.drawString(graphics, resources.cellPadding, screenWidth / 2, yStart, Graphics.HCENTER | Graphics.TOP);
                    yStart += titleFont.lineHeight;
                    // optionMenu is laid out only once until gameState.ready is cleared, not on
                    // every frame.
                    if (!gameState.ready) {
                        optionMenu.layout(screenWidth / 2, yStart, detailCells.innerWidth - 10, gameState.listReady, true);
                        gameState.ready = true;
                    }
                    optionMenu.paint(graphics, true);
                    // Items follow the option menu, each row as tall as the taller of hintFont and
                    // iconFont, centred as a block whose width is classLabels plus the marker.
                    int itemY = yStart + optionMenu.height;
                    int rowHeight = (hintFont.lineHeight > iconFont.lineHeight ? hintFont : iconFont).lineHeight;
                    for (int item = 0; item < menuItemCount; item++) {
                        if (gameState.menuIndex == item) {
                            iconFont.drawChar(graphics, (char) 0x001f, screenWidth / 2 - promptWidth / 2, itemY + (rowHeight >> 1) - (iconFont.lineHeight >> 1));
                        }
                        hintFont.drawString(graphics, menuItems[item], screenWidth / 2 - promptWidth / 2 + markerWidth, itemY + rowHeight / 2 - hintFont.lineHeight / 2, Graphics.LEFT | Graphics.TOP);
                        itemY += rowHeight;
                    }
                    return;
                }
                // Without the prompt the plain item list is centred by menuWidth.
                int listWidth = menuWidth + markerWidth;
                int listShift = 0;
                int itemY = menuY + menuPadding / 2;
                for (int item = 0; item < menuItemCount; item++) {
                    if (gameState.menuIndex == item) {
                        iconFont.drawChar(graphics, (char) 0x001f, screenWidth / 2 - listWidth / 2, itemY + (hintFont.lineHeight >> 1) - (iconFont.lineHeight >> 1));
                    }
                    hintFont.drawString(graphics, menuItems[item], screenWidth / 2 - listWidth / 2 + markerWidth, itemY, Graphics.LEFT | Graphics.TOP);
                    itemY += hintFont.lineHeight;
                }
                return;
            }
            int listWidth = menuWidth + markerWidth;
            int listHeight = menuItemCount * hintFont.lineHeight;
            graphics.setColor(detailCells.shade(detailCells.height / 3));
            // The inactive menu is boxed by two nested 1-pixel outlines padded by menuPadding.
            graphics.drawRect(screenWidth / 2 - listWidth / 2 - menuPadding / 2, menuY, listWidth + menuPadding, listHeight + menuPadding);
            graphics.drawRect(screenWidth / 2 - listWidth / 2 - menuPadding / 2 + 1, menuY + 1, listWidth + menuPadding - 2, listHeight + menuPadding - 2);
            int itemY = menuY + menuPadding / 2;
            for (int item = 0; item < menuItemCount; item++) {
                if (gameState.menuIndex == item) {
                    iconFont.drawChar(graphics, (char) 0x001f, screenWidth / 2 - listWidth / 2, itemY + (hintFont.lineHeight >> 1) - (iconFont.lineHeight >> 1));
                }
                hintFont.drawString(graphics, menuItems[item], screenWidth / 2 - listWidth / 2 + markerWidth, itemY, Graphics.LEFT | Graphics.TOP);
                itemY += hintFont.lineHeight;
            }
            return;
        } catch (Throwable e) {
            gameState.reportError();
            return;
        }
    }

    // Fills the rows top..bottom with a vertical gradient between two RGB colours and outlines the area
    private void fillGradientRect(Graphics gfx, int ix, int rw, int ax, int aw, int ex, int yx) {
        // Arguments are x, width, top, bottom, start colour and end colour. A zero or negative
        // height skips the loop and only the outline is drawn.
        final int cd = aw - ax;
        for (int c = 0; c < cd; c++) {
            final int red = (ex & 0xff0000) >> 16, green = (ex & 0xff00) >> 8, blue = (ex & 0xff);
            final int r = ((yx & 0xff0000) >> 16) - red, g = ((yx & 0xff00) >> 8) - green, b = (yx & 0xff) - blue;

            // Each channel moves from start toward end by c / cd with truncation; the last row is
            // c = cd - 1, so the end colour is never fully reached. Example: red 0 to 100 over 4
            // rows gives 0, 25, 50, 75.
            int rb = red + (r * c / cd);
            int sh1 = (g * c / cd) + green;
            int sh2 = (b * c / cd) + blue;

            int ccol = ((rb << 16) | (sh1 << 8) | sh2);

            gfx.setColor(ccol);

            gfx.fillRect(ix, ax + c, rw, 1);
        }
        // drawRect covers width + 1 and cd + 1 pixels, so the outline reaches one pixel beyond the
        // filled rows.
        gfx.setColor(detailCells.shade(labelFont.lineHeight));
        gfx.drawRect(ix, ax, rw, cd);
    }
}
