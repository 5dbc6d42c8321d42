/*
 * Runs a storage screen opened from an NPC. The player picks a cell from PlayerData.items, views
 * its details, and sends it out through NetSender.sendStorage. A use sends a chosen count with
 * mode 1; a discard sends the whole stack with mode 2 after a confirmation. The int state selects
 * both the key handler in handleKey and the drawing in paint: 0 is the cell list, 1 the item
 * detail, 2 the count input, 3 a wait screen, 4 a result message and 5 a range message. useItem
 * records itemIndex, useCount and confirmed, which applyUse then reads to update the local
 * inventory.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InventoryMenu
{
	private NpcScreenHost game;
	private int state;
	/**
	 * Indexed by the result byte in showResult. useItem also shows entry 0 after sending and entry
	 * 1 when canAccept returns true.
	 */
	private static final String[] messages = {
			"Успешно!!!", "Склад полон", "На складе неправельные вещи"
	};
	/**
	 * Slot and count captured by useItem, so applyUse and removeItems act on the values that were
	 * sent.
	 */
	private byte itemIndex;
	private byte useCount;
	/**
	 * True on the discard path. applyUse then skips saveItem and only removes the items.
	 */
	private boolean confirmed;

	public InventoryMenu(NpcScreenHost game)
	{
		this.game = game;
		this.state = 0;
		WindowUi.setupCellGrid();
	}

	public final void open()
	{
		WindowUi.setConfirmed(false);
		WindowUi.setupSlotGrid();
		WindowUi.setupCellGrid();
		// Selection -1 marks that no cell is chosen. Index 0 is given only when at least one item
		// exists.
		if (PlayerData.getInstance().itemCount > 0)
		{
			WindowUi.setSelectedCell((byte) 0);
		}
		else
		{
			WindowUi.setSelectedCell((byte) -1);
		}

		this.state = 0;
	}

	/**
	 * Acts only in state 3 and only once CardData has a result. Result 0 applies the pending use
	 * locally. Results 0 to 2 pick a message and any other value shows a generic error text.
	 * Either way the screen moves to state 4.
	 */
	public final void showResult()
	{
		if (this.state == 3 && CardData.hasResult())
		{
			byte result;
			if ((result = CardData.getResult()) == 0)
			{
				this.applyUse();
			}

			StringBuffer buffer = new StringBuffer();
			if (result < messages.length && result >= 0)
			{
				buffer.append(messages[result]);
			}
			else
			{
				buffer.append("Неожиданная ошибка ");
			}

			WindowUi.setupTextList(buffer.toString());
			this.state = 4;
		}
	}

	private void applyUse()
	{
		if (!this.confirmed)
		{
			Item2 item;
			// Stackable items are saved with count useCount, e.g. taking 3 from a stack of 10
			// saves a copy with count 3. Other items keep their copied count.
			if ((item = PlayerData.getInstance().items[this.itemIndex].copy()).isStackable())
			{
				item.count = this.useCount;
			}

			// A failing save is only printed; the removal below still runs.
			try
			{
				PlayerData.getInstance().saveItem(item);
			}
			catch (Exception e)
			{
				Exception e1 = e;
				e.printStackTrace();
			}
		}

		removeItems(this.itemIndex, this.useCount);
		if (PlayerData.getInstance().itemCount <= 0)
		{
			WindowUi.setSelectedCell((byte) -1);
			return;
		}

		// After compaction the list is shorter, so a selection past the last item is pulled back
		// into range.
		if (WindowUi.getSelectedCell() >= PlayerData.getInstance().itemCount)
		{
			WindowUi.resetCellSelection(false, PlayerData.getInstance().itemCount);
		}
	}

	/**
	 * Subtracts amount from a stackable slot and clears the slot only when the whole stack is
	 * taken, e.g. 5 minus 5 clears it and 5 minus 2 leaves 3. A non-stackable item clears the cell
	 * at WindowUi.getSelectedCell(). compact then closes the gap.
	 */
	private static void removeItems(byte slot, byte amount)
	{
		PlayerData playerData = PlayerData.getInstance();

		Item2 item;
		if ((item = playerData.items[slot]).isStackable())
		{
			byte count = playerData.items[slot].count;
			playerData.items[slot].count = (byte) (count - amount);
			if (count == amount)
			{
				playerData.items[slot] = null;
			}

		}
		else
		{
			playerData.items[WindowUi.getSelectedCell()] = null;
		}
		playerData.compact();
	}

	/**
	 * Builds the selected item's description plus its count line, using 1 for non-stackable items.
	 * The parts are joined with the /m separators the other description builders use and wrapped
	 * to 132 pixels. Leaves the screen in state 1.
	 */
	private void showCountPrompt()
	{
		StringBuffer buffer;
		short id;
		Item2 item;
		(buffer = WindowUi.buildItemDescription(ItemNames.getName((id = (item = PlayerData.getInstance().items[WindowUi.getSelectedCell()]).id)), WindowUi.getItemName(id), item)).append("/m");
		byte count = item.isStackable() ? item.count : (byte) 1;
		buffer.append(new StringBuffer("Кол-во: ").append(count).toString());
		WindowUi.showWrappedText(buffer.toString(), 132, 153 - WindowUi.getFontHeight());
		this.state = 1;
	}

	/**
	 * State 3 has no branch, so keys are ignored while waiting.
	 */
	public final void handleKey(int key)
	{
		if (this.state == 0)
		{
			this.handleKeyIdle(key);
			return;
		}

		if (this.state == 1)
		{
			this.handleKeyMenu(key);
			return;
		}

		if (this.state == 2)
		{
			this.handleKeyCount(key);
			return;
		}

		if (this.state == 4)
		{
			this.handleKeyResult(key);
			return;
		}

		if (this.state == 5)
		{
			this.handleKeyConfirm(key);
			return;
		}

	}

	/**
	 * With the discard dialog open, 5 or 21 on the first button discards the whole stack (1 for
	 * non-stackable items) and 22 closes the dialog. Otherwise 22 leaves to mode 0 and 6 switches
	 * to the item menu in mode 9. 8 shows the detail and starts a use, 7 opens the dialog, 5 or 21
	 * shows the detail, and other keys move the cursor. Every item action needs a non-empty
	 * inventory.
	 */
	private void handleKeyIdle(int key)
	{
		if (WindowUi.isConfirmed())
		{
			if (WindowUi.getSelectedIndex() == 0)
			{
				if (key == 5 || key == 21)
				{
					WindowUi.setConfirmed(false);
					Item2 item;
					if (!(item = PlayerData.getInstance().items[WindowUi.getSelectedCell()]).isStackable())
					{
						this.useItem((byte) 1, true);
						return;
					}

					this.useItem(item.count, true);
					return;
				}

				if (key == 22)
				{
					WindowUi.setConfirmed(false);
					return;
				}
			}

		}
		else if (key != 5 && key != 21)
		{
			if (key == 22)
			{
				game.leave(10);
				game.mode = 0;
				return;
			}

			if (key == 6)
			{
				game.itemMenu.reset();
				game.mode = 9;
				return;
			}

			if (key == 8)
			{
				if (PlayerData.getInstance().itemCount > 0)
				{
					this.showCountPrompt();
					// The detail text is prepared first, so states 2 and 4 draw over a filled
					// detail view.
					this.beginUse();
					return;
				}
			}
			else if (key == 7)
			{
				if (PlayerData.getInstance().itemCount > 0)
				{
					WindowUi.setConfirmed(true);
					WindowUi.setSelectedIndex(0);
					WindowUi.showConfirm("Хотите выкинуть вещь?", "ОК", "Отмена ", (byte) 1);
					return;
				}
			}
			else if (PlayerData.getInstance().itemCount > 0)
			{
				WindowUi.moveCellSelection(key, PlayerData.getInstance().itemCount);
			}

		}
		else if (PlayerData.getInstance().itemCount > 0)
		{
			this.showCountPrompt();
			return;
		}
	}

	/**
	 * In the detail view the discard dialog works as in the list. 8 starts a use, 7 asks to
	 * discard, 3 and 1 scroll the text, and 5, 21 or 22 return to the list.
	 */
	private void handleKeyMenu(int key)
	{
		if (WindowUi.isConfirmed())
		{
			if (WindowUi.getSelectedIndex() == 0)
			{
				if (key == 5 || key == 21)
				{
					WindowUi.setConfirmed(false);
					Item2 item;
					if (!(item = PlayerData.getInstance().items[WindowUi.getSelectedCell()]).isStackable())
					{
						this.useItem((byte) 1, true);
						return;
					}

					this.useItem(item.count, true);
					return;
				}

				if (key == 22)
				{
					WindowUi.setConfirmed(false);
					return;
				}
			}

		}
		else if (key != 5 && key != 21 && key != 22)
		{
			if (key == 8)
			{
				this.beginUse();
				return;
			}

			if (key == 7)
			{
				WindowUi.setConfirmed(true);
				WindowUi.setSelectedIndex(0);
				WindowUi.showConfirm("Хотите выкинуть вещь?", "ОК", "Отмена ", (byte) 1);
				return;
			}

			if (key == 3)
			{
				WindowUi.scrollWrappedUp();
				return;
			}

			if (key == 1)
			{
				WindowUi.scrollWrappedDown();
				return;
			}

		}
		else
		{
			this.state = 0;
		}
	}

	/**
	 * Non-stackable items are sent at once with count 1. Stackable ones open the count input in
	 * state 2, starting at 1.
	 */
	private void beginUse()
	{
		Item2 item;
		if (!(item = PlayerData.getInstance().items[WindowUi.getSelectedCell()]).isStackable())
		{
			this.useItem((byte) 1, false);
			return;
		}
		this.state = 2;
		WindowUi.setInputValue(1);
	}

	/**
	 * Clears CardData's ready flag and records slot, count and mode. A non-discard whose copy
	 * passes canAccept shows message 1 and stops there. Otherwise it sends with mode 2 for a
	 * discard and 1 otherwise, applies the change locally at once and shows message 0.
	 */
	private void useItem(byte count, boolean confirm)
	{
		CardData.setResultReady(false);
		int sessionId = PlayerData.getInstance().playerId;
		this.itemIndex = WindowUi.getSelectedCell();
		this.useCount = count;
		Item2 useItem;
		(useItem = PlayerData.getInstance().items[WindowUi.getSelectedCell()].copy()).count = this.useCount;
		this.confirmed = confirm;
		if (!this.confirmed && PlayerData.getInstance().canAccept(useItem))
		{
			WindowUi.setupTextList(messages[1]);
			this.state = 4;
			return;
		}

		NetSender.sendStorage(sessionId, NpcScreenHost.getNpcId(), (byte) (confirm ? 2 : 1), this.itemIndex, useItem);
		this.applyUse();
		WindowUi.setupTextList(messages[0]);
		this.state = 4;
	}

	/**
	 * Key 22 deletes a digit and returns to the detail when deleteDigit returns false. Digit keys
	 * append pressedKey minus '0'. On confirm, an amount above the slot's count shows a range
	 * message in state 5 and zero does nothing. For example, with a count of 3, entering 4 is
	 * rejected and 3 is used.
	 */
	private void handleKeyCount(int key)
	{
		int pressed;
		if (key != 21 && key != 5)
		{
			if (key == 22)
			{
				if (!WindowUi.deleteDigit())
				{
					this.showCountPrompt();
				}
			}
			else if (key != -1 && (((pressed = GameCanvas.pressedKey) >= '0' ? 1 : 0) & (pressed <= '9' ? 1 : 0)) != 0)
			{
				int digit;
				WindowUi.appendDigit(digit = pressed - 48);
			}
		}
		else
		{
			byte available = PlayerData.getInstance().items[WindowUi.getSelectedCell()].count;
			byte amount;
			if ((amount = (byte) WindowUi.getInputValue()) > available)
			{
				WindowUi.setupTextList("Число из диапозона");
				this.state = 5;
			}
			else if (amount != 0)
			{
				this.useItem(amount, false);
			}
		}
	}

	private void handleKeyResult(int key)
	{
		if (WindowUi.handleKey(key))
			this.state = 0;
	}

	/**
	 * Dismissing the range message returns to the count input.
	 */
	private void handleKeyConfirm(int key)
	{
		if (WindowUi.handleKey(key))
			this.state = 2;
	}

	/**
	 * Overlay states repaint their base view first: detail under the input and the range message,
	 * list under the result.
	 */
	public final void paint(Graphics graphics)
	{
		if (this.state == 3)
		{
			WindowUi.drawWaitScreen(graphics);
		}
		else if (this.state == 0)
		{
			this.paintList(graphics);
		}
		else if (this.state == 1)
		{
			this.paintDetail(graphics);
		}
		else if (this.state == 2)
		{
			this.paintDetail(graphics);
			WindowUi.drawNumberInputDialog(graphics, 33);
		}
		else if (this.state == 4)
		{
			this.paintList(graphics);
			WindowUi.drawTextList(graphics);
		}
		else if (this.state == 5)
		{
			this.paintDetail(graphics);
			WindowUi.drawTextList(graphics);
		}
	}

	private void paintList(Graphics graphics)
	{
		WindowUi.drawLeftFrame(graphics);
		this.game.npcMenu.paint(graphics, true);
		int top = WindowUi.panelTop;
		WindowUi.drawCellGrid(graphics, 33, top, PlayerData.getInstance().itemCount, PlayerData.getInstance().items);
		// The hint sits 15 pixels plus one font height above the panel bottom at panelTop + 153.
		WindowUi.drawText(graphics, "1полож.7выброс.3взять", 99, top + 153 - 15 - WindowUi.getFontHeight());
		WindowUi.drawFooterButtons(graphics);
		if (WindowUi.isConfirmed())
		{
			WindowUi.drawConfirm(graphics);
		}

	}

	private void paintDetail(Graphics graphics)
	{
		WindowUi.drawLeftFrame(graphics);
		this.game.npcMenu.paint(graphics, true);
		Item2 item = PlayerData.getInstance().items[WindowUi.getSelectedCell()];
		WindowUi.drawWrappedText(graphics, 33, WindowUi.panelTop, 132, Item2.getColor(item));
		WindowUi.drawText(graphics, "3 взять7 выкинуть", 99, WindowUi.panelTop + 153 - 15 - WindowUi.getFontHeight());
		if (WindowUi.isConfirmed())
		{
			WindowUi.drawConfirm(graphics);
		}

	}
}
