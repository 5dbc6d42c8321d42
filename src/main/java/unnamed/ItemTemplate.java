/*
 * Plain data holder for one item: sprite, pixel, mask and palette data, stat requirements, drawing
 * origin, duration and maximum durability, in public fields with no logic.
 */
package unnamed;

public final class ItemTemplate {
	public short spriteId;
	public byte type;
	public short size;
	public byte[] pixelData;
	public byte paletteIndex;
	public byte requiredType;
	public byte requiredClass;
	public byte rank;
	public short requiredLevel;
	public short requiredAgility;
	public short requiredStrength;
	public short requiredIntelligence;
	public short originX;
	public short originY;
	public short duration;
	public byte[] mask;
	public int[] offsets;
	public int[] colors;
	public int maxDurability;
}
