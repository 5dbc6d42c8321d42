/*
 * Drives battle and character jobs end to end by simulated key presses through the game's loop,
 * with an in-process game server on the other side whose records the tests read by reflection.
 * Before each test, enterGame puts one fixed account on the map; after each, backOnTheMap presses
 * keys until the map returns. Helpers move menu cursors by pressing arrows until a cursor field
 * matches a target index, then confirm with FIRE. waitFor and waitText poll for the state or
 * message text that follows, and Peer objects act as second players that send and poll packets.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Battle and character jobs (B1-B3, C1-C3), driven by keys through the program's own loop against the stand-in. */
public class BattleJobsTest {
	static final String PHONE = "89990000120", NICK = "Бой";
	/**
	 * Counts the Peer players made so far and is never reset, so each second player gets a
	 * distinct phone and nick for the whole run.
	 */
	static int peers;

	@Before
	public void onTheMap() throws Exception {
		enterGame(PHONE, NICK);
	}

	/** A failed test leaves its screen: back to the map for the next one. */
	@After
	public void backOnTheMap() {
		// Stops after 12 presses, once the map (state 1) shows, or when GameLoop.state is no
		// longer 2; FIRE is pressed in battle (state 5), the right soft key elsewhere.
		for (int k = 0; k < 12 && GameState.state != 1 && GameLoop.state == 2; k++) {
			press(GameState.state == 5 ? FIRE : SOFT_RIGHT);
		}
	}

	// ---- C1 ----

	@Test
	public void spendsAndWashesAttributePointsButNotMoreThanItHas() throws Exception {
		PlayerData pd = PlayerData.getInstance();
		// stats.armor holds the unspent attribute points, as the later asserts on it show.
		int points = pd.stats.armor, strength = pd.activeStats.strength, attack = pd.activeStats.intellect;
		assertTrue(points >= 2);
		WashScreen wash = openCharacter(0, 8).wash;
		press('1');
		press(RIGHT);
		press(DOWN);
		press(FIRE);
		type("2");
		press(FIRE);
		waitText("Успех");
		waitFor("the stand-in's stats", () -> pd.activeStats.strength == strength + 2);
		assertEquals(points - 2, pd.stats.armor);
		// Each strength point adds 2 to activeStats.intellect here: +2 strength gives +4.
		assertEquals(attack + 4, pd.activeStats.intellect);
		press(FIRE);
		press(FIRE);
		// Asking for 99 points, more than remain, is refused and leaves the point count unchanged.
		type("99");
		press(FIRE);
		waitText("У вас нет очков.");
		assertEquals(points - 2, pd.stats.armor);
		// Washing one point back out of strength takes a water.
		int water = pd.countItem((short) 0x1200);
		press(FIRE);
		// Backs out with the right soft key for as long as WashScreen's state is 2.
		while ((Byte) field(wash, "state") == 2) {
			press(SOFT_RIGHT);
		}
		press(LEFT);
		press(FIRE);
		press(FIRE);
		type("1");
		press(FIRE);
		waitText("Смыто");
		// Washing 1 point costs 1 water, moves strength from +2 to +1 and points from points-2 to
		// points-1.
		assertEquals(water - 1, pd.countItem((short) 0x1200));
		assertEquals(strength + 1, pd.activeStats.strength);
		assertEquals(points - 1, pd.stats.armor);
		backToMap();
	}

	// ---- C2 ----

