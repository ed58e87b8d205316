import javax.microedition.lcdui.Image;

public final class PageHistory {
    public static int enabled = 1;
    public static int dirtyFlags = 0;
    public static Image frameImage;
    public static Image iconSheet;
    public static Image alertIcon;
    public static Image borderImage;
    public static Image barImage;
    public static Image statusImage;
    public static Image spareImage;
    public static Image hintImage;
    public static Image avatarImage;
    public static Image panelImage;
    public static Image backdropImage;
    private static Bitmap[] pageStack = new Bitmap[5];
    public static int[] pageFlags = new int[5];
    public static int stackDepth;
    public static int stackTimestamp;
    private static int timeoutMillis;
    public static int pendingTextId = -1;
    public static int pendingTextTime = 0;
    public static int pendingHintId = -1;
    public static int pendingHintTime = 0;
    private static Bitmap toastPage = null;
    private static int toastExpiry = 0;
    public static int alertUntil;
    public static int alertCount;
    public static int alertType;
    public static Actor lastTarget;
    private static int animFrom;
    private static int animTo;
    public static int cursorX;
    public static int cursorY;
    private static int animStart;
    public static boolean compactLayout = false;
    public static int drawMillis;
    public static int midX;
    public static int leftEdge;
    public static int rightEdge;

    public static final boolean init() {
        for (int i = 0; i < pageStack.length; i++) {
            pageStack[i] = new Bitmap(64);
        }
        stackDepth = 0;
        return true;
    }

    private static final void popPage() {
        // Leaving a popup page asks for a full redraw, since the box it drew covers other parts of
        // the screen.
        if ((pageFlags[0] & 2) != 0) {
            GameCanvas.markDirty();
        }
        // Shifts every page down one slot by copying contents, so the Bitmap objects stay fixed in
        // their slots. Slot 0 is always the page on screen.
        for (int i = 0; i < stackDepth - 1; i++) {
            pageStack[i].reset(0);
            pageStack[i].append(pageStack[i + 1]);
            pageFlags[i] = pageFlags[i + 1];
        }
        stackDepth--;
        // The freed top slot is cleared so that a later push or beginPage starts from an empty
        // buffer.
        pageStack[stackDepth].reset(0);
        pageFlags[stackDepth] = 0;
        // The next page gets a fresh display timer. An empty stack keeps no timer.
        if (stackDepth > 0) {
            updateTimeout();
        }
    }

    private static final void updateTimeout() {
        PageHistory.stackTimestamp = App.gameTime;
        int length;
        // Text that fits without scrolling is shown for 700 ms. Longer text gets 50 ms per
        // character. For example, 40 characters gives 2000 ms, capped at 1500 for popups.
        if ((length = pageStack[0].length) <= GameCanvas.bonusDepth) {
            PageHistory.timeoutMillis = 700;
            return;
        }
        PageHistory.timeoutMillis = length * 50;
        if ((pageFlags[0] & 2) != 0 && PageHistory.timeoutMillis > 1500) {
            PageHistory.timeoutMillis = 1500;
        }
    }

    public static final void pushPage(short n) {
        pushPage((short) 1, n, 0);
    }

    public static final void pushPage(short n, short n2) {
        pushPage(n, n2, 0);
    }

    public static final void pushPage(short n, int n2) {
        pushPage((short) 1, n, n2);
    }

    public static final void pushPage(short n, short n2, int n3) {
        Bitmap bitmap = Bitmap.obtain();
        Bitmap.load(n, n2, bitmap);
        pushPage(bitmap, n3);
        bitmap.release();
    }

    // Flag bit 1 clears the stack first, bit 2 shows the page as a popup box, bit 4 tints that box.
    public static final void pushPage(Bitmap bitmap, int n) {
        if (bitmap == null) {
            return;
        }
        if ((n & 0x1) != 0x0) {
            PageHistory.stackDepth = 0;
        }
        // Pushing the same text as the top page is ignored, so repeated messages do not fill the
        // stack.
        if (PageHistory.stackDepth > 0 && bitmap.equals(PageHistory.pageStack[PageHistory.stackDepth - 1])) {
            return;
        }
        // The stack holds 5 pages. When it is full, the oldest page, in slot 0, is dropped to make
        // room.
        if (PageHistory.stackDepth == 5) {
            popPage();
        }
        PageHistory.pageStack[PageHistory.stackDepth].reset(0);
        PageHistory.pageStack[PageHistory.stackDepth].append(bitmap);
        if ((n & 0x2) != 0x0) {
            // Popup pages get their wrap width from the draw area, at 7 pixels per character after
            // a 7-pixel margin. Plain pages are sealed as a single line instead.
            PageHistory.pageStack[PageHistory.stackDepth].wrap((GameCanvas.drawBounds[2] - 7) / 7);
        }
        else {
            PageHistory.pageStack[PageHistory.stackDepth].seal();
        }
        PageHistory.pageFlags[PageHistory.stackDepth] = n;
        ++PageHistory.stackDepth;
        // The timer starts only when this page becomes the visible one. Pages pushed behind others
        // wait until popPage reaches them.
        if (PageHistory.stackDepth == 1) {
            updateTimeout();
            if ((n & 0x1) != 0x0) {
                // A page that cleared the stack stays up twice as long.
                PageHistory.timeoutMillis *= 2;
            }
        }
    }

