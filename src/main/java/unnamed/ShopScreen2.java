/*
 * Runs a shop screen as a state machine driven by update, handleKey and paint. reset moves to
 * state 6. The next update sends the list request and waits in state 5 until ShopData reports the
 * list, then moves to the list (0) or the error state (7). A purchase waits in state 3 until
 * update turns the server result into a message (4). Leaving from the list or the error state
 * hands control back by setting the owner's state to 5.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen2
{
  private MainMenu2 owner;
  // 0 list, 1 item details, 2 quantity input, 3 waiting for purchase, 4 message, 5 waiting for list, 6 list requested, 7 server error
  private int state;
  private static final String[] resultMessages = { "Успешная покупка *", "Недостаточно денег [Qdayz]", "Рюкзак полон", "Такие товары отсутствуют", "Отказ" };

  public ShopScreen2(MainMenu2 owner)
  {
    this.owner = owner;
    this.state = 5;
  }

  public final void reset() {
    this.state = 6;
    // The frame counter is zeroed whenever a wait begins, here and in update and buy.
    Fonts.frameCount = 0;
  }

  private static void clearShopData() {
    ShopData.clear();
  }

  public final void update() {
    if (this.state == 6) {
      WindowUi.setupSlotGrid();
      this.state = 5;
      Fonts.frameCount = 0;
      // The received flag is cleared before sending, so a flag left over from an earlier list
      // cannot end this wait at once.
      ShopData.setListReceived(false);
      NetSender.requestShopList(PlayerData.getInstance().playerId, CategoryMenu.getLastChoice());
    } else if ((this.state == 5) && (ShopData.isListReceived())) {
      // Only status 0 gives a usable list; any other status shows the server text and enters state
      // 7.
      if (ShopData.getListStatus() == 0) {
        // Selection and scroll offset restart at the first slot for each new list.
        WindowUi.resetSlotSelection(true, ShopData.getItems().length);
        this.state = 0;
        WindowUi.setSelectedSlot((byte)0);
        WindowUi.setSlotOffset((byte)0);
      } else {
        WindowUi.setupTextList("Сервер нерабочий и временно несможет обеспечивать услуги ");
        this.state = 7;
      }
    }

    // This is a separate if, not else, so a purchase reply is handled in the same call as list
    // handling. Keys are ignored in state 3, so the selected slot still points at the bought item.
    if ((this.state == 3) && (ShopData.isPurchaseDone())) {
      byte result = ShopData.getPurchaseResult();

      StringBuffer message = new StringBuffer();
      // Results 0..4 index the message table; for example 5 or -1 gives the generic error text.
      if ((result < resultMessages.length) && (result >= 0)) {
        message.append(resultMessages[result]);
      } else {
        message.append("Неожиданная ошибка");
      }
      Item2 item = ShopData.getItems()[WindowUi.getSelectedSlot()];
      int cost;
      int money;
      // Only a success adds a copy to the inventory and deducts the cost locally. The cost is
      // count times price for stackables (3 at 50 gives 150) and the price alone otherwise, and it
      // is appended after the success text.
      if (result == 0) {
        PlayerData.getInstance().addItem(item.copy());
        if (item.isStackable())
          cost = item.count * item.price;
        else
          cost = item.price;
        money = ShopData.getMoney();
        message.append(cost);
        ShopData.setMoney(money - cost);
      }
      WindowUi.setupTextList(message.toString());
      this.state = 4;
    }
  }

  private void showItemDetails() {
    // With an empty list nothing happens and the screen stays in the list state.
    if (ShopData.getItems().length > 0) {
      Item2 item = ShopData.getItems()[WindowUi.getSelectedSlot()];
      StringBuffer description = WindowUi.buildItemDescription(ItemNames.getName(item.id), WindowUi.getItemName(item.id), item, false, true);
      // The wrapped area is one font line shorter than 153, which leaves room for the buy hint
      // drawn by paintDetails.
      WindowUi.showWrappedText(description.toString(), 132, 153 - WindowUi.getFontHeight());
      this.state = 1;
    }
  }

  public final void handleKey(int key) {
    if (this.state == 0)
      handleListKey(key);
    else if (this.state == 1)
      handleDetailsKey(key);
    else if (this.state == 2)
      handleQuantityKey(key);
    else if (this.state == 4)
      handleMessageKey(key);
    else if (this.state == 7)
      handleErrorKey(key);
  }

  private void handleListKey(int key)
  {
    if ((key == 5) || (key == 21)) {
      showItemDetails();
    } else if (key == 22) {
      clearShopData();
      this.owner.state = 5;
    } else {
      WindowUi.moveSlotSelection(key, ShopData.getItems().length);
    }
  }

  private void handleDetailsKey(int key)
  {
    if ((key == 5) || (key == 21) || (key == 22)) {
      this.state = 0;
    } else if (key == 6) {
      Item2 item = ShopData.getItems()[WindowUi.getSelectedSlot()];
      // The check uses the unit price, so a shortfall shows the money message without sending any
      // request.
      if (item.price > ShopData.getMoney()) {
        WindowUi.setupTextList(resultMessages[1]);
        this.state = 4;
      } else if (!item.isStackable())
        buy((byte)0);
      else {
        this.state = 2;
        WindowUi.setInputValue(1);
      }
    } else if (key == 3)
      WindowUi.scrollWrappedUp();
    else if (key == 1)
      WindowUi.scrollWrappedDown();
  }

  private void buy(byte count)
  {
    this.state = 3;
    Fonts.frameCount = 0;
    ShopData.setPurchaseDone(false);
    int playerId = PlayerData.getInstance().playerId;
    Item2 item = ShopData.getItems()[WindowUi.getSelectedSlot()];
    // A nonzero count overwrites the shared list entry, so the request and the later cost in
    // update both see it.
    if (count != 0) item.count = count;
    NetSender.sendPurchase(playerId, CategoryMenu.getLastChoice(), item);
  }

  private void handleQuantityKey(int key)
  {
    if (key == 21) {
      byte count = (byte)WindowUi.getInputValue();
      // A zero quantity is ignored and input stays open.
      if (count != 0) {
        Item2 item = ShopData.getItems()[WindowUi.getSelectedSlot()];

        // The total is checked before sending; for example price 30 times 4 is 120, compared with
        // the money.
        if (item.price * count > ShopData.getMoney()) {
          WindowUi.setupTextList(resultMessages[1]);
          this.state = 4;
        } else {
          buy(count);
        }
      }
    } else if (key == 22) {
      // Back first deletes a digit; only when deleteDigit returns false does it return to the item
      // details.
      if (WindowUi.deleteDigit()) return;
      showItemDetails();
    } else {
      if (key == -1) return;
      // Digits come from the raw key code rather than the mapped key; for example 55 gives digit
      // 7.
      int keyCode = GameCanvas.pressedKey;
      // key codes 48..57 are the digits '0'..'9'
      if ((keyCode >= 48) & (keyCode <= 57)) {
        int digit = keyCode - 48;
        WindowUi.appendDigit(digit);
      }
    }
  }

  private void handleMessageKey(int key)
  {
    if ((key == 5) || (key == 21))
      this.state = 0;
    else if (key == 22)
      this.state = 0;
    else if (key == 3)
      WindowUi.scrollListUp();
    else if (key == 1)
      WindowUi.scrollListDown();
  }

  private void handleErrorKey(int key)
  {
    if ((key == 5) || (key == 21) || (key == 22)) {
      this.owner.state = 5;
      this.state = 0;
    } else if (key == 3) {
      WindowUi.scrollListUp();
    } else if (key == 1)
      WindowUi.scrollListDown();
  }

  public final void paint(Graphics g)
  {
    // All three waiting states draw only the wait screen.
    if ((this.state == 6) || (this.state == 5))
      WindowUi.drawWaitScreen(g);
    else if (this.state == 3)
      WindowUi.drawWaitScreen(g);
    else if (this.state == 0) {
      paintList(g);

      WindowUi.drawFooterButtons(g);
    } else if (this.state == 1)
      paintDetails(g);
    else if (this.state == 2) {
      paintDetails(g);
      WindowUi.drawNumberInputDialog(g, WindowUi.rightPanelX);
    } else if (this.state == 4) {
      paintList(g);
      WindowUi.drawTextList(g);
    } else if (this.state == 7) {
      // The error text is drawn over the owner's data menu, without the item grid.
      this.owner.dataMenu.paint(g, true);
      WindowUi.drawTextList(g);
    }
  }

  private void paintList(Graphics g)
  {
    WindowUi.drawRightFrame(g);
    this.owner.dataMenu.paint(g, true);

    int x = WindowUi.rightPanelX;
    int y = WindowUi.panelTop;
    Item2[] items = ShopData.getItems();
    WindowUi.drawItemGrid(g, x, y, items.length, 10000, items, true, (byte)0, true);

    WindowUi.drawFooterButtons(g);
  }

  private void paintDetails(Graphics g)
  {
    WindowUi.drawRightFrame(g);
    this.owner.dataMenu.paint(g, true);

    WindowUi.drawWrapped(g, WindowUi.rightPanelX, WindowUi.panelTop, 132, 153);
    // The offset 66 is half of the 132-wide text area, and the hint sits 15 pixels plus one font
    // line above that area's bottom.
    WindowUi.drawText(g, "1 купить", WindowUi.rightPanelX + 66, WindowUi.panelTop + 153 - 15 - WindowUi.getFontHeight());
  }
}
