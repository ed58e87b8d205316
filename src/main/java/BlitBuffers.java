/**
 * Renders polygons in software using fixed-point arithmetic, with all state kept in static fields
 * that every method shares. init allocates the matrices, vertex slots and buffers, and
 * setupTransform turns an eye position and angles into mvpMatrix and finalMatrix, where 16384
 * stands for 1.0. drawPolygon takes a polygon through back-face culling, then transformVertices
 * into the shared workVertices, then clipQuad or clipPolygon against the frustum planes, and
 * finally rasterize. rasterize projects to screen coordinates in eighths of a pixel, walks the
 * left and right edges, and hands each span to spanDrawer with a rowTable row from getRow. Bits 1,
 * 2, 4 and 8 of Map.flags switch these stages on, and because workVertices is reused, only one
 * polygon can be in progress at a time. Separately, hasVisiblePixels, updateDepth and
 * drawTexturedSpans work on a depth buffer holding one value per screen column, and on packed
 * vertical strips in spanData.
 */
public final class BlitBuffers {

    /**
     * Setting 0 turns culling off in drawPolygon; 2 drops faces whose facing value is negative,
     * and 1 drops faces whose facing value is positive.
     */
    public static int cullMode = 2;

    /**
     * Receives each span from rasterize through renderSpan and each vertical strip from
     * drawTexturedSpans through averageRow, so it must be set before either runs.
     */
    public static Blitter spanDrawer;

    public static int unusedCounter;

    /**
     * Near-plane distance that buildProjection writes into the perspective matrix.
     */
    public static int viewDistance = 256;

    /**
     * Computed once when the class loads, so later changes to viewDistance do not reach it.
     */
    public static int paddedDistance = viewDistance + 16;

    public static byte[] spanData;

    /**
     * Entries 0 and 1 give the first column index and the exclusive end of the columns held in
     * spanData.
     */
    public static int[] spanBounds = new int[4];

    /**
     * Set by rasterize from getRow before each renderSpan call, giving one table row per span.
     */
    public static int[] currentRow;

    /**
     * Must hold at least 16 rows, because getRow indexes it from 0 to 15.
     */
    public static int[][] rowTable;

    /**
     * init points all 16 entries at one shared 256-entry array, so a write through any index shows
     * through every index.
     */
    public static int[][] mipRows = new int[16][];

    public static int tileSize = 64;

    public static int maxSpans = 20;

    /**
     * Equals 63 for the default tileSize and is fixed when the class loads, as tileCount is.
     */
    public static int tileMask = tileSize - 1;

    public static int tileCount = tileSize;

    public static int fixedShift = 14;

    public static int fracMask = 4032;

    /**
     * When true, rasterize swaps x and y of each vertex and draws each span down a column,
     * stepping viewWidth per pixel. The affine branch of rasterize sets it back to false.
     */
    public static boolean flipped = false;

    public static int viewWidth;

    public static int viewHeight;

    /**
     * Holds viewWidth * viewHeight pixels in row-major order, allocated by init.
     */
    public static int[] colorBuffer;

    /**
     * Holds one value per screen column, not per pixel; smaller means nearer, and hasVisiblePixels
     * treats Integer.MAX_VALUE as a column not yet covered.
     */
    public static int[] depthBuffer;

    /**
     * Holds the full view rotation plus translation by minus the eye, row-major in 14-bit fixed
     * point; translateVertex moves along its columns.
     */
    public static int[] transformMatrix;

    /**
     * Holds a yaw-only rotation with the eye's x and y that setupTransform combines with a widened
     * perspective into finalMatrix.
     */
    public static int[] projectionMatrix;

    /**
     * Scratch space for buildProjection; setupTransform fills it twice, so afterwards it holds the
     * pitch-widened perspective.
     */
    public static int[] cameraMatrix;

    /**
     * Product of transformMatrix and the first perspective; transformVertices reads it.
     */
    public static int[] mvpMatrix;

    /**
     * Product of the yaw-only rotation and the widened perspective; transformVerticesSimple reads
     * it.
     */
    public static int[] finalMatrix;

    /**
     * A 20-slot scratch polygon: transformVertices writes it, the clippers reorder its Vertex
     * objects in place, and rasterize reads the first n entries.
     */
    public static Vertex[] workVertices;

    public static Vertex[] clipVerticesA;

    public static Vertex[] clipVerticesB;

    public static Vertex[] vertexPool = new Vertex[18];

    /**
     * Holds the left and right edge walkers that rasterize reuses for every polygon.
     */
    public static Edge[] edgeWalkers = {new Edge(), new Edge()};

    public static int fogStart = 32752;

    /**
     * Divides the value in getRow, so it must be nonzero.
     */
    public static int fogScale = 1;

    public static int zeroOffset = 0;

    /**
     * Holds the draw rectangle inside colorBuffer, set by setViewport; rightBound and bottomBound
     * below are its exclusive ends.
     */
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;


    /**
     * Holds clipX in eighths of a pixel, the unit that projected vertices use.
     */
    public static int scaledX;


    /**
     * Holds the last eighth still inside the right edge, (rightBound << 3) + 7.
     */
    public static int scaledRight;


    public static int rightBound;


    public static int bottomBound;


    /**
     * Holds half the clip width in eighths, so a vertex with x equal to w projects to cx + sx.
     */
    public static int sx;


    public static int cx;


    public static int sy;


    public static int cy;


    /**
     * Holds the eye position given to setupTransform, in the same space as the vertices passed to
     * drawPolygon, for the facing test.
     */
    public static int eyeX;


    public static int eyeY;


    public static int eyeZ;


