/**
 * Base of every entry of the gallery catalog tree. type holds one of the TYPE_ constants, so it
 * may be compared with == as well as with equals.
 */
public class GalleryItem {

    public static final String TYPE_CONTAINER = "container";
    public static final String TYPE_FOLDER = "folder";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_TONE = "tone";
    public static final String TYPE_PLAIN = "plain";
    /** Key of the catalog root in a "-4,ROOT_KEY,<container id>" request. */
    public static final String ROOT_KEY = "root";

    public String id;          ///< Key of the item.
    public String name;        ///< Text shown for the item.
    public String description; ///< Second line of text.
    public String iconName;    ///< Icon resource, or key in the icon store.
    public String type;        ///< One of the TYPE_ constants.
    public String url;         ///< Address opened for a link item.

    public GalleryItem(String id, String name, String description,
            String iconName, String type) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.iconName = iconName;
        this.type = type;
    }
}