    public static final Bitmap beginPage() {
        return beginPage(0);
    }

    /**
     * Returns the next free slot for the caller to fill. commitPage must follow, because the depth
     * is not raised here. The same bit 1 and full-stack rules as pushPage apply.
     */
    public static final Bitmap beginPage(int n) {
        if ((n & 0x1) != 0x0) {
            PageHistory.stackDepth = 0;
        }
        if (PageHistory.stackDepth == 5) {
            popPage();
        }
        PageHistory.pageStack[PageHistory.stackDepth].reset(0);
        PageHistory.pageFlags[PageHistory.stackDepth] = n;
        return PageHistory.pageStack[PageHistory.stackDepth];
    }

    public static final void commitPage() {
        PageHistory.pageStack[PageHistory.stackDepth].seal();
        ++PageHistory.stackDepth;
        if (PageHistory.stackDepth == 1) {
            updateTimeout();
        }
    }

    private static final void drawBackdrop(Painter painter) {
        int[] menuBounds = GameCanvas.menuBounds;
        int[] drawBounds = GameCanvas.drawBounds;
        // Side panel width is half of the space left over beside the draw area. Nothing is drawn
        // when there is none.
        int n = (menuBounds[2] - drawBounds[2]) / 2;
        int n2 = menuBounds[3] - 80;
        if (n < 1) {
            return;
        }
        painter.drawSprite(PageHistory.panelImage, menuBounds[0], 40, n, n2);
        painter.drawFrame(-6645369, -14868980, menuBounds[0], 40, n, n2);
        painter.drawSprite(PageHistory.panelImage, drawBounds[0] + drawBounds[2], 40, n, n2);
        painter.drawFrame(-6645369, -14868980, drawBounds[0] + drawBounds[2], 40, n, n2);
        painter.clearRect(menuBounds[0] + n, 40, drawBounds[2], (n2 - drawBounds[3]) / 2);
        painter.clearRect(menuBounds[0] + n, drawBounds[1] + drawBounds[3], drawBounds[2], (n2 - drawBounds[3]) / 2);
    }

    public static final boolean isTimedOut() {
        // Only popup pages report a timeout. Plain pages just stop being drawn, and drawStack pops
        // them 100 ms later.
        if (PageHistory.stackDepth > 0 && App.gameTime - PageHistory.stackTimestamp > PageHistory.timeoutMillis && (PageHistory.pageFlags[0] & 0x2) != 0x0) {
            return true;
        }
        return false;
    }

