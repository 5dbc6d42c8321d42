package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import unnamed.NetSender;

/**
 * Turn battles (the battlefield NPC's guard and duels between players), the battlefield's ranking, challenge and
 * reward, attribute points and their wash, skill levels and the skill bar, and the view of another player's
 * equipment. Battles are resolved here from the actions sent and the stats each fighter holds.
 */
final class Battles {
	/** Per skill id (the client's skill/<id>.dat): side, class group (3 any), passive, skill points to improve,
	 * levels, damage % at level 1, % more per level, mp cost, magic (1) or weapon (0). */
	static final int[][] SKILLS = {
		null,
		{1, 1, 0, 1, 1, 100, 0, 0, 0}, {1, 2, 0, 1, 1, 100, 0, 0, 0},
		{2, 1, 0, 1, 1, 100, 0, 0, 0}, {2, 2, 0, 1, 1, 100, 0, 0, 0},
		{1, 3, 0, 1, 5, 150, 20, 5, 1}, {1, 3, 1, 3, 5, 0, 0, 0, 0},
		{2, 3, 0, 1, 5, 150, 20, 5, 1}, {2, 3, 1, 3, 5, 0, 0, 0, 0},
	};
	static final int WATER = 0x1200, SKILL_COIN = 4609, POTION = 1103, POTION_HEAL = 40;
	static final String GUARD = "Страж поля";
	static final Random RANDOM = new Random();
	/** Battlefield records: hero id to {wins, challenges}; the guard's wins. */
	static final Map<Integer, int[]> FIELD = new HashMap<>();
	static int guardWins;
	/** Duel challenges waiting for an answer: challenger id to the challenged id. */
	static final Map<Integer, Integer> CHALLENGES = new HashMap<>();

	private Battles() {
	}

	/** A new character's skills (its class's plain attack, one attack skill, one passive), worn weapon and armour,
	 * two waters to wash attribute points and a coin to lower a skill. */
	static void starter(World.Hero h) {
		int side = h.race == 2 ? 2 : 1;
		h.bar[0] = (side - 1) * 2 + (h.gender == 2 ? 2 : 1);
		h.skills.put(h.bar[0], 1);
		h.skills.put(side == 1 ? 5 : 7, 1);
		h.skills.put(side == 1 ? 6 : 8, 1);
		World.Item weapon = new World.Item(1001, 1, 10);
		weapon.attackMin = 3;
		weapon.attackMax = 6;
		World.Item armour = new World.Item(1002, 1, 10);
		armour.defense = 4;
		h.worn[0] = weapon;
		h.worn[1] = armour;
		Goods.add(h.items, new World.Item(WATER, 2, 0), 40);
		Goods.add(h.items, new World.Item(SKILL_COIN, 1, 0), 40);
	}

	static int attackMin(World.Hero h) {
		return h.attack + 2 * h.strength - 5 + (h.worn[0] == null ? 0 : h.worn[0].attackMin);
	}

	static int attackMax(World.Hero h) {
		return attackMin(h) + 6 + (h.worn[0] == null ? 0 : h.worn[0].attackMax - h.worn[0].attackMin);
	}

	static int magicMin(World.Hero h) {
		return 5 + 2 * h.luck;
	}

