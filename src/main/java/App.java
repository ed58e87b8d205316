import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The MIDlet that the host starts, and the services the game calls: clocks, loading, errors.
public final class App extends MIDlet
{
    public static App midlet;
    public static GameCanvas canvas;
    public static javax.microedition.lcdui.Display display;
    // Guards the key queue; it is the canvas, whose keyPressed locks on itself.
    public static Object inputLock = new Object();
    public static byte[] bobTable;
    public static byte[] digitActions;
    public static byte[] recipeCodes;
    public static short[] recipeNameIds;
    // Clocks in ms: frameStart and prevFrameStart are now() at the start of this and the last
    // frame; gameTime advances by their difference only while the world runs (run()).
    public static int frameStart;
    public static int prevFrameStart;
    public static int gameTime;
    private static final Object clockLock = new Object();
    private static long base = System.currentTimeMillis();
    // The wall time at which the MIDlet was paused, 0 while it runs. now() stands still meanwhile.
    private static volatile long pausedAt;
    private static final Random random = new Random();
    private boolean ready;

    public final void startApp()
    {
        if (canvas == null)
        {
            midlet = this;
            display = javax.microedition.lcdui.Display.getDisplay(this);
            loadRuntimeData();
            canvas = new GameCanvas(this);
            // From here on the key queue is guarded by the canvas; before this it is the Object
            // made at class load.
            inputLock = canvas;
            ready = GameCanvas.loadSettings();
            display.setCurrent(canvas);
            canvas.start();
        }
        else if (pausedAt != 0)
        {
            GameCanvas.resumeGame();
            // The clock is resumed last; that also wakes a loop waiting in idle().
            resumeClock();
        }
    }

    public final void pauseApp()
    {
        pauseClock();
        SoundManager.pause();
    }

    public final void destroyApp(boolean unconditional)
    {
        GameCanvas.isRunning = false;
        Display.reset();
        // a loop held in idle() wakes up and ends
        resumeClock();
    }

    public final boolean isReady()
    {
        return ready;
    }

    public final void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    // The wall clock in ms since the start, less the time spent paused.
    public static final int now()
    {
        synchronized (clockLock)
        {
            // While paused this returns pausedAt - base, so time stands still. The int wraps after
            // about 24.8 days of running time.
            return (int) ((pausedAt != 0 ? pausedAt : System.currentTimeMillis()) - base);
        }
    }

    public static final void pauseClock()
    {
        synchronized (clockLock)
        {
            // A second pause keeps the first time, so the whole pause is taken off.
            if (pausedAt == 0)
            {
                pausedAt = System.currentTimeMillis();
            }
        }
    }

    public static final void resumeClock()
    {
        synchronized (clockLock)
        {
            if (pausedAt != 0)
            {
                // base moves on by the length of the pause, e.g. after 5000 ms paused now() goes
                // on from the value it stood at.
                base += System.currentTimeMillis() - pausedAt;
                pausedAt = 0;
            }
            // Notifies even when not paused, so destroyApp also wakes a waiting loop.
            clockLock.notifyAll();
        }
    }

    // The frame loop's rest point: while the MIDlet is paused it waits here, checking every ms.
    public static final void idle(int ms)
    {
        synchronized (clockLock)
        {
            // Returns at once while running; ms only spaces the checks during a pause. The loop
            // also covers timeouts and interrupts, after which it checks again.
            while (pausedAt != 0)
            {
                try
                {
                    clockLock.wait(ms);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    // The clocks start with the loop.
    public static final void initDevice()
    {
        prevFrameStart = frameStart = now();
    }

    // Lets the host's threads run during long loads.
    public static final void keepAlive()
    {
        Thread.yield();
    }

    public static final Image loadImage(int id)
    {
        try
        {
            // The resource is "/<id>.png". On failure the id is reported as the error code and
            // null comes back.
            return Image.createImage("/" + id + ".png");
        }
        catch (IOException e)
        {
            report(e, id);
            return null;
        }
    }

    // Images are loaded or dropped between beginLoad and endLoad; memory is reclaimed around them.
    public static final void beginLoad()
    {
        System.gc();
    }

    public static final void endLoad()
    {
        System.gc();
    }

    // /runtime.txt: one "name: n n n" line each for bobTable, digitActions, recipeCodes, recipeNameIds.
    public static final void loadRuntimeData()
    {
        // The bytes are decoded with the platform's default encoding.
        String text = new String(GameCanvas.readResource("/runtime.txt"));
        int[][] rows = new int[4][];
        for (int r = 0, at = 0; r < 4; r++)
        {
            // All four lines must end in '\n', the last one too; otherwise end is -1 and substring
            // throws.
            int end = text.indexOf('\n', at);
            rows[r] = numbers(text.substring(text.indexOf(':', at) + 1, end).trim());
            at = end + 1;
        }
        bobTable = bytes(rows[0]);
        digitActions = bytes(rows[1]);
        recipeCodes = bytes(rows[2]);
        recipeNameIds = new short[rows[3].length];
        for (int i = 0; i < recipeNameIds.length; i++)
        {
            recipeNameIds[i] = (short) rows[3][i];
        }
    }

    private static byte[] bytes(int[] row)
    {
        byte[] b = new byte[row.length];
        for (int i = 0; i < b.length; i++)
        {
            // Values are narrowed to byte, so 128..255 come out negative.
            b[i] = (byte) row[i];
        }
        return b;
    }

    private static int[] numbers(String line)
    {
        // The line length is an upper bound, since each number takes at least one char.
        int[] values = new int[line.length()];
        int count = 0;
        for (int i = 0, j; i < line.length(); i = j + 1)
        {
            j = line.indexOf(' ', i);
            if (j < 0)
            {
                j = line.length();
            }
            // Runs of spaces give empty pieces, which are skipped. A piece that is not a number
            // throws NumberFormatException.
            if (j > i)
            {
                values[count++] = Integer.parseInt(line.substring(i, j));
            }
        }
        int[] row = new int[count];
        System.arraycopy(values, 0, row, 0, count);
        return row;
    }

    public static final void freeRuntimeData()
    {
        bobTable = null;
        digitActions = null;
        recipeCodes = null;
        recipeNameIds = null;
    }

    public static final void unloadMedia()
    {
        Display.reset();
    }

    public static final void log(String message)
    {
        System.out.println(message);
    }

    // Logs an error; code says where it happened. e may be null.
    public static final void report(Exception e, int code)
    {
        log("error " + code + (e == null ? "" : ": " + e));
        if (e != null)
        {
            e.printStackTrace();
        }
    }

    // An error the game cannot go on from: it is reported and the frame loop ends.
    public static final void fail(int code)
    {
        report(null, code);
        GameCanvas.isRunning = false;
    }

    public static final int freeMemory()
    {
        return (int) Runtime.getRuntime().freeMemory();
    }

    // A random int from 0 to 2^31 - 1.
    public static final int nextRandom()
    {
        // The shift drops the sign bit, so the result is never negative.
        return random.nextInt() >>> 1;
    }
}