    private static final void drawStack(Painter painter) {
        final Bitmap instance = Bitmap.obtain();
        int icon = 2;
        final Actor focusActor = Level.focusActor;
        painter.drawSprite(PageHistory.panelImage, -GameCanvas.menuBounds[0], 0, GameCanvas.bounds2[2], 20);
        painter.drawFrame(-6645369, -14868980, -GameCanvas.menuBounds[0], 0, GameCanvas.bounds2[2], 20);
        if (GameCanvas.gameMode != 13) {
            drawProgressBar(painter);
        }
        // The page is popped 100 ms after its timeout, which leaves a short gap in which nothing
        // is drawn.
        if (PageHistory.stackDepth > 0 && App.gameTime - PageHistory.stackTimestamp > PageHistory.timeoutMillis + 100) {
            popPage();
        }
        int n = -1;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        int i = 0;
        if (PageHistory.stackDepth > 0) {
            instance.reset(0);
            instance.append(PageHistory.pageStack[0]);
            n3 = ((PageHistory.pageFlags[0] & 0x2) != 0x0) ? 1 : 0;
            n4 = (((PageHistory.pageFlags[0] & 0x4) != 0x0) ? 1 : 0);
            if (App.gameTime - PageHistory.stackTimestamp > PageHistory.timeoutMillis) {
                n2 = 1;
            }
            else {
                // Scroll text that is longer than fits once it has been shown for a moment.
                final int n5 = instance.length - GameCanvas.bonusDepth;
                if (n5 > 0) {
                    final int n6 = App.gameTime - PageHistory.stackTimestamp;
                    if (n6 > 750) {
                        i = (n6 - 750) / 50;
                        if (i > n5) {
                            i = n5;
                        }
                    }
                }
            }
        }
        else if (GameCanvas.gameMode != 1 && focusActor != null && focusActor.def.kind != 0 && (focusActor.def.kind != 12 || (focusActor.flags & 0x40000) != 0x0)) {
            instance.reset(0);
            // The low 16 bits of the flags hold a 1-based cell index, so 0 would index -1.
            final int n7 = (focusActor.flags & 0xFFFF) - 1;
            final int n8 = Map.cells[n7] & 0xFF;
            final byte kind = focusActor.def.kind;
            if ((focusActor.tile & 0x3FF) == focusActor.def.id && focusActor.def.sprite != 93) {
                Bitmap.appendPacked(0x800 | focusActor.def.sprite, instance);
            }
            else {
                Bitmap.appendPacked(focusActor.tile, instance);
            }
            instance.seal();
            if (kind == 3) {
                n = 2;
            }
            else if (kind == 2) {
                instance.reset(0);
                if ((focusActor.tile & 0x3FF) != focusActor.def.id) {
                    Bitmap.appendPacked(focusActor.tile, instance);
                }
                else {
                    Bitmap.appendPacked(focusActor.def.sprite | 0x800, instance);
                }
                if (kind == 2 && (focusActor.body.flags & 0x800) != 0x0) {
                    n = 2;
                }
                else {
                    n = 1;
                }
                instance.seal();
            }
            else if (kind == 6) {
                n = 0;
            }
            else if (kind == 5) {
                n = 3;
                if (kind == 5 && (focusActor.def.flags & 0x2) != 0x0) {
                    n3 = 1;
                }
            }
            else if (kind == 12) {
                n3 = 1;
            }
            else if (kind == 7 && focusActor.def.subKind == 1) {
                n3 = 1;
            }
            else if (kind == 7) {
                final byte subtype = focusActor.def.subKind;
                if (subtype == 3) {
                    n = 1;
                }
                else if (n8 == 153 && (Map.cells[n7] & 0xFF00) >> 8 == 0) {
                    n = 3;
                }
                else if (focusActor.def.flags == 1) {
                    n = 3;
                }
                else if (focusActor.def.flags == 2) {
                    int n9 = 0;
                    if ((Map.cells[n7] & 0xFF) == 158) {
                        n9 = 1;
                    }
                    if ((Map.cells[n7] & 0xFF00) >> 8 == n9) {
                        n = 3;
                    }
                }
            }
            else if (kind == 14) {
                if (n8 == 62) {
                    n3 = 1;
                }
                else if (n8 == 63) {
                    n = 3;
                }
                else if (n8 == 61) {
                    n = 1;
                }
                else if (focusActor.def.subKind == 4) {
                    n = 0;
                }
            }
            else if (kind == 10) {
                if (focusActor.def.subKind == 10) {
                    n = 0;
                }
                else {
                    n = 1;
                }
            }
        }
        else if (focusActor != null && focusActor.def.kind == 12) {
            final int n10 = (focusActor.flags & 0xFFFF) - 1;
            if ((Map.cells[n10] & 0xFF) == 153 && (Map.cells[n10] & 0xFF00) >> 8 == 0) {
                n = 3;
            }
            else {
                n2 = 1;
            }
        }
        else {
            n2 = 1;
        }
        if (n2 == 0) {
            if (n3 != 0 && instance.length > 0) {
                drawMultilineBox(painter, instance, (n4 != 0) ? -16777097 : -16777216);
            }
            else {
                if (n != -1) {
                    painter.drawRegion(PageHistory.iconSheet, 0, n * 18, 18, 18, 2 - GameCanvas.menuBounds[0], GameCanvas.menuBounds[1] + 1, 20, 0);
                    icon = 22;
                }
                int length = instance.length;
                // Clips the text so that it does not run past the bar width. Each character is
                // counted as about 7 to 9 pixels.
                if (icon + 9 * (length + 1) > GameCanvas.bounds2[2]) {
                    length = (GameCanvas.bounds2[2] - icon) / 7 - 1;
                }
                painter.drawText(instance, icon - GameCanvas.menuBounds[0], 5, 0, i, length);
            }
        }
        instance.release();
    }

