package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.morefuntek.tumo2.Tumo2MIDlet;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The clan jobs K1-K13: the NPC's clan screens (NpcScreenHost 17-27, 46) and the personal menu's clan screens. */
public class ClanJobsTest {
	private static final Peer[] peers = new Peer[10];

	private static NpcScreenHost npc() {
		return NpcScreenHost.getInstance();
	}

	/** A second player of this class: phone 8999000015k, nick "Клk". */
	private static Peer peer(int k) throws Exception {
		if (peers[k] == null) {
			peers[k] = new Peer("8999000015" + k, "Кл" + k);
		}
		peers[k].poll();
		return peers[k];
	}

	/** Result byte of a peer's clan request. */
	private static int ask(Peer p, int command, Peer.Body body) throws Exception {
		return Peer.body(p.send(command, body), command).readByte();
	}

	private static int peerClan(Peer p, String name) throws Exception {
		DataInputStream d = Peer.body(p.send(NetSender.CLAN_CREATE, w -> { w.writeInt(0); w.writeUTF(name); }),
				NetSender.CLAN_CREATE);
		assertEquals(0, d.readByte());
		return d.readInt();
	}

	private static void peerJoin(Peer p, int clan) throws Exception {
		assertEquals(2, ask(p, NetSender.CLAN_JOIN, w -> { w.writeInt(0); w.writeInt(clan); }));
	}

	/** The program hears of losing its clan only at its next login: a peer's invitation brings its clan id back in line. */
	private static void reinvite(Peer q, int id) throws Exception {
		q.send(NetSender.INVITE, w -> { w.writeByte(3); w.writeInt(me()); w.writeUTF("Клан"); });
		Emulator.waitFor("the invitation", GameState::isPopupShown);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the clan id the server's again", () -> ClanData.getClanId() == id);
	}

	private static void peerDelete(Peer p) throws Exception {
		ask(p, NetSender.CLAN_DELETE, w -> w.writeInt(0));
	}

	private static int num(Object o, String name) throws Exception {
		return ((Number) Emulator.field(o, name)).intValue();
	}

	/** Moves a list screen's cursor field to index with the up/down keys. */
	private static void row(Object screen, String cursor, int index) throws Exception {
		for (int k = 0; k < 30 && num(screen, cursor) != index; k++) {
			Emulator.press(num(screen, cursor) < index ? Emulator.DOWN : Emulator.UP);
		}
		assertEquals(index, num(screen, cursor));
	}

