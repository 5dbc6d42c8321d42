package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a second player for the jobs that need one, talking to the stand-in game server over HTTP in
 * the client's own packet format (the table in NetSender). It registers, creates a character and enters the game.
 */
public final class Peer {
	public final String nick;
	public int id;
	/** Every packet the server sent this player: command, then body. */
	public final List<Object[]> received = new ArrayList<>();

	public Peer(String phone, String nick) throws IOException {
		this(phone, nick, 2, 1);
	}

	/** A player whose character has this race and gender (as chosen when creating it). */
	public Peer(String phone, String nick, int race, int gender) throws IOException {
		this.nick = nick;
		send(NetSender.REGISTER, 0, w -> { w.writeUTF(phone); w.writeUTF("123456"); w.writeByte(2); w.writeInt(0); });
		send(NetSender.CREATE_CHAR, 0, w -> { w.writeUTF(phone); w.writeUTF(nick); w.writeShort(race); w.writeShort(gender); });
		DataInputStream list = body(send(NetSender.CHAR_LIST, 0, w -> w.writeUTF(phone)), NetSender.CHAR_LIST);
		list.readByte();
		list.readByte();
		id = list.readInt();
		send(NetSender.SELECT_CHAR, id, w -> w.writeUTF(phone));
	}

	public interface Body {
		void write(DataOutputStream w) throws IOException;
	}

	/** Sends one request to the game server and returns the packets of the reply. */
	public List<Object[]> send(int command, int asId, Body body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		body.write(new DataOutputStream(b));
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		DataOutputStream w = new DataOutputStream(req);
		w.writeShort(command);
		w.writeShort(b.size());
		w.writeInt(asId);
		w.writeInt(0);
		w.write(b.toByteArray());
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + System.getProperty("standin.host", "127.0.0.1") + ":11112/").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(req.toByteArray());
		}
		List<Object[]> packets = new ArrayList<>();
		try (InputStream in = c.getInputStream()) {
			DataInputStream r = new DataInputStream(in);
			short cmd = r.readShort();
			short len = r.readShort();
			r.readInt();
			r.readInt();
			byte[] all = new byte[len];
			r.readFully(all);
			if (cmd == NetSender.BATCH) {
				DataInputStream s = new DataInputStream(new java.io.ByteArrayInputStream(all));
				while (s.available() > 0) {
					short sc = s.readShort();
					byte[] sb = new byte[s.readShort()];
					s.readInt();
					s.readByte();
					s.readFully(sb);
					packets.add(new Object[] {sc, sb});
				}
			} else if (cmd != -1) {
				packets.add(new Object[] {cmd, all});
			}
		}
		received.addAll(packets);
		return packets;
	}

	/** Sends a request as this player. */
	public List<Object[]> send(int command, Body body) throws IOException {
		return send(command, id, body);
	}

	/** Polls once, as the client's command 2 does, so pushes for this player arrive. */
	public List<Object[]> poll() throws IOException {
		return send(NetSender.POLL, id, w -> { });
	}

	/** The body of the first packet with this command, or an error. */
	public static DataInputStream body(List<Object[]> packets, int command) {
		for (Object[] p : packets) {
			if ((Short) p[0] == command) {
				return new DataInputStream(new java.io.ByteArrayInputStream((byte[]) p[1]));
			}
		}
		throw new AssertionError("no packet " + command);
	}
}
