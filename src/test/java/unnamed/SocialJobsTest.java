/*
 * End-to-end tests for friends, chat channels, teams, quests, the quiz, the invitation code and
 * the top lists. Each test starts the player's own character ("Друг") on the map through the
 * emulator, then works the client only with key presses and form commands. Three Peer players,
 * created once and shared by every test, act as the other side over HTTP, and their received
 * packets are checked. Client state is read through static singletons and, for private fields,
 * reflection. Friendships, quests and items stay on the server between tests, so tests either
 * clear them first or tolerate what earlier tests left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Friends, chat, team, quests and the top lists (jobs F1-F6, Q1-Q4, R1), driven by keys against the stand-in. */
public class SocialJobsTest {
	/**
	 * Built on the first onMap call and never replaced, so every later test reuses the same three
	 * registered characters and whatever friendships, quests or team state they have on the
	 * server.
	 */
	private static Peer p1, p2, p3;

	/**
	 * Each test calls this first, so a test can run after any other, including one that stopped
	 * half-way through a menu or form.
	 */
	private static void onMap() throws Exception {
		// Unwinds only when the loop runs in state 2 but the game state is not the map (1). An
		// Alert is dismissed before the Form check because it covers the form, and the form's
		// "Назад" runs before backToMap.
		if (GameLoop.running && GameLoop.state == 2 && GameState.state != 1) {
			// a test that failed half-way: back to the map first
			if (com.morefuntek.tumo2.Tumo2MIDlet.display.getCurrent() instanceof javax.microedition.lcdui.Alert) {
				Emulator.dismissAlert();
			}
			if (com.morefuntek.tumo2.Tumo2MIDlet.display.getCurrent() instanceof javax.microedition.lcdui.Form) {
				Emulator.command("Назад");
			}
			Emulator.backToMap();
		}
		// The player's own nick "Друг" is the sender name the chat log and peer assertions look
		// for.
		Emulator.enterGame("89990000160", "Друг");
		// Constructing a Peer registers, creates and selects a character, so this runs once per
		// test class rather than once per test.
		if (p1 == null) {
			p1 = new Peer("89990000161", "Лис");
			p2 = new Peer("89990000162", "Ёж");
			p3 = new Peer("89990000163", "Сова");
		}
		// The peers poll before the wait so they are online and listed; the wait needs at least
		// three entries in the location group's member ids.
		keepAlive();
		Emulator.waitFor("the peers in the location", () -> GroupData.getInstance().memberIds.length >= 3);
	}

