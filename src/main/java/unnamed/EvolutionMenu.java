/*
 * Drives an NPC screen where the player fills three item slots and picks a pet, sends an evolve
 * request and shows the server's answer. A byte state picks which key handler, renderer and update
 * step run: 0 is the slot board, 5 the item candidate list, 3 the pet grid, 4 a refusal message
 * over it, 2 and 8 wait for the pet list and the evolve result, and 1 shows the result text. The
 * board cursor is row and column: rows 0 and 1 map to slots through column + 2 * row, and row 2
 * holds the evolve and cancel buttons. slotTypes holds indices into PlayerData.items, with -1 for
 * empty, and selectedPet holds an index into Bag's pet list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EvolutionMenu {
    private NpcScreenHost canvas;
    private byte state;
    /**
     * Per item slot (emerald, charms, auxiliary), the index into PlayerData.items of the chosen
     * item, or -1 when empty; clearSlots sets all three back to -1.
     */
    private byte[] slotTypes;
    /**
     * 0 for a plain item, 1 for a stackable one; sent as the payload count.
     */
    private byte[] slotCounts; 
    /**
     * Index into Bag's pet list, or -1 until handlePetChoice accepts a pet of kind 0 or 1.
     */
    private byte selectedPet;
    private byte column;
    private byte row;
    private byte candidateCount;
    /**
     * Copies of the items that match the slot under the cursor, for display; candidateIndices at
     * the same position holds each copy's index in PlayerData.items, and that index is what goes
     * into slotTypes.
     */
    private Item2[] candidates;
    private byte[] candidateIndices;
    /**
     * Shown as the label of an empty slot, indexed by slot number.
     */
    private static final String[] slotLabels = {"Изумруд", "Чармочки", "Вспомогательный", "Питомец"};
    private String invalidFormMessage = "Неправильная форма, невозможно развитие!";

    public EvolutionMenu(NpcScreenHost canvas) {
        this.canvas = canvas;
        this.slotTypes = new byte[3];
        this.slotCounts = new byte[3];
    }

    /**
     * Loads the images renderSlots draws, clears Bag state and the slots, and puts the cursor back
     * on the emerald slot of the board.
     */
    public final void reset() {
        UiImageCache.loadComposeDo();
        UiImageCache.loadComposeCancel();
        UiImageCache.loadComposeBox();
        UiImageCache.loadComposeArrow();
        UiImageCache.loadImage71();
        Bag.clearState();
        clearSlots();
        column = 0;
        row = 0;
        state = 0;
    }

    /**
     * With no pets in Bag, it requests them and waits in state 2 until update sees Bag.isPetListLoaded.
     * Otherwise the pet grid opens at once.
     */
    private void checkEnergy() {
        if (Bag.getCount() <= 0) {
            Fonts.frameCount = 0;
            Bag.setPetListLoaded(false);
            NetSender.requestPetList(PlayerData.getInstance().playerId);
            state = 2;
            return;
        }
        ItemGrid.init();
        state = 3;
    }

    /**
     * Empties all three item slots and the pet choice; it runs on reset and after a result that
     * consumed the items, so old indices into PlayerData.items are not kept.
     */
    private void clearSlots() {
        WindowUi.setupSlotGrid();
        slotTypes[0] = -1;
        slotTypes[1] = -1;
        slotTypes[2] = -1;
        slotCounts[0] = 0;
        slotCounts[1] = 0;
        slotCounts[2] = 0;
        selectedPet = -1;
    }

    /**
     * Polls once per tick: in state 2 it waits for the pet list, in state 8 for the evolve result;
     * other states do nothing here.
     */
    public final void update() {
        int totalMoney;
        if (state == 2) {
            if (Bag.isPetListLoaded()) {
                Bag.setPetListLoaded(false);
                ItemGrid.init();
                state = 3;
            }
        } else if (state == 8 && Bag.hasResult()) {
            Bag.setResultPending(false);
            byte result = Bag.getResult();
            StringBuffer msg = new StringBuffer();
            // Codes 0 and 7 both consume the slotted items and clear the board, and only 0 also
            // updates the chosen pet; every other code keeps the slots, so the player can adjust
            // them and send again.
            if (result == 0) {
                msg.append("Питомец эволюционировал!");
                byte newPetType;
                Bag.updatePet(newPetType = selectedPet);
                applySlots();
                clearSlots();
            } else if (result == 1) {
                msg.append("Питомец неправильно расположен!");
            } else if (result == 2) {
                msg.append("Вещи неправильно размещены!");
            } else if (result == 3) {
                msg.append(invalidFormMessage);
            } else if (result == 4) {
                msg.append("Эволюционная формула, несоответствует!");
            } else if (result == 5) {
                msg.append("Недостаточно денег!");
            } else if (result == 6) {
                msg.append("У вас нет многих изделий!");
            } else if (result == 7) {
                msg.append("Отказ в эволюции, будут вычтены деньги за услуги!");
                applySlots();
                clearSlots();
            } else if (result == 8) {
                msg.append("Недостаточный уровень!");
            } else if (result == 9) {
                msg.append("Питомец неможет эволюционировать");
            } else {
                msg.append("Неожиданная ошибка");
            }
            // Only codes 0 and 7 change money, so only then is the total read from Bag copied into
            // both stat sets.
            if (result == 0 || result == 7) {
                totalMoney = Bag.getValue();
                PlayerData.getInstance().stats.money = totalMoney;
                PlayerData.getInstance().activeStats.money = totalMoney;
            }
            WindowUi.setupTextList(msg.toString());
            // State 1 shows the message; once WindowUi accepts a key there, handleKey returns to
            // the board.
            state = 1;
        }
    }

    /**
     * All three decreases run first, using the indices recorded when the slots were filled;
     * compact is called once, after the loop.
     */
    private void applySlots() {
        for (int i = 0; i < 3; i++) {
            PlayerData.getInstance().decreaseSlot(slotTypes[i], slotCounts[i]);
        }
        PlayerData.getInstance().compact();
    }

    /**
     * Keys are read the same way in every handler: 5 and 21 confirm, 22 goes back, and on the
     * board 0, 1, 2 and 3 move left, down, right and up.
     */
    public final void handleKey(int key) {
        if (state == 0) {
            handleNavigate(key);
        } else if (state == 5) {
            handleSlotPick(key);
        } else if (state == 7) {
            handleSlotArm(key);
        } else if (state == 3) {
            handlePetChoice(key);
        } else {
            if (state == 4) {
                handleSlotConfirm(key);
            } else if (state == 1) {
                if (WindowUi.handleKey(key)) {
                    state = 0;
                }
            }
        }
    }

    private void handleSlotConfirm(int key) {
        if (WindowUi.handleKey(key)) {
            state = 3;
        }
    }

    /**
     * On confirm, the highlighted pet is taken only if Bag reports its kind as 0 or 1. Any other
     * kind shows invalidFormMessage in state 4, and dismissing it returns to the pet grid. Confirm
     * with no pets does nothing.
     */
    private void handlePetChoice(int key) {
        if (key != 5 && key != 21) {
            if (key == 22) {
                state = 0;
            } else {
                ItemGrid.moveCursor(key, Bag.getCount());
            }
        } else if (Bag.getCount() > 0) {
            byte petGrade;
            if ((petGrade = Bag.getKinds()[ItemGrid.getSelected()]) == 0 || petGrade == 1) {
                selectedPet = ItemGrid.getSelected();
                state = 0;
            } else {
                WindowUi.setupTextList(invalidFormMessage);
                state = 4;
            }
        }
    }

    /**
     * Any confirm or back key returns to the candidate list (state 5).
     */
    private void handleSlotArm(int key) {
        if (key == 5 || key == 21 || key == 22) {
            state = 5;
        }
    }

    /**
     * Back returns to the board and leaves the slots as they were. On confirm, the picked
     * candidate's PlayerData index goes into the slot under the cursor, with count 0 for a plain
     * item and 1 for a stackable one. Both branches reach the same slot for the item slots, e.g.
     * row 1, column 0 gives index 2 either way.
     */
    private void handleSlotPick(int key) {
        if (key != 5 && key != 21) {
            if (key == 22) {
                state = 0;
            } else if (candidateCount > 0) {
                WindowUi.moveSlotSelection(key, candidateCount);
            }
        } else if (candidateCount > 0) {
        	Item2 item = candidates[WindowUi.getSelectedSlot()];
            if (!item.isStackable()) {
                byte slotIdx = 0;
                if (row == 0) {
                    slotIdx = column;
                } else if (row == 1) {
                    slotIdx = 2;
                }
                slotTypes[slotIdx] = candidateIndices[WindowUi.getSelectedSlot()];
                slotCounts[slotIdx] = 0;
                state = 0;
            } else {
                // slot index: 0 emerald, 1 charms, 2 auxiliary, 3 pet
                int idx = column + 2 * row;
                slotTypes[idx] = candidateIndices[WindowUi.getSelectedSlot()];
                slotCounts[idx] = 1;
                state = 0;
            }
        }
    }

    /**
     * Up and down keep row within 0 to 2, and entering row 2 resets column to 0 so the evolve
     * button is highlighted first. Right only moves column from 0 to 1, and left only down to 0.
     * Back and the cancel button both leave through canvas.leave(42) and canvas.back(0).
     */
    private void handleNavigate(int key) {
        if (key != 5 && key != 21) {
            if (key == 22) {
                canvas.leave(42);
                canvas.back(0);
            } else if (key == 3) {
                if (row > 0) {
                    row--;
                }
            } else if (key == 1) {
                if (row < 2) {
                    row++;
                    if (row == 2) {
                        column = 0;
                    }
                }
            } else if (key == 0) {
                if (column > 0) {
                    column--;
                }
            } else if (key == 2) {
                if (column == 0) {
                    column++;
                }
            }
        } else {
            if (row == 0 || row == 1) {
                confirmEvolve();
            } else if (row == 2) {
                if (column == 0) {
                    startEvolution();
                } else if (column == 1) {
                    canvas.leave(42);
                    canvas.back(0);
                }
            }
        }
    }

    /**
     * Row 1, column 1 is the pet slot, which opens pet selection; every other board slot opens the
     * item list filtered by isCandidate.
     */
    private void confirmEvolve() {
        if (row == 1 & column == 1) {
            checkEnergy();
        } else {
            buildCandidates();
        }
    }

    public final void render(Graphics g) {
        if (state == 0 || state == 2 || state == 8 || state == 1) {
            renderSlots(g);
            if (state == 2 || state == 8) {
                WindowUi.drawWaitScreen(g);
            } else if (state == 1) {
                WindowUi.drawTextList(g);
            }
        } else if (state == 5) {
            renderPetList(g);
        } else if (state == 7) {
            renderPetList(g);
            WindowUi.drawTextList(g);
        } else if (state == 3 || state == 4) {
            renderSelection(g);
            if (state == 4) {
                WindowUi.drawTextList(g);
            }
        }
    }

    private void renderSelection(Graphics g) {
        WindowUi.drawLeftFrame(g);
        canvas.npcMenu.paint(g, true);
        ItemGrid.paintItems(g, Bag.getCount(), Bag.getKinds(), Bag.getEggs(), Bag.getHatchedPets());
        WindowUi.drawFooterButtons(g);
    }

    private void renderSlots(Graphics g) {
        WindowUi.drawLeftFrame(g);
        canvas.npcMenu.paint(g, true);
        // evolve and cancel buttons
        for (int button = 0; button < 2; button++) {
            // Button 0 (evolve) sits at x 69 and button 1 (cancel) at x 99, both at panelTop +
            // 111; the pointer marks the button whose index equals column while row is 2.
            int bx = 99 + 30 * (button - 1);
            int by = WindowUi.panelTop + 76 + 35;
            if (button == 0) {
                g.drawImage(UiImageCache.getComposeDo(), bx + 2, by + 9, 20);
            } else if (button == 1) {
                g.drawImage(UiImageCache.getComposeCancel(), bx + 2, by + 9, 20);
            }
            if ((row == 2 & column == button)) {
                Fonts.drawImage(g, UiImageCache.getMainPoint(), bx + 14, by + 19, 8192);
            }
        }
        // Center of the compose box; the four arrows sit 26 pixels to its left, right, top and
        // bottom, and anchor 3 centers each image on its point.
        int centerY = WindowUi.panelTop + 15 + 49;
        g.drawImage(UiImageCache.getComposeBox(), 99, centerY, 3);
        g.drawImage(UiImageCache.getComposeArrow(), 73, centerY, 3);
        g.drawImage(UiImageCache.getComposeArrow(), 125, centerY, 3);
        g.drawImage(UiImageCache.getComposeArrow(), 99, centerY - 26, 3);
        g.drawImage(UiImageCache.getComposeArrow(), 99, centerY + 26, 3);
        // first pass draws the slots, second pass the label of the selected slot
        for (int pass = 0; pass < 2; pass++) {
            for (int slot = 0; slot < 4; slot++) {
                int x = 99;
                int y = centerY;
                // Slots sit on the corners 26 pixels from the center: 0 top-left at x 73, 1
                // top-right at x 125, 2 bottom-left, 3 bottom-right; the -13 shifts below turn
                // that center into the top-left corner that anchor 20 expects.
                if (slot == 0) {
                    x = 73;
                    y -= 26;
                } else if (slot == 1) {
                    x = 125;
                    y -= 26;
                } else if (slot == 2) {
                    x = 73;
                    y += 26;
                } else if (slot == 3) {
                    x = 125;
                    y += 26;
                }
                x -= 13;
                y -= 13;
                if (pass == 0) {
                    g.drawImage(UiImageCache.getImage71(), x, y, 20);
                    if (slot == 3) {
                        if (selectedPet >= 0) {
                            PetSprites.drawEggIcon(g, x + 6, y + 3);
                        }
                    } else if (slotTypes[slot] != -1) {
                    	Item2 item = PlayerData.getInstance().items[slotTypes[slot]];
                        IconRenderer.drawIcon(g, ItemCatalog.get(item), x + 14 - 10, y + 14 - 10);
                    }
                } else if (pass == 1 && slot == column + 2 * row) {
                    StringBuffer label = new StringBuffer();
                    if (slot == 3) {
                        if (selectedPet >= 0) {
                            label.append(Bag.getPetName(selectedPet));
                        } else {
                            label.append(slotLabels[slot]);
                        }
                    } else if (slotTypes[slot] != -1) {
                    	Item2 item = PlayerData.getInstance().items[slotTypes[slot]];
                        label.append(ItemNames.getName(item.id));
                        // Stackable items also show their count, e.g. "*1".
                        if (item.isStackable()) {
                            label.append("*");
                            label.append(slotCounts[slot]);
                        }
                    } else {
                        label.append(slotLabels[slot]);
                    }
                    int w = Fonts.textWidth(label.toString(), g.getFont());
                    int h = g.getFont().getHeight();
                    // Centers the label under the slot, since x + 14 is the middle of the slot;
                    // the black box pads the text by one pixel on each side.
                    int tx = x + 14 - w / 2;
                    g.setColor(0);
                    g.fillRect(tx - 1, y + 32 - 1, w + 2, h + 2);
                    g.setColor(9304319);
                    g.drawString(label.toString(), tx, y + 32, 20);
                    Fonts.drawImage(g, UiImageCache.getMainPoint(), x + 14, y + 12, 8192);
                }
            }
        }
        WindowUi.drawFooterButtons(g);
    }

    private void renderPetList(Graphics g) {
        WindowUi.drawLeftFrame(g);
        canvas.npcMenu.paint(g, true);
        // Shows the list built by buildCandidates; its order matches candidateIndices, so the
        // selected position maps back to a PlayerData index.
        WindowUi.drawItemGrid(g, 33, WindowUi.panelTop, candidateCount, 40, candidates, true, (byte) 0, true);
    }

    /**
     * Counts the matches first so both arrays have the exact size, then fills them in a second
     * pass with the same test. isCandidate reads row and column, so the filter follows the slot
     * under the cursor. Selection and scroll start again at the top, and an empty list still opens
     * state 5, where only back does anything.
     */
    private void buildCandidates() {
        PlayerData pd = PlayerData.getInstance();
        candidateCount = 0;
        for (byte i = 0; i < pd.itemCount; i++) {
            if (isCandidate(pd.items[i].getType(), pd.items[i].id)) {
                candidateCount++;
            }
        }
        candidates = new Item2[candidateCount];
        candidateIndices = new byte[candidateCount];
        candidateCount = 0;
        for (byte i = 0; i < pd.itemCount; i++) {
        	Item2 item;
            if (isCandidate((item = pd.items[i]).getType(), pd.items[i].id)) {
                candidates[candidateCount] = item.copy();
                candidateIndices[candidateCount] = i;
                candidateCount++;
            }
        }
        WindowUi.setSelectedSlot((byte) 0);
        WindowUi.setSlotOffset(0);
        state = 5;
    }

    /**
     * The emerald slot accepts only item id 4630, the charms slot accepts kind 14 except the three
     * listed ids, and the auxiliary slot accepts kind 15; any other cursor position matches
     * nothing.
     */
    private boolean isCandidate(short kind, short id) {
        if (row == 0) {
            if (column == 0) {
                if (id == 4630) {
                    return true;
                }
            } else if (column == 1) {
                if (kind == 14 & id != 3768 & id != 3769 & id != 3770) {
                    return true;
                }
            }
        } else if (row == 1 && column == 0) {
            if (kind == 15) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends only when a pet is chosen and all three slots are filled; otherwise confirm on the
     * evolve button does nothing. State 8 then waits in update until Bag.hasResult.
     */
    private void startEvolution() {
        if ((selectedPet >= 0 & slotTypes[0] >= 0 & slotTypes[1] >= 0 & slotTypes[2] >= 0)) {
            Fonts.frameCount = 0;
            Item2[] payload = new Item2[3];
            for (int i = 0; i < 3; i++) {
                payload[i] = PlayerData.getInstance().items[slotTypes[i]].copy();
                // Each payload entry carries its slot count (0 or 1) as its count.
                payload[i].count = slotCounts[i];
            }
            Bag.setResultPending(false);
            NetSender.sendEvolve(PlayerData.getInstance().playerId, selectedPet, slotTypes, payload);
            state = 8;
        }
    }
}
