/*
 * Screen state machine for the game: the static state number decides which sub-screen (scene,
 * controller, NPC host, battle, flow, menus) gets update, paint and key calls each frame.
 * changeState and applyState set state and previousState, set ConfigStore.timeout, and set
 * GameLoop.needsSetup; enter() holds the one-time setup for each state. update() routes pressed
 * actions, watches the request fail count, reapplies stat effects when PlayerData is dirty, and
 * runs per-state logic such as the world-map travel request in state 8 and the timed stage
 * requests in states 1 and 11. State 12 runs a stepwise session teardown, drawn as a progress bar,
 * and then hands control to GameStateController.
 */
package unnamed;

import com.morefuntek.tumo2.Tumo2MIDlet;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The constructor stores the live object in instance, so the static changeStateWith can reach
 * applyState. Most of the shared flags and counters are static and are read by other classes
 * through the accessors.
 */
public final class GameState {
    /**
     * Current screen number, read by enter, update, paint and handleKey to pick a branch. In
     * update, any value outside 0 to 12 shows a retry popup and falls back to state 7.
     */
    public static int state;
    /**
     * The state that was current before the last changeState or applyState call.
     */
    public static int previousState;

    public GameScene scene;
    public NpcScreenHost canvas;
    public GameFlow flow;
    public ScreenController controller;
    public BattleScreen battle;
    public MainMenu2 mainMenu;
    public PetMenu petMenu;

    private static boolean busy;
    private static boolean inputEnabled = true;

    /**
     * Counts the entries in messageQueue. queueMessage adds one to both, state 1 removes one from
     * both, and resetAll clears both, so the count matches the vector size.
     */
    private static int pendingMessages = 0;

    /**
     * Zone the player is in. When state 8 is entered, the map cursor is placed on the group that
     * contains this id.
     */
    public static short zoneId = 1;

    /**
     * While true, update routes no actions, handleKey only scrolls or closes the popup, and paint
     * draws the text list above everything else.
     */
    private static boolean popupShown = false;
    private static Vector messageQueue = new Vector();

    private static GameState instance;

    /**
     * Counts frames in state 1 towards the next timed stage request, which is sent when it reaches
     * 300.
     */
    private static int timer;
    /**
     * Number of stage requests already answered and dismissed. Timed requests stop once it reaches
     * 3.
     */
    private static byte attempts;
    /**
     * True while state 11 shows the help text between two stage requests.
     */
    private static boolean helpShown;
    /**
     * Sub-mode of the world map in state 8: 0 moves the cursor, 1 shows the yes/no prompt, 2 waits
     * for the travel reply, and 3 shows a result text. changeState resets it to 0 on entering
     * state 8.
     */
    private static int mapMode;
    /**
     * True from the moment a stage request is sent until AccessFlags reports the reply text ready.
     * While it is true, state 11 draws the wait screen and ignores keys.
     */
    private static boolean waitingResponse;

    /**
     * Frame counter for the state 12 teardown. enter resets it, advanceTransition advances it, and
     * paint turns it into the progress bar.
     */
    private int frame;

    public static boolean isPopupShown() {
        return popupShown;
    }

    /**
     * Builds each sub-screen and wires the back references (controller, canvas and petMenu get
     * game, and battle draws through scene). It then loads the shared tables, fonts and images,
     * and clears session state with resetAll. Because instance is set first, changeStateWith works
     * from the start.
     */
    public GameState() {
        instance = this;
        PlayerData.getInstance();
        scene = new GameScene();
        flow = new GameFlow(this);
        mainMenu = new MainMenu2();
        petMenu = new PetMenu();

        controller = new ScreenController();
        canvas = new NpcScreenHost();

        battle = BattleScreen.getInstance();
        // The battle screen renders through the same GameScene that the other states draw under
        // their overlays.
        battle.renderer = scene;

        controller.game = this;
        canvas.game = this;
        petMenu.game = this;

        IconRenderer.init();
        ItemCatalog.init();
        Fonts.random = new Random();
        UiImageCache.loadAll();
        Fonts.loadFonts();
        Fonts.loadTables();

        resetAll();
    }

