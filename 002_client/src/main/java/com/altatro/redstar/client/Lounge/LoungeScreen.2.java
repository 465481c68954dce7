/*
 * Draws the lounge screens: a header with backdrop, logo, title and a queue of sliding status
 * messages, a bordered list of rows that slides in and out over a short tick-based animation, the
 * chat or menu panel, loading and waiting hints, and the softkey labels. Every draw reads the
 * shared state object for a numeric screen state, loading flags, the selected row and any running
 * transition, and the layout branches on that state. drawPanel, and drawListMenu while its
 * animation runs, paint the header through drawHeader before their content, and rows are laid out
 * by drawRow. Animation progress comes from the ticks counter in SoundSettings measured against
 * tickStart or tickStartAlt, and from frameCounter for label scrolling and blinking.
 */
package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import com.altatro.Math.FixedPoint;
import com.altatro.redstar.client.extra.Renderable;
import com.altatro.redstar.client.ui.Frame;
import com.altatro.redstar.client.ui.TextFont;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fonts and most layout metrics are static, so values set for one instance apply to every other.
 */
public final class LoungeScreen implements Renderable {
    /**
     * State object read on every draw: its state code selects layout branches, and it also carries
     * loading flags, the selected row, the running transition, popup and player stats.
     */
    SoundSettings gameState;

    /**
     * Localized strings and cached wrapped lines used for titles, softkey labels, hints and the
     * banner.
     */
    LoungeResources resources;

    /**
     * Draws the tag label on tagged rows and the second text of each row.
     */
    public static TextFont titleFont;

    public static TextFont bodyFont;

    /**
     * Default font for the header title; bodyFont replaces it in states 9, 12 and 14.
     */
    public static TextFont labelFont;
    /**
     * Draws the blinking marker glyph at the right of the row whose label matches menuLabels[5].
     */
    public static TextFont iconFont;
    public static TextFont hintFont;
    public static TextFont hintFont2;

    /**
     * Labels of the list rows
     */
    String[] labels2;

    /**
     * Second text of each list row
     */
    String[] values;

    String[] descriptions2;

    String title;

    Image backgroundImage = null;

    Image arrowImage = null;

    Image adsImage;

    Image cornerImage;

    Image coinImage;

    Image arrowImage2;

    Image badgeImage;

    Image dojoLogoImage = null;

    Image dojoLogoBigImage = null;

    /**
     * Per-row icons indexed like labels2; when null, rows are drawn without icons.
     */
    Image[] frameImages = null;

    Image overlayImage = null;

    static Image[] arrowImages;

    /**
     * Half of this is subtracted from the vertical position of the header message and the rank
     * name.
     */
    int textOffset = 0;

    /**
     * the number of visible rows in a list
     */
    int visibleRows;

    /**
     * the index of the first menu item to display on screen
     */
    int scrollOffset = 0;

    ChatPanel chatPanel = null;

    Frame nameBox;

    ScrollList emptyText = null;

    ScrollList menuPanel = null;

    /**
     * Turns on the blinking marker drawn on the row labelled menuLabels[5].
     */
    boolean blinkEnabled = false;

    /**
     * Number of blinks before the marker stays on
     */
    int blinkLimit = 20;
    /**
     * Counts visible blink phases, raised on frame 5 of each ten-frame cycle; once it reaches
     * blinkLimit the marker stays on.
     */
    int blinkCount = 0;

    /**
     * Queue of status messages; only the first is shown in the header, and it is removed once it
     * has slid out.
     */
    Vector history = new Vector();
    /**
     * Time in milliseconds when the current message finished sliding in; the hold phase ends
     * messageDuration later.
     */
    long lastTick = 0;
    long messageDuration = 5000;
    /**
     * Slide-in countdown for the current message: its offset in pixels below the message line,
     * lowered by one per header draw.
     */
    int pendingSelection = 0;
    /**
     * Slide-out countdown; the message is drawn rowCount - lastSelection pixels above its line.
     */
    int lastSelection = 0;

    /**
     * Pixel distance, and so the number of draws, of each message slide in or out.
     */
    int rowCount = 20;

    /**
     * the following fields are used for paging and scrolling menus
     */