	@Test
	public void improvesAndLowersASkillSetsAShortcutButNotWithoutSkillPoints() throws Exception {
		PlayerData pd = PlayerData.getInstance();
		SkillScreen skills = openCharacter(1, 12).helper;
		waitFor("the skill grid", () -> (Byte) field(skills, "state") == 2);
		// Skill points are read only after the grid is showing.
		int points = pd.stats.skillPoints;
		assertTrue(points >= 1);
		// The grid of a class-1 player: plain attack 1, fire ball 5, passive 6 (3 points).
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		// Two steps right is the passive skill; improving it with '1' is refused for lack of skill
		// points.
		press('1');
		waitText("недостаток навыков");
		press(FIRE);
		press(FIRE);
		press(LEFT);
		// level(5) is read before improving, so the expected level after success is that plus one.
		int level = level(5);
		press(FIRE);
		press('1');
		press(FIRE);
		waitText("Успех");
		assertEquals(level + 1, level(5));
		assertEquals(points - 1, pd.stats.skillPoints);
		// Lowering it again takes a skill coin and gives the point back.
		press(FIRE);
		press('3');
		press(FIRE);
		// Polled rather than asserted at once: the level returns to its old value only when the
		// reply is applied.
		waitFor("the skill lowered", () -> level(5) == level);
		assertEquals(points, pd.stats.skillPoints);
		press(FIRE);
		press(FIRE);
		// Shortcut: the bar above the grid, then the skill, then slot 1.
		press(LEFT);
		press(UP);
		press(FIRE);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		waitText("Установлен");
		// Slot 1 of equippedIds and levels must now hold skill 5 and its current level; the
		// server's copy is polled through its hero's bar array.
		assertEquals(5, pd.equippedIds[1]);
		assertEquals(level(5), pd.levels[1]);
		Object hero = hero(pd.playerId);
		waitFor("the bar at the stand-in", () -> ((int[]) field(hero, "bar"))[1] == 5);
		backToMap();
	}

	// ---- B3 ----

	@Test
	public void fightsTheBattlefieldGuardUntilItsHpIsGoneAndCollectsTheReward() throws Exception {
		PlayerData pd = PlayerData.getInstance();
		BattleMenu menu = openBattlefield();
		press(FIRE);
		waitFor("the ranking", () -> (Byte) field(menu, "state") == 3);
		assertTrue(java.util.Arrays.asList(CardData.getEntryNames()).contains("Страж поля"));
		press(SOFT_RIGHT);
		fieldMenu(menu, 3);
		// Claiming the reward before any win gives the no-reward message, which FIRE dismisses.
		waitText("Вы не получите награду");
		press(FIRE);
		startFieldBattle(menu);
		BattleScreen bs = BattleScreen.getInstance();
		// activeUnit is the player's slot, so 1 - activeUnit is the other side's slot in
		// SlotTable.
		int guard = 1 - bs.activeUnit;
		int exp = pd.stats.exp, level = pd.activeStats.level;
		// At most 12 rounds of the first skill; the loop ends early once the battle screen reaches
		// its end state 9.
		for (int k = 0; k < 12 && bs.state != 9; k++) {
			useSkill(0);
		}
		waitFor("the battle's end", () -> bs.state == 9);
		// retreatFlag 1 marks this win, while the escape test expects 2.
		assertEquals(1, bs.retreatFlag);
		assertEquals(0, SlotTable.getSlot(guard).hp);
		assertTrue(SlotTable.getSlot(bs.activeUnit).hp > 0);
		waitFor("the map", () -> GameState.state == 1);
		// Either exp or level changing counts, since a win can push exp across a level threshold.
		waitFor("the stand-in's exp", () -> pd.stats.exp != exp || pd.activeStats.level != level);
		// Taken after the battle so only the reward is measured: +100 money and +2 water, on the
		// server and in the local bag.
		int money = pd.activeStats.money, water = serverCount(0x1200);
		fieldMenu(openBattlefield(), 3);
		waitText("Успешно награждены");
		assertTrue(text().contains("Деньги: 100"));
		assertEquals(water + 2, serverCount(0x1200));
		waitFor("the reward in the bag", () -> pd.countItem((short) 0x1200) == water + 2);
		assertEquals(money + 100, pd.activeStats.money);
		backToMap();
	}

	// ---- B1 ----

