package unnamed;

/**
 * Replies of the shops: the NPC shop (ShopScreen), the Q-money shop (ShopScreen2), the market
 * (TradeScreen) and the Q-days service (ExpMenu, public fields). Screens clear a flag before
 * sending and poll it; the reply handler fills the data, then raises the flag.
 */
public final class ShopData {
	// Q-days service: claim, grant and pending-info replies
	public static boolean hasResult;
	public static byte resultCode;
	public static int consumption;
	public static int remainder;
	public static boolean hasGrant;
	public static byte grantCode;
	public static int baseAmount;
	public static int bonusAmount;
	public static int days;
	public static boolean hasPending;
	public static byte pendingKind;
	public static int pendingDays;

	public static boolean updated;

	private static Item2[] items = new Item2[0];
	private static int itemCount;
	private static boolean listReceived;
	private static byte listStatus;
	private static boolean purchaseDone;
	private static byte purchaseResult;
	private static int money;
	private static boolean ready;
	private static byte result;
	private static int[] listingIds = new int[0];
	private static String[] owners = new String[0];
	private static int[] prices = new int[0];

	/** Shop list or market page; the count becomes the array length. */
	public static void setItems(Item2[] list) {
		items = list;
		itemCount = list.length;
	}

	public static Item2[] getItems() {
		return items;
	}

	public static Item2 getItem(int index) {
		return items[index];
	}

	public static int getItemCount() {
		return itemCount;
	}

	public static void setItemCount(short count) {
		itemCount = count;
	}

	/** Shows the given items (the player's own) in the market grid. */
	public static void loadItems(Item2[] list) {
		items = list;
	}

	public static void clear() {
		items = new Item2[0];
		itemCount = 0;
	}

	public static void setListReceived(boolean value) {
		listReceived = value;
	}

	public static boolean isListReceived() {
		return listReceived;
	}

	public static void setListStatus(byte status) {
		listStatus = status;
	}

	public static byte getListStatus() {
		return listStatus;
	}

	public static void setPurchaseDone(boolean value) {
		purchaseDone = value;
	}

	public static boolean isPurchaseDone() {
		return purchaseDone;
	}

	public static void setPurchaseResult(byte code) {
		purchaseResult = code;
	}

	public static byte getPurchaseResult() {
		return purchaseResult;
	}

	public static void setMoney(int value) {
		money = value;
	}

	public static int getMoney() {
		return money;
	}

	public static void setReady(boolean value) {
		ready = value;
	}

	public static boolean isReady() {
		return ready;
	}

	public static void setResult(byte code) {
		result = code;
	}

	public static byte getResult() {
		return result;
	}

	/** Market page listings, parallel to the items of setItems. */
	public static void setListings(int[] ids, String[] sellers, int[] listPrices) {
		listingIds = ids;
		owners = sellers;
		prices = listPrices;
	}

	public static int[] getListingIds() {
		return listingIds;
	}

	public static String[] getOwners() {
		return owners;
	}

	public static int[] getPrices() {
		return prices;
	}
}
