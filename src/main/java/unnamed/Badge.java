/*
 * Draws one image badge at a screen position, optionally with a centred caption above it and a
 * bobbing marker icon above that. One animation counter, stepped by advanceFrame, is shared by
 * every badge. loadImage must run before drawAt, getWidth or getHeight, and reset clears the badge
 * for reuse.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Badge {
    public short slot;
    public String label;
    public int imageId;
    private Image image;
    /**
     * Shared by all badges. advanceFrame cycles it from 0 to 15, so (frame >> 2) - 2 gives marker
     * offsets of -2, -1, 0 and 1, each held for four frames.
     */
    private static int frame = 0;

    public final void drawAt(Graphics g, int x, int y, short slotIndex) {
        g.setClip(x, y, image.getWidth(), image.getHeight());
        g.drawImage(image, x, y, 20);
        if (ScreenSize.labelMode > 0) {
            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            g.setColor(255);
            // The placeholder is overwritten in the field itself, so the lookup happens on the
            // first draw only.
            if (label.equals("%eb") || label.equals("%hb")) {
                System.out.println(new StringBuffer("%eb=").append(label).toString());
                label = GameState3.getTitle();
                System.out.println("%eb");
            } else if (label.equals("%eg") || label.equals("%hg")) {
                System.out.println(new StringBuffer("%eg=").append(label).toString());
                label = GameState3.getSubtitle();
            }
            if (label == null) {
                label = "null";
            }
            // Centres the text over the image. A 40-pixel image and 30-pixel text give x + 5, and
            // anchor 20 is top-left, one font height above y.
            g.drawString(label, x + (image.getWidth() - Fonts.font.stringWidth(label) >> 1), y - Fonts.font.getHeight(), 20);
        }

        // Mark A takes precedence, because returning here skips the mark B check.
        if (CardData.getMarkA(slotIndex) == 1) {
            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            int yOffset = (frame >> 2) - 2;
            g.drawImage(UiImageCache.getQuestion(), x + image.getWidth() / 2, y + yOffset, 33);
            return;
        }
        if (CardData.getMarkB(slotIndex) == 1) {
            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            int yOffset = (frame >> 2) - 2;
            g.drawImage(UiImageCache.getExclamation(), x + image.getWidth() / 2, y + yOffset, 33);
        }
    }

    public final void loadImage(int id) {
        imageId = id;
        image = Fonts.loadImage(id);
        if (image == null) {
            // Falls back to image 1 when the requested image is missing, while imageId still keeps
            // the requested id.
            image = Fonts.loadImage(1);
        }
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }

    public static void advanceFrame() {
        frame = (frame + 1) % 16;
    }

    public final void reset() {
        label = null;
        image = null;
    }
}
