package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Warehouse screen (NPC screen 9, opened by InventoryMenu's key '1'): what is stored, and taking the
 * chosen item back into the bag. States: 0 list, 2 count entry, 3 wait screen, 4 result text over
 * the list, 5 range message over the count entry.
 */
public final class StorageMenu
{
	private NpcScreenHost game;
	private int state;
	/**
	 * Indexed by result code, so code 0 is the success text.
	 */
	private static final String[] messages = {
			"Успешно!!!", "Рюкзак полон", "На складе неправельные вещи"
	};
	// The stored item being taken out, with the count asked for; null while the list is asked for.
	private Item2 taken;

	public StorageMenu(NpcScreenHost game)
	{
		this.game = game;
		this.state = 0;
	}

	/**
	 * Asks the server what the warehouse holds; the answer fills PlayerData.storage.
	 */
	public final void reset()
	{
		WindowUi.setConfirmed(false);
		WindowUi.setupCellGrid();
		this.taken = null;
		CardData.setResultReady(false);
		NetSender.sendStorage(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId(), 0, 0, null);
		Fonts.frameCount = 0;
		this.state = 3;
	}

	public final void update()
	{
		// Results are taken only in state 3. The first answer is the list; after a take, code 0
		// puts the item into the bag.
		if (this.state == 3 && CardData.hasResult())
		{
			byte result = CardData.getResult();
			if (this.taken == null)
			{
				WindowUi.resetCellSelection(true, PlayerData.getInstance().storageCount);
				this.state = 0;
				return;
			}

			if (result == 0)
			{
				PlayerData.getInstance().addItem(this.taken);
			}

			this.taken = null;
			WindowUi.resetCellSelection(false, PlayerData.getInstance().storageCount);
			if (result < messages.length && result >= 0)
			{
				WindowUi.setupTextList(messages[result]);
			}
			else
			{
				WindowUi.setupTextList("Неожиданная ошибка ");
			}

			this.state = 4;
		}
	}

	/**
	 * State 3 ignores keys until update moves on.
	 */
	public final void handleKey(int key)
	{
		if (this.state == 0)
		{
			this.handleKeyIdle(key);
			return;
		}

		if (this.state == 2)
		{
			this.handleKeyCount(key);
			return;
		}

		if (this.state == 4)
		{
			if (WindowUi.handleKey(key))
				this.state = 0;
			return;
		}

		if (this.state == 5)
		{
			if (WindowUi.handleKey(key))
				this.state = 2;
		}
	}

	private void handleKeyIdle(int key)
	{
		byte count = PlayerData.getInstance().storageCount;
		if (key == 22)
		{
			// Back to the bag side of the warehouse (screen 10).
			game.leave(9);
			game.open(10);
			return;
		}

		if (count <= 0)
		{
			return;
		}

		if (key == 8)
		{
			// A stack asks for the count first, starting at 1; a single item goes at once.
			if (!PlayerData.getInstance().storage[WindowUi.getSelectedCell()].isStackable())
			{
				this.take((byte) 1);
				return;
			}
			this.state = 2;
			WindowUi.setInputValue(1);
			return;
		}

		WindowUi.moveCellSelection(key, count);
	}

	private void handleKeyCount(int key)
	{
		int pressed;
		if (key != 21 && key != 5)
		{
			if (key == 22)
			{
				if (!WindowUi.deleteDigit())
				{
					this.state = 0;
				}
			}
			else if (key != -1 && (pressed = GameCanvas.pressedKey) >= '0' && pressed <= '9')
			{
				WindowUi.appendDigit(pressed - 48);
			}
		}
		else
		{
			// Zero stays in count entry. A count above the stored stack shows a message, and
			// state 5 returns here.
			byte available = PlayerData.getInstance().storage[WindowUi.getSelectedCell()].count;
			byte amount;
			if ((amount = (byte) WindowUi.getInputValue()) > available)
			{
				WindowUi.setupTextList("Число из диапозона");
				this.state = 5;
			}
			else if (amount != 0)
			{
				this.take(amount);
			}
		}
	}

	/**
	 * Sends request type 3 (take out of the warehouse slot) and waits for the answer.
	 */
	private void take(byte count)
	{
		byte slot = WindowUi.getSelectedCell();
		(this.taken = PlayerData.getInstance().storage[slot].copy()).count = count;
		CardData.setResultReady(false);
		NetSender.sendStorage(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId(), 3, slot, this.taken);
		Fonts.frameCount = 0;
		this.state = 3;
	}

	public final void paint(Graphics graphics)
	{
		if (this.state == 3)
		{
			WindowUi.drawWaitScreen(graphics);
			return;
		}

		WindowUi.drawLeftFrame(graphics);
		this.game.npcMenu.paint(graphics, true);
		int top = WindowUi.panelTop;
		WindowUi.drawCellGrid(graphics, 33, top, PlayerData.getInstance().storageCount, PlayerData.getInstance().storage);
		WindowUi.drawText(graphics, "3взять", 99, top + 153 - 15 - WindowUi.getFontHeight());
		WindowUi.drawFooterButtons(graphics);
		if (this.state == 2)
		{
			WindowUi.drawNumberInputDialog(graphics, 33);
		}
		else if (this.state == 4 || this.state == 5)
		{
			WindowUi.drawTextList(graphics);
		}
	}
}
