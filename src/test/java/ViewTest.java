import static org.junit.Assert.*;

import org.junit.Test;

public class ViewTest {
    private static boolean grey(int c) {
        int r = c >> 16 & 255;
        // Grey means equal, non-zero red, green and blue. The stone wall is drawn so; ceiling and
        // floor are not.
        return r != 0 && r == (c >> 8 & 255) && r == (c & 255);
    }

    /** Standing in the first room of level 1 and facing north, the stone wall 160 units ahead
     *  fills the middle column from 28 units above the eye down to 36 below it. */
    @Test
    public void wallAheadLandsWhereProjected() throws Exception {
        BlitBuffers.init(240, 200);
        Map.load(1);
        int x = 3 * 64 + 32;
        int y = 4 * 64 + 32;
        // Place and eye height in 16ths of a unit, + 8 for the middle of one. Heading 256 faces
        // north; 250 is the field of view in 1024ths of a turn.
        Map.renderView((x << 4) + 8, (y << 4) + 8, (36 << 4) + 8, 256, 0, 0, 250);
        int w = BlitBuffers.viewWidth;
        int h = BlitBuffers.clipH;
        // vertical field of view fov * h / w in 1024ths of a turn
        double half = 250.0 * h / BlitBuffers.clipW / 2 * Math.PI / 512;
        double focal = h / 2.0 / Math.tan(half);
        int centre = BlitBuffers.clipY + h / 2;
        // The eye is 36 units up a 64-high wall, so its top is 28 above and its bottom 36 below.
        // Both are scaled by focal / distance.
        int top = centre - (int) (28 * focal / 160);
        int bottom = centre + (int) (36 * focal / 160);
        int col = BlitBuffers.clipX + BlitBuffers.clipW / 2;
        int[] buf = BlitBuffers.colorBuffer;
        // Two rows of margin at each end allow for rounding at the wall's edges.
        for (int row = top + 2; row < bottom - 2; row++) {
            assertTrue("wall at row " + row, grey(buf[row * w + col]));
        }
        for (int row = BlitBuffers.clipY; row < top - 2; row++) {
            assertFalse("ceiling at row " + row, grey(buf[row * w + col]));
        }
        for (int row = bottom + 2; row < BlitBuffers.bottomBound; row++) {
            assertFalse("floor at row " + row, grey(buf[row * w + col]));
        }
        // turning away from it moves the wall out of the middle column
        Map.renderView((x << 4) + 8, (y << 4) + 8, (36 << 4) + 8, 0, 0, 0, 250);
        assertFalse(grey(BlitBuffers.colorBuffer[(top + bottom) / 2 * w + col]));
    }
}
