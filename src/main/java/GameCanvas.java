import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main game class
public final class GameCanvas extends Canvas implements Runnable
{
    public static int frameMode = 1;
    public static byte[] bobTable = null;
    public static byte[] dataBuffer = null;
    public static int frameCounter2;
    public static boolean paused = false;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipW;
    private static int savedClipH;
    private static int[] savedClip = new int[4];
    public static Image iconImage;
    public static Image backImage;
    public static Image bgImage;
    public static Image iconImage2;
    public static Image backdropImage;
    public static Image buttonImage;
    public static Image barImage;
    public static Image cursorImage;
    private static Image barImage2 = null;
    private static Image hudOverlay = null;
    private static Image coinIcon = null;
    private static Image panelImage = null;
    private static Image panelEdge = null;
    private static Image overlayImage = null;
    public static Image imageOverlay = null;
    public static Image buttonImage2 = null;
    public static Image arrowImage = null;
    public static boolean dirty;
    public static int centerX;
    public static int centerY;
    public static int cameraX2;
    public static int cameraY2;
    public static int cameraZ;
    public static int cameraAngle;
    public static int cameraPitch;
    public static int cursorCol;
    public static int focusX;
    public static int focusY;
    public static int focusZ;
    public static int cameraHeading;
    public static int cameraHeadingNext;
    public static int cameraMode = 0;
    public static int frameIndex = 0;
    public static int cursorX;
    public static int cursorY;
    public static int cameraSin;
    public static int cameraCos;
    public static int dirX;
    public static int dirY;
    public static int ammo;
    public static int hits;
    public static int kills;
    public static int frameCounter;
    public static int gridTop;
    public static int gridRight;
    public static int gridBottom;
    public static int hoverIndex;
    public static int moveSpeed;
    private static int angleSpeed;
    public static boolean actionLocked;
    private static int dragStartY;
    public static int mainRow;
    public static boolean inputEnabled;
    public static boolean isPaused;
    private static boolean loadingStarted;
    public static int mainCol;
    public static int bonusRow;
    public static int bonusCol;
    private static int itemSpacing;
    public static int bonusDepth;
    public static int cellH;
    public static int marginX;
    public static int marginY;
    public static int gameMode;
    public static int padY;
    public static boolean invertY;
    public static int curRank;
    public static short flashStyle;
    public static int bestRank;
    public static int startupMap;
    public static int dialogIndex;
    private static int inputFlags;
    public static boolean fullScreen;
    public static boolean skipIntro;
    public static boolean allowScroll;
    public static int coinCount;
    private static int shakeRange;
    public static int bonus;
    public static int penalty;
    private static short[] lineRanges = new short[1024];
    public static Bitmap bitmapA;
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
    public static boolean overlayShown = false;
    public static Layout nextLayout = null;
    private static int scrollPos;
    private static int scrollTarget;
    private static int scrollSpeed;
    private static int scrollMin;
    private static int scrollMax;
    private static int scrollStep;
    private static int tickCount = 0;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTimer;
    private static int popupType;
    private static int popupLine;
    private static int popupLines;
    private static int popupOffset;
    private static boolean popupVisible;
    private static int[] popupLineStarts = new int[10];
    private static boolean popupDirty;
    private static int menuSel;
    private static final int[] menuRect = new int[4];
    public static int highScore;
    public static int[] scoreTable = new int[9];
    public static int scoreIndex;
    private static int scoreTimer;
    private static boolean scoreChanged;
    public static boolean soundEnabled;
    public static boolean isRunning = true;
    private static boolean inputEnabled2;
    public static final int[] bounds = new int[4];
    public static final int[] menuBounds = new int[4];
    public static final int[] drawBounds = new int[4];
    public static final int[] bounds2 = new int[4];
    public static final int[] fadeBounds = new int[4];
    public static final int[] barRect = new int[4];
    public static int bottomBarY;
    public static int softkeyLeft;
    public static int softkeyRight;
    private static final int[] eventTimes = new int[16];
    private static final int[] eventParams = new int[16];
    private static final Object[] eventTargets = new Object[16];
    private static final byte[] eventTypes = new byte[16];
    public static int fadeStep;
    private static int eventCount;
    public static int fadeColor;
    public static boolean fading;
    private static Thread currentThread;
    private static int lastFrameTime = 0;
    private static boolean wasHidden;
    private static boolean repaintPending;
    public static int elapsedTime = 0;
    private static Bitmap bitmapB = null;
    private static Bitmap bitmapC = null;
    public static byte[] keyData = null;
    public static short[] rewardIds = null;
    public static int levelHint;
    public static int dragDir;
    public static boolean dragging = false;
    public static int dragX = 0;
    public static int dragY = 0;
    private static Image snapshotImage = null;
    private static Image snapshotMask = null;
    public static int pointerX = 0;
    public static int pointerY = 0;
    public static int pointerStartX = 0;
    public static int pointerStartY = 0;
    public static int pointerTarget = -1;
    private static int pointerDeltaX = 0;
    private static int pointerDeltaY = 0;
    public static boolean pointerDown = false;
    public static boolean pointerMoved = false;
    public static int pointerFlags = 0;
    public Image backBuffer;
    public Painter painter = new Painter();
    public MoreGamesPanel moreGames;
    public Object font;
    public static final Object[] fonts = new Object[5];
    public static int redrawFlags = 0;
    public static int lastKey;
    public static Image startupImage;
    private static boolean deferredRepaint;
    public static boolean levelLoaded;
    public static boolean levelComplete = false;
    public static byte[] directionOffsets = {64, 0, 64, -64, 0, -64, -64, -64, -64, 0, -64, 64, 0, 64, 64, 64};
    public static int direction;
    public static boolean autoMove = false;
    public static int targetX = -1;
    public static int targetY = -1;
    public static boolean targetReached;
    private static int pathIndex = 0;
    private static int pathTarget = -1;
    private static final int[] pathRect = new int[4];
    public static int statMoves = 0;
    public static int statTime = 0;
    public static int statItems = 0;
    public static int statBonus = 0;
    public static int statScore = 0;
    public static boolean statsShown = false;
    public static int gapSize;
    private static int frameStep = 0;
    private static short frameStartA = -1;
    private static short frameStartB = -1;
    public static boolean frameLooping = false;
    public static int titleX;
    public static int titleY;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int buttonX;
    public static int buttonY;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int iconX;
    public static int iconY;
    public static int iconSize;
    public static int selectedLevel = 0;
    private static final int[] levelGroups = {-1, 0, 4, 15, 16};
    public static int levelCount;
    private static final int[] levelDelays = {5, 20, 20, 20, 5, 5, 20, 30, 20, 5, 5, 20, 20, 20, 5, 5, 5, 5, 5, 5};
    public static short[] rankThresholds = {290, 250, 200, 150, 145};
    public static char[] nameLetters = {'B', 'E', 'N', 'K', 'D', 'S', 'B', 'L', 'E', 'M', 'C', 'R', 'K', 'A', 'K'};
    public static final int[] levelColors = {-13421773, -13421773, -13421773, -13421773, -13421773, -13421773, -2775808,
            -2775808, -2775808, -13421773, -13421773, -2775808, -2818048, -2775808, -13421773, -13421773, -2775808,
            -2775808, -2775808, -13421773};
    private static final int[] spriteFrames;
    private static final int[] spriteOffsets;
    private static final int[] spriteSizes;

