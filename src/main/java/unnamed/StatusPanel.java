/*
 * Shows another player's profile in a panel, using the integer state as a small state machine.
 * start sends a request for the player set with setTargetId, and update polls GlobalState until a
 * reply arrives, then spreads the setup over later ticks before showing the inventory view (state
 * 3). From there keys open an item or pet description (state 4), an info dialog (state 0) or leave
 * through the host controller to the screen stored by setReturnScreen. The target id, name and
 * return screen are static, so they are shared by every instance and must be set before start.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatusPanel {
    /**
     * 0 is the info dialog, 1 waits for the reply, 2 loads over several ticks, 3 is the inventory
     * view, 4 a description and 5 the failure message.
     */
    private byte state;
    /**
     * Counts update ticks within state 2.
     */
    private byte substate;
    private ScreenController host;
    private static int targetId = -1;
    private static String targetName = "";
    private static int returnScreen = -1;

    public StatusPanel(ScreenController owner) {
        host = owner;
    }

    /** Clears the busy flag and sends the queued action to the server. */
    public final void start() {
        // The pending flag is cleared before the request so update waits for the new reply, not a
        // stale one.
        GlobalState.setPending(false);
        state = 1;
        Fonts.frameCount = 0;
        NetSender.requestPlayerInfo(PlayerData.getInstance().playerId, targetId);
    }

    /** Polls game state until ready, then proceeds to menu or error display. */
    public final void update() {
        if (state == 1) {
            if (GlobalState.getPending()) {
                // Mode 0 means the profile can be shown; any other mode shows a text list and
                // moves to state 5.
                if (GlobalState.getMode() == 0) {
                    substate = 0;
                    state = 2;
                    Fonts.frameCount = 0;
                } else {
                    WindowUi.setupTextList(" \u0418\u0433\u0440\u043E\u043A \u0432\u044B\u0448\u0435\u043B ");
                    state = 5;
                }
            }
        } else if (state == 2) {
            // From substate 0, the first tick does nothing, the second loads the equipment
            // background and the third copies the items and opens the view.
            substate++;
            if (substate == 2) {
                UiImageCache.loadEquipBack();
            } else if (substate == 3) {
                state = 3;
                // The inventory takes the received item array and its length, and the cursor is
                // then set to 1 after the reset.
                Inventory.items = GlobalState.getItems();
                Inventory.count = Inventory.items.length;
                Inventory.reset();
                Inventory.cursor = 1;
            }
        }
    }

    /**
     * Drops the received items and the equipment background; only the back key in the inventory
     * view calls this.
     */
    private static void resetGame() {
    	GlobalState.clearItems();
		UiImageCache.releaseEquipBack();
    }

    /** Handles a key event by routing it to the current panel state handler. */
    public final void onKey(int key) {
        if (state == 0) {
            handleIntroKey(key);
        } else if (state == 3) {
            handleOptionKey(key);
        } else if (state == 4) {
            handleResultKey(key);
        } else if (state == 5) {
            handleFailKey(key);
        }
    }

    private void handleFailKey(int key) {
        if (key == 5 || key == 21 || key == 22) {
            // On the failure path the panel leaves with the same code 20 and returns to the stored
            // screen, without calling resetGame.
            host.leave(20);
            host.back(returnScreen);
        }
    }

    private void handleResultKey(int key) {
        if (key == 5 || key == 21 || key == 22) {
            state = 3;
        } else if (key == 3) {
            WindowUi.scrollWrappedUp();
        } else if (key == 1) {
            WindowUi.scrollWrappedDown();
        }
    }

    private void handleOptionKey(int key) {
        byte actType;
        if (key == 5 || key == 21) {
        	// Cursor 8 is the pet slot: its description appears only when GlobalState.getSlot() is
        	// 1, otherwise the key does nothing.
        	if((actType = Inventory.cursor)==8){
        		 if (GlobalState.getSlot() == 1) {
                     actType = GlobalState.getStage();
                     // Stages 0 and 1 describe the egg with its stage; any other stage describes
                     // the hatched pet, matching paintInfo.
                     StringBuffer paramStr = actType != 0 && actType != 1 ? ItemGrid.describeHatchedPet(GlobalState.getHatchedPet()) : ItemGrid.describeEgg(GlobalState.getEgg(), actType);
                     WindowUi.showWrappedText(paramStr.toString(), 132, 153);
                     state = 4;
                     return;
                 }
        	}else {
                 Item2 itemEntry = Inventory.items[actType];
                 // An empty slot or an item with id 0 shows nothing and the view stays in state 3.
                 if (itemEntry != null && itemEntry.id != 0) {
                     StringBuffer tipStr = WindowUi.buildItemDescription(ItemNames.getName(itemEntry.id), WindowUi.getItemName(itemEntry.id), itemEntry, false);
                     WindowUi.showWrappedText(tipStr.toString(), 132, 153);
                     state = 4;
                     return;
                 }
        	}
        		
        } else {
        	 if (key == 22) {
	            resetGame();
	            host.leave(20);
	            host.back(returnScreen);
	          } else {
	            if (key == 6) {
	            	// The rank name is appended after the same /m separator used in the other
	            	// texts, and the dialog is shown in state 0, which the intro key handler
	            	// closes back to state 3.
	            	StringBuffer infoBuffer = GlobalState.getInfoBuffer();
	                String slotText = WindowUi.getRankName(GlobalState.getLevel(), GlobalState.getRank());
	                infoBuffer.append("/m");
	                infoBuffer.append(slotText);
	                WindowUi.showDialog(targetName, infoBuffer.toString(), 132, 153, false);
	                this.state = 0;
	               
	            } else {
	            	// Any other key is passed to Inventory.moveCursor, which returns the new
	            	// cursor.
	            	Inventory.cursor = Inventory.moveCursor(key, Inventory.cursor);
	            }
	        }
        }
    }     		
        

    private void handleIntroKey(int key) {
        // Confirm or back closes the dialog and returns to the inventory view.
        if (key == 5 || key == 21 || key == 22) {
            state = 3;
        } else if (key == 3) {
            WindowUi.scrollDialogUp();
        } else if (key == 1) {
            WindowUi.scrollDialogDown();
        }
    }

    /** Renders the panel UI for the current state. */
    public final void paint(Graphics g) {
        // Both waiting states share the wait screen; the other states draw the left frame first.
        if (state == 1 || state == 2) {
            WindowUi.drawWaitScreen(g);
        } else if (state == 5) {
            WindowUi.drawTextList(g);
        } else {
            WindowUi.drawLeftFrame(g);
            if (state == 0) {
                WindowUi.drawDialog(g, false, 33, WindowUi.panelTop, 132, 153);
            } else if (state == 3) {
                paintInfo(g);
            } else if (state == 4) {
                paintItem(g);
            }
        }
    }

    /**
     * Reads the entry at the current inventory cursor, the same index used when state 4 was
     * entered. Cursor 8 shows the selection's description, drawn in white.
     */
    private static void paintItem(Graphics g) {
        Item2 itemEntry = Inventory.cursor == 8 ? null : Inventory.items[Inventory.cursor];
        WindowUi.drawWrappedText(g, 33, WindowUi.panelTop, 132, itemEntry == null ? 0xffffff : Item2.getColor(itemEntry));
    }

    private static void paintInfo(Graphics g) {
        HatchedPet pet = null;
        PetEgg egg = null;
        if (GlobalState.getSlot() == 1) {
            byte selKind = GlobalState.getStage();
            if (selKind != 0 && selKind != 1) {
                pet = GlobalState.getHatchedPet();
            } else {
                egg = GlobalState.getEgg();
            }
        }
        // The clip is reset before drawing the inventory and again afterwards, so the name and
        // hint are drawn on the full screen whatever clip Inventory.draw leaves.
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        Inventory.draw(g, 33, WindowUi.panelTop, egg, pet);
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        g.setColor(0xffffff);
        g.setFont(Fonts.getFont());
        // Anchor 20 is TOP | LEFT in MIDP Graphics, so the name's top-left corner sits 15 pixels
        // below the panel top.
        g.drawString(targetName, 48, WindowUi.panelTop + 15, 20);
        // The hint sits at the panel bottom: with panelTop 20 and a font height of 16, y is 20 +
        // 153 - 15 - 16 + 2 = 144.
        WindowUi.drawText(g, "1 \u0418\u043D\u0444\u043E", 70, WindowUi.panelTop + 153 - 15 - WindowUi.getFontHeight() + 2, false);
    }

    /**
     * Must be called before start, which sends this id in its request.
     */
    public static void setTargetId(int value) {
        targetId = value;
    }

    public static void setTargetName(String value) {
        targetName = value;
    }

    public static void setReturnScreen(int value) {
        returnScreen = value;
    }
}
