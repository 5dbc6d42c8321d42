/*
 * Static store of world view values shared across the program, each exposed only through a plain
 * getter and setter with no checks. Until set, bytes and ints read -1, flags read false and both
 * lists read null. The list getters return the stored array itself, so changes made through one
 * are seen by every reader.
 */
package unnamed;

public final class WorldState {

    private static byte phase = -1;
    private static boolean ready = false;
    private static byte areaId = -1;
    private static BuildingDef[] buildingList = null;
    private static ShopItem[] npcList = null;
    private static boolean dirty = false;
    private static byte selectedIndex = -1;
    private static boolean visible = false;
    private static byte direction = -1;
    /**
     * Scroll position and zoom share the -1 default, so callers cannot tell an unset value from a
     * stored -1.
     */
    private static int scrollX = -1;
    private static int scrollY = -1;
    private static int zoom = -1;

    public static boolean getReady() { return ready; }
    public static void setReady(boolean v) { ready = v; }

    public static byte getAreaId() { return areaId; }
    public static void setAreaId(byte v) { areaId = v; }

    public static BuildingDef[] getBuildingList() { return buildingList; }
    public static void setBuildingList(BuildingDef[] v) { buildingList = v; }

    public static boolean getDirty() { return dirty; }
    public static void setDirty(boolean v) { dirty = v; }

    public static byte getSelectedIndex() { return selectedIndex; }
    public static void setSelectedIndex(byte v) { selectedIndex = v; }

    public static boolean getVisible() { return visible; }
    public static void setVisible(boolean v) { visible = v; }

    public static byte getDirection() { return direction; }
    public static void setDirection(byte v) { direction = v; }

    public static int getScrollX() { return scrollX; }
    public static void setScrollX(int v) { scrollX = v; }

    public static int getScrollY() { return scrollY; }
    public static void setScrollY(int v) { scrollY = v; }

    public static int getZoom() { return zoom; }
    public static void setZoom(int v) { zoom = v; }

    public static byte getPhase() { return phase; }
    public static void setPhase(byte v) { phase = v; }

    public static ShopItem[] getNpcList() { return npcList; }
    public static void setNpcList(ShopItem[] v) { npcList = v; }
}
