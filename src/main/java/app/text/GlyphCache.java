/*
 * Loads sprite entries on demand from a chain of resource files that together form one byte
 * stream, and caches them in a slot array. The stream starts with a varint header of slot count,
 * buffer size and per-entry lengths, which init turns into absolute offsets. Each entry is then
 * found by seek and parsed by loadEntry. getGlyph marks entries used, and reclaimSpace gives each
 * entry a second chance, freeing only those untouched since its last pass. readVarint, seek and
 * loadEntry share the read position streamPos, and each moves into the next file when a read hits
 * the end of the current one.
 */
package app.text;

import java.io.IOException;
import java.io.InputStream;

public class GlyphCache extends FixedMath {

    int slotCount;
    SpriteCodec[] entries;
    public boolean aborted;

    int cursor;
    String resourceName;
    int currentBlock;
    byte[] buffer;
    int[] offsets;
    StringBuffer nameBuf;
    int streamPos;
    Platform platform;
    InputStream input;

    static final int PACK_FLAG = 106;
    static final int OPAQUE_FLAG = 111;
    static final int CODEC_FLAG = 114;

    private final void init(String name, int style) {
        FixedMath.memoryListener = this;

        resourceName = name;
        nameBuf = new StringBuffer();
        streamPos = 0;
        openBlock(0);

        try {
            streamPos = 0;

            slotCount = readVarint();
            entries = new SpriteCodec[slotCount];
            offsets = new int[slotCount + 1];

            int bufSize = readVarint();
            if (bufSize != 0)
                buffer = new byte[bufSize];

            for (int i = 1; i <= slotCount; i++)
                offsets[i] = readVarint();

            // Turns lengths into absolute starts: with the header ending at 10 and lengths 5 and
            // 7, offsets become 10, 15 and 22, and offsets[i + 1] marks where entry i ends.
            offsets[0] = streamPos;
            for (int i = 1; i <= slotCount; i++)
                offsets[i] += offsets[i - 1];

            // Entry 0 is loaded at once. Later entries read into buffer from 623 onward, and pack
            // entries decode from offset 0, so they reuse what entry 0 left in the first 623
            // bytes.
            loadEntry(0);
        } catch (IOException e) {
        }
    }

    private final void openBlock(int block) {
        StringBuffer buf = nameBuf;
        buf.setLength(0);
        buf.append('/');
        buf.append(resourceName);
        // For block 2 of a resource named "font", the path is "/font2.bin".
        buf.append(String.valueOf(block));
        buf.append(".bin");
        String path = buf.toString();

        try {
            if (input != null)
                input.close();
            input = getClass().getResourceAsStream(path);
        } catch (IOException e) {
            input = null;
        }

        // Each file holds 32768 bytes of the stream, so offset 70000 lies in block 2, which begins
        // at 65536.
        streamPos = block << 15;
        currentBlock = block;
    }

