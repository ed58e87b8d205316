import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The level (32x32 tiles of 64 units: flags, floor heights, wall segments, entities) and the 3D
 * view drawn from it through BlitBuffers. Format and field meanings: /maps/level<N>.txt, see the
 * comments at the fields.
 */
public final class Map {
    /** Sine of i/1024 of a turn, 65536 = 1.0. */
    public static final int[] sinTable = new int[1024];

    /** Renderer stages: 1 polygons, 2 clipping, 4 rasterizing, 8 spans. */
    public static int flags = 15;
    /** Texture from the screen position (ceilings), scrolled by offsetX/Y. */
    public static boolean affine;
    public static int offsetX;
    public static int offsetY;
    public static boolean highlightActive;
    public static boolean ignoreHeight;
    public static int memoryUsed;
    public static int effectDuration;
    public static int effectType;
    private static int effectStart;
    private static int transitionStart;
    private static int transitionDuration;
    private static int transitionShade;
    private static int shownShade = -1;

    public static int nameId;
    /** Per tile (y * 32 + x): 1 solid, 2 fog stop, 8 exit, 16 danger, 32 stairs, 128 seen. */
    public static byte[] tileFlags = new byte[1024];
    /** Floor height per tile in map units (& 0xFF); a solid tile has its lowest open neighbour's
     *  (0 with none). */
    public static byte[] heights = new byte[1024];
    /** Wall texture of each solid tile (0, 1 or 6). */
    private static byte[] wallStyles = new byte[1024];
    public static int wallCount;
    /** Two 4-bit codes per byte: bits 0-2 texture, bit 3 seen. */
    public static byte[] wallTypes;
    /** Wall ends in eighths of a tile, two per wall. */
    public static byte[] wallX;
    public static byte[] wallY;
    /** The open tile each wall faces. */
    public static short[] wallTile;

    public static int entityCount;
    /** Sections of entityCount values: type, x, y (map units, live) and arg. */
    public static short[] entityData;
    public static int entityTypeOffset;
    public static int entityXOffset;
    public static int entityYOffset;
    public static int entityArgOffset;
    /** Bits 0-7 picture, 8-15 highlight, 0x10000 hidden, 0x20000/0x40000 mirrored, 0x200000 on
     *  the automap, 0x400000 wall coloured, 0x1000000 panel along x, 0x4000000 panel along y. */
    public static int[] entityFlags;
    /** One per entity: low byte code, bits 8-15 state. */
    public static int[] cells;
    public static byte[] typeFlags = new byte[256];

    private static final int RANGE = 9;
    private static final int PANEL = 0xf000000;
    /** The picture that glows (the exit portal): drawn without fog, counted as a light. */
    private static final int GLOW = 6;
    private static byte[][] textures;
    private static byte[][] pictures;
    private static byte[][] pictureImages;
    private static int[] tileFirst = new int[1024];
    private static int[] entityNext;
    private static final Vertex[] quad = {new Vertex(), new Vertex(), new Vertex(), new Vertex()};
    private static final Vertex[] spriteCorners = {new Vertex(), new Vertex(), new Vertex()};

    static {
        for (int i = 0; i < 1024; i++) {
            // Rounded to nearest, so sinTable[256] is exactly 65536 and sinTable[512] is 0.
            sinTable[i] = (int) Math.floor(Math.sin(i * Math.PI / 512) * 65536 + 0.5);
        }
    }

