package unnamed;

/**
 * One result of a battle action on one unit: up to three effects (type, amount, sign), and the
 * display and status bytes that come with a result.
 */
public final class UnitEffect {
	/** 1 hp, 2 maxHp, 3 mp, 4 maxMp, 20 hp, 21 mp, 22 hp and mp. */
	public byte[] effectTypes = new byte[3];
	public short[] values = new short[3];
	/** 2 = add, other = subtract. */
	public byte[] signs = new byte[3];
	/** 1 = plain number. */
	public byte displayMode;
	/** 1-based status index, 0 = none. */
	public byte status;
	public byte statusDuration;
	/** 1 = the attacker moves to the target. */
	public byte approach;
}
