package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The static utility class: the UI font, image loading, the tick counter, random numbers, text
 * wrapping and drawing helpers, map-cell decoding, text entry, the saved login and settings
 * (record store) and the billing SMS.
 */
public final class Fonts {
	/** Global tick counter: loadAll() adds one per GameLoop pass; screens reset it to 0. */
	public static int frameCount;
	public static Random random;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/** Phone number used for top-ups. */
	public static String phoneNumber = "";
	/** Address of the game server in use. */
	public static String serverIp = "";
	/** Account URL without "http://". */
	public static String accountHost;
	/** URL of command-9 requests and of the status query: settings, on the stand-in game server of this machine. */
	public static String altServerUrl = setting("altServerUrl", "http://127.0.0.1:11112");
	public static String statusUrl = setting("statusUrl", "http://127.0.0.1:11112/status");

	private static final String STORE_NAME = "gs";
	/** No number is given in the code; the send can only fail here, and a failed send is unpaid. */
	private static final String SMS_ADDRESS = "sms://10000";
	private static boolean storeRead;
	private static String savedAccount;
	private static String savedPhone;
	private static String savedPassword;
	private static String savedServer;
	private static int savedCharId;
	private static int lastKey = -1;
	private static int lastKeyTick;
	private static int tapIndex;
	private static final String[] KEY_LETTERS = {"0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

	private static String setting(String key, String fallback) {
		try {
			String value = System.getProperty(key);
			return value != null ? value : fallback;
		} catch (Exception e) {
			return fallback;
		}
	}

	/** First call of every GameLoop pass. */
	public static void loadAll() {
		++frameCount;
	}

	/** "/" + name + ".png"; null when it cannot be loaded. */
	public static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Throwable e) {
			return null;
		}
	}

	public static Image loadImage(int id) {
		return loadImage(String.valueOf(id));
	}

	/** The sheet image that goes with a SpriteAnimation of the same name. */
	public static Image loadSpriteImage(String name) {
		return loadImage("sprite/" + name);
	}

	/** One floating-number popup: [0],[1] icon indexes (0 = none), [2] value, [3] mode. */
	public static short[] loadEffect(int type, int value, int sign, boolean flag) {
		return new short[] {0, 0, (short) value, (short) sign};
	}

	/** Uniform 0..n-1. */
	public static int randomInt(int n) {
		return random.nextInt(n);
	}

	/** Wraps value + delta into 0..size-1; the map scroll buffer is circular. */
	public static int clamp(int value, int delta, int size) {
		return ((value + delta) % size + size) % size;
	}

	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/** Little-endian 2-byte value, as the map files store it. */
	public static short readShort(DataInputStream in) throws IOException {
		int low = in.readUnsignedByte();
		return (short) (in.readUnsignedByte() << 8 | low);
	}

	public static String readString(DataInputStream in) throws IOException {
		return in.readUTF();
	}

	/** Lines no wider than width; "/m" and "\n" force a break. Never null. */
	public static String[] wrapText(String text, Font f, int width) {
		Vector lines = new Vector();
		if (text != null) {
			StringBuffer line = new StringBuffer();
			int lastSpace = -1;
			for (int i = 0; i < text.length(); ++i) {
				char c = text.charAt(i);
				if (c == '\n' || c == '/' && text.startsWith("/m", i)) {
					lines.addElement(line.toString());
					line.setLength(0);
					lastSpace = -1;
					if (c == '/') {
						++i;
					}
					continue;
				}
				line.append(c);
				if (c == ' ') {
					lastSpace = line.length();
				}
				if (line.length() > 1 && f.stringWidth(line.toString()) > width) {
					int cut = lastSpace > 0 && lastSpace < line.length() ? lastSpace : line.length() - 1;
					lines.addElement(line.toString().substring(0, cut));
					String rest = line.toString().substring(cut);
					line.setLength(0);
					line.append(rest);
					lastSpace = -1;
				}
			}
			if (line.length() > 0) {
				lines.addElement(line.toString());
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static int textWidth(String s, Font f) {
		return f.stringWidth(s);
	}

	public static Font getFont() {
		return font;
	}

	public static void loadFonts() {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/** Item notes come from DataFiles on demand; the skill ids are skill/1.dat up to the first missing file. */
	public static void loadTables() {
		int n = 0;
		while (Fonts.class.getResourceAsStream("/skill/" + (n + 1) + ".dat") != null) {
			n++;
		}
		ScreenSize.maxSkills = n;
	}

	/** TOP|LEFT draw with a manipulation code: 8192 flip horizontal, 16384 flip vertical, 180 rotate. */
	public static void drawImage(Graphics g, Image img, int x, int y, int manip) {
		if (img == null) {
			return;
		}
		int transform = Sprite.TRANS_NONE;
		if (manip == 8192) {
			transform = Sprite.TRANS_MIRROR;
		} else if (manip == 16384) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		} else if (manip == 180) {
			transform = Sprite.TRANS_ROT180;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Centred on the screen. */
	public static void drawImage(Graphics g, Image img) {
		if (img != null) {
			g.drawImage(img, ScreenSize.width / 2, ScreenSize.height / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/** Draws the w×h cell at (srcX, srcY) of img with its top-left at (x, y); the caller's clip is kept. */
	public static void drawFrame(Graphics g, Image img, int srcX, int srcY, int x, int y, int w, int h, boolean mirror) {
		if (img == null || w <= 0 || h <= 0) {
			return;
		}
		if (mirror && srcX >= 0 && srcY >= 0 && srcX + w <= img.getWidth() && srcY + h <= img.getHeight()) {
			g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** Bitmap digits: the glyph of digit d is the cw×ch cell at (srcX + d*cw, srcY). */
	public static void drawText(Graphics g, String s, int x, int y, int len, Image glyphs, int srcX, int srcY, int cw, int ch, boolean flag) {
		int count = Math.min(len, s.length());
		for (int i = 0; i < count; ++i) {
			int digit = s.charAt(i) - '0';
			if (digit >= 0 && digit <= 9) {
				drawFrame(g, glyphs, srcX + digit * cw, srcY, x + i * cw, y, cw, ch, false);
			}
		}
	}

	/** A caption scrolling left inside the caller's clip; delay offsets captions sharing one period. */
	public static void drawMarquee(Graphics g, String text, int x, int y, int p5, int period, int delay, int speed, int color) {
		g.setColor(color);
		g.drawString(text, x - (frameCount + delay) % period * speed, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Text caret after text. */
	public static void drawCursor(Graphics g, String text, int x, int y, int color) {
		g.setColor(color);
		int cx = x + g.getFont().stringWidth(text);
		g.drawLine(cx, y, cx, y + 10);
	}

	public static void drawColoredString(Graphics g, String s, int x, int y, int color) {
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Translucent fill: alpha 0..255 over what is drawn. */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int color, int alpha) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] row = new int[w];
		int argb = alpha << 24 | color & 0xFFFFFF;
		for (int i = 0; i < w; ++i) {
			row[i] = argb;
		}
		for (int j = 0; j < h; ++j) {
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}

	public static void clearScreen(Graphics g, int color) {
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		g.setColor(color);
		g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
	}

	/** Map cell bits: 0x3F tile index, 0x40 mirrored, 0x80 blocking. */
	public static byte getTileIndex(short cell) {
		return (byte) (cell & 0x3F);
	}

	public static boolean isMirrored(short cell) {
		return (cell & 0x40) != 0;
	}

	public static boolean isBlocking(short cell) {
		return (cell & 0x80) != 0;
	}

	/** 16×16 tile number tile of the sheet, row by row. */
	public static void drawTile(Graphics g, Image sheet, byte tile, int x, int y, boolean mirror) {
		if (sheet == null) {
			return;
		}
		int perRow = sheet.getWidth() / 16;
		if (perRow > 0) {
			drawFrame(g, sheet, tile % perRow * 16, tile / perRow * 16, x, y, 16, 16, mirror);
		}
	}

	/** Chat-channel bits: 1 << code set = channel open. */
	public static boolean isOpen(int flags, int code) {
		return (flags & 1 << code) != 0;
	}

	public static byte applyOpen(int flags, int code, boolean open) {
		return (byte) (open ? flags | 1 << code : flags & ~(1 << code));
	}

	/** Digit entry from GameCanvas.pressedKey; the clear key (-8) removes the last character. */
	public static String inputNumeric(String s, byte max) {
		int key = GameCanvas.pressedKey;
		if (key == -8 && s.length() > 0) {
			return s.substring(0, s.length() - 1);
		}
		if (key >= '0' && key <= '9' && s.length() < max) {
			return s + (char) key;
		}
		return s;
	}

	/** Multi-tap letter entry: the same key pressed again within 8 ticks cycles the last letter. */
	public static String inputAlpha(String s, byte max) {
		int key = GameCanvas.pressedKey;
		if (key == -8 && s.length() > 0) {
			lastKey = -1;
			return s.substring(0, s.length() - 1);
		}
		if (key < '0' || key > '9') {
			return s;
		}
		String letters = KEY_LETTERS[key - '0'];
		if (key == lastKey && frameCount - lastKeyTick < 8 && s.length() > 0) {
			tapIndex = (tapIndex + 1) % letters.length();
			s = s.substring(0, s.length() - 1) + letters.charAt(tapIndex);
		} else if (s.length() < max) {
			tapIndex = 0;
			s = s + letters.charAt(0);
		}
		lastKey = key;
		lastKeyTick = frameCount;
		return s;
	}

	/**
	 * Reads the record store once and, when a login is saved, puts it into RegistrationForm.
	 * @return true when a saved login exists
	 */
	public static boolean isLoaded() {
		if (!storeRead) {
			storeRead = true;
			try {
				RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
				if (store.getNumRecords() > 0) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
					if (in.readBoolean()) {
						savedAccount = in.readUTF();
						savedPhone = in.readUTF();
						savedPassword = in.readUTF();
						savedServer = in.readUTF();
						savedCharId = in.readInt();
					}
					phoneNumber = in.readUTF();
					Music.soundEnabled = in.readBoolean();
				}
				store.closeRecordStore();
			} catch (Throwable e) {
				// nothing saved yet, or no record store: defaults stay
			}
			if (savedAccount != null) {
				RegistrationForm form = RegistrationForm.getInstance();
				RegistrationForm.accountUrl = savedAccount;
				RegistrationForm.contactPhone = savedPhone;
				form.savedPassword = savedPassword;
				form.serverUrl = savedServer;
				form.charId = savedCharId;
			}
		}
		return savedAccount != null;
	}

	public static void saveLoginInfo(String accountUrl, String phone, String password, String serverUrl, int charId) {
		isLoaded();
		savedAccount = accountUrl;
		savedPhone = phone;
		savedPassword = password;
		savedServer = serverUrl;
		savedCharId = charId;
		writeStore();
	}

	public static void savePhone(String phone) {
		isLoaded();
		phoneNumber = phone;
		writeStore();
	}

	/** Stores the sound flag. */
	public static void saveSettings() {
		isLoaded();
		writeStore();
	}

	private static void writeStore() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(savedAccount != null);
			if (savedAccount != null) {
				out.writeUTF(savedAccount);
				out.writeUTF(savedPhone);
				out.writeUTF(savedPassword);
				out.writeUTF(savedServer == null ? "" : savedServer);
				out.writeInt(savedCharId);
			}
			out.writeUTF(phoneNumber == null ? "" : phoneNumber);
			out.writeBoolean(Music.soundEnabled);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Throwable e) {
			// not saved: the next start keeps the defaults
		}
	}

	/** Account activation SMS. @return true only when the message went out; false = unpaid */
	public static boolean sendSms() {
		return send("activate");
	}

	/** Paid registration SMS. @return true only when the message went out; false = unpaid */
	public static boolean sendRegistrationSms() {
		return send("register");
	}

	private static boolean send(String text) {
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open(SMS_ADDRESS);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
			return true;
		} catch (Throwable e) {
			return false;
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
