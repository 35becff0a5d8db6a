/**
 * Holds one shared, mutable name-length limit, initially 7.
 */
public final class Limits 
{ 
  public static int maxNameLength = 7;
}
