public interface Emitter
{
  /**
   * Called by Rasterizer implementations for each piece of geometry they produce.
   */
  public abstract void emit (final int[] vertices_in, final int code_in, final int[] color_in);
}
