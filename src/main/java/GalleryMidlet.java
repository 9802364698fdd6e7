/*
 * Runs a mobile content gallery as a MIDlet: it loads a folder tree from a stored body or a
 * bundled /tree.xml, shows list, category, preview and purchase screens, and moves through the
 * tree with a shared content navigator. Network work goes through a request cache using
 * comma-joined codes, and the code's prefix ("-1", "-4", "-5", "-9" and others) picks what
 * handleResult does when a result arrives. At most one progress dialog exists at a time, guarded
 * by progressLock, and result, retry and error callbacks act only when their code equals the open
 * dialog's code. Record caches hold menu, content, preview and icon bytes; content and preview
 * entries are keyed "itemId~containerId" and are pruned by the cleanup methods. initialize builds
 * the screens that the command handlers use, so it has to run before any command is handled.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GalleryMidlet extends MIDlet implements CommandListener
{
	/**
	 * Screens reached from the command handlers. previewScreen, imageScreen and mediaScreen are
	 * rebuilt for each selected item and cleared by resetScreens.
	 */
	public GalleryCanvas listScreen;
	public CategoryCanvas categoryScreen;
	public ContentCanvas previewScreen;
	public PurchaseCanvas imageScreen;
	public PreviewCanvas mediaScreen;
	/**
	 * Parser for folder and item data, used for stored bodies, menu records and bundled resources
	 * alike.
	 */
	private GalleryCatalog catalog;
	/**
	 * Shared navigation stack. getCurrent is the selected item, getCurrentContainer the level
	 * being shown, and pop steps back one level.
	 */
	private ContentNavigator contentModel;
	private SearchForm searchForm;
	/**
	 * The one open progress dialog, or null. It is read and replaced only inside
	 * synchronized(progressLock) in the progress methods, so a second showProgress while one is
	 * open does nothing.
	 */
	private LoadingScreen progressDialog = null;
	private Boolean progressLock = new Boolean(true);

	/**
	 * Screen size used by loadBackground to build the tiled background. It must be positive before
	 * that runs, since Image.createImage rejects a zero width or height.
	 */
	public static int screenWidth, screenHeight;
	public static String upgradeUrl, appVersion;
	/**
	 * Gates the update methods below: when false, a changed splash, sound, background or header
	 * name is noted but no fetch is queued.
	 */
	public static boolean requestsEnabled = false;
	public Image headerImage, listIconImage, backgroundImage;
	/**
	 * 24*3600*1000 is 86,400,000 ms per day, times 15 gives 1,296,000,000 ms. This is 15 days and
	 * fits in an int without overflow.
	 */
	private long cacheExpiryMillis = 24*3600*1000*15;

	/**
	 * Soft-key commands. commandAction tells them apart by object identity, so handlers must
	 * compare against these same instances.
	 */
	public Command	openCommand = new Command("Open", Command.SCREEN, 90),
					refreshContentCommand = new Command("Refresh content", Command.SCREEN, 91),
					helpCommand = new Command("Help", Command.SCREEN, 93),
					aboutCommand = new Command("About", Command.SCREEN, 94),
					refreshCommand = new Command("Refresh", Command.SCREEN, 96),
					previewCommand = new Command("Preview", Command.SCREEN, 97),
					downloadCommand = new Command("Download", Command.SCREEN, 98),
					backCommand = new Command("Back", Command.BACK, 99),
					exitCommand = new Command("Exit", Command.SCREEN, 95),
					cancelCommand = new Command("Cancel", Command.CANCEL, 99),
					upgradeCommand = new Command("Upgrade", Command.SCREEN, 100),
					okCommand = new Command("Ok", Command.SCREEN, 101);

	/**
	 * Menu-item counterparts of the commands above, with the same labels and order numbers.
	 * dispatchCommand maps each one to its Command by identity.
	 */
	public IdCommand openItem = new IdCommand("Open", 90),
				refreshContentItem = new IdCommand("Refresh content", 91),
				helpItem = new IdCommand("Help", 93),
				aboutItem = new IdCommand("About", 94),
				exitItem = new IdCommand("Exit", 95),
				refreshItem = new IdCommand("Refresh", 96),
				previewItem = new IdCommand("Preview", 97),
				downloadItem = new IdCommand("Download", 98);

	public final void startApp()
	{
		appVersion = getAppProperty("MIDlet-Version");
		SplashScreen ss = new SplashScreen(this);
		Display.getDisplay(this).setCurrent(ss);
	}

	/**
	 * A stored content body takes precedence. The bundled /tree.xml is read only when no body is
	 * cached, and parse failures are swallowed, leaving the navigator as it was.
	 */
	public final synchronized void initialize()
	{
		this.contentModel = ContentNavigator.getInstance();
		this.catalog = GalleryCatalog.getInstance(this);
		RecordStoreCache controlCache = DatabaseManager.getSettings();
		byte[] contentData = controlCache.getCachedBody();
		ContainerItem root = null;
		if(contentData != null)
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(contentData);
			InputStreamReader isr = new InputStreamReader(bais);
			try
			{
				root = this.catalog.readFolder(isr);
				this.contentModel.openContainer(root);
			}
			catch(Exception e) { }
		}
		else
		{
			// A session id of "NULL" means no content was ever fetched, so all cached settings are
			// reset before the bundled tree is used.
			try { if(controlCache.getSessionId().equals("NULL")) controlCache.resetAll(); } catch(Exception _e) { }
			InputStream fis = this.getClass().getResourceAsStream("/tree.xml");
			InputStreamReader isr = new InputStreamReader(fis);
			try
			{
				root = this.catalog.readFolder(isr);
				isr.close();
				this.contentModel.openContainer(root);
			}
			catch(Exception e) { }
		}
		// Background and header images are loaded after the tree is opened, because
		// loadHeaderImages reads the navigator's current container.
		try { loadBackground(); } catch (Exception _e_) { }
		this.listScreen = new GalleryCanvas(this);
		this.categoryScreen = new CategoryCanvas(this);
		
		// An unparsable or missing cached time counts as "now", so the elapsed time is zero and no
		// refresh prompt is shown. Only a stored time more than 15 days old triggers
		// showNewContent.
		long lastUpdate = 0;
		String lastUpdateString = controlCache.getCachedTime();
		try { lastUpdate = Long.parseLong(lastUpdateString); }
		catch(Exception e) { lastUpdate = System.currentTimeMillis(); }
		if((System.currentTimeMillis() - lastUpdate) > cacheExpiryMillis)
			this.listScreen.showNewContent();
		
		System.gc();
	}

	public final void pauseApp()
	{
	}

	/**
	 * Icon records whose keys are not referenced by the navigator's links are dropped before every
	 * record store is closed.
	 */
	public final void destroyApp(boolean promptRequired)
	{
		removeUnusedCache();
		DatabaseManager.closeAll();
	}

	public final void commandAction(Command cmd, Displayable nextScreen)
	{
		if(cmd == this.openCommand)
		{
			showSelectedNode();
			return;
		}
		if(cmd == this.refreshContentCommand)
		{
			// A full refresh sends "-1," followed by the root container id when the navigator has
			// history, and "-1,NULL" otherwise.
			if(this.contentModel.hasHistory())
			{
				showProgress("-1," + this.contentModel.getRootContainer().id, false);
			}
			else
				showProgress("-1,NULL", false);

			return;
		}
		if(cmd == this.helpCommand)
		{
			TextPageCanvas tpCanvas = new TextPageCanvas(this, "Welcome to a new world of mobile excitement. This is where you bring your phone to life the fun and easy way.\nStep 1. From your Mobile Gallery application, select \"Get latest content\". You will now see a list of content items.\nStep 2. Select the category of your choice and the content item you wish to preview or download.\nStep 3. Download the item of your choice to the selected folder.\nTROUBLESHOOTING: To confirm a valid access point, go to Settings - Configuration settings and select your \"preferred access point\".", 2, listScreen, null);
			Display.getDisplay(this).setCurrent(tpCanvas);
			return;
		}
		if(cmd == this.aboutCommand)
		{
			this.listScreen.showAbout();
			this.listScreen.repaintView();
			
			return;
		}
		if(cmd == this.exitCommand)
		{
			destroyApp(true);
 			notifyDestroyed();
			return;
		}
		if(cmd == this.refreshCommand)
		{
			// The dialog captures the current screen as its return target inside showProgress, so
			// the "-4" request for the current container is queued before pop steps back one
			// level.
			showProgress("-4," + GalleryItem.ROOT_KEY + "," + this.contentModel.getCurrentContainer().id, false);
			this.contentModel.pop();
			return;
		}
		if(cmd == this.previewCommand)
		{
			return;
		}
		if(cmd == this.downloadCommand)
		{
			return;
		}
		if(cmd == this.backCommand)
		{
			// Going back pops a level and reloads the header images for the new container. A
			// search folder landing on top has its results cleared and its searching flag reset,
			// so opening it again shows the search form.
			this.contentModel.pop();
			loadHeaderImages();
			if(this.contentModel.getCurrent().type.equals(GalleryItem.TYPE_FOLDER))
			{
				Folder folder = ((Folder)this.contentModel.getCurrent());
				folder.clearChildren();
				folder.setSearching(false);
			}
			//return to the list screen
			this.listScreen.resetView();
			return;
		}
		if(cmd == this.cancelCommand)
		{
			hideProgress();
			return;
		}
		if(cmd == this.upgradeCommand)
		{
			openPlatformUrl(upgradeUrl);
			return;
		}
	}

	public final void dispatchCommand(IdCommand cmd, Displayable nextScreen)
	{
		if(cmd == this.openItem)
		{
			commandAction(this.openCommand, nextScreen);
			return;
		}
		if(cmd == this.refreshContentItem)
		{
			commandAction(this.refreshContentCommand, nextScreen);
			return;
		}
		if(cmd == this.helpItem)
		{
			commandAction(this.helpCommand, nextScreen);
			return;
		}
		if(cmd == this.aboutItem)
		{
			commandAction(this.aboutCommand, nextScreen);
			return;
		}
		if(cmd == this.exitItem)
		{
			commandAction(this.exitCommand, nextScreen);
			return;
		}
		if(cmd == this.refreshItem)
		{
			commandAction(this.refreshCommand, nextScreen);
			return;
		}
		if(cmd == this.previewItem)
		{
			commandAction(this.previewCommand, nextScreen);
			return;
		}
		if(cmd == this.downloadItem)
		{
			commandAction(this.downloadCommand, nextScreen);
			return;
		}
	}

	/**
	 * Acts on the navigator's current item by its type. Containers descend into children, loading
	 * them from the menu store or a bundled "<id>.xml" when none are attached. Tone and image
	 * items open their screens, filling details from the content store when their own text is
	 * missing. Folders open search results or a search form, and plain items launch their URL.
	 */
	public final void showSelectedNode()
	{
		GalleryItem selectedItem = this.contentModel.getCurrent();

		if(selectedItem.type == GalleryItem.TYPE_CONTAINER) // navigate into folder or content package
		{
			// pushIfHasChildren only descends when children are already attached. Otherwise
			// children are parsed from the menu store first, then this push is retried.
			if(this.contentModel.pushIfHasChildren((ContainerItem)selectedItem))
			{
				if(this.contentModel.getCurrent().type.equals(GalleryItem.TYPE_PLAIN))
				{
					Display.getDisplay(this).setCurrent(this.categoryScreen);
					this.categoryScreen.prepare();
				}
				else
				{
					Display.getDisplay(this).setCurrent(this.listScreen);
					this.listScreen.resetView();
				}
			}
			else if(DatabaseManager.getMenuDb().contains(selectedItem.id))
			{
				byte[] menuData = DatabaseManager.getMenuDb().load(selectedItem.id);
				GalleryCatalog loader = GalleryCatalog.getInstance(this);
				Vector menuItems = null;
				try
				{
					InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(menuData));
					menuItems = loader.readItems(isr);
					// updateCategoryItems replaces children only when the current item's id equals
					// selectedItem.id, so the retried push depends on the selection not having
					// moved.
					updateCategoryItems(selectedItem.id, menuItems);
					
					this.contentModel.pushIfHasChildren((ContainerItem)selectedItem);
					
					if(this.contentModel.getCurrent().type.equals(GalleryItem.TYPE_PLAIN))
					{
						Display.getDisplay(this).setCurrent(this.categoryScreen);
						this.categoryScreen.prepare();
					}
					else
					{
						Display.getDisplay(this).setCurrent(this.listScreen);
						this.listScreen.resetView();
					}
				}
				catch(Exception e) { }
			}
			else if(selectedItem.id.startsWith("/"))
			{
				GalleryCatalog loader = GalleryCatalog.getInstance(this);
				Vector menuItems = null;
				try
				{
					InputStream fis = this.getClass().getResourceAsStream(selectedItem.id + ".xml");
					InputStreamReader isr = new InputStreamReader(fis);
					menuItems = loader.readItems(isr);
					updateCategoryItems(selectedItem.id, menuItems);
					
					this.contentModel.pushIfHasChildren((ContainerItem)selectedItem);
					
					if(this.contentModel.getCurrent().type.equals(GalleryItem.TYPE_PLAIN))
					{
						Display.getDisplay(this).setCurrent(this.categoryScreen);
						this.categoryScreen.prepare();
					}
					else
					{
						Display.getDisplay(this).setCurrent(this.listScreen);
						this.listScreen.resetView();
					}
				}
				catch(Exception e)
				{
				}
			}
			// Runs for every container branch, including a failed load, so the header reflects
			// whatever container is current afterwards.
			loadHeaderImages();
			return;
		}
		else if(selectedItem.type == GalleryItem.TYPE_TONE)
		{
			// Text already on the item is enough to open the purchase screen. Otherwise the
			// details are read from the content store under "itemId~containerId" and copied onto
			// the current item before the screen is built.
			if(((ToneItem)selectedItem).hasText())
			{
				this.imageScreen = new PurchaseCanvas(this, (ToneItem)selectedItem);
				Display.getDisplay(this).setCurrent(this.imageScreen);
				return;
			}
			else if(DatabaseManager.getContentDb().contains(selectedItem.id + "~" + this.contentModel.getCurrentContainer().id))
			{
				try
				{
					byte[] mediaData = DatabaseManager.getContentDb().load(selectedItem.id + "~" + this.contentModel.getCurrentContainer().id);
					GalleryCatalog loader = GalleryCatalog.getInstance(this);
					GalleryItem toneItem = loader.readItem(new InputStreamReader(new ByteArrayInputStream(mediaData)));
					updateNodeFields(selectedItem.id, toneItem);
					
					this.imageScreen = new PurchaseCanvas(this, (ToneItem)selectedItem);
					Display.getDisplay(this).setCurrent(this.imageScreen);
					return;
				}
				catch(Exception e)
				{
				}
			}
		}
		else if(selectedItem.type == GalleryItem.TYPE_IMAGE)
		{
			// An item with neither its text nor a stored entry gets no screen, not the previous one.
			this.previewScreen = null;
			if(((ImageItem)selectedItem).hasText())
			{
				//use in-built info
				this.previewScreen = new ContentCanvas(this, selectedItem);
			}
			else if(DatabaseManager.getContentDb().contains(selectedItem.id + "~" + this.contentModel.getCurrentContainer().id))
			{
				try
				{
					byte[] contentData = DatabaseManager.getContentDb().load(selectedItem.id + "~" + this.contentModel.getCurrentContainer().id);
					GalleryCatalog loader = GalleryCatalog.getInstance(this);
					GalleryItem newNode = loader.readItem(new InputStreamReader(new ByteArrayInputStream(contentData)));
					updateNodeFields(selectedItem.id, newNode);

					this.previewScreen = new ContentCanvas(this, selectedItem);
				}
				catch(Exception e)
				{
					return;
				}
			}
			if(this.previewScreen != null)
			{
				// A named image not yet decoded needs preview bytes. Those come from the store
				// or, failing that, from a "-9" request shown over the preview screen.
				if(((ImageItem)selectedItem).hasImageName() && ((ImageItem)selectedItem).image == null)
				{
					RecordCache previewCache = DatabaseManager.getPreviewDb();
					GalleryItem containerItem = this.contentModel.getCurrentContainer();
					String previewKey = selectedItem.id + "~" + containerItem.id;
					if(previewCache.contains(previewKey)) // data is available
					{
						byte[] mediaData = previewCache.load(previewKey);
						try
						{
							Image image = Image.createImage(mediaData, 0, mediaData.length);
							((ImageItem)selectedItem).image = image;
						}
						catch(Exception e)
						{
							((ImageItem)selectedItem).image = null;
						}
					}
					else // preview data is not available
					{
						showProgressOver("-9," + ((ImageItem)selectedItem).imageName, this.previewScreen, true);
						return;
					}
				}
				Display.getDisplay(this).setCurrent(this.previewScreen);
				return;
			}
		}
		else if(selectedItem.type == GalleryItem.TYPE_FOLDER) 
		{
			if(((Folder)selectedItem).isSearching())
			{
				this.contentModel.pushIfHasChildren((ContainerItem)selectedItem);
				Display.getDisplay(this).setCurrent(this.listScreen);
				this.listScreen.resetView();
				return;
			}
			else
			{
				// A folder that is not yet searching gets a fresh search form. Its submit path,
				// requestSearch, queues a "-5" request that handleResult resolves.
				this.searchForm = new SearchForm((Folder)selectedItem, this);
				Display.getDisplay(this).setCurrent(this.searchForm);
				return;
			}
		}
		else if(selectedItem.type == GalleryItem.TYPE_PLAIN)
		{
			openPlatformUrl(selectedItem.url);
		}
	}

	/**
	 * Keeps the vector sorted by order. Example: orders [90,93,95] with cmd 94 inserts at index 2.
	 * The scan stops without inserting if cmd is already present, and a cmd whose order equals the
	 * last element's order is not added, because neither the append test nor the greater-than scan
	 * matches.
	 */
	public final static void insertCommandSorted(Vector commandVector, IdCommand cmd)
	{
		if(commandVector.size() > 0 && ((IdCommand)commandVector.lastElement()).order < cmd.order)
		{
			commandVector.addElement(cmd);
			return;
		}
		if(commandVector.size() == 0)
		{
			commandVector.addElement(cmd);
			return;
		}
		for(int i=0; i < commandVector.size(); ++i)
		{
			if(commandVector.elementAt(i) == cmd)
				break;
			if(((IdCommand)commandVector.elementAt(i)).order > cmd.order)
			{
				commandVector.insertElementAt(cmd, i);
				break;
			}
		}
	}

	/**
	 * Always enables cancel on the dialog. The dialog returns to whatever screen was showing when
	 * it opened.
	 */
	public final void showProgress(String code, boolean showCancel)
	{
		synchronized(this.progressLock)
		{
			if(null != this.progressDialog) return;
			this.progressDialog = new LoadingScreen(code, Display.getDisplay(this).getCurrent(), GalleryCache.getInstance(this), this);
			this.progressDialog.enableCancel();
			Display.getDisplay(this).setCurrent(this.progressDialog);
		}
	}
	
	/**
	 * Like showProgress, but the dialog returns to the given screen and offers skip instead of
	 * cancel.
	 */
	public final void showProgressOver(String code, Displayable dp, boolean showCancel)
	{
		synchronized(this.progressLock)
		{
			if(null != this.progressDialog) return;
			this.progressDialog = new LoadingScreen(code, dp, GalleryCache.getInstance(this), this);
			this.progressDialog.enableSkip();
			Display.getDisplay(this).setCurrent(this.progressDialog);
		}
	}

	/**
	 * On cancel, the dialog's request is cancelled in the cache before the dialog is
	 * disposed. The list is repainted even when no dialog was open.
	 */
	public final void hideProgress()
	{
		GalleryCache cacher;
		Displayable dp = null;
		synchronized(this.progressLock)
		{
			if(null != this.progressDialog)
			{
				// The return screen is read before dispose, and the cache is told to cancel the
				// dialog's code so a late result finds no matching dialog.
				dp = this.progressDialog.nextScreen;
				this.progressDialog.disableCancel();
				cacher = GalleryCache.getInstance(this);
				cacher.cancelRequest(this.progressDialog.code);
				this.progressDialog.dispose();
				this.progressDialog = null;
				Display.getDisplay(this).setCurrent(dp);
				this.listScreen.repaintView();
			}
		}
		this.listScreen.repaintView();
	}

	/**
	 * Only "-4" retries do anything. The current node is re-resolved, then the same dialog is
	 * reloaded for the new id over previewScreen and shown again.
	 */
	public final void handleRetry(String type, String id)
	{
		boolean isCurrent = false;
		synchronized(this.progressLock)
		{
			if(null != this.progressDialog)
				if(type.equals(this.progressDialog.getCode()))
					isCurrent = true;
		}
		if(!isCurrent) return;
		
		if(type.startsWith("-4"))
		{
			showSelectedNode();
			this.progressDialog.reload(id, this.previewScreen);
			Display.getDisplay(this).setCurrent(this.progressDialog);
		}
	}

	/**
	 * The dialog is disposed under the lock but progressDialog is only set to null at the end.
	 * Until then, a second result with the same code still matches.
	 */
	public final void handleResult(String type)
	{
		boolean isCurrent = false;
		synchronized(this.progressLock)
		{
			if(null != this.progressDialog)
				if(type.equals(this.progressDialog.getCode()))
				{
					this.progressDialog.dispose();
					isCurrent = true;
				}
		}
		if(!isCurrent) return;

		// A full refresh shows a 1.5 s info alert over the list, then refreshes header images and
		// queues any missing icons and previews. The alert text depends on
		// GalleryCache.restricted.
		if(type.startsWith("-1")) // display home screen
		{
			Alert homeLoaded;
			try
			{
				this.listScreen.resetView();
				if(GalleryCache.restricted)
				{
				homeLoaded = new Alert("Mobile Gallery", "Content list updated. Dress up your phone with the latest downloads !!!", null, AlertType.INFO);
				}
				else
				{
					homeLoaded = new Alert("Mobile Gallery", "Get your free downloads now !!!", null, AlertType.INFO);
				}
				homeLoaded.setTimeout(1500);
				Display.getDisplay(this).setCurrent(homeLoaded, this.listScreen);
				this.listScreen.repaintView();
				loadHeaderImages();
				cacheMissingAssets();
				if(this.progressDialog != null) this.progressDialog = null;
				return;
			}
			catch(Exception e) { e.printStackTrace();}
		}
		else if(type.startsWith("-4"))
		{
			showSelectedNode();
			cacheMissingAssets();
		}
		else if(type.startsWith("-5"))
		{
			//search results ready, navigate to them or go back to search form
			if(this.contentModel.getCurrent().type.equals(GalleryItem.TYPE_FOLDER))
			{
				if(((Folder)contentModel.getCurrent()).getChildCount() > 0)
					showSelectedNode();
				else
				{
					((Folder)contentModel.getCurrent()).setSearching(false);
					TextPageCanvas tpCanvas = new TextPageCanvas(this, "Your search did not match any mobile downloads.", 2, searchForm, null);
					Display.getDisplay(this).setCurrent(tpCanvas);
				}
			}
			
		}
		else if(type.startsWith("-9"))
		{
			// A preview result for an image returns to the preview screen. For a "graphic" tone,
			// the preview is attached via showSelectedImage before the purchase screen is shown;
			// other tones show mediaScreen, which storeMediaBytes sets once bytes arrive. A null
			// mediaScreen means nothing was built, so an access-point hint is shown instead.
			if(this.contentModel.getCurrent().type.equals(GalleryItem.TYPE_IMAGE))
			{
				Display.getDisplay(this).setCurrent(this.previewScreen);
			}
			else if(this.contentModel.getCurrent().type.equals(GalleryItem.TYPE_TONE) && ((ToneItem)this.contentModel.getCurrent()).kind.equals("graphic")) // display image screen
			{
				if(this.mediaScreen != null)
				{
					showSelectedImage();
					Display.getDisplay(this).setCurrent(this.imageScreen);
				}
				else // error
				{
					TextPageCanvas tpCanvas = new TextPageCanvas(this, "Please check configuration settings and confirm that you have a valid access point. Refer to Options-Help for more details.", 2, this.imageScreen, null);
					Display.getDisplay(this).setCurrent(tpCanvas);
				}
			}
			else
			{
				if(this.mediaScreen != null)
					Display.getDisplay(this).setCurrent(this.mediaScreen);
				else
				{
					TextPageCanvas tpCanvas = new TextPageCanvas(this, "Please check configuration settings and confirm that you have a valid access point. Refer to Options-Help for more details.", 2, this.imageScreen, null);
					Display.getDisplay(this).setCurrent(tpCanvas);
				}
			}
		}
		else
			Display.getDisplay(this).setCurrent(this.listScreen);
		if(this.progressDialog != null) this.progressDialog = null;
	}

	/**
	 * Shows msg only for the open dialog's own code, with the dialog's return screen as the place
	 * the message leads back to.
	 */
	public final void showErrorMessage(String type, String msg)
	{
		boolean isCurrent = false;
		Displayable dp = null;
		synchronized(this.progressLock)
		{
			if(null != this.progressDialog)
				if(type.equals(this.progressDialog.getCode()))
				{
					this.progressDialog.dispose();
					dp = this.progressDialog.nextScreen;
					this.progressDialog = null;
					isCurrent = true;
				}
		}
		if(!isCurrent) return;
		TextPageCanvas tpCanvas = new TextPageCanvas(this, msg, 2, dp, null);
		Display.getDisplay(this).setCurrent(tpCanvas);
	}

	/**
	 * Closes any open dialog whatever its code; the type argument is not consulted.
	 */
	public final void dismissProgress(String type)
	{
		Displayable dp = null;
		synchronized(this.progressLock)
		{
			if(null != this.progressDialog)
			{
				dp = this.progressDialog.nextScreen;
				this.progressDialog.dispose();
				this.progressDialog = null;
				Display.getDisplay(this).setCurrent(dp);
				this.listScreen.repaintView();
			}
		}
	}

	/**
	 * Children are swapped only when parentId equals the current item's id. The container is
	 * unregistered before clearing and registered again after, so the navigator's index matches
	 * the new children. Null or empty input changes nothing.
	 */
	public final void updateCategoryItems(String parentId, Vector newItems)
	{
		if(newItems == null || newItems.size() == 0) return;
		if(parentId == null) return;
		GalleryItem currentItem = contentModel.getCurrent();
		//reset the items
		if(currentItem.id.equals(parentId))
		{
			ContainerItem containerItem = (ContainerItem)contentModel.getCurrent();
			contentModel.unregister(containerItem);
			containerItem.clearChildren();
			for(int i=0; i < newItems.size(); ++i)
			{
				GalleryItem child = (GalleryItem)newItems.elementAt(i);
				containerItem.addChild(child);
			}
			contentModel.register(containerItem, true);
		}
	}

	/**
	 * Copies display fields onto the current item only when its id matches. The type-specific
	 * fields are copied by casting update to the current item's class, so update must be of the
	 * same kind.
	 */
	public final void updateNodeFields(String id, GalleryItem update)
	{
		GalleryItem currentItem = contentModel.getCurrent();
		if(currentItem.id.equals(id))
		{
			currentItem.iconName = update.iconName;
			currentItem.description = update.description;
			currentItem.url = update.url;
			if(currentItem.type.equals(GalleryItem.TYPE_TONE))
			{
				((ToneItem)currentItem).setText(((ToneItem)update).text);
				((ToneItem)currentItem).path = ((ToneItem)update).path;
				((ToneItem)currentItem).downloadUrl = ((ToneItem)update).downloadUrl;
				((ToneItem)currentItem).kind = ((ToneItem)update).kind;
			}
			else if(currentItem.type.equals(GalleryItem.TYPE_IMAGE))
			{
				((ImageItem)currentItem).setText(((ImageItem)update).text);
				((ImageItem)currentItem).image = ((ImageItem)update).image;
				((ImageItem)currentItem).setImageName(((ImageItem)update).imageName);
			}
		}
	}

	public final void showImageScreen(String info)
	{
		Display.getDisplay(this).setCurrent(this.imageScreen);
	}

	public final void requestSearch(String name, String terms)
	{
		showProgress("-5," + name + "," + terms, true);
	}

	public final void showListScreen()
	{
		Display.getDisplay(this).setCurrent(this.listScreen);
		this.listScreen.repaintView();
		this.searchForm = null;
		System.gc();
	}

	public final void resetScreens()
	{
		Display.getDisplay(this).setCurrent(this.listScreen);
		this.listScreen.repaintView();
		this.previewScreen = null;
		this.imageScreen = null;
		this.mediaScreen = null;
		System.gc();
	}

	/**
	 * Menu records for containers no longer in the tree are removed along with their content and
	 * preview entries. Afterwards every preview entry is cleared, even when the loop threw part
	 * way through.
	 */
	public final void cleanupCache()
	{
		try
		{
			RecordCache menuCache = DatabaseManager.getMenuDb();
			Vector menuItems = menuCache.listKeys();
			for(int i=0; i < menuItems.size(); ++i)
			{
				String mapKey = (String)menuItems.elementAt(i);
				if(!this.contentModel.containsId(mapKey))
				{
					menuCache.remove(mapKey);
					removeCacheEntries(mapKey);
				}
			}
		}
		catch(Exception e)
		{
		}
		removeAllCacheEntries();
	}

	private final void removeCacheEntries(String mapKey)
	{
		RecordCache contentCache = DatabaseManager.getContentDb();
		Vector cacheKeys = contentCache.listKeys();
		for(int i=0; i < cacheKeys.size(); ++i)
		{
			String itemKey = (String)cacheKeys.elementAt(i);
			// Keys are split at the first "~"; for example "song1~cat3" gives container "cat3". A
			// key without "~" makes indexOf return -1, and substring(0, -1) throws.
			String itemName = itemKey.substring(0, itemKey.indexOf("~"));
			String containerName = itemKey.substring(itemKey.indexOf("~") + 1);
			if(containerName.equals(mapKey))
			{
				contentCache.remove(itemKey);
			}
		}
		RecordCache previewCache = DatabaseManager.getPreviewDb();
		cacheKeys = previewCache.listKeys();
		for(int i=0; i < cacheKeys.size(); ++i)
		{
			String itemKey = (String)cacheKeys.elementAt(i);
			String itemName = itemKey.substring(0, itemKey.indexOf("~"));
			String containerName = itemKey.substring(itemKey.indexOf("~") + 1);
			if(containerName.equals(mapKey))
			{
				previewCache.remove(itemKey);
			}
		}
	}
	
	/**
	 * Removes content entries of categoryId whose item id is not among items. Example: ids [a, b]
	 * and key "c~cat" leave iteration at 2, which is at least size 2, so the entry is removed.
	 */
	public final void pruneCacheEntries(String categoryId, Vector items)
	{
		RecordCache contentCache = DatabaseManager.getContentDb();
		Vector cacheKeys = contentCache.listKeys();
		for(int i=0; i < cacheKeys.size(); ++i)
		{
			String itemKey = (String)cacheKeys.elementAt(i);
			String itemName = itemKey.substring(0, itemKey.indexOf("~"));
			String containerName = itemKey.substring(itemKey.indexOf("~") + 1);
			if(containerName.equals(categoryId))
			{
				int iteration = 0;
				for(int j=0; j < items.size(); ++j)
				{
					GalleryItem currentItem = (GalleryItem)items.elementAt(j);
					if(currentItem.id.equals(itemName)) break;
					++iteration;
				}
				// no longer listed in the category
				if(iteration >= items.size())
				{
					contentCache.remove(itemKey);
				}
			}
		}
	}

	private final void removeAllCacheEntries()
	{
		RecordCache previewCache = DatabaseManager.getPreviewDb();
		Vector cacheKeys = previewCache.listKeys();
		for(int i=0; i < cacheKeys.size(); ++i)
		{
			String itemKey = (String)cacheKeys.elementAt(i);
			previewCache.remove(itemKey);
		}
	}

	/**
	 * Hashtable.contains tests values, not keys, so an icon survives only if some link maps to its
	 * key.
	 */
	public final void removeUnusedCache()
	{
		RecordCache iconCache = DatabaseManager.getIconDb();
		Hashtable links = this.contentModel.getLinks();
		Vector cacheKeys = iconCache.listKeys();
		for(int i=0; i < cacheKeys.size(); ++i)
		{
			String itemKey = (String)cacheKeys.elementAt(i);
			if(!links.contains(itemKey))
			{
				iconCache.remove(itemKey);
			}
		}
	}

	/**
	 * Preview bytes are keyed by the tone's path. Graphics go to the purchase screen's preview.
	 * Other kinds become a new mediaScreen with skip=true, so bytes already stored are not written
	 * again. Paths starting with "/" are read from bundled resources, and any other path queues a
	 * "-9" fetch.
	 */
	public final void showSelectedImage()
	{
		RecordCache previewCache = DatabaseManager.getPreviewDb();
		ToneItem item = (ToneItem)contentModel.getCurrent();
		String cacheKey = item.path;
		if(previewCache.contains(cacheKey))
		{
			byte[] data = previewCache.load(cacheKey);
			if(item.kind.equals("graphic"))
			{
				imageScreen.setPreviewImage(data);
			}
			else
			{
				storeMediaBytes(data, item.path, true);
				if(this.mediaScreen != null)
				{
					Display.getDisplay(this).setCurrent(this.mediaScreen);
				}
			}
		}
		else
		{
			if(item.path.startsWith("/"))
			{
				try
				{
					InputStream fis = this.getClass().getResourceAsStream(item.path);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int temp;
					while((temp = fis.read()) != -1) baos.write(temp);
					fis.close();
					byte[] mediaData = baos.toByteArray();
					if(item.kind.equals("graphic"))
					{
						imageScreen.setPreviewImage(mediaData);
					}
					else
					{
						storeMediaBytes(mediaData, item.path, true);
						if(this.mediaScreen != null)
							Display.getDisplay(this).setCurrent(this.mediaScreen);
					}
				}
				catch(Exception ex)
				{
				}
				return;
			}
			else showProgress("-9," + item.path, true);
		}
	}

	/**
	 * A media screen is built only when the current item is a tone whose path equals cacheKey.
	 * Another tone clears mediaScreen, so handleResult shows the access-point hint. With skip
	 * false, an existing entry is removed before the bytes are stored under cacheKey.
	 */
	public final void storeMediaBytes(byte[] mediaData, String cacheKey, boolean skip)
	{
		RecordCache previewCache = DatabaseManager.getPreviewDb();
		GalleryItem currentItem = contentModel.getCurrent();
		if(currentItem.type.equals(GalleryItem.TYPE_TONE))
		{
			ToneItem item = (ToneItem)contentModel.getCurrent();
			if(item.path.equals(cacheKey))
				this.mediaScreen = new PreviewCanvas(mediaData, item, this);

			else this.mediaScreen = null;
		}
		if(!skip)
		{
			if(previewCache.contains(cacheKey)) previewCache.remove(cacheKey);
			previewCache.put(cacheKey, "t", mediaData, mediaData.length);
		}
	}

	/**
	 * The decoded image is attached only when cacheKey matches the current item's image name. When
	 * stored, the bytes go under "id~container", not under cacheKey.
	 */
	public final void storeImageBytes(byte[] imageData, String cacheKey, boolean skip)
	{
		RecordCache previewCache = DatabaseManager.getPreviewDb();
		ImageItem item = (ImageItem)contentModel.getCurrent();
		if(item.imageName.equals(cacheKey))
		{
			try
			{
				Image image = Image.createImage(imageData, 0, imageData.length);
				item.image = image;
			}
			catch(Exception e)
			{
				item.image = null;
			}
		}
		if(!skip)
		{
			GalleryItem containerItem = contentModel.getCurrentContainer();
			if(!containerItem.type.equals(GalleryItem.TYPE_FOLDER)) //items inside a search folder are not cached
			{
				cacheKey = item.id + "~" + containerItem.id; 
				if(previewCache.contains(cacheKey)) previewCache.remove(cacheKey);
				previewCache.put(cacheKey, "t", imageData, imageData.length);
			}
		}
	}

	/**
	 * Falls back to the bundled "/bg" when no stored background exists or it fails to decode, then
	 * tiles it over a screen-sized image.
	 */
	public final void loadBackground()
	{
		loadHeaderImages();
		Image tempBg;
		try
		{
			byte[] backgroundData = DatabaseManager.getSettings().getBackgroundImage();
			if(backgroundData == null) tempBg = GalleryCatalog.loadImage("/bg", true);
			else
				tempBg = Image.createImage(backgroundData, 0, backgroundData.length);
		}
		catch(Exception e)
		{
			tempBg = GalleryCatalog.loadImage("/bg", true);
		}
		backgroundImage = Image.createImage(screenWidth, screenHeight);
		// The tile count rounds up so the last partial tile covers the edge. Example: width 176
		// with 50-pixel tiles gives 176/50 = 3, and remainder 26 adds one, so 4 columns are drawn.
		int tileX = screenWidth / tempBg.getWidth();
		int tileY = screenHeight / tempBg.getHeight();
		if(screenWidth % tempBg.getWidth() > 0) ++tileX;
		if(screenHeight % tempBg.getHeight() > 0) ++tileY;
		Graphics bgPainter = backgroundImage.getGraphics();
		for(int i=0; i < tileX; ++i)
		{
			for(int j=0; j < tileY; ++j)
			{
				bgPainter.drawImage(tempBg, i*tempBg.getWidth(), j*tempBg.getHeight(), Graphics.TOP|Graphics.LEFT);
			}
		}
	}

	/**
	 * The root container uses the stored header or "/hd" and no list icon. Other containers load
	 * images named by getBackground and getListIcon, falling back to iconName with "_bg" and "_ls"
	 * when a load returns null.
	 */
	private final void loadHeaderImages()
	{
		try
		{
			ContainerItem container = contentModel.getCurrentContainer();
			if(container.id.equals(this.contentModel.getRootContainer().id))
			{
				byte[] headerData = DatabaseManager.getSettings().getHeaderImage();
				if(headerData == null) headerImage = GalleryCatalog.loadImage("/hd", true);
				else
					headerImage = Image.createImage(headerData, 0, headerData.length);
				listIconImage = null;
			}
			else
			{
				container = contentModel.getCurrentContainer();
				String headerName = container.getBackground();
				String listIconName = container.getListIcon();
				headerImage = GalleryCatalog.loadImage(headerName, true);
				listIconImage = GalleryCatalog.loadImage(listIconName, true);
				// The fallback names replace only the image that failed, but both images are
				// loaded again with the possibly updated names.
				if(headerImage == null) headerName = container.iconName + "_bg";
				if(listIconImage == null) listIconName = container.iconName + "_ls";
				headerImage = GalleryCatalog.loadImage(headerName, true);
				listIconImage = GalleryCatalog.loadImage(listIconName, true);
			}
		}
		catch(Exception e)
		{
			// Any failure, including an empty navigator, falls back to the bundled header and no
			// list icon.
			headerImage = GalleryCatalog.loadImage("/hd", true);
			listIconImage = null;
		}
	}

	/**
	 * On success the app shuts itself down after handing the URL to the platform. If
	 * platformRequest throws, the exception is swallowed and the app keeps running.
	 */
	public final void openPlatformUrl(String linkUrl)
	{
		try
		{
			platformRequest(linkUrl);
			destroyApp(false);
			notifyDestroyed();
			return;
		}
		catch(Exception e){ }
	}
	
	/**
	 * type holds "address:text", split at the first colon; for example "abc:de:f" gives address
	 * "abc" and text "de:f". Without a colon, indexOf returns -1 and substring throws. The message
	 * is sent on the sender's own thread via start.
	 */
	public final void startDownload(String mediaId, String type)
	{
		String address = type.substring(0, type.indexOf(":"));
		String text = type.substring(type.indexOf(":") + 1);
		SmsSender smss = new SmsSender(mediaId, text, address, this);
		smss.start();
		return;
	}

	/**
	 * Names starting with "/" refer to bundled resources and are left alone. An empty name clears
	 * the stored splash image. A name different from the stored one queues a "-6" fetch, but only
	 * when requestsEnabled is set. An equal name does nothing.
	 */
	public final void updateSplashImage(String logDetails)
	{
		try
		{
			if(logDetails.startsWith("/")) return;
			RecordStoreCache rsc = DatabaseManager.getSettings();
			String newData;
			
			if(logDetails == null || logDetails.length() == 0)
			{
				rsc.setSplashImage(null, null);
			}
			else if((newData = rsc.getSplashImageName()) == null || !newData.equals(logDetails))
			{
				if(GalleryMidlet.requestsEnabled)
				{
					GalleryCache cacher = GalleryCache.getInstance(this);
					cacher.enqueue("-6," + logDetails, false);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Same rule as updateSplashImage, using the late image entry and the "S" prefix.
	 */
	public final void updateLateImage(String logDetails)
	{
		try
		{
			if(logDetails.startsWith("/")) return;
			RecordStoreCache rsc = DatabaseManager.getSettings();
			String newData;
			if(logDetails == null || logDetails.length() == 0)
			{
				rsc.setLateImage(null, null);
			}
			else if((newData = rsc.getLateImageName()) == null || !newData.equals(logDetails))
			{
				if(GalleryMidlet.requestsEnabled)
				{
					GalleryCache cacher = GalleryCache.getInstance(this);
					cacher.enqueue("S," + logDetails, false);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Same rule as updateSplashImage, using the splash sound entry and the "-7" prefix.
	 */
	public final void updateSplashSound(String logDetails)
	{
		try
		{
			if(logDetails.startsWith("/")) return;
			RecordStoreCache rsc = DatabaseManager.getSettings();
			String newData;
			if(logDetails == null || logDetails.length() == 0)
			{
				rsc.setSplashSound(null, null);
			}
			else if((newData = rsc.getSplashSoundName()) == null || !newData.equals(logDetails))
			{
				if(GalleryMidlet.requestsEnabled)
				{
					GalleryCache cacher = GalleryCache.getInstance(this);
					cacher.enqueue("-7," + logDetails, false);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Same rule, keyed on the stored background logDetails. Clearing also drops the background image
	 * that loadBackground reads.
	 */
	public final void updateBackground(String logDetails)
	{
		try
		{
			if(logDetails.startsWith("/")) return;
			RecordStoreCache rsc = DatabaseManager.getSettings();
			String newData;
			if(logDetails == null || logDetails.length() == 0)
			{
				rsc.setBackgroundImage(null);
				rsc.setBackgroundName(null);
			}
			else if((newData = rsc.getBackgroundName()) == null || !newData.equals(logDetails))
			{
				if(GalleryMidlet.requestsEnabled)
				{
					GalleryCache cacher = GalleryCache.getInstance(this);
					cacher.enqueue("B," + logDetails, false);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Same rule, keyed on the header logDetails. Clearing also drops the image used as the root
	 * header.
	 */
	public final void updateHeader(String logDetails)
	{
		try
		{
			if(logDetails.startsWith("/")) return;
			RecordStoreCache rsc = DatabaseManager.getSettings();
			String newData;
			if(logDetails == null || logDetails.length() == 0)
			{
				rsc.setHeaderImage(null);
				rsc.setHeaderName(null);
			}
			else if((newData = rsc.getHeaderName()) == null || !newData.equals(logDetails))
			{
				if(GalleryMidlet.requestsEnabled)
				{
					GalleryCache cacher = GalleryCache.getInstance(this);
					cacher.enqueue("H," + logDetails, false);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * For every visited node, icons not found in the icon store are queued as "-8" requests. Names
	 * starting with "/" are bundled and skipped. Tone previews are then queued from the root down
	 * through cacheNestedAssets.
	 */
	private final void cacheMissingAssets()
	{
		Vector visitedItems = this.contentModel.getVisited();
		if(visitedItems == null) return;
		GalleryCache cacher = GalleryCache.getInstance(this);
		for(int i=0; i < visitedItems.size(); ++i)
		{
			GalleryItem node = (GalleryItem)visitedItems.elementAt(i);
			if(node.type.equals(GalleryItem.TYPE_CONTAINER))
			{
				ContainerItem container = (ContainerItem)visitedItems.elementAt(i);
				if(container.getGridIcon() != null && !container.getGridIcon().startsWith("/"))
				if(!DatabaseManager.getIconDb().contains(container.getGridIcon()))
					cacher.enqueue("-8," + container.getGridIcon(), false);
				if(container.getListIcon() != null && !container.getListIcon().startsWith("/"))
				if(!DatabaseManager.getIconDb().contains(container.getListIcon()))
					cacher.enqueue("-8," + container.getListIcon(), false);
				if(container.getBackground() != null && !container.getBackground().startsWith("/"))
				if(!DatabaseManager.getIconDb().contains(container.getBackground()))
					cacher.enqueue("-8," + container.getBackground(), false);
			}
			else if(node.type.equals(GalleryItem.TYPE_TONE) || node.type.equals(GalleryItem.TYPE_IMAGE) || node.type.equals(GalleryItem.TYPE_PLAIN))
			{
				if(node.iconName != null && !DatabaseManager.getIconDb().contains(node.iconName) && !node.iconName.startsWith("/"))
				cacher.enqueue("-8," + node.iconName, false);
			}
		}
		cacheNestedAssets(this.contentModel.getRootContainer());
	}
	
	/**
	 * Looks at no more than the first 5 children of each container, recursing into child
	 * containers. Example: a container with 8 children checks indices 0 to 4. Tone paths not in
	 * the preview store and not starting with "/" are queued as "-9".
	 */
	private final void cacheNestedAssets(GalleryItem item)
	{
		GalleryItem child = null;
		if(item.type.equals(GalleryItem.TYPE_CONTAINER))
		{
			ContainerItem container = (ContainerItem)item;
			int limit = (container.getChildCount() > 5) ? 5 : (container.getChildCount());
			for(int i=0; i < limit; ++i)
			{
				child = container.getChild(i);
				if(child.type.equals(GalleryItem.TYPE_TONE))
				{
					String path = ((ToneItem)child).path;
					if(path != null && !path.startsWith("/"))
					if(!DatabaseManager.getPreviewDb().contains(path))
					{
						GalleryCache cacher = GalleryCache.getInstance(this);
						cacher.enqueue("-9," + path, false);
					}
				}
				else if(child.type.equals(GalleryItem.TYPE_CONTAINER))
					cacheNestedAssets(child);
			}
		}
	}
	
	/**
	 * Only turns off the cancel option. The dialog stays open and progressDialog is kept.
	 */
	public final void cancelProgressDialog()
	{
		if(this.progressDialog == null) return;
		this.progressDialog.disableCancel();
	}
	
}
