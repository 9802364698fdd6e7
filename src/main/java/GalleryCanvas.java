import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class does the rendering of screen.
 */
public final class GalleryCanvas extends FullCanvas {

    // Device screen width in pixels.
    private int screenWidth;
    // Device screen height in pixels.
    private int screenHeight;

    // The main midlet.
    private GalleryMidlet midlet;

    // Content navigator holding the browsing state.
    private ContentNavigator catalog;

    // Items of the menu.
    private Vector menuItems;

    // First index, used for viewing the icons.
    private int firstIndex;

    // Last index, used for viewing the icons.
    private int lastIndex;

    // Used for viewing the list.
    private int firstRow;

    // Used for viewing the list.
    private int lastRow;

    // *************** Set/change the mode *********************** //
    // 0 = grid
    // 1 = list
    // 2 = new content notification screen
    // 3 = about
    private int mode;

    // Whether there is back button or not.
    private boolean hasBack = false;

    // New content notification text lines.
    private Vector newContentLines;

    // About lines.
    private Vector aboutLines;

    // Various constants affecting the graphical look of the application.
    public static int iconHeight = 60;
    // Top margin.
    public static int topMargin = 0;
    // Height for the item labels.
    public static int footerHeight = 18;
    // The height of one line for the notification and about screens.
    private static int lineHeight = 12;
    // Y coordinate where the content below the header starts.
    private static int contentTop = 0;
    // Vertical dimension in pixels for a cell.
    private static int cellHeight = 70;
    // Horizontal dimension in pixels for a cell.
    private static int cellWidth = 80;
    // Height in pixels of one row in list view.
    private static int rowHeight = 50;
    // Width in pixels for the thumbnails when in list view. 
    private static int thumbWidth = 45;
    // Small font.
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);



    // Vertical dimension in pixels for a gap.
    private int gapY;
    // Horizontal dimension in pixels for a gap.
    private int gapX;
    // Number of columns in grid view.
    private int columns;
    // Number of rows in grid view.
    private int rows;
    // Number of cells per page in grid view.
    private int cellsPerPage;
    // Number of rows per page in list view.
    private int rowsPerPage;
    // Font height. Needed for displaying text next to icons.
    private int fontHeight;

    /**
     * Constructor. Sets up the layout and the initial view.
     * @param mid The main midlet.
     */
    GalleryCanvas(GalleryMidlet mid) {
        midlet = mid;

        // All layout below comes from this fixed 240x320 size, not from the canvas's real
        // dimensions.
        screenWidth = 240;
        screenHeight = 320;


        catalog = ContentNavigator.getInstance();

        mode = 0;

        menuItems = new Vector();

        // The wrapped result holds end offsets into this exact string, and paint repeats the same
        // literal to cut the lines, so the two must match.
        aboutLines = GalleryCatalog.wrapText("Mobile Gallery 4.0 \u00a9 Example Co 2005-06", screenWidth - 20, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        computeLayout();

        // resetView needs rowsPerPage and cellsPerPage, so it must run after computeLayout.
        resetView();
    }

    /**
     * Called to compute various items geometry based on the screen size, 
     * font dimensions.
     */
    private final void computeLayout() {

        Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

        // A list row must fit a medium title line, a small subtitle line and 2 pixels.
        if (rowHeight < smallFont.getHeight() + mediumFont.getHeight() + 2)
            rowHeight = smallFont.getHeight() + mediumFont.getHeight() + 2;

        // iconHeight is the largest height of an icon
        // make sure an interface image is not larger
        if ((null != midlet.headerImage) && (iconHeight < midlet.headerImage.getHeight()))
            iconHeight = midlet.headerImage.getHeight();

        if (lineHeight < GalleryCanvas.smallFont.getHeight())
            lineHeight = GalleryCanvas.smallFont.getHeight() + 1;

        topMargin = 0;
        // Header-based screens start their text below the tallest header or icon.
        contentTop = iconHeight + topMargin;

        fontHeight = GalleryCanvas.smallFont.getHeight();
        // With the defaults this is 320 - (60 + 0 + 18 + 2) = 240, giving rows = 240 / 70 = 3 and
        // columns = 240 / 80 = 3.
        int verticalSpace = screenHeight - (iconHeight + topMargin + footerHeight + 2);
        int totalSpace = screenHeight - (iconHeight + footerHeight + 2);

        // Now determine number of icon columns and rows.
        rows = verticalSpace / cellHeight;
        columns = screenWidth / cellWidth;

        // Determine gap.
        gapY = (verticalSpace - cellHeight * rows) / (rows + 1);
        // With the defaults, gapY = (240 - 210) / 4 = 7 and gapX = (240 - 240) / 4 = 0, so
        // cellsPerPage is 9.
        gapX = (screenWidth - cellWidth * columns) / (columns + 1);

        cellsPerPage = columns * rows;

        rowsPerPage = totalSpace / rowHeight;
        int space;
        // Spreads the leftover list space over the rows. For example, 240 / 50 = 4 rows leaves 40
        // pixels, so each row grows by 10 to 60.
        if ((rowHeight * rowsPerPage < verticalSpace) && ((space = (totalSpace - (rowHeight * rowsPerPage))) >= rowsPerPage)) {
            int add = space / rowsPerPage;
            rowHeight += add;
        }
    }


    /**
     * Everything refresh logic goes here.
     */
    public final void paint(Graphics g) {
        // Clears the screen.
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (mode == 0) {
            // Grid.
            if (MenuRenderer.isInitialized()) {
                // While the popup menu is open it is drawn instead of the grid or list.
                MenuRenderer.drawMenu(g, menuItems, screenWidth, screenHeight - MenuRenderer.itemHeight);
            } else
                paintGrid(g);
        } else if (mode == 1) {
            // List.
            if (MenuRenderer.isInitialized()) {
                MenuRenderer.drawMenu(g, menuItems, screenWidth, screenHeight - MenuRenderer.itemHeight);
            } else
                paintList(g);
        } else if (mode == 2) {   // New items notification screen.

            if (midlet.backgroundImage != null) g.drawImage(midlet.backgroundImage, 0, 0, g.TOP | g.LEFT);

            if (midlet.headerImage != null) g.drawImage(midlet.headerImage, 0, 0, g.TOP | g.LEFT);

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0);
            int yy = contentTop + 10;
            for (int i = 0; i < newContentLines.size(); i++) {
                // This must be the same string given to wrapText in showNewContent, because
                // newContentLines holds end offsets into it.
                String content = "New content available. Get the latest Tones, Graphics and Games now";

                int start;
                int end;

                if (i == 0) {

                    start = 0;
                    // Each entry is a line's end offset. Line i runs from the previous end to its
                    // own end.
                    end = ((Integer) newContentLines.elementAt(i)).intValue();
                } else {
                    start = ((Integer) newContentLines.elementAt(i - 1)).intValue();
                    end = ((Integer) newContentLines.elementAt(i)).intValue();
                }

                // Drops a leading "<br/>" (5 characters) or a trailing line break before drawing.
                if (content.substring(start, end).startsWith("<br/>"))
                    g.drawString(content.substring(start + 5, end), 12, yy, g.TOP | g.LEFT);
                else if ((content.substring(start, end).charAt(end - start - 1) == '\n') || (content.substring(start, end).charAt(end - start - 1) == '\r'))
                    g.drawString(content.substring(start, end - 1), 12, yy, g.TOP | g.LEFT);
                else
                    g.drawString(content.substring(start, end), 12, yy, g.TOP | g.LEFT);

                yy += lineHeight;
            }

            // Left command.
            g.setColor(0xffffff);
            g.setFont(smallFont);
            // These labels match keyPressed in mode 2, where -6 refreshes and -7 exits.
            g.drawString("Refresh content", 1, screenHeight - fontHeight, g.TOP | g.LEFT);

            // Shows the right command.
            g.drawString("Exit", screenWidth - 2, screenHeight - fontHeight, g.TOP | g.RIGHT);
        } else if (mode == 3) {   // About screen.

            if (midlet.backgroundImage != null) g.drawImage(midlet.backgroundImage, 0, 0, g.TOP | g.LEFT);

            if (midlet.headerImage != null) g.drawImage(midlet.headerImage, 0, 0, g.TOP | g.LEFT);

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0);
            int yy = contentTop;
            for (int i = 0; i < aboutLines.size(); i++) {
                // This must be the same string given to wrapText in the constructor.
                String content = "Mobile Gallery 4.0 \u00a9 Example Co 2005-06";

                int start;
                int end;

                if (i == 0) {

                    start = 0;
                    end = ((Integer) aboutLines.elementAt(i)).intValue();
                } else {
                    start = ((Integer) aboutLines.elementAt(i - 1)).intValue();
                    end = ((Integer) aboutLines.elementAt(i)).intValue();
                }

                if (content.substring(start, end).startsWith("<br/>"))
                    g.drawString(content.substring(start + 5, end), 12, yy, g.TOP | g.LEFT);
                else if ((content.substring(start, end).charAt(end - start - 1) == '\n') || (content.substring(start, end).charAt(end - start - 1) == '\r'))
                    g.drawString(content.substring(start, end - 1), 12, yy, g.TOP | g.LEFT);
                else
                    g.drawString(content.substring(start, end), 12, yy, g.TOP | g.LEFT);

                yy += lineHeight;
            }

            // Shows the right command.
            g.setColor(0xffffff);
            g.setFont(smallFont);
            g.drawString("Back", screenWidth - 2, screenHeight - fontHeight, g.TOP | g.RIGHT);
        }

        // Free up some space after rendering.
        System.gc();
    }


    /**
     * Paints the grid that represents the top level menu.
     * @param g
     */
    private final void paintGrid(Graphics g) {
        // The icon size has already been computed: iconWidth and iconHeight
        int currentIndex = catalog.getCurrentIndex();
        // The visible window spans firstIndex to firstIndex + 8 with 9 cells per page.
        int pageSize = cellsPerPage - 1;

        // Grid cells start below the header plus one vertical gap, so at 67 with the defaults.
        int yy = iconHeight + topMargin + gapY; // the y coordinate starts here

        // First thing to do is to set up the correct indexes.
        if (currentIndex < firstIndex) {
            // Move up until this is true.
            while ((currentIndex < firstIndex) && (firstIndex > 0)) {
                // Steps by rows of 3, which equals columns only at this width (240 / 80). For
                // example, with currentIndex 10 and lastIndex 8, the loop below gives lastIndex 11
                // and firstIndex 3.
                firstIndex -= 3;
            }
            // Also compute the last index and adjust it if needed.
            lastIndex = ((firstIndex + pageSize) >= catalog.getCurrentCount())
                    ? catalog.getCurrentCount() - 1 : firstIndex + pageSize;
        } else if (currentIndex > lastIndex) {
            // Move down until this is true.
            while (currentIndex > lastIndex) {
                lastIndex += 3;
            }
            // Also compute the first index and adjust it if needed.
            firstIndex = lastIndex - pageSize < 0 ? 0 : lastIndex - pageSize;
        }

        // Clears the screen.
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Now we must display the icons themselves.
        ContainerItem container = catalog.getCurrentContainer();

        if (midlet.backgroundImage != null) g.drawImage(midlet.backgroundImage, 0, 0, g.TOP | g.LEFT);

        if (midlet.headerImage != null) g.drawImage(midlet.headerImage, 0, 0, g.TOP | g.LEFT);

        // Sets the font.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        ContainerItem item;
        Image im;
        // Keeps the last page from reading past the final child.
        int lastToShow = lastIndex >= catalog.getCurrentCount() ? catalog.getCurrentCount() - 1 : lastIndex;
        // Iterates through the children.
        for (int i = firstIndex; i <= lastToShow; i++) {
            // Children shown in the grid must be ContainerItem, because the cast fails otherwise.
            item = (ContainerItem) container.getChild(i);
            // Now paint the icon anchored at the correct position.
            int shownIconIndex = i - firstIndex;

            // The icon is looked up by the container's grid icon first, then by path plus "_gr".
            if ((im = GalleryCatalog.loadImage(item.getGridIcon(), true)) == null)
                im = GalleryCatalog.loadImage(item.iconName + "_gr", true);
            // The cell centre for shownIconIndex 4 with 3 columns is x = 0 + 1 * 80 + 40 = 120 and
            // y = 67 + 1 * 77 + 35 = 179.
            if (null != im)
                g.drawImage(im, gapX + (shownIconIndex % columns)
                        * (cellWidth + gapX) + cellWidth / 2, yy
                        + (shownIconIndex / columns)
                        * (cellHeight + gapY) + cellHeight / 2,
                        g.HCENTER | g.VCENTER);

            g.setClip(gapX + (shownIconIndex % columns)
                    * (cellWidth + gapX), yy
                            + (shownIconIndex / columns)
                            * (cellHeight + gapY), cellWidth, cellHeight);
            g.setColor(0, 0, 0);

            g.setClip(0, 0, screenWidth, screenHeight);

            // Draws the border. This way it's not clipped when rendering the
            // icon.
            if (catalog.getCurrentIndex() == i) {
                g.setColor(0, 0, 0);
                g.drawRoundRect(gapX + (shownIconIndex % columns)
                        * (cellWidth + gapX), yy
                        + (shownIconIndex / columns)
                        * (cellHeight + gapY), cellWidth - 1,
                        cellHeight - 1, 10, 10);
            }
        }

        // Left command.
        // IdCommand at position 0 is always the displayed left command, either it's
        // system based or user-defined.
        if (menuItems.size() > 0) {
            g.setColor(0xffffff);
            g.setFont(smallFont);
            // The first command is shown centred and is the one FIRE runs.
            g.drawString(((IdCommand) menuItems.elementAt(0)).label, screenWidth / 2, screenHeight - fontHeight, g.TOP | g.HCENTER);

            // System command always goes first if it's present.
            if (menuItems.size() > 1) {
                g.setColor(0xffffff);
                g.setFont(smallFont);
                // "Options" appears only with two or more commands, the same case in which -6
                // opens the popup menu.
                g.drawString("Options", 1, screenHeight - fontHeight, g.TOP | g.LEFT);
            }
        }
        // Shows the right command.
        if (hasBack) {
            g.setColor(0xffffff);
            g.setFont(smallFont);
            g.drawString("Back", screenWidth - 3, screenHeight - fontHeight, g.TOP | g.RIGHT);
        }
    }

    /**
     * Paints the list view of the current container.
     * @param g
     */
    private final void paintList(Graphics g) {
        // Clears the screen.
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // The list window scrolls one row at a time, unlike the grid's row-of-3 step.
        int pageSize = rowsPerPage - 1;
        int yy = 2 + iconHeight;

        int thumbToTextMargin = 2;
        int rightMargin = 1;
        int thumbSpaceWidth = thumbWidth;
        int itemHeight = rowHeight;
        int screenW = screenWidth;
        // With the defaults this is 240 - (1 + 45 + 2) = 192 pixels for text.
        int textMaxWidth = screenW - (rightMargin + thumbWidth + thumbToTextMargin);
        ContainerItem container = catalog.getCurrentContainer();
        int i = 0;

        int currentIndex = catalog.getCurrentIndex();
        // First thing to do is to set up the correct indexes.
        if (currentIndex < firstRow) {
            // Move up until this is true.
            while ((currentIndex < firstRow) && (firstRow > 0)) {
                firstRow -= 1;
            }
            // Also compute the last index and adjust it if needed.
            lastRow = ((firstRow + pageSize) >= catalog.getCurrentCount())
                    ? catalog.getCurrentCount() - 1 : firstRow + pageSize;
        } else if (currentIndex > lastRow) {
            // Move down until this is true.
            while (currentIndex > lastRow) {
                lastRow += 1;
            }
            // Also compute the first index and adjust it if needed.
            firstRow = lastRow - pageSize < 0 ? 0 : lastRow - pageSize;
        }

        if (midlet.backgroundImage != null) g.drawImage(midlet.backgroundImage, 0, 0, g.TOP | g.LEFT);

        if (midlet.headerImage != null) g.drawImage(midlet.headerImage, 0, 0, g.TOP | g.LEFT);

        int lastToShow = lastRow >= catalog.getCurrentCount() ? catalog.getCurrentCount() - 1 : lastRow;
        // Iterates through the children.
        for (i = firstRow; i <= lastToShow; i++) {
            // Now paint the icon anchored at the correct position.
            GalleryItem item = container.getChild(i);
            int shownIconIndex = i - firstRow;
            if (catalog.getCurrentIndex() == i) {
                g.setColor(0, 0, 223);
                // The selected row gets a blue bar, and its text is drawn in white on top.
                g.fillRect(0, yy + itemHeight * shownIconIndex, screenW, itemHeight);
                g.setColor(0xffffff);
            } else {
                g.setColor(0x00000);
            }

            Font fm = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont(fm);

            // With a subtitle, the title sits at the top and the subtitle's baseline 5 pixels
            // above the row bottom. Without one, the title is centred vertically.
            if ((null != item.description) && (item.description.length() > 0)) {
                g.drawString(truncateText(String.valueOf(item.name), fm, textMaxWidth, 0), rightMargin + thumbSpaceWidth + thumbToTextMargin, yy + itemHeight * shownIconIndex + 2, g.TOP | g.LEFT);
                fm = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                g.setFont(fm);
                g.drawString(truncateText(item.description, fm, textMaxWidth, 0), rightMargin + thumbSpaceWidth + thumbToTextMargin, yy + itemHeight * shownIconIndex + itemHeight - 5, g.BASELINE | g.LEFT);
            } else
                g.drawString(truncateText(String.valueOf(item.name), fm, textMaxWidth, 0), rightMargin + thumbSpaceWidth + thumbToTextMargin, yy + itemHeight * shownIconIndex + (itemHeight / 2 - fm.getHeight() / 2), g.TOP | g.LEFT);

            Image image = null;
            if (item.iconName != null)
                image = GalleryCatalog.loadImage(item.iconName, true);
            // listIconImage stands in for a missing thumbnail.
            if ((image == null) && (midlet.listIconImage != null))
                g.drawImage(midlet.listIconImage, rightMargin, yy + itemHeight * shownIconIndex + itemHeight / 2, g.VCENTER | g.LEFT);
            else if (image != null)
                g.drawImage(image, rightMargin, yy + itemHeight * shownIconIndex + itemHeight / 2, g.VCENTER | g.LEFT);
        }

        // Left command.
        // IdCommand at position 0 is always the displayed left command, either it's
        // system based or user-defined.
        if (menuItems.size() > 0) {
            g.setColor(0xffffff);
            g.setFont(smallFont);

            g.drawString(((IdCommand) menuItems.elementAt(0)).label, screenWidth / 2, screenHeight - fontHeight, g.TOP | g.HCENTER);

            // System command always goes first if it's present.
            if (menuItems.size() > 1) {
                g.setColor(0xffffff);
                g.setFont(smallFont);
                g.drawString("Options", 1, screenHeight - fontHeight, g.TOP | g.LEFT);
            }
        }
        // Shows the right command.
        if (hasBack) {
            g.setColor(0xffffff);
            g.setFont(smallFont);
            g.drawString("Back", screenWidth - 2, screenHeight - fontHeight, g.TOP | g.RIGHT);
        }

        System.gc();
    }


    /**
     * Shows the about screen.
     */
    public final void showAbout() {
        mode = 3;
        repaint();
    }

    /**
     * This method is invoked automatically when the user presses a key
     * in the application. It navigates through the menu.
     * @param keyCode
     */
    public final void keyPressed(int keyCode) {

        // While the popup menu is open, keys only drive the menu. -7 closes it without running a
        // command.
        if (MenuRenderer.isInitialized()) {
            if (getGameAction(keyCode) == UP)
                MenuRenderer.moveUp(menuItems);
            else if (getGameAction(keyCode) == DOWN)
                MenuRenderer.moveDown(menuItems);
            else if (getGameAction(keyCode) == FIRE) {
                // The menu is closed after the chosen command is dispatched.
                openItem(MenuRenderer.getSelectedIndex());
                MenuRenderer.reset();
            } else if (keyCode == -7)
                MenuRenderer.reset();
        } else if (mode == 2) {
            // -6 is the left soft key and -7 the right one, matching the labels painted for each
            // mode.
            if (keyCode == -6) {
                midlet.commandAction(midlet.refreshContentCommand, this);
            } else if (keyCode == -7) {
                midlet.commandAction(midlet.exitCommand, this);
            }
        } else if (mode == 4) {
            if (keyCode == -6) {
                midlet.commandAction(midlet.upgradeCommand, this);
            } else if (keyCode == -7) {
                midlet.commandAction(midlet.exitCommand, this);
            }
        } else if (mode == 3) {
            if (keyCode == -7) {
                // This returns to the grid without resetView, so the grid keeps its window and
                // selection.
                mode = 0; // switch back to the grid view
            }
        } else {
            // Left command is displayed.
            if ((keyCode == -6) && (menuItems.size() > 1)) {
                MenuRenderer.init();
            } else if (keyCode == -7) {
                // Right command is displayed.
                if (hasBack)
                    midlet.commandAction(midlet.backCommand, this);
            } // FIRE button is pressed.
            else if ((getGameAction(keyCode) == FIRE) && (menuItems.size() > 0)) {
                openItem(0);
            }

            // Arrow handling still runs after the soft key checks above, within the same key
            // press.
            if (getGameAction(keyCode) == DOWN) {
                catalog.moveNext();
                // If in thumbnail view jump to next row.
                if (mode == 0) {
                    // In the grid, DOWN moves by a whole row of columns. moveNext stops at the
                    // last child, so near the end it moves fewer steps. For example, from index 7
                    // of 9 it reaches 8.
                    for (int i = 1; i < columns; i++)
                        catalog.moveNext();
                }
            } else if (getGameAction(keyCode) == UP) {
                catalog.movePrevious();
                if (mode == 0) {
                    for (int i = 1; i < columns; i++)
                        catalog.movePrevious();
                }

            } else if (getGameAction(keyCode) == RIGHT) {
                // LEFT and RIGHT only move in the grid, since the list has one column.
                if (mode == 0) {
                    catalog.moveNext();
                }
            } else if (getGameAction(keyCode) == LEFT) {
                if (mode == 0) {
                    catalog.movePrevious();
                }
            }
        }

        repaint();
    }

    /**
     * Truncates a string according to the maximum width and appends ".." to
     * the result string.
     * @param s String to be truncated.
     * @param fm Font to be used when measuring the size.
     * @param width Maximum width.
     * @param maxChars Maximum number of characters to start from, or 0 for 23.
     * @return Truncated string.
     */
    public final static String truncateText(String s, Font fm, int width,
            int maxChars) {
        // First determine if the string has to be truncated.
        if (fm.charsWidth(s.toCharArray(), 0, s.length()) < width)
            return s;

        int chars;
        // Starts from 23 characters, or from maxChars when nonzero, and then drops one character
        // at a time until the text plus ".." fits.
        if (0 == maxChars)
            chars = Math.min(23, s.length() - 1);
        else
            chars = Math.min(maxChars, s.length() - 1);
        int newWidth = width - fm.charsWidth("..".toCharArray(), 0, 2);
        int first = fm.charsWidth(s.toCharArray(), 0, chars);
        // chars can reach 0, and then the result is just "..".
        while ((chars > 0) && (first > newWidth)) {
            chars--;
            first = fm.charsWidth(s.toCharArray(), 0, chars);
        }
        return s.substring(0, chars) + "..";
    }


    /*
     * Generates a new command associated menu. It is called after a command
     * has been executed.
     */
    public final void refreshMenu() {
        // Nothing to refresh while no container is open.
        if (!catalog.hasHistory())
            return;
        // The menu is rebuilt from scratch on each call.
        menuItems.removeAllElements();
        // Check if it's possible to go back.
        if (catalog.canGoBack())
            hasBack = true;
        else
            hasBack = false;

        // Inserts commands properly sorted.
        if ((mode == 0) || (mode == 1))
            GalleryMidlet.insertCommandSorted(menuItems, midlet.openItem);

        // Only show refresh content an exit when on root level; below it, refresh a category
        // (not a search folder)
        if (catalog.getCurrentContainer().id.equals(catalog.getRootContainer().id)) {
            GalleryMidlet.insertCommandSorted(menuItems, midlet.refreshContentItem);
            GalleryMidlet.insertCommandSorted(menuItems, midlet.helpItem);
            GalleryMidlet.insertCommandSorted(menuItems, midlet.aboutItem);
            GalleryMidlet.insertCommandSorted(menuItems, midlet.exitItem);
        } else if (catalog.getCurrentContainer().type.equals(GalleryItem.TYPE_CONTAINER))
            GalleryMidlet.insertCommandSorted(menuItems, midlet.refreshItem);
    }

    /**
     * Dispatches the menu command at the given index to the midlet.
     */
    private final void openItem(int index) {
        // An index outside menuItems, or any failure while dispatching, is ignored without notice.
        try {
            IdCommand item = (IdCommand) menuItems.elementAt(index);
            midlet.dispatchCommand(item, this);
        } catch (Exception e) {

        }
    }

    /**
     * Moves to the starting point of current container.
     */
    public final void resetView() {
        // Only the visible windows reset here. The navigator's selected index is left as it is.
        firstIndex = firstRow = 0;
        if (catalog.hasHistory()) {
            // Each window ends at whichever is smaller, the page size or the child count, minus 1.
            // For example, 20 children give lastIndex 8, and an empty container gives -1, so
            // nothing is drawn.
            lastRow = (catalog.getCurrentContainer().getChildCount() > rowsPerPage)
                    ? rowsPerPage - 1 : catalog.getCurrentContainer().getChildCount() - 1;
            lastIndex = (catalog.getCurrentContainer().getChildCount() > cellsPerPage)
                    ? cellsPerPage - 1 : catalog.getCurrentContainer().getChildCount() - 1;

            // Grid at the root categories level, list below it
            if (catalog.getCurrentContainer().id.equals(catalog.getRootContainer().id))
                mode = 0;
            else
                mode = 1;

            // Mode must be set first, because refreshMenu adds openItem only in modes 0 and 1.
            refreshMenu();
        }
        repaint();
    }

     /**
     * Used for showing New Content screen.
     */
    public final void showNewContent() {
        // Setting mode 2 before refreshMenu keeps openItem off this screen's menu.
        mode = 2;
        refreshMenu();
        // paint in mode 2 reads these offsets, so they must exist before the next repaint in this
        // mode.
        newContentLines = GalleryCatalog.wrapText("New content available. Get the latest Tones, Graphics and Games now", screenWidth - 20, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }
    
    // Repaints the current view.
    public final void repaintView() {
        repaint();
    }
}
