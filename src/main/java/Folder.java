/*
 * Holds a folder's search parameters as an ordered list of key and value strings, added with
 * addPair and read back by index, plus a searching flag a caller can set and query.
 */
import java.util.Vector;

public final class Folder extends ContainerItem {
    private Vector pairs;
    private boolean searching;

    public Folder(String id, String label, String iconPath) {
        super(id, label, iconPath, GalleryItem.TYPE_FOLDER);
        pairs = new Vector();
        searching = false;
    }

    public final void addPair(String key, String val) {
        Pair p = new Pair(key, val);
        pairs.addElement(p);
    }

    public final int getCount() {
        return pairs.size();
    }

    public final void setSearching(boolean searching) {
        this.searching = searching;
    }

    public final boolean isSearching() {
        return searching;
    }

    public final String getValue(int i) {
        // An index at or past the count gives null instead of an exception.
        if ( i >= pairs.size())
            return null;
        Pair p = (Pair) pairs.elementAt(i);
        return p.value;
    }

    public final String getKey(int i) {
        if ( i >= pairs.size())
            return null;
        Pair p = (Pair) pairs.elementAt(i);
        return p.key;
    }

}
