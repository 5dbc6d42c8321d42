/*
 * Drives the whole program with key presses inside the emulator helpers (start, press, type,
 * waitFor, shown, field, dismissAlert, command, enterGame) against a local server from the standin
 * package. startProgram boots the program once for the whole class. It records the
 * GameStateController states the program passes through on the way to the title, which is state
 * 14. Every test shares that one running program and its static fields, so each test begins and
 * ends with title(). The helpers build on one another: title leads to areaList, then loginMenu,
 * then menu or logIn; systemMenu works on the map; and seed creates accounts directly with
 * NetSender requests, without pressing keys. Results are read from static fields of the program
 * and from record 1 of the "gs" record store.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import com.morefuntek.tumo2.Tumo2MIDlet;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The account jobs A1-A11 (title, server areas, guest, register, log in, quick login, characters, options,
 * help, leaving), driven by keys from the title against the stand-in. Each test starts and ends at the title.
 */
public class AccountJobsTest {
	/**
	 * Must match the host the server actually listens on, because
	 * areaUnderMaintenanceShowsNoticeOtherOpensLogin compares the whole login URL string.
	 */
	private static final String HOST = System.getProperty("standin.host", "127.0.0.1");
	/**
	 * One entry per run of equal states, so a boot passing through 1, 1, 1 and then 14 is stored
	 * as [1, 14].
	 */
	private static final List<Integer> introStates = new ArrayList<>();

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
		long end = System.currentTimeMillis() + 15000;
		// Polls every 5 ms for at most 15 s. On a timeout the program's current state is still
		// recorded, and startShowsSplashThenTitle then fails on its last entry.
		while (GameStateController.state != 14 && System.currentTimeMillis() < end) {
			int s = GameStateController.state;
			// get returns an Integer and s is an int, so the Integer is unboxed and the comparison
			// is numeric.
			if (introStates.isEmpty() || introStates.get(introStates.size() - 1) != s) {
				introStates.add(s);
			}
			sleep(5);
		}
		// The loop exits before it can record 14, so the final state is added here exactly once.
		introStates.add(GameStateController.state);
	}

	// ---- helpers ----

	/** Back to the title from wherever the program is: leaves the map through the system menu, backs out of the intro screens. */
	private static void title() throws Exception {
		// GameLoop state 2 is the game itself. There the map (GameState 1) must be on screen
		// first, so that the system menu can be opened.
		if (GameLoop.state == 2) {
			for (int k = 0; k < 20 && GameState.state != 1; k++) {
				if (GameState.state == 11) {
					press(FIRE); // a timed notice (trial players) closes with FIRE
				} else {
					sleep(100);
				}
			}
			waitFor("the map", () -> GameState.state == 1);
			// Entry 11 is Выход; the FIRE below confirms leaving.
			systemMenu(11);
			press(FIRE);
		}
		// At most 8 back presses. An Alert in front is dismissed first so that the key reaches the
		// game screen.
		for (int k = 0; k < 8 && !(GameLoop.state == 1 && GameStateController.state == 14); k++) {
			if (Tumo2MIDlet.display.getCurrent() instanceof javax.microedition.lcdui.Alert) {
				dismissAlert();
			}
			press(SOFT_RIGHT);
		}
		waitFor("the title", () -> GameLoop.state == 1 && GameStateController.state == 14);
		// Leaving the map or losing the connection can leave a prompt over the title, and
		// SOFT_RIGHT closes it, as leaveTheGameToTheTitle asserts.
		if (GameStateController.downloadPromptShown || GameStateController.infoPopupShown) {
			press(SOFT_RIGHT);
		}
	}

	/** Title '1': the version check, then the server announcement over the area list (closed with FIRE). */
	private static void areaList() throws Exception {
		title();
		press('1');
		waitFor("the area list", () -> GameStateController.state == 17);
		press(FIRE);
	}

	/** The login menu (state 2) of the first area, "Север". */
	private static void loginMenu() throws Exception {
		areaList();
		// The first area is the one under the cursor when the list opens.
		press(FIRE);
		waitFor("the login menu", () -> GameStateController.state == 2);
	}

	/** In the login menu, opens entry (0 quick login, 1 log in, 2 register, 3 help, 4 options). */
	private static void menu(int entry) {
		// Counts from the first entry, so the cursor has to be on entry 0 when this is called.
		for (int k = 0; k < entry; k++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Login form: clears and types the phone and the password, then confirms. */
	private static void logIn(String phone, String password) throws Exception {
		menu(1);
		waitFor("the login form", () -> GameStateController.state == 4);
		RegistrationForm f = RegistrationForm.getInstance();
		// Each press of -8 removes one character, so text left over from an earlier test is
		// cleared before typing.
		while (f.phone.length() > 0) {
			press(-8);
		}
		type(phone);
		// DOWN moves from the phone field to the password field.
		press(DOWN);
		while (f.password.length() > 0) {
			press(-8);
		}
		type(password);
		press(FIRE);
	}

	/** On the map, opens the system menu and picks entry (MainMenu2 order: 2 Оплата ... 11 Выход). */
	private static void systemMenu(int entry) throws Exception {
		for (int k = 0; k < 5 && GameState.state != 9; k++) {
			press(SOFT_RIGHT); // the first key on a just-entered map can go unseen
		}
		waitFor("the system menu", () -> GameState.state == 9);
		MainMenu2 m = MainMenu2.getInstance();
		// cursor is read through reflection and moved one step per press. From cursor 2 to entry
		// 11 that takes nine DOWN presses.
		while ((Integer) field(m, "cursor") != entry) {
			press((Integer) field(m, "cursor") < entry ? DOWN : UP);
		}
		press(FIRE);
	}

	/** An account with characters, made through the program's own request builders (to the directory, same world). */
	private static void seed(String phone, String... nicks) {
		// Password 123456 is the one the login tests type for every seeded account.
		NetSender.register(phone, "123456", 2, 0);
		for (int k = 0; k < nicks.length; k++) {
			// Class arguments follow the index. Nicks 0, 1 and 2 get (1, 1), (2, 1) and (1, 2).
			NetSender.createCharacter(phone, nicks[k], 1 + k % 2, 1 + k / 2);
		}
		// Cleared first, so the wait below can only end on the list that answers this request, not
		// on a list left from earlier.
		RegistrationForm.characterNicks = null;
		NetSender.requestCharacterList(phone);
		waitFor("the seeded characters", () -> RegistrationForm.characterNicks != null
				&& RegistrationForm.characterNicks.length == nicks.length);
	}

	/**
	 * For events that need several failed requests, such as a lost connection. It polls every 50
	 * ms and fails the test after 40 s.
	 */
	private static void waitLong(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 40000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(50);
		}
	}

	private static DataInputStream savedRecord() throws Exception {
		// Opened with create set to false, so a missing store throws instead of producing an empty
		// one.
		RecordStore store = RecordStore.openRecordStore("gs", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	// ---- A1 start and title (issues 2 and 3) ----

	@Test
	public void startShowsSplashThenTitle() {
		assertTrue(GameLoop.running);
		assertSame(GameLoop.display, Tumo2MIDlet.display.getCurrent());
		// Taken from the states recorded at boot: the splash (1) first and the title (14) last.
		assertEquals(Integer.valueOf(1), introStates.get(0));
		assertEquals(Integer.valueOf(14), introStates.get(introStates.size() - 1));
	}

	@Test
	public void enteringLoadsTheShippedMap() throws Exception {
		title();
		enterGame("89990000107", "Акз");
		byte[] file;
		// The first map file of the entered zone, read straight from the classpath so its header
		// can be compared with what the program parsed.
		try (InputStream in = getClass().getResourceAsStream("/" + MapRenderer.getMapFileNames(GameState.zoneId)[0])) {
			file = in.readAllBytes();
		}
		GroupData map = GroupData.getInstance();
		assertEquals(GameState.zoneId, MapRenderer.currentMapId);
		assertEquals(file[1], map.kind);
		assertEquals(file[2], map.level);
		// The grid holds ints, so the file byte is masked to 0..255 before comparing.
		assertEquals(file[5] & 0xFF, map.grid[0][0]);
		title();
	}

	// ---- A2 version check and announcement ----

	@Test
	public void versionCheckShowsTheAnnouncement() throws Exception {
		title();
		press('1');
		waitFor("the area list", () -> GameStateController.state == 17);
		// Only the prefix is checked, because the number of players online follows it.
		assertTrue(shown("pageLines"), shown("pageLines").startsWith("Добро пожаловать на тестовый сервер! Игроков в игре: "));
		assertArrayEquals(new String[] {"Север", "Пробный"}, RegistrationForm.accountNames);
		title();
	}

	/** Title '1' while the directory publishes a newer client version than this one. */
	private static void updatePrompt() throws Exception {
		title();
		// Cleared in finally, so later version checks see the default version again.
		System.setProperty("standin.clientVersion", "1.0.1");
		try {
			press('1');
			waitFor("the update prompt", () -> GameStateController.wapPromptShown);
		} finally {
			System.clearProperty("standin.clientVersion");
		}
	}

	@Test
	public void outdatedClientGetsTheUpdatePrompt() throws Exception {
		updatePrompt();
		// The prompt is drawn over the title, and the state stays 14.
		assertEquals(14, GameStateController.state);
		assertTrue(shown("dialogLines").startsWith("Устаревшая версия"));
		press(SOFT_RIGHT);
		assertFalse(GameStateController.wapPromptShown);
	}

	/** MicroEmulator serves a link at once (platformRequest answers false): the game goes on at the title. */
	@Test
	public void confirmedUpdatePromptKeepsTheGameRunning() throws Exception {
		updatePrompt();
		// FIRE is pressed only once setup has finished, so the key reaches the prompt rather than
		// a title that is still being built.
		waitFor("the title set up", () -> !GameLoop.needsSetup);
		press(FIRE);
		assertFalse(GameStateController.wapPromptShown);
		assertTrue(GameLoop.running);
		assertEquals(14, GameStateController.state);
	}

	// ---- A3 server areas, A4 guest ----

	@Test
	public void areaUnderMaintenanceShowsNoticeOtherOpensLogin() throws Exception {
		areaList();
		// DOWN selects the second area. Phase 1 is the maintenance notice, SOFT_RIGHT sets the
		// phase back to 0, and UP returns to "Север".
		press(DOWN);
		press(FIRE);
		assertEquals(1, RegistrationForm.loginPhase);
		assertEquals("Обсуживание сервера временно приостановлено.", field(WindowUi.class, "title"));
		press(SOFT_RIGHT);
		assertEquals(0, RegistrationForm.loginPhase);
		press(UP);
		press(FIRE);
		waitFor("the login menu", () -> GameStateController.state == 2);
		// Choosing "Север" points the program at the server's login port.
		assertEquals("http://" + HOST + ":" + standin.GameServer.LOGIN_PORT, ConfigStore.serverUrl);
		title();
	}

	@Test
	public void guestPlaysOnTrialAreaAndCannotPay() throws Exception {
		areaList();
		press(DOWN);
		press(FIRE);
		// The first FIRE picks the trial area and the second goes on from it into the map as a
		// guest.
		press(FIRE);
		waitFor("the map", () -> GameLoop.state == 2 && GameState.state == 1);
		assertTrue(PlayerData.getInstance().playerName.startsWith("Гость"));
		// Entry 2 is Оплата, which a guest is refused with "Невозможно!".
		systemMenu(2);
		assertEquals("Невозможно!", shown("listLines"));
		press(FIRE);
		// FIRE closes the refusal, and SOFT_RIGHT leaves the system menu for the map.
		press(SOFT_RIGHT);
		waitFor("the map", () -> GameState.state == 1);
		title();
	}

	// ---- A5 register ----

	@Test
	public void registerAccount() throws Exception {
		loginMenu();
		menu(2);
		waitFor("the register form", () -> GameStateController.state == 5);
		type("89990000101");
		press(DOWN);
		type("654321");
		press(DOWN);
		type("654321");
		press(FIRE);
		// dismissAlert returns the text of the Alert it closes.
		assertEquals("Зарегистрировался", dismissAlert());
		waitFor("the login menu", () -> GameStateController.state == 2);
		logIn("89990000101", "654321");
		waitFor("the game-server list", () -> GameStateController.state == 8);
		title();
	}

	@Test
	public void registerRefusesDifferingPasswords() throws Exception {
		loginMenu();
		menu(2);
		waitFor("the register form", () -> GameStateController.state == 5);
		type("89990000101");
		press(DOWN);
		type("123456");
		press(DOWN);
		type("123457");
		press(FIRE);
		assertEquals("Введите пароль дважды", dismissAlert());
		// A refused form keeps the program on the register form, state 5.
		assertEquals(5, GameStateController.state);
		title();
	}

	/** Paid registration on an operator channel: its SMS and the activation SMS fail (unpaid), so login keeps asking. */
	@Test
	public void operatorAccountNeedsActivationSmsThatFailsUnpaid() throws Exception {
		loginMenu();
		// Both static settings are put back in finally, even if the registration assertion fails.
		// The later login therefore runs with the defaults and still gets the activation prompt.
		ScreenSize.channel = 7;
		ScreenSize.paidRegistration = true;
		try {
			menu(2);
			waitFor("the register form", () -> GameStateController.state == 5);
			type("89990000103");
			press(DOWN);
			type("123456");
			press(DOWN);
			type("123456");
			press(FIRE);
			assertEquals("Зарегистрировался", dismissAlert());
		} finally {
			ScreenSize.channel = 0;
			ScreenSize.paidRegistration = false;
		}
		logIn("89990000103", "123456");
		waitFor("the activation prompt", () -> GameStateController.state == 15);
		assertTrue(shown("dialogLines").startsWith("Пошлите сообщение, чтобы активировать счёт1"));
		// FIRE tries to send the activation SMS and gets the unpaid message; the next FIRE goes
		// back to the login form. Another FIRE logs in again with the fields still filled, and the
		// prompt returns.
		press(FIRE);
		assertEquals("Пошлите короткое сообщение!", shown("listLines"));
		press(FIRE);
		waitFor("the login form", () -> GameStateController.state == 4);
		press(FIRE);
		waitFor("the activation prompt again", () -> GameStateController.state == 15);
		title();
	}

	// ---- A6 log in ----

	@Test
	public void logInWithPhoneAndPassword() throws Exception {
		title();
		// seed talks to the server directly, so it runs before any key is pressed.
		seed("89990000102");
		loginMenu();
		logIn("89990000102", "123456");
		waitFor("the game-server list", () -> GameStateController.state == 8);
		assertArrayEquals(new String[] {"Сервер 1"}, RegistrationForm.getInstance().serverNames);
		title();
	}

	@Test
	public void logInRefusesShortPhoneAndWrongPassword() throws Exception {
		title();
		seed("89990000102");
		loginMenu();
		// A ten-digit phone number is refused before login, and the program stays on the login
		// form (4). SOFT_RIGHT goes back to the login menu.
		logIn("8999000010", "123456");
		assertTrue(dismissAlert().startsWith("В телефонном номере недостаточно цифр"));
		assertEquals(4, GameStateController.state);
		press(SOFT_RIGHT);
		logIn("89990000102", "111111");
		assertEquals("Неверный пароль", dismissAlert());
		title();
	}

	// ---- A7 quick login ----

	@Test
	public void quickLoginUsesSavedDetails() throws Exception {
		title();
		enterGame("89990000106", "Акж");
		title();
		DataInputStream saved = savedRecord();
		assertTrue(saved.readBoolean());
		// The layout checked here starts with a boolean flag, then one string, then the phone.
		saved.readUTF();
		assertEquals("89990000106", saved.readUTF());
		loginMenu();
		// Entry 0 uses the saved details, so the map is reached without typing anything.
		menu(0);
		waitFor("the map", () -> GameLoop.state == 2 && GameState.state == 1);
		assertEquals("Акж", PlayerData.getInstance().playerName);
		title();
	}

	// ---- A8 game server, character, enter ----

	@Test
	public void chooseServerAndSecondCharacterEntersGame() throws Exception {
		title();
		seed("89990000100", "Ака", "Акб");
		loginMenu();
		logIn("89990000100", "123456");
		waitFor("the game-server list", () -> GameStateController.state == 8);
		press(FIRE);
		waitFor("the character list", () -> GameStateController.state == 9);
		assertArrayEquals(new String[] {"Ака", "Акб"}, RegistrationForm.characterNicks);
		// RIGHT moves from the first character to the second.
		press(RIGHT);
		press(FIRE);
		waitFor("the map", () -> GameLoop.state == 2 && GameState.state == 1);
		assertEquals("Акб", PlayerData.getInstance().playerName);
		// charIds is in list order, so index 1 is the second character.
		assertEquals(RegistrationForm.charIds[1], PlayerData.getInstance().playerId);
		assertTrue(NetworkSender.enabled);
		title();
	}

	@Test
	public void characterAlreadyInGameIsRefusedTillItsProgramStopsPolling() throws Exception {
		// The peer already has this character in the game when the login starts.
		new Peer("89990000105", "Акд");
		loginMenu();
		logIn("89990000105", "123456");
		waitFor("the game-server list", () -> GameStateController.state == 8);
		press(FIRE);
		waitFor("the character list", () -> GameStateController.state == 9);
		press(FIRE);
		assertEquals("Персонаж находится в игре", dismissAlert());
		waitFor("the character list", () -> GameStateController.state == 9);
		// The peer's program ended without leaving: after the timeout (shortened here) it may enter again.
		System.setProperty("standin.onlineMillis", "2000");
		try {
			sleep(2500);
			press(FIRE);
			waitFor("the map", () -> GameLoop.state == 2 && GameState.state == 1);
		} finally {
			System.clearProperty("standin.onlineMillis");
		}
		assertEquals("Акд", PlayerData.getInstance().playerName);
		title();
	}

	// ---- A9 create a character ----

	@Test
	public void createCharacterOfChosenClass() throws Exception {
		title();
		seed("89990000108");
		loginMenu();
		logIn("89990000108", "123456");
		waitFor("the game-server list", () -> GameStateController.state == 8);
		press(FIRE);
		waitFor("the character list", () -> GameStateController.state == 9);
		press(FIRE);
		waitFor("the class choice", () -> GameStateController.state == 10);
		press(FIRE);
		waitFor("the name form", () -> GameStateController.state == 12 && RegistrationForm.getInstance().nameField != null);
		// The text is set directly on the name field, and command then runs the form's ОК command.
		RegistrationForm.getInstance().nameField.setString("");
		command("ОК");
		assertEquals("Ник неможет быть пустым!", dismissAlert());
		waitFor("the class choice", () -> GameStateController.state == 10);
		press(FIRE);
		waitFor("the name form", () -> GameStateController.state == 12);
		RegistrationForm.getInstance().nameField.setString("Акаки");
		command("ОК");
		// "Акаки" has five letters and "Аки", used below, has three. Each refusal returns to the
		// class choice.
		assertEquals("Ник слишком длинный", dismissAlert());
		waitFor("the class choice", () -> GameStateController.state == 10);
		// Two RIGHT presses select the third class, which is group 2 counting from 0.
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		waitFor("the name form", () -> GameStateController.state == 12);
		RegistrationForm.getInstance().nameField.setString("Аки");
		command("ОК"); // "Перс создан" flashes, the list is asked again
		waitFor("the new character in the list", () -> GameStateController.state == 9
				&& RegistrationForm.characterNicks.length == 1);
		assertEquals("Аки", RegistrationForm.characterNicks[0]);
		assertEquals(2, RegistrationForm.classGroups[0]); // the third class: Дьявол
		assertEquals(1, RegistrationForm.classSubtypes[0]);
		title();
	}

	// ---- A10 options and help ----

	@Test
	public void titleOptionsSwitchAndSaveSound() throws Exception {
		title();
		press('2');
		waitFor("the options", () -> GameStateController.state == 7);
		press(FIRE);
		// FIRE on the first entry switches sound off; then DOWN moves to the gateway switch.
		assertFalse(Music.soundEnabled);
		assertEquals(10, RegistrationForm.getInstance().subState);
		press(DOWN);
		try {
			press(FIRE); // the gateway switch: nothing is sent while it is on
			assertTrue(ConfigStore.useProxy);
			assertEquals(11, RegistrationForm.getInstance().subState);
			press(FIRE);
			assertFalse(ConfigStore.useProxy);
		} finally {
			// Restored in finally, so later tests still reach the server.
			ConfigStore.useProxy = false;
		}
		// UP goes back to the sound entry, and SOFT_LEFT saves and returns to the title.
		press(UP);
		press(SOFT_LEFT);
		waitFor("the title", () -> GameStateController.state == 14);
		DataInputStream saved = savedRecord();
		// When the flag is set, four strings and an int follow it, as in quick login. After them
		// comes one string, and then the sound flag.
		if (saved.readBoolean()) {
			saved.readUTF();
			saved.readUTF();
			saved.readUTF();
			saved.readUTF();
			saved.readInt();
		}
		saved.readUTF();
		assertFalse(saved.readBoolean());
		press('2');
		waitFor("the options", () -> GameStateController.state == 7);
		assertEquals(0, RegistrationForm.getInstance().cursor);
		// Switches sound back on, so later tests run with the value it had at the start.
		press(FIRE);
		assertTrue(Music.soundEnabled);
		press(SOFT_LEFT);
		waitFor("the title", () -> GameStateController.state == 14);
	}

	@Test
	public void helpShowsTheHelpText() throws Exception {
		loginMenu();
		menu(3);
		waitFor("the help", () -> GameStateController.state == 6);
		String help;
		try (InputStream in = getClass().getResourceAsStream("/txt/help.txt")) {
			help = new String(in.readAllBytes(), "UTF-8");
		}
		// Removing the "/m" markers and all whitespace makes the comparison independent of how the
		// screen breaks lines.
		assertEquals(help.replace("/m", "").replaceAll("\\s", ""), shown("pageLines").replaceAll("\\s", ""));
		press(SOFT_RIGHT);
		waitFor("the login menu", () -> GameStateController.state == 2);
		title();
	}

	// ---- A11 leave, lost connection (issue 6: network round trip and failure) ----

	@Test
	public void leaveTheGameToTheTitle() throws Exception {
		title();
		enterGame("89990000104", "Акл");
		systemMenu(11);
		press(FIRE);
		waitFor("the title", () -> GameLoop.state == 1 && GameStateController.state == 14);
		// Leaving switches off NetworkSender and shows the download prompt over the title.
		assertFalse(NetworkSender.enabled);
		assertTrue(GameStateController.downloadPromptShown);
		press(SOFT_RIGHT);
		assertFalse(GameStateController.downloadPromptShown);
	}

	@Test
	public void confirmedDownloadPromptKeepsTheGameRunning() throws Exception {
		title();
		enterGame("89990000110", "Акн");
		systemMenu(11);
		press(FIRE);
		// Waits until setup has finished as well, so the FIRE reaches the prompt.
		waitFor("the download prompt", () -> GameLoop.state == 1 && GameStateController.downloadPromptShown && !GameLoop.needsSetup);
		press(FIRE);
		assertFalse(GameStateController.downloadPromptShown);
		assertTrue(GameLoop.running);
		assertEquals(14, GameStateController.state);
	}

	@Test
	public void lostConnectionReturnsToTheTitle() throws Exception {
		title();
		enterGame("89990000109", "Акм");
		// Restarted in finally, so the tests that follow have a game server again.
		standin.GameServer.stop();
		try {
			// waitLong is used because the return to the title comes only after requests have
			// failed repeatedly.
			waitLong("the title", () -> GameLoop.state == 1 && GameStateController.state == 14);
		} finally {
			standin.GameServer.start();
		}
		assertEquals("Потеряно соединение.", shown("listLines"));
		// The lost-connection message stays shown until FIRE closes the popup.
		assertTrue(GameStateController.infoPopupShown);
		press(FIRE);
		assertFalse(GameStateController.infoPopupShown);
	}

	/** A request built by NetSender goes out through ByteUtil; the 161 reply (SELECT_CHAR + ENTER + pushes) is split by handlePacket. */
	@Test
	public void requestAndBatchedReplyReachTheHolders() throws Exception {
		title();
		NetSender.setUrl("http://" + HOST + ":" + standin.GameServer.GAME_PORT);
		// Sent directly to the game port with no keys pressed. The batched reply alone brings the
		// program onto the map.
		NetSender.selectCharacter(0, null);
		waitFor("the map", () -> GameLoop.state == 2 && GameState.state == 1);
		assertTrue(NetworkSender.enabled); // from the SELECT_CHAR packet
		assertTrue(PlayerData.getInstance().playerName.startsWith("Гость")); // from the ENTER packet
		// substring(5) drops the five letters of "Гость", and what remains must be the player id.
		assertEquals(PlayerData.getInstance().playerName.substring(5), String.valueOf(PlayerData.getInstance().playerId));
		title();
	}

	@Test
	public void non200ReplyCountsAsFailedRequestAndLosesConnection() throws Exception {
		title();
		areaList();
		press(DOWN);
		press(FIRE);
		press(FIRE);
		waitFor("the map", () -> GameLoop.state == 2 && GameState.state == 1);
		// An array, so the handler lambda can count calls through a variable that is effectively
		// final.
		int[] hits = {0};
		// Port 0 lets the system pick a free port, which is read back below.
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
		busy.createContext("/", ex -> {
			hits[0]++;
			ex.getRequestBody().readAllBytes();
			// Every request is read fully and answered 503 with -1, that is, with no response
			// body.
			ex.sendResponseHeaders(503, -1);
			ex.close();
		});
		busy.start();
		try {
			// From now on the program's requests go to the busy server; the first rejected one
			// shows up in RequestStatus.
			ConfigStore.serverUrl = "http://127.0.0.1:" + busy.getAddress().getPort();
			waitFor("a failed request", () -> RequestStatus.getFailCount() >= 1);
			waitLong("the title", () -> GameLoop.state == 1 && GameStateController.state == 14);
		} finally {
			busy.stop(0);
		}
		// At least two rejected requests were counted before the program returned to the title.
		assertTrue(hits[0] >= 2);
		assertEquals("Потеряно соединение.", shown("listLines"));
		press(FIRE);
	}
}
