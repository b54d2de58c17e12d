/*
 * Runs a full-screen canvas for a board game in which one background thread first loads resources
 * in numbered stages behind a splash, then on every step turns queued key codes into menu
 * navigation or board input, advances timers and repaints. The menus, items, records and settings
 * live in static fields shared by all methods, and gameState decides whether keys, updates and
 * painting go to currentScreen (0) or to the GameBoard in battle (any other value). saveGame
 * writes settings, best times, names and an optional board as one RecordStore record, which
 * loadGame reads back in the same field order. Best times can be sent on a separate thread through
 * chained ScoreSubmitter objects, and their reply reaches the loop through setServerReply.
 */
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

/**
 * One instance is built by the MIDlet and stored in instance; its constructor starts the thread
 * that drives every later call into this class.
 */
public final class BattleshipCanvas extends FullCanvas {
  public Image logo;
  /**
   * Top edge in pixels of the framed panel drawn by drawMenuFrame and drawSlotDetail; the static
   * block sets it to 65 and the height cap in drawMenuFrame is measured from it.
   */
  public static int menuY;
  public static int titleY;
  /**
   * Computed in loadStage 3 from the size of sprite 15 and used by drawMenuFrame to keep the tall
   * panel above the bottom of the 320-pixel screen.
   */
  public static int lineHeight;
  public static int charWidth;
  /**
   * offsetX and offsetY are both set in loadStage 1 from the font height; offsetX is passed to
   * every ScrollPanel and offsetY to the text drawing calls.
   */
  public static int offsetX;
  public static int offsetY;

  public static final String[] labels;

  /**
   * Records slot shown by drawSlotDetail, kept in 0..2; left and right on the records screen wrap
   * it, and a new name entry sets it from the board.
   */
  public int selectedSlot;

  public static int scrollY;

  /**
   * Cleared by pauseGame; while false, the next key press only restarts the music (when sound is
   * on) and is swallowed, except on soundScreen.
   */
  public boolean atTop;

  public Thread loopThread;

  public static BPGameMIDlet midlet;
  public static BattleshipCanvas instance;
  public static int menuStyle;
  /**
   * 0 for normal menus; 101 after the logo item is chosen, which makes paint draw the logo panel
   * and makes handlePress treat back as dismiss and confirm as exit.
   */
  public static int pendingCode;

  /**
   * 0 routes keys, ticks and painting to currentScreen; 1 routes them to battle. The main loop
   * also uses 0 to choose its fixed 100 ms menu step.
   */
  public static int gameState;

  public static Image background;
  public boolean puzzleChosen;
  public int puzzleSize;

  public int puzzleLevel;

  public int playerCount;

  public boolean introPlaying;

  public boolean splashActive;

  /**
   * Counts intro steps; loadStage receives each value from 0 to 10, and key handling and tick only
   * start once it passes 10.
   */
  public int frameCounter;

  /**
   * frameCounter value at the moment splashStage first reaches 3; -1 until then.
   */
  public int lockFrame;

  /**
   * Advances by one every 1.5 s while the splash is active, stopping at 3; paint picks the splash
   * frames from it.
   */
  public int splashStage;

  public long lastTickTime;

  public static ImageBank splash;

  /**
   * 3×3 best times in seconds, indexed the same way as playerNames; 0 means no record and is
   * skipped by submitScore and by the hasRecords scan.
   */
  public static int[][] recordTimes;

  /**
   * Text forms of recordTimes, rebuilt by loadGame and set to placeholders by resetRecords so
   * painting and submitting need no formatting.
   */
  public static String[][] recordSeconds;

  public static String[][] recordClocks;

  public static String[][] playerNames;

  /**
   * Both intro flags are stored by saveGame and restored by loadGame.
   */
  public static boolean battleIntroSeen;

  public static boolean puzzleIntroSeen;
  private static StringBuffer textBuffer;
  /**
   * Index of the loaded text group; -1 means none was saved, which makes loadStage 9 open the
   * language menu first.
   */
  public static int selectedLanguage;
  public static int maxNameLength;
  /**
   * True while the player types a name; keys then go to textInput and mapKeyCode maps only the
   * three soft-key codes.
   */
  public static boolean inputMode;

  /**
   * Raw code of the key held during name entry, passed to textInput.holdKey on every tick and
   * cleared on release.
   */
  public int lastKey;

  public static TextInputField textInput;
  public boolean returnToMenu;
  public static String appVersion;

  public static GameBoard battle;

  /**
   * True while a game can be continued; saveGame stores it and the continue and new-game items
   * test it through isGameRunning.
   */
  public static boolean gameRunning;
  public static boolean startPending;
  public static boolean newRecord;
  public boolean running;

  /**
   * Set on every loop step while the canvas is shown; pauseGame clears it so a hidden canvas is
   * paused only once.
   */
  public boolean visible;

  /**
   * Dots drawn under the sending screen; tick adds one per step and clears them at five.
   */
  public String pressedDots;

  /**
   * With timedMode on, tick counts timeLeftMs down while timerEnabled is true; at zero
   * timerEnabled is cleared, which also blocks the new-game item.
   */
  public static boolean timerEnabled;
  public static boolean timedMode;

  public static long timeLeftMs;

  /**
   * pressedKey and releasedKey are written by the event callbacks and consumed once by the loop
   * thread; heldKey remembers the last pressed code so pauseGame can release it.
   */
  public int pressedKey;
  public int heldKey;
  public int releasedKey;

  /**
   * Recomputed by drawSlotDetail on each paint of the records screen; handlePress reads it to
   * allow moving on to sendScoreScreen.
   */
  public boolean hasRecords;

  /**
   * The screen that receives menu keys, updates and painting while gameState is 0; setScreen is
   * the usual way to change it.
   */
  public static Screen currentScreen;

  public static ScrollPanel soundScreen;

  public static Screen mainMenu;

  public static MenuItem solutionItem;

  public static MenuItem restartItem;

  public static ScrollPanel solutionScreen;

  public static Screen playMenu;

  public static ScrollPanel restartScreen;

  public static MenuItem battleItem;

  public static Screen gameOptionsMenu;

  public static ScrollPanel exitScreen;

  public static MenuItem onePlayerItem;

  public static Screen playersMenu;

  public static ScrollPanel leaveScreen;

  public static MenuItem twoPlayersItem;

  public static Screen gameTypeMenu;

  public static ScrollPanel aboutScreen;

  public static MenuItem puzzleItem;

  public static Screen levelMenu;

  public static ScrollPanel secondExitScreen;

  public static MenuItem levelOneItem;

  public static Screen sizeMenu;

  public static ScrollPanel battleHelpScreen;

  public static MenuItem levelTwoItem;

  public static Screen recordsMenu;

  public static ScrollPanel puzzleHelpScreen;

  public static MenuItem levelThreeItem;

  public static Screen helpMenu;

  public static ScrollPanel controlsHelpScreen;

  public static MenuItem sizeOneItem;

  public static Screen gameHelpMenu;

  public static ScrollPanel gameBattleHelpScreen;

  public static MenuItem sizeTwoItem;

  public static Screen optionsMenu;

  public static ScrollPanel gamePuzzleHelpScreen;

  public static MenuItem sizeThreeItem;

  public static Screen recordsScreen;

  public static ScrollPanel gameControlsHelpScreen;

  public static MenuItem recordsOneItem;

  public static ScrollPanel newGameScreen;

  public static MenuItem recordsTwoItem;

  public static Screen languageMenu;

  public static MenuItem[] languageItems;

  public static MenuItem recordsThreeItem;

  public static ScrollPanel sendScoreScreen;

  public static MenuItem battleHelpItem;

  public static ScrollPanel sendingScreen;

  public static MenuItem puzzleHelpItem;

  public static ScrollPanel enteredScreen;

  /**
   * Set by setServerReply on the submit thread and consumed by tick on the loop thread, which then
   * shows the entered or failed screen.
   */
  public boolean replyReceived;

  public static MenuItem controlsHelpItem;

  public static ScrollPanel failedScreen;

  public static MenuItem gameBattleHelpItem;

  public static ScrollPanel resetScreen;

  public static MenuItem gamePuzzleHelpItem;

  public static MenuItem gameControlsHelpItem;

  public static MenuItem newGameItem;

  public static MenuItem continueItem;

  public static MenuItem mainMenuItem;