    /**
     * Counters: drawPolygon counts culled and drawn polygons; clipQuad counts clipCount,
     * splitCount, fullCount and trivialCount.
     */
    public static int culledCount;


    public static int drawnCount;


    public static int clipCount;


    public static int splitCount;


    public static int fullCount;


    public static int trivialCount;


    /**
     * Must run before any drawing. It allocates every scratch array, then clears the whole buffer
     * and sets a viewport inset by one pixel, then sets the eye at the origin with 250 by 250
     * field values. It always returns true.
     */
    public static final boolean init(int width, int height) {
        mvpMatrix = new int[16];
        finalMatrix = new int[16];
        transformMatrix = new int[16];
        projectionMatrix = new int[16];
        cameraMatrix = new int[16];
        workVertices = new Vertex[20];

        for (int i = 0; i < workVertices.length; ++i)
            workVertices[i] = new Vertex();

        for (int i = 0; i < vertexPool.length; ++i) {
            vertexPool[i] = new Vertex();
        }

        BlitBuffers.mipRows[0] = new int[256];

        for (int i = 1; i < 16; ++i) {
            BlitBuffers.mipRows[i] = BlitBuffers.mipRows[0];
        }

        clipVerticesA = new Vertex[6];
        clipVerticesB = new Vertex[6];

        for (int i = 0; i < clipVerticesA.length; ++i) {
            clipVerticesA[i] = new Vertex();
            clipVerticesB[i] = new Vertex();
        }

        viewWidth = width;
        viewHeight = height;
        // Sized to one entry per column, matching the per-column tests in hasVisiblePixels and
        // updateDepth.
        depthBuffer = new int[viewWidth];
        colorBuffer = new int[viewWidth * viewHeight];
        // resetClip sizes and clears from viewWidth and viewHeight, so those must be set first.
        resetClip();
        setupTransform(0, 0, 0, 0, 0, 0, 250, 250);
        return true;
    }

    /**
     * Picks one of 16 rowTable rows from the upper 16 bits of a depth value, as rasterize passes
     * an edge z; rowTable must already be set.
     */
    public static final int[] getRow(int depth) {
        // Index from the inverse of depth >> 16, offset by fogStart and divided by fogScale; depth
        // >> 16 must be nonzero. Example with the defaults: 256 gives (32767 - 32752) << 4 = 240,
        // clamped to 15; 4096 gives a negative value, clamped to 0.
        int row = (8388607 / (depth >> 16) - fogStart << 4) / fogScale;
        // clamp the row index to 0..15 without branches
        row = (row & ~row >> 31) - 15;
        // Example: 240 becomes 225 after the first line, 225 & 0 gives 0, and adding 15 gives 15;
        // a value of 7 becomes -8, stays -8, and returns to 7.
        row = (row & row >> 31) + 15;
        return rowTable[row];
    }


    /**
     * Fills only the clip rectangle: it writes the first row pixel by pixel, then copies that row
     * down with System.arraycopy. The OR forces the top (alpha) byte to 0xFF, and the rectangle
     * must lie inside colorBuffer.
     */
    public static final void clearViewport(int color) {
        int[] pixels = colorBuffer;
        color |= 0xFF000000;
        int base = clipX + clipY * viewWidth;

        int x;
        for (x = 0; x < clipW; ++x) {
            pixels[base + x] = color;
        }

        x = base;

        for (int y = 1; y < clipH; ++y) {
            x += viewWidth;
            System.arraycopy(pixels, base, pixels, x, clipW);
        }

    }

    /**
     * Builds a row-major 4x4 matrix in 14-bit fixed point: rotation in the upper 3x3, and in row 3
     * the point (x, y, z) rotated and negated, so transforming a point subtracts that position
     * first.
     */
    public static final void buildRotationMatrix(int x, int y, int z, int yaw, int pitch, int roll, int[] matrix) {
        // Angles are table indices masked to 0..1023. Each cosine reads 256 entries ahead of its
        // sine, and the yaw and pitch sines read 512 entries further on than the roll sine.
        int sYaw = Map.sinTable[yaw + 512 & 1023] >> 2;
        int cYaw = Map.sinTable[yaw + 256 & 1023] >> 2;
        int sPitch = Map.sinTable[pitch + 512 & 1023] >> 2;
        int cPitch = Map.sinTable[pitch + 256 & 1023] >> 2;
        int sRoll = Map.sinTable[roll & 1023] >> 2;
        int cRoll = Map.sinTable[roll + 256 & 1023] >> 2;
        // These two products feed both the first and second columns, so they are computed once.
        int m0 = sRoll * sPitch >> 14;
        int m1 = cRoll * sPitch >> 14;
        matrix[0] = m0 * cYaw + cRoll * -sYaw >> 14;
        matrix[4] = m0 * sYaw + cRoll * cYaw >> 14;
        matrix[8] = sRoll * cPitch >> 14;
        matrix[1] = -(m1 * cYaw + -sRoll * -sYaw) >> 14;
        matrix[5] = -(m1 * sYaw + -sRoll * cYaw) >> 14;
        matrix[9] = -(cRoll * cPitch) >> 14;
        matrix[2] = -(cPitch * cYaw) >> 14;
        matrix[6] = -(cPitch * sYaw) >> 14;
        // This is a single table value already in 14-bit scale, so it needs no shift.
        matrix[10] = -(-sPitch);

        // Each translation entry is minus the position dotted with a rotation column. Example:
        // position (0, 0, 100) with matrix[10] = 16384 gives matrix[14] = -100.
        for (int i = 0; i < 3; ++i) {
            matrix[12 + i] = -(x * matrix[0 + i] + y * matrix[4 + i] + z * matrix[8 + i]) >> 14;
        }

        matrix[3] = 0;
        matrix[7] = 0;
        matrix[11] = 0;
        // A value of 1.0 here makes multiplyMatrices carry the other matrix's row 3 through at
        // full weight.
        matrix[15] = 16384;
    }

