/*
 * Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * Only what the game calls: a Canvas that is always full screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
