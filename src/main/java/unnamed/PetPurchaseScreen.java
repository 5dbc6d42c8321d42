/*
 * Runs a pet shop dialog as a small state machine. State 0 waits for the shop list, 1 browses it,
 * 2 asks for confirmation, 3 waits for the purchase result, and 4 shows a message that returns to
 * 1 when dismissed. enter must be called first, because it requests the list and sets state 0;
 * update polls the ready flags in PetShopData that are filled in elsewhere, handleKey makes the
 * user-driven transitions, and paint draws the layers for the current state. The player's count of
 * item 4633 is checked against the selected pet's price before any purchase request is sent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Экран покупки питомца.
public final class PetPurchaseScreen {
    private NpcScreenHost owner;
    private byte state;
    /**
     * Shown both when the local count check fails and when the server answers with result 3.
     */
    private String fallbackMessage = "\u0423 \u0412\u0430\u0441 \u043d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0437\u043e\u043b\u043e\u0442\u044b\u0445 \u043a\u0430\u043c\u043d\u0435\u0439.";

    // Конструктор. Принимает ссылку на NpcScreenHost.
    public PetPurchaseScreen(NpcScreenHost owner) {
        this.owner = owner;
    }

    // Вход на экран
    public final void enter() {
        Fonts.frameCount = 0;
        // The ready flag is cleared before the request, so a list left over from an earlier visit
        // is not taken as the answer.
        PetShopData.setListReady(false);
        NetSender.requestPetShop(PlayerData.getInstance().playerId);
        state = 0;
        // state == 0 - ожидание ответа сервера
    }

    // Обновление
    public final void update() {
        if (state == 0) {
            // The flag is consumed once, and ItemGrid is reset for the new list before browsing
            // starts.
            if (PetShopData.isListReady()) {
                PetShopData.setListReady(false);
                ItemGrid.init();
                state = 1;
            }
        } else if (state == 3) {
            if (PetShopData.isBuyResultReady()) {
                PetShopData.setBuyResultReady(false);
                // Results 0 to 3 each have their own text, and any other value gets a generic
                // error text; every outcome ends in state 4.
                byte result = PetShopData.getBuyResult();
                StringBuffer msg = new StringBuffer();
                if (result == 0) {
                    // The price comes from the grid index that is still selected, and on success
                    // that price is passed to changeItem for item 4633.
                    byte price = PetShopData.getPrices()[ItemGrid
                            .getSelected()];
                    PlayerData.getInstance().changeItem((short) 4633, price);
                    msg.append("\u041f\u0438\u0442\u043e\u043c\u0435\u0446 \u043a\u0443\u043f\u043b\u0435\u043d \u0443\u0441\u043f\u0435\u0448\u043d\u043e!");
                } else if (result == 1) {
                    msg.append("\u041a\u043e\u043b\u043e\u043d\u043a\u0430 \u043f\u0435\u0442\u043e\u043c\u0446\u0435\u0432 \u043f\u043e\u043b\u043d\u0430!");
                } else if (result == 2) {
                    msg.append(
                            "\u0414\u043e\u043c\u0430\u0448\u043d\u0435\u0435 \u0436\u0438\u0432\u043e\u0442\u043d\u043e\u0435 \u043d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u043e \u0440\u0430\u0437\u043c\u0435\u0449\u0435\u043d\u043e!");
                } else if (result == 3) {
                    msg.append(fallbackMessage);
                } else {
                    msg.append("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430");
                }
                WindowUi.setupTextList(msg.toString());
                state = 4;
            }
        }
    }

    // Обработчик нажатий
    public final void handleKey(int key) {
        if (state == 1) {                    // список питомцев
            // Keys 5 and 21 start a purchase, key 22 leaves the shop, and every other key goes to
            // the grid cursor.
            if (key == 5 || key == 21) {     // покупка выбранного питомца
                byte price = PetShopData.getPrices()[ItemGrid
                        .getSelected()];
                int hasPrice = PlayerData.getInstance().countItem((short) 4633);
                // For example, with a price of 5 and only 3 of item 4633, the shortage message is
                // shown directly and no request is sent.
                if (hasPrice < price) {
                    WindowUi.setupTextList(fallbackMessage);
                    state = 4;
                } else {
                    StringBuffer confirmMsg = new StringBuffer();
                    confirmMsg.append("\u041d\u0443\u0436\u043d\u044b \u0437\u043e\u043b\u043e\u0442\u044b\u0435 \u043a\u0443\u0431\u0438\u043a\u0438 \u043d\u0430 \u043f\u0438\u0442\u043e\u043c\u0446\u0430").append(price)
                            .append(" \u0412\u044b \u0445\u043e\u0442\u0438\u0442\u0435 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u043a\u0430\u043c\u0435\u043d\u044c? ");
                    WindowUi.showYesNo(confirmMsg.toString(), (byte) 1);
                    state = 2;
                }
            } else if (key == 22) {
                // Leaving calls owner.leave(44) first and then owner.back(0).
                owner.leave(44); // возврат в меню
                owner.back(0);
            } else {
                ItemGrid.moveCursor(key, PetShopData
                        .getPetCount());
            }
        } else if (state == 4) {   // результат покупки / сообщение
            // WindowUi.handleKey returning true closes the message and returns the screen to the
            // list.
            if (WindowUi.handleKey(key)) {
                state = 1;
            }
        } else if (state == 2) {           // подтверждение покупки
            if (key == 5 || key == 21) {   // Да
                Fonts.frameCount = 0;
                // The result flag is cleared before the request, so update waits for the new
                // answer.
                PetShopData.setBuyResultReady(false);
                NetSender.requestBuyPet(PlayerData.getInstance().playerId, ItemGrid.getSelected());
                state = 3;
            } else if (key == 22) {   // Назад
                state = 1;
            }
        }
    }

    // Отрисовка
    public final void paint(Graphics g) {
        // While the list is loading, only the NPC menu and the wait screen are drawn.
        if (state == 0) {
            owner.npcMenu.paint(g,true);
            WindowUi.drawWaitScreen(g);
        } else if (state == 1
                || state == 4
                || state == 2
                || state == 3) {
            WindowUi.drawLeftFrame(g);
            owner.npcMenu.paint(g,true);
            // The pet count is passed as both of the first two count arguments of paintStrings.
            byte selected = PetShopData.getPetCount();
            ItemGrid.paintStrings(g, selected,
                    selected, PetShopData.getPetNames(),
                    PetShopData.getPrices());
            WindowUi.drawFooterButtons(g);
            // The list stays visible under the message, the confirmation or the wait overlay in
            // states 4, 2 and 3.
            if (state == 4) {
                WindowUi.drawTextList(g);
            } else if (state == 2) {
                WindowUi.drawConfirm(g);
            } else if (state == 3) {
                WindowUi.drawWaitScreen(g);
            }
        }
    }
}
