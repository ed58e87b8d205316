import javax.microedition.lcdui.Image;

// The menu screen (mode 1). Each menu is a row of MENUS, opened by its number; submenus go on a
// back stack. Entry texts are group 6 strings.
public final class Dialog
{
    // One entry: text (group, id); flags 1 = a line of text, 0x8000 = off, 32 = a switch; target
    // = the menu it opens (below 100) or the command it runs.
    public static final class Item
    {
        public short group;
        public short id;
        public int flags;
        public int target;
    }

    /**
     * Commands are 100 and up; a target below 100 is a menu number, which is how choose and
     * resultCode tell them apart.
     */
    static final int START = 100, LANGUAGE = 101, NEW = 102, CONTINUE = 103, LOAD = 104, HELP = 105,
            CREDITS = 106, MORE = 107, QUIT = 108, RESUME = 109, MAP = 110, LOOK = 111, SAVE = 112,
            MAIN = 113, INFO = 114, SOUND = 115, VIBRATION = 116, LEVEL = 117, BACK = 118;

    // {number, mode (0 list, 5 text page, 7 question), title id, then (id, flags, target) per entry}
    static final short[][] MENUS = {
        {20, 0, 0, 1, 0, START},
        {19, 0, 2, 3, 0, LANGUAGE},
        {3, 0, 0, 5, 0, NEW, 6, 0, CONTINUE, 15, 0, 1, 7, 0, 18, 8, 0, 24, 9, 0, HELP, 10, 0, CREDITS,
            11, 0, MORE, 69, 0, 26, 12, 0, 54},
        {1, 0, 15},
        {18, 0, 7, 13, 0, CONTINUE, 14, 0, LOAD},
        {60, 0, 16, 16, 0, SAVE, 17, 0, BACK},
        {24, 0, 8, 18, 32, SOUND, 19, 32, VIBRATION},
        {54, 7, 22, 23, 0, QUIT, 24, 0, BACK},
        {55, 7, 34, 23, 0, MAIN, 24, 0, BACK},
        {28, 0, 25, 26, 0, RESUME, 27, 0, 70, 28, 0, MAP, 29, 0, LOOK, 16, 0, 60, 7, 0, 18, 8, 0, 24,
            9, 0, 56, 30, 0, 55, 12, 0, 54},
        {70, 0, 27, 31, 0, INFO, 32, 0, 73},
        {56, 0, 9, 33, 0, 40, 32, 0, 73},
        {73, 5, 32, 41, 1, 0, 42, 1, 0, 43, 1, 0, 46, 1, 0, 44, 1, 0, 45, 1, 0, 40, 0, BACK},
        {40, 5, 33, 50, 1, 0, 51, 1, 0, 52, 1, 0, 53, 1, 0, 54, 1, 0, 55, 1, 0, 56, 1, 0, 57, 1, 0,
            40, 0, BACK},
        {46, 5, 9, 60, 1, 0, 61, 1, 0, 62, 1, 0, 63, 1, 0, 64, 1, 0, 40, 0, BACK},
        {26, 5, 69, 66, 1, 0, 67, 1, 0, 68, 1, 0, 40, 0, BACK},
        {50, 0, 36, 6, 0, CONTINUE, 4, 0, MAIN},
        {22, 0, 36, 6, 0, CONTINUE, 4, 0, MAIN},
    };

    public static Item[] items = new Item[0];
    public static int itemCount;
    public static int selected;
    public static int firstRow;
    public static int pageSize = 1;
    public static int rowHeight = 20;
    // Screen y of the first row plus 8 (the tap code takes 8 off before use).
    public static int listTop;
    // Entries of this group are skipped like entries with flag 1 or 0x8000.
    public static int hiddenGroup = -1;
    public static int type;
    public static int mode;
    public static short[] current;
    public static boolean locked;
    public static boolean reopened;
    // 0..20 while the menu opens; at 20 the world under it stops updating.
    public static int phase;
    public static int openTime;
    public static int time;
    public static int selectTime;
    // 2: the language is chosen first; 1: a new game waits for its story to end.
    public static int stage;
    // The level chosen in the level list.
    public static int targetId;
    public static Image logo;
    public static Image image;

    private static int title;
    private static int back;
    private static int depth;
    private static final int[] stackType = new int[8];
    private static final int[] stackSel = new int[8];

    // Opens a menu as the first of a new chain.
    public static final void open(int number)
    {
        // Opening a new chain forgets the back stack.
        depth = 0;
        locked = false;
        openMenu(number);
    }

    public static final void show(int number, int stage)
    {
        Dialog.stage = stage;
        show(number);
    }

