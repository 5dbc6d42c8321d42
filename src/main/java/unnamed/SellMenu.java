/*
 * Drives a sell-to-NPC dialog as a state machine shared by handleKey, paint and completeSale: 0
 * shows the player's item grid, 1 an item's description, 2 a refusal note over it, 3 a number
 * input, 4 a wait for the server, 5 a message over the grid. Pressing action 6 on a description
 * refuses the item, sends a non-stackable one at once, or first asks for a quantity. sellItems
 * sends the sale and enters state 4. completeSale then credits money and removes items once
 * CardData holds a result.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SellMenu {

	private NpcScreenHost screen;
	private int state;
	private Item2[] items;
	private byte itemCount;
	/**
	 * Set in state 3 for stackable items and to 0 for the others, whose price multiplier is then 1
	 * instead.
	 */
	private byte quantity;

	private static final String[] messages = {
		"Продажа завершина. Доход ", "Продажа не удалась"
	};

	public SellMenu(NpcScreenHost screen) {
		this.screen = screen;
		this.state = 0;
	}

	/**
	 * The inventory is read again each time the menu opens, so the grid matches the player's
	 * current items.
	 */
	public final void start() {
		this.items = PlayerData.getInstance().items;
		this.itemCount = PlayerData.getInstance().itemCount;
		this.state = 0;
		WindowUi.setupSlotGrid();
		WindowUi.setSlotOffset(0);
		byte first;
		// itemCount is used as the number of filled slots. With none, -1 marks "no selection", which
		// handleStartKey checks before opening an item.
		if (this.itemCount > 0) {
			first = 0;
		} else {
			first = -1;
		}
		WindowUi.setSelectedSlot(first);
	}

	private void reset() {
		this.items = null;
		this.itemCount = 0;
	}

	public final void completeSale() {
		// Nothing happens until state 4 with a ready result; a nonzero result only picks the
		// second message and changes no money or items.
		if (this.state == 4 && CardData.hasResult()) {
			String message = messages[CardData.getResult() == 0 ? 0 : 1];
			if (CardData.getResult() == 0) {
				Item2 item = this.items[WindowUi.getSelectedSlot()];
				byte rate = NpcScreenHost.getSellRate();
				int factor = ItemCatalog.get(item.id).maxDurability;
				short quality = item.durability;
				// A catalog maxDurability of 0 would divide by zero. Divisor and quality both become 1,
				// so the price falls back to price * rate / 100.
				if (factor == 0) {
					factor = 1;
					quality = 1;
				}
				// Integer division truncates. Example: price 200, rate 50, durability 3, maxDurability
				// 2 gives 200*50*3/200 = 150.
				int base = item.price * rate * quality / (100 * factor);
				// Stackable items multiply by the chosen quantity; e.g. base 150 and quantity 4
				// give 600.
				int amount = base * (item.isStackable() ? quantity : (byte)1);
				PlayerData.getInstance().activeStats.addMoney(amount);
				PlayerData.getInstance().removeItem(WindowUi.getSelectedSlot(), quantity);
				// Re-reading the inventory and resetting the selection against the new count keeps
				// the grid in step with the items left after removal.
				this.items = PlayerData.getInstance().items;
				this.itemCount = PlayerData.getInstance().itemCount;
				WindowUi.resetSlotSelection(false, this.itemCount);
				message = new StringBuffer(String.valueOf(message)).append(WindowUi.formatMoney(amount)).toString();
			}
			showMessage(message);
		}
	}

	/**
	 * Applies a sale at once with the success message and the same price rule as completeSale,
	 * without waiting for a CardData result.
	 */
	private void performSale() {
		String message = messages[0];
		Item2 item = this.items[WindowUi.getSelectedSlot()];
		byte rate = NpcScreenHost.getSellRate();
		int factor = ItemCatalog.get(item.id).maxDurability;
		short quality = item.durability;
		if (factor == 0) {
			factor = 1;
			quality = 1;
		}
		int base = item.price * rate * quality / (100 * factor);
		int amount = base * (item.isStackable() ? quantity : (byte)1);
		PlayerData.getInstance().activeStats.addMoney(amount);
		PlayerData.getInstance().removeItem(WindowUi.getSelectedSlot(), quantity);
		this.items = PlayerData.getInstance().items;
		this.itemCount = PlayerData.getInstance().itemCount;
		WindowUi.resetSlotSelection(false, this.itemCount);
		showMessage(new StringBuffer(String.valueOf(message)).append(WindowUi.formatMoney(amount)).toString());
	}

	/**
	 * Shows the item's description, with the stack count for stackable items, and moves to state
	 * 1; the number input itself is state 3.
	 */
	private void showQuantityPrompt() {
		Item2 item = this.items[WindowUi.getSelectedSlot()];
		short itemId = item.id;
		String title = ItemNames.getName(itemId);
		String itemName = WindowUi.getItemName(itemId);
		StringBuffer buffer = WindowUi.buildItemDescription(title, itemName, item, true, false, NpcScreenHost.getSellRate());
		buffer.append("/m");
		if (item.isStackable()) {
			buffer.append("Кол-во: ");
			buffer.append(item.count);
		}
		int y = 153 - WindowUi.getFontHeight();
		WindowUi.showWrappedText(buffer.toString(), 132, y);
		this.state = 1;
	}

	// ===== Messages =====

	private void showMessage(String text) {
		WindowUi.setupTextList(text);
		this.state = 5;
	}

	// ===== Key handling =====

	public final void handleKey(int key) {
		// State 4 has no branch, so keys are ignored while the server result is pending.
		if (this.state == 0) {
			handleStartKey(key);
		} else if (this.state == 1) {
			handleSellKey(key);
		} else if (this.state == 2) {
			handleConfirmKey(key);
		} else if (this.state == 3) {
			handleQuantityKey(key);
		} else if (this.state == 5) {
			handleMessageKey(key);
		}
	}

	private void handleStartKey(int key) {
		if (key == 5 || key == 21) {
			// A -1 selection means the grid is empty, so no description can open.
			if (WindowUi.getSelectedSlot() != -1) {
				CardData.setResultReady(false);
				showQuantityPrompt();
			}
		} else if (key == 22) {
			// The cached inventory is cleared before control goes back through the host.
			reset();
			this.screen.leave(7);
			this.screen.back(3);
		} else if (this.itemCount > 0) {
			WindowUi.moveSlotSelection(key, this.itemCount);
		}
	}

	private void sellItems(byte count) {
		this.state = 4;
		Fonts.frameCount = 0;
		CardData.setResultReady(false);
		int playerId = PlayerData.getInstance().playerId;
		Item2 item = PlayerData.getInstance().getItem(WindowUi.getSelectedSlot());
		// A count of 0 leaves the item's own count as is; otherwise the item from getItem carries
		// the chosen quantity into sendSale.
		if (count != 0) {
			item.count = count;
		}
		NetSender.sendSale(playerId, NpcScreenHost.getNpcId(), WindowUi.getSelectedSlot(), item);
		// The sale is applied by completeSale once the server's result arrives in state 4.
	}

	private void handleSellKey(int key) {
		if (key == 5 || key == 21 || key == 22) {
			this.state = 0;
		} else if (key == 6) {
			Item2 item = this.items[WindowUi.getSelectedSlot()];
			if (item.isQuestItem()) {
				WindowUi.setupTextList("Невозможно продать, Вещь нужна для выполнения квеста");
				this.state = 2;
				return;
			}
			if (!item.isSellable()) {
				WindowUi.setupTextList("Вещь невозможно продать");
				this.state = 2;
				return;
			}
			if (!item.isStackable()) {
				this.quantity = 0;
				sellItems((byte)0);
				return;
			}
			// Stackable items go to number input, starting at 1.
			this.state = 3;
			WindowUi.setInputValue(1);
		} else if (key == 3) {
			WindowUi.scrollWrappedUp();
		} else if (key == 1) {
			WindowUi.scrollWrappedDown();
		}
	}

	private void handleConfirmKey(int key) {
		if (key == 5 || key == 21 || key == 22) {
			this.state = 1;
		}
	}

	private void handleQuantityKey(int key) {
		if (key == 21 || key == 5) {
			byte count = (byte)WindowUi.getInputValue();
			// More than the stack holds shows an error in state 5; 0 or less does nothing and
			// stays in state 3.
			if (count > this.items[WindowUi.getSelectedSlot()].count) {
				showMessage("Число неадекватно, нельзя продать");
			} else if (count > 0) {
				this.quantity = count;
				sellItems(count);
			}
		} else if (key == 22) {
			// Back deletes a digit; when deleteDigit returns false, the description is shown
			// again.
			if (!WindowUi.deleteDigit()) {
				showQuantityPrompt();
			}
		} else if (key != -1) {
			// Digits use the raw key code: 48 to 57 are '0' to '9', so code 55 appends 7.
			int typed = GameCanvas.pressedKey;
			if (typed >= 48 & typed <= 57) {
				int digit = typed - 48;
				WindowUi.appendDigit(digit);
			}
		}
	}

	private void handleMessageKey(int key) {
		if (key == 5 || key == 21 || key == 22) {
			this.state = 0;
		}
	}

	// ===== Rendering =====

	public final void paint(Graphics g) {
		// Each state draws its base screen first and any overlay on top: states 2 and 3 overlay
		// the description, state 5 the grid.
		if (this.state == 4) {
			WindowUi.drawWaitScreen(g);
		} else if (this.state == 0) {
			paintStart(g);
		} else if (this.state == 1) {
			paintSell(g);
		} else if (this.state == 2) {
			paintSell(g);
			WindowUi.drawTextList(g);
		} else if (this.state == 3) {
			paintSell(g);
			int font = 33;
			WindowUi.drawNumberInputDialog(g, font);
		} else if (this.state == 5) {
			paintStart(g);
			WindowUi.drawTextList(g);
		}
	}

	private void paintStart(Graphics g) {
		WindowUi.drawLeftFrame(g);
		this.screen.tradeMenu.paint(g, true);
		WindowUi.drawItemGrid(g, 33, WindowUi.panelTop, this.itemCount, 40, this.items, true, (byte)1, NpcScreenHost.getSellRate(), true);
		WindowUi.drawFooterButtons(g);
	}

	private void paintSell(Graphics g) {
		WindowUi.drawLeftFrame(g);
		this.screen.tradeMenu.paint(g, true);
		// Reads the selected slot, which handleStartKey checked was not -1 before entering state
		// 1.
		Item2 item = this.items[WindowUi.getSelectedSlot()];
		WindowUi.drawWrappedText(g, 33, WindowUi.panelTop, 132, Item2.getColor(item));
		WindowUi.drawText(g, "1 продать", 99, WindowUi.panelTop + 153 - 15 - WindowUi.getFontHeight());
	}
}