	static boolean handle(World.Req r) throws IOException {
		World.Hero h = r.hero();
		if (h == null) {
			return false;
		}
		switch (r.command) {
		case NetSender.WASH:
			wash(r, h, r.b(), r.b(), r.b(), r.b());
			return true;
		case NetSender.SKILL_LEVEL:
			skillLevel(r, h, r.s(), r.b());
			return true;
		case NetSender.SKILL_EQUIP: {
			int slot = r.b(), skill = r.s();
			if (slot > 0 && slot < h.bar.length && h.skills.containsKey(skill)) {
				h.bar[slot] = skill;
			}
			return true;
		}
		case NetSender.VIEW_PLAYER:
			view(r, r.world.heroes.get(r.i()));
			return true;
		case NetSender.INVITE:
		case NetSender.INVITE_ANSWER: {
			r.in.mark(0);
			if (r.b() != 2) {
				r.in.reset();
				return false;
			}
			World.Hero other = r.world.heroes.get(r.i());
			if (r.command == NetSender.INVITE) {
				challenge(r.world, h, other);
			} else {
				answer(r.world, h, other, r.b());
			}
			return true;
		}
		case NetSender.BATTLE_ACTION:
			if (h.fight != null) {
				h.fight.act(r, h, r.b(), r.s(), r.s());
			}
			return true;
		case NetSender.MAP_RANKING:
			r.i();
			ranking(r);
			return true;
		case NetSender.MAP_CHALLENGE: {
			r.i();
			if (h.challenged || h.fight != null) {
				r.reply(6);
			} else {
				h.challenged = true;
				record(h)[1]++;
				r.reply(0);
			}
			return true;
		}
		case NetSender.MAP_BATTLE:
			r.i();
			fieldBattle(r, h);
			return true;
		case NetSender.MAP_REWARD:
			r.i();
			reward(r, h);
			return true;
		default:
			return false;
		}
	}

	// ---- attribute points ----

	/** Mode 1 spends free points on the three attributes; mode 0 washes points back out of them, one water each. */
	static void wash(World.Req r, World.Hero h, int a, int b, int c, int mode) {
		int total = a + b + c;
		if (a < 0 || b < 0 || c < 0 || total == 0) {
			r.reply(2);
			return;
		}
		if (mode == 1) {
			if (total > h.points) {
				r.reply(1);
				return;
			}
			h.points -= total;
			h.luck += a;
			h.strength += b;
			h.endurance += c;
		} else {
			if (count(h, WATER) < total) {
				r.reply(1);
				return;
			}
			if (h.luck - a < 5 || h.strength - b < 5 || h.endurance - c < 5) {
				r.reply(2);
				return;
			}
			take(h, WATER, total);
			h.points += total;
			h.luck -= a;
			h.strength -= b;
			h.endurance -= c;
		}
		h.maxHp = 80 + 4 * h.endurance;
		h.hp = Math.min(h.hp, h.maxHp);
		World.Msg m = r.reply(0);
		h.writeStats(m, false);
		h.writeStats(m, true);
	}

	// ---- skills ----

	/** up 1 improves a learned skill for its skill points; up 0 lowers it for one skill coin and gives them back. */
	static void skillLevel(World.Req r, World.Hero h, int id, int up) {
		Integer level = h.skills.get(id);
		int[] def = id > 0 && id < SKILLS.length ? SKILLS[id] : null;
		int result;
		if (level == null || def == null) {
			result = 3;
		} else if (up == 1) {
			if (level >= def[4]) {
				result = 2;
			} else if (h.skillPoints < def[3]) {
				result = 4;
			} else {
				h.skillPoints -= def[3];
				h.skills.put(id, level + 1);
				result = 0;
			}
		} else if (level <= 1) {
			result = 2;
		} else if (count(h, SKILL_COIN) == 0) {
			result = 1;
		} else {
			take(h, SKILL_COIN, 1);
			h.skillPoints += def[3];
			h.skills.put(id, level - 1);
			result = 0;
		}
		r.reply(result).s(h.skillPoints);
	}

	// ---- another player's equipment ----

	static void view(World.Req r, World.Hero other) {
		if (other == null || !other.online()) {
			r.reply(1);
			return;
		}
		World.Msg m = r.reply(0).b(other.worn.length);
		for (World.Item it : other.worn) {
			(it == null ? new World.Item(0, 0, 0) : it).write(m);
		}
		// No pet: kind 0 with an empty egg.
		m.b(0).b(0).u("").i(0).i(0).b(0).b(0).s(0).s(0).s(0).s(0).s(0).s(0).b(0);
		m.b(other.level).b(other.rank);
	}

	// ---- duels ----

