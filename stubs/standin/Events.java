package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.NetSender;

/**
 * Marriage (the proposal as an invitation of kind 4, the wedding, the divorce), the war for the city (siege
 * applications, entering the battle, war flags, the city's tax income, bets on the war and their winnings) and
 * the guide topics of the system menu.
 */
final class Events {
	private Events() {
	}

	/** The proposal's ring, wedding tokens, the divorce book, war flags (new characters have tokens and flags). */
	static final int RING = 5387, TOKEN = 4624, BOOK = 4625, FLAG = 3295;
	/** Wedding places: id, name, wedding tokens (item 4624) the wedding there costs. */
	static final Object[][] PLACES = {{1, "Сад", 1}, {2, "Храм", 3}};
	/** The city at war: its bet event id and name, the siege fee, the least bet, the city's share of bets (percent). */
	static final int CITY_EVENT = 1, SIEGE_FEE = 500, MIN_BET = 20000, BET_TAX = 10;
	static final String CITY = "Город";
	/** Where a fighter enters the city for the battle (zone 1, pixels). */
	static final int[] BATTLE_ENTRY = {1, 5 * 16 + 8, 11 * 16};

	/** Marriage stage by character: 1 engaged, 2 married; spouse (or fiancé) by character; open proposals invitee to proposer. */
	static final Map<Integer, Integer> stage = new HashMap<>(), spouse = new HashMap<>(), proposals = new HashMap<>();
	/** Clans that applied to the siege (id to name), in order, and the flags each has handed in. */
	static final Map<Integer, String> besiegers = new LinkedHashMap<>();
	static final Map<Integer, Integer> flags = new LinkedHashMap<>();
	/** Who has entered the battle map (character to clan), and who is yet to learn at his next poll that the war is on. */
	static final Map<Integer, Integer> fighters = new HashMap<>();
	static final Set<Integer> untold = new HashSet<>();
	/** Taxes the city has gathered for its holder: siege fees and the share of bets. */
	static int treasury;
	/** Open bets by character: clan id, stake. */
	static final Map<Integer, List<int[]>> bets = new HashMap<>();

	/** At a poll: the war's phase (1) to one who has entered the battle map while it is on. Not with the entry's
	 * answer: the client sets phase 0 when it reads that answer, after the batch that held it. */
	static void polled(World w, World.Hero h) {
		if (untold.remove(h.id)) {
			w.push(h, new World.Msg(NetSender.GAME_MODE, h.id).b(0).b(1));
		}
	}

