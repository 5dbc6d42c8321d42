package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Equipment panel: slots 0-3 in a left column, 4-7 in a right column around the equipment back
 * image, slot 8 (the pet) below them. Screens set items and count, call reset() and place the
 * cursor; slots at or above count cannot be selected.
 */
public final class Inventory {
	public static Item2[] items;
	public static int count;
	public static byte cursor;

	public static void reset() {
		cursor = 0;
	}

	/** Number of slots while the panel is shown (its back image loaded), else 0. */
	public static int getCount() {
		return UiImageCache.getEquipBack() != null ? count : 0;
	}

	/** Key 0 left, 1 down, 2 right, 3 up; returns the new slot or the old one at an edge. */
	public static byte moveCursor(int key, byte from) {
		int to = from;
		if (key == 0) {
			to = from == 8 ? 3 : from >= 4 ? from - 4 : from;
		} else if (key == 2) {
			to = from == 8 ? 7 : from < 4 ? from + 4 : from;
		} else if (key == 1) {
			to = from == 8 ? 8 : from % 4 == 3 ? 8 : from + 1;
		} else if (key == 3) {
			to = from == 8 ? 3 : from % 4 == 0 ? from : from - 1;
		}
		return to < count ? (byte) to : from;
	}

	private static int slotX(int slot) {
		return slot == 8 ? 55 : slot < 4 ? 4 : 106;
	}

	private static int slotY(int slot) {
		return slot == 8 ? 110 : 4 + slot % 4 * 26;
	}

	/** Draws the panel at (x, y); egg or pet (at most one non-null) goes in slot 8. */
	public static void draw(Graphics g, int x, int y, PetEgg egg, HatchedPet pet) {
		Image back = UiImageCache.getEquipBack();
		if (back != null) {
			g.drawImage(back, x + 66, y + 60, 3);
		}
		for (int slot = 0; slot < count && slot < 9; slot++) {
			int cellX = x + slotX(slot);
			int cellY = y + slotY(slot);
			g.drawImage(slot == cursor ? UiImageCache.getImage14() : UiImageCache.getImage13(), cellX + 1, cellY + 1, 20);
			if (slot == 8) {
				if (pet != null) {
					PetSprites.drawPetIcon(g, cellX + 1, cellY);
				} else if (egg != null) {
					PetSprites.drawEggIcon(g, cellX + 3, cellY + 1);
				}
			} else if (items[slot] != null && items[slot].id != 0) {
				IconRenderer.drawIcon(g, ItemCatalog.get(items[slot]), cellX + 1, cellY + 1);
			}
		}
		if (cursor < count) {
			Fonts.drawImage(g, UiImageCache.getMainPoint(), x + slotX(cursor) + 14, y + slotY(cursor) + 12, 8192);
		}
	}
}
