/*
 * Runs one turn-based battle as a lazily created singleton: startBattle builds units, sprite
 * sheets, images and skill cooldown gauges from setups and unitCount, which must be filled in
 * first, along with renderer. update is called each tick and drives the phase machine in state,
 * while paint draws the current phase and also moves the intro from phase 0 to 1 once its
 * animation has finished. handleKey walks the menus and sends every chosen command through
 * NetSender.sendBattleAction; the outcomes come back as pendingEffects and pendingActions, which
 * processTurn plays out in phase 7. Phase timing rests on the shared Fonts.frameCount, which many
 * steps reset to zero to start a new timed stretch.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Turn-based battle screen: manages combat flow, skill menus, and animations */
public final class BattleScreen {

    // ────── Singleton ──────
    private static BattleScreen instance;

    /**
     * Synchronized so that two threads asking at once cannot each build their own instance; the
     * same object is reused for every battle after that.
     */
    public static synchronized BattleScreen getInstance() {
        if (instance == null) instance = new BattleScreen();
        return instance;
    }

    /** Scene that owns the battle drawer and map */
    public GameScene renderer;

    // ────── Battle state ──────
    // Battle metadata
    /** Battle kind; kind 2 disables the rucksack */
    public byte battleKind;
    /** Total units participating */
    public byte unitCount;
    /** Units on side 0 */
    private byte sideZeroCount;
    /** Units on side 1 */
    private byte sideOneCount;
    /** The side the local player is on (0 or 1) */
    private byte playerSide;
    /** Slot index of the local player's unit */
    public byte activeUnit;
    /** Per-unit setup data of the battle */
    public UnitSetup[] setups;
    /** Action results to animate */
    public PendingAction[] pendingActions;
    /** Per-unit effect data for status changes */
    public UnitEffects[] pendingEffects;
    /** Action type: 0=skill, 1=item */
    public byte actionType;
    /** Selected skill ID or item slot for the current action */
    public short selectedSkillId;
    /** Target code: (slot << 8) + side */
    private short targetCode;
    /** The skill chosen from the skill list */
    public short chosenSkill;
    /** Battle phase: 0=intro, 1=main menu, 2=skill, 3=rucksack, 4=side-1 target, 5=side-0 target, 6=waiting, 7=animating, 9=end */
    public byte state = 0;
    /** 1 = player's side won, other non-zero = opposing side won */
    public byte retreatFlag;
    /** Current animation phase (-1 = effects, 0+ = action index) */
    private byte actionIndex = 0;
    /** Index of current actor in pending actions */
    private byte actorIndex;
    /** Set once the previous action has been applied; the next one starts while it is set */
    public boolean actionDone;
    /** Main menu cursor */
    public byte menuCursor = 0;
    /** Number of type-11 items listed in the rucksack */
    private byte skillCount;
    /** Rounds since the rucksack was last used, capped at 3 */
    private byte rucksackCharge;
    /** Value sent along with every battle command */
    public byte mapLayer;
    /** Items shown in the rucksack */
    private Item2[] skillList;
    /** Slot indices of rucksack items in inventory */
    private short[] skillSlots;
    /** Status message */
    public String message;

    // Unit layout
    /** Unit X positions: side 0 rows 0–2, then side 1 rows 0–2 */
    public short[] menuXs = {149, 125, 125, 22, 46, 46};
    /** Unit Y positions: side 0 rows 0–2, then side 1 rows 0–2 */
    public short[] menuYs = {156, 125, 190, 156, 125, 190};
    /** Life bar X positions for each side */
    public short[] sideX = {171, 1};
    /** Life bar Y positions for each row */
    public short[] rowY = {109, 70, 146};

    // Cached images
    private Image battleImg;
    private Image timerImg;
    private Image lifeFrameImg;
    private Image lifeImg;
    private Image startImg;
    private Image endImg;
    private Image winImg;

    // Skill list selection
    /** Skill list cursor position */
    public short listCursor;
    /** Skill cooldown gauge (0 … actionGaugeMax) */
    public short[] actionGauge;
    /** Skill cooldown gauge maximum */
    public short[] actionGaugeMax;
    /** Skill definitions from player data */
    public SkillInfo[] skillDefs;

    /** Battle resources loaded */
    private static boolean ready = false;

    // ────── Battle setup ──────

