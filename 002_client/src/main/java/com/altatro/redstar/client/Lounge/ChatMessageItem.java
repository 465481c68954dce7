/*
 * A chat list entry that lays out and draws one lounge message in a style chosen by kind. Kind 5
 * shows a name with scores from the shared scores table. Kinds 6 and 10 show a sender prefix
 * followed by a wrapped body that can scroll inside viewHeight. Kind 7 centres a wrapped body, and
 * any other kind shows an icon slot before the wrapped tag and text. itemHeight and paint share
 * the wrapped-line cache keyed by wrapWidth, and itemHeight also stores cachedHeight, which paint
 * uses to centre rows vertically, so an item should be measured at the same width before it is
 * painted.
 */
package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.altatro.redstar.client.ui.TextFont;

final class ChatMessageItem implements ListItem {
    /**
     * When true, each paint advances scrollTicks, and the body of kinds 6 and 10 is clipped and
     * scrolled within viewHeight.
     */
    boolean scrolling;
    int scrollTicks;
    /**
     * Visible height in pixels for the scrolling body, including the name line when the name sits
     * on its own line.
     */
    int viewHeight;
    public String text;
    public String senderTag;
    public String body;
    /**
     * Wrapped text lines reused across calls; they are rebuilt only when wrapped is null or the
     * width recorded in wrapWidth changes.
     */
    public Vector wrapped;
    int wrapWidth;
    public String caption;
    /**
     * Row into scores for kind 5, and the only field that equals compares.
     */
    public int playerIndex;
    RankedPlayer author;
    int kind;
    boolean showScore;
    int gap;
    int rowPad;
    /**
     * Last height returned by itemHeight; paint centres kind 5 rows and icon rows on half of it.
     */
    int cachedHeight;
    /**
     * Shared by all items: column 1 is shown in parentheses after the name in kind 5 rows, and
     * column 0 is drawn right-aligned when showScore is set, so playerIndex must stay within 0 to
     * 4.
     */
    static int[][] scores = new int[5][2];

    public ChatMessageItem(String str, String str2, int i, int i2, RankedPlayer rankedPlayer, String str3) {
        this.scrolling = false;
        this.scrollTicks = 0;
        this.wrapWidth = 0;
        this.kind = 0;
        this.showScore = false;
        this.gap = 10;
        this.rowPad = 2;
        this.cachedHeight = 0;
        this.viewHeight = 0;
        this.kind = i;
        this.text = str;
        this.body = str2;
        this.playerIndex = i2;
        this.author = rankedPlayer;
        this.senderTag = str3;
    }

