/*
 * Runs a trap on a 4x4-tile square. The trap starts when the marble enters, drives a ShortQuad it
 * registers in the level's tile list, holds for maxTime, reverses, rests, then rearms. interact
 * sets the running bit 8 in stateFlags and tracks whether the marble is inside. update walks the
 * phases as timer moves from 0 to 2000 and back, and it moves the quad's values and position[2] in
 * step. The constructor claims the LevelLoader.tiles slot at tileCount and then advances the
 * count.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrapBlock extends GameObject {
  private byte stateFlags = 0;
  private boolean playerHit = false;
  public int maxTime = 2000;
  private int timer = 0;
  public int speed = 1;
  private javax.microedition.lcdui.Image image = null;
  private ShortQuad movingPart = null;

  public TrapBlock(World world, final int[] position, int time, int speed, final javax.microedition.lcdui.Image[] images) {
    super( world );
    this.position = new int[4];
    this.position[0] = position[0] << 10;
    this.position[1] = position[1] << 10;
    this.position[2] = TileMap.interpolate( TileMap.getCell( position[0], position[1] ), 512, 512 );
    this.position[3] = this.position[2];

    // A negative time counts by its size and 0 becomes 1000. speed also loses its sign, so a speed
    // of 0 stays 0.
    time = time < 0 ? -time : (time == 0 ? 1000 : time);
    this.maxTime = time;
    this.speed = speed < 0 ? -speed : speed;

    image = (images == null || images[0] == null) ? null : images[0];

    //////////////////////////////////////////////////////////////////////////
    //  Final initialization
    //////////////////////////////////////////////////////////////////////////
    state = 4;
            //  add a new quad to the world's actor list
            LevelLoader.tiles[ LevelLoader.tileCount ] = new ShortQuad();
            movingPart = LevelLoader.tiles[ LevelLoader.tileCount ];

            //  copy the cell under the block into the new quad
            TileMap.copyCell( movingPart, TileMap.getCell( position[ 0 ], position[ 1 ] ) );
            //  mark the block's border cells as owned by this quad
	    int x2;
	    int y2;
            // The loop marks ten of the twelve border cells with this quad's index. These are the
            // left column below its top, the right column above its bottom, and the top and bottom
            // rows of the two middle columns, where the inner loop breaks after one pass. The
            // corners (x, y) and (x+3, y+3) stay unmarked, matching the corners that interact
            // leaves out.
            for( x2 = position[0]; x2 < position[0] + 4; ++x2 ) {
	        for( y2 = position[1]; y2 < position[1] + 4; ++y2 ) {
                if( x2 == position[0] ) {
                    if( y2 > position[1] && y2 < position[1] + 4 ) {
                    	TileMap.cellIndex[ x2 ][ y2 ] = LevelLoader.tileCount;
                    }
                } else if( x2 == position[0] + 3 ) {
                    if( y2 < position[1] + 3 ) {
                    	TileMap.cellIndex[ x2 ][ y2 ] = LevelLoader.tileCount;
                    }
                } else {
                    TileMap.cellIndex[ x2 ][ position[ 1 ] ] = LevelLoader.tileCount;
                    TileMap.cellIndex[ x2 ][ position[ 1 ] + 3 ] = LevelLoader.tileCount;
                    break;
                }
            }
        }
        ++LevelLoader.tileCount;
  }

  public final boolean update( int dt, int time ) {
    //////////////////////////////////////////////////////////////////////////
    //  trap timing and movement
    //////////////////////////////////////////////////////////////////////////
    if( (stateFlags & 8) == 8 ) {

        // Bits of stateFlags: 8 running, 2 holding at timer 2000, 4 running timer backwards, 1
        // resting at timer 0. Resting lasts until timer passes 1000, then everything resets and
        // the trap rearms.
        if( (stateFlags & 1) == 1 ) {
            if( timer <= 1000 ) {
                timer += dt;
                return true;
            } else {
                if( playerHit ) {
                    Main.playSound( Main.collideLoop );
                }
                state = 4;
                stateFlags = 0;
                timer = 0;
                return true;
            }
        }

        if( (stateFlags & 2) == 2 ) {
            // Holding phase: the timer comes in at 2000, so it waits maxTime past that, then starts
            // the way back.
            if( timer <= 2000 + maxTime ) {
                timer += dt;
                return true;
            } else {
                if( playerHit ) {
                    Main.playSound( Main.collideCeramic );
                }
                // Resetting timer to 2000 and setting bit 4 lets this same call fall through and
                // start the way back.
                timer = 2000;
                stateFlags = 4 + 8;
            }
        }

        if( (stateFlags & 4) == 4 ) {
            dt = -dt;
        }

        timer += dt * speed;

        if( timer <= 0 ) {
            dt -= timer;
            timer = 0;
            stateFlags = 1 + 4 + 8;
        }

        // Overshoot is taken off dt so the quad stops where timer is clamped. With speed 1, timer
        // 1950 and dt 100, timer becomes 2050, dt drops to 50, and timer is set to 2000.
        if( timer >= 2000 ) {
            dt -= ( timer - 2000 );
            timer = 2000;
            stateFlags = 2 + 4 + 8;
        }

	int i;
        // Each of the four passes adds dt / 4 to every value, so integer division rounds the step
        // toward zero to a multiple of 4: a dt of 50 moves each value by 48.
        for( i = 0; i < 4; ++i ) {
                movingPart.values[0] += dt / 4;
                movingPart.values[1] += dt / 4;
                movingPart.values[2] += dt / 4;
                movingPart.values[3] += dt / 4;
        }
        // The cage hangs 2000 - timer above its resting height, position[3]: it drops as the walls
        // rise and goes back up as they sink.
        position[2] = position[3] + 2000 - timer;
    }
    return true;
  }

  public final void render( final Graphics g, int x, int y ) {
    g.drawImage( image, x + 10 - 10, y + 15 - 15, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.LEFT );
  }

  public final void interact( final Marble p ) {
    //////////////////////////////////////////////////////////////////////////
    //  the marble inside the block's area, but not in its two opposite
    //  corners, triggers the trap
    //////////////////////////////////////////////////////////////////////////
    if( p.position[0] >= position[0] + 512 && p.position[0] < position[0] + 4096 && p.position[1] >= position[1] + 512 && p.position[1] < position[1] + 4096 ) {
        if( !( p.position[0] < position[0] + 1024 && p.position[1] < position[1] + 1024 || p.position[0] >= position[0] + 3072 && p.position[1] >= position[1] + 3072 ) ) {
            // Only the first entry starts the trap. While bit 8 is set, later calls only refresh
            // playerHit, which update reads to pick its sounds.
            if( (stateFlags & 8) == 0 ) {
                Main.playSound( Main.collideLoop );
                state = 1;
                stateFlags += 8;
            }
            playerHit = true;
        } else {
            playerHit = false;
        }
    } else {
        playerHit = false;
    }
  }

} //  trapblock class
