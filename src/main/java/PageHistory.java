import java.util.Vector;

/**
 * Keeps a stack of visited pages and a parallel stack holding the selected child index in each
 * page, so both Vectors always have the same size.
 */
public class PageHistory {

    //singleton
    private static PageHistory instance = null;
    /**
     * Separate singleton whose calls go to ItemStore's read-only instance; it can never pop below
     * its top page.
     */
    private static PageHistory secondaryInstance = null;

    //stack of visited pages
    private Vector pages = null;

    //position within each page of the visited pages
    private Vector positions = null;

    //currently displayed mediaItem
    private MediaItem current = null;

    //uri to be loaded during next call to loadPending
    private String loadingUri = null;

    //true means use ItemStore's read-only instance
    private boolean secondary = false;

    private PageHistory() {
        // Vectors must exist before any push, so a new instance starts with empty stacks.
        reset();
    }

    /*
    *
    * <overview>
    *
    * The lifecycle of this object goes like this:
    *
    *   1. A bundle is to be loaded for the user
    *   2. loadUrl(<uri>) is called,
    *         which resets the history, deletes the stored item and records the uri
    *   3. The retrieval of the data bundle is commenced
    *   4. loadBytes(<bytes>) is called to store the retrieved data
    *   5. loadPending() is called,
    *         which loads the bundle at the recorded uri and pushes it as a page
    *
    * </overview>
    *
    */
    public boolean loadUrl(String uri, boolean lock) {
        // All four store-using methods choose the store the same way, so primary and secondary
        // histories never touch each other's data.
        ItemStore store = null;
        if (secondary) {
            store = ItemStore.getReadOnlyInstance();
        } else {
            store = ItemStore.getInstance();
        }
        //purge previous declarations
        reset();
        // Asks for a collection after reset so the dropped pages can be reclaimed before the new
        // bundle is fetched.
        Runtime.getRuntime().gc();
        //delete previous contents stored for the uri
        store.deleteItem(uri, lock);
        //record pending url, to be used in call to loadPending()
        loadingUri = uri;

        return true;
    }

    public boolean loadBytes(byte[] bytes, boolean lock) {
        ItemStore store = null;
        if (secondary) {
            store = ItemStore.getReadOnlyInstance();
        } else {
            store = ItemStore.getInstance();
        }
        store.storeItem(bytes, lock);

        return true;
    }

    public boolean loadPending(boolean lock) {
        ItemStore store = null;
        if (secondary) {
            store = ItemStore.getReadOnlyInstance();
        } else {
            store = ItemStore.getInstance();
        }

        ItemGroup page = null;
        try {
            // On any failure loadingUri is kept and the stacks may be left untouched, so
            // loadPending can be called again for the same uri.
            page = store.loadBundle(loadingUri, lock);
            loadingUri = null;
            pages.addElement(page);
            positions.addElement(new Integer(0));
            // Cleared first so a throwing getChild leaves no stale item from the previous page.
            current = null;
            current = page.getChild(0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void reset() {
        //get the instance of ItemStore we're going to use
        ItemStore store = null;
        if (secondary) {
            store = ItemStore.getReadOnlyInstance();
            // Only the secondary instance purges the read-only store; the primary leaves stored
            // items alone.
            store.removeExcept(null);
        }

        pages = new Vector();
        positions = new Vector();
        current = null;
    }

    //static creator for singleton
    public static PageHistory getInstance() {
        if (null == instance) {
            instance = new PageHistory();
        }
        return instance;
    }

    public static PageHistory getSecondaryInstance() {
        if (null == secondaryInstance) {
            secondaryInstance = new PageHistory();
            secondaryInstance.secondary = true;
        }
        return secondaryInstance;
    }

    public int getLastPageCount() {
        // lastElement throws on an empty history rather than returning null, so callers need at
        // least one pushed page.
        ItemGroup lastPage = (ItemGroup) pages.lastElement();
        if (null != lastPage) {
            return lastPage.getChildCount();
        }
        return 0;
    }

    public int getLastIndex() {
        return ((Integer) positions.lastElement()).intValue();
    }

    public boolean pushPage(ItemGroup bundle) {
        // An empty bundle, or one whose first child is null, is rejected and neither stack grows.
        if (bundle.getChildCount() > 0) {
            current = bundle.getChild(0);
            if (null == current) {
                return false;
            }
            pages.addElement(bundle);
            positions.addElement(new Integer(0));
            return true;
        } else {
            return false;
        }
    }

    public ItemGroup getLastPage() {
        return (ItemGroup) pages.lastElement();
    }

    public ItemGroup getFirstPage() {
        return (ItemGroup) pages.firstElement();
    }

    public boolean popPage() {
        //bail if we're at the last page or on a secondary instance
        if (!canPop()) {
            return false;
        }

        // Cast assumes a page ItemGroup is also a MediaItem; current becomes the popped page, not
        // a child of the new top.
        current = (MediaItem) pages.lastElement();
        int sizep = pages.size() - 1;
        pages.removeElementAt(sizep);
        int sizei = positions.size() - 1;
        positions.removeElementAt(sizei);

        return true;
    }

    public boolean isAtStart() {
        // True on the secondary instance or when one page or fewer is stacked, the exact negation
        // of the secondary-free part of canPop.
        return (secondary || 1 < pages.size() ? false : true);
    }

    public boolean canPop() {
        return !secondary && 1 < pages.size();
    }

    public boolean advance() {
        //retrieve appropriate position and page
        Integer position = (Integer) positions.lastElement();
        ItemGroup page = (ItemGroup) pages.lastElement();
        // Stops at the last child: with 5 children, positions 0 to 3 can advance and 4 cannot.
        if (position.intValue() < page.getChildCount() - 1) {
            int sizei = positions.size() - 1;
            // Integer is immutable, so the top position is replaced by removing and re-adding
            // rather than updated in place.
            positions.removeElementAt(sizei);
            positions.addElement(new Integer(position.intValue() + 1));
            //store locally
            current = page.getChild(position.intValue() + 1);
            return true;
        } else {
            return false;
        }
    }

    public boolean isSecondary() {
        return secondary;
    }

    public boolean retreat() {
				int lastPosition = positions.size() - 1;
        //retrieve appropriate position and page
        Integer position = (Integer) positions.lastElement();
        ItemGroup page = (ItemGroup) pages.lastElement();
        // Position 0 cannot retreat; the position stays unchanged and false is returned.
        if (position.intValue() > 0) {
            positions.removeElementAt(lastPosition);
            positions.addElement(new Integer(position.intValue() - 1));
            //store locally
            current = page.getChild(position.intValue() - 1);
            return true;
        } else {
            return false;
        }
    }

    public MediaItem getCurrentEntry() {
        return current;
    }
}
