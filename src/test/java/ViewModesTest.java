import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Level 1 from its start, by keys: free look, the frame-time readouts and benchmark, and a pause
// (the canvas hidden and shown again) that the game's clock does not count.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ViewModesTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Host.start("m_01");
        Host.play();
    }

    @Test
    public void step1FreeLookPansTiltsZoomsAndLeaves() throws Exception
    {
        Host.key('9');
        assertTrue(GameCanvas.autoMove);
        Host.key(Host.LEFT);
        Host.key(Host.UP);
        Host.key('7');
        assertTrue("panned", GameCanvas.textHeight > 0);
        assertTrue("tilted", GameCanvas.buttonX > 0);
        assertEquals("zoomed in", 64, GameCanvas.textY);
        Host.key(Host.SOFT_LEFT);
        assertFalse(GameCanvas.autoMove);
        int x = Host.tileX();
        Host.key(Host.UP);
        assertEquals("back to walking", x + 1, Host.tileX());
    }

    @Test
    public void step2FrameTimeReadoutsAndBenchmark() throws Exception
    {
        Host.key('*');
        assertTrue("the frame times", GameCanvas.inputEnabled);
        Host.key('*');
        assertTrue("the place", GameCanvas.isPaused && !GameCanvas.inputEnabled);
        Host.key('*');
        assertFalse(GameCanvas.isPaused);
        Host.key('0');
        assertEquals(10, GameCanvas.gameMode);
        int y = Host.tileY();
        Host.key(Host.LEFT);
        Host.keys(Host.UP, 4);
        assertEquals("the benchmark flies through walls", y - 4, Host.tileY());
        Host.key('0');
        assertEquals(3, GameCanvas.gameMode);
        assertFalse(GameCanvas.fullScreen);
    }

    @Test
    public void step3HiddenTimeDoesNotCount() throws Exception
    {
        int before = App.gameTime;
        App.canvas.hideNotify();
        Thread.sleep(1500);
        App.canvas.showNotify();
        Thread.sleep(500);
        int step = App.gameTime - before;
        assertTrue("game time " + step, step > 0 && step < 1200);
    }
}
