/*
 * Runs a two-sided trade screen in which each side offers up to three items, one pet and an amount
 * of money. startTrade must run first: it snapshots the player's tradable inventory into a pick
 * list and resets both offers. handleKey and render are both dispatched on the state field, and
 * they move entries between the pick list and the three own slots, choose a pet through the Bag
 * grid, and edit the money fields. submitTrade sends the own offer. tick polls GlobalState flags
 * for the partner's offer, for cancellation and for the final result. completeTrade applies a
 * successful result to PlayerData.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One trade screen. The top row shows what the other side offers (item fields, gold, pet*, hatchedPet). The
 * bottom row shows what this player offers (selectedSlot/selectedAmount, goldHigh/goldLow,
 * own*). Each row has three item slots at cursor 0-2 and a pet slot at cursor 3. panelMode 0
 * is the top row, 1 the bottom row and 2 the money inputs.
 */
public final class TradeMenu {
	/**
	 * Used to leave screen 15 and open screen 16 when a trade ends with a result or a cancellation
	 * message.
	 */
	private ScreenController host;
	/**
	 * In the slot rows this runs 0-3, with 3 being the pet cell; in the money panel it is 0 for
	 * goldHigh and 1 for goldLow.
	 */
	private byte cursor;
	private byte panelMode;
	/**
	 * Set once reply 0 has been sent with key 10; after that, key 12 can no longer cancel and key
	 * 10 is ignored.
	 */
	private boolean sent;
	/**
	 * Set after key 11 submits the own offer; it locks editing of the own slots, pet and money
	 * fields.
	 */
	private boolean confirmed;
	/**
	 * Becomes true when tick first reads a partner offer; key 10 needs it.
	 */
	private boolean hasPartner;
	/**
	 * Screen state 0-9: 0 main, 1 pick list, 2 item info, 3 amount input, 4 message, 5 partner
	 * info, 6 waiting for pet list, 7 pet grid, 8 pet message, 9 pet info.
	 */
	private byte state;
	/**
	 * The same array object as PlayerData's inventory, so completeTrade's writes change the real
	 * inventory.
	 */
	private Item2[] items;
	private byte itemCount;
	/**
	 * The partner's money, using the same high * 10000 + low encoding as the own offer.
	 */
	private int gold;
	private byte offerCount;
	private Item2[] offers;
	/**
	 * 1 when the partner offers a pet; petKind below 2 selects petEgg, otherwise hatchedPet is
	 * used.
	 */
	private byte petFlag;
	private byte petKind;
	private PetEgg petEgg;
	private HatchedPet hatchedPet;
	/**
	 * Each money field holds at most four digits (0-9999), and handleKeyOffer keeps the combined
	 * value within the player's money.
	 */
	private int goldHigh;
	private int goldLow;
	/**
	 * Count of filled own slots; submitTrade sizes its arrays with it.
	 */
	private int selectedTotal;
	/**
	 * Inventory index per own slot, -1 when empty; selectedAmount holds the picked amount for
	 * stackables and 0 for other items.
	 */
	private int[] selectedSlot;
	private int[] selectedAmount;
	/**
	 * Only the first listCount entries of listSlots/listAmounts are valid; the arrays keep the
	 * capacity set by startTrade's tradable count.
	 */
	private int listCount;
	private int[] listSlots;
	private int[] listAmounts;
	/**
	 * Own pet choice; ownPetIndex indexes the Bag kind/egg/pet arrays.
	 */
	private byte ownPetFlag;
	private byte ownPetIndex;
	private byte ownPetKind;
	private PetEgg ownEgg;
	private HatchedPet ownHatchedPet;
	/**
	 * Static so other code can query it through isBusy; startTrade sets it, and tick clears it on
	 * results 0 and 1 and on mode 1.
	 */
	private static boolean busy = false;
	/**
	 * Drawn in the pet cell of a row whose side is not yet ready; resetTrade releases it.
	 */
	private Image cancelImage;

	/**
	 * Nothing is allocated here; startTrade has to run before tick, handleKey or render touch the
	 * arrays.
	 */
	public TradeMenu(ScreenController host) {
		this.host = host;
		this.state = 0;
	}

