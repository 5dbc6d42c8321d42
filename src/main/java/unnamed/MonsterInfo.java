package unnamed;

/** Stats of one monster (or hero) kind on the current map. */
public final class MonsterInfo {
    public short id;
    public String name;
    public short maxHp;
    public short maxMp;
    /** Attack class is gradeCount - 1. */
    public byte gradeCount;
    /** Aggro radius in tiles. */
    public byte radius;
    public boolean canCapture;
    /** Damage cut per mille. */
    public short discount;
    public short physicalDefense;
    public short magicDefense;
    public short critResist;
    public short baseAttack;
    public short magicPower;
    public short accuracy;

    public final void reset() {
        id = 0;
        name = null;
        maxHp = maxMp = 0;
        gradeCount = radius = 0;
        canCapture = false;
        discount = physicalDefense = magicDefense = critResist = baseAttack = magicPower = accuracy = 0;
    }
}
