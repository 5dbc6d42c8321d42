/*
 * Lays out a scrolling grid of 22-pixel cells, four per row, centred in a 132-pixel panel at x
 * offset 33. One cursor (selected) and page start (scrollOffset) live in static fields shared by
 * all callers. init must run first because it sizes the rows from the font height. moveCursor
 * updates the cursor and pages the view, and paintStrings and paintItems draw cell backgrounds,
 * icons, a pointer and a name label from that state. describeEgg and describeHatchedPet build stat
 * text with /m separators.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemGrid
{
	private static int cellsPerRow;
	private static int rowsVisible;
	private static int originX;
	private static int originY;
	private static int scrollOffset;
	private static byte selected;

	private static int getColumns()
	{
		return cellsPerRow;
	}

	private static int getRows()
	{
		return rowsVisible;
	}

	public static void init()
	{

		cellsPerRow = 4;
		// Rows that fit in 123 pixels less one text line. For example, a 15-pixel font gives
		// (123-15)/22 = 4 rows, originX (132-88)/2 = 22 and originY 15 + (108-88)/2 = 25.
		rowsVisible = (123 - WindowUi.getFontHeight() * 1) / 22;
		originX = (132 - cellsPerRow * 22) / 2;
		originY = 15 + (123 - WindowUi.getFontHeight() * 1 - rowsVisible * 22) / 2;

		scrollOffset = 0;
		selected = 0;
	}

	public static byte getSelected()
	{
		return selected;
	}

	public static void setSelected(byte selected)
	{
		ItemGrid.selected = selected;
	}

	/**
	 * Directions 3 and 1 move a row up or down; 0 and 2 move left or right within the row. count
	 * is the number of filled cells, and the cursor is first clamped below it. The view scrolls by
	 * a whole page of cellsPerRow*rowsVisible cells when the cursor leaves it. With 4x4 cells and
	 * count 18, down from 15 goes to 19, is clamped to 17, and scrollOffset becomes 16.
	 */
	public static void moveCursor(int direction, int count)
	{
		if (count <= 0)
		{
			return;
		}

		if (selected >= count)
		{
			selected = (byte) (count - 1);
		}

		if (direction == 3)
		{
			if (selected - cellsPerRow >= 0)
			{
				selected -= cellsPerRow;
				if (scrollOffset > selected)
				{
					scrollOffset -= cellsPerRow * rowsVisible;
					return;
				}
			}
		}
		else if (direction == 1)
		{
			// Moves down only if a later row holds an item.
			if (selected / cellsPerRow < (count - 1) / cellsPerRow)
			{
				selected += cellsPerRow;
				if (selected >= count)
				{
					selected = (byte) (count - 1);
				}

				if (scrollOffset + cellsPerRow * rowsVisible <= selected)
				{
					scrollOffset += cellsPerRow * rowsVisible;
					return;
				}
			}
		}
		else if (direction == 0)
		{
			if (selected % cellsPerRow > 0)
			{
				--selected;
			}
		}
		else if (direction == 2)
		{
			// Right stops at the row end and at the last item.
			if (((selected % cellsPerRow < cellsPerRow - 1 ? 1 : 0) & (selected < count - 1 ? 1 : 0)) != 0)
			{
				++selected;
			}
		}
	}

	/**
	 * Draws backgrounds for slotCount cells, highlighting the selected one only when count > 0,
	 * then an egg icon in each of the first count cells. It then draws a pointer with the label
	 * from strings, scroll arrows, and a hint holding flags[selected]. Each loop walks columns and
	 * breaks a column at the first index past its limit.
	 */
	public static void paintStrings(Graphics graphics, int count, int slotCount, String[] strings, byte[] flags)
	{
		StringBuffer stringBuffer;

		int top = WindowUi.panelTop;
		graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		int index;
		for (int col = 0; col < getColumns(); col++)
		{
			for (int row = 0; row < getRows(); row++)
			{
				if ((index = col + row * getColumns() + scrollOffset) >= slotCount)
				{
					break;
				}

				byte isSelected = (byte) (index == getSelected() ? 1 : 0);
				if (count <= 0)
				{
					isSelected = 0;
				}

				Image image = isSelected != 0 ? UiImageCache.getImage14() : UiImageCache.getImage13();
				graphics.drawImage(image, 33 + originX + col * 22 + 1, top + originY + row * 22 + 1, 20);
			}
		}

		for (int col = 0; col < getColumns(); col++)
		{
			for (int row = 0; row < getRows(); row++)
			{
				if ((index = col + row * getColumns() + scrollOffset) >= count)
				{
					break;
				}

				PetSprites.drawEggIcon(graphics, 33 + originX + col * 22 + 3, top + originY + row * 22 + 1);
			}
		}

		if (count > 0)
		{
			byte specialOffset = 0;
			index = ItemGrid.selected - scrollOffset;
			int markerX = 33 + originX + index % cellsPerRow * 22;
			int markerY;
			Fonts.drawImage(graphics, UiImageCache.getMainPoint(), markerX + 14, (markerY = top + originY + index / cellsPerRow * 22) + 12, 8192);
			// In the last visible row the label goes above the cell so it stays on the panel. Its
			// top lands 17 pixels above the cell top there, otherwise 32 below it.
			if (index / cellsPerRow >= rowsVisible - 1)
			{
				markerY = markerY - 44 - specialOffset + 5;
			}
			else
			{
				markerY = markerY + 10 + specialOffset;
			}

			(stringBuffer = new StringBuffer()).append(strings[ItemGrid.selected]);
			int textX;
			// A label that would pass the grid's right edge is right-aligned to that edge instead.
			if ((textX = markerX + 14) + Fonts.textWidth(stringBuffer.toString(), graphics.getFont()) >= 33 + originX + cellsPerRow * 22)
			{
				textX = 33 + originX + cellsPerRow * 22 - Fonts.textWidth(stringBuffer.toString(), graphics.getFont());
			}

			int textHeight = graphics.getFont().getHeight();
			graphics.setColor(0);
			// A black box one pixel larger on each side sits behind the white text.
			graphics.fillRect(textX - 1, markerY + 22 - 1, Fonts.textWidth(stringBuffer.toString(), graphics.getFont()) + 2, textHeight * 1 + 2);
			graphics.setColor(16777215);
			graphics.drawString(stringBuffer.toString(), textX, markerY + 22, 20);
		}

		if (count > 0)
		{
			if (scrollOffset > 0)
			{
				UiImageCache.drawArrowUp(graphics, 166, top + originY);
			}

			// The down arrow shows while filled cells remain past the current page.
			if (scrollOffset + rowsVisible * cellsPerRow < count)
			{
				UiImageCache.drawArrowDown(graphics, 166, top + originY + rowsVisible * 22 - 7);
			}
		}

		int hintX = 33 + originX;
		int hintY = top + 153 - 15 - WindowUi.getFontHeight();
		(stringBuffer = new StringBuffer()).append("Нужно ");

		stringBuffer.append(flags[ItemGrid.selected]);
		stringBuffer.append("Очищение камнем ");
		graphics.setColor(16777215);
		graphics.drawString(stringBuffer.toString(), hintX, hintY, 20);
	}

	/**
	 * Flag values 0 and 1 draw the egg icon and any other value the pet icon. The equipped pet
	 * also gets a marker.
	 */
	public static void paintItems(Graphics graphics, int cellCount, byte[] flags, PetEgg[] eggs, HatchedPet[] pets)
	{
		// Background cells go up to Bag.getCount(), icons only up to cellCount.
		int pageCount = Bag.getCount();
		int top = WindowUi.panelTop;

		graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);

		int pos;

		for (int col = 0; col < getColumns(); col++)
		{
			for (int row = 0; row < getRows(); row++)
			{
				if ((pos = col + row * getColumns() + scrollOffset) >= pageCount)
				{
					break;
				}

				byte isSelected = (byte) (pos == getSelected() ? 1 : 0);
				if (cellCount <= 0)
				{
					isSelected = 0;
				}

				Image image = isSelected != 0 ? UiImageCache.getImage14() : UiImageCache.getImage13();
				graphics.drawImage(image, 33 + originX + col * 22 + 1, top + originY + row * 22 + 1, 20);
			}
		}

		for (int col = 0; col < getColumns(); col++)
		{
			for (int row = 0; row < getRows(); row++)
			{
				if ((pos = col + row * getColumns() + scrollOffset) >= cellCount)
				{
					break;
				}

				byte flag;
				if ((flag = flags[pos]) != 0 && flag != 1)
				{
					PetSprites.drawPetIcon(graphics, 33 + originX + col * 22 + 1, top + originY + row * 22 + 0);
				}
				else
				{
					PetSprites.drawEggIcon(graphics, 33 + originX + col * 22 + 3, top + originY + row * 22 + 1);
				}

				if (pos == Bag.getSelectedPet())
				{
					graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
					graphics.drawImage(UiImageCache.getPetEquip(), 33 + originX + col * 22 + 20, top + originY + row * 22 + 20, 40);
				}
			}
		}

		if (cellCount > 0)
		{
			int cellIndex = ItemGrid.selected - scrollOffset;
			int descriptionX = 33 + originX + cellIndex % cellsPerRow * 22;
			// Unlike paintStrings, the label always sits below the pointer, even in the last
			// visible row.
			int descriptionY = top + originY + cellIndex / cellsPerRow * 22 + 10;
			Fonts.drawImage(graphics, UiImageCache.getMainPoint(), descriptionX + 14, descriptionY + 12, 8192);

			StringBuffer description;
			description = new StringBuffer();
			byte itemType;
			// Uses the same flag rule as the icons to pick the pets or eggs array for the name.
			if ((itemType = flags[ItemGrid.selected]) != 0 && itemType != 1)
			{
				description.append(pets[ItemGrid.selected].name);
			}
			else
			{
				description.append(eggs[ItemGrid.selected].name);
			}

			int textX = descriptionX + 14;
			if (textX + Fonts.textWidth(description.toString(), graphics.getFont()) >= 33 + originX + cellsPerRow * 22)
			{
				textX = 33 + originX + cellsPerRow * 22 - Fonts.textWidth(description.toString(), graphics.getFont());
			}

			int textHeight = graphics.getFont().getHeight();
			graphics.setColor(0);
			graphics.fillRect(textX - 1, descriptionY + 22 - 1, Fonts.textWidth(description.toString(), graphics.getFont()) + 2, textHeight + 2);
			graphics.setColor(16777215);
			graphics.drawString(description.toString(), textX, descriptionY + 22, 20);
		}
	}

	/**
	 * When identified is 0, a text replaces the stats. Otherwise strength, dexterity and
	 * intelligence follow, each with a /bonus part when pet.flag is set, e.g. strength 12 with
	 * bonus 3 prints 12/3.
	 */
	public static StringBuffer describeEgg(PetEgg pet, byte identified)
	{
		StringBuffer stringBuffer;
		(stringBuffer = new StringBuffer()).append("Ник: ").append("/m");

		stringBuffer.append(pet.name).append("/m");
		stringBuffer.append("Опыт: ").append(pet.exp).append("/").append(pet.expNext).append("/m");
		stringBuffer.append("Голод: ").append(pet.hunger).append("/m");
		stringBuffer.append("Уровень: ").append(pet.level).append("/m").append("Описание: ").append("/m").append("/m");
		if (identified == 0)
		{
			stringBuffer.append("Состаяние идентификации, нельзя одеть ");
		}
		else
		{
			stringBuffer.append("Сила: ").append(pet.strength);
			if (pet.flag)
			{
				stringBuffer.append("/").append(pet.strengthBonus);
			}

			stringBuffer.append("/m");
			stringBuffer.append("Ловкость: ").append(pet.dexterity);
			if (pet.flag)
			{
				stringBuffer.append("/").append(pet.dexterityBonus);
			}

			stringBuffer.append("/m");
			stringBuffer.append("Интеллект: ").append(pet.intelligence);
			if (pet.flag)
			{
				stringBuffer.append("/").append(pet.intelligenceBonus);
			}

		}

		return stringBuffer;
	}

	public static StringBuffer describeHatchedPet(HatchedPet monster)
	{
		StringBuffer stringBuffer;
		(stringBuffer = new StringBuffer()).append("Ник: ").append("/m");

		stringBuffer.append(monster.name).append("/m");
		stringBuffer.append("Опыт: ").append(monster.exp).append("/").append(monster.expNext).append("/m");
		stringBuffer.append("Уровень: ").append(monster.level).append("/m").append("Характеристика: ").append("/m").append("/m").append("Навыки: ");

		// A skill id of 0 or below prints a no-skill text; otherwise the name comes from
		// GameScene.loadSkill.
		if (monster.skillId <= 0)
		{
			stringBuffer.append("Нет");
		}
		else
		{
			stringBuffer.append(GameScene.loadSkill(monster.skillId).name);
		}

		stringBuffer.append("/m");
		stringBuffer.append("Атака: ").append(monster.attack).append("/m");
		stringBuffer.append("Волшебная атака: ").append(monster.magicAttack).append("/m");
		stringBuffer.append("Точность: ").append(monster.accuracy).append("/m");
		stringBuffer.append("Уклон: ").append(monster.dodge).append("/m");
		stringBuffer.append("HP:").append(monster.hp).append("/m");
		stringBuffer.append("Мана: ").append(monster.mp).append("/m");
		stringBuffer.append("Кол-во эвлюций: ").append(monster.evolutions);
		return stringBuffer;
	}
}
