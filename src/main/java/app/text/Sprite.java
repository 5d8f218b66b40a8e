package app.text;

/**
 * A scene-graph node drawn into an int pixel buffer. Nodes nest into a parent/child
 * hierarchy and are ordered by a Z-order within their parent.
 */
public class Sprite extends FixedMath {

	/** Horizontal margin used by addChild. */
	public static int cursorX;

	/** Clipping region in display coordinates (canvas space). */
	public int clipLeft, clipTop, clipRight, clipBottom;

	/** Color base value used when the sprite renders as a filled quad. */
	int color;

	/** Secondary color for vertical gradient fills, or 0 when no gradient is applied. */
	int gradient;

	/** Scale factor of this node relative to its parent, in fixed-point. */
	int scale = unit;

	/** Allowed scaling range used to clamp the transform. */
	int minScale = 1, maxScale = Integer.MAX_VALUE;

	/** Inverse of the current scale, in fixed-point units. */
	int inverseScale;

	/** X and Y positions at which the sheet origin is drawn. */
	int originX, originY;

	/** Offset from the parent's position, in fixed-point units. */
	int anchorX, anchorY;

	/** Hash of the last transform state, so the transform is skipped while unchanged. */
	int cacheStamp;

	/** Handle to this node's parent node. */
	Sprite parent;

	/** Handle to the first child node. */
	Sprite firstChild;

	/**
	 * Handle to the next node in the sibling chain within the parent, kept ordered by
	 * descending Z-order (handled by {@link #insertSorted}).
	 */
	Sprite nextSibling;

	/** Z-order within the parent node, highest being drawn first (at the back). */
	int zOrder;

	/** Handle to this node's sprite sheet ({@link GlyphCache}). */
	public GlyphCache sheet;

	/** Opacity in fixed-point, multiplied by the parent's opacity when drawing. */
	public int opacity = unit;

	/** Index of the frame within the current sheet. */
	public int frame;

	/** Size of the node in pixels. */
	public int width, height;

	/** Reference point of the node, subtracted from its position when placing it. */
	public int refX, refY;

	/** Map values set by setMap. */
	public int mapX;
	public int mapY;
	public int mapZ;

	/** Key of a menu item, set by setMenuKey. */
	int menuKey;

	/**
	 * Inserts a child node into this node's child sibling chain, which is kept in
	 * descending Z-order.
	 */
	public final void insertSorted(Sprite child) {
		// child must not be part of the scene graph when it is being added.
		if (child.parent != null)
			return;

		// Equal Z-orders go after existing nodes with the same value, so insertion keeps arrival
		// order among ties.
		int order = child.zOrder;
		Sprite insert = firstChild, insertPrev = null;

		// find the first node with a lower Z-order.
		while (insert != null) {
			if (order > insert.zOrder)
				break;
			insertPrev = insert;
			insert = insert.nextSibling;
		}

		// add the node into the scene graph.
		child.nextSibling = insert;

		// A null predecessor means the child has the highest Z-order and becomes the head.
		if (insertPrev == null) {
			firstChild = child;
		} else {
			insertPrev.nextSibling = child;
		}

		child.parent = this;
	}

	/**
	 * Adds a text label to the scene graph.
	 *
	 * @param text the text to display
	 */
	public final TextBlock addLabel(String text) {
		TextBlock label = new TextBlock(text);
		addChild(label);
		return label;
	}

	/**
	 * Adds a text label to the scene graph, the label is centered horizontally.
	 *
	 * @param text the text of the label
	 * @return the label sprite
	 */
	public final TextBlock addCenteredLabel(String text) {
		TextBlock label = new TextBlock(text);
		addHCentered(label);
		return label;
	}

	/**
	 * Adds a text label to the scene graph, the label is centered horizontally.
	 *
	 * @param text the text of the label
	 * @param length the length of the text shown in the label
	 * @return the label sprite
	 */
	public final TextBlock addLabelScaled(String text, int length) {
		TextBlock label = new TextBlock(text);
		label.setCapacity(length);
		addHCentered(label);
		return label;
	}

	/**
	 * Adds a sprite into this node, layout is progressed continuously by stacking nodes
	 * vertically relative to the parent nodes.
	 *
	 * @param node the node to add
	 */
	public final void addChild(Sprite node) {
		appendChild(node);

		// compute the stride of the added node, the node is added at the offset.
		int stride = node.getWidth();
		// The margin is added on both sides, so a 50 pixel node with cursorX 4 needs a width of
		// 58.
		stride = cursorX + stride + cursorX;

		if (stride > width) {
			width = stride;
		}

		// Each node is stacked below the previous content at the current height, which then grows
		// by the node's height.
		node.setAnchor(cursorX, height);
		height += node.getHeight();
	}

