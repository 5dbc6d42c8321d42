/*
 * Runs a clan-support screen over the NPC menu as a small state machine held in state. reset
 * clears ClanData's list flag and sends a request. update polls ClanData to move from waiting to
 * the list or to a no-clans message, and from a pending support request to a result message. onKey
 * drives list paging, confirmation and backing out, and paint draws the layers each state needs.
 * selectedIndex is an absolute index into ClanData's arrays, while scrollOffset is the first index
 * of the current page and stays a multiple of visibleRows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClanSupportMenu
{
    private NpcScreenHost host;
    private int lineHeight;
    private int visibleRows;
    private int listTop;
    private int listBottomPad;
    private int selectedIndex;
    private int scrollOffset;
    /**
     * Screen state: 0 waits for the list, 1 shows it, 2 shows the no-clans message, 3 shows the
     * yes/no dialog, 4 waits for the support result, 5 shows that result.
     */
    private byte state;

    public ClanSupportMenu(NpcScreenHost host)
    {
        this.host = host;
        lineHeight = Fonts.getFont().getHeight() + 2;
        listTop = 15 + lineHeight;
        listBottomPad = 28;
        // Rows that fit between listTop and the bottom pad within 153 pixels; with a 14-pixel
        // font, lineHeight is 16, listTop is 31 and visibleRows is (153 - 31 - 28) / 16 = 5.
        visibleRows = (153 - listTop - listBottomPad) / lineHeight;
    }

    public final void reset()
    {
        selectedIndex = 0;
        scrollOffset = 0;
        // Clearing the flag before sending makes update wait for a new reply rather than a list
        // left over from an earlier visit.
        ClanData.setListReceived(false);
        // The third argument is 0 here, while a confirmed choice later sends the selected clan id
        // in the same slot.
        NetSender.sendSupport(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId(), (byte) 0);
        state = 0;
        Fonts.frameCount = 0;
    }

    public final void update()
    {
        // State 0 is left only once ClanData reports the list received; an empty list leads to the
        // message in state 2 instead of a blank list.
        if(state == 0)
        {
            if(ClanData.isListReceived())
            {
                if(ClanData.getClanCount() > 0)
                {
                    state = 1; // show list
                } else
                {
                    WindowUi.setupTextList("Нет необходимости поддерживать этот клан");
                    state = 2;
                }
            }
        } else if(state == 4)
        {
            // The result flag was cleared when the request was sent in onKey, so this branch only
            // reacts to that reply. Codes 0 to 5 map to fixed messages and any other code to a
            // generic error; state 5 then shows the text until a key returns to the list.
            if(ClanData.isResultReady())
            {
                byte resultCode = ClanData.getResultCode();
                StringBuffer sb = new StringBuffer();
                if(resultCode == 0)
                {                   
                    sb.append(" Клан поддержан успешно ");
                } else if(resultCode == 1)
                {
                    sb.append("Вы уже поддержали этот клан");
                } else if(resultCode == 2)
                {
                    sb.append("Нужна поддержка игроков клану, для создания клана.");
                } else if(resultCode == 3)
                {
                    sb.append("Поддержать клан");
                } else if(resultCode == 4)
                {
                    sb.append("Клан создан ");
                } else if(resultCode == 5)
                {
                    sb.append("Вы поддерживали другой клан ");
                } else
                {
                    sb.append("Неожиданная ошибка");
                }
                WindowUi.setupTextList(sb.toString());
                state = 5;
            }
        }
    }

    public final void onKey(int key)
    {
        // Every key marks the frame for repaint, even in states that ignore that key.
        GameLoop.needsRepaint = true;

        if(state == 1)
        {
            // Confirming only opens the yes/no dialog; the clan id is sent after a second
            // confirmation in state 3.
            if(key == 5 || key == 21)
            {
                StringBuffer sb = new StringBuffer();
                sb.append("После создания формального клана, поддержать клан?");
                WindowUi.showYesNo(sb.toString(), (byte) 1);
                state = 3;

            } else if(key == 22)
            {
                host.leave(19);
                host.back(17);

            } else if(key == 3)
            {
                int offset;
                // Up moves only within the current page: on the page's first row the offset is 0
                // and nothing happens, so changing page needs keys 0 or 2.
                if((offset = selectedIndex - scrollOffset) > 0)
                {
                    selectedIndex--;
                }

            } else if(key == 1)
            {
                int offset;
                // Down stops at the page's last row and at the last clan; & evaluates both sides,
                // so the clan count is read on every press.
                if((offset = selectedIndex - scrollOffset) < visibleRows - 1 & selectedIndex + 1 < ClanData.getClanCount())
                {
                    selectedIndex++;
                }

            } else if(key == 0)
            {                                
                // Key 0 pages back, and from the first page it wraps to the start of the last page
                // when more than one page exists. With 12 clans and 5 rows, (12 + 4) / 5 gives 3
                // pages; minus 1 gives 2, and times 5 gives offset 10, where the selection lands.
                if(scrollOffset > 0)
                {
                    scrollOffset -= visibleRows;
                    selectedIndex = scrollOffset;
                } else
                {
                    if(visibleRows < ClanData.getClanCount())
                    {
                        scrollOffset = (ClanData.getClanCount() + visibleRows - 1) / visibleRows;
                        scrollOffset--;
                        scrollOffset *= visibleRows;
                        selectedIndex = scrollOffset;
                    }
                }

            } else if(key == 2)
            {
                // Key 2 pages forward while another page exists, and otherwise wraps to the first
                // page; with 12 clans and 5 rows, 10 + 5 is not below 12, so the offset returns to
                // 0.
                if(scrollOffset + visibleRows < ClanData.getClanCount())
                {
                    scrollOffset += visibleRows;
                    selectedIndex = scrollOffset;
                } else
                {
                    if(scrollOffset != 0)
                    {
                        scrollOffset = 0;
                        selectedIndex = scrollOffset;
                    }
                }
            }

        } else if(state == 2)
        {
            if(key == 5 || key == 21 || key == 22)
            {
                host.leave(19);
                host.back(17);
            }
        } else if(state == 3)
        {
            if(key == 5 || key == 21)
            {
                // Clearing the result flag before sending keeps update from reading an earlier
                // result; selectedIndex indexes the id array in the same order as the names drawn
                // in paint.
                ClanData.setResultReady(false);
                NetSender.sendSupport(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId(), ClanData.getClanIds()[selectedIndex]);
                state = 4;
                Fonts.frameCount = 0;

            } else if(key == 22)
            {
                // Declining the dialog returns to the list with the selection kept.
                state = 1;
            }
        } else if(state == 5)
        {
            if(key == 5 || key == 21 || key == 22)
            {
                state = 1;
            }
        }
    }

    public final void paint(Graphics g)
    {
        if(state == 0)
        {
            // While the list loads, only the wait screen is drawn, with no NPC menu behind it.
            WindowUi.drawWaitScreen(g);
            return;
        } else
        {
            host.npcMenu.paint(g, true);
        }

        if(state == 2)
        {
            WindowUi.drawTextList(g);

        } else if(state == 1 || state == 3 || state == 4 || state == 5)
        {
            WindowUi.drawLeftFrame(g);

            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            g.setFont(Fonts.getFont());
            g.setColor(0xffffff);

            g.drawString("Клан квест", 48, WindowUi.panelTop + listTop - lineHeight, 20);

            // Counts the clans from the page start on; the loop stops at the smaller of this and
            // visibleRows, so a short last page draws only its own clans.
            int totalItems = ClanData.getClanCount() - scrollOffset;
            for(int i = 0; i < visibleRows & i < totalItems; i++)
            {
                int y = WindowUi.panelTop + listTop + i * lineHeight;
                if(i + scrollOffset == selectedIndex)
                {
                    g.setColor(0x93ffb9);
                } else
                {
                    g.setColor(0xffffff);
                }
                g.drawString(ClanData.getClanNames()[i + scrollOffset], 48, y, 20);
            }
            int y = WindowUi.panelTop + 153 - 15 - 13;
            UiImageCache.drawArrowLeft(g, 70, y);
            UiImageCache.drawArrowRight(g, 70 + 51, y);

            // Page indicator: the current page is scrollOffset / visibleRows + 1, and the total is
            // the clan count rounded up to whole pages, so offset 10 with 5 rows and 12 clans
            // shows 3 of 3.
            UiImageCache.drawCompareValues(g, scrollOffset / visibleRows + 1, (ClanData.getClanCount() + visibleRows - 1) / visibleRows, 70 + 29, y);

            // The dialog, the wait screen and the result text are drawn after the list so they sit
            // on top of it.
            if(state == 3)
            {
                WindowUi.drawConfirm(g);

            } else if(state == 4)
            {
                WindowUi.drawWaitScreen(g);

            } else if(state == 5)
            {
                WindowUi.drawTextList(g);
            }
        }
    }
}
