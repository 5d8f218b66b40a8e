package app.text;

import static org.junit.Assert.*;

import org.junit.Test;

/** The engine rules the jobs rest on. */
public class EngineTest {

    @Test
    public void shippedSpritePackLoadsEveryFrameWithItsSize() {
        GlyphCache pack = new GlyphCache(new TestPhone(), "app", 0);
        for (int i = 0; i <= 150; i++) {
            SpriteCodec e = pack.getGlyph(i);
            assertTrue("frame " + i, e.width > 0 && e.height > 0);
            assertEquals("frame " + i, e.width * e.height, e.pixels.length);
        }
        assertEquals(64, pack.getGlyph(2).width);
        assertEquals(64, pack.getGlyph(2).height);
        assertEquals(160, pack.getGlyph(3).width);
        assertTrue(pack.getGlyph(3).height >= 156);
        for (int i = 13; i <= 22; i++) {
            assertEquals(160, pack.getGlyph(i).width);
            assertEquals(32, pack.getGlyph(i).height);
        }
        // an opaque frame decodes to copy spans of its colour, the last pixel included
        int[] tile = pack.getGlyph(2).pixels;
        assertTrue(pack.getGlyph(2).opaque);
        assertEquals(7, tile[0] >>> 29);
        assertEquals(tile[0] & 0xFFFFFF, tile[tile.length - 1] & 0xFFFFFF);
        assertEquals(0xE0000000, tile[tile.length - 1] & 0xFF000000);
        // the blank splash is all transparent; a frame read again after clearing is the same
        assertEquals(0, pack.getGlyph(0).pixels[0]);
        pack.clearEntry(2);
        assertArrayEquals(tile, pack.getGlyph(2).pixels);
    }

    @Test
    public void bothFontsLoadEveryPrintableCharacter() {
        for (String name : new String[] {"f10.bin", "f16.bin"}) {
            BitmapFont font = new BitmapFont();
            assertTrue(name, font.load(name));
            assertTrue(name, font.getHeight() >= 10);
            for (char c = '!'; c <= '~'; c++) {
                assertTrue(name + " " + c, font.charWidth(c) > 0);
            }
            assertEquals(font.charWidth('a') + font.spaceWidth, font.measure("a "));
            assertEquals(font.tabWidth, font.measure("\t"));
            assertEquals(0, font.charWidth('\u00e9'));
        }
        assertFalse(new BitmapFont().load("missing.bin"));
    }

    FocusManager menu(String... items) {
        FocusManager menu = new FocusManager();
        int y = 0;
        for (String item : items) {
            TextBlock t = menu.createFromString(item);
            t.clipTop = y;
            t.clipBottom = y += 10;
        }
        menu.clipLeft = 10;
        menu.clipRight = 100;
        return menu;
    }

    @Test
    public void menuKeysMoveAndWrapTheFocusAndSelect() {
        FocusManager menu = menu("Alpha", "Beta", "Gamma");
        assertEquals("Alpha", menu.getFocused().toString());
        assertEquals(0, menu.handleKey('8', 0, 0));
        assertEquals("Beta", menu.getFocused().toString());
        assertEquals(16384, menu.firstChild.opacity);
        assertEquals(32768, menu.getFocused().opacity);
        menu.handleKey('\u0004', 0, 0);
        menu.handleKey('\u0002', 0, 0);
        assertEquals("wraps to the first", "Alpha", menu.getFocused().toString());
        menu.handleKey('2', 0, 0);
        assertEquals("wraps to the last", "Gamma", menu.getFocused().toString());
        menu.handleKey('\u0003', 0, 0);
        assertEquals("Beta", menu.getFocused().toString());
        assertEquals('B', menu.handleKey('\u0005', 0, 0));
        assertEquals('B', menu.handleKey('5', 0, 0));
        assertEquals("a letter focuses its item", 'G', menu.handleKey('G', 0, 0));
        assertEquals("Gamma", menu.getFocused().toString());
        assertEquals("a tap focuses and selects", 'A', menu.handleKey('\u0005', 50, 5));
        assertEquals("a tap beside the menu selects the focused", 'A', menu.handleKey('\u0005', 150, 15));
    }

    @Test
    public void keyQueueKeepsOrderHoldsNineAndDropsFireWhileAMoveIsHeld() {
        Display d = new Display();
        assertEquals(0, d.pollKey());
        for (char c = '1'; c <= '9'; c++) {
            d.pressKey(c);
            d.releaseKey(c);
        }
        d.pressKey('0');
        for (char c = '1'; c <= '9'; c++) {
            assertEquals(c, d.pollKey());
        }
        assertEquals("the tenth waits for room", 0, d.pollKey());
        assertTrue(d.isKeyDown('0'));
        d.releaseKey('0');
        assertFalse(d.isKeyDown('0'));
        d.pressKey('\u0001');
        d.pressKey('\u0005');
        assertEquals('\u0001', d.pollKey());
        assertEquals(0, d.pollKey());
        d.releaseKey('\u0001');
        d.pressKey('\u0005');
        assertEquals('\u0005', d.pollKey());
        assertTrue("a held key counts though it was polled", d.isEitherKeyDown('\u0000', '\u0005'));
        d.releaseKey('\u0005');
        assertFalse(d.isEitherKeyDown('\u0000', '\u0005'));
    }

