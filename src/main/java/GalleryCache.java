import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Repository class that handles the app's data requests.
 */
public final class GalleryCache {
	private GalleryMidlet midlet;

	public static boolean restricted = false;

	/*The following data will allow temporary storage of results till the children
	 * are all cached. This is done to avoid NPE if the user moves before caching
	 * is complete.
	 */
	private ContainerItem pendingResult;
	private boolean pending;
	private String currentRequest;
	private String cachedData;
	private String cachedKey;

	private Vector pendingKeys;
	public DownloadWorker downloader = null;

	private static GalleryCache instance = null;
	private GalleryCache(GalleryMidlet midlet) {
		this.midlet = midlet;
		pendingKeys = new Vector();

	}

	/**
	 * Singleton. The midlet passed on later calls is ignored once the instance exists.
	 */
	public static final GalleryCache getInstance(GalleryMidlet midlet) {
		if (null == instance) {
			instance = new GalleryCache(midlet);
		}
		return instance;
	}

	/**
	 * Creates the worker lazily, which also starts its thread. The Gallery-URL property is used
	 * only if it begins with "http"; otherwise the built-in base URL is used.
	 */
	private final DownloadWorker getDownloader() {
		if (null == downloader) {
			String url = midlet.getAppProperty("Gallery-URL");

			if(null == url || url.indexOf("http")!=0) {
				url = "http://203.0.113.42/mgv5/action";
			}

			downloader = new DownloadWorker(url, this);
		}
		return downloader;
	}


	/**
	 * Clears the download queue and requests the specified key. The results
	 * are returned asynchronously through handleResponse.
	 */
	public final void startLoad(String key) {
		// Dropping queued requests first lets this key run next. Resetting pendingResult keeps a
		// folder parsed for an earlier load from being opened for this one. The state is set
		// before the key is queued, so a fast response is handled as this load's.
		getDownloader().clearQueue();
		currentRequest = key;
		pending = true;
		pendingResult = null;
		getDownloader().enqueue(key, true);
	}


	/**
	 * Requests the server's update time unless requests are already enabled.
	 * If it differs from the stored one, the rest of the content is refreshed.
	 */
	public final void checkUpdate() {
	    // DownloadWorker calls this after every successful fetch. It queues "-3" only until the
	    // first -1, -2 or -3 response sets requestsEnabled, so afterwards it does nothing.
	    if (!midlet.requestsEnabled) {
	    	enqueue("-3", false);
	    }
	}

	public final void enqueue(String key, boolean addToFront) {
		getDownloader().enqueue(key, addToFront);
	}


