/*
 * Shows the friends list. On open it loads icons, asks the server for the list and waits until
 * ChoiceInput reports it loaded, then shows a paged list. Under the list sits a row of action
 * icons for the selected friend. State 5 sends the request, 3 waits, 0 browses, 1 picks an action,
 * 2 shows a message, 4 confirms a delete and 6 tears down. tick advances the loading and teardown
 * states and onKey drives the rest. Friend data lives in static ChoiceInput and is read by
 * absolute index, so selected must stay within its count.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FriendsScreen {
    private ScreenController host;
    /**
     * Font height plus two pixels of spacing per list row.
     */
    private int rowHeight;
    private int visibleRows;
    private int topPad;
    /**
     * Height reserved below the list for the icon row (20), its label line (rowHeight), and pager
     * space (15 + 13).
     */
    private int footerY;
    /**
     * Index of the first friend on the current page, a multiple of visibleRows when paging; -1
     * together with selected when the list is empty.
     */
    private int scrollOffset;
    /**
     * Visible rows follow from the 153-pixel panel: with font height 14, rowHeight is 16, footerY
     * is 64, and (153 - 15 - 64) / 16 gives 4 rows.
     */
    private int selected;
    /**
     * Position in actionIds, not an action id.
     */
    private int subSelected;
    /**
     * Action ids offered for the selected friend; each id picks a label in actionLabels and an
     * icon pair in paintList.
     */
    private int[] actionIds;
    private static String[] actionLabels = new String[] { "Чат ", "Удалить друга", "Инфо", "Команда " };
    private static int[] allActionIds = new int[] { 0, 1, 2, 3 };
    /**
     * Friends of type 0 get only action 1, the delete action.
     */
    private static int[] singleActionIds = new int[] { 1 };
    private byte state;
    private byte subState;

    public FriendsScreen(ScreenController host) {
        this.host = host;
        this.rowHeight = Fonts.getFont().getHeight() + 2;
        this.topPad = 15;
        this.footerY = 20 + this.rowHeight + 15 + 13;
        this.visibleRows = (153 - this.topPad - this.footerY) / this.rowHeight;
        this.scrollOffset = -1;
        this.selected = -1;
        this.subSelected = -1;
        this.state = 0;
    }

    public final void open() {
        // Only marks the request; the next tick loads icons and sends it.
        this.state = 5;
        Fonts.frameCount = 0;
    }

    private void updateActions() {
        // Reset to the first slot because the action set may shrink to one entry, and an older
        // subSelected could then point past its end.
        this.subSelected = 0;
        if (ChoiceInput.getFriendType(this.selected) == 0) {
            this.actionIds = singleActionIds;
        } else {
            this.actionIds = allActionIds;
        }
    }

    public final void onKey(int key) {
        int rowInPage;
        if (this.state == 0) {
            if (key != 5 && key != 21) {
                if (key == 22) {
                    this.subState = 0;
                    Fonts.frameCount = 0;
                    this.state = 6;
                } else {
                    if (key == 3) {
                        // Up only moves within the current page (row in page > 0); crossing pages
                        // is done with left and right.
                        if ((rowInPage = this.selected - this.scrollOffset) > 0) {
                            --this.selected;
                            this.updateActions();
                        }

                        return;
                    }

                    if (key == 1) {
                        // Down stops at the page's last row and at the last friend.
                        if ((rowInPage = this.selected - this.scrollOffset) < this.visibleRows - 1 & this.selected + 1 < ChoiceInput.getFriendCount()) {
                            ++this.selected;
                            this.updateActions();
                        }
                    } else if (key == 0) {
                        // Left goes to the previous page and selects its first row.
                        if (this.scrollOffset > 0) {
                            this.scrollOffset -= this.visibleRows;
                            this.selected = this.scrollOffset;
                            this.updateActions();
                        } else if (this.visibleRows < ChoiceInput.getFriendCount()) {
                            // wrap around to the last page
                            this.scrollOffset = (ChoiceInput.getFriendCount() + this.visibleRows - 1) / this.visibleRows;
                            --this.scrollOffset;
                            this.scrollOffset *= this.visibleRows;
                            this.selected = this.scrollOffset;
                            this.updateActions();
                        }
                    } else if (key == 2) {
                        // Right goes to the next page if one exists, otherwise wraps to the first
                        // page unless already there.
                        if (this.scrollOffset + this.visibleRows < ChoiceInput.getFriendCount()) {
                            this.scrollOffset += this.visibleRows;
                            this.selected = this.scrollOffset;
                            this.updateActions();
                        } else if (this.scrollOffset > 0) {
                            this.scrollOffset = 0;
                            this.selected = 0;
                            this.updateActions();
                        }
                    }
                }
            } else if (this.selected != -1) {
                // Confirm opens the action row only when a friend is selected; -1 means the list
                // is empty.
                this.subSelected = 0;
                this.state = 1;
            }
        } else if (this.state == 1) {
            if (key == 5 || key == 21) {
                int friendId = ChoiceInput.getFriendId(this.selected);
                String friendName = ChoiceInput.getFriendName(this.selected);
                int actionId;
                if ((actionId = this.actionIds[this.subSelected]) == 0) {
                    // Chat stores 3 as the return screen and the friend as recipient, then leaves
                    // screen 3 and opens screen 6.
                    GameLoop.needsRepaint = false;
                    ScreenController.setReturnScreen(3);
                    MessageComposeForm.setRecipientName(friendName);
                    MessageComposeForm.setChatType(5);
                    this.host.leave(3);
                    this.host.open(6);
                    return;
                }

                if (actionId == 1) {
                    // Delete asks first; the answer is handled in state 4.
                    WindowUi.showConfirm(new StringBuffer("Действительно удалить ").append(friendName).append("? ").toString(), "Да ", "Нет ", (byte)1);
                    this.state = 4;
                    return;
                }

                if (actionId == 2) {
                    // Info hands the friend to StatusPanel with return screen 3 and opens screen
                    // 20.
                    StatusPanel.setTargetId(friendId);
                    StatusPanel.setTargetName(friendName);
                    StatusPanel.setReturnScreen(3);
                    this.state = 0;
                    this.host.open(20);
                    return;
                }

                if (actionId == 3) {
                    // Team invite proceeds only when GameState2 reports mode -1; otherwise a
                    // message is shown in state 2.
                    if (GameState2.getGameMode() != -1) {
                        WindowUi.setupTextList("В городе нет войны! ");
                        this.state = 2;
                        return;
                    }

                    // A second gate: while AccessFlags disallows invites, a wait message is shown
                    // instead.
                    if (!AccessFlags.canInvite()) {
                        WindowUi.setupTextList("Подождите результатов последнего приглашения...");
                        this.state = 2;
                        return;
                    }

                    Invitations.setTargetId(friendId);
                    Invitations.setTargetName(friendName);
                    Invitations.inviteToTeam();
                    this.state = 0;
                    return;
                }
            } else if (key == 22) {
                this.state = 0;
            } else if (key == 0) {
                // Left and right move across the action icons and stop at the ends without
                // wrapping.
                if (this.subSelected > 0) {
                    --this.subSelected;
                }
            } else if (key == 2 && this.subSelected < this.actionIds.length - 1) {
                ++this.subSelected;
            }
        } else if (this.state == 2) {
            // The message is closed with confirm or back; up and down scroll it.
            if (key == 5 || key == 21 || key == 22) {
                this.state = 0;
                return;
            }

            if (key == 3) {
                WindowUi.scrollListUp();
            } else if (key == 1) {
                WindowUi.scrollListDown();
            }
        } else if (this.state == 4) {
            if (key == 5 || key == 21) {
                int friendId = ChoiceInput.getFriendId(this.selected);
                // The friend is removed on the server and at once locally, without waiting for a
                // reply.
                NetSender.sendRemoveFriend(PlayerData.getInstance().playerId, friendId);
                ChoiceInput.removeFriend(this.selected);
                // paintList checks the friend count, so an empty list shows the dialog, and
                // resetSelection puts both indexes back to -1 so confirm is ignored.
                if (ChoiceInput.getFriendCount() == 0) {
                    this.resetSelection();
                    WindowUi.showDialog("", "У вас нет друзей!", 132, 153);
                } else {
                    // If the current page still has friends, the selection stays, moving up one
                    // when the last friend was removed.
                    if (this.scrollOffset < ChoiceInput.getFriendCount()) {
                        if (this.selected >= ChoiceInput.getFriendCount()) {
                            --this.selected;
                        }
                    } else {
                        // Otherwise the emptied last page is dropped. Example: 9 friends, 4 rows,
                        // page at 8: after removal 8 is not below 8, so the page moves to 4 and
                        // selects friend 4.
                        this.scrollOffset -= this.visibleRows;
                        this.selected = this.scrollOffset;
                    }

                    this.updateActions();
                }

                this.state = 0;
                return;
            }

            if (key == 22) {
                // Back from the confirm returns to the action row, not to the list.
                this.state = 1;
                return;
            }
        }

    }

    /**
     * Loads both icon variants for all four actions: paintList uses 22, 34, 24, 32 for the chosen
     * slot and 23, 35, 25, 33 otherwise.
     */
    private static void loadAssets() {
        UiImageCache.loadSmallIcon22();
        UiImageCache.loadSmallIcon34();
        UiImageCache.loadSmallIcon24();
        UiImageCache.loadSmallIcon32();
        UiImageCache.loadSmallIcon23();
        UiImageCache.loadSmallIcon35();
        UiImageCache.loadSmallIcon25();
        UiImageCache.loadSmallIcon33();
    }

    public final void init() {
        loadAssets();
    }

    public final void tick() {
        // A repaint is requested on every tick, whatever the state.
        GameLoop.needsRepaint = true;
        if (this.state == 5) {
            loadAssets();
            // The friends-loaded flag is cleared before the request is sent.
            ChoiceInput.setFriendsLoaded(false);
            this.state = 3;
            Fonts.frameCount = 0;
            NetSender.sendFriendsList(PlayerData.getInstance().playerId);
        } else if (this.state == 3) {
            if (ChoiceInput.isLoaded()) {
                // Selects the first friend, or sets both indexes to -1 when the list is empty.
                this.resetSelection();
                if (ChoiceInput.getFriendCount() == 0) {
                    WindowUi.showDialog("", "У вас нет друзей!", 132, 153);
                } else {
                    // updateActions reads the selected friend's type, so it runs only when a
                    // friend exists.
                    this.updateActions();
                }

                this.state = 0;
            }
        } else if (this.state == 6) {
            // release resources over several frames, then leave the screen
            if (this.subState == 0) {
                // Releases run one step per tick for subState 0 to 3; step 4 leaves screen 3 and
                // opens screen 0.
                ChoiceInput.reset();
                UiImageCache.releaseSmallIcon22();
            } else if (this.subState == 1) {
                UiImageCache.releaseSmallIcon34();
                UiImageCache.releaseSmallIcon24();
            } else if (this.subState == 2) {
                UiImageCache.releaseSmallIcon32();
                UiImageCache.releaseSmallIcon23();
            } else if (this.subState == 3) {
                UiImageCache.releaseSmallIcon35();
                UiImageCache.releaseSmallIcon25();
                UiImageCache.releaseSmallIcon33();
            } else {
                this.host.leave(3);
                this.host.open(0);
            }

            ++this.subState;
        }

    }

    private void resetSelection() {
        if (ChoiceInput.getFriendCount() == 0) {
            this.scrollOffset = -1;
            this.selected = -1;
        } else {
            this.selected = 0;
            this.scrollOffset = 0;
        }

    }

    public final void paint(Graphics graphics) {
        // States 5, 3 and 6 show only the wait screen; the rest draw the list with a message or
        // confirm overlay for states 2 and 4.
        if (this.state != 5 && this.state != 3 && this.state != 6) {
            this.paintList(graphics);
            if (this.state == 2) {
                WindowUi.drawTextList(graphics);
            } else if (this.state == 4) {
                WindowUi.drawConfirm(graphics);
            }

            WindowUi.drawFooterButtons(graphics);
        } else {
            WindowUi.drawWaitScreen(graphics);
        }

    }

    private void paintList(Graphics graphics) {
        WindowUi.drawLeftFrame(graphics);
        // The main menu is drawn first in its compact form, then the list over it.
        this.host.mainMenu.paint(graphics, true);
        if (ChoiceInput.getFriendCount() > 0) {
            graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            // Friends left from this page's start; this caps the loop on a short last page.
            int remaining = ChoiceInput.getFriendCount() - this.scrollOffset;

            for(int row = 0; row < this.visibleRows & row < remaining; ++row) {
                int rowY = WindowUi.panelTop + this.topPad + row * this.rowHeight;
                if (row + this.scrollOffset == this.selected) {
                    graphics.setColor(9699257);
                } else {
                    graphics.setColor(16777215);
                }

                // Anchor 24 (TOP|RIGHT) aligns names to end at x 107; anchor 20 (TOP|LEFT) starts
                // status at x 112.
                graphics.drawString(ChoiceInput.getFriendName(row + this.scrollOffset), 107, rowY, 24);
                String status;
                // Type 1 friends show their zone's name from GameScene; any other type shows the
                // offline text.
                if (ChoiceInput.getFriendType(row + this.scrollOffset) == 1) {
                    short zone = ChoiceInput.getFriendZone(row + this.scrollOffset);
                    status = GameScene.getZoneName(zone);
                } else {
                    status = "Оффлайн";
                }

                graphics.drawString(status, 112, rowY, 20);
            }

            // Centres 20-pixel icons in the 132-pixel panel starting at x 33: 4 icons give 33 + 26
            // = 59, one icon gives 89.
            int iconsX = 33 + ((132 - 20 * this.actionIds.length) >> 1);
            int iconsY = WindowUi.panelTop + 153 - 20 - this.rowHeight - 15 - 13;
            graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);

            for(int slot = 0; slot < this.actionIds.length; ++slot) {
                int actionId = this.actionIds[slot];
                // Only in state 1 does the chosen slot show its highlighted icon and its label
                // beneath it.
                if (slot == this.subSelected & this.state == 1) {
                    if (actionId == 0) {
                        graphics.drawImage(UiImageCache.getSmallIcon22(), iconsX + 20 * slot + 10, iconsY + 10, 3);
                    } else if (actionId == 1) {
                        graphics.drawImage(UiImageCache.getSmallIcon34(), iconsX + 20 * slot + 10, iconsY + 10, 3);
                    } else if (actionId == 2) {
                        graphics.drawImage(UiImageCache.getSmallIcon24(), iconsX + 20 * slot + 10, iconsY + 10, 3);
                    } else if (actionId == 3) {
                        graphics.drawImage(UiImageCache.getSmallIcon32(), iconsX + 20 * slot + 10, iconsY + 10, 3);
                    }

                    graphics.setColor(16777215);
                    graphics.drawString(actionLabels[actionId], iconsX + 20 * slot + 10, iconsY + 20, 17);
                } else {
                    if (actionId == 0) {
                        graphics.drawImage(UiImageCache.getSmallIcon23(), iconsX + 20 * slot + 10, iconsY + 10, 3);
                    } else if (actionId == 1) {
                        graphics.drawImage(UiImageCache.getSmallIcon35(), iconsX + 20 * slot + 10, iconsY + 10, 3);
                    } else if (actionId == 2) {
                        graphics.drawImage(UiImageCache.getSmallIcon25(), iconsX + 20 * slot + 10, iconsY + 10, 3);
                    } else if (actionId == 3) {
                        graphics.drawImage(UiImageCache.getSmallIcon33(), iconsX + 20 * slot + 10, iconsY + 10, 3);
                    }

                }
            }

            int pagerY = WindowUi.panelTop + 153 - 15 - 13;
            UiImageCache.drawArrowLeft(graphics, 70, pagerY);
            UiImageCache.drawArrowRight(graphics, 121, pagerY);
            // Page number is scrollOffset / visibleRows + 1 out of the rounded-up page count: 10
            // friends, 4 rows, offset 8 shows 3 of 3.
            UiImageCache.drawCompareValues(graphics, this.scrollOffset / this.visibleRows + 1, (ChoiceInput.getFriendCount() + this.visibleRows - 1) / this.visibleRows, 99, pagerY);
        } else {
            // An empty list draws the dialog set up by showDialog when the list loaded empty or
            // its last friend was removed.
            WindowUi.drawDialog(graphics, false, 33, WindowUi.panelTop - WindowUi.getFontHeight(), 132, 153);
        }

    }
}
