/**
 * Lazily created shared stores that the whole application uses.
 */
public class DataStores
{
  private static MetaStore stateStore = null;
  private static RecordCache itemStore = null;
  private static RecordCache contentStore = null;

  /**
   * Gets the shared metadata store, creating it on first use.
   */
  public static MetaStore getStateStore()
  {
    if (null == stateStore)
      stateStore = new MetaStore();
    return stateStore;
  }

  /**
   * Gets the shared item store, creating it on first use.
   */
  public static RecordCache getItemStore()
  {
    if (null == itemStore)
      itemStore = new RecordCache("itemdb",100000);
    return itemStore;
   }

  /**
   * Gets the shared content store, creating it on first use.
   */
  public static RecordCache getContentStore()
  {
    if (null == contentStore)
      contentStore = new RecordCache("contentdb",10000);
    return contentStore;
  }

  /**
   * Gets the file store.
   */
  public static ImageCache getFileStore()
  {
    return ImageCache.getInstance();
  }
 
  /**
   * Closes and releases the item store, the content store and the metadata store.
   */
  public static void closeStores()
  {
    if (null != itemStore)
    {
      itemStore.close();
      itemStore = null;
    }
    if (null != contentStore)
    {
      contentStore.close();
      contentStore = null;
    }
    if (null != stateStore)
    {
      stateStore.close();
      stateStore = null;
    }
  }
}
