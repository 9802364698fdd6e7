/*
 * Unit tests that call the suite's classes directly, without starting a MIDlet: one in-memory
 * device is brought up for the whole class, then each test builds the objects it checks and
 * asserts on what they return. Private fields and methods are reached by reflection where a rule
 * cannot be seen through the public calls. Tests that set shared statics or singleton state either
 * reset it at the start of a block or put it back in a finally block. Tests that use threads or
 * HTTP bound their waits, so a hang fails instead of blocking the run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParserException;

import com.sun.net.httpserver.HttpServer;

/**
 * The rules the programs' jobs rest on: the record stores, the record and chunk formats, text
 * wrapping, the caches and the moves through the catalogs.
 */
public class RulesTest {

	@BeforeClass
	public static void device() throws Exception {
		// With a null class, Phone only initialises MicroEmulator with in-memory record stores,
		// and starts the shared content server on 8765 if none runs yet; RecordStore and Font
		// calls below need that device.
		new Phone(null);
	}

	/**
	 * A Vector, so expectations compare element by element, in order, against what listKeys
	 * returns.
	 */
	private static Vector<String> vector(String... values) {
		return new Vector<String>(Arrays.asList(values));
	}

	/**
	 * openRecordStore with false throws instead of creating the store, so a missing store fails
	 * the test; closing balances the open.
	 */
	private static int records(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		int records = store.getNumRecords();
		store.closeRecordStore();
		return records;
	}

	@Test
	public void recordCacheKeepsItsIndexAndReusesFreedRecords() throws Exception {
		// The 100000-byte bound leaves room for every put here; in every call the last argument
		// equals the data's length.
		RecordCache cache = new RecordCache("rules-cache", 100000);
		assertTrue(cache.put("ab", "t", "one".getBytes(), 3));
		assertTrue(cache.put("b", null, "two".getBytes(), 3));
		// "b" is found as a whole key, not inside "ab"
		assertEquals("two", new String(cache.load("b")));
		assertEquals("one", new String(cache.load("ab")));
		assertEquals(vector("ab", "b"), cache.listKeys());

		// remove returns true only for a key that is present, so the second remove of "ab" returns
		// false.
		assertTrue(cache.remove("ab"));
		assertFalse(cache.contains("ab"));
		assertNull(cache.load("ab"));
		assertFalse(cache.remove("ab"));
		assertTrue(cache.contains("b"));

		// the freed record takes the next key; an existing key is overwritten in place
		int records = records("rules-cache");
		// With "ab" freed, storing "c" and rewriting "b" must not add records: the count taken
		// before these puts must match the count after.
		assertTrue(cache.put("c", "t", "three".getBytes(), 5));
		assertTrue(cache.put("b", "x", "new".getBytes(), 3));
		assertEquals(records, records("rules-cache"));
		assertEquals("three", new String(cache.load("c")));
		assertEquals("new", new String(cache.load("b")));
		assertEquals(vector("b", "c"), cache.listKeys());

		// a record that would take the store past its size is refused
		assertFalse(new RecordCache("rules-small", 10).put("k", "t", new byte[20], 20));
	}

	@Test
	public void recordStoreCacheWritesItsFixedRecordsInOrder() {
		// A fresh instance reports the session id "NULL" until resetAll has written the fixed
		// records.
		RecordStoreCache settings = new RecordStoreCache();
		assertEquals("NULL", settings.getSessionId());
		// record 3 cannot be written before records 1 and 2 exist
		assertFalse(settings.setCachedKey("k"));

		// resetAll gives a session id other than "NULL", no cached key or body, and tune number
		// "1"; record 3 can be written after that.
		settings.resetAll();
		assertFalse("NULL".equals(settings.getSessionId()));
		assertNull(settings.getCachedKey());
		assertNull(settings.getCachedBody());
		assertEquals("1", settings.getTuneNumber());

		assertTrue(settings.setCachedKey("k"));
		assertEquals("k", settings.getCachedKey());
		settings.setSplashImage("img", new byte[] { 1, 2 });
		assertEquals("img", settings.getSplashImageName());
		assertArrayEquals(new byte[] { 1, 2 }, settings.getSplashImage());
		// Passing nulls clears both the name and the image.
		settings.setSplashImage(null, null);
		assertNull(settings.getSplashImageName());
		assertNull(settings.getSplashImage());
	}

