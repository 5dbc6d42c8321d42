package unnamed;

/** One action of a battle round as the server resolved it. */
public final class PendingAction {
    public short actorId;
    /** 0 = animated action. */
    public byte kind;
    /** 4 and below is a plain attack. */
    public short skillId;
    /** Unit ids hit, one Result each. */
    public short[] targets;
    public Result[] results;

    /** What the action did to one target. */
    public static final class Result {
        /** Three entries: 1 hp, 2 maxHp, 3 mp, 4 maxMp, 20/21 hp/mp, 22 % of both. */
        public byte[] effectTypes = new byte[3];
        /** 2 adds, anything else subtracts. */
        public byte[] signs = new byte[3];
        public short[] values = new short[3];
        /** 1 shows a plain number. */
        public byte displayMode;
        /** 1-based status index, 0 none. */
        public byte status;
        public byte statusDuration;
        /** 1 moves the attacker to the target. */
        public byte approach;
    }
}
