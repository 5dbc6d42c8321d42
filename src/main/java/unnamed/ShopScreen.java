/*
 * Runs an NPC shop as a state machine. restart asks the server for the item list, and update polls
 * ShopData to move from loading to the list, and from a pending purchase to a result message; on
 * success it adds the item and deducts its cost locally. Keys open an item's details, ask for a
 * quantity when the item is stackable, and call purchase, which checks money and bag space before
 * sending the request. paint picks what to draw from the state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen {
   private NpcScreenHost owner;
   // 5 loading list, 0 item list, 1 item details, 2 quantity input, 3 awaiting purchase, 4 message
   private int state;
   /**
    * Indexed by the server's purchase result code; entries 1 and 2 are also used for purchase's
    * own local checks.
    */
   private static final String[] messages = new String[]{"Покупка завершина", "Недостаточно денег", "Рюкзак полон ", "Нет таких изделий"};

   public ShopScreen(NpcScreenHost owner) {
      this.owner = owner;
      this.state = 5;
   }

   /**
    * Goes back to the loading state and asks for this shop's item list. update moves to the list
    * once ShopData reports it ready.
    */
   public final void restart() {
      this.state = 5;
      Fonts.frameCount = 0;
      ShopData.setListReceived(false);
      NetSender.requestShopItems(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId());
      WindowUi.setupSlotGrid();
   }

   private static void clearSession() {
      ShopData.clear();
   }

   public final void update() {
      byte code;
      StringBuffer text;
      if(this.state == 5 && ShopData.isListReceived()) {
         this.state = 0;
         WindowUi.setSlotOffset(0);
         // Selects the first slot if the list has items, otherwise -1, which handleKeyIdle treats
         // as nothing selected.
         WindowUi.setSelectedSlot(code = (byte)(0 < ShopData.getItemCount()?0:-1));
      }

      if(this.state == 3 && ShopData.isPurchaseDone()) {
         code = ShopData.getPurchaseResult();
         text = new StringBuffer();
         // Result codes outside the table produce a generic error text.
         if(code < messages.length && code >= 0) {
            text.append(messages[code]);
         } else {
            text.append("Неожиданная ошибка");
         }

         Item2 item = ShopData.getItem(WindowUi.getSelectedSlot());
         // On success, the cost uses the same rule as purchase, with the count that purchase may
         // have written into the shop item.
         if(code == 0) {
            PlayerData.getInstance().addItem(item.copy());
            int total;
            if(item.isStackable()) {
               // Example: 5 items at price 20 cost 100.
               total = item.count * item.price;
            } else {
               total = item.price;
            }

            PlayerData.getInstance().activeStats.addMoney(-total);
            text.append(WindowUi.formatMoney(total));
         }

         WindowUi.setupTextList(text.toString());
         this.state = 4;
      }

   }

   private void showPrice() {
      Item2 item;
      short id;
      StringBuffer description;
      description = WindowUi.buildItemDescription(ItemNames.getName(id = (item = ShopData.getItem(WindowUi.getSelectedSlot())).id), WindowUi.getItemName(id), item);
      WindowUi.showWrappedText(description.toString(), 132, 153 - WindowUi.getFontHeight());
      this.state = 1;
   }

   public final void onKey(int key) {
      if(this.state == 0) {
         this.handleKeyIdle(key);
      } else if(this.state == 1) {
         this.handleKeyConfirm(key);
      } else if(this.state == 2) {
         this.handleKeyBuy(key);
      } else if(this.state == 4) {
         this.handleKeyResult(key);
      }
   }

   private void handleKeyIdle(int key) {
      // Keys 5 and 21 open the selected item's details, if one is selected. Key 22 drops the
      // loaded list and leaves the shop.
      if(key != 5 && key != 21) {
         if(key == 22) {
            clearSession();
            this.owner.leave(8);
            this.owner.back(3);
         } else if(ShopData.getItemCount() > 0) {
            WindowUi.moveSlotSelection(key, ShopData.getItemCount());
         }
      } else if(WindowUi.getSelectedSlot() != -1) {
         this.showPrice();
      }
   }

   /**
    * Keys 5, 21 and 22 return to the list. Key 6 buys: a non-stackable item goes straight to
    * purchase, and a stackable one opens quantity input starting at 1.
    */
   private void handleKeyConfirm(int key) {
      if(key != 5 && key != 21 && key != 22) {
         if(key == 6) {
            Item2 item;
            if(!(item = ShopData.getItem(WindowUi.getSelectedSlot())).isStackable()) {
               this.purchase((byte)0);
            } else {
               this.state = 2;
               WindowUi.setInputValue(1);
            }
         } else if(key == 3) {
            WindowUi.scrollWrappedUp();
         } else if(key == 1) {
            WindowUi.scrollWrappedDown();
         }
      } else {
         this.state = 0;
      }
   }

   /**
    * The state is set to 3 first; the local checks below switch it to 4, so update never waits for
    * a reply that was not requested.
    */
   private void purchase(byte quantity) {
      this.state = 3;
      Fonts.frameCount = 0;
      ShopData.setPurchaseDone(false);
      int sessionId = PlayerData.getInstance().playerId;
      Item2 item;
      // The free flag is 1 when the item's price is 0.
      byte freeFlag = (byte)((item = ShopData.getItem(WindowUi.getSelectedSlot())).price == 0?1:0);
      // Quantity 0 keeps the item's own count; any other value overwrites the shop item's count,
      // which update later reads.
      if(quantity != 0) {
         item.count = quantity;
      }

      int total;
      if(item.isStackable()) {
         total = item.count * item.price;
      } else {
         total = item.price;
      }

      if(PlayerData.getInstance().activeStats.money < total) {
         String noMoney;
         WindowUi.setupTextList(noMoney = messages[1]);
         this.state = 4;
      } else if(PlayerData.getInstance().isBagFull(item)) {
         String bagFull;
         WindowUi.setupTextList(bagFull = messages[2]);
         this.state = 4;
      } else {
         // update applies the purchase once the server's result arrives in state 3.
         NetSender.sendPurchase(sessionId, NpcScreenHost.getNpcId(), freeFlag, item);
      }

   }

   private void handleKeyBuy(int key) {
      if(key != 21 && key != 5) {
         if(key == 22) {
            // Key 22 deletes a digit; when deleteDigit returns false, the screen goes back to the
            // item details.
            if(!WindowUi.deleteDigit()) {
               this.showPrice();
            }
         } else {
            int pressed;
            // Only pressed characters '0' to '9' (codes 48 to 57) are appended as digits.
            if(key != -1 && (((pressed = GameCanvas.pressedKey) >= 48?1:0) & (pressed <= 57?1:0)) != 0) {
               int digit;
               WindowUi.appendDigit(digit = pressed - 48);
            }
         }
      } else {
         byte quantity;
         // A quantity of 0 is ignored, leaving the input open.
         if((quantity = (byte)WindowUi.getInputValue()) != 0) {
            this.purchase(quantity);
         }
      }

   }

   private void handleKeyResult(int key) {
      // The message stays open until WindowUi.handleKey reports it closed.
      if(WindowUi.handleKey(key)) {
         this.state = 0;
      }

   }

   /**
    * States 5 and 3 both wait on the server, so they share the wait screen.
    */
   public final void paint(Graphics g) {
      if(this.state == 5) {
         WindowUi.drawWaitScreen(g);
      } else if(this.state == 3) {
         WindowUi.drawWaitScreen(g);
      } else if(this.state == 0) {
         this.paintResult(g);
         WindowUi.drawFooterButtons(g);
      } else if(this.state == 1) {
         this.paintPrice(g);
      } else if(this.state == 2) {
         this.paintPrice(g);
         WindowUi.drawNumberInputDialog(g, 33);
      } else if(this.state == 4) {
         this.paintResult(g);
         WindowUi.drawTextList(g);
      }

   }

   private void paintResult(Graphics g) {
      WindowUi.drawLeftFrame(g);
      this.owner.tradeMenu.paint(g, true);
      WindowUi.drawItemGrid(g, 33, WindowUi.panelTop, ShopData.getItemCount(), 10000, ShopData.getItems(), true, (byte)1, false);
      WindowUi.drawFooterButtons(g);
   }

   private void paintPrice(Graphics g) {
      WindowUi.drawLeftFrame(g);
      this.owner.tradeMenu.paint(g, true);
      Item2 item = ShopData.getItem(WindowUi.getSelectedSlot());
      WindowUi.drawWrappedText(g, 33, WindowUi.panelTop, 132, Item2.getColor(item));
      WindowUi.drawText(g, "1 купить", 99, WindowUi.panelTop + 153 - 15 - WindowUi.getFontHeight());
   }
}
