// The level info screen (mode 12): a panel over the view with the level's name, number and time.
public final class InfoScreen
{
    /**
     * Lays out a panel 16 px narrower than the screen and 80 px tall, centred on centerY, with
     * four text lines inside it.
     */
    public static final void paint(Painter p)
    {
        int w = GameCanvas.bounds[2] - 16;
        int x = 8;
        int y = GameCanvas.centerY - 40;
        p.setColor(0xff202838);
        p.fillRect(x, y, w, 80);
        p.setColor(0xffb0b0b0);
        p.drawRect(x, y, w - 1, 79);
        // A single pooled Bitmap is reused for every line, cleared with setLength(0) before each
        // and released once at the end.
        Bitmap text = Bitmap.obtain();
        text.setLength(0);
        Bitmap.appendText(5, (short) (Map.nameId & 0x3ff), text);
        p.drawText(text, x + w / 2, y + 6, 17);
        text.setLength(0);
        Bitmap.appendText(6, 35, text);
        text.append(" ");
        text.appendInt(GameCanvas.currentLevel);
        p.drawText(text, x + 10, y + 26, 20);
        // Negative elapsed time clamps to 0; e.g. 125 s gives 125 / 60 = 2 and 125 % 60 = 5, and
        // since 5 < 10 it prints "2:05".
        int seconds = Math.max(0, App.gameTime - Level.startTime) / 1000;
        text.setLength(0);
        Bitmap.appendText(6, 70, text);
        text.append(" ");
        text.appendInt(seconds / 60);
        text.append(seconds % 60 < 10 ? ":0" : ":");
        text.appendInt(seconds % 60);
        p.drawText(text, x + 10, y + 42, 20);
        text.setLength(0);
        Bitmap.appendText(6, 71, text);
        p.drawText(text, x + w / 2, y + 60, 17);
        text.release();
    }
}
