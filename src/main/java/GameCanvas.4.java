import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
	public static int frameMode = 1;
	public static byte[] bobTable = null;
	public static byte[] dataBuffer = null;
	public static int frameCounter2;
	public static boolean paused = false;
	private static int[] rectBuffer = new int[4];

	public static Image titleImage;
	public static Image iconImage;
	public static Image backImage;
	public static Image bgImage;
	public static Image backdropImage;
	public static Image buttonImage;
	public static Image barImage;
	private static Image barImage2 = null;
	public static Image imageOverlay = null;

	public static boolean dirty;
	public static int centerX;
	public static int centerY;
	public static int cameraX2;
	public static int cameraY2;
	public static int cameraZ;
	public static int cam_ang;
	public static int focusX;
	public static int focusY;
	public static int focusZ;
	public static int cameraHeading;
	public static int cameraHeadingNext;
	public static int cameraMode = 0;
	public static int cameraSin;
	public static int cameraCos;
	public static int dirX;
	public static int dirY;
	public static int ammo;
	public static int gridTop;
	public static int hoverIndex;
	public static int moveSpeed;

	public static boolean cameraFlag;
	private static boolean waitFinished;
	public static int stateValue;
	public static int gameState;
	public static int creditsMode;
	public static short textId;
	public static int returnState;
	public static int stateTimer;
	public static boolean snapCamera;
	public static int menuIndex;
	public static TextBlock scrollText;
	private static int pageLines;
	private static int pageTime;
	private static int revealCount;
	private static int textFlags;
	public static Selection selection;
	private static int totalLines;
	private static int scrollLine;
	private static int scrollStartTime;
	private static int scrollDuration;
	private static int scrollPeriod;
	private static int scrollLineCount;
	private static int lineHeight;
	private static boolean scrollFinished;
	private static boolean clearSnap;
	public static int[] menuState = new int[9];
	public static boolean scrollActive;

	public static final int[] viewBounds = new int[4];
	public static final int[] menuBounds = new int[4];
	public static final int[] bounds2 = new int[4];
	public static final int[] fadeBounds = new int[4];
	private static final byte[] byteStack = new byte[16];

	public static int stepCount;
	public static short[] textBuffer = null;
	public static boolean tutorialActive = false;
	public static int tutorialStep = 0;
	public static int tutorialHeading = 0;
	private static Image tutorialImage = null;
	private static Image tutorialImage2 = null;
	public static int tutorialTime = 0;
	public static boolean actionPending = false;
	public static int actionTime = 0;
	public static boolean aimMode = false;
	public static int aimX;
	public static int aimY;
	public static int aimZ;

	private static final void startScrollText() {
		initScrollText((short) 1, (short) 173, true, 24, 1, 1000);
	}

	private static final void closeScrollText() {
		scrollText.dispose();
		scrollText = null;
		System.gc();
		changeState(returnState, false);
	}

	private static final void closeScrollTextToMenu() {
		scrollText.dispose();
		scrollText = null;
		System.gc();
		Menu.show(1);
	}

	/**
	 * Draws a frame: style 0 tiles the button image in 38 pixel wide columns,
	 * style 1 builds a border from the corners and edges of the backdrop image.
	 */
	public static final void drawFrame(Painter painter, int x, int y, int width, int height, int style) {
		if (style == 0) {
			int firstWidth;
			// The first column is as wide as the button image, but never wider than the menu
			// width; the columns after it repeat the image's rightmost 38 pixels.
			int column = firstWidth = buttonImage.getWidth() > menuBounds[2] ? menuBounds[2] : buttonImage.getWidth();
			int rowHeight = buttonImage.getHeight();
			int columnWidth = 38;
			for (int row = 0; row < height; row += rowHeight) {
				// The last row and the last column are cut to the space left, so the frame never
				// draws past width or height.
				rowHeight = row + rowHeight > height ? height - row : rowHeight;
				painter.drawRegion(buttonImage, 0, 0, firstWidth, rowHeight, x, y + row);
				for (; column < width; column += columnWidth) {
					columnWidth = column + columnWidth > width ? width - column : columnWidth;
					painter.drawRegion(buttonImage, firstWidth - 38, 0, 38, rowHeight, x + column, y + row);
				}
				// The column position and width are reset for every row, because the inner loop
				// changed both.
				column = firstWidth;
				columnWidth = 38;
			}
			return;
		}
		if (style == 1) {
			int cornerWidth = backdropImage.getWidth();
			int cornerHeight = backdropImage.getHeight();
			painter.drawTransformed(backdropImage, 0, 0, cornerWidth, cornerHeight, x, y + height - cornerHeight, 0, 0);
			painter.drawTransformed(backdropImage, 0, 0, cornerWidth, cornerHeight, x + width - cornerWidth, y + height - cornerHeight, 0, 2);
			painter.drawTransformed(backdropImage, 0, 0, cornerWidth, cornerHeight, x, y, 0, 1);
			painter.drawTransformed(backdropImage, 0, 0, cornerWidth, cornerHeight, x + width - cornerWidth, y, 0, 3);
			// Edges are stretched from a 14 pixel strip at the corner image's right side, and the
			// fill from a 6 by 6 patch, between the corner pieces.
			painter.drawStretched(backdropImage, cornerWidth - 14, 0, 14, cornerHeight, x + cornerWidth, y, width - 2 * cornerWidth, cornerHeight, 3);
			painter.drawStretched(backdropImage, cornerWidth - 14, 0, 14, cornerHeight, x + cornerWidth, y + (height - cornerHeight), width - 2 * cornerWidth, cornerHeight, 0);
			painter.drawStretched(backdropImage, 0, 0, cornerWidth, 6, x, y + cornerHeight, cornerWidth, height - 2 * cornerHeight, 0);
			painter.drawStretched(backdropImage, 0, 0, cornerWidth, 6, x + width - cornerWidth, y + cornerHeight, cornerWidth, height - 2 * cornerHeight, 3);
			painter.drawStretched(backdropImage, cornerWidth - 6, 0, 6, 6, x + cornerWidth, y + cornerHeight, width - 2 * cornerWidth, height - 2 * cornerHeight, 0);
		}
	}

	private static final void initScrollText(short group, short id, boolean centered, int lineHeight, int extraLines, int scrollPeriod) {
		if (scrollText == null) {
			scrollText = TextBlock.create();
		} else {
			scrollText.reset(0);
		}
		TextBlock.load(group, id, scrollText);
		if (centered) {
			scrollText.center();
		}
		// The wrap width assumes about 7 pixels per character, after 8 pixels of margin.
		scrollText.wrap((viewBounds[2] - 8) / 7);
		// extraLines adds blank lines after the text, so the scroll ends only after they have
		// passed.
		scrollLineCount = scrollText.getLineCount() + extraLines;
		scrollStartTime = -1;
		GameCanvas.scrollPeriod = scrollPeriod;
		GameCanvas.lineHeight = lineHeight;
		scrollFinished = false;
	}

	private static final void drawScrollTextWithPrompt(Painter painter) {
		drawScrollText(painter);
		if (scrollFinished) {
			TextBlock prompt;
			(prompt = TextBlock.getShared()).reset(0);
			TextBlock.load((short) 1, (short) 42, prompt);
			prompt.center();
			painter.drawText(prompt, centerX - 24, menuBounds[3] - 24, 2);
			// bobTable is indexed by a four step cycle that advances every 100 ms, so the arrow
			// sways beside the prompt.
			byte bob = bobTable[App.frameTime / 100 % 4];
			painter.drawArrow(centerX - 38 + bob, menuBounds[3] - 24, 2);
			prompt.dispose();
		}
	}

	public static final void drawScrollText(Painter painter) {
		// time needed to scroll by one line
		int lineTime = scrollPeriod * ((lineHeight << 16) / 12) >> 16;
		// A start time of -1 marks text that has not been drawn yet; the first draw fixes the
		// start and the total duration.
		if (GameCanvas.scrollStartTime == -1) {
			GameCanvas.scrollStartTime = App.time;
			int visibleLines = 220 / lineHeight;
			// In state 15 the scroll ends when the last line reaches the top area; otherwise it
			// runs on for the visible lines less two, so the text leaves the 220 pixel view first.
			if (gameState == 15) {
				scrollDuration = lineTime * scrollLineCount;
			} else {
				scrollDuration = lineTime * (scrollLineCount + (visibleLines - 2));
			}
		}
		int now = App.time;
		int startTime = GameCanvas.scrollStartTime;
		// Once the time runs out, startTime is moved forward so the text holds at its final offset
		// and scrollFinished is set.
		if (now - startTime > scrollDuration) {
			startTime = now - scrollDuration;
			scrollFinished = true;
		}
		painter.setBounds(viewBounds);
		// On views taller than 220 pixels, the clip limits the scroll to a 220 pixel band centred
		// vertically.
		if (viewBounds[3] > 220) {
			painter.setClip(0, (viewBounds[3] - 220) / 2, viewBounds[2], 220);
		}
		// Elapsed time and line height are each shifted by 8 so their product is back in pixels
		// after the shift by 16; the text starts 220 pixels down and moves up.
		int textY = 220 - ((now - startTime << 8) / lineTime * (lineHeight << 8) >> 16);
		painter.drawTextBlock(scrollText, centerX, textY, lineHeight, 1, 0, -1);
		painter.flush();
	}

	private static final void handleTextKey(int keyCode) {
		int action;
		if ((action = getAction(keyCode)) == 6) {
			// The first press reveals the whole page if it is still appearing; the next one turns
			// the page, and on the last page it closes the text.
			if (revealCount < pageLines && revealCount < totalLines - scrollLine) {
				revealCount = pageLines;
			} else if (scrollLine < totalLines - pageLines) {
				pageTime = App.frameTime;
				revealCount = 0;
				scrollLine += pageLines;
				// With flag 4 or 1, the last page is pulled back so it stays full and does not run
				// past the text.
				if (((textFlags & 4) != 0 || (textFlags & 1) != 0) && scrollLine + pageLines > totalLines) {
					scrollLine = totalLines - pageLines;
				}
			} else {
				closeText(false);
			}
		} else if (action == 3) {
			// With flag 2 on the last page, up and down step World.options[4] through 0 to 2, and
			// scroll only once it reaches 0.
			if (scrollLine >= totalLines - pageLines && 0 != (textFlags & 2)) {
				short option;
				if ((option = World.options[4]) == 0) {
					scrollLine--;
					if (scrollLine < 0) {
						scrollLine = 0;
					}
				} else {
					World.options[4]--;
				}
			} else {
				scrollLine--;
				if (scrollLine < 0) {
					scrollLine = 0;
				}
			}
		} else if (action == 4) {
			if (scrollLine >= totalLines - pageLines && 0 != (textFlags & 2)) {
				short option;
				if ((option = World.options[4]) < 2) {
					World.options[4]++;
				}
			} else {
				scrollLine++;
				if (scrollLine > totalLines - pageLines) {
					scrollLine = totalLines - pageLines;
					if (0 == (textFlags & 2) && scrollLine < 0) {
						scrollLine = 0;
					}
				} else {
					pageTime = App.frameTime;
					// Scrolling one line shows the page at once except for its new bottom line,
					// which is revealed.
					revealCount = pageLines - 1;
				}
			}
		} else if (action != 3 && action != 4 || (textFlags & 5) == 0 || scrollLine < totalLines - pageLines) {
			if (action != 14 && action != 7) {
				if (action != 5 && action != 3) {
					if (action == 4) {
						scrollLine += pageLines;
						if (scrollLine > totalLines - pageLines) {
							scrollLine = Math.max(totalLines - pageLines, 0);
						}
					}
				} else {
					scrollLine -= pageLines;
					if (scrollLine < 0) {
						scrollLine = 0;
					}
				}
			} else {
				closeText(true);
			}
		} else {
			short option = World.options[4];
			World.options[4] = (short) (option ^ 1);
		}
		// In state 3 the HUD is redrawn after each key, but only while World.viewMode is 0.
		if (gameState == 3 && World.viewMode == 0) {
			updateHud();
		}
	}

	private static final boolean handleGameKey(int keyCode, boolean unused) {
		return false;
	}
}
