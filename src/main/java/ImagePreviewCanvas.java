/*
 * Shows one image from the file store, loaded and decoded once by the constructor, on a white
 * background. An image wider or taller than the canvas is drawn from its top-left corner and a
 * smaller one is centred; when loading failed, a black "No preview" is centred instead.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImagePreviewCanvas extends Canvas {
	protected CommandListener commandListener = null;
	private Image previewImage = null;
	
	public ImagePreviewCanvas(final String key, CommandListener listener) {
		commandListener = listener;
		setCommandListener(listener);
		// Any failure to read or decode leaves previewImage null.
		try {
			byte[] data = DataStores.getFileStore().get(key);
			previewImage = Image.createImage(data, 0, data.length);
			data = null;
			System.gc();
		} catch (Exception e) { }
	}
	
	public void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0,0,getWidth(),getHeight());
		g.setColor(0x000000);
		if (null != previewImage) {
			if (previewImage.getWidth() > getWidth() || previewImage.getHeight() > getHeight()) {
				g.drawImage(previewImage, 0, 0,Graphics.LEFT|Graphics.TOP);
			} else {
				g.drawImage(previewImage, getWidth()/2, getHeight()/2,Graphics.HCENTER|Graphics.VCENTER);
			}
		} else {
			g.drawString("No preview",getWidth()/2, getHeight()/2, Graphics.BASELINE | Graphics.HCENTER);
		}		
	}	
}