	/**
	 * Builds the pick list in two passes: the first counts tradable items so the arrays fit
	 * exactly, and the second fills them. Example: tradable entries at inventory 0, 2 and 3 give
	 * listSlots {0,2,3} with their counts as listAmounts.
	 */
	public final void startTrade() {
		this.cancelImage = Fonts.loadImage("72");
		UiImageCache.loadImage69();
		UiImageCache.loadImage70();
		UiImageCache.loadImage71();
		UiImageCache.loadQianKuang();
		UiImageCache.loadQianKuang2();
		busy = true;
		WindowUi.setupSlotGrid();
		// Clears network flags left over from an earlier exchange so that tick does not act on
		// them.
		GlobalState.setReady(false);
		GlobalState.setPending(false);
		this.items = PlayerData.getInstance().items;
		this.itemCount = PlayerData.getInstance().itemCount;
		this.sent = false;
		this.confirmed = false;
		this.hasPartner = false;
		this.gold = 0;
		this.offerCount = 0;
		this.offers = null;
		this.petFlag = 0;
		this.petKind = -1;
		this.petEgg = null;
		this.hatchedPet = null;
		this.goldHigh = 0;
		this.goldLow = 0;
		this.selectedTotal = 0;
		this.selectedSlot = new int[3];
		this.selectedAmount = new int[3];

		for (int index = 0; index < 3; ++index) {
			this.selectedSlot[index] = -1;
			this.selectedAmount[index] = 0;
		}

		this.listCount = 0;

		int index;
		for (index = 0; index < this.itemCount; ++index) {
			if (this.items[index].isTradable()) {
				++this.listCount;
			}
		}

		this.listSlots = new int[this.listCount];
		this.listAmounts = new int[this.listCount];
		// Reset so it can serve as the write index of the fill pass.
		this.listCount = 0;

		for (index = 0; index < this.itemCount; ++index) {
			if (this.items[index].isTradable()) {
				this.listSlots[this.listCount] = index;
				this.listAmounts[this.listCount] = this.items[index].count;
				++this.listCount;
			}
		}

		this.ownPetFlag = 0;
		this.ownPetIndex = -1;
		this.ownPetKind = -1;
		this.ownEgg = null;
		this.ownHatchedPet = null;
		this.cursor = 0;
		// The screen opens on the own row, pointing at the first slot.
		this.panelMode = 1;
		this.state = 0;
	}

	/**
	 * Called on every exit path before leaving the screen.
	 */
	private void resetTrade() {
		this.cancelImage = null;
		GlobalState.clearItems();
		this.items = null;
		this.itemCount = 0;
	}

	/**
	 * Checks in priority order: a final result first, then a cancellation signal, then the
	 * pet-list wait of state 6, and finally partner offers in state 0. Each flag is cleared as
	 * soon as it is read, so each event is handled once.
	 */
	public final void tick() {
		if (GlobalState.getTradeDone()) {
			byte result = GlobalState.getLevel();
			GlobalState.setTradeDone(false);
			// Result 0 applies the exchange; 1 and any other value only show a message and close
			// the screen.
			if (result == 0) {
				busy = false;
				this.completeTrade();
				return;
			}

			if (result == 1) {
				busy = false;
				WindowUi.setupTextList("\u0421\u0434\u0435\u043b\u043a\u0430 \u043d\u0435\u0443\u0434\u0430\u043b\u0430\u0441\u044c");
				this.resetTrade();
				this.host.leave(15);
				this.host.open(16);
			} else {
				WindowUi.setupTextList("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430");
				this.resetTrade();
				this.host.leave(15);
				this.host.open(16);
			}

			return;
		}

		if (GlobalState.getReady()) {
			GlobalState.setReady(false);
			byte mode;
			if ((mode = GlobalState.getMode()) == 0) {
				// Mode 0 is consumed without any effect.
				return;
			}

			if (mode == 1) {
				busy = false;
				WindowUi.setupTextList("\u0421\u0434\u0435\u043b\u043a\u0430 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u0430.");
				this.resetTrade();
				this.host.leave(15);
				this.host.open(16);
			} else {
				WindowUi.setupTextList("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430");
				this.resetTrade();
				this.host.leave(15);
				this.host.open(16);
			}

		} else if (this.state == 6) {
			if (Bag.isPetListLoaded()) {
				Bag.setPetListLoaded(false);
				ItemGrid.init();
				this.state = 7;
			}

		} else if (this.state == 0) {
			try {
				if (GlobalState.getPending()) {
					GlobalState.setPending(false);
					this.sent = false;
					this.hasPartner = true;
					this.offerCount = GlobalState.getItemType();
					this.gold = GlobalState.getItemId();
					this.offers = GlobalState.getItems();
					this.petFlag = GlobalState.getSlot();
					this.petKind = GlobalState.getStage();
					this.petEgg = GlobalState.getEgg();
					this.hatchedPet = GlobalState.getHatchedPet();
				}
			} catch (Exception ignored) {
			}

		}
	}

	/**
	 * Removes the offered own items first, compacts the inventory, then adds the partner's items
	 * and settles the money. Compaction runs after the loop because selectedSlot holds indexes
	 * from before compaction.
	 */
	private void completeTrade() {
		int i;
		for (i = 0; i < 3; ++i) {
			int slot;
			if ((slot = this.selectedSlot[i]) != -1) {
				Item2 item;
				// Example: a stack of 10 with 4 offered keeps 6; with all 10 offered, remaining is
				// 0, so the slot falls through and is set to null. A non-stackable slot is always
				// set to null.
				if ((item = this.items[slot]).isStackable()) {
					int remaining = item.count - this.selectedAmount[i];
					item.count = (byte) remaining;
					if (remaining != 0) {
						continue;
					}
				}

				this.items[slot] = null;
			}
		}

		PlayerData.getInstance().compact();

		for (i = 0; i < this.offerCount; ++i) {
			PlayerData.getInstance().addItem(this.offers[i]);
		}

		Bag.setPetCount((byte) 0);
		// gold is encoded as high * 10000 + low
		int goldChange = this.gold - this.goldHigh * 10000 - this.goldLow;
		PlayerData.getInstance().activeStats.addMoney(goldChange);
		WindowUi.setupTextList("\u0421\u0434\u0435\u043b\u043a\u0430 \u043f\u0440\u043e\u0448\u043b\u0430 \u043f\u0440\u043e\u0448\u043b\u0430");
		this.resetTrade();
		this.host.leave(15);
		this.host.open(16);
	}

