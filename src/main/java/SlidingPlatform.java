/*
 * Models a platform over a rectangle of tiles that slides tile heights back and forth. position
 * holds x, y and z, then the width and height in tiles. The low two bits of flags pick the axis
 * and direction, bit value 4 means moving back and bit value 8 means a pause. The constructor
 * points every cell of the rectangle at the origin cell's tile entry. update shifts vertex heights
 * of the quads in segments as offset travels between 0 and 2048, and picks the frame from offset.
 * interact sets state 2 while a Marble is on the rectangle and 3 otherwise.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlidingPlatform extends GameObject 
{
  private byte frame = 0;
  private byte flags = 0;
  public  int  step  = 0;
  public int offset  = 0;
  private Image[] frames = null;
  private ShortQuad segments[] = null;
  
  public SlidingPlatform (final World world, final int[] read_in, final byte type_in, final Image[] images_in)
  {
    super (world);
    
    super.position = new int[5];
    super.position[0]      = read_in[0] << 10;
    super.position[1]      = read_in[1] << 10;
    super.position[2]      = TileMap.interpolate (TileMap.getCell (read_in[0], read_in[1]), 512, 512);
    super.position[3]  = read_in[2];
    super.position[4]  = read_in[3];
    
    flags = (byte)(type_in & 3);
    
    // One segment per column along x (types 0/1), per row along y (types 2/3).
    segments = new ShortQuad[(flags & 2) == 0 ? read_in[2] : read_in[3]];
   
    if ((flags & 3) == 0)
     for (int x = read_in[0]; x < read_in[0] + read_in[2]; x++) 
     {
      // Every entry takes the quad of the origin cell, and the inner loop gives each cell of this
      // column the origin cell's tile index.
      segments[offset] = TileMap.getCell (read_in[0], read_in[1]);
    
      for (int y = read_in[1]; y < read_in[1] + read_in[3]; y++)
         TileMap.cellIndex[x][y] = TileMap.cellIndex[read_in[0]][read_in[1]];
      
      offset++;
     }
      
    if ((flags & 3) == 1)
      for (int x = read_in[0] + read_in[2] - 1; x >= read_in[0]; x--) 
      {
        segments[offset] = TileMap.getCell (read_in[0], read_in[1]);
          
        for (int y = read_in[1]; y < read_in[1] + read_in[3]; y++)
          TileMap.cellIndex[x][y] = TileMap.cellIndex[read_in[0]][read_in[1]];
        
        offset++;
      }
   
    if ((flags & 3) == 2)
      for (int y = read_in[1]; y < read_in[1] + read_in[3]; y++) 
      {
        segments[offset] = TileMap.getCell (read_in[0], read_in[1]);
        for (int x = read_in[0]; x < read_in[0] + read_in[2]; x++)
          TileMap.cellIndex[x][y] = TileMap.cellIndex[read_in[0]][read_in[1]];
        offset++;
      }
    
    if ((flags & 3) == 3)
      for (int y = read_in[1] + read_in[3] - 1; y >= read_in[1]; y--) 
      {
        segments[offset] = TileMap.getCell (read_in[0], read_in[1]);
        for (int x = read_in[0]; x < read_in[0] + read_in[2]; x++)
          TileMap.cellIndex[x][y] = TileMap.cellIndex[read_in[0]][read_in[1]];
        offset++;
      }
    
    
    offset = 0;
    frames = images_in;
    
    state = 3;
    super.screenPos = new int [3];
    }
  
  public final boolean update (final int delta_in, final int time_in) 
  {
    if ((flags & 8) == 8) 
    {
    	// While paused, offset counts up to 512 as a timer, then restarts at 0 with the pause bit
    	// cleared.
    	if (offset < 512) 	
      {
        offset += delta_in;
        return true;
      }
    	else
    	{
      	offset = 0;
        flags -= 8;
    	}
    }
    
    int delta = delta_in;
    // moving backwards
    if ((flags & 4) == 4) delta = -delta;
    
    offset += delta;
    
    if (offset > 2048) 
    {
      // Clamping trims delta to the distance actually left: offset 2000 plus 100 ends at 2048 with
      // delta 52. Going back, offset 30 minus 100 gives delta -30.
      delta -= (offset - 2048);
      offset = 2048;
      // Adding 4 to a forward flags value sets the back bit, so 3 becomes 7.
      flags += 4;
    }
    
    if (offset <= 0) 
    {  
      delta -= offset;
      offset = 0;
      // Adding 4 to a backward flags value carries into the pause bit, so 7 becomes 11 and the
      // platform waits before going forward again.
      flags += 4; 
    }
      
    if ((flags & 3) == 0)
    {
      // Integer division spreads delta over the width. Segment k's edge at x offset 0 in
      // interpolate (vertices 0 and 3) moves by k*step and its far edge (vertices 1 and 2) by
      // (k+1)*step. Width 4 and delta 100 give step 25, so the last segment's edges move by 75 and
      // 100.
      step = delta / position[3];
      
      for (int k = 0; k < position[3]; k++)
        {
        	segments[k].values[0] += k * step;
        	segments[k].values[3] = segments[k].values[0];
        	segments[k].values[1] += (k+1) * step;
        	segments[k].values[2] = segments[k].values[1];
        
        }
    }
    else if ((flags & 3) == 1)
    {
      step = delta / position[3];
      
      for (int k = 0; k < position[3]; k++)
        {
        	segments[k].values[1] += k * step;  
        	segments[k].values[2] = segments[k].values[1];
        	segments[k].values[0] += (k + 1) * step;
        	segments[k].values[3] = segments[k].values[0];
        }
    }
    else if ((flags & 3) == 2)
    {
      // Types 2 and 3 ramp along y using the height instead; vertices 0 and 1 form the edge at y
      // offset 0 in interpolate.
      step = delta / position[4];
      
      for (int k = 0; k < position[4]; k++)
        {
        	segments[k].values[0]  += k*step;
        	segments[k].values[1]  = segments[k].values[0];
        	segments[k].values[2]  += k*step + step;
        	segments[k].values[3]  = segments[k].values[2];
        }
    }
    else if ((flags & 3) == 3)
    {
      step = delta / position[4];
      
      for (int k = 0; k < position[4]; k++)
        {
        	segments[k].values[2]  += k*step;
        	segments[k].values[3]  = segments[k].values[2];
        	segments[k].values[0]  += k*step + step;
        	segments[k].values[1]  = segments[k].values[0];
        }
    }
    
    
    // At offset 1850 or more the frame is left unchanged.
    if (offset < 250)       	frame = 0;
    else if (offset < 650)  frame = 1;
    else if (offset < 1050) frame = 2;
    else if (offset < 1450) frame = 3;
    else if (offset < 1850) frame = 4;
    
    return true;
 }
  
  public final void render (final Graphics graphics_in, final int offset_x_in, final int offset_y_in)
  {
	
    graphics_in.drawImage (frames[frame], offset_x_in + 1 , offset_y_in + 10, Graphics.LEFT | Graphics.BOTTOM);
    
  }
  
 public final void interact (final Marble marble)
  {
    
    // Is the marble on this platform ?
    if (position[0] <= marble.position[0] && marble.position[0] < (position[0] + (position[3] << 10)) &&
        position[1] <= marble.position[1] && marble.position[1] < (position[1] + (position[4] << 10)))
    {
      // The rectangle test above is half-open, so a marble exactly at x + width * 1024 is off the
      // platform.
      marble.onPlatform (this);
      state = 2;
    } 
    else
    {
    	 state = 3; 
    }
      
 }
}
