import javax.microedition.lcdui.Image;

/**
 * The constructor's title does not set titleSet. Only a non-null setTitle or setCaption sets a
 * flag, and flags never revert.
 */
public final class ImageItem extends GalleryItem {

	public String title = null;
	public Image image = null;
	public String caption = null;
	private boolean titleSet;
	private boolean captionSet;

	public ImageItem(String id, String parentId, String platformId,
			String userId, String title, Image image) {
		super(id, parentId, platformId, userId, GalleryItem.TYPE_IMAGE);
		this.title = title;
		this.image = image;
		titleSet = false;
		captionSet = false;
	}

	public final boolean hasTitle() {
		return titleSet;
	}

	public final void setTitle(String title) {
		this.title = title;
		if (title != null) {
			titleSet = true;
		}
	}

	public final void setCaption(String caption) {
		this.caption = caption;
		if (caption != null) {
			captionSet = true;
		}
	}

	public final boolean hasCaption() {
		return captionSet;
	}
}
