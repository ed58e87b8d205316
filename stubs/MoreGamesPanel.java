import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Stand-in for a vendor's cross-promotion panel (an ad service): it lists the entries of
// /moregames ("name=title" lines) with their images in the fonts handed to it; up and down move,
// the soft keys or Clear leave it (mode 22).
public abstract class MoreGamesPanel
{
    public Object[] fonts;
    public boolean visible;
    private final int width;
    private final int height;
    private String[] names = new String[0];
    private String[] titles = new String[0];
    private Image[] images;
    private int selected;
    private int top;

    public MoreGamesPanel(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public abstract Image loadImage(String name);

    public abstract void paintBackground(Graphics g);

    public final void load(byte[] data)
    {
        String text;
        try
        {
            text = new String(data, "UTF-8");
        }
        catch (Exception e)
        {
            return;
        }
        int count = 0;
        String[] lines = new String[16];
        for (int start = 0, end; start < text.length() && count < 16; start = end + 1)
        {
            end = text.indexOf('\n', start);
            if (end < 0)
            {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            if (line.indexOf('=') > 0)
            {
                lines[count++] = line;
            }
        }
        names = new String[count];
        titles = new String[count];
        for (int i = 0; i < count; i++)
        {
            int eq = lines[i].indexOf('=');
            names[i] = lines[i].substring(0, eq);
            titles[i] = lines[i].substring(eq + 1);
        }
    }

    // Opens the panel; its images load now and go when it closes.
    public final void show()
    {
        images = new Image[names.length];
        for (int i = 0; i < names.length; i++)
        {
            images[i] = loadImage(names[i]);
        }
        selected = 0;
        top = 0;
        visible = true;
    }

    private final void hide()
    {
        images = null;
        visible = false;
    }

    private final int rowHeight()
    {
        return 52;
    }

    // Glides the list so that the selected entry is in view.
    public final void update()
    {
        int want = selected * rowHeight() - (height - 40 - rowHeight()) / 2;
        want = Math.max(0, Math.min(want, names.length * rowHeight() - (height - 40)));
        top += (want - top) / 2;
        if (Math.abs(want - top) < 2)
        {
            top = want;
        }
    }

    public final void paint(Graphics g)
    {
        TextEngine font = (TextEngine) fonts[0];
        font.drawString(g, "More Games", width / 2, 4, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
        g.setClip(0, 20, width, height - 52);
        paintBackground(g);
        for (int i = 0; i < names.length; i++)
        {
            int y = 24 + i * rowHeight() - top;
            if (i == selected)
            {
                g.setColor(0x604020);
                g.fillRect(2, y - 2, width - 4, rowHeight() - 4);
            }
            if (images != null && images[i] != null)
            {
                g.drawImage(images[i], 6, y, Graphics.LEFT | Graphics.TOP);
            }
            font.drawString(g, titles[i], 60, y + 16, Graphics.LEFT | Graphics.TOP, 0xFFFFFF);
        }
        g.setClip(0, 0, width, height);
    }

    // Raw key codes: up and down move, the soft keys and Clear close the panel (the stand-in
    // opens no entry).
    public final void onKey(int key)
    {
        if (key == -1 || key == 50)
        {
            selected = Math.max(0, selected - 1);
        }
        else if (key == -2 || key == 56)
        {
            selected = Math.min(names.length - 1, selected + 1);
        }
        else if (key == -6 || key == -7 || key == -8)
        {
            hide();
        }
    }

    public final void onPointer(int x, int y)
    {
        int i = (y - 24 + top) / rowHeight();
        if (y < 20)
        {
            hide();
        }
        else if (i >= 0 && i < names.length)
        {
            selected = i;
        }
    }
}
