/*
 * Draws a three-entry icon menu and acts on the highlighted entry. Keys 3 and 1 move the selection
 * with wrap-around, 5 or 21 activate it, and 22 frees the icons and hands control back to the
 * host. Entries 0 and 2 both open host screen 1 and differ only in the flag passed to
 * Settings.setEnabled, while entry 1 opens screen 12.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NpcMenuScreen
{
    private NpcScreenHost host;
    private int selectedIndex;
    private static final String[] menuLabels = new String[] {"\u0421\u043E\u0441\u0442\u043E\u0432\u043B\u044F\u0442\u044C", "\u0420\u0435\u043C\u043E\u043D\u0442", "\u042F\u0440\u043A\u0438\u0439"};
    private Image[] menuIcons;

    public NpcMenuScreen(NpcScreenHost host)
    {
        this.host = host;
        this.selectedIndex = 0;
    }

    public final void loadIcons()
    {
        // The array is created once and refilled on every call, so icons nulled by releaseIcons
        // can be loaded again.
        if (menuIcons == null)
        {
            menuIcons = new Image[menuLabels.length];
        }

        menuIcons[0] = Fonts.loadImage("npcmenu/3");
        menuIcons[1] = Fonts.loadImage("npcmenu/4");
        menuIcons[2] = Fonts.loadImage("npcmenu/5");
    }

    private void releaseIcons()
    {
        menuIcons[0] = null;
        menuIcons[1] = null;
        menuIcons[2] = null;
    }

    public final void onKey(int key)
    {
        if ((key == 5 || key == 21))
        {
            activate(selectedIndex);
        }
        else if ((key == 22))
        {
            releaseIcons();
            host.leave(11);
            host.open(0);
        }
        else if ((key == 3))
        {
            // Adding the length before % keeps the index non-negative. From 0, (0 - 1 + 3) % 3 =
            // 2.
            selectedIndex = (selectedIndex - 1 + menuLabels.length) % menuLabels.length;
        }
        else if ((key == 1))
        {
            selectedIndex = (selectedIndex + 1) % menuLabels.length;
        }
    }

    private void activate(int index)
    {
        if ((index == 0))
        {
            Settings.setEnabled(false);
            host.open(1);
        }
        else if ((index == 1))
        {
            host.open(12);
        }
        else if ((index == 2))
        {
            Settings.setEnabled(true);
            host.open(1);
        }
    }

    public final void paint(Graphics graphics, boolean compact)
    {
        WindowUi.drawImageList(graphics, 0, selectedIndex, menuIcons, compact);
    }
}
