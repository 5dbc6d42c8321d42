/*
 * Shows a two-entry icon menu and turns key codes into moves or actions. handleKey moves the
 * selected index, opens screen 21 or 23 for the chosen entry through the parent, or leaves with 22
 * and opens screen 1. paint draws the icon array, which loadIcons fills.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList
{
  private ScreenController parent;
  public int selected;
  private static final String[] labels = { "Члены", "Признак" };
  private Image[] icons;

  public MenuList(ScreenController parent)
  {
    this.parent = parent;
    this.selected = 0;
  }

  public final void loadIcons()
  {
    // The array is allocated only once and sized to the labels, so calling this again just
    // replaces the two images.
    if (this.icons == null) this.icons = new Image[labels.length];
    this.icons[0] = Fonts.loadImage("usermenu/92");
    this.icons[1] = Fonts.loadImage("usermenu/67");
  }

  public final void handleKey(int key)
  {
    if ((key == 5) || (key == 21))
      activate(this.selected);
    else if (key == 22) {
      this.parent.leave(22);
      this.parent.open(1);
    } else if (key == 3) {
      // The selection is clamped: key 3 stops at 0 and key 1 stops at the last index, so with two
      // labels it stays in 0..1.
      if (this.selected > 0) this.selected -= 1;
    } else if ((key == 1) && 
      (this.selected + 1 < labels.length)) this.selected += 1;
  }

  private void activate(int index)
  {
    if (index == 0)
      this.parent.open(21);
    else if (index == 1)
      this.parent.open(23);
  }

  public final void paint(Graphics g, boolean focused)
  {
    paintMenu(g, focused, true);
  }

  private void paintMenu(Graphics g, boolean focused, boolean showSelection)
  {
    WindowUi.drawImageList(g, 0, this.selected, this.icons, focused, showSelection);
  }
}