	@Test
	public void usesASkillAndARucksackItemThenEscapesAndLoses() throws Exception {
		PlayerData pd = PlayerData.getInstance();
		startFieldBattle(openBattlefield());
		BattleScreen bs = BattleScreen.getInstance();
		Actor guard = SlotTable.getSlot(1 - bs.activeUnit);
		// At least one item 1103 is needed, since one is used and the last check expects one
		// fewer.
		int potions = pd.countItem((short) 1103);
		assertTrue(potions > 0);
		// The passive skill (third in the list) is refused; the fire ball hits.
		battleMenu(0);
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		// message may be null, so String.valueOf turns it into text before startsWith.
		waitFor("the passive refusal", () -> String.valueOf(bs.message).startsWith("Пассивные навыки"));
		press(LEFT);
		press(FIRE);
		// The round counts as played once the menu is back (state 1) and the guard has lost hp.
		waitFor("the round", () -> bs.state == 1 && guard.hp < guard.maxHp);
		// The battle potion from the rucksack; then the rucksack is not recharged yet.
		battleMenu(1);
		waitFor("the rucksack", () -> bs.state == 3);
		press(FIRE);
		// State 7 then state 1 marks the potion's round played and the next turn started.
		waitFor("the round", () -> bs.state == 7);
		waitFor("the next turn", () -> bs.state == 1);
		// GameScene's static skills table must have no entry under key (short) 0 after the potion
		// round.
		assertTrue("no skill/0.dat for the potion", !((java.util.Hashtable) Emulator.field(GameScene.class, "skills")).containsKey((short) 0));
		battleMenu(1);
		waitFor("the refusal", () -> "Нельзя открыть рюкзак".equals(bs.message));
		battleMenu(2);
		waitFor("the battle's end", () -> bs.state == 9);
		// Escaping ends with retreatFlag 2 and the guard still alive.
		assertEquals(2, bs.retreatFlag);
		assertTrue(guard.hp > 0);
		waitFor("the map", () -> GameState.state == 1);
		waitFor("the stand-in's bag", () -> pd.countItem((short) 1103) == potions - 1);
	}

	// ---- B2 ----

