/*
 * MIDlet entry point that owns one DisplayCanvas and hands lifecycle events to it; pausing and
 * destroying both pause the game.
 */
package app.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Vmidlet extends MIDlet {
   DisplayCanvas canvas = new DisplayCanvas(this, "app.App");

   protected final void destroyApp(boolean unconditional) {
      this.canvas.shutdown();
   }

   protected final void pauseApp() {
      this.canvas.pauseGame();
   }

   protected final void startApp() {
      // Making the canvas current triggers its showNotify, which starts the game thread.
      Display.getDisplay(this).setCurrent(this.canvas);
   }

}
