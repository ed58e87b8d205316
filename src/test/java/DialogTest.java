import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

// Menu navigation on the menu screen: move, wrap, scroll, choose, back, text pages.
public class DialogTest
{
    @Before
    public void onMenuScreen()
    {
        GameCanvas.gameMode = 1;
        Dialog.reset();
        Dialog.pageSize = 4;
    }

    @Test
    public void movesAndWrapsRoundTheEnds()
    {
        Dialog.open(3);
        assertEquals(10, Dialog.itemCount);
        assertEquals(0, Dialog.selected);
        Dialog.key(2);
        assertEquals(1, Dialog.selected);
        Dialog.key(1);
        Dialog.key(1);
        assertEquals(9, Dialog.selected);
        assertEquals(6, Dialog.firstRow);
        Dialog.key(2);
        assertEquals(0, Dialog.selected);
        assertEquals(0, Dialog.firstRow);
    }

    @Test
    public void scrollingKeepsTheSelectionInView()
    {
        Dialog.open(3);
        Dialog.scroll(1);
        assertEquals(1, Dialog.firstRow);
        assertEquals(1, Dialog.selected);
        Dialog.scroll(100);
        assertEquals(6, Dialog.firstRow);
        assertEquals(6, Dialog.selected);
        Dialog.key(3);
        assertEquals(2, Dialog.firstRow);
        assertEquals(5, Dialog.selected);
    }

    @Test
    public void choosingOpensASubmenuAndBackReturnsToTheEntry()
    {
        Dialog.open(3);
        for (int i = 0; i < 4; i++)
        {
            Dialog.key(2);
        }
        assertEquals(-1, Dialog.resultCode());
        Dialog.key(6);
        assertEquals(24, Dialog.type);
        assertEquals(1, Dialog.choiceCount());
        assertEquals(0, Dialog.selected);
        Dialog.key(5);
        assertEquals(3, Dialog.type);
        assertEquals(4, Dialog.selected);
        assertEquals(0, Dialog.choiceCount());
        Dialog.key(5);
        assertEquals(3, Dialog.type);
    }

    @Test
    public void textPagesScrollTheirLinesAndOnlyTheirLastEntryIsChosen()
    {
        Dialog.pushMenu(28, 7);
        Dialog.openMenu(56);
        Dialog.key(6);
        assertEquals(40, Dialog.type);
        assertEquals(2, Dialog.choiceCount());
        assertEquals(8, Dialog.selected);
        assertFalse(Dialog.selectable(0));
        Dialog.key(2);
        assertEquals(1, Dialog.firstRow);
        for (int i = 0; i < 10; i++)
        {
            Dialog.key(2);
        }
        assertEquals(5, Dialog.firstRow);
        assertEquals(8, Dialog.selected);
        Dialog.key(1);
        assertEquals(4, Dialog.firstRow);
        Dialog.key(6);
        assertEquals(56, Dialog.type);
        Dialog.key(5);
        assertEquals(28, Dialog.type);
        assertEquals(7, Dialog.selected);
    }
}
