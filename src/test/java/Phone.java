import java.awt.Graphics2D;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs one MIDlet of the suite in MicroEmulator inside the test JVM, as the run command does:
 * the JAD's properties, record stores in memory, the content stand-in on 127.0.0.1:8765. A
 * restart keeps the record stores and, like a phone starting the program again, the suite's
 * static state goes back to what it was before any MIDlet ran.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static ContentServer server;
	private static volatile Phone latest;
	private static Map<Field, Object> statics;

	/** The screens shown since the start, in order. */
	final List<String> screens = Collections.synchronizedList(new ArrayList<String>());
	/** URLs the MIDlet handed to the device with platformRequest. */
	final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
	private final String midletClass;
	private volatile MIDlet stale;
	private final Common emulator;
	MIDlet midlet;
	private Display display;

	private final EmulatorContext context = new EmulatorContext() {
		private final DisplayComponent displayComponent = new NoUiDisplayComponent();
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return displayComponent;
		}

		public InputMethod getDeviceInputMethod() {
			return inputMethod;
		}

		public DeviceDisplay getDeviceDisplay() {
			return deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return fontManager;
		}

		public InputStream getResourceAsStream(String name) {
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			platformRequests.add(url);
			return false;
		}
	};

	/** Starts the MIDlet of that class; with null, only the device and its record stores. */
	Phone(String midletClass) throws Exception {
		this.midletClass = midletClass;
		if (server == null) {
			server = new ContentServer(new File("stubs/content"));
			server.start(8765);
		}
		emulator = new Common(context);
		latest = this;
		Thread watcher = new Thread() {
			public void run() {
				while (latest == Phone.this) {
					MIDlet m = MIDletBridge.getCurrentMIDlet();
					// reads the MIDlet's own display: Display.getDisplay, racing with startApp's, could
					// make a second Display whose paint requests the emulator never serves
					MIDletContext c = m == null || m == stale || !m.getClass().getName().equals(midletClass) ? null : MIDletBridge.getMIDletContext(m);
					DisplayAccess access = c == null ? null : c.getMIDletAccess().getDisplayAccess();
					Displayable d = access == null ? null : access.getCurrent();
					String name = d == null ? null : d.getClass().getName();
					if (name != null && (screens.isEmpty() || !screens.get(screens.size() - 1).equals(name)))
						screens.add(name);
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		watcher.setDaemon(true);
		watcher.start();
		if (midletClass != null)
			start();
		else
			initParams("--rms", "memory");
	}

	private void initParams(String... args) {
		List<String> params = new ArrayList<String>(java.util.Arrays.asList(args));
		emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
	}

	/** Starts the MIDlet, or starts it again on the same record stores. */
	void start() throws Exception {
		stale = MIDletBridge.getCurrentMIDlet();
		screens.clear();
		if (midlet != null)
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		initParams("--rms", "memory", "--usesystemclassloader", "--resizableDevice", "240", "320",
				"--propertiesjad", "jad/" + midletClass + ".jad", midletClass);
		stopWorker("GalleryCache", "downloader");
		stopWorker("Gallery", "browser");
		resetStatics();
		emulator.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
	}

	/**
	 * A program's threads end with it, as on a phone: the last run's download worker is stopped and
	 * its thread, which ends after the fetch in hand, waited for.
	 */
	private static void stopWorker(String owner, String field) throws Exception {
		Field instance = Class.forName(owner).getDeclaredField("instance");
		Field workerField = Class.forName(owner).getDeclaredField(field);
		instance.setAccessible(true);
		workerField.setAccessible(true);
		Object worker = instance.get(null) == null ? null : workerField.get(instance.get(null));
		if (worker == null)
			return;
		Field stopped = worker.getClass().getDeclaredField("stopped");
		stopped.setAccessible(true);
		stopped.set(worker, true);
		synchronized (worker) {
			worker.notifyAll();
		}
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			boolean running = false;
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
				for (StackTraceElement frame : stack)
					running |= frame.getClassName().equals(worker.getClass().getName()) && frame.getMethodName().equals("run");
			if (!running)
				return;
		}
	}

	/** The suite's own classes get back the static values they had before the first start. */
	private static void resetStatics() throws Exception {
		if (statics == null) {
			statics = new HashMap<Field, Object>();
			File dir = new File(GalleryMidlet.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			for (String name : dir.list()) {
				if (!name.endsWith(".class") || name.startsWith("ContentServer"))
					continue;
				for (Field f : Class.forName(name.substring(0, name.length() - 6)).getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
						f.setAccessible(true);
						statics.put(f, f.get(null));
					}
				}
			}
		} else {
			for (Map.Entry<Field, Object> e : statics.entrySet())
				e.getKey().set(null, e.getValue());
		}
	}

	Display display() {
		return display;
	}

	Displayable current() {
		return display().getCurrent();
	}

	/** Runs r on the display's event thread and waits for it, so the events before it are done. */
	void onEventThread(final Runnable r) throws Exception {
		final Object done = new Object();
		final boolean[] ran = new boolean[1];
		synchronized (done) {
			display().callSerially(new Runnable() {
				public void run() {
					try {
						r.run();
					} finally {
						synchronized (done) {
							ran[0] = true;
							done.notifyAll();
						}
					}
				}
			});
			long end = System.currentTimeMillis() + 5000;
			while (!ran[0] && System.currentTimeMillis() < end)
				done.wait(100);
		}
	}

	/** Presses and releases a key on the current screen. */
	void key(int... codes) throws Exception {
		DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		for (int code : codes) {
			access.keyPressed(code);
			access.keyReleased(code);
			// a key that ends the program leaves no events to wait for
			if (MIDletBridge.getMIDletContext(midlet) != null)
				onEventThread(new Runnable() {
					public void run() {
					}
				});
		}
	}

	/** Sends a command to the current screen's listener, as choosing it in a menu does. */
	void command(Command c) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(c, current());
	}

	/** The text the current screen shows: what a Canvas paints on screen, or the strings of a Screen. */
	String text() throws Exception {
		final StringBuilder text = new StringBuilder();
		final Displayable d = current();
		if (d instanceof Alert) {
			text.append(((Alert) d).getString());
		} else if (d instanceof Form) {
			Form f = (Form) d;
			for (int i = 0; i < f.size(); i++)
				if (f.get(i) instanceof StringItem)
					text.append(((StringItem) f.get(i)).getText()).append('\n');
			text.append(f.getTitle());
		} else if (d instanceof javax.microedition.lcdui.List) {
			javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) d;
			for (int i = 0; i < l.size(); i++)
				text.append(l.getString(i)).append('\n');
		} else if (d != null) {
			J2SEMutableImage image = new J2SEMutableImage(240, 320);
			Graphics2D g2 = (Graphics2D) image.getImage().getGraphics();
			g2.setClip(0, 0, 240, 320);
			final J2SEDisplayGraphics g = new J2SEDisplayGraphics(g2, image) {
				public void drawString(String s, int x, int y, int anchor) {
					if (y < 320)
						text.append(s).append('\n');
					super.drawString(s, x, y, anchor);
				}
			};
			onEventThread(new Runnable() {
				public void run() {
					MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().paint(g);
				}
			});
		}
		return text.toString();
	}

	/** Opens the current screen's options menu and runs its entry with the given label. */
	void menu(String label) throws Exception {
		key(LEFT_SOFT);
		for (int i = 0; i < 10 && !label.equals(selectedMenuEntry()); i++)
			key(DOWN);
		if (!label.equals(selectedMenuEntry()))
			throw new AssertionError("no menu entry " + label);
		key(FIRE);
	}

	private String selectedMenuEntry() throws Exception {
		Field f = current().getClass().getDeclaredField(current() instanceof ContentCanvas ? "options" : "menuItems");
		f.setAccessible(true);
		return ((IdCommand) ((java.util.Vector<?>) f.get(current())).elementAt(MenuRenderer.getSelectedIndex())).label;
	}

	/** Waits up to ms for the condition, and fails with its message if it never holds. */
	void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; screen: " + current() + "\n" + text());
			Thread.sleep(100);
		}
	}

	/** True if the current screen shows the text, wherever its lines were wrapped. */
	boolean shows(String s) throws Exception {
		return text().replaceAll("\\s+", " ").contains(s);
	}

	/** Waits until the current screen shows the given text. */
	void waitText(final String s, long ms) throws Exception {
		waitFor("\"" + s + "\"", ms, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return shows(s);
			}
		});
	}

	/** Waits until the current screen is of the given class. */
	void waitScreen(final Class<?> screen, long ms) throws Exception {
		waitFor(screen.getName(), ms, new Callable<Boolean>() {
			public Boolean call() {
				return screen.isInstance(current());
			}
		});
	}

	/** True once the MIDlet has ended (MicroEmulator then shows its launcher). */
	boolean ended() {
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	/** The lines the SMS stand-in recorded. */
	static List<String> smsSent() throws Exception {
		File log = new File(System.getProperty("sms.log"));
		return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
	}
}