	@Test
	public void parserSplitsEscapedRecordsAndMatchesWholeFields() {
		// Records end at '|' and fields split at '*'; a backslash escapes the next character, so
		// "\*" reads as a star and, as this test expects, "\x" reads as '?'. "**|" gives an empty
		// field, then null for the field after the last '*'.
		Parser parser = new Parser("G1*a\\*b*c\\xd**|G2*e|");
		assertEquals(Arrays.asList("G1", "a*b", "c?d", "", null), parser.tokenize());
		assertEquals(Arrays.asList("G2", "e"), parser.tokenize());
		// Once every record is read, tokenize returns an empty list, not null; "x*y" without a
		// closing '|' still yields both fields.
		assertTrue(parser.tokenize().isEmpty());
		assertEquals(Arrays.asList("x", "y"), new Parser("x*y").tokenize());

		String rows = "G1*T1*T2|G2*W1|";
		// Fields are compared whole between '*' and '|', so "T" and "W" match nothing although
		// they begin T1 and W1; null text matches nothing.
		assertTrue(Parser.matchesPattern(rows, "G1"));
		assertTrue(Parser.matchesPattern(rows, "T1"));
		assertTrue(Parser.matchesPattern(rows, "T2"));
		assertTrue(Parser.matchesPattern(rows, "G2"));
		assertFalse(Parser.matchesPattern(rows, "T"));
		assertFalse(Parser.matchesPattern(rows, "W"));
		assertFalse(Parser.matchesPattern(null, "T1"));
	}

	@Test
	public void wrapTextEndsLinesAtBreaksAndWithinTheWidth() {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// wrapText returns each line's end offset into the text: "ab cd" fits 200 pixels as one
		// line ending at 5, and in "ab\ncd" the first line ends after the newline, at 3.
		assertEquals(Arrays.asList(5), GalleryCatalog.wrapText("ab cd", 200, font));
		assertEquals(Arrays.asList(3, 5), GalleryCatalog.wrapText("ab\ncd", 200, font));
		// Empty text still yields one line, ending at offset 0.
		assertEquals(Arrays.asList(0), GalleryCatalog.wrapText("", 200, font));
		// a text that ends with a space keeps its last line
		assertEquals(Arrays.asList(3), GalleryCatalog.wrapText("ab ", 200, font));
		// The width fits "one two" exactly, yet the trailing space stays on the last line, which
		// ends at 8, the text's full length.
		Vector<?> lines = GalleryCatalog.wrapText("one two ", font.stringWidth("one two"), font);
		assertEquals(8, lines.lastElement());

		String text = "one two three four five six seven eight nine ten eleven twelve";
		int width = font.stringWidth("one two three");
		Vector<?> ends = GalleryCatalog.wrapText(text, width, font);
		// Rebuilding the text from consecutive end offsets checks that every line, trimmed, fits
		// the width and that the joined lines give back the whole text, with nothing lost or
		// repeated.
		assertTrue(ends.size() > 3);
		StringBuffer joined = new StringBuffer();
		int start = 0;
		for (Object end : ends) {
			String line = text.substring(start, (Integer) end);
			assertTrue(line, font.stringWidth(line.trim()) <= width);
			joined.append(line);
			start = (Integer) end;
		}
		assertEquals(text, joined.toString());
	}

	private static ContainerItem readFolder(String xml) throws Exception {
		// Parses the XML string from memory through the catalog's readFolder and returns the root
		// container.
		return GalleryCatalog.getInstance(null).readFolder(new InputStreamReader(new ByteArrayInputStream(xml.getBytes())));
	}

