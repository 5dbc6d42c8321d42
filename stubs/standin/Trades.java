/*
 * Serves the trade, market and pet commands of the client's protocol from static in-memory maps
 * keyed by hero id, so their state lasts as long as the class is loaded. handle switches on the
 * command code, passes the remaining commands to pets, and returns false for any it does not
 * serve, so World tries its next handler; an invite whose first byte is not 1 is also passed on,
 * with the stream reset. A player trade needs invite, then answer (which registers one Trade under
 * both hero ids), then an offer from each side, where every new offer clears both acceptances.
 * reply moves items, gold and a pet only after both heroes have offered and accepted and holds and
 * fits pass, and it ends the trade before that check, so a failed check still closes it. Class
 * loading reads the item types from items.txt, fails if the file is missing or malformed, and then
 * fills the market with a fixed stall.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.NetSender;

/**
 * Trade between players (the invitation of kind 1, both offers, both acceptances), the market (listings with
 * owners and prices, buying, selling for a fee, taking unsold items back to the warehouse), own pets (identify,
 * rename, level up, feed, release, evolve, breed) and the pet shop paid in gold stones.
 */
final class Trades {
	private Trades() {
	}

	static final int IDENTIFY_SCROLL = 4627, GOLD_STONE = 4633, EMERALD = 4630, BREED_REWARD = 4641;
	static final int[] FOODS = {4632, 4638, 4639, 4640};
	static final int BAG = 40, MAX_PETS = 8, MAX_LISTINGS = 5, EVOLVE_COST = 1000, BREED_COST = 2000;
	/** Pet names are at most NAME_MAX characters: the client's name field (ClanInputForm mode 3) holds no more. */
	static final int NAME_MAX = 4;
	static final String[] SHOP_NAMES = {"Лис", "Волк", "Змей"};
	static final int[] SHOP_COSTS = {2, 4, 9};

	/** An egg (kind 0 unidentified, 1 identified) or a hatched pet (kind 2, 3). */
	static final class Pet {
		int kind, exp, expNext = 100, hunger = 50, level = 1;
		String name;
		int str, strBonus, dex, dexBonus, intel, intBonus;
		int skillId, attack, magicAttack, accuracy, dodge, hp, mp, evolutions;

		Pet(int kind, String name, int level) {
			this.kind = kind;
			this.name = name;
			this.level = level;
			this.expNext = level * 100;
		}

		/** EGG or PET of the client's table, after its kind byte. */
		void write(World.Msg m) {
			if (kind == 0 || kind == 1) {
				m.u(name).i(exp).i(expNext).b(hunger).b(level).s(str).s(strBonus).s(dex).s(dexBonus).s(intel)
						.s(intBonus).b(kind == 1 ? 1 : 0);
			} else {
				m.u(name).i(exp).i(expNext).b(level).s(skillId).s(attack).s(magicAttack).s(accuracy).s(dodge).s(hp)
						.s(mp).b(evolutions);
			}
		}

		void hatch(int level, int attack, int magicAttack, int accuracy, int dodge) {
			kind = 2;
			this.level = level;
			this.attack = attack;
			this.magicAttack = magicAttack;
			this.accuracy = accuracy;
			this.dodge = dodge;
			hp = 60 + level * 12;
			mp = 20 + level * 6;
			exp = 0;
			expNext = level * 100;
		}
	}

	static final class Stable {
		final List<Pet> pets = new ArrayList<>();
		int out = -1;
	}

	static final class Listing {
		final int id, owner, price;
		final String ownerName;
		final World.Item item;

		Listing(int id, int owner, String ownerName, World.Item item, int price) {
			this.id = id;
			this.owner = owner;
			this.ownerName = ownerName;
			this.item = item;
			this.price = price;
		}
	}

	static final class Offer {
		int gold, petFlag, petIndex = -1;
		final List<int[]> items = new ArrayList<>(); // slot, id, count
		boolean accepted;
	}

	static final class Trade {
		final World.Hero a, b;
		final Offer offerA = new Offer(), offerB = new Offer();
		boolean offeredA, offeredB;

