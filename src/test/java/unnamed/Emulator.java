package unnamed;

import com.morefuntek.tumo2.Tumo2MIDlet;

import java.util.function.BooleanSupplier;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Test helper: starts the stand-in game server and the MIDlet in MicroEmulator (headless) once per test JVM,
 * and drives key codes into GameCanvas the way the emulator delivers them.
 */
public final class Emulator {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	private static boolean started;

	private Emulator() {
	}

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		standin.GameServer.start();
		Headless.main(new String[] {"--appclassloader", "system", Tumo2MIDlet.class.getName()});
		waitFor("the game canvas shown", () -> GameLoop.running && Tumo2MIDlet.display != null
				&& Tumo2MIDlet.display.getCurrent() == GameLoop.display);
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	/** Presses and releases one key, held over a few loop passes so that screens reading keys in update see it. */
	public static void press(int keyCode) {
		GameLoop.display.keyPressed(keyCode);
		sleep(4 * ScreenSize.tickDelay);
		GameLoop.display.keyReleased(keyCode);
		sleep(3 * ScreenSize.tickDelay);
	}

	/**
	 * From the title (or wherever the intro is), registers the phone, creates the character and enters the
	 * map through the program's own screens; returns at once when already walking on the map.
	 */
	public static void enterGame(String phone, String nick) throws Exception {
		start();
		if (GameLoop.state == 2 && GameState.state == 1) {
			return;
		}
		waitFor("the title", () -> GameStateController.state == 14);
		press('1');
		waitFor("the server list", () -> GameStateController.state == 17);
		press(FIRE); // closes the announcement
		press(FIRE); // the first area
		waitFor("the login menu", () -> GameStateController.state == 2);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor("the register form", () -> GameStateController.state == 5);
		type(phone);
		press(DOWN);
		type("123456");
		press(DOWN);
		type("123456");
		press(FIRE);
		dismissAlert();
		press(DOWN);
		press(FIRE);
		waitFor("the login form", () -> GameStateController.state == 4);
		press(FIRE);
		waitFor("the game-server list", () -> GameStateController.state == 8);
		press(FIRE);
		waitFor("the character list", () -> GameStateController.state == 9);
		press(FIRE);
		waitFor("the class choice", () -> GameStateController.state == 10);
		press(FIRE);
		waitFor("the name form", () -> GameStateController.state == 12);
		RegistrationForm.getInstance().nameField.setString(nick);
		command("ОК");
		waitFor("the new character in the list", () -> GameStateController.state == 9);
		press(FIRE);
		waitFor("the map", () -> GameLoop.state == 2 && GameState.state == 1);
	}

	/** Reads the alert on screen and dismisses it, back to the game canvas, as its Done command does. */
	public static String dismissAlert() {
		waitFor("an alert", () -> Tumo2MIDlet.display.getCurrent() instanceof Alert);
		Alert a = (Alert) Tumo2MIDlet.display.getCurrent();
		Tumo2MIDlet.display.setCurrent(GameLoop.display);
		waitFor("the game canvas back", () -> Tumo2MIDlet.display.getCurrent() == GameLoop.display);
		return a.getString();
	}

	/** Chooses the command with this label on the screen shown (a Form), as the emulator's soft key does. */
	public static void command(String label) throws Exception {
		Displayable d = Tumo2MIDlet.display.getCurrent();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(d)) {
			if (((Command) c).getLabel().equals(label)) {
				((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
				sleep(4 * ScreenSize.tickDelay);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** The player's actor on the map (slot 0): centerX/centerY are its world position in pixels. */
	public static Actor player() {
		return SlotTable.getSlot(0);
	}

	/**
	 * Holds a walking key (LEFT/RIGHT/UP/DOWN) until the player's centre reaches target on that axis
	 * or stops moving (a wall); returns the coordinate reached.
	 */
	public static int walk(int key, int target) {
		boolean horizontal = key == LEFT || key == RIGHT;
		boolean forward = key == RIGHT || key == DOWN;
		// Entering a state clears the pressed key, so wait until the state's setup has run.
		waitFor("the screen set up", () -> !GameLoop.needsSetup);
		sleep(2 * ScreenSize.tickDelay);
		GameLoop.display.keyPressed(key);
		try {
			int last = Integer.MIN_VALUE, still = 0;
			long end = System.currentTimeMillis() + 15000;
			while (System.currentTimeMillis() < end) {
				int at = horizontal ? player().centerX : player().centerY;
				if (forward ? at >= target : at <= target) {
					break;
				}
				still = at == last ? still + 1 : 0;
				if (still > 6) {
					break;
				}
				last = at;
				sleep(ScreenSize.tickDelay);
			}
		} finally {
			GameLoop.display.keyReleased(key);
			sleep(3 * ScreenSize.tickDelay);
		}
		return horizontal ? player().centerX : player().centerY;
	}

	/** Walks to about (x, y): first along x, then along y. */
	public static void walkTo(int x, int y) {
		walk(player().centerX < x ? RIGHT : LEFT, x);
		walk(player().centerY < y ? DOWN : UP, y);
	}

	/**
	 * From the map of zone 1 ("Город"), walks up to its NPC (card id 4, every action offered) and presses '#'
	 * until the NPC's action list (GameState 4, NpcScreenHost mode 0, NpcActionMenu) is open.
	 */
	public static void talkToNpc() {
		waitFor("the map", () -> GameState.state == 1 && GameState.zoneId == 1);
		walkTo(10 * 16 + 8, 8 * 16);
		walk(UP, 7 * 16);
		for (int k = 0; k < 20 && GameState.state != 4; k++) {
			press('#');
		}
		waitFor("the NPC action list", () -> GameState.state == 4 && NpcScreenHost.getInstance().mode == 0);
	}

	/**
	 * In the NPC's action list, moves the cursor to the action with this id (NpcActionMenu's action ids: 0 Спрос,
	 * 1 Сделка, 2 Склад, 3 Бой, 4 Сооружать, 5 Ответ, 6 Квест, 7 Клан, ... 29 Действие) and confirms it.
	 */
	public static void npcAction(int actionId) throws Exception {
		NpcActionMenu menu = NpcScreenHost.getInstance().npcMenu;
		byte[] ids = (byte[]) field(menu, "actionIds");
		int count = (Byte) field(menu, "count");
		int index = -1;
		for (int k = 0; k < count; k++) {
			if (ids[k] == actionId) {
				index = k;
			}
		}
		if (index < 0) {
			throw new AssertionError("the NPC offers no action " + actionId);
		}
		while ((Integer) field(menu, "cursor") < index) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Presses the right soft key (back) until the map is shown again (GameState 1). */
	public static void backToMap() {
		for (int k = 0; k < 10 && GameState.state != 1; k++) {
			if (Tumo2MIDlet.display.getCurrent() instanceof Alert) {
				dismissAlert();
			}
			press(SOFT_RIGHT);
		}
		waitFor("the map", () -> GameState.state == 1);
	}

	/** A field of an object, or a static field when given a class, private or not. */
	public static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o instanceof Class ? null : o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The text of a WindowUi text block (listLines: setupTextList, pageLines: showDialog, dialogLines: confirm). */
	public static String shown(String lines) {
		return String.join("", (String[]) field(WindowUi.class, lines));
	}

	public static void type(String digits) {
		for (int k = 0; k < digits.length(); k++) {
			press(digits.charAt(k));
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
