/*
 * Shows the player's message list as scrollable wrapped text. start() clears ClanData's ready flag
 * and sends the request. update() is polled until the list arrives, then formats it and moves to
 * state 1. In state 1, handleKey scrolls the text or returns to the controller.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageScreen {
    private ScreenController manager;
    private int state;

    public MessageScreen(ScreenController manager) {
        this.manager = manager;
    }

    public final void start() {
        ClanData.setMessageListReady(false);
        NetSender.requestMessages(PlayerData.getInstance().playerId);
        this.state = 0;
        Fonts.frameCount = 0;
    }

    public final void handleKey(int key) {
        if (this.state == 1) {
            // In state 1, select or back leaves the screen; keys are ignored while still waiting.
            if (key == 5 || key == 21 || key == 22) {
                this.manager.leave(23);
                this.manager.back(22);
                return;
            }

            if (key == 3) {
                WindowUi.scrollWrappedUp();
            } else if (key == 1) {
                WindowUi.scrollWrappedDown();
            }
        }
    }

    public final void update() {
        // Shows the text once the requested data has arrived
        if (this.state == 0 && ClanData.isMessageListReady()) {
            StringBuffer text = ClanData.formatMessages(true, ClanData.getMessageList());
            // The 132 by 153 size passed here matches the area that paint() draws the text into.
            WindowUi.showWrappedText(text.toString(), 132, 153);
            this.state = 1;
        }
    }

    public final void paint(Graphics g) {
        if (this.state == 0) {
            WindowUi.drawWaitScreen(g);
        } else if (this.state == 1) {
            WindowUi.drawLeftFrame(g);
            this.manager.clanSubMenu.paint(g, true);
            WindowUi.drawWrapped(g, 33, WindowUi.panelTop, 132, 153);
        }
    }
}
