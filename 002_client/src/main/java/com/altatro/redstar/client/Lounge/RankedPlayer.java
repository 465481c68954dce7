/*
 * A player record that also serves as a list item, holding name, rating, rank and badge data and
 * drawing itself as an outlined card. setRating keeps rank in step with rating through the
 * threshold table, and paint shows rank plus one, so ranks are stored from 0. From left to right,
 * the card shows a country flag image, the name truncated to fit, an optional badge frame from the
 * icon strip, and the rank number beside a badge image at the right.
 */
package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RankedPlayer implements ListItem {
    /**
     * Looked up by countryName; the position of each name is its code.
     */
    public static String[] countryNames = {
            "America",
            "Australia",
            "Brazil",
            "Canada",
            "China",
            "Germany",
            "Spain",
            "Finland",
            "France",
            "Great Britain",
            "Greece",
            "Hungary",
            "India",
            "",
            "Ireland",
            "Italy",
            "Japan",
            "Korea",
            "Malaysia",
            "Mexico",
            "Netherlands",
            "Norway",
            "Poland",
            "Portugal",
            "Russia",
            "Singapore",
            "South Africa",
            "Sweden",
            "Thailand",
            "Ukraine",
            "Indonesia",
            "Philippines",
            "Turkey",
            "Denmark",
            "Egypt",
            "Saudi Arabia",
            "Peru",
            "Pakistan",
            "Vietnam",
            "Switzerland"
    };
    public static int[] tierScores = {};
    public static String[] rankNames = {
            "Noob", "adept noob", "skilled noob", "elite noob", "contender", "adept contender",
            "skilled contender", "elite contender", "challenger", "adept challenger",
            "skilled challenger", "elite challenger", "expert", "adept expert", "skilled expert",
            "elite expert", "chief", "champion", "conqueror", "superior", "master", "grand master",
            "supreme master", "dojo master"
    };
    static int[] ratingThresholds = {};
    static String[] extraNames;
    static final int[][] gradeTable = {};
    public String name = "";
    public String alias = "";
    public byte badgeIndex = -1;
    public byte iconId = (byte) 32;
    public int rating = 0;
    public int rank = 0;
    public int wins = 0;
    String hint = "";
    String summary = "";
    String region;
    boolean highlighted = false;
    String subtitle = "";
    String detail = "";
    boolean expanded = false;
    int sortKey = Integer.MAX_VALUE;
    byte flagIndex = (byte) 0;
    int padding = 2;
    byte mode = (byte) 0;
    String tag = "";
    String note = "";
    boolean selected = false;
    Vector entries = new Vector();
    int slot = 0;

    /**
     * Returns an empty string for -1 and for codes at or past the end of the table.
     */
    static final String countryName(byte b) {
        if (b >= countryNames.length) {
            return "";
        }
        return b == (byte) -1 ? "" : countryNames[b];
    }

    /**
     * Setting rating through here keeps rank from going stale.
     */
    public final void setRating(int i) {
        this.rating = i;
        this.rank = rankOf(this.rating);
    }

    /**
     * Finds the first threshold from index 1 upward that the rating is below and returns the index
     * before it; ratings at or above every threshold get the last index. With thresholds 0, 100
     * and 250, a rating of 150 returns 1.
     */
    static int rankOf(int i) {
        for (int i2 = 1; i2 < ratingThresholds.length; i2++) {
            if (i < ratingThresholds[i2]) {
                return i2 - 1;
            }
        }
        return ratingThresholds.length - 1;
    }

    public final void paint(Graphics graphics, int i, int i2, int i3, int i4, int i5) {
        // The card height does not depend on width, so this call just fetches the fixed height.
        int itemHeight = itemHeight(i3);
        graphics.setColor(10464693);
        graphics.drawRoundRect(i, i2, i3 - 2, itemHeight, 6, 6);
        int i6 = i + 5;
        graphics.drawImage(LoungeScreen.buttonImages[this.flagIndex], i6, (i2 + (itemHeight / 2)) - (LoungeScreen.buttonImages[this.flagIndex].getHeight() / 2), 20);
        // The name column starts after a fixed width taken from the image at index 1, whatever
        // flag is shown, so names line up across cards.
        i6 += LoungeScreen.buttonImages[1].getWidth();
        // i7 is the left edge of the 22-pixel badge slot, 5 pixels in from the right; i8 is the
        // room left for the name.
        int i7 = ((i + i3) - 5) - 22;
        int i8 = (i7 - 5) - i6;
        String str = this.name;
        int a = LoungeScreen.hintFont.stringWidth(str);
        if (a > i8) {
            String str2 = str;
            int limit = i8 - LoungeScreen.hintFont.stringWidth("...");
            // Trims one character at a time until the name fits with the ellipsis, stopping at an
            // empty string.
            while (a > limit && str2.length() > 0) {
                str2 = str2.substring(0, str2.length() - 1);
                a = LoungeScreen.hintFont.stringWidth(str2);
            }
            str = new StringBuffer().append(str2).append("...").toString();
        }
        LoungeScreen.hintFont.drawString(graphics, str, i6, (i2 + (itemHeight / 2)) - (LoungeScreen.hintFont.height / 2), 20);
        if (this.badgeIndex != (byte) -1) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // Clips to one 22 by 16 frame of the icon strip and shifts the strip left by 22 pixels
            // per badge index; the old clip is restored afterwards.
            graphics.clipRect(i7, (i2 + (itemHeight / 2)) - 8, 22, 16);
            graphics.drawImage(LoungeScreen.iconStrip, i7 - (this.badgeIndex * 22), (i2 + (itemHeight / 2)) - 8, 20);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        int i9 = i7 - 5;
        // The badge image is right-aligned and vertically centred just left of the badge slot, and
        // the rank plus one is positioned at the image's left edge.
        graphics.drawImage(LoungeScreen.badgeImage3, i9, i2 + (itemHeight / 2), 10);
        LoungeScreen.hintFont.drawString(graphics, String.valueOf(this.rank + 1), i9 - LoungeScreen.badgeImage3.getWidth(), (i2 + (itemHeight / 2)) - (LoungeScreen.hintFont.height / 2), 24);
    }

    /**
     * Players are equal when their names match.
     */
    public final boolean equals(Object obj) {
        try {
            return !(obj instanceof RankedPlayer) ? false : ((RankedPlayer) obj).name.equals(this.name);
        } catch (Throwable th) {
            return false;
        }
    }

    public final String toString() {
        return this.name;
    }

    @Override
    public final int itemHeight(int i) {
        return (2 * LoungeScreen.hintFont.height) + this.padding;
    }
}