    /** Initialize the battle screen from the current setups */
    public final void startBattle() {
        // Cleared first so paint draws nothing while images, sheets and slots are rebuilt below.
        ready = false;

        // Slot 0 is read before SlotTable.clearAll wipes the slots, so the hp and mp saved to
        // PlayerData are the values from before the battle.
        Actor battler = SlotTable.getSlot(0);
        PlayerData pd = PlayerData.getInstance();
        pd.savedHp = battler.hp;
        pd.savedMp = battler.mp;
        listCursor = 0;
        pd.round = 0;

        Music.play(1);

        // The item menu is created only once and then kept for later battles.
        if (ScreenController.getInstance().itemMenu == null)
            ScreenController.getInstance().itemMenu = new ItemMenu(ScreenController.getInstance());

        message = null;
        renderer.enabled = false;
        // Starting the charge at its cap of 3 lets the rucksack open in the very first round;
        // after each use it is set back to 0.
        rucksackCharge = 3;
        mapLayer = 1;
        retreatFlag = 0;
        state = 0;
        sideZeroCount = 0;
        sideOneCount = 0;

        // Converts pixel centre to tile coordinates with 16-pixel tiles, one tile up; for example
        // centre (80, 64) gives tile (5, 3). This must run before the slots are cleared.
        pd.setTile((byte) (battler.centerX / 16), (byte) (battler.centerY / 16 - 1));
        pd.setPosition(battler.centerX, battler.centerY);

        renderer.drawer.reset();
        // Builds the rucksack list now and resets the grid selection, so the first open of the
        // rucksack already has contents.
        buildSkillList();

        // Five sprite slots: indices 0 to 3 hold the four body type and variant pairs, and index 4
        // holds the units whose setup kind is not 0.
        renderer.drawer.sheets = new SpriteAnimation[5];
        renderer.drawer.typeImages = new Image[5];

        SlotTable.clearAll();
        // After resizing, slot i stands for setups[i] for every i below unitCount; every loop in
        // this class relies on that pairing.
        SlotTable.resize(unitCount);

        renderer.drawer.drawOrder = new byte[unitCount];
        // The map's typeId is set to the unit count.
        renderer.map.map.typeId = unitCount;

        battleImg = Fonts.loadImage("battle_pk");
        timerImg = Fonts.loadImage("timer");
        lifeFrameImg = Fonts.loadImage("lifeframe");
        lifeImg = Fonts.loadImage("life");
        startImg = Fonts.loadImage("battleStart");
        endImg = Fonts.loadImage("battleEnd");
        if (battleKind == 2) Fonts.loadImage("bagua");
        winImg = Fonts.loadImage("win");

        // Create unit objects for all fighters
        for (byte i = 0; i < unitCount; i++) {
            // Each slot is cleared and switched on, and its hp and maxHp come from setups[i].hp,
            // so units start at full life.
            Actor unit = SlotTable.getSlot(i);
            unit.clear();
            unit.setActive(true);
            unit.hp = unit.maxHp = setups[i].hp;
            unit.ready = true;
            renderer.drawer.drawOrder[i] = i;

            // Units with a non-zero kind look up the badge whose slot equals their refId and take
            // its label as their name. All such units share sprite slot 4, so the last badge
            // loaded sets the image for all of them.
            if (setups[i].kind != 0) {
                for (byte j = 0; j < BadgePool.getCount(); j++) {
                    Badge b = BadgePool.getBadge(j);
                    if (b.slot == setups[i].refId) {
                        renderer.drawer.sheets[4] = new SpriteAnimation("n" + b.imageId);
                        renderer.drawer.typeImages[4] = Fonts.loadSpriteImage("n" + b.imageId);
                        unit.name = b.label;
                    }
                }
                // Condition 1 marks these badge units, while setup kind 0 units get condition 0
                // below.
                unit.setCondition(1);
                unit.spriteIndex = 4;
            } else {
                // Body type and variant pick the sprite slot: (1,1) is 0, (1,2) is 1, (2,1) is 2
                // and (2,2) is 3. Each sheet is loaded the first time a unit needs it and shared
                // after that.
                if (setups[i].bodyType == 1 && setups[i].bodyVariant == 1) {
                    unit.spriteIndex = 0;
                    if (renderer.drawer.sheets[0] == null) {
                        renderer.drawer.sheets[0] = new SpriteAnimation("a1", "1");
                        renderer.drawer.typeImages[0] = Fonts.loadSpriteImage("1");
                    }
                } else if (setups[i].bodyType == 1 && setups[i].bodyVariant == 2) {
                    unit.spriteIndex = 1;
                    if (renderer.drawer.sheets[1] == null) {
                        renderer.drawer.sheets[1] = new SpriteAnimation("a15", "3");
                        renderer.drawer.typeImages[1] = Fonts.loadSpriteImage("3");
                    }
                } else if (setups[i].bodyType == 2 && setups[i].bodyVariant == 1) {
                    unit.spriteIndex = 2;
                    if (renderer.drawer.sheets[2] == null) {
                        renderer.drawer.sheets[2] = new SpriteAnimation("a27", "5");
                        renderer.drawer.typeImages[2] = Fonts.loadSpriteImage("5");
                    }
                } else if (setups[i].bodyType == 2 && setups[i].bodyVariant == 2) {
                    unit.spriteIndex = 3;
                    if (renderer.drawer.sheets[3] == null) {
                        renderer.drawer.sheets[3] = new SpriteAnimation("a40", "7");
                        renderer.drawer.typeImages[3] = Fonts.loadSpriteImage("7");
                    }
                }
                unit.setCondition(0);
                unit.name = setups[i].name;
                // The unit whose refId equals the local player's id sets playerSide and
                // activeUnit; HP bars, paralysis checks and target codes all depend on these two
                // values.
                if (setups[i].refId == pd.playerId) {
                    playerSide = setups[i].side;
                    activeUnit = i;
                }
            }
        }

        // Tells the drawer how many units to handle, matching the drawOrder array filled above.
        renderer.drawer.setCount(unitCount);

        // Position units on the two sides of the battle arena
        for (byte i = 0; i < unitCount; i++) {
            // Each side reads its own half of the layout tables by row; for example, a side-1 unit
            // in row 1 reads index 4 and stands at (46, 125).
            Actor unit = SlotTable.getSlot(i);
            // row must be 0–2; side 1 reads the second half of the layout tables. Only kind-0
            // side-1 units get facing 2.
            if (setups[i].side == 0) {
                // The side counts turn slot indices into target codes: slots below sideZeroCount
                // are treated as side 0, so setups are expected to list side-0 units first.
                sideZeroCount++;
                unit.facing = 0;
                unit.centerX = menuXs[setups[i].row];
                unit.centerY = menuYs[setups[i].row];
            } else {
                sideOneCount++;
                if (setups[i].kind == 0) unit.facing = 2;
                // Every side-1 unit gets dir 2, whatever its kind.
                unit.dir = 2;
                unit.centerX = menuXs[setups[i].row + 3];
                unit.centerY = menuYs[setups[i].row + 3];
            }
        }

        // Only the local player's unit gets an mp pool, taken from its active stats; other units
        // keep the mp left by clear().
        SlotTable.getSlot(activeUnit).mp = SlotTable.getSlot(activeUnit).maxMp = pd.activeStats.maxMp;

        // Initialize skill cooldown gauges
        skillDefs = new SkillInfo[pd.skillCount];
        actionGauge = new short[pd.skillCount];
        actionGaugeMax = new short[pd.skillCount];
        short total = (short) pd.skillCount;
        for (short k = 0; k < total; k++) {
            skillDefs[k] = GameScene.loadSkill(pd.skillIds[k]);
            // Skill levels count from 1, so a level of 0 is clamped to rank 0, and a level above
            // the table uses the last rank. For example, ranks {2,3,5} at level 5 give lvlIdx 4,
            // fall back to ranks[2], and set a maximum of 6. Each gauge starts at its maximum.
            int lvlIdx = pd.skillLevels[k] - 1;
            if (lvlIdx < 0) lvlIdx = 0;
            int levels = skillDefs[k].ranks.length;
            if (levels > lvlIdx) {
                actionGaugeMax[k] = actionGauge[k] = (short) (skillDefs[k].ranks[lvlIdx] + 1);
            } else {
                actionGauge[k] = actionGaugeMax[k] = (short) (skillDefs[k].ranks[levels - 1] + 1);
            }
        }

        // Restarting the frame counter starts the intro animation and the turn timer that paint
        // and checkAutoTarget measure from zero.
        Fonts.frameCount = 0;
        ready = true;
    }

    /** Release all battle resources */
    private void release() {
        // Clears ready before dropping the images and setups, so paint does not draw with the
        // released references.
        ready = false;
        renderer.drawer.reset();
        setups = null;
        lifeFrameImg = null;
        timerImg = null;
        battleImg = null;
        lifeImg = null;
        startImg = null;
        endImg = null;
        winImg = null;
        skillDefs = null;
        actionGauge = null;
        actionGaugeMax = null;
    }

    // ────── Battle tick ──────

