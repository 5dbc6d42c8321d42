package unnamed;

public final class UnitSetup {
    public int unitId;
    public byte bodyType;
    public byte bodyVariant;
    public short hp;
    public byte side;
    public int refId;
    public String name;
    public byte row;
    public byte kind;

    /**
     * Both setters keep one byte of value; for 0x1234, setHighByte stores 0x12 in bodyType and setLowByte
     * stores 0x34 in bodyVariant.
     */
    public final void setHighByte(int value) {
        this.bodyType = (byte) (value >> 8);
    }

    public final void setLowByte(int value) {
        this.bodyVariant = (byte) (value % 256);
    }
}
