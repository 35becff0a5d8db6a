/*
 * Models an enemy that slides from its start tile toward smaller x until it nears its target, then
 * jumps back to the start. It cycles a four-step animation and calls onPatroller on any Marble
 * within half a tile of it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Patroller extends GameObject 
{
  public int startX, startY, targetX, targetY;
  public Image[] frames;
  public int animTime, frameIndex;
  
  static final int [] frameOrder = new int[] {0,1,2,1};
  
  public Patroller (final World world, final int start_x_in, final int start_y_in, final int target_x_in, final int target_y_in, final byte my_scale_in, final Image[] my_image_in)
  {
    super (world);
    state = 1;
    
    frames = my_image_in;
    
    // Tile coordinates become fixed-point tile centres, so tile 3 gives 3 * 1024 + 512 = 3584.
    startX = (start_x_in << 10) + 512;
    startY = (start_y_in << 10) + 512;
    
    targetX = (target_x_in << 10) + 512;
    targetY = (target_y_in << 10) + 512;
    
    super.position[0] = startX;
    super.position[1] = startY;
    // z sits 1536 units above the height at the centre of the start tile.
    super.position[2] =  TileMap.interpolate (TileMap.getCell (start_x_in, start_y_in), 512, 512) + 1536;
    
    frameIndex = 0;
  }
  
  public final boolean update (final int delta_in, final int time_in) 
  {
    int adjusted_delta = delta_in;
    // Caps the step at 125 ms (500 units) so a long frame cannot skip the 500-unit snap window,
    // 250 either side of the target.
    if (adjusted_delta > 125) adjusted_delta = 125;
    
    // Only x is tested. Within 250 of targetX the object snaps to the target x and y; the check
    // below then resets x to startX, while y keeps targetY.
    if (super.position[0] < targetX+250  && super.position[0] > targetX-250) 
    {
      super.position[0] = targetX;
      super.position[1] = targetY;
    } else super.position[0] -= adjusted_delta*4;
    
    if (targetX == super.position[0] && targetY == super.position[1]) 
    {
      super.position[0] = startX;
    } 
    
    animTime = animTime + adjusted_delta;
    // animTime is reset rather than reduced, so time past 100 is dropped; frameOrder plays 0, 1,
    // 2, 1.
    if (animTime > 100) 
    {
      animTime = 0;
      frameIndex++;
      if (frameIndex >= frameOrder.length) frameIndex = 0; 
    }
    
    return true;
  }
  
  public final void render (final Graphics graphics_in, final int offset_x_in, final int offset_y_in)
  {
    graphics_in.drawImage (frames[frameOrder[frameIndex]], offset_x_in, offset_y_in, Graphics.HCENTER | Graphics.VCENTER);
  }
  
  public final void interact (final Marble marble_in) 
  {
    if (marble_in.position[0] < super.position[0] +512 && marble_in.position[0] > super.position[0]-512 && 
        marble_in.position[1] < super.position[1] +512 && marble_in.position[1] > super.position[1]-512) 
      marble_in.onPatroller (this);
  }
}