	/**
	 * State 6 has no handler, so key presses are ignored while the pet list loads.
	 */
	public final void handleKey(int key) {
		if (this.state == 0) {
			this.handleKeyMain(key);
		} else if (this.state == 1) {
			this.handleKeyList(key);
		} else if (this.state == 2) {
			this.handleKeyQuantity(key);
		} else if (this.state == 3) {
			this.handleKeyPick(key);
		} else if (this.state == 4) {
			this.handleKeyError(key);
		} else if (this.state == 5) {
			this.handleKeyInfo(key);
		} else if (this.state == 7) {
			this.handleKeyConfirm(key);
		} else if (this.state == 8) {
			this.handleKeyWait(key);
		} else if (this.state == 9) {
			this.handleKeyPetTrade(key);
		}

	}

	/**
	 * State 7, the pet grid: keys 5 and 21 open the selected pet's info only when the bag holds
	 * pets.
	 */
	private void handleKeyConfirm(int key) {
		if (key != 5 && key != 21) {
			if (key == 22) {
				this.state = 0;
			} else {
				ItemGrid.moveCursor(key, Bag.getCount());
			}
		} else if (Bag.getCount() > 0) {
			this.showPetInfo();
		}

	}

	/**
	 * State 8 returns to the pet grid once WindowUi reports that the message is done.
	 */
	private void handleKeyWait(int key) {
		if (WindowUi.handleKey(key)) {
			this.state = 7;
		}

	}

	private void handleKeyError(int key) {
		if (key == 5 || key == 21 || key == 22) {
			this.state = 0;
		}

	}

	/**
	 * State 3, amount entry for a stackable item. GameCanvas.pressedKey values 48-57 are ASCII
	 * digits. Key 22 deletes a digit, and when nothing is left to delete it returns to the item
	 * info. An amount of 0 or less keeps the input open.
	 */
	private void handleKeyPick(int key) {
		int digitValue;
		if (key != 21 && key != 5) {
			if (key == 22) {
				if (!WindowUi.deleteDigit()) {
					this.showItemInfo();
				}
			} else {
				int digit;
				if (key != -1 && (digit = GameCanvas.pressedKey) >= 48 & digit <= 57) {
					digitValue = digit - 48;
					WindowUi.appendDigit(digitValue);
				}
			}

		} else {
			byte amount;
			// Example: with 7 left in the list, 8 shows a message (state 4); 3 leaves 4 in the
			// list; 7 empties the entry and removes it.
			if ((amount = (byte) WindowUi.getInputValue()) > this.listAmounts[WindowUi.getSelectedSlot()]) {
				WindowUi.setupTextList("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e!!!");
				this.state = 4;
			} else {
				if (amount > 0) {
					byte slot = WindowUi.getSelectedSlot();
					// digitValue is reused here to hold the inventory index of the chosen list
					// entry.
					digitValue = this.listSlots[slot];
					this.listAmounts[slot] -= amount;
					if (this.listAmounts[slot] == 0) {
						--this.listCount;
						this.listSlots[slot] = -1;
						this.listAmounts[slot] = 0;

						// Shifts later entries left so the valid part of the list stays
						// contiguous.
						for (int index = slot; index < this.listCount; ++index) {
							this.listSlots[index] = this.listSlots[index + 1];
							this.listAmounts[index] = this.listAmounts[index + 1];
						}
					}

					this.state = 0;
					++this.selectedTotal;
					// cursor still points at the empty own slot that handleKeySlots opened the
					// list from.
					this.selectedSlot[this.cursor] = digitValue;
					this.selectedAmount[this.cursor] = amount;
				}

			}
		}
	}

	/**
	 * State 5 shows the partner's item or pet description; keys 3 and 1 scroll it.
	 */
	private void handleKeyInfo(int key) {
		if (key != 5 && key != 21 && key != 22) {
			if (key == 3) {
				WindowUi.scrollWrappedUp();
			} else if (key == 1) {
				WindowUi.scrollWrappedDown();
			}
		} else {
			this.state = 0;
		}

	}

