/*
 * A repair screen inside an NPC window lists the player's repairable items, asks for confirmation
 * with a cost, sends a repair request and shows the server's answer. A byte state drives both
 * handleKey and paint: 0 selecting, 1 confirming, 2 waiting, 3 showing a message.
 * refreshRepairList must run first because it builds indices, which map grid slots to player item
 * indices and are read by every check, cost and payment step. checkRepairResult has to be polled
 * to leave the waiting state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RepairPanel {

    private NpcScreenHost owner;
    private byte state;
    /**
     * Number of repairable items, which is also the valid length of indices.
     */
    private int count;
    private int[] indices;
    /**
     * 0 repairs the selected slot only, 1 repairs every listed item.
     */
    private byte mode;
    private byte selectedIndex;
    /**
     * Computed before confirmation and charged again in payForRepair, so the amount shown is the
     * amount deducted.
     */
    private int cost;

    public RepairPanel(NpcScreenHost owner) {
        this.owner = owner;
        this.state = 0;
    }

    /**
     * Two passes: the first counts repairable items to size the array, the second stores their
     * indices. Example: items 0..3 with only 1 and 3 repairable give indices {1, 3} and count 2.
     */
    public final void refreshRepairList() {
        this.state = 0;
        PlayerData playerData = PlayerData.getInstance();
        this.count = 0;

        int i;
        for (i = 0; i < playerData.itemCount; ++i) {
            if (playerData.items[i].isRepairable()) {
                ++this.count;
            }
        }

        this.indices = new int[this.count];

        this.count = 0;
        for (i = 0; i < playerData.itemCount; ++i) {
            if (playerData.items[i].isRepairable()) {
                this.indices[this.count] = i;
                ++this.count;
            }
        }

        WindowUi.setupSlotGrid();
        WindowUi.resetSlotSelection(true, this.count);
    }

    public final void checkRepairResult() {
        // Acts only while waiting for a reply; result 0 is success, 1 is not enough money, and any
        // other value means the item can't be repaired.
        if (this.state == 2 && CardData.hasResult()) {
            byte result;
            if ((result = CardData.getResult()) == 0) {
                // Local state changes only after the server reports success.
                this.payForRepair();
                this.state = 3;
                WindowUi.setupTextList("Отремонтировано!!!");
            } else if (result == 1) {
                this.state = 3;
                WindowUi.setupTextList("Недостаточно денег!");
            } else {
                this.state = 3;
                WindowUi.setupTextList("Невозможно восстановить");
            }
        }
    }

    /**
     * Restores durability to the template maximum for the chosen item or for every listed item,
     * then subtracts the precomputed cost.
     */
    private void payForRepair() {
        int itemIndex;
        Item2 item;
        ItemTemplate info;
        if (this.mode == 0) {
            itemIndex = this.indices[WindowUi.getSelectedSlot()];
            info = ItemCatalog.get((item = PlayerData.getInstance().items[itemIndex]).id);
            item.setDurability(info.maxDurability);
        } else if (this.mode == 1) {
            for (int i = 0; i < this.count; ++i) {
                itemIndex = this.indices[i];
                info = ItemCatalog.get((item = PlayerData.getInstance().items[itemIndex]).id);
                item.setDurability(info.maxDurability);
            }
        }

        PlayerData.getInstance().activeStats.addMoney(-this.cost);
    }

    /**
     * Despite its name, returns true when at least one targeted item is below its maximum
     * durability; for mode 1 a single damaged item is enough.
     */
    private boolean hasEnoughMoney() {
        if (this.mode == 0) {
            int itemIndex = this.indices[WindowUi.getSelectedSlot()];
            Item2 item;
            ItemTemplate info;
            if ((info = ItemCatalog.get((item = PlayerData.getInstance().items[itemIndex]).id)).maxDurability > item.durability) {
                return true;
            }
        } else if (this.mode == 1) {

            for (int i = 0; i < this.count; ++i) {
                int itemIndex = this.indices[i];

                Item2 item;
                ItemTemplate info;
                if ((info = ItemCatalog.get((item = PlayerData.getInstance().items[itemIndex]).id)).maxDurability > item.durability) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    /**
     * Sums getItemPrice over the same items the mode targets; an unknown mode returns 0.
     */
    private int getRepairCost() {
        int total = 0;
        if (this.mode == 0) {
            int itemIndex = this.indices[WindowUi.getSelectedSlot()];
            total += WindowUi.getItemPrice(PlayerData.getInstance().items[itemIndex]);
        } else if (this.mode == 1) {
            for (int i = 0; i < this.count; ++i) {
                int itemIndex = this.indices[i];
                total += WindowUi.getItemPrice(PlayerData.getInstance().items[itemIndex]);
            }
        }

        return total;
    }

    private void startRepairRequest() {
        // Clears the previous result first so checkRepairResult cannot read a stale reply for this
        // request.
        CardData.setResultReady(false);

        // For mode 1 the item index is sent as 0, since every item is targeted.
        NetSender.sendRepair(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId(), this.mode, (byte) 1, this.selectedIndex);

        WindowUi.setupTextList("Ремонт… …");
        this.state = 2;
    }

    private void confirmRepair() {

        String confirmText = (new StringBuffer("Вы хотите отремонтировать?")).append(WindowUi.formatMoney(this.cost)).toString();

        WindowUi.showConfirm(confirmText, "Ремонт", "Отмена", (byte) 1);

        this.state = 1;
    }

    /**
     * Keys are ignored in state 2 until checkRepairResult moves the panel to state 3.
     */
    public final void handleKey(int key) {
        if (this.state == 0) {
            this.handleSelectKey(key);
        } else if (this.state == 3) {
            this.handleResultKey(key);
        } else if (this.state == 1) {
            this.handleConfirmKey(key);
        }
    }

    private void handleConfirmKey(int key) {
        // Keys 5 and 21 confirm and 22 cancels, which matches the select and result handlers.
        if (key == 5 || key == 21) {
            this.startRepairRequest();
        } else if (key == 22) {
            this.state = 0;
        }
    }

    private void handleResultKey(int key) {
        if (key == 5 || key == 21 || key == 22) {
            this.state = 0;
        }
    }

    private void handleSelectKey(int key) {
        if (key == 5 || key == 21) {
            // With an empty list the confirm key does nothing, but key 6 still reaches its "can't
            // repair" message because hasEnoughMoney finds no item.
            if (this.count > 0) {
                this.mode = 0;
                this.selectedIndex = (byte) this.indices[WindowUi.getSelectedSlot()];
                if (this.hasEnoughMoney()) {

                    this.cost = this.getRepairCost();
                    this.confirmRepair();
                } else {
                    this.state = 3;
                    WindowUi.setupTextList("Ремонт не нужен, вещь цела");
                }
            }
        } else if (key == 22) {
            // Leaving the panel hands control back to the owner window.
            this.owner.leave(14);
            this.owner.back(12);
        } else if (key == 6) {
            this.mode = 1;
            this.selectedIndex = 0;
            if (this.hasEnoughMoney()) {
                this.cost = this.getRepairCost();
                this.confirmRepair();
            } else {
                this.state = 3;
                WindowUi.setupTextList("Невозможно закончить ремонт вещей");
            }
        } else {
            // Other keys move the grid cursor within count slots.
            WindowUi.moveSlotSelection(key, this.count);
        }

    }

    /**
     * Every state draws the item list first, so overlays sit on top; states 2 and 3 share the same
     * text overlay.
     */
    public final void paint(Graphics g) {
        if (this.state == 0) {
            this.paintList(g);
        } else if (this.state == 2) {
            this.paintList(g);
            WindowUi.drawTextList(g);
        } else if (this.state == 3) {
            this.paintList(g);
            WindowUi.drawTextList(g);
        } else if (this.state == 1) {
            this.paintList(g);
            WindowUi.drawConfirm(g);
        }
    }

    private void paintList(Graphics g) {
        this.owner.repairMenu.paintAll(g, true);

        int top = WindowUi.panelTop;
        WindowUi.drawItemGrid(g, 33, top, this.count, 40, this.indices, PlayerData.getInstance().items, false, (byte) 0, true);

        // Places the hint one font height plus 15 above the panel bottom at top + 153; for
        // example, top 20 and font height 16 give y = 142.
        WindowUi.drawText(g, "1 ремонт всего", 99, top + 153 - 15 - WindowUi.getFontHeight());
    }
}