	/**
	 * The timeout makes a parse that never ends fail instead of hanging the run.
	 */
	@Test(timeout = 20000)
	public void readFolderBuildsSearchFoldersAndLinks() throws Exception {
		// The search folder's action lists categories after "search*" as Key:Value pairs split by
		// '|', so it holds Tones→F1 and Art→F2, and index 2 gives null; an item of mimetype link
		// becomes a plain item whose url is its description.
		ContainerItem root = readFolder("<root id=\"R\" name=\"Root\">"
				+ "<folder id=\"S\" name=\"Find\" icon=\"/f\" action=\"search*Tones:F1|Art:F2\"/>"
				+ "<folder id=\"A\" name=\"Sites\" icon=\"/a\"><items>"
				+ "<item id=\"L\" title=\"Home\" description=\"http://127.0.0.1/\" icon=\"/i\" mimetype=\"link\"/>"
				+ "</items></folder></root>");
		assertEquals(2, root.getChildCount());
		Folder search = (Folder) root.getChild(0);
		assertEquals(GalleryItem.TYPE_FOLDER, search.type);
		assertEquals(2, search.getCount());
		assertEquals("Tones", search.getKey(0));
		assertEquals("F2", search.getValue(1));
		assertNull(search.getValue(2));
		GalleryItem link = ((ContainerItem) root.getChild(1)).getChild(0);
		assertEquals(GalleryItem.TYPE_PLAIN, link.type);
		assertEquals("http://127.0.0.1/", link.url);

		try {
			readFolder("<root><folder id=\"S\" name=\"Find\" action=\"search*Tones\"/></root>");
			fail("a search category without ':' aborts the parse");
		} catch (StringIndexOutOfBoundsException expected) {
		}

		// an empty items element ends at once; an item of an unknown mimetype is skipped with its
		// children
		root = readFolder("<root id=\"R\"><folder id=\"A\" name=\"Empty\"><items></items></folder>"
				+ "<folder id=\"B\" name=\"Full\"><items>"
				+ "<item id=\"V\" title=\"Clip\" mimetype=\"video\"><itemtext>Moving</itemtext><itemimage val=\"v\"/></item>"
				+ "<item id=\"L\" title=\"Home\" description=\"http://127.0.0.1/\" mimetype=\"link\"/>"
				+ "</items></folder></root>");
		// The video item comes before the link, so finding "L" as the only child at index 0 shows
		// nothing of the video item was kept.
		assertEquals(2, root.getChildCount());
		assertEquals(0, ((ContainerItem) root.getChild(0)).getChildCount());
		ContainerItem full = (ContainerItem) root.getChild(1);
		assertEquals("B", full.id);
		assertEquals(1, full.getChildCount());
		assertEquals("L", full.getChild(0).id);

		// input with no start tag, as from an empty download, is refused rather than read forever
		for (String empty : new String[] { "", "<?xml version=\"1.0\"?>" }) {
			try {
				readFolder(empty);
				fail("no root");
			} catch (XmlPullParserException expected) {
			}
			// readItems must refuse the same two inputs: the empty string and a lone XML
			// declaration.
			try {
				GalleryCatalog.getInstance(null).readItems(new InputStreamReader(new ByteArrayInputStream(empty.getBytes())));
				fail("no items");
			} catch (XmlPullParserException expected) {
			}
		}
	}

