/*
 * Shows a tone's purchase page: a bold wrapped title, an optional preview image, a plain wrapped
 * description and a vertical list of action buttons, all scrolled inside a clipped viewport. The
 * constructor wraps the text and builds the buttons through initialize; setPreviewImage later adds
 * the image and rebuilds the buttons without Preview. paint lays out the rows and records each
 * button's y, which scrollUp and scrollDown use to move the selection and keep it visible. FIRE
 * acts on the selected label through commandAction or opens the terms page.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PurchaseCanvas extends FullCanvas implements CommandListener {
    private GalleryMidlet midlet;
    private ToneItem item;
    /**
     * Stays null until setPreviewImage decodes an image; once present it removes the Preview
     * button.
     */
    private Image previewImage = null;

    private boolean showBack = false;
    private int lineHeight = 12;
    /**
     * Y of the first title row; starts at viewTop and drops by lineHeight per downward scroll.
     */
    private int scrollY;
    private int width;
    private int height;
    /**
     * Static, so each construction recomputes these for all instances from the fixed size and
     * GalleryCanvas constants.
     */
    private static int contentTop;
    private static int visibleHeight;
    private int viewTop;
    private int viewHeight;
    private int contentBottom;
    private static int textWidth;
    private Vector descLines;
    private Vector bodyLines;
    /**
     * Y of each button from the latest paint, parallel to buttons; the scroll methods shift these
     * while they bring the selection into view.
     */
    private int[] buttonPositions;
    private String[] buttons;
    /**
     * Index into buttons; set back to 0 whenever the buttons are rebuilt.
     */
    private int selectedButton;

    /**
     * Set at the end of initialize; keyPressed ignores keys until then.
     */
    private boolean ready;
    /**
     * Ok/Cancel page shown before an http download; its commands come back to this canvas.
     */
    private TextPageCanvas wapNotice;
    /**
     * Terms page whose Back key returns to this canvas.
     */
    private TextPageCanvas termsText;

    PurchaseCanvas(GalleryMidlet a_midlet, ToneItem a_item) {
        midlet = a_midlet;
        item = a_item;

        width = 240;
        height = 320;

        bodyLines = null;
        descLines = null;
        ready = false;

        contentTop = GalleryCanvas.iconHeight + 2;
        textWidth = width - 10;
        visibleHeight = height - (contentTop + GalleryCanvas.footerHeight + 2);
        if (lineHeight < Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_SMALL).getHeight())
            lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                    Font.SIZE_SMALL).getHeight() + 1;

        initialize();
    }

    /**
     * If decoding fails the image stays null and Preview is still offered. Either way the buttons
     * are rebuilt and the selection returns to the first one.
     */
    public final void setPreviewImage(byte[] data) {
        try {
            previewImage = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            previewImage = null;
        }
        buildButtons();
        repaint();
    }

    /**
     * Here bodyLines holds the wrapped name (bold) and descLines the wrapped text (plain); paint
     * reads them in this pairing.
     */
    public final void initialize() {
        bodyLines = new Vector();
        descLines = new Vector();
        // Both texts are wrapped to textWidth, 230 pixels.
        bodyLines = GalleryCatalog.wrapText(item.name, textWidth,
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                        Font.SIZE_SMALL));

        descLines = GalleryCatalog.wrapText(item.text, textWidth,
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                        Font.SIZE_SMALL));

        viewTop = contentTop;
        viewHeight = visibleHeight;
        scrollY = viewTop;

        showBack = true;
        buildButtons();

        // compile default terms and conditions
        String terms, storedTerms = DatabaseManager.getSettings().getTerms();
        // Non-empty stored terms replace the built-in terms text.
        if (storedTerms == null || storedTerms.length() == 0)
            terms =
                "Mobile content provided by Northwind Media Company, including its affiliates or partners (\"Northwind\").\n" +
                "By performing any transaction over this site or by making an order for the services/downloads, you hereby accept and agree to be bound by the terms and conditions governing this transaction/service, which are set out on your mobile operator web site";
        else
            terms = storedTerms;
        // Mode 3 gives Ok and Cancel, which report to this canvas as listener, so no back display
        // is passed.
        wapNotice = new TextPageCanvas(midlet,
                "Mobile Gallery must exit for WAP download to proceed.",
                3, null, this);
        // Mode 2 shows Back, which returns to this canvas.
        termsText = new TextPageCanvas(midlet, terms, 2, this,
                this);

        ready = true;
        repaint();
    }

    /**
     * Preview is offered only when path is set and no preview image has been loaded yet. Free
     * items get "Get your free download" instead of "Download" and lose "Purchase terms".
     * buttonPositions has the same length as buttons, and paint fills it in.
     */
    private final void buildButtons() {
        if (item.path != null) {
            if (item.isFree()) {
                if (previewImage != null) {
                    buttons = new String[1];
                    buttons[0] = "Get your free download";
                    buttonPositions = new int[1];
                } else {
                    buttons = new String[2];
                    buttons[0] = "Preview";
                    buttons[1] = "Get your free download";
                    buttonPositions = new int[2];
                }
            } else if (previewImage != null) {
                buttons = new String[2];
                buttons[0] = "Download";
                buttons[1] = "Purchase terms";
                buttonPositions = new int[2];
            } else {
                // Example: a paid tone that has a path and no preview image yet gets Preview,
                // Download and Purchase terms.
                buttons = new String[3];
                buttons[0] = "Preview";
                buttons[1] = "Download";
                buttons[2] = "Purchase terms";
                buttonPositions = new int[3];
            }
        } else {
            if (item.isFree()) {
                buttons = new String[1];
                buttons[0] = "Get your free download";
                buttonPositions = new int[1];
            } else {
                buttons = new String[2];
                buttons[0] = "Download";
                buttons[1] = "Purchase terms";
                buttonPositions = new int[2];
            }
        }
        selectedButton = 0;
    }

    public final void paint(Graphics g) {
        String aText;
        int startIndex, endIndex;

        // paint the background
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        if (null != midlet.backgroundImage)
            g.drawImage(midlet.backgroundImage, 0, 0,
                    Graphics.LEFT | Graphics.TOP);

        // paint the header
        if (null != midlet.headerImage)
            g.drawImage(midlet.headerImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        // The clip confines the title, image, description and buttons to the viewport, so scrolled
        // content cannot overdraw the header or footer.
        g.setClip(0, viewTop, width, viewHeight); // viewport
        // draw the page title
        int yContent = scrollY;
        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_SMALL));
        // Entry i ends row i, and entry i-1 (or 0) starts it; rows outside the viewport still
        // advance yContent.
        for (int i = 0; i < bodyLines.size(); i++) {
            aText = item.name;
            if (i == 0) {
                startIndex = 0;
                endIndex = ((Integer) (bodyLines.elementAt(i))).intValue();
            } else {
                startIndex = ((Integer) bodyLines.elementAt(i - 1)).intValue();
                endIndex = ((Integer) bodyLines.elementAt(i)).intValue();
            }
            if (yContent >= viewTop && yContent < viewTop + viewHeight) {
                // A leading <br/> marker, or otherwise a trailing line break, is removed before
                // drawing.
                if (aText.substring(startIndex, endIndex).startsWith("<br/>"))
                    g.drawString(aText.substring(startIndex + 5, endIndex), 4,
                            yContent, Graphics.LEFT | Graphics.TOP);
                else if (aText.substring(startIndex, endIndex).charAt(
                        endIndex - startIndex - 1) != '\n'
                        && aText.substring(startIndex, endIndex).charAt(
                                endIndex - startIndex - 1) != '\r')
                    g.drawString(aText.substring(startIndex, endIndex), 4,
                            yContent, Graphics.LEFT | Graphics.TOP);
                else
                    g.drawString(aText.substring(startIndex, endIndex - 1), 4,
                            yContent, Graphics.LEFT | Graphics.TOP);
            }
            yContent += lineHeight;
        }
        // draw the preview
        if (null != previewImage) {
            g.drawImage(previewImage, width / 2, yContent,
                    Graphics.HCENTER | Graphics.TOP);
            // Leaves a full blank row below the image.
            yContent += previewImage.getHeight() + lineHeight;
        }
        // draw the description
        g
                .setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                        Font.SIZE_SMALL));
        for (int i = 0; i < descLines.size(); i++) {
            aText = item.text;
            if (i == 0) {
                startIndex = 0;
                endIndex = ((Integer) (descLines.elementAt(i))).intValue();
            } else {
                startIndex = ((Integer) descLines.elementAt(i - 1)).intValue();
                endIndex = ((Integer) descLines.elementAt(i)).intValue();
            }
            if (yContent >= viewTop && yContent < viewTop + viewHeight) {
                try {
                    if (aText.substring(startIndex, endIndex).startsWith(
                            "<br/>"))
                        g.drawString(
                                aText.substring(startIndex + 5, endIndex), 4,
                                yContent, Graphics.LEFT | Graphics.TOP);
                    else if (aText.substring(startIndex, endIndex).charAt(
                            endIndex - startIndex - 1) != '\n'
                            && aText.substring(startIndex, endIndex).charAt(
                                    endIndex - startIndex - 1) != '\r')
                        g.drawString(aText.substring(startIndex, endIndex), 4,
                                yContent, Graphics.LEFT | Graphics.TOP);
                    else
                        g.drawString(aText.substring(startIndex, endIndex - 1),
                                4, yContent, Graphics.LEFT | Graphics.TOP);
                } catch (Exception ex) {
                    // potential invalid index location, but no action required
                }
            }
            yContent += lineHeight;
        }

        g
                .setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED,
                        Font.SIZE_SMALL));
        // Each button has a blank row before and after it, so buttons sit two rows apart. Example:
        // with lineHeight 15 and the description ending at y 200, the buttons land at 215, 245 and
        // 275.
        for (int j = 0; j < buttons.length; j++) {
            yContent += lineHeight;
            if (yContent >= viewTop && yContent < viewTop + viewHeight) {
                if (selectedButton == j) {
                    g.setColor(0, 0, 0xdf);
                    // The selected button gets a blue box slightly wider than its label, and the
                    // label is drawn in white on it.
                    g.fillRect(2, yContent - 2, g.getFont().stringWidth(
                            buttons[j]) + 3, g.getFont().getHeight() + 1);
                    g.setColor(0xff, 0xff, 0xff);
                } else
                    g.setColor(0x000000);
                g.drawString(buttons[j], 4, yContent, Graphics.LEFT
                        | Graphics.TOP);
            }
            // Recorded even when off-screen, because the scroll methods need positions outside the
            // viewport.
            buttonPositions[j] = yContent;
            yContent += lineHeight;
        }

        // Read by scrollDown to decide whether content still overflows below.
        contentBottom = yContent;

        if (scrollY < viewTop || contentBottom > viewHeight + viewTop) {
            // paint the scroll bar
            g.setColor(0xffffff); // background
            g.fillRect(width - 5, viewTop + 3, 3, (viewHeight - 3) - 3);
            // The track is viewHeight - 6 pixels, and the thumb is scaled by viewHeight over the
            // content height measured from scrollY, in int arithmetic before the float conversion.
            float barHeight = viewHeight * (viewHeight - 3 - 3)
                    / (contentBottom - scrollY);
            int barOffset = ((viewTop - scrollY) * (viewHeight - 3 - 3))
                    / (contentBottom - scrollY);
            g.setColor(0xff0000); // scroll indicator (internal bar)
            g.fillRect(width - 5, barOffset + viewTop + 3, 3, (int) barHeight);
            g.setColor(0x000000); // borders (arrows) (external bar)
            g.fillRect(width - 5, viewTop, 3, 3);
            g.fillRect(width - 5, viewTop + viewHeight - 3, 3, 3);
        }
        // The clip is reset so the Back label in the footer can be drawn.
        g.setClip(0, 0, width, height);
        if (showBack) {
            g.setColor(0xffffff);
            g.setFont(GalleryCanvas.smallFont);
            g.drawString("Back", width - 2, height
                    - GalleryCanvas.smallFont.getHeight(), Graphics.TOP
                    | Graphics.RIGHT);
        }
    }

    /**
     * Ignored until initialize finishes. FIRE dispatches on the selected label text, so these
     * strings must match those set in buildButtons exactly; DOWN and UP then move the selection
     * and scroll.
     */
    public final void keyPressed(int key) {
        if (!ready)
            return;
        if (key == -6) { // left soft key: no action
        } else if (key == -7) { // right soft key
            if (showBack)
                commandAction(midlet.backCommand, this);
        } else if (getGameAction(key) == Canvas.FIRE) {
            if (buttons[selectedButton].equals("Preview"))
                commandAction(midlet.previewCommand, this);
            else if (buttons[selectedButton]
                    .equals("Get your free download")
                    || buttons[selectedButton].equals("Download"))
                commandAction(midlet.downloadCommand, this);
            else if (buttons[selectedButton].equals("Purchase terms")) {
                // The terms page is shown directly; its Back key returns here.
                Display.getDisplay(midlet).setCurrent(termsText);
            }
        }
        if (getGameAction(key) == Canvas.DOWN) {
            scrollDown();
        } else if (getGameAction(key) == Canvas.UP) {
            scrollUp();
        }
        repaint();
    }

    public final void commandAction(Command cmd, Displayable dsp) {
        if (dsp == this) {
            if (cmd == midlet.backCommand)
                midlet.resetScreens();
            else if (cmd == midlet.previewCommand)
                midlet.showSelectedImage();
            else if (cmd == midlet.downloadCommand) {
                // A download address starting with "http" is opened through the platform once the
                // WAP notice is confirmed. Any other address is sent by SMS along with the item id.
                if (item.downloadUrl.startsWith("http"))
                    Display.getDisplay(midlet).setCurrent(wapNotice);
                else
                    midlet.startDownload(item.id, item.downloadUrl);
            }
        } else if (dsp == wapNotice) {
            // Replies from the WAP notice: Ok opens the download address through the platform, and
            // Cancel returns to this page.
            if (cmd == midlet.okCommand)
                midlet.openPlatformUrl(item.downloadUrl);
            else if (cmd == midlet.cancelCommand)
                Display.getDisplay(midlet).setCurrent(this);
        }
    }

    /**
     * First moves the selection up if the current button is still below the top edge. Then, if the
     * page is scrolled, it scrolls up one row. While the selected button's stored y plus a row is
     * still above the viewport, it keeps scrolling row by row and moves the stored y in step until
     * that button reaches viewTop.
     */
    public final void scrollUp() {
        if (selectedButton > 0
                && buttonPositions[selectedButton] > viewTop)
            selectedButton--;
        if (scrollY < viewTop) {
            scrollY += lineHeight;
            if (buttonPositions[selectedButton] + lineHeight < viewTop) {
                buttonPositions[selectedButton] += lineHeight;
                // Example: with viewTop 50, lineHeight 15 and the button at 10, the stored y goes
                // 25, 40, 55, and scrollY rises by three rows in total.
                while (buttonPositions[selectedButton] < viewTop) {
                    scrollY += lineHeight;
                    buttonPositions[selectedButton] += lineHeight;
                }
            }
        }
    }

    /**
     * Mirror of scrollUp. It advances the selection while the current button is above the bottom
     * edge, then scrolls down a row while content overflows. It keeps going until the selected
     * button's stored y is no lower than the viewport bottom.
     */
    public final void scrollDown() {
        if (selectedButton < buttons.length - 1
                && buttonPositions[selectedButton] < viewTop + viewHeight)
            selectedButton++;
        if (contentBottom > viewTop + viewHeight) {
            scrollY -= lineHeight;
            if (buttonPositions[selectedButton] - lineHeight > viewHeight
                    + viewTop) {
                buttonPositions[selectedButton] -= lineHeight;
                while (buttonPositions[selectedButton] > viewHeight
                        + viewTop) {
                    scrollY -= lineHeight;
                    buttonPositions[selectedButton] -= lineHeight;
                }
            }
        }
    }
}
