public abstract class Rasterizer 
{
  /**
   * Implementations hand the produced geometry to the given Emitter.
   */
  public abstract void rasterize (final int[] light_in, final int[] vertices_in, final int code_in, final int quad_x_in, final Emitter drawer);
}
