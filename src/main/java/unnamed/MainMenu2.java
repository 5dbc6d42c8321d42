/*
 * Drives the main in-game menu and every sub-screen opened from it, choosing among them with the
 * public integer state. update, onKey and paint each dispatch on state to the active screen, and
 * setState is the entry point that clears pending key input and initialises the screen being
 * entered. Four screens are built in the constructor and four more are created on first use. While
 * state is 0, handleMenuKey moves a scrolling cursor over icon rows and maps each cursor position
 * to a screen, a dialog, a confirmation or a change of game state.
 */
package unnamed;

import com.morefuntek.tumo2.Tumo2MIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu2 {
   /**
    * Index of the highlighted entry, from 0 to menuLabels.length - 1; it also indexes icons.
    */
   private int cursor;
   /**
    * First visible icon row; kept so the cursor always lies within imageRowsVisible rows starting
    * here.
    */
   private int scrollOffset;
   private static final String[] menuLabels = new String[]{"\u0422\u043E\u043F", "\u0422\u043E\u0440\u0433", "\u041E\u043F\u043B\u0430\u0442\u0430", "\u041C\u0430\u0433\u0430\u0437\u0438\u043D ", "\u0420\u0430\u043D\u0433", "\u041A\u0430\u0440\u0442\u0430", "\u041F\u043E\u043C\u043E\u0449\u044C", "\u0424\u0443\u043D\u043A\u0446\u0438\u044F \u041F\u043E\u043C\u043E\u0449\u044C", "\u041E\u0441\u043D\u043E\u0432\u0430\u0442\u044C", "\u041E\u0444\u0438\u0446\u0438\u0430\u043B\u044C\u043D\u044B\u0439 \u0432\u0435\u0431\u0441\u0430\u0439\u0442 ", "\u0412\u044B\u0445\u043E\u0434 ", "\u0420\u0435\u0433\u0435\u0441\u0442\u0440\u0430\u0446\u0438\u044F"};
   private boolean pendingExit;
   private boolean errorShown;
   /**
    * 0 is the menu, 4 the help dialog, 10 the site confirmation and 7 the settings form; the other
    * values select the sub-screens set up in setState.
    */
   public int state;
   private String helpText;
   private TradeScreen tradeScreen;
   private ShopScreen2 shopScreen;
   public CategoryMenu dataMenu;
   private TopPlayersScreen rankScreen;
   private SettingsForm settingsForm;
   private CharacterMenu characterMenu;
   private TournamentScreen tournamentScreen;
   private ExpMenu expScreen;
   private Image[] icons;
   /**
    * Set by the constructor, so getInstance returns null until a menu is built and the last one
    * built after that.
    */
   private static MainMenu2 instance;

   /**
    * The trade, shop, data and rank screens exist from the start; the settings, character,
    * tournament and exp screens are built lazily in setState.
    */
   public MainMenu2() {
      instance = this;
      this.tradeScreen = new TradeScreen(this);
      this.shopScreen = new ShopScreen2(this);
      this.dataMenu = new CategoryMenu(this);
      this.rankScreen = new TopPlayersScreen(this);
      this.scrollOffset = 0;
      this.cursor = 0;
      this.state = 0;
   }

   public static MainMenu2 getInstance() {
      return instance;
   }

   /**
    * Called when the menu is entered: held key input is discarded, any pending exit or error
    * overlay is dropped and the menu itself is shown.
    */
   public final void load() {
      GameCanvas.pressedAction = -1;
      GameCanvas.pressedKey = -1;
      GameCanvas.keyHeld = false;
      this.pendingExit = false;
      this.errorShown = false;
      this.state = 0;
      // The array is allocated once, but all twelve images are loaded again on every call.
      if (this.icons == null) {
         this.icons = new Image[menuLabels.length];
      }

      this.icons[0] = Fonts.loadImage("sysmenu/95");
      this.icons[1] = Fonts.loadImage("sysmenu/91");
      this.icons[2] = Fonts.loadImage("sysmenu/9");
      this.icons[3] = Fonts.loadImage("usermenu/42");
      this.icons[4] = Fonts.loadImage("sysmenu/96");

      
      this.icons[5] = Fonts.loadImage("usermenu/90");
      this.icons[6] = Fonts.loadImage("sysmenu/7");
      this.icons[7] = Fonts.loadImage("usermenu/51");
      this.icons[8] = Fonts.loadImage("sysmenu/8");
      this.icons[9] = Fonts.loadImage("sysmenu/30");
      this.icons[10] = Fonts.loadImage("sysmenu/19");
      this.icons[11] = Fonts.loadImage("usermenu/52");
   }

   /**
    * Only some states need per-tick work; state 7 does nothing because the settings form is on the
    * display, and states without a handler just request a repaint.
    */
   public final void update() {
      if (this.state == 1) {
         this.tradeScreen.update();
      } else if (this.state == 3) {
         this.shopScreen.update();
      } else if (this.state == 6) {
         this.rankScreen.activate();
      } else if (this.state == 2) {
         PaymentForm.getInstance().showResult();
      } else if (this.state != 7) {
         if (this.state == 11) {
            this.characterMenu.poll();
         } else if (this.state == 12) {
            this.tournamentScreen.update();
         } else if (this.state == 13) {
            this.expScreen.update();
         } else {
            GameLoop.needsRepaint = true;
         }
      }
   }

   public final void onKey(int key) {
      if (this.state == 1) {
         this.tradeScreen.handleKey(key);
      } else if (this.state == 0) {
         this.handleMenuKey(key);
      } else if (this.state == 2) {
         // Keys are ignored while the payment form is active.
         ;
      } else if (this.state == 6) {
         this.rankScreen.handleKey(key);
      } else if (this.state == 3) {
         this.shopScreen.handleKey(key);
      } else if (this.state == 4) {
         // In the help dialog, confirm or back closes it and up or down scroll it.
         if (key == 5 || key == 21 || key == 22) {
            this.state = 0;
         } else if (key == 3) {
            WindowUi.scrollDialogUp();
         } else if (key == 1) {
            WindowUi.scrollDialogDown();
         }
      } else if (this.state == 5) {
         this.dataMenu.handleKey(key);
      } else if (this.state != 7) {
         if (this.state == 10) {
            // Confirming returns to the menu first and then asks the platform to open the site;
            // back simply cancels.
            if (key == 5 || key == 21) {
               this.state = 0;

               try {
                  // The game loop is stopped when platformRequest returns true: the MIDlet must exit
                  // before the platform serves the request.
                  if (GameLoop.midlet.platformRequest("http://wap.game.example")) {
                     GameLoop.running = false;
                  }
               } catch (ConnectionNotFoundException e) {
                  e.printStackTrace();
               }
            } else if (key == 22) {
               this.state = 0;
            }
         } else if (this.state == 11) {
            this.characterMenu.onKey(key);
         } else if (this.state == 12) {
            this.tournamentScreen.onKey(key);
         } else if (this.state == 13) {
            this.expScreen.onKey(key);
         }
      }
   }

   /**
    * An exit confirmation takes priority over an error message, and either one consumes all keys
    * until it is answered or closed.
    */
   private void handleMenuKey(int key) {
      if (this.pendingExit) {
         if (key == 5 || key == 21) {
            // Tasks are cleared and the leave message is sent before the network is disabled, then
            // the game moves to state 12.
            GameLoop.clearTasks();
            NetSender.sendLeave(PlayerData.getInstance().playerId);
            NetSender.setEnabled(false, PlayerData.getInstance().playerId);
            this.pendingExit = false;
            GameState.changeState(12);
         } else if (key == 22) {
            this.pendingExit = false;
         }
      } else if (this.errorShown) {
         if (WindowUi.handleKey(key)) {
            this.errorShown = false;
         }
      } else if (key == 5 || key == 21) {
         // The cursor position, not the label text, chooses the action: for example cursor 0 opens
         // state 12 and cursor 4 opens state 13.
         if (this.cursor == 0) {
            this.setState(12);
         } else if (this.cursor == 1) {
            // If AccessFlags.isAllowed() returns false the key does nothing and the menu stays
            // open.
            if (AccessFlags.isAllowed()) {
               this.setState(1);
            }
         } else if (this.cursor == 2) {
            // While RegistrationForm.loginPhase is 1 payment is refused and an error text list is
            // shown instead.
            if (RegistrationForm.loginPhase == 1) {
               WindowUi.setupTextList("\u041D\u0435\u0432\u043E\u0437\u043C\u043E\u0436\u043D\u043E!");
               this.errorShown = true;
            } else {
               this.connect();
            }
         } else if (this.cursor == 3) {
            if (AccessFlags.isAllowed()) {
               this.setState(5);
            }
         } else if (this.cursor == 4) {
            this.setState(13);
         } else if (this.cursor == 5) {
            this.setState(6);
         } else if (this.cursor == 6) {
            GameState.changeState(8);
         } else if (this.cursor == 7) {
            this.state = 4;
            // The help text is read from the data files on first use and kept for later openings.
            if (this.helpText == null) {
               this.helpText = DataFiles.getInstance().readText("txt/help.txt");
            }

            WindowUi.showDialog("", this.helpText);
         } else if (this.cursor == 8) {
            this.setState(11);
         } else if (this.cursor == 9) {
            this.setState(7);
         } else if (this.cursor == 10) {
            StringBuffer siteText = new StringBuffer();
            siteText.append("\u0412\u044B \u0440\u0430\u0437\u043E\u0439\u0434\u0435\u043D\u0438\u0442\u0435\u0441\u044C \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043E\u043C \u0438 \u043F\u0435\u0440\u0435\u0439\u0434\u0451\u0442\u0435 \u043D\u0430 \u0441\u0430\u0439\u0442! ");
            // The yes/no prompt stays on screen in state 10, where onKey handles the answer.
            WindowUi.showYesNo(siteText.toString(), (byte)0);
            this.state = 10;
         } else if (this.cursor == 11) {
            StringBuffer exitText = new StringBuffer();
            exitText.append("\u0412\u044B \u0445\u043E\u0442\u0438\u0442\u0435 \u0432\u044B\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044B?");
            exitText.append("/m");
            exitText.append(" Q- Open Day by Nemo ").append("\u041E\u0444\u0438\u0446\u0438\u0430\u043B\u044C\u043D\u044B\u0439 \u0432\u0435\u0431\u0441\u0430\u0439\u0442 ");
            exitText.append("/m");
            exitText.append("wap.game.example");
            WindowUi.showYesNo(exitText.toString(), (byte)0);
            // The menu stays in state 0; paintMenu draws the confirm box while this flag is set.
            this.pendingExit = true;
         }
      } else if (key == 22) {
         // Back leaves the menu for whatever game state was active before it.
         GameState.changeState(GameState.previousState);
      } else if (key == 3) {
         if (this.cursor > 0) {
            --this.cursor;
         }

         // Moving up past the top visible row scrolls one row: with scrollOffset 3 and the cursor
         // moving from 3 to 2, the offset becomes 2.
         if (this.scrollOffset > this.cursor) {
            --this.scrollOffset;
         }
      } else if (key == 1) {
         if (this.cursor + 1 < menuLabels.length) {
            ++this.cursor;
         }

         // Moving down past the bottom row scrolls one row: with 5 visible rows and scrollOffset
         // 0, moving the cursor to 5 gives 0 + 5 <= 5, so the offset becomes 1.
         if (this.scrollOffset + WindowUi.imageRowsVisible <= this.cursor) {
            ++this.scrollOffset;
         }
      }

   }

   /**
    * Dialogs and the state 11 to 13 sub-screens draw the menu underneath first; the other screens
    * draw alone.
    */
   public final void paint(Graphics g) {
      if (this.state == 1) {
         this.tradeScreen.paint(g);
      } else if (this.state == 0) {
         this.paintMenu(g, false);
      } else if (this.state == 2) {
         ;
      } else if (this.state == 6) {
         this.rankScreen.paint(g);
      } else if (this.state == 3) {
         this.shopScreen.paint(g);
      } else if (this.state == 4) {
         this.paintMenu(g, false);
         // Covers the whole menu with a fill before the help dialog is drawn on top.
         Fonts.fillRect(g, 0, 0, ScreenSize.width, ScreenSize.height, 0, 150);
         WindowUi.drawDialog(g, false);
      } else if (this.state == 5) {
         this.dataMenu.paint(g, false);
      } else if (this.state == 10) {
         this.paintMenu(g, false);
         WindowUi.drawConfirm(g);
      } else if (this.state == 11) {
         // Passing true tells the icon list that a sub-screen is open over it.
         this.paintMenu(g, true);
         this.characterMenu.paint(g);
      } else if (this.state == 12) {
         this.paintMenu(g, true);
         this.tournamentScreen.paint(g);
      } else if (this.state == 13) {
         this.paintMenu(g, true);
         this.expScreen.paint(g);
      }

   }

   /**
    * The exit confirmation and error text are drawn as overlays above the icon list.
    */
   private void paintMenu(Graphics g, boolean submenuOpen) {
      WindowUi.drawImageList2(g, this.scrollOffset, this.cursor, this.icons, submenuOpen);
      if (this.pendingExit) {
         WindowUi.drawConfirm(g);
      }

      if (this.errorShown) {
         WindowUi.drawTextList(g);
      }

   }

   /**
    * Clears the pressed action, key and held flag so a key that opened a screen is not also
    * handled by that screen.
    */
   public final void setState(int newState) {
      GameCanvas.pressedAction = -1;
      GameCanvas.pressedKey = -1;
      GameCanvas.keyHeld = false;
      this.state = newState;
      if (this.state == 1) {
         this.tradeScreen.open();
      } else if (this.state == 3) {
         this.shopScreen.reset();
      } else if (this.state == 5) {
         this.dataMenu.loadImages();
      } else if (this.state == 6) {
         this.rankScreen.initLayout();
      } else if (this.state == 7) {
         // The settings form is built once and rebuilt with buildForm on every entry.
         if (this.settingsForm == null) {
            this.settingsForm = new SettingsForm(this);
         }

         this.settingsForm.buildForm();
         GameCanvas.pressedAction = -1;
         // The form replaces the canvas on the display, which is why update and onKey ignore state
         // 7.
         Tumo2MIDlet.display.setCurrent(this.settingsForm);
      } else if (this.state == 11) {
         if (this.characterMenu == null) {
            this.characterMenu = new CharacterMenu(this);
         }

         this.characterMenu.reset();
      } else if (this.state == 12) {
         if (this.tournamentScreen == null) {
            this.tournamentScreen = new TournamentScreen(this);
         }

         this.tournamentScreen.reset();
      } else if (this.state == 13) {
         if (this.expScreen == null) {
            this.expScreen = new ExpMenu(this);
         }

         this.expScreen.reset();
      }

   }

   /**
    * The payment form is reset before the state changes to 2, and its mode is set afterwards.
    */
   private void connect() {
      PaymentForm.getInstance().reset();
      this.setState(2);
      PaymentForm.setMode((byte)1);
   }
}
