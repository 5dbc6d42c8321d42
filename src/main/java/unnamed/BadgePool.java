/*
 * Keeps a fixed pool of up to 20 reusable badges, of which the first count are live. allocate
 * creates badges lazily, and releaseAll resets them but keeps the objects for reuse.
 */
package unnamed;

public final class BadgePool {
    private static byte count = 0;
    private static Badge[] pool = new Badge[20];

    public static Badge getBadge(byte index) {
        // Any index outside 0 to count - 1 returns null.
        if (index >= 0 & index < count) {
            return pool[index];
        }
        return null;
    }

    public static void releaseAll() {
        for (byte i = 0; i < count; i++) {
            if (pool[i] != null) {
                pool[i].reset();
            }
        }
        count = 0;
    }

    public static byte getCount() {
        return count;
    }

    /**
     * size must not exceed 20, the length of pool.
     */
    public static void allocate(byte size) {
        count = size;
        for (int i = 0; i < size; i++) {
            if (pool[i] == null) {
                pool[i] = new Badge();
            }
        }
    }
}
