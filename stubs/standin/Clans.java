package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.NetSender;

/**
 * Clans: founding (a new clan needs the support of SUPPORT_NEEDED players), members with ranks (0 member,
 * 1 moderator, 2 leader), the notice, the clan messages, supplies from clan scrolls, popularity and the upgrade,
 * clan invitations (INVITE kind 3). Result codes are the ones the client's clan screens show.
 */
final class Clans {
	static final int SUPPORT_NEEDED = 5, CREATE_COST = 50, MAX_NAME = 8, DAILY_LIMIT = 20;
	/** Clan scroll ids by supply type: 0 capital (ore), 1 weapons (wood), 2 materials (stone). */
	static final int[] SCROLLS = {3188, 3186, 3187};

	static final class Clan {
		final int id;
		final String name;
		int leader, level = 1, popularity;
		final List<Integer> members = new ArrayList<>();
		final Set<Integer> supporters = new LinkedHashSet<>();
		final int[] supplies = new int[3];
		String notice = "";
		final List<String> messages = new ArrayList<>();

		Clan(int id, String name) {
			this.id = id;
			this.name = name;
		}

		boolean formed() {
			return supporters.size() >= SUPPORT_NEEDED;
		}

		int maxMembers() {
			return 5 + 5 * level;
		}

		void log(String text) {
			messages.add(text);
			if (messages.size() > 20) {
				messages.remove(0);
			}
		}
	}

	static final Map<Integer, Clan> clans = new LinkedHashMap<>();
	/** Pending clan invitations: invited hero id -> clan id. */
	static final Map<Integer, Integer> invites = new LinkedHashMap<>();
	/** Per hero: the clan it supported, and its scrolls donated per type today. */
	static final Map<Integer, Integer> supported = new LinkedHashMap<>();
	static final Map<Integer, int[]> donated = new LinkedHashMap<>();
	static int nextId = 1;

	private Clans() {
	}

