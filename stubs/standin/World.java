package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.NetSender;

/**
 * The stand-in's state: accounts, characters and the small game world, and each player's queued pushes.
 * Command codes and body layouts are the client's own table (the constants and comment in NetSender).
 */
final class World {
	/** The loopback address it listens on and names in its server lists. */
	static final String HOST = System.getProperty("standin.host", "127.0.0.1");
	static final String UNPAID_TEXT = "Оплата не прошла: услуга не оплачена.";
	/** A player who has not polled for this long (ms, setting standin.onlineMillis) is no longer in the game. */
	static long onlineMillis() {
		return Long.getLong("standin.onlineMillis", 20000);
	}

	/** The running world: the tests, in the same JVM, set up their characters through it. */
	static World current;
	final Map<String, Account> accounts = new HashMap<>();

	World() {
		current = this;
	}

	final Map<Integer, Hero> heroes = new LinkedHashMap<>();
	int nextHeroId = 1001;

	void dispatch(short command, int id, byte[] body, int port, List<GameServer.Packet> out) {
		Req r = new Req(this, command, id, body);
		Hero h = heroes.get(id);
		if (h != null) {
			// Decided from the time before this request: SELECT_CHAR may enter a character that has gone.
			goneIfSilent(h);
			h.lastSeen = System.currentTimeMillis();
			if (h.gone && !h.left && command != NetSender.SELECT_CHAR) {
				// It polls again: back in its location for the others.
				h.gone = false;
				Play.entered(this, h, new ArrayList<>());
			}
		}
		for (Hero o : heroes.values()) {
			goneIfSilent(o);
		}
		if (h != null && command == NetSender.POLL) {
			Events.polled(this, h);
		}
		try {
			if (command != NetSender.POLL && !Trades.handle(r) && !Clans.handle(r) && !Social.handle(r) && !Accounts.handle(r) && !Play.handle(r) && !Goods.handle(r) && !Battles.handle(r) && !Events.handle(r)) {
				System.err.println("stand-in: no answer for command " + command);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (Msg m : r.replies) {
			out.add(m.packet());
		}
	}

	/** A character whose program stopped polling without leaving has gone: its location drops it. */
	private void goneIfSilent(Hero o) {
		if (!o.left && !o.gone && !o.online()) {
			o.gone = true;
			Play.left(this, o);
		}
	}

	void deliverPushes(int id, List<GameServer.Packet> out) {
		Hero h = heroes.get(id);
		if (h != null) {
			for (Msg m : h.pushes) {
				out.add(m.packet());
			}
			h.pushes.clear();
		}
	}

	/** Queues a packet for a player; it goes out with that player's next reply or poll. */
	void push(Hero to, Msg m) {
		to.pushes.add(m);
	}

	Hero byNick(String nick) {
		for (Hero h : heroes.values()) {
			if (h.nick.equals(nick)) {
				return h;
			}
		}
		return null;
	}

	/** A registered phone number with its password and characters. */
	static final class Account {
		final String phone;
		final String password;
		final List<Hero> heroes = new ArrayList<>();
		/** Activation messages still needed before the account may log in. */
		int activations;

		Account(String phone, String password) {
			this.phone = phone;
			this.password = password;
		}
	}

	/** One character: what the client shows of it and what the world knows of it. */
	static final class Hero {
		final int id;
		final String nick;
		final int race, gender;
		int level = 1, rank, money = 1000, exp, qmoney;
		int hp = 100, maxHp = 100, mp = 50, maxMp = 50;
		int attack = 10, defense = 5, agility = 5, luck = 5, strength = 5, intellect = 5;
		int skillPoints = 1, reputation;
		int zone = 1, x = 5 * 16 + 8, y = 11 * 16;
		int clanId, clanRank;
		String clanName = "";
		boolean left = true;
		/** Gone without leaving: counted out when it stopped polling, until it enters again or polls again. */
		boolean gone;
		long lastSeen;
		final List<Item> items = new ArrayList<>();
		/** The NPC warehouse and the paid experience service's remaining days (Goods). */
		final List<Item> storage = new ArrayList<>();
		int qdays;
		final Map<Integer, Integer> skills = new LinkedHashMap<>();
		final List<Msg> pushes = new ArrayList<>();
		final Social.Data social = new Social.Data();
		/** Battles: free attribute points, the third attribute, honour from duels, worn items by slot,
		 * the skill bar, the turn battle in progress and the battlefield state. */
		int points = 5, endurance = 5, honor;
		final Item[] worn = new Item[8];
		final int[] bar = new int[4];
		Battles.Fight fight;
		boolean challenged, fieldWon, fieldRewarded;

		Hero(int id, String nick, int race, int gender) {
			this.id = id;
			this.nick = nick;
			this.race = race;
			this.gender = gender;
			Goods.starterBag(this);
			Battles.starter(this);
		}

		boolean online() {
			return !left && !gone && System.currentTimeMillis() - lastSeen < onlineMillis();
		}

		/** STATS of the client's table; the totals carry the thresholds of exp and honour. */
		void writeStats(Msg m, boolean total) {
			m.b(level).b(rank).b(race).b(gender).i(money).i(total ? level * 100 : exp).s(hp).s(maxHp).s(mp).s(maxMp)
					.s(attack).s(defense).s(agility).s(luck).s(strength).s(Battles.attackMin(this)).s(skillPoints)
					.i(reputation).s(points).s(endurance).s(Battles.attackMax(this)).s(Battles.magicMin(this))
					.s(Battles.magicMin(this) + 6).s(10 + luck).s(agility).s(defense + endurance)
					.i(total ? 1000 : honor).b(gender);
		}
	}

	/** An item instance, written in the client's ITEM layout. */
	static final class Item {
		int id, count = 1, price, goldPrice, durability = 100, plusLevel, level;
		int attackMin, attackMax, defense;
		int weaponType;
		boolean locked;
		/** Extra attributes: type, value pairs (a potion's 1 = hp, 3 = mp). */
		int[] attrs = {};

		Item(int id, int count, int price) {
			this.id = id;
			this.count = count;
			this.price = price;
		}

		void write(Msg m) {
			m.s(id).b(count).i(price).i(goldPrice).s(durability).b(plusLevel).b(level).b(0).b(0).b(0)
					.s(0).s(defense).s(attackMin).s(attackMax).s(0).s(0).b(attrs.length / 2);
			for (int k = 0; k + 1 < attrs.length; k += 2) {
				m.b(attrs[k]).s(attrs[k + 1]);
			}
			m.b(weaponType).b(locked ? 1 : 0);
		}
	}

	/** One request: its reader, and the replies it makes. */
	static final class Req {
		final World world;
		final short command;
		final int id;
		final DataInputStream in;
		final List<Msg> replies = new ArrayList<>();

		Req(World world, short command, int id, byte[] body) {
			this.world = world;
			this.command = command;
			this.id = id;
			this.in = new DataInputStream(new ByteArrayInputStream(body));
		}

		Hero hero() {
			return world.heroes.get(id);
		}

		int b() throws IOException { return in.readByte(); }
		int s() throws IOException { return in.readShort(); }
		int i() throws IOException { return in.readInt(); }
		String u() throws IOException { return in.readUTF(); }

		/** A reply with this request's command and a result byte. */
		Msg reply(int result) {
			Msg m = new Msg(command, 0).b(result);
			replies.add(m);
			return m;
		}
	}

	/** A packet body being written, DataOutputStream style. */
	static final class Msg {
		final int command, id;
		private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		private final DataOutputStream d = new DataOutputStream(buf);

		Msg(int command, int id) {
			this.command = command;
			this.id = id;
		}

		Msg b(int v) { buf.write(v); return this; }
		Msg s(int v) { b(v >> 8); return b(v); }
		Msg i(int v) { s(v >> 16); return s(v); }

		Msg u(String v) {
			try {
				d.writeUTF(v);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return this;
		}

		GameServer.Packet packet() {
			return new GameServer.Packet(command, buf.toByteArray(), id);
		}
	}
}
