/*
 * Runs the game inside the MIDlet lifecycle. The first startApp hands the Display and this MIDlet
 * to GameLoop, shows its screen, and starts the loop thread and the network sender. Later startApp
 * calls only resume. pauseApp pauses the game and the music, and destroyApp also stops the loop.
 */
package com.morefuntek.tumo2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Music;
import unnamed.GameLoop;
import unnamed.NetworkSender;

public class Tumo2MIDlet extends MIDlet {
	public static Display display;
	private boolean started;
	private boolean destroyed;

	protected void startApp() {
		// The started flag keeps a resume from starting a second loop thread or sender thread.
		if (started) {
			GameLoop.paused = false;
			if (display.getCurrent() == null) {
				display.setCurrent(GameLoop.display);
			}
			return;
		}
		started = true;
		display = Display.getDisplay(this);
		GameLoop.midlet = this;
		GameLoop loop = GameLoop.getInstance();
		display.setCurrent(GameLoop.display);
		new Thread(loop).start();
		// NetworkSender.run() returns at once unless GameLoop.running is set, which getInstance() did.
		new NetworkSender().start();
	}

	protected void pauseApp() {
		GameLoop.paused = true;
		if (Music.active) {
			Music.pause();
		}
	}

	public void destroyApp(boolean unconditional) {
		GameLoop.running = false;
		if (Music.active) {
			Music.pause();
		}
		// destroyed makes repeated destroyApp calls report notifyDestroyed only once.
		if (!destroyed) {
			destroyed = true;
			notifyDestroyed();
		}
	}
}
