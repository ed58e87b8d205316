/*
 * Wraps a MIDP Graphics, which must be set in the graphics field before any call, with a stack of
 * saved clips, a movable drawing origin, anchor arithmetic, tiled and scaled image drawing, and
 * bitmap-font text. A frame runs begin(), then any number of setBounds()/flush() pairs for
 * sub-areas and setClip()/restoreClip() pairs, then end(). Image drawing resolves anchors itself
 * through ax and ay. Every text method funnels into text(), which measures the lines first and
 * then draws them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws on graphics. Anchors are the MIDP ones (1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP,
 * 32 BOTTOM; none means top left); transforms are the MIDP Sprite ones (0 to 7). Text goes
 * through the bitmap font, 12 pixels a line; '|' and '\n' start a new line.
 */
public final class Painter
{
    /**
     * Positions are already resolved to a top-left corner by ax and ay, so the platform drawRegion
     * always gets this anchor.
     */
    private static final int TL = Graphics.TOP | Graphics.LEFT;

    public Graphics graphics;
    /**
     * Each saved clip takes four ints (x, y, width, height), so eight clips fit; a push when full
     * saves nothing.
     */
    private final int[] clips = new int[32];
    /**
     * Counts ints rather than clips, moving in steps of four.
     */
    private int clipDepth;
    /**
     * clipDepth right after setBounds saved its clip; flush pops back to this point.
     */
    private int boundsDepth;
    /**
     * The translation setBounds added, kept so flush can undo it; a later setBounds overwrites it.
     */
    private int boundsX;
    private int boundsY;

    /**
     * Forgets the saved clips and the setBounds offset without touching the Graphics translation
     * or clip.
     */
    public final void reset()
    {
        clipDepth = 0;
        boundsX = 0;
        boundsY = 0;
    }

    // Starts a frame: the origin moves to the menu area and the clip covers the screen.
    public final void begin()
    {
        reset();
        // translate is relative, so subtracting the current translation puts the origin at the
        // menu corner: if translation is 5 and menuBounds[0] is 10, it moves by 5.
        graphics.translate(GameCanvas.menuBounds[0] - graphics.getTranslateX(), GameCanvas.menuBounds[1] - graphics.getTranslateY());
        // In the moved coordinates, -menuBounds[0] is screen x 0, so this clip spans the whole
        // screen.
        graphics.setClip(-GameCanvas.menuBounds[0], -GameCanvas.menuBounds[1], GameCanvas.bounds[2], GameCanvas.bounds[3]);
    }

    public final void end()
    {
        // Returns the origin to the screen's top left, whatever was added.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, GameCanvas.bounds[2], GameCanvas.bounds[3]);
        clipDepth = 0;
    }

    // Draws inside r from here to flush: the origin moves to r's corner, the clip to r, and r is
    // cleared to black.
    public final void setBounds(int[] r)
    {
        // The clip is saved before translating, so flush restores it in the old coordinates.
        pushClip();
        boundsDepth = clipDepth;
        boundsX = r[0];
        boundsY = r[1];
        graphics.translate(boundsX, boundsY);
        // This replaces the previous clip rather than intersecting with it.
        graphics.setClip(0, 0, r[2], r[3]);
        graphics.setColor(0);
        graphics.fillRect(0, 0, r[2], r[3]);
    }

    public final void flush()
    {
        graphics.translate(-boundsX, -boundsY);
        boundsX = 0;
        boundsY = 0;
        // Drops any clips pushed inside the bounds and not restored, so the next pop returns the
        // clip saved in setBounds.
        clipDepth = boundsDepth;
        restoreClip();
    }

    private final void pushClip()
    {
        if (clipDepth < clips.length)
        {
            clips[clipDepth++] = graphics.getClipX();
            clips[clipDepth++] = graphics.getClipY();
            clips[clipDepth++] = graphics.getClipWidth();
            clips[clipDepth++] = graphics.getClipHeight();
        }
    }

    public final void setClip(int x, int y, int w, int h)
    {
        // Replaces the clip after saving the old one; pair each call with restoreClip.
        pushClip();
        graphics.setClip(x, y, w, h);
    }

    public final void setClip(int[] r)
    {
        setClip(r[0], r[1], r[2], r[3]);
    }

