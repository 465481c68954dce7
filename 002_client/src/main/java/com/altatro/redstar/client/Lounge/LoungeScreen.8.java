/*
 * Draws several lounge views onto a MIDP Graphics: a centred countdown box for a pending match, a
 * titled panel, the main list menu with an animated loading label, modal dialog bodies with a text
 * field and a two-choice marker, and a short particle effect. Drawing reads shared state from
 * gameState, the resources strings and the static fonts, and stacks each row by adding line
 * heights to a running y value. Particles go through a fixed ring buffer: spawnParticles writes
 * entries and drawParticles ages and draws them on each call, then drops the buffer once none are
 * live. Pointer presses are tested in a fixed order against a skip flag, disabled input, a popup,
 * the soft key bar and several overlay flags before the current view number picks a handler or a
 * gameState key method.
 */
package com.altatro.redstar.client.Lounge;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.extra.Renderable;
import com.altatro.redstar.client.ui.Frame;
import com.altatro.redstar.client.ui.TextFont;

// Lounge screen: drawing of the countdown box, menus, dialogs and particle effects,
// and routing of pointer input to the handler for the current view.
public final class LoungeScreen implements Renderable {

    /**
     * Source of the match, selection, loading and view state that the drawing and input code below
     * read and, for selection and fieldInitialized, write.
     */
    GameState gameState;
    LoungeResources resources;
    public static TextFont bodyFont;
    public static TextFont labelFont;
    public static TextFont iconFont;
    public static TextFont hintFont;
    public static TextFont hintFont2;
    int index;
    String[] labels2;
    String[] values;
    String[] descriptions2;
    String[] hints;
    String title;
    Image abilityIcon = null;
    Image image_corners = null;
    Image imageLeftArrow;
    Image imageQuit;
    Image imageBoxEnd;
    Image imageShowRoomTicket;
    Image imageBackground;
    Image imageArrow2;
    Image imageScoreBar;
    Image imageBoxLeft;
    Image imageBoxRight;
    Image imageBoxTop;
    Image imageBoxBottom;
    Image imageDisabled = null;
    /**
     * Horizontal strip of 22-pixel-wide flag cells; one cell is shown by clipping to it and
     * shifting the whole strip left by flagIndex * 22.
     */
    static Image iconStrip = null;
    Image imageBanner;
    Image[] frameImages = null;
    Image imageShade;
    Image overlayImage = null;
    static Image[] arrowImages;
    /**
     * Presses with y at or below this value are handled as soft key bar presses, or as popup
     * dismissals when a popup is shown at the bottom.
     */
    int softKeyTop;
    EditField editField = null;
    EditField hoverEntry = null;
    ScrollList emptyText = null;
    ScrollList menuPanel = null;
    ScrollList bottomPanel = null;
    Frame detailBox;
    Vector dialogItems = null;
    boolean compactMode = false;
    Vector cachedLines;
    boolean showBorder = false;
    boolean connected = false;
    long messageDuration = 5000L;
    int pendingSelection = 0;
    int lastSelection = 0;
    int rowCount = 20;
    int scrollOffset2 = 0;
    int focusIndex = 0;
    long lastRefreshTime = 0L;
    long countdownMillis = 5000L;
    boolean refreshPending = false;
    boolean hasMore = false;
    String errorText;
    Vector errorLines;
    Vector descLines;
    Frame infoBox;
    Image[] digigoodImages;
    static int[] colorTable;
    byte[] rawData;
    String[] descriptions;
    String[] footerLabels;
    String[] hintLabels;
    boolean busy = false;
    int focusedState = 2;
    /**
     * When this equals focusedState, presses go to routeLeftPress ahead of the view switch.
     */
    int currentFocus = baseMode;
    static int busy1 = 10;
    static int panelWidth = 234;
    static int columnCount = 3;
    static int boxLeft;
    static int topY;
    static int boxHeight;
    boolean inputDisabled = false;
    /**
     * Read modulo 10 to blink a line; it is not advanced in this code.
     */
    static int frameCounter = 0;
    int screenWidth;
    int screenHeight;
    int lineSpacing = 2;
    /**
     * Capacity of the particle ring buffer, i.e. the number of rows in gridValues; a sixth spawn
     * call on a full buffer starts overwriting the oldest entries.
     */
    int maxScroll = 50;
    /**
     * Number of drawn frames per particle after its delay; with 9 the frame divisor particleLife /
     * 4 is 2, so the animation frame advances every two calls.
     */
    int particleLife = 9;
    /**
     * Particle rows of {x, y, image variant, start delay, remaining life}; null whenever no
     * particle is live.
     */
    int[][] gridValues;
    /**
     * Next row addParticle writes; wraps to 0 at maxScroll.
     */
    int particleHead = 0;
    /**
     * Three image strips indexed by particle variant; spawnParticles only produces variants 0 and
     * 1.
     */
    private Image[] particleImages = new Image[3];
    Random random = new Random();
    Vector itemsB;
    ScrollList buttonList;
    boolean busy3 = false;
    boolean leftSoftKey = false;
    boolean buyFlag = false;
    boolean middleSoftKey = false;
    boolean pointerDragged = false;
    /**
     * Lets one press be swallowed; it is only consumed when gameState.request(view) returns true.
     */
    boolean skipNextPress = false;

