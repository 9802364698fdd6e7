/**
 * Singleton that connects the midlet to a PostWorker request queue and handles the worker's
 * results, since the worker is built with this object as its listener. load clears the queue and
 * starts a fresh request, while navigate only appends one. writeChunk sorts each typed chunk into
 * static fields, the state store or a page history, and after a page chunk with redraw it queues
 * any pending splash, late-image or sound requests. storeData saves binary replies according to
 * their code prefix. Errors, cancels and progress end up in the static progress fields through
 * setPosition.
 */
public class Gallery implements GalleryListener
{

	/**
	 * Target of every result callback: onLoadResult, onDataReceived, onLoadFailed and abortLoad.
	 */
	private MGMidlet midlet;

	/**
	 * Filled from 'C', 'O' and 'U' chunks, in that order below; syncTime holds the local clock in
	 * milliseconds, as text, from when the 'U' stamp arrived.
	 */
	public static String operatorAddress = null;
	public static String operatorList = null;
	public static String syncStamp = null;
	public static String syncTime = null;

	private static Gallery instance = null;

	/**
	 * Written only through setPosition; after an error the value is 4 and after a cancel it is 5,
	 * both with a total of 0.
	 */
	public static String progressText = "";
	public static int progressValue = 0;
	public static int progressTotal = 0;

	/**
	 * Requests held back until a page chunk arrives with redraw set, then queued and reset to null
	 * so each one is requested once.
	 */
	public static String pendingSplashImage = null; 
	public static String pendingLateImage = null;
	public static String pendingSplashSound = null;

	public static int loadState = 0; // 0 initial, 1 while loading, 2 once the sync stamp arrived


	private Gallery(MGMidlet midlet)
	{
		this.midlet = midlet;
	}

	/**
	 * The midlet argument is used only on the first call; later calls return the existing instance
	 * and ignore it.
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
			String url = midlet.getAppProperty("Gallery-URL");

			if (null == url || url.indexOf("http://") != 0)
			{
				url = "http://203.0.113.10/MobileGalleryPlus/mgplus.jsp";
			}

			browser = new PostWorker(url, this);

               	}

		return browser;
	}

	/**
	 * Clearing first drops any queued requests, including pending media already queued, before the
	 * new one; loadState stays 1 until a 'U' chunk sets it to 2.
	 */
	public void load(String uri)
	{
		PostWorker browser = getBrowser();

		browser.clearQueue();
		browser.queueItem(uri, true);

		loadState = 1;
               
	}

