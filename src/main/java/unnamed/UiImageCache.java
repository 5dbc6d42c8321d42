/*
 * Keeps the game's interface images in static fields and hands them out, loading each through
 * Fonts.loadImage by a resource name or a numeric id. Some getters load their image on first use
 * whenever the field is null; the rest only return the field, so their matching load method (or
 * loadAll) must run first or they return null. loadAll fills a fixed startup set once, and
 * releaseAll nulls a different set so those images come back through their getters or load methods
 * when next needed; none of the startup set is among them. The draw helpers cut single cells out
 * of sprite sheets by setting a clip rectangle and drawing the whole sheet shifted by the cell's
 * offset, and most of them then reset the clip to the full screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared by every caller, and no method here synchronizes access to the
 * fields.
 */
public final class UiImageCache {

    /**
     * 是否已载入
     */
    private static boolean isloaded = false;

    /**
     * 按钮动画
     */
    private static Image image_button;
    /**
     * UI界面图片
     */
    private static Image image_4;
    /**
     * hp动画
     */
    private static Image image_hp;
    /**
     * mp动画
     */
    private static Image image_mp;
    /**
     * exp动画
     */
    private static Image image_exp;
    /**
     * 提升能力点动画
     */
    private static Image image_83;
    /**
     * 能力点动画
     */
    private static Image image_84;
    /**
     * 人物头像
     */
    private static Image image_face;
    /**
     * 宠物装备栏图片
     */
    private static Image image_petEquip;
    /**
     * 标准技能图标
     */
    private static Image image_13;
    /**
     * 扩展技能图标
     */
    private static Image image_14;

    /**
     * npc菜单底图
     */
    private static Image image_npcMenuDi;

    /**
     * 人物菜单底图
     */
    private static Image image_userMenuDi;
    /**
     * 标准技能图片(默认的)
     */
    private static Image image_skill;

    /**
     * 小图标合集
     */
    private static Image image_smallIcon23;
    /**
     * Single small icons, each loaded and released by its own pair of methods; their getters have
     * no load fallback and return null until the matching load call.
     */
    private static Image image_smallIcon22;
    private static Image image_smallIcon21;
    private static Image image_smallIcon20;
    private static Image image_smallIcon34;
    private static Image image_smallIcon35;
    private static Image image_smallIcon24;
    private static Image image_smallIcon25;
    private static Image image_smallIcon32;
    private static Image image_smallIcon33;
    /**
     * Eight-slot arrays filled by loadSmallIconsA and loadSmallIconsB; they are null before the
     * first load and after release, so indexing them then throws NullPointerException.
     */
    private static Image[] image_smallIconA;
    private static Image[] image_smallIconB;

    /**
     * 技能选择
     */
    private static Image image_skillSelect;

    /**
     * 箭头
     */
    private static Image image_arrow;

    /**
     * BUFF图标
     */
    private static Image image_69;
    private static Image image_70;
    private static Image image_71;

    /**
     * 快捷技能框
     */
    private static Image image_qianKuang;
    private static Image image_qianKuang2;

    /**
     * 技能快捷键图片
     */
    private static Image image_skillShortcut;

    /**
     * 加点图标
     */
    private static Image image_mainPoint;

    /**
     * 加能力点图标
     */
    private static Image image_addPoint;
    /**
     * 减能力点图标
     */
    private static Image image_subPoint;

    /**
     * 金额图标
     */
    public static Image image_coin;
    /**
     * 金币图标
     */
    public static Image image_metal;

    /**
     * 组合界面确定按钮
     */
    private static Image image_composeDo;
    /**
     * 组合界面取消按钮
     */
    private static Image image_composeCancel;
    /**
     * 组合界面箭头
     */
    private static Image image_composeArrow;
    /**
     * 组合界面格子
     */
    private static Image image_composeBox;
    /**
     * 死亡人物图片
     */
    private static Image image_dead;
    /**
     * 队长标志
     */
    private static Image image_teamLeader;
    /**
     * 数字
     */
    private static Image image_num;
    /**
     * 点数
     */
    private static Image image_dianShu;
    /**
     * 装备界面背景图片
     */
    private static Image image_equipBack;
    /**
     * 等待
     */
    private static Image image_wait;
    /**
     * 中毒
     */
    private static Image image_poison;
    /**
     * 眩晕
     */
    private static Image image_stun;
    /**
     * 头顶公告
     */
    private static Image image_message;
    /**
     * 表情
     */
    private static Image[] image_faces;
    /**
     * 表情框
     */
    private static Image image_faceFrame;
    /**
     * RankName
     */
    private static Image image_rankName;
    /**
     * 属性背景
     */
    private static Image image_propBack;
    /**
     * 属性数字
     */
    private static Image image_propNum;
    /**
     * 物攻
     */
    private static Image image_propPhy;
    /**
     * 魔攻
     */
    private static Image image_propMagic;

