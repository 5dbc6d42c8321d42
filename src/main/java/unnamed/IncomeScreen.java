/*
 * Asks whether to collect income, sends the request when the player agrees, and shows the outcome
 * once the reply arrives. promptIncome() opens the question in state 2. A confirm key sends the
 * request and enters state 0, where repeated collectIncome() calls poll GameState2 for the reply.
 * The reply is turned into a text page in state 1, and a key there closes the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IncomeScreen {
	
	private NpcScreenHost display;
    private byte state;

    public IncomeScreen(NpcScreenHost display) {
        this.display = display;
    }
	
	public final void promptIncome() {
		WindowUi.showYesNo(
			"Вы хотите извлечь доход?", (byte)1);
		state = 2;
	}
	
	public final void collectIncome() {
		// Polled while waiting; it does nothing until GameState2 reports a reply.
		if (state == 0 && GameState2.getCollectReplied()) {
			StringBuffer sb = new StringBuffer();

			if (GameState2.getCollectResult() == 0) {
				int income = GameState2.getCollectIncome();
				// The money is added to both activeStats and stats, so both copies show the new
				// total.
				PlayerData.getInstance().activeStats.addMoney(income);
				PlayerData.getInstance().stats.addMoney(income);

				if (income > 0) {
					sb.append("Выплата налогов");
					sb.append(WindowUi.formatMoney(income));
				} else {
					sb.append("Не извлекать доход ");
				}
			} else {
				sb.append("Невозможно взять доход ");
			}
			WindowUi.setupTextList(sb.toString());
			state = 1;
		}
	}
	
	public final void handleKey(int key) {
		if (state == 1) {
            if (WindowUi.handleKey(key)) {
                display.leave(36);
                display.back(0);
            }
        } else if (state == 2) {
            if (key == 21 || key == 5) {
                // The reply flag is cleared before sending so collectIncome() waits for this
                // request's answer.
                GameState2.setCollectReplied(false);
                Fonts.frameCount = 0;
                NetSender.sendCollect(
                    PlayerData.getInstance().playerId);
                state = 0;
            } else if (key == 22) {
                display.leave(36);
                display.back(0);
            }
        }
	}
	
	public final void paint(Graphics g) {
        display.npcMenu.paint(g, true);
        if (state == 1) {
            WindowUi.drawTextList(g);
            return;
        }
        if (state == 0) {
            WindowUi.drawWaitScreen(g);
            return;
        }
        if (state == 2) {
            WindowUi.drawConfirm(g);
        }
    }
}
