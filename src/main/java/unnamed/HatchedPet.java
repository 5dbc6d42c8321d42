package unnamed;

/**
 * A hatched pet (pet kinds 2 and 3); fields are filled by the reply parser.
 */
public final class HatchedPet {
	public String name;
	public int exp;
	public int expNext;
	public byte level;
	public short skillId;
	public short attack;
	public short magicAttack;
	public short accuracy;
	public short dodge;
	public short hp;
	public short mp;
	public byte evolutions;
}
