// The level's timers (World.timers, also reached as Level.events). Timer 0 is the timed run.
public final class Events
{
    private final int[] length = new int[4];
    private final int[] elapsed = new int[4];

    public static final void clear()
    {
        // Static, so it always acts on the shared World.timers.
        World.timers.reset();
        World.timerId = -1;
    }

    public final void reset()
    {
        for (int i = 0; i < length.length; i++)
        {
            length[i] = 0;
            elapsed[i] = 0;
        }
    }

    public final void start(int id, int ms)
    {
        length[id] = ms;
        elapsed[id] = 0;
    }

    // ms left on timer id, 0 when it is not running or has run out
    public final int count(int id)
    {
        return Math.max(0, length[id] - elapsed[id]);
    }

    // Sets how long timer id has run; every ten seconds, and once it has run out, the HUD says so.
    public final void update(int id, int ms)
    {
        // before is the ten-second band. For example, 25000 ms left gives band 2.
        int before = count(id) / 10000;
        elapsed[id] = ms;
        int left = count(id);
        // A timer with length 0 never started, so reaching 0 says nothing. Once run out, it fires
        // again whenever no text is pending.
        if (left / 10000 != before || left == 0 && length[id] != 0 && PageHistory.pendingTextId == -1)
        {
            // Text 31 means run out and text 30 marks a ten-second step. Either shows for 1500 ms.
            PageHistory.pendingTextId = Bitmap.packId((short) 4, (short) (left == 0 ? 31 : 30));
            PageHistory.pendingTextTime = App.gameTime + 1500;
            PageHistory.dirtyFlags |= 0x10;
        }
    }
}
