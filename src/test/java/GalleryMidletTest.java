/*
 * Drives GalleryMidlet end to end through a Phone object that starts the program, presses keys,
 * picks menu entries and waits for screens or text. Assertions read the shared ContentNavigator,
 * the record stores and what the program handed to the device. Each test starts the program
 * afresh, so the selection begins on the first home cell, and most tests walk a fixed key path
 * over the bundled catalog before checking the result. Tests that stop the shared server start it
 * again in a finally block, so later tests can still connect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * GalleryMidlet's jobs, driven with the keys a user presses on the bundled catalog and on the
 * content stand-in's.
 */
public class GalleryMidletTest {

	/**
	 * Set by start and used by every helper, so start must run before openFolder or any key press.
	 */
	private Phone phone;

	/** Starts the program and waits for the home grid after the splash. */
	private Phone start() throws Exception {
		phone = new Phone("GalleryMidlet");
		// Waits up to 15 seconds, which gives the splash time to hand over to the home grid.
		phone.waitScreen(GalleryCanvas.class, 15000);
		return phone;
	}

	/**
	 * ContentNavigator is one shared instance, so tests read the selection and the open container
	 * from it instead of from the screen.
	 */
	private ContentNavigator nav() {
		return ContentNavigator.getInstance();
	}

	/** From the home grid, moves to the folder at the given index and opens it. */
	private void openFolder(int index) throws Exception {
		// Counts on the selection sitting on the first cell, as it does right after start; each
		// RIGHT moves one folder along.
		for (int i = 0; i < index; i++)
			phone.key(Phone.RIGHT);
		phone.key(Phone.FIRE);
	}

	private static byte[] resource(String name) throws Exception {
		InputStream in = GalleryMidlet.class.getResourceAsStream(name);
		// Sizes the buffer from available() and fills it with a single read.
		byte[] data = new byte[in.available()];
		in.read(data);
		return data;
	}

	@Test
	public void startShowsSplashThenHomeGridAndOldCatalogAsksToRefresh() throws Exception {
		start();
		assertEquals("SplashScreen", phone.screens.get(0));
		assertEquals("T1", nav().getCurrentContainer().id);
		assertEquals(5, nav().getCurrentCount());
		assertEquals("Downloads", nav().getCurrent().name);
		assertTrue(phone.text().contains("Options"));

		// Stores the bundled tree.xml as the cached catalog, stamped 16 × 24 × 3600 × 1000 =
		// 1,382,400,000 ms before now. The restart below then finds an old catalog and must offer
		// to refresh it.
		RecordStoreCache settings = DatabaseManager.getSettings();
		settings.setCachedBody(resource("/tree.xml"));
		settings.setCachedKey("bundled");
		settings.setCachedTime("" + (System.currentTimeMillis() - 16L * 24 * 3600 * 1000));
		// Restarts the program on the same phone, so start-up reads the settings written above.
		phone.start();
		phone.waitText("New content available", 15000);
		String text = phone.text();
		assertTrue(text.contains("Refresh content"));
		assertTrue(text.contains("Exit"));
	}

	@Test
	public void browseGridListAndFolderSources() throws Exception {
		start();
		// From Downloads at index 0, RIGHT selects News and DOWN then selects More; UP and LEFT
		// undo both moves.
		phone.key(Phone.RIGHT);
		assertEquals("News", nav().getCurrent().name);
		phone.key(Phone.DOWN);
		assertEquals("More", nav().getCurrent().name);
		phone.key(Phone.UP, Phone.LEFT);
		assertEquals("Downloads", nav().getCurrent().name);

		// children held in the catalog, listed by name and description
		phone.key(Phone.FIRE);
		String list = phone.text();
		assertTrue(list.contains("Classic Ring") && list.contains("Ring tone, free") && list.contains("Blue Sky"));
		assertTrue(list.contains("Open") && list.contains("Back"));
		phone.key(Phone.DOWN);
		assertEquals("Blue Sky", nav().getCurrent().name);
		// The right soft key leaves the list and returns to the root container T1.
		phone.key(Phone.RIGHT_SOFT);
		assertEquals("T1", nav().getCurrentContainer().id);

		// a "/" folder with no items reads the bundled <id>.xml
		phone.key(Phone.DOWN, Phone.RIGHT, Phone.FIRE);
		assertEquals("/more", nav().getCurrentContainer().id);
		assertTrue(phone.text().contains("Old School"));
		phone.key(Phone.RIGHT_SOFT);

		// once the menu store holds the folder, its items come from there
		String stored = "<items><item id=\"M9\" title=\"Stored Tune\" description=\"From the menu store\" icon=\"/i1\" mimetype=\"link\"/></items>";
		// Writes the folder's XML into the menu store under its id "/more". Clearing the loaded
		// children forces the next open to read them again, this time from the store.
		DatabaseManager.getMenuDb().put("/more", "t", stored.getBytes(), stored.length());
		((ContainerItem) nav().getCurrent()).clearChildren();
		phone.key(Phone.FIRE);
		phone.waitScreen(CategoryCanvas.class, 2000);
		assertTrue(phone.text().contains("Stored Tune"));
	}

