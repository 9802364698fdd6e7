/*
 * Holds the shared public fields of a gallery media entry (name, product code, thumbnail, image
 * path, type and id), all set by the constructor; subclasses decide readiness through isReady.
 */
import javax.microedition.lcdui.Image;

public abstract class MediaItem {
	public String productCode = null;	
	public String name = null;
	public Image thumbnail = null;
	public String imagePath = null;
	public String type = null;
	public String id = null;

	
	public MediaItem(String inType, String inImagePath, String inId, String inName, String inProductCode, Image inThumb) {
		id = inId;
		name = inName; productCode = inProductCode; thumbnail = inThumb;
		type = inType;
		imagePath = inImagePath;
	}

	public String getName() {
		return name;
	}
	public abstract boolean isReady();
	public String getType() {
		return type;
	}

}
