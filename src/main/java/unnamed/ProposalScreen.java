/*
 * Builds a paged list of group members whose flags entry differs from the player's stats.gender
 * and sends a proposal to the chosen one. The byte state drives both handleKey and paint: 0 is the
 * list, 6 a yes/no confirm, 7 a message that leaves the screen on dismissal, and 8 a message that
 * returns to the list. start builds the list only for gender 1 and only when GameState3 mode is
 * neither 1 nor 2; every other path shows a message in state 7. Member data lives in five parallel
 * arrays that always share one length and index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Marriage screen.
 * Lists players of the other gender and lets the player pick one to propose to.
 */
public final class ProposalScreen {
	private NpcScreenHost owner;
	private byte state;
	private int rowHeight;
	private int pageSize;
	private int listTop;
	private int footerHeight;
	private int firstVisible;
	private int selectedIndex;
	private int[] ids;
	private String[] names;
	private byte[] levels;
	private byte[] flags;
	private byte[] markers;

	public ProposalScreen(NpcScreenHost owner) {
		this.owner = owner;
	}

	public final void start() {
		PlayerData player;
		// Each branch either returns after a state-7 message or falls through with state 0 set by
		// loadCandidates.
		if ((player = PlayerData.getInstance()).stats.gender == 1) {
			if (GameState3.getMode() == 2) {
				WindowUi.setupTextList("Вы были женаты, Сянцзян Gao, подготовка к празднику ?");
				state = 7;
				return;
			}
			if (GameState3.getMode() == 1) {
				WindowUi.setupTextList("Вы хотите женитсься на ней снова?");
				state = 7;
				return;
			}
			initLayout();
			loadCandidates();
			// An empty filtered list switches to a state-7 message, so the list states never start
			// with no entries.
			if (names.length == 0) {
				WindowUi.setupTextList("На текущей локации нет разнополых игроков!");
				state = 7;
				return;
			}
		} else {
			if (GameState3.getMode() == 2) {
				WindowUi.setupTextList("Вы были женаты, Сянцзян Gao, подготовка к празднику ?");
				state = 7;
				return;
			} else {
				WindowUi.setupTextList("Поскольку девочка ждала красивого парня, она женится на тебе!");
				state = 7;
				return;
			}
		}
	}

	private void initLayout() {
		rowHeight = Fonts.getFont().getHeight() + 2;
		listTop = 15;
		footerHeight = listTop + rowHeight + 13;
		// With a font height of 12: rowHeight 14, footerHeight 15 + 14 + 13 = 42, pageSize (153 -
		// 15 - 42) / 14 = 6 rows.
		pageSize = (153 - listTop - footerHeight) / rowHeight;
		this.firstVisible = -1;
		this.selectedIndex = -1;
	}

	private void confirmChoice() {
		// The answer flags are cleared before propose, so a reply left over from an earlier
		// invitation is not read as the answer to this one.
		AccessFlags.setAnswered(false);
		AccessFlags.setAgreed(false);
		AccessFlags.setRefused(false);
		Invitations.setTargetName(names[this.selectedIndex]);
		Invitations.propose();
		state = 0;
	}

