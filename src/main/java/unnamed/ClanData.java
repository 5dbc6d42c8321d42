/*
 * Holds the clan state as static fields, so every screen reads and writes one shared copy. No
 * setter raises a ready flag as a side effect, so a reply needs two calls: one to store the data
 * and one to raise its flag. Arrays are kept and handed out as the same objects, with no copying.
 * Clan, member and message arrays start empty, not null, so counts and loops work before any reply
 * arrives.
 */
package unnamed;

/**
 * The player's clan, the clan list, the member list and the replies of the clan requests.
 * Screens clear a ready flag before sending and poll it; the reply handler fills the data
 * through the setters, then raises the flag.
 */
public final class ClanData {
	/**
	 * ClanJoinMenu treats a value above 0 as the player already being in a clan.
	 */
	private static int clanId;
	private static String clanName = "";
	// own rank: 0 member, 1 deputy, 2 leader
	private static byte rank;

	private static boolean listReceived;
	/**
	 * Clan ids and names are parallel, and the clan count is the length of the id array.
	 */
	private static short[] clanIds = new short[0];
	private static String[] clanNames = new String[0];
	/**
	 * An empty string makes buildClanInfo add no info line.
	 */
	private static String clanInfo = "";

	private static boolean memberListReady;
	/**
	 * Set only from ids.length in setMembers, and the loop in removeMember relies on it, so the
	 * other member arrays must be at least this long.
	 */
	private static int memberCount;
	private static int[] memberIds = new int[0];
	private static String[] memberNames = new String[0];
	// online 0/1
	private static byte[] memberStatuses = new byte[0];
	// 0 member, 1 deputy, 2 leader
	private static byte[] memberRanks = new byte[0];

	private static boolean alertPending;
	private static String alertText = "";

	/**
	 * ClanJoinMenu waits on this flag after a join request and maps codes 0 to 6 to its messages.
	 */
	private static boolean resultReady;
	private static byte resultCode;
	private static boolean createReady;
	private static byte createResult;
	private static boolean leaveReady;
	private static byte leaveResult;
	private static boolean deleteReady;
	private static byte deleteResult;
	private static boolean transferReady;
	private static byte transferResult;
	private static boolean upgradeReady;
	private static String upgradeMessage = "";

	private static boolean supplyReady;
	private static byte supplyResult;
	private static byte supplyResourceType;
	private static int supplyAmount;
	private static int popularityGain;

	private static boolean messageListReady;
	private static String[] messages = new String[0];

	public static int getClanId() {
		return clanId;
	}

	public static void setClanId(int id) {
		clanId = id;
	}

	public static String getClanName() {
		return clanName;
	}

	public static void setClanName(String name) {
		clanName = name;
	}

	public static byte getRank() {
		return rank;
	}

	public static void setRank(byte value) {
		rank = value;
	}

	public static boolean isListReceived() {
		return listReceived;
	}

	public static void setListReceived(boolean value) {
		listReceived = value;
	}

	/**
	 * Stores the given arrays themselves, so later changes to them show through getClanIds and
	 * getClanNames.
	 */
	public static void setClanList(short[] ids, String[] names) {
		clanIds = ids;
		clanNames = names;
	}

	public static int getClanCount() {
		return clanIds.length;
	}

	public static short[] getClanIds() {
		return clanIds;
	}

	public static String[] getClanNames() {
		return clanNames;
	}

	/** Text of the clan-info reply (the lines after the name, "/m" separated). */
	public static void setClanInfo(String text) {
		clanInfo = text;
	}

	/**
	 * Builds the name, then "/m" and the own-clan label if isOwnClan, then "/m" and clanInfo if
	 * clanInfo is not empty. With false and empty info, the result is just the name.
	 */
	public static StringBuffer buildClanInfo(boolean isOwnClan, String name) {
		StringBuffer text = new StringBuffer(name);
		if (isOwnClan) {
			text.append("/m").append("Ваш клан");
		}
		if (clanInfo.length() > 0) {
			text.append("/m").append(clanInfo);
		}
		return text;
	}

	public static boolean isMemberListReady() {
		return memberListReady;
	}

	public static void setMemberListReady(boolean value) {
		memberListReady = value;
	}

	public static void setMembers(int[] ids, String[] names, byte[] statuses, byte[] ranks) {
		memberIds = ids;
		memberNames = names;
		memberStatuses = statuses;
		memberRanks = ranks;
		memberCount = ids.length;
	}

	public static int getMemberCount() {
		return memberCount;
	}

	public static int[] getMemberIds() {
		return memberIds;
	}

	public static String[] getMemberNames() {
		return memberNames;
	}

	public static byte[] getMemberStatuses() {
		return memberStatuses;
	}

	public static byte[] getMemberRanks() {
		return memberRanks;
	}

	/**
	 * Writes into the stored array, so an array returned earlier by getMemberRanks sees the new
	 * rank.
	 */
	public static void setMemberRank(int index, byte value) {
		memberRanks[index] = value;
	}

