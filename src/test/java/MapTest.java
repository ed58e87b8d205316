/*
 * Checks Map's loading of levels 1 and 2: tile flags, floor heights, entity fields and the list of
 * walls built from the tiles. Both tests read static fields of Map, so each check depends on the
 * Map.load call made just before it in the same test.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest {
    @Test
    public void loadsLevelOne() throws Exception {
        assertTrue(Map.load(1));
        assertEquals(301, Map.nameId);
        // border solid, start room open, stairs, landing, exit
        assertEquals(3, Map.tileFlags[0] & 3);
        // The grid is 32 tiles wide, so index 4 * 32 + 3 is column 3, row 4. That is the start
        // tile NewGameTest finds the hero on, and its bit 1 is clear, meaning open.
        assertEquals(0, Map.tileFlags[4 * 32 + 3] & 1);
        assertEquals(0x20, Map.tileFlags[8 * 32 + 16] & 0x20);
        // heightAt takes world units at 64 per tile, so (16 * 64 + 10, 8 * 64 + 50) lies inside
        // tile (16, 8), the tile whose 0x20 bit is checked above.
        assertEquals(16, Map.heightAt(16 * 64 + 10, 8 * 64 + 50));
        assertEquals(48, Map.heightAt(15 * 64, 12 * 64));
        assertEquals(8, Map.tileFlags[12 * 32 + 6] & 8);
        // A negative x is off the map and gives height 0.
        assertEquals(0, Map.heightAt(-5, 100));

        // 's' script lines are World's and skipped here
        assertEquals(9, Map.entityCount);
        // Each field is read at its offset plus the entity's index. Entity 0 is type 1 at the
        // centre of tile (3, 4), 32 units into the tile on each axis.
        assertEquals(1, Map.entityData[Map.entityTypeOffset]);
        assertEquals(3 * 64 + 32, Map.entityData[Map.entityXOffset]);
        assertEquals(4 * 64 + 32, Map.entityData[Map.entityYOffset]);
        assertEquals(0x4200001, Map.entityFlags[1]);
        assertEquals(20, Map.entityData[Map.entityArgOffset + 3]);
        assertEquals(1, Map.entityData[Map.entityArgOffset + 6]);
        assertEquals(6 * 64 + 32, Map.entityData[Map.entityXOffset + 7]);
        assertEquals(0, Map.cells[7]);
        // A level number with no map makes load return false.
        assertFalse(Map.load(99));
    }

    @Test
    public void wallsBorderEveryOpenTileOnItsSolidSides() throws Exception {
        Map.load(2);
        int expected = 0;
        // 1024 is 32 * 32 tiles. The neighbour steps are +1 and -1 along a row and +32 and -32
        // across rows, with no bounds check, so this relies on level 2 having no open tile on the
        // grid's outer edge.
        for (int t = 0; t < 1024; t++) {
            for (int d = 0; d < 4 && (Map.tileFlags[t] & 1) == 0; d++) {
                int n = t + (d == 0 ? 1 : d == 1 ? 32 : d == 2 ? -1 : -32);
                if ((Map.tileFlags[n] & 1) != 0) {
                    expected++;
                }
            }
        }
        assertEquals(expected, Map.wallCount);
        boolean brick = false;
        for (int i = 0; i < Map.wallCount; i++) {
            // Wall coordinates are bytes, so masking with 255 reads them as 0 to 255: 8 units per
            // tile and 256 for the 32 tiles.
            int x1 = Map.wallX[i * 2] & 255;
            int x2 = Map.wallX[i * 2 + 1] & 255;
            int y1 = Map.wallY[i * 2] & 255;
            int y2 = Map.wallY[i * 2 + 1] & 255;
            // one tile edge long, on the boundary of the open tile it faces
            assertEquals(8, Math.abs(x2 - x1) + Math.abs(y2 - y1));
            int t = Map.wallTile[i];
            assertEquals(0, Map.tileFlags[t] & 1);
            // This is the tile's corner in wall units. For example, t = 37 is column 5, row 1,
            // giving (40, 8).
            int tx = (t & 31) * 8;
            int ty = (t >> 5) * 8;
            assertTrue(x1 >= tx && x1 <= tx + 8 && y1 >= ty && y1 <= ty + 8);
            // A wall with equal x ends must lie on the tile's left or right edge; any other wall
            // must lie on its top or bottom edge.
            assertTrue(x1 == x2 ? x1 == tx || x1 == tx + 8 : y1 == ty || y1 == ty + 8);
            // Two walls share each wallTypes byte, 4 bits each, with the low 3 bits being the
            // type. For example, wall 5 is in byte 2, shifted right by 4.
            brick |= (Map.wallTypes[i >> 1] >> ((i & 1) << 2) & 7) == 6;
        }
        // the pillars of the hall are '%' walls
        assertTrue(brick);
    }
}
