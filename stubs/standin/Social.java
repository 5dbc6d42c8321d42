package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import unnamed.NetSender;

/**
 * Friends, chat (delivered to the others with their next poll, filtered by their channel switches), the team
 * and team invitations (INVITE / INVITE_ANSWER of kind 0), the NPC's quests and the own quest log, the NPC quiz,
 * the code an NPC asks for, and the top lists.
 */
final class Social {
	private Social() {
	}

	/** The horn a world chat message uses up (a new character starts with one), the quiz's scroll. */
	static final int HORN = 4611, QUIZ_SCROLL = 4615;
	static final int TEAM_MAX = 5, QUEST_MAX = 3, QUIZ_FEE = 250, FREE_QUIZZES = 4, TOP = 20;

	/** What this area keeps of one hero. */
	static final class Data {
		final List<Integer> friends = new ArrayList<>();
		/** Chat channel switches: bit n open = chat type n delivered (0 world .. 5 private). */
		int chatFlags = 63;
		Team team;
		/** Taken quests: id -> done. */
		final Map<Integer, Boolean> quests = new LinkedHashMap<>();
		int freeQuizzes;
		/** The quiz whose questions were handed out (-1 none). */
		int quiz = -1;
		String importCode;
	}

	static final class Team {
		int captain;
		final List<World.Hero> members = new ArrayList<>();
	}

	/** Pending team invitations: invited hero id -> inviter id. */
	static final Map<Integer, Integer> invites = new LinkedHashMap<>();

	/** The elder's quests: id, title, text, money, exp, reward item id, count. */
	static final Object[][] QUESTS = {
		{1, "Письмо старосты", "Отнесите письмо старосты стражнику у ворот Поля.", 100, 50, 1101, 2},
		{2, "Травы лекаря", "Соберите в Поле пять пучков травы для лекаря.", 150, 80, 1102, 3},
		{3, "Волки в Поле", "Прогоните трёх волков, что бродят в Поле.", 300, 120, 1401, 1},
	};

	/** The quiz: question, options, index of the right option. */
	static final Object[][] QUIZ = {
		{"Сколько дней в неделе?", new String[] {"Пять", "Семь", "Десять"}, 1},
		{"Какого цвета трава летом?", new String[] {"Синяя", "Красная", "Зелёная"}, 2},
		{"Сколько будет дважды два?", new String[] {"Три", "Четыре", "Пять"}, 1},
	};
	static final int QUIZ_EXP = 20, QUIZ_REPUTATION = 5;

