import java.util.Vector;

/**
 * Instances of this class represent media container items. Container items
 * hold children items.
 */
public class ContainerItem extends GalleryItem {

    private Vector children; ///< Child elements. 
    private String title;     ///< Title of the envelope.
    private String subtitle;  ///< Subtitle of the envelope.
    private String footer;    ///< Notes about the envelope.
    
    /**
     * Constructor.
     * @param name  Name of item.
     * @param path  Path of the item.
     * @param title Title of item.
     * @param link  Link associated to this item.
     * @param children  Child elements, may be null.
     */
    public ContainerItem(String name, String path, String title, String link,
            Vector children) {
        // The title goes to the superclass only; the title field of this class stays null until
        // setTitle is called.
        super(name, path, title, link,
                GalleryItem.TYPE_CONTAINER);

        // A null list leaves the field unset; children are created on demand.
        if (null == children) children = new Vector();
        else this.children = children;
    }

    /**
     * Constructor.
     * @param name  Name of item.
     * @param path  Path of the item.
     * @param title Title of item.
     * @param link  Link associated to this item.
     */
    protected ContainerItem(String name, String path, String title,
            String link) {
        // This constructor always starts with an empty, non-null children Vector.
        super(name, path, null, title, link);
        children = new Vector();
    }

    /**
     * Empties the ContainerItem by dropping the reference to the children
     * Vector.
     */
    public final void clearChildren() {
        // After this, getChildCount returns 0, getChild returns null, and the next addChild
        // creates a new Vector.
        children = null;
    }
    
    /**
     * Sets the title property.
     * @param title Title of the current item.
     */
    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets the subtitle property.
     * @param subtitle Subtitle of the current item.
     */
    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Sets the footer property.
     * @param footer Footer of the current item.
     */
    public final void setFooter(String footer) {
        this.footer = footer;
    }
    
    /**
     * Gets the title associated to the envelope.
     * @return Title of the current item.
     */
    public final String getTitle() {
        return title;
    }

    /**
     * Gets the subtitle associated to the envelope.
     * @return Subtitle of the current item.
     */
    public final String getSubtitle() {
        return subtitle;
    }

    /**
     * Gets the footer associated to the envelope.
     * @return Footer of the current item.
     */
    public final String getFooter() {
        return footer;
    }

    /**
     * Appends a child item to this envelope.
     * @param child Child item.
     * @return Success status of this operation.
     */
    public final boolean addChild(GalleryItem child) {
        // A null child is refused, so the Vector never holds null entries.
        if (null == child) return false;
        // Recreates the list when the constructor got null or clearChildren dropped it.
        if (null == children) children = new Vector();
        children.addElement(child);
        return true;
    }

    /**
     * Gets a child item by index.
     * @param index Index of the child item to be retrieved.
     * @return Child item or null if the index is invalid.
     */
    public final GalleryItem getChild(int index) {
        if (null != children && index < children.size()) {
            return (GalleryItem) children.elementAt(index);
        } else return null;
    }

    /**
     * Gets the number of child elements of this envelope.
     * @return Number of child elements.
     */
    public final int getChildCount() {
        // A null list counts as empty.
        if (null == children) return 0;
        return children.size();
    }

}
