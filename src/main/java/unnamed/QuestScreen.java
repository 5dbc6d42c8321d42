/*
 * Lets the player browse, inspect and accept the quests offered by the current NPC, sending
 * requests through NetSender and reading the replies from CardData. The byte state drives
 * everything. update is polled to send the list request (state 6) and to wait for the list (1) or
 * the acceptance reply (3). handleKey routes keys to the list, details, result or error handler,
 * and paint draws a wait screen or the matching panels. selectedIndex and scrollOffset index
 * CardData's quest list, so they are adjusted whenever that list shrinks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class QuestScreen {
    private NpcScreenHost canvas;
    // 0 list, 1 waiting for list, 2 details, 3 waiting for answer, 4 result message, 5 error message, 6 reload
    private byte state;
    /**
     * Index into CardData's quest list; -1 means nothing is selected.
     */
    private byte selectedIndex;
    /**
     * First list row shown, kept so that selectedIndex stays inside the visible window.
     */
    private byte scrollOffset;
    /**
     * Indexed by the acceptance status code; codes outside 0 to 4 get a generic error text
     * instead.
     */
    private final String[] messages = {"Квест принят!", "Список квестов полон", "Квест выполнен", "Рюкзак полон", "Вы уже взяли данный квест!"};

    public QuestScreen(NpcScreenHost canvas) {
        this.canvas = canvas;
        // Starts out waiting with no selection; resetState sets state 6 so that the next update
        // sends the request.
        this.state = 1;
        this.selectedIndex = -1;
        this.scrollOffset = 0;
    }

    public final void resetState() {
        // Only marks a reload; the request itself goes out on the next update call.
        this.state = 6;
        Fonts.frameCount = 0;
    }

    public final void update() {
        if (this.state == 6) {
            this.state = 1;
            Fonts.frameCount = 0;
            // Cleared before sending so that an earlier list cannot end the wait.
            CardData.setQuestListReceived(false);
            NetSender.sendQuestListRequest(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId(), (byte)0);
            // The selection restarts at the first row because the new list replaces whatever was
            // indexed before.
            this.selectedIndex = 0;
            this.scrollOffset = 0;
            return;
        }
        if (this.state == 1) {
            if (CardData.isQuestListReceived()) {
                // An empty list shows an error message in state 5 instead, and dismissing it
                // leaves the screen.
                if (CardData.getQuestCount() > 0) {
                    this.state = 0;
                    return;
                } else {
                    WindowUi.setupTextList("Невозможно взять квест");
                    this.state = 5;
                    return;
                }
            }
        } else if (this.state == 3 && CardData.isQuestResponseReceived()) {
            byte status;
            if ((status = CardData.getQuestResponseStatus()) == 0) {
                // Status 0 removes the accepted quest locally, then clamps the selection. For
                // example, with 3 quests left and selectedIndex 3, the index becomes 2, and if
                // scrollOffset was 3 it drops to 2 so that the row stays visible.
                CardData.removeQuest(this.selectedIndex);
                if (CardData.getQuestCount() == 0) {
                    this.selectedIndex = -1;
                } else if (this.selectedIndex >= CardData.getQuestCount()) {
                    this.selectedIndex--;
                    if (this.selectedIndex < this.scrollOffset) {
                        this.scrollOffset--;
                    }
                }
            }
            StringBuffer buffer = new StringBuffer();
            if (status < this.messages.length && status >= 0) {
                buffer.append(this.messages[status]);
            } else {
                buffer.append("Неожиданная ошибка ");
            }
            WindowUi.setupTextList(buffer.toString());
            this.state = 4;
            // When no quests remain, the NPC's quest state is cleared and quests are marked
            // unavailable, so the result handler leaves the screen.
            if (CardData.getQuestCount() == 0) {
                CardData.setQuestState(NpcScreenHost.getNpcId(), (byte)0);
                NpcScreenHost.setQuestsAvailable(false);
            }
        }
    }

    public final void handleKey(int i) {
        if (this.state == 5) {
            this.handleErrorKey(i);
            return;
        }
        if (this.state == 0) {
            this.handleListKey(i);
            return;
        }
        if (this.state == 2) {
            this.handleConfirmKey(i);
            return;
        }
        if (this.state == 4) {
            this.handleResultKey(i);
        }
    }

    private void handleResultKey(int i) {
        // Keys 5, 21 and 22 dismiss the message; keys 3 and 1 scroll it.
        if (i != 5 && i != 21 && i != 22) {
            if (i == 3) {
                WindowUi.scrollListUp();
                return;
            }
            if (i == 1) {
                WindowUi.scrollListDown();
            }
            return;
        }
        // Returns to the list if quests remain; otherwise it leaves, reopening screen 16 when the
        // NPC dialog is active.
        if (CardData.getQuestCount() > 0) {
            this.state = 0;
            return;
        }
        if (NpcScreenHost.isNpcDialogActive()) {
            this.canvas.leave(2);
            this.canvas.open(16);
            return;
        }
        this.canvas.leave(2);
        this.canvas.back(0);
    }

    private void handleErrorKey(int i) {
        if (WindowUi.handleKey(i)) {
            this.canvas.leave(2);
            this.canvas.back(16);
        }
    }

    private void handleConfirmKey(int i) {
        if (i == 5 || i == 21) {
            // Cleared before sending so that state 3 in update waits for the reply to this
            // acceptance.
            CardData.setQuestResponseReceived(false);
            // The quest id at the selection is sent, not the list index.
            short questId = CardData.getQuestId(this.selectedIndex);
            NetSender.sendAcceptQuest(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId(), questId);
            this.state = 3;
            Fonts.frameCount = 0;
            return;
        }
        if (i == 22) {
            this.state = 0;
            return;
        }
        if (i == 3) {
            WindowUi.scrollDialogUp();
            return;
        }
        if (i == 1) {
            WindowUi.scrollDialogDown();
        }
    }

    private void handleListKey(int i) {
        // Keys 5 and 21 open the details, but only when the list is non-empty.
        if (i == 5 || i == 21) {
            if (CardData.getQuestCount() > 0) {
                this.showDetails();
                return;
            }
            return;
        }
        if (i == 22) {
            this.canvas.leave(2);
            this.canvas.back(16);
        } else {
            if (i == 3) {
                // Moving up stops at row 0 and pulls the scroll offset back when the selection
                // passes above the first visible row.
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                    if (this.selectedIndex < this.scrollOffset) {
                        --this.scrollOffset;
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
            if (i == 1) {
                // Moving down stops at the last quest. With 5 visible lines, offset 0 and the
                // selection moving from 4 to 5, 5 + 1 > 0 + 5, so the offset becomes 5 + 1 - 5 =
                // 1.
                if (this.selectedIndex >= CardData.getQuestCount() - 1) {
                    return;
                }
                ++this.selectedIndex;
                if (this.selectedIndex + 1 > this.scrollOffset + WindowUi.getVisibleLineCount()) {
                    this.scrollOffset = (byte)(this.selectedIndex + 1 - WindowUi.getVisibleLineCount());
                }
            }
        }
    }

    private void showDetails() {
        // Builds the detail text from the description, the fixed and choice rewards, and the money
        // and experience, with "/m" inserted between sections.
        QuestInfo quest = CardData.getQuest(this.selectedIndex);
        StringBuffer buffer = new StringBuffer();
        buffer.append(quest.description);
        Item2 reward;
        if (quest.getRewardCount() > 0) {
            buffer.append("/m");
            buffer.append("/m");
            buffer.append("Награда");
            // Both reward arrays are scanned as 5 slots; only slots with a positive id are
            // shown.
            for (int j = 0; j < 5; ++j) {
                if ((reward = quest.rewards[j]).id > 0) {
                    buffer.append("/m");
                    buffer.append(ItemNames.getName(reward.id));
                    ItemTemplate info;
                    // The type name is added only when requiredType is positive and not 3.
                    if ((((info = ItemCatalog.get(reward.id)).requiredType > 0 ? 1 : 0) & (info.requiredType != 3 ? 1 : 0)) != 0) {
                        buffer.append("/");
                        buffer.append(WindowUi.getTypeName(info.requiredClass, info.requiredType));
                    }
                    // Each reward line ends with "*" and the item count.
                    buffer.append("*");
                    buffer.append(reward.count);
                }
            }
        }
        if (quest.getChoiceRewardCount() > 0) {
            buffer.append("/m");
            buffer.append("/m");
            buffer.append("Выберите одно вознаграждение");
            for (int j = 0; j < 5; ++j) {
                if ((reward = quest.choiceRewards[j]).id > 0) {
                    buffer.append("/m");
                    buffer.append(ItemNames.getName(reward.id));
                    ItemTemplate info;
                    if ((((info = ItemCatalog.get(reward.id)).requiredType > 0 ? 1 : 0) & (info.requiredType != 3 ? 1 : 0)) != 0) {
                        buffer.append("/");
                        buffer.append(WindowUi.getTypeName(info.requiredClass, info.requiredType));
                    }
                    buffer.append("*");
                    buffer.append(reward.count);
                }
            }
        }
        // Money and experience are appended after a single "/m" separator, on the same entry.
        if (quest.money > 0 || quest.experience > 0) {
            buffer.append("/m");
            buffer.append("При выполнение квеста: ");
            if (quest.money > 0) {
                buffer.append("Деньги ");
                buffer.append(WindowUi.formatMoney(quest.money));
                if (quest.experience > 0) {
                    buffer.append("Получите опыт ");
                    buffer.append(quest.experience);
                }
            } else if (quest.experience > 0) {
                buffer.append("Опыт ");
                buffer.append(quest.experience);
            }
        }
        // Uses the same 132 by 153 size that paint passes to drawDialog in state 2.
        WindowUi.showDialog(CardData.getQuestTitle(this.selectedIndex), buffer.toString(), 132, 153);
        this.state = 2;
    }

    public final void paint(Graphics graphics) {
        // States 1, 3 and 6 all wait on the server, so they only show the wait screen.
        if (this.state == 1 || this.state == 3 || this.state == 6) {
            WindowUi.drawWaitScreen(graphics);
            return;
        }
        if (this.state == 5) {
            // The error message draws the NPC menu with false, unlike the other states, which pass
            // true.
            this.canvas.npcMenu.paint(graphics, false);
            WindowUi.drawTextList(graphics);
            return;
        }
        if (this.state == 0 || this.state == 4) {
            this.canvas.npcMenu.paint(graphics, true);
            WindowUi.drawLeftFrame(graphics);
            this.paintList(graphics);
            // In state 4 the result message is drawn over the still visible list.
            if (this.state == 4) {
                WindowUi.drawTextList(graphics);
            }
            return;
        }
        if (this.state == 2) {
            this.canvas.npcMenu.paint(graphics, true);
            WindowUi.drawLeftFrame(graphics);
            WindowUi.drawDialog(graphics, false, 33, WindowUi.panelTop, 132, 153);
            WindowUi.drawFooterButtons(graphics);
            WindowUi.drawLeftRightLabels(graphics, "Принять ", "Отказаться", 16777215, 45, WindowUi.panelTop, 108, 141);
        }
    }

    private void paintList(Graphics graphics) {
        // The clip is reset to the full screen before the frame and list are drawn.
        graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        if (CardData.getQuestCount() > 0) {
            int length = CardData.getQuestTitles().length;
            int i = WindowUi.getVisibleLineCount();
            // The frame gets the total title count together with the scroll offset and the visible
            // line count.
            WindowUi.drawScrollableFrame(graphics, 33, WindowUi.panelTop, 15, length, this.scrollOffset, i, WindowUi.getFontHeight());
            WindowUi.drawList(graphics, CardData.getQuestTitles(), this.selectedIndex, this.scrollOffset, 33);
        }
        WindowUi.drawFooterButtons(graphics);
    }
}
