/*
 * Shows a two-item NPC menu as an icon list. Keys 3 and 1 wrap the cursor, 5 or 21 open host
 * screen 8 or 7, and 22 releases the icons and returns the host to screen 0. loadIcons must run
 * before paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NpcDialogMenu
{
	private NpcScreenHost game;
	private int cursor;
	private static final String[] options = {
			"Сказать", "Спросить "
	};
	private Image[] icons;

	public NpcDialogMenu(NpcScreenHost game)
	{
		this.game = game;
		this.cursor = 0;
	}

	public final void loadIcons()
	{
		if (this.icons == null)
		{
			this.icons = new Image[options.length];
		}

		this.icons[0] = Fonts.loadImage("npcmenu/79");
		this.icons[1] = Fonts.loadImage("npcmenu/78");
	}

	private void releaseIcons()
	{
		UiImageCache.releaseImages(this.icons);
	}

	public final void handleKey(int key)
	{
		if (key == 5 || key == 21)
		{
			this.selectOption(this.cursor);
			return;
		}

		if (key == 22)
		{
			this.releaseIcons();
			this.game.leave(3);
			this.game.open(0);
			return;
		}

		if (key == 3)
		{
			// Adding options.length keeps the modulo non-negative: from 0 it gives (0-1+2)%2 = 1.
			this.cursor = (this.cursor - 1 + options.length) % options.length;
			return;
		}

		if (key == 1)
		{
			this.cursor = (this.cursor + 1) % options.length;
			return;
		}

	}

	private void selectOption(int index)
	{
		if (index == 0)
		{
			this.game.open(8);
			return;
		}

		if (index == 1)
		{
			this.game.open(7);
			return;
		}

	}

	public final void paint(Graphics graphics, boolean active)
	{
		WindowUi.drawImageList(graphics, 0, this.cursor, this.icons, active);
	}
}
