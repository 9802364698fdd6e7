/*
 * Draws the current container's items as a two-by-two grid of icon cells with names, scrolling a
 * four-item window one grid row at a time so the selected index stays visible. Keys move the
 * selection, open the item or go back to the list screen. computeLayout sets the gaps once for a
 * fixed 240 by 320 screen, prepare resets the window and loads the placeholder icon, and paint
 * moves the window before drawing.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CategoryCanvas extends FullCanvas {

    private int width;
    private int height;

    private GalleryMidlet midlet;

    private ContentNavigator navigator;

    /**
     * firstRow and lastRow are item indices, not grid rows; paint moves them by two, one row of
     * two columns.
     */
    private int firstRow; //first visible item index
    private int lastRow; //last visible item index, inclusive

    /**
     * Static, so when computeLayout raises it to the header image's height, the larger value
     * carries over to later instances.
     */
    public static int headerHeight = 60;
    public static int contentTop= 0;
    public static int bottomMargin= 18;

    private static int minTitleHeight=12;
    private static int cellHeight=100;
    private static int cellWidth=100;
    private int rowGap;
    
    private int columns;
    private int rows;

    private int labelHeight;
    public static final Font labelFont=Font.getFont(Font.FACE_SYSTEM,
                                                    Font.STYLE_BOLD,
                                                    Font.SIZE_SMALL);
    private Image placeholder;

    private int pageSize;

    private int colGap;

    CategoryCanvas(GalleryMidlet midlet)
    {
        this.midlet = midlet;
        this.width = 240;
        this.height = 320;
        this.navigator = ContentNavigator.getInstance();
        computeLayout();
    }

    public final void paint(final Graphics g)
    {
        int toselect = navigator.getCurrentIndex();
        int present = this.pageSize - 1;

        // Top of the first grid row: with the default header of 60 and rowGap 13 this is 73.
        int rowstartY= headerHeight + contentTop + rowGap;

        // Step back one grid row at a time until the selection is inside, then end the window four
        // items later or at the last item.
        if(toselect < firstRow) {
            while(toselect < firstRow && firstRow > 0) {
                firstRow -= 2;
            }
            if(firstRow + present >= navigator.getCurrentCount())
                lastRow = navigator.getCurrentCount() - 1;
            else
                lastRow = firstRow + present;
        } else if (toselect > lastRow) {
            // Step forward a row at a time; lastRow may pass the last item here, which the drawing
            // loop's bound clamps.
            while(toselect > lastRow) {
                lastRow += 2;
            }
            if(lastRow - present >= 0)
                firstRow = lastRow - present;
            else
                firstRow = 0;
        }

        g.setColor(255,255,255);
        g.fillRect(0,0, width,height);

        ContainerItem currentContainer = navigator.getCurrentContainer();

        if(midlet.backgroundImage != null) {
            g.drawImage(midlet.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        if(midlet.headerImage != null) {
            g.drawImage(midlet.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        Font textFont=Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        g.setFont(textFont);
        for (int it = firstRow;
             it <= (lastRow >= navigator.getCurrentCount() ? navigator.getCurrentCount() - 1 : lastRow);
             it++)
        {
            GalleryItem item = currentContainer.getChild(it);
            // base is the slot in the window, at column base % columns and row base / columns.
            // With firstRow 2, item 4 has base 2: column 0, row 1, so x 13 and y 73 + 113 = 186.
            int base = it - firstRow;
            Image  grImage = null;
            // Clipping to the cell keeps a large icon or long name out of neighbouring cells; the
            // clip is reset before the selection frame is drawn.
            g.setClip((base % columns) * (cellWidth + colGap) + colGap, (base / columns) * (cellHeight + rowGap) + rowstartY, cellWidth, cellHeight);

            // The icon is centred in the part of the cell above the text line; with no stored icon
            // the placeholder is drawn, and nothing if that is missing too.
            if((grImage = GalleryCatalog.loadImage(item.iconName, true)) != null) {
                g.drawImage(grImage, (base % columns) * (cellWidth + colGap) + colGap + cellWidth / 2,
                            (base / columns) * (cellHeight + rowGap) + rowstartY+
                            (cellHeight - textFont.getHeight())/2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                if( placeholder != null) {
                    g.drawImage(placeholder, (base % columns) * (cellWidth + colGap) + colGap + cellWidth / 2,
                                (base / columns) * (cellHeight + rowGap) + rowstartY+ (cellHeight - textFont.getHeight())/2,
                                    Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            g.setColor(0,0,0);
            g.drawString(GalleryCanvas.truncateText(item.name,
                                                textFont, cellWidth-5, 0),
                                                (base % columns) * (cellWidth + colGap) + colGap + cellWidth / 2,
                                                (base / columns) * (cellHeight + rowGap) + rowstartY + cellHeight - 5,
                                                Graphics.HCENTER | Graphics.BASELINE);

            g.setClip(0, 0, width, height);
            if(navigator.getCurrentIndex() == it) {
                g.setColor(0, 0, 0);
                g.drawRoundRect((base % columns) * (cellWidth + colGap) + colGap,
                               (base / columns )* (cellHeight + rowGap) + rowstartY,
                               cellWidth-1,
                               cellHeight-1, 10,10);
            }
        }

        g.setColor(0xffffff);
        g.setFont(labelFont);
        g.drawString("Open",width/2,height-labelHeight, Graphics.HCENTER|Graphics.TOP);
        g.drawString("Back",width-3,height-labelHeight, Graphics.RIGHT|Graphics.TOP);
    }

    private final void computeLayout() {
        if(midlet.headerImage != null) {
            if(headerHeight < midlet.headerImage.getHeight())
                headerHeight = midlet.headerImage.getHeight();
        }

        if (minTitleHeight < labelFont.getHeight() ) {
            minTitleHeight = labelFont.getHeight()+1;
        }

        contentTop= 0;

        labelHeight = labelFont.getHeight();
        // With the default header the view is 320 - 60 - 0 - 18 - 2 = 240 high, so rowGap is (240
        // - 200) / 3 = 13, and colGap is likewise 13.
        int viewHeight = (height-headerHeight-contentTop-bottomMargin-2);
        columns = 2;
        rows = 2;
        rowGap = (viewHeight-cellHeight*(rows))/(rows+1);
        colGap = (width-cellWidth*(columns))/(columns+1);
        pageSize = columns*rows;
    }

    public final void keyPressed(int key)
    {
        // -7 is the right soft key
        if (key == -7)
        {
            // The back key does not return, so the game-action checks below still run and repaint
            // follows.
            midlet.commandAction(midlet.backCommand, this);
            midlet.listScreen.refreshMenu();
            midlet.listScreen.repaintView();
            Display.getDisplay(midlet).setCurrent(midlet.listScreen);
        }
        if(this.getGameAction(key) == this.DOWN) {
            // DOWN and UP repeat the move columns times, one grid row; paint then scrolls to
            // follow.
            navigator.moveNext();
            for(int it = 1; it < columns; it++)
                navigator.moveNext();
        } else if(this.getGameAction(key) == this.UP) {
            navigator.movePrevious();
            for(int it = 1; it < columns; it++)
                navigator.movePrevious();
        } else if(this.getGameAction(key) == this.RIGHT) {
            navigator.moveNext();
        } else if(this.getGameAction(key) == this.LEFT) {
            navigator.movePrevious();
        } else if(this.getGameAction(key) == FIRE) {
            midlet.dispatchCommand(midlet.openItem, this);
        }
        repaint();
    }

    public final void prepare()
    {
        this.firstRow = 0;
        // The window covers items 0 to 3, or up to the last item when there are fewer; an empty
        // container gives lastRow -1, so nothing is drawn.
        this.lastRow = (navigator.getCurrentContainer().getChildCount()>pageSize) ? pageSize-1 : navigator.getCurrentContainer().getChildCount()-1 ;
        // The placeholder name is the container's icon name with _gr appended, kept in the shared
        // image cache.
        placeholder = GalleryCatalog.loadImage(navigator.getCurrentContainer().iconName + "_gr", true);
    }
}
