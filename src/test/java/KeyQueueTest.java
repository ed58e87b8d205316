import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Keys wait in a queue of four; a turn key pressed while the view still turns stays queued.
public class KeyQueueTest
{
    @Test
    public void fourKeysAreKeptAndEachWaitsForTheTurnBefore() throws Exception
    {
        Host.start("m_01");
        Host.play();
        int heading = GameCanvas.cameraHeading;
        // the frame loop takes no key while the canvas is held
        synchronized (App.canvas)
        {
            // Five presses into a queue of four: the fifth is dropped, so only four quarter turns
            // follow.
            for (int i = 0; i < 5; i++)
            {
                App.canvas.keyPressed(Host.LEFT);
            }
            assertEquals(4, GameCanvas.keyQueueSize);
        }
        // Up to 100 × 50 ms = 5 s for the queue to empty and the view to stop turning.
        for (int i = 0; i < 100 && (GameCanvas.keyQueueSize > 0 || GameCanvas.cameraAngle != GameCanvas.cameraHeading); i++)
        {
            Thread.sleep(50);
        }
        // A quarter turn is 256, so four are 1024.
        assertEquals("four quarter turns", heading + 1024, GameCanvas.cameraHeading);
    }
}
