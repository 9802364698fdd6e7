import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen list of the children of the catalog's last page, one row each with its thumbnail
 * and name, and an options menu drawn by MenuRenderer. Menu element 0 is what FIRE runs; the
 * popup lists the others.
 */
public class CatalogList extends FullCanvas
{
	private MGMidlet midlet;
	private PageHistory catalog;
	private Vector menuItems = new Vector();
	private boolean itemMode = false;

	// First row shown; the selected row is kept between it and the last row of the page
	private int firstRow = 0;

	private static final Font nameFont = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static final Font keyFont = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static int rowHeight = 34;

	public CatalogList (MGMidlet midlet, PageHistory catalog)
	{
		this.midlet = midlet;
		this.catalog = catalog;
		if (rowHeight < nameFont.getHeight() + 4)
			rowHeight = nameFont.getHeight() + 4;
	}

	/**
	 * Lays out the group level: open, get latest content, search, help, about and exit, plus back
	 * when the catalog can go up.
	 */
	public void refresh ()
	{
		itemMode = false;
		menuItems.removeAllElements();
		MGMidlet.insertSorted (menuItems, midlet.openItem);
		MGMidlet.insertSorted (menuItems, midlet.latestItem);
		MGMidlet.insertSorted (menuItems, midlet.searchItem);
		MGMidlet.insertSorted (menuItems, MGMidlet.helpItem);
		MGMidlet.insertSorted (menuItems, MGMidlet.aboutItem);
		MGMidlet.insertSorted (menuItems, MGMidlet.exitItem);
		if (catalog.canPop())
			MGMidlet.insertSorted (menuItems, midlet.backItem);
		firstRow = 0;
		repaint();
	}

	public void setItemMode (boolean itemMode)
	{
		this.itemMode = itemMode;
		firstRow = 0;
	}

	/**
	 * Lays out a page of items: open, preview when the selected item has one, back (to search for
	 * results), help and exit.
	 */
	public void layoutItems ()
	{
		menuItems.removeAllElements();
		MGMidlet.insertSorted (menuItems, midlet.openItem);
		MediaItem selected = catalog.getCurrentEntry();
		if (null != selected && ("4".equals (selected.getType()) || "2".equals (selected.getType())))
			MGMidlet.insertSorted (menuItems, midlet.previewItem);
		if (catalog.isSecondary())
			MGMidlet.insertSorted (menuItems, midlet.backToSearchItem);
		else if (catalog.canPop())
			MGMidlet.insertSorted (menuItems, midlet.backItem);
		MGMidlet.insertSorted (menuItems, MGMidlet.helpItem);
		MGMidlet.insertSorted (menuItems, MGMidlet.exitItem);
		repaint();
	}

	public void paint (Graphics g)
	{
		int width = getWidth(), height = getHeight();
		g.setColor (0xffffff);
		g.fillRect (0, 0, width, height);

		if (MenuRenderer.isInitialized())
		{
			MenuRenderer.drawMenu (g, menuItems, width, height - MenuRenderer.itemHeight);
			return;
		}

		int top = 0;
		Image img = Parser.loadImage ("/bg", true);
		if (null != img)
			g.drawImage (img, 0, 0, Graphics.TOP | Graphics.LEFT);
		img = Parser.loadImage ("/p0f", true);
		if (null != img)
		{
			g.drawImage (img, width / 2, 0, Graphics.TOP | Graphics.HCENTER);
			top = img.getHeight();
		}

		ItemGroup page = catalog.getLastPage();
		int count = (null == page) ? 0 : page.getChildCount();
		int selected = count > 0 ? catalog.getLastIndex() : -1;
		int rows = (height - top - keyFont.getHeight() - 2) / rowHeight;
		if (rows < 1)
			rows = 1;
		// Scroll one row at a time so the selected row stays on the page
		if (selected < firstRow)
			firstRow = selected;
		else if (selected >= firstRow + rows)
			firstRow = selected - rows + 1;
		if (firstRow < 0)
			firstRow = 0;

		g.setFont (nameFont);
		for (int i = firstRow; i < count && i < firstRow + rows; i++)
		{
			MediaItem child = page.getChild (i);
			int y = top + (i - firstRow) * rowHeight;
			if (i == selected)
			{
				g.setColor (0, 0, 223);
				g.fillRect (0, y, width, rowHeight);
				g.setColor (0xffffff);
			}
			else
				g.setColor (0x000000);
			int x = 4;
			if (null != child.thumbnail)
			{
				g.drawImage (child.thumbnail, x, y + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
				x += child.thumbnail.getWidth() + 4;
			}
			g.drawString (GalleryCanvas.truncateText (child.getName(), nameFont, width - x - 2, 0), x, y + (rowHeight - nameFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}

		// Soft keys: the default command in the middle, "Options" when the popup has entries
		g.setFont (keyFont);
		g.setColor (0x000000);
		int keyY = height - keyFont.getHeight();
		if (menuItems.size() > 0)
			g.drawString (((IdCommand) menuItems.elementAt (0)).label, width / 2, keyY, Graphics.TOP | Graphics.HCENTER);
		if (menuItems.size() > 1)
			g.drawString ("Options", 1, keyY, Graphics.TOP | Graphics.LEFT);
		if (catalog.isSecondary() || catalog.canPop())
			g.drawString ("Back", width - 2, keyY, Graphics.TOP | Graphics.RIGHT);
	}

	public void keyPressed (int keyCode)
	{
		int action = getGameAction (keyCode);
		if (MenuRenderer.isInitialized())
		{
			if (action == UP)
				MenuRenderer.moveUp (menuItems);
			else if (action == DOWN)
				MenuRenderer.moveDown (menuItems);
			else if (action == FIRE)
			{
				IdCommand item = (IdCommand) menuItems.elementAt (MenuRenderer.getSelectedIndex());
				MenuRenderer.reset();
				midlet.dispatchItemCommand (item, this);
			}
			else if (keyCode == -7)
				MenuRenderer.reset();
		}
		else if (keyCode == -6)
		{
			if (menuItems.size() > 1)
				MenuRenderer.init();
		}
		else if (keyCode == -7)
		{
			if (catalog.isSecondary())
				midlet.commandAction (midlet.backToSearchCommand, this);
			else if (catalog.canPop())
				midlet.commandAction (midlet.backCommand, this);
		}
		else if (action == FIRE)
			midlet.commandAction (midlet.openCommand, this);
		else if (action == UP || action == DOWN)
		{
			if (action == UP)
				catalog.retreat();
			else
				catalog.advance();
			// The preview entry follows the selected item
			if (itemMode)
				layoutItems();
		}
		repaint();
	}
}
