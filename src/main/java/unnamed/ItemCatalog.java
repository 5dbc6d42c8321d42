package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Item templates by item id. init() loads the shipped table /items.txt; template replies from the
 * server add or replace entries through put(). One line per item, fields separated by ';':
 * id;type;requiredClass;requiredType;rank;requiredLevel;requiredAgility;requiredStrength;
 * requiredIntelligence;maxDurability;name
 */
public final class ItemCatalog {
	private static Hashtable templates = new Hashtable();
	private static boolean loaded;

	public static void init() {
		if (loaded) {
			return;
		}
		loaded = true;
		try {
			InputStream in = ItemCatalog.class.getResourceAsStream("/items.txt");
			if (in == null) {
				return;
			}
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = reader.read();
				if (c == '\n' || c == -1) {
					parseLine(line.toString().trim());
					line.setLength(0);
				} else {
					line.append((char) c);
				}
			} while (c != -1);
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void parseLine(String line) {
		if (line.length() == 0 || line.charAt(0) == '#') {
			return;
		}
		int[] v = new int[10];
		int start = 0;
		for (int i = 0; i < 10; i++) {
			int end = line.indexOf(';', start);
			v[i] = Integer.parseInt(line.substring(start, end).trim());
			start = end + 1;
		}
		ItemTemplate data = new ItemTemplate();
		data.spriteId = (short) v[0];
		data.type = (byte) v[1];
		data.requiredClass = (byte) v[2];
		data.requiredType = (byte) v[3];
		data.rank = (byte) v[4];
		data.requiredLevel = (short) v[5];
		data.requiredAgility = (short) v[6];
		data.requiredStrength = (short) v[7];
		data.requiredIntelligence = (short) v[8];
		data.maxDurability = v[9];
		put(v[0], data, line.substring(start).trim());
	}

	/** Stores the template and display name of item id (shipped table or server reply). */
	public static void put(int id, ItemTemplate data, String name) {
		templates.put(new Integer(id), data);
		ItemNames.put(id, name);
	}

	public static ItemTemplate get(int id) {
		return (ItemTemplate) templates.get(new Integer(id));
	}

	public static ItemTemplate get(Item2 item) {
		return get(item.id);
	}
}