    /**
     * Centres the match box, then draws the heading, the opponent name, an optional flag and
     * country, and below that exactly one state block: ended, waiting for the other side,
     * accept/decline choice, or starting. yPos moves down after each row, with separator lines
     * drawn between the sections.
     */
    private void drawCountdownInfo(Graphics graphics) {

        // Draw the box.
        gameState.match.box.paint(graphics, (screenWidth / 2) - (gameState.match.box.width / 2),
                (screenHeight / 2) - (gameState.match.box.height / 2));

        // Draw the heading.
        int xPos = gameState.match.box.innerX + 2;
        int yPos = gameState.match.box.innerY;
        yPos += lineSpacing;
        // titleMode 0 picks matchTitle; any other value picks matchTitleAlt. The chosen heading is
        // reused in the ended and starting messages.
        String heading = (gameState.match.titleMode == 0) ? resources.matchTitle : resources.matchTitleAlt;
        labelFont.paint(graphics, heading, screenWidth / 2,
                gameState.match.box.titleY + (gameState.match.box.titleHeight / 2), 3);
        graphics.setColor(gameState.match.box.color(5));
        graphics.drawLine(gameState.match.box.innerX, yPos,
                gameState.match.box.innerX + gameState.match.box.innerWidth, yPos);
        yPos += lineSpacing + 1;
        String sText = gameState.match.profile.name;
        bodyFont.paint(graphics, sText, screenWidth / 2, yPos, 17);
        yPos += bodyFont.height;

        // Draw the country flag and name.
        int textWidth = 0;
        int checkWidth = 0;
        boolean spaceUsed = false;
        // A flagIndex of -1 means no flag, otherwise the flag reserves a 22-pixel cell before the
        // country name.
        if (gameState.match.profile.flagIndex != -1) {
            spaceUsed = true;
            checkWidth = 22;
        }
        // A countryCode of 32 is treated as no country; otherwise the name gets a leading space
        // and is measured for centring.
        if (gameState.match.profile.countryCode != 32) {
            spaceUsed = true;
            String countryName = gameState.countryName(gameState.match.profile.countryCode);
            countryName = " " + countryName;
            textWidth = hintFont.stringWidth(countryName);
        }
        // Flag and name are centred as one unit: a 22-pixel flag plus a 58-pixel name gives 80, so
        // the flag starts at screenWidth / 2 - 40 and the name at screenWidth / 2 - 18.
        textWidth += checkWidth;
        if (gameState.match.profile.flagIndex != -1) {
            // Clips to one 22x16 flag cell so only the selected flag of the strip shows.
            graphics.setClip((screenWidth / 2) - (textWidth / 2), yPos, 22, 16);
            graphics.drawImage(iconStrip, ((screenWidth / 2) - (textWidth / 2)) -
                    (gameState.match.profile.flagIndex * 22), yPos, Graphics.LEFT | Graphics.TOP);
            // Restores the full-screen clip; without it every later row would be clipped to the
            // flag cell.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            spaceUsed = true;
        }
        if (gameState.match.profile.countryCode != 32) {
            spaceUsed = true;
            hintFont.paint(graphics, " " + gameState.countryName(gameState.match.profile.countryCode),
                    (screenWidth / 2) - (textWidth / 2) + checkWidth, yPos + 8, 6);
        }
        if (spaceUsed) {
            // Advances 16 pixels when the hint font is shorter than 16, else 8 plus half the font
            // height; a 20-pixel font gives 18.
            yPos += 16 > hintFont.height ? 16 : 8 + hintFont.height / 2;
        }
        yPos += lineSpacing;
        graphics.setColor(gameState.match.box.color(5));
        graphics.drawLine(gameState.match.box.innerX, yPos,
                gameState.match.box.innerX + gameState.match.box.innerWidth, yPos);
        yPos += lineSpacing + 1;

        // Draw the information text within the box.
        if (gameState.match.ended) {
            yPos += hintFont.height;
            sText = resources.endedText;
            if (gameState.match.cancelled) {
                sText = new StringBuffer().append(heading).append(" ").append(resources.cancelledText).toString();
            } else if (gameState.match.rejected) {
                sText = new StringBuffer().append(heading).append(" ").append(resources.rejectedText).toString();
            }
            hintFont.paint(graphics, sText, xPos, yPos, 20);
            yPos += hintFont.height * 2;
            hintFont.paint(graphics, resources.continueHint, xPos, yPos, 20);
            return;
        }
        // Seconds left until the match starts.
        long time = (gameState.match.startTime + gameState.match.waitTime - System.currentTimeMillis()) / 1000L;
        String ti = String.valueOf(time);
        // A requested match still waiting for acceptance shows the waiting text, the countdown and
        // the continue hint; once accepted it falls through to the starting text.
        if (gameState.match.requested) {
            if ((!gameState.match.accepted)) {
                sText = resources.waitingText;
                hintFont.paint(graphics, sText, xPos, yPos, 20);
                yPos += hintFont.height;
                sText = ti + " " + resources.secondsText;
                hintFont.paint(graphics, sText, xPos, yPos, 20);
                yPos += hintFont.height * 2;
                sText = resources.continueHint;
                hintFont.paint(graphics, sText, xPos, yPos, 20);
                return;
            }
        } else {
            // An unrequested, unaccepted match offers accept and decline, with the marker on the
            // row whose index equals match.choice.
            if (!gameState.match.accepted) {
                sText = ti + " " + resources.secondsText;
                hintFont.paint(graphics, sText, xPos, yPos, 20);
                yPos += hintFont.height * 2;
                int selX;
                if (gameState.match.choice == 0) {
                    // The return value of paintChar is used as the label offset just like
                    // charWidth in the other branch, so both labels line up whether or not the
                    // marker is drawn.
                    selX = iconFont.paintChar(graphics, '\u001F', xPos,
                            yPos + (hintFont.height / 2 - iconFont.height / 2));
                } else {
                    selX = iconFont.charWidth('\u001F');
                }
                hintFont.paint(graphics, resources.acceptLabel, xPos + selX, yPos, 20);
                yPos += hintFont.height;

                if (gameState.match.choice == 1) {
                    selX = iconFont.paintChar(graphics, '\u001F', xPos,
                            yPos + (hintFont.height / 2 - iconFont.height / 2));
                } else {
                    selX = iconFont.charWidth('\u001F');
                }
                hintFont.paint(graphics, resources.declineLabel, xPos + selX, yPos, 20);
                return;
            }
        }
        // Reached only once the match is accepted, whether or not it was requested.
        sText = heading + " " + resources.startingText;
        hintFont.paint(graphics, sText, xPos, yPos, 20);
        yPos += hintFont.height;
        // Blinking line.
        if ((frameCounter % 10) > 4) {
            sText = resources.waitText;
            hintFont.paint(graphics, sText, xPos, yPos, 20);
        }
    }