    // Draws the text in a framed box, one row per '|'-separated part.
    private static final void drawMultilineBox(final Painter painter, final Bitmap bitmap, final int color) {
        // The box is 8 pixels wider than the text but never wider than the bar.
        int n2 = bitmap.width() + 8;
        if (n2 > GameCanvas.bounds2[2]) {
            n2 = GameCanvas.bounds2[2];
        }
        final int n3 = -GameCanvas.menuBounds[1] + 80;
        final int n4 = -GameCanvas.menuBounds[0] + GameCanvas.bounds2[2] / 2;
        final int n5 = bitmap.lineCount();
        painter.setColor(color);
        painter.fillRect(n4 - n2 / 2, n3, n2 - 1, 12 * n5 + 3);
        painter.setColor(-5592406);
        painter.drawRect(n4 - n2 / 2, n3, n2 - 1, 12 * n5 + 3);
        int n8 = n3 + 3;
        int n7 = 0;
        final Bitmap line = Bitmap.obtain();
        int n;
        // Draws each segment before a '|'. The text after the last '|' is drawn below the loop.
        for (; (n = bitmap.indexOf('|', n7)) >= 0; n7 = n + 1) {
            line.reset(0);
            bitmap.copyRange(line, n7, n);
            painter.drawText(line, n4, n8, 17, 0, n - n7);
            n8 += 12;
        }
        line.reset(0);
        line.appendFrom(bitmap, n7);
        painter.drawText(line, n4, n8, 17, 0, bitmap.length - n7);
        line.release();
    }

    public static final void drawHud(final Painter painter) {
        int n = GameCanvas.centerX;
        int n2 = 1;
        final int avatarWidth = PageHistory.avatarImage.getWidth();
        final int[] bounds = GameCanvas.bounds;
        final int[] barRect = GameCanvas.barRect;
        final int[] drawBounds = GameCanvas.drawBounds;
        painter.clearRect(0, 0, bounds[2], barRect[1] + drawBounds[1]);
        painter.clearRect(0, barRect[1] + barRect[3] + drawBounds[1], bounds[2], GameCanvas.bottomBarY - (drawBounds[1] + barRect[1] + barRect[3]));
        int n3 = GameCanvas.cellH;
        if (compactLayout) {
            n3 -= 5;
        }
        final Bitmap obtainScratch = Bitmap.obtain();
        // The hint shows until pendingHintTime. render clears the id once that time has passed.
        if (PageHistory.pendingHintId != -1 && PageHistory.pendingHintTime > App.gameTime) {
            obtainScratch.reset(0);
            Bitmap.setText(PageHistory.pendingHintId, obtainScratch);
            obtainScratch.wrap(n3, 1, '\n');
            painter.drawText(obtainScratch, n, 1, 1);
        }
        if (PageHistory.pendingTextId != -1 && PageHistory.pendingTextTime > App.gameTime) {
            final int n4 = GameCanvas.drawBounds[1] + GameCanvas.barRect[1] + GameCanvas.barRect[3];
            final int n5 = n4 + (GameCanvas.menuBounds[3] - n4 - 24 >> 1);
            obtainScratch.reset(0);
            Bitmap.setText(PageHistory.pendingTextId, obtainScratch);
            obtainScratch.wrap(n3, 2, '\n');
            final int index = obtainScratch.indexOf('\n', 0);
            if (index == -1) {
                if (compactLayout) {
                    n = avatarWidth + 5;
                    n2 = 4;
                    painter.drawRegion(PageHistory.avatarImage, 0, 0, 25, 25, n - avatarWidth, n5);
                    n += 5;
                }
                painter.drawText(obtainScratch, n, n5, n2);
            }
            else {
                if (compactLayout) {
                    n = avatarWidth + 5;
                    n2 = 4;
                    // Both branches draw the avatar in the same place.
                    if (index > obtainScratch.length - index) {
                        painter.drawRegion(PageHistory.avatarImage, 0, 0, 25, 25, n - avatarWidth, n5);
                    }
                    else {
                        painter.drawRegion(PageHistory.avatarImage, 0, 0, 25, 25, n - avatarWidth, n5);
                    }
                    n += 5;
                }
                painter.drawText(obtainScratch, n, n5, n2, 0, index);
                painter.drawText(obtainScratch, n, n5 + 12, n2, index + 1, 9999);
            }
        }
        obtainScratch.release();
        drawToast(painter);
    }

