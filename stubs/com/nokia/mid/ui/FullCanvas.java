package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which a phone provides and no registry serves.
 * It is a Canvas shown full screen, so the soft keys reach keyPressed as -6 (left) and -7
 * (right) instead of carrying commands.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
