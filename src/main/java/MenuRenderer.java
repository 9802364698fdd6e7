/*
 * Static renderer for a scrolling text menu whose rows are IdCommand labels held in a Vector.
 * Element 0 is never drawn, so selectable rows run from 1 to size - 1. init sizes the header and
 * rows from the fonts once until reset. moveUp and moveDown wrap selectedIndex within that range.
 * drawMenu shifts scrollOffset to keep the selection visible, then paints rows, scrollbar,
 * soft-key labels and title. All state is static and shared by every caller.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuRenderer {
	private static int scrollOffset;
	public static int selectedIndex;
	private static boolean initialized = false;
	private static Font titleFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static Font itemFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static int itemHeight = 16;
	public static int headerHeight = 15;

	/**
	 * Runs only once until reset. Row and header heights grow to the font height plus 2 when the
	 * font is taller than the default, and they never shrink back. Selection restarts at row 1.
	 */
	public static final void init() {
		if (!initialized) {
			initialized = true;
			selectedIndex = 1;

			if (headerHeight < titleFont.getHeight()) {
				headerHeight = titleFont.getHeight() + 2;
			}

			if (itemHeight < itemFont.getHeight()) {
				itemHeight = itemFont.getHeight() + 2;
			}
		}
	}

	public static final void reset() {
		initialized = false;
	}

	public static final int getSelectedIndex() {
		return selectedIndex;
	}

	public static final boolean isInitialized() {
		return initialized;
	}

	public static final void drawMenu(Graphics g, Vector items, int width,
			int height) {
		// When all rows fit, the offset is pinned below the header. Otherwise it moves in whole
		// rows until the selected row ends above height and starts below the header. For example,
		// with row 16, selection 20, offset 15 and height 300, the offset becomes -33.
		if (items.size() * itemHeight < height) {
			scrollOffset = headerHeight;
		} else {
			if ((selectedIndex * itemHeight) + scrollOffset >= height) {
				int bounds = height;
				while ((selectedIndex * itemHeight) + scrollOffset >= bounds) {
					scrollOffset -= itemHeight;
				}
			} else if (((selectedIndex - 1) * itemHeight) + scrollOffset < headerHeight) {
				while (((selectedIndex - 1) * itemHeight) + scrollOffset < headerHeight) {
					scrollOffset += itemHeight;
				}
			}
		}
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);

		g.setFont(itemFont);

		// Row i is drawn at slot i - 1, so element 1 sits at the top. Rows whose top lies above
		// the header, or at or below height, are skipped.
		for (int i = 1; i < items.size(); i++) {
			int pos = i - 1;
			if ((pos * itemHeight) + scrollOffset >= headerHeight
					&& (pos * itemHeight) + scrollOffset < height) {
				if (i == selectedIndex) {
					g.setColor(30, 30, 255);
					// The highlight starts 2 pixels above the text top, so the glyphs sit inside
					// the bar.
					g.fillRect(0, (pos * itemHeight) + scrollOffset - 2, width,
							itemHeight);
					g.setColor(0xffffff);
				} else {
					g.setColor(0x000000);
				}
				// A non-IdCommand element or a null label throws here and is skipped, so the rest
				// of the menu still draws.
				try {
					g.drawString(((IdCommand) items.elementAt(i)).label, 2,
							(pos * itemHeight) + scrollOffset, Graphics.TOP
							| Graphics.LEFT);
				} catch (Exception e) {
				}
			}
		}

		drawScrollbar(g, selectedIndex, (items.size() - 1), width, height);

		g.setColor(0x000000);
		// Soft-key labels sit at height + 4, so height is the menu area and the canvas must extend
		// below it.
		g.drawString("Back", width - 1, height + 4, Graphics.TOP
				| Graphics.RIGHT);
		g.drawString("Select", width / 2, height + 4, Graphics.TOP
				| Graphics.HCENTER);
		
		
		g.setFont(titleFont);
		g.drawString("Mobile Gallery", width / 2, 2, Graphics.TOP
				| Graphics.HCENTER);

	}

	private static final void drawScrollbar(Graphics g, int selected,
			int total, int width, int height) {
		// Each selectable row gets an equal slice of the track. For example, height 300, header 15
		// and 19 rows give barSize 285 / 19 = 15. total must be non-zero, so items needs at least
		// two elements.
		int barSize = (height - headerHeight) / total;

		// Draw Background Color
		g.setColor(0xffffff);
		g.fillRect(width - 5, headerHeight - 2, 5, height - headerHeight + 2);

		g.setColor(140, 190, 240);
		// The two bars beside the title stop 1 pixel short of the title width, measured from the
		// centre at width / 2.
		int stringWidth = titleFont.stringWidth("Mobile Gallery");
		
		g.fillRect(0, 5, width / 2 - stringWidth / 2-1, 4);
		g.fillRect(width / 2 + stringWidth / 2+1, 5, width / 2 - stringWidth / 2-1, 4);

		g.fillRect(width - 3, headerHeight - 2, 3, height - headerHeight + 2);
		g.setColor(30, 30, 255);
		// The thumb starts at the selected row's slice: selection 3 with barSize 15 starts at
		// header + 30. White 2-pixel caps then cover its top and bottom edges.
		g.fillRect(width - 3, headerHeight + ((selected - 1) * barSize), 3,
				barSize);

		g.setColor(255, 255, 255);
		g.fillRect(width - 3, headerHeight + ((selected - 1) * barSize), 3, 2);
		g.fillRect(width - 3, headerHeight + ((selected - 1) * barSize)
				+ barSize - 2, 3, 2);

	}

	/**
	 * Moving up from row 1 wraps to the last row, size - 1. Moving down from the last row wraps to
	 * row 1.
	 */
	public static final void moveUp(Vector items) {
		if (selectedIndex > 1) {
			selectedIndex--;
		} else {
			selectedIndex = items.size() - 1;
		}
	}

	public static final void moveDown(Vector items) {
		if (selectedIndex < items.size() - 1) {
			selectedIndex++;
		} else {
			selectedIndex = 1;
		}
	}
}
