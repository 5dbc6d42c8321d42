/*
 * Keeps a chat history and a word-wrapped view of it for display. Stored messages live in five
 * parallel vectors that share an index and are capped per message type. addMessage formats and
 * appends messages under the lock on texts. expandPending copies messages newer than a given id,
 * if they pass filterType, into four parallel pending vectors as wrapped lines tagged with the
 * message id, and the group helpers move through those lines message by message. The caller passes
 * the id returned by expandPending into its next call, so only new messages get wrapped.
 */
package unnamed;

import java.util.Vector;

public final class ChatLog {
    private static Vector sequenceIds = new Vector();
    private static Vector types = new Vector();
    private static Vector sources = new Vector();
    private static Vector senders = new Vector();
    private static Vector texts = new Vector();
    /**
     * Id of the newest message that matched the filter when it was added. It is reset to -1 by
     * clearAll.
     */
    private static int focusId = -1;
    /**
     * The pending vectors run in parallel, one entry per wrapped line, and all the lines of one
     * message sit next to each other in message order.
     */
    private static Vector pendingSources = new Vector();
    private static Vector pendingSenders = new Vector();
    private static Vector pendingLines = new Vector();
    private static Vector pendingIds = new Vector();
    /**
     * -1 means every type.
     */
    private static byte filterType = -1;
    /**
     * Caps both the stored messages of each type and the number of message groups kept in the
     * pending lines.
     */
    private static int maxPerType = 20;
    /**
     * Next id to assign. It wraps to 0 after 999999.
     */
    private static int nextId = 0;

    /**
     * Returns how many wrapped lines the message with this id occupies in the pending view, or 0
     * if it is not there.
     */
    public static int countLinesFor(int id) {
        int count = 0;
        for (int index = 0; index < pendingIds.size(); index++) {
            if (getPendingId(index) == id) {
                count++;
            }
        }
        return count;
    }

    /**
     * Finds the first line of the message after the one holding line index, or -1 if that is the
     * last message. With ids [5,5,6,6,6], index 1 gives 2 and index 3 gives -1.
     */
    public static int nextGroupStart(int index) {
        int target = -1;
        int currentId = getPendingId(index);
        while (index < pendingIds.size() - 1) {
            index++;
            if (currentId != getPendingId(index)) {
                target = index;
                break;
            }
        }
        return target;
    }

    /**
     * Returns the first line of the message that owns line index - 1, so from a message's first
     * line it reaches the previous message. With ids [5,5,6,6,6], index 2 gives 0, index 4 gives 2
     * and index 0 gives -1.
     */
    public static int prevGroupStart(int index) {
        int target = -1;
        int referenceId = -1;
        while (index > 0) {
            index--;
            if (referenceId == -1) {
                referenceId = getPendingId(index);
            }
            if (referenceId != getPendingId(index)) {
                target = index + 1;
                break;
            }
            if (index == 0) {
                target = 0;
                break;
            }
        }
        return target;
    }

    /**
     * Builds the text as channel tag (type 0 to 5), sender, an optional target clause, ": ", the
     * message and, for action 1 to 10, a two-character code. Any other action adds no code.
     */
    public static void addMessage(byte type, int sid, String sender, String text, byte action, String target) {
        if (sid == PlayerData.getInstance().playerId) {
            if (sender != PlayerData.getInstance().playerName) {
            }
        } else {
            PlayerData.getInstance();
        }
        String label = null;
        switch (type) {
            case 0:
                label = "[Мир]";
                break;
            case 1:
                label = "[Раса]";
                break;
            case 2:
                label = "[Лока]";
                break;
            case 3:
                label = "[Команда]";
                break;
            case 4:
                label = "[Клан]";
                break;
            case 5:
                label = "[Приват]";
        }
        StringBuffer builder = new StringBuffer(label);
        builder.append(sender);
        if (target != null && target.length() > 0) {
            builder.append("Обратился к ");
            builder.append(target);
            builder.append(" Сказал ");
        }
        builder.append(": ");
        builder.append(text);
        switch (action) {
            case 1:
                builder.append("/n");
                break;
            case 2:
                builder.append("/o");
                break;
            case 3:
                builder.append("/p");
                break;
            case 4:
                builder.append("/q");
                break;
            case 5:
                builder.append("/r");
                break;
            case 6:
                builder.append("/s");
                break;
            case 7:
                builder.append("/t");
                break;
            case 8:
                builder.append("/u");
                break;
            case 9:
                builder.append("/v");
                break;
            case 10:
                builder.append("/w");
        }
        // Appends to all five vectors under one lock so they stay aligned for expandPending and
        // clearAll.
        synchronized (texts) {
            sequenceIds.addElement(new Integer(nextId));
            types.addElement(new Byte(type));
            sources.addElement(new Integer(sid));
            senders.addElement(sender);
            texts.addElement(builder.toString());
            if (filterType == -1 || filterType == type) {
                focusId = nextId;
            }
            // Only the type just added can go over the cap, and only by one, so removing its
            // single oldest entry brings it back to maxPerType.
            int count = countOfType(type);
            if (count > maxPerType) {
                removeOldestOfType(type);
            }
            nextId = (nextId + 1) % 1000000;
        }
    }

    /**
     * A type of -1 counts every stored message.
     */
    private static int countOfType(byte type) {
        int total = sequenceIds.size();
        if (type == -1) {
            return total;
        }
        int match = 0;
        for (int index = 0; index < total; index++) {
            if (((Byte) types.elementAt(index)).byteValue() == type) {
                match++;
            }
        }
        return match;
    }

