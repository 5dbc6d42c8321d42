/*
 * Shows a leaderboard with four tabs in a table. initLayout sizes the rows and requests tab 0, and
 * reloadData sends the request for the current tab and marks Ranking as not loaded. activate has
 * to be polled to move from waiting (state 0) to showing (state 1) once Ranking reports the data
 * loaded. handleKey ignores every key while waiting; key 22 closes the screen by setting
 * owner.state to 0, and other keys switch tabs or scroll. paint draws the wait screen or the table
 * with the player's own row at the bottom.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Экран топ игроков.
public final class TopPlayersScreen {
    private MainMenu2 owner;
    private int state;            // 0 = ожидание ответа сервера, 1 = данные загружены
    private byte tab;               // текущая вкладка: 0=богатые, 1=сильные, 2=лучшие, 3=популярность клана
    private final String[] tabTitles = {" \u0411\u043e\u0433\u0430\u0442\u044b\u0435 ", " \u0421\u0438\u043b\u044c\u043d\u044b\u0435 ", "\u041b\u0443\u0447\u0448\u0438\u0435", "\u041f\u043e\u043f\u0443\u043b\u044f\u0440\u043d\u043e\u0441\u0442\u044c \u043a\u043b\u0430\u043d\u0430:"};
    private final String[] rowLabels = {"\u0414\u0435\u043d\u044c\u0433\u0438", "\u0420\u0435\u043f\u0443\u0442\u0430\u0446\u0438\u044f:", "\u0423\u0440\u043e\u0432\u0435\u043d\u044c:", "\u041f\u043e\u043f\u0443\u043b\u044f\u0440\u043d\u043e\u0441\u0442\u044c:"};
    private int rowHeight;        // высота строки в пикселях
    private int visibleRows;      // количество видимых строк в списке
    private int topY;             // Y-координата верхней границы
    private int scrollOffset;     // смещение прокрутки
    private boolean active;

    // Конструктор. Принимает ссылку на главное меню.
    public TopPlayersScreen(MainMenu2 owner) {
        this.owner = owner;
    }

    // Инициализация экрана: высчитывает размеры строки и загружает данные текущей вкладки
    public final void initLayout() {
        active = true;
        rowHeight = WindowUi.getFontHeight();
        // A 10-pixel margin is kept at top and bottom; with a height of 320 and a font height of
        // 16, this gives (320-20)/16 = 18 rows, and topY = (320-288)/2 = 16.
        visibleRows = (ScreenSize.height - 2 * 10) / rowHeight;
        topY = (ScreenSize.height - visibleRows * rowHeight) / 2;
        tab = 0;
        // Every entry to the screen starts again on the first tab.
        reloadData();
    }

    // Запрашивает данные для текущей вкладки
    private void reloadData() {
        NetSender.requestTopPlayers(PlayerData.getInstance().playerId, tab);
        // Clearing the flag makes activate keep waiting until the new ranking arrives.
        Ranking.setLoaded(false);
        state = 0;
        Fonts.frameCount = 0;
    }

    // Переключает состояние с ожидания на отображение, когда данные получены
    public final void activate() {
        // Scrolling goes back to the top for each newly loaded tab.
        if (state == 0 && Ranking.isLoaded()) {
            scrollOffset = 0;
            state = 1;
            Fonts.frameCount = 0;
        }
    }

    // Обработчик нажатий
    public final void handleKey(int key) {
        if (state != 1) return;
        if (key == 22) {
            active = false;
            Ranking.clear();
            owner.state = 0;
        } else if (key == 0) {
            // Key 0 moves one tab left with wraparound, for example (0+4-1)%4 = 3; key 2 moves
            // right, so 3 becomes 0.
            tab = (byte)((tab + tabTitles.length - 1) % tabTitles.length);
            reloadData();
        } else if (key == 2) {
            tab = (byte)((tab + 1) % tabTitles.length);
            reloadData();
        } else if (key == 3) {
            if (scrollOffset > 0) scrollOffset--;
        } else if (key == 1) {
            // Entries get visibleRows - 3 rows, because the title, the column labels and the
            // player's own row take the rest. With 18 rows and 20 entries, 15 entries fit, so the
            // offset can grow to 5.
            int visibleTop = visibleRows - 3;
            if (scrollOffset + visibleTop < Ranking.getEntries().length)
                scrollOffset++;
        }
    }

    // Отрисовка
    public final void paint(Graphics g) {
        if (!active) return;
        if (state == 0) {
            WindowUi.drawWaitScreen(g);
        } else if (state == 1) {
            drawContent(g);
        }
    }

    // Отрисовка содержимого: таблица топ игроков с нумерацией и значением
    private void drawContent(Graphics g) {
        WindowUi.drawFrame(g, 4, 3, ScreenSize.width - 8, ScreenSize.height - 6);
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        g.setFont(Fonts.getFont());
        g.setColor(0xFFF799);
        g.drawString(tabTitles[tab], ScreenSize.width / 2, topY - 3, Graphics.TOP | Graphics.HCENTER);
        UiImageCache.drawArrowLeft(g, ScreenSize.width / 2 - 35 - 7, topY - 3 + 3);
        UiImageCache.drawArrowRight(g, ScreenSize.width / 2 + 35, topY - 3 + 3);
        g.setColor(0x353500);
        g.drawRect(4, topY - 3 + rowHeight, ScreenSize.width - 8, 2);
        g.setColor(0x7A7A52);
        g.drawLine(5, topY - 3 + rowHeight + 1, ScreenSize.width - 10, topY - 3 + rowHeight + 1);
        g.setColor(0x00ff00);
        int baseY = topY + rowHeight;
        g.drawString("\u041d\u0438\u043a:", 10, baseY, Graphics.TOP | Graphics.LEFT);
        g.drawString(rowLabels[tab], ScreenSize.width / 2 - 10, baseY, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u041c\u0435\u0441\u0442\u043e:", ScreenSize.width - 36, baseY, Graphics.TOP | Graphics.LEFT);
        // Entry i is drawn on row 2 + i - scrollOffset, so the first visible entry sits just under
        // the label row.
        int lastRow = scrollOffset + visibleRows - 3;
        int length = Ranking.getEntries().length;
        for (int i = scrollOffset; i < lastRow & i < length; i++) {
            int y = topY + rowHeight * (2 + i - scrollOffset);
            g.drawString(Ranking.getName(i), 10, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(formatValue(Ranking.getValue(i)), ScreenSize.width / 2 - 10, y, Graphics.TOP | Graphics.LEFT);
            // The place shown is the entry's index plus one.
            g.drawString("" + (i + 1), ScreenSize.width - 36, y, Graphics.TOP | Graphics.LEFT);
        }
        int arrowX = ScreenSize.width - 17;
        // The up arrow appears when entries are hidden above, and the down arrow when entries
        // remain below the last drawn row.
        if (scrollOffset > 0) UiImageCache.drawArrowUp(g, arrowX, topY + rowHeight * 2);
        if (scrollOffset + visibleRows - 3 < length)
            UiImageCache.drawArrowDown(g, arrowX, topY + rowHeight * (visibleRows - 1) - 11);
        // Money and level come from the local PlayerData, while the values for tabs 1 and 3 come
        // from Ranking.getOwnValue.
        int ownValue = 0;
        if (tab == 0) ownValue = PlayerData.getInstance().activeStats.money;
        else if (tab == 2) ownValue = PlayerData.getInstance().stats.level;
        else if (tab == 1 || tab == 3) ownValue = Ranking.getOwnValue();
        int bottomY = topY + rowHeight * (visibleRows - 1) - 1;
        g.setColor(0x353500);
        g.drawRect(4, bottomY, ScreenSize.width - 8, 2);
        g.setColor(0x7A7A52);
        g.drawLine(5, bottomY + 1, ScreenSize.width - 10, bottomY + 1);
        bottomY += 3;
        g.setColor(0xffff00);
        if (tab == 3) {
            // On the clan tab, a name is drawn only when the player's clan id is above 0.
            if (ClanData.getClanId() > 0) g.drawString(ClanData.getClanName(), 10, bottomY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(PlayerData.getInstance().playerName, 10, bottomY, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(formatValue(ownValue), ScreenSize.width / 2 - 10, bottomY, Graphics.TOP | Graphics.LEFT);
        UiImageCache.drawButton(g, ScreenSize.width - 5 - 25, ScreenSize.height - 5 - 13, 0, 13);
    }

    // Форматирует значение для отображения (в зависимости от вкладки)
    private String formatValue(int v) {
        if (tab == 0) {
            // Money is divided by 10000 and cut to one leading digit, with one '*' for each
            // dropped digit, then the unit word is appended. For example, 1234567 gives 123, then
            // "1**" followed by the word; values below 10000 show as 0.
            int gold = v / 10000;
            StringBuffer zeros = new StringBuffer();
            while (gold >= 10) {
                zeros.append("*");
                gold /= 10;
            }
            zeros.append("\u0417\u043e\u043b\u043e\u0442\u043e");
            return "" + gold + zeros.toString();
        } else if (tab == 1) {
            StringBuffer zeros = new StringBuffer();
            // Keeps two leading digits and adds one '*' for each dropped digit, so 12345 becomes
            // "12***".
            while (v >= 100) {
                zeros.append("*");
                v /= 10;
            }
            return v + zeros.toString();
        } else if (tab == 2) {
            return "" + v;
        } else if (tab == 3) {
            return "" + v;
        }
        return "";
    }
}
