// Stand-in for the game's servers (directory, login, game and payment status), which can't be had:
// a plain Java SE program that answers the client's requests on loopback from small in-memory state.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class GameServer implements HttpHandler {
	/** Directory port named by the client; the login and game servers follow it. */
	public static final int DIRECTORY_PORT = 11110, LOGIN_PORT = 11111, GAME_PORT = 11112;
	private static List<HttpServer> servers;
	/** Kept over a stop and restart, as a real server keeps its accounts and characters. */
	private static GameServer handler;
	final World world = new World();

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stand-in game server on " + World.HOST + ":" + DIRECTORY_PORT + "-" + GAME_PORT);
	}

	public static synchronized void start() throws IOException {
		if (servers != null) {
			return;
		}
		servers = new ArrayList<>();
		handler = handler != null ? handler : new GameServer();
		for (int port : new int[] {DIRECTORY_PORT, LOGIN_PORT, GAME_PORT}) {
			HttpServer s = HttpServer.create(new InetSocketAddress(World.HOST, port), 16);
			s.createContext("/", handler);
			s.start();
			servers.add(s);
		}
	}

	public static synchronized void stop() {
		if (servers != null) {
			for (HttpServer s : servers) {
				s.stop(0);
			}
			servers = null;
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		byte[] reply;
		try (InputStream body = ex.getRequestBody()) {
			DataInputStream in = new DataInputStream(body);
			if (ex.getRequestURI().getPath().startsWith("/status")) {
				// The payment status query: plain UTF-8 text. Nothing here can be paid.
				body.readAllBytes();
				reply = World.UNPAID_TEXT.getBytes("UTF-8");
			} else {
				reply = answer(in, ex.getLocalAddress().getPort());
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, reply.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply);
		}
	}

	/** Reads one request (the length comes from the 12-byte header) and builds the reply. */
	byte[] answer(DataInputStream in, int port) throws IOException {
		short command = in.readShort();
		short length = in.readShort();
		int id = in.readInt();
		in.readInt(); // byte 8 unused, sequence, packet count, flag
		byte[] body = new byte[length];
		in.readFully(body);
		List<Packet> out = new ArrayList<>();
		synchronized (world) {
			if (command == 161) {
				DataInputStream sub = new DataInputStream(new java.io.ByteArrayInputStream(body));
				while (sub.available() >= 9) {
					short c = sub.readShort();
					short len = sub.readShort();
					int pid = sub.readInt();
					sub.readByte();
					byte[] b = new byte[len];
					sub.readFully(b);
					world.dispatch(c, pid, b, port, out);
				}
			} else {
				world.dispatch(command, id, body, port, out);
			}
			world.deliverPushes(id, out);
		}
		return encode(out, id);
	}

	/** No packet: command -1; one: sent as is; more: a command-161 batch of 9-byte sub-headers. */
	static byte[] encode(List<Packet> packets, int id) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		if (packets.size() == 1) {
			Packet p = packets.get(0);
			header(out, p.command, p.body.length, p.id != 0 ? p.id : id, 0);
			out.write(p.body);
		} else {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(all);
			for (Packet p : packets) {
				d.writeShort(p.command);
				d.writeShort(p.body.length);
				d.writeInt(p.id != 0 ? p.id : id);
				d.writeByte(0);
				d.write(p.body);
			}
			header(out, packets.isEmpty() ? -1 : 161, all.size(), id, packets.size());
			out.write(all.toByteArray());
		}
		return buf.toByteArray();
	}

	private static void header(DataOutputStream out, int command, int length, int id, int count) throws IOException {
		out.writeShort(command);
		out.writeShort(length);
		out.writeInt(id);
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(count);
		out.writeByte(0);
	}

	/** One reply packet: its command and its body. */
	static final class Packet {
		final short command;
		final byte[] body;
		/** The id in the packet header: the requester's when 0. */
		final int id;

		Packet(int command, byte[] body, int id) {
			this.command = (short) command;
			this.body = body;
			this.id = id;
		}
	}
}
