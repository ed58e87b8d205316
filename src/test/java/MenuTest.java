import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The menus from the start, by keys and by touch, each test going on from where the last one
// stopped: the title's text, help and credits, a tapped row, More Games, quit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    /**
     * One emulator for the whole class; the steps run by name and go on from each other's state.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        Host.start(null);
        Host.waitMode(1, 8000);
        // A further 500 ms for the title menu to settle before the first key.
        Thread.sleep(500);
    }

    static void tap(int x, int y) throws Exception
    {
        App.canvas.pointerPressed(x, y);
        App.canvas.pointerReleased(x, y);
        Thread.sleep(400);
    }

    // listTop is the first drawn row's y plus 8.
    static void tapRow(int row) throws Exception
    {
        // The middle of the screen and of the row, counted from the first drawn row, so a scrolled
        // list is hit too. With listTop 100, rowHeight 20 and firstRow 0, row 4 is y 182.
        tap(GameCanvas.bounds[2] / 2, Dialog.listTop - 8 + (row - Dialog.firstRow) * Dialog.rowHeight + Dialog.rowHeight / 2);
    }

    // Each letter of the title's row is a glyph of the font: white pixels in its cell, not a block.
    @Test
    public void step1TheTitleRowIsWrittenInTheFont() throws Exception
    {
        assertEquals(20, Dialog.type);
        Bitmap text = Bitmap.create();
        Bitmap.appendText(Dialog.items[0].group, Dialog.items[0].id, text);
        int w = GameCanvas.bounds[2];
        int[] px = new int[w * 12];
        // the frame loop halts after the frame it is drawing
        App.pauseClock();
        Thread.sleep(300);
        App.canvas.backBuffer.getRGB(px, 0, w, 0, Dialog.listTop - 4, w, 12);
        App.resumeClock();
        // Letters are 7 px wide and centred: 10 letters on a 240-wide screen start at x 85.
        int x0 = w / 2 - text.length * 7 / 2;
        for (int i = 0; i < text.length; i++)
        {
            int white = 0;
            for (int y = 0; y < 12; y++)
            {
                for (int x = x0 + i * 7; x < x0 + i * 7 + 7; x++)
                {
                    white += (px[y * w + x] & 0xffffff) == 0xffffff ? 1 : 0;
                }
            }
            // A 7 × 12 cell holds 84 pixels: more than 2 white rules out a blank, fewer than 42
            // rules out a filled block.
            assertTrue("letter " + i + ": " + white, white > 2 && white < 42);
        }
    }

    @Test
    public void step2HelpPagesAndCreditsLeadBackToTheMenu() throws Exception
    {
        Host.key(Host.FIRE);
        assertEquals("the main menu", 3, Dialog.type);
        // Help is entry 5; the menu keeps that selection when help closes.
        Host.keys(Host.DOWN, 5);
        Host.key(Host.FIRE);
        assertEquals("help", 9, GameCanvas.gameMode);
        int pages = 0;
        // At most five presses, so a help that never closes cannot hang the test.
        for (; pages < 5 && GameCanvas.gameMode == 9; pages++)
        {
            Host.key(Host.FIRE);
        }
        assertTrue("more than one page", pages > 1);
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(3, Dialog.type);
        assertEquals(5, Dialog.selected);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals("credits", 14, GameCanvas.gameMode);
        Host.key(Host.FIRE);
        assertTrue(Host.waitMode(1, 2000));
        assertEquals(6, Dialog.selected);
    }

    @Test
    public void step3ATapSelectsARowAndTheNextTapChoosesIt() throws Exception
    {
        tapRow(4);
        assertEquals(4, Dialog.selected);
        assertEquals(3, Dialog.type);
        tapRow(4);
        assertEquals("options", 24, Dialog.type);
        boolean sound = Options.soundEnabled();
        tapRow(0);
        assertEquals("sound switched", !sound, Options.soundEnabled());
        // the left soft key on the bar goes back
        tap(10, GameCanvas.bottomBarY + 10);
        assertEquals(3, Dialog.type);
        assertEquals(4, Dialog.selected);
    }

    // More Games leaves by the game's mode-22 keys and opens the main menu afresh.
    @Test
    public void step4MoreGamesOpensItsPanelAndBackLeavesIt() throws Exception
    {
        Host.keys(Host.DOWN, 3);
        Host.key(Host.FIRE);
        assertEquals("More Games", 22, GameCanvas.gameMode);
        Host.key(Host.SOFT_LEFT);
        assertTrue(Host.waitMode(1, 2000));
        assertEquals(3, Dialog.type);
        // After More Games the main menu opens afresh, with its selection at 0.
        assertEquals(0, Dialog.selected);
    }

    @Test
    public void step5QuitEndsTheMidlet() throws Exception
    {
        Host.key(Host.UP);
        // The menu has ten entries, 0 to 9, and wraps both ways.
        assertEquals("round the top to the last entry", 9, Dialog.selected);
        Host.key(Host.DOWN);
        assertEquals("and round the bottom", 0, Dialog.selected);
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        assertEquals(54, Dialog.type);
        Host.key(Host.FIRE);
        assertFalse(GameCanvas.isRunning);
        // An unchanged frameStart across 300 ms shows that no frame began.
        int t = App.frameStart;
        Thread.sleep(300);
        assertEquals("no more frames", t, App.frameStart);
    }
}
