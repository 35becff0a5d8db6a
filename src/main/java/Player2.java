/*
 * Drives one zone-bound figure, either a wandering player figure or a badguy, on a grid where each
 * cell is 1024 position units. The constructor fixes the zone bounds, the ground height and the
 * chase speeds. update waits while idle, picks a move, steps the animation every 150 ms and shifts
 * the cell either when a move starts or when its animation ends. render draws the current frame
 * from FRAME_SEQUENCES, and interact tests the marble against the figure and reports one of four
 * hit codes through marble.onPlayer2Hit. moveTimer is shared by the idle wait, the frame timer and
 * the 5000 ms hold after a player is touched.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player2 extends GameObject {
    
    //rows 0-5: badguy moves, bomb and chase; rows 6-9: player moves
    private static final int[][] FRAME_SEQUENCES = new int[][] {
        {1, 2, 3, 4, 5, 6, 7},
        {7, 6, 5, 4, 3, 2, 1},
        {8, 9, 10, 11, 12, 13, 14},
        {14, 13, 12, 11, 10, 9, 8},
        {0, 1, 2, 22, 23, 24, 23, 22, 25, 26, 25, 22, 2, 1, 0},
        {0, 15, 16, 17, 18, 18, 18, 18, 18, 19, 20, 21, 0},
        {28, 29, 30, 31, 32},
        {32, 31, 30, 29, 28},
        {37, 36, 35, 34, 33},
        {33, 34, 35, 36, 37}
    };
    
    /**
     * Per-update chase step along x: 100 units for each cell of zone width, so a zone 3 cells wide
     * gives 300.
     */
    public int maxV;
    /**
     * Per-update chase step along y: 100 units for each cell of zone height.
     */
    public int incV;
    /**
     * Ground height sampled at the centre of the zone's first cell; chase flight rises from it,
     * and a finished chase lands back on it.
     */
    public int basePosition;
    /**
     * Zone bounds in position units (cells shifted left by 10); the move and chase checks compare
     * against them strictly.
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    /**
     * Cell of the current position, refreshed at the end of each update; interact compares it with
     * the marble's cell, and a finished chase snaps back to its centre.
     */
    public int tileX;
    public int tileY;
    /**
     * Half-extents of the box in which a grounded badguy kills the marble, just under one cell
     * each way.
     */
    public int hitWidth;
    public int hitHeight;
    /**
     * 0 idle, 1 down, 2 up, 3 left, 4 right, 5 bomb, 6 chase.
     */
    public int moveState;
    /**
     * Move repeated when a large random value comes up; it is -1 after a bomb, a chase or no move,
     * and -1 blocks the repeat.
     */
    private int lastMove;
    private Image[] frames;
    public int frameIndex;
    /**
     * Row of FRAME_SEQUENCES before moveDirOffset is added: 0 right, 1 left, 2 up, 3 down, 4 bomb,
     * 5 chase.
     */
    private int moveDir;
    private int moveTimer;
    /**
     * Index of the idle image: 0 for a badguy, 27 for the player.
     */
    private int frameOffset;
    /**
     * 6 for the player, so its moves use rows 6 to 9; 0 for a badguy.
     */
    private int moveDirOffset;
    private boolean isPlayer;
    /**
     * Set by interact when the marble touches a player figure; it freezes that figure and switches
     * render to its touched image.
     */
    private boolean alert;
    private boolean rnd;
    
    //p_area: zone rect in cells (x, y, width, height)
    public Player2(World layerHandler, int[] p_area, byte mode,
            Image[] p_imgs, byte p_player, boolean p_super) {
        super(layerHandler);
        
        state = 3;
        
        screenPos = new int[3];
        frames = p_imgs;
        tileX = p_area[0];
        tileY = p_area[1];

        // Cell coordinates times 1024; for example, area {2, 5, 3, 2} gives x from 2048 to 5120
        // and y from 5120 to 7168.
        minX = p_area[0] << 10;
        minY = p_area[1] << 10;

        maxX = minX + (p_area[2] << 10);
        maxY = minY + (p_area[3] << 10);

        // Subtraction binds tighter than the shift, so this is zone width in cells times 100; the
        // example above gives maxV 300 and incV 200.
        maxV = (maxX - minX >> 10) * 100;
        incV = (maxY - minY >> 10) * 100;

        // Start at the centre of the first cell (half a cell is 512 units), with the height
        // sampled there.
        position[0] = minX + 512;
        position[1] = minY + 512;
        position[2] = TileMap.interpolate(TileMap.getCell(p_area[0], p_area[1]), 512, 512);
        basePosition = position[2];

        alert = false;
        frameIndex = 0;
        moveDir = 0;
        moveTimer = 0;
        moveState = 0;
        lastMove = 0;
        
        hitHeight = 1012;
        hitWidth = 1012;
        
        if (p_player == 1) {
            //init as player 
            isPlayer = true;
            frameOffset = 27;
            moveDirOffset = 6;
        } else {
            //init as badguy
            isPlayer = false;
            frameOffset = 0;
            moveDirOffset = 0;
        }

        rnd = p_super;
    }
    
    public final boolean update(int delta /*ms*/, int steps) {

        //do state timeout counting
        moveTimer += delta;
        
        //player touched by the marble: stay until the timeout ends
        if (isPlayer && alert) {
            if (moveTimer < 5000) {
                return true;
            } else {
                return false;
            }
        }
        
        //idle: pick a new move after a timeout
        if (moveState == 0 && moveTimer > 750) {
            
            // The player and random-mode objects draw from nextRandom(4), so every command is 0 to
            // 4. Only other badguys can bomb or chase.
            int r = (isPlayer || rnd) ? Main.nextRandom(4) : Main.nextInt();
            
            //repeat the last move for large random values, else take a command from the low bits
            int command = (lastMove != -1 && r > 715827882) ? lastMove : r & 0x0F;

            // A badguy needs a full cell of room past its spot and the player only half a cell,
            // matching their steps of 1024 and 512. Commands 11 to 15, and any failed bound check,
            // fall through to no move.
            if ((command == 4) && ((position[0] + 1024 < maxX)
                    || (isPlayer && (position[0] + 512 < maxX)))) {
                //right
                moveState = 4;
                moveDir = 0;
                lastMove = moveState;
                moveTimer = 0;
            } else if ((command == 3) && ((position[0] - 1024 > minX)
                    || (isPlayer && (position[0] - 512 > minX)))) {
                //left
                moveState = 3;
                moveDir = 1;
                lastMove = moveState;
                // Left, badguy down and player up shift the position now. Right, badguy up and
                // player down shift it in the switch when the animation ends, so each move nets
                // exactly one step.
                position[0] -= (isPlayer ? 512 : 1024);
                moveTimer = 0;
            } else if ((command == 1) && ((position[1] + 1024 < maxY)
                    || (isPlayer && (position[1] + 512 < maxY)))) {
                //down
                moveState = 1;
                moveDir = 3;
                lastMove = moveState;
                moveTimer = 0;
                if (!isPlayer) {
                    position[1] += 1024;
                }
            } else if ((command == 2) && ((position[1] - 1024 > minY)
                    || (isPlayer && (position[1] - 512 > minY)))) {
                //up
                moveState = 2;
                moveDir = 2;
                lastMove = moveState;
                moveTimer = 0;
                if (isPlayer) {
                    position[1] -= 512;
                }
            } else if ((command == 5) && !isPlayer) {
                //bomb
                moveState = 5;
                moveDir = 4;
                lastMove = -1; //map to undefined direction code
                moveTimer = 0;
            } else if (!isPlayer && (command >= 6) && (command <= 10)
                    && ((world.primaryLayer.mode == 2)
                    || (world.primaryLayer.mode == 0))
                    && (world.primaryLayer.position[0] > minX)
                    && (world.primaryLayer.position[0] < maxX)
                    && (world.primaryLayer.position[1] > minY)
                    && (world.primaryLayer.position[1] < maxY)) {
                //badguy chase
                moveState = 6;
                // A chase needs command 6 to 10 (five of sixteen low-bit values), primary layer
                // mode 0 or 2, and the primary marble strictly inside the zone.
                moveDir = 5;

                lastMove = -1; //map to undefined direction code
                state = 1;
                moveTimer = 0;
                
            } else { //do not move
                moveState = 0;
                lastMove = -1; //map to undefined direction code
            }

            // Only command 0 restarts the idle wait; any other refused command leaves moveTimer
            // above 750, so the next update draws again at once.
            if (command == 0) {
                moveTimer = 0;
            }

        }
        
        //chase the primary marble inside the zone
        if (moveState == 6) {
            // Each axis steps toward the marble by maxV or incV, or by the exact gap when it is
            // 512 or less, and only while the marble is inside the zone on that axis. For example,
            // with maxV 300 and a gap of 700, the first step is 300 and the remaining 400 closes
            // in one more.
            if ((world.primaryLayer.position[0] > position[0])
                    && (world.primaryLayer.position[0] < maxX)) {
                //marble is right of the badguy
                position[0] += (world.primaryLayer.position[0] - position[0] > 512)
                        ? maxV : (world.primaryLayer.position[0] - position[0]);

                // An overshoot past the zone edge is pulled back to the centre of the last cell
                // inside the zone.
                if (position[0] > maxX) {
                    position[0] = maxX - 512;
                }
            } else if ((position[0] > world.primaryLayer.position[0])
                    && (world.primaryLayer.position[0] > minX)) {
                //marble is left of the badguy
                position[0] -= (position[0] - world.primaryLayer.position[0] > 512)
                        ? maxV : (position[0] - world.primaryLayer.position[0]);

                if (position[0] < minX) {
                    position[0] = minX + 512;
                }
            }

            if ((world.primaryLayer.position[1] > position[1])
                    && (world.primaryLayer.position[1] < maxY)) {
                //marble is below the badguy
                position[1] += (world.primaryLayer.position[1] - position[1] > 512)
                        ? incV : (world.primaryLayer.position[1] - position[1]);

                if (position[1] > maxY) {
                    position[1] = maxY - 512;
                }
            } else if ((position[1] > world.primaryLayer.position[1])
                    && (world.primaryLayer.position[1] > minY)) {
                //marble is above the badguy
                position[1] -= (position[1] - world.primaryLayer.position[1] > 512)
                        ? incV : (position[1] - world.primaryLayer.position[1]);

                if (position[1] < minY) {
                    position[1] = minY + 512;
                }
            }

            //rise during the first frames, then come back down
            if ((frameIndex < 5)
                    && (position[2] < basePosition + 4096)) {

                // Climb in shrinking steps: 512 below base+2560, 256 below base+3596 and 128 below
                // base+4096, so five updates lift it from the ground to base+2560. On reaching
                // base+4096 while frameIndex is still under 5, the else branch drops it by 128, so
                // it hovers near the top.
                if (position[2] < basePosition + 2560) {
                    position[2] += 512;
                } else {
                    if (position[2] < basePosition + 3596) {
                        position[2] += 256;
                    } else {
                        if (position[2] < basePosition + 4096) {
                            position[2] += 128;
                        }
                    }
                }

            } else { //lose altitude
                // Descent mirrors the climb, but a 512 step can land below ground: base+256 goes
                // to base-256, and the next update snaps it to basePosition.
                if (position[2] > basePosition) {
                    if (position[2] <= basePosition + 2560) {
                        position[2] -= 512;
                    } else {
                        if (position[2] <= basePosition + 3596) {
                            position[2] -= 256;
                        } else {
                            if (position[2] <= basePosition + 4096) {
                                position[2] -= 128;
                            }
                        }
                    }
                } else { //get back on ground
                    position[2] = basePosition;
                }
            }
        }
        
        //adjust the frame for animation
        if ((moveState != 0) && (moveTimer > 150) /*change anim frame ms*/) {
            
            //move to next frame in sequence, or end
            moveTimer = 0;
            // The timer restarts on every frame, so each frame lasts just over 150 ms of summed
            // delta and a 7-frame row spans more than 1050 ms.
            frameIndex++;

            if (frameIndex >= FRAME_SEQUENCES[moveDir + moveDirOffset].length) {
                //it was last frame, end animation
                frameIndex = 0;

                switch (moveState) {
                    case 4: //right
                        position[0] += isPlayer ? 512 : 1024;
                        break;
                    case 1: //down
                        position[1] += isPlayer ? 512 : 0;
                        break;
                    case 2: //up
                        position[1] -= isPlayer ? 0 : 1024;
                        break;
                }
                
                if (moveState == 6) {
                    // A chase ends at the centre of the cell cached by the previous update and
                    // back on the ground, so chase drift never carries into the next move.
                    position[0] = (tileX << 10) + 512;
                    position[1] = (tileY << 10) + 512;
                    position[2] = basePosition;
                }

                // Returns state to the constructor's value, undoing the 1 set when a chase began.
                state = 3;
                moveState = 0;
            }
        }
        
        //update cell cache
        tileX = position[0] >> 10;
        tileY = position[1] >> 10;

        return true;
    }
    
    public final void render(Graphics g, int offX, int offY) {
        // A player's image array must reach index 38; badguy rows use indices only up to 26.
        if (isPlayer && alert) {
            g.drawImage(frames[38], offX + 4, offY + 2, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }

        // Player and badguy sprites are anchored bottom-centre with different offsets, (4, 2) and
        // (0, 6).
        if (isPlayer) {
            g.drawImage((moveState == 0) ? frames[0 + frameOffset]
                    : frames[FRAME_SEQUENCES[moveDir + moveDirOffset][frameIndex]],
                    offX + 4,
                    offY + 2,
                    Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            g.drawImage((moveState == 0) ? frames[0 + frameOffset]
                    : frames[FRAME_SEQUENCES[moveDir + moveDirOffset][frameIndex]],
                    offX + 0,
                    offY + 6,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
    
    public final void interact(Marble marble) {
        // Code 0: a chasing badguy (only badguys chase) in the marble's cell, no more than one
        // cell above its ground height.
        if ((marble.tileX == tileX)
                && (marble.tileY == tileY)
                && (position[2] <= basePosition + 1024)
                && (moveState == 6)) {
            
            marble.onPlayer2Hit(this, 0);
            
        } else {
        
            // Code 3: a grounded badguy with the marble within 1012 units on both axes. This box
            // holds the 512 box below, so a badguy reaches code 1 only while off its base height.
            if (!isPlayer
                    && position[2] == basePosition
                    && marble.position[0] >= position[0] - hitWidth && marble.position[0] <= position[0] + hitWidth
                    && marble.position[1] >= position[1] - hitHeight && marble.position[1] <= position[1] + hitHeight) {
                //kill marble
                marble.onPlayer2Hit(this, 3);
                
            } else if (marble.position[0] < position[0] + 512
                    && marble.position[0] > position[0] - 512
                    && marble.position[1] < position[1] + 512
                    && marble.position[1] > position[1] - 512
                    && !alert) {
                
                // Code 2 for the player, code 1 for a badguy; the half-cell test is strict on
                // every side.
                if (isPlayer) {
                    // alert is set only once, because the !alert check blocks repeats. update
                    // then holds the player for 5000 ms and after that returns false.
                    alert = true;
                    moveTimer = 0;
                    state = 2;
                    marble.onPlayer2Hit(this, 2);
                    
                } else {
                    //badguy encountered marble
                    marble.onPlayer2Hit(this, 1);
                }
                
            }

        }

    }
}
