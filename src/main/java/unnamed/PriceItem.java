/*
 * Holds a public, mutable name and price, which both constructors set through assign, defaulting
 * to empty and zero.
 */
package unnamed;

public final class PriceItem  {
  public String name;
  public double price;

  public PriceItem() throws Exception {
    assign("", 0);
  }
 
  public PriceItem(String name, double price) throws Exception {
    assign(name, price);
  }
 
  private void assign(String name, double price) throws Exception {
    this.name = name;
    this.price = price;
  }
}
