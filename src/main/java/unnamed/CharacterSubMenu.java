/*
 * Runs a four-entry icon menu: loadIcons fills one image per label, onKey moves the selection or
 * acts on it, and paint draws the icons with an optional message on top. Selecting an entry asks
 * the owning ScreenController to open another screen. The third entry first checks ClanData and
 * shows a text message instead when the clan id is zero or below. While that message is up, only
 * keys 5, 21 and 22 have any effect, and each of them just closes it. menuIndex and menuOffset are
 * static, so all instances share them, and each construction resets them to zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CharacterSubMenu {
    private ScreenController owner;
    public static int menuIndex;
    public static int menuOffset;
    private static final String[] menuLabels = {
            "Люди подчиняются",
            "Мастерство",
            "Клан",
            "Бог гласит"
    };
    private boolean messageVisible;
    private Image[] icons;

    public CharacterSubMenu(ScreenController owner) {
        this.owner = owner;
        menuOffset = 0;
        menuIndex = 0;
    }

    /**
     * Allocates the array only on the first call but reloads all four images on every call, then
     * hides any message left showing. paint passes this array straight to drawImageList, so this
     * must run before the first paint.
     */
    public final void loadIcons() {
        if (icons == null) {
            icons = new Image[menuLabels.length];
        }

        icons[0] = Fonts.loadImage("usermenu/67");
        icons[1] = Fonts.loadImage("usermenu/66");
        icons[2] = Fonts.loadImage("usermenu/89");
        icons[3] = Fonts.loadImage("usermenu/93");
        messageVisible = false;
    }

    public final void onKey(int key) {
        if (messageVisible) {
            if (key == 5 || key == 21 || key == 22) {
                messageVisible = false;
            }
        } else {
            if (key == 5 || key == 21) {
                onSelect(menuIndex);
            } else if (key == 22) {
                owner.leave(1);
                owner.open(0);
            } else if (key == 3) {
                // Paging results come back through the static WindowUi.pageStart and pageEnd
                // fields, which are copied back right after each call.
                WindowUi.setPageBounds(menuIndex, menuOffset);
                menuIndex = WindowUi.pageStart;
                menuOffset = WindowUi.pageEnd;
            } else if (key == 1) {
                // The label count is passed as the limit so paging stops at the last of the four
                // entries.
                WindowUi.advancePage(menuIndex, menuOffset, menuLabels.length);
                menuIndex = WindowUi.pageStart;
                menuOffset = WindowUi.pageEnd;
            }
        }
    }

    public final void onSelect(int index) {
        if (index == 0) {
            WashScreen.setChoice(1);
            owner.open(8);
        } else if (index == 1) {
            owner.open(12);
        } else if (index == 2) {
            if (ClanData.getClanId() <= 0) {
                messageVisible = true;
                WindowUi.setupTextList("Вы не принадлежите никакому клану");
            } else {
                owner.open(22);
            }
        } else if (index == 3) {
            owner.open(24);
        }
    }

    public final void paint(Graphics graphics, boolean z) {
        paintMenu(graphics, z, true);
    }

    private void paintMenu(Graphics graphics, boolean z, boolean z1) {
        WindowUi.drawImageList(graphics, menuOffset, menuIndex, icons, z, z1);
        if (messageVisible) {
            WindowUi.drawTextList(graphics);
        }
    }
}