	/**
	 * Appends without clearing the queue; start is passed straight through as queueItem's second
	 * argument.
	 */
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
	 * Dispatches on the chunk type character; text chunks are decoded with the platform default
	 * charset, and redraw decides whether the midlet is told about pref.
	 */
	public void writeChunk(String pref, int type, byte[]block, boolean redraw)
	{

		if (type == 'C')
		{
			operatorAddress = new String(block);
			if (redraw)
			{
				midlet.onLoadResult(pref);
			}
		} 
		else if (type == 'U')
		{
			syncStamp = new String(block);
			syncTime = "" + System.currentTimeMillis();
			loadState = 2;
			if (redraw)
			{
				midlet.onLoadResult(pref);
			}
		}
		else if (type == 'O')
		{
			operatorList = new String(block);
			if (redraw)
			{
				midlet.onLoadResult(pref);
			}
		}
		else if (type == 'S')
		{
			// An empty block wipes the stored splash image; otherwise the text is kept as a pending
			// request rather than stored now.
			if (null == block || 0 == block.length)
			{
				DataStores.getStateStore().writeSplashImage(null, null);
			}
			else
			{
				pendingSplashImage = new String(block);
				// Ensures the "-4" prefix that storeData uses to route the reply back to
				// writeSplashImage. For example "abc" becomes "-4,abc".
				if (!pendingSplashImage.startsWith("-4")) 
				{
					pendingSplashImage = "-4," + pendingSplashImage;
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
				DataStores.getStateStore().writeLateImage(null, null);
			}
			else
			{
				pendingLateImage = new String(block);
				if (!pendingLateImage.startsWith("-5")) 
				{
					pendingLateImage = "-5," + pendingLateImage;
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
				DataStores.getStateStore().writeSplashSound(null, null);
			}
			else
			{
				pendingSplashSound = new String(block);
				if (!pendingSplashSound.startsWith("-6")) 
				{
					pendingSplashSound = "-6," + pendingSplashSound;
				}
			}
			if (redraw)
			{
				midlet.onLoadResult(pref);
			}
		}
		else if (type == 'K')
		{
			// A failed write stores null, so the first blob is left empty rather than holding an
			// earlier value.
			if (null == block || 0 == block.length)
			{
				DataStores.getStateStore().writeFirstBlob(null);
			}
			else
			{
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
				DataStores.getStateStore().writeTerms(null);
			}
			else
			{
				try
				{
					DataStores.getStateStore().writeTerms(block);
				}
				catch (Exception ex)
				{
					DataStores.getStateStore().writeTerms(null);
				}
			}
			if (redraw)
			{
				midlet.onLoadResult(pref);
			}

		}
		else
		{
			// Any other type goes to a page history chosen by prefix: "-1" selects the primary one
			// and "-3" the secondary one; with any other prefix only the redraw notice is sent.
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
				// 'T' loads the block as a URL string and 'I' as raw bytes; other types under a
				// known prefix change no page but still redraw.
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
					// Pending media are queued only after the page's own pending work, so they are
					// fetched behind the page content.
					browser.loadPending(false);

					if (null != pendingSplashImage && 0 < pendingSplashImage.length())
					{
						getBrowser().queueItem(pendingSplashImage, false);
						pendingSplashImage = null;
					}

					if (null != pendingLateImage && 0 < pendingLateImage.length())
					{
						getBrowser().queueItem(pendingLateImage, false);
						pendingLateImage = null;
					}

					if (null != pendingSplashSound && 0 < pendingSplashSound.length())
					{
						getBrowser().queueItem(pendingSplashSound, false);
						pendingSplashSound = null;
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
	 * Routes by prefix; for example, the code "-4,png" stores data as a splash image of type
	 * "png". A bare "-4" makes substring throw, and the catch below turns that into reportError.
	 */
	public void storeData(String code, byte[] data, String key)
	{
		try
		{
			if (code.startsWith("-4"))
			{
				String type = code.substring("-4,".length());
				DataStores.getStateStore().writeSplashImage(type, data);
			}
			else if (code.startsWith("-5"))
			{

				String type = code.substring("-5,".length());
				DataStores.getStateStore().writeLateImage(type, data);
			}
			else if (code.startsWith("-6"))
			{
				String type = code.substring("-6,".length());
				DataStores.getStateStore().writeSplashSound(type, data);
			}
			else
			{
				midlet.onDataReceived(code, data, key);
			}
			// Sent after every successful store, whichever branch handled it.
			midlet.onLoadResult(code);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			reportError(code, ex.getMessage());
		}
		catch (Error err)
		{
			// Catches Errors as well, such as OutOfMemoryError from large data, and reports them
			// without a stack trace.
			reportError(code, err.getMessage());
		}
		
	}

	/**
	 * The midlet aborts first, then progress is set to the cancel value.
	 */
	public void reportCancelled(String id)
	{
		midlet.abortLoad(id);
		setPosition(id, 5, 0);
	}

	public void reportError(String id, String text)
	{
		midlet.onLoadFailed(id, text);
		setPosition(id, 4, 0);
	}

	/**
	 * Synchronized so that the three fields are updated together under the instance lock.
	 */
	public synchronized void setPosition(String id, int value, int max)
	{
		progressText = id;
		progressValue = value;
		progressTotal = max;
	}


}
