public final class TileMap 
{
  /**
   * Map of tile indices into LevelLoader.tiles; -1 marks an empty cell.
   */
  public static short [][] cellIndex = null;
  
   public static final void reset() 
   {
     // The 144x144 grid is allocated once and reused on every reset.
     if (cellIndex == null) cellIndex = new short[144][144];
	   
     try {Thread.sleep (100);} catch (InterruptedException e) {}
     for (int x = 0; x < 144; x++) 
       for (int y = 0; y < 144; y++) 
	cellIndex[x][y] = -1;
  }

  public static final ShortQuad getCell (final int x_in,final int y_in) 
  {
    short result = cellIndex[x_in][y_in];
    // Returns null for empty cells, so callers like interpolate must not pass the result on
    // unchecked.
    return (result != -1) ? LevelLoader.tiles[result] : null;
  }
   
  public static final void setCell (final ShortQuad quad_in, final int[] vertices_in, final int contact_in, final int pattern_in) 
  {
    quad_in.values[0]       = (short) vertices_in[0];
    quad_in.values[1]       = (short) vertices_in[1];
    quad_in.values[2]       = (short) vertices_in[2];
    quad_in.values[3]       = (short) vertices_in[3];
     
    quad_in.contact  = (short) contact_in;
     
    // The upper nibble gives the control in steps of 128, e.g. nibble 0x30 gives control 384.
    quad_in.control   = (short) ((pattern_in >> 4 ) << 7);   
    quad_in.drag   = (short) (pattern_in & 0x0f);  
     
    // The low nibble is a signed 4-bit value; bit 3 sign-extends it, so 0xF becomes -1.
    if ((quad_in.drag & 0x000000008) != 0) 
       quad_in.drag |= 0xfffffff0;
     
    // Each drag step is 512 units, so -1 becomes -512 and 7 becomes 0xE00.
    quad_in.drag <<= 9;   
    // Drag step 7 is remapped to 0x2EE0 with the control reset to 0.
    if (quad_in.drag == 0xE00) 
    	quad_in.drag = 0x2EE0;
    if (quad_in.drag == 0x2EE0) {
    	quad_in.drag = 0x2EE0;
    	quad_in.control = 0;
    }
    // Step -8 (0xfffff000) is moved to 0xffffe000, two steps further down.
    if (quad_in.drag == 0xfffff000) 
    	quad_in.drag = 0xffffe000;
  }
   
  /** 
   * Copies the quad at source to the quad at target.
   * @param target_out The destination for the copy.
   * @param source_in The quad to be copied.
   */
  
  public static final void copyCell (final ShortQuad target_out, final ShortQuad source_in) 
  {
	  // A fresh array is allocated so the target does not share values with the source.
	  target_out.values = new short[4];
     target_out.values[0] =  source_in.values[0];
     target_out.values[1] = source_in.values[1];
     target_out.values[2] =  source_in.values[2];
     target_out.values[3] =   source_in.values[3];

     target_out.contact = source_in.contact;
     target_out.control = source_in.control;
     target_out.drag = source_in.drag;
  }
   
  /**
   * Determines in which of the four triangles formed by the diagonals of a tile a point is located.
   * @param x_in The x offset of the point within the tile (0..1024).
   * @param y_in The y offset of the point within the tile (0..1024).
   * @return 0, 1, 2 or 3, depending on where the point is located.
   */
  
  public static final int sideOf (final int x_in, final int y_in)
  {
    // Diagonals split the tile: 0 when x > y and below the anti-diagonal, e.g. (800,100) gives 0
    // and (900,200) gives 1.
    if (x_in > y_in) return (x_in < (1024 - y_in)) ?  0 : 1;
    else             return (x_in < (1024 - y_in)) ?  3 : 2;
  }

  /**
   * Calculates the plane normal of the triangle of a tile that contains the given quadrant.
   * @param cell_in On which tile this operation is performed.
   * @param quadrant_in Which quadrant of the tile should be used.
   * @param triangle_out The normal of the plane will be written here.
   */
  