    /**
     * 帮主图片
     */
    private static Image image_factionManager;
    /**
     * 副帮主
     */
    private static Image image_factionAssistant;
    /**
     * 大字封
     */
    private static Image image_factionAppointBig;
    /**
     * 小字封
     */
    private static Image image_factionAppointSmall;
    /**
     * 大字除名
     */
    private static Image image_factionExcludeBig;
    /**
     * 小字除名
     */
    private static Image image_factionExcludeSmall;

    /**
     * PK 按钮
     */
    private static Image image_PkFlag;

    /**
     * 载入图标
     */
    private static Image image_Load;

    /**
     * 载入边框
     */
    private static Image image_LoadFrame;

    /**
     * Runs its body once per process: isloaded is set before any load, so if one load throws,
     * later calls still skip the whole block, and releaseAll never clears the flag.
     */
    public static void loadAll() {
        if (!isloaded) {
            isloaded = true;
            //界面动画
            loadMainPoint();
            loadButton();
            loadPetEquip();
            loadArrow();
            preloadWait();
            loadImage13();
            loadImage14();
            // coin and metal are also public fields, so callers can read them directly once this
            // has run.
            image_coin = Fonts.loadImage("coin");
            image_metal = Fonts.loadImage("metal");
            image_npcMenuDi = Fonts.loadImage("npcmenu/di");
            image_userMenuDi = Fonts.loadImage("usermenu/di");
            loadFace();
            image_gantan = Fonts.loadImage("gantan");
            image_wenhao = Fonts.loadImage("wenhao");
            // prop/num is the digit strip behind every number-drawing helper; getPropNum has no
            // lazy fallback and nothing else loads it, so those helpers depend on this call.
            loadPropNum();

            image_Load = Fonts.loadImage("load");
            image_LoadFrame = Fonts.loadImage("loadframe");
        }
    }

    /**
     * Drops references to per-screen images so they can be reclaimed once no caller holds them.
     * Those with lazy getters (ui, hp, mp, exp, dead, wait, poison, stun, message, face images,
     * face frame, skill select) return on their next get; the rest (small icons, compose buttons,
     * team leader, ids 69 to 71, 83, 84, skill shortcut, add point) stay null until their load
     * method is called again.
     */
    public static void releaseAll() {
        releaseSmallIconsA();
        releaseSmallIconsB();
        releaseAddPoint();
        releaseComposeArrow();
        releaseComposeCancel();
        releaseComposeDo();
        releaseDead();
        releaseSmallIcon34();
        releaseSmallIcon35();
        releaseImage83();
        releaseSmallIcon20();
        releaseSmallIcon21();
        releaseUi();
        releaseHp();
        releaseMp();
        releaseExp();
        releaseImage84();
        releaseSkillSelect();
        releaseSkillShortcut();
        releaseSmallIcon22();
        releaseSmallIcon23();
        releaseTeamLeader();
        releaseImage70();
        releaseImage71();
        releaseImage69();
        releaseMessage();
        releaseWait();
        releasePoison();
        releaseStun();
        releaseFaceImages();
        releaseFaceFrame();
    }

    /**
     * UI界面图片
     */
    public static Image getUi() {
        // A null field means never loaded or released; loading here keeps the getter usable after
        // releaseAll.
        if (image_4 == null) {
            loadUi();
        }
        return image_4;
    }

    private static void releaseUi() {
        image_4 = null;
    }

    /**
     * UI界面图片
     */
    public static void loadUi() {
        image_4 = Fonts.loadImage("ui");
    }

    /**
     * hp动画
     */
    public static Image getHp() {
        if (image_hp == null) {
            loadHp();
        }
        return image_hp;
    }

    private static void releaseHp() {
        image_hp = null;
    }

    /**
     * hp动画
     */
    private static void loadHp() {
        image_hp = Fonts.loadImage("hp");
    }

    /**
     * mp动画
     */
    public static Image getMp() {
        if (image_mp == null) {
            loadMp();
        }
        return image_mp;
    }

    private static void releaseMp() {
        image_mp = null;
    }

    /**
     * mp动画
     */
    private static void loadMp() {
        image_mp = Fonts.loadImage("mp");
    }

    /**
     * exp动画
     */
    public static Image getExp() {
        if (image_exp == null) {
            loadExp();
        }
        return image_exp;
    }

    private static void releaseExp() {
        image_exp = null;
    }

    /**
     * exp动画
     */
    private static void loadExp() {
        image_exp = Fonts.loadImage("exp");
    }

    /**
     * 提升能力点动画
     */
    public static Image getImage83() {
        // No load fallback: this returns null until loadImage83 runs, and again after releaseAll.
        return image_83;
    }

    public static void releaseImage83() {
        image_83 = null;
    }

    /**
     * 提升能力点动画
     */
    public static void loadImage83() {
        image_83 = Fonts.loadImage(83);
    }

