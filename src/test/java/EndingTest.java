import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The ending, by keys: level 2's way out leads to the closing story, and a key after it to the
// title menu.
public class EndingTest
{
    // Steps on; where a foe or a message stands in the way, strikes it or closes it.
    private static void walk(int steps) throws Exception
    {
        // At most 40 tries, so a path that stays blocked ends the loop instead of hanging the
        // test.
        for (int i = 0; i < 40 && steps > 0; i++)
        {
            int x = Host.tileX(), y = Host.tileY();
            Host.key(Host.UP);
            // An unchanged tile means something blocked the step; FIRE strikes it or closes it.
            if (Host.tileX() != x || Host.tileY() != y)
            {
                steps--;
            }
            else
            {
                Host.key(Host.FIRE);
            }
        }
    }

    @Test
    public void theLastWayOutLeadsToTheClosingStoryAndTheTitle() throws Exception
    {
        Host.start("m_02");
        Host.play();
        walk(7);
        Host.key(Host.RIGHT);
        walk(2);
        Host.key(Host.LEFT);
        walk(17);
        Host.key(Host.FIRE);
        assertTrue("the closing story", Host.waitMode(15, 8000));
        Host.key(Host.FIRE);
        assertEquals("no key cuts it short", 15, GameCanvas.gameMode);
        // Up to 60 presses, each waiting up to 600 ms for the title menu, mode 1.
        for (int i = 0; i < 60 && GameCanvas.gameMode == 15; i++)
        {
            Host.key(Host.FIRE);
            Host.waitMode(1, 600);
        }
        assertEquals("the title menu once it has run", 1, GameCanvas.gameMode);
        assertEquals(3, Dialog.type);
    }
}
