/*
 * Keeps the own pet list and the latest reply of each pet action. The list is three parallel
 * arrays with a count and the index of the pet that is out. Each entry's kind decides which array
 * holds it: kinds 0 and 1 live in eggs, other kinds in hatchedPets. Each action reply has a code
 * and a ready flag. The setter raises the flag, the take or get method clears it when read, and
 * the ...Pending setters let a screen clear it before sending.
 */
package unnamed;

/**
 * The own pet list and the replies to pet actions. Kinds 0 and 1 are eggs (PetEgg), other kinds
 * hatched pets (HatchedPet). The reply handler fills it through the set... methods.
 */
public final class Bag {
    private static byte count;
    /**
     * count is the number of used positions. markPet lowers it without shrinking the arrays, so
     * the slot just past count keeps a copy of the former last pet.
     */
    private static byte[] kinds = new byte[0];
    private static PetEgg[] eggs = new PetEgg[0];
    private static HatchedPet[] hatchedPets = new HatchedPet[0];
    /** Index of the pet that is out, -1 none. */
    private static byte selectedPet = -1;
    private static boolean listLoaded;

    /** Updated pet sent with an action reply. */
    private static byte replyKind;
    private static PetEgg replyPart;
    private static HatchedPet replyPet;

    private static boolean resultReady;
    private static byte result;
    /** Money after a paid action. */
    private static int value;
    private static boolean doneReady;
    private static byte done;
    private static boolean outcomeReady;
    private static byte outcome;
    private static byte rune;
    private static String target;
    private static boolean feedReady;
    private static byte feed;
    private static int petValue;
    private static boolean medReady;
    private static byte med;

    /**
     * Keeps the caller's arrays themselves, so markPet, updatePet and assign later edit them in
     * place.
     */
    public static void setList(byte n, byte[] k, PetEgg[] p, HatchedPet[] m, byte selected) {
        count = n;
        kinds = k;
        eggs = p;
        hatchedPets = m;
        selectedPet = selected;
        listLoaded = true;
    }

    public static byte getCount() { return count; }
    public static void setPetCount(byte n) { count = n; }
    public static byte[] getKinds() { return kinds; }
    public static PetEgg[] getEggs() { return eggs; }
    public static HatchedPet[] getHatchedPets() { return hatchedPets; }
    public static byte getSelectedPet() { return selectedPet; }
    public static boolean isPetListLoaded() { return listLoaded; }
    public static void setPetListLoaded(boolean b) { listLoaded = b; }

    public static String getPetName(byte index) {
        return kinds[index] == 0 || kinds[index] == 1 ? eggs[index].name : hatchedPets[index].name;
    }

    /**
     * Checks selectedPet against both 0 and count, so a pet that was removed or never chosen reads
     * as none.
     */
    public static boolean hasPet() { return selectedPet >= 0 && selectedPet < count; }
    /**
     * These three methods index by selectedPet without a check. Call hasPet first, because an
     * index of -1 throws ArrayIndexOutOfBoundsException.
     */
    public static byte getPetKind() { return kinds[selectedPet]; }
    public static PetEgg getPart() { return eggs[selectedPet]; }
    public static HatchedPet getActivePet() { return hatchedPets[selectedPet]; }

    /** Removes a pet from the list. */
    public static void markPet(byte index) {
        // Shifts later entries left by one. Example: with count 4, removing index 1 moves entries
        // 2 and 3 to 1 and 2, and count becomes 3. A selection at 3 becomes 2, and a selection at
        // 1 becomes -1.
        for (int i = index; i < count - 1; i++) {
            kinds[i] = kinds[i + 1];
            eggs[i] = eggs[i + 1];
            hatchedPets[i] = hatchedPets[i + 1];
        }
        count--;
        if (selectedPet == index) {
            selectedPet = -1;
        } else if (selectedPet > index) {
            selectedPet--;
        }
    }

    public static void setReplyPet(byte kind, PetEgg part, HatchedPet pet) {
        replyKind = kind;
        replyPart = part;
        replyPet = pet;
    }

    /** Puts the pet from the last reply at the index. */
    public static void updatePet(byte index) {
        // Only the array that matches replyKind is written. The other array's slot at this index
        // keeps its old entry, and reads follow kinds.
        kinds[index] = replyKind;
        if (replyKind == 0 || replyKind == 1) {
            eggs[index] = replyPart;
        } else {
            hatchedPets[index] = replyPet;
        }
    }

    public static void assign(byte index, String name) {
        if (kinds[index] == 0 || kinds[index] == 1) {
            eggs[index].name = name;
        } else {
            hatchedPets[index].name = name;
        }
    }

    /**
     * Clears only the result flag. The done, outcome, feed and medicine flags keep their state.
     */
    public static void clearState() { resultReady = false; }

    public static void setResult(byte code, int money) {
        result = code;
        value = money;
        resultReady = true;
    }
    public static boolean hasResult() { return resultReady; }
    public static void setResultPending(boolean b) { resultReady = b; }
    /**
     * Reading the code clears the flag, so a polling screen acts on it once. getValue does not
     * clear anything and can still be read afterwards.
     */
    public static byte getResult() { resultReady = false; return result; }
    public static int getValue() { return value; }

    /**
     * Done, outcome, feed and medicine follow the same pattern: the set method raises the flag,
     * and the take method returns the code and lowers the flag.
     */
    public static void setDone(byte code) { done = code; doneReady = true; }
    public static boolean hasDone() { return doneReady; }
    public static void setDonePending(boolean b) { doneReady = b; }
    public static byte takeDone() { doneReady = false; return done; }

    public static void setOutcome(byte code, byte r, String name) {
        outcome = code;
        rune = r;
        target = name;
        outcomeReady = true;
    }
    public static boolean hasOutcome() { return outcomeReady; }
    public static void setOutcomePending(boolean b) { outcomeReady = b; }
    public static byte takeOutcome() { outcomeReady = false; return outcome; }
    /**
     * rune and target are not cleared by takeOutcome. They stay until the next setOutcome.
     */
    public static byte getRune() { return rune; }
    public static String getTarget() { return target; }

    public static void setFeed(byte code, int v) { feed = code; petValue = v; feedReady = true; }
    public static boolean hasFeed() { return feedReady; }
    public static void setFeedPending(boolean b) { feedReady = b; }
    public static byte takeFeed() { feedReady = false; return feed; }
    /**
     * petValue stays readable after takeFeed.
     */
    public static int getPetValue() { return petValue; }

    public static void setMed(byte code) { med = code; medReady = true; }
    public static boolean hasMedicine() { return medReady; }
    public static void setMedPending(boolean b) { medReady = b; }
    public static byte takeMed() { medReady = false; return med; }
}