    /**
     * Row-vector perspective matrix; column 3 puts -z into w. verticalFov must be nonzero and
     * verticalFov / 2 must not hit a zero sine, or a division throws. Example: init passes 250
     * and 250, so view is 16384 and matrix[0] equals matrix[5].
     */
    public static final void buildProjection(int fov, int verticalFov, int[] matrix) {
        int halfFov = verticalFov >> 1;
        // view is fov / verticalFov in 14-bit form. Example: fov 500 with verticalFov 250 gives
        // view 32768, so matrix[0] comes out about half of matrix[5] and the view widens sideways.
        int view = fov << 14;
        view /= verticalFov;
        int sinHalf = Map.sinTable[halfFov & 1023] >> 2;
        int cosHalf = Map.sinTable[halfFov + 256 & 1023] >> 2;
        matrix[0] = (cosHalf << 14) / (view * sinHalf >> 14);
        matrix[4] = 0;
        matrix[8] = 0;
        matrix[12] = 0;
        matrix[1] = 0;
        matrix[5] = (cosHalf << 14) / sinHalf;
        matrix[9] = 0;
        matrix[13] = 0;
        matrix[2] = 0;
        matrix[6] = 0;
        matrix[10] = -16384;
        // Gives z' = -z - 2 * viewDistance. With w = -z, the test w + z' >= 0 holds only for
        // eye-space z <= -viewDistance, which makes it the near plane.
        matrix[14] = -2 * viewDistance;
        matrix[3] = 0;
        matrix[7] = 0;
        matrix[11] = -16384;
        matrix[15] = 0;
    }