	/**
	 * Needs 0 <= index < memberCount. With no members, n is -1 and the array allocation throws. An
	 * index out of range lets j reach n and write past the new arrays. For example, 4 members with
	 * index 1 copies entries 0, 2 and 3 into slots 0, 1 and 2.
	 */
	public static void removeMember(int index) {
		int n = memberCount - 1;
		int[] ids = new int[n];
		String[] names = new String[n];
		byte[] statuses = new byte[n];
		byte[] ranks = new byte[n];
		for (int i = 0, j = 0; i < memberCount; i++) {
			if (i != index) {
				ids[j] = memberIds[i];
				names[j] = memberNames[i];
				statuses[j] = memberStatuses[i];
				ranks[j] = memberRanks[i];
				j++;
			}
		}
		// Installs fresh arrays rather than editing the old ones, so arrays fetched before the
		// call keep the removed entry. It also resets memberCount to n.
		setMembers(ids, names, statuses, ranks);
	}

	public static void clearMembers() {
		// Uses empty arrays, not nulls, so the count becomes 0 and the getters stay usable.
		setMembers(new int[0], new String[0], new byte[0], new byte[0]);
	}

	public static boolean isAlertPending() {
		return alertPending;
	}

	public static void setAlertPending(boolean value) {
		alertPending = value;
	}

	public static void setAlertText(String text) {
		alertText = text;
	}

	public static String getAlertText() {
		return alertText;
	}

	public static boolean isResultReady() {
		return resultReady;
	}

	public static void setResultReady(boolean value) {
		resultReady = value;
	}

	public static void setResultCode(byte code) {
		resultCode = code;
	}

	public static byte getResultCode() {
		return resultCode;
	}

	public static boolean isCreateResultReady() {
		return createReady;
	}

	public static void setCreateResultReady(boolean value) {
		createReady = value;
	}

	public static void setCreateResult(byte code) {
		createResult = code;
	}

	public static byte getCreateResult() {
		return createResult;
	}

	public static boolean isLeaveResultReady() {
		return leaveReady;
	}

	public static void setLeaveResultReady(boolean value) {
		leaveReady = value;
	}

	public static void setLeaveResult(byte code) {
		leaveResult = code;
	}

	public static byte getLeaveResult() {
		return leaveResult;
	}

	public static boolean isDeleteResultReady() {
		return deleteReady;
	}

	public static void setDeleteResultReady(boolean value) {
		deleteReady = value;
	}

	public static void setDeleteResult(byte code) {
		deleteResult = code;
	}

	public static byte getDeleteResult() {
		return deleteResult;
	}

	public static boolean hasTransferResult() {
		return transferReady;
	}

	public static void setTransferReady(boolean value) {
		transferReady = value;
	}

	public static void setTransferResult(byte code) {
		transferResult = code;
	}

	public static byte getTransferResult() {
		return transferResult;
	}

	/** Ready flag of the clan-upgrade reply. */
	public static void setUpgradeReady(boolean value) {
		upgradeReady = value;
	}

	public static boolean isUpgradeReady() {
		return upgradeReady;
	}

	public static void setUpgradeMessage(String text) {
		upgradeMessage = text;
	}

	public static String getUpgradeMessage() {
		return upgradeMessage;
	}

	public static boolean isSupplyResultReady() {
		return supplyReady;
	}

	public static void setSupplyResultReady(boolean value) {
		supplyReady = value;
	}

	/** Supply reply: code 0-2, resource type 0-2, amount added and clan popularity gained. */
	public static void setSupplyResult(byte code, byte resourceType, int amount, int gain) {
		// All four values are replaced together. setSupplyResultReady must be called separately
		// for the reply to be noticed.
		supplyResult = code;
		supplyResourceType = resourceType;
		supplyAmount = amount;
		popularityGain = gain;
	}

	public static byte getSupplyResult() {
		return supplyResult;
	}

	public static byte getSupplyResourceType() {
		return supplyResourceType;
	}

	public static int getSupplyAmount() {
		return supplyAmount;
	}

	public static int getPopularityGain() {
		return popularityGain;
	}

	public static boolean isMessageListReady() {
		return messageListReady;
	}

	public static void setMessageListReady(boolean value) {
		messageListReady = value;
	}

	public static void setMessageList(String[] list) {
		messages = list;
	}

	public static String[] getMessageList() {
		return messages;
	}

	/** Message lines separated by "/m", numbered when asked. */
	public static StringBuffer formatMessages(boolean numbered, String[] list) {
		// Takes the list as an argument and does not read the stored messages. For example, {"a",
		// "b"} numbered gives "1. a/m2. b". An empty list gives an empty buffer.
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < list.length; i++) {
			// The separator goes before every entry except the first, so the text never starts or
			// ends with "/m".
			if (i > 0) {
				text.append("/m");
			}
			if (numbered) {
				text.append(i + 1).append(". ");
			}
			text.append(list[i]);
		}
		return text;
	}
}