    private static final void drawHud2(final Painter painter) {
        if (GameCanvas.curRank >= 8 && Effects.power < -1) {
            final int height = PageHistory.backdropImage.getHeight();
            // A negative power lifts the backdrop. The factor is 256 + power/16 in 8.8 scale, and
            // the image is shifted up by that fraction of its height.
            final int n = (1024 + (Effects.power >> 4) << 8) / 1024;
            final int n2 = 0;
            final int n3 = -(n * height >> 8);
            painter.setClip(GameCanvas.drawBounds);
            painter.drawImage(PageHistory.backdropImage, n2, n3, 0, 0);
            painter.drawImage(PageHistory.backdropImage, n2 + GameCanvas.drawBounds[2], n3, 24, 2);
            painter.restoreClip();
        }
        if (GameCanvas.gameMode != 13) {
            Level.draw(painter);
        }
        if (App.gameTime < PageHistory.alertUntil && PageHistory.alertCount > 0 && Popup.active > 0) {
            // Alert types 0, 6 and 7 show an icon.
            if ((1 << PageHistory.alertType & 0xC1) != 0x0) {
                final int n4 = GameCanvas.menuBounds[3] - 40 - 25;
                int n5 = 0;
                int n6;
                if (PageHistory.alertType == 0) {
                    n6 = GameCanvas.menuBounds[2] - 20;
                    n5 = 24;
                }
                else if (PageHistory.alertType == 6) {
                    n6 = 20;
                    n5 = 12;
                }
                else {
                    n6 = GameCanvas.menuBounds[2] >> 1;
                }
                painter.drawRegion(PageHistory.alertIcon, 0, n5, 12, 12, n6, n4, 3, 0);
            }
        }
        else if (PageHistory.alertUntil != 0) {
            PageHistory.alertUntil = 0;
        }
        draw(painter);
    }

    public static final void draw(final Painter painter) {
        // The border edges depend on the alert type. An unknown type leaves n2 at 0 and draws
        // nothing.
        if (App.gameTime < PageHistory.alertUntil && PageHistory.alertCount >= 0 && Popup.active > 0) {
            // Bits select the edges to draw: 1 top, 2 right, 4 left, 8 bottom.
            int n2 = 0;
            switch (PageHistory.alertType) {
                case 1: {
                    n2 = 2;
                    break;
                }
                case 2: {
                    n2 = 3;
                    break;
                }
                case 5: {
                    n2 = 4;
                    break;
                }
                case 4: {
                    n2 = 5;
                    break;
                }
                case 3: {
                    n2 = 15;
                    break;
                }
                case 0:
                case 6:
                case 7: {
                    n2 = 8;
                    break;
                }
            }
            final int width = PageHistory.borderImage.getWidth();
            final int[] drawBounds = GameCanvas.drawBounds;
            if ((n2 & 0x1) != 0x0) {
                painter.drawSprite(PageHistory.borderImage, drawBounds[0], drawBounds[1], drawBounds[2], width, 5);
            }
            if ((n2 & 0x2) != 0x0) {
                painter.drawSprite(PageHistory.borderImage, drawBounds[0] + (drawBounds[2] - width), drawBounds[1], width, drawBounds[3], 2);
            }
            if ((n2 & 0x4) != 0x0) {
                painter.drawSprite(PageHistory.borderImage, drawBounds[0], drawBounds[1], width, drawBounds[3], 0);
            }
            if ((n2 & 0x8) != 0x0) {
                painter.drawSprite(PageHistory.borderImage, drawBounds[0], drawBounds[1] + (drawBounds[3] - width), drawBounds[2], width, 6);
            }
        }
    }

