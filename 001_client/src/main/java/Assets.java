import java.util.Random;

import com.altatro.redstar.client.extra.ImageFilter;
import com.altatro.redstar.client.extra.PixelFilter;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What is drawn over the game and the dialogs: the dialog frame, the short-lived effects (marks,
 * bursts, flashes, sparks, letters, fireworks) that RubiksCanvas draws over every game frame, the
 * disconnect overlay, and the fonts and images these use. Everything is static.
 */
final class Assets {

    /** The built dialog frame, or null. */
    static Image frame;
    private static boolean frameOpening;
    private static long frameShownAt;

    static Image titleImage;
    /** The cube sheet lightened, for cells that are about to clear. Rebuilt by update when null. */
    static Image blockSheet;
    private static Image[] effectImages = new Image[10];

    static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    /** Frame counts (50 ms each) of a burst: it grows until the first, holds until the second
     * and fades until the third, when it ends. */
    static int[] thresholds = {10, 20, 30};

    /** Colours of the cube values: blank, red, green, blue, yellow, white, rain, bomb, star,
     * moonwalk. */
    private static final int[] PALETTE = {0x000000, 0xFF2020, 0x20D020, 0x3060FF, 0xFFE020,
        0xFFFFFF, 0x40C0FF, 0xFF8000, 0xFF40FF, 0xC0C0C0};

    private static final int FRAME_OPEN_MS = 200;
    private static final int OVERLAY_MS = 1500;
    private static final int MAX_EFFECTS = 96;

    private static final byte MARK = 0, CELL = 1, BURST = 2, FLASH = 3, SPARK = 4, COLUMN = 5,
        BLOCK = 6, GLYPH = 7, IMAGE = 8;

    // One slot an effect; count is the number in use.
    private static int count;
    private static byte[] kind = new byte[MAX_EFFECTS];
    private static int[] ex = new int[MAX_EFFECTS];
    private static int[] ey = new int[MAX_EFFECTS];
    private static int[] ew = new int[MAX_EFFECTS];
    private static int[] eh = new int[MAX_EFFECTS];
    private static int[] color = new int[MAX_EFFECTS];
    private static long[] start = new long[MAX_EFFECTS];
    private static int[] life = new int[MAX_EFFECTS];
    private static Image[] image = new Image[MAX_EFFECTS];

    private static boolean overlayActive;
    private static long overlayStart;

    private static Random rnd = new Random();

    private Assets() {
    }

    // ---- dialog frame ----

