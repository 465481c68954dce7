/*
 * Runs the MIDlet that hosts the game: the constructor gets the Display, builds a GameScreen,
 * opens a Connection under a fixed name and calls startGame, which preloads assets, creates
 * SoundSettings and starts the screen's thread. startApp and pauseApp pass visibility to the
 * GameScreen, and destroyApp stops any GameCanvas by setting its flags, then releases shared state
 * and closes all connections. It also loads the bitmap fonts for portrait or landscape layouts.
 * Static helpers drive nine MIDI players indexed by sound id, with one current sound, a pending
 * sound for pause and resume, and checks of the sound and vibration settings.
 */
package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.core.mp.Connection;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class Mid extends MIDlet {

    static Mid instance = null;
    static Display display;
    static GameCanvas gameCanvas = null;
    static SoundSettings soundSettings = null;
    public static Connection gameStorage;
    /**
     * One Player slot per sound id 0 to 8; each stays null until playSound or prepareSound creates
     * it, and only preloadSounds resets the theme slot 8 back to null.
     */
    static Player[] players = new Player[9];
    static String[] soundFiles = new String[9];
    /**
     * Starts at 9, outside the valid ids, so isPlaying returns false and the first playSound has
     * nothing to stop.
     */
    static int currentSound = 9;
    static BitmapFont smallFont = null;
    static BitmapFont selFont = null;
    static BitmapFont tinyFont = null;
    public static boolean destroyed = false;
    public static String saveDataName = "saveData";
    public static String playerName = "";
    static GameScreen gameScreen = null;

    /**
     * Any Throwable is printed and swallowed, so a failure in Connection.open or startGame leaves
     * the MIDlet built but the game thread not started; startApp still shows the GameScreen if it
     * exists.
     */
    public Mid() {
        try {
            destroyed = false;
            instance = this;
            display = Display.getDisplay(this);
            gameScreen = new GameScreen(this);
            String string = "CubedAddict";
            gameStorage = Connection.open(instance, string);
            // startGame uses GameScreen's static graphics, width and height, so it runs only after
            // the GameScreen has been constructed.
            startGame();
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    private static void startGame() {
        // Clears the whole screen to black (colour 0) before preloading.
        GameScreen.graphics.setColor(0);
        GameScreen.graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
        Preloader.load();
        soundSettings = new SoundSettings(GameScreen.settingsOwner, GameScreen.settingsOptions);
        // The stopped flag is cleared before the thread is created, so it is already false when
        // the thread's run begins.
        gameScreen.stopped = false;
        GameScreen.prepare();
        (new Thread(gameScreen)).start();
    }

    static void releaseLounge() {
        // Nulling soundSettings after release makes destroyApp's null check skip a second release.
        soundSettings.release();
        soundSettings = null;
        System.gc();
    }

    /**
     * Reuses the same GameScreen: it is deactivated, then startGame runs Preloader.load again,
     * builds a new SoundSettings and starts another thread on that screen. Failures are silently
     * ignored.
     */
    public final void restartGame() {
        try {
            gameCanvas = null;
            System.gc();
            gameScreen.setActive(false);
            startGame();
        } catch (Throwable error) {
        }
    }

    public static void startCanvas() {
        String string1 = playerName;
        // strip trailing spaces from the entered name
        for (; string1.endsWith(" ");
            string1 = string1.substring(0, string1.length() - 1)) {
        }
        GameCanvas.playerName = string1;
        System.currentTimeMillis();
        System.gc();
        System.currentTimeMillis();

        try {
            // Errors while building the canvas or starting play are swallowed, leaving gameCanvas
            // null if the constructor threw.
            gameCanvas = new GameCanvas(null);
            GameScreen.startPlay();
        } catch (Throwable e) {
        }
    }

    public final void startApp() {
        showGame();
    }

    public final void destroyApp(boolean unconditional) {
        try {
            destroyed = true;
            if (gameCanvas != null) {
                // In mode 2 the round is ended with endRound(0, 0) before the canvas is told to
                // stop.
                if (GameCanvas.mode == 2) {
                    gameCanvas.endRound(0, 0);
                }

                // All four flags are set so that whichever one the canvas loops test causes them
                // to finish.
                gameCanvas.stopRequested = true;
                gameCanvas.exitRequested = true;
                gameCanvas.gameOver = true;
                gameCanvas.running = false;
                gameCanvas = null;
            }

            if (soundSettings != null) {
                releaseLounge();
            }

            SharedData.instance = null;
            instance = null;
            gameStorage = null;
            Connection.closeAll();
        } catch (Throwable error) {
        }

        // notifyDestroyed runs outside the try, so the platform is told the MIDlet has ended even
        // if cleanup threw.
        System.gc();
        notifyDestroyed();
    }

    public final void quit() {
        try {
            destroyApp(true);
        } catch (Throwable e) {
        }
    }

    /**
     * Only notifies the GameScreen; sounds are not stopped here.
     */
    public final void pauseApp() {
        if (gameScreen != null) {
            gameScreen.hideNotify();
        }
    }

    private static void showGame() {
        if (gameScreen != null) {
            display.setCurrent(gameScreen);
            gameScreen.showNotify();
        }
    }

    /**
     * The stream comes from the Display object's class with an absolute path. available() only
     * sizes the buffer; the loop reads until -1 and turns each byte into one char, with no charset
     * decoding.
     */
    public static String readResource(String path) throws IOException {
        InputStream inputStream = ((Object) display).getClass().getResourceAsStream(path);
        try {
            StringBuffer stringBuffer = new StringBuffer(inputStream.available());

            int read;
            while (-1 != (read = inputStream.read())) {
                stringBuffer.append((char) read);
            }

            return stringBuffer.toString();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * All three fonts are nulled first, so if an image fails to load, the fonts not yet built stay
     * null because the catch swallows the error. Portrait layouts use a spacing of 5 and landscape
     * layouts a spacing of 3.
     */
    static void initFonts(boolean portrait) {
        smallFont = null;
        selFont = null;
        tinyFont = null;

        try {
            String fontLayout;
            int[] offsets;
            int fontSpacing;
            if (portrait) {
                fontLayout = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,;:-!?\'()$_#*/+=@%¡°¿ÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÑÒÓÔÕÖÙÚÛÜÝßàáâãäåæçèéêëìíîïñòóôõöùúûüýÿØø";
                offsets = new int[]{
                        0, 8, 16, 24, 32, 40, 48, 56, 64, 70, 78, 86, 94, 106, 114, 122, 130, 138, 146, 154, 162, 170,
                        178, 190, 198, 206, 214, 222, 230, 237, 245, 253, 260, 268, 276, 280, 286, 294, 298, 310, 318,
                        326, 334, 342, 349, 356, 362, 370, 378, 390, 398, 406, 414, 422, 427, 435, 443, 451, 459, 467,
                        475, 483, 491, 495, 499, 503, 507, 515, 519, 527, 531, 536, 541, 549, 557, 566, 575, 583, 592,
                        600, 613, 623, 627, 633, 641, 649, 657, 665, 673, 681, 689, 704, 712, 720, 728, 736, 744, 750,
                        756, 762, 768, 776, 784, 792, 800, 808, 816, 824, 832, 840, 848, 856, 865, 873, 881, 889, 897,
                        905, 913, 925, 932, 940, 948, 956, 964, 968, 972, 978, 984, 992, 1000, 1008, 1016, 1024, 1032,
                        1040, 1048, 1056, 1064, 1072, 1080, 1091
                };
                fontSpacing = 5;
            } else {
                fontLayout = "_!#$%*,-./0123456789:;=@?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz()\'+¡°¿ÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÑÒÓÔÕÖÝßàáâãäåæçèéêëìíîïñòóôõöùúûüýÿÙÚÛÜØø";
                offsets = new int[]{
                        0, 7, 11, 20, 28, 38, 46, 51, 57, 61, 67, 75, 80, 88, 96, 104, 112, 120, 127, 135, 142, 146,
                        151, 158, 170, 177, 185, 193, 201, 209, 217, 225, 233, 241, 245, 252, 260, 267, 279, 287, 295,
                        303, 311, 319, 327, 335, 343, 351, 363, 371, 379, 387, 394, 401, 408, 415, 422, 428, 435, 442,
                        446, 451, 458, 462, 472, 479, 486, 493, 500, 506, 513, 519, 526, 533, 543, 550, 557, 563, 569,
                        575, 578, 585, 589, 594, 601, 609, 617, 625, 633, 641, 649, 663, 671, 679, 687, 695, 703, 707,
                        711, 717, 723, 731, 739, 747, 755, 763, 771, 779, 788, 795, 802, 809, 816, 823, 830, 840, 847,
                        854, 861, 868, 875, 879, 883, 888, 893, 900, 907, 914, 921, 928, 935, 942, 949, 956, 963, 970,
                        977, 985, 993, 1001, 1009, 1019
                };
                fontSpacing = 3;
            }

            smallFont = new BitmapFont(portrait ? "/smallFont.png" : "/landscape/smallFont.png",
                fontLayout, offsets, 0, fontSpacing);
            selFont = new BitmapFont(portrait ? "/selFont.png" : "/landscape/selFont.png",
                fontLayout, offsets, 0, fontSpacing);
            // tinyFont is built only for landscape, so in portrait it stays null after the reset
            // above.
            if (!portrait) {
                String tinyLayout = "_!#$%*,-./0123456789:;<=>?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz()\'+@ÆæØøöäå";
                int[] tinyOffsets = new int[]{
                        0, 6, 8, 14, 24, 31, 35, 38, 42, 44, 48, 52, 55, 59, 63, 68, 72, 76, 80, 84, 88, 90, 93, 97,
                        101, 105, 110, 115, 120, 125, 130, 134, 138, 143, 148, 152, 156, 161, 165, 171, 176, 182, 187,
                        193, 198, 202, 206, 211, 215, 221, 225, 229, 233, 237, 242, 246, 251, 255, 259, 264, 268, 270,
                        272, 276, 278, 284, 288, 293, 298, 303, 307, 311, 314, 318, 322, 328, 332, 336, 340, 343, 346,
                        348, 352, 360, 368, 375, 385, 391, 397, 401
                };
                tinyFont = new BitmapFont(portrait ? "/tinyFont.png" : "/landscape/tinyFont.png",
                    tinyLayout, tinyOffsets, 0, 3);
            }
        } catch (Throwable error) {
        }
    }

    static Image loadImage(String path) {
        Image image = null;

        try {
            image = Image.createImage(path);
        } catch (Exception ignored) {
        }

        return image;
    }

    private static void playSound(int id) {
        try {
            // The current sound is stopped even when the same id is requested again, so a repeat
            // restarts from the beginning.
            if (isPlaying(currentSound)) {
                if (currentSound != id) {
                }

                players[currentSound].stop();
            }

            // Players are created lazily on first use; ids that preloadSounds skips (0, 1 and 8)
            // are first loaded here.
            if (null == players[id]) {
                InputStream inputStream = ((Object) display).getClass().getResourceAsStream(soundFiles[id]);
                players[id] = Manager.createPlayer(inputStream, "audio/midi");
                players[id].prefetch();
                players[id].realize();
            }

            // only the theme tune loops forever
            players[id].setLoopCount((id == 8 ? -1 : 1));
            // Rewinds to zero so a player reused after an earlier run starts from the beginning.
            players[id].setMediaTime(0L);
            players[id].start();
            // Set only after start succeeds; a failure anywhere above keeps the previous
            // currentSound.
            currentSound = id;
        } catch (Throwable ignored) {
        }
    }

    private static boolean isPlaying(int id) {
        if (id < 9 && id >= 0) {
            // 400 is the MMAPI Player.STARTED state, so a player that exists but is only
            // prefetched or stopped counts as not playing.
            return null == players[id] ? false : players[id].getState() == 400;
        } else {
            return false;
        }
    }

    /**
     * With resume set, the theme player is stopped, deallocated, closed and nulled, so the next
     * playSound(8) builds a fresh one. The six effect sounds are then prepared ahead of use.
     */
    static void preloadSounds(boolean resume) {
        try {
            if (resume && players[8] != null) {
                players[8].stop();
                players[8].deallocate();
                players[8].close();
                players[8] = null;
                System.gc();
            }
        } catch (Exception ignored) {
        }

        prepareSound(3);
        prepareSound(6);
        prepareSound(2);
        prepareSound(7);
        prepareSound(4);
        prepareSound(5);
    }

    private static void prepareSound(int id) {
        try {
            if (null == players[id]) {
                InputStream inputStream = ((Object) display).getClass().getResourceAsStream(soundFiles[id]);
                players[id] = Manager.createPlayer(inputStream, "audio/midi");
            }

            // 100 is Player.UNREALIZED, so only new players are realized and prefetched; players
            // already in a later state are left as they are.
            if (players[id].getState() == 100) {
                players[id].realize();
                players[id].prefetch();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Both the global sound setting and the canvas mute flag must allow sound before anything
     * plays.
     */
    private static void playSoundIfEnabled(int id) {
        if (!SoundSettings.soundOn) {
            return;
        }
        if (GameCanvas.soundMuted) {
            return;
        }
        playSound(id);
    }

    /**
     * The id stopped by pauseSound for resumeSound to replay; -1 means none.
     */
    static int pendingSound = -1;

    /**
     * pendingSound is recorded only if a sound was actually playing, so pausing while silent
     * leaves any earlier pending id in place.
     */
    static void pauseSound() {
        if (isPlaying(currentSound)) {
            try {
                players[currentSound].stop();
                pendingSound = currentSound;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The early returns happen before pendingSound is cleared, so a sound paused while muted is
     * still replayed by a later resume once sound is allowed.
     */
    static void resumeSound() {
        if (GameCanvas.soundMuted) {
            return;
        }
        if (!SoundSettings.soundOn) {
            return;
        }
        if (pendingSound >= 0) {
            playSoundIfEnabled(pendingSound);
        }
        pendingSound = -1;
    }

    /**
     * Players are stopped but kept, and pendingSound is not changed.
     */
    static void stopAllSounds() {
        for (int i = 0; i < 9; ++i) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * For example, id 4 maps to "/explode.mid" in the static table below.
     */
    static void playExplosion() {
        playSoundIfEnabled(4);
    }

    static void playWin() {
        playSoundIfEnabled(0);
    }

    static void playLose() {
        playSoundIfEnabled(1);
    }

    static void playSmartBomb() {
        playSoundIfEnabled(3);
    }

    static void playMultiply() {
        playSoundIfEnabled(6);
    }

    static void playCombo() {
        playSoundIfEnabled(7);
    }

    static void toggleSound() {
        SoundSettings.soundOn = !SoundSettings.soundOn;
    }

    /**
     * The duration is passed to Display.vibrate, which takes milliseconds; nothing happens when
     * vibration is switched off.
     */
    static void vibrate(int duration) {
        if (SoundSettings.vibrationOn) {
            display.vibrate(duration);
        }
    }

    static {
        System.currentTimeMillis();
        // Fills the sound table: each id from 0 to 8 gets one MIDI resource path, which playSound
        // and prepareSound open when they create that id's player.
        soundFiles[8] = "/theme.mid";
        soundFiles[3] = "/smartbomb.mid";
        soundFiles[6] = "/multiply.mid";
        soundFiles[2] = "/newlevel.mid";
        soundFiles[7] = "/combo.mid";
        soundFiles[5] = "/bubble.mid";
        soundFiles[4] = "/explode.mid";
        soundFiles[0] = "/win.mid";
        soundFiles[1] = "/lose.mid";

        for (int i = 0; i < 9; ++i) {
            players[i] = null;
        }

        destroyed = false;
        new Object();
        saveDataName = "saveData";
        playerName = "";
        gameScreen = null;
        pendingSound = -1;
    }
}
