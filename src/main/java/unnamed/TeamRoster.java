/*
 * Holds one team in static fields: an active flag, the captain id, a member count, a ready flag
 * and parallel arrays of ids, names, ranks, levels and flags indexed by member position. Only the
 * first count entries are treated as members. setActive is synchronized and refreshes the MainMenu
 * items on every change. reset clears the active flag, the captain and the count but leaves the
 * arrays in place.
 */
package unnamed;

public final class TeamRoster {
    private static boolean active = false;
    private static int captainId = -1;
    private static byte count = 0;
    private static int[] ids = null;
    private static String[] names = null;
    private static byte[] ranks = null;
    private static byte[] levels = null;
    private static byte[] flags = null;
    private static boolean ready = false;

    public static void reset() {
        active  = false;
        captainId = -1;
        count   = 0;
    }

    public static boolean isActive() {
        return active;
    }

    public static synchronized void setActive(boolean value) {
        active = value;
        MainMenu.updateItems();
    }

    public static int getCaptainId() {
        return captainId;
    }

    public static void setCaptainId(int id) {
        captainId = id;
    }

    public static byte getCount() {
        return count;
    }

    public static void setCount(byte value) {
        count = value;
    }

    public static int[] getIds() {
        return ids;
    }

    public static int getIdAt(byte index) {
        return ids[index];
    }

    public static void setIds(int[] values) {
        ids = values;
    }

    public static String getNameAt(byte index) {
        return names[index];
    }

    public static String[] getNames() {
        return names;
    }

    public static void setNames(String[] values) {
        names = values;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void setReady(boolean value) {
        ready = value;
    }

    // найти имя по id
    public static String findNameById(int id) {
        // It returns an empty string when no member in the first count entries has the id. Only
        // the first match is used.
        String name = "";

        for(int index = 0; index < count; ++index) {
            if (ids[index] == id) {
                name = names[index];
                break;
            }
        }

        return name;
    }

    // геттеры/сеттеры ranks/flags
    public static byte[] getRanks() {
        return ranks;
    }

    public static void setRanks(byte[] values) {
        ranks = values;
    }

    public static byte[] getFlags() {
        return flags;
    }

    public static void setFlags(byte[] values) {
        flags = values;
    }

    // удалить участника; при остатке меньше двух или удалении себя группа распускается
    public static String removeMember(int id) {
        String name = "";
        // While the team is inactive, nothing changes and an empty string is returned.
        if (active) {
            for(int index = 0; index < count; ++index) {
                if (ids[index] == id) {
                    name = names[index];
                    // The count is decremented before the shift, so copying j + 1 into j for j <
                    // count reaches the old last entry. Example: with count 4, removing index 1
                    // leaves count 3 and copies index 2 to 1 and index 3 to 2.
                    --count;
                    if (count < 2) {
                        // When the team is dissolved here, the arrays keep the removed entry, but
                        // the count has already dropped.
                        setActive(false);
                        break;
                    }

                    if (PlayerData.getInstance().playerId == id) {
                        setActive(false);
                        break;
                    }

                    int j = index;

                    while(j < count) {
                        ids[j] = ids[j + 1];
                        names[j] = names[j + 1];
                        ranks[j] = ranks[j + 1];
                        levels[j] = levels[j + 1];
                        flags[j] = flags[j + 1];
                        ++j;
                    }
                    break;
                }
            }
        }

        return name;
    }

    public static byte[] getLevels() {
        return levels;
    }

    public static void setLevels(byte[] values) {
        levels = values;
    }
}
