package unnamed;

/**
 * One unit on the map or in a turn battle: the player (slot 0), monsters, NPCs, map objects and
 * pets. Kept in SlotTable and reused after clear().
 */
public final class Actor {
    public String key;
    public boolean active;
    public byte slotIndex = -1;
    public String name;
    /** Magenta tag drawn above the name. */
    public String label;
    public int color;
    /** -1 dead, 0 player, 1 monster, 2 NPC, 3 map object, 4 ally, 5 tile animation, 6 pet. */
    public byte kind;
    public boolean isHero;
    public boolean spawned;
    public boolean ready;

    public short hp;
    public short maxHp;
    public short mp;
    public short maxMp;
    public short poisonDamage;
    public short totalDamage;

    /** Bottom-centre anchor, and the top-left corner drawn from it. */
    public int centerX;
    public int centerY;
    public int screenX;
    public int screenY;
    public int width;
    public int height;
    public int targetX;
    public int targetY;
    public int drawOffsetX;
    public int drawOffsetY;

    /** 5 attack, 6 and up skill, -1 finished. */
    public int state;
    public int savedState;
    public byte prevState;
    public byte dir;
    public byte facing;
    public byte frame;
    public boolean animating;
    public int sheetIndex;
    public int equipIndex;
    public int auraIndex;
    public int partIndex;
    public int partX;
    public int partY;
    public byte auraFrame;
    public boolean auraOn;

    public int hitX;
    public int hitY;
    public int hitW;
    public int hitH;
    /** 0 physical. */
    public byte grade;
    /** Index 0 poison, 1 stun. */
    public byte[] statusActive = new byte[2];
    public byte[] statusLeft = new byte[2];
    /** Float-text history, newest first. */
    public short[][] popups = new short[5][];
    public boolean usesAltIcon;
    public boolean frozen;

    /** -1 respawn wait, 0/2 none, 1 patrol, 3 chase, 4 walk home, 5 attack. */
    public byte mode;
    public short waitTimer;
    public byte stayTimer;
    public short targetIndex = -1;
    public byte moveStep;
    public boolean canMove;
    public boolean inCollision;
    public short spriteIndex;

    public final void clear() {
        key = null;
        active = false;
        name = null;
        label = null;
        color = 0;
        kind = -1;
        isHero = false;
        spawned = false;
        ready = false;
        hp = maxHp = mp = maxMp = 0;
        centerX = centerY = screenX = screenY = width = height = 0;
        targetX = targetY = drawOffsetX = drawOffsetY = 0;
        state = savedState = -1;
        prevState = -1;
        dir = facing = frame = 0;
        animating = false;
        sheetIndex = equipIndex = auraIndex = partIndex = partX = partY = 0;
        auraFrame = 0;
        auraOn = false;
        hitX = hitY = hitW = hitH = 0;
        grade = 0;
        usesAltIcon = false;
        frozen = false;
        mode = 0;
        waitTimer = 0;
        stayTimer = 0;
        moveStep = 0;
        canMove = false;
        inCollision = false;
        spriteIndex = 0;
        clearPath();
        setTarget(-1);
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setTarget(int index) {
        targetIndex = (short) index;
    }

    public final void setCondition(int kind) {
        this.kind = (byte) kind;
    }

    /** false lets respawnActors bring the actor back, true marks it as spawned. */
    public final void resetMovement(boolean spawned) {
        this.spawned = spawned;
    }

    /** Drops what is left of the previous life before a respawn. */
    public final void clearPath() {
        poisonDamage = 0;
        totalDamage = 0;
        statusActive = new byte[2];
        statusLeft = new byte[2];
        popups = new short[5][];
        auraOn = false;
    }
}
