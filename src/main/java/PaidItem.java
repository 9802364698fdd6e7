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
  public boolean preview = false;

  public PaidItem(String id,String name,String summary,
    String subtitle,String extra,Image thumbnail,
    String terms, String price, boolean preview)
  {
    super(id,name,summary,subtitle,extra,thumbnail);
    this.terms = terms;
    this.price = price;
    this.preview = preview;
  }

  /**
   * Paid items are always reported as ready.
   */
  public boolean isReady()
  {
    return true;
  }
}