	/**
	 * State 9, own pet info: confirming stores the pet as the own offer, unless it is the pet
	 * reported by Bag.getSelectedPet, in which case a message is shown.
	 */
	private void handleKeyPetTrade(int key) {
		if (key != 5 && key != 21) {
			if (key == 22) {
				this.state = 7;
			} else if (key == 3) {
				WindowUi.scrollWrappedUp();
			} else if (key == 1) {
				WindowUi.scrollWrappedDown();
			}
		} else if (ItemGrid.getSelected() != Bag.getSelectedPet()) {
			// Kinds 0 and 1 are taken from getEggs into ownEgg; all other kinds from getHatchedPets
			// into ownHatchedPet. drawPetSlot and showPetInfo rely on the same split.
			this.ownPetFlag = 1;
			this.ownPetIndex = ItemGrid.getSelected();
			this.ownPetKind = Bag.getKinds()[ItemGrid.getSelected()];
			if (this.ownPetKind == 0 || this.ownPetKind == 1) {
				this.ownEgg = Bag.getEggs()[this.ownPetIndex];
				this.ownHatchedPet = null;
			} else {
				this.ownEgg = null;
				this.ownHatchedPet = Bag.getHatchedPets()[this.ownPetIndex];
			}

			this.state = 0;
		} else {
			WindowUi.setupTextList("已经装备的宠物不能交易！");
			this.state = 8;
		}

	}

	/**
	 * State 2, info for a pick-list entry: a non-stackable item moves straight into the own slot
	 * with amount 0, and a stackable one opens amount input starting at 1.
	 */
	private void handleKeyQuantity(int key) {
		if (key != 5 && key != 21) {
			if (key == 22) {
				this.state = 1;
			} else if (key == 3) {
				WindowUi.scrollWrappedUp();
			} else if (key == 1) {
				WindowUi.scrollWrappedDown();
			}

		} else {
			byte slot = WindowUi.getSelectedSlot();
			int listIndex = this.listSlots[slot];
			Item2 item;
			if (!(item = this.items[listIndex]).isStackable()) {
				// Removes the whole entry, because a non-stackable item cannot be split.
				--this.listCount;
				this.listSlots[slot] = -1;
				this.listAmounts[slot] = 0;

				for (int index = slot; index < this.listCount; ++index) {
					this.listSlots[index] = this.listSlots[index + 1];
					this.listAmounts[index] = this.listAmounts[index + 1];
				}

				this.state = 0;
				++this.selectedTotal;
				this.selectedSlot[this.cursor] = listIndex;
				this.selectedAmount[this.cursor] = 0;
			} else {
				this.state = 3;
				WindowUi.setInputValue(1);
			}

		}
	}

	/**
	 * Shows the selected pick-list entry with its count, using 1 for non-stackables, in the same
	 * 132 x 153 text area that renderWait draws.
	 */
	private void showItemInfo() {
		byte slot = WindowUi.getSelectedSlot();
		int listIndex = this.listSlots[slot];
		Item2 item;
		short itemId;
		StringBuffer buffer;
		(buffer = WindowUi.buildItemDescription(ItemNames.getName(itemId = (item = this.items[listIndex]).id),
				WindowUi.getItemName(itemId), item)).append("/m");
		byte count = item.isStackable() ? item.count : (byte) 1;
		buffer.append("\u041a\u043e\u043b-\u0432\u043e: ");
		buffer.append(count);
		WindowUi.showWrappedText(buffer.toString(), 132, 153);
		this.state = 2;
	}

	/**
	 * Uses the same kind split as handleKeyPetTrade: kinds 0 and 1 read the egg array.
	 */
	private void showPetInfo() {
		byte slot = ItemGrid.getSelected();
		byte type;
		String description;
		if ((type = Bag.getKinds()[slot]) != 0 && type != 1) {
			description = ItemGrid.describeHatchedPet(Bag.getHatchedPets()[slot]).toString();
		} else {
			description = ItemGrid.describeEgg(Bag.getEggs()[slot], type).toString();
		}

		WindowUi.showWrappedText(description, 132, 153);
		this.state = 9;
	}

	/**
	 * Describes the partner's cell under the cursor; empty cells do nothing and stay in state 0.
	 */
	private void showSlotInfo() {
		if (this.cursor < this.offerCount) {
			Item2 item;
			short itemId;
			StringBuffer buffer;
			byte count;
			(buffer = WindowUi.buildItemDescription(ItemNames.getName(itemId = (item = this.offers[this.cursor]).id),
					WindowUi.getItemName(itemId), item, false)).append("/m");
			count = item.isStackable() ? item.count : (byte) 1;
			buffer.append("\u041a\u043e\u043b-\u0432\u043e: ");
			buffer.append(count);
			WindowUi.showWrappedText(buffer.toString(), 132, 153);
			this.state = 5;
		} else if (this.cursor == 3 && this.petFlag == 1) {
			String description;
			if (this.petKind < 2) {
				description = ItemGrid.describeEgg(this.petEgg, this.petKind).toString();
			} else {
				description = ItemGrid.describeHatchedPet(this.hatchedPet).toString();
			}

			WindowUi.showWrappedText(description, 132, 153);
			this.state = 5;
		}

	}

