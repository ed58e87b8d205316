import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int frameMode = 1;
    public static byte[] bobTable = null;
    public static byte[] dataBuffer = null;
    public static int frameCounter2;
    public static boolean paused = false;
    private static int cursorPos;
    private static int cursorMax;
    private static int[] clipRect = new int[4];
    public static Image bgImage;
    public static Image backdropImage;
    public static Image buttonImage;
    public static Image cursorImage;
    private static Image barImage2 = null;
    private static Image hudOverlay = null;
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
    public static int focusX;
    public static int focusY;
    public static int focusZ;
    public static int cameraHeading;
    public static int cameraHeadingNext;
    public static int cursorX;
    public static int cursorY;
    public static int cameraCos;
    public static int frameCounter;
    public static int gridTop;
    public static int gridRight;
    public static int gridBottom;
    public static int hoverIndex;
    public static int moveSpeed;
    private static int angleSpeed;
    public static boolean actionLocked;
    private static int dragStartY;
    public static boolean musicOn;
    public static boolean isPaused;
    private static boolean loadingStarted;
    public static int mainCol;
    public static int bonusCol;
    public static int gameMode;
    public static int padY;
    public static boolean invertY;
    public static int curRank;
    public static int savedRank;
    public static int dialogIndex;
    private static int inputFlags;
    public static boolean allowScroll;
    public static int coinCount;
    private static int shakeRange;
    private static short[] lineRanges = new short[1024];
    public static Bitmap currentScreen;
    public static Level2 activeDialog;
    private static int scrollLimit;
    public static int levelType;
    private static int mapScrollX;
    private static int frameStartA;
    private static int frameStartB;
    private static int hudW;
    private static int hudH;
    private static int animTick;
    private static int timeBeforeSleep;
    private static int fpsValue;
    private static int fpsWindow;
    private static int renderMs;
    private static int introStartTime;
    private static boolean inputLocked;
    private static int[] keyHist = new int[10];
    private static boolean inputReleased;
    private static int menuSel;
    public static int highScore;
    public static int[] menuState = new int[9];
    public static int bonusCount;
    public static boolean gameRunning = true;
    public static final int[] bounds = new int[4];
    public static final int[] menuBounds = new int[4];
    public static final int[] drawBounds = new int[4];
    public static final int[] barRect = new int[4];
    public static int frameCount;
    public static int fadeStep;
    public static int lastClick;
    public static boolean dirty2;
    private static Thread gameThread;
    private static int hintTimer = 0;
    private static boolean dialogOpen;
    private static boolean bonusAllowed;
    public static int paletteOffset = 0;
    private static Bitmap menuPanel = null;
    private static Bitmap footerText = null;
    public static byte[] keyData = null;
    public static boolean autoMoving = false;
    public static int animPhase = 0;
    public static int autoMoveDeadline = 0;
    public Hud hud;
    public static final Object[] cachedObjects = new Object[5];
    public static int dirtyFlags = 0;
    public static int lastFrameTime;
    private static boolean deferredRepaint;
    public static boolean hasSound;
    public static boolean hudRefresh = false;
    public static boolean cameraLocked = false;
    public static int levelOffset;

    public final void renderFrame(Painter painter) {
        painter.begin();
        if ((GameCanvas.dirtyFlags & 1) != 0) {
            // Each dirty bit is cleared before its part is drawn, so a part is repainted once per
            // request. Bit 1 is the background.
            GameCanvas.dirtyFlags &= -2;
            painter.fillBackground(GameCanvas.bounds);
        }

        if ((GameCanvas.dirtyFlags & 64) != 0) {
            GameCanvas.dirtyFlags &= -65;
            SceneRenderer.draw(painter);
        }

        if ((GameCanvas.dirtyFlags & 32) != 0) {
            GameCanvas.dirtyFlags &= -33;
            Effects.draw(painter);
        }

        if ((GameCanvas.dirtyFlags & 16) != 0) {
            GameCanvas.dirtyFlags &= -17;
            PageHistory.draw(painter);
        }

        if (GameCanvas.gameMode == 2) {
            GameCanvas.drawProgressBar(painter);
        }
        else if (GameCanvas.gameMode == 9) {
            GameCanvas.drawHud2(painter);
        }
        else if (GameCanvas.gameMode == 14) {
            GameCanvas.drawProgressBar(painter);
        }
        else if (GameCanvas.gameMode == 15) {
            GameCanvas.drawPromptBubble(painter);
        }
        else if (GameCanvas.gameMode == 21) {
            GameCanvas.paintPanel2(painter);
        }
        else if (GameCanvas.gameMode == 6) {
            GameCanvas.drawMap(painter, GameCanvas.actionLocked);
            // Draws the four edge arrows of the map screen. actionLocked is then set, so drawMap
            // sees it as true from the second frame on.
            GameCanvas.drawTriangle(painter, 20, GameCanvas.menuBounds[3] / 2, 33, GameCanvas.menuBounds[3] / 2 + 13, 33, GameCanvas.menuBounds[3] / 2 - 13);
            GameCanvas.drawTriangle(painter, GameCanvas.menuBounds[2] / 2, 0, GameCanvas.menuBounds[2] / 2 - 13, 13, GameCanvas.menuBounds[2] / 2 + 13, 13);
            GameCanvas.drawTriangle(painter, GameCanvas.menuBounds[2], GameCanvas.menuBounds[3] / 2, GameCanvas.menuBounds[2] - 13, GameCanvas.menuBounds[3] / 2 + 13, GameCanvas.menuBounds[2] - 13, GameCanvas.menuBounds[3] / 2 - 13);
            GameCanvas.drawTriangle(painter, GameCanvas.menuBounds[2] / 2, GameCanvas.menuBounds[3], GameCanvas.menuBounds[2] / 2 - 13, GameCanvas.menuBounds[3] - 13, GameCanvas.menuBounds[2] / 2 + 13, GameCanvas.menuBounds[3] - 13);
            GameCanvas.actionLocked = true;
        }
        else if (GameCanvas.gameMode == 20) {
            GameCanvas.paintStatusBar(painter);
        }
        else if (GameCanvas.gameMode == 8) {
            GameCanvas.drawHud(painter);
        }
        else if (GameCanvas.gameMode == 12) {
            InfoScreen.paint(painter);
        } else if(GameCanvas.gameMode == 3 || GameCanvas.gameMode == 5) {
            // The grid shows only in mode 3, during phase 4 and until the auto-move deadline
            // passes.
            if(GameCanvas.gameMode == 3 && GameCanvas.autoMoving && GameCanvas.animPhase == 4 && GameCanvas.autoMoveDeadline >= App.gameTime) {
                GameCanvas.paintGrid(painter);
            }
            // Sliders show during the auto-move phases before 4.
            if(GameCanvas.autoMoving && GameCanvas.animPhase < 4) {
                GameCanvas.paintSliders(painter);
            }
            GameCanvas.drawTriangle(painter, 0, GameCanvas.menuBounds[3] / 2, 13, GameCanvas.menuBounds[3] / 2 + 13, 13, GameCanvas.menuBounds[3] / 2 - 13);
            GameCanvas.drawTriangle(painter, GameCanvas.menuBounds[2] / 2, 20, GameCanvas.menuBounds[2] / 2 - 13, 33, GameCanvas.menuBounds[2] / 2 + 13, 33);
            GameCanvas.drawTriangle(painter, GameCanvas.menuBounds[2], GameCanvas.menuBounds[3] / 2, GameCanvas.menuBounds[2] - 13, GameCanvas.menuBounds[3] / 2 + 13, GameCanvas.menuBounds[2] - 13, GameCanvas.menuBounds[3] / 2 - 13);
            GameCanvas.drawTriangle(painter, GameCanvas.menuBounds[2] / 2, GameCanvas.menuBounds[3] - 40, GameCanvas.menuBounds[2] / 2 - 13, GameCanvas.menuBounds[3] - 53, GameCanvas.menuBounds[2] / 2 + 13, GameCanvas.menuBounds[3] - 53);
        }

        // Mode 22 is drawn straight onto the Graphics, on top of whatever the branches above drew.
        if (GameCanvas.gameMode == 22) {
            ScreenBackground.draw(painter.graphics);
            hud.paint(painter.graphics);
        }
        if ((GameCanvas.dirtyFlags & 2) != 0) {
            GameCanvas.dirtyFlags &= -3;
            GameCanvas.paintSlots(painter);
        }
        if ((GameCanvas.dirtyFlags & 4) != 0) {
            GameCanvas.dirtyFlags &= -5;
            Dialog.draw(painter);
        }
        if ((GameCanvas.dirtyFlags & 8) != 0) {
            GameCanvas.dirtyFlags &= -9;
            // Bit 8 fills the screen with the backdrop and centres the cursor image. Anchor 3
            // centres it on both axes.
            painter.drawStretched(GameCanvas.backdropImage, 0, 0, GameCanvas.bounds[2], GameCanvas.bounds[3]);
            painter.drawImage(GameCanvas.cursorImage, GameCanvas.bounds[2] / 2, GameCanvas.bounds[3] / 2, 3);
        }
        if ((GameCanvas.dirtyFlags & 128) != 0) {
            GameCanvas.dirtyFlags &= -129;
            GameCanvas.paintPanel(painter);
        }
        if(GameCanvas.gameMode == 10) {
            // Profiling overlay: averaged per-phase timings over the sampled frames
            if(GameCanvas.inputReleased) {
                // drawBounds[1] is the first text line, and each line below it is 12 pixels lower.
                int elapsedMs = GameCanvas.drawBounds[1];
                GameCanvas.renderMs = App.now();
                Bitmap text;
                (text = Bitmap.obtain()).setLength(0);
                text.append("Rndr ms: ");
                // Prints the average as whole milliseconds followed by the hundredths. For example
                // a total of 1234 over 100 frames prints 12, then 1234 - 1200 = 34.
                text.appendInt(GameCanvas.keyHist[0] / GameCanvas.menuSel).appendChar('.');
                text.appendInt(GameCanvas.keyHist[0] * 100 / GameCanvas.menuSel - GameCanvas.keyHist[0] / GameCanvas.menuSel * 100);
                painter.drawText(text, GameCanvas.drawBounds[0], elapsedMs, 0);
                elapsedMs += 12;
                text.setLength(0);
                text.append("Bsp ms: ");
                text.appendInt(GameCanvas.keyHist[1] / GameCanvas.menuSel).appendChar('.');
                text.appendInt(GameCanvas.keyHist[1] * 100 / GameCanvas.menuSel - GameCanvas.keyHist[1] / GameCanvas.menuSel * 100);
                painter.drawText(text, GameCanvas.drawBounds[0], elapsedMs, 0);
                elapsedMs += 12;
                text.setLength(0);
                text.append(" Hud ms: ");
                text.appendInt(GameCanvas.keyHist[2] / GameCanvas.menuSel).appendChar('.');
                text.appendInt(GameCanvas.keyHist[2] * 100 / GameCanvas.menuSel - GameCanvas.keyHist[2] / GameCanvas.menuSel * 100);
                painter.drawText(text, GameCanvas.drawBounds[0], elapsedMs, 0);
                elapsedMs += 12;
                // Blit time combines the renderer's blit and the measured redraw span.
                int blitSum = GameCanvas.keyHist[4] + GameCanvas.keyHist[5];
                text.setLength(0);
                text.append("Blit ms: ");
                text.appendInt(blitSum / GameCanvas.menuSel).appendChar('.');
                text.appendInt(blitSum * 100 / GameCanvas.menuSel - blitSum / GameCanvas.menuSel * 100);
                painter.drawText(text, GameCanvas.drawBounds[0], elapsedMs, 0);
                elapsedMs += 12;
                text.setLength(0);
                text.append("Paus ms: ");
                text.appendInt(GameCanvas.keyHist[6] / GameCanvas.menuSel).appendChar('.');
                text.appendInt(GameCanvas.keyHist[6] * 100 / GameCanvas.menuSel - GameCanvas.keyHist[6] / GameCanvas.menuSel * 100);
                painter.drawText(text, GameCanvas.drawBounds[0], elapsedMs, 0);
                elapsedMs += 12;
                text.setLength(0);
                text.append(" Dbg ms: ");
                text.appendInt(GameCanvas.keyHist[9] / GameCanvas.menuSel).appendChar('.');
                text.appendInt(GameCanvas.keyHist[9] * 100 / GameCanvas.menuSel - GameCanvas.keyHist[9] / GameCanvas.menuSel * 100);
                painter.drawText(text, GameCanvas.drawBounds[0], elapsedMs, 0);
                elapsedMs += 12;
                text.setLength(0);
                text.append("Loop ms: ");
                text.appendInt(GameCanvas.keyHist[7] / GameCanvas.menuSel).appendChar('.');
                text.appendInt(GameCanvas.keyHist[7] * 100 / GameCanvas.menuSel - GameCanvas.keyHist[7] / GameCanvas.menuSel * 100);
                painter.drawText(text, GameCanvas.drawBounds[0], elapsedMs, 0);
                elapsedMs += 12;
                text.setLength(0);
                text.append("Totl ms: ");
                text.appendInt(GameCanvas.keyHist[8] / GameCanvas.menuSel).appendChar('.');
                text.appendInt(GameCanvas.keyHist[8] * 100 / GameCanvas.menuSel - GameCanvas.keyHist[8] / GameCanvas.menuSel * 100);
                painter.drawText(text, GameCanvas.drawBounds[0], elapsedMs, 0);
                elapsedMs += 12;
                text.setLength(0);
                text.appendInt(GameCanvas.menuSel);
                painter.drawText(text, GameCanvas.drawBounds[0], elapsedMs, 0);
                GameCanvas.renderMs = App.now() - GameCanvas.renderMs;
                text.release();
            }
        } else if(GameCanvas.gameMode == 18 || GameCanvas.gameMode == 3 || GameCanvas.gameMode == 5) {
            if(GameCanvas.musicOn) {
                // The frame time is latched into fpsValue, and the two start stamps are cleared,
                // only on the frame whose start equals fpsWindow.
                int frameTime = GameCanvas.frameStartB - GameCanvas.frameStartA;
                int extra = 0;
                if(GameCanvas.fpsWindow == App.frameStart) {
                    GameCanvas.frameStartA = 0;
                    GameCanvas.frameStartB = 0;
                    GameCanvas.fpsValue = frameTime;
                }
                int lineY = GameCanvas.drawBounds[1];
                // msDelta is the wall time between two successive debug overlay draws.
                int msDelta = App.now() - GameCanvas.lastFrameTime;
                GameCanvas.lastFrameTime = App.now();
                Bitmap text;
                (text = Bitmap.obtain()).setLength(0);
                text.append("ms: ");
                text.appendInt(GameCanvas.fpsValue).appendChar('/');
                text.appendInt(SceneRenderer.drawTime).appendChar('/');
                text.appendInt(SceneRenderer.blitTime).appendChar('/');
                text.appendInt(msDelta);
                painter.drawText(text, GameCanvas.drawBounds[0], lineY, 0);
                lineY += 12;
                text.setLength(0);
                text.append("li: ");
                text.appendInt(SceneRenderer.lightsVisible).appendChar('/');
                text.appendInt(SceneRenderer.lightsTotal);
                painter.drawText(text, GameCanvas.drawBounds[0], lineY, 0);
                lineY += 12;
                text.setLength(0);
                text.append("sp: ");
                text.appendInt(SceneRenderer.spritesVisible).appendChar('/');
                text.appendInt(SceneRenderer.spritesDrawn).appendChar('/');
                text.appendInt(SceneRenderer.spriteCount);
                painter.drawText(text, GameCanvas.drawBounds[0], lineY, 0);
                lineY += 12;
                if(SceneRenderer.debugMask == 63) {
                    text.setLength(0);
                    text.append("cnt: ");
                    text.appendInt(Blitter.cellsDrawn).appendChar('/');
                    text.appendInt(Blitter.cellsTotal);
                    painter.drawText(text, GameCanvas.drawBounds[0], lineY, 0);
                    lineY += 12;
                    text.setLength(0);
                    text.append("tris: ");
                    text.appendInt(Blitter.trisDrawn).appendChar('/');
                    text.appendInt(Blitter.trisTotal);
                    painter.drawText(text, GameCanvas.drawBounds[0], lineY, 0);
                }
                text.release();
            } else if(GameCanvas.isPaused) {
                Bitmap text;
                (text = Bitmap.create()).setLength(0);
                // Positions are shifted right by 6 to give tile indices, since a tile is 64 units.
                text.appendInt(GameCanvas.cameraX2 >> 6);
                text.appendChar(' ');
                text.appendInt(GameCanvas.cameraY2 >> 6);
                text.appendChar(' ');
                int dir;
                // The angle is taken modulo 1024, with 0 meaning east and 256 meaning north.
                // Angles between the eight compass points print no letter.
                if((dir = GameCanvas.cameraAngle & 1023) == 256) {
                    text.appendChar('N');
                }
                else if(dir == 0) {
                    text.appendChar('E');
                }
                else if(dir == 768) {
                    text.appendChar('S');
                }
                else if(dir == 512) {
                    text.appendChar('W');
                }
                else if(dir == 128) {
                    text.append("NE");
                }
                else if(dir == 384) {
                    text.append("NW");
                }
                else if(dir == 896) {
                    text.append("SE");
                }
                else if(dir == 640) {
                    text.append("SW");
                }
                // The camera readout is drawn at a fixed y of 92.
                painter.drawText(text, GameCanvas.drawBounds[0], 92, 0);
                text.release();
            }
        }
        painter.end();
    }

    public static final void drawTriangle(Painter painter, int x1, int y1, int x2, int y2, int x3, int y3) {
        // All edge arrows share this single light colour.
        painter.setColor(-1118482);
        painter.drawLine(x1, y1, x2, y2);
        painter.drawLine(x1, y1, x3, y3);
        painter.drawLine(x2, y2, x3, y3);
    }

    public final void run() {
        // 10 is Thread.MAX_PRIORITY.
        GameCanvas.gameThread.setPriority(10);
        Platform.init();
        App.initDevice();
        if(!App.midlet.isReady()) {
            // The game loop never starts when the midlet is not ready.
            App.fail(57);
        }
        else {
            try {
                GameCanvas.loadResources(true);
                while(GameCanvas.gameRunning) {
                    App.prevFrameStart = App.frameStart;
                    App.frameStart = App.now();
                    // Timings accumulate only while inputReleased is set. menuSel counts the
                    // sampled frames and is the divisor in the mode-10 overlay.
                    if(GameCanvas.inputReleased) {
                        ++GameCanvas.menuSel;
                        GameCanvas.keyHist[0] += SceneRenderer.renderTime;
                        GameCanvas.keyHist[1] += SceneRenderer.bspTime;
                        GameCanvas.keyHist[2] += PageHistory.hudTime;
                        GameCanvas.keyHist[4] += SceneRenderer.blitTime;
                        // Blit time is the span from hudW, taken just before redraw, to
                        // timeBeforeSleep. Pause time is the sleep that follows. Loop time is the
                        // whole iteration up to the wake-up.
                        GameCanvas.keyHist[5] += GameCanvas.timeBeforeSleep - GameCanvas.hudW;
                        GameCanvas.keyHist[6] += GameCanvas.animTick - GameCanvas.timeBeforeSleep;
                        GameCanvas.keyHist[8] += App.frameStart - App.prevFrameStart;
                        GameCanvas.keyHist[3] += Popup.debugTime;
                        GameCanvas.keyHist[9] += GameCanvas.renderMs;
                        GameCanvas.keyHist[7] += GameCanvas.animTick - GameCanvas.hudH;
                    }

                    GameCanvas.hudH = App.now();
                    if(!World.frozen && GameCanvas.gameMode != 1) {
                        // Game time stands still while the world is frozen or mode 1 is showing,
                        // but wall-clock frame timing still advances.
                        App.gameTime += App.frameStart - App.prevFrameStart;
                    }

                    if(GameCanvas.gameMode != 8 && GameCanvas.gameMode != 1 && World.inputPending()) {
                        GameCanvas.resetInput();
                    }

                    GameCanvas.processCommandQueue();

                    // This condition reduces to "not mode 1 with Dialog.phase 20". Only that case
                    // skips the world update.
                    if(GameCanvas.gameMode != 1 || GameCanvas.gameMode == 1 && Dialog.phase != 20) {
                        World.tickCount = 0;
                        World.update();
                        World.setClock(App.frameStart);
                        World.advance(App.gameTime);
                    }

                    // World.active is cleared each frame and set again only in modes 3, 5 and 6.
                    World.active = false;
                    if(GameCanvas.gameMode == 3) {
                        World.active = true;
                        if(GameCanvas.fadeStep == 0 && World.pendingSave) {
                            World.save(true);
                            World.clearPending();
                        }

                        GameCanvas.tick();
                        // Once the auto-move deadline has passed, phase 4 ends here. The history
                        // is marked dirty and event 10 is fired, which also stops paintGrid in
                        // renderFrame.
                        if(GameCanvas.animPhase == 4 && GameCanvas.autoMoveDeadline < App.gameTime) {
                            GameCanvas.dirtyFlags |= 16;
                            PageHistory.dirtyFlags |= 4;
                            GameCanvas.animPhase = 0;
                            World.fireEvent(10);
                        }

                        if(GameCanvas.gameMode == 3) {
                            GameCanvas.dirtyFlags |= 16;
                            PageHistory.dirtyFlags |= 11;
                        }
                    }
                    else if(GameCanvas.gameMode != 15 && GameCanvas.gameMode != 21 && GameCanvas.gameMode != 20 && GameCanvas.gameMode != 12) {
                        if(GameCanvas.gameMode == 5) {
                            World.active = true;
                            GameCanvas.updateGameState();
                        }
                        else if(GameCanvas.gameMode == 2) {
                            // Loading proceeds once the world is loaded and input is pending, or
                            // when inputLocked is set. It releases the loading screen bitmap and
                            // runs a collection before loading resources.
                            if(World.loaded && GameCanvas.highScore != 0 || GameCanvas.inputLocked) {
                                GameCanvas.currentScreen.release();
                                GameCanvas.currentScreen = null;
                                World.loaded = true;
                                World.init();
                                System.gc();
                                GameCanvas.loadResources(false);
                            }
                        }
                        else if(GameCanvas.gameMode == 14) {
                            if(GameCanvas.inputLocked) {
                                GameCanvas.exitToMenu();
                            }
                        }
                        else if(GameCanvas.gameMode == 9) {
                            if(GameCanvas.cursorPos >= GameCanvas.cursorMax) {
                                GameCanvas.exitToScene();
                            }
                        }
                        else if(GameCanvas.gameMode == 16) {
                            if((GameCanvas.inputFlags & 2) == 0 && (GameCanvas.inputFlags & 1) == 0) {
                                App.fail(48);
                            }
                            else {
                                if((GameCanvas.inputFlags & 8) != 0) {
                                    if(World.spawnCode != 0) {
                                        // spawn code packs tile x, tile y and heading
                                        int tileX = (32 + ((World.spawnCode & 31) << 6));
                                        int tileY = (32 + ((World.spawnCode >> 5 & 31) << 6));
                                        int heading = ((World.spawnCode >> 10 & 255) << 7);
                                        World.enterLevel(GameCanvas.savedRank, GameCanvas.curRank, tileX, tileY, heading, 0, tileX, tileY, GameCanvas.inputFlags);
                                    }
                                    else {
                                        World.enterLevel(GameCanvas.savedRank, GameCanvas.curRank, 0, 0, 0, 0, 0, 0, GameCanvas.inputFlags);
                                    }
                                }
                                else if((GameCanvas.inputFlags & 16) != 0) {
                                    int tileX = (32 + ((World.spawnCode & 31) << 6));
                                    int tileY = (32 + ((World.spawnCode >> 5 & 31) << 6));
                                    int heading = ((World.spawnCode >> 10 & 255) << 7);
                                    World.enterLevel(GameCanvas.curRank, Dialog.targetId, tileX, tileY, heading, 0, tileX, tileY, GameCanvas.inputFlags);
                                }
                                else {
                                    // With neither flag 8 nor flag 16 set, the current level is
                                    // re-entered at the current focus, heading, pitch and cursor.
                                    World.enterLevel(GameCanvas.curRank, GameCanvas.curRank, GameCanvas.focusX, GameCanvas.focusY, GameCanvas.cameraHeading, GameCanvas.cameraPitch, GameCanvas.cursorX, GameCanvas.cursorY, GameCanvas.inputFlags);
                                }

                                PageHistory.pushPage(((short)1), (((short)37)));
                            }

                            if((GameCanvas.inputFlags & 4) != 0) {
                                GameCanvas.loadResources(false);
                            }
                            else if((GameCanvas.inputFlags & 64) != 0) {
                                App.midlet.quit();
                            }
                            else if((GameCanvas.inputFlags & 8) != 0) {
                                GameCanvas.setScreen(21);
                            }
                            else if((GameCanvas.inputFlags & 16) != 0) {
                                Dialog.open(1);
                            }
                            else if((GameCanvas.inputFlags & 256) != 0) {
                                Dialog.open(22);
                            }
                            else {
                                if((GameCanvas.inputFlags & 128) != 0) {
                                    Dialog.reset();
                                }

                                GameCanvas.setScreen(3);
                            }

                            // Flags are cleared after one pass, so mode 16 runs its level entry
                            // and follow-up once per request.
                            GameCanvas.inputFlags = 0;
                            GameCanvas.resetInput();
                        }
                        else if(GameCanvas.gameMode == 7) {
                            if(GameCanvas.dialogIndex == 0) {
                                if(!GameCanvas.loadMap()) {
                                    // continue skips the frame timing and sleep and retries
                                    // loadMap on the next iteration.
                                    redraw();
                                    continue;
                                }
                            }
                            else if(GameCanvas.dialogIndex == 3) {
                                // Music is switched off while the map loads and restored once
                                // loadMap succeeds.
                                boolean musicState = Level.musicEnabled;
                                Level.musicEnabled = false;
                                if(!GameCanvas.loadMap()) {
                                    redraw();
                                    continue;
                                }

                                Level.musicEnabled = musicState;
                                GameCanvas.startGame2(true);
                            }
                            else {
                                World.loadSlot(GameCanvas.dialogIndex);
                                PageHistory.pushPage(((short)1), (((short)38)));
                                GameCanvas.dialogIndex = 0;
                            }
                        }
                        else if(GameCanvas.gameMode == 1) {
                            GameCanvas.updateHelpPrompt();
                        }
                        else if(GameCanvas.gameMode == 8) {
                            World.step();
                            GameCanvas.updateScene();
                            GameCanvas.dirtyFlags |= 48;
                            PageHistory.dirtyFlags |= 15;
                        }
                        else if(GameCanvas.gameMode == 6) {
                            World.active = true;
                            GameCanvas.moveCamera();
                        }
                        else if(GameCanvas.gameMode == 13) {
                            GameCanvas.animateIntro();
                        }
                        else if(GameCanvas.gameMode == 18) {
                            if(World.timerId != -1) {
                                World.timers.update(World.timerId, App.gameTime - World.pauseStart);
                            }

                            World.step();
                            GameCanvas.updateScene();
                            if(GameCanvas.gameMode == 18 && App.gameTime > World.endTime && GameCanvas.frameCount == -1) {
                                GameCanvas.clearSelectionA();
                                GameCanvas.setSelectionB(((short)1), (((short)39)));
                            }
                        }
                        else if(GameCanvas.gameMode == 10) {
                            GameCanvas.handleScreenTick();
                        }
                        else if(GameCanvas.gameMode == 22) {
                            if(hud.visible) {
                                hud.update();
                            }
                            else {
                                Dialog.open(3);
                            }
                        }
                        else {
                            App.fail(51);
                        }
                    }

                    if(GameCanvas.gameMode == 16 || GameCanvas.gameMode == 7) {
                        // Bit 64 (scene drawing) is masked off in modes 16 and 7, so the scene is
                        // not drawn while a level is being entered or loaded.
                        GameCanvas.dirtyFlags &= -65;
                    }

                    GameCanvas.hudW = App.now();
                    redraw();
                    if(GameCanvas.hintTimer != 0) {
                        App.now();
                        GameCanvas.hintTimer = 0;
                    }

                    GameCanvas.timeBeforeSleep = App.now();
                    // Sleeps in 5 ms steps. The loop ends as soon as a redraw is needed or the
                    // canvas is shown, so it waits only while neither is true.
                    do {
                        try {
                            Thread.sleep(5L);
                        }
                        catch(InterruptedException e) {
                        }

                        App.idle(5);
                    }
                    while(!GameCanvas.needsRedraw() && !this.isShown());

                    GameCanvas.animTick = App.now();
                    GameCanvas.invertY = false;
                    if(GameCanvas.deferredRepaint) {
                        GameCanvas.resetInput();
                        GameCanvas.deferredRepaint = false;
                    }
                }

                return;
            }
            catch(Exception e) {
                // Any exception ends the loop and is reported with code 51, the same code used for
                // an unknown mode.
                App.handleError(e, 51);
            }
        }
    }

    public static final void resetInput() {
        // highScore is the count of pending input and is guarded by App.inputLock. needsRedraw
        // reads it under the same lock, and any positive value wakes the loop.
        synchronized(App.inputLock) {
            GameCanvas.highScore = 0;
        }
        // The flag makes the frame loop call resetInput again after its sleep, which drops input
        // that arrived during the frame.
        GameCanvas.deferredRepaint = true;
    }

    public static final boolean needsRedraw() {
        // Game time is projected forward by the wall time since the previous frame started, so
        // World.advance sees the current moment while the loop waits.
        int now = App.gameTime + (App.now() - App.prevFrameStart);
        synchronized(App.inputLock) {
            if(GameCanvas.highScore > 0) {
                return true;
            }
        }

        // 0x4e76e has bits 1,2,3,5,6,8,9,10,13,14,15 and 18 set. In those modes, or while invertY
        // or hasSound is set, this method skips the check below, clears hasSound and asks for a
        // redraw.
        if(!GameCanvas.invertY && !GameCanvas.hasSound && (1 << GameCanvas.gameMode & 0x4e76e) == 0) {
            World.advance(now);
            // 0x20100c has bits 2,3,12 and 21 set. Modes 2 and 3 already returned above, so in
            // practice only modes 12 and 21 get here. They redraw only while the camera still
            // differs from its focus or the world, history or event queue has work pending.
            if((1 << GameCanvas.gameMode & 0x20100c) != 0 && (GameCanvas.dirty2 || GameCanvas.cameraX2 != GameCanvas.focusX || GameCanvas.cameraY2 != GameCanvas.focusY || GameCanvas.cameraZ != GameCanvas.focusZ || GameCanvas.cameraAngle != GameCanvas.cameraHeading || World.changed || World.pendingActions != 0 || World.moving > 0 || World.fading > 0 || PageHistory.stackDepth > 0 || PageHistory.cursorX != PageHistory.cursorY || Level.events.count(0) <= 0)) {
                return true;
            }

            return false;
        }

        GameCanvas.hasSound = false;
        return true;
    }

    public static final void reloadRuntimeData() {
        System.gc();
        App.loadRuntimeData();
        App.log("after loadRuntimeData");
    }

    public static final void releaseResources2() {
        Options.unload();
        App.freeRuntimeData();
    }

    public static final void triggerFeedback(int delay, int shake, int vibrate) {
        // No shake or vibration is started while feedback is blocked, which mode 18 turns off when
        // it is left.
        if(World.feedbackBlocked) {
            return;
        }

        if(shake != 0) {
            // coinCount holds the time at which the shake ends, delay milliseconds after this
            // frame's start. The range stored is twice the requested shake.
            GameCanvas.coinCount = App.frameStart + delay;
            GameCanvas.shakeRange = 2 * shake;
            GameCanvas.lastClick = GameCanvas.coinCount + 1;
        }

        if(vibrate != 0 && Options.vibrationEnabled()) {
            App.display.vibrate(vibrate);
        }
    }

    public static final void setScreen(int screen) {
        GameCanvas.invertY = true;
        // Every screen change starts with all menuState entries at zero.
        for(int idx = 0; idx < GameCanvas.menuState.length; ++idx) {
            GameCanvas.menuState[idx] = 0;
        }

        // Mode 6 is left without releasing anything. The other modes free the images and bitmaps
        // they loaded on entry.
        if(GameCanvas.gameMode != 6) {
            if(GameCanvas.gameMode == 1) {
                Dialog.close();
                App.beginUnload();
                Dialog.image = null;
                App.endUnload();
            }
            else if(GameCanvas.gameMode == 18) {
                SceneRenderer.overlayMode = false;
                World.feedbackBlocked = false;
            }
            else if(GameCanvas.gameMode == 5 && screen != 5 && Popup.state != 1) {
                Popup.close();
            }
            else if(GameCanvas.gameMode == 15) {
                GameCanvas.currentScreen.release();
                GameCanvas.currentScreen = null;
            }
            else if(GameCanvas.gameMode == 20) {
                GameCanvas.menuPanel.release();
                GameCanvas.footerText.release();
                App.beginUnload();
                GameCanvas.arrowImage = null;
                GameCanvas.imageOverlay = null;
                GameCanvas.buttonImage2 = null;
                App.endUnload();
            }
        }

        // padY keeps the previous mode. The branches below use it to decide what to run on entry.
        GameCanvas.padY = GameCanvas.gameMode;
        GameCanvas.gameMode = screen;
        if(screen == 5) {
            PageHistory.dirtyFlags = 15;
            GameCanvas.dirtyFlags |= 16;
            GameCanvas.clearSelection();
            GameCanvas.loadingStarted = false;
        }
        else if(screen == 21) {
            GameCanvas.loadImages();
        }
        else if(screen == 3) {
            PageHistory.dirtyFlags = 15;
            GameCanvas.dirtyFlags |= 16;
            if(World.pendingActions == 0 || GameCanvas.padY == 18) {
                GameCanvas.showMenu();
            }

            if(GameCanvas.padY == 5 && Popup.current != null && Popup.current.info.kind == 3) {
                World.fireEvent(7);
            }

            GameCanvas.hudRefresh = true;
            if(GameCanvas.padY != 5 && GameCanvas.padY != 8) {
                GameCanvas.resumePlay();
            }
        }
        else if(screen == 8) {
            if(World.isTimed()) {
                // For a timed world, pauseStart is converted between an absolute time and an
                // elapsed span. Mode 18 then measures timers against App.gameTime -
                // World.pauseStart.
                World.pauseStart = App.gameTime - World.pauseStart;
            }

            PageHistory.dirtyFlags = 15;
            GameCanvas.dirtyFlags |= 16;
            BlitBuffers.reset();
            GameCanvas.clearSelectionA();
            GameCanvas.setSelectionB(((short)1), (((short)39)));
            int skip = 0;
            // One scroll step is discounted for level types 2 and 9, or for type 4 when a dialog
            // is active.
            if(GameCanvas.levelType == 2 || GameCanvas.levelType == 9 || GameCanvas.levelType == 4 && GameCanvas.activeDialog != null) {
                skip = 1;
            }

            if(GameCanvas.mapScrollX - skip > GameCanvas.scrollLimit) {
                GameCanvas.setSelectionA(((short)1), (((short)133)));
            }
            else {
                GameCanvas.clearSelectionA();
            }

            GameCanvas.resetInput();
        }
        else if(screen == 13) {
            PageHistory.dirtyFlags = 15;
            GameCanvas.dirtyFlags |= 16;
            if(GameCanvas.cameraLocked) {
                GameCanvas.cameraLocked = false;
                GameCanvas.cameraAngle += GameCanvas.levelOffset;
                // Rounds the angle to the nearest multiple of 256, which is a quarter turn out of
                // 1024. For example 300 + 127 = 427, which masks to 256. And 400 + 127 = 527,
                // which masks to 512.
                GameCanvas.cameraHeading = GameCanvas.cameraAngle = GameCanvas.cameraAngle + 127 & -256;
                BlitBuffers.reset();
                GameCanvas.showMenu();
            }

            GameCanvas.clearSelection();
            GameCanvas.introStartTime = App.frameStart;
            // The intro timer restarts on entry, with the next heading step set to 64.
            GameCanvas.cameraHeadingNext = 64;
        }
        else if(screen == 14) {
            GameCanvas.clearSelection();
            GameCanvas.returnToStartMenu();
            GameCanvas.menuState[0] = 1;
        }
        else if(screen == 15) {
            // Pool 3 is pushed around the sequence setup and popped right after it.
            Bitmap.pushPool(3);
            GameCanvas.beginSequence(((short)3), (((short)0)), false, 12, 5, 500);
            Bitmap.popPool(3);
        }
        else if(screen == 9) {
            GameCanvas.clearSelection();
            GameCanvas.initLevelMenu();
            GameCanvas.menuState[0] = 1;
        }
        else if(screen == 2) {
            GameCanvas.beginSequence(((short)1), (((short)172)), true, 24, 1, 800);
            GameCanvas.menuState[0] = 1;
        }
        else if(screen == 7 || screen == 16) {
            // This is centerX - 66.
            GameCanvas.bonusCount = GameCanvas.centerX - 75 + 9;
            GameCanvas.showPanel(false);
        }
        else if(screen == 6) {
            GameCanvas.actionLocked = false;
            GameCanvas.dragStartY = App.frameStart;
        }
        else if(screen == 1) {
            Dialog.openTime = App.frameStart;
            // padY != 3 always holds when padY == 20, so only a return from mode 20 marks the
            // dialog as reopened.
            if(GameCanvas.padY != 3 && GameCanvas.padY == 20) {
                Dialog.reopened = true;
            }

            // Input is reset unless the dialog screen is re-entered from itself.
            if(GameCanvas.padY != 1) {
                GameCanvas.resetInput();
            }

            App.beginLoad();
            Dialog.image = App.loadImage(20);
            App.endLoad();
        }
        else if(screen == 18) {
            PageHistory.stackDepth = 0;
            PageHistory.pendingTextId = -1;
            PageHistory.pendingHintId = -1;
            SceneRenderer.overlayMode = true;
            GameCanvas.dirtyFlags |= 17;
            PageHistory.dirtyFlags = 16;
            GameCanvas.clearSelection();
            // Mode 18 restricts blitting to the bar rectangle.
            BlitBuffers.setRect(GameCanvas.barRect[0], GameCanvas.barRect[1], GameCanvas.barRect[2], GameCanvas.barRect[3]);
        }
        else if(screen == 20) {
            App.beginLoad();
            GameCanvas.arrowImage = App.loadImage(21);
            GameCanvas.buttonImage2 = App.loadImage(22);
            GameCanvas.imageOverlay = App.loadImage(23);
            App.endLoad();
            GameCanvas.setSelectionBoth(((short)5), ((short)76), ((short)5), ((short)156));
            GameCanvas.menuPanel = Bitmap.create();
            GameCanvas.footerText = Bitmap.create();
            int[] menu = GameCanvas.menuState;
            int[] menuAlias = GameCanvas.menuState;
            // Entries 1 to 3 all receive the same colour. The three names all refer to the
            // menuState array.
            GameCanvas.menuState[1] = -4737097;
            menuAlias[2] = -4737097;
            menu[3] = -4737097;
            // Entries 6 to 8 take the three palette colours that follow paletteOffset.
            GameCanvas.menuState[6] = World.palette[GameCanvas.paletteOffset + 1];
            GameCanvas.menuState[7] = World.palette[GameCanvas.paletteOffset + 2];
            GameCanvas.menuState[8] = World.palette[GameCanvas.paletteOffset + 3];
            GameCanvas.menuState[4] = 3;
            // Selection starts one step on from the first entry, once the colours are set.
            GameCanvas.moveSelection(1);
            GameCanvas.dialogOpen = false;
            GameCanvas.bonusAllowed = false;
            GameCanvas.updateCocktail();
        }
    }

    public static final void setTileSize(int tileSize) {
        GameCanvas.hoverIndex = tileSize;
        // Ceiling division, so tileSize must be positive or this throws ArithmeticException. A
        // tile size of 10 gives moveSpeed (64 + 9) / 10 = 7 and angleSpeed (256 + 9) / 10 = 26.
        GameCanvas.moveSpeed = (64 + GameCanvas.hoverIndex - 1) / GameCanvas.hoverIndex;
        GameCanvas.angleSpeed = (256 + GameCanvas.hoverIndex - 1) / GameCanvas.hoverIndex;
    }
}