	@Test
	public void imageCacheStaysWithinItsByteBound() {
		// ImageCache is a shared singleton; maxSize 100 followed by reset gives this test an empty
		// cache bounded at 100 bytes.
		ImageCache cache = ImageCache.getInstance();
		cache.maxSize = 100;
		cache.reset();
		// An entry as large as the whole bound is refused even with true. With false, a put that
		// would overflow fails: 40+40+40 exceeds 100, so "c" is not stored. With true, older
		// entries are dropped to make room.
		assertFalse(cache.put("whole", new byte[100], true));
		assertTrue(cache.put("a", new byte[40], false));
		assertTrue(cache.put("b", new byte[40], false));
		assertFalse(cache.put("c", new byte[40], false));
		assertFalse(cache.contains("c"));

		// a read makes "a" the most recently used, so making room drops "b"
		assertEquals(40, cache.get("a").length);
		assertTrue(cache.put("c", new byte[40], true));
		assertTrue(cache.contains("a") && cache.contains("c"));
		assertFalse(cache.contains("b"));
		assertNull(cache.get("b"));
		assertTrue(cache.remove("a"));
		// With "a" removed, only "c" holds 40 bytes, so 50 more fit within 100 without dropping
		// anything.
		assertTrue(cache.put("d", new byte[50], false));

		// the oldest entry is dropped first, and a key put again is stored and counted once
		cache.reset();
		assertTrue(cache.put("a", new byte[40], false));
		assertTrue(cache.put("b", new byte[40], false));
		assertTrue(cache.put("c", new byte[40], true));
		assertFalse(cache.contains("a"));
		assertTrue(cache.contains("b") && cache.contains("c"));
		cache.reset();
		assertTrue(cache.put("a", new byte[40], false));
		assertTrue(cache.put("a", new byte[40], false));
		assertTrue(cache.remove("a"));
		assertFalse(cache.contains("a"));
		// 90 bytes fit only if "a", put twice, left nothing counted after its removal; a double
		// count would leave 40 bytes, and 40+90=130 exceeds 100.
		assertTrue(cache.put("e", new byte[90], false));
	}

	/** Runs r on a thread of its own and tells whether it ended within 5 s. */
	private static boolean endsSoon(Runnable r) throws Exception {
		// Daemon, so a thread still stuck after the 5 s join does not keep the JVM running;
		// isAlive after the timed join tells whether it finished.
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		t.join(5000);
		return !t.isAlive();
	}

	@Test
	public void waitScreensReleaseTheirCancelWhenTheLoadThrows() throws Exception {
		// no loader: the load throws on the worker thread
		final LoadingScreen screen = new LoadingScreen("-5,x", null, null, null);
		// Each call must return within 5 s even though the load it would wait on has already
		// thrown.
		assertTrue(endsSoon(() -> screen.dispose()));
		final LoadingCanvas canvas = new LoadingCanvas("T1", null, null, false, null);
		assertTrue(endsSoon(() -> canvas.cancelLoading()));
	}

	@Test
	public void longMenuScrollsTheSelectedRowBelowTheHeader() throws Exception {
		Vector<IdCommand> items = new Vector<IdCommand>();
		for (int i = 0; i < 40; i++)
			items.addElement(new IdCommand("Entry " + i, i));
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
		Field offset = MenuRenderer.class.getDeclaredField("scrollOffset");
		offset.setAccessible(true);
		// MenuRenderer keeps its selection and scroll offset in statics (scrollOffset is read with
		// get(null)), so init and reset in finally keep other tests, and Phone's menu, from seeing
		// this state.
		MenuRenderer.init();
		try {
			// Thirty moves down push the selection well down the list; 29 moves up then bring it
			// back toward the top, drawing after each move.
			for (int i = 0; i < 30; i++) {
				MenuRenderer.moveDown(items);
				MenuRenderer.drawMenu(g, items, 240, 300);
			}
			for (int i = 0; i < 29; i++) {
				MenuRenderer.moveUp(items);
				MenuRenderer.drawMenu(g, items, 240, 300);
				// A row's top is (index - 1) × itemHeight + scrollOffset. For example, index 10,
				// itemHeight 20 and offset -100 give 80, which must lie at or below the header and
				// above 300.
				int top = (MenuRenderer.getSelectedIndex() - 1) * MenuRenderer.itemHeight + offset.getInt(null);
				assertTrue("row " + MenuRenderer.getSelectedIndex() + " at " + top, top >= MenuRenderer.headerHeight && top < 300);
			}
		} finally {
			MenuRenderer.reset();
		}
	}

