/*
 * Drives the pet-management screen as a state machine kept in the byte field state. reset requests
 * the pet list. update polls Bag flags for server replies and turns each reply code into a
 * message. keyPressed sends each key to the handler for the current state. paint draws the layer
 * that matches that state. Most actions follow the same order: zero Fonts.frameCount, clear the
 * matching Bag pending flag, send a NetSender request, then enter a waiting state. The pet grid,
 * the pet detail view, the rename/upgrade/feed submenu and the medicine and food pickers all share
 * the grid selection from ItemGrid.getSelected().
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PetController
{
    /**
     * Owner screen: gives access to mainMenu for painting and receives leave/back calls when the
     * player exits.
     */
    private ScreenController host;
    /**
     * Current step: 0 waits for the list, 1 grid, 2 detail, 3/6/9 message boxes over
     * detail/grid/submenu, 4 release confirm, 5/7/12/13/15 waiting for replies, 8 submenu, 10
     * yes/no, 11 name form, 14 medicine list, 16 syrup confirm, 17 food list.
     */
    private byte state;
    /**
     * Submenu cursor: 0 rename, 1 upgrade, 2 feed; paintStatus draws the pointer on wrapped-text
     * row menuIndex + 1.
     */
    private int menuIndex;
    private String unknownRecipeMsg = "Рецепт не идентифицирован!";
    private String stoneUnusableMsg = "Этот камень нельзя использовать!";
    /**
     * Length of items and itemIndices, which are filled by buildMedicineList; these are parallel
     * arrays, so items[k] is shown and itemIndices[k] is its inventory slot.
     */
    private byte itemCount;
    private Item2[] items;
    private byte[] itemIndices;
    /**
     * Length of feedableItems and feedableIndices, which are filled by buildFeedList with the same
     * parallel-array layout.
     */
    private byte feedableCount;
    private Item2[] feedableItems;
    private byte[] feedableIndices;
    /**
     * 1 when a food item is sent together with the medicine, so a feed success also decrements
     * targetIndex; 0 for medicine alone.
     */
    private byte useAlternate;
    /**
     * Inventory slot of the chosen medicine, taken from itemIndices and used both in the request
     * and in decreaseSlot on success.
     */
    private byte selectedIndex;
    /**
     * Inventory slot of the chosen food item, taken from feedableIndices.
     */
    private byte targetIndex;
    /**
     * Set by each constructor call, so getInstance returns the most recently built controller, or
     * null before any is built.
     */
    private static PetController instance;
    /**
     * Mutable item ids that isFoodItem accepts; only these four ids appear in the food list.
     */
    public static short itemIdFirst = 4632;
    public static short itemIdSecond = 4638;
    public static short itemIdThird = 4639;
    public static short itemIdFourth = 4640;

    public PetController(ScreenController host)
    {
        this.host = host;
        instance = this;
    }

    public static PetController getInstance()
    {
        return instance;
    }

    /**
     * Must run before update can progress: it clears the loaded flag before the request so state 0
     * waits for this request's reply.
     */
    public final void reset()
    {
        UiImageCache.loadAddPoint();
        Fonts.frameCount = 0;
        Bag.setPetListLoaded(false);
        NetSender.requestPetList(PlayerData.getInstance().playerId);
        state = 0;
    }

    public final void update()
    {
        // Waiting for the pet list; once it arrives the flag is consumed and the grid is
        // initialised before browsing starts.
        if (state == 0)
        {
            if (Bag.isPetListLoaded())
            {
                Bag.setPetListLoaded(false);
                ItemGrid.init();
                state = 1;
            }
        }
        else if (state == 5)
        {
            if (Bag.hasResult())
            {
                // Clearing the pending flag first means a reply is handled once, not on every
                // tick.
                Bag.setResultPending(false);
                byte result = Bag.getResult();
                StringBuffer buffer = new StringBuffer();

                if (result == 0)
                {
                    buffer.append("Питомец оставел успех");
                    byte selected = ItemGrid.getSelected();
                    Bag.markPet(selected);

                    // Release succeeded, so the selection is pulled back when it now falls past
                    // the end; with 3 pets and slot 2 selected, a count of 2 moves the selection
                    // to 1.
                    if (selected >= Bag.getCount())
                    {
                        ItemGrid.setSelected((byte) (selected - 1));
                    }
                }
                else if (result == 1)
                {
                    buffer.append("Домашнее животное неправильно размещено!");
                }
                else if (result == 2)
                {
                    buffer.append("Снимите питомца!");
                }
                else
                {
                    buffer.append("Неожиданная ошибка");
                }

                WindowUi.setupTextList(buffer.toString());
                // The message is shown over the grid (state 6), and closing it returns to
                // browsing.
                state = 6;
            }
        }
        else if (state == 7)
        {
            if (Bag.hasDone())
            {
                Bag.setDonePending(false);
                byte done = Bag.takeDone();
                StringBuffer buffer = new StringBuffer();

                if (done == 0)
                {
                    // Identification consumes one item with id 4627 locally only on code 0; code 2
                    // shows the same text without consuming it.
                    PlayerData.getInstance().useItem((short) 4627);
                    buffer.append("Питомец идентифицирован!");
                    Bag.updatePet(ItemGrid.getSelected());
                    // Rebuilds the detail text for the updated pet and sets state 2; the state = 3
                    // below then overrides it, so the message box sits over the fresh detail.
                    showResult();
                }
                else if (done == 1)
                {
                    buffer.append("Домашнее животное неправильно размещено!");
                }
                else if (done == 2)
                {
                    buffer.append("Питомец идентифицирован!");
                }
                else if (done == 3)
                {
                    buffer.append(unknownRecipeMsg);
                }
                else
                {
                    buffer.append("Неожиданная ошибка");
                }

                WindowUi.setupTextList(buffer.toString());
                state = 3;
            }
        }
        else if (state == 12)
        {
            // Requests a redraw on every tick while the naming reply is pending.
            GameLoop.needsRepaint = true;
            if (Bag.hasOutcome())
            {
                Bag.setOutcomePending(false);
                byte outcome = Bag.takeOutcome();
                StringBuffer buffer = new StringBuffer();

                if (outcome == 0)
                {
                    if (Bag.getRune() == 1)
                    {
                        // On success with rune value 1, one item with id 4628 is added to the
                        // inventory.
                        PlayerData.getInstance().addItem((short) 4628, (byte) 1);
                    }

                    buffer.append("Имя питомца");
                    // Records the new name locally by pairing the selected pet with Bag's target
                    // value.
                    Bag.assign(ItemGrid.getSelected(), Bag.getTarget());
                    showResult();
                }
                else if (outcome == 1)
                {
                    buffer.append("Домашнее животное неправильно размещено!");
                }
                else if (outcome == 2)
                {
                    buffer.append(stoneUnusableMsg);
                }
                else if (outcome == 3)
                {
                    buffer.append("Снимите питомца!");
                }
                else
                {
                    buffer.append("Неожиданная ошибка");
                }

                WindowUi.setupTextList(buffer.toString());
                state = 9;
            }
        }
        else if (state == 13)
        {
            if (Bag.hasFeed())
            {
                Bag.setFeedPending(false);
                byte level = Bag.takeFeed();
                StringBuffer buffer = new StringBuffer();

                if (level == 0)
                {
                    buffer.append("Питомец улучшился!");
                    // The pet value is read into data.activeStats.money before setPetValue is called
                    // with the selected index.
                    int value = Bag.getPetValue();
                    // On a successful upgrade the player's money is set from Bag's pet value, not
                    // adjusted by it.
                    PlayerData data = PlayerData.getInstance();
                    data.activeStats.money = value;
                    Bag.updatePet(ItemGrid.getSelected());
                    showResult();
                }
                else if (level == 1)
                {
                    buffer.append("Домашнее животное неправильно размещено!");
                }
                else if (level == 2)
                {
                    buffer.append("У питомца самый высокий уровень!");
                }
                else if (level == 3)
                {
                    buffer.append("У питомца недостаточно опыта для улучшения!");
                }
                else if (level == 4)
                {
                    buffer.append("Снимите питомца!");
                }
                else
                {
                    buffer.append("Неожиданная ошибка");
                }

                WindowUi.setupTextList(buffer.toString());
                state = 9;
            }
        }
        else if (state == 15)
        {
            if (Bag.hasMedicine())
            {
                Bag.setMedPending(false);
                byte fed = Bag.takeMed();
                StringBuffer buffer = new StringBuffer();

                if (fed == 0)
                {
                    // Each successful feed uses up one unit of medicine, plus one unit of food
                    // when both were sent.
                    PlayerData.getInstance().decreaseSlot(selectedIndex, (byte) 1);

                    if (useAlternate == 1)
                    {
                        PlayerData.getInstance().decreaseSlot(targetIndex, (byte) 1);
                    }

                    // Compaction runs only after both decrements, which rely on the inventory
                    // indices captured when the lists were built.
                    PlayerData.getInstance().compact();
                    buffer.append("Питомец накормлен!");
                    Bag.updatePet(ItemGrid.getSelected());
                    showResult();
                }
                else if (fed == 1)
                {
                    buffer.append("Домашнее животное неправильно размещено!");
                }
                else if (fed == 2)
                {
                    buffer.append("Голоден!");
                }
                else if (fed == 3)
                {
                    buffer.append("Вещи неправильно размещены!");
                }
                else if (fed == 4)
                {
                    buffer.append("Местоположение сиропа неправильно! ");
                }
                else if (fed == 5)
                {
                    buffer.append("Этой вещью нельзя кормить");
                }
                else
                {
                    buffer.append("Неожиданная ошибка");
                }

                WindowUi.setupTextList(buffer.toString());
                state = 9;
            }
        }
    }

    public final void keyPressed(int key)
    {
        if (state == 1)
        {
            // Keys 5 and 21 select, key 22 backs out, and any other key moves the grid cursor
            // within the pet count.
            if (key != 5 && key != 21)
            {
                if (key == 22)
                {
                    // Backing out of the grid leaves this screen through the host and returns it
                    // to its first view.
                    host.leave(25);
                    host.back(0);
                }
                else
                {
                    ItemGrid.moveCursor(key, Bag.getCount());
                }

                return;
            }

            // With zero pets showResult does nothing, so the state stays 1.
            showResult();
        }
        else if (state == 2)
        {
            onMainMenuKey(key);
        }
        else if (state == 3)
        {
            if (WindowUi.handleKey(key))
            {
                state = 2;
            }
        }
        else if (state == 4)
        {
            if (key == 5 || key == 21)
            {
                Fonts.frameCount = 0;
                Bag.setResultPending(false);
                // Release confirmed: the selected pet's index is sent and the reply is awaited in
                // state 5.
                NetSender.sendRelease(PlayerData.getInstance().playerId, ItemGrid.getSelected());
                state = 5;
            }
            else if (key == 22)
            {
                state = 2;
            }
        }
        else if (state == 6)
        {
            if (WindowUi.handleKey(key))
            {
                state = 1;
            }
        }
        else if (state == 8)
        {
            onMenuKey(key);
        }
        else if (state == 9)
        {
            if (WindowUi.handleKey(key))
            {
                state = 8;
            }
        }
        else if (state == 10)
        {
            onConfirm(key);
        }
        else if (state == 14)
        {
            onMedicineSelect(key);
        }
        else if (state == 17)
        {
            onFeedTargetSelect(key);
        }
        else if (state == 16)
        {
            onFeedSelect(key);
        }
    }

    /**
     * Answers the syrup prompt. Select (5/21) marks a combined feed and opens the food list. Back
     * (22) sends the medicine alone at once.
     */
    private void onFeedSelect(int key)
    {
        if (key != 5 && key != 21)
        {
            if (key == 22)
            {
                useAlternate = 0;
                // The list position from the slot grid is mapped back to the real inventory slot
                // through itemIndices.
                selectedIndex = itemIndices[WindowUi.getSelectedSlot()];
                Item2 item = PlayerData.getInstance().items[selectedIndex];
                int playerId = PlayerData.getInstance().playerId;
                Fonts.frameCount = 0;
                Bag.setMedPending(false);
                NetSender.sendMedicine(playerId, ItemGrid.getSelected(), selectedIndex, item);
                state = 15;
            }
        }
        else
        {
            useAlternate = 1;
            selectedIndex = itemIndices[WindowUi.getSelectedSlot()];
            buildFeedList();
        }
    }

    /**
     * Medicine list input: back returns to the submenu. Other keys move the slot cursor and select
     * opens the syrup prompt; both do nothing while the list is empty.
     */
    private void onMedicineSelect(int key)
    {
        if (key != 5 && key != 21)
        {
            if (key == 22)
            {
                state = 8;
                return;
            }

            if (itemCount > 0)
            {
                WindowUi.moveSlotSelection(key, itemCount);
            }
        }
        else if (itemCount > 0)
        {
            WindowUi.showConfirm("Использовать сироп?", "Использовать", "Не использован", (byte) 1);
            state = 16;
        }
    }

    private void onFeedTargetSelect(int key)
    {
        if (key != 5 && key != 21)
        {
            if (key == 22)
            {
                state = 8;
                return;
            }

            if (feedableCount > 0)
            {
                WindowUi.moveSlotSelection(key, feedableCount);
            }
        }
        else if (feedableCount > 0)
        {
            // The medicine item is sent as it is, while the food target is a copy limited to a
            // count of 1, so one unit is requested.
            Item2 item = PlayerData.getInstance().items[selectedIndex];
            targetIndex = feedableIndices[WindowUi.getSelectedSlot()];
            Item2 target = PlayerData.getInstance().items[targetIndex].copy();
            target.count = 1;
            int playerId = PlayerData.getInstance().playerId;
            Fonts.frameCount = 0;
            Bag.setMedPending(false);
            NetSender.sendLearn(playerId, ItemGrid.getSelected(), selectedIndex, item, targetIndex, target);
            state = 15;
        }
    }

    /**
     * Yes/no answer for the submenu: menuIndex 1 sends the upgrade request (state 13), 2 opens the
     * medicine list, and back returns to state 8.
     */
    private void onConfirm(int key)
    {
        if (key != 5 && key != 21)
        {
            if (key == 22)
            {
                state = 8;
            }
        }
        else
        {
            if (menuIndex == 1)
            {
                Fonts.frameCount = 0;
                Bag.setFeedPending(false);
                int playerId = PlayerData.getInstance().playerId;
                NetSender.sendFormulaStart(playerId, ItemGrid.getSelected());
                state = 13;
            }
            else
            {
                if (menuIndex == 2)
                {
                    buildMedicineList();
                    return;
                }
            }
        }
    }

    private void onMenuKey(int key)
    {
        if (key != 5 && key != 21)
        {
            if (key == 22)
            {
                state = 2;
            }
            else if (key == 3)
            {
                if (menuIndex > 0)
                {
                    --menuIndex;
                }
            }
            else if (key == 1)
            {
                // Pets of kind 2 or 3 offer only rename and upgrade, so the cursor stops at index
                // 1; other kinds allow index 2.
                int max = 3;
                byte kind;

                if ((kind = Bag.getKinds()[ItemGrid.getSelected()]) == 2 || kind == 3)
                {
                    max = 2;
                }

                if (menuIndex + 1 < max)
                {
                    ++menuIndex;
                }
            }
        }
        else
        {
            byte index = ItemGrid.getSelected();
            byte kind = Bag.getKinds()[index];

            if (menuIndex == 0)
            {
                Object unused = null;
                String name;

                // Kinds 0 and 1 are read from the egg array and the other kinds from the hatched
                // array, both indexed by the grid selection.
                if (kind != 0 && kind != 1)
                {
                    name = Bag.getHatchedPets()[index].name;
                }
                else
                {
                    name = Bag.getEggs()[index].name;
                }

                // State 11 has no key or paint branch here; the name form takes over and reports
                // back through onNameEntered.
                state = 11;
                ClanInputForm.setDefaultText(name);
                ClanInputForm.setMode(3);
                ClanInputForm.getInstance().open();
            }
            else if (menuIndex == 1)
            {
                if (kind == 0)
                {
                    // Kind 0 cannot be upgraded, so a message is shown instead of the confirm.
                    WindowUi.setupTextList("Не идетифицированого питомца, невозможно улучшить.");
                    state = 9;
                }
                else
                {
                    WindowUi.showYesNo("Вы хотите улучшить питомца?", (byte) 1);
                    state = 10;
                }
            }
            else if (menuIndex == 2)
            {
                WindowUi.showYesNo("Вы хотите накормить питомца?", (byte) 1);
                state = 10;
            }
        }
    }

    private void onMainMenuKey(int key)
    {
        if (key != 5 && key != 21)
        {
            if (key == 22)
            {
                state = 1;
            }
            else if (key == 6)
            {
                byte kind;

                // Key 6 on a kind-0 pet tries to identify it, which needs at least one item with
                // id 4627; other kinds open the submenu at its first entry.
                if ((kind = Bag.getKinds()[ItemGrid.getSelected()]) == 0)
                {
                    if (PlayerData.getInstance().countItem((short) 4627) > 0)
                    {
                        Fonts.frameCount = 0;
                        Bag.setDonePending(false);
                        NetSender.sendIdentify(PlayerData.getInstance().playerId, ItemGrid.getSelected());
                        state = 7;
                    }
                    else
                    {
                        // Without the item the unknown-recipe message is shown over the detail
                        // view.
                        WindowUi.setupTextList(unknownRecipeMsg);
                        menuIndex = 0;
                        state = 3;
                    }
                }
                else
                {
                    WindowUi.setWrapScroll(0);
                    menuIndex = 0;
                    state = 8;
                }
            }
            else if (key == 8)
            {
                StringBuffer buffer;
                (buffer = new StringBuffer()).append("Вы хотите отказаться от питомца?");
                WindowUi.showYesNo(buffer.toString(), (byte) 1);
                state = 4;
            }
            else if (key == 3)
            {
                WindowUi.scrollWrappedUp();
            }
            else if (key == 1)
            {
                WindowUi.scrollWrappedDown();
            }
        }
    }

    /**
     * Builds the detail text for the selected pet, from the egg or hatched array by kind, and
     * moves to state 2; with no pets it changes nothing.
     */
    private void showResult()
    {
        if (Bag.getCount() > 0)
        {
            Object unused = null;
            byte kind;
            StringBuffer buffer;

            if ((kind = Bag.getKinds()[ItemGrid.getSelected()]) != 0 && kind != 1)
            {
                buffer = ItemGrid.describeHatchedPet(Bag.getHatchedPets()[ItemGrid.getSelected()]);
            }
            else
            {
                buffer = ItemGrid.describeEgg(Bag.getEggs()[ItemGrid.getSelected()], kind);
            }

            // The text height is 153 minus one font line, which leaves room for the footer label
            // drawn by paintMenu.
            WindowUi.showWrappedText(buffer.toString(), 132, 153 - WindowUi.getFontHeight());
            state = 2;
        }
    }

    /**
     * Picks the layer by state: 0 draws a wait screen, 1/6 the grid, 2–5 and 7 the detail view,
     * 8–10/12/13/15 the submenu, 14/16 the medicine list and 17 the food list; state 11 draws
     * nothing here.
     */
    public final void paint(Graphics graphics)
    {
        if (state == 0)
        {
            host.mainMenu.paint(graphics, true);
            WindowUi.drawWaitScreen(graphics);
        }
        else if (state != 1 && state != 6)
        {
            if (state != 2 && state != 4 && state != 5 && state != 3 && state != 7)
            {
                if (state == 8 || state == 9 || state == 12 || state == 13 || state == 15 || state == 10)
                {
                    paintStatus(graphics);
                }
                else if (state == 14 || state == 16)
                {
                    paintMedicineList(graphics);
                }
                else if (state == 17)
                {
                    paintFeedList(graphics);
                }
            }
            else
            {
                paintMenu(graphics);
            }
        }
        else
        {
            WindowUi.drawLeftFrame(graphics);
            host.mainMenu.paint(graphics, true);
            ItemGrid.paintItems(graphics, Bag.getCount(), Bag.getKinds(), Bag.getEggs(), Bag.getHatchedPets());
            WindowUi.drawFooterButtons(graphics);

            if (state == 6)
            {
                WindowUi.drawTextList(graphics);
            }
        }
    }

    private void paintFeedList(Graphics graphics)
    {
        WindowUi.drawLeftFrame(graphics);
        host.mainMenu.paint(graphics, true);
        // Both list grids start at x 33 with a cell value of 40 and draw the copied items, not the
        // inventory entries.
        WindowUi.drawItemGrid(graphics, 33, WindowUi.panelTop, feedableCount, 40, feedableItems, true, (byte) 0, true);
    }

    private void paintMedicineList(Graphics graphics)
    {
        WindowUi.drawLeftFrame(graphics);
        host.mainMenu.paint(graphics, true);
        WindowUi.drawItemGrid(graphics, 33, WindowUi.panelTop, itemCount, 40, items, true, (byte) 0, true);

        if (state == 16)
        {
            WindowUi.drawConfirm(graphics);
        }
    }

    private void paintStatus(Graphics graphics)
    {
        paintMenu(graphics);
        // The arrows sit 20 pixels left of the wrap area's right padding inside x 165; a padding
        // of 5 gives x = 140.
        int x = 165 - WindowUi.getWrapPadding() - 20;
        int y = WindowUi.panelTop + WindowUi.getWrapTop() + 2;
        int lineHeight = WindowUi.getWrapLineHeight();
        graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        // Rows 1 and 2 always get an arrow; row 3, the feed entry, gets one only for kinds 0 and
        // 1.
        graphics.drawImage(UiImageCache.getAddPoint(), x, y + lineHeight * 1, 20);
        graphics.drawImage(UiImageCache.getAddPoint(), x, y + lineHeight * 2, 20);
        byte kind;

        if ((kind = Bag.getKinds()[ItemGrid.getSelected()]) == 0 || kind == 1)
        {
            graphics.drawImage(UiImageCache.getAddPoint(), x, y + lineHeight * 3, 20);
        }

        if (state == 8)
        {
            int row = 0;

            if (menuIndex == 0)
            {
                row = 1;
            }
            else if (menuIndex == 1)
            {
                row = 2;
            }
            else if (menuIndex == 2)
            {
                row = 3;
            }

            // The pointer is drawn 12 pixels left of the arrows on the row for menuIndex; index 2
            // maps to row 3.
            graphics.drawImage(UiImageCache.getMainPoint(), x - 12, y + lineHeight * row, 20);
        }
        else if (state == 9)
        {
            WindowUi.drawTextList(graphics);
        }
        else if (state == 12 || state == 13 || state == 15)
        {
            WindowUi.drawWaitScreen(graphics);
        }
        else if (state == 10)
        {
            WindowUi.drawConfirm(graphics);
        }
    }

    private void paintMenu(Graphics graphics)
    {
        WindowUi.drawLeftFrame(graphics);
        host.mainMenu.paint(graphics, true);
        WindowUi.drawWrapped(graphics, 33, WindowUi.panelTop, 132, 153);
        // The footer sits 15 pixels plus one font line above the panel's 153-pixel bottom;
        // panelTop 20 with a font height of 12 gives y = 146.
        int y = WindowUi.panelTop + 153 - 15 - WindowUi.getFontHeight();
        Object unused = null;
        String label;

        // Kind 0 shows the identify hint and other kinds the pet-menu hint, matching what key 6
        // does in onMainMenuKey.
        if (Bag.getKinds()[ItemGrid.getSelected()] == 0)
        {
            label = "1 Идентификация 3 отмена";
        }
        else
        {
            label = "1 Меню пэта 3 отмена";
        }

        WindowUi.drawText(graphics, label, 99, y);

        if (state == 4)
        {
            WindowUi.drawConfirm(graphics);
        }
        else if (state == 5)
        {
            WindowUi.drawWaitScreen(graphics);
        }
        else if (state == 3)
        {
            WindowUi.drawTextList(graphics);
        }
    }

    /**
     * Callback from the name form: a confirmed name is sent and awaited in state 12; a cancel
     * returns to the submenu.
     */
    public final void onNameEntered(String name, boolean confirmed)
    {
        if (confirmed)
        {
            Fonts.frameCount = 0;
            Bag.setOutcomePending(false);
            int playerId = PlayerData.getInstance().playerId;
            NetSender.sendName(playerId, ItemGrid.getSelected(), name);
            state = 12;
        }
        else
        {
            state = 8;
        }
    }

    private static boolean isMedicine(Item2 item)
    {
        return item.isMedicine();
    }

    private static boolean isFoodItem(Item2 item)
    {
        return item.id == itemIdFirst || item.id == itemIdSecond
               || item.id == itemIdThird || item.id == itemIdFourth;
    }

    /**
     * Makes two passes over the inventory: the first counts matches to size the arrays, and the
     * second fills them. Medicine in slots 1 and 3 of five gives itemCount 2 and itemIndices {1,
     * 3}. Ends with the cursor on the first slot.
     */
    private void buildMedicineList()
    {
        WindowUi.setupSlotGrid();
        PlayerData data = PlayerData.getInstance();
        itemCount = 0;

        for (byte i = 0; i < data.itemCount; ++i)
        {
            if (isMedicine(data.items[i]))
            {
                ++itemCount;
            }
        }

        items = new Item2[itemCount];
        itemIndices = new byte[itemCount];
        itemCount = 0;

        for (byte i = 0; i < data.itemCount; ++i)
        {
            Item2 item;

            if (isMedicine(item = data.items[i]))
            {
                items[itemCount] = item.copy();
                itemIndices[itemCount] = i;
                ++itemCount;
            }
        }

        WindowUi.setSelectedSlot((byte) 0);
        WindowUi.setSlotOffset(0);
        state = 14;
    }

    /**
     * Builds the food list the same way in two passes, using isFoodItem, then enters state 17 with
     * the cursor reset.
     */
    private void buildFeedList()
    {
        WindowUi.setupSlotGrid();
        PlayerData data = PlayerData.getInstance();
        feedableCount = 0;

        for (byte i = 0; i < data.itemCount; ++i)
        {
            if (isFoodItem(data.items[i]))
            {
                ++feedableCount;
            }
        }

        feedableItems = new Item2[feedableCount];
        feedableIndices = new byte[feedableCount];
        feedableCount = 0;

        for (byte i = 0; i < data.itemCount; ++i)
        {
            Item2 item;

            if (isFoodItem(item = data.items[i]))
            {
                feedableItems[feedableCount] = item.copy();
                feedableIndices[feedableCount] = i;
                ++feedableCount;
            }
        }

        WindowUi.setSelectedSlot((byte) 0);
        WindowUi.setSlotOffset(0);
        state = 17;
    }
}
