/*
 * Shows the quest log. open sets state 5, and tick then loads two icons, clears the quests-loaded
 * flag and requests the list. In state 2 it waits for ChoiceInput.isListLoaded and moves to the
 * list (state 0) or to a no-quests message (state 4). Confirming a quest requests its details
 * (state 3), which are then shown as a dialog (state 1) where confirm offers to give up the quest.
 * onKey dispatches by state to three handlers. Leaving unloads the icons and calls host.leave(9)
 * and back(0).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class QuestLogScreen {
    private ScreenController host;
    private byte selected = 0;
    private byte scrollTop = 0;
    /**
     * 5 sends the request, 2 waits for the list, 0 browses, 3 waits for details, 1 shows details,
     * 4 shows the no-quests message.
     */
    private byte state;

    public QuestLogScreen(ScreenController host) {
        this.host = host;
        this.selected = 0;
        this.scrollTop = 0;
        // Starts in state 2, waiting for the list without sending anything itself. open
        // goes through state 5, which does send a request.
        this.state = 2;
    }

    public final void open() {
        this.state = 5;
        Fonts.frameCount = 0;
    }

    public final void init() {
        // Loads the icons only; no request is sent here.
        loadImages();
    }

    private static void loadImages() {
        UiImageCache.loadImage83();
        UiImageCache.loadImage84();
    }

    private static void unloadImages() {
        UiImageCache.releaseImage83();
        UiImageCache.releaseImage84();
    }

    public final void tick() {
        if (this.state == 5) {
            loadImages();
            this.selected = 0;
            this.scrollTop = 0;
            this.state = 2;
            Fonts.frameCount = 0;
            ChoiceInput.setQuestsLoaded(false);
            NetSender.requestQuestLog(PlayerData.getInstance().playerId);
        } else if (this.state == 2) {
            if (ChoiceInput.isListLoaded()) {
                if (ChoiceInput.getQuestCount() > 0) {
                    this.state = 0;
                } else {
                    this.showNoQuests();
                }
            }
        } else if (this.state == 3) {
            if (ChoiceInput.isDescriptionReady()) {
                // The dialog uses the selected quest's title; index -1 marks that no give-up
                // question is open yet.
                WindowUi.showDialog(ChoiceInput.getQuestTitle(this.selected), ChoiceInput.getQuestDescription(), 132, 153);
                WindowUi.setSelectedIndex(-1);
                this.state = 1;
            }
        }

    }

    public final void onKey(int key) {
        if (this.state == 4) {
            this.onKeyResult(key);
        } else if (this.state == 0) {
            this.onKeyList(key);
        } else if (this.state == 1) {
            this.onKeyConfirm(key);
        }

    }

    private void onKeyResult(int key) {
        // Any confirm or back key leaves the message, unloading the icons before the screen
        // switches.
        if (key == 5 || key == 21 || key == 22) {
            unloadImages();
            this.host.leave(9);
            this.host.back(0);
        }

    }

    private void onKeyList(int key) {
        if (key != 5 && key != 21) {
            if (key == 22) {
                unloadImages();
                this.host.leave(9);
                this.host.back(0);
            } else if (key == 3) {
                if (ChoiceInput.getQuestCount() > 0 && this.selected > 0) {
                    --this.selected;
                    // Scrolls up only when the selection moves above the first visible row.
                    if (this.selected < this.scrollTop) {
                        --this.scrollTop;
                    }
                }
            } else if (key == 1 && ChoiceInput.getQuestCount() > 0 && this.selected < ChoiceInput.getQuestCount() - 1) {
                ++this.selected;
                // Same window rule as moving down elsewhere: with 5 visible lines and scrollTop 0,
                // selecting 5 sets scrollTop to 1.
                if (this.selected + 1 > this.scrollTop + WindowUi.getVisibleLineCount()) {
                    this.scrollTop = (byte)(this.selected + 1 - WindowUi.getVisibleLineCount());
                }
            }
        } else if (ChoiceInput.getQuestCount() > 0) {
            // Details are requested by quest id; the ready flag is cleared first so state 3 waits
            // for this reply.
            this.state = 3;
            Fonts.frameCount = 0;
            ChoiceInput.setDescriptionReady(false);
            NetSender.requestQuestDetail(PlayerData.getInstance().playerId, ChoiceInput.getQuestId(this.selected));
        }

    }

    private void onKeyConfirm(int key) {
        // index 1 means the "give up quest" question is open
        if (WindowUi.getSelectedIndex() == 1) {
            if (key == 5 || key == 21) {
                WindowUi.setSelectedIndex(-1);
                NetSender.sendQuestGiveUp(PlayerData.getInstance().playerId, ChoiceInput.getQuestId(this.selected));
                // The quest is dropped on the server and locally without waiting for a reply.
                ChoiceInput.removeQuest(this.selected);
                if (ChoiceInput.getQuestCount() > 0) {
                    // Removing the last quest moves the selection up: 3 quests, selected 2,
                    // scrollTop 2 leaves selected 1 and scrollTop 1.
                    if (this.selected >= ChoiceInput.getQuestCount()) {
                        --this.selected;
                        if (this.selected < this.scrollTop) {
                            --this.scrollTop;
                        }
                    }

                    this.state = 0;
                } else {
                    // With no quests left the selection becomes -1 and the no-quests message takes
                    // over.
                    this.selected = -1;
                    this.showNoQuests();
                }
            } else if (key == 22) {
                // Back closes only the question and keeps the details dialog open.
                WindowUi.setSelectedIndex(-1);
            }
        } else if (key == 5 || key == 21) {
            // The first confirm only asks; setting index 1 makes the next confirm give up the
            // quest.
            WindowUi.showYesNo("Вы хотите отказаться от квеста?", (byte)1);
            WindowUi.setSelectedIndex(1);
        } else if (key == 22) {
            this.state = 0;
        } else if (key == 3) {
            WindowUi.scrollDialogUp();
        } else if (key == 1) {
            WindowUi.scrollDialogDown();
        }

    }

    public final void paint(Graphics graphics) {
        // States 5, 2 and 3 show the wait screen while a server reply is pending.
        if (this.state != 5 && this.state != 2 && this.state != 3) {
            if (this.state == 0) {
                this.paintList(graphics);
            } else if (this.state == 1) {
                this.paintConfirm(graphics);
            } else if (this.state == 4) {
                this.host.mainMenu.paint(graphics, true);
                WindowUi.drawTextList(graphics);
            }
        } else {
            WindowUi.drawWaitScreen(graphics);
        }

    }

    private void paintConfirm(Graphics graphics) {
        WindowUi.drawLeftFrame(graphics);
        this.host.mainMenu.paint(graphics, true);
        WindowUi.drawDialog(graphics, false, 33, WindowUi.panelTop, 132, 153);
        WindowUi.drawLeftRightLabels(graphics, "Отказаться", "Назад", 16777215, 45, WindowUi.panelTop, 108, 141);
        // The yes/no overlay is drawn only while the give-up question is open.
        if (WindowUi.getSelectedIndex() != -1) {
            WindowUi.drawConfirm(graphics);
        }

    }

    private void paintList(Graphics graphics) {
        WindowUi.drawLeftFrame(graphics);
        this.host.mainMenu.paint(graphics, true);
        if (ChoiceInput.getQuestCount() > 0) {
            WindowUi.drawScrollableFrame(graphics, 33, 0, WindowUi.getContentTop(), ChoiceInput.getQuestCount(), this.scrollTop, WindowUi.getVisibleLineCount(), WindowUi.getFontHeight());
            WindowUi.drawPlainList(graphics, ChoiceInput.getQuestTitles(), this.selected, this.scrollTop, 33);
            int iconTop = WindowUi.getContentTop() + 1;
            // Quests left from the first visible row; caps the icon loop on the last rows.
            int remaining = ChoiceInput.getQuestCount() - this.scrollTop;

            for(int row = 0; row < WindowUi.getVisibleLineCount() & row < remaining; ++row) {
                // Done quests get image 83 and others image 84, drawn TOP|LEFT at x 135, one font
                // height apart.
                graphics.drawImage(ChoiceInput.isQuestDone((byte)(row + this.scrollTop)) ? UiImageCache.getImage83() : UiImageCache.getImage84(), 135, iconTop + row * WindowUi.getFontHeight(), 20);
            }
        }

        WindowUi.drawFooterButtons(graphics);
    }

    private void showNoQuests() {
        // State 4 shows this text; confirm or back leaves the screen.
        WindowUi.setupTextList("Квестов нет");
        this.state = 4;
    }
}
