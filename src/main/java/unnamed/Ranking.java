package unnamed;

/**
 * Top list of the current TopPlayersScreen tab (0 rich, 1 strong, 2 best, 3 clan popularity).
 * The reply handler calls setEntries, setOwnValue and then setLoaded(true).
 */
public final class Ranking {
	private static boolean loaded;
	private static String[] names = new String[0];
	private static int[] values = new int[0];
	private static int ownValue;

	public static void setLoaded(boolean value) {
		loaded = value;
	}

	public static boolean isLoaded() {
		return loaded;
	}

	public static void setEntries(String[] entryNames, int[] entryValues) {
		names = entryNames;
		values = entryValues;
	}

	public static void setOwnValue(int value) {
		ownValue = value;
	}

	public static String[] getEntries() {
		return names;
	}

	public static String getName(int index) {
		return names[index];
	}

	public static int getValue(int index) {
		return values[index];
	}

	public static int getOwnValue() {
		return ownValue;
	}

	public static void clear() {
		names = new String[0];
		values = new int[0];
	}
}
