import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * This is the core class for game rendering, control.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static final int MASK = 0x3FF;
    private static final int TILE_SIZE = 32;

    public static int frameMode = 1;
    public static byte[] bobTable = null;
    public static byte[] extraTable = null;
    public static boolean paused = false;

    // Position of the paged message text
    private static int iconX;
    private static int iconY;
    // Current page and page count of the paged message
    private static int cursorPos;
    private static int cursorMax;
    private static int[] steps = new int[4];

    public static Image backImage;
    public static Image cursorImage;
    public static Image bgImage;
    public static Image backdropImage;
    public static boolean dirty;

    // Player position and heading
    public static int cameraX;
    public static int cameraY;
    public static int cameraAngle;
    public static int focusZ;
    public static int cameraHeading;
    public static int mainRow;
    private static int angleSpeed;
    public static boolean isPaused;

    // The current index of the hovered picking menu item
    public static int hoverIndex;
    public static boolean actionLocked;
    private static boolean loadingStarted;

    // Wrap widths for message text
    public static int mainCol;
    public static int bonusRow;
    public static int bonusCol;
    private static int itemSpacing;

    public static int gameMode;
    public static int padY;
    public static boolean invertY;
    public static int curRank;
    public static int dialogTimer;
    public static boolean fullScreen;
    public static boolean skipIntro;
    public static int bonus;
    public static int penalty;

    // Start and length of each line of the current message
    private static short[] lineRanges = new short[1024];
    public static Bitmap currentScreen;
    public static Level2 activeDialog;
    private static int ballX;
    private static int ballY;
    private static int ballDX;
    private static int ballDY;
    public static int levelType;
    public static int pendingKind;
    private static int animPhase2;
    private static boolean wasFocused;
    public static boolean inputLocked2;
    public static boolean busy;
    public static Layout activeDialog2;
    private static int mapScrollX;
    private static int mapScrollY;
    public static boolean redrawPending = false;
    private static int fpsWindow;
    private static int frameStartB;
    private static int frameStartA;
    private static int[] keyHist = new int[10];
    private static boolean gridDirty;
    private static int menuSel;
    public static int[] menuState = new int[9];
    private static int streak;
    private static boolean muted;
    public static final int[] bounds = new int[4];
    public static final int[] menuBounds = new int[4];
    public static int bottomBarY;
    public static int fadeStep;
    private static int flagBits;
    public static int lastClick;
    public static boolean dirty2;
    public static short[] rewardIds = null;
    public static boolean autoMoving = false;

    public Hud hud;
    public static int dirtyFlags = 0;
    public static boolean hasSound;
    public static boolean needsRedraw = false;
    public static boolean cameraLocked = false;

    /**
     * Draws the overview map sized to the smaller of the free width and height, with one cw-pixel
     * cell per tile on a 32 by 32 grid. When reload is false only the objective markers and the
     * player marker are redrawn over what is already there.
     */
    private static final void drawMap(Painter g, boolean reload) {
        int availW = bounds[2] - 8;
        int availH = bottomBarY - 28;
        int cw;

        if (availW < availH) {
            // Cells are square, so the tighter of the two dimensions decides the cell size.
            // Integer division can leave cw at 0 on a very small screen, which would make the
            // scale division below fail.
            cw = availW / TILE_SIZE;
        }
        else {
            cw = availH / TILE_SIZE;
        }

        // Centres the 32-cell grid, whose half width is cw * 16, and makes the result relative to
        // the menu origin.
        int offsetX = bounds[2] / 2 - cw * 16 - menuBounds[0] + 10;
        int offsetY = bottomBarY / 2 - cw * 16 - menuBounds[1];
        // scale is 16.8 fixed point for map units per pixel: 4194304 / (cw << 8) is 16384 / cw, so
        // with cw = 8 a scale of 2048 turns a 64-unit tile into 8 pixels.
        int scale = 4194304 / (cw << 8);
        if (reload) {
            drawFrame(g, -menuBounds[0], -menuBounds[1], bounds[2], bounds[3] - 32, 0);

            int k = 0;

            for (int y = 0; y < TILE_SIZE; ++y) {
                for (int x = 0; x < TILE_SIZE; ++x) {
                    byte block;

                    // Tile flags are read row by row, with k advancing 32 per row, so the array
                    // must hold at least 1024 entries.
                    if (((block = Map.tileFlags[k + x]) & 8) != 0) {
                        g.setColor(0xFF00FF00);
                        g.fillRect(offsetX + cw * x + menuBounds[0], offsetY + cw * y + menuBounds[1], cw, cw);
                    }
                    else if ((block & 0x80) != 0) {
                        if ((block & 0x10) != 0) {
                            g.setColor(0xFFFF0000);
                            g.fillRect(offsetX + cw * x + menuBounds[0], offsetY + cw * y + menuBounds[1], cw, cw);
                        }
                        else if ((block & 0x20) != 0) {
                            g.setColor(0xFFFFFF00);

                            // Unlike the other tile fills, these stripe and edge lines add no
                            // menuBounds offset.
                            g.fillRect(offsetX + cw * x, offsetY + cw * y, cw, cw);
                            g.setColor(0xFF000000);

                            for (int j = 0; j < cw; j += 2) {
                                g.drawLine(offsetX + cw * x, offsetY + cw * y + j, offsetX + cw * x + cw, offsetY + cw * y + j);
                            }

                            g.drawLine(offsetX + cw * x, offsetY + cw * y, offsetX + cw * x, offsetY + cw * y + cw);
                            g.drawLine(offsetX + cw * x + cw, offsetY + cw * y, offsetX + cw * x + cw, offsetY + cw * y + cw);
                        }
                        else if ((block & 1) == 0) {
                            g.setColor(0xFFE0CFB0);
                            g.fillRect(offsetX + cw * x + menuBounds[0], offsetY + cw * y + menuBounds[1] + 1, cw, cw);
                            g.setColor(0xFF746C59);
                        }
                    }
                }

                k += TILE_SIZE;
            }

            g.setColor(0xFF746C59);

            // Walls are stored as 4-bit types, two per entry
            for (int n = 0; n < Map.wallCount; n++) {
                // Each wall type entry packs two 4-bit codes. Even n uses the low nibble and odd n
                // the high nibble, so wall 3 is entry 1 shifted right by 4.
                int cmd = Map.wallTypes[n >> 1] >> ((n & 1) << 2);
                cmd &= 15;

                // Only walls with bit 8 set are drawn, and only when their low three bits are 6 or
                // 0. The condition also strips bit 8 from cmd as it tests.
                if ((cmd & 8) != 0 &&
                        (((cmd &= 7) == 6) || (cmd == 0))) {
                    // Wall ends are byte coordinates shifted into 16.8 fixed point and divided by
                    // scale. Adding 128 before the shift by 8 rounds to the nearest pixel.
                    int x1 = ((Map.wallX[n << 1] & 0xff) << 19) / scale;
                    int x2 = ((Map.wallX[(n << 1) + 1] & 0xff) << 19) / scale;
                    g.drawLine(offsetX + (x1 + 128 >> 8), offsetY + (((Map.wallY[n << 1] & 0xff) << 19) / scale + 128 >> 8),
                            offsetX + (x2 + 128 >> 8), offsetY + (((Map.wallY[(n << 1) + 1] & 0xff) << 19) / scale + 128 >> 8));
                }
            }

            k = 0;

            for (int y = 0; y < TILE_SIZE; ++y) {
                for (int x = 0; x < TILE_SIZE; ++x) {
                    byte block;

                    // Tiles marked by any of bits 0x08, 0x10 or 0x20 already have their own fill,
                    // so their entities are not drawn.
                    if (((block = Map.tileFlags[k + x]) & 0x38) != 0) {
                        continue;
                    }

                    for (Actor item = World.tileEntities[k + x]; item != null; item = item.next) {
                        // Both players are left out here because the player is drawn as the
                        // blinking cursor at the end.
                        if (!(item == World.players[1] || item == World.players[0])) {
                            int idx = item.index();
                            int flags = Map.entityFlags[idx];
                            int owner = (flags & 0xff00) >> 8;

                            // Only entities with bit 0x200000 set and bit 0x10000 clear appear on
                            // the map.
                            if (0 != (flags & 0x200000) && 0 == (flags & 0x10000)) {
                                int color = 0;

                                boolean roundBlock = false;
                                int blockUseDisplayRect = 0;
                                int mask = 2;

                                if (item.sprite.kind == 5) {
                                    switch (item.sprite.id) {
                                        case 271:
                                        case 272:
                                            color = 0xFF00C0FF;
                                            break;
                                        case 273:
                                        case 274:
                                            color = 0xFFFF8400;
                                            break;
                                        default:
                                            color = 0xFF4A3018;
                                            break;
                                    }

                                    roundBlock = true;
                                }
                                else if ((flags & 0x400000) != 0) {
                                    color = 0xFF746C59;
                                    roundBlock = true;
                                }
                                else if (item.sprite.kind == 13) {
                                    color = 0xFF8D8068;
                                    roundBlock = true;
                                }
                                else if (item.sprite.kind == 3) {
                                    blockUseDisplayRect = 1;
                                    color = 0xFF0000FF;
                                    mask = 128;
                                }
                                else if (item.sprite.kind == 10 && owner == 0) {
                                    if (item.sprite.variant != 8) {
                                        color = 0xFF8000FF;
                                    }
                                }
                                else if (item.sprite.kind == 2) {
                                    if ((item.state.flags & 0x800) != 0) {
                                        blockUseDisplayRect = 1;
                                        color = 0xFF0000FF;
                                    }
                                    else {
                                        color = 0xFFFF8000;
                                    }

                                    mask = 128;
                                }
                                else if (item.sprite.kind == 7) {
                                    color = 0xFF8D8068;

                                    if (Level.showSecrets && owner == 0) {
                                        switch (item.sprite.id) {
                                            case 153:
                                            case 121:
                                            case 158:
                                                color = 0xFF00FFEA;
                                                break;
                                        }
                                    }
                                    else if ((item.sprite.id == 173) || (item.sprite.id == 180)) {
                                        color = 0;
                                    }
                                }
                                else if (Level.showSecrets && (item.sprite.kind == 6) && (item.sprite.variant != 4)) {
                                    color = 0xFF00FFEA;
                                }

                                // A colour of 0 means the entity is not shown. A mask of 0x80 also
                                // requires that the tile has been seen.
                                if (color == 0 || ((block & mask) == 0 && (0 != (mask & 0x80)))) {
                                    continue;
                                }

                                g.setColor(color);

                                // Entities with any of the 0xf000000 bits are drawn as a 64-unit
                                // span through their centre. The 0x3000000 bits choose a
                                // horizontal span, and otherwise the span is vertical.
                                if (0 != (flags & 0xf000000)) {
                                    int leftX;
                                    int rightX;
                                    leftX = rightX = Map.entityData[Map.entityXOffset + idx];
                                    int leftY;
                                    int rightY;
                                    leftY = rightY = Map.entityData[Map.entityYOffset + idx];

                                    if (0 != (flags & 0x3000000)) {
                                        leftX -= 32;
                                        rightX += 32;
                                    }
                                    else {
                                        leftY -= 32;
                                        rightY += 32;
                                    }

                                    // Only the left x gets the extra +1 before rounding, and the
                                    // objective lines below do the same.
                                    int xp = (leftX << 16) / scale + 1 + 128 >> 8;
                                    int xp3 = (rightX << 16) / scale + 128 >> 8;
                                    int yp = (leftY << 16) / scale + 128 >> 8;
                                    int yp3 = (rightY << 16) / scale + 128 >> 8;

                                    if (roundBlock) {
                                        g.drawLine(offsetX + xp, offsetY + yp, offsetX + xp3, offsetY + yp3);
                                    }
                                    else
                                        g.fillRect(offsetX + ((xp + xp3) >> 1) - cw / 4, offsetY + ((yp + yp3) >> 1) - cw / 4, cw / 2, cw / 2);
                                }
                                else
                                    if (blockUseDisplayRect != 0) {
                                        g.fillRect(offsetX + cw * x + cw / 4, offsetY + cw * y + cw / 4, cw / 2 + 2, cw / 2 + 2);
                                    }
                                    else
                                        g.fillRect(offsetX + cw * x + cw / 4 + 1, offsetY + cw * y + cw / 4 + 1, cw / 2, cw / 2);
                            }
                        }
                    }
                }

                k += TILE_SIZE;
            }
        }

        for (int n = 0; n < Level.objectiveCount; ++n) {
            if (Level.isDone(n) || Level.isHidden(n)) {
                continue;
            }

            // Objective positions pack x in bits 5 to 9 and y in bits 0 to 4, so 0x45 gives x 2
            // and y 5. Tile (0,0) is treated as no position.
            int x = (Level.objectivePos[n] >> 5) & 31;
            int y = (Level.objectivePos[n]) & 31;

            if (0 == ((x + y))) {
                continue;
            }

            if (0 != ((Map.tileFlags[(y * 32) + x]) & 0x80)) {
                // The colour switches between red and green every 1024 time units.
                g.setColor((((App.now / 1024) & 1) == 0) ? (0xFFFF0000) : (0xFF00FF00));
                // Tile coordinates are turned into world units at 64 per tile.
                Actor item = World.findEntity((x << 6), (y << 6), 32);

                if (null != item) {
                    int idx = item.index();
                    int flags = Map.entityFlags[idx];

                    int xp, xp2, yp, yp2;
                    xp = xp2 = Map.entityData[Map.entityXOffset + idx];
                    yp = yp2 = Map.entityData[Map.entityYOffset + idx];

                    if (0 != (flags & 0x3000000)) {
                        xp -= 32;
                        xp2 += 32;
                    }
                    else {
                        yp -= 32;
                        yp2 += 32;
                    }

                    xp = (xp << 16) / scale + 1 + 128 >> 8;
                    xp2 = (xp2 << 16) / scale + 128 >> 8;

                    g.drawLine(offsetX + xp, offsetY + ((yp << 16) / scale + 128 >> 8), offsetX + xp2, offsetY + ((yp2 << 16) / scale + 128 >> 8));
                }
                else
                    g.fillRect(offsetX + cw * x + cw / 4, offsetY + cw * y + cw / 4, cw / 2 + 2, cw / 2 + 2);
            }
        }

        // Blink the player marker
        if (App.now > streak) {
            streak = App.now + 333;
            muted = !muted;
        }

        int c;

        // Only headings 0, 256, 512 and 768 within the 0 to 1023 turn select a frame. Any other
        // heading falls back to frame 0.
        switch ((cameraHeading & MASK)) {
            default:
            case 256:
                c = 0;
                break;

            case 768:
                c = 1;
                break;

            case 0:
                c = 2;
                break;

            case 512:
                c = 3;
                break;
        }

        // Frames are 4 pixels apart in the cursor strip, and the blink frames start 16 pixels
        // further on.
        c *= 4;

        if (muted) {
            c += 16;
        }

        // Camera world units are converted at 64 per cell, with an offset to the cell centre.
        int xp = offsetX + cw * (cameraX - 32) / 64 + cw / 2;
        int yp = offsetY + cw * (cameraY - 32) / 64 + cw / 2;

        if (yp < menuBounds[1] + menuBounds[3]) {
            g.drawImageRegion(cursorImage, 0, c, 4, 4, xp, yp, 3, 0);
        }
    }

    /**
     * Closes the current message and picks the next screen. The current screen is released and set
     * to null, so it must not be null when this is called.
     */
    private static void resetLevel(boolean forceQuest) {
        busy = true;
        hoverIndex = -1;
        redrawPending = false;
        GameCanvas.currentScreen.release();
        GameCanvas.currentScreen = null;

        // The map is redrawn only when no fade is running and the closing message was of a
        // map-related type.
        if (((0 == fadeStep) && ((levelType == 3) || (levelType == 4) || ((levelType == 2) && (pendingKind == 1))))) {
            World.redrawMap = true;
        }

        if (Map.highlightActive && (Popup.highlighted != null)) {
            int idx = Popup.highlighted.index();
            // Clears the highlight delay that layoutText wrote into bits 8 to 15.
            Map.entityFlags[idx] &= ~0xff00;
            Map.highlightActive = false;
            Popup.highlighted = null;
        }

        if ((World.isTimed())) {
            // This turns the stored start time into elapsed time, so it must run only once for
            // each timed run.
            World.elapsedTime = App.clock - World.elapsedTime;
            setScreen(18);
        }
        else
            if (padY == 5 && !loadingStarted) {
                setScreen(5);
            }
            else
                setScreen(3);

        // Screen 1 takes precedence over whichever screen was just chosen.
        if (inputLocked2) {
            setScreen(1);
        }

        busy = false;

        if (wasFocused) {
            // The quest flag is set only for the duration of the activate call.
            World.questActive = forceQuest;
            activeDialog2.activate();
            World.questActive = false;
        }

        dirtyFlags |= 64;
    }

    /**
     * Wraps the text into currentScreen and records each line's start and length in lineRanges. It
     * also resets the scroll and timing state for a new message.
     */
    private static final void layoutText(Bitmap text, int mode, int flags) {
        int pos = 0;
        int start = 0;
        Bitmap prefix = Bitmap.scratch();

        // ballX is the most lines allowed at the first width before the alternative width is
        // tried.
        if (mode == 3) {
            ballX = 4;
        }
        else
            if (mode == 8) {
                ballX = 3;
            }
            else
                if (mode == 2) {
                    ballX = 3;
                }
                else
                    ballX = 4;

        if ((mode == 1) || ((mode == 5) && ((0 != (flags & 2)) || (0 != (flags & 4))))) {
            Actor item;
            needsRedraw = true;

            if ((null != (item = Level.target)) && (null != item.sprite)
                    && ((item.sprite.kind == 2) || (item.sprite.kind == 3))) {
                int delay = 160;

                Map.highlightActive = true;
                Popup.highlighted = item;
                int idx = item.index();

                if (item.sprite.kind == 2) {
                    delay = 128;
                }

                // Stores the highlight delay in bits 8 to 15 of the entity flags, 128 for kind 2
                // and 160 otherwise.
                Map.entityFlags[idx] = Map.entityFlags[idx] & ~0xff00 | delay << 8;
                World.counters[4] = 0;
            }
        }

        if ((null == GameCanvas.currentScreen)) {
            GameCanvas.currentScreen = Bitmap.obtain();
        }
        else {
            GameCanvas.currentScreen.setLength(0);
        }

        if ((0 != (flags & 4)) || (0 != (flags & 1))) {
            World.counters[4] = 1;

            prefix.setLength(0);
            Bitmap.loadString((short) 1, (short) 50, prefix);
            text.append(prefix);
        }

        if ((mode == 8)) {
            if (Level.stats[15] > 0) {
                prefix.setLength(0);
                Bitmap.loadString((short) 1, (short) 129, prefix);
                text.append(prefix);
            }

            int width = bonusCol;
            prefix.setLength(0);
            prefix.append("   ");

            // Two indented lines, then the rest; retried with the other width if too long
            for (int k = 0; k < 2; ++k) {
                currentScreen.append(prefix);
                int from = currentScreen.length;
                currentScreen.appendFrom(text, 0);
                int offset = currentScreen.wrapRange(from, width - prefix.length, 1, '|');

                currentScreen.append(prefix);
                from = currentScreen.length;
                currentScreen.appendFrom(text, offset);
                offset += currentScreen.wrapRange(from, width - prefix.length, 1, '|');

                from = currentScreen.length;
                currentScreen.appendFrom(text, offset);
                currentScreen.wrapRange(from, width, -1, '|');

                if (k == 0) {
                    if (currentScreen.lineCount() <= 3) {
                        break;
                    }

                    currentScreen.setLength(0);
                    width = itemSpacing;
                }
            }
        }
        else
            if (mode == 3) {
                currentScreen.append(text);
                currentScreen.wrap(bonusRow);

                int l = currentScreen.lineCount();

                if (l > ballX) {
                    currentScreen.setLength(0);
                    currentScreen.append(text);
                    currentScreen.wrap(mainCol);
                }
            }
            else {
                currentScreen.append(text);
                currentScreen.wrap(bonusCol);

                int l = currentScreen.lineCount();

                // These modes allow one extra line before switching width.
                if (mode == 2 || mode == 9) {
                    l--;
                }

                if (l > ballX) {
                    currentScreen.setLength(0);
                    currentScreen.append(text);
                    currentScreen.wrap(itemSpacing);
                }
            }

        int length = currentScreen.length;
        mapScrollX = 0;

        // Split the wrapped text into lines at each '|'
        for (; pos < length; ++pos) {
            if (currentScreen.charAt(pos) == '|') {
                lineRanges[mapScrollX * 2] = (short) start;
                lineRanges[mapScrollX * 2 + 1] = (short) (pos - start);
                ++mapScrollX;
                start = pos + 1;
            }
        }

        // The text after the last separator is always recorded as a final line, even if it is
        // empty.
        lineRanges[mapScrollX * 2] = (short) start;
        lineRanges[mapScrollX * 2 + 1] = (short) (length - start);
        ++mapScrollX;
        mapScrollY = 0;
        ballY = App.now;
        ballDY = 0;

        ballDX = App.now;

        activeDialog = null;
        animPhase2 = flags;
        levelType = mode;
        prefix.release();
    }

    /**
     * Loads the message string for the table and entry given, then opens it as a dialog. The
     * temporary buffer is released afterwards.
     */
    public static final void showDialog(Layout child, short pos_table, short pos_frame, int mode, int flags, boolean menu) {
        Bitmap src = Bitmap.obtain();

        Bitmap.loadString(pos_table, pos_frame, src);
        startDialog(child, src, mode, flags, menu);
        src.release();
    }

    public static final void startDialog(Layout child, Bitmap text, int mode, int flags, boolean menu) {
        wasFocused = menu;
        inputLocked2 = false;
        activeDialog2 = child;
        layoutText(text, mode, flags);
        setScreen(8);
    }

    private static final void renderFrame(int frontX, int frontY, int steps2, int startX, int startY, int cursorW, int cursorH) {
        // Because dirty2 is set just above, the early return never happens.
        dirty2 = true;

        if (!(dirty2 || (0 != lastClick && App.now >= lastClick))) {
            return;
        }

        dirty2 = false;
        lastClick = 0;
        frameStartA = App.now;
        fpsWindow = App.time();

        // Cell coordinates are converted to 16-unit steps pointing at the centre of each step.
        Map.renderView((frontX << 4) + 8, (frontY << 4) + 8, (steps2 << 4) + 8, startX, startY, cursorW, cursorH);

        frameStartB = App.time();
        ++flagBits;

        if (!cameraLocked) {
            Popup.update(bonus, penalty);
        }

        if (!(Map.viewChanged())) {
            dirtyFlags |= 64;
        }
        else
            if (Map.needsRepaint()) {
                dirtyFlags |= 64;
            }
    }

    public static final void startGame(boolean demo) {
        fullScreen = true;
        gridDirty = true;
        menuSel = 1;

        for (int i = 0; i < 10; ++i) {
            keyHist[i] = 0;
        }

        if (!demo) {
            angleSpeed = 4;
            cameraHeading = cameraAngle;
            setScreen(10);
        }
    }

    public static final void loadResources(boolean intro) {
        curRank = 0;
        Level.reset();

        releaseResources();
        Map.reset();

        // Load the logo image for the dialog
        try {
            // A missing logo is reported, and loading goes on without it.
            Dialog.logo = Image.createImage("/logo.png");
        }
        catch (Exception e) {
            App.report(e, -1);
        }

        // Old resources were released just above, so collection runs before the intro allocates.
        System.gc();

        if (intro) {
            try {
                Thread.sleep(1L);
            }
            catch (InterruptedException ex) {
            }

            resetInput();

            if (!skipIntro) {
                if (Bitmap.multiLanguage) {
                    Dialog.prepare();
                    Dialog.stage = 2;
                    Dialog.show(20, Dialog.stage);
                    Dialog.show(19);
                }
                else {
                    Dialog.show(20);
                }
            }
            else
                // Skip the opening scenes
                {
                    Level.reset();
                    Map.load();
                    World.init();
                    showLevelResult(dialogTimer, true);
                }
        }
        else
            Dialog.show(3);
    }

    public static final void showMenu() {
        if (cameraLocked) {
            GameCanvas.setSelectionBoth((short) 1, (short) 26, (short) 1, (short) 52);
        }
        else
            if (gameMode == 6) {
                GameCanvas.setSelectionBoth((short) 1, (short) 52, (short) 1, (short) 53);
            }
            else {
                GameCanvas.setSelectionBoth((short) 1, (short) 52, (short) 1, (short) 55);

                if (autoMoving) {
                    GameCanvas.clearSelectionB();
                }
            }
    }

    public final static void resumeGame() {
        markDirty();
        dirtyFlags |= 2;
        hasSound = true;
        // Resets both clocks together so that time spent paused does not count as elapsed.
        App.now = App.lastTick = App.time();

        if (gameMode != 1) {
            if (gameMode == 14 || gameMode == 9) {
                dirtyFlags &= (~2);
            }
            else
                if (gameMode == 15) {
                    dirtyFlags &= (~2);
                }
                else
                    if (gameMode == 6) {
                        isPaused = false;
                    }
                    else
                        if (gameMode == 21 || gameMode == 7 || gameMode == 16) {
                            dirtyFlags &= (~2);
                        }
                        else if (gameMode == 3) {
                        }
                        else if (gameMode == 8) {
                            menuState[0] = 0;
                            invertY = true;
                        }
                        else if (gameMode == 2) {
                            dirtyFlags &= (~2);
                        }
        }

        resetInput();
    }

    private static final void scrollBy(int delta) {
        if (delta < 0) {
            // Stepping back from the first page does not scroll. In mode 9 it leaves the message
            // instead.
            if (cursorPos == 0) {
                if (gameMode == 9) {
                    loadResources(false);
                }

                return;
            }
        }

        cursorPos += delta;
    }

    // Draws the current page of a paged message with its soft-key labels
    private static final void drawHud2(Painter g) {
        // Nothing is drawn once the page index goes past the last page.
        if (cursorPos >= cursorMax) {
            return;
        }

        drawFrame(g, 0, 0, bounds[2], bounds[3], 1);

        int time = App.time();
        // bobTable needs at least 4 entries. It cycles every 400 ms to make the cursor bob.
        byte bob = bobTable[(time / 100) % 4];

        int x = -menuBounds[0] + bounds[2] - 6;
        int y = -menuBounds[1] + bounds[3] - 2;
        Bitmap text = Bitmap.obtain();

        // In mode 14 the back label is hidden on the first page.
        if (gameMode != 14 || cursorPos > 0) {
            text.setLength(0);
            Bitmap.loadString((short) 5, (short) 76, text);
            text.finish();
            g.drawText(text, -menuBounds[0] + 15, y, 36);
        }

        text.setLength(0);

        Bitmap text2 = Bitmap.scratch();

        // Pages before the last show the next-page label and the top-right label. The last page
        // shows only the close label.
        if (cursorPos < cursorMax - 1) {
            Bitmap.loadString((short) 1, (short) 56, text);
            Bitmap.loadString((short) 1, (short) 39, text2);
        }
        else {
            Bitmap.loadString((short) 1, (short) 42, text);
        }

        text.finish();
        text2.finish();

        g.drawText(text, x, y, 40);
        g.drawText(text2, x, 2, 8);

        if (menuState[0] == 0) {
            g.drawCursor(bob + (-menuBounds[0] + 3), y - 1, 32);
        }
        else
            if (menuState[0] == 1) {
                // Labels are measured at 7 pixels per character to place the cursor to their left.
                g.drawCursor(x + bob - (text.length * 7 + 5), y - 1, 40);
            }
            else {
                g.drawCursor(x + bob - (text2.length * 7 + 5), 13, 40);
            }

        text.release();
        text2.release();

        // steps holds page starts in lines, so cursorPos + 1 must be a valid index. With 4
        // entries, at most 3 pages can be shown.
        int delta = (steps[cursorPos + 1] - steps[cursorPos]);
        g.drawTextLines(currentScreen, iconX, iconY, 16, 0, steps[cursorPos], delta);
    }

    public static final void restart() {
        executeQueue(false);
    }
}
