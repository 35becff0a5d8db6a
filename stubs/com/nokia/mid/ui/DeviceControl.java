/*
 * Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * Only what the game calls: the lights. An emulator has no lights to switch, so the stand-in
 * keeps the last level asked for.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	static int lightLevel = 100;

	public static void setLights(int num, int level)
	{
		// num is ignored here; on a Nokia phone it picks which light.
		lightLevel = level;
	}
}
