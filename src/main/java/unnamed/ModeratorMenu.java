/*
 * Runs a paged list of clan members in which the player picks a member and one of two actions,
 * appoint or remove, and sends the change to the server. A mode byte sequences the screen.
 * startLoading sets mode 4, then update loads images and requests the member list (mode 3) and
 * shows the list once it arrives (mode 0). Confirming opens the action row (mode 1), and sending a
 * request waits in mode 5. A refusal or the server's answer appears as a text list (mode 2).
 * handleKey, update and paint all branch on mode and read member data from ClanData.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ModeratorMenu {
    private NpcScreenHost owner;
    private int rowHeight;
    private int visibleRows;
    private int titleY;
    private int footerHeight;
    /**
     * Index of the first member on the visible page. After paging it is a multiple of visibleRows,
     * and it is -1 until the list loads.
     */
    private int topIndex;
    /**
     * Absolute member index, kept inside the visible page, or -1 when nothing is selected.
     */
    private int selectedIndex;
    /**
     * Chosen entry of actionLabels. It is set to 0 on entering mode 1 and to -1 once the member
     * list loads.
     */
    private int actionIndex;
    private static String[] actionLabels = new String[]{"Назначить ", "Отстранить "};
    /**
     * 4 means load requested, 3 waiting for members, 0 browsing, 1 choosing an action, 5 waiting
     * for the result and 2 showing a message.
     */
    private byte mode;

    private static final String[] statusLabels = new String[]{"Оффлайн", "Онлайн"};

    public ModeratorMenu(NpcScreenHost owner) {
        this.owner = owner;
        // Two pixels of spacing between rows.
        rowHeight = Fonts.getFont().getHeight() + 2;
        titleY = 15;
        // With a font height of 12, rowHeight is 14, footerHeight is 62 and visibleRows is (153 - 15 -
        // 62) / 14 = 5.
        footerHeight = 20 + rowHeight + 15 + 13;
        visibleRows = (153 - titleY - footerHeight) / rowHeight;
        topIndex = -1;
        selectedIndex = -1;
        actionIndex = -1;
    }

    public final void startLoading() {
        mode = 4;
        // Restarts the shared frame counter, as each entry into a waiting mode here does.
        Fonts.frameCount = 0;
    }

    /**
     * Frees the member data and the six images that loadImages loads.
     */
    private static void releaseData() {
        ClanData.clearMembers();
        UiImageCache.releaseFactionAppointBig();
        UiImageCache.releaseFactionExcludeBig();
        UiImageCache.releaseFactionAppointSmall();
        UiImageCache.releaseFactionExcludeSmall();
        UiImageCache.releaseFactionAssistant();
        UiImageCache.releaseFactionManager();
    }

    public final void handleKey(int key) {
        if (mode == 0) {
            // Confirm opens the action row only when a member is selected, so an empty list
            // ignores it.
            if (key == 5 || key == 21) {
                if (selectedIndex != -1) {
                    actionIndex = 0;
                    mode = 1;
                    return;
                }
            } else if (key == 22) {
                // Frees the member list and images before handing control back to the owner.
                releaseData();
                owner.leave(22);
                owner.back(21);
                return;
            } else if (key == 3) {
                int relativeIndex = selectedIndex - topIndex;
                // Moving up stops at the first row of the page. Changing pages is done with keys 0
                // and 2.
                if (relativeIndex > 0) {
                    selectedIndex--;
                    return;
                }
            } else if (key == 1) {
                int relativeIndex = selectedIndex - topIndex;
                // Both tests run. Moving down stops at the last visible row or at the last member,
                // whichever comes first.
                if (relativeIndex < visibleRows - 1 & selectedIndex + 1 < ClanData.getMemberCount()) {
                    selectedIndex++;
                    return;
                }
            } else if (key == 0) {
                if (topIndex > 0) {
                    topIndex -= visibleRows;
                    selectedIndex = topIndex;
                    return;
                }
                // From the first page, wraps to the last one. With 12 members and 5 rows: (12 + 4)
                // / 5 = 3, minus 1 is 2, times 5 is 10, so the last page starts at member 10 and
                // shows 2 rows.
                if (visibleRows < ClanData.getMemberCount()) {
                    topIndex = (ClanData.getMemberCount() + visibleRows - 1) / visibleRows;
                    topIndex--;
                    topIndex *= visibleRows;
                    selectedIndex = topIndex;
                    return;
                }
            } else if (key == 2) {
                // Goes to the next page if one exists, otherwise wraps back to page 0.
                if (topIndex + visibleRows < ClanData.getMemberCount()) {
                    topIndex += visibleRows;
                    selectedIndex = topIndex;
                    return;
                }
                if (topIndex != 0) {
                    topIndex = 0;
                    selectedIndex = topIndex;
                    return;
                }
            }
        } else if (mode == 1) {
            if (key == 5 || key == 21) {
                // Both arrays are indexed by the absolute selectedIndex.
                int targetId = ClanData.getMemberIds()[selectedIndex];
                byte targetType = ClanData.getMemberRanks()[selectedIndex];
                // Rank 2 members are refused for both actions before any request is sent.
                if (targetType == 2) {
                    WindowUi.setupTextList("Вы не можете назначать и удалять модеров");
                    mode = 2;
                    return;
                }
                // A rank 1 member cannot be appointed again, and a rank 0 member cannot be
                // removed. Appoint sends 1 and remove sends 0.
                if (actionIndex == 0) {
                    if (targetType == 1) {
                        WindowUi.setupTextList("Является законным осуществлением, не нуждается к переназначению.");
                        mode = 2;
                        return;
                    }
                    // Clearing the flag before sending makes update wait in mode 5 for a fresh
                    // result rather than an old one.
                    ClanData.setResultReady(false);
                    NetSender.sendModeratorChange(PlayerData.getInstance().playerId, (byte) 1, NpcScreenHost.getNpcId(), targetId);
                    mode = 5;
                    Fonts.frameCount = 0;
                } else if (actionIndex == 1) {
                    if (targetType == 0) {
                        WindowUi.setupTextList("Является обычным пользователем, нельзя удалить.");
                        mode = 2;
                        return;
                    }
                    ClanData.setResultReady(false);
                    NetSender.sendModeratorChange(PlayerData.getInstance().playerId, (byte) 0, NpcScreenHost.getNpcId(), targetId);
                    mode = 5;
                    Fonts.frameCount = 0;
                }
            } else if (key == 22) {
                mode = 0;
                return;
            } else if (key == 0) {
                if (actionIndex > 0) {
                    actionIndex--;
                    return;
                }
            } else if (key == 2) {
                // Keeps the action cursor between 0 and the last label.
                if (actionIndex < actionLabels.length - 1) {
                    actionIndex++;
                    return;
                }
            }
        } else if (mode == 2) {
            // Confirm or back closes the message and returns to the list, while keys 3 and 1
            // scroll it.
            if (key == 5 || key == 21 || key == 22) {
                mode = 0;
                return;
            }
            if (key == 3) {
                WindowUi.scrollListUp();
                return;
            }
            if (key == 1) {
                WindowUi.scrollListDown();
            }
        }
    }

    private static void loadImages() {
        UiImageCache.loadFactionAppointBig();
        UiImageCache.loadFactionExcludeBig();
        UiImageCache.loadFactionAppointSmall();
        UiImageCache.loadFactionExcludeSmall();
        UiImageCache.loadFactionAssistant();
        UiImageCache.loadFactionManager();
    }

    public final void update() {
        if (mode == 4) {
            // Loads the same six images that releaseData later frees.
            loadImages();
            // Clearing the flag before the request makes the mode 3 check below, which runs in
            // this same call, wait for the new list.
            ClanData.setMemberListReady(false);
            mode = 3;
            Fonts.frameCount = 0;
            NetSender.requestClanMembers(PlayerData.getInstance().playerId);
        }
        if (mode == 3) {
            if (ClanData.isMemberListReady()) {
                resetSelection();
                actionIndex = -1;
                mode = 0;
                return;
            }
        } else if (mode == 5 && ClanData.isResultReady()) {
            // On code 0 the local rank is updated, so the list shows the new icon without
            // reloading. Codes 1 to 5 each have a fixed message, and any other code gets a generic
            // one.
            byte resultCode = ClanData.getResultCode();
            StringBuffer sb = new StringBuffer();
            if (resultCode == 0) {
                sb.append(ClanData.getMemberNames()[selectedIndex]);
                if (actionIndex == 0) {
                    sb.append("Вы можете назначать и отстронять модеров.");
                    ClanData.setMemberRank(selectedIndex, (byte) 1);
                } else if (actionIndex == 1) {
                    sb.append("Это - обычный пользователь");
                    ClanData.setMemberRank(selectedIndex, (byte) 0);
                }
            } else if (resultCode == 1) {
                sb.append("Ошибка, Вы не евляетесь модером.");
            } else if (resultCode == 2) {
                sb.append("Такие пользователи несуществуют");
            } else if (resultCode == 3) {
                sb.append("Должны прокачивовать до максимума, затем улучшать следующие назначения");
            } else if (resultCode == 4) {
                sb.append("Ошибка");
            } else if (resultCode == 5) {
                sb.append("Модер не может назначать");
            } else {
                sb.append("Неожиданная ошибка");
            }
            WindowUi.setupTextList(sb.toString());
            mode = 2;
        }
    }

    private void resetSelection() {
        if (ClanData.getMemberCount() == 0) {
            // The page starts at 0 and shows no rows; no member is selected.
            topIndex = 0;
            selectedIndex = -1;
            return;
        }
        selectedIndex = 0;
        topIndex = 0;
    }

    public final void paint(Graphics g) {
        // Each waiting mode shows only the wait screen.
        if (mode == 4 | mode == 3 | mode == 5) {
            WindowUi.drawWaitScreen(g);
            return;
        }
        paintList(g);
        // In mode 2 the message is drawn over the list.
        if (mode == 2) {
            WindowUi.drawTextList(g);
        }
        WindowUi.drawFooterButtons(g);
    }

    private void paintList(Graphics g) {
        WindowUi.drawLeftFrame(g);
        owner.npcMenu.paint(g, true);
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        // Members left from topIndex onward. The loop stops at this count or at visibleRows,
        // whichever is smaller.
        int available = ClanData.getMemberCount() - topIndex;

        for (int index = 0; index < visibleRows & index < available; index++) {
            // Name column
            int drawY = WindowUi.panelTop + titleY + index * rowHeight;
            if (index + topIndex == selectedIndex) {
                g.setColor(9699257);
            } else {
                g.setColor(16777215);
            }
            // Anchor 24 is top-right, so names end at x 107, and anchor 20 places the status text
            // from x 112.
            g.drawString(ClanData.getMemberNames()[index + topIndex], 107, drawY, 24);

            byte status = ClanData.getMemberStatuses()[index + topIndex];
            // The status byte indexes statusLabels, so it must be 0 or 1.
            g.drawString(statusLabels[status], 112, drawY, 20);
            byte role = ClanData.getMemberRanks()[index + topIndex];
            // Rank 2 and rank 1 each get their own icon, and rank 0 gets none.
            if (role == 2) {
                g.drawImage(UiImageCache.getFactionManager(), 47, drawY + 2, 20);
            } else if (role == 1) {
                g.drawImage(UiImageCache.getFactionAssistant(), 47, drawY + 2, 20);
            }
        }

        // Action buttons
        int startX = 33 + (132 - 20 * actionLabels.length >> 1);
        // Equals panelTop + 153 - footerHeight, the area below the rows that visibleRows left
        // free.
        int actionY = WindowUi.panelTop + 153 - 20 - rowHeight - 15 - 13;
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);

        for (int index = 0; index < actionLabels.length; index++) {
            // Only the selected action in mode 1 is drawn large with its label below it. Anchor 3
            // centres each image at (x + 10, actionY + 10), and anchor 17 centres the label's top
            // edge.
            if (index == actionIndex & mode == 1) {
                if (index == 0) {
                    g.drawImage(UiImageCache.getFactionAppointBig(), startX + 20 * index + 10, actionY + 10, 3);
                } else if (index == 1) {
                    g.drawImage(UiImageCache.getFactionExcludeBig(), startX + 20 * index + 10, actionY + 10, 3);
                }
                g.setColor(16777215);
                g.drawString(actionLabels[index], startX + 20 * index + 10, actionY + 20, 17);
            } else if (index == 0) {
                g.drawImage(UiImageCache.getFactionAppointSmall(), startX + 20 * index + 10, actionY + 10, 3);
            } else if (index == 1) {
                g.drawImage(UiImageCache.getFactionExcludeSmall(), startX + 20 * index + 10, actionY + 10, 3);
            }
        }

        // Page arrows
        int arrowY = WindowUi.panelTop + 153 - 15 - 13;
        UiImageCache.drawArrowLeft(g, 70, arrowY);
        UiImageCache.drawArrowRight(g, 121, arrowY);
        // Shows the current page out of the total page count. With topIndex 10, 5 rows and 12
        // members, this is page 3 of 3.
        UiImageCache.drawCompareValues(g, topIndex / visibleRows + 1, (ClanData.getMemberCount() + visibleRows - 1) / visibleRows, 99, arrowY);
    }
}
