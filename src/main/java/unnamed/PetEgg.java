package unnamed;

/**
 * A pet egg (pet kinds 0 and 1); fields are filled by the reply parser. flag set shows the stat
 * bonuses.
 */
public final class PetEgg {
	public String name;
	public int exp;
	public int expNext;
	public byte hunger;
	public byte level;
	public short strength;
	public short strengthBonus;
	public short dexterity;
	public short dexterityBonus;
	public short intelligence;
	public short intelligenceBonus;
	public boolean flag;
}
