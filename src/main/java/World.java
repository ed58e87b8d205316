import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// The level being played: its actors and scripts, moving, using, fighting, the foes' turns, the
// level's end, the timed run and the saved games.
public final class World
{
    // each tile's actors (chained by Actor.next), the player, the level's entities by index
    public static final Actor[] tileEntities = new Actor[1024];
    public static final Actor[] players = new Actor[2];
    public static Actor player;
    // the turn order (chained by body.next)
    public static Actor firstActor;
    /**
     * Indexed like the map's entities; the start entity and types without a Level2.table entry
     * stay null.
     */
    private static Actor[] actors = new Actor[0];
    // what the last ray met, nearest first, and where along the ray (16384 = its end)
    public static Actor hitActor;
    /**
     * rayCast's max must be 1..16 to fit these arrays.
     */
    public static final Actor[] hitActors = new Actor[16];
    public static final int[] hitFractions = new int[16];
    public static int hitCount;
    // [0] the step being tried, [1] the arrival: bit 0 arrive, 4..11 direction, 8 forward, 4 back
    public static final int[] moveFlags = new int[2];
    private static boolean traced;
    private static boolean wallAhead;
    // script variables; 4 is the answer to a question (1 OK), 12 the level number
    public static final short[] scriptVars = new short[64];
    // the level's scripts by id (a queued message names its script here)
    public static Layout[] scripts = new Layout[0];
    /**
     * At most 8 events wait; fireEvent drops any more.
     */
    private static final Layout[] queue = new Layout[8];
    public static int pendingActions;
    public static int pendingEvents;
    public static boolean questActive;
    public static Layout cutscene;
    public static int cutsceneHeading;
    public static int cutsceneStart;
    public static int viewMode;
    // the timed run is timer 0 of timers
    public static final Events timers = new Events();
    public static int timerId = -1;
    public static int endTime;
    public static int pauseStart;
    // 0 foes defeated, 1 items taken, 4 a question is up, 13 slider rounds
    public static final int[] counters = new int[16];
    // cocktail bar n: red, green and blue left at 4n+1, 4n+2, 4n+3
    public static final int[] ingredientCounts = new int[16];
    // level n's name in text group 5 (as the level files name them)
    public static final short[] stageNameIds = {301, 302, 303, 304, 305, 306, 307, 308, 309, 310};
    public static boolean active, loaded, frozen, fromSave, firstEntry, gameOver, pendingSave, feedbackBlocked,
            redrawMap, relocatePending, changed, blocked;
    public static boolean fogEnabled = true;
    public static int pendingMoves, animating, fading, failState, tickCount, stepCount, startTime, levelValue,
            levelFlag, spawnCode;
    private static boolean hasStart, entry, turnDue;
    private static int loadedLevel = -1;
    private static Actor dying;
    private static DataInputStream restoreFrom;

    // a new game
    public static final void init()
    {
        for (int i = 0; i < scriptVars.length; i++)
        {
            scriptVars[i] = 0;
        }
        for (int i = 0; i < counters.length; i++)
        {
            counters[i] = 0;
        }
        spawnCode = 0;
        levelFlag = 0;
        // With entry false, the next initObjects puts the player at the map's start entity.
        entry = false;
        fromSave = false;
        firstEntry = true;
        gameOver = false;
        timerId = -1;
    }

    // stops what runs: turns, scripts, the timed run; the world stands still until a level loads
    public static final void halt()
    {
        Popup.close();
        // Dropping firstActor ends any turn order in progress; frozen stays set until resetMap.
        firstActor = null;
        cutscene = null;
        pendingActions = 0;
        turnDue = false;
        timerId = -1;
        frozen = true;
    }

    public static final void unload()
    {
        halt();
        for (int i = 0; i < tileEntities.length; i++)
        {
            tileEntities[i] = null;
        }
        actors = new Actor[0];
        scripts = new Layout[0];
        // player is null from here on, which placeViewer, enterLevel and setTileFlags check.
        player = players[0] = null;
        Level.focusActor = null;
        loadedLevel = -1;
    }

    // a level's map was loaded: forget the last one and read this one's scripts
    public static final void resetMap()
    {
        unload();
        frozen = false;
        failState = 0;
        fading = 0;
        hitActor = null;
        hitCount = 0;
        Popup.visible = false;
        // loadedLevel tells enterLevel that this level is already built, so an entry within it
        // moves the player at once.
        levelValue = loadedLevel = GameCanvas.currentLevel;
        hasStart = false;
        byte[] file = GameCanvas.readResource("/maps/level" + GameCanvas.currentLevel + ".txt");
        // A missing level file leaves the level with no scripts.
        String text = file == null ? "" : new String(file);
        Layout[] found = new Layout[64];
        int count = 0;
        for (int at = 0; at < text.length(); )
        {
            int end = text.indexOf('\n', at);
            String line = text.substring(at, end < 0 ? text.length() : end).trim();
            at = end < 0 ? text.length() : end + 1;
            // A script line is "s <id> <text>": "s 3 ..." fills scripts[3], and scripts gets
            // length 4. Ids must be 0..63 and followed by a space. Gaps stay null, and a repeated
            // id keeps the later line.
            if (line.startsWith("s "))
            {
                int sp = line.indexOf(' ', 2);
                int id = Integer.parseInt(line.substring(2, sp));
                found[id] = Layout.parse(id, line.substring(sp + 1));
                count = Math.max(count, id + 1);
            }
        }
        scripts = new Layout[count];
        System.arraycopy(found, 0, scripts, 0, count);
    }

