package unnamed;

// Сетевые настройки.
public final class ConfigStore {
    public static String serverUrl;         // адрес сервера для всех запросов, кроме команды 9
    public static int timeout = 1000;       // период опроса сервера, мс
    public static boolean useProxy = false; // через шлюз оператора
}
