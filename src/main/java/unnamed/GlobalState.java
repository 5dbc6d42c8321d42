/*
 * Static values shared across screens for trade, items, pets, level and the viewed player's info,
 * reached through plain getters and setters without instances. Numeric fields start at -1 and
 * references at null, meaning nothing is set yet. setItemData is the only method that changes
 * several fields at once: it stores an item's id, type and array and raises the pending flag.
 */
package unnamed;

public final class GlobalState {
	private static boolean ready = false;
	private static byte mode = -1;
	private static boolean tradeDone = false;
	private static byte level = -1;
	private static boolean pending = false;
	private static int itemId = -1;
	private static byte itemType = -1;
	private static Item2[] items = null;
	private static byte slot = -1;
	private static byte rank = -1;
	private static byte stage = -1;
	private static PetEgg egg = null;
	private static HatchedPet hatchedPet = null;
	/**
	 * Created once and never replaced, so each caller gets the same buffer and changes to it are
	 * visible everywhere.
	 */
	private static StringBuffer infoBuffer = new StringBuffer();

	public static boolean getReady() {
		return ready;
	}

	public static void setReady(boolean val) {
		ready = val;
	}

	public static byte getMode() {
		return mode;
	}

	public static void setMode(byte val) {
		mode = val;
	}

	public static boolean getTradeDone() {
		return tradeDone;
	}

	public static void setTradeDone(boolean val) {
		tradeDone = val;
	}

	public static byte getLevel() {
		return level;
	}

	public static void setLevel(byte val) {
		level = val;
	}

	public static boolean getPending() {
		return pending;
	}

	public static void setPending(boolean val) {
		pending = val;
	}

	public static int getItemId() {
		return itemId;
	}

	public static byte getItemType() {
		return itemType;
	}

	public static Item2[] getItems() {
		return items;
	}

	/**
	 * Drops only the array; itemId, itemType and the pending flag keep their values.
	 */
	public static void clearItems() {
		items = null;
	}

	/**
	 * Also sets pending to true, so getPending reports new item data until something calls
	 * setPending(false).
	 */
	public static void setItemData(int newItemId, byte newItemType, Item2[] newItems) {
		itemId = newItemId;
		itemType = newItemType;
		items = newItems;
		pending = true;
	}

	public static byte getSlot() {
		return slot;
	}

	public static void setSlot(byte val) {
		slot = val;
	}

	public static void setRank(byte val) {
		rank = val;
	}

	public static byte getRank() {
		return rank;
	}

	/** Info text of the viewed player; the reply handler fills it. */
	public static StringBuffer getInfoBuffer() {
		return infoBuffer;
	}

	public static PetEgg getEgg() {
		return egg;
	}

	public static void setEgg(PetEgg val) {
		egg = val;
	}

	public static HatchedPet getHatchedPet() {
		return hatchedPet;
	}

	public static void setHatchedPet(HatchedPet val) {
		hatchedPet = val;
	}

	public static byte getStage() {
		return stage;
	}

	public static void setStage(byte val) {
		stage = val;
	}
}
