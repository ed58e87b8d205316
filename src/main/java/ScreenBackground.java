import javax.microedition.lcdui.Graphics;

// The plain backdrop of the full-screen overlay (mode 22): black down to the soft-key bar.
public final class ScreenBackground
{
    public static final void draw(Graphics g)
    {
        g.setColor(0);
        // Covers only the area above bottomBarY, so the soft-key bar below is left as it is.
        g.fillRect(0, 0, GameCanvas.bounds[2], GameCanvas.bottomBarY);
    }
}
