package unnamed;

import java.util.Hashtable;

/**
 * Display names of items by item id, filled with the templates (ItemCatalog).
 */
public final class ItemNames {
	private static Hashtable names = new Hashtable();

	public static void put(int id, String name) {
		names.put(new Integer(id), name);
	}

	public static String getName(int id) {
		ItemCatalog.init();
		String name = (String) names.get(new Integer(id));
		return name == null ? "" : name;
	}
}
