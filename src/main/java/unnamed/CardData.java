/*
 * Holds the NPC table and the latest reply of each NPC service as static state, shared by the
 * reply handler and the screens. NPCs live in two Hashtables keyed by Integer id: one maps to six
 * packed ints and the other to the name. A lookup of an unknown id falls back to 0 or to the empty
 * string. Each service keeps a ready flag beside its data. Only the flag's own setter or clear
 * method changes it, so the handler must store the data first and raise the flag last. List
 * replies are kept as parallel arrays whose count comes from one array's length.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Replies of the NPC services and the NPC table. Screens clear a ready flag before sending and
 * poll it; the reply handler fills the data through the setters, then raises the flag.
 */
public final class CardData {
	// NPC table: id -> {category, action flags, flag A, flag B, mark A ("?"), mark B ("!")}, id -> name
	private static Hashtable npcs = new Hashtable();
	private static Hashtable npcNames = new Hashtable();

	// import NPC
	public static boolean responseReady;
	/**
	 * responseReady and importLabel are public and are read and written directly. No method in
	 * this class touches them.
	 */
	public static String importLabel = "";

	// storage, repair and sale
	private static boolean resultReady;
	private static byte result;

	// battlefield NPC
	private static boolean responseReadyFlag;
	private static byte resultCode;
	private static int rewardMoney;
	private static int rewardExp;
	private static Item2[] rewardItems;
	private static int entryCount;
	private static byte[] entryIds;
	private static String[] entryNames;
	private static int[] winCounts;
	private static short[] challengeCounts;

	// quiz
	private static boolean quizStartResponse;
	private static byte quizStartResult;
	private static QuizQuestion[] questions = new QuizQuestion[0];
	private static int moneyGained;
	private static int moneyLeft;
	private static boolean answerResponse;
	private static byte answerCheckResult;
	private static byte[] answerStatuses = new byte[0];
	private static int[] answerExps = new int[0];
	private static int[] answerReputations = new int[0];
	private static int experience;

	// NPC quests
	private static boolean questListReceived;
	private static int questCount;
	private static short[] questIds = new short[0];
	private static String[] questTitles = new String[0];
	private static QuestInfo[] quests = new QuestInfo[0];
	private static boolean questResponseReceived;
	private static byte questResponseStatus;

	// combine and synthesis
	private static boolean combineReady;
	private static byte combineResult;
	private static Item2 combinedItem;
	private static boolean synthesisReady;
	private static byte synthesisResult;
	private static Item2 synthesizedItem;
	private static int requiredMoney;
	private static int money;

	// equipment upgrade
	private static boolean upgradeInfoReady;
	private static byte[] upgradeLevels = new byte[0];
	private static int[] upgradeCosts = new int[0];
	private static boolean upgradeResultReady;
	private static byte upgradeResult;
	private static int upgradeMoney;
	private static Item2 upgradedItem;

	/**
	 * Calling this again with the same id replaces both entries. Each byte and the short flags are
	 * widened to int in slots 0 to 5, and the getters cast them back.
	 */
	public static void setNpc(int id, String name, byte category, short flags, byte flagA, byte flagB, byte markA, byte markB) {
		npcs.put(new Integer(id), new int[]{category, flags, flagA, flagB, markA, markB});
		npcNames.put(new Integer(id), name);
	}

	private static int npcValue(int id, int field) {
		// field must be 0 to 5. An id that was never passed to setNpc yields 0 for every field
		// instead of failing.
		int[] npc = (int[]) npcs.get(new Integer(id));
		return npc == null ? 0 : npc[field];
	}

	public static byte getCategory(int id) {
		return (byte) npcValue(id, 0);
	}

	public static short getFlags(int id) {
		return (short) npcValue(id, 1);
	}

	/** The card's flag A: the marriage actions (11 to 14). */
	public static byte getFlagA(int id) {
		return (byte) npcValue(id, 2);
	}

	/** The card's flag B: the siege actions (15 to 21). */
	public static byte getFlagB(int id) {
		return (byte) npcValue(id, 3);
	}

	public static byte getMarkA(int id) {
		return (byte) npcValue(id, 4);
	}

	public static byte getMarkB(int id) {
		return (byte) npcValue(id, 5);
	}

	public static String getName(int id) {
		String name = (String) npcNames.get(new Integer(id));
		// Returns the empty string rather than null for an id without a stored name.
		return name == null ? "" : name;
	}

	/** Sets the NPC's quest marker B ("!", quests available). */
	public static void setQuestState(int id, byte value) {
		// Writes slot 5 in place in the stored array. Unknown ids are ignored, so no entry is
		// created here.
		int[] npc = (int[]) npcs.get(new Integer(id));
		if (npc != null) {
			npc[5] = value;
		}
	}