	/** Waits until a screen's state field has this value. */
	private static void until(Object screen, String field, int value) {
		Emulator.waitFor(screen.getClass().getSimpleName() + "." + field + " " + value, () -> {
			try {
				return num(screen, field) == value;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Enters the game, or comes back to the map from wherever a test left the player. */
	private static void onMap() throws Exception {
		if (Tumo2MIDlet.display != null && Tumo2MIDlet.display.getCurrent() instanceof ClanInputForm) {
			Emulator.command("Назад");
		}
		if (GameLoop.state == 2 && GameState.state != 1) {
			Emulator.backToMap();
		}
		Emulator.enterGame("89990000150", "Клан");
	}

	/** ClanMenu (NpcScreenHost 17): backs out to it from a deeper NPC screen, or talks to the NPC and opens its clan action. */
	private static ClanMenu clanMenu() throws Exception {
		ClanMenu m = npc() == null ? null : npc().clanCreator;
		for (int k = 0; k < 10 && m != null && GameState.state == 4 && npc().mode != 0
				&& !(npc().mode == 17 && num(m, "state") == 0)
				&& !(Tumo2MIDlet.display.getCurrent() instanceof ClanInputForm); k++) {
			Emulator.press(Emulator.SOFT_RIGHT);
		}
		if (m != null && GameState.state == 4 && npc().mode == 17 && num(m, "state") == 0) {
			return m;
		}
		if (m == null || GameState.state != 4 || npc().mode != 0) {
			onMap();
			Emulator.talkToNpc();
		}
		Emulator.npcAction(7);
		Emulator.waitFor("the clan menu", () -> npc().mode == 17);
		return npc().clanCreator;
	}

	/** In ClanMenu: picks an entry (0 create ... 7 supplies) and, when it asks, confirms; returns the message. */
	private static String clanEntry(int entry) throws Exception {
		ClanMenu m = npc().clanCreator;
		row(m, "selectedIndex", entry);
		Emulator.press(Emulator.FIRE);
		if (num(m, "state") % 2 == 0 && num(m, "state") > 0) {
			Emulator.press(Emulator.FIRE);
		}
		until(m, "state", 1);
		return Emulator.shown("listLines");
	}

	/** The clan input form (NpcScreenHost 18): types into its field and picks OK; an alert's text is returned. */
	private static String form(String field, String value) throws Exception {
		Emulator.waitFor("the clan form", () -> Tumo2MIDlet.display.getCurrent() instanceof ClanInputForm);
		Displayable f = Tumo2MIDlet.display.getCurrent();
		((TextField) Emulator.field(f, field)).setString(value);
		Emulator.command("ОК");
		Emulator.sleep(200);
		if (!(Tumo2MIDlet.display.getCurrent() instanceof Alert)) {
			return null;
		}
		String alert = ((Alert) Tumo2MIDlet.display.getCurrent()).getString();
		Tumo2MIDlet.display.setCurrent(f);
		Emulator.waitFor("the form back", () -> Tumo2MIDlet.display.getCurrent() == f);
		Emulator.command("Назад");
		return alert;
	}

	/** Leaves or deletes the player's clan through ClanMenu, so that the player has none. */
	private static void noClan() throws Exception {
		if (GameLoop.state != 2) {
			onMap();
		}
		if (ClanData.getClanId() > 0) {
			clanMenu();
			clanEntry(ClanData.getRank() == 2 ? 5 : 4);
			Emulator.press(Emulator.FIRE);
		}
		assertEquals(0, ClanData.getClanId());
	}

	/** Ends a test: no clan, back on the map. */
	private static void done() throws Exception {
		noClan();
		onMap();
	}

	/** Creates a clan of the player's own through ClanMenu and the name form (staying in ClanMenu). */
	private static String ownClan(String name) throws Exception {
		noClan();
		clanMenu();
		row(npc().clanCreator, "selectedIndex", 0);
		Emulator.press(Emulator.FIRE);
		assertEquals(null, form("clanNameField", name));
		Emulator.press(Emulator.FIRE);
		until(npc().clanCreator, "state", 1);
		String shown = Emulator.shown("listLines");
		Emulator.press(Emulator.FIRE);
		assertEquals("Клан успешно создан", shown);
		return shown;
	}

	/** ClanMenu's "Управление кланом": opens ClanManageMenu (NpcScreenHost 21), or returns ClanMenu's refusal. */
	private static ClanManageMenu manage() throws Exception {
		clanMenu();
		row(npc().clanCreator, "selectedIndex", 3);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the clan management", () -> npc().mode == 21);
		return npc().clanManager;
	}

	// K1
	@Test
	public void createClanShowsInClanList() throws Exception {
		assertEquals("Клан успешно создан", ownClan("Волки"));
		assertEquals("Волки", ClanData.getClanName());
		assertEquals(2, ClanData.getRank());
		clanMenu();
		row(npc().clanCreator, "selectedIndex", 6);
		Emulator.press(Emulator.FIRE);
		until(npc().clanList, "state", 1);
		assertTrue(Arrays.asList(ClanData.getClanNames()).contains("Волки"));
		done();
	}

	/** The player's id, as the server knows it. */
	private static int me() {
		return PlayerData.getInstance().playerId;
	}

	/** Index of an id in ClanData's member list. */
	private static int member(int id) {
		int[] ids = ClanData.getMemberIds();
		for (int k = 0; k < ClanData.getMemberCount(); k++) {
			if (ids[k] == id) {
				return k;
			}
		}
		throw new AssertionError("no member " + id);
	}

	/** In a clan-list screen (ClanJoinMenu, ClanListScreen, ClanSupportMenu) moves to the clan with this name. */
	private static void clanRow(Object screen, String name) throws Exception {
		row(screen, "selectedIndex", Arrays.asList(ClanData.getClanNames()).indexOf(name));
	}

	/** Joins a clan through ClanMenu's "Вступить в клан" (ClanJoinMenu); returns the message shown. */
	private static String joinClan(String name) throws Exception {
		clanMenu();
		row(npc().clanCreator, "selectedIndex", 2);
		Emulator.press(Emulator.FIRE);
		ClanJoinMenu j = npc().clanJoin;
		until(j, "stage", 1);
		clanRow(j, name);
		Emulator.press(Emulator.FIRE);
		if (num(j, "stage") == 3) {
			Emulator.press(Emulator.FIRE);
		}
		until(j, "stage", 5);
		return Emulator.shown("listLines");
	}

	/** In ClanManageMenu: picks a row and returns the message it ends with (state 1). */
	private static String manageEntry(int entry) throws Exception {
		ClanManageMenu m = npc().clanManager;
		row(m, "cursor", entry);
		Emulator.press(Emulator.FIRE);
		if (num(m, "state") == 4) {
			Emulator.press(Emulator.FIRE);
		}
		until(m, "state", 1);
		String shown = Emulator.shown("listLines");
		Emulator.press(Emulator.FIRE);
		return shown;
	}

	/** Personal menu -> Персонаж -> Клан: MenuList (ScreenController 22), or CharacterSubMenu's message. */
	private static void personalClan() throws Exception {
		onMap();
		Emulator.press(Emulator.SOFT_LEFT);
		ScreenController sc = ScreenController.getInstance();
		Emulator.waitFor("the personal menu", () -> GameState.state == 2 && sc.state == 0);
		byte[] items = (byte[]) Emulator.field(MainMenu.class, "items");
		int at = 0;
		while (items[at] != 1) {
			at++;
		}
		row(MainMenu.class, "cursor", at);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the character menu", () -> sc.state == 1);
		row(CharacterSubMenu.class, "menuIndex", 2);
		Emulator.press(Emulator.FIRE);
	}

	/** Personal menu -> Персонаж -> Клан -> Члены: ClanMembersScreen (ScreenController 21) with the members loaded. */
	private static ClanMembersScreen members() throws Exception {
		personalClan();
		ScreenController sc = ScreenController.getInstance();
		Emulator.waitFor("the clan submenu", () -> sc.state == 22);
		row(sc.clanSubMenu, "selected", 0);
		Emulator.press(Emulator.FIRE);
		until(sc.clanMembers, "state", 0);
		return sc.clanMembers;
	}

	/** Polls as the peer until a push with this command arrives; returns its body after the result byte. */
	private static DataInputStream push(Peer p, int command) throws Exception {
		for (int k = 0; k < 50; k++) {
			for (Object[] packet : p.poll()) {
				if ((Short) packet[0] == command) {
					DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream((byte[]) packet[1]));
					d.readByte();
					return d;
				}
			}
			Emulator.sleep(100);
		}
		throw new AssertionError("no push " + command);
	}

	// K1 mistakes: empty name; and, when in a clan, creating, supporting, joining or leaving as leader.
	@Test
	public void inClanCantCreateSupportJoinOrLeave() throws Exception {
		noClan();
		clanMenu();
		row(npc().clanCreator, "selectedIndex", 0);
		Emulator.press(Emulator.FIRE);
		assertEquals("Название клана не должно быть пустым", form("clanNameField", ""));
		assertEquals(17, npc().mode);
		ownClan("Ежи");
		clanMenu();
		assertTrue(clanEntry(0).contains("ЕжиСначала покиньте старый клан"));
		Emulator.press(Emulator.FIRE);
		assertTrue(clanEntry(1).contains("Ежи Член клана ушёл из клана"));
		Emulator.press(Emulator.FIRE);
		assertEquals("Нельзя уйти из клана", clanEntry(4));
		assertTrue(joinClan("Ежи").startsWith("Вы уже в кланеЕжи"));
		done();
	}

	// K2
	@Test
	public void supportClanBeingFounded() throws Exception {
		noClan();
		Peer p = peer(1);
		peerClan(p, "Щит");
		try {
			clanMenu();
			row(npc().clanCreator, "selectedIndex", 1);
			Emulator.press(Emulator.FIRE);
			ClanSupportMenu s = npc().clanSupport;
			until(s, "state", 1);
			clanRow(s, "Щит");
			Emulator.press(Emulator.FIRE);
			Emulator.press(Emulator.FIRE);
			until(s, "state", 5);
			assertEquals(" Клан поддержан успешно ", Emulator.shown("listLines"));
			Emulator.press(Emulator.FIRE);
			Emulator.press(Emulator.FIRE);
			Emulator.press(Emulator.FIRE);
			until(s, "state", 5);
			assertEquals("Вы уже поддержали этот клан", Emulator.shown("listLines"));
			clanMenu();
			row(npc().clanCreator, "selectedIndex", 6);
			Emulator.press(Emulator.FIRE);
			until(npc().clanList, "state", 1);
			clanRow(npc().clanList, "Щит");
			Emulator.press(Emulator.FIRE);
			until(npc().clanList, "state", 5);
			assertTrue(Emulator.shown("wrappedLines").contains("Поддержка: 1 из 5"));
			Emulator.backToMap();
		} finally {
			peerDelete(p);
		}
	}

	// K3
	@Test
	public void joinClan() throws Exception {
		noClan();
		Peer p = peer(2);
		int id = peerClan(p, "Барс");
		try {
			assertEquals("Присоеденился в клан", joinClan("Барс"));
			assertEquals(id, ClanData.getClanId());
			assertEquals("Барс", ClanData.getClanName());
			done();
		} finally {
			peerDelete(p);
		}
	}

	// K4 and its mistake: no clans at all
	@Test
	public void browseClansAndClanInfo() throws Exception {
		noClan();
		clanMenu();
		row(npc().clanCreator, "selectedIndex", 6);
		Emulator.press(Emulator.FIRE);
		until(npc().clanList, "state", 2);
		assertEquals("Клан не создан", Emulator.shown("listLines"));
		Peer p = peer(3);
		peerClan(p, "Сова");
		try {
			clanMenu();
			row(npc().clanCreator, "selectedIndex", 6);
			Emulator.press(Emulator.FIRE);
			until(npc().clanList, "state", 1);
			clanRow(npc().clanList, "Сова");
			Emulator.press(Emulator.FIRE);
			until(npc().clanList, "state", 5);
			String info = Emulator.shown("wrappedLines");
			assertTrue(info, info.startsWith("Сова") && info.contains("Глава: Кл3") && info.contains("Членов: 1 из 10"));
			Emulator.backToMap();
		} finally {
			peerDelete(p);
		}
	}

	// K5 and its mistakes: a member can't manage or delete; without a clan nothing can be left or deleted
	@Test
	public void leaveOrDeleteClan() throws Exception {
		noClan();
		clanMenu();
		String notMember = "Вы - не член клана, действие недействительно.";
		assertEquals(notMember, clanEntry(3));
		Emulator.press(Emulator.FIRE);
		assertEquals(notMember, clanEntry(4));
		Emulator.press(Emulator.FIRE);
		assertEquals(notMember, clanEntry(5));
		Peer p = peer(2);
		peerClan(p, "Тигр");
		try {
			joinClan("Тигр");
			clanMenu();
			assertEquals("Нельзя удалить клан.", clanEntry(3));
			Emulator.press(Emulator.FIRE);
			assertEquals("Нельзя удалить клан.", clanEntry(5));
			Emulator.press(Emulator.FIRE);
			assertEquals("Успешно ушёл из клана", clanEntry(4));
			assertEquals(0, ClanData.getClanId());
			Emulator.backToMap();
		} finally {
			peerDelete(p);
		}
		ownClan("Лисы");
		clanMenu();
		assertEquals("Клан успешно удалён", clanEntry(5));
		assertEquals(0, ClanData.getClanId());
		Emulator.backToMap();
	}

	// K6 and its mistake: empty text
	@Test
	public void editClanNotice() throws Exception {
		ownClan("Вече");
		Peer p = peer(4);
		peerJoin(p, ClanData.getClanId());
		manage();
		row(npc().clanManager, "cursor", 0);
		Emulator.press(Emulator.FIRE);
		assertEquals("Напишите имя", form("noticeField", ""));
		Emulator.press(Emulator.FIRE);
		assertEquals(null, form("noticeField", "Сбор в 8"));
		until(npc().clanManager, "state", 1);
		assertEquals("Уведомление изменено успешно", Emulator.shown("listLines"));
		assertEquals("Сбор в 8", push(p, NetSender.CLAN_NOTICE).readUTF());
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the clan menu", () -> npc().mode == 17);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the notice popup", () -> {
			try {
				return Emulator.field(GameScene.class, "popups").toString().contains("ВНИМАНИЕ КЛАН: Сбор в 8");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		done();
	}

	// K7 and its mistake: an invitation still waiting for its answer
	@Test
	public void inviteToClan() throws Exception {
		ownClan("Зов");
		Peer p = peer(4);
		Emulator.waitFor("no invitation pending", () -> !Invitations.waiting);
		manage();
		row(npc().clanManager, "cursor", 2);
		Emulator.press(Emulator.FIRE);
		assertEquals(null, form("inviteField", "Кл4"));
		DataInputStream in = push(p, NetSender.INVITE);
		assertEquals(3, in.readByte());
		assertEquals(me(), in.readInt());
		assertEquals("Клан", in.readUTF());
		row(npc().clanManager, "cursor", 2);
		Emulator.press(Emulator.FIRE);
		assertEquals(null, form("inviteField", "Кл5"));
		assertEquals("Подождите результата последнего приглашения...", Emulator.shown("listLines"));
		p.send(NetSender.INVITE_ANSWER, w -> { w.writeByte(3); w.writeInt(me()); w.writeByte(0); });
		Emulator.waitFor("the answer", () -> !Invitations.waiting);
		done();
	}

	// K8 and its mistake: picking yourself, as moderator or as the new leader
	@Test
	public void moderatorsAndLeadership() throws Exception {
		ownClan("Орлы");
		Peer p = peer(4);
		peerJoin(p, ClanData.getClanId());
		try {
			manage();
			row(npc().clanManager, "cursor", 6);
			Emulator.press(Emulator.FIRE);
			ModeratorMenu m = npc().moderators;
			until(m, "mode", 0);
			row(m, "selectedIndex", member(me()));
			Emulator.press(Emulator.FIRE);
			Emulator.press(Emulator.FIRE);
			assertEquals("Вы не можете назначать и удалять модеров", Emulator.shown("listLines"));
			Emulator.press(Emulator.FIRE);
			row(m, "selectedIndex", member(p.id));
			Emulator.press(Emulator.FIRE);
			Emulator.press(Emulator.FIRE);
			until(m, "mode", 2);
			assertEquals("Кл4Вы можете назначать и отстронять модеров.", Emulator.shown("listLines"));
			assertEquals(1, ClanData.getMemberRanks()[member(p.id)]);
			Emulator.press(Emulator.FIRE);
			Emulator.press(Emulator.SOFT_RIGHT);
			Emulator.waitFor("the clan management", () -> npc().mode == 21);
			p.poll();
			row(npc().clanManager, "cursor", 1);
			Emulator.press(Emulator.FIRE);
			ClanMemberList l = npc().memberList;
			until(l, "state", 0);
			row(l, "selectedRow", member(me()));
			Emulator.press(Emulator.FIRE);
			assertEquals("Не пропускайте их через ваш участок!", Emulator.shown("listLines"));
			Emulator.press(Emulator.FIRE);
			row(l, "selectedRow", member(p.id));
			Emulator.press(Emulator.FIRE);
			until(l, "state", 2);
			assertEquals("Цифровая передача успешнаКл4", Emulator.shown("listLines"));
			assertEquals(0, ClanData.getRank());
			done();
		} finally {
			peerDelete(p);
		}
	}

	// K8: a moderator whose clan its leader deleted meanwhile gets an empty moderator list
	@Test
	public void moderatorListOfAClanDeletedMeanwhileIsEmpty() throws Exception {
		noClan();
		Peer q = peer(2);
		peerClan(q, "Лось");
		joinClan("Лось");
		assertEquals(0, ask(q, NetSender.CLAN_MODERATOR, w -> { w.writeByte(1); w.writeInt(0); w.writeInt(me()); }));
		members();
		manage();
		peerDelete(q);
		row(npc().clanManager, "cursor", 6);
		Emulator.press(Emulator.FIRE);
		ModeratorMenu m = npc().moderators;
		until(m, "mode", 0);
		assertEquals(0, ClanData.getMemberCount());
		m.paint(javax.microedition.lcdui.Image.createImage(ScreenSize.width, ScreenSize.height).getGraphics());
		Emulator.press(Emulator.RIGHT); // no next page
		Emulator.press(Emulator.FIRE);
		assertEquals(0, num(m, "mode"));
		Emulator.backToMap();
		reinvite(q, peerClan(q, "Лось"));
		done();
		peerDelete(q);
	}

	// K9 and its mistake: a moderator is not the leader
	@Test
	public void kickMember() throws Exception {
		ownClan("Рысь");
		Peer p = peer(4);
		peerJoin(p, ClanData.getClanId());
		manage();
		row(npc().clanManager, "cursor", 3);
		Emulator.press(Emulator.FIRE);
		ClanKickScreen k = npc().kickList;
		until(k, "state", 0);
		int before = ClanData.getMemberCount();
		row(k, "selected", member(p.id));
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		until(k, "state", 1);
		assertEquals("Пинок успешен", Emulator.shown("listLines"));
		assertEquals(before - 1, ClanData.getMemberCount());
		assertEquals(1, ask(p, NetSender.CLAN_MEMBERS, w -> { }));
		done();
		Peer q = peer(2);
		peerClan(q, "Барс");
		try {
			joinClan("Барс");
			assertEquals(0, ask(q, NetSender.CLAN_MODERATOR, w -> { w.writeByte(1); w.writeInt(0); w.writeInt(me()); }));
			members();
			assertEquals(1, ClanData.getRank());
			manage();
			assertEquals("Нельзя выгнать из клана", manageEntry(3));
			done();
		} finally {
			peerDelete(q);
		}
	}

	// K10, refused while the clan is being founded and while its popularity is too low
	@Test
	public void upgradeClan() throws Exception {
		ownClan("Мечи");
		int id = ClanData.getClanId();
		manage();
		assertEquals("Клан ещё не создан: нужна поддержка 5 игроков, есть 0", manageEntry(4));
		for (int k = 5; k <= 9; k++) {
			assertEquals(0, ask(peer(k), NetSender.CLAN_SUPPORT, w -> { w.writeInt(0); w.writeInt(id); }));
		}
		assertEquals("Мало популярности: нужно 5, есть 0", manageEntry(4));
		peerJoin(peer(5), id);
		int code = 1;
		for (int slot = 0; slot < 40 && code != 0; slot++) { // the peer's bag slot of its wood scrolls
			int at = slot;
			code = ask(peer(5), NetSender.CLAN_SUPPLY, w -> { w.writeInt(0); w.writeByte(at); w.writeShort(3186); w.writeByte(5); });
		}
		assertEquals(0, code);
		assertEquals("Клан улучшен до уровня 2. Популярность: 0, мест: 15", manageEntry(4));
		done();
	}

	// K11 and its mistake: no clan scrolls left
	@Test
	public void donateSupplies() throws Exception {
		ownClan("Кони");
		int[][] gifts = {{1, 3187, 3}, {1, 3188, 5}, {0, 3186, 8}};
		for (int[] g : gifts) {
			clanMenu();
			row(npc().clanCreator, "selectedIndex", 7);
			Emulator.press(Emulator.FIRE);
			ClanSupplyMenu s = npc().clanSupply;
			until(s, "state", 0);
			if (g[0] == 1) {
				Emulator.press(Emulator.RIGHT);
			}
			assertEquals(g[1], ((Item2[]) Emulator.field(s, "items"))[WindowUi.getSelectedSlot()].id);
			Emulator.press(Emulator.FIRE);
			Emulator.type(String.valueOf(g[2]));
			Emulator.press(Emulator.FIRE);
			until(s, "state", 4);
			String type = g[1] == 3187 ? "Материльные ресурсы" : g[1] == 3188 ? "Капитал" : "Оружие";
			assertEquals("Ваш клан " + type + "Запасы увеличены" + 10 * g[2] + "Популярность увеличина " + g[2],
					Emulator.shown("listLines"));
		}
		clanMenu();
		row(npc().clanCreator, "selectedIndex", 7);
		Emulator.press(Emulator.FIRE);
		until(npc().clanSupply, "state", 4);
		assertEquals("Вы не имеете клан-свитки", Emulator.shown("listLines"));
		done();
	}

	// K12 and its mistake: not in a clan
	@Test
	public void readClanMessages() throws Exception {
		noClan();
		personalClan();
		assertEquals("Вы не принадлежите никакому клану", Emulator.shown("listLines"));
		ownClan("Пчёлы");
		peerJoin(peer(4), ClanData.getClanId());
		personalClan();
		ScreenController sc = ScreenController.getInstance();
		Emulator.waitFor("the clan submenu", () -> sc.state == 22);
		row(sc.clanSubMenu, "selected", 1);
		Emulator.press(Emulator.FIRE);
		until(sc.clanMessages, "state", 1);
		assertEquals("1. Клан основал клан Пчёлы2. Кл4 вступил в клан", Emulator.shown("wrappedLines"));
		done();
	}

	// K13 and its mistake: no actions on oneself
	@Test
	public void clanMembersAndActions() throws Exception {
		ownClan("Осы");
		Peer p = peer(4);
		peerJoin(p, ClanData.getClanId());
		ClanMembersScreen f = members();
		assertEquals(2, ClanData.getMemberCount());
		row(f, "selectedIndex", member(me()));
		Emulator.press(Emulator.FIRE);
		assertEquals(0, num(f, "state"));
		assertEquals(0, ((int[]) Emulator.field(f, "actions")).length);
		row(f, "selectedIndex", member(p.id));
		Emulator.press(Emulator.FIRE);
		assertEquals(1, num(f, "state"));
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		assertEquals("Друг успешно добавлен.", Emulator.shown("listLines"));
		done();
	}

	// K13 after the player was kicked meanwhile: the server sends no members, and the list has none to act on
	@Test
	public void kickedMemberGetsAnEmptyMemberList() throws Exception {
		noClan();
		Peer q = peer(3);
		int id = peerClan(q, "Лось");
		joinClan("Лось");
		assertEquals(0, ask(q, NetSender.CLAN_KICK, w -> { w.writeInt(0); w.writeInt(me()); }));
		ClanMembersScreen f = members();
		assertEquals(0, ClanData.getMemberCount());
		f.paint(javax.microedition.lcdui.Image.createImage(ScreenSize.width, ScreenSize.height).getGraphics());
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		assertEquals(0, num(f, "state"));
		Emulator.backToMap();
		reinvite(q, id);
		done();
		peerDelete(q);
	}

	// issue 8: a clan-list reply fills the holder ClanListScreen and ClanJoinMenu read
	@Test
	public void clanListReplyFillsHolder() throws Exception {
		onMap();
		Peer a = peer(1), b = peer(3);
		int idA = peerClan(a, "Утка"), idB = peerClan(b, "Гусь");
		try {
			ClanData.setListReceived(false);
			NetSender.requestClanList(me(), 4, 1);
			Emulator.waitFor("the clan list", ClanData::isListReceived);
			java.util.List<String> names = Arrays.asList(ClanData.getClanNames());
			int at = names.indexOf("Утка");
			assertEquals(idA, ClanData.getClanIds()[at]);
			assertEquals(idB, ClanData.getClanIds()[names.indexOf("Гусь")]);
		} finally {
			peerDelete(a);
			peerDelete(b);
		}
	}
}