	/**
	 * Adds a sprite into this node, layout is progressed continuously by stacking nodes
	 * vertically relative to the parent nodes. The content stack is centered by the width.
	 *
	 * @param node the node to add
	 */
	public final void addHCentered(Sprite node) {
		addChild(node);
		// Half the free width as a fixed-point value: shifting by 14 equals halving and shifting
		// by 15.
		node.setAnchorRaw(width - node.getWidth() << 14, node.getAnchorY());
	}

	/**
	 * Adds a sprite into this node, layout is progressed by centering the node against
	 * the parent node. The content stack is centered by the height.
	 *
	 * @param node the node to add
	 */
	public final void addCentered(Sprite node) {
		placeCentered(node, 0, height);
	}

	/**
	 * Adds a sprite into this node, layout is progressed by centering the node against
	 * the parent node.
	 *
	 * @param node the node to add
	 * @param begin the starting height
	 * @param end the ending height
	 */
	public final void placeCentered(Sprite node, int begin, int end) {
		appendChild(node);

		// center the node vertically between begin and end.
		int span = node.getHeight();
		// Centers within the span, e.g. begin 0, end 100 and height 20 give offset 40.
		span = begin + (end - begin - span >> 1);

		// An oversized node is pinned to the top only when the range starts at zero.
		if ((span < begin) && (begin == 0)) {
			span = begin;
		}
		// It is pinned to the bottom only when the range ends at this node's current height.
		if ((span + node.getHeight() > end) && (end == height)) {
			span = (end - node.getHeight());
		}
		node.setAnchor(width - node.getWidth() >> 1, span);
	}

	/**
	 * Creates a sprite from a class by its name. The class name must include its full
	 * package path.
	 *
	 * @param clazz the class to create the sprite from
	 * @return the created sprite, or null if the class could not be found
	 */
	public final static Sprite createByName(String clazz) {
		try {
			Sprite p = null;
			Class k = Class.forName(clazz);
			if (k != null)
				p = (Sprite) k.newInstance();
			else
				throw new Exception("null forName " + clazz);
			return p;
		} catch (Exception ex) {
		}
		return null;
	}

	/** Hashes the transform inputs and drawing state, used to detect changes. */
	protected int computeState(int x, int y, int transform) {
		// The sum can collide for different states, in which case a change goes undetected and the
		// transform is skipped.
		return x + (y << 10) + transform + width + (height << 10) + frame + color + opacity;
	}

	/**
	 * Draws this node (sheet frame, gradient or solid color) into the target buffer within
	 * the given clip rectangle, then draws its children.
	 */
	protected void drawSelf(final int[] target, final int cacheWidth, final int destX, final int startX, final int startY, final int endX, final int endY) {
		int alpha = opacity;
		if (parent != null) {
			if (parent.opacity != unit)
				alpha = mul(alpha, parent.opacity);
		}
		GlyphCache sheet = this.sheet;
		if (sheet != null) {
			// draw the current frame of the sprite sheet.
			sheet.renderGlyph(frame, target, cacheWidth, destX, startX, startY, endX, endY, originX, originY, inverseScale, zOrder >> 15, alpha);
		} else {
			if (gradient != 0) {
				// Integer division: a height of 0 throws, and heights above 32768 give a factor of
				// 0 and a flat color.
				int factor = unit / height;
				for (int y = startY; y < endY; y++) {
					// The gradient is measured from the clip top so it spans the node regardless
					// of the partial rows drawn.
					int c = lerpColor(color, gradient, (y - clipTop) * factor);
					blendRect(target, cacheWidth, destX, startX, y, endX, y + 1, c);
				}
			} else {
				int c = color;
				if (alpha != unit) {
					// scale the color's alpha channel by the opacity.
					c = (alpha * ((c >> 24) & 255) << 9) & ~0xffffff | c & 0xffffff;
				}
				blendRect(target, cacheWidth, destX, startX, startY, endX, endY, c);
			}
		}
		// draw the children on top.
		if (firstChild != null) {
			drawChildren(target, cacheWidth, destX, startX, startY, endX, endY);
		}
	}