    private static void removeEntry(int index) {
        sequenceIds.removeElementAt(index);
        types.removeElementAt(index);
        sources.removeElementAt(index);
        senders.removeElementAt(index);
        texts.removeElementAt(index);
    }

    /**
     * The vectors are in arrival order, so the first match is the oldest entry of that type.
     */
    private static void removeOldestOfType(byte type) {
        for (int index = 0; index < sequenceIds.size(); index++) {
            if (((Byte) types.elementAt(index)).byteValue() == type) {
                removeEntry(index);
                return;
            }
        }
    }

    /**
     * Linear search that returns -1 when the id is no longer stored, for example after a per-type
     * removal.
     */
    private static int indexOfId(int id) {
        int result = -1;
        for (int index = 0; index < sequenceIds.size(); index++) {
            if (((Integer) sequenceIds.elementAt(index)).intValue() == id) {
                result = index;
                break;
            }
        }
        return result;
    }

    /**
     * Wraps every stored message after the one with id start that passes the filter, and returns
     * the id of the last message wrapped, or start when none are. With no filter and start -1,
     * only the newest maxPerType messages are taken. With 35 stored, startIndex is 14 and the scan
     * covers indexes 15 to 34.
     */
    public static int expandPending(int start) {
        int last = start;
        int total = texts.size();
        if (total == 0) {
            return last;
        }
        // A start equal to focusId is treated as already up to date and returned unchanged.
        if (last == focusId) {
            return last;
        }
        synchronized (texts) {
            int startIndex = -1;
            if (last == -1 & filterType == -1) {
                startIndex = total - maxPerType - 1;
                if (startIndex < -1) {
                    startIndex = -1;
                }
            } else if (last != -1) {
                // An id that has been removed gives -1, so the scan restarts at the first stored
                // message.
                startIndex = indexOfId(last);
            }
            Integer sid = null;
            Integer src = null;
            String sender = null;
            String raw = null;
            String[] segments = null;
            for (int index = startIndex + 1; index < texts.size(); index++) {
                Byte entryType = (Byte) types.elementAt(index);
                // Keeps an entry when no filter is set or its type matches. The & operator
                // evaluates both tests.
                if (((filterType != -1) & (entryType.byteValue() != filterType)) == false) {
                    sid = (Integer) sequenceIds.elementAt(index);
                    src = (Integer) sources.elementAt(index);
                    sender = (String) senders.elementAt(index);
                    raw = (String) texts.elementAt(index);
                    last = sid.intValue();
                    // Each wrapped segment becomes one pending line carrying the message's id,
                    // source and sender.
                    segments = Fonts.wrapText(raw, Fonts.getFont(), ChatLogScreen.contentWidth);
                    for (int line = 0; line < segments.length; line++) {
                        pendingSources.addElement(src);
                        pendingSenders.addElement(sender);
                        pendingLines.addElement(segments[line]);
                        pendingIds.addElement(sid);
                    }
                    // Trimming after each message keeps at most maxPerType message groups in the
                    // pending view.
                    trimPendingGroups();
                }
            }
            return last;
        }
    }

    public static void clearAll() {
        synchronized (texts) {
            sequenceIds.removeAllElements();
            types.removeAllElements();
            texts.removeAllElements();
            senders.removeAllElements();
            sources.removeAllElements();
            // Runs inside the lock here. nextId and filterType are left unchanged.
            clearPending();
            focusId = -1;
        }
    }

    public static void clearPending() {
        pendingSources.removeAllElements();
        pendingSenders.removeAllElements();
        pendingLines.removeAllElements();
        pendingIds.removeAllElements();
    }

    private static void removeFirstPending() {
        pendingSources.removeElementAt(0);
        pendingSenders.removeElementAt(0);
        pendingLines.removeElementAt(0);
        pendingIds.removeElementAt(0);
    }

    // Drops the lines of the oldest pending message once more than maxPerType messages are pending.
    private static void trimPendingGroups() {
        // Counts runs of equal ids. Because a message's lines are appended together, this equals
        // the number of pending messages.
        int unique = 0;
        int lastId = -1;
        int total = pendingLines.size();
        for (int index = 0; index < total; index++) {
            int currentId = getPendingId(index);
            if (lastId != currentId) {
                lastId = currentId;
                unique++;
            }
        }
        if (unique <= maxPerType) {
            return;
        }
        int referenceId = -1;
        // Removes front lines while they share the first line's id, which removes exactly the
        // oldest message.
        while (pendingLines.size() > 0) {
            if (referenceId == -1) {
                referenceId = getPendingId(0);
            }
            if (referenceId != getPendingId(0)) {
                return;
            }
            removeFirstPending();
        }
    }

    public static int pendingCount() {
        return pendingLines.size();
    }

    public static int getPendingSource(int index) {
        return ((Integer) pendingSources.elementAt(index)).intValue();
    }

    public static String getPendingSender(int index) {
        return (String) pendingSenders.elementAt(index);
    }

    public static int getPendingId(int index) {
        return ((Integer) pendingIds.elementAt(index)).intValue();
    }

    public static String getPendingLine(int index) {
        return (String) pendingLines.elementAt(index);
    }

    /**
     * -1 shows every type, as checked in addMessage and expandPending.
     */
    public static void setFilterType(byte type) {
        filterType = type;
    }
}