    /**
     * Clears session state shared with other classes: team, chat, current NPC (-1), pending
     * invitations, queued popups, game mode and the scene exit request. Runs in the constructor
     * and again at teardown step 1, so the next session starts empty.
     */
    private static void resetAll() {
        TeamRoster.reset();
        ChatLog.clearAll();
        NpcScreenHost.setNpcId((short) -1);
        Invitations.clearPending(false);
        GameState3.setActive(false);
        GameState3.setPaused(false);
        popupShown = false;
        pendingMessages = 0;
        messageQueue.removeAllElements();
        GameState2.setGameMode((byte) -1);
        GameScene.exitRequested = false;
    }

    /**
     * One-time setup for the current state. Every path ends by asking for a repaint, and states
     * without a case get only that.
     */
    public final void enter() {
        switch (state) {
            case 1: {
                scene.onEnter();
                break;
            }
            case 5: {
                battle.startBattle();
                break;
            }
            case 6: {
                flow.onEnter();
                break;
            }
            case 7: {
                // Restarts Fonts.frameCount so that the 500-frame limit checked by update in state
                // 7 counts from this entry.
                Fonts.frameCount = 0;
                break;
            }
            case 8: {
                // Initialize world map selection
                scene.cursorDirection = -1;
                scene.cursorOnGroup = false;

                // groupX and groupY hold the x and y cursor positions of each zone group. The
                // cursor starts on the group containing zoneId, and if several groups contain it,
                // the last match wins.
                byte groupCount = (byte) GameScene.zoneIds.length;
                for (byte i = 0; i < groupCount; i++) {
                    byte zoneCount = (byte) GameScene.zoneIds[i].length;

                    for (byte j = 0; j < zoneCount; j++) {
                        if (zoneId == GameScene.zoneIds[i][j]) {
                            scene.cursorGroup = i;
                            scene.cursorX = scene.groupX[i];
                            scene.cursorY = scene.groupY[i];
                        }
                    }
                }

                break;
            }
            case 12: {
                // Restarting frame makes advanceTransition run steps 0 to 6 from the beginning and
                // makes the progress bar start empty.
                frame = 0;
                break;
            }
        }

        GameLoop.needsRepaint = true;
    }

