/*
 * Drives a seven-entry clan management list on an NPC screen, with the field state choosing what
 * is drawn and how keys act: 0 browses the list, 1 shows a text dialog, 2 waits for the notice
 * result, 3 waits for the upgrade reply and 4 shows a yes/no prompt. handleKey moves between these
 * states, sending requests through NetSender or opening other screens through the host. showResult
 * reads the replies from the ClanData flags and turns them into a dialog. paint draws the list and
 * then the overlay that matches the state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClanManageMenu {
    private NpcScreenHost screen;
    /**
     * Index into menuItems. handleKey keeps it between 0 and menuItems.length - 1.
     */
    private int cursor;
    /**
     * Index of the first visible list row. handleKey keeps the cursor inside the window that
     * starts here.
     */
    private int scrollOffset;
    private int state;

    /**
     * handleKey acts on the cursor position, so the order of these seven entries decides what each
     * entry does.
     */
    public static final String[] menuItems = new String[] {
        "Внимание клан:",
        "Назначение и удаление законно к осуществлению",
        " Вас пригласили в клан ",
        " Вас выгнали из клана ",
        "Улучшить клан",
        "Клан вознаграждён",
        "Модер "
    };

    public ClanManageMenu(NpcScreenHost screen) {
        this.screen = screen;
    }

    /**
     * Resets the list to its top with no dialog open. The clan notice is requested only when the
     * player is in a clan.
     */
    public final void reset() {
        this.cursor = 0;
        this.scrollOffset = 0;
        this.state = 0;
        if (ClanData.getClanId() > 0) {
            // Clearing the flag here means an alert flagged before this reset is not popped up by
            // showResult.
            ClanData.setAlertPending(false);
            NetSender.requestClanNotice(PlayerData.getInstance().playerId);
        }
    }

    public final void showResult() {
        GameLoop.needsRepaint = true;
        String notice;
        // A pending clan alert is shown as a popup in any state, and the flag is cleared so it is
        // shown only once.
        if (ClanData.isAlertPending()) {
            ClanData.setAlertPending(false);
            GameScene.showPopup(notice = new StringBuffer("ВНИМАНИЕ КЛАН: ").append(ClanData.getAlertText()).toString());
            GameScene.showPopup(notice);
        }

        StringBuffer buffer;
        byte resultCode;
        // State 2 waits on the result of sendNotice. Result 0 is success, 1 means the rank is too
        // low, and any other code gets the generic error.
        if (this.state == 2) {
            if (ClanData.isResultReady()) {
                resultCode = ClanData.getResultCode();
                buffer = new StringBuffer();
                if (resultCode == 0) {
                    buffer.append("Уведомление изменено успешно");
                } else if (resultCode == 1) {
                    buffer.append("Недостаток компетентности ");
                } else {
                    buffer.append("Неожиданная ошибка");
                }

                WindowUi.setupTextList(buffer.toString());
                // Switching to state 1 draws the dialog, and any of keys 5, 21 or 22 in handleKey
                // returns to the list.
                this.state = 1;
            }
        } else if (this.state == 3 && ClanData.isUpgradeReady()) {
            WindowUi.setupTextList(ClanData.getUpgradeMessage().toString());
            this.state = 1;
        }

    }

    /**
     * In state 0, keys 3 and 1 move the cursor, key 22 leaves the screen, and keys 5 and 21 act on
     * the entry under the cursor. Other keys are ignored.
     */
    public final void handleKey(int key) {
        if (this.state == 0) {
            if (key != 5 && key != 21) {
                if (key == 22) {
                    this.screen.leave(21);
                    this.screen.back(17);
                    return;
                }

                if (key == 3) {
                    if (this.cursor > 0) {
                        --this.cursor;
                        // Moving above the first visible row pulls the window up by one row.
                        if (this.scrollOffset > this.cursor) {
                            --this.scrollOffset;
                            return;
                        }

                        return;
                    }
                } else if (key == 1 && this.cursor < menuItems.length - 1) {
                    ++this.cursor;
                    // Example: with 4 visible lines, scrollOffset 0 and cursor 3, key 1 makes
                    // cursor 4, and 0 + 4 <= 4 moves scrollOffset to 1.
                    if (this.scrollOffset + WindowUi.getVisibleLineCount() <= this.cursor) {
                        ++this.scrollOffset;
                        return;
                    }

                    return;
                }
                return;
            }

            // Entries 0 and 2 both open screen 18 through ClanInputForm, with saved index 21 and
            // modes 1 and 2.
            if (this.cursor == 0) {
                ClanInputForm.setSavedIndex(21);
                ClanInputForm.setMode(1);
                this.screen.open(18);
                return;
            }

            if (this.cursor == 1) {
                // Entries 1 and 3 require rank 2. Any other rank gets a refusal dialog instead of
                // the screen.
                if (ClanData.getRank() != 2) {
                    WindowUi.setupTextList("Вы не можете назначать и выгонять");
                    this.state = 1;
                    return;
                }

                this.screen.open(22);
                return;
            }

            if (this.cursor == 2) {
                ClanInputForm.setSavedIndex(21);
                ClanInputForm.setMode(2);
                this.screen.open(18);
                return;
            }

            if (this.cursor == 3) {
                if (ClanData.getRank() != 2) {
                    WindowUi.setupTextList("Нельзя выгнать из клана");
                    this.state = 1;
                    return;
                }

                this.screen.open(23);
                return;
            }

            if (this.cursor == 4) {
                WindowUi.showYesNo("Вы хотите улучшить клан?", (byte)1);
                this.state = 4;
                return;
            }

            if (this.cursor == 5) {
                this.screen.open(26);
                return;
            }

            if (this.cursor == 6) {
                this.screen.open(46);
                return;
            }
        } else if (this.state == 1) {
            if (key == 5 || key == 21 || key == 22) {
                this.state = 0;
                return;
            }
        } else if (this.state == 4) {
            // Confirming sends the upgrade request and then waits in state 3 until showResult sees
            // the upgrade reply.
            if (key == 5 || key == 21) {
                ClanData.setUpgradeReady(false);
                NetSender.requestClanUpgrade(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId());
                this.state = 3;
                // Each wait state restarts the shared frame counter when it begins. sendNotice
                // does the same.
                Fonts.frameCount = 0;
                return;
            }

            if (key == 22) {
                this.state = 0;
                return;
            }
        }

    }

    public final void paint(Graphics graphics) {
        WindowUi.drawLeftFrame(graphics);
        WindowUi.drawScrollableFrame(graphics, 33, WindowUi.panelTop, 15, menuItems.length, this.scrollOffset, WindowUi.getVisibleLineCount(), WindowUi.getFontHeight());
        this.screen.npcMenu.paint(graphics, true);
        graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        WindowUi.drawList(graphics, menuItems, this.cursor, this.scrollOffset, 33);
        // State 0 adds nothing over the list. States 2 and 3 share the wait screen.
        if (this.state == 1) {
            WindowUi.drawTextList(graphics);
        } else if (this.state == 2) {
            WindowUi.drawWaitScreen(graphics);
        } else if (this.state == 3) {
            WindowUi.drawWaitScreen(graphics);
        } else if (this.state == 4) {
            WindowUi.drawConfirm(graphics);
        }

    }

    /**
     * The result flag is cleared before sending, so state 2 in showResult waits for the reply to
     * this notice.
     */
    public final void sendNotice(String text) {
        ClanData.setResultReady(false);
        NetSender.sendClanNotice(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId(), text);
        this.state = 2;
        Fonts.frameCount = 0;
    }

    /**
     * When AccessFlags refuses an invite, a dialog asks the player to wait for the last result and
     * the state becomes 1. Otherwise the invite is sent and the list stays active.
     */
    public final void invitePlayer(String name) {
        if (AccessFlags.canInvite()) {
            Invitations.inviteToClan(name);
            Invitations.reset();
            this.state = 0;
        } else {
            WindowUi.setupTextList("Подождите результата последнего приглашения...");
            this.state = 1;
        }

    }
}
