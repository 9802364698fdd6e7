/**
 * Tone entry. kind selects audio or image preview elsewhere.
 */
public final class ToneItem extends GalleryItem {

	public String title = null;
	public String path = null;
	public String kind = null;
	public String source = null;
	private boolean sourceSet;
	private boolean done;

	public ToneItem(String id, String parentId, String platformId,
			String userId, String kind, String title, String path) {
		super(id, parentId, platformId, userId, GalleryItem.TYPE_TONE);
		this.title = title;
		this.path = path;
		this.kind = kind;
		this.sourceSet = false;
		this.done = false;
	}

	public final boolean hasSource() {
		return sourceSet;
	}

	/**
	 * A null source keeps the previous flag, so hasSource never goes back to false.
	 */
	public final void setSource(String source) {
		this.source = source;
		if (source != null) {
			sourceSet = true;
		}
	}

	/**
	 * One-way flag; nothing resets it.
	 */
	public final void markDone() {
		done = true;
	}

	public final boolean isDone() {
		return done;
	}
}