    // the level's entities become actors; the start (type 1) places the player
    public static final void initObjects()
    {
        int count = Map.entityCount;
        actors = new Actor[count];
        for (int i = 0; i < count; i++)
        {
            int type = Map.entityData[Map.entityTypeOffset + i];
            int x = Map.entityData[Map.entityXOffset + i];
            int y = Map.entityData[Map.entityYOffset + i];
            int arg = Map.entityData[Map.entityArgOffset + i];
            if (type == 1)
            {
                // When a position was given (enterLevel or loadSlot), the start entity does not
                // move the player.
                if (!entry)
                {
                    GameCanvas.focusX = x;
                    GameCanvas.focusY = y;
                    GameCanvas.cameraHeading = arg;
                    GameCanvas.targetPitch = 0;
                    hasStart = true;
                }
            }
            else if (type < Level2.table.length && Level2.table[type] != null)
            {
                Actor a = actors[i] = new Actor(type, i, x, y, arg);
                link(a);
                if (type == 40)
                {
                    Level.addObjective(a);
                }
            }
        }
        // The given position is used only once; hasStart is set because that position is the
        // start.
        if (entry)
        {
            hasStart = true;
            entry = false;
        }
        // The eye is 36 units above the floor at the focus; snap and centerOn use the same height.
        GameCanvas.focusZ = 36 + Map.heightAt(GameCanvas.focusX, GameCanvas.focusY);
        if (restoreFrom != null)
        {
            // Runs after every actor is built and linked, because it looks actors up by entity
            // index.
            restore();
        }
    }

    // the player joins the level
    public static final void initActors()
    {
        // Index -1: the player is no map entity, so hidden() is never true for it and setHidden
        // ignores it.
        player = players[0] = new Actor(1, -1, GameCanvas.focusX, GameCanvas.focusY, 0);
        // The player's body is Level.hero itself, so hurt and startTurn act on the same stats.
        player.body = Level.current = Level.hero;
        link(player);
        updateVisibility();
        // Only a fresh entry asks for a save; a restored game does not.
        pendingSave = !fromSave;
    }

    // a fresh visit fills the level's cocktail bars
    public static final void placeItems()
    {
        for (int i = 0; i < actors.length; i++)
        {
            if (actors[i] != null && actors[i].typeId == 50)
            {
                // Bar (arg & 3) uses entries base + 1..3: arg 6 gives bar 2, base 8, entries 9, 10
                // and 11. Entry 4n is not filled.
                int base = (actors[i].arg & 3) * 4;
                ingredientCounts[base + 1] = ingredientCounts[base + 2] = ingredientCounts[base + 3] = 3;
            }
        }
    }

    public static final boolean hasStartPoint()
    {
        return hasStart;
    }

    // Enters level `to`: at (x, y) facing heading, or at its start when x and y are 0. Within the
    // level already loaded the player is put there at once.
    public static final void enterLevel(int from, int to, int x, int y, int heading, int pitch, int lastX, int lastY, int flags)
    {
        GameCanvas.currentLevel = to;
        if ((flags & 32) != 0)
        {
            // after a level's end (showLevelResult): the bonus game, the slider game
            GameCanvas.startThrowGame(false);
        }
        // x and y both 0 means the level's start; the current focus is then left as it is.
        entry = x != 0 || y != 0;
        if (!entry)
        {
            return;
        }
        GameCanvas.focusX = x;
        GameCanvas.focusY = y;
        GameCanvas.cameraHeading = heading;
        GameCanvas.targetPitch = pitch;
        GameCanvas.lastX = lastX;
        GameCanvas.lastY = lastY;
        // The level is already built: no reload, the player moves now, and entry is cleared
        // because no initObjects will use it up.
        if (player != null && to == loadedLevel)
        {
            entry = false;
            hasStart = true;
            placeViewer(x, y, false);
            snap();
            relocatePending = true;
        }
    }

    // the camera jumps to the player's place and heading
    public static final void snap()
    {
        GameCanvas.focusZ = GameCanvas.cameraZ = 36 + Map.heightAt(GameCanvas.focusX, GameCanvas.focusY);
        GameCanvas.cameraX = GameCanvas.focusX;
        GameCanvas.cameraY = GameCanvas.focusY;
        GameCanvas.cameraAngle = GameCanvas.cameraHeading;
        GameCanvas.cameraPitch = GameCanvas.targetPitch;
    }

    private static int tileOf(int x, int y)
    {
        // 64 units per tile, 32 tiles per row: (100, 130) is column 1, row 2, tile 65. x and y
        // must be within 0..2047.
        return (y >> 6) * 32 + (x >> 6);
    }

    private static void link(Actor a)
    {
        int tile = tileOf(a.x, a.y);
        // Prepends, so a tile's chain lists the newest actor first. Change x and y only between
        // unlink and link: unlink finds the chain from the current position.
        a.next = tileEntities[tile];
        tileEntities[tile] = a;
    }

    private static void unlink(Actor a)
    {
        int tile = tileOf(a.x, a.y);
        if (tileEntities[tile] == a)
        {
            tileEntities[tile] = a.next;
        }
        else
        {
            for (Actor prev = tileEntities[tile]; prev != null; prev = prev.next)
            {
                if (prev.next == a)
                {
                    prev.next = a.next;
                    break;
                }
            }
        }
        // next is cleared even when the actor was not found in the chain.
        a.next = null;
    }

