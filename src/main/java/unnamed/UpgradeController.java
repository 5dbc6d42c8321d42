/*
 * Runs an equipment upgrade dialog with an NPC as a byte-state machine: 0 waits for upgrade info
 * requested by reset, 2 shows the cost list, 3 asks yes/no, 4 shows the upgradable items, 5 waits
 * for the upgrade result, and 1 shows that result over the grid. Requests go out through
 * NetSender, and update polls CardData's ready flags for the replies, clearing each flag before
 * reading the data. The grid holds item copies, while slots maps each grid position back to its
 * inventory index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Controller for equipment upgrade screens.
 * Shows the upgrade costs, asks whether to spend money, then lets the player
 * pick an item to upgrade and shows the result.
 */
public final class UpgradeController {
	private NpcScreenHost owner;

	private byte state;

	private byte count;
	private Item2[] items;
	private byte[] slots;

	public UpgradeController(NpcScreenHost owner) {
		this.owner = owner;
	}

	public final void reset() {
		WindowUi.setupSlotGrid();
		Fonts.frameCount = 0;
		// The ready flag is cleared before the request, so only a reply that arrives after it
		// moves update out of state 0.
		CardData.setUpgradeInfoReady(false);
		NetSender.requestUpgradeInfo(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId());
		state = 0;
	}

	public final void update() {
		if (this.state == 0) {
			if (CardData.isUpgradeInfoReady()) {
				CardData.setUpgradeInfoReady(false);
				StringBuffer buf = new StringBuffer();
				byte num = CardData.getUpgradeInfoCount();
				byte[] levels = CardData.getUpgradeLevels();
				int[] requirements = CardData.getUpgradeCosts();
				for (byte i = 0; i < num; i++) {
					// Entries are separated by "/m", and each one is a level, the text, then the
					// cost as formatted by WindowUi.formatMoney.
					if (i != 0) {
						buf.append("/m");
					}
					buf.append(levels[i]);
					buf.append("Оборудование класса нуждается в улучшении");
					buf.append(WindowUi.formatMoney(requirements[i]));
				}
				WindowUi.setupTextList(buf.toString());
				this.state = 2;
				return;
			}
		} else if (this.state == 5 && CardData.isUpgradeResultReady()) {
			CardData.setUpgradeResultReady(false);
			byte resultType = CardData.getUpgradeResult();
			int goldBonus = 0;
			Item2 upgradedItem = null;
			StringBuffer resultBuf = new StringBuffer();
			// Results 0 and 1 both carry the new money total, which is written to both stats and
			// activeStats.
			if (resultType == 0 || resultType == 1) {
				int newGold = CardData.getUpgradeMoney();
				PlayerData.getInstance().stats.money = newGold;
				PlayerData.getInstance().activeStats.money = newGold;
				if (resultType == 0) {
					// Result 0 replaces the item in the player's inventory slot and in the grid
					// copy at the selected position.
					byte slot = slots[WindowUi.getSelectedSlot()];
					upgradedItem = CardData.getUpgradedItem();
					PlayerData.getInstance().items[slot] = upgradedItem;
					items[WindowUi.getSelectedSlot()] = upgradedItem;
				}
			}
			if (resultType == 0) {
				resultBuf.append("Улучшение успешно!");
				// upgradedItem is set only when resultType is 0, so this branch always has it.
				resultBuf.append(ItemNames.getName(upgradedItem.id));
			} else if (resultType == 1) {
				resultBuf.append("Отказ в улучшении!");
			} else if (resultType == 2) {
				resultBuf.append("Вещь в неправильной позиции!");
			} else if (resultType == 3) {
				resultBuf.append("Недостаточно денег!");
			} else if (resultType == 4) {
				resultBuf.append("Вещи не могут быть улучшены");
			}
			WindowUi.setupTextList(resultBuf.toString());
			// State 1 keeps the grid visible under the result text, and any of keys 21, 5 or 22
			// returns to item selection.
			this.state = 1;
		}
	}

