/*
 * Process-wide static store of game values, each reached only through its own getter and setter
 * with no checks or side effects. Until a setter runs, byte and int fields read -1, flags read
 * false and references read null. Several features use a request/reply group of a Replied flag, a
 * Result byte and sometimes an amount. SiegeDialog clears the siege flag before sending its
 * request, and reads the result and gold only after the flag turns true. Because everything is
 * static, values carry over from one screen to the next until overwritten.
 */
package unnamed;

public final class GameState2 {

    // Byte-sized fields
    private static byte gameMode = -1;
    /**
     * Read by SiegeDialog.showResult: 0 marks success, 1 to 7 each pick a different message, and
     * any other value shows a generic error.
     */
    private static byte siegeJoinResult = -1;
    private static byte flagPlaceResult = -1;
    private static byte collectResult = -1;
    private static byte chatChannel = -1;
    private static byte mapLevel = -1;
    private static byte weatherType = -1;
    private static byte actionState = -1;
    private static byte targetSlot = -1;
    private static byte sortOrder = -1;
    private static byte buffType = -1;
    private static byte bagPage = -1;
    private static byte friendStatus = -1;
    private static byte guildRank = -1;
    private static byte rewardKind = -1;
    private static byte errorCode = -1;
    private static byte questStage = -1;
    private static byte cityEntryResult = -1;

    // Boolean fields
    private static boolean siegeJoinReplied = false;
    /**
     * Like the siege group, this flag pairs with flagPlaceResult, and collectReplied pairs with
     * collectResult and collectIncome.
     */
    private static boolean flagPlaceReplied = false;
    private static boolean collectReplied = false;
    private static boolean tutorialDone = false;
    private static boolean autoBattle = false;
    private static boolean inviteOpen = false;
    private static boolean mailUnread = false;
    private static boolean cityEntryReplied = false;

    // Integer fields
    private static int siegeJoinGold = -1;
    /**
     * Defaults to -1 like the other ints, so a reader cannot tell an unset amount from a stored
     * -1.
     */
    private static int collectIncome = -1;
    private static int goldAmount = -1;
    private static int gemAmount = -1;

    // String fields
    private static String serverName = null;
    /**
     * Both strings stay null until their setters run, so readers must allow for null.
     */
    private static String accountName = null;

    // Array fields
    private static short[] itemIds = null;
    /**
     * The array fields start null and are kept by reference: a setter stores the caller's array
     * and a getter returns that same array, so changes made through it are seen by every later
     * reader.
     */
    private static byte[] itemCounts = null;
    private static short[] skillIds = null;
    private static byte[] skillLevels = null;
    private static String[] menuLabels = null;

    public static byte getGameMode()    { return gameMode; }
    public static void setGameMode(byte v)   { gameMode = v; }

    /**
     * SiegeDialog sets this false just before sending its join request, and reads the result only
     * once this flag reads true again.
     */
    public static boolean getSiegeJoinReplied() { return siegeJoinReplied; }
    public static void setSiegeJoinReplied(boolean v)  { siegeJoinReplied = v; }

    public static byte getSiegeJoinResult()  { return siegeJoinResult; }
    public static void setSiegeJoinResult(byte v)    { siegeJoinResult = v; }

    /**
     * On a successful siege join, SiegeDialog writes this value straight into both of the player's
     * money totals.
     */
    public static int getSiegeJoinGold()           { return siegeJoinGold; }
    public static void setSiegeJoinGold(int v)               { siegeJoinGold = v; }

    public static boolean getFlagPlaceReplied()         { return flagPlaceReplied; }
    public static void setFlagPlaceReplied(boolean v)        { flagPlaceReplied = v; }

    public static byte getFlagPlaceResult()    { return flagPlaceResult; }
    public static void setFlagPlaceResult(byte v)    { flagPlaceResult = v; }

    public static boolean getCollectReplied() { return collectReplied; }
    public static void setCollectReplied(boolean v) { collectReplied = v; }