    /** Update — handles turn timer, auto targeting, and animation sequencing */
    public final void update() {
        // Runs before the phase checks so a timed-out turn sends its automatic command in the same
        // tick.
        checkAutoTarget();
        // Removes the message once per 32 frames, on each frame where the counter's remainder is
        // 31.
        if (Fonts.frameCount % 32 > 30) message = null;
        // Phase 9 lasts 30 frames, which is the length of paint's win, end and closing shutter
        // animation. After that, the game state changes, resources are released and the drawer
        // goes back to three sprite slots.
        if (state == 9 && Fonts.frameCount > 30) {
            GameState.changeState(6);
            release();
            renderer.drawer.sheets = new SpriteAnimation[3];
            renderer.drawer.typeImages = new Image[3];
            return;
        }

        // Player's unit is down — wait for the others
        if (state == 1 && SlotTable.getSlot(activeUnit).kind == -1) {
            state = 6;
            NetworkSender.autoSend = true;
        } else if (state == 1 && SlotTable.getSlot(activeUnit).statusActive[1] == 1) {
            // Paralyzed — skip turn
            message = "Парализованое состаяние" + SlotTable.getSlot(activeUnit).statusLeft[1] + "Раунд";
            NetworkSender.autoSend = true;
            if (activeUnit < sideZeroCount) {
                targetCode = (short) ((activeUnit << 8) + 0);
            } else {
                targetCode = (short) (((activeUnit - sideZeroCount) << 8) + 1);
            }
            NetSender.sendBattleAction(PlayerData.getInstance().playerId, (byte) 0, (short) 0, targetCode, mapLayer);
        } else if (state == 6) {
            // End-of-turn timeout passed — end battle if retreat flag set
            if (retreatFlag > 0 && Fonts.frameCount >= 60) {
                state = 9;
                Fonts.frameCount = 0;
                pendingActions = null;
            }
        } else if (state == 7) {
            // Animate the current turn's actions
            processTurn();
        }

        // Runs in every phase so screen positions and depth order follow any centre changes made
        // above.
        updateUnitLayout();
    }

    /** Auto-select random target on timeout */
    private void checkAutoTarget() {
        // 150 frames is when paint's timer, 15 minus frameCount/10, reaches 0. Phases from 6 up
        // are left alone because the command has already gone out or the round is playing.
        if (Fonts.frameCount < 150 || state >= 6) return;

        // Draws random opposing slots until one is active and not down; the loop ends only when
        // such a unit exists on that side. Side-1 slots are converted back to a side-relative row
        // in the target code.
        boolean validTarget = false;
        while (!validTarget) {
            short targetSlot;
            if (playerSide == 0) {
                targetSlot = (short) (Fonts.randomInt(sideOneCount) + sideZeroCount);
                targetCode = (short) (((targetSlot - sideZeroCount) << 8) + 1);
            } else {
                targetSlot = (short) Fonts.randomInt(sideZeroCount);
                targetCode = (short) ((targetSlot << 8) + 0);
            }
            if (SlotTable.isActive(targetSlot) && SlotTable.getSlot(targetSlot).kind != -1)
                validTarget = true;
        }
        PlayerData pd = PlayerData.getInstance();
        // A timed-out turn uses the player's first skill as the command.
        selectedSkillId = pd.skillIds[0];
        NetSender.sendBattleAction(pd.playerId, (byte) 0, selectedSkillId, targetCode, mapLayer);
        listCursor = 0;
    }

    /** Compute the draw positions of all units */
    private void updateUnitLayout() {
        renderer.drawer.updateActors(unitCount);
        renderer.drawer.setCount(unitCount);
        short count = unitCount;
        for (short i = 0; i < count; i++) {
            Actor unit = SlotTable.getSlot(i);
            // Centres are bottom-centre anchors: a unit 24 wide and 40 tall centred at (149, 156)
            // is drawn from (137, 116).
            unit.screenX = unit.centerX - (unit.width >> 1);
            unit.screenY = unit.centerY - unit.height;
        }
        // Depth sorting runs after the screen positions are set; the flag passed is whether the
        // global game state is 5.
        renderer.drawer.sortByDepth(unitCount, GameState.state == 5);
    }

    /** Main turn processing — runs animations then advances to next turn */
    private void processTurn() {
        // Pre-turn effects (status damage, poison, etc.)
        if (actionIndex < 0) {
            // A negative actionIndex marks the effects step of the round; applyPendingEffects sets
            // it to 0 after 10 frames, and the action results start from there.
            applyPendingEffects();
            return;
        }
        // Action results
        if (pendingActions != null) {
            // Both steps run on every tick: applyActionResults applies an action once its actor's
            // animation has ended, and finishAction starts the next animation once 10 frames have
            // passed since then.
            applyActionResults();
            finishAction();
            return;
        }

        // Advance to next round: reset state for the next turn
        state = 1;
        actionIndex = -1;
        actorIndex = 0;
        menuCursor = 0;
        // The charge grows by one per round up to 3, so after a use (charge 0) the rucksack opens
        // again three rounds later.
        if (rucksackCharge < 3) rucksackCharge++;
        tickGauges();
        chosenSkill = 0;
        listCursor = 0;
        pendingActions = null;
        message = null;

        // Decrement status durations each round
        for (byte i = 0; i < unitCount; i++) {
            // Both status slots lose one round, and a slot whose count reaches 0 or below is
            // switched off.
            if (SlotTable.isActive(i)) {
                Actor unit = SlotTable.getSlot(i);
                unit.statusLeft[0]--;
                unit.statusLeft[1]--;
                for (byte j = 0; j < 2; j++) {
                    if (unit.statusLeft[j] <= 0) unit.statusActive[j] = 0;
                }
            }
        }

        // Check for battle end conditions
        if (retreatFlag > 0) {
            state = 9;
            Fonts.frameCount = 0;
            pendingActions = null;
        }
    }

