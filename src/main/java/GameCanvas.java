/*
 * Runs the game on a full-screen MIDP canvas. A thread started by start() loops in run(): each
 * pass advances game time, drains queued keys, updates the world for the current gameMode and
 * renders into backBuffer, which paint() then copies to the screen. Nearly all state lives in
 * static fields shared with World, Map, Dialog, PageHistory and Popup. Each frame's drawing is
 * chosen by gameMode together with the redrawFlags bits, and renderFrame clears each bit as it
 * draws that layer. setScreen is the single way to change gameMode: it tidies up after the old
 * mode and then prepares the new one. Besides the 3D walk-through, the class drives message
 * panels, scrolling text, help pages, the automap, loading screens, a stage map animation,
 * cocktail mixing and a throwing minigame with a high-score table.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main game class
public final class GameCanvas extends Canvas implements Runnable
{
    public static int frameMode = 1;
    /**
     * Offsets for bobbing cursors, copied from App.bobTable by loadSettings. Draw code indexes it
     * with a time divided by 100 or 200, modulo 4, so it needs at least four entries.
     */
    public static byte[] bobTable = null;
    /**
     * Action codes for the digit keys '0' to '9', copied from App.digitActions by loadSettings.
     * keyToAction indexes it with the key code minus KEY_NUM0.
     */
    public static byte[] digitActions = null;
    /**
     * Game time until which processKeys leaves the key queue alone; 0 means no hold. When that
     * time has passed, mode 3 gets its soft keys back through showMenu and the value returns to 0.
     */
    public static int keyDelayUntil;
    public static boolean paused = false;
    /**
     * Where drawHelpPage starts the help text: initHelpPages puts it 10 pixels in from the
     * screen's left edge and 20 pixels down from its top.
     */
    private static int helpTextX;
    private static int helpTextY;
    /**
     * helpPage is the page on show and helpPageCount the number of pages. Once helpPage reaches
     * helpPageCount, the run loop leaves the help screen for the main menu.
     */
    private static int helpPage;
    private static int helpPageCount;
    /**
     * Character offsets into screenText at which each help page begins. The entry after the last
     * page holds the text length, so page n runs from entry n to entry n + 1.
     */
    private static int[] helpPageStarts = new int[4];
    public static Image fontImage;
    public static Image backImage;
    public static Image playerMarkerImage;
    public static Image iconImage2;
    public static Image backdropImage;
    public static Image buttonImage;
    public static Image barImage;
    public static Image loadingImage;
    private static Image groupPanelImage = null;
    private static Image groupImage = null;
    private static Image coinIcon = null;
    private static Image stageMarkerImage = null;
    private static Image panelEdge = null;
    private static Image stageMapImage = null;
    public static Image cocktailSheet = null;
    public static Image cocktailBarImage = null;
    public static Image arrowImage = null;
    /**
     * Cleared by moveToTile right before World.setTileFlags. If that call sets it, the step is
     * refused and any ride in progress stops.
     */
    public static boolean moveBlocked;
    /**
     * Half of menuBounds' width and height, set by loadSettings. Text, boxes, the loading bar and
     * the minigame screens are all centred on this point.
     */
    public static int centerX;
    public static int centerY;
    /**
     * The viewer's drawn position, heading, pitch and roll. Positions are world units, 64 to a
     * tile, so x >> 6 is the tile column. Headings use 1024 steps per turn and are masked with
     * ANGLE_MASK wherever they index a table.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int cameraAngle;
    public static int cameraPitch;
    public static int cameraRoll;
    /**
     * Where the camera is going. Moves and turns set focusX, focusY, focusZ and cameraHeading at
     * once, and updateScene or moveCamera then steps the camera fields toward them each frame
     * without overshooting.
     */
    public static int focusX;
    public static int focusY;
    public static int focusZ;
    public static int cameraHeading;
    /**
     * The pitch the camera eases to. updateCameraSpeed keeps it within -64..64, and the intro sets
     * it to 64.
     */
    public static int targetPitch;
    /**
     * Per-frame step sizes. heightStep moves cameraZ and is set by moveToTile; pitchStep moves
     * cameraPitch and is set by updateCameraSpeed. Both are chosen so that a change finishes in
     * moveFrames frames.
     */
    public static int heightStep = 0;
    public static int pitchStep = 0;
    /**
     * Camera position before the last accepted step. Mode 16 passes it on to World.enterLevel when
     * a level is re-entered in place.
     */
    public static int lastX;
    public static int lastY;
    /**
     * Sine and cosine of cameraHeading, read from Map.sinTable by refreshCameraTrig after each
     * completed turn.
     */
    public static int cameraSin;
    public static int cameraCos;
    /**
     * dirX and dirY hold the 64-unit step straight ahead for the heading's octant. sideX and sideY
     * hold the step for the heading turned back by 256, a quarter turn.
     */
    public static int dirX;
    public static int dirY;
    public static int sideX;
    public static int sideY;
    /**
     * While gridTop is positive, updateScene asks moveToTile for the tile kills columns and
     * frameCounter rows away each time the camera arrives. A kills value of 0 also makes y the
     * axis used for the height sway.
     */
    public static int kills;
    public static int frameCounter;
    /**
     * gridTop counts the steps of a ride still to go. Each arrival lowers it and lifts focusZ by
     * 12, and on reaching 0 the height settles back on the floor. The sway divides the distance
     * from gridRight by gridBottom, so gridBottom must not be 0 while gridTop is positive.
     */
    public static int gridTop;
    public static int gridRight;
    public static int gridBottom;
    /**
     * moveFrames is the number of frames a step or turn should take; setMoveFrames derives the
     * per-frame distance moveSpeed and angle angleSpeed from it.
     */
    public static int moveFrames;
    public static int moveSpeed;
    private static int angleSpeed;
    /**
     * In mode 6 this is false on the first frame after setScreen(6) and true afterwards, and
     * drawMap receives it as its reload switch. moveToTile clears it after every accepted step,
     * and handleScreenTick only updates the scene while it is clear.
     */
    public static boolean actionLocked;
    private static int dragStartY;
    /**
     * Row of an 18-pixel icon in PageHistory.iconSheet, drawn at both ends of a message header, or
     * -1 for no icon. closeText puts it back to -1.
     */
    public static int messageIcon;
    /**
     * Debug overlays for modes 3, 5 and 18, cycled by the '*' action in handleKeyEvent.
     */
    public static boolean showFrameTimes;
    public static boolean showPosition;
    /**
     * During the foes' turn (mode 5) this is set once updateActors has begun the turn, and the
     * next update then leaves mode 5. closeText also reads it to decide whether a message returns
     * to mode 5.
     */
    private static boolean loadingStarted;
    /**
     * Characters per wrapped line at 7 pixels per glyph, derived from the screen width in
     * loadSettings. The narrow forms leave a wider margin and are tried when the first wrap gives
     * too many lines.
     */
    public static int style3NarrowLineChars;
    public static int style3LineChars;
    public static int lineChars;
    private static int narrowLineChars;
    public static int statusChars;
    public static int hintChars;
    public static int marginX;
    public static int marginY;
    /**
     * gameMode is the current screen and is compared throughout the class as a plain number.
     * previousMode keeps the mode that was current before the last setScreen call.
     */
    public static int gameMode;
    public static int previousMode;
    /**
     * Set by setScreen and cleared at the end of each loop iteration; while it is set, needsRedraw
     * asks for a frame at once.
     */
    public static boolean screenChanged;
    public static int currentLevel;
    public static short flashStyle;
    public static int previousLevel;
    public static int startupMap;
    /**
     * What mode 7 loads: 0 a level, 3 a level followed by the benchmark, and any other value a
     * save slot passed to World.loadSlot.
     */
    public static int loadKind;
    /**
     * Bit set built by startLevelEntry for mode 16. Bit 1 or bit 2 must be present. Bits 8 and 16
     * pick a spawn point from World.spawnCode, and bits 4, 64, 8, 16, 256 and 128 choose what
     * follows, in that order of priority.
     */
    private static int entryFlags;
    /**
     * noClip lets moveToTile place the focus without any checks. startBenchmark sets it, and
     * leaving mode 10 clears it again.
     */
    public static boolean noClip;
    public static boolean skipIntro;
    public static boolean allowScroll;
    /**
     * Screen shake: shakeUntil is the frame time it ends, shakeRange its size, and shakeX and
     * shakeY the offsets that updateScene draws for the current frame.
     */
    public static int shakeUntil;
    private static int shakeRange;
    public static int shakeX;
    public static int shakeY;
    /**
     * Start and length of each message line within screenText, two shorts per line, filled by
     * layoutText. The 1024 entries hold 512 lines.
     */
    private static short[] lineRanges = new short[1024];
    /**
     * Text of whichever text screen is up: a message, scroll text or help pages. Each owner
     * creates it and releases it on close, so what it holds depends on gameMode.
     */
    public static Bitmap screenText;
    public static Level2 activeDialog;
    /**
     * panelLines is the number of text rows the message panel shows. revealStartTime and
     * revealLine drive the letter-by-letter reveal in drawComponents.
     */
    private static int panelLines;
    private static int revealStartTime;
    private static int revealLine;
    private static int ballDY;
    /**
     * messageStyle is the style passed to layoutText (0 to 9). messageKind is the kind of the last
     * message taken from the queue.
     */
    public static int messageStyle;
    public static int messageKind;
    /**
     * Message flags from layoutText. Flags 1 and 4 add a two-choice row on the last page, and flag
     * 2 adds three option boxes; the chosen option is kept in World.scriptVars[4].
     */
    private static int messageFlags;
    /**
     * activateOnClose makes closeText run closeLayout when the message closes. menuOnClose sends
     * the player to the menu afterwards, and closingMessage is set while closeText runs so that
     * executeQueue waits.
     */
    private static boolean activateOnClose;
    public static boolean menuOnClose;
    public static boolean closingMessage;
    public static Layout closeLayout;
    /**
     * messageLines is the number of lines in the open message and firstLine the first one shown;
     * keys move firstLine by a line or by a page.
     */
    private static int messageLines;
    private static int firstLine;
    /**
     * An event waiting for the camera to stop. updateMovement runs it once the heading matches,
     * and refreshCameraTrig runs it once the position matches.
     */
    public static boolean overlayShown = false;
    public static Layout nextLayout = null;
    /**
     * Millisecond stamps from App.now() that feed the benchmark totals and the frame-time overlay.
     */
    private static int viewRenderTime;
    private static int redrawStartTime;
    private static int loopStartTime;
    private static int wakeTime;
    private static int redrawEndTime;
    private static int shownFrameTime;
    private static int lastProgressTime = 0;
    private static int renderStartTime;
    private static int renderEndTime;
    private static int renderedFrame;
    // when mode 13 began (renderedFrame is the view's frame stamp)
    private static int introStartTime;
    /**
     * Scroll text state set by initScrollText: the start frame (-1 until first drawn), the total
     * duration, the time per 12 pixels, the line count, pixels per line, and whether the end has
     * been reached.
     */
    private static int popupHeight;
    private static int scrollTextStart;
    private static int scrollTextDuration;
    private static int scrollLinePeriod;
    private static int scrollTextLines;
    private static int scrollLineHeight;
    private static boolean scrollTextDone;
    /**
     * Sums of per-frame timings while benchmarking, indexed as run() adds them. benchmarkFrames is
     * the divisor and starts at 1.
     */
    private static int[] benchmarkTotals = new int[10];
    private static boolean benchmarking;
    private static int benchmarkFrames;
    /**
     * Key codes waiting for processKeys, oldest first. keyQueueSize is both the count and the next
     * free slot.
     */
    private static final int[] keyQueue = new int[4];
    public static int keyQueueSize;
    /**
     * Nine ints whose meaning depends on gameMode: the help cursor, the cocktail mix (count, three
     * colours, selection, recipe, three stocks), the stage screen's timers and flags, or the throw
     * stage's start time. setScreen zeroes all of them on every change.
     */
    public static int[] screenState = new int[9];
    public static int progressX;
    /**
     * blinkTime is the frame time of the next toggle of blinkOn, which makes the automap's player
     * marker flash every 333 ms.
     */
    private static int blinkTime;
    private static boolean blinkOn;
    public static boolean soundEnabled;
    public static boolean isRunning = true;
    /**
     * True when the screen is at least 160 pixels tall, so that a 32-pixel soft key bar sits at
     * bottomBarY. Without it, the set...Softkey methods do nothing.
     */
    private static boolean softkeyBar;
    /**
     * Rectangles stored as x, y, width, height. bounds is the whole screen, menuBounds the area
     * above the bar, drawBounds the 3D view, bounds2 full width at menu height, fadeBounds the
     * screen above the bar, and barRect the view inset by gapSize.
     */
    public static final int[] bounds = new int[4];
    public static final int[] menuBounds = new int[4];
    public static final int[] drawBounds = new int[4];
    public static final int[] bounds2 = new int[4];
    public static final int[] fadeBounds = new int[4];
    public static final int[] barRect = new int[4];
    /**
     * Top of the soft key bar; it equals the screen height when there is no bar.
     */
    public static int bottomBarY;
    /**
     * Packed text ids from Bitmap.packId for the left and right soft keys, or -1 for an empty
     * slot.
     */
    public static int softkeyLeft;
    public static int softkeyRight;
    /**
     * Parallel arrays for up to 16 queued messages: kind, packed group and text id, a payload
     * object, and the script index to run on close (-1 for none). queueLength counts the entries,
     * and executeQueue always takes entry 0.
     */
    private static final int[] queueKinds = new int[16];
    private static final int[] queueTextIds = new int[16];
    private static final Object[] queueObjects = new Object[16];
    private static final byte[] queueScripts = new byte[16];
    public static int queueLength;
    private static int eventCount;
    /**
     * renderDueTime asks renderFrame for a new view at that frame time, and viewDirty asks for one
     * at once.
     */
    public static int renderDueTime;
    public static boolean viewDirty;
    private static Thread currentThread;
    private static int lastKeyTime = 0;
    /**
     * mixResultShown is set while the result of a mix is on screen, and mixResultClosed once fire
     * has dismissed it; the next paint then resets both.
     */
    private static boolean mixResultShown;
    private static boolean mixResultClosed;
    /**
     * Offset into World.ingredientCounts for the open mixing menu. Its three ingredient stocks sit
     * at +1, +2 and +3.
     */
    public static int ingredientBase = 0;
    private static Bitmap cocktailName = null;
    private static Bitmap cocktailMessage = null;
    /**
     * Per recipe: the colour code (see updateCocktail) and the text id of its name. The recipe
     * index is also its bit in Level.discoveredCocktails.
     */
    public static byte[] recipeCodes = null;
    public static short[] recipeNameIds = null;
    /**
     * Throw minigame state. Power runs 2..5 and direction -1..1, both read from the sliders.
     * throwStage goes from 0 (idle) through 1 (direction), 2 (power) and 3 (ready) to 4, the
     * result shown until throwResultUntil.
     */
    public static int throwPower;
    public static int throwDirection;
    public static boolean throwGameActive = false;
    public static int throwStage = 0;
    public static int throwResultUntil = 0;
    // the aim mark hides at popupUntil (tick)
    private static boolean popupTimed;
    private static int popupUntil;
    private static Image directionBarImage = null;
    private static Image powerBarImage = null;
    /**
     * throwScore is the last throw's points, or the final total after recordThrowScore. throwTotal
     * sums the rounds, and hitCell is the grid cell 0..19 that flashes.
     */
    public static int throwScore = 0;
    public static int throwTotal = 0;
    public static int hitCell = 0;
    public static int pointerStartY = 0;
    /**
     * Index in highScores of the score just entered, or -1 when it did not rank.
     */
    public static int newTopRank = -1;
    /**
     * Where the slider markers stopped, kept so that later stages draw them in place.
     */
    private static int directionMarkerX = 0;
    private static int powerMarkerY = 0;
    /**
     * Asks processTurn to pick a new focus actor. It is set after moves and turns, and processTurn
     * clears it when done.
     */
    public static boolean focusCheckPending = false;
    public static boolean pointerMoved = false;
    public static int pointerFlags = 0;
    /**
     * Off-screen image that every frame is drawn into; the painter draws on its Graphics and paint
     * copies it out.
     */
    public Image backBuffer;
    public Painter painter = new Painter();
    public MoreGamesPanel moreGames;
    public Object font;
    /**
     * Five font slots, shared with the more-games panel. The constructor fills every slot with the
     * same font.
     */
    public static final Object[] fonts = new Object[5];
    /**
     * Layer bits for renderFrame: 1 background, 2 soft key bar, 4 dialog, 8 loading picture, 16
     * PageHistory overlay, 32 effects, 64 3D scene, 128 loading box. Each bit is cleared as its
     * layer is drawn, so code that wants a layer drawn again must set the bit again.
     */
    public static int redrawFlags = 0;
    public static int lastOverlayTime;
    public static Image startupImage;
    /**
     * Set by resetInput. processKeys ignores the queue while it is set, and run() empties the
     * queue again and clears the flag at the end of the frame.
     */
    private static boolean dropInputPending;
    /**
     * Makes needsRedraw return true once; resumeGame sets it.
     */
    public static boolean redrawRequested;
    public static boolean levelComplete = false;
    /**
     * One x, y pair of 64-unit steps for each of the eight heading octants of 128 steps. Octant 0
     * is (64, 0), octant 2 (heading 256) is (0, -64), octant 4 is (-64, 0) and octant 6 is (0,
     * 64).
     */
    public static byte[] directionOffsets = {64, 0, 64, -64, 0, -64, -64, -64, -64, 0, -64, 64, 0, 64, 64, 64};
    public static int optionBoxWidth;
    /**
     * True while the player looks around freely after startFreeLook. Keys then go to
     * handleFreeLookKey, and updateScene renders with pan, tilt, sway and zoom.
     */
    public static boolean freeLook = false;
    /**
     * Where a drag began, or -1 when none is in progress; pointerReleased compares it with the
     * release point.
     */
    public static int dragOriginX = -1;
    public static int dragOriginY = -1;
    public static boolean levelLoading;
    /**
     * Used in two ways. updateLoadingScreen stores the time of the last loading picture here.
     * setLoadingTitle and showLoadingProgress set bit 1 (draw the box) and bit 2 (advance the
     * bar), which paintLoading then clears.
     */
    private static int pathIndex = 0;
    /**
     * Index of the last loading picture shown, -1 before the first; the pictures stop after index
     * 1.
     */
    private static int loadingPicture = -1;
    private static final int[] panelRect = new int[4];
    /**
     * Scrollbar geometry recorded by drawScrollbar so that the pointer handlers can hit-test the
     * arrows and the thumb.
     */
    public static int scrollbarHitX = 0;
    public static int scrollbarY = 0;
    public static int scrollbarHeight = 0;
    public static int scrollThumbHeight = 0;
    public static int scrollThumbY = 0;
    public static boolean scrollbarShown = false;
    /**
     * Inset in pixels between the view and barRect. setScreen(13) also adds it to cameraAngle
     * before snapping the heading.
     */
    public static int gapSize;
    private static int frameStep = 0;
    /**
     * Group and id of the loading box title, -1 until setLoadingTitle runs; showLoadingProgress
     * then falls back to group 1, text 57.
     */
    private static short loadingTitleGroup = -1;
    private static short loadingTitleId = -1;
    public static boolean dragActive = false;
    /**
     * Free-look zoom. The field of view moves from zoomFrom to zoomTo over the 360 ms ending at
     * zoomUntil, and zoomLevel steps by 64 up to zoomMax.
     */
    public static int zoomFrom;
    public static int zoomTo;
    public static int zoomMax;
    public static int zoomLevel;
    public static int zoomUntil;
    /**
     * Free-look pan and tilt, added to the camera angle and pitch when rendering. tiltOffset is
     * kept within plus or minus tiltLimit.
     */
    public static int panOffset;
    public static int tiltOffset;
    /**
     * Start time and strength of the free-look sway, both set by startFreeLook.
     */
    public static int swayStartTime;
    public static int swayAmount;
    public static int tiltLimit;
    public static int iconX;
    public static int iconY;
    public static int iconSize;
    /**
     * Look actions since entering free look. Each time its low three bits are all set,
     * World.redraw runs.
     */
    public static int lookKeyCount = 0;
    /**
     * Row offsets, relative to the gauge's y, of the five lines drawn across its middle part.
     */
    private static final int[] gaugeLineOffsets = {-1, 0, 4, 15, 16};
    /**
     * Left edge of the first of three ingredient cards, which are 38 pixels apart and centred in a
     * 92-pixel span.
     */
    public static int firstCardX;
    /**
     * Points for the 20 cells of the throw grid, 4 rows of 5. lookupCellValue reads it by column
     * and row, and paintGrid labels the cells from the end of the table.
     */
    private static final int[] cellValues = {5, 20, 20, 20, 5, 5, 20, 30, 20, 5, 5, 20, 20, 20, 5, 5, 5, 5, 5, 5};
    /**
     * Five high scores, best first. Each has three name characters in highScoreNames, starting at
     * index rank * 3.
     */
    public static short[] highScores = {290, 250, 200, 150, 145};
    public static char[] highScoreNames = {'B', 'E', 'N', 'K', 'D', 'S', 'B', 'L', 'E', 'M', 'C', 'R', 'K', 'A', 'K'};
    /**
     * Fill colour for each of the 20 grid cells, in the order paintGrid draws them.
     */
    public static final int[] cellColors = {-13421773, -13421773, -13421773, -13421773, -13421773, -13421773, -2775808,
            -2775808, -2775808, -13421773, -13421773, -2775808, -2818048, -2775808, -13421773, -13421773, -2775808,
            -2775808, -2775808, -13421773};
    /**
     * Four records of four ints each (x, y, transform, reveal direction) for the coin animation;
     * paintCoinStack chooses one.
     */
    private static final int[] coinStackLayout;
    private static final int ANGLE_MASK = 0x3FF;
    /**
     * Used as the map's width and height in tiles: tile flags are indexed y * 32 + x, and
     * coordinates >> 6 fall in 0..31.
     */
    private static final int TILE_SIZE = 32;
    /**
     * While non-zero, it holds back World.processQueue in tick and the actor chain in
     * updateActors. loadLevel resets it to 0.
     */
    public static int waitCount;
    public static final short toastGroup = 1;
    /**
     * The focus position remembered when a level starts fresh.
     */
    public static int savedX;
    public static int savedY;
    /**
     * Nine x, y offsets, one per stage 1 to 9, added to the group's base position to place the
     * stage marker.
     */
    private static final int[] stageMarkerOffsets;
    /**
     * Three five-int records, one per group of three stages: panel x, panel y, panel transform,
     * then the base x and y used by the stage marker and the group image.
     */
    private static final int[] panelLayout;

    static
    {
        String[] keyLabels = {"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        coinStackLayout = new int[]{61, 37, 0, 2, 68, 65, 3, 1, 82, 111, 5, 0, 80, 106, 1, 2};
        stageMarkerOffsets = new int[]{-13, 15, -14, 35, -12, 47, -16, 4, -12, 20, -4, 38, -12, 43, -13, 26, -12, 8};
        panelLayout = new int[]{15, 26, 0, 26, 29, 39, 49, 2, 83, 52, 12, 68, 1, 22, 119};
    }

    /**
     * Reads a whole resource into memory one byte at a time until read() returns -1. The path is
     * resolved through this class, so a leading "/" names a path from the root of the JAR.
     * Any exception is passed to App.report and the method then returns null, so callers
     * must expect null on failure.
     */
    public static final byte[] readResource(String path)
    {
        byte[] data = null;
        try
        {
            // getResourceAsStream returns null for a missing resource. The read below then throws
            // NullPointerException, and the catch turns that into a null result.
            InputStream stream = GameCanvas.class.getResourceAsStream(path);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            // Reads one byte at a time until -1 marks the end of the stream.
            for (int i = stream.read();; i = stream.read())
            {
                if (i < 0) {
                    break;
                }
                buffer.write(i);
            }
            data = buffer.toByteArray();
            stream.close();
            buffer.close();
        }
        catch (Exception e)
        {
            App.report(e, 1);
        }
        return data;
    }

    /**
     * Sizes everything from the canvas in full-screen mode, so setFullScreenMode has to come
     * before getWidth and getHeight. The back buffer is created at that size and drawn once with
     * only the background bit set, which fills the screen before any resource is loaded.
     */
    public GameCanvas(MIDlet midlet)
    {
        setFullScreenMode(true);
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = getWidth();
        bounds[3] = getHeight();
        bottomBarY = bounds[3];
        redrawFlags |= 1;
        backBuffer = Image.createImage(bounds[2], bounds[3]);
        painter.graphics = backBuffer.getGraphics();
        redraw();
        // The panel's image names map to App image slots: three fixed names pick slots 24, 25 and
        // 26, and any other name gets slot 27. Any exception during the load gives null.
        moreGames = new MoreGamesPanel(bounds[2], bounds[3])
        {
            public final Image loadImage(String name)
            {
                try
                {
                    App.beginLoad();
                    Image image;
                    if (name.toLowerCase().compareTo("24342") == 0) {
                        image = App.loadImage(24);
                    } else if (name.toLowerCase().compareTo("24922") == 0) {
                        image = App.loadImage(25);
                    } else if (name.toLowerCase().compareTo("27022") == 0) {
                        image = App.loadImage(26);
                    } else {
                        image = App.loadImage(27);
                    }
                    App.endLoad();
                    return image;
                }
                catch (Exception e)
                {
                    return null;
                }
            }

            public final void paintBackground(Graphics graphics)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.bounds[2], GameCanvas.bounds[3]);
            }
        };
        // The text engine is set up and its header loaded here, before the more-games data and the
        // font are read.
        TextEngine.init(App.midlet);
        TextEngine.loadHeader(readResource("/hdr"));
        moreGames.load(readResource("/moregames"));
        TextEngine.setMode(1);
        App.beginLoad();
        fontImage = App.loadImage(6);
        startupImage = App.loadImage(9);
        App.endLoad();
        // The font is built from fontImage, so fontImage must be loaded above before this line
        // runs.
        font = TextEngine.createFont(fontImage, readResource("/Font.rff"));
        // every font slot starts out with the same font
        for (int i = 0; i < 5; i++) {
            fonts[i] = font;
        }
        moreGames.fonts = fonts;
    }

    /**
     * Starts the game loop on a new thread; run() raises that thread's priority itself.
     */
    public final void start()
    {
        currentThread = new Thread(this);
        currentThread.start();
    }

    /**
     * Clears isRunning so that run() leaves its loop after the current iteration, then waits for
     * the thread to end.
     */
    public final void stop()
    {
        isRunning = false;
        try
        {
            currentThread.join();
        }
        catch (InterruptedException e)
        {
            App.report(e, -1);
        }
    }

    /**
     * Resets the per-game state, lays out every screen rectangle from the canvas size, reads the
     * JAD properties and loads the shared images. It reads the bounds set by the constructor, so
     * it must run after it. It returns false only when PageHistory.init fails, which happens
     * before any image is loaded.
     */
    public static final boolean loadSettings()
    {
        bobTable = App.bobTable;
        digitActions = App.digitActions;
        recipeCodes = App.recipeCodes;
        recipeNameIds = App.recipeNameIds;
        dropInputPending = false;
        keyDelayUntil = 0;
        showPosition = false;
        messageIcon = -1;
        keyQueueSize = 0;
        activeDialog = null;
        panelLines = 0;
        previousLevel = 0;
        currentLevel = 0;
        flashStyle = -1;
        actionLocked = false;
        loadKind = 0;
        entryFlags = 0;
        benchmarkFrames = 0;
        gridTop = 0;
        queueLength = 0;
        focusZ = 36;
        cameraZ = 36;
        int viewWidth = 0;
        int viewHeight = 0;
        menuBounds[2] = 0;
        menuBounds[3] = 0;
        // The view size override is taken only when both App-ViewWidth and App-ViewHeight are
        // non-empty. Otherwise viewWidth and viewHeight stay 0 and the override below is skipped.
        L1:
        {
            String widthText = App.midlet.getAppProperty("App-ViewWidth");
            String heightText = App.midlet.getAppProperty("App-ViewHeight");
            while ((widthText != null) && (widthText.length() != 0))
            {
                if ((heightText == null) || (heightText.length() == 0)) {
                    break L1;
                }
                // Integer.parseInt throws NumberFormatException for a non-numeric value, and that
                // exception leaves this method; the same holds for the other numeric properties
                // below.
                viewWidth = Integer.parseInt(widthText);
                viewHeight = Integer.parseInt(heightText);
                break L1;
            }
        }

        // keep the screen width even
        if (bounds[2] % 2 == 1)
        {
            bounds[2] -= 1;
        }
        menuBounds[2] = bounds[2];
        menuBounds[3] = bounds[3];
        // These sizes are derived from the even width by integer division by 7. For a width of
        // 176: lineChars = 173/7 = 24, narrowLineChars = 166/7 = 23, marginX = 23, marginY = 21,
        // statusChars = 22, hintChars = 25.
        lineChars = (bounds[2] - 3) / 7;
        narrowLineChars = (bounds[2] - 10) / 7;
        style3LineChars = lineChars;
        style3NarrowLineChars = narrowLineChars;
        marginX = (bounds[2] - 9) / 7;
        marginY = (bounds[2] - 25) / 7;
        statusChars = (bounds[2] - 16) / 7;
        hintChars = bounds[2] / 7;
        if (!PageHistory.init()) {
            return false;
        }
        // The play area is the screen height minus a 20-pixel strip at the top and 40 pixels below
        // the view.
        int drawHeight = menuBounds[3] - 40 - 20;

        // tall screens keep a 32 pixel bar at the bottom
        if (bounds[3] < 160) {
            bottomBarY = bounds[3];
        } else {
            softkeyBar = true;
            bottomBarY = bounds[3] - 32;
            // menuBounds[3] still equals the screen height at this point, so the full 32 pixels
            // are subtracted. For a 176 x 208 screen the view height becomes 208 - 60 - 32 = 116,
            // and menuBounds[3] becomes 176.
            if (bounds[3] - menuBounds[3] < 32)
            {
                drawHeight -= 32 - (bounds[3] - menuBounds[3]);
            }
        }
        // Clearing the low bit keeps the view height even.
        drawHeight &= ~1;
        menuBounds[3] = (drawHeight + 40 + 20);

        // menuBounds[2] equals bounds[2], so this x is always 0. The y centres the menu area above
        // the bar, or on the screen when there is no bar. In the 176 x 208 case, menuBounds
        // becomes (0, 0, 176, 176) and centerX and centerY are both 88.
        menuBounds[0] = ((bounds[2] - menuBounds[2]) / 2);
        if (softkeyBar) {
            menuBounds[1] = ((bottomBarY - menuBounds[3]) / 2);
        } else {
            menuBounds[1] = ((bounds[3] - menuBounds[3]) / 2);
        }
        centerX = (menuBounds[2] / 2);
        centerY = (menuBounds[3] / 2);

        // The 3D view sits 20 pixels below the menu top at full width: (0, 20, 176, 116) for a 176
        // x 208 screen.
        drawBounds[0] = menuBounds[0];
        drawBounds[1] = (menuBounds[1] + 20);
        drawBounds[2] = menuBounds[2];
        drawBounds[3] = drawHeight;
        // The optional view size is centred inside the default view. The shift applies to the
        // difference because subtraction binds tighter than >>.
        if ((viewWidth != 0) && (viewHeight != 0))
        {
            drawBounds[0] += (drawBounds[2] - viewWidth >> 1);
            drawBounds[1] += (drawBounds[3] - viewHeight >> 1);
            drawBounds[2] = viewWidth;
            drawBounds[3] = viewHeight;
        }
        bounds2[0] = bounds[0];
        bounds2[1] = menuBounds[1];
        bounds2[2] = bounds[2];
        bounds2[3] = menuBounds[3];

        fadeBounds[0] = bounds[0];
        fadeBounds[1] = bounds[1];
        fadeBounds[2] = bounds[2];
        fadeBounds[3] = (bounds[3] - 32);

        gapSize = 4;

        // barRect is relative to the view: inset by gapSize from the top and the bottom, at full
        // width.
        barRect[0] = 0;
        barRect[1] = gapSize;
        barRect[2] = drawBounds[2];
        barRect[3] = (drawBounds[3] - gapSize * 2);
        // When the menu area ends exactly one pixel above the bar, the bar moves up a pixel to
        // close the gap.
        if (menuBounds[1] + menuBounds[3] == bottomBarY - 1) {
            bottomBarY -= 1;
        }
        int framesCnt;
        String framesText;
        // App-Frames sets how many frames a step or turn takes, clamped to 2..64, with a default
        // of 4.
        if ((framesText = App.midlet.getAppProperty("App-Frames")) != null && framesText.length() != 0)
        {
            framesCnt = Integer.parseInt(framesText);
            if (framesCnt < 2)
            {
                framesCnt = 2;
            }
            else if (framesCnt > 64)
            {
                framesCnt = 64;
            }
        }
        else
        {
            framesCnt = 4;
        }
        setMoveFrames(framesCnt);
        String property;
        // App-StartupMap picks the map used when the intro is skipped, with a default of 1.
        if ((property = App.midlet.getAppProperty("App-StartupMap")) == null) {
            startupMap = 1;
        } else if (property.length() == 0) {
            startupMap = 1;
        } else {
            startupMap = Integer.parseInt(property);
        }
        if ((property = App.midlet.getAppProperty("App-SkipIntro")) == null) {
            skipIntro = false;
        } else if (property.length() == 0) {
            skipIntro = false;
        } else {
            skipIntro = Integer.parseInt(property) != 0;
        }
        // A loadmap system property of the form m_0N starts map N without the intro, so m_05 gives
        // map 5. A value starting with m_test starts map 10. The second test checks for null again
        // because property still holds the loadmap value.
        if ((property = System.getProperty("loadmap")) != null && property.length() != 0 && property.startsWith("m_0"))
        {
            property = property.substring(3);
            skipIntro = true;
            startupMap = Integer.parseInt(property);
        }
        else if ((property != null) && (property.startsWith("m_test")))
        {
            skipIntro = true;
            startupMap = 10;
        }
        String tellAFriend;
        if ((tellAFriend = App.midlet.getAppProperty("App-TellAFriend")) != null && tellAFriend.length() != 0)
        {
            Integer.parseInt(tellAFriend);
        }
        // The shared images are loaded inside one beginLoad/endLoad bracket, the same pattern
        // every image load in this class follows.
        App.beginLoad();
        PageHistory.frameImage = App.loadImage(1);
        PageHistory.iconSheet = App.loadImage(2);
        buttonImage = App.loadImage(3);
        backdropImage = App.loadImage(4);
        PageHistory.borderImage = App.loadImage(8);
        PageHistory.barImage = App.loadImage(10);
        PageHistory.statusImage = App.loadImage(11);
        PageHistory.alertIcon = App.loadImage(12);
        PageHistory.avatarImage = App.loadImage(13);
        PageHistory.panelImage = App.loadImage(14);
        PageHistory.backdropImage = App.loadImage(15);
        PageHistory.hintImage = App.loadImage(16);
        playerMarkerImage = App.loadImage(17);
        iconImage2 = App.loadImage(18);
        barImage = App.loadImage(28);
        PageHistory.spareImage = App.loadImage(31);
        backImage = App.loadImage(37);
        App.endLoad();

        // The throw sliders start at power 2 and direction 0.
        throwPower = 2;
        throwDirection = 0;
        return true;
    }

    /**
     * Draws one frame into the back buffer and shows it. serviceRepaints waits for paint to finish
     * copying the buffer before this method returns.
     */
    public final void redraw()
    {
        painter.reset();
        painter.graphics = backBuffer.getGraphics();
        renderFrame(painter);
        repaint();
        serviceRepaints();
    }

    /**
     * Only copies the finished back buffer; all drawing happens in renderFrame on the game thread.
     */
    public final void paint(Graphics graphics)
    {
        graphics.drawImage(backBuffer, 0, 0, 0);
    }
    /**
     * Draws one frame in a fixed layer order: background, 3D scene, effects, PageHistory overlay,
     * the screen for gameMode, then the soft key bar, dialog, loading picture, loading box and the
     * debug overlays. Flag-driven layers are drawn only when their redrawFlags bit is set, and the
     * bit is cleared at once, so a layer left alone keeps what the back buffer already holds.
     */
    public final void renderFrame(Painter painter) {
        painter.begin();
        if ((GameCanvas.redrawFlags & 1) != 0) {
            GameCanvas.redrawFlags &= -2;
            painter.fillBackground(GameCanvas.bounds);
        }

        if ((GameCanvas.redrawFlags & 64) != 0) {
            GameCanvas.redrawFlags &= -65;
            SceneRenderer.draw(painter);
        }

        if ((GameCanvas.redrawFlags & 32) != 0) {
            GameCanvas.redrawFlags &= -33;
            Effects.draw(painter);
        }

        if ((GameCanvas.redrawFlags & 16) != 0) {
            GameCanvas.redrawFlags &= -17;
            PageHistory.render(painter);
            PageHistory.drawAlertBorder(painter);
        }

        if (GameCanvas.gameMode == 2) {
            GameCanvas.drawScrollTextWithPrompt(painter);
        }
        else if (GameCanvas.gameMode == 9) {
            GameCanvas.drawHelpPage(painter);
        }
        else if (GameCanvas.gameMode == 14) {
            GameCanvas.drawScrollTextWithPrompt(painter);
        }
        else if (GameCanvas.gameMode == 15) {
            GameCanvas.drawScrollText(painter);
        }
        else if (GameCanvas.gameMode == 21) {
            GameCanvas.paintStageScreen(painter);
        }
        else if (GameCanvas.gameMode == 6) {
            // drawMap gets false on the first frame after setScreen(6) cleared actionLocked, so
            // the frame, tiles, walls and items appear from the second frame on. The four
            // triangles mark the scroll directions at the edges.
            GameCanvas.drawMap(painter, GameCanvas.actionLocked);
            GameCanvas.drawTriangle(painter, 20, GameCanvas.menuBounds[3] / 2, 33, GameCanvas.menuBounds[3] / 2 + 13, 33, GameCanvas.menuBounds[3] / 2 - 13);
            GameCanvas.drawTriangle(painter, GameCanvas.menuBounds[2] / 2, 0, GameCanvas.menuBounds[2] / 2 - 13, 13, GameCanvas.menuBounds[2] / 2 + 13, 13);
            GameCanvas.drawTriangle(painter, GameCanvas.menuBounds[2], GameCanvas.menuBounds[3] / 2, GameCanvas.menuBounds[2] - 13, GameCanvas.menuBounds[3] / 2 + 13, GameCanvas.menuBounds[2] - 13, GameCanvas.menuBounds[3] / 2 - 13);
            GameCanvas.drawTriangle(painter, GameCanvas.menuBounds[2] / 2, GameCanvas.menuBounds[3], GameCanvas.menuBounds[2] / 2 - 13, GameCanvas.menuBounds[3] - 13, GameCanvas.menuBounds[2] / 2 + 13, GameCanvas.menuBounds[3] - 13);
            GameCanvas.actionLocked = true;
        }
        else if (GameCanvas.gameMode == 20) {
            GameCanvas.paintCocktailScreen(painter);
        }
        else if (GameCanvas.gameMode == 8) {
            GameCanvas.drawComponents(painter);
        }
        else if (GameCanvas.gameMode == 12) {
            InfoScreen.paint(painter);
        } else if(GameCanvas.gameMode == 3 || GameCanvas.gameMode == 5) {
            // In modes 3 and 5 the result grid is shown until throwResultUntil, the sliders while
            // a throw is being set up, and four edge triangles mark the touch zones that
            // pointerPressed uses.
            if(GameCanvas.gameMode == 3 && GameCanvas.throwGameActive && GameCanvas.throwStage == 4 && GameCanvas.throwResultUntil >= App.gameTime) {
                GameCanvas.paintGrid(painter);
            }
            if(GameCanvas.throwGameActive && GameCanvas.throwStage < 4) {
                GameCanvas.paintSliders(painter);
            }
            GameCanvas.drawTriangle(painter, 0, GameCanvas.menuBounds[3] / 2, 13, GameCanvas.menuBounds[3] / 2 + 13, 13, GameCanvas.menuBounds[3] / 2 - 13);
            GameCanvas.drawTriangle(painter, GameCanvas.menuBounds[2] / 2, 20, GameCanvas.menuBounds[2] / 2 - 13, 33, GameCanvas.menuBounds[2] / 2 + 13, 33);
            GameCanvas.drawTriangle(painter, GameCanvas.menuBounds[2], GameCanvas.menuBounds[3] / 2, GameCanvas.menuBounds[2] - 13, GameCanvas.menuBounds[3] / 2 + 13, GameCanvas.menuBounds[2] - 13, GameCanvas.menuBounds[3] / 2 - 13);
            GameCanvas.drawTriangle(painter, GameCanvas.menuBounds[2] / 2, GameCanvas.menuBounds[3] - 40, GameCanvas.menuBounds[2] / 2 - 13, GameCanvas.menuBounds[3] - 53, GameCanvas.menuBounds[2] / 2 + 13, GameCanvas.menuBounds[3] - 53);
        }

        // The more-games panel draws straight onto the Graphics, over a cleared background.
        if (GameCanvas.gameMode == 22) {
            ScreenBackground.draw(painter.graphics);
            moreGames.paint(painter.graphics);
        }
        if ((GameCanvas.redrawFlags & 2) != 0) {
            GameCanvas.redrawFlags &= -3;
            GameCanvas.paintSoftkeyBar(painter);
        }
        if ((GameCanvas.redrawFlags & 4) != 0) {
            GameCanvas.redrawFlags &= -5;
            Dialog.draw(painter);
        }
        // Bit 8 shows a loading picture over the stretched backdrop. updateLoadingScreen sets
        // loadingImage, asks for a frame, then drops the image.
        if ((GameCanvas.redrawFlags & 8) != 0) {
            GameCanvas.redrawFlags &= -9;
            painter.drawStretched(GameCanvas.backdropImage, 0, 0, GameCanvas.bounds[2], GameCanvas.bounds[3]);
            painter.drawImage(GameCanvas.loadingImage, GameCanvas.bounds[2] / 2, GameCanvas.bounds[3] / 2, 3);
        }
        if ((GameCanvas.redrawFlags & 128) != 0) {
            GameCanvas.redrawFlags &= -129;
            GameCanvas.paintLoading(painter);
        }
        if(GameCanvas.gameMode == 10) {
            // Profiling overlay: averaged per-phase timings over the sampled frames
            if(GameCanvas.benchmarking) {
                int lineY = GameCanvas.drawBounds[1];
                // renderEndTime here measures this overlay's own drawing time; run() adds it to
                // the Dbg total on the next frame.
                GameCanvas.renderEndTime = App.now();
                Bitmap text;
                (text = Bitmap.obtain()).setLength(0);
                text.append("Rndr ms: ");
                // Each average is printed with two decimals using integer maths. A total of 1234
                // over 100 frames gives 12 for the whole part, then 123400 / 100 - 1200 = 34, so
                // the line reads 12.34.
                text.appendInt(GameCanvas.benchmarkTotals[0] / GameCanvas.benchmarkFrames).append('.');
                text.appendInt(GameCanvas.benchmarkTotals[0] * 100 / GameCanvas.benchmarkFrames - GameCanvas.benchmarkTotals[0] / GameCanvas.benchmarkFrames * 100);
                painter.drawText(text, GameCanvas.drawBounds[0], lineY, 0);
                lineY += 12;
                text.setLength(0);
                text.append("Bsp ms: ");
                text.appendInt(GameCanvas.benchmarkTotals[1] / GameCanvas.benchmarkFrames).append('.');
                text.appendInt(GameCanvas.benchmarkTotals[1] * 100 / GameCanvas.benchmarkFrames - GameCanvas.benchmarkTotals[1] / GameCanvas.benchmarkFrames * 100);
                painter.drawText(text, GameCanvas.drawBounds[0], lineY, 0);
                lineY += 12;
                text.setLength(0);
                text.append(" Hud ms: ");
                text.appendInt(GameCanvas.benchmarkTotals[2] / GameCanvas.benchmarkFrames).append('.');
                text.appendInt(GameCanvas.benchmarkTotals[2] * 100 / GameCanvas.benchmarkFrames - GameCanvas.benchmarkTotals[2] / GameCanvas.benchmarkFrames * 100);
                painter.drawText(text, GameCanvas.drawBounds[0], lineY, 0);
                lineY += 12;
                int blitSum = GameCanvas.benchmarkTotals[4] + GameCanvas.benchmarkTotals[5];
                text.setLength(0);
                text.append("Blit ms: ");
                text.appendInt(blitSum / GameCanvas.benchmarkFrames).append('.');
                text.appendInt(blitSum * 100 / GameCanvas.benchmarkFrames - blitSum / GameCanvas.benchmarkFrames * 100);
                painter.drawText(text, GameCanvas.drawBounds[0], lineY, 0);
                lineY += 12;
                text.setLength(0);
                text.append("Paus ms: ");
                text.appendInt(GameCanvas.benchmarkTotals[6] / GameCanvas.benchmarkFrames).append('.');
                text.appendInt(GameCanvas.benchmarkTotals[6] * 100 / GameCanvas.benchmarkFrames - GameCanvas.benchmarkTotals[6] / GameCanvas.benchmarkFrames * 100);
                painter.drawText(text, GameCanvas.drawBounds[0], lineY, 0);
                lineY += 12;
                text.setLength(0);
                text.append(" Dbg ms: ");
                text.appendInt(GameCanvas.benchmarkTotals[9] / GameCanvas.benchmarkFrames).append('.');
                text.appendInt(GameCanvas.benchmarkTotals[9] * 100 / GameCanvas.benchmarkFrames - GameCanvas.benchmarkTotals[9] / GameCanvas.benchmarkFrames * 100);
                painter.drawText(text, GameCanvas.drawBounds[0], lineY, 0);
                lineY += 12;
                text.setLength(0);
                text.append("Loop ms: ");
                text.appendInt(GameCanvas.benchmarkTotals[7] / GameCanvas.benchmarkFrames).append('.');
                text.appendInt(GameCanvas.benchmarkTotals[7] * 100 / GameCanvas.benchmarkFrames - GameCanvas.benchmarkTotals[7] / GameCanvas.benchmarkFrames * 100);
                painter.drawText(text, GameCanvas.drawBounds[0], lineY, 0);
                lineY += 12;
                text.setLength(0);
                text.append("Totl ms: ");
                text.appendInt(GameCanvas.benchmarkTotals[8] / GameCanvas.benchmarkFrames).append('.');
                text.appendInt(GameCanvas.benchmarkTotals[8] * 100 / GameCanvas.benchmarkFrames - GameCanvas.benchmarkTotals[8] / GameCanvas.benchmarkFrames * 100);
                painter.drawText(text, GameCanvas.drawBounds[0], lineY, 0);
                lineY += 12;
                text.setLength(0);
                text.appendInt(GameCanvas.benchmarkFrames);
                painter.drawText(text, GameCanvas.drawBounds[0], lineY, 0);
                GameCanvas.renderEndTime = App.now() - GameCanvas.renderEndTime;
                text.release();
            }
        } else if(GameCanvas.gameMode == 18 || GameCanvas.gameMode == 3 || GameCanvas.gameMode == 5) {
            if(GameCanvas.showFrameTimes) {
                // The frame time is latched into shownFrameTime, and the two start stamps are cleared,
                // only on the frame whose start equals renderStartTime.
                int frameTime = GameCanvas.viewRenderTime - GameCanvas.firstLine;
                if(GameCanvas.renderStartTime == App.frameStart) {
                    GameCanvas.firstLine = 0;
                    GameCanvas.viewRenderTime = 0;
                    GameCanvas.shownFrameTime = frameTime;
                }
                int lineY = GameCanvas.drawBounds[1];
                // msDelta is the time since this overlay was last drawn, which spans a whole
                // frame.
                int msDelta = App.now() - GameCanvas.lastOverlayTime;
                GameCanvas.lastOverlayTime = App.now();
                Bitmap text;
                (text = Bitmap.obtain()).setLength(0);
                text.append("ms: ");
                text.appendInt(GameCanvas.shownFrameTime).append('/');
                text.appendInt(SceneRenderer.drawTime).append('/');
                text.appendInt(SceneRenderer.blitTime).append('/');
                text.appendInt(msDelta);
                painter.drawText(text, GameCanvas.drawBounds[0], lineY, 0);
                lineY += 12;
                text.setLength(0);
                text.append("li: ");
                text.appendInt(SceneRenderer.lightsVisible).append('/');
                text.appendInt(SceneRenderer.lightsTotal);
                painter.drawText(text, GameCanvas.drawBounds[0], lineY, 0);
                lineY += 12;
                text.setLength(0);
                text.append("sp: ");
                text.appendInt(SceneRenderer.spritesVisible).append('/');
                text.appendInt(SceneRenderer.spritesDrawn).append('/');
                text.appendInt(SceneRenderer.spriteCount);
                painter.drawText(text, GameCanvas.drawBounds[0], lineY, 0);
                lineY += 12;
                // The cell and triangle counts appear only when SceneRenderer.debugMask is 63.
                if(SceneRenderer.debugMask == 63) {
                    text.setLength(0);
                    text.append("cnt: ");
                    text.appendInt(Blitter.cellsDrawn).append('/');
                    text.appendInt(Blitter.cellsTotal);
                    painter.drawText(text, GameCanvas.drawBounds[0], lineY, 0);
                    lineY += 12;
                    text.setLength(0);
                    text.append("tris: ");
                    text.appendInt(Blitter.trisDrawn).append('/');
                    text.appendInt(Blitter.trisTotal);
                    painter.drawText(text, GameCanvas.drawBounds[0], lineY, 0);
                }
                text.release();
            } else if(GameCanvas.showPosition) {
                Bitmap text;
                (text = Bitmap.create()).setLength(0);
                text.appendInt(GameCanvas.cameraX >> 6);
                text.append(' ');
                text.appendInt(GameCanvas.cameraY >> 6);
                text.append(' ');
                int dir;
                if((dir = GameCanvas.cameraAngle & 1023) == 256) {
                    text.append('N');
                }
                else if(dir == 0) {
                    text.append('E');
                }
                else if(dir == 768) {
                    text.append('S');
                }
                else if(dir == 512) {
                    text.append('W');
                }
                else if(dir == 128) {
                    text.append("NE");
                }
                else if(dir == 384) {
                    text.append("NW");
                }
                else if(dir == 896) {
                    text.append("SE");
                }
                else if(dir == 640) {
                    text.append("SW");
                }
                painter.drawText(text, GameCanvas.drawBounds[0], 92, 0);
                text.release();
            }
        }
        painter.end();
    }

    /**
     * Outlines a triangle with three lines in one fixed colour; it is not filled.
     */
    public static final void drawTriangle(Painter painter, int x1, int y1, int x2, int y2, int x3, int y3) {
        painter.setColor(-1118482);
        painter.drawLine(x1, y1, x2, y2);
        painter.drawLine(x1, y1, x3, y3);
        painter.drawLine(x2, y2, x3, y3);
    }

    /**
     * The game loop. Each pass times the frame, advances game time, drops or handles keys, updates
     * the world and the current mode, redraws, then sleeps in 5 ms slices. Any exception that
     * escapes the loop goes to App.report and ends the thread.
     */
    public final void run() {
        GameCanvas.currentThread.setPriority(Thread.MAX_PRIORITY);
        Platform.init();
        App.initDevice();
        // When the MIDlet is not ready, the loop never starts and App.fail(57) reports it.
        if(!App.midlet.isReady()) {
            App.fail(57);
        }
        else {
            try {
                // The first call shows the loading pictures, then either the intro or the direct
                // start used when the intro is skipped.
                GameCanvas.loadResources(true);
                while(GameCanvas.isRunning) {
                    App.prevFrameStart = App.frameStart;
                    App.frameStart = App.now();
                    // Timings accumulate only while benchmarking is set. benchmarkFrames counts the
                    // sampled frames and is the divisor in the mode-10 overlay.
                    if(GameCanvas.benchmarking) {
                        ++GameCanvas.benchmarkFrames;
                        GameCanvas.benchmarkTotals[0] += SceneRenderer.renderTime;
                        GameCanvas.benchmarkTotals[1] += SceneRenderer.setupTime;
                        GameCanvas.benchmarkTotals[2] += PageHistory.drawMillis;
                        GameCanvas.benchmarkTotals[4] += SceneRenderer.blitTime;
                        // Blit time is the span from redrawStartTime, taken just before redraw, to
                        // redrawEndTime. Pause time is the sleep that follows. Loop time is the
                        // whole iteration up to the wake-up.
                        GameCanvas.benchmarkTotals[5] += GameCanvas.redrawEndTime - GameCanvas.redrawStartTime;
                        GameCanvas.benchmarkTotals[6] += GameCanvas.wakeTime - GameCanvas.redrawEndTime;
                        GameCanvas.benchmarkTotals[8] += App.frameStart - App.prevFrameStart;
                        GameCanvas.benchmarkTotals[3] += Popup.debugTime;
                        GameCanvas.benchmarkTotals[9] += GameCanvas.renderEndTime;
                        GameCanvas.benchmarkTotals[7] += GameCanvas.wakeTime - GameCanvas.loopStartTime;
                    }

                    GameCanvas.loopStartTime = App.now();
                    // Game time follows wall time except in menus (mode 1) and while the world is
                    // frozen, so time spent there is not counted.
                    if(!World.frozen && GameCanvas.gameMode != 1) {
                        App.gameTime += App.frameStart - App.prevFrameStart;
                    }

                    // Pending world input clears the key queue in every mode except messages (8)
                    // and menus (1).
                    if(GameCanvas.gameMode != 8 && GameCanvas.gameMode != 1 && World.inputPending()) {
                        GameCanvas.resetInput();
                    }

                    GameCanvas.processKeys();

                    // The world updates every frame except in a menu whose Dialog.phase is 20.
                    if(GameCanvas.gameMode != 1 || GameCanvas.gameMode == 1 && Dialog.phase != 20) {
                        World.tickCount = 0;
                        World.update();
                        World.setClock(App.frameStart);
                        World.advance(App.gameTime);
                    }

                    World.active = false;
                    // Mode 3 saves once the message queue is empty and ticks the world. When a
                    // throw result has been shown long enough, it returns the throw to stage 0 and
                    // fires world event 10.
                    if(GameCanvas.gameMode == 3) {
                        World.active = true;
                        if(GameCanvas.queueLength == 0 && World.pendingSave) {
                            World.save(true);
                            World.clearPending();
                        }

                        GameCanvas.tick();
                        if(GameCanvas.throwStage == 4 && GameCanvas.throwResultUntil < App.gameTime) {
                            GameCanvas.redrawFlags |= 16;
                            PageHistory.dirtyFlags |= 4;
                            GameCanvas.throwStage = 0;
                            World.fireEvent(10);
                        }

                        if(GameCanvas.gameMode == 3) {
                            GameCanvas.redrawFlags |= 16;
                            PageHistory.dirtyFlags |= 11;
                        }
                    }
                    else if(GameCanvas.gameMode != 15 && GameCanvas.gameMode != 21 && GameCanvas.gameMode != 20 && GameCanvas.gameMode != 12) {
                        // Modes 15, 21, 20 and 12 skip this whole chain because they only draw and
                        // react to keys. Mode 5 runs the foes' turn.
                        if(GameCanvas.gameMode == 5) {
                            World.active = true;
                            GameCanvas.updateActors();
                        }
                        else if(GameCanvas.gameMode == 2) {
                            // Loading proceeds once the world is loaded and input is pending, or
                            // when scrollTextDone is set. It releases the loading screen bitmap and
                            // runs a collection before loading resources.
                            if(World.loaded && GameCanvas.keyQueueSize != 0 || GameCanvas.scrollTextDone) {
                                GameCanvas.screenText.release();
                                GameCanvas.screenText = null;
                                World.loaded = true;
                                World.init();
                                System.gc();
                                GameCanvas.loadResources(false);
                            }
                        }
                        else if(GameCanvas.gameMode == 14) {
                            if(GameCanvas.scrollTextDone) {
                                GameCanvas.closeScrollTextToMenu();
                            }
                        }
                        else if(GameCanvas.gameMode == 9) {
                            if(GameCanvas.helpPage >= GameCanvas.helpPageCount) {
                                GameCanvas.closeScrollTextToMenu();
                            }
                        }
                        else if(GameCanvas.gameMode == 16) {
                            // At least one of entry bits 1 and 2 must be set, or the loop fails
                            // with code 48.
                            if((GameCanvas.entryFlags & 2) == 0 && (GameCanvas.entryFlags & 1) == 0) {
                                App.fail(48);
                            }
                            else {
                                if((GameCanvas.entryFlags & 8) != 0) {
                                    if(World.spawnCode != 0) {
                                        // spawn code packs tile x, tile y and heading
                                        int spawnX = (32 + ((World.spawnCode & 31) << 6));
                                        int spawnY = (32 + ((World.spawnCode >> 5 & 31) << 6));
                                        int heading = ((World.spawnCode >> 10 & 255) << 7);
                                        World.enterLevel(GameCanvas.previousLevel, GameCanvas.currentLevel, spawnX, spawnY, heading, 0, spawnX, spawnY, GameCanvas.entryFlags);
                                    }
                                    else {
                                        World.enterLevel(GameCanvas.previousLevel, GameCanvas.currentLevel, 0, 0, 0, 0, 0, 0, GameCanvas.entryFlags);
                                    }
                                }
                                else if((GameCanvas.entryFlags & 16) != 0) {
                                    int spawnX = (32 + ((World.spawnCode & 31) << 6));
                                    int spawnY = (32 + ((World.spawnCode >> 5 & 31) << 6));
                                    int heading = ((World.spawnCode >> 10 & 255) << 7);
                                    World.enterLevel(GameCanvas.currentLevel, Dialog.targetId, spawnX, spawnY, heading, 0, spawnX, spawnY, GameCanvas.entryFlags);
                                }
                                else {
                                    World.enterLevel(GameCanvas.currentLevel, GameCanvas.currentLevel, GameCanvas.focusX, GameCanvas.focusY, GameCanvas.cameraHeading, GameCanvas.cameraPitch, GameCanvas.lastX, GameCanvas.lastY, GameCanvas.entryFlags);
                                }

                                PageHistory.pushPage(((short)1), (((short)37)));
                            }

                            // Only one follow-up runs, checked in the order 4, 64, 8, 16, 256.
                            // Otherwise play resumes in mode 3, after a dialog reset when bit 128
                            // is set. Flags 43 (bits 1, 2, 8 and 32) enter at the spawn point and
                            // then show the stage screen.
                            if((GameCanvas.entryFlags & 4) != 0) {
                                GameCanvas.loadResources(false);
                            }
                            else if((GameCanvas.entryFlags & 64) != 0) {
                                App.midlet.quit();
                            }
                            else if((GameCanvas.entryFlags & 8) != 0) {
                                GameCanvas.setScreen(21);
                            }
                            else if((GameCanvas.entryFlags & 16) != 0) {
                                Dialog.open(1);
                            }
                            else if((GameCanvas.entryFlags & 256) != 0) {
                                Dialog.open(22);
                            }
                            else {
                                if((GameCanvas.entryFlags & 128) != 0) {
                                    Dialog.reset();
                                }

                                GameCanvas.setScreen(3);
                            }

                            // The flags are used once, and the input is dropped so that keys
                            // pressed during the load do nothing.
                            GameCanvas.entryFlags = 0;
                            GameCanvas.resetInput();
                        }
                        else if(GameCanvas.gameMode == 7) {
                            if(GameCanvas.loadKind == 0) {
                                if(!GameCanvas.loadLevel()) {
                                    // continue skips the frame timing and sleep and retries
                                    // loadLevel on the next iteration.
                                    redraw();
                                    continue;
                                }
                            }
                            else if(GameCanvas.loadKind == 3) {
                                // Music is switched off while the map loads and restored after
                                // each try.
                                boolean musicState = Level.musicEnabled;
                                Level.musicEnabled = false;
                                if(!GameCanvas.loadLevel()) {
                                    Level.musicEnabled = musicState;
                                    redraw();
                                    continue;
                                }

                                Level.musicEnabled = musicState;
                                // After a successful benchmark load, the benchmark starts in its
                                // demo form, without switching to mode 10.
                                GameCanvas.startBenchmark(true);
                            }
                            else {
                                // Other load kinds restore the save slot, then set loadKind back
                                // to 0.
                                World.loadSlot(GameCanvas.loadKind);
                                PageHistory.pushPage(((short)1), (((short)38)));
                                GameCanvas.loadKind = 0;
                            }
                        }
                        else if(GameCanvas.gameMode == 1) {
                            GameCanvas.updateHelpPrompt();
                        }
                        else if(GameCanvas.gameMode == 8) {
                            World.step();
                            GameCanvas.updateScene();
                            GameCanvas.redrawFlags |= 48;
                            PageHistory.dirtyFlags |= 15;
                        }
                        else if(GameCanvas.gameMode == 6) {
                            World.active = true;
                            GameCanvas.moveCamera();
                        }
                        else if(GameCanvas.gameMode == 13) {
                            GameCanvas.animateIntro();
                        }
                        else if(GameCanvas.gameMode == 18) {
                            if(World.timerId != -1) {
                                World.timers.update(World.timerId, App.gameTime - World.pauseStart);
                            }

                            World.step();
                            GameCanvas.updateScene();
                            // When a timed run has passed World.endTime, the left soft key is
                            // cleared and the right one shows text 39. The check on softkeyRight
                            // stops this from repeating once the label is set.
                            if(GameCanvas.gameMode == 18 && App.gameTime > World.endTime && GameCanvas.softkeyRight == -1) {
                                GameCanvas.clearLeftSoftkey();
                                GameCanvas.setRightSoftkey(((short)1), (((short)39)));
                            }
                        }
                        else if(GameCanvas.gameMode == 10) {
                            GameCanvas.handleScreenTick();
                        }
                        else if(GameCanvas.gameMode == 22) {
                            // The panel updates while it is visible; once it closes, menu dialog 3
                            // opens.
                            if(moreGames.visible) {
                                moreGames.update();
                            }
                            else {
                                Dialog.open(3);
                            }
                        }
                        else {
                            // Any other mode is treated as a fatal state.
                            App.fail(51);
                        }
                    }

                    // In the loading modes the scene bit is cleared so the 3D view is not drawn
                    // over the loading box.
                    if(GameCanvas.gameMode == 16 || GameCanvas.gameMode == 7) {
                        GameCanvas.redrawFlags &= -65;
                    }

                    GameCanvas.redrawStartTime = App.now();
                    redraw();
                    if(GameCanvas.lastKeyTime != 0) {
                        App.now();
                        GameCanvas.lastKeyTime = 0;
                    }

                    GameCanvas.redrawEndTime = App.now();
                    // The loop sleeps at least one 5 ms slice. While the canvas is shown it stops
                    // after that slice; while hidden it keeps sleeping until needsRedraw reports a
                    // key or pending work.
                    do {
                        try {
                            Thread.sleep(5L);
                        }
                        catch(InterruptedException e) {
                        }

                        App.idle(5);
                    }
                    while(!GameCanvas.needsRedraw() && !this.isShown());

                    GameCanvas.wakeTime = App.now();
                    GameCanvas.screenChanged = false;
                    // Keys pressed during a frame that called resetInput are thrown away here.
                    if(GameCanvas.dropInputPending) {
                        GameCanvas.resetInput();
                        GameCanvas.dropInputPending = false;
                    }
                }

                return;
            }
            catch(Exception e) {
                App.report(e, 51);
            }
        }
    }

    public static final void resetInput() {
        // keyQueueSize is the count of pending input and is guarded by App.inputLock. needsRedraw
        // reads it under the same lock, and any positive value wakes the loop.
        synchronized(App.inputLock) {
            GameCanvas.keyQueueSize = 0;
        }
        GameCanvas.dropInputPending = true;
    }

    /**
     * Tells the run loop whether to stop sleeping. It returns true for any queued key, a pending
     * screen change or redraw request, or a mode in the 0x4e76e set. Otherwise it first advances
     * the world to the current time, then looks for camera or world activity in the modes tested
     * below.
     */
    public static final boolean needsRedraw() {
        // The time the world would reach now: the game time at the last frame start plus the wall
        // time since then.
        int now = App.gameTime + (App.now() - App.prevFrameStart);
        synchronized(App.inputLock) {
            if(GameCanvas.keyQueueSize > 0) {
                return true;
            }
        }

        // 0x4e76e has bits 1,2,3,5,6,8,9,10,13,14,15 and 18 set. In those modes, or while screenChanged
        // or redrawRequested is set, this method skips the check below, clears redrawRequested and asks for a
        // redraw.
        if(!GameCanvas.screenChanged && !GameCanvas.redrawRequested && (1 << GameCanvas.gameMode & 0x4e76e) == 0) {
            World.advance(now);
            // Of the modes in 0x20100c (2, 3, 12 and 21), only 12 and 21 get this far, since 2 and
            // 3 are in the set tested above. Any camera still moving, world change, fade, page on
            // the stack or other listed state then wakes the loop.
            if((1 << GameCanvas.gameMode & 0x20100c) != 0 && (GameCanvas.viewDirty || GameCanvas.cameraX != GameCanvas.focusX || GameCanvas.cameraY != GameCanvas.focusY || GameCanvas.cameraZ != GameCanvas.focusZ || GameCanvas.cameraAngle != GameCanvas.cameraHeading || World.changed || World.pendingActions != 0 || World.pendingMoves > 0 || World.fading > 0 || PageHistory.stackDepth > 0 || PageHistory.cursorX != PageHistory.cursorY || Level.events.count(0) <= 0)) {
                return true;
            }

            return false;
        }

        GameCanvas.redrawRequested = false;
        return true;
    }

    /**
     * Runs a garbage collection before reloading the runtime data, and logs once the data is in.
     */
    public static final void reloadRuntimeData() {
        System.gc();
        App.loadRuntimeData();
        App.log("after loadRuntimeData");
    }

    public static final void releaseRuntimeData() {
        Options.unload();
        App.freeRuntimeData();
    }

    /**
     * Starts a screen shake lasting delay milliseconds and an optional vibration, unless the world
     * blocks feedback. A shake of 0 leaves any running shake alone. vibrate is the duration passed
     * to Display.vibrate and is used only while the vibration option is on.
     */
    public static final void triggerFeedback(int delay, int shake, int vibrate) {
        if(World.feedbackBlocked) {
            return;
        }

        if(shake != 0) {
            // shakeUntil holds the time at which the shake ends, delay milliseconds after this
            // frame's start. The range stored is twice the requested shake.
            GameCanvas.shakeUntil = App.frameStart + delay;
            GameCanvas.shakeRange = 2 * shake;
            // A new view is due just after the shake ends, so the last shake offset is cleared
            // from the screen.
            GameCanvas.renderDueTime = GameCanvas.shakeUntil + 1;
        }

        if(vibrate != 0 && Options.vibrationEnabled()) {
            App.display.vibrate(vibrate);
        }
    }

    /**
     * Switches gameMode to screen. It first tidies up after the old mode (closing the dialog,
     * releasing text and images, ending the benchmark or the popup), records previousMode, then
     * prepares the new mode. Leaving mode 6 needs no tidying, so that step is skipped for it.
     */
    public static final void setScreen(int screen) {
        GameCanvas.screenChanged = true;
        // Every screen change starts with all screenState entries at zero.
        for(int idx = 0; idx < GameCanvas.screenState.length; ++idx) {
            GameCanvas.screenState[idx] = 0;
        }

        if(GameCanvas.gameMode != 6) {
            if(GameCanvas.gameMode == 1) {
                Dialog.close();
                App.beginLoad();
                Dialog.image = null;
                App.endLoad();
            }
            else if(GameCanvas.gameMode == 18) {
                SceneRenderer.overlayMode = false;
                World.feedbackBlocked = false;
            }
            else if(GameCanvas.gameMode == 10) {
                // the benchmark (startBenchmark) ends: walls stop the walk again, turns take their speed
                GameCanvas.noClip = GameCanvas.benchmarking = false;
                GameCanvas.setMoveFrames(GameCanvas.moveFrames);
            }
            else if(GameCanvas.gameMode == 5 && screen != 5 && Popup.state != 1) {
                Popup.close();
            }
            else if(GameCanvas.gameMode == 15) {
                GameCanvas.screenText.release();
                GameCanvas.screenText = null;
            }
            else if(GameCanvas.gameMode == 20) {
                // The cocktail texts and images are released on leaving mode 20; they are created
                // on entering it.
                GameCanvas.cocktailName.release();
                GameCanvas.cocktailMessage.release();
                App.beginLoad();
                GameCanvas.arrowImage = null;
                GameCanvas.cocktailSheet = null;
                GameCanvas.cocktailBarImage = null;
                App.endLoad();
            }
        }

        // previousMode keeps the previous mode. The branches below use it to decide what to run on entry.
        GameCanvas.previousMode = GameCanvas.gameMode;
        GameCanvas.gameMode = screen;
        // Entering the foes' turn redraws the HUD, clears the soft keys and lets updateActors
        // start a new turn.
        if(screen == 5) {
            PageHistory.dirtyFlags = 15;
            GameCanvas.redrawFlags |= 16;
            GameCanvas.clearSoftkeys();
            GameCanvas.loadingStarted = false;
        }
        else if(screen == 21) {
            GameCanvas.loadImages();
        }
        else if(screen == 3) {
            PageHistory.dirtyFlags = 15;
            GameCanvas.redrawFlags |= 16;
            if(World.pendingActions == 0 || GameCanvas.previousMode == 18) {
                GameCanvas.showMenu();
            }

            if(GameCanvas.previousMode == 5 && Popup.current != null && Popup.current.def.kind == 3) {
                World.fireEvent(7);
            }

            GameCanvas.levelComplete = true;
            if(GameCanvas.previousMode != 5 && GameCanvas.previousMode != 8) {
                GameCanvas.resumeGame();
            }
        }
        else if(screen == 8) {
            if(World.isTimed()) {
                World.pauseStart = App.gameTime - World.pauseStart;
            }

            PageHistory.dirtyFlags = 15;
            GameCanvas.redrawFlags |= 16;
            BlitBuffers.reset();
            GameCanvas.clearLeftSoftkey();
            GameCanvas.setRightSoftkey(((short)1), (((short)39)));
            // The header line of styles 2 and 9, and of style 4 with a dialog, is not counted when
            // deciding whether there is more text to page through.
            int skip = 0;
            if(GameCanvas.messageStyle == 2 || GameCanvas.messageStyle == 9 || GameCanvas.messageStyle == 4 && GameCanvas.activeDialog != null) {
                skip = 1;
            }

            if(GameCanvas.messageLines - skip > GameCanvas.panelLines) {
                GameCanvas.setLeftSoftkey(((short)1), (((short)133)));
            }
            else {
                GameCanvas.clearLeftSoftkey();
            }

            GameCanvas.resetInput();
        }
        else if(screen == 13) {
            PageHistory.dirtyFlags = 15;
            GameCanvas.redrawFlags |= 16;
            if(GameCanvas.freeLook) {
                GameCanvas.freeLook = false;
                // Leaving free look for the intro snaps the heading to the nearest quarter turn.
                // Angle 300 becomes 304 after adding gapSize, and 304 + 127 = 431 masked with -256
                // gives 256.
                GameCanvas.cameraAngle += GameCanvas.gapSize;
                GameCanvas.cameraHeading = GameCanvas.cameraAngle = GameCanvas.cameraAngle + 127 & -256;
                BlitBuffers.reset();
                GameCanvas.showMenu();
            }

            GameCanvas.clearSoftkeys();
            // animateIntro times its phases from this frame.
            GameCanvas.introStartTime = App.frameStart;
            GameCanvas.targetPitch = 64;
        }
        else if(screen == 14) {
            GameCanvas.clearSoftkeys();
            GameCanvas.startScrollText();
            GameCanvas.screenState[0] = 1;
        }
        else if(screen == 15) {
            // The ending text (group 3, text 0) scrolls in 12-pixel lines with 5 extra lines at
            // 500 ms per 12 pixels; it is loaded with Bitmap pool 3 pushed around the call.
            Bitmap.pushPool(3);
            GameCanvas.initScrollText(((short)3), (((short)0)), false, 12, 5, 500);
            Bitmap.popPool(3);
        }
        else if(screen == 9) {
            GameCanvas.clearSoftkeys();
            GameCanvas.initHelpPages();
            GameCanvas.screenState[0] = 1;
        }
        else if(screen == 2) {
            // The story text (group 1, text 172) is centred, with 24-pixel lines, one extra line
            // and 800 ms per 12 pixels.
            GameCanvas.initScrollText(((short)1), (((short)172)), true, 24, 1, 800);
            GameCanvas.screenState[0] = 1;
        }
        else if(screen == 7 || screen == 16) {
            // The loading bar starts 9 pixels inside the 150-pixel box centred on centerX.
            GameCanvas.progressX = GameCanvas.centerX - 75 + 9;
            GameCanvas.showLoadingProgress(false);
        }
        else if(screen == 6) {
            // Clearing actionLocked makes the first automap frame draw only the objectives and the
            // marker.
            GameCanvas.actionLocked = false;
            GameCanvas.dragStartY = App.frameStart;
        }
        else if(screen == 1) {
            Dialog.openTime = App.frameStart;
            // previousMode != 3 always holds when previousMode == 20, so only a return from mode 20 marks the
            // dialog as reopened.
            if(GameCanvas.previousMode != 3 && GameCanvas.previousMode == 20) {
                Dialog.reopened = true;
            }

            if(GameCanvas.previousMode != 1) {
                GameCanvas.resetInput();
            }

            // The menu background image is loaded on entering mode 1 and dropped again on leaving
            // it.
            App.beginLoad();
            Dialog.image = App.loadImage(20);
            App.endLoad();
        }
        else if(screen == 18) {
            // The timed mode clears the page stack and pending texts, switches the scene renderer
            // to its overlay form and limits blitting to barRect.
            PageHistory.stackDepth = 0;
            PageHistory.pendingTextId = -1;
            PageHistory.pendingHintId = -1;
            SceneRenderer.overlayMode = true;
            GameCanvas.redrawFlags |= 17;
            PageHistory.dirtyFlags = 16;
            GameCanvas.clearSoftkeys();
            BlitBuffers.setRect(GameCanvas.barRect[0], GameCanvas.barRect[1], GameCanvas.barRect[2], GameCanvas.barRect[3]);
        }
        else if(screen == 20) {
            // Mixing loads its three images, creates the two text bitmaps and starts with all
            // three gauge slots empty.
            App.beginLoad();
            GameCanvas.arrowImage = App.loadImage(21);
            GameCanvas.cocktailBarImage = App.loadImage(22);
            GameCanvas.cocktailSheet = App.loadImage(23);
            App.endLoad();
            GameCanvas.setSoftkeys(((short)5), ((short)76), ((short)5), ((short)156));
            GameCanvas.cocktailName = Bitmap.create();
            GameCanvas.cocktailMessage = Bitmap.create();
            // Entries 1 to 3 all receive the same colour.
            GameCanvas.screenState[1] = -4737097;
            GameCanvas.screenState[2] = -4737097;
            GameCanvas.screenState[3] = -4737097;
            // Entries 6 to 8 take the three palette colours that follow ingredientBase.
            GameCanvas.screenState[6] = World.ingredientCounts[GameCanvas.ingredientBase + 1];
            GameCanvas.screenState[7] = World.ingredientCounts[GameCanvas.ingredientBase + 2];
            GameCanvas.screenState[8] = World.ingredientCounts[GameCanvas.ingredientBase + 3];
            GameCanvas.screenState[4] = 3;
            GameCanvas.moveSelection(1);
            GameCanvas.mixResultShown = false;
            GameCanvas.mixResultClosed = false;
            GameCanvas.updateCocktail();
        }
    }

    public static final void setMoveFrames(int frames) {
        GameCanvas.moveFrames = frames;
        // Ceiling division, so frames must be positive or this throws ArithmeticException. A
        // frame count of 10 gives moveSpeed (64 + 9) / 10 = 7 and angleSpeed (256 + 9) / 10 = 26.
        GameCanvas.moveSpeed = (64 + GameCanvas.moveFrames - 1) / GameCanvas.moveFrames;
        GameCanvas.angleSpeed = (256 + GameCanvas.moveFrames - 1) / GameCanvas.moveFrames;
    }

    /**
	 * Picks the actor in front of the viewer, shows the matching prompt and updates the popup.<br>
	 * Runs only while focusCheckPending is set.
	 	 */
	public static final void processTurn() {
		if (!focusCheckPending) {
			return;
		}
		int cx = focusX;
		int cy = focusY;
		int h = focusZ;
		// The ray runs between two points offset from the focus along entries 2, 6 and 10 of
		// BlitBuffers.viewMatrix: the entry times -28 shifted right by 14, and the entry times -6
		// shifted right by 8. With Map.ignoreHeight set, both heights become -1.
		int reach = 28;
        int farZ = h + (-reach * BlitBuffers.viewMatrix[10] >> 14);
        int nearZ = h + (6 * -BlitBuffers.viewMatrix[10] >> 8);        
        if(Map.ignoreHeight){
            nearZ = -1;farZ=-1;
        }
		World.rayCast(cx + (-reach * BlitBuffers.viewMatrix[2] >> 14), cy + (-reach * BlitBuffers.viewMatrix[6] >> 14), farZ, cx + (6 * -BlitBuffers.viewMatrix[2] >> 8), cy + (6 * -BlitBuffers.viewMatrix[6] >> 8), nearZ, null, 21741, 2);
		
        Actor actor;
        // The nearest hit becomes the candidate when its kind is 6, 10, 11, 12 or 14, and the hits
        // behind it may then replace it.
        if ((actor = World.hitActor) != null && (actor.def.kind == 6 || actor.def.kind == 11 || actor.def.kind == 12 || actor.def.kind == 10 || actor.def.kind == 14)) {
           
        	// The walk ends at the first hit of kind 2, 7, 0, 4 or 5, or of kind 12 whose type has
        	// flag 2. A kind 2 hit replaces any candidate except kind 12. A kind 7 hit replaces
        	// only a kind 12 candidate. A kind 14 hit replaces a candidate whose subKind is not 6.
        	// A kind 10 hit with subKind 1, 2, 3, 5 or 10 replaces a candidate that is not kind 6.
        	for (int i = 0; i < World.hitCount; ++i) {
                Actor hit = World.hitActors[i];
                
                short typeId = hit.typeId;

                if (hit.def.kind == 2) {
                    if (actor.def.kind != 12) {
                        actor = hit;
                    }
                    break;
                }
                if (hit.def.kind == 5 || hit.def.kind == 4 || hit.def.kind == 0 || (hit.def.kind == 12 && (Map.typeFlags[typeId] & 2) != 0)) {
                    break;
                }
                if (hit.def.kind == 7) {
                    if (actor.def.kind == 12) {
                        actor = hit;
                    }
                    break;
                }
                if (hit.def.kind == 14) 
    	                {
                	 if (actor.def.subKind != 6) {

	                	actor = hit;
	                	break;
	                }
    	                } 
                else if (hit.def.kind == 10 && 
                    		(hit.def.subKind == 1 || hit.def.subKind == 2 || hit.def.subKind == 3 || hit.def.subKind == 5 || hit.def.subKind == 10) 
                    && actor != null && actor.def.kind != 6) {
                    actor = hit;
                    break;
                }
            }
        }
            
            
				// Whatever was picked, null included, becomes the focus actor before the distance
				// checks.
				Level.focusActor = actor;
		
		
		if (Level.focusActor != null) {
        	 	int distance = (actor = Level.focusActor).distanceTo(cameraX, cameraY);
            boolean flagged = actor.def.kind == 2 && (actor.body.flags & 2048) != 0;
            // Actors other than kind 2 lose focus beyond Popup.distances[2]. Within range, kind 3
            // actors and kind 2 actors with body flag 2048 show prompt 0 inside distances[0].
            // Other actors show a prompt chosen by kind and subKind, mostly only inside
            // distances[0], and kind 14 id 203 inside distances[1].
            if (actor.def.kind != 2 && distance > Popup.distances[2]) {
                Level.focusActor = null;
            }
            else if (actor.def.kind != 3 && !flagged || distance > Popup.distances[0]) {
                if (actor.def.kind == 14 && actor.def.id == 203 && distance <= Popup.distances[1]) {
                    Level.showPrompt((short)12, false);
                }
                else if (distance <= Popup.distances[0]) {
                    if (actor.def.kind == 10) {
                        if (actor.def.subKind == 1) {
                            Level.showPrompt((short)2, false);
                        }
                        else if (actor.def.subKind == 5) {
                            Level.showPrompt((short)3, false);
                        }
                        else if (actor.def.subKind == 2) {
                            Level.showPrompt((short)10, false);
                        }
                        else if (actor.def.subKind == 10) {
                            Level.showPrompt((short)11, false);
                        }
                        else if (actor.def.subKind != 3) {
                            Level.showPrompt((short)7, false);
                        }
                    }
                    else if (actor.def.kind == 7) {
                        if (actor.def.id == 147) {
                            Level.showPrompt((short)4, false);
                        }
                    }
                    else if (actor.def.kind == 5) {
                        if (actor.def.subKind == 1) {
                            Level.showPrompt((short)1, false);
                        }
                        Level.showPrompt((short)8, false);
                    }
                    else if (actor.def.kind == 6 && actor.def.subKind == 4) {
                        Level.showPrompt((short)5, false);
                    }
                }
            }
            else {
                Level.showPrompt((short)0, false);
            }
        }
		
		
		// A second pick is made for the popup: the nearest hit if its kind is 0, 2, 3, 5 or 12
		// (the bits of 0x102d), or else the first later hit of one of those kinds.
		actor = World.hitActor;
		if (actor != null && ((1 << actor.def.kind & 0x102d) == 0)) {
    		for(int i = 1; i < World.hitCount; i++) {
    			Actor hit = World.hitActors[i];
                
    			if ((1 << hit.def.kind & 0x102d) != 0) {
                    actor = hit;
                    break;
                }
    		}
    	}
		
		if (actor != null) {
    		
	                    	 int distance = actor.distanceTo(cameraX, cameraY);
	                    	 boolean flagged = actor.def.kind == 2 && ((actor.body.flags & 2048) != 0);

                    	// A nearby kind 0 actor keeps an open popup. Outside modes 3 and 8, or
                    	// when the selection's kind is 0 to 3 or 15 (mask 0x800f) and the actor is
                    	// beyond distances[0], the popup shows only in mode 8. Otherwise it shows
                    	// for kind 3 or flagged kind 2 actors and hides for any other.
                    	if (distance <= Popup.distances[0] && actor.def.kind == 0 && Popup.visible) {
                    		Popup.setVisible(true);
                    	}
                    	else if ((gameMode != 3 && gameMode != 8) || 
                                 ((1L << Level.selection.kind & 0x800fL) != 0L && distance > Popup.distances[0])) {
                            if (gameMode == 8) {
                                Popup.setVisible(true);
                            }
                            else {
                                Popup.setVisible(false);
                            }
                        }
                    	else {
                            if (actor.def.kind != 3 && !flagged) {
                                if (Popup.visible) {
                                    Popup.setVisible(false);
                                }
                            }
                            else {
                            	Popup.setVisible(true);
                            }
                            
                        }
    		} else {
	            Popup.setVisible(false);

	        }
		
		focusCheckPending = false;
	}
	
	/**
	 * Runs the pending event once the heading is reached, marks the viewer's tile,
	 * raises the viewer while gridTop counts down and otherwise advances the world in modes 3 and 6.
	 	 */
	private static final void updateMovement() {
       if(nextLayout != null && cameraAngle == cameraHeading){
           nextLayout.execute();
           nextLayout = null;
       }
       // The arrival tile gets the forward flags for the heading and World.moveFlags[1], and the
       // player body moves onto it.
       World.setTileFlags(focusX >> 6, focusY >> 6, encodeDirection(8), true);
       World.setTileFlags(focusX >> 6, focusY >> 6, World.moveFlags[1], true);
       World.placeViewer(focusX, focusY, true);
       
    	// During a ride (gridTop > 0), each arrival raises the eye by 12 and the last one settles
    	// it 36 above the floor. Otherwise, in mode 3 with no event waiting and no world actions
    	// pending, the surroundings are revealed, a new focus pick is requested and the world
    	// steps.
    	if (gridTop > 0) {
			--gridTop;
			focusZ += 12;
			if (gridTop == 0) {
				focusZ = 36 + Map.heightAt(focusX, focusY);
			}
		} else if(nextLayout == null && gameMode == 3) {
			if(World.pendingActions == 0){
                if (gameMode != 6) {
					 focusCheckPending = true;
				}
                revealAroundPlayer();
				World.step();
			}
           
        }
        else if(gameMode == 6){
		            revealAroundPlayer();
		            World.step();
		            if (World.failState != 0) {
		                setScreen(3);
		                return;
		            }
		            World.finishTurn(true);
		            World.select(-1);
		        }
        }
	
	/**
	 * Returns 4096, 16384 or 8192 depending on which group the bit @c bit falls into.
	 * @param bit The bit index
	 * @return The size for that bit.
	 	 */
    public static final int sizeForFlags(final long bit) {
        final long flag;
        // Bits 0 to 3 and bit 15 (mask 0x800f) give 4096, bit 12 gives 16384, and every other bit
        // gives 8192: bit 2 gives 4096 and bit 5 gives 8192. A shift of a long uses only the low
        // six bits of its count.
        if (((flag=  (1L << (int)bit)) & 0x800fL) != 0x0L) {
            return 4096;
        }
        if ((flag & 0x1000L) != 0x0L) {
            return 16384;
        }
        return 8192;
    }
    
    /**
	 * Returns the move flags for code 8 or 4, combined with the bit of the current heading octant.<br>
	 * Code 4 uses the heading turned by half a circle. Other codes give 0.
	 * @param code The move code
	 * @return The flags.
	 	 */
    public static final int encodeDirection(final int code) {
        final int heading;
        int facing= (heading = cameraHeading);
       
        if (code == 4) {
            facing = heading + 512;
        }
        final int flags;
        if (code == 8 || code == 4) {
            // Bit 4 + octant marks the heading's octant, and the code stays in the low bits.
            // Heading 256 with code 8 is octant 2, so the result is 1 << 6 | 8 = 72. With code 4
            // the facing is 768, octant 6, which gives 1 << 10 | 4 = 1028.
            flags = (1 << ((facing & 1023) >> 7) + 4 | code);
        }
        else {
            flags = 0;
        }
        return flags;
    }
    
    /**
	 * Casts a ray along the heading and sets the pitch target and its step count
	 * from the height of what lies ahead.<br>
	 * @param kind2Only When true, the target is only changed if the ray hits a kind 2 actor.
	 	 */
    public static final void updateCameraSpeed(final boolean kind2Only) {
        // Each octant owns two entries in directionOffsets, x then y, so the index is the octant times
        // two. Heading 640 gives octant 5, which reads entries 10 and 11, the pair -64, 64.
        final int xIndex = ((cameraHeading & 1023) >> 7 << 1);
        final int yIndex = ((cameraHeading & 1023) >> 7 << 1) + 1;
        // directionOffsets steps are 64 units long, so multiplying by 384 and shifting right by 6 gives
        // a probe 384 units ahead. The 64 step is also the tile size used by the >> 6 conversions.
        final int probeX = focusX + (directionOffsets[xIndex] * 384 >> 6);
        final int probeY = focusY + (directionOffsets[yIndex] * 384 >> 6);
        World.rayCastFlat(focusX, focusY, probeX, probeY, null, 4133, 2);
        final Actor hit = World.hitActor;
        // World.hitFractions[0] is read as the hit's place along the ray, shifted by 14. A hit a
        // quarter of the way along gives 384 * 4096 >> 14 = 96 units.
        int distance = 384 * World.hitFractions[0] >> 14;
        int targetZ;
        int retarget;
        // A blocking hit of kind 0 or 12 within 36 units keeps the current height. A kind 2 hit
        // aims at 36 above the floor under that actor. A clear path aims at 36 above the floor one
        // tile ahead, treated as 64 units away.
        if (hit != null && (hit.def.kind == 0 || hit.def.kind == 12) && distance <= 36) {
            targetZ = focusZ;
            retarget = (kind2Only ? 0 : 1);
        }
        else if (hit != null && hit.def.kind == 2) {
            final int[] pos;
            targetZ = 36 + Map.heightAt((pos = hit.position())[0], pos[1]);
            retarget = 1;
        }
        else {
            distance = 64;
            targetZ = 36 + Map.heightAt(focusX + directionOffsets[xIndex], focusY +  directionOffsets[yIndex]);
            retarget = (kind2Only ? 0 : 1);
        }
        if (retarget == 0) {
            return;
        }
        if (distance == 0) {
        	targetPitch = 0;
        }
        else {
			// Pitch is the height change times 128, divided by the distance, then clamped to
			// -64..64. A 32-unit climb over 64 units gives 64, and a 16-unit drop over 64 units
			// gives -32.
			targetPitch = (targetZ - focusZ << 7) / distance;
        }
		if (targetPitch < -64) {
			targetPitch = -64;
        }
        else if (targetPitch > 64) {
			targetPitch = 64;
        }
		// This is the pitch step per frame that brings the pitch to the target in moveFrames frames.
		// moveFrames must not be zero, or this throws ArithmeticException.
		pitchStep = Math.abs((targetPitch - cameraPitch) / moveFrames);
    }
    
    /**
	 * Refreshes the sine, cosine and direction steps from cameraHeading.<br>
	 * Runs the pending event when the viewer stands on its target and marks the viewer's tile.
	 	 */
    public static final void refreshCameraTrig(boolean updateCollision) {
        // cameraCos reads the table a quarter turn (256) ahead of the heading, which gives its
        // cosine.
        cameraSin= Map.sinTable[cameraHeading & 0x3FF];
        cameraCos= Map.sinTable[cameraHeading + 256 & 0x3FF];
        
        // The octant's pair index is (heading >> 7) * 2, the same as in updateCameraSpeed.
        int i2 = (cameraHeading & 0x3FF) >> 7 << 1;
       
        dirX= directionOffsets[i2++];
        dirY= directionOffsets[i2];
        
        // Turning the heading back a quarter circle gives the sideways step, which is stored in
        // sideX and sideY.
        i2 = cameraHeading - 256 & 1023;
        sideX = directionOffsets[i2 >> 7 << 1];
        sideY = directionOffsets[(i2 >> 7 << 1) + 1];
        
        // A page on the stack with flag 2 has its timestamp reset after each turn, just as
        // moveToTile does after each step.
        if (updateCollision && PageHistory.stackDepth > 0 && (PageHistory.pageFlags[0] & 0x2) != 0x0) {
            PageHistory.stackTimestamp = 0;
        }
        
        // The event is cleared before it is executed, so an event that sets a new nextLayout
        // keeps it instead of having it wiped afterwards.
        if(GameCanvas.nextLayout != null && cameraX == focusX && cameraY == focusY) {
        	Layout event = nextLayout;
            nextLayout = null;
            event.execute();
        }
        
        // In the foes' turn only a new focus pick is requested, and the tile flags stay as they
        // are.
        if(gameMode == 5) {
        	   focusCheckPending = true;
        	   return;
        	
        }
        
        World.setTileFlags(focusX >> 6, focusY >> 6, encodeDirection(8), true);
        focusCheckPending = true;
    }
    
    /**
	 * Converts a key code to an action code: digit keys through digitActions, '*', '#',
	 * game actions and the soft keys -6, -7 and -8.
	 * @param code The original keypad key code
 	 * @return	The action code, 0 when nothing matches.
 	 	 */
    public static final int keyToAction(int code) {
        int gameAction = 0;
        Math.abs(code);
        // Codes equal to the MIDP game action constants (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8)
        // match directly, before any device lookup. Key codes 1, 2, 5, 6 and 8 therefore map to
        // actions 1, 3, 4, 2 and 6.
        switch (code) {
            case Canvas.KEY_NUM0: 
            case Canvas.KEY_NUM1: 
            case Canvas.KEY_NUM2: 
            case Canvas.KEY_NUM3: 
            case Canvas.KEY_NUM4: 
            case Canvas.KEY_NUM5: 
            case Canvas.KEY_NUM6: 
            case Canvas.KEY_NUM7: 
            case Canvas.KEY_NUM8: 
            case Canvas.KEY_NUM9: { 
                // digitActions must hold at least ten entries, one for each digit key from '0' to
                // '9'.
                return GameCanvas.digitActions[code - Canvas.KEY_NUM0];
            }
            case Canvas.KEY_STAR: {  
                return 11;
            }
            case Canvas.KEY_POUND: { 
                return 7;
            }             
            case Canvas.LEFT: {
                return 3;
            }
            case Canvas.RIGHT: {
                return 4;
            }
            case Canvas.UP: {
                return 1;
            }
            case Canvas.DOWN: {
                return 2;
            }
            case Canvas.FIRE: {
                return 6;
            }
            default: {
                // Canvas.getGameAction throws IllegalArgumentException for a code that is not a
                // valid key. The catch leaves gameAction at 0, so the checks below still run.
                try {
                    gameAction = App.canvas.getGameAction(code);
                }
                catch (IllegalArgumentException ex) {}
                switch (gameAction) {
                    case Canvas.LEFT: {
                        return 3;
                    }
                    case Canvas.RIGHT: {
                        return 4;
                    }
                    case Canvas.UP: {
                        return 1;
                    }
                    case Canvas.DOWN: {
                        return 2;
                    }
                    case Canvas.FIRE: {
                        return 6;
                    }
                    default: {
                        // Codes -6, -7 and -8 map to actions 5, 7 and 15; pointerPressed sends -6
                        // and -7 for taps on the bar's left and right parts. Any other unmatched
                        // code gives 0.
                        if (code == -6) {
                            return 5;
                        }
                        if (code == -7) {
                            return 7;
                        }
                        if (code == -8) {
                            return 15;
                        }
                        return 0;
                    }
                }
            }
        }
    }
    
    /**
	 * Moves the viewer to the given position when the way there is free.<br><br>
	 * @param x Next horizontal position
	 * @param y Next vertical position
	 * @param attack Not used.
	 	 */
    public final static void moveToTile(int x, int y, boolean attack) {    	    
    	// While noClip is set, the focus moves straight to the target without any collision checks.
    	if(noClip) {
    		focusX=x;
    		focusY=y;
    		return;
    	}
        // The player cannot step while a throw is being set up or its result is shown.
        if (throwGameActive && throwStage != 0) {
            return;
        }
        // With Level.ignoreCollisions set, the ray cast gets a kind mask of 0 instead of 13501.
        int kindMask = Level.ignoreCollisions ? 0 : 13501; 
        
        World.traceMove(cameraX, cameraY, x, y);
    	
        // moveBlocked is cleared before setTileFlags, so a set moveBlocked afterwards means that call blocked
        // the move.
        moveBlocked = false;
        
        World.setTileFlags(cameraX >> 6, cameraY >> 6, World.moveFlags[0], true);
        
        // A free step commits the new focus, lifts the eye to 36 above the target floor, records
        // the old position and sets the pitch target. The camera then glides there over moveFrames
        // frames.
        if (!moveBlocked) {
            World.rayCastFlat(cameraX, cameraY, x, y, Level.playerActor(), kindMask, 16);
            if(World.hitActor == null) { 	// nothing in the way
            
            	if(PageHistory.stackDepth > 0 && (PageHistory.pageFlags[0] & 0x2) != 0x0) {
            		PageHistory.stackTimestamp = 0;
            	}
            	actionLocked = false;
                focusX = x;
                focusY = y;
                // Example: a 10-unit rise with moveFrames 4 gives a heightStep of (10 + 3) / 4 =
                // 3.
                focusZ = 36 + Map.heightAt(focusX, focusY);
                // This is a ceiling division, so moveFrames steps of this size cover the whole
                // height change.
                heightStep = (Math.abs(focusZ - cameraZ) + moveFrames - 1) / moveFrames;
                lastX = cameraX;
                lastY = cameraY;
                updateCameraSpeed(false);
                Level.onMoved();
            
                return;
            }
            // On the automap, a step into something with no ride in progress still advances the
            // world by one step.
            if (gridTop == 0 && gameMode == 6) {
                World.step();
                return;
            }
            
        }	
        else if(gridTop != 0) {
        	gridTop = 0;
        }
    }
	
	/**
	 * Process stylus press events.<br>
	 * @param x The horizontal input position
	 * @param y The vertical input position
	 	 */
	public final void pointerPressed(final int x, final int y) {
        int choice;
        // On the help screen the bottom-left corner selects back (0), the bottom-right corner next
        // (1) and the top-right corner skip (2), and a tap elsewhere selects next. Tapping the
        // choice already selected sends -5; otherwise the tap only moves the cursor.
        if (gameMode == 9) {
            choice = 1;
            if (x < 80 && y > bounds[3] - 40) {
                choice = 0;
            }
            if (x > bounds[2] - 80 && y > bounds[3] - 40)
                choice = 1;
            if (x > bounds[2] - 80 && y < 40)
                choice = 2;
            if (choice == screenState[0]) {
                this.keyPressed(-5);
            }
            else {
                screenState[0] = choice;
            }
            return;
        }
        
        // Taps on the soft key bar: the left part sends -6, the right part -7, and the centre 32
        // pixels send key 57 ('9') in modes 3 and 6.
        if(y > bottomBarY) {
        	if(x < (bounds[2] - 32)/2){
        		keyPressed(-6);
        	}
        	
        	if(x > (bounds[2] + 32)/2){
        		keyPressed(-7);
        	}
        	
        	if ((gameMode == 3 || gameMode == 6)
        			&& (x > (bounds[2] - 32)/2 && x < (bounds[2] + 32)/2 )) {
        		keyPressed(57);
            }	
        	return;
        }	
        
        switch (gameMode) {
            case 1: {
            	Dialog.selectTime = Dialog.time;
                
                // With the scrollbar shown, taps right of scrollbarHitX in the top or bottom 20
                // pixels of the bar send -1 or -2.
                if(scrollbarShown && x > scrollbarHitX) {
                	if(y > scrollbarY && y < scrollbarY + 20 ) {
                		keyPressed(-1);
                	}
                	
                	if(y > scrollbarY + scrollbarHeight - 20 && y < scrollbarY + scrollbarHeight) {
                		keyPressed(-2);
                	}
                	return;
                }
               

                // listTop moves up 8 pixels on every tap before the row is computed. The row is
                // clamped to the list, then moved forward past items of the hidden group or with
                // flags 0x8001. A tap on the selected row sends -5; otherwise it selects that row.
                Dialog.listTop -= 8;
                int i = (y - Dialog.listTop) / Dialog.rowHeight + Dialog.firstRow;
                if (i >= Dialog.itemCount) {
                    i = Dialog.itemCount - 1;
                }
                if (i < 0) {
                    i = 0;
                }
                boolean found = false;
                while (!found) {
                    if (Dialog.items[i].group == Dialog.hiddenGroup || (Dialog.items[i].flags & 0x8001) != 0x0) {
                        ++i;
                    }
                    else {
                        found = true;
                    }
                }
                if (Dialog.selected == i) {
                    keyPressed(-5);
                }
                else {
                    Dialog.selected = i;
                }
                return;
            }
            case 2: 
            case 21: {
                keyPressed(-5);
                return;
            }    
            case 3:  {
	            	// Play screen zones: the left and right 40-pixel edges send -3 and -4, the
	            	// strip from y 20 to 60 sends -1, and the 40 pixels above the bottom strip
	            	// send -2.
	            	if(x < 40 && y > 60 && y < bottomBarY - 80) { 
	            		keyPressed(-3);
	                }
	                
	            	if(x > bounds[2] - 40 && y > 60 && y < bottomBarY - 80) { 
	                    keyPressed(-4);
	                }
	            	
	            	if(x > 40 && x < bounds[2] - 40 && y > 20 && y < 60) { 
	                    keyPressed(-1);
	                }
	            	
	            	if(x > 40 && x < bounds[2] - 40 && y > bottomBarY - 80 && y < bottomBarY - 40) { 
	                    keyPressed(-2);
	                }
	            	
	            	// The bottom 40 pixels above the bar are split by x positions from
	            	// PageHistory: menu 73 opened over 28 and 70, menu 70 over 28, fire (-5), key
	            	// 42 ('*') and key 55 ('7'). The two menus are disabled during the throw game.
	            	if(y > bottomBarY - 40) {
	            		if(x < PageHistory.midX && !throwGameActive){
	            			Dialog.pushMenu(28,0);
	                		Dialog.pushMenu(70,0);
	                		Dialog.openMenu(73);
	                	}
	            		
	            		if(x > PageHistory.midX && x < PageHistory.leftEdge  && !throwGameActive){
	            			Dialog.pushMenu(28,0);
	                		Dialog.openMenu(70);
	                	}
	            		
	            		if(x > PageHistory.leftEdge && x < PageHistory.rightEdge) {
	                		keyPressed(-5);
	                	}
	            		
	            		if(x > PageHistory.rightEdge &&  x < (PageHistory.rightEdge + (menuBounds[2] - PageHistory.rightEdge)/2) ) {
	                		keyPressed(42);
	                	}
	            		
	            		if(x > PageHistory.rightEdge + (menuBounds[2] - PageHistory.rightEdge)/2) {
	                		keyPressed(55);
	                	}
	            		
	        		
	            	}	
	            	
	               break;
	            
	            	}    
                
	            // The automap uses the same edge zones as play, but its top and bottom zones reach
	            // the screen edges.
	            case 6: {
	            	if(x < 40 && y > 60 && y < bottomBarY - 80) { 
	            		keyPressed(-3);
	                }
	                
	            	if(x > bounds[2] - 40 && y > 60 && y < bottomBarY - 80) { 
	                    keyPressed(-4);
	                }
	            	
	            	if(x > 40 && x < bounds[2] - 40 && y < 60) { 
	                    keyPressed(-1);
	                }
	            	
	            	if(x > 40 && x < bounds[2] - 40 && y > bottomBarY - 80) { 
	                    keyPressed(-2);
	                }
	            	
	            	
	               break;
	            
	            	}    
	                    
            case 8: {
                if (scrollbarShown && x > scrollbarHitX - 20) {
                    if (y > scrollbarY - 20 && y < scrollbarY + 10) {
                        keyPressed(-3);
                    }
                    if (y > scrollbarY + scrollbarHeight - 10 && y < scrollbarY + scrollbarHeight + 10) {
                        keyPressed(-4);
                    }
                    return;
                }
                // For styles 0, 1, 2, 5, 6, 8 and 9, a tap anywhere advances the text unless the
                // message has option boxes or a yes/no row.
                switch (messageStyle) {
                    case 0:
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                    case 8:
                    case 9: {
                        if ((messageFlags & 0x2) == 0x0 && (messageFlags & 0x1) == 0x0) {
                            keyPressed(-5);
                            break;
                        }
                        break;
                    }
                }
                // Three buttons share the bar. The width left after three option boxes is
                // split into quarter and half boundaries.
                final int spaceLeft = menuBounds[2] - optionBoxWidth * 3;
                final int touchTop = menuBounds[3] - 40 - 17 - 10;
                if ((messageFlags & 0x2) != 0x0 && x > 0 && y > touchTop && y < menuBounds[3] - 40) {
                    int button;
                    // For a 176-pixel width and 50-pixel boxes, spaceLeft is 26, so x below 56 is
                    // button 0, x below 113 is button 1, and anything further right is button 2. A
                    // tap on the button already chosen confirms with -5.
                    if (x < optionBoxWidth + spaceLeft / 4) {
                        button = 0;
                    }
                    else if (x < 2 * optionBoxWidth + spaceLeft / 2) {
                        button = 1;
                    }
                    else {
                        button = 2;
                    }
                    if (button == World.scriptVars[4]) {
                        keyPressed(-5);
                    }
                    else {
                        World.scriptVars[4] = (short)button;
                    }
                }
                if ((messageFlags & 0x1) == 0x0 && (messageFlags & 0x4) == 0x0) {
                    break;
                }
                // labelY works out to menuBounds[3] - 5 whatever panelLines is. Taps near that row
                // choose yes on the left half and no on the right half, and a second tap on the
                // same choice confirms it.
                final int labelY = menuBounds[3] - panelLines * 12 + 6 - 1 + 2 + 12 * (panelLines - 1);
                if (y > labelY - 40 && y < labelY + 12 + 10) {
                    choice = ((x < menuBounds[2] / 2) ? 0 : 1);
                    if (World.scriptVars[4] == choice) {
                        keyPressed(-5);
                    }
                    else {
                        World.scriptVars[4] = (short)choice;
                    }
                }
                return;
            }
            case 15: {
                // The ending text takes a tap only after it has finished scrolling.
                if (scrollTextDone) {
                    keyPressed(-5);
                    break;
                }
                break;
            }
            case 20: {
                // While a mix result is shown, or once three colours are chosen, any tap acts as
                // fire.
                if (mixResultClosed || mixResultShown) {
                    keyPressed(-5);
                    return;
                }
                if (screenState[0] > 2) {
                    keyPressed(-5);
                    return;
                }
                if (x > gapSize) {
                    // Columns are 38 pixels wide starting at gapSize and are capped at column 2.
                    // That makes the column != 3 test below always true.
                    int column = (x - gapSize) / 38;
                    if (column > 2) {
                        column = 2;
                    }
                    if (screenState[4] == column) {
                        keyPressed(-5);
                    }
                    else if (column != 3 && screenState[6 + column] != 0) {
                        screenState[4] = column;
                    }
                    return;
                }
                break;
            }
            case 12: {
                TouchMenu.onPointer(x, y);
                
                return;
            }
            case 22:
            	moreGames.onPointer(x, y);
                return;
            default:
            	break;
           
        }
    }
    
    /**
	 * Process stylus drag event.<br><br>
	 * @param x The horizontal input position where stylus is dragged to.
	 * @param y The vertical input position where stylus is dragged to.
	 * @see GameCanvas#pointerPressed	 
	 	 */
    public final void pointerDragged(final int x, final int y) {
        // Only records where the first drag event of a gesture landed; pointerReleased evaluates
        // the gesture and clears dragActive.
        switch (gameMode) {
            case 1: {
               if (!dragActive) {
                	dragActive = true;
                    dragOriginX = x;
                    dragOriginY = y;
                }
               
                 break;
            }
            case 3:
            case 6:
            {
                if (!dragActive) {
                    dragActive = true;
                    dragOriginX = x;
                    dragOriginY = y;
                }
                
                 break;
            }
        }
    }
    
    /**
	 * Process stylus drag event. Stylus considered as released from screen.<br><br>
	 * @param x The horizontal input position where stylus is released at.
	 * @param y The vertical input position where stylus is released at.
	 * @see GameCanvas#pointerPressed	 
	 	 */
    public final void pointerReleased(final int x, final int y) {
        switch (gameMode) {
            case 1: {
            	// A drag that began on the scrollbar thumb scrolls the menu by as many single
            	// steps as the list has pages: with 10 items and 4 per page, (10 + 3) / 4 = 3
            	// steps, up or down depending on the drag direction.
            	if (scrollbarShown && dragActive) {
                    dragActive = false;
                    if (dragOriginX > 0 && dragOriginY > 0 && dragOriginX > scrollbarHitX - 20 && dragOriginY > scrollThumbY && dragOriginY < scrollThumbY + scrollThumbHeight) {
                        final int steps = ((y - dragOriginY < 0) ? -1 : 1) * ((Dialog.itemCount + Dialog.pageSize - 1) / Dialog.pageSize);
                        for (int i = 0; i < Math.abs(steps); ++i) {
                            Dialog.scroll((steps < 0) ? -1 : 1);
                        }
                    }
                }
                break;
            }
            case 3:
            case 6:
            {
            	
            	 // A horizontal swipe of more than 10 pixels sends key 49 ('1') when it goes left
            	 // and key 51 ('3') when it goes right.
            	 if (dragActive) {
                     dragActive = false;
                     if (dragOriginX > 0 && x - dragOriginX < -10) {
                     	keyPressed(49);
                     	dragOriginX = -1;
                     	return;
                     }
                     else if (dragOriginX > 0 && x - dragOriginX > 10) {
                     	keyPressed(51);
                     	dragOriginX = -1;
                     	return;
                     }
                 }
                 break;
            }
        }
    }
    
    /**
	 * Process keypad input.<br><br>
	 * @param keyCode The original keypad key code
	 * @see GameCanvas#keyToAction	 
	 	 */
    public final void keyPressed(final int keyCode) {
        // In mode 22 the more-games panel gets each key at once, and the key is still queued for
        // processKeys as well.
        synchronized (this) {
        	if(gameMode == 22) {
        		moreGames.onKey(keyCode);
        	}
           
            // The buffer holds at most four pending key codes, and any further presses are dropped
            // until it is drained. keyQueueSize is the write position.
            if (keyQueueSize == 4) {
                return;
            }
            keyQueue[keyQueueSize++] = keyCode; 
            // run() clears lastKeyTime after the next redraw.
            lastKeyTime = App.now();
        }
    }
    
    /**
	 * Stores the load kind (0 a level, 3 the benchmark, else a save slot), sets the loading title and opens screen 7.<br><br>
	 * @param kind The load kind.
	 	 */
    public static final void enterStage(final int kind, final short group, final short id) {
        loadKind = kind;
        World.halt();
        setLoadingTitle(group, id);
        setScreen(7);
    }
    /**
	 * Stores the entry flags, sets the loading title and opens screen 16.<br><br>
	 * @param flags The entry flags to use.
	 	 */
    public static final void startLevelEntry(final int flags, final short group, final short id) {
        entryFlags = flags;
        setLoadingTitle(group, id);
        setScreen(16);
    }
    
    /**
	 * Stores the new level number and opens the matching screen.<br>
	 * When @c forceResult is false, World.levelFlag is 0 and the previous level is in [1..10], input dialog 43 opens instead.<br><br>
	 * @param level The new level number.
	 	 */
    public static final void showLevelResult(final int level, final boolean forceResult) {
        previousLevel = currentLevel;
        currentLevel = level;
        Display.reset();
        // The stage screen (mode 21) is shown unless the dialog branch applies. currentLevel must be at
        // least 1 to index World.stageNameIds.
        if (forceResult || World.levelFlag != 0 || previousLevel < 1 || previousLevel > 10) {
            // A benchmark load (loadKind 3) goes straight to loading with title 169 instead of
            // showing the stage screen.
            if (loadKind == 3) {
                setLoadingTitle((short)1, (short)169);
                setScreen(7);
                return;
            }
            setLoadingTitle((short)5, World.stageNameIds[currentLevel - 1]);
            setScreen(21);
        }
        else {
            // Flags 43 are bits 1, 2, 8 and 32, so mode 16 enters at World.spawnCode and then
            // opens the stage screen, with loading title group 5, text 188.
            startLevelEntry(43, (short)5, (short)188);
        }
    }
    
    private final static void initHelpPages() {
        GameCanvas.helpPage = 0;
        GameCanvas.helpPageCount = 0;
        final Bitmap text = Bitmap.create();
        Bitmap.open(3);
        Bitmap.load((short)3, (short)14, text);
        Bitmap.close(3);
        // Lines wrap at (width - 20) / 7 characters, and a page holds (height - 40) / 16 lines of
        // 16 pixels. On a 176 x 208 screen that is 22 characters and 168 / 16 = 10 lines per page.
        final int wrapWidth = GameCanvas.bounds[2] - 20;
        final int pageHeight = GameCanvas.bounds[3] - 40;
        final int linesPerPage = pageHeight / 16;
        text.wrap(wrapWidth / 7);
        GameCanvas.helpPageStarts[GameCanvas.helpPageCount++] = 0;
        int lines = 0;
        int pos = 0;
        // a new page starts after every linesPerPage '|' separators
        while ((pos = text.indexOf('|', pos)) != -1) {
            pos++;
            lines++;
            if (lines % linesPerPage == 0) {
                GameCanvas.helpPageStarts[GameCanvas.helpPageCount++] = pos;
            }
        }
       
        // The text length is stored after the last stop, so each page ends where the next begins.
        // helpPageStarts has room for only four entries in total.
        GameCanvas.helpPageStarts[GameCanvas.helpPageCount] = text.length;
        // The text is drawn 10 pixels in and 20 pixels down from the screen corner.
        GameCanvas.helpTextX = GameCanvas.bounds[0] + 10;
        GameCanvas.helpTextY = GameCanvas.bounds[1] + 20;
        GameCanvas.screenText = text;
    }
    

	/**
	 * Sets up the credits: text 173 in group 1, centred, with 24-pixel lines, one extra line and
	 * 1000 ms per 12 pixels.
	 */
	private static final void startScrollText() {
		initScrollText((short) 1, (short) 173, true, 24, 1, 1000);
	}

	/**
	 * Frees the scroll text, runs a garbage collection and switches to the screen numbered
	 * previousLevel.
	 */
	private static final void closeScrollText() {
		screenText.dispose();
		screenText = null;
		System.gc();
		setScreen(previousLevel);
	}

	/**
	 * Frees the scroll or help text, runs a garbage collection and opens the main menu through
	 * Menu.show(1).
	 */
	private static final void closeScrollTextToMenu() {
		screenText.dispose();
		screenText = null;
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
			// Style 0: each row draws the left part of buttonImage, at most the menu width wide,
			// then repeats the 38-pixel slice at that part's right end across the rest of the
			// width. Rows are the image's height, and the last row and column are cut to fit.
			int column = firstWidth = buttonImage.getWidth() > menuBounds[2] ? menuBounds[2] : buttonImage.getWidth();
			int rowHeight = buttonImage.getHeight();
			int columnWidth = 38;
			for (int row = 0; row < height; row += rowHeight) {
				rowHeight = row + rowHeight > height ? height - row : rowHeight;
				painter.drawRegion(buttonImage, 0, 0, firstWidth, rowHeight, x, y + row);
				for (; column < width; column += columnWidth) {
					columnWidth = column + columnWidth > width ? width - column : columnWidth;
					painter.drawRegion(buttonImage, firstWidth - 38, 0, 38, rowHeight, x + column, y + row);
				}
				column = firstWidth;
				columnWidth = 38;
			}
			return;
		}
		if (style == 1) {
			// Style 1: the four corners come from the whole backdrop image with transforms 0 to 3.
			// The edges are stretched from its 14-pixel-wide and 6-pixel-tall slices, and the
			// middle from a 6 x 6 piece.
			int cornerWidth = backdropImage.getWidth();
			int cornerHeight = backdropImage.getHeight();
			painter.drawRegion(backdropImage, 0, 0, cornerWidth, cornerHeight, x, y + height - cornerHeight, 0, 0);
			painter.drawRegion(backdropImage, 0, 0, cornerWidth, cornerHeight, x + width - cornerWidth, y + height - cornerHeight, 0, 2);
			painter.drawRegion(backdropImage, 0, 0, cornerWidth, cornerHeight, x, y, 0, 1);
			painter.drawRegion(backdropImage, 0, 0, cornerWidth, cornerHeight, x + width - cornerWidth, y, 0, 3);
			painter.drawStretched(backdropImage, cornerWidth - 14, 0, 14, cornerHeight, x + cornerWidth, y, width - 2 * cornerWidth, cornerHeight, 3);
			painter.drawStretched(backdropImage, cornerWidth - 14, 0, 14, cornerHeight, x + cornerWidth, y + (height - cornerHeight), width - 2 * cornerWidth, cornerHeight, 0);
			painter.drawStretched(backdropImage, 0, 0, cornerWidth, 6, x, y + cornerHeight, cornerWidth, height - 2 * cornerHeight, 0);
			painter.drawStretched(backdropImage, 0, 0, cornerWidth, 6, x + width - cornerWidth, y + cornerHeight, cornerWidth, height - 2 * cornerHeight, 3);
			painter.drawStretched(backdropImage, cornerWidth - 6, 0, 6, 6, x + cornerWidth, y + cornerHeight, width - 2 * cornerWidth, height - 2 * cornerHeight, 0);
		}
	}

	/**
	 * Loads a text and wraps it for scrolling, reusing the bitmap when one exists. The start time
	 * is left at -1 so that drawScrollText fixes it, along with the duration, on the first frame
	 * drawn.
	 */
	private static final void initScrollText(short group, short id, boolean centered, int lineHeight, int extraLines, int scrollPeriod) {
		if (screenText == null) {
			screenText = Bitmap.create();
		} else {
			screenText.reset(0);
		}
		Bitmap.load(group, id, screenText);
		if (centered) {
			screenText.center();
		}
		// Wraps at (width - 8) / 7 characters, which is 24 on a 176-pixel screen.
		screenText.wrap((bounds[2] - 8) / 7);
		scrollTextLines = screenText.lineCount() + extraLines;
		scrollTextStart = -1;
		GameCanvas.scrollLinePeriod = scrollPeriod;
		GameCanvas.scrollLineHeight = lineHeight;
		scrollTextDone = false;
	}

	/**
	 * Once the text has run out, draws prompt text 42 centred 24 pixels above the menu bottom,
	 * with a cursor to its left that bobs every 100 ms.
	 */
	private static final void drawScrollTextWithPrompt(Painter painter) {
		drawScrollText(painter);
		if (scrollTextDone) {
			Bitmap prompt;
			(prompt = Bitmap.getShared()).reset(0);
			Bitmap.load((short) 1, (short) 42, prompt);
			prompt.center();
			painter.drawText(prompt, centerX - 24, menuBounds[3] - 24, 2);
			byte bob = bobTable[App.frameStart / 100 % 4];
			painter.drawCursor(centerX - 38 + bob, menuBounds[3] - 24, 2);
			prompt.dispose();
		}
	}

	public static final void drawScrollText(Painter painter) {
		// time needed to scroll by one line
		int lineTime = scrollLinePeriod * ((scrollLineHeight << 16) / 12) >> 16;
		// With period 800 and 24-pixel lines, one line takes 800 * 2 = 1600 ms; with period 500
		// and 12-pixel lines, it takes 500 ms.
		if (GameCanvas.scrollTextStart == -1) {
			GameCanvas.scrollTextStart = App.frameStart;
			// Mode 15 stops when the last line reaches the top. Other modes run on for the number
			// of lines that fit in 220 pixels minus two, so their last line scrolls further up.
			int visibleLines = 220 / scrollLineHeight;
			if (gameMode == 15) {
				scrollTextDuration = lineTime * scrollTextLines;
			} else {
				scrollTextDuration = lineTime * (scrollTextLines + (visibleLines - 2));
			}
		}
		int now = App.frameStart;
		int startTime = GameCanvas.scrollTextStart;
		// Once the time runs out, startTime is moved forward so the text holds at its final offset
		// and scrollTextDone is set.
		if (now - startTime > scrollTextDuration) {
			startTime = now - scrollTextDuration;
			scrollTextDone = true;
		}
		painter.setBounds(bounds);
		// On screens taller than 220 pixels, the text is clipped to a centred 220-pixel band.
		if (bounds[3] > 220) {
			painter.setClip(0, (bounds[3] - 220) / 2, bounds[2], 220);
		}
		// The text enters at y 220 and rises one line per lineTime: after 1600 ms with 24-pixel
		// lines it is at 220 - 24 = 196.
		int textY = 220 - ((now - startTime << 8) / lineTime * (scrollLineHeight << 8) >> 16);
		painter.drawTextLines(screenText, centerX, textY, scrollLineHeight, 1, 0, -1);
		painter.flush();
	}

	/**
	 * Handles one key in an open message. Fire completes the page, turns it or closes the message.
	 * Left and right scroll a line, or move the option on the last page of a three-option message.
	 * The remaining actions page back or close the message.
	 */
	private static final void handleTextKey(int keyCode) {
		int action;
		if ((action = keyToAction(keyCode)) == 6) {
			// A page still revealing is first shown in full. Turning a page restarts the reveal,
			// and with a yes/no row firstLine is held back so that the last page fills the panel.
			if (revealLine < panelLines && revealLine < messageLines - firstLine) {
				revealLine = panelLines;
			} else if (firstLine < messageLines - panelLines) {
				revealStartTime = App.frameStart;
				revealLine = 0;
				firstLine += panelLines;
				if (((messageFlags & 4) != 0 || (messageFlags & 1) != 0) && firstLine + panelLines > messageLines) {
					firstLine = messageLines - panelLines;
				}
			} else {
				closeText(false);
			}
		} else if (action == 3) {
			// With flag 2 on the last page, up and down step World.scriptVars[4] through 0 to 2, and
			// scroll only once it reaches 0.
			if (firstLine >= messageLines - panelLines && 0 != (messageFlags & 2)) {
				if (World.scriptVars[4] == 0) {
					firstLine--;
					if (firstLine < 0) {
						firstLine = 0;
					}
				} else {
					World.scriptVars[4]--;
				}
			} else {
				firstLine--;
				if (firstLine < 0) {
					firstLine = 0;
				}
			}
		} else if (action == 4) {
			if (firstLine >= messageLines - panelLines && 0 != (messageFlags & 2)) {
				if (World.scriptVars[4] < 2) {
					World.scriptVars[4]++;
				}
			} else {
				firstLine++;
				if (firstLine > messageLines - panelLines) {
					firstLine = messageLines - panelLines;
					if (0 == (messageFlags & 2) && firstLine < 0) {
						firstLine = 0;
					}
				} else {
					revealStartTime = App.frameStart;
					revealLine = panelLines - 1;
				}
			}
		} else if (action != 3 && action != 4 || (messageFlags & 5) == 0 || firstLine < messageLines - panelLines) {
			if (action != 14 && action != 7) {
				if (action != 5 && action != 3) {
					if (action == 4) {
						firstLine += panelLines;
						if (firstLine > messageLines - panelLines) {
							firstLine = Math.max(messageLines - panelLines, 0);
						}
					}
				} else {
					firstLine -= panelLines;
					if (firstLine < 0) {
						firstLine = 0;
					}
				}
			} else {
				closeText(true);
			}
		} else {
			World.scriptVars[4] = (short) (World.scriptVars[4] ^ 1);
		}
		// In play with World.viewMode 0, the HUD is redrawn to follow the message.
		if (gameMode == 3 && World.viewMode == 0) {
			updateHud();
		}
	}

	private static final boolean handleGameKey(int keyCode, boolean unused) {
		return false;
	}

    // handles the queued key presses one at a time until one is not consumed
    private static final void processKeys() {
        if (dropInputPending) {
            return;
        }
        while (true) {
            // A key delay holds every queued key but keeps the view redrawing; once it has passed,
            // mode 3 gets its soft keys back.
            if (keyDelayUntil != 0) {
                if (App.gameTime > keyDelayUntil) {
                    if (gameMode == 3) {
                        showMenu();
                    }
                    keyDelayUntil = 0;
                }
                updateView();
                return;
            }
            int[] queue = keyQueue;
            int key;
            // Other threads add keys to the queue under App.canvas, so reads and removals lock
            // on it too. The key is handled outside the lock.
            synchronized (App.canvas) {
                if (keyQueueSize == 0) {
                    return;
                }
                key = queue[0];
            }
            // A key is removed only once its handler returns true. false leaves it at the head and
            // ends this pass, so the key is tried again on the next frame.
            if (!handleKey(key)) {
                return;
            }
            synchronized (App.canvas) {
                if (keyQueueSize > 0) {
                    keyQueueSize--;
                    System.arraycopy(queue, 1, queue, 0, keyQueueSize);
                }
            }
        }
    }

    /**
     * Loads currentLevel and starts play, drawing the loading bar between steps. It returns false
     * only when Map.load fails, and run() then calls it again on the next frame. Mode 0 during the
     * load makes handleKey keep any keys queued.
     */
    private static final boolean loadLevel() throws IOException {
        // Sound is muted for the whole load and restored near the end, or on the early return after
        // a failed map load, where levelLoading stays true.
        boolean soundOn = Sound.isEnabled();
        Sound.setEnabled(false);
        gameMode = 0;
        levelLoading = true;
        // softkeyBar is off during the reset and the map load, so the soft key setters do nothing
        // then; the saved value is put back after the map is in.
        boolean overlay = softkeyBar;
        showLoadingProgress(false);
        resetState();
        softkeyBar = false;
        dragActive = false;
        Events.clear();
        for (int i = 0; i < 64; i++) {
            World.scriptVars[i] = 0;
        }
        Map.memoryUsed = App.freeMemory();
        if (!Map.load(currentLevel)) {
            Sound.setEnabled(soundOn);
            return false;
        }
        // Levels 1 to 10 raise the highest level reached and save the options.
        if (currentLevel <= 10 && currentLevel > Level.highestLevel) {
            Level.highestLevel = currentLevel;
            Options.save();
        }
        // The opening page announces a first entry or a restored save; otherwise, unless coming
        // from level 3, it shows the map's name from the low 10 bits of Map.nameId.
        if (World.firstEntry) {
            PageHistory.pushPage((short) 1, (short) 37);
        } else if (World.fromSave) {
            PageHistory.pushPage((short) 1, (short) 38);
        } else if (previousLevel != 3) {
            PageHistory.pushPage((short) 5, (short) (Map.nameId & 0x3ff));
        }
        showLoadingProgress(false);
        // Map.memoryUsed ends up as the free memory before the load minus the free memory after
        // it.
        Map.memoryUsed -= App.freeMemory();
        App.log("after map loaded");
        World.resetMap();
        PageHistory.cursorX = 0;
        showLoadingProgress(false);
        World.startTime = Level.startTime = App.gameTime;
        updateView();
        Effects.reset();
        softkeyBar = overlay;
        Level.init();
        showLoadingProgress(false);
        World.initObjects();
        showLoadingProgress(false);
        World.initActors();
        waitCount = 0;
        // Items are placed only on a fresh start, and not when coming from level 3.
        if (!World.fromSave && previousLevel != 3) {
            World.placeItems();
        }
        showLoadingProgress(false);
        // A fresh start on a map without a start point enters at the focus with flags 3. Otherwise
        // the camera jumps straight to its targets.
        boolean spawn = !World.fromSave && !World.hasStartPoint();
        if (spawn && previousLevel != 3) {
            World.enterLevel(currentLevel, currentLevel, focusX, focusY, cameraHeading, targetPitch, focusX, focusY, 3);
        } else {
            resetCamera();
        }
        showLoadingProgress(false);
        Level.applyStats(Level.hero.stats);
        World.scriptVars[12] = (short) World.levelValue;
        World.runScript(0);
        showLoadingProgress(false);
        if (Level.hasBonus) {
            World.runScript(1);
        }
        // On a fresh start, the position is remembered, the start tile gets flags 4081, and the
        // player body is placed there.
        if (!World.fromSave) {
            savedX = focusX;
            savedY = focusY;
            World.setTileFlags(cameraX >> 6, cameraY >> 6, 4081, true);
            refreshCameraTrig(false);
            syncPlayer(true);
        }
        refreshCameraTrig(false);
        World.updateVisibility();
        revealAroundPlayer();
        showLoadingProgress(false);
        World.fromSave = false;
        World.firstEntry = false;
        World.stepCount = 0;
        syncPlayer(true);
        // Scripts run above may already have changed the mode; only a level still in mode 0
        // switches to play.
        if (gameMode == 0) {
            setScreen(3);
        }
        World.frozen = false;
        // Both frame stamps restart now, so the load time is not added to game time on the next
        // frame.
        App.prevFrameStart = App.frameStart = App.now();
        Sound.setEnabled(soundOn);
        levelLoading = false;
        // The view is set from the final camera state only after levelLoading is cleared.
        renderFrame(cameraX, cameraY, cameraZ, cameraAngle, cameraPitch, 0, 250);
        if (gameMode != 18) {
            redrawFlags |= 0x10;
        }
        redrawFlags |= 2;
        if (gameMode == 3) {
            showMenu();
        }
        updateView();
        return true;
    }

    // shows the next loading picture, at most every 1.5 seconds
    public static final boolean updateLoadingScreen() {
        App.keepAlive();
        // Returns false once the second picture has been up for 1.5 s, which ends the wait loop in
        // loadResources. pathIndex holds the time the last picture went up.
        if (loadingPicture == -1 || App.now() - pathIndex > 1500) {
            if (loadingPicture == 1) {
                return false;
            }
            loadingPicture++;
            try {
                loadingImage = Image.createImage(new StringBuffer().append("/l").append(loadingPicture + 1).append(".png").toString());
            } catch (Exception e) {
                App.report(e, 10);
            }
            App.keepAlive();
            // Each picture is drawn once with bit 8, then dropped and collected, so only one
            // picture image is held at a time.
            redrawFlags |= 8;
            App.canvas.redraw();
            App.keepAlive();
            loadingImage = null;
            System.gc();
            pathIndex = App.now();
        }
        return true;
    }

    /**
     * Runs the foes' turn in mode 5. On the first pass with an idle popup it begins the turn;
     * after that it walks the chain of actors, showing the next one with the popup. Once
     * loadingStarted is set, the next pass returns to play, or to the timed mode with the player
     * body reset, unless the game is over.
     */
    private static final void updateActors() {
        World.update();
        World.updateEffects();
        if (loadingStarted) {
            if (!World.gameOver) {
                if (Popup.current == null) {
                    World.startTurn();
                }
                if (!World.isTimed()) {
                    setScreen(3);
                } else {
                    setScreen(18);
                    World.player.body.reset();
                }
            }
        } else if (Popup.state() == 0) {
            // In the intro mode every actor is removed instead.
            if (gameMode == 13) {
                while (World.firstActor != null) {
                    World.firstActor.remove();
                }
                return;
            }
            if (Popup.current == null) {
                World.beginTurn(focusX, focusY, false);
                loadingStarted = true;
            } else if (waitCount == 0) {
                Actor current;
                if (((current = Popup.current).body.flags & 8) != 0) {
                    current.body.stop();
                    current.body.action = 5;
                    current.body.phase = 1;
                    current.setActive(false);
                }
                Actor next;
                Actor following;
                // A current actor with body flag 8 is stopped first. Actors after it that have no
                // target and are not done are removed, and the first one left gets the popup; when
                // none is left, the chain ends.
                for (next = current.body.next; next != null && next.body.target == null && !next.isDone(); next = following) {
                    following = next.body.next;
                    next.remove();
                }
                if (next != null) {
                    Popup.show(next, next.body.target, 0, 0, false);
                } else {
                    World.firstActor = null;
                    if (World.gameOver) {
                        setScreen(3);
                    } else {
                        World.updateVisibility();
                        showMenu();
                        loadingStarted = true;
                    }
                }
            }
        }
        updateScene();
        redrawFlags |= 0x20;
        PageHistory.dirtyFlags |= 0xb;
        if (!World.isTimed()) {
            redrawFlags |= 0x10;
        }
    }

    /**
     * Draws the open message panel at the bottom of the menu area. It draws the background and
     * frame for the style, an optional header line, the visible lines, then the option boxes or
     * yes/no row, and a scrollbar when the text is longer than the panel. It also records
     * optionBoxWidth and the scrollbar geometry for the pointer handlers.
     */
    private static final void drawComponents(Painter painter) {
        if (screenText != null && screenText.length == 0) {
            return;
        }

        // The panel spans bounds2's width from the screen's left edge, is 12 pixels per line plus
        // 6 tall, and ends one pixel above the menu bottom.
        panelRect[0] = -menuBounds[0];
        panelRect[2] = bounds2[2];
        panelRect[3] = panelLines * 12 + 6;
        panelRect[1] = menuBounds[3] - panelRect[3] - 1;
        // Setting revealLine to messageLines makes every row below draw at its full length.
        revealLine = messageLines;
        int textLeft = panelRect[0] + 1;
        int panelColor = -16777216;
        int headerColor = -10066330;
        switch (messageStyle) {
            case 1:
            case 6:
                panelColor = -16766876;
                break;
            case 3:
                // the dialog box at the bottom
                textLeft = -menuBounds[0] + 1;
                panelRect[1] = bounds2[3] - panelRect[3] - 10;
                drawFrame(painter, panelRect[0], panelRect[1] - 10, bounds2[2], panelRect[3] + 20, 1);
                break;
            case 4:
                if ((messageFlags & 1) != 0) {
                    panelColor = -5142015;
                    break;
                } else {
                    panelColor = -16754176;
                    break;
                }
            case 5:
                panelColor = -8388608;
                if ((messageFlags & 2) != 0) {
                    panelRect[1] = bounds2[1] + 40;
                    break;
                }
                break;
            case 8:
                panelRect[1] -= 40;
                panelColor = -11577833;
                break;
            case 9:
                headerColor = -16777114;
                break;
            default:
                break;
        }

        int headerLines = 0;
        if (messageStyle == 2 || messageStyle == 9) {
            headerLines = 1;
            painter.setColor(panelColor);
            painter.fillRect(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
            painter.setColor(headerColor);
            painter.fillRect(panelRect[0], panelRect[1] - 12 - 2, panelRect[2], 14);
            painter.setColor(-1);
            painter.drawRect(panelRect[0], panelRect[1] - 12 - 2, panelRect[2] - 1, 14);
            painter.drawRect(panelRect[0], panelRect[1], panelRect[2] - 1, panelRect[3]);
            if (messageIcon != -1) {
                painter.drawRegion(PageHistory.iconSheet, 0, 18 * messageIcon, 18, 18, panelRect[0], panelRect[1] - 12 - 1);
                painter.drawRegion(PageHistory.iconSheet, 0, 18 * messageIcon, 18, 18, panelRect[2] - 18, panelRect[1] - 12 - 1);
            }
            painter.drawText(screenText, centerX, panelRect[1] - 12, 1, lineRanges[0], lineRanges[1]);
        } else if (messageStyle == 4) {
            painter.setColor(panelColor);
            painter.fillRect(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
            painter.setColor(-1);
            painter.drawRect(panelRect[0], panelRect[1], panelRect[2] - 1, panelRect[3]);
            if (activeDialog != null) {
                headerLines = 1;
                painter.setColor(panelColor);
                painter.fillRect(panelRect[0], panelRect[1] - 10 - 2, panelRect[2], 12);
                painter.setColor(-1);
                painter.drawRect(panelRect[0], panelRect[1] - 10 - 2, panelRect[2] - 1, 12);
                painter.drawText(screenText, panelRect[0] + (panelRect[2] + 10 - 2 >> 1), panelRect[1] - 5, 3, lineRanges[0], lineRanges[1]);
            }
        } else if (messageStyle == 3) {
        } else {
            painter.setColor(panelColor);
            painter.fillRect(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
            painter.setColor(-1);
            painter.drawRect(panelRect[0], panelRect[1], panelRect[2] - 1, panelRect[3]);
            if (messageStyle == 8) {
                // vertical gradient fading towards the bottom of the panel
                int top = panelRect[1] + 1;
                int lineY = top;
                int start = top;
                int end = top + (panelRect[3] - 1);
                while (++lineY < end) {
                    // Shade falls from 256 on the first row to 96 near the last. The colour is
                    // then scaled channel by channel, alpha and green in one product and red and
                    // blue in another, so a shade of 128 halves each channel.
                    int shade = 96 + ((256 - (lineY - start << 8) / (end - start)) * 160 >> 8);
                    painter.setColor((((panelColor & ~0xff00ff) >> 8) * shade & ~0xff00ff)
                            | (panelColor & 0xff00ff) * shade >> 8 & 0xff00ff & 0xfefefe);
                    painter.drawLine(panelRect[0] + 1, lineY, panelRect[0] + (panelRect[2] - 2), lineY);
                }

                painter.drawRegion(backImage, 30, 0, 15, 9, centerX + 10, panelRect[1] + panelRect[3], 0, 0);
                // Only the first two scroll positions show the status picture, cut by 10 pixels
                // for each line scrolled.
                if (firstLine < 2) {
                    int width = PageHistory.statusImage.getWidth();
                    int halfHeight = PageHistory.statusImage.getHeight() / 2;
                    painter.drawRegion(PageHistory.statusImage, 0, firstLine * 10, width, halfHeight - firstLine * 10, panelRect[0] + 2, panelRect[1] + 3);
                }
            } else if (messageStyle == 5) {
                if ((messageFlags & 2) != 0) {
                    painter.drawRegion(backImage, 0, 12, 10, 6, centerX - 64, panelRect[1] + panelRect[3] + 6, 36, 0);
                } else {
                    painter.drawRegion(backImage, 0, 0, 10, 6, centerX - 64, panelRect[1] + 1, 36, 0);
                }
            } else if (messageStyle == 1) {
                painter.drawRegion(backImage, 10, 0, 10, 6, centerX - 64, panelRect[1] + 1, 36, 0);
            }
        }

        // The header line is drawn on its own, so scrolling stops at it.
        if (firstLine < headerLines) {
            firstLine = headerLines;
        }

        int rowY = panelRect[1] + 2; // the text's y

        for (int j2 = 0; j2 < panelLines && firstLine + j2 < messageLines; ++j2) {
            short lineStart = lineRanges[(firstLine + j2) * 2]; // where the line starts in the text
            short lineLength = lineRanges[(firstLine + j2) * 2 + 1]; // the line's length
            int shown = 0;
            if (j2 == revealLine) {
                if ((shown = (App.frameStart - revealStartTime) / 25) >= lineLength) {
                    shown = lineLength;
                    revealLine++;
                    revealStartTime = App.frameStart;
                }
            } else if (j2 < revealLine) {
                shown = lineLength;
            }
            painter.drawText(screenText, textLeft, rowY, 0, lineStart, shown);
            rowY += 12;
        }

        byte bob = bobTable[App.frameStart / 200 % 4];
        short option = World.scriptVars[4];
        if ((messageFlags & 2) != 0) {
            int boxX = menuBounds[0] + 3;
            int boxY = menuBounds[3] - 40 - 17;
            Bitmap firstLabel = Bitmap.obtain();
            Bitmap secondLabel = Bitmap.obtain();
            Bitmap thirdLabel = Bitmap.obtain();
            Bitmap.load((short) 1, (short) 26, firstLabel);
            firstLabel.measure();
            Bitmap.load((short) 1, (short) 27, secondLabel);
            secondLabel.measure();
            Bitmap.load((short) 1, (short) 28, thirdLabel);
            thirdLabel.measure();
            int boxWidth;
            optionBoxWidth = boxWidth = Math.max(Math.max(firstLabel.getWidth(), secondLabel.getWidth()), thirdLabel.getWidth()) + 18;
            int spaceLeft = menuBounds[2] - 3 * boxWidth;
            painter.fillRect(boxX, boxY, boxWidth, 15, -11908534);
            painter.drawBox(boxX, boxY, boxWidth, 15, -1);
            painter.drawText(firstLabel, boxX + 3, boxY + 2, 4);
            if (option == 0) {
                painter.drawCursor(boxX + (boxWidth - 4) + bob, boxY + 2, 24, false);
            }

            int secondX = boxX + (boxWidth + spaceLeft / 2);
            painter.fillRect(secondX, boxY, boxWidth, 15, -11908534);
            painter.drawBox(secondX, boxY, boxWidth, 15, -1);
            painter.drawText(secondLabel, secondX + 3, boxY + 2, 4);
            if (option == 1) {
                painter.drawCursor(secondX + (boxWidth - 4) + bob, boxY + 2, 24, false);
            }

            int thirdX = secondX + (boxWidth + spaceLeft / 2);
            painter.fillRect(thirdX, boxY, boxWidth, 15, -11908534);
            painter.drawBox(thirdX, boxY, boxWidth, 15, -1);
            painter.drawText(thirdLabel, thirdX + 3, boxY + 2, 4);
            if (option == 2) {
                painter.drawCursor(thirdX + (boxWidth - 4) + bob, boxY + 2, 24, false);
            }

            firstLabel.release();
            secondLabel.release();
            thirdLabel.release();
        } else if (messageFlags != 0 && firstLine >= messageLines - panelLines) {
            // the prompt icon below the speech text
            int yesId = 26;
            int noId = 29;
            Bitmap label = Bitmap.obtain();
            if ((messageFlags & 1) != 0) {
                yesId = 175;
                noId = 176;
            }

            if ((messageFlags & 4) != 0 || (messageFlags & 1) != 0) {
                int yesX = (menuBounds[0] + menuBounds[2] - 1) / 3 - 10;
                int labelY = panelRect[1] + 2 + 12 * (panelLines - 1);
                Bitmap.load((short) 1, (short) yesId, label);
                label.measure();
                int yesLeft = yesX - (label.getWidth() >> 1);
                painter.drawStringColored(label, yesX, labelY, 1, panelColor, -1);
                if (option == 0) {
                    painter.drawCursor(yesLeft + bob - 19, labelY, 0);
                }

                int noX = yesX + (yesX + 20);
                label.setLength(0);
                Bitmap.load((short) 1, (short) noId, label);
                label.measure();
                int noLeft = noX - (label.getWidth() >> 1);
                painter.drawStringColored(label, noX, labelY, 1, panelColor, -1);
                if (option == 1) {
                    painter.drawCursor(noLeft + bob - 19, labelY, 4, true);
                }
            }

            label.release();
        }

        scrollbarShown = false;
        if (messageLines > panelLines) {
            int lastLine;
            if (firstLine + panelLines > messageLines) {
                lastLine = messageLines;
            } else {
                lastLine = firstLine + panelLines;
            }

            drawScrollbar(painter, panelRect[0] + panelRect[2] - 1, panelRect[1] + 2, panelRect[3] - 4, firstLine - headerLines, lastLine - headerLines, messageLines - headerLines, panelLines);
        }

        if (firstLine > headerLines) {
            setLeftSoftkey((short) 1, (short) 133);
        } else {
            clearLeftSoftkey();
        }

    }

    private static final void handleScreenTick() {
        World.updateEffects();
        if (!actionLocked && World.animating == 0) {
            updateScene();
            redrawFlags &= -65;
            if (gameMode != 6) {
                updateScene();
            }
        }

        if (gameMode == 6) {
            showMenu();
        } else {
            if (gameMode == 3) {
                showMenu();
            }

        }
    }

    // steps the camera toward its target, or keeps turning it while rotating
    private static final void moveCamera() {
        if (benchmarking) {
            cameraAngle = cameraAngle + angleSpeed & ANGLE_MASK;
            cameraPitch = 0;
        } else {
            if (cameraX == focusX && cameraY == focusY && cameraAngle == cameraHeading) {
                return;
            }

            if (cameraX < focusX) {
                cameraX += moveSpeed;
                if (cameraX > focusX) {
                    cameraX = focusX;
                }
            } else if (cameraX > focusX) {
                cameraX -= moveSpeed;
                if (cameraX < focusX) {
                    cameraX = focusX;
                }
            }

            if (cameraY < focusY) {
                cameraY += moveSpeed;
                if (cameraY > focusY) {
                    cameraY = focusY;
                }
            } else if (cameraY > focusY) {
                cameraY -= moveSpeed;
                if (cameraY < focusY) {
                    cameraY = focusY;
                }
            }

            if (cameraZ < focusZ) {
                ++cameraZ;
            } else if (cameraZ > focusZ) {
                --cameraZ;
            }

            if (cameraAngle < cameraHeading) {
                cameraAngle += angleSpeed;
                if (cameraAngle > cameraHeading) {
                    cameraAngle = cameraHeading;
                }
            } else if (cameraAngle > cameraHeading) {
                cameraAngle -= angleSpeed;
                if (cameraAngle < cameraHeading) {
                    cameraAngle = cameraHeading;
                }
            }

            if (cameraPitch < targetPitch) {
                cameraPitch += pitchStep;
                if (cameraPitch > targetPitch) {
                    cameraPitch = targetPitch;
                }
            } else if (cameraPitch > targetPitch) {
                cameraPitch -= pitchStep;
                if (cameraPitch < targetPitch) {
                    cameraPitch = targetPitch;
                }
            }
        }

        viewRenderTime = App.frameStart;
        Map.renderView((cameraX << 4) + 8, (cameraY << 4) + 8, (cameraZ << 4) + 8, cameraAngle, 0, 0, 250);
        Popup.update(0, 0);
        redrawFlags |= 80;
    }

    public static final void tick() {
        if (popupTimed && popupUntil <= App.gameTime) {
            Popup.setVisible(false);
            popupTimed = false;
        }

        if (Level.hero.getValue(0) <= 0) {
            Level.gameOver();
            return;
        }

        if (PageHistory.isTimedOut()) {
            viewDirty = true;
        }

        if (waitCount == 0 && World.pendingMoves == 0 && World.animating == 0 && World.pendingActions != 0 && queueLength == 0) {
            World.processQueue();
        }

        World.updateEffects();
        updateScene();
        if (gameMode == 3) {
            redrawFlags |= 32;
            if (!World.isTimed()) {
                redrawFlags |= 16;
                PageHistory.dirtyFlags |= 11;
            }

            if (!World.isTimed() && gameMode == 3) {
                showNextMessage();
            }
        }
    }

    private static void updateHelpPrompt() {
        int selId = -1;
        int itemFlags = Dialog.items[Dialog.selected].flags;
        int dialogId = Dialog.type;
        if ((itemFlags & 32) != 0) {
            selId = 49;
        } else {
            if (dialogId == 18 || dialogId == 1) {
                selId = 42;
            } else if (dialogId != 54 || Dialog.resultCode() != -1) {
                if (Dialog.mode != 5 && Dialog.mode != 7 && dialogId != 69) {
                    if (dialogId == 60) {
                        selId = 48;
                    } else if (Dialog.items[Dialog.selected].target != 0) {
                        selId = 128;
                    }
                }
            } else {
                selId = 39;
            }
        }
        if (dialogId != 25) {
            clearSoftkeys();
            if (Dialog.choiceCount() != 0 || Dialog.locked || dialogId == 24) {
                if (Dialog.resultCode() != 20) {
                    setLeftSoftkey((short) 5, (short) 76);
                }
            } else if (dialogId != 28 && dialogId != 56 && dialogId != 40) {
                if (dialogId == 55) {
                    setLeftSoftkey((short) 1, (short) 26);
                }
            } else {
                setLeftSoftkey((short) 1, (short) 26);
            }
            if (selId != -1) {
                setRightSoftkey((short) 1, (short) selId);
            } else {
                if (Dialog.locked && Dialog.type == 69) {
                    setRightSoftkey((short) 1, (short) 39);
                }
            }
        }
        redrawFlags |= 4;
    }

    private static final void animateIntro() {
        if (App.frameStart < introStartTime + 750) {
            int progress = ((750 - (App.frameStart - introStartTime)) << 16) / 750;
            cameraZ = Map.heightAt(focusX, focusY) + 18 + (20 * progress >> 16);
            cameraPitch = 96 + (-96 * progress >> 16);
            int roll = 16 + (-16 * progress >> 16);
            updateScene();
            renderFrame(cameraX, cameraY, cameraZ, cameraAngle, cameraPitch, roll, 250);
            redrawFlags |= 48;
            return;
        }
        if (App.frameStart < introStartTime + 2750) {
            if (!Map.isEffectActive()) {
                Map.startEffect(2000, 1);
            }
            renderFrame(cameraX, cameraY, cameraZ, cameraAngle, cameraPitch, 16, 250);
            redrawFlags |= 48;
            return;
        }
        Map.effectDuration = 0;
        Map.effectType = 0;
        Dialog.open(50);
    }

    public static final void drawScrollbar(Painter painter, int x, int y, int barHeight, int firstItem, int lastItem, int itemCount, int pageSize) {
        scrollbarShown = true;
        scrollbarHitX = x - 20;
        scrollbarHeight = barHeight;
        scrollbarY = y;
        int page = pageSize;
        if (pageSize != 0 && itemCount > pageSize) {
            int thumb;
            scrollThumbHeight = thumb = barHeight / ((itemCount + page - 1) / page);
            int sliderMovableHeight = barHeight - thumb - 14;
            int scrollableItems;
            if ((scrollableItems = itemCount - page) < firstItem) {
                scrollableItems = firstItem;
            }
            int sliderPosition = (firstItem << 16) / (scrollableItems << 8);
            sliderPosition = (sliderPosition * (sliderMovableHeight << 8)) >> 16;
            if (lastItem == itemCount) {
                sliderPosition = barHeight - 14 - thumb;
            }

            sliderPosition += 7;
            scrollThumbY = sliderPosition + y;
            painter.drawRegion(backImage, 45, 0, 7, 7, x, y, 24, 0);
            painter.drawRegion(backImage, 45, 7, 7, 7, x, y + barHeight, 40, 0);
            painter.setColor(-5002605);
            painter.fillRect(x - 7, y + 7, 7, barHeight - 14);
            painter.setColor(-1585235);
            painter.fillRect(x - 7, y + sliderPosition, 7, thumb);
            painter.setColor(-16777216);
            painter.drawRect(x - 7, y + sliderPosition, 6, thumb - 1);
            painter.drawRect(x - 7, y, 6, barHeight - 1);
        }

    }

    public static final void revealAroundPlayer() {
        if (!World.fogEnabled) {
            return;
        }

        int mapX = focusX >> 6;
        int mapZ = focusY >> 6;
        if (mapX < 0 || mapX >= TILE_SIZE || mapZ < 0 || mapZ >= TILE_SIZE) {
            return;
        }

        for (int mz = mapZ - 1; mz <= mapZ + 1; mz++) {
            if (mz < 0 || mz >= 31) {
                continue;
            }

            for (int mx = mapX - 1; mx <= mapX + 1; mx++) {
                if (mx < 0 || mx >= 31) {
                    continue;
                }

                int idx = mz * TILE_SIZE + mx;
                byte flags = Map.tileFlags[idx];

                if (mx != mapX || mz != mapZ) {
                    if ((flags & 2) != 0) {
                        continue;
                    }
                }

                Map.tileFlags[idx] = (byte) (flags | 128);
            }
        }
    }

    private static final void drawMap(Painter g, boolean reload) {
        int availW = bounds[2] - 8;
        int availH = bottomBarY - 28;
        int cw;

        if (availW < availH) {
            cw = availW / TILE_SIZE;
        }
        else {
            cw = availH / TILE_SIZE;
        }

        int offsetX = bounds[2] / 2 - cw * 16 - menuBounds[0] + 10;
        int offsetY = bottomBarY / 2 - cw * 16 - menuBounds[1];
        int scale = 4194304 / (cw << 8);
        if (reload) {
            drawFrame(g, -menuBounds[0], -menuBounds[1], bounds[2], bounds[3] - 32, 0);

            int k = 0;

            for (int y = 0; y < TILE_SIZE; ++y) {
                for (int x = 0; x < TILE_SIZE; ++x) {
                    byte block;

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
                int cmd = Map.wallTypes[n >> 1] >> ((n & 1) << 2);
                cmd &= 15;

                if ((cmd & 8) != 0 &&
                        (((cmd &= 7) == 6) || (cmd == 0))) {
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

                    if (((block = Map.tileFlags[k + x]) & 0x38) != 0) {
                        continue;
                    }

                    for (Actor item = World.tileEntities[k + x]; item != null; item = item.next) {
                        if (!(item == World.players[1] || item == World.players[0])) {
                            int idx = item.index();
                            int flags = Map.entityFlags[idx];
                            int owner = (flags & 0xff00) >> 8;

                            if (0 != (flags & 0x200000) && 0 == (flags & 0x10000)) {
                                int color = 0;

                                boolean roundBlock = false;
                                int blockUseDisplayRect = 0;
                                int mask = 2;

                                if (item.def.kind == 5) {
                                    switch (item.def.id) {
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
                                else if (item.def.kind == 13) {
                                    color = 0xFF8D8068;
                                    roundBlock = true;
                                }
                                else if (item.def.kind == 3) {
                                    blockUseDisplayRect = 1;
                                    color = 0xFF0000FF;
                                    mask = 128;
                                }
                                else if (item.def.kind == 10 && owner == 0) {
                                    if (item.def.variant != 8) {
                                        color = 0xFF8000FF;
                                    }
                                }
                                else if (item.def.kind == 2) {
                                    if ((item.body.flags & 0x800) != 0) {
                                        blockUseDisplayRect = 1;
                                        color = 0xFF0000FF;
                                    }
                                    else {
                                        color = 0xFFFF8000;
                                    }

                                    mask = 128;
                                }
                                else if (item.def.kind == 7) {
                                    color = 0xFF8D8068;

                                    if (Level.showSecrets && owner == 0) {
                                        switch (item.def.id) {
                                            case 153:
                                            case 121:
                                            case 158:
                                                color = 0xFF00FFEA;
                                                break;
                                        }
                                    }
                                    else if ((item.def.id == 173) || (item.def.id == 180)) {
                                        color = 0;
                                    }
                                }
                                else if (Level.showSecrets && (item.def.kind == 6) && (item.def.variant != 4)) {
                                    color = 0xFF00FFEA;
                                }

                                if (color == 0 || ((block & mask) == 0 && (0 != (mask & 0x80)))) {
                                    continue;
                                }

                                g.setColor(color);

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

                                    int xp = (leftX << 16) / scale + 1 + 128 >> 8;
                                    int xp2 = (rightX << 16) / scale + 128 >> 8;
                                    int yp = (leftY << 16) / scale + 128 >> 8;
                                    int yp2 = (rightY << 16) / scale + 128 >> 8;

                                    if (roundBlock) {
                                        g.drawLine(offsetX + xp, offsetY + yp, offsetX + xp2, offsetY + yp2);
                                    }
                                    else
                                        g.fillRect(offsetX + ((xp + xp2) >> 1) - cw / 4, offsetY + ((yp + yp2) >> 1) - cw / 4, cw / 2, cw / 2);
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

            int x = (Level.objectivePos[n] >> 5) & 31;
            int y = (Level.objectivePos[n]) & 31;

            if (0 == ((x + y))) {
                continue;
            }

            if (0 != ((Map.tileFlags[(y * TILE_SIZE) + x]) & 0x80)) {
                g.setColor((((App.frameStart / 1024) & 1) == 0) ? (0xFFFF0000) : (0xFF00FF00));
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
        if (App.frameStart > blinkTime) {
            blinkTime = App.frameStart + 333;
            blinkOn = !blinkOn;
        }

        int frameY;

        switch ((cameraHeading & ANGLE_MASK)) {
            default:
            case 256:
                frameY = 0;
                break;

            case 768:
                frameY = 1;
                break;

            case 0:
                frameY = 2;
                break;

            case 512:
                frameY = 3;
                break;
        }

        frameY *= 4;

        if (blinkOn) {
            frameY += 16;
        }

        int xp = offsetX + cw * (cameraX - 32) / 64 + cw / 2;
        int yp = offsetY + cw * (cameraY - 32) / 64 + cw / 2;

        if (yp < menuBounds[1] + menuBounds[3]) {
            g.drawRegion(playerMarkerImage, 0, frameY, 4, 4, xp, yp, 3, 0);
        }
    }

    /**
     * Closes the current message and picks the next screen. The message text in screenText is released
     * and set to null, so it must not be null when this is called.
     */
    private static void closeText(boolean forceQuest) {
        closingMessage = true;
        messageIcon = -1;
        overlayShown = false;
        GameCanvas.screenText.release();
        GameCanvas.screenText = null;

        if (((0 == queueLength) && ((messageStyle == 3) || (messageStyle == 4) || ((messageStyle == 2) && (messageKind == 1))))) {
            World.redrawMap = true;
        }

        if (Map.highlightActive && (Popup.highlighted != null)) {
            int idx = Popup.highlighted.index();
            Map.entityFlags[idx] &= ~0xff00;
            Map.highlightActive = false;
            Popup.highlighted = null;
        }

        if ((World.isTimed())) {
            World.pauseStart = App.gameTime - World.pauseStart;
            setScreen(18);
        }
        else
            if (previousMode == 5 && !loadingStarted) {
                setScreen(5);
            }
            else
                setScreen(3);

        if (menuOnClose) {
            setScreen(1);
        }

        closingMessage = false;

        if (activateOnClose) {
            World.questActive = forceQuest;
            closeLayout.activate();
            World.questActive = false;
        }

        redrawFlags |= 64;
    }

    private static final void layoutText(Bitmap text, int mode, int flags) {
        int pos = 0;
        int start = 0;
        Bitmap prefix = Bitmap.obtain();

        // panelLines is the most lines allowed at the first width before the alternative width is
        // tried.
        if (mode == 3) {
            panelLines = 4;
        }
        else
            if (mode == 8) {
                panelLines = 3;
            }
            else
                if (mode == 2) {
                    panelLines = 3;
                }
                else
                    panelLines = 4;

        if ((mode == 1) || ((mode == 5) && ((0 != (flags & 2)) || (0 != (flags & 4))))) {
            Actor item;
            levelComplete = true;

            if ((null != (item = Level.target)) && (null != item.def)
                    && ((item.def.kind == 2) || (item.def.kind == 3))) {
                int delay = 160;

                Map.highlightActive = true;
                Popup.highlighted = item;
                int idx = item.index();

                if (item.def.kind == 2) {
                    delay = 128;
                }

                Map.entityFlags[idx] = Map.entityFlags[idx] & ~0xff00 | delay << 8;
                World.counters[4] = 0;
            }
        }

        if ((null == GameCanvas.screenText)) {
            GameCanvas.screenText = Bitmap.obtain();
        }
        else {
            GameCanvas.screenText.setLength(0);
        }

        if ((0 != (flags & 4)) || (0 != (flags & 1))) {
            World.counters[4] = 1;

            prefix.setLength(0);
            Bitmap.load((short) 1, (short) 50, prefix);
            text.append(prefix);
        }

        if ((mode == 8)) {
            if (Level.stats.get(15) > 0) {
                prefix.setLength(0);
                Bitmap.load((short) 1, (short) 129, prefix);
                text.append(prefix);
            }

            int width = lineChars;
            prefix.setLength(0);
            prefix.append("   ");

            // Two indented lines, then the rest; retried with the other width if too long
            for (int k = 0; k < 2; ++k) {
                screenText.append(prefix);
                int from = screenText.length;
                screenText.appendFrom(text, 0);
                int offset = screenText.wrapRange(from, width - prefix.length, 1, '|');

                screenText.append(prefix);
                from = screenText.length;
                screenText.appendFrom(text, offset);
                offset += screenText.wrapRange(from, width - prefix.length, 1, '|');

                from = screenText.length;
                screenText.appendFrom(text, offset);
                screenText.wrapRange(from, width, -1, '|');

                if (k == 0) {
                    if (screenText.lineCount() <= 3) {
                        break;
                    }

                    screenText.setLength(0);
                    width = narrowLineChars;
                }
            }
        }
        else
            if (mode == 3) {
                screenText.append(text);
                screenText.wrap(style3LineChars);

                if (screenText.lineCount() > panelLines) {
                    screenText.setLength(0);
                    screenText.append(text);
                    screenText.wrap(style3NarrowLineChars);
                }
            }
            else {
                screenText.append(text);
                screenText.wrap(lineChars);

                int lines = screenText.lineCount();

                if (mode == 2 || mode == 9) {
                    lines--;
                }

                if (lines > panelLines) {
                    screenText.setLength(0);
                    screenText.append(text);
                    screenText.wrap(narrowLineChars);
                }
            }

        int length = screenText.length;
        messageLines = 0;

        // Split the wrapped text into lines at each '|'
        for (; pos < length; ++pos) {
            if (screenText.charAt(pos) == '|') {
                lineRanges[messageLines * 2] = (short) start;
                lineRanges[messageLines * 2 + 1] = (short) (pos - start);
                ++messageLines;
                start = pos + 1;
            }
        }

        lineRanges[messageLines * 2] = (short) start;
        lineRanges[messageLines * 2 + 1] = (short) (length - start);
        ++messageLines;
        firstLine = 0;
        revealStartTime = App.frameStart;
        ballDY = 0;

        revealLine = App.frameStart;

        activeDialog = null;
        messageFlags = flags;
        messageStyle = mode;
        prefix.release();
    }

    public static final void showDialog(Layout child, short group, short id, int mode, int flags, boolean menu) {
        Bitmap src = Bitmap.obtain();

        Bitmap.load(group, id, src);
        startDialog(child, src, mode, flags, menu);
        src.release();
    }

    public static final void startDialog(Layout child, Bitmap text, int mode, int flags, boolean menu) {
        activateOnClose = menu;
        menuOnClose = false;
        closeLayout = child;
        layoutText(text, mode, flags);
        setScreen(8);
    }

    private static final void renderFrame(int x, int y, int z, int yaw, int pitch, int roll, int fov) {
        // Because viewDirty is set just above, the early return never happens.
        viewDirty = true;

        if (!(viewDirty || (0 != renderDueTime && App.frameStart >= renderDueTime))) {
            return;
        }

        viewDirty = false;
        renderDueTime = 0;
        renderedFrame = App.frameStart;
        renderStartTime = App.now();

        Map.renderView((x << 4) + 8, (y << 4) + 8, (z << 4) + 8, yaw, pitch, roll, fov);

        renderEndTime = App.now();
        ++eventCount;

        if (!freeLook) {
            Popup.update(shakeX, shakeY);
        }

        if (!(Map.viewChanged())) {
            redrawFlags |= 64;
        }
        else
            if (Map.needsRepaint()) {
                redrawFlags |= 64;
            }
    }

    public static final void startBenchmark(boolean demo) {
        noClip = true;
        benchmarking = true;
        benchmarkFrames = 1;

        for (int i = 0; i < 10; ++i) {
            benchmarkTotals[i] = 0;
        }

        if (!demo) {
            angleSpeed = 4;
            cameraHeading = cameraAngle;
            setScreen(10);
        }
    }

    public static final void loadResources(boolean intro) {
        currentLevel = 0;
        Level.reset();

        releaseResources();
        Map.reset();

        // Load the logo image for the dialog
        try {
            Dialog.logo = Image.createImage("/logo.png");
        }
        catch (Exception e) {
            App.report(e, -1);
        }

        System.gc();

        if (intro) {
            // the loading pictures, /l1.png then /l2.png, 1.5 seconds each
            while (updateLoadingScreen()) {
                try {
                    Thread.sleep(1L);
                }
                catch (InterruptedException ex) {
                }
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
                    showLevelResult(startupMap, true);
                }
        }
        else
            Dialog.show(3);
    }

    public static final void showMenu() {
        if (freeLook) {
            GameCanvas.setSoftkeys((short) 1, (short) 26, (short) 1, (short) 52);
        }
        else
            if (gameMode == 6) {
                GameCanvas.setSoftkeys((short) 1, (short) 52, (short) 1, (short) 53);
            }
            else {
                GameCanvas.setSoftkeys((short) 1, (short) 52, (short) 1, (short) 55);

                if (throwGameActive) {
                    GameCanvas.clearRightSoftkey();
                }
            }
    }

    public final static void resumeGame() {
        markDirty();
        redrawFlags |= 2;
        redrawRequested = true;
        App.frameStart = App.prevFrameStart = App.now();

        if (gameMode != 1) {
            if (gameMode == 14 || gameMode == 9) {
                redrawFlags &= (~2);
            }
            else
                if (gameMode == 15) {
                    redrawFlags &= (~2);
                }
                else
                    if (gameMode == 6) {
                        actionLocked = false;
                    }
                    else
                        if (gameMode == 21 || gameMode == 7 || gameMode == 16) {
                            redrawFlags &= (~2);
                        }
                        else if (gameMode == 3) {
                        }
                        else if (gameMode == 8) {
                            screenState[0] = 0;
                            screenChanged = true;
                        }
                        else if (gameMode == 2) {
                            redrawFlags &= (~2);
                        }
        }

        resetInput();
    }

    private static final void scrollBy(int delta) {
        if (delta < 0) {
            if (helpPage == 0) {
                if (gameMode == 9) {
                    loadResources(false);
                }

                return;
            }
        }

        helpPage += delta;
    }

    // Draws the current page of a paged message with its soft-key labels
    private static final void drawHelpPage(Painter g) {
        if (helpPage >= helpPageCount) {
            return;
        }

        drawFrame(g, 0, 0, bounds[2], bounds[3], 1);

        int time = App.now();
        byte bob = bobTable[(time / 100) % 4];

        int x = -menuBounds[0] + bounds[2] - 6;
        int y = -menuBounds[1] + bounds[3] - 2;
        Bitmap text = Bitmap.obtain();

        if (gameMode != 14 || helpPage > 0) {
            text.setLength(0);
            Bitmap.load((short) 5, (short) 76, text);
            text.measure();
            g.drawText(text, -menuBounds[0] + 15, y, 36);
        }

        text.setLength(0);

        Bitmap text2 = Bitmap.obtain();

        if (helpPage < helpPageCount - 1) {
            Bitmap.load((short) 1, (short) 56, text);
            Bitmap.load((short) 1, (short) 39, text2);
        }
        else {
            Bitmap.load((short) 1, (short) 42, text);
        }

        text.measure();
        text2.measure();

        g.drawText(text, x, y, 40);
        g.drawText(text2, x, 2, 8);

        if (screenState[0] == 0) {
            g.drawCursor(bob + (-menuBounds[0] + 3), y - 1, 32);
        }
        else
            if (screenState[0] == 1) {
                g.drawCursor(x + bob - (text.length * 7 + 5), y - 1, 40);
            }
            else {
                g.drawCursor(x + bob - (text2.length * 7 + 5), 13, 40);
            }

        text.release();
        text2.release();

        // helpPageStarts holds page starts in lines, so helpPage + 1 must be a valid index. With 4
        // entries, at most 3 pages can be shown.
        int lineCount = (helpPageStarts[helpPage + 1] - helpPageStarts[helpPage]);
        g.drawTextLines(screenText, helpTextX, helpTextY, 16, 0, helpPageStarts[helpPage], lineCount);
    }

    public static final void showNextMessage() {
        executeQueue(false);
    }

    public static final void executeQueue(boolean force) {
        if (queueLength == 0) {
            return;
        }
        if (gameMode == 8 || closingMessage) {
            return;
        }
        if (force || gameMode == 3 || World.pendingEvents != 0) {
            if (World.blocked) {
                return;
            }
            int dialogKind = 2;
            Bitmap statusText = Bitmap.obtain();
            messageKind = queueKinds[0];
            Object obj = queueObjects[0];
            short scriptId = queueScripts[0];
            if (messageKind == 1) {
                Level2 item = (Level2) obj;
                int hint = -1;
                switch (item.kind) {
                    case 6:
                    case 2: {
                        break;
                    }
                    case 1: {
                        hint = 34;
                        break;
                    }
                    case 0: {
                        if (item.variant >= 0 && item.variant < 15) {
                            hint = 30;
                            break;
                        }
                        if (item.variant >= 16 && item.variant < 18) {
                            hint = 33;
                            break;
                        }
                        if (item.variant == 18) {
                            hint = 32;
                            break;
                        }
                        if (item.variant == 22) {
                            hint = 31;
                            break;
                        }
                        break;
                    }
                    default: {
                        App.report(null, 0);
                        return;
                    }
                }
                if (null != item) {
                    Bitmap.appendText(2, item.nameId, statusText);
                    statusText.append("|");
                    Bitmap.appendText(2, item.infoId, statusText);
                    if (hint != -1) {
                        statusText.append(" ");
                        Bitmap.appendText(1, (short) hint, statusText);
                    }
                }
            } else if (messageKind == 2) {
                short group = (short) (queueTextIds[0] >> 16);
                short textId = (short) (queueTextIds[0] & 0xFFFF);
                Bitmap.appendText(group, textId, statusText);
            } else if (messageKind == 3) {
                dialogKind = 9;
                messageIcon = 4;
                statusText.release();
                statusText = (Bitmap) obj;
            } else {
                statusText.release();
                statusText = (Bitmap) obj;
            }
            int i = 0;
            while (i < 15) {
                queueKinds[i] = queueKinds[i + 1];
                queueTextIds[i] = queueTextIds[i + 1];
                queueObjects[i] = queueObjects[i + 1];
                queueScripts[i] = queueScripts[i + 1];
                ++i;
            }
            queueObjects[15] = obj;
            --queueLength;
            if (Level.messagesEnabled) {
                if (scriptId == -1) {
                    startDialog(null, statusText, dialogKind, 0, false);
                } else {
                    startDialog(World.scripts[scriptId], statusText, dialogKind, 0, true);
                }
            }
            statusText.release();
        }
    }

    public static final void queueText(short textId) {
        queueShortPair((short) 1, textId, (byte) -1);
    }

    public static final boolean queueShortPair(short group, short textId, byte scriptId) {
        if (!Level.messagesEnabled || throwGameActive || gameMode == 13) {
            return false;
        }
        if (queueLength == 16) {
            App.report(null, 41);
            return false;
        }
        queueKinds[queueLength] = 2;
        queueTextIds[queueLength] = group << 16 | textId;
        queueObjects[queueLength] = null;
        queueScripts[queueLength] = scriptId;
        ++queueLength;
        if (gameMode == 3) {
            showNextMessage();
        }
        return true;
    }

    public static final boolean queueLayoutOp(Bitmap text, int kind) {
        if (!Level.messagesEnabled || throwGameActive || gameMode == 13) {
            return false;
        }
        if (queueLength == 16) {
            App.report(null, 41);
            return false;
        }
        queueKinds[queueLength] = kind;
        queueObjects[queueLength] = text;
        queueScripts[queueLength] = -1;
        ++queueLength;
        if (gameMode == 3) {
            showNextMessage();
        }
        return true;
    }

    public static final void queueItem(Level2 item) {
        if (!Level.messagesEnabled || throwGameActive || gameMode == 13) {
            return;
        }
        if (queueLength == 16) {
            App.report(null, 41);
            return;
        }
        queueKinds[queueLength] = 1;
        queueObjects[queueLength] = item;
        queueScripts[queueLength] = -1;
        ++queueLength;
        if (gameMode == 3) {
            showNextMessage();
        }
    }

    public static final void updateScene() {
        if (App.frameStart < shakeUntil) {
            shakeX = App.nextRandom() % (shakeRange * 2) - shakeRange;
            shakeY = App.nextRandom() % (shakeRange * 2) - shakeRange;
            viewDirty = true;
        } else if (shakeX != 0 || shakeY != 0) {
            viewDirty = true;
            shakeY = shakeX = 0;
        }
        if (World.isCutscene()) {
            World.cutscene.update();
            redrawFlags |= 0x30;
            PageHistory.dirtyFlags &= 0x10;
            return;
        }
        if (gridTop > 0 && GameCanvas.cameraX == focusX && cameraY == focusY) {
            GameCanvas.moveToTile(GameCanvas.cameraX + kills * 64, cameraY + frameCounter * 64, true);
        }
        boolean posReached = GameCanvas.cameraX == focusX && cameraY == focusY;
        boolean angleReached = cameraAngle == cameraHeading;
        int moveStep = moveSpeed;
        int angStep = GameCanvas.angleSpeed;
        if (Level.effects[2] > 0 || gridTop > 0) {
            moveStep = moveStep + moveStep / 2;
            angStep = angStep + angStep / 2;
        }
        if (GameCanvas.cameraX != focusX || cameraY != focusY || GameCanvas.cameraZ != focusZ || cameraAngle != cameraHeading) {
            GameCanvas.markDirty();
        }
        if (GameCanvas.cameraX < focusX) {
            GameCanvas.cameraX += moveStep;
            if (GameCanvas.cameraX > focusX) {
                GameCanvas.cameraX = focusX;
            }
        } else if (GameCanvas.cameraX > focusX) {
            GameCanvas.cameraX -= moveStep;
            if (GameCanvas.cameraX < focusX) {
                GameCanvas.cameraX = focusX;
            }
        }
        if (cameraY < focusY) {
            cameraY += moveStep;
            if (cameraY > focusY) {
                cameraY = focusY;
            }
        } else if (cameraY > focusY) {
            cameraY -= moveStep;
            if (cameraY < focusY) {
                cameraY = focusY;
            }
        }
        if (GameCanvas.cameraZ < focusZ) {
            GameCanvas.cameraZ += heightStep;
            if (GameCanvas.cameraZ > focusZ) {
                GameCanvas.cameraZ = focusZ;
            }
        } else if (GameCanvas.cameraZ > focusZ) {
            GameCanvas.cameraZ -= heightStep;
            if (GameCanvas.cameraZ < focusZ) {
                GameCanvas.cameraZ = focusZ;
            }
        }
        if (cameraAngle < cameraHeading) {
            cameraAngle += angStep;
            if (cameraAngle > cameraHeading) {
                cameraAngle = cameraHeading;
            }
        } else if (cameraAngle > cameraHeading) {
            cameraAngle -= angStep;
            if (cameraAngle < cameraHeading) {
                cameraAngle = cameraHeading;
            }
        }
        if (cameraPitch < targetPitch) {
            cameraPitch += pitchStep;
            if (cameraPitch > targetPitch) {
                levelComplete = true;
                cameraPitch = targetPitch;
            }
        } else if (cameraPitch > targetPitch) {
            cameraPitch -= pitchStep;
            if (cameraPitch < targetPitch) {
                levelComplete = true;
                cameraPitch = targetPitch;
            }
        }
        int viewZ = GameCanvas.cameraZ;
        if (gridTop != 0) {
            int axisPos = GameCanvas.cameraX;
            if (kills == 0) {
                axisPos = cameraY;
            }
            int tableIndex = (Math.abs(axisPos - gridRight) << 9) / gridBottom;
            viewZ += 10 * Map.sinTable[tableIndex & 0x3FF] >> 16;
        }
        if (gameMode == 6) {
            GameCanvas.cameraX = focusX;
            cameraY = focusY;
            GameCanvas.cameraZ = focusZ;
            cameraAngle = cameraHeading;
            cameraPitch = targetPitch;
        }
        if (gameMode == 5) {
            World.tick(App.gameTime);
        }
        if (World.relocatePending) {
            World.relocatePending = false;
            int dir = GameCanvas.encodeDirection(8);
            World.select(-1);
            World.setTileFlags(focusX >> 6, focusY >> 6, World.moveFlags[1], true);
            World.setTileFlags(focusX >> 6, focusY >> 6, dir, true);
        } else if (!posReached && GameCanvas.cameraX == focusX && cameraY == focusY) {
            updateMovement();
        }
        if (!angleReached && cameraAngle == cameraHeading) {
            GameCanvas.refreshCameraTrig(true);
        }
        if (World.isCutscene()) {
            World.cutscene.moveTo(World.cutsceneHeading, App.gameTime - World.cutsceneStart);
            World.cutscene.update();
            redrawFlags |= 0x30;
            return;
        }
        if (freeLook) {
            // gentle sway of the free-look camera
            int bobX = swayAmount * Map.sinTable[(App.gameTime - swayStartTime) / 2 & 0x3FF] >> 24;
            int bobY = swayAmount * Map.sinTable[(App.gameTime - swayStartTime) / 3 & 0x3FF] >> 24;
            int zoom;
            if (App.gameTime < zoomUntil) {
                zoom = zoomTo + (zoomFrom - zoomTo) * (zoomUntil - App.gameTime) / 360;
            } else {
                zoomUntil = 0;
                zoom = zoomFrom = zoomTo;
            }
            int baseY = tiltOffset + cameraPitch;
            if (Popup.target == null && gameMode == 5 && Popup.state == 1) {
                int phase = 512 * ((App.gameTime - Popup.startTime << 16) / Popup.duration) >> 16;
                baseY += Map.sinTable[phase & 0x3FF] * 28 >> 16;
            }
            GameCanvas.renderFrame(GameCanvas.cameraX, cameraY, GameCanvas.cameraZ, cameraAngle + panOffset + bobX, baseY + bobY, cameraRoll, zoom);
            levelComplete = true;
        } else if (currentLevel != 0) {
            GameCanvas.renderFrame(GameCanvas.cameraX, cameraY, viewZ, cameraAngle, cameraPitch, cameraRoll, 250);
        }
    }

    public static final void clearSoftkeys() {
        softkeyLeft = -1;
        softkeyRight = -1;
        redrawFlags |= 2;
    }

    public static final void clearLeftSoftkey() {
        softkeyLeft = -1;
        redrawFlags |= 2;
    }

    public static final void clearRightSoftkey() {
        softkeyRight = -1;
        redrawFlags |= 2;
    }

    public static final void setLeftSoftkey(short group, short textId) {
        if (!softkeyBar) {
            return;
        }
        softkeyLeft = Bitmap.packId(group, textId);
        redrawFlags |= 2;
    }

    public static final void setRightSoftkey(short group, short textId) {
        if (!softkeyBar) {
            return;
        }
        softkeyRight = Bitmap.packId(group, textId);
        redrawFlags |= 2;
    }

    public static final void setSoftkeys(short group1, short textId1, short group2, short textId2) {
        if (!softkeyBar) {
            return;
        }
        softkeyLeft = Bitmap.packId(group1, textId1);
        softkeyRight = Bitmap.packId(group2, textId2);
        redrawFlags |= 2;
    }

    public static final void paintSoftkeyBar(Painter painter) {
        int originX = 0;
        int originY = 0;
        int barTop = bottomBarY;
        painter.drawSprite(PageHistory.barImage, originX, originY + barTop, bounds[2], PageHistory.barImage.getHeight());
        if (levelLoading) {
            return;
        }
        Bitmap label = Bitmap.obtain();
        if (softkeyLeft != -1) {
            label.setLength(0);
            Bitmap.appendPacked(softkeyLeft, label);
            label.measure();
            int slotX = 9 + label.length * 7 + 8;
            painter.setColor(-13553359);
            painter.drawLine(originX + slotX, originY + barTop, originX + slotX, originY + barTop + 32 - 1);
            painter.setColor(-8354415);
            painter.drawLine(originX + slotX + 1, originY + barTop, originX + slotX + 1, originY + barTop + 32 - 1);
            painter.drawText(label, originX + slotX / 2, originY + barTop + 32 - 12 - 1, 3);
        }
        if (softkeyRight != -1) {
            label.setLength(0);
            Bitmap.appendPacked(softkeyRight, label);
            label.measure();
            int slotX = 9 + label.length * 7 + 8;
            slotX = bounds[2] - slotX;
            painter.setColor(-13553359);
            painter.drawLine(originX + slotX, originY + barTop, originX + slotX, originY + barTop + 32 - 1);
            painter.setColor(-8354415);
            painter.drawLine(originX + slotX + 1, originY + barTop, originX + slotX + 1, originY + barTop + 32 - 1);
            painter.drawText(label, originX + bounds[2] - (bounds[2] - slotX) / 2, originY + barTop + 32 - 12 - 1, 3);
        }
        label.release();
        if (gameMode == 3 || gameMode == 6) {
            painter.drawImage(startupImage, bounds[2] / 2, bottomBarY + 16, 3);
        }
    }

    public static final void setLoadingTitle(short group, short id) {
        GameCanvas.loadingTitleGroup = group;
        GameCanvas.loadingTitleId = id;
        pathIndex |= 3;
    }

    public static final void showLoadingProgress(boolean force) {
        App.keepAlive();
        if (!force) {
            int now = App.now();
            // throttle progress repaints
            if (now - lastProgressTime < 75) {
                return;
            }
            lastProgressTime = now;
        }
        if (loadingTitleGroup == -1 || loadingTitleId == -1) {
            setLoadingTitle((short) 1, (short) 57);
        }
        pathIndex |= 2;
        redrawFlags |= 0x80;
        App.canvas.redraw();
    }

    public static final void paintLoading(Painter painter) {
        int boxX = centerX - 75;
        int boxY = centerY - 22;
        if ((pathIndex & 1) != 0) {
            Bitmap text = Bitmap.obtain();
            pathIndex &= ~1;
            painter.setClip(bounds);
            painter.drawSprite(backdropImage, boxX, boxY, 150, 44);
            painter.setColor(-1);
            painter.drawRect(boxX, boxY, 150, 44);
            Bitmap.appendText(loadingTitleGroup, loadingTitleId, text);
            text.measure();
            painter.drawText(text, centerX, centerY - 12 - 6, 17);
            text.setLength(0);
            Bitmap.appendText(1, 58, text);
            text.measure();
            painter.drawText(text, centerX, centerY - 6, 17);
            text.release();
        }
        if ((pathIndex & 2) != 0) {
            pathIndex &= ~2;
            int barX = centerX - 75 + 8;
            int barY = centerY - 22 + 30;
            int barEnd = barX + 134;
            progressX += 10;
            if (progressX >= barEnd - 5 || progressX < barX + 1) {
                progressX = barX + 1;
            }
            painter.setColor(-16777216);
            painter.fillRect(barX, barY, 134, 12);
            painter.setColor(-1);
            painter.drawRect(barX, barY, 134, 12);
            int width = Math.min(30, barEnd - progressX);
            painter.drawRegion(PageHistory.statusImage, 0, 14, width, 14, progressX, barY);
        }
    }

    private static final void releaseResources() {
        GameCanvas.releaseRuntimeData();
        GameCanvas.endMinigame();
        App.unloadMedia();
        Dialog.current = null;
        App.freeRuntimeData();
        World.unload();
        Map.unload();
        System.gc();
    }

    public static final void markDirty() {
        viewDirty = true;
    }

    public static final int getScrollFactor() {
        if (allowScroll) {
            return 2;
        }
        return 1;
    }

    static void startFreeLook() {
        zoomUntil = 0;
        zoomLevel = 0;
        zoomFrom = zoomTo = 150;
        tiltOffset = panOffset = 0;
        lookKeyCount = 0;
        targetPitch = 0;
        cameraPitch = 0;
        swayStartTime = App.gameTime;
        freeLook = true;
        swayAmount = 2560 * Math.max(0, Math.min((256 - Level.current.getValue(5) << 8) / 26, 256)) >> 8;
        zoomMax = 256;
        if (Level.current.type == 10) {
            swayAmount = swayAmount * 156 >> 8;
        }
        tiltLimit = 64 - (swayAmount >> 8);
        int bgW = PageHistory.frameImage.getWidth();
        int bgH = PageHistory.frameImage.getHeight();
        int bgX = (drawBounds[2] - (bgW *= 2)) / 2;
        int bgY = (drawBounds[3] - (bgH *= 2)) / 2;
        BlitBuffers.setClip(bgX & 0xFFFFFFFE, bgY & 0xFFFFFFFE, bgW, bgH);
        Map.startTransition(500, 2);
        GameCanvas.showMenu();
    }

    private static boolean handleFreeLookKey(int key, int action) {
        if (zoomUntil != 0 || World.pendingMoves != 0 || World.animating != 0 || !World.isIdle(false)) {
            return true;
        }
        int step = 5 + (20 * (256 - zoomLevel) >> 8);
        if (action == 5 || action == 15) {
            freeLook = false;
            cameraAngle += panOffset;
            // snap the heading to the nearest quarter turn
            cameraHeading = cameraAngle = cameraAngle + 127 & 0xFFFFFF00;
            Map.startTransition(500, 2);
            GameCanvas.refreshCameraTrig(true);
            BlitBuffers.reset();
            GameCanvas.showMenu();
            return true;
        }
        if (action == 7) {
            PageHistory.cursorY = 0;
            Dialog.open(28);
            return true;
        }
        if (action == 4) {
            panOffset -= step;
            levelComplete = true;
            ++lookKeyCount;
        } else if (action == 3) {
            panOffset += step;
            levelComplete = true;
            ++lookKeyCount;
        } else if (action == 2) {
            tiltOffset -= step;
            ++lookKeyCount;
        } else if (action == 1) {
            tiltOffset += step;
            ++lookKeyCount;
        } else if (action == 14) {
            PageHistory.pushPage((short) 44);
            World.centerOn(focusX, focusY, false);
            World.redraw();
            GameCanvas.markDirty();
            lookKeyCount = 0;
        } else if (action == 12) {
            if (zoomLevel < zoomMax) {
                zoomLevel += 64;
                ++lookKeyCount;
                zoomTo = 150 + (-70 * zoomLevel >> 8);
                zoomUntil = App.gameTime + 360;
                Display.play(14);
            }
        } else if (action == 11) {
            if (zoomLevel > 0) {
                zoomLevel -= 64;
                ++lookKeyCount;
                zoomTo = 150 + (-70 * zoomLevel >> 8);
                zoomUntil = App.gameTime + 360;
                Display.play(14);
            }
            ++lookKeyCount;
        } else if (action == 6) {
            lookKeyCount = 0;
            return GameCanvas.handleKeyEvent(key, action);
        }
        if (tiltOffset < -tiltLimit) {
            tiltOffset = -tiltLimit;
        } else if (tiltOffset > tiltLimit) {
            tiltOffset = tiltLimit;
        }
        if ((lookKeyCount & 7) == 7) {
            World.redraw();
        }
        return true;
    }

    private static void paintCocktailScreen(Painter painter) {
        Bitmap.resetPool();
        painter.setColor(-4737097);
        painter.fillRect(-menuBounds[0], -menuBounds[1], fadeBounds[2], fadeBounds[3]);
        Bitmap label = Bitmap.obtain();
        Bitmap.appendText(1, 134, label);
        int labelWidth = 7 * label.length;
        int totalWidth = labelWidth + 50;
        int panelX = bounds[2] - totalWidth >> 1;
        // clamp to zero when the panel is wider than the screen
        panelX = panelX & ~(panelX >> 31);
        painter.drawStretched(cocktailSheet, 16, 0, 20, 20, panelX, 0, totalWidth, 20);
        painter.setColor(-7039852);
        painter.drawLine(panelX, 0, panelX + totalWidth, 0);
        painter.drawLine(panelX, 0, panelX, 20);
        painter.setColor(-11711155);
        painter.drawLine(panelX, 20, panelX + totalWidth, 20);
        painter.drawLine(panelX + totalWidth, 0, panelX + totalWidth, 20);
        painter.drawRegion(cocktailSheet, 36, 0, 10, 10, panelX + 3, 0 + 4);
        painter.drawRegion(cocktailSheet, 36, 0, 10, 10, panelX + totalWidth - 10 - 3, 0 + 4);
        label.measure();
        painter.drawText(label, bounds[2] >> 1, 5, 1);
        if (mixResultShown && mixResultClosed) {
            GameCanvas.updateCocktail();
            mixResultShown = false;
            mixResultClosed = false;
        }
        int footerY = 182;
        if (!mixResultShown) {
            label.setLength(0);
            Bitmap.appendText(1, 138, label);
            label.measure();
            painter.drawText(label, centerX, 25, 1);
            firstCardX = bounds[2] - 92 >> 1;
            int cardX = firstCardX;
            int i = 0;
            while (i < 3) {
                int stock = screenState[6 + i];
                painter.drawRegion(cocktailSheet, 0, 0, 16, 47, cardX, 56);
                if (stock != 0) {
                    if (screenState[4] == i) {
                        painter.drawImage(arrowImage, cardX - 7, 52);
                    }
                    painter.drawRegion(cocktailSheet, 16 + i * 12, 20, 12, 27, cardX + 2, 75);
                }
                label.setLength(0);
                label.appendInt(stock);
                painter.drawOutlinedText(label, cardX + 8, 40, 1, -3036160, -16777216);
                cardX += 38;
                ++i;
            }
            int barX = bounds[2] - 164 >> 1;
            int barY = 132;
            int barH = 15;
            int barW = 30;
            int barX2 = barX + 36;
            painter.setColor(screenState[3]);
            painter.fillRect(barX2, barY, barW, barH);
            barX2 += barW;
            painter.setColor(screenState[2]);
            painter.fillRect(barX2, barY, barW, barH);
            barX2 += barW;
            painter.setColor(screenState[1]);
            painter.fillRect(barX2, barY, barW, barH);
            painter.drawRegion(cocktailBarImage, 0, 0, 52, 29, barX, barY - 6);
            painter.drawRegion(cocktailBarImage, 52, 0, 62, 29, barX + 52 + 50, barY - 6);
            int lineX = barX + 52;
            painter.drawColoredLine(lineX, barY + gaugeLineOffsets[0], lineX + 50, barY + gaugeLineOffsets[0], -13223881);
            painter.drawColoredLine(lineX, barY + gaugeLineOffsets[1], lineX + 50, barY + gaugeLineOffsets[1], -3814192);
            painter.drawColoredLine(lineX, barY + gaugeLineOffsets[2], lineX + 50, barY + gaugeLineOffsets[2], -3814192);
            painter.drawColoredLine(lineX, barY + gaugeLineOffsets[3], lineX + 50, barY + gaugeLineOffsets[3], -13223881);
            painter.drawColoredLine(lineX, barY + gaugeLineOffsets[4], lineX + 50, barY + gaugeLineOffsets[4], -13223881);
            cocktailName.measure();
            painter.drawText(cocktailName, bounds[2] >> 1, 112, 1);
            label.setLength(0);
            Bitmap.appendText(1, 171, label);
            label.measure();
            painter.drawText(label, barX + 40, 162, 0);
            int valueX = barX + (40 + label.getWidth(false) + 10);
            label.setLength(0);
            label.appendInt(Level.inventory[21]);
            label.measure();
            painter.drawOutlinedText(label, valueX, 160, 1, -3036160, -16777216);
        }
        if (mixResultShown) {
            label.setLength(0);
            Bitmap.appendText(1, 100, label);
            label.measure();
            painter.drawText(label, bounds[2] >> 1, 170, 1);
            footerY = 70;
        }
        painter.drawText(cocktailMessage, bounds[2] >> 1, footerY, 1);
        label.release();
    }

	private static void handleCocktailKey(int action)
	{
		if(mixResultShown)
		{
			if(action == 6)
			{
				mixResultClosed = true;
				setSoftkeys((short)5, (short)76, (short)5, (short)156);
			}
			return;
		}
		if(action == 5 || action == 15)
		{
			if(screenState[0] == 0)
			{
				World.closeMenu(ingredientBase);
				setScreen(3);
			} else
			{
				popColor();
				if(screenState[4] == 3)
					moveSelection(1);
			}
		} else
		if(action == 6)
		{
			if(screenState[0] < 3)
			{
				if(screenState[4] != 3 && Level.inventory[21] != 0)
				{
					int colour = 0;
					switch(screenState[4])
					{
					case 0:
						colour = 0xffcc0000;
						break;

					case 1:
						colour = 0xff00cc00;
						break;

					case 2:
						colour = 0xff0000cc;
						break;
					}
					pushColor(colour);
				} else
				{
					World.closeMenu(ingredientBase);
					setScreen(3);
				}
			} else
			{
				submitCocktail();
				clearSoftkeys();
			}
		} else
		if(action == 7)
			Dialog.show(46);
		else
		if(action == 3)
			moveSelection(-1);
		else
		if(action == 4)
			moveSelection(1);
	}

	private static void moveSelection(int step)
	{
		int slot = screenState[4];
		// Steps through the four slots modulo 4 (the & 3 wraps -1 to 3), skipping slot 3 and any
		// colour whose stock screenState[6 + slot] is zero; it stops on returning to the start slot, so
		// the loop always ends.
		do
			slot = slot + step & 3;
		while(slot != screenState[4] && (slot == 3 || screenState[6 + slot] == 0));
		if(slot != 3 && screenState[6 + slot] == 0)
			slot = 3;
		screenState[4] = slot;
	}

	private static void pushColor(int colour)
	{
		// At most three colours can be picked; screenState[0] is the fill count and screenState[1..3]
		// hold the chosen colours.
		if(screenState[0] + 1 > 3)
			return;
		if(--screenState[6 + screenState[4]] == 0)
			moveSelection(1);
		screenState[0]++;
		screenState[screenState[0]] = colour;
		updateCocktail();
	}

	private static void popColor()
	{
		if(screenState[0] - 1 < 0)
			return;
		switch(screenState[screenState[0]])
		{
		case 0xff0000cc:
			screenState[8]++;
			break;

		case 0xff00cc00:
			screenState[7]++;
			break;

		case 0xffcc0000:
			screenState[6]++;
			break;
		}
		screenState[screenState[0]] = 0xffb7b7b7;
		screenState[0]--;
		updateCocktail();
	}

	private static void updateCocktail()
	{
		if(screenState[0] != 3)
		{
			if(screenState[0] == 0)
				setLeftSoftkey((short)5, (short)76);
			cocktailName.setLength(0);
			if(screenState[4] != 3 && Level.inventory[21] != 0)
			{
				Bitmap.appendText(1, 141, cocktailName);
				cocktailName.measure();
				cocktailMessage.setLength(0);
				Bitmap.appendText(1, 136, cocktailMessage);
				cocktailMessage.measure();
			} else
			{
				cocktailMessage.setLength(0);
				Bitmap.appendText(1, 137, cocktailMessage);
				cocktailMessage.measure();
			}
		} else
		{
			cocktailMessage.setLength(0);
			Bitmap.appendText(1, 135, cocktailMessage);
			cocktailMessage.measure();
			// Each chosen colour adds its weight to the recipe code
			int recipe = 0;
			for(int j = 0; j < 3; j++)
			{
				switch(screenState[3 - j])
				{
				case 0xff0000cc:
					recipe++;
					break;

				case 0xff00cc00:
					recipe += 4;
					break;

				case 0xffcc0000:
					recipe += 16;
					break;
				}
			}

			for(int k = 0; k < recipeCodes.length; k++)
				if(recipe == recipeCodes[k])
				{
					if((Level.discoveredCocktails & 1 << k) != 0)
					{
						cocktailName.setLength(0);
						Bitmap.appendText(2, recipeNameIds[k], cocktailName);
						cocktailName.measure();
					}
					screenState[5] = k;
					cocktailMessage.setLength(0);
					Bitmap.appendText(1, 135, cocktailMessage);
					cocktailMessage.measure();
					return;
				}

			App.report(new Exception("Cannot find a match for the cocktail."), 112);
		}
		if(screenState[0] != 0)
			setLeftSoftkey((short)1, (short)140);
	}

	private static void submitCocktail()
	{
		mixResultShown = true;
		mixResultClosed = false;
		if(Level.inventory[21] == 0)
		{
			cocktailMessage.setLength(0);
			Bitmap.appendText(1, 143, cocktailMessage);
			return;
		}
		cocktailMessage.setLength(0);
		// Cocktail items are numbered from 5, so the matched recipe index in screenState[5] maps to
		// item 5 + index.
		Level2 cocktail = Level2.lookup(6, 0, 5 + screenState[5]);
		Bitmap.clearArgs();
		Bitmap.addTextArg((short)2, cocktail.nameId);
		if(Level.addItem(0, 5 + screenState[5], 1))
		{
			for(int i = 0; i < 3; i++)
				switch(screenState[3 - i])
				{
				case 0xff0000cc:
					// Ingredient counters for this menu start at ingredientBase + 1: red at +1, green at +2
					// and blue at +3.
					World.ingredientCounts[ingredientBase + 3]--;
					break;

				case 0xff00cc00:
					World.ingredientCounts[ingredientBase + 2]--;
					break;

				case 0xffcc0000:
					World.ingredientCounts[ingredientBase + 1]--;
					break;
				}

			Level.discoveredCocktails |= 1 << screenState[5];
			Level.inventory[21]--;
			screenState[0] = 0;
			screenState[1] = screenState[2] = screenState[3] = 0xffb7b7b7;
			Bitmap.appendText(1, 144, cocktailMessage);
		} else
		{
			Bitmap.appendText(1, 85, cocktailMessage);
		}
		cocktailMessage.measure();
	}
	
	public static final void drawRequirement(int index, Bitmap bitmap)
	{
		byte recipe = recipeCodes[index];
		int shift = 4;
		for(int l = 0; l < 3; l++)
		{
			for(int count = (recipe & 3 << shift) >> shift; count > 0; count--)
				if(shift == 4)
					bitmap.append('\274');
				else
				if(shift == 2)
					bitmap.append('\276');
				else
					bitmap.append('\275');

			shift -= 2;
		}

	}

	public static final void handleNavigation(int key, int action)
	{
		if(action == 4 || action == 3)
		{
			if(screenState[0] != 2)
				screenState[0] ^= 1;
		} else
		if(action == 1)
		{
			if(screenState[0] != 2 && helpPage < helpPageCount - 1)
				screenState[0] = 2;
		} else
		if(action == 2)
		{
			if(screenState[0] == 2)
				screenState[0] = 1;
		} else
		if(action == 6)
			switch(screenState[0])
			{
			case 1:
				scrollBy(1);
				break;

			case 0:
				scrollBy(-1);
				break;

			case 2:
				helpPage = helpPageCount;
				break;
			}
		else
		if(action == 7)
		{
			scrollBy(1);
			screenState[0] = 1;
		} else
		if(action == 15 || action == 5)
		{
			scrollBy(-1);
			screenState[0] = 0;
		}
	}

	private static final void paintSliders(Painter painter)
	{
		if(throwStage == 0)
			return;
		int hBarX = centerX - 63;
		int hBarY = menuBounds[1] + menuBounds[3] - (directionBarImage.getHeight() + 1);
		int vBarX = menuBounds[0] + 1;
		int vBarY = centerY - 52;
		painter.drawRegion(directionBarImage, 0, 0, 126, 13, hBarX, hBarY, 0, 0);
		painter.drawRegion(powerBarImage, 0, 0, 13, 105, vBarX, vBarY, 0, 0);
		int elapsed = App.now() - screenState[0];
		if(throwStage == 1)
		{
			hBarX += 12;
			int phase = ((elapsed % 2000 << 16) / 256000);
			int markerX;
			if(phase >= 256)
			{
				phase -= 256;
				markerX = hBarX + 102 - ((phase * 102) >> 8);
				if(phase <= 85)
					throwDirection = 1;
				else
				if(phase <= 170)
					throwDirection = 0;
				else
					throwDirection = -1;
			} else
			{
				markerX = hBarX + ((phase * 102) >> 8);
				if(phase <= 85)
					throwDirection = -1;
				else
				if(phase <= 170)
					throwDirection = 0;
				else
					throwDirection = 1;
			}
			painter.drawRegion(directionBarImage, 126, 0, 4, 13, markerX, hBarY, 0, 0);
			directionMarkerX = markerX;
		} else
		if(throwStage == 2)
		{
			vBarY += 12;
			int phase = ((elapsed % 1600 << 16) / 204800);
			int markerY;
			if(phase >= 256)
			{
				phase -= 256;
				markerY = vBarY + 84 - ((phase * 84) >> 8);
				if(phase <= 64)
					throwPower = 2;
				else
				if(phase <= 128)
					throwPower = 3;
				else
				if(phase <= 192)
					throwPower = 4;
				else
					throwPower = 5;
			} else
			{
				markerY = vBarY + ((phase * 84) >> 8);
				if(phase <= 64)
					throwPower = 5;
				else
				if(phase <= 128)
					throwPower = 4;
				else
				if(phase <= 192)
					throwPower = 3;
				else
					throwPower = 2;
			}
			painter.drawRegion(powerBarImage, 0, 105, 13, 4, vBarX, markerY, 0, 0);
			powerMarkerY = markerY;
			painter.drawRegion(directionBarImage, 126, 0, 4, 13, directionMarkerX, hBarY, 0, 0);
		} else
		if(throwStage == 3)
		{
			painter.drawRegion(powerBarImage, 0, 105, 13, 4, vBarX, powerMarkerY, 0, 0);
			painter.drawRegion(directionBarImage, 126, 0, 4, 13, directionMarkerX, hBarY, 0, 0);
		}
	}

	public static final void startThrowGame(boolean pickActors)
	{
		App.beginLoad();
		directionBarImage = App.loadImage(29);
		powerBarImage = App.loadImage(30);
		App.endLoad();
		throwGameActive = true;
		throwTotal = 0;
		throwStage = throwResultUntil = 0;
		Level.setMode(3);
		focusCheckPending = pickActors;
	}

	// The slider game's keys: fire starts a throw, fixes its direction, then its power, and throws;
	// the grid shows the score of the cell hit until throwResultUntil. The fire after the tenth round puts
	// the total into the high-score table and ends the game.
	private static final void handleThrowKey(int action)
	{
		if(action != 6 || throwStage == 4)
			return;
		if(throwStage == 0 && throwResultUntil != 0)
		{
			throwResultUntil = 0;
			if(++World.counters[13] == 10)
			{
				World.counters[13] = 0;
				recordThrowScore();
				endMinigame();
				return;
			}
		}
		if(throwStage == 3)
		{
			// the direction (-1..1) picks the column, the power (2..5) the row; the grid shows
			// the cells in reverse
			throwScore = lookupCellValue(3 - throwDirection, 16 + throwPower);
			throwTotal += throwScore;
			hitCell = 17 + throwDirection - (throwPower - 2) * 5;
			throwResultUntil = App.gameTime + 2000;
		}
		throwStage++;
		screenState[0] = App.now();
	}

	public static final void recordThrowScore()
	{
		if(!throwGameActive)
			return;
		throwScore = throwTotal;
		throwTotal = 0;
		newTopRank = -1;
		screenState[1] = 0;
		screenState[2] = -1;
		for(int i = 0; i < 5; i++)
		{
			if(highScores[i] > throwScore)
				continue;
			newTopRank = i;
			break;
		}

		if(newTopRank != -1)
		{
			for(int j = 4; j > newTopRank; j--)
			{
				highScores[j] = highScores[j - 1];
				highScoreNames[j * 3] = highScoreNames[(j - 1) * 3];
				highScoreNames[j * 3 + 1] = highScoreNames[(j - 1) * 3 + 1];
				highScoreNames[j * 3 + 2] = highScoreNames[(j - 1) * 3 + 2];
			}

			highScores[newTopRank] = (short)throwScore;
			highScoreNames[newTopRank * 3] = 'A';
			highScoreNames[newTopRank * 3 + 1] = 'A';
			highScoreNames[newTopRank * 3 + 2] = 'A';
		}
		MessageBox.show((short)1, (short)170, 2);
		// Here screenState[0] holds a future tick, which acts as a 2000 ms delay.
		screenState[0] = App.frameStart + 2000;
		throwStage = 0;
	}

	public static final void endMinigame()
	{
		if(!throwGameActive)
			return;
		App.beginLoad();
		directionBarImage = null;
		powerBarImage = null;
		App.endLoad();
		throwStage = 0;
		throwGameActive = false;
	}

	public static final int lookupCellValue(int col, int row)
	{
		// Both indices are clamped at zero before the lookup
		col--;
		// col & ~(col >> 31) is max(col, 0) without a branch: the sign mask is all ones only for
		// negative values. The upper end is not clamped, so the index must stay below 20.
		int clampedCol = col & ~(col >> 31);
		row -= 18;
		return cellValues[clampedCol + (row & ~(row >> 31)) * 5];
	}

	private static final void paintGrid(Painter painter)
	{
		int gridX = centerX - 50;
		int gridY = centerY - 40;
		Bitmap bitmap;
		(bitmap = Bitmap.scoreBuffer()).setLength(0);
		Bitmap.clearArgs();
		Bitmap.addNumberArg(throwScore);
		Bitmap.appendText(1, 155, bitmap);
		painter.drawOutlinedText(bitmap, centerX, gridY - 18, 2, 0xff000000, 0xffffffff);
		int cellX = gridX;
		int cellY = gridY;
		for(int row = 0; row < 4; row++)
		{
			int col = 0;
			while(col < 5) 
			{
				int cell = row * 5 + col;
				int colour = cellColors[cell];
				if(cell == hitCell && (App.frameStart & 0x100) != 0)
					colour = 0xff176300;
				painter.fillRect(cellX, cellY, 20, 20, colour);
				painter.drawRect(cellX, cellY, 20, 20, 0xffffffff);
				bitmap.setLength(0);
				bitmap.appendInt(cellValues[20 - cell - 1]);
				painter.drawText(bitmap, (cellX + 10) - 1, (cellY + 10) + 1, 3);
				col++;
				cellX += 20;
			}
			cellX = gridX;
			cellY += 20;
		}
		if((App.frameStart & 0x100) != 0)
			painter.drawRect(gridX + (hitCell % 5) * 20, gridY + (hitCell / 5) * 20, 20, 20, 0xff000000);
		bitmap.setLength(0);
		Bitmap.clearArgs();
		Bitmap.addNumberArg(World.counters[13] + 1);
		Bitmap.appendText(1, 156, bitmap);
		painter.drawOutlinedText(bitmap, centerX, gridY + 80 + 7, 2, 0xff000000, 0xffffffff);
		bitmap.release();
	}

	private static final void paintStageScreen(Painter painter)
	{
		// The vertical position is computed from bounds but never used for the clipped content
		// below, which is placed at sceneX/sceneY.
		int panelY = (bounds[3] - stageMapImage.getHeight()) >> 1;
		painter.drawImage(stageMapImage, centerX, panelY, 17);
		boolean framed = false;
		int halfW = stageMapImage.getWidth() / 2;
		int halfH = stageMapImage.getHeight() / 2;
		int sceneX = Math.max(0, bounds[2] / 2 - halfW);
		int sceneY = Math.max(0, bounds[3] / 2 - halfH);
		if(stageMapImage.getWidth() + 2 < bounds[2] || stageMapImage.getHeight() + 2 < bounds[3])
		{
			painter.drawSprite(backdropImage, 0, 0, bounds[2], sceneY);
			painter.drawSprite(backdropImage, 0, sceneY, sceneX, bounds[3] - sceneY);
			painter.drawSprite(backdropImage, sceneX, sceneY + halfH * 2, halfW * 2, sceneY);
			painter.drawSprite(backdropImage, sceneX + halfW * 2, sceneY, sceneX, bounds[3] - sceneY);
			painter.drawRect(sceneX - 1, sceneY - 1, halfW * 2 + 1, halfH * 2 + 1, 0xff000000);
			framed = true;
		}
		Bitmap bitmap;
		(bitmap = Bitmap.titleBuffer()).setLength(0);
		Bitmap.appendText(5, World.stageNameIds[currentLevel - 1], bitmap);
		bitmap.measure();
		painter.drawText(bitmap, centerX, 5, 17);
		if(screenState[4] == 1)
		{
			bitmap.setLength(0);
			Bitmap.appendText(1, 100, bitmap);
			painter.drawText(bitmap, centerX, bounds[3] - 24 - 5, 17);
		}
		if(framed)
			painter.setClip(sceneX, sceneY, stageMapImage.getWidth(), stageMapImage.getHeight());
		if(paintCoinStack(painter, sceneX, sceneY) && paintBonusSlots(painter, sceneX, sceneY))
			paintProgressBar(painter, sceneX, sceneY);
		bitmap.release();
		viewDirty = true;
	}

	private static final boolean paintCoinStack(Painter painter, int originX, int originY)
	{
		int record = 0;
		int elapsed = 0;
		// A stack animation plays only for these four stage changes; record picks a four-int
		// record (x, y, transform, reveal direction) in coinStackLayout.
		if(previousLevel >= 0 && previousLevel <= 3 && currentLevel == 4)
			record = 0;
		else
		if(previousLevel >= 4 && previousLevel <= 6 && currentLevel == 3)
			record = 4;
		else
		if(previousLevel >= 4 && previousLevel <= 6 && currentLevel == 7)
			record = 8;
		else
		if(previousLevel > 6 && currentLevel == 6)
			record = 12;
		else
			return true;
		if((elapsed = App.now() - screenState[0]) > 700 && screenState[1] == 0)
		{
			screenState[1] = 1;
			screenState[0] = App.now();
		}
		if(screenState[1] == 1 || screenState[4] == 1)
		{
			painter.drawRegion(coinIcon, 0, 0, 46, 46, coinStackLayout[record + 0] + originX, coinStackLayout[record + 1] + originY, 0, coinStackLayout[record + 2]);
			return true;
		}
		int progress = ((elapsed << 16) / 700);
		int w = (progress * 46) >> 16;
		int h = 46;
		int dx = 0;
		int dy = 0;
		if(coinStackLayout[record + 3] == 0)
		{
			h = w;
			w = 46;
			dx = 46 - h;
		} else
		if(coinStackLayout[record + 3] == 1)
			dx = 46 - w;
		if(w > 0)
			painter.drawRegion(coinIcon, 0, 0, w, h, coinStackLayout[record + 0] + dx + originX, coinStackLayout[record + 1] + dy + originY, 0, coinStackLayout[record + 2]);
		return false;
	}

	private static final boolean paintProgressBar(Painter painter, int originX, int originY)
	{
		int elapsed = App.now() - screenState[0];
		boolean done = true;
		int stage = Math.max(1, Math.min(currentLevel, 9));
		int prevStage = Math.max(1, Math.min(previousLevel, 9));
		int group;
		int base = (group = (stage - 1) / 3) * 5;
		int slot = (stage - 1) % 3;
		int endX = panelLayout[base + 3] + stageMarkerOffsets[(stage - 1) * 2 + 0];
		int endY = panelLayout[base + 4] + stageMarkerOffsets[(stage - 1) * 2 + 1];
		if(screenState[4] == 1 || elapsed > 500 || (slot == 0 && previousLevel < currentLevel) || group != (prevStage - 1) / 3)
		{
			screenState[4] = 1;
			if((elapsed & 0x200) != 0)
				painter.drawRegion(stageMarkerImage, 0, 0, 92, 19, endX + originX, endY + originY);
		} else
		{
			int progress = ((elapsed << 16) / 500);
			int startX = panelLayout[base + 3] + stageMarkerOffsets[(prevStage - 1) * 2 + 0];
			int startY = panelLayout[base + 4] + stageMarkerOffsets[(prevStage - 1) * 2 + 1];
			painter.drawRegion(stageMarkerImage, 0, 0, 92, 19, startX + ((progress * (endX - startX)) >> 16) + originX, startY + ((progress * (endY - startY)) >> 16) + originY);
			done = false;
		}
		return done;
	}

	private static final boolean paintBonusSlots(Painter painter, int originX, int originY)
	{
		int elapsed = App.now() - screenState[0];
		boolean done = true;
		int fromX = 0;
		int fromY = 0;
		int stage = Math.max(1, Math.min(currentLevel, 9));
		int group;
		if((group = (stage - 1) / 3) == (previousLevel - 1) / 3 && stage != 1)
		{
			screenState[2] = 1;
			screenState[3] = 1;
		} else
		switch(group)
		{
		case 0:
			fromX = bounds[2] + originX;
			fromY = (centerY + 30) + originY;
			break;

		case 1:
			fromX = bounds[0] - 122 + originX;
			fromY = (centerY - 20) + originY;
			break;

		default:
			fromX = bounds[2] + originX;
			fromY = (centerY - 40) + originY;
			break;
		}
		int base = group * 5;
		if(elapsed > 1200 && screenState[2] == 0)
		{
			screenState[2] = 1;
			screenState[0] = App.now();
			elapsed = 0;
		}
		if(screenState[2] != 1 && screenState[4] != 1)
		{
			int progress = ((elapsed << 16) / 1200);
			int x = ((fromX << 16) + progress * ((panelLayout[base + 0] + originX) - fromX)) >> 16;
			int y = ((fromY << 16) + progress * ((panelLayout[base + 1] + originY) - fromY)) >> 16;
			painter.drawRegion(groupPanelImage, 0, 0, 122, 122, x, y, 0, panelLayout[base + 2]);
			done = false;
		} else
		{
			painter.drawRegion(groupPanelImage, 0, 0, 122, 122, panelLayout[base + 0] + originX, panelLayout[base + 1] + originY, 0, panelLayout[base + 2]);
			painter.drawRegion(groupImage, 0, 0, groupImage.getWidth(), groupImage.getHeight(), panelLayout[base + 3] + originX, panelLayout[base + 4] + originY, 0, 0);
			if(elapsed > 300 && screenState[3] == 0)
			{
				screenState[3] = 1;
				// OR-ing in 0x200 shifts the timer's phase so the blink test (elapsed & 0x200) in
				// paintProgressBar starts out predictably.
				screenState[0] = App.now() | 0x200;
			}
			if(screenState[4] == 0 && screenState[3] == 0)
			{
				int frame = elapsed / 100;
				done = false;
				painter.drawRegion(panelEdge, 64 * (frame & 3), 0, 64, 64, panelLayout[base + 3] + originX, panelLayout[base + 4] + originY, 0, 0);
			}
		}
		return done;
	}

	private static final void loadImages()
	{
		int stage = Math.max(1, Math.min(currentLevel, 9));
		int group = (stage - 1) / 3;
		App.beginLoad();
		coinIcon = App.loadImage(0);
		panelEdge = App.loadImage(5);
		stageMarkerImage = App.loadImage(7);
		groupPanelImage = App.loadImage(19);
		groupImage = App.loadImage(33 + group);
		stageMapImage = App.loadImage(36);
		App.endLoad();
		screenState[0] = App.now();
	}

	private static final void releaseImages()
	{
		App.beginLoad();
		coinIcon = null;
		panelEdge = null;
		stageMarkerImage = null;
		groupPanelImage = null;
		groupImage = null;
		stageMapImage = null;
		App.endLoad();
	}

	public final void hideNotify()
	{
		App.midlet.pauseApp();
	}

	public final void showNotify()
	{
		try
		{
			App.midlet.startApp();
			SoundManager.resume();
		}
		catch(Exception e)
		{
		}
		SoundManager.update();
	}

    // The camera takes at once the place and the heading it was gliding to.
    private static final void resetCamera() {
        cameraX = focusX;
        cameraY = focusY;
        cameraZ = focusZ;
        cameraAngle = cameraHeading;
        cameraPitch = targetPitch;
    }

    // Keys, queued messages and the key delay left from before a level load are dropped.
    private static final void resetState() {
        resetInput();
        queueLength = 0;
        keyDelayUntil = 0;
    }

    // The player's body follows the viewer to its tile.
    private static final void syncPlayer(boolean reveal) {
        World.placeViewer(focusX, focusY, reveal);
    }

    // The HUD is drawn again on the next frame.
    private static final void updateHud() {
        PageHistory.dirtyFlags |= 15;
        redrawFlags |= 16;
    }

    // The 3D view and the HUD are drawn again on the next frame.
    private static final void updateView() {
        redrawFlags |= 80;
    }

    // One queued key for the screen that is up (processKeys); false leaves it queued for later.
    private static final boolean handleKey(int key) {
        int a = keyToAction(key);
        switch (gameMode) {
        case 1:                         // the menus
            Dialog.key(a);
            return true;
        case 2:                         // the story: once seen (World.loaded) a key skips it
            return !World.loaded;
        case 3:
        case 10:
        case 18:
            if (freeLook) {
                return handleFreeLookKey(key, a);
            }
            if (throwGameActive && (a == 6 || throwStage != 0)) {
                handleThrowKey(a);
                return true;
            }
            if (gameMode == 18 && a == 7 && App.gameTime > World.endTime) {
                World.stopTimer(false);
                return true;
            }
            return handleKeyEvent(key, a);
        case 6:                         // automap: menu, or back to play
            if (a == 5) {
                Dialog.open(28);
            } else if (a == 6 || a == 7 || a == 14 || a == 15) {
                setScreen(3);
            }
            return true;
        case 8:                         // a message; left/right choose yes or no on its last page
            if ((a == 3 || a == 4) && (messageFlags & 5) != 0 && (messageFlags & 2) == 0 && firstLine >= messageLines - panelLines) {
                World.scriptVars[4] ^= 1;
            } else {
                handleTextKey(key);
            }
            return true;
        case 9:                         // help pages
            handleNavigation(key, a);
            return true;
        case 12:                        // level info: back to the menu it was opened from
            if (a == 5 || a == 6 || a == 7 || a == 15) {
                Menu.show(1);
            }
            return true;
        case 14:                        // credits: a key ends them (run() then calls exitToMenu())
            if (a == 5 || a == 6 || a == 7 || a == 15) {
                scrollTextDone = true;
            }
            return true;
        case 15:                        // the ending text: once it has run, a key leads to the main menu
            if (scrollTextDone && (a == 5 || a == 6 || a == 7 || a == 15)) {
                loadResources(false);
            }
            return true;
        case 20:                        // cocktail mixing
            handleCocktailKey(a);
            return true;
        case 21:                        // stage screen: a key ends its animation, the next loads the level
            if (a == 5 || a == 6 || a == 7 || a == 15) {
                if (screenState[4] == 0) {
                    screenState[4] = 1;
                } else {
                    releaseImages();
                    enterStage(0, (short) 1, (short) 57);
                }
            }
            return true;
        case 5:                         // the foes' turn, and loading: keys wait
        case 7:
        case 16:
        case 0:
            return false;
        default:                        // 13 intro camera, 22 More Games (keyPressed gave it the key)
            return true;
        }
    }

    // A key in play (modes 3, 10 and 18; fire in free look): step, strafe, turn, use or fight,
    // drink, the game menu, the automap, free look. Steps and turns wait for the last one to end.
    private static final boolean handleKeyEvent(int key, int a) {
        if (a == 5 || a == 15) {
            Dialog.open(28);
            return true;
        }
        if (key == '0' && gameMode != 18) {
            // '0': the frame-time benchmark (mode 10), and back
            if (gameMode == 10) {
                setScreen(3);
            } else {
                startBenchmark(false);
            }
            return true;
        }
        if (a == 12) {
            // '7', the bar's plus: a cocktail carried is drunk
            Level.drink();
            return true;
        }
        if (a == 11) {
            // '*': the frame-time readout, then the place readout, then neither
            boolean timing = showFrameTimes;
            showFrameTimes = !timing && !showPosition;
            showPosition = timing;
            return true;
        }
        if (gameMode == 3 && (a == 7 || a == 14)) {
            if (a == 7) {
                setScreen(6);
                showMenu();
            } else {
                startFreeLook();
            }
            return true;
        }
        if (cameraX != focusX || cameraY != focusY || cameraAngle != cameraHeading) {
            return !(a == 1 || a == 2 || a == 3 || a == 4 || a == 8 || a == 9 || a == 6);
        }
        if (a == 3 || a == 4) {
            cameraHeading += a == 3 ? 256 : -256;
        } else if (a == 1 || a == 2 || a == 8 || a == 9) {
            int h = cameraHeading + (a == 2 ? 512 : a == 8 ? 256 : a == 9 ? -256 : 0) & 1023;
            World.moveFlags[0] = 1 << (h >> 7) + 4 | (a == 2 ? 4 : 8);
            World.moveFlags[1] = World.moveFlags[0] | 1;
            moveToTile(focusX + directionOffsets[h >> 7 << 1], focusY + directionOffsets[(h >> 7 << 1) + 1], false);
        } else if (a == 6) {
            World.use();
        }
        return true;
    }
}
