/*
 * Routes the personal-menu screens through one integer id. The constructor builds every screen
 * object, passes itself to each, and records itself as the static instance. open sets the id and
 * runs that screen's entry step, while back only sets the id. handleKey, update and paint each
 * forward to the screen whose id is current, and an id with no case there does nothing. Screen 6
 * is different: open hands the whole display to the compose form, and none of the three
 * dispatchers has a case for 6.
 */
package unnamed;

import com.morefuntek.tumo2.Tumo2MIDlet;

import javax.microedition.lcdui.Graphics;

/**
 * Host of the personal-menu screens (GameState states 2 and 3). state is the id of the current
 * screen; open runs its entry method, back only switches to it, leave marks the exit of the
 * calling screen.
 */
public final class ScreenController {
    /**
     * Assigned by the constructor, so getInstance returns null until a controller has been built,
     * and after that the most recently built one.
     */
    private static ScreenController instance;
    /**
     * Static, and neither open nor back reads or changes it; it holds whatever id was last passed
     * to setReturnScreen.
     */
    private static int returnScreen;

    public GameState game;
    /**
     * Id of the current screen, for example 0 main menu, 2 items, 15 trade or 25 pets. open puts
     * the old value back for ids that have no case.
     */
    public int state;

    public MainMenu mainMenu;
    public CharacterSubMenu characterMenu;
    public ItemMenu itemMenu;
    public FriendsScreen friends;
    public ChatChannelScreen channels;
    public PlayerListScreen people;
    public MessageComposeForm composeForm;
    public ChatLogScreen chatLog;
    public WashScreen wash;
    public QuestLogScreen quests;
    public SkillScreen helper;
    public TradeMenu trade;
    public SquadMenu team;
    public StatusPanel status;
    public ClanMembersScreen clanMembers;
    public MenuList clanSubMenu;
    public MessageScreen clanMessages;
    public PetController pets;

    public ScreenController() {
        // Set before any screen is built, so a screen constructor that calls getInstance already
        // gets this controller.
        instance = this;
        mainMenu = new MainMenu(this);
        characterMenu = new CharacterSubMenu(this);
        itemMenu = new ItemMenu(this);
        friends = new FriendsScreen(this);
        channels = new ChatChannelScreen(this);
        people = new PlayerListScreen(this);
        composeForm = new MessageComposeForm(this);
        chatLog = new ChatLogScreen(this);
        wash = new WashScreen(this);
        quests = new QuestLogScreen(this);
        helper = new SkillScreen(this);
        trade = new TradeMenu(this);
        team = new SquadMenu(this);
        status = new StatusPanel(this);
        clanMembers = new ClanMembersScreen(this);
        clanSubMenu = new MenuList(this);
        clanMessages = new MessageScreen(this);
        pets = new PetController(this);
    }

    public static ScreenController getInstance() {
        return instance;
    }

    public static void setReturnScreen(int id) {
        returnScreen = id;
    }

    public static int getReturnScreen() {
        return returnScreen;
    }

    /**
     * Same as open, entry step included.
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
     * No entry step runs, so the screen comes back with whatever state it held when it was left.
     */
    public final void back(int id) {
        state = id;
    }

    /**
     * Ids that no screen carries are not opened: the current screen stays. 16 is the message a
     * finished trade leaves on screen; closing it returns to the map.
     */
    public final void open(int id) {
        // Kept for the default branch. With state 3 and open(10), state briefly becomes 10, no
        // case matches, and 3 is restored, so the friends screen stays.
        int old = state;
        state = id;
        switch (id) {
            case 0: mainMenu.open(); break;
            case 1: characterMenu.loadIcons(); break;
            case 2: itemMenu.reset(); break;
            case 3: friends.open(); break;
            case 4: channels.reset(); break;
            case 5: people.load(); break;
            case 6:
                // The form is built and then made the current displayable, so from here on its own
                // key and paint handling applies, not this controller's.
                composeForm.buildForm();
                Tumo2MIDlet.display.setCurrent(composeForm);
                break;
            case 7:
                // ChatLogScreen draws its two tabs (chat, friend) with these icons but loads none.
                UiImageCache.loadSmallIcon20();
                UiImageCache.loadSmallIcon21();
                UiImageCache.loadSmallIcon22();
                UiImageCache.loadSmallIcon23();
                chatLog.open();
                break;
            case 8: wash.reset(); break;
            case 9: quests.open(); break;
            case 12: helper.restart(); break;
            case 15: trade.startTrade(); break;
            // No entry step: paint shows WindowUi's text list exactly as it stands.
            case 16: break;
            case 19: team.open(); break;
            case 20: status.start(); break;
            case 21: clanMembers.open(); break;
            case 22: clanSubMenu.loadIcons(); break;
            case 23: clanMessages.start(); break;
            case 25: pets.reset(); break;
            default: state = old; break;
        }
    }

    /**
     * Each screen names its key method differently (handleKey, onKey, keyPressed). States with no
     * case here, such as 6, drop the key.
     */
    public final void handleKey(int action) {
        switch (state) {
            case 0: mainMenu.handleKey(action); break;
            case 1: characterMenu.onKey(action); break;
            case 2: itemMenu.handleKey(action); break;
            case 3: friends.onKey(action); break;
            case 4: channels.onKey(action); break;
            case 5: people.onKey(action); break;
            case 7: chatLog.onKey(action); break;
            case 8: wash.handleKey(action); break;
            case 9: quests.onKey(action); break;
            case 12: helper.handleKey(action); break;
            case 15: trade.handleKey(action); break;
            case 16:
                // The map state is entered only when WindowUi.handleKey reports true; otherwise
                // the message stays open.
                if (WindowUi.handleKey(action)) {
                    GameState.changeState(1);
                }
                break;
            case 19: team.onKey(action); break;
            case 20: status.onKey(action); break;
            case 21: clanMembers.handleKey(action); break;
            case 22: clanSubMenu.handleKey(action); break;
            case 23: clanMessages.handleKey(action); break;
            case 25: pets.keyPressed(action); break;
        }
    }

    /**
     * Only screens that poll for replies or animate get a tick. States 0, 1, 4, 5, 16, 19 and 22
     * have nothing to update here.
     */
    public final void update() {
        switch (state) {
            case 2: itemMenu.update(); break;
            case 3: friends.tick(); break;
            case 7: chatLog.tick(); break;
            case 8: wash.update(); break;
            case 9: quests.tick(); break;
            case 12: helper.update(); break;
            case 15: trade.tick(); break;
            case 20: status.update(); break;
            case 21: clanMembers.update(); break;
            case 23: clanMessages.update(); break;
            case 25: pets.update(); break;
        }
    }

    /**
     * Menus 0, 1 and 22 take a second argument, passed as false on every call in this method.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0: mainMenu.paint(g, false); break;
            case 1: characterMenu.paint(g, false); break;
            case 2: itemMenu.render(g); break;
            case 3: friends.paint(g); break;
            case 4: channels.paint(g); break;
            case 5: people.paint(g); break;
            case 7: chatLog.paint(g); break;
            case 8: wash.paint(g); break;
            case 9: quests.paint(g); break;
            case 12: helper.paint(g); break;
            case 15: trade.render(g); break;
            case 16: WindowUi.drawTextList(g); break;
            case 19: team.paint(g); break;
            case 20: status.paint(g); break;
            case 21: clanMembers.paint(g); break;
            case 22: clanSubMenu.paint(g, false); break;
            case 23: clanMessages.paint(g); break;
            case 25: pets.paint(g); break;
        }
    }
}
