package unnamed;

/**
 * One skill definition, built by GameScene.loadSkill. Per-level tables are indexed by level - 1.
 */
public final class SkillInfo {
    public short id;
    public String name;
    public String description;
    /** Text of each level, read by describeLevel. */
    public String[] levelTexts;
    public short icon;
    /** Level required to learn it. */
    public byte level;
    /** 0 = unclassed. */
    public byte classId;
    public byte side;
    /** 3 = any. */
    public byte sideGroup;
    public byte prerequisite;
    /** Skill points needed to improve it. */
    public short requiredPoints;
    /** Mana spent per use. */
    public short cost;
    /** Per-level multiplier: cooldown and buff duration are rank * 16. */
    public short[] ranks;
    /** [effect][level] amounts, parallel to effectKinds/effectModes. */
    public short[][] effectValues;
    public byte[] effectKinds;
    /** 2 = add, else subtract. */
    public byte[] effectModes;

    /** Turn battle. */
    public short index;
    public byte passive;
    /** 2 = needs no target. */
    public byte targetType;
    /** 1 enemy side, 2 own side. */
    public byte mode;
    public short[] textA;
    public short[] textB;
    public short[] animNames;

    /** Map. */
    public byte[] sizes;
    public byte size;
    public byte resetsPosition;
    public byte statusSlot;
    public byte inflictsStatus;
    /** Per-level status duration / shown amount. */
    public byte[] texts;
    public byte waitSteps;
    /** 1 chains to attack, 2 self effect. */
    public byte kind;
    /** Overlay start frame. */
    public byte offset;

    public final String describeLevel(int levelIndex) {
        if (levelTexts == null || levelIndex < 0 || levelIndex >= levelTexts.length) {
            return "";
        }
        return levelTexts[levelIndex];
    }
}
