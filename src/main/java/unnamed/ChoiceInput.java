package unnamed;

/**
 * Static store of server replies for the friend list, the quest log and the skill and wash
 * screens. The reply handler fills it with the set... methods, each of which also raises that
 * reply's "arrived" flag; the screens clear the flag before they send the request and poll it.
 */
public final class ChoiceInput {
	private static int friendCount;
	private static int[] friendIds;
	private static String[] friendNames;
	private static byte[] friendTypes;
	private static short[] friendZones;
	private static boolean friendsLoaded;
	private static String[] questTitles = new String[0];
	private static short[] questIds;
	private static boolean[] questDone;
	private static boolean questsLoaded;
	private static String questDescription;
	private static boolean descriptionReady;
	private static boolean skillPending;
	private static byte skillResult;
	private static boolean washOpen;
	private static boolean washDone;
	private static byte washResult;

	/**
	 * Friend list reply: parallel arrays of one entry per friend; type 0 is offline, 1 online.
	 */
	public static void setFriends(int[] ids, String[] names, byte[] types, short[] zones) {
		friendIds = ids;
		friendNames = names;
		friendTypes = types;
		friendZones = zones;
		friendCount = ids.length;
		friendsLoaded = true;
	}

	public static int getFriendCount() {
		return friendCount;
	}

	public static int getFriendId(int index) {
		return friendIds[index];
	}

	public static String getFriendName(int index) {
		return friendNames[index];
	}

	public static byte getFriendType(int index) {
		return friendTypes[index];
	}

	public static short getFriendZone(int index) {
		return friendZones[index];
	}

	public static void removeFriend(int index) {
		shift(friendIds, index, friendCount);
		shift(friendNames, index, friendCount);
		shift(friendTypes, index, friendCount);
		shift(friendZones, index, friendCount);
		--friendCount;
	}

	public static void setFriendsLoaded(boolean loaded) {
		friendsLoaded = loaded;
	}

	public static boolean isLoaded() {
		return friendsLoaded;
	}

	public static void reset() {
		friendCount = 0;
		friendIds = null;
		friendNames = null;
		friendTypes = null;
		friendZones = null;
	}

	/**
	 * Quest log reply: id, title and done flag of each quest in the player's log.
	 */
	public static void setQuests(short[] ids, String[] titles, boolean[] done) {
		questIds = ids;
		questTitles = titles;
		questDone = done;
		questsLoaded = true;
	}

	public static void setQuestsLoaded(boolean loaded) {
		questsLoaded = loaded;
	}

	public static boolean isListLoaded() {
		return questsLoaded;
	}

	public static int getQuestCount() {
		return questTitles.length;
	}

	/**
	 * One entry per quest, so list drawers can take its length as the count.
	 */
	public static String[] getQuestTitles() {
		return questTitles;
	}

	public static String getQuestTitle(int index) {
		return questTitles[index];
	}

	public static short getQuestId(int index) {
		return questIds[index];
	}

	public static boolean isQuestDone(byte index) {
		return questDone[index];
	}

	public static void removeQuest(int index) {
		int count = questTitles.length;
		shift(questIds, index, count);
		shift(questDone, index, count);
		String[] titles = new String[count - 1];
		System.arraycopy(questTitles, 0, titles, 0, index);
		System.arraycopy(questTitles, index + 1, titles, index, count - 1 - index);
		questTitles = titles;
	}

	/**
	 * Quest description reply, for the quest last asked for.
	 */
	public static void setQuestDescription(String text) {
		questDescription = text;
		descriptionReady = true;
	}

	public static void setDescriptionReady(boolean ready) {
		descriptionReady = ready;
	}

	public static boolean isDescriptionReady() {
		return descriptionReady;
	}

	public static String getQuestDescription() {
		return questDescription;
	}

	/**
	 * Skill improve/reduce reply: 0 is success, other codes index SkillScreen.resultMessages.
	 */
	public static void setSkillResult(byte result) {
		skillResult = result;
		skillPending = true;
	}

	public static boolean isPending() {
		return skillPending;
	}

	public static void setPending(boolean pending) {
		skillPending = pending;
	}

	/**
	 * Result code of the last skill reply.
	 */
	public static byte getSkillResult() {
		return skillResult;
	}

	public static boolean isOpen() {
		return washOpen;
	}

	public static void setOpen(boolean open) {
		washOpen = open;
	}

	/**
	 * Wash (attribute point) reply: 0 is success.
	 */
	public static void setWashResult(byte result) {
		washResult = result;
		washDone = true;
	}

	public static boolean isDone() {
		return washDone;
	}

	public static void setDone(boolean done) {
		washDone = done;
	}

	public static byte getResult() {
		return washResult;
	}

	// Moves the entries after index one place down in the first count entries of array.
	private static void shift(Object array, int index, int count) {
		System.arraycopy(array, index + 1, array, index, count - index - 1);
	}
}
