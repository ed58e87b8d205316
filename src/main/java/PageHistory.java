/*
 * Keeps up to five queued text pages and draws the game's screen overlays, all through static
 * state shared with the rest of the program. Pages enter through pushPage, or through beginPage
 * followed by commitPage. The page at index 0 is the one shown, and drawStack removes it through
 * popPage once its length-based display time has passed. render is the per-frame entry. It tests
 * bits of dirtyFlags and clears each one before drawing its layer: playfield and alert border, top
 * status strip, toast, side panels with bottom bar, and the hint and text HUD. init must run
 * before any page is pushed, because the slots start out null, and every image field must be
 * assigned before render runs.
 */
import javax.microedition.lcdui.Image;

public final class PageHistory {
    public static int enabled = 1;
    /**
     * Redraw requests that render reads: bit 1 playfield, 2 status strip, 4 side panels and bottom
     * bar, 8 toast, 16 hint and text HUD. render clears each bit as it draws that layer.
     */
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
    /**
     * A FIFO queue rather than a stack: index 0 holds the oldest page, which is the one displayed.
     * After init the slot objects stay in place and only their contents are copied. stackDepth
     * counts the filled slots, from 0 to 5.
     */
    private static Bitmap[] pageStack = new Bitmap[5];
    /**
     * Flags of the page in the same slot of pageStack, using the bits described at pushPage.
     */
    public static int[] pageFlags = new int[5];
    public static int stackDepth;
    /**
     * App.gameTime at which the current front page began showing; updateTimeout sets it.
     */
    public static int stackTimestamp;
    private static int timeoutMillis;
    /**
     * The HUD text and hint ids that drawHud shows while their time is later than App.gameTime. -1
     * means nothing is pending, and render puts the id back to -1 once its time has passed.
     */
    public static int pendingTextId = -1;
    public static int pendingTextTime = 0;
    public static int pendingHintId = -1;
    public static int pendingHintTime = 0;
    /**
     * Obtained lazily by showToast and released by drawToast after toastExpiry, so it is null
     * whenever no toast is active.
     */
    private static Bitmap toastPage = null;
    private static int toastExpiry = 0;
    /**
     * Alert state: the alert is active while App.gameTime is below alertUntil. alertType selects
     * the icon in drawPlayfield and the border edges in drawAlertBorder.
     */
    public static int alertUntil;
    public static int alertCount;
    public static int alertType;
    public static Actor lastTarget;
    /**
     * Bar animation state for drawProgressBar: the value the bar moves from, the value it moves
     * to, and the game time at which the move began.
     */
    private static int animFrom;
    private static int animTo;
    public static int cursorX;
    public static int cursorY;
    private static int animStart;
    /**
     * When set, drawHud wraps 5 characters narrower and left-aligns its text after the avatar
     * image.
     */
    public static boolean compactLayout = false;
    /**
     * After render returns, this holds the App.now() time that the whole render call took.
     */
    public static int drawMillis;
    /**
     * X positions of bottom-bar dividers, rewritten by drawBottomBar each time it draws.
     */
    public static int midX;
    public static int leftEdge;
    public static int rightEdge;

    /**
     * Fills every slot with a fresh Bitmap and empties the queue. It always returns true.
     */
    public static final boolean init() {
        for (int i = 0; i < pageStack.length; i++) {
            pageStack[i] = new Bitmap(64);
        }
        stackDepth = 0;
        return true;
    }

    /**
     * Removes the front page and keeps the order of the rest. If that page was a popup (flag bit
     * 2), GameCanvas.markDirty is called first. Every caller checks first that stackDepth is above
     * 0.
     */
    private static final void popPage() {
        if ((pageFlags[0] & 2) != 0) {
            GameCanvas.markDirty();
        }
        // Contents are copied down one slot rather than swapping references, so each slot keeps
        // its own Bitmap object.
        for (int i = 0; i < stackDepth - 1; i++) {
            pageStack[i].reset(0);
            pageStack[i].append(pageStack[i + 1]);
            pageFlags[i] = pageFlags[i + 1];
        }
        stackDepth--;
        pageStack[stackDepth].reset(0);
        pageFlags[stackDepth] = 0;
        // The page that moves to the front gets its own timer, starting now.
        if (stackDepth > 0) {
            updateTimeout();
        }
    }

    /**
     * Sets the display time of the front page. A page that fits within statusChars gets 700 ms. A
     * longer page gets 50 ms per character, capped at 1500 ms for popups. For example, 40
     * characters give 2000 ms, or 1500 ms if the page is a popup.
     */
    private static final void updateTimeout() {
        PageHistory.stackTimestamp = App.gameTime;
        int length;
        if ((length = pageStack[0].length) <= GameCanvas.statusChars) {
            PageHistory.timeoutMillis = 700;
            return;
        }
        PageHistory.timeoutMillis = length * 50;
        if ((pageFlags[0] & 2) != 0 && PageHistory.timeoutMillis > 1500) {
            PageHistory.timeoutMillis = 1500;
        }
    }

    public static final void pushPage(short textId) {
        pushPage((short) 1, textId, 0);
    }

    public static final void pushPage(short group, short textId) {
        pushPage(group, textId, 0);
    }

    public static final void pushPage(short textId, int flags) {
        pushPage((short) 1, textId, flags);
    }

    /**
     * Loads the text into a pooled temporary and pushes it. The push copies the content into a
     * queue slot, so the temporary can go back to the pool right away.
     */
    public static final void pushPage(short group, short textId, int flags) {
        Bitmap bitmap = Bitmap.obtain();
        Bitmap.load(group, textId, bitmap);
        pushPage(bitmap, flags);
        bitmap.release();
    }

