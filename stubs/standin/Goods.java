package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.NetSender;

/**
 * Items and shops: the backpack actions (use, drop, enhance, chests, gifts), the NPC warehouse, smith
 * (repair, refine, synthesis, upgrade), the NPC shop and buying back, the premium (Q-days) shop and the paid
 * experience service. Item templates are the client's own table (/items.txt, as ItemCatalog reads it).
 */
final class Goods {
	private Goods() {
	}

	static final int BAG = 40, STORAGE = 40;
	/** The share of the list price an NPC pays for an item in full repair (percent). */
	static final int SELL_RATE = 50;
	/** Money and Q-days a new character has, the fee of the experience service and of opening a chest without its key. */
	static final int START_MONEY = 30000, START_QMONEY = 50, SERVICE_FEE = 100, CHEST_FEE = 20;
	/** Gems a synthesis turns into one greater gem, and its fee per greater gem. */
	static final int GEMS_PER_SYNTHESIS = 3, SYNTHESIS_FEE = 100;
	static final int GEM = 4649, BIG_GEM = 4650;
	/** Upgrade fee by the item's level; an item at the last level cannot be upgraded. */
	static final int[] UPGRADE_COST = {300, 600, 1200};
	/** Chest id, its key, what it holds (id, count). */
	static final int[][] CHESTS = {{4681, 4617, 1103, 2}, {4682, 4644, 4613, 1}};
	/** NPC shop: item id, count per lot. */
	static final int[][] SHOP = {{1101, 1}, {1102, 1}, {1004, 1}, {1003, 1}};
	/** Premium shop by category (CategoryMenu's 1..7): item id, Q-days price (the wedding ring, the divorce book). */
	static final int[][][] QSHOP = {
		{{1101, 5}, {1103, 15}, {1401, 30}, {4612, 120}},
		{{4613, 40}}, {{1301, 20}}, {{1102, 5}, {1101, 5}}, {{4614, 60}}, {{GEM, 25}},
		{{4681, 45}, {Events.RING, 20}, {Events.BOOK, 10}},
	};

	/** A template of /items.txt plus the stand-in's prices and stats for it. */
	static final class Kind {
		int id, type, maxDurability, price, attack, defense, weaponType;
		int[] attrs = {};
		String name;

		boolean equipment() {
			return type >= 0 && type <= 9 || type == 16 || type == 19;
		}
	}

	static final Map<Integer, Kind> KINDS = load();

