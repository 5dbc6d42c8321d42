/*
 * Shows the clan's members a page at a time and lets the player kick the selected one, with the
 * byte state choosing the phase. startLoad sets state 3, and the next update loads the rank icons,
 * requests the list and waits in state 2 until ClanData reports it ready. The list is then browsed
 * in state 0. Keys 5 or 21 open a yes/no prompt (state 5), and accepting it sends the kick and
 * waits in state 4. update then turns the result code into a message shown in state 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClanKickScreen
{
    private NpcScreenHost host;
    private int rowHeight;
    private int rowsPerPage;
    private int topMargin;
    private int footerHeight;
    /**
     * Absolute index of the first member on the current page. It is 0 or a multiple of
     * rowsPerPage, and -1 before the first load and while the list is empty.
     */
    private int pageStart;
    /**
     * Absolute index into the ClanData member arrays, not a row on the page. It is -1 when there
     * is no member, which keeps keys 5 and 21 from opening the prompt.
     */
    private int selected;
    /**
     * Phases: 3 load requested, 2 waiting for the list, 0 browsing, 5 kick prompt, 4 waiting for
     * the kick result, 1 result message.
     */
    private byte state;

    /**
     * Indexed by each member's status byte in paintList, so only status values 0 and 1 have a
     * label.
     */
    private static final String[] statusLabels = new String[] {"\u041E\u0444\u0444\u043B\u0430\u0439\u043D", "\u041E\u043D\u043B\u0430\u0439\u043D"};

    public ClanKickScreen(NpcScreenHost screen)
    {
        this.host = screen;
        this.rowHeight = Fonts.getFont().getHeight() + 2;
        this.topMargin = 15;
        // Subtracted with topMargin from 153 to get rowsPerPage, which leaves room for the arrows
        // and page counter that paintList draws lower down.
        this.footerHeight = rowHeight + topMargin + 13;
        // For example, a font height of 12 gives rowHeight 14 and footerHeight 42, so (153 - 15 - 42) /
        // 14 = 6 rows.
        this.rowsPerPage = (153 - topMargin - footerHeight) / rowHeight;
        this.pageStart = -1;
        this.selected = -1;
    }

    public final void startLoad()
    {
        state = 3;
        Fonts.frameCount = 0;
    }

    /**
     * Frees what the load set up: the member data and the two rank icons from loadRankIcons.
     */
    private static void releaseLists()
    {
        ClanData.clearMembers();
        UiImageCache.releaseFactionAssistant();
        UiImageCache.releaseFactionManager();
    }

    public final void onKey(int key)
    {
        if (state == 0)
        {
            if ((key == 5 || key == 21) && selected != -1)
            {
                WindowUi.showYesNo("\u0412\u044B\u043F\u043D\u0443\u0442\u044C \u0438\u0433\u0440\u043E\u043A\u0430?", (byte) 1);
                state = 5;
                return;
            }
            else if (key == 22)
            {
                releaseLists();
                host.leave(23);
                host.back(21);
                return;
            }
            else if (key == 3)
            {
                // index is the row on the current page, so key 3 stops at the page's first row
                // rather than moving to the previous page.
                int index = selected - pageStart;

                if (index > 0)
                {
                    selected--;
                    return;
                }
            }
            else if (key == 1)
            {
                int index = selected - pageStart;

                // Key 1 stops at the page's last row and at the last member, so the cursor never
                // lands on the empty rows of a short last page. For example, with 13 members at 6
                // per page and pageStart 12, selected + 1 = 13 blocks the move.
                if ((index < rowsPerPage - 1) & (selected + 1 < ClanData.getMemberCount()))
                {
                    selected++;
                    return;
                }
            }
            else if (key == 0)
            {
                if (pageStart > 0)
                {
                    pageStart -= rowsPerPage;
                    selected = pageStart;
                    return;
                }

                // wrap around to the last page
                if (rowsPerPage < ClanData.getMemberCount())
                {
                    // Rounds the member count up to whole pages, steps back one page and
                    // multiplies back. For 13 members at 6 per page this gives (13 + 5) / 6 = 3,
                    // then 2, then 12. An empty list (pageStart -1) reaches neither branch.
                    pageStart = (ClanData.getMemberCount() + rowsPerPage - 1) / rowsPerPage;
                    pageStart--;
                    pageStart *= rowsPerPage;
                    selected = pageStart;
                    return;
                }
            }
            else if (key == 2)
            {
                // Moves forward while a later page exists. From the last page it wraps to page 0,
                // and with a single page nothing changes.
                if (pageStart + rowsPerPage < ClanData.getMemberCount())
                {
                    pageStart += rowsPerPage;
                    selected = pageStart;
                    return;
                }

                if (pageStart > 0)
                {
                    pageStart = 0;
                    selected = pageStart;
                    return;
                }
            }

            return;
        }

        if (state == 1)
        {
            if (key == 5 || key == 21 || key == 22)
            {
                state = 0;
                return;
            }
            else if (key == 3)
            {
                WindowUi.scrollListUp();
                return;
            }
            else if (key == 1)
            {
                WindowUi.scrollListDown();
                return;
            }

            return;
        }

        if (state == 5)
        {
            if (key == 5 || key == 21)
            {
                // Clearing the ready flag before sending makes update wait in state 4 until it is
                // set again.
                ClanData.setResultReady(false);
                // selected is absolute, so it indexes the member id array directly.
                NetSender.kickFromClan(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId(), ClanData.getMemberIds()[selected]);
                state = 4;
                Fonts.frameCount = 0;
                return;
            }
            else if (key == 22)
            {
                state = 0;
                return;
            }
            else
            {
                return;
            }
        }
    }

    private static void loadRankIcons()
    {
        UiImageCache.loadFactionAssistant();
        UiImageCache.loadFactionManager();
    }

    public final void update()
    {
        // State 3 is handled once. It moves to 2 and sends the request, and the state 2 check
        // below runs in the same call.
        if (state == 3)
        {
            loadRankIcons();
            ClanData.setMemberListReady(false);
            state = 2;
            Fonts.frameCount = 0;
            NetSender.requestClanMembers(PlayerData.getInstance().playerId);
        }

        if (state == 2)
        {
            if (ClanData.isMemberListReady())
            {
                resetCursor();
                state = 0;
            }
        }
        else if (state == 4 && ClanData.isResultReady())
        {
            // Each result code picks a message. Only code 0 changes the list, and every code ends
            // in state 1 with the message shown.
            byte result = ClanData.getResultCode();
            StringBuffer buffer = new StringBuffer();

            if (result == 0)
            {
                buffer.append("\u041F\u0438\u043D\u043E\u043A \u0443\u0441\u043F\u0435\u0448\u0435\u043D");
                // If the page still has rows, selected only steps back when it passed the end. If
                // the page is emptied, the previous page is shown. For example, with 13 members at
                // 6 per page, kicking the only member on page 12 moves to pageStart 6. An emptied
                // list goes back to -1 for both, as after loading an empty one.
                ClanData.removeMember(selected);

                if (ClanData.getMemberCount() == 0)
                {
                    resetCursor();
                }
                else if (pageStart < ClanData.getMemberCount())
                {
                    if (selected >= ClanData.getMemberCount())
                    {
                        selected--;
                    }
                }
                else
                {
                    pageStart -= rowsPerPage;
                    selected = pageStart;
                }
            }
            else if (result == 1)
            {
                buffer.append("\u041D\u0435\u043A\u043E\u043C\u043F\u0435\u0442\u0435\u043D\u0442\u043D\u043E\u0441\u0442\u044C");
            }
            else if (result == 2)
            {
                buffer.append("\u041F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u0435\u043B\u044C \u043D\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442 ");
            }
            else if (result == 3)
            {
                buffer.append("\u041D\u0435\u0432\u043E\u0437\u043C\u043E\u0436\u043D\u043E \u0432\u044B\u0433\u043D\u0430\u0442\u044C");
            }
            else if (result == 4)
            {
                buffer.append("\u041D\u0435\u0432\u043E\u0437\u043C\u043E\u0436\u043D\u043E \u0432\u044B\u043F\u043D\u0443\u0442\u044C");
            }
            else
            {
                buffer.append("\u041D\u0435\u043E\u0436\u0438\u0434\u0430\u043D\u043D\u0430\u044F \u043E\u0448\u0438\u0431\u043A\u0430");
            }

            WindowUi.setupTextList(buffer.toString());
            state = 1;
        }
    }

    /**
     * Both values are set to 0 or both to -1, which matches the empty-list guards in onKey and
     * paintList.
     */
    private void resetCursor()
    {
        if (ClanData.getMemberCount() == 0)
        {
            pageStart = -1;
            selected = -1;
        }
        else
        {
            selected = 0;
            pageStart = 0;
        }
    }

    public final void paint(Graphics graphics)
    {
        // States 3, 2 and 4 draw only the wait screen. The others draw the list, then the message
        // (1) or the prompt (5) on top, then the footer buttons.
        if (state != 3 && state != 2 && state != 4)
        {
            paintList(graphics);

            if (state == 1)
            {
                WindowUi.drawTextList(graphics);
            }
            else if (state == 5)
            {
                WindowUi.drawConfirm(graphics);
            }

            WindowUi.drawFooterButtons(graphics);
        }
        else
        {
            WindowUi.drawWaitScreen(graphics);
        }
    }

    private void paintList(Graphics graphics)
    {
        WindowUi.drawLeftFrame(graphics);
        host.npcMenu.paint(graphics, true);
        graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        // The last page can hold fewer than rowsPerPage members. An empty list (pageStart -1) has no row.
        int visibleCount = pageStart < 0 ? 0 : ClanData.getMemberCount() - pageStart;

        for (int row = 0; (row < rowsPerPage & row < visibleCount); row++)
        {
            int y = WindowUi.panelTop + topMargin;
            y += row * rowHeight;

            if (row + pageStart == selected)
            {
                graphics.setColor(9699257);
            }
            else
            {
                graphics.setColor(16777215);
            }

            // Anchor 24 (TOP | RIGHT) ends each name at x 107, and anchor 20 (TOP | LEFT) starts
            // its status at x 112.
            graphics.drawString(ClanData.getMemberNames()[row + pageStart], 107, y, 24);
            byte status = ClanData.getMemberStatuses()[row + pageStart];
            graphics.drawString(statusLabels[status], 112, y, 20);

            byte rank = ClanData.getMemberRanks()[row + pageStart];
            if (rank == 2)
            {
                graphics.drawImage(UiImageCache.getFactionManager(), 47, y + 2, 20);
            }
            else if (rank == 1)
            {
                graphics.drawImage(UiImageCache.getFactionAssistant(), 47, y + 2, 20);
            }
        }

        int y = WindowUi.panelTop + 153 - 15 - 13;
        UiImageCache.drawArrowLeft(graphics, 70, y);
        UiImageCache.drawArrowRight(graphics, 121, y);
        // The page number and page count come from the same round-up division. For example,
        // pageStart 12 with 13 members at 6 per page gives 3 of 3.
        UiImageCache.drawCompareValues(graphics, pageStart / rowsPerPage + 1, (ClanData.getMemberCount() + rowsPerPage - 1) / rowsPerPage, 99, y);
    }
}