    private static boolean hidden(Actor a)
    {
        // 0x10000 in the entity's flags hides it; actors with a negative index are never hidden.
        return a.index() >= 0 && (Map.entityFlags[a.index()] & 0x10000) != 0;
    }

    public static final void setHidden(int index, boolean hide)
    {
        // Indices outside actors, such as the player's -1, are ignored.
        if (index >= 0 && index < actors.length)
        {
            Map.entityFlags[index] = hide ? Map.entityFlags[index] | 0x10000 : Map.entityFlags[index] & ~0x10000;
            changed = true;
            // The hidden actor may be the focused one, so the focus is checked again.
            GameCanvas.focusCheckPending = true;
        }
    }

    private static boolean solid(int x, int y)
    {
        // Everything outside the 2048-unit square is solid, so steps and rays stop at the map's
        // edge.
        return x < 0 || y < 0 || x >= 2048 || y >= 2048 || (Map.tileFlags[tileOf(x, y)] & 1) != 0;
    }

    // no solid tile on the straight line between the two points
    private static boolean clear(int x0, int y0, int x1, int y1)
    {
        // Samples about every 8 units and skips both ends: points 256 apart take 33 steps and test
        // 32 points.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 8 + 1;
        for (int i = 1; i < steps; i++)
        {
            if (solid(x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps))
            {
                return false;
            }
        }
        return true;
    }

    // the first actor near (x, y) within r that is a door-like panel (for the automap)
    public static final Actor findEntity(int x, int y, int r)
    {
        for (int i = 0; i < actors.length; i++)
        {
            Actor a = actors[i];
            // The reach is a square of half-side r, not a circle.
            if (a != null && !hidden(a) && Math.abs(a.x - x) <= r && Math.abs(a.y - y) <= r
                    && (Map.entityFlags[i] & 0xf000000) != 0)
            {
                return a;
            }
        }
        return null;
    }

    // Collects the actors whose kind is in kindMask (bit 1 << kind) within 24 units of the line,
    // up to the first solid tile, nearest first, at most max of them; ignore is left out.
    // Heights are not needed: every actor stands from floor to ceiling.
    public static final void rayCast(int x0, int y0, int z0, int x1, int y1, int z1, Actor ignore, int kindMask, int max)
    {
        hitCount = 0;
        hitActor = null;
        int dx = x1 - x0;
        int dy = y1 - y0;
        // The squared length is a long so that long rays cannot overflow. A zero-length ray
        // returns before hitFractions[0] is set.
        long len2 = (long) dx * dx + (long) dy * dy;
        if (len2 == 0)
        {
            return;
        }
        // 16384 means no wall cut the ray.
        int wall = 16384;
        // The first solid sample sets the wall: an 80-unit ray takes 11 steps, and a wall at step
        // 5 gives 16384 * 5 / 11 = 7447.
        int steps = Math.max(Math.abs(dx), Math.abs(dy)) / 8 + 1;
        for (int i = 1; i <= steps; i++)
        {
            if (solid(x0 + dx * i / steps, y0 + dy * i / steps))
            {
                wall = 16384 * i / steps;
                break;
            }
        }
        Actor[] all = actors;
        // i = -1 visits the player, who is not in actors.
        for (int i = -1; i < all.length; i++)
        {
            Actor a = i < 0 ? player : all[i];
            // The bit is 1 << kind, so only kinds below 32 can be selected.
            if (a == null || a == ignore || (1 << a.def.kind & kindMask) == 0 || hidden(a))
            {
                continue;
            }
            // Where the actor's projection falls along the ray, 0..16384, clamped so that actors
            // past either end are measured from that end.
            long t = ((long) (a.x - x0) * dx + (long) (a.y - y0) * dy) * 16384 / len2;
            t = t < 0 ? 0 : t > 16384 ? 16384 : t;
            long ex = x0 + (dx * t >> 14) - a.x;
            long ey = y0 + (dy * t >> 14) - a.y;
            // ex, ey run from the actor to its nearest point on the ray; an actor at exactly the
            // wall's fraction still counts.
            if (ex * ex + ey * ey > 24 * 24 || t > wall)
            {
                continue;
            }
            // With the list full, an actor no nearer than the last is skipped; a nearer one
            // replaces the last.
            if (hitCount == max && t >= hitFractions[max - 1])
            {
                continue;
            }
            // Insertion keeps the fractions ascending; equal fractions keep the order found, with
            // the player first.
            int k = hitCount < max ? hitCount++ : max - 1;
            for (; k > 0 && hitFractions[k - 1] > t; k--)
            {
                hitActors[k] = hitActors[k - 1];
                hitFractions[k] = hitFractions[k - 1];
            }
            hitActors[k] = a;
            hitFractions[k] = (int) t;
        }
        if (hitCount > 0)
        {
            hitActor = hitActors[0];
        }
        else
        {
            // With no hit, hitFractions[0] is 16384 even when a wall cut the ray short.
            hitFractions[0] = 16384;
        }
    }

    public static final void rayCastFlat(int x0, int y0, int x1, int y1, Actor ignore, int kindMask, int max)
    {
        // rayCast never reads z0 or z1.
        rayCast(x0, y0, -1, x1, y1, -1, ignore, kindMask, max);
    }

    // The step from (x0, y0) to (x1, y1) is checked against the walls; the next setTileFlags call
    // (for the tile being left) refuses it by setting GameCanvas.moveBlocked.
    public static final void traceMove(int x0, int y0, int x1, int y1)
    {
        traced = true;
        // Only the end point is tested; x0 and y0 are not read.
        wallAhead = solid(x1, y1);
    }

