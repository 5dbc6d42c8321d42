/*
 * Shows the clan's members in pages, with their names, online status and rank icons, and lets a
 * rank-2 player hand leadership to a selected online member. The byte state steps through 4 (load
 * requested), 3 (waiting for the member list), 0 (browsing), 5 (waiting for the transfer result)
 * and 2 (text dialog). activate starts a load, update sends the request and polls ClanData for
 * replies, handleKey pages and selects, and paint draws either the rows or a wait screen. Member
 * data lives in parallel ClanData arrays indexed by absolute row, which is pageStart plus the row
 * on the page. Rank icons are loaded in update and released when the screen is left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClanMemberList {
    private NpcScreenHost screen;
    private int rowHeight;
    private int visibleRows;
    private int topMargin;
    private int bottomMargin;
    /**
     * Absolute index of the first row on the current page. It is always a multiple of visibleRows
     * once members are loaded.
     */
    private int pageStart;
    private int selectedRow;
    private byte state;
    private static final String[] statusLabels = new String[] {
        "Офлайн",
        "Онлайн"
    };

    public ClanMemberList(NpcScreenHost screen) {
        this.screen = screen;
        this.rowHeight = Fonts.getFont().getHeight() + 2;
        this.topMargin = 15;
        this.bottomMargin = 23;
        // Example: with a font height of 12, rowHeight is 14, and (153 - 15 - 23) / 14 = 115 / 14
        // gives 8 rows per page.
        this.visibleRows = (153 - this.topMargin - this.bottomMargin) / this.rowHeight;
        // -1 for both fields means no members loaded yet. selectedRow -1 means none is selected,
        // and confirming does nothing then.
        this.pageStart = -1;
        this.selectedRow = -1;
    }

    public final void activate() {
        this.state = 4;
        Fonts.frameCount = 0;
    }

    /**
     * Undoes loadRankIcons and drops the member data. It is called only when key 22 leaves the
     * screen.
     */
    private static void resetPanels() {
        ClanData.clearMembers();
        UiImageCache.releaseFactionAssistant();
        UiImageCache.releaseFactionManager();
    }

    public final void handleKey(int key) {
        if (this.state == 0) {
            if (key != 5 && key != 21) {
                if (key == 22) {
                    resetPanels();
                    this.screen.leave(22);
                    this.screen.back(21);
                    return;
                }

                if (key == 3) {
                    // Keys 3 and 1 move the selection only within the current page. Keys 0 and 2
                    // change pages.
                    if (this.selectedRow - this.pageStart > 0) {
                        --this.selectedRow;
                        return;
                    }
                    return;
                }

                if (key == 1) {
                    // Moving down also stops at the last member, so a partly filled last page
                    // cannot select past the list.
                    if (!(this.selectedRow - this.pageStart < this.visibleRows - 1 & this.selectedRow + 1 < ClanData.getMemberCount())) {
                        return;
                    }

                    ++this.selectedRow;
                    return;
                } else if (key == 0) {
                    if (this.pageStart > 0) {
                        this.pageStart -= this.visibleRows;
                        this.selectedRow = this.pageStart;
                        return;
                    } else if (this.visibleRows < ClanData.getMemberCount()) {
                        this.pageStart = (ClanData.getMemberCount() + this.visibleRows - 1) / this.visibleRows;
                        --this.pageStart;
                        this.pageStart *= this.visibleRows;
                        this.selectedRow = this.pageStart;
                        return;
                    } else {
                        return;
                    }
                } else if (key == 2) {
                    if (this.pageStart + this.visibleRows < ClanData.getMemberCount()) {
                        this.pageStart += this.visibleRows;
                        this.selectedRow = this.pageStart;
                        return;
                    } else if (this.pageStart != 0) {
                        this.pageStart = 0;
                        this.selectedRow = this.pageStart;
                        return;
                    } else {
                        return;
                    }
                }

                return;
            }

            if (this.selectedRow == -1) {
                return;
            }

            // A transfer needs rank 2, and the selected entry's value from getMemberStatuses must be
            // 1. Picking oneself is refused before anything is sent.
            if (ClanData.getRank() != 2) {
                WindowUi.setupTextList("Ошибка суверинетета");
                this.state = 2;
                return;
            }

            byte status;
            if ((status = ClanData.getMemberStatuses()[this.selectedRow]) == 1) {
                Fonts.frameCount = 0;
                int myId = PlayerData.getInstance().playerId;
                int targetId;
                if (myId == (targetId = ClanData.getMemberIds()[this.selectedRow])) {
                    WindowUi.setupTextList("Не пропускайте их через ваш участок!");
                    this.state = 2;
                } else {
                    // The flag is cleared before sending, so state 5 in update waits for the reply
                    // to this transfer.
                    ClanData.setTransferReady(false);
                    NetSender.transferLeadership(myId, NpcScreenHost.getNpcId(), targetId);
                    this.state = 5;
                }

            } else {
                WindowUi.setupTextList("Выбирите нового модера!");
                this.state = 2;
                return;
            }
        } else if (this.state == 2) {
            // Keys 5, 21 and 22 close the dialog, while keys 3 and 1 scroll a text that is longer
            // than the dialog.
            if (key == 5 || key == 21 || key == 22) {
                this.state = 0;
            } else if (key == 3) {
                WindowUi.scrollListUp();
            } else if (key == 1) {
                WindowUi.scrollListDown();
            }
        }

    }

    private static void loadRankIcons() {
        UiImageCache.loadFactionAssistant();
        UiImageCache.loadFactionManager();
    }

    /**
     * It must be called repeatedly. State 4 sends the member request once, then the later calls
     * poll for replies in states 3 and 5.
     */
    public final void update() {
        if (this.state == 4) {
            loadRankIcons();
            ClanData.setMemberListReady(false);
            this.state = 3;
            Fonts.frameCount = 0;
            NetSender.requestClanMembers(PlayerData.getInstance().playerId);
        }

        byte resultCode;
        StringBuffer buffer;
        // When the member reply arrives, the selection goes to the first row, or to -1 when the
        // list is empty (the page then starts at 0 and shows no rows).
        if (this.state == 3) {
            if (ClanData.isMemberListReady()) {
                this.resetSelection();
                this.state = 0;
            }
        } else if (this.state == 5 && ClanData.hasTransferResult()) {
            resultCode = ClanData.getTransferResult();
            buffer = new StringBuffer();
            // On success, the new leader's name comes from the still-selected row, and the local
            // rank drops to 0. Later transfer attempts then fail the rank check in handleKey.
            if (resultCode == 0) {
                buffer.append("Цифровая передача успешна");
                buffer.append(ClanData.getMemberNames()[this.selectedRow]);
                ClanData.setRank((byte)0);
            } else if (resultCode == 1) {
                buffer.append("Некомпитентность");
            } else if (resultCode == 2) {
                buffer.append("Выберете нового модера");
            } else if (resultCode == 3) {
                buffer.append("В вашем клане нет людей");
            } else {
                buffer.append("Неожиданная ошибка");
            }

            WindowUi.setupTextList(buffer.toString());
            this.state = 2;
        }

    }

    private void resetSelection() {
        if (ClanData.getMemberCount() == 0) {
            this.pageStart = 0;
            this.selectedRow = -1;
        } else {
            this.selectedRow = 0;
            this.pageStart = 0;
        }

    }

    public final void paint(Graphics graphics) {
        // States 3, 4 and 5 show only the wait screen. States 0 and 2 show the rows and footer,
        // with the dialog on top in state 2.
        if (this.state != 4 && this.state != 3 && this.state != 5) {
            this.paintRows(graphics);
            if (this.state == 2) {
                WindowUi.drawTextList(graphics);
            }

            WindowUi.drawFooterButtons(graphics);
        } else {
            WindowUi.drawWaitScreen(graphics);
        }

    }

    private void paintRows(Graphics graphics) {
        WindowUi.drawLeftFrame(graphics);
        this.screen.npcMenu.paint(graphics, true);
        graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        // The loop stops at the page size or at the members left. Example: 20 members from
        // pageStart 16 gives 4 rows.
        int remaining = ClanData.getMemberCount() - this.pageStart;

        for(int row = 0; row < this.visibleRows & row < remaining; ++row) {
            int y = WindowUi.panelTop + this.topMargin + row * this.rowHeight;
            if (row + this.pageStart == this.selectedRow) {
                graphics.setColor(9699257);
            } else {
                // The selected row gets its own color, and the others use 16777215 (white in RGB).
                graphics.setColor(16777215);
            }

            String name = ClanData.getMemberNames()[row + this.pageStart];
            graphics.drawString(name, 107, y, 24);
            byte status = ClanData.getMemberStatuses()[row + this.pageStart];
            // The value from getMemberStatuses indexes statusLabels, so only 0 and 1 are valid there.
            graphics.drawString(statusLabels[status], 112, y, 20);
            byte rank;
            // Rank 2 gets the manager icon and rank 1 the assistant icon. Other ranks get no icon.
            if ((rank = ClanData.getMemberRanks()[row + this.pageStart]) == 2) {
                graphics.drawImage(UiImageCache.getFactionManager(), 47, y + 2, 20);
            } else if (rank == 1) {
                graphics.drawImage(UiImageCache.getFactionAssistant(), 47, y + 2, 20);
            }
        }

        int footerY = WindowUi.panelTop + 153 - 15 - 13;
        UiImageCache.drawArrowLeft(graphics, 70, footerY);
        UiImageCache.drawArrowRight(graphics, 121, footerY);
        // The footer shows the current page as pageStart / visibleRows + 1 and the total page
        // count as ceil(count / visibleRows). Example: pageStart 16 with 8 rows and 20 members
        // gives 3 and 3.
        UiImageCache.drawCompareValues(graphics, this.pageStart / this.visibleRows + 1, (ClanData.getMemberCount() + this.visibleRows - 1) / this.visibleRows, 99, footerY);
    }
}
