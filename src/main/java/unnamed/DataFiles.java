package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Access to the files shipped with the program.
 */
public final class DataFiles {
	private static DataFiles instance;
	private Hashtable texts = new Hashtable();

	public static synchronized DataFiles getInstance() {
		if (instance == null) {
			instance = new DataFiles();
		}
		return instance;
	}

	/** Stream of resource "/" + name; throws when absent. */
	public DataInputStream open(String name) throws IOException {
		InputStream in = getClass().getResourceAsStream("/" + name);
		if (in == null) {
			throw new IOException(name);
		}
		return new DataInputStream(in);
	}

	/** The whole file. */
	public byte[] readBytes(String name) throws IOException {
		DataInputStream in = open(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** The whole file as UTF-8 text, cached; "" when absent. */
	public String readText(String name) {
		String text = (String) texts.get(name);
		if (text == null) {
			try {
				text = new String(readBytes(name), "UTF-8");
			} catch (IOException e) {
				text = "";
			}
			texts.put(name, text);
		}
		return text;
	}

	/** Note text of item id shown under its stats; "" = no note (no note table ships). */
	public String getString(int id) {
		return "";
	}

	public static void init() {
	}

	public static DataInputStream openStream(byte[] data) {
		return new DataInputStream(new ByteArrayInputStream(data));
	}
}