	/** A challenge to a player (PvP or duel): the challenged gets the invitation, or the challenger a refusal. */
	static void challenge(World w, World.Hero h, World.Hero other) {
		if (other == null || other == h || !other.online() || other.fight != null || h.fight != null) {
			w.push(h, new World.Msg(NetSender.INVITE_ANSWER, h.id).b(1).b(2));
			return;
		}
		CHALLENGES.put(h.id, other.id);
		w.push(other, new World.Msg(NetSender.INVITE, other.id).b(0).b(2).i(h.id).u(h.nick));
	}

	/** The challenged player's answer (0 agree): agreeing starts the duel, challenger on side 0. */
	static void answer(World w, World.Hero h, World.Hero challenger, int answer) {
		if (challenger == null || !Integer.valueOf(h.id).equals(CHALLENGES.get(challenger.id))) {
			return;
		}
		CHALLENGES.remove(challenger.id);
		if (answer == 0 && (challenger.fight != null || h.fight != null || !challenger.online())) {
			answer = 1;
		}
		w.push(challenger, new World.Msg(NetSender.INVITE_ANSWER, challenger.id).b(answer).b(2));
		if (answer == 0) {
			Fight f = new Fight(w, 0);
			f.add(challenger, 0);
			f.add(h, 1);
			f.start();
		}
	}

	// ---- battlefield ----

	static int[] record(World.Hero h) {
		return FIELD.computeIfAbsent(h.id, k -> new int[2]);
	}

	static void ranking(World.Req r) {
		List<Object[]> rows = new ArrayList<>();
		int challenges = 0;
		for (Map.Entry<Integer, int[]> e : FIELD.entrySet()) {
			challenges += e.getValue()[1];
			World.Hero o = r.world.heroes.get(e.getKey());
			if (o != null && e.getValue()[0] > 0) {
				rows.add(new Object[] {o.nick, e.getValue()[0], e.getValue()[1]});
			}
		}
		rows.add(new Object[] {GUARD, guardWins, challenges});
		rows.sort((x, y) -> (Integer) y[1] - (Integer) x[1]);
		World.Msg m = r.reply(0).b(rows.size());
		for (int k = 0; k < rows.size(); k++) {
			m.b(k + 1).u((String) rows.get(k)[0]).i((Integer) rows.get(k)[1]).s((Integer) rows.get(k)[2]);
		}
	}

	/** After a challenge: a battle against the guard; the guard hands a battle potion to one who has none. */
	static void fieldBattle(World.Req r, World.Hero h) {
		if (!h.challenged) {
			r.reply(3);
			return;
		}
		if (h.fight != null) {
			r.reply(1);
			return;
		}
		h.challenged = false;
		r.reply(0);
		if (count(h, POTION) == 0) {
			Goods.add(h.items, new World.Item(POTION, 1, 0), 40);
			r.world.push(h, Accounts.enter(h));
		}
		Fight f = new Fight(r.world, 1);
		f.add(h, 0);
		f.addGuard();
		f.start();
	}

	static void reward(World.Req r, World.Hero h) {
		if (h.fight != null) {
			r.reply(1).i(0).i(0).b(0);
			return;
		}
		if (!h.fieldWon || h.fieldRewarded) {
			r.reply(4).i(0).i(0).b(0);
			return;
		}
		h.fieldRewarded = true;
		World.Item water = new World.Item(WATER, 2, 0);
		World.Item potion = new World.Item(POTION, 1, 0);
		h.money += 100;
		gainExp(h, 50);
		Goods.add(h.items, water, 40);
		Goods.add(h.items, potion, 40);
		World.Msg m = r.reply(0).i(100).i(50).b(2);
		water.write(m);
		potion.write(m);
		r.world.push(h, Accounts.enter(h));
	}

	static void gainExp(World.Hero h, int exp) {
		h.exp += exp;
		while (h.exp >= h.level * 100) {
			h.exp -= h.level * 100;
			h.level++;
			h.points += 5;
			h.skillPoints += 1;
		}
	}

	static int count(World.Hero h, int id) {
		int n = 0;
		for (World.Item it : h.items) {
			if (it.id == id) {
				n += it.count;
			}
		}
		return n;
	}

