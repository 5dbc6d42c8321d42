/*
 * Shows a paged list of the players copied from GroupData, with a bar of actions for the selected
 * player, and carries out the chosen action. load takes a snapshot of the group arrays and resets
 * the selection. onKey then routes each key by mode: the list handler moves rows and pages, the
 * action-bar handler runs chat, invites, friend requests or the status screen, and the message
 * handler returns to the list. paint draws the rows, the action bar, the page counter and, in mode
 * 2, the message. pickOptions is called from both key handling and painting, so the highlighted
 * icon and the action it runs come from the same option array.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlayerListScreen {
   private ScreenController parentScreen;
   private int lineHeight;
   private int visibleRows;
   private int topMargin;
   private int footerHeight;
   private int pageStart;
   private int selectedIndex;
   private int actionIndex;
   private int actionScroll;
   /**
    * Width of the action-bar window in icons; actionScroll is the option position shown first and
    * actionIndex the highlighted position.
    */
   private static int visibleActions = 4;
   /**
    * Indexed by the option values held in the three arrays below, which also pick the icons drawn
    * in paintActions.
    */
   public static String[] actionNames = new String[]{"Чат", "Команда", "Сделка", "PvP", "Друг", "Показ инфы", "Поединок", "Пригласить в клан"};
   /**
    * Used for a player of the same race when this player has a positive clan id and rank; only
    * this set offers option 7.
    */
   public static int[] optionsAllied = new int[]{0, 5, 1, 2, 3, 4, 7};
   /**
    * Used whenever the races differ; it offers option 6 but not options 1 or 3.
    */
   public static int[] optionsHostile = new int[]{0, 4, 5, 2, 6};
   public static int[] optionsNeutral = new int[]{0, 5, 1, 2, 3, 4};
   // 0 player list, 1 action bar, 2 message
   private byte mode;
   /**
    * Parallel arrays with one entry per player at the same index; playerClans is filled from
    * GroupData.memberStatus.
    */
   private int[] playerIds;
   private String[] playerNames;
   private byte[] playerRaces;
   private byte[] playerClasses;
   private byte[] playerStatus;
   private short[] playerClans;

   public PlayerListScreen(ScreenController parentScreen) {
      this.parentScreen = parentScreen;
      this.lineHeight = Fonts.getFont().getHeight() + 2;
      this.topMargin = 15;
      this.footerHeight = 20 + this.lineHeight + 15 + 13;
      // E.g. a 12-pixel font gives lineHeight 14, footerHeight 62 and (153 - 15 - 62) / 14 = 5 rows.
      this.visibleRows = (153 - this.topMargin - this.footerHeight) / this.lineHeight;
      // -1 means no player selected; load sets pageStart and selectedIndex to 0 when the list has
      // players.
      this.pageStart = -1;
      this.selectedIndex = -1;
      this.actionIndex = -1;
      this.actionScroll = 0;
      this.mode = 0;
   }

   public final void load() {
      GroupData group = GroupData.getInstance();
      int count = group.memberIds.length;
      this.playerIds = new int[count];
      this.playerNames = new String[count];
      this.playerRaces = new byte[count];
      this.playerClasses = new byte[count];
      this.playerStatus = new byte[count];
      this.playerClans = new short[count];
      // System.arraycopy copies the elements, so the screen keeps this snapshot until the next
      // load.
      System.arraycopy(group.memberIds, 0, this.playerIds, 0, count);
      System.arraycopy(group.memberNames, 0, this.playerNames, 0, count);
      System.arraycopy(group.memberKinds, 0, this.playerRaces, 0, count);
      System.arraycopy(group.memberClasses, 0, this.playerClasses, 0, count);
      System.arraycopy(group.memberStatusFlag, 0, this.playerStatus, 0, count);
      System.arraycopy(group.memberStatus, 0, this.playerClans, 0, count);
      // With no players, both indices stay -1, paintList takes its empty branch, and keys 5 and 21
      // do nothing in handleKeyList.
      if(count == 0) {
         WindowUi.showDialog("", "Локация без игроков!", 132, 153);
      }

      if(this.playerNames.length == 0) {
         this.pageStart = -1;
         this.selectedIndex = -1;
      } else {
         this.selectedIndex = 0;
         this.pageStart = 0;
      }

      this.actionIndex = -1;
      this.actionScroll = 0;
      this.mode = 0;
      UiImageCache.loadPkFlag();
      UiImageCache.loadSmallIconsA();
      UiImageCache.loadSmallIconsB();
   }

   /**
    * Called only when key 22 leaves the list; load must run again before the next paint, because
    * paintList reads playerNames.
    */
   private void unload() {
      this.playerIds = null;
      this.playerNames = null;
      this.playerRaces = null;
      this.playerClasses = null;
      this.playerStatus = null;
      this.playerClans = null;
      UiImageCache.releasePkFlag();
      UiImageCache.releaseSmallIconsA();
      UiImageCache.releaseSmallIconsB();
   }

   public final void onKey(int key) {
      if(this.mode == 0) {
         this.handleKeyList(key);
      } else if(this.mode == 1) {
         this.handleKeyActions(key);
      } else if(this.mode == 2) {
         this.handleKeyMessage(key);
      }

   }

   /**
    * Keys 5, 21 and 22 close the message and reset the action bar; keys 3 and 1 scroll the message
    * text.
    */
   private void handleKeyMessage(int key) {
      if(key != 5 && key != 21 && key != 22) {
         if(key == 3) {
            WindowUi.scrollListUp();
         } else if(key == 1) {
            WindowUi.scrollListDown();
         }
      } else {
         this.actionIndex = -1;
         this.actionScroll = 0;
         this.mode = 0;
      }

   }

   /**
    * Different races give the hostile set. Same race gives the allied set only when both clan id
    * and rank are positive, otherwise the neutral set.
    */
   private static int[] pickOptions(byte ownRace, byte otherRace) {
      return ownRace != otherRace?optionsHostile:(ClanData.getClanId() > 0 && ClanData.getRank() > 0?optionsAllied:optionsNeutral);
   }

   private void handleKeyActions(int key) {
      // This needs a valid selectedIndex; mode 1 is only entered from the list when it has
      // players, so the index is then at least 0.
      int playerId = this.playerIds[this.selectedIndex];
      int race = this.playerRaces[this.selectedIndex];
      byte ownRace = PlayerData.getInstance().activeStats.sideId;
      int[] options;
      int optionCount = (options = pickOptions(ownRace, (byte)race)).length;
      if(key != 5 && key != 21) {
         if(key == 22) {
            this.actionIndex = -1;
            this.actionScroll = 0;
            this.mode = 0;
         } else if(key == 0) {
            if(this.actionIndex > 0) {
               --this.actionIndex;
               if(this.actionIndex < this.actionScroll) {
                  this.actionScroll = this.actionIndex;
               }
            }
         } else if(key == 2 && this.actionIndex < optionCount - 1) {
            ++this.actionIndex;
            // Example: with 4 visible actions and actionScroll 0, moving to index 4 gives 5 > 4,
            // so actionScroll becomes 1 and positions 1 to 4 are shown.
            if(this.actionIndex + 1 > this.actionScroll + visibleActions) {
               this.actionScroll = this.actionIndex + 1 - visibleActions;
            }
         }
      } else {
         int action;
         // The option value at the highlighted position decides the action, not the position
         // itself.
         if((action = options[this.actionIndex]) == 0) {
            // Chat branch: repaint is switched off until enableInput is called, then the compose
            // screen opens addressed to the selected name.
            GameLoop.needsRepaint = false;
            ScreenController.setReturnScreen(5);
            MessageComposeForm.setRecipientName(this.playerNames[this.selectedIndex]);
            MessageComposeForm.setChatType(5);
            this.parentScreen.leave(5);
            this.parentScreen.open(6);
         } else if(action == 1) {
            // Team and trade invites are refused while the game mode is anything other than -1, or
            // while AccessFlags disallows a new invite; the refusal text is shown in mode 2.
            if(GameState2.getGameMode() != -1) {
               WindowUi.setupTextList("Городское состояние войны, не объединиться!");
               this.mode = 2;
               return;
            }

            if(!AccessFlags.canInvite()) {
               WindowUi.setupTextList("Ждите результатов последнего приглошения");
               this.mode = 2;
               return;
            }

            Invitations.setTargetId(this.playerIds[this.selectedIndex]);
            Invitations.setTargetName(this.playerNames[this.selectedIndex]);
            Invitations.inviteToTeam();
            this.mode = 0;
         } else if(action == 2) {
            if(GameState2.getGameMode() != -1) {
               WindowUi.setupTextList("Городское состояние войны, не объединиться!");
               this.mode = 2;
               return;
            }

            if(!AccessFlags.canInvite()) {
               WindowUi.setupTextList("Ждите результатов последнего приглошения");
               this.mode = 2;
               return;
            }

            Invitations.setTargetId(this.playerIds[this.selectedIndex]);
            Invitations.setTargetName(this.playerNames[this.selectedIndex]);
            Invitations.setTradeRequest(true);
            Invitations.sendTradeRequest();
            this.mode = 0;
         } else if(action == 4) {
            // The friend request is sent at once, with no invite-throttle check, and a message is
            // shown.
            NetSender.sendFriendRequest(PlayerData.getInstance().playerId, this.playerNames[this.selectedIndex]);
            WindowUi.setupTextList("Пригласить...");
            this.mode = 2;
         } else if(action == 5) {
            StatusPanel.setTargetId(playerId);
            StatusPanel.setTargetName(this.playerNames[this.selectedIndex]);
            StatusPanel.setReturnScreen(5);
            this.mode = 0;
            this.parentScreen.leave(5);
            this.parentScreen.open(20);
         } else if(action == 3 || action == 6) {
            if(GameState2.getGameMode() != -1) {
               if(ClanData.getClanId() == this.playerClans[this.selectedIndex]) {
                  WindowUi.setupTextList("Нельзя нападать на этот клан");
                  this.mode = 2;
                  return;
               }

               if(GameState2.getGameMode() == 0) {
                  WindowUi.setupTextList("Время еще не началось, нельзя  атаковать ");
                  this.mode = 2;
                  return;
               }
            }

            if(!AccessFlags.canInvite()) {
               WindowUi.setupTextList("Ждите результатов последнего приглошения");
               this.mode = 2;
               return;
            }

            Invitations.setTargetId(this.playerIds[this.selectedIndex]);
            Invitations.setTargetName(this.playerNames[this.selectedIndex]);
            Invitations.sendChallenge();
            this.mode = 0;
         } else if(action == 7) {
            // Clan invite, also gated by the invite throttle; either outcome ends in a message.
            if(AccessFlags.canInvite()) {
               Invitations.setTargetName(this.playerNames[this.selectedIndex]);
               Invitations.inviteToClan();
               WindowUi.setupTextList("Приглашение послано");
               this.mode = 2;
               return;
            }

            WindowUi.setupTextList("Ждите результатов последнего приглошения");
            this.mode = 2;
         }
      }

   }

   private void handleKeyList(int key) {
      if(key != 5 && key != 21) {
         if(key == 22) {
            this.unload();
            this.parentScreen.leave(5);
            this.parentScreen.open(0);
         } else {
            int offset;
            if(key == 3) {
               // Key 3 moves up only within the current page, stopping at the page's first row.
               if((offset = this.selectedIndex - this.pageStart) > 0) {
                  --this.selectedIndex;
                  this.actionIndex = 0;
                  return;
               }
            } else if(key == 1) {
               // Key 1 moves down only while the row stays inside visibleRows and a next player
               // exists.
               if((((offset = this.selectedIndex - this.pageStart) < this.visibleRows - 1?1:0) & (this.selectedIndex + 1 < this.playerNames.length?1:0)) != 0) {
                  ++this.selectedIndex;
                  this.actionIndex = 0;
                  return;
               }
            } else if(key == 0) {
               // Key 0 goes to the previous page. From the first page it wraps to the start of the
               // last page, but only when there is more than one page.
               if(this.pageStart > 0) {
                  this.pageStart -= this.visibleRows;
                  this.selectedIndex = this.pageStart;
                  this.actionIndex = 0;
                  return;
               }

               if(this.visibleRows < this.playerNames.length) {
                  // Last page start, for example with 12 players and 5 rows: (12 + 4) / 5 = 3,
                  // minus 1 gives 2, times 5 gives 10.
                  this.pageStart = (this.playerNames.length + this.visibleRows - 1) / this.visibleRows;
                  --this.pageStart;
                  this.pageStart *= this.visibleRows;
                  this.selectedIndex = this.pageStart;
                  this.actionIndex = 0;
                  return;
               }
            } else if(key == 2) {
               // Key 2 goes to the next page, or wraps to page 0 when already on the last one.
               if(this.pageStart + this.visibleRows < this.playerNames.length) {
                  this.pageStart += this.visibleRows;
                  this.selectedIndex = this.pageStart;
                  this.actionIndex = 0;
                  return;
               }

               if(0 != this.pageStart) {
                  this.pageStart = 0;
                  this.selectedIndex = this.pageStart;
                  this.actionIndex = 0;
                  return;
               }
            }
         }
      } else if(this.playerNames.length > 0) {
         // Opens the action bar with its first option highlighted and scrolled to the start.
         this.actionIndex = 0;
         this.actionScroll = 0;
         this.mode = 1;
      }

   }

   /**
    * Re-enables repainting after the chat branch of handleKeyActions turned it off.
    */
   public static void enableInput() {
      GameLoop.needsRepaint = true;
   }

   /**
    * Order matters: the message overlay is drawn over the list, and the footer buttons are drawn
    * last on top of both.
    */
   public final void paint(Graphics g) {
      WindowUi.drawLeftFrame(g);
      this.parentScreen.mainMenu.paint(g, true);
      this.paintList(g);
      if(this.mode == 2) {
         WindowUi.drawTextList(g);
      }

      WindowUi.drawFooterButtons(g);
   }

   private void paintList(Graphics g) {
      if(this.playerNames.length > 0) {
         // Number of players from the top of this page onward; the loop draws at most visibleRows
         // of them.
         int remaining = this.playerNames.length - this.pageStart;
         int clanId = ClanData.getClanId();

         int row;
         for(row = 0; ((row < this.visibleRows?1:0) & (row < remaining?1:0)) != 0; ++row) {
            int index;
            // The selected row gets its own colour. Outside game mode -1, other rows are coloured
            // by whether their clan id matches this player's; otherwise a single colour is used.
            if((index = row + this.pageStart) == this.selectedIndex) {
               g.setColor(9699257);
               if(this.mode == 0) {
                  ;
               }
            } else if(GameState2.getGameMode() != -1) {
               if(clanId == this.playerClans[index]) {
                  g.setColor(255);
               } else {
                  g.setColor(16711680);
               }
            } else {
               g.setColor(16777215);
            }

            int y = WindowUi.panelTop + this.topMargin + row * this.lineHeight;
            // Anchor 24 (TOP|RIGHT) right-aligns the name to end at x 107; anchor 20 (TOP|LEFT)
            // starts the type text at x 111.
            g.drawString(this.playerNames[index], 107, y, 24);
            g.drawString(WindowUi.getTypeName(this.playerRaces[index], this.playerClasses[index]), 111, y, 20);
            if(this.playerStatus[index] == 1) {
               // The flag's x position is set by the width of a fixed string, not by the width of
               // the type text actually drawn.
               g.drawImage(UiImageCache.getPkFlag(), 114 + Fonts.font.stringWidth("Воины"), y + 2, 20);
            }
         }

         this.paintActions(g);
      } else {
         // An empty list draws only the dialog set up in load, with no action bar or page counter.
         WindowUi.drawDialog(g, false, 33, WindowUi.panelTop - WindowUi.getFontHeight(), 132, 153);
      }

   }

   private void paintActions(Graphics g) {
      byte race = this.playerRaces[this.selectedIndex];
      int[] options = pickOptions(PlayerData.getInstance().activeStats.sideId, race);
      // Icons shown is the smaller of visibleActions and the option count.
      int shown = visibleActions > options.length?options.length:visibleActions;
      // Centres 20-pixel icons in the 132-pixel panel that starts at x 33. Example: 4 icons give
      // 33 + (132 - 80) / 2 = 59.
      int x = 33 + (132 - 20 * shown >> 1);
      // Uses the same footer offsets as footerHeight in the constructor, so the bar sits just
      // below the last list row.
      int y = WindowUi.panelTop + 153 - 20 - this.lineHeight - 15 - 13;
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);

      int position;
      for(position = 0; ((position < visibleActions?1:0) & (position < options.length?1:0)) != 0; ++position) {
         // The enlarged icon and the action name are drawn only in mode 1, at the highlighted
         // position; all other positions use the small icon set.
         if(((position + this.actionScroll == this.actionIndex?1:0) & (this.mode == 1?1:0)) != 0) {
            g.drawImage(UiImageCache.getSmallIconA(options[position + this.actionScroll]), x + 20 * position + 10, y + 10, 3);
            g.setColor(16777215);
            g.drawString(actionNames[options[position + this.actionScroll]], x + 20 * position + 10, y + 20, 17);
         } else {
            g.drawImage(UiImageCache.getSmallIconB(options[position + this.actionScroll]), x + 20 * position + 10, y + 10, 3);
         }
      }

      // The side arrows show that options lie off the left or right of the window.
      if(this.actionScroll > 0) {
         UiImageCache.drawArrowLeft(g, x - 7 - 2, y + 4);
      }

      if(this.actionScroll + visibleActions < options.length) {
         UiImageCache.drawArrowRight(g, x + 20 * shown + 2, y + 4);
      }

      position = WindowUi.panelTop + 153 - 15 - 13;
      UiImageCache.drawArrowLeft(g, 70, position);
      UiImageCache.drawArrowRight(g, 121, position);
      // Example: with pageStart 10, 5 rows and 12 players, this shows page 3 of (12 + 4) / 5 = 3.
      int page = this.pageStart / this.visibleRows + 1;
      int pageCount = (this.playerIds.length + this.visibleRows - 1) / this.visibleRows;
      UiImageCache.drawCompareValues(g, page, pageCount, 99, position);
   }
}