    private final void loadEntry(int index) throws IOException {
        seek(offsets[index]);

        SpriteCodec e = new SpriteCodec();
        e.flag = (byte) readVarint();
        int width = readVarint();
        e.width = (short) width;
        int height = readVarint();
        e.height = (short) height;
        e.refX = (short) readVarint();
        e.refY = (short) readVarint();

        int entryStart = streamPos;
        // After the five header fields, streamPos sits at the payload, and the next entry's offset
        // bounds it.
        int dataSize = offsets[index + 1] - entryStart;

        int destPos;
        int bufPos;
        if (index == 0) {
            destPos = dataSize;
            bufPos = 0;
        } else {
            destPos = dataSize + 623;
            bufPos = 623;
        }

        int rawSize = 0;

        if (e.flag == PACK_FLAG) {
            rawSize = readVarint();
            // A zero rawSize is a one-byte varint, so one byte comes off both dataSize and
            // destPos.
            if (rawSize == 0) {
                e.opaque = true;
                destPos--;
                dataSize--;
            } else {
                // The last rawSize payload bytes are alpha runs, and destPos becomes their start.
                // For entry 3 with dataSize 100, rawSize 20 and a one-byte varint, the bytes land
                // at 623 to 721 and the runs begin at 702.
                destPos = destPos - rawSize - (streamPos - entryStart);
                dataSize -= streamPos - entryStart;
            }
        } else if (e.flag == OPAQUE_FLAG) {
            e.opaque = true;
            e.flag = CODEC_FLAG;
        }

        // Read data into buffer
        int remaining = dataSize;
        while (remaining > 0) {
            int n = input.read(buffer, bufPos, remaining);
            // The current file has ended; seek at the unchanged streamPos opens the next block and
            // reading resumes there.
            if (n == -1) {
                seek(streamPos);
                continue;
            }
            remaining -= n;
            bufPos += n;
            streamPos += n;
        }

        int pixelCount = width * height;
        int[] pixels = allocInts(pixelCount);
        e.pixels = pixels;

        byte[] buf = buffer;

        switch (e.flag) {
            case PACK_FLAG:
                // Writes height and width as big-endian 16-bit values into bytes 163 to 166, then
                // decodes bytes 0 up to destPos.
                buf[163] = (byte) (height >> 8);
                buf[164] = (byte) height;
                buf[165] = (byte) (width >> 8);
                buf[166] = (byte) width;
                platform.decodeBlock(buf, 0, destPos, width, height, pixels, 0);

                // Alpha runs follow the image data: each byte holds a run length and a shade mode
                if (rawSize != 0) {
                    int pixelIndex = 0;
                    int readPos = destPos;
                    while (pixelCount != 0) {
                        // Each run byte holds the count in its top five bits, with 0 meaning 32,
                        // and the mode in its low three. b << 29 moves the mode into bits 29 to
                        // 31, so alpha is 0 only for mode 0. The count, after it is decremented,
                        // goes into bits 24 to 28. For b = 0x1F the count is 3 and the mode 7,
                        // giving top bytes 0xE2, 0xE1 and 0xE0. The runs must add up to exactly
                        // width*height, because the loop ends only when pixelCount reaches 0.
                        int b = buf[readPos++] & 255;
                        int count = b >> 3;
                        if (count == 0)
                            count = 32;
                        int mode = b & 7;
                        int alpha = b << 29;
                        pixelCount -= count;

                        if (alpha == 0) {
                            while (count-- != 0)
                                pixels[pixelIndex++] = count << 24;
                        } else switch (mode) {
                            case 7:
                                while (count-- != 0) {
                                    pixels[pixelIndex] = alpha | (count << 24) | (pixels[pixelIndex] & 0xFFFFFF);
                                    pixelIndex++;
                                }
                                break;
                            default:
                                while (count-- != 0) {
                                    int px = pixels[pixelIndex];
                                    int rgb;
                                    // The masks keep shifted bits from spilling between channels:
                                    // mode 1 scales each channel by 1/8, mode 2 by 1/4, modes 3
                                    // and 4 by 1/2, and modes 5 and 6 by 1/2 plus 1/4.
                                    if (mode <= 2) {
                                        if (mode == 1)
                                            rgb = (px >> 3) & 0x1F1F1F;
                                        else
                                            rgb = (px >> 2) & 0x3F3F3F;
                                    } else if (mode <= 4) {
                                        rgb = (px >> 1) & 0x7F7F7F;
                                    } else {
                                        rgb = ((px >> 1) & 0x7F7F7F) + ((px >> 2) & 0x3F3F3F);
                                    }
                                    pixels[pixelIndex] = alpha | (count << 24) | rgb;
                                    pixelIndex++;
                                }
                        }
                    }
                }
                break;
            case CODEC_FLAG:
                e.decodeSprite(pixels, buf, 623, destPos);
                break;
            default:
                break;
        }

        entries[index] = e;
    }