    public final void restoreClip()
    {
        // With nothing saved this does nothing and the current clip stays.
        if (clipDepth >= 4)
        {
            clipDepth -= 4;
            graphics.setClip(clips[clipDepth], clips[clipDepth + 1], clips[clipDepth + 2], clips[clipDepth + 3]);
        }
    }

    public final void setColor(int argb)
    {
        // The alpha byte is dropped because Graphics takes RGB: 0xFF112233 becomes 0x112233.
        graphics.setColor(argb & 0xFFFFFF);
    }

    // Fills r (screen coordinates) with black.
    public final void fillBackground(int[] r)
    {
        graphics.setColor(0);
        // Subtracting the translation turns screen coordinates into local ones: after begin with
        // the menu at (10, 20), a rect at (10, 20) fills from local (0, 0).
        graphics.fillRect(r[0] - graphics.getTranslateX(), r[1] - graphics.getTranslateY(), r[2], r[3]);
    }

    public final void clearRect(int x, int y, int w, int h)
    {
        graphics.setColor(0);
        graphics.fillRect(x, y, w, h);
    }

    public final void fillRect(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    public final void fillRect(int x, int y, int w, int h, int argb)
    {
        setColor(argb);
        graphics.fillRect(x, y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h)
    {
        graphics.drawRect(x, y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h, int argb)
    {
        setColor(argb);
        graphics.drawRect(x, y, w, h);
    }

    // Outlines the w by h area that fillRect fills.
    public final void drawBox(int x, int y, int w, int h, int argb)
    {
        setColor(argb);
        // drawRect covers w + 1 pixels, so w - 1 outlines exactly x to x + w - 1.
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    // A raised edge: light along the top and left, dark along the bottom and right.
    public final void drawFrame(int light, int dark, int x, int y, int w, int h)
    {
        setColor(light);
        graphics.drawLine(x, y, x + w - 1, y);
        graphics.drawLine(x, y, x, y + h - 1);
        // The dark lines are drawn last, so the top-right and bottom-left corner pixels end up
        // dark.
        setColor(dark);
        graphics.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        graphics.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
    }

    public final void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawColoredLine(int x1, int y1, int x2, int y2, int argb)
    {
        setColor(argb);
        graphics.drawLine(x1, y1, x2, y2);
    }

    // A selection triangle, 7 by 11, pointing right (or left).
    public final void drawCursor(int x, int y, int anchor, boolean right)
    {
        // The caller's colour is put back at the end.
        int color = graphics.getColor();
        x = ax(x, 7, anchor);
        y = ay(y, 11, anchor);
        // Pointing right, the vertical back edge is at x and the tip at x + 6, halfway down at y +
        // 5; pointing left swaps them.
        int back = right ? x : x + 6;
        int tip = right ? x + 6 : x;
        graphics.setColor(0xFFD040);
        graphics.fillTriangle(back, y, back, y + 10, tip, y + 5);
        graphics.setColor(0);
        graphics.drawLine(back, y, back, y + 10);
        graphics.drawLine(back, y, tip, y + 5);
        graphics.drawLine(back, y + 10, tip, y + 5);
        graphics.setColor(color);
    }

    public final void drawCursor(int x, int y, int anchor)
    {
        drawCursor(x, y, anchor, true);
    }

    private static final int ax(int x, int w, int anchor)
    {
        // HCENTER wins over RIGHT; halving rounds down, so w = 7 gives x - 3.
        return (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    private static final int ay(int y, int h, int anchor)
    {
        // BASELINE is not handled here and acts as top.
        return (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
    }

    // The w by h region at sx, sy, transformed, its anchor point at x, y.
    public final void drawRegion(Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform)
    {
        if (w <= 0 || h <= 0) {
            return;
        }
        // Transforms 4 to 7 turn the region a quarter turn, so its on-screen box is h by w: a 10
        // by 20 region with HCENTER at x = 50 and transform 5 is 20 wide and starts at 40.
        int tw = transform >= 4 ? h : w;
        int th = transform >= 4 ? w : h;
        graphics.drawRegion(img, sx, sy, w, h, transform, ax(x, tw, anchor), ay(y, th, anchor), TL);
    }

    public final void drawRegion(Image img, int sx, int sy, int w, int h, int x, int y)
    {
        drawRegion(img, sx, sy, w, h, x, y, 0, 0);
    }

    public final void drawImage(Image img, int x, int y, int anchor, int transform)
    {
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), x, y, anchor, transform);
    }

    public final void drawImage(Image img, int x, int y, int anchor)
    {
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), x, y, anchor, 0);
    }

    public final void drawImage(Image img, int x, int y)
    {
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), x, y, 0, 0);
    }

    // Repeats the transformed image over the rectangle, cut at its edges.
    public final void drawSprite(Image img, int x, int y, int w, int h, int transform)
    {
        if (w <= 0 || h <= 0) {
            return;
        }
        // The clip is saved in locals rather than on the stack, so this works even when the stack
        // is full.
        int cx = graphics.getClipX();
        int cy = graphics.getClipY();
        int cw = graphics.getClipWidth();
        int ch = graphics.getClipHeight();
        // Intersects with the current clip, so tiles never spill beyond either.
        graphics.clipRect(x, y, w, h);
        int iw = img.getWidth();
        int ih = img.getHeight();
        int tw = transform >= 4 ? ih : iw;
        int th = transform >= 4 ? iw : ih;
        // Tiles step by the transformed size from x, y and the clip cuts the last ones: w = 50
        // with 16-pixel tiles draws at 0, 16, 32 and 48, showing 2 pixels of the last.
        for (int ty = y; ty < y + h; ty += th)
        {
            for (int tx = x; tx < x + w; tx += tw) {
                graphics.drawRegion(img, 0, 0, iw, ih, transform, tx, ty, TL);
            }
        }
        graphics.setClip(cx, cy, cw, ch);
    }

    public final void drawSprite(Image img, int x, int y, int w, int h)
    {
        drawSprite(img, x, y, w, h, 0);
    }

    // Scales the transformed region to dw by dh (nearest pixel).
    public final void drawStretched(Image img, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh, int transform)
    {
        if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0) {
            return;
        }
        // Two pixel arrays are allocated on every call, sized by the source and destination areas.
        int[] src = new int[sw * sh];
        img.getRGB(src, 0, sw, sx, sy, sw, sh);
        int tw = transform >= 4 ? sh : sw;
        int th = transform >= 4 ? sw : sh;
        int[] out = new int[dw * dh];
        for (int v = 0; v < dh; v++)
        {
            // Nearest-pixel sampling by integer division: with th = 4 and dh = 8, rows 0 and 1
            // read 0, rows 2 and 3 read 1.
            int tv = v * th / dh;
            for (int u = 0; u < dw; u++)
            {
                int tu = u * tw / dw;
                int px;
                int py;
                // Maps a position in the transformed image back to a source pixel; for transform
                // 2, tu = 0 reads column sw - 1, and for transform 5, px = tv and py = sh - 1 -
                // tu.
                switch (transform)
                {
                    case 1: px = tu; py = sh - 1 - tv; break;
                    case 2: px = sw - 1 - tu; py = tv; break;
                    case 3: px = sw - 1 - tu; py = sh - 1 - tv; break;
                    case 4: px = tv; py = tu; break;
                    case 5: px = tv; py = sh - 1 - tu; break;
                    case 6: px = sw - 1 - tv; py = tu; break;
                    case 7: px = sw - 1 - tv; py = sh - 1 - tu; break;
                    default: px = tu; py = tv; break;
                }
                out[v * dw + u] = src[py * sw + px];
            }
        }
        // The last argument keeps the source pixels' alpha.
        graphics.drawRGB(out, 0, dw, dx, dy, dw, dh, true);
    }