    /** Apply per-unit status effects (DOT, buffs) before actions */
    private void applyPendingEffects() {
        // Each non-null entry is matched to a unit by unitId, and its parts are applied to that
        // unit's slot.
        if (pendingEffects != null) {
            for (byte slot = 0; slot < pendingEffects.length; slot++) {
                Actor unit = SlotTable.getSlot(actorIndex);
                if (pendingEffects[slot] != null) {
                    // Find the actor corresponding to this effect
                    for (byte i = 0; i < unitCount; i++) {
                        if (pendingEffects[slot].unitId == setups[i].unitId) {
                            actorIndex = i;
                            unit = SlotTable.getSlot(actorIndex);
                        }
                    }

                    // Apply each effect part (HP, MP, buffs)
                    for (byte j = 0; j < pendingEffects[slot].count; j++) {
                        // Units already at 0 hp skip the remaining parts, though the clamp below
                        // still runs.
                        if (unit.hp <= 0) continue;
                        for (byte k = 0; k < 3; k++) {
                            // Effect types: 1 and 20 change hp, 2 changes maxHp, 3 and 21 change
                            // mp, 4 changes maxMp, and 22 changes hp and mp by the same flat
                            // amount. Sign 2 adds the value; any other sign subtracts it.
                            if (pendingEffects[slot].parts[j].effectTypes[k] == 1) {
                                if (pendingEffects[slot].parts[j].signs[k] == 2)
                                    unit.hp += pendingEffects[slot].parts[j].values[k];
                                else
                                    unit.hp -= pendingEffects[slot].parts[j].values[k];
                            } else if (pendingEffects[slot].parts[j].effectTypes[k] == 2) {
                                if (pendingEffects[slot].parts[j].signs[k] == 2)
                                    unit.maxHp += pendingEffects[slot].parts[j].values[k];
                                else
                                    unit.maxHp -= pendingEffects[slot].parts[j].values[k];
                            } else if (pendingEffects[slot].parts[j].effectTypes[k] == 3) {
                                if (pendingEffects[slot].parts[j].signs[k] == 2)
                                    unit.mp += pendingEffects[slot].parts[j].values[k];
                                else
                                    unit.mp -= pendingEffects[slot].parts[j].values[k];
                            } else if (pendingEffects[slot].parts[j].effectTypes[k] == 4) {
                                if (pendingEffects[slot].parts[j].signs[k] == 2)
                                    unit.maxMp += pendingEffects[slot].parts[j].values[k];
                                else
                                    unit.maxMp -= pendingEffects[slot].parts[j].values[k];
                            } else if (pendingEffects[slot].parts[j].effectTypes[k] == 20) {
                                if (pendingEffects[slot].parts[j].signs[k] == 2)
                                    unit.hp += pendingEffects[slot].parts[j].values[k];
                                else
                                    unit.hp -= pendingEffects[slot].parts[j].values[k];
                            } else if (pendingEffects[slot].parts[j].effectTypes[k] == 21) {
                                if (pendingEffects[slot].parts[j].signs[k] == 2)
                                    unit.mp += pendingEffects[slot].parts[j].values[k];
                                else
                                    unit.mp -= pendingEffects[slot].parts[j].values[k];
                            } else if (pendingEffects[slot].parts[j].effectTypes[k] == 22) {
                                if (pendingEffects[slot].parts[j].signs[k] == 2) {
                                    unit.hp += pendingEffects[slot].parts[j].values[k];
                                    unit.mp += pendingEffects[slot].parts[j].values[k];
                                } else {
                                    unit.hp -= pendingEffects[slot].parts[j].values[k];
                                    unit.mp -= pendingEffects[slot].parts[j].values[k];
                                }
                            }

                            // Shift effect history for floating text display
                            if (unit.popups[0] != null) {
                                // Entries 0–3 move to 1–4 and entry 4 is dropped, so popups
                                // needs at least five entries. The shift happens only when entry 0
                                // is occupied.
                                for (byte e = 3; e >= 0; e--)
                                    unit.popups[e + 1] = unit.popups[e];
                            }
                            // The newest effect goes into popups[0] and older ones move down a
                            // place, so floating text shows the last few changes.
                            unit.popups[0] = Fonts.loadEffect(
                                    pendingEffects[slot].parts[j].effectTypes[k],
                                    pendingEffects[slot].parts[j].values[k],
                                    pendingEffects[slot].parts[j].signs[k],
                                    false);
                        }
                    }

                    // Clamp HP/MP and check for death
                    if (unit.hp >= unit.maxHp) unit.hp = unit.maxHp;
                    if (unit.mp >= unit.maxMp) unit.mp = unit.maxMp;
                    if (unit.mp <= 0) unit.mp = 0;
                    if (unit.hp <= 0) { unit.hp = 0; unit.setCondition(-1); }
                }

                // Clear status effects when duration expires
                for (byte a = 0; a < 1; a++) {
                    if (unit.statusLeft[a] <= 0) unit.statusActive[a] = 0;
                }
            }
            // Clearing the array makes each batch of effects apply only once, even though this
            // method runs every tick until the 10-frame wait ends.
            pendingEffects = null;
        }
        // Keeps the effects on screen for 10 frames before the action results begin.
        if (Fonts.frameCount > 10) {
            actionIndex = 0;
            Fonts.frameCount = 0;
        }
    }

    /** Apply action outcomes — damage, healing, status infliction */
    private void applyActionResults() {
        // While actionDone is set, this method waits for finishAction to start the next animation.
        if (actionDone) return;
        if (!SlotTable.isActive(actorIndex)) return;

        // Once the actor's animation has ended or it is down, apply the current action
        if (SlotTable.getSlot(actorIndex).state == -1
                || SlotTable.getSlot(actorIndex).kind == -1) {
            actionDone = true;
            // Applies the action at actionIndex to each target, then moves the index on; an index
            // outside the array applies nothing.
            if (actionIndex < pendingActions.length & actionIndex >= 0) {
                short[] targets = pendingActions[actionIndex].targets;
                for (byte t = 0; t < targets.length; t++) {
                    byte targetIndex = 0;
                    // Turns each target's unitId into a slot index by scanning the setups.
                    for (byte i = 0; i < unitCount; i++) {
                        if (targets[t] == setups[i].unitId) targetIndex = i;
                    }
                    Actor target = SlotTable.getSlot(targetIndex);
                    // Only targets whose kind is not -1 take the sub-effects; the clamp and status
                    // steps below run for every target.
                    if (target.kind >= 0) {
                        // Apply each sub-effect of the action
                        for (byte j = 0; j < 3; j++) {
                            // Each result holds three value, type and sign triples, read in the
                            // same order as in applyPendingEffects.
                            short value = pendingActions[actionIndex].results[t].values[j];
                            byte effectType = pendingActions[actionIndex].results[t].effectTypes[j];
                            byte flag = pendingActions[actionIndex].results[t].signs[j];

                            if (effectType == 1) {
                                if (flag == 2) target.hp += value;
                                else target.hp -= value;
                            } else if (effectType == 2) {
                                if (flag == 2) target.maxHp += value;
                                else target.maxHp -= value;
                            } else if (effectType == 3) {
                                if (flag == 2) target.mp += value;
                                else target.mp -= value;
                            } else if (effectType == 4) {
                                if (flag == 2) target.maxMp += value;
                                else target.maxMp -= value;
                            } else if (effectType == 20) {
                                if (flag == 2) target.hp += value;
                                else target.hp -= value;
                            } else if (effectType == 21) {
                                if (flag == 2) target.mp += value;
                                else target.mp -= value;
                            } else if (effectType == 22) {
                                if (flag == 2) {
                                    // Unlike pending effects, type 22 here is a percentage of the
                                    // maximum: 10 on a maxHp of 250 changes hp by 10*250/100 = 25.
                                    target.hp += value * target.maxHp / 100;
                                    target.mp += value * target.maxMp / 100;
                                } else {
                                    target.hp -= value * target.maxHp / 100;
                                    target.mp -= value * target.maxMp / 100;
                                }
                            }

                            // Shift effect history for damage numbers
                            if (target.popups[0] != null) {
                                for (byte e = 3; e >= 0; e--)
                                    target.popups[e + 1] = target.popups[e];
                            }
                            // A displayMode of 1 passes false as loadEffect's last argument, and
                            // any other mode passes true.
                            if (pendingActions[actionIndex].results[t].displayMode == 1) {
                                target.popups[0] = Fonts.loadEffect(effectType, value, flag, false);
                            } else {
                                target.popups[0] = Fonts.loadEffect(effectType, value, flag, true);
                            }
                        }
                    }
                    // Clamp values and check death
                    if (target.hp >= target.maxHp) target.hp = target.maxHp;
                    // Clamping keeps mp between 0 and maxMp, and hp at or below maxHp; hp at 0 or
                    // below is set to 0 and marks the unit down with condition -1.
                    if (target.mp >= target.maxMp) target.mp = target.maxMp;
                    if (target.mp <= 0) target.mp = 0;
                    if (target.hp <= 0) { target.hp = 0; target.setCondition(-1); }

                    // Apply status effects
                    if (pendingActions[actionIndex].results[t].status > 0) {
                        // A status of 1 fills slot 0 and a status of 2 fills slot 1, which update
                        // reads as paralysis, each with its duration in rounds.
                        target.statusActive[pendingActions[actionIndex].results[t].status - 1] = 1;
                        target.statusLeft[pendingActions[actionIndex].results[t].status - 1] = pendingActions[actionIndex].results[t].statusDuration;
                    }
                }

                // Reset all units to their positions
                actionIndex++;
                for (byte i = 0; i < unitCount; i++) {
                    Actor unit = SlotTable.getSlot(i);
                    if (setups[i].side == 0) {
                        unit.centerX = menuXs[setups[i].row];
                        unit.centerY = menuYs[setups[i].row];
                    } else {
                        unit.centerX = menuXs[setups[i].row + 3];
                        unit.centerY = menuYs[setups[i].row + 3];
                    }
                }
                // Restarting the counter makes finishAction wait more than 10 frames before the
                // next animation begins.
                Fonts.frameCount = 0;
            }

            // All actions resolved — advance to next round
            if (actionIndex >= pendingActions.length) {
                // Once every action has been applied, the round resets to the main menu, and
                // status slots count down with null checks on both arrays.
                state = 1;
                actionIndex = -1;
                actorIndex = 0;
                menuCursor = 0;
                if (rucksackCharge < 3) rucksackCharge++;
                tickGauges();
                chosenSkill = 0;
                listCursor = 0;
                pendingActions = null;
                message = null;

                for (byte i = 0; i < unitCount; i++) {
                    Actor unit;
                    if (SlotTable.isActive(i) && ((unit = SlotTable.getSlot(i)).statusLeft != null
                            & unit.statusActive != null)) {
                        for (byte j = 0; j < 2; j++) {
                            unit.statusLeft[j]--;
                            if (unit.statusLeft[j] <= 0) unit.statusActive[j] = 0;
                        }
                    }
                }
                // A set retreatFlag ends the battle here instead of opening the menu, starting the
                // 30-frame end sequence.
                if (retreatFlag > 0) {
                    state = 9;
                    Fonts.frameCount = 0;
                    pendingActions = null;
                }
            }
        }
    }

