/*
 * Shows a seven-row list of chat channels. Row 0 opens the combined log, and rows 1 to 6 each show
 * an open or closed status that Fonts reads from the PlayerData.flags byte. Keys 0 and 2 on rows 1
 * to 6 toggle that row's state locally and mark the screen changed. The new flags reach the server
 * only through commitChange, when the player selects a row, goes back or leaves for game state 1.
 * Selecting a row sets the ChatLog filter to the row's channel code (-1 for row 0), opens screen 7
 * and records screen 4 as the one to return to. toCode is the one row-to-code mapping, used by key
 * handling, selection and painting alike.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatChannelScreen {
    private ScreenController owner;
    private int cursor;
    private int scrollOffset;
    public static final String[] tabNames = {
        "Все", "Приват", "Команда", "Локация", "Клан", "Раса", "Мир"
    };
    /**
     * True after a toggle that has not been sent yet; commitChange clears it before sending, so
     * each batch of toggles is sent once.
     */
    private boolean changed;

    public ChatChannelScreen(ScreenController owner) {
        this.owner = owner;
        reset();
    }

    public final void reset() {
        changed = false;
        scrollOffset = 0;
        WindowUi.setDialogOpen(false);
    }

    public static void setReady() {
        GameLoop.needsRepaint = true;
    }

    public final void onKey(int key) {
        // While a dialog is shown, every key returns here, so the list and flags cannot change
        // underneath it.
        if (WindowUi.isDialogOpen()) {
            if (key == 5 || key == 21 || key == 22) {
                WindowUi.setDialogOpen(false);
            }
            return;
        }

        if (key == 5 || key == 21) {
            if (changed) {
                commitChange();
            }
            openItem(cursor);
        } else if (key == 22) {
            if (changed) {
                commitChange();
            }
            // Pending changes are committed before leaving, so toggles are not lost on exit.
            owner.leave(4);
            owner.back(0);
        } else if (key == 10) {
            if (changed) {
                commitChange();
            }
            owner.mainMenu.releaseImages();
            owner.leave(4);
            GameState.changeState(1);
        } else if (key == 3) {
            // Moving up scrolls only when the cursor goes above the first visible row.
            if (cursor > 0) {
                cursor--;
                if (scrollOffset > cursor) {
                    scrollOffset--;
                }
            }
        } else if (key == 1) {
            if (cursor < tabNames.length - 1) {
                cursor++;
                // Scrolls one row once the cursor passes the last visible line; e.g. with 5
                // visible lines and offset 0, moving to row 5 gives 0 + 5 <= 5, so offset becomes
                // 1.
                if (scrollOffset + WindowUi.getVisibleLineCount() <= cursor) {
                    scrollOffset++;
                }
            }
        } else if (key == 0 || key == 2) {
            // Row 0 has no channel code and so nothing to toggle.
            if (cursor > 0) {
                PlayerData data = PlayerData.getInstance();
                byte current = data.flags;
                byte type = toCode(cursor);
                // The state is read, inverted and written back as one new flags byte, so a second
                // press restores the first.
                data.flags = Fonts.applyOpen(current, type, !Fonts.isOpen(current, type));
                changed = true;
            }
        }
    }

    private void commitChange() {
        changed = false;
        PlayerData data = PlayerData.getInstance();
        // The whole flags byte is sent, not just the toggled channel.
        NetSender.sendOption(data.playerId, (byte) 1, data.flags);
    }

    private void openItem(int index) {
        ChatLog.setFilterType(index == 0 ? (byte) -1 : toCode(index));
        owner.open(7);
        ScreenController.setReturnScreen(4);
    }

    public final void paint(Graphics graphics) {
        WindowUi.drawLeftFrame(graphics);
        int visibleLines = WindowUi.getVisibleLineCount();
        int fontHeight = WindowUi.getFontHeight();
        WindowUi.drawScrollableFrame(graphics, 33,
                WindowUi.panelTop, 15,
                tabNames.length, scrollOffset, visibleLines, fontHeight);
        owner.mainMenu.paint(graphics, true);

        graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        WindowUi.drawList(graphics, tabNames, cursor, scrollOffset, 33);

        PlayerData data = PlayerData.getInstance();
        fontHeight = WindowUi.getFontHeight();
        int listY = WindowUi.panelTop + 15;
        Font font = graphics.getFont();
        int statusWidth = Math.max(font.stringWidth("\u041e\u0442\u043a\u0440."), font.stringWidth("\u0417\u0430\u043a\u0440."));

        // Each visible line maps to list row row + scrollOffset.
        for (byte row = 0; row < WindowUi.getVisibleLineCount(); row++) {
            // Row 0 gets no status text, and lines past the seventh row draw none either.
            if (row + scrollOffset > 0 & row + scrollOffset < tabNames.length) {
                byte filterCode = toCode(row + scrollOffset);
                boolean open = Fonts.isOpen(data.flags, filterCode);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(open ? "\u041e\u0442\u043a\u0440." : "\u0417\u0430\u043a\u0440.",
                        129, listY + fontHeight * row + 1, 20);
            }

            // Arrows bracket the status text only on the cursor row, and never on row 0, which
            // cannot be toggled.
            if (row + scrollOffset == cursor && cursor != 0) {
                UiImageCache.drawArrowLeft(graphics, 120,
                        listY + fontHeight * row + 3);
                // The right arrow sits 2 pixels past the status text, which starts at x 129 and is
                // measured as the wider of its two words.
                UiImageCache.drawArrowRight(graphics, 129 + statusWidth + 2,
                        listY + fontHeight * row + 3);
            }
        }

        if (WindowUi.isDialogOpen()) {
            WindowUi.drawTextList(graphics);
        }

        WindowUi.drawFooterButtons(graphics);
    }

    // maps a tab row to its channel code; row 0 ("all") has none
    private static byte toCode(int index) {
        // Any index outside 1 to 6 also falls through to -1.
        byte code = -1;
        if (index == 1) {
            code = 5;
        } else if (index == 2) {
            code = 3;
        } else if (index == 3) {
            code = 2;
        } else if (index == 4) {
            code = 4;
        } else if (index == 5) {
            code = 1;
        } else if (index == 6) {
            code = 0;
        }
        return code;
    }
}
