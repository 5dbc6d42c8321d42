/*
 * Shows the player's stat panel with sub and add buttons for three stats, and a cursor for
 * adjusting them. The sub side spends 0x1200 items: it asks for confirmation, sends a request and
 * waits in state 6 for the ChoiceInput reply. The add side spends points from stats.armor, updates
 * the stats locally and sends at once. The states are 0 menu, 1 selecting, 2 and 3 amount entry
 * (add and sub), 4 result text, 5 confirm and 6 waiting. handleKey dispatches on this state and
 * paint overlays the matching dialog on the panel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WashScreen {

	private ScreenController owner;
    private byte state;
    /**
     * Picks the horizontal side: 0 is the sub icons at x + 113, 1 is the add icons at x + 153.
     */
    private int cursorRow;
    /**
     * Picks the stat line: 0 luck, 1 strength, 2 endurance, at y offsets 76, 90 and 104.
     * resetCursor parks it at 5 until key 6 sets it to 0.
     */
    private int cursorColumn;
    private int originX;
    private int originY;
    /**
     * Decides where a confirm key on the result page goes: true returns to selection, false
     * returns to the amount entry for the current side.
     */
    private boolean succeeded;
    private static final String[] messages =
            { "Смыто", "У вас нет воды, невозможно смыть.",
                    "Невозможно смыть больше!" };
    /**
     * Starts at -1, and handleMenuKey leaves only for 1 or 2, so setChoice must run before the
     * menu's confirm keys do anything.
     */
    private static int choice = -1;

    public WashScreen(ScreenController owner) {
        this.owner = owner;
        originX = (ScreenSize.width  - 164) >> 1;
        // Centres the 145-pixel panel plus a title line of font height + 6, then moves the origin
        // below that title by font height + 3.
        originY = (ScreenSize.height - 145 - WindowUi.getFontHeight() - 6 >> 1) + WindowUi.getFontHeight() + 3;
        state = 0;
        resetCursor();
    }

    public final void reset() {
        // Loads each image drawDetails draws before the first paint.
        UiImageCache.loadPropBack();
        UiImageCache.loadRankName();
        UiImageCache.loadPropPhy();
        UiImageCache.loadPropMagic();
        UiImageCache.loadAddPoint();
        UiImageCache.loadSubPoint();
        resetState();
    }

    /* ── Update ────────────────────────────────────────────────── */
    public final void update() {
        // Any open ChoiceInput is closed each frame.
        if (ChoiceInput.isOpen()) {
            ChoiceInput.setOpen(false);
        }

        if (state == 6 && ChoiceInput.isDone()) {
            ChoiceInput.setDone(false);
            byte result;
            if ((result = ChoiceInput.getResult()) == 0) {
                // Result 0 uses up one 0x1200 item (water) per unit of the entered amount.
                for (int i = 0; i < WindowUi.getInputValue(); i++) {
                    PlayerData.getInstance().useItem((short) 0x1200);
                }
            }
            // Marked as succeeded for every reply code, so the result page returns to selection.
            succeeded = true;
            StringBuffer buf = new StringBuffer();
            // A reply code outside the message table shows a generic error instead of indexing out
            // of range.
            if (result < messages.length && result >= 0) {
                buf.append(messages[result]);
            } else {
                buf.append("Неожиданная ошибка");
            }
            WindowUi.setupTextList(buf.toString());
            state = 4;
        }
    }

    /* ── Key dispatcher ────────────────────────────────────────── */
    public final void handleKey(int key) {
        if (state == 0) {
            handleMenuKey(key);
        } else if (state == 5) {
            handleConfirmKey(key);
        } else if (state == 1) {
            handleSelectKey(key);
        } else if (state == 2 || state == 3) {
            handleDigitKey(key);
        } else if (state == 4) {
            handleResultKey(key);
        }
    }

    /* ── Private handlers ──────────────────────────────────────── */
    private void handleConfirmKey(int key) {
        // Confirming the item prompt opens amount entry for the sub side, starting at 1.
        if (key == 5 || key == 21) {
            state = 3;
            WindowUi.setInputValue(1);
        } else if (key == 22) {
            state = 1;
        }
    }

    private void handleResultKey(int key) {
        if (key == 5 || key == 21 || key == 22) {
            if (succeeded) {
                state = 1;
                return;
            }
            // After a failure, the player goes back to entering an amount for the side the cursor
            // is on.
            if (cursorRow == 0) {
                state = 3;
                return;
            }
            if (cursorRow == 1) {
                state = 2;
                return;
            }
        } else if (key == 3) {
            WindowUi.scrollListUp();
        } else if (key == 1) {
            WindowUi.scrollListDown();
        }
    }

    private void handleMenuKey(int key) {
        // Key 6 starts selection on the first stat line.
        if (key == 6) {
            cursorColumn = 0;
            state = 1;
        } else if (key == 5 || key == 21 || key == 22) {
            if (choice == 1) {
				owner.leave(8);
				owner.back(1);
				return;
            }
            if (choice == 2) {
				owner.leave(8);
				owner.back(2);
				return;
            }
        } else if (key == 10) {
			// Key 10 leaves the screen and switches the global game state to 1.
			owner.leave(8);
            GameState.changeState(1);
        }
    }

    private void handleSelectKey(int key) {
        if (key == 5 || key == 21) {
            if (cursorRow == 0) {
                int funds;
                // With no items, the confirm dialog is skipped and the player goes straight to a
                // result page marked as succeeded.
                if ((funds = getFunds()) == 0) {
                    WindowUi.setupTextList("Невозможно уменьшить");
                    succeeded = true;
                    state = 4;
                    return;
                }
                // The item count is inserted twice into the prompt text.
                WindowUi.showConfirm(new StringBuffer().append("Владелец ").append(funds).append(
                        "У вас есть вода, вы можете смыть.").append(funds).append("Продолжить?").toString(),
                        "Да ", "Нет ", (byte) 1);
                state = 5;
            } else if (cursorRow == 1) {
                state = 2;
                WindowUi.setInputValue(1);
            }
        } else if (key == 22) {
            state = 0;
        } else if (key == 3) {
            if (cursorColumn > 0) {
                cursorColumn--;
            }
        } else if (key == 1) {
            if (cursorColumn < 2) {
                cursorColumn++;
            }
        } else if (key == 0) {
            if (cursorRow > 0) {
                cursorRow--;
            }
        } else if (key == 2) {
            // cursorRow can only be 0 or 1.
            if (cursorRow == 0) {
                cursorRow++;
            }
        }
    }

    private void handleDigitKey(int key) {
        if (key == 21 || key == 5) {
            byte amount;
            // The entered value is cast to byte before use, and zero is ignored so nothing is
            // sent.
            if ((amount = (byte) WindowUi.getInputValue()) != 0) {
                if (state == 2) {
                    depositPoints(amount);
                } else if (state == 3) {
                    spendFunds(amount);
                }
            }
        } else if (key == 22) {
            // Back deletes a digit; when deleteDigit returns false, entry is abandoned and the
            // player returns to selection.
            if (!WindowUi.deleteDigit()) {
                state = 1;
            }
        } else {
            int digit;
            // Only the character codes '0' to '9' (48 to 57) from GameCanvas.pressedKey are added,
            // as digits 0 to 9.
            if (key != -1 && ((digit = GameCanvas.pressedKey) >= 48 & digit <= 57)) {
                WindowUi.appendDigit(digit - 48);
            }
        }
    }

    private void spendFunds(byte amount) {
        if (amount > 0) {
            int funds = getFunds();
            PlayerData playerData = PlayerData.getInstance();
            // Nothing is sent unless the player holds at least the requested number of items.
            if (funds >= amount) {
                byte first  = 0;
                byte second = 0;
                byte third  = 0;
                if (cursorColumn == 0) {
                    // Only the selected stat's slot carries the amount; the other two stay 0.
                    first = amount;
                } else if (cursorColumn == 1) {
                    second = amount;
                } else if (cursorColumn == 2) {
                    third = amount;
                }
                // The done flag is cleared before sending so update() waits for this request's
                // reply.
                ChoiceInput.setDone(false);
                // The trailing 0 marks the sub request; depositPoints sends 1.
                NetSender.sendWash(playerData.playerId, first, second, third, (byte) 0);
                state = 6;
                Fonts.frameCount = 0;
            } else {
                succeeded = false;
                WindowUi.setupTextList("Недостаточное кол-во опор, смытьё терпело неудачу!");
                state = 4;
            }
        }
    }

    private void depositPoints(byte amount) {
        if (amount > 0) {
            PlayerData playerData;
            PlayerStats stats;
            short armor;
            // Points come from stats.armor. With armor 5 and amount 3, armor drops to 2 and the
            // chosen stat gains 3.
            if ((armor = (stats = (playerData = PlayerData.getInstance()).stats).armor) >= amount)
            {
                stats.armor = (short) (armor - amount);
                byte first  = 0;
                byte second = 0;
                byte third  = 0;
                if (cursorColumn == 0) {
                    stats.luck += amount;
                    first = amount;
                } else if (cursorColumn == 1) {
                    stats.strength += amount;
                    second = amount;
                } else if (cursorColumn == 2) {
                    stats.endurance += amount;
                    third = amount;
                }
                // This path changes the stats locally and sends without waiting for a reply.
                succeeded = true;
                WindowUi.setupTextList("Успех");
                state = 4;
                NetSender.sendWash(playerData.playerId, first, second, third, (byte) 1);
            } else {
                succeeded = false;
                WindowUi.setupTextList("У вас нет очков.");
                state = 4;
            }
        }
    }

    /* ── Drawing ───────────────────────────────────────────────── */
    public final void paint(Graphics g) {
        drawDetails(g);
        if (state == 2 || state == 3) {
            WindowUi.drawNumberInputDialog(g, 33);
        } else if (state == 4) {
            WindowUi.drawTextList(g);
        } else if (state == 5) {
            WindowUi.drawConfirm(g);
        } else if (state == 6) {
            WindowUi.drawWaitScreen(g);
        }
        WindowUi.drawFooterButtons(g);
    }

    private void drawDetails(Graphics g) {
        WindowUi.drawFrame(g, originX - 2, originY - 3 - WindowUi.getFontHeight(), 168, 151 + WindowUi.getFontHeight());

        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        g.drawImage(UiImageCache.getPropBack(), originX, originY, 20);

        String statusText = WindowUi.getSpouseStatus(GameState3.getMode(), GameState3.getPlayerName());

        g.setColor(0xFFF799);
        g.drawString(PlayerData.getInstance().playerName, originX, originY - WindowUi.getFontHeight(), 20);
		g.drawString(statusText, ScreenSize.width >> 1, originY - WindowUi.getFontHeight(), 20);

        PlayerStats stats = PlayerData.getInstance().stats;
        PlayerStats active;

        // The rank strip shows one 24-pixel frame at index (side - 1) * 5 + rank through a 24 x 11
        // clip. Side 2, rank 3 gives frame 8, a shift of 192 pixels.
        byte side = (active = PlayerData.getInstance().activeStats).sideId;
        byte rank = active.getRank();
        g.setClip(originX + 31, originY + 0, 24, 11);
        g.drawImage(UiImageCache.getRankName(), originX + 31 - ((side - 1) * 5 + rank) * 24, originY + 0, 20);

        Actor actor = SlotTable.getSlot(0);
        UiImageCache.drawDigits(g, active.level, originX + 115, originY + 0);

        short shown;

        // Negative HP is shown as 0.
        UiImageCache.drawStatPair(g, shown = (shown = actor.hp) < 0 ? (short) 0 : shown, actor.maxHp, originX + 31,
                originY + 21);
        UiImageCache.drawStatPair(g, actor.mp, actor.maxMp, originX + 115, originY + 21);
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        // sideGroup 2 shows the magic icon and values; every other group shows the physical ones.
        if (active.sideGroup == 2) {
            g.drawImage(UiImageCache.getPropMagic(), originX + 0, originY + 35, 20);
            UiImageCache.drawLabelValue(g, active.wisdom, active.maxHealth, originX + 31, originY + 35);
        } else {
            g.drawImage(UiImageCache.getPropPhy(), originX + 0, originY + 35, 20);
            UiImageCache.drawLabelValue(g, active.intellect, active.charisma, originX + 31, originY + 35);
        }
        UiImageCache.drawDigits(g, active.bonus, originX + 115, originY + 35);
        UiImageCache.drawDigits(g, active.maxMana, originX + 31, originY + 49);
        UiImageCache.drawDigits(g, active.regen, originX + 115, originY + 49);
        int x;
        // Ratio as percent with two decimals. Exp 37 over 80 gives 3700 / 80 = 46, remainder
        // (3700 - 46*80) * 100 / 80 = 25, so 46.25.
        int y = (x = stats.exp) * 100;
        int pct = x * 100 / (x = active.exp);
        UiImageCache.drawSlashValue(g, pct, (y - pct * x) * 100 / x, originX + 0, originY + 90);
        int z = (x = stats.totalScore) * 100;
        int pct2 = x * 100 / (x = active.totalScore);
        UiImageCache.drawSlashValue(g, pct2, (z - pct2 * x) * 100 / x, originX + 0, originY + 118);
        UiImageCache.drawDigits(g, active.luck,        originX + 130, originY + 76);
        UiImageCache.drawDigits(g, active.strength,    originX + 130, originY + 90);
        UiImageCache.drawDigits(g, active.endurance,   originX + 130, originY + 104);
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        g.drawImage(UiImageCache.getSubPoint(), originX + 113, originY + 76, 20);
        g.drawImage(UiImageCache.getSubPoint(), originX + 113, originY + 90, 20);
        g.drawImage(UiImageCache.getSubPoint(), originX + 113, originY + 104, 20);
        g.drawImage(UiImageCache.getAddPoint(), originX + 153, originY + 76, 20);
        g.drawImage(UiImageCache.getAddPoint(), originX + 153, originY + 90, 20);
        g.drawImage(UiImageCache.getAddPoint(), originX + 153, originY + 104, 20);
        if (state == 1) {
            // The cursor is drawn 6 pixels right of the sub icon (row 0) or the add icon (row 1),
            // and 4 pixels below the stat line's top.
            int cursorX = originX + 113 + 40 * cursorRow;
            int cursorY = originY + 76 + 14 * cursorColumn + 4;
            cursorX += 6;
            Fonts.drawImage(g, UiImageCache.getMainPoint(), cursorX, cursorY, 8192);
        }
        UiImageCache.drawDigits(g, stats.armor, originX + 45, originY + 134);
    }

    private void resetState() {
        cursorRow   = 0;
        // Parks the stat line outside 0 to 2, so key 6 in the menu is what sets it to a real line.
        cursorColumn = 5;
        state = 0;
        resetCursor();
    }

    private void resetCursor() {
        cursorRow    = 0;
        cursorColumn = 5;
    }

    private static int getFunds() {
        // The funds are the count of 0x1200 items the player holds.
        return (PlayerData.getInstance().countItem((short) 0x1200));
    }
	
	public static void setChoice(int choice) {
		WashScreen.choice = choice;
	}

}
