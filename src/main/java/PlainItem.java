/**
 * Item carrying only the base identifiers, tagged TYPE_PLAIN.
 */
public final class PlainItem extends GalleryItem {
	public PlainItem(String id, String parentId, String platformId,
			String userId) {
		super(id, parentId, platformId, userId, GalleryItem.TYPE_PLAIN);
	}
}