	static boolean handle(World.Req r) throws IOException {
		World w = r.world;
		World.Hero h = r.hero();
		if (h == null) {
			return false;
		}
		Data me = h.social;
		switch (r.command) {
		case NetSender.ADD_FRIEND: {
			World.Hero f = w.byNick(r.u());
			if (f != null && f != h && !me.friends.contains(f.id)) {
				me.friends.add(f.id);
			}
			return true;
		}
		case NetSender.FRIEND_LIST: {
			List<World.Hero> list = new ArrayList<>();
			for (int id : me.friends) {
				if (w.heroes.get(id) != null) {
					list.add(w.heroes.get(id));
				}
			}
			World.Msg m = r.reply(0).b(list.size());
			for (World.Hero f : list) {
				m.i(f.id).u(f.nick).b(f.online() ? 1 : 0).s(f.zone);
			}
			return true;
		}
		case NetSender.REMOVE_FRIEND:
			me.friends.remove((Integer) r.i());
			return true;
		case NetSender.CHAT:
			chat(w, h, r.b(), r.u(), r.b(), r.b(), r.i(), r.u());
			return true;
		case NetSender.CHAT_OPTION:
			if (r.b() == 1) {
				me.chatFlags = r.b() & 0xFF;
			}
			return true;
		case NetSender.INVITE:
		case NetSender.INVITE_ANSWER: {
			r.in.mark(0);
			if (r.b() != 0) {
				r.in.reset();
				return false;
			}
			if (r.command == NetSender.INVITE) {
				int target = r.i();
				String name = r.u();
				invite(w, h, target != 0 ? w.heroes.get(target) : w.byNick(name));
			} else {
				answer(w, h, w.heroes.get(r.i()), r.b());
			}
			return true;
		}
		case NetSender.TEAM_LEAVE:
			leave(w, h);
			return true;
		case NetSender.TEAM_KICK: {
			World.Hero m = w.heroes.get(r.i());
			if (me.team != null && me.team.captain == h.id && m != null && m != h && me.team.members.contains(m)) {
				leave(w, m);
			}
			return true;
		}
		case NetSender.NPC_QUESTS: {
			int npc = r.i();
			r.b();
			List<Object[]> offer = new ArrayList<>();
			if (npcHere(h, npc)) {
				for (Object[] q : QUESTS) {
					if (!me.quests.containsKey((Integer) q[0])) {
						offer.add(q);
					}
				}
			}
			World.Msg m = r.reply(0).b(offer.size());
			for (Object[] q : offer) {
				m.s((Integer) q[0]).u((String) q[1]).u((String) q[2]).i((Integer) q[3]).i((Integer) q[4]);
				m.s((Integer) q[5]).b((Integer) q[6]);
				for (int k = 1; k < 10; k++) {
					m.s(0).b(0);
				}
			}
			return true;
		}
		case NetSender.QUEST_ACCEPT: {
			int npc = r.i();
			Object[] q = quest(r.s());
			if (q == null || !npcHere(h, npc)) {
				r.reply(5);
			} else if (me.quests.containsKey((Integer) q[0])) {
				r.reply(4);
			} else if (me.quests.size() >= QUEST_MAX) {
				r.reply(1);
			} else {
				me.quests.put((Integer) q[0], false);
				r.reply(0);
			}
			return true;
		}
		case NetSender.QUEST_LOG: {
			World.Msg m = r.reply(0).b(me.quests.size());
			for (Map.Entry<Integer, Boolean> e : me.quests.entrySet()) {
				m.s(e.getKey()).u((String) quest(e.getKey())[1]).b(e.getValue() ? 1 : 0);
			}
			return true;
		}
		case NetSender.QUEST_DETAIL: {
			int id = r.s();
			Object[] q = quest(id);
			if (q == null || !me.quests.containsKey(id)) {
				r.reply(1).u("");
			} else {
				r.reply(0).u(q[2] + "/mНаграда: " + q[3] + " медь, опыт " + q[4]
						+ (me.quests.get(id) ? "/mВыполнен" : "/mНе выполнен"));
			}
			return true;
		}
		case NetSender.QUEST_GIVE_UP:
			me.quests.remove(r.s());
			return true;
		case NetSender.QUIZ: {
			int npc = r.i(), kind = r.b();
			World.Item scroll = Goods.first(h, QUIZ_SCROLL);
			int result;
			if (!npcHere(h, npc)) {
				result = 3;
			} else if (kind == 0) {
				result = h.money < QUIZ_FEE ? 1 : 0;
			} else if (kind == 1) {
				result = scroll == null ? 1 : 0;
			} else {
				result = me.freeQuizzes >= FREE_QUIZZES ? 2 : 0;
			}
			World.Msg m = r.reply(result);
			if (result != 0) {
				m.b(0).i(0).i(0);
				return true;
			}
			if (kind == 0) {
				h.money -= QUIZ_FEE;
			} else if (kind == 1) {
				Goods.take(h, scroll, 1);
			} else {
				me.freeQuizzes++;
			}
			me.quiz = kind;
			m.b(QUIZ.length);
			for (Object[] q : QUIZ) {
				String[] options = (String[]) q[1];
				m.u((String) q[0]).b(options.length);
				for (String o : options) {
					m.u(o);
				}
			}
			m.i(kind == 0 ? QUIZ_FEE : 0).i(kind == 0 ? h.money : FREE_QUIZZES - me.freeQuizzes);
			return true;
		}
		case NetSender.QUIZ_ANSWERS: {
			r.i();
			int kind = r.b(), n = r.b();
			if (me.quiz < 0 || me.quiz != kind) {
				r.reply(2).b(0).i(h.exp);
				return true;
			}
			if (n != QUIZ.length) {
				r.reply(1).b(0).i(h.exp);
				return true;
			}
			me.quiz = -1;
			int[] status = new int[n];
			for (int k = 0; k < n; k++) {
				if (r.b() == (Integer) QUIZ[k][2]) {
					status[k] = 1;
					h.exp += QUIZ_EXP;
					h.reputation += QUIZ_REPUTATION;
				}
			}
			World.Msg m = r.reply(0).b(n);
			for (int s : status) {
				m.b(s).i(s * QUIZ_EXP).i(s * QUIZ_REPUTATION);
			}
			m.i(h.exp);
			return true;
		}
		case NetSender.IMPORT:
			r.reply(npcHere(h, r.i()) ? 0 : 1).u("Код приглашения (1-11 латинских букв или цифр)");
			return true;
		case NetSender.IMPORT_NAME: {
			int npc = r.i();
			String code = r.u();
			if (npcHere(h, npc) && code.matches("[0-9A-Za-z]{1,11}")) {
				me.importCode = code;
			}
			return true;
		}
		case NetSender.TOP_LIST:
			top(w, h, r.b(), r.reply(0));
			return true;
		default:
			return false;
		}
	}

