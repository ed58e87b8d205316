import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

// Menus longer than their page, which the game's menus on its 240x320 screen never are: the rows
// in view follow the selection, and text pages scroll their lines.
public class DialogTest
{
    @Before
    public void aPageOfFourRows()
    {
        // With four rows to a page the ten-row menu below has to scroll.
        Dialog.pageSize = 4;
    }

    @Test
    public void theRowsInViewFollowTheSelectionAndThePage()
    {
        Dialog.load(3, 0);
        // Up from the top wraps to the last row, 9, and the view shifts to start at 6 to show it.
        Dialog.key(1);
        assertEquals(9, Dialog.selected);
        assertEquals(6, Dialog.firstRow);
        Dialog.key(2);
        assertEquals(0, Dialog.selected);
        assertEquals(0, Dialog.firstRow);
        // right and left turn a page; the selection comes along into view
        Dialog.key(4);
        assertEquals(4, Dialog.firstRow);
        assertEquals(4, Dialog.selected);
        Dialog.key(4);
        assertEquals(6, Dialog.firstRow);
        assertEquals(6, Dialog.selected);
        // Paging back four rows from 6 gives 2, and the selection is pulled to 5, the last row in
        // view.
        Dialog.key(3);
        assertEquals(2, Dialog.firstRow);
        assertEquals(5, Dialog.selected);
    }

    @Test
    public void textPagesScrollTheirLinesAndKeepTheLastEntry()
    {
        // Text pages scroll one line per key, stop at row 5, and leave the selection on the last
        // entry, 8.
        Dialog.load(40, 0);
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
    }
}
