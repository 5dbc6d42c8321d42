/*
 * Runs a small two-entry sub-menu inside the main menu that asks the server about a player's
 * experience or days and shows the answers, driven by the integer phase. onKey in phase 0 clears a
 * ShopData flag, sends a request through NetSender and moves to a waiting phase (5 or 2). update
 * is polled each tick and, once the response flag is set, builds a text list (phase 3) or a yes/no
 * prompt (phase 4). Accepting that prompt sends a claim and waits again in phase 1. paint always
 * draws the list and then overlays the wait screen, text list or confirm box for the current
 * phase.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ExpMenu {
   /**
    * The owning main menu, whose public state field is set back to 0 when this screen is left.
    */
   private MainMenu2 owner;
   /**
    * 0 is the list, 1, 2 and 5 wait for a server reply, 3 shows a text list and 4 shows a yes/no
    * prompt.
    */
   private int phase;
   private int cursor;
   public static final String[] labels = new String[]{"\u0420\u0435\u0433\u0435\u0441\u0442\u0440\u0430\u0446\u0438\u044F", "\u041E\u043F\u044B\u0442"};
   private String questionText = "\u0412\u044B \u0445\u043E\u0442\u0438\u0442\u0435 \u043F\u043E\u043B\u0443\u0447\u0438\u0442\u044C \u043E\u043F\u044B\u0442?";
   private String askBonusText = "\u041F\u043E\u043B\u0443\u0447\u0438\u0442\u044C \u0434\u043E\u043F\u043E\u043B\u043D\u0438\u0442\u0435\u043B\u044C\u043D\u044B\u0439 \u043E\u043F\u044B\u0442?";

   public ExpMenu(MainMenu2 owner) {
      this.owner = owner;
   }

   public final void reset() {
      this.cursor = 0;
      this.phase = 0;
   }

   /**
    * Only phases 1, 2 and 5 do anything here, and only once the matching ShopData flag has been
    * raised; until then the phase stays put and paint keeps showing the wait screen.
    */
   public final void update() {
      StringBuffer text;
      if (this.phase == 1) {
         if (ShopData.hasResult) {
            text = new StringBuffer();
            // A result code outside 0 to 2 leaves the buffer empty, so an empty text list is still
            // shown and the phase still advances.
            if (ShopData.resultCode == 0) {
               text.append("\u0423\u0441\u043F\u0435\u0445");
               text.append("/m");
               text.append("\u041F\u043E\u0442\u0440\u0435\u0431\u043B\u0435\u043D\u0438\u0435").append(ShopData.consumption).append("\u041F\u043E\u043B\u0443\u0447\u0438\u0442\u044C \u0434\u0435\u043D\u044C\u0433\u0438[Q-days]");
            } else if (ShopData.resultCode == 1) {
               text.append("\u041D\u0435\u0434\u043E\u0441\u0442\u0430\u0442\u043E\u0447\u043D\u043E \u0434\u0435\u043D\u0435\u0433 [Q-days]");
               text.append("/m");
               text.append("\u041D\u0435\u043E\u0431\u0445\u043E\u0434\u0438\u043C\u043E ").append(ShopData.consumption).append("\u041F\u043E\u043B\u0443\u0447\u0438\u0442\u044C \u0434\u0435\u043D\u044C\u0433\u0438[Q-days]");
            } else if (ShopData.resultCode == 2) {
               text.append("\u0418\u0441\u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u044C \u043E\u0441\u0442\u0430\u0442\u043E\u043A");
               text.append(ShopData.remainder).append("\u0414\u0435\u043D\u044C");
            }

            WindowUi.setupTextList(text.toString());
            // Phase 3 stays until WindowUi.handleKey reports the list closed, which returns to
            // phase 0.
            this.phase = 3;
            return;
         }
      } else if (this.phase == 2) {
         if (ShopData.hasGrant) {
            text = new StringBuffer();
            if (ShopData.grantCode == 0) {
               // For example, a base of 100 and a bonus of 50 grant 150, which is added to both
               // the stored stats and the active stats so the two stay in step.
               int amount = ShopData.baseAmount + ShopData.bonusAmount;
               text.append("\u041F\u043E\u043B\u0443\u0447\u0438\u0442\u0435  ").append(amount).append("\u041F\u0440\u043E\u0432\u0435\u0440\u043A\u0430");
               text.append(ShopData.days).append("\u0414\u0435\u043D\u044C");
               PlayerData.getInstance().stats.addMoney(amount);
               PlayerData.getInstance().activeStats.addMoney(amount);
            } else {
               if (ShopData.grantCode == 1) {
                  // Grant code 1 reuses the confirm phase: accepting it sends the same claim
                  // request as the pending-kind 0 question.
                  WindowUi.showYesNo(this.askBonusText, (byte)0);
                  this.phase = 4;
                  return;
               }

               if (ShopData.grantCode == 2) {
                  text.append("\u041D\u0435\u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043D\u043E \u043F\u043E\u043B\u0443\u0447\u0438\u0442\u044C \u043E\u043F\u044B\u0442");
               }
            }

            WindowUi.setupTextList(text.toString());
            this.phase = 3;
            return;
         }
      } else if (this.phase == 5 && ShopData.hasPending) {
         // The flag is cleared as soon as it is seen, so the reply is handled only once even if
         // the phase does not change.
         ShopData.hasPending = false;
         if (ShopData.pendingKind == 0) {
            WindowUi.showYesNo(this.questionText, (byte)0);
            this.phase = 4;
            return;
         }

         if (ShopData.pendingKind == 1) {
            StringBuffer pendingText = new StringBuffer();
            pendingText.append("\u0418\u0441\u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u044C \u043E\u0441\u0442\u0430\u0442\u043E\u043A");
            pendingText.append(ShopData.pendingDays).append("\u0414\u0435\u043D\u044C");
            WindowUi.setupTextList(pendingText.toString());
            this.phase = 3;
         }
      }

   }

   /**
    * Keys 5 and 21 confirm, 22 goes back, 3 moves up and 1 moves down; the cursor stops at both
    * ends of labels instead of wrapping.
    */
   public final void onKey(int key) {
      if (this.phase == 0) {
         if (key != 5 && key != 21) {
            if (key == 22) {
               // The owner's state is assigned directly rather than through setState, so the
               // key-state reset done there is skipped.
               this.owner.state = 0;
               return;
            }

            if (key == 3) {
               if (this.cursor > 0) {
                  --this.cursor;
               }
            } else if (key == 1 && this.cursor < labels.length - 1) {
               ++this.cursor;
            }
         } else if (this.cursor == 0) {
            // Fonts.frameCount is reset before each request, as on every other send path.
            Fonts.frameCount = 0;
            // Each response flag is cleared before its request is sent, so a reply left over from
            // an earlier request cannot end the new wait at once.
            ShopData.hasPending = false;
            NetSender.sendPending(PlayerData.getInstance().playerId);
            this.phase = 5;
         } else if (this.cursor == 1) {
            Fonts.frameCount = 0;
            ShopData.hasGrant = false;
            NetSender.sendGrant(PlayerData.getInstance().playerId);
            this.phase = 2;
         }
      } else if (this.phase == 3) {
         if (WindowUi.handleKey(key)) {
            this.phase = 0;
         }
      } else if (this.phase == 4) {
         // Accepting the prompt sends the claim and waits in phase 1 for ShopData.hasResult; key
         // 22 drops back to the list with nothing sent.
         if (key == 5 || key == 21) {
            Fonts.frameCount = 0;
            ShopData.hasResult = false;
            NetSender.sendClaim(PlayerData.getInstance().playerId);
            this.phase = 1;
         } else if (key == 22) {
            this.phase = 0;
         }
      }

   }

   public final void paint(Graphics g) {
      // The frame and label list are drawn in every phase so the overlays appear on top of the
      // menu.
      WindowUi.drawRightFrame(g);
      WindowUi.drawList(g, labels, this.cursor, 0, WindowUi.rightPanelX);
      if (this.phase == 1 || this.phase == 2 || this.phase == 5) {
         WindowUi.drawWaitScreen(g);
      } else if (this.phase == 3) {
         WindowUi.drawTextList(g);
      } else if (this.phase == 4) {
         WindowUi.drawConfirm(g);
      }

   }
}
