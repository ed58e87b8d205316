/*
 * Checks that App.idle blocks its thread while the clock is paused and returns once it resumes.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClockTest
{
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
        // After 300 ms the thread is still held in idle.
        assertTrue(loop.isAlive());
        App.resumeClock();
        loop.join(1000);
        assertFalse(loop.isAlive());
    }
}