	/** The NPC with this card id stands on the hero's map. */
	static boolean npcHere(World.Hero h, int npc) {
		Play.Zone z = Play.zone(h.zone);
		return z != null && npc % 256 == 4 && npc / 256 >= 0 && npc / 256 < z.npcs.length;
	}

	static Object[] quest(int id) {
		for (Object[] q : QUESTS) {
			if ((Integer) q[0] == id) {
				return q;
			}
		}
		return null;
	}

	/** One chat line to everyone it reaches whose channel of this type is open, and back to the sender. */
	static void chat(World w, World.Hero h, int emote, String text, int type, int priv, int p6, String to) {
		if (text.isEmpty() || type < 0 || type > 5) {
			return;
		}
		List<World.Hero> reach = new ArrayList<>();
		if (type == 5) {
			World.Hero t = w.byNick(to);
			if (t == null || !t.online()) {
				w.push(h, line(h, 5, 0, "", "Игрок " + to + " не в сети", 0, ""));
				return;
			}
			reach.add(t);
		} else if (type == 3) {
			if (h.social.team == null) {
				return;
			}
			reach.addAll(h.social.team.members);
		} else {
			if (type == 0) {
				World.Item horn = Goods.first(h, HORN);
				if (horn == null) {
					return;
				}
				Goods.take(h, horn, 1);
			}
			for (World.Hero o : w.heroes.values()) {
				if (o.online() && (type == 0 || type == 1 && o.race == h.race || type == 2 && o.zone == h.zone
						|| type == 4 && h.clanId > 0 && o.clanId == h.clanId)) {
					reach.add(o);
				}
			}
		}
		reach.remove(h);
		for (World.Hero o : reach) {
			if (o.online() && (o.social.chatFlags & 1 << type) != 0) {
				w.push(o, line(o, type, h.id, h.nick, text, emote, type == 5 ? o.nick : ""));
			}
		}
		w.push(h, line(h, type, h.id, h.nick, text, emote, type == 5 ? to : ""));
	}

	static World.Msg line(World.Hero to, int type, int sid, String sender, String text, int emote, String target) {
		return new World.Msg(NetSender.CHAT, to.id).b(0).b(type).i(sid).u(sender).u(text).b(emote).u(target);
	}

