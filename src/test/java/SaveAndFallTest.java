import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Level 2 from its start, by keys: a game saved from the game menu loads back to its place; then
// the player, at low health, fights a foe and falls.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveAndFallTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Host.start("m_02");
        try
        {
            // no saved game of an earlier run
            RecordStore.deleteRecordStore("save");
        }
        catch (Exception e)
        {
        }
        Host.play();
    }

    @Test
    public void step1ASavedGameLoadsBackToItsPlace() throws Exception
    {
        Host.keys(Host.UP, 2);
        assertEquals(6, Host.tileX());
        Host.key(Host.SOFT_LEFT);
        Host.keys(Host.DOWN, 4);
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        assertEquals("saved, back in play", 3, GameCanvas.gameMode);
        Host.keys(Host.UP, 2);
        Host.key(Host.RIGHT);
        assertEquals(8, Host.tileX());
        Host.key(Host.SOFT_LEFT);
        Host.keys(Host.DOWN, 5);
        Host.key(Host.FIRE);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.closeMessages();
        assertEquals(2, GameCanvas.curRank);
        assertEquals("the saved place", 6, Host.tileX());
        assertEquals(5, Host.tileY());
        assertEquals("facing east again", 0, GameCanvas.cameraHeading & 1023);
    }

    @Test
    public void step2ThePlayerFallsAndTheGameIsOver() throws Exception
    {
        Level.hero.stats.v[0] = 3;
        Host.keys(Host.UP, 6);
        Host.key(Host.RIGHT);
        Host.keys(Host.UP, 2);
        Host.key(Host.LEFT);
        for (int i = 0; i < 8 && !World.gameOver; i++)
        {
            Host.key(Host.FIRE);
        }
        assertTrue("the foe's blow ends the game", World.gameOver);
        assertTrue("the fall", Host.waitMode(13, 2000));
        assertTrue(Host.waitMode(1, 4000));
        Thread.sleep(500);
        assertEquals("the game-over menu", 50, Dialog.type);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals("the title menu", 3, Dialog.type);
    }
}
