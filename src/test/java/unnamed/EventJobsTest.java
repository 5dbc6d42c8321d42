package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.DOWN;
import static unnamed.Emulator.FIRE;
import static unnamed.Emulator.RIGHT;
import static unnamed.Emulator.SOFT_LEFT;
import static unnamed.Emulator.SOFT_RIGHT;
import static unnamed.Emulator.UP;
import static unnamed.Emulator.press;
import static unnamed.Emulator.waitFor;

import com.morefuntek.tumo2.Tumo2MIDlet;

import java.lang.reflect.Field;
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
 * Wedding, city war, settings, guide, payment and outside links (jobs M1-M3, G1-G5, X1-X4), with what a new
 * character starts with or buys. Named by job and run in name order: the wedding and the city war go step by step
 * with one character, and x4, the outside link, runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventJobsTest {
	private static final String PHONE = "89990000170", NICK = "Брак";
	private static final short RING = 5387, TOKEN = 4624, BOOK = 4625, FLAG = 3295;

	// ---- marriage: one character proposes, marries and divorces, in name order ----

	@Test
	public void m1NoPlayerOfOtherGenderNearby() throws Exception {
		onMap();
		npc(11);
		assertShown("На текущей локации нет разнополых игроков!");
		press(FIRE);
		Emulator.backToMap();
	}

	@Test
	public void m1ProposeWithARingFromThePremiumShop() throws Exception {
		onMap();
		Peer bride = new Peer("89990001701", "Нев1", 1, 2);
		try {
			waitFor("the bride in the location", () -> java.util.Arrays.asList(GroupData.getInstance().memberNames).contains("Нев1"));
			propose("Нев1");
			assertShown("Вы не можете найти себе жену/мужа?");
			press(FIRE);
			Emulator.backToMap();
			buyTreasure(1, RING);
			bride.poll(); // back in the location, should the shop have taken longer than the online timeout
			waitFor("the bride in the location again", () -> java.util.Arrays.asList(GroupData.getInstance().memberNames).contains("Нев1"));
			propose("Нев1");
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

	/** The bride breaks the engagement off while the order is being confirmed: the order is refused; engaged again after. */
	@Test
	public void m2BrideBreaksOffBeforeTheOrder() throws Exception {
		onMap();
		Peer bride = new Peer("89990001701", "Нев1", 1, 2);
		try {
			npc(13);
			waitFor("the wedding places", () -> GameState3.isActive() && get(NpcScreenHost.getInstance().wedding, "state").equals((byte) 0));
			press(FIRE); // Сад: "Вы хотите устроить свадьбу?"
			bride.send(NetSender.QSHOP_BUY, w -> { w.writeByte(7); w.writeShort(BOOK); w.writeByte(1); });
			bride.send(NetSender.DIVORCE, w -> { });
			press(FIRE);
			assertShown("Брак невозможен");
			press(FIRE);
			Emulator.backToMap();
			propose("Нев1");
			press(FIRE);
			List<Object[]> got = null;
			for (int k = 0; k < 50 && !has(got, NetSender.INVITE); k++) {
				Emulator.sleep(100);
				got = bride.poll();
			}
			bride.send(NetSender.INVITE_ANSWER, w -> { w.writeByte(4); w.writeInt(PlayerData.getInstance().playerId); w.writeByte(0); });
			waitFor("engaged again", () -> GameState3.getMode() == 1);
			press(SOFT_RIGHT);
			Emulator.backToMap();
		} finally {
			bride.send(NetSender.LEAVE, w -> { });
		}
	}

	/** The engaged character: too few tokens for the temple, the garden takes one of the two it started with. */
	@Test
	public void m2HoldTheWeddingButNotWithTooFewTokens() throws Exception {
		onMap();
		npc(13);
		waitFor("the wedding places", () -> GameState3.isActive() && get(NpcScreenHost.getInstance().wedding, "state").equals((byte) 0));
		assertEquals("[Сад, Храм]", java.util.Arrays.toString(GameState3.getNames()));
		assertEquals(2, PlayerData.getInstance().countItem(TOKEN));
		press(DOWN);
		press(FIRE);
		press(FIRE);
		assertShown("Брак невозможен, чего-то недосчтаточно...");
		assertEquals(1, GameState3.getMode());
		press(FIRE);
		Emulator.backToMap();
		npc(13);
		waitFor("the wedding places", () -> get(NpcScreenHost.getInstance().wedding, "state").equals((byte) 0));
		press(FIRE);
		press(FIRE);
		waitFor("the wedding", () -> GameState3.getMode() == 2 && NpcScreenHost.getInstance().mode == 0);
		assertEquals("Нев1", GameState3.getPlayerName());
		assertEquals(1, PlayerData.getInstance().countItem(TOKEN));
		Emulator.backToMap();
	}

	/** The married character: refused without the book, divorced with one bought. */
	@Test
	public void m3DivorceNeedsTheBook() throws Exception {
		onMap();
		npc(14);
		assertShown("Вы не имеете книги...");
		press(FIRE);
		assertEquals(2, GameState3.getMode());
		Emulator.backToMap();
		buyTreasure(2, BOOK);
		npc(14);
		press(FIRE);
		assertShown("Вы разведены!");
		waitFor("the divorce", () -> GameState3.getMode() == 0 && PlayerData.getInstance().countItem(BOOK) == 0);
		press(FIRE);
		Emulator.backToMap();
	}

	// ---- city war: the character founds a clan, besieges the city and holds it, in name order ----

	@Test
	public void g1ApplyToTheSiegeButNotOutsideAClan() throws Exception {
		onMap();
		npc(16);
		assertShown("Вас нет в клане, вам не дадут награду");
		press(FIRE);
		Emulator.backToMap();
		ownClan("Сокол");
		int money = (Integer) get(me(), "money");
		npc(16);
		press(FIRE);
		assertShown("Награда");
		assertEquals(money - 500, PlayerData.getInstance().stats.money);
		assertTrue(ev("besiegers", Map.class).containsKey(ClanData.getClanId()));
		press(FIRE);
		Emulator.backToMap();
	}

	/** Taking the elder's last quest clears his quest mark, not the card flag that opens his siege actions. */
	@Test
	public void g1ApplyToTheSiegeOnceTheEldersQuestsAreAllTaken() throws Exception {
		onMap();
		npc(6);
		waitFor("the elder's quests", CardData::isQuestListReceived);
		while (CardData.getQuestCount() > 0) {
			press(FIRE);
			press(FIRE);
			waitFor("the answer", CardData::isQuestResponseReceived);
			press(FIRE);
		}
		Emulator.backToMap();
		npc(16);
		press(FIRE);
		assertShown("Претендент был идентифицирован!");
		press(FIRE);
		Emulator.backToMap();
	}

	@Test
	public void g2EnterTheBattleMap() throws Exception {
		onMap();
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
			waitFor("the team", TeamRoster::isActive);
			npc(19);
			assertShown("Команда не может в город войти под придлогом войны.");
			press(FIRE);
			Emulator.backToMap();
		} finally {
			mate.send(NetSender.TEAM_LEAVE, w -> { });
			mate.send(NetSender.LEAVE, w -> { });
			waitFor("no team", () -> !TeamRoster.isActive());
		}
	}

	/** A leader of another besieging clan enters too: the war begins, and the attack on him goes to him as a challenge. */
	@Test
	public void g2WarBeginsWhenAnotherBesiegingClanEnters() throws Exception {
		onMap();
		Peer foe = new Peer("89990001707", "Вор7");
		try {
			foe.send(NetSender.CLAN_CREATE, w -> { w.writeInt(0); w.writeUTF("Ворон"); });
			foe.send(NetSender.SIEGE_JOIN, w -> { });
			foe.send(NetSender.CITY_ENTRY, w -> { });
			waitFor("the war", () -> GameState2.getGameMode() == 1);
			waitFor("the other clan's leader in the location", () -> java.util.Arrays.asList(GroupData.getInstance().memberNames).contains("Вор7"));
			BattleJobsTest.playerAction(BattleJobsTest.openPeople(foe), 6);
			List<Object[]> got = null;
			for (int k = 0; k < 50 && !has(got, NetSender.INVITE); k++) {
				Emulator.sleep(100);
				got = foe.poll();
			}
			java.io.DataInputStream in = Peer.body(got, NetSender.INVITE);
			in.readByte();
			assertEquals(2, in.readByte());
		} finally {
			foe.send(NetSender.LEAVE, w -> { });
		}
		Emulator.backToMap();
	}

	/** A bet on the own clan (G5) stays open while no clan holds the city; the flags handed in decide it, and it pays. */
	@Test
	public void g3HandInWarFlagsThatSettleTheOpenBet() throws Exception {
		onMap();
		int money = PlayerData.getInstance().stats.money;
		openBets();
		press(FIRE);
		press(FIRE);
		press('2');
		press(FIRE);
		assertShown("Вы успешно представлены в викторине!");
		assertEquals(money - 20000, PlayerData.getInstance().stats.money);
		Emulator.backToMap();
		trophies();
		assertShown("Неподходящие время для получки военных трофеев!");
		Emulator.backToMap();
		npc(20);
		press(FIRE);
		press(FIRE);
		press('2');
		press(FIRE);
		assertShown("Успешно здан Флаг");
		assertEquals(1, PlayerData.getInstance().countItem(FLAG));
		assertEquals(2, ev("flags", Map.class).get(ClanData.getClanId()));
		press(FIRE);
		Emulator.backToMap();
		TournamentScreen t = trophies();
		waitFor("the trophies", () -> get(t, "state").equals((byte) 9));
		press('1');
		assertShown("Вы одержали победу");
		assertEquals(money + 20000, PlayerData.getInstance().stats.money);
		Emulator.backToMap();
	}

	@Test
	public void g3MoreFlagsThanOwned() throws Exception {
		onMap();
		npc(20);
		press(FIRE);
		press(FIRE);
		press('3');
		press(FIRE);
		assertShown("В наличее, более чем нужно");
		press(FIRE);
		Emulator.backToMap();
	}

	/** The clan holding the city: its leader collects the siege fee and the share of the bet. */
	@Test
	public void g4CollectTheCityTaxes() throws Exception {
		onMap();
		int money = PlayerData.getInstance().stats.money, income = (Integer) get(null, cls("Events"), "treasury");
		assertTrue(income >= 500);
		npc(17);
		press(FIRE);
		assertShown("Выплата налогов");
		assertEquals(money + income, PlayerData.getInstance().stats.money);
		press(FIRE);
		Emulator.backToMap();
	}

	@Test
	public void g5BetBelowTheMinimum() throws Exception {
		onMap();
		int money = PlayerData.getInstance().stats.money;
		openBets();
		press(FIRE);
		press(FIRE);
		press('1');
		press(FIRE);
		assertShown("Минимум золота");
		assertEquals(money, PlayerData.getInstance().stats.money);
		press(FIRE);
		Emulator.backToMap();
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
		assertFalse(Music.soundEnabled);
		assertTrue(GameScene.clearSlots);
		// A restart reads the record store again: the sound choice comes back from it.
		set(Fonts.class, null, "storeRead", false);
		Music.soundEnabled = true;
		Fonts.isLoaded();
		assertFalse(Music.soundEnabled);
		press(FIRE);
		waitFor("the settings again", () -> Tumo2MIDlet.display.getCurrent() instanceof SettingsForm);
		f = (Form) Tumo2MIDlet.display.getCurrent();
		assertEquals(3, ((ChoiceGroup) f.get(1)).getSelectedIndex());
		assertEquals(1, ((ChoiceGroup) f.get(7)).getSelectedIndex());
		((ChoiceGroup) f.get(7)).setSelectedIndex(0, true);
		Emulator.command("Назад ");
		assertTrue(Music.soundEnabled);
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

	/** MicroEmulator's platformRequest only logs the URL and answers false (no exit needed): the game goes on. */
	@Test
	public void x4OfficialSiteLinkKeepsTheGame() throws Exception {
		onMap();
		systemMenu(10);
		press(SOFT_RIGHT);
		assertTrue(GameLoop.running);
		assertEquals(0, MainMenu2.getInstance().state);
		press(FIRE);
		assertEquals(10, MainMenu2.getInstance().state);
		press(FIRE);
		assertTrue(GameLoop.running);
		assertEquals(0, MainMenu2.getInstance().state);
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
		TournamentScreen t = (TournamentScreen) get(MainMenu2.getInstance(), "tournamentScreen");
		press(FIRE);
		waitFor("the bet events", () -> get(t, "state").equals((byte) 2));
		press(FIRE);
		return t;
	}

	/** System menu entry 0, its row "Трофеи": the own bets and what they pay, once a clan holds the city. */
	private static TournamentScreen trophies() throws Exception {
		systemMenu(0);
		press(DOWN);
		press(FIRE);
		return (TournamentScreen) get(MainMenu2.getInstance(), "tournamentScreen");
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

	/** The NPC's proposal list (ProposalScreen): picks this player. */
	private static void propose(String nick) throws Exception {
		npc(11);
		ProposalScreen list = NpcScreenHost.getInstance().proposal;
		while (!nick.equals(((String[]) get(list, "names"))[(Integer) get(list, "selectedIndex")])) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Buys one of the premium shop's treasures (its last category): 1 the wedding ring, 2 the divorce book. */
	private static void buyTreasure(int at, short id) throws Exception {
		int had = PlayerData.getInstance().countItem(id);
		systemMenu(3);
		waitFor("the categories", () -> MainMenu2.getInstance().state == 5);
		for (int k = 0; k < 6; k++) {
			press(DOWN);
		}
		press(FIRE);
		waitFor("the treasures", () -> ShopData.getItemCount() == 3
				&& get(get(MainMenu2.getInstance(), "shopScreen"), "state").equals(0));
		for (int k = 0; k < 4 && WindowUi.getSelectedSlot() != at; k++) {
			press(RIGHT);
		}
		press(FIRE);
		press('1');
		Emulator.type("1");
		press(SOFT_LEFT);
		waitFor("the purchase", () -> PlayerData.getInstance().countItem(id) == had + 1);
		press(FIRE);
		Emulator.backToMap();
	}

	/** Founds a clan through the NPC's clan menu and its name form (K1). */
	private static void ownClan(String name) throws Exception {
		npc(7);
		waitFor("the clan menu", () -> NpcScreenHost.getInstance().mode == 17);
		press(FIRE); // its first entry: create
		waitFor("the clan form", () -> Tumo2MIDlet.display.getCurrent() instanceof ClanInputForm);
		((TextField) get(Tumo2MIDlet.display.getCurrent(), "clanNameField")).setString(name);
		Emulator.command("ОК");
		press(FIRE);
		assertShown("Клан успешно создан");
		waitFor("the clan", () -> ClanData.getClanId() > 0 && ClanData.getRank() == 2);
		press(FIRE);
		Emulator.backToMap();
	}

	/** The character as the stand-in holds it (read only). */
	private static Object me() throws Exception {
		return ((Map<?, ?>) get(get(null, cls("World"), "current"), "heroes")).get(PlayerData.getInstance().playerId);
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

	private static void set(Class<?> c, Object o, String name, Object v) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, v);
	}
}
