/*
 * Routes one NPC conversation among many screen objects through a single integer, mode. The
 * constructor builds one object per screen with this host as owner. open switches mode and runs
 * that screen's entry method, and handleKey, update and paint each forward to the screen matching
 * mode, doing nothing for an id they have no case for. The static fields hold the current NPC's id
 * and card data, which screens share through the static setters and getters. NpcActionMenu.load
 * writes the name, category, marriage and siege values before it builds its list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Host of the screens reached by talking to an NPC (GameState state 4). mode is the id of the
 * current screen; open runs its entry method, back only switches to it, leave marks the exit of
 * the calling screen.
 */
public final class NpcScreenHost {
    /**
     * Assigned in the constructor, so getInstance returns null before any host exists and the
     * newest host if several are built.
     */
    private static NpcScreenHost instance;

    // The open NPC's id, the second value of every NPC request.
    private static short npcId = -1;
    // Flags of the NPC card; petsEnabled, the sell rate and the dialog flag are set by the reply handler.
    public static boolean marriageEnabled;
    public static boolean siegeEnabled;
    public static boolean petsEnabled;
    public static byte sellRate;
    public static boolean npcDialogActive;
    /**
     * questsAvailable changes only through setQuestsAvailable here. category and name are copied
     * from the card by NpcActionMenu.load through setCategory and setName.
     */
    public static boolean questsAvailable;
    public static byte category;
    public static String name;

    public GameState game;
    /**
     * Id of the screen that receives keys, updates and paint. It starts at 0, the action menu,
     * whose labels and icons exist only after open(0) has run its load.
     */
    public int mode;

    /**
     * Each screen object is built once in the constructor and reused on every visit. Only its
     * entry method, called from open, resets it between visits.
     */
    public NpcActionMenu npcMenu;
    public QuestScreen questScreen;
    public NpcDialogMenu tradeMenu;
    public NpcQuizMenu quizMenu;
    public SellMenu sellMenu;
    public ShopScreen shopScreen;
    public InventoryMenu storage;
    /**
     * No case in open carries 9, so this screen becomes current only when back(9) or a direct
     * write to mode selects it. handleKey, update and paint all serve it once it is current.
     */
    public StorageMenu itemMenu;
    public NpcMenuScreen craftMenu;
    public NpcMenu repairMenu;
    public RepairPanel bagRepair;
    public RepairMenu equipRepair;
    public ClanMenu clanCreator;
    public ClanSupportMenu clanSupport;
    public ClanJoinMenu clanJoin;
    public ClanManageMenu clanManager;
    public ClanMemberList memberList;
    public ClanKickScreen kickList;
    public SynthesisPanel synthesis;
    public ClanListScreen clanList;
    public ClanSupplyMenu clanSupply;
    public BattleMenu battleMenu;
    public ProposalScreen proposal;
    public WeddingMenu wedding;
    public DivorceScreen divorce;
    public SiegeDialog siege;
    public IncomeScreen income;
    public SiegeEntryMenu siegeEntry;
    public FlagController flags;
    public UpgradeController upgrade;
    public EvolutionMenu evolution;
    public PetMatchScreen petMatch;
    public PetPurchaseScreen petShop;
    public ModeratorMenu moderators;
    public ImportScreen importScreen;

    public NpcScreenHost() {
        // Set before any screen is built, so a screen constructor that calls getInstance already
        // gets this host.
        instance = this;
        npcMenu = new NpcActionMenu(this);
        questScreen = new QuestScreen(this);
        tradeMenu = new NpcDialogMenu(this);
        quizMenu = new NpcQuizMenu(this);
        sellMenu = new SellMenu(this);
        shopScreen = new ShopScreen(this);
        storage = new InventoryMenu(this);
        itemMenu = new StorageMenu(this);
        craftMenu = new NpcMenuScreen(this);
        repairMenu = new NpcMenu(this);
        bagRepair = new RepairPanel(this);
        equipRepair = new RepairMenu(this);
        clanCreator = new ClanMenu(this);
        clanSupport = new ClanSupportMenu(this);
        clanJoin = new ClanJoinMenu(this);
        clanManager = new ClanManageMenu(this);
        memberList = new ClanMemberList(this);
        kickList = new ClanKickScreen(this);
        synthesis = new SynthesisPanel(this);
        clanList = new ClanListScreen(this);
        clanSupply = new ClanSupplyMenu(this);
        battleMenu = new BattleMenu(this);
        proposal = new ProposalScreen(this);
        wedding = new WeddingMenu(this);
        divorce = new DivorceScreen(this);
        siege = new SiegeDialog(this);
        income = new IncomeScreen(this);
        siegeEntry = new SiegeEntryMenu(this);
        flags = new FlagController(this);
        upgrade = new UpgradeController(this);
        evolution = new EvolutionMenu(this);
        petMatch = new PetMatchScreen(this);
        petShop = new PetPurchaseScreen(this);
        moderators = new ModeratorMenu(this);
        importScreen = new ImportScreen(this);
    }

