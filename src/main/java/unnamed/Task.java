package unnamed;

// Один сетевой пакет: заголовок и тело (запрос или ответ).
public final class Task {
    public short command;      // код команды (2 опрос, 9 отдельный адрес, 161 пакет из нескольких, -1 пусто)
    public short length;       // длина тела
    public int playerId;       // id игрока (байты 4-7 заголовка)
    public byte sequence;      // байт 9 заголовка
    public byte packetCount;   // число вложенных пакетов в команде 161
    public byte flag;          // байт 11 заголовка
    public byte[] body;
}