    public static byte getCollectResult()   { return collectResult; }
    public static void setCollectResult(byte v)   { collectResult = v; }

    public static int getCollectIncome()           { return collectIncome; }
    public static void setCollectIncome(int v)               { collectIncome = v; }

    public static boolean getTutorialDone()      { return tutorialDone; }
    public static void setTutorialDone(boolean v)     { tutorialDone = v; }

    public static byte getChatChannel() { return chatChannel; }
    public static void setChatChannel(byte v) { chatChannel = v; }

    public static byte getMapLevel()    { return mapLevel; }
    public static void setMapLevel(byte v)    { mapLevel = v; }

    public static byte getWeatherType() { return weatherType; }
    public static void setWeatherType(byte v) { weatherType = v; }

    public static short[] getItemIds()           { return itemIds; }
    public static void setItemIds(short[] v)         { itemIds = v; }

    public static byte[] getItemCounts()        { return itemCounts; }
    public static void setItemCounts(byte[] v)       { itemCounts = v; }

    public static byte getActionState() { return actionState; }
    public static void setActionState(byte v) { actionState = v; }

    public static byte getTargetSlot()   { return targetSlot; }
    public static void setTargetSlot(byte v)   { targetSlot = v; }

    public static byte getSortOrder()    { return sortOrder; }
    public static void setSortOrder(byte v)    { sortOrder = v; }

    public static short[] getSkillIds() { return skillIds; }
    public static void setSkillIds(short[] v) { skillIds = v; }

    public static byte[] getSkillLevels() { return skillLevels; }
    public static void setSkillLevels(byte[] v) { skillLevels = v; }

    public static boolean getAutoBattle()    { return autoBattle; }
    public static void setAutoBattle(boolean v)   { autoBattle = v; }

    public static byte getBuffType()    { return buffType; }
    public static void setBuffType(byte v)    { buffType = v; }

    public static int getGoldAmount()             { return goldAmount; }
    public static void setGoldAmount(int v)                 { goldAmount = v; }

    public static int getGemAmount()              { return gemAmount; }
    public static void setGemAmount(int v)                  { gemAmount = v; }

    public static boolean getInviteOpen()       { return inviteOpen; }
    public static void setInviteOpen(boolean v)       { inviteOpen = v; }

    public static byte getBagPage()     { return bagPage; }
    public static void setBagPage(byte v)     { bagPage = v; }

    public static String getServerName()       { return serverName; }
    public static void setServerName(String v)     { serverName = v; }

    public static byte getFriendStatus() { return friendStatus; }
    public static void setFriendStatus(byte v) { friendStatus = v; }

    public static byte getGuildRank()   { return guildRank; }
    public static void setGuildRank(byte v)   { guildRank = v; }

    public static byte getRewardKind()  { return rewardKind; }
    public static void setRewardKind(byte v)  { rewardKind = v; }

    public static String getAccountName()      { return accountName; }
    public static void setAccountName(String v)    { accountName = v; }

    public static boolean getMailUnread()       { return mailUnread; }
    public static void setMailUnread(boolean v)       { mailUnread = v; }

    public static byte getErrorCode()   { return errorCode; }
    public static void setErrorCode(byte v)   { errorCode = v; }

    public static String[] getMenuLabels()     { return menuLabels; }
    public static void setMenuLabels(String[] v)   { menuLabels = v; }

    public static boolean getCityEntryReplied()     { return cityEntryReplied; }
    public static void setCityEntryReplied(boolean v)     { cityEntryReplied = v; }

    public static byte getQuestStage() { return questStage; }
    public static void setQuestStage(byte v) { questStage = v; }

    /**
     * Pairs with cityEntryReplied; like every byte here it reads -1 until a value is stored.
     */
    public static byte getCityEntryResult()      { return cityEntryResult; }
    public static void setCityEntryResult(byte v)      { cityEntryResult = v; }
}