	@Test
	public void duelsAPlayerWhoAcceptsTillOneHasNoHpButNotOwnClanInAWar() throws Exception {
		Peer peer = newPeer();
		PlayerListScreen list = openPeople(peer);
		// Game mode 1 makes the attack refused; the finally restores mode -1 even if the wait
		// fails, so later steps and tests do not run in that mode.
		GameState2.setGameMode((byte) 1);
		try {
			playerAction(list, 6);
			waitText("Нельзя нападать");
		} finally {
			GameState2.setGameMode((byte) -1);
		}
		press(FIRE);
		press(FIRE);
		playerAction(list, 6);
		int me = PlayerData.getInstance().playerId;
		waitFor("the challenge at the other player", () -> {
			try {
				for (Object[] p : peer.poll()) {
					// poll returns command and body pairs; the challenge is an INVITE whose body
					// byte 1 is 2.
					if ((Short) p[0] == NetSender.INVITE && ((byte[]) p[1])[1] == 2) {
						return true;
					}
				}
				return false;
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
		peer.send(NetSender.INVITE_ANSWER, w -> { w.writeByte(2); w.writeInt(me); w.writeByte(0); });
		BattleScreen bs = BattleScreen.getInstance();
		waitFor("the duel", () -> GameState.state == 5 && bs.state == 1);
		// At most 15 rounds: each time the player attacks with the second skill and the peer sends
		// its own action; both waits accept state 9 so an ended duel leaves the loop.
		for (int k = 0; k < 15 && bs.state != 9; k++) {
			battleMenu(0);
			press(RIGHT);
			press(FIRE);
			peer.send(NetSender.BATTLE_ACTION, w -> { w.writeByte(0); w.writeShort(3); w.writeShort(0); w.writeByte(1); });
			waitFor("the round", () -> bs.state == 7 || bs.state == 9);
			waitFor("the next turn", () -> bs.state == 1 || bs.state == 9);
		}
		waitFor("the duel's end", () -> bs.state == 9);
		Actor mine = SlotTable.getSlot(bs.activeUnit), his = SlotTable.getSlot(1 - bs.activeUnit);
		// retreatFlag follows the player's survival: 1 if own hp remains, otherwise 2; the XOR
		// requires exactly one side at 0 hp.
		assertEquals(mine.hp > 0 ? 1 : 2, bs.retreatFlag);
		assertTrue(mine.hp == 0 ^ his.hp == 0);
		waitFor("the map", () -> GameState.state == 1);
	}

	// ---- C3 ----

	@Test
	public void viewsAnotherPlayersEquipmentAndHearsWhenHeHasLeft() throws Exception {
		Peer peer = newPeer();
		PlayerListScreen list = openPeople(peer);
		playerAction(list, 5);
		StatusPanel panel = ScreenController.getInstance().status;
		waitFor("the equipment", () -> (Byte) field(panel, "state") == 3);
		// Viewing fills Inventory.items with the other player's equipment: ids 1001 and 1002
		// first, then 0 in the third place.
		assertEquals(1001, Inventory.items[0].id);
		assertEquals(1002, Inventory.items[1].id);
		assertEquals(0, Inventory.items[2].id);
		press(SOFT_RIGHT);
		// After the peer sends LEAVE, picking the same action again yields the player-left
		// message.
		peer.send(NetSender.LEAVE, w -> { });
		press(FIRE);
		playerAction(list, 5);
		waitText("Игрок вышел");
		backToMap();
	}

	// ---- the character reply (issue 7) ----

	@Test
	public void aCharacterReplyFillsWhatWashAndSkillScreensShow() throws Exception {
		PlayerData pd = PlayerData.getInstance();
		Item2[] bag = pd.items;
		Object hero = hero(pd.playerId);
		// Builds the server's enter reply for this hero by reflection on standin.Accounts and
		// feeds it to the game loop as an ENTER task, as if it came from the network.
		Class<?> accounts = Class.forName("standin.Accounts");
		Method enter = accounts.getDeclaredMethod("enter", hero.getClass());
		enter.setAccessible(true);
		Object packet = call(enter.invoke(null, hero), "packet");
		Task t = new Task();
		t.command = NetSender.ENTER;
		t.playerId = pd.playerId;
		t.body = (byte[]) field(packet, "body");
		t.length = (short) t.body.length;
		// totalScore is zeroed first so the wait can tell when the reply has been applied; 1000 is
		// expected afterwards.
		pd.activeStats.totalScore = 0;
		GameLoop.pushTask(t);
		waitFor("the reply applied", () -> pd.activeStats.totalScore == 1000);
		// The reply must refill the existing bag array, not replace it.
		assertSame(bag, pd.items);
		assertEquals(((java.util.List<?>) field(hero, "items")).size(), pd.itemCount);
		// WashScreen's values: points, the three attributes, exp of its threshold, the attack pair.
		assertEquals(field(hero, "points"), (int) pd.stats.armor);
		assertEquals(field(hero, "luck"), (int) pd.activeStats.luck);
		assertEquals(field(hero, "strength"), (int) pd.activeStats.strength);
		assertEquals(field(hero, "endurance"), (int) pd.activeStats.endurance);
		assertEquals((Integer) field(hero, "level") * 100, pd.activeStats.exp);
		// charisma is expected to be intellect plus 9.
		assertEquals(pd.activeStats.intellect + 9, pd.activeStats.charisma);
		WashScreen wash = openCharacter(0, 8).wash;
		// Painting onto an offscreen image of screen size runs the wash screen's drawing of these
		// values.
		wash.paint(Image.createImage(ScreenSize.width, ScreenSize.height).getGraphics());
		backToMap();
		// SkillScreen's values: the learned skills and levels, the skill points.
		assertEquals(field(hero, "skillPoints"), (int) pd.stats.skillPoints);
		java.util.Map<?, ?> learned = (java.util.Map<?, ?>) field(hero, "skills");
		assertEquals(learned.size(), pd.skillCount);
		// Each learned skill id maps in the hero's skills map to the level stored at the same
		// index.
		for (int k = 0; k < pd.skillCount; k++) {
			assertEquals(learned.get((int) pd.skillIds[k]), (int) pd.skillLevels[k]);
		}
		SkillScreen skills = openCharacter(1, 12).helper;
		waitFor("the skill grid", () -> (Byte) field(skills, "state") == 2);
		// The grid shows 3 skills, and its second level entry equals the fire ball's level.
		assertEquals(3, ((Byte) field(skills, "skillCount")).intValue());
		assertEquals(level(5), ((byte[]) field(skills, "skillLevels"))[1]);
		backToMap();
	}

	// ---- helpers ----

	/** Personal menu → "Персонаж" → entry index of its list; waits for the personal screen id. */
	static ScreenController openCharacter(int index, int screen) {
		// Up to five left soft presses to reach the personal menu (state 2).
		for (int k = 0; k < 5 && GameState.state != 2; k++) {
			press(SOFT_LEFT);
		}
		waitFor("the personal menu", () -> GameState.state == 2);
		ScreenController sc = ScreenController.getInstance();
		// Moves MainMenu's cursor to entry 1 from whichever side it starts.
		while (MainMenu.cursor > 1) {
			press(UP);
		}
		while (MainMenu.cursor < 1) {
			press(DOWN);
		}
		press(FIRE);
		waitFor("the character menu", () -> sc.state == 1);
		while (CharacterSubMenu.menuIndex > index) {
			press(UP);
		}
		while (CharacterSubMenu.menuIndex < index) {
			press(DOWN);
		}
		press(FIRE);
		// screen is the ScreenController state the entry should reach: 8 for the wash screen and
		// 12 for skills, as the tests pass it.
		waitFor("screen " + screen, () -> sc.state == screen);
		return sc;
	}

	/** Talks to the city's NPC and opens its battlefield menu (BattleMenu, NpcScreenHost screen 29). */
	static BattleMenu openBattlefield() throws Exception {
		talkToNpc();
		npcAction(10);
		waitFor("the battlefield menu", () -> NpcScreenHost.getInstance().mode == 29);
		return NpcScreenHost.getInstance().battleMenu;
	}

	/** Moves BattleMenu's cursor (0 ranking, 1 challenge, 2 battle, 3 reward) and confirms it. */
	static void fieldMenu(BattleMenu menu, int entry) {
		// The menu must be in state 0 before the cursor moves.
		waitFor("the battlefield menu", () -> (Byte) field(menu, "state") == 0);
		while ((Byte) field(menu, "cursor") > entry) {
			press(UP);
		}
		while ((Byte) field(menu, "cursor") < entry) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Challenge, then battle: the battle screen waits for the player's first action. */
	static void startFieldBattle(BattleMenu menu) {
		fieldMenu(menu, 1);
		waitText("вызов");
		press(FIRE);
		fieldMenu(menu, 2);
		waitFor("the battle", () -> GameState.state == 5 && BattleScreen.getInstance().state == 1);
	}

	/** The battle's main menu: 0 attack, 1 rucksack, 2 escape. */
	static void battleMenu(int entry) {
		BattleScreen bs = BattleScreen.getInstance();
		waitFor("the battle menu", () -> bs.state == 1);
		// The cursor moves only rightward until it equals entry.
		while (bs.menuCursor != entry) {
			press(RIGHT);
		}
		press(FIRE);
	}

	/** Attacks with the skill at this place of the list and waits until the round is played. */
	static void useSkill(int index) {
		BattleScreen bs = BattleScreen.getInstance();
		battleMenu(0);
		for (int k = 0; k < index; k++) {
			press(RIGHT);
		}
		press(FIRE);
		// Both waits also accept state 9 so a blow that ends the battle does not leave them
		// waiting.
		waitFor("the round", () -> bs.state == 7 || bs.state == 9);
		waitFor("the next turn", () -> bs.state == 1 || bs.state == 9);
	}

	/** A second player in the city, of the other race. */
	static Peer newPeer() throws Exception {
		peers++;
		// With peers at 1 the phone becomes 89990000121 and the nick the base nick plus 1.
		Peer p = new Peer("8999000012" + peers, "Бой" + peers);
		waitFor("the other player in the location", () -> {
			// Returns once the peer's id shows in GroupData's member list.
			for (int id : GroupData.getInstance().memberIds) {
				if (id == p.id) {
					return true;
				}
			}
			return false;
		});
		return p;
	}

	/** Personal menu → "Люди на локации" (PlayerListScreen, screen 5), with this player selected. */
	static PlayerListScreen openPeople(Peer peer) {
		for (int k = 0; k < 5 && GameState.state != 2; k++) {
			press(SOFT_LEFT);
		}
		waitFor("the personal menu", () -> GameState.state == 2);
		// Cursor position 6 is the people entry.
		while (MainMenu.cursor < 6) {
			press(DOWN);
		}
		while (MainMenu.cursor > 6) {
			press(UP);
		}
		press(FIRE);
		ScreenController sc = ScreenController.getInstance();
		waitFor("the players in the location", () -> sc.state == 5);
		// If the nick is missing, indexOf gives -1 and no DOWN is pressed before FIRE; the cursor
		// only ever moves down.
		int row = java.util.Arrays.asList((String[]) field(sc.people, "playerNames")).indexOf(peer.nick);
		while ((Integer) field(sc.people, "selectedIndex") < row) {
			press(DOWN);
		}
		press(FIRE);
		return sc.people;
	}

	/** In the action bar of the selected player, moves to this action (PlayerListScreen.actionNames) and confirms. */
	static void playerAction(PlayerListScreen list, int action) {
		waitFor("the action bar", () -> (Byte) field(list, "mode") == 1);
		int[] options = PlayerListScreen.optionsHostile;
		int at = 0;
		// at becomes the bar position whose option equals action in optionsHostile, e.g. action 6
		// or 5 as the tests pass.
		while (options[at] != action) {
			at++;
		}
		while ((Integer) field(list, "actionIndex") < at) {
			press(RIGHT);
		}
		press(FIRE);
	}

	/**
	 * Looks the id up in PlayerData's parallel skillIds and skillLevels arrays and returns 0 when
	 * the skill is not learned.
	 */
	static int level(int skill) {
		PlayerData pd = PlayerData.getInstance();
		for (int k = 0; k < pd.skillCount; k++) {
			if (pd.skillIds[k] == skill) {
				return pd.skillLevels[k];
			}
		}
		return 0;
	}

	/** The stand-in's record of a character (the in-process server's state). */
	static Object hero(int id) throws Exception {
		// Reads GameServer's static handler, then its world's heroes map keyed by player id; get
		// yields null for an unknown id.
		Field h = Class.forName("standin.GameServer").getDeclaredField("handler");
		h.setAccessible(true);
		return ((java.util.Map<?, ?>) field(field(h.get(null), "world"), "heroes")).get(id);
	}

	/** How many of an item the stand-in's record of the own character holds. */
	static int serverCount(int id) throws Exception {
		// Sums count over every item record with the id, so an item split across records is
		// counted in full.
		int n = 0;
		for (Object it : (java.util.List<?>) field(hero(PlayerData.getInstance().playerId), "items")) {
			n += (Integer) field(it, "id") == id ? (Integer) field(it, "count") : 0;
		}
		return n;
	}

	static Object field(Object o, String name) {
		try {
			// Walks up through superclasses so inherited private fields are found; the first class
			// declaring the name wins.
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(o);
				} catch (NoSuchFieldException e) {
					continue;
				}
			}
			throw new AssertionError("no field " + name);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static Object call(Object o, String name) throws Exception {
		// Only no-argument methods declared on the object's own class are found.
		Method m = o.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(o);
	}

	/** The text of the message box on screen (WindowUi's text list). */
	static String text() {
		try {
			Field f = WindowUi.class.getDeclaredField("listLines");
			f.setAccessible(true);
			String[] lines = (String[]) f.get(null);
			// A null line array reads as empty text, so waits keep polling.
			return lines == null ? "" : String.join(" ", lines);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void waitText(String part) {
		try {
			waitFor("the message " + part, () -> text().contains(part));
		} catch (AssertionError e) {
			// On timeout the error is rethrown with the current message box text appended.
			throw new AssertionError(e.getMessage() + "; on screen: " + text());
		}
	}

}