    /**
     * Runs once per frame, in a fixed order: action routing, the connection-loss check (which
     * returns early), stat reapplication, the pet-menu auto-open, per-state logic, and finally the
     * slot 0 sync and the pet and invitation ticks. State 12 skips all of this.
     */
    public final void update() {
        if (state == 12) {
            advanceTransition();
            return;
        }

        int action;
        // Only states 2, 3, 4, 9 and 10 route the pressed action here. Clearing pressedKey and
        // pressedAction after routing keeps the same press from being handled again on a later
        // frame.
        if ((action = GameCanvas.pressedAction) != -1 && !popupShown) {
            boolean consumed = false;

            switch (state) {
                case 2:
                case 3: {
                    controller.handleKey(action);
                    consumed = true;
                    break;
                }
                case 4: {
                    canvas.handleKey(action);
                    consumed = true;
                    break;
                }
                case 9: {
                    mainMenu.onKey(action);
                    consumed = true;
                    break;
                }
                case 10: {
                    petMenu.handleKey(action);
                    consumed = true;
                    break;
                }
            }

            if (consumed) {
                // Clear input after consuming
                GameCanvas.keyHeld = false;
                GameCanvas.pressedKey = -1;
                GameCanvas.pressedAction = -1;
            }
        }

        // A failed-request count of 2 or more is treated as a lost connection. infoPopupShown is set
        // so that transition step 6 skips its prompt. The return skips the rest of this frame.
        if (RequestStatus.getFailCount() >= 2) {
            NetSender.setEnabled(false, PlayerData.getInstance().playerId);
            WindowUi.setupTextList("Потеряно соединение.");
            GameStateController.infoPopupShown = true;
            changeState(12);
            return;
        }

        // When Fonts.frameCount is a multiple of 10, the released action is cleared, so a release
        // stays visible for at most ten counts.
        if (Fonts.frameCount % 10 == 0) {
            GameCanvas.releasedAction = -1;
        }

        PlayerData data;
        // When PlayerData is flagged dirty, the active stats are adjusted by the scene's current
        // effect; effect types other than 2, 4, 8, 10, 14 and 17 add nothing. Each buff and each
        // skill buff is then applied. dirty is cleared last, so this runs once per change.
        // Example: effectType 8 with effectValue 20 raises both maxHp and hp by 20.
        if ((data = PlayerData.getInstance()).dirty) {
            byte effectType = GameScene.effectType;
            short effectAmount = GameScene.effectValue;
            switch (effectType) {
                case 2: {
                    data.activeStats.maxHp += effectAmount;
                    break;
                }
                case 4: {
                    data.activeStats.maxMp += effectAmount;
                    break;
                }
                case 8: {
                    data.activeStats.maxHp += effectAmount;
                    data.activeStats.hp += effectAmount;
                    break;
                }
                case 10: {
                    data.activeStats.luck += effectAmount;
                    break;
                }
                case 14: {
                    data.activeStats.spirit += effectAmount;
                    break;
                }
                case 17: {
                    data.activeStats.intellect += effectAmount;
                    data.activeStats.wisdom += effectAmount;
                    break;
                }
            }

            byte attributeCount = data.buffCount;
            for (byte i = 0; i < attributeCount; i++) {
                GameScene.applyStat(data.buffTypes[i], data.buffValues[i]);
            }

            byte skillCount = data.skillBuffCount;
            for (byte i = 0; i < skillCount; i++) {
                SkillInfo skill;
                GameScene.applySkillEffect(skill = GameScene.loadSkill(data.skillBuffIds[i]), i);
            }

            data.dirty = false;
        }

        // Open the pet menu when it becomes available (outside states 5, 6 and 7)
        if (state != 6 && state != 5 && state != 7) {
            // The pet menu opens only when nothing is in the way: in state 4 not while canvas.mode
            // is 5, in state 2 with controller state 12 only when its helper is not busy, and in
            // all cases only while the game canvas is the screen on display. applyState(10, -1)
            // then makes it the active screen.
            boolean canOpenPet = true;
            if (state == 4) canOpenPet = !(canvas.mode == 5);
            else if (state == 2 && controller.state == 12) canOpenPet = controller.helper.isNotBusy();

            if (canOpenPet && PetMenu.isAvailable() && Tumo2MIDlet.display.getCurrent() == GameCanvas.getInstance()) {
                petMenu.open();
                applyState(10, -1);
            }
        }

        switch (state) {
            case 0:
            case 12:
                break;
            case 1: {
                // While fewer than 3 replies have been dismissed, each 300th frame sends request
                // number attempts + 1 and moves to state 11 to wait; for example, with attempts at
                // 1, request 2 is sent. Once attempts reaches 3, queued messages are shown one at
                // a time, and each waits until the previous popup has been closed.
                if (attempts < 3) {
                    timer++;
                    if (timer >= 300) {
                        timer = 0;
                        Fonts.frameCount = 0;
                        waitingResponse = true;
                        AccessFlags.setTextReady(false);
                        NetSender.sendStage(PlayerData.getInstance().playerId, (byte) (attempts + 1));
                        changeState(11);
                    }
                } else if (!popupShown && pendingMessages > 0) {
                    WindowUi.setupTextList((String) messageQueue.elementAt(0));
                    popupShown = true;
                    messageQueue.removeElementAt(0);
                    pendingMessages--;
                }

                scene.update();
                break;
            }
            case 2:
            case 3: {
                scene.update();
                controller.update();
                break;
            }
            case 4: {
                scene.update();
                canvas.update();
                break;
            }
            case 5: {
                battle.update();
                break;
            }
            case 6: {
                flow.update();
                break;
            }
            case 7: {
                // After more than 500 counts on the wait screen, the fail count is forced to 2 and
                // the connection is cleared. The next update then takes the connection-loss path
                // above and starts the state 12 teardown.
                if (Fonts.frameCount > 500) {
                    RequestStatus.setFailCount((byte) 2);
                    NetworkSender.clearConnection();
                }
                break;
            }
            case 8: { // World map zone selection
                if (mapMode == 0) {
                    switch (scene.cursorDirection) {
                        case 0: {
                            // The cursor moves 3 px per frame in the direction stored in cursorDirection
                            // (0 to 3, set by handleKey). Left and up stop at 2. Right and down
                            // stop 1 px before the cursor image would leave worldImage.
                            scene.cursorX -= 3;
                            if (scene.cursorX < 0) {
                                scene.cursorX = 2;
                            }
                            break;
                        }
                        case 1: {
                            scene.cursorY += 3;
                            int h = scene.worldImage.getHeight();
                            if (scene.cursorY + scene.cursorImage.getHeight() >= h) {
                                scene.cursorY = (short) (h - scene.cursorImage.getHeight() - 1);
                            }
                            break;
                        }
                        case 2: {
                            scene.cursorX += 3;
                            int w = scene.worldImage.getWidth();
                            if (scene.cursorX + scene.cursorImage.getWidth() >= w) {
                                scene.cursorX = (short) (w - scene.cursorImage.getWidth() - 1);
                            }
                            break;
                        }
                        case 3: {
                            scene.cursorY -= 3;
                            if (scene.cursorY < 0) {
                                scene.cursorY = 2;
                            }
                            break;
                        }
                    }

                    // Hit-testing covers zoneNames.length groups, so groupX and groupY need at
                    // least that many entries. Example: with groupX[i] 100 and groupY[i] 40, a
                    // cursor at (96, 45) hits, and a cursor at (94, 45) does not.
                    byte groupCount = (byte) GameScene.zoneNames.length;

                    for (byte i = 0; i < groupCount; i++) {
                        // A zone is hit when the cursor x is within 5 px either side of
                        // groupX[i] and the cursor y is from groupY[i] to 10 px below it.
                        if (scene.cursorX >= scene.groupX[i] - 5 && scene.cursorX <= scene.groupX[i] + 5 && scene.cursorY >= scene.groupY[i] && scene.cursorY <= scene.groupY[i] + 10) {
                            scene.cursorOnGroup = true;
                            scene.cursorGroup = i;
                            // The first zone hit wins; the stat sync, pet tick and
                            // Invitations.process still run for this frame.
                            break;
                        }

                        // Set after each miss, so the flag ends false when no group matches. A
                        // match breaks out of the loop before this line.
                        scene.cursorOnGroup = false;
                    }
                } else if (mapMode == 2 && AccessFlags.pending) {
                    AccessFlags.pending = false;
                    switch (AccessFlags.resultCode) {
                        case 0: {
                            StringBuffer msg;
                            (msg = new StringBuffer()).append("Успех!");
                            switch (AccessFlags.costType) {
                                case 1: {
                                    msg.append("Расходы " + AccessFlags.amount + "Медь");
                                    // Cost type 1 is deducted from the money of both stat sets.
                                    // Cost type 3 is paid with an item instead.
                                    PlayerData.getInstance().activeStats.addMoney(-AccessFlags.amount);
                                    PlayerData.getInstance().stats.addMoney(-AccessFlags.amount);
                                    break;
                                }
                                // Cost type 2 is named in the message but not deducted from either
                                // stat set here.
                                case 2: {
                                    msg.append("Расходы " + AccessFlags.amount + "Деньги[Q-days]");
                                    break;
                                }
                                case 3: {
                                    msg.append("1 использовать" + AccessFlags.itemName);
                                    PlayerData.getInstance().useItem((short) AccessFlags.amount);
                                    break;
                                }
                            }

                            GameScene.showPopup(msg.toString());
                            break;
                        }
                        case 1: {
                            WindowUi.setupTextList("Сервер неможет загрузить карту");
                            mapMode = 3;
                            break;
                        }
                        case 2: {
                            WindowUi.setupTextList("Локация переполнена, попробуйте ещё раз.");
                            mapMode = 3;
                            break;
                        }
                        case 3: {
                            WindowUi.setupTextList("Вам нельзя перейти на следущую локацию ");
                            mapMode = 3;
                            break;
                        }
                        case 4: {
                            WindowUi.setupTextList("У вас низкий уровень, невозможно перейти");
                            mapMode = 3;
                            break;
                        }
                        case 5: {
                            WindowUi.setupTextList("Вы неевляеетесь владельцем Феникса");
                            mapMode = 3;
                            break;
                        }
                        case 6: {
                            WindowUi.setupTextList("Игрок занят");
                            mapMode = 3;
                            break;
                        }
                        // Code 7 names the cost that could not be paid, using the same costType
                        // values as the success case. A costType outside 1 to 3 leaves the message
                        // empty.
                        case 7: {
                            StringBuffer msg = new StringBuffer();
                            switch (AccessFlags.costType) {
                                case 1: {
                                    msg.append("Нужны деньги [Q-Days]");
                                    msg.append(AccessFlags.amount + "Медь");
                                    break;
                                }
                                case 2: {
                                    msg.append("Недостаточно денег[Q-days]");
                                    msg.append(AccessFlags.amount + "Деньги[Q-days]");
                                    break;
                                }
                                case 3: {
                                    msg.append("Вы не имеете " + AccessFlags.itemName + "!");
                                    break;
                                }
                            }

                            WindowUi.setupTextList(msg.toString());
                            mapMode = 3;
                            break;
                        }
                        default:
                            break;
                    }
                }

                break;
            }
            case 9: {
                scene.update();
                mainMenu.update();
                break;
            }
            case 10: {
                scene.update();
                petMenu.update();
                break;
            }
            case 11: {
                // Shows the reply once AccessFlags has it ready. From then on handleKey deals with
                // dismissing it and with the next attempt.
                if (waitingResponse && AccessFlags.isTextReady()) {
                    AccessFlags.setTextReady(false);
                    WindowUi.setupTextList(AccessFlags.getText());
                    waitingResponse = false;
                }
                break;
            }
            default: {
                // Any state number without a case in update lands here: the player sees a retry
                // popup and the game moves to the wait state 7.
                GameScene.showPopup("Попробуйте ещё раз");
                changeState(7);
                break;
            }
        }

        // Outside battle and flow, slot 0 mirrors the player: maxHp and maxMp come from the
        // player stats. Current hp and mp are then clamped down to the new maxima.
        if (state != 6 && state != 5) {
            // Stored energy above the active value is set to 0 rather than lowered to the active
            // value.
            if (data.stats.energy > data.activeStats.energy) {
                data.stats.energy = 0;
            }

            Actor actor;
            if ((actor = SlotTable.getSlot(0)).maxHp != data.activeStats.maxHp) {
                actor.maxHp = data.activeStats.maxHp;
            }

            if (actor.maxMp != data.activeStats.maxMp) {
                actor.maxMp = data.activeStats.maxMp;
            }

            if (actor.hp > actor.maxHp) {
                actor.hp = actor.maxHp;
            }

            if (actor.mp > actor.maxMp) {
                actor.mp = actor.maxMp;
            }
        }

        // Skipped in state 7, so the pet menu and invitations do not advance while the wait screen
        // is up.
        if (state != 7) {
            petMenu.tick();
            Invitations.process();
        }
    }

