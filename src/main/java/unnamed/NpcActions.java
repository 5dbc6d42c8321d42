package unnamed;

/**
 * Which of the two NPC actions opened screen 24: false for action 8, true for action 27.
 */
public final class NpcActions {
	private static boolean flag;

	public static void setFlag(boolean value) {
		flag = value;
	}

	public static boolean getFlag() {
		return flag;
	}
}
