/**
 * A polygon corner: position (world, then clip space, then screen eighths), texture u, v, and the
 * distance to the current clip plane.
 */
public final class Vertex {
    public int x;
    public int y;
    public int z;
    public int w;
    public int u;
    public int v;
    public int clip;
}
