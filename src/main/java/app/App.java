package app;

import app.text.AffineSprite;
import app.text.BitmapFont;
import app.text.Camera;
import app.text.Display;
import app.text.FocusManager;
import app.text.GlyphCache;
import app.text.Rope;
import app.text.Sprite;
import app.text.TextBlock;

public class App extends Display {

  Camera world;
  
  public static String title;
  int state;
  int viewWidth;
  int viewHeight;
  GlyphCache glyphCache;
  Actor homePlayer;
  Actor awayPlayer;
  Rope ball;
  AffineSprite ballShadow;
  int homeScore;
  int awayScore;
  TextBlock homeScoreText;
  TextBlock awayScoreText;
  int lastServer;
  int loadFrom;
  int loadTo;
  byte[] saveData;
  boolean applet;
  String siteUrl = "www.redsand.example ";
  boolean manualMode;

  public App() {
    title = "Beach Volleyball";
  }
  
  private final void updateBall(Rope rope, int dt) {
    boolean falling = rope.velocity.y < 0;
    rope.simulate(dt);
    int ballHeight = rope.mapY;
    int depth = rope.mapZ;
    rope.setZOrder(depth);
    ballShadow.copyFrom(rope);
    int val = rope.position.x + rope.position.y + rope.position.z;
    int frame = 5 + ((val >> 15) & 0x07);
    rope.setFrame(frame);
    if (falling && rope.velocity.y > 0) {
      homePlayer.airborne = true;
      awayPlayer.airborne = true;
      if ((rope.velocity.y > 229376) && (rope.mapZ > -2784720) &&
          (rope.mapZ < -818640)) {
        playSound("bounce");
      }
    }
    if (isGameOver()) {
      return;
    }
    int winTarget = isLocked() ? 0 : 10+5;
    boolean net = ballHeight < 2730 && rope.velocity.approxLength() < 16380;
    if (!homePlayer.isStanding() && (depth < -3112400 ||
        (net && depth < -1801680))) {
      ++homeScore;
      homeScoreText.setNumber(homeScore);
      homePlayer.handicap = homeScore-awayScore;
      awayPlayer.handicap = awayScore-homeScore;
      if (homeScore >= winTarget && (winTarget == 0 || homeScore-awayScore >= 2 || homeScore >= 99)) {
        playSound("music14");
        awayPlayer.startFall();
      } else {
        lastServer = 1;
        homePlayer.startIdle();
        playSound("whistle");
        if (!awayPlayer.computer) {
          saveSettings();
        }
      }
    } else if (!awayPlayer.isStanding() &&
        (depth > -490960 || (net && depth > -1801680))) {
      lastServer = 0;
      awayPlayer.startIdle();
      if (depth != Integer.MAX_VALUE) {
        ++awayScore;
        awayScoreText.setNumber(awayScore);
        homePlayer.handicap = homeScore-awayScore;
        awayPlayer.handicap = awayScore-homeScore;
        if (awayScore >= winTarget && (winTarget == 0 || awayScore-homeScore >= 2 || 
            awayScore >= 99)) {
          playSound("music_21");
          ball.mapX = Integer.MAX_VALUE;
          ballShadow.copyFrom(ball);
          awayPlayer.startRunning();
        } else {
          playSound("score");
          if (!awayPlayer.computer) {
            saveSettings();
          }
        }
      }
    }
  }
  
