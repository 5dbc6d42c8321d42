package unnamed;

// Состояние связи и флаги ответа на запросы входа.
public final class RequestStatus {
    public static byte failCount;              // число неудачных попыток подряд (2 и больше = связь потеряна)
    public static boolean pending;             // запрос в пути
    public static boolean responseReady;       // пришёл ответ на запрос входа
    public static byte resultCode = -1;        // код этого ответа

    public RequestStatus() {
        failCount = 0;
    }

    public static void setFailCount(byte count) {
        failCount = count;
    }

    public static byte getFailCount() {
        return failCount;
    }

    public static void onRequestFailed() {
        if (failCount < 127) {
            failCount++;
        }
    }
}