	static void take(World.Hero h, int id, int n) {
		for (int k = 0; k < h.items.size() && n > 0; k++) {
			World.Item it = h.items.get(k);
			if (it.id == id) {
				int t = Math.min(n, it.count);
				it.count -= t;
				n -= t;
				if (it.count == 0) {
					h.items.remove(k--);
				}
			}
		}
	}

	// ---- the turn battle ----

	/** One fighter: a player or the guard. */
	static final class Unit {
		int id, side, row, hp, maxHp, mp, atkMin, atkMax, magic, def, agility;
		World.Hero hero;
		String name;
		int[] act;
	}

	static final class Fight {
		final World world;
		/** 0 duel, 1 battlefield. */
		final int kind;
		final List<Unit> units = new ArrayList<>();
		int ended;

		Fight(World world, int kind) {
			this.world = world;
			this.kind = kind;
		}

		Unit add(World.Hero h, int side) {
			Unit u = new Unit();
			u.hero = h;
			u.name = h.nick;
			u.side = side;
			u.hp = u.maxHp = h.maxHp;
			u.mp = h.maxMp;
			u.atkMin = attackMin(h);
			u.atkMax = attackMax(h);
			u.magic = magicMin(h);
			u.def = h.defense + h.endurance;
			u.agility = h.agility;
			place(u);
			h.fight = this;
			return u;
		}

		void addGuard() {
			Unit u = new Unit();
			u.name = GUARD;
			u.side = 1;
			u.hp = u.maxHp = 60;
			u.atkMin = 8;
			u.atkMax = 14;
			u.def = 4;
			u.agility = 3;
			place(u);
		}

		private void place(Unit u) {
			int row = 0;
			for (Unit o : units) {
				if (o.side == u.side) {
					row++;
				}
			}
			u.row = row;
			u.id = units.size() + 1;
			units.add(u);
			units.sort((a, b) -> a.side - b.side);
		}

		void start() {
			for (Unit u : units) {
				if (u.hero != null) {
					World.Msg m = new World.Msg(NetSender.BATTLE_START, u.hero.id).b(0).b(kind).b(1).b(units.size());
					for (Unit o : units) {
						int race = o.hero == null ? 1 : o.hero.race, group = o.hero == null ? 1 : o.hero.gender;
						m.i(o.id).b(race).b(group).s(o.hp).b(o.side).i(o.hero == null ? 0 : o.hero.id).u(o.name)
								.b(o.row).b(0);
					}
					world.push(u.hero, m);
				}
			}
		}

		Unit unitOf(World.Hero h) {
			for (Unit u : units) {
				if (u.hero == h) {
					return u;
				}
			}
			return null;
		}

		/** Keeps a player's action for this round; the round is fought once every living player has acted. */
		void act(World.Req r, World.Hero h, int action, int skill, int target) {
			Unit me = unitOf(h);
			if (me == null || me.hp <= 0 || me.act != null) {
				return;
			}
			me.act = new int[] {action, skill, target};
			for (Unit u : units) {
				if (u.hero != null && u.hp > 0 && u.act == null) {
					return;
				}
			}
			round(r, h);
		}

		private void round(World.Req r, World.Hero sender) {
			List<int[]> actions = new ArrayList<>();
			List<Unit> order = new ArrayList<>(units);
			order.sort((a, b) -> b.agility - a.agility);
			int fled = -1;
			for (Unit u : order) {
				if (u.hp <= 0 || ended != 0) {
					continue;
				}
				int[] a = u.act == null ? new int[] {0, 0, -1} : u.act;
				if (a[0] == 0 && a[1] == -1) {
					// The client plays every round from its actions: the escape is one without targets.
					actions.add(new int[] {u.id, -1, 0, 0, 0});
					fled = u.side;
					ended = 1;
					break;
				}
				if (a[0] == 1) {
					actions.add(usePotion(u, a[1]));
				} else {
					actions.add(attack(u, a[1], a[2]));
				}
				for (int side = 0; side < 2; side++) {
					if (!alive(side)) {
						ended = 1;
					}
				}
			}
			for (Unit u : units) {
				u.act = null;
			}
			for (Unit u : units) {
				if (u.hero == null) {
					continue;
				}
				int flag = 0;
				if (ended != 0) {
					boolean won = fled >= 0 ? fled != u.side : alive(u.side);
					flag = won ? 1 : 2;
					finish(u, won);
				}
				World.Msg m = u.hero == sender ? r.reply(flag) : new World.Msg(NetSender.BATTLE_ACTION, u.hero.id).b(flag);
				m.b(0).b(actions.size());
				for (int[] a : actions) {
					if (a[3] == 0) {
						m.s(a[0]).b(1).s(a[1]).b(0);
						continue;
					}
					m.s(a[0]).b(a[3] == 1 ? 0 : 1).s(a[1]).b(1).s(a[2]).b(1).b(a[3]).s(a[4]).b(0).b(0).s(0).b(0).b(0).s(0)
							.b(a[3] == 1 ? 0 : 1).b(0).b(0).b(a[3] == 1 ? 1 : 0);
				}
				if (u.hero != sender) {
					world.push(u.hero, m);
				}
				if (ended != 0) {
					world.push(u.hero, Accounts.enter(u.hero));
				}
			}
		}