  private final void buildWorld() {
    glyphCache.preload(1, 12);
    glyphCache.preload(109, 109+31);

    world = new TiledMapView();
    world.setSheet(glyphCache, 13);
    world.setSize(width, height);
    glyphCache.preload(13, 13+10);
    int y = height-120;
    world.setCenter(width>>1, y);
    world.setFocal(9671, 320);
    world.setAngle(728);
    int mapY = 286650;
    world.setMap(0, mapY, -3057600);
    
    homeScoreText = new TextBlock();
    homeScoreText.setCapacity(3);
    homeScoreText.setAnchor(22, 2);
    awayScoreText = new TextBlock();
    awayScoreText.setCapacity(3);
    awayScoreText.setAnchor(22, TextBlock.getDefaultFont().getHeight()+4);
    
    int depth = -1801680;
    
    Sprite post1 = new Sprite();
    post1.setSheet(glyphCache, 4);
    int h = 458752/post1.getHeight();
    post1.setScale(h);
    int x2 = -245760;
    post1.setMap(x2, 0, depth);
    post1.setZOrder(depth);
    post1.setMinScale(32768);
    post1.setMaxScale(32768);
    world.insertSorted(post1);
    
    Sprite post2 = new Sprite();
    post2.setSheet(glyphCache, 4);
    h = 458752/post2.getHeight();
    post2.setScale(h);
    int x = 245760;
    post2.setMap(x, 0, depth);
    post2.setZOrder(depth);
    post2.setMinScale(32768);
    post2.setMaxScale(32768);
    world.insertSorted(post2);

    Sprite net = new Sprite();
    net.setSheet(glyphCache, 23);
    int w = 491520/net.getWidth();
    net.setScale(w);
    x = -x;
    net.setMap(x, 196608, depth);
    net.setZOrder(depth);
    net.setMinScale(32768);
    net.setMaxScale(32768);
    world.insertSorted(net);
    
    ball = new Rope();
    ball.gravityY = 0;
    ball.setSheet(glyphCache, 5);
    h = 27300/ball.getHeight();
    ball.setScale(h);
    int scale = -2293200;
    ball.setMap(0, 0, scale);
    ball.setZOrder(scale);
    world.insertSorted(ball);
    
    ballShadow = new AffineSprite();
    ballShadow.copyFrom(ball);
    world.insertSorted(ballShadow);
    
    homePlayer = new Actor(world, glyphCache, 109,
        180180, 0, 0, -1310160, ball, !manualMode);
    homePlayer.computer = true;
    awayPlayer = new Actor(world, glyphCache, 25,
        180180, 0, 0, -2293200, ball, !manualMode);
    awayPlayer.opponent = homePlayer;
    homePlayer.opponent = awayPlayer;
    awayPlayer.skill = 0;
    awayPlayer.computer = false;
    
  }
  
  private final boolean isLocked() {
    char c1 = siteUrl.charAt(4);
    char c2 = siteUrl.charAt(5);
    if (c1 == 's' && c2 == 'p') {
      return false;
    }
    if (c1 == 'r' && c2 == 'e') {
      int idCode = packKey(readShort(6));
      int keyCode = readShort(8);
      return idCode != keyCode;
    }
    int idCode = 0;
    String id = surface.deviceId();
    int idLen  = id.length();
    if (idLen > 10) {
      // shorten long device ids to 10 chars by dropping from the middle
      StringBuffer buf = new StringBuffer(id);
      while (idLen > 10) {
        buf.deleteCharAt(5);
        --idLen;
      }
      id = buf.toString();
    }
    for (int i = 0; i < id.length(); i++) {
      char c = id.charAt(i);
      idCode += (c&255) << i;
      idCode += 15;
    }
    idCode = idCode & 65535;
    int sentCode = readShort(8);
    return idCode != sentCode;
  }
  
  private final int packKey(int idCode) {
    idCode = ((idCode << 5) & 65535) | ((idCode >> 11) & 31);
    return idCode;
  }
  
  private final void fadeIn(Sprite h) {
    int materializationOpacity = 2048;
    advanceTime(0);
    while (materializationOpacity < 32768 && advanceLoading()) {
      h.setOpacity(materializationOpacity);
      paintDirty();
      advanceTime(64);
      materializationOpacity += elapsed<<6;
    }
    h.setOpacity(32768);
  }

  private final void fadeOut(Sprite h) {
    int materializationOpacity = h.getOpacity()-2048;
    advanceTime(0);
    while (materializationOpacity > 0 && advanceLoading()) {
      h.setOpacity(materializationOpacity);
      paintDirty();
      advanceTime(64);
      materializationOpacity -= elapsed<<6;
    }
    h.setOpacity(0);
    paintDirty();
  }
  