	static boolean handle(World.Req r) throws IOException {
		World w = r.world;
		World.Hero h = r.hero();
		if (h == null) {
			return false;
		}
		Clan own = clans.get(h.clanId);
		switch (r.command) {
		case NetSender.CLAN_LIST: {
			r.i();
			r.b();
			writeList(r.reply(0), new ArrayList<>(clans.values()));
			return true;
		}
		case NetSender.CLAN_INFO: {
			r.i();
			Clan c = clans.get(r.i());
			if (c == null) {
				r.reply(1).u("");
				return true;
			}
			World.Hero leader = w.heroes.get(c.leader);
			StringBuilder t = new StringBuilder("Глава: ").append(leader.nick).append("/mУровень: ").append(c.level)
					.append("/mЧленов: ").append(c.members.size()).append(" из ").append(c.maxMembers())
					.append("/mПопулярность: ").append(c.popularity);
			if (!c.formed()) {
				t.append("/mПоддержка: ").append(c.supporters.size()).append(" из ").append(SUPPORT_NEEDED);
			}
			if (c.notice.length() > 0) {
				t.append("/mОбъявление: ").append(c.notice);
			}
			r.reply(0).u(t.toString());
			return true;
		}
		case NetSender.CLAN_JOIN: {
			r.i();
			Clan c = clans.get(r.i());
			World.Hero leader = c == null ? null : w.heroes.get(c.leader);
			Integer invited = invites.get(h.id);
			if (own != null) {
				r.reply(1);
			} else if (c == null) {
				r.reply(3);
			} else if (c.members.size() >= c.maxMembers()) {
				r.reply(6);
			} else if (!leader.online() && (invited == null || invited != c.id)) {
				r.reply(5);
			} else {
				join(h, c);
				r.reply(2).i(c.id).u(c.name);
			}
			return true;
		}
		case NetSender.CLAN_CREATE: {
			r.i();
			String name = r.u().trim();
			Integer backed = supported.get(h.id);
			if (own != null) {
				r.reply(7);
			} else if (name.length() == 0 || name.length() > MAX_NAME) {
				r.reply(1);
			} else if (backed != null && clans.containsKey(backed)) {
				r.reply(6);
			} else if (byName(name) != null) {
				r.reply(5);
			} else if (h.money < CREATE_COST) {
				r.reply(3);
			} else {
				h.money -= CREATE_COST;
				Clan c = new Clan(nextId++, name);
				clans.put(c.id, c);
				c.leader = h.id;
				join(h, c);
				h.clanRank = 2;
				c.messages.clear();
				c.log(h.nick + " основал клан " + name);
				r.reply(0).i(c.id).u(c.name);
			}
			return true;
		}
		case NetSender.CLAN_LEAVE: {
			r.i();
			if (own == null || h.clanRank == 2) {
				r.reply(1);
			} else {
				remove(h, own);
				own.log(h.nick + " ушёл из клана");
				r.reply(0);
			}
			return true;
		}
		case NetSender.CLAN_DELETE: {
			r.i();
			if (own == null) {
				r.reply(2);
			} else if (h.clanRank != 2) {
				r.reply(1);
			} else {
				for (Integer id : new ArrayList<>(own.members)) {
					remove(w.heroes.get(id), own);
				}
				clans.remove(own.id);
				invites.values().removeIf(id -> id == own.id);
				r.reply(0);
			}
			return true;
		}
		case NetSender.CLAN_NOTICE: {
			if (own == null || own.notice.length() == 0) {
				r.reply(1).u("");
			} else {
				r.reply(0).u(own.notice);
			}
			return true;
		}
		case NetSender.CLAN_NOTICE_EDIT: {
			r.i();
			String text = r.u();
			if (own == null || h.clanRank == 0 || text.length() == 0) {
				r.reply(1);
				return true;
			}
			own.notice = text;
			own.log(h.nick + " изменил объявление: " + text);
			r.reply(0);
			for (Integer id : own.members) {
				World.Hero m = w.heroes.get(id);
				if (m != h && m.online()) {
					w.push(m, new World.Msg(NetSender.CLAN_NOTICE, m.id).b(0).u(text));
				}
			}
			return true;
		}
		case NetSender.CLAN_UPGRADE: {
			r.i();
			if (own == null || h.clanRank != 2) {
				r.reply(1).u("Улучшить клан может только глава клана");
			} else if (!own.formed()) {
				r.reply(1).u("Клан ещё не создан: нужна поддержка " + SUPPORT_NEEDED + " игроков, есть "
						+ own.supporters.size());
			} else if (own.popularity < 5 * own.level) {
				r.reply(1).u("Мало популярности: нужно " + 5 * own.level + ", есть " + own.popularity);
			} else {
				own.popularity -= 5 * own.level;
				own.level++;
				own.log("Клан улучшен до уровня " + own.level);
				r.reply(0).u("Клан улучшен до уровня " + own.level + ". Популярность: " + own.popularity
						+ ", мест: " + own.maxMembers());
			}
			return true;
		}
		case NetSender.CLAN_MEMBERS: {
			if (own == null) {
				r.reply(1).b(0).b(0);
				return true;
			}
			World.Msg m = r.reply(0).b(h.clanRank).b(own.members.size());
			for (Integer id : own.members) {
				World.Hero o = w.heroes.get(id);
				m.i(o.id).u(o.nick).b(o.online() ? 1 : 0).b(o.clanRank);
			}
			return true;
		}
		case NetSender.CLAN_MEMBERS_SEEN:
			return true;
		case NetSender.CLAN_TRANSFER: {
			r.i();
			World.Hero t = w.heroes.get(r.i());
			if (own == null || h.clanRank != 2) {
				r.reply(1);
			} else if (own.members.size() < 2) {
				r.reply(3);
			} else if (t == null || t == h || t.clanId != own.id || !t.online()) {
				r.reply(2);
			} else {
				own.leader = t.id;
				t.clanRank = 2;
				h.clanRank = 0;
				own.log(h.nick + " передал главенство " + t.nick);
				r.reply(0);
			}
			return true;
		}
		case NetSender.CLAN_KICK: {
			r.i();
			World.Hero t = w.heroes.get(r.i());
			if (own == null || h.clanRank != 2) {
				r.reply(1);
			} else if (t == null || t.clanId != own.id) {
				r.reply(2);
			} else if (t == h) {
				r.reply(3);
			} else {
				remove(t, own);
				own.log(h.nick + " выгнал " + t.nick);
				r.reply(0);
			}
			return true;
		}
		case NetSender.CLAN_MODERATOR: {
			boolean appoint = r.b() != 0;
			r.i();
			World.Hero t = w.heroes.get(r.i());
			if (own == null || h.clanRank != 2) {
				r.reply(h.clanRank == 1 ? 5 : 1);
			} else if (t == null || t.clanId != own.id) {
				r.reply(2);
			} else if (t.clanRank == 2 || appoint == (t.clanRank == 1)) {
				r.reply(4);
			} else if (appoint && moderators(w, own) >= own.level) {
				r.reply(3);
			} else {
				t.clanRank = appoint ? 1 : 0;
				own.log(t.nick + (appoint ? " назначен модером" : " больше не модер"));
				r.reply(0);
			}
			return true;
		}
		case NetSender.CLAN_SUPPLY: {
			r.i();
			int slot = r.b(), id = r.s(), count = r.b();
			World.Item it = slot >= 0 && slot < h.items.size() ? h.items.get(slot) : null;
			int type = -1;
			for (int k = 0; k < 3; k++) {
				if (SCROLLS[k] == id) {
					type = k;
				}
			}
			int[] today = donated.computeIfAbsent(h.id, k -> new int[3]);
			if (own == null || type < 0 || it == null || it.id != id || count <= 0 || count > it.count) {
				r.reply(1).b(0).i(0).i(0);
			} else if (today[type] + count > DAILY_LIMIT) {
				r.reply(2).b(type).i(0).i(0);
			} else {
				today[type] += count;
				it.count -= count;
				if (it.count == 0) {
					h.items.remove(slot);
				}
				own.supplies[type] += 10 * count;
				own.popularity += count;
				own.log(h.nick + " сдал запасы: " + 10 * count);
				r.reply(0).b(type).i(10 * count).i(count);
			}
			return true;
		}
		case NetSender.CLAN_SUPPORT: {
			r.i();
			int target = r.i();
			if (target == 0) {
				List<Clan> forming = new ArrayList<>();
				for (Clan c : clans.values()) {
					if (!c.formed()) {
						forming.add(c);
					}
				}
				writeList(r.reply(0).b(1), forming);
				return true;
			}
			Clan c = clans.get(target);
			Integer backed = supported.get(h.id);
			int code;
			if (own != null || c == null) {
				code = 6;
			} else if (c.formed()) {
				code = 4;
			} else if (backed != null && backed == c.id) {
				code = 1;
			} else if (backed != null && clans.containsKey(backed)) {
				code = 5;
			} else {
				supported.put(h.id, c.id);
				c.supporters.add(h.id);
				c.log(h.nick + " поддержал клан (" + c.supporters.size() + " из " + SUPPORT_NEEDED + ")");
				code = 0;
			}
			r.reply(code).b(0);
			return true;
		}
		case NetSender.CLAN_MESSAGES: {
			World.Msg m = r.reply(own == null ? 1 : 0);
			List<String> list = own == null ? new ArrayList<>() : own.messages;
			m.b(list.size());
			for (String s : list) {
				m.u(s);
			}
			return true;
		}
		case NetSender.INVITE: {
			r.in.mark(0);
			if (r.b() != 3) {
				r.in.reset();
				return false;
			}
			int targetId = r.i();
			String name = r.u();
			World.Hero t = targetId != 0 ? w.heroes.get(targetId) : w.byNick(name);
			int refusal = own == null || h.clanRank == 0 ? 1 : t == null || !t.online() ? 2 : t.clanId != 0 ? 3 : 0;
			if (refusal != 0) {
				w.push(h, new World.Msg(NetSender.INVITE_ANSWER, h.id).b(refusal).b(3));
			} else {
				invites.put(t.id, own.id);
				w.push(t, new World.Msg(NetSender.INVITE, t.id).b(0).b(3).i(h.id).u(h.nick));
			}
			return true;
		}
		case NetSender.INVITE_ANSWER: {
			// The invitee's answer: b kind, i inviter, b answer (0 agree); the inviter gets INVITE_ANSWER r = answer.
			r.in.mark(0);
			if (r.b() != 3) {
				r.in.reset();
				return false;
			}
			World.Hero inviter = w.heroes.get(r.i());
			int answer = r.b();
			if (answer == 0 && !acceptInvite(h)) {
				answer = 1;
			} else if (answer == 0) {
				// The new member's client takes its clan as from a join (CLAN_JOIN r=2).
				r.replies.add(new World.Msg(NetSender.CLAN_JOIN, h.id).b(2).i(h.clanId).u(h.clanName));
			}
			if (answer != 0) {
				invites.remove(h.id);
			}
			if (inviter != null) {
				w.push(inviter, new World.Msg(NetSender.INVITE_ANSWER, inviter.id).b(answer).b(3));
			}
			return true;
		}
		default:
			return false;
		}
	}

