import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The game's sound player: sound id is the resource /snd<id>.wav.
public final class Display
{
    public static Player player;

    public static final void play(int id)
    {
        if (!Sound.isEnabled())
        {
            return;
        }
        // Any sound still held is closed first, so only one player is open at a time and a new
        // sound cuts off the last one.
        reset();
        try
        {
            player = Manager.createPlayer(App.class.getResourceAsStream("/snd" + id + ".wav"), "audio/x-wav");
            player.start();
        }
        catch (Exception e)
        {
            // A missing or unplayable resource is reported and no sound plays; player may then be
            // null.
            App.report(e, id);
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