  private final boolean isGameOver() {
    int playerState = awayPlayer.state;
    return (awayScore > 0 || homeScore > 0) &&
    (playerState == 8 || playerState == 7);
  }

  private final void showHelp() {
    TextBlock panel = new TextBlock();
    panel.setColor(-1065320320);
    int x = 232;
    if (x > width) {
      x = width;
    }
    panel.setSize(x, 0);
    panel.loadText("help.txt");
    appendChild(panel);
    int sx = width-x << 14;
    int sy = 0;
    panel.setAnchorRaw(sx, sy);
    paintDirty();
    
    int fontHeight = TextBlock.getDefaultFont().getHeight();
    int scrollDist = (height/fontHeight-1)*fontHeight<<15;
    while (isActive() && !checkResize()) {
      char key = pollKey();
      if (key == '2' || key == '\u0003' || key == '\u0001') {
        if (sy < 0) {
          sy += scrollDist;
        }
        panel.setAnchorRaw(sx, sy);
      } else if (key == '8' || key == '\u0004' ||
          key == '\u0002') {
        if ((sy>>15)+panel.getHeight() > height) {
          sy -= scrollDist;
        }
        panel.setAnchorRaw(sx, sy);
      } else if (key != 0) {
        break;
      }
      if (key == 0) {
        repaint();
        advanceTime(64);
      }
    }
    
    removeChild(panel);
  }
  
  private final void loadSettings() {
    Sprite.cursorX = 2;
    TextBlock.setDefaultTextColor(-1);
    BitmapFont font = new BitmapFont();
    String fname;
    if (width > 176) {
      fname = "f16.bin";
    } else {
      fname = "f10.bin";
    }
    if (!font.load(fname)) {
      trace(fname);
    }
    TextBlock.setDefaultFont(font);
    FocusManager.setDefaultColor(-1065320320);
    buildWorld();
    muted = !surface.isSoundSupported();
    if (surface.getPlatformName().equals("applet")) {
      applet = true;
    }
    saveData = new byte[5*6];
    if (surface.readRecord("beachvball", saveData)) {
      int packed = readShort(4);
      if ((packed&1) != 0) {
        muted = true;
      }
      if ((packed&2) != 0) {
        awayPlayer.kind = 67;
      } else {
        awayPlayer.kind = 25;
      }
      if ((packed&4) != 0) {
        awayPlayer.computer = true;
      }
      if ((packed&8) != 0) {
        awayPlayer.manualHit = true;
      }
      packed = (packed>>8)&3;
      homePlayer.skill = packed;
      awayPlayer.skill = packed;
      awayScore = readShort(2);
      homeScore = awayScore&255;
      awayScore = awayScore>>8;
      lastServer = readShort(0);
    }
    // derive and store the ID code on first run
    int keyCode = readShort(6);
    if (keyCode == 0) {
      int idCode = 0;
      String id  = surface.deviceId();
      if (id.length() != 0) {
        for (int i = 0; i < id.length(); i++) {
          idCode += (id.charAt(i)^0x0f) << i;
        }
      } else {
        idCode = surface.defaultSeed();
      }
      writeShort(6, idCode);
      saveSettings();
    }
  }
  
  private final boolean advanceLoading() {
    if (loadFrom < loadTo) {
      glyphCache.preload(loadFrom, loadFrom);
      loadFrom++;
    }
    return isActive();
  }
  
  private final void enterMenu() {
    boolean firstTime = glyphCache == null;
    if (firstTime) {
      glyphCache = new GlyphCache(surface, "app", 0);
    }
    Sprite h = new Sprite();
    h.setSheet(glyphCache, 0);
    appendChild(h);
    setColor(-1);
    paintDirty();
    advanceTime(0);
    if (firstTime) {
      loadSettings();
    }
    advanceTime(1000);
    setColor(0);
    removeAll();
    glyphCache.clearEntry(0);
  }
  