    // Opens a menu as the first of a chain over the screen showing now; over a game screen it is
    // locked: Back goes back to that screen.
    public static final void show(int number)
    {
        // While a new game waits for its story, asking for menu 3 starts the level instead.
        if (number == 3 && stage == 1)
        {
            // the story of a new game has ended
            stage = 0;
            startLevel(GameCanvas.startupMap);
            return;
        }
        // Taken before open, since openMenu switches to screen 1.
        int screen = GameCanvas.gameMode;
        open(number);
        back = screen;
        // Set after open, which clears locked.
        locked = screen == 3 || screen == 5 || screen == 6 || screen == 18 || screen == 20;
    }

    // Remembers a menu for Back, under the one opened next.
    public static final void pushMenu(int number, int sel)
    {
        stackType[depth] = number;
        // At most 8 menus deep; a ninth push throws.
        stackSel[depth++] = sel;
    }

    public static final void openMenu(int number)
    {
        // The entries are built before the screen changes to show them.
        load(number, 0);
        if (GameCanvas.gameMode != 1)
        {
            back = GameCanvas.gameMode;
            GameCanvas.setScreen(1);
        }
    }

    // The menu screen shows again (from help, credits or the info screen) with the menu it had.
    static final void reopen(int screen)
    {
        load(type, selected);
        back = GameCanvas.gameMode;
        GameCanvas.setScreen(screen);
    }

    // The screen is left: the menu stays as it is for reopen().
    public static final void close()
    {
        phase = 0;
        GameCanvas.scrollbarShown = false;
    }

    // Forgets the back stack and the place in the menu; the next menu starts afresh.
    public static final void reset()
    {
        depth = 0;
        selected = 0;
        firstRow = 0;
        stage = 0;
        locked = false;
        reopened = false;
    }

    // Before the language is chosen: the menu is built again, since its texts change.
    public static final void prepare()
    {
        reset();
        current = null;
    }

    public static final int choiceCount()
    {
        return depth;
    }

    // The command the selected entry runs, -1 when it opens a menu or is a line of text.
    public static final int resultCode()
    {
        int target = itemCount == 0 ? 0 : items[selected].target;
        return target >= 100 ? target : -1;
    }

    static final void load(int number, int sel)
    {
        short[] row = null;
        // The last row with that number wins. A number not in MENUS leaves row null, and row[1]
        // throws.
        for (int i = 0; i < MENUS.length; i++)
        {
            if (MENUS[i][0] == number)
            {
                row = MENUS[i];
            }
        }
        current = row;
        type = number;
        mode = row[1];
        title = row[2];
        itemCount = (row.length - 3) / 3;
        if (number == 1)
        {
            // one entry per level reached so far
            itemCount = Math.max(1, Math.min(10, Level.highestLevel));
        }
        items = new Item[itemCount];
        for (int i = 0; i < itemCount; i++)
        {
            Item it = items[i] = new Item();
            it.group = 6;
            if (number == 1)
            {
                it.id = 35;
                it.target = LEVEL;
            }
            else
            {
                it.id = row[3 + i * 3];
                it.flags = row[4 + i * 3];
                it.target = row[5 + i * 3];
            }
        }
        firstRow = 0;
        selected = sel;
        redrawGame();
        // If sel cannot be chosen, the search starts from -1 and so finds the first entry that
        // can. It stays -1 when no entry can be chosen.
        if (!selectable(sel))
        {
            selected = -1;
            move(1);
        }
        follow();
    }

    private static final boolean overGame()
    {
        return back == 3 || back == 5 || back == 6 || back == 12 || back == 13 || back == 18 || back == 20;
    }

    // Over the game the view and the HUD are drawn again, under a menu that changed.
    private static final void redrawGame()
    {
        if (overGame())
        {
            GameCanvas.redrawFlags |= 80;
            PageHistory.dirtyFlags |= 15;
        }
    }

    static final boolean selectable(int i)
    {
        // The default of -1 matches no entry, since load puts every entry in group 6.
        return i >= 0 && i < itemCount && items[i].group != hiddenGroup && (items[i].flags & 0x8001) == 0;
    }

    // Steps the selection to the next entry that can be chosen, round the ends of the list.
    static final void move(int d)
    {
        int i = selected;
        // At most itemCount steps, so a list with nothing to choose leaves the selection as it
        // was.
        for (int n = 0; n < itemCount; n++)
        {
            i += d;
            if (i < 0)
            {
                i = itemCount - 1;
            }
            else if (i >= itemCount)
            {
                i = 0;
            }
            if (selectable(i))
            {
                selected = i;
                break;
            }
        }
        follow();
    }