    /**
     * Runs one step every second frame: odd frames run step frame / 2, and even frames only count.
     * Example: frame 1 runs step 0, frame 3 runs step 1, and frame 13 runs step 6. The steps reset
     * the session, unload the map, restart the scene drawer and release UI images. Step 6 hands
     * off to GameStateController and sets GameLoop state 1.
     */
    private void advanceTransition() {
        if (frame % 2 == 1) {
            int step;
            if ((step = frame / 2) == 0) {
                // Step 0 makes the game display current, so the teardown screen is visible even if
                // another screen was showing.
                if (Tumo2MIDlet.display.getCurrent() != GameLoop.display) {
                    Tumo2MIDlet.display.setCurrent(GameLoop.display);
                }
            } else if (step == 1) {
                resetAll();
                RequestStatus.setFailCount((byte) 0);
                RequestStatus.pending = false;
            } else if (step == 2) {
                scene.map.unload();
            } else if (step == 3) {
                scene.reset();
                PlayerData.getInstance().compact();
            } else if (step == 4) {
                scene.drawer.start();
            } else if (step == 5) {
                AccessFlags.setAllowed(false);
                ClanData.setAlertPending(false);
                UiImageCache.releaseAll();
            } else if (step == 6) {
                // The prompt is skipped when infoPopupShown is already set, as it is on the
                // connection-loss path. A trialState of 2 selects controller state 17; any other
                // value selects 14.
                if (!GameStateController.infoPopupShown) {
                    WindowUi.showConfirm("Рекомендуется обратиться в ucweb и ознакомиться с правилами. Обратиться?", "Да", "Нет", (byte) 2);
                    GameStateController.downloadPromptShown = true;
                }

                if (GameScene.trialState == 2) {
                    GameStateController.changeState(17);
                } else {
                    GameStateController.changeState(14);
                }

                GameLoop.setState(1);
            }
        }

        frame++;
    }

