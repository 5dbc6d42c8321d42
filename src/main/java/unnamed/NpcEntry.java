package unnamed;

/**
 * Per-member entry that GroupData keeps with each member of the location; no field is read yet.
 */
public final class NpcEntry {
}