	/**
	 * State 1: confirm needs a valid selection, because handleKeySlots sets it to -1 for an empty
	 * list.
	 */
	private void handleKeyList(int key) {
		if (key != 5 && key != 21) {
			if (key == 22) {
				this.state = 0;
			} else if (this.listCount > 0) {
				WindowUi.moveSlotSelection(key, this.listCount);
			}
		} else if (WindowUi.getSelectedSlot() != -1) {
			this.showItemInfo();
		}

	}

	/**
	 * Key 11 submits the own offer once. Key 10 accepts only after the own offer is confirmed and
	 * a partner offer has arrived. Key 12 cancels with reply 1 unless acceptance was already sent.
	 * Other keys go to the slot rows or the money panel depending on panelMode.
	 */
	private void handleKeyMain(int key) {
		if (key == 11) {
			if ((!this.sent & !this.confirmed)) {
				this.submitTrade();
				this.confirmed = true;
			}
		} else if (this.confirmed & this.hasPartner & key == 10 & !this.sent) {
			NetSender.sendTradeReply(PlayerData.getInstance().playerId, (byte) 0);
			this.sent = true;
			GameScene.showPopup("\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430 \u0436\u0434\u0438\u0442\u0435 \u043e\u0442\u0432\u0435\u0442\u0430.");
		} else if (key == 12) {
			if (!this.sent) {
				NetSender.sendTradeReply(PlayerData.getInstance().playerId, (byte) 1);
				this.resetTrade();
				this.host.leave(15);
				// This path changes GameState directly instead of opening screen 16 the way tick's
				// endings do.
				GameState.changeState(1);
			} else {
				GameScene.showPopup("\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u043e\u0442\u043c\u0435\u043d\u0438\u0442\u044c");
			}
		} else if (this.panelMode == 0 || this.panelMode == 1) {
			this.handleKeySlots(key);
		} else if (this.panelMode == 2) {
			this.handleKeyOffer(key);
		}

	}

	/**
	 * Money panel: digits are appended to the field under the cursor, and key 22 drops its last
	 * digit by dividing by 10.
	 */
	private void handleKeyOffer(int key) {
		int digit = GameCanvas.pressedKey;
		if (key == 22) {
			if (!this.confirmed) {
				int value;
				if ((value = this.cursor == 0 ? this.goldHigh : this.goldLow) / 10 != -1 & value / 10 != value) {
					if (this.cursor == 0) {
						this.goldHigh = value / 10;
					} else {
						this.goldLow = value / 10;
					}
				}
			}
		} else {
			if ((key != -1) & digit >= 48 & digit <= 57) {
				if (this.confirmed) {
					return;
				}

				digit -= 48;
				int current = this.cursor == 0 ? this.goldHigh : this.goldLow;
				int value = -1;
				// A zero field is replaced by the digit, fields up to 999 get it appended, and
				// larger fields ignore it, which keeps each field at four digits.
				if (current == 0) {
					value = digit;
				} else if (current <= 999) {
					value = current * 10 + digit;
				}

				if (value != -1 & value != current) {
					if (this.cursor == 0) {
						this.goldHigh = value;
					} else {
						this.goldLow = value;
					}
				}

				// the offer may not exceed the money the player owns
				int owned = PlayerData.getInstance().activeStats.money;
				// Example: with 23456 owned, typing 3 into an empty high field gives 30000, which
				// is clamped to 2 and 3456.
				if (this.goldHigh * 10000 + this.goldLow > owned) {
					this.goldHigh = owned / 10000;
					this.goldLow = owned - this.goldHigh * 10000;
				}
			} else if (key == 3) {
				// Moving up returns to the own row: money field 0 maps to slot 0 and field 1 to
				// slot 2.
				--this.panelMode;
				if (this.cursor == 0) {
					this.cursor = 0;
				} else {
					this.cursor = 2;
				}
			} else if (key != 1) {
				if (key == 0) {
					if (this.cursor > 0) {
						--this.cursor;
					}
				} else if (key == 2 && this.cursor == 0) {
					++this.cursor;
				}
			}

		}
	}