	private void loadCandidates() {
		GroupData group;
		int cnt = (group = GroupData.getInstance()).memberIds.length;
		int[] ids = new int[cnt];
		String[] names = new String[cnt];
		byte[] roles = new byte[cnt];
		byte[] statuses = new byte[cnt];
		byte[] ranks = new byte[cnt];
		// The full copies must be in the fields while filtering, because matchesFilter reads
		// this.flags by the unfiltered index.
		this.ids = new int[cnt];
		this.names = new String[cnt];
		this.levels = new byte[cnt];
		this.flags = new byte[cnt];
		this.markers = new byte[cnt];
		System.arraycopy(group.memberIds, 0, this.ids, 0, cnt);
		System.arraycopy(group.memberNames, 0, this.names, 0, cnt);
		System.arraycopy(group.memberKinds, 0, this.levels, 0, cnt);
		System.arraycopy(group.memberClasses, 0, this.flags, 0, cnt);
		System.arraycopy(group.memberStatusFlag, 0, this.markers, 0, cnt);
		int actualSize = 0;
		// Matching entries are packed to the front of the local arrays in their original order,
		// and actualSize counts them.
		for (int i = 0; i < cnt; i++) {
			if (matchesFilter(i)) {
				ids[actualSize] = this.ids[i];
				names[actualSize] = this.names[i];
				roles[actualSize] = this.levels[i];
				statuses[actualSize] = this.flags[i];
				ranks[actualSize] = this.markers[i];
				actualSize++;
			}
		}
		// The fields are then replaced by arrays trimmed to exactly actualSize entries.
		this.ids = new int[actualSize];
		this.names = new String[actualSize];
		this.levels = new byte[actualSize];
		this.flags = new byte[actualSize];
		this.markers = new byte[actualSize];
		System.arraycopy(ids, 0, this.ids, 0, actualSize);
		System.arraycopy(names, 0, this.names, 0, actualSize);
		System.arraycopy(roles, 0, this.levels, 0, actualSize);
		System.arraycopy(statuses, 0, this.flags, 0, actualSize);
		System.arraycopy(ranks, 0, this.markers, 0, actualSize);
		if (this.ids.length <= 0) {
			WindowUi.showDialog("", "На текущей локации нет разнополых игроков!", 132, 153);
		}
		if (this.names.length == 0) {
			this.firstVisible = -1;
			this.selectedIndex = -1;
		} else {
			// A non-empty list starts on the first page with its first row selected.
			this.selectedIndex = 0;
			this.firstVisible = 0;
		}
		state = 0;
		UiImageCache.loadPkFlag();
	}

	// Keeps only players whose gender differs from the player's own.
	private boolean matchesFilter(int index) {
		PlayerData data = PlayerData.getInstance();
		byte targetType = data.stats.gender;
		if (this.flags[index] != targetType) {
			return true;
		}
		return false;
	}

	private void clearData() {
		ids = null;
		names = null;
		levels = null;
		flags = null;
		markers = null;
	}

	public final void handleKey(int key) {
		switch (this.state) {
		case 0:
			handleListKey(key);
			break;
		case 6:
			// Keys 21 and 5 confirm and 22 cancels; the same codes are used throughout the class.
			if (key == 21 || key == 5) {
				confirmChoice();
				return;
			}
			if (key == 22) {
				this.state = 0;
			}
			break;
		case 7:
			handleResultKey(key);
			break;
		case 8:
			handleErrorKey(key);
			break;
		}
	}

	public final void paint(Graphics g) {
		if (this.state != 7) {
			WindowUi.drawLeftFrame(g);
		}
		this.owner.npcMenu.paint(g, true);
		switch (this.state) {
		case 0:
			drawList(g);
			break;
		case 6:
			drawList(g);
			WindowUi.drawConfirm(g);
			break;
		case 7:
			WindowUi.drawTextList(g);
			break;
		case 8:
			drawList(g);
			WindowUi.drawTextList(g);
			break;
		}
	}

