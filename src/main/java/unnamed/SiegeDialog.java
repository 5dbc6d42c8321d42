/*
 * Runs the siege join exchange for an NPC screen as a three-step state machine in siegeStep: 0
 * shows a text message, 1 asks for confirmation, 2 waits for the server. requestJoin picks the
 * first step from the clan data. handleKey sends the join request on confirmation and moves to
 * waiting. showResult must be called repeatedly while waiting; once the reply flag in GameState2
 * is set, it turns the reply into a message. paint draws the NPC menu underneath and then the view
 * for the current step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SiegeDialog {

    private NpcScreenHost owner;
    private byte siegeStep;
    private String noGuildMessage = "Вас нет в клане, вам не дадут награду";
    private String siegeName = "Осада";
    private String joinFeeMessage = "Участвовать в осаде стоит: 20 Золотых монет вы хотите?";
    private int joinFee = 500;

    public SiegeDialog(NpcScreenHost owner) {
        this.owner = owner;
    }

    /**
     * Only a player with clan rank 2 (leader) gets the fee confirmation. Everyone else gets a
     * message.
     */
    public final void requestJoin() {
        if (ClanData.getClanId() == 0) {
            WindowUi.setupTextList(this.noGuildMessage);
            this.siegeStep = 0;
        } else if (ClanData.getRank() != 2) {
            WindowUi.setupTextList(this.siegeName);
            this.siegeStep = 0;
        } else {
            WindowUi.showYesNo(this.joinFeeMessage, (byte) 1);
            this.siegeStep = 1;
        }
    }

    public final void showResult() {
        // Does nothing until the reply flag is set, so it can be called every frame while waiting.
        if (this.siegeStep == 2) {
            if (GameState2.getSiegeJoinReplied()) {
                byte result = GameState2.getSiegeJoinResult();
                StringBuffer sb = new StringBuffer();
                if (result == 0) {
                    sb.append("Награда");
                    // On success the fee is subtracted, and then both totals are replaced by the
                    // gold value from the reply, so the final money equals that value.
                    PlayerData.getInstance().stats.addMoney(-this.joinFee);
                    PlayerData.getInstance().activeStats.addMoney(-this.joinFee);
                    PlayerData.getInstance().stats.money = GameState2.getSiegeJoinGold();
                    PlayerData.getInstance().activeStats.money = GameState2.getSiegeJoinGold();
                } else if (result == 1) {
                    sb.append(this.noGuildMessage);
                } else if (result == 2) {
                    sb.append(this.siegeName);
                } else if (result == 3) {
                    sb.append("Вы не можете быть награждённым");
                } else if (result == 4) {
                    sb.append("Претендент был идентифицирован!");
                } else if (result == 5) {
                    sb.append("Вы не участвовали в осаде ");
                } else if (result == 6) {
                    sb.append("Вы проиграли!");
                } else if (result == 7) {
                    sb.append("Недостаточно денег!");
                } else {
                    sb.append("Неожиданная ошибка");
                }
                WindowUi.setupTextList(sb.toString());
                this.siegeStep = 0;
            }
        }
    }

    public final void handleKey(int keyCode) {
        if (this.siegeStep == 0) {
            // When WindowUi.handleKey returns true, the dialog leaves screen 35 and goes back to
            // 0.
            if (WindowUi.handleKey(keyCode)) {
                this.owner.leave(35);
                this.owner.back(0);
            }
        } else if (this.siegeStep == 1) {
            if (keyCode == 21 || keyCode == 5) {
                Fonts.frameCount = 0;
                // The flag is cleared before sending so that a reply left from an earlier request
                // is not taken as the answer.
                GameState2.setSiegeJoinReplied(false);
                NetSender.sendSiegeJoin(PlayerData.getInstance().playerId);
                this.siegeStep = 2;
            } else if (keyCode == 22) {
                this.owner.leave(35);
                this.owner.back(0);
            }
        }
    }

    public final void paint(Graphics g) {
        this.owner.npcMenu.paint(g, true);
        if (this.siegeStep == 0) {
            WindowUi.drawTextList(g);
        } else if (this.siegeStep == 1) {
            WindowUi.drawConfirm(g);
        } else if (this.siegeStep == 2) {
            WindowUi.drawWaitScreen(g);
        }
    }
}
