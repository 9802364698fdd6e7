/*
 * Shows one gallery item's detail page on a full-screen canvas: a bold wrapped title, the picture
 * for image items, and plain wrapped body text. The up and down keys scroll the page, and a scroll
 * bar appears when the content overflows. The constructor starts a 300 ms timer whose second run
 * calls loadContent on the timer thread. Until loaded becomes true, paint shows an animated wait
 * screen and keyPressed ignores keys. For tone items, rebuildOptions fills the options list; the
 * left soft key opens it in the MenuRenderer overlay, and runOption and commandAction turn a
 * choice into preview, download or back.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ContentCanvas extends FullCanvas implements CommandListener {
    private GalleryMidlet midlet;
    private GalleryItem menuItem;

    private boolean showBack = false;
    /**
     * Row pitch for all text; the constructor raises it to the bold small font's height plus one
     * when that font is taller than 12.
     */
    private int lineHeight = 12;
    /**
     * Y of the first title row; starts at viewTop and drops by lineHeight per downward scroll, so
     * a value below viewTop means the page has scrolled up.
     */
    private int scrollY;
    /**
     * Y just past the last body row, written by paint and read by keyPressed to decide whether
     * scrolling down is still possible.
     */
    private int contentBottom;
    private int viewHeight;
    private int viewTop;
    /**
     * These three are static, so every construction recomputes them for all instances from the
     * fixed screen size and GalleryCanvas constants.
     */
    private static int textWidth;
    private static int contentTop;
    private static int visibleHeight;
    private int width;
    private int height;
    /**
     * Line-end offsets into menuItem.name from GalleryCatalog.wrapText: entry i ends row i, and
     * entry i-1 (or 0 for the first row) starts it.
     */
    private Vector descLines;
    /**
     * Same offset form, pointing into the item's text rather than its name.
     */
    private Vector bodyLines;

    private boolean loaded;
    private Timer loadTimer = null;
    /**
     * Counts timer runs from 1; it decides both when loading happens and how many wait dots are
     * drawn.
     */
    private int tick = 1;

    /**
     * IdCommand entries for the overlay menu; left empty for non-tone items, which hides the
     * Options label and makes the left soft key and FIRE do nothing.
     */
    private Vector options;

    ContentCanvas(GalleryMidlet a_midlet, GalleryItem menuItem) {
        midlet = a_midlet;
        this.menuItem = menuItem;
        // Screen size is fixed at 240 by 320 instead of being read from the canvas.
        width = 240;
        height = 320;
        this.descLines = null;
        this.bodyLines = null;

        options = new Vector();

        loaded = false;
        // On the first run tick is 1, so only the counter advances and a wait frame is painted. On
        // the second run, about 300 ms later, tick is 2, the content loads, and because loaded is
        // then true the timer cancels itself.
        TimerTask loadTask = new TimerTask() {
            public void run() {
                if (getTick() == 2)
                    loadContent();
                advanceTick();
                if (isLoaded()) {
                    repaint();
                    if (null != getTimer()) {
                        getTimer().cancel();
                        setTimer(null);
                    }
                }
                // Repaints on every run, loaded or not, so the wait dots advance with tick.
                repaint();
            }
        };

        loadTimer = new Timer();
        // Zero initial delay and a 300 ms period.
        loadTimer.schedule(loadTask, 0, 300);

        contentTop = GalleryCanvas.iconHeight + 2;
        textWidth = width - 10;
        // The viewport is what remains of the height after the header icon row plus 2, the footer,
        // and 2 more pixels.
        visibleHeight = height - (contentTop + GalleryCanvas.footerHeight + 2);
        // Example: if the bold small font is 14 pixels high, lineHeight becomes 15; at 12 or less
        // it stays 12.
        if (lineHeight < Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_SMALL).getHeight())
            lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                    Font.SIZE_SMALL).getHeight() + 1;

    }

    /**
     * Runs on the timer thread. It wraps the title in the bold font and the body in the plain
     * font, both to 230 pixels, and resets the scroll to the top. It builds the options before
     * setting loaded, so that paint and keyPressed act only on a finished page.
     */
    public void loadContent() {
        descLines = new Vector();

        bodyLines = new Vector();
        descLines = GalleryCatalog.wrapText(menuItem.name, textWidth, Font
                .getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                        Font.SIZE_SMALL));
        // Any non-tone item is cast to ImageItem; width - 10 is the same 230 pixels as textWidth.
        if (menuItem.type.equals(GalleryItem.TYPE_TONE)) {
            bodyLines = GalleryCatalog.wrapText(
                    ((ToneItem) menuItem).text, textWidth,
                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                            Font.SIZE_SMALL));
        } else
            bodyLines = GalleryCatalog.wrapText(((ImageItem) menuItem).text,
                    width - 10, Font.getFont(Font.FACE_SYSTEM,
                            Font.STYLE_PLAIN, Font.SIZE_SMALL));
        viewTop = contentTop;
        viewHeight = visibleHeight;
        scrollY = viewTop;
        rebuildOptions();
        showBack = true;

        loaded = true;
    }

    /**
     * Three cases: the wait screen before loading, the overlay menu alone while MenuRenderer is
     * active, and otherwise the scrolling page with its footer labels.
     */
    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);

        if (!loaded) {
            // progString grows with tick while lengthString always holds all three dots; centring
            // on lengthString's width keeps the left edge of the text still as dots are added.
            StringBuffer progString = new StringBuffer("Please wait");
            StringBuffer lengthString = new StringBuffer("Please wait");
            for (int i = 0; i < 3; i++) {
                // Dots drawn equal (tick mod 3) + 1: tick 1 gives two, tick 2 gives three, tick 3
                // gives one.
                if (i <= getTick() % 3)
                    progString
                            .append(i <= getTick() % 3 ? "."
                                    : " ");
                lengthString.append(".");
            }
            if (null != midlet.backgroundImage)
                g.drawImage(midlet.backgroundImage, 0, 0,
                        Graphics.LEFT | Graphics.TOP);
            if (null != midlet.headerImage)
                g.drawImage(midlet.headerImage, 0, 0, Graphics.LEFT
                        | Graphics.TOP);
            g.setColor(0, 0, 0);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC,
                    Font.SIZE_MEDIUM));
            g.drawString("Opening", 0 + (width / 2), 51, Graphics.HCENTER
                    | Graphics.TOP);
            g
                    .drawString(progString.toString(), (width / 2)
                            - ((g.getFont().stringWidth(lengthString
                                    .toString())) / 2), 51 + g.getFont()
                            .getHeight() + 3, Graphics.LEFT | Graphics.TOP);
        } else {

            if (MenuRenderer.isInitialized()) {
                // The overlay replaces the page entirely; the height passed to it is reduced by
                // one menu item's height.
                MenuRenderer.drawMenu(g, options, width, height - (MenuRenderer.itemHeight));
            } else {
                if (null != midlet.backgroundImage)
                    g.drawImage(midlet.backgroundImage, 0, 0,
                            Graphics.LEFT | Graphics.TOP);

                int startIndex, endIndex;
                // Rows are laid out downward from scrollY. Only rows whose top lies inside the
                // viewport are drawn, but every row still advances yContent.
                int yContent = scrollY;
                g.setColor(0x000000);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_BOLD, Font.SIZE_SMALL));
                for (int i = 0; i < descLines.size(); i++) {
                    String aText = menuItem.name;
                    if (i == 0) {
                        startIndex = 0;
                        // Example: offsets 10 and 25 give rows [0,10) and [10,25) of the name.
                        endIndex = ((Integer) (descLines
                                .elementAt(i))).intValue();
                    } else {
                        startIndex = ((Integer) descLines.elementAt(i - 1))
                        .intValue();
                        endIndex = ((Integer) descLines.elementAt(i))
                        .intValue();
                    }
                    if (yContent >= viewTop
                            && yContent < viewTop + viewHeight) {
                        // A row starting with the five-character <br/> marker is drawn without it;
                        // otherwise a trailing newline or carriage return is dropped before
                        // drawing.
                        if (aText.substring(startIndex, endIndex).startsWith(
                        "<br/>"))
                            g.drawString(aText
                                    .substring(startIndex + 5, endIndex), 4,
                                    yContent, Graphics.LEFT | Graphics.TOP);
                        else if (aText.substring(startIndex, endIndex)
                                .charAt(endIndex - startIndex - 1) != '\n'
                                    && aText.substring(startIndex, endIndex).charAt(
                                            endIndex - startIndex - 1) != '\r')
                            g.drawString(aText.substring(startIndex,
                            endIndex), 4, yContent,
                                    Graphics.LEFT | Graphics.TOP);
                        else
                            g
                            .drawString(aText.substring(startIndex,
                            endIndex - 1), 4, yContent,
                                    Graphics.LEFT | Graphics.TOP);
                    }
                    yContent += lineHeight;
                }

                // The picture is drawn at its layout position without a viewport check and pushes
                // the body down by its height plus 2 pixels.
                if (menuItem.type.equals(GalleryItem.TYPE_IMAGE) &&
                        null != ((ImageItem) menuItem).image) {
                    g.drawImage(((ImageItem) menuItem).image, width / 2, yContent,
                            Graphics.HCENTER | Graphics.TOP);
                    yContent += ((ImageItem) menuItem).image.getHeight() + 2;
                }

                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                        Font.SIZE_SMALL));
                String aText;
                for (int i = 0; i < bodyLines.size(); i++) {
                    aText = "";
                    // Reads the same text that loadContent wrapped into bodyLines, so the offsets
                    // line up.
                    if (menuItem.type.equals(GalleryItem.TYPE_TONE))
                        aText = ((ToneItem) menuItem).text;
                    else if (menuItem.type.equals(GalleryItem.TYPE_IMAGE))
                        aText = ((ImageItem) menuItem).text;
                    if (i == 0) {
                        startIndex = 0;
                        endIndex = ((Integer) (bodyLines
                                .elementAt(i))).intValue();
                    } else {
                        startIndex = ((Integer) bodyLines.elementAt(i - 1))
                        .intValue();
                        endIndex = ((Integer) bodyLines.elementAt(i))
                        .intValue();
                    }
                    if (yContent >= viewTop
                            && yContent < viewTop + viewHeight) {
                        try {
                            if (aText.substring(startIndex, endIndex).startsWith(
                                    "<br/>"))
                                g.drawString(aText.substring(startIndex + 5,
                                        endIndex), 4, yContent, Graphics.LEFT
                                        | Graphics.TOP);
                            else if (aText
                                    .substring(startIndex, endIndex)
                                    .charAt(endIndex - startIndex - 1) != '\n'
                                        && aText.substring(startIndex, endIndex)
                                                .charAt(endIndex - startIndex - 1) != '\r')
                                g.drawString(aText.substring(startIndex,
                                endIndex), 4, yContent,
                                        Graphics.LEFT | Graphics.TOP);
                            else
                                g.drawString(aText.substring(startIndex,
                                endIndex - 1), 4, yContent,
                                        Graphics.LEFT | Graphics.TOP);
                        } catch (Exception ex) {
                            // invalid line bounds are skipped
                        }
                    }
                    yContent += lineHeight;
                }
                // Kept for keyPressed; the content overflows below while contentBottom exceeds
                // viewTop + viewHeight.
                contentBottom = yContent;

                // The bar appears only when the page has been scrolled or runs past the bottom of
                // the viewport.
                if (scrollY < viewTop || contentBottom > viewHeight + viewTop) {
                    // paint the scroll bar
                    g.setColor(0xffffff); // background
                    g.fillRect(width - 5, viewTop + 3, 3, (viewHeight - 3) - 3);
                    // The arithmetic is done in int before the float conversion. Example: with
                    // viewHeight 200 and 400 pixels of content below scrollY, the thumb is 200 *
                    // 194 / 400 = 97 pixels on a 194-pixel track.
                    float barHeight = viewHeight * (viewHeight - 3 - 3)
                            / (contentBottom - scrollY);
                    // The scrolled distance is scaled the same way; 100 pixels scrolled gives 100
                    // * 194 / 400 = 48.
                    int barOffset = ((viewTop - scrollY) * (viewHeight - 3 - 3))
                    / (contentBottom - scrollY);
                    g.setColor(0xff0000); // scroll indicator (internal bar)
                    g.fillRect(width - 5, barOffset + viewTop + 3, 3,
                            (int) barHeight);
                    g.setColor(0x000000); // borders (arrows) (external bar)
                    g.fillRect(width - 5, viewTop, 3, 3);
                    g.fillRect(width - 5, viewTop + viewHeight - 3, 3, 3);
                }

                //draw footer shortcuts (soft buttons)
                if (options.size() > 0) {
                    g.setColor(0xffffff);
                    g.setFont(GalleryCanvas.smallFont);
                    g.drawString("Options", 1, height - GalleryCanvas.smallFont.getHeight() + 2,
                            Graphics.TOP | Graphics.LEFT);
                }
                // Back is labelled only once loadContent has set showBack, which matches the right
                // soft key check in keyPressed.
                if (showBack) {
                    g.setColor(0xffffff);
                    g.setFont(GalleryCanvas.smallFont);
                    g.drawString("Back", this.width - 2, height - GalleryCanvas.smallFont.getHeight() + 2,
                            Graphics.TOP | Graphics.RIGHT);
                }

                // finally, draw the header image
                if (null != midlet.headerImage)
                    g.drawImage(midlet.headerImage, 0, 0, Graphics.LEFT
                            | Graphics.TOP);
            }
        }
    }

    /**
     * Keys are ignored until the content has loaded. With the overlay open, up and down move its
     * selection, FIRE runs the selected entry and then closes the overlay, and the right soft key
     * closes it.
     */
    public final void keyPressed(int key) {
        if (!loaded)
            return;
        if(MenuRenderer.isInitialized()) {
            // controls for overlay options menu
            if (getGameAction(key) == Canvas.UP) {
                MenuRenderer.moveUp(options);
            } else if (getGameAction(key) == Canvas.DOWN) {
                MenuRenderer.moveDown(options);
            } else if (getGameAction(key) == Canvas.FIRE) {
                runOption(MenuRenderer.getSelectedIndex());
                MenuRenderer.reset();
            } else if (key == -7) { // right soft key
                MenuRenderer.reset();
            }
        } else {
            // normal controls
            if (key == -6 && options.size() > 0) { // left soft key
                // The next paint draws the menu instead of the page.
                MenuRenderer.init();
            } else if (key == -7) { // right soft key
                if (showBack)
                    commandAction(midlet.backCommand, this);
            } else if (getGameAction(key) == Canvas.FIRE) {
                // Without the overlay, FIRE runs whichever entry is first in options.
                if (options.size() > 0)
                    runOption(0);
            }
            // The scroll checks form a separate chain after the soft key and FIRE checks. DOWN
            // moves the content up one row only while it overflows below, and UP moves it back
            // only while it is scrolled.
            if (getGameAction(key) == Canvas.DOWN) {
                if (contentBottom > viewTop + viewHeight)
                    scrollY -= lineHeight;
            } else if (getGameAction(key) == Canvas.UP)
                if (scrollY < viewTop)
                    scrollY += lineHeight;
        }
        repaint();
    }

    /**
     * Preview and download entries are mapped to the midlet's Commands and handled by
     * commandAction here; any other entry is passed to the midlet.
     */
    private final void runOption(int selectedIndex) {
        IdCommand cmd = (IdCommand) options.elementAt(selectedIndex);
        if (cmd == midlet.previewItem) {
            commandAction(midlet.previewCommand, this);
        } else if (cmd == midlet.downloadItem) {
            commandAction(midlet.downloadCommand, this);
        } else {
            midlet.dispatchCommand(cmd, this);
        }
    }

    /**
     * Only events from this canvas are handled. backCommand resets the screens, previewCommand
     * and downloadCommand preview or download the tone as its purchase page does, and any command
     * from this canvas rebuilds the options.
     */
    public final void commandAction(Command cmd, Displayable dsp) {
        if (dsp == this) {
            if (cmd == midlet.backCommand)
                midlet.resetScreens();
            else if (cmd == midlet.previewCommand)
                midlet.showSelectedImage();
            else if (cmd == midlet.downloadCommand) {
                // Casting to ToneItem holds on the option path because rebuildOptions adds the
                // download entry only for tone items.
                if (((ToneItem) menuItem).downloadUrl.startsWith("http"))
                    midlet.openPlatformUrl(((ToneItem) menuItem).downloadUrl);
                else
                    midlet.startDownload(menuItem.id, ((ToneItem) menuItem).downloadUrl);
            }

            rebuildOptions();
        }
    }

    /**
     * Clears and refills options: tone items always get the download entry, and the preview entry
     * only when the tone has a path; other items get none.
     */
    private final void rebuildOptions() {
        options.removeAllElements();
        if (menuItem.type.equals(GalleryItem.TYPE_TONE)) {
            if (((ToneItem) menuItem).path != null)
                GalleryMidlet.insertCommandSorted(options, midlet.previewItem);
            GalleryMidlet.insertCommandSorted(options, midlet.downloadItem);
        }

        repaint();
    }

    /**
     * These accessors are how the anonymous TimerTask reads and changes this canvas's state.
     */
    private final int getTick() {
        return tick;
    }

    private final int advanceTick() {
        // Returns the value before the increment.
        return tick++;
    }

    private final boolean isLoaded() {
        return loaded;
    }

    private final Timer getTimer() {
        return loadTimer;
    }

    private final Timer setTimer(Timer timer) {
        this.loadTimer = timer;
        return this.loadTimer;
    }
}
