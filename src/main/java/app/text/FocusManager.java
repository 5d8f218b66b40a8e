/*
 * Treats the child sprites as a menu in which one item is focused. The focused item is set to
 * opacity unit and the others to 16384. Items join through attach, usually via create or
 * createFromString, and the first one attached takes focus. handleKey turns key codes and pointer
 * taps into focus moves or a selection. It returns 0 when it made a move, the item's key on
 * select, or the key unchanged otherwise.
 */
package app.text;

public class FocusManager extends Sprite {

    Sprite focused;

    static int defaultColor;

    public FocusManager() {
        color = defaultColor;
    }

    public static final void setDefaultColor(int color) {
        defaultColor = color;
    }

    public final void highlight() {
        // With nothing focused yet, this falls back to the first child, so the menu needs at least
        // one child.
        if (focused == null)
            focused = firstChild;
        focused.setOpacity(unit);
    }

    private final void unfocus() {
        focused.setOpacity(16384);
    }

    /**
     * Only the first item keeps its opacity; each later item is dimmed as it joins.
     */
    public final void attach(Sprite view) {
        if (focused == null)
            focused = view;
        else
            view.setOpacity(16384);
        addChild(view);
    }

    public final TextBlock create(String text, int key) {
        TextBlock tb = new TextBlock();
        // With skipLeadingSpace set, a text such as "A Start" loses its first character and the
        // space, leaving "Start".
        if (skipLeadingSpace && text.charAt(1) == ' ')
            text = text.substring(2);
        tb.setText(text);
        tb.setMenuKey(key);
        attach(tb);
        return tb;
    }

    public final TextBlock createFromString(String text) {
        // The first character doubles as the item's key.
        return create(text, text.charAt(0));
    }

    public static boolean skipLeadingSpace = false;

    public final TextBlock getFocused() {
        return (TextBlock) focused;
    }

    /**
     * Every child is checked rather than stopping at the first hit, so when several share a key
     * the last of them ends up focused.
     */
    public final void focusByKey(int key) {
        Sprite e = firstChild;
        while (e != null) {
            if (e.menuKey == key && e != focused) {
                if (focused != null)
                    unfocus();
                focused = e;
                highlight();
            }
            e = e.nextSibling;
        }
    }

    public final char handleKey(char key, int pointerX, int pointerY) {
        Sprite e;
        Sprite c;

        // Pointer focus change
        if (key == 5 && pointerX >= clipLeft && pointerX < clipRight) {
            e = firstChild;
            while (e != null) {
                if (pointerY >= e.clipTop && pointerY < e.clipBottom) {
                    unfocus();
                    focused = e;
                    highlight();
                    break;
                }
                e = e.nextSibling;
            }
        }

        // Previous item
        if (key == 3 || key == 1 || key == '2') {
            unfocus();
            // Walks to the child just before focused; when focused is the first child, c never
            // matches and the walk ends on the last child, wrapping round.
            e = firstChild;
            c = e.nextSibling;
            while (c != focused && c != null) {
                e = c;
                c = c.nextSibling;
            }
            focused = e;
            highlight();
            return 0;
        }

        // Next item, wrapping to the first
        if (key == 4 || key == 2 || key == '8') {
            unfocus();
            Sprite s = focused.nextSibling;
            if (s == null)
                s = firstChild;
            focused = s;
            highlight();
            return 0;
        }

        // Select: return the focused item's key
        if (key == 5 || key == 10 || key == '5')
            return (char) focused.menuKey;

        // Key-based focus
        if (key != 0) {
            // Focuses only the first child with a matching key, then still returns the key.
            e = firstChild;
            while (e != null) {
                if (e.menuKey == key) {
                    unfocus();
                    focused = e;
                    highlight();
                    break;
                }
                e = e.nextSibling;
            }
        }
        return key;
    }
}
