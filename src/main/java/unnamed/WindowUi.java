/*
 * Draws framed panels, scrollable text views and item grids, keeping all layout and scroll state
 * in static fields. Each text view (paged dialog, wrapped text, option menu, framed text list,
 * confirm box) follows one pattern: a setup or show method wraps the text with Fonts.wrapText and
 * sizes its rows, scroll methods clamp an offset, and a draw method renders the visible rows with
 * up and down arrows. The two item grids each keep a selection index and a page-sized scroll
 * offset, moved by direction codes. Because the state is static, each view holds one content at a
 * time, and its setup must run before its scroll or draw methods read the arrays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WindowUi {
   /**
    * The shift applies after the subtraction, so this is (height - 153) / 2, the top that centers
    * a 153-pixel-high panel; on a 208-pixel screen it is 27.
    */
   public static final int panelTop = ScreenSize.height - 153 >> 1;
   /**
    * X where the right-hand column begins, 38 pixels in from the right edge; a 176-pixel-wide
    * screen gives 138.
    */
   public static final int panelRightX = ScreenSize.width - 1 - 37;
   /**
    * Count of 24-pixel slot rows that drawImageGrid shows; it stays 0, so nothing is drawn, until
    * setupScrollLayout sets it.
    */
   public static byte imageRowsVisible = 0;
   /**
    * Y of the slot column, set to 38 by setupScrollLayout and passed to drawImageGrid by both
    * image list methods.
    */
   public static int contentOffsetY = 0;
   /**
    * Left edge of the right 132-pixel panel: panelRightX - 128, which is width - 166, so 10 on a
    * 176-pixel screen; used by showConfirm position 0 and drawRightFrame.
    */
   public static final int rightPanelX = panelRightX - 132 + 4;
   /**
    * Indexed from 1 by getLabel, so a requiredClass of 1 selects the first entry.
    */
   private static final String[] labelNames = new String[]{"Класс: ", "Демоны"};
   /**
    * Read as [group - 1][type - 1] by getTypeName; both indexes start at 1.
    */
   private static final String[][] typeNames = new String[][]{{"Самурай", "Волшебница", "Не лимит"}, {"Дьявол", "Ведьма", "Не лимит"}};
   /**
    * Read by getRankName with a 1-based group but a 0-based rank.
    */
   private static final String[][] rankNames = new String[][]{{"Дьявол", "Лейтинант", "Генерал", "Поковник", "Маршал", "Герой"}, {"Воин", "Лейтинант", "Генерал", "Ведьма", "Максимальный", "Демоны"}};
   /**
    * Cleared by handleKey when a closing key arrives; otherwise changed only through
    * setDialogOpen.
    */
   private static boolean dialogOpen = false;
   /**
    * State of the framed text list, filled by setupTextList and read by handleKey, the list scroll
    * methods and drawTextList.
    */
   private static int listLineHeight;
   private static int scrollOffset;
   private static String[] listLines;
   private static int listWidth;
   private static int listX;
   private static int listY;
   private static int visibleLines;
   private static int minVisibleLines;
   private static boolean confirmed = false;
   private static int selectedIndex = -1;
   /**
    * State of the confirm box, filled by showConfirm and read by drawConfirm.
    */
   private static int textLineHeight;
   private static String[] dialogLines;
   private static int dialogWidth;
   private static int dialogX;
   private static int dialogY;
   private static String yesLabel;
   private static String noLabel;
   /**
    * State of the paged dialog; setupDialog fixes the geometry and showDialog supplies title and
    * pageLines.
    */
   private static String[] pageLines;
   private static int contentWidth;
   private static int padding;
   private static int contentTop;
   private static int contentBottom;
   private static int visibleRows;
   private static int pageScroll;
   private static int lineSpacing;
   private static String title;
   /**
    * State of the wrapped text view, filled by setupWrappedText and showWrappedText.
    */
   private static String[] wrappedLines;
   private static int wrapWidth;
   private static int wrapPadding;
   private static int wrapTop;
   private static int wrapBottom;
   private static int wrapVisibleRows;
   private static int wrapScroll;
   private static int wrapLineHeight;
   /**
    * Menu state: the last menuItemCount entries of menuLines are options, and menuCursor is a
    * 0-based index among those options, not a line index.
    */
   private static String[] menuLines;
   private static byte menuItemCount;
   private static byte menuCursor;
   private static int menuWidth;
   private static int menuPadding;
   private static int menuTop;
   private static int menuBottom;
   private static int menuVisibleRows;
   private static int menuScroll;
   private static int menuLineHeight;
   /**
    * Slot grid layout: columnCount columns by slotSize rows of 22-pixel slots. slotOffset is the
    * item index of the first visible slot and moves by whole pages of columnCount * slotSize.
    */
   private static int columnCount;
   private static int slotSize;
   private static int gridLeft;
   private static int gridTop;
   private static int slotOffset;
   private static byte selectedSlot;
   /**
    * Cell grid layout, same scheme as the slot grid but with 24-pixel cells and gridScroll as the
    * page offset.
    */
   private static int gridColumns;
   private static int gridRows;
   private static int gridX;
   private static int gridY;
   private static int gridScroll;
   private static byte selectedCell;
   /**
    * Digit entry state; while inputPending is set, the next nonzero digit replaces inputValue
    * instead of extending it.
    */
   private static int inputValue;
   private static boolean inputPending;
   /**
    * -1 marks "not computed yet"; getVisibleLineCount fills it once and never recomputes it.
    */
   private static int visibleLineCount = -1;
   /**
    * Pair of row indexes written by setPageBounds and advancePage.
    */
   public static byte pageStart;
   public static byte pageEnd;

   /**
    * Reserves one font-height row above and below the text for the title and footer, so
    * visibleRows = (height - 2 * (15 + fontHeight)) / fontHeight; a 208-pixel height with a
    * 12-pixel font gives 154 / 12 = 12 rows. Scroll is reset to the top.
    */
   private static void setupDialog(int width, int height) {
      padding = 15;
      contentWidth = width - padding * 2;
      lineSpacing = getFontHeight();
      contentTop = padding + lineSpacing;
      contentBottom = padding + lineSpacing;
      visibleRows = (height - contentTop - contentBottom) / lineSpacing;
      pageScroll = 0;
   }

   public static void showDialog(String caption, String text) {
      showDialog(caption, text, ScreenSize.width, ScreenSize.height);
   }

   public static void showDialog(String caption, String text, int width, int height) {
      showDialog(caption, text, width, height, true);
   }

   public static void showDialog(String caption, String text, int width, int height, boolean withFooter) {
      // Without a footer the height is inflated by one font height before the row count is
      // computed, which adds one text row to the page.
      setupDialog(width, withFooter ? height : height + getFontHeight());
      title = caption;
      // Lines are wrapped to contentWidth, the width minus 15 pixels of padding on each side.
      pageLines = Fonts.wrapText(text, Fonts.getFont(), contentWidth);
   }

   public static void scrollDialogUp() {
      if(pageScroll > 0) {
         --pageScroll;
      }

   }

   public static void scrollDialogDown() {
      // Stops once the last line sits on the bottom row, so pageScroll never exceeds
      // pageLines.length - visibleRows; a text shorter than one page never scrolls.
      if(pageScroll + visibleRows < pageLines.length) {
         ++pageScroll;
      }

   }

   public static void drawDialog(Graphics g, boolean fillBackground) {
      drawDialog(g, fillBackground, 0, 0, ScreenSize.width, ScreenSize.height);
   }

   /**
    * Renders the title centered above the visible slice of pageLines and shows arrows only when
    * lines remain above or below; showDialog must have run first so that title and pageLines are
    * set.
    */
   public static void drawDialog(Graphics g, boolean fillBackground, int x, int y, int width, int height) {
      // The clip is widened to the whole screen so drawing is not limited by a clip left on g
      // earlier.
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      if(fillBackground) {
         g.setColor(16565);
         g.fillRect(x, y, width, height);
      }

      g.setColor(16777215);
      g.setFont(Fonts.getFont());
      // contentTop - lineSpacing equals padding, so the title's top sits 2 pixels above the
      // 15-pixel padding line; anchor 17 (TOP | HCENTER) centers it on the area.
      g.drawString(title, x + width / 2, y + contentTop - lineSpacing - 2, 17);
      int row = 0;

      // Draws at most visibleRows lines and stops early at the end of the text; row + pageScroll
      // indexes the source line.
      for(int remaining = pageLines.length - pageScroll; row < visibleRows & row < remaining; ++row) {
         g.drawString(pageLines[row + pageScroll], x + padding, y + contentTop + row * lineSpacing, 20);
      }

      // Arrows sit 133 pixels right of x for a panel, but hug the right screen edge at width - 12
      // when the dialog spans the full screen width.
      int arrowX = x + 133;
      int arrowY = y + contentTop;
      if(width == ScreenSize.width) {
         arrowX = ScreenSize.width - 15 + 3;
      }

      if(pageScroll > 0) {
         UiImageCache.drawArrowUp(g, arrowX, arrowY - 7);
      }

      if(pageScroll + visibleRows < pageLines.length) {
         UiImageCache.drawArrowDown(g, arrowX, arrowY + visibleRows * lineSpacing);
      }

   }

   private static void setupWrappedText(int width, int height) {
      // Unlike setupDialog there is no title row: 15 pixels top and bottom and a line height of
      // font height + 2, so a 153-pixel area with a 12-pixel font gives (153 - 30) / 14 = 8 rows.
      wrapPadding = 15;
      wrapWidth = width - wrapPadding * 2;
      wrapTop = 15;
      wrapBottom = 15;
      wrapLineHeight = Fonts.getFont().getHeight() + 2;
      wrapVisibleRows = (height - wrapTop - wrapBottom) / wrapLineHeight;
      wrapScroll = 0;
   }

   public static void showWrappedText(String text, int width, int height) {
      setupWrappedText(width, height);
      // Wrap width is the area width minus 30 pixels of padding.
      wrappedLines = Fonts.wrapText(text, Fonts.getFont(), wrapWidth);
   }

   public static void scrollWrappedUp() {
      if(wrapScroll > 0) {
         --wrapScroll;
      }

   }

   public static void scrollWrappedDown() {
      if(wrapScroll + wrapVisibleRows < wrappedLines.length) {
         ++wrapScroll;
      }

   }

   // the color argument is ignored; the text is always drawn in white
   public static void drawWrapped(Graphics g, int x, int y, int width, int ignoredColor) {
      drawWrappedText(g, x, y, width, 16777215);
   }

   /**
    * Draws wrappedLines from wrapScroll on in the given color, then places the scroll arrows near
    * the area's horizontal middle, 10 pixels farther out than the first and last text rows.
    */
   public static void drawWrappedText(Graphics g, int x, int y, int width, int color) {
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      g.setFont(Fonts.getFont());
      g.setColor(color);
      int row = 0;

      for(int remaining = wrappedLines.length - wrapScroll; row < wrapVisibleRows & row < remaining; ++row) {
         g.drawString(wrappedLines[row + wrapScroll], x + wrapPadding, y + wrapTop + row * wrapLineHeight, 20);
      }

      int arrowX = x + width / 2 - 3;
      int arrowY = y + wrapTop;
      if(wrapScroll > 0) {
         UiImageCache.drawArrowUp(g, arrowX, arrowY - 7 - 10);
      }

      if(wrapScroll + wrapVisibleRows < wrappedLines.length) {
         UiImageCache.drawArrowDown(g, arrowX, arrowY + wrapVisibleRows * wrapLineHeight + 10);
      }

   }

   private static void setupMenu(int width, int height) {
      // menuBottom reserves an extra font-height row for the hint line that drawMenu draws near
      // the bottom, so fewer text rows fit than in the wrapped view.
      menuPadding = 15;
      menuWidth = width - menuPadding * 2;
      menuTop = 15;
      menuBottom = 15 + getFontHeight();
      menuLineHeight = Fonts.getFont().getHeight() + 2;
      menuVisibleRows = (height - menuTop - menuBottom) / menuLineHeight;
      menuScroll = 0;
   }

   public static void showMenu(String text, byte optionCount) {
      menuItemCount = optionCount;
      // The cursor starts on the last option; with optionCount 0 it becomes -1, which matches no
      // option, so no marker is drawn.
      menuCursor = (byte)(menuItemCount - 1);
      // The menu always lays out in a fixed 132 x 153 area, whatever the screen size.
      setupMenu(132, 153);
      menuLines = Fonts.wrapText(text, Fonts.getFont(), menuWidth);
   }

   public static byte getMenuCursor() {
      return menuCursor;
   }

   public static void scrollMenuUp() {
      // Moving up steps the cursor through the options first and scrolls the text back only once
      // the first option is selected.
      if(menuCursor > 0) {
         --menuCursor;
      } else if(menuScroll > 0) {
         --menuScroll;
      }

   }

   public static void scrollMenuDown() {
      // Moving down scrolls the text until its last line is visible and only then steps the cursor
      // toward the last option.
      if(menuScroll + menuVisibleRows < menuLines.length) {
         ++menuScroll;
      } else if(menuItemCount > 0 && menuCursor < menuItemCount - 1) {
         ++menuCursor;
      }

   }

   public static void drawMenu(Graphics g, int x, int y) {
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      g.setFont(Fonts.getFont());
      g.setColor(16777215);
      int row = 0;

      for(int remaining = menuLines.length - menuScroll; row < menuVisibleRows & row < remaining; ++row) {
         int lineX = x + menuPadding;
         int lineY = y + menuTop + row * menuLineHeight;
         int lineIndex = row + menuScroll;
         // the last menuItemCount lines are selectable options
         int optionIndex = lineIndex - (menuLines.length - menuItemCount);
         // Lines before the option block are plain text; option lines are shifted 17 pixels right
         // to leave room for the pointer image, which is drawn only beside the option at
         // menuCursor.
         if(optionIndex < 0) {
            g.drawString(menuLines[lineIndex], lineX, lineY, 20);
         } else {
            if(optionIndex == menuCursor) {
               g.drawImage(UiImageCache.getMainPoint(), lineX, lineY + 2, 20);
            }

            g.drawString(menuLines[lineIndex], lineX + 17, lineY, 20);
         }
      }

      int arrowX = x + 133;
      int arrowY = y + menuTop;
      if(menuScroll > 0) {
         UiImageCache.drawArrowUp(g, arrowX, arrowY - 7);
      }

      if(menuScroll + menuVisibleRows < menuLines.length) {
         UiImageCache.drawArrowDown(g, arrowX, arrowY + menuVisibleRows * menuLineHeight);
      }

      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      // The hint is centered at x + 66, half of the 132-pixel menu width, one font height above
      // the bottom padding of the 153-pixel area.
      drawText(g, "1 далее", x + 66, y + 153 - 15 - getFontHeight());
   }

   public static void drawWaitScreen(Graphics g) {
      // Once Fonts.frameCount exceeds 600 while GameLoop.state is 2, the fail count is set to 2,
      // the pending flag cleared and the connection dropped; this repeats on every later frame
      // while both conditions hold.
      if(Fonts.frameCount > 600 && GameLoop.state == 2) {
         RequestStatus.setFailCount((byte)2);
         RequestStatus.pending = false;
         NetworkSender.clearConnection();
      }

      drawFrame(g, (ScreenSize.width - 86 >> 1) - 2, 83, 92, 34);
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      g.setColor(16777215);
      StringBuffer text = new StringBuffer("Подождите");
      // Cycles through 0 to 3 dots, advancing every 4 frames: frameCount 13 gives (13 >> 2) % 4 =
      // 3 dots.
      int dotCount = (Fonts.frameCount >> 2) % 4;

      for(byte dot = 0; dot < dotCount; ++dot) {
         text.append(".");
      }

      // The x position comes from the width of the three-dot string, so the text starts at the
      // same spot whatever the dot count; the y centers one font line in a 34-pixel band starting
      // at 80.
      g.drawString(text.toString(), ScreenSize.width - Fonts.font.stringWidth("Подождите...") >> 1, 80 + (34 - Fonts.font.getHeight() >> 1), 20);
   }

   public static int getFontHeight() {
      return Fonts.getFont().getHeight();
   }

   /**
    * Divides 123 pixels by the font height, so a 13-pixel font yields 9 rows. The result is cached
    * on first call, so a later font change is not reflected.
    */
   public static int getVisibleLineCount() {
      if(visibleLineCount == -1) {
         visibleLineCount = 123 / getFontHeight();
      }

      return visibleLineCount;
   }

   /**
    * List rows start 15 pixels below the top of the centered panel.
    */
   public static int getContentTop() {
      return panelTop + 15;
   }

   public static void drawList(Graphics g, String[] items, int selected, int offset, int x) {
      drawList(g, items, selected, offset, x, items.length);
   }

   /**
    * Draws up to getVisibleLineCount items from offset on, in a column 27 pixels right of x; the
    * selected item is tinted and gets the pointer image right-aligned (anchor 24) just before its
    * text.
    */
   public static void drawList(Graphics g, String[] items, int selected, int offset, int x, int count) {
      x += 12;
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      int rowHeight = getFontHeight();
      // fontHeight is read from the font g held before the setFont below, while rowHeight uses
      // Fonts.getFont(); half their difference centers each string in its row.
      int fontHeight = g.getFont().getHeight();
      int top = getContentTop();
      g.setFont(Fonts.getFont());
      int maxRows = getVisibleLineCount();

      // Stops at count as well as at the page size, so count can limit drawing to fewer than
      // items.length entries.
      for(byte row = 0; row < maxRows & row + offset < count; ++row) {
         if(row + offset == selected) {
            g.drawImage(UiImageCache.getMainPoint(), 15 + x - 2, top + row * rowHeight + (rowHeight - fontHeight) / 2 + 2, 24);
            g.setColor(9699257);
         } else {
            g.setColor(16777215);
         }

         g.drawString(items[row + offset], 15 + x, top + row * rowHeight + (rowHeight - fontHeight) / 2, 20);
      }

   }

   public static void drawPlainList(Graphics g, String[] items, int selected, int offset, int x) {
      drawPlainList(g, items, selected, offset, x, items.length);
   }

   /**
    * Same layout as drawList without the pointer image; it also leaves g's current font in place
    * rather than setting Fonts.getFont().
    */
   private static void drawPlainList(Graphics g, String[] items, int selected, int offset, int x, int count) {
      x += 12;
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      int rowHeight = getFontHeight();
      int fontHeight = g.getFont().getHeight();
      int top = getContentTop();
      int remaining = count - offset;

      for(byte row = 0; row < getVisibleLineCount() & row < remaining; ++row) {
         if(row + offset == selected) {
            g.setColor(9699257);
         } else {
            g.setColor(16777215);
         }

         g.drawString(items[row + offset], 15 + x, top + row * rowHeight + (rowHeight - fontHeight) / 2, 20);
      }

   }

   /**
    * Y of a list row's top as drawList lays it out, before the half-height centering offset is
    * added.
    */
   public static int getRowY(int row) {
      return getContentTop() + getFontHeight() * row;
   }

   public static void drawFooterButtons(Graphics g) {
      short y;
      // When Inventory holds anything the buttons move 40 pixels higher, from 16 to 56 pixels
      // above the bottom edge.
      if(Inventory.getCount() > 0) {
         y = (short)(ScreenSize.height - 3 - 53);
      } else {
         y = (short)(ScreenSize.height - 3 - 13);
      }

      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      // Left button at x 2 and right button 28 pixels in from the right edge; the last argument, 0
      // and 13 here versus 26 and 39 in drawFooterButtonsAlt, is the only difference between the
      // two methods.
      UiImageCache.drawButton(g, 2, y, 0, 0);
      UiImageCache.drawButton(g, ScreenSize.width - 3 - 25, y, 0, 13);
   }

   public static void drawFooterButtonsAlt(Graphics g) {
      short y;
      if(Inventory.getCount() > 0) {
         y = (short)(ScreenSize.height - 3 - 53);
      } else {
         y = (short)(ScreenSize.height - 3 - 13);
      }

      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      UiImageCache.drawButton(g, 2, y, 0, 26);
      UiImageCache.drawButton(g, ScreenSize.width - 3 - 25, y, 0, 39);
   }

   /**
    * Anchor 36 (BOTTOM | LEFT) places the left string and 40 (BOTTOM | RIGHT) the right string,
    * both with their bottoms 3 pixels above the area's bottom edge.
    */
   public static void drawLeftRightLabels(Graphics g, String left, String right, int color, int x, int y, int width, int height) {
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      g.setColor(color);
      g.drawString(left, x + 3, y + height - 3, 36);
      g.drawString(right, x + width - 4, y + height - 3, 40);
   }

   /**
    * Grows the rectangle by 4 pixels left and right and 3 above and below so the border surrounds
    * the given content area, fills the interior, draws five 1-pixel border rings, and finishes
    * with one corner image per corner.
    */
   public static void drawFrame(Graphics g, int x, int y, int width, int height) {
      x -= 4;
      y -= 3;
      width += 8;
      height += 6;
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      g.setColor(9726464);
      g.fillRect(x + 4, y + 4, width - 8, height - 8);
      // Rings run from inset 0 to 4, each one pixel further inside than the last.
      drawFrameBorder(g, 7877412, 0, x, y, width, height);
      drawFrameBorder(g, 16770209, 1, x, y, width, height);
      drawFrameBorder(g, 16758528, 2, x, y, width, height);
      drawFrameBorder(g, 7877412, 3, x, y, width, height);
      drawFrameBorder(g, 7229184, 4, x, y, width, height);
      // Corners are drawn last so they cover the ends of the border lines; the other three corners
      // reuse the same image by passing a transform code to Fonts.drawImage.
      g.drawImage(UiImageCache.getFrameCornerImage(), x, y, 20);
      Fonts.drawImage(g, UiImageCache.getFrameCornerImage(), x + width - 14, y, 8192);
      Fonts.drawImage(g, UiImageCache.getFrameCornerImage(), x, y + height - 14, 16384);
      Fonts.drawImage(g, UiImageCache.getFrameCornerImage(), x + width - 14, y + height - 14, 180);
   }

   /**
    * Draws one ring at the given inset: horizontal lines start 10 pixels in and vertical lines
    * start 14 pixels down, leaving the corners to the corner images; the bottom line is also
    * shifted left by the inset.
    */
   private static void drawFrameBorder(Graphics g, int color, int inset, int x, int y, int width, int height) {
      g.setColor(color);
      g.fillRect(x + 10, y + inset, width - 20, 1);
      g.fillRect(x + 10 - inset, y + height - 1 - inset, width - 20, 1);
      g.fillRect(x + inset, y + 14, 1, height - 20);
      g.fillRect(x + width - inset - 1, y + 14, 1, height - 20);
   }

   /**
    * Shows at most 5 lines at once and always starts scrolled to the top.
    */
   public static void setupTextList(String text) {
      visibleLines = 5;
      minVisibleLines = 1;
      scrollOffset = 0;
      int frameWidth = ScreenSize.width - 8;
      listX = 20;
      listWidth = frameWidth - 32;
      listLineHeight = Fonts.getFont().getHeight() + 2;
      scrollOffset = 0;
      listLines = Fonts.wrapText(text, Fonts.getFont(), listWidth);
      // listY centers the shown block vertically: 3 lines of 14 pixels on a 208-pixel screen give
      // (208 - 42) >> 1 = 83; a longer text is centered as if it had exactly 5 lines.
      if(listLines.length <= visibleLines) {
         listY = ScreenSize.height - listLineHeight * listLines.length >> 1;
      } else {
         listY = ScreenSize.height - listLineHeight * visibleLines >> 1;
      }

   }

   /**
    * Keys 5, 21 and 22 close the list, clearing dialogOpen and returning true; 3 scrolls up and 1
    * scrolls down; every other key is ignored, and every key except the closing ones returns
    * false.
    */
   public static boolean handleKey(int key) {
      if(key != 5 && key != 21 && key != 22) {
         if(key == 3) {
            scrollListUp();
         } else if(key == 1) {
            scrollListDown();
         }

         return false;
      } else {
         dialogOpen = false;
         return true;
      }
   }

   public static void scrollListUp() {
      if(scrollOffset > 0) {
         --scrollOffset;
      }

   }

   public static void scrollListDown() {
      if(scrollOffset + visibleLines < listLines.length) {
         ++scrollOffset;
      }

   }

   public static void drawTextList(Graphics g) {
      drawTextList(g, listY);
   }

   /**
    * The frame covers the shown rows plus 12 pixels and starts 4 pixels above the text top; at
    * least minVisibleLines rows are framed, so an empty text still gets a one-row frame.
    */
   private static void drawTextList(Graphics g, int top) {
      g.setColor(16565);
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      int rows = listLines.length > visibleLines?visibleLines:listLines.length;
      if(rows < minVisibleLines) {
         rows = minVisibleLines;
      }

      drawFrame(g, listX, top - 4, listWidth, listLineHeight * rows + 8 + 4);
      g.setColor(16777215);
      g.setFont(Fonts.getFont());
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);

      // Also capped by listLines.length, so an empty text draws nothing inside its frame.
      for(int row = 0; row < rows & row < listLines.length; ++row) {
         g.drawString(listLines[scrollOffset + row], listX, top + row * listLineHeight, 20);
      }

      // Only a down arrow is drawn, roughly centered under the text block; this view draws no up
      // arrow.
      if(scrollOffset + visibleLines < listLines.length) {
         UiImageCache.drawArrowDown(g, listX + listWidth / 2 - 3, top + listLineHeight * visibleLines + 2);
      }

   }

   public static void showYesNo(String text, byte position) {
      showConfirm(text, "Да", "Нет", position);
   }

   /**
    * Position 0 uses the right panel, 1 a panel at x 33 and 2 a horizontally centered one, each
    * 132 wide; any other value keeps left and width at 0. The text area is inset 16 pixels on both
    * sides.
    */
   public static void showConfirm(String text, String yes, String no, byte position) {
      int left = 0;
      int width = 0;
      if(position == 0) {
         left = rightPanelX;
         width = 132;
      } else if(position == 2) {
         left = ScreenSize.width - 132 >> 1;
         width = 132;
      } else if(position == 1) {
         left = 33;
         width = 132;
      }

      dialogX = left + 16;
      dialogWidth = width - 32;
      textLineHeight = Fonts.getFont().getHeight() + 1;
      dialogLines = Fonts.wrapText(text, Fonts.getFont(), dialogWidth);
      // Centers only the text lines vertically; drawConfirm's frame adds one more line below for
      // the labels. 4 lines of 13 pixels on a 208-pixel screen give (208 - 52) >> 1 = 78.
      dialogY = ScreenSize.height - textLineHeight * dialogLines.length >> 1;
      yesLabel = yes;
      noLabel = no;
   }

   public static void drawConfirm(Graphics g) {
      g.setColor(16565);
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      int lineCount = dialogLines.length;
      // Frame height is lineCount + 1 lines so the label row fits inside.
      drawFrame(g, dialogX, dialogY, dialogWidth, textLineHeight * (lineCount + 1));
      g.setColor(16777215);
      g.setFont(Fonts.getFont());
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);

      for(int line = 0; line < lineCount; ++line) {
         g.drawString(dialogLines[line], dialogX, dialogY + line * textLineHeight, 20);
      }

      // The yes label is left-aligned 4 pixels in and the no label right-aligned (anchor 24) 5
      // pixels from the right edge, both on the row after the text.
      g.drawString(yesLabel, dialogX + 4, dialogY + lineCount * textLineHeight, 20);
      g.drawString(noLabel, dialogX + dialogWidth - 5, dialogY + lineCount * textLineHeight, 24);
   }

   /**
    * index is 1-based; 0 or a value past the table's length throws ArrayIndexOutOfBoundsException.
    */
   public static String getLabel(byte index) {
      return labelNames[index - 1];
   }

   public static String getTypeName(byte group, byte type) {
      return typeNames[group - 1][type - 1];
   }

   /**
    * group is 1-based, rank 0-based.
    */
   public static String getRankName(byte group, byte rank) {
      return rankNames[group - 1][rank];
   }

   public static String getItemName(short id) {
      return DataFiles.getInstance().getString(id);
   }

   /**
    * The shorter overloads default to showing the normal price, hiding the gold price and charging
    * 100 percent.
    */
   public static StringBuffer buildItemDescription(String name, String note, Item2 item) {
      return buildItemDescription(name, note, item, true, false, (byte)100);
   }

   public static StringBuffer buildItemDescription(String name, String note, Item2 item, boolean showPrice) {
      return buildItemDescription(name, note, item, showPrice, false, (byte)100);
   }

   public static StringBuffer buildItemDescription(String name, String note, Item2 item, boolean showPrice, boolean showGoldPrice) {
      return buildItemDescription(name, note, item, showPrice, showGoldPrice, (byte)100);
   }

   // "/m" marks a line break in the resulting text
   public static StringBuffer buildItemDescription(String name, String note, Item2 item, boolean showPrice, boolean showGoldPrice, byte pricePercent) {
      // Builds the name and plus level, requirement and stat lines, attribute lines, price lines,
      // the note and finally the durability line, in that order. Requirements and stats are listed
      // only for item types 0 to 9, 16 and 19; type 12 suppresses the normal price; other types
      // get only prices and the note. note must not be null, because equals is called on it.
      ItemTemplate data = ItemCatalog.get(item.id);
      StringBuffer text = new StringBuffer();
      // The name is padded with one space on each side.
      text.append(new StringBuffer(" ").append(name).append(" ").toString());
      if(item.plusLevel > 0) {
         text.append("+");
         text.append(item.plusLevel);
      }

      byte type = item.getType();
      String durabilityText = "";
      int maxDurability = 0;
      switch(type) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 16:
      case 19:
         boolean requirementShown = false;
         byte firstBonus = item.bonusValues[0];
         byte secondBonus = item.bonusValues[1];
         // A requiredClass or requiredType of 3 prints nothing, like 0; drawItemGrid likewise
         // treats 3 as matching any class or type.
         if(data.requiredClass > 0 & data.requiredClass != 3) {
            requirementShown = true;
            text.append("/m");
            text.append(getLabel(data.requiredClass));
         }

         byte rank;
         // For type 16 with a positive rank, the rank name is appended right after the class
         // label, with requiredClass as the group.
         if(type == 16 && (rank = data.rank) > 0) {
            text.append(getRankName(data.requiredClass, rank));
         }

         if(data.requiredType > 0 & data.requiredType != 3) {
            requirementShown = true;
            text.append(":");
            text.append(getTypeName(data.requiredClass, data.requiredType));
         }

         // The level shares the requirement line, joined with "/", when a class or type was
         // printed; otherwise it opens a new line.
         if(data.requiredLevel > 0) {
            if(requirementShown) {
               text.append("/");
            } else {
               text.append("/m");
            }

            text.append(new StringBuffer("Уровень:").append(data.requiredLevel).toString());
         }

         if(data.requiredAgility > 0) {
            text.append("/m");
            text.append(new StringBuffer("Ловкость: ").append(data.requiredAgility).toString());
         }

         if(data.requiredStrength > 0) {
            text.append("/m");
            text.append(new StringBuffer("Сила:").append(data.requiredStrength).toString());
         }

         if(data.requiredIntelligence > 0) {
            text.append("/m");
            text.append(new StringBuffer("Интеллект:").append(data.requiredIntelligence).toString());
         }

         // bonusKind picks which stats receive the two bonus values: 3 adds the second to dodge
         // and the first to defense, 1 adds them to attack min and max, 2 to magic attack min and
         // max. A bonus of 0 or below is not shown.
         byte bonusKind = item.bonusKind;
         if(item.dodge > 0) {
            text.append("/m");
            text.append(new StringBuffer("Уклон: ").append(item.dodge).toString());
            if(bonusKind == 3 && secondBonus > 0) {
               text.append("+");
               text.append(secondBonus);
            }
         }

         if(item.defense > 0) {
            text.append("/m");
            text.append(new StringBuffer("Защита:").append(item.defense).toString());
            if(bonusKind == 3 && firstBonus > 0) {
               text.append("+");
               text.append(firstBonus);
            }
         }

         if(item.attackMin > 0) {
            text.append("/m");
            text.append(new StringBuffer("Атака:").append(item.attackMin).toString());
            if(bonusKind == 1 && firstBonus > 0) {
               text.append("+");
               text.append(firstBonus);
            }

            // Min and max are joined by a newline character, not by the "/m" marker.
            text.append(new StringBuffer("\n").append(item.attackMax).toString());
            if(bonusKind == 1 && secondBonus > 0) {
               text.append("+");
               text.append(secondBonus);
            }
         }

         if(item.magicAttackMin > 0) {
            text.append("/m");
            text.append(new StringBuffer("Дьявол").append(item.magicAttackMin).toString());
            if(bonusKind == 2 && firstBonus > 0) {
               text.append("+");
               text.append(firstBonus);
            }

            text.append(new StringBuffer("\n").append(item.magicAttackMax).toString());
            if(bonusKind == 2 && secondBonus > 0) {
               text.append("+");
               text.append(secondBonus);
            }
         }

         // Each attribute with a type above 0 opens a new line; types 23 and 24 print a fixed text
         // without a value, and 20 to 22 and 25 to 39 append a percent sign to the value.
         byte attributeCount = (byte)item.attributeTypes.length;

         for(byte index = 0; index < attributeCount; ++index) {
            if(item.attributeTypes[index] > 0) {
               text.append("/m");
            }

            switch(item.attributeTypes[index]) {
            case 1:
               text.append(new StringBuffer("Востановление HP ").append(item.attributeValues[index]).toString());
               break;
            case 2:
               text.append(new StringBuffer("Регенерация \u041d\u0420").append(item.attributeValues[index]).toString());
               break;
            case 3:
               text.append(new StringBuffer("Востановление MP ").append(item.attributeValues[index]).toString());
               break;
            case 4:
               text.append(new StringBuffer("Регенерация \u041c\u0420").append(item.attributeValues[index]).toString());
               break;
            case 5:
               text.append(new StringBuffer("Дополнительные силы").append(item.attributeValues[index]).toString());
               break;
            case 6:
               text.append(new StringBuffer("Дополнительная Ловкость").append(item.attributeValues[index]).toString());
               break;
            case 7:
               text.append(new StringBuffer("Дополнительный интеллект").append(item.attributeValues[index]).toString());
               break;
            case 8:
               text.append(new StringBuffer("Дополнительная атака ").append(item.attributeValues[index]).toString());
               break;
            case 9:
               text.append(new StringBuffer("Дополнительная точность").append(item.attributeValues[index]).toString());
               break;
            case 10:
               text.append(new StringBuffer("Дополнительная защита").append(item.attributeValues[index]).toString());
               break;
            case 11:
               text.append(new StringBuffer("Плюс HP ").append(item.attributeValues[index]).toString());
               break;
            case 12:
               text.append(new StringBuffer("Дополнительная защита от Волшебства").append(item.attributeValues[index]).toString());
               break;
            case 13:
               text.append(new StringBuffer("Плюс MP ").append(item.attributeValues[index]).toString());
               break;
            case 14:
               text.append(new StringBuffer("Дополнительный уклон").append(item.attributeValues[index]).toString());
               break;
            case 15:
               text.append(new StringBuffer("Увеличение Скорости").append(item.attributeValues[index]).toString());
               break;
            case 16:
               text.append(new StringBuffer("Дополнительная волшебная мощь").append(item.attributeValues[index]).toString());
               break;
            case 17:
               text.append(new StringBuffer("Дополнительная Волшебная атака").append(item.attributeValues[index]).toString());
               break;
            case 18:
               text.append(new StringBuffer("Дополнительный опыт ").append(item.attributeValues[index]).toString());
               break;
            case 19:
               text.append(new StringBuffer("Дополнительные деньги ").append(item.attributeValues[index]).toString());
               break;
            case 20:
               text.append(new StringBuffer("Востановление HP ").append(item.attributeValues[index]).append("%").toString());
               break;
            case 21:
               text.append(new StringBuffer("Востановление MP ").append(item.attributeValues[index]).append("%").toString());
               break;
            case 22:
               text.append(new StringBuffer("Восстановление HPMP").append(item.attributeValues[index]).append("%").toString());
               break;
            case 23:
               text.append("Другая сторона игнорирует");
               break;
            case 24:
               text.append("Игнорирование защиты");
               break;
            case 25:
               text.append(new StringBuffer("Дополнительная Атака ").append(item.attributeValues[index]).append("%").toString());
               break;
            case 26:
               text.append(new StringBuffer("Дополнительный вред Ловкостью").append(item.attributeValues[index]).append("%").toString());
               break;
            case 27:
               text.append(new StringBuffer("Дополнительный магический вред").append(item.attributeValues[index]).append("%").toString());
               break;
            case 28:
               text.append(new StringBuffer("Плюс HP ").append(item.attributeValues[index]).append("%").toString());
               break;
            case 29:
               text.append(new StringBuffer("Плюс MP ").append(item.attributeValues[index]).append("%").toString());
               break;
            case 30:
               text.append(new StringBuffer("Дополнительная атака").append(item.attributeValues[index]).append("%").toString());
               break;
            case 31:
               text.append(new StringBuffer("Дополнительная Ловкость").append(item.attributeValues[index]).append("%").toString());
               break;
            case 32:
               text.append(new StringBuffer("Дополнительный интеллект").append(item.attributeValues[index]).append("%").toString());
               break;
            case 33:
               text.append(new StringBuffer("Дополнительная атака ").append(item.attributeValues[index]).append("%").toString());
               break;
            case 34:
               text.append(new StringBuffer("Дополнительная Точность ").append(item.attributeValues[index]).append("%").toString());
               break;
            case 35:
               text.append(new StringBuffer("Дополнительная защита").append(item.attributeValues[index]).append("%").toString());
               break;
            case 36:
               text.append(new StringBuffer("Дополнительная защита от Волшебства").append(item.attributeValues[index]).append("%").toString());
               break;
            case 37:
               text.append(new StringBuffer("Дополнительный уклон ").append(item.attributeValues[index]).append("%").toString());
               break;
            case 38:
               text.append(new StringBuffer("Дополнительная Волшебная атака").append(item.attributeValues[index]).append("%").toString());
               break;
            case 39:
               text.append(new StringBuffer("Дополнительный опыт").append(item.attributeValues[index]).append("%").toString());
               break;
            // A type above 39 still gets its line break but no text.
            default:
               break;
            }
         }

         // The durability line is prepared here but appended only at the very end, after prices
         // and note; an item whose template has no maximum durability gets none.
         if((maxDurability = ItemCatalog.get(item.id).maxDurability) > 0) {
            durabilityText = new StringBuffer(String.valueOf(durabilityText)).append("/m").toString();
            durabilityText = new StringBuffer(String.valueOf(durabilityText)).append("Выносливость:").append(item.durability).append("/").append(maxDurability).toString();
         }
         break;
      // Type 12 never shows the normal price, whatever showPrice says.
      case 12:
         showPrice = false;
         break;
      default:
         break;
      }

      // The price scales with percent and remaining durability: price * percent * durability /
      // (100 * maxDurability). 5000 at 100 percent with 30 of 60 durability gives 5000 * 100 * 30
      // / 6000 = 2500.
      if(showPrice && item.price > 0) {
         short durability = item.durability;
         // maxDurability is still 0 for types outside the stat branch and for items without
         // durability; setting both to 1 avoids dividing by zero and leaves the full scaled price.
         if(maxDurability == 0) {
            maxDurability = 1;
            durability = 1;
         }

         int price = item.price * pricePercent * durability / (100 * maxDurability);
         text.append("/m");
         text.append(new StringBuffer("Цена: ").append(formatMoney(price)).toString());
      }

      // The gold price is printed raw after a colon, not through formatMoney.
      if(showGoldPrice && item.goldPrice > 0) {
         text.append("/m");
         text.append("Цена: ").append(new StringBuffer(":").append(item.goldPrice).toString());
      }

      if(!note.equals("")) {
         text.append("/m");
         text.append(note);
      }

      // The reference comparison works because durabilityText is either the "" literal it started
      // as or a newly built string.
      if(durabilityText != "") {
         text.append(durabilityText);
      }

      return text;
   }

   /**
    * Draws one column of up to imageRowsVisible slots starting at offset, then scroll arrows when
    * there are more images than fit.
    */
   private static void drawImageGrid(Graphics g, int x, int y, int count, int offset, int selected, Image[] images, boolean hideCursor, boolean flag) {
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      int remaining = count - offset;

      for(int row = 0; row < imageRowsVisible & row < remaining; ++row) {
         drawImageSlot(g, x, y, row, offset, selected, images[offset + row], hideCursor);
      }

      if(count > imageRowsVisible) {
         drawImageGridScroll(g, x, y, count, offset);
      }

   }

   /**
    * Draws one slot background, the icon 6 pixels in and 5 down when there is one, and the pointer
    * when this slot is selected and hideCursor is false. The pointer goes 9 pixels left of a slot
    * in the screen's right half, and mirrored through a transform code 32 pixels right of x
    * otherwise.
    */
   public static void drawImageSlot(Graphics g, int x, int y, int row, int offset, int selected, Image icon, boolean hideCursor) {
      // Rows are 24 pixels apart. The slot image depends on GameState.state.
      int slotY = y + row * 24 + 1;
      if(GameState.state == 4) {
         g.drawImage(UiImageCache.getNpcMenuDi(), x, slotY, 20);
      } else {
         g.drawImage(UiImageCache.getUserMenuDi(), x, slotY, 20);
      }

      if(icon != null) {
         g.drawImage(icon, x + 6, slotY + 5, 20);
      }

      if(selected == offset + row && !hideCursor) {
         if(x > ScreenSize.width >> 1) {
            g.drawImage(UiImageCache.getMainPoint(), x - 14 + 5, slotY + 9, 20);
         } else {
            Fonts.drawImage(g, UiImageCache.getMainPoint(), x + 37 - 5, slotY + 9, 8192);
         }

      }
   }

   /**
    * Up arrow 11 pixels above y when offset > 0; down arrow 4 pixels below the last visible row
    * when rows remain below.
    */
   public static void drawImageGridScroll(Graphics g, int x, int y, int count, int offset) {
      if(offset > 0) {
         UiImageCache.drawArrowUp(g, x + 18 - 3, y - 4 - 7);
      }

      if(offset + imageRowsVisible < count) {
         UiImageCache.drawArrowDown(g, x + 18 - 3, y + imageRowsVisible * 24 + 4);
      }

   }

   public static void drawText(Graphics g, String text, int x, int y) {
      drawText(g, text, x, y, true);
   }

   /**
    * Draws text centered at x (anchor 17) in one fixed color, wrapped in parentheses unless
    * parenthesize is false.
    */
   public static void drawText(Graphics g, String text, int x, int y, boolean parenthesize) {
      g.setColor(11121663);
      g.setFont(Fonts.getFont());
      if(parenthesize) {
         text = new StringBuffer("(").append(text).append(")").toString();
      }

      g.drawString(text, x, y, 17);
   }

   /**
    * Draws only the arrows for a list whose rows start at y + top: up when offset > 0, down when
    * offset + visible < total, each pulled 5 pixels toward the rows.
    */
   public static void drawScrollableFrame(Graphics g, int x, int y, int top, int total, int offset, int visible, int lineHeight) {
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      int arrowX = x + 133;
      int arrowY = y + top;
      short arrowInset = 5;
      if(offset > 0) {
         UiImageCache.drawArrowUp(g, arrowX, arrowY + arrowInset - 7);
      }

      if(offset + visible < total) {
         UiImageCache.drawArrowDown(g, arrowX, arrowY + visible * lineHeight - arrowInset);
      }

   }

   public static boolean isDialogOpen() {
      return dialogOpen;
   }

   public static void setDialogOpen(boolean open) {
      dialogOpen = open;
   }

   public static boolean isConfirmed() {
      return confirmed;
   }

   public static void setConfirmed(boolean value) {
      confirmed = value;
   }

   public static int getSelectedIndex() {
      return selectedIndex;
   }

   public static void setSelectedIndex(int index) {
      selectedIndex = index;
   }

   public static int getColumnCount() {
      return columnCount;
   }

   private static int getSlotSize() {
      return slotSize;
   }

   private static int getGridLeft() {
      return gridLeft;
   }

   private static int getGridTop() {
      return gridTop;
   }

   public static int getSlotOffset() {
      return slotOffset;
   }

   public static byte getSelectedSlot() {
      return selectedSlot;
   }

   /**
    * With reset, returns to the first page and selects item 0, or -1 when empty. Otherwise it
    * keeps the selection valid after count changed: -1 when empty, or the last item when the
    * selection fell off the end, turning back one page if that item now lies before slotOffset.
    */
   public static void resetSlotSelection(boolean reset, int count) {
      if(reset) {
         slotOffset = 0;
         selectedSlot = (byte)(count > 0?0:-1);
      } else if(count <= 0) {
         selectedSlot = -1;
      } else if(selectedSlot >= count) {
         selectedSlot = (byte)(count - 1);
         if(slotOffset > selectedSlot) {
            slotOffset -= columnCount * slotSize;
         }
      }

   }

   public static void setupSlotGrid() {
      columnCount = 4;
      // slotSize is the number of 22-pixel rows that fit in 123 pixels minus one font line; a
      // 13-pixel font gives (123 - 13) / 22 = 5 rows.
      slotSize = (123 - getFontHeight() * 1) / 22;
      // Four 22-pixel columns are centered in 132 pixels: (132 - 88) / 2 = 22.
      gridLeft = (132 - columnCount * 22) / 2;
      // The rows are centered vertically in the leftover space below the 15-pixel padding; with
      // the numbers above the leftover is 0 and gridTop is 15.
      gridTop = 15 + (123 - getFontHeight() * 1 - slotSize * 22) / 2;
      slotOffset = 0;
      selectedSlot = -1;
   }

   public static void setSelectedSlot(byte slot) {
      selectedSlot = slot;
   }

   public static void setSlotOffset(int offset) {
      slotOffset = offset;
   }

   /**
    * Direction 3 moves up a row, 1 down a row, 0 left and 2 right; left and right stay within the
    * current row and never wrap. Up and down turn the page when the selection leaves it. Nothing
    * changes when count is 0.
    */
   public static void moveSlotSelection(int direction, int count) {
      if(count > 0) {
         // A stale selection is clamped to the last item before moving.
         if(selectedSlot >= count) {
            selectedSlot = (byte)(count - 1);
         }

         if(direction == 3) {
            if(selectedSlot - columnCount >= 0) {
               selectedSlot = (byte)(selectedSlot - columnCount);
               if(slotOffset > selectedSlot) {
                  slotOffset -= columnCount * slotSize;
               }
            }
         } else if(direction == 1) {
            // Moving down needs a later row to exist; landing past the last item selects the last
            // item. With 4 columns, 5 rows, 23 items and slot 18 selected: 18 / 4 = 4 < 22 / 4 =
            // 5, so the selection becomes 22 and, since 0 + 20 <= 22, slotOffset becomes 20.
            if(selectedSlot / columnCount < (count - 1) / columnCount) {
               selectedSlot = (byte)(selectedSlot + columnCount);
               if(selectedSlot >= count) {
                  selectedSlot = (byte)(count - 1);
               }

               if(slotOffset + columnCount * slotSize <= selectedSlot) {
                  slotOffset += columnCount * slotSize;
               }
            }
         } else if(direction == 0) {
            if(selectedSlot % columnCount > 0) {
               selectedSlot = (byte)(selectedSlot - 1);
            }
         } else if(direction == 2 & selectedSlot % columnCount < columnCount - 1 & selectedSlot < count - 1) {
            // Right stops at the last column and at the last item.
            selectedSlot = (byte)(selectedSlot + 1);
         }

      }
   }

   /**
    * Draws slot backgrounds, item icons, the pointer with a tooltip for the selected item, scroll
    * arrows and optionally the money bar. With indexed set, slot i shows items[indices[i]], so one
    * items array can be shown filtered or reordered; otherwise slot i shows items[i].
    */
   private static void drawItemGrid(Graphics g, int x, int y, int count, int slotCount, int[] indices, Item2[] items, boolean indexed, boolean showMoney, byte priceMode, byte pricePercent, boolean showStack) {
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);

      int column;
      int slot;
      // Backgrounds are drawn for up to slotCount slots even when fewer items exist; the break
      // ends only the current column's row loop, since later rows have higher slot numbers.
      for(column = 0; column < columnCount; ++column) {
         for(int row = 0; row < getSlotSize(); ++row) {
            slot = column + row * columnCount + slotOffset;
            if(slot >= slotCount) {
               break;
            }

            // With no items no slot is highlighted.
            int selected = slot == getSelectedSlot()?1:0;
            if(count <= 0) {
               selected = 0;
            }

            g.drawImage(selected != 0?UiImageCache.getImage14():UiImageCache.getImage13(), x + getGridLeft() + column * 22 + 1, y + getGridTop() + row * 22 + 1, 20);
         }
      }

      ItemTemplate data;
      Item2 item;
      if(count > 0) {
         int visibleSlots = columnCount * getSlotSize();

         // Icons are drawn only for the visible page and only up to count items.
         for(int index = 0; index < visibleSlots & index + slotOffset < count; ++index) {
            int cellX = x + getGridLeft() + index % columnCount * 22;
            int cellY = y + getGridTop() + index / columnCount * 22;
            if(!indexed) {
               item = items[index + slotOffset];
            } else {
               item = items[indices[index + slotOffset]];
            }

            if(item != null && item.id != 0) {
               data = ItemCatalog.get(item);
               PlayerData player = PlayerData.getInstance();
               boolean usable = true;
               // An item is usable when its template's class and type equal the player's or are 3
               // and the player's level reaches the required one; an item without a template
               // counts as usable.
               if(data != null) {
                  usable = player.stats.sideGroup == data.requiredClass || data.requiredClass == 3;
                  usable = usable & (player.stats.sideId == data.requiredType || data.requiredType == 3);
                  usable = usable & player.stats.level >= data.requiredLevel;
               }

               // items the player cannot use get a red background
               if(!usable && getSelectedSlot() != index + slotOffset) {
                  // The selected slot is left out, so its highlighted background stays visible.
                  g.setColor(10485760);
                  g.fillRect(cellX + 11 - 10, cellY + 11 - 10, 20, 20);
               }

               // The flag is cleared before each icon; when drawIcon sets it, the remaining icons
               // are skipped for this draw.
               IconRenderer.setInterrupted(false);
               IconRenderer.drawIcon(g, data, cellX + 11 - 10, cellY + 11 - 10);
               if(IconRenderer.isInterrupted()) {
                  break;
               }
            }
         }
      }

      if(count > 0) {
         // index is the selected slot's position on the visible page.
         int index = getSelectedSlot() - slotOffset;
         int cellX = x + getGridLeft() + index % columnCount * 22;
         int cellY = y + getGridTop() + index / columnCount * 22;
         Fonts.drawImage(g, UiImageCache.getMainPoint(), cellX + 14, cellY + 12, 8192);
         // The tooltip has one line, or two when priceMode adds a price. Near the bottom it flips
         // above the pointer: with 5 rows and 2 lines, a selection in row 3 or 4 moves cellY up by
         // 3 * 22 - 5 = 61; elsewhere cellY moves down by 10.
         int tooltipLines = priceMode > 0?2:1;
         if(index / columnCount >= getSlotSize() - tooltipLines) {
            cellY -= (1 + tooltipLines) * 22 - 5;
         } else {
            cellY += 10;
         }

         if(!indexed) {
            item = items[index + slotOffset];
         } else {
            item = items[indices[index + slotOffset]];
         }

         short id;
         if(item != null && (id = item.id) != 0) {
            StringBuffer label;
            (label = new StringBuffer()).append(ItemNames.getName(id));
            if(showStack && item.isStackable()) {
               label.append("*");
               label.append(item.count);
            }

            if(!item.isStackable() && item.plusLevel > 0) {
               label.append("+");
               label.append(item.plusLevel);
            }

            int textX = cellX + 14;
            int textWidth = Fonts.textWidth(label.toString(), g.getFont());
            int price = 1;
            int priceWidth;
            // With priceMode 1 the price line uses price * percent / 100 and widens the tooltip
            // when it is wider than the name.
            if(priceMode == 1 && (priceWidth = Fonts.textWidth(formatMoney(price = item.price * pricePercent / 100), g.getFont())) > textWidth) {
               textWidth = priceWidth;
            }

            // A tooltip that would pass the grid's right edge is shifted left so it ends there.
            int gridRight = x + getGridLeft() + getColumnCount() * 22;
            if(textX + textWidth >= gridRight) {
               textX = gridRight - textWidth;
            }

            int fontHeight = g.getFont().getHeight();
            g.setColor(0);
            // A black box, 1 pixel larger on each side, sits behind the text, whose color comes
            // from Item2.getColor.
            g.fillRect(textX - 1, cellY + 22 - 1, textWidth + 2, fontHeight * tooltipLines + 2);
            g.setColor(Item2.getColor(item));
            g.drawString(label.toString(), textX, cellY + 22, 20);
            if(priceMode == 1) {
               g.drawString(formatMoney(price), textX, cellY + fontHeight + 22, 20);
            }
         }
      }

      if(count > 0) {
         // Arrows sit 133 pixels right of x, at the grid's top and 7 pixels above its bottom.
         int arrowX = x + 133;
         if(getSlotOffset() > 0) {
            UiImageCache.drawArrowUp(g, arrowX, y + getGridTop());
         }

         if(getSlotOffset() + getSlotSize() * getColumnCount() < count) {
            UiImageCache.drawArrowDown(g, arrowX, y + getGridTop() + getSlotSize() * 22 - 7);
         }
      }

      // The money bar is placed from panelTop, not from y.
      if(showMoney) {
         drawMoneyBar(g, x, panelTop, 16777215);
      }

   }

   public static void drawItemGrid(Graphics g, int x, int y, int count, int slotCount, Item2[] items, boolean showMoney, byte priceMode, boolean showStack) {
      drawItemGrid(g, x, y, count, slotCount, (int[])null, items, false, showMoney, priceMode, (byte)100, showStack);
   }

   public static void drawItemGrid(Graphics g, int x, int y, int count, int slotCount, Item2[] items, boolean showMoney, byte priceMode, byte pricePercent, boolean showStack) {
      drawItemGrid(g, x, y, count, slotCount, (int[])null, items, false, showMoney, priceMode, pricePercent, showStack);
   }

   public static void drawItemGrid(Graphics g, int x, int y, int count, int slotCount, int[] indices, Item2[] items, boolean showMoney, byte priceMode, boolean showStack) {
      drawItemGrid(g, x, y, count, slotCount, indices, items, true, showMoney, priceMode, (byte)100, showStack);
   }

   private static int getGridColumnsValue() {
      return gridColumns;
   }

   private static int getGridRowsSize() {
      return gridRows;
   }

   private static int getGridXValue() {
      return gridX;
   }

   private static int getGridYValue() {
      return gridY;
   }

   private static int getGridScrollValue() {
      return gridScroll;
   }

   public static byte getSelectedCell() {
      return selectedCell;
   }

   /**
    * Like resetSlotSelection, except that a selection past the end steps back by only one cell
    * instead of jumping to the last item, and no page change happens when that leaves -1.
    */
   public static void resetCellSelection(boolean reset, int count) {
      if(reset) {
         gridScroll = 0;
         selectedCell = (byte)(count > 0?0:-1);
      } else if(count <= 0) {
         selectedCell = -1;
      } else if(selectedCell >= count) {
         --selectedCell;
         if(selectedCell != -1 && gridScroll > selectedCell) {
            gridScroll -= gridColumns * gridRows;
         }
      }

   }

   public static void setupCellGrid() {
      gridColumns = 4;
      // Rows of 24-pixel cells that fit in 123 pixels minus one font line: a 13-pixel font gives
      // 110 / 24 = 4. gridX centers 4 columns in 132 pixels, (132 - 96) / 2 = 18, and gridY
      // centers the rows in 153 pixels minus the font line, (153 - 13 - 96) / 2 = 22.
      gridRows = (123 - getFontHeight()) / 24;
      gridX = (132 - gridColumns * 24) / 2;
      gridY = (153 - getFontHeight() - gridRows * 24) / 2;
      gridScroll = 0;
   }

   public static void setSelectedCell(byte cell) {
      selectedCell = cell;
   }

   /**
    * Same direction codes and paging as moveSlotSelection, without first clamping a stale
    * selection.
    */
   public static void moveCellSelection(int direction, int count) {
      if(count > 0) {
         if(direction == 3) {
            if(selectedCell - gridColumns >= 0) {
               selectedCell = (byte)(selectedCell - gridColumns);
               if(gridScroll > selectedCell) {
                  gridScroll -= gridColumns * gridRows;
               }
            }
         } else if(direction == 1) {
            if(selectedCell / gridColumns < (count - 1) / gridColumns) {
               selectedCell = (byte)(selectedCell + gridColumns);
               if(selectedCell >= count) {
                  selectedCell = (byte)(count - 1);
               }

               if(gridScroll + gridColumns * gridRows <= selectedCell) {
                  gridScroll += gridColumns * gridRows;
               }
            }
         } else if(direction == 0) {
            if(selectedCell % gridColumns > 0) {
               selectedCell = (byte)(selectedCell - 1);
            }
         } else if(direction == 2 & selectedCell % gridColumns < gridColumns - 1 & selectedCell < count - 1) {
            selectedCell = (byte)(selectedCell + 1);
         }

      }
   }

   /**
    * Same scheme as drawItemGrid on 24-pixel cells, without the usable tint, price line or money
    * bar; backgrounds stop at cell 50, and the tooltip shows a stack count for every stackable
    * item.
    */
   public static void drawCellGrid(Graphics g, int x, int y, int count, Item2[] items) {
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);

      for(int column = 0; column < getGridColumnsValue(); ++column) {
         for(int row = 0; row < getGridRowsSize(); ++row) {
            int cell = column + row * getGridColumnsValue() + getGridScrollValue();
            if(cell >= 50) {
               break;
            }

            boolean selected = cell == getSelectedCell();
            g.drawImage(selected?UiImageCache.getImage14():UiImageCache.getImage13(), x + getGridXValue() + column * 24 + 2, y + getGridYValue() + row * 24 + 2, 20);
         }
      }

      Item2 item;
      short id;
      ItemTemplate data;
      int visibleCells = getGridColumnsValue() * getGridRowsSize();
      for(int index = 0; index < visibleCells & index + getGridScrollValue() < count; ++index) {
         int cellX = x + getGridXValue() + index % getGridColumnsValue() * 24;
         int cellY = y + getGridYValue() + index / getGridColumnsValue() * 24;
         if((item = items[index + getGridScrollValue()]) != null && (id = item.id) != 0) {
            data = ItemCatalog.get(item);
            IconRenderer.setInterrupted(false);
            IconRenderer.drawIcon(g, data, cellX + 12 - 10, cellY + 12 - 10);
            if(IconRenderer.isInterrupted()) {
               break;
            }
         }
      }

      if(count > 0) {
         int index = getSelectedCell() - getGridScrollValue();
         int cellX = x + getGridXValue() + index % getGridColumnsValue() * 24;
         int cellY = y + getGridYValue() + index / getGridColumnsValue() * 24;
         Fonts.drawImage(g, UiImageCache.getMainPoint(), cellX + 14, cellY + 12, 8192);
         // Only the last visible row flips the tooltip above the pointer, moving cellY up by 43;
         // elsewhere it moves down by 10, and the label is drawn 27 pixels below that.
         if(index / getGridColumnsValue() >= getGridRowsSize() - 1) {
            cellY -= 48 - 5;
         } else {
            cellY += 10;
         }

         if((item = items[index + getGridScrollValue()]) != null && (id = item.id) != 0) {
            String label = ItemNames.getName(id);
            if(item.isStackable()) {
               label = new StringBuffer(String.valueOf(label)).append("*").append(item.count).toString();
            }

            int textX = cellX + 14;
            int textWidth = Fonts.textWidth(label, g.getFont());
            int gridRight = x + getGridXValue() + getGridColumnsValue() * 24;
            if(textX + textWidth >= gridRight) {
               textX = gridRight - textWidth;
            }

            g.setColor(0);
            g.fillRect(textX - 1, cellY + 27 - 1, textWidth + 2, g.getFont().getHeight() + 2);
            g.setColor(Item2.getColor(item));
            g.drawString(label, textX, cellY + 27, 20);
         }
      }

      if(count > 0) {
         int arrowX = x + 133;
         if(getGridScrollValue() > 0) {
            UiImageCache.drawArrowUp(g, arrowX, y + getGridYValue());
         }

         if(getGridScrollValue() + getGridRowsSize() * getGridColumnsValue() < count) {
            UiImageCache.drawArrowDown(g, arrowX, y + getGridYValue() + getGridRowsSize() * 24 - 7);
         }
      }

   }

   public static int getInputValue() {
      return inputValue;
   }

   /**
    * Presets a value and arms inputPending, so a following nonzero digit starts a new number while
    * a 0 keeps the preset.
    */
   public static void setInputValue(int value) {
      inputValue = value;
      inputPending = true;
   }

   /**
    * Accepts at most two digits: a digit is appended only while the value is below 10, so 7 then 4
    * gives 74 and later digits are dropped. When the value is 0 the digit replaces it, so leading
    * zeros never build up.
    */
   public static void appendDigit(int digit) {
      if(inputPending) {
         if(digit != 0) {
            inputPending = false;
            inputValue = digit;
         }
      } else if(inputValue == 0) {
         inputValue = digit;
      } else if(inputValue < 10) {
         inputValue = inputValue * 10 + digit;
      }

   }

   /**
    * Same as appendDigit with a five-digit limit: 1234 then 5 gives 12345, and later digits are
    * dropped.
    */
   public static void appendDigitLarge(int digit) {
      if(inputPending) {
         if(digit != 0) {
            inputPending = false;
            inputValue = digit;
         }
      } else if(inputValue == 0) {
         inputValue = digit;
      } else if(inputValue < 10000) {
         inputValue = inputValue * 10 + digit;
      }

   }

   /**
    * Drops the last digit, so 123 becomes 12; returns false when the value is already 0.
    */
   public static boolean deleteDigit() {
      if(inputValue > 0) {
         inputValue /= 10;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Draws a 100 x 25 frame 61 pixels below panelTop from three nested outlines, a dotted pattern,
    * a dark inner outline and a fill, then the label on the left and a black field on the right
    * with the value right-aligned in it; a value of 0 leaves the field empty.
    */
   public static void drawNumberInputDialog(Graphics g, int x) {
      int frameX = x + 15;
      int frameY = panelTop + 61;
      g.setColor(7877412);
      g.drawRect(frameX, frameY, 100, 25);
      g.setColor(16770209);
      g.drawRect(frameX + 1, frameY + 1, 98, 23);
      g.setColor(16760607);
      g.drawRect(frameX + 2, frameY + 2, 96, 21);
      g.setColor(7877412);

      int i;
      // Eleven dot pairs 9 pixels apart along the top and bottom edges, and three pairs 6 pixels
      // apart down each side.
      for(i = 0; i < 11; ++i) {
         g.fillRect(frameX + 6 + i * 9, frameY + 1, 1, 1);
         g.fillRect(frameX + 5 + i * 9, frameY + 2, 1, 1);
         g.fillRect(frameX + 5 + i * 9, frameY + 24, 1, 1);
         g.fillRect(frameX + 6 + i * 9, frameY + 23, 1, 1);
      }

      for(i = 0; i < 3; ++i) {
         g.fillRect(frameX + 1, frameY + 6 + i * 6, 1, 1);
         g.fillRect(frameX + 2, frameY + 5 + i * 6, 1, 1);
         g.fillRect(frameX + 99, frameY + 5 + i * 6, 1, 1);
         g.fillRect(frameX + 98, frameY + 6 + i * 6, 1, 1);
      }

      g.setColor(7229184);
      g.drawRect(frameX + 3, frameY + 3, 94, 19);
      g.setColor(9726464);
      g.fillRect(frameX + 4, frameY + 4, 93, 18);
      int labelX = x + 15 + 10;
      g.setColor(16777215);
      g.drawString("Введите число", labelX, frameY + 6, 20);
      g.setColor(0);
      g.fillRect(x + 15 + 62, frameY + 6, 31, 15);
      int left = x + 15;
      g.setColor(16777215);
      if(inputValue != 0) {
         int numberX = left + 100 - 12;
         UiImageCache.drawDigitsFromRight(g, inputValue, numberX, frameY + 7);
      }

   }

   /**
    * Same frame as drawNumberInputDialog, with the label moved to the right and a wider black
    * field on the left whose digits end 60 pixels in.
    */
   public static void drawGoldInputDialog(Graphics g, int x) {
      int frameX = x + 15;
      int frameY = panelTop + 61;
      g.setColor(7877412);
      g.drawRect(frameX, frameY, 100, 25);
      g.setColor(16770209);
      g.drawRect(frameX + 1, frameY + 1, 98, 23);
      g.setColor(16760607);
      g.drawRect(frameX + 2, frameY + 2, 96, 21);
      g.setColor(7877412);

      int i;
      for(i = 0; i < 11; ++i) {
         g.fillRect(frameX + 6 + i * 9, frameY + 1, 1, 1);
         g.fillRect(frameX + 5 + i * 9, frameY + 2, 1, 1);
         g.fillRect(frameX + 5 + i * 9, frameY + 24, 1, 1);
         g.fillRect(frameX + 6 + i * 9, frameY + 23, 1, 1);
      }

      for(i = 0; i < 3; ++i) {
         g.fillRect(frameX + 1, frameY + 6 + i * 6, 1, 1);
         g.fillRect(frameX + 2, frameY + 5 + i * 6, 1, 1);
         g.fillRect(frameX + 99, frameY + 5 + i * 6, 1, 1);
         g.fillRect(frameX + 98, frameY + 6 + i * 6, 1, 1);
      }

      g.setColor(7229184);
      g.drawRect(frameX + 3, frameY + 3, 94, 19);
      g.setColor(9726464);
      g.fillRect(frameX + 4, frameY + 4, 93, 18);
      int labelX = x + 15 + 69;
      g.setColor(16777215);
      g.drawString("Золото ", labelX, frameY + 6, 20);
      g.setColor(0);
      g.fillRect(x + 15 + 22, frameY + 6, 41, 15);
      int left = x + 15;
      g.setColor(16777215);
      if(inputValue != 0) {
         int numberX = left + 72 - 12;
         UiImageCache.drawDigitsFromRight(g, inputValue, numberX, frameY + 7);
      }

   }

   /**
    * Splits money into money / 10000 and the remainder: 123456 shows 12 beside the first coin icon
    * and 3456 beside the second. Each number is right-aligned in a field four '9' glyphs wide and
    * followed by its 15-pixel icon; the row sits one font line plus 16 pixels above the bottom of
    * a 153-pixel panel starting at y.
    */
   public static void drawMoneyBar(Graphics g, int x, int y, int color) {
      int textY = y + 153 - 15 - g.getFont().getHeight() - 1;
      int digitsWidth = g.getFont().charWidth('9') * 4;
      g.setColor(16777215);
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      PlayerData player = PlayerData.getInstance();
      int money = player.activeStats.money;
      int gold = money / 10000;
      int copper = money - gold * 10000;
      // Starts one number field plus 18 pixels left of x + 66, the middle of a 132-pixel panel;
      // textX then walks right past each number, icon and a 4-pixel gap.
      int textX = x + 66 - (digitsWidth + 1 + 15 + 2);
      textX += digitsWidth;
      g.setColor(color);
      g.drawString((new StringBuffer()).append(gold).toString(), textX, textY + 1, 24);
      ++textX;
      drawGoldIcon(g, textX, textY + 1);
      textX += 15;
      textX += 4;
      textX += digitsWidth;
      g.setColor(color);
      g.drawString((new StringBuffer()).append(copper).toString(), textX, textY + 1, 24);
      ++textX;
      drawSilverIcon(g, textX, textY + 1);
   }

   public static void drawGoldIcon(Graphics g, int x, int y) {
      // Clipping to 15 x 15 at the image's origin shows only its left 15-pixel column.
      g.setClip(x, y, 15, 15);
      g.drawImage(UiImageCache.getCoin(), x, y, 20);
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
   }

   public static void drawSilverIcon(Graphics g, int x, int y) {
      g.setClip(x, y, 15, 15);
      // Shifting the image 15 pixels left under the same 15 x 15 clip shows its second 15-pixel
      // column instead.
      g.drawImage(UiImageCache.getCoin(), x - 15, y, 20);
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
   }

   /**
    * Returns 30 percent of the price scaled by the fraction of durability lost: price 1000,
    * maximum 50, current 20 gives 1000 * 30 * 30 / (50 * 100) = 180. A fully intact item gives 0;
    * the template's maxDurability must not be 0.
    */
   public static int getItemPrice(Item2 item) {
      ItemTemplate data = ItemCatalog.get(item.id);
      int wear = data.maxDurability - item.durability;
      int price = item.price * wear * 30 / (data.maxDurability * 100);
      return price;
   }

   /**
    * Splits the amount at 10000 like drawMoneyBar: 25000 yields 2 with the gold label followed by
    * 5000 with the copper label, with no space before either label, while 20000 yields only the
    * gold part. Zero gives the fixed zero text; any negative amount leaves both parts non-positive
    * and returns an empty string.
    */
   public static String formatMoney(int amount) {
      int gold = amount / 10000;
      int copper = amount - gold * 10000;
      StringBuffer text = new StringBuffer();
      if(amount == 0) {
         text.append("0 меди");
      } else {
         if(gold > 0) {
            text.append(gold);
            text.append("Золото ");
         }

         if(copper > 0) {
            text.append(copper);
            text.append("Медь");
         }
      }

      return text.toString();
   }

   public static void drawImageList(Graphics g, int offset, int selected, Image[] images, boolean hideCursor) {
      drawImageList(g, offset, selected, images, hideCursor, true);
   }

   public static void drawImageList(Graphics g, int offset, int selected, Image[] images, boolean hideCursor, boolean flag) {
      // Left column at x 0; drawImageList2 uses the same column at panelRightX.
      drawImageGrid(g, 0, contentOffsetY, images.length, offset, selected, images, hideCursor, flag);
   }

   public static void drawLeftFrame(Graphics g) {
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      // Both side frames go through drawPanelFrame at panelTop + 2, the left one at x 33 and the
      // right one at rightPanelX.
      drawPanelFrame(g, 33, panelTop + 2);
   }

   public static void drawImageList2(Graphics g, int offset, int selected, Image[] images, boolean hideCursor) {
      drawImageList2(g, offset, selected, images, hideCursor, true);
   }

   private static void drawImageList2(Graphics g, int offset, int selected, Image[] images, boolean hideCursor, boolean flag) {
      drawImageGrid(g, panelRightX, contentOffsetY, images.length, offset, selected, images, hideCursor, flag);
   }

   public static void drawRightFrame(Graphics g) {
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      drawPanelFrame(g, rightPanelX, panelTop + 2);
   }

   // "/n" to "/w" are replaced by 16x16 icons from the emoticon sheet
   public static void drawFormattedText(Graphics g, int x, int y, String text) {
      // Walks the text one char at a time, advancing x by each char's width. An icon code draws a
      // 16 x 16 cell and consumes both chars; the cell at column c and row r is shown by clipping
      // to 16 x 16 and shifting the sheet by (c - 1) * 16 and (r - 1) * 16, so "/s", row 2 column
      // 2, shifts it 16 pixels each way.
      g.setFont(Fonts.getFont());
      int length = text.length();

      for(int index = 0; index < length; ++index) {
         char current;
         char next;
         // A '/' at the end of the text or before any char outside 'n' to 'w', including the "/m"
         // line-break marker, is drawn as an ordinary char.
         if((current = text.charAt(index)) != '/' || index >= length - 1 || ((next = text.charAt(index + 1)) < 'n') | next > 'w') {
            g.drawChar(current, x, y, 20);
            x += g.getFont().charWidth(current);
         } else {
            byte row = 0;
            byte column = 0;
            if(next == 'n') {
               row = 1;
               column = 1;
            } else if(next == 'o') {
               row = 1;
               column = 2;
            } else if(next == 'p') {
               row = 1;
               column = 3;
            } else if(next == 'q') {
               row = 1;
               column = 4;
            } else if(next == 'r') {
               row = 2;
               column = 1;
            } else if(next == 's') {
               row = 2;
               column = 2;
            } else if(next == 't') {
               row = 2;
               column = 3;
            } else if(next == 'u') {
               row = 2;
               column = 4;
            } else if(next == 'v') {
               row = 3;
               column = 1;
            } else if(next == 'w') {
               row = 3;
               column = 2;
            }

            g.setClip(x, y, 16, 16);
            g.drawImage(UiImageCache.getFace(), x - (column - 1) * 16, y - (row - 1) * 16, 20);
            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            x += 16;
            ++index;
         }
      }

   }

   /**
    * pressed picks between the two frame images; a nonzero value is drawn right-aligned, ending 28
    * pixels right of x, with textY centering g's font in 15 pixels.
    */
   public static void drawToggleButton(Graphics g, int x, int y, int value, boolean pressed) {
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      g.drawImage(pressed?UiImageCache.getQianKuang2():UiImageCache.getQianKuang(), x, y, 20);
      int fontHeight = g.getFont().getHeight();
      int textX = x + 4;
      int textY = y + (15 - fontHeight) / 2;
      g.setColor(0);
      if(value != 0) {
         UiImageCache.drawDigitsFromRight(g, value, textX + 24, textY + 3);
      }

   }

   /**
    * Only status 2 shows the spouse name; any other status shows the no-spouse text.
    */
   public static String getSpouseStatus(byte status, String spouseName) {
      boolean married = false;
      if(status == 2) {
         married = true;
      }

      StringBuffer text;
      (text = new StringBuffer()).append("Супруги:");
      if(married) {
         text.append(spouseName);
      } else {
         text.append("Нет");
      }

      return text.toString();
   }

   public static void setWrapScroll(int scroll) {
      wrapScroll = scroll;
   }

   public static int getWrapLineHeight() {
      return wrapLineHeight;
   }

   public static int getWrapPadding() {
      return wrapPadding;
   }

   public static int getWrapTop() {
      return wrapTop;
   }

   public static void drawPanelFrame(Graphics g, int x, int y) {
      // The frame's content area is 112 x 128, offset 10 right and 8 down; drawFrame then grows it
      // by 4 and 3 pixels per side.
      drawFrame(g, x + 10, y + 8, 112, 128);
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
   }

   public static void setupScrollLayout() {
      contentOffsetY = 38;
      // Rows of 24 pixels that fit between the 38-pixel top offset and a 28-pixel bottom margin: a
      // 208-pixel screen gives (208 - 66) / 24 = 5.
      imageRowsVisible = (byte)((ScreenSize.height - contentOffsetY - 28) / 24);
   }

   public static void setPageBounds(int start, int end) {
      // Steps both values back by one: start stops at 0 and end moves only while it is above the
      // new start. Start 3 and end 3 give 2 and 2; start 0 and end 0 stay 0 and 0.
      if(start > 0) {
         --start;
      }

      if(end > start) {
         --end;
      }

      pageStart = (byte)start;
      pageEnd = (byte)end;
   }

   public static void advancePage(int start, int end, int count) {
      // Uses imageRowsVisible as the page height.
      advancePage(start, end, count, imageRowsVisible);
   }

   public static void advancePage(int start, int end, int count, int visible) {
      // Steps start forward unless it is already on the last of count entries, then moves end
      // forward by one when start has reached end + visible, keeping start within visible rows
      // after end. With visible 5, start 4, end 0 and count 10: start becomes 5, and 0 + 5 <= 5
      // moves end to 1.
      if(start + 1 < count) {
         ++start;
      }

      if(end + visible <= start) {
         ++end;
      }

      pageStart = (byte)start;
      pageEnd = (byte)end;
   }
}
