import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// Stops the playing sound while the MIDlet is paused and goes on with it afterwards.
public final class SoundManager
{
    private static boolean paused;

    public static final void pause()
    {
        if (Display.player != null && Display.player.getState() == Player.STARTED)
        {
            try
            {
                Display.player.stop();
                // Set only after a stop that succeeded, so resume restarts only what pause itself
                // stopped.
                paused = true;
            }
            catch (MediaException e)
            {
                App.report(e, -1);
            }
        }
    }

    public static final void resume() throws MediaException
    {
        if (paused && Display.player != null)
        {
            Display.player.start();
        }
        // Always cleared, so a second resume does nothing.
        paused = false;
    }

    // Drops the sound if sound was switched off meanwhile.
    public static final void update()
    {
        if (!Sound.isEnabled())
        {
            Display.reset();
        }
    }
}