	/**
	 * Handles both slot rows. Confirming on the partner row shows info. On the own row, while not
	 * confirmed: a filled slot returns its item to the pick list, an empty slot opens the list,
	 * and the pet cell clears or starts the pet choice.
	 */
	private void handleKeySlots(int key) {
		if (key == 5 || key == 21) {
			if (this.panelMode == 0) {
				this.showSlotInfo();
			} else if (this.panelMode == 1) {
				if (!this.confirmed) {
					if (this.cursor < 3) {
						if (this.selectedSlot[this.cursor] != -1) {
							int listIndex = this.selectedSlot[this.cursor];
							boolean flag = false;
							// A stackable whose list entry still exists gets its amount merged
							// back; otherwise the item is appended as a new entry at the end.
							if (this.items[listIndex].isStackable()) {
								for (int index = 0; index < this.listCount; ++index) {
									if (listIndex == this.listSlots[index]) {
										this.listAmounts[index] += this.selectedAmount[this.cursor];
										flag = true;
										break;
									}
								}
							}

							if (!flag) {
								this.listSlots[this.listCount] = this.selectedSlot[this.cursor];
								this.listAmounts[this.listCount] = this.selectedAmount[this.cursor];
								++this.listCount;
							}

							this.selectedSlot[this.cursor] = -1;
							this.selectedAmount[this.cursor] = 0;
							--this.selectedTotal;
						} else {
							WindowUi.setSlotOffset(0);
							byte sel;
							// An empty pick list gets selection -1, which handleKeyList treats as
							// nothing to confirm.
							WindowUi.setSelectedSlot(sel = (byte) (this.listCount > 0 ? 0 : -1));
							this.state = 1;
						}
					} else if (this.cursor == 3) {
						if (this.ownPetFlag == 1) {
							this.ownPetFlag = 0;
							this.ownPetIndex = -1;
							this.ownPetKind = -1;
							this.ownEgg = null;
							this.ownHatchedPet = null;
						} else if (!AccessFlags.partnerReady) {
							WindowUi.setupTextList("\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435 \u043f\u0430\u0440\u0442\u043d\u0451\u0440\u0430");
							this.state = 4;
						} else {
							this.proceedToPet();
						}
					}
				}
			}
		} else if (key == 22) {
			;
		} else if (key == 3) {
			if (this.panelMode == 1) {
				--this.panelMode;
			}
		} else if (key == 1) {
			// Moving down from the own row enters the money panel: slots 0-1 map to the high field
			// and slots 2-3 to the low field.
			++this.panelMode;
			if (this.panelMode == 2) {
				if (this.cursor < 2) {
					this.cursor = 0;
				} else {
					this.cursor = 1;
				}
			}
		} else if (key == 0) {
			if (this.cursor > 0) {
				--this.cursor;
			}
		} else if (key == 2 && this.cursor < 3) {
			++this.cursor;
		}

	}

	/**
	 * States 3, 4, 6 and 8 draw an overlay on top of the screen they came from.
	 */
	public final void render(Graphics graphics) {
		if (this.state == 0) {
			this.renderTrade(graphics);
		} else if (this.state == 1) {
			this.renderList(graphics);
		} else if (this.state == 2) {
			renderWait(graphics);
		} else if (this.state == 3) {
			this.renderList(graphics);
			WindowUi.drawNumberInputDialog(graphics, 33);
		} else if (this.state == 4) {
			this.renderTrade(graphics);
			WindowUi.drawTextList(graphics);
		} else if (this.state == 5 || this.state == 9) {
			renderWait(graphics);
		} else if (this.state == 6) {
			this.renderTrade(graphics);
			WindowUi.drawWaitScreen(graphics);
		} else if (this.state == 7) {
			renderMenu(graphics);
		} else if (this.state == 8) {
			renderWait(graphics);
			WindowUi.drawTextList(graphics);
		}

	}

	private static void renderMenu(Graphics graphics) {
		WindowUi.drawLeftFrame(graphics);
		ItemGrid.paintItems(graphics, Bag.getCount(), Bag.getKinds(), Bag.getEggs(), Bag.getHatchedPets());
		WindowUi.drawFooterButtons(graphics);
	}

	private static void renderWait(Graphics graphics) {
		WindowUi.drawLeftFrame(graphics);
		WindowUi.drawWrapped(graphics, 33, WindowUi.panelTop, 132, 153);
	}

	private void renderList(Graphics graphics) {
		WindowUi.drawLeftFrame(graphics);
		WindowUi.drawItemGrid(graphics, 33, WindowUi.panelTop, this.listCount, 40, this.listSlots, this.items, true,
				(byte) 0, true);
	}