    /**
     * In most states the scene is drawn under the active screen. State 6 draws only the flow and
     * skips scene messages and popups, and state 8 draws only the world map. State 0 and unlisted
     * states draw only the messages and popups. The global popup is drawn last, so it sits on top.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 1: {
                scene.render(g);
                break;
            }
            case 2:
            case 3: {
                scene.render(g);
                controller.paint(g);
                break;
            }
            case 4: {
                scene.render(g);
                canvas.paint(g);
                break;
            }
            case 5: {
                scene.render(g);
                battle.paint(g);
                break;
            }
            case 6: {
                flow.paint(g);
                break;
            }
            case 7: {
                scene.render(g);
                WindowUi.drawWaitScreen(g);
                break;
            }
            case 8: {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT. A black bar fills the area of a 176
                // by 208 screen below the world image, and the hovered zone name is centred in it.
                // Example: a 160 px high image leaves a 48 px bar starting at y 160.
                g.drawImage(scene.worldImage, 0, 0, 20);
                g.setColor(0);
                short blackH = (short) (208 - scene.worldImage.getHeight());
                short barY = (short) scene.worldImage.getHeight();
                g.fillRect(0, barY, 176, blackH);
                g.setColor(16777215);
                if (scene.cursorOnGroup) {
                    g.drawString(GameScene.zoneNames[scene.cursorGroup], 176 - Fonts.font.stringWidth(GameScene.zoneNames[scene.cursorGroup]) >> 1, barY + (blackH - Fonts.font.getHeight() >> 1), 20);
                }

                short bounce;
                // Over a group, the cursor bobs 0 to 2 px downward, cycling with Fonts.frameCount.
                if (scene.cursorOnGroup) bounce = (short) (Fonts.frameCount % 3);
                else bounce = 0;

                g.drawImage(scene.cursorImage, scene.cursorX, scene.cursorY + bounce, 20);
                if (mapMode == 1) {
                    WindowUi.drawConfirm(g);
                } else if (mapMode == 2) {
                    WindowUi.drawWaitScreen(g);
                } else if (mapMode == 3) {
                    WindowUi.drawTextList(g);
                }

                break;
            }
            case 9: {
                scene.render(g);
                mainMenu.paint(g);
                break;
            }
            case 10: {
                scene.render(g);
                petMenu.paint(g);
                break;
            }
            case 11: {
                scene.render(g);
                // While a stage request is pending, the wait screen is drawn; otherwise the text
                // list holding the reply or the help text.
                if (waitingResponse) {
                    WindowUi.drawWaitScreen(g);
                } else if (helpShown) {
                    WindowUi.drawTextList(g);
                } else {
                    WindowUi.drawTextList(g);
                }

                break;
            }
            case 12: {
                g.setColor(0);
                g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                g.drawImage(UiImageCache.getLoadFrame(), ScreenSize.width - UiImageCache.getLoadFrame().getWidth() >> 1, ScreenSize.height - 50, 20);
                // The clip width of the icon grows by one sixth of the icon width per step:
                // progress is frame / 2, so at step 3 half the icon shows and from step 6 all of
                // it. The clip is reset before the text, so the text is not cut off.
                int progress = frame / 2;
                g.setClip(ScreenSize.width - UiImageCache.getLoadIcon().getWidth() >> 1, ScreenSize.height - 45, progress * UiImageCache.getLoadIcon().getWidth() / 6, 4);
                g.drawImage(UiImageCache.getLoadIcon(), ScreenSize.width - UiImageCache.getLoadIcon().getWidth() >> 1, ScreenSize.height - 45, 20);
                g.setColor(65280);
                g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                String txt = " Покинул игру ";
                g.drawString(txt, ScreenSize.width - Fonts.font.stringWidth(txt) >> 1, ScreenSize.height - 50 - Fonts.font.getHeight(), 20);
                break;
            }
        }

        if (state != 6) {
            scene.drawMessages(g);
            GameScene.drawPopups(g);
        }

        if (popupShown) {
            WindowUi.drawTextList(g);
        }
    }

    /**
     * An open popup takes keys first. Keys 5, 21 and 22 close it and answer the pending invitation
     * (true unless the key is 22), 3 scrolls up, 1 scrolls down, and other keys are dropped. Input
     * is then cleared and nothing else runs. Without a popup, only states 1, 5, 7, 8 and 11 react
     * here.
     */
    public final void handleKey(int key) {
        if (popupShown) {
            if (key != 5 && key != 21 && key != 22) {
                if (key == 3) {
                    WindowUi.scrollListUp();
                } else if (key == 1) {
                    WindowUi.scrollListDown();
                }
            } else {
                popupShown = false;
                Invitations.answer(key != 22);
            }
            // Clear input for popup
            GameCanvas.keyHeld = false;
            GameCanvas.pressedAction = -1;
            GameCanvas.pressedKey = -1;
            return;
        }

        switch (state) {
            case 1:
                scene.handleKey(key);
                break;
            // Battle and state 7 clear keyHeld themselves, so the check at the end also clears
            // pressedKey.
            case 5:
                battle.handleKey(key);
                // Clear input after battle input
                GameCanvas.pressedAction = -1;
                GameCanvas.keyHeld = false;
                break;
            case 7:
                // State 7 ignores keys
                GameCanvas.pressedAction = -1;
                GameCanvas.keyHeld = false;
                break;
            case 8:
                if (mapMode == 0) {
                    switch (key) {
                        case 0:
                        case 1:
                        case 2:
                        case 3: {
                            // Keys 0 to 3 become the cursor direction directly; update moves left
                            // for 0, down for 1, right for 2 and up for 3.
                            scene.cursorDirection = (byte) key;
                            break;
                        }
                        case 5:
                        case 21: {
                            if (scene.cursorOnGroup) {
                                String zoneName;
                                int slashIdx;
                                // Only the text before the first '/' of the zone name goes into
                                // the question.
                                if ((slashIdx = (zoneName = GameScene.zoneNames[scene.cursorGroup]).indexOf("/")) > -1) {
                                    zoneName = zoneName.substring(0, slashIdx);
                                }

                                WindowUi.showYesNo((new StringBuffer("Вы хотите отпавить смс?")).append(zoneName).append("?").toString(), (byte) 2);
                                mapMode = 1;
                            }
                            break;
                        }
                        case 22: {
                            changeState(1);
                            break;
                        }
                    }
                } else if (mapMode == 1) {
                    // Confirming resets the reply fields and Fonts.frameCount before sending the
                    // travel request, so mode 2 in update reacts only to a fresh reply. Key 22
                    // goes back to moving the cursor.
                    if (key == 21 || key == 5) {
                        short targetId = scene.groupTargetIds[scene.cursorGroup];
                        AccessFlags.pending = false;
                        AccessFlags.resultCode = 0;
                        AccessFlags.amount = 0;
                        Fonts.frameCount = 0;
                        NetSender.sendTravel(PlayerData.getInstance().playerId, targetId);
                        mapMode = 2;
                    } else if (key == 22) {
                        mapMode = 0;
                    }
                } else if (mapMode == 3) {
                    if (WindowUi.handleKey(key)) {
                        mapMode = 0;
                    }
                }
                // Clear input after map handling
                GameCanvas.pressedAction = -1;
                GameCanvas.keyHeld = false;
                break;
            // Each dismissed reply increments attempts. Below 3, the help text is shown, and the
            // next key 5, 21 or 22 sends the next stage request, so requests 1, 2 and 3 are sent
            // at most once each. After the third dismissal, timer restarts and state 1 resumes,
            // where attempts at 3 stops any further timed request.
            case 11:
                if (!waitingResponse) {
                    if (helpShown) {
                        if (key == 5 || key == 21 || key == 22) {
                            helpShown = false;
                            Fonts.frameCount = 0;
                            waitingResponse = true;
                            AccessFlags.setTextReady(false);
                            NetSender.sendStage(PlayerData.getInstance().playerId, (byte) (attempts + 1));
                            changeState(11);
                        }
                    } else if (WindowUi.handleKey(key)) {
                        if (++attempts < 3) {
                            WindowUi.setupTextList("Ознакомтесь с помощью");
                            helpShown = true;
                            // Clear input (help screen shown)
                            GameCanvas.pressedAction = -1;
                            GameCanvas.keyHeld = false;
                            break;
                        }

                        timer = 0;
                        changeState(1);
                    }
                }
                // Clear input after state 11 handling
                GameCanvas.pressedAction = -1;
                GameCanvas.keyHeld = false;
                break;
        }

        // Clear input unless a key is still held
        if (!GameCanvas.keyHeld) {
            GameCanvas.pressedAction = -1;
            GameCanvas.pressedKey = -1;
        }
    }