    private static final void drawBottomBar(final Painter painter) {
        final Bitmap instance = Bitmap.obtain();
        final int n = GameCanvas.centerX;
        int n3 = GameCanvas.bounds2[3] - 40;
        painter.drawSprite(PageHistory.panelImage, -GameCanvas.menuBounds[0], n3, GameCanvas.bounds2[2], 40);
        final int n4 = (n - 25) / 4 + 1;
        painter.drawRegion(PageHistory.barImage, 0, 0, 30, 14, n4, n3 + 5, 17, 0);
        instance.reset(0);
        instance.appendInt(Level.stats.get(2));
        painter.drawText(instance, n4 - 2, n3 + 40 - 5, 33);
        final int n5 = (n - 25) / 4 * 3 + 1;
        painter.drawRegion(PageHistory.barImage, 0, 16, 30, 14, n5, n3 + 5, 17, 0);
        instance.reset(0);
        instance.appendInt(Level.stats.get(0));
        painter.drawText(instance, n5 - 2, n3 + 40 - 5, 33);
        // Avatar row 0 to 5 shows remaining stat 0 against max stat 1. Full is row 0. Stat 1 must
        // not be 0.
        painter.drawRegion(PageHistory.avatarImage, 0, (5 - Level.stats.get(0) * 5 / Level.stats.get(1)) * 25, 25, 25, n, n3 + 8, 17, 0);
        final int n6 = n + 25 + (GameCanvas.menuBounds[2] - (n + 25)) / 2;
        byte slot = 0;
        if (Level.stats.tier == 3) {
            painter.drawRegion(PageHistory.statusImage, 0, 126, 30, 14, n6 + 2, n3 + 5, 17, 0);
        }
        else if (Level.stats.tier != 16) {
            // Popup.slots holds 9 entries per tier, and entry 4 picks the status icon row.
            slot = Popup.slots[Level.stats.tier * 9 + 4];
            painter.drawRegion(PageHistory.statusImage, 0, 14 * slot, 30, 14, n6 + 2, n3 + 5, 17, 0);
        }
        instance.reset(0);
        if (slot == 0) {
            instance.append("--");
        }
        else if (slot == 8 && Level.values[slot] < 50) {
            instance.append("...");
            n3 -= 4;
        }
        else {
            instance.appendInt(Level.values[slot]);
            if (Level.stats.tier == 14) {
                instance.append('%');
            }
        }
        painter.drawText(instance, n6 + 1, n3 + 40 - 5, 33);
        final int n7 = GameCanvas.bounds2[3] - 40;
        painter.setColor(-6645369);
        painter.drawLine(GameCanvas.menuBounds[0], n7, GameCanvas.menuBounds[2], n7);
        painter.drawLine(GameCanvas.menuBounds[0], n7, GameCanvas.menuBounds[0], n7 + 40);
        painter.drawLine(n - 25, n7, n - 25, n7 + 40);
        leftEdge = n - 25;
        painter.drawLine(n + 26, n7, n + 26, n7 + 40);
        rightEdge = n + 26;
        // Side-bar dividers are stored so that touch handling elsewhere can read the same edges.
        midX = (n - 25) / 2 + 1;
        painter.drawLine(PageHistory.midX, n7, PageHistory.midX, n7 + 40);
        painter.setColor(-14868980);
        painter.drawLine(GameCanvas.menuBounds[0], n7 + 40, GameCanvas.menuBounds[2], n7 + 40);
        painter.drawLine(GameCanvas.menuBounds[2] - 1, n7, GameCanvas.menuBounds[2] - 1, n7 + 40);
        painter.drawLine(n - 26, n7, n - 26, n7 + 40);
        painter.drawLine(n + 25, n7, n + 25, n7 + 40);
        painter.drawLine((n - 25) / 2, n7, (n - 25) / 2, n7 + 40);
        painter.setColor(-1118482);
        // Minus and plus signs in the bar.
        painter.drawLine(PageHistory.rightEdge + 10, n7 + 20 + 1, PageHistory.rightEdge + 16, n7 + 20 + 1);
        painter.drawLine(GameCanvas.menuBounds[2] - 16, n7 + 20 + 1, GameCanvas.menuBounds[2] - 10, n7 + 20 + 1);
        painter.drawLine(GameCanvas.menuBounds[2] - 13, n7 + 20 - 2, GameCanvas.menuBounds[2] - 13, n7 + 20 + 4);
        instance.release();
    }

