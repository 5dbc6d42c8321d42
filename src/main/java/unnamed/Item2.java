package unnamed;

/**
 * One item instance (inventory, warehouse, shop, market, rewards). Public fields are filled by the
 * reply parser; id 0 is an empty slot. The item type comes from the template (ItemCatalog):
 * 0-9, 16, 19 equipment; 10 potion or food (used at once, its attributes give the effect);
 * 11 battle-bag item (also used at once); 12 quest item; 13 pet medicine; 14, 15 pet materials;
 * 17 transport scroll; 18 item used by the server; 20 gift box; 21 other (keys, chests, gems).
 */
public final class Item2 {
	public short id;
	public byte count;
	public int price;
	public int goldPrice;
	public short durability;
	public byte plusLevel;
	public byte level;
	public byte bonusKind;
	public byte[] bonusValues = new byte[2];
	public short dodge;
	public short defense;
	public short attackMin;
	public short attackMax;
	public short magicAttackMin;
	public short magicAttackMax;
	public byte[] attributeTypes = new byte[0];
	public short[] attributeValues = new short[0];
	public byte weaponType;
	// bound to its owner: not tradable, not enhanceable
	public boolean locked;

	public Item2 copy() {
		Item2 item = new Item2();
		item.id = this.id;
		item.count = this.count;
		item.price = this.price;
		item.goldPrice = this.goldPrice;
		item.durability = this.durability;
		item.plusLevel = this.plusLevel;
		item.level = this.level;
		item.bonusKind = this.bonusKind;
		item.bonusValues = new byte[]{this.bonusValues[0], this.bonusValues[1]};
		item.dodge = this.dodge;
		item.defense = this.defense;
		item.attackMin = this.attackMin;
		item.attackMax = this.attackMax;
		item.magicAttackMin = this.magicAttackMin;
		item.magicAttackMax = this.magicAttackMax;
		item.attributeTypes = new byte[this.attributeTypes.length];
		System.arraycopy(this.attributeTypes, 0, item.attributeTypes, 0, this.attributeTypes.length);
		item.attributeValues = new short[this.attributeValues.length];
		System.arraycopy(this.attributeValues, 0, item.attributeValues, 0, this.attributeValues.length);
		item.weaponType = this.weaponType;
		item.locked = this.locked;
		return item;
	}

	public byte getType() {
		ItemTemplate data = ItemCatalog.get(this.id);
		return data == null ? -1 : data.type;
	}

	public boolean isEquipment() {
		byte type = getType();
		return type >= 0 && type <= 9 || type == 16 || type == 19;
	}

	public boolean isStackable() {
		return !isEquipment();
	}

	public boolean isUpgradable() {
		return isEquipment();
	}

	public boolean isRepairable() {
		ItemTemplate data = ItemCatalog.get(this.id);
		return data != null && data.maxDurability > 0;
	}

	public boolean isBroken() {
		return isRepairable() && this.durability <= 0;
	}

	public boolean isQuestItem() {
		return getType() == 12;
	}

	public boolean isSellable() {
		return this.price > 0 && !isQuestItem();
	}

	public boolean isTradable() {
		return !this.locked && !isQuestItem();
	}

	public boolean isLocked() {
		return this.locked;
	}

	public boolean isInstant() {
		byte type = getType();
		return type == 10 || type == 11;
	}

	public boolean isMedicine() {
		return getType() == 13;
	}

	public boolean isTransport() {
		return getType() == 17;
	}

	public boolean isServerUse() {
		return getType() == 18;
	}

	public boolean isGift() {
		return getType() == 20;
	}

	public boolean isUsable() {
		return isInstant() || isServerUse() || isTransport();
	}

	public void setDurability(int value) {
		this.durability = (short) value;
	}

	/**
	 * Colour of the item's name: quest items yellow, otherwise by the number of extra attributes
	 * (none white, one green, two blue, more purple).
	 */
	public static int getColor(Item2 item) {
		if (item.isQuestItem()) {
			return 0xFFFF00;
		}
		int extra = 0;
		for (int i = 0; i < item.attributeTypes.length; i++) {
			if (item.attributeTypes[i] > 0) {
				extra++;
			}
		}
		return extra == 0 ? 0xFFFFFF : extra == 1 ? 0x00FF00 : extra == 2 ? 0x3399FF : 0xCC66FF;
	}
}
