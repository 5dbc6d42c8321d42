/*
 * Shows the player's clan members as a paged list and lets the player pick an action for the
 * selected member. Opening sets state 4. The next update then loads icons, asks NetSender for the
 * member list and waits in state 3 until ClanData reports it ready, after which the list is shown
 * in state 0. handleKey moves the selection and pages in state 0, walks the action bar in state 1
 * and scrolls a message in state 2, and paint draws the wait screen or the list to match. Names,
 * statuses, ranks and ids all come from ClanData arrays indexed by the same member position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClanMembersScreen {
   /**
    * Used to switch screens through leave and open, and to paint the clan sub-menu behind the
    * list.
    */
   private ScreenController canvas;
   private int rowHeight;
   private int rowsPerPage;
   private int listTop;
   private int footerHeight;
   /**
    * Index of the first member shown on the current page, always a multiple of rowsPerPage once
    * the list is loaded.
    */
   private int scrollIndex;
   private int selectedIndex;
   /**
    * Position within actions of the highlighted action slot while in state 1.
    */
   private int actionIndex;
   private int[] actions;
   /**
    * Labels indexed by action code 0, 1 or 2; only the highlighted slot shows its label.
    */
   private static String[] actionLabels = {"\u0427\u0430\u0442 ", "\u0414\u0440\u0443\u0433",
         "\u041a\u043e\u043c\u0430\u043d\u0434\u0430"};
   private static int[] noActions = new int[0];
   private static int[] allActions;
   private static int[] offlineActions;
   /**
    * Screen state: 4 load requested, 3 waiting for the member list, 0 browsing the list, 1
    * choosing an action, 2 showing a message.
    */
   private byte state;
   private static final String[] statusLabels;

   static {
      // all becomes {0, 1, 2}, since element 0 keeps its default 0; offline members get only code
      // 1.
      int[] all = new int[3];
      all[1] = 1;
      all[2] = 2;
      allActions = all;
      offlineActions = new int[]{1};
      statusLabels = new String[]{"\u041e\u0444\u0444\u043b\u0430\u0439\u043d", "\u041e\u043d\u043b\u0430\u0439\u043d"};
   }

   public ClanMembersScreen(ScreenController canvas) {
      this.canvas = canvas;
      // Each row is the font height plus 2 pixels, and the layout values below all derive from it.
      rowHeight = Fonts.getFont().getHeight() + 2;
      listTop = 15;
      // Space below the list for the action bar (20), one text row for the action label, and the
      // page footer (15 + 13); with a 14-pixel font rowHeight is 16 and this is 64.
      footerHeight = 20 + rowHeight + 15 + 13;
      // Rows that fit in the 153-pixel panel after the top offset and footer; with rowHeight 16
      // that is (153 - 15 - 64) / 16 = 4.
      rowsPerPage = (153 - listTop - footerHeight) / rowHeight;
      // -1 in scrollIndex and selectedIndex means nothing is shown or selected until
      // resetSelection runs.
      scrollIndex = -1;
      selectedIndex = -1;
      actionIndex = -1;
   }

   public final void open() {
      // Clears any pending clan alert so update does not pop it up as soon as the screen opens;
      // state 4 makes the next update start loading.
      ClanData.setAlertPending(false);
      state = 4;
      Fonts.frameCount = 0;
   }

   private static void releaseImages() {
      // Also discards the member list held by ClanData, so each new opening fetches it again
      // through state 4.
      ClanData.clearMembers();
      UiImageCache.releaseSmallIcon22();
      UiImageCache.releaseSmallIcon20();
      UiImageCache.releaseSmallIcon32();
      UiImageCache.releaseSmallIcon23();
      UiImageCache.releaseSmallIcon21();
      UiImageCache.releaseSmallIcon33();
      UiImageCache.releaseFactionAssistant();
      UiImageCache.releaseFactionManager();
   }

   public final void handleKey(int key) {
      if (state == 0) {
         if (key != 5 && key != 21) {
            if (key == 22) {
               // Leaving frees the icons and member data first, then swaps screen 21 for screen
               // 22.
               releaseImages();
               canvas.leave(21);
               canvas.open(22);
               return;
            }
            if (key == 3) {
               // Moves up only inside the current page; at the first visible row the key does
               // nothing.
               if (selectedIndex - scrollIndex > 0) {
                  selectedIndex--;
                  updateActions();
                  return;
               }
            } else if (key == 1) {
               // Moves down only while the next row is on the same page and also exists in the
               // list.
               if (selectedIndex - scrollIndex < rowsPerPage - 1 & selectedIndex + 1 < ClanData.getMemberCount()) {
                  selectedIndex++;
                  updateActions();
                  return;
               }
            } else if (key == 0) {
               if (scrollIndex > 0) {
                  // Pages back one page and selects that page's first row.
                  scrollIndex -= rowsPerPage;
                  selectedIndex = scrollIndex;
                  updateActions();
                  return;
               }
               // wrap around to the last page
               if (rowsPerPage < ClanData.getMemberCount()) {
                  // Ceiling division gives the page count, so the last page starts at (pages - 1)
                  // * rowsPerPage; with 10 members and 4 rows, (10 + 3) / 4 = 3 pages and the
                  // start is 8.
                  scrollIndex = (ClanData.getMemberCount() + rowsPerPage - 1) / rowsPerPage;
                  scrollIndex--;
                  scrollIndex *= rowsPerPage;
                  selectedIndex = scrollIndex;
                  updateActions();
                  return;
               }
            } else if (key == 2) {
               // Pages forward while a later page exists; from the last page it jumps back to the
               // first, and with a single page nothing changes.
               if (scrollIndex + rowsPerPage < ClanData.getMemberCount()) {
                  scrollIndex += rowsPerPage;
                  selectedIndex = scrollIndex;
                  updateActions();
                  return;
               }
               if (scrollIndex > 0) {
                  scrollIndex = 0;
                  selectedIndex = scrollIndex;
                  updateActions();
                  return;
               }
            }
         } else if (selectedIndex != -1) {
            // Actions are recomputed before entering state 1 so the bar matches the current
            // member; a member with no actions keeps the screen in state 0.
            updateActions();
            if (this.actions.length > 0) {
               state = 1;
               return;
            }
         }
      } else if (state == 1) {
         if (key != 5 && key != 21) {
            if (key == 22) {
               state = 0;
               return;
            }
            if (key == 0) {
               // Keys 0 and 2 move the highlight left and right through the bar, stopping at both
               // ends.
               if (this.actions.length > 0 && actionIndex > 0) {
                  actionIndex--;
                  return;
               }
            } else if (key == 2 && this.actions.length > 0 && actionIndex < this.actions.length - 1) {
               actionIndex++;
               return;
            }
         } else {
            if (this.actions.length == 0) {
               return;
            }
            // updateActions set actionIndex to 0, so the first action is taken unless the player
            // moved the highlight.
            int memberId = ClanData.getMemberIds()[selectedIndex];
            String memberName = ClanData.getMemberNames()[selectedIndex];
            int action;
            if ((action = this.actions[actionIndex]) == 0) {
               // Action 0 opens screen 6 with this member as recipient and chat type 4; return
               // screen 21 brings the player back here afterwards.
               GameLoop.needsRepaint = false;
               ScreenController.setReturnScreen(21);
               MessageComposeForm.setRecipientName(memberName);
               MessageComposeForm.setChatType(4);
               canvas.open(6);
               return;
            }
            if (action == 1) {
               int playerId = PlayerData.getInstance().playerId;
               // If the selected member id equals the player's own id, only a message is shown and
               // nothing is sent.
               if (playerId == ClanData.getMemberIds()[selectedIndex]) {
                  WindowUi.setupTextList("\u0418\u0433\u0440\u043e\u043a \u0443\u0436\u0435 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d");
                  state = 2;
                  return;
               }
               NetSender.sendFriendRequest(playerId, ClanData.getMemberNames()[selectedIndex]);
               WindowUi.setupTextList("\u0414\u0440\u0443\u0433 \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d.");
               state = 2;
               return;
            }
            if (action == 2) {
               // A new invite is sent only when AccessFlags reports it is ready. Otherwise a
               // message is shown.
               if (AccessFlags.canInvite()) {
                  Invitations.setTargetId(memberId);
                  Invitations.setTargetName(memberName);
                  Invitations.inviteToTeam();
                  // A successful invite returns straight to browsing without a message.
                  state = 0;
                  return;
               }
               WindowUi.setupTextList("\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435 \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u043e\u0432 \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0435\u0433\u043e \u043f\u0440\u0438\u0433\u043b\u043e\u0448\u0435\u043d\u0438\u044f");
               state = 2;
               return;
            }
         }
      } else if (state == 2) {
         // State 2 closes the message on key 5, 21 or 22 and passes keys 3 and 1 to the text list
         // scrolling.
         if (key == 5 || key == 21 || key == 22) {
            state = 0;
            return;
         }
         if (key == 3) {
            WindowUi.scrollListUp();
            return;
         }
         if (key == 1) {
            WindowUi.scrollListDown();
         }
      }
   }

   private static void loadImages() {
      UiImageCache.loadSmallIcon22();
      UiImageCache.loadSmallIcon20();
      UiImageCache.loadSmallIcon32();
      UiImageCache.loadSmallIcon23();
      UiImageCache.loadSmallIcon21();
      UiImageCache.loadSmallIcon33();
      UiImageCache.loadFactionAssistant();
      UiImageCache.loadFactionManager();
   }

   public final void update() {
      // Requests a repaint on every update call.
      GameLoop.needsRepaint = true;
      // A pending clan alert is consumed once and shown as a popup with a prefix, whatever the
      // screen state.
      if (ClanData.isAlertPending()) {
         ClanData.setAlertPending(false);
         String alert;
         alert = new StringBuffer("\u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435 \u043a\u043b\u0430\u043d: ")
               .append(ClanData.getAlertText()).toString();
         GameScene.showPopup(alert);
      }
      if (state == 4) {
         // Runs once per opening; the ready flag is cleared before the request is sent, so a flag
         // left set from before cannot end the wait in state 3 early.
         loadImages();
         ClanData.setMemberListReady(false);
         NetSender.requestClanMembers(PlayerData.getInstance().playerId);
         state = 3;
         Fonts.frameCount = 0;
      }
      if (state == 3 && ClanData.isMemberListReady()) {
         // Once ClanData marks the list ready, the selection goes to the first member, or to none
         // when the list is empty, then actions are computed and confirmMemberList is sent.
         resetSelection();
         state = 0;
         updateActions();
         NetSender.confirmMemberList(PlayerData.getInstance().playerId);
      }
   }

   // no actions on oneself, only "friend" for offline members
   private void updateActions() {
      // Every change of selection resets the highlight to the first action slot.
      actionIndex = 0;
      if (selectedIndex == -1 || ClanData.getMemberIds()[selectedIndex] == PlayerData.getInstance().playerId) {
         this.actions = noActions;
         return;
      }
      // Status 0 counts as offline; statusLabels is indexed by the same 0 or 1 value.
      if (ClanData.getMemberStatuses()[selectedIndex] == 0) {
         this.actions = offlineActions;
         return;
      }
      this.actions = allActions;
   }

   private void resetSelection() {
      // An empty list sets both indexes to -1, which drawList treats as zero rows and handleKey as
      // no selection.
      if (ClanData.getMemberCount() == 0) {
         scrollIndex = -1;
         selectedIndex = -1;
         return;
      }
      selectedIndex = 0;
      scrollIndex = 0;
   }

   public final void paint(Graphics graphics) {
      // States 4 and 3 show only the wait screen; otherwise the list is drawn, the message goes
      // over it in state 2, and the footer buttons go last.
      if (state != 4 && state != 3) {
         drawList(graphics);
         if (state == 2) {
            WindowUi.drawTextList(graphics);
         }
         WindowUi.drawFooterButtons(graphics);
         return;
      }
      WindowUi.drawWaitScreen(graphics);
   }

   private void drawList(Graphics graphics) {
      WindowUi.drawLeftFrame(graphics);
      // The clan sub-menu is painted as active beneath the list on each frame.
      canvas.clanSubMenu.paint(graphics, true);
      graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      // Rows left from the first visible one; scrollIndex -1 for an empty list gives none.
      int remaining = scrollIndex < 0 ? 0 : ClanData.getMemberCount() - scrollIndex;
      for (int row = 0; row < rowsPerPage & row < remaining; row++) {
         int rowY = WindowUi.panelTop + listTop + row * this.rowHeight;
         if (row + scrollIndex == selectedIndex) {
            graphics.setColor(9699257);
         } else {
            graphics.setColor(16777215);
         }
         // The name is right-aligned at x 107 (RIGHT|TOP) and the status left-aligned at x 112
         // (LEFT|TOP), leaving a 5-pixel gap between them.
         graphics.drawString(ClanData.getMemberNames()[row + scrollIndex], 107, rowY, 24);
         byte status = ClanData.getMemberStatuses()[row + scrollIndex];
         graphics.drawString(statusLabels[status], 112, rowY, 20);
         byte rank;
         // Rank 2 and rank 1 members get different icons at x 47; other ranks get none.
         if ((rank = ClanData.getMemberRanks()[row + scrollIndex]) == 2) {
            graphics.drawImage(UiImageCache.getFactionManager(), 47, rowY + 2, 20);
         } else if (rank == 1) {
            graphics.drawImage(UiImageCache.getFactionAssistant(), 47, rowY + 2, 20);
         }
      }
      // Centers the 20-pixel slots within 132 pixels starting at x 33: with 3 actions, 33 + (132 -
      // 60) / 2 = 69; with 1 action, 33 + 56 = 89.
      int actionsX = 33 + (132 - 20 * this.actions.length >> 1);
      // Top of the action bar: the panel bottom minus the same parts summed into footerHeight.
      int actionsY = WindowUi.panelTop + 153 - 20 - this.rowHeight - 15 - 13;
      graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      for (int index = 0; index < this.actions.length; index++) {
         int action = this.actions[index];
         // Only in state 1 is the slot at actionIndex drawn with its highlighted icon and its
         // label below; the other slots, and every slot in state 0, use the plain icons.
         if (index == actionIndex & state == 1) {
            if (action == 0) {
               graphics.drawImage(UiImageCache.getSmallIcon22(), actionsX + 20 * index + 10, actionsY + 10, 3);
            } else if (action == 1) {
               graphics.drawImage(UiImageCache.getSmallIcon20(), actionsX + 20 * index + 10, actionsY + 10, 3);
            } else if (action == 2) {
               graphics.drawImage(UiImageCache.getSmallIcon32(), actionsX + 20 * index + 10, actionsY + 10, 3);
            }
            graphics.setColor(16777215);
            graphics.drawString(actionLabels[action], actionsX + 20 * index + 10, actionsY + 20, 17);
         } else if (action == 0) {
            graphics.drawImage(UiImageCache.getSmallIcon23(), actionsX + 20 * index + 10, actionsY + 10, 3);
         } else if (action == 1) {
            graphics.drawImage(UiImageCache.getSmallIcon21(), actionsX + 20 * index + 10, actionsY + 10, 3);
         } else if (action == 2) {
            graphics.drawImage(UiImageCache.getSmallIcon33(), actionsX + 20 * index + 10, actionsY + 10, 3);
         }
      }
      int footerY = WindowUi.panelTop + 153 - 15 - 13;
      UiImageCache.drawArrowLeft(graphics, 70, footerY);
      UiImageCache.drawArrowRight(graphics, 121, footerY);
      // The current page is scrollIndex / rowsPerPage + 1 and the total uses ceiling division;
      // with 10 members, 4 rows and scrollIndex 8, that is page 3 of 3.
      UiImageCache.drawCompareValues(graphics, scrollIndex / rowsPerPage + 1, (ClanData.getMemberCount() + rowsPerPage - 1) / rowsPerPage, 99, footerY);
   }
}
