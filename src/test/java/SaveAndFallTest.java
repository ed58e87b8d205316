/*
 * Plays the test cave in two ordered steps: a save and a load through the game menu, then repeated
 * burns until the game ends. bar() reads the bottom 40 rows of the back buffer, so a change in
 * health can be seen as changed pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The test cave (m_test) from its start, by keys: a game saved from the game menu loads back to
// its place; then the player steps on the burning floor again and again until the fall.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveAndFallTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // Deleting the "save" store before play means a load can only find the save that step1
        // makes. If no store exists, deleteRecordStore throws, and the empty catch lets that pass.
        Host.start("m_test");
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

    // the soft-key bar's row with the gold and health boxes, as drawn
    private static int[] bar()
    {
        int w = App.canvas.backBuffer.getWidth();
        int[] px = new int[w * 40];
        // bounds2[3] is taken as the bottom edge, so the rows read are bounds2[3] - 40 up to
        // bounds2[3] - 1, across the full width.
        App.canvas.backBuffer.getRGB(px, 0, w, 0, GameCanvas.bounds2[3] - 40, w, 40);
        return px;
    }

    @Test
    public void step1ASavedGameLoadsBackToItsPlace() throws Exception
    {
        Host.key(Host.RIGHT);
        Host.key(Host.UP);
        assertEquals(6, Host.tileY());
        // SOFT_LEFT opens the game menu, four DOWNs reach the save entry, and the two FIREs choose
        // it and then confirm.
        Host.key(Host.SOFT_LEFT);
        Host.keys(Host.DOWN, 4);
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        assertEquals("saved, back in play", 3, GameCanvas.gameMode);
        // Moving to tileY 7 after the save lets a load that returns the hero to 6 be told apart.
        Host.key(Host.UP);
        Host.key(Host.RIGHT);
        assertEquals(7, Host.tileY());
        Host.key(Host.SOFT_LEFT);
        // Five DOWNs reach the row below the save entry. The asserts below show that this row,
        // confirmed by DOWN and FIRE, loads the game.
        Host.keys(Host.DOWN, 5);
        Host.key(Host.FIRE);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.closeMessages();
        assertEquals(10, GameCanvas.currentLevel);
        assertEquals("the saved place", 3, Host.tileX());
        assertEquals(6, Host.tileY());
        // Headings run 1024 to a turn, so & 1023 drops whole turns, and 768 is three quarters of a
        // turn.
        assertEquals("facing south again", 768, GameCanvas.cameraHeading & 1023);
    }

    @Test
    public void step2TheBurningFloorHurtsUntilThePlayerFalls() throws Exception
    {
        Host.key(Host.UP);
        Host.key(Host.RIGHT);
        Host.key(Host.UP);
        Host.key(Host.LEFT);
        // Both before and shake are taken before the step, so the checks below prove the step
        // changed them.
        int[] before = bar();
        int shake = GameCanvas.shakeUntil;
        Host.key(Host.UP);
        assertEquals("on the burning floor", 8, Host.tileY());
        assertEquals(90, Level.hero.stats.v[0]);
        assertEquals("its message", 1, PageHistory.stackDepth);
        assertFalse("the health shown at once", Arrays.equals(before, bar()));
        assertTrue("shook the view", GameCanvas.shakeUntil > shake);
        // Each DOWN and UP pair steps off the floor and back on, burning again. There are at most
        // 12 pairs, about 9.6 s.
        for (int i = 0; i < 12 && !World.gameOver; i++)
        {
            Host.key(Host.DOWN);
            Host.key(Host.UP);
        }
        assertTrue("the burns end the game", World.gameOver);
        // The fall shows as mode 13, and then the menu comes up in mode 1 within 4 s.
        assertTrue("the fall", Host.waitMode(13, 2000));
        assertTrue(Host.waitMode(1, 4000));
        Thread.sleep(500);
        assertEquals("the game-over menu", 50, Dialog.type);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals("the title menu", 3, Dialog.type);
    }
}
