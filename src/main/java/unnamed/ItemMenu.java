/*
 * Runs the inventory screen as a state machine kept in the byte field state. The state codes are 0
 * for the slot grid, 1 for the selected item's action view, 2 and 8 for confirm dialogs, 3 for
 * quantity entry, 5, 7, 9 and 11 for waiting on use, enhance, chest and give replies, 6 and 10 for
 * a shown message, and 12 for the player list. handleKey sends the state's keys to one handler,
 * and the handlers send requests through NetSender and move to a waiting state. update polls
 * ItemActionResults for that state's reply, changes PlayerData and moves to 6. render draws the
 * view for the current state. showItemInfo must run before any action state, because it sets the
 * action flags those states read.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ItemMenu {

    private ScreenController parent;
    private byte state;
    /**
     * Points at PlayerData's own item array, not a copy; loadInventory and update both refresh it,
     * and clearItems drops it when the menu is left.
     */
    private Item2[] items;
    private byte itemCount;
    /**
     * Indexed by the use result code in update, which checks the range first; handleActionKey
     * reuses index 0 and learnSkill reuses index 9.
     */
    private static final String[] messages = {
            "Успех",
            "Невозможно использовать, недостаточный уровень",
            "Различная раса, невозможно использовать",
            "Невозможно использовать!",
            "Признаки классов не встречаются",
            "Навык изучен",
            "Невозможно использовать",
            "Невозможно использовать",
            "Неудача",
            "Результат остался прежним"};
    /**
     * The action flags are set by showItemInfo from the selected item and read by handleActionKey
     * and renderActions. They are checked in a fixed priority: usable, then awardable, then
     * hasKey, then openable.
     */
    private boolean usable;
    private boolean openable;
    private boolean awardable;
    /**
     * showItemInfo sets this to true for every item.
     */
    private boolean canDrop;
    private boolean hasKey;
    // Each pair: chest item id, then the id of the key that opens it
    private static final short[][] keyPairs = {
            {4681, 4617},
            {4682, 4644},
            {4683, 4646},
            {4684, 4648},
            {4685, 4688},
            {4686, 4688},
            {4687, 4688},
            {4616, 4617},
            {4643, 4644},
            {4645, 4646},
            {4647, 4648}
    };
    /**
     * Row of keyPairs found by showItemInfo when the selected item's id matches a chest id;
     * handleActionKey reads the key id from column 1 of this row.
     */
    private byte keyIndex;
    /**
     * Id of the item used up by an enhance: 4612, 4613 or 4614, chosen by weaponType in
     * showItemInfo. handleOpenKey sends its slot, and update removes one after the reply.
     */
    private short awardId;
    /**
     * Chest request context that is kept until the reply arrives. useMode 0 means a key from
     * secondSlot is also used up; useMode 1 sends no key, and the reply's cost is shown.
     */
    private byte boxSlot;
    private byte secondSlot;
    private byte useMode;
    /**
     * Layout of the player list in state 12. pageStart is the index of the first visible row and
     * stays a multiple of linesPerPage; cursor is an absolute index into names. Both are -1 when
     * the list is empty.
     */
    private int lineHeight;
    private int linesPerPage;
    private int listTop;
    private int listBottom;
    private int pageStart;
    private int cursor;
    /**
     * Parallel arrays copied from GroupData, where index i describes one member. levels and counts
     * go to WindowUi.getTypeName, and a flag of 1 draws the image loaded by
     * UiImageCache.loadPkFlag.
     */
    private int[] ids;
    private String[] names;
    private byte[] levels;
    private byte[] counts;
    private byte[] flags;
    /**
     * True while the use request in flight is for a transport item. On success, update then
     * switches the game state instead of removing the item.
     */
    private boolean pendingConfirm = false;

    /**
     * Starts in grid state 0; items stays null until reset or update reads PlayerData.
     */
    public ItemMenu(ScreenController parent) {
        this.parent = parent;
        state = 0;
        WindowUi.setupSlotGrid();
    }

    public final void reset() {
        loadInventory(true);
        state = 0;
    }

    /**
     * clearSelection is passed through to WindowUi, which resets the grid selection for the new
     * itemCount.
     */
    private void loadInventory(boolean clearSelection) {
        items = PlayerData.getInstance().items;
        itemCount = PlayerData.getInstance().itemCount;
        WindowUi.resetSlotSelection(clearSelection, itemCount);
    }

    /**
     * With font height h, lineHeight is h+2 and listBottom is h+30, so linesPerPage is
     * (108-h)/(h+2). For h=12 that gives a lineHeight of 14, a listBottom of 42 and 96/14 = 6
     * lines. renderFooter divides by linesPerPage, so it has to come out positive.
     */
    private void computeLayout() {
        lineHeight = Fonts.getFont().getHeight() + 2;
        listTop = 15;
        listBottom = lineHeight + listTop + 13;
        linesPerPage = (153 - listTop - listBottom) / lineHeight;
        pageStart = -1;
        cursor = -1;
    }

    /**
     * Uses the length of memberIds as the count for all five copies, so the other GroupData arrays
     * must be at least that long, or System.arraycopy throws.
     */
    private void loadLocationList() {
        GroupData data = GroupData.getInstance();
        int count = data.memberIds.length;

        ids = new int[count];
        names = new String[count];
        levels = new byte[count];
        counts = new byte[count];
        flags = new byte[count];

        System.arraycopy(data.memberIds, 0, ids, 0, count);
        System.arraycopy(data.memberNames, 0, names, 0, count);
        System.arraycopy(data.memberKinds, 0, levels, 0, count);
        System.arraycopy(data.memberClasses, 0, counts, 0, count);
        System.arraycopy(data.memberStatusFlag, 0, flags, 0, count);

        // The empty-list dialog is shown, but the caller still enters state 12; there,
        // handleListKey sends the confirm key back to state 1.
        if (ids.length <= 0) {
            WindowUi.showDialog("", "Текущая Локация без игроков!", 132,
                    153);
        }
        if (names.length == 0) {
            pageStart = -1;
            cursor = -1;
        } else {
            pageStart = cursor = 0;
        }
        UiImageCache.loadPkFlag();
    }

    private void clearItems() {
        items = null;
        itemCount = 0;
    }

    /**
     * Reloads items from PlayerData on each call. Outside states 5, 7, 9 and 11 it does nothing
     * more. In those states it returns early until the matching ready flag is set, so the state
     * stays waiting until the reply is in.
     */
    public final void update() {
        items = PlayerData.getInstance().items;
        itemCount = PlayerData.getInstance().itemCount;
        WindowUi.resetSlotSelection(false, itemCount);
        if (state == 5) {
            if (!ItemActionResults.isUseReady()) return;
            byte result = ItemActionResults.getUseResult();
            // Use result 0: an ordinary item is removed from the selected slot, with 1 for
            // stackable items and 0 otherwise. A transport item instead switches GameLoop and
            // GameState and asks PlayerData to reload.
            if (result == 0) {
                if (!pendingConfirm) {
                    Item2 item = items[WindowUi.getSelectedSlot()];
                    try {
                        PlayerData.getInstance().removeItem(WindowUi.getSelectedSlot(), item.isStackable() ? (byte) 1 : (byte) 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    GameLoop.setState(2);
                    GameState.changeState(6);
                    GameState.setEnabled(false);
                    PlayerData.getInstance().reloadRequested = true;
                    pendingConfirm = false;
                }
                // Reloads after the removal, so items and itemCount match PlayerData before the
                // message is built.
                loadInventory(false);
            }
            StringBuffer buf = new StringBuffer();
            // Codes outside 0..9, such as 12 or -1, get the fallback text instead of indexing past
            // messages.
            if (result < messages.length && result >= 0)
                buf.append(messages[result]);
            else
                buf.append("Неожиданная ошибка");
            WindowUi.setupTextList(buf.toString());
        } else if (state == 7) {
            if (!ItemActionResults.isEnhanceReady()) return;
            byte result = ItemActionResults.getEnhanceResult();
            // Results 0 and 4 both put in the returned item and show different texts; 1, 2 and 3
            // have their own messages, and any other code gets the fallback.
            if (result != 0 && result != 4) {
                if (result == 1) {
                    WindowUi.setupTextList("Неудача");
                    state = 6;
                } else if (result == 2) {
                    WindowUi.setupTextList("Число вещей и драгоценных камней не встречается");
                    state = 6;
                } else if (result == 3) {
                    WindowUi.setupTextList("Хар-ки максимально увеличины");
                    state = 6;
                } else {
                    WindowUi.setupTextList("Неожиданная ошибка");
                    state = 6;
                }
            } else {
                // Replaces the slot with the item from the reply, then rebuilds the description
                // and flags. showItemInfo sets state to 1, and the next line here sets it to 6.
                PlayerData.getInstance().items[WindowUi.getSelectedSlot()] = ItemActionResults.getEnhancedItem();
                showItemInfo();
                ItemActionResults.clearEnhancedItem();
                if (result == 0) {
                    WindowUi.setupTextList("Хар-ки увеличены");
                } else {
                    WindowUi.setupTextList("Неудача, хар-ки уменьшелись");
                }
                state = 6;
            }
            // Only results 0, 1 and 4 use up the enhance material; results 2, 3 and unknown codes
            // return with state 6 already set.
            if (result != 0 && result != 1 && result != 4) return;
            byte before = PlayerData.getInstance().itemCount;
            byte updateResult = PlayerData.getInstance().findSlot(awardId);
            PlayerData.getInstance().removeItem(updateResult, (byte) 1);
            // Removing the material can empty a slot that sits before the selection. For example,
            // with the material in slot 2, the selection in slot 5 and itemCount going from 10 to
            // 9, the selection becomes 4. If 4 is above the visible window, the offset moves back
            // one row by the column count.
            if ((updateResult < WindowUi.getSelectedSlot()) & (PlayerData.getInstance().itemCount < before)) {
                WindowUi.setSelectedSlot((byte)(WindowUi.getSelectedSlot() - 1));
                itemCount = PlayerData.getInstance().itemCount;
                if (WindowUi.getSelectedSlot() < WindowUi.getSlotOffset()) {
                    WindowUi.setSlotOffset(WindowUi.getSlotOffset() - WindowUi.getColumnCount());
                }
            }
        } else if (state == 9) {
            if (!ItemActionResults.isChestReady()) return;
            byte result = ItemActionResults.getChestResult();
            StringBuffer buf = new StringBuffer();
            PlayerData pd = PlayerData.getInstance();
            // Counts are lowered before compact runs, so that boxSlot and secondSlot still point
            // at the chest and the key; the drop is added after that.
            if (result == 0) {
                pd.decreaseSlot(boxSlot, (byte) 1);
                if (useMode == 0) {
                    pd.decreaseSlot(secondSlot, (byte) 1);
                }
                pd.compact();
                Item2 drop = ItemActionResults.getChestItem();
                pd.addItem(drop);
                buf.append("Вы открыли сундук, получите ");
                buf.append(ItemNames.getName(drop.id));
                buf.append("*");
                // Stackable drops show their count; others show 1.
                if (drop.isStackable()) {
                    buf.append(drop.count);
                } else {
                    buf.append(1);
                }
                if (useMode == 1) {
                    buf.append(" Расходы ");
                    buf.append(ItemActionResults.getChestCost());
                    buf.append("Деньги [Q-days]");
                }
                itemCount = pd.itemCount;
                // Reselects within the new item count, because compact and addItem can change the
                // slot layout.
                WindowUi.resetSlotSelection(false, itemCount);
                ItemActionResults.clearChestItem();
            } else if (result == 1) {
                buf.append("Сундук неправельно расположен");
            } else if (result == 2) {
                buf.append("Неправильно расположено");
            } else if (result == 3) {
                buf.append("Вылуп невозможен");
            } else if (result == 4) {
                buf.append("Рюкзак полон");
            } else if (result == 5) {
                buf.append("Неподходящий ключ");
            } else if (result == 6) {
                buf.append("Недостаточно денег [Q-days]");
            } else if (result == 7) {
                buf.append("Недостаточный уровень");
            } else {
                buf.append("Неожиданная ошибка");
            }
            WindowUi.setupTextList(buf.toString());
        } else if (state == 11) {
            if (!ItemActionResults.isGiveReady()) return;
            byte result = ItemActionResults.getGiveResult();
            // Give success removes one unit from the selected slot. A code outside 0..3 leaves the
            // previous text list as it was, but still moves to state 6.
            if (result == 0) {
                PlayerData.getInstance().removeItem(WindowUi.getSelectedSlot(), (byte) 1);
                WindowUi.setupTextList("Успех");
            } else if (result == 1) {
                WindowUi.setupTextList("Игрока нет в игре");
            } else if (result == 2) {
                WindowUi.setupTextList("Вещь неправильно расположена");
            } else if (result == 3) {
                WindowUi.setupTextList("Невозможно использовать");
            }
        } else return;
        // Reached by every polled branch once its reply is handled. State 6 draws the message over
        // the grid, and any confirm or back key returns to 0.
        state = 6;
    }

    /**
     * States 5, 7, 9 and 11 have no handler here, so keys are ignored while a reply is awaited.
     */
    public final void handleKey(int key) {
        if (state == 0) {
            handleMainKey(key);
        } else if (state == 1) {
            handleActionKey(key);
        } else if (state == 2) {
            handleUseKey(key);
        } else if (state == 8) {
            handleOpenKey(key);
        } else if (state == 3) {
            handleSlotKey(key);
        } else if (state == 5) {
        } else {
            if (state == 6) {
                handleWaitKey(key);
            } else if (state == 10) {
                handleErrorKey(key);
            } else if (state == 12) {
                handleListKey(key);
            }
        }
    }

    /**
     * A confirm key sends one unit of the selected item to the member under the cursor and waits
     * in state 11. Keys 3 and 1 move within the page, and keys 0 and 2 change pages with
     * wrap-around.
     */
    private void handleListKey(int key) {
        if (key == 21 || key == 5) {
            if (ids.length <= 0) {
                state = 1;
            } else {
                byte slot = WindowUi.getSelectedSlot();
                Item2 copy = items[slot].copy();
                copy.count = 1;
                NetSender.sendGive(PlayerData.getInstance().playerId, slot, copy, ids[cursor]);
                Fonts.frameCount = 0;
                ItemActionResults.setGiveReady(false);
                state = 11;
            }
        } else if (key == 22) {
            state = 1;
        } else if (key == 3) {
            if (cursor - pageStart > 0) {
                cursor--;
            }
        } else if (key == 1) {
            // The cursor stays on the current page and below names.length.
            if (((cursor - pageStart < linesPerPage - 1) & (cursor + 1 < names.length))) {
                cursor++;
            }
        } else if (key == 0) {
            // Key 0 goes to the previous page, or wraps from the first page to the last. With 14
            // names and 6 per page, (14+5)/6-1 = 2 is the page index, and the multiply gives
            // pageStart = cursor = 12.
            if (pageStart > 0) {
                pageStart -= linesPerPage;
                cursor = pageStart;
            } else if (linesPerPage < names.length) {
                pageStart = (names.length + linesPerPage - 1) / linesPerPage - 1;
                cursor = pageStart *= linesPerPage;
            }
        } else if (key == 2) {
            // Key 2 goes to the next page if one starts before names.length, or wraps to 0. With
            // 14 names, going from pageStart 12 gives 18, which is not below 14, so it resets to
            // 0.
            if (pageStart + linesPerPage < names.length) {
                cursor = pageStart += linesPerPage;
            } else if (pageStart != 0) {
                cursor = pageStart = 0;
            }
        }
    }

    /**
     * Quantity entry for a stackable drop. An amount above the stack count shows an error in state
     * 10, and an amount of 0 keeps the dialog open. Back deletes a digit, or leaves to state 1
     * when there is nothing to delete. Any other key adds a digit when pressedKey is an ASCII code
     * from '0' (48) to '9' (57).
     */
    private void handleSlotKey(int key) {
        if ((key == 21) || (key == 5)) {
            byte value = (byte) WindowUi.getInputValue();
            if (value > items[WindowUi.getSelectedSlot()].count) {
                WindowUi.setupTextList("Кол-во сфер ");
                state = 10;
                return;
            }
            if (value != 0) {
                useItem(value);
            }
        } else if (key == 22) {
            if (!WindowUi.deleteDigit()) {
                state = 1;
            }
        } else if (key != -1) {
            int ch = GameCanvas.pressedKey;
            if (((ch >= 48) & (ch <= 57))) {
                WindowUi.appendDigit(ch - 48);
            }
        }
    }

    /**
     * Both the confirm and the back key close the message and return to the grid.
     */
    private void handleWaitKey(int key) {
        if ((key == 5) || (key == 21)) {
            state = 0;
        } else if (key == 22) {
            state = 0;
        }
    }

    /**
     * Closes the error message and returns to the action view of the same item.
     */
    private void handleErrorKey(int key) {
        if ((key == 5) || (key == 21)) {
            state = 1;
        } else if (key == 22) {
            state = 1;
        }
    }

    /**
     * Reached after the drop confirm. A stack of more than one asks for a quantity that starts at
     * 1; anything else drops one unit at once.
     */
    private void handleUseKey(int key) {
        if ((key == 5) || (key == 21)) {

            Item2 item = items[WindowUi.getSelectedSlot()];

            if (item.isStackable() & (item.count > 1)) {
                WindowUi.setInputValue(1);
                state = 3;
            } else {
                useItem((byte) 1);
            }
        } else if (key == 22) {
            state = 1;
        }
    }

    /**
     * Clears the enhance ready flag before sending, so update in state 7 waits for this reply. The
     * local keyIndex is the material's slot and hides the field of the same name.
     */
    private void handleOpenKey(int key) {
        if ((key == 5) || (key == 21)) {
            ItemActionResults.setEnhanceReady(false);
            byte selected = WindowUi.getSelectedSlot();
            byte keyIndex = PlayerData.getInstance().findSlot(awardId);
            NetSender.sendEnhance(PlayerData.getInstance().playerId, selected, keyIndex);
            state = 7;
            Fonts.frameCount = 0;
        } else if (key == 22) {
            state = 1;
        }
    }

    /**
     * Sends a mode-1 use with the chosen count, then removes the items locally without waiting for
     * a reply; the count is used for stackable items and 0 otherwise. It then shows a message in
     * state 6.
     */
    private void useItem(byte count) {
        ItemActionResults.setUseReady(false);
        Item2 copy = items[WindowUi.getSelectedSlot()].copy();
        copy.count = count;
        NetSender.sendUse(PlayerData.getInstance().playerId, WindowUi.getSelectedSlot(), (byte) 1, copy);

        Item2 inv = items[WindowUi.getSelectedSlot()];
        try {
            if (inv.isStackable()) {
                PlayerData.getInstance().removeItem(WindowUi.getSelectedSlot(), count);
            } else {
                PlayerData.getInstance().removeItem(WindowUi.getSelectedSlot(), (byte) 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        loadInventory(false);
        WindowUi.setupTextList("Выброшено");
        state = 6;
    }

    /**
     * A confirm key opens the action view only when a slot is selected, where -1 means none. Keys
     * 22 and 10 clear items before the parent leaves. Any other key moves the grid selection.
     */
    private void handleMainKey(int key) {
        if ((key == 5) || (key == 21)) {
            if (WindowUi.getSelectedSlot() != -1) {
                showItemInfo();
            }
            return;
        }

        if (key == 22) {
            clearItems();
            parent.leave(2);
            parent.back(0);
        } else if (key == 10) {
            clearItems();
            parent.mainMenu.releaseImages();
            parent.leave(2);
            GameState.changeState(1);
        } else {
            WindowUi.moveSlotSelection(key, itemCount);
        }
    }

    /**
     * Key 6 does the main action of the highest-priority flag. Key 8 opens a chest without a key,
     * or else asks to drop. Key 7 asks to drop only for chests. Keys 3 and 1 scroll the
     * description.
     */
    private void handleActionKey(int key) {
        if ((key == 5) || (key == 21) || (key == 22)) {
            state = 0;
        }
        else if (key == 6) {
            if (usable) {
                pendingConfirm = false;

                Item2 item = items[WindowUi.getSelectedSlot()];
                Item2 copy = item.copy();
                copy.count = 1;

                // Cleared before the request goes out, so a stale ready flag cannot end state 5
                // early.
                ItemActionResults.setUseReady(false);

                // Server-use and transport items are sent with mode 0, and the hp and mp of the
                // actor in slot 0 are saved first; other usable items are sent with mode 1.
                if (item.isServerUse() || item.isTransport()) {
                    pendingConfirm = item.isTransport();
                    // A transport item that AccessFlags forbids shows an error in state 10 and
                    // sends no request.
                    if ((pendingConfirm) && (!AccessFlags.isAllowed())) {
                        WindowUi.setupTextList("Невозможно........");
                        state = 10;
                        return;
                    }
                    PlayerData.getInstance().savedHp = SlotTable.getSlot(0).hp;
                    PlayerData.getInstance().savedMp = SlotTable.getSlot(0).mp;
                    NetSender.sendUse(PlayerData.getInstance().playerId, WindowUi.getSelectedSlot(), (byte) 0, copy);
                } else {
                    NetSender.sendUse(PlayerData.getInstance().playerId, WindowUi.getSelectedSlot(), (byte) 1, copy);
                }

                // Instant items are applied here at once, and state moves to 6. A non-instant item
                // that is neither server-use nor transport stays in state 1 after its request is
                // sent.
                if (item.isInstant()) {
                    PlayerData pd = PlayerData.getInstance();
                    WindowUi.setupTextList(messages[0]);

                    Actor player = SlotTable.getSlot(0);
                    byte type = 0;
                    byte count = (byte)pd.items[WindowUi.getSelectedSlot()].attributeTypes.length;
                    // Only the first recognised attribute is applied
                    while (type < count) {

                        switch (pd.items[WindowUi.getSelectedSlot()].attributeTypes[type]) {
                            case 1:
                                player.hp += pd.items[WindowUi.getSelectedSlot()].attributeValues[type];
                                parent.game.scene.pendingStat = 1;
                                parent.game.scene.pendingValue = pd.items[WindowUi.getSelectedSlot()].attributeValues[type];
                                break;

                            case 3:
                                player.mp += pd.items[WindowUi.getSelectedSlot()].attributeValues[type];
                                parent.game.scene.pendingStat = 2;
                                parent.game.scene.pendingValue = pd.items[WindowUi.getSelectedSlot()].attributeValues[type];
                                break;

                            case 20:
                                // Percentage restore: with maxHp 500 and a value of 20, hp gains
                                // (short)(500*20/100) = 100.
                                player.hp += (short)(player.maxHp * pd.items[WindowUi.getSelectedSlot()].attributeValues[type] / 100);

                                parent.game.scene.pendingStat = 1;
                                parent.game.scene.pendingValue = (short)(player.maxHp * pd.items[WindowUi.getSelectedSlot()].attributeValues[type] / 100);
                                break;

                            case 21:
                                player.mp += (short)(player.maxMp * pd.items[WindowUi.getSelectedSlot()].attributeValues[type] / 100);
                                parent.game.scene.pendingStat = 2;
                                parent.game.scene.pendingValue = (short)(player.maxMp * pd.items[WindowUi.getSelectedSlot()].attributeValues[type] / 100);
                                break;

                            case 22:
                                player.hp += (short)(player.maxHp * pd.items[WindowUi.getSelectedSlot()].attributeValues[type] / 100);
                                player.mp += (short)(player.maxMp * pd.items[WindowUi.getSelectedSlot()].attributeValues[type] / 100);

                                parent.game.scene.pendingStat = 3;
                                // Both hp and mp rise, but pendingValue records only the mp
                                // amount.
                                parent.game.scene.pendingValue = (short)(player.maxMp * pd.items[WindowUi.getSelectedSlot()].attributeValues[type] / 100);
                                break;

                            default:
                                type++;
                                continue;
                        }
                        break;
                    }
                    // Runs before removeItem, because learnSkill reads the item still in the
                    // selected slot.
                    learnSkill(WindowUi.getSelectedSlot());

                    try {
                        // Removal shares this try with loadItem, so an IOException from loadItem
                        // leaves the item in the inventory.
                        parent.game.scene.pendingAmount = GameScene.loadItem(pd.items[WindowUi.getSelectedSlot()].id).amount;
                        if (item.isStackable()) {
                            PlayerData.getInstance().removeItem(WindowUi.getSelectedSlot(), (byte) 1);
                        } else {
                            PlayerData.getInstance().removeItem(WindowUi.getSelectedSlot(), (byte) 0);
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    loadInventory(false);

                    parent.game.scene.pendingDelay = 10;
                    state = 6;
                }
                else if (item.isServerUse() || item.isTransport()) {
                    state = 5;
                    Fonts.frameCount = 0;
                }
            } else if (awardable) {
                // Equipment with matching material asks for confirmation first; handleOpenKey
                // handles the answer in state 8.
                WindowUi.showConfirm("Хотите использовать вещь?", "ОК",
                        "Отмена", (byte) 1);
                state = 8;
            } else if (hasKey) {
                PlayerData pd = PlayerData.getInstance();
                boxSlot = WindowUi.getSelectedSlot();

                // Key id for this chest, taken from the row that showItemInfo matched.
                short target = keyPairs[keyIndex][1];

                // When the player holds the key, one chest and one key are sent in mode 0;
                // otherwise an error is shown in state 10 and nothing is sent.
                if (pd.countItem(target) > 0) {
                    useMode = 0;

                    secondSlot = pd.findSlot(target);

                    Item2 copy = pd.items[secondSlot].copy();
                    copy.count = 1;

                    Item2 trigger = pd.items[boxSlot].copy();
                    trigger.count = 1;

                    NetSender.sendOpenChest(pd.playerId, boxSlot, trigger, useMode, secondSlot, copy);

                    ItemActionResults.setChestReady(false);
                    state = 9;
                    Fonts.frameCount = 0;
                } else {
                    WindowUi.setupTextList("Неподходящий ключ");
                    state = 10;
                }
            } else if (openable) {
                computeLayout();
                loadLocationList();
                state = 12;
                Fonts.frameCount = 0;
            }
        } else if (key == 8) {
            if (hasKey) {
                PlayerData pd = PlayerData.getInstance();
                boxSlot = WindowUi.getSelectedSlot();
                useMode = 1;

                Item2 trigger = pd.items[boxSlot].copy();
                trigger.count = 1;

                // Mode 1 sends no key, so the second slot is -1 and the item is null.
                NetSender.sendOpenChest(pd.playerId, boxSlot, trigger, useMode, (byte) -1, null);

                ItemActionResults.setChestReady(false);
                state = 9;
                Fonts.frameCount = 0;
            } else if (canDrop) {
                WindowUi.showConfirm("Вы хотите выбросить вещь?", "ОК",
                        "Отмена", (byte) 1);
                state = 2;
            }
        } else if (key == 7) {
            if (hasKey) {
                WindowUi.showConfirm("Вы хотите выбросить вещь?", "ОК",
                        "Отмена", (byte) 1);
                state = 2;
            }
        } else if (key == 3) {
            WindowUi.scrollWrappedUp();
        } else if (key == 1) {
            WindowUi.scrollWrappedDown();
        }
    }

    /**
     * States 5, 7 and 11 show only the wait screen. State 9 draws the wait screen over the action
     * view, and states 10, 2, 8 and 3 draw their overlays over it too.
     */
    public final void render(Graphics g) {
        if ((state == 5) || (state == 7) || (state == 11)) {
            WindowUi.drawWaitScreen(g);
        } else if ((state == 0) || (state == 6)) {
            renderItemInfo(g);
            if (state == 6) {
                WindowUi.drawTextList(g);
            }
        } else if (state == 1) {
            renderActions(g);
        } else if (state == 10) {
            renderActions(g);
            WindowUi.drawTextList(g);
        } else if ((state == 2) || (state == 8)) {
            renderActions(g);
            WindowUi.drawConfirm(g);
        } else if (state == 3) {
            renderActions(g);
            WindowUi.drawNumberInputDialog(g, 33);
        } else if (state == 9) {
            renderActions(g);
            WindowUi.drawWaitScreen(g);
        } else if (state == 12) {
            renderList(g);
        }
    }

    /**
     * Draws at most linesPerPage rows from pageStart and highlights the cursor row. Anchor 24 is
     * Graphics.TOP|RIGHT, so names end at x 107; anchor 20 is TOP|LEFT, so type names start at x
     * 111.
     */
    private void renderList(Graphics g) {
        WindowUi.drawLeftFrame(g);
        parent.mainMenu.paint(g, true);
        if (names.length > 0) {
            int remaining = names.length - pageStart;
            for (int i = 0; ((i < linesPerPage) & (i < remaining)); i++) {
                int index = i + pageStart;
                if (index == cursor) {
                    g.setColor(9699257);
                } else {
                    g.setColor(0xFFFFFF);
                }
                int y = WindowUi.panelTop + listTop + i * lineHeight;
                g.drawString(names[index], 107, y, 24);
                g.drawString(WindowUi.getTypeName(levels[index], counts[index]), 111, y, 20);
                if (flags[index] == 1) {
                    // The flag image goes after a fixed label's width, not after the actual type
                    // name.
                    g.drawImage(UiImageCache.getPkFlag(), 114 + Fonts.font.stringWidth("Воины "), y + 2, 20);
                }
            }
        } else {
            WindowUi.drawDialog(g, false, 33, WindowUi.panelTop -
                    WindowUi.getFontHeight(), 132,
                    153);
        }
        renderFooter(g);
    }

    /**
     * Shows the page as pageStart/linesPerPage+1 of the rounded-up member count. With pageStart
     * 12, 6 per page and 14 ids, that is page 3 of 3; with an empty list (pageStart -1), it shows
     * page 1 of 0.
     */
    private void renderFooter(Graphics g) {
        int y = WindowUi.panelTop + 153 - 15 - 13;
        UiImageCache.drawArrowLeft(g, 70, y);
        UiImageCache.drawArrowRight(g, 121, y);
        UiImageCache.drawCompareValues(g, pageStart / linesPerPage + 1,
                (ids.length + linesPerPage - 1) / linesPerPage, 99, y);
    }

    private void renderItemInfo(Graphics g) {
        WindowUi.drawLeftFrame(g);
        parent.mainMenu.paint(g, true);

        WindowUi.drawItemGrid(g, 33, WindowUi.panelTop, itemCount, 40, items, true, (byte) 0, true);
        WindowUi.drawFooterButtons(g);
    }

    /**
     * Expects a valid selected slot. The hint line follows the same flag priority as
     * handleActionKey and is placed one font line above the bottom margin.
     */
    private void renderActions(Graphics g) {
        WindowUi.drawLeftFrame(g);
        parent.mainMenu.paint(g, true);

        Item2 item = items[WindowUi.getSelectedSlot()];

        WindowUi.drawWrappedText(g, 33, WindowUi.panelTop, 132, Item2.getColor(item));

        int y = WindowUi.panelTop + 153 - 15 - WindowUi.getFontHeight();

        if (usable & canDrop) {
            WindowUi.drawText(g, "1 испоьзовать 3 выбросить", 99, y);
        } else if (awardable & canDrop) {
            WindowUi.drawText(g, "1 награда 3 отмена", 99, y);
        } else if (hasKey & canDrop) {
            WindowUi.drawText(g, "1полож3взять7выкинуть", 99, y);
        } else if (openable & canDrop) {
            WindowUi.drawText(g, "1 подарить 3 отмена", 99, y);
        } else if (usable) {
            WindowUi.drawText(g, "1 использовать", 99, y);
        } else if (awardable) {
            WindowUi.drawText(g, "1 награда", 99, y);
        } else if (canDrop) {
            WindowUi.drawText(g, "3 отмена", 99, y);
        } else if (openable) {
            WindowUi.drawText(g, "1 открыть", 99, y);
        }
    }

    /**
     * Builds the description, sets the flags that the action states use, and moves to state 1.
     * Callers must have a valid slot selected.
     */
    private void showItemInfo() {
        Item2 item = items[WindowUi.getSelectedSlot()];
        short id = item.id;

        String name = ItemNames.getName(id);
        StringBuffer buf = WindowUi.buildItemDescription(name,
                WindowUi.getItemName(id), item, false);
        buf.append("/m");

        if (item.isStackable()) {
            buf.append("Кол-во: ");
            buf.append(item.count);
        }

        usable = item.isUsable() ? true : false;
        openable = item.isGift() ? true : false;

        // Only unlocked equipment with weaponType 1, 2 or 3 can be enhanced, and only when the
        // player owns at least one of the matching material item.
        if ((item.isEquipment()) & !item.isLocked()) {
            byte type = item.weaponType;
            if (type == 1 & PlayerData.getInstance().countItem((short) 4612) > 0) {
                awardable = true;
                awardId = 4612;
            } else if (type == 2 & PlayerData.getInstance().countItem((short) 4613) > 0) {
                awardable = true;
                awardId = 4613;
            } else if (type == 3 & PlayerData.getInstance().countItem((short) 4614) > 0) {
                awardable = true;
                awardId = 4614;
            } else {
                awardable = false;
            }
        } else {
            awardable = false;
        }

        // Reset on each call, so a previous chest selection cannot leave hasKey set for another
        // item.
        hasKey = false;
        for (byte i = 0; i < keyPairs.length; i++) {
            if (id == keyPairs[i][0]) {
                hasKey = true;
                keyIndex = i;
                break;
            }
        }

        canDrop = true;

        // The text height is reduced by one font line, which leaves room for the hint line drawn
        // by renderActions.
        WindowUi.showWrappedText(buf.toString(), 132,
                153 - WindowUi.getFontHeight());
        state = 1;
    }

    /**
     * Keeps the last matching attribute of the listed types, since the loop does not stop at a
     * match. Buffs live in up to 20 parallel slots in PlayerData. For a stat already present, a
     * larger value applies only the difference: an existing 10 followed by 15 calls applyStat with
     * 5, stores 15 and resets the timer to 12000. An equal or smaller value shows messages[9] and
     * calls removeItem with -1. A new stat is appended, and nothing happens when all 20 slots are
     * full.
     */
    private void learnSkill(byte slot) {
        PlayerData pd = PlayerData.getInstance();
        Item2 item = pd.items[slot];
        byte stat = 0;
        short delta = 0;
        byte count = (byte) item.attributeTypes.length;
        for (byte i = 0; i < count; i++) {
            switch (item.attributeTypes[i]) {
                case 2:
                case 4:
                case 8:
                case 9:
                case 10:
                case 12:
                case 14:
                case 17:
                    stat = item.attributeTypes[i];
                    delta = item.attributeValues[i];
                    break;
            }
        }
        if (stat == 0) return;
        if (pd.buffCount < 20) {
            if (pd.buffCount > 0) {
                for (byte i = 0; i < pd.buffCount; i++) {
                    if (stat == pd.buffTypes[i]) {
                        if (delta > pd.buffValues[i]) {
                            GameScene.applyStat(stat, (short)(delta - pd.buffValues[i]));
                            pd.buffValues[i] = delta;
                            pd.buffTimers[i] = 12000;
                            return;
                        }
                        WindowUi.setupTextList(messages[9]);
                        PlayerData.getInstance().removeItem(WindowUi.getSelectedSlot(), (byte) -1);
                        return;
                    }
                }
            }
            pd.buffTypes[pd.buffCount] = stat;
            pd.buffValues[pd.buffCount] = delta;
            pd.buffTimers[pd.buffCount] = 12000;
            GameScene.applyStat(stat, delta);
            pd.buffCount++;
        }
    }
}
