package unnamed;

import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws item icons from their catalog record. Each icon is the 20x20 image "icon/<spriteId>",
 * loaded on first use and cached. Loading one sets the interrupted flag, so a grid stops after
 * it and the remaining icons load on the following frames.
 */
public final class IconRenderer {
	private static Hashtable icons;
	private static boolean interrupted;

	public static void init() {
		icons = new Hashtable();
	}

	public static void drawIcon(Graphics g, ItemTemplate data, int x, int y) {
		// An item with no catalog data has no icon.
		if (data == null) {
			return;
		}

		Integer key = new Integer(data.spriteId);
		Object icon = icons.get(key);
		if (icon == null) {
			Image image = Fonts.loadImage("icon/" + data.spriteId);
			// A missing image is remembered as FALSE so it is not looked up again every frame.
			icons.put(key, image != null ? (Object)image : Boolean.FALSE);
			interrupted = true;
			return;
		}

		if (icon instanceof Image) {
			g.drawImage((Image)icon, x, y, 20);
		}
	}

	public static void setInterrupted(boolean value) {
		interrupted = value;
	}

	public static boolean isInterrupted() {
		return interrupted;
	}
}
