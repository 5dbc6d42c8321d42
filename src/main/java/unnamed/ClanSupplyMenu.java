/*
 * Lets the player hand in inventory items with any of three item ids to their clan through an NPC.
 * load copies those items into a grid, and the int state field then steps through the grid (0),
 * amount entry for stackable items (1), an error message (2), waiting for the server (3) and a
 * final message (4). sendSupply clears ClanData's supply flag and sends the chosen item with its
 * inventory slot. processResult waits for that flag, removes the items from the player's inventory
 * on success and shows the outcome. Leaving from the grid or the final message goes through the
 * host with leave(27) then back(17).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClanSupplyMenu {
   private NpcScreenHost owner;
   private int state;
   /**
    * Number of matching items, which is also the grid size; load reuses it as the fill position
    * during its second pass.
    */
   private byte count;
   /**
    * Copies of the inventory items, so changing a selected copy's count does not alter the
    * player's own entries.
    */
   private Item2[] items;
   /**
    * Inventory position of each grid entry, stored as a byte; this is the slot sent to the server
    * and later reduced on success.
    */
   private byte[] itemSlots;
   /**
    * The item sent with the request; its count is the amount removed from the inventory when the
    * server answers with code 0.
    */
   private Item2 selectedItem;
   private byte selectedSlot;
   /**
    * Indexed by ClanData.getSupplyResourceType(), so that value must be 0, 1 or 2.
    */
   private String[] resourceNames = new String[]{"\u041a\u0430\u043f\u0438\u0442\u0430\u043b", "\u041e\u0440\u0443\u0436\u0438\u0435", "\u041c\u0430\u0442\u0435\u0440\u0438\u043b\u044c\u043d\u044b\u0435 \u0440\u0435\u0441\u0443\u0440\u0441\u044b"};

   public ClanSupplyMenu(NpcScreenHost owner) {
      this.owner = owner;
   }

   /**
    * Two passes: the first counts matching items to size both arrays, the second fills them in the
    * same order, so grid slot k maps to inventory position itemSlots[k].
    */
   public final void load() {
      PlayerData playerData = PlayerData.getInstance();
      this.count = 0;

      byte i;
      for(i = 0; i < playerData.itemCount; ++i) {
         short itemId = playerData.items[i].id;
         if (itemId == 3187 || itemId == 3188 || itemId == 3186) {
            ++this.count;
         }
      }

      this.items = new Item2[this.count];
      this.itemSlots = new byte[this.count];
      // With no matching items, a message is shown in state 4, where any select or back key leaves
      // the screen.
      if (this.count == 0) {
         WindowUi.setupTextList("\u0412\u044b \u043d\u0435 \u0438\u043c\u0435\u0435\u0442\u0435 \u043a\u043b\u0430\u043d-\u0441\u0432\u0438\u0442\u043a\u0438");
         this.state = 4;
      } else {
         this.count = 0;

         for(i = 0; i < playerData.itemCount; ++i) {
            short itemId = playerData.items[i].id;
            if (itemId == 3187 || itemId == 3188 || itemId == 3186) {
               this.items[this.count] = playerData.items[i].copy();
               this.itemSlots[this.count] = (byte)i;
               ++this.count;
            }
         }

         // The grid selection and offset are reset to 0, so a selection from an earlier visit
         // cannot point past the new, possibly shorter arrays.
         WindowUi.setupSlotGrid();
         WindowUi.setSelectedSlot((byte)0);
         WindowUi.setSlotOffset(0);
         this.state = 0;
      }
   }

   /**
    * Acts only in state 3 once the supply flag is set. Only code 0 changes the local inventory:
    * entering 3 for a stack of 5 sends a copy with count 3, and 3 are removed from the remembered
    * slot.
    */
   public final void processResult() {
      StringBuffer sb;
      if (this.state == 3 && ClanData.isSupplyResultReady()) {
         byte resultCode = ClanData.getSupplyResult();
         sb = new StringBuffer();
         if (resultCode == 0) {
            PlayerData.getInstance().removeItem(this.selectedSlot, this.selectedItem.count);
            String resourceName = this.resourceNames[ClanData.getSupplyResourceType()];
            sb.append("\u0412\u0430\u0448 \u043a\u043b\u0430\u043d ");
            sb.append(resourceName);
            sb.append("\u0417\u0430\u043f\u0430\u0441\u044b \u0443\u0432\u0435\u043b\u0438\u0447\u0435\u043d\u044b");
            sb.append(ClanData.getSupplyAmount());
            sb.append("\u041f\u043e\u043f\u0443\u043b\u044f\u0440\u043d\u043e\u0441\u0442\u044c \u0443\u0432\u0435\u043b\u0438\u0447\u0438\u043d\u0430 ");
            sb.append(ClanData.getPopularityGain());
         } else if (resultCode == 1) {
            sb.append("\u0412\u0441\u0435 \u0442\u043e\u0432\u0430\u0440\u044b \u0438 \u0438\u0437\u0434\u0435\u043b\u0438\u044f \u043d\u0435\u043f\u0440\u0430\u0432\u0435\u043b\u044c\u043d\u044b.");
         } else if (resultCode == 2) {
            // For code 2 the message depends on which of the three item ids was sent. Another id
            // leaves the message empty.
            short itemId = this.selectedItem.id;
            if (itemId == 3187) {
               sb.append("\u0421\u0435\u0433\u043e\u0434\u043d\u044f \u043b\u0438\u043c\u0438\u0442 \u043c\u0430\u0442\u0435\u0440\u0438\u043b\u044c\u043d\u044b\u0445 \u0437\u0430\u043f\u0430\u0441\u043e\u0432, \u0437\u0434\u0430\u0439\u0442\u0435 \u0437\u0430\u043f\u0430\u0441\u044b \u0437\u0430\u0432\u0442\u0440\u0430");
            } else if (itemId == 3188) {
               sb.append("\u0421\u0435\u0433\u043e\u0434\u043d\u044f \u043b\u0438\u043c\u0438\u0442 \u043a\u0430\u043f\u0438\u0442\u0430\u043b\u0430, \u0437\u0434\u0430\u0439\u0442\u0435 \u0437\u0430\u043f\u0430\u0441\u044b \u0437\u0430\u0432\u0442\u0440\u0430");
            } else if (itemId == 3186) {
               sb.append("\u0421\u0435\u0433\u043e\u0434\u043d\u044f \u043b\u0438\u043c\u0438\u0442 \u043e\u0440\u0443\u0436\u0435\u0439\u043d\u044b\u0445 \u0437\u0430\u043f\u0430\u0441\u043e\u0432, \u0437\u0434\u0430\u0439\u0442\u0435 \u0437\u0430\u043f\u0430\u0441\u044b \u0437\u0430\u0432\u0442\u0440\u0430");
            }
         } else {
            sb.append("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430");
         }

         WindowUi.setupTextList(sb.toString());
         this.state = 4;
      }

   }

   public final void handleKey(int keyCode) {
      // In state 4 select and back both close the screen, while 3 and 1 scroll the message text.
      if (this.state == 4) {
         if (keyCode == 5 || keyCode == 21 || keyCode == 22) {
            this.owner.leave(27);
            this.owner.back(17);
            return;
         }

         if (keyCode == 3) {
            WindowUi.scrollListUp();
            return;
         }

         if (keyCode == 1) {
            WindowUi.scrollListDown();
            return;
         }
      } else {
         if (this.state == 0) {
            if (keyCode != 5 && keyCode != 21) {
               if (keyCode == 22) {
                  this.owner.leave(27);
                  this.owner.back(17);
                  return;
               }

               // Every other key goes to WindowUi, which moves the grid selection within count
               // entries.
               WindowUi.moveSlotSelection(keyCode, this.count);
               return;
            }

            Item2 item = this.items[WindowUi.getSelectedSlot()];
            // Stackable items ask for an amount starting at 1; other items are sent whole using
            // the grid copy itself.
            if (item.isStackable()) {
               WindowUi.setInputValue(1);
               this.state = 1;
               return;
            }

            this.selectedItem = item;
            this.selectedSlot = this.itemSlots[WindowUi.getSelectedSlot()];
            this.sendSupply();
            return;
         }

         if (this.state == 1) {
            if (keyCode != 21 && keyCode != 5) {
               if (keyCode == 22) {
                  // Back removes one digit; once deleteDigit returns false, the amount entry
                  // closes and the grid returns.
                  if (!WindowUi.deleteDigit()) {
                     this.state = 0;
                  }

                  return;
               }

               // pressedKey holds the character code, and 48 to 57 are '0' to '9', so subtracting
               // 48 gives the digit value.
               if (keyCode != -1 && GameCanvas.pressedKey >= 48 && GameCanvas.pressedKey <= 57) {
                  int digit = GameCanvas.pressedKey - 48;
                  WindowUi.appendDigit(digit);
                  return;
               }
            } else {
               // The amount is checked against the same grid entry's stack count, read again from
               // the current selection.
               byte amount = (byte)WindowUi.getInputValue();
               Item2 item = this.items[WindowUi.getSelectedSlot()];
               // Too large an amount shows a message in state 2, which goes back to the grid. A
               // zero amount does nothing.
               if (amount > item.count) {
                  WindowUi.setupTextList("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e");
                  this.state = 2;
                  return;
               }

               if (amount > 0) {
                  // A second copy is made so lowering its count to the amount does not change the
                  // grid entry still being drawn.
                  this.selectedItem = item.copy();
                  this.selectedItem.count = amount;
                  this.selectedSlot = this.itemSlots[WindowUi.getSelectedSlot()];
                  this.sendSupply();
                  return;
               }
            }
         } else if (this.state == 2) {
            // Closing the message returns to the grid, not the amount entry; 3 and 1 scroll long
            // text.
            if (keyCode == 5 || keyCode == 21 || keyCode == 22) {
               this.state = 0;
               return;
            }

            if (keyCode == 3) {
               WindowUi.scrollListUp();
               return;
            }

            if (keyCode == 1) {
               WindowUi.scrollListDown();
               return;
            }
         }
      }

   }

   /**
    * Shared by both send paths. The flag is cleared before sending so processResult waits for this
    * reply and not an older one.
    */
   private void sendSupply() {
      ClanData.setSupplyResultReady(false);
      NetSender.sendClanSupply(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId(), this.selectedSlot, this.selectedItem);
      this.state = 3;
      Fonts.frameCount = 0;
   }

   /**
    * State 4 draws only the host menu and message, with no grid. States 1 and 2 draw their dialog
    * over the grid, and state 3 replaces the grid with the wait screen.
    */
   public final void paint(Graphics g) {
      if (this.state == 4) {
         this.owner.npcMenu.paint(g, true);
         WindowUi.drawTextList(g);
      } else if (this.state == 0 || this.state == 1 || this.state == 2) {
         WindowUi.drawLeftFrame(g);
         this.owner.npcMenu.paint(g, true);
         WindowUi.drawItemGrid(g, 33, WindowUi.panelTop, this.count, 40, this.items, true, (byte)0, true);
         if (this.state == 1) {
            WindowUi.drawNumberInputDialog(g, 33);
         } else if (this.state == 2) {
            WindowUi.drawTextList(g);
         }
      } else if (this.state == 3) {
         this.owner.npcMenu.paint(g, true);
         WindowUi.drawWaitScreen(g);
      }

   }
}
