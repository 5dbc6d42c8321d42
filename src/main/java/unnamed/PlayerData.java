package unnamed;

/**
 * The own character: identity, the two stat sets, inventory, skills and timed effects. One
 * instance for the whole program; the reply handler fills the public fields.
 */
public final class PlayerData {
    private static PlayerData instance;

    /** Own player id, the first argument of every request. */
    public int playerId;
    public String playerName;
    /** Chat-channel open/closed bits. */
    public byte flags;

    /** Base/current values. */
    public PlayerStats stats = new PlayerStats();
    /** Shown totals and maxima. */
    public PlayerStats activeStats = new PlayerStats();

    public Item2[] items = new Item2[40];
    public byte itemCount;
    public boolean reloadRequested;

    /** Learned skills, parallel arrays of skillCount entries. */
    public short[] skillIds = new short[0];
    public byte[] skillLevels = new byte[0];
    public byte skillCount;
    /** Skill bar: skill id, cooldown counter, cooldown length and level per slot. */
    public short[] equippedIds = new short[4];
    public byte unlockedSlots;
    public int[] slotTimers = new int[4];
    public int[] slotValues = new int[4];
    public byte[] levels = new byte[4];
    public byte activeIndex;
    public byte fallbackIndex;
    public boolean dirty;
    public boolean skillMenuOpen;

    /** Timed item buffs. */
    public byte buffCount;
    public byte[] buffTypes = new byte[20];
    public short[] buffValues = new short[20];
    public short[] buffTimers = new short[20];
    /** Active skill effects; the same skill does not stack. */
    public short[] skillBuffIds = new short[8];
    public byte skillBuffCount;
    public int[] skillPowers = new int[8];
    public short[][] skillValues = new short[8][8];

    /** Slot 0 hp/mp kept across battles and map changes. */
    public short savedHp;
    public short savedMp;
    public byte round;
    public byte tileCol;
    public byte tileRow;
    public int posX;
    public int posY;

    public static PlayerData getInstance() {
        if (instance == null) {
            instance = new PlayerData();
        }
        return instance;
    }

    /** Total count of an item id; a non-stackable item counts 1. */
    public final int countItem(short id) {
        int total = 0;
        for (int i = 0; i < itemCount; i++) {
            if (items[i] != null && items[i].id == id) {
                total += items[i].isStackable() ? items[i].count : 1;
            }
        }
        return total;
    }

    /** First slot holding the id, -1 if none. */
    public final byte findSlot(short id) {
        for (byte i = 0; i < itemCount; i++) {
            if (items[i] != null && items[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    public final Item2 getItem(byte slot) {
        return items[slot].copy();
    }

    private int findStack(Item2 item) {
        if (item.isStackable()) {
            for (int i = 0; i < itemCount; i++) {
                if (items[i] != null && items[i].id == item.id) {
                    return i;
                }
            }
        }
        return -1;
    }

    public final boolean isBagFull(Item2 item) {
        return findStack(item) < 0 && itemCount >= items.length;
    }

    /** Merges into a stack of the same id, else takes the next free slot. */
    public final void addItem(Item2 item) {
        int slot = findStack(item);
        if (slot >= 0) {
            items[slot].count += item.count;
        } else if (itemCount < items.length) {
            items[itemCount++] = item;
        }
    }

    public final void addItem(short id, byte n) {
        byte slot = findSlot(id);
        Item2 item;
        if (slot >= 0) {
            item = items[slot].copy();
        } else {
            item = new Item2();
            item.id = id;
        }
        item.count = n;
        if (slot >= 0 && !item.isStackable()) {
            for (byte i = 0; i < n; i++) {
                Item2 one = item.copy();
                one.count = 1;
                addItem(one);
            }
        } else {
            addItem(item);
        }
    }

    public final void addItem(short id) {
        addItem(id, (byte) 1);
    }

    public final void useItem(short id) {
        changeItem(id, (byte) 1);
    }

    /** Removes n items of the id, then compacts. */
    public final void changeItem(short id, byte n) {
        for (int i = 0; i < itemCount && n > 0; i++) {
            Item2 item = items[i];
            if (item != null && item.id == id) {
                if (item.isStackable() && item.count > n) {
                    item.count -= n;
                    n = 0;
                } else {
                    n -= item.isStackable() ? item.count : 1;
                    items[i] = null;
                }
            }
        }
        compact();
    }

    /** n == 0 empties the slot, else takes n off its count. No compaction. */
    public final void decreaseSlot(int slot, byte n) {
        if (slot < 0 || items[slot] == null) {
            return;
        }
        if (n == 0) {
            items[slot] = null;
        } else {
            items[slot].count -= n;
            if (items[slot].count <= 0) {
                items[slot] = null;
            }
        }
    }

    /** Moves the filled slots to the front in place and recounts them. */
    public final void compact() {
        int j = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                Item2 item = items[i];
                items[i] = null;
                items[j++] = item;
            }
        }
        itemCount = (byte) j;
    }

    /** decreaseSlot, then compact; n may be -1 to give one back. */
    public final void removeItem(int slot, byte n) {
        decreaseSlot(slot, n);
        compact();
    }

    /** What the warehouse holds: saveItem adds the copies deposited, each STORAGE answer replaces the whole list. */
    public Item2[] storage = new Item2[40];
    public byte storageCount;

    /** True when the warehouse has no room for the item. */
    public final boolean canAccept(Item2 item) {
        for (int i = 0; i < storageCount; i++) {
            if (item.isStackable() && storage[i].id == item.id) {
                return false;
            }
        }
        return storageCount >= storage.length;
    }

    public final void saveItem(Item2 item) {
        for (int i = 0; i < storageCount; i++) {
            if (item.isStackable() && storage[i].id == item.id) {
                storage[i].count += item.count;
                return;
            }
        }
        if (storageCount < storage.length) {
            storage[storageCount++] = item;
        }
    }

    public final void applyPending() {
        dirty = true;
    }

    public final void setTile(byte col, byte row) {
        tileCol = col;
        tileRow = row;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }
}