    public static NpcScreenHost getInstance() {
        return instance;
    }

    public static void setNpcId(short id) {
        npcId = id;
    }

    /**
     * NpcActionMenu.load reads this for every card lookup. It stays -1 until setNpcId runs.
     */
    public static short getNpcId() {
        return npcId;
    }

    /**
     * Written by NpcActionMenu.load from the card flags, where only a value of 1 counts as true.
     * runAction reads the public fields directly rather than through a getter.
     */
    public static void setMarriageEnabled(boolean flag) {
        marriageEnabled = flag;
    }

    public static void setSiegeEnabled(boolean flag) {
        siegeEnabled = flag;
    }

    public static void setCategory(byte value) {
        category = value;
    }

    public static void setName(String value) {
        name = value;
    }

    public static byte getSellRate() {
        return sellRate;
    }

    public static void setQuestsAvailable(boolean flag) {
        questsAvailable = flag;
    }

    public static boolean isNpcDialogActive() {
        return npcDialogActive;
    }

    /**
     * Behaves exactly like open, including the 16 and 28 redirects and the fallback for ids with
     * no case.
     */
    public final void enter(int screen) {
        open(screen);
    }

    /**
     * Only marks the calling screen's exit; each screen frees its own images first.
     */
    public final void leave(int id) {
    }

    /**
     * Unlike open, back runs no entry method and has no fallback, so the target screen resumes
     * with whatever state it kept. Any id is accepted: back(2) sets mode 2, and back(16) sets 0.
     */
    public final void back(int id) {
        // Screen 16 has no class of its own (see open), so going back to it returns to the list.
        mode = id == 16 ? 0 : id;
    }

    /**
     * Ids that no screen carries are not opened: the current screen stays.
     */
    public final void open(int id) {
        // The quest action's screen 16 shows the quest list (2). Action 9 has the same label as
        // action 22 ("Улучшить") and opens the same upgrade screen.
        if (id == 16) {
            id = 2;
        } else if (id == 28) {
            // So open(28) ends with mode 41 and upgrade.reset called, the same result as open(41).
            id = 41;
        }
        // The previous id is saved so the default branch can put it back. mode is written before
        // the entry call, so an entry method that itself calls open or back leaves its own choice
        // in place; nothing after the switch writes mode again on a matched case.
        int old = mode;
        mode = id;
        switch (id) {
            case 0: npcMenu.load(); break;
            case 2: questScreen.resetState(); break;
            case 3: tradeMenu.loadIcons(); break;
            case 5: quizMenu.loadImages(); break;
            case 7: sellMenu.start(); break;
            case 8: shopScreen.restart(); break;
            case 10: storage.open(); break;
            case 11: craftMenu.loadIcons(); break;
            case 12: repairMenu.loadImages(); break;
            case 13: bagRepair.refreshRepairList(); break;
            case 14: equipRepair.reset(); break;
            case 17: clanCreator.reset(); break;
            // No case for 18 exists in handleKey, update or paint, so while mode is 18 this host
            // forwards no keys and draws nothing. The entry goes to the form's own singleton, not
            // to a field of this host.
            case 18: ClanInputForm.getInstance().open(); break;
            case 19: clanSupport.reset(); break;
            case 20: clanJoin.reset(); break;
            case 21: clanManager.reset(); break;
            case 22: memberList.activate(); break;
            case 23: kickList.startLoad(); break;
            case 24: synthesis.reset(); break;
            case 25: clanList.reset(); break;
            case 27: clanSupply.load(); break;
            case 29: battleMenu.init(); break;
            // Screens 30 and 33 take keys and are painted, but update has no case for them.
            case 30: proposal.start(); break;
            case 32: wedding.startProposal(); break;
            case 33: divorce.tryDivorce(); break;
            case 35: siege.requestJoin(); break;
            case 36: income.promptIncome(); break;
            case 38: siegeEntry.enterCity(); break;
            case 39: flags.startOccupation(); break;
            case 41: upgrade.reset(); break;
            case 42: evolution.reset(); break;
            case 43: petMatch.reset(); break;
            case 44: petShop.enter(); break;
            case 46: moderators.startLoading(); break;
            case 48: importScreen.open(); break;
            // Example: open(4) matches no case, so mode returns to the id it had before the call
            // and no entry method runs.
            default: mode = old; break;
        }
    }

