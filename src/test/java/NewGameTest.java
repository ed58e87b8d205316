/*
 * Goes through the title, the intro and the stage screen to level 1, waiting on gameMode or
 * Dialog.type with the Host helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// New game from the title menu, by keys: the intro story, the stage screen, then level 1.
public class NewGameTest
{
    @Test
    public void theIntroStoryThenTheStageScreenThenLevel1() throws Exception
    {
        Host.start(null);
        Host.waitMode(1, 8000);
        Thread.sleep(500);
        Host.key(Host.FIRE);
        assertEquals("the main menu", 3, Dialog.type);
        Host.key(Host.FIRE);
        assertTrue("the intro story", Host.waitMode(2, 3000));
        Host.key(Host.FIRE);
        assertEquals("not skipped the first time", 2, GameCanvas.gameMode);
        // The 40-second wait gives the story time to run to its end without further keys.
        assertTrue("the stage screen", Host.waitMode(21, 40000));
        assertEquals(1, GameCanvas.currentLevel);
        Host.play();
        assertEquals(3, GameCanvas.gameMode);
        assertEquals(301, Map.nameId);
        // Host.tileX divides focusX by 64, so (3, 4) is level 1's start tile.
        assertEquals(3, Host.tileX());
        assertEquals(4, Host.tileY());
    }
}
