/*
 * Runs a scrollable category picker whose entries are drawn as images. loadImages must run before
 * paint, since it resets the cursor and fills the array that paint passes to WindowUi. handleKey
 * moves the cursor and keeps the visible window over it, then either hands control back to the
 * host or records the choice and asks the host to change state. The recorded choice is static, so
 * it outlives this instance and is read through getLastChoice.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CategoryMenu {

    private MainMenu2 menuHost;
    private int selectedIndex;
    private int scrollOffset;
    private static final String[] categoryNames = {"Продажа", "Навык", "Рецепт", "Расходы ", "Талисман", "Руда ", "Сокровище"};
    private Image[] categoryImages;
    /**
     * Holds the last confirmed entry as a one-based index; 0 means nothing has been confirmed yet.
     */
    private static byte lastChoice = 0;

    public CategoryMenu(MainMenu2 menuHost) {
        this.menuHost = menuHost;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
    }

    public final void loadImages() {
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        if (this.categoryImages == null) {
            this.categoryImages = new Image[categoryNames.length];
        }
        // The first category uses image 6, the rest use images 0..5 in order.
        for (int i = 0; i < categoryNames.length; i++) {
            byte imageId;
            if (i == 0) {
                imageId = 6;
            } else {
                imageId = (byte) (i - 1);
            }
            this.categoryImages[i] = Fonts.loadImage(new StringBuffer("sysmenu/").append(imageId).toString());
        }
    }

    private void releaseImages() {
        UiImageCache.releaseImages(this.categoryImages);
    }

    public final void handleKey(int keyCode) {
        // Keys 5 and 21 confirm. Key 22 frees the images and sets host state 0. Keys 3 and 1 move
        // the cursor, stopping at the first and last entry.
        if (keyCode != 5 && keyCode != 21) {
            if (keyCode == 22) {
                releaseImages();
                this.menuHost.state = 0;
            } else if (keyCode == 3) {
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    if (this.scrollOffset > this.selectedIndex) {
                        this.scrollOffset--;
                    }
                }
            } else if (keyCode == 1 && this.selectedIndex < categoryNames.length - 1) {
                this.selectedIndex++;
                // The window scrolls one row once the cursor reaches the row just past it; e.g.
                // with 4 visible rows and offset 0, moving to index 4 gives 4 + 0 <= 4, so the
                // offset becomes 1.
                if (WindowUi.imageRowsVisible + this.scrollOffset <= this.selectedIndex) {
                    this.scrollOffset++;
                }
            }
        } else {
            // Stored one higher than the cursor, so confirming the first entry records 1.
            lastChoice = (byte) (this.selectedIndex + 1);
            this.menuHost.setState(3);
        }
    }

    public final void paint(Graphics g, boolean transparent) {
        WindowUi.drawImageList2(g, this.scrollOffset, this.selectedIndex, this.categoryImages, transparent);
    }

    public static byte getLastChoice() {
        return lastChoice;
    }
}