    /**
     * 能力点动画
     */
    public static Image getImage84() {
        return image_84;
    }

    public static void releaseImage84() {
        image_84 = null;
    }

    /**
     * 能力点动画
     */
    public static void loadImage84() {
        image_84 = Fonts.loadImage(84);
    }

    /**
     * 角色头像
     */
    public static Image getFace() {
        if (image_face == null) {
            loadFace();
        }
        return image_face;
    }

    /**
     * Shared by loadAll and the lazy getFace, so the face image exists from startup and is
     * reloaded if ever null.
     */
    private static void loadFace() {
        image_face = Fonts.loadImage("face");
    }

    /**
     * 宠物装备栏
     */
    public static Image getPetEquip() {
        // Only loadAll fills this field, through a private loader, so it is null before loadAll.
        return image_petEquip;
    }

    private static void loadPetEquip() {
        image_petEquip = Fonts.loadImage("petequip");
    }

    /**
     * 按钮动画
     */
    private static void loadButton() {
        image_button = Fonts.loadImage("button");
    }

    /**
     * Draws one 25x13 cell of the button sheet at (x, y); sx and sy give the cell's top-left
     * inside the sheet, so the sheet is drawn at (x - sx, y - sy) and the clip hides everything
     * else. For example sx = 25, sy = 13 shows the sheet area from (25, 13) to (50, 26). If the
     * sheet is null this call only loads it and draws nothing; the button appears from the next
     * call.
     */
    public static void drawButton(Graphics g,
            int x, int y, int sx, int sy) {
        if (image_button != null) {
            g.setClip(x, y, 25, 13);
            g.drawImage(image_button, x - sx, y - sy, Graphics.LEFT | Graphics.TOP);
            // Resetting the clip to the whole screen keeps the caller's later drawing from being
            // confined to the button cell.
            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        } else {
            loadButton();
        }
    }

    private static void preloadWait() {
        Fonts.loadImage("wait");
    }

    /**
     * 标准技能图标
     */
    public static Image getImage13() {
        // Filled only by loadAll through a private loader; null before that.
        return image_13;
    }

    private static void loadImage13() {
        image_13 = Fonts.loadImage(13);
    }

    /**
     * 扩展技能图标
     */
    public static Image getImage14() {
        return image_14;
    }

    private static void loadImage14() {
        image_14 = Fonts.loadImage(14);
    }

    public static Image getSmallIcon23() {
        return image_smallIcon23;
    }

    public static void releaseSmallIcon23() {
        image_smallIcon23 = null;
    }

    public static void loadSmallIcon23() {
        image_smallIcon23 = Fonts.loadImage("small/23");
    }

    public static Image getSmallIcon22() {
        return image_smallIcon22;
    }

    public static void releaseSmallIcon22() {
        image_smallIcon22 = null;
    }

    public static void loadSmallIcon22() {
        image_smallIcon22 = Fonts.loadImage("small/22");
    }

    public static Image getSmallIcon21() {
        return image_smallIcon21;
    }

    public static void releaseSmallIcon21() {
        image_smallIcon21 = null;
    }

    public static void loadSmallIcon21() {
        image_smallIcon21 = Fonts.loadImage("small/21");
    }

    public static Image getSmallIcon20() {
        return image_smallIcon20;
    }

    public static void releaseSmallIcon20() {
        image_smallIcon20 = null;
    }

    public static void loadSmallIcon20() {
        image_smallIcon20 = Fonts.loadImage("small/20");
    }

    public static Image getSmallIcon34() {
        return image_smallIcon34;
    }

    public static void releaseSmallIcon34() {
        image_smallIcon34 = null;
    }

    public static void loadSmallIcon34() {
        image_smallIcon34 = Fonts.loadImage("small/34");
    }

    public static Image getSmallIcon35() {
        return image_smallIcon35;
    }

    public static void releaseSmallIcon35() {
        image_smallIcon35 = null;
    }

    public static void loadSmallIcon35() {
        image_smallIcon35 = Fonts.loadImage("small/35");
    }

    public static Image getSmallIcon24() {
        return image_smallIcon24;
    }

    public static void releaseSmallIcon24() {
        image_smallIcon24 = null;
    }

    public static void loadSmallIcon24() {
        image_smallIcon24 = Fonts.loadImage("small/24");
    }

    public static Image getSmallIcon25() {
        return image_smallIcon25;
    }

    public static void releaseSmallIcon25() {
        image_smallIcon25 = null;
    }

    public static void loadSmallIcon25() {
        image_smallIcon25 = Fonts.loadImage("small/25");
    }

    public static Image getSmallIcon32() {
        return image_smallIcon32;
    }

    public static void releaseSmallIcon32() {
        image_smallIcon32 = null;
    }

    public static void loadSmallIcon32() {
        image_smallIcon32 = Fonts.loadImage("small/32");
    }