    // Marks tile (tx, ty) seen and acts on flags: a traced step that meets a wall is refused;
    // bits 4..11 look that way (clearing the fog up to 3 tiles); bit 0 arrives on the tile.
    public static final void setTileFlags(int tx, int ty, int flags, boolean seen)
    {
        // An out-of-range call returns before the trace check, so a pending trace waits for the
        // next call in range.
        if (tx < 0 || ty < 0 || tx >= 32 || ty >= 32)
        {
            return;
        }
        if (traced)
        {
            traced = false;
            if (wallAhead)
            {
                GameCanvas.moveBlocked = true;
                // A refused step marks nothing and does not arrive.
                return;
            }
        }
        if (seen)
        {
            Map.tileFlags[ty * 32 + tx] |= 0x80;
        }
        for (int d = 0; d < 8; d++)
        {
            if ((flags & 1 << d + 4) != 0)
            {
                // Each of the 8 directions walks from the tile's centre by its offset pair in
                // directionOffsets, at most 3 times.
                int x = tx * 64 + 32;
                int y = ty * 64 + 32;
                for (int k = 0; k < 3; k++)
                {
                    x += GameCanvas.directionOffsets[d * 2];
                    y += GameCanvas.directionOffsets[d * 2 + 1];
                    // Stops at the first wall, and the wall tile itself stays unmarked.
                    if (solid(x, y))
                    {
                        break;
                    }
                    Map.tileFlags[tileOf(x, y)] |= 0x80;
                }
            }
        }
        // Arrival needs a player, because enter can end the level or hurt the player.
        if ((flags & 1) != 0 && player != null)
        {
            enter(ty * 32 + tx);
        }
    }

    // arriving on a tile: its trigger, objective, exit or burning floor
    private static void enter(int tile)
    {
        for (Actor a = tileEntities[tile]; a != null; a = a.next)
        {
            // 0x100000 marks a used trigger or objective, so each one fires only once.
            if (a == player || hidden(a) || (a.flags & 0x100000) != 0)
            {
                continue;
            }
            if (a.typeId == 41 || a.typeId == 40)
            {
                a.flags |= 0x100000;
                if (a.typeId == 41)
                {
                    runScript(a.arg);
                }
            }
            else if (a.typeId == 2)
            {
                endLevel(a.arg);
                // An exit ends the level at once: the rest of the chain and the floor flags are
                // skipped.
                return;
            }
        }
        // Floor bit 8 ends the level toward the next one; bit 0x10 costs 10 hit points on every
        // arrival.
        if ((Map.tileFlags[tile] & 8) != 0)
        {
            endLevel(0);
        }
        else if ((Map.tileFlags[tile] & 0x10) != 0)
        {
            say(0, 33, 10);
            hurt(10);
        }
    }

    // the player stands at (x, y)
    public static final void placeViewer(int x, int y, boolean look)
    {
        if (player == null)
        {
            return;
        }
        // Unlinked before x and y change, so it leaves the old tile's chain.
        unlink(player);
        player.x = x;
        player.y = y;
        link(player);
        if (look)
        {
            updateVisibility();
        }
    }

    // the free look is brought back to the player's place
    public static final void centerOn(int x, int y, boolean turn)
    {
        GameCanvas.cameraX = x;
        GameCanvas.cameraY = y;
        GameCanvas.cameraZ = 36 + Map.heightAt(x, y);
        if (turn)
        {
            GameCanvas.cameraAngle = GameCanvas.cameraHeading;
        }
    }

    public static final void redraw()
    {
        GameCanvas.redrawFlags |= 0x50;
        PageHistory.dirtyFlags |= 15;
    }

    // n = -1 clears the entity highlight that a message set
    public static final void select(int n)
    {
        // Only a negative n does anything.
        if (Popup.highlighted != null && n < 0)
        {
            // Clears bits 8..15 of the highlighted entity's flags.
            Map.entityFlags[Popup.highlighted.index()] &= ~0xff00;
            Map.highlightActive = false;
            Popup.highlighted = null;
        }
    }

    // fire: the player uses or attacks what is in front
    public static final void use()
    {
        Actor a = Level.focusActor;
        if (a == null || player == null || gameOver || hidden(a)
                || a.distanceTo(player.x, player.y) > Popup.distances[a.def.kind == 14 ? 1 : 0])
        {
            return;
        }
        GameCanvas.focusCheckPending = true;
        int kind = a.def.kind;
        // A kind-2 actor with body flag 0x800 is attacked: the strike plays, and the foes act with
        // the popup left open.
        if (kind == 2 && (a.body.flags & 0x800) != 0)
        {
            Popup.show(player, a, 0, 0, false);
            beginEnemies(true);
        }
        else if (kind == 2)
        {
            // Any other kind-2 actor runs its script, with Level.target set to it.
            Level.target = a;
            runScript(a.arg);
        }
        else if (kind == 5)
        {
            // Opening costs arg from inventory[1]; without enough, it stays shut. arg 0 opens for
            // free.
            if (a.arg > Level.inventory[1])
            {
                PageHistory.showToast(24);
                return;
            }
            if (a.arg > 0)
            {
                Level.inventory[1] -= a.arg;
                say(0, 25, 0);
            }
            setHidden(a.index(), true);
        }
        else if (kind == 7)
        {
            // Works only while the high byte of its cell is 0; then hides entity arg, which is
            // another entity, not this one.
            if ((Map.cells[a.index()] & 0xFF00) == 0)
            {
                Map.cells[a.index()] |= 0x100;
                setHidden(a.arg, true);
                say(0, 27, 0);
            }
        }
        else if (kind == 10 && a.def.subKind == 5)
        {
            GameCanvas.ingredientBase = (a.arg & 3) * 4;
            GameCanvas.setScreen(20);
        }
        else if (kind == 10)
        {
            int id = a.def.variant;
            if (id == 0)
            {
                // Heals by arg, or by 25 when arg is 0, up to v[1]: 40 of 50 with arg 0 gives 50.
                short[] v = Level.hero.stats.v;
                v[0] = (short) Math.min(v[1], v[0] + (a.arg > 0 ? a.arg : 25));
            }
            else if (!Level.addItem(0, id, 1))
            {
                // When the item cannot be taken, it stays in place and is not counted.
                say(0, 26, 0);
                return;
            }
            counters[1]++;
            setHidden(a.index(), true);
            GameCanvas.queueItem(Level2.item(id));
        }
        else if (kind == 14)
        {
            endLevel(a.arg);
        }
    }

