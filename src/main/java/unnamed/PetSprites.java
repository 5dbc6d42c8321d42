package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprites load lazily once; every draw call is a no-op until its load method has run.
 */
public final class PetSprites
{
	private static SoundClip chongwuAnim;
	private static SoundClip danAnim;
	private static Image chongwuImage;
	private static Image danImage;
	private static boolean chongwuLoaded = false;
	private static boolean danLoaded = false;
	private static int frame = 0;
	private static int counter = -1;
	private static boolean flag = false;

	public static void loadChongwu()
	{
		if (!chongwuLoaded)
		{
			chongwuAnim = new SoundClip("chongwu");
			chongwuImage = Fonts.loadSpriteImage("chongwu");
			chongwuLoaded = true;
		}
	}

	public static void loadDan()
	{
		if (!danLoaded)
		{
			danAnim = new SoundClip("dandan");
			danImage = Fonts.loadSpriteImage("dandan");
			danLoaded = true;
		}
	}

	public static void drawChongwu(Graphics graphics, int type, int x, int y)
	{
		if (chongwuLoaded)
		{
			// The frame counter advances on every draw call of either sprite, so more draws per
			// paint animate faster.
			int index = nextFrame() % chongwuAnim.animations[0].length;
			if (type == 3)
			{
				// Each type picks its own 6-frame block: type 1 uses 0-5, 0 uses 6-11, 3 uses
				// 12-17, 2 uses 18-23. Other types keep the raw index.
				index = 12 + index % 6;
			}
			else if (type == 1)
			{
				index = 0 + index % 6;
			}
			else if (type == 0)
			{
				index = 6 + index % 6;
			}
			else if (type == 2)
			{
				index = 18 + index % 6;
			}

			SoundClip.drawFrame(graphics, chongwuAnim, chongwuImage, chongwuAnim.animations[0][index], x, y, 25, 25);
		}

	}

	public static void drawChongwuIcon(Graphics graphics, int x, int y)
	{
		if (chongwuLoaded)
		{
			graphics.setClip(x, y, 21, 24);
			graphics.drawImage(chongwuImage, x, y, 20);
			graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		}

	}

	public static void drawDan(Graphics graphics, int x, int y)
	{
		if (danLoaded)
		{
			int frameIndex = nextFrame() % danAnim.animations[0].length;
			SoundClip.drawFrame(graphics, danAnim, danImage, danAnim.animations[0][frameIndex], x, y, 30, 23);
		}
	}

	public static void drawDanIcon(Graphics graphics, int x, int y)
	{
		if (danLoaded)
		{
			graphics.setClip(x, y, 15, 20);
			// The clip shows the 15-pixel-wide cell that starts 15 pixels into the image.
			graphics.drawImage(danImage, x - 15, y, 20);
			graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		}

	}

	private static int nextFrame()
	{
		// Cycles 1 to 23, then 0.
		frame = (frame + 1) % 24;
		return frame;
	}

	public static int getCounter()
	{
		return counter;
	}

	public static void addCounter(int amount)
	{
		counter += amount;
	}

	public static void setCounter(int value)
	{
		counter = value;
	}

	public static short calcPower()
	{
		HatchedPet activePet;
		byte evolutions = (activePet = Bag.getActivePet()).evolutions;
		byte level = activePet.level;
		// Integer division: 20 evolutions at level 10 gives 400 / 100 + 10 = 14.
		return (short) (evolutions * evolutions / 100 + level);
	}

	public static boolean getFlag()
	{
		return flag;
	}

	public static void setFlag(boolean enabled)
	{
		flag = enabled;
	}
}
