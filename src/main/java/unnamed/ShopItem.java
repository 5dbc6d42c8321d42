/*
 * Plain data holder for an item's quantity, price, title and subtitle.
 */
package unnamed;

public final class ShopItem
{
  public int quantity;
  public int price;
  public String title;
  public String subtitle;
}
