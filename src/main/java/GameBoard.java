/*
 * Runs one grid game in two modes: battle (gameMode 0), where each side places the ships of
 * shipLengths without touching and then fires at the other side's layer, and puzzle, where a
 * resource layout puts the answer in layer 0 and the player marks layer 1 against row and column
 * counts. After startGame or load, the host sends input to onKey and onKeyReleased, time to update
 * (key repeat, auto-save, shot animation, the phone's moves) and draws with paint. Cells, hints,
 * turn, phase, players and animation fields are static, so one board is live at a time. save and
 * load share one fixed field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameBoard
{
    /**
     * Top edge shared with the canvas menu; the legend overlay is laid out from it.
     */
    public static final int boardTop = BattleshipCanvas.menuY;
    /**
     * Shared sprite sheet loaded in the constructor; every paint helper draws through it, so the
     * static painters need a GameBoard to have been built first.
     */
    public static SpriteSheet sprites;

    /**
     * Fleet lengths by slot: slot i of each fleet holds a ship of shipLengths[i], so one 4, two
     * 3s, three 2s and four 1s, twenty cells in all. shipIndex and the legend counts rely on this
     * order.
     */
    public static final int[] shipLengths = { 4, 3, 3, 2, 2, 2, 1, 1, 1, 1 };

    /**
     * Key repeat timing in ms: the first repeat comes after firstRepeatMs held, then one every
     * autoRepeatMs; autoSaveMs is the period of the saveGame calls made from update.
     */
    private static final int firstRepeatMs = 250;
    private static final int autoRepeatMs = 100;
    private static final int autoSaveMs = 30000;

    /**
     * Slot in shipLengths of the ship now being placed; placement moves it to the next empty fleet
     * slot.
     */
    private int shipIndex;
    /**
     * 0 selects battle rules; any other value runs the puzzle path, for which startGame sets phase
     * 3.
     */
    private int gameMode;
    /**
     * Number of human players; with 1, side 1 is played by update through placePhoneFleet and
     * chooseShot.
     */
    private static int players;
    /**
     * Side to move, 0 or 1; in battle it indexes both cells and fleets, and the opponent is the
     * other value.
     */
    private static int turn;
    public int boardIndex;
    /**
     * Puzzle difficulty 0 to 2; together with boardIndex it picks the entry of the record tables.
     */
    public int puzzleLevel;

    /**
     * Battle stage: 0 placing ships, 1 aiming at the opponent's layer, 2 viewing one's own layer;
     * puzzle games use 3.
     */
    private static int phase;
    /**
     * Set once a fleet is fully sunk; update turns it into gameWon only when the shot animation
     * ends, so the last shot is still shown.
     */
    private boolean roundOver;
    /**
     * Set by checkFinish when this solve filled an empty record or beat it, and passed on to
     * startSession.
     */
    private boolean newRecord;
    private boolean gameWon;
    /**
     * Set by revealAll; stops the clock and limits input to leaving the game.
     */
    private boolean revealed;
    /**
     * While true, a panel hides the boards between the two human players until a confirm key is
     * pressed.
     */
    private boolean handOver;
    private boolean legendShown;
    public boolean firstPageShown;
    public boolean secondPageShown;

    /**
     * Milliseconds since the game started, advanced on every update call even on intro pages; it
     * drives the animated overlay on flagged cells in paintCell.
     */
    public static int elapsed;
    /**
     * Active play time in ms; frozen on intro pages, while animating, on hand-over and after a win
     * or reveal.
     */
    private int playTime;
    private String timeText;

    /**
     * Countdown in ms to the next auto-save.
     */
    private int timer;
    private static int delay;
    /**
     * Cursor key being auto-repeated by update, or -1 for none.
     */
    private int heldKey;
    /**
     * Milliseconds the held key has been down since its last repeat; leftovers carry over so
     * repeats keep an even pace.
     */
    private int holdTime;
    private boolean repeating;

    /**
     * One shot animation at a time: which cell, whether it hit, and how far it has run in ms.
     * While animating is true handleKey ignores all input.
     */
    private static boolean animating;
    private static int animTime;
    private static int animX;
    private static int animY;
    private static boolean animHit;

    /**
     * Pixel position of cell (0,0); cells are 20 px squares, so cell (x,y) is drawn at originX +
     * 20x, originY + 20y.
     */
    public static int originX;
    public static int originY;
    /**
     * Added to originY by setSize and used as the background's y; set to 0 in the constructor.
     */
    private static int offsetY;

    /**
     * Cursor cell; during placement it is the top or left end of the ship being placed.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Orientation of the ship being placed; flipped by one key in moveCursor.
     */
    private boolean vertical;

    // two layers of cells, indexed [layer][column][row]
    private static byte[][][] cells;
    /**
     * Puzzle counts of ship cells per row and per column, taken from the answer layer by
     * computeHints.
     */
    private static byte[] rowHints;
    private static byte[] colHints;
    /**
     * Puzzle cells flagged by markNeighbors as breaking a rule; checkFinish needs every one of
     * them false.
     */
    private static boolean[][] marked;
    /**
     * Puzzle cells given by the layout; the player cannot change them and they are framed when
     * drawn.
     */
    private static boolean[][] shownCells;

    /**
     * Battle fleets indexed [side][slot]; slots fill during placement, and findShip, hasUnsunk and
     * the legend's count after placement assume every slot is filled.
     */
    private Ship[][] fleets;

    /**
     * Cells the phone has not yet shot at, kept as parallel coordinate arrays of which only the
     * first untriedCount entries are live; entries are removed by swapping in the last live one.
     */
    private byte[] untriedX;
    private byte[] untriedY;
    private int untriedCount;

    /**
     * Two intro pages shown before play; firstPageShown and secondPageShown tell which one is up.
     */
    private ScrollPanel firstPage;
    private ScrollPanel secondPage;

    public ImageBank imageBank;
    /**
     * Height of the board as matched in setSize; the puzzle legend picks its ship counts by it.
     */
    public int boardSize = 6;

    /**
     * In puzzle mode the first confirm after a win switches from the solved board to a summary
     * panel.
     */
    public boolean summaryShown = false;
    public int sizeIndex = 0;
    /**
     * Used by moveCursor to thin out auto-repeats; both are cleared when a key is released.
     */
    public int lastKey = 0;
    public int repeatCount = 0;

    /**
     * Wraps the intro texts and loads sprites and images; since sprites is static, the newest
     * GameBoard's sheet is the one every instance draws with.
     */
    public GameBoard()
    {
        wrapIntroTexts();
        sprites = new SpriteSheet(BattleshipCanvas.midlet, "gfx.ani", "gfx.bgs", null, true, 240, 320);
        imageBank = new ImageBank(BattleshipCanvas.midlet, "e", null);
        offsetY = 0;
    }

    /**
     * Counts answer-layer cells above 0 along each column, then each row. Example: a column whose
     * answer reads 0,1,1,0,0,1 gets hint 3. Both hint arrays must already match the board's width
     * and height.
     */
    private static void computeHints()
    {
        for (int x = 0; x < cells[0].length; x++)
        {
            int count = 0;
            for (int y = 0; y < cells[0][0].length; y++)
            {
                if (cells[0][x][y] > 0) count++;
            }
            colHints[x] = (byte) count;
        }

        for (int y = 0; y < cells[0][0].length; y++)
        {
            int count = 0;
            for (int x = 0; x < cells[0].length; x++)
            {
                if (cells[0][x][y] > 0) count++;
            }
            rowHints[y] = (byte) count;
        }
    }

    /**
     * The resource holds one count byte, then that many layouts of w*h bytes stored row by row.
     * Values: 1 hidden water, 2 hidden ship, -1 given water, -2 given ship; layer 0 gets the
     * answer and layer 1 the starting view, which is 2 only for a given ship and 1 otherwise. Any
     * other byte leaves the cell at 0 in both layers.
     */
    private void loadLayout(String path, int w, int h)
    {
        InputStream is = BattleshipCanvas.midlet.getClass().getResourceAsStream(path);

        try
        {
            DataInputStream dis = new DataInputStream(is);
            int variations = dis.readByte();
            // Picks a layout index from 0 to variations-1 and skips that many whole layouts; on an
            // 8 by 8 board index 2 skips 128 bytes.
            int offset = w * h * BattleshipCanvas.randomRange(0, variations - 1);
            // readFully into a throwaway buffer skips exactly offset bytes, or throws if the
            // resource is shorter.
            dis.readFully(new byte[offset]);

            for (int y = 0; y < h; y++)
            {
                for (int x = 0; x < w; x++)
                {
                    byte val = dis.readByte();
                    if (val == 1)
                    {
                        cells[0][x][y] = 0;
                        cells[1][x][y] = 1;
                        shownCells[x][y] = false;
                    }
                    else if (val == 2)
                    {
                        cells[0][x][y] = 1;
                        cells[1][x][y] = 1;
                        shownCells[x][y] = false;
                    }
                    else if (val == -1)
                    {
                        cells[0][x][y] = 0;
                        cells[1][x][y] = 1;
                        shownCells[x][y] = true;
                    }
                    else if (val == -2)
                    {
                        cells[0][x][y] = 1;
                        cells[1][x][y] = 2;
                        shownCells[x][y] = true;
                    }
                }
            }

            dis.close();
            // Hints are computed only after the whole layout is read; a read error skips this step
            // and leaves every hint at 0.
            computeHints();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Centres the grid in the 240 px width: an 8 wide board gives (240 - 160) / 2 = 40. The top
     * edge is fixed for heights 6, 8 and 10; other heights keep the previous originY and boardSize
     * before offsetY is added.
     */
    private void setSize(int w, int h)
    {
        originX = (240 - w * 20) / 2;

        if (h == 6)
        {
            originY = 74;
            boardSize = 6;
        }
        else if (h == 8)
        {
            originY = 54;
            boardSize = 8;
        }
        else if (h == 10)
        {
            originY = 34;
            boardSize = 10;
        }

        originY += offsetY;
    }

    /**
     * Drops the board arrays and intro pages; static values such as turn and phase keep their
     * contents until startGame or load sets them again.
     */
    public final void reset()
    {
        cells = null;
        marked = null;
        shownCells = null;
        fleets = null;
        colHints = null;
        rowHints = null;
        untriedX = null;
        untriedY = null;
        untriedCount = 0;
        firstPage = null;
        secondPage = null;
    }

    /**
     * Clears per-game flags, the shot animation, key repeat and cursor, and restarts the auto-save
     * countdown. playTime, newRecord, legendShown and summaryShown are not touched here; callers
     * set those themselves.
     */
    private void resetState()
    {
        roundOver = false;
        gameWon = false;
        revealed = false;
        handOver = false;
        firstPageShown = false;
        secondPageShown = false;

        animating = false;
        animTime = 0;
        animX = 0;
        animY = 0;
        animHit = false;

        timer = autoSaveMs;
        elapsed = 0;
        delay = 0;
        heldKey = 0;
        holdTime = 0;
        repeating = false;

        cursorX = 0;
        cursorY = 0;
        vertical = false;
    }

    /**
     * Order matters: resetState and setSize come first, then the cell layers, then the mode's own
     * arrays, because loadLayout writes into cells, shownCells and the hint arrays.
     */
    public final void startGame(int mode, int players_, int puzzleLevel_, int boardIndex_, int width, int height, boolean showIntro)
    {
        summaryShown = false;
        legendShown = false;
        gameMode = mode;
        players = players_;
        boardIndex = boardIndex_;
        puzzleLevel = puzzleLevel_;
        turn = 0;
        shipIndex = 0;

        resetState();
        playTime = 0;
        setSize(width, height);

        // Battle starts in placement; puzzle games sit in phase 3.
        phase = (mode != 0) ? 3 : 0;
        cells = new byte[2][width][height];

        if (mode == 0)
        {
            fleets = new Ship[2][shipLengths.length];

            if (players_ == 1)
            {
                // The phone's shot list starts with every cell, column by column; a 10 by 10 board
                // gives 100 entries, which still fits the signed byte that save writes for
                // untriedCount.
                untriedX = new byte[width * height];
                untriedY = new byte[width * height];
                untriedCount = width * height;

                int index = 0;

                for (int x = 0; x < width; x++)
                {
                    for (int y = 0; y < height; y++)
                    {
                        untriedX[index] = (byte) x;
                        untriedY[index] = (byte) y;
                        index++;
                    }
                }
            }
            else
            {
                // Two human players start behind the hand-over panel, so player 0 places unseen.
                handOver = true;
            }

            if (showIntro)
            {
                firstPage = new ScrollPanel(4, null, BattleshipCanvas.offsetX, 3, true);
                secondPage = new ScrollPanel(5, null, BattleshipCanvas.offsetX, 3, true);
                firstPageShown = true;
                secondPageShown = false;
            }
            else
            {
                firstPage = null;
                secondPage = null;
                firstPageShown = false;
                secondPageShown = false;
            }
        }
        else
        {
            colHints = new byte[width];
            rowHints = new byte[height];
            marked = new boolean[width][height];
            shownCells = new boolean[width][height];

            // Only levels 0 to 2 with widths 6, 8 or 10 load a layout; any other combination
            // leaves the answer layer empty.
            if (puzzleLevel == 0 && width == 6) loadLayout("e6x6", width, height);
            if (puzzleLevel == 0 && width == 8) loadLayout("e8x8", width, height);
            if (puzzleLevel == 0 && width == 10) loadLayout("e10x10", width, height);
            if (puzzleLevel == 1 && width == 6) loadLayout("m6x6", width, height);
            if (puzzleLevel == 1 && width == 8) loadLayout("m8x8", width, height);
            if (puzzleLevel == 1 && width == 10) loadLayout("m10x10", width, height);
            if (puzzleLevel == 2 && width == 6) loadLayout("h6x6", width, height);
            if (puzzleLevel == 2 && width == 8) loadLayout("h8x8", width, height);
            if (puzzleLevel == 2 && width == 10) loadLayout("h10x10", width, height);

            if (width == 6) sizeIndex = 0;
            if (width == 8) sizeIndex = 1;
            if (width == 10) sizeIndex = 2;

            if (showIntro)
            {
                firstPage = new ScrollPanel(0, null, BattleshipCanvas.offsetX, 3, true);
                secondPage = new ScrollPanel(1, null, BattleshipCanvas.offsetX, 3, true);
                firstPageShown = true;
                secondPageShown = false;
            }
            else
            {
                firstPage = null;
                secondPage = null;
                firstPageShown = false;
                secondPageShown = false;
            }
        }

        startMusic();
    }

    /**
     * Prepares the text lines used by the intro pages and result screens at the 240 px screen
     * width; the constructor runs it before any ScrollPanel is made.
     */
    public static void wrapIntroTexts()
    {
        Renderer.wrapLine(2, 240, true);
        Renderer.wrapLine(0, 240, true);
        Renderer.wrapLine(1, 240, true);
        Renderer.wrapLine(4, 240, true);
        Renderer.wrapLine(5, 240, true);
    }

    public static void startMusic()
    {
        BattleshipCanvas.playMusic(0, true);
    }

    public static boolean canContinue()
    {
        return true;
    }

    /**
     * Writes header bytes, then both cell layers column by column, then each optional array behind
     * a presence flag, then the fleets slot by slot, then the phone's untried cells. load reads in
     * exactly this order, so any change here needs the same change there. Errors are swallowed, so
     * a failure can leave a partial record.
     */
    public final void save(DataOutputStream dos)
    {
        try
        {
            dos.writeByte(shipIndex);
            dos.writeByte(gameMode);
            dos.writeByte(players);
            dos.writeByte(turn);
            dos.writeByte(boardIndex);
            // Width and height come from the layer arrays, so the record carries the dimensions
            // load needs to rebuild them.
            dos.writeByte(cells[0].length);
            dos.writeByte(cells[0][0].length);
            dos.writeByte(puzzleLevel);
            dos.writeByte(phase);
            // playTime is the only 4-byte field; every writeByte limits its value to -128..127.
            dos.writeInt(playTime);

            for (int i = 0; i < cells.length; i++)
            {
                for (int j = 0; j < cells[i].length; j++)
                {
                    for (int k = 0; k < cells[i][j].length; k++)
                    {
                        dos.writeByte(cells[i][j][k]);
                    }
                }
            }

            if (marked != null)
            {
                dos.writeBoolean(true);

                for (int j = 0; j < marked.length; j++)
                {
                    for (int k = 0; k < marked[j].length; k++)
                    {
                        dos.writeBoolean(marked[j][k]);
                    }
                }
            }
            else
            {
                dos.writeBoolean(false);
            }

            if (shownCells != null)
            {
                dos.writeBoolean(true);

                for (int j = 0; j < shownCells.length; j++)
                {
                    for (int k = 0; k < shownCells[j].length; k++)
                    {
                        dos.writeBoolean(shownCells[j][k]);
                    }
                }
            }
            else
            {
                dos.writeBoolean(false);
            }

            // Only a flag is stored for the hints, since load rebuilds them from the answer layer.
            dos.writeBoolean(colHints != null);

            if (fleets != null)
            {
                dos.writeBoolean(true);

                for (int i = 0; i < fleets.length; i++)
                {
                    for (int j = 0; j < fleets[i].length; j++)
                    {
                        // Each slot carries a flag, so a partly placed fleet round-trips with its
                        // gaps.
                        dos.writeBoolean(fleets[i][j] != null);

                        if (fleets[i][j] != null)
                        {
                            fleets[i][j].save(dos);
                        }
                    }
                }
            }
            else
            {
                dos.writeBoolean(false);
            }

            // untriedCount is 0 in two-player and puzzle games, so no coordinates follow.
            dos.writeByte(untriedCount);

            for (int i = 0; i < untriedCount; i++)
            {
                dos.writeByte(untriedX[i]);
                dos.writeByte(untriedY[i]);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Mirrors save. setSize runs before the arrays are built so originX and originY match the
     * saved board, and timeText is rebuilt from playTime. A failed read keeps whatever was read so
     * far.
     */
    public final void load(DataInputStream dis)
    {
        resetState();

        try
        {
            shipIndex = dis.readByte();
            gameMode = dis.readByte();
            players = dis.readByte();
            turn = dis.readByte();
            boardIndex = dis.readByte();

            byte size0 = dis.readByte();
            byte size1 = dis.readByte();
            setSize(size0, size1);

            puzzleLevel = dis.readByte();
            phase = dis.readByte();
            playTime = dis.readInt();
            timeText = BattleshipCanvas.formatClock(playTime / 1000);
            cells = new byte[2][size0][size1];

            for (int i = 0; i < cells.length; i++)
            {
                for (int j = 0; j < cells[i].length; j++)
                {
                    for (int k = 0; k < cells[i][j].length; k++)
                    {
                        cells[i][j][k] = dis.readByte();
                    }
                }
            }

            boolean hasMarked = dis.readBoolean();

            if (hasMarked)
            {
                marked = new boolean[size0][size1];

                for (int j = 0; j < marked.length; j++)
                {
                    for (int k = 0; k < marked[j].length; k++)
                    {
                        marked[j][k] = dis.readBoolean();
                    }
                }
            }
            else
            {
                marked = null;
            }

            boolean hasMask = dis.readBoolean();

            if (hasMask)
            {
                shownCells = new boolean[size0][size1];

                for (int j = 0; j < shownCells.length; j++)
                {
                    for (int k = 0; k < shownCells[j].length; k++)
                    {
                        shownCells[j][k] = dis.readBoolean();
                    }
                }
            }
            else
            {
                shownCells = null;
            }

            if (dis.readBoolean())
            {
                colHints = new byte[size0];
                rowHints = new byte[size1];
                // Hints come from the answer layer just loaded, so the layers must be read before
                // this point.
                computeHints();
            }

            if (dis.readBoolean())
            {
                fleets = new Ship[2][shipLengths.length];

                for (int i = 0; i < fleets.length; i++)
                {
                    for (int j = 0; j < fleets[i].length; j++)
                    {
                        if (dis.readBoolean())
                        {
                            fleets[i][j] = new Ship(dis);
                        }
                    }
                }
            }
            else
            {
                fleets = null;
            }

            // The untried arrays are sized to the saved count rather than the full board, which
            // suffices because the list only ever shrinks.
            untriedCount = dis.readByte();

            // With a count of 0 the arrays are not rebuilt; nothing reads past untriedCount.
            if (untriedCount > 0)
            {
                untriedX = new byte[untriedCount];
                untriedY = new byte[untriedCount];

                for (int i = 0; i < untriedCount; i++)
                {
                    untriedX[i] = dis.readByte();
                    untriedY[i] = dis.readByte();
                }
            }
        }
        catch (Exception e)
        {
        }

        // The hand-over flag is not saved; a restored two-player battle always resumes behind the
        // panel.
        if (gameMode == 0 && players == 2)
        {
            handOver = true;
        }
    }

    /**
     * Duration in ms at 100 ms per frame: a hit plays sprite 11's frames, a miss plays sprite 1's
     * frames plus 500 ms, so a 6-frame miss lasts 1100 ms. update ends the animation once animTime
     * exceeds this.
     */
    private static int animationLength()
    {
        if (animHit) return 100 * sprites.getFrameCount(11);
        else return 100 * (sprites.getFrameCount(1) + 5);
    }

    /**
     * True only for the cell of a running shot animation.
     */
    public static boolean isHighlighted(int x, int y)
    {
        if (animating && x == animX && y == animY) return true;
        return false;
    }

    /**
     * True when a single player faces the phone and side 1 is to move.
     */
    public static boolean isPhoneTurn()
    {
        if (players == 1 && turn == 1) return true;
        return false;
    }

    public static int getPhase()
    {
        return phase;
    }

    /**
     * Coordinates outside the layer are ignored instead of throwing.
     */
    public static void setCell(int board, int x, int y, int value)
    {
        if (x < 0 || y < 0 || x >= cells[board].length || y >= cells[board][x].length) return;
        cells[board][x][y] = (byte) value;
    }

    /**
     * The solution and restart entries are enabled only during an unfinished puzzle that has not
     * been revealed; this runs before the play menu opens.
     */
    public final void updateGameMenu()
    {
        if (gameMode == 1 && !gameWon && !revealed)
        {
            BattleshipCanvas.solutionItem.selectable = true;
            BattleshipCanvas.restartItem.selectable = true;
        }
        else
        {
            BattleshipCanvas.solutionItem.selectable = false;
            BattleshipCanvas.restartItem.selectable = false;
        }
    }

    /**
     * Two codes act as back: from the first intro page or a stopped game they return to the main
     * menu, from the second page they go back one page, otherwise they open the play menu. On
     * intro pages two codes advance a page and the rest scroll it. In play the key goes to
     * handleKey and, for the cursor codes, is kept for auto-repeat.
     */
    public final void onKey(int key)
    {
        if (key == 2048 || key == 8192)
        {
            heldKey = 0;

            if (firstPageShown)
            {
                BattleshipCanvas.gameState = 0;
                BattleshipCanvas.setScreen(BattleshipCanvas.mainMenu, null, 0);
            }
            else if (secondPageShown)
            {
                firstPageShown = true;
                secondPageShown = false;
            }
            else if (!BattleshipCanvas.gameRunning)
            {
                BattleshipCanvas.gameState = 0;
                BattleshipCanvas.setScreen(BattleshipCanvas.mainMenu, null, 0);
            }
            else
            {
                updateGameMenu();
                BattleshipCanvas.gameState = 0;
                BattleshipCanvas.setScreen(BattleshipCanvas.playMenu, null, 0);
            }
        }
        else if (firstPageShown)
        {
            if (key == 1024 || key == 256)
            {
                firstPageShown = false;
                secondPageShown = true;
            }
            else
            {
                firstPage.handleKey(key);
            }
        }
        else if (secondPageShown)
        {
            if (key == 1024 || key == 256)
            {
                firstPageShown = false;
                secondPageShown = false;

                if (gameMode == 1)
                {
                    // Leaving the second page records that this mode's intro has been seen.
                    BattleshipCanvas.puzzleIntroSeen = true;
                }
                else
                {
                    BattleshipCanvas.battleIntroSeen = true;
                }
            }
            else
            {
                secondPage.handleKey(key);
            }
        }
        else
        {
            handleKey(key);

            // These are exactly the codes moveCursor moves by, so only cursor movement repeats
            // while a key is held.
            if (key == 1 || key == 16 || key == 32 || key == 2 ||
                    key == 64 || key == 128 || key == 4 || key == 8)
            {
                heldKey = key;
                holdTime = 0;
                repeating = false;
            }
        }
    }

    /**
     * Stops any auto-repeat; heldKey -1 is the value update treats as nothing held.
     */
    public final void resetTimer()
    {
        repeating = false;
        holdTime = 0;
        heldKey = -1;
    }

    /**
     * Release ends page scrolling on the intro pages or key repeat in play, and always clears
     * moveCursor's repeat counter so the next press moves at once.
     */
    public final void onKeyReleased(int key)
    {
        repeatCount = 0;
        lastKey = 0;

        if (firstPageShown)
        {
            firstPage.stopScroll();
        }
        else if (secondPageShown)
        {
            secondPage.stopScroll();
        }
        else
        {
            heldKey = -1;
            repeating = false;
        }
    }

    /**
     * Draws random spots and orientations until one passes canPlaceWithMargin, placing ships in
     * slot order; placeShip flips turn back to 0 after the last slot, which ends the loop. flag
     * true means vertical, so x may take any column while y stops where the ship still fits.
     */
    private void placePhoneFleet()
    {
        while (turn == 1)
        {
            int x, y;
            boolean flag = BattleshipCanvas.randomRange(0, 1) == 1;

            if (flag)
            {
                x = BattleshipCanvas.randomRange(0, cells[0].length - 1);
                y = BattleshipCanvas.randomRange(0, cells[0].length - shipLengths[shipIndex]);
            }
            else
            {
                x = BattleshipCanvas.randomRange(0, cells[0].length - shipLengths[shipIndex]);
                y = BattleshipCanvas.randomRange(0, cells[0].length - 1);
            }

            if (canPlaceWithMargin(x, y, flag))
            {
                placeShip(x, y, flag);
            }
        }
    }

    /**
     * Swap-with-last removal: the entry at i takes the last live entry and the count drops, so
     * order is lost but no shifting is needed. A coordinate that is not in the list is left alone.
     */
    private void removeCell(int x, int y)
    {
        for (int i = 0; i < untriedCount; i++)
        {
            if (untriedX[i] == x && untriedY[i] == y)
            {
                untriedX[i] = untriedX[untriedCount - 1];
                untriedY[i] = untriedY[untriedCount - 1];
                untriedCount--;
                break;
            }
        }
    }

    /**
     * Removes every untried cell inside the inclusive rectangle; i only advances when nothing was
     * swapped in, because the swapped entry still needs checking. Bounds may lie off the board,
     * which simply matches nothing there.
     */
    private void removeCellsInRect(int x, int y, int x2, int y2)
    {
        int i = 0;

        while (i < untriedCount)
        {
            if (untriedX[i] >= x && untriedY[i] >= y && untriedX[i] <= x2 && untriedY[i] <= y2)
            {
                untriedX[i] = untriedX[untriedCount - 1];
                untriedY[i] = untriedY[untriedCount - 1];
                untriedCount--;
            }
            else
            {
                i++;
            }
        }
    }

    /**
     * Picks and fires the phone's shot in three tiers: extend a line of hits on an unsunk ship,
     * else try a neighbour of any unsunk hit, else take a random untried cell. Returns the target
     * encoded together with hit or miss.
     */
    private int chooseShot()
    {
        int idx = opponentIndex();
        int targetX = -1;
        int targetY = -1;
        // Random order of the four directions used by the second tier, so the phone does not
        // always probe the same side first.
        int[] dirs = randomPermutation(4);
        outerLoop:

        for (int x = 0; x < cells[idx].length; x++)
        {
            for (int y = 0; y < cells[idx][x].length; y++)
            {
                // Only hits (3) on ships not yet sunk are worth following up.
                if (cells[idx][x][y] != 3 || findShip(idx, x, y).sunk) continue;

                // A hit on one side means the ship lies along this axis, so the shot goes to the
                // opposite side if that cell is still unshot (0 or 1). Only the first matching
                // neighbour in this else-if chain is considered.
                if (isCell(idx, x - 1, y, 3))
                {
                    if (isCell(idx, x + 1, y, 0) || isCell(idx, x + 1, y, 1))
                    {
                        targetX = x + 1;
                        targetY = y;
                        removeCell(targetX, targetY);
                        break outerLoop;
                    }
                }
                else if (isCell(idx, x + 1, y, 3))
                {
                    if (isCell(idx, x - 1, y, 0) || isCell(idx, x - 1, y, 1))
                    {
                        targetX = x - 1;
                        targetY = y;
                        removeCell(targetX, targetY);
                        break outerLoop;
                    }
                }
                else if (isCell(idx, x, y - 1, 3))
                {
                    if (isCell(idx, x, y + 1, 0) || isCell(idx, x, y + 1, 1))
                    {
                        targetX = x;
                        targetY = y + 1;
                        removeCell(targetX, targetY);
                        break outerLoop;
                    }
                }
                else if (isCell(idx, x, y + 1, 3))
                {
                    if (isCell(idx, x, y - 1, 0) || isCell(idx, x, y - 1, 1))
                    {
                        targetX = x;
                        targetY = y - 1;
                        removeCell(targetX, targetY);
                        break outerLoop;
                    }
                }
            }
        }

        // Second tier: no line to extend, so take any unsunk hit and try its neighbours in the
        // random order of dirs.
        if (targetX < 0)
        {
            for (int x = 0; x < cells[idx].length; x++)
            {
                for (int y = 0; y < cells[idx][x].length; y++)
                {
                    if (cells[idx][x][y] != 3 || findShip(idx, x, y).sunk) continue;

                    // dirs values 0 to 3 stand for left, right, up and down of the hit.
                    for (int d = 0; d < 4; d++)
                    {
                        if (dirs[d] == 0 && (isCell(idx, x - 1, y, 0) || isCell(idx, x - 1, y, 1)))
                        {
                            targetX = x - 1;
                            targetY = y;
                            removeCell(targetX, targetY);
                            break;
                        }
                        if (dirs[d] == 1 && (isCell(idx, x + 1, y, 0) || isCell(idx, x + 1, y, 1)))
                        {
                            targetX = x + 1;
                            targetY = y;
                            removeCell(targetX, targetY);
                            break;
                        }
                        if (dirs[d] == 2 && (isCell(idx, x, y - 1, 0) || isCell(idx, x, y - 1, 1)))
                        {
                            targetX = x;
                            targetY = y - 1;
                            removeCell(targetX, targetY);
                            break;
                        }
                        if (dirs[d] == 3 && (isCell(idx, x, y + 1, 0) || isCell(idx, x, y + 1, 1)))
                        {
                            targetX = x;
                            targetY = y + 1;
                            removeCell(targetX, targetY);
                            break;
                        }
                    }

                    if (targetX >= 0) break;
                }

                if (targetX >= 0) break;
            }
        }

        // Third tier: a random live entry of the untried list, removed by swap-with-last.
        if (targetX < 0)
        {
            int pick = BattleshipCanvas.randomRange(0, untriedCount - 1);
            targetX = untriedX[pick];
            targetY = untriedY[pick];
            untriedX[pick] = untriedX[untriedCount - 1];
            untriedY[pick] = untriedY[untriedCount - 1];
            untriedCount--;
        }

        // findShip gives null for water; shoot looks the ship up itself when the shot hits.
        Ship s = findShip(idx, targetX, targetY);
        boolean hit = shoot(targetX, targetY, s);

        // Ships never touch, since every placement passes canPlaceWithMargin, so the cells around
        // a sunk ship hold only water and are dropped from the list.
        if (hit && s.sunk)
        {
            removeCellsInRect(s.startX - 1, s.startY - 1, s.getEndX() + 1, s.getEndY() + 1);
        }

        // target encoded as column * height + row, -1 - that for a miss
        int result = targetX * cells[0][0].length + targetY;

        // Example on a board 8 high: target (2,5) encodes to 21 on a hit and -22 on a miss; update
        // maps -22 back with -1 - (-22) = 21, then 21 / 8 = 2 and 21 % 8 = 5.
        if (hit) return result;
        else return -1 - result;
    }

    /**
     * With two humans every turn change raises the hand-over panel.
     */
    private void toggleTurn()
    {
        turn = (turn == 0) ? 1 : 0;

        if (players > 1)
        {
            handOver = true;
        }
    }

    private static int opponentIndex()
    {
        return (turn == 0) ? 1 : 0;
    }

    /**
     * Off-board positions are false for every value, which lets callers probe neighbours without
     * bounds checks. Both layers share one size, so layer 0 supplies the bounds.
     */
    private static boolean isCell(int board, int x, int y, int value)
    {
        if (x < 0 || y < 0 || x >= cells[0].length || y >= cells[0][0].length) return false;
        return cells[board][x][y] == (byte) value;
    }

    /**
     * True when every cell of the ship's footprint on the mover's layer is empty (0); the
     * footprint is clipped to the board first. A vertical length-3 ship at (1,4) on a board 6 high
     * checks only (1,4) and (1,5).
     */
    private boolean canPlace(int x, int y, boolean vert)
    {
        int x2 = x;
        int y2 = y;

        if (vert) y2 = y + shipLengths[shipIndex] - 1;
        else x2 = x + shipLengths[shipIndex] - 1;

        if (x < 0) x = 0;
        if (y < 0) y = 0;

        if (x2 >= cells[0].length) x2 = cells[0].length - 1;
        if (y2 >= cells[0][0].length) y2 = cells[0][0].length - 1;

        for (int i = x; i <= x2; i++)
        {
            for (int j = y; j <= y2; j++)
            {
                if (cells[turn][i][j] != 0)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Same test on the footprint grown by one cell on every side, so a ship may not touch another
     * even at a corner. A horizontal length-3 ship at (2,4) on a 6 by 6 board checks columns 1 to
     * 5 and rows 3 to 5.
     */
    private boolean canPlaceWithMargin(int x, int y, boolean vert)
    {
        int x2 = x;
        int y2 = y;

        if (vert) y2 = y + shipLengths[shipIndex] - 1;
        else x2 = x + shipLengths[shipIndex] - 1;

        x--;
        y--;
        x2++;
        y2++;

        if (x < 0) x = 0;
        if (y < 0) y = 0;

        if (x2 >= cells[0].length) x2 = cells[0].length - 1;
        if (y2 >= cells[0][0].length) y2 = cells[0][0].length - 1;

        for (int i = x; i <= x2; i++)
        {
            for (int j = y; j <= y2; j++)
            {
                if (cells[turn][i][j] != 0)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Removes whichever of the mover's ships covers (x,y): its cells go back to 0 and its slot
     * becomes empty, ready to be placed again.
     */
    private void liftShip(int x, int y)
    {
        for (int i = 0; i < fleets[turn].length; i++)
        {
            if (fleets[turn][i] != null && fleets[turn][i].covers(x, y))
            {
                byte startX = fleets[turn][i].startX;
                int endX = fleets[turn][i].getEndX();
                byte startY = fleets[turn][i].startY;
                int endY = fleets[turn][i].getEndY();

                for (int cellX = startX; cellX <= endX; cellX++)
                {
                    for (int cellY = startY; cellY <= endY; cellY++)
                    {
                        cells[turn][cellX][cellY] = 0;
                    }
                }

                fleets[turn][i] = null;
            }
        }
    }

    /**
     * Lifts every ship the footprint overlaps, then makes the lowest empty slot current so that
     * ship is placed next.
     */
    private void liftShipsUnder(int x, int y, boolean vert)
    {
        if (vert)
        {
            for (int i = y; i < y + shipLengths[shipIndex]; i++)
            {
                if (cells[turn][x][i] == 1) liftShip(x, i);
            }
        }
        else
        {
            for (int i = x; i < x + shipLengths[shipIndex]; i++)
            {
                if (cells[turn][i][y] == 1) liftShip(i, y);
            }
        }

        shipIndex = 0;

        for (int i = 0; i < fleets[turn].length; i++)
        {
            if (fleets[turn][i] == null)
            {
                shipIndex = i;
                break;
            }
        }
    }

    /**
     * Writes the ship into its slot and as 1s on the mover's layer, then moves shipIndex to the
     * next empty slot. Past the last slot the turn passes; once it is back at side 0 both fleets
     * are complete, firing starts and the game is saved.
     */
    private void placeShip(int x, int y, boolean vert)
    {
        fleets[turn][shipIndex] = new Ship(x, y, vert, shipLengths[shipIndex], turn);

        if (vert)
        {
            for (int i = y; i < y + shipLengths[shipIndex]; i++)
            {
                cells[turn][x][i] = 1;
            }
        }
        else
        {
            for (int i = x; i < x + shipLengths[shipIndex]; i++)
            {
                cells[turn][i][y] = 1;
            }
        }

        do
        {
            shipIndex++;

            if (shipIndex >= shipLengths.length)
            {
                shipIndex = 0;
                toggleTurn();
                // Clamped again because the new shipIndex changes the length the cursor must fit.
                clampCursor();

                if (turn == 0)
                {
                    phase = 1;
                    BattleshipCanvas.saveGame();
                }

                return;
            }
        }
        while (fleets[turn][shipIndex] != null);
    }

    /**
     * Returns the ship covering (x,y), or null for water; every slot must be filled, as it is once
     * placement is over.
     */
    private Ship findShip(int board, int x, int y)
    {
        for (int i = 0; i < fleets[board].length; i++)
        {
            if (fleets[board][i].covers(x, y))
            {
                return fleets[board][i];
            }
        }

        return null;
    }

    /**
     * Same full-fleet precondition as findShip.
     */
    private boolean hasUnsunk(int board)
    {
        for (int i = 0; i < fleets[board].length; i++)
        {
            if (!fleets[board][i].sunk) return true;
        }

        return false;
    }

    /**
     * Runs only after a hit; either side with nothing afloat ends the round, and update later
     * turns that into gameWon.
     */
    private void checkVictory()
    {
        boolean hasLeft = hasUnsunk(0);
        boolean hasRight = hasUnsunk(1);

        if (!hasLeft || !hasRight)
        {
            roundOver = true;
            BattleshipCanvas.vibrate(100);
        }
    }

    /**
     * Fires at the opponent's layer: water 0 becomes 2, ship 1 becomes 3 and counts as a hit.
     * Cells already shot (2 or 3) stay as they are and return false.
     */
    private boolean shoot(int x, int y, Ship ship)
    {
        int board = opponentIndex();

        if (cells[board][x][y] == 0)
        {
            cells[board][x][y] = 2;
            return false;
        }
        else if (cells[board][x][y] == 1)
        {
            cells[board][x][y] = 3;

            if (ship == null) ship = findShip(board, x, y);
            // Victory is checked only when Ship.hit returns true.
            if (ship.hit(x, y)) checkVictory();

            return true;
        }

        return false;
    }

    /**
     * Number of cells the player shows as ship (2) in the column, minus its hint: positive means
     * too many, negative too few, 0 a match.
     */
    private static int colHits(int x)
    {
        int hits = 0;

        for (int i = 0; i < cells[1][x].length; i++)
        {
            if (cells[1][x][i] == 2) hits++;
        }

        return hits - colHints[x];
    }

    /**
     * Same as colHits for a row, counting across all columns.
     */
    private static int rowHits(int y)
    {
        int hits = 0;

        for (int i = 0; i < cells[1].length; i++)
        {
            if (cells[1][i][y] == 2) hits++;
        }

        return hits - rowHints[y];
    }

    /**
     * A column is satisfied when its count matches the hint and none of its cells is flagged by
     * markNeighbors.
     */
    private boolean colSunk(int x)
    {
        if (colHits(x) != 0) return false;

        for (int i = 0; i < cells[1][x].length; i++)
        {
            if (marked[x][i]) return false;
        }

        return true;
    }

    /**
     * Row counterpart of colSunk.
     */
    private boolean rowSunk(int y)
    {
        if (rowHits(y) != 0) return false;

        for (int i = 0; i < cells[1].length; i++)
        {
            if (marked[i][y]) return false;
        }

        return true;
    }

    /**
     * False while any cell still holds 0 or 3; values 1 and 2 both count as decided.
     */
    private static boolean colFull(int x)
    {
        for (int i = 0; i < cells[1][x].length; i++)
        {
            if (cells[1][x][i] == 0) return false;
            if (cells[1][x][i] == 3) return false;
        }

        return true;
    }

    private static boolean rowFull(int y)
    {
        for (int i = 0; i < cells[1].length; i++)
        {
            if (cells[1][i][y] == 0) return false;
            if (cells[1][i][y] == 3) return false;
        }

        return true;
    }

    /**
     * True for a puzzle cell the player shows as ship; off-board positions are false.
     */
    private static boolean isHit(int x, int y)
    {
        if (x < 0 || y < 0 || x >= cells[1].length || y >= cells[1][0].length) return false;
        return cells[1][x][y] == 2;
    }

    // true while the run of hits in this direction is no longer than the longest ship
    private boolean canExtend(int x, int y, int direction)
    {
        // Counts the starting cell plus the hits beyond it. With hits at x-1, x-2 and x-3 the run
        // reaches 4 and the next cell ends the loop, giving true; one more hit at x-4 pushes run
        // to 5 and gives false.
        int run = 1;

        do
        {
            if (direction == 1) x--;
            else if (direction == 2) x++;
            else if (direction == 4) y--;
            else if (direction == 8) y++;
        }
        while (isHit(x, y) && ++run <= 4);

        if (run <= 4) return true;
        return false;
    }

    /**
     * Puts layer 1 back to the layout's start: given cells show their answer (water 1, ship 2) and
     * all others become 1. The flags in marked are not recomputed here.
     */
    public static void restartPuzzle()
    {
        for (int y = 0; y < cells[0][0].length; y++)
        {
            for (int x = 0; x < cells[0].length; x++)
            {
                if (shownCells[x][y])
                {
                    switch (cells[0][x][y])
                    {
                        default:
                            break;

                        case 0:
                            cells[1][x][y] = 1;
                            break;

                        case 1:
                            cells[1][x][y] = 2;
                            break;
                    }
                }
                else
                {
                    cells[1][x][y] = 1;
                }
            }
        }
    }

    /**
     * Copies the whole answer into layer 1 and sets revealed, which stops the clock and leaves
     * confirm keys only to end the session.
     */
    public final void revealAll()
    {
        for (int y = 0; y < cells[0][0].length; y++)
        {
            for (int x = 0; x < cells[0].length; x++)
            {
                switch (cells[0][x][y])
                {
                    default:
                        break;

                    case 0:
                        cells[1][x][y] = 1;
                        break;

                    case 1:
                        cells[1][x][y] = 2;
                        break;
                }
            }
        }

        revealed = true;
    }

    /**
     * Rebuilds the error flags from scratch. A ship cell is flagged when it touches another ship
     * cell diagonally or from two crossing sides, when it lies in a straight run longer than four,
     * or when its row or column holds more ship cells than the hint.
     */
    private void markNeighbors()
    {
        for (int x = 0; x < cells[1].length; x++)
        {
            for (int y = 0; y < cells[1][x].length; y++)
            {
                marked[x][y] = false;
            }
        }

        for (int x = 0; x < cells[1].length; x++)
        {
            for (int y = 0; y < cells[1][x].length; y++)
            {
                if (cells[1][x][y] != 2) continue;

                // Bits 1, 2, 4 and 8 mark left, right, up and down neighbours; 16 to 128 mark the
                // four diagonals.
                int mask = 0;
                if (isHit(x - 1, y)) mask = 1;
                if (isHit(x + 1, y)) mask |= 2;
                if (isHit(x, y - 1)) mask |= 4;
                if (isHit(x, y + 1)) mask |= 8;
                if (isHit(x - 1, y - 1)) mask |= 16;
                if (isHit(x + 1, y - 1)) mask |= 32;
                if (isHit(x - 1, y + 1)) mask |= 64;
                if (isHit(x + 1, y + 1)) mask |= 128;

                // Allowed shapes are no neighbour, one side, or both sides of one axis (3 or 12);
                // any diagonal or bent combination, such as 1 | 4 = 5, flags the cell.
                if (mask != 0 && mask != 1 && mask != 2 && mask != 4 && mask != 8 && mask != 3 && mask != 12)
                {
                    marked[x][y] = true;
                    continue;
                }

                if ((mask & 1) > 0 && !canExtend(x, y, 1)) marked[x][y] = true;
                if ((mask & 2) > 0 && !canExtend(x, y, 2)) marked[x][y] = true;
                if ((mask & 4) > 0 && !canExtend(x, y, 4)) marked[x][y] = true;

                if ((mask & 8) > 0 && !canExtend(x, y, 8)) marked[x][y] = true;
            }
        }

        // A column with too many ship cells flags all of them; a column short of its hint flags
        // nothing.
        for (int i = 0; i < cells[1].length; i++)
        {
            if (colHits(i) <= 0) continue;

            for (int j = 0; j < marked[i].length; j++)
            {
                if (cells[1][i][j] == 2) marked[i][j] = true;
            }
        }

        for (int i = 0; i < cells[1][0].length; i++)
        {
            if (rowHits(i) <= 0) continue;

            for (int j = 0; j < marked.length; j++)
            {
                if (cells[1][j][i] == 2) marked[j][i] = true;
            }
        }
    }

    /**
     * Solved only when every column and row is full and matches its hint with no flagged cell. The
     * time is whole seconds of play, so 125900 ms gives 125, and it becomes the record when none
     * is stored (0) or it is faster.
     */
    private void checkFinish()
    {
        for (int i = 0; i < cells[1].length; i++)
        {
            if (!colFull(i) || !colSunk(i)) return;
        }

        for (int i = 0; i < cells[1][0].length; i++)
        {
            if (!rowFull(i) || !rowSunk(i)) return;
        }

        roundOver = true;
        gameWon = true;
        newRecord = false;
        int seconds = playTime / 1000;
        timeText = BattleshipCanvas.formatClock(seconds);

        if (BattleshipCanvas.recordTimes[boardIndex][puzzleLevel] == 0 || BattleshipCanvas.recordTimes[boardIndex][puzzleLevel] > seconds)
        {
            BattleshipCanvas.recordTimes[boardIndex][puzzleLevel] = seconds;
            BattleshipCanvas.recordClocks[boardIndex][puzzleLevel] = timeText;
            BattleshipCanvas.recordSeconds[boardIndex][puzzleLevel] = BattleshipCanvas.formatSeconds(seconds);
            newRecord = true;
        }
    }

    /**
     * Moving off one edge lands on the opposite one; used for aiming and puzzle play.
     */
    private void clampCursorWrap()
    {
        if (cursorX < 0) cursorX = cells[0].length - 1;
        if (cursorX >= cells[0].length) cursorX = 0;
        if (cursorY < 0) cursorY = cells[0][0].length - 1;
        if (cursorY >= cells[0][0].length) cursorY = 0;
    }

    /**
     * Clamps without wrapping and keeps the whole ship on the board: on a width 6 board a
     * horizontal length-4 ship can start no further right than column 2.
     */
    private void clampCursor()
    {
        if (cursorX < 0) cursorX = 0;
        if (cursorX >= cells[0].length) cursorX = cells[0].length - 1;
        if (cursorY < 0) cursorY = 0;
        if (cursorY >= cells[0][0].length) cursorY = cells[0][0].length - 1;

        if (vertical)
        {
            if (cursorY + shipLengths[shipIndex] > cells[0][0].length)
            {
                cursorY = cells[0][0].length - shipLengths[shipIndex];
            }

            return;
        }

        if (cursorX + shipLengths[shipIndex] > cells[0].length)
        {
            cursorX = cells[0].length - shipLengths[shipIndex];
        }
    }

    /**
     * Auto-repeat calls arrive with the same code as before, so the first press moves at once and
     * repeats are skipped until the counter passes 2. With update's timing that is a move on
     * press, nothing at 250 and 350 ms, then one step every 100 ms from 450 ms.
     */
    private void moveCursor(int key)
    {
        repeatCount = (key != lastKey) ? 0 : repeatCount + 1;
        boolean repeat = key != lastKey || repeatCount > 2;

        if (key == 4 && repeat) cursorX--;
        if (key == 8 && repeat) cursorX++;
        if (key == 1 && repeat) cursorY--;
        if (key == 2 && repeat) cursorY++;
        if (key == 16 && repeat)
        {
            cursorX--;
            cursorY--;
        }
        if (key == 32 && repeat)
        {
            cursorX++;
            cursorY--;
        }
        if (key == 64 && repeat)
        {
            cursorX--;
            cursorY++;
        }
        if (key == 128 && repeat)
        {
            cursorX++;
            cursorY++;
        }

        // The orientation key is handled here in every mode, though orientation only matters
        // during placement.
        if (key == 1024 && repeat)
        {
            vertical = !vertical;
        }

        lastKey = key;
    }

    /**
     * Starts the single shot animation; update advances animTime and ends it after
     * animationLength.
     */
    private static void startAnimation(int x, int y, boolean hit)
    {
        animating = true;
        animTime = 0;
        animX = x;
        animY = y;
        animHit = hit;
    }

    /**
     * Overlays take priority in a fixed order: a running animation, the legend, a won game, a
     * revealed puzzle and the hand-over panel each consume the key. Only then do the puzzle or
     * battle rules apply.
     */
    private void handleKey(int key)
    {
        if (animating) return;

        if (legendShown)
        {
            if (key == 1024 || key == 256 || key == 512)
            {
                legendShown = false;
            }

            return;
        }

        if (gameWon)
        {
            if (key == 1024 || key == 256)
            {
                if (gameMode != 1)
                {
                    // Battle ends straight away with false; a puzzle first shows its summary and
                    // passes newRecord on the next confirm.
                    BattleshipCanvas.startSession((gameMode == 1) ? newRecord : false);
                }
                else if (summaryShown)
                {
                    BattleshipCanvas.startSession((gameMode == 1) ? newRecord : false);
                }
                else if (key == 1024 || key == 256)
                {
                    summaryShown = true;
                }
            }

            return;
        }

        if (revealed)
        {
            if (key == 1024 || key == 256)
            {
                BattleshipCanvas.startSession(false);
            }

            return;
        }

        if (handOver)
        {
            if (key == 1024 || key == 256)
            {
                handOver = false;
            }

            return;
        }

        if (gameMode == 1)
        {
            moveCursor(key);
            clampCursorWrap();

            // One key clears the cell to 0, the other toggles 1 to 2 and turns any other value
            // into 1; given cells ignore both. Each change rebuilds the flags and checks for a
            // solve.
            if (key == 1024)
            {
                if (!shownCells[cursorX][cursorY])
                {
                    cells[1][cursorX][cursorY] = 0;
                    markNeighbors();
                    checkFinish();
                }

                return;
            }

            if (key == 256)
            {
                if (!shownCells[cursorX][cursorY])
                {
                    int value = 2;

                    if (cells[1][cursorX][cursorY] == 2 || cells[1][cursorX][cursorY] != 1)
                    {
                        value = 1;
                    }

                    cells[1][cursorX][cursorY] = (byte) value;
                    markNeighbors();
                    checkFinish();
                }

                return;
            }

            if (key == 512)
            {
                legendShown = true;
            }

            return;
        }

        // The placing keys work for side 0, or for both sides with two humans; the phone's
        // placement is driven by update.
        if (phase == 0 && (turn == 0 || players == 2))
        {
            moveCursor(key);
            clampCursor();

            // A legal spot places the ship, a spot overlapping ships lifts them, and a spot that
            // only touches a ship does nothing.
            if (key == 256)
            {
                if (canPlaceWithMargin(cursorX, cursorY, vertical))
                {
                    placeShip(cursorX, cursorY, vertical);
                    return;
                }

                if (!canPlace(cursorX, cursorY, vertical))
                {
                    liftShipsUnder(cursorX, cursorY, vertical);
                    clampCursor();
                }

                return;
            }

            if (key == 512)
            {
                legendShown = true;
            }

            return;
        }

        if (phase == 1)
        {
            moveCursor(key);
            clampCursorWrap();

            if (key == 256)
            {
                // Only unshot cells (0 or 1) can be fired at; the result picks the hit or miss
                // animation.
                if (cells[opponentIndex()][cursorX][cursorY] == 0 || cells[opponentIndex()][cursorX][cursorY] == 1)
                {
                    boolean hit = shoot(cursorX, cursorY, null);
                    startAnimation(cursorX, cursorY, hit);
                }
            }

            // One key switches from aiming to viewing one's own board (phase 2); the branch below
            // switches back.
            if (key == 1024)
            {
                phase = 2;
            }
            else if (key == 512)
            {
                legendShown = true;
            }

            return;
        }

        if (phase == 2 && key == 1024)
        {
            phase = 1;
        }
    }

    /**
     * Advances the game by delta ms. Intro pages and a running animation take the whole tick;
     * otherwise the clock, auto-save and key repeat run, and on the phone's turn it places its
     * fleet or fires one shot.
     */
    public final void update(int delta)
    {
        elapsed += delta;

        if (firstPageShown)
        {
            firstPage.animate(delta);
            return;
        }

        if (secondPageShown)
        {
            secondPage.animate(delta);
            return;
        }

        if (animating)
        {
            animTime += delta;

            // At the end of a shot animation a pending win is shown and a miss passes the turn; a
            // hit keeps it, so the same side fires again.
            if (animTime > animationLength())
            {
                animating = false;
                if (roundOver) gameWon = true;
                if (!animHit) toggleTurn();
            }

            return;
        }

        // The clock, auto-save and repeats stop behind the panel and once the game is won or
        // revealed.
        if (handOver || gameWon || revealed) return;

        playTime += delta;
        timer -= delta;

        if (timer <= 0)
        {
            BattleshipCanvas.saveGame();
            // Adding the period instead of resetting keeps any overshoot, so saves stay 30 s apart
            // on average.
            timer += autoSaveMs;
        }

        if (heldKey >= 0)
        {
            holdTime += delta;

            if (!repeating)
            {
                // First repeat once 250 ms have passed, then every 100 ms; subtracting keeps the
                // remainder of a long tick.
                if (holdTime >= firstRepeatMs)
                {
                    repeating = true;
                    holdTime -= firstRepeatMs;
                    handleKey(heldKey);
                }
            }
            else if (holdTime >= autoRepeatMs)
            {
                holdTime -= autoRepeatMs;
                handleKey(heldKey);
            }
        }

        delay -= delta;
        if (delay < 0) delay = 0;

        // Everything below runs only on the phone's turn in a one-player battle.
        if (players != 1 || turn != 1) return;

        if (phase == 0)
        {
            // The phone's whole placement finishes within this one call.
            placePhoneFleet();
            return;
        }

        if (phase == 1)
        {
            // The phone fires once per animation, since update returns early while one runs.
            int encoded = chooseShot();
            boolean hit = encoded >= 0;
            if (encoded < 0) encoded = -1 - encoded;
            startAnimation(encoded / cells[0][0].length, encoded % cells[0][0].length, hit);
        }
    }

    /**
     * Draws the end screen: in battle an image with the winner's line, in puzzle the solved board
     * until summaryShown, then a framed panel with the time and any record note.
     */
    private void paintResult(Graphics g)
    {
        if (gameMode == 0)
        {
            g.setClip(0, 0, 240, 320);

            if (players == 2)
            {
                int h = Renderer.heightOf(9) + BattleshipCanvas.offsetX;
                int length = Renderer.lineWidth(7, 0);
                int y = 67 + imageBank.images[0][1].getHeight() / 2;
                g.drawImage(imageBank.images[0][1], (240 - imageBank.images[0][1].getWidth()) / 2, 67, 0);
                Renderer.drawLine(7 + turn, 0, (240 - length) / 2, y - h, g, 0);
                length = Renderer.lineWidth(66, 0);
                Renderer.drawLine(66, 0, (240 - length) / 2, y, g, 0);
            }
            else
            {
                if (turn == 0)
                {
                    g.drawImage(imageBank.images[0][1], (240 - imageBank.images[0][1].getWidth()) / 2, 67, 0);
                    int length = Renderer.lineWidth(66, 0);
                    int y = 67 + imageBank.images[0][1].getHeight() / 2;
                    Renderer.drawLine(66, 0, (240 - length) / 2, y, g, 0);
                }
                else
                {
                    g.drawImage(imageBank.images[0][0], (240 - imageBank.images[0][0].getWidth()) / 2, 67, 0);
                    int length = Renderer.lineWidth(67, 0);
                    int y = 67 + imageBank.images[0][0].getHeight() / 2;
                    Renderer.drawLine(67, 0, (240 - length) / 2, y, g, 0);
                }
            }
        }
        else if (!summaryShown)
        {
            paintBoard(g);
            paintSelector(g);
            Renderer.drawLine(65, 0, 120, 2, g, 1);
        }
        else
        {
            int h = Renderer.heightOf(2) + BattleshipCanvas.offsetX;
            int height = h * 10;
            // Centres a 10-line panel above a 34 px bottom band; corners are drawn first, then the
            // top, bottom and side edges are tiled between them.
            int y = (320 - height - 34) / 2;
            g.setColor(14277598);
            g.fillRect(10, y + 5, 220, height - 5 - 5);
            g.drawImage(sprites.images[14], 0, y - 5, 0);
            g.drawImage(sprites.images[15], 0, y + height + 5, 36);
            g.drawImage(sprites.images[16], 240, y - 5, 24);
            g.drawImage(sprites.images[13], 240, y + height + 5, 40);

            int startX = sprites.imageWidths[14];
            int spacingX = sprites.imageWidths[10];
            // Enough edge tiles to span between the corners plus one for a remainder; 12 px
            // corners with 20 px tiles give (230 - 24 + 10) / 20 = 10, so 11 tiles.
            int count = (230 - 2 * startX + 10) / spacingX;

            for (int i = 0; i < count + 1; i++)
            {
                g.drawImage(sprites.images[10], 5 + startX + i * spacingX - 5, y - 5, 0);
                g.drawImage(sprites.images[9], 5 + startX + i * spacingX - 5, y + height + 5, 36);
            }

            startX = sprites.imageHeights[14];
            spacingX = sprites.imageHeights[12];
            count = (height - 2 * startX + 10) / spacingX;

            for (int i = 0; i < count + 1; i++)
            {
                g.drawImage(sprites.images[12], 0, y + startX + i * spacingX - 5, 0);
                g.drawImage(sprites.images[11], 240, y + startX + i * spacingX - 5, 24);
            }

            // wrapLines returns how many lines the text took; the time and record note are placed
            // two and more lines below it.
            int lines = Renderer.wrapLines(2, 120, y + 5 + h, 0, 0, 320, g, 17, BattleshipCanvas.offsetX);
            lines += 2;
            Renderer.drawLine(3, 0, 120, y + 5 + h * lines, g, 1);
            Renderer.drawText(timeText, 120, y + 5 + h * (lines + 1), 0, -1, g, 1);
            if (!newRecord) return;
            Renderer.drawLine(58, 0, 120, y + 5 + h * (lines + 3), g, 1);
        }
    }

    /**
     * The frame is animTime / 100; once that exceeds sprite 1's frame count, for hit and miss
     * alike, a plain tile is drawn instead.
     */
    private static void paintAnimation(Graphics g)
    {
        int x = originX + animX * 20;
        int y = originY + animY * 20;
        int anim = 1;
        if (animHit) anim = 11;

        if (sprites.getFrameCount(1) >= animTime / 100)
        {
            sprites.draw(anim, animTime / 100, x, y, 0, g);
        }
        else
        {
            sprites.draw(10, 0, x, y, 0, g);
        }
    }

    /**
     * Tile frame 1 + x % 3 + 3 * (y % 3) repeats a 3 by 3 pattern of nine frames, so cell (4,5)
     * uses 1 + 1 + 6 = 8. Placement and own-board views draw every tile; aiming draws tiles only
     * where water was shot, skipping the animated cell.
     */
    private void paintGrid(Graphics g)
    {
        if (phase == 0 || phase == 2)
        {
            for (int x = 0; x < cells[0].length; x++)
            {
                for (int y = 0; y < cells[0][0].length; y++)
                {
                    sprites.draw(10, 1 + x % 3 + 3 * (y % 3), originX + x * 20, originY + y * 20, 0, g);
                }
            }
        }

        if (phase == 1 || phase == 2)
        {
            // Aiming shows the opponent's layer, phase 2 the mover's own.
            int board = (phase == 1) ? opponentIndex() : turn;

            for (int x = 0; x < cells[0].length; x++)
            {
                for (int y = 0; y < cells[0][0].length; y++)
                {
                    if (animating && x == animX && y == animY) continue;

                    byte cell = cells[board][x][y];

                    if (cell != 2) continue;

                    if (phase == 1)
                    {
                        sprites.draw(10, 1 + x % 3 + 3 * (y % 3), originX + x * 20, originY + y * 20, 0, g);
                    }
                    else
                    {
                        sprites.draw(40, 0, originX + x * 20, originY + y * 20, 0, g);
                    }
                }
            }
        }
    }

    /**
     * Value 0 draws nothing, 1 a tile, 3 a question mark and 2 a tile with a ship piece; any other
     * value draws nothing.
     */
    private void paintCell(Graphics g, int state, int col, int row, boolean dynamic)
    {
        int x = originX + col * 20;
        int y = originY + row * 20;

        if (state == 0)
        {
            return;
        }

        if (state == 1)
        {
            sprites.draw(10, 1 + col % 3 + 3 * (row % 3), x, y, 0, g);
            return;
        }

        if (state == 3)
        {
            g.setColor(128, 128, 128);
            g.drawString("  ?", originX + col * 20, originY + row * 20, 0);
            return;
        }

        if (state != 2)
        {
            return;
        }

        sprites.draw(10, 1 + col % 3 + 3 * (row % 3), x, y, 0, g);

        if (dynamic)
        {
            sprites.draw(3, 0, x, y, 0, g);
        }
        else
        {
            // The piece follows its neighbours: a middle piece when both sides of an axis are
            // ship, an end piece when only one is, a single piece otherwise; ship only to the left
            // picks 8.
            int anim;

            if (isHit(col - 1, row) && isHit(col + 1, row)) anim = 9;
            else if (isHit(col, row - 1) && isHit(col, row + 1)) anim = 6;
            else if (isHit(col - 1, row) && !isHit(col + 1, row)) anim = 8;
            else if (isHit(col + 1, row) && !isHit(col - 1, row)) anim = 7;
            else if (isHit(col, row - 1) && !isHit(col, row + 1)) anim = 4;
            else if (isHit(col, row + 1) && !isHit(col, row - 1)) anim = 5;
            else anim = 3;

            sprites.draw(anim, 0, x, y, 0, g);
            // Flagged cells get an overlay whose frame follows the static elapsed clock.
            int frame = sprites.getFrame(40, elapsed / 100, 0);

            if (!marked[col][row]) return;

            sprites.draw(40, frame, x, y, 0, g);
        }
    }

    /**
     * Two nested rectangles mark a given cell, drawn after resetting the clip to the full screen.
     */
    private static void paintShownFrame(Graphics g, int col, int row)
    {
        int x = originX + col * 20;
        int y = originY + row * 20;
        g.setColor(7536384);
        g.setClip(0, 0, 240, 320);
        g.drawRect(x - 2, y - 1, 20 + 1, 20 + 1);
        g.drawRect(x - 1, y, 20 - 1, 20 - 1);
    }

    /**
     * Refreshes timeText from playTime in whole seconds on every frame.
     */
    private void paintTime(Graphics g)
    {
        timeText = BattleshipCanvas.formatClock(playTime / 1000);
        Renderer.drawText(timeText, 120, 0, 0, -1, g, 1);
    }

    private void paintMarker(Graphics g, int col, int row, int ox, int oy)
    {
        g.drawImage(imageBank.images[0][2], originX + col * 20 + ox, originY + row * 20 + oy, 0);
    }

    /**
     * Draws the player's layer and frames given cells, then writes column hints below the grid and
     * row hints to its right; a satisfied column or row gets a marker.
     */
    private void paintBoard(Graphics g)
    {
        for (int x = 0; x < cells[0].length; x++)
        {
            for (int y = 0; y < cells[0][x].length; y++)
            {
                paintCell(g, cells[1][x][y], x, y, false);

                if (shownCells[x][y])
                {
                    paintShownFrame(g, x, y);
                }
            }
        }

        int x = (20 - Renderer.glyphWidth('0', 0)) / 2;

        for (int i = 0; i < colHints.length; i++)
        {
            // The digit is '0' plus the count, so a hint of 3 draws '3'.
            Renderer.drawChar((char) (48 + colHints[i]), originX + x + i * 20, originY + cells[0][0].length * 20, 0, g);

            if (colFull(i) && colSunk(i))
            {
                paintMarker(g, i, 0, (20 - imageBank.images[0][2].getWidth()) / 2, -2 * imageBank.images[0][2].getHeight() + 4);
            }
        }

        int y = (20 - Renderer.fontHeightOf(0)) / 2;

        for (int i = 0; i < rowHints.length; i++)
        {
            Renderer.drawChar((char) (48 + rowHints[i]), originX + cells[0].length * 20, originY + y + i * 20, 0, g);
            if (rowFull(i) && rowSunk(i)) paintMarker(g, 0, i, -2 * imageBank.images[0][2].getWidth() + 3, (20 - imageBank.images[0][2].getHeight()) / 2);
        }
    }

    /**
     * Same board choice as paintGrid: own fleet while placing or viewing, opponent's while aiming;
     * empty slots are skipped.
     */
    private void paintShips(Graphics g)
    {
        int board = (phase == 0 || phase == 2) ? turn : opponentIndex();

        for (int i = 0; i < fleets[board].length; i++)
        {
            if (fleets[board][i] != null)
            {
                fleets[board][i].paint(g);
            }
        }
    }

    /**
     * Nothing on the phone's turn, a ghost of the ship to place during placement, a target frame
     * while aiming.
     */
    private void paintCursor(Graphics g)
    {
        if (players == 1 && turn == 1) return;

        if (phase == 0)
        {
            Ship.drawShip(g, cursorX, cursorY, vertical, shipLengths[shipIndex], false, null);
            return;
        }

        if (phase == 1)
        {
            sprites.draw(2, 0, originX + cursorX * 20 - 1, originY + cursorY * 20, 0, g);
        }
    }

    private void paintSelector(Graphics g)
    {
        sprites.draw(2, 0, originX + cursorX * 20 - 1, originY + cursorY * 20, 0, g);
    }

    /**
     * Picks the background by board width; other widths use sprite 0.
     */
    public static void paintBackground(Graphics g)
    {
        int anim = 0;
        if (cells[0].length == 6) anim = 25;
        else if (cells[0].length == 8) anim = 26;
        else if (cells[0].length == 10) anim = 27;
        g.setClip(0, 0, 240, 320);
        sprites.draw(anim, 0, 0, offsetY, 0, g);
    }

    /**
     * Draws up to three soft-key images on the bottom edge, at left, centre and right; -1 leaves a
     * slot empty.
     */
    public static void paintFooter(Graphics g, int left, int center, int right)
    {

        if (left >= 0)
        {
            sprites.draw(left, 0, 0, 320 - sprites.getHeight(left, 0), 0, g);
        }

        if (center >= 0)
        {
            sprites.draw(center, 0, (240 - sprites.getWidth(center, 0)) / 2, 320 - sprites.getHeight(center, 0), 0, g);
        }

        if (right >= 0)
        {
            sprites.draw(right, 0, 240 - sprites.getWidth(right, 0), 320 - sprites.getHeight(right, 0), 0, g);
        }
    }

    /**
     * Screens are tried in order: intro pages, win screen, hand-over panel, legend, then the
     * battle or puzzle board. Any exception while drawing is swallowed, so that frame is just left
     * as drawn so far.
     */
    public final void paint(Graphics gfx, boolean showFooter)
    {
        try
        {
            gfx.setClip(0, 0, 240, 320);
            paintBackground(gfx);
            int top = BattleshipCanvas.menuY;
            int listHeight = 320 - BattleshipCanvas.menuY - BattleshipCanvas.lineHeight;

            if (firstPageShown)
            {
                gfx.setColor(0);
                gfx.drawRect(12, top - 1, 214 + 1, listHeight + 1);
                gfx.setColor(11119795);
                gfx.setColor(14277598);
                gfx.fillRect(13, top, 214, listHeight);
                firstPage.paint(gfx, 0, 0);
                if (!showFooter) return;
                paintFooter(gfx, 15, -1, 14);
                return;
            }

            if (secondPageShown)
            {
                gfx.setColor(0);
                gfx.drawRect(12, top - 1, 214 + 1, listHeight + 1);
                gfx.setColor(11119795);
                gfx.fillRect(13, top, 214, listHeight);
                secondPage.paint(gfx, 0, 0);
                if (!showFooter) return;
                paintFooter(gfx, 15, -1, 13);
                return;
            }

            if (gameWon)
            {
                paintResult(gfx);
                if (!showFooter) return;
                paintFooter(gfx, 15, -1, 14);
                return;
            }

            if (handOver)
            {
                paintGrid(gfx);
                paintShips(gfx);
                int lineH = Renderer.heightOf(6) + 8;
                int dialogHeight = lineH * 6;
                gfx.setColor(14277598);
                gfx.drawImage(sprites.images[14], 5, top - 5, 0);
                gfx.drawImage(sprites.images[15], 5, top + dialogHeight + 5, 36);
                gfx.drawImage(sprites.images[16], 235, top - 5, 24);
                gfx.drawImage(sprites.images[13], 235, top + dialogHeight + 5, 40);

                int startX = sprites.imageWidths[14];
                int spacingX = sprites.imageWidths[10];
                int count = (220 - 2 * startX + 10) / spacingX + 1;

                for (int i = 0; i < count; i++)
                {
                    gfx.drawImage(sprites.images[10], 10 + startX + i * spacingX - 5, top - 5, 0);
                    gfx.drawImage(sprites.images[9], 10 + startX + i * spacingX - 5, top + dialogHeight + 5, 36);
                }

                startX = sprites.imageHeights[14];
                spacingX = sprites.imageHeights[12];
                count = (dialogHeight - 2 * startX + 10) / spacingX;

                for (int i = 0; i < count; i++)
                {
                    gfx.drawImage(sprites.images[12], 5, top + startX + i * spacingX - 5, 0);
                    gfx.drawImage(sprites.images[11], 235, top + startX + i * spacingX - 5, 24);
                }

                // While the hand-over panel is up, each frame resets the cursor and turns a phase
                // 2 view back into aiming, so the next player starts at the corner.
                cursorX = 0;
                cursorY = 0;

                if (phase == 0)
                {
                    Renderer.drawLine(7 + turn, 0, 240 / 2, top + lineH * 2, gfx, 1);
                    Renderer.drawLine(60, 0, 240 / 2, top + lineH * 5, gfx, 1);
                }
                else
                {
                    phase = 1;
                    Renderer.drawLine(6, 0, 240 / 2, top + lineH * 2, gfx, 1);
                    Renderer.drawLine(7 + turn, 0, 240 / 2, top + lineH * 3, gfx, 1);
                }

                if (showFooter)
                {
                    paintFooter(gfx, 15, -1, 14);
                }
            }
            else if (legendShown)
            {
                // Legend panel framed like the result summary, then a four-column grid showing
                // ships of length 1 to 4 on alternate rows with their counts to the right.
                int y = boardTop;
                int height = 320 - boardTop - BattleshipCanvas.lineHeight;
                gfx.setColor(14277598);
                gfx.fillRect(15, y + 5, 210, height - 5 - 5);
                gfx.drawImage(sprites.images[14], 5, y - 5, 0);
                gfx.drawImage(sprites.images[15], 5, y + height + 5, 36);
                gfx.drawImage(sprites.images[16], 235, y - 5, 24);
                gfx.drawImage(sprites.images[13], 235, y + height + 5, 40);

                int startX = sprites.imageWidths[14];
                int spacingX = sprites.imageWidths[10];
                int count = (220 - 2 * startX + 10) / spacingX + 1;

                for (int i = 0; i < count; i++)
                {
                    gfx.drawImage(sprites.images[10], 10 + startX + i * spacingX - 5, y - 5, 0);
                    gfx.drawImage(sprites.images[9], 10 + startX + i * spacingX - 5, y + height + 5, 36);
                }

                startX = sprites.imageHeights[14];
                spacingX = sprites.imageHeights[12];
                count = (height - 2 * startX + 10) / spacingX + 1;

                for (int i = 0; i < count; i++)
                {
                    gfx.drawImage(sprites.images[12], 5, y + startX + i * spacingX - 5, 0);
                    gfx.drawImage(sprites.images[11], 235, y + startX + i * spacingX - 5, 24);
                }

                gfx.setColor(0);
                gfx.setColor(11119795);
                Renderer.drawLine(gameMode == 1 ? 64 : 53, 0, 120, y + 5, gfx, 1);
                gfx.setColor(14277598);

                // legend grid: one row per ship length
                for (int i = 0; i < 4; i++)
                {
                    for (int j = 0; j < 7; j++)
                    {
                        gfx.fillRect(33 + i * 20, y + 30 + j * 20, 20, 20);
                    }
                }

                gfx.setColor(0);

                for (int i = 0; i <= 4; i++)
                {
                    gfx.drawLine(33 + i * 20, y + 30, 33 + i * 20, y + 30 + 140);
                }

                for (int i = 0; i <= 7; i++)
                {
                    gfx.drawLine(33, y + 30 + i * 20, 113, y + 30 + i * 20);
                }

                sprites.draw(3, 0, 93, y + 30, 0, gfx);
                sprites.draw(7, 0, 73, y + 30 + 40, 0, gfx);
                sprites.draw(8, 0, 93, y + 30 + 40, 0, gfx);
                sprites.draw(7, 0, 53, y + 30 + 80, 0, gfx);
                sprites.draw(9, 0, 73, y + 30 + 80, 0, gfx);
                sprites.draw(8, 0, 93, y + 30 + 80, 0, gfx);
                sprites.draw(7, 0, 33, y + 30 + 120, 0, gfx);
                sprites.draw(9, 0, 53, y + 30 + 120, 0, gfx);
                sprites.draw(9, 0, 73, y + 30 + 120, 0, gfx);
                sprites.draw(8, 0, 93, y + 30 + 120, 0, gfx);
                int count1 = 0;
                int count2 = 0;
                int count3 = 0;
                int count4 = 0;
                // (turn + 1) & 1 is the opponent's side, the same value as opponentIndex.
                int other = turn + 1 & 1;

                // Puzzle counts come from the board size: size 6 has one fewer of each length and
                // no length-4 ship.
                if (gameMode == 1)
                {
                    switch (boardSize)
                    {
                        default:
                            count1 = 4;
                            count2 = 3;
                            count3 = 2;
                            count4 = 1;
                            break;

                        case 6:
                            count1 = 3;
                            count2 = 2;
                            count3 = 1;
                            count4 = 0;
                            break;
                    }
                }
                else
                {
                    // While placing, the counts show ships still to place; afterwards, the
                    // opponent's ships still afloat.
                    if (phase == 0)
                    {
                        count1 = 4;
                        count2 = 3;
                        count3 = 2;
                        count4 = 1;

                        if (fleets[turn] != null)
                        {
                            for (int k = 0; k < fleets[turn].length; k++)
                            {
                                if (fleets[turn][k] != null)
                                {
                                    switch (fleets[turn][k].length)
                                    {
                                        default:
                                            break;

                                        case 1:
                                            count1--;
                                            break;

                                        case 2:
                                            count2--;
                                            break;

                                        case 3:
                                            count3--;
                                            break;

                                        case 4:
                                            count4--;
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        for (int j = 0; j < fleets[other].length; j++)
                        {
                            if (!fleets[other][j].sunk)
                            {
                                switch (fleets[other][j].length)
                                {
                                    default:
                                        break;

                                    case 1:
                                        count1++;
                                        break;

                                    case 2:
                                        count2++;
                                        break;

                                    case 3:
                                        count3++;
                                        break;

                                    case 4:
                                        count4++;
                                        break;
                                }
                            }
                        }
                    }
                }

                Renderer.drawText("" + count1, 153, 2 + y + 30, 0, Renderer.groupGap[0], gfx, 8);
                Renderer.drawText("" + count2, 153, 2 + y + 30 + 40, 0, Renderer.groupGap[0], gfx, 8);
                Renderer.drawText("" + count3, 153, 2 + y + 30 + 80, 0, Renderer.groupGap[0], gfx, 8);
                Renderer.drawText("" + count4, 153, 2 + y + 30 + 120, 0, Renderer.groupGap[0], gfx, 8);

                if (showFooter)
                {
                    paintFooter(gfx, 15, -1, 14);
                }

                return;
            }
            else if (gameMode == 0)
            {
                paintGrid(gfx);
                paintShips(gfx);

                if (animating) paintAnimation(gfx);
                else paintCursor(gfx);

                if (showFooter)
                {
                    // The centre image reflects the outcome handleKey would apply on placing:
                    // place, blocked by a touching ship, or lift the overlapped ships.
                    if (phase == 0)
                    {
                        if (canPlace(cursorX, cursorY, vertical))
                        {
                            if (canPlaceWithMargin(cursorX, cursorY, vertical))
                            {
                                paintFooter(gfx, 18, 17, 14);
                            }
                            else
                            {
                                paintFooter(gfx, 18, 24, 14);
                            }
                        }
                        else
                        {
                            paintFooter(gfx, 18, 22, 14);
                        }
                    }
                    else if (phase == 1)
                    {
                        paintFooter(gfx, 19, 21, 14);
                    }
                    else if (phase == 2)
                    {
                        paintFooter(gfx, 20, -1, 14);
                    }
                }

                // The title line names the side to move; on the phone's turn a different line is
                // shown.
                if (players == 2)
                {
                    int length = Renderer.lineWidth(7, 0);
                    length += 5;
                    Renderer.drawLine(7 + turn, 0, (240 - length) / 2, 1, gfx, 0);
                }
                else if (turn == 0)
                {
                    int length = Renderer.lineWidth(7, 0);
                    length += 5;
                    Renderer.drawLine(7 + turn, 2, (240 - length) / 2, 0, gfx, 0);
                }
                else
                {
                    int length = Renderer.lineWidth(63, 0);
                    length += 5;
                    Renderer.drawLine(63, 0, (240 - length) / 2, 1, gfx, 0);
                }

                return;
            }
            else
            {
                // Puzzle board with cursor and clock until revealed; after a reveal only the board
                // and one soft key remain.
                paintBoard(gfx);

                if (!revealed)
                {
                    paintSelector(gfx);
                    paintTime(gfx);
                }

                if (!showFooter) return;

                if (!revealed)
                {
                    paintFooter(gfx, 22, 23, 14);
                    return;
                }

                paintFooter(gfx, 15, -1, 14);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Fisher-Yates: each position i swaps with a random position from i to the end, so every value
     * can land anywhere.
     */
    private static void shuffle(int[] array)
    {
        for (int i = 0; i < array.length - 1; i++)
        {
            int pick = BattleshipCanvas.randomRange(i, array.length - 1);
            int temp = array[i];
            array[i] = array[pick];
            array[pick] = temp;
        }
    }

    /**
     * Returns 0 to size-1 in random order.
     */
    private int[] randomPermutation(int size)
    {
        int[] array = new int[size];

        for (int i = 0; i < array.length; i++)
        {
            array[i] = i;
        }

        shuffle(array);
        return array;
    }
}