    /**
     * Draws the title header and a rounded outline from boxLeft to screenWidth - boxLeft starting
     * at topY, then lets hintFont draw its content; the menu soft label is only added when neither
     * the busy3 overlay nor the match dialog is open.
     */
    private void paintTitledPanel(Graphics graphics) {
        drawHeader(graphics, title);
        int py = topY;
        int px = boxLeft;
        graphics.setColor(12303291);
        graphics.drawRoundRect(px, py, screenWidth - (boxLeft * 2), boxHeight, 6, 6);
        hintFont.drawContent(graphics);

        if (!busy3 && !gameState.match.dialogOpen) {
            paintHeader(graphics, resources.menuLabel, null, null);
        }
    }

    /**
     * Draws the list screen: header, bottomPanel rows, then either an animated loading label or a
     * wrapped empty-list message, then the soft labels and, in compactMode, the dialog on top.
     */
    private void drawMainMenu(Graphics graphics) {
        String t1 = resources.menuTitle;
        if (showBorder) {
            t1 = resources.menuTitleAlt;
        }
        drawHeader(graphics, t1);

        this.bottomPanel.paint(graphics, 13322569, 8464424, 12676415, true);
        if (gameState.loading) {
            String text = resources.loadingText;
            // Width is measured before the dots are appended, so the label keeps its start x while
            // the dots grow.
            int textW = bodyFont.stringWidth(text);
            // tick % 40 gives no dots for 0 to 10, one for 11 to 20, two for 21 to 30 and three
            // for 31 to 39.
            if (GameState.tick % 40 > 10) {
                text += ".";
            }
            if (GameState.tick % 40 > 20) {
                text += ".";
            }
            if (GameState.tick % 40 > 30) {
                text += ".";
            }
            bodyFont.paint(graphics, text, screenWidth / 2 - textW / 2, screenHeight / 2, 6);
        } else {
            if (bottomPanel.items.size() == 0) {
                // The empty-list text is wrapped once and cached in cachedLines for later frames.
                if (cachedLines == null) {
                    cachedLines = hintFont.wrap(resources.emptyListText, bottomPanel.width - bottomPanel.margin);
                }
                int y = bottomPanel.top;
                y += bodyFont.height;
                hintFont.paintLines(graphics, cachedLines, bottomPanel.left + bottomPanel.margin / 2, y, 20);
            }
        }
        String buttonName1 = null;
        String buttonName2 = null;
        String buttonName3 = null;

        // Select appears only when the list has items; menu and options only when no busy3 overlay
        // or match dialog is open, and options also not when restricted.
        if (bottomPanel.items.size() > 0) {
            buttonName1 = resources.selectLabel;
        }
        if (!busy3 && !gameState.match.dialogOpen) {
            buttonName2 = resources.menuLabel;
            if (!gameState.restricted) {
                buttonName3 = resources.optionsLabel;
            }
        }
        paintHeader(graphics, buttonName2, buttonName1, buttonName3);
        // Drawn last so the dialog box covers the list and the soft labels.
        if (compactMode) {
            drawDialogBody(graphics);
        }
    }

