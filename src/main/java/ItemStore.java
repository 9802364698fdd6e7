import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps the parsed media items in memory and mirrors them into the record stores.
 */
public class ItemStore
{
  private ItemGroup lastBundle = null;
  private static ItemStore instance = null;
  private static ItemStore readOnlyInstance = null;
  private boolean readOnly = false;
  private Vector items = new Vector();

  public static ItemStore getInstance()
  {
    if (null == instance)
      instance = new ItemStore();
    return instance;
  }

  public static ItemStore getReadOnlyInstance()
  {
    if (null == readOnlyInstance)
    {
      readOnlyInstance = new ItemStore();
      readOnlyInstance.readOnly = true;
    }
    return readOnlyInstance;
  }

  private ItemStore()
  {
  }

  /**
   * Matches items by their id. Returns null for a null or empty key or when nothing is
   * stored.
   */
  public MediaItem findItem(String id)
  {
    if ((null == id) || (0 == id.length()) || (null == items) || (items.isEmpty()))
      return null;

    MediaItem curr = null;
    for (Enumeration e = items.elements();e.hasMoreElements();)
    {
      curr = (MediaItem)e.nextElement();
      if (id.compareTo(curr.id) == 0)
        return curr;
    }
    return null;
  }

  /**
   * Makes the content store match the linked downloadable children. It removes stored records that
   * are no longer linked, fills missing ones from the file store, and queues anything it cannot
   * fill as pending.
   */
  public void pruneCache()
  {
    if (readOnly) return;

    // Clear the pending list
    DataStores.getFileStore().clearPending();

    Vector sids1 = DataStores.getContentStore().listKeys();
    // Looks at the first four children of every group.
    Vector sids2 = collectLinkedIds(4);

    
    // Remove items in content store that are no longer linked
    MediaItem curr = null;
    for (Enumeration keys = sids1.elements();keys.hasMoreElements();)
    {
      String key = (String)keys.nextElement();
      if (!(sids2.contains(key)))
    	  DataStores.getContentStore().remove(key);
    }

    sids1 = null;
    System.gc();
    // The key list is read again after the removals so the next pass sees what is actually stored
    // now.
    sids1 = DataStores.getContentStore().listKeys();
    System.gc();

    // Check for items that should be stored but are not
    for (Enumeration keys = sids2.elements();keys.hasMoreElements();)
    {
      String key = (String)keys.nextElement();
      if (!(sids1.contains(key)))
      {
    	if (DataStores.getFileStore().contains(key))
    	{
    		byte[] bits = DataStores.getFileStore().get(key);
    		if ((null != bits) && (bits.length > 0))
    		{
    	      DataStores.getContentStore().put(key,null,bits,bits.length);
    		}
    		else
    		{
    			// IDs starting with "F" are bundled resources, and they are queued only when the
    			// resource cannot be read. Any other ID counts as a network resource and is always
    			// queued.
    			if (key.startsWith("F"))
    			{
    		      bits = MGMidlet.readResource(key);
    		      if ((null == bits) || (bits.length == 0))
    		    	  DataStores.getFileStore().addPending(key);
    		      bits = null;
    		      System.gc();
    			}
    			else
    				DataStores.getFileStore().addPending(key);
    		}
    		bits = null;
    		System.gc();
    	}
  	    else if (key.startsWith("F"))
  	    {	// resources
   		  byte[] bits = MGMidlet.readResource(key);
  	      if ((null == bits) || (bits.length == 0))
  	    	  DataStores.getFileStore().addPending(key);
  	      bits = null;
  	      System.gc();
  	    }
  	    else	// assume network resource, push to the pending list
  	    	DataStores.getFileStore().addPending(key);
      }
    }

    // Queue downloadable items that are not cached yet
    for (Enumeration e = items.elements();e.hasMoreElements();)
    {
      curr = (MediaItem)e.nextElement();
      if (("4".equals(curr.getType())) || ("2".equals(curr.getType())))
      {
        if (!(sids2.contains(curr.id)))
        {
          if (DataStores.getFileStore().contains(curr.id))
            continue;

          if (curr.id.startsWith("F"))
          {	// resources
            byte[] bits = MGMidlet.readResource(curr.id);
            if (null == bits)	
              DataStores.getFileStore().addPending(curr.id);
            bits = null;
            System.gc();
          }
          else	// assume network resource, push to the pending list
            DataStores.getFileStore().addPending(curr.id);
        }
      }
    }
    sids1 = null;
    sids2 = null;
    System.gc();
  }

  /**
   * Collects the IDs of children with type "4" or "2", going child index by index across
   * all groups. The argument is the number of child slots to scan.
   */
  public Vector collectLinkedIds(int slots)
  {
    Vector ids = new Vector();
    for (int i = 0;i < slots;i++)
    {
      for (Enumeration e = items.elements();e.hasMoreElements();)
      {
        MediaItem bundle = (MediaItem)e.nextElement();
        if (ItemGroup.class.isInstance(bundle))
        {
          if (((ItemGroup)bundle).getChildCount() > i)
          {
            MediaItem child = ((ItemGroup)bundle).getChild(i);
            if ((!("4".equals(child.getType()))) && (!("2".equals(child.getType()))))
              continue;
            ids.addElement(child.id);
          }
        }
      }
    }
    return ids;
  }

