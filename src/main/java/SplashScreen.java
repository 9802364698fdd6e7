/*
 * Startup splash that shows a stored or bundled image, plays a stored or bundled MIDI tune, then
 * hands the display to the midlet's list screen. The constructor loads image and sound from the
 * settings store. The first paint starts a 200 ms timer: its second tick initializes the midlet
 * and loads an optional late image, and its other ticks repaint. Without a late image, paint
 * finishes after 5 seconds. With one, it shows the late image after 5 seconds and finishes after
 * 10. finish stops the sound and timer and switches to listScreen.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SplashScreen extends FullCanvas implements PlayerListener {
	private Player player = null;
	private String mimeType = "audio/midi";
	private Image image = null;
	private Image lateImage = null;
	private int tickCount = 0;
	private int scale = 1;
	private Timer timer = null;
	private boolean firstPaint = true;
	GalleryMidlet midlet;
	private long startTime;

	public SplashScreen(GalleryMidlet midlet) {
		this.midlet = midlet;
		// The screen size is recorded as a fixed 240 by 320.
		midlet.screenWidth = 240;
		midlet.screenHeight = 320;

		byte[] imageBytes = null;
		RecordStoreCache store = DatabaseManager.getSettings();
		boolean wasClosed = false;
		// wasClosed records that this constructor opened the store, so it is closed again after
		// the sound is read.
		if (!store.isOpen()) {
			store.open();
			wasClosed = true;
		}
		imageBytes = store.getSplashImage();

		// A missing or empty stored image falls back to the bundled "/s" image. An undecodable
		// payload is also erased, so later launches fall back directly.
		if ((null == imageBytes) || (imageBytes.length == 0)) {
			this.image = GalleryCatalog.loadImage("/s", false);

		} else {
			try {
				image = Image.createImage(imageBytes, 0, imageBytes.length);
			} catch (Exception imgEx) {
				DatabaseManager.getSettings().setSplashImage(null, null);
				this.image = GalleryCatalog.loadImage("/s", false);
			}
		}

		if (null != image) {
			// scale is how many times wider the image is than the canvas, at least 1. A 480-wide
			// image on a 240-wide canvas gives 2. A 200-wide one gives 0, which becomes 1.
			scale = image.getWidth() / this.getWidth();
			scale = (scale == 0) ? 1 : scale;
		}

		// Any failure in reading the sound or in creating or starting either player is swallowed,
		// leaving the splash silent.
		try {
			byte[] soundBytes = null;
			if (!store.isOpen()) {
				store.open();
				wasClosed = true;
			}
			soundBytes = store.getSplashSound();
			if (wasClosed)
				store.close();
			if ((soundBytes != null) && (soundBytes.length > 0)) {
				player = Manager.createPlayer(new ByteArrayInputStream(
						soundBytes), mimeType);
				player.addPlayerListener(this);
				player.realize();
				player.start();
			} else {
				// Without a stored sound, the bundled tune rotates 1 → 2 → 3 → 1. The choice is
				// saved via setTuneNumber, so each launch plays the next one. Any other stored value
				// is used unchanged.
				String provider = store.getTuneNumber();
				if (provider == null) {
					provider = "1";
				} else if (provider.equals("1")) {
					provider = "2";
				} else if (provider.equals("2")) {
					provider = "3";
				} else if (provider.equals("3")) {
					provider = "1";
				}
				this.player = Manager.createPlayer(getClass()
						.getResourceAsStream("/s" + provider + ".mid"),
						this.mimeType);
				player.addPlayerListener(this);
				player.realize();
				player.start();
				store.setTuneNumber(provider);
			}

		} catch (Exception me) {
		}
	}

	/**
	 * Only a decodable late image is kept. An undecodable one is erased from settings, and the
	 * splash then ends after 5 seconds as if none was stored.
	 */
	private final void loadLateImage() {
		RecordStoreCache store = DatabaseManager.getSettings();
		byte[] imageBytes = null;

		imageBytes = store.getLateImage();

		if ((null == imageBytes) || (imageBytes.length == 0)) {
			return;

		} else {

			try {
				lateImage = Image.createImage(imageBytes, 0, imageBytes.length);

				return;

			} catch (Exception imgEx) {
				DatabaseManager.getSettings().setLateImage(null, null);
				lateImage = null;
				return;
			}
		}
	}

	public final void finish() {
		try {
			if (player != null) {
				// Stopping may also deliver STOPPED to playerUpdate, which closes the player as
				// well. closePlayer clears player after closing, and it checks for null first.
				player.stop();
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
		closePlayer();
		image = null;
		if (null != timer) {
			timer.cancel();
			timer = null;
		}

		Display display = Display.getDisplay(midlet);
		display.setCurrent(midlet.listScreen);
		midlet.listScreen.repaintView();
	}

	public final void paint(Graphics graphics) {
		if (firstPaint && null == timer) {
			TimerTask screenRefresher = new TimerTask() {
				public final void run() {
					tickCount++;
					// The second tick, about 200 ms after the first paint, runs midlet.initialize
					// and loads the late image on the timer thread. A failure there is ignored,
					// and that tick skips its repaint.
					if (tickCount == 2) {
						try {
							midlet.initialize();
							loadLateImage();
						} catch (Exception e) {
							return;
						}

					} else {
						repaint();
					}
					

				}

			};
			this.timer = new Timer();
			timer.schedule(screenRefresher, 0L, 200L);
			firstPaint = false;
			// startTime is taken at the first paint, so both timeouts count from when the splash
			// is first drawn, not from construction.
			startTime = System.currentTimeMillis();
		}
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.setColor(255, 0, 0);
		if (null != image) {

			graphics.drawImage(image, getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
		}

		// Once 5 seconds have passed, a late image replaces the splash image on a white
		// background.
		if ((lateImage != null) && (System.currentTimeMillis() - startTime > 5000L)) {

			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, getWidth(), getHeight());

			graphics.drawImage(lateImage, getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);

		}

		// These timeout checks run only inside paint, so the timer's repaints are what drive the
		// switch to the list screen.
		if (lateImage == null && (System.currentTimeMillis() - startTime > 5000L)) {
			finish();
			return;
			
		} else if((lateImage!=null) && (System.currentTimeMillis() - startTime > 10000L)) {
			finish();
		}

		return;
		
	}



	/**
	 * Events are compared by identity. Both end of media and a stop release the player, so the
	 * tune plays once.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if ((event == PlayerListener.END_OF_MEDIA)
				|| (event == PlayerListener.STOPPED)) {
			closePlayer();
		}
	}

	private final void closePlayer() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