	static boolean handle(World.Req r) throws IOException {
		World w = r.world;
		World.Hero h = r.hero();
		if (h == null) {
			return false;
		}
		switch (r.command) {
		case NetSender.INVITE: {
			r.in.mark(0);
			if (r.b() != 4) {
				r.in.reset();
				return false;
			}
			// The proposal screen names its choice (Invitations.setTargetName); the id it sends may be an older one.
			r.i();
			World.Hero t = w.byNick(r.u());
			int refusal = t == null || !t.online() || t.zone != h.zone ? 2 : t.gender == h.gender ? 3
					: stage.containsKey(h.id) || stage.containsKey(t.id) ? 4 : 0;
			if (refusal != 0) {
				w.push(h, new World.Msg(NetSender.INVITE_ANSWER, h.id).b(refusal).b(4));
			} else {
				proposals.put(t.id, h.id);
				w.push(t, new World.Msg(NetSender.INVITE, t.id).b(0).b(4).i(h.id).u(h.nick));
			}
			return true;
		}
		case NetSender.INVITE_ANSWER: {
			// The invitee's answer: b kind, i inviter, b answer (0 agree); the inviter gets INVITE_ANSWER r = answer.
			r.in.mark(0);
			if (r.b() != 4) {
				r.in.reset();
				return false;
			}
			World.Hero proposer = w.heroes.get(r.i());
			int answer = r.b();
			if (proposer == null || !Integer.valueOf(proposer.id).equals(proposals.remove(h.id))) {
				return true;
			}
			w.push(proposer, new World.Msg(NetSender.INVITE_ANSWER, proposer.id).b(answer).b(4));
			if (answer == 0 && !stage.containsKey(h.id) && !stage.containsKey(proposer.id)) {
				marry(w, proposer, h, 1);
				status(w, proposer, 0, 0);
				status(w, h, 0, 0);
			}
			return true;
		}
		case NetSender.WEDDING_CHECK: {
			if (stage(h) != 1) {
				r.reply(1).b(0);
				return true;
			}
			World.Msg m = r.reply(0).b(PLACES.length);
			for (Object[] p : PLACES) {
				m.b((Integer) p[0]).u((String) p[1]).b((Integer) p[2]);
			}
			return true;
		}
		case NetSender.WEDDING_ORDER: {
			int option = r.b();
			Object[] place = null;
			for (Object[] p : PLACES) {
				if ((Integer) p[0] == option) {
					place = p;
				}
			}
			World.Hero partner = w.heroes.get(spouse.get(h.id));
			int cost = place == null ? 0 : (Integer) place[2];
			int code = stage(h) != 1 || partner == null ? 1 : place == null ? 2 : count(h, TOKEN) < cost ? 3 : 0;
			if (code == 0) {
				take(h, TOKEN, cost);
				marry(w, h, partner, 2);
			}
			r.reply(code).b(stage(h));
			if (code == 0) {
				status(w, h, TOKEN, cost);
				status(w, partner, 0, 0);
			}
			return true;
		}
		case NetSender.DIVORCE: {
			World.Hero partner = w.heroes.get(spouse.get(h.id));
			if (stage(h) != 0 && count(h, BOOK) > 0) {
				take(h, BOOK, 1);
				stage.remove(h.id);
				spouse.remove(h.id);
				status(w, h, BOOK, 1);
				if (partner != null) {
					stage.remove(partner.id);
					spouse.remove(partner.id);
					status(w, partner, 0, 0);
				}
			}
			return true;
		}
		case NetSender.SIEGE_JOIN: {
			int code = h.clanId == 0 ? 1 : h.clanRank != 2 ? 2 : besiegers.containsKey(h.clanId) ? 4
					: h.money < SIEGE_FEE ? 7 : 0;
			if (code == 0) {
				h.money -= SIEGE_FEE;
				treasury += SIEGE_FEE;
				besiegers.put(h.clanId, h.clanName);
			}
			r.reply(code).i(h.money);
			return true;
		}
		case NetSender.CITY_ENTRY: {
			int code = h.social.team != null ? 2 : besiegers.isEmpty() ? 1 : !besiegers.containsKey(h.clanId) ? 3 : 0;
			r.reply(code);
			if (code == 0) {
				Play.move(w, h, BATTLE_ENTRY[0], BATTLE_ENTRY[1], BATTLE_ENTRY[2], r.replies, new World.Msg(NetSender.NEW_MAP, h.id).b(0));
				fighters.put(h.id, h.clanId);
				// The war begins once two besieging clans are on the battle map.
				if (new HashSet<>(fighters.values()).size() > 1) {
					untold.addAll(fighters.keySet());
				}
			}
			return true;
		}
		case NetSender.FLAG_PLACE: {
			int n = r.b();
			int code = h.clanId == 0 ? 1 : h.clanRank != 2 ? 2 : !besiegers.containsKey(h.clanId) ? 5
					: n <= 0 || count(h, FLAG) < n ? 7 : 0;
			if (code == 0) {
				take(h, FLAG, n);
				flags.merge(h.clanId, n, Integer::sum);
			}
			r.reply(code).b(code == 0 ? n : 0);
			return true;
		}
		case NetSender.COLLECT: {
			Integer holder = holder();
			if (holder == null || h.clanId != holder || h.clanRank != 2) {
				r.reply(1).i(0);
				return true;
			}
			int income = treasury;
			treasury = 0;
			h.money += income;
			r.reply(0).i(income);
			return true;
		}
		case NetSender.TOURNAMENT_MENU: {
			int choice = r.b();
			if (choice == 0) {
				// The bet events: the city war, its least bet and one choice per clan at war.
				World.Msg m = r.reply(0).b(besiegers.isEmpty() ? 0 : 1);
				if (!besiegers.isEmpty()) {
					m.b(CITY_EVENT).u(CITY).i(MIN_BET).u(CITY).u(": кто удержит город").b(besiegers.size());
					for (Map.Entry<Integer, String> c : besiegers.entrySet()) {
						m.b(c.getKey()).u(c.getValue()).u("флагов " + flags.getOrDefault(c.getKey(), 0));
					}
				}
			} else if (choice == 1) {
				// The standing of the war: each clan, its flags and what has been bet on it.
				World.Msg m = r.reply(1).b(besiegers.size());
				for (Map.Entry<Integer, String> c : besiegers.entrySet()) {
					m.u(c.getValue()).u("флагов " + flags.getOrDefault(c.getKey(), 0)).i(staked(c.getKey())).i(0);
				}
			} else {
				// Own bets and what each pays, once a clan holds the city; before that none (the client's "not the
				// time for war trophies") and the bets stay open.
				Integer holder = holder();
				List<int[]> own = holder == null ? new ArrayList<>() : bets.getOrDefault(h.id, new ArrayList<>());
				World.Msg m = r.reply(2).b(own.size());
				for (int[] b : own) {
					m.u(CITY).u(besiegers.getOrDefault(b[0], "")).i(b[1]).i(holder == b[0] ? 2 * b[1] : 0);
				}
			}
			return true;
		}
		case NetSender.BET: {
			int event = r.b(), clan = r.b(), amount = r.i();
			int code = event != CITY_EVENT || !besiegers.containsKey(clan) ? 4 : amount < MIN_BET ? 2
					: h.money < amount ? 1 : 0;
			if (code == 0) {
				h.money -= amount;
				treasury += amount * BET_TAX / 100;
				bets.computeIfAbsent(h.id, k -> new ArrayList<>()).add(new int[] {clan, amount});
			}
			r.reply(code);
			return true;
		}
		case NetSender.TOURNAMENT: {
			// Once a clan holds the city, this player's bets are settled: a bet on the holder pays twice its stake.
			// Before that the bets stay open and nothing is paid.
			Integer holder = holder();
			int won = 0;
			for (int[] b : bets.getOrDefault(h.id, new ArrayList<>())) {
				won += holder != null && holder == b[0] ? 2 * b[1] : 0;
			}
			if (holder != null) {
				bets.remove(h.id);
			}
			h.money += won;
			r.reply(won > 0 ? 0 : 3).i(won).i(h.qmoney).i(h.money);
			return true;
		}
		case NetSender.HELP_TEXT: {
			String text = topic(h, r.b());
			r.reply(text == null ? 1 : 0).u(text == null ? "Нет такой темы" : text);
			return true;
		}
		default:
			return false;
		}
	}

