/**
 * Gallery item tagged TYPE_TONE that holds a download URL, path and kind. PreviewCanvas uses kind
 * to choose MIDI playback or PNG decoding. The text flag and the free flag both start false and
 * can only be turned true.
 */
public final class ToneItem extends GalleryItem {

	public String downloadUrl = null;
	public String path = null;
	public String kind = null;
	public String text = null;
	private boolean textSet;
	private boolean free;

	public ToneItem(String id, String name, String description,
			String iconName, String kind, String downloadUrl, String path) {
		super(id, name, description, iconName, GalleryItem.TYPE_TONE);
		this.downloadUrl = downloadUrl;
		this.path = path;
		this.kind = kind;
		this.textSet = false;
		this.free = false;
	}

	public final boolean hasText() {
		return textSet;
	}

	/**
	 * A null text keeps the previous flag, so hasText never goes back to false.
	 */
	public final void setText(String text) {
		this.text = text;
		if (text != null) {
			textSet = true;
		}
	}

	public final void markFree() {
		free = true;
	}

	public final boolean isFree() {
		return free;
	}
}
