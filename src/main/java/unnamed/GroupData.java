/*
 * Holds one shared instance of group and map data. Most of it is public arrays filled and read
 * elsewhere, plus a member roster kept as eleven parallel arrays in which index i of every array
 * describes the same member. setMembers replaces the whole roster; addMember, removeMember and
 * updateMember edit it by id and raise GameScene flags so the scene can react. clear drops the
 * grid, the tables and the roster. The roster arrays start empty, so the edit methods work before
 * any setMembers call; after clear they are null until setMembers runs again.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class GroupData {
	private static GroupData instance;
	public byte typeId;
	public byte level;
	public short[][] grid;
	public short savedScrollX;
	public short savedScrollY;
	public byte phase = 0;
	public byte mode = 0;
	public byte subMode = 0;
	public byte kind;
	public short count;
	public short[] positions;
	public byte state;
	public byte count2;
	public short[] timesA;
	public byte[] tagsA;
	public short[] timesB;
	public byte[] tagsB;
	public byte[] tagsC;
	public byte group;
	public byte subType;
	public short[] costsB;
	public short[] costsC;
	public byte[] auxB;
	public byte[] auxC;
	public byte[] dirsA;
	public byte[] dirsB;
	public NpcEntry[] memberEntries = new NpcEntry[0];
	public int[] memberIds = new int[0];
	public byte[] memberStatusMode = new byte[0];
	/**
	 * Set by removeMember and updateMember to the name, and for updates the index, of the member
	 * last affected.
	 */
	public String removedMemberName;
	public String updatedMemberName;
	public int updatedMemberIndex;
	public short[] memberStatus = new short[0];
	public String[] memberStatusText = new String[0];
	public byte[] memberStatusFlag = new byte[0];
	public ByteTriple[] memberTriples = new ByteTriple[0];
	public String[] memberNames = new String[0];
	public byte[] memberKinds = new byte[0];
	public byte[] memberClasses = new byte[0];
	public byte[] memberStatusLevel = new byte[0];
	public String title;
	public short owner;
	public short[] scoresA;
	public short[] scoresB;
	public short[] scoresC;
	public byte[] dataBytes;
	public byte[] colors;
	public byte[] flags;
	public short total;
	public short[] timesC;
	public short[] timesD;
	public short[] costsA;
	public short[] xs;
	public short[] ys;
	public short[] hpValues;
	public short[] mpValues;
	public byte[] nameIndices;
	public byte[] auxA;
	public Image portrait;
	public Image[] portraits;

	/**
	 * Creates the instance on first use. Because the method is synchronized, two threads calling
	 * it first still share one instance.
	 */
	public static synchronized GroupData getInstance() {
		if (instance == null) {
			instance = new GroupData();
		}

		return instance;
	}

	/**
	 * Stores the given arrays as they are, not copies, so all eleven must have the same length.
	 * removeMember later shifts entries inside these same arrays before replacing them.
	 */
	public final void setMembers(int[] ids, NpcEntry[] entries, ByteTriple[] triples, String[] names, byte[] kinds,
		byte[] classes, short[] statuses, String[] statusTexts, byte[] statusFlags, byte[] statusModes,
		byte[] statusLevels) {
		this.memberIds = ids;
		this.memberEntries = entries;
		this.memberTriples = triples;
		this.memberNames = names;
		this.memberKinds = kinds;
		this.memberClasses = classes;
		this.memberStatus = statuses;
		this.memberStatusText = statusTexts;
		this.memberStatusFlag = statusFlags;
		this.memberStatusMode = statusModes;
		this.memberStatusLevel = statusLevels;
	}

	// Appends a member unless it is already listed or is the local player.
	public final void addMember(int id, NpcEntry entry, ByteTriple triple, String name, byte memberKind,
		byte memberClass, short status, String statusText, byte statusFlag, byte statusMode, byte statusLevel) {
		// An id already in the roster leaves everything unchanged.
		byte count = (byte) this.memberIds.length;

		for (byte index = 0; index < count; ++index) {
			if (this.memberIds[index] == id) {
				return;
			}
		}

		short newLength = (short) (this.memberIds.length + 1);
		// The local player's id is never added. Every other new member gets arrays one slot
		// longer.
		if (id != PlayerData.getInstance().playerId) {
			int[] ids = new int[newLength];
			NpcEntry[] entries = new NpcEntry[newLength];
			ByteTriple[] triples = new ByteTriple[newLength];
			String[] names = new String[newLength];
			byte[] kinds = new byte[newLength];
			byte[] classes = new byte[newLength];
			short[] statuses = new short[newLength];
			String[] statusTexts = new String[newLength];
			byte[] statusFlags = new byte[newLength];
			byte[] statusModes = new byte[newLength];
			byte[] statusLevels = new byte[newLength];

			// last is the new slot: existing members are copied below it and the new member fills
			// it. Example: with two members the arrays grow to 3, indexes 0 and 1 are copied and
			// the new member lands at 2.
			byte last = (byte) (ids.length - 1);

			for (byte index = 0; index < last; ++index) {
				ids[index] = this.memberIds[index];
				entries[index] = this.memberEntries[index];
				triples[index] = this.memberTriples[index];
				names[index] = this.memberNames[index];
				kinds[index] = this.memberKinds[index];
				classes[index] = this.memberClasses[index];
				statuses[index] = this.memberStatus[index];
				statusTexts[index] = this.memberStatusText[index];
				statusFlags[index] = this.memberStatusFlag[index];
				statusModes[index] = this.memberStatusMode[index];
				statusLevels[index] = this.memberStatusLevel[index];
			}
			ids[last] = id;
			entries[last] = entry;
			triples[last] = triple;
			names[last] = name;
			kinds[last] = memberKind;
			classes[last] = memberClass;
			statuses[last] = status;
			statusTexts[last] = statusText;
			statusFlags[last] = statusFlag;
			statusModes[last] = statusMode;
			statusLevels[last] = statusLevel;

			this.memberIds = ids;
			this.memberEntries = entries;
			this.memberTriples = triples;
			this.memberNames = names;
			this.memberKinds = kinds;
			this.memberClasses = classes;
			this.memberStatus = statuses;
			this.memberStatusText = statusTexts;
			this.memberStatusFlag = statusFlags;
			this.memberStatusMode = statusModes;
			this.memberStatusLevel = statusLevels;
			// The place-drop flag is raised only while the roster holds fewer than 20 entries
			// after the add.
			if (this.memberIds.length < 20) {
				GameScene.setPlaceDrop(true);
			}
			return;
		}
	}

	public final void removeMember(int id) {
		// Removing the local player's id changes nothing in the roster.
		if (id != PlayerData.getInstance().playerId) {
			int[] ids = this.memberIds;
			NpcEntry[] entries = this.memberEntries;
			ByteTriple[] triples = this.memberTriples;
			String[] names = this.memberNames;
			byte[] kinds = this.memberKinds;
			byte[] classes = this.memberClasses;
			short[] statuses = this.memberStatus;
			String[] statusTexts = this.memberStatusText;
			byte[] statusFlags = this.memberStatusFlag;
			byte[] statusModes = this.memberStatusMode;
			byte[] statusLevels = this.memberStatusLevel;

			byte count = (byte) ids.length;
			boolean found = false;

			for (byte index = 0; index < count; ++index) {
				if (ids[index] == id) {
					found = true;
					this.removedMemberName = names[index];
					byte last = (byte) (ids.length - 1);

					// shift the following members down over the removed one
					for (byte shift = index; shift < last; ++shift) {
						ids[shift] = ids[shift + 1];
						entries[shift] = entries[shift + 1];
						triples[shift] = triples[shift + 1];
						names[shift] = names[shift + 1];
						kinds[shift] = kinds[shift + 1];
						classes[shift] = classes[shift + 1];
						statuses[shift] = statuses[shift + 1];
						statusTexts[shift] = statusTexts[shift + 1];
						statusFlags[shift] = statusFlags[shift + 1];
						statusModes[shift] = statusModes[shift + 1];
						statusLevels[shift] = statusLevels[shift + 1];
					}
				}
			}

			// After the shift the final slot repeats the last member, so copying the first length
			// - 1 entries drops it. Removing B from [A, B, C] gives [A, C, C], then [A, C]. An id
			// not in the list keeps every entry.
			short newLength = (short) (found ? ids.length - 1 : ids.length);
			this.memberIds = new int[newLength];
			this.memberEntries = new NpcEntry[newLength];
			this.memberTriples = new ByteTriple[newLength];
			this.memberNames = new String[newLength];
			this.memberKinds = new byte[newLength];
			this.memberClasses = new byte[newLength];
			this.memberStatus = new short[newLength];
			this.memberStatusText = new String[newLength];
			this.memberStatusFlag = new byte[newLength];
			this.memberStatusMode = new byte[newLength];
			this.memberStatusLevel = new byte[newLength];

			byte remaining = (byte) this.memberIds.length;

			for (byte index = 0; index < remaining; ++index) {
				this.memberIds[index] = ids[index];
				this.memberEntries[index] = entries[index];
				this.memberTriples[index] = triples[index];
				this.memberNames[index] = names[index];
				this.memberKinds[index] = kinds[index];
				this.memberClasses[index] = classes[index];
				this.memberStatus[index] = statuses[index];
				this.memberStatusText[index] = statusTexts[index];
				this.memberStatusFlag[index] = statusFlags[index];
				this.memberStatusMode[index] = statusModes[index];
				this.memberStatusLevel[index] = statusLevels[index];
			}
		}

		// The search-assist flag is raised on every call, whether or not anything was removed.
		GameScene.setSearchAssist(true);
	}

	public final void updateMember(int id, short status, String statusText, byte statusFlag, byte statusMode,
		byte statusLevel) {
		byte count = (byte) this.memberIds.length;

		// Every entry with a matching id gets the new status fields, and its name and index are
		// recorded for the icon refresh. An unknown id changes nothing and raises no flag.
		for (byte index = 0; index < count; ++index) {
			if (id == this.memberIds[index]) {
				this.memberStatus[index] = status;
				this.memberStatusText[index] = statusText;
				this.memberStatusFlag[index] = statusFlag;
				this.memberStatusMode[index] = statusMode;
				this.memberStatusLevel[index] = statusLevel;
				this.updatedMemberName = this.memberNames[index];
				this.updatedMemberIndex = index;
				GameScene.setRefreshIcons(true);
			}
		}
	}

	/**
	 * Only the grid, the tables listed here and the roster are dropped. Scalars, title, scoresA to
	 * scoresC, xs, ys and the portraits keep their values.
	 */
	public final void clear() {
		this.grid = null;
		this.positions = null;
		this.timesA = null;
		this.tagsA = null;
		this.timesB = null;
		this.tagsB = null;
		this.tagsC = null;
		this.costsB = null;
		this.costsC = null;
		this.auxB = null;
		this.auxC = null;
		this.dirsA = null;
		this.dirsB = null;
		this.memberEntries = null;
		this.memberIds = null;
		this.memberStatusMode = null;
		this.memberStatus = null;
		this.memberStatusText = null;
		this.memberStatusFlag = null;
		this.memberTriples = null;
		this.memberNames = null;
		this.memberKinds = null;
		this.memberClasses = null;
		this.memberStatusLevel = null;
	}
}
