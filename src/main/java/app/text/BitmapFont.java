/*
 * Loads a proportional bitmap font from a classpath resource and draws its run-length coded glyphs
 * into an int pixel buffer. load must run first: it sets the stream that readVarInt reads, fills
 * widths and offsets for each character, and reads all glyph bytes into data. measure and
 * charWidth then use the widths, and drawGlyph decodes the bytes between offsets[i] and offsets[i
 * + 1].
 */
package app.text;

import java.io.IOException;
import java.io.InputStream;

public class BitmapFont extends FixedMath {
    int height;
    int ascent;
    int firstChar;
    int lastChar;
    int spaceWidth;
    int tabWidth;
    short widths[];
    /**
     * Holds one entry per character plus an end entry, so offsets[i] and offsets[i + 1] bound
     * glyph i; an equal pair means the character has no glyph.
     */
    int offsets[];
    byte data[];

    final int charWidth(final char c) {
        if (c == ' ') {
            return this.spaceWidth;
        }
        return c < this.firstChar || c > this.lastChar ? 0 : this.widths[c - this.firstChar];
    }

    /**
     * Advances to the next multiple of tabWidth, which is eight space widths. With tabWidth 32, x
     * = 40 gives 24 and reaches 64, while x = 64 gives a full 32.
     */
    final int tabAdvance(final int x) {
        return this.tabWidth - x % this.tabWidth;
    }

    public final int measure(final String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            final char ch = text.charAt(i);
            if (ch != '\t') {
                width += this.charWidth(text.charAt(i));
            } else {
                width += this.tabAdvance(width);
            }
        }
        return width;
    }

    InputStream stream;

    public final boolean load(final String path) {
        try {
            StringBuffer resPath = new StringBuffer("/");
            resPath.append(path);
            this.stream = this.getClass().getResourceAsStream(resPath.toString());
            if (this.stream == null) {
                return false;
            }

            this.spaceWidth = this.readVarInt();
            this.tabWidth = this.spaceWidth << 3;
            this.height = this.readVarInt();
            this.ascent = this.readVarInt();
            this.firstChar = this.readVarInt();
            this.lastChar = this.readVarInt();

            final int charCount = this.lastChar - this.firstChar + 1;
            this.offsets = allocInts(charCount + 1);
            this.widths = this.allocShorts(charCount);

            int offset = 0;
            int width;
            for (int i = 0; i < charCount; i++) {
                this.offsets[i] = offset;
                // Each character has a varint byte length for its glyph, then a varint pixel width
                // only when that length is nonzero; the lengths accumulate into offsets.
                if ((width = this.readVarInt()) != 0) {
                    this.widths[i] = (short) this.readVarInt();
                }
                offset += width;
            }
            this.offsets[charCount] = offset;
            int count = this.readVarInt();
            this.data = this.allocBytes(count);

            // read may return fewer bytes than asked, so this loops until count is zero; an early
            // end of stream makes load return false.
            offset = 0;
            do {
                final int read = this.stream.read(this.data, offset, count);
                if (read == -1) {
                    throw new IOException("eof");
                }
                offset += read;
                count -= read;
            } while (count != 0);

            this.stream.close();
            this.stream = null;
            return true;
        } catch (final IOException exception) {
            return false;
        }
    }

    final void drawGlyph(final int ch, final int pixels[], final int stride, final int bufferHeight, final int clipLeft, final int clipTop, final int clipRight, final int clipBottom, final int originX, final int originY, final int color, final int alpha) {
        if (ch < this.firstChar || ch > this.lastChar) {
            return;
        }
        int start = this.offsets[ch - this.firstChar];
        final int end = this.offsets[ch - this.firstChar + 1];
        if (start == end) {
            return;
        }

        final int clipRightAdj = clipRight - 1;
        final int clipBottomAdj = clipBottom - 1;
        final int colorR = (color >> 16) & 0xFF;
        final int colorG = (color >> 8) & 0xFF;
        final int colorB = color & 0xFF;
        final int halfColor = (color >> 1) & 0x7F7F7F;

        final int rowWidth = this.widths[ch - this.firstChar];
        final byte data[] = this.data;

        // Origins are 17.15 fixed point and are truncated to whole pixels.
        int x = originX >> 15;
        final int startX = x;
        final int endX = x + rowWidth;
        int y = originY >> 15;

        while (start < end) {
            // The high nibble is a run length, with 0 meaning 16, and the low nibble is coverage
            // 0..15. Below full alpha, coverage is scaled, so alpha 16384 turns 12 into 6.
            final int rawValue = data[start++] & 0xFF;
            int run = rawValue >> 4;
            if (run == 0) {
                run = 16;
            }
            int coverage = rawValue & 0xF;
            if (coverage != 0 && alpha != unit) {
                coverage = (coverage * alpha) >> 15;
            }

            if (coverage == 0) {
                x += run;
                while (x >= endX) {
                    x -= rowWidth;
                    y++;
                }
                continue;
            }

            while (run-- != 0) {
                if (x >= clipLeft && x < clipRight && y >= clipTop && y < clipBottom) {
                    final int idx = y * stride + x;
                    // Coverage 15 writes the colour, 7 or 8 averages it with the background, and
                    // other levels blend each channel by coverage/16: background 0, colour 255 and
                    // coverage 4 give 63.
                    if (coverage == 15) {
                        pixels[idx] = color;
                    } else if (coverage >= 7 && coverage <= 8) {
                        pixels[idx] = ((pixels[idx] >> 1) & 0x7F7F7F) + halfColor;
                    } else {
                        final int bgR = (pixels[idx] >> 16) & 0xFF;
                        final int bgG = (pixels[idx] >> 8) & 0xFF;
                        final int bgB = pixels[idx] & 0xFF;
                        pixels[idx] = ((bgR + (((colorR - bgR) * coverage) >> 4)) << 16) | ((bgG + (((colorG - bgG) * coverage) >> 4)) << 8) | (bgB + (((colorB - bgB) * coverage) >> 4));
                    }
                    // At full alpha a shadow lands one pixel down and to the right. It is halved
                    // for coverage over 7 and kept at three quarters otherwise. The adjusted
                    // bounds keep the shadow inside the clip, and later rows overwrite it wherever
                    // the glyph has ink.
                    if (alpha == unit && x < clipRightAdj && y < clipBottomAdj) {
                        final int dropIdx = idx + stride + 1;
                        final int dropPixel = pixels[dropIdx];
                        if (coverage > 7) {
                            pixels[dropIdx] = (dropPixel >> 1) & 0x7F7F7F;
                        } else {
                            pixels[dropIdx] = (dropPixel & 0xFFFFFF) - ((dropPixel >> 2) & 0x3F3F3F);
                        }
                    }
                }
                x++;
                if (x == endX) {
                    y++;
                    x = startX;
                }
            }
        }
    }

    private final int readByte() throws IOException {
        final int value = this.stream.read();
        if (value == -1) {
            throw new IOException("eof");
        }
        return value;
    }

    /**
     * Big-endian base-128: a first byte below 128 is the value itself. Otherwise each byte adds
     * its low 7 bits while its top bit is set, so 0x81 0x05 gives 133 and 0x81 0x80 0x01 gives
     * 16385.
     */
    private final int readVarInt() throws IOException {
        int read = this.readByte();

        if (read >= 128) {
            read &= 0x7F;
            int nextByte;
            do {
                nextByte = this.readByte();
                read = (read << 7) | (nextByte & 0x7F);
            } while (nextByte >= 128);
        }
        return read;
    }

    public final int getHeight() {
        return this.height;
    }
}