    /**
     * Forwards one key to the current screen only. A mode with no case, such as 18, drops the key
     * without effect.
     */
    public final void handleKey(int action) {
        switch (mode) {
            case 0: npcMenu.onKey(action); break;
            case 2: questScreen.handleKey(action); break;
            case 3: tradeMenu.handleKey(action); break;
            case 5: quizMenu.handleKey(action); break;
            case 7: sellMenu.handleKey(action); break;
            case 8: shopScreen.onKey(action); break;
            case 9: itemMenu.handleKey(action); break;
            case 10: storage.handleKey(action); break;
            case 11: craftMenu.onKey(action); break;
            case 12: repairMenu.onKey(action); break;
            case 13: bagRepair.handleKey(action); break;
            case 14: equipRepair.handleKey(action); break;
            case 17: clanCreator.handleKey(action); break;
            case 19: clanSupport.onKey(action); break;
            case 20: clanJoin.handleKey(action); break;
            case 21: clanManager.handleKey(action); break;
            case 22: memberList.handleKey(action); break;
            case 23: kickList.onKey(action); break;
            case 24: synthesis.onKey(action); break;
            case 25: clanList.handleKey(action); break;
            case 27: clanSupply.handleKey(action); break;
            case 29: battleMenu.handleKey(action); break;
            case 30: proposal.handleKey(action); break;
            case 32: wedding.handleKey(action); break;
            case 33: divorce.handleKey(action); break;
            case 35: siege.handleKey(action); break;
            case 36: income.handleKey(action); break;
            case 38: siegeEntry.handleKey(action); break;
            case 39: flags.handleKey(action); break;
            case 41: upgrade.handleKey(action); break;
            case 42: evolution.handleKey(action); break;
            case 43: petMatch.handleKey(action); break;
            case 44: petShop.handleKey(action); break;
            case 46: moderators.handleKey(action); break;
            case 48: importScreen.handleKey(action); break;
        }
    }

    /**
     * Runs the current screen's step, which for many screens is the check for a pending result.
     * Modes 0, 3, 11, 12, 30 and 33 take keys and are painted but have no step here.
     */
    public final void update() {
        switch (mode) {
            case 2: questScreen.update(); break;
            case 5: quizMenu.update(); break;
            case 7: sellMenu.completeSale(); break;
            case 8: shopScreen.update(); break;
            case 9: itemMenu.update(); break;
            case 10: storage.showResult(); break;
            case 13: bagRepair.checkRepairResult(); break;
            case 14: equipRepair.update(); break;
            case 17: clanCreator.processResult(); break;
            case 19: clanSupport.update(); break;
            case 20: clanJoin.update(); break;
            case 21: clanManager.showResult(); break;
            case 22: memberList.update(); break;
            case 23: kickList.update(); break;
            case 24: synthesis.handleResult(); break;
            case 25: clanList.update(); break;
            case 27: clanSupply.processResult(); break;
            case 29: battleMenu.confirm(); break;
            case 32: wedding.update(); break;
            case 35: siege.showResult(); break;
            case 36: income.collectIncome(); break;
            case 38: siegeEntry.showEntryResult(); break;
            case 39: flags.showFlagResult(); break;
            case 41: upgrade.update(); break;
            case 42: evolution.update(); break;
            case 43: petMatch.update(); break;
            case 44: petShop.update(); break;
            case 46: moderators.update(); break;
            case 48: importScreen.startPending(); break;
        }
    }

    /**
     * Draws only the current screen. The action, trade and craft menus get false as their second
     * argument; in NpcActionMenu.paint that value is passed on as toastVisible when the list is
     * drawn.
     */
    public final void paint(Graphics g) {
        switch (mode) {
            case 0: npcMenu.paint(g, false); break;
            case 2: questScreen.paint(g); break;
            case 3: tradeMenu.paint(g, false); break;
            case 5: quizMenu.render(g); break;
            case 7: sellMenu.paint(g); break;
            case 8: shopScreen.paint(g); break;
            case 9: itemMenu.paint(g); break;
            case 10: storage.paint(g); break;
            case 11: craftMenu.paint(g, false); break;
            case 12: repairMenu.paint(g); break;
            case 13: bagRepair.paint(g); break;
            case 14: equipRepair.render(g); break;
            case 17: clanCreator.paint(g); break;
            case 19: clanSupport.paint(g); break;
            case 20: clanJoin.paint(g); break;
            case 21: clanManager.paint(g); break;
            case 22: memberList.paint(g); break;
            case 23: kickList.paint(g); break;
            case 24: synthesis.paint(g); break;
            case 25: clanList.paint(g); break;
            case 27: clanSupply.paint(g); break;
            case 29: battleMenu.paint(g); break;
            case 30: proposal.paint(g); break;
            case 32: wedding.paint(g); break;
            case 33: divorce.paint(g); break;
            case 35: siege.paint(g); break;
            case 36: income.paint(g); break;
            case 38: siegeEntry.paint(g); break;
            case 39: flags.paint(g); break;
            case 41: upgrade.paint(g); break;
            case 42: evolution.render(g); break;
            case 43: petMatch.render(g); break;
            case 44: petShop.paint(g); break;
            case 46: moderators.paint(g); break;
            case 48: importScreen.paint(g); break;
        }
    }
}