	/**
	 * Draws the footer labels, the partner's name, the partner's half, a divider, the own half,
	 * and both money rows. It runs two layers so that layer-1 name labels are drawn after every
	 * layer-0 icon and are not hidden by later cells.
	 */
	private void renderTrade(Graphics graphics) {
		graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		WindowUi.drawLeftFrame(graphics);

		// layer 0 draws the panels, layer 1 draws the name of the selected slot on top
		for (int layer = 0; layer < 2; ++layer) {
			int footerY = WindowUi.panelTop + 153 - 15 - WindowUi.getFontHeight() + 4;
			if (layer == 0) {
				int activeColor = 11121663;
				int inactiveColor = 13421772;
				graphics.setFont(Fonts.getFont());
				String readyLabel = "*\u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u0438\u043b";
				String okLabel = "0-\u041e\u041a";
				String cancelLabel = "#0\u0442\u043c\u0435\u043d\u0430";
				int readyWidth = Fonts.textWidth(readyLabel, Fonts.getFont());
				int okWidth = Fonts.textWidth(okLabel, Fonts.getFont());
				// Centres the three labels around x 99; the ready label is highlighted before
				// confirmation and the OK label after it.
				int textX = 99 - (readyWidth + okWidth + Fonts.textWidth(cancelLabel, Fonts.getFont())) / 2;
				graphics.setColor(!this.confirmed ? activeColor : inactiveColor);
				graphics.drawString(readyLabel, textX, footerY, 20);
				textX += readyWidth;
				graphics.setColor(this.confirmed ? activeColor : inactiveColor);
				graphics.drawString(okLabel, textX, footerY, 20);
				textX += okWidth;
				graphics.setColor(activeColor);
				graphics.drawString(cancelLabel, textX, footerY, 20);
			}

			int gapY = WindowUi.panelTop + 15 - 4;
			graphics.setColor(10092288);
			if (layer == 0) {
				graphics.drawString(Invitations.getPartnerName(), 99, gapY + 1, 17);
			}

			int areaTop = gapY + WindowUi.getFontHeight();
			// halfHeight splits the space between the name line and the footer into two halves,
			// one for each side.
			int halfHeight = (footerY - areaTop) / 2;
			int rowTop = areaTop + halfHeight / 2 - 26;

			// partner's offer
			for (int rowY = 0; rowY < 4; ++rowY) {
				if (layer == 0) {
					// Partner cells change image once the partner's offer has arrived; until then
					// the pet cell shows cancelImage.
					Image image = this.hasPartner ? UiImageCache.getImage70() : UiImageCache.getImage71();
					if (!this.hasPartner & rowY == 3) {
						image = this.cancelImage;
					}

					graphics.drawImage(image, 44 + rowY * 28, rowTop, 20);
					if (this.panelMode == 0 & rowY == this.cursor) {
						graphics.drawImage(UiImageCache.getImage14(), 48 + rowY * 28, rowTop + 4, 20);
					}
				}

				if (rowY < 3) {
					if (this.offerCount > rowY) {
						int iconX = 48 + rowY * 28;
						int iconY = rowTop + 4;
						Item2 item;
						ItemTemplate frame = ItemCatalog.get(item = this.offers[rowY]);
						if (layer == 0) {
							IconRenderer.drawIcon(graphics, frame, iconX, iconY);
						} else if (layer == 1 && (this.panelMode == 0 & rowY == this.cursor)) {
							String name = ItemNames.getName(item.id);
							if (item.isStackable()) {
								name = new StringBuffer(String.valueOf(name)).append("*").append(item.count).toString();
							}

							int textX = iconX + 14;
							int textWidth = Fonts.textWidth(name, graphics.getFont());
							// Keeps labels left of x 165. Example: slot 2 has iconX 104, so textX
							// is 118; a label 60 wide would end at 178, so it moves to 105.
							if (textX + textWidth >= 165) {
								textX = 165 - textWidth;
							}

							int height = graphics.getFont().getHeight();
							graphics.setColor(0);
							graphics.fillRect(textX - 1, iconY + 28 - 1, textWidth + 2, height + 2);
							graphics.setColor(Item2.getColor(item));
							graphics.drawString(name, textX, iconY + 28, 20);
						}
					}
				} else if (rowY == 3 && this.petFlag == 1) {
					this.drawPetSlot(graphics, 48 + rowY * 28, rowTop + 4, this.petKind, this.petEgg, this.hatchedPet, layer, rowY,
							false);
				}
			}

			if (layer == 0) {
				int moneyY = areaTop + halfHeight / 2 + 2;
				// Splits the partner's money for display. Example: 25000 shows 2 and 5000.
				int goldPart = this.gold / 10000;
				int silverPart = this.gold - goldPart * 10000;
				WindowUi.drawToggleButton(graphics, 48, moneyY, goldPart, false);
				WindowUi.drawGoldIcon(graphics, 82, moneyY);
				WindowUi.drawToggleButton(graphics, 99, moneyY, silverPart, false);
				WindowUi.drawSilverIcon(graphics, 133, moneyY);
			}

			int dividerY = areaTop + halfHeight;
			dividerY -= 4;
			if (layer == 0) {
				graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
				graphics.drawImage(UiImageCache.getImage69(), 99, dividerY, 17);
			}

			dividerY += 8;
			// The own half starts 8 pixels below the divider and uses the same row layout.
			rowTop = dividerY + halfHeight / 2 - 26;

			// own offer
			for (int rowY = 0; rowY < 4; ++rowY) {
				if (layer == 0) {
					// Own cells change image once the own offer is confirmed.
					Image image = this.confirmed ? UiImageCache.getImage70() : UiImageCache.getImage71();
					if (!this.confirmed & rowY == 3) {
						image = this.cancelImage;
					}

					graphics.drawImage(image, 44 + rowY * 28, rowTop, 20);
					if (this.panelMode == 1 & rowY == this.cursor) {
						graphics.drawImage(UiImageCache.getImage14(), 48 + rowY * 28, rowTop + 4, 20);
					}
				}

				if (rowY < 3) {
					int slot;
					if ((slot = this.selectedSlot[rowY]) != -1) {
						Item2 item;
						ItemTemplate frame = ItemCatalog.get(item = this.items[slot]);
						int iconX = 48 + rowY * 28;
						int iconY = rowTop + 4;
						if (layer == 0) {
							IconRenderer.drawIcon(graphics, frame, iconX, iconY);
						} else if (layer == 1 && (this.panelMode == 1 & rowY == this.cursor)) {
							String name = ItemNames.getName(item.id);
							if (item.isStackable()) {
								name = new StringBuffer(String.valueOf(name)).append("*")
										.append(this.selectedAmount[rowY]).toString();
							}

							int textX = iconX + 14;
							int textWidth = Fonts.textWidth(name, graphics.getFont());
							if (textX + textWidth >= 165) {
								textX = 165 - textWidth;
							}

							int height = graphics.getFont().getHeight();
							graphics.setColor(0);
							graphics.fillRect(textX - 1, iconY + 28 - 1, textWidth + 2, height + 2);
							graphics.setColor(Item2.getColor(item));
							graphics.drawString(name, textX, iconY + 28, 20);
						}
					}
				} else if (rowY == 3 && this.ownPetFlag == 1) {
					this.drawPetSlot(graphics, 48 + rowY * 28, rowTop + 4, this.ownPetKind, this.ownEgg, this.ownHatchedPet, layer,
							rowY, true);
				}
			}

			if (layer == 0) {
				int moneyY = dividerY + halfHeight / 2 + 2;
				WindowUi.drawToggleButton(graphics, 48, moneyY, this.goldHigh, this.panelMode == 2 & this.cursor == 0);
				WindowUi.drawGoldIcon(graphics, 82, moneyY);
				WindowUi.drawToggleButton(graphics, 99, moneyY, this.goldLow, this.panelMode == 2 & this.cursor == 1);
				WindowUi.drawSilverIcon(graphics, 133, moneyY);
			}

			if (layer == 0) {
				WindowUi.drawMoneyBar(graphics, 33,
						WindowUi.panelTop + WindowUi.getFontHeight() + 15 + 2, 255);
			}
		}

	}

