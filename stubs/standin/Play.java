package standin;

import java.io.IOException;
import java.util.List;

import unnamed.NetSender;

/**
 * The world: the maps (the client's nk/NNNN files: zone 1 "Город" with one NPC and a portal east, zone 2 "Поле"
 * with two monsters and a portal west), NPC cards, who is in each location, portals, world-map travel, the
 * newcomer notices.
 */
final class Play {
	/** NpcActionMenu's action bits: 1 battlefield, 2 clan, 4 crafts, 8 quiz, 16 quests, 32 fight, 64 storage,
	 * 128 trade, 256 upgrade, 512 pets, 1024 city, 2048 family/wedding, 4096 code. */
	static final int ALL_ACTIONS = 8191;

	/** One map: its NPCs (id = index * 256 + 4, as the client numbers them), its portals, travel rules. */
	static final class Zone {
		final int id, minLevel, cost;
		final String name;
		final String[] npcs;
		/** Per portal: tile x, tile y (as the client sends them), target zone, arrival x, y in pixels. */
		final int[][] portals;

		Zone(int id, String name, int minLevel, int cost, String[] npcs, int[][] portals) {
			this.id = id;
			this.name = name;
			this.minLevel = minLevel;
			this.cost = cost;
			this.npcs = npcs;
			this.portals = portals;
		}
	}

	/** Monster kinds: id, name, hp, grade, radius, physical/magic defence, attack, accuracy, exp and money for a win;
	 * the hero of a kind has three times the hp and four times the reward. */
	static final Object[][] MONSTERS = {{1, "Слизень", 30, 1, 3, 2, 2, 4, 50, 25, 5}};
	/** Per zone: the monster kinds in the order of the map's records (nk/NNNN.mdp), and where monsters 1..n appear. */
	static final int[][] KINDS = {{}, {1}};
	static final int[][][] SPAWNS = {{}, {{10 * 16 + 8, 8 * 16}, {14 * 16 + 8, 14 * 16}}};
	/** Hero monsters the client reported (HERO_SPAWN): hero id to the pending id. */
	static final java.util.Map<Integer, Integer> HEROES = new java.util.HashMap<>();

	static final Zone[] ZONES = {
		new Zone(1, "Город", 1, 20, new String[] {"Старейшина"}, new int[][] {{18, 10, 2, 2 * 16 + 8, 11 * 16}}),
		new Zone(2, "Поле", 2, 20, new String[0], new int[][] {{1, 10, 1, 17 * 16 + 8, 11 * 16}}),
	};

	static Zone zone(int id) {
		for (Zone z : ZONES) {
			if (z.id == id) {
				return z;
			}
		}
		return null;
	}

	static boolean handle(World.Req r) throws IOException {
		World.Hero h = r.hero();
		if (h == null) {
			return false;
		}
		switch (r.command) {
		case NetSender.PORTAL: {
			int x = r.i(), y = r.i();
			Zone z = zone(h.zone);
			for (int[] p : z.portals) {
				if (p[0] == x && p[1] == y) {
					move(r.world, h, p[2], p[3], p[4], r.replies, new World.Msg(NetSender.PORTAL, h.id).b(0));
					return true;
				}
			}
			r.reply(1);
			return true;
		}
		case NetSender.TRAVEL: {
			Zone z = zone(r.s());
			if (z == null) {
				r.reply(1).b(0).i(0).u("");
			} else if (z.id == h.zone) {
				r.reply(3).b(0).i(0).u("");
			} else if (h.level < z.minLevel) {
				r.reply(4).b(0).i(0).u("");
			} else if (h.money < z.cost) {
				r.reply(7).b(1).i(z.cost).u("");
			} else {
				h.money -= z.cost;
				r.reply(0).b(1).i(z.cost).u("");
				int[] arrive = zone(z.id == 1 ? 2 : 1).portals[0];
				move(r.world, h, z.id, arrive[3], arrive[4], r.replies, new World.Msg(NetSender.NEW_MAP, h.id).b(0));
			}
			return true;
		}
		case NetSender.DEFEAT: {
			Object[] kind = kind(h, r.i());
			if (kind != null) {
				reward(r.world, h, (Integer) kind[9], (Integer) kind[10]);
			}
			return true;
		}
		case NetSender.HERO_SPAWN: {
			int zone = r.i(), pending = r.s();
			if (zone == h.zone && KINDS[zone - 1].length > 0) {
				HEROES.put(h.id, pending);
			}
			return true;
		}
		case NetSender.RECRUIT: {
			Object[] kind = kind(h, r.i());
			int zone = r.i(), pending = r.s();
			Integer spawned = HEROES.get(h.id);
			if (kind != null && zone == h.zone && spawned != null && spawned == pending) {
				HEROES.remove(h.id);
				reward(r.world, h, 4 * (Integer) kind[9], 4 * (Integer) kind[10]);
			}
			return true;
		}
		case NetSender.STAGE: {
			// The notices of a newcomer or a guest on the trial area, one step per attempt (1-3).
			int attempt = r.b();
			Zone z = zone(h.zone);
			String text;
			if (attempt <= 1) {
				text = "Добро пожаловать, " + h.nick + "! Вы в локации «" + z.name + "». Ходите клавишами 2/4/6/8.";
			} else if (attempt == 2) {
				text = "Подойдите к NPC «" + ZONES[0].npcs[0] + "» и нажмите #. Денег у вас: " + h.money + ".";
			} else {
				text = "Пробная игра: уровень " + h.level + ", персонаж не сохраняется.";
			}
			r.reply(0).u(text);
			return true;
		}
		default:
			return false;
		}
	}