	/**
	 * Draws the children of this node. Each sized child is clipped against the given
	 * rectangle and skipped when nothing of it remains.
	 */
	protected final void drawChildren(int[] target, int cacheWidth, int destX, int startX, int startY, int endX, int endY) {
		Sprite child = firstChild;
		while (child != null) {
			// An unsized node inherits the parent's rectangle rather than its own empty clip box.
			if (child.width == 0) {
				// zero-width nodes are drawn without clipping.
				child.drawSelf(target, cacheWidth, destX, startX, startY, endX, endY);
			} else {
				// intersect the child's clip rectangle with the given one.
				int cx = child.clipLeft;
				int cy = child.clipTop;
				int dx = child.clipRight;
				int dy = child.clipBottom;
				if (cx < startX)
					cx = startX;
				if (cy < startY)
					cy = startY;
				if (dx > endX)
					dx = endX;
				if (dy > endY)
					dy = endY;
				// Empty or inverted intersections are skipped so drawSelf never sees a negative
				// extent.
				if ((cx < dx) && (cy < dy)) {
					child.drawSelf(target, cacheWidth, destX, cx, cy, dx, dy);
				}
			}
			child = child.nextSibling;
		}
	}

	/**
	 * Fills a rectangle of a 32-bit pixel array with a color, blending by the color's
	 * alpha. The source color is premultiplied by alpha and composited with the
	 * destination using the inverse alpha as weight.
	 *
	 * @param target the pixel buffer to draw into.
	 * @param cacheWidth the row stride of the buffer.
	 * @param destX not used.
	 * @param startX the left border.
	 * @param startY the top border.
	 * @param endX the right border.
	 * @param endY the bottom border.
	 * @param color the ARGB color.
	 */
	public final void blendRect(int[] target, int cacheWidth, int destX, int startX, int startY, int endX, int endY, int color) {
		int a = unsignedShift(color, 24);
		if (a == 0) {
			return;
		}

		// Assumes the rectangle already lies inside the buffer; no bounds are checked here.
		int offset = (startY * cacheWidth) + startX;
		int len = endX - startX;

		if (a == 255) {
			// opaque rows: solid fill the first row, then replicate by copying previous row.
			int end = offset + len;
			for (int n = offset; n < end; n++) {
				target[n] = color;
			}
			offset += cacheWidth;
			for (int y = startY + 1; y < endY; y++) {
				// Each row is copied from the one above, which was already filled, so one fill
				// serves the whole rectangle.
				System.arraycopy(target, offset - cacheWidth, target, offset, len);
				offset += cacheWidth;
			}
			return;
		}
		if (a == 128) {
			// 50% alpha blend: average source and destination channels using bit masks.
			int src = (color >> 1) & 0x7f7f7f;
			for (int y = startY; y < endY; y++) {
				for (int x = 0; x < len; x++) {
					int dst = target[offset + x];
					dst = (dst >> 1) & 0x7f7f7f;
					target[offset + x] = src + dst;
				}
				offset += cacheWidth;
			}
			return;
		}
		if (a == 192) {
			// 75% alpha blend using corresponding bit masks; scratch computed from src.
			int src = (color >> 1) & 0x7f7f7f;
			// Source weighted by three quarters as half plus a quarter; the destination keeps one
			// quarter.
			int fg = src + ((src >> 1) & 0x3f3f3f);
			for (int y = startY; y < endY; y++) {
				for (int x = 0; x < len; x++) {
					int dst = target[offset + x];
					dst = (dst >> 2) & 0x3f3f3f;
					target[offset + x] = fg + dst;
				}
				offset += cacheWidth;
			}
			return;
		}

		// general case: scale the source by alpha and the destination by the inverse alpha.
		int red = ((color >>> 16) & 255) * a & 0xff00;
		int green = ((color >>> 8) & 255) * a & 0xff00;
		int blue = (color & 255) * a & 0xff00;
		int fg = red << 8 | green | blue >> 8;
		int invalpha = 255 - a;

		for (int y = startY; y < endY; y++) {
			for (int x = 0; x < len; x++) {
				int dst = target[offset + x];
				red = ((dst >>> 16) & 255) * invalpha & 0xff00;
				green = ((dst >>> 8) & 255) * invalpha & 0xff00;
				blue = (dst & 255) * invalpha & 0xff00;
				red = red << 8 | green | blue >> 8;
				target[offset + x] = fg + red;
			}
			offset += cacheWidth;
		}
	}

	/**
	 * Reports this node's clip rectangle and invalidates its cached state, recursively
	 * for all children.
	 */
	private void refreshTree() {
		applyClip();
		// Bumping the stamp forces the next updateTransform to recompute this node.
		cacheStamp = cacheStamp + 1;
		Sprite child = firstChild;
		while (child != null) {
			child.refreshTree();
			child = child.nextSibling;
		}
	}

