package unnamed;

/**
 * Screen size, the start-up values of gs.ini and the game loop delays.
 */
public final class ScreenSize {
	public static short width;
	public static short height;
	/** Distribution channel sent at registration (gs.ini short). */
	public static short channel;
	/** gs.ini flag byte == 1: registration costs an SMS. */
	public static boolean paidRegistration;
	/** Name tags: 1 = own actor only, 2 = all. */
	public static byte mode = 2;
	/** > 0 draws NPC captions. */
	public static byte labelMode = 1;
	/** Number of skill ids; the skill table loader sets it. */
	public static int maxSkills;
	/** GameLoop sleeps tickDelay ms after each update and paintDelay ms after each repaint. */
	public static short tickDelay = 50;
	public static short paintDelay = 30;
}
