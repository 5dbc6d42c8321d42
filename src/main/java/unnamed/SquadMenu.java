/*
 * Lists the team roster with an action bar for the highlighted member, and the byte state chooses
 * how keys and painting behave. In the list, keys 3 and 1 change the member and 5 or 21 move focus
 * to the bar. In the bar, keys 0 and 2 pick an action and 5 or 21 run it. The actions come from
 * loadRowKinds, which picks one of three shared byte arrays of action kinds. Leave and expel go
 * through a yes/no prompt and then a text message before the list returns or the screen is left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Team member list with an action bar for the selected member.
 */
public final class SquadMenu
{
    private ScreenController host;
    // 0 list, 1 action bar, 2 confirm leave, 3 left, 4 confirm expel, 5 expelled, 6 not captain
    private byte state;
    /**
     * Index into TeamRoster of the highlighted member. The list keys keep it within 0 to
     * getCount() - 1.
     */
    private byte selected;
    /**
     * Refers to one of the static kinds arrays, not a copy, so changing it in place would change
     * every bar that uses that array.
     */
    private byte[] rowKinds;
    /**
     * Index into rowKinds of the highlighted action, from 0 to rowKinds.length - 1.
     */
    private byte cursor;
    /**
     * Index in rowKinds of the first action drawn. onKeyMenu moves it so the cursor stays among
     * the visibleRows actions shown.
     */
    private byte scrollTop;
    /**
     * Most actions drawn at once. Each bar set in the static block has at most three entries, so
     * with this value scrollTop stays 0 for them.
     */
    private static byte visibleRows;
    /**
     * Action names indexed by action kind 0 to 3. Only the highlighted action's name is drawn.
     */
    public static String[] labels;

    public static byte[] kindsTeam;
    public static byte[] kindsFree;
    public static byte[] kindsOther;

    /**
     * Both icon arrays are indexed by action kind. selectedIcons is used for the highlighted
     * action and normalIcons for the rest.
     */
    private Image[] normalIcons;
    private Image[] selectedIcons;

    public SquadMenu(ScreenController screenController)
    {
        host = screenController;
        selectedIcons = new Image[4];
        normalIcons = new Image[4];
    }

    /**
     * Must run before paint, because paintMembers reads rowKinds, which stays null until
     * loadRowKinds first sets it.
     */
    public final void open()
    {
        loadImages();
        state = 0;
        selected = 0;
        loadRowKinds(true);
    }

    /**
     * Reloads only the images. State, selection and the bar stay as they were.
     */
    public final void refresh()
    {
        loadImages();
    }

    /**
     * Each of the four action kinds has a selected and a normal icon, plus the captain mark.
     * releaseImages frees the same set.
     */
    private void loadImages()
    {
        selectedIcons[0] = Fonts.loadImage("small/22");
        selectedIcons[1] = Fonts.loadImage("small/86");
        selectedIcons[2] = Fonts.loadImage("small/34");
        selectedIcons[3] = Fonts.loadImage("small/24");
        normalIcons[0] = Fonts.loadImage("small/23");
        normalIcons[1] = Fonts.loadImage("small/87");
        normalIcons[2] = Fonts.loadImage("small/35");
        normalIcons[3] = Fonts.loadImage("small/25");
        UiImageCache.loadTeamLeader();
    }

    private void releaseImages()
    {
        UiImageCache.releaseImages(selectedIcons);
        UiImageCache.releaseImages(normalIcons);
        UiImageCache.releaseTeamLeader();
    }

    public final void leaveIfEmpty()
    {
        // Leaves the same way key 22 does when the roster holds one member or none.
        if (TeamRoster.getCount() <= 1)
        {
            releaseImages();
            host.leave(19);
            host.back(0);
        }
    }

    /**
     * Each state has its own key handler, and states outside 0 to 6 ignore keys.
     */
    public final void onKey(int keyCode)
    {
        if (state == 0)
        {
            onKeyList(keyCode);
        }
        else if (state == 1)
        {
            onKeyMenu(keyCode);
        }
        else if (state == 2)
        {
            onKeyConfirmLeave(keyCode);
        }
        else if (state == 3)
        {
            onKeyAfterLeave(keyCode);
        }
        else if (state == 4)
        {
            onKeyExpel(keyCode);
        }
        else if (state == 5)
        {
            onKeyAfterExpel(keyCode);
        }
        else if (state == 6)
        {
            onKeyNotCaptain(keyCode);
        }
    }

