/*
 * Keeps the player's own outgoing invitation and one incoming invitation. invite() sends a request
 * to the target set earlier through setTargetId/setTargetName, then marks it waiting and restarts
 * the frame count. process(), run each frame, drops an unanswered invitation after 600 frames and
 * shows an incoming one as a GameState message. answer() sends the player's reply to that message,
 * and onAnswer() handles the server's reply to the player's own invitation.
 */
package unnamed;

// Приглашения игроку: команда, сделка, поединок, клан, брак.
public final class Invitations {
    /**
     * Kind codes are sent to the server and also index TEXTS in process().
     */
    public static final byte TEAM = 0, TRADE = 1, DUEL = 2, CLAN = 3, MARRIAGE = 4;

    private static int targetId;
    private static String targetName;
    private static boolean tradeRequest;   // ждём согласия на сделку
    public static boolean waiting;         // своё приглашение ждёт ответа
    private static int waitFrames;
    public static byte incomingKind = -1;  // входящее приглашение (-1 нет)
    public static int incomingId;
    public static String incomingName;
    private static byte answerKind = -1;  // приглашение на экране ждёт ответа (-1 нет)
    private static int answerId;

    public static void setTargetId(int id) {
        targetId = id;
    }

    public static void setTargetName(String name) {
        targetName = name;
    }

    public static void setTradeRequest(boolean on) {
        tradeRequest = on;
    }

    public static void inviteToTeam() {
        invite(TEAM);
    }

    public static void sendTradeRequest() {
        invite(TRADE);
    }

    public static void sendChallenge() {
        invite(DUEL);
    }

    public static void inviteToClan() {
        invite(CLAN);
    }

    public static void inviteToClan(String name) {
        targetName = name;
        inviteToClan();
    }

    public static void propose() {
        invite(MARRIAGE);
    }

    public static void reset() {
        targetId = 0;
        targetName = null;
    }

    // Сбрасывает все ожидающие и входящие приглашения.
    public static void clearPending(boolean on) {
        waiting = false;
        tradeRequest = false;
        incomingKind = -1;
        answerKind = -1;
    }

    // Имя партнёра по сделке.
    public static String getPartnerName() {
        return targetName == null ? "" : targetName;
    }

    private static final String[] TEXTS = {" приглашает в команду", " предлагает сделку",
            " вызывает на поединок", " приглашает в клан", " делает предложение"};

    // Каждый кадр: срок своего приглашения; входящее приглашение встаёт в очередь сообщений GameState
    // (на карте), пока на прежнее не ответили.
    public static void process() {
        // waitFrames is reset to 0 by invite(), so the invitation lapses on the 601st call.
        // Clearing tradeRequest here means a late acceptance no longer opens trade, because
        // onAnswer checks it.
        if (waiting && ++waitFrames > 600) {
            waiting = false;
            tradeRequest = false;
        }
        // An unknown kind is ignored. While answerKind is not -1, a new arrival stays in
        // incomingKind and only one is held, so a second arrival replaces it before it is shown.
        if (incomingKind >= 0 && incomingKind < TEXTS.length && answerKind == -1) {
            GameState.queueMessage(incomingName + TEXTS[incomingKind]);
            answerKind = incomingKind;
            answerId = incomingId;
            if (incomingKind == TRADE) {
                // For a trade, the inviter becomes the partner that getPartnerName returns.
                targetName = incomingName;
            }
            incomingKind = -1;
        }
    }

    // Сообщение с приглашением закрыто (GameState.handleKey): 5/21 - согласие, 22 - отказ.
    public static void answer(boolean agreed) {
        if (answerKind == -1) {
            return;
        }
        // Reply code 0 means agreed and 1 means refused.
        NetSender.sendInviteAnswer(PlayerData.getInstance().playerId, answerKind, answerId, agreed ? 0 : 1);
        if (answerKind == TRADE && agreed) {
            GameState.changeStateWith(2, 15);
        }
        // Clearing answerKind lets process() show the next held invitation.
        answerKind = -1;
    }

    // Ответ на своё приглашение (от сервера).
    public static void onAnswer(byte kind, boolean agreed) {
        waiting = false;
        if (kind == MARRIAGE) {
            AccessFlags.setAnswered(true);
            AccessFlags.setAgreed(agreed);
            AccessFlags.setRefused(!agreed);
        }
        // Trade opens only if the player's own trade request is still pending. After a timeout or
        // clearPending, an acceptance is ignored.
        if (kind == TRADE && tradeRequest && agreed) {
            GameState.changeStateWith(2, 15);
        }
        tradeRequest = false;
    }

    private static void invite(byte kind) {
        NetSender.sendInvite(PlayerData.getInstance().playerId, kind, targetId, targetName);
        waiting = true;
        waitFrames = 0;
    }
}
