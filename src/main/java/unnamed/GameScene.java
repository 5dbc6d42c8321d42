package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map scene: the map (MapRenderer), the actors on it (EntityController over SlotTable), the
 * player's keys, the world-map tables and the popup line shown over every game state.
 * Actor slots: 0 the player, 1..n monsters (n = map.map.phase), n + 1 the pet, then the NPCs
 * (map.map.mode records), so NPC j gets the id j * 256 + 4.
 */
public final class GameScene {
    // World map: zone ids and name of each group, its cursor position (groupX, groupY)
    // and the target id sent with sendTravel.
    public static short[][] zoneIds = new short[0][];
    public static String[] zoneNames = new String[0];
    public short[] groupX = new short[0];
    public short[] groupY = new short[0];
    public short[] groupTargetIds = new short[0];
    public Image worldImage;
    public Image cursorImage;
    public short cursorX;
    public short cursorY;
    public boolean cursorOnGroup;
    public byte cursorGroup;
    public byte cursorDirection = -1;

    public static byte effectType;
    public static short effectValue;
    public static boolean exitRequested;
    public static byte trialState;
    // Refresh requests from the location list (GroupData) and the settings form.
    public static boolean placeDrop;
    public static boolean searchAssist;
    public static boolean refreshIcons;
    public static boolean refreshSlots;
    public static boolean clearSlots;
    /** Where the map's monsters 1..n appear (pixels), from the MONSTERS push. */
    public static short[] spawnX = new short[0];
    public static short[] spawnY = new short[0];

    public MapRenderer map = new MapRenderer();
    public EntityController drawer = new EntityController();
    public boolean enabled;
    public boolean actionQueued;
    public boolean battleMode;
    public boolean noCost;
    public boolean showRoleBar;
    public int mode;
    public byte selectedRole;
    public byte zone;
    public Image[][] tileImages = new Image[0][];

    // Floating stat text over the player: kind (1 hp, 2 mp, 3 other), amount, frames left.
    public byte pendingStat;
    public short pendingValue;
    public byte pendingDelay;
    public byte pendingAmount;

    private static Vector popups = new Vector();
    private static int popupFrames;
    private static Hashtable skills = new Hashtable();
    private static boolean walking;

    // Body sheets by class: sideId 1/2 and sideGroup 1/2, as the battle loads them.
    private static final String[][] BODIES = {{"a1", "1"}, {"a15", "3"}, {"a27", "5"}, {"a40", "7"}};

    public GameScene() {
        drawer.scene = this;
        drawer.unitData = new SkillInfo[4];
        loadWorldMap();
    }

