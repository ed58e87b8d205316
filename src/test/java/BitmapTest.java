/*
 * Tests the Bitmap text buffer by its results: wrapping text at a width with forced '|' breaks,
 * wrapping a range copied from a source buffer, the shared buffer pool, filling numbered arguments
 * into loaded texts, and packed group ids.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BitmapTest
{
    private static Bitmap text(String s)
    {
        // Each test starts from a buffer holding just the given text, so its length equals the
        // text's.
        Bitmap b = new Bitmap(4);
        b.append(s);
        return b;
    }

    private static String str(Bitmap b)
    {
        // Only the first length chars of the backing array make up the content.
        return new String(b.chars, 0, b.length);
    }

    @Test
    public void wrapsAtSpacesAndKeepsForcedBreaks()
    {
        Bitmap b = text("the quick brown fox|jumps");
        // At width 10, "the quick" is 9 chars and adding " brown" would reach 15, so that space
        // becomes '|'; the forced '|' stays, making 3 lines.
        b.wrap(10);
        assertEquals("the quick|brown fox|jumps", str(b));
        assertEquals(3, b.lineCount());
    }

    @Test
    public void breaksWordsLongerThanALine()
    {
        Bitmap b = text("abcdefgh ij");
        // A word wider than 3 is cut every 3 chars.
        b.wrap(3);
        assertEquals("abc|def|gh|ij", str(b));
    }

    @Test
    public void wrapKeepsMaxLinesWithTheGivenSeparator()
    {
        Bitmap b = text("one two three four");
        // With at most 2 lines, "four" is dropped and '\n' separates the lines.
        b.wrap(8, 2, '\n');
        assertEquals("one two\nthree", str(b));
    }

    @Test
    public void wrapRangeReturnsWhereTheSourceGoesOn()
    {
        Bitmap src = text("alpha beta gamma delta");
        Bitmap b = text("> ");
        int from = b.length;
        b.appendFrom(src, 0);
        // With one line allowed, the call appends '|' and returns how many source chars it used,
        // where the next appendFrom resumes.
        int offset = b.wrapRange(from, 10, 1, '|');
        assertEquals("> alpha beta|", str(b));
        b.append("> ");
        from = b.length;
        b.appendFrom(src, offset);
        // With -1, every line is kept, so the two counts together reach the end of src.
        offset += b.wrapRange(from, 10, -1, '|');
        assertEquals("> alpha beta|> gamma|delta", str(b));
        assertEquals(src.length, offset);

        Bitmap hard = text("abcdefgh");
        assertEquals(3, hard.wrapRange(0, 3, 1, '|'));
        assertEquals("abc|", str(hard));
    }

    @Test
    public void poolHandsOutFreeBuffersAndTakesThemBack()
    {
        // The pool is static, so it is reset to keep other tests out of it.
        Bitmap.resetPool();
        Bitmap a = Bitmap.obtain();
        Bitmap b = Bitmap.obtain();
        assertNotSame(a, b);
        a.append("x");
        a.release();
        Bitmap c = Bitmap.obtain();
        assertSame(a, c);
        assertEquals(0, c.length);

        // d comes back after popPool(3); b never returns because it was never released.
        Bitmap.pushPool(3);
        Bitmap d = Bitmap.obtain();
        Bitmap.popPool(3);
        assertSame(d, Bitmap.obtain());
        assertNotSame(b, Bitmap.obtain());

        Bitmap.resetPool();
        assertSame(a, Bitmap.obtain());
        Bitmap.resetPool();
    }

    @Test
    public void fillsNumberAndTextArguments()
    {
        Bitmap b = text("old");
        Bitmap.clearArgs();
        // 12 fills {0}, and the text of group 7, id 2 fills {1}.
        Bitmap.addNumberArg(12);
        Bitmap.addTextArg((short) 7, (short) 2);
        Bitmap.load((short) 7, (short) 1, b);
        assertEquals("Got 12 of coins.", str(b));
        Bitmap.clearArgs();
        // With no arguments, the placeholders stay as written.
        Bitmap.appendText((short) 7, (short) 1, b);
        assertEquals("Got 12 of coins.Got {0} of {1}.", str(b));
    }

    @Test
    public void packedIdsNameAGroupAndAnId()
    {
        // Group 2 shifted left 10 bits gives 0x800, ORed with id 5.
        assertEquals(0x800 | 5, Bitmap.packId((short) 2, (short) 5));
        int id = Bitmap.packId((short) 7, (short) 3);
        Bitmap b = text("old ");
        Bitmap.appendPacked(id, b);
        assertEquals("old Plain|two lines", str(b));
        b.seal();
        assertEquals("old Plain two lines", str(b));
    }
}
