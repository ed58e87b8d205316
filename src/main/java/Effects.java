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
        if (power >= 0) {
            return;
        }
        int[] b = GameCanvas.drawBounds;
        if (row == null || row.length < b[2]) {
            row = new int[b[2]];
        }
        int alpha = -power >> 6;
        if (alpha > 255) {
            alpha = 255;
        }
        for (int i = 0; i < b[2]; i++) {
            row[i] = alpha << 24;
        }
        for (int y = 0; y < b[3]; y++) {
            painter.graphics.drawRGB(row, 0, b[2], b[0], b[1] + y, b[2], 1, true);
        }
    }
}
