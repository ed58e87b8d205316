/*
 * Plays the test cave in order: step1 opens the way, starts a timed run and finishes it before its
 * clock ends. step2 then takes the exit, plays ten throw rounds and checks the total against the
 * high-score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The test cave (m_test) by keys, each test going on from the last: a timed run to its end, then
// after the exit the bonus game of ten throws.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimedRunAndBonusTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Host.start("m_test");
        Host.play();
    }

    private static void walk(int steps) throws Exception
    {
        for (int i = 0; i < steps; i++)
        {
            Host.key(Host.UP);
            // After each step, closeMessages waits up to 1.5 s for mode 3 and presses FIRE while a
            // panel blocks play, so a message never swallows the next UP.
            Host.closeMessages();
        }
    }

    @Test
    public void step1ATimedRunToItsEnd() throws Exception
    {
        Host.keys(Host.UP, 2);
        Host.key(Host.RIGHT);
        Host.key(Host.FIRE);
        Host.closeMessages();
        Host.key(Host.LEFT);
        walk(7);
        Host.key(Host.FIRE);
        Host.keys(Host.UP, 2);
        assertTrue("the run's message", Host.waitMode(8, 2000));
        Thread.sleep(300);
        Host.key(Host.FIRE);
        assertTrue("the timed run", Host.waitMode(18, 2000));
        // count(0) is read before and after three steps to see the clock go down.
        int left = World.timers.count(0);
        Host.keys(Host.UP, 3);
        assertTrue("its clock runs", World.timers.count(0) < left);
        Host.key(Host.RIGHT);
        Host.key(Host.UP);
        // RIGHT and UP reach the run's end, and isTimed turns false there.
        assertFalse("made it in time", World.isTimed());
        assertEquals(3, GameCanvas.gameMode);
    }

    @Test
    public void step2TheBonusGame() throws Exception
    {
        Host.key(Host.UP);
        assertTrue(Host.waitMode(21, 5000));
        Thread.sleep(1500);
        Host.key(Host.FIRE);
        // After the stage screen, play resumes in mode 3 with currentLevel still 1 and the throw
        // game active.
        assertTrue(Host.waitMode(3, 8000));
        assertEquals(1, GameCanvas.currentLevel);
        assertTrue("the bonus game follows a level's end", GameCanvas.throwGameActive);
        assertEquals("no map key meanwhile", -1, GameCanvas.softkeyRight);
        int total = 0;
        for (int round = 0; round < 10; round++)
        {
            // Four FIREs take a throw to stage 4, where throwScore holds that round's score. The
            // inner loop then waits up to 3 s for stage 0 before the next round.
            Host.keys(Host.FIRE, 4);
            assertEquals("the throw's grid", 4, GameCanvas.throwStage);
            total += GameCanvas.throwScore;
            for (int i = 0; i < 60 && GameCanvas.throwStage != 0; i++)
            {
                Thread.sleep(50);
            }
        }
        Host.key(Host.FIRE);
        assertFalse("over after ten rounds", GameCanvas.throwGameActive);
        // After the last round, throwScore holds the sum of all ten rounds.
        assertEquals(total, GameCanvas.throwScore);
        assertTrue(Host.waitMode(8, 2000));
        int rank = -1;
        // Names take 3 chars each, so i * 3 is the first letter of entry i. Going from 4 down to 0
        // leaves rank at the highest matching place.
        for (int i = 4; i >= 0; i--)
        {
            if (GameCanvas.highScores[i] == total && GameCanvas.highScoreNames[i * 3] == 'A')
            {
                rank = i;
            }
        }
        // An entry is expected exactly when the total is at least 145.
        assertEquals("in the high-score table when it beats its last", total >= 145, rank != -1);
        Host.closeMessages();
        // softkeyRight goes back to packId(1, 55), the value it is compared with here, once the
        // message is closed.
        assertEquals("the map key is back", Bitmap.packId((short) 1, (short) 55), GameCanvas.softkeyRight);
    }
}
