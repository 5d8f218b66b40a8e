/*
 * Decodes a compressed sprite into an int-per-pixel layout and draws that layout into a
 * destination buffer, either unscaled or scaled, with fixed blend levels. Each decoded int keeps a
 * colour in its low 24 bits, a mode in its top 3 bits and a run length in bits 24 to 28. Mode 0
 * marks transparent pixels, mode 7 marks spans copied as they are, and modes 1 to 6 mix with the
 * background. decodeSprite writes this layout using a static ring of recent colours; blit reads
 * pixels, width ints per row, and dispatches on the mode.
 */
package app.text;

public class SpriteCodec extends FixedMath {
    public int pixels[];
    boolean opaque;
    byte flag;
    boolean used;
    short refY;
    short height;
    short width;
    short refX;

    // Eighths of its colour that the source keeps after decodeSprite pre-darkens it, by blend mode
    static final int SOURCE_SHARE[] = {0, 1, 2, 4, 4, 6, 6, 8};

    // Recently decoded colours, referenced by codes 150 and up
    public static int palette[];

    /**
     * Bytes 150..255 name one of the 106 palette slots, bytes below 128 start a two-byte 15-bit
     * colour, 128..133 set the mode of the next pixel, and 134..149 encode transparent runs. The
     * palette is zeroed on entry, so references reach only colours decoded in the same call.
     */
    final void decodeSprite(final int out[], final byte in[], int offset, final int limit) {
        int mode = 0;
        int run = 0;
        int writeIndex = 0;
        int wordIndex = 0;
        int pal[] = palette;

        if (pal == null) {
            pal = new int[106];
            palette = pal;
        } else {
            for (int i = 0; i < 106; i++) {
                pal[i] = 0;
            }
        }
        int nextPaletteSlot = 0;

        while (true) {
            int word = in[offset++] & 255;
            int pixel;

            if (word >= 150) {
                out[writeIndex++] = pal[word - 150];
                continue;
            }
            if (word < 128) {
                final int rgbKey = (word << 8) | (in[offset++] & 255);
                // The three 5-bit channels move to the top of their bytes, so key 0x7FFF becomes
                // 0xF8F8F8. Each new colour also enters the palette ring, which wraps after slot
                // 105.
                pixel = ((rgbKey & 0x7C00) << 9) | ((rgbKey & 0x03E0) << 6) | ((rgbKey & 0x001F) << 3);
                pal[nextPaletteSlot++] = pixel;
                if (nextPaletteSlot == 106) {
                    nextPaletteSlot = 0;
                }
                out[writeIndex++] = pixel;
                continue;
            }
            // Pixels written since the last blended pixel form a literal span. Each is tagged mode
            // 7 with the distance to the span's end, capped at 32, so blit can start copying at
            // any clipped column. A span of 3 gets lengths 3, 2 and 1; a span of 40 begins with
            // nine pixels of length 32.
            run = writeIndex - wordIndex;
            while (true) {
                // Tag the pending literal pixels as copy spans
                int completeOpaqueRuns;
                for (completeOpaqueRuns = run; completeOpaqueRuns >= 32; completeOpaqueRuns--) {
                    out[(writeIndex - completeOpaqueRuns)] |= 0xFF000000;
                }
                while (completeOpaqueRuns != 0) {
                    out[writeIndex - completeOpaqueRuns] |= 0xE0000000 | ((completeOpaqueRuns - 1) << 24);
                    completeOpaqueRuns--;
                }
                while (word >= 134) {
                    run = (word - 134);
                    // Code 134 ends decoding when it is the last byte before limit, the only way
                    // this method returns. Otherwise it reads an extension byte whose low 3 bits
                    // set the mode and whose upper 5 bits give a run of 16..47.
                    if (run == 0) {
                        if (offset == limit) {
                            return;
                        } else {
                            final int info = in[offset++] & 255;
                            mode = info & 7;
                            run = info >> 3;
                            run += 16;
                        }
                    }
                    // Transparent runs use the same trailing counts with mode 0: a run of 3 is
                    // written as 2, 1 and 0, meaning skip 3, 2 and 1. Longer runs begin with
                    // pixels that skip 32.
                    while (run >= 32) {
                        --run;
                        out[writeIndex++] =  0x1F000000;
                    }
                    while (true) {
                        completeOpaqueRuns = run;
                        run--;
                        if (completeOpaqueRuns <= 0) {
                            break;
                        }
                        out[writeIndex++] = run << 24;
                    }
                    word = in[offset++] & 255;
                    // Palette codes also satisfy word >= 134, so they must leave the run loop
                    // here.
                    if (word >= 150) {
                        break;
                    }
                }
                if (word >= 128 && word < 134) {
                    mode = word - 127;
                    word = in[offset++] & 255;
                }
                if (word >= 150) {
                    pixel = pal[word - 150];
                } else {
                    final int rgbKey = (word << 8) | (in[offset++] & 255);
                    pixel = ((rgbKey & 0x7C00) << 9) | ((rgbKey & 0x03E0) << 6) | ((rgbKey & 0x001F) << 3);
                    pal[nextPaletteSlot++] = pixel;
                    if (nextPaletteSlot == 106) {
                        nextPaletteSlot = 0;
                    }
                }
                // The colour is pre-darkened to its mode's share from SOURCE_SHARE, so blit only
                // adds the matching share of the background. Mode 1 keeps an eighth, mode 2 a
                // quarter, modes 3 and 4 a half, and modes 5 and 6 three quarters. The masks clear
                // bits shifted in from the neighbouring channel.
                if (mode <= 2) {
                    if (mode == 1) {
                        pixel = (pixel >> 3) & 0x1F1F1F;
                    } else {
                        pixel = (pixel >> 2) & 0x3F3F3F;
                    }
                } else if (mode <= 4) {
                    pixel = (pixel >> 1) & 0x7F7F7F;
                } else {
                    pixel = ((pixel >> 1) & 0x7F7F7F) + ((pixel >> 2) & 0x3F3F3F);
                }
                out[writeIndex++] = pixel | (mode << 29);
                // Blended pixels are not part of a literal span, so the next span starts after
                // this one.
                wordIndex = writeIndex;
                break;
            }
        }
    }

