/*
 * A single menu row that either opens a target screen, shows a fixed label, or steps through a run
 * of choice texts. Each constructor takes its text height from Renderer plus
 * BattleshipCanvas.offsetX and calls refresh, which lays out the target screen if there is one.
 * paint draws a bar from a left cap, repeated middle tiles and a right cap, centred on a
 * 240-pixel-wide area, then the text and, unless hidden, a patterned underline. Passing dark
 * selects the sprite frames three indices further on and, for scrolling items, advances the
 * marquee offset on each call.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem {

	public int textId;
	public String text;
	public boolean scrolling;
	public Screen screen;
	public int textHeight;
	/**
	 * Sets the number of middle bar tiles painted: barLength divided by the tile width, minus one.
	 */
	public int barLength;
	public boolean selectable = true;
	public boolean multiChoice;
	public int choiceCount;
	public int selectedIndex;
	public int choiceStart;
	/**
	 * Amount subtracted from x when a scrolling label is drawn.
	 */
	public int scrollOffset;
	public int scrollStep = 4;

	public MenuItem(int textIndex, Screen screen) {
		textId = textIndex;
		this.screen = screen;
		textHeight = Renderer.heightOf(textId) + BattleshipCanvas.offsetX;
		refresh();
	}

	public MenuItem(String label, Screen screen) {
		text = label;
		this.screen = screen;
		textHeight = Renderer.heightOf(textId) + BattleshipCanvas.offsetX;
		refresh();
	}

	/**
	 * Multi-choice rows have no screen, so refresh here does nothing and activate always returns
	 * false.
	 */
	public MenuItem(int labelIndex, int optionsStart, int optionsCount) {
		textId = labelIndex;
		textHeight = Renderer.heightOf(textId) + BattleshipCanvas.offsetX;
		refresh();
		choiceStart = optionsStart;
		choiceCount = optionsCount;
		multiChoice = true;
	}

	/**
	 * Returns true only when a screen is attached; the newly current screen has its scroll reset
	 * to 0 before onLeave is called on it.
	 */
	public final boolean activate(Screen parent) {
		if (screen != null) {
			BattleshipCanvas.setScreen(screen, parent, 0);
			BattleshipCanvas.currentScreen.scrollY = 0;
			BattleshipCanvas.currentScreen.onLeave();
			return true;
		}
		return false;
	}

	public final void refresh() {
		if (screen != null) {
			screen.layout();
		}
	}

	public final int getRowHeight() {
		// Row height is the taller of text and bar cap, scaled by 6/5; e.g. text 20 and cap 25
		// give 25 * 6 / 5 = 30.
		return Math.max(textHeight, GameBoard.sprites.imageHeights[3]) * 6 / 5;
	}

	/**
	 * For multi-choice rows, the result is the widest label-plus-choice pair, and 0 when
	 * choiceCount is 0.
	 */
	public final int measureText() {
		if (multiChoice) {
			int max = 0;
			for (int i = 0; i < choiceCount; i++) {
				int width = Renderer.lineWidth(textId, 0) + Renderer.lineWidth(choiceStart + i, 0);
				if (width > max) {
					max = width;
				}
			}
			return max;
		}

		return text == null ? Renderer.lineWidth(textId, 0) : Renderer.textWidth(text, textId, Renderer.groupGap[textId]);
	}

	/**
	 * Wraps past the last choice back to 0, so repeated presses cycle.
	 */
	public final void nextChoice() {
		selectedIndex++;
		if (selectedIndex >= choiceCount) {
			selectedIndex = 0;
		}
	}

	public final void previousChoice() {
		selectedIndex--;
		if (selectedIndex < 0) {
			selectedIndex = choiceCount - 1;
		}
	}

	public final void paint(Graphics g, boolean dark, boolean hideLine, int x, int y, int anchor) {
		g.setClip(0, 0, 240, 320);
		int frameOffset = 0;
		if (dark) {
			frameOffset = 3;
		}

		int rowHeight = getRowHeight();
		int rectY = y + (rowHeight - GameBoard.sprites.imageHeights[3]) / 2;
		short tileWidth = GameBoard.sprites.imageWidths[4];
		short leftCap = GameBoard.sprites.imageWidths[3];
		short rightCap = GameBoard.sprites.imageWidths[5];
		// Example: barLength 100 and tile width 10 give 9 middle tiles, so the bar is leftCap + 90
		// + rightCap wide.
		int middleTiles = barLength / tileWidth - 1;
		int totalWidth = leftCap + middleTiles * tileWidth + rightCap;
		int rectX = (240 - totalWidth) / 2;

		g.drawImage(GameBoard.sprites.images[3 + frameOffset], rectX, rectY, 20);
		rectX += leftCap;
		for (int i = 0; i < middleTiles; i++) {
			g.drawImage(GameBoard.sprites.images[4 + frameOffset], rectX, rectY, 20);
			rectX += tileWidth;
		}
		g.drawImage(GameBoard.sprites.images[5 + frameOffset], rectX, rectY, 20);

		// Centres the text vertically inside the cap image height.
		int textY = rectY + (GameBoard.sprites.imageHeights[3] - textHeight + 1) / 2;
		if (!multiChoice) {
			if (scrolling) {
				// While dark, the offset grows by scrollStep per paint; once it exceeds the text
				// width it jumps to minus that width, so the text re-enters from the other side.
				if (dark) {
					scrollOffset += scrollStep;
					if (scrollOffset > Renderer.lineWidth(textId, 0)) {
						scrollOffset = -Renderer.lineWidth(textId, 0);
					}
				} else {
					scrollOffset = x - 15 - Renderer.lineWidth(textId, 0) / 2;
				}

				// Limits scrolled text to x 15 to 225 so it cannot spill past the bar.
				g.setClip(15, 0, 210, 320);
				if (text != null) {
					Renderer.drawText(text, x - scrollOffset, textY, 0, BattleshipCanvas.offsetY, g, anchor);
				} else {
					Renderer.drawLine(textId, 0, x - scrollOffset, textY, g, anchor);
				}
			} else if (text != null) {
				Renderer.drawText(text, x, textY, 0, BattleshipCanvas.offsetY, g, anchor);
			} else {
				Renderer.drawLine(textId, 0, x, textY, g, anchor);
			}
		} else {
			// Choice rows draw the label followed by text 35 when selectedIndex is above zero,
			// text 36 otherwise.
			if (selectedIndex > 0) {
				Renderer.drawLineTextLine(textId, 0, "", 35, 0, x, textY, 0, 0, g, anchor);
			} else {
				Renderer.drawLineTextLine(textId, 0, "", 36, 0, x, textY, 0, 0, g, anchor);
			}
		}

		g.setClip(0, 0, 240, 320);
		// Tiles image 75 across the bar as many whole times as fit, clipped to start 2 pixels in
		// and stop 9 pixels short of the bar width.
		if (!hideLine) {
			int lineX = (240 - totalWidth) / 2;
			g.setColor(0, 255, 0);
			g.setClip(lineX + 2, rectY, totalWidth - 9, GameBoard.sprites.images[75].getHeight());
			int repeats = totalWidth / GameBoard.sprites.images[75].getWidth();
			for (int i = 0; i < repeats; i++) {
				g.drawImage(GameBoard.sprites.images[75], lineX + i * GameBoard.sprites.images[75].getWidth() + 2, rectY + 3 + 6, 20);
			}
		}
	}
}
