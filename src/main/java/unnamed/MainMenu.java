/*
 * Draws the player's main menu as a scrolling column of icons and opens the screen matching the
 * chosen entry. Each row holds an item code that indexes both titles and icons. items points to
 * one of two static orders, and updateItems swaps between them when the team state changes,
 * shifting cursor and scroll so the same entry stays selected. cursor and scroll are static, so
 * they keep their values between openings and are also changed by refresh. open must run before
 * paint, since it fills the icon array that drawMenu reads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu
{
    private ScreenController canvas;

    /**
     * Absolute index into items of the highlighted row.
     */
    public static int cursor;

    /**
     * Index into items of the first visible row.
     */
    public static int scroll;

    private static byte[] items;

    private static final String[] titles = {"\u041a\u0432\u0435\u0441\u0442",
            "\u041f\u0435\u0440\u0441\u043e\u043d\u0430\u0436", "\u0420\u044e\u043a\u0437\u0430\u043a",
            "\u0412\u0435\u0449\u0438", "\u0414\u0440\u0443\u0433", "\u0427\u0430\u0442",
            "\u041b\u044e\u0434\u0438 \u043d\u0430 \u043b\u043e\u043a\u0430\u0446\u0438\u0438",
            "\u041a\u043e\u043c\u0430\u043d\u0434\u0430", "\u041f\u044d\u0442"};

    private static final byte[] itemsWithTeam;

    private static final byte[] itemsWithoutTeam;

    private Image[] icons;

    private byte state;

    static
    {
        // withTeam becomes {7, 0, 1, 2, 3, 4, 5, 6, 8}: item 7 first, then the same order as
        // withoutTeam; element 1 keeps its default 0.
        byte[] withTeam = new byte[9];
        withTeam[0] = 7;
        withTeam[2] = 1;
        withTeam[3] = 2;
        withTeam[4] = 3;
        withTeam[5] = 4;
        withTeam[6] = 5;
        withTeam[7] = 6;
        withTeam[8] = 8;
        itemsWithTeam = withTeam;
        // withoutTeam becomes {0, 1, 2, 3, 4, 5, 6, 8}: element 0 keeps its default 0 and item 7
        // is left out.
        byte[] withoutTeam = new byte[8];
        withoutTeam[1] = 1;
        withoutTeam[2] = 2;
        withoutTeam[3] = 3;
        withoutTeam[4] = 4;
        withoutTeam[5] = 5;
        withoutTeam[6] = 6;
        withoutTeam[7] = 8;
        itemsWithoutTeam = withoutTeam;
    }

    public MainMenu(ScreenController canvas)
    {
        this.canvas = canvas;
        scroll = 0;
        cursor = 0;
        // Starts without the team entry; open calls updateItems to add it when needed.
        items = itemsWithoutTeam;
        state = 0;
    }

    public final void open()
    {
        state = 0;
        // The array is allocated once and reloaded on every open, since releaseImages hands it to
        // UiImageCache when the menu is left.
        if (icons == null)
            icons = new Image[titles.length];

        icons[0] = Fonts.loadImage("usermenu/68");
        icons[1] = Fonts.loadImage("usermenu/43");
        icons[2] = Fonts.loadImage("usermenu/65");
        icons[3] = Fonts.loadImage("usermenu/44");
        icons[4] = Fonts.loadImage("usermenu/45");
        icons[5] = Fonts.loadImage("usermenu/46");
        icons[6] = Fonts.loadImage("usermenu/47");
        icons[7] = Fonts.loadImage("usermenu/85");
        icons[8] = Fonts.loadImage("usermenu/pet");
        updateItems();
    }

    // the team entry is shown at the top only while the player is in a team
    public static void updateItems()
    {
        if (TeamRoster.isActive())
        {
            if (items == null)
            {
                // Adding the entry at the top pushes every other entry down one row, so cursor and
                // scroll also move down one: cursor 2 at scroll 0 becomes cursor 3 at scroll 1.
                items = itemsWithTeam;
                scroll++;
                cursor++;
                return;
            }
            if (items.length != itemsWithTeam.length)
            {
                items = itemsWithTeam;
                scroll++;
                cursor++;
                return;
            }
        }
        else if (items.length != itemsWithoutTeam.length)
        {
            items = itemsWithoutTeam;
            // Both are shifted back when scroll is above 0. At scroll 0 only the cursor moves
            // back, unless it was on the team entry itself.
            if (scroll > 0)
            {
                scroll--;
                cursor--;
            }
            else if (cursor > 0)
            {
                cursor--;
            }
        }
    }

    public final void releaseImages()
    {
        UiImageCache.releaseImages(icons);
    }

    public static void refresh()
    {
        updateItems();
    }

    public final void handleKey(int key)
    {
        // State 0 is the menu and state 2 a message; keys in any other state are ignored.
        if (this.state == 0)
        {
            handleMenuKey(key);
            return;
        }
        if (this.state == 2)
            handleMessageKey(key);
    }

    private void handleMessageKey(int key)
    {
        if (key == 5 || key == 21 || key == 22)
            this.state = 0;
    }

    private void handleMenuKey(int key)
    {
        if (key != 5 && key != 21)
        {
            if (key == 22)
            {
                // Key 22 frees the icons, leaves screen 0 and changes GameState to 1.
                releaseImages();
                canvas.leave(0);
                GameState.changeState(1);
                return;
            }
            if (key == 3)
            {
                // Up and down hand paging to WindowUi, which returns the new cursor in pageStart
                // and the new scroll in pageEnd.
                WindowUi.setPageBounds(cursor, scroll);
                cursor = WindowUi.pageStart;
                scroll = WindowUi.pageEnd;
                return;
            }
            if (key == 1)
            {
                WindowUi.advancePage(cursor, scroll, items.length);
                cursor = WindowUi.pageStart;
                scroll = WindowUi.pageEnd;
            }
            return;
        }
        // Keys 5 and 21 act on the item code under the cursor, not on the row number.
        selectItem(items[cursor]);
    }

    public final void selectItem(int item)
    {
        if (item == 0)
        {
            canvas.open(9);
            return;
        }
        if (item == 1)
        {
            // Item 1 leaves screen 0 before opening screen 1; the other items open their screens
            // without leaving.
            canvas.leave(0);
            canvas.open(1);
            return;
        }
        if (item == 2)
        {
            canvas.open(11);
            return;
        }
        if (item == 3)
        {
            canvas.open(2);
            return;
        }
        if (item == 4)
        {
            canvas.open(3);
            return;
        }
        if (item == 5)
        {
            canvas.open(4);
            return;
        }
        if (item == 6)
        {
            canvas.open(5);
            return;
        }
        if (item == 7)
        {
            canvas.open(19);
            return;
        }
        if (item == 8)
        {
            // When AccessFlags.petEnabled is false, a message is shown in state 2 and the menu is
            // drawn inactive beneath it.
            if (!AccessFlags.petEnabled)
            {
                WindowUi.setupTextList("\u0424\u0443\u043d\u043a\u0446\u0438\u044f \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430");
                this.state = 2;
                return;
            }
            canvas.open(25);
        }
    }

    public final void paint(Graphics graphics, boolean active)
    {
        // State 0 draws the menu with the given activity, and state 2 draws it inactive under a
        // message.
        if (state == 0)
        {
            drawMenu(graphics, active);
            return;
        }
        if (state == 2)
        {
            drawMenu(graphics, false);
            WindowUi.drawTextList(graphics);
        }
    }

    private void drawMenu(Graphics graphics, boolean active)
    {
        graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        int length = items.length;
        int top = WindowUi.contentOffsetY;
        int remaining = length - scroll;
        // Draws at most imageRowsVisible rows from scroll, fewer on the last page; the icon is
        // found by item code, so both orders share one icon array.
        for (int row = 0; row < WindowUi.imageRowsVisible & row < remaining; row++)
        {
            Image image = icons[items[scroll + row]];
            WindowUi.drawImageSlot(graphics, 0, top, row, scroll, cursor, image, active);
        }
        // The scroll indicator is drawn from the total entry count and the current scroll.
        WindowUi.drawImageGridScroll(graphics, 0, top, length, scroll);
    }
}
