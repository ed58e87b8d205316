// Sets up the host's services before the frame loop runs.
public final class Platform
{
    // The stored sound setting switches the sound on or off.
    public static final void init()
    {
        // Switching off also calls Display.reset, which drops any sound already set up.
        Sound.setEnabled(Options.soundEnabled());
    }
}