    // The foes take their turn after the player's: awake ones act, beaten ones fall (mode 5).
    private static void beginEnemies(boolean attacked)
    {
        if (!attacked)
        {
            Popup.close();
        }
        // The turn order starts with the player; foes are chained through body.next.
        Actor last = firstActor = player;
        player.body.next = null;
        for (int i = 0; i < actors.length; i++)
        {
            Actor a = actors[i];
            // Foes that are done (to fall) join, and so do foes with both 0x800 and 0x1000 set
            // (awake).
            if (a != null && a.def.kind == 2 && !hidden(a) && (a.isDone() || (a.body.flags & 0x1800) == 0x1800))
            {
                // A done foe gets no target, so beginTurn lets it fall instead of acting.
                a.body.target = a.isDone() ? null : player;
                a.body.next = null;
                last = last.body.next = a;
            }
        }
        // With no foe in the order, mode 5 is skipped unless the player attacked, whose strike
        // must still play.
        if (player.body.next == null && !attacked)
        {
            firstActor = null;
            return;
        }
        Popup.current = player;
        GameCanvas.setScreen(5);
    }

    // mode 5 without an action on show: the rest of the turn order acts at once
    public static final void beginTurn(int x, int y, boolean quiet)
    {
        for (Actor a = firstActor; a != null; a = a.body.next)
        {
            // A done actor falls and is hidden at once.
            if (a.isDone())
            {
                kill(a);
                setHidden(a.index(), true);
            }
            else if (a != player && a.body.target != null)
            {
                act(a, a.body.target, true);
            }
        }
        firstActor = null;
        // With fading cleared, updateEffects does not hide the dying actor again.
        fading = 0;
        if (gameOver)
        {
            GameCanvas.setScreen(3);
        }
    }

    // the player's turn starts
    public static final void startTurn()
    {
        Popup.hitsTaken = 0;
        player.body.reset();
    }

    // actor a acts on target: strikes when beside it, else steps toward it
    public static final void act(Actor a, Actor target, boolean quiet)
    {
        // The distance in tiles along both axes: 1 is side by side, and a diagonal neighbour is 2,
        // so it still walks. The player strikes at any distance, since use already checked reach.
        int d = Math.abs((target.x >> 6) - (a.x >> 6)) + Math.abs((target.y >> 6) - (a.y >> 6));
        if (a != player && d != 1)
        {
            walk(a, target.x, target.y);
            return;
        }
        short[] v = target.body.stats.v;
        // Attack v[3] plus 0..3, minus defence v[4], at least 1: 5 + 2 - 4 = 3, and 2 + 0 - 6
        // gives 1.
        int hit = Math.max(1, a.body.stats.v[3] + (App.nextRandom() & 3) - v[4]);
        if (target == player)
        {
            say(a.def.nameId, 21, hit);
            hurt(hit);
            return;
        }
        v[0] = (short) Math.max(0, v[0] - hit);
        // A struck foe wakes (0x1000), so it joins the next turn order.
        target.body.flags |= 0x1000;
        if (!quiet)
        {
            say(target.def.nameId, 22, hit);
        }
        GameCanvas.triggerFeedback(150, 1, 0);
    }

    // one step toward (x, y), when that tile is free
    public static final void walk(Actor a, int x, int y)
    {
        // A step is taken on an axis only when the target is more than half a tile away on it.
        int sx = x > a.x + 32 ? 64 : x < a.x - 32 ? -64 : 0;
        int sy = y > a.y + 32 ? 64 : y < a.y - 32 ? -64 : 0;
        // The longer axis is tried first, then the other if that step is refused.
        if (Math.abs(x - a.x) >= Math.abs(y - a.y))
        {
            if (!stepTo(a, sx, 0))
            {
                stepTo(a, 0, sy);
            }
        }
        else if (!stepTo(a, 0, sy))
        {
            stepTo(a, sx, 0);
        }
    }

