/*
 * Drives a three-entry menu through a byte state machine: onKey reacts to player keys, update
 * polls WorldState for server replies, and paint draws whatever the current state shows. Choosing
 * a menu entry sends a request and waits in state 1. update then reads the reply's count and phase
 * to build a building list (state 2), an info text (state 11) or an awards text (state 9), or it
 * shows a per-entry message when the count is zero. From the building list the player picks a
 * choice (4), confirms (5) and types a gold amount (6); the bet is then sent and waited on in
 * state 8, and its answer is shown in state 7. From the awards text, a request is waited on in
 * state 10, and its result is shown in state 3 or 12.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TournamentScreen {
    private MainMenu2 owner;

    /**
     * Current step of the flow, 0 to 12; it selects the branch taken in onKey, update and paint.
     */
    private byte state;
    /**
     * Row in mainMenuItems; it also indexes messages when a reply has a count of zero, so each
     * menu row has its own message.
     */
    private int cursor;
    public static final String[] mainMenuItems = {"Налоги", "Трофеи", "Судейство"};

    /**
     * Row in names, and the index into WorldState.getBuildingList() used to open its choices and
     * to price and send a bet.
     */
    private int selectedIndex;
    private int scrollOffset;
    private String[] names;

    /**
     * Indexed by cursor, so it needs one entry for each of the three menu rows.
     */
    private String[] messages = {
        "Неподходящие время, для викторины",
        "Неподходящие время для получки военных трофеев!",
        "Неподходящие время для получки военных трофеев!"
    };

    /**
     * Row in itemTitles; it also selects the BetChoice whose type is sent with the bet.
     */
    private int itemIndex;
    private int itemOffset;
    private String[] itemTitles;
    private String[] itemDescriptions;
    /**
     * Amount from the last bet sent. It is kept so that a success reply in state 8 can subtract it
     * from both stat sets.
     */
    private int bet;

    public TournamentScreen(MainMenu2 owner) {
        this.owner = owner;
    }

    /**
     * Only cursor and state are cleared; names, the item lists and bet keep their old values until
     * a new reply or bet replaces them.
     */
    public final void reset() {
        this.cursor = 0;
        this.state = 0;
    }

    /**
     * Acts only in states 1, 8 and 10, and each branch clears its WorldState flag before using the
     * reply, so one reply is handled once.
     */
    public final void update() {
        byte phase;
        if (this.state == 1) {
            if (WorldState.getReady()) {
                WorldState.setReady(false);
                // The reply's entry count comes from getAreaId and its kind from getPhase. A count
                // of 0 shows the current row's message and goes to state 3, which leads back to
                // the main menu.
                byte count = WorldState.getAreaId();
                phase = WorldState.getPhase();
                if (count == 0) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(this.messages[this.cursor]);
                    WindowUi.setupTextList(buffer.toString());
                    this.state = 3;
                    return;
                }

                // Phase 0 copies one building name per entry into names for state 2, restarting
                // its selection and scroll at the top.
                if (phase == 0) {
                    this.names = new String[count];

                    for(int i = 0; i < count; ++i) {
                        if (phase == 0) {
                            this.names[i] = WorldState.getBuildingList()[i].name;
                        } else {
                            this.names[i] = WorldState.getNpcList()[i].title;
                        }
                    }

                    this.selectedIndex = 0;
                    this.scrollOffset = 0;
                    this.state = 2;
                    return;
                }

                // Phase 1 joins one paragraph per NPC entry, separated by two /m tokens, and wraps
                // it with the sizes 132 and 153 that paint uses for state 11.
                if (phase == 1) {
                    StringBuffer buffer = new StringBuffer();
                    ShopItem[] npcList = WorldState.getNpcList();

                    for(int i = 0; i < count; ++i) {
                        ShopItem npc = npcList[i];
                        if (i > 0) {
                            buffer.append("/m").append("/m");
                        }

                        buffer.append(" В ").append(npc.title).append("--").append(npc.subtitle);
                        buffer.append("Купить вопрос").append(WindowUi.formatMoney(npc.price)).append(". ");
                    }

                    WindowUi.showWrappedText(buffer.toString(), 132, 153);
                    this.state = 11;
                    return;
                }

                // Phase 2 builds the same paragraphs plus each entry's quantity as money. It wraps
                // them one font height shorter than phase 1 and leads to the awards text in state
                // 9.
                if (phase == 2) {
                    StringBuffer buffer = new StringBuffer();
                    ShopItem[] npcList = WorldState.getNpcList();

                    for(int i = 0; i < count; ++i) {
                        ShopItem npc = npcList[i];
                        if (i > 0) {
                            buffer.append("/m").append("/m");
                        }

                        buffer.append(" В ").append(npc.title).append("--").append(npc.subtitle);
                        buffer.append("Купить вопрос").append(WindowUi.formatMoney(npc.price)).append("Денежная награда");
                        buffer.append(WindowUi.formatMoney(npc.quantity));
                    }

                    WindowUi.showWrappedText(buffer.toString(), 132, 153 - WindowUi.getFontHeight());
                    this.state = 9;
                }
            }
        } else if (this.state == 8) {
            // The bet result code comes from getSelectedIndex. Only code 0 charges the stored bet,
            // subtracting it from both activeStats and stats. Each code then shows its text in
            // state 7, and dismissing that returns to the choice list.
            if (WorldState.getDirty()) {
                WorldState.setDirty(false);
                phase = WorldState.getSelectedIndex();
                StringBuffer buffer = new StringBuffer();
                if (phase == 0) {
                    buffer.append("Вы успешно представлены в викторине! ");
                    PlayerData.getInstance().activeStats.addMoney(-this.bet);
                    PlayerData.getInstance().stats.addMoney(-this.bet);
                } else if (phase == 1) {
                    buffer.append("Недостаок Золота");
                } else if (phase == 2) {
                    buffer.append("Вы хототите принять участие в викторине?");
                } else if (phase == 3) {
                    buffer.append("Вы проиграли...");
                } else if (phase == 4) {
                    buffer.append("Викторина закончена");
                } else if (phase == 5) {
                    buffer.append("Недостаточно денег, для участия в викторине.");
                }

                WindowUi.setupTextList(buffer.toString());
                this.state = 7;
            }
        } else if (this.state == 10 && WorldState.getVisible()) {
            WorldState.setVisible(false);
            phase = WorldState.getDirection();
            StringBuffer buffer = new StringBuffer();
            if (phase == 0) {
                buffer.append("Вы одержали победу").append(WindowUi.formatMoney(WorldState.getScrollY()));
                buffer.append("Деньги[[Q-Days]]*").append(WorldState.getScrollX());
                buffer.append("Налог ");
                // On a win, money in both stat sets is replaced with getZoom's value, not added
                // to. State 3 then leads back to the main menu.
                PlayerData.getInstance().stats.money = WorldState.getZoom();
                PlayerData.getInstance().activeStats.money = WorldState.getZoom();
                WindowUi.setupTextList(buffer.toString());
                this.state = 3;
                return;
            }

            if (phase == 1) {
                buffer.append("Недостаточно монет[Q-Days] , для оплаты налога.");
            } else if (phase == 2) {
                buffer.append("Минимальная сумма ставки");
                buffer.append(WorldState.getScrollX());
                buffer.append("Налогоплательщики Q-days");
            } else if (phase == 3) {
                buffer.append("Вы проиграли");
            }

            // The other codes show their text in state 12, and dismissing it returns to the awards
            // text.
            WindowUi.setupTextList(buffer.toString());
            this.state = 12;
        }
    }

    /**
     * Sends each key to the handler for the current state. States 1, 8 and 10 match no branch, so
     * keys are ignored while a request is pending.
     */
    public final void onKey(int key) {
        if (this.state == 0) {
            this.onMainKey(key);
        } else {
            if (this.state == 3) {
                // When handleKey returns true, the state 3 message gives way to the main menu.
                if (WindowUi.handleKey(key)) {
                    this.state = 0;
                    return;
                }
            } else {
                if (this.state == 2) {
                    this.onListKey(key);
                    return;
                }

                if (this.state == 4) {
                    this.onPickKey(key);
                    return;
                }

                if (this.state == 5) {
                    // In the confirm dialog, keys 5 and 21 open the gold input starting at 1, and
                    // key 22 returns to the choice list.
                    if (key == 5 || key == 21) {
                        WindowUi.setInputValue(1);
                        this.state = 6;
                    } else if (key == 22) {
                        this.state = 4;
                    }

                    return;
                }

                if (this.state == 6) {
                    this.onBetKey(key);
                    return;
                }

                if (this.state == 7) {
                    if (WindowUi.handleKey(key)) {
                        this.state = 4;
                    }

                    return;
                }

                if (this.state == 9) {
                    this.onAwardsKey(key);
                    return;
                }

                if (this.state == 11) {
                    // In the info text, keys 5, 21 and 22 all return to the main menu, and keys 3
                    // and 1 scroll it.
                    if (key != 5 && key != 21 && key != 22) {
                        if (key == 3) {
                            WindowUi.scrollWrappedUp();
                        } else if (key == 1) {
                            WindowUi.scrollWrappedDown();
                        }
                    } else {
                        this.state = 0;
                    }
                } else if (this.state == 12 && WindowUi.handleKey(key)) {
                    this.state = 9;
                }
            }

        }
    }

    /**
     * Key 6 resets Fonts.frameCount, sends the award request and waits in state 10. Keys 5, 21 and
     * 22 go back to the main menu, and keys 3 and 1 scroll the text.
     */
    private void onAwardsKey(int key) {
        if (key != 5 && key != 21 && key != 22) {
            if (key == 6) {
                Fonts.frameCount = 0;
                NetSender.sendTournamentRequest(PlayerData.getInstance().playerId);
                this.state = 10;
            } else if (key == 3) {
                WindowUi.scrollWrappedUp();
            } else if (key == 1) {
                WindowUi.scrollWrappedDown();
            }
        } else {
            this.state = 0;
        }
    }

    /**
     * Builds the gold amount one digit at a time. Key 22 removes a digit and backs out to the
     * choice list when deleteDigit returns false.
     */
    private void onBetKey(int key) {
        if (key != 21 && key != 5) {
            if (key == 22) {
                if (!WindowUi.deleteDigit()) {
                    this.state = 4;
                }
            } else {
                int pressed;
                // Any key other than -1 is checked against GameCanvas.pressedKey rather than the
                // key code passed in.
                if (key != -1) {
                    pressed = GameCanvas.pressedKey;
                    // only the digit keys '0'..'9' are accepted
                    if (pressed >= 48 & pressed <= 57) {
                        int digit = pressed - 48;
                        WindowUi.appendDigitLarge(digit);
                    }
                }
            }

        } else {
            // The typed value counts in units of 10000. With building.price 50000, an input of 3
            // gives 30000 and is refused with a minimum message, while an input of 5 gives 50000
            // and is sent.
            int amount = WindowUi.getInputValue() * 10000;
            BuildingDef building = WorldState.getBuildingList()[this.selectedIndex];
            if (amount < building.price) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Минимум золота");
                buffer.append(WindowUi.formatMoney(building.price));
                WindowUi.setupTextList(buffer.toString());
                this.state = 7;
            } else {
                Fonts.frameCount = 0;
                BetChoice option = building.choices[this.itemIndex];
                int playerId = PlayerData.getInstance().playerId;
                byte buildingId = building.id;
                byte optionType = option.type;
                // Stored before sending so that the success reply in state 8 knows how much to
                // charge.
                this.bet = amount;
                NetSender.sendBet(playerId, buildingId, optionType, amount);
                this.state = 8;
            }
        }
    }

    /**
     * Moves through the building's choices with the same scroll rule as the other lists; key 22
     * returns to the building list. Keys 5 and 21 show a confirm dialog built from the building's
     * price, label and note, and go to state 5.
     */
    private void onPickKey(int key) {
        if (key != 5 && key != 21) {
            if (key == 22) {
                this.state = 2;
            } else if (key == 3) {
                if (this.itemIndex > 0) {
                    --this.itemIndex;
                    if (this.itemOffset > this.itemIndex) {
                        --this.itemOffset;
                    }
                }
            } else if (key == 1) {
                if (this.itemIndex < this.itemTitles.length - 1) {
                    ++this.itemIndex;
                    if (this.itemOffset + WindowUi.getVisibleLineCount() <= this.itemIndex) {
                        ++this.itemOffset;
                    }
                }
            }

        } else {
            BuildingDef building = WorldState.getBuildingList()[this.selectedIndex];
            StringBuffer buffer = new StringBuffer();
            buffer.append("Максимум золота");
            buffer.append(WindowUi.formatMoney(building.price));
            buffer.append("В");
            buffer.append(building.label).append(building.note);
            buffer.append("Может быть извлечены для оплаты. Пример: покупка 10 до 3 невзгодам. Ким получит 30 платежей, основным включены.");
            WindowUi.showConfirm(buffer.toString(), "Ставка", "Назад", (byte)0);
            this.state = 5;
        }
    }

    /**
     * Keys 3 and 1 move through names with one-row scrolling; e.g. with 4 visible lines and offset
     * 0, moving to row 4 gives 0 + 4 <= 4, so offset becomes 1. Key 22 returns to the main menu.
     */
    private void onListKey(int key) {
        if (key != 5 && key != 21) {
            if (key == 22) {
                this.state = 0;
            } else if (key == 3) {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                    if (this.scrollOffset > this.selectedIndex) {
                        --this.scrollOffset;
                    }
                }
            } else if (key == 1) {
                if (this.selectedIndex < this.names.length - 1) {
                    ++this.selectedIndex;
                    if (this.scrollOffset + WindowUi.getVisibleLineCount() <= this.selectedIndex) {
                        ++this.scrollOffset;
                    }
                }
            }

        } else {
            byte phase;
            // A building's choices open only while WorldState.getPhase() is 0; in any other phase,
            // keys 5 and 21 do nothing here.
            if ((phase = WorldState.getPhase()) == 0) {
                BetChoice[] choices;
                int length = (choices = WorldState.getBuildingList()[this.selectedIndex].choices).length;
                this.itemTitles = new String[length];
                this.itemDescriptions = new String[length];

                // Titles and descriptions are filled side by side, one per BetChoice, so the same
                // index and offset address both.
                for(int i = 0; i < length; ++i) {
                    this.itemTitles[i] = choices[i].title;
                    this.itemDescriptions[i] = choices[i].body;
                }

                this.itemIndex = 0;
                this.itemOffset = 0;
                this.state = 4;
            }
        }
    }

    /**
     * Key 22 hands control back by setting the owner's state to 0. Keys 3 and 1 move the cursor,
     * which stops at either end without wrapping.
     */
    private void onMainKey(int key) {
        if (key != 5 && key != 21) {
            if (key == 22) {
                this.owner.state = 0;
            } else if (key == 3) {
                if (this.cursor > 0) {
                    --this.cursor;
                }
            } else if (key == 1) {
                if (this.cursor < mainMenuItems.length - 1) {
                    ++this.cursor;
                }
            }

        } else {
            // menu rows are sent to the server in a different order
            int choice = -1;
            // Cursor 0 sends 0, cursor 1 sends 2 and cursor 2 sends 1.
            if (this.cursor == 0) {
                choice = 0;
            } else if (this.cursor == 1) {
                choice = 2;
            } else if (this.cursor == 2) {
                choice = 1;
            }

            Fonts.frameCount = 0;
            // The ready flag is cleared before sending, so update in state 1 only reacts to a
            // reply that arrives after this request.
            WorldState.setReady(false);
            NetSender.sendSelectOption(PlayerData.getInstance().playerId, (byte)choice);
            this.state = 1;
        }
    }

    /**
     * Always draws the right frame, then picks content by state. States 0, 1 and 3 show the main
     * menu under a wait screen or message; state 2 shows the building list. States 4 to 8 show
     * choice titles beside their descriptions, with a confirm, gold input, message or wait
     * overlay. States 9, 10 and 12 show the wrapped text and a hint, with a wait or message
     * overlay; state 11 shows the wrapped text alone.
     */
    public final void paint(Graphics graphics) {
        WindowUi.drawRightFrame(graphics);
        if (this.state != 0 && this.state != 1 && this.state != 3) {
            if (this.state == 2) {
                graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                WindowUi.drawList(graphics, this.names, this.selectedIndex, this.scrollOffset, WindowUi.rightPanelX);
            } else if (this.state != 4 && this.state != 5 && this.state != 6 && this.state != 7 && this.state != 8) {
                if (this.state != 9 && this.state != 10 && this.state != 12) {
                    if (this.state == 11) {
                        WindowUi.drawWrapped(graphics, WindowUi.rightPanelX, WindowUi.panelTop, 132, 153);
                    }
                } else {
                    WindowUi.drawWrapped(graphics, WindowUi.rightPanelX, WindowUi.panelTop, 132, 153);
                    WindowUi.drawText(graphics, "1 получить", WindowUi.rightPanelX + 66, WindowUi.panelTop + 153 - 15 - WindowUi.getFontHeight());
                    if (this.state == 10) {
                        WindowUi.drawWaitScreen(graphics);
                    } else if (this.state == 12) {
                        WindowUi.drawTextList(graphics);
                    }
                }
            } else {
                graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                WindowUi.drawList(graphics, this.itemTitles, this.itemIndex, this.itemOffset, WindowUi.rightPanelX);
                // Descriptions start 50 pixels (132 - 82) right of the panel and use the same
                // index and offset, so they stay on the rows of their titles.
                WindowUi.drawPlainList(graphics, this.itemDescriptions, this.itemIndex, this.itemOffset, WindowUi.rightPanelX + 132 - 82);
                if (this.state == 5) {
                    WindowUi.drawConfirm(graphics);
                } else if (this.state == 6) {
                    WindowUi.drawGoldInputDialog(graphics, WindowUi.rightPanelX);
                } else if (this.state == 7) {
                    WindowUi.drawTextList(graphics);
                } else if (this.state == 8) {
                    WindowUi.drawWaitScreen(graphics);
                }
            }
        } else {
            graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            WindowUi.drawList(graphics, mainMenuItems, this.cursor, 0, WindowUi.rightPanelX);
            if (this.state == 1) {
                WindowUi.drawWaitScreen(graphics);
            } else if (this.state == 3) {
                WindowUi.drawTextList(graphics);
            }
        }
    }
}