	@Test
	public void postWorkerDecodesEscapedChunksAndReportsErrors() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into the URL below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The same body answers every path: an escaped '~' does not end a chunk, so the O
			// chunk carries a\~b\\c with its backslashes kept, T carries x|, and type -1 with
			// empty data marks the last chunk.
			byte[] body = "Oa\\~b\\\\c~Tx|~".getBytes();
			// /missing answers 404 with the same body, so the test can check that a refused body
			// is never stored.
			int status = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		final List<String> events = java.util.Collections.synchronizedList(new ArrayList<String>());
		GalleryListener listener = new GalleryListener() {
			public void setPosition(String key, int to, int outOf) {
			}

			public void storeData(String key, byte[] data, String type) {
				events.add("data " + key + " " + new String(data));
			}

			public void writeChunk(String key, int type, byte[] data, boolean last) {
				events.add((type == -1 ? "end" : "" + (char) type) + " " + new String(data) + (last ? " last" : ""));
			}

			public void reportError(String key, String error) {
				events.add("error " + key + " " + error);
			}

			public void reportCancelled(String key) {
			}
		};
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			// All three workers add to one shared list, so the checks below filter by prefix
			// instead of relying on arrival order.
			new PostWorker(url + "/", listener).queueItem("-2", true);
			new PostWorker(url + "/", listener).queueItem("F1", true);
			new PostWorker(url + "/missing", listener).queueItem("F2", true);
			long end = System.currentTimeMillis() + 5000;
			// Waits for at least five events or 5 s, whichever comes first; the finally block
			// stops the server even if a worker hangs.
			while (events.size() < 5 && System.currentTimeMillis() < end)
				Thread.sleep(50);
		} finally {
			server.stop(0);
		}
		assertEquals(Arrays.asList("O a\\~b\\\\c", "T x|", "end  last"), filter(events, "O ", "T ", "end"));
		assertTrue(events.contains("data F1 Oa\\~b\\\\c~Tx|~"));
		// a refused answer is reported as an error, never stored
		assertEquals(1, filter(events, "error F2 ").size());
		assertTrue(filter(events, "data F2").isEmpty());
	}

	/**
	 * Keeps events that begin with any of the prefixes, in arrival order; an event matching two
	 * prefixes would be kept twice.
	 */
	private static List<String> filter(List<String> events, String... prefixes) {
		List<String> kept = new ArrayList<String>();
		for (String e : events)
			for (String p : prefixes)
				if (e.startsWith(p))
					kept.add(e);
		return kept;
	}

	@Test
	public void smsOrderReadsCountriesAndOperatorAddresses() throws Exception {
		// Countries are records ending at '|', each a name followed by '*'-separated
		// Operator,address pairs.
		Gallery.operatorList = "Germany*Telco,5550001*Mobilfunk,5550002|France*Orange,5550003|";
		Gallery.operatorAddress = null;
		SmsOrderCanvas order = new SmsOrderCanvas("PT1", null, null);
		Method names = SmsOrderCanvas.class.getDeclaredMethod("getOperatorNames");
		names.setAccessible(true);
		Field country = SmsOrderCanvas.class.getDeclaredField("selectedCountry");
		country.setAccessible(true);
		try {
			assertArrayEquals(new String[] { "Germany", "France" }, (String[]) names.invoke(order));
			assertFalse(order.selectOperator("Telco"));

			// selectedCountry is private, so it is set by reflection; selecting an operator then
			// copies its address into the static Gallery.operatorAddress.
			country.set(order, "Germany");
			assertArrayEquals(new String[] { "Telco", "Mobilfunk" }, (String[]) names.invoke(order));
			assertTrue(order.selectOperator("Telco"));
			assertEquals("5550001", Gallery.operatorAddress);
			assertTrue(order.selectOperator("Mobilfunk"));
			assertEquals("5550002", Gallery.operatorAddress);

			country.set(order, "France");
			assertArrayEquals(new String[] { "Orange" }, (String[]) names.invoke(order));
			assertTrue(order.selectOperator("Orange"));
			assertEquals("5550003", Gallery.operatorAddress);
		} finally {
			// Both statics are put back so later tests and runs start with no operator list.
			Gallery.operatorList = null;
			Gallery.operatorAddress = null;
		}
	}

	@Test
	public void contentNavigatorMovesWithinTheOpenContainer() {
		ContainerItem root = new ContainerItem("R", "Root", null, null, null);
		ContainerItem folder = new ContainerItem("A", "Folder", null, "iconA", null);
		folder.addChild(new PlainItem("p1", "One", null, "/i"));
		ContainerItem empty = new ContainerItem("E", "Empty", null, "/e", null);
		PlainItem last = new PlainItem("p2", "Two", null, "/i");
		root.addChild(folder);
		root.addChild(empty);
		root.addChild(last);

		ContentNavigator nav = ContentNavigator.getInstance();
		// Opening the root selects its first child; moves stop at both ends and return false, so
		// after two moves next the index stays at 2.
		assertTrue(nav.openContainer(root));
		assertSame(folder, nav.getCurrent());
		assertFalse(nav.movePrevious());
		assertTrue(nav.moveNext() && nav.moveNext());
		assertSame(last, nav.getCurrent());
		assertFalse(nav.moveNext());
		assertEquals(2, nav.getCurrentIndex());

		// Only a container with children is entered; entering folder selects p1, one pop returns
		// to folder within root, and a pop at the top fails.
		assertFalse(nav.pushIfHasChildren(empty));
		assertTrue(nav.pushIfHasChildren(folder));
		assertEquals("p1", nav.getCurrent().id);
		assertTrue(nav.canGoBack());
		assertTrue(nav.pop());
		assertSame(folder, nav.getCurrent());
		assertSame(root, nav.getCurrentContainer());
		assertFalse(nav.pop());

		// the open tree is registered by id, with the icon store keys it uses
		assertTrue(nav.containsId("p1"));
		assertEquals("iconA", nav.getLinks().get("A"));
		assertFalse(nav.getLinks().containsKey("p1"));
		// Unregistering the folder removes both its own id and its child's id.
		nav.unregister(folder);
		assertFalse(nav.containsId("p1"));
		assertFalse(nav.containsId("A"));
	}

	@Test
	public void pageHistoryMovesWithinPagesAndOnlyThePrimaryPops() {
		Parser parser = new Parser("");
		// The casts require records beginning with 1 to parse to ItemGroup; the record beginning
		// with 2 is taken as a MediaItem.
		ItemGroup root = (ItemGroup) parser.parseItem("1*G0*Root*0**/p0***|", false);
		ItemGroup tones = (ItemGroup) parser.parseItem("1*G1*Tones*0**/p1***|", false);
		ItemGroup empty = (ItemGroup) parser.parseItem("1*G2*Empty*0**/p1***|", false);
		MediaItem tone = parser.parseItem("2*T1*Classic Ring*PT1**/p3**1.99,USD*|", false);
		root.addChild(tones);
		root.addChild(empty);
		tones.addChild(tone);

		PageHistory history = PageHistory.getInstance();
		history.reset();
		// A group with no children cannot become a page; after root is pushed, advance and retreat
		// stop at both ends of its two children.
		assertFalse(history.pushPage(empty));
		assertTrue(history.pushPage(root));
		assertFalse(history.canPop());
		assertFalse(history.retreat());
		assertTrue(history.advance());
		assertSame(empty, history.getCurrentEntry());
		assertFalse(history.advance());
		assertTrue(history.retreat());
		assertEquals(0, history.getLastIndex());

		// Pushing tones shows its only child; popPage returns to root's page with tones selected,
		// and root's page itself cannot pop.
		assertTrue(history.pushPage(tones));
		assertSame(tone, history.getCurrentEntry());
		assertTrue(history.canPop());
		assertTrue(history.popPage());
		assertSame(tones, history.getCurrentEntry());
		assertSame(root, history.getLastPage());
		assertFalse(history.popPage());

		// The secondary history is a separate instance; even after two pushes it neither reports
		// nor performs a pop.
		PageHistory search = PageHistory.getSecondaryInstance();
		search.reset();
		search.pushPage(root);
		search.pushPage(tones);
		assertFalse(search.canPop());
		assertFalse(search.popPage());
	}
}
