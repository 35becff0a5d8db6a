public final class Limits 
{ 
  /**
   * Mutable static shared by all users.
   */
  public static int maxCount = 7;
}