    private void onKeyNotCaptain(int keyCode)
    {
        // Closing this message returns focus to the action bar, not to the list.
        if (keyCode == 5 || keyCode == 21 || keyCode == 22)
        {
            state = 1;
        }
    }

    /**
     * The captain check compares the captain id with the player's own id. Id and name are
     * read before removeMember so that both the request and the message refer to the chosen
     * member. The member is removed locally without waiting for any reply.
     */
    private void onKeyExpel(int keyCode)
    {
        if (keyCode == 5 || keyCode == 21)
        {
            if (TeamRoster.getCaptainId() == PlayerData.getInstance().playerId)
            {
                int playerId = TeamRoster.getIdAt(selected);
                String playerName = TeamRoster.getNameAt(selected);
                NetSender.kickFromTeam(PlayerData.getInstance().playerId, playerId);
                TeamRoster.removeMember(playerId);
                WindowUi.setupTextList("\u0412\u044B \u0441\u0442\u0430\u043B\u0438" + playerName + "\u0412\u044B\u0433\u043D\u0430\u043D\u044B\u0439 \u0438\u0437 \u043A\u043E\u043C\u0430\u043D\u0434\u044B!");
                state = 5;
            }
            else
            {
                WindowUi.setupTextList("\u0412\u044B - \u043D\u0435 \u043A\u0430\u043F\u0438\u0442\u0430\u043D, \u0432\u0430\u043C \u043D\u0435\u043B\u044C\u0437\u044F \u0432\u044B\u0433\u043D\u0430\u0442\u044C \u0438\u0433\u0440\u043E\u043A\u0430");
                state = 6;
            }
        }
        else if (keyCode == 22)
        {
            state = 1;
        }
    }

    /**
     * If the roster is still active, the list is shown again, the bar cursor is reset and the bar
     * is rebuilt for the member now selected. selected steps back when it fell past the end. For
     * example, expelling member 3 of 4 leaves count 3, so selected becomes 2.
     */
    private void onKeyAfterExpel(int keyCode)
    {
        if (keyCode == 5 || keyCode == 21 || keyCode == 22)
        {
            if (TeamRoster.isActive())
            {
                state = 0;
                cursor = 0;
                scrollTop = 0;

                if (selected >= TeamRoster.getCount())
                {
                    selected--;
                }

                loadRowKinds(false);
            }
            else
            {
                releaseImages();
                host.leave(19);
                host.back(0);
            }
        }
    }

    private void onKeyAfterLeave(int keyCode)
    {
        // After leaving, any of these keys frees the images and exits. The list is not shown
        // again.
        if (keyCode == 5 || keyCode == 21 || keyCode == 22)
        {
            releaseImages();
            host.leave(19);
            host.back(0);
        }
    }

    private void onKeyConfirmLeave(int keyCode)
    {
        // The request is sent and the message shown at once. TeamRoster is not updated here.
        if (keyCode == 5 || keyCode == 21)
        {
            NetSender.leaveTeam(PlayerData.getInstance().playerId);
            WindowUi.setupTextList("\u0412\u044B \u043F\u043E\u043A\u0438\u043D\u0443\u043B\u0438 \u043A\u043E\u043C\u0430\u043D\u0434\u0443");
            state = 3;
        }
        else if (keyCode == 22)
        {
            state = 1;
        }
    }

