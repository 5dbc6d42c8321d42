package unnamed;

/** Static table of hero kinds on the current map; keys are offset by 4 from the slot index. */
public final class HeroTable {
	private static MonsterInfo[] slots = new MonsterInfo[20];

	private static byte count = 0;

	public final static MonsterInfo getSlot(int key){
		byte index = (byte) (key - 4);
		return (index >= 0 & index < HeroTable.count) ? HeroTable.slots[index] : null;
	}

	public final static void clearAll(){
		for(int i=0; i < HeroTable.count; i++)
			HeroTable.slots[i].reset();

		HeroTable.count=0;
	}

	public final static byte size(){
		return HeroTable.count;
	}

	public final static void allocate(byte count){
		HeroTable.count = count;

		for(int i=0; i < count; i++)
			if(HeroTable.slots[i] == null)
				HeroTable.slots[i] = new MonsterInfo();
	}
}
