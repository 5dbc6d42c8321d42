package standin;

import java.io.IOException;

import unnamed.NetSender;

/** The directory, login and character requests. */
final class Accounts {
	private Accounts() {
	}

	static boolean handle(World.Req r) throws IOException {
		World w = r.world;
		switch (r.command) {
		case NetSender.VERSION: {
			// A client older than the one published (r 2) is sent to the update site.
			if (!r.u().equals(System.getProperty("standin.clientVersion", NetSender.CLIENT_VERSION))) {
				r.reply(2).u("").b(0);
				return true;
			}
			int online = 0;
			for (World.Hero h : w.heroes.values()) {
				online += h.online() ? 1 : 0;
			}
			// Two areas: a normal one, and one under maintenance where a guest may try the game.
			r.reply(0).u("Добро пожаловать на тестовый сервер! Игроков в игре: " + online).b(2)
					.u("Север").s(1).u(World.HOST).s(GameServer.LOGIN_PORT).b(0)
					.u("Пробный").s(1).u(World.HOST).s(GameServer.LOGIN_PORT).b(1);
			return true;
		}
		case NetSender.LOGIN: {
			String phone = r.u(), password = r.u();
			World.Account a = w.accounts.get(phone);
			if (a == null) {
				r.reply(1).u("Номер не зарегистрирован").b(0);
			} else if (!a.password.equals(password)) {
				r.reply(4).u("").b(0);
			} else if (a.activations > 0) {
				// Codes above 15: activation messages still needed. No SMS reaches the stand-in (unpaid).
				r.reply(15 + a.activations).u("").b(0);
			} else {
				r.reply(0).u("").b(1).i(1).u("Сервер 1").u(World.HOST).i(GameServer.GAME_PORT);
			}
			return true;
		}
		case NetSender.REGISTER: {
			String phone = r.u(), password = r.u();
			r.b();
			int channel = r.i();
			if (w.accounts.containsKey(phone)) {
				r.reply(5);
			} else {
				World.Account a = new World.Account(phone, password);
				// An operator channel (gs.ini) bills the account: one activation SMS before the first login.
				a.activations = channel != 0 ? 1 : 0;
				w.accounts.put(phone, a);
				r.reply(0);
			}
			return true;
		}
		case NetSender.CHAR_LIST: {
			World.Account a = w.accounts.get(r.u());
			if (a == null) {
				r.reply(7).b(0);
				return true;
			}
			World.Msg m = r.reply(0).b(a.heroes.size());
			for (World.Hero h : a.heroes) {
				m.i(h.id).s(h.race).s(h.gender).s(h.level).u(h.nick);
			}
			return true;
		}
		case NetSender.CREATE_CHAR: {
			World.Account a = w.accounts.get(r.u());
			String nick = r.u();
			int race = r.s(), gender = r.s();
			if (a == null) {
				r.reply(7);
			} else if (w.byNick(nick) != null) {
				r.reply(1);
			} else {
				World.Hero h = new World.Hero(w.nextHeroId++, nick, race, gender);
				w.heroes.put(h.id, h);
				a.heroes.add(h);
				r.reply(0);
			}
			return true;
		}
		case NetSender.SELECT_CHAR: {
			String phone = r.u();
			World.Hero h;
			if (r.id == 0) {
				// A guest on the trial area gets a fresh character of its own.
				int id = w.nextHeroId++;
				h = new World.Hero(id, "Гость" + id, 1, 0);
				w.heroes.put(id, h);
			} else {
				h = w.heroes.get(r.id);
				World.Account a = w.accounts.get(phone);
				if (h == null || a == null || !a.heroes.contains(h)) {
					r.reply(7);
					return true;
				}
				if (h.online()) {
					r.reply(5);
					return true;
				}
			}
			h.left = false;
			h.gone = false;
			h.lastSeen = System.currentTimeMillis();
			r.replies.add(new World.Msg(NetSender.SELECT_CHAR, h.id).b(0));
			r.replies.add(enter(h));
			Play.entered(w, h, r.replies);
			return true;
		}
		case NetSender.LEAVE: {
			World.Hero h = r.hero();
			if (h != null) {
				Play.left(w, h);
				h.left = true;
			}
			return true;
		}
		default:
			return false;
		}
	}

	/** The ENTER push: everything the client keeps of its own character. */
	static World.Msg enter(World.Hero h) {
		// flags: bit 2 (the pets) is open to every character; the chat channel switches share the byte.
		World.Msg m = new World.Msg(NetSender.ENTER, h.id).b(0).u(h.nick).b(h.social.chatFlags | 3);
		h.writeStats(m, false);
		h.writeStats(m, true);
		m.b(h.items.size());
		for (World.Item it : h.items) {
			it.write(m);
		}
		m.b(h.skills.size());
		for (java.util.Map.Entry<Integer, Integer> e : h.skills.entrySet()) {
			m.s(e.getKey()).b(e.getValue());
		}
		return m.i(h.x).i(h.y).s(h.zone).i(h.clanId).u(h.clanName).b(h.clanRank)
				.s(h.bar[0]).s(h.bar[1]).s(h.bar[2]).s(h.bar[3]);
	}
}