	/**
	 * Handles responses to catalog requests (keys starting with -1 to -5).
	 */
	public final void handleResponse(String key, byte[] array) {
		// Any catalog response turns requests on, which stops checkUpdate from queuing more "-3"
		// requests.
		if((key.startsWith("-1")||key.startsWith("-2")||key.startsWith("-3"))) {
		    if (!midlet.requestsEnabled) {
		        midlet.requestsEnabled = true;
		    }
		}
		if(key.startsWith("-1")) {
			try {
				parseCatalog(array, true);
				// Finishes the load now only if no icon keys are outstanding. Otherwise the last
				// "-8" response finishes it in handleDataResponse.
				if(pendingKeys.isEmpty()) {
					midlet.cancelProgressDialog();
					saveCache();
					applyPending();
					midlet.handleResult(currentRequest);
					pending = false;
				}
			} catch(Exception ex) {
				midlet.showErrorMessage(key, "Errors were encountered while downloading data. Please wait for some time and try again.");
			}
		} else if(key.startsWith("-2")) {
			try {
				parseCatalog(array, false);
				if(pendingKeys.isEmpty())
					saveCache();
			}
			catch (Exception ex) {

			}
			midlet.handleResult(key);
		} else if(key.startsWith("-4")) { //Header of the currently opened item
			midlet.cancelProgressDialog();
			// The id is the text after the second comma, e.g. "-4,a,17" gives "17". With only one
			// comma, indexOf returns -1 and the whole key is used.
			String infoId = key.substring(key.indexOf(",",key.indexOf(",")+1)+1);
			ContentNavigator navigator = ContentNavigator.getInstance();
			GalleryCatalog catalog = GalleryCatalog.getInstance(midlet);
			// If the user has navigated away, the data is not applied or stored, and only
			// handleResult runs.
			if(navigator.getCurrent().id.equals(infoId)) {
				if(navigator.getCurrent().type.equals(GalleryItem.TYPE_CONTAINER)) {
					try {
						//Get the new folder
						Vector children = catalog.readItems(new InputStreamReader(new ByteArrayInputStream(array)));
						midlet.updateCategoryItems(infoId, children);
						midlet.pruneCacheEntries(infoId,children);
					} catch(Exception ex) {
						midlet.showErrorMessage(key, "Errors were encountered while downloading data. Please wait for some time and try again.");
						return;
					}
					RecordCache menu = DatabaseManager.getMenuDb();
					if(menu.contains(infoId)) {
						menu.remove(infoId); //remove it if already present
					}
					menu.put(infoId,"t",array, array.length);
				} else {
					GalleryItem item = null;
					try {
						item = catalog.readItem(new InputStreamReader(new ByteArrayInputStream(array)));
						midlet.updateNodeFields(infoId,item);
					} catch(Exception ex) {
						midlet.showErrorMessage(key, "Errors were encountered while downloading data. Please wait for some time and try again.");
						return;
					}
					if(!navigator.getCurrentContainer().type.equals(GalleryItem.TYPE_FOLDER)) {
						String parentId = navigator.getCurrentContainer().id;
						RecordCache contentDb = DatabaseManager.getContentDb();
						// Content records are keyed "id~parentId", so the same item under two
						// containers is stored twice.
						if(contentDb.contains(infoId+"~"+parentId)) {
						contentDb.remove(infoId+"~"+parentId);
						}
						contentDb.put(infoId+"~"+parentId,"t",array, array.length);
					}
					if(item!=null && item.type.equals(GalleryItem.TYPE_IMAGE)) {
						ImageItem imageItem = (ImageItem) item;
						// When a large icon is still needed, a "-9" request goes to handleRetry
						// and handleResult is skipped for this key.
						if(imageItem.hasImageName()) {
							midlet.handleRetry(key,"-9,"+imageItem.imageName);
							return;
						}
					}
				}
			}
			midlet.handleResult(key);
		} else if(key.startsWith("-5")) {
			midlet.cancelProgressDialog();
			GalleryCatalog catalog = GalleryCatalog.getInstance(midlet);
			ContentNavigator navigator = ContentNavigator.getInstance();
			try {
				Vector items = catalog.readItems(new InputStreamReader(new ByteArrayInputStream(array)));
				GalleryItem parent = navigator.getCurrent();
				// Only a folder takes the search results. For any other current item, just
				// handleResult runs.
				if(parent.type.equals(GalleryItem.TYPE_FOLDER)) {
					Folder cont = (Folder) navigator.getCurrent();
					cont.clearChildren();
					for (int i = 0; i < items.size(); i++) {
						GalleryItem item = (GalleryItem) items.elementAt(i);
						cont.addChild(item);
					}
					cont.setSearching(true);
				}
				midlet.handleResult(key);
			} catch(Exception ex) {
				midlet.showErrorMessage(key, "Errors were encountered while downloading data. Please wait for some time and try again.");
				return;
			}
		} else if(key.startsWith("-3")) {
		    midlet.cancelProgressDialog();
		    GalleryCatalog catalog = GalleryCatalog.getInstance(midlet);
		      ByteArrayInputStream bais = new ByteArrayInputStream(array);
		    String updateTime = "";
		    try {
		         updateTime = catalog.readUpdateTime(new InputStreamReader(bais));
		    }
		    catch (Exception ex) {
		        midlet.showErrorMessage(key, "Errors were encountered while downloading data. Please wait for some time and try again.");
		    }
		    RecordStoreCache settings = DatabaseManager.getSettings();
		    String cachedKey = settings.getCachedKey();
		    // If no update time is stored, or it differs, a refresh of the root container is
		    // queued ahead of other requests.
		    if(cachedKey == null || !cachedKey.equals(updateTime)) {
		            enqueue("-2,"+ContentNavigator.getInstance().getRootContainer().id, true);
		    }

		}
	}