    /**
     * Multiplies row-major 14-bit matrices; with row vectors, v * result applies a first and then
     * b. result must be a different array from a and b, because entries are written while both
     * inputs are still being read.
     */
    public static final void multiplyMatrices(int[] a, int[] b, int[] result) {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                result[i * 4 + j] = a[i * 4 + 0] * b[0 + j] +
                        a[i * 4 + 1] * b[4 + j] +
                        a[i * 4 + 2] * b[8 + j] +
                        a[i * 4 + 3] * b[12 + j] >> 14;
            }
        }
    }

    /**
     * Derives the projection values in eighths of a pixel. Example: clipX 1 and clipW 100 give sx
     * 400 and cx 404, so x = -w maps to 4 and x = w maps to 804, that is, 100.5 pixels.
     */
    private static void setViewport(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipW = width;
        clipH = height;
        rightBound = clipX + clipW;
        bottomBound = clipY + clipH;
        scaledX = clipX << 3;
        scaledRight = (rightBound << 3) + 8 - 1;
        sx = clipW << 2;
        sy = clipH << 2;
        cx = (clipX + clipW / 2 << 3) - 4;
        cy = (clipY + clipH / 2 << 3) - 4;
    }

    /**
     * Clears the whole buffer to opaque black, then sets the viewport one pixel inside the given
     * rectangle, leaving a one-pixel frame. Anding with -65 clears bit 64 of
     * GameCanvas.redrawFlags.
     */
    public static final void setClip(int x, int y, int width, int height) {
        if (clipX != x || clipY != y || clipW != width || clipH != height) {
            setViewport(0, 0, viewWidth, viewHeight);
            clearViewport(0);
            setViewport(x + 1, y + 1, width - 2, height - 2);
            GameCanvas.redrawFlags &= -65;
        }
    }

    /**
     * Sets the whole view minus a one-pixel border.
     */
    public static final void resetClip() {
        setClip(0, 0, viewWidth, viewHeight);
    }

    /** The camera rotation of the last view (transformMatrix): column 2 is minus the forward. */
    public static int[] viewMatrix;

    /** Back to the whole view area, cleared; nothing to do before init. */
    public static final void reset() {
        if (colorBuffer != null) {
            resetClip();
        }
    }

    /** Draws the view exactly inside the given rectangle of the buffer, with no frame. */
    public static final void setRect(int x, int y, int width, int height) {
        setClip(x - 1, y - 1, width + 2, height + 2);
    }

    public static final void setupTransform(int x, int y, int z, int yaw, int pitch, int roll, int fov, int verticalFov) {
        eyeX = x;
        eyeY = y;
        eyeZ = z;
        // Only yaw and pitch are masked here; buildRotationMatrix masks roll itself.
        yaw &= 1023;
        pitch &= 1023;
        buildRotationMatrix(x, y, z, yaw, pitch, roll, BlitBuffers.transformMatrix);
        // This matrix uses yaw alone with z = 0, for the flat path of transformVerticesSimple.
        buildRotationMatrix(x, y, 0, yaw, 0, 0, BlitBuffers.projectionMatrix);
        buildProjection(fov, verticalFov, BlitBuffers.cameraMatrix);
        // mvpMatrix must be built before cameraMatrix is overwritten just below.
        multiplyMatrices(BlitBuffers.transformMatrix, BlitBuffers.cameraMatrix, mvpMatrix);
        // Maps pitch to -511..512 so that looking up or down by the same amount widens the view
        // equally. Example: 1000 becomes -24, so fov + 24 is used.
        if (pitch > 512) {
            pitch -= 1024;
        }

        buildProjection(Math.abs(pitch) + fov, verticalFov, BlitBuffers.cameraMatrix);
        multiplyMatrices(BlitBuffers.projectionMatrix, BlitBuffers.cameraMatrix, finalMatrix);
    }

    /**
     * Moves v along the axes of transformMatrix in 14-bit units. Example: dx = 100 with matrix[10]
     * = 16384 lowers v.z by 100.
     */
    public static final void translateVertex(Vertex v, int dx, int dy, int dz) {
        if (dx != 0) {
            dx = -dx;
            v.x += BlitBuffers.transformMatrix[2] * dx >> 14;
            v.y += BlitBuffers.transformMatrix[6] * dx >> 14;
            v.z += BlitBuffers.transformMatrix[10] * dx >> 14;
        }

        if (dy != 0) {
            v.x += BlitBuffers.transformMatrix[0] * dy >> 14;
            v.y += BlitBuffers.transformMatrix[4] * dy >> 14;
            v.z += BlitBuffers.transformMatrix[8] * dy >> 14;
        }

        if (dz != 0) {
            dz = -dz;
            v.x += BlitBuffers.transformMatrix[1] * dz >> 14;
            v.y += BlitBuffers.transformMatrix[5] * dz >> 14;
            v.z += BlitBuffers.transformMatrix[9] * dz >> 14;
        }

    }

    /**
     * Clips the segment poly[0]..poly[1] against the planes w + x, w - x and w + z, moving
     * endpoints in place. It returns false when both ends lie outside one plane.
     */
    public static final boolean clipToFrustum(Vertex[] poly) {
        Vertex v0 = poly[0];
        Vertex v1 = poly[1];

        for (int plane = 0; plane < 3; ++plane) {
            int d0;
            int d1;
            switch (plane) {
                case 0: {
                    d0 = v0.w + v0.x;
                    d1 = v1.w + v1.x;
                    break;
                }
                case 1: {
                    d0 = v0.w - v0.x;
                    d1 = v1.w - v1.x;
                    break;
                }
                case 2: {
                    d0 = v0.w + v0.z;
                    d1 = v1.w + v1.z;
                    break;
                }
                default:
                    continue;
            }

            int outcode;
            // Bit 1 marks poly[0] outside and bit 2 marks poly[1] outside; when only one is set,
            // that end is moved onto the plane.
            if ((outcode = (d0 < 0 ? 1 : 0) | (d1 < 0 ? 2 : 0)) != 0) {
                if (outcode == 3) {
                    return false;
                }

                switch (outcode) {
                    case 1: {
                        // Example: d0 = -100 and d1 = 300 give t = 12288 (0.75), so v0 moves three
                        // quarters of the way from v1, where the plane distance is zero.
                        int t = (d1 << 14) / (d1 - d0);
                        v0.x = v1.x + ((v0.x - v1.x) * t >> 14);
                        v0.y = v1.y + ((v0.y - v1.y) * t >> 14);
                        v0.z = v1.z + ((v0.z - v1.z) * t >> 14);
                        v0.w = v1.w + ((v0.w - v1.w) * t >> 14);
                        v0.u = v1.u + ((v0.u - v1.u) * t >> 14);
                        v0.v = v1.v + ((v0.v - v1.v) * t >> 14);
                        break;
                    }
                    case 2: {
                        int t = (d0 << 14) / (d0 - d1);
                        v1.x = v0.x + ((v1.x - v0.x) * t >> 14);
                        v1.y = v0.y + ((v1.y - v0.y) * t >> 14);
                        v1.z = v0.z + ((v1.z - v0.z) * t >> 14);
                        v1.w = v0.w + ((v1.w - v0.w) * t >> 14);
                        v1.u = v0.u + ((v1.u - v0.u) * t >> 14);
                        v1.v = v0.v + ((v1.v - v0.v) * t >> 14);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Bit 1 of Map.flags gates everything, including the counters. Quads go to clipQuad; any other
     * count goes to clipPolygon from plane 0, and n plus the vertices added by cuts must stay
     * under the 20 workVertices slots.
     */
    public static final void drawPolygon(Vertex[] poly, int n) {
        if ((Map.flags & 1) != 0) {
            if (cullMode != 0) {
                Vertex v0 = poly[0];
                Vertex v1 = poly[1];
                Vertex v2 = poly[2];
                int e1x = v1.x - v0.x;
                int e1y = v1.y - v0.y;
                int e1z = v1.z - v0.z;
                int e2x = v2.x - v0.x;
                int e2y = v2.y - v0.y;
                int e2z = v2.z - v0.z;
                // Dots the eye-minus-vertex vector with the face normal from the cross product of
                // two edges. Each normal term is shifted by 14 to keep the products in int range.
                int facing = ((eyeX - v0.x) * (e1y * e2z - e1z * e2y >> 14)) +
                        ((eyeY - v0.y) * (e1z * e2x - e1x * e2z >> 14)) +
                        ((eyeZ - v0.z) * (e1x * e2y - e1y * e2x >> 14));
                if (cullMode == 2 && facing < 0 || cullMode == 1 && facing > 0) {
                    culledCount++;
                    return;
                }
            }

            drawnCount++;
            // The polygon is transformed even when bit 2 is off, though nothing is drawn in that
            // case.
            Vertex[] v = transformVertices(poly, n);
            if ((Map.flags & 2) != 0) {
                if (n == 4) {
                    clipQuad(v[0], v[1], v[2], v[3]);
                } else {
                    clipPolygon(0, n);
                }
            }
        }
    }

    /**
     * Applies mvpMatrix to each vertex as a row vector. Row 3 is added after the shift, because
     * buildRotationMatrix stores translation in plain units. It overwrites workVertices and
     * returns that array.
     */
    public static final Vertex[] transformVertices(Vertex[] src, int n) {
        int[] matrix = mvpMatrix;

        for (int i = 0; i < n; ++i) {
            Vertex s = src[i];
            Vertex d = workVertices[i];
            int sx = s.x;
            int sy = s.y;
            int sz = s.z;
            d.x = (sx * matrix[0] + sy * matrix[4] + sz * matrix[8] >> 14) + matrix[12];
            d.y = (sx * matrix[1] + sy * matrix[5] + sz * matrix[9] >> 14) + matrix[13];
            d.z = (sx * matrix[2] + sy * matrix[6] + sz * matrix[10] >> 14) + matrix[14];
            d.w = (sx * matrix[3] + sy * matrix[7] + sz * matrix[11] >> 14) + matrix[15];
            d.u = s.u;
            d.v = s.v;
        }

        return workVertices;
    }

    /**
     * Treats each source as lying in the plane z = 0 and uses finalMatrix; s.z is never read, and
     * d.y keeps whatever value the slot held before.
     */
    public static final Vertex[] transformVerticesSimple(Vertex[] src, int n) {
        int[] matrix = finalMatrix;

        for (int i = 0; i < n; ++i) {
            Vertex s = src[i];
            Vertex d = workVertices[i];
            int sx = s.x;
            int sy = s.y;
            d.x = (sx * matrix[0] + sy * matrix[4] >> 14) + matrix[12];
            d.z = (sx * matrix[2] + sy * matrix[6] >> 14) + matrix[14];
            d.w = (sx * matrix[3] + sy * matrix[7] >> 14) + matrix[15];
            d.u = s.u;
            d.v = s.v;
        }

        return workVertices;
    }

    /**
     * Divides by w to give screen x and y in eighths of a pixel. z becomes 8388607 / w, and u and
     * v are multiplied by it so they can be interpolated linearly on screen. w must be nonzero.
     */
    public static final void projectVertices(Vertex[] verts, int n) {
        for (int i = 0; i < n; ++i) {
            Vertex v = verts[i];
            v.x = cx + v.x * sx / v.w;
            v.y = cy + v.y * sy / v.w;
            v.z = 8388607 / v.w;
            v.u *= v.z;
            v.v *= v.z;
        }

    }

    /**
     * Projects the first n workVertices as projectVertices does, then scan-converts them. Bit 4 of
     * Map.flags gates the whole method, and bit 8 gates drawing.
     */
    public static final void rasterize(int n) {
        if ((Map.flags & 4) != 0) {
            for (int i = 0; i < n; ++i) {
                Vertex v = BlitBuffers.workVertices[i];
                v.x = BlitBuffers.cx + v.x * BlitBuffers.sx / v.w;
                v.y = BlitBuffers.cy + v.y * BlitBuffers.sy / v.w;
                if (Map.affine) {
                    flipped = false;
                    // In affine mode the texture coordinates come from the screen position, half a
                    // pixel of u per eighth; w = 1024 fixes z at 8191 for every vertex.
                    v.u = Map.offsetX + (v.x * 128 >> 8);
                    v.v = Map.offsetY + (v.y * 128 >> 8);
                    v.w = 1024;
                }

                v.z = 8388607 / v.w;
                v.u *= v.z;
                v.v *= v.z;
            }

            // Counted once per polygon that reaches projection, even when bit 8 stops the drawing.
            ++Blitter.polygonsRasterized;
            if ((Map.flags & 8) != 0) {
                if (BlitBuffers.flipped) {
                    // Swapping makes the edge walk run along columns, with offset and pixelStep
                    // adjusted to match below.
                    for (int i = 0; i < n; ++i) {
                        int tmp = workVertices[i].x;
                        workVertices[i].x = workVertices[i].y;
                        workVertices[i].y = tmp;
                    }
                }

                // The topmost vertex starts the walk; on a tie the lowest index wins.
                int minY = workVertices[0].y;
                int leftIndex = 0;

                for (int i = 1; i < n; ++i) {
                    if (BlitBuffers.workVertices[i].y < minY) {
                        minY = BlitBuffers.workVertices[i].y;
                        leftIndex = i;
                    }
                }

                int rightIndex = leftIndex;
                Vertex left = workVertices[leftIndex];
                Vertex right = workVertices[rightIndex];
                // Rounds up to the first whole pixel row at or below the top vertex.
                int y = minY + 7 >> 3;
                Edge le = edgeWalkers[0];
                Edge re = edgeWalkers[1];
                // Setting both rows to y makes the first pass load an edge on each side.
                re.row = y;
                le.row = y;
                int pixelStep = BlitBuffers.flipped ? BlitBuffers.viewWidth : 1;
                int topIndex = leftIndex;

                // walk both sides of the polygon from the topmost vertex
                while (true) {
                    if (y == le.row) {
                        // The indices meet once every edge is used; the topIndex test lets the
                        // left side leave the shared top vertex on the first pass.
                        if (leftIndex == rightIndex && leftIndex != topIndex) {
                            return;
                        }

                        // The left side walks backward through the vertex order and the right side
                        // walks forward, with each side wrapping at the array ends.
                        if (leftIndex == 0) {
                            leftIndex = n - 1;
                        } else {
                            --leftIndex;
                        }

                        Vertex previous = left;
                        left = workVertices[leftIndex];
                        le.setEdge(previous, left);
                    }

                    if (y == re.row) {
                        if (leftIndex == rightIndex) {
                            return;
                        }

                        if (++rightIndex == n) {
                            rightIndex = 0;
                        }

                        Vertex previous = right;
                        right = workVertices[rightIndex];
                        re.setEdge(previous, right);
                    }

                    // Draws until the sooner of the two edges ends, then loops back to load the
                    // next edge on that side.
                    int bottomRow = le.row < re.row ? le.row : re.row;
                    if (y > bottomRow) {
                        return;
                    }

                    for (; y != bottomRow; ++y) {
                        Edge leftEdge;
                        Edge rightEdge;
                        // A polygon can be wound either way, so the edge with the smaller x is
                        // taken as the left one on each row.
                        if (re.x < le.x) {
                            leftEdge = re;
                            rightEdge = le;
                        } else {
                            leftEdge = le;
                            rightEdge = re;
                        }

                        // Edge x carries 19 bits below the pixel (16 bits plus 3 bits of eighths).
                        // Adding 524287 rounds up, so the span covers pixels leftXc to rightXc -
                        // 1.
                        int leftXc = leftEdge.x + 524287 >> 19;
                        int rightXc;
                        if ((rightXc = rightEdge.x + 524287 >> 19) > leftXc) {
                            int offset;
                            if (BlitBuffers.flipped) {
                                offset = leftXc * BlitBuffers.viewWidth + y;
                            } else {
                                offset = y * BlitBuffers.viewWidth + leftXc;
                            }

                            // dx is the span width in eighths; the per-eighth steps below are
                            // multiplied by 8 when passed on, to give per-pixel steps.
                            int dx = rightEdge.x - leftEdge.x >> 16;
                            int leftZ = leftEdge.z >> 16;
                            // Dividing the premultiplied u and v by the upper bits of z recovers
                            // true texture coordinates at each span end, so perspective is exact
                            // at the ends and linear between them. z >> 16 must be nonzero.
                            int leftU = leftEdge.u / leftZ << 16;
                            int leftV = leftEdge.v / leftZ << 16;
                            int rightZ = rightEdge.z >> 16;
                            int rightU = rightEdge.u / rightZ << 16;
                            int rightV = rightEdge.v / rightZ << 16;
                            // A span narrower than one eighth uses the values at its right end
                            // with zero steps, which avoids dividing by zero.
                            if (dx == 0) {
                                // 268435456 gives depth >> 16 = 4096, which with the default
                                // fogStart and fogScale always selects row 0.
                                BlitBuffers.currentRow = getRow(Map.affine ? 268435456 : rightEdge.z);
                                BlitBuffers.spanDrawer.renderSpan(offset, rightU, rightV, rightEdge.z, pixelStep, 0, 0, 0, rightXc - leftXc);
                            } else {
                                // subPixel is how many eighths the first pixel center lies to the
                                // right of the edge, so each start value is advanced by that much.
                                int subPixel = (leftXc << 3) - (leftEdge.x >> 16);
                                int dz = (rightEdge.z - leftEdge.z) / dx;
                                int du = (rightU - leftU) / dx;
                                int dv = (rightV - leftV) / dx;
                                BlitBuffers.currentRow = getRow(Map.affine ? 268435456 : leftEdge.z);
                                BlitBuffers.spanDrawer.renderSpan(offset, leftU + du * subPixel, leftV + dv * subPixel, leftEdge.z + dz * subPixel, pixelStep, du << 3, dv << 3, dz << 3, rightXc - leftXc);
                            }
                        }

                        // Both walkers advance by their per-row deltas whether or not a span was
                        // drawn.
                        re.x += re.dx;
                        re.z += re.dz;
                        re.u += re.du;
                        re.v += re.dv;
                        le.x += le.dx;
                        le.z += le.dz;
                        le.u += le.du;
                        le.v += le.dv;
                    }
                }
            }
        }
    }

    /**
     * Tests the screen span a..b, with x in eighths and z as a reciprocal depth, against the
     * column depth buffer without writing to it. With checkDepth false, it only asks whether any
     * column in the span is still Integer.MAX_VALUE.
     */
    public static final boolean hasVisiblePixels(Vertex a, Vertex b, boolean checkDepth) {
        int startX = a.x + 7 >> 3;
        int endX = b.x + 7 >> 3;
        int[] depth = depthBuffer;
        // Clamping to the buffer rather than to the clip rectangle lets the test run across the
        // full width.
        if (startX < 0) {
            startX = 0;
        }

        if (endX > depth.length) {
            endX = depth.length;
        }

        if (endX <= startX) {
            return false;
        }
        if (checkDepth) {
            int zStep = (b.z - a.z) / (endX - startX);
            // Starts z at the first whole pixel. Example: a.x = -20 clamps startX to 0, so z = a.z
            // + 20 * zStep / 8, which is 2.5 pixel steps along.
            int z = a.z + (((startX << 3) - a.x) * zStep >> 3);

            for (; startX < endX; z += zStep) {
                // Converts the reciprocal back to a depth; z must be nonzero at every column.
                if (8388607 / z < depth[startX]) {
                    return true;
                }
                ++startX;
            }
        } else {
            for (; startX < endX; ++startX) {
                if (depth[startX] == Integer.MAX_VALUE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks the span as hasVisiblePixels does, but keeps the nearer depth in each column. It
     * returns true if at least one column was lowered, so later tests against the same columns see
     * this span.
     */
    public static final boolean updateDepth(Vertex a, Vertex b)
    {
        int startX = a.x + 7 >> 3;
        int endX = b.x + 7 >> 3;
        int[] depth = depthBuffer;
        if(startX < 0)
            startX = 0;
        if(endX > depth.length)
            endX = depth.length;
        if(endX <= startX)
            return false;
        int zStep = (b.z - a.z) / (endX - startX);
        int z = a.z + (((startX << 3) - a.x) * zStep >> 3);
        boolean visible = false;
        for(; startX < endX; z += zStep)
        {
            int dp = 8388607 / z;
            if(dp < depth[startX])
            {
                depth[startX] = dp;
                visible = true;
            }
            startX++;
        }
        return visible;
    }

    /**
     * spanData is read as: a table of 4-bit pair counts per column, two per byte with even columns
     * in the low nibble, then (position, length) byte pairs. texelOffset is the sum of the lengths
     * of all pairs before dataOffset. Flag 0x20000 mirrors the column index; 0x40000 mirrors
     * within a column and negates the step.
     */
    public static final void drawTexturedSpans(Vertex a, Vertex b, Vertex c, int flags, boolean checkDepth) {
        int column = 0;
        // Pixels per texel of a 64-texel column in 12-bit fixed point, from a height in eighths.
        // Example: 512 eighths gives 4096 (1.0) and texelStep = 16777216 / 4096 = 4096. a.y must
        // differ from c.y or texelStep divides by zero.
        int scale = (a.y - c.y << 12) / 64 >> 3;
        int row = c.y >> 3;
        int texelStep = 16777216 / scale;
        if (0 != (flags & 0x40000)) {
            texelStep = -texelStep;
        }
        byte[] data = spanData;
        // the last two bytes hold the length of the packed span data
        int length = (data[data.length - 1] & 255) << 8 | data[data.length - 2] & 255;
        int countsOffset = data.length - length - 2;
        int minY = spanBounds[0];
        int maxY = spanBounds[1];
        // The count table takes half a byte per column, rounded up. Example: minY 10 and maxY 21
        // give 11 columns and 6 bytes, so the pairs start 6 bytes after countsOffset.
        int dataOffset = countsOffset + (maxY - minY + 1 >> 1);
        int texelOffset = 0;

        // The horizontal range is clipped to the clip rectangle before the per-pixel u step is
        // taken.
        int x = a.x + 7 >> 3;
        int endX = b.x + 7 >> 3;
        if (x < BlitBuffers.clipX) x = BlitBuffers.clipX;
        if (endX > BlitBuffers.rightBound) endX = BlitBuffers.rightBound;
        if (endX - x <= 0) {
            return;
        }
        int du = (b.u - a.u) / (endX - x);
        int u = a.u;

        for (; x < endX; ++x) {
            // Turns the interpolated u, divided by a.z, into a texture column from 0 to 63; a.z
            // must be nonzero.
            int v = u / a.z * 64 / 64 >> 4;
            if (0 != (flags & 0x20000)) v = 63 - v;
            if (v >= minY && v < maxY) {
                // Moves column forward or back to v, adding or removing each passed pair's
                // length so texelOffset and dataOffset stay matched to column.
                for (v -= minY; column < v; ++column) {
                    length = data[countsOffset + (column >> 1)] >> ((column & 1) << 2) & 15;
                    while (length-- > 0) {
                        texelOffset += data[dataOffset + 1];
                        dataOffset += 2;
                    }
                }
                while (column > v) {
                    --column;
                    length = data[countsOffset + (column >> 1)] >> ((column & 1) << 2) & 15;
                    while (length-- > 0) {
                        texelOffset -= data[dataOffset - 1];
                        dataOffset -= 2;
                    }
                }
                length = data[countsOffset + (column >> 1)] >> ((column & 1) << 2) & 15;
                while (length-- > 0) {
                    int pos = data[dataOffset++];
                    byte span = data[dataOffset++];
                    int spanU = texelOffset << 12;
                    texelOffset += span;
                    if (0 != (flags & 0x40000)) {
                        // Mirroring starts from the last texel of the pair and steps backward,
                        // since texelStep is already negated.
                        pos = 64 - (pos + span);
                        spanU += (span << 12) - 1;
                    }
                    // Texel rows scale to screen rows by scale / 4096. Example: row 100, scale
                    // 4096, pos 10 and span 5 give rows 110 to 114; if clipY is 112, two rows are
                    // cut, height becomes 3, and spanU advances by two texels.
                    int top = row + (pos * scale >> 12);
                    int height = scale * span >> 12;
                    // Rows cut at the top advance the texture start by texelStep each.
                    if (top < clipY) {
                        int cutRows = clipY - top;
                        height -= cutRows;
                        spanU += cutRows * texelStep;
                        top = clipY;
                    }
                    if (top + height > bottomBound) height = bottomBound - top;
                    if (height > 0) {
                        spanDrawer.averageRow(x + top * viewWidth, spanU, viewWidth, texelStep, height);
                    }
                }
                // Drawing this column moved dataOffset past its pairs, so column moves on to
                // match.
                ++column;
            }
            u += du;
        }
    }

    /**
     * Tests the four vertices against each plane in turn. It rasterizes them whole when every
     * plane passes, drops them when all four are outside one plane, and otherwise hands off to
     * clipPolygon from the first plane that cuts them. The four must be workVertices[0..3],
     * because clipPolygon and rasterize read that array.
     */
    public static final void clipQuad(Vertex v0, Vertex v1, Vertex v2, Vertex v3) {
        ++clipCount;
        int plane = 0;

        while (plane < 5) {
            int d0;
            int d1;
            int d2;
            int d3;
            switch (plane) {
                // The default branch computes plane 0; the loop stops before plane 5.
                default: {
                    d0 = v0.w + v0.x;
                    d1 = v1.w + v1.x;
                    d2 = v2.w + v2.x;
                    d3 = v3.w + v3.x;
                    break;
                }
                case 1: {
                    d0 = v0.w - v0.x;
                    d1 = v1.w - v1.x;
                    d2 = v2.w - v2.x;
                    d3 = v3.w - v3.x;
                    break;
                }
                case 2: {
                    d0 = v0.w + v0.y;
                    d1 = v1.w + v1.y;
                    d2 = v2.w + v2.y;
                    d3 = v3.w + v3.y;
                    break;
                }
                case 3: {
                    d0 = v0.w - v0.y;
                    d1 = v1.w - v1.y;
                    d2 = v2.w - v2.y;
                    d3 = v3.w - v3.y;
                    break;
                }
                case 4: {
                    d0 = v0.w + v0.z;
                    d1 = v1.w + v1.z;
                    d2 = v2.w + v2.z;
                    d3 = v3.w + v3.z;
                    break;
                }
                case 5: {
                    d0 = v0.w - v0.z;
                    d1 = v1.w - v1.z;
                    d2 = v2.w - v2.z;
                    d3 = v3.w - v3.z;
                    break;
                }
            }

            int outcode;
            // Each bit marks one vertex behind the current plane; a value of 0 moves on to the
            // next plane.
            if ((outcode = (d0 < 0 ? 1 : 0) | (d1 < 0 ? 2 : 0) | (d2 < 0 ? 4 : 0) | (d3 < 0 ? 8 : 0)) == 0) {
                ++plane;
                continue;
            }

            if (outcode == 15) {
                ++trivialCount;
                return;
            }

            ++splitCount;
            // Every earlier plane kept all four vertices, so clipping can start at this plane.
            clipPolygon(plane, 4);
            return;
        }

        ++fullCount;
        rasterize(4);
    }

    /**
     * Clips workVertices[0..n) against each plane from the given one up to 4, then rasterizes what
     * remains. Vertex objects are only reordered, never dropped, so all 20 slots survive for the
     * next polygon.
     */
    public static final void clipPolygon(int plane, int n) {
        for (; plane < 5; ++plane) {
            int i;
            switch (plane) {
                default:
                    for (i = 0; i < n; ++i) {
                        workVertices[i].clip = workVertices[i].w + workVertices[i].x;
                    }
                    break;
                case 1:
                    for (i = 0; i < n; ++i) {
                        workVertices[i].clip = workVertices[i].w - workVertices[i].x;
                    }
                    break;
                case 2:
                    for (i = 0; i < n; ++i) {
                        workVertices[i].clip = workVertices[i].w + workVertices[i].y;
                    }
                    break;
                case 3:
                    for (i = 0; i < n; ++i) {
                        workVertices[i].clip = workVertices[i].w - workVertices[i].y;
                    }
                    break;
                case 4:
                    for (i = 0; i < n; ++i) {
                        workVertices[i].clip = workVertices[i].w + workVertices[i].z;
                    }
                    break;
                case 5:
                    for (i = 0; i < n; ++i) {
                        workVertices[i].clip = workVertices[i].w - workVertices[i].z;
                    }
                    break;
            }

            // First pass: a new vertex is placed on each edge whose ends lie on opposite sides of
            // the plane.
            for (i = 0; i < n; ++i) {
                int next;
                if ((next = i + 1) == n) {
                    next = 0;
                }

                if ((workVertices[i].clip < 0 ? 1 : 0) != (workVertices[next].clip < 0 ? 1 : 0)) {
                    // When i is the last vertex, the new vertex simply takes slot n and next stays
                    // at 0.
                    int span = n - 1 - i;
                    Vertex tmp;
                    if (span > 0) {
                        // the spare vertex past the end is moved in to hold the intersection
                        tmp = workVertices[n];
                        System.arraycopy(workVertices, i + 1, workVertices, i + 2, span);
                        workVertices[i + 1] = tmp;
                        ++next;
                    }

                    Vertex cut;
                    (cut = workVertices[i + 1]).clip = 0;
                    Vertex other;
                    // The interpolation always starts from the inside end, so t runs from that
                    // vertex toward the outside one.
                    if (workVertices[i].clip < 0) {
                        tmp = workVertices[next];
                        other = workVertices[i];
                    } else {
                        tmp = workVertices[i];
                        other = workVertices[next];
                    }

                    // Example: tmp.clip = 30 and other.clip = -10 give t = 49152 (0.75), which
                    // lands the new vertex where the distance is 30 - 40 * 0.75 = 0.
                    int t = (tmp.clip << 16) / (tmp.clip - other.clip);
                    cut.x = tmp.x + ((other.x - tmp.x) * t >> 16);
                    cut.y = tmp.y + ((other.y - tmp.y) * t >> 16);
                    cut.z = tmp.z + ((other.z - tmp.z) * t >> 16);
                    cut.w = tmp.w + ((other.w - tmp.w) * t >> 16);
                    cut.u = tmp.u + ((other.u - tmp.u) * t >> 16);
                    cut.v = tmp.v + ((other.v - tmp.v) * t >> 16);
                    ++n;
                    // Skips the new vertex; its clip of 0 counts as inside, so its edge to next is
                    // not split again.
                    ++i;
                }
            }

            // Second pass: outside vertices are removed and parked past the new end, where later
            // cuts can reuse them as spares.
            for (i = 0; i < n; ++i) {
                Vertex v;
                if ((v = workVertices[i]).clip < 0) {
                    System.arraycopy(workVertices, i + 1, workVertices, i, n - 1 - i);
                    --i;
                    --n;
                    workVertices[n] = v;
                }
            }

            // A polygon with fewer than three vertices left has no area, so nothing is drawn.
            if (n < 3) {
                return;
            }
        }

        rasterize(n);
    }
}
