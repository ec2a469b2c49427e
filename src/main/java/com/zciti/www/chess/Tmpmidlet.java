/*
 * Starts the game under the MIDlet lifecycle. startApp creates one ChessCanvas and gives it the
 * display. The canvas ends the program through quit.
 */
package com.zciti.www.chess;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ChessCanvas;

/**
 * The program's start: shows the game canvas, which runs everything else and calls quit when its
 * loop ends.
 */
public class Tmpmidlet extends MIDlet {
	private ChessCanvas canvas;

	protected void startApp() {
		// startApp runs again after a pause, so the existing canvas is shown again rather than a
		// new one being built.
		if (this.canvas == null) {
			this.canvas = new ChessCanvas(this);
		}

		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void quit() {
		// notifyDestroyed does not make the platform call destroyApp, so quit calls it first
		// itself.
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}