    // Flag bit 1 clears the stack first, bit 2 shows the page as a popup box, bit 4 tints that box.
    public static final void pushPage(Bitmap bitmap, int flags) {
        // Flag bit 1 only resets stackDepth; the old slot contents stay until they are
        // overwritten. A null bitmap is ignored.
        if (bitmap == null) {
            return;
        }
        if ((flags & 0x1) != 0x0) {
            PageHistory.stackDepth = 0;
        }
        // A page equal to the newest queued page is dropped, so repeated pushes of one message
        // queue only one copy. Only the last page is compared, not earlier ones.
        if (PageHistory.stackDepth > 0 && bitmap.equals(PageHistory.pageStack[PageHistory.stackDepth - 1])) {
            return;
        }
        // When the queue is full, the oldest page is dropped to make room, and this also restarts
        // the timer of the new front page.
        if (PageHistory.stackDepth == 5) {
            popPage();
        }
        PageHistory.pageStack[PageHistory.stackDepth].reset(0);
        PageHistory.pageStack[PageHistory.stackDepth].append(bitmap);
        // Popup pages are wrapped to the box width in 7-pixel characters. For example, a draw
        // width of 176 gives (176 - 7) / 7 = 24 characters.
        if ((flags & 0x2) != 0x0) {
            PageHistory.pageStack[PageHistory.stackDepth].wrap((GameCanvas.drawBounds[2] - 7) / 7);
        }
        else {
            PageHistory.pageStack[PageHistory.stackDepth].seal();
        }
        PageHistory.pageFlags[PageHistory.stackDepth] = flags;
        ++PageHistory.stackDepth;
        // The timer starts only when this page is the new front. Pages queued behind it get their
        // timer when popPage brings them forward.
        if (PageHistory.stackDepth == 1) {
            updateTimeout();
            // A page pushed with the clear flag gets double time, for example 1400 ms instead of
            // 700 ms.
            if ((flags & 0x1) != 0x0) {
                PageHistory.timeoutMillis *= 2;
            }
        }
    }

    public static final Bitmap beginPage() {
        return beginPage(0);
    }

    /**
     * Hands out the next free slot, reset to empty, for the caller to fill in place; commitPage
     * must follow. Until then stackDepth does not count the slot, so the page is not shown. There
     * is no check against duplicates, and the page is always sealed, never wrapped, even when flag
     * bit 2 is set.
     */
    public static final Bitmap beginPage(int flags) {
        if ((flags & 0x1) != 0x0) {
            PageHistory.stackDepth = 0;
        }
        // When the queue is full, the oldest page is dropped so that a free slot exists for the
        // caller.
        if (PageHistory.stackDepth == 5) {
            popPage();
        }
        PageHistory.pageStack[PageHistory.stackDepth].reset(0);
        PageHistory.pageFlags[PageHistory.stackDepth] = flags;
        return PageHistory.pageStack[PageHistory.stackDepth];
    }

    /**
     * Finishes the page handed out by the last beginPage, adds it to the count and, if it is now
     * the front page, starts its timer.
     */
    public static final void commitPage() {
        PageHistory.pageStack[PageHistory.stackDepth].seal();
        ++PageHistory.stackDepth;
        if (PageHistory.stackDepth == 1) {
            updateTimeout();
        }
    }

    /**
     * Draws two side panels in the gap between menuBounds and the narrower draw area, each half of
     * the width difference. For example, a menu width of 240 and a draw width of 176 give 32-pixel
     * panels. The panels start at y 40 and are 80 pixels shorter than the menu. If the gap is
     * under 2 pixels, nothing is drawn.
     */
    private static final void drawBackdrop(Painter painter) {
        int[] menuBounds = GameCanvas.menuBounds;
        int[] drawBounds = GameCanvas.drawBounds;
        int panelWidth = (menuBounds[2] - drawBounds[2]) / 2;
        int panelHeight = menuBounds[3] - 80;
        if (panelWidth < 1) {
            return;
        }
        painter.drawSprite(PageHistory.panelImage, menuBounds[0], 40, panelWidth, panelHeight);
        painter.drawFrame(-6645369, -14868980, menuBounds[0], 40, panelWidth, panelHeight);
        painter.drawSprite(PageHistory.panelImage, drawBounds[0] + drawBounds[2], 40, panelWidth, panelHeight);
        painter.drawFrame(-6645369, -14868980, drawBounds[0] + drawBounds[2], 40, panelWidth, panelHeight);
        // The strips above and below the draw area each get half of the panel height that
        // drawBounds[3] leaves uncovered.
        painter.clearRect(menuBounds[0] + panelWidth, 40, drawBounds[2], (panelHeight - drawBounds[3]) / 2);
        painter.clearRect(menuBounds[0] + panelWidth, drawBounds[1] + drawBounds[3], drawBounds[2], (panelHeight - drawBounds[3]) / 2);
    }

