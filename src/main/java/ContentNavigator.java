import java.util.Hashtable;
import java.util.Vector;

/**
 * This class handles the navigation through the media container browsing. The 
 * type of media is not important, whether web content, soundtones, video clips, 
 * wallpapers, etc. Instances of this class keep the browsing history and the 
 * current position.
 */
public final class ContentNavigator {

    private static ContentNavigator instance = null; ///< Singleton instance.
    /**
     * Current item.
     */
    private GalleryItem current = null;
    /**
     * Current path holding ContainerItem objects. The last element is the
     * current container.
     */
    private Vector history = null;
    /**
     * Indexes holding the path to items. Identifies the current item.
     * The current element is the i-th element.
     */
    private Vector indexes = null;
    /**
     * Visited items.
     */
    private Vector visited = null;
    /**
     * Available links, keyed by item id.
     */
    private Hashtable links = null;

    /**
     * Constructor.
     */
    private ContentNavigator() {
        // Because of reset, the collections are never null after construction.
        reset();
    }
    
    /**
     * Checks whether a container is open.
     */
    public final boolean hasHistory() {
        if (null == history || history.isEmpty()) return false;
        return true;
    }

    /**
     * Gets an instance.
     */
    public final static ContentNavigator getInstance() {
        if (null == instance)
            instance = new ContentNavigator();
        return instance;
    }