    /**
     * Draws within x i, y i2 and width i3, inset by half of gap horizontally and half of rowPad
     * vertically, so i8 is the usable text width.
     */
    public final void paint(Graphics graphics, int i, int i2, int i3, int i4, int i5) {
        int i6 = i2 + (this.rowPad / 2);
        int i7 = i + (this.gap / 2);
        int i8 = i3 - this.gap;
        switch (this.kind) {
            case 5:
                LoungeScreen.bodyFont.drawString(graphics, new StringBuffer().append(this.text).append(" (").append(scores[this.playerIndex][1]).append(")").toString(), i7, i6 + (this.cachedHeight / 2), 6);
                if (this.showScore) {
                    int i9 = i7 + i8;
                    // The score is drawn against the right edge and the value it returns is
                    // subtracted, then the icon glyph is placed one pixel to its left.
                    int a = (i9 - LoungeScreen.bodyFont.drawString(graphics, new StringBuffer().append("").append(scores[this.playerIndex][0]).toString(), i9, i6 + (this.cachedHeight / 2), 10)) - (LoungeScreen.iconFont.charWidth('\u0011') + 1);
                    LoungeScreen.iconFont.drawChar(graphics, '\u0011', a + 1, (i6 + (this.cachedHeight / 2)) - (LoungeScreen.iconFont.height / 2));
                    return;
                }
                return;
            case 6:
            case 10:
                int i10 = i6 + (LoungeScreen.hintFont.height / 2);
                int i11 = 10;
                boolean nameOnOwnLine = false;
                // Kind 10 puts the sender tag in parentheses before the author's name when a tag
                // is set; kind 6 shows only the name followed by a colon.
                int a2 = LoungeScreen.hintFont.drawString(graphics, (this.kind == 10 ? new StringBuffer().append(this.senderTag != null ? new StringBuffer().append("(").append(this.senderTag).append(") ").toString() : "").append(this.author.name).append(": ") : new StringBuffer().append(this.author.name).append(": ")).toString(), i7, i10, 6);
                // A prefix narrower than half the text width keeps the body on the same line,
                // starting right after it; itemHeight makes the same test with the measured string
                // width.
                if (a2 < i8 / 2) {
                    i11 = a2;
                } else {
                    // A long sender name takes its own line; the text starts indented below it.
                    nameOnOwnLine = true;
                    i10 += LoungeScreen.hintFont.height;
                    a2 = 10;
                }
                int i12 = i7 + i11;
                // The cache key is the full text width, while the wrap width also subtracts the
                // prefix, matching itemHeight.
                if (this.wrapped == null || this.wrapWidth != i8) {
                    this.wrapped = LoungeScreen.titleFont.wrapText(this.body, i8 - a2);
                    this.wrapWidth = i8;
                }
                // Converts the line's vertical centre into the top edge for the wrapped body.
                int i13 = i10 - (LoungeScreen.titleFont.height / 2);
                int i14 = 0;
                if (this.scrolling) {
                    this.scrollTicks++;
                }
                // After a delay the text scrolls down, pauses at the end, then scrolls back up.
                if (this.scrollTicks > 100) {
                    // Overflow is the wrapped body height minus the visible height. With 5 lines
                    // of 12 pixels and a view of 36, overflow is 24: ticks 101 to 199 move the
                    // text up one pixel every 4 ticks to 24, ticks 200 to 399 hold it there, then
                    // it drops one pixel per 4 ticks until it returns to 0 at tick 492 and the
                    // cycle restarts.
                    if ((this.scrollTicks - 100) / 4 <= ((this.wrapped.size() * LoungeScreen.titleFont.height) - (this.viewHeight - (nameOnOwnLine ? LoungeScreen.hintFont.height : 0))) + 0) {
                        i14 = (this.scrollTicks - 100) / 4;
                    } else if ((this.scrollTicks - 100) / 4 <= ((this.wrapped.size() * LoungeScreen.titleFont.height) - (this.viewHeight - (nameOnOwnLine ? LoungeScreen.hintFont.height : 0))) + 50) {
                        i14 = (this.wrapped.size() * LoungeScreen.titleFont.height) - (this.viewHeight - (nameOnOwnLine ? LoungeScreen.hintFont.height : 0));
                    } else {
                        i14 = (this.wrapped.size() * LoungeScreen.titleFont.height) - (this.viewHeight - (nameOnOwnLine ? LoungeScreen.hintFont.height : 0))
                                - ((this.scrollTicks - 100) / 4 - (((this.wrapped.size() * LoungeScreen.titleFont.height) - (this.viewHeight - (nameOnOwnLine ? LoungeScreen.hintFont.height : 0))) + 50));
                        if (i14 == 0) {
                            this.scrollTicks = 0;
                        }
                    }
                }
                int i15 = 0;
                int i16 = 0;
                int i17 = 0;
                int i18 = 0;
                // The clip is narrowed to the body area, below the name line when it has its own
                // line, so scrolled lines do not draw over neighbouring rows; the previous clip is
                // restored afterwards.
                if (this.scrolling) {
                    i15 = graphics.getClipX();
                    i16 = graphics.getClipY();
                    i17 = graphics.getClipWidth();
                    i18 = graphics.getClipHeight();
                    graphics.setClip(i12, i2 + (nameOnOwnLine ? LoungeScreen.hintFont.height : 0), i8 - i11, this.viewHeight - (nameOnOwnLine ? LoungeScreen.hintFont.height : 0));
                }
                LoungeScreen.titleFont.drawLines(graphics, this.wrapped, i12, i13 - i14, 20);
                if (this.scrolling) {
                    graphics.setClip(i15, i16, i17, i18);
                    return;
                }
                return;
            case 7:
                // Kind 7 centres each wrapped line on the middle of the usable width.
                int i19 = i7 + (i8 / 2);
                if (this.wrapped == null || this.wrapWidth != i8) {
                    this.wrapped = LoungeScreen.titleFont.wrapText(this.body, i8);
                    this.wrapWidth = i8;
                }
                LoungeScreen.titleFont.drawLines(graphics, this.wrapped, i19, i6, 17);
                return;
            default:
                TextFont textFont2 = LoungeScreen.hintFont;
                if (this.kind != 6) {
                    textFont2 = LoungeScreen.bodyFont;
                    // The icon is drawn only when showScore is set, but its width is always
                    // reserved so text lines up in rows with and without it.
                    int a3 = this.showScore ? LoungeScreen.iconFont.drawChar(graphics, '\u0011', i7 + 1, (i6 + (this.cachedHeight / 2)) - (LoungeScreen.iconFont.height / 2)) : LoungeScreen.iconFont.charWidth('\u0011');
                    i8 -= a3 + 1;
                    i7 += LoungeScreen.iconFont.charWidth('\u0011') + 1;
                }
                if (this.wrapped == null || this.wrapWidth != i8) {
                    // The wrapped text is the sender tag, a space and the message text.
                    this.wrapped = textFont2.wrapText(new StringBuffer().append(this.senderTag).append(" ").append(this.text).toString(), i8);
                    this.wrapWidth = i8;
                }
                textFont2.drawLines(graphics, this.wrapped, i7, i6, 20);
                return;
        }
    }

