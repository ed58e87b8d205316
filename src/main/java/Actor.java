// Something that stands on the map: the player, or an entity of the level file.
public final class Actor
{
    // The body: stats and turn state. flags: 8 acting, 0x800 hostile, 0x1000 awake.
    public static final class Body
    {
        public int flags;
        public Stats stats = new Stats();
        // next in the turn order, and whom it acts on this turn
        public Actor next;
        public Actor target;
        public int action;
        public int phase;
        public int type;

        public final int getValue(int i)
        {
            return stats.get(i);
        }

        // ends the action that runs
        public final void stop()
        {
            flags &= ~8;
            target = null;
        }

        public final void reset()
        {
            stop();
            action = 0;
            phase = 0;
            next = null;
        }
    }

    // Stats: 0 hit points, 1 most hit points, 2 gold, 3 attack, 4 defence, 5 steadiness, 15 drunk.
    public static final class Stats
    {
        public short[] v = new short[16];
        public int tier = 3;

        public final int get(int i)
        {
            return v[i];
        }
    }

    // The definition, and the body (creatures only).
    public Level2 def;
    public Body body;
    // low 16 bits: entity index + 1 (0 for the player); 0x20000 shows a health bar;
    // 0x100000 a trigger or objective that has been reached
    public int flags;
    // next actor on the same tile
    public Actor next;
    // the name shown on the HUD; equal to def.id it means def's own name
    public int nameId;
    public short typeId;
    public int x, y;
    public int arg;
    private static final int[] pos = new int[2];

    public Actor(int typeId, int index, int x, int y, int arg)
    {
        def = Level2.table[typeId];
        this.typeId = (short) typeId;
        flags = index + 1;
        nameId = def.id;
        this.x = x;
        this.y = y;
        this.arg = arg;
        if (def.hp > 0)
        {
            body = new Body();
            // Only a hostile definition takes its hit points from arg, and only when arg is
            // positive; otherwise def.hp is used, for both the current and the most.
            int hp = arg > 0 && (def.flags & 0x800) != 0 ? arg : def.hp;
            body.stats.v[0] = body.stats.v[1] = (short) hp;
            body.stats.v[3] = (short) def.attack;
            // Of def.flags only the hostile bit is copied, so a new creature starts neither acting
            // nor awake.
            body.flags = def.flags & 0x800;
            if (body.flags != 0)
            {
                // Only hostile creatures get the health bar.
                flags |= 0x20000;
            }
        }
    }

    public final int index()
    {
        // The player, whose low 16 bits are 0, gives -1.
        return (flags & 0xFFFF) - 1;
    }

    /**
     * Returns one static array shared by every actor; the next call on any actor overwrites it, so
     * copy the values to keep them.
     */
    public final int[] position()
    {
        pos[0] = x;
        pos[1] = y;
        return pos;
    }

    public final int distanceTo(int px, int py)
    {
        int dx = Math.abs(px - x);
        int dy = Math.abs(py - y);
        // Approximate distance: the longer axis plus half the shorter, e.g. dx 4, dy 2 gives 5.
        return dx > dy ? dx + dy / 2 : dy + dx / 2;
    }

    // a creature whose hit points are gone
    public final boolean isDone()
    {
        // An actor without a body is never done.
        return body != null && body.stats.v[0] <= 0;
    }

    public final void setActive(boolean on)
    {
        if (on)
        {
            body.flags |= 8;
        }
        else
        {
            body.flags &= ~8;
        }
    }

    // leaves the turn order
    public final void remove()
    {
        // Needs a body. If this actor is not in the turn order, the list stays as it was and only
        // its own links are cleared.
        if (World.firstActor == this)
        {
            World.firstActor = body.next;
        }
        else
        {
            for (Actor a = World.firstActor; a != null; a = a.body.next)
            {
                if (a.body.next == this)
                {
                    a.body.next = body.next;
                    break;
                }
            }
        }
        body.next = null;
        body.target = null;
    }
}
