import javax.microedition.lcdui.Image;

/**
 * This class represents a paid item in the Mobile Gallery application, including
 * a MediaItem and some additional information relevant to a commercial item.
 */
public class PaidItem extends MediaItem
{
  public boolean featured = false;
  public String terms = null;
  public String price = null;
  public boolean free = false;

  public PaidItem(String type,String imagePath,String id,
    String name,String productCode,Image thumbnail,
    String terms, String price, boolean free)
  {
    super(type,imagePath,id,name,productCode,thumbnail);
    this.terms = terms;
    this.price = price;
    this.free = free;
  }

  /**
   * Paid items are always reported as ready.
   */
  public boolean isReady()
  {
    return true;
  }
}
