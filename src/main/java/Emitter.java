public interface Emitter
{
  /**
   * Called by Rasterizer implementations for the derivative of each state they step.
   */
  public abstract void emit (final int[] state_in, final int dt_in, final int[] derivative_out);
}
