/**
 * Singleton that receives downloaded chunks from the PostWorker and routes them to static fields,
 * the state store, the page histories or the midlet. Static fields hold the last result of each
 * kind and are read elsewhere.
 */
public class Gallery implements GalleryListener
{

	private MGMidlet midlet;

	public static String categoryData = null;
	public static String detailData = null;
	public static String itemData = null;
	public static String itemDataTime = null;

	private static Gallery instance = null;

	public static String progressText = "";
	public static int progressValue = 0;
	public static int progressTotal = 0;

	public static String pending4 = null; 
	public static String pending5 = null;
	public static String pending6 = null;

	public static int loadState = 0; // 0 initial, 1 while loading, 2 once item data arrived


	private Gallery(MGMidlet midlet)
	{
		this.midlet = midlet;
	}

	/**
	 * The midlet argument is only used on the first call; later calls return the existing instance
	 * unchanged.
	 */
	public static Gallery getInstance( MGMidlet midlet)
	{
		if (null == instance)
		{
			instance = new Gallery(midlet);
		}
		return instance;
	}

	public PostWorker browser = null;

	private PostWorker getBrowser()
	{
		if (null == browser)
		{
			String url = null;
			url = midlet.getAppProperty("Gallery-URL");

			if (null == url || url.indexOf("http://") != 0)
			{
				url = "http://203.0.113.10/MobileGalleryPlus/mgplus.jsp";
			}

			browser = new PostWorker(url, this);

               	}

		return browser;
	}

	/**
	 * Clears anything still queued so only this request runs, then marks the gallery as loading.
	 */
	public void load(String uri)
	{
		PostWorker browser = getBrowser();

		browser.clearQueue();
		browser.queueItem(uri, true);

		loadState = 1;
               
	}

	public void navigate(String uri, boolean start)
	{	

		PostWorker browser = getBrowser();
              
		if (start)
		{
			browser.queueItem(uri, true);
		}
		else
		{
			browser.queueItem(uri, false);
		}
	}
    