    /**
     * Refused while state 6 is active and GameFlow.step is below 9, so nothing switches away from
     * the flow before that step. It calls no screen's entry method. It only updates state,
     * previousState and the timeout, sets GameLoop.needsSetup and clears needsRepaint; enter sets
     * needsRepaint again.
     */
    public static void changeState(int newState) {
        if (state == 6 && GameFlow.step < 9) return;
        previousState = state;
        state = newState;

        if (state == 5) {
            // Battle (state 5) gets a shorter ConfigStore.timeout than every other state.
            ConfigStore.timeout = 1000;
        } else {
            ConfigStore.timeout = 5000;
        }

        if (state == 8) {
            // Entering state 8 always starts the map with the cursor moving and no prompt.
            mapMode = 0;
        }

        GameLoop.needsSetup = true;
        GameLoop.needsRepaint = false;
    }

    /**
     * Does nothing until a GameState has been built.
     */
    public static void changeStateWith(int newState, int direction) {
        if (instance != null) {
            instance.applyState(newState, direction);
        }
    }

    /**
     * Unlike changeState, it has no state 6 guard and also calls the target screen's own entry
     * method with direction. States without a branch get only the field updates.
     */
    private void applyState(int newState, int direction) {
        previousState = state;
        state = newState;

        if (state == 5) {
            ConfigStore.timeout = 500;
        } else {
            ConfigStore.timeout = 5000;
        }

        if (newState == 2) {
            // For direction 15, make the game display current first
            if (direction == 15 && Tumo2MIDlet.display.getCurrent() != GameLoop.display) {
                Tumo2MIDlet.display.setCurrent(GameLoop.display);
            }
            controller.enter(direction);
        } else if (newState == 3) {
            controller.enter(direction);
        } else if (newState == 4) {
            canvas.enter(direction);
        } else if (newState == 9) {
            mainMenu.load();
        } else if (newState == 10) {
            petMenu.enter();
        }

        GameLoop.needsSetup = true;
        GameLoop.needsRepaint = false;
    }

    /**
     * Talking to an NPC and stepping on a portal need this; a transport item clears it until the
     * new map has loaded (GameFlow sets it again).
     */
    public static boolean isEnabled() { return inputEnabled; }
    public static void setEnabled(boolean flag) { inputEnabled = flag; }

    public static boolean isBusy() { return busy; }
    public static void setBusy(boolean flag) { busy = flag; }

    /**
     * Messages are shown in arrival order, only in state 1 once attempts has reached 3, one for
     * each closed popup.
     */
    public static void queueMessage(String message) {
        messageQueue.addElement(message);
        pendingMessages++;
    }

    /**
     * Prepares the stage-request cycle for a login. It either turns the cycle off by setting
     * attempts to 3, or sets timer to 250 so the first request in state 1 goes out 50 frames
     * later.
     */
    public static void resetLogin() {
        helpShown = false;

        // Timed stage requests only run when either the player's loginStep or RegistrationForm.loginPhase
        // is 1.
        if (PlayerData.getInstance().activeStats.loginStep != 1 && RegistrationForm.loginPhase != 1) {
            attempts = 3;
        } else {
            timer = 250;
            attempts = 0;
        }
    }
}
