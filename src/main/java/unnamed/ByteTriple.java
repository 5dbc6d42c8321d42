/*
 * Plain mutable holder for three public byte values with no behavior of its own.
 */
package unnamed;

public final class ByteTriple {

    public byte typeId;
    public byte subId;
    public byte level;
}
