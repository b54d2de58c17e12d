import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class BattleshipCanvas extends FullCanvas {
  public Image logo;
  public static int menuY;
  public static int titleY;
  public static int lineHeight;
  public static int charWidth;
  public static int offsetX;
  public static int offsetY;

  public static final String[] labels;

  public int selectedSlot;

  public static int scrollY;

  public boolean atTop;

  public Thread loopThread;

  public static BPGameMIDlet midlet;
  public static BattleshipCanvas instance;
  public static int menuStyle;
  public static int pendingCode;

  public static int gameState;

  public static Image background;
  public boolean inSetup;
  public int difficulty;

  public int sizeIndex;

  public int shipCount;

  public boolean introPlaying;

  public boolean splashActive;

  public int frameCounter;

  public int lockFrame;

  public int splashStage;

  public long lastTickTime;

  public static ImageBank splash;

  public static int[][] shotResults;

  public static String[][] shotSeconds;

  public static String[][] shotTimes;

  public static String[][] playerNames;

  public static boolean fleetReady;

  public static boolean fleetPlaced;
  private static StringBuffer textBuffer;
  public static int selectedLevel;
  public static int maxNameLength;
  public static boolean inputMode;

  public int lastKey;

  public static TextInputField textInput;
  public boolean returnToMenu;
  public static String appVersion;

  public static GameBoard battle;

  public static boolean gameRunning;
  public static boolean startPending;
  public static boolean isOnline;
  public boolean running;

  public boolean visible;

  public String pressedDots;

  public static boolean timerEnabled;
  public static boolean timedMode;

  public static long timeLeftMs;

  public int pressedKey;
  public int heldKey;
  public int releasedKey;

  public boolean hasHits;

  public static Screen currentScreen;

  public static ScrollPanel backScreen;

  public static Screen mainMenu;

  public static MenuItem loadItem;

  public static MenuItem scoresItem;

  public static ScrollPanel loadScreen;

  public static Screen playMenu;

  public static ScrollPanel scoresScreen;

  public static MenuItem setupStartItem;

  public static Screen placementMenu;

  public static ScrollPanel highScoreScreen;

  public static MenuItem oneShipItem;

  public static Screen difficultyMenu;

  public static ScrollPanel confirmScreen;

  public static MenuItem twoShipItem;

  public static Screen setupMenu;

  public static ScrollPanel infoScreen;

  public static MenuItem setupDoneItem;

  public static Screen modeMenu;

  public static ScrollPanel aboutScreen;

  public static MenuItem slotOneItem;

  public static Screen levelMenu;

  public static ScrollPanel aimScreenA;

  public static MenuItem slotTwoItem;

  public static Screen orientationMenu;

  public static ScrollPanel aimScreenB;

  public static MenuItem slotThreeItem;

  public static Screen attackMenu;

  public static ScrollPanel aimScreenC;

  public static MenuItem levelOneItem;

  public static Screen reportMenu;

  public static ScrollPanel defenseScreenA;

  public static MenuItem levelTwoItem;

  public static Screen fleetMenu;

  public static ScrollPanel defenseScreenB;

  public static MenuItem levelThreeItem;

  public static Screen slotMenu;

  public static ScrollPanel defenseScreenC;

  public static MenuItem orientOneItem;

  public static ScrollPanel loadingScreen;

  public static MenuItem orientTwoItem;

  public static Screen shipsMenu;

  public static MenuItem[] shipItems;

  public static MenuItem orientThreeItem;

  public static ScrollPanel nameEntryScreen;

  public static MenuItem attackOneItem;

  public static ScrollPanel scoreSaveScreen;

  public static MenuItem attackTwoItem;

  public static ScrollPanel winScreen;

  public boolean nameSubmitted;

  public static MenuItem attackThreeItem;

  public static ScrollPanel loseScreen;

  public static MenuItem reportOneItem;

  public static ScrollPanel exitScreen;

  public static MenuItem reportTwoItem;

  public static MenuItem reportThreeItem;

  public static MenuItem quitItem;

  public static MenuItem startItem;

  public static MenuItem newGameItem;

  public static MenuItem backToMenuItem;

  public static MenuItem fleetAddItem;

  public static MenuItem placeAddItem;

  public static MenuItem exitItem;

  public static MenuItem aimItem;

  public static MenuItem reportItem;

  public static MenuItem infoItem;

  public static MenuItem orientItem;

  public static MenuItem levelSkipItem;

  public static MenuItem highScoreItem;

  public static MenuItem shipsToggleItem;

  public static MenuItem timerToggleItem;

  public static MenuItem allShipsItem;

  public ScoreSubmitter sender;
  private Thread submitThread;
  public String submittedName;

  public static Random random;
  public static Player music;

  public static void startSession(boolean isOnline) {
    BattleshipCanvas.isOnline = isOnline;
    startPending = true;
    gameRunning = false;
    if (startPending) {
      gameState = 0;
      if (isOnline) {
        inputMode = true;
      }
      else {
        setScreen(mainMenu, null, 0);
      }
      startPending = false;
      playMusic(0, true);
      saveGame();
    }
  }

  private void startPlacement() {
    battle.reset();
    stopMusic();
    boolean isNewPlacement = false;
    if (inSetup) {
      fleetPlaced = false;
      if (!fleetPlaced) {
        isNewPlacement = true;
      }
      int playerBoardSize = 0;
      if (difficulty == 0) {
        playerBoardSize = 6;
      }
      else if (difficulty == 1) {
        playerBoardSize = 8;
      }
      else if (difficulty == 2) {
        playerBoardSize = 10;
      }
      battle.startGame(1, 1, sizeIndex, difficulty, playerBoardSize, playerBoardSize, isNewPlacement);
    }
    else {
      fleetReady = false;
      if (!fleetReady) {
        isNewPlacement = true;
      }
      battle.startGame(0, shipCount, 0, 2, 10, 10, isNewPlacement);
    }
    saveGame();
    gameState = 1;
    gameRunning = true;
    resetInput();
  }

  public BattleshipCanvas(final BPGameMIDlet midlet) {
    super();
    this.atTop = true;
    this.loopThread = null;
    this.inSetup = true;
    this.difficulty = 0;
    this.sizeIndex = 0;
    this.shipCount = 1;
    this.introPlaying = true;
    this.splashActive = true;
    this.frameCounter = 0;
    this.lockFrame = -1;
    this.splashStage = 0;
    this.lastTickTime = 0L;
    this.nameSubmitted = false;
    this.running = true;
    this.pressedDots = "";
    this.pressedKey = 0;
    this.heldKey = 0;
    this.releasedKey = 0;
    this.hasHits = false;
    this.setFullScreenMode(true);
    new StringBuffer().append(" : ").append(midlet.getAppProperty("MIDlet-Version")).append(" ").toString();
    BattleshipCanvas.appVersion = midlet.getAppProperty("");
    BattleshipCanvas.midlet = midlet;
    BattleshipCanvas.instance = this;
    this.initSplash();
    this.returnToMenu = false;
    pendingCode = 0;
    inputMode = false;
    maxNameLength = 8;
    this.loopThread = new Thread() {
      private long lastTime;
      
      public final void run() {
        BattleshipCanvas.this.visible = true;
        BattleshipCanvas.this.lastTickTime = System.currentTimeMillis();
        while (BattleshipCanvas.this.running) {
          if (BattleshipCanvas.this.isShown()) {
            int ms = 0;
            if (BattleshipCanvas.gameState == 0) {
              // menus run at a fixed 100 ms step
              this.lastTime = System.currentTimeMillis() - this.lastTime;
              long target = 100L - this.lastTime;
              if (target <= 1L) {
                target = 1L;
              }
              try {
                Thread.sleep(target);
              }
              catch (InterruptedException ex) {}
              ms = 100;
              this.lastTime = System.currentTimeMillis();
            }
            else {
              try {
                Thread.sleep(1L);
              }
              catch (InterruptedException ex) {}
              ms = (int)(System.currentTimeMillis() - this.lastTime);
              this.lastTime += ms;
            }
            BattleshipCanvas.this.visible = true;
            if (BattleshipCanvas.this.introPlaying) {
              BattleshipCanvas.this.loadStage(BattleshipCanvas.this.frameCounter);
              if (BattleshipCanvas.this.frameCounter > 9) {
                BattleshipCanvas.this.introPlaying = false;
              }
              ++BattleshipCanvas.this.frameCounter;
              BattleshipCanvas.this.pressedKey = 0;
              BattleshipCanvas.this.heldKey = 0;
            }
            if (BattleshipCanvas.this.splashActive) {
              if (System.currentTimeMillis() - BattleshipCanvas.this.lastTickTime > 1500L) {
                if (BattleshipCanvas.this.splashStage < 3) {
                  ++BattleshipCanvas.this.splashStage;
                }
                BattleshipCanvas.this.lastTickTime = System.currentTimeMillis();
                if (BattleshipCanvas.this.splashStage == 3 && BattleshipCanvas.this.lockFrame == -1) {
                  BattleshipCanvas.this.lockFrame = BattleshipCanvas.this.frameCounter;
                }
              }
              if (BattleshipCanvas.this.splashStage >= 3 && !BattleshipCanvas.this.introPlaying) {
                releaseSplash();
                BattleshipCanvas.this.splashActive = false;
              }
            }
            if (BattleshipCanvas.this.frameCounter > 10) {
              if (BattleshipCanvas.this.pressedKey != 0) {
                BattleshipCanvas.this.handlePress();
                BattleshipCanvas.this.pressedKey = 0;
              }
              BattleshipCanvas.this.tick(ms);
              if (BattleshipCanvas.this.releasedKey != 0) {
                BattleshipCanvas.this.handleRelease();
                BattleshipCanvas.this.releasedKey = 0;
              }
            }
            BattleshipCanvas.this.repaint();
            BattleshipCanvas.this.serviceRepaints();
          }
          else {
            if (BattleshipCanvas.this.visible) {
              BattleshipCanvas.this.pauseGame();
            }
            try {
              Thread.sleep(500L);
            }
            catch (InterruptedException ex) {}
          }
        }
        BattleshipCanvas.midlet.destroyApp(true);
        BattleshipCanvas.midlet.notifyDestroyed();
      }
    };
    this.loopThread.start();
    try {
      this.logo = Image.createImage("/mg.png");
    }
    catch (Exception ex) {}
  }
  
  public final void pauseGame() {
    if (this.frameCounter > 9) {
      BattleshipCanvas.currentScreen.hide();
      stopMusic();
      final int keyReleased = this.heldKey;
      this.pressedKey = 0;
      this.heldKey = 0;
      this.resetInput();
      this.keyReleased(keyReleased);
      if (gameState == 1 && !inputMode) {
        BattleshipCanvas.battle.onKeyReleased(0);
        if (!BattleshipCanvas.battle.placingShips && !BattleshipCanvas.battle.firing) {
          BattleshipCanvas.battle.updateMusicState();
          BattleshipCanvas.currentScreen = BattleshipCanvas.playMenu;
          BattleshipCanvas.currentScreen.show();
          gameState = 0;
        }
      }
    }
    BattleshipCanvas.midlet.device.vibrate(0);
    this.visible = false;
    this.atTop = false;
    this.lastKey = 0;
    this.resetInput();
  }
  
  public final void hideNotify() {
  }
  
  public final void showNotify() {
    this.visible = true;
  }
  
  private void exitGame() {
    this.running = false;
    stopMusic();
    saveGame();
  }
  
  public final void tick(final int elapsed) {
    if (timedMode && timerEnabled) {
      BattleshipCanvas.timeLeftMs -= elapsed;
      if (BattleshipCanvas.timeLeftMs <= 0L) {
        gameRunning = false;
        BattleshipCanvas.timeLeftMs = 0L;
        timerEnabled = false;
        gameState = 0;
        setScreen(BattleshipCanvas.mainMenu, null, 0);
      }
    }
    if (inputMode) {
      BattleshipCanvas.textInput.update(elapsed);
      BattleshipCanvas.textInput.holdKey(this.lastKey);
    }
    if (BattleshipCanvas.currentScreen == BattleshipCanvas.scoreSaveScreen) {
      this.pressedDots = new StringBuffer().append(this.pressedDots).append(".").toString();
      if (this.pressedDots.compareTo(".....") == 0) {
        this.pressedDots = "";
      }
    }
    if (this.nameSubmitted) {
      if (this.submittedName.compareTo(ScoreSubmitter.ENTERED) == 0) {
        BattleshipCanvas.currentScreen = BattleshipCanvas.winScreen;
      }
      else {
        BattleshipCanvas.currentScreen = BattleshipCanvas.loseScreen;
      }
      BattleshipCanvas.currentScreen.show();
      this.nameSubmitted = false;
    }
    if (gameState == 0) {
      BattleshipCanvas.currentScreen.update();
    }
    else {
      BattleshipCanvas.battle.update(elapsed);
    }
  }
  
  private void resetInput() {
    this.pressedKey = 0;
    this.heldKey = 0;
    this.releasedKey = 0;
  }
  
  public final void keyPressed(final int pressedKey) {
    this.pressedKey = pressedKey;
    this.heldKey = pressedKey;
    if (inputMode) {
      this.lastKey = this.pressedKey;
    }
  }
  
  public final void keyReleased(final int releasedKey) {
    this.releasedKey = releasedKey;
    if (inputMode) {
      BattleshipCanvas.textInput.release();
      this.lastKey = 0;
    }
  }
  
  public final void handlePress() {
    final int mapKeyCode = mapKeyCode(this.pressedKey);
    if (!this.atTop && BattleshipCanvas.currentScreen != BattleshipCanvas.backScreen) {
      if (BattleshipCanvas.shipsToggleItem.selectedIndex > 0) {
        playMusic(0, true);
      }
      this.atTop = true;
      this.resetInput();
      return;
    }
    if (inputMode) {
      BattleshipCanvas.textInput.press(this.pressedKey);
      if (BattleshipCanvas.textInput.getText().length() > maxNameLength) {
        BattleshipCanvas.textInput.press(-7);
      }
      if (mapKeyCode == 1024 && BattleshipCanvas.textInput.getText().length() > 0) {
        inputMode = false;
        BattleshipCanvas.playerNames[BattleshipCanvas.battle.level][BattleshipCanvas.battle.skin] = BattleshipCanvas.textInput.getText();
        this.selectedSlot = BattleshipCanvas.battle.sizeIndex;
        setScreen(BattleshipCanvas.slotMenu, null, this.selectedSlot);
        BattleshipCanvas.currentScreen.selectedIndex = this.selectedSlot;
      }
      BattleshipCanvas.currentScreen.show();
      return;
    }
    if (gameState == 0) {
      if (BattleshipCanvas.currentScreen == BattleshipCanvas.loadingScreen && (mapKeyCode == 1024 || mapKeyCode == 256)) {
        setScreen(BattleshipCanvas.setupMenu, BattleshipCanvas.loadingScreen, 0);
        return;
      }
      if (BattleshipCanvas.currentScreen == BattleshipCanvas.playMenu && mapKeyCode == 2048) {
        gameState = 1;
        return;
      }
      if (BattleshipCanvas.pendingCode == 101 && mapKeyCode == 2048) {
        BattleshipCanvas.pendingCode = 0;
        return;
      }
      if (BattleshipCanvas.pendingCode == 101 && (mapKeyCode == 256 || mapKeyCode == 1024)) {
        this.returnToMenu = true;
        this.exitGame();
        return;
      }
      if (mapKeyCode == 4 && (BattleshipCanvas.currentScreen == BattleshipCanvas.fleetMenu || BattleshipCanvas.currentScreen == BattleshipCanvas.placementMenu)) {
        final MenuItem selected = BattleshipCanvas.currentScreen.getSelected();
        if (selected == BattleshipCanvas.shipsToggleItem) {
          if (BattleshipCanvas.shipsToggleItem.selectedIndex == 1) {
            BattleshipCanvas.shipsToggleItem.selectedIndex = 0;
            stopMusic();
          }
          else {
            BattleshipCanvas.shipsToggleItem.selectedIndex = 1;
            playMusic(0, true);
          }
        }
        if (selected == BattleshipCanvas.timerToggleItem) {
          if (BattleshipCanvas.timerToggleItem.selectedIndex == 1) {
            BattleshipCanvas.timerToggleItem.selectedIndex = 0;
          }
          else {
            BattleshipCanvas.timerToggleItem.selectedIndex = 1;
            vibrate(300);
          }
          saveGame();
        }
        return;
      }
      if (mapKeyCode == 8 && (BattleshipCanvas.currentScreen == BattleshipCanvas.fleetMenu || BattleshipCanvas.currentScreen == BattleshipCanvas.placementMenu)) {
        final MenuItem selected = BattleshipCanvas.currentScreen.getSelected();
        if (selected == BattleshipCanvas.shipsToggleItem) {
          if (BattleshipCanvas.shipsToggleItem.selectedIndex == 1) {
            BattleshipCanvas.shipsToggleItem.selectedIndex = 0;
            stopMusic();
          }
          else {
            BattleshipCanvas.shipsToggleItem.selectedIndex = 1;
            playMusic(0, true);
          }
        }
        if (selected == BattleshipCanvas.timerToggleItem) {
          if (BattleshipCanvas.timerToggleItem.selectedIndex == 1) {
            BattleshipCanvas.timerToggleItem.selectedIndex = 0;
          }
          else {
            BattleshipCanvas.timerToggleItem.selectedIndex = 1;
            vibrate(300);
          }
          saveGame();
        }
        return;
      }
      if (mapKeyCode == 2048) {
        if (BattleshipCanvas.currentScreen != BattleshipCanvas.winScreen && BattleshipCanvas.currentScreen != BattleshipCanvas.loseScreen) {
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.shipsMenu && BattleshipCanvas.currentScreen.parent == BattleshipCanvas.backScreen) {
            return;
          }
          if (BattleshipCanvas.currentScreen != BattleshipCanvas.mainMenu && BattleshipCanvas.currentScreen != BattleshipCanvas.playMenu) {
            if (BattleshipCanvas.currentScreen instanceof ScrollPanel) {
              BattleshipCanvas.currentScreen.handleKey(mapKeyCode);
            }
            else {
              if (BattleshipCanvas.currentScreen.parent != null) {
                BattleshipCanvas.currentScreen = BattleshipCanvas.currentScreen.parent;
              }
              BattleshipCanvas.currentScreen.show();
            }
            return;
          }
          BattleshipCanvas.currentScreen.setFocus(BattleshipCanvas.currentScreen.items.size() - 1);
          return;
        }
        else {
          BattleshipCanvas.currentScreen = BattleshipCanvas.slotMenu;
          BattleshipCanvas.currentScreen.show();
          return;
        }
      }
      else if (mapKeyCode == 256 || mapKeyCode == 1024) {
        if (BattleshipCanvas.currentScreen == BattleshipCanvas.winScreen || BattleshipCanvas.currentScreen == BattleshipCanvas.loseScreen) {
          BattleshipCanvas.currentScreen = BattleshipCanvas.slotMenu;
          BattleshipCanvas.currentScreen.show();
          return;
        }
        if (BattleshipCanvas.currentScreen == BattleshipCanvas.nameEntryScreen) {
          final Object o = null;
          BattleshipCanvas.currentScreen = BattleshipCanvas.scoreSaveScreen;
          BattleshipCanvas.currentScreen.show();
          this.submitScore();
          return;
        }
        else {
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.slotMenu && this.hasHits) {
            BattleshipCanvas.currentScreen = BattleshipCanvas.nameEntryScreen;
            BattleshipCanvas.currentScreen.show();
            BattleshipCanvas.currentScreen.parent = BattleshipCanvas.slotMenu;
          }
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.shipsMenu && (mapKeyCode == 1024 || mapKeyCode == 256)) {
            loadLevel(BattleshipCanvas.currentScreen.selectedIndex, false);
            saveGame();
            if (BattleshipCanvas.currentScreen.parent != BattleshipCanvas.fleetMenu) {
              setScreen(BattleshipCanvas.backScreen, null, 0);
            }
            else if (BattleshipCanvas.currentScreen.parent == BattleshipCanvas.fleetMenu) {
              setScreen(BattleshipCanvas.currentScreen.parent, null, 100);
            }
            return;
          }
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.playMenu && BattleshipCanvas.currentScreen.getSelected() == BattleshipCanvas.newGameItem) {
            BattleshipCanvas.currentScreen = BattleshipCanvas.confirmScreen;
            return;
          }
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.confirmScreen) {
            BattleshipCanvas.currentScreen = BattleshipCanvas.mainMenu;
            BattleshipCanvas.currentScreen.show();
            return;
          }
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.highScoreScreen) {
            this.exitGame();
            return;
          }
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.loadScreen && (mapKeyCode == 1024 || mapKeyCode == 256)) {
            gameState = 1;
            this.resetInput();
            BattleshipCanvas.battle.revealAll();
            gameRunning = false;
            return;
          }
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.scoresScreen && (mapKeyCode == 1024 || mapKeyCode == 256)) {
            gameState = 1;
            this.resetInput();
            GameBoard.prepareReveal();
            return;
          }
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.backScreen) {
            if (mapKeyCode == 1024 || mapKeyCode == 256) {
              BattleshipCanvas.shipsToggleItem.selectedIndex = 1;
              playMusic(0, true);
              this.atTop = true;
            }
            else if (mapKeyCode == 2048) {
              BattleshipCanvas.shipsToggleItem.selectedIndex = 0;
            }
            setScreen(BattleshipCanvas.mainMenu, null, 0);
            return;
          }
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.exitScreen) {
            resetBoards();
            saveGame();
            setScreen(BattleshipCanvas.exitScreen.parent, BattleshipCanvas.exitScreen.parent.parent, 0);
            return;
          }
          final MenuItem selected;
          if ((selected = BattleshipCanvas.currentScreen.getSelected()) != null && selected.selectable) {
            if (BattleshipCanvas.currentScreen == BattleshipCanvas.playMenu) {
              if (selected == BattleshipCanvas.startItem) {
                gameState = 1;
                this.resetInput();
                BattleshipCanvas.battle.onKeyReleased(0);
                BattleshipCanvas.battle.resetTimer();
                this.resetInput();
                return;
              }
              selected.activate(BattleshipCanvas.playMenu);
              if (selected == BattleshipCanvas.placeAddItem) {
                BattleshipCanvas.currentScreen.show();
              }
              if (selected == BattleshipCanvas.newGameItem) {
                playMusic(0, true);
                return;
              }
            }
            else {
              if (BattleshipCanvas.currentScreen != BattleshipCanvas.placementMenu && BattleshipCanvas.currentScreen != BattleshipCanvas.fleetMenu) {
                if (BattleshipCanvas.currentScreen == BattleshipCanvas.aboutScreen || BattleshipCanvas.currentScreen == BattleshipCanvas.highScoreScreen) {
                  this.exitGame();
                  return;
                }
              }
              else {
                if (selected == BattleshipCanvas.shipsToggleItem) {
                  if (BattleshipCanvas.shipsToggleItem.selectedIndex == 1) {
                    BattleshipCanvas.shipsToggleItem.selectedIndex = 0;
                    stopMusic();
                  }
                  else {
                    BattleshipCanvas.shipsToggleItem.selectedIndex = 1;
                    playMusic(0, true);
                  }
                  return;
                }
                if (selected == BattleshipCanvas.timerToggleItem) {
                  if (BattleshipCanvas.timerToggleItem.selectedIndex == 1) {
                    BattleshipCanvas.timerToggleItem.selectedIndex = 0;
                  }
                  else {
                    BattleshipCanvas.timerToggleItem.selectedIndex = 1;
                    vibrate(300);
                  }
                  saveGame();
                  return;
                }
                if (selected == BattleshipCanvas.allShipsItem) {
                  setScreen(BattleshipCanvas.shipsMenu, BattleshipCanvas.fleetMenu, 0);
                  return;
                }
                if (selected == BattleshipCanvas.exitItem) {
                  if (BattleshipCanvas.currentScreen == BattleshipCanvas.placementMenu) {
                    selected.activate(BattleshipCanvas.placementMenu);
                  }
                  else {
                    selected.activate(BattleshipCanvas.fleetMenu);
                  }
                  return;
                }
              }
              if (!selected.activate(null)) {
                if (selected == BattleshipCanvas.startItem && isGameRunning()) {
                  gameState = 1;
                  this.resetInput();
                  GameBoard.startMusic();
                }
                else if (selected == BattleshipCanvas.quitItem) {
                  if (timedMode && !timerEnabled) {
                    return;
                  }
                  if (isGameRunning()) {
                    setScreen(BattleshipCanvas.loadingScreen, BattleshipCanvas.mainMenu, 0);
                    BattleshipCanvas.currentScreen.scrollY = 0;
                    BattleshipCanvas.currentScreen.show();
                  }
                  else {
                    setScreen(BattleshipCanvas.setupMenu, BattleshipCanvas.mainMenu, 0);
                  }
                }
                else if (selected == BattleshipCanvas.setupStartItem) {
                  setScreen(BattleshipCanvas.difficultyMenu, null, 0);
                }
                else if (selected == BattleshipCanvas.oneShipItem) {
                  this.inSetup = false;
                  this.shipCount = 1;
                  this.startPlacement();
                }
                else if (selected == BattleshipCanvas.twoShipItem) {
                  this.inSetup = false;
                  this.shipCount = 2;
                  this.startPlacement();
                }
                else if (selected == BattleshipCanvas.slotOneItem) {
                  this.sizeIndex = 0;
                  this.startPlacement();
                }
                else if (selected == BattleshipCanvas.slotTwoItem) {
                  this.sizeIndex = 1;
                  this.startPlacement();
                }
                else if (selected == BattleshipCanvas.slotThreeItem) {
                  this.sizeIndex = 2;
                  this.startPlacement();
                }
                else if (selected == BattleshipCanvas.levelSkipItem) {
                  BattleshipCanvas.pendingCode = 101;
                }
                else {
                  BattleshipCanvas.currentScreen.handleKey(mapKeyCode);
                }
              }
              else if (selected == BattleshipCanvas.setupDoneItem) {
                this.inSetup = true;
              }
              else if (selected == BattleshipCanvas.levelOneItem) {
                this.difficulty = 0;
              }
              else if (selected == BattleshipCanvas.levelTwoItem) {
                this.difficulty = 1;
              }
              else if (selected == BattleshipCanvas.levelThreeItem) {
                this.difficulty = 2;
              }
              else if (selected == BattleshipCanvas.orientOneItem) {
                this.selectedSlot = 0;
              }
              else if (selected == BattleshipCanvas.orientTwoItem) {
                this.selectedSlot = 1;
              }
              else if (selected == BattleshipCanvas.orientThreeItem) {
                this.selectedSlot = 2;
              }
            }
          }
          return;
        }
      }
      if (BattleshipCanvas.currentScreen == BattleshipCanvas.slotMenu) {
        if (mapKeyCode == 4) {
          if (--this.selectedSlot < 0) {
            this.selectedSlot = 2;
          }
        }
        else if (mapKeyCode == 8 && ++this.selectedSlot > 2) {
          this.selectedSlot = 0;
        }
      }
      BattleshipCanvas.currentScreen.handleKey(mapKeyCode);
    }
    else {
      BattleshipCanvas.battle.onKey(mapKeyCode);
    }
  }
  
  public final void handleRelease() {
    final int mapKeyCode = mapKeyCode(this.releasedKey);
    if (gameState == 0) {
      BattleshipCanvas.currentScreen.release();
    }
    else {
      BattleshipCanvas.battle.onKeyReleased(mapKeyCode);
    }
  }
  
  // Loads resources one step per intro frame.
  public final void loadStage(final int stage) {
    if (stage == 0) {
      return;
    }
    if (stage == 1) {
      loadGame(true);
      Renderer.loadResources(BattleshipCanvas.midlet, false);
      final int lineSpacing = Renderer.fontHeightOf(0);
      offsetX = (lineSpacing + 4) / 8;
      BattleshipCanvas.offsetY = (lineSpacing + 4) / 8;
      if (BattleshipCanvas.selectedLevel == -1) {
        loadLevel(0, true);
        BattleshipCanvas.selectedLevel = -1;
      }
      else {
        loadLevel(BattleshipCanvas.selectedLevel, true);
      }
    }
    else if (stage == 2) {
      BattleshipCanvas.battle = new GameBoard();
    }
    else if (stage == 3) {
      final int width = GameBoard.sprites.getWidth(15, 0);
      final int height = GameBoard.sprites.getHeight(15, 0);
      BattleshipCanvas.charWidth = width / 8;
      BattleshipCanvas.lineHeight = (height + BattleshipCanvas.charWidth) * 5 / 4;
    }
    else if (stage == 4) {
      return;
    }
    else if (stage == 5) {
      (BattleshipCanvas.mainMenu = new Screen(BattleshipCanvas.menuStyle, null)).startIndex = 100;
      BattleshipCanvas.setupMenu = new Screen(BattleshipCanvas.menuStyle, BattleshipCanvas.mainMenu);
      BattleshipCanvas.difficultyMenu = new Screen(BattleshipCanvas.menuStyle, BattleshipCanvas.setupMenu);
      BattleshipCanvas.levelMenu = new Screen(BattleshipCanvas.menuStyle, BattleshipCanvas.setupMenu);
      BattleshipCanvas.modeMenu = new Screen(BattleshipCanvas.menuStyle, BattleshipCanvas.levelMenu);
      BattleshipCanvas.orientationMenu = new Screen(BattleshipCanvas.menuStyle, BattleshipCanvas.mainMenu);
      BattleshipCanvas.attackMenu = new Screen(BattleshipCanvas.menuStyle, BattleshipCanvas.mainMenu);
      BattleshipCanvas.reportMenu = new Screen(BattleshipCanvas.menuStyle, BattleshipCanvas.playMenu);
      (BattleshipCanvas.fleetMenu = new Screen(BattleshipCanvas.menuStyle, BattleshipCanvas.mainMenu)).startIndex = 100;
      BattleshipCanvas.slotMenu = new Screen(BattleshipCanvas.menuStyle, BattleshipCanvas.orientationMenu);
      (BattleshipCanvas.playMenu = new Screen(BattleshipCanvas.menuStyle, null)).startIndex = 0;
      BattleshipCanvas.placementMenu = new Screen(BattleshipCanvas.menuStyle, BattleshipCanvas.playMenu);
      BattleshipCanvas.nameEntryScreen = new ScrollPanel(45, BattleshipCanvas.slotMenu, BattleshipCanvas.offsetX, 3, true);
      BattleshipCanvas.scoreSaveScreen = new ScrollPanel(46, BattleshipCanvas.slotMenu, BattleshipCanvas.offsetX, 3, true);
      BattleshipCanvas.winScreen = new ScrollPanel(47, BattleshipCanvas.mainMenu, BattleshipCanvas.offsetX, 3, false);
      BattleshipCanvas.loseScreen = new ScrollPanel(48, BattleshipCanvas.mainMenu, BattleshipCanvas.offsetX, 3, false);
      BattleshipCanvas.backScreen = new ScrollPanel(13, BattleshipCanvas.mainMenu, BattleshipCanvas.offsetX, 3, false);
      BattleshipCanvas.highScoreScreen = new ScrollPanel(43, BattleshipCanvas.mainMenu, BattleshipCanvas.offsetX, 3, false);
      BattleshipCanvas.confirmScreen = new ScrollPanel(43, BattleshipCanvas.playMenu, BattleshipCanvas.offsetX, 3, false);
      BattleshipCanvas.aboutScreen = new ScrollPanel(43, BattleshipCanvas.highScoreScreen, BattleshipCanvas.offsetX, 3, false);
      BattleshipCanvas.infoScreen = new ScrollPanel(40, BattleshipCanvas.mainMenu, BattleshipCanvas.offsetX, 3, true);
      BattleshipCanvas.defenseScreenA = new ScrollPanel(37, BattleshipCanvas.reportMenu, BattleshipCanvas.offsetX, 3, true);
      BattleshipCanvas.defenseScreenB = new ScrollPanel(38, BattleshipCanvas.reportMenu, BattleshipCanvas.offsetX, 3, true);
      BattleshipCanvas.defenseScreenC = new ScrollPanel(51, BattleshipCanvas.reportMenu, BattleshipCanvas.offsetX, 3, true);
      BattleshipCanvas.aimScreenA = new ScrollPanel(37, BattleshipCanvas.attackMenu, BattleshipCanvas.offsetX, 3, true);
      BattleshipCanvas.aimScreenB = new ScrollPanel(38, BattleshipCanvas.attackMenu, BattleshipCanvas.offsetX, 3, true);
      BattleshipCanvas.aimScreenC = new ScrollPanel(51, BattleshipCanvas.attackMenu, BattleshipCanvas.offsetX, 3, true);
      BattleshipCanvas.loadingScreen = new ScrollPanel(52, BattleshipCanvas.mainMenu, BattleshipCanvas.offsetX, 3, false);
      BattleshipCanvas.exitScreen = new ScrollPanel(44, BattleshipCanvas.fleetMenu, BattleshipCanvas.offsetX, 3, false);
      BattleshipCanvas.loadScreen = new ScrollPanel(57, BattleshipCanvas.playMenu, BattleshipCanvas.offsetX, 3, false);
      BattleshipCanvas.scoresScreen = new ScrollPanel(56, BattleshipCanvas.playMenu, BattleshipCanvas.offsetX, 3, false);
      BattleshipCanvas.textInput = new TextInputField(120, 160, 120, 2, 0, -1, 3, false);
    }
    else if (stage == 6) {
      (BattleshipCanvas.shipsMenu = new Screen(BattleshipCanvas.menuStyle, null)).startIndex = 100;
      BattleshipCanvas.shipItems = new MenuItem[Renderer.groupCount()];
      for (int i = 0; i < Renderer.groupCount(); ++i) {
        BattleshipCanvas.shipItems[i] = new MenuItem(1000 + i, null);
        BattleshipCanvas.shipsMenu.addItem(BattleshipCanvas.shipItems[i]);
      }
    }
    else if (stage == 7) {
      BattleshipCanvas.startItem = new MenuItem(16, null);
      BattleshipCanvas.quitItem = new MenuItem(17, null);
      BattleshipCanvas.fleetAddItem = new MenuItem(18, BattleshipCanvas.fleetMenu);
      BattleshipCanvas.placeAddItem = new MenuItem(18, BattleshipCanvas.placementMenu);
      BattleshipCanvas.aimItem = new MenuItem(27, BattleshipCanvas.attackMenu);
      BattleshipCanvas.reportItem = new MenuItem(27, BattleshipCanvas.reportMenu);
      BattleshipCanvas.exitItem = new MenuItem(33, BattleshipCanvas.exitScreen);
      BattleshipCanvas.orientItem = new MenuItem(19, BattleshipCanvas.orientationMenu);
      BattleshipCanvas.infoItem = new MenuItem(29, BattleshipCanvas.infoScreen);
      BattleshipCanvas.loadItem = new MenuItem(55, BattleshipCanvas.loadScreen);
      BattleshipCanvas.scoresItem = new MenuItem(54, BattleshipCanvas.scoresScreen);
      BattleshipCanvas.setupStartItem = new MenuItem(21, null);
      BattleshipCanvas.oneShipItem = new MenuItem(22, null);
      BattleshipCanvas.twoShipItem = new MenuItem(23, null);
      BattleshipCanvas.setupDoneItem = new MenuItem(20, BattleshipCanvas.levelMenu);
      BattleshipCanvas.difficultyMenu.addItem(BattleshipCanvas.oneShipItem);
      BattleshipCanvas.difficultyMenu.addItem(BattleshipCanvas.twoShipItem);
      BattleshipCanvas.setupMenu.addItem(BattleshipCanvas.setupStartItem);
      BattleshipCanvas.setupMenu.addItem(BattleshipCanvas.setupDoneItem);
      BattleshipCanvas.levelOneItem = new MenuItem(BattleshipCanvas.labels[0], BattleshipCanvas.modeMenu);
      BattleshipCanvas.levelTwoItem = new MenuItem(BattleshipCanvas.labels[1], BattleshipCanvas.modeMenu);
      BattleshipCanvas.levelThreeItem = new MenuItem(BattleshipCanvas.labels[2], BattleshipCanvas.modeMenu);
      BattleshipCanvas.levelMenu.addItem(BattleshipCanvas.levelOneItem);
      BattleshipCanvas.levelMenu.addItem(BattleshipCanvas.levelTwoItem);
      BattleshipCanvas.levelMenu.addItem(BattleshipCanvas.levelThreeItem);
      BattleshipCanvas.slotOneItem = new MenuItem(24, null);
      BattleshipCanvas.slotTwoItem = new MenuItem(25, null);
      BattleshipCanvas.slotThreeItem = new MenuItem(26, null);
      BattleshipCanvas.modeMenu.addItem(BattleshipCanvas.slotOneItem);
      BattleshipCanvas.modeMenu.addItem(BattleshipCanvas.slotTwoItem);
      BattleshipCanvas.modeMenu.addItem(BattleshipCanvas.slotThreeItem);
      BattleshipCanvas.orientOneItem = new MenuItem(BattleshipCanvas.labels[0], BattleshipCanvas.slotMenu);
      BattleshipCanvas.orientTwoItem = new MenuItem(BattleshipCanvas.labels[1], BattleshipCanvas.slotMenu);
      BattleshipCanvas.orientThreeItem = new MenuItem(BattleshipCanvas.labels[2], BattleshipCanvas.slotMenu);
      BattleshipCanvas.orientationMenu.addItem(BattleshipCanvas.orientOneItem);
      BattleshipCanvas.orientationMenu.addItem(BattleshipCanvas.orientTwoItem);
      BattleshipCanvas.orientationMenu.addItem(BattleshipCanvas.orientThreeItem);
      BattleshipCanvas.attackOneItem = new MenuItem(21, BattleshipCanvas.aimScreenA);
      BattleshipCanvas.attackTwoItem = new MenuItem(20, BattleshipCanvas.aimScreenB);
      BattleshipCanvas.attackThreeItem = new MenuItem(62, BattleshipCanvas.aimScreenC);
      BattleshipCanvas.reportOneItem = new MenuItem(21, BattleshipCanvas.defenseScreenA);
      BattleshipCanvas.reportTwoItem = new MenuItem(20, BattleshipCanvas.defenseScreenB);
      BattleshipCanvas.reportThreeItem = new MenuItem(62, BattleshipCanvas.defenseScreenC);
      BattleshipCanvas.attackMenu.addItem(BattleshipCanvas.attackOneItem);
      BattleshipCanvas.attackMenu.addItem(BattleshipCanvas.attackTwoItem);
      BattleshipCanvas.attackMenu.addItem(BattleshipCanvas.attackThreeItem);
      BattleshipCanvas.reportMenu.addItem(BattleshipCanvas.reportOneItem);
      BattleshipCanvas.reportMenu.addItem(BattleshipCanvas.reportTwoItem);
      BattleshipCanvas.reportMenu.addItem(BattleshipCanvas.reportThreeItem);
      BattleshipCanvas.levelSkipItem = new MenuItem(61, null);
      BattleshipCanvas.highScoreItem = new MenuItem(30, BattleshipCanvas.highScoreScreen);
      (BattleshipCanvas.shipsToggleItem = new MenuItem(31, 35, 2)).selectedIndex = 0;
      (BattleshipCanvas.timerToggleItem = new MenuItem(32, 35, 2)).selectedIndex = 1;
      BattleshipCanvas.allShipsItem = new MenuItem(34, BattleshipCanvas.shipsMenu);
      BattleshipCanvas.mainMenu.addItem(BattleshipCanvas.startItem);
      BattleshipCanvas.mainMenu.addItem(BattleshipCanvas.quitItem);
      BattleshipCanvas.mainMenu.addItem(BattleshipCanvas.fleetAddItem);
      BattleshipCanvas.mainMenu.addItem(BattleshipCanvas.orientItem);
      BattleshipCanvas.mainMenu.addItem(BattleshipCanvas.aimItem);
      BattleshipCanvas.mainMenu.addItem(BattleshipCanvas.infoItem);
      BattleshipCanvas.mainMenu.addItem(BattleshipCanvas.levelSkipItem);
      BattleshipCanvas.mainMenu.addItem(BattleshipCanvas.highScoreItem);
      BattleshipCanvas.backToMenuItem = new MenuItem(42, BattleshipCanvas.highScoreScreen);
      BattleshipCanvas.newGameItem = new MenuItem(41, BattleshipCanvas.mainMenu);
      BattleshipCanvas.playMenu.addItem(BattleshipCanvas.startItem);
      BattleshipCanvas.playMenu.addItem(BattleshipCanvas.scoresItem);
      BattleshipCanvas.playMenu.addItem(BattleshipCanvas.loadItem);
      BattleshipCanvas.playMenu.addItem(BattleshipCanvas.placeAddItem);
      BattleshipCanvas.playMenu.addItem(BattleshipCanvas.reportItem);
      BattleshipCanvas.playMenu.addItem(BattleshipCanvas.newGameItem);
      BattleshipCanvas.playMenu.addItem(BattleshipCanvas.backToMenuItem);
      BattleshipCanvas.fleetMenu.addItem(BattleshipCanvas.shipsToggleItem);
      BattleshipCanvas.placementMenu.addItem(BattleshipCanvas.shipsToggleItem);
      BattleshipCanvas.fleetMenu.addItem(BattleshipCanvas.timerToggleItem);
      BattleshipCanvas.placementMenu.addItem(BattleshipCanvas.timerToggleItem);
      if (Renderer.groupCount() > 1) {
        BattleshipCanvas.fleetMenu.addItem(BattleshipCanvas.allShipsItem);
      }
      BattleshipCanvas.fleetMenu.addItem(BattleshipCanvas.exitItem);
    }
    else if (stage == 8) {
      resetBoards();
      loadGame(false);
    }
    else if (stage == 9) {
      Screen firstScreen = null;
      Screen parentScreen = null;
      if (BattleshipCanvas.selectedLevel != -1) {
        firstScreen = BattleshipCanvas.backScreen;
        parentScreen = BattleshipCanvas.mainMenu;
      }
      else if (Renderer.groupCount() > 1) {
        firstScreen = BattleshipCanvas.shipsMenu;
        parentScreen = BattleshipCanvas.backScreen;
      }
      else {
        firstScreen = BattleshipCanvas.backScreen;
        parentScreen = BattleshipCanvas.mainMenu;
      }
      setScreen(firstScreen, parentScreen, 0);
    }
  }
  
  // A selectedIndex of 100 keeps the screen's current selection.
  public static void setScreen(final Screen currentScreen, final Screen parent, final int selectedIndex) {
    BattleshipCanvas.currentScreen = currentScreen;
    if (parent != null) {
      if (currentScreen == BattleshipCanvas.setupMenu) {
        BattleshipCanvas.currentScreen.parent = BattleshipCanvas.mainMenu;
      }
      else {
        BattleshipCanvas.currentScreen.parent = parent;
      }
    }
    if (selectedIndex != 100) {
      BattleshipCanvas.currentScreen.selectedIndex = selectedIndex;
    }
    BattleshipCanvas.currentScreen.show();
  }
  
  private static void loadLevel(final int selectedLevel, final boolean skipLayout) {
    Renderer.loadSection(BattleshipCanvas.midlet, selectedLevel);
    BattleshipCanvas.selectedLevel = selectedLevel;
    if (skipLayout) {
      return;
    }
    BattleshipCanvas.shipsMenu.reset();
    BattleshipCanvas.mainMenu.layout();
    BattleshipCanvas.playMenu.layout();
    BattleshipCanvas.fleetMenu.layout();
    BattleshipCanvas.placementMenu.layout();
    BattleshipCanvas.slotMenu.layout();
    BattleshipCanvas.highScoreScreen.layout();
    BattleshipCanvas.confirmScreen.layout();
    BattleshipCanvas.infoScreen.layout();
    BattleshipCanvas.aboutScreen.layout();
    BattleshipCanvas.defenseScreenA.layout();
    BattleshipCanvas.defenseScreenB.layout();
    BattleshipCanvas.defenseScreenC.layout();
    BattleshipCanvas.aimScreenA.layout();
    BattleshipCanvas.aimScreenB.layout();
    BattleshipCanvas.aimScreenC.layout();
    BattleshipCanvas.loadingScreen.layout();
    BattleshipCanvas.loadingScreen.layout();
    BattleshipCanvas.backScreen.layout();
    BattleshipCanvas.loseScreen.layout();
    BattleshipCanvas.nameEntryScreen.layout();
    BattleshipCanvas.winScreen.layout();
    BattleshipCanvas.scoreSaveScreen.layout();
    GameBoard.preloadImages();
  }
  
  private void initSplash() {
    BattleshipCanvas.splash = new ImageBank(BattleshipCanvas.midlet, "", null);
    if (BattleshipCanvas.splash == null) {
      this.splashActive = false;
    }
  }
  
  public static void releaseSplash() {
    if (BattleshipCanvas.splash != null) {
      BattleshipCanvas.splash = null;
    }
  }
  
  public static boolean isGameRunning() {
    return gameRunning;
  }
  
  public static String formatClock(final int seconds) {
    final int minutes = seconds / 60;
    final int rest = seconds % 60;
    BattleshipCanvas.textBuffer.delete(0, BattleshipCanvas.textBuffer.length());
    BattleshipCanvas.textBuffer.append(minutes);
    BattleshipCanvas.textBuffer.append(":");
    if (rest < 10) {
      BattleshipCanvas.textBuffer.append("0");
    }
    BattleshipCanvas.textBuffer.append(rest);
    return BattleshipCanvas.textBuffer.toString();
  }
  
  public static String formatSeconds(final int seconds) {
    final int minutes = seconds / 60;
    final int rest = seconds % 60;
    BattleshipCanvas.textBuffer.delete(0, BattleshipCanvas.textBuffer.length());
    BattleshipCanvas.textBuffer.append(minutes);
    BattleshipCanvas.textBuffer.append(".");
    if (rest < 10) {
      BattleshipCanvas.textBuffer.append("0");
    }
    BattleshipCanvas.textBuffer.append(rest);
    return BattleshipCanvas.textBuffer.toString();
  }
  
  private static void resetBoards() {
    for (int i = 0; i < 3; ++i) {
      for (int j = 0; j < 3; ++j) {
        BattleshipCanvas.shotResults[i][j] = 0;
        BattleshipCanvas.shotTimes[i][j] = "--:--";
        BattleshipCanvas.shotSeconds[i][j] = "--.--";
        BattleshipCanvas.playerNames[i][j] = "";
      }
    }
  }
  
  public final void paint(final Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    if (this.splashActive || this.introPlaying) {
      if (BattleshipCanvas.splash != null) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        if (this.splashStage >= 3) {
          BattleshipCanvas.splash.drawFrame(graphics, 2, 0, 120, 160, 3);
          BattleshipCanvas.splash.drawFrame(graphics, 1, 0, 120, 320 - BattleshipCanvas.splash.frameHeight(1) * 3 / 2, 3);
        }
        else if (this.splashStage == 1) {
          BattleshipCanvas.splash.drawFrame(graphics, 3, 0, 120, 160, 3);
          BattleshipCanvas.splash.drawFrame(graphics, 4, 0, 120, 320 - BattleshipCanvas.splash.frameHeight(4) * 3 / 2, 3);
        }
        else if (this.splashStage == 2) {
          BattleshipCanvas.splash.drawFrame(graphics, 2, 0, 120, 160, 3);
          BattleshipCanvas.splash.drawFrame(graphics, 1, 0, 120, 320 - BattleshipCanvas.splash.frameHeight(1) * 3 / 2, 3);
        }
        else if (this.splashStage == 0) {
          BattleshipCanvas.splash.drawFrame(graphics, 0, 0, 0, 0, 0);
        }
      }
    }
    else {
      if (gameState == 0) {
        if (BattleshipCanvas.pendingCode == 101) {
          graphics.drawImage(GameBoard.sprites.images[2], (240 - GameBoard.sprites.imageWidths[2]) / 2, BattleshipCanvas.titleY, 20);
          if (this.logo != null) {
            graphics.setColor(14277598);
            final int frameHeight = this.logo.getHeight() + 12;
            final int frameTop = (320 - this.logo.getHeight()) / 2 - 6;
            graphics.fillRect(13, frameTop + 3, 214, frameHeight - 6);
            graphics.drawImage(GameBoard.sprites.images[14], 7, frameTop - 3, 0);
            graphics.drawImage(GameBoard.sprites.images[15], 7, frameTop + frameHeight + 3, 36);
            graphics.drawImage(GameBoard.sprites.images[16], 233, frameTop - 3, 24);
            graphics.drawImage(GameBoard.sprites.images[13], 233, frameTop + frameHeight + 3, 40);
            final short cornerWidth = GameBoard.sprites.imageWidths[14];
            final short edgeWidth = GameBoard.sprites.imageWidths[10];
            for (int count = (220 - 2 * cornerWidth + 6) / edgeWidth + 1, i = 0; i < count; ++i) {
              graphics.drawImage(GameBoard.sprites.images[10], 10 + cornerWidth + i * edgeWidth - 3, frameTop - 3, 0);
              graphics.drawImage(GameBoard.sprites.images[9], 10 + cornerWidth + i * edgeWidth - 3, frameTop + frameHeight + 3, 36);
            }
            final short cornerHeight = GameBoard.sprites.imageHeights[14];
            final short edgeHeight = GameBoard.sprites.imageHeights[12];
            for (int count = (frameHeight - 2 * cornerHeight + 6) / edgeHeight + 1, j = 0; j < count; ++j) {
              graphics.drawImage(GameBoard.sprites.images[12], 7, frameTop + cornerHeight + j * edgeHeight - 3, 0);
              graphics.drawImage(GameBoard.sprites.images[11], 233, frameTop + cornerHeight + j * edgeHeight - 3, 24);
            }
            graphics.drawImage(this.logo, (240 - this.logo.getWidth()) / 2, (320 - this.logo.getHeight()) / 2, 0);
          }
          GameBoard.paintFooter(graphics, -1, -1, 13);
          GameBoard.paintFooter(graphics, 16, -1, -1);
        }
        if (BattleshipCanvas.pendingCode == 0) {
          drawBackground(graphics);
          if (BattleshipCanvas.currentScreen != BattleshipCanvas.playMenu) {
            graphics.drawImage(GameBoard.sprites.images[2], (240 - GameBoard.sprites.imageWidths[2]) / 2, BattleshipCanvas.titleY, 20);
          }
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.playMenu || BattleshipCanvas.currentScreen == BattleshipCanvas.placementMenu) {
            BattleshipCanvas.battle.paint(graphics, false);
            BattleshipCanvas.currentScreen.paint(graphics, 120, BattleshipCanvas.scrollY);
          }
          else if (BattleshipCanvas.currentScreen == BattleshipCanvas.slotMenu) {
            this.drawSlotDetail(this.selectedSlot, graphics);
          }
          else {
            graphics.setClip(0, 0, 240, 320);
            BattleshipCanvas.currentScreen.paint(graphics, 120, BattleshipCanvas.scrollY);
            if (BattleshipCanvas.currentScreen == BattleshipCanvas.scoreSaveScreen) {
              Renderer.drawLineText(46, 0, this.pressedDots, 120, BattleshipCanvas.scrollY, 0, 0, graphics, 1);
            }
            if (BattleshipCanvas.currentScreen == BattleshipCanvas.nameEntryScreen) {
              GameBoard.paintFooter(graphics, 15, -1, -1);
            }
          }
        }
      }
      else {
        BattleshipCanvas.battle.paint(graphics, true);
      }
      if (inputMode) {
        GameBoard.paintBackground(graphics);
        BattleshipCanvas.textInput.paint(graphics);
      }
    }
    if (!this.splashActive && timedMode) {
      final String clock = formatClock((int)BattleshipCanvas.timeLeftMs / 1000);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(16777215);
      Renderer.drawText(clock, 120, 320 - (Renderer.heightOf(17) + GameBoard.sprites.getHeight(15, 0)) / 2, 0, -1, graphics, 1);
    }
  }
  
  private static void drawBackground(final Graphics graphics) {
    if (BattleshipCanvas.background != null) {
      graphics.drawImage(BattleshipCanvas.background, 0, 0, 20);
    }
    else {
      graphics.setColor(15716013);
      graphics.fillRect(0, 0, 240, 320);
    }
  }
  
  private static int drawMenuFrame(final String[] lines, final int x, final int y, final boolean fullHeight, final Graphics graphics) {
    int height;
    if (fullHeight) {
      final int top = BattleshipCanvas.menuY;
      final int lineHeight = BattleshipCanvas.lineHeight;
      height = 210;
      if (210 > 320 - top - lineHeight) {
        height = 320 - top - lineHeight;
      }
    }
    else {
      height = 135;
      for (int i = 0; i < lines.length; ++i) {
        final String label = lines[i];
        Renderer.drawText(label, x, y, 0, BattleshipCanvas.offsetY, graphics, 1);
      }
    }
    graphics.setColor(14277598);
    graphics.fillRect(15, BattleshipCanvas.menuY + 5, 210, height - 10);
    graphics.drawImage(GameBoard.sprites.images[14], 5, BattleshipCanvas.menuY - 5, 0);
    graphics.drawImage(GameBoard.sprites.images[15], 5, BattleshipCanvas.menuY + height + 5, 36);
    graphics.drawImage(GameBoard.sprites.images[16], 235, BattleshipCanvas.menuY - 5, 24);
    graphics.drawImage(GameBoard.sprites.images[13], 235, BattleshipCanvas.menuY + height + 5, 40);
    final short cornerWidth = GameBoard.sprites.imageWidths[14];
    final short edgeWidth = GameBoard.sprites.imageWidths[10];
    for (int count = (220 - 2 * cornerWidth + 10) / edgeWidth + 1, j = 0; j < count; ++j) {
      graphics.drawImage(GameBoard.sprites.images[10], 10 + cornerWidth + j * edgeWidth - 5, BattleshipCanvas.menuY - 5, 0);
      graphics.drawImage(GameBoard.sprites.images[9], 10 + cornerWidth + j * edgeWidth - 5, BattleshipCanvas.menuY + height + 5, 36);
    }
    final short cornerHeight = GameBoard.sprites.imageHeights[14];
    final short edgeHeight = GameBoard.sprites.imageHeights[12];
    for (int count = (height - 2 * cornerHeight + 10) / edgeHeight + 1, k = 0; k < count; ++k) {
      graphics.drawImage(GameBoard.sprites.images[12], 5, BattleshipCanvas.menuY + cornerHeight + k * edgeHeight - 5, 0);
      graphics.drawImage(GameBoard.sprites.images[11], 235, BattleshipCanvas.menuY + cornerHeight + k * edgeHeight - 5, 24);
    }
    return height;
  }
  
  private void drawSlotDetail(final int slot, final Graphics graphics) {
    drawMenuFrame(null, 0, 0, true, graphics);
    final int lineSpacing = Renderer.fontHeightOf(0);
    int y = BattleshipCanvas.menuY;
    y += 40;
    Renderer.drawBlock(19, 120, y, graphics, 1, BattleshipCanvas.offsetY);
    int rowY = y + lineSpacing;
    Renderer.drawText(BattleshipCanvas.labels[slot], 120, rowY, 0, BattleshipCanvas.offsetY, graphics, 1);
    rowY += 2 * lineSpacing;
    for (int i = 0; i < 3; ++i) {
      Renderer.drawLine(24 + i, 0, 120, rowY, graphics, 1);
      rowY += lineSpacing;
      String s;
      if (BattleshipCanvas.playerNames[slot][i].compareTo("") != 0) {
        s = new StringBuffer().append(BattleshipCanvas.playerNames[slot][i]).append("  ").append(BattleshipCanvas.shotTimes[slot][i]).toString();
      }
      else {
        s = BattleshipCanvas.shotTimes[slot][i];
      }
      Renderer.drawText(s, 120, rowY, 0, BattleshipCanvas.offsetY, graphics, 1);
      rowY += 2 * lineSpacing;
    }
    this.hasHits = false;
    for (int j = 0; j < 3; ++j) {
      for (int k = 0; k < 3; ++k) {
        if (BattleshipCanvas.shotResults[j][k] != 0) {
          this.hasHits = true;
          break;
        }
      }
    }
    GameBoard.paintFooter(graphics, -1, -1, 13);
    if (this.hasHits && !timedMode) {
      GameBoard.paintFooter(graphics, 16, -1, -1);
    }
  }
  
  // Maps a raw key code to a key flag; only soft keys are mapped while a name is typed.
  private static int mapKeyCode(final int keyCode) {
    if (Math.abs(keyCode) == Math.abs(-6)) {
      return 1024;
    }
    if (Math.abs(keyCode) == Math.abs(-7)) {
      return 2048;
    }
    if (Math.abs(keyCode) == Math.abs(-8)) {
      return 4096;
    }
    if (!inputMode) {
      if (Math.abs(keyCode) == Math.abs(-5) || Math.abs(keyCode) == Math.abs(53) || keyCode == 53) {
        return 256;
      }
      if (Math.abs(keyCode) == Math.abs(-1) || Math.abs(keyCode) == Math.abs(50) || keyCode == 50) {
        return 1;
      }
      if (Math.abs(keyCode) == Math.abs(-2) || Math.abs(keyCode) == Math.abs(56) || keyCode == 56) {
        return 2;
      }
      if (Math.abs(keyCode) == Math.abs(-3) || Math.abs(keyCode) == Math.abs(52) || keyCode == 52) {
        return 4;
      }
      if (Math.abs(keyCode) == Math.abs(-4) || Math.abs(keyCode) == Math.abs(54) || keyCode == 54) {
        return 8;
      }
      if (keyCode == 49) {
        return 16;
      }
      if (keyCode == 51) {
        return 32;
      }
      if (keyCode == 55) {
        return 64;
      }
      if (keyCode == 57) {
        return 128;
      }
      if (keyCode == 48) {
        return 512;
      }
    }
    return 0;
  }
  
  private void submitScore() {
    final Object o = null;
    this.sender = null;
    for (int i = 0; i < 3; ++i) {
      String levelSuffix = "";
      if (i == 1) {
        levelSuffix = "";
      }
      if (i == 2) {
        levelSuffix = "";
      }
      for (int j = 0; j < 3; ++j) {
        String slotSuffix = "";
        if (j == 1) {
          slotSuffix = "";
        }
        if (j == 2) {
          slotSuffix = "";
        }
        if (BattleshipCanvas.shotResults[i][j] != 0) {
          final String seconds = BattleshipCanvas.shotSeconds[i][j];
          final String name = BattleshipCanvas.playerNames[i][j];
          this.sender = new ScoreSubmitter(new StringBuffer().append("MAXX/R/").append(name).append("/Battleships").append(levelSuffix).append(slotSuffix).append(seconds).toString(), this.sender);
          new StringBuffer().append("MAXX/R/").append(name).append("/Battleships").append(levelSuffix).append(slotSuffix).append(seconds).toString();
        }
      }
    }
    (this.submitThread = new Thread(this.sender)).start();
  }
  
  public final synchronized void setSubmittedName(final String submittedName) {
    this.submittedName = submittedName;
    this.nameSubmitted = true;
  }
  
  public static void saveGame() {
    RecordStore open = null;
    ByteArrayOutputStream byteArrayOutputStream;
    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream());
    try {
      dataOutputStream.writeInt(BattleshipCanvas.selectedLevel);
      dataOutputStream.writeInt(BattleshipCanvas.timerToggleItem.selectedIndex);
      dataOutputStream.writeBoolean(fleetReady);
      dataOutputStream.writeBoolean(fleetPlaced);
      for (int i = 0; i < BattleshipCanvas.shotResults.length; ++i) {
        for (int j = 0; j < BattleshipCanvas.shotResults[i].length; ++j) {
          dataOutputStream.writeInt(BattleshipCanvas.shotResults[i][j]);
          dataOutputStream.writeUTF(BattleshipCanvas.playerNames[i][j]);
        }
      }
      dataOutputStream.writeBoolean(gameRunning);
      if (gameRunning && GameBoard.canContinue() && !timedMode) {
        dataOutputStream.writeBoolean(true);
        BattleshipCanvas.battle.save(dataOutputStream);
      }
      else {
        dataOutputStream.writeBoolean(false);
      }
      if ((open = RecordStore.openRecordStore("Statki", true)).getNumRecords() != 0) {
        open.deleteRecord(open.getNextRecordID() - 1);
      }
      final byte[] byteArray = byteArrayOutputStream.toByteArray();
      open.addRecord(byteArray, 0, byteArray.length);
      dataOutputStream.close();
      byteArrayOutputStream.close();
    }
    catch (Exception ex) {}
    try {
      open.closeRecordStore();
    }
    catch (Exception ex) {}
  }
  
  private static void loadGame(final boolean levelOnly) {
    final Object o = null;
    RecordStore open = null;
    final Object o2 = null;
    final Object o3 = null;
    try {
      if ((open = RecordStore.openRecordStore("Statki", true)) == null || open.getNumRecords() <= 0) {
        open.closeRecordStore();
      }
      else {
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(open.getRecord(open.getNextRecordID() - 1));
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        BattleshipCanvas.selectedLevel = dataInputStream.readInt();
        if (levelOnly) {
          dataInputStream.close();
          byteArrayInputStream.close();
          open.closeRecordStore();
        }
        else {
          BattleshipCanvas.timerToggleItem.selectedIndex = dataInputStream.readInt();
          fleetReady = dataInputStream.readBoolean();
          fleetPlaced = dataInputStream.readBoolean();
          for (int i = 0; i < BattleshipCanvas.shotResults.length; ++i) {
            for (int j = 0; j < BattleshipCanvas.shotResults[i].length; ++j) {
              BattleshipCanvas.shotResults[i][j] = dataInputStream.readInt();
              BattleshipCanvas.shotTimes[i][j] = formatClock(BattleshipCanvas.shotResults[i][j]);
              BattleshipCanvas.shotSeconds[i][j] = formatSeconds(BattleshipCanvas.shotResults[i][j]);
              BattleshipCanvas.playerNames[i][j] = dataInputStream.readUTF();
            }
          }
          gameRunning = dataInputStream.readBoolean();
          boolean hasBoard;
          if (hasBoard = dataInputStream.readBoolean()) {
            BattleshipCanvas.battle.load(dataInputStream);
          }
          dataInputStream.close();
          byteArrayInputStream.close();
        }
      }
    }
    catch (Exception ex) {}
    finally {
      try {
        open.closeRecordStore();
      }
      catch (Exception ex) {}
    }
  }
  
  public static int randomRange(final int min, final int max) {
    return min + Math.abs(BattleshipCanvas.random.nextInt()) % (1 + max - min);
  }
  
  public static void playMusic(final int track, final boolean loop) {
    try {
      stopMusic();
      if (BattleshipCanvas.shipsToggleItem.selectedIndex == 0) {
        return;
      }
      BattleshipCanvas.music = null;
      BattleshipCanvas.music = Manager.createPlayer(BattleshipCanvas.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(track).append(".mid").toString()), "audio/midi");
      if (loop) {
        BattleshipCanvas.music.setLoopCount(127);
      }
      else {
        BattleshipCanvas.music.setLoopCount(1);
      }
      BattleshipCanvas.music.realize();
      BattleshipCanvas.music.start();
    }
    catch (Exception ex) {}
  }
  
  private static void stopMusic() {
    try {
      while (BattleshipCanvas.music != null) {
        BattleshipCanvas.music.stop();
        BattleshipCanvas.music.deallocate();
        BattleshipCanvas.music.close();
        BattleshipCanvas.music = null;
      }
    }
    catch (MediaException ex) {}
  }
  
  public static void vibrate(final int duration) {
    if (BattleshipCanvas.timerToggleItem.selectedIndex > 0) {
      try {
        BattleshipCanvas.midlet.device.vibrate(duration);
      }
      catch (Exception ex) {}
    }
  }
  
  static {
    BattleshipCanvas.menuY = 65;
    BattleshipCanvas.titleY = 0;
    BattleshipCanvas.lineHeight = 0;
    BattleshipCanvas.scrollY = 0;
    (labels = new String[3])[0] = "";
    BattleshipCanvas.labels[1] = "";
    BattleshipCanvas.labels[2] = "";
    menuStyle = 1;
    pendingCode = 0;
    gameState = 0;
    shotResults = new int[3][3];
    shotSeconds = new String[3][3];
    shotTimes = new String[3][3];
    playerNames = new String[3][3];
    BattleshipCanvas.textBuffer = new StringBuffer();
    BattleshipCanvas.selectedLevel = -1;
    inputMode = false;
    BattleshipCanvas.textInput = null;
    gameRunning = false;
    BattleshipCanvas.timerEnabled = true;
    timedMode = false;
    BattleshipCanvas.timeLeftMs = 60000L;
    BattleshipCanvas.random = new Random();
    BattleshipCanvas.music = null;
  }
}