  private final void showMainMenu() {
    choosePlayerFrames();
    FocusManager menu = new FocusManager();
    menu.createFromString("New Game");
    menu.focusByKey('N');
    if (!isGameOver() && (awayScore > 0 || homeScore > 0 || world.hasParent())) {
      menu.createFromString("Resume Game");
      menu.focusByKey('R');
    }
    if (muted) {
      menu.createFromString("Sound: Off");
    } else {
      menu.createFromString("Sound: On");
    }
    menu.createFromString("Help");
    menu.createFromString("About");
    if (isLocked()) {
      menu.createFromString("Unlock");
    }
    menu.createFromString("Exit");
    boolean mapped = world.hasParent();
    placeCentered(menu, height>>1, height);
    fadeIn(menu);
    while (advanceLoading()) {
      if (checkResize()) {
        menu.removeFromParent();
        if (!mapped) {
          removeAll();
          drawCourt();
        }
        placeCentered(menu, height>>1, height);
      }
      char key = pollKey();
      key = pollMenuKey(menu, key);
      switch (key) {
      case '\u0007':
      case 'E':
        paused = true;
        menu.removeFromParent();
        removeChild(menu);
        menu.removeAll();
        return;
      case 'A':
        Sprite panel = new Sprite();
        panel.setColor(-1065320320);
        panel.addCenteredLabel("Beach Volleyball 1.01");
        panel.addCenteredLabel("Copyright 2007");
        panel.addCenteredLabel("Redsand Games");
        panel.addCenteredLabel("All rights reserved");
        menu.removeFromParent();
        placeCentered(panel, height>>1, height);
        while (isActive() && pollKey() == 0) {
          paintDirty();
          advanceTime(64);
        }
        panel.removeFromParent();
        panel.removeAll();
        appendChild(menu);
        break;
      case 'H':
        menu.removeFromParent();
        showHelp();
        appendChild(menu);
        break;
      case 'N':
        ball.setMap(0, 0, Integer.MAX_VALUE);
        ball.velocity.set(0, 0, 0);
        ball.gravityY = 0;
        lastServer = 0;
        homeScore = 0;
        awayScore = 0;
      case 'R':
        homeScoreText.setNumber(homeScore);
        awayScoreText.setNumber(awayScore);
        homePlayer.handicap = homeScore-awayScore;
        awayPlayer.handicap = awayScore-homeScore;
        state = 1;
        fadeOut(menu);
        menu.removeFromParent();
        removeChild(menu);
        menu.removeAll();
        if (key == 'N') {
          showOptionsMenu(menu.getAnchorX(), menu.getAnchorY());
        } else if (!mapped) {
          propagateClip(0, 0, width, height);
          removeAll();
          glyphCache.clearEntry(1);
          glyphCache.clearEntry(2);
          appendChild(world);
          appendChild(homeScoreText);
          appendChild(awayScoreText);
          ball.setMap(Integer.MAX_VALUE, 0, -1801680);
          ballShadow.copyFrom(ball);
          if (lastServer == 0) {
            awayPlayer.startIdle();
            homePlayer.setState(0);
          } else {
            awayPlayer.setState(0);
            homePlayer.startIdle();
          }
          while (loadFrom < loadTo && advanceLoading()) {}
        }
        return;
      case 'S':
        muted = !muted;
        TextBlock block = menu.getFocused();
        if (muted) {
          block.setText("Sound: Off");
        } else {
          block.setText("Sound: On");
        }
        break;
      case 'U':
        menu.removeFromParent();
        menu.removeAll();
        showUnlock();
        return;
      }
      paintDirty();
      advanceTime(64);
    }
    menu.removeFromParent();
    removeChild(menu);
    menu.removeAll();
  }
  
  private final char pollMenuKey(FocusManager menu, char key) {
    char result = menu.handleKey(key, pointerX, pointerY);
    if (pointerX != 0 || pointerY != 0) {
      pointerX = 0;
      pointerY = 0;
      paintDirty();
    }
    return result;
  }
  
