/*
 * Drives MGMidlet end to end through a Phone object. Each test starts the program, reaches
 * CatalogList, then presses keys, picks menu entries and issues commands. Assertions read
 * PageHistory, the data stores, the sent SMS and the platform requests. Helpers hold the key paths
 * from the group list to an item page and back, and the latest-content download that later tests
 * reuse. Tests that stop the shared server start it again in finally blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/**
 * MGMidlet's jobs, driven with the keys a user presses on the bundled catalog and on the content
 * stand-in's.
 */
public class MGMidletTest {

	private Phone phone;
	private MGMidlet mg;

	/**
	 * Waits for the group list and keeps the midlet, so tests can issue its commands directly.
	 */
	private Phone start() throws Exception {
		phone = new Phone("MGMidlet");
		phone.waitScreen(CatalogList.class, 10000);
		mg = (MGMidlet) phone.midlet;
		return phone;
	}

	/**
	 * PageHistory is one shared instance, so its selection follows CatalogList's key handling.
	 */
	private PageHistory catalog() {
		return PageHistory.getInstance();
	}

	/** From the group list, opens the group at index group and its item at index item. */
	private void openItem(int group, int item) throws Exception {
		// Three UP presses bring the selection to group 0, since retreat stops at index 0 as
		// browseGroupsItemsAndOptionsMenu checks; each DOWN then moves one group.
		phone.key(Phone.UP, Phone.UP, Phone.UP);
		for (int i = 0; i < group; i++)
			phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		for (int i = 0; i < item; i++)
			phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		phone.waitScreen(DownloadCanvas.class, 2000);
	}

	/** From an item page back to the list of groups. */
	private void backToGroups() throws Exception {
		// The first press leaves the item page for the item list; the second goes up from there to
		// the groups, because canPop is true.
		phone.key(Phone.RIGHT_SOFT);
		phone.waitScreen(CatalogList.class, 2000);
		phone.key(Phone.RIGHT_SOFT);
	}

	private void getLatestContent() throws Exception {
		phone.menu("Get latest content");
		phone.waitText("Content list updated", 10000);
		phone.waitScreen(CatalogList.class, 5000);
	}

	@Test
	public void startShowsSplashThenGroupsAndOldCatalogOffersUpdate() throws Exception {
		start();
		assertEquals("MediaCanvas", phone.screens.get(0));
		assertTrue(phone.shows("Tones (3)") && phone.shows("Graphics (3)"));

		// Pushes the sync stamp 16 days, or 1,382,400,000 ms, back, so the restart shows the
		// update prompt.
		DataStores.getStateStore().writeSyncStamp("5a3c-" + (System.currentTimeMillis() - 16L * 24 * 3600 * 1000));
		phone.start();
		phone.waitScreen(Form.class, 10000);
		assertTrue(phone.shows("New content available. Get the latest Tones, Graphics and Games now"));
		// Cancel keeps the current catalog. The next restart shows the prompt again, and accepting
		// it downloads the new list.
		phone.command(((MGMidlet) phone.midlet).cancelCommand);
		phone.waitScreen(CatalogList.class, 2000);
		assertTrue(phone.shows("Tones (3)"));

		phone.start();
		phone.waitScreen(Form.class, 10000);
		phone.command(((MGMidlet) phone.midlet).updateCommand);
		phone.waitText("Content list updated", 10000);
	}

	@Test
	public void browseGroupsItemsAndOptionsMenu() throws Exception {
		start();
		phone.key(Phone.FIRE);
		assertTrue(phone.shows("Classic Ring") && phone.shows("Funky Beat") && phone.shows("Free Chime"));
		phone.key(Phone.DOWN);
		assertEquals("Funky Beat", catalog().getCurrentEntry().getName());
		// From Funky Beat at index 1, two UP presses stop at index 0 instead of wrapping.
		phone.key(Phone.UP, Phone.UP);
		assertEquals(0, catalog().getLastIndex());
		// With more than one menu entry the left soft key opens the popup; Preview is listed
		// because the selected item's type allows it.
		phone.key(Phone.LEFT_SOFT);
		assertTrue(phone.shows("Preview") && phone.shows("Help"));
		// While the popup is open the right soft key only closes it. The second press then goes
		// back to the groups, where canPop is false.
		phone.key(Phone.RIGHT_SOFT);
		phone.key(Phone.RIGHT_SOFT);
		assertTrue(phone.shows("Tones (3)"));
		assertFalse(catalog().canPop());

		// Opens the group-level popup; the trailing space in "Search " belongs to that entry's
		// label.
		phone.key(Phone.LEFT_SOFT);
		String menu = phone.text();
		assertTrue(menu.contains("Get latest content") && menu.contains("Search ") && menu.contains("Help")
				&& menu.contains("About") && menu.contains("Exit"));
		phone.key(Phone.RIGHT_SOFT);
		assertTrue(phone.shows("Graphics (3)"));
	}