    public static Image getSmallIcon33() {
        return image_smallIcon33;
    }

    public static void releaseSmallIcon33() {
        image_smallIcon33 = null;
    }

    public static void loadSmallIcon33() {
        image_smallIcon33 = Fonts.loadImage("small/33");
    }

    /**
     * 读取技能图片, 失败时返回 null
     */
    public static Image getSkillImage() {
        // Loads skill/skill on the first call. A RuntimeException from the load is printed and
        // swallowed, the field stays null and null is returned, so the next call tries again.
        try {
            if (image_skill == null) {
                image_skill = Fonts.loadImage("skill/skill");
            } else {
                return image_skill;
            }

        } catch (RuntimeException ee) {
            ee.printStackTrace();
        }


        return image_skill;
    }

    /**
     * 绘制技能图标
     */
    public static void drawSkillIcon(Graphics g, short skillid, int x, int y, boolean setClip) {
        // Skill ids are offsets from 3328 into a sheet of 15x15 icons laid out 18 per row: column
        // p % 18, row p / 18. For skillid 3348, p = 20, so column 2 and row 1, and the sheet is
        // drawn at (x - 30, y - 15). The byte cast keeps only the low eight bits of the
        // difference, so only differences 0 to 127 give a non-negative index.
        byte p = (byte) (skillid - 3328);
        // With setClip false the caller's clip must already bound the 15x15 cell, or the whole
        // sheet shows; this method does not reset the clip in either case.
        if (setClip) {
            g.setClip(x, y, 15, 15);
        }
        // If getSkillImage returned null because loading failed, the MIDP drawImage throws
        // NullPointerException here.
        g.drawImage(getSkillImage(), x - p % 18 * 15,
                y - p / 18 * 15, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 第一组小图标
     */
    public static Image getSmallIconA(int index) {
        // Requires loadSmallIconsA first; index must be 0 to 7.
        return image_smallIconA[index];
    }

    public static void releaseSmallIconsA() {
        image_smallIconA = null;
    }

    /**
     * Reuses an existing array and reloads all eight slots on every call. Set B loads, slot for
     * slot, the small icon numbered one above set A's (22 and 23, 32 and 33, 26 and 27 and so on),
     * so one index reads numbers n and n + 1 from the two sets.
     */
    public static void loadSmallIconsA() {
        if (image_smallIconA == null) {
            image_smallIconA = new Image[8];
        }
        image_smallIconA[0] = Fonts.loadImage("small/22");
        image_smallIconA[1] = Fonts.loadImage("small/32");
        image_smallIconA[2] = Fonts.loadImage("small/26");
        image_smallIconA[3] = Fonts.loadImage("small/30");
        image_smallIconA[4] = Fonts.loadImage("small/20");
        image_smallIconA[5] = Fonts.loadImage("small/24");
        image_smallIconA[6] = Fonts.loadImage("small/28");
        image_smallIconA[7] = Fonts.loadImage("small/36");
    }

    /**
     * 第二组小图标
     */
    public static Image getSmallIconB(int br) {
        return image_smallIconB[br];
    }

    public static void releaseSmallIconsB() {
        image_smallIconB = null;
    }

    public static void loadSmallIconsB() {
        if (image_smallIconB == null) {
            image_smallIconB = new Image[8];
        }
        image_smallIconB[0] = Fonts.loadImage("small/23");
        image_smallIconB[1] = Fonts.loadImage("small/33");
        image_smallIconB[2] = Fonts.loadImage("small/27");
        image_smallIconB[3] = Fonts.loadImage("small/31");
        image_smallIconB[4] = Fonts.loadImage("small/21");
        image_smallIconB[5] = Fonts.loadImage("small/25");
        image_smallIconB[6] = Fonts.loadImage("small/29");
        image_smallIconB[7] = Fonts.loadImage("small/37");
    }

    /**
     * 技能选择
     */
    public static Image getSkillSelect() {
        if (image_skillSelect == null) {
            loadSkillSelect();
        }
        return image_skillSelect;
    }

    public static void releaseSkillSelect() {
        image_skillSelect = null;
    }

    public static void loadSkillSelect() {
        image_skillSelect = Fonts.loadImage("skill/select");
    }

    /**
     * 载入箭头
     */
    private static void loadArrow() {
        image_arrow = Fonts.loadImage("arrow");
    }

    /**
     * 绘制箭头
     */
    private static void drawArrow(Graphics g, int x, int y, int bx, int by, int width, int height) {
        // Same clip-and-shift scheme as drawButton, but with a cell size given by the caller; a
        // null sheet is loaded and nothing is drawn on that call.
        if (image_arrow != null) {
            g.setClip(x, y, width, height);
            g.drawImage(image_arrow, x - bx, y - by, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        } else {
            loadArrow();
        }
    }

    /**
     * 绘制朝左箭头
     */
    public static void drawArrowLeft(Graphics g, int x, int y) {
        // The arrow sheet stacks its cells at x 0: left 7x11 at y 0, right 7x11 at y 11, up 11x7
        // at y 22, down 11x7 at y 29.
        drawArrow(g, x, y, 0, 0, 7, 11);
    }

    /**
     * 绘制朝右箭头
     */
    public static void drawArrowRight(Graphics g, int x, int y) {
        drawArrow(g, x, y, 0, 11, 7, 11);
    }

    /**
     * 绘制朝下箭头
     */
    public static void drawArrowDown(Graphics g, int x, int y) {
        drawArrow(g, x, y, 0, 29, 11, 7);
    }

    /**
     * 绘制朝上箭头
     */
    public static void drawArrowUp(Graphics g, int x, int y) {
        drawArrow(g, x, y, 0, 22, 11, 7);
    }

    public static Image getImage69() {
        return image_69;
    }

    public static void releaseImage69() {
        image_69 = null;
    }

    public static void loadImage69() {
        image_69 = Fonts.loadImage(69);
    }

    public static Image getImage70() {
        return image_70;
    }

    public static void releaseImage70() {
        image_70 = null;
    }

    public static void loadImage70() {
        image_70 = Fonts.loadImage(70);
    }

    public static Image getImage71() {
        return image_71;
    }

    public static void releaseImage71() {
        image_71 = null;
    }

    public static void loadImage71() {
        image_71 = Fonts.loadImage(71);
    }

    /**
     * 快捷技能框
     */
    public static Image getQianKuang() {
        return image_qianKuang;
    }

    public static void releaseQianKuang() {
        image_qianKuang = null;
    }

    public static void loadQianKuang() {
        image_qianKuang = Fonts.loadImage("qiankuang");
    }

    public static Image getQianKuang2() {
        return image_qianKuang2;
    }

    public static void releaseQianKuang2() {
        image_qianKuang2 = null;
    }

    public static void loadQianKuang2() {
        image_qianKuang2 = Fonts.loadImage("qiankuang2");
    }

    /**
     * 技能快捷键图片
     */
    public static Image getSkillShortcut() {
        return image_skillShortcut;
    }

    public static void releaseSkillShortcut() {
        image_skillShortcut = null;
    }

    public static void loadSkillShortcut() {
        image_skillShortcut = Fonts.loadImage("skill/shortcut");
    }

    /**
     * 加能力点图标
     */
    public static Image getAddPoint() {
        return image_addPoint;
    }

    public static void releaseAddPoint() {
        image_addPoint = null;
    }

    public static void loadAddPoint() {
        image_addPoint = Fonts.loadImage("addpoint");
    }

    /**
     * 减能力点图标
     */
    public static Image getSubPoint() {
        return image_subPoint;
    }

    public static void releaseSubPoint() {
        image_subPoint = null;
    }

    public static void loadSubPoint() {
        image_subPoint = Fonts.loadImage("subpoint");
    }

    /**
     * 加点图标
     */
    public static Image getMainPoint() {
        if (image_mainPoint == null) {
            loadMainPoint();
        }
        return image_mainPoint;
    }

    private static void loadMainPoint() {
        image_mainPoint = Fonts.loadImage("main/point");
    }

    /**
     * 金额
     */
    public static Image getCoin() {
        return image_coin;
    }

    /**
     * 金币
     */
    public static Image getMetal() {
        return image_metal;
    }

    /**
     * 死亡人物图片
     */
    public static Image getDead() {
        if (image_dead == null) {
            image_dead = Fonts.loadImage("dead");
        }
        return image_dead;
    }

    private static void releaseDead() {
        image_dead = null;
    }

    /**
     * 组合界面确定按钮
     */
    public static Image getComposeDo() {
        return image_composeDo;
    }

    public static void releaseComposeDo() {
        image_composeDo = null;
    }

    public static void loadComposeDo() {
        image_composeDo = Fonts.loadImage("compose/do");
    }

    /**
     * 组合界面取消按钮
     */
    public static Image getComposeCancel() {
        return image_composeCancel;
    }

    public static void releaseComposeCancel() {
        image_composeCancel = null;
    }

    public static void loadComposeCancel() {
        image_composeCancel = Fonts.loadImage("compose/cancel");
    }

    /**
     * 组合界面箭头
     */
    public static Image getComposeArrow() {
        return image_composeArrow;
    }

    public static void releaseComposeArrow() {
        image_composeArrow = null;
    }

    public static void loadComposeArrow() {
        image_composeArrow = Fonts.loadImage("compose/arrow");
    }

    /**
     * 组合界面格子
     */
    public static Image getComposeBox() {
        return image_composeBox;
    }

    public static void releaseComposeBox() {
        image_composeBox = null;
    }

    public static void loadComposeBox() {
        image_composeBox = Fonts.loadImage("compose/box");
    }

    /**
     * 队长标志
     */
    public static Image getTeamLeader() {
        return image_teamLeader;
    }

    public static void releaseTeamLeader() {
        image_teamLeader = null;
    }

    public static void loadTeamLeader() {
        image_teamLeader = Fonts.loadImage("teamleader");
    }

    /**
     * 点数
     */
    public static Image getDianShu() {
        return image_dianShu;
    }

    public static void releaseDianShu() {
        image_dianShu = null;
    }

    public static void loadDianShu() {
        image_dianShu = Fonts.loadImage("dianshu");
    }

    /**
     * 装备界面背景
     */
    public static Image getEquipBack() {
        return image_equipBack;
    }

    public static void releaseEquipBack() {
        image_equipBack = null;
    }

    public static void loadEquipBack() {
        image_equipBack = Fonts.loadImage("equip/back");
    }

    /**
     * 等待
     */
    public static Image getWait() {
        if (image_wait == null) {
            image_wait = Fonts.loadImage("wait");
        }
        return image_wait;
    }

    private static void releaseWait() {
        image_wait = null;
    }

    /**
     * 中毒
     */
    public static Image getPoison() {
        if (image_poison == null) {
            image_poison = Fonts.loadImage("posion");
        }
        return image_poison;
    }

    private static void releasePoison() {
        image_poison = null;
    }

    /**
     * 眩晕
     */
    public static Image getStun() {
        if (image_stun == null) {
            image_stun = Fonts.loadImage("stun");
        }
        return image_stun;
    }

    private static void releaseStun() {
        image_stun = null;
    }

    /**
     * 数字
     */
    public static Image getNum() {
        // Loaded on first use and cleared by nothing in this class, so after the first call it
        // stays held.
        if (image_num == null) {
            image_num = Fonts.loadImage("num");
        }
        return image_num;
    }

    /**
     * 头顶公告
     */
    public static Image getMessage() {
        if (image_message == null) {
            image_message = Fonts.loadImage("message");
        }
        return image_message;
    }

    private static void releaseMessage() {
        image_message = null;
    }

    /**
     * npc菜单
     */
    public static Image getNpcMenuDi() {
        // The npc menu, user menu, exclamation, question, load icon and load frame getters all
        // read fields that only loadAll fills, so they return null before it runs.
        return image_npcMenuDi;
    }

    /**
     * usr菜单
     */
    public static Image getUserMenuDi() {
        return image_userMenuDi;
    }

    /**
     * 表情
     */
    public static Image[] getFaceImages() {
        // Builds and fills the four-slot array only when the field is null, and returns the cached
        // array itself, so a caller that writes into it changes what every later caller gets.
        if (image_faces == null) {
            image_faces = new Image[4];
            image_faces[0] = Fonts.loadImage("face0");
            image_faces[1] = Fonts.loadImage("face1");
            image_faces[2] = Fonts.loadImage("face2");
            image_faces[3] = Fonts.loadImage("face3");
        }
        return image_faces;
    }

    private static void releaseFaceImages() {
        image_faces = null;
    }

    /**
     * 表情框
     */
    public static Image getFaceFrame() {
        if (image_faceFrame == null) {
            image_faceFrame = Fonts.loadImage("faceframe");
        }
        return image_faceFrame;
    }

    private static void releaseFaceFrame() {
        image_faceFrame = null;
    }
    /**
     * 感叹号
     */
    private static Image image_gantan;

    /**
     * 感叹号
     */
    public static Image getExclamation() {
        return image_gantan;
    }
    /**
     * 问号
     */
    private static Image image_wenhao;

    /**
     * 问号
     */
    public static Image getQuestion() {
        return image_wenhao;
    }

    /**
     * RankName
     */
    public static Image getRankName() {
        return image_rankName;
    }

    public static void releaseRankName() {
        image_rankName = null;
    }

    public static void loadRankName() {
        image_rankName = Fonts.loadImage("rankname");
    }

    /**
     * 属性背景
     */
    public static Image getPropBack() {
        return image_propBack;
    }

    public static void releasePropBack() {
        image_propBack = null;
    }

    public static void loadPropBack() {
        image_propBack = Fonts.loadImage("prop/back");
    }

    /**
     * 属性数字
     */
    private static Image getPropNum() {
        // Plain field read with no load fallback; null until loadAll has run.
        return image_propNum;
    }

    private static void loadPropNum() {
        image_propNum = Fonts.loadImage("prop/num");
    }

    /**
     * 物攻
     */
    public static Image getPropPhy() {
        return image_propPhy;
    }

    public static void releasePropPhy() {
        image_propPhy = null;
    }

    public static void loadPropPhy() {
        image_propPhy = Fonts.loadImage("prop/phy");
    }

    /**
     * 魔攻
     */
    public static Image getPropMagic() {
        return image_propMagic;
    }

    public static void releasePropMagic() {
        image_propMagic = null;
    }

    public static void loadPropMagic() {
        image_propMagic = Fonts.loadImage("prop/magic");
    }

    /**
     * 帮主
     */
    public static Image getFactionManager() {
        return image_factionManager;
    }

    public static void releaseFactionManager() {
        image_factionManager = null;
    }

    public static void loadFactionManager() {
        image_factionManager = Fonts.loadImage("faction/manager");
    }

    /**
     * 副帮主
     */
    public static Image getFactionAssistant() {
        return image_factionAssistant;
    }

    public static void releaseFactionAssistant() {
        image_factionAssistant = null;
    }

    public static void loadFactionAssistant() {
        image_factionAssistant = Fonts.loadImage("faction/assistant");
    }

    /**
     * 大字封
     */
    public static Image getFactionAppointBig() {
        return image_factionAppointBig;
    }

    public static void releaseFactionAppointBig() {
        image_factionAppointBig = null;
    }

    public static void loadFactionAppointBig() {
        image_factionAppointBig = Fonts.loadImage("faction/appointbig");
    }

    /**
     * 小字封
     */
    public static Image getFactionAppointSmall() {
        return image_factionAppointSmall;
    }

    public static void releaseFactionAppointSmall() {
        image_factionAppointSmall = null;
    }

    public static void loadFactionAppointSmall() {
        image_factionAppointSmall = Fonts.loadImage("faction/appointsmall");
    }

    /**
     * 大字除名
     */
    public static Image getFactionExcludeBig() {
        return image_factionExcludeBig;
    }

    public static void releaseFactionExcludeBig() {
        image_factionExcludeBig = null;
    }

    public static void loadFactionExcludeBig() {
        image_factionExcludeBig = Fonts.loadImage("faction/excludebig");
    }

    /**
     * 小字除名
     */
    public static Image getFactionExcludeSmall() {
        return image_factionExcludeSmall;
    }

    public static void releaseFactionExcludeSmall() {
        image_factionExcludeSmall = null;
    }

    public static void loadFactionExcludeSmall() {
        image_factionExcludeSmall = Fonts.loadImage("faction/excludesmall");
    }

    /**
     * 绘制数字
     */
    public static int drawDigits(Graphics g, int num, int x, int y) {
        // Draws a non-negative number left-aligned from x with a 6-pixel advance and returns that
        // width. The strip holds 5x7 glyphs stacked vertically, digit d starting at row d * 7.
        // First the loop counts digits: for 305, temp passes 10 and 100 and stops at 1000, so
        // count = 3. Then mhc starts at x + 18 and each pass steps back 6 and draws the lowest
        // remaining digit: 5 at x + 12, 0 at x + 6, 3 at x; the method returns 18.
        int mhc = x;
        // Glyphs sit 2 pixels below the given y; the other helpers add the same 2 when they draw
        // their extra symbols so those line up with the digits.
        y += 2;
        //计算num的位数
        int count = 1;
        int temp = 10;
        while (num >= temp) {
            count += 1;
            temp *= 10;
        }
        mhc += count * 6;
        // do-while so that 0 still draws one glyph, matching the count of 1 it gets above.
        do {
            mhc -= 6;
            temp = num % 10;
            num = num / 10;
            g.setClip(mhc, y, 5, 7);
            g.drawImage(getPropNum(), mhc, y - (temp * 7),
                    Graphics.LEFT | Graphics.TOP);
        } while (num > 0);
        // Restoring the full-screen clip lets callers draw freely after any number.
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        return count * 6;
    }

    /**
     * 绘制数字(逆向)
     */
    public static int drawDigitsFromRight(Graphics g, int num, int x, int y) {
        // Same glyphs, but x is the right edge: each digit lands 6 pixels further left, so 42 with
        // x = 100 puts 2 at 94 and 4 at 88. The digit count only feeds the returned width, 12
        // here.
        y += 2;
        //计算num的位数
        int count = 1;
        int temp = 10;
        while (num >= temp) {
            count += 1;
            temp *= 10;
        }
        do {
            x -= 6;
            temp = num % 10;
            num = num / 10;
            g.setClip(x, y, 5, 7);
            g.drawImage(getPropNum(), x, y - (temp * 7),
                    Graphics.LEFT | Graphics.TOP);
        } while (num > 0);
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        return count * 6;
    }

    /**
     * 绘制两个数值, 中间带分隔符
     */
    public static void drawStatPair(Graphics g, int num1, int num2, int x,
            int y) {
        // Lays out num1, then a 5x8 separator cut from row 70 of the strip (just below the ten
        // 7-pixel digit rows), then num2 6 pixels later. For 12 and 34 at x = 0, num1 covers 0 to
        // 11, the separator sits at 12 and num2 starts at 18.
        int mhc = x;
        mhc += drawDigits(g, num1, mhc, y);
        g.setClip(mhc, y + 2, 5, 8);
        g.drawImage(getPropNum(), mhc, (y + 2) - 70,
                Graphics.LEFT | Graphics.TOP);
        mhc += 6;
        drawDigits(g, num2, mhc, y);
    }

    /**
     * 绘制 num1.num2 (小数部分补足两位) 及后缀符号
     */
    public static void drawSlashValue(Graphics g, int num1, int num2, int x,
            int y) {
        // After num1, a single pixel taken from (3, 90) of the strip is drawn one pixel to its
        // right as the point, then 4 pixels are skipped. A num2 below 10 gets a leading 0 so the
        // fraction shows two digits. Tracing 3 and 5 at x: num1 ends at x + 6, point at x + 7,
        // zero at x + 10, 5 at x + 16, and the suffix glyph from row 84 at x + 22.
        int mhc = x;
        mhc += drawDigits(g, num1, mhc, y);
        g.setClip(mhc + 1, y + 8, 1, 1);
        g.drawImage(getPropNum(), (mhc + 1) - 3, (y + 8) - 90,
                Graphics.LEFT | Graphics.TOP);
        mhc += 4;
        if (num2 < 10) {
            mhc += drawDigits(g, 0, mhc, y);
        }
        mhc += drawDigits(g, num2, mhc, y);
        // The clip stays on the suffix cell after this method returns, whereas the helpers that
        // end with drawDigits leave it at full screen.
        g.setClip(mhc, y + 2, 5, 7);
        g.drawImage(getPropNum(), mhc, (y + 2) - 84,
                Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 按数值位数左移后绘制两个数值, 中间带分隔符
     */
    public static void drawCompareValues(Graphics g, int num1, int num2, int x,
            int y) {
        // Moves the start left by an amount that grows with the values: 9 pixels always, plus 3
        // for each value above 10 and 3 more for each above 100. For 50 and 150 the shift is 9 + 3
        // + 3 + 3 = 18. The tests are strict, so exactly 10 or 100 adds nothing. The drawing
        // afterwards matches drawStatPair.
        x -= 9;
        if (num1 > 10) {
            x -= 3;
        }
        if (num1 > 100) {
            x -= 3;
        }
        if (num2 > 10) {
            x -= 3;
        }
        if (num2 > 100) {
            x -= 3;
        }

        int mhc = x;
        mhc += drawDigits(g, num1, mhc, y);
        g.setClip(mhc, y + 2, 5, 8);
        g.drawImage(getPropNum(), mhc, (y + 2) - 70,
                Graphics.LEFT | Graphics.TOP);
        mhc += 6;
        drawDigits(g, num2, mhc, y);
    }

    /**
     * 绘制10+20
     */
    public static void drawLabelValue(Graphics g, int num1, int num2, int x,
            int y) {
        // Like drawStatPair, but the joining glyph is a 3x6 cell at row 78 and num2 starts 4
        // pixels after num1; for 10 and 20 at x = 0 the glyph sits at 12 and 20 starts at 16.
        int mhc = x;
        mhc += drawDigits(g, num1, mhc, y);
        g.setClip(mhc, y + 2, 3, 6);
        g.drawImage(getPropNum(), mhc, (y + 2) - 78,
                Graphics.LEFT | Graphics.TOP);
        mhc += 4;
        drawDigits(g, num2, mhc, y);
    }

    /**
     * PK框
     */
    public static Image getPkFlag() {
        return image_PkFlag;
    }

    /**
     * Unlike most load methods this skips the load when the image is already held, so repeated
     * calls do not reload it.
     */
    public static void loadPkFlag() {
        if (image_PkFlag == null) {
            image_PkFlag = Fonts.loadImage("isPKs");
        }
    }

    public static void releasePkFlag() {
        if (image_PkFlag != null) {
            image_PkFlag = null;
        }
    }

    /**
     * 载入图标
     */
    public static Image getLoadIcon() {
        return image_Load;
    }

    /**
     * 载入边框
     */
    public static Image getLoadFrame() {
        return image_LoadFrame;
    }

    /**
     * 14x14 top-left corner of every panel frame; loaded on first use and kept resident.
     */
    private static Image image_frameCorner;

    public static Image getFrameCornerImage() {
        if (image_frameCorner == null) {
            image_frameCorner = Fonts.loadImage("frame");
        }
        return image_frameCorner;
    }
    
    /**
     * Nulls every slot of the given array in place and keeps the array; a null argument is
     * ignored. Passing the array from getFaceImages blanks the cached face images, and since that
     * getter reloads only when its field is null, it then returns the same array of nulls.
     */
    public static void releaseImages(Image[] imgs) {
    	if (imgs != null) {
    		for (int i = 0; i < imgs.length; i++) {
				imgs[i] = null;
			}
    	}
    }
}
