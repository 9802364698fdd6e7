/*
 * Runs a media catalog browser on a mobile device. At start it shows a splash screen and rebuilds
 * the catalog, either from a stored layout plus stored favorites or by parsing a bundled resource.
 * It then shows the main list, or an update prompt when the last sync is older than the refresh
 * interval. Commands from screens and menu items all go through commandAction, which moves through
 * the page history, starts loads and starts purchases. Only one load runs at a time, held in
 * loader under lock, and each load callback acts only when its path matches that loader's message;
 * the path prefixes "-1", "-2" and "-3" pick refresh, operator lookup and search handling.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.midlet.MIDlet;

public class MGMidlet extends MIDlet implements CommandListener
{
	/**
	 * The page history being browsed. It is swapped to PageHistory.getSecondaryInstance() for
	 * search results and back to PageHistory.getInstance() by the back and cancel paths; many
	 * methods cast its current entry to PaidItem.
	 */
	private PageHistory catalog = null;
	/**
	 * mainList is built once in startApp, while currentList is whatever list is being browsed and
	 * becomes a new CatalogList for search results.
	 */
	private CatalogList mainList = null;
	private CatalogList currentList = null;
	private ItemStore itemStore = null;
	
	/**
	 * Non-null only while a load runs; it is read, stopped and cleared only inside synchronized
	 * (lock), which is what keeps loads to one at a time.
	 */
	private LoadingCanvas loader = null;
	/**
	 * Serves only as a monitor object; its value is never read.
	 */
	private Boolean lock = new Boolean(true);
	
	/**
	 * A new instance is made on each search command; it is the return target for the no-results
	 * alert and for backToSearchCommand.
	 */
	private SearchScreen searchScreen = null;
	
	// Commands

	public Command openCommand = new Command ("Open", Command.SCREEN, 90);
	/**
	 * The priority numbers order the device menu, and each one is repeated as the order of the
	 * matching IdCommand below.
	 */
	public Command downloadCommand = new Command ("Download", Command.SCREEN, 90);
	public Command purchaseCommand = new Command ("Purchase", Command.SCREEN, 91);
	public Command updateCommand = new Command ("Update", Command.OK, 90);
	public Command cancelCommand = new Command ("Cancel", Command.CANCEL, 97);
	
	public Command previewCommand = new Command ("Preview", Command.SCREEN, 90);		

	public Command latestCommand = new Command ("Get latest content", Command.SCREEN, 93);
	public Command cancelLoadCommand = new Command ("Cancel", Command.CANCEL, 97);
	
	/**
	 * These three Back commands share a label but are told apart by identity in commandAction:
	 * backCommand pops the history, backToSiteCommand returns to the detail screen or the list,
	 * and backToDetailCommand rebuilds the detail screen.
	 */
	public Command backCommand = new Command ("Back", Command.BACK, 97);
	
	public Command backToSiteCommand = new Command ("Back", Command.BACK, 97);
	public Command backToDetailCommand = new Command ("Back", Command.BACK, 97);

	public Command selectCommand = new Command ("Select", Command.SCREEN, 90);
	
	public Command searchCommand = new Command ("Search ", Command.SCREEN, 95);
	public Command backToSearchCommand = new Command ("Back to search", Command.SCREEN, 96);
	
	/**
	 * Static, so other classes can add them to their screens without a reference to this MIDlet.
	 */
	public static Command helpCommand = new Command ("Help", Command.SCREEN, 97);
	public static Command aboutCommand = new Command ("About", Command.SCREEN, 98);
	public static Command exitCommand = new Command ("Exit", Command.SCREEN, 99);	

	// Menu item equivalents of the commands
	public IdCommand openItem = new IdCommand ("Open", 90);
	/**
	 * Each item maps one-to-one to the Command above it through dispatchItemCommand, and
	 * insertSorted orders menus by these order values.
	 */
	public IdCommand downloadItem = new IdCommand ("Download", 90);
	public IdCommand purchaseItem = new IdCommand ("Purchase", 91);
	public IdCommand updateItem = new IdCommand ("Update", 90);
	public IdCommand cancelItem = new IdCommand ("Cancel", 97);
	
	public IdCommand previewItem = new IdCommand ("Preview", 90);

	public IdCommand latestItem = new IdCommand ("Get latest content", 93);
	public IdCommand cancelLoadItem = new IdCommand ("Cancel", 97);
	
	public IdCommand backItem = new IdCommand ("Back", 97);
	public IdCommand backToSiteItem = new IdCommand ("Back", 97);
	public IdCommand backToDetailItem = new IdCommand ("Back", 97);
	public IdCommand selectItem = new IdCommand ("Select", 90);		

	public IdCommand searchItem = new IdCommand ("Search ", 95);
	public IdCommand backToSearchItem = new IdCommand ("Back to search", 96);
	
	public static IdCommand helpItem = new IdCommand ("Help", 97);
	public static IdCommand aboutItem = new IdCommand ("About", 98);
	public static IdCommand exitItem = new IdCommand ("Exit", 99);
		
	
	/**
	 * Milliseconds, compared in startApp with the time since the last sync: 1296000000 ms is 15
	 * days.
	 */
	private long refreshInterval = 1296000000;
	
	// True when the catalog was read from the bundled data file
	
	public boolean bundled = false;
	
	/**
	 * Set in the constructor, so it refers to the most recently constructed MIDlet.
	 */
	public static MGMidlet instance = null;
	
	public MGMidlet ()
	{
		super();
		
		instance = this;
	}
	
	/**
	 * Receives downloaded bytes for url. It finds the matching item, stores a copy for favorites,
	 * and writes the data to the file store, appending when url is the running load. When the file
	 * store put returns true, the next pending url is handed to Gallery.
	 */
	public void onDataReceived (String url, byte [] data, String param)
	{
		boolean append = false;
		
		// loader may be cleared by another callback, so it is compared only under the lock.
		synchronized (lock)
		{
			if (null != loader && url.equals (loader.getMessage()))
				append = true;
		}
		
		// For a remote catalog the item of the running load is looked up in
		// the secondary store

		boolean cache = false;
		if (catalog.isSecondary())
		{
			synchronized (lock)
			{
				if (null != loader && url.equals (loader.getMessage()))
					cache = true;
			}
		}

		// cache can be true only for a secondary catalog whose running load matches url, and then
		// the read-only store is searched.
		MediaItem next = cache ? ItemStore.getReadOnlyInstance().findItem (url) : ItemStore.getInstance().findItem (url);
		
		// Data for a url with no matching item is dropped.
		if (null == next)
		{
			return;
		}
		
		// Any item found by url is assumed to be a PaidItem.
		PaidItem item = (PaidItem) next;
		
		Vector favorites = ItemStore.getInstance().collectLinkedIds (4);
		
		// Only primary-store items that are in the favorites group (items of kind 4) are kept in
		// favorite storage, keyed by the item's id.
		if ((false == cache) && favorites.contains (item.id))
			DataStores.getContentStore().put (item.id, null, data, data.length);
		System.gc();
		if (DataStores.getFileStore().put (item.id, data, append))
		{
			String overflow = DataStores.getFileStore().nextPending();
			
			if (null != overflow)
				Gallery.getInstance (this).navigate (overflow, false);
		}
		
	}
	
	/**
	 * Called when a load finishes. Results for a path other than the running load are ignored;
	 * otherwise the path prefix chooses refresh, purchase, search or preview handling.
	 */
	public void onLoadResult (String path)
	{
		boolean navigate = false;
		synchronized (lock)
		{
			if (null != loader && path.equals (loader.getMessage()))
			{
				// The loader is stopped and cleared under lock, so a cancel or abort that comes
				// while the next screen is set finds no load to return from.
				loader.cancelLoading ();	
				loader = null;
				navigate = true;
			}
		}
		
		if (navigate)
		{
			// A catalog refresh. The alert text depends on Gallery.loadState being 2, and bundled
			// is cleared because the catalog now comes from the server.
			if (path.startsWith ("-1"))
			{
				Alert alert;
				
				
				if (Gallery.loadState == 2)
					alert = new Alert ("Mobile Gallery", "Content list updated. Dress up your phone with the latest downloads !!!" , null, AlertType.INFO);
				else
					alert = new Alert ("Mobile Gallery", "Get your free downloads now !!!" , null, AlertType.INFO);
				alert.setTimeout (1500);
				bundled = false;
				mainList.refresh();

				// The alert stays up for its 1500 ms timeout and then gives way to mainList;
				// pruning and the next pending file load happen after that.
				Display.getDisplay (this).setCurrent (alert, mainList);
	
				ItemStore.getInstance().pruneCache();
				String overflow = DataStores.getFileStore().nextPending();
				
				if (null != overflow)
					Gallery.getInstance (this).navigate (overflow, false);
			}
			else if (path.equals ("-2"))
			{
				// The operator data needed for buying has arrived, so the purchase of the current
				// entry continues.
				startPurchase (((PaidItem) catalog.getCurrentEntry()).productCode);
			}
			else if (path.startsWith ("-3"))
			{
				// Search results replace the browsed catalog. Back and cancel commands restore
				// PageHistory.getInstance().
				catalog = PageHistory.getSecondaryInstance();
				
				// Show the search results if anything matched

				if (catalog.getCurrentEntry() != null)
				{
					currentList = new CatalogList (this, catalog);				
					currentList.layoutItems();

					Display.getDisplay (this).setCurrent (currentList);
				}
				else
				{
					Alert alert = new Alert ("Mobile Gallery", "No matching results.. Please try a different search" , null, AlertType.INFO);
					alert.setTimeout (1000);				
					Display.getDisplay (this).setCurrent (alert, searchScreen);
				}
			}
			else
			{
				// Any other path is a preview load for the current entry, so its cached screen is
				// shown.
				Display.getDisplay (this).setCurrent (ScreenCache.getScreen (this, (PaidItem) catalog.getCurrentEntry(), catalog.isSecondary()));
			}
		}
	}
	
	/**
	 * Shows an error over the detail screen of the selected item. The selection must be a
	 * PaidItem, or the cast fails.
	 */
	public void showError (String error)
	{
		Alert alert = new Alert ("Mobile Gallery", error, null , AlertType.ERROR);
		Display.getDisplay (this).setCurrent (alert, ScreenCache.createScreen (this, (PaidItem) catalog.getCurrentEntry(), catalog.getLastPage(), catalog.isSecondary()));
	}
	
	/**
	 * Shows a connection error over the screen that was current when the load started. A failure
	 * for a path that is no longer the running load is ignored.
	 */
	public void onLoadFailed (String path, String error)
	{
		boolean notify = false;
		Displayable dest = null;
		
		synchronized (lock)
		{
			if (null != loader && path.equals (loader.getMessage()))
			{
				loader.cancelLoading ();
				dest = loader.nextDisplayable;
				loader = null;
				notify = true;
			}
		}
		
		if (notify)
		{
			Alert alert = new Alert ("Mobile Gallery", "Unable to connect to server", null , AlertType.ERROR);
			Display.getDisplay (this).setCurrent (alert, dest);
		}
	}
	
	/**
	 * Handles the user cancelling a load. An auto-return loader is kept, marked dismissed and has
	 * its cancel hidden, and the screen is left unchanged. Otherwise the load is cancelled and the
	 * screen shown before it, or currentList when no load runs, comes back.
	 */
	public void returnFromLoading ()
	{
		Displayable dest = this.currentList;

		synchronized (lock)
		{
			if (null != loader)
			{
				dest = loader.nextDisplayable;
				if (loader.isAutoReturn())
				{
					loader.dismissed = true;
					loader.hideCancel();
					return;
				}
				else
				{
					loader.cancelLoading ();
					loader = null;
				}
			}
		}
		
		Display.getDisplay (this).setCurrent (dest);
	}

   		
	/**
	 * Called at first start and on each resume; when a screen is already current, it is simply
	 * shown again. Any exception in the body is only printed.
	 */
	public void startApp ()
	{
		try
		{
			
		Displayable current = Display.getDisplay (this).getCurrent();

		if (current == null)
		{
			MediaCanvas splash = new MediaCanvas();

			Display.getDisplay (this).setCurrent (splash);

			// The time is taken before the catalog is loaded, so loading time counts toward the
			// splash wait.
			long ts = System.currentTimeMillis();
			int wait = 0;

			try
			{
				// A missing or non-numeric Splash-Wait property leaves wait at 0, which then
				// becomes 5000.
				wait = Integer.parseInt (getAppProperty ("Splash-Wait"));
			}
			catch (Exception e)
			{}
			if (wait <= 0)
				wait = 5000;	// Default to 5 seconds
			
			boolean success = true;
			catalog = PageHistory.getInstance();
			String copy = null;
			
			MetaStore settings = DataStores.getStateStore();
			boolean generate = false;
			
			// The state store is closed again only when it was opened here, and the layout is read
			// only in that case.
			if (settings.isOpen() == false)
			{
				settings.open();
				generate = true;
				copy = settings.readLayout();
			}
			
			if (generate)
				settings.close();

			if (null != copy)
			{
				// A stored layout counts as a successful load, so success stays true; favorites
				// are loaded with the flag true, while bundled items below use false.
				catalog.loadUrl (copy, success);
				
				copy = null;
				System.gc();

				RecordCache favorites = DataStores.getItemStore();
				Vector items = null;
				
				if (favorites.isOpen() == false)
				{
					favorites.open();
					generate = true;
					items = favorites.listKeys();
				}
				
				if (generate)
					favorites.close();

				// Add the stored favorites to the catalog
			
				if (null != items && items.size() > 0)
				{
					for (int i=0; i<items.size(); i++)
					{
						catalog.loadBytes (favorites.load ((String) items.elementAt(i)), true);
					}				
				}
			}
			else
			{
				// No stored catalog, so the bundled one is read
				
				success = false;
				// The bundled path passes success as false to loadUrl and loadPending and resets
				// the stored state.
				bundled = true;
				DataStores.getStateStore().reset();
			
				// In the resource, records are split by '~' and the first byte gives the type. A
				// backslash is kept in the output along with the byte after it: for example,
				// "Tab\~c~Ixy" yields a 'T' record "ab\~c" and an 'I' record "xy".
				DataInputStream in = new DataInputStream (this.getClass().getResourceAsStream ("/data2"));

				try
				{
					int next, previous = -1;
					int type = -1;
					boolean addNext = false, delimit = true;
					
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					
					// Records are separated by '~'; the first byte of a record
					// gives its type and '\\' protects the byte after it
					
					while ((next = in.read()) != -1)
					{
						if (delimit)
						{
							type = next;
							delimit = false;
						}
						else if (addNext)
						{
							addNext = false;
							out.write (next);
						}
						else if (next == '\\')
						{
							addNext = true;
							out.write (next);
						}
						else if (next == '~')
						{
							// The buffer reference is dropped before parsing so its memory can be
							// reclaimed. Records whose type is neither 'T' nor 'I' are skipped.
							byte [] data = out.toByteArray();
							out = null;
							System.gc();
							
							if (type == 'T')
								catalog.loadUrl (new String (data), success);
							else if (type == 'I')
								catalog.loadBytes (data, false);
								
							System.gc();
							
							out = new ByteArrayOutputStream();
							type = -1;

							delimit = true;
						}
						else
							out.write (next);
					}
					
					// Write out the final set of data

					byte [] data = out.toByteArray();
					out = null;
					System.gc();
							
					// The last record has no closing '~', so it is handled here. If the data ends
					// with '~', type is -1 and nothing more is loaded.
					if (type == 'T')
						catalog.loadUrl (new String (data), success);
					else if (type == 'I')
						catalog.loadBytes (data, false);
						
					System.gc();
							
					in.close();
				}
				catch (Exception e)
				{
					// A read failure keeps whatever records were parsed before it.
					e.printStackTrace();
					try
					{
						in.close();
					}
					catch (Exception ce)
					{}
				}
			}
			
			catalog.loadPending (success);
			
			mainList = new CatalogList (this, catalog);
			currentList = mainList;
						
			// Keep the splash screen up for at least the configured time
			
			long tf = System.currentTimeMillis();
			
			// Only the remaining time is slept: with a wait of 5000 and a load that took 1200 ms,
			// the sleep is 3800 ms; a load longer than the wait gives no sleep.
			if (tf - ts < wait)
			{
				try
				{
					Thread.sleep (wait - (tf - ts));
				}
				catch (Exception e)
				{}
			}
			
			System.gc();
			System.gc();
			
			// When the splash reloads its image, the full Splash-Text-Wait (default 5000 ms)
			// follows; otherwise the pause is 500 ms.
			if (splash.reloadImage())
			{
				try
				{
					wait = Integer.parseInt (getAppProperty ("Splash-Text-Wait"));
				}
				catch (Exception e)
				{}
				if (wait <= 0)
					wait = 5000;	// Default to 5 seconds
					
				try
				{
					Thread.sleep (wait);
				}
				catch (Exception e)
				{}
			}
			else
			{
				try
				{
					Thread.sleep (500);
				}
				catch (InterruptedException ie)
				{}
			}
			
			// A null or "NULL" sync time means no sync is recorded, so the main list is shown
			// without a prompt.
			String lastAccess = DataStores.getStateStore().readSyncTime();
						
			if (lastAccess == null || lastAccess.equals ("NULL"))
			{
				mainList.refresh();
				Display.getDisplay (this).setCurrent (mainList);
			}
			else
			{
				// Defaulting to the current time makes an unparsable value give a difference near
				// zero, so no update is offered.
				long lastAccessed = System.currentTimeMillis();
				
				try
				{
					lastAccessed = Long.parseLong (lastAccess);
				}
				catch (Exception e)
				{}
				
				boolean reload = false;
				
				long ts1 = System.currentTimeMillis();
				
				// For example, a sync 1296000001 ms ago exceeds the interval by 1 ms and sets
				// reload.
				if (ts1 - lastAccessed > refreshInterval)
					reload = true;
				
				// Offer an update when the content is older than the refresh interval
				
				if (reload)
				{
					// In commandAction, Update is handled as latestCommand, and Cancel refreshes
					// and shows mainList.
					Form waitForm = new Form ("Mobile Gallery");
					Image image = null;

					try
					{
						// If the image fails to load, the form shows only the text.
						image = Parser.loadImage ("/p0f", true);
						ImageItem item = new ImageItem ("", image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, "");
						
						if (null != item)
							waitForm.append (item);
					}
					catch (Exception e)
					{}
					
					waitForm.append ("New content available. Get the latest Tones, Graphics and Games now");
					waitForm.addCommand (updateCommand);
					waitForm.addCommand (cancelCommand);				

					waitForm.setCommandListener (this);
					Display.getDisplay (this).setCurrent (waitForm);
				}
				else
				{
					mainList.refresh();
					Display.getDisplay (this).setCurrent (mainList);
				}
				
			}			
			
			splash = null;
			System.gc();
		}
		else
			Display.getDisplay (this).setCurrent (current);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * All data stores are closed on pause as well as on destroy.
	 */
	public void pauseApp ()
	{
		DataStores.closeStores();
	}

	public void destroyApp (boolean unconditional)
	{
		DataStores.closeStores();
	}
	
	/**
	 * Opens the selected entry. A group with children is pushed onto the history, an empty group
	 * asks for the latest content, and any other entry opens its detail screen built with the
	 * parent page.
	 */
	public void openSelection ()
	{
		MediaItem item = catalog.getCurrentEntry();
		ItemGroup group = catalog.getLastPage();
		
		if (item instanceof ItemGroup)
		{
			// An empty group asks for the latest content
			
			if (((ItemGroup) item).getChildCount() == 0)
			{
				commandAction (latestCommand, null);
			}
			else
			{
				catalog.pushPage ((ItemGroup) item);			
				// After the push, the type of the current entry sets the list mode: a group
				// refreshes the list, and anything else switches it to item mode.
				if (catalog.getCurrentEntry() instanceof ItemGroup)
				{
					currentList.refresh();
				}
				else
				{
					currentList.setItemMode (true);
					currentList.layoutItems();
				}
				Display.getDisplay (this).setCurrent (currentList);
			}
		}
		else
		{
			Display.getDisplay (this).setCurrent (ScreenCache.createScreen (this, (PaidItem) item, group, catalog.isSecondary()));
		}		
	}
	
	/**
	 * Makes sure the preview data is in the file store, taken from application resources for free
	 * items or from the content store for favorites. If the data is still missing, a load is
	 * started with the item id as its path, and onDataReceived and onLoadResult finish the
	 * preview.
	 */
	public void previewContent ()
	{
		// Get and verify item and load image if necessary

		MediaItem item = catalog.getCurrentEntry();
		
		if (item instanceof PaidItem)
		{
			// Bundled items take their preview from the application resources
			
			if (((PaidItem) item).free)
			{
				if (false == DataStores.getFileStore().contains (item.id))
				{
					// readResource returns null when the resource cannot be read, and the content
					// store is then tried.
					byte [] data = readResource (item.id);
				
					if (data != null)
						DataStores.getFileStore().put (item.id, data, true);
					else if (DataStores.getContentStore().contains (item.id))
					{
						data = DataStores.getContentStore().load (item.id);
						DataStores.getFileStore().put (item.id, data, true);
					}
					data = null;
				}
			}
			else if (DataStores.getContentStore().contains (item.id))	// Is a favorite
			{
				// Favorite -- check if stored in cache and load if not
				if (false == DataStores.getFileStore().contains (item.id))
				{
					byte [] data = DataStores.getContentStore().load (item.id);
					DataStores.getFileStore().put (item.id, data, true);

					data = null;
					System.gc();
				}
			}
		

			if (DataStores.getFileStore().contains (item.id))
				Display.getDisplay (this).setCurrent (ScreenCache.getScreen (this, (PaidItem) item, catalog.isSecondary()));
			else
				startLoad (item.id, false);
		}
	}
	
	/**
	 * Does nothing while another load runs. The loader keeps the currently shown screen, which
	 * later callbacks use as the place to return to.
	 */
	public void startLoad (String path, boolean post)
	{
		synchronized (lock)
		{			
			if (null != loader)
				return;
				
			loader = new LoadingCanvas (path, Display.getDisplay (this).getCurrent(), Gallery.getInstance (this), post, this);
			loader.showCancel();
			Display.getDisplay (this).setCurrent (loader);
		}
	}
	
	/**
	 * Handles Back according to the screen it came from.
	 */
	public void onReturnTo (Displayable dest)
	{
		if (dest == currentList)
		{
			// Goes up one level in the history, then sets group or item mode as openSelection
			// does.
			catalog.popPage();
			if (catalog.getCurrentEntry() instanceof ItemGroup)
			{
				currentList.refresh();				
			}
			else
			{	
				currentList.setItemMode (true);			
				currentList.layoutItems();
			}
			if (Display.getDisplay (this).getCurrent() != currentList)
				Display.getDisplay (this).setCurrent (currentList);
		}
		else if (dest instanceof SearchScreen)
		{
			// Leaving search restores the primary history and clears all cached screens.
			catalog = PageHistory.getInstance();
			ScreenCache.clear();			
			
			mainList.refresh();

			if (Display.getDisplay (this).getCurrent() != mainList)
				Display.getDisplay (this).setCurrent (mainList);
		}
		else
		{
			// From any other screen, browsing resets to the main list and primary history without
			// popping.
			ScreenCache.clear();
			
			currentList = mainList;	// Assume that the current list is the main list
			catalog = PageHistory.getInstance();
						
			if (catalog.getCurrentEntry() instanceof ItemGroup)
			{
				currentList.refresh();				
			}
			else
			{	
				currentList.setItemMode (true);			
				currentList.layoutItems();
			}
			Display.getDisplay (this).setCurrent (currentList);
		}
	}
	
	/**
	 * Matching is by identity, so only the objects currently held in these fields are recognised;
	 * any other item is ignored.
	 */
	public void dispatchItemCommand (IdCommand item, Displayable owner)
	{
		if (item == openItem)
			commandAction (openCommand, owner);
		else if (item == downloadItem)
			commandAction (downloadCommand, owner);
		else if (item == purchaseItem)
			commandAction (purchaseCommand, owner);
		else if (item == updateItem)
			commandAction (updateCommand, owner);
		else if (item == cancelItem)
			commandAction (cancelCommand, owner);
		else if (item == previewItem)
			commandAction (previewCommand, owner);
		else if (item == latestItem)
			commandAction (latestCommand, owner);
		else if (item == cancelLoadItem)
			commandAction (cancelLoadCommand, owner);
		else if (item == backItem)
			commandAction (backCommand, owner);
		else if (item == backToSiteItem)
			commandAction (backToSiteCommand, owner);
		else if (item == backToDetailItem)
			commandAction (backToDetailCommand, owner);			
		else if (item == selectItem)
			commandAction (selectCommand, owner);
		else if (item == searchItem)
			commandAction (searchCommand, owner);
		else if (item == backToSearchItem)
			commandAction (backToSearchCommand, owner);
		else if (item == helpItem)
			commandAction (helpCommand, owner);
		else if (item == aboutItem)
			commandAction (aboutCommand, owner);
		else if (item == exitItem)
			commandAction (exitCommand, owner);
	}
	
	/**
	 * Central command handler. owner may be null when called internally, as from exitApp and
	 * openSelection.
	 */
	public void commandAction (Command cmd, Displayable owner)
	{
		System.gc();
		
		// Update is handled exactly like Get latest content.
		if (updateCommand == cmd)
			cmd = latestCommand;

		if ((openCommand == cmd) || 
			 (downloadCommand == cmd))
		{
			openSelection();
		}
		else if (backToSearchCommand == cmd)
		{
			// The secondary history is reset, and the existing searchScreen instance is shown
			// again.
			currentList = mainList;	// Assume that the current list is the main list
			catalog = PageHistory.getInstance();
			PageHistory.getSecondaryInstance().reset();

			Display.getDisplay (this).setCurrent (searchScreen);
		}
		else if (previewCommand == cmd)
		{
			previewContent();
		}
		else if (backCommand == cmd)
		{
			onReturnTo (owner);
		}
		else if (backToSiteCommand == cmd)
		{
			// From a preview canvas or a form, such as the terms form, this returns to the detail
			// screen; from anything else it returns to the list.
			if ((owner instanceof ImagePreviewCanvas) || 
				(owner instanceof Form))
			{
				Display.getDisplay (this).setCurrent (ScreenCache.createScreen (this, (PaidItem) catalog.getCurrentEntry(), catalog.getLastPage(), catalog.isSecondary()));
			}
			else
			{
				currentList.layoutItems();				
				Display.getDisplay (this).setCurrent (currentList);
			}
		}
		else if (backToDetailCommand == cmd)
		{
			Display.getDisplay (this).setCurrent (ScreenCache.createScreen (this, (PaidItem) catalog.getCurrentEntry(), catalog.getLastPage(), catalog.isSecondary()));
		}
		else if (cancelLoadCommand == cmd)
		{
			returnFromLoading();
		}
		else if (latestCommand == cmd)
		{
			// The "-1," prefix marks a catalog refresh for onLoadResult. The root's id
			// identifies what to fetch.
			startLoad ("-1," + PageHistory.getInstance().getFirstPage().id, false);
		}
		else if (purchaseCommand == cmd)
		{
			// When no operator address or list is known yet, they are loaded first under path
			// "-2", and onLoadResult then calls startPurchase.
			if (null == Gallery.operatorAddress && null == Gallery.operatorList)
			{			
				startLoad ("-2", false);
			}
			else
			{
				startPurchase (((PaidItem) catalog.getCurrentEntry()).productCode);
			}
		}
		else if (searchCommand == cmd)
		{
			searchScreen = new SearchScreen (this);
			
			Display.getDisplay (this).setCurrent (searchScreen);
		}
		else if (cancelCommand == cmd)
		{
			// Cancel always returns to the main list, whatever the owner is.
			mainList.refresh();
			Display.getDisplay (this).setCurrent (mainList);
		}
		else if (exitCommand == cmd)
		{
			destroyApp (false);
			notifyDestroyed();
		}
		else if (helpCommand == cmd)
		{
			Alert alert = new Alert ("Mobile Gallery", "Welcome to a new world of mobile excitement. " +
			 "This is where you bring your phone to life the fun and easy way.\n" +
			 "Step 1. From your Mobile Gallery application, select \"Get latest content\". " + 
			 "You will now see a list of content items.\n" +
			 "Step 2. Select the category of your choice and the content item " + 
			 "you wish to preview or download.\n" + 
			 "Step 3. Download the item of your choice to the selected folder.", 
			 null, AlertType.INFO);
			alert.setTimeout (1000);
			
			Display.getDisplay (this).setCurrent (alert, owner);			
		}
		else if (aboutCommand == cmd)
		{
			Alert alert = new Alert ("Mobile Gallery", "Mobile Gallery 2.0\n© Example Mobile 2004", null, AlertType.INFO);
			alert.setTimeout (1500);
			
			Display.getDisplay (this).setCurrent (alert, owner);
		}
	}
	
	/**
	 * Shows the stored terms text, or a default text when none is stored. Because the form's owner
	 * is a Form, its back command leads to the detail screen.
	 */
	public void showTerms()
	{
		Form form = new Form ("Mobile Gallery");
		String terms = DataStores.getStateStore().readTerms();
		
		if (terms == null)
			form.append ("Mobile content provided by Sample Media Company, "+
							"including its affiliates or partners (\"Sample Media\")." +
							"\nBy performing any transaction over this site or by making an order for the services/downloads," +
							" you hereby accept and agree to be bound by the terms and conditions governing this" +
							" transaction/service, which are set out on your mobile operator web site");
		else
			form.append (terms);
		
		form.addCommand (backToSiteCommand);
		form.setCommandListener (this);
		
		Display.getDisplay (this).setCurrent (form);
	}
	
	/**
	 * path is not compared: any running load is cancelled, and the screen shown before it comes
	 * back.
	 */
	public void abortLoad (String path)
	{
		Displayable dest = this.currentList;
		
		synchronized (lock)
		{
			if (null != loader)
			{
				dest = loader.nextDisplayable;
				loader.cancelLoading ();
				loader = null;
			}
		}
		
		Display.getDisplay (this).setCurrent (dest);
	}
	
	public void exitApp()
	{
		commandAction (exitCommand, null);
	}
	
	public void showOperatorAlert()
	{
		Alert alert = new Alert ("Mobile Gallery", "Select your operator to buy the item",
											  null, AlertType.WARNING);
		
		// The alert returns to a freshly built detail screen for the current selection.
		Display.getDisplay (this).setCurrent (alert, ScreenCache.createScreen (this, (PaidItem) catalog.getCurrentEntry(), catalog.getLastPage(), catalog.isSecondary()));
	}
	
	public void showDetails (String url)
	{
		// Builds a new detail screen for the current entry with its parent page.
		Display.getDisplay (this).setCurrent (ScreenCache.createScreen (this, (PaidItem) catalog.getCurrentEntry(), catalog.getLastPage(), catalog.isSecondary()));
	}
	
	/**
	 * The productCode argument is not used; the code is read again from the current selection.
	 */
	public void startPurchase (String productCode)
	{
		// The order canvas gets the selection's product code and the operator address, and advance
		// is called right after construction.
		SmsOrderCanvas purchaser = new SmsOrderCanvas (((PaidItem) catalog.getCurrentEntry()).productCode, Gallery.operatorAddress, this);
		purchaser.advance();
	}
	
	/**
	 * Builds the search label from the text, for example "Tones" becomes "Search tones".
	 */
	public void updateSearchLabel (String label)
	{
		System.gc();
		
		if (null != label)
			label = "Search " + label.toLowerCase();
				
		// New Command and IdCommand objects are created only when the text changes. Screens
		// holding the old objects keep them until they are rebuilt.
		if (false == label.equals (searchCommand.getLabel()))
		{
			searchCommand = new Command (label, Command.SCREEN, 95);
			searchItem = new IdCommand (label, 95);
		}
		
		label = null;
	}
	
	/**
	 * Keeps the menu ordered by order value. For example, inserting 97 into [90, 95, 99] is placed
	 * before 99, giving [90, 95, 97, 99], while an item whose order equals the last one's goes
	 * after it.
	 */
	public static void insertSorted (Vector itemVector, IdCommand insertItem)
	{
		// Appends the item when it outranks the last one, otherwise inserts it
		// before the first item of higher priority, or appends it when none is;
		// an item already present is not added again
		
		if ((itemVector.size() > 0) &&
			((IdCommand) itemVector.lastElement()).order < insertItem.order)
		{
			itemVector.addElement (insertItem);
		}
		else if (itemVector.size() != 0)
		{
			int i = 0;
			while (i < itemVector.size())
			{
				if (itemVector.elementAt(i) == insertItem)
				{
					break;
				}
				else
				{
					if (((IdCommand) itemVector.elementAt(i)).order > insertItem.order)
					{
						itemVector.insertElementAt (insertItem, i);
						break;
					}
				}
				i++;
			}
			if (i == itemVector.size())
				itemVector.addElement (insertItem);
		}
		else
			itemVector.addElement (insertItem);
	}

	/**
	 * Removes only the first element identical to discardedItem; nothing changes if it is absent.
	 */
	public static void removeItem (Vector itemVector, IdCommand discardedItem)
	{
		for (int i=0; i<itemVector.size(); i++)
		{
			if (itemVector.elementAt(i) == discardedItem)
			{
				itemVector.removeElementAt (i);
				
				break;
			}
		}
	}

	/**
	 * Opens the content page for assetId through the platform and then exits. If the request
	 * throws, the application keeps running.
	 */
	public void openWebContent (String assetId)
	{
		try
		{
			platformRequest ("http://203.0.113.10/MobileGalleryPlus/mgcontent.jsp?id=" + assetId);
			destroyApp (false);
			notifyDestroyed();
		}
		catch (Exception e)
		{
			
		}
	}
	
	public static InputStream openResource (String path)
	{
		try
		{
			// A leading "/" is added, so path is resolved from the root of the application's
			// resources.
			return new DataInputStream (MGMidlet.class.getResourceAsStream ("/" + path));
		}
		catch (Exception e)
		{
			return null;
		}
	}
		
		
	/**
	 * Reads the resource one byte at a time into memory. Any exception while reading makes it
	 * return null, which previewContent treats as an absent resource.
	 */
	public static byte [] readResource (String path)
	{
		try
		{			
			DataInputStream in = new DataInputStream (MGMidlet.class.getResourceAsStream ("/" + path));

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			int next;
			
			while ((next = in.read()) != -1)
				out.write (next);
			in.close();
			
			return out.toByteArray();
			
		}
		catch (Exception e)
		{
		}
		
		return null;		
	}

}
