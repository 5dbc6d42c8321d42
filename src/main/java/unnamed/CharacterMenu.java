/*
 * Shows a right-panel list with a main list and a sub list. The sub list is reached from the last
 * main item. Confirming any other item sends a numbered request to the server. The reply text is
 * then shown in a scrollable wrapped-text panel. State 0 is browsing, state 1 waits for the reply
 * and state 2 shows it. poll must run each frame to move from 1 to 2 once AccessFlags reports text
 * ready. Back in the main list hands control to MainMenu2 by setting its state to 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CharacterMenu {
    private MainMenu2 screen;
    /**
     * 0 browsing the list, 1 waiting for the server's text, 2 showing that text.
     */
    private byte state;
    private byte cursor;
    /**
     * First visible row; key handling keeps the cursor between scrollTop and scrollTop plus the
     * visible line count minus one.
     */
    private byte scrollTop;
    /**
     * 0 shows mainItems, 1 shows subItems; cursor and scrollTop index whichever list is active.
     */
    private byte mode;
    /**
     * savedCursor and savedScroll hold the main list position while the sub list is open, and are
     * restored when back is pressed there.
     */
    private byte savedCursor;
    private byte savedScroll;
    private String[] mainItems = new String[]{"Свойство", "Бои", "Навыки", "Ознакомтесь...", "Очищение", "Улучшение экепировки", "Деньги [Q-days]", "Предметы для пэта", "Питомцы", "Скрещивание пэтов", "Вылупление пэта", "Регестрация", "Введение", "Сундуки"};
    private String[] subItems = new String[]{"Лучшая экепировка", "Сокровище", "Изумруды"};

    public CharacterMenu(MainMenu2 screen) {
        this.screen = screen;
    }

    /**
     * mode and the saved main-list position are left as they are, so a reset while in the sub list
     * reopens at the top of the sub list.
     */
    public final void reset() {
        this.cursor = 0;
        this.scrollTop = 0;
        this.state = 0;
    }

    public final void poll() {
        // Clearing the flag consumes the reply, so the same text is not wrapped again on the next
        // frame; the text is wrapped to the 132 by 153 panel.
        if (this.state == 1 && AccessFlags.isTextReady()) {
            AccessFlags.setTextReady(false);
            WindowUi.showWrappedText(AccessFlags.getText(), 132, 153);
            this.state = 2;
        }

    }

    public final void onKey(int key) {
        byte choice;
        if (this.state == 0) {
            // Keys 5 and 21 both confirm and go to the else branch; 22 is back, 3 moves up, 1
            // moves down.
            if (key != 5 && key != 21) {
                if (key == 22) {
                    if (this.mode == 0) {
                        this.screen.state = 0;
                    } else if (this.mode == 1) {
                        this.mode = 0;
                        this.cursor = this.savedCursor;
                        this.scrollTop = this.savedScroll;
                    }
                } else if (key == 3) {
                    if (this.cursor > 0) {
                        --this.cursor;
                        // Scrolls up by one only when the cursor moves above the first visible
                        // row.
                        if (this.cursor < this.scrollTop) {
                            --this.scrollTop;
                        }
                    }
                } else if (key == 1) {
                    if (this.cursor < (this.mode == 0 ? this.mainItems.length : this.subItems.length) - 1) {
                        ++this.cursor;
                        // Example: with 5 visible lines and scrollTop 0, moving to cursor 5 gives
                        // 6 > 5, so scrollTop becomes 1 and rows 1 to 5 show.
                        if (this.cursor + 1 > this.scrollTop + WindowUi.getVisibleLineCount()) {
                            this.scrollTop = (byte)(this.cursor + 1 - WindowUi.getVisibleLineCount());
                        }
                    }
                }
            } else {
                if (this.mode == 0) {
                    // the last item opens the sub list
                    if (this.cursor == this.mainItems.length - 1) {
                        this.mode = 1;
                        this.savedCursor = this.cursor;
                        this.cursor = 0;
                        this.savedScroll = this.scrollTop;
                        this.scrollTop = 0;
                        return;
                    }

                    // Main index maps to request code 4 + cursor, and codes above 14 are shifted
                    // by one so 15 is never sent. Cursor 10 gives 14, 11 gives 16 and 12 gives 17;
                    // 13 never gets here.
                    choice = (byte)(4 + this.cursor);
                    if (choice > 14) {
                        ++choice;
                    }
                } else {
                    if (this.mode != 1) {
                        return;
                    }

                    // Sub list items send codes 18, 19 and 20.
                    choice = (byte)(18 + this.cursor);
                }

                Fonts.frameCount = (byte)0;
                // The ready flag is cleared before sending, so only a reply that arrives after
                // this request moves poll to state 2.
                AccessFlags.setTextReady(false);
                NetSender.sendMenuChoice(PlayerData.getInstance().playerId, choice);
                this.state = 1;
            }
        } else if (this.state == 2) {
            // Closing the reply returns to the list with the cursor where it was.
            if (key == 5 || key == 21 || key == 22) {
                this.state = 0;
                return;
            }

            if (key == 3) {
                WindowUi.scrollWrappedUp();
            } else if (key == 1) {
                WindowUi.scrollWrappedDown();
            }
        }

    }

    public final void paint(Graphics graphics) {
        // State 2 draws only the reply panel; states 0 and 1 draw the list.
        if (this.state != 0 && this.state != 1) {
            if (this.state == 2) {
                graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                WindowUi.drawRightFrame(graphics);
                WindowUi.drawFrame(graphics, WindowUi.rightPanelX, WindowUi.panelTop, 132, 153);
                WindowUi.drawWrapped(graphics, WindowUi.rightPanelX, WindowUi.panelTop, 132, 153);
            }
        } else {
            graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            WindowUi.drawRightFrame(graphics);
            int itemCount = this.mode == 0 ? this.mainItems.length : this.subItems.length;
            int visibleLines = WindowUi.getVisibleLineCount();
            // Item count, scrollTop and visible line count come from the same values the key
            // handling uses, so the frame and the list agree.
            WindowUi.drawScrollableFrame(graphics, WindowUi.rightPanelX - 133 - 8, WindowUi.panelTop, 15, itemCount, this.scrollTop, visibleLines, WindowUi.getFontHeight());
            WindowUi.drawList(graphics, this.mode == 0 ? this.mainItems : this.subItems, this.cursor, this.scrollTop, WindowUi.rightPanelX);
            // While waiting, the list stays drawn beneath the wait overlay.
            if (this.state == 1) {
                WindowUi.drawWaitScreen(graphics);
            }
        }

    }
}