    static int tickStartAlt = 0;
    /**
     * Tick at which the opening list slide began; drawListMenu keeps resetting it while loading so
     * the slide restarts afterwards.
     */
    static int tickStart = 0;
    /**
     * Length in ticks of the list slide animation and of the staggered row slides.
     */
    static int blinkPeriod = 10;
    static int busy = 10;
    /**
     * Width in pixels the slide progress is scaled to; closing counts it back down.
     */
    static int panelWidth = 234;

    /**
     * Left edge of the clip used for the header message line.
     */
    static int clipInset = 3;
    /**
     * the width of list items
     */
    static int itemWidth;
    /**
     * Height of one row; also the number of lines in the selection gradient.
     */
    static int lineHeight;
    static int cursorIndex;
    /**
     * Vertical gap between rows in the list box.
     */
    static int lineGap;

    /**
     * Left and right margin of the list box; the long wait text is wrapped to screenWidth minus
     * four of these.
     */
    static int boxLeft;
    /**
     * Horizontal inset of rows inside the box, and part of the width removed when the list has
     * more rows than fit.
     */
    static int innerMargin = 2;
    /**
     * Vertical padding above the first and below the last row.
     */
    static int innerPadding = 2;

    /**
     * Top of the area the list box is centred in; boxHeight is the height of that area.
     */
    static int topY;
    static int boxHeight;

    /**
     * width taken from the list items when there are more items than visible rows
     */
    int itemOffset;

    /**
     * reverses the slide animation of the list
     */
    boolean closing = false;

    int dialogHeight = 90;

    int dialogPadX;
    int dialogPadY;

    /**
     * The horizontal inset (in pixels) of the panel
     */
    static int inset = 5;
    /**
     * X of the logo before shiftX and any slide offset are subtracted; headerHeight and
     * footerHeight are the y of the big and small logo, and buttonHeight the y of the title.
     */
    static int leftOffset = 15;
    static int headerHeight = 15;
    static int footerHeight = 15;
    static int buttonHeight = 35;

    /**
     * Header image; its height is where the panel fill below it starts.
     */
    Image background;

    /**
     * The current frame number
     */
    static int frameCounter = 0;
    /**
     * Subtracted from frameCounter to set the phase of the label scroll cycle.
     */
    int frameOffset = 0;

    int screenWidth;
    int screenHeight;

    int[] colorSet;

    ScrollList buttonList;

    int iconIndex;

    /**
     * When set, the chat softkeys are replaced by a single cancel label.
     */
    boolean busy3 = false;

    /**
     * Moves the header logo left by this many pixels.
     */
    int shiftX = 0;

    /**
     * Fills the whole screen before the header is drawn; panelColor fills the panel below the
     * header image and the tag label box.
     */
    int backColor = 0xA20009;
    int panelColor = 0x1C3233;