  private final int readShort(int i) {
    return (saveData[i]&255) + ((saveData[i+1]&255)<<8);
  }
  
  private final void saveSettings() {
    int packed = 0;
    if (muted) {
      packed = packed | 1;
    }
    if (awayPlayer.kind != 25) {
      packed = packed | 2;
    }
    if (awayPlayer.computer) {
      packed = packed | 4;
    }
    if (awayPlayer.manualHit) {
      packed = packed | 8;
    }
    packed = packed | (homePlayer.skill<<8);
    writeShort(0, lastServer);
    writeShort(2, (homeScore)|(awayScore<<8));
    writeShort(4, packed);
    surface.writeRecord("beachvball", saveData);
  }
  
  private final void writeShort(int i, int s) {
    saveData[i] = (byte) s;
    saveData[i+1] = (byte) (s>>8);
  }
  
  private final void choosePlayerFrames() {
    if (awayPlayer.kind == 25) {
      if (loadTo != 56) {
        glyphCache.clearEntries(67, 107);
        loadFrom = 25;
        loadTo = 56;
      }
    } else {
      if (loadTo != 98) {
        glyphCache.clearEntries(25, 65);
        loadFrom = 67;
        loadTo = 98;
      }
    }
  }
  
  public final void onTick() {
    enterMenu();
    int waterPause = 0;
    int waterMode = 13;
    int waterTimer = 1000;
    drawCourt();
    playSound("music");
    while (isActive()) {
      checkResize();
      switch (state) {
      case 0:
        showMainMenu();
        break;
      case 1:
        int dt = elapsed;
        if (dt < 0 || dt > 100) {
          dt = 100;
        }
        waterTimer += dt;
        // animate the water every 250 ms, pausing for a random while after each cycle
        if (waterTimer > 250) {
          waterTimer = 0;
          if (waterPause-- < 0) {
            ++waterMode;
            if (waterMode == 18) {
              if (nextRandom() < 16384) {
                playSoundIfIdle("waves");
              }
            }
            if (waterMode > 13+9) {
              waterMode = 13;
              waterPause = randomRange(1, 6);
            }
            if (!manualMode) {
              world.setSheet(glyphCache, waterMode);
            }
          }
        }
        dt = dt<<5;
        char key = pollKey();
        if (key == '\u0006' || key == '9' || key == '\b' || key == '\u0007') {
          state = 0;
        }
        boolean swing = isEitherKeyDown(key, '\u0005') ||
            isEitherKeyDown(key, '\n') ||
            isEitherKeyDown(key, ' ') ||
            isEitherKeyDown(key, '5') ||
            isEitherKeyDown(key, '0');
        int dx = 0;
        int dy = 0;
        if (isEitherKeyDown(key, '\u0001') ||
            isEitherKeyDown(key, '4')) {
          dx = -1;
        } else if (isEitherKeyDown(key, '\u0002') ||
            isEitherKeyDown(key, '6')) {
          dx = 1;
        }
        if (isEitherKeyDown(key, '\u0003') ||
            isEitherKeyDown(key, '2')) {
          dy = -1;
        } else if (isEitherKeyDown(key, '\u0004') ||
            isEitherKeyDown(key, '8')) {
          dy = 1;
        }
        if (pointerX != 0 || pointerY != 0) {
          int mid = awayPlayer.clipLeft+awayPlayer.clipRight >> 1;
          if (pointerX < mid-5 && awayPlayer.mapX > -245760) {
            dx = -1;
            awayPlayer.dirX = -1;
            if (awayPlayer.isStanding()) {
              pointerX = 0;
            }
          } else if (pointerX > mid+5 && awayPlayer.mapX < 245760) {
            dx = 1;
            if (awayPlayer.isStanding()) {
              pointerX = 0;
            }
          } else {
            dx = 0;
            pointerX = 0;
            if (awayPlayer.state != 4) {
              int ballDir = ball.velocity.z;
              int awayZ = awayPlayer.mapZ;
              swing = ballDir < 0 && awayZ < -1801680 ||
                  ballDir > 0 && awayZ > -1801680;
            }
          }
          awayPlayer.dirX = dx;
          pointerY = 0;
        }
        updateBall(ball, dt);
        awayPlayer.update(dt, swing, dx, dy);
        homePlayer.update(dt, false, 0, 0);
        if (isGameOver()) {
          if (awayPlayer.timer > 65536) {
            if (isLocked()) {
              showUnlock();
            }
            if (!awayPlayer.computer) {
              insertScore();
              showHighScores();
            }
            state = 0;
          }
        }

        int moveX = dx;
        if (awayPlayer.clipLeft < 0) {
          moveX = awayPlayer.clipLeft<<15;
        } else {
          if (awayPlayer.clipRight > width) {
            moveX = awayPlayer.clipRight-width<<15;
          } else if (awayPlayer.clipLeft > 32 && awayPlayer.clipRight < width-32) {
            moveX = world.centerX-(width<<14);
          }
        }
        if (moveX < -262144) {
          moveX = -262144;
        } else if (moveX > 262144) {
          moveX = 262144;
        }
        world.centerX -= moveX;
        int moveY = 0;
        int screenCenter = world.centerY >> 15;
        if (!isGameOver()) {
          int desert = 120-6;
          if (screenCenter < desert) {
            moveY = desert-screenCenter;
            if (moveY > 4) {
              moveY = 4;
            }
          }
        } else {
          moveY = height-120-screenCenter;
          if (moveY < -4) {
            moveY = -4;
          }
        }
        world.centerY += moveY<<15;
        break;
      }
      paintDirty();
      advanceTime(64);
    }
    if (isGameOver() || isLocked()) {
      awayScore = 0;
      homeScore = 0;
      lastServer = 0;
    }
    saveSettings();
    removeAll();
    world.removeAll();
    glyphCache.clearEntries(0, 109+31);
    glyphCache.closeStream();
    TextBlock.setDefaultFont(null);
    surface.exit();
  }

