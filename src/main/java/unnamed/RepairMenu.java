/*
 * Runs an NPC repair screen over the player's inventory: the player repairs either the item under
 * the cursor or every item, confirms the price, and the request goes to the server. state steps
 * through 0 (loading over two update ticks), 1 (browsing), 2 (confirm dialog), 3 (waiting for
 * CardData's result) and 4 (message), and a confirm or back key in state 4 returns to 1. mode and
 * cost are set when the request is prepared and read again by applyRepair when the answer arrives,
 * so durability and money change only on success.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RepairMenu {
    private NpcScreenHost canvas;
    private byte state;
    private byte frames;
    /**
     * 0 repairs the item at Inventory.cursor, 1 every repairable item; set in handleMenu and read
     * by canRepair, totalCost and applyRepair.
     */
    private byte mode;
    private byte slot;
    /**
     * Price shown in the confirm dialog and subtracted locally on success.
     */
    private int cost;

    public RepairMenu(NpcScreenHost canvas) {
        this.canvas = canvas;
        this.state = 1;
    }

    /**
     * Going back to state 0 makes update load the background image and bind Inventory to the
     * player's items before browsing starts.
     */
    public final void reset() {
        this.state = 0;
        Fonts.frameCount = 0;
        this.frames = 0;
    }

    private static void clearCache() {
        UiImageCache.releaseEquipBack();
    }

    public final void update() {
        byte result;
        if (this.state == 0) {
            // One step per tick: frame 2 loads the background, and frame 3 binds Inventory to the
            // player's items, puts the cursor on index 1 and opens the menu.
            this.frames++;
            if (this.frames == 2) {
                UiImageCache.loadEquipBack();
            } else if (this.frames == 3) {
                this.state = 1;
                Inventory.items = PlayerData.getInstance().items;
                Inventory.count = PlayerData.getInstance().items.length;
                Inventory.reset();
                Inventory.cursor = 1;
            }
        } else if (this.state == 3 && CardData.hasResult()) {
            // Any code other than 0 or 1 is reported as not repairable; only 0 changes items and
            // money.
            if ((result = CardData.getResult()) == 0) {
                applyRepair();
                this.state = 4;
                WindowUi.setupTextList("Отремонтировано!!!");
            } else if (result == 1) {
                this.state = 4;
                WindowUi.setupTextList("Недостаточно денег!");
            } else {
                this.state = 4;
                WindowUi.setupTextList("Отремонтировать невозможно!");
            }
        }
    }

    /**
     * Sets each targeted item's durability to its catalog maximum and subtracts the cost worked
     * out before confirming. In mode 0 it reads Inventory.cursor again; handleKey ignores keys in
     * state 3, so the cursor has not moved off the chosen item.
     */
    private void applyRepair() {
        Item2 it;
        ItemTemplate info;
        int i;
        if (this.mode == 0) {
            byte cursor = Inventory.cursor;
            if ((it = Inventory.items[cursor]) != null && it.id != 0 && it.isRepairable()) {
                info = ItemCatalog.get(it.id);
                it.setDurability(info.maxDurability);
            }
        } else if (this.mode == 1) {
            for (i = 0; i < Inventory.count; i++) {
                if ((it = Inventory.items[i]) != null && it.id != 0 && it.isRepairable()) {
                    info = ItemCatalog.get(it.id);
                    it.setDurability(info.maxDurability);
                }
            }
        }
        PlayerData.getInstance().activeStats.addMoney(-this.cost);
    }

    /**
     * True when a repairable item's catalog count exceeds its durability. In mode 1 the first
     * such item is enough.
     */
    private boolean canRepair() {
        Item2 it;
        ItemTemplate info;
        int i;
        if (this.mode == 0) {
            byte cursor = Inventory.cursor;
            if ((it = Inventory.items[cursor]) != null && it.id != 0 && it.isRepairable()) {
                info = ItemCatalog.get(it.id);
                if (info.maxDurability > it.durability) {
                    return true;
                }
            }
        } else if (this.mode == 1) {
            for (i = 0; i < Inventory.count; i++) {
                if ((it = Inventory.items[i]) != null && it.id != 0 && it.isRepairable()) {
                    info = ItemCatalog.get(it.id);
                    if (info.maxDurability > it.durability) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * In mode 1 it adds getItemPrice for every non-empty repairable item, including ones already
     * at full durability, e.g. two such items priced 30 and 50 give 80. Any other mode gives 0.
     */
    private int totalCost() {
        Item2 it;
        int i;
        int t = 0;
        if (this.mode == 0) {
            byte cursor = Inventory.cursor;
            if ((it = Inventory.items[cursor]) != null && it.id != 0 && it.isRepairable()) {
                t = 0 + WindowUi.getItemPrice(it);
            }
        } else if (this.mode == 1) {
            for (i = 0; i < Inventory.count; i++) {
                if ((it = Inventory.items[i]) != null && it.id != 0 && it.isRepairable()) {
                    t += WindowUi.getItemPrice(it);
                }
            }
            return t;
        }
        return t;
    }

    private void startRepair() {
        // Reset before sending. update then waits in state 3 for CardData.hasResult.
        CardData.setResultReady(false);
        int playerId;
        NetSender.sendRepair(
            playerId = PlayerData.getInstance().playerId,
            NpcScreenHost.getNpcId(),
            this.mode,
            (byte) 0,
            this.slot
        );
        WindowUi.setupTextList("Ремонт……");
        this.state = 3;
    }

    /**
     * Adds the formatted cost to the question and shows a two-button dialog; state 2 sends keys to
     * handleConfirm.
     */
    private void askConfirm() {
        String message;
        WindowUi.showConfirm(
            message = new StringBuffer("Отремонтировать?")
                .append(WindowUi.formatMoney(this.cost)).toString(),
            "Ремонт",
            "Нет",
            (byte) 1
        );
        this.state = 2;
    }

    public final void handleKey(int key) {
        if (this.state == 1) {
            handleMenu(key);
        } else if (this.state == 4) {
            handleResult(key);
        } else if (this.state == 2) {
            handleConfirm(key);
        }
    }

    /**
     * Confirm sends the request; back returns to browsing without charging anything.
     */
    private void handleConfirm(int key) {
        switch (key) {
            case 5:
            case 21:
                startRepair();
                break;
            case 22:
                this.state = 1;
                break;
        }
    }

    private void handleResult(int key) {
        switch (key) {
            case 5:
            case 21:
            case 22:
                this.state = 1;
                break;
        }
    }

    /**
     * Confirm on an empty slot or id 0 does nothing. Key 6 switches to repairing everything, and
     * unhandled keys move the cursor. Back releases the background image before leaving the
     * screen.
     */
    private void handleMenu(int key) {
        Item2 it;
        switch (key) {
            case 5:
            case 21:
                byte cursor = Inventory.cursor;
                if ((it = Inventory.items[cursor]) != null && it.id != 0) {
                    if (it.isRepairable()) {
                        this.mode = 0;
                        this.slot = (byte) cursor;
                        if (canRepair()) {
                            this.cost = totalCost();
                            askConfirm();
                        } else {
                            this.state = 4;
                            WindowUi.setupTextList("Ремонт ненужен");
                        }
                    } else {
                        this.state = 4;
                        WindowUi.setupTextList("Отремонтировать невозможно");
                    }
                }
                break;
            case 22:
                clearCache();
                this.canvas.leave(14);
                this.canvas.back(12);
                break;
            case 6:
                this.mode = 1;
                this.slot = 0;
                if (canRepair()) {
                    this.cost = totalCost();
                    askConfirm();
                } else {
                    this.state = 4;
                    WindowUi.setupTextList("Не нужен ремонт");
                }
                break;
            default:
                Inventory.cursor = Inventory.moveCursor(key, Inventory.cursor);
                break;
        }
    }

    public final void render(Graphics g) {
        if (this.state == 0) {
            WindowUi.drawWaitScreen(g);
        }
        else if (this.state == 1) {
            renderRepair(g);
        } 
        else if (this.state == 3) {
            renderRepair(g);
            WindowUi.drawTextList(g);
        }
        else if (this.state == 4) {
            renderRepair(g);
            WindowUi.drawTextList(g);
        }
        else if (this.state == 2) {
            renderRepair(g);
            WindowUi.drawConfirm(g);
        }
    }

    /**
     * Passes the active pet to Inventory.draw either as a PetEgg (kind 0 or 1) or as a HatchedPet,
     * never both; with no pet both are null. The hint text is drawn bottom-anchored (36) at
     * panelTop + 140.
     */
    private void renderRepair(Graphics g) {
        PetEgg part;
        HatchedPet monsterItem;
        byte petType;
        int y;
        this.canvas.repairMenu.paintAll(g, true);
        // Resets the clip to the whole screen before drawing the inventory, and again before the
        // hint text.
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        part = null;
        monsterItem = null;
        if (Bag.hasPet()) {
            if ((petType = Bag.getPetKind()) == 0 || petType == 1) {
                part = Bag.getPart();
            } else {
                monsterItem = Bag.getActivePet();
            }
        }
        Inventory.draw(g, 33, WindowUi.panelTop, part, monsterItem);
        y = WindowUi.panelTop + 153 - 15 + 2;
        String confirmMsg = "1 Ремонт всего";
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        g.setColor(11121663);
        g.setFont(Fonts.getFont());
        g.drawString(confirmMsg, 46, y, 36);
    }
}