    /**
     * scale is the source step per destination pixel in 17.15, so unit copies 1:1 and half of unit
     * doubles the size. Scale 0 returns 1 without drawing; any other scale returns 0.
     * dstOffsetX..dstRight by dstOffsetY..dstBottom is the area to fill, and originX, originY
     * place the sprite's top-left corner in 17.15.
     */
    final int blit(final int[] dst, final int dstStride, final int dstHeight, int dstOffsetX, int dstOffsetY, final int dstRight, final int dstBottom, final int originX, final int originY, final int scale, final int hintedAlpha, final int effectAlpha) {
        if (scale == 0) {
            return 1;
        }
        int dstCursor = dstOffsetY * dstStride;
        int[] srcData = pixels;
        int srcStride = width;
        if (scale == unit) {
            dstCursor += dstOffsetX;
            final int opaqueSpan = dstRight - dstOffsetX;
            int srcCursor = (dstOffsetX - (originX >> 15)) + ((dstOffsetY - (originY >> 15)) * srcStride);

            if (this.opaque) {
                while (dstOffsetY < dstBottom) {
                    System.arraycopy(srcData, srcCursor, dst, dstCursor, opaqueSpan);
                    srcCursor += srcStride;
                    dstCursor += dstStride;
                    dstOffsetY++;
                }
            } else {
                final int srcRowSkip = srcStride - opaqueSpan;
                final int dstRowSkip = dstStride - opaqueSpan;
                final int ALPHA_SHIFT = 29;
                final int ALPHA_MASK = 0x1F;
                final int RUN_LENGTH_SHIFT = 24;
                final int HALF_RGB_MASK = 0x7F7F7F;
                final int QUARTER_RGB_MASK = 0x3F3F3F;
                final int INV_RGB_MASK = 0x1F1F1F;
                while (dstOffsetY < dstBottom) {
                    int remaining = opaqueSpan;
                    // Each case advances both cursors by exactly what it takes from remaining, so
                    // at the end of a row the row skips line the cursors up with the next row.
                    while (remaining > 0) {
                        int pixel = srcData[srcCursor];
                        switch (pixel >>> ALPHA_SHIFT) {
                            case 0:
                                // A transparent run skips 1 plus its stored count, but never past
                                // the area's right edge, since a run can extend beyond it.
                                final int horizontalStep = 1 + (pixel >> RUN_LENGTH_SHIFT);
                                int actualHorizontalStep = horizontalStep;
                                if (horizontalStep > remaining) {
                                    actualHorizontalStep = remaining;
                                }
                                remaining -= actualHorizontalStep;
                                srcCursor += actualHorizontalStep;
                                dstCursor += actualHorizontalStep;
                                break;
                            case 1:
                                final int dstDarkeningPixel = dst[dstCursor];
                                // Mode 1 keeps seven eighths of the background; modes 2, 3 and 4,
                                // and 5 and 6 below keep three quarters, a half and a quarter.
                                // Each adds the pre-darkened source, so mode 3 white over black
                                // gives 0x7C7C7C.
                                dst[dstCursor] = (dstDarkeningPixel - ((dstDarkeningPixel >> 3) & INV_RGB_MASK)) + pixel;
                                remaining--;
                                srcCursor++;
                                dstCursor++;
                                break;
                            case 2:
                                final int dstShadowPixel = (dst[dstCursor] >> 2) & QUARTER_RGB_MASK;
                                dst[dstCursor] = pixel + ((dstShadowPixel) + (dstShadowPixel) + (dstShadowPixel));
                                remaining--;
                                srcCursor++;
                                dstCursor++;
                                break;
                            case 3:
                            case 4:
                                final int dstPixel = dst[dstCursor];
                                dst[dstCursor] = pixel + ((dstPixel >> 1) & HALF_RGB_MASK);
                                remaining--;
                                srcCursor++;
                                dstCursor++;
                                break;
                            case 5:
                            case 6:
                                final int dstQuarterPixel = dst[dstCursor];
                                dst[dstCursor] = pixel + ((dstQuarterPixel >> 2) & QUARTER_RGB_MASK);
                                remaining--;
                                srcCursor++;
                                dstCursor++;
                                break;
                            case 7:
                                final int copyLength = ((pixel >> RUN_LENGTH_SHIFT) & ALPHA_MASK) + 1;
                                int actualCopyLength = copyLength;
                                if (copyLength > remaining) {
                                    actualCopyLength = remaining;
                                }
                                System.arraycopy(srcData, srcCursor, dst, dstCursor, actualCopyLength);
                                remaining -= actualCopyLength;
                                srcCursor += actualCopyLength;
                                dstCursor += actualCopyLength;
                                break;
                        }
                    }
                    srcCursor += srcRowSkip;
                    dstCursor += dstRowSkip;
                    dstOffsetY++;
                }
            }
            return 0;
        }

        // stepXInverse is destination pixels per source pixel in 17.15; worldX and worldY are the
        // source coordinates of the area's first column and row.
        final int stepXInverse = 1073741824 / scale;
        int worldX = (dstOffsetX - (originX >> 15)) * scale;
        int worldY = (dstOffsetY - (originY >> 15)) * scale;

        while (dstOffsetY < dstBottom) {
            int srcRowIndex = (worldY >> 15) * srcStride;
            worldY += scale;
            int textureWorldX = worldX;
            for (int x = dstOffsetX; x < dstRight; x++) {
                int pixel = srcData[srcRowIndex + (textureWorldX >> 15)];
                int alphaNibble = pixel >>> 29;
                textureWorldX += scale;
                if (alphaNibble != 0) {
                    final int dstPos = dstCursor + x;
                    final int dstPixel = dst[dstPos];
                    if (effectAlpha != unit) {
                        // The source is brought from its own mode's share to the reduced mode's.
                        final int share = SOURCE_SHARE[alphaNibble];
                        // For example, mode 6 at effectAlpha 16384 becomes mode 3, and red 0x60
                        // becomes 0x60 * 4 / 6 = 0x40 before it mixes with half the background.
                        alphaNibble = (alphaNibble * effectAlpha) >> 15;
                        if (alphaNibble == 0) {
                            continue;
                        }
                        final int newShare = SOURCE_SHARE[alphaNibble];
                        pixel = ((pixel >> 16 & 255) * newShare / share << 16) | ((pixel >> 8 & 255) * newShare / share << 8) | ((pixel & 255) * newShare / share);
                    }
                    if (alphaNibble == 7) {
                        dst[dstPos] = pixel;
                        continue;
                    }
                    if (alphaNibble == 1) {
                        dst[dstPos] = (dstPixel - ((dstPixel >> 3) & 0x1F1F1F)) + pixel;
                        continue;
                    }
                    if (alphaNibble <= 2) {
                        dst[dstPos] = pixel + ((dstPixel >> 1) & 0x7F7F7F) + ((dstPixel >> 2) & 0x3F3F3F);
                        continue;
                    }
                    if (alphaNibble <= 4) {
                        dst[dstPos] = pixel + ((dstPixel >> 1) & 0x7F7F7F);
                        continue;
                    }
                    dst[dstPos] = pixel + ((dstPixel >> 2) & 0x3F3F3F);
                    continue;
                }
                // A transparent pixel skips the rest of its run in destination columns. With scale
                // 16384, stepXInverse is 65536, so a stored count of 3 skips 6 more columns and 3
                // more source pixels, on top of the loop's x++.
                int skipBytes = (pixel >> 24) * stepXInverse >> 15;
                x += skipBytes;
                textureWorldX += skipBytes * scale;
            }
            dstCursor += dstStride;
            dstOffsetY++;
        }
        return 0;
    }
}
