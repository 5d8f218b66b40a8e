package app.text;

public class Display extends Sprite {
    public Platform surface;
    int keyMask[] = new int[2];
    char keyQueue[] = new char[10];
    int queueHead;
    int queueTail;
    public int pointerX;
    public int pointerY;
    public int buffer[];
    public boolean muted;
    public boolean paused;
    int lastTime;
    public int elapsed;
    int dirtyRects[] = new int[40];
    public int dirtyCount;

    public final void releaseBuffer() {
        if (this.buffer != null) {
            this.freeInts(this.buffer);
            this.buffer = null;
        }
    }

    protected final void drawSelf(final int buffer[], final int bufferStride, final int bufferHeight, int dstX, int dstY, final int dstRight, int dstBottom) {
        final int bufferWidth = this.getWidth();
        int dstStart = (dstY * bufferStride) + dstX;
        int srcStart = ((dstY - this.clipTop) * bufferWidth) + (dstX - this.clipLeft);
        final int length = dstRight - dstX;
        while (dstY < dstBottom) {
            System.arraycopy(this.buffer, srcStart, buffer, dstStart, length);
            srcStart += bufferWidth;
            dstStart += bufferStride;
            dstY++;
        }
    }

    public final void setSurface(final Platform platform) {
        this.surface = platform;
        this.lastTime = platform.getTime();
    }

    public final boolean isActive() {
        return !this.paused;
    }

    public final boolean isKeyDown(final char key) {
        if (key <= '9') {
            return (this.keyMask[key >> 5] & (1 << (key & 31))) != 0;
        } else {
            return false;
        }
    }

    public final void pressKey(final char key) {
        if (key <= '9') {
            final int[] mask = this.keyMask;
            final int slot = key >> 5;
            mask[slot] |= 1 << (key & 31);
        }

        if (key == '\u0005' && (this.keyMask[0] & 0x1F) != 0) {
            return;
        }

        final int nextHead = this.queueTail + 1;
        final int newHead = nextHead == 10 ? 0 : nextHead;
        if (newHead != this.queueHead) {
            this.keyQueue[this.queueTail] = key;
            this.queueTail = newHead;
        }
    }

    public final char pollKey() {
        final int head = this.queueHead;
        if (head == queueTail) {
            return '\u0000';
        }
        final char key = this.keyQueue[head];
        final int nextHead = head + 1;
        queueHead = nextHead == 10 ? 0 : nextHead;
        return key;
    }

    public final boolean isEitherKeyDown(final char first, final char second) {
        return first == second || isKeyDown(second);
    }

    public final void releaseKey(final char key) {
        if (key <= '9') {
            final int[] mask = this.keyMask;
            final int slot = key >> 5;
            mask[slot] &= ~(1 << (key & 31));
        }
    }

