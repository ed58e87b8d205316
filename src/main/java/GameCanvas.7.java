import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int frameMode = 1;
    public static byte[] dataBuffer = null;
    public static int frameCounter2;
    public static boolean paused = false;
    public static Image iconImage;
    public static Image bgImage;
    public static Image backdropImage;
    public static Image buttonImage;
    public static Image cursorImage;
    private static Image cachedImage = null;
    private static Image scratchImage = null;
    public static Image imageOverlay = null;
    public static Image buttonImage2 = null;
    public static Image arrowImage = null;
    public static int centerX;
    public static int centerY;
    public static int cameraX2;
    public static int cameraY2;
    public static int cameraZ;
    public static int cameraAngle;
    public static int cameraPitch;
    public static int cursorCol;
    public static int focusX;
    public static int focusY;
    public static int focusZ;
    public static int cameraHeading;
    public static int cameraHeadingNext;
    public static int cameraMode = 0;
    public static int frameIndex = 0;
    public static int kills;
    public static int frameCounter;
    public static int gridTop;
    public static int gridRight;
    public static int gridBottom;
    public static int hoverIndex;
    public static int moveSpeed;
    private static int angleSpeed;
    public static int mainRow;
    public static int mainCol;
    public static int gameMode;
    public static int curRank;
    public static boolean allowScroll;
    public static int coinCount;
    private static int shakeRange;
    public static int bonus;
    public static int penalty;
    public static Bitmap sceneBitmap;
    public static Level2 levelState;
    public static int pendingKind;
    public static boolean busy;
    private static int lastProgressTime = 0;
    public static int[] menuState = new int[9];
    public static int bonusCount;
    private static boolean inputEnabled;
    public static final int[] bounds = new int[4];
    public static final int[] menuBounds = new int[4];
    public static final int[] drawBounds = new int[4];
    public static final int[] fadeBounds = new int[4];
    public static int bottomBarY;
    public static int lineCount;
    public static int frameCount;
    private static final int[] queueKinds = new int[16];
    private static final int[] queueArgs = new int[16];
    private static final Object[] objStack = new Object[16];
    private static final byte[] byteStack = new byte[16];
    public static int fadeStep;
    public static boolean dirty2;
    private static Thread gameThread;
    private static boolean dialogOpen;
    private static boolean bonusAllowed;
    private static Bitmap statsText = null;
    private static Bitmap footerText = null;
    public static boolean autoMoving = false;
    public Object lock;
    public static int dirtyFlags = 0;
    public static Image cursorIcon;
    public static boolean needsRedraw = false;
    public static boolean hidden;
    private static int loadingFlags = 0;
    private static short loadingTitleGroup = -1;
    private static short loadingTitleId = -1;
    public static boolean cameraLocked = false;
    public static int gold;
    public static int scrollEndX;
    public static int bronze;
    public static int scrollPos;
    public static int scrollTime;
    public static int levelOffset;
    public static int offsetY;
    public static int scrollBase;
    public static int scrollSpeed;
    public static int mapStartX;
    public static int loops = 0;
    private static final int[] levelTable = {-1, 0, 4, 15, 16};
    public static int carry;

    public static final void executeQueue(boolean force) {
        if (fadeStep == 0) {
            return;
        }
        if (gameMode == 8 || busy) {
            return;
        }
        if (force || gameMode == 3 || World.pendingEvents != 0) {
            if (World.blocked) {
                return;
            }
            int dialogKind = 2;
            Bitmap statusText = Bitmap.obtain();
            pendingKind = queueKinds[0];
            Object obj = objStack[0];
            short code = byteStack[0];
            if (pendingKind == 1) {
                Level2 level = (Level2) obj;
                int hint = -1;
                switch (level.kind) {
                    case 6:
                    case 2: {
                        break;
                    }
                    case 1: {
                        hint = 34;
                        break;
                    }
                    case 0: {
                        if (level.variant >= 0 && level.variant < 15) {
                            hint = 30;
                            break;
                        }
                        if (level.variant >= 16 && level.variant < 18) {
                            hint = 33;
                            break;
                        }
                        if (level.variant == 18) {
                            hint = 32;
                            break;
                        }
                        if (level.variant == 22) {
                            hint = 31;
                            break;
                        }
                        break;
                    }
                    default: {
                        App.reportError(0);
                        return;
                    }
                }
                if (null != level) {
                    Bitmap.appendText((short) 2, level.nameId, statusText);
                    statusText.append("|");
                    Bitmap.appendText((short) 2, level.infoId, statusText);
                    if (hint != -1) {
                        statusText.append(" ");
                        Bitmap.appendText((short) 1, (short) hint, statusText);
                    }
                }
            } else if (pendingKind == 2) {
                short value = (short) (queueArgs[0] >> 16);
                short textId = (short) (queueArgs[0] & 0xFFFF);
                Bitmap.appendText(value, textId, statusText);
            } else if (pendingKind == 3) {
                dialogKind = 9;
                mainRow = 4;
                statusText.release();
                statusText = (Bitmap) obj;
            } else {
                statusText.release();
                statusText = (Bitmap) obj;
            }
            int i = 0;
            while (i < 15) {
                queueKinds[i] = queueKinds[i + 1];
                queueArgs[i] = queueArgs[i + 1];
                objStack[i] = objStack[i + 1];
                byteStack[i] = byteStack[i + 1];
                ++i;
            }
            objStack[15] = obj;
            --fadeStep;
            if (Level.messagesEnabled) {
                if (code == -1) {
                    startDialog(null, statusText, dialogKind, 0, false);
                } else {
                    startDialog(World.speakers[code], statusText, dialogKind, 0, true);
                }
            }
            statusText.release();
        }
    }

    public static final void queueText(short textId) {
        queueShortPair((short) 1, textId, (byte) -1);
    }

    public static final boolean queueShortPair(short value, short textId, byte extraLine) {
        if (!Level.messagesEnabled || autoMoving || gameMode == 13) {
            return false;
        }
        if (fadeStep == 16) {
            App.reportError(41);
            return false;
        }
        queueKinds[fadeStep] = 2;
        queueArgs[fadeStep] = value << 16 | textId;
        objStack[fadeStep] = null;
        byteStack[fadeStep] = extraLine;
        ++fadeStep;
        if (gameMode == 3) {
            restart();
        }
        return true;
    }

    public static final boolean queueLayoutOp(Bitmap text, int align) {
        if (!Level.messagesEnabled || autoMoving || gameMode == 13) {
            return false;
        }
        if (fadeStep == 16) {
            App.reportError(41);
            return false;
        }
        queueKinds[fadeStep] = align;
        objStack[fadeStep] = text;
        byteStack[fadeStep] = -1;
        ++fadeStep;
        if (gameMode == 3) {
            restart();
        }
        return true;
    }

    public static final void queueItem(Level2 item) {
        if (!Level.messagesEnabled || autoMoving || gameMode == 13) {
            return;
        }
        if (fadeStep == 16) {
            App.reportError(41);
            return;
        }
        queueKinds[fadeStep] = 1;
        objStack[fadeStep] = item;
        byteStack[fadeStep] = -1;
        ++fadeStep;
        if (gameMode == 3) {
            restart();
        }
    }

    public static final void updateScene() {
        if (App.gameTime < coinCount) {
            bonus = App.nextRandom() % (shakeRange * 2) - shakeRange;
            penalty = App.nextRandom() % (shakeRange * 2) - shakeRange;
            dirty2 = true;
        } else if (bonus != 0 || penalty != 0) {
            dirty2 = true;
            penalty = bonus = 0;
        }
        if (World.isCutscene()) {
            World.cutscene.update();
            dirtyFlags |= 0x30;
            PageHistory.flags &= 0x10;
            return;
        }
        if (gridTop > 0 && GameCanvas.cameraX2 == focusX && cameraY2 == focusY) {
            GameCanvas.moveToTile(GameCanvas.cameraX2 + kills * 64, cameraY2 + frameCounter * 64, true);
        }
        boolean xReached = GameCanvas.cameraX2 == focusX && cameraY2 == focusY;
        boolean angleReached = cameraAngle == cameraHeading;
        int moveStep = moveSpeed;
        int angStep = GameCanvas.angleSpeed;
        if (Level.effects[2] > 0 || gridTop > 0) {
            moveStep = moveStep + moveStep / 2;
            angStep = angStep + angStep / 2;
        }
        if (GameCanvas.cameraX2 != focusX || cameraY2 != focusY || GameCanvas.cameraZ != focusZ || cameraAngle != cameraHeading) {
            GameCanvas.markDirty();
        }
        if (GameCanvas.cameraX2 < focusX) {
            GameCanvas.cameraX2 += moveStep;
            if (GameCanvas.cameraX2 > focusX) {
                GameCanvas.cameraX2 = focusX;
            }
        } else if (GameCanvas.cameraX2 > focusX) {
            GameCanvas.cameraX2 -= moveStep;
            if (GameCanvas.cameraX2 < focusX) {
                GameCanvas.cameraX2 = focusX;
            }
        }
        if (cameraY2 < focusY) {
            cameraY2 += moveStep;
            if (cameraY2 > focusY) {
                cameraY2 = focusY;
            }
        } else if (cameraY2 > focusY) {
            cameraY2 -= moveStep;
            if (cameraY2 < focusY) {
                cameraY2 = focusY;
            }
        }
        if (GameCanvas.cameraZ < focusZ) {
            GameCanvas.cameraZ += cameraMode;
            if (GameCanvas.cameraZ > focusZ) {
                GameCanvas.cameraZ = focusZ;
            }
        } else if (GameCanvas.cameraZ > focusZ) {
            GameCanvas.cameraZ -= cameraMode;
            if (GameCanvas.cameraZ < focusZ) {
                GameCanvas.cameraZ = focusZ;
            }
        }
        if (cameraAngle < cameraHeading) {
            cameraAngle += angStep;
            if (cameraAngle > cameraHeading) {
                cameraAngle = cameraHeading;
            }
        } else if (cameraAngle > cameraHeading) {
            cameraAngle -= angStep;
            if (cameraAngle < cameraHeading) {
                cameraAngle = cameraHeading;
            }
        }
        if (cameraPitch < cameraHeadingNext) {
            cameraPitch += frameIndex;
            if (cameraPitch > cameraHeadingNext) {
                needsRedraw = true;
                cameraPitch = cameraHeadingNext;
            }
        } else if (cameraPitch > cameraHeadingNext) {
            cameraPitch -= frameIndex;
            if (cameraPitch < cameraHeadingNext) {
                needsRedraw = true;
                cameraPitch = cameraHeadingNext;
            }
        }
        int zLocal = GameCanvas.cameraZ;
        if (gridTop != 0) {
            int axisPos = GameCanvas.cameraX2;
            if (kills == 0) {
                axisPos = cameraY2;
            }
            int tableIndex = (Math.abs(axisPos - gridRight) << 9) / gridBottom;
            zLocal += 10 * Map.sineTable[tableIndex & 0x3FF] >> 16;
        }
        if (gameMode == 6) {
            GameCanvas.cameraX2 = focusX;
            cameraY2 = focusY;
            GameCanvas.cameraZ = focusZ;
            cameraAngle = cameraHeading;
            cameraPitch = cameraHeadingNext;
        }
        if (gameMode == 5) {
            World.tick(App.gameTime);
        }
        if (World.relocatePending) {
            World.relocatePending = false;
            int dir = GameCanvas.encodeDirection(8);
            World.setHighlight(-1, -1, -1, -1);
            World.markTile(focusX >> 6, focusY >> 6, World.cursorTiles[1], true);
            World.markTile(focusX >> 6, focusY >> 6, dir, true);
        } else if (!xReached && GameCanvas.cameraX2 == focusX && cameraY2 == focusY) {
            updateMovement();
        }
        if (!angleReached && cameraAngle == cameraHeading) {
            GameCanvas.refreshCameraTrig(true);
        }
        if (World.isCutscene()) {
            World.cutscene.moveTo(World.cutsceneX, App.realTime - World.cutsceneStart);
            World.cutscene.update();
            dirtyFlags |= 0x30;
            return;
        }
        if (cameraLocked) {
            // gentle sway of the free-look camera
            int bobX = scrollSpeed * Map.sineTable[(App.gameTime - scrollBase) / 2 & 0x3FF] >> 24;
            int bobY = scrollSpeed * Map.sineTable[(App.gameTime - scrollBase) / 3 & 0x3FF] >> 24;
            int zoom;
            if (App.gameTime < scrollTime) {
                zoom = scrollEndX + (gold - scrollEndX) * (scrollTime - App.gameTime) / 360;
            } else {
                scrollTime = 0;
                zoom = gold = scrollEndX;
            }
            int baseY = offsetY + cameraPitch;
            if (Popup.active == null && gameMode == 5 && Popup.state == 1) {
                int popupX = 512 * ((App.realTime - Popup.startTime << 16) / Popup.duration) >> 16;
                baseY += Map.sineTable[popupX & 0x3FF] * 28 >> 16;
            }
            GameCanvas.renderFrame(GameCanvas.cameraX2, cameraY2, GameCanvas.cameraZ, cameraAngle + levelOffset + bobX, baseY + bobY, cursorCol, zoom);
            needsRedraw = true;
        } else if (curRank != 0) {
            GameCanvas.renderFrame(GameCanvas.cameraX2, cameraY2, zLocal, cameraAngle, cameraPitch, cursorCol, 250);
        }
    }

    public static final void clearSelection() {
        lineCount = -1;
        frameCount = -1;
        dirtyFlags |= 2;
    }

    public static final void clearSelectionA() {
        lineCount = -1;
        dirtyFlags |= 2;
    }

    public static final void clearSelectionB() {
        frameCount = -1;
        dirtyFlags |= 2;
    }

    public static final void setSelectionA(short value, short textId) {
        if (!inputEnabled) {
            return;
        }
        lineCount = Bitmap.packId(value, textId);
        dirtyFlags |= 2;
    }

    public static final void setSelectionB(short value, short textId) {
        if (!inputEnabled) {
            return;
        }
        frameCount = Bitmap.packId(value, textId);
        dirtyFlags |= 2;
    }

    public static final void setSelectionBoth(short value1, short textId1, short value2, short textId2) {
        if (!inputEnabled) {
            return;
        }
        lineCount = Bitmap.packId(value1, textId1);
        frameCount = Bitmap.packId(value2, textId2);
        dirtyFlags |= 2;
    }

    public static final void paintSlots(Painter painter) {
        int originX = 0;
        int originY = 0;
        int barTop = bottomBarY;
        painter.fillImage(PageHistory.barImage, originX, originY + barTop, bounds[2], PageHistory.barImage.getHeight());
        if (hidden) {
            return;
        }
        Bitmap label = Bitmap.obtainClear();
        if (lineCount != -1) {
            label.setLength(0);
            Bitmap.appendPacked(lineCount, label);
            label.measure();
            int slotX = 9 + label.length * 7 + 8;
            painter.setColor(-13553359);
            painter.drawLine(originX + slotX, originY + barTop, originX + slotX, originY + barTop + 32 - 1);
            painter.setColor(-8354415);
            painter.drawLine(originX + slotX + 1, originY + barTop, originX + slotX + 1, originY + barTop + 32 - 1);
            painter.drawText(label, originX + slotX / 2, originY + barTop + 32 - 12 - 1, 3);
        }
        if (frameCount != -1) {
            label.setLength(0);
            Bitmap.appendPacked(frameCount, label);
            label.measure();
            int slotX = 9 + label.length * 7 + 8;
            slotX = bounds[2] - slotX;
            painter.setColor(-13553359);
            painter.drawLine(originX + slotX, originY + barTop, originX + slotX, originY + barTop + 32 - 1);
            painter.setColor(-8354415);
            painter.drawLine(originX + slotX + 1, originY + barTop, originX + slotX + 1, originY + barTop + 32 - 1);
            painter.drawText(label, originX + bounds[2] - (bounds[2] - slotX) / 2, originY + barTop + 32 - 12 - 1, 3);
        }
        label.release();
        if (gameMode == 3 || gameMode == 6) {
            painter.drawAnchored(cursorIcon, bounds[2] / 2, bottomBarY + 16, 3);
        }
    }

    public static final void setLoadingTitle(short group, short id) {
        GameCanvas.loadingTitleGroup = group;
        GameCanvas.loadingTitleId = id;
        loadingFlags |= 3;
    }

    public static final void showLoadingProgress(boolean force) {
        App.keepAlive();
        if (!force) {
            int now = App.currentMillis();
            // throttle progress repaints
            if (now - lastProgressTime < 75) {
                return;
            }
            lastProgressTime = now;
        }
        if (loadingTitleGroup == -1 || loadingTitleId == -1) {
            setLoadingTitle((short) 1, (short) 57);
        }
        loadingFlags |= 2;
        dirtyFlags |= 0x80;
        App.canvas.refresh();
    }

    public static final void paintLoading(Painter painter) {
        int boxX = centerX - 75;
        int boxY = centerY - 22;
        if ((loadingFlags & 1) != 0) {
            Bitmap text = Bitmap.obtainClear();
            loadingFlags &= ~1;
            painter.setClip(bounds);
            painter.fillImage(backdropImage, boxX, boxY, 150, 44);
            painter.setColor(-1);
            painter.drawRect(boxX, boxY, 150, 44);
            Bitmap.appendText(loadingTitleGroup, loadingTitleId, text);
            text.measure();
            painter.drawText(text, centerX, centerY - 12 - 6, 17);
            text.setLength(0);
            Bitmap.appendText((short) 1, (short) 58, text);
            text.measure();
            painter.drawText(text, centerX, centerY - 6, 17);
            text.release();
        }
        if ((loadingFlags & 2) != 0) {
            loadingFlags &= ~2;
            int barX = centerX - 75 + 8;
            int barY = centerY - 22 + 30;
            int barEnd = barX + 134;
            bonusCount += 10;
            if (bonusCount >= barEnd - 5 || bonusCount < barX + 1) {
                bonusCount = barX + 1;
            }
            painter.setColor(-16777216);
            painter.fillRect(barX, barY, 134, 12);
            painter.setColor(-1);
            painter.drawRect(barX, barY, 134, 12);
            int min = Math.min(30, barEnd - bonusCount);
            painter.drawRegion(PageHistory.progressImage, 0, 14, min, 14, bonusCount, barY);
        }
    }

    private static final void releaseResources() {
        GameCanvas.releaseResources2();
        App.unloadMedia();
        Dialog.current = null;
        App.unloadData();
        World.unload();
        Map.unload();
        System.gc();
    }

    public static final void markDirty() {
        dirty2 = true;
    }

    public static final int getScrollFactor() {
        if (allowScroll) {
            return 2;
        }
        return 1;
    }

    private static void resetScroll() {
        scrollTime = 0;
        scrollPos = 0;
        gold = scrollEndX = 150;
        offsetY = levelOffset = 0;
        loops = 0;
        cameraHeadingNext = 0;
        cameraPitch = 0;
        scrollBase = App.gameTime;
        cameraLocked = true;
        scrollSpeed = 2560 * Math.max(0, Math.min((256 - Level.current.getValue(5) << 8) / 26, 256)) >> 8;
        bronze = 256;
        if (Level.current.type == 10) {
            scrollSpeed = scrollSpeed * 156 >> 8;
        }
        mapStartX = 64 - (scrollSpeed >> 8);
        int bgW = PageHistory.backgroundImage.getWidth();
        int bgH = PageHistory.backgroundImage.getHeight();
        int bgX = (drawBounds[2] - (bgW *= 2)) / 2;
        int bgY = (drawBounds[3] - (bgH *= 2)) / 2;
        BlitBuffers.setClip(bgX & 0xFFFFFFFE, bgY & 0xFFFFFFFE, bgW, bgH);
        Map.startTransition(500, 2);
        GameCanvas.showMenu();
    }

    private static boolean handlePanelKey(int unit, int key) {
        if (scrollTime != 0 || World.moveTimer != 0 || World.animTimer != 0 || !World.isIdle(false)) {
            return true;
        }
        int step = 5 + (20 * (256 - scrollPos) >> 8);
        if (key == 5 || key == 15) {
            cameraLocked = false;
            cameraAngle += levelOffset;
            // snap the heading to the nearest quarter turn
            cameraHeading = cameraAngle = cameraAngle + 127 & 0xFFFFFF00;
            Map.startTransition(500, 2);
            GameCanvas.refreshCameraTrig(true);
            BlitBuffers.reset();
            GameCanvas.showMenu();
            return true;
        }
        if (key == 7) {
            PageHistory.selection = 0;
            Dialog.open(28);
            return true;
        }
        if (key == 4) {
            levelOffset -= step;
            needsRedraw = true;
            ++loops;
        } else if (key == 3) {
            levelOffset += step;
            needsRedraw = true;
            ++loops;
        } else if (key == 2) {
            offsetY -= step;
            ++loops;
        } else if (key == 1) {
            offsetY += step;
            ++loops;
        } else if (key == 14) {
            PageHistory.pushPage((short) 44);
            World.centerOn(focusX, focusY, false);
            World.redraw();
            GameCanvas.markDirty();
            loops = 0;
        } else if (key == 12) {
            if (scrollPos < bronze) {
                scrollPos += 64;
                ++loops;
                scrollEndX = 150 + (-70 * scrollPos >> 8);
                scrollTime = App.gameTime + 360;
                Display.play(14);
            }
        } else if (key == 11) {
            if (scrollPos > 0) {
                scrollPos -= 64;
                ++loops;
                scrollEndX = 150 + (-70 * scrollPos >> 8);
                scrollTime = App.gameTime + 360;
                Display.play(14);
            }
            ++loops;
        } else if (key == 6) {
            loops = 0;
            return GameCanvas.handleKeyEvent(unit, key);
        }
        if (offsetY < -mapStartX) {
            offsetY = -mapStartX;
        } else if (offsetY > mapStartX) {
            offsetY = mapStartX;
        }
        if ((loops & 7) == 7) {
            World.redraw();
        }
        return true;
    }

    private static void paintStatusBar(Painter painter) {
        Bitmap.resetPool();
        painter.setColor(-4737097);
        painter.fillRect(-menuBounds[0], -menuBounds[1], fadeBounds[2], fadeBounds[3]);
        Bitmap label = Bitmap.obtainClear();
        Bitmap.appendText((short) 1, (short) 134, label);
        int textWidth = 7 * label.length;
        int totalWidth = textWidth + 50;
        int panelX = bounds[2] - totalWidth >> 1;
        // clamp to zero when the panel is wider than the screen
        panelX = panelX & ~(panelX >> 31);
        painter.stretchRegion(imageOverlay, 16, 0, 20, 20, panelX, 0, totalWidth, 20);
        painter.setColor(-7039852);
        painter.drawLine(panelX, 0, panelX + totalWidth, 0);
        painter.drawLine(panelX, 0, panelX, 20);
        painter.setColor(-11711155);
        painter.drawLine(panelX, 20, panelX + totalWidth, 20);
        painter.drawLine(panelX + totalWidth, 0, panelX + totalWidth, 20);
        painter.drawRegion(imageOverlay, 36, 0, 10, 10, panelX + 3, 0 + 4);
        painter.drawRegion(imageOverlay, 36, 0, 10, 10, panelX + totalWidth - 10 - 3, 0 + 4);
        label.measure();
        painter.drawText(label, bounds[2] >> 1, 5, 1);
        if (dialogOpen && bonusAllowed) {
            GameCanvas.updateCocktail();
            dialogOpen = false;
            bonusAllowed = false;
        }
        int footerY = 182;
        if (!dialogOpen) {
            label.setLength(0);
            Bitmap.appendText((short) 1, (short) 138, label);
            label.measure();
            painter.drawText(label, centerX, 25, 1);
            carry = bounds[2] - 92 >> 1;
            int cardX = carry;
            int i = 0;
            while (i < 3) {
                int val = menuState[6 + i];
                painter.drawRegion(imageOverlay, 0, 0, 16, 47, cardX, 56);
                if (val != 0) {
                    if (menuState[4] == i) {
                        painter.drawImage(arrowImage, cardX - 7, 52);
                    }
                    painter.drawRegion(imageOverlay, 16 + i * 12, 20, 12, 27, cardX + 2, 75);
                }
                label.setLength(0);
                label.appendNumber(val);
                painter.drawOutlinedText(label, cardX + 8, 40, 1, -3036160, -16777216);
                cardX += 38;
                ++i;
            }
            int barX = bounds[2] - 164 >> 1;
            int barY = 132;
            int barH = 15;
            int barW = 30;
            int barX2 = barX + 36;
            int fill = menuState[3];
            painter.setColor(fill);
            painter.fillRect(barX2, barY, barW, barH);
            barX2 += barW;
            fill = menuState[2];
            painter.setColor(fill);
            painter.fillRect(barX2, barY, barW, barH);
            barX2 += barW;
            fill = menuState[1];
            painter.setColor(fill);
            painter.fillRect(barX2, barY, barW, barH);
            painter.drawRegion(buttonImage2, 0, 0, 52, 29, barX, barY - 6);
            painter.drawRegion(buttonImage2, 52, 0, 62, 29, barX + 52 + 50, barY - 6);
            int lineX = barX + 52;
            painter.drawColoredLine(lineX, barY + levelTable[0], lineX + 50, barY + levelTable[0], -13223881);
            painter.drawColoredLine(lineX, barY + levelTable[1], lineX + 50, barY + levelTable[1], -3814192);
            painter.drawColoredLine(lineX, barY + levelTable[2], lineX + 50, barY + levelTable[2], -3814192);
            painter.drawColoredLine(lineX, barY + levelTable[3], lineX + 50, barY + levelTable[3], -13223881);
            painter.drawColoredLine(lineX, barY + levelTable[4], lineX + 50, barY + levelTable[4], -13223881);
            statsText.measure();
            painter.drawText(statsText, bounds[2] >> 1, 112, 1);
            label.setLength(0);
            Bitmap.appendText((short) 1, (short) 171, label);
            label.measure();
            painter.drawText(label, barX + 40, 162, 0);
            int valueX = barX + (40 + label.getWidth(false) + 10);
            label.setLength(0);
            label.appendNumber(Level.counters[21]);
            label.measure();
            painter.drawOutlinedText(label, valueX, 160, 1, -3036160, -16777216);
        }
        if (dialogOpen) {
            label.setLength(0);
            Bitmap.appendText((short) 1, (short) 100, label);
            label.measure();
            painter.drawText(label, bounds[2] >> 1, 170, 1);
            footerY = 70;
        }
        painter.drawText(footerText, bounds[2] >> 1, footerY, 1);
        label.release();
    }
}
