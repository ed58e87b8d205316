// The player's side of the game: stats, inventory, objectives, the focus and its prompts.
public final class Level
{
    public static Actor.Body hero;
    public static Actor.Body current;
    // what the HUD shows (the hero's stats)
    public static Actor.Stats stats;
    // item counts by item id: 0 potion, 1 key, 5..14 cocktails, 21 cocktail glasses
    public static final int[] inventory = new int[32];
    public static final int[] values = new int[16];
    // steps left on each effect; 2: quick steps
    public static final int[] effects = new int[4];
    public static Events events = World.timers;
    public static int discoveredCocktails;
    public static int highestLevel;
    public static Actor focusActor;
    // the actor the message being shown is about
    public static Actor target;
    // the weapon in hand (the bare hand: kind 1, a short reach)
    public static Level2 selection;
    public static boolean hasBonus;
    public static boolean messagesEnabled = true;
    public static boolean musicEnabled = true;
    public static boolean ignoreCollisions;
    public static boolean showSecrets;
    public static int startTime;
    public static int objectiveCount;
    public static final short[] objectivePos = new short[8];
    private static final Actor[] objectives = new Actor[8];
    private static int mode;
    private static int prompts;
    private static boolean ended;

    // a new game
    public static final void reset()
    {
        // hero and current start as the same body.
        hero = current = new Actor.Body();
        short[] v = hero.stats.v;
        v[0] = v[1] = 100;
        v[3] = 6;
        v[4] = 1;
        v[5] = 100;
        stats = hero.stats;
        for (int i = 0; i < inventory.length; i++)
        {
            inventory[i] = 0;
        }
        for (int i = 0; i < effects.length; i++)
        {
            effects[i] = 0;
        }
        // Row 1 is kind 1, the bare hand.
        selection = Level2.table[1];
        discoveredCocktails = 0;
        prompts = 0;
        hasBonus = false;
        ended = false;
        World.gameOver = false;
    }

    // a level was loaded
    public static final void init()
    {
        // A hero is made only when none exists, so stats and inventory carry over from level to
        // level.
        if (hero == null)
        {
            reset();
        }
        focusActor = null;
        target = null;
        mode = 0;
        objectiveCount = 0;
    }

    public static final void addObjective(Actor a)
    {
        // Objectives past the eighth are dropped.
        if (objectiveCount < objectives.length)
        {
            objectives[objectiveCount] = a;
            // Packs tile x into bits 5 and up and tile y into bits 0-4. For example, x = 200, y =
            // 100 is tile (3, 1), giving 97.
            objectivePos[objectiveCount++] = (short) ((a.x >> 6) << 5 | a.y >> 6);
        }
    }

    public static final boolean isDone(int objective)
    {
        // Bit 0x100000 on the actor marks the objective done.
        return (objectives[objective].flags & 0x100000) != 0;
    }

    public static final boolean isHidden(int objective)
    {
        return (Map.entityFlags[objectives[objective].index()] & 0x10000) != 0;
    }

    public static final void applyStats(Actor.Stats s)
    {
        stats = s;
    }

    public static final Actor playerActor()
    {
        return World.player;
    }

    // kind 0 takes a count in inventory slot id; false when that would pass 9
    public static final boolean addItem(int kind, int id, int count)
    {
        // Each slot is capped at 9. With 8 held, adding 2 fails and the count is left as it was.
        if (inventory[id] + count > 9)
        {
            return false;
        }
        inventory[id] += count;
        return true;
    }

    // The player sets off for the next tile: effects wear off, the foes get their turn on arrival.
    public static final void onMoved()
    {
        // stepCount rises before the test, so v[15] drops on every tenth step taken.
        World.stepCount++;
        for (int i = 0; i < effects.length; i++)
        {
            if (effects[i] > 0)
            {
                effects[i]--;
            }
        }
        if (stats.v[15] > 0 && World.stepCount % 10 == 0)
        {
            stats.v[15]--;
        }
        World.finishTurn(false);
    }

    // drinks the first cocktail carried: quicker steps for a while, and a little drunk
    public static final void drink()
    {
        // Slots 5 to 14 hold the cocktails; the lowest one carried is drunk.
        for (int i = 5; i <= 14; i++)
        {
            if (inventory[i] > 0)
            {
                inventory[i]--;
                // This sets rather than adds, so another drink resets the effect to 20 steps.
                effects[2] = 20;
                stats.v[15]++;
                PageHistory.pushPage((short) 4, (short) 36, 0);
                return;
            }
        }
        // No cocktail carried: message 37, and nothing changes.
        PageHistory.pushPage((short) 4, (short) 37, 0);
    }

    // A prompt (text group 4, id 100 + prompt) shows once a game, or again when forced.
    public static final void showPrompt(short prompt, boolean force)
    {
        // One bit per prompt in an int, so prompt must stay below 32; Java masks the shift, and 32
        // would share bit 0.
        if (force || (prompts & 1 << prompt) == 0)
        {
            prompts |= 1 << prompt;
            PageHistory.pushPage((short) 4, (short) (100 + prompt), 2);
        }
    }

    // 3 hides the aim mark (the slider game)
    public static final void setMode(int m)
    {
        mode = m;
    }

    // the aim mark over the view while a foe is in reach, shaken with the view
    public static final void draw(Painter p)
    {
        if (mode == 3 || !Popup.visible)
        {
            return;
        }
        int x = GameCanvas.drawBounds[0] + GameCanvas.drawBounds[2] / 2 + Popup.offsetX;
        int y = GameCanvas.drawBounds[1] + GameCanvas.drawBounds[3] / 2 + Popup.offsetY;
        p.setColor(0xFFFF3030);
        // Four 7-pixel arms with a 5-pixel gap at the centre.
        p.drawLine(x - 9, y, x - 3, y);
        p.drawLine(x + 3, y, x + 9, y);
        p.drawLine(x, y - 9, x, y - 3);
        p.drawLine(x, y + 3, x, y + 9);
    }

    // The hero has fallen: one message, then the title menu.
    public static final void gameOver()
    {
        // Later calls do nothing until reset() clears ended for a new game.
        if (ended)
        {
            return;
        }
        ended = true;
        World.gameOver = true;
        World.halt();
        GameCanvas.setScreen(13);
    }
}
