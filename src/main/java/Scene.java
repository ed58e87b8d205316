/**
 * The texture state the Blitter span routines read, and the span drawer BlitBuffers calls: opaque
 * lookups of 64x64 textures (u and v carry 20 fraction bits after rasterize's shift) and opaque
 * sprite columns.
 */
public class Scene extends Blitter {
    public static int[] dest;
    public static byte[] indices;
    public static int[] currentLut;
    public static int maskU = 63;
    public static int maskV = 4032;
    public static int shiftU = 20;
    public static int shiftV = 14;

    public void renderSpan(int dst, int u, int v, int z, int stride, int du, int dv, int dz, int length) {
        // a sliver clipped at the near plane can round a pixel or two past the view
        if (dst < 0 || dst + (length - 1) * stride >= dest.length) {
            return;
        }
        // The row table is read again on every span, so a row change in BlitBuffers applies to the
        // next span.
        currentLut = BlitBuffers.currentRow;
        // A zero step in u or v picks the routine that holds that coordinate fixed.
        if (du == 0) {
            Blitter.copyLookupFixedU(dst, u, v, stride, dv, length);
        } else if (dv == 0) {
            Blitter.copyLookupFixedV(dst, u, v, stride, du, length);
        } else {
            Blitter.copyLookup(dst, u, v, stride, du, dv, length);
        }
    }

    public void averageRow(int dst, int u, int stride, int du, int length) {
        Blitter.copyRow(dst, u, stride, du, length);
    }
}