	/**
	 * Layer 0 draws an egg icon for kinds 0-1 and a pet icon for kinds 2-3. Layer 1 draws the
	 * label only when the cursor is on this cell in the matching row: isEnemy true needs panelMode
	 * 1, which is what the own row passes.
	 */
	private void drawPetSlot(Graphics graphics, int x, int y, byte petType, PetEgg egg, HatchedPet pet, int drawMode,
			int slotIndex, boolean isEnemy) {
		if (drawMode == 0) {
			if (petType == 0 || petType == 1) {
				PetSprites.drawEggIcon(graphics, x + 2, y);
			} else if (petType == 2 || petType == 3) {
				PetSprites.drawPetIcon(graphics, x - 1, y - 2);
			}
		} else if (drawMode == 1 && ((this.panelMode == (isEnemy ? 1 : 0))
				& slotIndex == this.cursor)) {
			String name = petType < 2 ? egg.name : pet.name;
			int textX = x + 14;
			int textWidth = Fonts.textWidth(name, graphics.getFont());
			if (textX + textWidth >= 165) {
				textX = 165 - textWidth;
			}

			int fontHeight = graphics.getFont().getHeight();
			graphics.setColor(0);
			graphics.fillRect(textX - 1, y + 28 - 1, textWidth + 2, fontHeight + 2);
			graphics.setColor(16777215);
			graphics.drawString(name, textX, y + 28, 20);
		}

	}

	/**
	 * Copies each filled slot's item and overwrites a stackable copy's count with the picked
	 * amount. This leaves the inventory untouched until completeTrade. The arrays assume
	 * selectedTotal equals the number of filled slots.
	 */
	private void submitTrade() {
		Item2[] itemsToSend = new Item2[this.selectedTotal];
		byte[] slotIndexes = new byte[this.selectedTotal];
		int count = 0;

		for (int index = 0; index < 3; ++index) {
			if (this.selectedSlot[index] != -1) {
				int slot = this.selectedSlot[index];
				itemsToSend[count] = this.items[slot].copy();
				slotIndexes[count] = (byte) slot;
				if (itemsToSend[count].isStackable()) {
					itemsToSend[count].count = (byte) this.selectedAmount[index];
				}

				++count;
			}
		}

		NetSender.sendTradeOffer(PlayerData.getInstance().playerId, this.goldHigh * 10000 + this.goldLow,
				(byte) this.selectedTotal, slotIndexes, itemsToSend, this.ownPetFlag, this.ownPetIndex,
				this.ownPetKind, this.ownEgg, this.ownHatchedPet);
		this.sent = false;
	}

	/**
	 * Reports the static flag that startTrade sets.
	 */
	public static boolean isBusy() {
		return busy;
	}

	public static void setBusy(boolean value) {
		busy = value;
	}

	/**
	 * With no pets loaded, this requests the list and waits in state 6 until tick sees it;
	 * otherwise it opens the grid at once.
	 */
	private void proceedToPet() {
		if (Bag.getCount() <= 0) {
			Fonts.frameCount = 0;
			Bag.setPetListLoaded(false);
			NetSender.requestPetList(PlayerData.getInstance().playerId);
			this.state = 6;
		} else {
			ItemGrid.init();
			this.state = 7;
		}

	}
}