    private void onKeyMenu(int keyCode)
    {
        if (keyCode == 5 || keyCode == 21)
        {
            if (selected >= 0)
            {
                // cursor + scrollTop is the action's index in rowKinds. Id and name are read
                // before the branches because kinds 0 and 3 pass them on.
                byte rowType = rowKinds[(byte) (cursor + scrollTop)];
                int playerId = TeamRoster.getIdAt(selected);
                String playerName = TeamRoster.getNameAt(selected);

                if (rowType == 0)
                {
                    // Kind 0 frees the images and sets 19, the same number passed to host.leave,
                    // as the return screen. It then sets the recipient name and chat type 3 for
                    // MessageComposeForm and opens host screen 6.
                    releaseImages();
                    GameLoop.needsRepaint = false;
                    ScreenController.setReturnScreen(19);
                    MessageComposeForm.setRecipientName(playerName);
                    MessageComposeForm.setChatType(3);
                    host.leave(19);
                    host.open(6);
                }
                else if (rowType == 1)
                {
                    // Kinds 1 and 2 only open a prompt. The request is sent by onKeyConfirmLeave
                    // or onKeyExpel once it is accepted.
                    WindowUi.showYesNo("\u0425\u043E\u0442\u0438\u0442\u0435 \u0443\u0439\u0442\u0438 \u0438\u0437 \u043A\u043E\u043C\u0430\u043D\u0434\u044B?", (byte) 1);
                    state = 2;
                }
                else if (rowType == 2)
                {
                    WindowUi.showYesNo("\u0425\u043E\u0442\u0438\u0442\u0435 \u0432\u044B\u0433\u043D\u0430\u0442\u044C \u044D\u0442\u043E\u0433\u043E \u0438\u0433\u0440\u043E\u043A\u0430?", (byte) 1);
                    state = 4;
                }
                else if (rowType == 3)
                {
                    // Kind 3 hands the member's id and name to StatusPanel with 19 as its return
                    // screen. state is set back to 0, so the list has focus when this screen is
                    // shown again.
                    StatusPanel.setTargetId(playerId);
                    StatusPanel.setTargetName(playerName);
                    StatusPanel.setReturnScreen(19);
                    state = 0;
                    host.open(20);
                }
            }
        }
        else if (keyCode == 22)
        {
            state = 0;
        }
        else if (keyCode == 0)
        {
            // Key 0 moves the cursor back and pulls scrollTop with it when the cursor moves before
            // the first action shown.
            if (cursor > 0)
            {
                cursor--;

                if (cursor < scrollTop)
                {
                    scrollTop = cursor;
                }
            }
        }
        else if (keyCode == 2)
        {
            if (cursor < rowKinds.length - 1)
            {
                cursor++;

                // Keeps the cursor among the visibleRows actions shown. For example, with 5
                // actions and visibleRows 3, cursor 3 gives 3 + 1 > 0 + 3, so scrollTop becomes 1.
                if (cursor + 1 > scrollTop + visibleRows)
                {
                    scrollTop = (byte) (cursor + 1 - visibleRows);
                }
            }
        }
    }

    /**
     * Changing the member rebuilds the action bar but keeps the cursor and scroll, because
     * loadRowKinds gets false, as long as the cursor fits the new bar.
     */
    private void onKeyList(int keyCode)
    {
        if (keyCode == 5 || keyCode == 21)
        {
            // This only moves focus to the bar. Nothing is sent until an action is run.
            state = 1;
        }
        else if (keyCode == 22)
        {
            releaseImages();
            host.leave(19);
            host.back(0);
        }
        else if (keyCode == 3)
        {
            if (selected > 0)
            {
                selected--;
                loadRowKinds(false);
            }
        }
        else if (keyCode == 1)
        {
            // Stops at the last member. For an empty roster getCount() - 1 is -1, so the move is
            // blocked.
            if (selected < TeamRoster.getCount() - 1)
            {
                selected++;
                loadRowKinds(false);
            }
        }
    }

    private void loadRowKinds(boolean resetScroll)
    {
        if (resetScroll)
        {
            cursor = 0;
            scrollTop = 0;
        }

        int playerId = PlayerData.getInstance().playerId;

        // The player's own row gets kinds 0 and 1. A captain viewing another member gets 0, 2 and
        // 3, and anyone else gets 0 and 3.
        if (TeamRoster.getIdAt(selected) == playerId)
        {
            rowKinds = kindsFree;
        }
        else if (playerId == TeamRoster.getCaptainId())
        {
            rowKinds = kindsTeam;
        }
        else
        {
            rowKinds = kindsOther;
        }

        // A cursor past the end of a shorter bar starts again at its first action.
        if (cursor >= rowKinds.length)
        {
            cursor = 0;
            scrollTop = 0;
        }
    }

