// The turn and attack state: whose action plays (current, on target), for how long, the attack
// mark shown while a foe is in reach, and the reach limits.
public final class Popup
{
    // use reach, reach of the exit prompt, farthest focus (map units)
    public static final int[] distances = {80, 100, 256};
    /**
     * limits is the same array as distances, not a copy: a write through either one changes both.
     */
    public static final int[] limits = distances;
    // 9 entries per weapon tier; entry 4 is the HUD's status icon row
    public static final byte[] slots = new byte[17 * 9];
    public static Actor current;
    public static Actor target;
    public static Actor highlighted;
    // 1 while an action plays
    public static int state;
    public static int startTime;
    public static int duration;
    // hits the player took this turn (the HUD's red border)
    public static int hitsTaken;
    public static boolean visible;
    public static int offsetX;
    public static int offsetY;
    // ms from the frame's start to the end of the world's update (World.setClock)
    public static int debugTime;

    // actor acts on target (null: moves toward (x, y), or dies when its hit points are gone)
    public static final void show(Actor actor, Actor target, int x, int y, boolean quiet)
    {
        current = actor;
        Popup.target = target;
        state = 1;
        startTime = App.gameTime;
        duration = 350;
        actor.setActive(true);
        // Turn, start time and active flag are set before the branch, so a dying actor's fall is
        // timed like an action.
        if (actor.isDone())
        {
            World.kill(actor);
        }
        else if (target != null)
        {
            World.act(actor, target, quiet);
        }
        else
        {
            World.walk(actor, x, y);
        }
    }

    public static final int state()
    {
        // The action ends lazily: state drops to 0 only when state() is called at least duration
        // ms after startTime.
        if (state == 1 && App.gameTime - startTime >= duration)
        {
            state = 0;
        }
        return state;
    }

    // once per drawn frame, with the view's shake offset
    public static final void update(int dx, int dy)
    {
        state();
        // A changed shake offset repaints only while the popup is visible; the new offset is
        // stored either way.
        if (visible && (dx != offsetX || dy != offsetY))
        {
            PageHistory.dirtyFlags |= 1;
        }
        offsetX = dx;
        offsetY = dy;
    }

    public static final void setVisible(boolean on)
    {
        if (visible != on)
        {
            visible = on;
            PageHistory.dirtyFlags |= 1;
            GameCanvas.redrawFlags |= 16;
        }
    }

    public static final void close()
    {
        current = null;
        target = null;
        state = 0;
        hitsTaken = 0;
    }
}