	/**
	 * This is the single ready flag for storage, repair and sale. setResult does not raise it.
	 */
	public static void setResultReady(boolean value) {
		resultReady = value;
	}

	public static boolean hasResult() {
		return resultReady;
	}

	public static void setResult(byte code) {
		result = code;
	}

	public static byte getResult() {
		return result;
	}

	public static void setResponseReady(boolean value) {
		// setResultCode, setReward and the entry setters all leave this flag alone. It changes
		// only here.
		responseReadyFlag = value;
	}

	public static boolean isResponseReady() {
		return responseReadyFlag;
	}

	public static void setResultCode(byte code) {
		resultCode = code;
	}

	public static byte getResultCode() {
		return resultCode;
	}

	public static void setReward(int rewardMoneyValue, int rewardExpValue) {
		rewardMoney = rewardMoneyValue;
		rewardExp = rewardExpValue;
	}

	public static int getRewardMoney() {
		return rewardMoney;
	}

	public static int getRewardExp() {
		return rewardExp;
	}

	public static void setRewardItems(Item2[] items) {
		// The array is stored as given, so later changes to it show through getRewardItems.
		rewardItems = items;
	}

	public static Item2[] getRewardItems() {
		return rewardItems;
	}

	public static int getEntryCount() {
		return entryCount;
	}

	public static void setEntryIds(byte[] ids) {
		entryIds = ids;
		// entryCount follows the ids array: null gives 0, and five ids give 5. The names, win
		// counts and challenge counts are set separately and are not checked against it.
		entryCount = ids == null ? 0 : ids.length;
	}

	public static byte[] getEntryIds() {
		return entryIds;
	}

	public static void setEntryNames(String[] names) {
		entryNames = names;
	}

	public static String[] getEntryNames() {
		return entryNames;
	}

	public static void setWinCounts(int[] counts) {
		winCounts = counts;
	}

	public static int[] getWinCounts() {
		return winCounts;
	}

	public static void setChallengeCounts(short[] counts) {
		challengeCounts = counts;
	}

	public static short[] getChallengeCounts() {
		return challengeCounts;
	}

	public static void setQuizStartResponse(boolean value) {
		quizStartResponse = value;
	}

	public static boolean hasQuizStartResponse() {
		return quizStartResponse;
	}

	/** Quiz start reply: result code, questions (on success) and the money taken / left. */
	public static void setQuizStart(byte code, QuizQuestion[] list, int gained, int left) {
		// getQuestionCount reads questions.length. The list passed here must therefore be an
		// array, even if it is empty, never null.
		quizStartResult = code;
		questions = list;
		moneyGained = gained;
		moneyLeft = left;
	}

	public static byte getQuizStartResult() {
		return quizStartResult;
	}

	public static byte getQuestionCount() {
		// The length is cast to byte, so only lengths up to 127 come back unchanged.
		return (byte) questions.length;
	}

	public static QuizQuestion[] getQuestions() {
		return questions;
	}

	public static int getMoneyGained() {
		return moneyGained;
	}

	public static int getMoneyLeft() {
		return moneyLeft;
	}

	public static void setAnswerResponse(boolean value) {
		answerResponse = value;
	}

	public static boolean hasAnswerResponse() {
		return answerResponse;
	}

	/** Answer reply: check code, per answer status (1 correct), experience and reputation. */
	public static void setAnswers(byte code, byte[] statuses, int[] exps, int[] reputations, int newExperience) {
		// statuses fixes getAnswerCount. exps and reputations are read with the same indexes, so
		// they need at least as many entries.
		answerCheckResult = code;
		answerStatuses = statuses;
		answerExps = exps;
		answerReputations = reputations;
		experience = newExperience;
	}

	public static byte getAnswerCheckResult() {
		return answerCheckResult;
	}

	public static byte getAnswerCount() {
		return (byte) answerStatuses.length;
	}

	public static byte getAnswerStatus(int index) {
		// index must be below getAnswerCount. The same rule applies to the exp and reputation
		// getters.
		return answerStatuses[index];
	}

	public static int getAnswerExp(int index) {
		return answerExps[index];
	}

	public static int getAnswerReputation(int index) {
		return answerReputations[index];
	}

	public static int getExperience() {
		return experience;
	}

	public static void setQuestListReceived(boolean value) {
		questListReceived = value;
	}

	public static boolean isQuestListReceived() {
		return questListReceived;
	}

