import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static int frameMode = 1;
	public static byte[]		bobTable					= null; 
	public static byte[]		dataBuffer						= null;
	public static int			frameCounter;
	public static boolean		paused = false;
	private static int			iconX;
	private static int			iconY;
	private static int			cursorPos;         /** Number of filled entries in cursorStops.*/
	private static int			cursorMax;
	private static int[]		cursorStops = new int[4];/** Text offsets where each page starts.*/
	public static Image		iconImage;
	public static Image		backImage;
	public static Image		bgImage;
    public static boolean		dirty;
    public static int centerX;
	public static int centerY;
    public static int cameraX2;
    public static int                  cameraY2;
    public static int                  cameraZ;
    public static int                  cameraAngle;
    public static int                  cameraPitch;
    public static int                  focusX;
    public static int                  focusY;
    public static int                  focusZ;
    public static int					cameraHeading;
    public static int                  cameraHeadingNext;
    public static int					cameraMode = 0;
    public static int                  frameIndex = 0;
    public static int                  cursorX;
    public static int                  cursorY;
    public static int                  cameraSin;                  /** Sine of camera heading.*/
    public static int                  cameraCos;                /** Cosine of camera heading.*/
    public static int					dirX;
    public static int					dirY;
    public static int					ammo;
    public static int					hits;
    public static int                  gridTop;
    public static int					hoverIndex;
    public static boolean				actionLocked;
    public static int					gameMode;
    public static int					curRank;
    public static short				flashStyle;
    public static int					prevRank;
    public static int					dialogTimer;
    public static int					dialogIndex;
    private static int					inputFlags;
    public static boolean				fullScreen;
    public static Bitmap				currentScreen;
    public static Level2				activeDialog;
    private static int					ballX;
    public static int					levelType;
    private static int					animPhase2;
    public static boolean				inputLocked2;
    public static Layout			activeEvent = null;
    private static boolean				inputLocked;
    private static final int[]			colorBuf				= new int[4];					/** buffer for input keys code */
    public static int                  highScore;                   /** Position in the buffer for input keys code */
    public static int[]                menuState               = new int[9];
    public static final int[]			bounds					    = new int[4];
    public static final int[]			menuBounds		= new int[4];
	public static final int[]			_bounds		            = new int[4];			
	public static final int[]			fadeBounds				= new int[4]; 
	public static int                  bottomBarY;
    public static int                  lastClick;
    private static Thread gameThread;
    private static int					hintTimer		= 0;		
    
    private static boolean				dialogOpen;
    private static boolean				bonusAllowed;
    public static boolean autoMoving = false;
    public static int animPhase = 0;

    public Hud hud;
    public static boolean needsRedraw = false;
    /** Step per heading octant, x then y. */
    public static byte[] colorTable = {
        64, 0,
        64, -64,
        0, -64,
        -64, -64, 
        -64, 0, 
        -64, 64, 
        0, 64, 
        64, 64
    };
    public static int lastAction;
    
    /**
	 * Picks the actor in front of the viewer, shows the matching prompt and updates the popup.<br>
	 * Runs only while needsRedraw is set.
	 	 */
	public static final void processTurn() {
		if (!needsRedraw) {
			return;
		}
		int cx = focusX;
		int cy = focusY;
		int h = focusZ;
		int cc = 0;
		int reach = 28;
        // viewMatrix entries are 14-bit fixed point. The far end of the ray sits 28 units ahead
        // and the near end 6 units behind, where the >> 8 on 6 times the entry equals 384 units >>
        // 14.
        int l2 = h + (-reach * BlitBuffers.viewMatrix[10] >> 14);
        int m2 = h + (6 * -BlitBuffers.viewMatrix[10] >> 8);        
        // When heights are ignored, both ray heights are set to -1.
        if(Map.ignoreHeight){
            m2 = -1;l2=-1;
        }
		World.rayCast(cx + (-reach * BlitBuffers.viewMatrix[2] >> 14), cy + (-reach * BlitBuffers.viewMatrix[6] >> 14), l2, cx + (6 * -BlitBuffers.viewMatrix[2] >> 8), cy + (6 * -BlitBuffers.viewMatrix[6] >> 8), m2, null, 21741, 2);
		
        Actor a2;
        // The first hit is kept only if it is of kind 6, 10, 11, 12 or 14. The later hits may then
        // replace it with something more specific behind it.
        if ((a2 = World.hitActor) != null && (a2.type.kind == 6 || a2.type.kind == 11 || a2.type.kind == 12 || a2.type.kind == 10 || a2.type.kind == 14)) {
           
        	for (int i = 0; i < World.hitCount; ++i) {
                Actor a3 = World.hitActors[i];
                
                short wx = a3.typeId;

                if (a3.type.kind == 2) {
                    if (a2.type.kind != 12) {
                        a2 = a3;
                    }
                    break;
                }
                if (a3.type.kind == 5 || a3.type.kind == 4 || a3.type.kind == 0 || (a3.type.kind == 12 && (Map.typeFlags[wx] & 2) != 0)) {
                    break;
                }
                if (a3.type.kind == 7) {
                    if (a2.type.kind == 12) {
                        a2 = a3;
                    }
                    break;
                }
                if (a3.type.kind == 14) 
    	                {
                	 if (a2.type.subKind != 6) {

	                	a2 = a3;
	                	break;
	                }
    	                } 
                else if (a3.type.kind == 10 && 
                    		(a3.type.subKind == 1 || a3.type.subKind == 2 || a3.type.subKind == 3 || a3.type.subKind == 5 || a3.type.subKind == 10) 
                    && a2 != null && a2.type.kind != 6) {
                    a2 = a3;
                    break;
                }
            }
        }
            
            
				Level.focusActor = a2;
		
		
		if (Level.focusActor != null) {
        	 	int i = (a2 = Level.focusActor).distanceTo(cameraX2, cameraY2);
            boolean flagged = a2.type.kind == 2 && (a2.state.flags & 2048) != 0;
            // Any focused actor other than kind 2 is dropped when it lies beyond the farthest
            // popup distance.
            if (a2.type.kind != 2 && i > Popup.distances[2]) {
                Level.focusActor = null;
            }
            else if (a2.type.kind != 3 && !flagged || i > Popup.distances[0]) {
                if (a2.type.kind == 14 && a2.type.id == 203 && i <= Popup.distances[1]) {
                    Level.showPrompt((short)12, false);
                }
                else if (i <= Popup.distances[0]) {
                    if (a2.type.kind == 10) {
                        if (a2.type.subKind == 1) {
                            Level.showPrompt((short)2, false);
                        }
                        else if (a2.type.subKind == 5) {
                            Level.showPrompt((short)3, false);
                        }
                        else if (a2.type.subKind == 2) {
                            Level.showPrompt((short)10, false);
                        }
                        else if (a2.type.subKind == 10) {
                            Level.showPrompt((short)11, false);
                        }
                        else if (a2.type.subKind != 3) {
                            Level.showPrompt((short)7, false);
                        }
                    }
                    else if (a2.type.kind == 7) {
                        if (a2.type.id == 147) {
                            Level.showPrompt((short)4, false);
                        }
                    }
                    else if (a2.type.kind == 5) {
                        if (a2.type.subKind == 1) {
                            Level.showPrompt((short)1, false);
                        }
                        // Prompt 8 always follows, so for subKind 1 it replaces prompt 1 right
                        // away.
                        Level.showPrompt((short)8, false);
                    }
                    else if (a2.type.kind == 6 && a2.type.subKind == 4) {
                        Level.showPrompt((short)5, false);
                    }
                }
            }
            else {
                Level.showPrompt((short)0, false);
            }
        }
		
		
		a2 = World.hitActor;
		// Mask 0x102d selects kinds 0, 2, 3, 5 and 12. A first hit outside these is replaced by
		// the first later hit inside them.
		if (a2 != null && ((1 << a2.type.kind & 0x102d) == 0)) {
    		for(int i = 1; i < World.hitCount; i++) {
    			Actor a3 = World.hitActors[i];
                
    			if ((1 << a3.type.kind & 0x102d) != 0) {
                    a2 = a3;
                    break;
                }
    		}
    	}
		
		if (a2 != null) {
    		
	                    	 int i = a2.distanceTo(cameraX2, cameraY2);
	                    	 boolean flagged = a2.type.kind == 2 && ((a2.state.flags & 2048) != 0);

                    	if (i <= Popup.distances[0] && a2.type.kind == 0 && Popup.visible) {
                    		Popup.setVisible(true);
                    	}
                    	else if ((gameMode != 3 && gameMode != 8) || 
                                 ((1L << Level.selection.kind & 0x800fL) != 0L && i > Popup.distances[0])) {
                            if (gameMode == 8) {
                                Popup.setVisible(true);
                            }
                            else {
                                Popup.setVisible(false);
                            }
                        }
                    	else {
                            if (a2.type.kind != 3 && !flagged) {
                                if (Popup.visible) {
                                    Popup.setVisible(false);
                                }
                            }
                            else {
                            	Popup.setVisible(true);
                            }
                            
                        }
    		} else {
	            Popup.setVisible(false);

	        }
		
		// The flag is cleared only at the end, so an early return above would make the work repeat
		// on the next call.
		needsRedraw = false;
	}
	
	/**
	 * Runs the pending event once the heading is reached, marks the viewer's tile,
	 * raises the viewer while gridTop counts down and otherwise advances the world in modes 3 and 6.
	 	 */
	private static final void updateMovement() {
       // The pending event waits until the camera angle has finished turning to the target
       // heading.
       if(activeEvent != null && cameraAngle == cameraHeading){
           activeEvent.execute();
           activeEvent = null;
       }
       // Both flag sets are applied at the viewer's tile, where >> 6 converts a position to a
       // 64-unit tile.
       World.setTileFlags(focusX >> 6, focusY >> 6, encodeDirection(8), true);
       World.setTileFlags(focusX >> 6, focusY >> 6, World.moveFlags[1], true);
       World.placeViewer(focusX, focusY, true);
       
    	// While gridTop counts down, the viewer rises 12 units per frame. At zero it snaps to 36
    	// above the ground.
    	if (gridTop > 0) {
			--gridTop;
			focusZ += 12;
			if (gridTop == 0) {
				focusZ = 36 + Map.heightAt(focusX, focusY);
			}
		} else if(activeEvent == null && gameMode == 3) {
			if(World.pendingActions == 0){
                // Inside this branch gameMode is always 3, so this check always passes.
                if (gameMode != 6) {
					 needsRedraw = true;
				}
                revealAroundPlayer();
				World.step();
			}
           
        }
        else if(gameMode == 6){
		            revealAroundPlayer();
		            World.step();
		            // A nonzero failState after the step switches to screen 3 and skips finishing
		            // the turn.
		            if (World.failState != 0) {
		                setScreen(3);
		                return;
		            }
		            World.finishTurn(true);
		            World.select(-1);
		        }
        }
	
	/**
	 * Returns 4096, 16384 or 8192 depending on which group the bit @c n falls into.
	 * @param n The bit index
	 * @return The size for that bit.
	 	 */
    public static final int sizeForFlags(final long n) {
        final long n2;
        if (((n2=  (1L << (int)n)) & 0x800fL) != 0x0L) {
            return 4096;
        }
        if ((n2 & 0x1000L) != 0x0L) {
            return 16384;
        }
        return 8192;
    }
    
    /**
	 * Returns the move flags for code 8 or 4, combined with the bit of the current heading octant.<br>
	 * Code 4 uses the heading turned by half a circle. Other codes give 0.
	 * @param n The move code
	 * @return The flags.
	 	 */
    public static final int encodeDirection(final int n) {
        final int n2;
        int n3= (n2 = cameraHeading);
       
        if (n == 4) {
            // Adding 512 is half of the 1024-step circle, so code 4 takes the octant that faces
            // the heading's opposite side.
            n3 = n2 + 512;
        }
        final int n4;
        if (n == 8 || n == 4) {
            // The heading is masked to one of 1024 steps and divided by 128, which gives an octant
            // from 0 to 7, so the bit lands in positions 4 to 11. For example, heading 300 gives
            // octant 2, and code 8 returns (1 << 6) | 8 = 72.
            n4 = (1 << ((n3 & 1023) >> 7) + 4 | n);
        }
        else {
            n4 = 0;
        }
        return n4;
    }
    
    /**
	 * Casts a ray along the heading and sets the pitch target and its step count
	 * from the height of what lies ahead.<br>
	 * @param b When true, the target is only changed if the ray hits a kind 2 actor.
	 	 */
    public static final void updateCameraSpeed(final boolean b) {
        boolean b2 = false;
        boolean b3 = false;
        // Each octant owns two entries in colorTable, x then y, so the index is the octant times
        // two. Heading 640 gives octant 5, which reads entries 10 and 11, the pair -64, 64.
        final int n = ((cameraHeading & 1023) >> 7 << 1);
        final int n2 = ((cameraHeading & 1023) >> 7 << 1) + 1;
        // colorTable steps are 64 units long, so multiplying by 384 and shifting right by 6 gives
        // a probe 384 units ahead. The 64 step is also the tile size used by the >> 6 conversions.
        final int n3 = focusX + (colorTable[n] * 384 >> 6);
        final int n4 = focusY + (colorTable[n2] * 384 >> 6);
        World.rayCastFlat(focusX, focusY, n3, n4, null, 4133, 2);
        final Actor hit = World.hitActor;
        // hitFractions holds a 14-bit fraction of the ray, so this turns it back into a distance
        // in units along the 384 unit probe.
        int n5 = 384 * World.hitFractions[0] >> 14;
        int n6;
        int n7;
        // An obstacle of kind 0 or 12 within 36 units keeps the target at the current height.
        if (hit != null && (hit.type.kind == 0 || hit.type.kind == 12) && n5 <= 36) {
            n6 = focusZ;
            n7 = (b ? 0 : 1);
        }
        else if (hit != null && hit.type.kind == 2) {
            final int[] pos;
            n6 = 36 + Map.heightAt((pos = hit.position())[0], pos[1]);
            n7 = 1;
        }
        else {
            // When nothing usable is hit, the slope is taken one tile ahead over a distance of 64.
            n5 = 64;
            n6 = 36 + Map.heightAt(focusX + colorTable[n], focusY +  colorTable[n2]);
            n7 = (b ? 0 : 1);
        }
        if (n7 == 0) {
            return;
        }
        // This guards the division when the hit lies at the ray's start.
        if (n5 == 0) {
        	cameraHeadingNext = 0;
        }
        else {
			// The height difference is scaled by 128 before it is divided by distance, which gives
			// a fixed-point slope. That slope is then clamped to the range -64 to 64.
			cameraHeadingNext = (n6 - focusZ << 7) / n5;
        }
		if (cameraHeadingNext < -64) {
			cameraHeadingNext = -64;
        }
        else if (cameraHeadingNext > 64) {
			cameraHeadingNext = 64;
        }
		// This is the number of steps hoverIndex needs to bring the pitch to the target.
		// hoverIndex must not be zero, or this throws ArithmeticException.
		frameIndex = Math.abs((cameraHeadingNext - cameraPitch) / hoverIndex);
    }
    
    /**
	 * Refreshes the sine, cosine and direction steps from cameraHeading.<br>
	 * Runs the pending event when the viewer stands on its target and marks the viewer's tile.
	 	 */
    public static final void refreshCameraTrig(boolean updateCollision) {
        cameraSin= Map.sinTable[cameraHeading & 0x3FF];
        // Adding 256, a quarter of the 1024-step circle, reads the cosine from the same sine
        // table. The & 0x3FF wraps the index, so headings past 1023 and negative headings still
        // index in range.
        cameraCos= Map.sinTable[cameraHeading + 256 & 0x3FF];
        
        int i2 = (cameraHeading & 0x3FF) >> 7 << 1;
       
        dirX= colorTable[i2++];
        dirY= colorTable[i2];
        
        // Turning the heading back a quarter circle gives the sideways step, which is stored in
        // ammo and hits.
        i2 = cameraHeading - 256 & 1023;
        ammo = colorTable[i2 >> 7 << 1];
        hits = colorTable[(i2 >> 7 << 1) + 1];
        
        if (updateCollision && PageHistory.stackDepth > 0 && (PageHistory.pageFlags[0] & 0x2) != 0x0) {
            PageHistory.stackTimestamp = 0;
        }
        
        // The event is cleared before it is executed, so an event that sets a new activeEvent
        // keeps it instead of having it wiped afterwards.
        if(GameCanvas.activeEvent != null && cameraX2 == focusX && cameraY2 == focusY) {
        	Layout event = activeEvent;
            activeEvent = null;
            event.execute();
        }
        
        // Mode 5 redraws without marking the viewer's tile.
        if(gameMode == 5) {
        	   needsRedraw = true;
        	   return;
        	
        }
        
        int direction = encodeDirection(8);
        World.setTileFlags(focusX >> 6, focusY >> 6, direction, true);
        needsRedraw = true;
    }
    
    /**
	 * Converts a key code to an action code: digit keys through dataBuffer, '*', '#',
	 * game actions and the soft keys -6, -7 and -8.
	 * @param code The original keypad key code
 	 * @return	The action code, 0 when nothing matches.
 	 	 */
    public static final int keyToAction(int code) {
        int gameAction = 0;
        // This result is discarded, so negative soft key codes reach the switch unchanged.
        Math.abs(code);
        switch (code) {
            case 48: 
            case 49: 
            case 50: 
            case 51: 
            case 52: 
            case 53: 
            case 54: 
            case 55: 
            case 56: 
            case 57: { 
                // dataBuffer must hold at least ten entries, one for each digit key from '0' to
                // '9'.
                return GameCanvas.dataBuffer[code - 48];
            }
            case 42: {  
                return 11;
            }
            case 35: { 
                return 7;
            }             
            case Canvas.LEFT: {
                return 3;
            }
            case Canvas.RIGHT: {
                return 4;
            }
            case Canvas.UP: {
                return 1;
            }
            case Canvas.DOWN: {
                return 2;
            }
            case Canvas.FIRE: {
                return 6;
            }
            default: {
                // Some devices throw on codes that have no game action. The exception is ignored,
                // which leaves gameAction at 0.
                try {
                    gameAction = ((Canvas) App.canvas).getGameAction(code);
                }
                catch (IllegalArgumentException ex) {}
                switch (gameAction) {
                    case Canvas.LEFT: {
                        return 3;
                    }
                    case Canvas.RIGHT: {
                        return 4;
                    }
                    case Canvas.UP: {
                        return 1;
                    }
                    case Canvas.DOWN: {
                        return 2;
                    }
                    case Canvas.FIRE: {
                        return 6;
                    }
                    default: {
                        if (code == -6) {
                            return 5;
                        }
                        if (code == -7) {
                            return 7;
                        }
                        if (code == -8) {
                            return 15;
                        }
                        return 0;
                    }
                }
            }
        }
    }
    
    /**
	 * Moves the viewer to the given position when the way there is free.<br><br>
	 * @param x Next horizontal position
	 * @param y Next vertical position
	 * @param attack Not used.
	 	 */
    public final static void moveToTile(int x, int y, boolean attack) {    	    
    	// In full screen mode the focus moves straight to the target without any collision checks.
    	if(fullScreen) {
    		focusX=x;
    		focusY=y;
    		return;
    	}
        if (autoMoving && animPhase != 0) {
            return;
        }
        int sound = Level.muted ? 0 : 13501; 
        
        World.traceMove(cameraX2, cameraY2, x, y);
    	
        // dirty is cleared before setTileFlags, so a set dirty afterwards means that call blocked
        // the move.
        dirty = false;
        
        World.setTileFlags(cameraX2 >> 6, cameraY2 >> 6, World.moveFlags[0], true);
        
        if (!dirty) {
            World.rayCastFlat(cameraX2, cameraY2, x, y, Level.playerActor(), sound, 16);
            if(World.hitActor == null) { 	// nothing in the way
            
            	if(PageHistory.stackDepth > 0 && (PageHistory.pageFlags[0] & 0x2) != 0x0) {
            		PageHistory.stackTimestamp = 0;
            	}
            	actionLocked = false;
                focusX = x;
                focusY = y;
                focusZ = 36 + Map.heightAt(focusX, focusY);
                // This is a ceiling division, so the number of steps covers the whole height
                // change at hoverIndex per step.
                cameraMode = (Math.abs(focusZ - cameraZ) + hoverIndex - 1) / hoverIndex;
                cursorX = cameraX2;
                cursorY = cameraY2;
                updateCameraSpeed(false);
                Level.onMoved();
            
                return;
            }
            if (gridTop == 0 && gameMode == 6) {
                World.step();
                return;
            }
            
        }	
        else if(gridTop != 0) {
        	gridTop = 0;
        }
    }
	
	/**
	 * Process stylus press events.<br>
	 * @param x The horizontal input position
	 * @param y The vertical input position
	 	 */
	public final void pointerPressed(final int x, final int y) {
        int n2;
        if (gameMode == 9) {
            n2 = 1;
            // In mode 9 the lower left 80 by 40 corner picks 0, the lower right picks 1 and the
            // upper right picks 2. Tapping the entry already picked confirms it.
            if (x < 80 && y > bounds[3] - 40) {
                n2 = 0;
            }
            if (x > bounds[2] - 80 && y > bounds[3] - 40)
                n2 = 1;
            if (x > bounds[2] - 80 && y < 40)
                n2 = 2;
            if (n2 == menuState[0]) {
                this.keyPressed(-5);
            }
            else {
                menuState[0] = n2;
            }
            return;
        }
        
        if(y > bottomBarY) {
        	if(x < (bounds[2] - 32)/2){
        		keyPressed(-6);
        	}
        	
        	if(x > (bounds[2] + 32)/2){
        		keyPressed(-7);
        	}
        	
        	if ((gameMode == 3 || gameMode == 6)
        			&& (x > (bounds[2] - 32)/2 && x < (bounds[2] + 32)/2 )) {
        		keyPressed(57);
            }	
        	return;
        }	
        
        switch (gameMode) {
            case 1: {
            	Dialog.selectTime = Dialog.time;
                
                if(animating && x > menuX) {
                	if(y > menuY && y < menuY + 20 ) {
                		keyPressed(-1);
                	}
                	
                	if(y > menuY + clickCount - 20 && y < menuY + clickCount) {
                		keyPressed(-2);
                	}
                	return;
                }
               

                // This changes Dialog.listTop itself on every tap, not just a local copy.
                Dialog.listTop -= 8;
                int i = (y - Dialog.listTop) / Dialog.rowHeight + Dialog.firstRow;
                if (i >= Dialog.itemCount) {
                    i = Dialog.itemCount - 1;
                }
                if (i < 0) {
                    i = 0;
                }
                boolean b2 = false;
                while (!b2) {
                    // The search skips hidden items and flagged ones. It does not stop at
                    // itemCount, so it relies on there being a later selectable item.
                    if (Dialog.items[i].group == Dialog.hiddenGroup || (Dialog.items[i].flags & 0x8001) != 0x0) {
                        ++i;
                    }
                    else {
                        b2 = true;
                    }
                }
                if (Dialog.selected == i) {
                    keyPressed(-5);
                }
                else {
                    Dialog.selected = i;
                }
                return;
            }
            case 2: 
            case 21: {
                keyPressed(-5);
                return;
            }    
            case 3:  {
	            	if(x < 40 && y > 60 && y < bottomBarY - 80) { 
	            		keyPressed(-3);
	                }
	                
	            	if(x > bounds[2] - 40 && y > 60 && y < bottomBarY - 80) { 
	                    keyPressed(-4);
	                }
	            	
	            	if(x > 40 && x < bounds[2] - 40 && y > 20 && y < 60) { 
	                    keyPressed(-1);
	                }
	            	
	            	if(x > 40 && x < bounds[2] - 40 && y > bottomBarY - 80 && y < bottomBarY - 40) { 
	                    keyPressed(-2);
	                }
	            	
	            	if(y > bottomBarY - 40) {
	            		if(x < PageHistory.midX && !autoMoving){
	            			Dialog.pushMenu(28,0);
	                		Dialog.pushMenu(70,0);
	                		Dialog.openMenu(73);
	                	}
	            		
	            		if(x > PageHistory.midX && x < PageHistory.leftEdge  && !autoMoving){
	            			Dialog.pushMenu(28,0);
	                		Dialog.openMenu(70);
	                	}
	            		
	            		if(x > PageHistory.leftEdge && x < PageHistory.rightEdge) {
	                		keyPressed(-5);
	                	}
	            		
	            		if(x > PageHistory.rightEdge &&  x < (PageHistory.rightEdge + (menuBounds[2] - PageHistory.rightEdge)/2) ) {
	                		keyPressed(42);
	                	}
	            		
	            		if(x > PageHistory.rightEdge + (menuBounds[2] - PageHistory.rightEdge)/2) {
	                		keyPressed(55);
	                	}
	            		
	        		
	            	}	
	            	
	               break;
	            
	            	}    
                
	            case 6: {
	            	if(x < 40 && y > 60 && y < bottomBarY - 80) { 
	            		keyPressed(-3);
	                }
	                
	            	if(x > bounds[2] - 40 && y > 60 && y < bottomBarY - 80) { 
	                    keyPressed(-4);
	                }
	            	
	            	if(x > 40 && x < bounds[2] - 40 && y < 60) { 
	                    keyPressed(-1);
	                }
	            	
	            	if(x > 40 && x < bounds[2] - 40 && y > bottomBarY - 80) { 
	                    keyPressed(-2);
	                }
	            	
	            	
	               break;
	            
	            	}    
	                    
            case 8: {
                if (animating && x > menuX - 20) {
                    if (y > menuY - 20 && y < menuY + 10) {
                        keyPressed(-3);
                    }
                    if (y > menuY + clickCount - 10 && y < menuY + clickCount + 10) {
                        keyPressed(-4);
                    }
                    return;
                }
                switch (levelType) {
                    case 0:
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                    case 8:
                    case 9: {
                        if ((animPhase2 & 0x2) == 0x0 && (animPhase2 & 0x1) == 0x0) {
                            keyPressed(-5);
                            break;
                        }
                        break;
                    }
                }
                // Three buttons share the bar. The width left after three lastAction gaps is split
                // into quarter and half boundaries.
                final int n3 = menuBounds[2] - lastAction * 3;
                final int n4 = menuBounds[3] - 40 - 17 - 10;
                if ((animPhase2 & 0x2) != 0x0 && x > 0 && y > n4 && y < menuBounds[3] - 40) {
                    int n7 = 0;
                    int n8;
                    if (x < lastAction + n3 / 4) {
                        n8 = 0;
                    }
                    else if (x < 2 * lastAction + n3 / 2) {
                        n8 = 1;
                    }
                    else {
                        n8 = 2;
                    }
                    if (n8 == World.menuValues[4]) {
                        keyPressed(-5);
                    }
                    else {
                        World.menuValues[4] = (short)n8;
                    }
                }
                if ((animPhase2 & 0x1) == 0x0 && (animPhase2 & 0x4) == 0x0) {
                    break;
                }
                final int n9 = menuBounds[3] - ballX * 12 + 6 - 1 + 2 + 12 * (ballX - 1);
                if (y > n9 - 40 && y < n9 + 12 + 10) {
                    n2 = ((x < menuBounds[2] / 2) ? 0 : 1);
                    if (World.menuValues[4] == n2) {
                        keyPressed(-5);
                    }
                    else {
                        World.menuValues[4] = (short)n2;
                    }
                }
                return;
            }
            case 15: {
                if (inputLocked) {
                    keyPressed(-5);
                    break;
                }
                break;
            }
            case 20: {
                if (bonusAllowed || dialogOpen) {
                    keyPressed(-5);
                    return;
                }
                if (menuState[0] > 2) {
                    keyPressed(-5);
                    return;
                }
                if (x > carry) {
                    // Columns are 38 pixels wide starting at carry and are capped at column 2.
                    // That makes the n10 != 3 test below always true.
                    int n10 = (x - carry) / 38;
                    if (n10 > 2) {
                        n10 = 2;
                    }
                    if (menuState[4] == n10) {
                        keyPressed(-5);
                    }
                    else if (n10 != 3 && menuState[6 + n10] != 0) {
                        menuState[4] = n10;
                    }
                    return;
                }
                break;
            }
            case 12: {
                TouchMenu.onPointer(x, y);
                
                return;
            }
            case 22:
            	hud.onPointer(x, y);
                return;
            default:
            	break;
           
        }
    }
    
    public static int dragStartX = -1, dragStartY2 = -1;
    public static int menuX = 0, menuY = 0, clickCount = 0;
    public static int dirCode = 0, dirFlags = 0;
    public static boolean animating = false;
    /**
	 * Process stylus drag event.<br><br>
	 * @param x The horizontal input position where stylus is dragged to.
	 * @param y The vertical input position where stylus is dragged to.
	 * @see GameCanvas#pointerPressed	 
	 	 */
    public final void pointerDragged(final int x, final int y) {
        switch (gameMode) {
            case 1: {
               if (!alive) {
                	alive = true;
                    dragStartX = x;
                    dragStartY2 = y;
                }
               
                 break;
            }
            case 3:
            case 6:
            {
                if (!alive) {
                    alive = true;
                    dragStartX = x;
                    dragStartY2 = y;
                }
                
                 break;
            }
        }
    }
    
    public static int carry;
    public static boolean alive = false;
    /**
	 * Process stylus drag event. Stylus considered as released from screen.<br><br>
	 * @param n The horizontal input position where stylus is released at.
	 * @param n2 The vertical input position where stylus is released at.
	 * @see GameCanvas#pointerPressed	 
	 	 */
    public final void pointerReleased(final int n, final int n2) {
        switch (gameMode) {
            case 1: {
            	if (animating && alive) {
                    alive = false;
                    // The drag must start inside the scroll strip. The scroll then moves one page
                    // count of steps up or down, by the drag's direction only.
                    if (dragStartX > 0 && dragStartY2 > 0 && dragStartX > menuX - 20 && dragStartY2 > dirFlags && dragStartY2 < dirFlags + dirCode) {
                        final int n3 = ((n2 - dragStartY2 < 0) ? -1 : 1) * ((Dialog.itemCount + Dialog.pageSize - 1) / Dialog.pageSize);
                        for (int i = 0; i < Math.abs(n3); ++i) {
                            Dialog.scroll((n3 < 0) ? -1 : 1);
                        }
                    }
                }
                break;
            }
            case 3:
            case 6:
            {
            	
            	 if (alive) {
                     alive = false;
                     // A horizontal swipe of more than 10 pixels becomes key '1' to the left or
                     // key '3' to the right.
                     if (dragStartX > 0 && n - dragStartX < -10) {
                     	keyPressed(49);
                     	dragStartX = -1;
                     	return;
                     }
                     else if (dragStartX > 0 && n - dragStartX > 10) {
                     	keyPressed(51);
                     	dragStartX = -1;
                     	return;
                     }
                 }
                 break;
            }
        }
    }
    
    /**
	 * Process keypad input.<br><br>
	 * @param n The original keypad key code
	 * @see GameCanvas#keyToAction	 
	 	 */
    public final void keyPressed(final int n) {
        synchronized (this) {
        	if(gameMode == 22) {
        		hud.onKey(n);
        	}
           
            // The buffer holds at most four pending key codes, and any further presses are dropped
            // until it is drained. highScore is the write position.
            if (highScore == 4) {
                return;
            }
            colorBuf[highScore++] = n; 
            hintTimer = App.ticks();
        }
    }
    
    /**
	 * Stores the dialog index, sets the cursor and opens screen 7.<br><br>
	 * @param n The dialog index to use.
	 	 */
    public static final void enterStage(final int n, final short x, final short y) {
        dialogIndex = n;
        World.halt();
        setCursor(x, y);
        setScreen(7);
    }
    /**
	 * Stores the input flags, sets the cursor and opens screen 16.<br><br>
	 * @param n The input flags to use.
	 	 */
    public static final void showDialog(final int n, final short x, final short y) {
        inputFlags = n;
        setCursor(x, y);
        setScreen(16);
    }
    
    /**
	 * Stores the new rank and opens the matching screen.<br>
	 * When @c b is false, World.levelFlag is 0 and the previous rank is in [1..10], input dialog 43 opens instead.<br><br>
	 * @param n The new rank.
	 	 */
    public static final void showLevelResult(final int n, final boolean b) {
        prevRank = curRank;
        curRank = n;
        Display.reset();
        // The rank result screen is shown unless the dialog branch applies. curRank must be at
        // least 1 to index rankTexts.
        if (b || World.levelFlag != 0 || prevRank < 1 || prevRank > 10) {
            if (dialogIndex == 3) {
                setCursor((short)1, (short)169);
                setScreen(7);
                return;
            }
            setCursor((short)5, World.rankTexts[curRank - 1]);
            setScreen(21);
        }
        else {
            showDialog(43, (short)5, (short)188);
        }
    }
    
    private final static void initLevelMenu() {
        GameCanvas.cursorPos = 0;
        GameCanvas.cursorMax = 0;
        final Bitmap text = Bitmap.create();
        Bitmap.open(3);
        Bitmap.read((short)3, (short)14, text);
        Bitmap.close(3);
        final int n7 = GameCanvas.bounds[2] - 20;
        final int n8 = GameCanvas.bounds[3] - 40;
        // Each page holds as many lines as 16-pixel rows fit in the height, which is the screen
        // minus 40. Text wraps at about 7 pixels per character.
        final int n6 = n8 / 16;
        text.wrap(n7 / 7);
        // The first page starts at offset 0.
        GameCanvas.cursorStops[GameCanvas.cursorMax++] = 0;
        int n11 = 0;
        int n10 = 0;
        // a new page starts after every n6 '|' separators
        while ((n10 = text.indexOf('|', n10)) != -1) {
            n10++;
            n11++;
            if (n11 % n6 == 0) {
                GameCanvas.cursorStops[GameCanvas.cursorMax++] = n10;
            }
        }
       
        // The text length is stored after the last stop, so each page ends where the next begins.
        // cursorStops has room for only four entries in total.
        GameCanvas.cursorStops[GameCanvas.cursorMax] = text.length;
        GameCanvas.iconX = GameCanvas.bounds[0] + 10;
        GameCanvas.iconY = GameCanvas.bounds[1] + 20;
        GameCanvas.currentScreen = text;
    }
    
}