  public static final void getTriangle (final ShortQuad cell_in, final int quadrant_in, final int[] triangle_out)
  {
	  
	  // flat tile
	 
	 if ((cell_in.contact & 3) == 0x00)
	 {
		  final short[][] planes_out = new short[1][3];
		  final short[] a_in = new short[] { +1024, 0, (short)(cell_in.values[1] - cell_in.values[0]) };
		  final short[] b_in = new short[] { 0, +1024, (short)(cell_in.values[3] - cell_in.values[0]) };

		  Distance.cross(a_in, b_in, planes_out[0]);
		  
	      triangle_out[0] = planes_out[0][0];
	      triangle_out[1] = planes_out[0][1];
	      triangle_out[2] = planes_out[0][2];
	      
	 }
	
	  	else if ((cell_in.contact & 1) == 1)
  	{

      final short[][] planes_out = new short[2][3];
      final short[]  a_in = new short[] { 0, +1024, (short)(cell_in.values[2]  - cell_in.values[1]) };
      final short[]  b_in = new short[] { -1024, 0, (short)(cell_in.values[0]   - cell_in.values[1]) };

      final short[]  c_in = new short[] { 0, -1024, (short)(cell_in.values[0]  -  cell_in.values[3]) };
      final short[]  d_in = new short[] { +1024, 0, (short)(cell_in.values[2]    -  cell_in.values[3]) };

      Distance.cross (a_in, b_in, planes_out[0]);
      Distance.cross (c_in, d_in, planes_out[1]);
      
      switch (quadrant_in) 
      {
      
        case 0:
        case 1:
          triangle_out[0] = planes_out[0][0];
          triangle_out[1] = planes_out[0][1];
          triangle_out[2] = planes_out[0][2];
        break;
   
        case 2:
        case 3:     
          triangle_out[0] = planes_out[1][0];
          triangle_out[1] = planes_out[1][1];
          triangle_out[2] = planes_out[1][2];
        break;
      }
      
    }else {
      
      final short[][] planes_out = new short[2][3];
      
      final short[]  a_in = new short[] { +1024, 0, (short)(cell_in.values[1] - cell_in.values[0]) };
      final short[]  b_in = new short[] { 0, +1024, (short)(cell_in.values[3]  - cell_in.values[0]) };

      final short[]  c_in = new short[] { -1024, 0, (short)(cell_in.values[3]  -  cell_in.values[2]) };
      final short[]  d_in = new short[] { 0, -1024, (short)(cell_in.values[1] -  cell_in.values[2]) };

      Distance.cross (a_in, b_in, planes_out[0]);
      Distance.cross (c_in, d_in, planes_out[1]);
      
      switch (quadrant_in) 
      {
      
        case 0:
        case 3:
          triangle_out[0] = planes_out[0][0];
          triangle_out[1] = planes_out[0][1];
          triangle_out[2] = planes_out[0][2];
        break;
   
        case 1:
        case 2:     
          triangle_out[0] = planes_out[1][0];
          triangle_out[1] = planes_out[1][1];
          triangle_out[2] = planes_out[1][2];
        break;
      }
      
    }
   }
   
  /**
   * Interpolates the Z-component of a tile (which can have varying z-coordinates) at a point. 
   * @param cell_in The tile to work on.
   * @param x_in The fixed point x offset within the tile (0..1024).
   * @param y_in The fixed point y offset within the tile (0..1024).  
   * @return The computed Z component.
   */
  
  public static final short interpolate (final ShortQuad cell_in, final int x_in, final int y_in) 
  {  
	
    int bottom_edge = cell_in.values[0];
    int left_edge   = cell_in.values[1];
    int top_edge    = cell_in.values[2];
    int right_edge  = cell_in.values[3];
    
    // lower or upper triangle ?
    if ((cell_in.contact & 3) != 0x00) 
    {
        if ((cell_in.contact & 1) == 1) 
        { 
          // Parallelogram rule: with corners 0,1,2 at 10,20,30 the fourth becomes 30 + (10-20) =
          // 20.
          if (x_in > y_in) right_edge   = top_edge + (bottom_edge - left_edge);
          else             left_edge    = top_edge + (bottom_edge - right_edge);
        } 
        else 
        {
          if (x_in < (1024 - y_in)) top_edge    = left_edge + (right_edge - bottom_edge);
          else                      bottom_edge = left_edge + (right_edge - top_edge);
        }
    }
 	
    // x and y are fixed point with 1024 as 1.0, hence the shifts by 10.
    final int front = (bottom_edge + ((x_in * (left_edge  - bottom_edge)) >> 10));
    final int top   = (right_edge  + ((x_in * (top_edge   - right_edge )) >> 10));
    
    int 	  	   z = (front   + (((top-front)*y_in) >> 10));

    return (short) z;
  }
}