    public final void paint(Graphics graphics)
    {
        // States 0 and 1 draw the same way, because paintMembers shows the bar highlight only in
        // state 1.
        if (state == 0)
        {
            paintMembers(graphics);
        }
        else if (state == 1)
        {
            paintMembers(graphics);
        }
        else if (state == 2)
        {
            paintMembers(graphics);
            WindowUi.drawConfirm(graphics);
        }
        else if (state == 3)
        {
            paintLeft(graphics);
        }
        else if (state == 4)
        {
            paintMembers(graphics);
            WindowUi.drawConfirm(graphics);
        }
        else if (state == 5)
        {
            paintExpelled(graphics);
        }
        else if (state == 6)
        {
            paintMembers(graphics);
            WindowUi.drawTextList(graphics);
        }
    }

    /**
     * Draws the same as paintLeft: the host menu in compact form and the message, without the
     * member list.
     */
    private void paintExpelled(Graphics graphics)
    {
        host.mainMenu.paint(graphics, true);
        WindowUi.drawTextList(graphics);
    }

    private void paintLeft(Graphics graphics)
    {
        host.mainMenu.paint(graphics, true);
        WindowUi.drawTextList(graphics);
    }

    private void paintMembers(Graphics graphics)
    {
        int smallMetric = 20;
        int centerTop = 33;
        int halfWidth = 125;

        WindowUi.drawLeftFrame(graphics);
        host.mainMenu.paint(graphics, true);
        WindowUi.drawList(graphics, TeamRoster.getNames(), selected, 0, centerTop, TeamRoster.getCount());

        // mark the captain's row
        for (byte index = 0; index < TeamRoster.getCount(); index++)
        {
            // Each row whose id equals the captain id gets the mark at x 125, at the y that
            // WindowUi.getRowY gives for that row.
            if (TeamRoster.getIdAt(index) == TeamRoster.getCaptainId())
            {
                int rowY = WindowUi.getRowY(index);
                graphics.drawImage(UiImageCache.getTeamLeader(), halfWidth, rowY, 20);
            }
        }

        // Centres the bar in a 132-pixel span starting at x 33, since >> binds looser than - and
        // *. For three actions (132 - 60) >> 1 = 36 gives startX 69, and for two actions startX is
        // 79.
        int startX = centerTop + (132 - smallMetric * rowKinds.length >> 1);
        int buttonY = WindowUi.panelTop + 153 - smallMetric - WindowUi.getFontHeight() - 15;
        graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        int visibleCount = rowKinds.length - scrollTop;

        for (int column = 0; column < visibleRows & column < visibleCount; ++column)
        {
            byte actualIndex = (byte) (column + scrollTop);

            // The highlighted icon and its label appear only while the bar has focus (state 1).
            // Anchor 3 centres each icon in its 20-pixel slot, and anchor 17 (TOP | HCENTER)
            // centres the label below it.
            if (actualIndex == cursor & state == 1)
            {
                graphics.drawImage(selectedIcons[rowKinds[actualIndex]], startX + smallMetric * column + 10, buttonY + 10, 3);
                graphics.setColor(16777215);
                graphics.drawString(labels[rowKinds[actualIndex]], startX + smallMetric * column + 10, buttonY + 20, 17);
            }
            else
            {
                graphics.drawImage(normalIcons[rowKinds[column + scrollTop]], startX + smallMetric * column + 10, buttonY + 10, 3);
            }
        }
    }

    static
    {
        // New byte arrays start as zeros, so the assignments below give kindsTeam {0, 2, 3},
        // kindsFree {0, 1} and kindsOther {0, 3}. Each kind also indexes labels and the four-entry
        // icon arrays.
        visibleRows = 3;
        labels = new String[] {
            "\u0427\u0430\u0442 ",
            "\u041F\u043E\u043A\u0438\u043D\u0443\u0442\u044C \u043A\u043E\u043C\u0430\u043D\u0434\u0443",
            " \u042D\u0442\u043E\u0442 \u0438\u0433\u0440\u043E\u043A \u0432\u044B\u0433\u043D\u0430\u043D \u0438\u0437 \u043A\u043E\u043C\u0430\u043D\u0434\u044B ",
            "\u0418\u043D\u0444\u043E"
        };

        byte[] rows1 = new byte[3];
        rows1[1] = 2;
        rows1[2] = 3;
        kindsTeam = rows1;

        byte[] rows2 = new byte[2];
        rows2[1] = 1;
        kindsFree = rows2;

        byte[] rows3 = new byte[2];
        rows3[1] = 3;
        kindsOther = rows3;
    }
}
