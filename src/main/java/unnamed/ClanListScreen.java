/*
 * Shows the clan list an NPC offers and lets the player open one clan's details. reset() sends the
 * list request and enters the loading state; update(), polled each frame, moves to the list or an
 * empty notice once ClanData flags the reply. Picking a row sends a second request and waits in
 * STATE_JOIN_WAIT until ClanData flags the result, which is then shown as scrollable wrapped text.
 * handleKey and paint both branch on the same state byte, and the list is paged in blocks of
 * visibleRows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClanListScreen {

    /* ── Constants ────────────────────────────────────────────── */
    private static final byte STATE_LOADING      = 0;
    private static final byte STATE_LIST         = 1;
    private static final byte STATE_EMPTY        = 2;
    private static final byte STATE_JOIN_WAIT    = 4;
    private static final byte STATE_RESULT_PAGE  = 5;

    /* ── Members ──────────────────────────────────────────────── */
	private NpcScreenHost display;
    private byte state;
    /**
     * Absolute index into the ClanData id and name arrays, not a row on screen.
     */
    private int selectedIndex;
    /**
     * Index of the first row on the current page; the paging keys keep it a multiple of
     * visibleRows.
     */
    private int scrollOffset;
    private int visibleRows;
    private int listTop;
    private int listBottomPad;
    private int lineHeight;

    /* ── Construction ──────────────────────────────────────────── */
    public ClanListScreen(NpcScreenHost display) {
        this.display = display;
        // With a 12-pixel font, lineHeight is 14, listTop is 29 and visibleRows is (153 - 29 - 28)
        // / 14 = 6.
        lineHeight    = Fonts.getFont().getHeight() + 2;
        listTop       = 15 + lineHeight;
        listBottomPad = 28;
        visibleRows   = (153 - listTop - listBottomPad) / lineHeight;
    }

    /* ── Lifecycle ─────────────────────────────────────────────── */
    public final void reset() {
        // The order is: clear the flag, send the request (type byte 1), then wait in
        // STATE_LOADING. update() leaves that state only after ClanData.isListReceived() reports true.
        selectedIndex = 0;
        scrollOffset  = 0;
        ClanData.setListReceived(false);
        NetSender.requestClanList(
            PlayerData.getInstance().playerId,
            NpcScreenHost.getNpcId(),
            (byte)1);
        state = STATE_LOADING;
        Fonts.frameCount = 0;
    }

    /* ── Update ────────────────────────────────────────────────── */
    public final void update() {
        // Returns while no reply has arrived, so the list is never entered before ClanData holds
        // it.
        if (state == STATE_LOADING) {
            if (ClanData.isListReceived()) {
                if (ClanData.getClanCount() > 0) {
                    state = STATE_LIST;
                } else {
                    WindowUi.setupTextList("Клан не создан");
                    state = STATE_EMPTY;
                    return;
                }
            } else {
                return;
            }
        } else if (state == STATE_JOIN_WAIT && ClanData.isResultReady()) {
            byte result = ClanData.getResultCode();
            StringBuffer sb = new StringBuffer();

            if (result == 0) {
                // selectedIndex cannot change during STATE_JOIN_WAIT because handleKey ignores
                // keys in that state, so this is the clan that was requested.
                short clanId = ClanData.getClanIds()[selectedIndex];
                String clanName = ClanData.getClanNames()[selectedIndex];
                // The flag passed is whether the chosen clan's id equals ClanData.getClanId().
                sb = ClanData.buildClanInfo(
                    clanId == ClanData.getClanId(), clanName);
            } else if (result == 1) {
                sb.append("Клан несуществует");
            } else {
                sb.append("Неожиданная ошибка ");
            }

            WindowUi.showWrappedText(sb.toString(), 132, 153);
            state = STATE_RESULT_PAGE;
        }
    }

    /* ── Key handling ──────────────────────────────────────────── */
    public final void handleKey(int key) {
        // Every key press asks for a repaint, even keys that change nothing.
        GameLoop.needsRepaint = true;

        if (state == STATE_LIST) {
            if (key == 5 || key == 21) {
                // The flag is cleared before sending so update() waits for this request's reply.
                ClanData.setResultReady(false);
                NetSender.requestClanInfo(
                    PlayerData.getInstance().playerId,
                    NpcScreenHost.getNpcId(),
                    ClanData.getClanIds()[selectedIndex]);
                state = STATE_JOIN_WAIT;
                Fonts.frameCount = 0;
                return;
            }
            if (key == 22) {
                display.leave(25);
                display.back(17);
                return;
            }
            int rowInPage;
            if (key == 3) {
                // Key 3 moves up only within the current page; at the top row of a page it does
                // nothing.
                if ((rowInPage = selectedIndex - scrollOffset) > 0) {
                    selectedIndex--;
                } else {
                    return;
                }
            } else if (key == 1) {
                // Key 1 moves down only while the next row is on the same page and exists in the
                // list.
                if ((rowInPage = selectedIndex - scrollOffset) < visibleRows - 1 & selectedIndex + 1 < ClanData.getClanCount()) {
                    selectedIndex++;
                }
            } else if (key == 0) {
                // Key 0 goes to the previous page, or from the first page wraps to the last one if
                // there is more than one page.
                if (scrollOffset > 0) {
                    scrollOffset -= visibleRows;
                    selectedIndex = scrollOffset;
                } else if (visibleRows < ClanData.getClanCount()) {
                    // The last page start is (pages - 1) * visibleRows. With 14 clans and 6 rows:
                    // (14 + 5) / 6 = 3 pages, so scrollOffset becomes 12.
                    scrollOffset = (ClanData.getClanCount() + visibleRows - 1) / visibleRows;
                    scrollOffset--;
                    scrollOffset *= visibleRows;
                    selectedIndex = scrollOffset;
                }
            } else if (key == 2) {
                // Key 2 goes to the next page, or wraps back to the first. With 14 clans, 6 rows
                // and offset 12, 18 is not below 14, so it resets to 0.
                if (scrollOffset + visibleRows < ClanData.getClanCount()) {
                    scrollOffset += visibleRows;
                    selectedIndex = scrollOffset;
                } else if (scrollOffset != 0) {
                    scrollOffset = 0;
                    selectedIndex = scrollOffset;
                }
            }
        } else if (state == STATE_EMPTY) {
            if (key == 5 || key == 21 || key == 22) {
                display.leave(20);
                display.back(17);
            }
        } else if (state == STATE_RESULT_PAGE) {
            if (key == 5 || key == 21 || key == 22) {
                state = STATE_LIST;
                return;
            }
            if (key == 3) {
                WindowUi.scrollWrappedUp();
            } else if (key == 1) {
                WindowUi.scrollWrappedDown();
            }
        }
    }

    /* ── Drawing ───────────────────────────────────────────────── */
    public final void paint(Graphics g) {
        if (state == STATE_LOADING) {
            WindowUi.drawWaitScreen(g);
            return;
        }
        // The NPC menu is drawn under every state except loading.
        display.npcMenu.paint(g, true);
        if (state == STATE_EMPTY) {
            WindowUi.drawTextList(g);
            return;
        }
        if (state == STATE_LIST || state == STATE_JOIN_WAIT) {
            WindowUi.drawLeftFrame(g);
            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            g.setFont(Fonts.getFont());
            g.setColor(0xFFFFFF);
            g.drawString("Список кланов", 48, WindowUi.panelTop + listTop - lineHeight, 20);

            // The last page may be partly filled; with 14 clans at offset 12, only 2 rows are
            // drawn.
            int remaining = ClanData.getClanCount() - scrollOffset;
            for (int row = 0; row < visibleRows & row < remaining; row++) {
                int y = WindowUi.panelTop + listTop + row * lineHeight;
                if (row + scrollOffset == selectedIndex) {
                    g.setColor(0x93FFB9);
                } else {
                    g.setColor(0xFFFFFF);
                }
                g.drawString(ClanData.getClanNames()[row + scrollOffset], 48, y, 20);
            }

            int arrowY = WindowUi.panelTop + 153 - 15 - 13;
            UiImageCache.drawArrowLeft(g, 70, arrowY);
            UiImageCache.drawArrowRight(g, 121, arrowY);
            // Shows the current page over the page count. At offset 12 with 6 rows and 14 clans,
            // that is 3 of 3.
            UiImageCache.drawCompareValues(g,
                scrollOffset / visibleRows + 1,
                (ClanData.getClanCount() + visibleRows - 1) / visibleRows,
                99, arrowY);
            // During the join wait the list stays visible, with the wait screen drawn on top.
            if (state == STATE_JOIN_WAIT) {
                WindowUi.drawWaitScreen(g);
                return;
            }
        } else if (state == STATE_RESULT_PAGE) {
            WindowUi.drawLeftFrame(g);
            WindowUi.drawWrapped(g, 33, WindowUi.panelTop, 132, 153);
        }
    }
}
