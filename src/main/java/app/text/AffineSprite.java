package app.text;

/**
 * Node that draws a darkened, scaled shadow of a sprite frame.
 */
public class AffineSprite extends Sprite {

	protected final void drawSelf(final int[] framebuffer, int frameStride, int drawX, int dstX, int dstY, int dstW, int dstH) {
		// darken the target pixels covered by the opaque runs of the current frame.
		GlyphCache sheet = this.sheet;
		int frameidx = this.frame;
		SpriteCodec map = sheet.getGlyph(frameidx);

		// step through the frame's rows at the node's scale.
		int scale = this.inverseScale;
		// Converts the stored inverse scale back to the scale that steps destination pixels.
		int invscale = unit * unit / scale;
		int span = scale * 4;
		int sy = (dstY - (originY >> 15));
		int yinc = sy * span;
		int[] projected = map.pixels;
		int mapWidth = map.width;
		int sx = originX + (sy << 15);

		int offset = dstY * frameStride;
		for (int y = dstY; y < dstH; y++, yinc += span, sx += unit) {
			int count = 0;
			int offset2 = (yinc >> 15) * mapWidth;
			final int next = offset2 + mapWidth;
			int len;
			for (; offset2 < next; offset2 += len) {
				// the top byte of each entry holds the run length and its opacity bits.
				int dynscan = projected[offset2] >> 24;
				len = (dynscan & 0x1F) + 1;

				// Only runs whose top three bits are 0x80 or higher darken the target.
				if ((dynscan & 0xE0) >= 0x80) {
					int widths = sx + count * invscale;
					int left = widths >> 15;
					int right = (widths + len * invscale) >> 15;
					if (left < dstX) {
						left = dstX;
					}
					if (right > dstW) {
						right = dstW;
						if (left >= dstW) {
							// A run starting past the right edge ends this row; later runs lie
							// further right.
							break;
						}
					}
					for (; left < right; left++) {
						int shade = framebuffer[offset + left];
						// Each channel is cut to three quarters with masks so no channel borrows
						// from its neighbour.
						framebuffer[offset + left] = 3 * ((shade >> 2) & 0x3F3F3F);
					}
				}
				// The run length advances the source column whether or not the run was drawn.
				count += len;
			}
			offset += frameStride;
		}
	}

	/**
	 * Sets this node up from the given sprite: its map values, sheet frame and scale,
	 * squashed to a quarter of its height.
	 */
	public final void copyFrom(Sprite sample) {
		int y = sample.getMapY();
		setMap(sample.getMapX() - (y >> 2), 0, sample.getMapZ() + (y >> 1));
		frame = 0;
		setSheet(sample.sheet, sample.frame);
		setScale(sample.getScale());
		// The shadow is a quarter of the sprite's height, widened by the same amount.
		int stride = height >> 2;
		refX += stride;
		refY = stride;
		width += stride;
		height = stride;
	}

	/** Creates the node with a high Z-order so it is drawn before its siblings. */
	public AffineSprite() {
		// The parent is still null here, so only the field is set and no reinsertion happens.
		setZOrder(0x007FFFFF);
	}
}
