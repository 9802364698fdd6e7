/**
 * Gallery item with only the base fields, tagged TYPE_PLAIN.
 */
public final class PlainItem extends GalleryItem {
	public PlainItem(String id, String name, String description,
			String iconName) {
		super(id, name, description, iconName, GalleryItem.TYPE_PLAIN);
	}
}
