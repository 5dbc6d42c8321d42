/*
 * Runs a clan menu shown inside an NPC screen. The player moves through eight fixed entries, and
 * choosing one opens another screen through the NpcScreenHost, shows a message, or asks for a
 * yes/no confirmation. The byte state field selects which of these is active: handleKey moves
 * between states, and paint draws the overlay for the current state over the list. Confirming a
 * create, leave or delete sends a request with NetSender and enters a waiting state. processResult
 * then checks ClanData's ready flag for that request and, once it is set, turns the result code
 * into a message. promptClanName enters the create confirmation once a name is supplied.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClanMenu {
    private NpcScreenHost parent;
    /**
     * Highlighted row, 0 to 7; handleKey compares it by position against menuItems to choose the
     * action.
     */
    private int selectedIndex;
    /**
     * First visible row of the list; it is passed to WindowUi as the scroll offset when navigating
     * and painting.
     */
    private int topIndex;
    /**
     * Order matters: handleKey picks each action by the row's index, so reordering entries changes
     * which action a row runs.
     */
    public static final String[] menuItems = new String[]{"\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u043a\u043b\u0430\u043d", "\u041f\u043e\u0434\u0434\u0435\u0440\u0436\u0430\u0442\u044c \u043a\u043b\u0430\u043d", "\u0412\u0441\u0442\u0443\u043f\u0438\u0442\u044c \u0432 \u043a\u043b\u0430\u043d", "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u043a\u043b\u0430\u043d\u043e\u043c", "\u0423\u0439\u0442\u0438 \u0438\u0437 \u043a\u043b\u0430\u043d\u0430", "\u0423\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u043a\u043b\u0430\u043d\u0430", "\u0421\u043f\u0438\u0441\u043e\u043a \u043a\u043b\u0430\u043d\u043e\u0432", "\u0417\u0430\u043f\u0430\u0441\u044b"};
    // 0 = menu, 1 = message, 2/4/6 = confirm create/leave/delete, 3/5/7 = waiting for the server
    private byte state;
    /**
     * Set by promptClanName and sent with the create request when state 2 is confirmed; it is kept
     * until the next promptClanName call.
     */
    private String pendingClanName;

    public ClanMenu(NpcScreenHost parent) {
        this.parent = parent;
    }

    /**
     * Puts the cursor back on the first row and drops any message, confirmation or wait. Once
     * state is 0, processResult ignores any result still pending.
     */
    public final void reset() {
        this.selectedIndex = 0;
        this.topIndex = 0;
        this.state = 0;
    }

    /**
     * Does nothing unless state is 3, 5 or 7 and the matching ready flag is set. It then builds a
     * message from the result code and moves to state 1, so the next select or back key returns to
     * the list. The repaint flag is raised on every call, even when nothing changes, so the wait
     * screen keeps being redrawn.
     */
    public final void processResult() {
        GameLoop.needsRepaint = true;
        int n;
        if (this.state == 3) {
            if (ClanData.isCreateResultReady()) {
                n = ClanData.getCreateResult();
                StringBuffer stringBuffer = new StringBuffer();
                // Create codes 0 to 8 each pick their own message; any other value, negative ones
                // included, falls through to the last, generic message. For example, code 5
                // selects the sixth text.
                if (n == 0) {
                    stringBuffer.append("\u041a\u043b\u0430\u043d \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0441\u043e\u0437\u0434\u0430\u043d");
                } else if (n == 1) {
                    stringBuffer.append("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0431\u043e\u043b\u044c\u0448\u043e\u0435, \u0441\u0434\u0435\u043b\u0430\u0439\u0442\u0435 \u043c\u0435\u043d\u044c\u0448\u0435.");
                } else if (n == 2) {
                    stringBuffer.append("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043f\u043e\u0443\u043b\u044f\u0440\u043d\u043e\u0441\u0442\u0438");
                } else if (n == 3) {
                    stringBuffer.append("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0434\u0435\u043d\u0435\u0433");
                } else if (n == 4) {
                    stringBuffer.append("\u0421\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0449\u0438\u0435 \u043a\u043b\u0430\u043d\u044b");
                } else if (n == 5) {
                    stringBuffer.append("\u0422\u0430\u043a\u043e\u0439 \u043a\u043b\u0430\u043d \u0443\u0436\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442");
                } else if (n == 6) {
                    stringBuffer.append("\u041f\u043e\u0434\u0434\u0435\u0440\u0436\u0430\u0442\u044c \u0434\u0440\u0443\u0433\u043e\u0439 \u043a\u043b\u0430\u043d");
                } else if (n == 7) {
                    stringBuffer.append("\u041d\u0435\u043b\u044c\u0437\u044f \u0441\u043e\u0437\u0434\u0430\u0442\u044c \u043a\u043b\u0430\u043d.");
                } else if (n == 8) {
                    stringBuffer.append("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u044b\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c");
                } else {
                    stringBuffer.append("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430");
                }
                WindowUi.setupTextList(stringBuffer.toString());
                this.state = 1;
            }
        } else if (this.state == 5) {
            if (ClanData.isLeaveResultReady()) {
                n = ClanData.getLeaveResult();
                StringBuffer stringBuffer2 = new StringBuffer();
                // Only leave codes 0 and 1 append text; any other code shows an empty message but
                // still moves to state 1.
                if (n == 0) {
                    stringBuffer2.append("\u0423\u0441\u043f\u0435\u0448\u043d\u043e \u0443\u0448\u0451\u043b \u0438\u0437 \u043a\u043b\u0430\u043d\u0430");
                } else if (n == 1) {
                    stringBuffer2.append("\u041d\u0435\u043b\u044c\u0437\u044f \u0443\u0439\u0442\u0438 \u0438\u0437 \u043a\u043b\u0430\u043d\u0430");
                }
                WindowUi.setupTextList(stringBuffer2.toString());
                this.state = 1;
            }
        } else if (this.state == 7 && ClanData.isDeleteResultReady()) {
            n = ClanData.getDeleteResult();
            StringBuffer stringBuffer3 = new StringBuffer();
            if (n == 0) {
                stringBuffer3.append("\u041a\u043b\u0430\u043d \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0443\u0434\u0430\u043b\u0451\u043d");
                // A successful delete clears the cached clan id, so later menu choices take the
                // getClanId() == 0 branches as if the player had no clan.
                ClanData.setClanId(0);
            } else if (n == 1) {
                stringBuffer3.append("\u0423 \u0432\u0430\u0441 \u043d\u0435\u0442 \u043f\u043e\u043b\u043d\u043e\u043c\u043e\u0447\u0438\u0439, \u0432\u0430\u043c \u043d\u0435\u043b\u044c\u0437\u044f \u0443\u0434\u0430\u043b\u044f\u0442\u044c \u043a\u043b\u0430\u043d.");
            } else if (n == 2) {
                stringBuffer3.append("\u041a\u043b\u0430\u043d \u043d\u0435\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u0435\u043d.");
            }
            WindowUi.setupTextList(stringBuffer3.toString());
            this.state = 1;
        }

    }

    /**
     * Key 5 or 21 acts on the current state, 22 backs out, and 3 and 1 move the cursor. Cursor
     * movement is handled only in state 0. In the waiting states 3, 5 and 7 no branch matches, so
     * keys are ignored until processResult shows the answer.
     */
    public final void handleKey(int n) {
        StringBuffer stringBuffer;
        if (this.state == 0) {
            // In state 0, any key other than 5, 21, 22, 3 or 1 falls through every branch and does
            // nothing.
            if (n != 5 && n != 21) {
                if (n == 22) {
                    // ClanSupplyMenu returns to 17 after leaving 27, the id this menu opens it
                    // with, and 17 is also the index saved in ClanInputForm. So 17 is the id this
                    // menu is shown under.
                    this.parent.leave(17);
                    this.parent.back(0);
                    return;
                }

                if (n == 3) {
                    // WindowUi returns the new cursor in its static fields: pageStart becomes the
                    // selected row and pageEnd the top row. Both must be read right after the
                    // call.
                    WindowUi.setPageBounds(this.selectedIndex, this.topIndex);
                    this.selectedIndex = WindowUi.pageStart;
                    this.topIndex = WindowUi.pageEnd;
                    return;
                }

                if (n == 1) {
                    // Moving the cursor the other way needs the list length and the visible line
                    // count, so WindowUi can bound the selection and scroll the top row.
                    WindowUi.advancePage(this.selectedIndex, this.topIndex, menuItems.length, WindowUi.getVisibleLineCount());
                    this.selectedIndex = WindowUi.pageStart;
                    this.topIndex = WindowUi.pageEnd;
                    return;
                }
            } else {
                // Row 0: a player whose clan id is above 0 gets a message built around the current
                // clan name instead of the input form.
                if (this.selectedIndex == 0) {
                    if (ClanData.getClanId() > 0) {
                        (stringBuffer = new StringBuffer()).append(" \u0412\u044b \u0432\u0441\u0442\u0443\u043f\u0438\u043b\u0438 ");
                        stringBuffer.append(ClanData.getClanName());
                        stringBuffer.append("\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u043f\u043e\u043a\u0438\u043d\u044c\u0442\u0435 \u0441\u0442\u0430\u0440\u044b\u0439 \u043a\u043b\u0430\u043d, \u0430 \u0437\u0430\u0442\u0435\u043c \u0432\u0441\u0442\u0443\u043f\u0430\u0439\u0442\u0435 \u0432 \u043d\u043e\u0432\u044b\u0439.");
                        WindowUi.setupTextList(stringBuffer.toString());
                        this.state = 1;
                        return;
                    } else {
                        // ClanInputForm is configured before screen 18 opens, with index 17 saved
                        // and mode 0.
                        ClanInputForm.setSavedIndex(17);
                        ClanInputForm.setMode(0);
                        this.parent.open(18);
                        return;
                    }
                }

                // Row 1 applies the same membership check as row 0 and opens screen 19 only for a
                // player with no clan.
                if (this.selectedIndex == 1) {
                    if (ClanData.getClanId() > 0) {
                        (stringBuffer = new StringBuffer()).append(" \u0412\u044b \u0432\u0441\u0442\u0443\u043f\u0438\u043b\u0438 ");
                        stringBuffer.append(ClanData.getClanName());
                        stringBuffer.append(" \u0427\u043b\u0435\u043d \u043a\u043b\u0430\u043d\u0430 \u0443\u0448\u0451\u043b \u0438\u0437 \u043a\u043b\u0430\u043d\u0430 ");
                        WindowUi.setupTextList(stringBuffer.toString());
                        this.state = 1;
                        return;
                    } else {
                        this.parent.open(19);
                        return;
                    }
                }

                // Row 2 opens screen 20 with no local checks.
                if (this.selectedIndex == 2) {
                    this.parent.open(20);
                    return;
                }

                // Row 3 needs both a clan and a rank other than 0 before screen 21 opens.
                if (this.selectedIndex == 3) {
                    if (ClanData.getClanId() == 0) {
                        WindowUi.setupTextList("\u0412\u044b - \u043d\u0435 \u0447\u043b\u0435\u043d \u043a\u043b\u0430\u043d\u0430, \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u043d\u0435\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u043e.");
                        this.state = 1;
                        return;
                    } else if (ClanData.getRank() == 0) {
                        WindowUi.setupTextList("\u041d\u0435\u043b\u044c\u0437\u044f \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u043a\u043b\u0430\u043d.");
                        this.state = 1;
                        return;
                    } else {
                        this.parent.open(21);
                        return;
                    }
                }

                // Row 4 refuses players without a clan and players of rank 2; any other member
                // gets a confirmation handled in state 4.
                if (this.selectedIndex == 4) {
                    if (ClanData.getClanId() == 0) {
                        WindowUi.setupTextList("\u0412\u044b - \u043d\u0435 \u0447\u043b\u0435\u043d \u043a\u043b\u0430\u043d\u0430, \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u043d\u0435\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u043e.");
                        this.state = 1;
                        return;
                    } else if (ClanData.getRank() == 2) {
                        WindowUi.setupTextList("\u041d\u0435\u043b\u044c\u0437\u044f \u0443\u0439\u0442\u0438 \u0438\u0437 \u043a\u043b\u0430\u043d\u0430");
                        this.state = 1;
                        return;
                    } else {
                        WindowUi.showYesNo("\u0423\u0439\u0442\u0438 \u0438\u0437 \u043a\u043b\u0430\u043d\u0430? - ", (byte) 1);
                        this.state = 4;
                        return;
                    }
                }

                // Row 5 is the reverse of row 4 for rank: only rank 2 reaches the delete
                // confirmation. A rank 2 member can delete but not leave, and every other rank can
                // leave but not delete.
                if (this.selectedIndex == 5) {
                    if (ClanData.getClanId() == 0) {
                        WindowUi.setupTextList("\u0412\u044b - \u043d\u0435 \u0447\u043b\u0435\u043d \u043a\u043b\u0430\u043d\u0430, \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u043d\u0435\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u043e.");
                        this.state = 1;
                        return;
                    } else if (ClanData.getRank() != 2) {
                        WindowUi.setupTextList("\u041d\u0435\u043b\u044c\u0437\u044f \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u043a\u043b\u0430\u043d.");
                        this.state = 1;
                        return;
                    } else {
                        WindowUi.showYesNo("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043a\u043b\u0430\u043d? - ", (byte) 1);
                        this.state = 6;
                        return;
                    }
                }

                // Row 6 opens screen 25 whether or not the player has a clan.
                if (this.selectedIndex == 6) {
                    this.parent.open(25);
                    return;
                }

                // Row 7 requires a clan and opens screen 27, the screen ClanSupplyMenu leaves when
                // it closes.
                if (this.selectedIndex == 7) {
                    if (ClanData.getClanId() == 0) {
                        WindowUi.setupTextList("\u0412\u044b - \u043d\u0435 \u0447\u043b\u0435\u043d \u043a\u043b\u0430\u043d\u0430, \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u043d\u0435\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u043e.");
                        this.state = 1;
                        return;
                    } else {
                        this.parent.open(27);
                        return;
                    }
                }
            }
        } else if (this.state == 1) {
            // All three keys close the message. The cursor keeps its row because only state
            // changes.
            if (n == 5 || n == 21 || n == 22) {
                this.state = 0;
                return;
            }
        } else if (this.state == 2) {
            // The ready flag is cleared before sending. An older result still marked ready would
            // otherwise be shown at once as the answer to this request.
            if (n == 5 || n == 21) {
                ClanData.setCreateResultReady(false);
                NetSender.sendCreateClan(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId(), this.pendingClanName);
                this.state = 3;
                // Each of the three confirm branches zeroes this counter when its request goes
                // out.
                Fonts.frameCount = 0;
                return;
            }

            // Declining the confirmation returns to the list without sending anything.
            if (n == 22) {
                this.state = 0;
                return;
            }
        } else if (this.state == 4) {
            // Same sequence as create, using the leave flag and request and waiting in state 5.
            if (n == 5 || n == 21) {
                ClanData.setLeaveResultReady(false);
                NetSender.sendLeaveClan(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId());
                this.state = 5;
                Fonts.frameCount = 0;
                return;
            }

            if (n == 22) {
                this.state = 0;
                return;
            }
        } else if (this.state == 6) {
            // Same sequence for delete, waiting in state 7.
            if (n == 5 || n == 21) {
                ClanData.setDeleteResultReady(false);
                NetSender.sendDeleteClan(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId());
                this.state = 7;
                Fonts.frameCount = 0;
                return;
            }

            if (n == 22) {
                this.state = 0;
            }
        }

    }

    /**
     * The frame, scrollbar and host's NPC menu are drawn first. The clip is then reset to the
     * whole screen, so the list and overlays are not cut by a clip left by those calls.
     */
    public final void paint(Graphics graphics) {
        WindowUi.drawLeftFrame(graphics);
        // The scrollbar gets the same item count, top row and visible line count that handleKey
        // uses, so it matches the list position.
        WindowUi.drawScrollableFrame(graphics, 33, WindowUi.panelTop, 15, menuItems.length, this.topIndex, WindowUi.getVisibleLineCount(), WindowUi.getFontHeight());
        this.parent.npcMenu.paint(graphics, true);
        graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        WindowUi.drawList(graphics, menuItems, this.selectedIndex, this.topIndex, 33);
        // State 0 adds no overlay; message, confirmation and wait overlays are drawn over the
        // list.
        if (this.state == 1) {
            WindowUi.drawTextList(graphics);
        } else if (this.state == 2 || this.state == 4 || this.state == 6) {
            WindowUi.drawConfirm(graphics);
        } else if (this.state == 3 || this.state == 5 || this.state == 7) {
            WindowUi.drawWaitScreen(graphics);
        }

        // Drawn last so the footer buttons sit above any overlay.
        WindowUi.drawFooterButtons(graphics);
    }

    /**
     * Stores the name, builds a yes/no prompt that contains it, and enters state 2. Confirming
     * then sends the create request with this stored name.
     */
    public final void promptClanName(String string) {
        this.pendingClanName = string;
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\u0414\u043b\u044f \u043a\u043b\u0430\u043d\u0430 \u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e\u0433\u043e \u043a\u0430\u043a - ");
        stringBuffer.append(this.pendingClanName);
        stringBuffer.append("\u0414\u043b\u044f \u043f\u043e\u043b\u043d\u043e\u0433\u043e \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u044f \u043a\u043b\u0430\u043d\u0430 \u043d\u0443\u0436\u043d\u0430 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0430 5 \u0447\u0435\u043b\u043e\u0432\u0435\u043a.");
        WindowUi.showYesNo(stringBuffer.toString(), (byte) 1);
        this.state = 2;
    }
}