	/**
	 * Handle data responses, such as images etc.
	 */
	public final void handleDataResponse(String key, byte[] array, String contentType) {
		midlet.cancelProgressDialog();
		try {
			if(key.startsWith("-6")) {
				DatabaseManager.getSettings().setSplashImage(key.substring(key.indexOf(",")+1), array);
			} else if(key.startsWith("S")) {
				DatabaseManager.getSettings().setLateImage(key.substring(key.indexOf(",")+1), array);
			} else if(key.startsWith("-7")) {
			    DatabaseManager.getSettings().setSplashSound(key.substring(key.indexOf(",")+1), array);
			} else if(key.startsWith("H")) {
				String headerName = key.substring(key.indexOf(",")+1);
				RecordStoreCache settings = DatabaseManager.getSettings();
				settings.setHeaderName(headerName);
				settings.setHeaderImage(array);
			} else if(key.startsWith("B")) {
				String backgroundName = key.substring(key.indexOf(",")+1);
				RecordStoreCache settings = DatabaseManager.getSettings();
				settings.setBackgroundName(backgroundName);
				settings.setBackgroundImage(array);
			} else if(key.startsWith("-8")) {
				//store in caches;
				String infoId = key.substring(key.indexOf(",")+1);

				if(DatabaseManager.getIconDb().contains(infoId)) {
					DatabaseManager.getIconDb().remove(infoId);
				}

				DatabaseManager.getIconDb().put(infoId, null, array, array.length);

				// Removes every copy of infoId. The scan restarts at 0 after each removal.
				for(int i=0; i<pendingKeys.size(); ) {
					String key1 = (String) pendingKeys.elementAt(i);
					if(infoId.equals(key1)) {
						pendingKeys.removeElementAt(i);
						i = 0;
						if(pendingKeys.isEmpty())
							break;
					} else {
						i++;
					}
				}
				if(pendingKeys.isEmpty()) {
					// The last outstanding icon completes a pending startLoad. With no load
					// pending, only the catalog is saved.
					if(pending) {
						midlet.cancelProgressDialog();
						saveCache();
						applyPending();
						midlet.handleResult(currentRequest);
						pending = false;
						return;
					}
					saveCache();
				}
			} else if(key.startsWith("-9")) {
			    if(ContentNavigator.getInstance().getCurrent().type.equals(GalleryItem.TYPE_IMAGE))
			        midlet.storeImageBytes(array, key.substring(key.indexOf(",")+1), false);
			    else
			        midlet.storeMediaBytes(array, key.substring(key.indexOf(",")+1), false);
				midlet.handleResult(key);
			} else if(key.startsWith("R")) {
				midlet.handleResult(key);
			}
		} catch(Exception ex) {
			reportError(key,"Errors were encountered while downloading data. Please wait for some time and try again.");
		} catch(Error err) {
			reportError(key,"Errors were encountered while downloading data. Please wait for some time and try again.");
		}
	}

	/**
	 * Aborts the key if it is downloading now; otherwise strips it from the queue.
	 */
	public final void cancelRequest(String key) {
		DownloadWorker worker = getDownloader();
		worker.cancel(key);
	}

	public final void reportCancelled(String key) {
		midlet.dismissProgress(key);
	}

	public final void reportError(String key, String message) {
		midlet.showErrorMessage(key,message);
		if(key.startsWith("-8")) {
			// An icon failure is also reported against the pending load when no icon keys remain.
			if(pendingKeys.isEmpty() && pending) {
				midlet.showErrorMessage(currentRequest,message);
			}
		}
	}

	/**
	 * Keeps the raw bytes and update time for saveCache. The folder is parsed, and pendingKeys
	 * cleared, when open is set (the user's refresh) or the update time differs from the stored
	 * one. restricted is false only for the update time "free". Any failure, including a null
	 * update time, is rethrown as a plain Exception.
	 */
	private final void parseCatalog(byte[] bytes, boolean open) throws Exception{
		GalleryCatalog catalog = GalleryCatalog.getInstance(midlet);
		RecordStoreCache settings = DatabaseManager.getSettings();
		String current = settings.getCachedKey();
		cachedData = new String(bytes);
		try {
			cachedKey = catalog.readUpdateTime(new InputStreamReader(new ByteArrayInputStream(bytes)));
			if(open || !cachedKey.equals(current)) {
				pendingResult = catalog.readFolder(new InputStreamReader(new ByteArrayInputStream(bytes)));
				pendingKeys.removeAllElements();
			}
			if (cachedKey.equals("free")) {
			    restricted = false;
			}
			else {
			    restricted = true;
			}
		} catch(Exception ex) {
		  throw new Exception();
		}
	}

	/**
	 * Both fields are nulled after writing, so a second call writes nothing until the next
	 * parseCatalog.
	 */
	private final void saveCache() {
		if(cachedData!=null && cachedKey!=null) {
			RecordStoreCache settings = DatabaseManager.getSettings();
			settings.setCachedBody(cachedData.getBytes());
			settings.setCachedKey(cachedKey);
			settings.setCachedTime(System.currentTimeMillis()+"");
			cachedData = null;
			cachedKey = null;
		}
	}

	private final void applyPending() {
		if(pendingResult!=null) {
			ContentNavigator.getInstance().openContainer(pendingResult);
			midlet.cleanupCache();
		}
		// Cleared even when nothing was opened, so the same folder is never applied twice.
		pendingResult = null;
	}


}
