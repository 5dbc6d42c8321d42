package unnamed;

// Состояние связи и флаги ответа на запросы входа.
public final class FileRequest {
    public static byte status;                 // число неудачных попыток подряд (2 и больше = связь потеряна)
    public static boolean pending;             // запрос в пути
    public static boolean responseReady;       // пришёл ответ на запрос входа
    public static byte resultCode = -1;        // код этого ответа

    public FileRequest() {
        status = 0;
    }

    public static void setStatus(byte s) {
        status = s;
    }

    public static byte getStatus() {
        return status;
    }

    public static void onRequestFailed() {
        if (status < 127) {
            status++;
        }
    }
}
