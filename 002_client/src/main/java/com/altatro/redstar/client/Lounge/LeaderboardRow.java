/*
 * A leaderboard list row that reads its values from a shared vector of cells and draws rank,
 * badge, name and score in columns whose widths come from the static sample strings. itemHeight
 * sets rowHeight, which paint uses for all layout, so a row must be measured before it is painted.
 * The static font, samples, suffix and screen are shared by all rows and must be set before any
 * row is painted.
 */
package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.altatro.redstar.client.ui.TextFont;

final class LeaderboardRow implements ListItem {
    static TextFont font;
    static String nameSample;
    static String rankSample;
    static String badgeSample;
    static String unitSuffix;
    static LoungeScreen game;
    /**
     * Extra pixels below rowHeight; the divider line is drawn inside this space.
     */
    int padding = 2;
    Vector cells;
    int index;
    boolean highlighted = false;
    /**
     * Counts paints of this row; it drives blinking when paint is called with i5 equal to 1.
     */
    int frame = 0;
    int rowHeight = 0;

    public LeaderboardRow(Vector vector, int i, boolean z) {
        this.index = i;
        this.cells = vector;
        this.highlighted = z;
    }

    public final void paint(Graphics graphics, int i, int i2, int i3, int i4, int i5) {
        int i6;
        int i7 = 0;
        this.frame++;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Highlighted rows are filled and, whenever the screen frame counter modulo 100 equals
        // five times the row position i4, spawn an effect at each end of the row.
        if (this.highlighted) {
            if (LoungeScreen.frameCounter % 100 == i4 * 5) {
                game.spawnEffect(i + 5, i2 + (this.rowHeight / 2), 0, 5);
                game.spawnEffect((i + i3) - 5, i2 + (this.rowHeight / 2), 0, 5);
            }
            i7 = 16740096;
        }
        if (i5 != 2 || this.highlighted) {
            i6 = i7;
            if (i5 == 1 && this.frame % 10 > 4) {
                i6 = this.highlighted ? i4 % 2 == 0 ? 15642624 : 15633408 : i4 % 2 == 0 ? 12650549 : 9445408;
            }
        } else {
            i6 = i4 % 2 == 0 ? 14650368 : 14663680;
        }
        graphics.setColor(i6);
        if (this.highlighted) {
            graphics.fillRect(i, i2, i3, this.rowHeight);
        }
        graphics.setColor(12303291);
        graphics.drawLine(i, i2 + this.rowHeight + 1, i + i3, i2 + this.rowHeight + 1);
        graphics.setColor(6586724);
        int rankWidth = LoungeScreen.hintFont.stringWidth(rankSample) + 2;
        int i8 = i;
        int i9 = i2 + ((this.rowHeight / 2) - (font.height / 2));
        // Each row owns four cells that follow six header cells.
        int intValue = ((Integer) this.cells.elementAt((this.index * 4) + 6 + 0)).intValue();
        font.drawString(graphics, new StringBuffer().append("").append(intValue).toString(), i + rankWidth - 5, i9, 24);
        int a = LoungeScreen.hintFont.stringWidth(rankSample) + i8 + 2;
        graphics.drawLine(a, i2, a, (i2 + this.rowHeight) - 1);
        int i10 = a + 4;
        int a2 = i10 + (LoungeScreen.hintFont.stringWidth(badgeSample) + 2);
        graphics.drawLine(a2, i2, a2, (i2 + this.rowHeight) - 1);
        graphics.clipRect((a2 - (LoungeScreen.hintFont.stringWidth(badgeSample) / 2)) - 11, (i2 + (this.rowHeight / 2)) - 8, 22, 16);
        // Cell 3 of a row is a badge index, with -1 meaning no badge. The clip limits the strip to
        // one 22 by 16 frame, and the strip is shifted left by 22 pixels per index so that frame
        // shows.
        byte byteValue = ((Byte) this.cells.elementAt((this.index * 4) + 6 + 3)).byteValue();
        if (byteValue != -1) {
            graphics.drawImage(LoungeScreen.iconStrip, ((a2 - (LoungeScreen.hintFont.stringWidth(badgeSample) / 2)) - 11) - (byteValue * 22), (i2 + (this.rowHeight / 2)) - 8, 20);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        int i11 = a2 + 4;
        String str = (String) this.cells.elementAt((this.index * 4) + 6 + 1);
        int a3 = font.stringWidth(str);
        int a4 = font.stringWidth(nameSample);
        int a5 = font.stringWidth("...");
        // Names wider than the name column minus the ellipsis lose one character at a time until
        // they fit, then get the ellipsis appended.
        if (a3 > a4 - a5) {
            int i12 = a3;
            String str2 = str;
            while (i12 > a4 - a5) {
                str2 = str2.substring(0, str2.length() - 1);
                i12 = font.stringWidth(str2);
            }
            str = new StringBuffer().append(str2).append("...").toString();
        }
        font.drawString(graphics, str, i11 + (rankWidth / 5), i9, 20);
        int a6 = i11 + LoungeScreen.hintFont.stringWidth(nameSample);
        graphics.drawLine(a6, i2, a6, (i2 + this.rowHeight) - 1);
        int a7 = (i + i3) - 5;
        String str3 = null;
        // Header cell 1 selects the score format: 0 means an Integer score, and 1 means a String
        // array drawn as element 1 followed by element 0 in parentheses.
        byte byteValue2 = ((Byte) this.cells.elementAt(1)).byteValue();
        if (byteValue2 == 0) {
            int intValue2 = ((Integer) this.cells.elementAt((this.index * 4) + 6 + 2)).intValue();
            str3 = String.valueOf(intValue2);
            // Scores above one million get a dot before their last three digits and the unit
            // suffix, so 1234567 becomes 1234.567 followed by unitSuffix.
            if (intValue2 > 1000000) {
                str3 = new StringBuffer().append(str3.substring(0, str3.length() - 3)).append(".").append(str3.substring(str3.length() - 3, str3.length())).append(unitSuffix).toString();
            }
        } else if (byteValue2 == 1) {
            String[] strArr = (String[]) this.cells.elementAt((this.index * 4) + 6 + 2);
            str3 = new StringBuffer().append(strArr[1]).append("(").append(strArr[0]).append(")").toString();
        }
        font.drawString(graphics, str3, a7, i9, 24);
    }

    @Override
    public final int itemHeight(int i) {
        // The row is as tall as the taller of the icon strip and the font; paint reads rowHeight,
        // so this must run first.
        this.rowHeight = LoungeScreen.iconStrip.getHeight() > font.height ? LoungeScreen.iconStrip.getHeight() : font.height;
        return this.rowHeight + this.padding;
    }
}
