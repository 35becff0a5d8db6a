/*
 * Platform that slides along x from its start cell toward a limit cell, jumps back to its origin
 * cell once it gets there, and reports which side of it the marble touches. bounds keeps x and y
 * in cells but width and height in position units (1024 per cell). update moves it by dt times the
 * signed speed, and interact tests four bands around the body in a fixed order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Slider extends GameObject {

    private int direction = 1;
    private int limitX = 0;
    
    public int[] bounds = new int[4];
    
    Image image = null;

    public Slider(World layerHandler, int[] rect, int p_dir, int ofsx, int spd, Image[] imgs) {
        super(layerHandler);

        //save cell rect
        for (int i = 0; i < 4; ++i) {
            bounds[i] = rect[i];
        }

        //size from cells to position units
        bounds[2] <<= 10;
        bounds[3] <<= 10;

        //positioning
        position[0] = (bounds[0] + ofsx) << 10;
        position[1] = bounds[1] << 10;
        position[2] = TileMap.interpolate(TileMap.getCell(bounds[0], bounds[1]), 512, 512);

        if (p_dir < 0) {
            direction = -1;
        }
        // direction carries both sign and speed: p_dir -3 with spd 2 gives -2.
        direction *= spd;

        // Example: bounds[0] 4 and p_dir 3 give a limit of 7168 and a reset point of 4096; with
        // direction 2 and dt 50, each update moves 100 units. A direction of 0 never wraps.
        limitX = (bounds[0] + p_dir) << 10;
        
        image = (imgs == null || imgs[0] == null) ? null : imgs[0];
        if (image != null) {
            state = 2;
        }
    }

    public final boolean update(int dt, int time) {
        // Movement per update is dt * direction units.
        position[0] += dt * direction;
        
        //wrap back to the start once the limit is passed
        if (position[0] >= limitX && direction > 0) {
            position[0] = bounds[0] << 10;
            
        } else if (position[0] <= limitX && direction < 0) {
            position[0] = bounds[0] << 10;
        }
        
        return true;
    }

    public final void render(Graphics g, int x, int y) {
        g.drawImage(image, x + 1, y + 9, Graphics.TOP | Graphics.LEFT);
    }

    public final void interact(Marble marble) {
        // Tests run top, bottom, right half, left half and stop at the first hit. Every bound is
        // strict, so a marble exactly on the body's centre line or on an edge matches nothing.
        if (marble.position[0] > position[0]
                && marble.position[0] < (position[0] + bounds[2])
                && marble.position[1] > (position[1] - marble.radius)
                && marble.position[1] < position[1]) {
            //up side
            marble.onSliderHit(this, 0);
            
        } else if (marble.position[0] > position[0]
                && marble.position[0] < (position[0] + bounds[2])
                && marble.position[1] > (position[1] + bounds[3])
                && marble.position[1] < (position[1] + bounds[3] + marble.radius)) {
            //down side
            marble.onSliderHit(this, 1);
            
        } else if (marble.position[0] > (position[0] + (bounds[2] / 2))
                && marble.position[0] < (position[0] + bounds[2])
                && marble.position[1] > position[1]
                && marble.position[1] < (position[1] + bounds[3])) {
            //right side
            marble.onSliderHit(this, 2);
            
        } else if (marble.position[0] > position[0]
                && marble.position[0] < (position[0] + (bounds[2] / 2))
                && marble.position[1] > position[1]
                && marble.position[1] < (position[1] + bounds[3])) {
            
            //left side
            marble.onSliderHit(this, 3);
        }
    }
}