		private boolean alive(int side) {
			for (Unit u : units) {
				if (u.side == side && u.hp > 0) {
					return true;
				}
			}
			return false;
		}

		/** {actor, skill (the item of a rucksack use), target, sign (1 a skill's damage, 2 a rucksack potion's heal; 0 an
		 * action without targets), value}. The client animates (kind 0) only the skills, and looks up their skill/N.dat. */
		private int[] attack(Unit u, int skill, int target) {
			int[] def = u.hero != null && skill > 0 && skill < SKILLS.length && u.hero.skills.containsKey(skill)
					? SKILLS[skill] : null;
			// A passive skill, an unknown one or too little mana is a plain attack.
			if (def == null || def[2] != 0 || u.mp < def[7]) {
				def = null;
				skill = u.hero == null ? 1 : plain(u.hero);
			}
			Unit t = target(u, target);
			int base = def != null && def[8] == 1 ? u.magic + RANDOM.nextInt(7) : u.atkMin + RANDOM.nextInt(u.atkMax - u.atkMin + 1);
			int percent = def == null ? 100 : def[5] + def[6] * (u.hero.skills.get(skill) - 1);
			if (def != null) {
				u.mp -= def[7];
			}
			int damage = Math.max(1, base * percent / 100 - t.def / 2);
			t.hp = Math.max(0, t.hp - damage);
			return new int[] {u.id, skill, t.id, 1, damage};
		}

		private int plain(World.Hero h) {
			for (int id : h.skills.keySet()) {
				if (id <= 4) {
					return id;
				}
			}
			return 1;
		}

		/** The unit the code names ((index in its side << 8) + side), or the first living enemy. */
		private Unit target(Unit u, int code) {
			if (code >= 0) {
				int side = code & 0xFF, index = code >> 8;
				for (Unit o : units) {
					if (o.side == side && o.row == index && o.hp > 0 && o.side != u.side) {
						return o;
					}
				}
			}
			for (Unit o : units) {
				if (o.side != u.side && o.hp > 0) {
					return o;
				}
			}
			return u;
		}

		/** A battle potion from the rucksack slot (the client's bag index) heals its user. */
		private int[] usePotion(Unit u, int slot) {
			World.Hero h = u.hero;
			int heal = 0;
			if (slot >= 0 && slot < h.items.size() && h.items.get(slot).id == POTION) {
				take(h, POTION, 1);
				heal = Math.min(POTION_HEAL, u.maxHp - u.hp);
				u.hp += heal;
			}
			return new int[] {u.id, POTION, u.id, 2, heal};
		}

		private void finish(Unit u, boolean won) {
			World.Hero h = u.hero;
			h.fight = null;
			h.hp = h.maxHp;
			if (kind == 1) {
				if (won) {
					record(h)[0]++;
					h.fieldWon = true;
					h.fieldRewarded = false;
					gainExp(h, 30);
				} else {
					guardWins++;
				}
			} else if (won) {
				h.honor += 10;
				gainExp(h, 20);
			}
		}
	}
}
