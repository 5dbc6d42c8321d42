/*
 * A single full-screen canvas that, on creation, loads two settings from a data file and records
 * the screen size before setting up the scroll layout. Painting sets the shared font and hands
 * drawing to the current scene. Key presses and releases are turned into action codes by mapKey
 * and stored in public static fields for other code to read. Hiding the canvas pauses music and,
 * in state 1, the game loop; showing it resumes them and asks for a repaint.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {

	private static GameCanvas instance;

	public static int pressedAction;
	public static int pressedKey;
	public static int pressedGameAction;
	public static int releasedAction;
	public static boolean keyHeld = false;
	public static int lastReleasedAction = -1;

	private static int gameAction;
	public GameLoop scene;

	public GameCanvas() {
		loadConfig();
		ScreenSize.width = (short)getWidth();
		ScreenSize.height = (short)getHeight();
		WindowUi.setupScrollLayout();
	}

	public synchronized static GameCanvas getInstance() {
		if (instance == null) {
			instance = new GameCanvas();
		}
		return instance;
	}

	public final void paint(Graphics g) {
		g.setFont(Fonts.font);
		this.scene.paint(g);
	}

	public final void keyPressed(int key) {
		// mapKey must run first because it sets gameAction, which is copied next; for keys matched
		// by its first switch that value stays -1.
		pressedAction = mapKey(key);
		pressedKey = key;
		pressedGameAction = gameAction;
		keyHeld = true;
	}

	public final void keyReleased(int key) {
		keyHeld = false;
		releasedAction = mapKey(key);
		lastReleasedAction = releasedAction;
	}

	/**
	 * Digit keys 4, 6, 2, 8 give 0, 2, 3, 1, and the fallback gives the same codes for the
	 * standard LEFT, RIGHT, UP and DOWN game actions, with FIRE giving 5; any other key also gives
	 * 0.
	 */
	private byte mapKey(int key) {
		gameAction = -1;
		switch (key) {
		case (byte)'1':
			return 6;
		case (byte)'3':
			return 8;
		// '5' acts like FIRE (5) only while GameState.state is 1; otherwise it gives 53.
		case (byte)'5':
			if (GameState.state == 1) {
				return 5;
			}
			return 53;
		case (byte)'7':
			return 7;
		case (byte)'9':
			return 9;
		case (byte)'0':
			return 10;
		case (byte)'*':
			return 11;
		case '#':
			return 12;
		case (byte)'4':
			return 0;
		case (byte)'6':
			return 2;
		case (byte)'2':
			return 3;
		case (byte)'8':
			return 1;
		case -7:
			return 22;
		case -6:
			return 21;
		}
		gameAction = getGameAction(key);
		switch (gameAction) {
		case 2:
			return 0;
		case 5:
			return 2;
		case 1:
			return 3;
		case 6:
			return 1;
		case 8:
			return 5;
		}
		return 0;
	}

	public final void hideNotify() {
		if (Music.active) {
			Music.pause();
		}
		// Only state 1 sets the pause flag, while showNotify clears it in every state.
		if (GameState.state == 1) {
			GameLoop.paused = true;
		}
	}

	public final void showNotify() {
		if (Music.active) {
			Music.resume(Music.currentTune);
		}
		GameLoop.paused = false;
		// Repainting turned off while a form was current starts again.
		GameLoop.needsRepaint = true;
	}

	/**
	 * The short and the byte must be read in this order; only a byte of 1 sets paidRegistration.
	 */
	private static void loadConfig() {
		try {
			DataInputStream in = DataFiles.getInstance().open("gs.ini");
			short value = in.readShort();
			byte enabled = in.readByte();
			ScreenSize.channel = value;
			ScreenSize.paidRegistration = enabled == 1;
			in.close();
		} catch (Exception _ex) {
			// a missing or unreadable config keeps the defaults
		}
	}
}