    /**
     * Draws the modal dialog in detailBox. It shows an animated loading or connecting text when
     * gameState.loading or connected is set, a confirm/cancel choice when dialogItems is set, and
     * otherwise a title, prompt, text field and submit/cancel choice.
     */
    private void drawDialogBody(Graphics graphics) {
        int i = 0;
        detailBox.paint(graphics, screenWidth / 2 - detailBox.width / 2, screenHeight / 2 - detailBox.height / 2);
        // The first row starts half a field height below the box's inner top.
        i = detailBox.innerY + hoverEntry.height / 2;
        int px = detailBox.innerX + 10;
        int w = iconFont.charWidth('\u001f');

        if (gameState.loading || connected) {
            String text = resources.loadingText;
            Vector ih = new Vector();
            if (connected) {
                ih = bodyFont.wrap(resources.connectingText, detailBox.innerWidth);
                bodyFont.paintLines(graphics, ih, (detailBox.innerX + detailBox.innerWidth / 2), i, 17);
                text = resources.waitText;
            }
            // Moves down one body line plus one line per wrapped connecting line; when only
            // loading, ih stays empty and the move is a single line.
            i += bodyFont.height * (1 + ih.size());
            int textW = hintFont.stringWidth(text);
            if (GameState.tick % 40 > 10) {
                text += ".";
            }
            if (GameState.tick % 40 > 20) {
                text += ".";
            }
            if (GameState.tick % 40 > 30) {
                text += ".";
            }
            hintFont.paint(graphics, text, detailBox.innerX + detailBox.innerWidth / 2 - textW / 2, i, 20);

        } else {
            if (dialogItems != null) {
                bodyFont.paintLines(graphics, dialogItems, screenWidth / 2, i, 17);
                i += bodyFont.height * dialogItems.size();

                // selection 0 marks the first option and 1 the second; the marker is centred on
                // the body line by halving both heights with >> 1.
                if (gameState.selection == 0) {
                    iconFont.paintChar(graphics, '\u001f', px, i + (bodyFont.height >> 1) - (iconFont.height >> 1));
                }
                bodyFont.paint(graphics, resources.confirmLabel, px + w, i, 20);
                i += bodyFont.height;
                if (gameState.selection == 1) {
                    iconFont.paintChar(graphics, '\u001f', px, i + (bodyFont.height >> 1) - (iconFont.height >> 1));
                }
                bodyFont.paint(graphics, resources.cancelLabel, px + w, i, 20);

            } else {
                if (connected) {
                    bodyFont.paint(graphics, resources.connectingText, screenWidth / 2, i, 17);
                    i += bodyFont.height;
                    if (gameState.selection == 0) {
                        iconFont.paintChar(graphics, '\u001f', px, i + (bodyFont.height >> 1) - (iconFont.height >> 1));
                    }
                    bodyFont.paint(graphics, resources.okLabel, px + w, i, 20);
                } else {
                    bodyFont.paint(graphics, resources.dialogTitle, screenWidth / 2, i, 17);
                    i += bodyFont.height;
                    bodyFont.paint(graphics, resources.dialogPrompt, screenWidth / 2, i, 17);
                    i += bodyFont.height;
                    // The field is laid out from gameState.inputText only on the first frame after
                    // fieldInitialized is cleared; later frames just paint it, so edits in the
                    // field are not reset each frame.
                    if (!gameState.fieldInitialized) {
                        hoverEntry.layout(screenWidth / 2, i + hoverEntry.height / 2, detailBox.innerWidth - 10,
                                gameState.inputText, true);
                        gameState.fieldInitialized = true;
                    }
                    hoverEntry.paint(graphics, true);
                    // Leaves two field heights of space for the field before the choice rows.
                    i += 2 * hoverEntry.height;
                    if (gameState.selection == 0) {
                        iconFont.paintChar(graphics, '\u001f', px, i + (bodyFont.height >> 1) - (iconFont.height >> 1));
                    }
                    bodyFont.paint(graphics, resources.submitLabel, px + w, i, 20);
                    i += bodyFont.height;
                    if (gameState.selection == 1) {
                        iconFont.paintChar(graphics, '\u001f', px, i + (bodyFont.height >> 1) - (iconFont.height >> 1));
                    }
                    bodyFont.paint(graphics, resources.cancelLabel, px + w, i, 20);
                }
            }
        }
    }

