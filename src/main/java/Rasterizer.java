public abstract class Rasterizer 
{
  /**
   * Implementations step state_in over start_in..end_in into state_out, with the Emitter's derivative.
   */
  public abstract void rasterize (final int[] state_in, final int[] state_out, final int start_in, final int end_in, final Emitter derivative);
}