    private static boolean stepTo(Actor a, int sx, int sy)
    {
        int x = a.x + sx;
        int y = a.y + sy;
        // A zero step, a wall, or the player's tile (the focus) refuses the step.
        if (sx == 0 && sy == 0 || solid(x, y) || tileOf(x, y) == tileOf(GameCanvas.focusX, GameCanvas.focusY))
        {
            return false;
        }
        for (Actor b = tileEntities[tileOf(x, y)]; b != null; b = b.next)
        {
            // Kinds whose bit is set in 13501 block the tile, among them 2, 5, 7 and 10; exits
            // (14) do not.
            if (!hidden(b) && (1 << b.def.kind & 13501) != 0)
            {
                return false;
            }
        }
        unlink(a);
        a.x = x;
        a.y = y;
        link(a);
        // The map's entity position is kept in step with the actor; tick writes the same entries.
        Map.entityData[Map.entityXOffset + a.index()] = (short) x;
        Map.entityData[Map.entityYOffset + a.index()] = (short) y;
        changed = true;
        return true;
    }

    // a foe falls; its picture goes once its turn has been shown
    public static final void kill(Actor a)
    {
        counters[0]++;
        // Each kill adds 5 to the hero's v[2].
        Level.hero.stats.v[2] += 5;
        say(a.def.nameId, 23, -1);
        if (Level.focusActor == a)
        {
            Level.focusActor = null;
        }
        // dying holds a single actor; a later kill replaces it.
        dying = a;
        fading = 1;
    }

    // the player is hurt: red border, shake and vibration; at no hit points the game is over
    public static final void hurt(int damage)
    {
        short[] v = Level.hero.stats.v;
        v[0] = (short) Math.max(0, v[0] - damage);
        Popup.hitsTaken++;
        PageHistory.alertType = 3;
        PageHistory.alertCount = 1;
        PageHistory.alertUntil = App.gameTime + 400;
        PageHistory.dirtyFlags |= 5;
        GameCanvas.triggerFeedback(300, 3, 150);
        // At 0 hit points: in the timed run the timer stops and mode 3 returns at once; otherwise
        // beginTurn sees gameOver.
        if (v[0] == 0)
        {
            gameOver = true;
            failState = 1;
            if (GameCanvas.gameMode == 18)
            {
                timerId = -1;
                GameCanvas.setScreen(3);
            }
        }
    }

    // foes that see the player from 4 tiles or nearer wake up
    public static final void updateVisibility()
    {
        for (int i = 0; i < actors.length; i++)
        {
            Actor a = actors[i];
            // 0x800 marks a foe; it sleeps until 0x1000 is set, here or by being struck.
            if (a != null && player != null && a.body != null && (a.body.flags & 0x800) != 0 && !hidden(a) && !a.isDone()
                    && a.distanceTo(player.x, player.y) <= 256 && clear(a.x, a.y, player.x, player.y))
            {
                a.body.flags |= 0x1000;
            }
        }
    }

    // the player has acted: the foes move when the player arrives (step)
    public static final void finishTurn(boolean look)
    {
        turnDue = true;
        if (look)
        {
            updateVisibility();
        }
    }

    // what follows the player's step: the foes' turn
    public static final void step()
    {
        int mode = GameCanvas.gameMode;
        // The foes move only in modes 3 and 18; until then turnDue stays set.
        if (turnDue && player != null && !gameOver && (mode == 3 || mode == 18))
        {
            turnDue = false;
            updateVisibility();
            beginEnemies(false);
        }
    }

    // mode 5, each frame: the acting foe lunges at its target
    public static final void tick(int now)
    {
        tickCount++;
        Actor a = Popup.current;
        // The player (index -1) has no entity entry to move.
        if (a == null || a.index() < 0 || Popup.target == null)
        {
            return;
        }
        // The phase runs 0..511 over the action: 175 ms of 350 gives 256. Outside an action lunge
        // is 0, and the entity is put back at a.x, a.y.
        int lunge = Popup.state() == 1 ? Map.sinTable[(now - Popup.startTime << 9) / Popup.duration & 511] >> 12 : 0;
        // The offset is a 64th of the way to the target, times lunge.
        Map.entityData[Map.entityXOffset + a.index()] = (short) (a.x + (Popup.target.x - a.x >> 6) * lunge);
        Map.entityData[Map.entityYOffset + a.index()] = (short) (a.y + (Popup.target.y - a.y >> 6) * lunge);
        changed = true;
    }

    public static final void updateEffects()
    {
        // The falling foe is hidden once its action has played out.
        if (fading > 0 && Popup.state() == 0)
        {
            fading = 0;
            setHidden(dying.index(), true);
            dying = null;
        }
    }

    public static final void update()
    {
        animating = Popup.state();
        pendingMoves = GameCanvas.cameraX != GameCanvas.focusX || GameCanvas.cameraY != GameCanvas.focusY ? 1 : 0;
        blocked = cutscene != null;
        viewMode = blocked ? 1 : 0;
        // Cleared every frame; setHidden, stepTo and tick set it again.
        changed = false;
        if (redrawMap)
        {
            redrawMap = false;
            redraw();
        }
        // messages of the timed run show without waiting for mode 3
        pendingEvents = isTimed() && GameCanvas.gameMode == 18 ? GameCanvas.queueLength : 0;
        if (pendingEvents != 0)
        {
            GameCanvas.executeQueue(true);
        }
    }

    // the frame began at wallTime: the debug overlay learns how long the world's update took
    public static final void setClock(int wallTime)
    {
        Popup.debugTime = App.now() - wallTime;
    }

    // something on screen changes by game time t
    public static final void advance(int t)
    {
        // Something changes when the action's time runs out, while a foe falls, or once the timed
        // run is past endTime.
        if (active && (Popup.state == 1 && t - Popup.startTime >= Popup.duration || fading > 0 || isTimed() && t > endTime))
        {
            changed = true;
        }
    }