    // Keeps the selected entry in view (text pages keep their own place).
    private static final void follow()
    {
        if (mode == 5)
        {
            return;
        }
        if (selected < firstRow)
        {
            // Keeps firstRow <= selected < firstRow + pageSize.
            firstRow = selected;
        }
        else if (selected >= firstRow + pageSize)
        {
            firstRow = selected - pageSize + 1;
        }
    }

    // Moves the view by d rows; the selection stays in view.
    public static final void scroll(int d)
    {
        // The outer max wins, so a list shorter than a page stays at 0; e.g. 12 entries and 5 rows
        // keep firstRow within 0..7.
        firstRow = Math.max(0, Math.min(firstRow + d, itemCount - pageSize));
        if (mode == 5)
        {
            return;
        }
        int i = selected;
        while (i < firstRow && i < itemCount - 1)
        {
            i++;
        }
        while (i >= firstRow + pageSize && i > 0)
        {
            i--;
        }
        // An entry pulled into view that cannot be chosen is not taken, and the selection stays
        // out of view.
        if (selectable(i))
        {
            selected = i;
        }
    }

    // An action (GameCanvas.keyToAction) on the menu screen.
    public static final void key(int action)
    {
        // Restarts the cursor's bob cycle in draw.
        selectTime = time;
        // On menu 20 any action but 0 chooses the selected entry.
        if (type == 20 && action != 0)
        {
            choose();
        }
        else if (action == 1 || action == 2)
        {
            if (mode == 5)
            {
                scroll(action == 1 ? -1 : 1);
            }
            else
            {
                move(action == 1 ? -1 : 1);
            }
        }
        else if (action == 3 || action == 4)
        {
            // On a switch these actions toggle it rather than page.
            if (itemCount != 0 && (items[selected].flags & 32) != 0)
            {
                choose();
            }
            else
            {
                scroll(action == 3 ? -pageSize : pageSize);
            }
        }
        else if (action == 6 || action == 7)
        {
            choose();
        }
        else if (action == 5 || action == 15)
        {
            back();
        }
    }

    static final void choose()
    {
        if (!selectable(selected))
        {
            return;
        }
        int target = items[selected].target;
        if (target < 100)
        {
            // The menu and its selection are pushed so Back returns to the same entry.
            pushMenu(type, selected);
            load(target, 0);
        }
        else
        {
            run(target);
        }
    }

    static final void back()
    {
        if (depth > 0)
        {
            depth--;
            load(stackType[depth], stackSel[depth]);
        }
        else if (locked || type == 28 || type == 40 || type == 55 || type == 56)
        {
            resume();
        }
    }

    // Back to the game screen the menus were opened over.
    private static final void resume()
    {
        depth = 0;
        if (reopened)
        {
            reopened = false;
            GameCanvas.setScreen(20);
        }
        else
        {
            // Only screens 5 and 18 are gone back to; every other screen returns to 3.
            GameCanvas.setScreen(back == 5 || back == 18 ? back : 3);
        }
    }

    private static final void startLevel(int level)
    {
        // targetId is set before the level state is reset and loaded.
        targetId = level;
        depth = 0;
        Level.reset();
        Map.load();
        World.init();
        GameCanvas.showLevelResult(level, true);
    }

    private static final void run(int command)
    {
        switch (command)
        {
        case START:
            open(3);
            break;
        case LANGUAGE:
            stage = 0;
            open(20);
            break;
        case NEW:
            stage = 1;
            depth = 0;
            GameCanvas.setScreen(2);
            break;
        case CONTINUE:
            depth = 0;
            GameCanvas.enterStage(1, (short) 1, (short) 57);
            break;
        case LOAD:
            depth = 0;
            GameCanvas.enterStage(2, (short) 1, (short) 57);
            break;
        case HELP:
            GameCanvas.setScreen(9);
            break;
        case CREDITS:
            GameCanvas.setScreen(14);
            break;
        case MORE:
            App.canvas.moreGames.show();
            GameCanvas.setScreen(22);
            GameCanvas.clearSoftkeys();
            GameCanvas.setLeftSoftkey((short) 5, (short) 76);
            break;
        case QUIT:
            App.midlet.quit();
            break;
        case RESUME:
            resume();
            break;
        case MAP:
            depth = 0;
            GameCanvas.setScreen(6);
            // the soft keys of the automap
            GameCanvas.showMenu();
            break;
        case LOOK:
            depth = 0;
            GameCanvas.setScreen(3);
            GameCanvas.startFreeLook();
            break;
        case SAVE:
            World.save(false);
            resume();
            break;
        case MAIN:
            depth = 0;
            GameCanvas.loadResources(false);
            break;
        case INFO:
            GameCanvas.setScreen(12);
            redrawGame();
            GameCanvas.clearSoftkeys();
            GameCanvas.setRightSoftkey((short) 1, (short) 42);
            break;
        case SOUND:
            Options.setSound(!Options.soundEnabled());
            break;
        case VIBRATION:
            Options.setVibration(!Options.vibrationEnabled());
            break;
        case LEVEL:
            // Entry i of the level list is level i + 1.
            startLevel(selected + 1);
            break;
        // Codes without a case, BACK among them, act as Back.
        default:
            back();
        }
    }

