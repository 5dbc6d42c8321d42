/*
 * Drives a market screen for MainMenu2 as a state machine with three modes (1 buy, 2 sell own
 * items, 3 withdraw from storage) chosen on a three-tab main menu. handleKey moves between states
 * and sends NetSender requests. update polls ShopData in the two wait states (8 for a list, 6 for
 * a transaction result) and then moves on to the item grid or a result message. paint draws
 * whatever the current state shows. ShopData's item list and WindowUi's selected slot are shared
 * by all of these, and open must run before paint because it loads the icons that releaseImages
 * later drops.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TradeScreen
{
    /**
     * Gets setState(0) when key 22 leaves the main menu.
     */
    private MainMenu2 owner;
    /**
     * States: 0 main menu, 4 item details, 5 price entry, 6 waiting for a transaction result, 7
     * message, 8 waiting for a list, 9 quantity entry, 10 category browse, 11 item grid, 12 notice
     * shown before the sell list.
     */
    private int state;
    /**
     * Set to cursor + 1. It chooses the message table in update, the action for key 6 in item
     * details and where back keys return to.
     */
    private int mode;
    /**
     * Sent with every sell request, and no code in this class changes it.
     */
    private short durationMinutes = 30;
    /**
     * Three main-menu images, indexed by cursor.
     */
    private Image topIcons[];
    /**
     * Seven category images, indexed by scroll, which is also the category sent with the market
     * page request.
     */
    private Image itemIcons[];
    private int cursor;
    private int scroll;
    private int scrollOffset;
    /**
     * Packed into two parts: price / 10000 is the high part (drawn beside the gold icon) and price
     * % 10000 the low part (beside the silver icon). For example 1230045 is high 123 and low 45.
     * The whole value is capped at 99999999.
     */
    private int price;
    /**
     * 0 while digits go to the low part, 1 while they go to the high part.
     */
    private byte digitPhase;
    /**
     * True while the fee dialog is drawn over the price box; the next confirm key then sends the
     * sell request.
     */
    private boolean confirming;
    /**
     * Quantity chosen for a stackable item; it replaces the item count in the sell request.
     */
    public static byte selectedCount;
    /**
     * Set to the selected slot just before a sell request is sent.
     */
    public static byte lastIndex;
    /**
     * The three tables are indexed by the result code from ShopData.getResult, and update picks
     * the table by mode. A code outside the table's range shows a generic text instead.
     */
    private static final String backpackMessages[] = {"\u041f\u043e\u043a\u0443\u043f\u043a\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u0430, \u043a\u0443\u043f\u043b\u0435\u043d\u0430\u044f \u0432\u0435\u0449\u044c \u0443 \u0432\u0430\u0441 \u0432 \u0440\u044e\u043a\u0437\u0430\u043a\u0435", "\u0412\u0435\u0449\u044c \u043a\u0443\u043f\u043b\u0435\u043d\u0430 \u0434\u0440\u0443\u0433\u0438\u043c \u0438\u0433\u0440\u043e\u043a\u043e\u043c", "\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0434\u0435\u043d\u0435\u0433", "\u0420\u044e\u043a\u0437\u0430\u043a \u043f\u043e\u043b\u043e\u043d!"};
    private static final String sellMessages[] = {"\u0412\u0435\u0449\u044c \u0432\u044b\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u0430 \u043d\u0430 \u043f\u0440\u043e\u0434\u0430\u0436\u0443", "\u0422\u043e\u0440\u0433 \u043f\u0435\u0440\u0435\u043f\u043e\u043b\u043d\u0435\u043d", "\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e", "\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0434\u0435\u043d\u0435\u0433", "\u0412\u0435\u0449\u0438"};
    private static final String warehouseMessages[] = {"\u0412\u0435\u0449\u0438 \u0442\u0435\u043f\u0435\u0440\u044c \u043d\u0430 \u0441\u043a\u043b\u0430\u0434\u0435", "\u0412\u0435\u0449\u044c \u043a\u0443\u043f\u043b\u0435\u043d\u0430", "\u0421\u043a\u043b\u0430\u0434 \u043f\u043e\u043b\u043e\u043d"};

    
    public TradeScreen(final MainMenu2 owner) {
        this.confirming = false;
        this.owner = owner;
    }
    
    /**
     * Resets to the main menu. The arrays are kept between opens, but every entry is reloaded
     * because releaseImages nulls them. ShopData.updated is cleared on each open.
     */
    public final void open() {
        this.state = 0;
        this.cursor = 0;
        if (this.topIcons == null) {
            this.topIcons = new Image[3];
        }
        this.topIcons[0] = Fonts.loadImage("sysmenu/92");
        this.topIcons[1] = Fonts.loadImage("sysmenu/93");
        this.topIcons[2] = Fonts.loadImage("sysmenu/94");
        if (this.itemIcons == null) {
            this.itemIcons = new Image[7];
        }
        this.itemIcons[0] = Fonts.loadImage("sysmenu/11");
        this.itemIcons[1] = Fonts.loadImage("sysmenu/12");
        this.itemIcons[2] = Fonts.loadImage("sysmenu/13");
        this.itemIcons[3] = Fonts.loadImage("sysmenu/14");
        this.itemIcons[4] = Fonts.loadImage("sysmenu/15");
        this.itemIcons[5] = Fonts.loadImage("sysmenu/16");
        this.itemIcons[6] = Fonts.loadImage("sysmenu/17");
        ShopData.updated = false;
        prepareScreen();
        WindowUi.setupSlotGrid();
    }
    
    /**
     * Nulls the entries but keeps the arrays for the next open. It runs only when key 22 leaves
     * the main menu.
     */
    private void releaseImages() {
        this.topIcons[0] = null;
        this.topIcons[1] = null;
        this.topIcons[2] = null;
        this.itemIcons[0] = null;
        this.itemIcons[1] = null;
        this.itemIcons[2] = null;
        this.itemIcons[3] = null;
        this.itemIcons[4] = null;
        this.itemIcons[5] = null;
        this.itemIcons[6] = null;
        UiImageCache.releaseQianKuang();
    }
    
    private static void prepareScreen()
    {
        UiImageCache.loadQianKuang();
    }
    
    /**
     * Only states 6 and 8 do work here; each stays put until ShopData reports a reply ready.
     */
    public final void update() {
        switch (this.state) {
            case 6: {
                if (ShopData.isReady()) {
                    final byte result = ShopData.getResult();
                    final StringBuffer sb = new StringBuffer();
                    String[] array = null;
                    switch (this.mode) {
                        case 1: {
                            array = TradeScreen.backpackMessages;
                            break;
                        }
                        case 2: {
                            array = TradeScreen.sellMessages;
                            break;
                        }
                        case 3: {
                            array = TradeScreen.warehouseMessages;
                            break;
                        }
                    }
                    if (result < array.length && result >= 0) {
                        sb.append(array[result]);
                    }
                    else {
                        sb.append("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430");
                    }
                    // On success buying adds the selected item to the player's items; selling
                    // resyncs the grid count and selection with the player's item count;
                    // withdrawing needs no local change.
                    if (result == 0) {
                        // Reads the slot that was selected when the request was sent, since no
                        // keys are handled in state 6.
                        final Item2 item = ShopData.getItems()[WindowUi.getSelectedSlot()];
                        switch (this.mode) {
                            case 1: {
                                PlayerData.getInstance().addItem(item);
                                break;
                            }
                            case 2: {
                                // After a sale the grid count and selection follow the player's
                                // item count.
                                ShopData.setItemCount((short)PlayerData.getInstance().itemCount);
                                WindowUi.resetSlotSelection(false, PlayerData.getInstance().itemCount);
                                break;
                            }
                        }
                    }
                    WindowUi.setupTextList(sb.toString());
                    this.state = 7;
                    // Clearing ready makes the next wait state wait for a fresh reply instead of
                    // reusing this one.
                    ShopData.setReady(false);
                    break;
                }
                break;
            }
            case 8: {
                if (ShopData.isReady()) {
                    // The list reply has arrived: selection restarts over the new count, and the
                    // grid (state 11) is shown.
                    WindowUi.resetSlotSelection(true, ShopData.getItemCount());
                    this.state = 11;
                    ShopData.setReady(false);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Builds the detail text for the selected slot. In buy mode the price and owner lines come
     * first, joined by "/m" markers. The text is wrapped to width 132 and height 153 minus one
     * font line; paintItemDetails draws the mode hint in that freed line. Quantity and price entry
     * also call this to go back to details.
     */
    private void showItemDetails() {
        final Item2 item = ShopData.getItems()[WindowUi.getSelectedSlot()];
        final short itemId = item.id;
        final String typeName = ItemNames.getName(itemId);
        final String itemName = WindowUi.getItemName(itemId);
        StringBuffer sb = new StringBuffer();
        if (this.mode == 1) {
            final String seller = ShopData.getOwners()[WindowUi.getSelectedSlot()];
            final int itemPrice = ShopData.getPrices()[WindowUi.getSelectedSlot()];
            sb.append(new StringBuffer("\u0426\u0435\u043d\u0430 \u043d\u0430 \u0442\u043e\u0432\u0430\u0440: ").append(WindowUi.formatMoney(itemPrice)).toString());
            sb.append("/m");
            sb.append(new StringBuffer("\u0412\u043b\u0430\u0434\u0435\u043b\u0435\u0446: ").append(seller).toString());
            sb.append("/m");
            sb.append(WindowUi.buildItemDescription(typeName, itemName, item, false, false).toString());
        }
        else {
            sb = WindowUi.buildItemDescription(typeName, itemName, item, false, false);
        }
        WindowUi.showWrappedText(sb.toString(), 132, 153 - WindowUi.getFontHeight());
        this.state = 4;
    }
    
    /**
     * No case for 6 or 8, so keys are ignored while waiting and only update leaves those states.
     */
    public final void handleKey(final int key) {
        switch (this.state) {
            case 0: {
                this.handleMainMenuKey(key);
                return;
            }
            case 4: {
                this.handleItemKey(key);
                return;
            }
            case 7: {
                this.handleMessageKey(key);
                return;
            }
            case 10: {
                this.handleBrowseKey(key);
                return;
            }
            case 9: {
                this.handleQuantityKey(key);
                return;
            }
            case 11: {
                this.handleResultKey(key);
                return;
            }
            case 5: {
                this.handlePriceKey(key);
                return;
            }
            case 12: {
                // Once WindowUi.handleKey returns true, the player's own items become the ShopData
                // list, so grid slots match PlayerData item indices in sell mode.
                if (WindowUi.handleKey(key)) {
                    ShopData.loadItems(PlayerData.getInstance().items);
                    ShopData.setItemCount((short)PlayerData.getInstance().itemCount);
                    WindowUi.resetSlotSelection(true, PlayerData.getInstance().itemCount);
                    this.state = 11;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Key 22 deletes a digit, and returns to details once deleteDigit reports nothing left. Other
     * keys add a digit when GameCanvas.pressedKey is a character code from 48 to 57 ('0' to '9').
     * On confirm, a count above the slot's count shows an error message, zero does nothing, and a
     * positive count moves on to price entry.
     */
    private void handleQuantityKey(final int key) {
        if (key != 21 && key != 5) {
            if (key == 22) {
                if (!WindowUi.deleteDigit()) {
                    this.showItemDetails();
                }
                return;
            }
            if (key != -1) {
                final int keyCode;
                final boolean atLeastZero = (keyCode = GameCanvas.pressedKey) >= 48;
                final boolean atMostNine = keyCode <= 57;
                if (atLeastZero & atMostNine) {
                    WindowUi.appendDigit(keyCode - 48);
                }
            }
            return;
        }
        else {
            final Item2[] items = ShopData.getItems();
            final byte count = (byte)WindowUi.getInputValue();
            if (count > items[WindowUi.getSelectedSlot()].count) {
                WindowUi.setupTextList("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e\u0435 \u0447\u0438\u0441\u043b\u043e, \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430 \u0432\u0435\u0440\u043d\u0438\u0442\u0435\u0441\u044c ");
                this.state = 7;
                return;
            }
            if (count > 0) {
                TradeScreen.selectedCount = count;
                this.state = 5;
                return;
            }
            return;
        }
    }
    
    /**
     * Confirm opens details only when the list has items. Key 22 returns to category browse in buy
     * mode and to the main menu otherwise. Any other key moves the selection within the item
     * count.
     */
    private void handleResultKey(final int key) {
        if (key == 5 || key == 21) {
            if (ShopData.getItemCount() > 0) {
                this.showItemDetails();
                return;
            }
        }
        else {
            if (key == 22) {
                switch (this.mode) {
                    case 1: {
                        this.state = 10;
                        return;
                    }
                    case 3: {
                        this.state = 0;
                        return;
                    }
                    case 2: {
                        this.state = 0;
                        return;
                    }
                }
                return;
            }
            WindowUi.moveSlotSelection(key, ShopData.getItemCount());
        }
    }
    
    /**
     * scroll is the selected category, 0 to 6 for the seven item icons, and scrollOffset is the
     * first visible row. The offset follows the selection so it stays among WindowUi.imageRowsVisible
     * rows. With 4 visible rows and offset 0, moving down to 4 makes the offset 1.
     */
    private void handleBrowseKey(final int key) {
        if (key != 5 && key != 21) {
            if (key == 22) {
                this.state = 0;
                return;
            }
            if (key == 3) {
                if (this.scroll > 0) {
                    --this.scroll;
                }
                if (this.scrollOffset > this.scroll) {
                    --this.scrollOffset;
                    return;
                }
            }
            else if (key == 1) {
                if (this.scroll < 6) {
                    ++this.scroll;
                }
                if (this.scrollOffset + WindowUi.imageRowsVisible <= this.scroll) {
                    ++this.scrollOffset;
                    return;
                }
            }
            return;
        }
        // Sends the chosen category and waits in state 8. Every request in this class resets
        // Fonts.frameCount before entering a wait state.
        NetSender.requestMarketPage(PlayerData.getInstance().playerId, (byte)this.scroll);
        this.state = 8;
        Fonts.frameCount = 0;
    }
    
    /**
     * The cursor wraps within 0 to 2, so key 3 on tab 0 goes to tab 2.
     */
    private void handleMainMenuKey(final int key) {
        if (key == 5 || key == 21) {
            this.mode = this.cursor + 1;
            switch (this.cursor) {
                case 0: {
                    this.state = 10;
                    this.scroll = 0;
                    this.scrollOffset = 0;
                    // Clearing ready here means the state 8 that follows waits for the page reply
                    // rather than an older one.
                    ShopData.setReady(false);
                    return;
                }
                case 1: {
                    WindowUi.setupTextList("\u0422\u043e\u0432\u0430\u0440\u044b \u0431\u0443\u0434\u0443\u0442 \u0432\u043e\u0437\u0432\u0440\u0430\u0449\u0435\u043d\u044b \u0432\u0430\u043c \u043d\u0430 \u0441\u043a\u043b\u0430\u0434");
                    // State 12 shows a notice first; closing it loads the player's items as the
                    // sell list.
                    this.state = 12;
                    return;
                }
                case 2: {
                    NetSender.requestStorage(PlayerData.getInstance().playerId);
                    this.state = 8;
                    Fonts.frameCount = 0;
                }
            }
        }
        else {
            if (key == 22) {
                // Images are dropped before control goes back to the owner.
                this.releaseImages();
                this.owner.setState(0);
                return;
            }
            if (key == 3) {
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 2;
                }
                return;
            }
            if (key == 1) {
                ++this.cursor;
                if (this.cursor > 2) {
                    this.cursor = 0;
                }
            }
        }
    }
    
    /**
     * Confirm keys and key 22 return to the grid, key 6 runs the mode's action, and keys 3 and 1
     * scroll the text. In sell mode an item that can't be traded shows a message. A stackable item
     * goes to quantity entry with the input cleared. Any other tradable item goes straight to
     * price entry with the price at 0.
     */
    private void handleItemKey(final int key) {
        if (key == 5 || key == 21 || key == 22) {
            this.state = 11;
            return;
        }
        if (key == 6) {
            switch (this.mode) {
                case 1: {
                    // Sends the listing id and item of the selected slot, then waits in state 6
                    // for the result.
                    NetSender.buyItem(PlayerData.getInstance().playerId, ShopData.getListingIds()[WindowUi.getSelectedSlot()], ShopData.getItems()[WindowUi.getSelectedSlot()]);
                    this.state = 6;
                    Fonts.frameCount = 0;
                    return;
                }
                case 2: {
                    if (ShopData.getItems()[WindowUi.getSelectedSlot()].isTradable()) {
                        if (ShopData.getItems()[WindowUi.getSelectedSlot()].isStackable()) {
                            TradeScreen.selectedCount = 0;
                            WindowUi.setInputValue(0);
                            this.state = 9;
                            return;
                        }
                        this.state = 5;
                        this.price = 0;
                        return;
                    }
                    else {
                        this.state = 7;
                        WindowUi.setupTextList("\u041d\u0435\u043b\u044c\u0437\u044f \u043f\u0435\u0440\u0435\u0434\u0430\u0442\u044c \u044d\u0442\u0443 \u0432\u0435\u0449\u044c");
                        return;
                    }
                }
                case 3: {
                    NetSender.withdrawItem(PlayerData.getInstance().playerId, ShopData.getListingIds()[WindowUi.getSelectedSlot()], ShopData.getItems()[WindowUi.getSelectedSlot()]);
                    this.state = 6;
                    Fonts.frameCount = 0;
                    break;
                }
            }
            return;
        }
        if (key == 3) {
            WindowUi.scrollWrappedUp();
            return;
        }
        if (key == 1) {
            WindowUi.scrollWrappedDown();
        }
    }
    
    /**
     * Digits go to the part chosen by digitPhase, and keys 0 and 2 switch parts. In phase 0, low
     * becomes low * 10 + digit capped at 9999: from 1234, digit 5 gives 12345, capped to 9999.
     * Once low is exactly 9999, the next digit switches to phase 1 and is dropped. In phase 1,
     * high becomes high * 10 + digit unless high is 9999. The first confirm opens the fee dialog,
     * and the second sends the sale.
     */
    private void handlePriceKey(final int key) {
        if (key != 21 && key != 5) {
            if (key == 22) {
                if (!this.confirming) {
                    // Phase 0 divides the whole value by 10: 12 becomes 1, and a value of 1 to 9
                    // is reset to 0 and returns to details.
                    if (this.digitPhase == 0) {
                        if (this.price / 10 <= 0) {
                            this.price = 0;
                            this.showItemDetails();
                            return;
                        }
                        this.price /= 10;
                    }
                    else {
                        // Phase 1 drops the last high digit: 1230045 becomes 120045. A
                        // single-digit high part is cleared and editing goes back to the low part:
                        // 50045 becomes 45.
                        if (this.price / 100000 <= 0) {
                            this.price %= 10000;
                            this.digitPhase = 0;
                            return;
                        }
                        this.price = this.price / 100000 * 10000 + this.price % 10000;
                    }
                    return;
                }
                // Key 22 during the fee dialog only closes the dialog.
                this.confirming = false;
                return;
            }
            else {
                if (key != -1) {
                    final int keyCode;
                    final boolean atLeastZero = (keyCode = GameCanvas.pressedKey) >= 48;
                    final boolean atMostNine = keyCode <= 57;
                    if (atLeastZero & atMostNine) {
                        final int digit = keyCode - 48;
                        if (this.digitPhase == 0) {
                            final int low = this.price % 10000;
                            final int high = this.price / 10000;
                            if (low == 9999) {
                                this.digitPhase = 1;
                            }
                            else {
                                int newLow;
                                if ((newLow = low * 10 + digit) > 9999) {
                                    newLow = 9999;
                                }
                                this.price = high * 10000 + newLow;
                            }
                        }
                        else {
                            final int high = this.price / 10000;
                            final int low = this.price % 10000;
                            if (high != 9999) {
                                this.price = (high * 10 + digit) * 10000 + low;
                            }
                        }
                    }
                    else if (key == 0 || key == 2) {
                        this.digitPhase = (byte)(1 - this.digitPhase);
                    }
                    if (this.price > 99999999) {
                        this.price = 99999999;
                    }
                }
                return;
            }
        }
        if (!this.confirming) {
            this.confirming = true;
            return;
        }
        // Reads PlayerData at the grid slot, which lines up because the sell list was loaded from
        // the player's items. A copy is sent, so the count change doesn't touch the player's own
        // item.
        final Item2 listing = PlayerData.getInstance().items[WindowUi.getSelectedSlot()].copy();
        if (listing.isStackable()) {
            listing.count = TradeScreen.selectedCount;
        }
        TradeScreen.lastIndex = WindowUi.getSelectedSlot();
        NetSender.sellItem(PlayerData.getInstance().playerId, WindowUi.getSelectedSlot(), listing, this.price, this.durationMinutes);
        this.state = 6;
        Fonts.frameCount = 0;
        // Cleared so the next price entry opens without the dialog.
        this.confirming = false;
    }
    
    /**
     * Confirm keys and key 22 close the message. Buy mode returns to category browse from the top,
     * storage mode to the main menu, and sell mode to the grid. Keys 3 and 1 scroll the message.
     */
    private void handleMessageKey(final int key) {
        if (key != 5 && key != 21 && key != 22) {
            if (key == 3) {
                WindowUi.scrollListUp();
                return;
            }
            if (key == 1) {
                WindowUi.scrollListDown();
            }
            return;
        }
        else {
            switch (this.mode) {
                case 1: {
                    this.state = 10;
                    this.scroll = 0;
                    this.scrollOffset = 0;
                    return;
                }
                case 3: {
                    this.state = 0;
                    this.scroll = 0;
                    return;
                }
                case 2: {
                    this.state = 11;
                    return;
                }
            }
        }
    }
    
    /**
     * Both wait states draw the same wait screen. States 4, 5 and 9 all start from the item
     * details and add the price box or quantity dialog on top.
     */
    public final void paint(final Graphics graphics) {
        if (this.state == 8) {
            WindowUi.drawWaitScreen(graphics);
            return;
        }
        if (this.state == 6) {
            WindowUi.drawWaitScreen(graphics);
            return;
        }
        if (this.state == 0) {
            paintTabs(graphics);
            WindowUi.drawFooterButtons(graphics);
            return;
        }
        if (this.state == 11) {
            paintItemGrid(graphics);
            return;
        }
        if (this.state == 10) {
            this.paintItemIcons(graphics);
            WindowUi.drawFooterButtons(graphics);
            return;
        }
        if (this.state == 4) {
            paintItemDetails(graphics);
            return;
        }
        if (this.state == 5) {
            paintItemDetails(graphics);
            // The box is eleven widths of ", " plus 5 wide and seven font lines plus 30 tall,
            // centred horizontally by the shift of the leftover width.
            final short boxWidth = (short)(Fonts.font.stringWidth(", ") * 11 + 5);
            final short boxHeight = (short)(Fonts.font.getHeight() * 7 + 30);
            final short boxX = (short)(ScreenSize.width - boxWidth >> 1);
            WindowUi.drawFrame(graphics, boxX, 20, boxWidth, boxHeight);
            graphics.setColor(16777215);
            graphics.drawString("\u041f\u0435\u0440\u0432\u0430\u044f \u0446\u0435\u043d\u0430 ", boxX + 2, 22, 20);
            final short priceY = (short)(22 + Fonts.font.getHeight());
            // Each part of the packed price goes in its own field: high beside the gold icon, low
            // beside the silver icon.
            WindowUi.drawToggleButton(graphics, boxX + 2, priceY, this.price / 10000, false);
            WindowUi.drawGoldIcon(graphics, boxX + 37, priceY);
            WindowUi.drawToggleButton(graphics, boxX + 53, priceY, this.price % 10000, false);
            WindowUi.drawSilverIcon(graphics, boxX + 88, priceY);
            // marks the part of the price being edited
            if (this.digitPhase == 1) {
                Fonts.drawColoredString(graphics, "", boxX + 22, priceY + 3, 65280);
            }
            else {
                Fonts.drawColoredString(graphics, "", boxX + 73, priceY + 3, 65280);
            }
            final short hintsY = (short)(priceY + 26);
            graphics.setColor(16777215);
            graphics.drawString("\u041f\u043e\u0434\u0441\u043a\u0430\u0437\u043a\u0438 ", boxX + 2, hintsY, 20);
            final short firstLineY = (short)(hintsY + Fonts.font.getHeight());
            graphics.drawString("\u0421\u043e\u0440\u0442\u0438\u0440\u0443\u0439\u0442\u0435 \u0432\u0435\u0449\u0438 \u043d\u0430 \u0441\u043a\u043b\u0430\u0434\u0435 ", boxX + 2, firstLineY, 20);
            final short secondLineY = (short)(firstLineY + Fonts.font.getHeight());
            graphics.drawString("\u0422\u043e\u0432\u0430\u0440\u044b \u0431\u0443\u0434\u0443\u0442 \u043f\u0440\u043e\u0434\u043e\u0432\u0430\u0442\u044c\u0441\u044f 30 \u043c\u0438\u043d\u0443\u0442 ", boxX + 2, secondLineY, 20);
            final short thirdLineY = (short)(secondLineY + Fonts.font.getHeight());
            graphics.drawString("\u041d\u0435\u043b\u044c\u0437\u044f \u043a\u0443\u043f\u0438\u0442\u044c, \u0432\u0435\u0440\u043d\u0438\u0442\u0435\u0441\u044c \u043d\u0430 \u0441\u043a\u043b\u0430\u0434", boxX + 2, thirdLineY, 20);
            final short fourthLineY = (short)(thirdLineY + Fonts.font.getHeight());
            graphics.drawString("\u041d\u0435 \u0431\u0443\u0434\u0443\u0442 \u043f\u0440\u043e\u0434\u043e\u0432\u0430\u0442\u044c\u0441\u044f", boxX + 2, fourthLineY, 20);
            final short buttonsY = (short)(fourthLineY + Fonts.font.getHeight());
            graphics.drawString("\u041e\u041a", boxX + 2, buttonsY, 20);
            // The label follows handlePriceKey: with more than one digit, key 22 deletes a digit;
            // otherwise it goes back to details.
            if (this.price / 10 > 0) {
                graphics.drawString("\u0412\u043e\u0437\u0432\u0440\u0430\u0442\u0438\u0442\u044c\u0441\u044f", boxX + boxWidth - Fonts.font.stringWidth("\u0412\u043e\u0437\u0432\u0440\u0430\u0442\u0438\u0442\u044c\u0441\u044f"), buttonsY, 20);
            }
            else {
                graphics.drawString("\u041d\u0430\u0437\u0430\u0434 ", boxX + boxWidth - Fonts.font.stringWidth("\u041d\u0430\u0437\u0430\u0434 "), buttonsY, 20);
            }
            if (this.confirming) {
                // A 120 by 60 dialog, centred horizontally at y 80.
                final short dialogX = (short)(ScreenSize.width - 120 >> 1);
                final short dialogY = 80;
                WindowUi.drawFrame(graphics, dialogX, dialogY, 120, 60);
                graphics.setColor(16777215);
                graphics.drawString("\u0421\u0434\u0435\u043b\u043a\u0430", ScreenSize.width - Fonts.font.stringWidth("\u0421\u0434\u0435\u043b\u043a\u0430") >> 1, dialogY + 2, 20);
                // fee is 5% of the price, kept between 500 and 10000
                int fee;
                // For example, a price of 20000 gives 1000, 5000 gives 250 (raised to 500), and
                // 400000 gives 20000 (lowered to 10000).
                if ((fee = this.price / 20) < 500) {
                    fee = 500;
                }
                if (fee > 10000) {
                    fee = 10000;
                }
                graphics.drawString(new StringBuffer("\u041f\u043b\u0430\u0442\u0430 ").append(WindowUi.formatMoney(fee)).toString(), ScreenSize.width - Fonts.font.stringWidth(new StringBuffer("\u041f\u043b\u0430\u0442\u0430 ").append(
                WindowUi.formatMoney(fee)).toString()) >> 1, dialogY + 22, 20);
                graphics.drawString("\u041f\u043e\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u0435\u0442\u0435?", ScreenSize.width - Fonts.font.stringWidth("\u041f\u043e\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u0435\u0442\u0435?") >> 1, dialogY + 42, 20);
            }
            return;
        }
        if (this.state == 9) {
            paintItemDetails(graphics);
            WindowUi.drawNumberInputDialog(graphics, 33);
            return;
        }
        if (this.state == 7 || this.state == 12) {
            paintTabs(graphics);
            WindowUi.drawTextList(graphics);
        }
    }
    
    /**
     * A list not loaded yet (null) is drawn as empty.
     */
    private static void paintItemGrid(final Graphics graphics) {
        WindowUi.drawRightFrame(graphics);
        final int x = WindowUi.rightPanelX;
        final int y = WindowUi.panelTop;
        Item2[] items;
        if ((items = ShopData.getItems()) == null) {
            items = new Item2[0];
        }
        WindowUi.drawItemGrid(graphics, x, y, ShopData.getItemCount(), 80, items, true, (byte)0, true);
        WindowUi.drawFooterButtons(graphics);
    }
    
    private void paintItemIcons(final Graphics graphics) {
        WindowUi.drawImageList2(graphics, this.scrollOffset, this.scroll, this.itemIcons, false);
    }
    
    private void paintTabs(final Graphics graphics) {
        WindowUi.drawImageList2(graphics, 0, this.cursor, this.topIcons, false);
    }
    
    /**
     * Draws the grid, then the right frame over it with the wrapped detail text, coloured by
     * Item2.getColor for the selected item.
     */
    private void paintItemDetails(final Graphics graphics) {
        paintItemGrid(graphics);
        WindowUi.drawRightFrame(graphics);
        WindowUi.drawWrappedText(graphics, WindowUi.rightPanelX, WindowUi.panelTop, 132, Item2.getColor(ShopData.getItems()[WindowUi.getSelectedSlot()]));
        // 66 is half of the 132 text width, so the hint is placed at the panel's centre.
        final int x = WindowUi.rightPanelX + 66;
        // Lands in the line that showItemDetails kept free below the wrapped text (height 153
        // minus one font line), 15 pixels up from the panel bottom.
        final int y = WindowUi.panelTop + 153 - 15 - WindowUi.getFontHeight();
        String s = null;
        switch (this.mode) {
            case 1: {
                s = "1 \u043a\u0443\u043f\u0438\u0442\u044c";
                break;
            }
            case 2: {
                s = "1 \u0432\u044b\u0441\u0442\u0430\u0432\u0438\u0442\u044c \u043d\u0430 \u043f\u0440\u043e\u0434\u0430\u0436\u0443";
                break;
            }
            case 3: {
                s = "1 \u0432\u044b\u0431\u043e\u0440";
                break;
            }
        }
        WindowUi.drawText(graphics, s, x, y);
    }
}
