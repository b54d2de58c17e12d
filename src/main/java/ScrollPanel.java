/*
 * A bordered text box whose content can scroll vertically. layout wraps the text to the panel
 * width minus both margins and records the total content height. paint draws the body, corner and
 * edge sprites, the visible rows from the current offset, a proportional scroll indicator when
 * content overflows, and a footer. handleKey sets a scroll direction or returns to the parent
 * screen; animate and tick move scrollPos by that speed until stopScroll zeroes it.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollPanel extends Screen {

	/**
	 * Passed to Screen as the anchor and used as the base text drawing flags.
	 */
	private int flags;
	private int textId;
	private byte[][] rows;
	public int margin;
	private int spacing;
	// scroll position in fixed point with 10 fractional bits
	private int scrollPos;
	private int contentHeight;
	private int scrollSpeed;
	private boolean leftSide;

	public ScrollPanel(int index, Screen parent, int lineSpacing, int anchor, boolean isLeft) {
		super(anchor, parent);
		textId = index;
		leftSide = isLeft;
		flags = anchor;
		margin = 13;
		spacing = lineSpacing;
		layout();
	}

	public final void layout() {
		rows = Renderer.wrapLine(textId, 240 - 2 * margin, false);
		// No spacing follows the last row: 3 rows of height 12 with spacing 2 give 3 * 14 - 2 =
		// 40.
		contentHeight = rows.length * (Renderer.heightOf(textId) + spacing) - spacing;
	}

	@Override
	public final void paint(Graphics g, int x, int y) {
		// Drops the 10 fractional bits to get a whole-pixel offset.
		int scrollTop = scrollPos >> 10;
		// Visible height is the 320-pixel screen minus the menu top and one line height.
		int visibleBodyHeight = 320 - BattleshipCanvas.menuY - BattleshipCanvas.lineHeight;
		// Top and bottom of the view as fractions of the content in 1/1024 units, rounded;
		// scrollTop 0, view 200 and content 400 give 0 and 512.
		int indicatorStart = ((scrollTop << 10) + contentHeight / 2) / contentHeight;
		int indicatorEnd = (((scrollTop + visibleBodyHeight) << 10) + contentHeight / 2) / contentHeight;
		int drawFlags = flags;
		// While content still extends past the visible bottom, only the bits of flags found in 13
		// are kept for drawing.
		if (scrollTop + visibleBodyHeight <= contentHeight) {
			drawFlags = flags & 13;
		}

		int type = Renderer.typeOf(textId);
		int gap = Renderer.gapOf(textId);

		g.setColor(14277598);
		// The body fill is inset 5 pixels, while the corner sprites sit 5 pixels outside the
		// margin.
		g.fillRect(margin + 5, BattleshipCanvas.menuY + 5, 240 - 2 * margin - 10, visibleBodyHeight - 10);
		g.drawImage(GameBoard.sprites.images[14], margin - 5, BattleshipCanvas.menuY - 5, 0);
		g.drawImage(GameBoard.sprites.images[15], margin - 5, BattleshipCanvas.menuY + visibleBodyHeight + 5,
				36);
		g.drawImage(GameBoard.sprites.images[16], 240 - margin + 5, BattleshipCanvas.menuY - 5, 24);
		g.drawImage(GameBoard.sprites.images[13], 240 - margin + 5,
				BattleshipCanvas.menuY + visibleBodyHeight + 5, 40);

		short cornerWidth = GameBoard.sprites.imageWidths[14];
		short edgeWidth = GameBoard.sprites.imageWidths[10];
		// Tiles needed to span between the corners; the added 1 covers any remainder.
		int horizontalTiles = ((240 - 2 * margin) - 2 * cornerWidth + 10) / edgeWidth + 1;
		for (int i = 0; i < horizontalTiles; i++) {
			g.drawImage(GameBoard.sprites.images[10], margin + cornerWidth + i * edgeWidth - 5,
					BattleshipCanvas.menuY - 5, 0);
			g.drawImage(GameBoard.sprites.images[9], margin + cornerWidth + i * edgeWidth - 5,
					BattleshipCanvas.menuY + visibleBodyHeight + 5, 36);
		}

		short cornerHeight = GameBoard.sprites.imageHeights[14];
		short edgeHeight = GameBoard.sprites.imageHeights[12];
		int verticalTiles = (visibleBodyHeight - 2 * cornerHeight + 10) / edgeHeight + 1;
		for (int i = 0; i < verticalTiles; i++) {
			g.drawImage(GameBoard.sprites.images[12], margin - 5,
					BattleshipCanvas.menuY + cornerHeight + i * edgeHeight - 5, 0);
			g.drawImage(GameBoard.sprites.images[11], 240 - margin + 5,
					BattleshipCanvas.menuY + cornerHeight + i * edgeHeight - 5, 24);
		}

		// Rows are not drawn while the sending screen is current.
		if (BattleshipCanvas.currentScreen != BattleshipCanvas.sendingScreen) {
			Renderer.drawLines(rows, scrollTop, margin, BattleshipCanvas.menuY, 240 - 2 * margin,
					visibleBodyHeight, g, drawFlags, spacing, type, gap);
		}
		g.setClip(0, 0, 240, 320);

		// The indicator appears only when the view covers less than the whole content, i.e. a
		// fraction below 1024.
		if (indicatorEnd - indicatorStart < 1024) {
			g.setColor(1328764);
			g.fillRect(240 - margin, BattleshipCanvas.menuY, 12, visibleBodyHeight);
			g.setColor(12706303);
			// Scales the fraction to track pixels, e.g. 512 * 198 >> 10 = 99.
			int indicatorTop = (indicatorStart * (visibleBodyHeight - 2)) >> 10;
			int indicatorBottom = (indicatorEnd * (visibleBodyHeight - 2)) >> 10;
			g.fillRect(240 - margin + 1, BattleshipCanvas.menuY + indicatorTop + 1, 10,
					indicatorBottom - indicatorTop);
			g.setColor(0);
			g.drawRect(240 - margin, BattleshipCanvas.menuY, 11, visibleBodyHeight - 1);
		}

		if (leftSide) {
			GameBoard.paintFooter(g, -1, -1, 13);
		} else {
			GameBoard.paintFooter(g, 15, -1, 24);
		}
	}

	/**
	 * Does nothing when the content fits in the view.
	 */
	public final void animate(int deltaMs) {
		int visibleBodyHeight = 320 - BattleshipCanvas.menuY - BattleshipCanvas.lineHeight;
		if (visibleBodyHeight > contentHeight) {
			return;
		}

		// Five rows per second in fixed point; with row height 12, spacing 2, speed 1 and 100 ms
		// this adds 7168, i.e. 7 pixels.
		int perSecondScroll = 5120 * (Renderer.heightOf(textId) + spacing);
		scrollPos += (scrollSpeed * perSecondScroll * deltaMs) / 1000;
		if (scrollPos < 0) {
			scrollPos = 0;
		}

		// Clamps so the bottom of the view never passes the end of the content.
		if ((visibleBodyHeight << 10) + scrollPos > contentHeight << 10) {
			scrollPos = (contentHeight - visibleBodyHeight) << 10;
		}
	}

	/**
	 * Advances as if 100 ms had passed.
	 */
	public final void tick() {
		animate(100);
	}

	public final void onLeave() {
	}

	@Override
	public final void handleKey(int key) {
		// These keys reset scroll state and hand control back to the parent screen.
		if (key == 256 || key == 1024 || key == 2048) {
			scrollPos = 0;
			scrollSpeed = 0;
			BattleshipCanvas.currentScreen = parent;
			BattleshipCanvas.currentScreen.onLeave();
		}

		// Key 1 scrolls back and key 2 forward; the speed persists until stopScroll, and other
		// keys leave it unchanged.
		if (key != 1) {
			if (key == 2) {
				scrollSpeed = 1;
			}
		} else {
			scrollSpeed = -1;
		}

	}

	@Override
	public final void stopScroll() {
		scrollSpeed = 0;
	}
}
