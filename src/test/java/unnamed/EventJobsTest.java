package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.DOWN;
import static unnamed.Emulator.FIRE;
import static unnamed.Emulator.SOFT_RIGHT;
import static unnamed.Emulator.UP;
import static unnamed.Emulator.press;
import static unnamed.Emulator.waitFor;

import com.morefuntek.tumo2.Tumo2MIDlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Wedding, city war, settings, guide, payment and outside links (jobs M1-M3, G1-G5, X1-X4). Named by job so that
 * x4, whose link ends the game as the code says, runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventJobsTest {
	private static final String PHONE = "89990000170", NICK = "Брак";
	private static final short RING = 5387, TOKEN = 4624, BOOK = 4625, FLAG = 3295;

	// ---- marriage ----

	@Test
	public void m1ProposeToPlayerOfOtherGender() throws Exception {
		onMap();
		single();
		bag(me(), RING, 1);
		Peer bride = bride("89990001701", "Нев1");
		try {
			waitFor("the bride in the location", () -> java.util.Arrays.asList(GroupData.getInstance().memberNames).contains("Нев1"));
			npc(11);
			ItemListScreen list = GameCanvas2.getInstance().proposal;
			while (!"Нев1".equals(((String[]) get(list, "names"))[(Integer) get(list, "selectedIndex")])) {
				press(DOWN);
			}
			press(FIRE);
			bride.poll();
			press(FIRE);
			List<Object[]> got = null;
			for (int k = 0; k < 50 && !has(got, NetSender.INVITE); k++) {
				Emulator.sleep(100);
				got = bride.poll();
			}
			java.io.DataInputStream in = Peer.body(got, NetSender.INVITE);
			assertEquals(0, in.readByte());
			assertEquals(4, in.readByte());
			int from = in.readInt();
			assertEquals(NICK, in.readUTF());
			bride.send(NetSender.INVITE_ANSWER, w -> { w.writeByte(4); w.writeInt(from); w.writeByte(0); });
			waitFor("the engagement", () -> GameState3.getMode() == 1 && "Нев1".equals(GameState3.getPlayerName()));
			press(SOFT_RIGHT);
			Emulator.backToMap();
		} finally {
			bride.send(NetSender.LEAVE, w -> { });
		}
	}

	@Test
	public void m1NoPlayerOfOtherGenderNearby() throws Exception {
		onMap();
		single();
		npc(11);
		assertShown("На текущей локации нет разнополых игроков!");
		press(FIRE);
		Emulator.backToMap();
	}

	@Test
	public void m2HoldTheWeddingAtTheChosenPlace() throws Exception {
		onMap();
		Peer groom = new Peer("89990001702", "Жн2");
		try {
			engage(hero(groom.id), 1);
			bag(me(), TOKEN, 2);
			npc(13);
			waitFor("the wedding places", () -> GameState3.isActive() && get(GameCanvas2.getInstance().wedding, "state").equals((byte) 0));
			assertEquals("[Сад, Храм]", java.util.Arrays.toString(GameState3.getNames()));
			press(FIRE);
			press(FIRE);
			waitFor("the wedding", () -> GameState3.getMode() == 2 && GameCanvas2.getInstance().mode == 0);
			assertEquals("Жн2", GameState3.getPlayerName());
			assertEquals(1, PlayerData.getInstance().countItem(TOKEN));
			Emulator.backToMap();
		} finally {
			groom.send(NetSender.LEAVE, w -> { });
		}
	}

	@Test
	public void m2TooFewTokensForThePlace() throws Exception {
		onMap();
		Peer groom = new Peer("89990001703", "Жн3");
		try {
			engage(hero(groom.id), 1);
			bag(me(), TOKEN, 2);
			npc(13);
			waitFor("the wedding places", () -> get(GameCanvas2.getInstance().wedding, "state").equals((byte) 0));
			press(DOWN);
			press(FIRE);
			press(FIRE);
			assertShown("Брак невозможен, чего-то недосчтаточно...");
			assertEquals(1, GameState3.getMode());
			press(FIRE);
			Emulator.backToMap();
		} finally {
			groom.send(NetSender.LEAVE, w -> { });
		}
	}

	@Test
	public void m3DivorceWithTheBook() throws Exception {
		onMap();
		Peer wife = new Peer("89990001704", "Жн4");
		try {
			engage(hero(wife.id), 2);
			bag(me(), BOOK, 1);
			npc(14);
			press(FIRE);
			assertShown("Вы разведены!");
			waitFor("the divorce", () -> GameState3.getMode() == 0 && PlayerData.getInstance().countItem(BOOK) == 0);
			assertEquals(0, ev("stage", Map.class).getOrDefault(wife.id, 0));
			press(FIRE);
			Emulator.backToMap();
		} finally {
			wife.send(NetSender.LEAVE, w -> { });
		}
	}

	@Test
	public void m3DivorceWithoutTheBook() throws Exception {
		onMap();
		Peer wife = new Peer("89990001705", "Жн5");
		try {
			engage(hero(wife.id), 2);
			bag(me(), BOOK, 0);
			npc(14);
			assertShown("Вы не имеете книги...");
			press(FIRE);
			assertEquals(2, GameState3.getMode());
			Emulator.backToMap();
		} finally {
			wife.send(NetSender.LEAVE, w -> { });
		}
	}

	// ---- city war ----

	@Test
	public void g1ApplyToTheSiege() throws Exception {
		onMap();
		clan(me(), 81, "Сокол", 2);
		money(me(), 1000);
		npc(16);
		press(FIRE);
		assertShown("Награда");
		assertEquals(500, PlayerData.getInstance().stats.money);
		assertTrue(ev("besiegers", Map.class).containsKey(81));
		press(FIRE);
		Emulator.backToMap();
	}

	@Test
	public void g1NotInAClan() throws Exception {
		onMap();
		clan(me(), 0, "", 0);
		npc(16);
		assertShown("Вас нет в клане, вам не дадут награду");
		press(FIRE);
		Emulator.backToMap();
	}

	@Test
	public void g2EnterTheBattleMap() throws Exception {
		onMap();
		clan(me(), 82, "Ястреб", 2);
		synchronized (world()) {
			ev("besiegers", Map.class).put(82, "Ястреб");
		}
		npc(19);
		waitFor("the battle map", () -> GameState2.getGameMode() == 0 && GameState.state == 1);
		assertEquals(1, GameState.zoneId);
	}

	@Test
	public void g2RefusedInATeam() throws Exception {
		onMap();
		int myId = PlayerData.getInstance().playerId;
		Peer mate = new Peer("89990001706", "Дру6");
		try {
			mate.send(NetSender.INVITE, myId, w -> { w.writeByte(0); w.writeInt(mate.id); w.writeUTF("Дру6"); });
			mate.send(NetSender.INVITE_ANSWER, w -> { w.writeByte(0); w.writeInt(myId); w.writeByte(0); });
			waitFor("the team", ClanRoster::isActive);
			npc(19);
			assertShown("Команда не может в город войти под придлогом войны.");
			press(FIRE);
			Emulator.backToMap();
		} finally {
			mate.send(NetSender.TEAM_LEAVE, w -> { });
			mate.send(NetSender.LEAVE, w -> { });
			waitFor("no team", () -> !ClanRoster.isActive());
		}
	}

	@Test
	public void g3HandInWarFlags() throws Exception {
		onMap();
		clan(me(), 83, "Орёл", 2);
		synchronized (world()) {
			ev("besiegers", Map.class).put(83, "Орёл");
		}
		bag(me(), FLAG, 3);
		npc(20);
		press(FIRE);
		press(FIRE);
		press('2');
		press(FIRE);
		assertShown("Успешно здан Флаг");
		assertEquals(1, PlayerData.getInstance().countItem(FLAG));
		assertEquals(2, ev("flags", Map.class).get(83));
		press(FIRE);
		Emulator.backToMap();
	}

	@Test
	public void g3NoFlagOrMoreThanOwned() throws Exception {
		onMap();
		clan(me(), 85, "Гриф", 2);
		bag(me(), FLAG, 1);
		npc(20);
		press(FIRE);
		press(FIRE);
		press('3');
		press(FIRE);
		assertShown("В наличее, более чем нужно");
		press(FIRE);
		Emulator.backToMap();
		bag(me(), FLAG, 0);
		npc(20);
		assertShown("Вы неможете напасть, у Вас нет Флага");
		press(FIRE);
		Emulator.backToMap();
	}

	@Test
	public void g4CollectTheCityTaxes() throws Exception {
		onMap();
		Peer rival = new Peer("89990001707", "Вра7");
		try {
			clan(hero(rival.id), 94, "Вепрь", 2);
			rival.send(NetSender.SIEGE_JOIN, w -> { });
			clan(me(), 84, "Беркут", 2);
			money(me(), 1000);
			int income;
			synchronized (world()) {
				ev("besiegers", Map.class).put(84, "Беркут");
				Map<Integer, Integer> flags = ev("flags", Map.class);
				flags.put(84, flags.values().stream().mapToInt(i -> i).max().orElse(0) + 1);
				income = (Integer) get(null, cls("Events"), "treasury");
			}
			assertTrue(income >= 500);
			npc(17);
			press(FIRE);
			assertShown("Выплата налогов");
			assertEquals(1000 + income, PlayerData.getInstance().stats.money);
			assertEquals(1000 + income, get(me(), "money"));
			press(FIRE);
			Emulator.backToMap();
		} finally {
			rival.send(NetSender.LEAVE, w -> { });
		}
	}

	@Test
	public void g5BetOnTheWarAndCollectWinnings() throws Exception {
		onMap();
		Peer lion = warClan("89990001708", "Лев8", 91, "Лев"), tiger = warClan("89990001709", "Тиг9", 92, "Тигр");
		try {
			synchronized (world()) {
				Map<Integer, Integer> flags = ev("flags", Map.class);
				flags.put(91, flags.values().stream().mapToInt(i -> i).max().orElse(0) + 1);
			}
			money(me(), 50000);
			TournamentScreen t = openBets();
			String[] clans = (String[]) get(t, "itemTitles");
			while (!"Лев".equals(clans[(Integer) get(t, "itemIndex")])) {
				press(DOWN);
			}
			press(FIRE);
			press(FIRE);
			press('2');
			press(FIRE);
			assertShown("Вы успешно представлены в викторине!");
			assertEquals(30000, PlayerData.getInstance().stats.money);
			press(FIRE);
			press(SOFT_RIGHT);
			press(SOFT_RIGHT);
			press(DOWN);
			press(FIRE);
			waitFor("the trophies", () -> get(t, "state").equals((byte) 9));
			press('1');
			assertShown("Вы одержали победу");
			assertEquals(70000, PlayerData.getInstance().stats.money);
			press(FIRE);
			press(SOFT_RIGHT);
			press(SOFT_RIGHT);
			waitFor("the map", () -> GameState.state == 1);
		} finally {
			lion.send(NetSender.LEAVE, w -> { });
			tiger.send(NetSender.LEAVE, w -> { });
		}
	}

	@Test
	public void g5BetBelowTheMinimum() throws Exception {
		onMap();
		Peer bear = warClan("89990001710", "Мед0", 93, "Медведь");
		try {
			money(me(), 50000);
			openBets();
			press(FIRE);
			press(FIRE);
			press('1');
			press(FIRE);
			assertShown("Минимум золота");
			assertEquals(50000, PlayerData.getInstance().stats.money);
			press(FIRE);
			press(SOFT_RIGHT);
			press(SOFT_RIGHT);
			press(SOFT_RIGHT);
			press(SOFT_RIGHT);
			waitFor("the map", () -> GameState.state == 1);
		} finally {
			bear.send(NetSender.LEAVE, w -> { });
		}
	}

	// ---- system menu ----

	@Test
	public void x1SettingsAreKeptAndSoundIsSaved() throws Exception {
		onMap();
		systemMenu(9);
		Form f = (Form) Tumo2MIDlet.display.getCurrent();
		int[] choice = {1, 3, 1, 1, -1, 1, 1, 1};
		for (int k = 0; k < choice.length; k++) {
			if (choice[k] >= 0) {
				((ChoiceGroup) f.get(k)).setSelectedIndex(choice[k], true);
			}
		}
		Emulator.command("ОК");
		assertEquals(1, SettingsForm.chatWindowMode);
		assertEquals(3, SettingsForm.shortcutMode);
		assertEquals("1111", "" + SettingsForm.playersMode + SettingsForm.effectsMode + SettingsForm.friendNoticeMode + SettingsForm.infoMode);
		assertFalse(AccountSettings.soundEnabled);
		assertTrue(GameScene.clearSlots);
		// A restart reads the record store again: the sound choice comes back from it.
		set(Fonts.class, null, "storeRead", false);
		AccountSettings.soundEnabled = true;
		Fonts.isLoaded();
		assertFalse(AccountSettings.soundEnabled);
		press(FIRE);
		waitFor("the settings again", () -> Tumo2MIDlet.display.getCurrent() instanceof SettingsForm);
		f = (Form) Tumo2MIDlet.display.getCurrent();
		assertEquals(3, ((ChoiceGroup) f.get(1)).getSelectedIndex());
		assertEquals(1, ((ChoiceGroup) f.get(7)).getSelectedIndex());
		((ChoiceGroup) f.get(7)).setSelectedIndex(0, true);
		Emulator.command("Назад ");
		assertTrue(AccountSettings.soundEnabled);
		press(SOFT_RIGHT);
		waitFor("the map", () -> GameState.state == 1);
		// '0' on the map opens the screen chosen as "0 - функция": Чат, the chat channels; '0' there goes back.
		press('0');
		waitFor("the chat channels", () -> GameState.state == 2 && ScreenController.getInstance().state == 4);
		press('0');
		waitFor("the map", () -> GameState.state == 1);
	}

	@Test
	public void x2HelpTextAndGuideTopics() throws Exception {
		onMap();
		systemMenu(7);
		assertTrue(join("pageLines").contains("#-разговорсNPC"));
		press(FIRE);
		press(DOWN);
		press(FIRE);
		for (int k = 0; k < 6; k++) {
			press(DOWN);
		}
		press(FIRE);
		int q = (Integer) get(me(), "qmoney"), gold = (Integer) get(me(), "money");
		waitFor("the topic", () -> join("wrappedLines").contains("Увас" + q + "Q-daysи" + gold + "золота"));
		press(FIRE);
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		waitFor("the map", () -> GameState.state == 1);
	}

	@Test
	public void x3TopUpIsAnsweredUnpaid() throws Exception {
		onMap();
		int q = (Integer) get(me(), "qmoney");
		Form f = payment();
		((ChoiceGroup) f.get(0)).setSelectedIndex(1, true);
		((TextField) f.get(1)).setString("AB12CD34EF56GH789");
		cardPassword(f, "123456789012345678");
		Emulator.command("ОК");
		waitFor("the payment answer", () -> Tumo2MIDlet.display.getCurrent() instanceof Alert
				&& "Оплата не прошла: услуга не оплачена.".equals(((Alert) Tumo2MIDlet.display.getCurrent()).getString()));
		assertEquals(q, get(me(), "qmoney"));
		leavePayment(f);
	}

	@Test
	public void x3CardNumberNot17Characters() throws Exception {
		onMap();
		Form f = payment();
		((TextField) f.get(1)).setString("AB12CD34EF56GH78");
		cardPassword(f, "123456789012345678");
		Emulator.command("ОК");
		waitFor("the refusal", () -> Tumo2MIDlet.display.getCurrent() instanceof Alert);
		assertEquals("Введён неправельный номер карты, введите правельный.", ((Alert) Tumo2MIDlet.display.getCurrent()).getString());
		assertFalse(PaymentForm.requestSent);
		leavePayment(f);
	}

	/** MicroEmulator's platformRequest only logs the URL and answers false: the caller then stops the game. */
	@Test
	public void x4OfficialSiteLinkEndsTheGame() throws Exception {
		onMap();
		systemMenu(10);
		press(SOFT_RIGHT);
		assertTrue(GameLoop.running);
		assertEquals(0, MainMenu2.getInstance().state);
		press(FIRE);
		assertEquals(10, MainMenu2.getInstance().state);
		press(FIRE);
		waitFor("the game stopped", () -> !GameLoop.running);
	}

	// ---- helpers: the program ----

	/** On the map, with no notice (a newcomer notice, a popup) waiting for a key. */
	private static void onMap() throws Exception {
		Emulator.enterGame(PHONE, NICK);
		for (int k = 0; k < 40 && (GameState.state != 1 || GameState.isPopupShown()); k++) {
			press(FIRE);
		}
		waitFor("the map", () -> GameState.state == 1 && !GameState.isPopupShown());
	}

	/** Talks to the city's NPC and picks one of its actions. */
	private static void npc(int action) throws Exception {
		Emulator.talkToNpc();
		Emulator.npcAction(action);
	}

	/** Opens the system menu and confirms an entry. */
	private static void systemMenu(int entry) throws Exception {
		for (int k = 0; k < 20 && GameState.state != 9; k++) {
			press(SOFT_RIGHT);
		}
		waitFor("the system menu", () -> GameState.state == 9);
		MainMenu2 m = MainMenu2.getInstance();
		while ((Integer) get(m, "cursor") != entry) {
			press((Integer) get(m, "cursor") < entry ? DOWN : UP);
		}
		press(FIRE);
	}

	/** System menu entry 0, the war row, the city: its list of clans to bet on. */
	private static TournamentScreen openBets() throws Exception {
		systemMenu(0);
		TournamentScreen t = (TournamentScreen) get(MainMenu2.getInstance(), "guideScreen");
		press(FIRE);
		waitFor("the bet events", () -> get(t, "state").equals((byte) 2));
		press(FIRE);
		return t;
	}

	private static Form payment() throws Exception {
		systemMenu(2);
		waitFor("the payment form", () -> Tumo2MIDlet.display.getCurrent() instanceof PaymentForm);
		Form f = (Form) Tumo2MIDlet.display.getCurrent();
		Emulator.command("ОК");
		return f;
	}

	/**
	 * The card password field is NUMERIC: MicroEmulator checks such text with Integer.parseInt and refuses 18 digits,
	 * which MIDP allows (digits only), so the digits go into the field as a phone's editor puts them.
	 */
	private static void cardPassword(Form f, String digits) throws Exception {
		set(TextField.class, f.get(2), "field", digits);
	}

	private static void leavePayment(Form f) throws Exception {
		Tumo2MIDlet.display.setCurrent(f);
		waitFor("the form", () -> Tumo2MIDlet.display.getCurrent() == f);
		Emulator.command("Назад");
		Emulator.command("Назад");
		waitFor("the menu", () -> Tumo2MIDlet.display.getCurrent() == GameLoop.display);
		press(SOFT_RIGHT);
		waitFor("the map", () -> GameState.state == 1);
	}

	private static void assertShown(String text) {
		waitFor("\"" + text + "\" shown", () -> join("listLines").contains(text.replaceAll("\\s", "")));
	}

	private static String join(String field) {
		String[] lines = (String[]) get(null, WindowUi.class, field);
		return lines == null ? "" : String.join("", lines).replaceAll("\\s", "");
	}

	private static boolean has(List<Object[]> packets, int command) {
		if (packets != null) {
			for (Object[] p : packets) {
				if ((Short) p[0] == command) {
					return true;
				}
			}
		}
		return false;
	}

	// ---- helpers: the stand-in's characters (same JVM) ----

	private static Object world() throws Exception {
		return get(null, cls("World"), "current");
	}

	private static Object hero(int id) throws Exception {
		return ((Map<?, ?>) get(world(), "heroes")).get(id);
	}

	private static Object me() throws Exception {
		return hero(PlayerData.getInstance().playerId);
	}

	/** Sends the character's record again (the ENTER push) so the client shows what the test gave it. */
	private static void refresh(Object hero) throws Exception {
		call(world(), "push", hero, call(cls("Accounts"), "enter", hero));
	}

	/** Sets how many of an item the character has. */
	private static void bag(Object hero, short id, int count) throws Exception {
		synchronized (world()) {
			List<?> items = (List<?>) get(hero, "items");
			items.removeIf(it -> get(it, "id").equals((int) id));
			if (count > 0) {
				((List<Object>) items).add(call(cls("Goods"), "make", (int) id, count));
			}
			refresh(hero);
		}
		if (hero == me()) {
			waitFor("the bag", () -> PlayerData.getInstance().countItem(id) == count);
		}
	}

	private static void money(Object hero, int money) throws Exception {
		synchronized (world()) {
			set(hero, "money", money);
			refresh(hero);
		}
		waitFor("the money", () -> PlayerData.getInstance().stats.money == money);
	}

	private static void clan(Object hero, int id, String name, int rank) throws Exception {
		synchronized (world()) {
			set(hero, "clanId", id);
			set(hero, "clanName", name);
			set(hero, "clanRank", rank);
			refresh(hero);
		}
		if (hero == me()) {
			waitFor("the clan", () -> ClanData.getClanId() == id && ClanData.getRank() == rank);
		}
	}

	/** Unmarried, as the client sees it. */
	private static void single() throws Exception {
		synchronized (world()) {
			int id = PlayerData.getInstance().playerId;
			ev("stage", Map.class).remove(id);
			ev("spouse", Map.class).remove(id);
			call(cls("Events"), "status", world(), me(), 0, 0);
		}
		waitFor("single", () -> GameState3.getMode() == 0);
	}

	/** Engaged (1) or married (2) to this character. */
	private static void engage(Object partner, int stage) throws Exception {
		synchronized (world()) {
			call(cls("Events"), "marry", world(), me(), partner, stage);
			call(cls("Events"), "status", world(), me(), 0, 0);
		}
		waitFor("the marriage stage", () -> GameState3.getMode() == stage);
	}

	/** A second player of the other gender (and the same race) in the city. */
	private static Peer bride(String phone, String nick) throws Exception {
		Peer p = new Peer(phone, nick);
		synchronized (world()) {
			set(hero(p.id), "gender", 2);
			set(hero(p.id), "race", 1);
		}
		p.send(NetSender.LEAVE, w -> { });
		p.send(NetSender.SELECT_CHAR, w -> w.writeUTF(phone));
		return p;
	}

	/** A clan leader who has applied to the siege. */
	private static Peer warClan(String phone, String nick, int clan, String name) throws Exception {
		Peer p = new Peer(phone, nick);
		clan(hero(p.id), clan, name, 2);
		p.send(NetSender.SIEGE_JOIN, w -> { });
		return p;
	}

	@SuppressWarnings("unchecked")
	private static <T> T ev(String field, Class<T> type) throws Exception {
		return (T) get(null, cls("Events"), field);
	}

	private static Class<?> cls(String name) throws Exception {
		return Class.forName("standin." + name);
	}

	private static Object get(Object o, String name) {
		return get(o, o.getClass(), name);
	}

	private static Object get(Object o, Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void set(Object o, String name, Object v) throws Exception {
		set(o.getClass(), o, name, v);
	}

	private static void set(Class<?> c, Object o, String name, Object v) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, v);
	}

	private static Object call(Object target, String name, Object... args) throws Exception {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target instanceof Class ? null : target, args);
			}
		}
		throw new AssertionError("no method " + name);
	}
}
