import javax.microedition.lcdui.Graphics;

/**
 * Puts the 3D view (BlitBuffers.colorBuffer) on screen in the draw area, and keeps the view's
 * timings (ms) and counts for the debug readouts.
 */
public final class SceneRenderer {
    public static int renderTime;
    public static int setupTime;
    public static int drawTime;
    public static int blitTime;
    /** Glowing entities (exit portals) drawn this frame, and in the level. */
    public static int lightsVisible;
    public static int lightsTotal;
    public static int spritesVisible;
    public static int spritesDrawn;
    public static int spriteCount;
    public static int debugMask;
    /** Set in mode 18: only the view area (BlitBuffers.setRect) is put on screen. */
    public static boolean overlayMode;

    public static final void draw(Painter painter) {
        int[] buf = BlitBuffers.colorBuffer;
        if (buf == null) {
            return;
        }
        long start = System.currentTimeMillis();
        int w = BlitBuffers.viewWidth;
        int x = 0;
        int y = 0;
        int width = w;
        int height = BlitBuffers.viewHeight;
        // In overlay mode only the clip rectangle is sent, still taken from the full-width buffer.
        if (overlayMode) {
            x = BlitBuffers.clipX;
            y = BlitBuffers.clipY;
            width = BlitBuffers.clipW;
            height = BlitBuffers.clipH;
        }
        // cut to the clip by hand: the host's drawRGB does not clip
        Graphics g = painter.graphics;
        int ox = GameCanvas.drawBounds[0];
        int oy = GameCanvas.drawBounds[1];
        int left = Math.max(ox + x, g.getClipX());
        int top = Math.max(oy + y, g.getClipY());
        // Width and height become the overlap of the view and the Graphics clip; zero or less
        // means nothing is visible.
        width = Math.min(ox + x + width, g.getClipX() + g.getClipWidth()) - left;
        height = Math.min(oy + y + height, g.getClipY() + g.getClipHeight()) - top;
        if (width > 0 && height > 0) {
            // Source offset of the buffer pixel under (left, top), with rows w wide: a clip
            // starting 3 px right of ox and 2 rows below oy gives 2 * w + 3.
            g.drawRGB(buf, (top - oy) * w + left - ox, w, left, top, width, height, false);
        }
        // blitTime is set even when nothing was drawn.
        blitTime = (int) (System.currentTimeMillis() - start);
    }
}