	@Test
	public void folderOfLinksOpensTwoByTwoGridAndLinkGoesToDevice() throws Exception {
		start();
		// Folder index 2 holds only links and opens in CategoryCanvas.
		openFolder(2);
		phone.waitScreen(CategoryCanvas.class, 2000);
		String grid = phone.text();
		assertTrue(grid.contains("Games") && grid.contains("Music") && grid.contains("Sport") && grid.contains("Chat"));
		// In CategoryCanvas RIGHT moves one item and DOWN moves columns (2) items, so the
		// selection goes from 0 to 1 to 3, the fourth cell, Chat.
		phone.key(Phone.RIGHT, Phone.DOWN);
		assertEquals("Chat", nav().getCurrent().name);
		// In CategoryCanvas the right soft key fires the back command and shows the list screen,
		// which has to be the home grid again.
		phone.key(Phone.RIGHT_SOFT);
		phone.waitScreen(GalleryCanvas.class, 2000);
		assertEquals("T1", nav().getCurrentContainer().id);

		// a link in a list
		phone.key(Phone.LEFT, Phone.FIRE, Phone.DOWN, Phone.DOWN);
		assertEquals("Gallery home", nav().getCurrent().name);
		phone.key(Phone.FIRE);
		// A link item is handed to the device as a platform request, and the program has ended
		// after it.
		assertEquals("http://127.0.0.1:8765/wap", phone.platformRequests.get(0));
		assertTrue(phone.ended());
	}