	/** A team invitation: refused at once (INVITE_ANSWER r != 0) or handed to the target with its next poll. */
	static void invite(World w, World.Hero h, World.Hero t) {
		Team own = h.social.team;
		int refusal = t == null || t == h || !t.online() ? 2 : t.social.team != null ? 3
				: own != null && own.captain != h.id ? 5 : own != null && own.members.size() >= TEAM_MAX ? 4 : 0;
		if (refusal != 0) {
			w.push(h, new World.Msg(NetSender.INVITE_ANSWER, h.id).b(refusal).b(0));
			return;
		}
		invites.put(t.id, h.id);
		w.push(t, new World.Msg(NetSender.INVITE, t.id).b(0).b(0).i(h.id).u(h.nick));
	}

	/** The invited hero's answer (0 agree): joins the inviter's team (formed now if need be). */
	static void answer(World w, World.Hero h, World.Hero inviter, int answer) {
		Integer from = invites.get(h.id);
		if (inviter == null || from == null || from != inviter.id) {
			return;
		}
		invites.remove(h.id);
		Team t = inviter.social.team;
		if (answer == 0 && (h.social.team != null || t != null && t.members.size() >= TEAM_MAX)) {
			answer = 1;
		}
		if (answer == 0) {
			if (t == null) {
				t = new Team();
				t.captain = inviter.id;
				t.members.add(inviter);
				inviter.social.team = t;
			}
			t.members.add(h);
			h.social.team = t;
			roster(w, t);
		}
		w.push(inviter, new World.Msg(NetSender.INVITE_ANSWER, inviter.id).b(answer).b(0));
	}

	/** The hero leaves its team; a team of one is dissolved, a captain who leaves hands over to the next member. */
	static void leave(World w, World.Hero h) {
		Team t = h.social.team;
		if (t == null) {
			return;
		}
		t.members.remove(h);
		h.social.team = null;
		w.push(h, new World.Msg(NetSender.TEAM, h.id).b(0).i(0).b(0));
		if (t.members.size() < 2) {
			for (World.Hero o : t.members) {
				o.social.team = null;
				w.push(o, new World.Msg(NetSender.TEAM, o.id).b(0).i(0).b(0));
			}
			return;
		}
		if (t.captain == h.id) {
			t.captain = t.members.get(0).id;
		}
		roster(w, t);
	}

	/** TEAM push to every member: captain, then the members. */
	static void roster(World w, Team t) {
		for (World.Hero o : t.members) {
			World.Msg m = new World.Msg(NetSender.TEAM, o.id).b(0).i(t.captain).b(t.members.size());
			for (World.Hero x : t.members) {
				m.i(x.id).u(x.nick).b(x.level);
			}
			w.push(o, m);
		}
	}

	/** Top list of a tab (0 money, 1 reputation, 2 level, 3 clan popularity), best first, and the own value. */
	static void top(World w, World.Hero h, int tab, World.Msg m) {
		List<String> names = new ArrayList<>();
		List<Integer> values = new ArrayList<>();
		int own;
		if (tab == 3) {
			List<Clans.Clan> clans = new ArrayList<>(Clans.clans.values());
			clans.sort(Comparator.comparingInt((Clans.Clan c) -> -c.popularity));
			for (Clans.Clan c : clans) {
				names.add(c.name);
				values.add(c.popularity);
			}
			Clans.Clan mine = Clans.clans.get(h.clanId);
			own = mine == null ? 0 : mine.popularity;
		} else {
			ToIntFunction<World.Hero> value = tab == 0 ? o -> o.money : tab == 1 ? o -> o.reputation : o -> o.level;
			List<World.Hero> heroes = new ArrayList<>(w.heroes.values());
			heroes.sort(Comparator.comparingInt(o -> -value.applyAsInt(o)));
			for (World.Hero o : heroes) {
				names.add(o.nick);
				values.add(value.applyAsInt(o));
			}
			own = value.applyAsInt(h);
		}
		int n = Math.min(TOP, names.size());
		m.b(n);
		for (int k = 0; k < n; k++) {
			m.u(names.get(k)).i(values.get(k));
		}
		m.i(own);
	}
}
