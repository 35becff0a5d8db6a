/**
 * The option values that GameFlags sets to their defaults.
 */
public final class Options
{
	/**
	 * Each starts false, as Java zeroes static fields, until set.
	 */
	public static boolean vibration;
	public static boolean sound;
	public static boolean music;
	public static boolean showFps;
	public static boolean debugMode;
	public static boolean invertY;
	public static boolean leftHanded;
	public static boolean autoSave;
}
