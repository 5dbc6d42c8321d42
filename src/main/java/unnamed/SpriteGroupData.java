package unnamed;

/**
 * Plain data holder; all fields are public and filled in by callers.
 */
public final class SpriteGroupData {
	public short typeId;
	public byte level;
	public ComponentPart[] parts;
}