	/** The invited hero agreed to its pending clan invitation: joins that clan; false if it can't. */
	private static boolean acceptInvite(World.Hero invitee) {
		Integer clanId = invites.remove(invitee.id);
		Clan c = clanId == null ? null : clans.get(clanId);
		if (c == null || invitee.clanId != 0 || c.members.size() >= c.maxMembers()) {
			return false;
		}
		join(invitee, c);
		return true;
	}

	private static void writeList(World.Msg m, List<Clan> list) {
		m.b(list.size());
		for (Clan c : list) {
			m.s(c.id).u(c.name);
		}
	}

	private static Clan byName(String name) {
		for (Clan c : clans.values()) {
			if (c.name.equalsIgnoreCase(name)) {
				return c;
			}
		}
		return null;
	}

	private static int moderators(World w, Clan c) {
		int n = 0;
		for (Integer id : c.members) {
			n += w.heroes.get(id).clanRank == 1 ? 1 : 0;
		}
		return n;
	}

	private static void join(World.Hero h, Clan c) {
		invites.remove(h.id);
		c.members.add(h.id);
		h.clanId = c.id;
		h.clanName = c.name;
		h.clanRank = 0;
		c.log(h.nick + " вступил в клан");
	}

	private static void remove(World.Hero h, Clan c) {
		c.members.remove((Integer) h.id);
		h.clanId = 0;
		h.clanName = "";
		h.clanRank = 0;
	}
}