    public final void propagateClip(int left, int top, int right, int bottom) {
        if (this.parent != null) {
            this.parent.propagateClip(left, top, right, bottom);
        } else {
            if (right - left < 8) {
                right = left + 8;
            }
            if (bottom - top < 8) {
                bottom = top + 8;
            }
            if (left < this.clipLeft) {
                left = this.clipLeft;
            }
            if (right > this.clipRight) {
                right = this.clipRight;
            }
            if (top < this.clipTop) {
                top = this.clipTop;
            }
            if (bottom > this.clipBottom) {
                bottom = this.clipBottom;
            }
            if (left < right && top < bottom) {
                final int[] rects = this.dirtyRects;
                int index = this.dirtyCount;
                int i = 0;
                while (i < index) {
                    int r0l = rects[i++];
                    int r0t = rects[i++];
                    int r0r = rects[i++];
                    int r0b = rects[i++];
                    int left2 = r0l;
                    int top2 = r0t;
                    int right2 = r0r;
                    int bottom2 = r0b;
                    if (left2 < left) {
                        r0l = left;
                    }
                    if (top2 < top) {
                        r0t = top;
                    }
                    if (right2 > right) {
                        r0r = right;
                    }
                    if (bottom2 > bottom) {
                        r0b = bottom;
                    }
                    if (r0l < r0r && r0t < r0b) {
                        if (left >= left2 && right <= right2 && top >= top2 && bottom <= bottom2) {
                            this.dirtyCount = index;
                            return;
                        }
                        if (r0l == left && r0r == right && r0t <= top && r0b < bottom) {
                            top = r0b;
                        } else {
                            if (left > left2) {
                                left = left2;
                            }
                            if (top > top2) {
                                top = top2;
                            }
                            if (right < right2) {
                                right = right2;
                            }
                            if (bottom < bottom2) {
                                bottom = bottom2;
                            }
                            if (i < index) {
                                System.arraycopy(rects, i, rects, i - 4, index - i);
                            }
                            index -= 4;
                            i = 0;
                        }
                    }
                }

                if (index <= rects.length - 4) {
                    rects[index++] = left;
                    rects[index++] = top;
                    rects[index++] = right;
                    rects[index++] = bottom;
                } else {
                    // No slot is left: the last rectangle grows to cover the new one.
                    rects[index - 4] = Math.min(rects[index - 4], left);
                    rects[index - 3] = Math.min(rects[index - 3], top);
                    rects[index - 2] = Math.max(rects[index - 2], right);
                    rects[index - 1] = Math.max(rects[index - 1], bottom);
                }
                this.dirtyCount = index;
            }
        }
    }

    public final void paintDirty() {
        if (!isActive()) {
            return;
        }

        updateTransform(0, 0, unit);

        final int rects[] = this.dirtyRects;
        int index = this.dirtyCount;

        int left, top, right, bottom;
        for (int i = 0; i < index; ) {
            left = rects[i++];
            top = rects[i++];
            right = rects[i++];
            bottom = rects[i++];

            if (left < right && top < bottom) {
                super.drawSelf(this.buffer, this.width, this.height, left, top, right, bottom);
                if (this.surface != null) {
                    this.surface.repaintArea(left, top, right, bottom);
                } else if (this.parent != null) {
                    this.parent.propagateClip(this.clipLeft + left, this.clipTop + top, this.clipLeft + right, this.clipTop + bottom);
                }
            }
        }
        this.dirtyCount = 0;
    }

    public final void repaint() {
        this.updateTransform(0, 0, unit);

        if (this.dirtyCount != 0) {
            final int w = this.width;
            final int h = this.height;

            for (int y = 0; y < h && isActive(); y += 8) {
                this.drawRegion(0, y, w, y + 8);
            }
            if (isActive()) {
                this.dirtyCount = 0;
            }
        }
    }

    public void onTick() {}

    public void setSize(final int width, final int height) {
        if (width != this.width || height != this.height) {
            this.releaseBuffer();
            this.buffer = allocInts(width * height);
            this.width = width;
            this.height = height;
            this.clipLeft = 0;
            this.clipTop = 0;
            this.clipRight = width;
            this.clipBottom = height;
            this.dirtyCount = 0;
            this.propagateClip(0, 0, width, height);
        }
    }

    public final void playSound(final String name) {
        if (!this.muted && this.isActive()) {
            this.surface.playSound(name, false);
        }
    }

    public final void playSoundIfIdle(final String name) {
        if (!this.muted && this.isActive()) {
            this.surface.playSound(name, true);
        }
    }

    public final void advanceTime(final int delta) {
        if (!this.isActive()) {
            return;
        }

        int newTime = this.surface.getTime();
        int delta2 = (this.lastTime + delta) - newTime;
        if (delta2 > 0 && delta2 < 1000) {
            this.surface.sleep(delta2);
            newTime = this.surface.getTime();
        }
        this.elapsed = newTime - this.lastTime;
        this.lastTime = newTime;
    }

    final void drawRegion(int x1, int y1, int x2, int y2) {
        if (x2 > this.width) {
            x2 = this.width;
        }
        if (y2 > this.height) {
            y2 = this.height;
        }
        super.drawSelf(this.buffer, this.width, this.height, x1, y1, x2, y2);
        this.surface.repaintArea(x1, y1, x2, y2);
        this.advanceTime(10);
    }
}
