/*
 * Loads the pet and egg sprite sheets lazily and draws them either animated or as a clipped icon;
 * draw calls do nothing until the matching load has run. All animated draws share one frame
 * counter that nextFrame advances by one per call and wraps at 24, so two animated sprites in one
 * paint advance it twice. The class also holds a static counter and flag with plain accessors, and
 * calcPower derives a value from the active pet.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PetSprites
{
	private static SpriteAnimation petAnim;
	private static SpriteAnimation eggAnim;
	private static Image petImage;
	private static Image eggImage;
	private static boolean petLoaded = false;
	private static boolean eggLoaded = false;
	private static int frame = 0;
	private static int counter = -1;
	private static boolean flag = false;

	public static void loadPet()
	{
		if (!petLoaded)
		{
			petAnim = new SpriteAnimation("chongwu");
			petImage = Fonts.loadSpriteImage("chongwu");
			petLoaded = true;
		}
	}

	public static void loadEgg()
	{
		if (!eggLoaded)
		{
			eggAnim = new SpriteAnimation("dandan");
			eggImage = Fonts.loadSpriteImage("dandan");
			eggLoaded = true;
		}
	}

	public static void drawPet(Graphics graphics, int type, int x, int y)
	{
		if (petLoaded)
		{
			// Maps the frame into a six-frame band by type: 1 uses 0-5, 0 uses 6-11, 3 uses 12-17
			// and 2 uses 18-23. For example, frame 14 with type 3 gives 12+2 = 14. Other types use
			// the frame directly.
			int index = nextFrame() % petAnim.animations[0].length;
			if (type == 3)
			{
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

			SpriteAnimation.drawFrame(graphics, petAnim, petImage, petAnim.animations[0][index], x, y, 25, 25);
		}

	}

	public static void drawPetIcon(Graphics graphics, int x, int y)
	{
		if (petLoaded)
		{
			graphics.setClip(x, y, 21, 24);
			graphics.drawImage(petImage, x, y, 20);
			graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		}

	}

	public static void drawEgg(Graphics graphics, int x, int y)
	{
		if (eggLoaded)
		{
			int frameIndex = nextFrame() % eggAnim.animations[0].length;
			SpriteAnimation.drawFrame(graphics, eggAnim, eggImage, eggAnim.animations[0][frameIndex], x, y, 30, 23);
		}
	}

	public static void drawEggIcon(Graphics graphics, int x, int y)
	{
		if (eggLoaded)
		{
			graphics.setClip(x, y, 15, 20);
			// The sheet is shifted left 15 pixels, so the 15x20 clip shows the part 15 to 30
			// pixels into the image.
			graphics.drawImage(eggImage, x - 15, y, 20);
			graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		}

	}

	private static int nextFrame()
	{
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
		// Uses integer math, e.g. 25 evolutions at level 10 gives 625/100 + 10 = 16.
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
