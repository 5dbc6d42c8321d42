/*
 * Runs a two-state divorce dialog inside an NPC screen host. tryDivorce picks the state from
 * GameState3.getMode() and the player's count of item 4625, then sets up either a yes/no confirm
 * (state 0) or a text message (state 1). handleKey and paint both branch on that state, so
 * tryDivorce must run first to set the state and load the window content they draw. Confirming
 * sends the divorce request through NetSender and switches to the message, and every exit goes
 * through the host's leave(33) then back(0).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DivorceScreen {
    private NpcScreenHost parent;
    /**
     * 0 while the confirm prompt is up, 1 while a message is shown.
     */
    private byte state;

    public DivorceScreen(NpcScreenHost host) {
        this.parent = host;
    }

    /**
     * 模式为 1 或 2 且持有物品 4625 时询问是否离婚，否则显示提示。
     */
    public final void tryDivorce() {
        if (GameState3.getMode() != 2 && GameState3.getMode() != 1) {
            this.state = 1;
            WindowUi.setupTextList("\u0412\u044b \u0432\u0441\u0451 \u0435\u0449\u0435 \u043d\u0435\u043c\u043e\u0436\u0435\u0442\u0435 \u0436\u0435\u043d\u0438\u0442\u0441\u044f");
            return;
        }
        if (PlayerData.getInstance().countItem((short) 4625) > 0) {
            WindowUi.showConfirm("\u0420\u0430\u0441\u0441\u0442\u043e\u0440\u0433\u043d\u0443\u0442\u044c \u0431\u0440\u0430\u043a?",
                    "\u0414\u0430 ", "\u041d\u0435\u0442", (byte) 2);
            this.state = 0;
            return;
        }
        this.state = 1;
        WindowUi.setupTextList("\u0412\u044b \u043d\u0435 \u0438\u043c\u0435\u0435\u0442\u0435 \u043a\u043d\u0438\u0433\u0438...");
    }

    public final void handleKey(int key) {
        if (this.state == 0) {
            if (key == 21 || key == 5) {
                // The request is sent without waiting for a reply, and the result message is shown
                // at once.
                NetSender.divorce(PlayerData.getInstance().playerId);
                this.state = 1;
                WindowUi.setupTextList("\u0412\u044b \u0440\u0430\u0437\u0432\u0435\u0434\u0435\u043d\u044b!");
                return;
            }
            // Declining leaves exactly as closing the message does.
            if (key == 22) {
                parent.leave(33);
                parent.back(0);
                return;
            }
        } else if (this.state == 1) {
            handleResultKey(key);
        }
    }

    public final void paint(Graphics graphics) {
        // The NPC menu is drawn first as the backdrop, and the dialog is drawn over it.
        parent.npcMenu.paint(graphics, true);
        if (this.state == 0) {
            WindowUi.drawConfirm(graphics);
            return;
        }
        if (this.state == 1) {
            paintResult(graphics);
        }
    }

    private void handleResultKey(int key) {
        if (key == 21 || key == 5 || key == 22) {
            this.parent.leave(33);
            this.parent.back(0);
        }
    }

    private static void paintResult(Graphics graphics) {
        WindowUi.drawTextList(graphics);
    }
}