    /** Start the animation of the current action */
    private void finishAction() {
        // Runs only after applyActionResults has set actionDone and more than 10 frames have
        // passed.
        if (!actionDone || Fonts.frameCount <= 10) return;

        // Entity updates are switched off and the aura sheets dropped before a new animation is
        // set up.
        EntityController.setAllEnabled(false);
        renderer.drawer.auraSheets = null;

        // Find the actor for this action
        for (byte i = 0; i < unitCount; i++) {
            // Finds the actor's slot by matching actorId against the setup unitIds; actorIndex is
            // what applyActionResults later watches for the end of the animation.
            if (pendingActions[actionIndex].actorId == setups[i].unitId) actorIndex = i;
        }

        // Only actions of kind 0 are animated
        if (pendingActions[actionIndex].kind == 0) {
            renderer.drawer.effectSheet = null;
            renderer.drawer.overlaySheets = null;
            Actor actor = SlotTable.getSlot(actorIndex);

            // Skill ids up to 4 play the plain attack in actor state 5; higher ids play the skill
            // state 6 with extra effect sheets.
            if (pendingActions[actionIndex].skillId <= 4) {
                // Plain attack animation
                actor.state = 5;
                actor.frame = 0;
                actor.animating = true;
                // Units in kind 0 use dir 4 + facing, which is 4 for side 0 and 6
                // for side-1 kind-0 units. Other units use slot 0.
                if (actor.kind == 0)
                    actor.dir = (byte) (4 + actor.facing);
                else
                    actor.dir = (byte) 0;
            } else {
                // Skill animation
                listCursor = 0;
                // Skill casts face the actor's own direction without the plus-4 offset used by
                // plain attacks.
                actor.state = 6;
                actor.frame = 0;
                actor.animating = true;
                actor.dir = actor.facing;
                // One-element arrays hold the overlay and aura sheets; they stay empty if the
                // skill lists no data for them.
                renderer.drawer.overlaySheets = new SpriteAnimation[1];
                renderer.drawer.auraSheets = new SpriteAnimation[1];
                SkillInfo skill = GameScene.loadSkill(pendingActions[actionIndex].skillId);
                String icon = null;
                // The icon image comes from the first entry of textA, or of textB, but only when
                // that array has more than one entry.
                if (skill.textA.length > 1) icon = "" + skill.textA[0];
                else if (skill.textB.length > 1) icon = "" + skill.textB[0];
                if (icon != null) renderer.drawer.effectImage = Fonts.loadSpriteImage(icon);

                // Ids up to 4 get none of the extra sheets; the named animation uses animNames[1]
                // as the sheet and animNames[0] as the image.
                if (skill.id > 4) {
                    // Units in spriteIndex 4 get no name animation.
                    if (skill.animNames.length > 1 && actor.spriteIndex != 4)
                        renderer.drawer.effectSheet = new SpriteAnimation("a" + skill.animNames[1], "" + skill.animNames[0]);
                    if (skill.textA.length > 1)
                        renderer.drawer.overlaySheets[0] = new SpriteAnimation("b" + skill.textA[1]);
                    if (skill.textB.length > 1)
                        renderer.drawer.auraSheets[0] = new SpriteAnimation("c" + skill.textB[1]);
                }
            }

            // Start the hit effect on targets that are not showing one yet
            byte targetIdx = 0;
            // Each target not already showing the aura starts it from frame 0. After the loop,
            // targetIdx holds the last target's slot, which the move below uses.
            for (byte t = 0; t < pendingActions[actionIndex].targets.length; t++) {
                for (byte i = 0; i < unitCount; i++) {
                    if (pendingActions[actionIndex].targets[t] == setups[i].unitId) targetIdx = i;
                }
                if (renderer.drawer.auraSheets != null
                        && (renderer.drawer.auraSheets[0] != null
                        & !SlotTable.getSlot(targetIdx).auraOn)) {
                    SlotTable.getSlot(targetIdx).auraOn = true;
                    SlotTable.getSlot(targetIdx).auraFrame = 0;
                }
            }

            // Reposition actor to strike target
            if (pendingActions[actionIndex].results[0].approach == 1) {
                if (setups[actorIndex].side == 0) {
                    if (pendingActions[actionIndex].targets.length > 1) {
                        actor.centerX = ScreenSize.width >> 1;
                        actor.centerY = menuYs[0];
                    } else {
                        actor.centerX = SlotTable.getSlot(targetIdx).centerX + (SlotTable.getSlot(targetIdx).width >> 1) + 5;
                        actor.centerY = SlotTable.getSlot(targetIdx).centerY + 2;
                    }
                } else if (pendingActions[actionIndex].targets.length > 1) {
                    actor.centerX = ScreenSize.width >> 1;
                    actor.centerY = menuYs[0];
                } else {
                    actor.centerX = SlotTable.getSlot(targetIdx).centerX - (SlotTable.getSlot(targetIdx).width >> 1) - 5;
                    actor.centerY = SlotTable.getSlot(targetIdx).centerY + 2;
                }
            }

            // The message joins the actor's name, a fixed word and the skill name, and paint shows
            // it at the top of the screen.
            message = actor.name + "Удар"
                    + GameScene.loadSkill(pendingActions[actionIndex].skillId).name;
        }
        // Clearing actionDone hands control back to applyActionResults, which waits for the
        // actor's state to return to -1.
        actionDone = false;
    }

