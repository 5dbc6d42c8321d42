/*
 * A state-driven NPC screen where the player fills two pet slots and two material slots, sends the
 * combination to the server, and shows the reply. handleKey sends each key to a handler chosen by
 * `state`, and render picks its drawing from the same field. update polls Bag for the two
 * asynchronous replies: the pet list in state 2 and the result in state 8. Pets are kept as Bag
 * indexes in firstPetIndex/secondPetIndex, and materials as player.items indexes in slotIds with
 * amounts in slotAmounts. clearSelection empties all four, and reset also loads the compose images
 * and returns to state 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PetMatchScreen {

    private NpcScreenHost owner;
    /**
     * Screen mode: 0 slot view, 1 message over slots, 2 waiting for pet list, 3 pet list, 4
     * message over pet list, 5 material list, 7 material list with message, 8 waiting for result,
     * 9 yes/no prompt.
     */
    private byte state;
    /**
     * Material slots hold indexes into player.items, or -1 when empty. slotAmounts is 1 for an
     * stackable item and 0 otherwise.
     */
    private byte[] slotIds;
    private byte[] slotAmounts;
    /**
     * Bag index of the pet in slot 0, or -1 when empty; secondPetIndex does the same for slot 1.
     */
    private byte firstPetIndex;
    private byte secondPetIndex;
    /**
     * cursorCol is 0..1 and cursorRow is 0..2. Rows 0 and 1 address the 2x2 slot grid as col+2*row
     * (0 and 1 pets, 2 and 3 materials), and row 2 holds the two buttons (col 0 submit, col 1
     * leave).
     */
    private byte cursorCol;
    private byte cursorRow;
    /**
     * Parallel arrays filled by buildEligibleList: eligiblePets holds copies for drawing, and
     * eligibleIndices holds each item's index in player.items.
     */
    private byte eligibleCount;
    private Item2[] eligiblePets;
    private byte[] eligibleIndices;
    /**
     * Indexed by slot number 0..3 and shown as the label of an empty focused slot.
     */
    private static final String[] slotHints = {
        "Питомец",
        "Обычный питомец",
        "Изумруд",
        "Вспомогательный"
    };
    private String invalidMessage = "Форма неготова!";
    private static short rewardId = 4641;
    /**
     * Set from the answer to the state 9 prompt, sent with the request, and on success decides
     * whether the rewardId item is added.
     */
    private boolean bonusEnabled;

    public PetMatchScreen(NpcScreenHost canvas) {
        this.owner = canvas;
        // Until clearSelection runs, these slots read 0 rather than the empty marker -1.
        this.slotIds = new byte[2];
        this.slotAmounts = new byte[2];
    }

    /**
     * Clears Bag state and the selection, moves the cursor to the first pet slot and shows the
     * slot view.
     */
    public final void reset() {
        UiImageCache.loadComposeDo();
        UiImageCache.loadComposeCancel();
        UiImageCache.loadComposeBox();
        UiImageCache.loadComposeArrow();
        UiImageCache.loadImage71();
        Bag.clearState();
        clearSelection();
        cursorCol = 0;
        cursorRow = 0;
        state = 0;
    }

    /**
     * If Bag holds no pets, the list is requested from the server and the screen waits in state 2,
     * which update leaves once the list is loaded. Otherwise the grid opens at once in state 3.
     */
    private void openInventory() {
        if (Bag.getCount() <= 0) {
            Fonts.frameCount = 0;
            Bag.setPetListLoaded(false);
            NetSender.requestPetList(PlayerData.getInstance().playerId);
            state = 2;
        } else {
            ItemGrid.init();
            state = 3;
        }
    }

    private void clearSelection() {
        WindowUi.setupSlotGrid();
        slotIds[0] = -1;
        slotIds[1] = -1;
        slotAmounts[0] = 0;
        slotAmounts[1] = 0;
        firstPetIndex = -1;
        secondPetIndex = -1;
    }

    /**
     * State 2 polls until Bag.isPetListLoaded reports true. State 8 waits for Bag.hasResult and turns
     * the result code into a message.
     */
    public final void update() {
        if (state == 2) {
            if (Bag.isPetListLoaded()) {
                // The flag is cleared so that a later request waits for its own load.
                Bag.setPetListLoaded(false);
                ItemGrid.init();
                state = 3;
            }
            return;
        }
        if (state == 8 && Bag.hasResult()) {
            // The pending flag is cleared before the code is read, so the next update does not
            // handle the same reply again.
            Bag.setResultPending(false);
            byte code = Bag.getResult();
            StringBuffer buf = new StringBuffer();

            // On code 0 Bag updates the first pet and marks the second, the material items are
            // consumed, the reward may be added, and the slots are emptied.
            if (code == 0) {
                buf.append("Успех!");
                byte pet = firstPetIndex;
                Bag.updatePet(pet);
                byte mat = secondPetIndex;
                Bag.markPet(mat);
                refreshSlots();
                if (bonusEnabled) {
                    PlayerData player = PlayerData.getInstance();
                    player.addItem(rewardId, (byte) 1);
                }
                clearSelection();
            } else if (code == 1) {
                buf.append("Питомец неправильно размещён");
            } else if (code == 2) {
                buf.append("Вещи неправельно размещены");
            } else if (code == 3) {
                buf.append(invalidMessage);
            } else if (code == 4) {
                buf.append("Неправельная формула!");
            } else if (code == 5) {
                buf.append("Недостаточно денег!");
            } else if (code == 6) {
                buf.append("Недостаточно вещей");
            } else if (code == 7) {
                // A charged failure also consumes the materials and empties the slots, but calls
                // no Bag pet update.
                buf.append("Неудача, с вас возьмут деньги за услуги!");
                refreshSlots();
                clearSelection();
            } else if (code == 8) {
                buf.append("Недостаточный уровень ");
            } else if (code == 9) {
                buf.append("Питомец и местоположение того же самого материала! ");
            } else if (code == 10) {
                buf.append("Неверное местоположение");
            } else if (code == 11) {
                buf.append("Не зрелая форма! ");
            } else if (code == 12) {
                buf.append("Недостаточный сорт!");
            } else if (code == 13) {
                buf.append("Различные типы материала для питомца! ");
            } else if (code == 14) {
                buf.append("Вылуп невозможен!");
            } else if (code == 15) {
                buf.append("Неподходящий сироп");
            } else if (code == 16) {
                buf.append("Эволюция, небольше 100 раз!");
            } else {
                buf.append("Неожиданная ошибка");
            }

            // Success and charged failure both set the active and main pet to the id from
            // Bag.getValue.
            if ((code == 0) || (code == 7)) {
                int newPetId = Bag.getValue();
                PlayerData player = PlayerData.getInstance();
                // The value from Bag.getValue is written as money into both activeStats and stats.
                player.activeStats.money = newPetId;
                player.stats.money = newPetId;
            }
            // Every result code ends in state 1 with its message; closing the message returns to
            // the slot view.
            WindowUi.setupTextList(buf.toString());
            state = 1;
        }
    }

    /**
     * Takes each material slot's amount off the player item at its stored index, then calls
     * compact once after both slots are done.
     */
    private void refreshSlots() {
        PlayerData player = PlayerData.getInstance();
        for (int i = 0; i < 2; i++) {
            player.decreaseSlot(slotIds[i], slotAmounts[i]);
        }
        player.compact();
    }

    /**
     * States 2 and 8 have no branch, so keys are ignored while waiting for the server.
     */
    public final void handleKey(int keyCode) {
        if (state == 0) {
            handleSlotKey(keyCode);
            return;
        }
        if (state == 5) {
            handleMaterialKey(keyCode);
            return;
        }
        if (state == 7) {
            handleResultKey(keyCode);
            return;
        }
        if (state == 3) {
            handlePetSelectKey(keyCode);
            return;
        }
        if (state == 4) {
            handleInvalidKey(keyCode);
            return;
        }
        if (state == 1) {
            if (WindowUi.handleKey(keyCode) != false) {
                state = 0;
            }
            return;
        }
        if (state == 9) {
            handleWarnKey(keyCode);
        }
    }

    private void handleWarnKey(int keyCode) {
        // Keys 5 and 21 accept and key 22 declines. Both submit and differ only in bonusEnabled,
        // and other keys leave the prompt open.
        if (keyCode == 5 || keyCode == 21) {
            bonusEnabled = true;
            submitFormula();
        } else if (keyCode == 22) {
            bonusEnabled = false;
            submitFormula();
        }
    }

    private void handleInvalidKey(int keyCode) {
        if (WindowUi.handleKey(keyCode) != false) {
            state = 3;
        }
    }

    /**
     * Opened only from cursor row 0, so slot is cursorCol: 0 fills firstPetIndex and 1 fills
     * secondPetIndex.
     */
    private void handlePetSelectKey(int keyCode) {
        if (keyCode == 5 || keyCode == 21) {
            if (Bag.getCount() <= 0) {
                return;
            }
            int slot = cursorCol + 2 * cursorRow;
            byte pickedSlot = ItemGrid.getSelected();
            byte pickedKind = Bag.getKinds()[pickedSlot];
            // Picking the pet that Bag reports as selected is refused with a message in state 4.
            if (Bag.getSelectedPet() == pickedSlot) {
                WindowUi.setupTextList("Выбери вещь!");
                state = 4;
                return;
            }
            // Kinds 0 and 1 are refused with invalidMessage; any other kind may fill a pet slot.
            if ((pickedKind != 0) && (pickedKind != 1)) {
                // the same pet may not fill both pet slots
                byte other;
                if (slot == 0) {
                    other = secondPetIndex;
                } else {
                    other = firstPetIndex;
                }
                if (other == pickedSlot) {
                    WindowUi.setupTextList("Не повторять питомца");
                    state = 4;
                    return;
                }
                if (slot == 0) {
                    firstPetIndex = pickedSlot;
                } else if (slot == 1) {
                    secondPetIndex = pickedSlot;
                }
                state = 0;
            } else {
                WindowUi.setupTextList(invalidMessage);
                state = 4;
            }
            return;
        }
        if (keyCode == 22) {
            state = 0;
            return;
        }
        // Any other key moves the grid cursor within Bag.getCount entries.
        ItemGrid.moveCursor(keyCode, Bag.getCount());
    }

    /**
     * Confirm and back both return to the material list.
     */
    private void handleResultKey(int keyCode) {
        if (keyCode == 5 || keyCode == 21) {
            state = 5;
            return;
        }
        if (keyCode == 22) {
            state = 5;
        }
    }

    private void handleMaterialKey(int keyCode) {
        if (keyCode == 5 || keyCode == 21) {
            if (eligibleCount <= 0) {
                return;
            }
            Item2 selected = eligiblePets[WindowUi.getSelectedSlot()];
            // Reached only from row 1, so col 0 gives material slot 0 and col 1 gives slot 1.
            int matSlot = cursorCol + 2 * cursorRow - 2;
            // Stackable items get amount 1 and others 0. The amount is sent as the item's count and
            // shown as "*1" in the slot label.
            if (selected.isStackable()) {
                slotIds[matSlot] = eligibleIndices[WindowUi.getSelectedSlot()];
                slotAmounts[matSlot] = 1;
                state = 0;
            } else {
                slotIds[matSlot] = eligibleIndices[WindowUi.getSelectedSlot()];
                slotAmounts[matSlot] = 0;
                state = 0;
            }
            return;
        }
        if (keyCode == 22) {
            state = 0;
            return;
        }
        // Moving is skipped on an empty list, so the selection stays at 0.
        if (eligibleCount > 0) {
            WindowUi.moveSlotSelection(keyCode, eligibleCount);
        }
    }

    /**
     * Key 3 moves up, key 1 moves down to at most row 2, and reaching row 2 snaps the column to 0.
     * Key 0 moves left and key 2 moves right within columns 0..1.
     */
    private void handleSlotKey(int keyCode) {
        if (keyCode == 5 || keyCode == 21) {
            if ((cursorRow == 0) || (cursorRow == 1)) {
                handleActionKey();
                return;
            }
            if (cursorRow == 2) {
                if (cursorCol == 0) {
                    // The non-short-circuit & checks all four slots. Submitting needs two pets and
                    // two materials, which keeps every slotIds index valid for submitFormula.
                    boolean hasResults = (firstPetIndex >= 0)
                            & (secondPetIndex >= 0)
                            & (slotIds[0] >= 0)
                            & (slotIds[1] >= 0);
                    if (hasResults) {
                        WindowUi.showYesNo("Использовать фармацевтическую продукцию?", (byte) 1);
                        state = 9;
                    }
                } else if (cursorCol == 1) {
                    // Leaving first calls owner.leave(42) and then owner.back(0), the same as key
                    // 22 below.
                    owner.leave(42);
                    owner.back(0);
                }
            }
        } else if (keyCode == 22) {
            owner.leave(42);
            owner.back(0);
        } else {
            if (keyCode == 3) {
                if (cursorRow > 0) {
                    cursorRow--;
                }
            } else if (keyCode == 1) {
                if (cursorRow < 2) {
                    cursorRow++;
                    if (cursorRow == 2) {
                        cursorCol = 0;
                    }
                }
            } else if (keyCode == 0) {
                if (cursorCol > 0) {
                    cursorCol--;
                }
            } else if (keyCode == 2) {
                if (cursorCol == 0) {
                    cursorCol++;
                }
            }
        }
    }

    /**
     * Row 0 opens the pet picker; row 1 builds the material list for the current column.
     */
    private void handleActionKey() {
        if (cursorRow == 0) {
            openInventory();
        } else {
            buildEligibleList();
        }
    }

    public final void render(Graphics g) {
        // The slot view is also the background for the wait screen, the result message and the
        // yes/no prompt.
        if (state == 0 || state == 2 || state == 8
                || state == 1 || state == 9) {
            renderSlots(g);
            if (state == 2 || state == 8) {
                WindowUi.drawWaitScreen(g);
            } else if (state == 1) {
                WindowUi.drawTextList(g);
            } else if (state == 9) {
                WindowUi.drawConfirm(g);
            }
        } else if (state == 5) {
            renderMaterials(g);
        } else if (state == 7) {
            renderMaterials(g);
            WindowUi.drawTextList(g);
        } else if (state == 3 || state == 4) {
            renderPetList(g);
            if (state == 4) {
                WindowUi.drawTextList(g);
            }
        }
    }

    private void renderPetList(Graphics g) {
        WindowUi.drawLeftFrame(g);
        owner.npcMenu.paint(g, true);
        ItemGrid.paintItems(g, Bag.getCount(),
                Bag.getKinds(), Bag.getEggs(), Bag.getHatchedPets());
        WindowUi.drawFooterButtons(g);
    }

    private void renderSlots(Graphics g) {
        WindowUi.drawLeftFrame(g);
        owner.npcMenu.paint(g, true);

        for (int i = 0; i < 2; i++) {
            // Button positions: i=0 gives slotX 69 and i=1 gives 99, with the image drawn 2 px
            // right of that.
            int slotX = 99 + 30 * (i - 1);
            int formulaY = WindowUi.panelTop + 76;
            int slotY = formulaY + 35;

            if (i == 0) {
                g.drawImage(UiImageCache.getComposeDo(),
                        slotX + 2, slotY + 9, 20);
            } else if (i == 1) {
                g.drawImage(UiImageCache.getComposeCancel(),
                        slotX + 2, slotY + 9, 20);
            }

            if (((cursorRow == 2 ? 1 : 0) & (cursorCol == i ? 1 : 0)) != 0) {
                Fonts.drawImage(g, UiImageCache.getMainPoint(),
                        slotX + 14, slotY + 19, 8192);
            }
        }

        // cx is the centre row of the 2x2 layout. The box sits at x 99, with arrows at x 73 and
        // 125 and 26 px above and below.
        int cx = WindowUi.panelTop + 15 + 49;

        g.drawImage(UiImageCache.getComposeBox(), 99, cx, 3);
        g.drawImage(UiImageCache.getComposeArrow(), 73, cx, 3);
        g.drawImage(UiImageCache.getComposeArrow(), 125, cx, 3);
        g.drawImage(UiImageCache.getComposeArrow(), 99, cx - 26, 3);
        g.drawImage(UiImageCache.getComposeArrow(), 99, cx + 26, 3);

        // first pass draws the slots, second pass the label of the focused slot
        for (int pass = 0; pass < 2; pass++) {
            for (int s = 0; s < 4; s++) {
                int slotX = 99;
                int slotY = cx;

                // Slot centres: s0 (73, cx-26), s1 (125, cx-26), s2 (73, cx+26), s3 (125, cx+26).
                // Subtracting 13 gives the top-left corner; for example, with panelTop 10, s3
                // centres at (125, 100) and starts at (112, 87).
                if (s == 0) {
                    slotX = 73;
                    slotY -= 26;
                } else if (s == 1) {
                    slotX = 125;
                    slotY -= 26;
                } else if (s == 2) {
                    slotX = 73;
                    slotY += 26;
                } else if (s == 3) {
                    slotX = 125;
                    slotY += 26;
                }

                slotX -= 13;
                slotY -= 13;

                if (pass == 0) {
                    g.drawImage(UiImageCache.getImage71(), slotX, slotY, 20);
                    if (s == 0) {
                        if (firstPetIndex >= 0) {
                            PetSprites.drawPetIcon(g, slotX + 4, slotY + 3);
                        }
                    } else if (s == 1) {
                        if (secondPetIndex >= 0) {
                            PetSprites.drawPetIcon(g, slotX + 4, slotY + 3);
                        }
                    } else {
                        int matIdx = s - 2;
                        if (slotIds[matIdx] != -1) {
                            PlayerData player = PlayerData.getInstance();
                            Item2 item = player.items[slotIds[matIdx]];
                            ItemTemplate ir = ItemCatalog.get(item);
                            IconRenderer.drawIcon(g, ir,
                                    slotX + 14 - 10,
                                    slotY + 14 - 10);
                        }
                    }
                } else if (pass == 1) {
                    // Only the focused slot gets a label. On the button row the index is 4 or 5,
                    // matching no slot, so no label is drawn.
                    if (s == (cursorCol + 2 * cursorRow)) {
                        StringBuffer nameBuf = new StringBuffer();
                        if (s == 0) {
                            if (firstPetIndex >= 0) {
                                nameBuf.append(Bag.getPetName(firstPetIndex));
                            } else {
                                nameBuf.append(slotHints[s]);
                            }
                        } else if (s == 1) {
                            if (secondPetIndex >= 0) {
                                nameBuf.append(Bag.getPetName(secondPetIndex));
                            } else {
                                nameBuf.append(slotHints[s]);
                            }
                        } else {
                            int matIdx = s - 2;
                            if (slotIds[matIdx] != -1) {
                                PlayerData player = PlayerData.getInstance();
                                Item2 item = player.items[slotIds[matIdx]];
                                nameBuf.append(ItemNames.getName(item.id));
                                if (item.isStackable()) {
                                    nameBuf.append("*");
                                    nameBuf.append(slotAmounts[matIdx]);
                                }
                            } else {
                                nameBuf.append(slotHints[s]);
                            }
                        }
                        int nameW = Fonts.textWidth(nameBuf.toString(),
                                g.getFont());
                        int nameH = g.getFont().getHeight();
                        // The label is centred on the slot centre slotX+14 and placed at slotY+32,
                        // with a black box 1 px larger on each side behind the text.
                        int labelX = slotX + 14 - (nameW / 2);
                        int labelY = slotY + 43 - 11;

                        g.setColor(0);
                        g.fillRect(labelX - 1, labelY - 1,
                                nameW + 2, nameH + 2);
                        g.setColor(9304319);
                        g.drawString(nameBuf.toString(), labelX, labelY, 20);

                        Fonts.drawImage(g, UiImageCache.getMainPoint(),
                                slotX + 14, slotY + 12, 8192);
                    }
                }
            }
        }

        WindowUi.drawFooterButtons(g);
    }

    private void renderMaterials(Graphics g) {
        WindowUi.drawLeftFrame(g);
        owner.npcMenu.paint(g, true);
        WindowUi.drawItemGrid(g, 33, WindowUi.panelTop, eligibleCount, 40,
                eligiblePets, true, (byte) 0, true);
    }

    /**
     * Two passes over player.items, counting first and then filling, so both arrays are exactly as
     * long as the match count. With no matches they have length 0 and confirm is ignored in state
     * 5.
     */
    private void buildEligibleList() {
        PlayerData player = PlayerData.getInstance();
        eligibleCount = 0;

        for (byte i = 0; i < player.itemCount; i++) {
            if (isEligible(player.items[i].getType(), player.items[i].id)) {
                eligibleCount++;
            }
        }

        eligiblePets = new Item2[eligibleCount];
        eligibleIndices = new byte[eligibleCount];
        eligibleCount = 0;

        for (byte i = 0; i < player.itemCount; i++) {
            if (isEligible(player.items[i].getType(), player.items[i].id)) {
                eligiblePets[eligibleCount] = player.items[i].copy();
                eligibleIndices[eligibleCount] = i;
                eligibleCount++;
            }
        }

        WindowUi.setSelectedSlot((byte) 0);
        WindowUi.setSlotOffset(0);
        state = 5;
    }

    // the left material slot takes item type 4631, the right one items of kind 15
    private boolean isEligible(short kind, short typeId) {
        // Called with getType() as kind and id as typeId; the rule is chosen by the column the
        // cursor was on when the list was built.
        if (cursorCol == 0) {
            if (typeId == 4631) {
                return true;
            }
        } else if (cursorCol == 1) {
            if (kind == 15) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reached only from state 9, which needs all four slots filled. Each material is sent as a
     * copy whose count is replaced by the slot amount, and the screen then waits in state 8.
     */
    private void submitFormula() {
        Fonts.frameCount = 0;
        Item2[] attached = new Item2[2];
        for (int i = 0; i < 2; i++) {
            attached[i] = PlayerData.getInstance().items[slotIds[i]].copy();
            attached[i].count = slotAmounts[i];
        }
        // Cleared before sending so that update reacts only to the reply to this request.
        Bag.setResultPending(false);
        NetSender.sendBreed(PlayerData.getInstance().playerId,
                firstPetIndex, secondPetIndex, slotIds, attached, bonusEnabled);
        state = 8;
    }
}
