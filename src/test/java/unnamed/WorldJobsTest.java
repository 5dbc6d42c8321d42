/*
 * Checks walking, monsters, portals, world-map travel, NPC menus, players in the location and a
 * guest's notices. Keys are sent, then game state, public fields and, through field and shown,
 * private ones are read. Each test starts with home, which enters the game as one character and
 * returns through the left portal if zone 2 is still showing. Walking either taps keys or holds
 * one down through GameLoop.display until coordinates or the zone change; throughPortal makes up
 * to three attempts. Peers join the location as other players and are mostly sent LEAVE before the
 * test ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * The world jobs W1-W7 (walk, monsters, portal, world map, NPC, players in the location, notices) and the
 * three screen hosts (personal menu, system menu, NPC) entered from the map and left through the program's loop.
 */
public class WorldJobsTest {
	/** On the map of zone 1 ("Город"); comes back through the portal from zone 2 when a test left it there. */
	private static void home() throws Exception {
		enterGame("89990000111", "Мир");
		// Positions are in 16-pixel tiles: 3 * 16 = 48 on row 11 (y 176), from where LEFT leads
		// into zone 1.
		if (GameState.zoneId == 2) {
			walkTo(3 * 16, 11 * 16);
			throughPortal(LEFT, 1);
		}
	}

	/** Holds a walking key until the map of that zone is shown (a portal on the way); steps back and retries. */
	private static void throughPortal(int key, int zone) {
		for (int attempt = 0; attempt < 3; attempt++) {
			// Each attempt starts only once GameLoop.needsSetup is false.
			waitFor("the screen set up", () -> !GameLoop.needsSetup);
			GameLoop.display.keyPressed(key);
			// The key stays down for up to 6 seconds, checked every tick, until zone, map state 1
			// and finished setup all hold.
			long end = System.currentTimeMillis() + 6000;
			while (System.currentTimeMillis() < end && !(GameState.zoneId == zone && GameState.state == 1 && !GameLoop.needsSetup)) {
				sleep(ScreenSize.tickDelay);
			}
			GameLoop.display.keyReleased(key);
			sleep(3 * ScreenSize.tickDelay);
			if (GameState.zoneId == zone && GameState.state == 1) {
				return;
			}
			// After a miss, steps 24 pixels away from the portal side and tries again; the third
			// miss fails the test.
			walk(key == LEFT ? RIGHT : LEFT, player().centerX + (key == LEFT ? 24 : -24));
		}
		throw new AssertionError("no portal to zone " + zone);
	}