	/** Gets the opacity of this node. */
	public final int getOpacity() {
		return opacity;
	}

	/** Gets the height of this node in pixels. */
	public final int getHeight() {
		return height;
	}

	/** Gets the scale factor of this node relative to its parent. */
	public final int getScale() {
		return scale;
	}

	/** Gets the width of this node in pixels. */
	public final int getWidth() {
		return width;
	}

	/** Gets the horizontal map value. */
	public final int getMapX() {
		return mapX;
	}

	/** Gets the vertical map value. */
	public final int getMapY() {
		return mapY;
	}

	/** Gets the depth map value. */
	public final int getMapZ() {
		return mapZ;
	}

	/** Gets the horizontal anchor offset in fixed-point units. */
	public final int getAnchorX() {
		return anchorX;
	}

	/** Gets the vertical anchor offset in fixed-point units. */
	public final int getAnchorY() {
		return anchorY;
	}

	/** Returns whether this node has a parent in the scene graph. */
	public final boolean hasParent() {
		return parent != null;
	}

	/** Removes this sprite from its parent. */
	public final void removeFromParent() {
		if (parent != null) {
			parent.removeChild(this);
		}
	}

	/** Propagates this sprite's current clip range up the parenthood. */
	final void applyClip() {
		propagateClip(clipLeft, clipTop, clipRight, clipBottom);
	}

	/** Propagates the given extent range up the parenthood until the top node is reached. */
	public void propagateClip(int dstX, int dstY, int dstW, int dstH) {
		if (parent != null) {
			// An empty rectangle, whose right edge is not beyond its left, stops propagation.
			if (dstW > dstX) {
				parent.propagateClip(dstX, dstY, dstW, dstH);
			}
		}
	}

	/**
	 * Removes a child node from the scene graph. The removed subtree reports its clip
	 * rectangle before it is unlinked.
	 */
	public final void removeChild(Sprite child) {
		// only remove the child from the scene graph, if it has been added.
		if ((child == null) || (!child.hasParent())) {
			return;
		}
		// The subtree reports its old clip area while it is still linked, so the parent chain sees
		// it.
		child.refreshTree();
		Sprite s = firstChild, prev = null;
		while (s != null) { // scan for the node link to be removed from the child list.
			if (s == child) { // list rewiring is required to be performed.
				Sprite sib = s.nextSibling;
				if (prev == null) {
					firstChild = sib;
				} else {
					prev.nextSibling = sib;
				}
				// clean up the child node's parent handle to dissociate it from this parent.
				child.parent = null;
				child.nextSibling = null;
				break;
			}
			prev = s;
			s = s.nextSibling;
		}
	}

	/** Removes all children of this node. */
	public final void removeAll() {
		while (firstChild != null) {
			// Each removal unlinks the head, so the loop ends once the chain is empty.
			removeChild(firstChild);
		}
	}

	/**
	 * Updates the transform of this node and recurses into this node's children, using
	 * fixed-point integers.
	 *
	 * @param fixedX the absolute x-component fixed-point.
	 * @param fixedY the absolute y-component fixed-point.
	 * @param factor the accumulated scale of the parent.
	 */
	void updateTransform(int fixedX, int fixedY, int factor) {
		int absX, absY, absScale;
		// At a scale of exactly 1.0 the multiplies are skipped.
		if (factor == unit) {
			absX = fixedX + anchorX;
			absY = fixedY + anchorY;
			absScale = scale;
		} else {
			absX = fixedX + mul(anchorX, factor);
			absY = fixedY + mul(anchorY, factor);
			absScale = mul(factor, scale);
		}
		// Unsized nodes keep no transform but still pass their position to children.
		if (width != 0) {
			int stamp = computeState(absX, absY, absScale);
			if (stamp != cacheStamp) {
				// compute a new transform with the calculated values of this node.
				cacheStamp = stamp;

				// report both the old and the new clip rectangle.
				applyClip();
				applyTransform(absX, absY, absScale);
				applyClip();
			}
		}
		Sprite child = firstChild;
		while (child != null) {
			child.updateTransform(absX, absY, absScale);
			child = child.nextSibling;
		}
	}

