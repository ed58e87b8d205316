import javax.microedition.lcdui.Graphics;

/**
 * Full-view effects drawn over the 3D view. power follows the map effect (Map.startEffect): from
 * -16384 at its start up to 0 at its end, the view fading in from black.
 */
public final class Effects {
    public static int power;
    private static int[] row;

    public static final void reset() {
        power = 0;
    }

    public static final void draw(Painter painter) {
        // At 0 or above there is no fade and nothing is drawn.
        if (power >= 0) {
            return;
        }
        // the view area cut to the clip (the host's drawRGB does not clip)
        int[] bounds = GameCanvas.drawBounds;
        Graphics g = painter.graphics;
        int left = Math.max(bounds[0], g.getClipX());
        int top = Math.max(bounds[1], g.getClipY());
        int width = Math.min(bounds[0] + bounds[2], g.getClipX() + g.getClipWidth()) - left;
        int bottom = Math.min(bounds[1] + bounds[3], g.getClipY() + g.getClipHeight());
        if (width <= 0) {
            return;
        }
        // The row buffer only grows, and is kept from frame to frame.
        if (row == null || row.length < width) {
            row = new int[width];
        }
        // alpha is -power / 64. For example, -8192 gives 128, and -16384 gives 256, which is
        // clamped to fully opaque black.
        int alpha = -power >> 6;
        if (alpha > 255) {
            alpha = 255;
        }
        for (int i = 0; i < width; i++) {
            row[i] = alpha << 24;
        }
        for (int y = top; y < bottom; y++) {
            // One translucent row per line, blended over the view.
            g.drawRGB(row, 0, width, left, y, width, 1, true);
        }
    }
}