    /**
     * Reads big-endian groups of seven bits, where a set top bit means another byte follows: 0x81
     * 0x05 gives (1 << 7) | 5 = 133. A read of -1 means the file ended, and seek at streamPos then
     * opens the next file.
     */
    private final int readVarint() throws IOException {
        int value = input.read();
        if (value == -1) {
            seek(streamPos);
            value = input.read();
        }
        streamPos++;
        if (value >= 128) {
            value &= 127;
            int next;
            do {
                next = input.read();
                if (next == -1) {
                    seek(streamPos);
                    next = input.read();
                }
                streamPos++;
                value = (value << 7) | (next & 127);
            } while (next >= 128);
        }
        return value;
    }

    final void seek(int offset) throws IOException {
        // A stream can only move forward, so going back or to another block reopens that block's
        // file. The gap is then read and discarded into buffer past 623, in chunks of at most
        // buffer.length - 623 bytes, so the first 623 bytes survive.
        int block = offset >> 15;
        if (block != currentBlock || offset < streamPos)
            openBlock(block);

        int limit = buffer.length - 623;
        while (true) {
            int delta = offset - streamPos;
            if (delta == 0)
                return;
            if (delta > limit)
                delta = limit;
            int n = input.read(buffer, 623, delta);
            if (n == -1)
                return;
            streamPos += n;
        }
    }

    // Evicts entries other than entry 0 that were not used since the last scan, until enough bytes are freed
    public final boolean reclaimSpace(int bytesNeeded) {
        // Setting aborted stops a preload that is in progress.
        aborted = true;
        // Two passes let entries whose used flag was cleared on the first pass be freed on the
        // second.
        int scans = slotCount << 1;
        int idx = cursor;
        while (scans != 0) {
            SpriteCodec e = entries[idx];
            if (e != null && idx != 0) {
                if (e.used) {
                    e.used = false;
                } else if (e.pixels != null) {
                    // Each pixel int counts as four bytes.
                    bytesNeeded -= e.pixels.length << 2;
                    freeInts(e.pixels);
                    e.pixels = null;
                    entries[idx] = null;
                    if (bytesNeeded <= 0) {
                        cursor = idx;
                        return true;
                    }
                }
            }
            scans--;
            idx++;
            if (idx == slotCount)
                idx = 0;
        }

        cursor = idx;
        return false;
    }

    // Returns the entry, loading it on demand
    public final SpriteCodec getGlyph(int index) {
        // An entry that fails to load leaves a null here, and the used assignment below then
        // throws.
        SpriteCodec e = entries[index];
        if (e == null) {
            try {
                loadEntry(index);
            } catch (IOException ex) {
            }
            e = entries[index];
        }
        // The used mark lets this entry survive one reclaim pass.
        e.used = true;
        return e;
    }

    // Fetches an entry and draws it into dest
    public final int renderGlyph(int index, int[] dest, int destStride, int destHeight,
                                 int clipL, int clipT, int clipR, int clipB,
                                 int originX, int originY, int inverseScale, int hintedAlpha, int opacity) {
        SpriteCodec e = getGlyph(index);
        return e.blit(dest, destStride, destHeight, clipL, clipT, clipR, clipB, originX, originY, inverseScale, hintedAlpha, opacity);
    }

    public final void preload(int start, int end) {
        // Bounds are inclusive, and the loop stops once a reclaim has set aborted.
        for (int i = start; i <= end && !aborted; i++)
            getGlyph(i);
    }

    public final void clearEntries(int start, int end) {
        for (int i = start; i <= end; i++)
            entries[i] = null;
    }

    public final void clearEntry(int index) {
        entries[index] = null;
    }

    public final void closeStream() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            }

            input = null;
            // No block number is -1, so the next seek reopens a file.
            this.currentBlock = -1;
        }

    }

    public GlyphCache(Platform platform, String name, int style) {
        // platform must be set before init, because init loads entry 0, which may call
        // platform.decodeBlock.
        this.platform = platform;
        this.init(name, style);
    }
}
