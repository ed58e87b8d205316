/*
 * Starts the emulator with no map and checks two things: App.frameStart grows within 1.5 s, and
 * the back buffer holds a varied image.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Starts the game as the host does (MicroEmulator, headless) and sees the frame loop run and paint.
public class StartTest
{
    @Test
    public void frameLoopRunsAndPaints() throws Exception
    {
        Host.start(null);
        assertNotNull(App.canvas);
        int first = App.frameStart;
        Thread.sleep(1500);
        assertTrue("the frame loop runs", App.frameStart > first);
        int[] row = new int[App.canvas.backBuffer.getWidth()];
        int colours = 0;
        int last = 0;
        // Every eighth row is sampled. colours counts each change of pixel value, with last
        // carried on from one row to the next, so a single flat colour would count at most 1, and
        // more than 20 means something was drawn.
        for (int y = 0; y < App.canvas.backBuffer.getHeight(); y += 8)
        {
            App.canvas.backBuffer.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int x = 0; x < row.length; x++)
            {
                if (row[x] != last)
                {
                    colours++;
                    last = row[x];
                }
            }
        }
        assertTrue("the first screen is painted", colours > 20);
    }
}
