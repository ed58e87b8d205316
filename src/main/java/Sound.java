// Whether sounds play now: the stored setting, or off for a while (a level loads with sound off).
public final class Sound
{
    private static boolean enabled = true;

    public static final boolean isEnabled()
    {
        return enabled;
    }

    public static final void setEnabled(boolean on)
    {
        enabled = on;
        if (!on)
        {
            // Only switching off resets Display; switching on starts nothing.
            Display.reset();
        }
    }
}
