package unnamed;

/**
 * Holds one notice's type byte, title and body text, with no behaviour.
 */
public final class ChatNotice {
    public byte type;
    public String title;
    public String body;
}