	/** NPC quest list: ids, titles and details, parallel. */
	public static void setQuests(short[] ids, String[] titles, QuestInfo[] details) {
		// questCount comes from ids.length, so ids must be non-null. titles and details must be at
		// least as long for index reads up to questCount.
		questIds = ids;
		questTitles = titles;
		quests = details;
		questCount = ids.length;
	}

	public static int getQuestCount() {
		return questCount;
	}

	public static QuestInfo getQuest(int index) {
		return quests[index];
	}

	public static short getQuestId(int index) {
		return questIds[index];
	}

	public static String getQuestTitle(int index) {
		return questTitles[index];
	}

	public static String[] getQuestTitles() {
		return questTitles;
	}

	public static void removeQuest(int index) {
		// index must lie in 0 to questCount - 1. A count of 0 asks for a negative array size, and
		// an index out of range skips no slot, so the last copy falls past the shorter arrays.
		// Example: with count 3, index 1 keeps old entries 0 and 2 as new entries 0 and 1.
		short[] ids = new short[questCount - 1];
		String[] titles = new String[questCount - 1];
		QuestInfo[] details = new QuestInfo[questCount - 1];
		for (int i = 0, j = 0; i < questCount; i++) {
			if (i != index) {
				ids[j] = questIds[i];
				titles[j] = questTitles[i];
				details[j] = quests[i];
				j++;
			}
		}
		// Passing through setQuests keeps questCount equal to the new length.
		setQuests(ids, titles, details);
	}

	public static void setQuestResponseReceived(boolean value) {
		questResponseReceived = value;
	}

	public static boolean isQuestResponseReceived() {
		return questResponseReceived;
	}

	public static void setQuestResponseStatus(byte status) {
		questResponseStatus = status;
	}

	public static byte getQuestResponseStatus() {
		return questResponseStatus;
	}

	public static void setCombineResultReady(boolean value) {
		combineReady = value;
	}

	public static boolean hasCombineResult() {
		return combineReady;
	}

	public static void clearCombineResult() {
		// Has the same effect as setCombineResultReady(false). The stored code and item stay.
		combineReady = false;
	}

	/**
	 * Does not raise combineReady; the handler has to set it separately.
	 */
	public static void setCombineResult(byte code, Item2 item) {
		combineResult = code;
		combinedItem = item;
	}

	public static byte getCombineResult() {
		return combineResult;
	}

	public static Item2 getCombinedItem() {
		return combinedItem;
	}

	public static void setSynthesisResultReady(boolean value) {
		synthesisReady = value;
	}

	public static boolean hasSynthesisResult() {
		return synthesisReady;
	}

	public static void clearSynthesisResult() {
		synthesisReady = false;
	}

	/** Synthesis reply: code, new item, money needed (code 5) and the player's money after it. */
	public static void setSynthesisResult(byte code, Item2 item, int required, int moneyAfter) {
		// All four values are overwritten on each reply, so nothing from an earlier synthesis
		// reply survives.
		synthesisResult = code;
		synthesizedItem = item;
		requiredMoney = required;
		money = moneyAfter;
	}

	public static byte getSynthesisResult() {
		return synthesisResult;
	}

	public static Item2 getSynthesizedItem() {
		return synthesizedItem;
	}

	public static int getRequiredMoney() {
		return requiredMoney;
	}

	public static int getMoney() {
		return money;
	}

	public static void setUpgradeInfoReady(boolean value) {
		upgradeInfoReady = value;
	}

	public static boolean isUpgradeInfoReady() {
		return upgradeInfoReady;
	}

	public static void setUpgradeInfo(byte[] levels, int[] costs) {
		// levels and costs are paired by index. The count comes from levels alone.
		upgradeLevels = levels;
		upgradeCosts = costs;
	}

	public static byte getUpgradeInfoCount() {
		return (byte) upgradeLevels.length;
	}

	public static byte[] getUpgradeLevels() {
		return upgradeLevels;
	}

	public static int[] getUpgradeCosts() {
		return upgradeCosts;
	}

	public static void setUpgradeResultReady(boolean value) {
		upgradeResultReady = value;
	}

	public static boolean isUpgradeResultReady() {
		return upgradeResultReady;
	}

	public static void setUpgradeResult(byte code, int moneyAfter, Item2 item) {
		// upgradeResultReady is not touched here. It is raised through its own setter.
		upgradeResult = code;
		upgradeMoney = moneyAfter;
		upgradedItem = item;
	}

	public static byte getUpgradeResult() {
		return upgradeResult;
	}

	public static int getUpgradeMoney() {
		return upgradeMoney;
	}

	public static Item2 getUpgradedItem() {
		return upgradedItem;
	}
}