	private void handleListKey(int key) {
		if (key != 21 && key != 5) {
			if (key == 22) {
				clearData();
				this.owner.leave(30);
				this.owner.back(0);
				return;
			}
			int val;
			if (key == 3) {
				// Up only moves within the current page; it does not scroll past firstVisible.
				if ((val = this.selectedIndex - this.firstVisible) > 0) {
					this.selectedIndex--;
					return;
				}
			} else if (key == 1) {
				// Down stops at the last row of the page or at the end of the list, whichever
				// comes first.
				if (((val = (this.selectedIndex - this.firstVisible)) < this.pageSize - 1) & (this.selectedIndex
						+ 1 < this.names.length)) {
					this.selectedIndex++;
					return;
				}
			} else if (key == 0) {
				if (this.firstVisible > 0) {
					this.firstVisible -= this.pageSize;
					this.selectedIndex = this.firstVisible;
					return;
				} else if (this.pageSize < this.names.length) {
					// From the first page, key 0 wraps to the start of the last page: 13 names
					// with pageSize 6 give (13 + 5) / 6 = 3, minus 1, times 6 = 12.
					this.firstVisible = (this.names.length + this.pageSize - 1) / this.pageSize;
					this.firstVisible--;
					this.firstVisible *= this.pageSize;
					this.selectedIndex = this.firstVisible;
					return;
				}
			} else if (key == 2) {
				// Key 2 moves to the next page or wraps to the first, selecting the page's first
				// row.
				if (this.firstVisible + this.pageSize < this.names.length) {
					this.firstVisible += this.pageSize;
					this.selectedIndex = this.firstVisible;
					return;
				} else if (this.firstVisible != 0) {
					this.firstVisible = 0;
					this.selectedIndex = this.firstVisible;
				}
			}
			return;
		}
		// No new proposal can start until AccessFlags.canInvite allows it.
		if (!AccessFlags.canInvite()) {
			WindowUi.setupTextList("Жди результатов последнего приглашения");
			this.state = 8;
			return;
		}
		// The selected member must have a levels value equal to the player's sideId, or the player
		// must hold item 4626, and item 5387 is needed to reach the confirm.
		if ((this.levels[this.selectedIndex] == PlayerData.getInstance().stats.sideId)
				|| (PlayerData.getInstance().countItem((short) 4626) > 0)) {
			if (PlayerData.getInstance().countItem((short) 5387) > 0) {
				this.state = 6;
				WindowUi.showConfirm(new StringBuffer().append("ОК").append(this.names[this.selectedIndex])
						.append("Женитесь на ней? ").toString(), "Да", "Нет", (byte) 1);
			} else {
				WindowUi.setupTextList(
						"Вы не можете найти себе жену/мужа?Вы можете найти жену/мужа на Q-open day by aX");
				this.state = 8;
			}
		} else {
			WindowUi.setupTextList(
					"Сянцзян Yaoqu, Вы не женатый, мои магические способности не могут удовлетворить вашу просьбу!");
			this.state = 8;
		}
	}

	private void handleErrorKey(int key) {
		if (key == 21 || key == 5 || key == 22) {
			this.state = 0;
			return;
		}
		WindowUi.handleKey(key);
	}

	private void handleResultKey(int key) {
		if (key == 21 || key == 5 || key == 22) {
			clearData();
			this.owner.leave(30);
			this.owner.back(0);
		}
	}

	private void drawList(Graphics g) {
		int cnt;
		if (this.names.length > 0) {
			// cnt is the number of entries from firstVisible onward, which limits the last page:
			// 13 names at firstVisible 12 draw one row.
			cnt = this.names.length - this.firstVisible;
			for (int i = 0; (i < this.pageSize) & (i < cnt); i++) {
				int idx;
				if ((idx = i + this.firstVisible) == this.selectedIndex) {
					g.setColor(9699257);
				} else {
					g.setColor(16777215);
				}
				int y = WindowUi.panelTop + this.listTop + i * this.rowHeight;
				// Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT, so names end at x 107 and type names
				// start at x 111.
				g.drawString(this.names[idx], 107, y, 24);
				g.drawString(
						WindowUi.getTypeName(this.levels[idx], this.flags[idx]), 111,
						y, 20);
				if (this.markers[idx] == 1) {
					g.drawImage(UiImageCache.getPkFlag(), 114 + Fonts.font.stringWidth("Воины"), y + 2, 20);
				}
			}
		} else {
			WindowUi.drawDialog(g, false, 33, WindowUi.panelTop - WindowUi.getFontHeight(), 132, 153);
		}
		drawFooter(g);
	}

	private void drawFooter(Graphics g) {
		int y = WindowUi.panelTop + 153 - 15 - 13;
		UiImageCache.drawArrowLeft(g, 70, y);
		UiImageCache.drawArrowRight(g, 121, y);
		// Shows the page number against the page count: firstVisible 12, pageSize 6 and 13 entries
		// give 3 of (13 + 5) / 6 = 3.
		UiImageCache.drawCompareValues(g, (this.firstVisible / this.pageSize) + 1,
				(this.ids.length + this.pageSize - 1) / this.pageSize, 99, y);
	}
}
