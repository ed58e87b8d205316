/**
 * One side of a polygon walked row by row by BlitBuffers.rasterize. x is in eighths of a pixel
 * and z (inverse depth) both carry 16 fraction bits; u and v are the premultiplied texture values.
 */
public final class Edge {
    public int x;
    public int z;
    public int u;
    public int v;
    public int dx;
    public int dz;
    public int du;
    public int dv;
    /** First row below this edge: the walk loads the next edge there. */
    public int row;

    /** Starts the edge at the first whole row at or below a and steps it per row toward b. */
    public final void setEdge(Vertex a, Vertex b) {
        // row is the ceiling of b.y / 8, so b.y = 17 gives 3.
        row = b.y + 7 >> 3;
        int h = b.y - a.y;
        // A flat or upward edge only sets row; its x, z, u, v and steps keep whatever they held.
        if (h <= 0) {
            return;
        }
        // eighths from a down to the first row centre
        int sub = ((a.y + 7 >> 3) << 3) - a.y;
        long sx = ((long) (b.x - a.x) << 16) / h;
        long sz = ((long) (b.z - a.z) << 16) / h;
        long su = ((long) (b.u - a.u) << 8) / h;
        long sv = ((long) (b.v - a.v) << 8) / h;
        x = (int) (((long) a.x << 16) + sx * sub);
        z = (int) (((long) a.z << 16) + sz * sub);
        u = a.u + (int) (su * sub >> 8);
        v = a.v + (int) (sv * sub >> 8);
        // A row is 8 eighths, so the per-eighth slope is scaled by 8. For u and v, the shift of 5
        // is that 8 times, less the 8 fraction bits.
        dx = (int) (sx << 3);
        dz = (int) (sz << 3);
        du = (int) (su >> 5);
        dv = (int) (sv >> 5);
    }
}