  public static MenuItem gameExitItem;

  public static MenuItem optionsItem;

  public static MenuItem gameOptionsItem;

  public static MenuItem resetItem;

  public static MenuItem helpItem;

  public static MenuItem gameHelpItem;

  public static MenuItem aboutItem;

  public static MenuItem recordsItem;

  public static MenuItem logoItem;

  public static MenuItem exitItem;

  public static MenuItem soundItem;

  public static MenuItem vibrationItem;

  public static MenuItem languageItem;

  public ScoreSubmitter sender;
  private Thread submitThread;
  public String serverReply;

  public static Random random;
  public static Player music;

  /**
   * Puts the canvas back into menu mode: when newRecord is true it opens name entry, otherwise the
   * main menu, then starts looping menu music and saves.
   */
  public static void startSession(boolean newRecord) {
    BattleshipCanvas.newRecord = newRecord;
    startPending = true;
    gameRunning = false;
    if (startPending) {
      gameState = 0;
      if (newRecord) {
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

  /**
   * Starts a board from the current menu choices: puzzle size index 0, 1 or 2 gives a 6, 8 or 10
   * cell board, while a battle always uses size index 2 and 10 by 10 with the chosen player count.
   */
  private void startNewGame() {
    // The board is reset and the menu music stopped before startGame, so nothing from the previous
    // game or menu carries over.
    battle.reset();
    stopMusic();
    boolean showIntro = false;
    if (puzzleChosen) {
      puzzleIntroSeen = false;
      if (!puzzleIntroSeen) {
        showIntro = true;
      }
      int playerBoardSize = 0;
      if (puzzleSize == 0) {
        playerBoardSize = 6;
      }
      else if (puzzleSize == 1) {
        playerBoardSize = 8;
      }
      else if (puzzleSize == 2) {
        playerBoardSize = 10;
      }
      battle.startGame(1, 1, puzzleLevel, puzzleSize, playerBoardSize, playerBoardSize, showIntro);
    }
    else {
      battleIntroSeen = false;
      if (!battleIntroSeen) {
        showIntro = true;
      }
      battle.startGame(0, playerCount, 0, 2, 10, 10, showIntro);
    }
    // The new game is saved at once, so a restart after this point still finds a board to
    // continue.
    saveGame();
    gameState = 1;
    gameRunning = true;
    // Clearing the key fields stops the press that chose the menu item from also reaching the
    // board on the next step.
    resetInput();
  }

  /**
   * Sets initial flags, records the MIDlet and instance, prepares the splash, then starts the loop
   * thread; the logo image is loaded last and paint draws it only when it is not null.
   */
  public BattleshipCanvas(final BPGameMIDlet midlet) {
    super();
    this.atTop = true;
    this.loopThread = null;
    this.puzzleChosen = true;
    this.puzzleSize = 0;
    this.puzzleLevel = 0;
    this.playerCount = 1;
    this.introPlaying = true;
    this.splashActive = true;
    this.frameCounter = 0;
    this.lockFrame = -1;
    this.splashStage = 0;
    this.lastTickTime = 0L;
    this.replyReceived = false;
    this.running = true;
    this.pressedDots = "";
    this.pressedKey = 0;
    this.heldKey = 0;
    this.releasedKey = 0;
    this.hasRecords = false;
    this.setFullScreenMode(true);
    BattleshipCanvas.appVersion = midlet.getAppProperty("");
    BattleshipCanvas.midlet = midlet;
    BattleshipCanvas.instance = this;
    this.initSplash();
    this.returnToMenu = false;
    pendingCode = 0;
    inputMode = false;
    maxNameLength = 8;
    // Single thread that owns all game logic: it loads resources during the intro, runs the splash
    // timer, feeds queued keys to handlePress and handleRelease around tick, and repaints until
    // running becomes false.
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
              // On the board the loop sleeps 1 ms and reports the real time since the last step;
              // adding ms to lastTime, rather than reading the clock again, keeps the next step
              // from losing that interval.
              try {
                Thread.sleep(1L);
              }
              catch (InterruptedException ex) {}
              ms = (int)(System.currentTimeMillis() - this.lastTime);
              this.lastTime += ms;
            }
            BattleshipCanvas.this.visible = true;
            // loadStage gets 0, 1, ... 10 on successive steps; once the call for 10 is made
            // introPlaying is cleared and frameCounter becomes 11, so input handling starts on
            // that same step.
            if (BattleshipCanvas.this.introPlaying) {
              BattleshipCanvas.this.loadStage(BattleshipCanvas.this.frameCounter);
              if (BattleshipCanvas.this.frameCounter > 9) {
                BattleshipCanvas.this.introPlaying = false;
              }
              ++BattleshipCanvas.this.frameCounter;
              // Keys pressed while resources load are dropped so they cannot act on menus that do
              // not yet exist.
              BattleshipCanvas.this.pressedKey = 0;
              BattleshipCanvas.this.heldKey = 0;
            }
            if (BattleshipCanvas.this.splashActive) {
              // Each 1.5 s the splash advances a stage up to 3; it ends only when stage 3 is
              // reached and the intro loading is done, so it lasts at least about 4.5 s.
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
            // The press is handled before tick and the release after it, so a press and release
            // that land in the same step still reach the screen or board in that order.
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
        // Leaving the loop, which happens only after exitGame clears running, destroys the MIDlet
        // from this thread.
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
  
  /**
   * Runs when the canvas stops being shown; after loading it stops music, releases the held key,
   * and on a board not in name entry moves to the in-game menu unless one of the board's two pages
   * is showing.
   */
  public final void pauseGame() {
    if (this.frameCounter > 9) {
      BattleshipCanvas.currentScreen.hide();
      stopMusic();
      final int key = this.heldKey;
      this.pressedKey = 0;
      this.heldKey = 0;
      this.resetInput();
      this.keyReleased(key);
      if (gameState == 1 && !inputMode) {
        BattleshipCanvas.battle.onKeyReleased(0);
        if (!BattleshipCanvas.battle.firstPageShown && !BattleshipCanvas.battle.secondPageShown) {
          BattleshipCanvas.battle.updateGameMenu();
          BattleshipCanvas.currentScreen = BattleshipCanvas.playMenu;
          BattleshipCanvas.currentScreen.show();
          gameState = 0;
        }
      }
    }
    // vibrate(0) stops any vibration still running, and atTop is cleared so the first key on
    // return only brings the music back.
    BattleshipCanvas.midlet.display.vibrate(0);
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
  
  /**
   * Called once per loop step with the elapsed milliseconds; it runs the countdown, name entry,
   * sending animation and server reply before updating the current screen or board.
   */
  public final void tick(final int elapsed) {
    if (timedMode && timerEnabled) {
      BattleshipCanvas.timeLeftMs -= elapsed;
      // When the countdown hits zero the game ends, the time is clamped to 0 so the clock shows
      // 0:00, and the main menu opens.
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
    if (BattleshipCanvas.currentScreen == BattleshipCanvas.sendingScreen) {
      // In menus a step is 100 ms, so the dots go from none to four and then start over every 500
      // ms.
      this.pressedDots = new StringBuffer().append(this.pressedDots).append(".").toString();
      if (this.pressedDots.compareTo(".....") == 0) {
        this.pressedDots = "";
      }
    }
    if (this.replyReceived) {
      // Any reply other than ScoreSubmitter.ENTERED, including an error text, leads to the failed
      // screen.
      if (this.serverReply.compareTo(ScoreSubmitter.ENTERED) == 0) {
        BattleshipCanvas.currentScreen = BattleshipCanvas.enteredScreen;
      }
      else {
        BattleshipCanvas.currentScreen = BattleshipCanvas.failedScreen;
      }
      BattleshipCanvas.currentScreen.show();
      this.replyReceived = false;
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
  
  /**
   * Called on the event thread; it only stores the code for the loop thread and, while a name is
   * typed, keeps it as the held key.
   */
  public final void keyPressed(final int pressedKey) {
    this.pressedKey = pressedKey;
    this.heldKey = pressedKey;
    if (inputMode) {
      this.lastKey = this.pressedKey;
    }
  }
  
  /**
   * The release is queued like a press, but textInput learns of it at once so a held key stops
   * repeating.
   */
  public final void keyReleased(final int releasedKey) {
    this.releasedKey = releasedKey;
    if (inputMode) {
      BattleshipCanvas.textInput.release();
      this.lastKey = 0;
    }
  }
  
  /**
   * Handles one queued press: the mapped flag picks between waking after a pause, name entry, menu
   * actions and board input, and each branch returns once it has acted so a key does one thing
   * only.
   */
  public final void handlePress() {
    final int mapKeyCode = mapKeyCode(this.pressedKey);
    if (!this.atTop && BattleshipCanvas.currentScreen != BattleshipCanvas.soundScreen) {
      if (BattleshipCanvas.soundItem.selectedIndex > 0) {
        playMusic(0, true);
      }
      this.atTop = true;
      this.resetInput();
      return;
    }
    // Name entry gets the raw code; confirm with a non-empty name stores it in playerNames, picks
    // the records slot from the board and shows the records screen.
    if (inputMode) {
      BattleshipCanvas.textInput.press(this.pressedKey);
      // Key code -7 is fed back to the field once the text grows past maxNameLength; the same raw
      // code maps to the back flag 2048 in mapKeyCode.
      if (BattleshipCanvas.textInput.getText().length() > maxNameLength) {
        BattleshipCanvas.textInput.press(-7);
      }
      if (mapKeyCode == 1024 && BattleshipCanvas.textInput.getText().length() > 0) {
        inputMode = false;
        BattleshipCanvas.playerNames[BattleshipCanvas.battle.boardIndex][BattleshipCanvas.battle.puzzleLevel] = BattleshipCanvas.textInput.getText();
        this.selectedSlot = BattleshipCanvas.battle.sizeIndex;
        setScreen(BattleshipCanvas.recordsScreen, null, this.selectedSlot);
        BattleshipCanvas.currentScreen.selectedIndex = this.selectedSlot;
      }
      BattleshipCanvas.currentScreen.show();
      return;
    }
    if (gameState == 0) {
      // The new-game warning is answered by either confirm flag and opens the game type menu;
      // setScreen then resets its parent to the main menu.
      if (BattleshipCanvas.currentScreen == BattleshipCanvas.newGameScreen && (mapKeyCode == 1024 || mapKeyCode == 256)) {
        setScreen(BattleshipCanvas.gameTypeMenu, BattleshipCanvas.newGameScreen, 0);
        return;
      }
      // Back on the in-game menu returns straight to the board.
      if (BattleshipCanvas.currentScreen == BattleshipCanvas.playMenu && mapKeyCode == 2048) {
        gameState = 1;
        return;
      }
      // While the logo is shown, back dismisses it and confirm leaves the application with
      // returnToMenu set.
      if (BattleshipCanvas.pendingCode == 101 && mapKeyCode == 2048) {
        BattleshipCanvas.pendingCode = 0;
        return;
      }
      if (BattleshipCanvas.pendingCode == 101 && (mapKeyCode == 256 || mapKeyCode == 1024)) {
        this.returnToMenu = true;
        this.exitGame();
        return;
      }
      // On either options menu flags 4 and 8 both flip sound or vibration; only the vibration
      // change calls saveGame, matching what saveGame stores.
      if (mapKeyCode == 4 && (BattleshipCanvas.currentScreen == BattleshipCanvas.optionsMenu || BattleshipCanvas.currentScreen == BattleshipCanvas.gameOptionsMenu)) {
        final MenuItem selected = BattleshipCanvas.currentScreen.getSelected();
        if (selected == BattleshipCanvas.soundItem) {
          if (BattleshipCanvas.soundItem.selectedIndex == 1) {
            BattleshipCanvas.soundItem.selectedIndex = 0;
            stopMusic();
          }
          else {
            BattleshipCanvas.soundItem.selectedIndex = 1;
            playMusic(0, true);
          }
        }
        if (selected == BattleshipCanvas.vibrationItem) {
          if (BattleshipCanvas.vibrationItem.selectedIndex == 1) {
            BattleshipCanvas.vibrationItem.selectedIndex = 0;
          }
          else {
            BattleshipCanvas.vibrationItem.selectedIndex = 1;
            vibrate(300);
          }
          saveGame();
        }
        return;
      }
      if (mapKeyCode == 8 && (BattleshipCanvas.currentScreen == BattleshipCanvas.optionsMenu || BattleshipCanvas.currentScreen == BattleshipCanvas.gameOptionsMenu)) {
        final MenuItem selected = BattleshipCanvas.currentScreen.getSelected();
        if (selected == BattleshipCanvas.soundItem) {
          if (BattleshipCanvas.soundItem.selectedIndex == 1) {
            BattleshipCanvas.soundItem.selectedIndex = 0;
            stopMusic();
          }
          else {
            BattleshipCanvas.soundItem.selectedIndex = 1;
            playMusic(0, true);
          }
        }
        if (selected == BattleshipCanvas.vibrationItem) {
          if (BattleshipCanvas.vibrationItem.selectedIndex == 1) {
            BattleshipCanvas.vibrationItem.selectedIndex = 0;
          }
          else {
            BattleshipCanvas.vibrationItem.selectedIndex = 1;
            vibrate(300);
          }
          saveGame();
        }
        return;
      }
      // Back goes from a score result to the records screen, is ignored on the first-run language
      // menu, is handled by a ScrollPanel itself, or moves a menu to its parent.
      if (mapKeyCode == 2048) {
        if (BattleshipCanvas.currentScreen != BattleshipCanvas.enteredScreen && BattleshipCanvas.currentScreen != BattleshipCanvas.failedScreen) {
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.languageMenu && BattleshipCanvas.currentScreen.parent == BattleshipCanvas.soundScreen) {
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
          // Only the main menu reaches this line, since back on the in-game menu was handled
          // above; the focus moves to its last item, the exit item.
          BattleshipCanvas.currentScreen.setFocus(BattleshipCanvas.currentScreen.items.size() - 1);
          return;
        }
        else {
          BattleshipCanvas.currentScreen = BattleshipCanvas.recordsScreen;
          BattleshipCanvas.currentScreen.show();
          return;
        }
      }
      else if (mapKeyCode == 256 || mapKeyCode == 1024) {
        if (BattleshipCanvas.currentScreen == BattleshipCanvas.enteredScreen || BattleshipCanvas.currentScreen == BattleshipCanvas.failedScreen) {
          BattleshipCanvas.currentScreen = BattleshipCanvas.recordsScreen;
          BattleshipCanvas.currentScreen.show();
          return;
        }
        // Sending shows the waiting screen first, then starts the submit thread; the result comes
        // back later through setServerReply and tick.
        if (BattleshipCanvas.currentScreen == BattleshipCanvas.sendScoreScreen) {
          BattleshipCanvas.currentScreen = BattleshipCanvas.sendingScreen;
          BattleshipCanvas.currentScreen.show();
          this.submitScore();
          return;
        }
        else {
          // Allowed only when drawSlotDetail last found a saved time; the send screen's parent is
          // set so back returns to the records.
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.recordsScreen && this.hasRecords) {
            BattleshipCanvas.currentScreen = BattleshipCanvas.sendScoreScreen;
            BattleshipCanvas.currentScreen.show();
            BattleshipCanvas.currentScreen.parent = BattleshipCanvas.recordsScreen;
          }
          // A chosen language is loaded and saved; in the first-run flow, where the parent is not
          // the options menu, the sound question follows, otherwise the options menu returns with
          // its selection kept by the value 100.
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.languageMenu && (mapKeyCode == 1024 || mapKeyCode == 256)) {
            loadLanguage(BattleshipCanvas.currentScreen.selectedIndex, false);
            saveGame();
            if (BattleshipCanvas.currentScreen.parent != BattleshipCanvas.optionsMenu) {
              setScreen(BattleshipCanvas.soundScreen, null, 0);
            }
            else if (BattleshipCanvas.currentScreen.parent == BattleshipCanvas.optionsMenu) {
              setScreen(BattleshipCanvas.currentScreen.parent, null, 100);
            }
            return;
          }
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.playMenu && BattleshipCanvas.currentScreen.getSelected() == BattleshipCanvas.mainMenuItem) {
            BattleshipCanvas.currentScreen = BattleshipCanvas.leaveScreen;
            return;
          }
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.leaveScreen) {
            BattleshipCanvas.currentScreen = BattleshipCanvas.mainMenu;
            BattleshipCanvas.currentScreen.show();
            return;
          }
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.exitScreen) {
            this.exitGame();
            return;
          }
          // Showing the solution reveals the board and clears gameRunning, so the continue item no
          // longer resumes this game.
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.solutionScreen && (mapKeyCode == 1024 || mapKeyCode == 256)) {
            gameState = 1;
            this.resetInput();
            BattleshipCanvas.battle.revealAll();
            gameRunning = false;
            return;
          }
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.restartScreen && (mapKeyCode == 1024 || mapKeyCode == 256)) {
            gameState = 1;
            this.resetInput();
            GameBoard.restartPuzzle();
            return;
          }
          // On the first-run sound question confirm turns sound and music on and back turns sound
          // off; either way the main menu follows.
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.soundScreen) {
            if (mapKeyCode == 1024 || mapKeyCode == 256) {
              BattleshipCanvas.soundItem.selectedIndex = 1;
              playMusic(0, true);
              this.atTop = true;
            }
            else if (mapKeyCode == 2048) {
              BattleshipCanvas.soundItem.selectedIndex = 0;
            }
            setScreen(BattleshipCanvas.mainMenu, null, 0);
            return;
          }
          // Clearing records saves at once and returns to the reset screen's parent, passing that
          // menu's own parent so its back path is kept.
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.resetScreen) {
            resetRecords();
            saveGame();
            setScreen(BattleshipCanvas.resetScreen.parent, BattleshipCanvas.resetScreen.parent.parent, 0);
            return;
          }
          final MenuItem selected = BattleshipCanvas.currentScreen.getSelected();
          if (selected != null && selected.selectable) {
            // On the in-game menu continue resumes the board with keys cleared and the board's
            // timer reset; other items are activated against the in-game menu.
            if (BattleshipCanvas.currentScreen == BattleshipCanvas.playMenu) {
              if (selected == BattleshipCanvas.continueItem) {
                gameState = 1;
                this.resetInput();
                BattleshipCanvas.battle.onKeyReleased(0);
                BattleshipCanvas.battle.resetTimer();
                this.resetInput();
                return;
              }
              selected.activate(BattleshipCanvas.playMenu);
              if (selected == BattleshipCanvas.gameOptionsItem) {
                BattleshipCanvas.currentScreen.show();
              }
              if (selected == BattleshipCanvas.mainMenuItem) {
                playMusic(0, true);
                return;
              }
            }
            else {
              // Any menu except the two options menus checks for an exit confirmation before the
              // item itself is activated.
              if (BattleshipCanvas.currentScreen != BattleshipCanvas.gameOptionsMenu && BattleshipCanvas.currentScreen != BattleshipCanvas.optionsMenu) {
                if (BattleshipCanvas.currentScreen == BattleshipCanvas.secondExitScreen || BattleshipCanvas.currentScreen == BattleshipCanvas.exitScreen) {
                  this.exitGame();
                  return;
                }
              }
              else {
                // Confirm on the shared sound or vibration item flips it in place instead of
                // opening a screen.
                if (selected == BattleshipCanvas.soundItem) {
                  if (BattleshipCanvas.soundItem.selectedIndex == 1) {
                    BattleshipCanvas.soundItem.selectedIndex = 0;
                    stopMusic();
                  }
                  else {
                    BattleshipCanvas.soundItem.selectedIndex = 1;
                    playMusic(0, true);
                  }
                  return;
                }
                if (selected == BattleshipCanvas.vibrationItem) {
                  if (BattleshipCanvas.vibrationItem.selectedIndex == 1) {
                    BattleshipCanvas.vibrationItem.selectedIndex = 0;
                  }
                  else {
                    BattleshipCanvas.vibrationItem.selectedIndex = 1;
                    vibrate(300);
                  }
                  saveGame();
                  return;
                }
                if (selected == BattleshipCanvas.languageItem) {
                  setScreen(BattleshipCanvas.languageMenu, BattleshipCanvas.optionsMenu, 0);
                  return;
                }
                // The reset item is activated with the options menu it was chosen from, so the
                // same item serves both menus.
                if (selected == BattleshipCanvas.resetItem) {
                  if (BattleshipCanvas.currentScreen == BattleshipCanvas.gameOptionsMenu) {
                    selected.activate(BattleshipCanvas.gameOptionsMenu);
                  }
                  else {
                    selected.activate(BattleshipCanvas.optionsMenu);
                  }
                  return;
                }
              }
              // The items handled when activate returns false were built with no target screen in
              // loadStage 7; the others below were built with a target and only record the choice
              // they stand for.
              if (!selected.activate(null)) {
                if (selected == BattleshipCanvas.continueItem && isGameRunning()) {
                  gameState = 1;
                  this.resetInput();
                  GameBoard.startMusic();
                }
                else if (selected == BattleshipCanvas.newGameItem) {
                  // After a timed game runs out, new game is refused; when a game is still running
                  // a warning screen comes first.
                  if (timedMode && !timerEnabled) {
                    return;
                  }
                  if (isGameRunning()) {
                    setScreen(BattleshipCanvas.newGameScreen, BattleshipCanvas.mainMenu, 0);
                    BattleshipCanvas.currentScreen.scrollY = 0;
                    BattleshipCanvas.currentScreen.show();
                  }
                  else {
                    setScreen(BattleshipCanvas.gameTypeMenu, BattleshipCanvas.mainMenu, 0);
                  }
                }
                else if (selected == BattleshipCanvas.battleItem) {
                  // A null parent keeps the players menu's own parent, the game type menu.
                  setScreen(BattleshipCanvas.playersMenu, null, 0);
                }
                else if (selected == BattleshipCanvas.onePlayerItem) {
                  this.puzzleChosen = false;
                  this.playerCount = 1;
                  this.startNewGame();
                }
                else if (selected == BattleshipCanvas.twoPlayersItem) {
                  this.puzzleChosen = false;
                  this.playerCount = 2;
                  this.startNewGame();
                }
                else if (selected == BattleshipCanvas.levelOneItem) {
                  this.puzzleLevel = 0;
                  this.startNewGame();
                }
                else if (selected == BattleshipCanvas.levelTwoItem) {
                  this.puzzleLevel = 1;
                  this.startNewGame();
                }
                else if (selected == BattleshipCanvas.levelThreeItem) {
                  this.puzzleLevel = 2;
                  this.startNewGame();
                }
                else if (selected == BattleshipCanvas.logoItem) {
                  BattleshipCanvas.pendingCode = 101;
                }
                else {
                  BattleshipCanvas.currentScreen.handleKey(mapKeyCode);
                }
              }
              else if (selected == BattleshipCanvas.puzzleItem) {
                this.puzzleChosen = true;
              }
              else if (selected == BattleshipCanvas.sizeOneItem) {
                this.puzzleSize = 0;
              }
              else if (selected == BattleshipCanvas.sizeTwoItem) {
                this.puzzleSize = 1;
              }
              else if (selected == BattleshipCanvas.sizeThreeItem) {
                this.puzzleSize = 2;
              }
              else if (selected == BattleshipCanvas.recordsOneItem) {
                this.selectedSlot = 0;
              }
              else if (selected == BattleshipCanvas.recordsTwoItem) {
                this.selectedSlot = 1;
              }
              else if (selected == BattleshipCanvas.recordsThreeItem) {
                this.selectedSlot = 2;
              }
            }
          }
          return;
        }
      }
      // On the records screen flags 4 and 8 step the slot down and up with wrap, so from slot 0 a
      // step down shows slot 2.
      if (BattleshipCanvas.currentScreen == BattleshipCanvas.recordsScreen) {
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
  
  /**
   * Menu screens are told of a release without the key, while the board gets the mapped flag so it
   * can stop the matching action.
   */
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
    // Stage 0 and stage 4 do nothing, so these steps only pass time on the splash.
    if (stage == 0) {
      return;
    }
    if (stage == 1) {
      // Only the saved language is read here, since the screens that a full load fills do not
      // exist yet.
      loadGame(true);
      Renderer.loadResources(BattleshipCanvas.midlet, false);
      final int lineSpacing = Renderer.fontHeightOf(0);
      // Both offsets are one eighth of the font height, rounded to the nearest: a 12-pixel font
      // gives (12 + 4) / 8 = 2.
      offsetX = (lineSpacing + 4) / 8;
      BattleshipCanvas.offsetY = (lineSpacing + 4) / 8;
      // With no saved language the first text group is loaded for drawing, but selectedLanguage is
      // put back to -1 so stage 9 still asks for a choice.
      if (BattleshipCanvas.selectedLanguage == -1) {
        loadLanguage(0, true);
        BattleshipCanvas.selectedLanguage = -1;
      }
      else {
        loadLanguage(BattleshipCanvas.selectedLanguage, true);
      }
    }
    else if (stage == 2) {
      // The board must exist before stage 3 reads GameBoard.sprites and before stage 8 may load a
      // saved game into it.
      BattleshipCanvas.battle = new GameBoard();
    }
    else if (stage == 3) {
      final int width = GameBoard.sprites.getWidth(15, 0);
      final int height = GameBoard.sprites.getHeight(15, 0);
      // With sprite 15 at 40 by 20 pixels, charWidth is 5 and lineHeight is (20 + 5) * 5 / 4 = 31
      // after integer division.
      BattleshipCanvas.charWidth = width / 8;
      BattleshipCanvas.lineHeight = (height + BattleshipCanvas.charWidth) * 5 / 4;
    }
    else if (stage == 4) {
      return;
    }
    else if (stage == 5) {
      // Every menu screen is built with its parent, which is the screen that back returns to; a
      // startIndex of 100 is set on the main, options and language menus.
      BattleshipCanvas.mainMenu = new Screen(BattleshipCanvas.menuStyle, null);
      BattleshipCanvas.mainMenu.startIndex = 100;
      BattleshipCanvas.gameTypeMenu = new Screen(BattleshipCanvas.menuStyle, BattleshipCanvas.mainMenu);
      BattleshipCanvas.playersMenu = new Screen(BattleshipCanvas.menuStyle, BattleshipCanvas.gameTypeMenu);
      BattleshipCanvas.sizeMenu = new Screen(BattleshipCanvas.menuStyle, BattleshipCanvas.gameTypeMenu);
      BattleshipCanvas.levelMenu = new Screen(BattleshipCanvas.menuStyle, BattleshipCanvas.sizeMenu);
      BattleshipCanvas.recordsMenu = new Screen(BattleshipCanvas.menuStyle, BattleshipCanvas.mainMenu);
      BattleshipCanvas.helpMenu = new Screen(BattleshipCanvas.menuStyle, BattleshipCanvas.mainMenu);
      BattleshipCanvas.gameHelpMenu = new Screen(BattleshipCanvas.menuStyle, BattleshipCanvas.playMenu);
      BattleshipCanvas.optionsMenu = new Screen(BattleshipCanvas.menuStyle, BattleshipCanvas.mainMenu);
      BattleshipCanvas.optionsMenu.startIndex = 100;
      BattleshipCanvas.recordsScreen = new Screen(BattleshipCanvas.menuStyle, BattleshipCanvas.recordsMenu);
      BattleshipCanvas.playMenu = new Screen(BattleshipCanvas.menuStyle, null);
      BattleshipCanvas.playMenu.startIndex = 0;
      BattleshipCanvas.gameOptionsMenu = new Screen(BattleshipCanvas.menuStyle, BattleshipCanvas.playMenu);
      BattleshipCanvas.sendScoreScreen = new ScrollPanel(45, BattleshipCanvas.recordsScreen, BattleshipCanvas.offsetX, 3, true);
      BattleshipCanvas.sendingScreen = new ScrollPanel(46, BattleshipCanvas.recordsScreen, BattleshipCanvas.offsetX, 3, true);
      BattleshipCanvas.enteredScreen = new ScrollPanel(47, BattleshipCanvas.mainMenu, BattleshipCanvas.offsetX, 3, false);
      BattleshipCanvas.failedScreen = new ScrollPanel(48, BattleshipCanvas.mainMenu, BattleshipCanvas.offsetX, 3, false);
      BattleshipCanvas.soundScreen = new ScrollPanel(13, BattleshipCanvas.mainMenu, BattleshipCanvas.offsetX, 3, false);
      BattleshipCanvas.exitScreen = new ScrollPanel(43, BattleshipCanvas.mainMenu, BattleshipCanvas.offsetX, 3, false);
      BattleshipCanvas.leaveScreen = new ScrollPanel(43, BattleshipCanvas.playMenu, BattleshipCanvas.offsetX, 3, false);
      BattleshipCanvas.secondExitScreen = new ScrollPanel(43, BattleshipCanvas.exitScreen, BattleshipCanvas.offsetX, 3, false);
      BattleshipCanvas.aboutScreen = new ScrollPanel(40, BattleshipCanvas.mainMenu, BattleshipCanvas.offsetX, 3, true);
      BattleshipCanvas.gameBattleHelpScreen = new ScrollPanel(37, BattleshipCanvas.gameHelpMenu, BattleshipCanvas.offsetX, 3, true);
      BattleshipCanvas.gamePuzzleHelpScreen = new ScrollPanel(38, BattleshipCanvas.gameHelpMenu, BattleshipCanvas.offsetX, 3, true);
      BattleshipCanvas.gameControlsHelpScreen = new ScrollPanel(51, BattleshipCanvas.gameHelpMenu, BattleshipCanvas.offsetX, 3, true);
      BattleshipCanvas.battleHelpScreen = new ScrollPanel(37, BattleshipCanvas.helpMenu, BattleshipCanvas.offsetX, 3, true);
      BattleshipCanvas.puzzleHelpScreen = new ScrollPanel(38, BattleshipCanvas.helpMenu, BattleshipCanvas.offsetX, 3, true);
      BattleshipCanvas.controlsHelpScreen = new ScrollPanel(51, BattleshipCanvas.helpMenu, BattleshipCanvas.offsetX, 3, true);
      BattleshipCanvas.newGameScreen = new ScrollPanel(52, BattleshipCanvas.mainMenu, BattleshipCanvas.offsetX, 3, false);
      BattleshipCanvas.resetScreen = new ScrollPanel(44, BattleshipCanvas.optionsMenu, BattleshipCanvas.offsetX, 3, false);
      BattleshipCanvas.solutionScreen = new ScrollPanel(57, BattleshipCanvas.playMenu, BattleshipCanvas.offsetX, 3, false);
      BattleshipCanvas.restartScreen = new ScrollPanel(56, BattleshipCanvas.playMenu, BattleshipCanvas.offsetX, 3, false);
      // The name entry field is created once here and reused for every new record.
      BattleshipCanvas.textInput = new TextInputField(120, 160, 120, 2, 0, -1, 3, false);
    }
    else if (stage == 6) {
      BattleshipCanvas.languageMenu = new Screen(BattleshipCanvas.menuStyle, null);
      BattleshipCanvas.languageMenu.startIndex = 100;
      // One language item per text group, labelled 1000 plus its index, so the menu's
      // selectedIndex is the group index passed to loadLanguage.
      BattleshipCanvas.languageItems = new MenuItem[Renderer.groupCount()];
      for (int i = 0; i < Renderer.groupCount(); ++i) {
        BattleshipCanvas.languageItems[i] = new MenuItem(1000 + i, null);
        BattleshipCanvas.languageMenu.addItem(BattleshipCanvas.languageItems[i]);
      }
    }
    else if (stage == 7) {
      // continueItem, soundItem and vibrationItem are each added to two menus, so a change made in
      // one menu shows in the other.
      BattleshipCanvas.continueItem = new MenuItem(16, null);
      BattleshipCanvas.newGameItem = new MenuItem(17, null);
      BattleshipCanvas.optionsItem = new MenuItem(18, BattleshipCanvas.optionsMenu);
      BattleshipCanvas.gameOptionsItem = new MenuItem(18, BattleshipCanvas.gameOptionsMenu);
      BattleshipCanvas.helpItem = new MenuItem(27, BattleshipCanvas.helpMenu);
      BattleshipCanvas.gameHelpItem = new MenuItem(27, BattleshipCanvas.gameHelpMenu);
      BattleshipCanvas.resetItem = new MenuItem(33, BattleshipCanvas.resetScreen);
      BattleshipCanvas.recordsItem = new MenuItem(19, BattleshipCanvas.recordsMenu);
      BattleshipCanvas.aboutItem = new MenuItem(29, BattleshipCanvas.aboutScreen);
      BattleshipCanvas.solutionItem = new MenuItem(55, BattleshipCanvas.solutionScreen);
      BattleshipCanvas.restartItem = new MenuItem(54, BattleshipCanvas.restartScreen);
      BattleshipCanvas.battleItem = new MenuItem(21, null);
      BattleshipCanvas.onePlayerItem = new MenuItem(22, null);
      BattleshipCanvas.twoPlayersItem = new MenuItem(23, null);
      BattleshipCanvas.puzzleItem = new MenuItem(20, BattleshipCanvas.sizeMenu);
      BattleshipCanvas.playersMenu.addItem(BattleshipCanvas.onePlayerItem);
      BattleshipCanvas.playersMenu.addItem(BattleshipCanvas.twoPlayersItem);
      BattleshipCanvas.gameTypeMenu.addItem(BattleshipCanvas.battleItem);
      BattleshipCanvas.gameTypeMenu.addItem(BattleshipCanvas.puzzleItem);
      BattleshipCanvas.sizeOneItem = new MenuItem(BattleshipCanvas.labels[0], BattleshipCanvas.levelMenu);
      BattleshipCanvas.sizeTwoItem = new MenuItem(BattleshipCanvas.labels[1], BattleshipCanvas.levelMenu);
      BattleshipCanvas.sizeThreeItem = new MenuItem(BattleshipCanvas.labels[2], BattleshipCanvas.levelMenu);
      BattleshipCanvas.sizeMenu.addItem(BattleshipCanvas.sizeOneItem);
      BattleshipCanvas.sizeMenu.addItem(BattleshipCanvas.sizeTwoItem);
      BattleshipCanvas.sizeMenu.addItem(BattleshipCanvas.sizeThreeItem);
      BattleshipCanvas.levelOneItem = new MenuItem(24, null);
      BattleshipCanvas.levelTwoItem = new MenuItem(25, null);
      BattleshipCanvas.levelThreeItem = new MenuItem(26, null);
      BattleshipCanvas.levelMenu.addItem(BattleshipCanvas.levelOneItem);
      BattleshipCanvas.levelMenu.addItem(BattleshipCanvas.levelTwoItem);
      BattleshipCanvas.levelMenu.addItem(BattleshipCanvas.levelThreeItem);
      BattleshipCanvas.recordsOneItem = new MenuItem(BattleshipCanvas.labels[0], BattleshipCanvas.recordsScreen);
      BattleshipCanvas.recordsTwoItem = new MenuItem(BattleshipCanvas.labels[1], BattleshipCanvas.recordsScreen);
      BattleshipCanvas.recordsThreeItem = new MenuItem(BattleshipCanvas.labels[2], BattleshipCanvas.recordsScreen);
      BattleshipCanvas.recordsMenu.addItem(BattleshipCanvas.recordsOneItem);
      BattleshipCanvas.recordsMenu.addItem(BattleshipCanvas.recordsTwoItem);
      BattleshipCanvas.recordsMenu.addItem(BattleshipCanvas.recordsThreeItem);
      BattleshipCanvas.battleHelpItem = new MenuItem(21, BattleshipCanvas.battleHelpScreen);
      BattleshipCanvas.puzzleHelpItem = new MenuItem(20, BattleshipCanvas.puzzleHelpScreen);
      BattleshipCanvas.controlsHelpItem = new MenuItem(62, BattleshipCanvas.controlsHelpScreen);
      BattleshipCanvas.gameBattleHelpItem = new MenuItem(21, BattleshipCanvas.gameBattleHelpScreen);
      BattleshipCanvas.gamePuzzleHelpItem = new MenuItem(20, BattleshipCanvas.gamePuzzleHelpScreen);
      BattleshipCanvas.gameControlsHelpItem = new MenuItem(62, BattleshipCanvas.gameControlsHelpScreen);
      BattleshipCanvas.helpMenu.addItem(BattleshipCanvas.battleHelpItem);
      BattleshipCanvas.helpMenu.addItem(BattleshipCanvas.puzzleHelpItem);
      BattleshipCanvas.helpMenu.addItem(BattleshipCanvas.controlsHelpItem);
      BattleshipCanvas.gameHelpMenu.addItem(BattleshipCanvas.gameBattleHelpItem);
      BattleshipCanvas.gameHelpMenu.addItem(BattleshipCanvas.gamePuzzleHelpItem);
      BattleshipCanvas.gameHelpMenu.addItem(BattleshipCanvas.gameControlsHelpItem);
      BattleshipCanvas.logoItem = new MenuItem(61, null);
      BattleshipCanvas.exitItem = new MenuItem(30, BattleshipCanvas.exitScreen);
      // soundItem starts off and vibrationItem on; loadGame later restores only the vibration
      // setting.
      BattleshipCanvas.soundItem = new MenuItem(31, 35, 2);
      BattleshipCanvas.soundItem.selectedIndex = 0;
      BattleshipCanvas.vibrationItem = new MenuItem(32, 35, 2);
      BattleshipCanvas.vibrationItem.selectedIndex = 1;
      BattleshipCanvas.languageItem = new MenuItem(34, BattleshipCanvas.languageMenu);
      BattleshipCanvas.mainMenu.addItem(BattleshipCanvas.continueItem);
      BattleshipCanvas.mainMenu.addItem(BattleshipCanvas.newGameItem);
      BattleshipCanvas.mainMenu.addItem(BattleshipCanvas.optionsItem);
      BattleshipCanvas.mainMenu.addItem(BattleshipCanvas.recordsItem);
      BattleshipCanvas.mainMenu.addItem(BattleshipCanvas.helpItem);
      BattleshipCanvas.mainMenu.addItem(BattleshipCanvas.aboutItem);
      BattleshipCanvas.mainMenu.addItem(BattleshipCanvas.logoItem);
      BattleshipCanvas.mainMenu.addItem(BattleshipCanvas.exitItem);
      BattleshipCanvas.gameExitItem = new MenuItem(42, BattleshipCanvas.exitScreen);
      BattleshipCanvas.mainMenuItem = new MenuItem(41, BattleshipCanvas.mainMenu);
      BattleshipCanvas.playMenu.addItem(BattleshipCanvas.continueItem);
      BattleshipCanvas.playMenu.addItem(BattleshipCanvas.restartItem);
      BattleshipCanvas.playMenu.addItem(BattleshipCanvas.solutionItem);
      BattleshipCanvas.playMenu.addItem(BattleshipCanvas.gameOptionsItem);
      BattleshipCanvas.playMenu.addItem(BattleshipCanvas.gameHelpItem);
      BattleshipCanvas.playMenu.addItem(BattleshipCanvas.mainMenuItem);
      BattleshipCanvas.playMenu.addItem(BattleshipCanvas.gameExitItem);
      BattleshipCanvas.optionsMenu.addItem(BattleshipCanvas.soundItem);
      BattleshipCanvas.gameOptionsMenu.addItem(BattleshipCanvas.soundItem);
      BattleshipCanvas.optionsMenu.addItem(BattleshipCanvas.vibrationItem);
      BattleshipCanvas.gameOptionsMenu.addItem(BattleshipCanvas.vibrationItem);
      // The language item appears only when there is more than one text group to choose from.
      if (Renderer.groupCount() > 1) {
        BattleshipCanvas.optionsMenu.addItem(BattleshipCanvas.languageItem);
      }
      BattleshipCanvas.optionsMenu.addItem(BattleshipCanvas.resetItem);
    }
    else if (stage == 8) {
      // Records are set to placeholders first, so slots the load does not fill, or a store that
      // cannot be read, still show "--:--".
      resetRecords();
      loadGame(false);
    }
    else if (stage == 9) {
      // A saved language leads straight to the sound question, and so does a single text group;
      // only a first run with several groups starts at the language menu, whose parent is set to
      // the sound screen.
      Screen firstScreen = null;
      Screen parentScreen = null;
      if (BattleshipCanvas.selectedLanguage != -1) {
        firstScreen = BattleshipCanvas.soundScreen;
        parentScreen = BattleshipCanvas.mainMenu;
      }
      else if (Renderer.groupCount() > 1) {
        firstScreen = BattleshipCanvas.languageMenu;
        parentScreen = BattleshipCanvas.soundScreen;
      }
      else {
        firstScreen = BattleshipCanvas.soundScreen;
        parentScreen = BattleshipCanvas.mainMenu;
      }
      setScreen(firstScreen, parentScreen, 0);
    }
  }
  
  // A selectedIndex of 100 keeps the screen's current selection.
  public static void setScreen(final Screen currentScreen, final Screen parent, final int selectedIndex) {
    BattleshipCanvas.currentScreen = currentScreen;
    if (parent != null) {
      if (currentScreen == BattleshipCanvas.gameTypeMenu) {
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
  
  /**
   * Loads a text group; when skipLayout is false every menu and text panel is laid out again and
   * the board's intro texts rewrapped, so the new strings fit.
   */
  private static void loadLanguage(final int selectedLanguage, final boolean skipLayout) {
    Renderer.loadSection(BattleshipCanvas.midlet, selectedLanguage);
    BattleshipCanvas.selectedLanguage = selectedLanguage;
    if (skipLayout) {
      return;
    }
    BattleshipCanvas.languageMenu.reset();
    BattleshipCanvas.mainMenu.layout();
    BattleshipCanvas.playMenu.layout();
    BattleshipCanvas.optionsMenu.layout();
    BattleshipCanvas.gameOptionsMenu.layout();
    BattleshipCanvas.recordsScreen.layout();
    BattleshipCanvas.exitScreen.layout();
    BattleshipCanvas.leaveScreen.layout();
    BattleshipCanvas.aboutScreen.layout();
    BattleshipCanvas.secondExitScreen.layout();
    BattleshipCanvas.gameBattleHelpScreen.layout();
    BattleshipCanvas.gamePuzzleHelpScreen.layout();
    BattleshipCanvas.gameControlsHelpScreen.layout();
    BattleshipCanvas.battleHelpScreen.layout();
    BattleshipCanvas.puzzleHelpScreen.layout();
    BattleshipCanvas.controlsHelpScreen.layout();
    BattleshipCanvas.newGameScreen.layout();
    BattleshipCanvas.newGameScreen.layout();
    BattleshipCanvas.soundScreen.layout();
    BattleshipCanvas.failedScreen.layout();
    BattleshipCanvas.sendScoreScreen.layout();
    BattleshipCanvas.enteredScreen.layout();
    BattleshipCanvas.sendingScreen.layout();
    GameBoard.wrapIntroTexts();
  }
  
  /**
   * Prepares the splash images shown while the intro loads.
   */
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
  
  /**
   * Formats whole seconds as minutes and two-digit seconds, so 125 gives "2:05" and 60 gives
   * "1:00". The shared buffer is cleared before each use.
   */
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
  
  /**
   * Same as formatClock but with a dot, so 125 gives "2.05"; this form goes into submitted scores.
   */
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
  
  /**
   * Empties all nine record slots: zero time, placeholder text forms and no name.
   */
  private static void resetRecords() {
    for (int i = 0; i < 3; ++i) {
      for (int j = 0; j < 3; ++j) {
        BattleshipCanvas.recordTimes[i][j] = 0;
        BattleshipCanvas.recordClocks[i][j] = "--:--";
        BattleshipCanvas.recordSeconds[i][j] = "--.--";
        BattleshipCanvas.playerNames[i][j] = "";
      }
    }
  }
  
  /**
   * Draws the 240 by 320 screen: the splash during loading, otherwise the logo panel or current
   * menu in menu mode or the board in game mode, then the name entry box and the countdown clock
   * on top.
   */
  public final void paint(final Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    if (this.splashActive || this.introPlaying) {
      if (BattleshipCanvas.splash != null) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        // Stages 2 and 3 show the same pair of frames; stage 0 draws frame 0 at the origin without
        // centring.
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
            // The logo sits in the middle of a frame 12 pixels taller than itself, with corner
            // sprites at the four corners and edge tiles repeated between them.
            final int frameHeight = this.logo.getHeight() + 12;
            final int frameTop = (320 - this.logo.getHeight()) / 2 - 6;
            graphics.fillRect(13, frameTop + 3, 214, frameHeight - 6);
            graphics.drawImage(GameBoard.sprites.images[14], 7, frameTop - 3, 0);
            graphics.drawImage(GameBoard.sprites.images[15], 7, frameTop + frameHeight + 3, 36);
            graphics.drawImage(GameBoard.sprites.images[16], 233, frameTop - 3, 24);
            graphics.drawImage(GameBoard.sprites.images[13], 233, frameTop + frameHeight + 3, 40);
            final short cornerWidth = GameBoard.sprites.imageWidths[14];
            final short edgeWidth = GameBoard.sprites.imageWidths[10];
            // Enough tiles to cover the span between corners: with corner width 10 and tile width
            // 8, (220 - 20 + 6) / 8 + 1 gives 26 tiles.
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
          // The title sprite is drawn on every menu except the in-game menu, which is drawn over
          // the paused board instead.
          if (BattleshipCanvas.currentScreen != BattleshipCanvas.playMenu) {
            graphics.drawImage(GameBoard.sprites.images[2], (240 - GameBoard.sprites.imageWidths[2]) / 2, BattleshipCanvas.titleY, 20);
          }
          if (BattleshipCanvas.currentScreen == BattleshipCanvas.playMenu || BattleshipCanvas.currentScreen == BattleshipCanvas.gameOptionsMenu) {
            BattleshipCanvas.battle.paint(graphics, false);
            BattleshipCanvas.currentScreen.paint(graphics, 120, BattleshipCanvas.scrollY);
          }
          else if (BattleshipCanvas.currentScreen == BattleshipCanvas.recordsScreen) {
            this.drawSlotDetail(this.selectedSlot, graphics);
          }
          else {
            graphics.setClip(0, 0, 240, 320);
            BattleshipCanvas.currentScreen.paint(graphics, 120, BattleshipCanvas.scrollY);
            if (BattleshipCanvas.currentScreen == BattleshipCanvas.sendingScreen) {
              Renderer.drawLineText(46, 0, this.pressedDots, 120, BattleshipCanvas.scrollY, 0, 0, graphics, 1);
            }
            if (BattleshipCanvas.currentScreen == BattleshipCanvas.sendScoreScreen) {
              GameBoard.paintFooter(graphics, 15, -1, -1);
            }
          }
        }
      }
      else {
        BattleshipCanvas.battle.paint(graphics, true);
      }
      // The name entry box is drawn over whatever the mode painted.
      if (inputMode) {
        GameBoard.paintBackground(graphics);
        BattleshipCanvas.textInput.paint(graphics);
      }
    }
    if (!this.splashActive && timedMode) {
      // The cast applies before the division, so 60000 ms becomes 60 s and shows as "1:00".
      final String clock = formatClock((int)BattleshipCanvas.timeLeftMs / 1000);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(16777215);
      Renderer.drawText(clock, 120, 320 - (Renderer.heightOf(17) + GameBoard.sprites.getHeight(15, 0)) / 2, 0, -1, graphics, 1);
    }
  }
  
  /**
   * Uses the background image when one is set, otherwise fills the screen with a plain colour.
   */
  private static void drawBackground(final Graphics graphics) {
    if (BattleshipCanvas.background != null) {
      graphics.drawImage(BattleshipCanvas.background, 0, 0, 20);
    }
    else {
      graphics.setColor(15716013);
      graphics.fillRect(0, 0, 240, 320);
    }
  }
  
  /**
   * Draws a framed panel from menuY and returns its height; the tall form is 210 pixels, cut to
   * fit above the screen bottom less one lineHeight, while the short form is 135 pixels and draws
   * the given lines first.
   */
  private static int drawMenuFrame(final String[] lines, final int x, final int y, final boolean fullHeight, final Graphics graphics) {
    int height;
    if (fullHeight) {
      final int top = BattleshipCanvas.menuY;
      final int lineHeight = BattleshipCanvas.lineHeight;
      height = 210;
      // With menuY 65 and lineHeight 31 the limit is 224, so 210 stays; a lineHeight of 50 would
      // cut it to 205.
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
  
  /**
   * Draws one records slot: the slot label, then each of the three levels with its time and, when
   * set, the player name in front.
   */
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
        s = new StringBuffer().append(BattleshipCanvas.playerNames[slot][i]).append("  ").append(BattleshipCanvas.recordClocks[slot][i]).toString();
      }
      else {
        s = BattleshipCanvas.recordClocks[slot][i];
      }
      Renderer.drawText(s, 120, rowY, 0, BattleshipCanvas.offsetY, graphics, 1);
      rowY += 2 * lineSpacing;
    }
    // hasRecords is set when any of the nine slots holds a time; the break only leaves the inner
    // loop, which does not change the result.
    this.hasRecords = false;
    for (int j = 0; j < 3; ++j) {
      for (int k = 0; k < 3; ++k) {
        if (BattleshipCanvas.recordTimes[j][k] != 0) {
          this.hasRecords = true;
          break;
        }
      }
    }
    GameBoard.paintFooter(graphics, -1, -1, 13);
    // The send prompt in the footer is shown only when a time exists and the game is not in timed
    // mode.
    if (this.hasRecords && !timedMode) {
      GameBoard.paintFooter(graphics, 16, -1, -1);
    }
  }
  
  // Maps a raw key code to a key flag; only soft keys are mapped while a name is typed.
  private static int mapKeyCode(final int keyCode) {
    // Codes are compared by absolute value, so negative and positive forms give the same flag;
    // each flag is one bit, and 256 and 1024 act as confirm while 2048 acts as back in
    // handlePress.
    if (Math.abs(keyCode) == 6) {
      return 1024;
    }
    if (Math.abs(keyCode) == 7) {
      return 2048;
    }
    if (Math.abs(keyCode) == 8) {
      return 4096;
    }
    if (!inputMode) {
      // The digit keys 2, 8, 4, 6 and 5 (codes 50, 56, 52, 54, 53) share flags with the codes
      // whose absolute value is 1 to 5; the other digits 1, 3, 7, 9 and 0 get their own flags.
      if (Math.abs(keyCode) == 5 || Math.abs(keyCode) == 53) {
        return 256;
      }
      if (Math.abs(keyCode) == 1 || Math.abs(keyCode) == 50) {
        return 1;
      }
      if (Math.abs(keyCode) == 2 || Math.abs(keyCode) == 56) {
        return 2;
      }
      if (Math.abs(keyCode) == 3 || Math.abs(keyCode) == 52) {
        return 4;
      }
      if (Math.abs(keyCode) == 4 || Math.abs(keyCode) == 54) {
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
  
  /**
   * Builds one submitter per saved time, each linked to the one built before it, and runs the last
   * one on a new thread; the reply is delivered to setServerReply.
   */
  private void submitScore() {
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
        if (BattleshipCanvas.recordTimes[i][j] != 0) {
          final String seconds = BattleshipCanvas.recordSeconds[i][j];
          final String name = BattleshipCanvas.playerNames[i][j];
          // The request text joins the player's name with the seconds form of the time.
          this.sender = new ScoreSubmitter(new StringBuffer().append("MAXX/R/").append(name).append("/Battleships").append(levelSuffix).append(slotSuffix).append(seconds).toString(), this.sender);
        }
      }
    }
    (this.submitThread = new Thread(this.sender)).start();
  }
  
  /**
   * Called from the submit thread; it only stores the reply, and tick shows the result on the loop
   * thread.
   */
  public final synchronized void setServerReply(final String serverReply) {
    this.serverReply = serverReply;
    this.replyReceived = true;
  }
  
  /**
   * Writes, in order, language, vibration, both intro flags, nine pairs of time and name,
   * gameRunning, and a flag followed by the board when it can be continued outside timed mode;
   * loadGame must read the same order.
   */
  public static void saveGame() {
    RecordStore open = null;
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
    try {
      dataOutputStream.writeInt(BattleshipCanvas.selectedLanguage);
      dataOutputStream.writeInt(BattleshipCanvas.vibrationItem.selectedIndex);
      dataOutputStream.writeBoolean(battleIntroSeen);
      dataOutputStream.writeBoolean(puzzleIntroSeen);
      for (int i = 0; i < BattleshipCanvas.recordTimes.length; ++i) {
        for (int j = 0; j < BattleshipCanvas.recordTimes[i].length; ++j) {
          dataOutputStream.writeInt(BattleshipCanvas.recordTimes[i][j]);
          dataOutputStream.writeUTF(BattleshipCanvas.playerNames[i][j]);
        }
      }
      dataOutputStream.writeBoolean(gameRunning);
      // The board is stored only when the game can be continued and is not timed, so a timed game
      // never resumes after a restart.
      if (gameRunning && GameBoard.canContinue() && !timedMode) {
        dataOutputStream.writeBoolean(true);
        BattleshipCanvas.battle.save(dataOutputStream);
      }
      else {
        dataOutputStream.writeBoolean(false);
      }
      open = RecordStore.openRecordStore("Statki", true);
      // Deletes the record with the highest ID before adding the new one, so the store keeps a
      // single settings record.
      if (open.getNumRecords() != 0) {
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
  
  /**
   * Reads the record written by saveGame; with levelOnly set it stops after the language, which is
   * all loadStage 1 needs before the menus exist.
   */
  private static void loadGame(final boolean levelOnly) {
    RecordStore open = null;
    try {
      open = RecordStore.openRecordStore("Statki", true);
      if (open == null || open.getNumRecords() <= 0) {
        open.closeRecordStore();
      }
      else {
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(open.getRecord(open.getNextRecordID() - 1));
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        BattleshipCanvas.selectedLanguage = dataInputStream.readInt();
        if (levelOnly) {
          dataInputStream.close();
          byteArrayInputStream.close();
          open.closeRecordStore();
        }
        else {
          BattleshipCanvas.vibrationItem.selectedIndex = dataInputStream.readInt();
          battleIntroSeen = dataInputStream.readBoolean();
          puzzleIntroSeen = dataInputStream.readBoolean();
          for (int i = 0; i < BattleshipCanvas.recordTimes.length; ++i) {
            for (int j = 0; j < BattleshipCanvas.recordTimes[i].length; ++j) {
              // Times are read as seconds and both text forms are rebuilt from them; the names
              // follow each time in the stream.
              BattleshipCanvas.recordTimes[i][j] = dataInputStream.readInt();
              BattleshipCanvas.recordClocks[i][j] = formatClock(BattleshipCanvas.recordTimes[i][j]);
              BattleshipCanvas.recordSeconds[i][j] = formatSeconds(BattleshipCanvas.recordTimes[i][j]);
              BattleshipCanvas.playerNames[i][j] = dataInputStream.readUTF();
            }
          }
          gameRunning = dataInputStream.readBoolean();
          // A board is read only when the flag written after gameRunning is true, and it is loaded
          // into the board made in loadStage 2.
          if (dataInputStream.readBoolean()) {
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
  
  /**
   * Returns a value from min to max, both included: randomRange(1, 6) gives 1 plus a remainder of
   * 0 to 5.
   */
  public static int randomRange(final int min, final int max) {
    return min + Math.abs(BattleshipCanvas.random.nextInt()) % (1 + max - min);
  }
  
  /**
   * Stops any playing track first, then, only when sound is on, plays the resource named by the
   * track number with a ".mid" suffix, looping 127 times or playing once; media errors are
   * ignored.
   */
  public static void playMusic(final int track, final boolean loop) {
    try {
      stopMusic();
      if (BattleshipCanvas.soundItem.selectedIndex == 0) {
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
  
  /**
   * Stops, frees and closes the current player and clears the reference, so the next playMusic
   * starts from a fresh player.
   */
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
  
  /**
   * Vibrates only when the vibration option is on; errors from the display are ignored.
   */
  public static void vibrate(final int duration) {
    if (BattleshipCanvas.vibrationItem.selectedIndex > 0) {
      try {
        BattleshipCanvas.midlet.display.vibrate(duration);
      }
      catch (Exception ex) {}
    }
  }
  
  static {
    // Defaults before any instance exists: no language chosen, no name entry, no game running, and
    // a countdown of 60000 ms that counts down only in timed mode.
    BattleshipCanvas.menuY = 65;
    BattleshipCanvas.titleY = 0;
    BattleshipCanvas.lineHeight = 0;
    BattleshipCanvas.scrollY = 0;
    labels = new String[3];
    BattleshipCanvas.labels[0] = "";
    BattleshipCanvas.labels[1] = "";
    BattleshipCanvas.labels[2] = "";
    menuStyle = 1;
    pendingCode = 0;
    gameState = 0;
    // Record arrays are sized 3 by 3 here; resetRecords and drawSlotDetail use those same bounds.
    recordTimes = new int[3][3];
    recordSeconds = new String[3][3];
    recordClocks = new String[3][3];
    playerNames = new String[3][3];
    BattleshipCanvas.textBuffer = new StringBuffer();
    BattleshipCanvas.selectedLanguage = -1;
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
