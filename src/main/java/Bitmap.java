/*
 * Holds editable text as a char array with a used length, and builds game strings into it from
 * numbered string tables, one group per resource, read the first time they are needed. Strings are
 * found by (group, id), often packed into one int, and appendText fills placeholders from a static
 * argument list that clearArgs and the add*Arg calls set beforehand. Short-lived buffers come from
 * a 32-slot pool tracked as the bits of one int, and pushPool/popPool free a batch at once.
 * Wrapping rewrites the buffer in place, and measure caches line widths, from a fixed advance per
 * char, for later getWidth calls.
 */
import java.io.InputStream;

// Text buffer: a growable run of chars, with the string tables, the buffer pool and wrapping.
// '|' (or the char given to wrap) separates lines.
public final class Bitmap
{
    public static boolean multiLanguage = false;

    /**
     * One table per group 0..7, indexed by string id; null until open or a lookup reads it, and
     * again after close.
     */
    private static final String[][] tables = new String[8][];
    /**
     * Arguments for the next appendText: numbers as they are, text arguments as packed ids. The
     * arrays hold 10, so an eleventh add without clearArgs runs past their end.
     */
    private static final int[] argValues = new int[10];
    private static final boolean[] argIsText = new boolean[10];
    private static int argCount = 0;

    /**
     * Bit i of poolUsed is set while pool[i] is handed out; 32 slots match the 32 bits of the int.
     */
    private static final Bitmap[] pool = new Bitmap[32];
    private static int poolUsed = 0;
    /**
     * Saved poolUsed masks, one per nesting mark 0..7.
     */
    private static final int[] poolMarks = new int[8];
    /**
     * Single buffers made on first use, outside the pool; release leaves them alone.
     */
    private static Bitmap shared = null;
    private static Bitmap score = null;
    private static Bitmap title = null;

    public char[] chars;
    public int length;
    /**
     * -1 for a buffer made outside the pool, so release and dispose leave poolUsed alone.
     */
    private int poolSlot = -1;
    public boolean centered;
    /**
     * Pixel widths cached by measure; they stay as they were after the text changes until measure
     * runs again.
     */
    private int firstWidth;
    private int maxWidth;

    public Bitmap(int capacity)
    {
        chars = new char[capacity];
    }

    public static final Bitmap create()
    {
        return new Bitmap(64);
    }

    public static final Bitmap obtain()
    {
        // Takes the lowest free slot, making its 128-char buffer the first time, and empties and
        // un-centers it before handing it out.
        for (int i = 0; i < pool.length; i++)
        {
            if ((poolUsed & (1 << i)) == 0)
            {
                if (pool[i] == null)
                {
                    pool[i] = new Bitmap(128);
                    pool[i].poolSlot = i;
                }
                poolUsed |= 1 << i;
                pool[i].reset(0);
                return pool[i];
            }
        }
        // pool exhausted: hand out a buffer that release() simply drops
        return create();
    }

    public static final Bitmap getShared()
    {
        if (shared == null) {
            shared = create();
        }
        return shared;
    }

    public static final Bitmap scoreBuffer()
    {
        if (score == null) {
            score = create();
        }
        return score;
    }

    public static final Bitmap titleBuffer()
    {
        if (title == null) {
            title = create();
        }
        return title;
    }

    // Remembers which pool buffers are taken; popPool(mark) frees every buffer taken since pushPool(mark).
    public static final void pushPool(int mark)
    {
        poolMarks[mark] = poolUsed;
    }

    public static final void popPool(int mark)
    {
        // ANDing with the saved mask frees every slot that was free at push time; for example a
        // saved 0b011 and a current 0b110 leave 0b010.
        poolUsed &= poolMarks[mark];
    }

    public static final void resetPool()
    {
        // Marks all 32 slots free at once, so obtain may hand out a buffer that someone still
        // holds.
        poolUsed = 0;
    }

    public final void release()
    {
        if (poolSlot >= 0) {
            poolUsed &= ~(1 << poolSlot);
        }
    }