	/** Peers that haven't polled for 20 s count as offline. */
	private static void keepAlive() {
		// Checked IOExceptions are rethrown unchecked so callers without a throws clause, such as
		// onFriend, can call this.
		try {
			for (Peer p : new Peer[] {p1, p2, p3}) {
				p.poll();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The text of the message list, dialog or wrapped text on screen, spaces dropped. */
	private static String shown(String lines) throws Exception {
		// Reads a private static String[] of WindowUi named by the argument ("listLines",
		// "pageLines" or "wrappedLines" here); a null array yields "", so the check simply fails
		// to match.
		Field f = WindowUi.class.getDeclaredField(lines);
		f.setAccessible(true);
		String[] l = (String[]) f.get(null);
		// Lines are joined without separators and spaces removed, so text split across lines still
		// matches: {"Квест", " принят!"} gives "Квестпринят!".
		return l == null ? "" : String.join("", l).replace(" ", "");
	}

	private static void assertShown(String lines, String text) throws Exception {
		// The expected text is stripped the same way once, outside the polled condition;
		// reflection failures inside the lambda are rethrown unchecked.
		String want = text.replace(" ", "");
		Emulator.waitFor("'" + text + "' on screen", () -> {
			try {
				return shown(lines).contains(want);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	private static ScreenController screens() {
		return ScreenController.getInstance();
	}

	/** From the map, opens the personal menu and the entry with this item code (0 Квест .. 7 Команда, 8 Пэт). */
	private static void personal(int code) {
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("the personal menu", () -> GameState.state == 2 && screens().state == 0);
		// Code 7 always maps to row 0. Otherwise an active team adds one row on top and code 8
		// maps to position 7: with a team, code 4 goes to row 5 and code 8 to row 8; without one,
		// rows 4 and 7.
		int row = code == 7 ? 0 : (TeamRoster.isActive() ? 1 : 0) + (code == 8 ? 7 : code);
		// One key press per step toward the row, re-reading the cursor each time; the row must
		// exist in the menu or the loop does not end.
		while (MainMenu.cursor != row) {
			Emulator.press(MainMenu.cursor < row ? Emulator.DOWN : Emulator.UP);
		}
		Emulator.press(Emulator.FIRE);
	}

	/** In the personal menu's location list, picks this player and runs the action (PlayerListScreen.actionNames). */
	private static void onPlayer(String nick, String action) throws Exception {
		personal(6);
		Emulator.waitFor("the location list", () -> screens().state == 5);
		// The row index comes from the client's own location list, so the nick must be in it; k
		// presses of DOWN move from row 0 to that row.
		int index = Arrays.asList(GroupData.getInstance().memberNames).indexOf(nick);
		for (int k = 0; k < index; k++) {
			Emulator.press(Emulator.DOWN);
		}
		Emulator.press(Emulator.FIRE);
		// Whether the player's side id equals the member's kind decides which option array the
		// action bar uses, so the same action name can sit at different positions.
		boolean allied = PlayerData.getInstance().activeStats.sideId == GroupData.getInstance().memberKinds[index];
		int[] options = allied ? PlayerListScreen.optionsNeutral : PlayerListScreen.optionsHostile;
		int want = Arrays.asList(PlayerListScreen.actionNames).indexOf(action);
		// Presses RIGHT once per option before the wanted one, e.g. two presses if the action is
		// third in the array; an action absent from the array runs past its end.
		for (int k = 0; options[k] != want; k++) {
			Emulator.press(Emulator.RIGHT);
		}
		Emulator.press(Emulator.FIRE);
	}

	/** The chat lines this peer has been sent so far (sender: text), after one more poll. */
	private static String peerChats(Peer p) throws Exception {
		// The poll brings in pushes first, then all packets received since the Peer was built (or
		// last cleared) are scanned, so earlier chats appear too.
		p.poll();
		StringBuilder b = new StringBuilder();
		for (Object[] packet : p.received) {
			if ((Short) packet[0] == NetSender.CHAT) {
				DataInputStream in = Peer.body(List.<Object[]>of(packet), NetSender.CHAT);
				// Body read as: a skipped byte, the channel byte shown in brackets, a skipped int,
				// then sender and text; a private line renders as "[5]Друг: Привет, Ёж".
				in.readByte();
				b.append('[').append(in.readByte()).append(']');
				in.readInt();
				b.append(in.readUTF()).append(": ").append(in.readUTF()).append('\n');
			}
		}
		return b.toString();
	}

	private static void peerSays(Peer p, int type, String text, String to) throws Exception {
		// Body order is a 0 byte, the text, the channel type, 1 for type 5 and -1 otherwise, an
		// int -1 and the recipient nick; the tests use type 2 with an empty recipient and type 5
		// with a nick.
		p.send(NetSender.CHAT, w -> { w.writeByte(0); w.writeUTF(text); w.writeByte(type); w.writeByte(type == 5 ? 1 : -1); w.writeInt(-1); w.writeUTF(to); });
	}

	/** The chat log's stored lines (ChatLog.texts), spaces dropped. */
	private static String log() {
		try {
			Field f = ChatLog.class.getDeclaredField("texts");
			f.setAccessible(true);
			// Reads the private static ChatLog.texts and searches its string form, so a match may
			// span stored lines.
			return f.get(null).toString().replace(" ", "");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void waitLog(String text) {
		// The expected text loses its spaces too: "[Приват]ДругОбратился к ЁжСказал : Привет, Ёж"
		// is searched as "[Приват]ДругОбратилсякЁжСказал:Привет,Ёж".
		Emulator.waitFor("'" + text + "' in the chat log", () -> log().contains(text.replace(" ", "")));
	}

	/** The chat form on screen. */
	private static MessageComposeForm form() {
		Emulator.waitFor("the chat form", () -> com.morefuntek.tumo2.Tumo2MIDlet.display.getCurrent() instanceof MessageComposeForm);
		// The cast runs only after the wait has seen a MessageComposeForm on the display.
		return (MessageComposeForm) com.morefuntek.tumo2.Tumo2MIDlet.display.getCurrent();
	}

	/** Sends from the chat form; returns the alert text when the form refuses (the form is shown again). */
	private static String send(MessageComposeForm f, String text) throws Exception {
		f.messageField.setString(text);
		Emulator.command("Отправить");
		// A fixed pause before looking at the display, because a refusal replaces the form with an
		// Alert rather than leaving the map.
		Emulator.sleep(300);
		Object shown = com.morefuntek.tumo2.Tumo2MIDlet.display.getCurrent();
		// On a refusal the form is shown again and the alert text returned; tests compare it to
		// the exact message.
		if (shown instanceof javax.microedition.lcdui.Alert) {
			com.morefuntek.tumo2.Tumo2MIDlet.display.setCurrent(f);
			Emulator.waitFor("the form back", () -> com.morefuntek.tumo2.Tumo2MIDlet.display.getCurrent() == f);
			return ((javax.microedition.lcdui.Alert) shown).getString();
		}
		// Without an alert the send counts as accepted only once the game is back on the map
		// (state 1), and null is returned.
		Emulator.waitFor("the map", () -> GameState.state == 1);
		return null;
	}

	/** Chat form: picks the chat list row (0 Приват, 1 Команда, 2 Локация, 3 Клан, 4 Раса, 5 Мир). */
	private static void chooseChat(MessageComposeForm f, int row) {
		// Selections made by code do not notify an MIDP ItemStateListener, so each change is
		// followed by a direct itemStateChanged call, settings row 2 before the chat row.
		f.settingsGroup.setSelectedIndex(2, true);
		f.itemStateChanged(f.settingsGroup);
		f.chatGroup.setSelectedIndex(row, true);
		f.itemStateChanged(f.chatGroup);
	}

	private static int me() {
		return PlayerData.getInstance().playerId;
	}

	/** Makes the player a friend of this peer's character (location list, action "Друг"), back on the map. */
	private static void befriend(String nick) throws Exception {
		onPlayer(nick, "Друг");
		Emulator.backToMap();
	}

	/** Friend list: picks this friend and runs the action (0 Чат, 1 Удалить друга, 2 Инфо, 3 Команда). */
	private static void onFriend(String nick, int action) {
		// The peers poll first so they count as online; online friends get the action bar that
		// action numbers 0–3 refer to.
		keepAlive();
		openFriends();
		int index = Arrays.asList(friends()).indexOf(nick);
		for (int k = 0; k < index; k++) {
			Emulator.press(Emulator.DOWN);
		}
		Emulator.press(Emulator.FIRE);
		// The action number is a count of RIGHT presses: action 3 takes three presses to reach
		// "Команда".
		for (int k = 0; k < action; k++) {
			Emulator.press(Emulator.RIGHT);
		}
		Emulator.press(Emulator.FIRE);
	}

	/** The packets of this command the peer got so far (after one more poll), bodies after the result byte r. */
	private static int lastResult(Peer p, int command) throws Exception {
		// Despite the note above, returns the first body byte of the last packet with this command
		// received so far, or -1 if there is none.
		p.poll();
		int r = -1;
		for (Object[] packet : p.received) {
			if ((Short) packet[0] == command) {
				// Later packets overwrite earlier ones, so the latest result wins.
				r = ((byte[]) packet[1])[0];
			}
		}
		return r;
	}

	private static void peerAnswers(Peer p, int answer) throws Exception {
		// Waits until the peer has an INVITE whose first body byte is 0 before answering.
		Emulator.waitFor("the invitation at " + p.nick, () -> {
			try {
				return lastResult(p, NetSender.INVITE) == 0;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Cleared so later result checks on this peer see only packets that arrive after the
		// answer.
		p.received.clear();
		// Answer body: a 0 byte, the inviter's id (the player) and the answer, where 0 accepts, as
		// formTeam relies on.
		p.send(NetSender.INVITE_ANSWER, w -> { w.writeByte(0); w.writeInt(me()); w.writeByte(answer); });
	}

	/** A team with the player as captain and these peers, invited from the friend list and agreeing. */
	private static void formTeam(Peer... peers) throws Exception {
		for (Peer p : peers) {
			// All friendships are made before any invitation, because invitations go through the
			// friend list.
			befriend(p.nick);
		}
		for (Peer p : peers) {
			onFriend(p.nick, 3);
			Emulator.backToMap();
			// The size is read before the peer answers, counting a lone player as 1, so the wait
			// sees the roster grow by exactly one: 1 to 2, then 2 to 3.
			int size = TeamRoster.isActive() ? TeamRoster.getCount() : 1;
			peerAnswers(p, 0);
			Emulator.waitFor("the team roster", () -> TeamRoster.isActive() && TeamRoster.getCount() == size + 1);
		}
		assertEquals(me(), TeamRoster.getCaptainId());
	}

	private static List<String> team() {
		// getNames may hold more entries than members, so only the first getCount names are
		// returned.
		return Arrays.asList(TeamRoster.getNames()).subList(0, TeamRoster.getCount());
	}

	private static String[] friends() {
		String[] names = new String[ChoiceInput.getFriendCount()];
		for (int k = 0; k < names.length; k++) {
			names[k] = ChoiceInput.getFriendName(k);
		}
		return names;
	}

	/** Opens the friend list (personal menu "Друг") and waits for the server's list. */
	private static void openFriends() {
		personal(4);
		// Both the screen state (3) and the server's list must be in before friend names are read.
		Emulator.waitFor("the friend list", () -> screens().state == 3 && ChoiceInput.isLoaded());
		Emulator.sleep(200);
	}

	@Test
	public void friendListShowsServerFriendsAndRemovesThem() throws Exception {
		onMap();
		// The friend request shows "Пригласить..." in the message lines before the list is
		// checked.
		onPlayer("Лис", "Друг");
		assertShown("listLines", "Пригласить...");
		Emulator.backToMap();
		onPlayer("Сова", "Друг");
		Emulator.backToMap();
		openFriends();
		List<String> names = Arrays.asList(friends());
		assertTrue(names.toString(), names.contains("Лис") && names.contains("Сова"));
		// from the second friend on: remove each through the action bar (online: Чат, Удалить друга, ...)
		Emulator.press(Emulator.DOWN);
		int selected = 1;
		while (ChoiceInput.getFriendCount() > 0) {
			String gone = ChoiceInput.getFriendName(selected);
			Emulator.press(Emulator.FIRE);
			if (ChoiceInput.getFriendType(selected) == 1) {
				Emulator.press(Emulator.RIGHT);
			}
			Emulator.press(Emulator.FIRE);
			Emulator.press(Emulator.FIRE);
			assertFalse(Arrays.asList(friends()).contains(gone));
			// Keeps the index on the row the cursor ends on: with two friends, removing row 1
			// leaves one, so selected drops to 0 for the next pass.
			if (selected >= ChoiceInput.getFriendCount()) {
				selected--;
			}
		}
		assertShown("pageLines", "У вас нет друзей!");
		Emulator.backToMap();
		// Reopening reloads the list from the server, so an empty count shows the removals were
		// stored there and not only on screen.
		openFriends();
		assertEquals(0, ChoiceInput.getFriendCount());
		assertShown("pageLines", "У вас нет друзей!");
		Emulator.backToMap();
	}

	/** A friend list emptied by removing its last friend, or sent empty, has no friend to page to or act on. */
	@Test
	public void emptyFriendListOffersNoFriendToActOn() throws Exception {
		onMap();
		befriend("Ёж");
		openFriends();
		FriendsScreen s = screens().friends;
		while (ChoiceInput.getFriendCount() > 0) { // each time the first row: Удалить друга, Да
			Emulator.press(Emulator.FIRE);
			if (ChoiceInput.getFriendType(0) == 1) {
				Emulator.press(Emulator.RIGHT);
			}
			Emulator.press(Emulator.FIRE);
			Emulator.press(Emulator.FIRE);
		}
		// FIRE on an empty list must not open an action bar, so the screen's state stays 0.
		Emulator.press(Emulator.FIRE);
		assertEquals((byte) 0, Emulator.field(s, "state"));
		Emulator.backToMap();
		openFriends();
		// Paging right on an empty list must leave no selected friend (-1) and still no bar after
		// FIRE.
		Emulator.press(Emulator.RIGHT); // the next page
		Emulator.press(Emulator.FIRE);
		assertEquals((byte) 0, Emulator.field(s, "state"));
		assertEquals(-1, Emulator.field(s, "selected"));
		Emulator.backToMap();
	}

	@Test
	public void topPlayersShowsFourTabsRankedByTheServer() throws Exception {
		onMap();
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the system menu", () -> GameState.state == 9);
		MainMenu2 menu = MainMenu2.getInstance();
		// Five DOWN presses reach the top-list entry of the system menu; state 6 with a loaded
		// ranking is the first tab, which holds money.
		for (int k = 0; k < 5; k++) {
			Emulator.press(Emulator.DOWN);
		}
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the rich tab", () -> menu.state == 6 && Ranking.isLoaded());
		List<String> names = Arrays.asList(Ranking.getEntries());
		assertTrue(names.toString(), names.contains("Друг") && names.contains("Лис"));
		// Each value is at most the one above it, so the server's order is non-increasing.
		for (int k = 1; k < Ranking.getEntries().length; k++) {
			assertTrue(Ranking.getValue(k - 1) >= Ranking.getValue(k));
		}
		assertEquals(PlayerData.getInstance().stats.money, Ranking.getValue(names.indexOf("Друг")));
		int[] own = new int[4];
		// Each RIGHT loads the next tab; the player's own value is checked against reputation on
		// tab 1 and level on tab 2.
		for (int tab = 1; tab < 4; tab++) {
			Emulator.press(Emulator.RIGHT);
			Emulator.waitFor("tab " + tab, () -> Ranking.isLoaded());
			own[tab] = Ranking.getOwnValue();
		}
		assertEquals(PlayerData.getInstance().stats.reputation, own[1]);
		assertEquals(PlayerData.getInstance().stats.level, own[2]);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.backToMap();
	}
	@Test
	public void privateChatReachesThePlayerAndEmptyTextIsRefused() throws Exception {
		onMap();
		onPlayer("Ёж", "Чат");
		MessageComposeForm f = form();
		// An empty message is refused with this exact alert text, and the form stays up for the
		// next try.
		assertEquals("Собщение не может быть пустым", send(f, ""));
		assertEquals(null, send(f, "Привет, Ёж"));
		waitLog("[Приват]ДругОбратился к ЁжСказал : Привет, Ёж");
		// The peer receives the private line with channel byte 5 and the player's nick as sender.
		assertTrue(peerChats(p2).contains("[5]Друг: Привет, Ёж"));
	}

	/** Private chat: picking an emote brings the form back with the recipient field. */
	@Test
	public void privateChatKeepsTheRecipientAfterAnEmotePick() throws Exception {
		onMap();
		onPlayer("Ёж", "Чат");
		MessageComposeForm f = form();
		// Settings row 1 brings up the emote group, read from a private field; picking emote 0
		// must leave three items with the recipient field first.
		f.settingsGroup.setSelectedIndex(1, true);
		f.itemStateChanged(f.settingsGroup);
		javax.microedition.lcdui.ChoiceGroup emotes = (javax.microedition.lcdui.ChoiceGroup) Emulator.field(f, "emoteGroup");
		emotes.setSelectedIndex(0, true);
		f.itemStateChanged(emotes);
		assertEquals(3, f.size());
		assertEquals("Ёж", ((javax.microedition.lcdui.TextField) f.get(0)).getString());
		Emulator.command("Назад");
		Emulator.waitFor("the map", () -> GameState.state == 1);
	}

	@Test
	public void worldChatUsesUpAHornAndNeedsOne() throws Exception {
		onMap();
		onPlayer("Лис", "Чат");
		MessageComposeForm f = form();
		chooseChat(f, 5);
		// Counts the item with code 4611 before and after the world message; the test expects
		// exactly one at the start and none after a single send.
		assertEquals(1, PlayerData.getInstance().countItem((short) 4611));
		assertEquals(null, send(f, "Всем привет"));
		assertEquals(0, PlayerData.getInstance().countItem((short) 4611));
		waitLog("[Мир]Друг: Всем привет");
		assertTrue(peerChats(p3).contains("[0]Друг: Всем привет"));
		onPlayer("Лис", "Чат");
		f = form();
		chooseChat(f, 5);
		// With the item used up, the second world message is refused with this alert and never
		// reaches the peer.
		assertEquals("У вас нет горна, вы неможете сказать в чат Мира.", send(f, "Ещё раз"));
		Emulator.command("Назад");
		Emulator.waitFor("the map", () -> GameState.state == 1);
		assertFalse(peerChats(p3).contains("Ещё раз"));
	}

	@Test
	public void chatChannelsFilterWhatArrivesAndTheLog() throws Exception {
		onMap();
		personal(5);
		Emulator.waitFor("the chat channels", () -> screens().state == 4);
		// Six UP presses reach the top row "Все" from wherever the cursor was; three DOWN from
		// there land on "Локация".
		for (int k = 0; k < 6; k++) {
			Emulator.press(Emulator.UP);
		}
		byte flags = PlayerData.getInstance().flags;
		Emulator.press(Emulator.LEFT); // the row "Все" can't be toggled
		assertEquals(flags, PlayerData.getInstance().flags);
		for (int k = 0; k < 3; k++) {
			Emulator.press(Emulator.DOWN);
		}
		Emulator.press(Emulator.LEFT); // "Локация" closed
		assertFalse(Fonts.isOpen(PlayerData.getInstance().flags, 2));
		Emulator.press(Emulator.SOFT_RIGHT); // the switches go to the server on leaving
		Emulator.backToMap();
		// The location line is sent before the private one, so by the time the private line is in
		// the log the location line has had its chance to arrive.
		peerSays(p1, 2, "Тут кто-нибудь есть", "");
		peerSays(p1, 5, "Лично тебе", "Друг");
		waitLog("[Приват]ЛисОбратился к ДругСказал : Лично тебе");
		assertFalse(log().contains("Тут"));
		personal(5);
		Emulator.waitFor("the chat channels", () -> screens().state == 4);
		Emulator.press(Emulator.LEFT); // "Локация" open again
		for (int k = 0; k < 2; k++) {
			Emulator.press(Emulator.UP);
		}
		Emulator.press(Emulator.FIRE); // "Приват": the log of private lines only
		Emulator.waitFor("the chat log", () -> screens().state == 7 && ChatLog.pendingCount() > 0);
		// Steps from one line group to the next; a negative next start becomes 999 to end the
		// loop, and every group must start with "[Приват]".
		for (int k = 0; k < ChatLog.pendingCount(); k = ChatLog.nextGroupStart(k) < 0 ? 999 : ChatLog.nextGroupStart(k)) {
			assertTrue(ChatLog.getPendingLine(k), ChatLog.getPendingLine(k).startsWith("[Приват]"));
		}
		// The newest pending line comes from Лис, the private line sent above.
		assertEquals("Лис", ChatLog.getPendingSender(ChatLog.pendingCount() - 1));
		Emulator.backToMap();
		peerSays(p1, 2, "Снова тут", "");
		// With "Локация" open again, the peer's location line reaches the log under "[Лока]".
		waitLog("[Лока]Лис: Снова тут");
	}

	@Test
	public void friendFromTheChatLogButNotOneself() throws Exception {
		onMap();
		peerSays(p3, 5, "Давай дружить", "Друг");
		waitLog("Давай дружить");
		personal(5);
		Emulator.waitFor("the chat channels", () -> screens().state == 4);
		for (int k = 0; k < 6; k++) {
			Emulator.press(Emulator.UP);
		}
		// FIRE on the top row opens the full chat log; the next FIRE opens a line's tabs and the
		// one after it runs the first tab, a reply.
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the chat log", () -> screens().state == 7 && ChatLog.pendingCount() > 0);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE); // tab "Чат": reply
		MessageComposeForm f = form();
		assertEquals(null, send(f, "Давай"));
		waitLog("[Приват]ДругОбратился к СоваСказал : Давай");
		assertTrue(peerChats(p3).contains("[5]Друг: Давай"));
		// The channel screen is reopened and the log opened without moving the cursor, relying on
		// the row left from the earlier visit.
		personal(5);
		Emulator.waitFor("the chat channels", () -> screens().state == 4);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the chat log", () -> screens().state == 7 && ChatLog.pendingCount() > 0);
		Emulator.press(Emulator.FIRE); // the own line, tab "Друг"
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		// Adding oneself as a friend through the own line is refused with this message.
		assertShown("listLines", "Не получилось добавить вашего друга");
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.UP); // Сова's line
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		assertShown("listLines", "Запрос послан");
		Emulator.backToMap();
		openFriends();
		assertTrue(Arrays.asList(friends()).contains("Сова"));
		Emulator.backToMap();
	}

	@Test
	public void teamInvitationsAnsweredAndAPendingOneBlocksAnother() throws Exception {
		onMap();
		// The first pass refuses with SOFT_RIGHT (answer 1), the second accepts with FIRE (answer
		// 0); the peer must see the matching result byte each time.
		for (int answer = 1; answer >= 0; answer--) {
			p3.send(NetSender.INVITE, w -> { w.writeByte(0); w.writeInt(me()); w.writeUTF("Друг"); });
			Emulator.waitFor("the invitation", GameState::isPopupShown);
			assertShown("listLines", "Сова приглашает в команду");
			Emulator.press(answer == 0 ? Emulator.FIRE : Emulator.SOFT_RIGHT);
			// Copied into a final local so the polling lambda can use it.
			int want = answer;
			Emulator.waitFor("the answer at Сова", () -> {
				try {
					return lastResult(p3, NetSender.INVITE_ANSWER) == want;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			p3.received.clear();
		}
		// After accepting, the player is in Сова's team with Сова as captain and listed first.
		Emulator.waitFor("Сова's team", () -> TeamRoster.isActive() && TeamRoster.getCaptainId() == p3.id);
		assertEquals(Arrays.asList("Сова", "Друг"), team());
		p3.send(NetSender.TEAM_LEAVE, w -> { });
		Emulator.waitFor("no team", () -> !TeamRoster.isActive());
		befriend("Лис");
		befriend("Ёж");
		onFriend("Лис", 3);
		Emulator.backToMap();
		onFriend("Ёж", 3);
		// A second invitation while Лис has not answered is refused with this message and sends
		// nothing to Ёж.
		assertShown("listLines", "Подождите результатов последнего приглашения...");
		Emulator.backToMap();
		peerAnswers(p1, 0);
		Emulator.waitFor("the own team", () -> TeamRoster.isActive() && TeamRoster.getCaptainId() == me());
		assertEquals(Arrays.asList("Друг", "Лис"), team());
		p1.send(NetSender.TEAM_LEAVE, w -> { });
		Emulator.waitFor("no team", () -> !TeamRoster.isActive());
	}

	@Test
	public void captainKicksAMemberThenLeaves() throws Exception {
		onMap();
		formTeam(p1, p2);
		personal(7);
		Emulator.waitFor("the team", () -> screens().state == 19);
		// DOWN presses follow Ёж's position in the roster, then the bar's second action "Выгнать"
		// is chosen and confirmed.
		for (int k = 0; k < team().indexOf("Ёж"); k++) {
			Emulator.press(Emulator.DOWN);
		}
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.RIGHT); // Выгнать
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		assertShown("listLines", "Вы сталиЁжВыгнаный из команды!");
		// The kicked peer's last roster packet must report size 0.
		Emulator.waitFor("Ёж out of the team", () -> lastTeamSize(p2) == 0);
		assertEquals(Arrays.asList("Друг", "Лис"), team());
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.UP); // the own row
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.RIGHT); // Покинуть команду
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		assertShown("listLines", "Вы покинули команду");
		Emulator.waitFor("no team", () -> !TeamRoster.isActive());
		// Leaving as captain also sends the remaining member an empty roster.
		assertEquals(0, lastTeamSize(p1));
		Emulator.backToMap();
	}

	@Test
	public void ownRowAfterAnotherMembersThirdActionOpensItsOwnBar() throws Exception {
		onMap();
		formTeam(p1);
		personal(7);
		Emulator.waitFor("the team", () -> screens().state == 19);
		Emulator.press(Emulator.DOWN); // Лис: Чат, Выгнать, Инфо
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		// The bar is closed while its cursor sits on the other member's third action; the own
		// row's bar has fewer actions, and its first FIRE must still open chat.
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.UP); // the own row: Чат, Покинуть команду
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		form();
		Emulator.command("Назад");
		Emulator.backToMap();
		p1.send(NetSender.TEAM_LEAVE, w -> { });
		Emulator.waitFor("no team", () -> !TeamRoster.isActive());
	}

	@Test
	public void personalMenuKeepsItsEntryWhenTheTeamGoes() throws Exception {
		onMap();
		formTeam(p1);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("the personal menu", () -> GameState.state == 2 && screens().state == 0);
		while (MainMenu.cursor > 0) { // the top, scrolled to its first row
			Emulator.press(Emulator.UP);
		}
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN); // "Персонаж", below the team entry and "Квест"
		assertEquals(0, MainMenu.scroll);
		// The team goes while the cursor sits on "Персонаж"; the test checks that FIRE still opens
		// the character menu (state 1) and not whatever moved into that row.
		p1.send(NetSender.TEAM_LEAVE, w -> { });
		Emulator.waitFor("no team", () -> !TeamRoster.isActive());
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the character menu", () -> screens().state == 1);
		Emulator.backToMap();
	}

	@Test
	public void kickingWhenNoLongerCaptainIsRefused() throws Exception {
		onMap();
		formTeam(p1);
		personal(7);
		Emulator.waitFor("the team", () -> screens().state == 19);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE); // "Хотите выгнать этого игрока?"
		// The team of two breaks up while the kick confirmation is open, so confirming must be
		// refused with the not-captain message.
		p1.send(NetSender.TEAM_LEAVE, w -> { });
		Emulator.waitFor("the team gone", () -> !TeamRoster.isActive());
		Emulator.press(Emulator.FIRE);
		assertShown("listLines", "Вы - не капитан, вам нельзя выгнать игрока");
		Emulator.backToMap();
	}

	/** The size of the last team roster this peer was sent (-1 none). */
	private static int lastTeamSize(Peer p) {
		try {
			p.poll();
			int n = -1;
			for (Object[] packet : p.received) {
				if ((Short) packet[0] == NetSender.TEAM) {
					// The roster size is taken from byte 5 of the latest TEAM body, after a fresh
					// poll.
					n = ((byte[]) packet[1])[5];
				}
			}
			return n;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/** Gives up every quest in the log (personal menu "Квест"), ending on "Квестов нет". */
	private static void giveUpAll() {
		personal(0);
		Emulator.waitFor("the quest log", () -> screens().state == 9 && ChoiceInput.isListLoaded());
		// Each pass opens the first quest, waits for its text, picks give-up and confirms; the
		// count must fall each pass or the loop does not end.
		while (ChoiceInput.getQuestCount() > 0) {
			Emulator.press(Emulator.FIRE);
			Emulator.waitFor("the quest text", ChoiceInput::isDescriptionReady);
			Emulator.press(Emulator.FIRE);
			Emulator.press(Emulator.FIRE);
		}
		try {
			assertShown("listLines", "Квестов нет");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Emulator.backToMap();
	}

	/** At the NPC's quest list: takes the quest on this row (details, then "Принять"). */
	private static void takeQuest(int row) throws Exception {
		// DOWN presses to the row, FIRE for details, FIRE to accept, then a wait for the server's
		// reply.
		for (int k = 0; k < row; k++) {
			Emulator.press(Emulator.DOWN);
		}
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the answer", CardData::isQuestResponseReceived);
	}

	private static void npcQuests() throws Exception {
		Emulator.talkToNpc();
		// Opens the NPC's quest list with action 6 and waits until the list has arrived.
		Emulator.npcAction(6);
		Emulator.waitFor("the NPC's quests", CardData::isQuestListReceived);
	}

	@Test
	public void questTakenAtTheNpcShowsInTheLog() throws Exception {
		onMap();
		// The log is emptied first so the NPC offers all three quests and the log ends with
		// exactly one.
		giveUpAll();
		npcQuests();
		assertEquals(Arrays.asList("Письмо старосты", "Травы лекаря", "Волки в Поле"), Arrays.asList(CardData.getQuestTitles()));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertShown("pageLines", "Соберите в Поле пять пучков травы для лекаря.");
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the answer", CardData::isQuestResponseReceived);
		assertShown("listLines", "Квест принят!");
		// The taken quest leaves the NPC's list, which is why other tests can take whatever
		// remains.
		assertEquals(Arrays.asList("Письмо старосты", "Волки в Поле"), Arrays.asList(CardData.getQuestTitles()));
		Emulator.backToMap();
		personal(0);
		Emulator.waitFor("the quest log", () -> screens().state == 9 && ChoiceInput.isListLoaded());
		assertEquals(Arrays.asList("Травы лекаря"), Arrays.asList(ChoiceInput.getQuestTitles()));
		Emulator.backToMap();
	}

	@Test
	public void ownQuestReadAndGivenUp() throws Exception {
		onMap();
		npcQuests();
		// Takes whatever the NPC still offers, FIRE dismissing each acceptance message, so the log
		// holds all three whatever earlier tests left.
		while (CardData.getQuestCount() > 0) {
			takeQuest(0);
			Emulator.press(Emulator.FIRE);
		}
		Emulator.backToMap();
		personal(0);
		Emulator.waitFor("the quest log", () -> screens().state == 9 && ChoiceInput.isListLoaded());
		assertEquals(3, ChoiceInput.getQuestCount());
		Emulator.press(Emulator.DOWN);
		String title = ChoiceInput.getQuestTitle(1);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the quest text", ChoiceInput::isDescriptionReady);
		assertShown("pageLines", "Не выполнен");
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE); // "Вы хотите отказаться от квеста?" - Да
		assertEquals(2, ChoiceInput.getQuestCount());
		Emulator.backToMap();
		personal(0);
		Emulator.waitFor("the quest log", () -> screens().state == 9 && ChoiceInput.isListLoaded());
		// The count after reopening comes from the server, so the give-up was stored, not only
		// removed from the screen.
		assertEquals(2, ChoiceInput.getQuestCount());
		assertFalse(Arrays.asList(ChoiceInput.getQuestTitles()).contains(title));
		Emulator.backToMap();
	}

	@Test
	public void noQuestsInTheLogAndNoneLeftAtTheNpc() throws Exception {
		onMap();
		giveUpAll();
		npcQuests();
		while (CardData.getQuestCount() > 0) {
			takeQuest(0);
			Emulator.press(Emulator.FIRE);
		}
		// With every quest taken, the NPC's actions are back (mode 0) and asking for quests again
		// is refused.
		Emulator.waitFor("the NPC's actions", () -> NpcScreenHost.getInstance().mode == 0);
		Emulator.npcAction(6);
		assertShown("listLines", "Невозможно взять квест");
		Emulator.backToMap();
	}

	@Test
	public void quizAnswersAreCheckedByTheServer() throws Exception {
		onMap();
		Emulator.talkToNpc();
		Emulator.npcAction(5);
		// Without a question scroll this mode answers "У Вас нет вопросов"; the free quiz is one
		// row further down.
		Emulator.press(Emulator.DOWN); // scroll mode without the scroll
		Emulator.press(Emulator.FIRE);
		assertShown("listLines", "У Вас нет вопросов");
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.DOWN); // the free quiz
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the first question", () -> CardData.getQuestionCount() == 3);
		assertShown("wrappedLines", "Сколько дней в неделе?");
		int exp = PlayerData.getInstance().stats.exp, rep = PlayerData.getInstance().stats.reputation;
		// Answers are picked by RIGHT presses from the first option: one for the first question,
		// two for the second, none for the third, which is the wrong one.
		Emulator.press(Emulator.RIGHT); // Семь
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT); // Зелёная
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE); // Три: wrong
		assertShown("listLines", "Номер 3Неправельный ответ");
		assertShown("listLines", "Номер 1Правельный ответ");
		// Two right answers out of three must raise experience by 40 and reputation by 10.
		assertEquals(exp + 40, PlayerData.getInstance().stats.exp);
		assertEquals(rep + 10, PlayerData.getInstance().stats.reputation);
		Emulator.press(Emulator.FIRE);
		Emulator.backToMap();
	}

	@Test
	public void codeForTheNpcMustBeLatinLettersOrDigits() throws Exception {
		onMap();
		Emulator.talkToNpc();
		Emulator.npcAction(29);
		Emulator.waitFor("the code form", () -> com.morefuntek.tumo2.Tumo2MIDlet.display.getCurrent() == ClanInputForm.getInstance());
		ClanInputForm f = ClanInputForm.getInstance();
		javax.microedition.lcdui.TextField field = (javax.microedition.lcdui.TextField) f.get(0);
		assertEquals("Код приглашения (1-11 латинских букв или цифр)", field.getLabel());
		for (String bad : new String[] {"", "abcdef123456", "код12"}) {
			field.setString(bad);
			Emulator.command("ОК");
			javax.microedition.lcdui.Alert a = (javax.microedition.lcdui.Alert) com.morefuntek.tumo2.Tumo2MIDlet.display.getCurrent();
			// The empty and the 12-character codes get the length alert; the Cyrillic one gets
			// "Скрывать слова". Each Alert replaces the form, so the form is shown again before
			// the next try.
			assertTrue(a.getString(), a.getString().equals(bad.equals("код12") ? "Скрывать слова" : "Нужно импортировать 1 11"));
			com.morefuntek.tumo2.Tumo2MIDlet.display.setCurrent(f);
			Emulator.waitFor("the form back", () -> com.morefuntek.tumo2.Tumo2MIDlet.display.getCurrent() == f);
		}
		// Six Latin letters and digits are accepted.
		field.setString("Abc123");
		Emulator.command("ОК");
		assertShown("listLines", "Импорт завершился с успехом");
		Emulator.backToMap();
	}
	/** Issue 8: a quest-list reply fills the holder QuestScreen reads, through the reply handler. */
	@Test
	public void questListReplyFillsTheQuestHolder() throws Exception {
		onMap();
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream w = new java.io.DataOutputStream(b);
		// Reply body: result byte 0, quest count 2, then per quest an id, title, text, money,
		// experience and ten (item id, count) slots.
		w.writeByte(0);
		w.writeByte(2);
		for (int q = 1; q <= 2; q++) {
			w.writeShort(40 + q);
			w.writeUTF("Квест " + q);
			w.writeUTF("Текст " + q);
			w.writeInt(100 * q);
			w.writeInt(10 * q);
			for (int k = 0; k < 10; k++) {
				// Only slots 0 and 5 are filled, with item 1100+q and count q, so quest 2 carries
				// item 1102 with count 2.
				w.writeShort(k == 0 || k == 5 ? 1100 + q : 0);
				w.writeByte(k == 0 || k == 5 ? q : 0);
			}
		}
		// The reply is pushed straight into the game loop as a Task, without a request to the
		// server.
		Task t = new Task();
		t.command = NetSender.NPC_QUESTS;
		t.body = b.toByteArray();
		t.length = (short) t.body.length;
		// The flag is reset first so the wait below can only end on this reply.
		CardData.setQuestListReceived(false);
		GameLoop.pushTask(t);
		Emulator.waitFor("the quest list", CardData::isQuestListReceived);
		assertEquals(Arrays.asList("Квест 1", "Квест 2"), Arrays.asList(CardData.getQuestTitles()));
		// Quest 2 traces through as id 42, money 200, experience 20, rewards[0].id 1102 and
		// choiceRewards[0].count 2, with one counted reward.
		assertEquals(42, CardData.getQuestId(1));
		QuestInfo q = CardData.getQuest(1);
		assertEquals("Текст 2", q.description);
		assertEquals(200, q.money);
		assertEquals(20, q.experience);
		assertEquals(1102, q.rewards[0].id);
		assertEquals(2, q.choiceRewards[0].count);
		assertEquals(1, q.getRewardCount());
	}
}