  public String idList()
  {
    StringBuffer buf = new StringBuffer();
    for (Enumeration e = items.elements();e.hasMoreElements();)
    {
      MediaItem curr = (MediaItem)e.nextElement();
      buf.append(curr.id + ",");
    }
    return buf.toString();
  }

  /**
   * Replaces any item with the same id. When simple is true, or in read-only mode, nothing is
   * saved to disk.
   */
  public void storeItem(byte[] bits,boolean simple)
  {
    Parser parser = new Parser("");
    MediaItem item = parser.parseItem(new String(bits), readOnly);
    if (null == item)
      return;

    MediaItem existingItem = findItem(item.id);
    if (null != existingItem)
      items.removeElement(existingItem);
    existingItem = null;
    items.addElement(item);
    if ((!simple) && (!readOnly))
    {
      boolean wasOpen = false;
      RecordCache store = DataStores.getItemStore();
      // The store is closed again only if this call was the one that opened it.
      if (!(store.isOpen()))
      {
        store.open();
        wasOpen = true;
      }
      store.put(item.id,"t",bits,bits.length);
      if (wasOpen)
        store.close();
    }
  }

  public void deleteItem(String coords,boolean save)
  {
    if (!save)
      removeExcept(coords);
    Runtime.getRuntime().gc();
  }

  /**
   * Each tokenized row is a group ID followed by child IDs. Reading stops at the first row with
   * fewer than two entries or whose head is not a known group. Returns the first group found.
   */
  public ItemGroup loadBundle(String coords,boolean temporary)
  {
    Parser parser = new Parser(coords);
    Vector data = null;
    ItemGroup first = null;
    while (true)
    {
      data = parser.tokenize();
      if ((null == data) || (data.isEmpty()) || (data.size() < 2))
        break;
      MediaItem bundle = findItem((String)data.elementAt(0));
      if ((null == bundle) || (!(bundle instanceof ItemGroup)))
        break;
      if (null == first)
        first = (ItemGroup)bundle;
      for (int i = 1;i < data.size();i++)
      {
        MediaItem curr = findItem((String)data.elementAt(i));
        if (null != curr)
        {
          ((ItemGroup)bundle).addChild(curr);
        }
      }
    }
    data = null;
    if (!readOnly)
    {
      MetaStore store = DataStores.getStateStore();
      boolean wasOpen = false;
      if (!(store.isOpen()))
      {
        store.open();
        wasOpen = true;
      }
      store.writeLayout(coords);
      if (!temporary)
      {
        // Saves the sync stamp and its time joined by "-" when there is a stamp, otherwise null. Both
        // statics are cleared afterwards either way.
        if (null != Gallery.syncStamp)
        store.writeSyncStamp(Gallery.syncStamp + "-"
          + Gallery.syncTime);
        else
          store.writeSyncStamp(Gallery.syncStamp);
      }
      Gallery.syncStamp = null;
      Gallery.syncTime = null;
      if (wasOpen)
        store.close();
      store = null;
    }
    return first;
  }

  /**
   * Keeps items whose ID matches the base pattern and drops the rest, along with their record and
   * file entries. Read-only mode drops all cached files of downloadable paid items and empties the
   * list.
   */
  public void removeExcept(String base)
  {
    StringBuffer buf = new StringBuffer();
    if (readOnly)
    {
      MediaItem curr = null;
      for (Enumeration e = items.elements();e.hasMoreElements();)
      {
        curr = (MediaItem)e.nextElement();
        if (PaidItem.class.isInstance(curr))
        {
          if (("4".equals(curr.getType())) || ("2".equals(curr.getType())))
          {
    		DataStores.getFileStore().remove(curr.id);
          }
        }
      }
      items = new Vector();
    }
    else
    {
      if (null == items)
      {
        items = new Vector();
        return;
      }
      ImageCache entries = DataStores.getFileStore();
      entries.clearPending();
      boolean wasOpen = false;
      RecordCache store = DataStores.getItemStore();
      if (!(store.isOpen()))
      {
        store.open();
        wasOpen = true;
      }
      Vector stored = new Vector();
      Enumeration e = items.elements();
      MediaItem curr = null;
      while (e.hasMoreElements())
      {
        curr = (MediaItem)e.nextElement();
        String id = curr.id;
        // Clear the children of every ItemGroup
        if (ItemGroup.class.isInstance(curr))
        {
          ((ItemGroup)curr).clearChildren();
        }
        if (Parser.matchesPattern(base,id))
        {	// matching items are kept
          continue;
        }
        else
        {
          stored.addElement(curr);
          if (PaidItem.class.isInstance(curr))
          {
            if (entries.remove(curr.id))
            {
            }
          }
          store.remove(curr.id);
        }
      }
      lastBundle = null;
      // This logic is used to avoid calling removeElement while in Enumeration loop
      for (e = stored.elements();e.hasMoreElements();)
      {
        items.removeElement(e.nextElement());
      }
      stored.removeAllElements();
      entries = null;
      e = null;
      curr = null;
      if (wasOpen)
        store.close();
    }
  }
}
