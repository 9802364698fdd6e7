import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Holds at most one preview screen, keyed by the item's id, so returning to the same item
 * reuses its canvas.
 */
public class ScreenCache {

    private static MediaItem previousItem = null;
    private static MediaItem currentItem = null;

    private static Form form = null;

    private static Canvas canvas = null;


    public static void clear() {
        ScreenCache.previousItem = null;
        ScreenCache.form = null;
        ScreenCache.currentItem = null;
        ScreenCache.canvas = null;
    }

    public static Displayable createScreen(MGMidlet midlet, PaidItem pi, MediaItem item, boolean listBack) {
        return new DownloadCanvas(midlet, pi, item, listBack);
    }

    public static Displayable getScreen(MGMidlet midlet, PaidItem pi, boolean listBack) {

        // Type "2" items always get a fresh canvas; the cache is dropped before the lookup.
        if ("2".equals(pi.getType())) {
            ScreenCache.currentItem = null;
            ScreenCache.canvas = null;
        }

        //a screen for this item is already cached
        if (null != ScreenCache.currentItem && ScreenCache.currentItem.id.equals(pi.id)) {
            return ScreenCache.canvas;
        }

        //a screen is stored but it is for a different item
        if (null != ScreenCache.currentItem && !ScreenCache.currentItem.id.equals(pi.id)) {
            ScreenCache.currentItem = null;
            ScreenCache.canvas = null;
        }

        //no screen is stored yet
        if (null == ScreenCache.currentItem) {
            ScreenCache.currentItem = pi;
            if ("2".equals(pi.getType())) {
                // Only type-other canvases get the back command; type "2" canvases are built
                // without it.
                ScreenCache.canvas = new PreviewCanvas(pi, midlet);
            } else {
                ScreenCache.canvas = new ImagePreviewCanvas(pi.id, midlet);
                ScreenCache.canvas.addCommand(midlet.backToSiteCommand);
            }
        }

        return ScreenCache.canvas;
    }
}