	private static Map<Integer, Kind> load() {
		Map<Integer, Kind> m = new HashMap<>();
		try (InputStream in = Goods.class.getResourceAsStream("/items.txt")) {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = r.readLine()) != null;) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split(";");
				Kind k = new Kind();
				k.id = Integer.parseInt(f[0].trim());
				k.type = Integer.parseInt(f[1].trim());
				k.maxDurability = Integer.parseInt(f[9].trim());
				k.name = f[10].trim();
				k.price = 50;
				m.put(k.id, k);
			}
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("items.txt", e);
		}
		stats(m, 1001, 500, 10, 0, 1);
		stats(m, 1002, 300, 0, 6, 3);
		stats(m, 1003, 50000, 0, 4, 3);
		stats(m, 1004, 350, 0, 3, 3);
		stats(m, 1101, 20, 0, 0, 0).attrs = new int[] {1, 30};
		stats(m, 1102, 25, 0, 0, 0).attrs = new int[] {3, 20};
		stats(m, 1201, 0, 0, 0, 0);
		stats(m, 4612, 200, 0, 0, 0);
		stats(m, GEM, 100, 0, 0, 0);
		return m;
	}

	private static Kind stats(Map<Integer, Kind> m, int id, int price, int attack, int defense, int weaponType) {
		Kind k = m.get(id);
		k.price = price;
		k.attack = attack;
		k.defense = defense;
		k.weaponType = weaponType;
		return k;
	}

	/** The template of an item id; an id the table lacks counts as a plain stackable thing without price. */
	static Kind kind(int id) {
		Kind k = KINDS.get(id);
		if (k == null) {
			k = new Kind();
			k.id = id;
			k.type = 21;
			k.name = "";
		}
		return k;
	}

	static boolean stackable(int id) {
		return !kind(id).equipment();
	}

	/** A new item of this id, with the template's price, stats and full durability. */
	static World.Item make(int id, int count) {
		Kind k = kind(id);
		World.Item it = new World.Item(id, count, k.price);
		it.durability = k.maxDurability;
		it.attackMin = k.attack > 0 ? k.attack - 2 : 0;
		it.attackMax = k.attack > 0 ? k.attack + 2 : 0;
		it.defense = k.defense;
		it.weaponType = k.weaponType;
		it.attrs = k.attrs.clone();
		it.locked = k.type == 12;
		return it;
	}

	/**
	 * What every new character starts with: a few things to work with, what the pet, clan, chat, wedding and war jobs
	 * use up (so that each can be done, and once they are used up, refused), money and a little premium money.
	 */
	static void starterBag(World.Hero h) {
		World.Item sword = make(1001, 1);
		sword.durability = 60;
		h.items.add(sword);
		h.items.add(make(1002, 1));
		h.items.add(make(1101, 5));
		h.items.add(make(1102, 3));
		h.items.add(make(1201, 1));
		h.items.add(make(4681, 1));
		h.items.add(make(4617, 1));
		h.items.add(make(4682, 1));
		h.items.add(make(4612, 2));
		h.items.add(make(GEM, 4));
		h.items.add(make(1501, 2));
		int[][] more = {{Social.HORN, 1}, {Clans.SCROLLS[1], 8}, {Clans.SCROLLS[2], 3}, {Clans.SCROLLS[0], 5},
				{Trades.IDENTIFY_SCROLL, 1}, {1301, 3}, {4632, 2}, {Trades.GOLD_STONE, 5}, {Trades.EMERALD, 1},
				{4631, 2}, {4640, 2}, {Events.TOKEN, 2}, {Events.FLAG, 3}};
		for (int[] k : more) {
			h.items.add(make(k[0], k[1]));
		}
		h.money = START_MONEY;
		h.qmoney = START_QMONEY;
	}

	/** Adds to a stack of the same id or takes a new slot, as PlayerData.addItem does; false when the bag is full. */
	static boolean add(List<World.Item> bag, World.Item it, int max) {
		if (stackable(it.id)) {
			for (World.Item o : bag) {
				if (o.id == it.id) {
					o.count += it.count;
					return true;
				}
			}
		}
		if (bag.size() >= max) {
			return false;
		}
		bag.add(it);
		return true;
	}

	static boolean fits(List<World.Item> bag, int id, int max) {
		if (stackable(id)) {
			for (World.Item o : bag) {
				if (o.id == id) {
					return true;
				}
			}
		}
		return bag.size() < max;
	}

	/** The item in this bag slot when it is the one named (id, at least count of it), else null. */
	static World.Item at(World.Hero h, int slot, int id, int count) {
		return at(h.items, slot, id, count);
	}

	/** The same for a slot of any list of items (the bag, the warehouse). */
	static World.Item at(List<World.Item> bag, int slot, int id, int count) {
		if (slot < 0 || slot >= bag.size()) {
			return null;
		}
		World.Item it = bag.get(slot);
		return it.id == id && (stackable(id) ? it.count : 1) >= Math.max(1, count) ? it : null;
	}

	/** Takes n off a slot's stack (a whole non-stackable item), dropping the slot when it empties. */
	static void take(World.Hero h, World.Item it, int n) {
		take(h.items, it, n);
	}

	static void take(List<World.Item> bag, World.Item it, int n) {
		if (stackable(it.id) && it.count > n) {
			it.count -= n;
		} else {
			bag.remove(it);
		}
	}

	static World.Item first(World.Hero h, int id) {
		for (World.Item it : h.items) {
			if (it.id == id) {
				return it;
			}
		}
		return null;
	}

	static World.Item copy(World.Item o, int count) {
		World.Item it = new World.Item(o.id, count, o.price);
		it.goldPrice = o.goldPrice;
		it.durability = o.durability;
		it.plusLevel = o.plusLevel;
		it.level = o.level;
		it.attackMin = o.attackMin;
		it.attackMax = o.attackMax;
		it.defense = o.defense;
		it.weaponType = o.weaponType;
		it.locked = o.locked;
		it.attrs = o.attrs.clone();
		return it;
	}

	static final World.Item NONE = new World.Item(0, 0, 0);

	/** What a repair of this item costs, as the client's WindowUi.getItemPrice computes it. */
	static int repairCost(World.Item it) {
		int max = kind(it.id).maxDurability;
		return it.price * (max - it.durability) * 30 / (max * 100);
	}

	static boolean handle(World.Req r) throws IOException {
		World.Hero h = r.hero();
		if (h == null) {
			return false;
		}
		switch (r.command) {
		case NetSender.USE: {
			int slot = r.b(), mode = r.b(), id = r.s(), count = r.b();
			World.Item it = at(h, slot, id, count);
			if (it == null) {
				r.reply(3);
			} else if (mode == 1) {
				// Used at once on the client (potions), or dropped.
				take(h, it, stackable(id) ? count : 1);
				r.reply(0);
			} else if (kind(id).type == 17) {
				take(h, it, 1);
				r.reply(0);
				Play.move(r.world, h, 1, 5 * 16 + 8, 11 * 16, queue(r, new World.Msg(NetSender.NEW_MAP, h.id).b(0)));
			} else {
				r.reply(6);
			}
			return true;
		}
		case NetSender.ENHANCE: {
			int slot = r.b(), stoneSlot = r.b();
			World.Item it = slot >= 0 && slot < h.items.size() ? h.items.get(slot) : null;
			World.Item stone = stoneSlot >= 0 && stoneSlot < h.items.size() ? h.items.get(stoneSlot) : null;
			if (it == null || stone == null || !kind(it.id).equipment() || it.locked
					|| stone.id != 4611 + it.weaponType) {
				reply(r, 2, NONE);
			} else if (it.plusLevel >= 5) {
				reply(r, 3, NONE);
			} else {
				take(h, stone, 1);
				it.plusLevel++;
				if (it.attackMax > 0) {
					it.attackMin += 2;
					it.attackMax += 2;
				} else {
					it.defense += 1;
				}
				reply(r, 0, it);
			}
			return true;
		}
		case NetSender.CHEST: {
			int slot = r.b(), id = r.s();
			r.b();
			int mode = r.b(), keySlot = r.b(), keyId = r.s();
			r.b();
			World.Item box = at(h, slot, id, 1);
			int[] chest = null;
			for (int[] c : CHESTS) {
				if (c[0] == id) {
					chest = c;
				}
			}
			World.Item key = mode == 0 ? at(h, keySlot, keyId, 1) : null;
			int cost = mode == 1 ? CHEST_FEE : 0;
			if (box == null || chest == null) {
				reply(r, 1, NONE).i(0);
			} else if (mode == 0 && (key == null || keyId != chest[1])) {
				reply(r, 5, NONE).i(0);
			} else if (h.qmoney < cost) {
				reply(r, 6, NONE).i(cost);
			} else {
				take(h, box, 1);
				if (key != null) {
					take(h, key, 1);
				}
				World.Item drop = make(chest[2], chest[3]);
				if (!fits(h.items, drop.id, BAG)) {
					h.items.add(slot, box);
					reply(r, 4, NONE).i(0);
				} else {
					h.qmoney -= cost;
					add(h.items, copy(drop, drop.count), BAG);
					reply(r, 0, drop).i(cost);
				}
			}
			return true;
		}
		case NetSender.GIVE: {
			int slot = r.b(), id = r.s(), count = r.b(), target = r.i();
			World.Hero to = r.world.heroes.get(target);
			World.Item it = at(h, slot, id, count);
			if (to == null || !to.online() || to.zone != h.zone) {
				r.reply(1);
			} else if (it == null) {
				r.reply(2);
			} else if (it.locked || !fits(to.items, id, BAG)) {
				r.reply(3);
			} else {
				take(h, it, 1);
				add(to.items, copy(it, 1), BAG);
				r.reply(0);
			}
			return true;
		}
		case NetSender.STORAGE: {
			// op 1 stores a bag slot, 2 throws it away, 3 takes a warehouse slot back into the bag, 0 only asks.
			// Every answer carries what the warehouse holds afterwards.
			r.i();
			int op = r.b(), slot = r.b(), id = r.s(), count = r.b();
			World.Item it = op == 3 ? at(h.storage, slot, id, count) : at(h, slot, id, count);
			int n = stackable(id) ? count : 1;
			World.Msg m;
			if (op == 0) {
				m = r.reply(0);
			} else if (it == null) {
				m = r.reply(2);
			} else if (op == 1 && !fits(h.storage, id, STORAGE) || op == 3 && !fits(h.items, id, BAG)) {
				m = r.reply(1);
			} else if (op == 3) {
				take(h.storage, it, n);
				add(h.items, copy(it, n), BAG);
				m = r.reply(0);
			} else {
				take(h, it, n);
				if (op == 1) {
					add(h.storage, copy(it, n), STORAGE);
				}
				m = r.reply(0);
			}
			m.b(h.storage.size());
			for (World.Item stored : h.storage) {
				stored.write(m);
			}
			return true;
		}
		case NetSender.REPAIR: {
			r.i();
			int mode = r.b();
			r.b();
			int slot = r.b();
			List<World.Item> worn = new java.util.ArrayList<>();
			for (int k = 0; k < h.items.size(); k++) {
				World.Item it = h.items.get(k);
				Kind kd = kind(it.id);
				if ((mode == 1 || k == slot) && kd.maxDurability > 0 && it.durability < kd.maxDurability) {
					worn.add(it);
				}
			}
			int cost = 0;
			for (World.Item it : worn) {
				cost += repairCost(it);
			}
			if (worn.isEmpty()) {
				r.reply(2);
			} else if (h.money < cost) {
				r.reply(1);
			} else {
				h.money -= cost;
				for (World.Item it : worn) {
					it.durability = kind(it.id).maxDurability;
				}
				r.reply(0);
			}
			return true;
		}
		case NetSender.SELL: {
			r.i();
			int slot = r.b(), id = r.s(), count = r.b();
			World.Item it = at(h, slot, id, count);
			if (it == null || kind(id).type == 12 || it.price <= 0) {
				r.reply(1);
			} else {
				int n = stackable(id) ? count : 1;
				int max = kind(id).maxDurability;
				int each = max == 0 ? it.price * SELL_RATE / 100 : it.price * SELL_RATE * it.durability / (100 * max);
				take(h, it, n);
				h.money += each * n;
				r.reply(0);
			}
			return true;
		}
		case NetSender.SHOP_LIST: {
			r.i();
			World.Msg m = r.reply(0).b(SHOP.length);
			for (int[] lot : SHOP) {
				make(lot[0], lot[1]).write(m);
			}
			return true;
		}
		case NetSender.SHOP_BUY: {
			r.i();
			r.b();
			int id = r.s(), count = r.b();
			Integer price = null;
			for (int[] lot : SHOP) {
				if (lot[0] == id) {
					price = kind(id).price;
				}
			}
			int n = stackable(id) ? count : 1;
			if (price == null || n <= 0) {
				r.reply(3);
			} else if (h.money < price * n) {
				r.reply(1);
			} else if (!fits(h.items, id, BAG)) {
				r.reply(2);
			} else {
				h.money -= price * n;
				add(h.items, make(id, n), BAG);
				r.reply(0);
			}
			return true;
		}
		case NetSender.QSHOP_LIST: {
			int category = r.b();
			if (category < 1 || category > QSHOP.length) {
				r.reply(1).i(h.qmoney).b(0);
				return true;
			}
			int[][] lots = QSHOP[category - 1];
			World.Msg m = r.reply(0).i(h.qmoney).b(lots.length);
			for (int[] lot : lots) {
				World.Item it = make(lot[0], 1);
				it.price = lot[1];
				it.write(m);
			}
			return true;
		}
		case NetSender.QSHOP_BUY: {
			int category = r.b(), id = r.s(), count = r.b();
			int price = -1;
			if (category >= 1 && category <= QSHOP.length) {
				for (int[] lot : QSHOP[category - 1]) {
					if (lot[0] == id) {
						price = lot[1];
					}
				}
			}
			int n = stackable(id) ? count : 1;
			if (price < 0 || n <= 0) {
				r.reply(3).i(h.qmoney);
			} else if (h.qmoney < price * n) {
				r.reply(1).i(h.qmoney);
			} else if (!fits(h.items, id, BAG)) {
				r.reply(2).i(h.qmoney);
			} else {
				h.qmoney -= price * n;
				add(h.items, make(id, n), BAG);
				r.reply(0).i(h.qmoney);
			}
			return true;
		}
		case NetSender.COMBINE: {
			r.i();
			int slot = r.b(), id = r.s();
			r.b();
			int gemSlot = r.b(), gemId = r.s(), gems = r.b();
			World.Item it = at(h, slot, id, 1), gem = at(h, gemSlot, gemId, gems);
			if (it == null || !kind(id).equipment()) {
				reply(r, 2, NONE);
			} else if (gem == null || gems != 1 || gemId < GEM || gemId > 4662) {
				reply(r, 3, NONE);
			} else if (it.level >= 3) {
				reply(r, 5, NONE);
			} else {
				take(h, gem, 1);
				it.level++;
				int[] a = java.util.Arrays.copyOf(it.attrs, it.attrs.length + 2);
				a[a.length - 2] = 5;
				a[a.length - 1] = 3 * (gemId - GEM + 1);
				it.attrs = a;
				reply(r, 0, it);
			}
			return true;
		}
		case NetSender.SYNTHESIS: {
			r.i();
			int n = r.b();
			int slot = -1, id = 0, count = 0;
			for (int k = 0; k < n; k++) {
				int s = r.b(), i = r.s(), c = r.b();
				if (s >= 0 && slot < 0) {
					slot = s;
					id = i;
					count = c;
				}
			}
			World.Item gems = at(h, slot, id, count);
			int made = count / GEMS_PER_SYNTHESIS, cost = made * SYNTHESIS_FEE;
			if (gems == null || id != GEM || made == 0 || count % GEMS_PER_SYNTHESIS != 0) {
				reply(r, 6, NONE).i(0).i(h.money);
			} else if (h.money < cost) {
				reply(r, 5, NONE).i(cost).i(h.money);
			} else if (!fits(h.items, BIG_GEM, BAG)) {
				reply(r, 4, NONE).i(0).i(h.money);
			} else {
				take(h, gems, count);
				h.money -= cost;
				World.Item big = make(BIG_GEM, made);
				add(h.items, copy(big, made), BAG);
				reply(r, 0, big).i(cost).i(h.money);
			}
			return true;
		}
		case NetSender.UPGRADE_INFO: {
			r.i();
			World.Msg m = r.reply(0).b(UPGRADE_COST.length);
			for (int k = 0; k < UPGRADE_COST.length; k++) {
				m.b(k + 1).i(UPGRADE_COST[k]);
			}
			return true;
		}
		case NetSender.UPGRADE: {
			r.i();
			int slot = r.b(), id = r.s();
			r.b();
			World.Item it = at(h, slot, id, 1);
			if (it == null) {
				r.reply(2).i(h.money);
				NONE.write(r.replies.get(r.replies.size() - 1));
			} else if (!kind(id).equipment() || it.level >= UPGRADE_COST.length) {
				r.reply(4).i(h.money);
				NONE.write(r.replies.get(r.replies.size() - 1));
			} else if (h.money < UPGRADE_COST[it.level]) {
				r.reply(3).i(h.money);
				NONE.write(r.replies.get(r.replies.size() - 1));
			} else {
				h.money -= UPGRADE_COST[it.level];
				it.level++;
				if (it.attackMax > 0) {
					it.attackMin += 3;
					it.attackMax += 3;
				} else {
					it.defense += 2;
				}
				it.write(r.reply(0).i(h.money));
			}
			return true;
		}
		case NetSender.QDAYS_PENDING:
			r.reply(0).b(h.qdays > 0 ? 1 : 0).i(h.qdays);
			return true;
		case NetSender.QDAYS_CLAIM:
			// Joining the experience service costs Q-days; the stand-in never takes a payment for them.
			if (h.qdays > 0) {
				r.reply(2).i(0).i(h.qdays);
			} else if (h.qmoney < SERVICE_FEE) {
				r.reply(1).i(SERVICE_FEE).i(0);
			} else {
				h.qmoney -= SERVICE_FEE;
				h.qdays = 7;
				r.reply(0).i(SERVICE_FEE).i(h.qdays);
			}
			return true;
		case NetSender.QDAYS_GRANT:
			if (h.qdays <= 0) {
				r.reply(2).i(0).i(0).i(0);
			} else {
				int base = 100 * h.level, bonus = 10 * h.qdays;
				h.money += base + bonus;
				h.qdays--;
				r.reply(0).i(base).i(bonus).i(h.qdays);
			}
			return true;
		default:
			return false;
		}
	}

	private static World.Msg reply(World.Req r, int result, World.Item it) {
		World.Msg m = r.reply(result);
		it.write(m);
		return m;
	}

	private static World.Msg queue(World.Req r, World.Msg m) {
		r.world.push(r.hero(), m);
		return m;
	}
}
