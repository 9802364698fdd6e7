import java.util.Vector;

/**
 * Instances of this class represent media container items. Container items
 * hold children items.
 */
public class ContainerItem extends GalleryItem {

    private Vector children; ///< Child elements. 
    private String gridIcon;    ///< Icon shown for the container in the grid.
    private String listIcon;    ///< Icon standing in for a missing thumbnail in the list.
    private String background;  ///< Image shown as the header while the container is open.
    
    /**
     * Constructor.
     * @param id  Key of the item.
     * @param name  Text shown for the item.
     * @param description  Second line of text.
     * @param iconName  Icon resource, or key in the icon store.
     * @param children  Child elements, may be null.
     */
    public ContainerItem(String id, String name, String description, String iconName,
            Vector children) {
        super(id, name, description, iconName,
                GalleryItem.TYPE_CONTAINER);

        // A null list leaves the field unset; children are created on demand.
        if (null == children) children = new Vector();
        else this.children = children;
    }

    /**
     * Constructor.
     * @param id  Key of the item.
     * @param name  Text shown for the item.
     * @param iconName  Icon resource, or key in the icon store.
     * @param type  One of the TYPE_ constants.
     */
    protected ContainerItem(String id, String name, String iconName,
            String type) {
        // This constructor always starts with an empty, non-null children Vector.
        super(id, name, null, iconName, type);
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
     * Sets the grid icon.
     * @param gridIcon Grid icon of the current item.
     */
    public final void setGridIcon(String gridIcon) {
        this.gridIcon = gridIcon;
    }

    /**
     * Sets the list icon.
     * @param listIcon List icon of the current item.
     */
    public final void setListIcon(String listIcon) {
        this.listIcon = listIcon;
    }

    /**
     * Sets the background image.
     * @param background Background image of the current item.
     */
    public final void setBackground(String background) {
        this.background = background;
    }
    
    /**
     * Gets the grid icon of the envelope.
     * @return Grid icon of the current item.
     */
    public final String getGridIcon() {
        return gridIcon;
    }

    /**
     * Gets the list icon of the envelope.
     * @return List icon of the current item.
     */
    public final String getListIcon() {
        return listIcon;
    }

    /**
     * Gets the background image of the envelope.
     * @return Background image of the current item.
     */
    public final String getBackground() {
        return background;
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
