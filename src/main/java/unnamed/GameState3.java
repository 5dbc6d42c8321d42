/*
 * Holds shared static values for another part of the program, each with a plain getter and setter.
 * The only logic is isSecondMode. Index and byte fields start at -1, arrays at null and playerName
 * at an empty string, so readers must allow for these before anything is set. Several accessor
 * names differ from the field they reach: isActive returns ready, isVisibleFlag returns active,
 * and getSelectedSlot/setSelectedSlot use lastIndex.
 */
package unnamed;

public final class GameState3 {
    /**
     * Read through isVisibleFlag and written through setActive.
     */
    private static boolean active = false;
    private static boolean paused = false;
    private static byte mode = 0;
    private static int score = 0;
    private static String playerName = "";
    /**
     * Exposed as getSelectedSlot and setSelectedSlot.
     */
    private static int lastIndex = -1;
    private static int pendingIndex = -1;
    private static String title;
    private static String subtitle;
    /**
     * Read through isActive, written through setReady.
     */
    private static boolean ready = false;
    private static byte stage = -1;
    /**
     * placeCount is stored separately from the arrays below, so nothing here ties it to their
     * lengths.
     */
    private static byte placeCount = -1;
    /**
     * The arrays are stored as the given references, so later writes to an array are seen by every
     * reader.
     */
    private static byte[] placeIds = null;
    private static String[] names = null;
    private static byte[] placeCosts = null;
    private static boolean loaded = false;
    private static byte phase = -1;
    private static boolean visible = false;
    private static byte index = -1;
    private static int[] values = null;
    private static int[] counts = null;
    private static String[] labels = null;
    private static String[] descriptions = null;
    private static boolean locked = false;
    private static byte kind = -1;

    public static boolean isActive() {
        // Returns ready, not active; active is read with isVisibleFlag.
        return ready;
    }

    public static void setReady(boolean value) {
        ready = value;
    }

    public static byte getStage() {
        return stage;
    }

    public static void setStage(byte value) {
        stage = value;
    }

    public static byte getPlaceCount() {
        return placeCount;
    }

    public static void setPlaceCount(byte value) {
        placeCount = value;
    }

    public static byte[] getPlaceIds() {
        return placeIds;
    }

    public static void setPlaceIds(byte[] value) {
        // Stores the caller's array itself; a later change to it by the caller also changes what
        // getPlaceIds returns.
        placeIds = value;
    }

    public static String[] getNames() {
        return names;
    }

    public static void setNames(String[] value) {
        names = value;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static void setLoaded(boolean value) {
        loaded = value;
    }

    public static byte getPhase() {
        return phase;
    }

    public static void setPhase(byte value) {
        phase = value;
    }

    public static boolean isVisible() {
        return visible;
    }

    public static void setVisible(boolean value) {
        visible = value;
    }

    public static byte getIndex() {
        return index;
    }

    public static void setIndex(byte value) {
        index = value;
    }

    public static int[] getValues() {
        return values;
    }

    public static void setValues(int[] value) {
        values = value;
    }

    public static int[] getCounts() {
        return counts;
    }

    public static void setCounts(int[] value) {
        counts = value;
    }

    public static String[] getLabels() {
        return labels;
    }

    public static void setLabels(String[] value) {
        labels = value;
    }

    public static String[] getDescriptions() {
        return descriptions;
    }

    public static void setDescriptions(String[] value) {
        descriptions = value;
    }

    public static boolean isLocked() {
        return locked;
    }

    public static void setLocked(boolean value) {
        locked = value;
    }

    public static byte getKind() {
        return kind;
    }

    public static void setKind(byte value) {
        kind = value;
    }

    public static byte getMode() {
        return mode;
    }

    public static void setMode(byte value) {
        mode = value;
    }

    public static int getScore() {
        return score;
    }

    public static void setScore(int value) {
        score = value;
    }

    public static String getPlayerName() {
        return playerName;
    }

    public static void setPlayerName(String value) {
        playerName = value;
    }

    public static boolean isVisibleFlag() {
        // Returns the active field, the one set by setActive.
        return active;
    }

    public static void setActive(boolean value) {
        active = value;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void setPaused(boolean value) {
        paused = value;
    }

    public static byte[] getPlaceCosts() {
        return placeCosts;
    }

    public static void setPlaceCosts(byte[] value) {
        placeCosts = value;
    }

    public static int getSelectedSlot() {
        // Reads lastIndex, which starts at -1.
        return lastIndex;
    }

    public static void setSelectedSlot(int value) {
        lastIndex = value;
    }

    public static int getPendingIndex() {
        return pendingIndex;
    }

    public static void setPendingIndex(int value) {
        pendingIndex = value;
    }

    public static boolean isSecondMode() {
        // True only when mode equals 2; mode starts at 0.
        return mode == 2;
    }

    public static String getTitle() {
        return title;
    }

    public static void setTitle(String value) {
        title = value;
    }

    public static String getSubtitle() {
        return subtitle;
    }

    public static void setSubtitle(String value) {
        subtitle = value;
    }
}
