/*
 * Paints a backdrop under its children. First a vertical colour gradient fills rows down to 32
 * above a horizon taken from centerY. Then repeating 160-wide strips are drawn: the current frame
 * between skyBottom and the horizon, and glyph 3 below it. setSize moves the centre so the horizon
 * follows the height, and setSheet re-clips the upper band when the frame changes.
 */
package app;

import app.text.Camera;
import app.text.GlyphCache;

public class TiledMapView extends Camera {

    // Draws the sky gradient above the horizon and the two tiled backdrop strips, then the children
    protected final void drawSelf(int[] target, int stride, int bufferHeight, int left, int top, int right, int bottom) {
        // Horizon row is centerY shifted right by 15, less 36.
        int horizon = (this.centerY >> 15) - 36;
        int skyBottom = horizon - 32;
        int colorStep = 512;
        if (skyBottom > 64) {
            // The step spreads a weight of 32768 across the sky rows; example: skyBottom 200 gives
            // step 163, so row 0 has weight 32600. Short skies keep step 512.
            colorStep = 32768 / skyBottom;
        }

        int skyEnd = skyBottom;
        if (skyEnd > bottom) {
            skyEnd = bottom;
        }

        for (int row = top; row < skyEnd; ++row) {
            blendRect(target, stride, bufferHeight, left, row, right, row + 1, lerpColor(-13395457, -16754283, (skyBottom - row) * colorStep));
        }

        int farTop = top;
        if (farTop < skyBottom) {
            farTop = skyBottom;
        }

        int farBottom = bottom;
        if (farBottom > horizon) {
            farBottom = horizon;
        }

        int nearTop = farTop;
        if (nearTop < horizon) {
            nearTop = horizon;
        }

        int stripLeft = left;

        int tileLeft;
        // Walks left in 160 steps from centerX - 80 until the tile start is at or left of the clip
        // edge.
        for (tileLeft = (this.centerX >> 15) - 80; tileLeft > left; tileLeft -= 160) {
        }

        int stripRight;
        // Moves forward so the first strip ends right of the left edge; the strip being drawn always
        // overlaps the clip.
        for (stripRight = tileLeft + 160; stripRight <= left; stripRight += 160) {
            tileLeft += 160;
        }

        if (stripRight > right) {
            stripRight = right;
        }

        // Texture offset is kept shifted by 15; each strip adds 160 << 15 = 5242880.
        int textureX = tileLeft << 15;

        while (stripLeft < stripRight) {
            if (farTop < farBottom) {
                this.sheet.renderGlyph(this.frame, target, stride, bufferHeight, stripLeft, farTop, stripRight, farBottom, textureX, skyBottom << 15, 32768, 0, 32768);
            }

            if (nearTop < bottom) {
                this.sheet.renderGlyph(3, target, stride, bufferHeight, stripLeft, nearTop, stripRight, bottom, textureX, horizon << 15, 32768, 0, 32768);
            }

            stripLeft = stripRight;
            stripRight += 160;
            textureX += 5242880;
            if (stripRight > right) {
                stripRight = right;
            }
        }

        this.drawChildren(target, stride, bufferHeight, left, top, right, bottom);
    }

    public final void setSheet(GlyphCache sheet, int frame) {
        this.sheet = sheet;
        if (frame != this.frame) {
            this.frame = frame;
            int horizon = (this.centerY >> 15) - 36;
            // Only the upper band, from 32 rows above the horizon to the horizon, is re-clipped.
            this.propagateClip(0, horizon - 32, this.width, horizon);
        }

    }

    public final void setSize(int newWidth, int newHeight) {
        if (newWidth != this.width || newHeight != this.height) {
            // Centre sits at half the width and 120 rows above the bottom, so the horizon sits 156
            // rows above the bottom.
            this.setCenter(newWidth >> 1, newHeight - 120);
            super.setSize(newWidth, newHeight);
        }
    }
}
