/*
 * Keeps up to 20 reusable MonsterInfo objects in a static array, with count marking how many are
 * live. allocate sets count and creates any missing objects, and clearAll resets them while
 * keeping them for reuse.
 */
package unnamed;

public final class MonsterTable {
	/** static array of MonsterInfo	 */
	private static MonsterInfo[] slots = new MonsterInfo[20];
	
	private static byte count = 0;
	
	public final static MonsterInfo getSlot(byte index){
		// An index outside 0 to count - 1 returns null instead of throwing.
		return ((index >= 0? 1:0) & (index < MonsterTable.count? 1:0)) != 0? MonsterTable.slots[index]:null;
	}
	// keys are offset by 4 from the slot index
	public final static MonsterInfo getSlotByKey(int key){
		byte index = (byte) (key - 4);
		return getSlot(index);
	}
	
	public final static void clearAll(){
		int i=0;
		for(; i < MonsterTable.count; i++)
			MonsterTable.slots[i].reset();
		
		MonsterTable.count=0;
	}
	
	public final static byte size(){
		return MonsterTable.count;
	}
	
	public final static void allocate(byte count){
		MonsterTable.count = count;
		
		for(int i=0; i < count; i++)
			if(MonsterTable.slots[i] == null) 
				MonsterTable.slots[i] = new MonsterInfo();
	}
}
