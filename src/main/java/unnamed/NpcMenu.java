/*
 * Shows a two-entry icon menu and turns key presses into host screen changes. Confirming opens
 * host screen 13 or 14 depending on the selection. Backing out releases the icons, then tells the
 * host to leave 12 and open 11. loadImages must run before painting or backing out, because it
 * allocates the icon array that paintAll and releaseImages use. Keys and painting take effect only
 * while state is 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NpcMenu
{
    private NpcScreenHost host;
    private int selectedIndex;
    private static final String[] menuItems =                  {
        "Рюкзак", "Вещь"
    };
    private Image[] icons;
    private byte state;

    public NpcMenu(NpcScreenHost host)
    {
        this.host = host;
        selectedIndex = 0;
        state = 0;
    }

    public final void loadImages()
    {
        state = 0;
        if(icons == null)
        {
            icons = new Image[menuItems.length];
        }
        icons[0] = Fonts.loadImage("npcmenu/45");
        icons[1] = Fonts.loadImage("npcmenu/47");
    }

    private void releaseImages()
    {
        icons[0] = null;
        icons[1] = null;
    }

    public final void onKey(int key)
    {
        if(state == 0)
        {
            handleKey(key);                                
        }
    }

    private void handleKey(int key)
    {
        if(key == 5 || key == 21)
        {
            if(selectedIndex == 0)
            {
                host.open(13); 
                
            } else if(selectedIndex == 1)
            {
                host.open(14);
            }

        } else if(key == 22)
        {
            // The icons are dropped before leaving, so the menu needs loadImages again before it
            // can draw them.
            releaseImages();
            host.leave(12);
            host.open(11);
                      
        } else if(key == 3)
        {
            selectedIndex = (selectedIndex - 1 + menuItems.length) % menuItems.length;

        } else if(key == 1)
        {
            selectedIndex = (selectedIndex + 1) % menuItems.length;
        }
    }

    public final void paint(Graphics g)
    {
        if(state == 0)
        {
            paintAll(g, false);
        }
    }

    public final void paintAll(Graphics g, boolean background)
    {
        if(background)
        {
            WindowUi.drawLeftFrame(g);
        }
        WindowUi.drawImageList(g, 0, selectedIndex, icons, background);
    }
}