    public static final void render(final Painter painter) {
        PageHistory.drawMillis = App.now();
        // Each dirty bit is cleared before its part is drawn, so a redraw requested during drawing
        // survives until the next frame.
        if ((PageHistory.dirtyFlags & 0x1) != 0x0) {
            PageHistory.dirtyFlags &= 0xFFFFFFFE;
            if (GameCanvas.autoMove) {
                final int[] drawBounds = GameCanvas.drawBounds;
                final int width = PageHistory.frameImage.getWidth();
                final int height = PageHistory.frameImage.getHeight();
                // Centers a 2x2 mirrored frame of the image in the draw area and blacks out the
                // margins around it.
                final int n = drawBounds[0] + (drawBounds[2] - 2 * width) / 2;
                final int n2 = drawBounds[1] + (drawBounds[3] - 2 * height) / 2;
                painter.drawRegion(PageHistory.frameImage, 0, 0, width, height, n, n2, 0, 0);
                painter.drawRegion(PageHistory.frameImage, 0, 0, width, height, n + (width - 1), n2, 0, 2);
                painter.drawRegion(PageHistory.frameImage, 0, 0, width, height, n + (width - 1), n2 + (height - 1), 0, 3);
                painter.drawRegion(PageHistory.frameImage, 0, 0, width, height, n, n2 + (height - 1), 0, 6);
                painter.setColor(0);
                final int n3 = n - drawBounds[0];
                final int n4 = drawBounds[0] + drawBounds[2] - (n + (2 * width - 1));
                painter.fillRect(drawBounds[0], drawBounds[1], n3, drawBounds[3]);
                painter.fillRect(n + (2 * width - 1), drawBounds[1], n4, drawBounds[3]);
                final int n5 = n2 - drawBounds[1];
                final int n6 = drawBounds[1] + drawBounds[3] - (n2 + (2 * height - 1));
                painter.fillRect(drawBounds[0] + n3, drawBounds[1], drawBounds[2] - (n3 + n4), n5);
                painter.fillRect(drawBounds[0] + n3, n2 + (2 * height - 1), drawBounds[2] - (n3 + n4), n6);
            }
            drawHud2(painter);
        }
        if ((PageHistory.dirtyFlags & 0x2) != 0x0) {
            PageHistory.dirtyFlags &= 0xFFFFFFFD;
            GameCanvas.processTurn();
            drawStack(painter);
        }
        if ((PageHistory.dirtyFlags & 0x8) != 0x0) {
            PageHistory.dirtyFlags &= 0xFFFFFFF7;
            drawToast(painter);
        }
        if ((PageHistory.dirtyFlags & 0x4) != 0x0) {
            PageHistory.dirtyFlags &= 0xFFFFFFFB;
            drawBackdrop(painter);
            drawBottomBar(painter);
        }
        // In mode 18, expired texts request a HUD redraw so that they are erased.
        if (PageHistory.pendingHintId != -1 && PageHistory.pendingHintTime < App.gameTime) {
            PageHistory.pendingHintId = -1;
            if (GameCanvas.gameMode == 18) {
                PageHistory.dirtyFlags |= 0x10;
            }
        }
        if (PageHistory.pendingTextId != -1 && PageHistory.pendingTextTime < App.gameTime) {
            PageHistory.pendingTextId = -1;
            if (GameCanvas.gameMode == 18) {
                PageHistory.dirtyFlags |= 0x10;
            }
        }
        if ((PageHistory.dirtyFlags & 0x10) != 0x0) {
            PageHistory.dirtyFlags &= 0xFFFFFFEF;
            drawHud(painter);
        }
        // Leaves the time spent drawing this frame in drawMillis.
        PageHistory.drawMillis = App.now() - PageHistory.drawMillis;
    }

