package unnamed;

/**
 * Server replies that screens wait for, filled by the reply handler.
 */
public final class AccessFlags {
    // World-map travel result: resultCode 0 is success, 1 to 7 errors; costType 1 copper, 2 money,
    // 3 item (named in itemName).
    public static boolean pending;
    public static byte resultCode;
    public static byte costType;
    public static int amount;
    public static String itemName;

    private static boolean textReady;
    private static String text = "";

    private static boolean allowed;
    public static boolean petEnabled;

    // Answer to a marriage proposal.
    public static boolean answered;
    public static boolean agreed;
    public static boolean refused;

    // The trade partner has confirmed the offer.
    public static boolean partnerReady;

    public static boolean isTextReady() {
        return textReady;
    }

    /**
     * Cleared before a request and after the text is read.
     */
    public static void setTextReady(boolean flag) {
        textReady = flag;
    }

    public static String getText() {
        return text;
    }

    public static void setText(String value) {
        text = value;
        textReady = true;
    }

    public static boolean isAllowed() {
        return allowed;
    }

    public static void setAllowed(boolean flag) {
        allowed = flag;
    }

    /**
     * True while no own invitation waits for an answer.
     */
    public static boolean canInvite() {
        return !Invitations.waiting;
    }

    public static void setAnswered(boolean flag) {
        answered = flag;
    }

    public static void setAgreed(boolean flag) {
        agreed = flag;
    }

    public static void setRefused(boolean flag) {
        refused = flag;
    }
}