    /** Loads the shared data: palette with its 16 fog rows, textures, pictures, the view buffers. */
    public static final void load() {
        // Loaded once. unload() clears textures, so the next load() builds everything again.
        if (textures != null) {
            return;
        }
        if (BlitBuffers.colorBuffer == null) {
            BlitBuffers.init(GameCanvas.drawBounds[2], GameCanvas.drawBounds[3]);
        }
        BlitBuffers.viewMatrix = BlitBuffers.transformMatrix;
        BlitBuffers.spanDrawer = new Scene();
        // fog: row 0 up to one tile away, black from eight tiles on
        BlitBuffers.fogStart = 1024;
        BlitBuffers.fogScale = 7645;
        int[] base = {0xB0B0B0, 0xA06830, 0xC03020, 0x40B040, 0x4060D0, 0xE0C040, 0xE0B090, 0x9050C0};
        int[] palette = new int[128];
        for (int i = 0; i < 128; i++) {
            // 8 base colours times 16 shades. k runs from 4 to 34, and channels scale by k / 24,
            // so shade 10 is the base colour and brighter shades clamp at 255. For example, 0xB0
            // at shade 0 gives 29.
            int c = base[i >> 4];
            int k = (i & 15) * 2 + 4;
            palette[i] = channel(c >> 16, k) << 16 | channel(c >> 8, k) << 8 | channel(c, k);
        }
        BlitBuffers.rowTable = new int[16][128];
        for (int r = 0; r < 16; r++) {
            for (int i = 0; i < 128; i++) {
                // Row r keeps (15 - r) / 15 of the brightness: row 0 is full, row 15 black. Alpha
                // is forced opaque.
                BlitBuffers.rowTable[r][i] = 0xFF000000 | shade(palette[i], (15 - r) * 256 / 15);
            }
        }
        // flat placeholders, palette index family * 16 + shade (below 128: the span routines read
        // them as signed bytes): textures 0..6, then pictures 1..8
        byte[] colours = {8, 40, 24, 66, 88, 56, 44, 29, 61, 47, 94, 14, 78, 106, 120};
        textures = new byte[7][];
        pictureImages = new byte[9][];
        pictures = new byte[9][];
        // Images 0 to 6 become textures 0 to 6, and 7 to 14 become pictures 1 to 8; slot 0 of the
        // picture arrays stays null.
        for (int i = 0; i < 15; i++) {
            byte[] img = new byte[4096];
            for (int j = 0; j < 4096; j++) {
                img[j] = colours[i];
            }
            if (i < 7) {
                textures[i] = img;
            } else {
                pictureImages[i - 6] = img;
                pictures[i - 6] = encode(img);
            }
        }
    }

    private static int channel(int c, int k) {
        c = (c & 255) * k / 24;
        return c > 255 ? 255 : c;
    }

    private static int shade(int c, int brightness) {
        // Red and blue share one multiply and green gets its own. brightness 256 keeps the colour
        // and 128 halves it.
        return (c & 0xFF00FF) * brightness >> 8 & 0xFF00FF | (c & 0xFF00) * brightness >> 8 & 0xFF00;
    }

    /**
     * Packs a full 64x64 picture for BlitBuffers.drawTexturedSpans: its texels column by column,
     * a 4-bit run count per column (1), a (row 0, length 64) pair per column, and the packed length
     * (160) in the last two bytes.
     */
    private static byte[] encode(byte[] img) {
        // 4258 = 4096 texels + 32 run-count bytes + 128 pair bytes + 2 length bytes; 160 is 32 +
        // 128.
        byte[] packed = new byte[4258];
        System.arraycopy(img, 0, packed, 0, 4096);
        for (int c = 0; c < 64; c++) {
            // Two columns share a byte, one nibble each, each holding a run count of 1.
            packed[4096 + (c >> 1)] = 0x11;
            packed[4129 + c * 2] = 64;
        }
        packed[4256] = (byte) 160;
        return packed;
    }

