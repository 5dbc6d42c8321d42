/*
 * Holds the results of four backpack requests: use, enhance, open chest and give. Each
 * set...Result method stores its values and then raises its ready flag. The waiting screen polls
 * the flag, reads the result and lowers the flag with set...Ready(false) before the next request.
 */
package unnamed;

/**
 * Results of the backpack item requests (use, enhance, open chest, give), filled by the reply
 * handler: it stores the result, then sets the ready flag the waiting screen polls.
 */
public final class ItemActionResults {
    private static boolean useReady;
    private static byte useResult;
    private static boolean enhanceReady;
    private static byte enhanceResult;
    private static Item2 enhancedItem;
    private static boolean chestReady;
    private static byte chestResult;
    private static Item2 chestItem;
    private static int chestCost;
    private static boolean giveReady;
    private static byte giveResult;

    public static boolean isUseReady() { return useReady; }
    public static void setUseReady(boolean flag) { useReady = flag; }
    public static byte getUseResult() { return useResult; }

    public static void setUseResult(byte result) {
        // The result is written before the flag, so a poller that sees the flag reads the new
        // value.
        useResult = result;
        useReady = true;
    }

    public static boolean isEnhanceReady() { return enhanceReady; }
    public static void setEnhanceReady(boolean flag) { enhanceReady = flag; }
    public static byte getEnhanceResult() { return enhanceResult; }
    public static Item2 getEnhancedItem() { return enhancedItem; }
    /**
     * The item reference stays until it is cleared, so a screen that drops it after use will not
     * see it again on the next result.
     */
    public static void clearEnhancedItem() { enhancedItem = null; }

    public static void setEnhanceResult(byte result, Item2 item) {
        enhanceResult = result;
        enhancedItem = item;
        enhanceReady = true;
    }

    public static boolean isChestReady() { return chestReady; }
    public static void setChestReady(boolean flag) { chestReady = flag; }
    public static byte getChestResult() { return chestResult; }
    public static Item2 getChestItem() { return chestItem; }
    public static int getChestCost() { return chestCost; }
    public static void clearChestItem() { chestItem = null; }

    /**
     * The cost is kept with the result, so one check of the flag gives the result, the item and
     * the cost together.
     */
    public static void setChestResult(byte result, Item2 item, int cost) {
        chestResult = result;
        chestItem = item;
        chestCost = cost;
        chestReady = true;
    }

    public static boolean isGiveReady() { return giveReady; }
    public static void setGiveReady(boolean flag) { giveReady = flag; }
    public static byte getGiveResult() { return giveResult; }

    /**
     * A give request returns only a result code, with no item.
     */
    public static void setGiveResult(byte result) {
        giveResult = result;
        giveReady = true;
    }
}
