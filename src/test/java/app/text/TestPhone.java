package app.text;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Test stand-in for the phone, used by the tests only: a clock that moves only when the game
 * sleeps, a record store in memory, the names of the sounds asked for, and keys and taps fed to
 * the game as DisplayCanvas feeds them.
 */
public class TestPhone implements Platform {
    public int now = 1000;
    /** Real milliseconds each sleep takes: 0 runs the game as fast as it goes. */
    public int pace;
    public volatile boolean exited;
    public final Hashtable records = new Hashtable();
    public final List<String> sounds = new ArrayList<String>();
    public Display game;
    Thread thread;

    /** Starts the game as DisplayCanvas.run does, on its own thread. */
    public Display start() {
        game = (Display) Sprite.createByName("app.App");
        game.setSurface(this);
        game.setSize(176, 208);
        thread = new Thread(new Runnable() {
            public void run() {
                game.onTick();
            }
        });
        thread.setDaemon(true);
        thread.start();
        return game;
    }

    /** Ends the game as the phone's pause does, and waits for its loop to end. */
    public void stop() throws InterruptedException {
        game.paused = true;
        thread.join(20000);
    }

    public boolean running() {
        return thread.isAlive();
    }

    public void press(char key) {
        game.pressKey(key);
        game.releaseKey(key);
    }

    public void tap(int x, int y) throws InterruptedException {
        game.pointerX = x;
        game.pointerY = y;
        game.pressKey('\u0005');
        // a menu clears the pointer after each poll: hold the position until the tap is taken
        do {
            game.pointerX = x;
            game.pointerY = y;
            Thread.sleep(1);
        } while (game.queueHead != game.queueTail);
        game.releaseKey('\u0005');
    }

    public synchronized List<String> sounds() {
        return new ArrayList<String>(sounds);
    }

    public byte[] record() {
        return (byte[]) records.get("beachvball");
    }

    public void repaintArea(int x, int y, int right, int bottom) {
    }

    public int getTime() {
        return now;
    }

    public boolean decodeBlock(byte[] data, int offset, int length, int width, int height, int[] pixels, int pixelOffset) {
        return false;
    }

    public synchronized boolean playSound(String name, boolean skipIfPlaying) {
        sounds.add(name);
        return true;
    }

    public void exit() {
        exited = true;
    }

    public boolean writeRecord(String name, byte[] data) {
        records.put(name, data.clone());
        return true;
    }

    public boolean readRecord(String name, byte[] data) {
        byte[] stored = (byte[]) records.get(name);
        if (stored == null) {
            return false;
        }
        System.arraycopy(stored, 0, data, 0, Math.min(stored.length, data.length));
        return stored.length == data.length;
    }

    public void sleep(int ms) {
        now += ms;
        try {
            Thread.sleep(pace);
        } catch (InterruptedException e) {
        }
    }

    public String getLanguage() {
        return "";
    }

    public String getPlatformName() {
        return "test";
    }

    public boolean isSoundSupported() {
        return true;
    }

    public String deviceId() {
        return "";
    }

    public int defaultSeed() {
        return 12345;
    }
}