    /**
     * Builds the frame: a black box width x height with a two-pixel light border. With animate
     * it opens from its middle over FRAME_OPEN_MS, and isAnimating is true until it is open.
     */
    static void showFrame(int width, int height, boolean animate) {
        frame = Image.createImage(width, height);
        Graphics g = frame.getGraphics();
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xC0C0C0);
        g.drawRect(0, 0, width - 1, height - 1);
        g.setColor(0x808080);
        g.drawRect(1, 1, width - 3, height - 3);
        frameOpening = animate;
        frameShownAt = System.currentTimeMillis();
    }

    /** Draws the frame centred on x with its top at y. */
    static void drawFrame(Graphics g, int x, int y) {
        if (frame == null) {
            return;
        }
        int h = frame.getHeight();
        if (frameOpening) {
            long t = System.currentTimeMillis() - frameShownAt;
            if (t >= FRAME_OPEN_MS) {
                frameOpening = false;
            } else {
                h = (int) (h * t / FRAME_OPEN_MS);
            }
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int top = y + ((frame.getHeight() - h) >> 1);
        g.clipRect(x - (frame.getWidth() >> 1), top, frame.getWidth(), h);
        g.drawImage(frame, x, y, Graphics.TOP | Graphics.HCENTER);
        g.setClip(cx, cy, cw, ch);
    }

    static int getFrameHeight() {
        return frame == null ? 0 : frame.getHeight();
    }

    static void clearFrame() {
        frame = null;
        frameOpening = false;
    }

    /** True when no frame is built, so the caller has to build one before drawing it. */
    static boolean isBoxDirty() {
        return frame == null;
    }

    /** True while the frame is still opening. */
    static boolean isAnimating() {
        return frame != null && frameOpening;
    }

    // ---- effects ----

    private static int add(byte k, int x, int y, int w, int h, int c, long delay, int ms) {
        if (count == MAX_EFFECTS) {
            // The oldest effect makes room.
            remove(0);
        }
        int i = count++;
        kind[i] = k;
        ex[i] = x;
        ey[i] = y;
        ew[i] = w;
        eh[i] = h;
        color[i] = c;
        start[i] = System.currentTimeMillis() + delay;
        life[i] = ms;
        image[i] = null;
        return i;
    }

    private static void remove(int i) {
        count--;
        for (int j = i; j < count; j++) {
            kind[j] = kind[j + 1];
            ex[j] = ex[j + 1];
            ey[j] = ey[j + 1];
            ew[j] = ew[j + 1];
            eh[j] = eh[j + 1];
            color[j] = color[j + 1];
            start[j] = start[j + 1];
            life[j] = life[j + 1];
            image[j] = image[j + 1];
        }
        image[count] = null;
    }

    /** A white square outline on the cell whose top left corner is x, y. */
    static void showMark(int x, int y, long delay) {
        add(MARK, x, y, Game.cellSize2, Game.cellSize2, 0xFFFFFF, delay, 300);
    }

    /** Sparks in the colour of cube value around the cell centre x, y. */
    static void showEffect(int x, int y, long delay, byte value) {
        add(CELL, x, y, Game.cellSize2, 0, paletteColor(value), delay, 400);
    }

    /** A white ring that grows from the cell centre x, y. */
    static void showBurst(int x, int y, long delay) {
        add(BURST, x, y, Game.cellSize2, 0, 0xFFFFFF, delay, thresholds[2] * 50);
    }

    /** Flashes the rectangle x, y, w, h white, times times, 50 ms on and 50 ms off. */
    static void spawnEffect(int x, int y, int w, int h, long delay, int times) {
        add(FLASH, x, y, w, h, 0xFFFFFF, delay, times * 100);
    }

    /** number sparks fly out of x, y. */
    static void spawnEffect(int x, int y, long delay, int number) {
        add(SPARK, x, y, scale(20), number, 0xFFE020, delay, 600);
    }

    /** A firework: sparks in palette colour c fly out of x, y. */
    static void spawnFirework(int x, int y, long delay, int c) {
        add(SPARK, x, y, scale(30), 12, paletteColor(c), delay, 800);
    }

    /** A ring in colour c that grows to radius 15 round x, y, after delay ms. */
    static void drawColumn(int x, int y, int delay, int c) {
        add(COLUMN, x, y, 15, 0, c, delay, 400);
    }

    /** A small block in colour c at x, y, after delay ms. */
    static void drawBlock(int x, int y, int delay, int c) {
        add(BLOCK, x, y, 6, 6, c, delay, 500);
    }

    /** Letter ch pops up at x, y after delay ms and stays a second. */
    static void drawGlyph(int x, int y, int delay, char ch) {
        add(GLYPH, x, y, ch, 0, 0xFFFFFF, delay, 1000);
    }

    /** Shows img at x, y for a moment. */
    static void drawEffect(int x, int y, long delay, Image img) {
        image[add(IMAGE, x, y, 1, 0, 0, delay, 300)] = img;
    }

    /** Shows img at x, y three times, with gaps between. */
    static void drawEffectRepeat(int x, int y, long delay, Image img) {
        image[add(IMAGE, x, y, 5, 0, 0, delay, 900)] = img;
    }

    /** A 4 x 4 square in palette colour index, built once. */
    static Image getEffectImage(int index) {
        if (effectImages[index] == null) {
            effectImages[index] = ImageUtils.createFilledImage(0xFF000000 | paletteColor(index),
                (short) 4, (short) 4, true);
        }
        return effectImages[index];
    }

    /** Draws cube value from sheet into the cell whose top left corner is x, y. */
    static void drawBlock(Graphics g, int x, int y, Image sheet, byte value) {
        int cs = Game.cellSize2;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setClip(x, y, cs, cs);
        g.drawImage(sheet, x - ((value & ~0x20) - 1) * cs, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    static int paletteColor(int index) {
        return index >= 0 && index < PALETTE.length ? PALETTE[index] : 0xFFFFFF;
    }

    /** The board rose a pixel: effects on cells move up with it. */
    static void onRise() {
        for (int i = 0; i < count; i++) {
            if (kind[i] <= BURST) {
                ey[i]--;
            }
        }
    }

    /** True while any effect has not ended. */
    static boolean isActive() {
        return count > 0;
    }

    static void clearEffects() {
        while (count > 0) {
            remove(count - 1);
        }
        overlayActive = false;
    }

    /** Drops the built images (lightened sheet, effect squares); they are built again on use. */
    static void resetCache() {
        blockSheet = null;
        effectImages = new Image[10];
    }

    /** Drops everything held here. */
    static void release() {
        clearEffects();
        resetCache();
        clearFrame();
        titleImage = null;
    }

    /** Drops the effects that have ended and builds the lightened sheet when it is missing. */
    static void update() {
        long now = System.currentTimeMillis();
        for (int i = count - 1; i >= 0; i--) {
            if (now >= start[i] + life[i]) {
                remove(i);
            }
        }
        if (blockSheet == null && Game.imageA != null) {
            blockSheet = ImageFilter.applyFilter(Game.imageA, new PixelFilter() {
                public int filterPixel(int rgb, int x, int y) {
                    // Halfway to white, alpha kept.
                    return (rgb & 0xFF000000) | ((rgb & 0xFEFEFE) >> 1) + 0x7F7F7F;
                }
            });
        }
    }

    /** Draws every effect whose delay has passed. */
    static void draw(Graphics g) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            long t = now - start[i];
            if (t < 0) {
                continue;
            }
            int x = ex[i], y = ey[i];
            g.setColor(color[i]);
            switch (kind[i]) {
                case MARK:
                    g.drawRect(x, y, ew[i] - 1, ew[i] - 1);
                    break;
                case CELL: {
                    int d = (int) (ew[i] * t / life[i]);
                    g.fillRect(x - d, y - d, 2, 2);
                    g.fillRect(x + d, y - d, 2, 2);
                    g.fillRect(x - d, y + d, 2, 2);
                    g.fillRect(x + d, y + d, 2, 2);
                    break;
                }
                case BURST: {
                    int f = (int) (t / 50);
                    int r = f < thresholds[0] ? ew[i] * f / thresholds[0] : ew[i];
                    if (f < thresholds[1] || (f & 1) == 0) {
                        g.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
                    }
                    break;
                }
                case FLASH:
                    if ((t / 50 & 1) == 0) {
                        g.fillRect(x, y, ew[i], eh[i]);
                    }
                    break;
                case SPARK: {
                    int d = (int) (ew[i] * t / life[i]);
                    for (int k = 0; k < eh[i]; k++) {
                        // Even steps round the circle: sparks k and k + n/2 fly opposite ways.
                        int a = k * 360 / eh[i];
                        g.fillRect(x + d * cos(a) / 100, y + d * sin(a) / 100, 2, 2);
                    }
                    break;
                }
                case COLUMN: {
                    int r = (int) (ew[i] * t / life[i]);
                    g.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
                    break;
                }
                case BLOCK:
                    g.fillRect(x, y, ew[i], eh[i]);
                    break;
                case GLYPH:
                    // Rises 5 pixels in its first 100 ms.
                    g.setFont(font);
                    g.drawChar((char) ew[i], x, y - (t < 100 ? (int) t / 20 : 5), Graphics.TOP | Graphics.LEFT);
                    break;
                case IMAGE:
                    if (image[i] != null && (t * ew[i] / life[i] & 1) == 0) {
                        g.drawImage(image[i], x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
            }
        }
    }

    // cos and sin of a (degrees) times 100, from a table of 0 to 90 in steps of 15.
    private static final int[] SIN = {0, 26, 50, 71, 87, 97, 100};

    private static int sin(int a) {
        a = ((a % 360) + 360) % 360;
        int q = a / 90, r = a % 90;
        int v = q % 2 == 0 ? SIN[r / 15] : SIN[(90 - r) / 15];
        return q < 2 ? v : -v;
    }

    private static int cos(int a) {
        return sin(a + 90);
    }

    // ---- overlay ----

    /** Starts the overlay shown when the connection is lost. */
    static void handleDisconnect() {
        overlayActive = true;
        overlayStart = System.currentTimeMillis();
    }

    static boolean isOverlayActive() {
        return overlayActive;
    }

    /**
     * Darkens the screen more and more over OVERLAY_MS; returns true, and ends the overlay, once
     * that time has passed.
     */
    static boolean drawOverlay(Graphics g) {
        long t = System.currentTimeMillis() - overlayStart;
        if (t >= OVERLAY_MS) {
            overlayActive = false;
            return true;
        }
        int alpha = (int) (0xC0 * t / OVERLAY_MS);
        g.drawImage(ImageUtils.createFilledImage(alpha << 24, (short) g.getClipWidth(),
            (short) g.getClipHeight(), false), g.getClipX(), g.getClipY(), Graphics.TOP | Graphics.LEFT);
        return false;
    }

    // ---- text ----

    /** Draws n large, centred on x, y. */
    static void drawCountdown(Graphics g, int x, int y, int n) {
        g.setFont(titleFont);
        String s = Integer.toString(n);
        g.setColor(0x000000);
        g.drawString(s, x + 1, y + 1, Graphics.BASELINE | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, Graphics.BASELINE | Graphics.HCENTER);
    }

    /** Draws text in the title font, centred across the screen, with its top at y. */
    static void drawCenteredText(Graphics g, String text, int y) {
        g.setFont(titleFont);
        g.setColor(0xFFFFFF);
        g.drawString(text, Game.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
    }

    /** value scaled from the 176 pixel wide screen the layout was made for. */
    static int scale(int value) {
        return value * Game.screenWidth / 176;
    }

    /** A number from 0 to bound - 1. */
    static int random(int bound) {
        return (rnd.nextInt() >>> 1) % bound;
    }
}
