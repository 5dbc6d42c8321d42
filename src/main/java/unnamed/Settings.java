package unnamed;

/**
 * Mode of the screen opened as 1 from the NPC menu: "Яркий" sets it, "Составлять" clears it.
 */
public final class Settings {
	public static boolean enabled;

	public static void setEnabled(boolean value) {
		enabled = value;
	}
}