    /**
     * Draw a lounge menu row.
     */
    private void drawRow(Graphics g, Image icon, String label, String sub,
                         boolean selected, int x, int y, boolean listRow, int width, boolean tagged) {
        // Selected rows get a gradient one pixel line at a time, starting at red 239, green 24,
        // blue 77 with each channel falling linearly toward 167, 16, 56; the previous colour is
        // restored so the outline and text keep it.
        if (selected) {
            int oldColor = g.getColor();
            int rowHeight = lineHeight;
            int r = 0, gr = 0, b = 0;
            // vertical gradient behind the selected row
            for (int i = 0; i < rowHeight; i++) {
                r = (-72 * i / rowHeight + 239) << 16;
                gr = (-8 * i / rowHeight + 24) << 8;
                b = -21 * i / rowHeight + 77;
                g.setColor(r | gr | b);
                g.fillRect(x, y + i, width, 1);
            }
            g.setColor(oldColor);
        }
        // drawX is the text indent: the icon width, plus a quarter of lineHeight in state 11.
        int drawX = 0;
        g.drawRoundRect(x, y, width, lineHeight, 4, 4);
        if (icon != null) {
            drawX = (icon.getWidth());
            // A tagged row with no label shows only the icon: outside list rows it is centred,
            // with the tag label in a panel-coloured box at the bottom right whose fill is clipped
            // to that box before the old clip is restored; in list rows nothing is drawn. Either
            // way the method ends here.
            if (tagged && label == null) {
                if (!listRow) {
                    g.drawImage(icon, x + width / 2, y + lineHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    int clipX = titleFont.stringWidth(resources.tagLabel);
                    int subX = (x + width - (clipX + 5));
                    int CLIPX = g.getClipX();
                    int CLIPY = g.getClipY();
                    int CLIPWIDTH = g.getClipWidth();
                    int CLIPHEIGHT = g.getClipHeight();
                    g.setClip(subX, y + lineHeight - titleFont.height - 1, clipX + 5, titleFont.height);
                    g.setColor(panelColor);
                    g.fillRect(subX, y + lineHeight - titleFont.height - 1, clipX + 5, titleFont.height);
                    g.setClip(CLIPX, CLIPY, CLIPWIDTH, CLIPHEIGHT);
                    titleFont.drawString(g, resources.tagLabel, subX + 2, y + lineHeight - titleFont.height - 1, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
            g.drawImage(icon, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        if (gameState.state == 11) {
            drawX += (lineHeight / 4);
        }
        // clipX is how far the label is shifted left for scrolling; it stays zero when the label
        // fits.
        int clipX = 0;
        int textWidth = bodyFont.stringWidth(label);
        Vector subX = null;
        // Tagged rows use hintFont and may wrap to two lines; a label needing more than two lines
        // drops the wrap and scrolls instead, while a two-line wrap is measured by its first line.
        if (tagged) {
            textWidth = hintFont.stringWidth(label);
            if (((width - drawX) - 5) <= textWidth) {
                subX = hintFont.wrap(label, width - drawX - 5);
                if (subX.size() > 2) {
                    subX = null;
                } else {
                    textWidth = hintFont.stringWidth((String) subX.elementAt(0));
                }
            }
        }
        // labels wider than the row scroll back and forth
        if ((x + drawX + 5 + textWidth) > (x + width)) {
            // The cycle is 2*textWidth + 2*overflow frames: hold at the start for textWidth, slide
            // left over overflow, hold for textWidth, then slide back. With textWidth 100 and
            // overflow 20 the period is 240; phase 110 gives clipX 10, phase 150 gives 20, phase
            // 230 gives 10.
            int overflow = ((drawX + 5) + textWidth) - width;
            int subXap = (frameCounter - frameOffset) % (2 * textWidth + 2 * overflow);
            // On even frames the phase moves one further, so it can equal the period, which the
            // bound below still accepts and which maps back to clipX 0.
            if (frameCounter % 2 == 0) {
                subXap++;
            }
            if (subXap <= (2 * textWidth + 2 * overflow)) {
                if (subXap > (2 * textWidth + overflow)) {
                    clipX = overflow - (subXap - 2 * textWidth - overflow);
                } else if (subXap > (textWidth + overflow)) {
                    clipX = overflow;
                } else if (subXap > textWidth) {
                    clipX = subXap - textWidth;
                }
            }
        }
        TextFont namePlayerFont = bodyFont;
        // Tagged rows also show the tag label right-aligned at the bottom of the row.
        if (tagged) {
            namePlayerFont = hintFont;
            titleFont.drawString(g, resources.tagLabel, x + width, y + lineHeight - titleFont.height, Graphics.TOP | Graphics.RIGHT);
        }
        if (subX != null) {
            namePlayerFont.drawLines(g, subX, x + drawX + 5, y + 5, Graphics.TOP | Graphics.LEFT);
        } else {
            int CLIPX = g.getClipX();
            int CLIPY = g.getClipY();
            int CLIPWIDTH = g.getClipWidth();
            int CLIPHEIGHT = g.getClipHeight();
            // Clips to the text area so a scrolled label cannot spill over the icon or past the
            // row; the previous clip is restored afterwards.
            g.clipRect(x + drawX + 5, y, width - (drawX + 5), lineHeight);
            // States 34, 35 and 19 centre the single line vertically; other states place it two
            // pixels below the row top.
            if (gameState.state == 34 || gameState.state == 35 || gameState.state == 19) {
                namePlayerFont.drawString(g, label, x + drawX + 5 - clipX, y + (lineHeight / 2) - namePlayerFont.height / 2, Graphics.TOP);
            } else {
                namePlayerFont.drawString(g, label, x + drawX + 5 - clipX, y + 2, Graphics.TOP);
            }
            g.setClip(CLIPX, CLIPY, CLIPWIDTH, CLIPHEIGHT);
            if (label != null) {
                if (label.equals(resources.menuLabels[5])) {
                    if (blinkEnabled) {
                        // Visible on frames 5 to 9 of every ten, so it blinks; the count rises
                        // once per cycle on frame 5, and once it reaches blinkLimit the glyph is
                        // drawn on every frame.
                        if ((((frameCounter) % 10) > 4) || (blinkCount >= blinkLimit)) {
                            if ((frameCounter) % 10 == 5) {
                                blinkCount++;
                            }
                            iconFont.drawString(g, "\u0011", x + width - 5, y + (lineHeight / 2) - iconFont.height / 2, Graphics.RIGHT);
                        }
                    }
                }
            }
        }
        // The second text sits under the label; when too wide it is wrapped to the width left
        // after reserving room for an ellipsis, and only the first piece is drawn with "..."
        // appended.
        if (sub != null) {
            if (titleFont.stringWidth(sub) > width - drawX - 5) {
                subX = titleFont.wrap(sub, (width - drawX - 5) - titleFont.stringWidth("...  "));
                titleFont.drawString(g, subX.elementAt(0) + "...", x + drawX + 5, y + 2 + namePlayerFont.height, Graphics.TOP);
            } else {
                titleFont.drawString(g, sub, x + drawX + 5, y + 2 + namePlayerFont.height, Graphics.TOP);
            }
        }
    }

    /**
     * Draws the chat or menu screen: header with a title chosen by state and menu flag, the open
     * menu or the list plus chat panel, then the labels handed to paintHeader.
     */
    private void drawPanel(Graphics g) {
        drawHeader(g, gameState.state == 36 ? resources.itemsTitle : gameState.menuOpen ? resources.menuTitle : resources.loungeTitle);
        if (gameState.state == 36) {
            hintFont.drawString(g, resources.itemsHint, (screenWidth / 2), emptyText.originY, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (gameState.menuOpen) {
            menuPanel.paint(g, 0xCB4949, 0x812828, 0xC16D3F, true);
        } else {
            emptyText.paint(g, 0xCB4949, 0x812828, 0xC16D3F, true);
            // While loading, the list is followed only by an animated loading text and a back
            // label; the method returns before the chat panel and the normal labels.
            if ((gameState.status == gameState.statusLoading) || (gameState.loading)) {
                String text = resources.loadingText;
                // Width is measured before dots are added, so the text keeps its position as one
                // to three dots appear after ticks 10, 20 and 30 of each 40-tick cycle.
                int clipX = bodyFont.stringWidth(text);
                if ((SoundSettings.ticks % 40) > 10) {
                    text = text + ".";
                }
                if ((SoundSettings.ticks % 40) > 20) {
                    text = text + ".";
                }
                if ((SoundSettings.ticks % 40) > 30) {
                    text = text + ".";
                }
                bodyFont.drawString(g, text, screenWidth / 2 - clipX / 2, screenHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                paintHeader(g, resources.backLabel, null, null);
                return;
            } else {
                chatPanel.paint(g, true);
            }
        }
        String subX = null;
        String subXap = null;
        String subXapd = null;
        // The three labels given to paintHeader. In state 36 they are back, select and options,
        // with cancel replacing select when the selected list item is an ItemEntry.
        if (gameState.state == 36) {
            subX = resources.backLabel;
            subXap = resources.selectLabel;
            subXapd = resources.optionsLabel;
            Object subXapda = emptyText.items.elementAt(emptyText.selectedIndex);
            if (subXapda instanceof ItemEntry) {
                subXap = resources.cancelLabel;
            }
        } else {
            // Outside state 36, when not busy and no popup is shown, a ready status gives back,
            // select only when the chat input is non-empty, and the menu label; busy or with a
            // popup, only cancel is set.
            if (!busy3 && !gameState.popup.visible) {
                if (gameState.status == gameState.statusReady) {
                    subX = resources.backLabel;
                    String subXg = chatPanel.getInput();
                    if (subXg.length() > 0) {
                        subXap = resources.selectLabel;
                    }
                    if (gameState.state == 36) {
                        Object subXgc = emptyText.items.elementAt(emptyText.selectedIndex);
                        if (subXgc instanceof ChatMessageItem) {
                            subXapd = resources.viewLabel;
                        }
                    } else {
                        subXapd = resources.menuLabel;
                    }
                }
            } else {
                subXap = resources.cancelLabel;
            }
        }
        paintHeader(g, subX, subXap, subXapd);
    }

    /**
     * Draws the animated loading text centred at vertical position x, then, in connect mode 1, one
     * wait message chosen by how long the wait has lasted; in other modes outside state 29 it sets
     * only a back label.
     */
    private void drawTimedHints(Graphics g, int x) {
        String STACK = resources.loadingText;
        int stackWidth = bodyFont.stringWidth(STACK);
        if ((SoundSettings.ticks % 40) > 10) {
            STACK = STACK + ".";
        }
        if ((SoundSettings.ticks % 40) > 20) {
            STACK = STACK + ".";
        }
        if ((SoundSettings.ticks % 40) > 30) {
            STACK = STACK + ".";
        }
        bodyFont.drawString(g, STACK, screenWidth / 2 - stackWidth / 2, x, Graphics.LEFT | Graphics.VCENTER);
        x += bodyFont.height;
        // Checks run from the longest wait down so only one message shows: with waitStep 5000, 12
        // seconds after waitStart passes two steps but not three and picks the medium text.
        if (gameState.connectMode == 1) {
            if ((gameState.waitStart + 3 * gameState.waitStep) < System.currentTimeMillis()) {
                x += bodyFont.height;
                // The long text is wrapped once and kept in resources, so later draws reuse the
                // lines.
                if (resources.longWaitLines == null) {
                    resources.longWaitLines = hintFont.wrap(resources.longWaitText, screenWidth - 4 * boxLeft);
                }
                hintFont.drawLines(g, resources.longWaitLines, screenWidth / 2, x, Graphics.HCENTER | Graphics.TOP);
            } else if ((gameState.waitStart + 2 * gameState.waitStep) < System.currentTimeMillis()) {
                x += hintFont.height;
                hintFont.drawString(g, resources.mediumWaitText, screenWidth / 2, x, Graphics.HCENTER | Graphics.TOP);
            } else if ((gameState.waitStart + gameState.waitStep) < System.currentTimeMillis()) {
                x += hintFont.height;
                hintFont.drawString(g, resources.shortWaitText, screenWidth / 2, x, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (gameState.state != 29) {
            paintHeader(g, resources.backLabel, null, null);
        }
        return;
    }

    /**
     * Draws the list screen while its slide animation runs and returns true; once more than
     * blinkPeriod ticks have passed since tickStart, or tickStartAlt when closing, it draws
     * nothing and returns false.
     */
    private boolean drawListMenu(Graphics g) {
        int gWd = SoundSettings.ticks - tickStart;
        if (closing) {
            gWd = SoundSettings.ticks - tickStartAlt;
        }
        if (gWd <= blinkPeriod) {
            int m = FixedPoint.toFixed(gWd);
            int subs = FixedPoint.toFixed(blinkPeriod);
            // Progress is scaled to panelWidth in fixed point: 4 of 10 ticks gives 0.4 of 234,
            // near 93 pixels; closing uses the remainder so the width shrinks.
            int gWidth = FixedPoint.toInt(FixedPoint.mul(FixedPoint.div(m, subs), FixedPoint.toFixed(panelWidth)));
            if (closing) {
                gWidth = panelWidth - gWidth;
            }
            int TL;
            drawHeader(g, null);
            // TL keeps the panel-wide progress, since gWidth is reused for each row below.
            TL = gWidth;
            if (gameState.isListState(gameState.state)) {
                int j = itemWidth;
                // With more labels than visible rows, each row loses itemOffset + innerMargin in
                // width.
                if ((labels2 != null) && (labels2.length > visibleRows)) {
                    j -= (itemOffset + innerMargin);
                }
                int i = topY;
                int x = boxLeft;
                g.setColor(12303291);
                int nBox = visibleRows;
                if (labels2 != null) {
                    nBox = visibleRows < labels2.length ? visibleRows : labels2.length;
                }
                // The box fits the shown rows and is centred in the boxHeight area: lineHeight 20,
                // three rows, lineGap 2 and innerPadding 2 give 68, and in a 100-pixel area it
                // moves down 16.
                int boxHeight = lineHeight * nBox + lineGap * (nBox - 1) + innerPadding * 2;
                i = i + (this.boxHeight / 2 - boxHeight / 2); //recenter verticaly
                g.drawRoundRect(x, i, screenWidth - 2 * boxLeft, boxHeight, 6, 6);
                int posX = x + innerMargin;
                int posY = i + innerPadding;
                // Loading or connect mode 1, outside state 33, shows timed hints instead of rows
                // and keeps moving tickStart to now, so the slide plays from its start once this
                // ends.
                if ((gameState.state != 33) && ((gameState.loading) || (gameState.connectMode == 1))) {
                    int STACK = screenHeight / 2;
                    tickStart = SoundSettings.ticks;
                    drawTimedHints(g, STACK);
                    return true;
                } else {
                    int subX = SoundSettings.ticks - tickStart;
                    if (closing) {
                        subX = SoundSettings.ticks - tickStartAlt;
                    }
                    if ((labels2 != null) && (labels2.length > 0)) {
                        for (int subXap = scrollOffset; ((subXap < labels2.length) && (subXap < (scrollOffset + visibleRows))); subXap++) {
                            if (subX <= blinkPeriod) {
                                subs = FixedPoint.toFixed(subX);
                                // m is the row position used for the delay; closing counts from
                                // the end, so the last rows move first.
                                m = closing ? ((resources.menuLabels.length - subXap)) : subXap;
                                // each row starts sliding in a little after the one above it
                                int subXapd = m * blinkPeriod / (2 * resources.menuLabels.length);
                                // Growth is (ticks - delay) / (blinkPeriod - delay) of itemWidth -
                                // 9: with blinkPeriod 10 and five menu labels, row 2 waits 20/10 =
                                // 2 ticks and at tick 6 is (6-2)/(10-2), half grown.
                                gWidth = FixedPoint.toInt(FixedPoint.mul(FixedPoint.div(FixedPoint.toFixed(Math.max(0, subX - subXapd)), FixedPoint.toFixed(blinkPeriod - subXapd)),
                                        FixedPoint.toFixed(itemWidth - 9)));
                                if (gWidth > screenWidth) {
                                    gWidth = screenWidth;
                                }
                            }
                            // While closing, the selected row follows the full panel progress and
                            // the others half of it.
                            if (closing) {
                                gWidth = (gameState.selectedRow != subXap) ? (TL / 2) : TL;
                            }
                            // In state 13 the selected row, unless selectStage is 3, draws
                            // unclipped; other rows are clipped to their grown width plus 10,
                            // which covers the slanted edge drawn up to 9 pixels past it, and kept
                            // on screen.
                            if ((gameState.state == 13) && (subXap == gameState.selectedRow) && (gameState.selectStage != 3)) {
                                g.setClip(0, 0, screenWidth, screenHeight);
                            } else {
                                g.setClip(posX, 0, gWidth + 10, screenHeight);
                                g.clipRect(0, 0, screenWidth, screenHeight);
                            }
                            g.setColor(12303291);
                            // State 20 shows label and value on one line with a blank second text;
                            // otherwise the value is the second text and rowTypes 39 marks the row
                            // as tagged.
                            if (gameState.state == 20) {
                                drawRow(g, frameImages != null ? frameImages[subXap] : null, labels2[subXap] + " " + values[subXap],
                                        " ", gameState.selectedRow == subXap, posX, posY, true, j, false);
                            } else {
                                boolean z = (((gameState.rowTypes != null) && (gameState.rowTypes[subXap] == 39)));
                                drawRow(g, frameImages != null ? frameImages[subXap] : null, labels2[subXap],
                                        values != null ? values[subXap] : null, gameState.selectedRow == subXap, posX, posY, true, j, z);
                            }
                            // Four diagonal lines, each sloping five pixels over the row height,
                            // form the moving leading edge; they are skipped on the selected row
                            // in state 13.
                            if ((((gameState.state == 13) && (subXap != gameState.selectedRow)) || (gameState.state != 13))) {
                                g.drawLine(posX + gWidth, posY, posX + gWidth + 5, posY + lineHeight);
                                g.drawLine(posX + gWidth + 1, posY, posX + gWidth + 6, posY + lineHeight);
                                g.drawLine(posX + gWidth + 2, posY, posX + gWidth + 7, posY + lineHeight);
                                g.drawLine(posX + gWidth + 4, posY, posX + gWidth + 9, posY + lineHeight);
                            }
                            posY += (lineHeight + lineGap);
                        }
                    }
                }
                // The clip is reset so later drawing is not confined to the last row.
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            return true;
        }
        return false;
    }

    /**
     * Paints the backdrop, panel, header image, logo and title, then either the transition slide
     * and banner, or the icon count and the current status message or rank name.
     */
    private void drawHeader(Graphics g, String header) {
        g.setColor(backColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(panelColor);
        g.fillRect(inset - 1, background.getHeight(), screenWidth - 2 * inset + 1, screenHeight - background.getHeight());
        TextFont textFont = labelFont;
        if ((gameState.state == 12) || (gameState.state == 9) || (gameState.state == 14)) {
            textFont = bodyFont;
        }
        // During an active transition with a slide image, logo and title move out by the slide
        // offset while the slide image drops in.
        if (((gameState.transition != null) && (gameState.transition.active)) && (gameState.transition.slide != null) && (gameState.transition.slide.image != null)) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (gameState.state == 29) {
                g.drawImage(dojoLogoBigImage, leftOffset - gameState.transition.slide.offset - shiftX, headerHeight, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(dojoLogoImage, leftOffset - shiftX - gameState.transition.slide.offset, footerHeight, Graphics.TOP | Graphics.LEFT);
            }
            textFont.drawString(g, header, screenWidth - 2 * inset + gameState.transition.slide.offset, buttonHeight, Graphics.TOP | Graphics.RIGHT);
            // The slide image top goes from -height at offset 0 to 0 at offset screenWidth: height
            // 40, screen 240 and offset 120 give -20.
            int j = ((gameState.transition.slide.offset * gameState.transition.slide.image.getHeight()) / screenWidth) - gameState.transition.slide.image.getHeight();
            g.drawImage(gameState.transition.slide.image, 0, j, Graphics.TOP | Graphics.LEFT);
            if (gameState.transition.banner != null) {
                int subXap = g.getClipX();
                int i = g.getClipY();
                int fc = g.getClipWidth();
                int subX = g.getClipHeight();
                int subXapdap = 0;
                // With a nonzero distance this equals 2*offset - distance; it is capped at half
                // the screen plus half the banner width, so the banner, drawn in from the right
                // edge, stops once centred.
                if (gameState.transition.slide.distance != 0) {
                    subXapdap = (2 * gameState.transition.slide.distance * gameState.transition.slide.offset) / gameState.transition.slide.distance
                            + (-gameState.transition.slide.distance);
                }
                if (subXapdap >= ((screenWidth / 2) + (hintFont.stringWidth(resources.bannerText) / 2))) {
                    subXapdap = ((screenWidth / 2) + (hintFont.stringWidth(resources.bannerText) / 2));
                }
                // The clip limits the banner to its own line, and the old clip is restored after.
                g.setClip(screenWidth - (subXapdap), gameState.transition.slide.bannerY, screenWidth, hintFont.height);
                hintFont.drawString(g, resources.bannerText, (screenWidth - (subXapdap)), gameState.transition.slide.bannerY, Graphics.TOP | Graphics.LEFT);
                g.setClip(subXap, i, fc, subX);
            }
        } else {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (gameState.state == 29) {
                g.drawImage(dojoLogoBigImage, leftOffset - shiftX, headerHeight, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(dojoLogoImage, leftOffset - shiftX, footerHeight, Graphics.TOP | Graphics.LEFT);
            }
            textFont.drawString(g, header, screenWidth - 2 * inset, buttonHeight, Graphics.TOP | Graphics.RIGHT);
            // j is the line just below the title, where status messages appear; subXap receives
            // drawIconCount's return value and moves the message left by it.
            int j = buttonHeight + textFont.height;
            int subXap = 0;
            // States other than 19 and 20 draw the count above the menu panel in state 36 or above
            // topY in states 17 and 21; 19 and 20 put it above the centred list box.
            if (!((gameState.state == 20) || (gameState.state == 19))) {
                if (gameState.state == 36) {
                    subXap = drawIconCount(g, gameState.playerStats.y, screenWidth - inset, menuPanel.originY - 1, Graphics.BOTTOM | Graphics.RIGHT);
                } else if ((gameState.state == 21) || (gameState.state == 17)) {
                    subXap = drawIconCount(g, gameState.playerStats.y, screenWidth - inset, (topY) - 1, Graphics.BOTTOM | Graphics.RIGHT);
                }
            } else {
                int i = topY;
                int nBox = 0;
                if (labels2 != null) {
                    nBox = visibleRows < labels2.length ? visibleRows : labels2.length;
                } else {
                    nBox = visibleRows;
                }
                int boxHeight = lineHeight * nBox + lineGap * (nBox - 1) + innerPadding * 2;
                i = i + (this.boxHeight / 2 - boxHeight / 2);
                subXap = drawIconCount(g, gameState.playerStats.y, screenWidth - inset, i, Graphics.BOTTOM | Graphics.RIGHT);
                // When the count, measured upward from the box top by the taller of
                // backgroundImage and a hint line, starts below j - hintFont.height, the message
                // is not shifted.
                if (((i - ((backgroundImage.getHeight() > hintFont.height) ? backgroundImage.getHeight() : hintFont.height)) > (j - hintFont.height))) {
                    subXap = 0;
                }
            }
            // The first message runs three phases: slide up into the line from pendingSelection
            // pixels below, hold until messageDuration milliseconds after lastTick, then slide up
            // out over rowCount draws, after which it is removed and the next one, if any, starts
            // sliding in.
            if (history.size() > 0) {
                synchronized (history) {
                    // Each phase draws in a clip one hint line high at j, so with rowCount 20 a
                    // message starting 20 pixels below is hidden; countdowns advance only when no
                    // transition banner is running.
                    if (pendingSelection > 0) {
                        int subXapd = g.getClipX();
                        int i = g.getClipY();
                        int fc = g.getClipWidth();
                        int subX = g.getClipHeight();
                        g.setClip(clipInset, j, screenWidth, hintFont.height);
                        hintFont.drawString(g, (String) history.elementAt(0), screenWidth - 2 * inset - subXap, j + pendingSelection - (textOffset / 2), Graphics.TOP | Graphics.RIGHT);
                        g.setClip(subXapd, i, fc, subX);
                        if ((gameState.transition == null) || (!gameState.transition.active) || (gameState.transition.banner == null)) {
                            pendingSelection--;
                            if (pendingSelection == 0) {
                                lastTick = System.currentTimeMillis();
                            }
                        }
                    } else if (lastSelection > 0) {
                        int subXapd = g.getClipX();
                        int i = g.getClipY();
                        int fc = g.getClipWidth();
                        int subX = g.getClipHeight();
                        g.setClip(clipInset, j, screenWidth, hintFont.height);
                        hintFont.drawString(g, (String) history.elementAt(0), screenWidth - 2 * inset - subXap, j - (rowCount - lastSelection) - (textOffset / 2), Graphics.TOP | Graphics.RIGHT);
                        g.setClip(subXapd, i, fc, subX);
                        if ((gameState.transition == null) || (!gameState.transition.active) || (gameState.transition.banner == null)) {
                            lastSelection--;
                            if (lastSelection == 0) {
                                history.removeElementAt(0);
                                if (history.size() > 0) {
                                    pendingSelection = rowCount;
                                }
                            }
                        }
                    } else {
                        int subXapd = g.getClipX();
                        int i = g.getClipY();
                        int fc = g.getClipWidth();
                        int subX = g.getClipHeight();
                        g.setClip(clipInset, j, screenWidth, hintFont.height);
                        hintFont.drawString(g, (String) history.elementAt(0), screenWidth - 2 * inset - subXap, j - (textOffset / 2), Graphics.TOP | Graphics.RIGHT);
                        g.setClip(subXapd, i, fc, subX);
                        // Once the hold time passes, the exit slide starts from rowCount.
                        if (System.currentTimeMillis() > (lastTick + messageDuration)) {
                            lastSelection = rowCount;
                        }
                    }
                }
            } else if (gameState.state == 35) {
                hintFont.drawString(g, RankedPlayer.rankNames[gameState.playerStats.x], screenWidth - 2 * inset, j - (textOffset / 2), Graphics.TOP | Graphics.RIGHT);
            }
        }
        return;
    }
}