	/** The guide topics of the system menu (CharacterMenu's choice codes); some show the asker's own figures. */
	static String topic(World.Hero h, int choice) {
		switch (choice) {
		case 4: return "Свойства: сила, ловкость и интеллект растут с уровнем. Ваш уровень " + h.level
				+ ", очков навыков " + h.skillPoints + ".";
		case 5: return "Бои: подойдите к монстру, бой идёт по ходам. 5 - удар, навыки - из списка.";
		case 6: return "Навыки: изучаются за очки навыков в меню персонажа.";
		case 7: return "Ознакомьтесь с правилами: не обманывайте других игроков.";
		case 8: return "Очищение: сброс распределённых очков у NPC.";
		case 9: return "Улучшение экипировки: у кузнеца за деньги, с каждым уровнем дороже.";
		case 10: return "Деньги [Q-days]: покупки в магазине и услуги. У вас " + h.qmoney + " Q-days и " + h.money
				+ " золота.";
		case 11: return "Предметы для пэта: корм и лекарства продаются у NPC.";
		case 12: return "Питомцы: вылупляются из яиц, растут от корма и боёв.";
		case 13: return "Скрещивание пэтов: два взрослых пэта дают нового.";
		case 14: return "Вылупление пэта: опознайте яйцо свитком.";
		case 16: return "Регистрация: номер телефона и пароль сохраняются в телефоне.";
		case 17: return "Введение: # - разговор с NPC, левая софт-клавиша - меню.";
		case 18: return "Лучшая экипировка: ищите в сундуках и у кузнеца.";
		case 19: return "Сокровище: сундук открывается своим ключом.";
		case 20: return "Изумруды: нужны пэтам для роста.";
		default: return null;
		}
	}

	static int stage(World.Hero h) {
		return stage.getOrDefault(h.id, 0);
	}

	static void marry(World w, World.Hero a, World.Hero b, int s) {
		stage.put(a.id, s);
		stage.put(b.id, s);
		spouse.put(a.id, b.id);
		spouse.put(b.id, a.id);
	}

	/** MARRIAGE push: the stage, the partner's name, and the item (and how many) the change used up. */
	static void status(World w, World.Hero h, int item, int used) {
		World.Hero p = w.heroes.get(spouse.get(h.id));
		w.push(h, new World.Msg(NetSender.MARRIAGE, h.id).b(0).b(stage(h)).u(p == null ? "" : p.nick).s(item).b(used));
	}

	/** The clan holding the city: the one that has handed in the most flags (the first of equals), or none. */
	static Integer holder() {
		Integer best = null;
		for (Map.Entry<Integer, Integer> e : flags.entrySet()) {
			if (besiegers.containsKey(e.getKey()) && (best == null || e.getValue() > flags.get(best))) {
				best = e.getKey();
			}
		}
		return best;
	}

	static int staked(int clan) {
		int sum = 0;
		for (List<int[]> list : bets.values()) {
			for (int[] b : list) {
				sum += b[0] == clan ? b[1] : 0;
			}
		}
		return sum;
	}

	static int count(World.Hero h, int id) {
		int n = 0;
		for (World.Item it : h.items) {
			n += it.id == id ? it.count : 0;
		}
		return n;
	}

	/** Takes n of an item from the bag, stack by stack. */
	static void take(World.Hero h, int id, int n) {
		for (World.Item it : new ArrayList<>(h.items)) {
			if (it.id == id && n > 0) {
				int k = Math.min(n, it.count);
				n -= k;
				it.count -= k;
				if (it.count == 0) {
					h.items.remove(it);
				}
			}
		}
	}
}