    // Segmented bar for the focused actor, animating from the previous value over 250 ms.
    private static final void drawProgressBar(final Painter painter) {
        final Actor focusActor = Level.focusActor;
        if (focusActor == null || focusActor.body == null) {
            if (PageHistory.lastTarget != null) {
                GameCanvas.markDirty();
            }
            PageHistory.lastTarget = null;
            return;
        }
        if (focusActor.def.kind == 3 || (focusActor.def.kind == 2 && (focusActor.flags & 0x20000) == 0x0)) {
            return;
        }
        final int value = focusActor.body.stats.get(1);
        int current = focusActor.body.stats.get(0);
        if (focusActor != PageHistory.lastTarget) {
            if (PageHistory.lastTarget != null) {
                GameCanvas.markDirty();
            }
            // A new target starts with no animation. animStart is 0, so the elapsed-time check
            // ends the animation at once.
            PageHistory.animFrom = (PageHistory.animTo = current);
            PageHistory.lastTarget = focusActor;
            PageHistory.animStart = 0;
        }
        else if (current != PageHistory.animTo) {
            PageHistory.animFrom = PageHistory.animTo;
            PageHistory.animTo = current;
            PageHistory.animStart = App.gameTime;
        }
        // animFrom is clamped so the first frame never shows more than the maximum.
        if (PageHistory.animFrom > value) {
            PageHistory.animFrom = value;
        }
        // After 250 ms the animation settles, and the current value is drawn directly.
        if (App.gameTime - PageHistory.animStart > 250) {
            PageHistory.animFrom = current;
        }
        else {
            // Linear interpolation from animFrom toward animTo over 250 ms. The value is only read
            // here, not stored, so later frames recompute it from animStart.
            current = PageHistory.animFrom - (PageHistory.animFrom - PageHistory.animTo) * (App.gameTime - PageHistory.animStart) / 250;
        }
        int n = 25;
        if (focusActor.def.subKind == 13) {
            // Segment count grows with the maximum: value / 200 of 12 segments, rounded up. For
            // example, value 100 gives 6 segments.
            n = (3072 * ((value << 16) / 51200) >> 8) + 256 - 1 >> 8;
        }
        else if (value <= 200 && focusActor.def.subKind != 11) {
            // Segment count for small maxima is value / 200 of 50 segments, rounded up. For
            // example, value 100 gives 25 and value 40 gives 10. Above 200 it stays at 25.
            n = (12800 * ((value << 16) / 51200) >> 8) + 256 - 1 >> 8;
        }
        // Fraction current/value in 8.8 fixed point, scaled by n segments. With n = 25 and
        // current/value = 1/2, n2 is about 12.5 in 8.8, and n3 rounds it up to 13 lit segments.
        int n2 = (n << 8) * ((current << 16) / (value << 8)) >> 8;
        int n3 = n2 + 256 - 1 >> 8;
        // Any nonzero value keeps at least one segment lit, so a nearly empty bar never looks
        // fully empty.
        if (n3 == 0 && current > 0) {
            n3 = 1;
        }
        // Segment width is about 2/128 of the menu width, forced even. For example, a width of 240
        // gives 3, which is bumped to 4.
        int n4 = 2 * (GameCanvas.menuBounds[2] << 8) / 128 >> 8;
        if ((n4 & 0x1) != 0x0) {
            ++n4;
        }
        final int n5 = 2 + n4 * n;
        final int n6 = GameCanvas.centerX - (n5 >> 1);
        int n7 = 6;
        if (focusActor.def.subKind == 14) {
            n7 = 0;
        }
        painter.setColor(-16777216);
        painter.fillRect(n6, GameCanvas.drawBounds[1] + n7, n5, n4 * 2 + 1);
        painter.setColor(-5592406);
        painter.drawRect(n6, GameCanvas.drawBounds[1] + n7, n5, n4 * 2 + 1);
        // Red when at most a third is lit, green when at most a third is missing, orange
        // otherwise.
        if (n3 <= n / 3) {
            painter.setColor(-65536);
        }
        else if (n - n3 <= n / 3) {
            painter.setColor(-16711936);
        }
        else {
            painter.setColor(-30720);
        }
        int n8 = n6 + 2;
        for (int i = 0; i < n3; ++i) {
            painter.fillRect(n8, GameCanvas.drawBounds[1] + n7 + 2, n4 - 1, n4 * 2 - 2);
            n8 += n4;
        }
    }

    public static final void showToast(final int n) {
        // The toast buffer is created lazily and recycled in drawToast once the toast expires.
        if (PageHistory.toastPage == null) {
            PageHistory.toastPage = Bitmap.obtain();
        }
        Bitmap.load(GameCanvas.toastGroup, (short) n, PageHistory.toastPage);
        PageHistory.toastPage.seal();
        PageHistory.toastExpiry = App.gameTime + 1500;
    }

    public static final void drawToast(final Painter painter) {
        if (PageHistory.toastPage == null) {
            return;
        }
        if (App.gameTime >= PageHistory.toastExpiry) {
            PageHistory.toastExpiry = 0;
            PageHistory.toastPage.release();
            PageHistory.toastPage = null;
            return;
        }
        int n = GameCanvas.drawBounds[1] + 1;
        final int n2 = GameCanvas.centerX + 5;
        int n3 = 6;
        if (GameCanvas.gameMode == 18) {
            n = GameCanvas.barRect[1] + 1;
        }
        else if (Level.focusActor != null) {
            if (Level.focusActor.distanceTo(GameCanvas.focusX, GameCanvas.focusY) <= Popup.limits[0]) {
                n += 10;
            }
            else {
                n += 25;
            }
        }
        final int n4 = PageHistory.toastPage.length * 7 + 6;
        final int n5 = 0;
        // The toast starts 5 pixels right of center and shifts left when it would overflow the
        // draw area's right side.
        int n6 = n2 - Math.max(n5, n4 + 2 - (GameCanvas.drawBounds[2] - n2));
        // The pointer image row switches when the box has moved far left of center.
        if (n6 + 15 < GameCanvas.centerX) {
            n3 = 12;
        }
        painter.setColor(-8388608);
        painter.fillRect(n6, n, n4, 16);
        painter.setColor(-1);
        painter.drawLine(n6, n, n6 + n4, n);
        painter.drawLine(n6, n, n6, n + 16);
        painter.drawLine(n6 + n4, n, n6 + n4, n + 16);
        painter.drawLine(n6, n + 16, n6 + n4, n + 16);
        painter.drawText(PageHistory.toastPage, n6 + 2, n + 3, 4);
        painter.drawRegion(GameCanvas.backImage, 0, n3, 10, 6, n6 + 5, n + 16);
    }
}
