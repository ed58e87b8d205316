import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClockTest
{
    // One frame's clock work, as GameCanvas.run() does it.
    private static void frame()
    {
        App.prevFrameStart = App.frameStart;
        App.frameStart = App.now();
        App.gameTime += App.frameStart - App.prevFrameStart;
    }

    @Test
    public void pausedTimeDoesNotCount() throws Exception
    {
        App.initDevice();
        Thread.sleep(50);
        frame();
        App.pauseClock();
        int pausedAt = App.now();
        Thread.sleep(600);
        assertEquals(pausedAt, App.now());
        App.resumeClock();
        Thread.sleep(50);
        int before = App.gameTime;
        frame();
        int step = App.gameTime - before;
        assertTrue("step " + step, step >= 50 && step < 400);
    }

    @Test
    public void idleHoldsTheLoopWhilePaused() throws Exception
    {
        App.pauseClock();
        Thread loop = new Thread()
        {
            public void run()
            {
                App.idle(5);
            }
        };
        loop.start();
        loop.join(300);
        assertTrue(loop.isAlive());
        App.resumeClock();
        loop.join(1000);
        assertFalse(loop.isAlive());
    }
}
