/*
 * Draws text with a BitmapFont, optionally followed by a short run of buffered characters such as
 * a number. setText, setChars and setNumber store the content and call layout, which sets width,
 * height and a character-code sum. drawSelf then renders from the origin in 15-bit fixed point.
 * wrapText breaks text to the current width, and loadText feeds it from a resource. setCapacity
 * must run before setNumber or setChars, since it allocates the buffer.
 */
package app.text;

import java.io.IOException;
import java.io.InputStream;

public class TextBlock extends Sprite {

    BitmapFont font;
    int textColor;
    /**
     * Characters are held in reverse, and drawing and layout walk the array from the end, so index
     * 0 is the rightmost glyph.
     */
    byte[] chars;
    int charCount;
    int capacity;
    String text;
    int charSum;

    public static int defaultTextColor;
    static BitmapFont defaultFont = null;

    public TextBlock() {
        font = defaultFont;
        textColor = defaultTextColor;
    }

    public TextBlock(String s) {
        this();
        setText(s);
    }

    protected final int computeState(int x, int y, int z) {
        return super.computeState(x, y, z) + charSum;
    }

    protected final void drawSelf(int[] dest, int offset, int stride,
                                  int clipLeft, int clipTop, int clipRight, int clipBottom) {
        int opacity = this.opacity;
        Sprite p = this.parent;
        // A parent below full opacity scales this block's opacity by its own.
        if (p != null && p.opacity != unit)
            opacity = mul(opacity, p.opacity);

        blendRect(dest, offset, stride, clipLeft, clipTop, clipRight, clipBottom, this.color);

        int penX = originX;
        int penY = originY;
        // Pen positions carry 15 fractional bits, so a pixel coordinate is pos >> 15.
        int lineHeight = font.height << 15;
        // A glyph is drawn only while its line can still reach down past clipTop.
        int minY = (clipTop << 15) - lineHeight;

        // Native text
        if (text != null) {
            int len = text.length();
            for (int i = 0; i < len; i++) {
                char c = text.charAt(i);
                if (c == '\n') {
                    penY += lineHeight;
                    penX = originX;
                    // Once a new line starts below clipBottom, nothing after it can show.
                    if (penY >> 15 > clipBottom)
                        break;
                } else if (c == '\t') {
                    int deltaX = (penX - originX) >> 15;
                    penX += font.tabAdvance(deltaX) << 15;
                } else {
                    int advance = font.charWidth(c);
                    if (advance == 0)
                        continue;
                    if (c == ' ')
                        penX += advance << 15;
                    else {
                        int cxMin = penX >> 15;
                        int cxMax = cxMin + advance;
                        if (cxMin < clipLeft) cxMin = clipLeft;
                        if (cxMax > clipRight) cxMax = clipRight;
                        // A glyph clipped away horizontally is skipped, but the pen still moves
                        // past it.
                        if (cxMin < cxMax && penY > minY)
                            font.drawGlyph(c, dest, offset, stride, clipLeft, clipTop, clipRight, clipBottom,
                                    penX, penY, textColor, opacity);
                        penX += advance << 15;
                    }
                }
            }
        }

        // Buffer chars
        for (int i = charCount - 1; i >= 0; i--) {
            char c = (char) chars[i];
            int advance = font.charWidth(c) << 15;
            if (advance != 0 && c != ' ') {
                font.drawGlyph(c, dest, offset, stride, clipLeft, clipTop, clipRight, clipBottom,
                        penX, penY, textColor, opacity);
            }
            penX += advance;
        }
    }

    private void layout() {
        charSum = 0;
        if (font == null)
            return;

        int maxW = 0;
        int w = 0;
        int h = font.height;

        // Native text
        String s = text;
        if (s != null) {
            int len = s.length();
            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);
                charSum += c;

                if (c == '\n') {
                    h += font.height;
                    if (w > maxW)
                        maxW = w;
                    w = 0;
                } else if (c == '\t') {
                    w += font.tabAdvance(w);
                } else {
                    w += font.charWidth(c);
                }
            }
        }

        // Buffer chars
        for (int i = charCount - 1; i >= 0; i--) {
            char c = (char) chars[i];
            charSum += c;
            w += font.charWidth(c);
        }

        // width is the widest line, with the buffered characters added to the last line, and
        // height is font.height for each line.
        if (w > maxW) width = w;
        else width = maxW;
        height = h;
    }

    public final void setNumber(int num) {
        charCount = 0;
        do {
            // The least significant digit is stored first: 407 gives '7', '0', '4', which draws as
            // "407". Past capacity, only the lowest digits are kept.
            chars[charCount++] = (byte) (48 + num % 10);
            num /= 10;
        } while (num != 0 && charCount < capacity);
        layout();
    }

    public final void setChars(StringBuffer sb) {
        charCount = 0;
        // Copies from the end, so with capacity 3 the buffer "12345" keeps '5', '4', '3' and shows
        // "345".
        for (int i = sb.length() - 1; i >= 0; i--) {
            chars[charCount++] = (byte) sb.charAt(i);
            if (charCount == capacity)
                break;
        }
        layout();
    }

    public final void setText(String s) {
        text = s;
        layout();
    }

    // Breaks lines at the last space before the width is exceeded, then sets the text
    public final void wrapText(StringBuffer sb) {
        BitmapFont f = font;
        if (f == null) {
            f = defaultFont;
            font = f;
        }

        int lineW = 0;
        int maxW = this.width;
        int len = sb.length();
        int lastSpace = -1;
        int lastSpaceW = 0;

        for (int i = 0; i < len; i++) {
            char c = sb.charAt(i);
            if (c == '\n') {
                lineW = 0;
            } else if (c == '\t') {
                lineW += f.tabAdvance(lineW);
            } else {
                lineW += f.charWidth(c);
                if (c == ' ') {
                    lastSpace = i;
                    lastSpaceW = lineW;
                }
                // On overflow the last space becomes a newline and its width comes off the total.
                // With a limit of 50 and 10 per character, "ab cdef" becomes "ab\ncdef", and the
                // total drops from 60 to 30 at 'e'. A line with no space is left unbroken.
                if (lineW > maxW) {
                    lineW -= lastSpaceW;
                    if (lastSpace != -1)
                        sb.setCharAt(lastSpace, '\n');
                    lastSpace = -1;
                    lastSpaceW = 0;
                }
            }
        }

        setText(sb.toString());
    }

    public final void loadText(String path) {
        StringBuffer sb = new StringBuffer("/");
        sb.append(path);
        String p = sb.toString();
        InputStream is = getClass().getResourceAsStream(p);
        // A missing resource leaves the text as it was.
        if (is == null)
            return;

        StringBuffer content = new StringBuffer();
        try {
            while (true) {
                int ch = is.read();
                if (ch == -1) break;
                // Each byte becomes one char from 0 to 255, with no multi-byte decoding; a read
                // error wraps whatever was read so far.
                content.append((char) ch);
            }
            is.close();
        } catch (IOException e) {
        }
        wrapText(content);
    }

    public final void setCapacity(int cap) {
        capacity = cap;
        chars = new byte[cap];
        // Needs font to be set; the next layout recomputes width anyway.
        width += cap * font.charWidth('0');
    }

    public final String toString() {
        return text;
    }

    public static final void setDefaultFont(BitmapFont f) {
        defaultFont = f;
    }

    public static final BitmapFont getDefaultFont() {
        return defaultFont;
    }

    public static final void setDefaultTextColor(int textColor) {
        defaultTextColor = textColor;
    }

}
