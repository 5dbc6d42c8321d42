/*
 * Runs the game's single loop thread, which steps a screen selected by the static state (1 uses
 * the GameStateController, 2 uses the GameState) and paints it through the shared GameCanvas.
 * setState only records the new state and raises needsSetup, so the next pass of run calls
 * initCurrentScreen before any update or paint logic. Each unpaused pass updates, sleeps, repaints
 * if asked, then handles at most one task from a queue that other threads fill through pushTask.
 * Clearing running ends the loop and destroys the MIDlet.
 */
package unnamed;

import com.morefuntek.tumo2.Tumo2MIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameLoop implements Runnable {
	private static GameLoop instance;

	public static Tumo2MIDlet midlet;

	public static GameCanvas display;
	private GameStateController introScreen;
	private GameState mainScreen;
	public static int state;
	public static boolean needsSetup;
	public static boolean running;
	public static boolean paused;
	public static boolean needsRepaint;
	/**
	 * Tasks in arrival order; taskCount tracks the size, and every change to either happens inside
	 * synchronized (taskQueue).
	 */
	private static Vector taskQueue = new Vector(5, 3);
	private static short taskCount;

	public GameLoop() {
		display = GameCanvas.getInstance();
		display.scene = this;
		introScreen = new GameStateController();
		new NetSender();
		new RequestStatus();
		mainScreen = new GameState();
		// State 1 with needsSetup set makes the first pass of run set up the intro screen.
		state = 1;
		needsSetup = true;
		running = true;
		needsRepaint = true;
	}

	public static synchronized GameLoop getInstance() {
		if (instance == null) {
			instance = new GameLoop();
		}
		return instance;
	}

	public final void run() {
		while (running) {
			try {
				Fonts.loadAll();
				if (state > 0) {
					if (needsSetup) {
						initCurrentScreen();
						sleep(ScreenSize.tickDelay);
					} else if (!paused) {
						updateCurrentScreen();
						sleep(ScreenSize.tickDelay);
						if (needsRepaint) {
							repaintDisplay();
							sleep(ScreenSize.paintDelay);
						}
					} else
						continue;
					// At most one queued reply is handled per pass.
					if (taskCount > 0) {
						// pollTask requires a non-empty queue, which the taskCount check provides.
						NetSender.processTask(pollTask());
					}
				}
			} catch (Exception ex) {
				Exception err = ex;
				ex.printStackTrace();
			}
		}
		// Reached only after running is cleared, since the loop has no other exit.
		if (!running) {
			midlet.destroyApp(true);
		}
	}

	private void initCurrentScreen() {
		switch (state) {
		case 1:
			if (this.introScreen == null) {
				this.introScreen = new GameStateController();
			}
			this.introScreen.updateState();
			needsRepaint = true;
			break;
		case 2:
			if (this.mainScreen == null) {
				this.mainScreen = new GameState();
			}
			this.mainScreen.enter();
			break;
		}
		// Cleared for any state, so a state other than 1 or 2 just skips setup.
		needsSetup = false;
	}

	private void updateCurrentScreen() {
		if (needsSetup) {
			return;
		}
		switch (state) {
		case 1:
			if (this.introScreen != null) {
				this.introScreen.handleKeyPress(GameCanvas.pressedAction);
				GameCanvas.keyHeld = false;
				this.introScreen.onTick();
			}
			break;
		case 2:
			if (this.mainScreen != null) {
				this.mainScreen.handleKey(GameCanvas.pressedAction);
				handleReleasedAction();
				this.mainScreen.update();
			}
			break;
		}
		// Input is consumed once unless a screen sets keyHeld; state 1 clears keyHeld first, so
		// its key values are always reset here.
		if (!GameCanvas.keyHeld) {
			GameCanvas.pressedAction = -1;
			GameCanvas.pressedKey = -1;
			GameCanvas.pressedGameAction = -1;
		}
	}

	public static void sleep(short ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * needsSetup makes the run loop call initCurrentScreen on its next pass. State 2 gets a 5000
	 * timeout; every other state resets RequestStatus and gets 1000.
	 */
	public static void setState(int newState) {
		state = newState;
		needsSetup = true;
		if (newState == 2) {
			ConfigStore.timeout = 5000;
		} else {
			RequestStatus.setFailCount((byte) 0);
			RequestStatus.pending = false;
			ConfigStore.timeout = 1000;
		}
		// Only the state-1 branch of initCurrentScreen sets this again in this class, so
		// repainting stays off until that branch or other code sets it.
		needsRepaint = false;
	}

	private void repaintDisplay() {
		if (Tumo2MIDlet.display.getCurrent() == display) {
			if (display != null) {
				needsRepaint = true;
				display.repaint();
				if ((GameState.state != 1) && (GameState.state != 5)) {
					if (state != 2) {
						// Waits for the paint to finish before returning, except in state 2 or
						// when GameState.state is 1 or 5.
						display.serviceRepaints();
					}
				}
			}
		} else {
			// Once the canvas is no longer the current screen, repainting stops and, if an intro
			// screen exists, the name form is opened.
			needsRepaint = false;
			if (this.introScreen != null) {
				RegistrationForm.getInstance().openNameForm();
			}
		}
	}

	// Takes the oldest queued task off the queue.
	private static Task pollTask() {
		synchronized (taskQueue) {
			taskCount = (short) (taskCount - 1);
			Task task = (Task) taskQueue.elementAt(0);
			taskQueue.removeElementAt(0);
			return task;
		}
	}

	// Drops every queued task, so requests sent after it go first.
	public static void clearTasks() {
		synchronized (taskQueue) {
			taskQueue.removeAllElements();
			taskCount = 0;
		}
	}

	public static void pushTask(Task task) {
		synchronized (taskQueue) {
			taskCount = (short) (taskCount + 1);
			taskQueue.addElement(task);
		}
	}

	public final void paint(Graphics graphics) {
		switch (state) {
		case 1:
			if (this.introScreen != null) {
				this.introScreen.paintState(graphics);
			}
			break;
		case 2:
			if (this.mainScreen != null) {
				this.mainScreen.paint(graphics);
			}
			break;
		}
	}

	private void handleReleasedAction() {
		// A released key clears the scene's selection in game state 1, or resets cursorDirection
		// to -1 in game state 8; the value is cleared in every case.
		if (GameCanvas.lastReleasedAction != -1) {
			if (GameState.state == 1) {
				this.mainScreen.scene.clearSelection();
			} else if (GameState.state == 8) {
				this.mainScreen.scene.cursorDirection = -1;
			}
		}
		GameCanvas.lastReleasedAction = -1;
	}
}
