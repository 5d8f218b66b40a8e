package app.text;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/** The game's jobs, played through app.App as DisplayCanvas starts it. */
public class GameTest {
    TestPhone phone = new TestPhone();
    Display game;

    @After
    public void end() throws InterruptedException {
        if (game != null) {
            phone.stop();
        }
    }

    void await(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try {
                if (cond.call()) {
                    return;
                }
            } catch (RuntimeException e) {
                // the game thread changed the scene while it was read; read again
            }
            Thread.sleep(5);
        }
        fail("timed out waiting for " + what + "; shown: " + texts());
    }

    static void collect(Sprite s, List<Sprite> out) {
        for (Sprite c = s.firstChild; c != null && out.size() < 5000; c = c.nextSibling) {
            out.add(c);
            collect(c, out);
        }
    }

    static String text(TextBlock t) {
        StringBuffer sb = new StringBuffer(t.text == null ? "" : t.text);
        for (int i = t.charCount - 1; i >= 0; i--) {
            sb.append((char) t.chars[i]);
        }
        return sb.toString();
    }

    List<String> texts() {
        List<Sprite> all = new ArrayList<Sprite>();
        collect(game, all);
        List<String> out = new ArrayList<String>();
        for (Sprite s : all) {
            if (s instanceof TextBlock) {
                out.add(text((TextBlock) s));
            }
        }
        return out;
    }

    FocusManager menu() {
        for (Sprite c = game.firstChild; c != null; c = c.nextSibling) {
            if (c instanceof FocusManager && c.firstChild != null) {
                return (FocusManager) c;
            }
        }
        return null;
    }

    List<String> menuItems() {
        List<String> out = new ArrayList<String>();
        FocusManager m = menu();
        for (Sprite c = m == null ? null : m.firstChild; c != null; c = c.nextSibling) {
            out.add(text((TextBlock) c));
        }
        return out;
    }

    String focused() {
        FocusManager m = menu();
        return m == null ? null : m.getFocused().toString();
    }

    /** The two scores on the court, the computer's first: the text blocks on the game's own layer. */
    String score() {
        TextBlock top = null, bottom = null;
        for (Sprite c = game.firstChild; c != null; c = c.nextSibling) {
            if (c instanceof TextBlock && ((TextBlock) c).text == null) {
                if (top == null || c.anchorY < top.anchorY) {
                    bottom = top;
                    top = (TextBlock) c;
                } else {
                    bottom = (TextBlock) c;
                }
            }
        }
        return top == null || bottom == null ? null : text(top) + ":" + text(bottom);
    }

    /** The player's own sprite: the Actor whose frames are not the computer's (109 on). */
    Sprite player() {
        List<Sprite> all = new ArrayList<Sprite>();
        collect(game, all);
        for (Sprite s : all) {
            if (s.getClass().getName().equals("app.Actor") && s.frame < 109) {
                return s;
            }
        }
        return null;
    }

    void start() throws Exception {
        game = phone.start();
        await("the main menu", () -> menuItems().contains("Exit") && focused() != null);
    }

    /** Moves the focus down the menu to the item, then selects it, as a phone's keys do. */
    void choose(final String item) throws Exception {
        await(item, () -> menuItems().contains(item));
        for (int i = 0; i < 10 && !item.equals(focused()); i++) {
            final String was = focused();
            phone.press('8');
            await("the focus to move", () -> !was.equals(focused()));
        }
        phone.press('\u0005');
    }

    /** Selects the menu item that starts with prefix once; its text must then read prefix + value. */
    void cycle(final String prefix, final String value) throws Exception {
        await(prefix, () -> menuItems().toString().contains(prefix));
        for (String item : menuItems()) {
            if (item.startsWith(prefix)) {
                choose(item);
            }
        }
        await(prefix + value, () -> menuItems().contains(prefix + value));
    }

    static int readShort(byte[] data, int i) {
        return (data[i] & 255) + ((data[i + 1] & 255) << 8);
    }

    static void writeShort(byte[] data, int i, int s) {
        data[i] = (byte) s;
        data[i + 1] = (byte) (s >> 8);
    }

    /** A saved record with a score of home:away and the given ID, as the game writes it. */
    byte[] savedRecord(int home, int away) {
        byte[] data = new byte[30];
        writeShort(data, 2, home | away << 8);
        writeShort(data, 6, 12345);
        phone.records.put("beachvball", data);
        return data;
    }

    @Test
    public void startShowsMainMenuAndStoresAnId() throws Exception {
        start();
        assertEquals(java.util.Arrays.asList("New Game", "Sound: On", "Help", "About", "Unlock", "Exit"), menuItems());
        assertEquals("New Game", focused());
        assertEquals(12345, readShort(phone.record(), 6));
        assertTrue(phone.sounds().contains("music"));
    }

    @Test
    public void newGameOptionsCycleAndBackReturns() throws Exception {
        start();
        choose("New Game");
        await("the options", () -> menuItems().contains("Start Game"));
        assertEquals(java.util.Arrays.asList("Start Game", "Level: Easy", "Player: Female", "Mode: Auto hit", "Back"), menuItems());
        cycle("Level: ", "Medium");
        cycle("Level: ", "Hard");
        cycle("Level: ", "Easy");
        cycle("Player: ", "Male");
        cycle("Player: ", "Female");
        cycle("Mode: ", "Manual");
        cycle("Mode: ", "Demo");
        cycle("Mode: ", "Auto hit");
        choose("Back");
        await("the main menu", () -> menuItems().contains("New Game"));
    }

    void startMatch(String mode) throws Exception {
        choose("New Game");
        await("the options", () -> menuItems().contains("Start Game"));
        if (!mode.equals("Auto hit")) {
            cycle("Mode: ", "Manual");
        }
        if (mode.equals("Demo")) {
            cycle("Mode: ", "Demo");
        }
        choose("Start Game");
        await("the court", () -> menu() == null && player() != null && score() != null);
    }

    @Test
    public void demoRallyIsServedHitAndScored() throws Exception {
        start();
        startMatch("Demo");
        await("a point", () -> score().equals("1:0") || score().equals("0:1"));
        assertTrue(phone.sounds().contains("hit"));
    }

    @Test
    public void lockedMatchEndsAtFirstPointThenUnlockThenTop5() throws Exception {
        byte[] data = savedRecord(0, 0);
        writeShort(data, 10, 2 << 8);
        writeShort(data, 12, 2);
        writeShort(data, 14, 3);
        writeShort(data, 16, 0);
        start();
        choose("New Game");
        cycle("Level: ", "Medium");
        choose("Start Game");
        await("the court", () -> menu() == null && score() != null);
        long end = System.currentTimeMillis() + 30000;
        while (score().equals("0:0") && System.currentTimeMillis() < end) {
            phone.press('5');
            Thread.sleep(20);
        }
        final String points = score();
        assertTrue(points, points.equals("1:0") || points.equals("0:1"));
        await("the unlock screen", () -> texts().contains("Buy key to unlock"));
        phone.press('\u0006');
        await("the Top 5 table", () -> texts().contains("Top 5 Scores"));
        List<String> shown = texts();
        int row = shown.indexOf("Top 5 Scores");
        String mine = points.charAt(2) + "\t" + points.charAt(0) + "\tMedium";
        assertEquals(java.util.Arrays.asList("2\t0\tHard", mine, "0\t3\tEasy", "--\t--\t--", "--\t--\t--"),
                shown.subList(row + 1, row + 6));
        phone.press('5');
        await("the main menu", () -> menuItems().contains("New Game"));
        assertFalse(menuItems().contains("Resume Game"));
    }

    @Test
    public void leaveWithNineAndResumeKeepsTheScore() throws Exception {
        savedRecord(1, 2);
        start();
        choose("Resume Game");
        await("the court", () -> menu() == null && "1:2".equals(score()));
        phone.press('9');
        await("the main menu", () -> menuItems().contains("Resume Game"));
        choose("Resume Game");
        await("the court", () -> menu() == null && "1:2".equals(score()));
    }

    @Test
    public void settingsAreSavedAtExitAndRestored() throws Exception {
        savedRecord(1, 2);
        start();
        choose("New Game");
        cycle("Level: ", "Medium");
        cycle("Level: ", "Hard");
        cycle("Player: ", "Male");
        cycle("Mode: ", "Manual");
        choose("Back");
        cycle("Sound: ", "Off");
        choose("Exit");
        await("the end", () -> !phone.running());
        byte[] data = phone.record();
        assertEquals(1 | 2 | 8 | 2 << 8, readShort(data, 4));
        assertEquals("a locked game's score is cleared", 0, readShort(data, 2));
        assertEquals(12345, readShort(data, 6));

        game = phone.start();
        await("the main menu", () -> menuItems().contains("Sound: Off"));
        assertFalse(menuItems().contains("Resume Game"));
        choose("New Game");
        await("the options", () -> menuItems().contains("Start Game"));
        assertEquals(java.util.Arrays.asList("Start Game", "Level: Hard", "Player: Male", "Mode: Manual", "Back"), menuItems());
    }

    @Test
    public void soundTogglesIsStoredAndMutesTheGame() throws Exception {
        start();
        cycle("Sound: ", "Off");
        cycle("Sound: ", "On");
        cycle("Sound: ", "Off");
        List<String> before = phone.sounds();
        startMatch("Demo");
        await("a point", () -> !score().equals("0:0"));
        assertEquals(before, phone.sounds());
        phone.stop();
        assertEquals(1, readShort(phone.record(), 4) & 1);
    }

    TextBlock helpPanel() {
        for (Sprite c = game.firstChild; c != null; c = c.nextSibling) {
            if (c instanceof TextBlock && text((TextBlock) c).startsWith("BEACH VOLLEYBALL")) {
                return (TextBlock) c;
            }
        }
        return null;
    }

    @Test
    public void helpShowsTheTextAndScrolls() throws Exception {
        start();
        choose("Help");
        await("the help text", () -> helpPanel() != null && menu() == null);
        assertTrue(text(helpPanel()).contains("A match goes to 15 points"));
        assertEquals(0, helpPanel().getAnchorY());
        phone.press('8');
        await("the text to scroll down", () -> helpPanel().getAnchorY() < 0);
        phone.press('2');
        await("the text to scroll up", () -> helpPanel().getAnchorY() == 0);
        phone.press('5');
        await("the menu again", () -> helpPanel() == null && menuItems().contains("Help"));
    }

    @Test
    public void aboutShowsItsLinesAndAnyKeyReturns() throws Exception {
        start();
        choose("About");
        List<String> about = java.util.Arrays.asList("Beach Volleyball 1.01", "Copyright 2007", "Redsand Games", "All rights reserved");
        await("the about panel", () -> texts().containsAll(about));
        phone.press('1');
        await("the menu again", () -> !texts().contains("Copyright 2007") && menuItems().contains("About"));
    }

    void typeAndSee(char key, final String shown) throws Exception {
        phone.press(key);
        await(shown, () -> texts().contains(shown));
    }

    @Test
    public void unlockShowsTheIdEditsTheKeyAndAWrongKeyStaysLocked() throws Exception {
        start();
        choose("Unlock");
        await("the unlock screen", () -> texts().contains("Buy key to unlock"));
        assertTrue(texts().contains("ID: 512345"));
        assertTrue(texts().contains("Enter key: _"));
        typeAndSee('1', "Enter key: 1_");
        typeAndSee('2', "Enter key: 12_");
        typeAndSee('\u0003', "Enter key: 13_");
        typeAndSee('\u0004', "Enter key: 12_");
        typeAndSee('\u0001', "Enter key: 1_");
        for (char c : "77777".toCharArray()) {
            phone.press(c);
        }
        await("six digits", () -> texts().contains("Enter key: 177777_"));
        phone.press('\u0005');
        await("the menu again", () -> menuItems().contains("Unlock"));
        assertEquals(77777 & 65535, readShort(phone.record(), 8));
    }

    @Test
    public void exitEndsTheLoopSavesAndAsksThePhoneToExit() throws Exception {
        start();
        phone.records.clear();
        choose("Exit");
        await("the end", () -> !phone.running());
        assertTrue(phone.exited);
        assertEquals(12345, readShort(phone.record(), 6));
    }

    @Test
    public void tapsSelectMenuItemsAndMoveThePlayer() throws Exception {
        savedRecord(1, 2)[0] = 1;
        start();
        await("the menu in place", () -> menu().clipRight > 0);
        TextBlock help = null;
        for (Sprite c = menu().firstChild; c != null; c = c.nextSibling) {
            if (text((TextBlock) c).equals("Help")) {
                help = (TextBlock) c;
            }
        }
        phone.tap(help.clipLeft + help.clipRight >> 1, help.clipTop + help.clipBottom >> 1);
        await("the help text", () -> helpPanel() != null);
        phone.press('6');
        await("the menu again", () -> menuItems().contains("New Game"));
        phone.pace = 16;
        choose("Resume Game");
        await("the court", () -> menu() == null && player() != null);
        final Sprite player = player();
        final int x = player.mapX;
        phone.tap(player.clipLeft - 20, player.clipBottom - 5);
        await("the player to run left", () -> player.mapX < x);
    }
}