	@Test
	public void refreshContentReplacesAndStoresTheCatalog() throws Exception {
		start();
		// an item fetch first stores the server's catalog in the background, for the next start
		openFolder(1);
		phone.key(Phone.FIRE);
		phone.waitText("Welcome to the gallery.", 10000);
		phone.waitFor("the background update", 10000, () -> DatabaseManager.getSettings().getCachedBody() != null);
		// The two presses go back from the item page to the list and then to the home grid, whose
		// menu holds Refresh content.
		phone.key(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
		phone.menu("Refresh content");
		phone.waitText("Content list updated", 10000);
		phone.waitScreen(GalleryCanvas.class, 5000);
		assertEquals("Top Downloads", nav().getCurrent().name);
		// The refreshed catalog replaces the root, so there is no history left to go back through.
		assertFalse(nav().canGoBack());
		phone.key(Phone.FIRE);
		assertTrue(phone.text().contains("New Wave"));

		// the icons and the splash art the catalog names arrive and are stored
		final RecordStoreCache settings = DatabaseManager.getSettings();
		phone.waitFor("icons and splash art", 10000, () -> DatabaseManager.getIconDb().contains("icon_dl")
				&& DatabaseManager.getIconDb().contains("icon_news") && settings.getSplashImage() != null
				&& settings.getLateImage() != null && settings.getSplashSound() != null
				&& settings.getHeaderImage() != null && settings.getBackgroundImage() != null);
		assertTrue(new String(settings.getCachedBody()).contains("New Wave"));

		// After the restart the stored catalog is loaded, so the first item is still Top
		// Downloads.
		phone.start();
		phone.waitScreen(GalleryCanvas.class, 20000);
		assertEquals("Top Downloads", nav().getCurrent().name);
		// the stored header is shown, not the bundled one
		int[] shown = new int[1], stored = new int[1];
		((GalleryMidlet) phone.midlet).headerImage.getRGB(shown, 0, 1, 0, 0, 1, 1);
		Image.createImage(settings.getHeaderImage(), 0, settings.getHeaderImage().length).getRGB(stored, 0, 1, 0, 0, 1, 1);
		assertEquals(stored[0], shown[0]);
	}

	@Test
	public void refreshCategoryFromItsListMenu() throws Exception {
		start();
		// FIRE opens the first home folder, F10, whose bundled list has no New Wave entry until
		// Refresh reloads it from the server.
		phone.key(Phone.FIRE);
		assertFalse(phone.text().contains("New Wave"));
		phone.menu("Refresh");
		phone.waitText("New Wave", 10000);
		assertEquals("F10", nav().getCurrentContainer().id);
		// The refreshed list is also kept in the menu store under the folder's id.
		assertTrue(DatabaseManager.getMenuDb().contains("F10"));
	}

	@Test
	public void imageItemShowsItsTextAndLargeImage() throws Exception {
		start();
		openFolder(1);
		phone.key(Phone.FIRE);
		phone.waitScreen(ContentCanvas.class, 10000);
		phone.waitText("Welcome to the gallery.", 5000);
		assertNotNull(((ImageItem) nav().getCurrent()).image);
		// The fetched item's large image is kept in the preview store under the key asserted here.
		assertTrue(DatabaseManager.getPreviewDb().contains("C1~F20"));
		phone.key(Phone.RIGHT_SOFT);
		phone.waitScreen(GalleryCanvas.class, 2000);
	}

	@Test
	public void downloadItemPagePreviewsAndTerms() throws Exception {
		start();
		openFolder(0);
		phone.key(Phone.DOWN, Phone.FIRE);
		phone.waitScreen(PurchaseCanvas.class, 2000);
		String page = phone.text();
		assertTrue(page.contains("Blue Sky") && page.contains("Blue sky wallpaper"));
		assertTrue(page.contains("Preview") && page.contains("Download") && page.contains("Purchase terms"));

		// a graphic previews in the page, which then drops its Preview button
		phone.key(Phone.FIRE);
		assertFalse(phone.text().contains("Preview"));
		phone.key(Phone.DOWN, Phone.FIRE);
		phone.waitScreen(TextPageCanvas.class, 2000);
		assertTrue(phone.shows("Mobile content provided by"));
		phone.key(Phone.RIGHT_SOFT);
		phone.waitScreen(PurchaseCanvas.class, 2000);

		// a tone is played; FIRE stops it, and with no player left to close FIRE goes back
		phone.key(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
		assertTrue(phone.text().contains("Get your free download"));
		phone.key(Phone.FIRE);
		phone.waitScreen(PreviewCanvas.class, 5000);
		assertTrue(phone.shows("Playing preview.."));
		phone.key(Phone.FIRE, Phone.FIRE);
		phone.waitScreen(PurchaseCanvas.class, 2000);

		// Back leaves a preview shown as an image
		GalleryMidlet midlet = (GalleryMidlet) phone.midlet;
		// Builds a ToneItem of type "picture" and shows it in a PreviewCanvas over the bundled
		// /pv2 bytes, so no key path is needed to reach this screen.
		ToneItem picture = new ToneItem("P1", "Picture", null, null, "picture", null, null);
		phone.display().setCurrent(new PreviewCanvas(resource("/pv2"), picture, midlet));
		phone.waitScreen(PreviewCanvas.class, 2000);
		phone.key(Phone.RIGHT_SOFT);
		phone.waitScreen(PurchaseCanvas.class, 2000);
	}

	@Test
	public void contentPageOfAToneRunsItsPreviewAndDownloadOptions() throws Exception {
		start();
		openFolder(0);
		GalleryMidlet midlet = (GalleryMidlet) phone.midlet;
		// Shows the content page directly for the first child of folder 0, the tone Classic Ring,
		// whose FIRE action starts a preview.
		phone.display().setCurrent(new ContentCanvas(midlet, nav().getCurrent()));
		phone.waitText("Classic Ring", 5000);
		phone.key(Phone.FIRE);
		phone.waitScreen(PreviewCanvas.class, 5000);

		// smsSent is static and keeps earlier messages, so the count is taken first and only the
		// entry after it is checked.
		int sent = Phone.smsSent().size();
		phone.display().setCurrent(new ContentCanvas(midlet, nav().getCurrentContainer().getChild(1)));
		phone.waitText("Blue Sky", 5000);
		phone.menu("Download");
		phone.waitFor("the SMS", 5000, () -> Phone.smsSent().size() > sent);
		assertEquals("5550100:GET D2", Phone.smsSent().get(sent));
	}

	@Test
	public void webDownloadShowsNoticeAndHandsUrlToDevice() throws Exception {
		start();
		openFolder(0);
		// FIRE opens Classic Ring, then DOWN and FIRE choose the web download, which must warn
		// that the program will exit.
		phone.key(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		phone.waitText("Mobile Gallery must exit for WAP download to proceed.", 2000);
		phone.key(Phone.FIRE);
		assertEquals("http://127.0.0.1:8765/download/D1", phone.platformRequests.get(0));
		assertTrue(phone.ended());
	}

	@Test
	public void smsDownloadSendsTheTextToTheNumber() throws Exception {
		start();
		openFolder(0);
		int sent = Phone.smsSent().size();
		// Opens Blue Sky and runs its second button, the SMS download; after sending, the program
		// exits by itself.
		phone.key(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		phone.waitFor("the SMS", 5000, () -> Phone.smsSent().size() > sent);
		assertEquals("5550100:GET D2", Phone.smsSent().get(sent));
		phone.waitFor("the exit", 5000, () -> phone.ended());
	}

	@Test
	public void searchListsHitsReportsNoneAndBackLeavesSearch() throws Exception {
		start();
		openFolder(3);
		phone.waitScreen(SearchForm.class, 2000);
		SearchForm form = (SearchForm) phone.current();
		((TextField) form.get(0)).setString("we");
		((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
		phone.command(form.searchCommand);
		phone.waitText("Welcome", 10000);
		// the hits' icons are not stored yet; results are not refreshed like a category
		String hits = phone.text();
		// The hit list shows Back but no Options, because search results have no Refresh menu.
		assertTrue(hits.contains("This week") && hits.contains("Back") && !hits.contains("Options"));
		Folder folder = (Folder) nav().getCurrentContainer();
		assertTrue(folder.isSearching());
		// Leaving the results empties the folder's children and ends the search, while getCount
		// still reports 2.
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(0, folder.getChildCount());
		assertFalse(folder.isSearching());
		assertEquals(2, folder.getCount());

		// FIRE on the search folder opens a new form, so the form is read again from the display.
		phone.key(Phone.FIRE);
		phone.waitScreen(SearchForm.class, 2000);
		form = (SearchForm) phone.current();
		((TextField) form.get(0)).setString("zzz");
		phone.command(form.searchCommand);
		phone.waitText("Your search did not match any mobile downloads.", 10000);
		phone.key(Phone.RIGHT_SOFT);
		phone.waitScreen(SearchForm.class, 2000);
	}

	@Test
	public void helpAboutCancelAndExit() throws Exception {
		start();
		phone.menu("Help");
		phone.waitText("Welcome to a new world of mobile excitement.", 2000);
		phone.key(Phone.RIGHT_SOFT);
		phone.waitScreen(GalleryCanvas.class, 2000);
		phone.menu("About");
		assertTrue(phone.shows("Mobile Gallery 4.0"));
		phone.key(Phone.RIGHT_SOFT);
		assertTrue(phone.text().contains("Options"));

		// a request the server never answers is cancelled from the loading screen
		Phone.server.stop();
		ServerSocket silent = new ServerSocket(8765);
		try {
			phone.menu("Refresh content");
			phone.waitText("Cancel", 5000);
			phone.key(Phone.RIGHT_SOFT);
			phone.waitScreen(GalleryCanvas.class, 2000);
		} finally {
			silent.close();
			// Started again in finally, so later tests have a server even if a wait above fails.
			Phone.server.start(8765);
		}
		// Cancelling leaves the home selection where it was.
		assertEquals("Downloads", nav().getCurrent().name);

		phone.menu("Exit");
		assertTrue(phone.ended());
	}
}
