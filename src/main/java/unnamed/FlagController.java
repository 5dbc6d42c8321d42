/*
 * Runs a short dialog that checks whether the player may place flags, asks how many to use, sends
 * that amount to the server and reports the answer. startOccupation performs the checks and opens
 * either a message (state 0) or a yes/no prompt (state 1). handleKey then walks from the prompt
 * through an info text (state 4) and a number entry (state 3) to a wait (state 2) after
 * NetSender.sendFlagPlace. showFlagResult must be polled while waiting: it consumes the reply flag
 * in GameState2 and turns the result code into a message. paint picks the dialog to draw from the
 * same state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FlagController {
   private NpcScreenHost canvas;
   /**
    * 0 message, 1 yes/no prompt, 4 info text, 3 number entry, 2 waiting for the server reply.
    */
   private byte state;
   private int flagCount;
   /**
    * These two messages are shared by the startup checks and the server result codes 1 and 2.
    */
   private String noClanMessage;
   private String notInSupportMessage;

   public FlagController(NpcScreenHost canvas) {
      this.noClanMessage = "\u041a\u043b\u0430\u043d \u043d\u0435 \u0432 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0438 \u043d\u0435\u0441\u0442\u0438 \u0424\u043b\u0430\u0433";
      this.notInSupportMessage = "\u0412\u044b \u043d\u0435 \u0432 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u043f\u043e\u043c\u043e\u0433\u0430\u0442\u044c \u0445\u043e\u0437\u044f\u0438\u043d\u0443";
      this.canvas = canvas;
   }

   public final void startOccupation() {
      PlayerData playerData = PlayerData.getInstance();
      // flagCount holds how many of item 3295 the player has, and it is the upper bound for the
      // amount entered later.
      this.flagCount = playerData.countItem((short)3295);
      // The checks run in a fixed order (item count, then clan membership, then own clan rank 2), and
      // the first failure shows its message and ends in state 0.
      if (this.flagCount == 0) {
         WindowUi.setupTextList("\u0412\u044b \u043d\u0435\u043c\u043e\u0436\u0435\u0442\u0435 \u043d\u0430\u043f\u0430\u0441\u0442\u044c, \u0443 \u0412\u0430\u0441 \u043d\u0435\u0442 \u0424\u043b\u0430\u0433\u0430");
         this.state = 0;
      } else if (ClanData.getClanId() == 0) {
         WindowUi.setupTextList(this.noClanMessage);
         this.state = 0;
      } else if (ClanData.getRank() != 2) {
         WindowUi.setupTextList(this.notInSupportMessage);
         this.state = 0;
      } else {
         StringBuffer message;
         (message = new StringBuffer()).append("\u041f\u043e\u043b\u0443\u0447\u0438\u0442\u0435 \u043d\u0443\u0436\u043d\u044b\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c \u0438 \u0432\u044b \u0441\u043c\u043e\u0436\u0435\u0442\u0435 \u043e\u043a\u0443\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0424\u0435\u043d\u0438\u043a\u0441");
         // Every check passed, so a yes/no dialog is shown and state 1 waits for the answer.
         WindowUi.showYesNo(message.toString(), (byte)1);
         this.state = 1;
      }

   }

   public final void showFlagResult() {
      // Does nothing unless a request is outstanding (state 2) and GameState2 reports a reply; the
      // flag is cleared so each reply produces one message.
      if (this.state == 2 && GameState2.getFlagPlaceReplied()) {
         GameState2.setFlagPlaceReplied(false);
         byte result = GameState2.getFlagPlaceResult();
         StringBuffer message = new StringBuffer();
         // Result codes 0 through 7 each have their own text, with 1 and 2 reusing the startup
         // messages; any other code gets the final generic text.
         if (result == 0) {
            message.append("\u0423\u0441\u043f\u0435\u0448\u043d\u043e \u0437\u0434\u0430\u043d \u0424\u043b\u0430\u0433");
         } else if (result == 1) {
            message.append(this.noClanMessage);
         } else if (result == 2) {
            message.append(this.notInSupportMessage);
         } else if (result == 3) {
            message.append("\u0412\u044b \u0443\u0436\u0435 \u043d\u0435\u0441\u0451\u0442\u0435 \u0424\u043b\u0430\u0433");
         } else if (result == 4) {
            message.append("\u041e\u0448\u0438\u0431\u043a\u0430, \u0412\u044b \u043d\u0435 \u043c\u043e\u0436\u0435\u0442\u0438 \u043d\u0435\u0441\u0442\u0438 \u0437\u043d\u0430\u043c\u044f");
         } else if (result == 5) {
            message.append("\u041f\u043e\u0434\u0430\u0439\u0442\u0435 \u0437\u0430\u044f\u0432\u043a\u0443 \u043d\u0430 \u0430\u0442\u0430\u043a\u0443 \u0433\u043e\u0440\u043e\u0434\u0430");
         } else if (result == 6) {
            message.append("\u041e\u0448\u0438\u0431\u043a\u0430, \u0432\u044b \u043d\u0435\u043c \u043c\u043e\u0436\u0435\u0442\u0435 \u0432\u043d\u043e\u0441\u0438\u0442\u044c \u043f\u0440\u0438\u043a\u0430\u0437\u044b");
         } else if (result == 7) {
            message.append("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e...");
         } else {
            message.append("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u044f \u043e\u0448\u0438\u0431\u043a\u0430");
         }

         WindowUi.setupTextList(message.toString());
         this.state = 0;
      }

   }

   public final void handleKey(int key) {
      if (this.state == 0) {
         // In state 0, key 21, 5 or 22 closes the dialog by leaving screen 39 and going back to
         // screen 0.
         if (key == 21 || key == 5 || key == 22) {
            this.canvas.leave(39);
            this.canvas.back(0);
         }
      } else if (this.state == 1) {
         if (key == 21 || key == 5) {
            StringBuffer message;
            (message = new StringBuffer()).append("\u0412\u044b \u0438\u043c\u0435\u0435\u0442\u0435 \u0432 \u043d\u0430\u043b\u0438\u0447\u0438\u0438...");
            message.append(this.flagCount);
            message.append("\u0410\u0442\u0430\u043a\u0443\u0439\u0442\u0435 \u0433\u043e\u0440\u043e\u0434 \u0441 \u0424\u043b\u0430\u0433\u043e\u043c \u043d\u0435 \u0431\u043e\u043b\u0435\u0435 99 \u0440\u0430\u0437");
            WindowUi.setupTextList(message.toString());
            this.state = 4;
            return;
         }

         if (key == 22) {
            this.canvas.leave(39);
            this.canvas.back(0);
         }
      } else if (this.state == 4) {
         // WindowUi.handleKey decides when the info text is dismissed, and the number input then
         // starts at 1.
         if (WindowUi.handleKey(key)) {
            this.state = 3;
            WindowUi.setInputValue(1);
         }
      } else if (this.state == 3) {
         if (key == 21 || key == 5) {
            byte amount;
            // Asking for more than flagCount sends nothing and ends in state 0.
            if ((amount = (byte)WindowUi.getInputValue()) > this.flagCount) {
               WindowUi.setupTextList("\u0412 \u043d\u0430\u043b\u0438\u0447\u0435\u0435, \u0431\u043e\u043b\u0435\u0435 \u0447\u0435\u043c \u043d\u0443\u0436\u043d\u043e");
               this.state = 0;
               return;
            }

            // Resets Fonts.frameCount and waits in state 2, where showFlagResult turns the reply
            // into a message.
            Fonts.frameCount = 0;
            NetSender.sendFlagPlace(PlayerData.getInstance().playerId, amount);
            this.state = 2;
            return;
         }

         if (key == 22) {
            // the cancel key first erases typed digits, then leaves the dialog
            if (!WindowUi.deleteDigit()) {
               this.canvas.leave(39);
               this.canvas.back(0);
            }
         } else {
            int pressed;
            // Only keys whose GameCanvas.pressedKey is an ASCII digit '0' to '9' (48 to 57) add a
            // digit, converted to 0 to 9.
            if (key != -1 && (pressed = GameCanvas.pressedKey) >= 48 & pressed <= 57) {
               WindowUi.appendDigit(pressed - 48);
            }
         }
      }

   }

   public final void paint(Graphics graphics) {
      this.canvas.npcMenu.paint(graphics, true);
      // States 0 and 4 both show the text list, 3 the number entry, 2 the wait screen and 1 the
      // yes/no dialog, each drawn over the NPC menu.
      if (this.state != 0 && this.state != 4) {
         if (this.state == 3) {
            WindowUi.drawNumberInputDialog(graphics, 33);
            return;
         }

         if (this.state == 2) {
            WindowUi.drawWaitScreen(graphics);
            return;
         }

         if (this.state == 1) {
            WindowUi.drawConfirm(graphics);
         }
      } else {
         WindowUi.drawTextList(graphics);
      }

   }
}
