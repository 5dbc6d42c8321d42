/*
 * Builds big-endian packets from a Task and reads big-endian numbers back. encodeRequest writes
 * the command (2 bytes), the length (2) and the player id (4), then the sequence, packet count and
 * flag at offsets 9 to 11, then the body. encodePacket uses a 9-byte header that ends with the
 * flag.
 */
package unnamed;

// Кодирование заголовков пакетов (старший байт первым).
public final class ByteUtil {

    // Полный запрос: 12 байт заголовка + тело.
    public static byte[] encodeRequest(Task t) {
        // Byte 8 is never written, so it keeps the 0 of the new array.
        byte[] out = new byte[12 + t.length];
        writeShort(out, 0, t.command);
        writeShort(out, 2, t.length);
        writeInt(out, 4, t.playerId);
        out[9] = t.sequence;
        out[10] = t.packetCount;
        out[11] = t.flag;
        if (t.length > 0) {
            System.arraycopy(t.body, 0, out, 12, t.length);
        }
        return out;
    }

    // Вложенный пакет команды 161: 9 байт заголовка (команда, длина, id, флаг) + тело.
    public static byte[] encodePacket(Task t) {
        byte[] out = new byte[9 + t.length];
        writeShort(out, 0, t.command);
        writeShort(out, 2, t.length);
        writeInt(out, 4, t.playerId);
        out[8] = t.flag;
        if (t.length > 0) {
            System.arraycopy(t.body, 0, out, 9, t.length);
        }
        return out;
    }

    public static short readShort(int offset, byte[] src) {
        // Returns a signed value: the bytes FF FE give -2.
        return (short) (((src[offset] & 0xFF) << 8) | (src[offset + 1] & 0xFF));
    }

    public static int readInt(int offset, byte[] src) {
        // Masking each half with 0xFFFF stops the sign of readShort from spilling into the result.
        // The bytes 12 34 56 78 (hex) give 0x12345678.
        return ((readShort(offset, src) & 0xFFFF) << 16) | (readShort(offset + 2, src) & 0xFFFF);
    }

    private static void writeShort(byte[] dst, int offset, int v) {
        dst[offset] = (byte) (v >> 8);
        dst[offset + 1] = (byte) v;
    }

    private static void writeInt(byte[] dst, int offset, int v) {
        writeShort(dst, offset, v >> 16);
        writeShort(dst, offset + 2, v);
    }
}