  private final boolean checkResize() {
    if (width == viewWidth && height == viewHeight) {
      return false;
    }
    super.setSize(viewWidth, viewHeight);
    world.setSize(viewWidth, viewHeight);
    world.setCenter(width >> 1, height-120);
    return true;
  }

  private final void showOptionsMenu(int x, int y) {
    choosePlayerFrames();
    int level = homePlayer.skill;
    FocusManager menu = new FocusManager();
    menu.createFromString("Start Game");
    TextBlock levelLabel = menu.createFromString("Level: Medium");
    if (level == 0) {
      levelLabel.setText("Level: Easy");
    } else if (level >= 2) {
      levelLabel.setText("Level: Hard");
    }
    TextBlock playerLabel = menu.createFromString("Player: Female");
    if (awayPlayer.kind != 25) {
      playerLabel.setText("Player: Male");
    }
    TextBlock modeLabel = menu.createFromString("Mode: Auto hit");
    if (awayPlayer.computer) {
      modeLabel.setText("Mode: Demo");
    } else if (awayPlayer.manualHit) {
      modeLabel.setText("Mode: Manual");
    }
    menu.createFromString("Back");

    menu.setAnchorRaw(width-menu.getWidth()<<14, y);
    appendChild(menu);
    
    boolean mapped = world.hasParent();
    fadeIn(menu);
    while (advanceLoading()) {
      if (checkResize()) {
        menu.removeFromParent();
        if (!mapped) {
          removeAll();
          drawCourt();
        }
        placeCentered(menu, height>>1, height);
      }
      char key = pollKey();
      key = pollMenuKey(menu, key);
      TextBlock block = menu.getFocused();
      switch (key) {
      case '\u0006':
      case '\u0007':
      case 'B':
        state = 0;
        menu.removeFromParent();
        menu.removeAll();
        return;
      case 'S':
        fadeOut(menu);
        if (!mapped) {
          propagateClip(0, 0, width, height);
          removeAll();
          glyphCache.clearEntry(1);
          glyphCache.clearEntry(2);
        } else {
          removeAll();
        }
        menu.removeAll();
        state = 1;
        appendChild(world);
        appendChild(awayScoreText);
        appendChild(homeScoreText);
        awayPlayer.setState(0);
        homePlayer.setState(0);
        while (loadFrom < loadTo && advanceLoading()) {}
        return;
      case 'L':
        switch (level) {
        case 0:
          ++level;
          block.setText("Level: Medium");
          break;
        case 1:
          ++level;
          block.setText("Level: Hard");
          break;
        case 2:
          level = 0;
          block.setText("Level: Easy");
          break;
        }
        awayPlayer.skill = level;
        homePlayer.skill = level;
        break;
      case 'P':
        int order = awayPlayer.animFrame-awayPlayer.kind;
        if (awayPlayer.kind == 25) {
          awayPlayer.kind = 25+42;
          block.setText("Player: Male");
        } else {
          awayPlayer.kind = 25;
          block.setText("Player: Female");
        }
        awayPlayer.animFrame = order+awayPlayer.kind;
        choosePlayerFrames();
        break;
      case 'M':
        if (!awayPlayer.manualHit) {
          awayPlayer.manualHit = true;
          block.setText("Mode: Manual");
        } else if (!awayPlayer.computer) {
          awayPlayer.computer = true;
          block.setText("Mode: Demo");
        } else {
          awayPlayer.manualHit = false;
          awayPlayer.computer = false;
          block.setText("Mode: Auto hit");
        }
        break;
      }
      paintDirty();
      advanceTime(64);
    }
  }

