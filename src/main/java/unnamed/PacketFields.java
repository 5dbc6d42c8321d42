package unnamed;

public final class PacketFields {
    public int id;
    public byte highByte;
    public byte lowByte;
    public short shortValue;
    public byte flag;
    public int amount;
    public String label;
    public byte tag;
    public byte kind;

    /**
     * Both setters keep one byte of value; for 0x1234, setHighByte stores 0x12 and setLowByte
     * stores 0x34.
     */
    public final void setHighByte(int value) {
        this.highByte = (byte) (value >> 8);
    }

    public final void setLowByte(int value) {
        this.lowByte = (byte) (value % 256);
    }
}