    public static final void draw(Painter p)
    {
        time = App.frameStart;
        // Rises by 1 each 10 ms, so the menu is fully open after 200 ms.
        phase = Math.min(20, Math.max(0, (time - openTime) / 10));
        if (current == null)
        {
            // After prepare() the menu is built again, keeping its type and selection.
            load(type, selected);
        }
        int w = GameCanvas.bounds[2];
        int top = GameCanvas.menuBounds[1];
        int bottom = GameCanvas.bottomBarY;
        boolean overGame = overGame();
        int x = 0;
        int pw = w;
        int y = top + 6;
        if (overGame)
        {
            x = 8;
            pw = w - 16;
            y = top + 16;
        }
        else
        {
            if (image != null)
            {
                p.drawStretched(image, 0, 0, w, bottom);
            }
            else
            {
                p.setColor(0xff000000);
                p.fillRect(0, 0, w, bottom);
            }
            if (logo != null && (type == 20 || type == 3))
            {
                p.drawImage(logo, w / 2, y, 17);
                y += logo.getHeight() + 4;
            }
        }
        int listY = y + (title != 0 ? 24 : 0);
        // E.g. bottom 300, listY 100 and rows of 20 give (300 - 16 - 100) / 20 = 9 rows.
        pageSize = Math.max(1, (bottom - 16 - listY) / rowHeight);
        if (firstRow > itemCount - pageSize)
        {
            firstRow = Math.max(0, itemCount - pageSize);
        }
        follow();
        int rows = Math.min(pageSize, itemCount - firstRow);
        listTop = listY + 8;
        if (overGame)
        {
            // the panel unfolds while the menu opens
            int ph = (listY + rows * rowHeight + 8 - y + 8) * Math.max(phase, 4) / 20;
            p.setColor(0xff202838);
            p.fillRect(x, y - 8, pw, ph);
            p.setColor(0xffb0b0b0);
            p.drawRect(x, y - 8, pw - 1, ph - 1);
            if (phase < 20)
            {
                return;
            }
        }
        // Obtained after the early return, so no buffer is held when that return is taken; one
        // buffer serves the title and every row.
        Bitmap text = Bitmap.obtain();
        if (title != 0)
        {
            text.setLength(0);
            Bitmap.appendText(6, (short) title, text);
            p.drawText(text, w / 2, y, 17);
        }
        for (int i = 0; i < rows; i++)
        {
            int index = firstRow + i;
            Item it = items[index];
            int ry = listY + i * rowHeight;
            text.setLength(0);
            Bitmap.appendText(it.group, it.id, text);
            if (it.target == SOUND || it.target == VIBRATION)
            {
                boolean on = it.target == SOUND ? Options.soundEnabled() : Options.vibrationEnabled();
                text.append(": ");
                // Shows string 20 or 21 of group 6 for the current setting.
                Bitmap.appendText(6, (short) (on ? 20 : 21), text);
            }
            else if (it.target == LEVEL)
            {
                text.append(" ");
                text.appendInt(index + 1);
            }
            // Lines of text sit at the left and are never highlighted.
            if ((it.flags & 1) != 0)
            {
                p.drawText(text, x + 12, ry + 4, 20);
                continue;
            }
            if (index == selected)
            {
                p.setColor(0xff604020);
                p.fillRect(x + 24, ry + 1, pw - 48, rowHeight - 2);
                // Cycles through 4 entries of GameCanvas.bobTable, one each 100 ms since the last
                // key.
                int bob = GameCanvas.bobTable[(time - selectTime) / 100 & 3];
                // Places the cursor left of the centred text, taking 7 px per char.
                p.drawCursor(w / 2 - text.length * 7 / 2 - 6 + bob, ry + rowHeight / 2, 8 | 2);
            }
            p.drawText(text, w / 2, ry + 4, 17);
        }
        text.release();
        if (itemCount > pageSize)
        {
            GameCanvas.drawScrollbar(p, x + pw - 3, listY, pageSize * rowHeight, firstRow, firstRow + rows, itemCount, pageSize);
        }
        else
        {
            GameCanvas.scrollbarShown = false;
        }
    }
}