	public final void handleKey(int key) {
		int keyCode = key;
		if (this.state == 2) {
			if (keyCode == 21 || keyCode == 5 || keyCode == 22) {
				WindowUi.showYesNo("Потратить деньги на улучшение вещи?", (byte) 1);
				this.state = 3;
				return;
			}
			if (keyCode == 3) {
				WindowUi.scrollListUp();
				return;
			}
			if (keyCode == 1) {
				WindowUi.scrollListDown();
				return;
			}
		} else if (this.state == 3) {
			if (keyCode == 21 || keyCode == 5) {
				prepareUpgrades();
				return;
			}
			if (keyCode == 22) {
				owner.leave(41);
				owner.back(0);
				return;
			}
		} else if (this.state == 4) {
			if (keyCode == 5 || keyCode == 21) {
				// With an empty grid a confirm does nothing, and only key 22 leaves.
				if (this.count > 0) {
					byte selectedSlot = slots[WindowUi.getSelectedSlot()];
					Item2 item = PlayerData.getInstance().items[selectedSlot];
					int index = PlayerData.getInstance().playerId;
					Fonts.frameCount = 0;
					// The result flag is cleared before sending, so update in state 5 reads only
					// the reply to this request.
					CardData.setUpgradeResultReady(false);
					NetSender.requestUpgrade(index, NpcScreenHost.getNpcId(), selectedSlot, item);
					this.state = 5;
					return;
				}
			} else if (keyCode == 22) {
				owner.leave(41);
				owner.back(0);
				return;
			} else if (this.count > 0) {
				WindowUi.moveSlotSelection(keyCode, this.count);
				return;
			}
		} else if (this.state == 1) {
			if (keyCode == 21 || keyCode == 5 || keyCode == 22) {
				this.state = 4;
				return;
			}
			if (keyCode == 3) {
				WindowUi.scrollListUp();
				return;
			}
			if (keyCode == 1) {
				WindowUi.scrollListDown();
			}
		}
	}

	public final void paint(Graphics g) {
		if (this.state == 0) {
			this.owner.npcMenu.paint(g, true);
			WindowUi.drawWaitScreen(g);
			return;
		}
		if (this.state == 2) {
			this.owner.npcMenu.paint(g, true);
			WindowUi.drawTextList(g);
			return;
		}
		if (this.state == 3) {
			this.owner.npcMenu.paint(g, true);
			WindowUi.drawConfirm(g);
			return;
		}
		if (this.state == 4 || this.state == 5 || this.state == 1) {
			WindowUi.drawLeftFrame(g);
			this.owner.npcMenu.paint(g, true);
			WindowUi.drawItemGrid(g, 33, WindowUi.panelTop, this.count, 40, this.items, true, (byte) 0, true);
			if (this.state == 5) {
				WindowUi.drawWaitScreen(g);
				return;
			}
			if (this.state == 1) {
				WindowUi.drawTextList(g);
			}
		}
	}

	/**
	 * Two passes: the first counts upgradable items to size both arrays exactly, and the second
	 * fills them in inventory order; upgradable items at inventory 1 and 4 give slots {1, 4}.
	 */
	private void prepareUpgrades() {
		PlayerData data = PlayerData.getInstance();
		this.count = 0;
		for (byte i = 0; i < data.itemCount; i++) {
			if (canUpgrade(data.items[i])) {
				this.count++;
			}
		}
		this.items = new Item2[this.count];
		this.slots = new byte[this.count];
		this.count = 0;
		for (byte i = 0; i < data.itemCount; i++) {
			Item2 item;
			if (canUpgrade(item = data.items[i])) {
				this.items[this.count] = item.copy();
				this.slots[this.count] = i;
				this.count++;
			}
		}
		// The selection and offset are reset to the first slot before the grid is shown.
		WindowUi.setSelectedSlot((byte) 0);
		WindowUi.setSlotOffset(0);
		this.state = 4;
	}

	private static boolean canUpgrade(Item2 item) {
		return item.isUpgradable();
	}
}
