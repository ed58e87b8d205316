// A message in the text panel (mode 8) that closes with a key, as when a minigame ends.
public final class MessageBox
{
    // kind is the panel's message kind (GameCanvas.messageStyle), 2 for a plain message.
    public static final void show(short group, short id, int kind)
    {
        // Only group, id and kind vary; the other four arguments are always the same for this box.
        GameCanvas.showDialog(null, group, id, kind, 0, false);
    }
}
