import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int scale = 1;
    public static byte[] bobTable = null;
    public static byte[] dataBuffer = null;
    public static int delayUntil;
    private static int[] ints = new int[4];
    public static Image spriteImage;
    public static Image backImage;
    public static Image overlayImage;
    public static Image tileImage;
    public static Image borderImage;
    public static Image loadingImage;
    private static Image offscreenImage = null;
    private static Image maskImage = null;
    public static int centerX;
    public static int centerY;
    public static int screenX;
    public static int screenY;
    public static int screenZ;
    public static int screenAngle;
    public static int screenTilt;
    public static int targetX;
    public static int targetY;
    public static int targetZ;
    public static int targetAngle;
    public static int targetTilt;
    public static int tiltSpeed = 0;
    public static int savedX;
    public static int savedY;
    public static int cursorX;
    public static int waitCount;
    public static int cursorY;
    public static int cursorW;
    public static int cursorH;
    public static int moveSpeed;
    private static int angleSpeed;
    public static boolean fadeStep;
    public static int portraitIndex;
    public static boolean enabled;
    private static boolean actorsDone;
    public static int gameMode;
    public static int currentLevel;
    public static short messageId;
    public static int loadMode;
    // start/count pairs of the dialog's text lines
    private static short[] lineRanges = new short[1024];
    public static Bitmap currentScreen;
    public static Level2 activeDialog;
    private static int visibleLines;
    private static int revealStart;
    private static int revealLine;
    public static int dialogStyle;
    private static int promptFlags;
    private static int lineCount;
    private static int firstLine;
    private static int lastCameraMove;
    private static int introStartTime;
    private static boolean rotating;
    private static final int[] keyQueue = new int[4];
    public static int keyQueueSize;
    public static int[] menuState = new int[9];
    private static boolean overlayShown;
    public static final int[] bounds = new int[4];
    public static final int[] bounds2 = new int[4];
    public static int inputLock;
    public static int animFrame;
    public static boolean dirty2;
    public static boolean keyRight = false;
    public static int nextSpawnTime = 0;
    public Painter g = new Painter();
    public Scene scene;
    public static int pendingRepaint = 0;
    private static boolean inputBlocked;
    public static int optionWidth;
    public static boolean isLoading;
    private static int lastLevelLoadTime = 0;
    private static int levelIndex = -1;
    private static final int[] panelRect = new int[4];
    public static int scrollbarX = 0;
    public static int scrollbarY = 0;
    public static int scrollbarHeight = 0;
    public static int thumbHeight = 0;
    public static int thumbY = 0;
    public static boolean scrollbarVisible = false;
    public static boolean pendingReload = false;

    // handles the queued key presses one at a time until one is not consumed
    private static final void processKeys() {
        if (inputBlocked) {
            return;
        }
        while (true) {
            if (delayUntil != 0) {
                if (App.gameTime > delayUntil) {
                    if (gameMode == 3) {
                        showMenu();
                    }
                    delayUntil = 0;
                }
                updateView();
                return;
            }
            int[] queue = keyQueue;
            int key;
            // Other threads add keys to the queue under App.instance, so reads and removals lock
            // on it too. The key is handled outside the lock.
            synchronized (App.instance) {
                if (keyQueueSize == 0) {
                    return;
                }
                key = queue[0];
            }
            // An unconsumed key stays at the front of the queue and is retried on the next call.
            if (!handleKey(key)) {
                return;
            }
            synchronized (App.instance) {
                // The size is checked again because the queue may have changed while the key was
                // being handled.
                if (keyQueueSize > 0) {
                    keyQueueSize--;
                    System.arraycopy(queue, 1, queue, 0, keyQueueSize);
                }
            }
        }
    }

    private static final boolean loadLevel() throws IOException {
        // Sound is muted for the whole load and restored near the end. On the early return after a
        // failed map load, it stays muted and isLoading stays true.
        boolean soundOn = Sound.isEnabled();
        Sound.setEnabled(false);
        gameMode = 0;
        isLoading = true;
        // The overlay flag is saved here, cleared while loading, and put back after the effects
        // reset.
        boolean overlay = overlayShown;
        loadingStep(false);
        resetState();
        overlayShown = false;
        pendingReload = false;
        Events.clear();
        for (int i = 0; i < 64; i++) {
            Hud.vars[i] = 0;
        }
        // Map memory use is measured as the drop in free memory from here to after the map and its
        // message are loaded.
        Map.memoryUsed = App.freeMemory();
        if (!Map.load(currentLevel)) {
            return false;
        }
        // Only levels 1 to 10 raise the recorded highest level.
        if (currentLevel <= 10 && currentLevel > Level.highestLevel) {
            Level.highestLevel = currentLevel;
        }
        if (Hud.firstEntry) {
            showMessage((short) 1, (short) 37);
        } else if (Hud.fromSave) {
            showMessage((short) 1, (short) 38);
        } else if (loadMode != 3) {
            showMessage((short) 5, (short) (Map.nameId & 0x3ff));
        }
        loadingStep(false);
        Map.memoryUsed -= App.freeMemory();
        App.log("after map loaded");
        Hud.resetMap();
        PageHistory.count = 0;
        loadingStep(false);
        Hud.startTime = Level.startTime = App.gameTime;
        updateView();
        Effects.reset();
        overlayShown = overlay;
        Level.init();
        loadingStep(false);
        Hud.initObjects();
        loadingStep(false);
        Hud.initActors();
        waitCount = 0;
        if (!Hud.fromSave && loadMode != 3) {
            Hud.placeItems();
        }
        loadingStep(false);
        // A spawn point is placed only for a fresh entry with no start point; otherwise the camera
        // is reset to its current target.
        boolean spawn = !Hud.fromSave && !Hud.hasStartPoint();
        if (spawn && loadMode != 3) {
            Hud.spawnPlayer(currentLevel, currentLevel, targetX, targetY, targetAngle, targetTilt, targetX, targetY, 3);
        } else {
            resetCamera();
        }
        loadingStep(false);
        Level.applyStats(Level.hero.stats);
        Hud.vars[12] = (short) Hud.levelValue;
        Hud.runScript(0);
        loadingStep(false);
        if (Level.hasBonus) {
            Hud.runScript(1);
        }
        // On a fresh entry the start tile is remembered and the area around the camera is revealed
        // before visibility is computed.
        if (!Hud.fromSave) {
            savedX = targetX;
            savedY = targetY;
            Hud.revealArea(screenX >> 6, screenY >> 6, 4081, true);
            refreshView(false);
            syncPlayer(true);
        }
        refreshView(false);
        Hud.updateVisibility();
        revealAroundPlayer();
        loadingStep(false);
        Hud.fromSave = false;
        Hud.firstEntry = false;
        Hud.stepCount = 0;
        syncPlayer(true);
        if (gameMode == 0) {
            setScreen(3);
        }
        Hud.paused = false;
        App.lastTickTime = App.frameTime = App.now();
        Sound.setEnabled(soundOn);
        isLoading = false;
        // The view is set from the final camera state only after isLoading is cleared.
        setCamera(screenX, screenY, screenZ, screenAngle, screenTilt, 0, 250);
        if (gameMode != 18) {
            pendingRepaint |= 0x10;
        }
        pendingRepaint |= 2;
        if (gameMode == 3) {
            showMenu();
        }
        updateView();
        return true;
    }

    // shows the next loading picture, at most every 1.5 seconds
    public static final boolean updateLoadingScreen() {
        App.keepAlive();
        // On the first call, or 1.5 s after the last picture, the next picture is shown. After the
        // second picture the method returns false.
        if (levelIndex == -1 || App.now() - lastLevelLoadTime > 1500) {
            if (levelIndex == 1) {
                return false;
            }
            levelIndex++;
            try {
                loadingImage = Image.createImage(new StringBuffer().append("/l").append(levelIndex + 1).append(".png").toString());
            } catch (Exception e) {
                App.handleError(e, 10);
            }
            App.keepAlive();
            pendingRepaint |= 8;
            App.instance.redraw();
            App.keepAlive();
            loadingImage = null;
            // The image is released right after drawing and memory is reclaimed, so pictures are
            // never held between loads.
            System.gc();
            lastLevelLoadTime = App.now();
        }
        return true;
    }

    private static final void updateActors() {
        Hud.update();
        Hud.updateEffects();
        if (actorsDone) {
            if (!Hud.gameOver) {
                if (Popup.current == null) {
                    Hud.startTurn();
                }
                if (!Hud.isPlayerTurn()) {
                    setScreen(3);
                } else {
                    setScreen(18);
                    Hud.player.state.reset();
                }
            }
        } else if (Popup.state() == 0) {
            if (gameMode == 13) {
                // In mode 13 every remaining actor is removed and no turn logic runs.
                while (Hud.firstActor != null) {
                    Hud.firstActor.remove();
                }
                return;
            }
            if (Popup.current == null) {
                Hud.beginTurn(targetX, targetY, false);
                actorsDone = true;
            } else if (waitCount == 0) {
                Actor current;
                if (((current = Popup.current).data.flags & 8) != 0) {
                    current.data.stop();
                    current.data.action = 5;
                    current.data.phase = 1;
                    current.setActive(false);
                }
                Actor next;
                Actor following;
                // Skips and removes actors that have no target and are not yet done, up to the
                // next one that can be shown.
                for (next = current.data.next; next != null && next.data.target == null && !next.isDone(); next = following) {
                    following = next.data.next;
                    next.remove();
                }
                if (next != null) {
                    Popup.show(next, next.data.target, 0, 0, false);
                } else {
                    Hud.firstActor = null;
                    if (Hud.gameOver) {
                        setScreen(3);
                    } else {
                        Hud.updateVisibility();
                        showMenu();
                        actorsDone = true;
                    }
                }
            }
        }
        updateScene();
        pendingRepaint |= 0x20;
        PageHistory.dirtyFlags |= 0xb;
        if (!Hud.isPlayerTurn()) {
            pendingRepaint |= 0x10;
        }
    }

    private static final void drawComponents(Painter g) {
        if (currentScreen != null && currentScreen.length == 0) {
            return;
        }

        panelRect[0] = -bounds[0];
        panelRect[2] = bounds2[2];
        // Panel height is 12 pixels per visible line plus 6 pixels of padding. It is anchored one
        // pixel above the bottom bound.
        panelRect[3] = visibleLines * 12 + 6;
        panelRect[1] = bounds[3] - panelRect[3] - 1;
        // Every line counts as revealed from the start, so the body draws in full. Only a line
        // whose index matches revealLine animates.
        revealLine = lineCount;
        int widget_x = panelRect[0] + 1;
        int i5 = -16777216;
        int i6 = -10066330;
        switch (dialogStyle) {
            case 1:
            case 6:
                i5 = -16766876;
                break;
            case 3:
                // 底部对话框
                widget_x = -bounds[0] + 1;
                panelRect[1] = bounds2[3] - panelRect[3] - 10;
                drawFrame(g, panelRect[0], panelRect[1] - 10, bounds2[2], panelRect[3] + 20, 1);
                break;
            case 4:
                if ((promptFlags & 1) != 0) {
                    i5 = -5142015;
                    break;
                } else {
                    i5 = -16754176;
                    break;
                }
            case 5:
                i5 = -8388608;
                if ((promptFlags & 2) != 0) {
                    panelRect[1] = bounds2[1] + 40;
                    break;
                }
                break;
            case 8:
                panelRect[1] -= 40;
                i5 = -11577833;
                break;
            case 9:
                i6 = -16777114;
                break;
            default:
                break;
        }

        int headerLines = 0;
        if (dialogStyle == 2 || dialogStyle == 9) {
            headerLines = 1;
            g.setColor(i5);
            g.fillRect(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
            g.setColor(i6);
            g.fillRect(panelRect[0], panelRect[1] - 12 - 2, panelRect[2], 14);
            g.setColor(-1);
            g.drawRect(panelRect[0], panelRect[1] - 12 - 2, panelRect[2] - 1, 14);
            g.drawRect(panelRect[0], panelRect[1], panelRect[2] - 1, panelRect[3]);
            if (portraitIndex != -1) {
                g.drawClip(PageHistory.iconsImage, 0, 18 * portraitIndex, 18, 18, panelRect[0], panelRect[1] - 12 - 1);
                g.drawClip(PageHistory.iconsImage, 0, 18 * portraitIndex, 18, 18, panelRect[2] - 18, panelRect[1] - 12 - 1);
            }
            g.drawText(currentScreen, centerX, panelRect[1] - 12, 1, lineRanges[0], lineRanges[1]);
        } else if (dialogStyle == 4) {
            g.setColor(i5);
            g.fillRect(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
            g.setColor(-1);
            g.drawRect(panelRect[0], panelRect[1], panelRect[2] - 1, panelRect[3]);
            if (activeDialog != null) {
                headerLines = 1;
                g.setColor(i5);
                g.fillRect(panelRect[0], panelRect[1] - 10 - 2, panelRect[2], 12);
                g.setColor(-1);
                g.drawRect(panelRect[0], panelRect[1] - 10 - 2, panelRect[2] - 1, 12);
                g.drawText(currentScreen, panelRect[0] + (panelRect[2] + 10 - 2 >> 1), panelRect[1] - 5, 3, lineRanges[0], lineRanges[1]);
            }
        } else if (dialogStyle == 3) {
        } else {
            g.setColor(i5);
            g.fillRect(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
            g.setColor(-1);
            g.drawRect(panelRect[0], panelRect[1], panelRect[2] - 1, panelRect[3]);
            if (dialogStyle == 8) {
                // vertical gradient fading towards the bottom of the panel
                int top = panelRect[1] + 1;
                int lineY = top;
                int start = top;
                int end = top + (panelRect[3] - 1);
                while (++lineY < end) {
                    // Shade runs from 256 at the top of the panel down toward 96 at the bottom.
                    // The fraction is scaled by 256 and then by 160, so the result stays in
                    // 96..256.
                    int shade = 96 + ((256 - (lineY - start << 8) / (end - start)) * 160 >> 8);
                    int alphaGreen;
                    // Green and alpha are shifted down and the red and blue pair is used as is, so
                    // each channel is scaled by shade/256 without carrying into its neighbour. The
                    // mask 0xfefefe clears the low bit of each colour.
                    g.setColor((alphaGreen = ((i5 & ~0xff00ff) >> 8) * shade & ~0xff00ff)
                            | (i5 & 0xff00ff) * shade >> 8 & 0xff00ff & 0xfefefe);
                    g.drawLine(panelRect[0] + 1, lineY, panelRect[0] + (panelRect[2] - 2), lineY);
                }

                g.drawRegion(backImage, 30, 0, 15, 9, centerX + 10, panelRect[1] + panelRect[3], 0, 0);
                if (firstLine < 2) {
                    int width = PageHistory.statusImage.getWidth();
                    int halfHeight = PageHistory.statusImage.getHeight() / 2;
                    g.drawClip(PageHistory.statusImage, 0, firstLine * 10, width, halfHeight - firstLine * 10, panelRect[0] + 2, panelRect[1] + 3);
                }
            } else if (dialogStyle == 5) {
                if ((promptFlags & 2) != 0) {
                    g.drawRegion(backImage, 0, 12, 10, 6, centerX - 64, panelRect[1] + panelRect[3] + 6, 36, 0);
                } else {
                    g.drawRegion(backImage, 0, 0, 10, 6, centerX - 64, panelRect[1] + 1, 36, 0);
                }
            } else if (dialogStyle == 1) {
                g.drawRegion(backImage, 10, 0, 10, 6, centerX - 64, panelRect[1] + 1, 36, 0);
            }
        }

        // Header lines are drawn in the title bar, so the body never scrolls back over them.
        if (firstLine < headerLines) {
            firstLine = headerLines;
        }

        int i20 = panelRect[1] + 2; // 文本的y坐标

        // Stops at the panel height or at the last line, whichever comes first. Each line is 12
        // pixels tall.
        for (int j2 = 0; j2 < visibleLines && firstLine + j2 < lineCount; ++j2) {
            short i3 = lineRanges[(firstLine + j2) * 2]; //  消息起始行
            short j3 = lineRanges[(firstLine + j2) * 2 + 1]; // 消息行数
            int shown = 0;
            if (j2 == revealLine) {
                // Text appears one character every 25 ms. Once the line is complete, reveal moves
                // on to the next line and restarts timing from this frame.
                if ((shown = (App.frameTime - revealStart) / 25) >= j3) {
                    shown = j3;
                    revealLine++;
                    revealStart = App.frameTime;
                }
            } else if (j2 < revealLine) {
                shown = j3;
            }
            g.drawText(currentScreen, widget_x, i20, 0, i3, shown);
            i20 += 12;
        }

        // The bobbing offset for the cursor steps through four table entries, one every 200 ms.
        byte bob = bobTable[App.frameTime / 200 % 4];
        short i22 = Hud.vars[4];
        if ((promptFlags & 2) != 0) {
            int boxX = bounds[0] + 3;
            int i23 = bounds[3] - 40 - 17;
            Bitmap g2 = Bitmap.obtain();
            Bitmap g3 = Bitmap.obtain();
            Bitmap g4 = Bitmap.obtain();
            Bitmap.load((short) 1, (short) 26, g2);
            g2.layout();
            Bitmap.load((short) 1, (short) 27, g3);
            g3.layout();
            Bitmap.load((short) 1, (short) 28, g4);
            g4.layout();
            int i26;
            optionWidth = i26 = Math.max(Math.max(g2.getWidth(), g3.getWidth()), g4.getWidth()) + 18;
            // The space left after three option boxes. Half of it separates each pair of boxes.
            int i25 = bounds[2] - 3 * i26;
            g.fillBox(boxX, i23, i26, 15, -11908534);
            g.drawBox(boxX, i23, i26, 15, -1);
            g.drawString(g2, boxX + 3, i23 + 2, 4);
            if (i22 == 0) {
                g.drawCursor(boxX + (i26 - 4) + bob, i23 + 2, 24, false);
            }

            int secondX = boxX + (i26 + i25 / 2);
            g.fillBox(secondX, i23, i26, 15, -11908534);
            g.drawBox(secondX, i23, i26, 15, -1);
            g.drawString(g3, secondX + 3, i23 + 2, 4);
            if (i22 == 1) {
                g.drawCursor(secondX + (i26 - 4) + bob, i23 + 2, 24, false);
            }

            int thirdX = secondX + (i26 + i25 / 2);
            g.fillBox(thirdX, i23, i26, 15, -11908534);
            g.drawBox(thirdX, i23, i26, 15, -1);
            g.drawString(g4, thirdX + 3, i23 + 2, 4);
            if (i22 == 2) {
                g.drawCursor(thirdX + (i26 - 4) + bob, i23 + 2, 24, false);
            }

            g2.release();
            g3.release();
            // The three bitmaps come from a pool and are handed back after each draw.
            g4.release();
        } else if (promptFlags != 0 && firstLine >= lineCount - visibleLines) {
            // 语音文本底部的提示图标
            int yesId = 26;
            int i24 = 29;
            Bitmap label = Bitmap.obtain();
            if ((promptFlags & 1) != 0) {
                yesId = 175;
                i24 = 176;
            }

            if ((promptFlags & 4) != 0 || (promptFlags & 1) != 0) {
                int yesX = (bounds[0] + bounds[2] - 1) / 3 - 10;
                int labelY = panelRect[1] + 2 + 12 * (visibleLines - 1);
                Bitmap.load((short) 1, (short) yesId, label);
                label.layout();
                int yesLeft = yesX - (label.getWidth() >> 1);
                g.drawStringColored(label, yesX, labelY, 1, i5, -1);
                if (i22 == 0) {
                    g.drawArrow(yesLeft + bob - 19, labelY, 0);
                }

                // The "no" label sits to the right of the "yes" label, mirrored around it with a
                // 20 pixel gap.
                int noX = yesX + (yesX + 20);
                label.setLength(0);
                Bitmap.load((short) 1, (short) i24, label);
                label.layout();
                int noLeft = noX - (label.getWidth() >> 1);
                g.drawStringColored(label, noX, labelY, 1, i5, -1);
                if (i22 == 1) {
                    g.drawCursor(noLeft + bob - 19, labelY, 4, true);
                }
            }

            label.release();
        }

        scrollbarVisible = false;
        if (lineCount > visibleLines) {
            int lastLine;
            if (firstLine + visibleLines > lineCount) {
                lastLine = lineCount;
            } else {
                lastLine = firstLine + visibleLines;
            }

            drawScrollbar(g, panelRect[0] + panelRect[2] - 1, panelRect[1] + 2, panelRect[3] - 4, firstLine - headerLines, lastLine - headerLines, lineCount - headerLines, visibleLines);
        }

        if (firstLine > headerLines) {
            setSelectionA((short) 1, (short) 133);
        } else {
            clearSelectionA();
        }

    }

    private static final void handleScreenTick() {
        Hud.updateEffects();
        if (!fadeStep && Hud.animating == 0) {
            updateScene();
            pendingRepaint &= -65;
            if (gameMode != 6) {
                updateScene();
            }
        }

        if (gameMode == 6) {
            showMenu();
        } else {
            if (gameMode == 3) {
                showMenu();
            }

        }
    }

    // steps the camera toward its target, or keeps turning it while rotating
    private static final void moveCamera() {
        if (rotating) {
            // While rotating, the angle wraps within 0..1023 and tilt is held at 0.
            screenAngle = screenAngle + angleSpeed & 0x3ff;
            screenTilt = 0;
        } else {
            // Nothing moves when the position and angle already match the target. Height and tilt
            // are not part of this check.
            if (screenX == targetX && screenY == targetY && screenAngle == targetAngle) {
                return;
            }

            if (screenX < targetX) {
                screenX += moveSpeed;
                // Every step is clamped, so a speed larger than the remaining distance lands
                // exactly on the target instead of overshooting.
                if (screenX > targetX) {
                    screenX = targetX;
                }
            } else if (screenX > targetX) {
                screenX -= moveSpeed;
                if (screenX < targetX) {
                    screenX = targetX;
                }
            }

            if (screenY < targetY) {
                screenY += moveSpeed;
                if (screenY > targetY) {
                    screenY = targetY;
                }
            } else if (screenY > targetY) {
                screenY -= moveSpeed;
                if (screenY < targetY) {
                    screenY = targetY;
                }
            }

            if (screenZ < targetZ) {
                ++screenZ;
            } else if (screenZ > targetZ) {
                --screenZ;
            }

            if (screenAngle < targetAngle) {
                screenAngle += angleSpeed;
                if (screenAngle > targetAngle) {
                    screenAngle = targetAngle;
                }
            } else if (screenAngle > targetAngle) {
                screenAngle -= angleSpeed;
                if (screenAngle < targetAngle) {
                    screenAngle = targetAngle;
                }
            }

            if (screenTilt < targetTilt) {
                screenTilt += tiltSpeed;
                if (screenTilt > targetTilt) {
                    screenTilt = targetTilt;
                }
            } else if (screenTilt > targetTilt) {
                screenTilt -= tiltSpeed;
                if (screenTilt < targetTilt) {
                    screenTilt = targetTilt;
                }
            }
        }

        lastCameraMove = App.frameTime;
        // Map coordinates are 16 times the screen units, offset by 8 to reach the cell centre.
        Map.setView((screenX << 4) + 8, (screenY << 4) + 8, (screenZ << 4) + 8, screenAngle, 0, 0, 250);
        Popup.update(0, 0);
        // 80 sets repaint bits 0x40 and 0x10.
        pendingRepaint |= 80;
    }

    public static final void tick() {
        if (keyRight && nextSpawnTime <= App.gameTime) {
            Popup.setVisible(false);
            keyRight = false;
        }

        // When the hero's first value is zero or below, the game ends and nothing else runs this
        // tick.
        if (Level.hero.getValue(0) <= 0) {
            Level.gameOver();
            return;
        }

        if (PageHistory.update()) {
            dirty2 = true;
        }

        // Queued actions run only when nothing is waiting, moving or animating and input is not
        // locked.
        if (waitCount == 0 && Hud.pendingMoves == 0 && Hud.animating == 0 && Hud.queuedActions != 0 && inputLock == 0) {
            Hud.processQueue();
        }

        Hud.updateEffects();
        updateScene();
        if (gameMode == 3) {
            pendingRepaint |= 32;
            if (!Hud.isPlayerTurn()) {
                pendingRepaint |= 16;
                PageHistory.dirtyFlags |= 11;
            }

            if (!Hud.isPlayerTurn() && gameMode == 3) {
                restart();
            }
        }
    }

    private static void updateHelpPrompt() {
        int selId = -1;
        int mapId = Dialog.entries[Dialog.selected].flags;
        int dialogId = Dialog.type;
        // Flag 32 on the selected entry takes priority over every dialog type for the second key
        // label.
        if ((mapId & 32) != 0) {
            selId = 49;
        } else {
            if (dialogId == 18 || dialogId == 1) {
                selId = 42;
            } else if (dialogId != 54 || Dialog.resultCode() != -1) {
                if (Dialog.mode != 5 && Dialog.mode != 7 && dialogId != 69) {
                    if (dialogId == 60) {
                        selId = 48;
                    } else if (Dialog.entries[Dialog.selected].target != 0) {
                        selId = 128;
                    }
                }
            } else {
                selId = 39;
            }
        }
        // Dialog type 25 leaves the key labels unchanged, but a repaint is still requested.
        if (dialogId != 25) {
            clearSelection();
            if (Dialog.choiceCount() != 0 || Dialog.locked || dialogId == 24) {
                if (Dialog.resultCode() != 20) {
                    setSelectionA((short) 5, (short) 76);
                }
            } else if (dialogId != 28 && dialogId != 56 && dialogId != 40) {
                if (dialogId == 55) {
                    setSelectionA((short) 1, (short) 26);
                }
            } else {
                setSelectionA((short) 1, (short) 26);
            }
            if (selId != -1) {
                setSelectionB((short) 1, (short) selId);
            } else {
                if (Dialog.locked && Dialog.type == 69) {
                    setSelectionB((short) 1, (short) 39);
                }
            }
        }
        pendingRepaint |= 4;
    }

    private static final void animateIntro() {
        if (App.frameTime < introStartTime + 750) {
            // Progress is a 16.16 fraction that falls from 1 to 0 over 750 ms. Over that time
            // height drops by 20, tilt rises to 96 and roll rises to 16.
            int progress = ((750 - (App.frameTime - introStartTime)) << 16) / 750;
            screenZ = Map.heightAt(targetX, targetY) + 18 + (20 * progress >> 16);
            screenTilt = 96 + (-96 * progress >> 16);
            int roll = 16 + (-16 * progress >> 16);
            updateScene();
            setCamera(screenX, screenY, screenZ, screenAngle, screenTilt, roll, 250);
            pendingRepaint |= 48;
            return;
        }
        // The camera is held for the next 2 s while a 2000 ms map effect plays. Then the effect is
        // cleared and dialog 50 opens.
        if (App.frameTime < introStartTime + 2750) {
            if (!Map.isEffectActive()) {
                Map.startEffect(2000, 1);
            }
            setCamera(screenX, screenY, screenZ, screenAngle, screenTilt, 16, 250);
            pendingRepaint |= 48;
            return;
        }
        Map.effectDuration = 0;
        Map.effectType = 0;
        Dialog.open(50);
    }

    public static final void drawScrollbar(Painter g, int x, int y, int barHeight, int firstItem, int lastItem, int itemCount, int pageSize) {
        scrollbarVisible = true;
        scrollbarX = x - 20;
        scrollbarHeight = barHeight;
        scrollbarY = y;
        int page = pageSize;
        // With no page size or everything on one page, nothing is drawn, but the bar position
        // fields above are still updated.
        if (pageSize != 0 && itemCount > pageSize) {
            int thumb;
            // Thumb height is the bar divided by the page count, rounded up. Example: 10 items at
            // 4 per page make 3 pages, so a 60 pixel bar gets a 20 pixel thumb.
            thumbHeight = thumb = barHeight / ((itemCount + page - 1) / page);
            // The 14 pixels are the two 7 pixel end caps drawn at the top and bottom of the bar.
            int sliderMovableHeight = barHeight - thumb - 14;
            int scrollableItems;
            // Clamping to firstItem keeps the fraction at or below 1 when the view has scrolled
            // past the last full page.
            if ((scrollableItems = itemCount - page) < firstItem) {
                scrollableItems = firstItem;
            }
            // Fixed point: firstItem<<16 over scrollableItems<<8 leaves the fraction scaled by
            // 256, and the multiply by movable height<<8 then >>16 restores pixels. Example:
            // firstItem 3, scrollable 6, movable 50 gives 128, then 128*12800>>16 = 25.
            int sliderPosition = (firstItem << 16) / (scrollableItems << 8);
            sliderPosition = (sliderPosition * (sliderMovableHeight << 8)) >> 16;
            // When the last line is shown the thumb is pinned to the bottom, so rounding in the
            // fraction above never leaves a gap under it.
            if (lastItem == itemCount) {
                sliderPosition = barHeight - 14 - thumb;
            }

            sliderPosition += 7;
            thumbY = sliderPosition + y;
            g.drawRegion(backImage, 45, 0, 7, 7, x, y, 24, 0);
            g.drawRegion(backImage, 45, 7, 7, 7, x, y + barHeight, 40, 0);
            g.setColor(-5002605);
            g.fillRect(x - 7, y + 7, 7, barHeight - 14);
            g.setColor(-1585235);
            g.fillRect(x - 7, y + sliderPosition, 7, thumb);
            g.setColor(-16777216);
            g.drawRect(x - 7, y + sliderPosition, 6, thumb - 1);
            g.drawRect(x - 7, y, 6, barHeight - 1);
        }

    }

    public static final void revealAroundPlayer() {
        if (!Hud.fogEnabled) {
            return;
        }

        // Tiles are 64 units wide on a 32 by 32 grid. A position off the grid does nothing.
        int mapX = targetX >> 6;
        int mapZ = targetY >> 6;
        if (mapX < 0 || mapX >= 32 || mapZ < 0 || mapZ >= 32) {
            return;
        }

        for (int mz = mapZ - 1; mz <= mapZ + 1; mz++) {
            // Index 31 is skipped as well, so the last row and column are never revealed here.
            if (mz < 0 || mz >= 31) {
                continue;
            }

            for (int mx = mapX - 1; mx <= mapX + 1; mx++) {
                if (mx < 0 || mx >= 31) {
                    continue;
                }

                int idx = mz * 32 + mx;
                byte flags = Map.tileFlags[idx];

                // Neighbours that have flag 2 stay hidden. The player's own tile is always marked.
                if (mx != mapX || mz != mapZ) {
                    if ((flags & 2) != 0) {
                        continue;
                    }
                }

                Map.tileFlags[idx] = (byte) (flags | 128);
            }
        }
    }
}
