// A level script: (op, a, b) triples, written in the level file as "s <id> <op> <a> <b> ...".
// A message stops it; activate() goes on once the player has closed that message.
public final class Layout
{
    private static final String[] NAMES = {"", "text", "ask", "give", "open", "show", "set", "if", "timer", "stop", "end",
            "look", "menu"};
    public static final int TEXT = 1, ASK = 2, GIVE = 3, OPEN = 4, SHOW = 5, SET = 6, IF = 7, TIMER = 8, STOP = 9,
            END = 10, LOOK = 11, MENU = 12, STORY = 13;

    private final short[] ops;
    private final int id;
    private int pc;
    private boolean asked;

    public Layout(int id, short[] ops)
    {
        this.id = id;
        this.ops = ops;
    }

    // "text 4 10 give 0 1" -> {TEXT, 4, 10, GIVE, 0, 1}; an unknown op word is skipped when run
    public static final Layout parse(int id, String line)
    {
        // Holds at most 60 values, so a line keeps at most 20 triples and any later words are
        // dropped.
        short[] ops = new short[60];
        int count = 0;
        int at = 0;
        while (at < line.length() && count < ops.length)
        {
            int end = line.indexOf(' ', at);
            if (end < 0)
            {
                end = line.length();
            }
            String word = line.substring(at, end);
            at = end + 1;
            if (word.length() == 0)
            {
                continue;
            }
            int value = 0;
            // A word's place in its triple picks its meaning: count % 3 == 0 is the op word,
            // looked up in NAMES; the other two are integers, and a non-number there throws
            // NumberFormatException.
            if (count % 3 != 0)
            {
                value = Integer.parseInt(word);
            }
            else
            {
                while (value < NAMES.length && !NAMES[value].equals(word))
                {
                    value++;
                }
            }
            ops[count++] = (short) value;
        }
        // Drops a trailing incomplete triple so run() can always read pc + 1 and pc + 2; e.g. 7
        // values keep 6.
        short[] done = new short[count - count % 3];
        System.arraycopy(ops, 0, done, 0, done.length);
        return new Layout(id, done);
    }

    public final void execute()
    {
        pc = 0;
        run();
    }

    // after its message: a question goes on only after OK, not after Back or the back key
    public final void activate()
    {
        // ASK set scriptVars[4] to 0 before its dialog, so the script goes on only if the dialog
        // left it at 1 with no quest active; otherwise pc jumps to the end and run() does nothing.
        if (asked && (World.scriptVars[4] != 1 || World.questActive))
        {
            pc = ops.length;
        }
        asked = false;
        run();
    }

    private void run()
    {
        // pc moves past the triple before the op acts, so after an op that returns, activate() or
        // update() resumes at the following triple.
        while (pc < ops.length)
        {
            int op = ops[pc];
            int a = ops[pc + 1];
            int b = ops[pc + 2];
            pc += 3;
            if (op == TEXT)
            {
                // TEXT pauses the script only when queueShortPair returns true; otherwise the next
                // op runs at once.
                if (GameCanvas.queueShortPair((short) a, (short) b, (byte) id))
                {
                    return;
                }
            }
            else if (op == ASK)
            {
                asked = true;
                World.scriptVars[4] = 0;
                GameCanvas.showDialog(this, (short) a, (short) b, 2, 4, true);
                return;
            }
            else if (op == GIVE)
            {
                World.give(a, b);
            }
            else if (op == OPEN || op == SHOW)
            {
                World.setHidden(a, op == OPEN);
            }
            else if (op == SET)
            {
                World.scriptVars[a] = (short) b;
            }
            else if (op == IF && World.scriptVars[a] != b)
            {
                pc = ops.length;
            }
            else if (op == TIMER)
            {
                // The script gives seconds; the timer takes milliseconds.
                World.startTimer(a * 1000);
            }
            else if (op == STOP)
            {
                World.stopTimer(true);
            }
            else if (op == END)
            {
                World.endLevel(a);
                return;
            }
            else if (op == LOOK)
            {
                // World.look takes this script, and update() calls run() again once the camera has
                // finished turning.
                World.look(this, a);
                return;
            }
            else if (op == MENU)
            {
                GameCanvas.loadResources(false);
                return;
            }
            else if (op == STORY)
            {
                GameCanvas.setScreen(15);
                return;
            }
        }
    }

    // The camera turns to World.cutsceneHeading; the script goes on when it faces it.
    public final void moveTo(int heading, int elapsed)
    {
        GameCanvas.cameraHeading = heading;
    }

    public final void update()
    {
        // Turns by at most 24 angle units per call; e.g. a gap of 60 closes as 24, 24, then 12.
        int d = GameCanvas.cameraHeading - GameCanvas.cameraAngle;
        GameCanvas.cameraAngle += d > 24 ? 24 : d < -24 ? -24 : d;
        // Scales the camera position by 16 and adds 8, half of one scaled step, for renderView.
        Map.renderView((GameCanvas.cameraX << 4) + 8, (GameCanvas.cameraY << 4) + 8, (GameCanvas.cameraZ << 4) + 8,
                GameCanvas.cameraAngle, GameCanvas.cameraPitch, 0, 250);
        // Only an exact match ends the turn: the cutscene is cleared, the camera trig is refreshed
        // and the script resumes.
        if (GameCanvas.cameraAngle == GameCanvas.cameraHeading)
        {
            World.cutscene = null;
            GameCanvas.refreshCameraTrig(true);
            run();
        }
    }
}