  public final void setSize(int w, int h) {
    if (w == width && h == height) {
      return;
    }
    viewWidth = w;
    viewHeight = h;
    if (width != 0) {
      return;
    }
    super.setSize(w, h);
  }
  
  private final void drawCourt() {
    checkResize();
    state = 0;
    Sprite t = new Sprite();
    t.setSheet(glyphCache, 1);
    placeCentered(t, 0, height>>1);
    int y = 0;
    while (y < height) {
      int x = 0;
      while (x < width) {
        t = new Sprite();
        t.setSheet(glyphCache, 2);
        t.setAnchor(x, y);
        pushFront(t);
        x += 64;
      }
      y += 64;
    }
  }
  
  private final void insertScore() {
    int score = (awayScore<<8) | homeScore;
    int difficulty = homePlayer.skill;
    int pos = 0;
    while (pos < 5) {
      int offset = 10+(pos<<2);
      int prevScore = readShort(offset);
      int prevDifficulty = readShort(offset+2);
      if (prevScore == 0 || difficulty > prevDifficulty ||
          awayScore > prevScore>>8 ||
          (awayScore == prevScore>>8 && (score&255) <= (prevScore&255))) {
        writeShort(offset, score);
        writeShort(offset+2, difficulty);
        ++pos;
        offset += 4;
        // shift the remaining entries down by one slot
        while (pos < 5) {
          int nextScore = readShort(offset);
          int nextDifficulty = readShort(offset+2);
          writeShort(offset, prevScore);
          writeShort(offset+2, prevDifficulty);
          prevScore = nextScore;
          prevDifficulty = nextDifficulty;
          offset += 4;
          ++pos;
        }
      } else {
        ++pos;
      }
    }
  }

  private final void showHighScores() {
    Sprite panel = new Sprite();
    panel.setColor(-1065320320);
    panel.setSize(TextBlock.getDefaultFont().measure("99\t99\tMedium"), 0);
    panel.addCenteredLabel("Top 5 Scores");
    StringBuffer sb = new StringBuffer();
    for (int pos = 0; pos < 5; ++pos) {
      int offset = 10+(pos<<2);
      int score = readShort(offset);
      if (score == 0) {
        String slot = "--\t--\t--";
        panel.addLabel(slot);
      } else {
        int level = readShort(offset+2);
        sb.setLength(0);
        sb.append(score>>8);
        sb.append('\t');
        sb.append(score&255);
        sb.append('\t');
        if (level == 0) {
          sb.append("Easy");
        } else if (level == 1) {
          sb.append("Medium");
        } else if (level == 2) {
          sb.append("Hard");
        }
        panel.addLabel(sb.toString());
      }
    }
    appendChild(panel);
    while (isActive()) {
      char key = pollKey();
      if (key == '\u0005' ||
          key == '\u0006' ||
          key == '\u0007' ||
          key == '\n' ||
          key == '5' ||
          key == ' ') {
        break;
      }
      paintDirty();
      advanceTime(64);
    }
    panel.removeFromParent();
    panel.removeAll();
  }
  
