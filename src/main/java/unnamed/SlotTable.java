package unnamed;

/**
 * Static table of actor slots shared by the whole program. Only indices below count are visible to
 * callers, and actor objects are reused across resizes rather than reallocated.
 */
public final class SlotTable {
	/** Cache of actor slots; new slots are allocated on demand. */
    private static Actor[] slots = new Actor[70];
    
    private static int count = 0;
    

    /** Returns true if the indexed slot holds an active actor with the given key. */
    public static boolean matchesKey(int idx, String key) {
        // Only an active slot can match, and a slot whose key is null never matches, even when the
        // key passed in is null.
        if (isActive(idx) && slots[idx].key != null && slots[idx].key.equals(key)) {
            return true;           
        }
        return false;
    }

    /** Returns true if the indexed slot holds an active actor. */
    public static boolean isActive(int idx) {
        // The bounds test must come before slots[idx] is read. The non-short-circuit & is harmless
        // here because both operands are plain comparisons.
        if ((idx >= 0 & idx < count) && slots[idx] != null) {
            return slots[idx].active;
        }
        return false;
    }

    /** Returns the actor in the indexed slot, or null if the index is out of range. */
    public static Actor getSlot(int idx) {
        if ((idx >= 0 & idx < count)) {
            return slots[idx];
        }
        return null;
    }

    /** Clears all slots and resets the active count to zero. */
    public static void clearAll() {
        // Each actor is cleared but left in the array so a later resize can reuse it.
        for (int i = 0; i < count; i++) {
        	 slots[i].clear();
		}
        count = 0;
    }

    /** Clears the slot at the given index. */
    public static void releaseSlot(int idx) {
        if ((idx >= 0 & idx < count) && slots[idx] != null) {
            slots[idx].clear();
        }
    }

    /** Deactivates the slot at the given index and resets its target. */
    public static void deactivateSlot(int idx) {
        if ((idx >= 0 & idx < count) && slots[idx] != null) {
            slots[idx].setActive(false);
            slots[idx].setTarget(-1);
        }
    }

    /** Returns the number of slots in use. */
    public static int getCount() {
        return count;
    }

    /** Resizes the slot cache to the given size, growing the array and allocating new actors as needed. */
    public static void resize(int size) {
    	// Existing actors below size are kept and only have slotIndex reset to -1. New actors are
    	// created just for null entries.
    	if (size > slots.length) {
    		Actor[] grown = new Actor[size];
    		System.arraycopy(slots, 0, grown, 0, slots.length);
    		slots = grown;
    	}
    	count = size;
    	for (int i = 0; i < size; i++) {
    		if(slots[i] == null)
    			slots[i] = new Actor();
    		else
    			slots[i].slotIndex = -1;
    	}
        
    }
}
