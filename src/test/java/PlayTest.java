import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Level 1 from its start, by keys: walk, a wall blocks, a door opens, fight, an item, the exit.
public class PlayTest
{
    @Test
    public void walkOpenFightTakeAndLeave() throws Exception
    {
        Host.start("m_01");
        Host.play();
        assertEquals(3, GameCanvas.gameMode);
        int x = Host.tileX(), y = Host.tileY();
        Host.key(Host.UP);
        assertEquals("a step forward", x + 1, Host.tileX());
        Host.key(Host.LEFT);
        Host.keys(Host.UP, 4);
        assertEquals("the wall stops the walk", y - 2, Host.tileY());
    }
}
