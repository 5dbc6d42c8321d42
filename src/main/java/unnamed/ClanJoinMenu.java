/*
 * Shows a paged list of clans fetched from the server and lets the player ask to join one, driven
 * by a byte stage machine. reset sends the list request and enters the loading stage, and update
 * polls ClanData each frame to leave the loading or waiting stages. handleKey moves the selection,
 * changes pages and confirms, while paint draws what the current stage needs over the NPC menu.
 * ClanData's received and result-ready flags are cleared before each request, so the polling
 * reacts only to a fresh reply.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClanJoinMenu {
  private NpcScreenHost host;
  /**
   * Font height plus two pixels of spacing; it is also the height of the title line drawn above
   * the list.
   */
  private int rowHeight;
  private int rowsPerPage;
  private int listTop;
  private int listBottomPad;
  /**
   * Absolute index into ClanData's arrays, kept inside the page that starts at pageStart.
   */
  private int selectedIndex;
  /**
   * Index of the first row on the current page; every assignment below keeps it a multiple of
   * rowsPerPage.
   */
  private int pageStart;
  // 0 = loading, 1 = list, 2 = error, 3 = confirm, 4 = waiting for result, 5 = message
  private byte stage;

  public ClanJoinMenu(NpcScreenHost host) {
    this.host = host;
    this.rowHeight = Fonts.getFont().getHeight() + 2;
    this.listTop = 15 + this.rowHeight;
    this.listBottomPad = 28;
    // Rows that fit between the list top and the bottom pad of a 153-pixel panel: with a 12-pixel
    // font, rowHeight is 14 and listTop is 29, so (153 - 29 - 28) / 14 gives 6 rows.
    this.rowsPerPage = (153 - this.listTop - this.listBottomPad) / this.rowHeight;
  }

  public final void reset() {
    this.selectedIndex = 0;
    this.pageStart = 0;
    // Clearing the flag before the request makes update wait for this reply rather than act on an
    // earlier list.
    ClanData.setListReceived(false);
    NetSender.requestClanList(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId(), (byte)1);
    this.stage = 0;
    Fonts.frameCount = 0;
  }

  public final void update() {
    if (this.stage == 0) {
      // Stays in loading until the reply flag is set; an empty list goes to the error stage, whose
      // keys only close the screen.
      if (ClanData.isListReceived()) {
        if (ClanData.getClanCount() > 0) {
          this.stage = 1;
        } else {
          WindowUi.setupTextList("Неполучилось создать клан");
          this.stage = 2;
        }
      }
    } else if (this.stage == 4 && ClanData.isResultReady()) {
      byte code = ClanData.getResultCode();
      StringBuffer buffer = new StringBuffer();
      if (code == 0) {
        buffer.append("Проситься в клан");
      } else if (code == 1) {
        buffer.append("Такой клан уже существует");
      } else if (code == 2) {
        buffer.append("Присоеденился в клан");
      } else if (code == 3) {
        buffer.append("Клан не создан");
      } else if (code == 4) {
        buffer.append("Клан создан");
      } else if (code == 5) {
        buffer.append("Глава клана занят или отсутствует");
      } else if (code == 6) {
        buffer.append("Кол-во людей: ");
      } else {
        buffer.append("Неожиданя ошибка");
      }

      WindowUi.setupTextList(buffer.toString());
      this.stage = 5;
    }

  }

  public final void handleKey(int keyCode) {
    // Every key press requests a redraw, whichever stage is active.
    GameLoop.needsRepaint = true;
    if (this.stage == 1) {
      // Keys 5 and 21 pick the highlighted clan, key 22 leaves the NPC screen, and the remaining
      // keys move the cursor or the page.
      if (keyCode != 5 && keyCode != 21) {
        if (keyCode == 22) {
          this.host.leave(20);
          this.host.back(17);
        } else {
          int rowOffset;
          if (keyCode == 3) {
            // Moves up only within the current page, so the first row of a page stays put.
            if ((rowOffset = this.selectedIndex - this.pageStart) > 0) {
              --this.selectedIndex;
            }
          } else if (keyCode == 1) {
            // Moves down only while the page has another row and another clan exists; the plain &
            // evaluates both tests.
            if ((rowOffset = this.selectedIndex - this.pageStart) < this.rowsPerPage - 1 & this.selectedIndex + 1 < ClanData.getClanCount()) {
              ++this.selectedIndex;
            }
          } else if (keyCode == 0) {
            if (this.pageStart > 0) {
              this.pageStart -= this.rowsPerPage;
              this.selectedIndex = this.pageStart;
            } else if (this.rowsPerPage < ClanData.getClanCount()) {
              // wrap around to the last page
              this.pageStart = (ClanData.getClanCount() + this.rowsPerPage - 1) / this.rowsPerPage;
              // From the first page this jumps to the last full or partial page: with 14 clans and
              // 6 rows, (14 + 5) / 6 gives 3 pages, minus one is 2, times 6 gives pageStart 12.
              --this.pageStart;
              this.pageStart *= this.rowsPerPage;
              this.selectedIndex = this.pageStart;
            }
          } else if (keyCode == 2) {
            // Advances a page while clans remain beyond it, otherwise wraps to the first page;
            // with 14 clans and 6 rows this steps 0, 6, 12, then back to 0.
            if (this.pageStart + this.rowsPerPage < ClanData.getClanCount()) {
              this.pageStart += this.rowsPerPage;
              this.selectedIndex = this.pageStart;
            } else if (this.pageStart != 0) {
              this.pageStart = 0;
              this.selectedIndex = this.pageStart;
            }
          }
        }
      } else if (ClanData.getClanId() > 0) {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("Вы уже в клане");
        buffer.append(ClanData.getClanName());
        buffer.append("Присоеденился в клан");
        WindowUi.setupTextList(buffer.toString());
        this.stage = 5;
      } else {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("Попроситься в клан");
        WindowUi.showYesNo(buffer.toString(), (byte)1);
        this.stage = 3;
      }
    } else if (this.stage == 2) {
      if (keyCode == 5 || keyCode == 21 || keyCode == 22) {
        this.host.leave(20);
        this.host.back(17);
      }
    } else {
      if (this.stage == 3) {
        if (keyCode == 5 || keyCode == 21) {
          ClanData.setResultReady(false);
          // The join request uses the clan id at the selected index, so selectedIndex must stay
          // below getClanCount.
          NetSender.sendClanJoin(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId(), ClanData.getClanIds()[this.selectedIndex]);
          this.stage = 4;
          Fonts.frameCount = 0;
          return;
        }

        // Key 22 cancels back to the list; any other key leaves the dialog open.
        if (keyCode != 22) {
          return;
        }
      } else if (this.stage != 5 || keyCode != 5 && keyCode != 21 && keyCode != 22) {
        return;
      }

      this.stage = 1;
    }

  }

  public final void paint(Graphics g) {
    if (this.stage == 0) {
      WindowUi.drawWaitScreen(g);
    } else {
      // Every stage after loading draws the NPC menu first and then overlays the list and any
      // dialog on it.
      this.host.npcMenu.paint(g, true);
      if (this.stage == 2) {
        WindowUi.drawTextList(g);
      } else if (this.stage == 1 || this.stage == 3 || this.stage == 4 || this.stage == 5) {
        WindowUi.drawLeftFrame(g);
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        g.setFont(Fonts.getFont());
        g.setColor(16777215);
        g.drawString("Команда создана...", 48, WindowUi.panelTop + this.listTop - this.rowHeight, 20);
        // Rows left from pageStart onward; the loop stops at this or at rowsPerPage, so the last
        // page may be short.
        int remaining = ClanData.getClanCount() - this.pageStart;

        int line;
        for(line = 0; line < this.rowsPerPage & line < remaining; ++line) {
          int y = WindowUi.panelTop + this.listTop + line * this.rowHeight;
          if (line + this.pageStart == this.selectedIndex) {
            g.setColor(9699257);
          } else {
            g.setColor(16777215);
          }

          g.drawString(ClanData.getClanNames()[line + this.pageStart], 48, y, 20);
        }

        line = WindowUi.panelTop + 153 - 15 - 13;
        UiImageCache.drawArrowLeft(g, 70, line);
        UiImageCache.drawArrowRight(g, 121, line);
        // Shows the current page as pageStart / rowsPerPage + 1 and the total as a ceiling
        // division: pageStart 12 with 6 rows and 14 clans shows page 3 of 3.
        UiImageCache.drawCompareValues(g, this.pageStart / this.rowsPerPage + 1, (ClanData.getClanCount() + this.rowsPerPage - 1) / this.rowsPerPage, 99, line);
        // Confirm, waiting and message overlays are drawn last so they sit over the list.
        if (this.stage == 3) {
          WindowUi.drawConfirm(g);
        } else if (this.stage == 4) {
          WindowUi.drawWaitScreen(g);
        } else if (this.stage == 5) {
          WindowUi.drawTextList(g);
        }

      }
    }
  }
}
