// Starts the game as the README's run command does (MicroEmulator, here headless on a 240x320
// device, with game.jad) and drives it by keys, as a player would.
public final class Host
{
    /**
     * Raw key codes as the canvas receives them; digit and '*' keys are passed as their characters
     * instead.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    // map: the "loadmap" start (m_01, m_02, ...), or null for the title menu.
    static void start(String map) throws Exception
    {
        if (map != null)
        {
            // Set before the host thread starts, so the property is already there when the MIDlet
            // starts.
            System.setProperty("loadmap", map);
        }
        Thread host = new Thread()
        {
            public void run()
            {
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad", "game.jad", "App"});
            }
        };
        // A daemon thread, so the JVM can end after the tests without stopping the emulator.
        host.setDaemon(true);
        host.start();
        // past the loading pictures, to the first screen
        for (int i = 0; i < 200 && (App.canvas == null || GameCanvas.gameMode == 0); i++)
        {
            Thread.sleep(50);
        }
    }

    static void key(int code) throws Exception
    {
        App.canvas.keyPressed(code);
        // 400 ms lets the frame loop take the key and finish the step or turn it starts before the
        // next key.
        Thread.sleep(400);
    }

    static void keys(int code, int times) throws Exception
    {
        for (int i = 0; i < times; i++)
        {
            key(code);
        }
    }

    static boolean waitMode(int mode, int ms) throws Exception
    {
        // Polls every 50 ms; false once ms pass without the mode.
        for (long end = System.currentTimeMillis() + ms; GameCanvas.gameMode != mode; Thread.sleep(50))
        {
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
        }
        return true;
    }

    // From the stage screen that a "loadmap" start shows, into play.
    static void play() throws Exception
    {
        waitMode(21, 8000);
        for (int i = 0; i < 20 && GameCanvas.gameMode == 21; i++)
        {
            key(FIRE);
        }
        closeMessages();
    }

    // Closes the message panels (mode 8) that are up, until play goes on.
    static void closeMessages() throws Exception
    {
        for (int i = 0; i < 20 && !waitMode(3, 1500); i++)
        {
            key(FIRE);
        }
        Thread.sleep(300);
    }

    static int tileX()
    {
        // 64 world units per tile: focusX 224 (3 * 64 + 32) is tile 3.
        return GameCanvas.focusX >> 6;
    }

    static int tileY()
    {
        return GameCanvas.focusY >> 6;
    }
}