    static
    {
        String[] keyLabels = {"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        spriteFrames = new int[]{61, 37, 0, 2, 68, 65, 3, 1, 82, 111, 5, 0, 80, 106, 1, 2};
        spriteOffsets = new int[]{-13, 15, -14, 35, -12, 47, -16, 4, -12, 20, -4, 38, -12, 43, -13, 26, -12, 8};
        spriteSizes = new int[]{15, 26, 0, 26, 29, 39, 49, 2, 83, 52, 12, 68, 1, 22, 119};
    }

    /**
     * Reads a whole resource into memory one byte at a time until read() returns -1. The path is
     * resolved through the String class, so a leading "/" names a path from the root of the JAR.
     * Any exception is passed to App.handleException and the method then returns null, so callers
     * must expect null on failure.
     */
    public static final byte[] readResource(String arg0)
    {
        byte[] arrayOfByte = null;
        try
        {
            Object localObject = "".getClass();
            InputStream localInputStream = ((Class) localObject).getResourceAsStream(arg0);

            ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();

            for (int i = localInputStream.read();; i = localInputStream.read())
            {
                if (i < 0) {
                    break;
                }
                localByteArrayOutputStream.write(i);
            }
            // The array is taken only after end of stream, so a partial read never reaches the
            // caller.
            arrayOfByte = localByteArrayOutputStream.toByteArray();
            localInputStream.close();
            localByteArrayOutputStream.close();
        }
        catch (Exception localException)
        {
            App.handleException(localException, 1);
        }
        return arrayOfByte;
    }

    /**
     * Order matters here. Full-screen mode is set first so that getWidth() and getHeight() return
     * the full-screen size. The back buffer is then sized from those values and must exist before
     * redraw() draws into it.
     */
    public GameCanvas(MIDlet dlet)
    {
        setFullScreenMode(true);
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = getWidth();
        bounds[3] = getHeight();
        // Until loadSettings runs, the bottom bar sits at the very bottom, leaving no reserved
        // strip.
        bottomBarY = bounds[3];
        redrawFlags |= 1;
        backBuffer = Image.createImage(bounds[2], bounds[3]);
        painter.graphics = backBuffer.getGraphics();
        redraw();
        moreGames = new MoreGamesPanel(bounds[2], bounds[3])
        {
            // Image names are compared case-insensitively. The three known names map to images 24,
            // 25 and 26, and any other name gets image 27. If loading throws, the panel receives
            // null instead of an image.
            public final Image loadImage(String name)
            {
                try
                {
                    App.beginImageLoad();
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
                    App.endImageLoad();
                    return image;
                }
                catch (Exception e)
                {
                    return null;
                }
            }

            // Clears the whole screen area to black, not just the panel's own region.
            public final void paintBackground(Graphics graphics)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.bounds[2], GameCanvas.bounds[3]);
            }
        };
        TextEngine.init(App.midlet);
        TextEngine.loadHeader(readResource("/hdr"));
        moreGames.load(readResource("/moregames"));
        TextEngine.setMode(1);
        App.beginImageLoad();
        iconImage = App.loadImage(6);
        startupImage = App.loadImage(9);
        App.endImageLoad();
        // The font is built from iconImage, so iconImage must be loaded above before this line
        // runs.
        font = TextEngine.createFont(iconImage, readResource("/Font.rff"));
        // every font slot starts out with the same font
        for (int i = 0; i < 5; i++) {
            fonts[i] = font;
        }
        moreGames.fonts = fonts;
    }

    /**
     * Each call starts a new thread on this canvas. stop() joins only the most recent one.
     */
    public final void start()
    {
        currentThread = new Thread(this);
        currentThread.start();
    }

    /**
     * start() must have run first, otherwise currentThread is null. isRunning is cleared before
     * join(), so the call blocks until that thread has ended.
     */
    public final void stop()
    {
        isRunning = false;
        try
        {
            currentThread.join();
        }
        catch (InterruptedException localInterruptedException)
        {
            App.handleException(localInterruptedException, -1);
        }
    }

    /**
     * Resets game state and lays out the screen regions from the canvas size and the JAD
     * properties. It returns false only when PageHistory.init() fails; in that case the layout is
     * left half done. A non-numeric numeric property throws NumberFormatException from here.
     */
    public static final boolean loadSettings()
    {
        bobTable = App.bobTable;
        dataBuffer = App.dataBuffer;
        keyData = App.keyData;
        rewardIds = App.rewardIds;
        deferredRepaint = false;
        frameCounter2 = 0;
        isPaused = false;
        mainRow = -1;
        highScore = 0;
        activeDialog = null;
        ballX = 0;
        bestRank = 0;
        curRank = 0;
        flashStyle = -1;
        actionLocked = false;
        dialogIndex = 0;
        inputFlags = 0;
        menuSel = 0;
        gridTop = 0;
        fadeStep = 0;
        focusZ = 36;
        cameraZ = 36;
        int k = 0;
        int m = 0;
        menuBounds[2] = 0;
        menuBounds[3] = 0;
        // The view size override is taken only when both App-ViewWidth and App-ViewHeight are
        // non-empty. Otherwise k and m stay 0 and the override below is skipped.
        L1:
        {
            String str = ((MIDlet) App.midlet).getAppProperty("App-ViewWidth");
            String str2 = ((MIDlet) App.midlet).getAppProperty("App-ViewHeight");
            while ((str != null) && (str.length() != 0))
            {
                if ((str2 == null) || (str2.length() == 0)) {
                    break L1;
                }
                k = Integer.parseInt(str);
                m = Integer.parseInt(str2);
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
        // 176: bonusCol = 173/7 = 24, itemSpacing = 166/7 = 23, marginX = 23, marginY = 21,
        // bonusDepth = 22, cellH = 25.
        bonusCol = (bounds[2] - 3) / 7;
        itemSpacing = (bounds[2] - 10) / 7;
        bonusRow = bonusCol;
        mainCol = itemSpacing;
        marginX = (bounds[2] - 9) / 7;
        marginY = (bounds[2] - 25) / 7;
        bonusDepth = (bounds[2] - 16) / 7;
        cellH = bounds[2] / 7;
        if (!PageHistory.init()) {
            return false;
        }
        // 60 pixels are kept out of the drawable height. The draw area begins 20 pixels below the
        // menu top.
        int i9 = menuBounds[3] - 40 - 20;

        // tall screens keep a 32 pixel bar at the bottom
        if (bounds[3] < 160) {
            bottomBarY = bounds[3];
        } else {
            inputEnabled2 = true;
            bottomBarY = bounds[3] - 32;
            if (bounds[3] - menuBounds[3] < 32)
            {
                i9 -= 32 - (bounds[3] - menuBounds[3]);
            }
        }
        // Clearing the low bit keeps the draw height even, so halving it for centring stays exact.
        i9 &= ~1;
        menuBounds[3] = (i9 + 40 + 20);

        // menuBounds[2] equals bounds[2] here, so this always comes out as 0.
        menuBounds[0] = ((bounds[2] - menuBounds[2]) / 2);
        // With a bottom bar, the menu is centred in the space above the bar instead of the full
        // height. In the 208 example, menuBounds[3] = 176 and menuBounds[1] = (176 - 176) / 2 = 0.
        if (inputEnabled2) {
            menuBounds[1] = ((bottomBarY - menuBounds[3]) / 2);
        } else {
            menuBounds[1] = ((bounds[3] - menuBounds[3]) / 2);
        }
        centerX = (menuBounds[2] / 2);
        centerY = (menuBounds[3] / 2);

        drawBounds[0] = menuBounds[0];
        drawBounds[1] = (menuBounds[1] + 20);
        drawBounds[2] = menuBounds[2];
        drawBounds[3] = i9;
        if ((k != 0) && (m != 0))
        {
            // Subtraction binds tighter than >>, so this shifts by half the size difference. The
            // requested view is centred inside the computed area; a larger request gives a
            // negative shift.
            drawBounds[0] += (drawBounds[2] - k >> 1);
            drawBounds[1] += (drawBounds[3] - m >> 1);
            drawBounds[2] = k;
            drawBounds[3] = m;
        }
        bounds2[0] = bounds[0];
        bounds2[1] = menuBounds[1];
        bounds2[2] = bounds[2];
        bounds2[3] = menuBounds[3];

        fadeBounds[0] = bounds[0];
        fadeBounds[1] = bounds[1];
        fadeBounds[2] = bounds[2];
        // The fade area always leaves out the bottom 32 pixels, even on screens under 160 pixels
        // tall, where no bar is reserved.
        fadeBounds[3] = (bounds[3] - 32);

        gapSize = 4;

        barRect[0] = 0;
        barRect[1] = gapSize;
        // The bar rectangle is relative to drawBounds and is inset by gapSize at the top and
        // bottom.
        barRect[2] = drawBounds[2];
        barRect[3] = (drawBounds[3] - gapSize * 2);
        // When the menu ends exactly one pixel above the bar, the bar is moved up by one.
        if (menuBounds[1] + menuBounds[3] == bottomBarY - 1) {
            bottomBarY -= 1;
        }
        int framesCnt;
        String str;
        // The frame count is clamped to 2..64 and defaults to 4 when the property is missing or
        // empty.
        if ((str = ((MIDlet) App.midlet).getAppProperty("App-Frames")) != null && str.length() != 0)
        {
            framesCnt = Integer.parseInt(str);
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
        setTileSize(framesCnt);
        String str2;
        // The startup map defaults to 1 when the property is missing or empty.
        if ((str2 = ((MIDlet) App.midlet).getAppProperty("App-StartupMap")) == null) {
            startupMap = 1;
        } else if (str2.length() == 0) {
            startupMap = 1;
        } else {
            startupMap = Integer.parseInt(str2);
        }
        if ((str2 = ((MIDlet) App.midlet).getAppProperty("App-SkipIntro")) == null) {
            skipIntro = false;
        } else if (str2.length() == 0) {
            skipIntro = false;
        } else {
            skipIntro = Integer.parseInt(str2) != 0;
        }
        // A "loadmap" system property of the form "m_0" followed by a number jumps straight to
        // that map and skips the intro. The value "m_test" jumps to map 10 instead. The system
        // property overrides the JAD values read above.
        if ((str2 = System.getProperty("loadmap")) != null && str2.length() != 0 && str2.startsWith("m_0"))
        {
            str2 = str2.substring(3);
            skipIntro = true;
            startupMap = Integer.parseInt(str2);
        }
        else if ((str2 != null) && (str2.startsWith("m_test")))
        {
            skipIntro = true;
            startupMap = 10;
        }
        String tellAFriend;
        if ((tellAFriend = ((MIDlet) App.midlet).getAppProperty("App-TellAFriend")) != null && tellAFriend.length() != 0)
        {
            Integer.parseInt(tellAFriend);
        }
        App.beginImageLoad();
        buttonImage = App.loadImage(3);
        backdropImage = App.loadImage(4);
        PageHistory.statusImage = App.loadImage(11);
        PageHistory.alertIcon = App.loadImage(12);
        PageHistory.hintImage = App.loadImage(16);
        iconImage2 = App.loadImage(18);
        barImage = App.loadImage(28);
        PageHistory.spareImage = App.loadImage(31);
        backImage = App.loadImage(37);
        App.endImageLoad();

        levelHint = 2;
        dragDir = 0;
        return true;
    }

    /**
     * Rebuilds the frame in the back buffer, then forces it onto the screen. serviceRepaints()
     * blocks until paint() has run, so the caller sees the new frame on return.
     */
    public final void redraw()
    {
        painter.reset();
        // A fresh Graphics is taken so that clip or translate changes left by an earlier frame do
        // not carry over.
        painter.graphics = backBuffer.getGraphics();
        renderFrame(painter);
        repaint();
        serviceRepaints();
    }

    /**
     * Only copies the back buffer to the screen; all drawing happens in redraw().
     */
    public final void paint(Graphics graphics)
    {
        graphics.drawImage(backBuffer, 0, 0, 0);
    }
}