    /**
     * True only while a popup page (flag bit 2) is at the front and its display time has passed.
     * drawStack removes that page 100 ms later.
     */
    public static final boolean isTimedOut() {
        if (PageHistory.stackDepth > 0 && App.gameTime - PageHistory.stackTimestamp > PageHistory.timeoutMillis && (PageHistory.pageFlags[0] & 0x2) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Draws the top status strip: the panel background, the progress bar (except in game mode 13),
     * and then either the front queued page or a label for the focused actor. The label has an
     * optional 18-pixel icon taken from row iconRow of iconSheet.
     */
    private static final void drawStack(Painter painter) {
        final Bitmap text = Bitmap.obtain();
        int textX = 2;
        final Actor focusActor = Level.focusActor;
        painter.drawSprite(PageHistory.panelImage, -GameCanvas.menuBounds[0], 0, GameCanvas.bounds2[2], 20);
        painter.drawFrame(-6645369, -14868980, -GameCanvas.menuBounds[0], 0, GameCanvas.bounds2[2], 20);
        if (GameCanvas.gameMode != 13) {
            drawProgressBar(painter);
        }
        // The page is removed 100 ms after its timeout. During that window the hidden flag below
        // keeps it from being drawn.
        if (PageHistory.stackDepth > 0 && App.gameTime - PageHistory.stackTimestamp > PageHistory.timeoutMillis + 100) {
            popPage();
        }
        // iconRow -1 means no icon. The other values are used as 0/1 flags, and scroll is the
        // number of leading characters to skip.
        int iconRow = -1;
        int hidden = 0;
        int popup = 0;
        int tinted = 0;
        int scroll = 0;
        if (PageHistory.stackDepth > 0) {
            text.reset(0);
            text.append(PageHistory.pageStack[0]);
            popup = ((PageHistory.pageFlags[0] & 0x2) != 0x0) ? 1 : 0;
            tinted = (((PageHistory.pageFlags[0] & 0x4) != 0x0) ? 1 : 0);
            if (App.gameTime - PageHistory.stackTimestamp > PageHistory.timeoutMillis) {
                hidden = 1;
            }
            else {
                // Scroll text that is longer than fits once it has been shown for a moment.
                final int overflow = text.length - GameCanvas.statusChars;
                if (overflow > 0) {
                    final int elapsed = App.gameTime - PageHistory.stackTimestamp;
                    if (elapsed > 750) {
                        // Scrolling advances one character per 50 ms after the first 750 ms. For
                        // example, 1000 ms elapsed gives 5 characters. It stops at overflow, so
                        // the last character ends at the edge.
                        scroll = (elapsed - 750) / 50;
                        if (scroll > overflow) {
                            scroll = overflow;
                        }
                    }
                }
            }
        }
        else if (GameCanvas.gameMode != 1 && focusActor != null && focusActor.def.kind != 0 && (focusActor.def.kind != 12 || (focusActor.flags & 0x40000) != 0x0)) {
            text.reset(0);
            // The low 16 bits of the actor flags hold a 1-based index into Map.cells, so this code
            // needs them to be at least 1.
            final int cellIndex = (focusActor.flags & 0xFFFF) - 1;
            // code is the low byte of the cell; the high byte is tested below as a state value.
            final int code = Map.cells[cellIndex] & 0xFF;
            final byte kind = focusActor.def.kind;
            // When the low 10 bits of nameId equal def.id and hudNameId is not 93, the
            // definition's HUD name is shown, tagged with 0x800. Otherwise the actor's own nameId
            // is shown.
            if ((focusActor.nameId & 0x3FF) == focusActor.def.id && focusActor.def.hudNameId != 93) {
                Bitmap.appendPacked(0x800 | focusActor.def.hudNameId, text);
            }
            else {
                Bitmap.appendPacked(focusActor.nameId, text);
            }
            text.seal();
            if (kind == 3) {
                iconRow = 2;
            }
            else if (kind == 2) {
                // Kind 2 rebuilds the label under its own rule: the actor's name whenever the low
                // 10 bits of nameId differ from def.id, and otherwise the HUD name, even when that
                // is 93. It shows icon row 2 when body flag 0x800 is set and row 1 otherwise.
                text.reset(0);
                if ((focusActor.nameId & 0x3FF) != focusActor.def.id) {
                    Bitmap.appendPacked(focusActor.nameId, text);
                }
                else {
                    Bitmap.appendPacked(focusActor.def.hudNameId | 0x800, text);
                }
                if (kind == 2 && (focusActor.body.flags & 0x800) != 0x0) {
                    iconRow = 2;
                }
                else {
                    iconRow = 1;
                }
                text.seal();
            }
            else if (kind == 6) {
                iconRow = 0;
            }
            else if (kind == 5) {
                iconRow = 3;
                if (kind == 5 && (focusActor.def.flags & 0x2) != 0x0) {
                    popup = 1;
                }
            }
            else if (kind == 12) {
                popup = 1;
            }
            else if (kind == 7 && focusActor.def.subKind == 1) {
                popup = 1;
            }
            else if (kind == 7) {
                // For kind 7, the icon depends on subKind first, then on the cell code and its
                // high-byte state, then on def.flags.
                final byte subtype = focusActor.def.subKind;
                if (subtype == 3) {
                    iconRow = 1;
                }
                else if (code == 153 && (Map.cells[cellIndex] & 0xFF00) >> 8 == 0) {
                    iconRow = 3;
                }
                else if (focusActor.def.flags == 1) {
                    iconRow = 3;
                }
                else if (focusActor.def.flags == 2) {
                    // With def.flags 2, the icon shows when the cell state is 1 for code 158, or 0
                    // for any other code.
                    int expectedState = 0;
                    if ((Map.cells[cellIndex] & 0xFF) == 158) {
                        expectedState = 1;
                    }
                    if ((Map.cells[cellIndex] & 0xFF00) >> 8 == expectedState) {
                        iconRow = 3;
                    }
                }
            }
            else if (kind == 14) {
                // For kind 14, the cell code chooses popup, icon row 3 or icon row 1. Only other
                // codes fall back to checking subKind 4.
                if (code == 62) {
                    popup = 1;
                }
                else if (code == 63) {
                    iconRow = 3;
                }
                else if (code == 61) {
                    iconRow = 1;
                }
                else if (focusActor.def.subKind == 4) {
                    iconRow = 0;
                }
            }
            else if (kind == 10) {
                if (focusActor.def.subKind == 10) {
                    iconRow = 0;
                }
                else {
                    iconRow = 1;
                }
            }
        }
        else if (focusActor != null && focusActor.def.kind == 12) {
            final int cellIndex = (focusActor.flags & 0xFFFF) - 1;
            if ((Map.cells[cellIndex] & 0xFF) == 153 && (Map.cells[cellIndex] & 0xFF00) >> 8 == 0) {
                iconRow = 3;
            }
            else {
                hidden = 1;
            }
        }
        else {
            hidden = 1;
        }
        if (hidden == 0) {
            // A popup with text gets the framed box; the tinted flag only changes the box fill
            // colour.
            if (popup != 0 && text.length > 0) {
                drawMultilineBox(painter, text, (tinted != 0) ? -16777097 : -16777216);
            }
            else {
                // With an icon, the text moves to x 22, to the right of the 18-pixel icon.
                if (iconRow != -1) {
                    painter.drawRegion(PageHistory.iconSheet, 0, iconRow * 18, 18, 18, 2 - GameCanvas.menuBounds[0], GameCanvas.menuBounds[1] + 1, 20, 0);
                    textX = 22;
                }
                int length = text.length;
                // If the text would not fit at 9 pixels per character, the count is recomputed at
                // 7 pixels per character. For example, a width of 176, x 2 and 25 characters give
                // 2 + 234 > 176, so length becomes 174 / 7 - 1 = 23.
                if (textX + 9 * (length + 1) > GameCanvas.bounds2[2]) {
                    length = (GameCanvas.bounds2[2] - textX) / 7 - 1;
                }
                painter.drawText(text, textX - GameCanvas.menuBounds[0], 5, 0, scroll, length);
            }
        }
        text.release();
    }

    // Draws the text in a framed box, one row per '|'-separated part.
    private static final void drawMultilineBox(final Painter painter, final Bitmap bitmap, final int color) {
        // The box is sized to the text width plus 8 pixels of margin, but never wider than the
        // bounds2 width.
        int boxWidth = bitmap.width() + 8;
        if (boxWidth > GameCanvas.bounds2[2]) {
            boxWidth = GameCanvas.bounds2[2];
        }
        // The box sits 80 pixels below the menu top, centred horizontally. Its height is 12 pixels
        // per line plus 3.
        final int boxY = -GameCanvas.menuBounds[1] + 80;
        final int boxCenterX = -GameCanvas.menuBounds[0] + GameCanvas.bounds2[2] / 2;
        final int lines = bitmap.lineCount();
        painter.setColor(color);
        painter.fillRect(boxCenterX - boxWidth / 2, boxY, boxWidth - 1, 12 * lines + 3);
        painter.setColor(-5592406);
        painter.drawRect(boxCenterX - boxWidth / 2, boxY, boxWidth - 1, 12 * lines + 3);
        int lineY = boxY + 3;
        int start = 0;
        final Bitmap line = Bitmap.obtain();
        int end;
        // Each '|' ends a row, and the row excludes the '|' itself. After the loop, the remainder
        // from start is drawn as the last row, so n separators give n + 1 rows.
        for (; (end = bitmap.indexOf('|', start)) >= 0; start = end + 1) {
            line.reset(0);
            bitmap.copyRange(line, start, end);
            painter.drawText(line, boxCenterX, lineY, 17, 0, end - start);
            lineY += 12;
        }
        line.reset(0);
        line.appendFrom(bitmap, start);
        painter.drawText(line, boxCenterX, lineY, 17, 0, bitmap.length - start);
        line.release();
    }

    /**
     * Clears the strips above and below the bar. It then draws the pending hint at the top centre
     * and the pending text, wrapped to at most two rows, between the bar and the menu bottom. It
     * finishes by drawing the toast.
     */
    public static final void drawHud(final Painter painter) {
        int textX = GameCanvas.centerX;
        int anchor = 1;
        final int avatarWidth = PageHistory.avatarImage.getWidth();
        final int[] bounds = GameCanvas.bounds;
        final int[] barRect = GameCanvas.barRect;
        final int[] drawBounds = GameCanvas.drawBounds;
        // The first strip runs from y 0 to the top of the bar. The second runs from the bar's
        // bottom edge down to bottomBarY.
        painter.clearRect(0, 0, bounds[2], barRect[1] + drawBounds[1]);
        painter.clearRect(0, barRect[1] + barRect[3] + drawBounds[1], bounds[2], GameCanvas.bottomBarY - (drawBounds[1] + barRect[1] + barRect[3]));
        int wrapWidth = GameCanvas.hintChars;
        if (compactLayout) {
            wrapWidth -= 5;
        }
        final Bitmap text = Bitmap.obtain();
        // A hint is drawn only while its end time is still ahead of App.gameTime.
        if (PageHistory.pendingHintId != -1 && PageHistory.pendingHintTime > App.gameTime) {
            text.reset(0);
            Bitmap.setText(PageHistory.pendingHintId, text);
            text.wrap(wrapWidth, 1, '\n');
            painter.drawText(text, textX, 1, 1);
        }
        if (PageHistory.pendingTextId != -1 && PageHistory.pendingTextTime > App.gameTime) {
            final int barBottom = GameCanvas.drawBounds[1] + GameCanvas.barRect[1] + GameCanvas.barRect[3];
            // Centres a 24-pixel block, two 12-pixel rows, between the bar bottom and
            // menuBounds[3]. For example, a bar bottom of 200 and a menu height of 280 give 200 +
            // (56 >> 1) = 228.
            final int textY = barBottom + (GameCanvas.menuBounds[3] - barBottom - 24 >> 1);
            text.reset(0);
            Bitmap.setText(PageHistory.pendingTextId, text);
            text.wrap(wrapWidth, 2, '\n');
            // -1 means the wrap produced a single row.
            final int lineBreak = text.indexOf('\n', 0);
            if (lineBreak == -1) {
                if (compactLayout) {
                    // In compact layout the 25-pixel avatar is drawn 5 pixels from the left edge,
                    // and the text starts 5 pixels to its right with anchor 4 in place of 1.
                    textX = avatarWidth + 5;
                    anchor = 4;
                    painter.drawRegion(PageHistory.avatarImage, 0, 0, 25, 25, textX - avatarWidth, textY);
                    textX += 5;
                }
                painter.drawText(text, textX, textY, anchor);
            }
            else {
                if (compactLayout) {
                    textX = avatarWidth + 5;
                    anchor = 4;
                    if (lineBreak > text.length - lineBreak) {
                        painter.drawRegion(PageHistory.avatarImage, 0, 0, 25, 25, textX - avatarWidth, textY);
                    }
                    else {
                        painter.drawRegion(PageHistory.avatarImage, 0, 0, 25, 25, textX - avatarWidth, textY);
                    }
                    textX += 5;
                }
                // The first row is the characters before the break. The second starts after the
                // break character, 12 pixels lower, and its count of 9999 draws the rest.
                painter.drawText(text, textX, textY, anchor, 0, lineBreak);
                painter.drawText(text, textX, textY + 12, anchor, lineBreak + 1, 9999);
            }
        }
        text.release();
        drawToast(painter);
    }

    /**
     * Draws the lifted backdrop from level 8 on when power is below -1, then the level unless game
     * mode is 13, then the alert icon and the alert border.
     */
    private static final void drawPlayfield(final Painter painter) {
        if (GameCanvas.currentLevel >= 8 && Effects.power < -1) {
            final int height = PageHistory.backdropImage.getHeight();
            // A negative power lifts the backdrop. The factor is 256 + power/64 in 8.8 scale, and
            // the image is shifted up by that fraction of its height.
            final int factor = (1024 + (Effects.power >> 4) << 8) / 1024;
            // For example, power -1024 gives factor 240, so a backdrop 100 pixels high is drawn at
            // y -93.
            final int x = 0;
            final int y = -(factor * height >> 8);
            painter.setClip(GameCanvas.drawBounds);
            painter.drawImage(PageHistory.backdropImage, x, y, 0, 0);
            // A second copy is drawn at the right edge of the draw area, with the clip limiting
            // both copies to drawBounds.
            painter.drawImage(PageHistory.backdropImage, x + GameCanvas.drawBounds[2], y, 24, 2);
            painter.restoreClip();
        }
        if (GameCanvas.gameMode != 13) {
            Level.draw(painter);
        }
        // The icon needs an alert that has not yet run out, a positive alertCount and at least one
        // hit taken.
        if (App.gameTime < PageHistory.alertUntil && PageHistory.alertCount > 0 && Popup.hitsTaken > 0) {
            // Alert types 0, 6 and 7 show an icon.
            if ((1 << PageHistory.alertType & 0xC1) != 0x0) {
                // Each icon type takes its own 12-pixel row of alertIcon and its own x: type 0
                // near the right edge, type 6 at x 20, and type 7 at the centre using row 0.
                final int iconY = GameCanvas.menuBounds[3] - 40 - 25;
                int iconTop = 0;
                int iconX;
                if (PageHistory.alertType == 0) {
                    iconX = GameCanvas.menuBounds[2] - 20;
                    iconTop = 24;
                }
                else if (PageHistory.alertType == 6) {
                    iconX = 20;
                    iconTop = 12;
                }
                else {
                    iconX = GameCanvas.menuBounds[2] >> 1;
                }
                painter.drawRegion(PageHistory.alertIcon, 0, iconTop, 12, 12, iconX, iconY, 3, 0);
            }
        }
        else if (PageHistory.alertUntil != 0) {
            PageHistory.alertUntil = 0;
        }
        drawAlertBorder(painter);
    }

    public static final void drawAlertBorder(final Painter painter) {
        // The border edges depend on the alert type. An unknown type leaves edges at 0 and draws
        // nothing.
        if (App.gameTime < PageHistory.alertUntil && PageHistory.alertCount >= 0 && Popup.hitsTaken > 0) {
            // Bits select the edges to draw: 1 top, 2 right, 4 left, 8 bottom.
            int edges = 0;
            switch (PageHistory.alertType) {
                case 1: {
                    edges = 2;
                    break;
                }
                case 2: {
                    edges = 3;
                    break;
                }
                case 5: {
                    edges = 4;
                    break;
                }
                case 4: {
                    edges = 5;
                    break;
                }
                case 3: {
                    edges = 15;
                    break;
                }
                case 0:
                case 6:
                // The icon types 0, 6 and 7 share the bottom edge only. For comparison, type 4
                // gives 5, which draws the top and left edges.
                case 7: {
                    edges = 8;
                    break;
                }
            }
            // The strip thickness is the border image width, and each edge spans the full width or
            // height of drawBounds.
            final int width = PageHistory.borderImage.getWidth();
            final int[] drawBounds = GameCanvas.drawBounds;
            if ((edges & 0x1) != 0x0) {
                painter.drawSprite(PageHistory.borderImage, drawBounds[0], drawBounds[1], drawBounds[2], width, 5);
            }
            if ((edges & 0x2) != 0x0) {
                painter.drawSprite(PageHistory.borderImage, drawBounds[0] + (drawBounds[2] - width), drawBounds[1], width, drawBounds[3], 2);
            }
            if ((edges & 0x4) != 0x0) {
                painter.drawSprite(PageHistory.borderImage, drawBounds[0], drawBounds[1], width, drawBounds[3], 0);
            }
            if ((edges & 0x8) != 0x0) {
                painter.drawSprite(PageHistory.borderImage, drawBounds[0], drawBounds[1] + (drawBounds[3] - width), drawBounds[2], width, 6);
            }
        }
    }

    /**
     * Draws the 40-pixel bottom bar. It holds two stat icons with the values of Level.stats
     * entries 2 and 0, an avatar frame chosen by the ratio of stat 0 to stat 1, a status icon and
     * value chosen by the tier, then the divider lines and the minus and plus signs.
     */
    private static final void drawBottomBar(final Painter painter) {
        final Bitmap text = Bitmap.obtain();
        final int center = GameCanvas.centerX;
        int barY = GameCanvas.bounds2[3] - 40;
        painter.drawSprite(PageHistory.panelImage, -GameCanvas.menuBounds[0], barY, GameCanvas.bounds2[2], 40);
        // The first icon sits about a quarter of the way across the left part and the second about
        // three quarters. For example, centerX 120 gives 95 / 4 + 1 = 24 and 23 * 3 + 1 = 70.
        final int firstX = (center - 25) / 4 + 1;
        painter.drawRegion(PageHistory.barImage, 0, 0, 30, 14, firstX, barY + 5, 17, 0);
        text.reset(0);
        text.appendInt(Level.stats.get(2));
        painter.drawText(text, firstX - 2, barY + 40 - 5, 33);
        final int secondX = (center - 25) / 4 * 3 + 1;
        painter.drawRegion(PageHistory.barImage, 0, 16, 30, 14, secondX, barY + 5, 17, 0);
        text.reset(0);
        text.appendInt(Level.stats.get(0));
        painter.drawText(text, secondX - 2, barY + 40 - 5, 33);
        // The avatar row is 5 - stat0 * 5 / stat1, in 25-pixel rows, so stat 1 must not be 0. A
        // full value gives row 0, and 4 of 10 gives row 3.
        painter.drawRegion(PageHistory.avatarImage, 0, (5 - Level.stats.get(0) * 5 / Level.stats.get(1)) * 25, 25, 25, center, barY + 8, 17, 0);
        // The status icon sits midway between the right side of the centre box and the right edge
        // of the menu.
        final int statusX = center + 25 + (GameCanvas.menuBounds[2] - (center + 25)) / 2;
        byte slot = 0;
        // Tier 3 uses a fixed icon row. Tier 16 draws no icon and leaves slot 0. Any other tier
        // reads its slot from Popup.slots at tier * 9 + 4 and uses the icon row 14 * slot.
        if (Level.stats.tier == 3) {
            painter.drawRegion(PageHistory.statusImage, 0, 126, 30, 14, statusX + 2, barY + 5, 17, 0);
        }
        else if (Level.stats.tier != 16) {
            slot = Popup.slots[Level.stats.tier * 9 + 4];
            painter.drawRegion(PageHistory.statusImage, 0, 14 * slot, 30, 14, statusX + 2, barY + 5, 17, 0);
        }
        text.reset(0);
        // Slot 0 shows "--". Slot 8 with a value below 50 shows "..." and lifts only this text by
        // 4 pixels. Tier 14 appends a percent sign.
        if (slot == 0) {
            text.append("--");
        }
        else if (slot == 8 && Level.values[slot] < 50) {
            text.append("...");
            barY -= 4;
        }
        else {
            text.appendInt(Level.values[slot]);
            if (Level.stats.tier == 14) {
                text.append('%');
            }
        }
        painter.drawText(text, statusX + 1, barY + 40 - 5, 33);
        // Each divider is drawn as a pair of lines one pixel apart in two colours, with the first
        // colour on the top and left edges and the second on the bottom and right.
        final int dividerY = GameCanvas.bounds2[3] - 40;
        painter.setColor(-6645369);
        painter.drawLine(GameCanvas.menuBounds[0], dividerY, GameCanvas.menuBounds[2], dividerY);
        painter.drawLine(GameCanvas.menuBounds[0], dividerY, GameCanvas.menuBounds[0], dividerY + 40);
        painter.drawLine(center - 25, dividerY, center - 25, dividerY + 40);
        // leftEdge, rightEdge and midX are stored as the x positions of these dividers.
        leftEdge = center - 25;
        painter.drawLine(center + 26, dividerY, center + 26, dividerY + 40);
        rightEdge = center + 26;
        midX = (center - 25) / 2 + 1;
        painter.drawLine(PageHistory.midX, dividerY, PageHistory.midX, dividerY + 40);
        painter.setColor(-14868980);
        painter.drawLine(GameCanvas.menuBounds[0], dividerY + 40, GameCanvas.menuBounds[2], dividerY + 40);
        painter.drawLine(GameCanvas.menuBounds[2] - 1, dividerY, GameCanvas.menuBounds[2] - 1, dividerY + 40);
        painter.drawLine(center - 26, dividerY, center - 26, dividerY + 40);
        painter.drawLine(center + 25, dividerY, center + 25, dividerY + 40);
        painter.drawLine((center - 25) / 2, dividerY, (center - 25) / 2, dividerY + 40);
        painter.setColor(-1118482);
        // Minus and plus signs in the bar.
        painter.drawLine(PageHistory.rightEdge + 10, dividerY + 20 + 1, PageHistory.rightEdge + 16, dividerY + 20 + 1);
        painter.drawLine(GameCanvas.menuBounds[2] - 16, dividerY + 20 + 1, GameCanvas.menuBounds[2] - 10, dividerY + 20 + 1);
        painter.drawLine(GameCanvas.menuBounds[2] - 13, dividerY + 20 - 2, GameCanvas.menuBounds[2] - 13, dividerY + 20 + 4);
        text.release();
    }

    public static final void render(final Painter painter) {
        // drawMillis first holds the start time. At the end of the call it is replaced by the
        // elapsed time.
        PageHistory.drawMillis = App.now();
        // Each layer is drawn only when its bit is set. The bit is cleared before drawing, so only
        // a later request redraws that layer.
        if ((PageHistory.dirtyFlags & 0x1) != 0x0) {
            PageHistory.dirtyFlags &= 0xFFFFFFFE;
            // In free look, four copies of the frame image overlap by one pixel to form a (2w - 1)
            // by (2h - 1) frame centred in the draw area. The four fillRects then blacken the
            // margins around it.
            if (GameCanvas.freeLook) {
                final int[] drawBounds = GameCanvas.drawBounds;
                final int width = PageHistory.frameImage.getWidth();
                final int height = PageHistory.frameImage.getHeight();
                final int frameX = drawBounds[0] + (drawBounds[2] - 2 * width) / 2;
                final int frameY = drawBounds[1] + (drawBounds[3] - 2 * height) / 2;
                painter.drawRegion(PageHistory.frameImage, 0, 0, width, height, frameX, frameY, 0, 0);
                painter.drawRegion(PageHistory.frameImage, 0, 0, width, height, frameX + (width - 1), frameY, 0, 2);
                painter.drawRegion(PageHistory.frameImage, 0, 0, width, height, frameX + (width - 1), frameY + (height - 1), 0, 3);
                painter.drawRegion(PageHistory.frameImage, 0, 0, width, height, frameX, frameY + (height - 1), 0, 6);
                painter.setColor(0);
                final int leftMargin = frameX - drawBounds[0];
                final int rightMargin = drawBounds[0] + drawBounds[2] - (frameX + (2 * width - 1));
                painter.fillRect(drawBounds[0], drawBounds[1], leftMargin, drawBounds[3]);
                painter.fillRect(frameX + (2 * width - 1), drawBounds[1], rightMargin, drawBounds[3]);
                final int topMargin = frameY - drawBounds[1];
                final int bottomMargin = drawBounds[1] + drawBounds[3] - (frameY + (2 * height - 1));
                painter.fillRect(drawBounds[0] + leftMargin, drawBounds[1], drawBounds[2] - (leftMargin + rightMargin), topMargin);
                painter.fillRect(drawBounds[0] + leftMargin, frameY + (2 * height - 1), drawBounds[2] - (leftMargin + rightMargin), bottomMargin);
            }
            drawPlayfield(painter);
        }
        if ((PageHistory.dirtyFlags & 0x2) != 0x0) {
            PageHistory.dirtyFlags &= 0xFFFFFFFD;
            // GameCanvas.processTurn runs before the status strip is drawn.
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
        // An expired hint or text is cleared here. In game mode 18, the HUD bit is set right away,
        // and because that bit is tested below, the HUD is redrawn in this same call.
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
        PageHistory.drawMillis = App.now() - PageHistory.drawMillis;
    }

    // Segmented bar for the focused actor, animating from the previous value over 250 ms.
    private static final void drawProgressBar(final Painter painter) {
        // With no focus or no body, the bar is forgotten. If a bar was shown before,
        // GameCanvas.markDirty is called.
        final Actor focusActor = Level.focusActor;
        if (focusActor == null || focusActor.body == null) {
            if (PageHistory.lastTarget != null) {
                GameCanvas.markDirty();
            }
            PageHistory.lastTarget = null;
            return;
        }
        // Kind 3, and kind 2 without flag 0x20000, get no bar and leave lastTarget unchanged.
        if (focusActor.def.kind == 3 || (focusActor.def.kind == 2 && (focusActor.flags & 0x20000) == 0x0)) {
            return;
        }
        final int maxValue = focusActor.body.stats.get(1);
        int current = focusActor.body.stats.get(0);
        // For a new target, the bar starts at the current value. animStart 0 makes the
        // elapsed-time test below skip the animation once gameTime exceeds 250.
        if (focusActor != PageHistory.lastTarget) {
            if (PageHistory.lastTarget != null) {
                GameCanvas.markDirty();
            }
            PageHistory.animFrom = (PageHistory.animTo = current);
            PageHistory.lastTarget = focusActor;
            PageHistory.animStart = 0;
        }
        else if (current != PageHistory.animTo) {
            PageHistory.animFrom = PageHistory.animTo;
            PageHistory.animTo = current;
            PageHistory.animStart = App.gameTime;
        }
        if (PageHistory.animFrom > maxValue) {
            PageHistory.animFrom = maxValue;
        }
        if (App.gameTime - PageHistory.animStart > 250) {
            PageHistory.animFrom = current;
        }
        else {
            // Linear interpolation over 250 ms. For example, moving from 80 to 40 after 125 ms
            // gives 80 - 40 * 125 / 250 = 60.
            current = PageHistory.animFrom - (PageHistory.animFrom - PageHistory.animTo) * (App.gameTime - PageHistory.animStart) / 250;
        }
        // 25 is the default. Only subKind 13 and maxima of 200 or less (other than subKind 11)
        // change it.
        int segments = 25;
        if (focusActor.def.subKind == 13) {
            // Segment count grows with the maximum: maxValue / 200 of 12 segments, rounded up. For
            // example, maxValue 100 gives 6 segments.
            segments = (3072 * ((maxValue << 16) / 51200) >> 8) + 256 - 1 >> 8;
        }
        else if (maxValue <= 200 && focusActor.def.subKind != 11) {
            // Segment count for small maxima is maxValue / 200 of 50 segments, rounded up. For
            // example, maxValue 100 gives 25 and maxValue 40 gives 10. Above 200 it stays at 25.
            segments = (12800 * ((maxValue << 16) / 51200) >> 8) + 256 - 1 >> 8;
        }
        // Fraction current/maxValue in 8.8 fixed point, scaled by the segment count. With 25
        // segments and current/maxValue = 1/2, litFixed is about 12.5 in 8.8, and lit rounds it
        // up to 13 lit segments.
        int litFixed = (segments << 8) * ((current << 16) / (maxValue << 8)) >> 8;
        // Rounds up, so a partly filled segment is shown as lit.
        int lit = litFixed + 256 - 1 >> 8;
        // Any positive value lights at least one segment.
        if (lit == 0 && current > 0) {
            lit = 1;
        }
        // The segment width is 2 * menu width / 128, rounded down and then forced even. For
        // example, a width of 240 gives 3, which becomes 4.
        int segmentWidth = 2 * (GameCanvas.menuBounds[2] << 8) / 128 >> 8;
        if ((segmentWidth & 0x1) != 0x0) {
            ++segmentWidth;
        }
        // The bar is 2 + width * segments wide and centred; its height is 2 * segmentWidth + 1.
        final int barWidth = 2 + segmentWidth * segments;
        final int barX = GameCanvas.centerX - (barWidth >> 1);
        int topOffset = 6;
        if (focusActor.def.subKind == 14) {
            topOffset = 0;
        }
        painter.setColor(-16777216);
        painter.fillRect(barX, GameCanvas.drawBounds[1] + topOffset, barWidth, segmentWidth * 2 + 1);
        painter.setColor(-5592406);
        painter.drawRect(barX, GameCanvas.drawBounds[1] + topOffset, barWidth, segmentWidth * 2 + 1);
        // The colour is chosen by thirds. With 25 segments, 8 or fewer lit gives the first colour,
        // 17 or more gives the second, and anything between gives the third.
        if (lit <= segments / 3) {
            painter.setColor(-65536);
        }
        else if (segments - lit <= segments / 3) {
            painter.setColor(-16711936);
        }
        else {
            painter.setColor(-30720);
        }
        int segmentX = barX + 2;
        for (int i = 0; i < lit; ++i) {
            // Each segment is one pixel narrower than its step, which leaves a gap, and sits 2
            // pixels inside the frame.
            painter.fillRect(segmentX, GameCanvas.drawBounds[1] + topOffset + 2, segmentWidth - 1, segmentWidth * 2 - 2);
            segmentX += segmentWidth;
        }
    }

    /**
     * Reuses a single pooled bitmap. A new toast replaces the current one and restarts its 1500 ms
     * lifetime.
     */
    public static final void showToast(final int textId) {
        if (PageHistory.toastPage == null) {
            PageHistory.toastPage = Bitmap.obtain();
        }
        Bitmap.load(GameCanvas.toastGroup, (short) textId, PageHistory.toastPage);
        PageHistory.toastPage.seal();
        PageHistory.toastExpiry = App.gameTime + 1500;
    }

    /**
     * Once the toast expires, its bitmap goes back to the pool and nothing is drawn.
     */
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
        // In game mode 18 the toast sits just below the bar top. Otherwise it sits 10 pixels lower
        // when the focused actor is within Popup.limits[0] of the focus point, 25 pixels lower
        // when it is farther, and 1 pixel below the top with no focus.
        int y = GameCanvas.drawBounds[1] + 1;
        final int startX = GameCanvas.centerX + 5;
        int pointerRow = 6;
        if (GameCanvas.gameMode == 18) {
            y = GameCanvas.barRect[1] + 1;
        }
        else if (Level.focusActor != null) {
            if (Level.focusActor.distanceTo(GameCanvas.focusX, GameCanvas.focusY) <= Popup.limits[0]) {
                y += 10;
            }
            else {
                y += 25;
            }
        }
        // Width is 7 pixels per character plus 6. The box starts 5 pixels right of centre and
        // shifts left as needed to stay 2 pixels inside the draw width. For example, width 176,
        // centerX 88 and 20 characters give boxX 93 - 65 = 28.
        final int boxWidth = PageHistory.toastPage.length * 7 + 6;
        int boxX = startX - Math.max(0, boxWidth + 2 - (GameCanvas.drawBounds[2] - startX));
        // Once the box has shifted far enough left that boxX + 15 is left of the centre, the 10 by
        // 6 pointer under it is taken from row 12 of backImage instead of row 6.
        if (boxX + 15 < GameCanvas.centerX) {
            pointerRow = 12;
        }
        painter.setColor(-8388608);
        painter.fillRect(boxX, y, boxWidth, 16);
        painter.setColor(-1);
        painter.drawLine(boxX, y, boxX + boxWidth, y);
        painter.drawLine(boxX, y, boxX, y + 16);
        painter.drawLine(boxX + boxWidth, y, boxX + boxWidth, y + 16);
        painter.drawLine(boxX, y + 16, boxX + boxWidth, y + 16);
        painter.drawText(PageHistory.toastPage, boxX + 2, y + 3, 4);
        painter.drawRegion(GameCanvas.backImage, 0, pointerRow, 10, 6, boxX + 5, y + 16);
    }
}
