/*
 * Runs a background thread that sends queued Task requests to an HTTP server as binary POST bodies
 * and passes each decoded reply to NetSender.handlePacket. Other code calls enqueue, which adds a
 * task and wakes the waiting thread. On each pass run does one of three things: it sends a payment
 * status query when PaymentForm.requestSent is set, it merges queued tasks through takeBatch, or,
 * with the queue empty and sending enabled, it re-sends the single poll task built by
 * startRequest. All state is static and shared. mode starts at 0 and becomes 3 the first time the
 * loop sees a non-empty queue; nothing is sent before that.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Поток-отправщик сетевых запросов.
public final class NetworkSender extends Thread implements Runnable {
    /**
     * The poll task re-sent whenever the loop wakes with nothing queued; setEnabled(false) sets it
     * to null.
     */
    private static Task currentRequest;  // текущий запрос (в однократном режиме)
    public static boolean enabled = false;  // разрешена ли отправка
    public static boolean autoSend = true;   // автоматическая отправка
    /**
     * Also the lock for the wait in run and the notify in enqueue.
     */
    private static Vector queue = new Vector(3, 5);  // очередь запросов
    /**
     * Set anew by every sendRequest call and closed in its finally block; sendStatusQuery uses its
     * own local connection instead.
     */
    private static HttpConnection connection;  // HTTP-соединение
    /**
     * Stays 0 until run first finds a queued task, then stays 3; run sends nothing while it is 0.
     */
    private static byte mode = 0;        // режим: 0=пусто, 3=готов

    // Запускает периодическую отправку указанного запроса.
    public static void startRequest(int playerId) {
        // The poll has an empty body (length 0, packetCount 0) and is the same object on every
        // idle send.
        currentRequest = new Task();
        currentRequest.command = NetSender.POLL;
        currentRequest.playerId = playerId;
        currentRequest.length = 0;
        currentRequest.packetCount = 0;
    }

    // Отправляет HTTP-запрос на сервер
    private static boolean sendRequest(Task task) {
        connection = null;
        boolean sent = false;
        try {
            String url;
            // Tasks with command 9 go to Fonts.altServerUrl and every other command goes to
            // ConfigStore.serverUrl.
            if (task.command == 9) {
                url = Fonts.altServerUrl;
            } else {
                url = ConfigStore.serverUrl;
            }
            // With useProxy set, the connection opens a fixed gateway endpoint, and the real
            // target travels in the x-online-host header.
            if (!ConfigStore.useProxy) {
                connection = (HttpConnection) Connector.open(url,
                        Connector.READ_WRITE, true);
            } else {
                // через шлюз, реальный адрес передаётся в заголовке
                connection = (HttpConnection) Connector.open("http://10.0.0.172:80",
                        Connector.READ_WRITE, true);
                connection.setRequestProperty("x-online-host", url
                        .substring(7));
            }
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("host", url.substring(7));
            connection.setRequestProperty("accept",
                    "application/octet-stream");
            connection.setRequestProperty("Content-Type",
                    "application/octet-stream");
            connection.setRequestProperty("Content-Length",
                    "" + task.length);
            connection.setRequestProperty("accept-charset",
                    "iso-8859-1, utf-8");
            connection.setRequestProperty("accept-language",
                    "zh-ch, zh, zh-cn, en");
            DataOutputStream writer = connection.openDataOutputStream();
            writeRequest(writer, task);
            writer.close();
            // Only status 200 counts as sent; any other code falls through to the failure path
            // below.
            int respCode = connection.getResponseCode();
            if (respCode == 200) {
                DataInputStream reader = connection.openDataInputStream();
                Task resp = new Task();
                readResponse(reader, resp);
                reader.close();
                // A reply whose command is -1 is not dispatched but still counts as a successful
                // send.
                if (resp.command != -1) {
                    NetSender.handlePacket(resp);
                }
                // Each successful exchange resets the failure counter kept by RequestStatus.
                RequestStatus.setFailCount((byte) 0);
                sent = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection is closed on both the success path and the exception path, and errors
            // from close are ignored.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception exception) {
            }
        }
        // A non-200 code and any exception both end here, so every failed attempt is reported to
        // RequestStatus, and the false result drives the retry loop in run.
        if (!sent) {
            RequestStatus.onRequestFailed();
            return false;
        }
        return true;
    }

    // Записывает запрос в поток вывода
    private static void writeRequest(DataOutputStream writer, Task task)
            throws Exception {
        // The whole encoded request goes out in one write; sendRequest closes the stream before it
        // asks for the response code.
        writer.write(ByteUtil.encodeRequest(task));
    }

    // Читает ответ из потока в структуру Task.
    private static void readResponse(DataInputStream reader, Task resp)
            throws Exception {
        // The header is 12 bytes: 0-1 command, 2-3 body length, 4-7 playerId, 9 sequence, 10
        // packetCount and 11 flag. Byte 8 is not read. The body of the stated length follows.
        byte[] header = new byte[12];
        // readFully blocks until all 12 bytes arrive or throws at end of stream, and sendRequest
        // treats that throw as a failed send.
        reader.readFully(header, 0, 12);
        resp.command = ByteUtil.readShort(0, header);
        resp.length = ByteUtil.readShort(2, header);
        resp.playerId = ByteUtil.readInt(4, header);
        resp.sequence = header[9];
        resp.packetCount = header[10];
        resp.flag = header[11];
        // The body array has the length taken from the header, so a length of 0 gives an empty
        // body and the second readFully returns at once.
        resp.body = new byte[resp.length];
        reader.readFully(resp.body);
    }

    // Основной цикл потока
    public final void run() {
        // GameLoop.running is checked only once, when the thread starts; if it is false the thread
        // ends without sending anything.
        if (!GameLoop.running) {
            return;
        }
        while (true) {
            Task task = null;
            // синхронизированное ожидание новой задачи
            synchronized (queue) {
                // The wait lasts ConfigStore.timeout milliseconds (0 means until notify). After a
                // timeout or a notify the loop breaks even if the queue is still empty, which is
                // what lets the idle poll below run periodically; an interrupt goes back to
                // waiting.
                while (queue.isEmpty()) {
                    try {
                        queue.wait(ConfigStore.timeout);
                    } catch (InterruptedException interruptedexception) {
                        continue;
                    }
                    break;
                }
            }
            // если в очереди появились задачи, переключаем режим на "готов"
            if (mode == 0 && queue.size() > 0) {
                markReady();
            }
            if (mode == 3) { // режим "готов"
                // A pending status query takes priority over queued tasks, and its flag is cleared
                // only after the query finishes.
                if (PaymentForm.requestSent) {   // запрос статуса сервера
                    sendStatusQuery();
                    PaymentForm.requestSent = false;
                } else if (queue.size() > 0) { // есть очередь задач
                    task = takeBatch();
                    byte attempts = 0;
                    // A batch gets at most three sends, with a one-second pause after each
                    // failure; after the third failure the batch is dropped.
                    while (attempts < 3 && !sendRequest(task)) {
                        attempts++;
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception exception1) {
                        }
                    }
                } else if (enabled && NetworkSender.autoSend) { // отправка текущего запроса
                    // With nothing queued, the poll is re-sent on every wake-up, so roughly once
                    // per timeout interval while sending is enabled.
                    sendRequest(currentRequest);
                }
            }
        }
    }

    // Отправляет запрос статуса сервера и сохраняет текстовый ответ.
    private static void sendStatusQuery() {
        HttpConnection conn = null;
        DataInputStream in = null;
        try {
            // The body is whatever bytes PaymentForm has prepared; unlike sendRequest, no host
            // headers are set and the proxy setting is not consulted.
            byte[] requestData = PaymentForm.getInstance().encodedRequest;
            conn = (HttpConnection) Connector.open(
                    Fonts.statusUrl,
                    Connector.READ_WRITE,
                    true);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("accept", "application/octet-stream");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Content-Length", "" + requestData.length);
            conn.setRequestProperty("accept-charset", "iso-8859-1, utf-8");
            conn.setRequestProperty("accept-language", "zh-ch, zh, zh-cn, en");
            DataOutputStream out = conn.openDataOutputStream();
            out.write(requestData);
            out.flush();
            out.close();
            int code = conn.getResponseCode();
            if (code == 200) {
                in = conn.openDataInputStream();
                int size = 0;
                // The reply is gathered in 256-byte reads into a fixed 1024-byte array; a longer
                // reply makes arraycopy throw, and the catch below then sets the failure text.
                byte[] fullResponse = new byte[1024];
                byte[] buffer = new byte[256];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    System.arraycopy(buffer, 0, fullResponse, size, read);
                    size += read;
                }
                String message = new String(fullResponse, 0,
                        size, "UTF-8");
                PaymentForm.message = message;
                in.close();
            }
        } catch (Exception e) {
            // Any exception replaces the message with a fixed failure text; a non-200 code leaves
            // the previous message unchanged.
            PaymentForm.message = "\u0417\u0430\u043f\u0440\u043e\u0441 \u043f\u043e\u0441\u043b\u0430\u043d, \u043d\u043e \u043e\u043d \u043d\u0435\u0443\u0434\u0430\u043b\u0441\u044f";
        } finally {
            // The stream and the connection are closed on every path, and errors from close are
            // ignored.
            try {
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception exception) {
            }
        }
        // Set on every path, success or failure, so PaymentForm always receives a result.
        PaymentForm.resultReady = true;
    }

    // Устанавливает режим "готов".
    private static void markReady() {
        mode = 3;
    }

    // Берёт из очереди несколько задач и объединяет их в один пакет, пока суммарный размер не превысит 900 байт
    private static Task takeBatch() {
        Task combined = null;
        // определяем, сколько можно объединить
        int count = 0;
        int total = 0;
        int type = -1;
        // The scan stops before any command-9 task that is not first. Each task adds its length
        // plus 9 to the total, and the scan breaks after the task that pushes the total past 900,
        // so that task is still included. For example, two tasks of length 500 give 509 and then
        // 1018, so both are taken and the batch is 1018 bytes.
        while (count < queue.size() && !(((Task) queue.elementAt(count))
                .command == 9 && count > 0)) {
            Task next = (Task) queue.elementAt(count);
            if (count == 0) {
                // The first task's playerId is kept for the merged packet.
                type = next.playerId;
            }
            total += next.length + 9;
            count++;
            if (total > 900 || next.command == 9) {
                break;
            }
        }
        // A lone task, including a command-9 task at the head of the queue, is returned unchanged
        // rather than wrapped as BATCH.
        if (count == 1) { // одна задача - вернём её как есть
            combined = (Task) queue.elementAt(0);
            queue.removeElementAt(0);
        } else {// объединяем несколько
            byte[] big = new byte[total];
            int offset = 0;
            for (int i = 0; i < count; i++) {
                Task item = (Task) queue.elementAt(0);
                // The head is always read at index 0 because each copied task is removed before
                // the next one; each task contributes the first length+9 bytes of its encodePacket
                // output.
                System.arraycopy(ByteUtil.encodePacket(item), 0, big, offset, item.length + 9);
                offset += item.length + 9;
                queue.removeElementAt(0);
            }
            combined = new Task();
            // The combined packet uses the first task's playerId. Its count and byte length are
            // narrowed to byte and short.
            combined.playerId = type;
            combined.command = NetSender.BATCH;
            combined.packetCount = (byte) count;
            combined.length = (short) offset;
            combined.body = big;
        }
        return combined;
    }

    // Включает/выключает отправку
    public static void setEnabled(boolean enable, int playerId) {
        // Disabling drops the repeated request. Enabling keeps an existing one, so playerId applies
        // only when none exists.
        enabled = enable;
        if (!enable) {
            currentRequest = null;
        } else if (currentRequest == null) {
            startRequest(playerId);
        }
    }

    // Добавляет задачу в очередь
    public static void enqueue(Task task) {
        // notify wakes the run loop if it is waiting on the queue.
        synchronized (queue) {
            queue.addElement(task);
            queue.notify();
        }
    }

    /**
     * Only drops the reference and does not close the connection.
     */
    public static void clearConnection() {
        try {
            connection = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 until the sender has seen its first queued task, then 3.
     */
    public static byte getMode() {
        return mode;
    }
}
