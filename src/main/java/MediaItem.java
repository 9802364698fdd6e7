import javax.microedition.lcdui.Image;

/**
 * Listing entry with display text, a link and an optional thumbnail. Subclasses decide when the
 * entry is ready.
 */
public abstract class MediaItem {
	public String url = null;	
	public String name = null;
	public Image thumbnail = null;
	public String subtitle = null;
	public String summary = null;
	public String extra = null;

	
	public MediaItem(String inSummary, String inSubtitle, String inExtra, String inName, String inUrl, Image inThumb) {
		extra = inExtra;
		name = inName; url = inUrl; thumbnail = inThumb;
		summary = inSummary;
		subtitle = inSubtitle;
	}

	public String getName() {
		return name;
	}
	public abstract boolean isReady();
	public String getSummary() {
		return summary;
	}

}
