/*
 * Plays level 1 as one route in which each stepN starts from the tile and heading the previous
 * step left behind, so the tests only pass in name order. Places are read as tiles through
 * Host.tileX and tileY, entities through bits of Map.entityFlags, and screens through gameMode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Level 1 from its start, by keys, each test going on from where the last one stopped: walk, a
// wall blocks, a door opens, a foe is fought until it falls, the key is taken, the exit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Host.start("m_01");
        Host.play();
    }

    /**
     * Turns the filled part of a Bitmap's chars into a String for the message check.
     */
    static String text(Bitmap b)
    {
        return new String(b.chars, 0, b.length);
    }

    @Test
    public void step1WalkAndAWallBlocks() throws Exception
    {
        assertEquals(3, GameCanvas.gameMode);
        int x = Host.tileX(), y = Host.tileY();
        // One UP moves one tile, and here it raises tileX, so the start heading points along x.
        Host.key(Host.UP);
        assertEquals("a step forward", x + 1, Host.tileX());
        // LEFT turns a quarter turn. Of the four UPs after it, only two lower tileY before the
        // wall stops the walk.
        Host.key(Host.LEFT);
        Host.keys(Host.UP, 4);
        assertEquals("the wall stops the walk", y - 2, Host.tileY());
    }

    @Test
    public void step2ADoorOpens() throws Exception
    {
        Host.keys(Host.RIGHT, 2);
        Host.keys(Host.UP, 2);
        Host.key(Host.LEFT);
        Host.keys(Host.UP, 7);
        assertEquals("the shut door stops the walk", 10, Host.tileX());
        Host.key(Host.FIRE);
        // MapTest shows entity 1's flags start as 0x4200001, where bit 0x10000 is clear, so FIRE
        // at the door is what sets it.
        assertTrue("the door is open", (Map.entityFlags[1] & 0x10000) != 0);
        Host.key(Host.UP);
        assertEquals(11, Host.tileX());
    }

    @Test
    public void step3AFoeIsFoughtUntilItFalls() throws Exception
    {
        Host.key(Host.UP);
        assertTrue("the hall's message", Host.waitMode(8, 2000));
        Host.closeMessages();
        Host.keys(Host.UP, 2);
        // This presses FIRE at most 12 times, 400 ms apart, stopping as soon as entity 3 shows the
        // same bit.
        for (int i = 0; i < 12 && (Map.entityFlags[3] & 0x10000) == 0; i++)
        {
            Host.key(Host.FIRE);
        }
        assertTrue("the foe has fallen", (Map.entityFlags[3] & 0x10000) != 0);
        // counters[0] counts 1 after this single foe falls.
        assertEquals(1, World.counters[0]);
        assertTrue("it struck back", Level.hero.stats.v[0] < 100);
        assertTrue(Host.waitMode(3, 2000));
    }

    @Test
    public void step4AnItemIsTakenWithItsMessage() throws Exception
    {
        Host.keys(Host.UP, 2);
        Host.key(Host.RIGHT);
        Host.keys(Host.UP, 7);
        Host.key(Host.LEFT);
        Host.keys(Host.UP, 2);
        Host.key(Host.RIGHT);
        Host.key(Host.UP);
        // Inventory slot 1 holds the key: 0 before FIRE and 1 after.
        assertEquals(0, Level.inventory[1]);
        Host.key(Host.FIRE);
        assertEquals("the key is carried", 1, Level.inventory[1]);
        assertTrue(Host.waitMode(8, 2000));
        // The assert's message is the whole panel text, so a failure shows what was written.
        assertTrue(text(GameCanvas.screenText), text(GameCanvas.screenText).contains("Key"));
        Host.closeMessages();
    }

    @Test
    public void step5TheExitLeadsToTheNextLevel() throws Exception
    {
        Host.key(Host.RIGHT);
        Host.keys(Host.UP, 7);
        Host.key(Host.FIRE);
        // FIRE at the locked door uses up the key, returning slot 1 to 0.
        assertEquals("the locked door took the key", 0, Level.inventory[1]);
        Host.keys(Host.UP, 5);
        assertTrue("the stage screen", Host.waitMode(21, 3000));
        assertEquals(2, GameCanvas.currentLevel);
        Thread.sleep(1500);
        // After 1.5 s on the stage screen, screenState[4] has reached 1.
        assertEquals("its animation has run to the progress bar", 1, GameCanvas.screenState[4]);
        Host.play();
        assertEquals(3, GameCanvas.gameMode);
        assertEquals(302, Map.nameId);
        // Level 2 starts on tile (4, 5), and its nameId 302 follows level 1's 301.
        assertEquals("level 2's start", 4, Host.tileX());
        assertEquals(5, Host.tileY());
    }
}
