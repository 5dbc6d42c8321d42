/*
 * Runs an NPC panel with two slots: an equipment slot in row 0 and a material slot in row 1, which
 * holds item ids 4649–4662. The byte state in selectedIndex routes keys in onKey and drawing in
 * paint. From the grid, the player opens a picker built by buildEligibleList, chooses an item or a
 * count, then presses the action button. That sends a combine request when both slots are filled,
 * or a synthesis request when only the material is, through NetSender, and enters a waiting state.
 * handleResult polls CardData for the reply, updates PlayerData's inventory and money, shows a
 * message through WindowUi and returns to the grid. reset must run first to load the images and
 * clear the slots.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SynthesisPanel {
	/**
	 * Shown under an empty slot, indexed by slot column.
	 */
	private static final String[] slotLabels = {"Экипировка", "Изумруд"};

	// Panel state: 0 slot grid, 1 item picker, 2 and 5 waiting for the server, 4 message, 6 count input
	private byte selectedIndex;
	/**
	 * Inventory indices of the chosen equipment (0) and material (1), -1 when empty; the
	 * constructor leaves both at 0 until reset sets them to -1.
	 */
	private byte[] selectedSlots;
	/**
	 * Quantities sent for each slot: the equipment count is 1 once chosen, and the material count
	 * comes from the count dialog.
	 */
	private byte[] selectedCounts;
	/**
	 * Grid cursor: in column 0 the row picks which slot to fill; in column 1, row 0 starts the
	 * request and row 1 leaves the panel.
	 */
	private byte cursorRow;
	private byte cursorCol;
	private byte eligibleCount;
	/**
	 * Parallel arrays filled by buildEligibleList: copies of the items the picker shows and their
	 * inventory indices, with eligibleCount as their length.
	 */
	private Item2[] eligibleItems;
	private byte[] eligibleIndices;
	private NpcScreenHost gameCore;

	public SynthesisPanel(NpcScreenHost gameCore) {
		this.gameCore = gameCore;
		selectedSlots = new byte[2];
		selectedCounts = new byte[2];
	}

	/**
	 * Loads the images paintGrid draws, then returns to state 0 with both slots empty and the
	 * dialog closed; it must run before the panel is shown.
	 */
	public final void reset() {
		UiImageCache.loadComposeDo();
		UiImageCache.loadComposeCancel();
		UiImageCache.loadComposeBox();
		UiImageCache.loadComposeArrow();
		UiImageCache.loadImage71();
		WindowUi.setupSlotGrid();
		this.selectedSlots[0] = -1;
		this.selectedSlots[1] = -1;
		this.selectedCounts[0] = 0;
		this.selectedCounts[1] = 0;
		this.cursorRow = 0;
		this.cursorCol = 0;
		WindowUi.setDialogOpen(false);
		this.selectedIndex = 0;
	}

	/**
	 * Does nothing until CardData reports a result for the pending request, so it can be called
	 * repeatedly while waiting. On combine success, the returned item replaces the equipment in
	 * place and the material count is removed. Code 6 removes the material and clears both slots.
	 * Codes 2–5 keep the selection so the player can try again.
	 */
	public final void handleResult() {
		Item2 item;
		if (this.selectedIndex == 2) {
			if (CardData.hasCombineResult()) {
				this.cursorRow = 0;
				this.cursorCol = 0;
				byte errorCode = CardData.getCombineResult();
				StringBuffer result = new StringBuffer();
				if (errorCode == 0) {
					result.append("Успех!");
					PlayerData.getInstance().items[this.selectedSlots[0]] = CardData.getCombinedItem();
					PlayerData.getInstance().removeItem(this.selectedSlots[1], this.selectedCounts[1]);
					this.selectedSlots[0] = -1;
					this.selectedSlots[1] = -1;
					this.selectedCounts[0] = 0;
					this.selectedCounts[1] = 0;
				} else if (errorCode == 2) {
					result.append("Неправильное расположение");
				} else if (errorCode == 3) {
					result.append("Неправильное расположение");
				} else if (errorCode == 4) {
					result.append("Дополнительные атрибуты");
				} else if (errorCode == 5) {
					result.append("Дополнительные атрибуты, экепировки");
				} else if (errorCode == 6) {
					result.append("Неудача, оборудование испорчено");
					PlayerData.getInstance().removeItem(this.selectedSlots[1], this.selectedCounts[1]);
					this.selectedSlots[0] = -1;
					this.selectedSlots[1] = -1;
					this.selectedCounts[0] = 0;
					this.selectedCounts[1] = 0;
				} else {
					result.append("Неожиданная ошибка");
				}
				CardData.clearCombineResult();
				WindowUi.setupTextList(result.toString());
				WindowUi.setDialogOpen(true);
				this.selectedIndex = 0;
			}
		} else if (this.selectedIndex == 5 && CardData.hasSynthesisResult()) {
			byte errorCode = CardData.getSynthesisResult();
			StringBuffer result = new StringBuffer();
			// On synthesis success only the material slot is cleared; the equipment selection is
			// kept.
			if (errorCode == 0) {
				PlayerData.getInstance().removeItem(this.selectedSlots[1], this.selectedCounts[1]);
				this.selectedSlots[1] = -1;
				this.selectedCounts[1] = 0;
				item = CardData.getSynthesizedItem();
				result.append("Успех!");
				result.append(ItemNames.getName(item.id));
				if (item.isStackable()) {
					result.append("*");
					result.append(item.count);
				} else {
					result.append("*1");
				}
				PlayerData.getInstance().addItem(item);
			} else if (errorCode == 4) {
				result.append("Полный рюкзак...");
			} else if (errorCode == 5) {
				result.append("Недостаточно денег");
				result.append("Нужно");
				result.append(WindowUi.formatMoney(CardData.getRequiredMoney()));
			} else if (errorCode == 6) {
				result.append("Нет формулы, синтез невозможен.");
			}

			// Money is taken from the server value for every reply code and the difference is
			// reported: for example, 1000 before and 800 after gives a delta of -200, which is
			// appended as 200 spent.
			int vBefore = PlayerData.getInstance().activeStats.money;
			int vAfter = CardData.getMoney();
			PlayerData.getInstance().activeStats.money = vAfter;
			int delta = vAfter - vBefore;
			if (delta > 0) {
				result.append("Получите");
				result.append(WindowUi.formatMoney(delta));
			} else if (delta < 0) {
				result.append(" Потрачено ");
				result.append(WindowUi.formatMoney(-delta));
			}

			CardData.clearSynthesisResult();
			WindowUi.setupTextList(result.toString());
			WindowUi.setDialogOpen(true);
			this.selectedIndex = 0;
		}

	}

	/**
	 * An open message dialog takes every key first, whatever the state; states 2 and 5 have no
	 * branch, so keys are ignored while waiting.
	 */
	public final void onKey(int keyCode) {
		if (WindowUi.isDialogOpen()) {
			handleGlobalKey(keyCode);
		} else if (this.selectedIndex == 0) {
			handleGridKey(keyCode);
		} else if (this.selectedIndex == 1) {
			handleSlotKey(keyCode);
		} else if (this.selectedIndex == 4) {
			handleRetryKey(keyCode);
		} else if (this.selectedIndex == 6) {
			handleNumberKey(keyCode);
		}
	}

	/**
	 * Keys 5 and 21 confirm. Key 22 deletes a digit, or goes back to the picker when
	 * WindowUi.deleteDigit returns false. Any other key adds a digit when GameCanvas.pressedKey is
	 * an ASCII digit: for example, 55 ('7') appends 7.
	 */
	private void handleNumberKey(int keyCode) {
		if (keyCode != 21 && keyCode != 5) {
			if (keyCode == 22) {
				if (!WindowUi.deleteDigit()) {
					this.selectedIndex = 1;
				}
			} else {
				int digit;
				if (keyCode != -1 && (digit = GameCanvas.pressedKey) >= 48 & digit <= 57) {
					WindowUi.appendDigit(digit - 48);
				}
			}
		} else {
			// The byte cast keeps only the low 8 bits, so 200 becomes -56; such values and 0 fail
			// both checks below and leave the dialog open.
			byte value = (byte) WindowUi.getInputValue();
			// Asking for more than the stack holds shows a message in state 4, and its keys lead
			// back to the picker.
			if (value > this.eligibleItems[WindowUi.getSelectedSlot()].count) {
				WindowUi.setupTextList("Недостаточное количество");
				this.selectedIndex = 4;
				return;
			}

			if (value > 0) {
				this.selectedSlots[1] = this.eligibleIndices[WindowUi.getSelectedSlot()];
				this.selectedCounts[1] = value;

				this.selectedIndex = 0;

				return;
			}

		}
	}

	private void handleRetryKey(int keyCode) {
		if (keyCode == 5 || keyCode == 21 || keyCode == 22) {
			this.selectedIndex = 1;
		}

	}

	private static void handleGlobalKey(int keyCode) {
		if (keyCode == 5 || keyCode == 21 || keyCode == 22) {
			WindowUi.setDialogOpen(false);
		} else if (keyCode == 3) {
			WindowUi.scrollListUp();
		} else if (keyCode == 1) {
			WindowUi.scrollListDown();
		}

	}

	/**
	 * With an empty list only key 22 does anything. The equipment row takes the picked item with
	 * count 1 at once; the material row opens the count dialog starting at 1.
	 */
	private void handleSlotKey(int keyCode) {
		if (keyCode != 5 && keyCode != 21) {
			if (keyCode == 22) {
				this.selectedIndex = 0;
			} else if (this.eligibleCount > 0) {
				WindowUi.moveSlotSelection(keyCode, this.eligibleCount);
			}
		} else if (this.eligibleCount > 0) {
			if (this.cursorRow == 0) {
				this.selectedSlots[this.cursorRow] = this.eligibleIndices[WindowUi.getSelectedSlot()];
				this.selectedCounts[this.cursorRow] = 1;
				this.selectedIndex = 0;
				return;
			}

			if (this.cursorRow == 1) {
				WindowUi.setInputValue(1);
				this.selectedIndex = 6;
				return;
			}
		}

	}

	/**
	 * Keys 5 and 21 act on the cell under the cursor; 3 and 1 move between the two columns, 0 and
	 * 2 between the two rows; 22 leaves the panel.
	 */
	private void handleGridKey(int keyCode) {
		if (keyCode != 5 && keyCode != 21) {
			if (keyCode == 22) {
				this.gameCore.leave(24);
				this.gameCore.back(0);
			} else if (keyCode == 3) {
				if (this.cursorCol > 0) {
					--this.cursorCol;
				}
			} else if (keyCode == 1) {
				// Entering column 1 always lands on row 0, the action button.
				if (this.cursorCol < 1) {
					++this.cursorCol;
					if (this.cursorCol == 1) {
						this.cursorRow = 0;
						return;
					}
				}
			} else if (keyCode == 0) {
				if (this.cursorRow > 0) {
					--this.cursorRow;
				}
			} else if (keyCode == 2 && this.cursorRow == 0) {
				++this.cursorRow;
				return;
			}
		} else if (this.cursorCol == 0) {
			this.buildEligibleList();
		} else if (this.cursorCol == 1) {
			if (this.cursorRow == 0) {
				// With both slots filled, combining needs a material count of exactly 1; with only
				// the material chosen, synthesis starts; any other combination does nothing.
				if (this.selectedSlots[0] != -1 & this.selectedSlots[1] != -1) {
					if (this.selectedCounts[1] == 1) {
						this.confirmCombine();
					} else {
						WindowUi.setupTextList("Нужно ");
						WindowUi.setDialogOpen(true);
					}
				} else if (this.selectedSlots[0] == -1 & this.selectedSlots[1] != -1) {
					this.beginPreview();
				}
			} else if (this.cursorRow == 1) {
				this.gameCore.leave(24);
				this.gameCore.back(0);
			}
		}

	}

	/**
	 * Working on copies keeps the count overrides from touching the inventory items; the result
	 * flag is cleared before sending, so handleResult waits for this reply.
	 */
	private void confirmCombine() {
		Item2 item1 = PlayerData.getInstance().items[this.selectedSlots[0]].copy();
		CardData.setCombineResultReady(false);
		item1.count = this.selectedCounts[0];
		Item2 item2 = PlayerData.getInstance().items[this.selectedSlots[1]].copy();
		item2.count = this.selectedCounts[1];
		int playerId = PlayerData.getInstance().playerId;
		Fonts.frameCount = 0;
		NetSender.sendCombine(playerId, NpcScreenHost.getNpcId(), this.selectedSlots[0], item1, this.selectedSlots[1], item2);
		this.selectedIndex = 2;
	}

	/**
	 * A synthesis request carries four slots. Only the first is filled, holding the material with
	 * its chosen count; the rest have index -1 and empty items.
	 */
	private void beginPreview() {
		byte[] indices = new byte[]{this.selectedSlots[1], -1, -1, -1};
		Item2[] items = new Item2[4];
		items[0] = PlayerData.getInstance().items[this.selectedSlots[1]].copy();
		items[0].count = this.selectedCounts[1];
		items[1] = new Item2();
		items[2] = new Item2();
		items[3] = new Item2();
		Fonts.frameCount = 0;
		CardData.setSynthesisResultReady(false);
		NetSender.sendSynthesis(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId(), indices, items);
		this.selectedIndex = 5;
	}

	/**
	 * Waiting states draw the grid under the wait screen; states 4 and 6 draw their overlay above
	 * the picker; an open dialog is drawn last, over everything.
	 */
	public final void paint(Graphics g) {
		if (this.selectedIndex == 0) {
			paintGrid(g);
		} else if (this.selectedIndex == 2 || this.selectedIndex == 5) {
			paintGrid(g);
			WindowUi.drawWaitScreen(g);
		} else if (this.selectedIndex == 1) {
			paintPicker(g);
		} else if (this.selectedIndex == 4) {
			paintPicker(g);
			WindowUi.drawTextList(g);
		} else if (this.selectedIndex == 6) {
			paintPicker(g);
			WindowUi.drawNumberInputDialog(g, 33);
		}

		if (WindowUi.isDialogOpen()) {
			WindowUi.drawTextList(g);
		}

	}

	private void paintPicker(Graphics g) {
		WindowUi.drawLeftFrame(g);
		this.gameCore.npcMenu.paint(g, true);
		WindowUi.drawItemGrid(g, 33, WindowUi.panelTop, this.eligibleCount, 40, this.eligibleItems, true, (byte) 0, true);
	}

	/**
	 * Buttons are placed at x 69 and 99 (99 + 30 × (dy − 1)), and slots at 99 ∓ 26 minus 13, which
	 * gives x 60 and 112, at y panelTop + 43.
	 */
	private void paintGrid(Graphics g) {
		WindowUi.drawLeftFrame(g);
		this.gameCore.npcMenu.paint(g, true);

		int selX;
		for (int dy = 0; dy < 2; ++dy) {
			selX = 99 + 30 * (dy - 1);
			int selY = WindowUi.panelTop + 76 + 35;
			if (dy == 0) {
				g.drawImage(UiImageCache.getComposeDo(), selX + 2, selY + 9, 20);
			} else if (dy == 1) {
				g.drawImage(UiImageCache.getComposeCancel(), selX + 2, selY + 9, 20);
			}

			if (this.cursorCol == 1 & this.cursorRow == dy) {
				Fonts.drawImage(g, UiImageCache.getMainPoint(), selX + 14, selY + 19, 8192);
			}
		}

		selX = 99;
		int selY = WindowUi.panelTop + 15 + 49;
		g.drawImage(UiImageCache.getComposeBox(), 99, selY, 3);
		g.drawImage(UiImageCache.getComposeArrow(), 99, selY - 8, 3);

		for (int row = 0; row < 2; ++row) {
			for (int col = 0; col < 2; ++col) {
				int dx = selX;
				int dy = selY;
				if (col == 0) {
					dx = selX - 26;
					dy = selY - 8;
				} else if (col == 1) {
					dx = selX + 26;
					dy = selY - 8;
				}

				dx -= 13;
				dy -= 13;

				if (row == 0) {
					g.drawImage(UiImageCache.getImage71(), dx, dy, 20);
					int slotScore;
					if (this.selectedSlots[col] != -1) {
						slotScore = this.selectedSlots[col];
						Item2 item = PlayerData.getInstance().items[slotScore];
						IconRenderer.drawIcon(g, ItemCatalog.get(item), dx + 14 - 10, dy + 14 - 10);
					}
				} else if (row == 1 && col == this.cursorRow + 2 * this.cursorCol) {
					StringBuffer info = new StringBuffer();
					if (this.selectedSlots[col] != -1) {
						int slotScore = this.selectedSlots[col];
						Item2 item = PlayerData.getInstance().items[slotScore];
						info.append(ItemNames.getName(item.id));
						if (item.isStackable()) {
							info.append("*");
							info.append(this.selectedCounts[col]);
						}
					} else {
						info.append(slotLabels[col]);
					}

					int infoWidth = Fonts.textWidth(info.toString(), g.getFont());
					int infoHeight = g.getFont().getHeight();
					int textX = dx + 14 - infoWidth / 2;
					g.setColor(0);
					g.fillRect(textX - 1, dy + 32 - 1, infoWidth + 2, infoHeight + 2);
					g.setColor(9304319);
					g.drawString(info.toString(), textX, dy + 32, 20);
					Fonts.drawImage(g, UiImageCache.getMainPoint(), dx + 14, dy + 12, 8192);
				}
			}
		}

		WindowUi.drawFooterButtons(g);
	}

	/**
	 * Makes two passes over the inventory: the first counts matches so the arrays can be sized
	 * exactly, the second fills them. Eligibility depends on cursorRow, so the list is built for
	 * the slot under the cursor; the picker selection and scroll are then reset and state 1
	 * begins.
	 */
	private void buildEligibleList() {
		PlayerData playerData = PlayerData.getInstance();
		this.eligibleCount = 0;

		for (byte slotIndex = 0; slotIndex < playerData.itemCount; ++slotIndex) {
			if (this.isEligible(playerData.items[slotIndex])) {
				++this.eligibleCount;
			}
		}

		this.eligibleItems = new Item2[this.eligibleCount];
		this.eligibleIndices = new byte[this.eligibleCount];
		this.eligibleCount = 0;

		for (byte slotIndex = 0; slotIndex < playerData.itemCount; ++slotIndex) {
			Item2 item = playerData.items[slotIndex];
			if (this.isEligible(item)) {
				this.eligibleItems[this.eligibleCount] = item.copy();
				this.eligibleIndices[this.eligibleCount] = slotIndex;
				++this.eligibleCount;
			}
		}

		WindowUi.setSelectedSlot((byte) 0);
		WindowUi.setSlotOffset(0);
		this.selectedIndex = 1;
	}

	/**
	 * Row 0 accepts unbroken equipment below level 3; row 1 accepts ids 4649 through 4662
	 * inclusive.
	 */
	private boolean isEligible(Item2 item) {
		if (this.cursorRow == 0) {
			return item.isEquipment() & !item.isBroken() & item.level < 3;
		} else {
			short itemId;
			return this.cursorRow == 1 & (itemId = item.id) >= 4649 & itemId <= 4662;
		}
	}


}