    /**
     * Items are equal when they share playerIndex, whatever their text or kind.
     */
    public final boolean equals(Object obj) {
        try {
            return !(obj instanceof ChatMessageItem) ? false : ((ChatMessageItem) obj).playerIndex == this.playerIndex;
        } catch (Throwable th) {
            return false;
        }
    }

    @Override
    public final int itemHeight(int i) {
        // Computes the row height for width i from rowPad plus the text lines, filling the wrapped
        // cache and storing the result in cachedHeight for paint.
        int i2 = this.rowPad;
        int i3 = i - this.gap;
        int i4 = 0;
        if (this.kind == 5) {
            // Kind 5 is one line tall, as high as the taller of the body and icon fonts.
            i4 = i2 + (LoungeScreen.bodyFont.height > LoungeScreen.iconFont.height ? LoungeScreen.bodyFont.height : LoungeScreen.iconFont.height);
        } else if (this.kind == 6 || this.kind == 10) {
            int i5 = 0;
            String stringBuffer = (this.kind == 10 ? new StringBuffer().append(this.senderTag != null ? new StringBuffer().append("(").append(this.senderTag).append(") ").toString() : "").append(this.author.name).append(": ") : new StringBuffer().append(this.author.name).append(": ")).toString();
            int a = LoungeScreen.hintFont.stringWidth(stringBuffer);
            // Mirrors paint: a wide prefix moves to its own line, adding one hint-font line, and
            // the body is indented by 10.
            if (a >= i3 / 2) {
                a = 10;
                i5 = 0 + LoungeScreen.hintFont.height;
            }
            if (this.wrapped == null || this.wrapWidth != i3) {
                this.wrapped = LoungeScreen.titleFont.wrapText(this.body, i3 - a);
                this.wrapWidth = i3;
            }
            // A single-line body counts as one hint-font line, the height of the prefix, rather
            // than a title-font line.
            if (this.wrapped.size() == 1) {
                this.cachedHeight = i2 + LoungeScreen.hintFont.height;
                if (i5 != 0) {
                    this.cachedHeight += LoungeScreen.hintFont.height;
                }
                return this.cachedHeight;
            }
            // Example: pad 2, name inline, 3 lines, title font 12 and hint font 10 give 2 + 0 + 36
            // + 5 - 6 = 37.
            i4 = i2 + i5 + ((this.wrapped.size() * LoungeScreen.titleFont.height) + (LoungeScreen.hintFont.height / 2) - (LoungeScreen.titleFont.height / 2));
        } else if (this.kind == 7) {
            if (this.wrapped == null || this.wrapWidth != i3) {
                this.wrapped = LoungeScreen.titleFont.wrapText(this.body, i3 - 0);
                this.wrapWidth = i3;
            }
            i4 = i2 + (this.wrapped.size() * LoungeScreen.titleFont.height);
        } else {
            TextFont textFont2 = LoungeScreen.bodyFont;
            // Reserves the icon glyph width plus one pixel, as paint does for these kinds.
            int a2 = i3 - (LoungeScreen.iconFont.charWidth('\u0011') + 1);
            if (this.wrapped == null || this.wrapWidth != a2) {
                this.wrapped = textFont2.wrapText(new StringBuffer().append(this.senderTag).append(" ").append(this.text).toString(), a2);
                this.wrapWidth = a2;
            }
            int lineHeight = textFont2.height;
            // A single line grows to the icon height when the icon font is taller, so the glyph
            // fits.
            if (this.wrapped.size() == 1 && LoungeScreen.iconFont.height > textFont2.height) {
                lineHeight = LoungeScreen.iconFont.height;
            }
            i4 = i2 + (this.wrapped.size() * lineHeight);
        }
        this.cachedHeight = i4;
        return i4;
    }
}