    public static final boolean isIdle(boolean scriptsToo)
    {
        return pendingMoves == 0 && animating == 0 && cutscene == null && (!scriptsToo || pendingActions == 0);
    }

    // keys are dropped while a script turns the camera
    public static final boolean inputPending()
    {
        return cutscene != null;
    }

    public static final boolean isCutscene()
    {
        return cutscene != null;
    }

    private static Layout script(int id)
    {
        return id >= 0 && id < scripts.length ? scripts[id] : null;
    }

    // scripts 0 and 1 open a level: they run on a fresh entry, not when a saved game comes back
    public static final void runScript(int id)
    {
        if (fromSave && id < 2)
        {
            return;
        }
        Layout l = script(id);
        if (l != null)
        {
            l.execute();
        }
    }

    // event n runs script 20 + n when the game is next idle
    public static final void fireEvent(int n)
    {
        Layout l = script(20 + n);
        // Events without a script, and any beyond the 8 queued, are dropped.
        if (l != null && pendingActions < queue.length)
        {
            queue[pendingActions++] = l;
        }
    }

    public static final void processQueue()
    {
        // Runs only in mode 3; a script that leaves mode 3 leaves the rest waiting.
        while (pendingActions > 0 && GameCanvas.gameMode == 3)
        {
            Layout l = queue[0];
            // Removed before it runs, so the script can queue more events.
            System.arraycopy(queue, 1, queue, 0, queue.length - 1);
            pendingActions--;
            l.execute();
        }
    }

    public static final void give(int id, int count)
    {
        if (Level.addItem(0, id, count))
        {
            GameCanvas.queueItem(Level2.item(id));
        }
    }