    public final void drawStretched(Image img, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh)
    {
        drawStretched(img, sx, sy, sw, sh, dx, dy, dw, dh, 0);
    }

    public final void drawStretched(Image img, int x, int y, int w, int h)
    {
        drawStretched(img, 0, 0, img.getWidth(), img.getHeight(), x, y, w, h, 0);
    }

    private static final boolean isBreak(char c)
    {
        return c == '|' || c == '\n';
    }

    /**
     * Draws count chars of b from start (count < 0: to the end), one line per '|', lineHeight
     * apart. Style 0 draws rgb over a black shadow, 1 fills other (the background) behind the text
     * first, 2 rings the text with other.
     */
    private final void text(Bitmap b, int x, int y, int anchor, int start, int count, int lineHeight, int style, int rgb, int other)
    {
        // With no font loaded nothing is drawn.
        TextEngine font = TextEngine.font;
        if (font == null) {
            return;
        }
        if (start < 0) {
            start = 0;
        }
        // A negative or overlong count runs to the end: length 10, start 8, count 5 gives end 10.
        int end = count < 0 || start + count > b.length ? b.length : start + count;
        if (end < start) {
            end = start;
        }
        int adv = TextEngine.advance;
        char[] chars = b.chars;
        int lines = 1;
        int maxW = 0;
        // The first pass only measures, with i reaching end so the last line closes: "AB|CDE" at
        // advance 6 gives 2 lines and maxW 18.
        for (int i = start, lineStart = start; i <= end; i++)
        {
            if (i == end || isBreak(chars[i]))
            {
                maxW = Math.max(maxW, (i - lineStart) * adv);
                if (i < end) {
                    lines++;
                }
                lineStart = i + 1;
            }
        }
        int h = lines * lineHeight;
        // With BASELINE, y is the first line's baseline, 3 pixels above the line's bottom;
        // otherwise the vertical anchor applies to the whole block.
        y = (anchor & Graphics.BASELINE) != 0 ? y - lineHeight + 3 : ay(y, h, anchor);
        int color = graphics.getColor();
        if (style == 1)
        {
            setColor(other);
            // The background reaches 2 pixels past the widest line at each side and 1 above.
            graphics.fillRect(ax(x, maxW, anchor) - 2, y - 1, maxW + 4, h + 1);
        }
        // Lines wholly above or below the clip are skipped, but y still advances.
        int top = graphics.getClipY() - lineHeight;
        int bottom = graphics.getClipY() + graphics.getClipHeight();
        for (int i = start, lineStart = start; i <= end; i++)
        {
            if (i < end && !isBreak(chars[i])) {
                continue;
            }
            int len = i - lineStart;
            int w = len * adv;
            // Centre and right anchors align each line on its own; with a left anchor, a centered
            // bitmap centres each line in the widest: maxW 18 and w 12 give x + 3.
            int lx = (anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0 ? ax(x, w, anchor) : b.centered ? x + (maxW - w) / 2 : x;
            if (len > 0 && y > top && y < bottom)
            {
                if (style == 0) {
                    // The black shadow sits one pixel right and down, under the text drawn after
                    // it.
                    font.drawChars(graphics, chars, lineStart, len, lx + 1, y + 1, 0);
                } else if (style == 2) {
                    // Four one-pixel offsets in the outline colour form the ring before the text
                    // goes on top.
                    font.drawChars(graphics, chars, lineStart, len, lx - 1, y, other);
                    font.drawChars(graphics, chars, lineStart, len, lx + 1, y, other);
                    font.drawChars(graphics, chars, lineStart, len, lx, y - 1, other);
                    font.drawChars(graphics, chars, lineStart, len, lx, y + 1, other);
                }
                font.drawChars(graphics, chars, lineStart, len, lx, y, rgb);
            }
            y += lineHeight;
            lineStart = i + 1;
        }
        // Puts back the colour saved before the background fill.
        graphics.setColor(color);
    }

    public final void drawText(Bitmap b, int x, int y, int anchor)
    {
        // White text over a black shadow, at the font's own line spacing.
        text(b, x, y, anchor, 0, -1, TextEngine.lineHeight, 0, 0xFFFFFF, 0);
    }

    public final void drawText(Bitmap b, int x, int y, int anchor, int start, int count)
    {
        text(b, x, y, anchor, start, count, TextEngine.lineHeight, 0, 0xFFFFFF, 0);
    }

    public final void drawTextLines(Bitmap b, int x, int y, int lineHeight, int anchor, int start, int count)
    {
        text(b, x, y, anchor, start, count, lineHeight, 0, 0xFFFFFF, 0);
    }

    // Text in fg on a box of bg.
    public final void drawStringColored(Bitmap b, int x, int y, int anchor, int bg, int fg)
    {
        text(b, x, y, anchor, 0, -1, TextEngine.lineHeight, 1, fg, bg);
    }

    public final void drawOutlinedText(Bitmap b, int x, int y, int anchor, int rgb, int outline)
    {
        text(b, x, y, anchor, 0, -1, TextEngine.lineHeight, 2, rgb, outline);
    }
}