    // ────── Rendering ──────

    /** Draws the battle screen */
    public final void paint(Graphics graphics) {
        // Nothing is drawn until startBattle has finished loading, or after release.
        if (!ready) return;

        // Pushes the top panel down 20 pixels while popups are shown.
        int popupOffset = GameScene.getPopupCount() > 0 ? 20 : 0;
        // Centres a 176-pixel-wide layout; for example, a 240-pixel screen gives menuX 32.
        short menuX = (short) ((ScreenSize.width - 176) >> 1);
        short panelX = (short) ((ScreenSize.width - UiImageCache.getUi().getWidth()) >> 1);

        graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);

        // HP/MP/Exp bars
        Actor player = SlotTable.getSlot(activeUnit);
        // Bars are drawn by clipping a full image to a width in proportion to the value: hp 50 of
        // 200 gives 33*50/200 = 8 pixels. maxHp and maxMp must not be 0.
        graphics.setClip(panelX + 34, popupOffset + 1, 33 * player.hp / player.maxHp, 6);
        graphics.drawImage(UiImageCache.getHp(), panelX + 34, popupOffset + 1, 20);
        graphics.setClip(panelX + 68, popupOffset + 1, 33 * player.mp / player.maxMp, 6);
        graphics.drawImage(UiImageCache.getMp(), panelX + 68, popupOffset + 1, 20);
        PlayerData pd = PlayerData.getInstance();
        // The 88-pixel exp bar scales by stats.exp over activeStats.exp; activeStats.exp must not be 0.
        graphics.setClip(panelX + 13, popupOffset + 8, 88 * pd.stats.exp / pd.activeStats.exp, 2);
        graphics.drawImage(UiImageCache.getExp(), panelX + 13, popupOffset + 8, 20);
        graphics.setClip(panelX + 13, popupOffset + 1, 8, 5);
        // An 8x5 clip of the number strip shows the first glyph before the level digits drawn next
        // to it.
        graphics.drawImage(UiImageCache.getNum(), panelX + 13, popupOffset + 1, 20);
        Fonts.drawText(graphics, pd.activeStats.level + "", panelX + 22, popupOffset + 1, 2,
                UiImageCache.getNum(), 0, 5, 5, 5, false);

        // Unit life bars
        for (byte i = 0; i < unitCount; i++) {
            // Life bars are 30 pixels tall and fill from the bottom: hp 20 of 60 gives a 10-pixel
            // clip starting 20 pixels below the bar's top plus 4.
            short rx = sideX[setups[i].side];
            short ry = rowY[setups[i].row];
            graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            graphics.drawImage(lifeFrameImg, rx, ry, 20);
            Actor unit = SlotTable.getSlot(i);
            graphics.setClip(rx + 1, ry + 4 + (30 - unit.hp * 30 / unit.maxHp),
                    2, unit.hp * 30 / unit.maxHp);
            graphics.drawImage(lifeImg, rx + 1, ry + 4, 20);
        }

        graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);

        // Turn timer
        if (state < 6) {
            // The timer shows 15 during the intro, and after that 15 minus one per 10 frames,
            // never below 0; for example, frame 47 shows 11.
            graphics.drawImage(timerImg, menuX, popupOffset + 18, 20);
            graphics.setColor(16053422);
            if (state == 0) {
                graphics.drawString("15", menuX + 20, popupOffset + 19, 20);
            } else {
                short remaining = (short) (15 - Fonts.frameCount / 10);
                if (remaining < 0) remaining = 0;
                graphics.drawString(remaining + "", menuX + 20, popupOffset + 19, 20);
            }
        }

        // Battle start transition animation
        if (state == 0) {
            // Frames 0 to 4 are solid black. In frames 5 to 9 two black bars open from the middle:
            // on a 320-pixel screen at frame 7 the opening is 128 pixels, so the top bar is 96
            // tall and the bottom bar starts at 224.
            if (Fonts.frameCount < 5) {
                graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                graphics.setColor(0);
                graphics.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
            } else if (Fonts.frameCount < 10) {
                graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                graphics.drawImage(startImg,
                        (ScreenSize.width - startImg.getWidth()) >> 1,
                        (ScreenSize.height - startImg.getHeight()) >> 1, 20);
                graphics.setColor(0);
                graphics.fillRect(0, 0, ScreenSize.width,
                        ScreenSize.height - (ScreenSize.height * (Fonts.frameCount - 5) / 5) >> 1);
                graphics.fillRect(0, (ScreenSize.height + (ScreenSize.height * (Fonts.frameCount - 5) / 5)) >> 1,
                        ScreenSize.width, ScreenSize.height);
            } else if (Fonts.frameCount < 15) {
                graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                // During frames 10 to 14 the start image slides right by 40 pixels per frame.
                graphics.drawImage(startImg,
                        ((ScreenSize.width - startImg.getWidth()) >> 1) + ((Fonts.frameCount - 10) * 40),
                        (ScreenSize.height - startImg.getHeight()) >> 1, 20);
            }
            // The intro's move to the main menu happens here in paint, so it depends on paint
            // being called.
            if (Fonts.frameCount >= 15) {
                state = 1;
                Fonts.frameCount = 0;
            }
        }
        // Main menu (attack/item/escape) — blinking text
        else if (state == 1) {
            graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            // The three 24x24 icons are cut from one strip at offsets 0, 24 and 48 by clipping and
            // shifting the image.
            graphics.setClip(menuX + 76, 96, 24, 24);
            graphics.drawImage(battleImg, menuX + 76, 96, 20);
            graphics.setClip(menuX + 59, 124, 24, 24);
            graphics.drawImage(battleImg, menuX + 59 - 24, 124, 20);
            graphics.setClip(menuX + 95, 124, 24, 24);
            graphics.drawImage(battleImg, menuX + 95 - 48, 124, 20);
            graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            // Cursor 0 is attack, 1 is rucksack and 2 is escape, matching the cases in handleKey.
            if (menuCursor == 0) {
                graphics.drawImage(UiImageCache.getMainPoint(), menuX + 80, 108, 20);
                graphics.setColor(2618270);
                graphics.drawString("Атаковать", menuX + 72, 78, 20);
            } else if (menuCursor == 1) {
                graphics.drawImage(UiImageCache.getMainPoint(), menuX + 63, 136, 20);
                graphics.setColor(2618270);
                graphics.drawString("Рюкзак", menuX + 55, 106, 20);
            } else {
                graphics.drawImage(UiImageCache.getMainPoint(), menuX + 99, 136, 20);
                graphics.setColor(2618270);
                graphics.drawString("Сбежать", menuX + 91, 106, 20);
            }
            // The prompt blinks: it shows on frames whose remainder mod 10 is 7 to 9, three frames
            // in every ten.
            if (Fonts.frameCount % 10 > 6) {
                graphics.setColor(2618270);
                String msg = "Выберите действие";
                // Subtraction binds tighter than the shift, so the text is centred as (width minus
                // text width) divided by 2.
                graphics.drawString(msg, ScreenSize.width - Fonts.font.stringWidth(msg) >> 1, 35, 20);
            }
        }
        // Skill list — blinking text
        else if (state == 2) {
            if (Fonts.frameCount % 10 > 6) {
                graphics.setColor(2618270);
                String msg = "Выберите навык";
                graphics.drawString(msg, ScreenSize.width - Fonts.font.stringWidth(msg) >> 1, 35, 20);
            }
        }
        // Rucksack slot grid
        else if (state == 3) {
            graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            // Draws the rucksack items in a grid; the selection shown is held in WindowUi, not in
            // this class.
            WindowUi.drawPanelFrame(graphics, 33, WindowUi.panelTop);
            WindowUi.drawItemGrid(graphics, 33, WindowUi.panelTop,
                    skillCount, 40, skillList, true, (byte) 0, true);
            WindowUi.drawFooterButtons(graphics);
        }
        // Target selection
        else if (state == 4 || state == 5) {
            // Phase 4 adds 3 to index the side-1 half of the layout tables and phase 5 uses the
            // side-0 half, so the pointer sits over the unit at row menuCursor.
            graphics.drawImage(UiImageCache.getMainPoint(),
                    menuXs[(5 - state) * 3 + menuCursor] - 10,
                    menuYs[(5 - state) * 3 + menuCursor] - 15, 20);
            if (Fonts.frameCount % 10 > 6) {
                graphics.setColor(2618270);
                String msg = "Выбери цель ";
                graphics.drawString(msg, ScreenSize.width - Fonts.font.stringWidth(msg) >> 1, 35, 20);
            }
        }
        // Waiting for other players' turns
        else if (state == 6) {
            if (Fonts.frameCount % 10 > 6) {
                graphics.setColor(2618270);
                String msg = "Ждите действие других игроков";
                graphics.drawString(msg, ScreenSize.width - Fonts.font.stringWidth(msg) >> 1, 35, 20);
            }
        }
        // Battle end — victory/defeat result
        else if (state == 9) {
            graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            if (Fonts.frameCount < 10) {
                // A retreatFlag of 1 means the player's side won; any other value picks the other
                // side via XOR. Each winner's image rises 2 pixels per frame.
                byte winningSide = retreatFlag == 1 ? playerSide : (byte) (playerSide ^ 1);
                byte count = (byte) SlotTable.getCount();
                for (byte i = 0; i < count; i++) {
                    if (setups[i].side == winningSide) {
                        graphics.drawImage(winImg,
                                SlotTable.getSlot(i).centerX - 10,
                                SlotTable.getSlot(i).centerY - 50 - Fonts.frameCount * 2, 20);
                    }
                }
            } else if (Fonts.frameCount < 20) {
                // The end image drops 6 pixels per frame, centred by its own width.
                graphics.drawImage(endImg,
                        (ScreenSize.width - endImg.getWidth()) >> 1,
                        (Fonts.frameCount - 10) * 6, 20);
            } else {
                // Two black shutters close from the top and bottom: each is height*(f-20)/10/2 + 5
                // tall, which is just over half the screen by frame 30.
                graphics.setColor(0);
                graphics.fillRect(0, 0, ScreenSize.width,
                        (ScreenSize.height * (Fonts.frameCount - 20) / 10 >> 1) + 5);
                graphics.fillRect(0,
                        ScreenSize.height - ((ScreenSize.height * (Fonts.frameCount - 20) / 10 >> 1) + 5),
                        ScreenSize.width, ScreenSize.height >> 1);
            }
        }

        // Status message overlay
        if (message != null) {
            // The message is drawn last, above everything for the phase.
            graphics.setColor(2618270);
            graphics.drawString(message,
                    ScreenSize.width - Fonts.font.stringWidth(message) >> 1, 15, 20);
        }
    }

    // ────── Input ──────

    /** Key handler */
    public final void handleKey(int key) {
        // Main menu navigation
        if (state == 1) {
            // Keys 0 and 3 move the cursor back and keys 2 and 1 move it forward, wrapping between
            // 0 and 2.
            if (key == 0 || key == 3) {
                menuCursor--;
                if (menuCursor < 0) menuCursor = 2;
            } else if (key == 2 || key == 1) {
                menuCursor++;
                if (menuCursor > 2) menuCursor = 0;
            }
            // Keys 5 and 21 confirm here and in every other phase, and key 22 goes back.
            if (key == 5 || key == 21) {
                listCursor = 0;
                switch (menuCursor) {
                    case 0:
                        // Attack opens the skill list and marks the next command as a skill.
                        state = 2;
                        PlayerData.getInstance().skillMenuOpen = true;
                        actionType = 0;
                        return;
                    case 1:
                        // Battle kind 2 blocks the rucksack before the charge is checked.
                        if (battleKind == 2) {
                            message = "Нельзя использовать в рюкзаке";
                            return;
                        }
                        // The rucksack opens only at full charge and rebuilds its list from the
                        // current inventory each time.
                        if (rucksackCharge >= 3) {
                            state = 3;
                            buildSkillList();
                            actionType = 1;
                        } else {
                            message = "Нельзя открыть рюкзак";
                        }
                        return;
                    case 2: // Escape battle
                        // Escape sends skill id -1 at the player's own target code; the result
                        // then arrives through the normal action stream.
                        if (activeUnit < sideZeroCount) {
                            targetCode = (short) ((activeUnit << 8) + 0);
                        } else {
                            targetCode = (short) (((activeUnit - sideZeroCount) << 8) + 1);
                        }
                        selectedSkillId = -1;
                        listCursor = 0;
                        NetSender.sendBattleAction(PlayerData.getInstance().playerId, (byte) 0,
                                selectedSkillId, targetCode, mapLayer);
                        return;
                }
            }
        }
        // Skill list navigation
        else if (state == 2) {
            // The skill list is a grid of 4 columns: left and right stay inside a row, and right
            // stops at the last skill. With 6 skills, cursor 5 cannot move right.
            if (key == 0) {
                if (listCursor % 4 > 0) listCursor--;
            } else if (key == 2) {
                if (listCursor % 4 < 3 & listCursor < PlayerData.getInstance().skillCount - 1)
                    listCursor++;
            }
            if (key == 3) {
                if (listCursor / 4 > 0) listCursor -= 4;
            } else if (key == 1) {
                // Down moves one row, then clamps to the last skill: with 6 skills, cursor 3 moves
                // to 7 and is clamped to 5.
                if (listCursor / 4 < PlayerData.getInstance().skillCount / 4) listCursor += 4;
                if (listCursor > PlayerData.getInstance().skillCount - 1)
                    listCursor = (short) (PlayerData.getInstance().skillCount - 1);
            } else if (key == 22) {
                state = 1;
                PlayerData.getInstance().skillMenuOpen = false;
            } else if (key == 5 || key == 21) {
                // Passive skills show a message and keep the list open.
                if (skillDefs[listCursor].passive != 0) {
                    message = "Пассивные навыки не могут использоваться ";
                } else {
                    chosenSkill = skillDefs[listCursor].index;
                    // Target type 2 sends the command at once with a target code of -1, skipping
                    // target choice.
                    if (skillDefs[listCursor].targetType == 2) {
                        targetCode = -1;
                        selectedSkillId = skillDefs[listCursor].id;
                        NetSender.sendBattleAction(PlayerData.getInstance().playerId, (byte) 0,
                                selectedSkillId, targetCode, mapLayer);
                    } else {
                        menuCursor = 0;
                        selectedSkillId = skillDefs[listCursor].id;
                        // For side 0, mode 1 aims at side 1 (phase 4) and mode 2 at side 0 (phase
                        // 5); side 1 flips this with 6 minus mode. With only one unit on the side
                        // aimed at, the code for slot 0 is sent at once: 1 for side 1, 0 for side
                        // 0.
                        if (playerSide == 0) {
                            if (skillDefs[listCursor].mode == 1) {
                                if (sideOneCount <= 1) {
                                    targetCode = 1;
                                    NetSender.sendBattleAction(PlayerData.getInstance().playerId,
                                            (byte) 0, selectedSkillId, targetCode, mapLayer);
                                } else {
                                    state = (byte) (skillDefs[listCursor].mode + 3);
                                }
                            } else {
                                if (sideZeroCount <= 1) {
                                    targetCode = 0;
                                    NetSender.sendBattleAction(PlayerData.getInstance().playerId,
                                            (byte) 0, selectedSkillId, targetCode, mapLayer);
                                } else {
                                    state = (byte) (skillDefs[listCursor].mode + 3);
                                }
                            }
                        } else {
                            if (skillDefs[listCursor].mode == 1) {
                                if (sideZeroCount <= 1) {
                                    targetCode = 0;
                                    NetSender.sendBattleAction(PlayerData.getInstance().playerId,
                                            (byte) 0, selectedSkillId, targetCode, mapLayer);
                                } else {
                                    state = (byte) (6 - skillDefs[listCursor].mode);
                                }
                            } else {
                                if (sideOneCount <= 1) {
                                    targetCode = 1;
                                    NetSender.sendBattleAction(PlayerData.getInstance().playerId,
                                            (byte) 0, selectedSkillId, targetCode, mapLayer);
                                } else {
                                    state = (byte) (6 - skillDefs[listCursor].mode);
                                }
                            }
                        }
                    }
                    // The skill menu flag is cleared for every non-passive choice, whether the
                    // command was sent or a target phase opened.
                    PlayerData.getInstance().skillMenuOpen = false;
                }
            }
            // Keeps the cursor inside the owned skills after any key, so skillDefs[listCursor]
            // stays in range.
            if (listCursor > PlayerData.getInstance().skillCount - 1)
                listCursor = (short) (PlayerData.getInstance().skillCount - 1);
        }
        // Rucksack navigation
        else if (state == 3) {
            // Movement is handled by WindowUi, bounded by the number of listed items.
            WindowUi.moveSlotSelection(key, skillCount);
            if (key == 22) { state = 1; return; }
            if ((key == 5 || key == 21) && skillCount > 0) {
                // For items, the command carries the inventory slot of the chosen item and targets
                // the player's own unit; sending it resets the charge to 0.
                selectedSkillId = skillSlots[WindowUi.getSelectedSlot()];
                if (activeUnit < sideZeroCount) {
                    targetCode = (short) ((activeUnit << 8) + 0);
                } else {
                    targetCode = (short) (((activeUnit - sideZeroCount) << 8) + 1);
                }
                NetSender.sendBattleAction(PlayerData.getInstance().playerId, (byte) 1,
                        selectedSkillId, targetCode, mapLayer);
                rucksackCharge = 0;
            }
        }
        // Side-1 target selection
        else if (state == 4) {
            // Left and right wrap around the units on side 1.
            if (key == 0) {
                if (menuCursor > 0) menuCursor--;
                else menuCursor = (byte) (sideOneCount - 1);
            } else if (key == 2) {
                if (menuCursor < sideOneCount - 1) menuCursor++;
                else menuCursor = 0;
            } else if (key == 22) { state = 1; return; }

            if (key == 5 || key == 21) {
                // Skill commands turn the cursor into a target code; for example, cursor 2 on side
                // 1 gives (2<<8)+1 = 513. Item commands keep the code already set.
                if (actionType == 0) {
                    if (GameScene.loadSkill(selectedSkillId).targetType == 2) {
                        targetCode = -1;
                    } else {
                        targetCode = (short) ((menuCursor << 8) + 1);
                    }
                }
                NetSender.sendBattleAction(PlayerData.getInstance().playerId, actionType,
                        selectedSkillId, targetCode, mapLayer);
            }
        }
        // Side-0 target selection
        else if (state == 5) {
            // Left and right wrap around the units on side 0, in the same way as phase 4.
            if (key == 0) {
                if (menuCursor > 0) menuCursor--;
                else menuCursor = (byte) (sideZeroCount - 1);
            } else if (key == 2) {
                if (menuCursor < sideZeroCount - 1) menuCursor++;
                else menuCursor = 0;
            } else if (key == 22) { state = 1; return; }

            if (key == 5 || key == 21) {
                if (actionType == 0) {
                    if (GameScene.loadSkill(selectedSkillId).targetType == 2) {
                        targetCode = -1;
                    } else {
                        targetCode = (short) ((menuCursor << 8) + 0);
                    }
                }
                NetSender.sendBattleAction(PlayerData.getInstance().playerId, actionType,
                        selectedSkillId, targetCode, mapLayer);
            }
        }
    }

    /** Populate the rucksack with type-11 items from the player inventory */
    private void buildSkillList() {
        // Works in two passes: the first counts type-11 items to size the arrays, and the second
        // fills them with copies and their inventory indices.
        PlayerData pd = PlayerData.getInstance();
        skillCount = 0;
        for (byte i = 0; i < pd.itemCount; i++) {
            Item2 item = pd.items[i];
            if (item.getType() == 11) skillCount++;
        }
        skillList = new Item2[skillCount];
        skillSlots = new short[skillCount];
        skillCount = 0;
        for (byte i = 0; i < pd.itemCount; i++) {
            Item2 item = pd.items[i];
            if (item.getType() == 11) {
                skillList[skillCount] = item.copy();
                skillSlots[skillCount] = i;
                skillCount++;
            }
        }
        // The grid's scroll and selection go back to the first slot so an old selection cannot
        // point past the new list.
        WindowUi.setSlotOffset(0);
        WindowUi.setSelectedSlot((byte) 0);
    }

    /** Increment action gauges for skills that have completed their cooldown */
    private void tickGauges() {
        // Called once per round; each gauge below its maximum gains one point, so gauges never go
        // past the values set in startBattle.
        for (byte i = 0; i < PlayerData.getInstance().skillCount; i++) {
            if (actionGauge[i] < actionGaugeMax[i])
                actionGauge[i]++;
        }
    }

    // ────── Accessors ──────
    public static boolean isReady() { return ready; }
    /**
     * Lets other code set the flag that paint checks before drawing.
     */
    public static void setReady(boolean v) { ready = v; }
}