    /**
     * map/world.dat: byte group count, then per group: UTF name, short x, short y, short target
     * id, byte zone count and that many short zone ids.
     */
    private void loadWorldMap() {
        try {
            DataInputStream in = DataFiles.getInstance().open("map/world.dat");
            int n = in.readByte();
            zoneIds = new short[n][];
            zoneNames = new String[n];
            groupX = new short[n];
            groupY = new short[n];
            groupTargetIds = new short[n];
            for (int i = 0; i < n; i++) {
                zoneNames[i] = in.readUTF();
                groupX[i] = in.readShort();
                groupY[i] = in.readShort();
                groupTargetIds[i] = in.readShort();
                zoneIds[i] = new short[in.readByte()];
                for (int j = 0; j < zoneIds[i].length; j++) {
                    zoneIds[i][j] = in.readShort();
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        worldImage = Fonts.loadImage("map/world");
        cursorImage = Fonts.loadImage("map/cursor");
    }

    public static String getZoneName(short id) {
        for (int i = 0; i < zoneIds.length; i++) {
            for (int j = 0; j < zoneIds[i].length; j++) {
                if (zoneIds[i][j] == id) {
                    return zoneNames[i];
                }
            }
        }
        return "";
    }

    /**
     * Loads the map of GameState.zoneId and puts the player and the NPCs on it.
     */
    public final void loadMap() {
        map.loadMap(GameState.zoneId);
        map.initBuffer();
        GroupData m = map.map;
        PlayerData pd = PlayerData.getInstance();
        int count = m.phase + 2 + m.mode;
        drawer.reset();
        SlotTable.resize(count);
        drawer.drawOrder = new byte[count];
        for (int i = 0; i < count; i++) {
            SlotTable.getSlot(i).clear();
            drawer.drawOrder[i] = (byte) i;
        }
        drawer.setCount(count);

        Actor player = SlotTable.getSlot(0);
        int body = (pd.stats.sideId - 1) * 2 + pd.stats.sideGroup - 1;
        if (body < 0 || body > 3) {
            body = 0;
        }
        drawer.sheets[0] = new SpriteAnimation(BODIES[body][0], BODIES[body][1]);
        drawer.typeImages[0] = Fonts.loadSpriteImage(BODIES[body][1]);
        player.setCondition(0);
        player.setActive(true);
        player.resetMovement(true);
        player.name = pd.playerName;
        player.spriteIndex = 0;
        player.width = 16;
        player.height = 32;
        player.moveStep = 4;
        player.centerX = pd.posX;
        player.centerY = pd.posY;
        player.hp = pd.activeStats.hp;
        player.maxHp = pd.activeStats.maxHp;
        player.maxMp = pd.activeStats.maxMp;
        player.mp = player.maxMp;

        BadgePool.allocate(m.subType);
        for (byte k = 0; k < m.subType; k++) {
            BadgePool.getBadge(k).loadImage(m.xs[k]);
        }
        for (int j = 0; j < m.mode; j++) {
            Actor npc = SlotTable.getSlot(m.phase + 2 + j);
            Badge badge = BadgePool.getBadge((byte) m.ys[j]);
            npc.setCondition(2);
            npc.setActive(true);
            npc.resetMovement(true);
            npc.spriteIndex = m.ys[j];
            npc.width = badge.getWidth();
            npc.height = badge.getHeight();
            npc.centerX = m.colors[j] * 16 + 8;
            npc.centerY = (m.flags[j] + 1) * 16;
            // The caption over the NPC is the name on its card (NPC_CARDS, before the map loads).
            badge.label = CardData.getName(j * 256 + 4);
        }

        // Monsters take slots 1..phase; respawnActors brings each to its spawn point. Kind t (its slot in
        // hpValues) draws with sheet 4 + t and has its stats at key 4 + t (MonsterTable, HeroTable).
        for (int t = 0; t < m.state && 4 + t < drawer.sheets.length; t++) {
            // Named as in battle ("n" + id); without a sheet of its own, one 32x32 cell of the "dandan" image.
            String name = "n" + m.hpValues[t];
            drawer.sheets[4 + t] = new SpriteAnimation(name);
            drawer.typeImages[4 + t] = Fonts.loadSpriteImage(name);
            if (drawer.typeImages[4 + t] == null) {
                drawer.typeImages[4 + t] = Fonts.loadSpriteImage("dandan");
            }
        }
        for (int j = 0; j < m.phase; j++) {
            Actor monster = SlotTable.getSlot(j + 1);
            monster.setActive(j < spawnX.length);
            monster.resetMovement(false);
            monster.waitTimer = 0;
            monster.spriteIndex = (short) (4 + m.mpValues[j]);
            monster.width = 16;
            monster.height = 32;
            monster.moveStep = 2;
            if (j < spawnX.length) {
                monster.targetX = spawnX[j];
                monster.targetY = spawnY[j];
            }
        }

        for (int i = 0; i < drawer.unitData.length; i++) {
            drawer.unitData[i] = pd.equippedIds[i] > 0 ? loadSkill(pd.equippedIds[i]) : null;
        }
        walking = false;
        enabled = true;
        follow();
    }

    // Scrolls the map so the player stays in the middle of the view.
    private void follow() {
        Actor player = SlotTable.getSlot(0);
        if (player != null) {
            map.scrollBy(player.centerX - (map.viewWidth >> 1) - map.scrollX,
                    player.centerY - (map.viewHeight >> 1) - map.scrollY);
        }
    }

    public final void onEnter() {
        clearSelection();
        GameCanvas.pressedAction = -1;
    }

    public final void update() {
        if (popups.size() > 0 && ++popupFrames > 40) {
            popups.removeElementAt(0);
            popupFrames = 0;
        }
        if (!enabled || SlotTable.getCount() == 0) {
            return;
        }
        short count = (short) SlotTable.getCount();
        drawer.respawnActors(map.map.phase);
        drawer.updateActors(count);
        follow();
        // Map actors keep world positions; checkCollisions derives their screen positions.
        drawer.checkCollisions(count);
        drawer.sortByDepth(count, false);
        // The role bar goes with its target: once that dies or is gone, '#' talks to an NPC again.
        Actor target = SlotTable.getSlot(selectedRole);
        if (showRoleBar && (target == null || !target.active || target.hp <= 0)) {
            showRoleBar = false;
        }
    }

    public final void render(Graphics g) {
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        g.setColor(0);
        g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
        if (map.bufferImage != null) {
            map.paint(g);
        }
        if (drawer.drawOrder != null) {
            for (int i = 0; i < drawer.count && i < drawer.drawOrder.length; i++) {
                drawer.drawActor(drawer.drawOrder[i], g);
            }
        }
        drawRoleBar(g);
    }

    /**
     * The target the player hit last (selectedRole): its name and an hp bar at the top left, below
     * the popup line; the bar clips the hp image to hp / maxHp of its 33 px, as the battle does.
     */
    private void drawRoleBar(Graphics g) {
        Actor target = SlotTable.getSlot(selectedRole);
        if (!showRoleBar || target == null) {
            return;
        }
        int y = getPopupCount() > 0 ? 22 : 2;
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        g.setFont(Fonts.font);
        g.setColor(0xffffff);
        g.drawString(target.name, 2, y, Graphics.TOP | Graphics.LEFT);
        y += Fonts.font.getHeight();
        g.setColor(0);
        g.fillRect(2, y, 35, 8);
        g.setClip(3, y + 1, 33 * target.hp / target.maxHp, 6);
        g.drawImage(UiImageCache.getHp(), 3, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
    }

    /**
     * Keys of the walking state: 0-3 walk, 5 attack, 6-9 the skill of bar slot key - 6, left soft
     * key the personal menu, right soft key the system menu. '#' (12) is left to the actors: it
     * talks to an NPC next to the player.
     */
    /** Menu screens of SettingsForm.shortcutMode: 0 WashScreen (Свойство), 1 SkillScreen, 2 ItemMenu (Рюкзак), 3 ChatChannelScreen (Чат). */
    private static final int[] SHORTCUT_SCREENS = {8, 12, 2, 4};

    public final void handleKey(int key) {
        Actor player = SlotTable.getSlot(0);
        if (key >= 0 && key <= 3) {
            if (player != null) {
                player.state = key;
                walking = true;
            }
        } else if (key == 5) {
            if (player != null) {
                actionQueued = true;
                player.state = 5;
            }
        } else if (key >= 6 && key <= 9) {
            if (player != null && drawer.unitData[key - 6] != null) {
                actionQueued = true;
                PlayerData.getInstance().activeIndex = (byte) (key - 6);
                player.state = key;
            }
        } else if (key == 10) {
            // '0' opens the screen chosen in the settings ("0 - функция"); each of them leaves with '0' again.
            clearSelection();
            GameCanvas.pressedAction = -1;
            GameCanvas.keyHeld = false;
            GameState.changeStateWith(2, SHORTCUT_SCREENS[SettingsForm.shortcutMode]);
        } else if (key == 21 || key == 22) {
            clearSelection();
            // The key is used up here, so the menu does not take it as its own first key.
            GameCanvas.pressedAction = -1;
            GameCanvas.keyHeld = false;
            GameState.changeStateWith(key == 21 ? 2 : 9, 0);
        }
    }

    /**
     * Key release: the player stops walking.
     */
    public final void clearSelection() {
        Actor player = SlotTable.getSlot(0);
        if (player != null && player.state >= 0 && player.state <= 3) {
            player.state = -1;
        }
        walking = false;
    }

    /**
     * True while the player stands still; only then can an NPC be talked to.
     */
    public static boolean isPaused() {
        return !walking;
    }

    public final void reset() {
        map.unload();
        drawer.reset();
        enabled = false;
        walking = false;
        showRoleBar = false;
    }

    public final void drawMessages(Graphics g) {
        Actor player = SlotTable.getSlot(0);
        if (pendingDelay > 0 && player != null) {
            pendingDelay--;
            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            g.setColor(pendingStat == 1 ? 0xff0000 : pendingStat == 2 ? 0x0000ff : 0xffff00);
            g.drawString("+" + pendingValue, player.screenX + (player.width >> 1),
                    player.screenY - (10 - pendingDelay) * 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public static void showPopup(String text) {
        popups.addElement(text);
    }

    public static int getPopupCount() {
        return popups.size();
    }

    // The oldest popup shows for 40 frames on a 20 px bar at the top of the screen.
    public static void drawPopups(Graphics g) {
        if (popups.size() > 0) {
            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            g.setColor(0);
            g.fillRect(0, 0, ScreenSize.width, 20);
            g.setColor(0xffffff);
            g.setFont(Fonts.font);
            g.drawString((String) popups.elementAt(0), ScreenSize.width >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Adds delta to the player's stat of buff kind stat (2 hp regen, 4 mp regen, 8 attack,
     * 9 accuracy, 10 defense, 12 magic defense, 14 dodge, 17 magic attack).
     */
    public static void applyStat(byte stat, short delta) {
        PlayerStats s = PlayerData.getInstance().activeStats;
        switch (stat) {
            case 2: s.hpPerHit += delta; break;
            case 4: s.mpPerHit += delta; break;
            case 8: s.attack += delta; break;
            case 9: s.accuracy += delta; break;
            case 10: s.defense += delta; break;
            case 12: s.magicDefense += delta; break;
            case 14: s.dodge += delta; break;
            case 17: s.intellect += delta; break;
        }
    }

    /**
     * Applies the stat kinds of active skill effect slot (values in PlayerData.skillValues).
     */
    public static void applySkillEffect(SkillInfo skill, byte slot) {
        short[] values = PlayerData.getInstance().skillValues[slot];
        for (int k = 0; k < skill.effectKinds.length && k < values.length; k++) {
            applyStat(skill.effectKinds[k], (short) (skill.effectModes[k] == 2 ? values[k] : -values[k]));
        }
    }

    /**
     * skill/&lt;id&gt;.dat, cached. Layout: UTF name, UTF description, byte level count L, L UTF
     * level texts, short icon, bytes level, classId, side, sideGroup, prerequisite, shorts
     * requiredPoints, cost, L shorts ranks, byte effect count E, E x (byte kind, byte mode, L shorts),
     * short index, bytes passive, targetType, mode, 2 shorts textA, 2 shorts textB, 2 shorts
     * animNames, 2 bytes sizes, bytes size, resetsPosition, statusSlot, inflictsStatus, L bytes
     * texts, bytes waitSteps, kind, offset. A missing file gives a skill without effects.
     */
    public static SkillInfo loadSkill(short id) {
        Short key = new Short(id);
        SkillInfo s = (SkillInfo) skills.get(key);
        if (s != null) {
            return s;
        }
        s = new SkillInfo();
        s.id = id;
        s.name = "";
        s.description = "";
        s.levelTexts = new String[0];
        s.ranks = new short[0];
        s.effectKinds = new byte[0];
        s.effectModes = new byte[0];
        s.effectValues = new short[0][];
        s.textA = new short[2];
        s.textB = new short[2];
        s.animNames = new short[2];
        s.sizes = new byte[2];
        s.texts = new byte[0];
        try {
            DataInputStream in = DataFiles.getInstance().open("skill/" + id + ".dat");
            s.name = in.readUTF();
            s.description = in.readUTF();
            int levels = in.readByte();
            s.levelTexts = new String[levels];
            for (int i = 0; i < levels; i++) {
                s.levelTexts[i] = in.readUTF();
            }
            s.icon = in.readShort();
            s.level = in.readByte();
            s.classId = in.readByte();
            s.side = in.readByte();
            s.sideGroup = in.readByte();
            s.prerequisite = in.readByte();
            s.requiredPoints = in.readShort();
            s.cost = in.readShort();
            s.ranks = readShorts(in, levels);
            int effects = in.readByte();
            // At least three entries: a hit on the map reads the third kind (22, 23) of every skill; the
            // padding has kind 0, no effect.
            s.effectKinds = new byte[Math.max(effects, 3)];
            s.effectModes = new byte[s.effectKinds.length];
            s.effectValues = new short[s.effectKinds.length][];
            for (int i = effects; i < s.effectKinds.length; i++) {
                s.effectValues[i] = new short[levels];
            }
            for (int i = 0; i < effects; i++) {
                s.effectKinds[i] = in.readByte();
                s.effectModes[i] = in.readByte();
                s.effectValues[i] = readShorts(in, levels);
            }
            s.index = in.readShort();
            s.passive = in.readByte();
            s.targetType = in.readByte();
            s.mode = in.readByte();
            s.textA = readShorts(in, 2);
            s.textB = readShorts(in, 2);
            s.animNames = readShorts(in, 2);
            in.readFully(s.sizes);
            s.size = in.readByte();
            s.resetsPosition = in.readByte();
            s.statusSlot = in.readByte();
            s.inflictsStatus = in.readByte();
            s.texts = new byte[levels];
            in.readFully(s.texts);
            s.waitSteps = in.readByte();
            s.kind = in.readByte();
            s.offset = in.readByte();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        skills.put(key, s);
        return s;
    }

    private static short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] a = new short[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    /**
     * The amount shown over the player when item id is used: item/&lt;id&gt;.dat, one byte.
     */
    public static ItemEffect loadItem(short id) throws IOException {
        DataInputStream in = DataFiles.getInstance().open("item/" + id + ".dat");
        ItemEffect effect = new ItemEffect();
        effect.amount = in.readByte();
        in.close();
        return effect;
    }

    public static final class ItemEffect {
        public byte amount;
    }

    public static void setPlaceDrop(boolean flag) {
        placeDrop = flag;
    }

    public static void setSearchAssist(boolean flag) {
        searchAssist = flag;
    }

    public static void setRefreshIcons(boolean flag) {
        refreshIcons = flag;
    }

    public static void setRefreshSlots(boolean flag) {
        refreshSlots = flag;
    }

    public static void setClearSlots(boolean flag) {
        clearSlots = flag;
    }
}