    static String rects(Display d) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < d.dirtyCount; i++) {
            sb.append(d.dirtyRects[i]).append(i % 4 == 3 ? ";" : ",");
        }
        return sb.toString();
    }

    @Test
    public void dirtyRectanglesAreClampedGrownAndMerged() {
        Display d = new Display();
        d.setSize(100, 100);
        assertEquals("0,0,100,100;", rects(d));
        d.dirtyCount = 0;
        d.propagateClip(-5, 10, 20, 30);
        assertEquals("clamped to the screen", "0,10,20,30;", rects(d));
        d.propagateClip(2, 12, 12, 22);
        assertEquals("a contained one is dropped", "0,10,20,30;", rects(d));
        d.propagateClip(90, 96, 92, 97);
        assertEquals("grown to 8 and clamped", "0,10,20,30;90,96,98,100;", rects(d));
        d.dirtyCount = 4;
        d.propagateClip(50, 50, 60, 60);
        assertEquals("0,10,20,30;50,50,60,60;", rects(d));
        d.propagateClip(55, 55, 70, 70);
        assertEquals("overlaps merge", "0,10,20,30;50,50,70,70;", rects(d));
        d.propagateClip(50, 60, 70, 90);
        assertEquals("a same-width one below is cut to what is new", "0,10,20,30;50,50,70,70;50,70,70,90;", rects(d));
        d.propagateClip(200, 0, 300, 10);
        assertEquals("off screen is nothing", 12, d.dirtyCount);
        d.dirtyCount = 0;
        for (int x = 0; x < 100; x += 10) {
            d.propagateClip(x, 0, x + 8, 8);
        }
        d.propagateClip(50, 50, 60, 60);
        assertEquals(40, d.dirtyCount);
        assertTrue("an eleventh grows the last to cover it", rects(d).endsWith(";50,0,98,60;"));
    }

    @Test
    public void scaledBlitBlendsAsTheUnscaledOneAndFadesWithoutOverflow() {
        SpriteCodec c = new SpriteCodec();
        c.width = 1;
        c.pixels = new int[] {0x201F1F1F}; // mode 1: an eighth of 0xF8F8F8
        int[] dst = {0x808080, 0x808080};
        c.blit(dst, 1, 1, 0, 0, 1, 1, 0, 0, 32768, 0, 32768);
        assertEquals(0x8F8F8F, dst[0] & 0xFFFFFF);
        dst[0] = 0x808080;
        c.blit(dst, 2, 1, 0, 0, 2, 1, 0, 0, 16384, 0, 32768);
        assertEquals(0x8F8F8F, dst[0] & 0xFFFFFF);
        assertEquals(0x8F8F8F, dst[1] & 0xFFFFFF);
        c.pixels = new int[] {0xE0F8F8F8}; // a copied white pixel at half opacity on white
        dst = new int[] {0xF8F8F8, 0xF8F8F8};
        c.blit(dst, 2, 1, 0, 0, 2, 1, 0, 0, 16384, 0, 16384);
        assertEquals(0xF8F8F8, dst[0] & 0xFFFFFF);
        c.blit(dst, 2, 1, 0, 0, 2, 1, 0, 0, 16384, 0, 2048);
        assertEquals("faded out, it leaves the screen as it was", 0xF8F8F8, dst[1]);
    }

    @Test
    public void approxLengthIsTheSameInAnyOrder() {
        Vector3 v = new Vector3();
        v.set(32768, 65536, 98304);
        int length = v.approxLength();
        v.set(98304, 65536, 32768);
        assertEquals(v.approxLength(), length);
    }

    @Test
    public void setNumberWritesDigitsWithinCapacity() {
        BitmapFont font = new BitmapFont();
        font.load("f10.bin");
        TextBlock.setDefaultFont(font);
        TextBlock t = new TextBlock();
        t.setCapacity(3);
        t.setNumber(0);
        assertEquals("0", GameTest.text(t));
        assertEquals(font.charWidth('0'), t.getWidth());
        t.setNumber(105);
        assertEquals("105", GameTest.text(t));
        t.setNumber(1234);
        assertEquals("the highest digit is dropped", "234", GameTest.text(t));
        TextBlock.setDefaultFont(null);
    }

    @Test
    public void ropeFallsBouncesOffTheGroundAndLosesSpeed() {
        Rope ball = new Rope();
        ball.setMap(0, 65536, 0);
        int lowest = Integer.MAX_VALUE;
        int impact = 0;
        for (int i = 0; i < 100 && ball.velocity.y <= 0; i++) {
            impact = ball.velocity.y;
            ball.simulate(2048);
            lowest = Math.min(lowest, ball.getMapY());
        }
        assertTrue("never sinks below the ground", lowest >= 0);
        assertTrue("bounced up", ball.velocity.y > 0);
        assertTrue("slower than it fell", ball.velocity.y < -impact);
        assertTrue("keeps most of its speed", ball.velocity.y > -impact / 2);
        ball.simulate(2048);
        assertTrue("rises", ball.getMapY() > 0);
    }
}