	/** On the map, opens the personal menu (MainMenu) and picks the entry with this item code (6 people). */
	private static void personalMenu(int item) throws Exception {
		press(SOFT_LEFT);
		waitFor("the personal menu", () -> GameState.state == 2);
		// Presses DOWN until the entry under MainMenu.cursor has this item code.
		while (((byte[]) field(MainMenu.class, "items"))[MainMenu.cursor] != item) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** On the map, opens the system menu (MainMenu2) and picks entry (6 world map, 11 leave). */
	private static void systemMenu(int entry) throws Exception {
		press(SOFT_RIGHT);
		waitFor("the system menu", () -> GameState.state == 9);
		MainMenu2 m = NpcScreenHost.getInstance().game.mainMenu;
		// The direction is recomputed from the private cursor before each press.
		while ((Integer) field(m, "cursor") != entry) {
			press((Integer) field(m, "cursor") < entry ? DOWN : UP);
		}
		press(FIRE);
	}

	/** On the world map (GameState 8), moves the cursor onto a zone group's spot and asks to travel there. */
	private static void travelTo(int group) {
		GameScene s = NpcScreenHost.getInstance().game.scene;
		// The target is the group's spot, 2 pixels lower. The cursor counts as there within 2
		// pixels on each axis; each axis is held separately.
		int x = s.groupX[group], y = s.groupY[group] + 2;
		holdUntil(s.cursorX < x ? RIGHT : LEFT, () -> Math.abs(s.cursorX - x) <= 2);
		holdUntil(s.cursorY < y ? DOWN : UP, () -> Math.abs(s.cursorY - y) <= 2);
		// Names are compared rather than indices, so a group with the same zone name also passes.
		assertEquals(GameScene.zoneNames[group], GameScene.zoneNames[s.cursorGroup]);
		press(FIRE);
		press(FIRE);
	}

	private static void holdUntil(int key, java.util.function.BooleanSupplier done) {
		GameLoop.display.keyPressed(key);
		try {
			waitFor("the cursor", done);
		} finally {
			// Released in finally, so a timed-out wait does not leave the key held for later
			// tests.
			GameLoop.display.keyReleased(key);
			sleep(3 * ScreenSize.tickDelay);
		}
	}

	// ---- W1 walk ----

	@Test
	public void walkingScrollsTheViewAndWallsBlock() throws Exception {
		home();
		MapRenderer map = NpcScreenHost.getInstance().game.scene.map;
		// Starts at x 88; walking right must stop exactly at 12 * 16 + 8 = 200, and scrollX must
		// grow.
		walkTo(5 * 16 + 8, 11 * 16);
		int scroll = map.scrollX;
		assertEquals(12 * 16 + 8, walk(RIGHT, 12 * 16 + 8));
		assertTrue("the view follows the player", map.scrollX > scroll);
		// Row 0 is wall: walking up stops below it.
		int stop = walk(UP, 0);
		// Accepted stop range is y 16 up to but not including 48.
		assertTrue("stopped at the wall, y " + stop, stop >= 16 && stop < 3 * 16);
		walkTo(5 * 16 + 8, 11 * 16);
	}

	// ---- W2 monsters ----

	@Test
	public void killingAMonsterOnTheFieldEarnsWhatTheServerCounts() throws Exception {
		home();
		walkTo(15 * 16, 11 * 16);
		throughPortal(RIGHT, 2);
		GameScene scene = NpcScreenHost.getInstance().game.scene;
		// scene.mode serves as the kill count: the attack loop ends as soon as it grows.
		int kills = scene.mode, exp = PlayerData.getInstance().stats.exp;
		Actor monster = SlotTable.getSlot(1);
		waitFor("the monster", () -> monster.kind == 1 && monster.hp > 0);
		assertEquals("Слизень", monster.name);
		// At most 200 rounds. When the monster is more than 6 pixels off vertically or 28
		// horizontally, walk to 22 pixels beside it on the near side; then face it and press FIRE.
		for (int k = 0; k < 200 && scene.mode == kills; k++) {
			Actor p = player();
			if (Math.abs(monster.centerY - p.centerY) > 6 || Math.abs(monster.centerX - p.centerX) > 28) {
				walkTo(monster.centerX + (p.centerX < monster.centerX ? -22 : 22), monster.centerY);
			}
			press(monster.centerX > player().centerX ? RIGHT : LEFT);
			press(FIRE);
		}
		assertEquals(kills + 1, scene.mode);
		// This monster adds 25 exp, so 100 becomes 125.
		waitFor("the reward", () -> PlayerData.getInstance().stats.exp == exp + 25);
		waitFor("the role bar gone with its target", () -> !scene.showRoleBar);
		walkTo(3 * 16, 11 * 16);
		throughPortal(LEFT, 1);
		talkToNpc();
		backToMap();
	}

	// ---- W3 portal ----

	@Test
	public void portalLeadsToTheFieldAndBack() throws Exception {
		home();
		walkTo(15 * 16, 11 * 16);
		throughPortal(RIGHT, 2);
		assertEquals("Поле", GroupData.getInstance().title);
		// Arrival x is 2 * 16 + 8 = 40 in the field and 17 * 16 + 8 = 280 back in town; the walk
		// left to 240 moves off the arrival spot.
		assertEquals(2 * 16 + 8, player().centerX);
		throughPortal(LEFT, 1);
		assertEquals("Город", GroupData.getInstance().title);
		assertEquals(17 * 16 + 8, player().centerX);
		walk(LEFT, 15 * 16);
	}

	// ---- W4 world map (and the system menu host) ----

	@Test
	public void worldMapRefusesLowLevelAndTravelsForMoney() throws Exception {
		home();
		systemMenu(6);
		waitFor("the world map", () -> GameState.state == 8);
		travelTo(1);
		// Refusal shows as world-map state 8 with the private mapMode at 3.
		waitFor("the refusal", () -> GameState.state == 8 && (Integer) field(GameState.class, "mapMode") == 3);
		assertEquals("У вас низкий уровень, невозможно перейти", shown("listLines"));
		press(FIRE);
		press(SOFT_RIGHT);
		waitFor("the map", () -> GameState.state == 1);

		walkTo(15 * 16, 11 * 16);
		throughPortal(RIGHT, 2);
		int money = PlayerData.getInstance().activeStats.money;
		systemMenu(6);
		waitFor("the world map", () -> GameState.state == 8);
		travelTo(0);
		waitFor("the town", () -> GameState.zoneId == 1 && GameState.state == 1);
		// Travel costs 20, so 30000 becomes 29980, and the player arrives at x 280.
		assertEquals(money - 20, PlayerData.getInstance().activeStats.money);
		assertEquals(17 * 16 + 8, player().centerX);
		walk(LEFT, 15 * 16);
	}

	@Test
	public void systemMenuHostOpensItsHelpScreenAndReturns() throws Exception {
		home();
		systemMenu(7);
		MainMenu2 m = NpcScreenHost.getInstance().game.mainMenu;
		assertEquals(9, GameState.state);
		// The help page is system-menu state 4; one FIRE returns it to 0.
		assertEquals(4, m.state);
		assertTrue(shown("pageLines").length() > 0);
		press(FIRE);
		assertEquals(0, m.state);
		press(SOFT_RIGHT);
		waitFor("the map", () -> GameState.state == 1);
	}

	// ---- W5 NPC (and the NPC host) ----

	@Test
	public void talkingToTheNpcListsItsCardActionsAndOpensOne() throws Exception {
		home();
		talkToNpc();
		assertEquals(4, NpcScreenHost.getNpcId());
		assertEquals("Старейшина", NpcScreenHost.name);
		// The private count field is a Byte and must hold 30 actions.
		assertEquals(30, ((Byte) field(NpcScreenHost.getInstance().npcMenu, "count")).intValue());
		npcAction(7);
		waitFor("the clan screen", () -> NpcScreenHost.getInstance().mode == 17);
		backToMap();
	}

	@Test
	public void hashBeforeTheServerAnsweredShowsWait() throws Exception {
		home();
		walkTo(10 * 16 + 8, 8 * 16);
		walk(UP, 7 * 16);
		// As after a transport item, until the server's answer has come.
		GameState.setEnabled(false);
		try {
			press('#');
			assertEquals(1, GameState.state);
			assertTrue(((Vector<?>) field(GameScene.class, "popups")).contains("Вам ещё неприслали ответ, подождите..."));
		} finally {
			GameState.setEnabled(true);
		}
	}

	// ---- W6 people in the location (and the personal menu host) ----

	@Test
	public void peopleInTheLocationListsAnotherPlayerToActOn() throws Exception {
		home();
		Peer peer = new Peer("89990000112", "Друж");
		waitFor("the other player in the location", () -> Arrays.asList(GroupData.getInstance().memberNames).contains("Друж"));
		personalMenu(6);
		PlayerListScreen people = ScreenController.getInstance().people;
		String[] names = (String[]) field(people, "playerNames");
		int at = Arrays.asList(names).indexOf("Друж");
		for (int k = 0; k < at; k++) {
			press(DOWN);
		}
		press(FIRE);
		// pickOptions is private and static; it is called with this player's side and 2. The index
		// of action code 4 in its result gives the number of RIGHT presses, and none when the code
		// is absent.
		java.lang.reflect.Method pick = PlayerListScreen.class.getDeclaredMethod("pickOptions", byte.class, byte.class);
		pick.setAccessible(true);
		int[] options = (int[]) pick.invoke(null, PlayerData.getInstance().activeStats.sideId, (byte) 2);
		int friend = Arrays.stream(options).boxed().toList().indexOf(4);
		for (int k = 0; k < friend; k++) {
			press(RIGHT);
		}
		press(FIRE);
		assertEquals("Пригласить...", shown("listLines"));
		press(FIRE);
		backToMap();
		peer.send(NetSender.LEAVE, peer.id, w -> { });
		waitFor("the other player gone", () -> !Arrays.asList(GroupData.getInstance().memberNames).contains("Друж"));
	}

	/** Back from an action bar scrolled right, then onto a player of the other race: his shorter bar paints. */
	@Test
	public void actionBarScrolledThenAnotherRacePaints() throws Exception {
		home();
		byte own = PlayerData.getInstance().activeStats.sideId;
		// 3 - own swaps sides 1 and 2, so the second Peer is of the other side.
		Peer same = new Peer("89990000114", "Свой", own, 1), other = new Peer("89990000115", "Чужой", 3 - own, 1);
		waitFor("both in the location", () -> Arrays.asList(GroupData.getInstance().memberNames).containsAll(Arrays.asList("Свой", "Чужой")));
		personalMenu(6);
		PlayerListScreen people = ScreenController.getInstance().people;
		for (String nick : new String[] {"Свой", "Чужой"}) {
			int at = Arrays.asList((String[]) field(people, "playerNames")).indexOf(nick);
			while ((Integer) field(people, "selectedIndex") != at) {
				press((Integer) field(people, "selectedIndex") < at ? DOWN : UP);
			}
			if (nick.equals("Свой")) {
				press(FIRE);
				for (int k = 0; k < 5; k++) {
					press(RIGHT); // to the bar's last action, scrolled right
				}
				press(SOFT_RIGHT);
			}
		}
		// Painting into an offscreen image of screen size must complete without throwing.
		people.paint(javax.microedition.lcdui.Image.createImage(ScreenSize.width, ScreenSize.height).getGraphics());
		backToMap();
		same.send(NetSender.LEAVE, w -> { });
		other.send(NetSender.LEAVE, w -> { });
	}

	@Test
	public void aPlayerWhoseProgramStoppedPollingLeavesTheLocation() throws Exception {
		home();
		new Peer("89990000113", "Тень");
		waitFor("the other player in the location", () -> Arrays.asList(GroupData.getInstance().memberNames).contains("Тень"));
		System.setProperty("standin.onlineMillis", "3000"); // the timeout, shortened here
		try {
			waitFor("the other player gone", () -> !Arrays.asList(GroupData.getInstance().memberNames).contains("Тень"));
		} finally {
			// Cleared in finally so later tests keep the normal timeout.
			System.clearProperty("standin.onlineMillis");
		}
	}

	@Test
	public void aRepeatedLeaveDropsNoOtherPlayer() throws Exception {
		home();
		Peer gone = new Peer("89990000117", "Ушёл");
		Peer stays = new Peer("89990000118", "Тут");
		waitFor("both in the location", () -> Arrays.asList(GroupData.getInstance().memberNames).containsAll(Arrays.asList("Ушёл", "Тут")));
		gone.send(NetSender.LEAVE, gone.id, w -> { });
		waitFor("the player who left gone", () -> !Arrays.asList(GroupData.getInstance().memberNames).contains("Ушёл"));
		// A second LEAVE and then SELECT_CHAR bring the same player back.
		gone.send(NetSender.LEAVE, gone.id, w -> { }); // the stand-in tells the location once more
		gone.send(NetSender.SELECT_CHAR, gone.id, w -> w.writeUTF("89990000117")); // and back in the game
		waitFor("the player back", () -> Arrays.asList(GroupData.getInstance().memberNames).contains("Ушёл"));
		// The list must be exactly Тут then Ушёл: the rejoined player last, with no other player
		// dropped by the repeated LEAVE.
		assertEquals(Arrays.asList("Тут", "Ушёл"), Arrays.asList(GroupData.getInstance().memberNames));
		gone.send(NetSender.LEAVE, gone.id, w -> { });
		stays.send(NetSender.LEAVE, w -> { });
	}

	@Test
	public void emptyLocationSaysNoPlayers() throws Exception {
		home();
		walkTo(15 * 16, 11 * 16);
		throughPortal(RIGHT, 2);
		personalMenu(6);
		// Zone 2 has no other players, so the people entry shows only this page.
		assertEquals("Локация без игроков!", shown("pageLines"));
		backToMap();
	}

	// ---- W7 notices ----

	@Test
	public void guestOnTheTrialAreaGetsTheNotices() throws Exception {
		home();
		systemMenu(11);
		press(FIRE);
		waitFor("the title", () -> GameLoop.state == 1 && GameStateController.state == 14);
		// The download prompt is shown only sometimes; SOFT_RIGHT closes it before '1' is pressed.
		if (GameStateController.downloadPromptShown) {
			press(SOFT_RIGHT);
		}
		press('1');
		waitFor("the area list", () -> GameStateController.state == 17);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		waitFor("the map", () -> GameLoop.state == 2 && GameState.state == 1);
		String nick = PlayerData.getInstance().playerName;
		String[] notices = new String[3];
		// Three notices, each awaited until the response is no longer pending. After each of the
		// first two, FIRE leads to the help prompt, which a second FIRE closes.
		for (int k = 0; k < 3; k++) {
			waitFor("notice " + (k + 1), () -> GameState.state == 11 && !(Boolean) field(GameState.class, "waitingResponse"));
			notices[k] = shown("listLines");
			press(FIRE);
			if (k < 2) {
				assertEquals("Ознакомтесь с помощью", shown("listLines"));
				press(FIRE);
			}
		}
		waitFor("the map", () -> GameState.state == 1);
		// The first notice must name the player and the town, and the second must end with the
		// money line of 30000.
		assertTrue(notices[0], notices[0].startsWith("Добро пожаловать, " + nick + "! Вы в локации «Город»"));
		assertTrue(notices[1], notices[1].endsWith("Денег у вас: 30000."));
		assertTrue(notices[2], notices[2].startsWith("Пробная игра: уровень 1"));
	}
}
