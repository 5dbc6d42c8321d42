/*
 * Holds one unit's id with a count and an array of UnitEffect results.
 */
package unnamed;

public final class UnitEffects {
	public short unitId;
	public byte count;
	public UnitEffect[] parts;
}
