/*
 * Runs the import exchange for the current NPC. open sends the request and waits in state 0.
 * startPending is polled and, once CardData.responseReady is set, switches to state 2 and opens
 * ClanInputForm in mode 4. finishImport, given the entered name, sends it and shows a result
 * message in state 4. A dismissing key in that message returns to the host. getInstance returns
 * the most recently constructed screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ImportScreen {
    private NpcScreenHost canvas;
    // 0 waiting for server, 2 name input, 4 result message
    private byte state;
    private static ImportScreen instance;

    public ImportScreen(NpcScreenHost canvas) {
        this.canvas = canvas;
        // Each construction replaces the shared instance that getInstance returns.
        instance = this;
    }

    public static ImportScreen getInstance() {
        return instance;
    }

    public final void open() {
        Fonts.frameCount = 0;
        // The flag is cleared before sending so that startPending reacts only to the reply to this
        // request.
        CardData.responseReady = false;
        NetSender.sendImportRequest(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId());
        this.state = 0;
    }

    public final void startPending() {
        // State 2 is only entered once, because the flag is cleared here and state 0 is left.
        if (this.state == 0 && CardData.responseReady) {
            CardData.responseReady = false;
            this.state = 2;
            ClanInputForm.setMode(4);
            ClanInputForm.getInstance().open();
        }
    }

    public final void handleKey(int key) {
        // Keys only act in state 4, and only when WindowUi reports the message dismissed.
        if (this.state == 4 && WindowUi.handleKey(key)) {
            this.canvas.leave(48);
            this.canvas.back(0);
        }
    }

    public final void paint(Graphics graphics) {
        if (this.state == 0) {
            this.canvas.npcMenu.paint(graphics, true);
            WindowUi.drawWaitScreen(graphics);
            return;
        }
        if (this.state == 4) {
            this.canvas.npcMenu.paint(graphics, true);
            WindowUi.drawTextList(graphics);
        }
    }

    public final void finishImport(String name) {
        NetSender.sendImportName(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId(), name);
        WindowUi.setupTextList("Импорт завершился с успехом");
        this.state = 4;
    }

    public final void returnToMenu() {
        this.canvas.leave(48);
        this.canvas.back(0);
    }
}
