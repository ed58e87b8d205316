import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Text setup and the bitmap font. A font object is an instance: its glyphs are cut from one image
// at the places that /Font.rff gives.
public final class TextEngine
{
    public static MIDlet midlet;
    public static String encoding = "UTF-8";
    public static int advance = 7;
    public static int lineHeight = 12;
    // The font that Painter draws with: the last one created.
    public static TextEngine font;

    private final Image image;
    private final short[] glyphX = new short[256];
    private final short[] glyphY = new short[256];
    private final byte[] glyphW = new byte[256];
    private final byte[] glyphH = new byte[256];
    private final Hashtable tinted = new Hashtable();

    private TextEngine(Image image)
    {
        this.image = image;
    }

    public static final void init(MIDlet m)
    {
        midlet = m;
        // Painter has no font until the next createFont.
        font = null;
    }

    // /hdr: "key=value" lines; "languages=n" says how many languages the texts come in.
    public static final void loadHeader(byte[] data)
    {
        if (data == null) {
            return;
        }
        // The header bytes are read in the platform's default encoding, not in the encoding field.
        String text = new String(data);
        int pos = 0;
        while (pos < text.length())
        {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(pos, end).trim();
            pos = end + 1;
            if (line.startsWith("languages=")) {
                // Only a count above 1 sets multiLanguage; a value that is not a number throws out
                // of loadHeader.
                Bitmap.multiLanguage = Integer.parseInt(line.substring(10).trim()) > 1;
            }
        }
    }

    // Mode 1 reads the string tables as UTF-8, mode 0 as ISO-8859-1.
    public static final void setMode(int mode)
    {
        encoding = mode == 1 ? "UTF-8" : "ISO-8859-1";
        Bitmap.closeAll();
    }

    /**
     * /Font.rff: u16 glyph count, u8 advance, u8 line height, then per glyph u16 char, u16 x,
     * u16 y, u8 width, u8 height (big-endian), the glyph's box in the image.
     */
    public static final Object createFont(Image image, byte[] rff)
    {
        TextEngine f = new TextEngine(image);
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rff));
            int count = in.readUnsignedShort();
            // advance and lineHeight are static, so every font uses the values of the last file
            // read.
            advance = in.readUnsignedByte();
            lineHeight = in.readUnsignedByte();
            for (int i = 0; i < count; i++)
            {
                // Only the low byte of the char code is kept: 0x41 and 0x141 share a slot, and the
                // later entry wins.
                int c = in.readUnsignedShort() & 0xFF;
                f.glyphX[c] = (short) in.readUnsignedShort();
                f.glyphY[c] = (short) in.readUnsignedShort();
                f.glyphW[c] = (byte) in.readUnsignedByte();
                f.glyphH[c] = (byte) in.readUnsignedByte();
            }
        }
        catch (Exception e)
        {
            // A short or bad file still yields a font; glyphs that were not read keep width 0 and
            // are skipped when drawn.
            App.report(e, 1);
        }
        font = f;
        return f;
    }

    // The glyph image in one colour (RGB); 0xFFFFFF is the image as drawn.
    private final Image imageFor(int rgb)
    {
        // The alpha byte is dropped, so colours that differ only in alpha share one tinted image.
        rgb &= 0xFFFFFF;
        if (rgb == 0xFFFFFF) {
            return image;
        }
        // Each colour is built once per font and kept for the font's life; the cache never
        // shrinks.
        Integer key = new Integer(rgb);
        Image img = (Image) tinted.get(key);
        if (img == null)
        {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] px = new int[w * h];
            image.getRGB(px, 0, w, 0, 0, w, h);
            for (int i = 0; i < px.length; i++) {
                // Keeps each pixel's alpha and replaces its colour, so the glyph shapes come from
                // the alpha channel alone.
                px[i] = px[i] & 0xFF000000 | rgb;
            }
            img = Image.createRGBImage(px, w, h, true);
            tinted.put(key, img);
        }
        return img;
    }

    // Draws len chars from off in one line, the top left at x, y.
    public final void drawChars(Graphics g, char[] chars, int off, int len, int x, int y, int rgb)
    {
        Image img = imageFor(rgb);
        // Every char moves x by advance, drawn or not, so the text is monospaced.
        for (int i = off; i < off + len; i++, x += advance)
        {
            int c = chars[i];
            // Chars above 255 and chars without a glyph draw nothing but still take up their
            // space.
            if (c < 256 && glyphW[c] != 0) {
                g.drawRegion(img, glyphX[c], glyphY[c], glyphW[c], glyphH[c], 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // One line of text for code outside the game (the More Games panel).
    public final void drawString(Graphics g, String text, int x, int y, int anchor, int rgb)
    {
        // The width assumes the fixed advance: 10 chars at advance 7 are 70 wide, and HCENTER
        // moves x left by 35.
        int w = text.length() * advance;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        drawChars(g, text.toCharArray(), 0, text.length(), x, y, rgb);
    }
}
