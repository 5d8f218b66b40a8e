package app.midp;

import app.text.Display;
import app.text.Platform;
import app.text.Sprite;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class DisplayCanvas extends Canvas implements Platform, Runnable {
   boolean sized;
   Hashtable players = new Hashtable();
   Display display;
   int width;
   int height;
   MIDlet midlet;
   String platform;
   boolean painted;
   boolean started;

   public final boolean playSound(String name, boolean skipIfPlaying) {
      try {
         Player player;
         if((player = (Player)this.players.get(name)) == null || player.getState() == 0) {
            Class type = this.getClass();
            StringBuffer path = new StringBuffer("/");
            path.append(name);
            path.append(".wav");
            this.players.put(name, player = Manager.createPlayer(type.getResourceAsStream(path.toString()), "audio/x-wav"));
         }

         // 400 is Player.STARTED
         if(skipIfPlaying && player.getState() == 400) {
            return true;
         }

         player.start();
         return true;
      } catch (Throwable e) {
         return false;
      }
   }

   final void shutdown() {
      this.pauseGame();
   }

   public final void exit() {
      this.shutdown();
      this.midlet.notifyDestroyed();
   }

   public final boolean decodeBlock(byte[] data, int offset, int length, int imageWidth, int imageHeight, int[] pixels, int pixelOffset) {
      try {
         Image.createImage(data, offset, length).getRGB(pixels, pixelOffset, imageWidth, 0, 0, imageWidth, imageHeight);
         return true;
      } catch (Throwable e) {
         return false;
      }
   }

   public final String getPlatformName() {
      return this.platform;
   }

   // the phone's own id (its IMEI, under the maker's property name), or "" where it gives none
   public final String deviceId() {
      String[] names = {"com.nokia.mid.imei", "com.sonyericsson.imei", "com.samsung.imei", "com.siemens.IMEI", "com.motorola.IMEI", "phone.imei"};
      for(int i = 0; i < names.length; ++i) {
         String id = System.getProperty(names[i]);
         if(id != null) {
            return id;
         }
      }

      return "";
   }

   // differs per install: taken from the clock on the first run
   public final int defaultSeed() {
      return this.getTime();
   }

   public final String getLanguage() {
      return "";
   }

   protected final void hideNotify() {
      this.pauseGame();
   }

   public final boolean readRecord(String name, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         try {
            int length = store.getRecord(1, data, 0);
            return length == data.length;
         } finally {
            store.closeRecordStore();
         }
      } catch (RecordStoreException e) {
         return false;
      } catch (ArrayIndexOutOfBoundsException e) {
         return false;
      }
   }

   public final boolean writeRecord(String name, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         try {
            if(store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         } finally {
            store.closeRecordStore();
         }

         return true;
      } catch (RecordStoreException e) {
         return false;
      }
   }

   public final int getTime() {
      return (int)System.currentTimeMillis();
   }

   public final boolean isSoundSupported() {
      try {
         String[] types = Manager.getSupportedContentTypes((String)null);

         for(int i = 0; i < types.length; ++i) {
            String type = types[i];
            if(type.equals("audio/x-wav")) {
               return true;
            }
         }

         return false;
      } catch (Throwable e) {
         return false;
      }
   }

   // w and h arrive as the right and bottom edges of the area
   public final void repaintArea(int x, int y, int w, int h) {
      if (w > 0 && y < this.height && h > 0) {
         w -= x;
         h -= y;
         this.painted = false;
         repaint(x, y, w, h);
         serviceRepaints();

         // wait up to about a second for paint() to run
         for(int times = 0; times < 100 && !this.painted; ++times) {
            this.sleep(10);
         }
      }

      if (this.sized) {
         this.sized = false;
         this.display.setSize(this.width, this.height);
      }

   }

   protected final void sizeChanged(int w, int h) {
      if (w != this.width || h != this.height) {
         this.width = w;
         this.height = h;
         this.sized = true;
      }
   }

   // maps device key codes and game actions to the engine's key codes
   private char getGameKey(int keyCode) {
      int gk = keyCode;
      if(keyCode < 0) {
         try {
            gk = getGameAction(keyCode);
         } catch (Exception e) {
            ;
         }

         if(gk <= 0) {
            return '\u0006';
         }

         keyCode = gk;
      }

      switch(keyCode) {
      case 1:
         return '\u0003';
      case 2:
         return '\u0001';
      case 5:
         return '\u0002';
      case 6:
         return '\u0004';
      case 8:
      case 13:
         return '\u0005';
      default:
         return (char)keyCode;
      }
   }

   protected final void keyPressed(int keyCode) {
      this.display.pressKey(this.getGameKey(keyCode));
   }

   protected final void keyReleased(int keyCode) {
      this.display.releaseKey(this.getGameKey(keyCode));
   }

   public final void paint(Graphics graphics) {
      Display display = this.display;
      int[] pixels = display.buffer;
      if (this.platform.equals("j2me") || pixels == null) {
         graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
      }
      if (pixels != null) {
         int clipX = graphics.getClipX();
         int y = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         int width = display.getWidth();
         int bottomEdge = y + clipHeight;
         // a partial-width clip touching the bottom draws its last row separately
         boolean heightPass = false;
         if (bottomEdge == display.getHeight() && clipWidth < width) {
            heightPass = true;
         }
         if (heightPass) {
            bottomEdge--;
         }
         // draw in strips of at most 32 rows
         while(y < bottomEdge) {
            clipHeight = bottomEdge - y;
            if (clipHeight > 32) {
               clipHeight = 32;
            }
            graphics.drawRGB(pixels, y * width + clipX, width, clipX, y, clipWidth, clipHeight, false);
            y += clipHeight;
         }
         if (heightPass) {
            graphics.drawRGB(pixels, y * width + clipX, 0, clipX, y, clipWidth, 1, false);
         }
      }
      this.painted = true;
   }

   protected final void pointerPressed(int x, int y) {
      Display display = this.display;
      display.pointerX = x;
      display.pointerY = y;
      display.pressKey('\u0005');
   }

   protected final void pointerReleased(int x, int y) {
      Display display = this.display;
      display.pointerX = x;
      display.pointerY = y;
      display.releaseKey('\u0005');
   }

   private final void start() {
      this.started = true;
      (new Thread(this)).start();
   }

   final void pauseGame() {
      if(this.started) {
         this.display.paused = true;
      }

   }

   public final void run() {
      if (this.display.surface == null) {
         this.display.setSurface(this);
         this.sized = false;
         this.display.setSize(this.width, this.height);
      }
      this.display.onTick();
      this.display.paused = false;
      this.started = false;
   }

   protected final void showNotify() {
      this.start();
   }

   DisplayCanvas(Vmidlet midlet, String className) {
      String platform = System.getProperty("microedition.platform");
      if(platform == null) {
         platform = "";
      }

      this.platform = platform;
      if(this.platform.equals("") || this.platform.equals("j2me")) {
         platform = System.getProperty("device.model");
         if(platform != null) {
            this.platform = platform;
         }
      }

      this.midlet = midlet;
      if(!this.platform.startsWith("SonyEricssonP9")) {
         this.setFullScreenMode(true);
      }

      this.width = this.getWidth();
      this.height = this.getHeight();
      this.display = (Display)Sprite.createByName(className);
   }

   public final void sleep(int ms) {
      if (ms > 0) {
         try {
            Thread.sleep(ms);
         } catch (InterruptedException e) {
         }
      }
   }
}
