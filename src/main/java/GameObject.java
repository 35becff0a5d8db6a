/*
 * Base for objects placed in a World: subclasses advance in update, draw in render and react to a
 * Marble in interact, while the constructor copies the world's navigator.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameObject 
{
  public int			state;
    
  public int[]        position;
  public int[]        screenPos;
  
  protected World  		world;
  protected Navigator   navigator;
  
  public GameObject (final World world) 
  {
	 
	  this.world      = world;
      // world must already have its navigator set when objects are created.
      this.navigator = this.world.navigator;
    
      state = 0;
      position  = new int [3];
	  
  }
  
  /**
   * Copies the first three coordinates into pos, which needs room for three.
   */
  public void getPosition (int[] pos) 
  {
    pos[0] = position[0];
    pos[1] = position[1];    
    pos[2] = position[2];  
  }
  public abstract boolean update (final int delta_in, final int time_in);
  
  public abstract void    render  (final Graphics graphics_in, final int offset_x_in, final int offset_y_in);
  
  public abstract void    interact (final Marble marble_in);
  
}
