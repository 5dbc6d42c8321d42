/*
 * Builds and drives the action menu for the NPC the host currently names. load reads the NPC's
 * card flags, turns each flag bit into one or more action ids in a fixed order, and loads a label
 * and an icon for each entry. onKey pages through the list with WindowUi, runs the chosen action
 * by opening a host screen, or frees the icons and leaves. paint draws the icon list and, while
 * showingMessage is set, a notice that takes every key until WindowUi.handleKey reports it closed.
 * load must run before onKey or paint, since the action list and icons are built there.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NpcActionMenu {
   private NpcScreenHost canvas;
   private int cursor;
   private int scroll;
   /**
    * Has one slot per name, 30 in all. The flag bits can produce at most 30 entries, action 0 plus
    * 29 from bits, so the array always fits.
    */
   private byte[] actionIds;
   private String[] labels;
   private byte count;
   /**
    * Indexed by action id. Ids 8 and 27 share a label, as do ids 9 and 22.
    */
   private static final String[] actionNames = new String[]{
           "Спрос", "Сделка", "Склад", "Бой", "Сооружать", "Ответ", "Квест", "Клан", "Очищение", "Улучшить", "Поле боя",
           "Род", "Церемония ", "Свадьба", "Развод", "Инфо", "Подать заявление о нападение на город", "Налоги", "Получите дань ", "Войти на поле битвы",
           "Оплата товаров", "Ранг", "Улучшить", "Эволюция", "Вылупление", "Деньги", "Место", "Очищение", "Навык", "Действие"};
   /**
    * Stays -1 until load copies the host's NPC id.
    */
   private short cardId;
   private Image[] icons;
   private boolean showingMessage = false;

   public NpcActionMenu(NpcScreenHost host) {
      this.canvas = host;
      this.actionIds = new byte[actionNames.length];
      this.count = 0;
      this.cursor = 0;
      this.scroll = 0;
      this.cardId = -1;
   }

   public final void load() {
      this.cursor = 0;
      this.scroll = 0;
      // Flags A and B set the marriage and siege switches that runAction checks, with 1 meaning
      // enabled; petsEnabled is not set here.
      byte flagA = CardData.getFlagA(NpcScreenHost.getNpcId());
      byte flagB = CardData.getFlagB(NpcScreenHost.getNpcId());
      NpcScreenHost.setMarriageEnabled(flagA == 1);
      NpcScreenHost.setSiegeEnabled(flagB == 1);
      this.count = 0;
      this.cardId = NpcScreenHost.getNpcId();
      this.cursor = 0;
      short s_flags = CardData.getFlags(this.cardId);
      byte b_category = CardData.getCategory(this.cardId);
      String s_name = CardData.getName(this.cardId);
      NpcScreenHost.setCategory(b_category);
      NpcScreenHost.setName(s_name);
      // Action 0 always comes first, and the others follow in the order of the bit tests, not in
      // numeric order. Example: flags 136 (bits 128 and 8) give [0, 1, 5], labelled "Спрос",
      // "Сделка" and "Ответ".
      this.actionIds[this.count] = 0;
      this.count++;
      if ((s_flags & 128) == 128) {
         this.actionIds[this.count] = 1;
         this.count++;
      }

      if ((s_flags & 64) == 64) {
         this.actionIds[this.count] = 2;
         this.count++;
      }

      if ((s_flags & 32) == 32) {
         this.actionIds[this.count] = 3;
         this.count++;
      }

      // Bit 4 adds five actions, including 27 and 28, so they are listed before action 5.
      if ((s_flags & 4) == 4) {
         this.actionIds[this.count] = 4;
         this.count++;
         this.actionIds[this.count] = 8;
         this.count++;
         this.actionIds[this.count] = 9;
         this.count++;
         this.actionIds[this.count] = 27;
         this.count++;
         this.actionIds[this.count] = 28;
         this.count++;
      }

      if ((s_flags & 8) == 8) {
         this.actionIds[this.count] = 5;
         this.count++;
      }

      if ((s_flags & 16) == 16) {
         this.actionIds[this.count] = 6;
         this.count++;
      }

      if ((s_flags & 2) == 2) {
         this.actionIds[this.count] = 7;
         this.count++;
      }

      if ((s_flags & 1) == 1) {
         this.actionIds[this.count] = 10;
         this.count++;
      }

      if ((s_flags & 2048) == 2048) {
         this.actionIds[this.count] = 11;
         this.count++;
         this.actionIds[this.count] = 12;
         this.count++;
         this.actionIds[this.count] = 13;
         this.count++;
         this.actionIds[this.count] = 14;
         this.count++;
      }

      if ((s_flags & 1024) == 1024) {
         this.actionIds[this.count] = 15;
         this.count++;
         this.actionIds[this.count] = 16;
         this.count++;
         this.actionIds[this.count] = 17;
         this.count++;
         this.actionIds[this.count] = 18;
         this.count++;
         this.actionIds[this.count] = 19;
         this.count++;
         this.actionIds[this.count] = 20;
         this.count++;
         this.actionIds[this.count] = 21;
         this.count++;
      }

      if ((s_flags & 256) == 256) {
         this.actionIds[this.count] = 22;
         this.count++;
      }

      if ((s_flags & 512) == 512) {
         this.actionIds[this.count] = 23;
         this.count++;
         this.actionIds[this.count] = 24;
         this.count++;
         this.actionIds[this.count] = 25;
         this.count++;
         this.actionIds[this.count] = 26;
         this.count++;
      }

      if ((s_flags & 4096) == 4096) {
         this.actionIds[this.count] = 29;
         this.count++;
      }

      this.labels = new String[this.count];

      for (int i = 0; i < this.count; i++) {
         this.labels[i] = actionNames[this.actionIds[i]];
      }

      this.icons = new Image[this.count];

      for (int i = 0; i < this.count; i++) {
         // The icon file number is the action id plus 53, moved up by a further 34 once it passes
         // 75. Action 22 gives 75; action 23 gives 76 and then 110; action 29 gives 116.
         int iconNumber = this.actionIds[i] + 53;
         if (iconNumber > 75) {
            iconNumber += 34;
         }

         this.icons[i] = Fonts.loadImage(new StringBuffer().append("npcmenu/").append(iconNumber).toString());
      }

      this.showingMessage = false;
   }

   /**
    * Hands the icon array to UiImageCache. This runs only when key 22 leaves the menu.
    */
   private void release() {
      UiImageCache.releaseImages(this.icons);
   }

   public final void onKey(int keyCode) {
      if (this.showingMessage) {
         // While the notice is visible, every key goes to it.
         if (WindowUi.handleKey(keyCode)) {
            this.showingMessage = false;
         }

      } else {
         if (keyCode != 5 && keyCode != 21) {
            if (keyCode == 22) {
               this.release();
               // Frees the icons before leaving screen 0 and switching to game state 1.
               this.canvas.leave(0);
               GameState.changeState(1);
            } else if (keyCode == 3) {
               // The paging helpers return their results in WindowUi.pageStart and pageEnd, which
               // become cursor and scroll.
               WindowUi.setPageBounds(this.cursor, this.scroll);
               this.cursor = WindowUi.pageStart;
               this.scroll = WindowUi.pageEnd;
            } else if (keyCode == 1) {
               WindowUi.advancePage(this.cursor, this.scroll, this.count);
               this.cursor = WindowUi.pageStart;
               this.scroll = WindowUi.pageEnd;
            }

         } else {
            // Runs the action id stored at the cursor position, not the cursor index itself.
            this.runAction(this.actionIds[this.cursor]);
         }
      }
   }

   /**
    * Maps action ids to screens. Actions 11 to 14 need NpcScreenHost.marriageEnabled, 15 to 21 need siegeEnabled and
    * 23 to 26 need petsEnabled; without the flag a notice is shown instead. Actions 8 and 27 open the
    * same screen and differ only in the NpcActions flag.
    */
   private void runAction(int action) {
      if (action == 0) {
         this.canvas.open(4);
      } else if (action == 1) {
         this.canvas.open(3);
      } else if (action == 2) {
         // Actions 2, 4 and 5 leave screen 0 before opening their target screen; the other actions
         // open on top of it.
         this.canvas.leave(0);
         this.canvas.open(10);
      } else if (action == 3) {
         this.canvas.open(6);
      } else if (action == 4) {
         this.canvas.leave(0);
         this.canvas.open(11);
      } else if (action == 5) {
         this.canvas.leave(0);
         this.canvas.open(5);
      } else if (action == 6) {
         this.canvas.open(16);
      } else if (action == 7) {
         this.canvas.open(17);
      } else if (action == 8) {
         NpcActions.setFlag(false);
         this.canvas.open(24);
      } else if (action == 27) {
         NpcActions.setFlag(true);
         this.canvas.open(24);
      } else if (action == 9) {
         this.canvas.open(28);
      } else if (action == 28) {
         this.canvas.open(47);
      } else if (action == 10) {
         this.canvas.open(29);
      } else if (action == 11) {
         if (NpcScreenHost.marriageEnabled) {
            this.canvas.open(30);
         } else {
            this.showUnavailable();
         }
      } else if (action == 12) {
         if (NpcScreenHost.marriageEnabled) {
            this.canvas.open(31);
         } else {
            this.showUnavailable();
         }
      } else if (action == 13) {
         if (NpcScreenHost.marriageEnabled) {
            this.canvas.open(32);
         } else {
            this.showUnavailable();
         }
      } else if (action == 14) {
         if (NpcScreenHost.marriageEnabled) {
            this.canvas.open(33);
         } else {
            this.showUnavailable();
         }
      } else if (action == 15) {
         if (NpcScreenHost.siegeEnabled) {
            this.canvas.open(34);
         } else {
            this.showUnavailable();
         }
      } else if (action == 16) {
         if (NpcScreenHost.siegeEnabled) {
            this.canvas.open(35);
         } else {
            this.showUnavailable();
         }
      } else if (action == 17) {
         if (NpcScreenHost.siegeEnabled) {
            this.canvas.open(36);
         } else {
            this.showUnavailable();
         }
      } else if (action == 18) {
         if (NpcScreenHost.siegeEnabled) {
            this.canvas.open(37);
         } else {
            this.showUnavailable();
         }
      } else if (action == 19) {
         if (NpcScreenHost.siegeEnabled) {
            this.canvas.open(38);
         } else {
            this.showUnavailable();
         }
      } else if (action == 20) {
         if (NpcScreenHost.siegeEnabled) {
            this.canvas.open(39);
         } else {
            this.showUnavailable();
         }
      } else if (action == 21) {
         if (NpcScreenHost.siegeEnabled) {
            this.canvas.open(40);
         } else {
            this.showUnavailable();
         }
      } else if (action == 22) {
         this.canvas.open(41);
      } else if (action == 23) {
         if (NpcScreenHost.petsEnabled) {
            this.canvas.open(42);
         } else {
            this.showUnavailable();
         }
      } else if (action == 24) {
         if (NpcScreenHost.petsEnabled) {
            this.canvas.open(43);
         } else {
            this.showUnavailable();
         }
      } else if (action == 25) {
         if (NpcScreenHost.petsEnabled) {
            this.canvas.open(44);
         } else {
            this.showUnavailable();
         }
      } else if (action == 26) {
         if (NpcScreenHost.petsEnabled) {
            this.canvas.open(45);
         } else {
            this.showUnavailable();
         }
      } else if (action == 29) {
         this.canvas.open(48);
      }

   }

   /**
    * The notice is drawn after the list so it covers the list.
    */
   public final void paint(Graphics graphics, boolean toastVisible) {
      WindowUi.drawImageList(graphics, this.scroll, this.cursor, this.icons, toastVisible);
      if (this.showingMessage) {
         WindowUi.drawTextList(graphics);
      }

   }

   private void showUnavailable() {
      // Shows the notice "This function is unavailable" and routes keys to it until it closes.
      WindowUi.setupTextList("Эта функция недоступна");
      this.showingMessage = true;
   }
}