	/**
	 * Dispatches on the chunk type character. For most types the midlet is only told of the result
	 * when redraw is set.
	 */
	public void writeChunk(String pref, int type, byte[]block, boolean redraw)
	{

		if (type == 'C')
		{
			categoryData = new String(block);
			if (redraw)
			{
				midlet.onLoadResult(pref);
			}
		} 
		else if (type == 'U')
		{
			itemData = new String(block);
			// Kept as a string of milliseconds so it can be compared with a later load.
			itemDataTime = "" + System.currentTimeMillis();
			loadState = 2;
			if (redraw)
			{
				midlet.onLoadResult(pref);
			}
		}
		else if (type == 'O')
		{
			detailData = new String(block);
			if (redraw)
			{
				midlet.onLoadResult(pref);
			}
		}
		else if (type == 'S')
		{
			// An empty block wipes the stored S data; otherwise the text is kept as a pending
			// request rather than stored now.
			if (null == block || 0 == block.length)
			{
				DataStores.getStateStore().writeEntryA(null, null);
			}
			else
			{
				pending4 = new String(block);
				// Ensures the "-4" prefix that storeData uses to route the reply back to
				// writeEntryA. For example "abc" becomes "-4,abc".
				if (!pending4.startsWith("-4")) 
				{
					pending4 = "-4," + pending4;
				}
			}
			if (redraw)
			{
				midlet.onLoadResult(pref);
			}
		}
		else if (type == 'P')
		{
			if (null == block || 0 == block.length)
			{
				DataStores.getStateStore().writeEntryB(null, null);
			}
			else
			{
				pending5 = new String(block);
				if (!pending5.startsWith("-5")) 
				{
					pending5 = "-5," + pending5;
				}
			}
			if (redraw)
			{
				midlet.onLoadResult(pref);
			}
		}
		else if (type == 'N')
		{
			if (null == block || 0 == block.length)
			{
				DataStores.getStateStore().writeEntryC(null, null);
			}
			else
			{
				pending6 = new String(block);
				if (!pending6.startsWith("-6")) 
				{
					pending6 = "-6," + pending6;
				}
			}
			if (redraw)
			{
				midlet.onLoadResult(pref);
			}
		}
		else if (type == 'K')
		{
			if (null == block || 0 == block.length)
			{
				DataStores.getStateStore().writeFirstBlob(null);
			}
			else
			{
				// If storing fails, the stored K data is wiped so nothing half-written is left
				// behind.
				try
				{
					DataStores.getStateStore().writeFirstBlob(block);
				}
				catch (Exception ex)
				{
					DataStores.getStateStore().writeFirstBlob(null);
				}
			}
			if (redraw)
			{
				midlet.onLoadResult(pref);
			}

		}
		else if (type == 'D')
		{
			if (null == block || 0 == block.length)
			{
				DataStores.getStateStore().writeSecondBlob(null);
			}
			else
			{
				try
				{
					DataStores.getStateStore().writeSecondBlob(block);
				}
				catch (Exception ex)
				{
					DataStores.getStateStore().writeSecondBlob(null);
				}
			}
			if (redraw)
			{
				midlet.onLoadResult(pref);
			}

		}
		else
		{
			// Any other type is page content; the "-1" prefix goes to the main history and "-3" to
			// the secondary (search) history. Other prefixes only notify the midlet.
			PageHistory browser = null;
			if (pref.startsWith("-1"))
			{
				browser = PageHistory.getInstance();
			}
			else if (pref.startsWith("-3"))
			{
				browser = PageHistory.getSecondaryInstance();
			}

			if (null != browser)
			{
				if (type == 'T')
				{
					browser.loadUrl(new String(block), false);
				}
				else if (type == 'I')
				{
					browser.loadBytes(block, false);
				}

				if (redraw)
				{
					browser.loadPending(false);

					// Pending requests are queued only after the page has loaded, so they do not
					// delay it; each is nulled so it is sent once.
					if (null != pending4 && 0 < pending4.length())
					{
						getBrowser().queueItem(pending4, false);
						pending4 = null;
					}

					if (null != pending5 && 0 < pending5.length())
					{
						getBrowser().queueItem(pending5, false);
						pending5 = null;
					}

					if (null != pending6 && 0 < pending6.length())
					{
						getBrowser().queueItem(pending6, false);
						pending6 = null;
					}

					midlet.onLoadResult(pref);
				}
			}
			else
			{
				if (redraw)
				{
					midlet.onLoadResult(pref);
				}
			}
		}
	}

	/**
	 * Codes "-4", "-5" and "-6" are stored under the text after the three-character prefix; for
	 * example "-5,xy" stores under "xy". Anything else goes to the midlet.
	 */
	public void storeData(String code, byte[] data, String key)
	{
		try
		{
			if (code.startsWith("-4"))
			{
				String type = code.substring("-4,".length());
				DataStores.getStateStore().writeEntryA(type, data);
			}
			else if (code.startsWith("-5"))
			{

				String type = code.substring("-5,".length());
				DataStores.getStateStore().writeEntryB(type, data);
			}
			else if (code.startsWith("-6"))
			{
				String type = code.substring("-6,".length());
				DataStores.getStateStore().writeEntryC(type, data);
			}
			else
			{
				midlet.onDataReceived(code, data, key);
			}
			midlet.onLoadResult(code);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			setValue(code, ex.getMessage());
		}
		catch (Error err)
		{
			setValue(code, err.getMessage());
		}
		
	}

	/**
	 * Progress value 5 marks an aborted item and 4 a failed one; max is 0 in both.
	 */
	public void removeItem(String id)
	{
		midlet.abortLoad(id);
		setPosition(id, 5, 0);
	}

	public void setValue(String id, String text)
	{
		midlet.onLoadFailed(id, text);
		setPosition(id, 4, 0);
	}

	public synchronized void setPosition(String id, int value, int max)
	{
		progressText = id;
		progressValue = value;
		progressTotal = max;
	}


}
