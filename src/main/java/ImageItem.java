import javax.microedition.lcdui.Image;

/**
 * The constructor's text does not set textSet. Only a non-null setText or setImageName sets a
 * flag, and flags never revert.
 */
public final class ImageItem extends GalleryItem {

	public String text = null;
	public Image image = null;
	public String imageName = null;
	private boolean textSet;
	private boolean imageNameSet;

	public ImageItem(String id, String name, String description,
			String iconName, String text, Image image) {
		super(id, name, description, iconName, GalleryItem.TYPE_IMAGE);
		this.text = text;
		this.image = image;
		textSet = false;
		imageNameSet = false;
	}

	public final boolean hasText() {
		return textSet;
	}

	public final void setText(String text) {
		this.text = text;
		if (text != null) {
			textSet = true;
		}
	}

	public final void setImageName(String imageName) {
		this.imageName = imageName;
		if (imageName != null) {
			imageNameSet = true;
		}
	}

	public final boolean hasImageName() {
		return imageNameSet;
	}
}