    // Gives back the buffer; an unpooled one also drops its storage.
    public final void dispose()
    {
        release();
        if (poolSlot < 0)
        {
            // An unpooled buffer gets a fresh 16-char array and is emptied; a pooled one keeps its
            // storage for reuse.
            chars = new char[16];
            length = 0;
        }
    }

    public final void setLength(int newLength)
    {
        ensure(newLength);
        length = newLength;
    }

    public final void reset(int newLength)
    {
        setLength(newLength);
        centered = false;
    }

    private final void ensure(int needed)
    {
        if (needed > chars.length)
        {
            // Grows to at least double, e.g. 64 chars needing 65 becomes 128; only the first
            // length chars are copied, so callers ensure before raising length.
            char[] grown = new char[Math.max(needed, chars.length * 2)];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
    }

    public final Bitmap append(char c)
    {
        ensure(length + 1);
        chars[length++] = c;
        return this;
    }

    public final Bitmap append(String s)
    {
        int count = s.length();
        ensure(length + count);
        s.getChars(0, count, chars, length);
        length += count;
        return this;
    }

    public final Bitmap append(Bitmap b)
    {
        return appendFrom(b, 0);
    }

    public final Bitmap appendFrom(Bitmap b, int from)
    {
        return appendRange(b, from, b.length);
    }

    private final Bitmap appendRange(Bitmap b, int from, int to)
    {
        // An empty or reversed range appends nothing.
        if (to > from)
        {
            ensure(length + to - from);
            System.arraycopy(b.chars, from, chars, length, to - from);
            length += to - from;
        }
        return this;
    }

    public final Bitmap appendInt(int v)
    {
        return append(Integer.toString(v));
    }

    // Puts this text from index from up to index to into dst.
    public final void copyRange(Bitmap dst, int from, int to)
    {
        dst.appendRange(this, from, to);
    }

    public final char charAt(int i)
    {
        return chars[i];
    }

    public final int indexOf(char c, int from)
    {
        for (int i = from; i < length; i++)
        {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    public final boolean equals(Object o)
    {
        if (!(o instanceof Bitmap)) {
            return false;
        }
        Bitmap b = (Bitmap) o;
        if (b.length != length) {
            return false;
        }
        for (int i = 0; i < length; i++)
        {
            if (b.chars[i] != chars[i]) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode()
    {
        // Length alone keeps equal texts at equal hashes; all texts of one length share a hash.
        return length;
    }

    private static final boolean isBreak(char c, char sep)
    {
        // '|' and '\n' always end a line, besides the caller's separator.
        return c == '|' || c == '\n' || c == sep;
    }

    public final void wrap(int width)
    {
        wrapRange(0, width, -1, '|');
    }

    // Wraps and keeps at most maxLines lines, without a separator after the last one.
    public final void wrap(int width, int maxLines, char sep)
    {
        wrapRange(0, width, maxLines, sep);
        // This also drops a separator that already ended the text when no cut happened.
        if (maxLines > 0 && length > 0 && chars[length - 1] == sep) {
            length--;
        }
    }

    /**
     * Wraps the text from index from on at width chars a line, turning a space (or, in a word too
     * long for a line, a new char) and every '|' into sep. With maxLines > 0 the text is cut after
     * that many lines, keeping the separator that ends the last line. Returns how many of the
     * original chars from index from on were kept, so the caller can go on from there.
     */
    public final int wrapRange(int from, int width, int maxLines, char sep)
    {
        // A width below 1 is raised to 1 so each line holds at least one char.
        if (width < 1) {
            width = 1;
        }
        // start is the first index of the line being filled, space the last space seen in it (-1
        // if none), inserted the count of separators added to split words.
        int start = from;
        int space = -1;
        int lines = 1;
        int inserted = 0;
        // With "ab cd ef" at width 4: at i=4 the line "ab c" is full and the space at 2 becomes
        // the break; the next line starts at 3, at i=7 the space at 5 breaks, giving "ab|cd|ef"
        // and returning 8.
        for (int i = from; i < length; i++)
        {
            char c = chars[i];
            int brk;
            boolean added = false;
            if (isBreak(c, sep)) {
                brk = i;
            } else if (i - start >= width) {
                if (c == ' ') {
                    brk = i;
                } else if (space > start) {
                    brk = space;
                } else {
                    ensure(length + 1);
                    // Shifting the rest right one place makes room, e.g. "abcdef" at width 3
                    // becomes "abc|def" with inserted at 1.
                    System.arraycopy(chars, i, chars, i + 1, length - i);
                    length++;
                    inserted++;
                    brk = i;
                    added = true;
                }
            } else {
                if (c == ' ') {
                    space = i;
                }
                continue;
            }
            chars[brk] = sep;
            // Cut after this line, keeping its separator. A replaced char counts as consumed and a
            // newly inserted one does not; earlier inserts are taken off. For "abcdef", width 3,
            // maxLines 1, the text becomes "abc|" and 3 is returned, so the caller resumes at 'd'.
            if (lines == maxLines)
            {
                length = brk + 1;
                return brk + (added ? 0 : 1) - from - (inserted - (added ? 1 : 0));
            }
            lines++;
            start = brk + 1;
            space = -1;
            // The loop's increment resumes just after the break; breaking at an earlier space
            // rescans the chars after it for the new line.
            i = brk;
        }
        // Without a cut, every original char from index from on was kept.
        return length - from - inserted;
    }

    public final int lineCount()
    {
        // Counts only '|' and '\n', not a custom separator given to wrap.
        int lines = 1;
        for (int i = 0; i < length; i++)
        {
            if (chars[i] == '|' || chars[i] == '\n') {
                lines++;
            }
        }
        return lines;
    }

    // Finds the pixel widths of the first and the widest line, kept for getWidth.
    public final void measure()
    {
        // Each char is TextEngine.advance pixels wide, so "ab|cde" with advance 6 gives a first
        // width of 12 and a widest of 18; empty text gives 0 for both.
        int adv = TextEngine.advance;
        int start = 0;
        maxWidth = 0;
        firstWidth = -1;
        for (int i = 0; i <= length; i++)
        {
            // i == length closes the last line, which has no separator after it.
            if (i == length || chars[i] == '|' || chars[i] == '\n')
            {
                int w = (i - start) * adv;
                if (firstWidth < 0) {
                    firstWidth = w;
                }
                if (w > maxWidth) {
                    maxWidth = w;
                }
                start = i + 1;
            }
        }
    }

    // Width as of the last measure: the widest line, or with false the first line.
    public final int getWidth()
    {
        return maxWidth;
    }

    public final int getWidth(boolean widest)
    {
        return widest ? maxWidth : firstWidth;
    }

    public final int width()
    {
        measure();
        return maxWidth;
    }

    // Joins all lines into one.
    public final void seal()
    {
        // Only '|' and '\n' become spaces; a custom separator from wrap stays.
        for (int i = 0; i < length; i++)
        {
            if (chars[i] == '|' || chars[i] == '\n') {
                chars[i] = ' ';
            }
        }
    }

    public final void center()
    {
        centered = true;
    }

    public static final int packId(short group, short id)
    {
        // The group goes above bit 10 and the id keeps its low 10 bits, so ids run 0..1023; group
        // 6, id 35 packs to 6179, which appendPacked unpacks with >> 10 and & 0x3FF.
        return group << 10 | id & 0x3FF;
    }

    public static final void open(int group)
    {
        // Read once and cached until close or closeAll.
        if (tables[group] == null) {
            tables[group] = readTable(group);
        }
    }

    public static final void close(int group)
    {
        tables[group] = null;
    }

    static final void closeAll()
    {
        for (int i = 0; i < tables.length; i++) {
            tables[i] = null;
        }
    }

    // String tables: /text<group>.txt, one "id=text" line each.
    private static final String[] readTable(int group)
    {
        String text;
        try
        {
            InputStream in = Bitmap.class.getResourceAsStream("/text" + group + ".txt");
            // A missing resource, or a read or decode error, gives an empty table: every lookup in
            // that group then returns null and appends nothing.
            if (in == null) {
                return new String[0];
            }
            byte[] buf = new byte[4096];
            int size = 0;
            // The buffer doubles as soon as it is full, so each read has room; the loop ends when
            // read returns 0 or -1.
            for (int got; (got = in.read(buf, size, buf.length - size)) > 0; )
            {
                size += got;
                if (size == buf.length)
                {
                    byte[] bigger = new byte[size * 2];
                    System.arraycopy(buf, 0, bigger, 0, size);
                    buf = bigger;
                }
            }
            in.close();
            text = new String(buf, 0, size, TextEngine.encoding);
        }
        catch (Exception e)
        {
            return new String[0];
        }
        String[] table = new String[16];
        int pos = 0;
        while (pos < text.length())
        {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(pos, end);
            pos = end + 1;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int eq = line.indexOf('=');
            // Skips lines with no '=' or with '=' first, and lines starting with '#'.
            if (eq <= 0 || line.charAt(0) == '#') {
                continue;
            }
            // The parse runs outside the try, so a key that is not a number throws
            // NumberFormatException to the caller.
            int id = Integer.parseInt(line.substring(0, eq).trim());
            if (id >= table.length)
            {
                // Grows to fit the id, at least doubling; ids never set stay null.
                String[] bigger = new String[Math.max(id + 1, table.length * 2)];
                System.arraycopy(table, 0, bigger, 0, table.length);
                table = bigger;
            }
            // Keeps the text after the first '=' as it is, spaces included; a later line with the
            // same id overwrites this one.
            table[id] = line.substring(eq + 1);
        }
        return table;
    }

    private static final String getString(int group, int id)
    {
        open(group);
        String[] table = tables[group];
        // Ids outside the table, or never set, give null.
        return id >= 0 && id < table.length ? table[id] : null;
    }

    // Appends a string, filling {0}..{9} from the arguments.
    public static final void appendText(int group, int id, Bitmap dst)
    {
        // After clearArgs and addNumberArg(25), a format "Gold: {0}" appends "Gold: 25"; a missing
        // string appends nothing.
        String format = getString(group, id);
        if (format == null) {
            return;
        }
        int len = format.length();
        for (int i = 0; i < len; i++)
        {
            char c = format.charAt(i);
            int arg;
            // A placeholder is exactly '{', one digit below argCount, then '}'; anything else,
            // such as {7} with two arguments set, is copied literally.
            if (c == '{' && i + 2 < len && format.charAt(i + 2) == '}' && (arg = format.charAt(i + 1) - '0') >= 0 && arg < argCount)
            {
                if (argIsText[arg])
                {
                    // A text argument is looked up and appended as it is, without filling any
                    // placeholders inside it.
                    String argText = getString(argValues[arg] >> 10, argValues[arg] & 0x3FF);
                    if (argText != null) {
                        dst.append(argText);
                    }
                }
                else {
                    dst.appendInt(argValues[arg]);
                }
                // Steps over the digit and the '}'.
                i += 2;
            }
            else {
                dst.append(c);
            }
        }
    }

    public static final void load(short group, short id, Bitmap dst)
    {
        dst.setLength(0);
        appendText(group, id, dst);
    }

    public static final void appendPacked(int packed, Bitmap dst)
    {
        appendText(packed >> 10, packed & 0x3FF, dst);
    }

    public static final void setText(int packed, Bitmap dst)
    {
        dst.setLength(0);
        appendPacked(packed, dst);
    }

    public static final void clearArgs()
    {
        // Arguments stay set across appendText calls until this runs.
        argCount = 0;
    }

    public static final void addNumberArg(int value)
    {
        argIsText[argCount] = false;
        argValues[argCount++] = value;
    }

    public static final void addTextArg(short group, short id)
    {
        argIsText[argCount] = true;
        argValues[argCount++] = packId(group, id);
    }
}