		Trade(World.Hero a, World.Hero b) {
			this.a = a;
			this.b = b;
		}

		World.Hero partner(World.Hero h) {
			return h == a ? b : a;
		}

		Offer offer(World.Hero h) {
			return h == a ? offerA : offerB;
		}
	}

	static final Map<Integer, Integer> TYPES = new HashMap<>();
	static final Map<Integer, Stable> stables = new HashMap<>();
	static final List<Listing> market = new ArrayList<>();
	static final Map<Integer, Trade> trades = new HashMap<>();
	/** Invited hero id -> inviting hero id, for trade invitations not answered yet. */
	static final Map<Integer, Integer> invites = new HashMap<>();
	static int nextListing = 1;

	static {
		try (InputStream in = Trades.class.getResourceAsStream("/items.txt")) {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = r.readLine()) != null;) {
				String[] f = line.split(";");
				if (!line.startsWith("#") && f.length > 2) {
					TYPES.put(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()));
				}
			}
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("items.txt", e);
		}
		// The market's own stall: what a trader NPC has put up, in several categories.
		int[][] stall = {{1001, 1, 300}, {1002, 1, 250}, {1003, 1, 900}, {1101, 5, 100}, {1102, 3, 150},
				{EMERALD, 1, 2000}, {GOLD_STONE, 2, 5000}, {4649, 1, 1500}};
		for (int[] s : stall) {
			market.add(new Listing(nextListing++, 0, "Лавочник", Goods.make(s[0], s[1]), s[2]));
		}
	}

	static int type(int id) {
		Integer t = TYPES.get(id);
		return t == null ? -1 : t;
	}

	static boolean stackable(int id) {
		int t = type(id);
		return !(t >= 0 && t <= 9 || t == 16 || t == 19);
	}

	/** The market category (the client's 7 icons) an item is listed under. */
	static int category(int id) {
		int t = type(id);
		if (t == 0) {
			return 0;
		} else if (t >= 1 && t <= 9 || t == 16 || t == 19) {
			return 1;
		} else if (t == 10 || t == 11) {
			return 2;
		} else if (t >= 13 && t <= 15) {
			return 3;
		} else if (t == 17 || t == 18 || t == 20) {
			return 4;
		}
		return t == 21 ? 5 : 6;
	}

	static Stable stable(World.Hero h) {
		return stables.computeIfAbsent(h.id, k -> starters());
	}

	/** Adds to the first stack of the same id (stackable items), else to a new slot; false when the bag is full. */
	static boolean give(World.Hero h, int id, int count, World.Item proto) {
		if (stackable(id)) {
			for (World.Item it : h.items) {
				if (it.id == id) {
					it.count += count;
					return true;
				}
			}
		}
		if (h.items.size() >= BAG) {
			return false;
		}
		h.items.add(proto == null ? Goods.make(id, count) : Goods.copy(proto, count));
		return true;
	}

	/** The item at a bag slot when it is this id with at least this count (whole item when not stackable). */
	static World.Item at(World.Hero h, int slot, int id, int count) {
		if (slot < 0 || slot >= h.items.size()) {
			return null;
		}
		World.Item it = h.items.get(slot);
		return it.id == id && (!stackable(id) || count > 0 && it.count >= count) ? it : null;
	}

	/** Takes count off the item at the slot (the whole item when not stackable), keeping the slots' order. */
	static void take(World.Hero h, World.Item it, int count) {
		if (!stackable(it.id) || (it.count -= count) <= 0) {
			h.items.remove(it);
		}
	}

	static int countOf(World.Hero h, int id) {
		int n = 0;
		for (World.Item it : h.items) {
			if (it.id == id) {
				n += stackable(id) ? it.count : 1;
			}
		}
		return n;
	}

	static void takeId(World.Hero h, int id, int count) {
		for (World.Item it : new ArrayList<>(h.items)) {
			if (count > 0 && it.id == id) {
				int n = Math.min(count, stackable(id) ? it.count : 1);
				take(h, it, n);
				count -= n;
			}
		}
	}

	/** The pets every character starts with: two eggs, an identified egg, two hatched pets. */
	static Stable starters() {
		Stable s = new Stable();
		Pet egg = new Pet(0, "Яйцо", 1);
		egg.str = 5;
		egg.dex = 4;
		egg.intel = 3;
		Pet seed = new Pet(0, "Семя", 1);
		seed.str = 3;
		seed.dex = 5;
		seed.intel = 4;
		Pet spark = new Pet(1, "Жар", 3);
		spark.exp = 150;
		spark.hunger = 40;
		spark.str = 8;
		spark.strBonus = 2;
		spark.dex = 6;
		spark.dexBonus = 1;
		spark.intel = 5;
		spark.intBonus = 1;
		Pet thunder = new Pet(2, "Гром", 5);
		thunder.hatch(5, 30, 10, 20, 8);
		thunder.exp = 520;
		Pet storm = new Pet(2, "Буря", 4);
		storm.hatch(4, 24, 14, 18, 10);
		s.pets.add(egg);
		s.pets.add(seed);
		s.pets.add(spark);
		s.pets.add(thunder);
		s.pets.add(storm);
		return s;
	}

	static boolean handle(World.Req r) throws IOException {
		World w = r.world;
		World.Hero h = r.hero();
		if (h == null) {
			return false;
		}
		switch (r.command) {
		case NetSender.INVITE:
		case NetSender.INVITE_ANSWER: {
			r.in.mark(0);
			if (r.b() != 1) {
				r.in.reset();
				return false;
			}
			if (r.command == NetSender.INVITE) {
				invite(w, h, r.i());
			} else {
				answer(w, h, r.i(), r.b());
			}
			return true;
		}
		case NetSender.TRADE_OFFER:
			offer(w, h, r);
			return true;
		case NetSender.TRADE_REPLY:
			reply(w, h, r.b());
			return true;
		case NetSender.MARKET_PAGE: {
			int page = r.b();
			List<Listing> l = new ArrayList<>();
			for (Listing x : market) {
				if (category(x.item.id) == page) {
					l.add(x);
				}
			}
			listings(r.reply(0), l);
			return true;
		}
		case NetSender.MARKET_STORAGE: {
			List<Listing> l = new ArrayList<>();
			for (Listing x : market) {
				if (x.owner == h.id) {
					l.add(x);
				}
			}
			listings(r.reply(0), l);
			return true;
		}
		case NetSender.MARKET_BUY: {
			Listing x = listing(r.i(), r.s());
			if (x == null) {
				r.reply(1);
			} else if (h.money < x.price) {
				r.reply(2);
			} else if (!give(h, x.item.id, x.item.count, x.item)) {
				r.reply(3);
			} else {
				market.remove(x);
				h.money -= x.price;
				World.Hero seller = w.heroes.get(x.owner);
				if (seller != null) {
					seller.money += x.price;
				}
				r.reply(0).i(h.money);
			}
			return true;
		}
		case NetSender.MARKET_WITHDRAW: {
			Listing x = listing(r.i(), r.s());
			if (x == null || x.owner != h.id) {
				r.reply(1);
			} else if (h.storage.size() >= BAG) {
				r.reply(2);
			} else {
				market.remove(x);
				h.storage.add(x.item);
				r.reply(0);
			}
			return true;
		}
		case NetSender.MARKET_SELL: {
			int slot = r.b(), id = r.s(), count = r.b(), price = r.i();
			r.s();
			World.Item it = at(h, slot, id, count);
			int t = type(id);
			int fee = Math.min(10000, Math.max(500, price / 20));
			int own = 0;
			for (Listing x : market) {
				own += x.owner == h.id ? 1 : 0;
			}
			if (it == null) {
				r.reply(4);
			} else if (it.locked || t == 12 || price <= 0) {
				r.reply(2);
			} else if (own >= MAX_LISTINGS) {
				r.reply(1);
			} else if (h.money < fee) {
				r.reply(3);
			} else {
				int n = stackable(id) ? count : 1;
				World.Item sold = Goods.copy(it, n);
				take(h, it, n);
				h.money -= fee;
				market.add(new Listing(nextListing++, h.id, h.nick, sold, price));
				r.reply(0).i(h.money);
			}
			return true;
		}
		default:
			return pets(w, h, r);
		}
	}

	static Listing listing(int id, int itemId) {
		for (Listing x : market) {
			if (x.id == id && x.item.id == itemId) {
				return x;
			}
		}
		return null;
	}

	static void listings(World.Msg m, List<Listing> l) {
		m.b(l.size());
		for (Listing x : l) {
			x.item.write(m);
			m.i(x.id).u(x.ownerName).i(x.price);
		}
	}

	// ---- trade between players ----

	static void invite(World w, World.Hero h, int target) {
		World.Hero t = w.heroes.get(target);
		if (t == null || !t.online() || t.zone != h.zone || trades.containsKey(t.id) || trades.containsKey(h.id)) {
			w.push(h, new World.Msg(NetSender.INVITE_ANSWER, 0).b(1).b(1));
			return;
		}
		invites.put(t.id, h.id);
		w.push(t, new World.Msg(NetSender.INVITE, 0).b(0).b(1).i(h.id).u(h.nick));
	}

	static void answer(World w, World.Hero h, int from, int answer) {
		Integer asked = invites.get(h.id);
		World.Hero inviter = w.heroes.get(from);
		if (asked == null || asked != from || inviter == null) {
			return;
		}
		invites.remove(h.id);
		boolean agreed = answer == 0 && inviter.online() && !trades.containsKey(from);
		w.push(inviter, new World.Msg(NetSender.INVITE_ANSWER, 0).b(agreed ? 0 : 1).b(1));
		if (agreed) {
			Trade t = new Trade(inviter, h);
			trades.put(inviter.id, t);
			trades.put(h.id, t);
		}
	}

	static void offer(World w, World.Hero h, World.Req r) throws IOException {
		Trade t = trades.get(h.id);
		Offer o = new Offer();
		o.gold = r.i();
		for (int n = r.b(), k = 0; k < n; k++) {
			o.items.add(new int[] {r.b(), r.s(), r.b()});
		}
		o.petFlag = r.b();
		o.petIndex = r.b();
		r.b();
		if (t == null) {
			return;
		}
		Offer mine = t.offer(h);
		mine.gold = o.gold;
		mine.items.clear();
		mine.items.addAll(o.items);
		mine.petFlag = o.petFlag;
		mine.petIndex = o.petIndex;
		t.offerA.accepted = false;
		t.offerB.accepted = false;
		if (h == t.a) {
			t.offeredA = true;
		} else {
			t.offeredB = true;
		}
		// The partner sees the offer as it stands in this player's bag.
		World.Msg m = new World.Msg(NetSender.TRADE_OFFER, 0).b(0).i(mine.gold);
		List<World.Item> shown = new ArrayList<>();
		for (int[] e : mine.items) {
			if (e[0] >= 0 && e[0] < h.items.size()) {
				World.Item it = h.items.get(e[0]);
				shown.add(Goods.copy(it, stackable(it.id) ? e[2] : it.count));
			}
		}
		m.b(shown.size());
		for (World.Item it : shown) {
			it.write(m);
		}
		Stable s = stable(h);
		if (mine.petFlag == 1 && mine.petIndex >= 0 && mine.petIndex < s.pets.size()) {
			Pet p = s.pets.get(mine.petIndex);
			m.b(1).b(p.kind);
			p.write(m);
		} else {
			m.b(0).b(-1);
		}
		w.push(t.partner(h), m);
	}

	static void reply(World w, World.Hero h, int answer) {
		Trade t = trades.get(h.id);
		if (t == null) {
			return;
		}
		World.Hero p = t.partner(h);
		if (answer != 0) {
			end(t);
			w.push(p, new World.Msg(NetSender.TRADE_REPLY, 0).b(1).b(1));
			return;
		}
		t.offer(h).accepted = true;
		if (!(t.offerA.accepted && t.offerB.accepted && t.offeredA && t.offeredB)) {
			return;
		}
		end(t);
		int result = holds(t.a, t.offerA) && holds(t.b, t.offerB) && fits(t.a, t.offerB) && fits(t.b, t.offerA)
				? 0 : 1;
		if (result == 0) {
			List<World.Item> toB = hand(t.a, t.offerA), toA = hand(t.b, t.offerB);
			for (World.Item it : toA) {
				give(t.a, it.id, it.count, it);
			}
			for (World.Item it : toB) {
				give(t.b, it.id, it.count, it);
			}
			t.a.money += t.offerB.gold - t.offerA.gold;
			t.b.money += t.offerA.gold - t.offerB.gold;
			Pet pa = pet(t.a, t.offerA), pb = pet(t.b, t.offerB);
			if (pa != null) {
				stable(t.a).pets.remove(pa);
				stable(t.b).pets.add(pa);
			}
			if (pb != null) {
				stable(t.b).pets.remove(pb);
				stable(t.a).pets.add(pb);
			}
		}
		w.push(t.a, new World.Msg(NetSender.TRADE_REPLY, 0).b(result).b(0));
		w.push(t.b, new World.Msg(NetSender.TRADE_REPLY, 0).b(result).b(0));
	}

	static void end(Trade t) {
		trades.remove(t.a.id);
		trades.remove(t.b.id);
	}

	static Pet pet(World.Hero h, Offer o) {
		Stable s = stable(h);
		return o.petFlag == 1 && o.petIndex >= 0 && o.petIndex < s.pets.size() && o.petIndex != s.out
				? s.pets.get(o.petIndex) : null;
	}

	/** Every offered slot still holds the item in the offered amount, and the gold is there. */
	static boolean holds(World.Hero h, Offer o) {
		Set<Integer> slots = new HashSet<>();
		for (int[] e : o.items) {
			if (!slots.add(e[0]) || at(h, e[0], e[1], e[2]) == null) {
				return false;
			}
		}
		for (int[] e : o.items) {
			if (h.items.get(e[0]).locked || type(e[1]) == 12) {
				return false;
			}
		}
		return o.gold >= 0 && o.gold <= h.money && (o.petFlag != 1 || pet(h, o) != null);
	}

	static boolean fits(World.Hero h, Offer incoming) {
		return h.items.size() + incoming.items.size() <= BAG
				&& (incoming.petFlag != 1 || stable(h).pets.size() < MAX_PETS);
	}

	/** Takes the offered items out of the bag and returns them, in the offer's order. */
	static List<World.Item> hand(World.Hero h, Offer o) {
		List<World.Item> out = new ArrayList<>();
		List<World.Item> at = new ArrayList<>();
		for (int[] e : o.items) {
			at.add(h.items.get(e[0]));
		}
		for (int k = 0; k < at.size(); k++) {
			World.Item it = at.get(k);
			int n = stackable(it.id) ? o.items.get(k)[2] : it.count;
			out.add(Goods.copy(it, n));
			take(h, it, n);
		}
		return out;
	}

	// ---- pets ----

	static boolean pets(World w, World.Hero h, World.Req r) throws IOException {
		Stable s = stable(h);
		switch (r.command) {
		case NetSender.PET_LIST: {
			World.Msg m = r.reply(0).b(s.pets.size());
			for (Pet p : s.pets) {
				m.b(p.kind);
				p.write(m);
			}
			m.b(s.out);
			return true;
		}
		case NetSender.PET_RELEASE: {
			int k = r.b();
			if (k < 0 || k >= s.pets.size()) {
				r.reply(1);
			} else if (k == s.out) {
				r.reply(2);
			} else {
				s.pets.remove(k);
				s.out = s.out > k ? s.out - 1 : s.out;
				r.reply(0);
			}
			return true;
		}
		case NetSender.PET_IDENTIFY: {
			Pet p = get(s, r.b());
			if (p == null) {
				r.reply(1);
			} else if (p.kind != 0) {
				r.reply(2);
			} else if (countOf(h, IDENTIFY_SCROLL) <= 0) {
				r.reply(3);
			} else {
				takeId(h, IDENTIFY_SCROLL, 1);
				// Identifying shows the egg's bonuses: a fifth of each stat, at least 1.
				p.kind = 1;
				p.strBonus = Math.max(1, p.str / 5);
				p.dexBonus = Math.max(1, p.dex / 5);
				p.intBonus = Math.max(1, p.intel / 5);
				updated(r.reply(0), p);
			}
			return true;
		}
		case NetSender.PET_NAME: {
			int k = r.b();
			String name = r.u().trim();
			Pet p = get(s, k);
			if (p == null) {
				r.reply(1).b(0).u("");
			} else if (name.isEmpty() || name.length() > NAME_MAX) {
				r.reply(2).b(0).u("");
			} else if (k == s.out) {
				r.reply(3).b(0).u("");
			} else {
				p.name = name;
				r.reply(0).b(0).u(name);
			}
			return true;
		}
		case NetSender.PET_FORMULA: {
			int k = r.b();
			Pet p = get(s, k);
			int code = p == null ? 1 : p.level >= 30 ? 2 : p.exp < p.expNext ? 3 : k == s.out ? 4 : 0;
			World.Msg m = r.reply(code).i(h.money);
			if (code == 0) {
				p.exp -= p.expNext;
				p.level++;
				p.expNext = p.level * 100;
				if (p.kind >= 2) {
					p.attack += 3;
					p.magicAttack += 2;
					p.hp += 12;
					p.mp += 6;
				} else {
					p.str++;
					p.dex++;
					p.intel++;
				}
				updated(m, p);
			}
			return true;
		}
		case NetSender.PET_MEDICINE:
		case NetSender.PET_LEARN: {
			Pet p = get(s, r.b());
			int slot = r.b(), id = r.s(), count = r.b();
			World.Item syrup = at(h, slot, id, Math.max(1, count));
			World.Item food = null;
			int code = 0;
			if (r.command == NetSender.PET_LEARN) {
				int fslot = r.b(), fid = r.s(), fcount = r.b();
				food = at(h, fslot, fid, Math.max(1, fcount));
				code = food == null ? 3 : java.util.Arrays.stream(FOODS).anyMatch(f -> f == fid) ? 0 : 5;
			}
			if (p == null || p.kind > 1) {
				code = 1;
			} else if (syrup == null) {
				code = 4;
			} else if (type(id) != 13) {
				code = 5;
			} else if (code == 0 && p.hunger >= 100) {
				code = 2;
			}
			World.Msg m = r.reply(code);
			if (code == 0) {
				take(h, syrup, 1);
				p.hunger = Math.min(100, p.hunger + (food == null ? 30 : 50));
				p.exp += food == null ? 20 : 60;
				if (food != null) {
					take(h, food, 1);
				}
				updated(m, p);
			}
			return true;
		}
		case NetSender.PET_EVOLVE: {
			int k = r.b();
			List<int[]> used = items(r);
			Pet p = get(s, k);
			int code = p == null ? 1 : p.kind > 1 ? 3 : p.kind == 0 ? 9 : p.level < 3 ? 8 : 0;
			if (code == 0) {
				code = used.size() != 3 || !placed(h, used) ? 2
						: used.get(0)[1] != EMERALD || type(used.get(1)[1]) != 14 || type(used.get(2)[1]) != 15 ? 4
						: h.money < EVOLVE_COST ? 5 : 0;
			}
			if (code == 0) {
				consume(h, used);
				h.money -= EVOLVE_COST;
				p.hatch(p.level, p.str * 3 + p.strBonus * 2, p.intel * 3 + p.intBonus * 2, p.dex * 2 + p.dexBonus,
						p.dex + p.dexBonus);
				p.evolutions = 1;
			}
			World.Msg m = r.reply(code).i(h.money);
			if (code == 0) {
				updated(m, p);
			}
			return true;
		}
		case NetSender.PET_BREED: {
			int k1 = r.b(), k2 = r.b();
			List<int[]> used = items(r);
			boolean bonus = r.b() != 0;
			Pet p1 = get(s, k1), p2 = get(s, k2);
			int code = p1 == null || p2 == null || k1 == s.out || k2 == s.out ? 1 : k1 == k2 ? 9
					: p1.kind < 2 || p2.kind < 2 ? 3 : 0;
			if (code == 0) {
				code = used.size() != 2 || !placed(h, used) ? 2
						: used.get(0)[1] != 4631 || type(used.get(1)[1]) != 15 ? 4 : h.money < BREED_COST ? 5 : 0;
			}
			if (code == 0) {
				consume(h, used);
				h.money -= BREED_COST;
				// The first pet takes the better of both and grows; the second is used up.
				p1.level = Math.max(p1.level, p2.level);
				p1.attack = Math.max(p1.attack, p2.attack) + 5;
				p1.magicAttack = Math.max(p1.magicAttack, p2.magicAttack) + 5;
				p1.accuracy = Math.max(p1.accuracy, p2.accuracy) + 2;
				p1.dodge = Math.max(p1.dodge, p2.dodge) + 2;
				p1.hp = Math.max(p1.hp, p2.hp) + 20;
				p1.mp = Math.max(p1.mp, p2.mp) + 10;
				p1.evolutions = Math.max(p1.evolutions, p2.evolutions) + 1;
				s.pets.remove(p2);
				if (s.out > k2) {
					s.out--;
				}
				if (bonus) {
					give(h, BREED_REWARD, 1, null);
				}
			}
			World.Msg m = r.reply(code).i(h.money);
			if (code == 0) {
				updated(m, p1);
			}
			return true;
		}
		case NetSender.PET_SHOP: {
			World.Msg m = r.reply(0).b(SHOP_NAMES.length);
			for (int k = 0; k < SHOP_NAMES.length; k++) {
				m.u(SHOP_NAMES[k]).b(SHOP_COSTS[k]);
			}
			return true;
		}
		case NetSender.PET_BUY: {
			int k = r.b();
			if (s.pets.size() >= MAX_PETS) {
				r.reply(1);
			} else if (k < 0 || k >= SHOP_NAMES.length) {
				r.reply(2);
			} else if (countOf(h, GOLD_STONE) < SHOP_COSTS[k]) {
				r.reply(3);
			} else {
				takeId(h, GOLD_STONE, SHOP_COSTS[k]);
				Pet p = new Pet(0, SHOP_NAMES[k], 1);
				p.str = 4 + k;
				p.dex = 4 + k;
				p.intel = 3 + k;
				s.pets.add(p);
				r.reply(0);
			}
			return true;
		}
		default:
			return false;
		}
	}

	static Pet get(Stable s, int k) {
		return k >= 0 && k < s.pets.size() ? s.pets.get(k) : null;
	}

	/** items = b n, n*(b slot, s id, b count). */
	static List<int[]> items(World.Req r) throws IOException {
		List<int[]> l = new ArrayList<>();
		for (int n = r.b(), k = 0; k < n; k++) {
			l.add(new int[] {r.b(), r.s(), r.b()});
		}
		return l;
	}

	static boolean placed(World.Hero h, List<int[]> used) {
		Set<Integer> slots = new HashSet<>();
		for (int[] e : used) {
			if (!slots.add(e[0]) || at(h, e[0], e[1], 1) == null) {
				return false;
			}
		}
		return true;
	}

	/** One of each (the client sends count 1 for stackable materials, 0 for others), in slot order. */
	static void consume(World.Hero h, List<int[]> used) {
		List<World.Item> its = new ArrayList<>();
		for (int[] e : used) {
			its.add(h.items.get(e[0]));
		}
		for (World.Item it : its) {
			take(h, it, 1);
		}
	}

	/** The pet after an action: b kind, EGG or PET. */
	static void updated(World.Msg m, Pet p) {
		m.b(p.kind);
		p.write(m);
	}
}
