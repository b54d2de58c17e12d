/*
 * A ship on a grid of 20-pixel cells, with start cell, orientation, length, board index and one
 * hit flag per cell. save writes the fields in the same order that the stream constructor reads
 * them back, hit flags last. hit records a shot and, once every cell is hit, marks the ship sunk
 * and writes the ship cells and the ring around them to GameBoard. paint chooses between drawing
 * only hit segments, red squares on hit cells, or the whole ship, depending on game phase and
 * turn.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Ship {
    public byte startX, startY;
    private boolean vertical;
    public byte length;
    private byte board;
    /**
     * Indexed by distance from the start cell along the ship's axis.
     */
    private boolean[] hits;
    public boolean sunk;

    public Ship(int x, int y, boolean vert, int len, int boardIndex) {
        startX = (byte) x;
        startY = (byte) y;
        vertical = vert;
        length = (byte) len;
        board = (byte) boardIndex;
        hits = new boolean[len];
    }

    public Ship(DataInputStream stream) {
        try {
            startX = stream.readByte();
            startY = stream.readByte();
            vertical = stream.readBoolean();
            length = stream.readByte();
            board = stream.readByte();
            sunk = stream.readBoolean();
            // The array size comes from the length just read.
            hits = new boolean[length];
            for (int i = 0; i < length; i++) {
                hits[i] = stream.readBoolean();
            }
        } catch (Exception e) {}
    }

    public final void save(DataOutputStream stream) {
        try {
            stream.writeByte(startX);
            stream.writeByte(startY);
            stream.writeBoolean(vertical);
            stream.writeByte(length);
            stream.writeByte(board);
            stream.writeBoolean(sunk);
            for (int i = 0; i < length; i++) {
                stream.writeBoolean(hits[i]);
            }
        } catch (Exception e) {}
    }

    /**
     * A horizontal ship at x 2 with length 3 ends at x 4; a vertical ship keeps startX.
     */
    public final int getEndX() {
        return vertical ? startX : startX + length - 1;
    }

    public final int getEndY() {
        return vertical ? startY + length - 1 : startY;
    }

    /**
     * Cells from the start along the axis, up to length - 1 further on; other rows or columns
     * never match.
     */
    public final boolean covers(int x, int y) {
        if (vertical) {
            return x == startX && y >= startY && y - startY < length;
        }
        return y == startY && x >= startX && x - startX < length;
    }

    /**
     * Expects a cell that covers accepts; returns true whenever all cells are hit, including calls
     * after the ship has sunk.
     */
    public final boolean hit(int x, int y) {
        hits[vertical ? y - startY : x - startX] = true;

        for (int i = 0; i < hits.length; i++) {
            if (!hits[i]) return false;
        }

        sunk = true;
        BattleshipCanvas.vibrate(100);

        // Mark the ship's own cells and the ring of cells around it
        for (int i = -1; i <= length; i++) {
            for (int j = -1; j <= 1; j++) {
                int bx = vertical ? startX + j : startX + i;
                int by = vertical ? startY + i : startY + j;

                if (j == 0 && i >= 0 && i < length) {
                    GameBoard.setCell(board, bx, by, 4);
                } else {
                    GameBoard.setCell(board, bx, by, 2);
                }
            }
        }

        return true;
    }

    private void drawHits(Graphics g) {
        // One animation frame shared by all hit cells, advanced every 100 ms of elapsed time.
        byte s = GameBoard.sprites.getFrame(12, GameBoard.elapsed / 100, 0);
        for (int i = 0; i < length; i++) {
            if (hits[i]) {
                if (vertical) {
                    GameBoard.sprites.draw(12, s, GameBoard.originX + startX * 20, GameBoard.originY + (startY + i) * 20, 0, g);
                } else {
                    GameBoard.sprites.draw(12, s, GameBoard.originX + (startX + i) * 20, GameBoard.originY + startY * 20, 0, g);
                }
            }
        }
    }

    /**
     * With null hitFlags every segment is drawn; otherwise only hit segments. Sunk ships use
     * sprites 25 indices higher, and each segment first draws sprite 10 underneath.
     */
    public static void drawShip(Graphics g, int x, int y, boolean vert, int len, boolean sunk, boolean[] hitFlags) {
        int off = sunk ? 25 : 0;
        int sx = GameBoard.originX + x * 20;
        int sy = GameBoard.originY + y * 20;

        // A one-cell ship uses a single sprite instead of separate end and middle pieces.
        if (len == 1) {
            if (hitFlags != null && !hitFlags[0]) return;
            GameBoard.sprites.draw(10, 0, sx, sy, 0, g);
            GameBoard.sprites.draw(3 + off, 0, sx, sy, 0, g);
            return;
        }

        // Vertical and horizontal ships use separate start, middle and end sprites, stepping 20
        // pixels per cell.
        if (vert) {
            if (hitFlags == null || hitFlags[0]) {
                GameBoard.sprites.draw(10, 0, sx, sy, 0, g);
                GameBoard.sprites.draw(5 + off, 0, sx, sy, 0, g);
            }

            for (int i = 1; i < len - 1; i++) {
                sy += 20;
                if (hitFlags == null || hitFlags[i]) {
                    GameBoard.sprites.draw(10, 0, sx, sy, 0, g);
                    GameBoard.sprites.draw(6 + off, 0, sx, sy, 0, g);
                }
            }

            sy += 20;
            if (hitFlags == null || hitFlags[len - 1]) {
                GameBoard.sprites.draw(10, 0, sx, sy, 0, g);
                GameBoard.sprites.draw(4 + off, 0, sx, sy, 0, g);
            }
        } else {
            if (hitFlags == null || hitFlags[0]) {
                GameBoard.sprites.draw(10, 0, sx, sy, 0, g);
                GameBoard.sprites.draw(7 + off, 0, sx, sy, 0, g);
            }

            for (int i = 1; i < len - 1; i++) {
                sx += 20;
                if (hitFlags == null || hitFlags[i]) {
                    GameBoard.sprites.draw(10, 0, sx, sy, 0, g);
                    GameBoard.sprites.draw(9 + off, 0, sx, sy, 0, g);
                }
            }

            sx += 20;
            if (hitFlags == null || hitFlags[len - 1]) {
                GameBoard.sprites.draw(10, 0, sx, sy, 0, g);
                GameBoard.sprites.draw(8 + off, 0, sx, sy, 0, g);
            }
        }
    }

    public final void paint(Graphics g) {
        // Sunk ships, or any ship in phase 1 on the phone's turn, show only hit segments plus the
        // hit animation.
        if (sunk || (GameBoard.getPhase() == 1 && GameBoard.isPhoneTurn())) {
            drawShip(g, startX, startY, vertical, length, sunk, hits);
            drawHits(g);
        } else if (GameBoard.getPhase() != 2 && GameBoard.getPhase() != 0) {
            g.setColor(255, 0, 0);

            for (int i = 0; i < length; i++) {
                if (hits[i]) {
                    int hx;
                    int hy;
                    if (vertical) {
                        hx = startX;
                        hy = startY + i;
                    } else {
                        hx = startX + i;
                        hy = startY;
                    }

                    if (!GameBoard.isHighlighted(hx, hy)) {
                        g.fillRect(GameBoard.originX + hx * 20, GameBoard.originY + hy * 20 + 1, 18, 18);
                    }
                }
            }
        } else {
            // In phases 0 and 2 the whole ship is drawn, then its hit animation.
            drawShip(g, startX, startY, vertical, length, sunk, null);
            drawHits(g);
        }
    }
}