    /**
     * Same centred box and text-field layout as the dialog body, with the wrapped listMenuText
     * (cached in itemsB after the first call) above the field and OK/Cancel below it.
     */
    private void drawListMenu(Graphics graphics) {
        int i = 0;
        detailBox.paint(graphics, screenWidth / 2 - detailBox.width / 2, screenHeight / 2 - detailBox.height / 2);
        i = detailBox.innerY + hoverEntry.height / 2;
        int px = detailBox.innerX + 10;
        int w = iconFont.charWidth('\u001f');
        if (itemsB == null) {
            itemsB = hintFont.wrap(resources.listMenuText, detailBox.innerWidth);
        }
        hintFont.paintLines(graphics, itemsB, screenWidth / 2, i, 17);
        // The field starts below all wrapped text lines.
        i += hintFont.height * itemsB.size();

        // Laid out once per fieldInitialized cycle, as in drawDialogBody, so the field keeps its
        // text between frames.
        if (!gameState.fieldInitialized) {
            hoverEntry.layout(screenWidth / 2, i + hoverEntry.height / 2, detailBox.innerWidth - 10,
                    gameState.inputText, true);
            gameState.fieldInitialized = true;
        }
        hoverEntry.paint(graphics, true);
        i += 2 * hoverEntry.height;
        if (gameState.selection == 0) {
            iconFont.paintChar(graphics, '\u001f', px, i + (bodyFont.height >> 1) - (iconFont.height >> 1));
        }
        bodyFont.paint(graphics, resources.okLabel, px + w, i, 20);
        i += bodyFont.height;
        if (gameState.selection == 1) {
            iconFont.paintChar(graphics, '\u001f', px, i + (bodyFont.height >> 1) - (iconFont.height >> 1));
        }
        bodyFont.paint(graphics, resources.cancelLabel, px + w, i, 20);
    }

