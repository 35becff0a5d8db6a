/*
 * Models a mine that arms when a Marble comes near, counts down, explodes, then pays out. interact
 * moves phase from 0 to 1 for a nearby marble and to 2 once the marble is on the mine's own tile.
 * During the explosion (phase 3) it hands touching marbles to onMine. update runs the countdown
 * and the explosion frames, and in phase 4 gives the arming marble 250 points unless that marble
 * touched the blast.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Mine extends GameObject 
{
  private Marble 	target;
  
  public boolean active = true;
  public byte	 phase  = 0;
    
  public int 	frame = 0;
  public int	timer = 2000;
  private Image[] frames = null;
  
  public Mine (final World world, final int[] position_in, final int additional_energy_in, final Image[] images_in)
  {
    super (world);
    
    setPosition (position_in);
    
    timer      = (additional_energy_in > 0) ?  additional_energy_in     : -additional_energy_in;
    frames     = images_in;
    
    if (frames == null) {
    	state = 0;
    } else {
    	state = 3;
    	// State 3 with a screenPos array is only set up when frames exist, since render indexes
    	// frames unconditionally.
    	super.screenPos = new int [3];
    }
  }
  
  public final void setPosition (final int[] pos_in)
  {
    super.position[0] = pos_in[0] << 10;
    super.position[1] = pos_in[1] << 10;
    super.position[2] = TileMap.interpolate (TileMap.getCell (pos_in[0], pos_in[1]), 512, 512);
  }
  
  public final boolean update (final int delta, final int world_time)
  {
	  
	  // Any of the first two stages ...
	  if (phase == 1 || phase == 2)
	  {
		  if (timer > 0) {
			  timer -= delta;
			  frame = (frame == 1) ? 2 : 1;
			  return true;			  
		  } else {
			  // When the countdown ends, the same call falls through into the phase 3 block, so
			  // the explosion starts without waiting an update.
			  state = 1;
			  timer = 2000;
			  phase = 3;
		  }
		  
	  } 
	  
	  // Explosion of active mines
	  if (phase == 3) 
	  {
		  if (timer > 0) {
			  timer -= delta;
			  // The frame follows the time left after subtraction: 2000 down to 1601 shows 3, 1600
			  // to 1201 shows 4, 1200 to 801 shows 5, then 4 and 3 again.
			  if (timer <= 400)       frame = 3;
			  else if (timer <= 800)  frame = 4;
			  else if (timer <= 1200) frame = 5;
			  else if (timer <= 1600) frame = 4;
			  else if (timer <= 2000) frame = 3;
			  return true;
		  } else {
			  phase = 4;
			  state = 0;
		  }
	  }
	  
	  // Aftermath of active mines
	  if (phase == 4) {
		  state = 0;
		  // Phase 4 returns false on every call.
		  if (active) target.addPoints (250);
		  return false;
	  }
	  
	  // if not active mine or exploding mine 
	  return true;
  }
  
  public final void render (final Graphics graphics_in, final int offset_x_in, final int offset_y_in)
  {
	  
	  graphics_in.drawImage (frames[frame], offset_x_in + 2, offset_y_in + 2, Graphics.LEFT | Graphics.BOTTOM);
  }
  
  public final void interact (final Marble marble) 
  {
	  // The first test covers a 3-by-3-tile box (-1024 to +2048) and is checked first. A marble
	  // already on the mine's own tile therefore arms phase 1, and only a later call moves it to
	  // phase 2 with the shorter 1000 timer.
	  if (phase < 1 && marble.position[0] >= position[0] - 1024 && 
			  				 marble.position[0] <= position[0] + 2048 &&
			  				 marble.position[1] >= position[1] - 1024 && 
			  				 marble.position[1] <= position[1] + 2048) {
		  target = marble;
		  timer = 2000;
		  phase = 1;
	  }
	  else if (phase < 2 && marble.position[0] >= position[0]        && 
			  				marble.position[0] <= position[0] + 1024 &&
			  				marble.position[1] >= position[1]        && 
			  				marble.position[1] <= position[1] + 1024) {
		  timer = 1000;
		  phase = 2;
	  
	  } else if (phase == 3 && marble.position[0] >= position[0] - 1024 && 
		        					   marble.position[0] <= position[0] + 2048 &&
		        					   marble.position[1] >= position[1] - 1024 && 
		        					   marble.position[1] <= position[1] + 2048) 
	  {
		  if (marble == target) active = false;
		  marble.onMine (this);
	  }
  }
  
  
}