	/** Performs a transformation using absolute coordinates and an absolute scale value. */
	public final void applyTransform(int fixedX, int fixedY, int scale) {
		// clamp the scale to the allowed range.
		int factor = scale;
		if (factor < minScale)
			factor = minScale;
		if (factor > maxScale)
			factor = maxScale;
		// Products of scale and pixel sizes are ints, so a scale above 1.0 with sizes beyond 32767
		// overflows.
		int left = (factor * refX);
		int top = (factor * refY);
		int width = (factor * this.width);
		int height = (factor * this.height);

		// inverse of the scale in fixed-point.
		int zoom = unit * unit / factor;

		inverseScale = zoom;
		int centerX = fixedX - left;
		int centerY = fixedY - top;
		originX = centerX;
		originY = centerY;

		// clip rectangle in pixels.
		clipLeft = (centerX >> 15);
		clipTop = (centerY >> 15);
		clipRight = clipLeft + (width >> 15);
		clipBottom = clipTop + (height >> 15);
	}

	/** Sets the opacity of the node object with a fixed-point percentage value. */
	public final void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	/** Sets the fill color (ARGB) of the node. */
	public final void setColor(int color) {
		this.color = color;
	}

	/** Sets the key of a menu item. */
	public final void setMenuKey(int menuKey) {
		this.menuKey = menuKey;
	}

	/** Sets the frame within the current sheet. */
	public final void setFrame(int index) {
		setSheet(sheet, index);
	}

	/**
	 * Sets the sprite sheet and frame, taking the size and reference offsets from the
	 * frame's entry when either of them changes.
	 */
	public void setSheet(GlyphCache sheet, int idx) {
		// Size and reference point are reloaded only when the sheet or frame changes.
		if (sheet != this.sheet || idx != frame) {
			this.sheet = sheet;
			frame = idx;
			if (sheet != null) {
				SpriteCodec entry = this.sheet.getGlyph(idx);
				width = entry.width;
				height = entry.height;
				refX = entry.refX;
				refY = entry.refY;
			}
		}
	}

	/** Sets the scale factor of the node relative to its parent in fixed-point numbers. */
	public final void setScale(int scale) {
		this.scale = scale;
	}

	/** Sets the maximal scale of the node as a fixed-point index. */
	public final void setMaxScale(int scale) {
		this.maxScale = scale;
	}

	/** Sets the minimal scale of the node as a fixed-point index. */
	public final void setMinScale(int scale) {
		this.minScale = scale;
	}

	/**
	 * Sets the dimensions of the node in pixels, zero is interpreted as an unsized node with a
	 * degenerate bounding box.
	 */
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** Sets the map values of the node. */
	public final void setMap(int mapX, int mapY, int mapZ) {
		this.mapX = mapX;
		this.mapY = mapY;
		this.mapZ = mapZ;
	}

	/** Sets the anchor offset in pixels. */
	public final void setAnchor(int anchorX, int anchorY) {
		this.anchorX = anchorX << 15;
		this.anchorY = anchorY << 15;
	}

	/** Sets the anchor offset in fixed-point units. */
	public final void setAnchorRaw(int anchorX, int anchorY) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}

	/**
	 * Sets the Z-ordering relative to the parent node. Nodes with the same parent are
	 * sorted by descending Z-order.
	 */
	public final void setZOrder(int zOrder) {
		if (zOrder != this.zOrder) {
			this.zOrder = zOrder;
			Sprite parent = this.parent;
			if (parent != null) {
				// Reinsertion is needed because the sibling chain must stay sorted by Z-order.
				parent.removeChild(this);
				parent.insertSorted(this);
			}
		}
	}

	/** Relays a sound to the parent node, up to the display that plays it. */
	public void playSound(String name) {
		Sprite parent = this.parent;
		if (parent != null) {
			parent.playSound(name);
		}
	}

	/** Returns a readable string. */
	public String toString() {
		return "Sprite image " + frame;
	}

	/** Attaches a node at the head of the child chain, ignoring its Z-order. */
	public final void pushFront(Sprite node) {
		// The node is not unlinked from any previous parent; it must be free before this call.
		node.nextSibling = firstChild;
		node.parent = this;
		firstChild = node;
	}

	/** Attaches a node at the end of the child chain, ignoring its Z-order. */
	public final void appendChild(Sprite node) {
		Sprite p = firstChild;
		while (p != null) {
			Sprite sib = p.nextSibling;

			// stop at the last child.
			if (sib == null)
				break;

			p = sib;
		}

		// link the node after the last child.
		if (p == null) {
			firstChild = node;
		} else {
			p.nextSibling = node;
		}
		// The node's own nextSibling is not cleared, so a node still linked elsewhere drags its
		// old siblings along.
		node.parent = this;
	}
}