	@Test
	public void getLatestContentReplacesCatalogAndHandlesRefusalAndCancel() throws Exception {
		start();
		getLatestContent();
		assertTrue(phone.shows("New this week (1)"));
		assertTrue(DataStores.getStateStore().readLayout().contains("G3*W3"));
		// each preview is fetched and stored once
		ImageCache files = DataStores.getFileStore();
		// Waits until the preview file W3 is stored and nextPending returns null, meaning no fetch
		// is left. Removing T1 then checks that remove takes effect.
		phone.waitFor("the previews", 10000, () -> files.contains("W3") && files.nextPending() == null);
		files.remove("T1");
		assertFalse(files.contains("T1"));

		// With the server stopped, the request fails with a connect alert. A bare ServerSocket on
		// the port then accepts connections but never answers, so the loading screen offers
		// Cancel.
		Phone.server.stop();
		try {
			phone.menu("Get latest content");
			phone.waitText("Unable to connect to server", 10000);
			phone.command(Alert.DISMISS_COMMAND);
			phone.waitScreen(CatalogList.class, 2000);

			ServerSocket silent = new ServerSocket(8765);
			try {
				phone.menu("Get latest content");
				phone.waitText("Cancel", 5000);
				phone.key(Phone.RIGHT_SOFT);
				phone.waitScreen(CatalogList.class, 2000);
			} finally {
				silent.close();
			}
			Thread.sleep(1000);
		} finally {
			Phone.server.start(8765);
		}
		// Once the server is back, the same update succeeds again.
		getLatestContent();
	}