    // the camera turns to face the entity, then script l goes on
    public static final void look(Layout l, int entity)
    {
        if (entity < 0 || entity >= actors.length || actors[entity] == null)
        {
            return;
        }
        int dx = actors[entity].x - GameCanvas.focusX;
        int dy = actors[entity].y - GameCanvas.focusY;
        // Headings run 0..1023: +x is 0, -y 256, -x 512, +y 768.
        int heading = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 0 : 512) : (dy > 0 ? 768 : 256);
        int angle = GameCanvas.cameraAngle;
        // The difference is wrapped to -512..511 so the camera takes the shorter turn: angle 1000
        // to heading 0 gives a step of 24 and a heading of 1024, outside 0..1023.
        cutsceneHeading = GameCanvas.cameraHeading = angle + ((heading - angle + 512) & 1023) - 512;
        cutsceneStart = App.gameTime;
        cutscene = l;
    }

    // the pages of a fight: "{0} ... {1}" with a name of group 2 and a number
    private static void say(int name, int text, int number)
    {
        Bitmap.clearArgs();
        Bitmap.addTextArg((short) 2, (short) name);
        Bitmap.addNumberArg(number);
        PageHistory.pushPage((short) 4, (short) text, 0);
    }

    public static final void clearPending()
    {
        pendingSave = false;
    }

    // next = 0: the level after this one. Past the last level the game is won.
    public static final void endLevel(int next)
    {
        if (next == 0)
        {
            next = GameCanvas.currentLevel + 1;
        }
        // The bonus holds only when every foe (0x800) is hidden.
        Level.hasBonus = true;
        for (int i = 0; i < actors.length; i++)
        {
            if (actors[i] != null && actors[i].body != null && (actors[i].body.flags & 0x800) != 0 && !hidden(actors[i]))
            {
                Level.hasBonus = false;
            }
        }
        // Turns, scripts and the timer stop before the result or the end.
        halt();
        // With no file for the next level, the game is won and the story dialog shows.
        if (!exists("/maps/level" + next + ".txt"))
        {
            GameCanvas.showDialog(new Layout(-1, new short[] {Layout.STORY, 0, 0}), (short) 4, (short) 28, 2, 0, true);
            return;
        }
        GameCanvas.showLevelResult(next, false);
    }

    private static boolean exists(String path)
    {
        try
        {
            // A missing resource gives null, and the exception from close() makes this false.
            World.class.getResourceAsStream(path).close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static final boolean isTimed()
    {
        return timerId != -1;
    }

    // a timed run of ms (mode 18)
    public static final void startTimer(int ms)
    {
        timerId = 0;
        timers.start(0, ms);
        pauseStart = App.gameTime;
        endTime = App.gameTime + ms;
        GameCanvas.setScreen(18);
        feedbackBlocked = true;
    }

    public static final void stopTimer(boolean madeIt)
    {
        if (timerId == -1)
        {
            return;
        }
        timerId = -1;
        timers.start(0, 0);
        // Page 32 when the run was made in time, 31 when not.
        PageHistory.pushPage((short) 4, (short) (madeIt ? 32 : 31), 2);
        if (GameCanvas.gameMode == 18)
        {
            GameCanvas.setScreen(3);
        }
    }

    // Leaving the bar whose stock starts at base: a bar with nothing left shows as empty.
    public static final void closeMenu(int base)
    {
        if (ingredientCounts[base + 1] + ingredientCounts[base + 2] + ingredientCounts[base + 3] > 0)
        {
            return;
        }
        for (int i = 0; i < actors.length; i++)
        {
            if (actors[i] != null && actors[i].typeId == 50 && (actors[i].arg & 3) * 4 == base)
            {
                // Every bar sharing this base is marked empty in its cell.
                Map.cells[i] |= 0x100;
            }
        }
        say(0, 34, 0);
    }

    // Saved games: RecordStore "save", record 1 written by itself, 2 by the player.
    public static final void save(boolean auto)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(GameCanvas.currentLevel);
            out.writeInt(GameCanvas.focusX);
            out.writeInt(GameCanvas.focusY);
            // Masked because look can leave the heading outside 0..1023.
            out.writeInt(GameCanvas.cameraHeading & 1023);
            writeShorts(out, Level.hero.stats.v);
            writeInts(out, Level.inventory);
            out.writeInt(Level.discoveredCocktails);
            out.writeInt(Level.highestLevel);
            writeShorts(out, scriptVars);
            writeInts(out, counters);
            writeInts(out, ingredientCounts);
            // The order must match loadSlot and then restore; the count lets restore read every
            // entry.
            out.writeInt(actors.length);
            for (int i = 0; i < actors.length; i++)
            {
                Actor a = actors[i];
                out.writeInt(Map.entityFlags[i]);
                out.writeInt(Map.cells[i]);
                // Null actors still write a full entry, so the entries line up with the entity
                // indices.
                out.writeShort(a == null ? 0 : a.x);
                out.writeShort(a == null ? 0 : a.y);
                out.writeInt(a == null ? 0 : a.flags);
                out.writeShort(a == null || a.body == null ? 0 : a.body.stats.v[0]);
                out.writeShort(a == null || a.body == null ? 0 : a.body.flags);
            }
            out.write(Map.tileFlags);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("save", true);
            // Record ids start at 1; empty records 1 and 2 are created first so that setRecord can
            // write either.
            while (rs.getNumRecords() < 2)
            {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(auto ? 1 : 2, data, 0, data.length);
            rs.closeRecordStore();
            if (!auto)
            {
                PageHistory.pushPage((short) 4, (short) 29, 0);
            }
        }
        catch (Exception e)
        {
            App.report(e, 70);
        }
    }

    // Reads saved game slot; the next loadLevel brings its level back as it was. With no such save
    // the game goes on from the level being played (or the first).
    public static final void loadSlot(int slot)
    {
        byte[] data = null;
        try
        {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            // A slot past the last record, or an empty record, leaves the game on the current
            // level.
            if (rs.getNumRecords() >= slot)
            {
                data = rs.getRecord(slot);
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            App.report(e, 71);
        }
        if (GameCanvas.currentLevel < 1)
        {
            GameCanvas.currentLevel = GameCanvas.startupMap;
        }
        if (data == null || data.length == 0)
        {
            return;
        }
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            GameCanvas.currentLevel = in.readInt();
            GameCanvas.focusX = in.readInt();
            GameCanvas.focusY = in.readInt();
            GameCanvas.cameraHeading = in.readInt();
            GameCanvas.targetPitch = 0;
            // Level is reset before the hero's stats and inventory are read into it.
            Level.reset();
            readShorts(in, Level.hero.stats.v);
            readInts(in, Level.inventory);
            Level.discoveredCocktails = in.readInt();
            Level.highestLevel = in.readInt();
            readShorts(in, scriptVars);
            readInts(in, counters);
            readInts(in, ingredientCounts);
            // The entities and the fog are read later, by initObjects of that level, from this
            // same stream.
            restoreFrom = in;
            fromSave = true;
            entry = true;
            firstEntry = false;
            // -1 makes enterLevel treat the level as not loaded, so it is built again.
            loadedLevel = -1;
        }
        catch (Exception e)
        {
            App.report(e, 72);
        }
    }

    // the saved entity states and fog of the level just built
    private static void restore()
    {
        DataInputStream in = restoreFrom;
        restoreFrom = null;
        try
        {
            int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                int flags = in.readInt();
                int cell = in.readInt();
                short x = in.readShort();
                short y = in.readShort();
                int actorFlags = in.readInt();
                short hp = in.readShort();
                short bodyFlags = in.readShort();
                // Entries past actors or for null actors are read and dropped, so the stream stays
                // in step.
                Actor a = i < actors.length ? actors[i] : null;
                if (a != null)
                {
                    Map.entityFlags[i] = flags;
                    Map.cells[i] = cell;
                    unlink(a);
                    // Unlinked before moving, so the actor leaves its old tile's chain.
                    a.x = Map.entityData[Map.entityXOffset + i] = x;
                    a.y = Map.entityData[Map.entityYOffset + i] = y;
                    link(a);
                    a.flags = actorFlags;
                    if (a.body != null)
                    {
                        a.body.stats.v[0] = hp;
                        a.body.flags = bodyFlags;
                    }
                }
            }
            // tileFlags must have the length it had when saved.
            in.readFully(Map.tileFlags);
        }
        catch (Exception e)
        {
            App.report(e, 73);
        }
    }

    private static void writeShorts(DataOutputStream out, short[] v) throws java.io.IOException
    {
        // The array lengths set the record layout, so save and load must use arrays of the same
        // size.
        for (int i = 0; i < v.length; i++)
        {
            out.writeShort(v[i]);
        }
    }

    private static void writeInts(DataOutputStream out, int[] v) throws java.io.IOException
    {
        for (int i = 0; i < v.length; i++)
        {
            out.writeInt(v[i]);
        }
    }

    private static void readShorts(DataInputStream in, short[] v) throws java.io.IOException
    {
        for (int i = 0; i < v.length; i++)
        {
            v[i] = in.readShort();
        }
    }

    private static void readInts(DataInputStream in, int[] v) throws java.io.IOException
    {
        for (int i = 0; i < v.length; i++)
        {
            v[i] = in.readInt();
        }
    }
}
