/*
 * Runs the NPC dialog for booking a wedding venue as a state machine over a byte state.
 * startProposal checks the player and either shows a message or sends a check request, and update
 * polls GameState3 for that reply, loads the venue list and later polls for the order result.
 * handleKey and paint dispatch on the same state, and tryProposal sends the order once the player
 * confirms and holds enough of one item. Venue data is copied from GameState3 into fields, with
 * the costs kept in a static array.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WeddingMenu {
  private NpcScreenHost host;
  // 0 = location list, 1 = message, 3 = waiting for check, 4 = confirm, 5 = waiting for result
  private byte state;
  /**
   * Parallel data indexed by selectedIndex; loadOptions fills it from GameState3, and clearOptions
   * drops the ids and names when the screen closes.
   */
  private byte optionCount = -1;
  private byte[] optionIds = null;
  private String[] optionNames = null;
  private static byte[] optionCosts = null;
  private byte selectedIndex;
  private byte scrollOffset;

  public WeddingMenu(NpcScreenHost host) {
    this.host = host;
  }

  /**
   * Starts with no selection; the player's gender and GameState3's mode decide between an
   * immediate message and waiting for the server check.
   */
  public final void startProposal() {
    this.selectedIndex = -1;
    this.scrollOffset = 0;
    Fonts.frameCount = 0;

    if (PlayerData.getInstance().stats.gender == 2) {
      WindowUi.setupTextList("Эй! Так как Вы не имеете никаких чувств, я развожусь!");
      this.state = 1;
      return;
    }

    if (GameState3.getMode() == 1) {
      this.state = 3;
      NetSender.requestWeddingCheck(PlayerData.getInstance().playerId);
    } else if (GameState3.getMode() == 2) {
      this.state = 1;
      WindowUi.setupTextList("2 брак невозможен");
    } else {
      this.state = 1;
      WindowUi.setupTextList("Вы не в состоянии оргонизовать свадьбу");
    }
  }

  private void loadOptions() {
    this.selectedIndex = 0;
    this.scrollOffset = 0;
    this.optionCount = GameState3.getPlaceCount();
    this.optionIds = GameState3.getPlaceIds();
    this.optionNames = GameState3.getNames();
    optionCosts = GameState3.getPlaceCosts();

    // An empty name list becomes a message instead of an empty selector.
    if (this.optionNames.length > 0) {
      this.state = 0;
    } else {
      this.state = 1;
      WindowUi.setupTextList("Найдите локацию для местопровождения свадьбы");
    }
  }

  public final void update() {
    if (this.state == 3) {
      // Waits until GameState3 reports the check reply; stage 1 means a refusal, and any other
      // stage loads the venue list.
      if (GameState3.isActive()) {
        if (GameState3.getStage() == 1) {
          this.state = 1;
          WindowUi.setupTextList("Брак невозможен");
          return;
        }

        this.loadOptions();
        return;
      }
    } else if (this.state == 5 && GameState3.isLoaded()) {
      GameState3.setLoaded(false);
      if (GameState3.getPhase() > 0) {
        this.host.leave(32);
        this.host.back(0);
        this.clearOptions();
      } else {
        this.state = 1;
        WindowUi.setupTextList("Брак невозможен");
      }
    }

  }

  public final void handleKey(int keyCode) {
    switch(this.state) {
      case 0:
        this.handleOptionKey(keyCode);
        return;
      case 1:
        this.handleMessageKey(keyCode);
        return;
      case 2:
        return;
      case 4:
        this.handleConfirmKey(keyCode);
        break;
      // Keys are ignored while waiting for a server reply.
      case 3:
      case 5:
      default:
    }
  }

  public final void paint(Graphics g) {
    switch(this.state) {
      case 0:
        this.paintOptions(g);
        break;
      // State 1 draws the result and then falls through to the break shared with state 2.
      case 1:
        this.paintResult(g);
      case 2:
      default:
        break;
      case 3:
        WindowUi.drawWaitScreen(g);
        break;
      case 4:
        this.host.npcMenu.paint(g, true);
        WindowUi.drawConfirm(g);
        break;
      case 5:
        WindowUi.drawWaitScreen(g);
    }

  }

  private void paintOptions(Graphics g) {
    WindowUi.drawLeftFrame(g);
    this.host.npcMenu.paint(g, true);
    g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
    // The scroll frame and list are drawn only when there is at least one venue; the footer
    // buttons are drawn in either case.
    if (this.optionCount > 0) {
      int length = this.optionNames.length;
      int visibleLines = WindowUi.getVisibleLineCount();
      WindowUi.drawScrollableFrame(g, 33, WindowUi.panelTop, 15, length, this.scrollOffset, visibleLines, WindowUi.getFontHeight());
      WindowUi.drawList(g, this.optionNames, this.selectedIndex, this.scrollOffset, 33);
    }

    WindowUi.drawFooterButtons(g);
  }

  private void handleOptionKey(int keyCode) {
    if (keyCode != 5 && keyCode != 21) {
      if (keyCode == 22) {
        this.host.leave(32);
        this.host.back(0);
        this.clearOptions();
      } else if (keyCode == 3) {
        if (this.selectedIndex > 0) {
          --this.selectedIndex;
          // Scrolls up one line when the selection moves above the first visible line.
          if (this.selectedIndex < this.scrollOffset) {
            --this.scrollOffset;
          }
        }
      } else if (keyCode == 1 && this.selectedIndex < this.optionCount - 1) {
        ++this.selectedIndex;
        // Keeps the selection on the last visible line: with 4 visible lines, moving from 3 to 4
        // gives 5 > 0 + 4, so scrollOffset becomes 1.
        if (this.selectedIndex + 1 > this.scrollOffset + WindowUi.getVisibleLineCount()) {
          this.scrollOffset = (byte)(this.selectedIndex + 1 - WindowUi.getVisibleLineCount());
        }
      }

    } else {
      this.state = 4;
      // Builds the confirm text from the venue name and its cost and switches to the confirm
      // state, whose keys go to handleConfirmKey.
      WindowUi.showConfirm((new StringBuffer("Вы желаете...")).append(this.optionNames[this.selectedIndex]).append("Организование свадьбы").append(optionCosts[this.selectedIndex]).append("Вы хотите устроить свадьбу?").toString(), "Да ", "Нет", (byte)1);
    }
  }

  private void handleMessageKey(int keyCode) {
    if (keyCode == 21 || keyCode == 5 || keyCode == 22) {
      this.host.leave(32);
      this.host.back(0);
      this.clearOptions();
    }

  }

  private void handleConfirmKey(int keyCode) {
    if (keyCode == 21 || keyCode == 5) {
      this.tryProposal();
    } else if (keyCode == 22) {
      // Key 22 returns to the venue list with the selection unchanged.
      this.state = 0;
    }

  }

  private void paintResult(Graphics g) {
    this.host.npcMenu.paint(g, true);
    WindowUi.drawTextList(g);
  }

  private void clearOptions() {
    this.optionIds = null;
    this.optionNames = null;
  }

  private void tryProposal() {
    // Sends the order only when the player's count of item 4624 covers the selected venue's cost;
    // otherwise it shows a refusal, and the next key closes the screen.
    if (PlayerData.getInstance().countItem((short)4624) >= optionCosts[this.selectedIndex]) {
      Fonts.frameCount = 0;
      // Clearing the loaded flag before sending makes update wait for this order's reply.
      GameState3.setLoaded(false);
      NetSender.sendWeddingOrder(PlayerData.getInstance().playerId, this.optionIds[this.selectedIndex]);
      this.state = 5;
    } else {
      this.state = 1;
      WindowUi.setupTextList("Брак невозможен, чего-то недосчтаточно...");
    }
  }
}
