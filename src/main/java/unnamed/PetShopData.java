package unnamed;

/** The pet-shop offer list and the reply to a purchase; filled by the reply handler. */
public final class PetShopData {
    private static boolean listReady;
    private static byte petCount;
    private static String[] petNames = new String[0];
    /** Price of each pet in item 4633. */
    private static byte[] prices = new byte[0];
    private static boolean buyResultReady;
    /** 0 ok, 1 pet slots full, 2 misplaced, 3 not enough stones. */
    private static byte buyResult;

    public static void setList(byte count, String[] names, byte[] costs) {
        petCount = count;
        petNames = names;
        prices = costs;
        listReady = true;
    }

    public static boolean isListReady() { return listReady; }
    public static void setListReady(boolean b) { listReady = b; }
    public static byte getPetCount() { return petCount; }
    public static String[] getPetNames() { return petNames; }
    public static byte[] getPrices() { return prices; }

    public static void setBuyResult(byte result) {
        buyResult = result;
        buyResultReady = true;
    }

    public static boolean isBuyResultReady() { return buyResultReady; }
    public static void setBuyResultReady(boolean b) { buyResultReady = b; }
    public static byte getBuyResult() { return buyResult; }
}