  private final void showUnlock() {
    boolean mapped = world.hasParent();
    Sprite panel = new Sprite();
    panel.setColor(-1065320320);
    panel.setSize(TextBlock.getDefaultFont().measure(siteUrl)+(Sprite.cursorX<<1), 0);
    panel.addCenteredLabel("Buy key to unlock");
    char c = siteUrl.charAt(4);
    if (c != ' ') {
      panel.addCenteredLabel(siteUrl);
    }
    int digits = 6;
    boolean resetCode = c == 'r' && siteUrl.charAt(5) == 'e';
    if (!resetCode) {
      --digits;//no ID
    }
    if (resetCode) {
      TextBlock idLabel = panel.addLabelScaled("ID: ", digits);
      // zero-padded ID with a leading check digit
      int id = readShort(6);
      StringBuffer buf = new StringBuffer(String.valueOf(id));
      while (buf.length() < 5) {
        buf.insert(0, '0');
      }
      int sum = 0;
      for (int i = 0; i < 5; i++) {
        sum += buf.charAt(i)-'0';
      }
      sum = sum%10;
      if (sum == 0) {
        sum = 1;
      }
      buf.insert(0, (char) ('0'+sum));
      idLabel.setChars(buf);
    } else {
      StringBuffer buf = new StringBuffer("PIN: ");
      buf.append(surface.deviceId());
      panel.addCenteredLabel(buf.toString());
    }
    TextBlock keyLabel = panel.addLabelScaled("Enter key: ", digits+1);

    placeCentered(panel, height>>1, height);

    StringBuffer buf = new StringBuffer("_");
    keyLabel.setChars(buf);
    int pos = 0;
    while (isActive()) {
      if (checkResize()) {
        panel.removeFromParent();
        if (!mapped) {
          removeAll();
          drawCourt();
        }
        placeCentered(panel, height>>1, height);
      }
      char key = pollKey();
      boolean up = key == '\u0003';
      if (up || key == '\u0004') {
        if (pos > 0) {
          --pos;
          c = buf.charAt(pos);
          buf.deleteCharAt(pos);
          if (up) {
            if (c == '9') {
              key = '0';
            } else {
              key = (char) (c+1);
            }
          } else {
            if (c == '0') {
              key = '9';
            } else {
              key = (char) (c-1);
            }
          }
        } else {
          key = '0';
        }
      } else if (key == '\u0002') {
        key = '0';
      }
      if (key >= '0' && key <= '9') {
        if (pos == digits) {
          buf.deleteCharAt(0);
          --pos;
        }
        buf.insert(pos++, key);
        keyLabel.setChars(buf);
      } else if (key == '\u0001' || key == 8 || key == 127) {
        if (pos > 0) {
          --pos;
          buf.deleteCharAt(pos);
          keyLabel.setChars(buf);
        }
      } else if (key == '\u0005' || key == '\n') {
        if (pos > 1) {
          buf.deleteCharAt(pos);
          if (buf.length() == digits) {
            if (resetCode) {
              buf.deleteCharAt(0);
            }
            int idCode = Integer.parseInt(buf.toString());
            writeShort(8, idCode);
            saveSettings();
          }
        }
        break;
      } else if (key == '\u0006') {
        break;
      }
      paintDirty();
      advanceTime(64);
    }
    panel.removeFromParent();
    panel.removeAll();
  }
  
}
