/*
 * Full-screen wait screen that runs a load for a status code on its own thread while animating a
 * "Please wait" line. The constructor and reload each start a worker that passes code to the
 * GalleryCache. The first paint starts a 300 ms timer that advances frame and repaints. dispose
 * clears code, which blanks later paints, cancels the timer and blocks until run has finished and
 * notified workerLock. The right soft key forwards cancelCommand to the midlet only while a Cancel
 * or Skip label is shown.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class LoadingScreen extends FullCanvas implements Runnable {
	String code = null;
	Timer timer = null;
	Boolean timerLock = new Boolean(true);
	Thread worker = null;
	/**
	 * Monitor that run notifies and dispose waits on. worker is cleared under it, so a dispose
	 * that finds worker null does not wait at all.
	 */
	Boolean workerLock = new Boolean(true);
	public Displayable nextScreen = null;
	private GalleryCache loader = null;
	private boolean firstPaint = true;
	private int frame = 1;
	private int cycle = 0;
	private GalleryMidlet midlet;
	private boolean cancelable;
	private boolean skippable;

	public LoadingScreen(String code, Displayable nextScreen,
			GalleryCache loader, GalleryMidlet midlet) {
		super();
		this.code = code;
		this.nextScreen = nextScreen;
		this.loader = loader;
		this.midlet = midlet;
		this.worker = new Thread(this);
		worker.start();
	}

	/**
	 * Cancel and Skip are exclusive: enabling one clears the other, and paint checks cancelable
	 * first.
	 */
	public final void enableCancel() {
		this.cancelable = true;
		this.skippable = false;
	}

	public final void enableSkip() {
		this.skippable = true;
		this.cancelable = false;
	}

	public final void disableCancel() {
		this.cancelable = false;
	}

	public final String getCode() {
		return code;
	}

	/**
	 * Clearing code first makes any later paint stop right after the white fill. The wait returns
	 * once the finally block in run notifies.
	 */
	public final void dispose() {
		if (null != code)
			code = null;
		synchronized (timerLock) {
			if (null != timer) {
				timer.cancel();
				timer = null;
			}
		}
		synchronized (workerLock) {
			if (null != worker) {
				try {
					workerLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public final void paint(Graphics graphics) {
		// The refresh timer is created once, on the first paint, so the animation starts only when
		// the screen is first drawn.
		if (firstPaint && null == timer) {
			TimerTask screenRefresher = new TimerTask() {
				public final void run() {
					frame++;
					// every seventh frame advances the cycle, kept within 0..3
					if (frame % 7 == 0) {
						cycle++;
						cycle = cycle % 4;
					}
					repaint();
				}

			};
			this.timer = new Timer();
			timer.schedule(screenRefresher, 0L, 300L);
			firstPaint = false;
		}

		try {

			int txtHeight = getHeight() / 2 - 15;
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, getWidth(), getHeight());

			graphics.setColor(0xffffff);
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
			String statusText = null;
			// Reads code once into a local, so a dispose that clears the field during this paint
			// cannot null the value between the check and the prefix tests.
			String code = this.code;
			if (null == code) {
				return;
			}
			if (code.startsWith("-1") || code.startsWith("-4")) {
				statusText = "Updating content";
			} else if (code.startsWith("-5")) {
				statusText = "Searching";
			} else if (code.startsWith("-9")) {
				statusText = "Requesting content";
			} else {
				statusText = "Connecting to server";
			}

			// Falls back to the small font when the status line would leave less than 3 pixels of
			// the width.
			if (graphics.getFont().stringWidth(statusText) >= 
					getWidth() - 3) {
				graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
			}

			// The dot count is frame % 4 plus one: frame 6 gives 6 % 4 = 2, so i = 0, 1 and 2
			// append three dots. animatedDotsLine always gets four dots and fixes the left edge,
			// so the text stays still as dots come and go.
			StringBuffer animatedDots = new StringBuffer("Please wait");
			StringBuffer animatedDotsLine = new StringBuffer("Please wait");

			for (int i = 0; i < 4; i++) {
				if (i <= frame % 4) {

					animatedDots.append((i <= frame % 4) ? "." : " ");
				}
				animatedDotsLine.append(".");
			}

			if (midlet.backgroundImage != null) {
				graphics.drawImage(midlet.backgroundImage, 0, 0, Graphics.TOP
						| Graphics.LEFT);
			}
			if (midlet.headerImage != null) {
				graphics.drawImage(midlet.headerImage, 0, 0, Graphics.TOP
						| Graphics.LEFT);
			}

			graphics.setColor(0, 0, 0);
			txtHeight += 3;

			// x 120 is the centre of a 240-pixel-wide screen. The dot line sits one font height
			// plus 3 pixels below the status text.
			graphics.drawString(statusText, 120, txtHeight + 3,
					Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(animatedDots.toString(),
					120 - graphics.getFont().stringWidth(
							animatedDotsLine.toString()) / 2,
					txtHeight + 3 + graphics.getFont().getHeight() + 3,
					Graphics.TOP | Graphics.LEFT);

			System.gc();

			graphics.setColor(255, 255, 255);
			graphics.setGrayScale(255);
			if (this.cancelable) {
				graphics.setColor(0xffffff);
				graphics.setFont(GalleryCanvas.smallFont);
				graphics.drawString("Cancel", getWidth() - 4, getHeight()
						- GalleryCanvas.smallFont.getHeight(), Graphics.TOP
						| Graphics.RIGHT);
			} else if (this.skippable) {
				graphics.setColor(0xffffff);
				graphics.setFont(GalleryCanvas.smallFont);
				graphics.drawString("Skip", getWidth() - 4, getHeight()
						- GalleryCanvas.smallFont.getHeight(), Graphics.TOP
						| Graphics.RIGHT);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the worker thread. Afterwards, even when the load throws or dispose has already
	 * cleared code, it clears worker and wakes a dispose() that is waiting.
	 */
	public final void run() {
		try {
			// Codes starting "-1" start a fresh load. Every other code is queued with true as the
			// second argument.
			if (code.startsWith("-1")) {
				loader.startLoad(code);
			} else {
				loader.enqueue(code, true);
			}
		} finally {
			synchronized (workerLock) {
				if (null != worker) {
					workerLock.notify();
					worker = null;
				}
			}
		}

	}

	public final void keyPressed(int keyCode) {
		// -7 is the right soft key
		if (keyCode == -7) {
			if (this.cancelable || this.skippable) {
				midlet.commandAction(midlet.cancelCommand, this);
				return;
			}
		}
	}

	/**
	 * Restarts the screen for a new code with Cancel off and Skip on, starting a new worker. The
	 * refresh timer from the first paint keeps running.
	 */
	public final void reload(String code, Displayable nextScreen) {
		disableCancel();
		this.skippable=true;

		this.code = code;
		this.nextScreen = nextScreen;
		this.worker = new Thread(this);
		worker.start();
	}
}
