/*
 * Shows a block of wrapped text in a scrolling viewport, with soft key labels chosen by mode, and
 * turns keys into actions. In modes 1 and 3 FIRE sends okCommand to the listener; in mode 3 the
 * right soft key sends cancelCommand, and in mode 2 it shows backDisplay. The text is wrapped once
 * in the constructor, and paint lays out rows from scrollY and records contentBottom, which
 * keyPressed uses to limit downward scrolling.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPageCanvas extends FullCanvas {
    private GalleryMidlet midlet;
    private String text;

    private int mode; // 1=Ok, 2=Back, 3=Ok/Cancel
    private int lineHeight = 12;
    private int scrollY;
    private int contentBottom;
    private int visibleHeight;
    /**
     * Static and recomputed by every construction; visibleHeight keeps this instance's own copy.
     */
    private static int top;
    private static int viewHeight;
    private int width;
    private int height;
    /**
     * Shown by the right soft key, in mode 2 only.
     */
    private Displayable backDisplay;
    private Vector lines;
    /**
     * Receives okCommand and cancelCommand with this canvas as the source.
     */
    private CommandListener listener;
    private static final Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    TextPageCanvas(GalleryMidlet aMidlet, String aText, int mode, Displayable backDisplay,
            CommandListener listener) {
        midlet = aMidlet;
        width = 240;
        height = 320;
        this.text = aText;
        this.mode = mode;
        this.backDisplay = backDisplay;
        this.listener = listener;

        // Line-end offsets into aText, wrapped to 230 pixels.
        lines = GalleryCatalog.wrapText(aText, width - 10, font);

        // The text area starts directly below the header icons, without the 2-pixel gap the other
        // pages add.
        top = GalleryCanvas.iconHeight;
        viewHeight = height - (top + GalleryCanvas.footerHeight + 2);
        // Row pitch is 12, or the font height plus one when the font is taller than 12.
        if (lineHeight < font.getHeight())
            lineHeight = font.getHeight() + 1;
        visibleHeight = viewHeight;
        scrollY = top;
    }

    public final void paint(Graphics g) {
        if (null != midlet.backgroundImage)
            g.drawImage(midlet.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        if (null != midlet.headerImage)
            g.drawImage(midlet.headerImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        g.setFont(font);
        int startIndex, endIndex;
        String aText = this.text;

        int yContent = scrollY;
        // Entry i ends row i, and entry i-1 (or 0) starts it; rows outside the viewport still
        // advance yContent.
        for (int i = 0; i < lines.size(); i++) {
            if (i == 0) {
                startIndex = 0;
                endIndex = ((Integer) lines.elementAt(i)).intValue();
            } else {
                startIndex = ((Integer) lines.elementAt(i - 1)).intValue();
                endIndex = ((Integer) lines.elementAt(i)).intValue();
            }
            if (yContent >= top
                    && yContent < top + visibleHeight) {
                // A leading <br/> marker, or otherwise a trailing line break, is removed before
                // drawing.
                if (aText.substring(startIndex, endIndex).startsWith("<br/>"))
                    g
                            .drawString(
                                    aText.substring(startIndex + 5, endIndex),
                                    4, yContent, Graphics.LEFT
                                            | Graphics.TOP);
                else if (aText.substring(startIndex, endIndex).charAt(
                        endIndex - startIndex - 1) != '\n'
                        && aText.substring(startIndex, endIndex).charAt(
                                endIndex - startIndex - 1) != '\r')
                    g
                            .drawString(aText.substring(startIndex, endIndex),
                                    4, yContent, Graphics.LEFT | Graphics.TOP);
                else
                    g.drawString(aText.substring(startIndex, endIndex - 1), 4,
                            yContent, Graphics.LEFT | Graphics.TOP);
            }
            yContent += lineHeight;

        }
        contentBottom = yContent;

        // paint the scrollbar
        if (scrollY < top || contentBottom > visibleHeight + top) {
            g.setColor(0xffffff); // background
            g.fillRect(width - 5, top + 3, 3, (visibleHeight - 3) - 3);
            // Example: visibleHeight 200 and 400 pixels of text below scrollY give a 97-pixel
            // thumb on a 194-pixel track.
            float barHeight = visibleHeight * (visibleHeight - 3 - 3) / (contentBottom - scrollY);
            int barOffset;
            barOffset = ((top - scrollY) * (visibleHeight - 3 - 3)) / (contentBottom - scrollY);
            g.setColor(0xff0000); // scroll indicator
            g.fillRect(width - 5, barOffset + top + 3, 3, (int) barHeight);

            g.setColor(0x000000);
            g.fillRect(width - 5, top , 3, 3); //top arrow
            g.fillRect(width - 5, top + visibleHeight - 3, 3, 3); //bottom arrow
        }

        g.setFont(GalleryCanvas.smallFont);
        g.setColor(0xffffff);

        if (mode == 1 || mode == 3) {
            // Anchored at its left edge, so the Ok label starts at the horizontal centre.
            g.drawString("Ok", width / 2, height - GalleryCanvas.smallFont.getHeight(),
                Graphics.TOP | Graphics.LEFT);
        }
        if (mode == 2) {
            g.drawString("Back", width - 2, height - GalleryCanvas.smallFont.getHeight(),
                Graphics.TOP | Graphics.RIGHT);

        } else if (mode == 3) {
            g.drawString("Cancel", width - 2, height - GalleryCanvas.smallFont.getHeight(),
                Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * In mode 1 the right soft key does nothing. Up and down scroll one row, only while the text
     * overflows below or has been scrolled.
     */
    public final void keyPressed(int key) {
        if (key == -7) { // right soft key
            if (mode == 3) {
                listener.commandAction(midlet.cancelCommand, this);
            } else if (mode == 2) {
                Display.getDisplay(midlet).setCurrent(backDisplay);
            }
        } else if (getGameAction(key) == Canvas.FIRE) {
            if (mode == 1 || mode == 3)
                listener.commandAction(midlet.okCommand, this);
        } else if (getGameAction(key) == Canvas.DOWN) {
            if (contentBottom > top + visibleHeight)
                scrollY -= lineHeight;
        } else if (getGameAction(key) == Canvas.UP) {
            if (scrollY < top)
                scrollY += lineHeight;
        }
        repaint();
    }
}