	@Test
	public void itemPageShowsNamePriceAndActions() throws Exception {
		start();
		openItem(0, 0);
		String page = phone.text();
		assertTrue(page.contains("Classic Ring") && page.contains("Price: 1.99"));
		assertTrue(page.contains("Preview") && page.contains("Download") && page.contains("Purchase terms"));
		// A priced item shows its price and no free-download text; the free item checked below
		// shows the reverse.
		assertFalse(page.contains("free download"));

		phone.key(Phone.RIGHT_SOFT);
		phone.waitScreen(CatalogList.class, 2000);
		phone.key(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.waitScreen(DownloadCanvas.class, 2000);
		page = phone.text();
		assertTrue(page.contains("Free Chime") && page.contains("Get your free download"));
		assertFalse(page.contains("Price"));
	}

	@Test
	public void previewBundledServedGraphicAndTone() throws Exception {
		start();
		openItem(0, 2);
		phone.key(Phone.FIRE);
		phone.waitScreen(PreviewCanvas.class, 2000);
		assertTrue(phone.shows("Playing preview.."));
		// MicroEmulator's MIDI player never reports CLOSED; a phone's does when the preview stops
		phone.key(Phone.FIRE);
		((PreviewCanvas) phone.current()).playerUpdate(null, PlayerListener.CLOSED, null);
		phone.waitScreen(DownloadCanvas.class, 2000);

		backToGroups();
		openItem(1, 0);
		assertTrue(phone.shows("Sunset"));
		phone.key(Phone.FIRE);
		// ImagePreviewCanvas shows "No preview" only when the stored bytes could not be decoded,
		// so its absence means the graphic loaded.
		phone.waitScreen(ImagePreviewCanvas.class, 10000);
		assertFalse(phone.shows("No preview"));
		// backToSiteCommand returns from the image preview to the item page.
		phone.command(mg.backToSiteCommand);
		phone.waitScreen(DownloadCanvas.class, 2000);

		backToGroups();
		openItem(0, 0);
		phone.key(Phone.FIRE);
		phone.waitScreen(PreviewCanvas.class, 10000);
		assertTrue(phone.shows("Playing preview.."));
	}

	@Test
	public void purchaseSendsProductIdToChosenOperator() throws Exception {
		start();
		openItem(0, 0);
		int sent = Phone.smsSent().size();
		// DOWN then FIRE choose the second action, which lists countries and then operators.
		phone.key(Phone.DOWN, Phone.FIRE);
		phone.waitScreen(List.class, 10000);
		assertTrue(phone.shows("Germany") && phone.shows("France"));
		((List) phone.current()).setSelectedIndex(0, true);
		phone.command(List.SELECT_COMMAND);
		phone.waitText("Mobilfunk", 2000);
		assertTrue(phone.shows("Telco"));
		((List) phone.current()).setSelectedIndex(1, true);
		phone.command(List.SELECT_COMMAND);
		phone.waitFor("the SMS", 5000, () -> Phone.smsSent().size() > sent);
		// The recorded SMS pairs the chosen operator's number with the text asserted here, and the
		// program then exits.
		assertEquals("5550002:PT1", Phone.smsSent().get(sent));
		phone.waitFor("the exit", 5000, () -> phone.ended());
	}

	@Test
	public void freeDownloadConfirmsExitAndHandsPageToDevice() throws Exception {
		start();
		openItem(0, 2);
		DownloadCanvas page = (DownloadCanvas) phone.current();
		phone.key(Phone.DOWN, Phone.FIRE);
		phone.waitText("Program must now exit for download to proceed.", 2000);
		// okCommand is private to DownloadCanvas, so it is read by reflection from the page kept
		// before the notice appeared.
		Field ok = DownloadCanvas.class.getDeclaredField("okCommand");
		ok.setAccessible(true);
		phone.command((Command) ok.get(page));
		assertTrue(phone.platformRequests.get(0).endsWith("?id=F5"));
		assertTrue(phone.ended());
	}

	@Test
	public void purchaseTermsFormShowsStoredTerms() throws Exception {
		start();
		openItem(0, 0);
		// The third action opens the terms form; after getLatestContent the same path shows the
		// server's terms instead.
		phone.key(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.waitScreen(Form.class, 2000);
		assertTrue(phone.shows("Mobile content provided by Sample Media Company"));
		phone.command(mg.backToSiteCommand);
		phone.waitScreen(DownloadCanvas.class, 2000);

		backToGroups();
		getLatestContent();
		openItem(0, 0);
		phone.key(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.waitScreen(Form.class, 2000);
		assertTrue(phone.shows("Downloads are charged to your phone bill."));
	}

	@Test
	public void searchListsMatchesReportsNoneAndGoesBackToSearch() throws Exception {
		start();
		phone.menu("Search ");
		phone.waitScreen(SearchScreen.class, 2000);
		SearchScreen search = (SearchScreen) phone.current();
		((TextField) search.get(0)).setString("sun");
		phone.command(search.searchCommand);
		phone.waitText("Sunset", 10000);
		assertFalse(phone.shows("Mountains"));
		// Results are a secondary page, so the right soft key goes back to the search screen,
		// whose field is reused for the next query.
		phone.key(Phone.RIGHT_SOFT);
		phone.waitScreen(SearchScreen.class, 2000);

		((TextField) search.get(0)).setString("zzz");
		phone.command(search.searchCommand);
		phone.waitText("No matching results.. Please try a different search", 10000);
		// After the no-match notice, the program returns to the search screen by itself.
		phone.waitScreen(SearchScreen.class, 5000);
	}

	@Test
	public void helpAboutAndExit() throws Exception {
		start();
		phone.menu("Help");
		phone.waitText("Welcome to a new world of mobile excitement.", 2000);
		// Help and About close by themselves and return to the group list, with no key pressed.
		phone.waitScreen(CatalogList.class, 5000);
		phone.menu("About");
		phone.waitText("Mobile Gallery 2.0", 2000);
		phone.waitScreen(CatalogList.class, 5000);
		phone.menu("Exit");
		assertTrue(phone.ended());
	}
}
