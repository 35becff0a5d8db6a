/**
 * Resets the Options flags it sets to defaults: sound, music and auto-save on, the rest off.
 */
public final class GameFlags
{
	public static final void resetFlags()
	{
		Options.vibration = false;
		Options.sound = true;
		Options.music = true;
		Options.showFps = false;
		Options.debugMode = false;
		Options.invertY = false;
		Options.leftHanded = false;
		Options.autoSave = true;
	}
}