    // Stores a particle in the ring buffer: position, image variant, start delay and remaining life.
    private void addParticle(int x, int y, int direction, int count) {
        // The buffer is created on first use and set back to null by drawParticles when it
        // empties.
        if (gridValues == null) {
            gridValues = new int[maxScroll][5];
        }

        gridValues[particleHead][0] = x;
        gridValues[particleHead][1] = y;
        gridValues[particleHead][2] = direction;
        gridValues[particleHead][3] = count;
        gridValues[particleHead][4] = particleLife;
        // Wrapping lets new particles overwrite the oldest rows instead of growing the buffer.
        particleHead++;
        if (particleHead == maxScroll) {
            particleHead = 0;
        }
    }

    /**
     * Ages and draws every live particle once per call: a row first counts its delay down without
     * drawing, then loses one life per call and is drawn. The caller's clip is saved because
     * drawParticle changes it.
     */
    private void drawParticles(Graphics graphics) {
        int idx = 0;
        int particleCount = 0;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (gridValues != null) {
            for (idx = 0; idx < maxScroll; idx++) {
                // Counted before the decrement, so a particle drawn for the last time still keeps
                // the buffer alive until the next call.
                if (gridValues[idx][4] > 0) {
                    particleCount++;
                    if (gridValues[idx][3] > 0) {
                        gridValues[idx][3]--;
                    } else {
                        gridValues[idx][4]--;
                        drawParticle(graphics, gridValues[idx][0], gridValues[idx][1],
                                3 - gridValues[idx][4] / (particleLife / 4), gridValues[idx][2]);
                    }
                }

            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // With no live rows the array is dropped and the next addParticle creates a new one.
        if (particleCount == 0) {
            gridValues = null;
        }

    }

    /**
     * Adds five particles around (x, y). Java's % keeps the sign of the dividend, so each offset
     * lies between -(direction - 1) and direction - 1; x 100 with direction 8 gives 93 to 107. A
     * direction of 0 throws ArithmeticException. Each delay is alt plus 0 to 9.
     */
    final void spawnParticles(int x, int y, int alt, int direction) {
        for (int i = 0; i < 5; ++i) {
            addParticle(x + random.nextInt() % direction, y + random.nextInt() % direction,
                    Math.abs(random.nextInt() % 2), alt + Math.abs(random.nextInt() % 10));
        }
    }

    private void drawParticle(Graphics graphics, int x, int y, int frame, int direction) {
        // Random one-pixel jitter on each draw makes the particle shimmer.
        x = x + random.nextInt() % 2;
        y = y + random.nextInt() % 2;
        // Shifting by 11 centres the 22x22 cell on the particle point.
        x -= 11;
        y -= 11;
        // Frames 0 and 1 show a full 22-pixel cell at frame * 22 in the strip; frames 2 and 3 use
        // a 19-pixel clip moved 2 right and 1 up, with the strip shifted one more pixel left.
        if (frame == 0 || frame == 1) {
            graphics.setClip(x, y, 22, 22);
            graphics.drawImage(particleImages[direction], x - (frame * 22), y, Graphics.LEFT | Graphics.TOP);
        } else {
            x += 2;
            y -= 1;
            graphics.setClip(x, y, 19, 22);
            graphics.drawImage(particleImages[direction], x - (frame * 22) - 1, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    // Recolours the image with the given colour, keeping the alpha of each source pixel.
    private Image tintImage(Image src, int color) {
        Image dst = null;
        int imgWidth = src.getWidth();
        int imgHeight = src.getHeight();
        int imgSize = imgWidth * imgHeight;
        // Mask that isolates the alpha byte of each ARGB pixel.
        int origAlpha = 0xff000000;
        int imgRGB[] = new int[imgSize];
        try {
            src.getRGB(imgRGB, 0, imgWidth, 0, 0, imgWidth, imgHeight);
            for (int i = 0; i < imgSize; i++) {
                int alpha = origAlpha & imgRGB[i];
                // The source alpha is kept in the top byte; the inverted alpha is put into the top
                // byte of the colour before GameState.combine is applied.
                imgRGB[i] = alpha | GameState.combine(((255 - (alpha >> 24)) << 24) | color, 0xffffff);
            }
            dst = Image.createRGBImage(imgRGB, imgWidth, imgHeight, true);
        } catch (Exception e) {
        }
        // Asks for a collection after the full-image pixel array goes out of use.
        System.gc();
        return dst;
    }


    /**
     * Handles one press. Checks run in this order and the first match consumes the press: skip
     * flag, disabled input, popup, soft key bar, busy, match dialog, busy3, focus, hasMore, then
     * the view switch. Any Throwable is caught and the press is dropped.
     */
    public final synchronized void onPointerPressed(int px, int py) {
        try {
            this.pointerDragged = false;
            if (gameState.request(gameState.view) && this.skipNextPress) {
                this.skipNextPress = false;
                return;
            }
            if (this.inputDisabled) {
                return;
            }
            // A popup shown at the top takes presses at or above its frame bottom, one shown at
            // the bottom takes presses on the soft key bar; either sends key 35 while the popup is
            // unlocked and has content.
            if (gameState.popup != null && (gameState.popup.shownAtBottom || gameState.popup.shownAtTop)
                    && (!gameState.locked && gameState.popup.content != null)
                    && ((gameState.popup.shownAtTop && py <= gameState.popup.frame.bottom)
                            || (py >= softKeyTop && gameState.popup.shownAtBottom))) {
                gameState.onKey(35, 35);
                return;
            }
            // Presses on the soft key bar act as the matching key.
            if (py >= softKeyTop) {
                if (px <= screenWidth / 3 && leftSoftKey) {
                    gameState.onKey(-6, 9);
                    return;
                } else {
                    if (px >= 2 * screenWidth / 3 && buyFlag) {
                        gameState.onKey(-7, 10);
                        return;
                    } else {
                        if (middleSoftKey) {
                            gameState.onKey(-5, 8);
                            return;
                        }
                    }
                }
            } else if (busy) {
                routeRowPress(px, py);
                return;
            } else if (gameState.match.dialogOpen) {
                hitTestRowsRelease(px, py);
                return;
            } else if (busy3) {
                routeMiddlePress(px, py);
                return;
            } else if (currentFocus == focusedState) {
                routeLeftPress(px, py);
                return;
            } else if (hasMore) {
                handleSlotTap(px, py);
                return;
            }

            // List views hit-test their rows and, on a hit, send the same key pair to the view's
            // own key method; views 16, 21, 23 and any unlisted view ignore presses.
            switch (gameState.view) {
                case 1:
                case 3:
                case 19:
                case 34:
                case 35:
                    if (hitTestRows(px, py)) {
                        gameState.keyMessage(-5, 8);
                    } else {
                        return;
                    }
                    break;
                case 2:
                    handleOverlayTap(px, py);
                    break;
                case 4:
                    handleFieldTap(px, py);
                    break;
                case 5:
                    handleActionButtonTap(px, py);
                    break;
                case 6:
                    if (hitTestRows(px, py)) {
                        gameState.keyConfirm(-5, 8);
                    } else {
                        return;
                    }
                    break;
                case 8:
                    handlePopupPress(px, py);
                    break;
                case 9:
                    handleOptionsTap(px, py);
                    break;
                case 10:
                case 11:
                    if (hitTestRows(px, py)) {
                        gameState.keyNotice(-5, 8);
                    } else {
                        return;
                    }
                    break;
                case 12:
                    handleButtonTap(px, py);
                    break;
                case 13:
                    if (hitTestRows(px, py)) {
                        gameState.keyInfo(-5, 8);
                    } else {
                        return;
                    }
                    break;
                case 14:
                    handleSummaryTap(px, py);
                    break;
                case 15:
                    handleSideButtonTap(px, py);
                    break;
                case 16:
                case 21:
                case 23:
                    break;
                case 17:
                    handleTopButtonTap(px, py);
                    break;
                case 20:
                    handleRowTap(px, py);
                    break;
                case 22:
                    if (hitTestRows(px, py)) {
                        gameState.keyResult(-5, 8);
                    } else {
                        return;
                    }
                    break;
                case 24:
                    if (hitTestRows(px, py)) {
                        gameState.keyAlert(-5, 8);
                    } else {
                        return;
                    }
                    break;
                case 25:
                    // View 25 switches mode only when the session reports ready; otherwise the
                    // press does nothing.
                    if (gameState.session.isReady()) {
                        gameState.changeMode((byte) 3);
                    }
                    return;
                case 26:
                    bodyFont.pointerPressed(px, py);
                    break;
                case 28:
                    if (hitTestRows(px, py)) {
                        gameState.keyPrompt(-5, 8);
                    } else {
                        return;
                    }
                    break;
                case 29:
                    handleGridTap(px, py);
                    break;
                case 30:
                    handleRowRelease(px, py);
                    break;
                case 31:
                    handleEntryTap(px, py);
                    break;
                case 36:
                    handleListScroll(px, py);
                    break;
                case 37:
                    handleNameFieldTap(px, py);
                    break;
                case 38:
                    handleDetailFieldTap(px, py);
                    break;
                default:
            }
        } catch (Throwable t) {
        }
    }

    // Tapping the entry at either end of the list loads the next or previous page.
    private void handleListScroll(int x, int y) {
        if (emptyText.pointerPressed(x, y)) {
            // Paging needs the tapped edge row to be an ItemEntry; with pageStart 20 and pageSize
            // 10, the last row requests 30 and the first row requests 10.
            if ((emptyText.selected >= emptyText.items.size() - 1)
                    && (emptyText.items.elementAt(emptyText.selected) instanceof ItemEntry)) {
                gameState.request(gameState.pageStart + gameState.pageSize);
            } else if (emptyText.selected == 0
                    && (emptyText.items.elementAt(emptyText.selected) instanceof ItemEntry)) {
                gameState.request(gameState.pageStart - gameState.pageSize);
            }
        }
    }

    /**
     * The first tap only clears a shown error. Otherwise it rebuilds the detail layout to find the
     * two choice rows and sends keyDetail with selection 0 or 1 for a hit.
     */
    private void handleSlotTap(int x, int y) {
        if (errorText != null) {
            errorText = null;
            errorLines = null;
            hasMore = false;
            return;
        }
        if (!gameState.loading) {
            int top = infoBox.innerY;
            int skip = 0;
            // A label and value too wide for the box take two label lines, otherwise one, matching
            // how the detail box stacks its rows.
            if (labelFont.stringWidth(labels2[gameState.selectedIndex] + " " + values[gameState.selectedIndex])
                    >= infoBox.width - infoBox.padding) {
                top += 2 * labelFont.height;
                skip = 2 * labelFont.height;
            } else {
                top += labelFont.height;
                skip = labelFont.height;
            }
            top += 2 * hintFont.height;
            skip += 2 * hintFont.height;
            int w2 = iconFont.charWidth('\u001f');
            // Rounds the description area down to whole hint lines: inner height 200, body height
            // 14 and skip 40 give 132 / 12 = 11 lines, or 132 pixels.
            int height = (infoBox.innerHeight - (bodyFont.height * 2 + skip)) / hintFont.height * hintFont.height;
            // A short description shrinks the area to its lines plus one; five lines at 12 pixels
            // give 72 instead of 132.
            if (descLines.size() * hintFont.height <= height) {
                height = (descLines.size() + 1) * hintFont.height;
            }
            int py = top + height;
            int px = (screenWidth / 2) - ((bodyFont.stringWidth(resources.cancelLabel) + iconFont.charWidth('\u001f')) / 2);
            // Both rows use the same horizontal span, starting after the marker width; only y
            // separates them.
            if (x <= px + w2 + bodyFont.stringWidth(resources.backLabel) && x >= px + w2 && y >= py
                    && y <= py + bodyFont.height) {
                gameState.selection = 0;
                gameState.keyDetail(-5, 8);
            }
            py += bodyFont.height;
            if (x <= px + w2 + bodyFont.stringWidth(resources.backLabel) && x >= px + w2 && y >= py
                    && y <= py + bodyFont.height) {
                gameState.selection = 1;
                gameState.keyDetail(-5, 8);
            }
        }
    }

    /**
     * keyList is sent only when buttonList reports that the press hit an item.
     */
    private void handleButtonTap(int x, int y) {
        if (buttonList.pointerPressed(x, y)) {
            gameState.keyList(-5, 8);
        }
    }

    /**
     * Drags and releases are forwarded to buttonList without sending any key event.
     */
    private void handleButtonDrag(int x, int y) {
        buttonList.pointerDragged(x, y);
    }

    private void handleButtonRelease(int x, int y) {
        buttonList.pointerReleased(x, y);
    }
}