	/** A monster kind living on the hero's map, or null. */
	static Object[] kind(World.Hero h, int id) {
		for (int k : KINDS[h.zone - 1]) {
			if (k == id) {
				for (Object[] m : MONSTERS) {
					if ((Integer) m[0] == id) {
						return m;
					}
				}
			}
		}
		return null;
	}

	/** A won fight: experience (a level every level * 100) and money, sent back as a fresh ENTER. */
	static void reward(World w, World.Hero h, int exp, int money) {
		h.exp += exp;
		h.money += money;
		while (h.exp >= h.level * 100) {
			h.exp -= h.level * 100;
			h.level++;
			h.maxHp += 10;
			h.hp = h.maxHp;
		}
		w.push(h, Accounts.enter(h));
	}

	/** Puts the hero on another map: to out the new map's cards, players and monsters, then m with zone and position. */
	static void move(World w, World.Hero h, int zone, int x, int y, List<World.Msg> out, World.Msg m) {
		left(w, h);
		h.zone = zone;
		h.x = x;
		h.y = y;
		entered(w, h, out);
		out.add(m.s(zone).i(x).i(y));
	}

	/** The same when m is already queued: m gets zone and position, the new map's packets follow as pushes. */
	static void move(World w, World.Hero h, int zone, int x, int y, World.Msg m) {
		left(w, h);
		h.zone = zone;
		h.x = x;
		h.y = y;
		m.s(zone).i(x).i(y);
		entered(w, h, h.pushes);
	}

	/** On entering a map: its NPC cards, players and monsters to out (before the packet that loads the map), the hero
	 * to the others there. */
	static void entered(World w, World.Hero h, List<World.Msg> out) {
		Zone z = zone(h.zone);
		World.Msg cards = new World.Msg(NetSender.NPC_CARDS, h.id).b(0).b(1).b(Goods.SELL_RATE).b(z.npcs.length);
		for (int k = 0; k < z.npcs.length; k++) {
			cards.s(k * 256 + 4).u(z.npcs[k]).b(1).s(ALL_ACTIONS).b(1).b(1).b(1).b(1);
		}
		out.add(cards);
		World.Msg monsters = new World.Msg(NetSender.MONSTERS, h.id).b(0);
		int[] kinds = KINDS[h.zone - 1];
		for (int hero = 0; hero < 2; hero++) {
			monsters.b(kinds.length);
			for (int id : kinds) {
				Object[] m = kind(h, id);
				monsters.s(id).u(hero == 0 ? (String) m[1] : "Король: " + m[1]).s((Integer) m[2] * (hero == 0 ? 1 : 3)).s(0)
						.b((Integer) m[3] + hero).b((Integer) m[4]).b(1).s(0).s((Integer) m[5]).s((Integer) m[6]).s(0)
						.s((Integer) m[7]).s(0).s((Integer) m[8]);
			}
		}
		monsters.b(SPAWNS[h.zone - 1].length);
		for (int[] p : SPAWNS[h.zone - 1]) {
			monsters.s(p[0]).s(p[1]);
		}
		out.add(monsters);
		World.Msg list = new World.Msg(NetSender.LOCATION, h.id).b(0);
		List<World.Hero> here = new java.util.ArrayList<>();
		for (World.Hero o : w.heroes.values()) {
			if (o != h && o.zone == h.zone && o.online()) {
				here.add(o);
				w.push(o, player(new World.Msg(NetSender.LOCATION_JOIN, o.id).b(0), h));
			}
		}
		list.b(here.size());
		for (World.Hero o : here) {
			player(list, o);
		}
		out.add(list);
	}

	/** On leaving a map or the game: the others there drop the hero from their lists. */
	static void left(World w, World.Hero h) {
		for (World.Hero o : w.heroes.values()) {
			if (o != h && o.zone == h.zone && o.online()) {
				w.push(o, new World.Msg(NetSender.LOCATION_LEAVE, o.id).b(0).i(h.id));
			}
		}
	}

	/** PLAYER of the client's table. */
	static World.Msg player(World.Msg m, World.Hero o) {
		return m.i(o.id).u(o.nick).b(o.race).b(Math.min(3, Math.max(1, o.gender))).b(0).s(o.clanId);
	}
}
