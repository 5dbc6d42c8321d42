/*
 * Shows ChatLog's pending chat lines in a framed list and selects one whole message group at a
 * time. A message with a positive source id gets a two-tab bar: tab 0 replies by private message
 * and tab 1 sends a friend request. Input runs in three modes kept in mode: 0 moves through
 * groups, 1 picks a tab, and 2 shows a result notice until it is dismissed. open resets the log
 * and scrolls to the newest group, and tick polls ChatLog.expandPending each frame and scrolls
 * back to the bottom whenever it returns a new id. paint draws nothing while active is false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ChatLogScreen {
	private ScreenController navigator;
	private int itemHeight;
	private int visibleRows;
	private int padding;
	private int footerHeight;
	/**
	 * firstVisible and selected are line indexes into the pending lines, and -1 means none. A
	 * firstVisible of -1 makes updateScroll jump to the newest group.
	 */
	private int firstVisible;
	private int selected;
	private int tab;
	public static final String[] tabNames = { "Чат", "Друг" };
	private byte mode;
	private static final int panelWidth = ScreenSize.width - 14;
	private static final int panelY = WindowUi.panelTop + 6;
	public static final int contentWidth = panelWidth - 8 - 8;
	/**
	 * Static, so the last id returned by expandPending is kept across instances; tick compares
	 * against it to detect new messages.
	 */
	private static int currentId = -1;
	private boolean active = false;

	public ChatLogScreen(ScreenController navigator) {
		this.navigator = navigator;
		this.tab = 0;
		this.mode = 0;
		this.itemHeight = Fonts.getFont().getHeight();
		this.padding = 2;
		// footerHeight reserves space below the list for the tab icons and labels. With a font
		// height of 12 the footer is 33, and (151 - 2 - 33) / 12 gives 9 rows, where 151 is the
		// frame height passed to drawFrame.
		this.footerHeight = 0 + 1 + this.itemHeight + 20;
		this.visibleRows = (151 - this.padding - this.footerHeight) / this.itemHeight;
		this.firstVisible = -1;
		this.selected = -1;
	}

	// On reset, selects the newest message group and scrolls to the bottom;
	// otherwise keeps the selected group inside the visible rows.
	private void updateScroll(boolean reset) {
		if (reset)
			this.firstVisible = -1;
		if (ChatLog.pendingCount() == 0) {
			this.firstVisible = -1;
			this.selected = -1;
		} else if (this.firstVisible == -1) {
			// Example: with 15 lines, 9 visible rows and a last message of 3 lines, selected
			// starts at 14 and firstVisible becomes 6. Subtracting the line count minus one then
			// moves selected back to 12, the first line of that group.
			this.selected = ChatLog.pendingCount() - 1;
			if ((this.firstVisible = this.selected - this.visibleRows + 1) < 0)
				this.firstVisible = 0;
			int messageId = ChatLog.getPendingId(this.selected);
			this.selected -= ChatLog.countLinesFor(messageId) - 1;
		} else {
			int messageId = ChatLog.getPendingId(this.selected);
			int lineCount = ChatLog.countLinesFor(messageId);
			// The view scrolls up so the group's first line is the top row, or down so its last
			// line is the bottom row. For a group taller than visibleRows, its bottom lines stay
			// in view.
			if (this.selected - this.firstVisible < 0) {
				this.firstVisible = this.selected;
			} else if (this.selected + lineCount > this.firstVisible + this.visibleRows) {
				this.firstVisible = this.selected + lineCount - this.visibleRows;
			}
		}
	}

	public final void open() {
		// paint skips drawing while the log and scroll position are being rebuilt.
		this.active = false;
		ChatLog.clearPending();
		ChatLogScreen.currentId = -1;
		ChatLogScreen.currentId = ChatLog.expandPending(-1);
		this.updateScroll(true);
		this.tab = 0;
		this.mode = 0;
		this.active = true;
	}

	public final void tick() {
		GameLoop.needsRepaint = true;
		int latestId;
		// Only list mode follows new messages, so an open tab bar or notice keeps the group it
		// acts on.
		if (this.active && this.mode == 0 && ChatLogScreen.currentId != (latestId = ChatLog.expandPending(ChatLogScreen.currentId))) {
			ChatLogScreen.currentId = latestId;
			this.updateScroll(true);
		}
	}

	public final void onKey(int keyCode) {
		if (this.mode == 0) {
			this.onListKey(keyCode);
			return;
		}
		if (this.mode == 1) {
			this.onTabKey(keyCode);
			return;
		}
		if (this.mode == 2) {
			this.onMessageKey(keyCode);
			return;
		}
	}

	private void onMessageKey(int keyCode) {
		if (keyCode != 5 && keyCode != 21 && keyCode != 22) {
			if (keyCode == 3) {
				WindowUi.scrollListUp();
				return;
			}
			if (keyCode == 1) {
				WindowUi.scrollListDown();
				return;
			}
		} else {
			this.mode = 0;
		}
	}

	private void onTabKey(int keyCode) {
		if (keyCode == 5 || keyCode == 21) {
			// The source id and sender come from the selected group, and the tab actions below act
			// on them.
			int sourceId = ChatLog.getPendingSource(this.selected);
			String senderName = ChatLog.getPendingSender(this.selected);
			if (this.tab == 0) {
				// Registers screen 7 as the return screen so the compose form comes back here. It
				// presets the sender as recipient with chat type 5, then swaps screen 7 for screen
				// 6.
				GameLoop.needsRepaint = false;
		        ScreenController.setReturnScreen(7);
				MessageComposeForm.setRecipientName(senderName);
				MessageComposeForm.setChatType(5);
				this.navigator.leave(7);
				this.navigator.open(6);
				return;
			}
			if (this.tab == 1) {
				// A request whose source id is the player's own is refused with a notice instead
				// of being sent. In both cases mode 2 then shows the notice.
				if (PlayerData.getInstance().playerId != sourceId) {
					NetSender.sendFriendRequest(PlayerData.getInstance().playerId, senderName);
					WindowUi.setupTextList("Запрос послан");
				} else {
					WindowUi.setupTextList("Не получилось добавить вашего друга");
				}
				this.mode = 2;
			}
			return;
		}
		if (keyCode == 22) {
			this.mode = 0;
			return;
		}
		if (keyCode == 0) {
			// Adding tabNames.length before the modulo keeps the result non-negative, so moving
			// left from tab 0 wraps to tab 1.
			this.tab = (this.tab - 1 + ChatLogScreen.tabNames.length) % ChatLogScreen.tabNames.length;
			return;
		}
		if (keyCode == 2) {
			this.tab = (this.tab + 1) % ChatLogScreen.tabNames.length;
			return;
		}
	}

	private void onListKey(int keyCode) {
		if (keyCode == 5 || keyCode == 21) {
			// The tab bar opens only for a group with a positive source id, which matches
			// paintTabs hiding the tabs otherwise.
			if (ChatLog.pendingCount() > 0 && ChatLog.getPendingSource(this.selected) > 0) {
				this.mode = 1;
				this.tab = 0;
				return;
			}
		} else {
			if (keyCode == 22) {
				this.active = false;
				this.navigator.leave(7);
				// Return screen 4 is reached with back; any other return screen is reached with
				// open.
				if (ScreenController.getReturnScreen() == 4) {
					this.navigator.back(ScreenController.getReturnScreen());
					return;
				}
				this.navigator.open(ScreenController.getReturnScreen());
				return;
			}
			// Key 9 is consumed with no effect.
			if (keyCode == 9) {
				return;
			}
			if (keyCode == 3) {
				if (ChatLog.pendingCount() > 0) {
					int previous;
					// prevGroupStart and nextGroupStart return -1 at the ends of the log, which
					// leaves the selection unchanged.
					if ((previous = ChatLog.prevGroupStart(this.selected)) != -1) {
						this.selected = previous;
						this.updateScroll(false);
						return;
					}
					return;
				}
				return;
			}
			if (keyCode == 1) {
				if (ChatLog.pendingCount() > 0) {
					int next;
					if ((next = ChatLog.nextGroupStart(this.selected)) != -1) {
						this.selected = next;
						this.updateScroll(false);
						return;
					}
					return;
				}
				return;
			}
		}
	}

	public final void paint(Graphics g) {
		if (!this.active) {
			return;
		}
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		g.setColor(0);
		WindowUi.drawFrame(g, 7, ChatLogScreen.panelY, ChatLogScreen.panelWidth, 151);
		int top = ChatLogScreen.panelY + this.padding;
		for (int line = 0; line < ChatLog.pendingCount() && line < this.visibleRows; ++line) {
			int row = line + this.firstVisible;
			int groupLines = ChatLog.countLinesFor(ChatLog.getPendingId(this.selected));
			// every line of the selected message group is highlighted
			if (row >= this.selected && row < this.selected + groupLines) {
				g.setColor(9699257);
			} else {
				g.setColor(16777215);
			}
			String text = ChatLog.getPendingLine(row);
			WindowUi.drawFormattedText(g, 11, top + line * this.itemHeight, text);
		}
		WindowUi.drawScrollableFrame(g, 7 + ChatLogScreen.panelWidth - 132 - 8, ChatLogScreen.panelY, this.padding, ChatLog.pendingCount(), this.firstVisible, this.visibleRows, this.itemHeight);
		this.paintTabs(g);
		if (this.mode == 2) {
			WindowUi.drawTextList(g);
		}
		WindowUi.drawFooterButtons(g);
	}

	private void paintTabs(Graphics g) {
		if (ChatLog.pendingCount() == 0) {
			return;
		}
		int sourceId = ChatLog.getPendingSource(this.selected);
		if (sourceId <= 0) {
			return;
		}
		// Centers the strip of tabs, each 20 px wide. Shift binds looser than subtraction, so this
		// is (panelWidth - 40) >> 1.
		int offset = ChatLogScreen.panelWidth - 20 * ChatLogScreen.tabNames.length >> 1;
		int left = 7 + offset;
		// Places the tabs in the footer strip that footerHeight reserves at the bottom of the
		// 151-high frame.
		int top = ChatLogScreen.panelY + 151 - this.footerHeight;
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		int index = 0;
		while (index < ChatLogScreen.tabNames.length) {
			if (index == 0) {
				// The highlighted icon and the label appear only when the tab bar is active and
				// this tab is chosen. Anchor 3 centers the icon on its point, and anchor 17
				// centers the label horizontally from its top.
				if (index == this.tab & this.mode == 1) {
					g.drawImage(UiImageCache.getSmallIcon22(), left + 20 * index + 10, top + 10, 3);
					g.setColor(16777215);
					g.drawString(ChatLogScreen.tabNames[index], left + 20 * index + 10, top + 20, 17);
				} else {
					g.drawImage(UiImageCache.getSmallIcon23(), left + 20 * index + 10, top + 10, 3);
				}
			} else if (index == 1) {
				if (index == this.tab & this.mode == 1) {
					g.drawImage(UiImageCache.getSmallIcon20(), left + 20 * index + 10, top + 10, 3);
					g.setColor(16777215);
					g.drawString(ChatLogScreen.tabNames[index], left + 20 * index + 10, top + 20, 17);
				} else {
					g.drawImage(UiImageCache.getSmallIcon21(), left + 20 * index + 10, top + 10, 3);
				}
			}
			++index;
		}
	}
}