    /**
     * Sets the current container. 
     * @param parent Current container.
     * @post History stack is only holding one item.
     */
    public final boolean openContainer(ContainerItem parent) {
        try {
            // Opening a container also clears every earlier registration and link. If a later step
            // fails, that earlier state is already gone.
            reset();
            history.addElement(parent);
            indexes.addElement(new Integer(0));
            // current is null when parent has no children.
            current = parent.getChild(0);
            // Registers the parent and its whole subtree.
            register(parent, true);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    

    
    /**
     * Registers an item as being accessed.
     */
    public final void register(GalleryItem item, boolean itemToo) {
        
        // With itemToo false, only the children are registered, each one with true.
        if (itemToo) {
            visited.addElement(item);
            // Paths starting with "/" are not put in links. Other paths replace any link under the
            // same id.
            if ((null != item.iconName) && (!item.iconName.startsWith("/"))) {
                if (links.containsKey(item.id))
                    links.remove(item.id);
                links.put(item.id, item.iconName);
            }
            if (item.type.equals(GalleryItem.TYPE_CONTAINER)) {
                    // Grid icon, list icon and background are both key and value. The null checks
                    // avoid passing null to Hashtable.put.
                    if (null != ((ContainerItem) item).getGridIcon() && !((ContainerItem) item).getGridIcon().startsWith("/")) links.put(((ContainerItem) item).getGridIcon(), ((ContainerItem) item).getGridIcon());
                    if (null != ((ContainerItem) item).getListIcon() && !((ContainerItem) item).getListIcon().startsWith("/")) links.put(((ContainerItem) item).getListIcon(), ((ContainerItem) item).getListIcon());
                    if (null != ((ContainerItem) item).getBackground() && !((ContainerItem) item).getBackground().startsWith("/")) links.put(((ContainerItem) item).getBackground(), ((ContainerItem) item).getBackground());
            }
        }
        if (item.type.equals(GalleryItem.TYPE_CONTAINER))
            for (int i = 0; i < ((ContainerItem) item).getChildCount(); i++)
                register(((ContainerItem) item).getChild(i), true);
    }

    /**
     * returns the visited items.
     */
    public final Vector getVisited() {
        return visited;
    }

    /**
     * returns the links.
     */
    public final Hashtable getLinks() {
        return links;
    }
    
    /**
     * Unregisters an item as being accessed.
     */
    public final void unregister(GalleryItem item) {
        // Children are removed before the item itself.
        if (item.type.equals(GalleryItem.TYPE_CONTAINER))
            for (int i = 0; i < ((ContainerItem) item).getChildCount(); i++)
                unregister(((ContainerItem) item).getChild(i));

        removeById(item.id);
    }
    
    /**
     * Checks if the given id is already in the visited vector of objects.
     */
    public final boolean containsId(String id) {
        for (int i = 0; i < visited.size(); i++) 
            if (((GalleryItem) visited.elementAt(i)).id.equals(id)) 
                return true;
        return false;
    }
    
    /**
     * Removes the item with given id from the visited set; when no such
     * item is visited, removes the link with that id.
     */
    public final void removeById(String id) {
        // Only the first visited item with this id is removed. When one is found, the link under
        // that id stays.
        for (int i = 0; i < visited.size(); i++) 
            if (((GalleryItem) visited.elementAt(i)).id.equals(id)) { 
                visited.removeElementAt(i);
                return;
            }
        if (links.containsKey(id))
            links.remove(id);
    }
    
    /**
     * Resets navigation history.
     */
    public final void reset() {
        history = null;
        indexes = null;
        visited = null;
        links = null;

        history = new Vector();
        indexes = new Vector();
        visited = new Vector();
        links = new Hashtable();
        
        current = null;
    }

    /**
     * Gets the number of children of the current container.
     * @return Number of children of the current container.
     */
    public final int getCurrentCount() {
        // This needs an open container, because lastElement throws NoSuchElementException when
        // history is empty.
        ContainerItem item = (ContainerItem) history.lastElement();
        if (null == item) return 0;
        else return item.getChildCount();
    }

    /**
     * Gets the index of the current icon.
     * @return Index of the current icon.
     */
    public final int getCurrentIndex() {
        // history and indexes always grow and shrink together, so this index belongs to the
        // current container.
        return ((Integer) indexes.lastElement()).intValue();
    }
    
    /**
     * Tries to change the current container to a child container.
     * @param child Child that has to be set as current container.
     * @return Success status of this operation.
     */
    public final boolean pushIfHasChildren(ContainerItem child) {
        // An empty child is never pushed, so every container on the stack has a valid index 0.
        if (child.getChildCount() > 0) {
            current = child.getChild(0);
            if (null == current) return false;
            history.addElement(child);
            indexes.addElement(new Integer(0));
            return true;
        }
        return false;
    }

    /**
     * Gets the current container.
     * @return Current media container.
     */
    public final ContainerItem getCurrentContainer() {
        return (ContainerItem) history.lastElement();
    }
    
    /**
     * Gets the root container.
     * @return Root media container.
     */
    public final ContainerItem getRootContainer() {
        return (ContainerItem) history.firstElement();
    }
    
    /**
     * Moves up in the history stack. 
     */
    public final boolean pop() {
        if (!canGoBack()) return false;
        // After a pop, current is the container just left, not the child at the parent's saved
        // index.
        current = (GalleryItem) history.lastElement();
        history.removeElementAt(history.size() - 1);
        indexes.removeElementAt(indexes.size() - 1);
        return true;
    }
    
    /**
     * Checks to see if another pop() operation may be performed.
     * @return True if pop() may be performed.
     */
    public final boolean canGoBack() {
        // The root is never popped.
        if (1 < history.size()) return true;
        return false;
    }

    /**
     * Tries to select the next content.
     * @return True if current has changed.
     */
    public final boolean moveNext() {
        Integer index = (Integer) indexes.lastElement();
        // Update container.
        ContainerItem container = (ContainerItem) history.lastElement();
        // Verify we may move to next index.
        if (index.intValue() < container.getChildCount() - 1) {
            // Integer cannot change, so the top index is replaced by a new one.
            indexes.removeElementAt(indexes.size() - 1);
            indexes.addElement(new Integer(index.intValue() + 1));
            current = container.getChild(index.intValue() + 1);
            return true;
        } 
        // false means the last child is already selected and nothing changed.
        return false;
    }

    /**
     * Tries to select the previous content.
     * @return True if current has changed.
     */
    public final boolean movePrevious() {
        Integer index = (Integer) indexes.lastElement();
        // Update container.
        ContainerItem container = (ContainerItem) history.lastElement();
        // Verify we may move to previous index.
        if (index.intValue() > 0) {
            indexes.removeElementAt(indexes.size() - 1);
            indexes.addElement(new Integer(index.intValue() - 1));
            current = container.getChild(index.intValue() - 1);
            return true;
        } 
        // false means the first child is already selected and nothing changed.
        return false;
    }
    
    /**
     * Gets the current item.
     * @return Current item.
     */
    public final GalleryItem getCurrent() {
        return current;
    }
}
