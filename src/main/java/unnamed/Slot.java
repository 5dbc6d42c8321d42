/*
 * Holds a single public short index field and no methods.
 */
package unnamed;

public final class Slot {
    public short index;
}
