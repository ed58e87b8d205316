import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The game's sound player: sound n is the resource /snd<n>.wav.
public final class Display
{
    public static Player player;

    public static final void play(int n)
    {
        if (!Sound.isEnabled())
        {
            return;
        }
        reset();
        try
        {
            player = Manager.createPlayer(App.class.getResourceAsStream("/snd" + n + ".wav"), "audio/x-wav");
            player.start();
        }
        catch (Exception e)
        {
            App.report(e, n);
        }
    }

    // Stops and frees the sound that plays.
    public static final void reset()
    {
        if (player != null)
        {
            player.close();
            player = null;
        }
    }
}