    /** Reads /maps/level<level>.txt; false when there is no such level. */
    public static final boolean load(int level) throws IOException {
        load();
        InputStream in = Map.class.getResourceAsStream("/maps/level" + level + ".txt");
        if (in == null) {
            return false;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            bytes.write(b);
        }
        in.close();
        String text = new String(bytes.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            // Blank and ';' lines are dropped here, so the line after "tiles" must be followed by
            // exactly 32 row lines.
            if (line.length() != 0 && line.charAt(0) != ';') {
                lines.addElement(line);
            }
            start = end + 1;
        }
        // Fresh arrays each load: anything the file does not set is 0.
        tileFlags = new byte[1024];
        heights = new byte[1024];
        wallStyles = new byte[1024];
        typeFlags = new byte[256];
        nameId = 0;
        int count = 0;
        // First pass counts the "e " lines to size the entity arrays; the second pass fills them.
        for (int i = 0; i < lines.size(); i++) {
            if (((String) lines.elementAt(i)).startsWith("e ")) {
                count++;
            }
        }
        entityCount = count;
        entityData = new short[count * 4];
        entityTypeOffset = 0;
        entityXOffset = count;
        entityYOffset = count * 2;
        entityArgOffset = count * 3;
        entityFlags = new int[count];
        cells = new int[count];
        entityNext = new int[count];
        count = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.equals("tiles")) {
                for (int y = 0; y < 32; y++) {
                    readRow((String) lines.elementAt(++i), y);
                }
            } else if (line.startsWith("name ")) {
                nameId = Integer.parseInt(word(line, 1));
            } else if (line.startsWith("t ")) {
                typeFlags[Integer.parseInt(word(line, 1))] = (byte) Integer.parseInt(word(line, 2));
            } else if (line.startsWith("e ")) {
                entityData[count] = (short) Integer.parseInt(word(line, 1));
                // Tile coordinates become the tile centre in map units: tile 3 gives 224.
                entityData[entityXOffset + count] = (short) (Integer.parseInt(word(line, 2)) * 64 + 32);
                entityData[entityYOffset + count] = (short) (Integer.parseInt(word(line, 3)) * 64 + 32);
                // Flags and the cell value are read as hex.
                entityFlags[count] = Integer.parseInt(word(line, 4), 16);
                entityData[entityArgOffset + count] = (short) Integer.parseInt(word(line, 5));
                cells[count++] = Integer.parseInt(word(line, 6), 16);
            }
        }
        buildWalls();
        return true;
    }

    private static String word(String line, int index) {
        int i = 0;
        while (true) {
            // A line with too few words runs off its end and throws
            // StringIndexOutOfBoundsException.
            while (line.charAt(i) <= ' ') {
                i++;
            }
            int j = i;
            while (j < line.length() && line.charAt(j) > ' ') {
                j++;
            }
            if (index-- == 0) {
                return line.substring(i, j);
            }
            i = j;
        }
    }

    private static void readRow(String row, int y) {
        for (int x = 0; x < 32; x++) {
            // Each row needs at least 32 characters. Any other character is open floor at height
            // 0.
            char c = row.charAt(x);
            int t = y * 32 + x;
            int flag = 0;
            int height = 0;
            if (c == '#' || c == '%' || c == '+') {
                // Flag 3 is solid plus fog stop. The height of 255 stays only until buildWalls
                // lowers it.
                flag = 3;
                height = 255;
                wallStyles[t] = (byte) (c == '#' ? 0 : c == '%' ? 6 : 1);
            } else if (c >= '1' && c <= '9') {
                // '1' to '9' give heights 16 to 144; 'a' to 'i' give the same heights and mark
                // stairs.
                height = (c - '0') * 16;
            } else if (c >= 'a' && c <= 'i') {
                height = (c - 'a' + 1) * 16;
                flag = 0x20;
            } else if (c == 'E') {
                flag = 8;
            } else if (c == '!') {
                flag = 0x10;
            } else if (c == 'D') {
                flag = 2;
            }
            tileFlags[t] = (byte) flag;
            heights[t] = (byte) height;
        }
    }

    private static boolean solid(int tx, int ty) {
        // Anything off the grid counts as solid, so the border tiles get walls.
        return tx < 0 || ty < 0 || tx > 31 || ty > 31 || (tileFlags[ty * 32 + tx] & 1) != 0;
    }

    /** One wall per tile edge between an open and a solid tile; solid tiles take the lowest open
     *  neighbour's height. */
    private static void buildWalls() {
        int wall = 0;
        // Pass 0 only counts walls; pass 1 sizes the arrays exactly and fills them.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                wallCount = wall;
                wallX = new byte[wall * 2];
                wallY = new byte[wall * 2];
                wallTypes = new byte[wall + 1 >> 1];
                wallTile = new short[wall];
                wall = 0;
            }
            for (int t = 0; t < 1024; t++) {
                int tx = t & 31;
                int ty = t >> 5;
                if ((tileFlags[t] & 1) != 0) {
                    continue;
                }
                for (int dir = 0; dir < 4; dir++) {
                    int nx = tx + (dir == 0 ? 1 : dir == 2 ? -1 : 0);
                    int ny = ty + (dir == 1 ? 1 : dir == 3 ? -1 : 0);
                    if (!solid(nx, ny)) {
                        continue;
                    }
                    if (pass == 1) {
                        // For example, tile (2, 3) facing dir 0 gives a wall from (24, 24) to (24,
                        // 32) in eighths.
                        int x0 = tx * 8 + (dir == 0 ? 8 : 0);
                        int y0 = ty * 8 + (dir == 1 ? 8 : 0);
                        wallX[wall * 2] = (byte) x0;
                        wallY[wall * 2] = (byte) y0;
                        wallX[wall * 2 + 1] = (byte) (x0 + (dir & 1) * 8);
                        wallY[wall * 2 + 1] = (byte) (y0 + (dir & 1 ^ 1) * 8);
                        if (nx >= 0 && ny >= 0 && nx < 32 && ny < 32) {
                            int neighbour = ny * 32 + nx;
                            // Even walls take the low nibble and odd walls the high one.
                            wallTypes[wall >> 1] |= wallStyles[neighbour] << ((wall & 1) << 2);
                            if ((heights[t] & 255) < (heights[neighbour] & 255)) {
                                heights[neighbour] = heights[t];
                            }
                        }
                        wallTile[wall] = (short) t;
                    }
                    wall++;
                }
            }
        }
        // A solid tile with no open neighbour on the grid still holds 255, which reads as -1 as a
        // byte; it becomes 0.
        for (int t = 0; t < 1024; t++) {
            if (heights[t] == -1) {
                heights[t] = 0;
            }
        }
    }

    /** Floor height in map units at (x, y) in map units; 0 off the grid. */
    public static final int heightAt(int x, int y) {
        // The grid is 32 tiles of 64 units, 2048 units a side.
        if (x < 0 || y < 0 || x >= 2048 || y >= 2048) {
            return 0;
        }
        return heights[(y >> 6) * 32 + (x >> 6)] & 255;
    }

    public static final void reset() {
        effectDuration = 0;
        effectType = 0;
        transitionDuration = 0;
        shownShade = -1;
        highlightActive = false;
        affine = false;
        offsetX = 0;
        offsetY = 0;
    }

    public static final void unload() {
        entityCount = 0;
        wallCount = 0;
        entityData = null;
        entityFlags = null;
        cells = null;
        wallX = null;
        wallY = null;
        wallTypes = null;
        wallTile = null;
        textures = null;
        pictures = null;
        pictureImages = null;
        tileFlags = new byte[1024];
        heights = new byte[1024];
    }

    public static final void startEffect(int duration, int type) {
        effectStart = App.now();
        effectDuration = duration;
        effectType = type;
    }

    public static final boolean isEffectActive() {
        // A duration of 0 means no effect.
        return effectDuration != 0 && App.now() - effectStart < effectDuration;
    }

    /** The next frames fade in from black over duration ms. */
    public static final void startTransition(int duration, int type) {
        transitionStart = App.now();
        transitionDuration = duration;
    }

    /** True while a transition is running. */
    public static final boolean viewChanged() {
        return transitionDuration != 0;
    }

    /** True when the transition changed the picture since the last call. */
    public static final boolean needsRepaint() {
        boolean changed = shownShade != transitionShade;
        shownShade = transitionShade;
        return changed;
    }

    /**
     * Draws the view from (x, y, z) (map units times 16) into BlitBuffers.colorBuffer: tiles far
     * to near by their grid distance from the eye, each with floor, ceiling, walls, steps and
     * entities, so nearer ones paint over farther ones.
     */
    public static final void renderView(int x, int y, int z, int yaw, int pitch, int roll, int fov) {
        int t0 = App.now();
        int tris = Blitter.polygonsRasterized;
        int h = BlitBuffers.clipH;
        // Vertical fov follows the clip aspect: fov * h / w.
        BlitBuffers.setupTransform(x, y, z, yaw, pitch, roll, fov, fov * h / BlitBuffers.clipW);
        BlitBuffers.viewMatrix = BlitBuffers.transformMatrix;
        BlitBuffers.clearViewport(0);
        if (textures == null) {
            // unloaded: the view stays black
            return;
        }
        Scene.dest = BlitBuffers.colorBuffer;
        // the ceiling pattern turns with the view: about 4 texture units per pixel
        int focal = BlitBuffers.cameraMatrix[5] * h >> 15;
        pitch &= 1023;
        offsetX = -(yaw & 1023) * focal * 1608 >> 16;
        offsetY = -(pitch > 512 ? pitch - 1024 : pitch) * focal * 1608 >> 16;
        for (int n = 0; n < wallCount; n++) {
            // A wall facing a seen tile gets bit 8 in its nibble. The bit is never cleared here.
            if ((tileFlags[wallTile[n]] & 0x80) != 0) {
                wallTypes[n >> 1] |= 8 << ((n & 1) << 2);
            }
        }
        for (int t = 0; t < 1024; t++) {
            // The per-tile entity lists are rebuilt every frame: tileFirst is the head, entityNext
            // the link and -1 the end.
            tileFirst[t] = -1;
        }
        SceneRenderer.spriteCount = entityCount;
        SceneRenderer.spritesVisible = 0;
        SceneRenderer.spritesDrawn = 0;
        SceneRenderer.lightsTotal = 0;
        SceneRenderer.lightsVisible = 0;
        for (int i = 0; i < entityCount; i++) {
            // The mask includes the hidden bit, so a hidden glow is not counted as a light.
            if ((entityFlags[i] & 0x100ff) == GLOW) {
                SceneRenderer.lightsTotal++;
            }
            int ex = entityData[entityXOffset + i];
            int ey = entityData[entityYOffset + i];
            // Entities with picture 0, hidden ones and those off the grid are never linked, so
            // they are never drawn.
            if ((entityFlags[i] & 255) != 0 && (entityFlags[i] & 0x10000) == 0 && ex >= 0 && ey >= 0 && ex < 2048 && ey < 2048) {
                int t = (ey >> 6) * 32 + (ex >> 6);
                entityNext[i] = tileFirst[t];
                tileFirst[t] = i;
            }
        }
        int t1 = App.now();
        SceneRenderer.setupTime = t1 - t0;
        // A tile is 64 * 16 = 1024 view units.
        int eyeX = x >> 10;
        int eyeY = y >> 10;
        int fx = -BlitBuffers.transformMatrix[2];
        int fy = -BlitBuffers.transformMatrix[6];
        Blitter.cellsTotal = 0;
        Blitter.cellsDrawn = 0;
        Blitter.trisTotal = 0;
        // Diamond rings at grid distance 18 down to 0, farthest first, kept within 9 tiles on each
        // axis.
        for (int d = RANGE * 2; d >= 0; d--) {
            for (int dx = -d; dx <= d; dx++) {
                int dy = d - Math.abs(dx);
                if (dx < -RANGE || dx > RANGE || dy > RANGE) {
                    continue;
                }
                do {
                    int tx = eyeX + dx;
                    int ty = eyeY + dy;
                    if (!solid(tx, ty)) {
                        Blitter.cellsTotal++;
                        // skip tiles wholly behind the eye (724 = half a tile diagonal)
                        if (((tx * 1024 + 512 - x) * fx + (ty * 1024 + 512 - y) * fy >> 14) > -724) {
                            Blitter.cellsDrawn++;
                            drawTile(tx, ty);
                        }
                    }
                    // Visits +dy, then -dy. When dy is 0, the loop body runs only once.
                    dy = -dy;
                } while (dy < 0);
            }
        }
        Blitter.trisDrawn = Blitter.polygonsRasterized - tris;
        if (transitionDuration != 0) {
            int elapsed = App.now() - transitionStart;
            if (elapsed >= transitionDuration) {
                transitionDuration = 0;
            } else {
                // Shade goes from 0 to 255 over the duration: halfway gives 128. At the end the
                // duration is cleared and no darkening applies.
                transitionShade = elapsed * 256 / transitionDuration;
                darken(transitionShade);
            }
        }
        // Negated remaining / duration times 16384. For example, 250 of 1000 left gives -4096. The
        // remaining time must stay below 131072 or the shift overflows.
        Effects.power = isEffectActive() ? -((effectStart + effectDuration - App.now()) << 14) / effectDuration : 0;
        int t2 = App.now();
        SceneRenderer.drawTime = t2 - t1;
        SceneRenderer.renderTime = t2 - t0;
    }

    private static void darken(int brightness) {
        int[] buf = BlitBuffers.colorBuffer;
        for (int row = BlitBuffers.clipY; row < BlitBuffers.bottomBound; row++) {
            // Each row is darkened only from rightBound - clipW up to rightBound.
            int end = row * BlitBuffers.viewWidth + BlitBuffers.rightBound;
            for (int i = end - BlitBuffers.clipW; i < end; i++) {
                buf[i] = 0xFF000000 | shade(buf[i], brightness);
            }
        }
    }

    private static void drawTile(int tx, int ty) {
        int t = ty * 32 + tx;
        int flag = tileFlags[t];
        // Heights times 16 put them in view units, where a tile is 1024.
        int floor = (heights[t] & 255) << 4;
        int x0 = tx << 10;
        int y0 = ty << 10;
        int x1 = x0 + 1024;
        int y1 = y0 + 1024;
        // floor, then the ceiling 64 units above it
        Scene.indices = textures[(flag & 8) != 0 ? 5 : (flag & 0x10) != 0 ? 6 : (flag & 0x20) != 0 ? 4 : 2];
        BlitBuffers.flipped = false;
        corner(0, x0, y0, floor, 0, 0);
        corner(1, x1, y0, floor, 1024, 0);
        corner(2, x1, y1, floor, 1024, 1024);
        corner(3, x0, y1, floor, 0, 1024);
        polygon();
        Scene.indices = textures[3];
        affine = true;
        // Corners run in reverse order to the floor's. affine takes the texture from screen
        // position, so u and v are 0.
        corner(0, x0, y0, floor + 1024, 0, 0);
        corner(1, x0, y1, floor + 1024, 0, 0);
        corner(2, x1, y1, floor + 1024, 0, 0);
        corner(3, x1, y0, floor + 1024, 0, 0);
        polygon();
        // Cleared so the walls and entities after it use their own u and v.
        affine = false;
        // sides, each facing into this tile: walls, step risers and the drops of ceilings
        for (int dir = 0; dir < 4; dir++) {
            int nx = tx + (dir == 0 ? 1 : dir == 2 ? -1 : 0);
            int ny = ty + (dir == 1 ? 1 : dir == 3 ? -1 : 0);
            // the side runs from a to b along this tile's edge, right to left as seen from inside
            int ax = dir == 0 || dir == 3 ? x1 : x0;
            int ay = dir < 2 ? y1 : y0;
            int bx = dir < 2 ? x1 : x0;
            int by = dir == 1 || dir == 2 ? y1 : y0;
            if (solid(nx, ny)) {
                int style = nx < 0 || ny < 0 || nx > 31 || ny > 31 ? 0 : wallStyles[ny * 32 + nx];
                // A '%' wall uses texture 1; every other wall, and the grid border, uses texture
                // 0.
                side(ax, ay, bx, by, floor, floor + 1024, style == 6 ? 1 : 0);
            } else {
                int other = (heights[ny * 32 + nx] & 255) << 4;
                if (other > floor) {
                    side(ax, ay, bx, by, floor, other, (tileFlags[ny * 32 + nx] & 0x20) != 0 ? 4 : 2);
                } else if (other < floor) {
                    side(ax, ay, bx, by, other + 1024, floor + 1024, 0);
                }
            }
        }
        for (int i = tileFirst[t]; i >= 0; i = entityNext[i]) {
            drawEntity(i, floor);
        }
    }

    private static void corner(int i, int x, int y, int z, int u, int v) {
        Vertex c = quad[i];
        c.x = x;
        c.y = y;
        c.z = z;
        c.u = u;
        c.v = v;
    }

    private static void polygon() {
        Blitter.trisTotal++;
        BlitBuffers.drawPolygon(quad, 4);
    }

    /** An upright face over the line a-b, seen from the side where a is on the right. */
    private static void side(int ax, int ay, int bx, int by, int z0, int z1, int texture) {
        Scene.indices = textures[texture];
        BlitBuffers.flipped = true;
        // v is -z, so one tile height spans 1024 texture units down the face.
        corner(0, ax, ay, z0, 1024, -z0);
        corner(1, bx, by, z0, 0, -z0);
        corner(2, bx, by, z1, 0, -z1);
        corner(3, ax, ay, z1, 1024, -z1);
        polygon();
    }

    private static void drawEntity(int i, int floor) {
        int flag = entityFlags[i];
        int picture = flag & 255;
        // Only pictures 1 to 8 are loaded.
        if (picture > 8) {
            return;
        }
        SceneRenderer.spritesVisible++;
        int px = entityData[entityXOffset + i] << 4;
        int py = entityData[entityYOffset + i] << 4;
        if ((flag & PANEL) != 0) {
            // Any panel-along-x bit makes the panel span x; otherwise it spans y. Either way it is
            // half a tile on each side of the centre.
            int ex = (flag & 0x3000000) != 0 ? 512 : 0;
            int ey = 512 - ex;
            Scene.indices = pictureImages[picture];
            BlitBuffers.flipped = true;
            // Culling is set to 0 for the panel and put back to 2 after it.
            BlitBuffers.cullMode = 0;
            corner(0, px - ex, py - ey, floor, 0, 0);
            corner(1, px + ex, py + ey, floor, 1024, 0);
            corner(2, px + ex, py + ey, floor + 1024, 1024, -1024);
            corner(3, px - ex, py - ey, floor + 1024, 0, -1024);
            polygon();
            BlitBuffers.cullMode = 2;
            SceneRenderer.spritesDrawn++;
            return;
        }
        // a 64-unit upright picture facing the eye: left foot, right foot, top
        int[] m = BlitBuffers.transformMatrix;
        int rx = m[0] >> 5;
        int ry = m[4] >> 5;
        Vertex[] corners = spriteCorners;
        corners[0].x = px - rx;
        corners[0].y = py - ry;
        corners[1].x = px + rx;
        corners[1].y = py + ry;
        corners[2].x = px;
        corners[2].y = py;
        corners[0].z = corners[1].z = floor;
        corners[2].z = floor + 1024;
        Vertex[] v = BlitBuffers.transformVertices(corners, 3);
        Vertex a = v[0];
        Vertex b = v[1];
        Vertex c = v[2];
        // If any corner has w below 256, the sprite is skipped; this also keeps the divides below
        // away from tiny w.
        if (a.w < 256 || b.w < 256 || c.w < 256) {
            return;
        }
        // Projected x is in eighths, rounded up to whole pixels.
        int left = BlitBuffers.cx + a.x * BlitBuffers.sx / a.w + 7 >> 3;
        int right = BlitBuffers.cx + b.x * BlitBuffers.sx / b.w + 7 >> 3;
        int bottom = BlitBuffers.cy + a.y * BlitBuffers.sy / a.w;
        int top = BlitBuffers.cy + c.y * BlitBuffers.sy / c.w;
        int l = Math.max(left, BlitBuffers.clipX);
        int r = Math.min(right, BlitBuffers.rightBound);
        if (right <= left || r <= l || bottom - top < 8) {
            return;
        }
        // columns 0..63 across left..right, 256 steps per sixteenth of a column
        a.u = (l - left << 18) / (right - left);
        b.u = (r - left << 18) / (right - left);
        a.z = 256;
        a.x = l << 3;
        b.x = r << 3;
        a.y = bottom;
        c.y = top;
        // a highlighted or glowing entity is drawn without fog
        if (picture == GLOW) {
            SceneRenderer.lightsVisible++;
        }
        // Highlighted entities (bits 8-15) and the glow use row 0, full brightness; others take a
        // fog row from depth.
        Scene.currentLut = (flag & 0xff00) != 0 || picture == GLOW ? BlitBuffers.rowTable[0] : BlitBuffers.getRow(8388607 / c.w << 16);
        Scene.indices = pictures[picture];
        BlitBuffers.spanData = pictures[picture];
        BlitBuffers.spanBounds[0] = 0;
        BlitBuffers.spanBounds[1] = 64;
        BlitBuffers.drawTexturedSpans(a, b, c, flag, false);
        SceneRenderer.spritesDrawn++;
    }
}
