/*
 * Runs level 1 from its start through several view and menu modes, in name order, with each test
 * leaving play in mode 3 for the next. Keys are sent either as Host's negative codes for the
 * arrows and soft keys, or as characters such as '9', '*' and '0'. Each check reads GameCanvas or
 * Dialog fields after the 400 ms pause that Host.key makes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Level 1 from its start, by keys: free look, the frame-time readouts and benchmark, a pause (the
// canvas hidden and shown again) that the game's clock does not count, the automap, the level
// info and the help pages of the game menu.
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
        // '9' turns on free look. In it LEFT pans, UP tilts and '7' zooms.
        Host.key('9');
        assertTrue(GameCanvas.freeLook);
        Host.key(Host.LEFT);
        Host.key(Host.UP);
        Host.key('7');
        assertTrue("panned", GameCanvas.panOffset > 0);
        assertTrue("tilted", GameCanvas.tiltOffset > 0);
        // A single '7' brings zoomLevel to 64.
        assertEquals("zoomed in", 64, GameCanvas.zoomLevel);
        Host.key(Host.SOFT_LEFT);
        assertFalse(GameCanvas.freeLook);
        int x = Host.tileX();
        // One UP moves a tile again, as it did before free look.
        Host.key(Host.UP);
        assertEquals("back to walking", x + 1, Host.tileX());
    }

    @Test
    public void step2FrameTimeReadoutsAndBenchmark() throws Exception
    {
        // Each '*' moves one state on, through frame times, then position, then neither.
        Host.key('*');
        assertTrue("the frame times", GameCanvas.showFrameTimes);
        Host.key('*');
        assertTrue("the place", GameCanvas.showPosition && !GameCanvas.showFrameTimes);
        Host.key('*');
        assertFalse(GameCanvas.showPosition);
        // '0' enters mode 10. Here the turn and four UPs lower tileY by all 4, with no wall
        // stopping any step.
        Host.key('0');
        assertEquals(10, GameCanvas.gameMode);
        int y = Host.tileY();
        Host.key(Host.LEFT);
        Host.keys(Host.UP, 4);
        assertEquals("the benchmark flies through walls", y - 4, Host.tileY());
        Host.key('0');
        assertEquals(3, GameCanvas.gameMode);
        // Leaving with a second '0' also clears noClip.
        assertFalse(GameCanvas.noClip);
    }

    @Test
    public void step3HiddenTimeDoesNotCount() throws Exception
    {
        int before = App.gameTime;
        App.canvas.hideNotify();
        Thread.sleep(1500);
        App.canvas.showNotify();
        Thread.sleep(500);
        // The hidden 1.5 s plus the shown 0.5 s make 2000 ms of sleep. The bound of 1200 lies
        // between the 500 ms shown and that 2000, so only the shown time may have counted.
        int step = App.gameTime - before;
        assertTrue("game time " + step, step > 0 && step < 1200);
    }

    @Test
    public void step4TheAutomapOpensByItsKeyAndFromTheGameMenu() throws Exception
    {
        // SOFT_RIGHT opens the automap, mode 6, and a second press returns to play.
        Host.key(Host.SOFT_RIGHT);
        assertEquals("the automap", 6, GameCanvas.gameMode);
        Host.key(Host.SOFT_RIGHT);
        assertEquals("back to play", 3, GameCanvas.gameMode);
        Host.key(Host.SOFT_LEFT);
        assertEquals("the game menu", 28, Dialog.type);
        // The entry two rows down in the game menu opens the same automap, and SOFT_RIGHT still
        // closes it.
        Host.keys(Host.DOWN, 2);
        Host.key(Host.FIRE);
        assertEquals(6, GameCanvas.gameMode);
        Host.key(Host.SOFT_RIGHT);
        assertEquals(3, GameCanvas.gameMode);
    }

    @Test
    public void step5LevelInfoClosesToTheStatusMenu() throws Exception
    {
        // One DOWN selects the status row. FIRE there opens mode 12, and SOFT_RIGHT from it
        // returns to the status menu in mode 1.
        Host.key(Host.SOFT_LEFT);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals("status", 70, Dialog.type);
        Host.key(Host.FIRE);
        assertEquals("the level info", 12, GameCanvas.gameMode);
        Host.key(Host.SOFT_RIGHT);
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(70, Dialog.type);
        Host.key(Host.SOFT_LEFT);
        assertEquals(28, Dialog.type);
        // Back in the game menu, the selection is still row 1, the status row.
        assertEquals(1, Dialog.selected);
        Host.key(Host.SOFT_LEFT);
        assertEquals(3, GameCanvas.gameMode);
    }

    // The text pages fit the screen, so their lines stay put (DialogTest scrolls a longer one).
    @Test
    public void step6HelpTextPagesOnlyChooseTheirLastEntry() throws Exception
    {
        Host.key(Host.SOFT_LEFT);
        // From the top, three UPs reach the help row, which the check at the end shows is row 7.
        Host.keys(Host.UP, 3);
        Host.key(Host.FIRE);
        assertEquals("help", 56, Dialog.type);
        Host.key(Host.FIRE);
        assertEquals("how to play", 40, Dialog.type);
        // The page has 2 choices. Selection starts on row 8, and row 0 cannot be selected, so DOWN
        // then UP stays on 8.
        assertEquals(2, Dialog.choiceCount());
        assertEquals(8, Dialog.selected);
        assertFalse(Dialog.selectable(0));
        Host.key(Host.DOWN);
        Host.key(Host.UP);
        assertEquals(8, Dialog.selected);
        // FIRE on row 8 returns to help, type 56, and SOFT_LEFT then returns to the game menu with
        // row 7 still selected.
        Host.key(Host.FIRE);
        assertEquals(56, Dialog.type);
        Host.key(Host.SOFT_LEFT);
        assertEquals(28, Dialog.type);
        assertEquals(7, Dialog.selected);
    }
}
