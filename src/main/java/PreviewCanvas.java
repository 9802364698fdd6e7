/*
 * Full-screen preview that either plays an item's bytes as MIDI or decodes them as a PNG,
 * depending on whether the kind is "tone", ignoring case. Playback starts at once. The player's
 * events are handed to the display thread through callSerially: END_OF_MEDIA closes the player and
 * CLOSED leaves the screen. After a 200 ms delay, a 100 ms timer closes the player and cancels
 * itself once the canvas is no longer shown. Keys end the preview either by closing the player or,
 * when there is none, by running the CLOSED handling directly.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays a tone or shows an image. Once the player reports CLOSED, it returns to the image screen,
 * or for the older gallery to the item's page.
 */
public final class PreviewCanvas extends FullCanvas implements PlayerListener {

	/**
	 * Each constructor sets only one of midlet and mgMidlet. Event handling uses whichever is
	 * non-null.
	 */
	private GalleryMidlet midlet = null;
	private MGMidlet mgMidlet = null;
	private InputStream audioStream = null;
	private String mimeType = null;
	private boolean failed;
	private Player player = null;
	/**
	 * True from the point where load picks a tone until startPlayback returns. While it is set,
	 * the timer task does nothing.
	 */
	private boolean loading = false;
	private Image image = null;
	private int width;
	private int height;
	Timer timer;

	public PreviewCanvas(byte data[], ToneItem item, GalleryMidlet midlet) {
		this.midlet = midlet;
		load(data, item.kind);
	}

	/**
	 * Tone preview of the older gallery: plays the item's bytes from the preview cache and returns
	 * to the item's page when the player closes.
	 */
	public PreviewCanvas(PaidItem item, MGMidlet midlet) {
		this.mgMidlet = midlet;
		load(DataStores.getFileStore().get(item.id), "tone");
	}

	/**
	 * Any kind other than "tone" is treated as an image. Undecodable image bytes make createImage
	 * throw out of the constructor.
	 */
	private final void load(byte data[], String kind) {
		if (kind.toLowerCase().equals("tone")) {
			mimeType = "audio/midi";
			audioStream = new ByteArrayInputStream(data);
			loading = true;
		} else {
			mimeType = "image/png";
			image = Image.createImage(data, 0, data.length);
		}
		// Layout uses a fixed 240 by 320 area, not the canvas size.
		width = 240;
		height = 320;
		failed = false;
		if (loading) {
			startPlayback();
		}
		timer = new Timer();
		// The first run comes after 200 ms, then every 100 ms. Once the canvas is hidden,
		// stopPlayback closes any player and cancels this timer, ending the polling.
		timer.schedule(new TimerTask() {
			public final void run() {
				if (!loading) {
					if (!isShown()) {
						stopPlayback();
					}
				}
			}

		}, 200, 100L);
	}

	/**
	 * Any error while creating, realizing or starting the player sets failed. That switches paint
	 * to the error text and lets the right soft key go back. loading is cleared either way.
	 */
	public final void startPlayback() {
		try {
			player = Manager.createPlayer(audioStream, mimeType);
			player.addPlayerListener(this);
			player.realize();
			player.start();
		} catch (IOException e) {
			failed = true;
		} catch (MediaException e) {
			failed = true;
		} catch (SecurityException e) {
			failed = true;
		} catch (Exception e) {
			failed = true;
		}
		loading = false;
		repaint();
	}

	public final void playerUpdate(final Player player, final String event,
			final Object data) {
		// Player events arrive on a media thread. callSerially runs the handling in order with
		// paint and key events, so screen changes happen there.
		Display display = Display.getDisplay(null != midlet ? midlet : mgMidlet);
		display.callSerially(new Runnable() {
			public final void run() {
				handlePlayerEvent(player, event, data);
			}

		});

	}

	private final void handlePlayerEvent(Player player, String eventName,
			Object eventData) {
		// Events are compared by identity with the PlayerListener constants. Closing at
		// END_OF_MEDIA makes the player report CLOSED, which then leaves the screen.
		if (eventName == PlayerListener.END_OF_MEDIA) {
			player.close();
		} else if (eventName == PlayerListener.CLOSED) {
			this.player = null;
			// The older gallery returns to its details page with an empty argument. Otherwise the
			// image screen becomes current.
			if (null != mgMidlet)
				mgMidlet.showDetails("");
			else
				Display.getDisplay(midlet).setCurrent(midlet.imageScreen);
		}
	}

	private final void stopPlayback() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (player != null) {
			player.close();
			player = null;
		}

	}

	public final void paint(Graphics graphics) {
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		if (midlet != null && midlet.backgroundImage != null) {
			graphics.drawImage(midlet.backgroundImage, 0, 0, Graphics.TOP
					| Graphics.LEFT);
		}
		if (midlet != null && midlet.headerImage != null) {
			graphics.drawImage(midlet.headerImage, 0, 0, Graphics.TOP
					| Graphics.LEFT);
		}
		// A running tone shows Stop in the centre. A failed tone shows the error text with Back at
		// the right.
		if (mimeType.equals("audio/midi")) {
			if (!failed) {
				graphics.setColor(0x000000);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				graphics.drawString("Playing preview..", width / 2, height / 2,
						Graphics.BASELINE | Graphics.HCENTER);
				graphics.setColor(0xffffff);
				graphics.setFont(GalleryCanvas.smallFont);
				graphics.drawString("Stop", width / 2,
						(height - GalleryCanvas.smallFont.getHeight()), Graphics.TOP
								| Graphics.HCENTER);
			} else {
				graphics.setColor(0x000000);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				graphics.drawString("Unable to preview.", width / 2,
						height / 2, Graphics.BASELINE | Graphics.HCENTER);
				graphics.setColor(0xffffff);
				graphics.setFont(GalleryCanvas.smallFont);
				graphics.drawString("Back", width - 2,
						(height - GalleryCanvas.smallFont.getHeight()), Graphics.TOP
								| Graphics.RIGHT);
			}
		} else if (mimeType.equals("image/png")) {
			graphics.setColor(0x00000000);
			if (image != null) {
				graphics.drawImage(image, width / 2, height / 2,
						Graphics.VCENTER | Graphics.HCENTER);
			} else {
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				graphics.drawString("No Preview", width / 2, height / 2,
						Graphics.BASELINE | Graphics.HCENTER);
			}
			graphics.setColor(0xffffff);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.drawString("Back", width - 2,
					(height - GalleryCanvas.smallFont.getHeight()), Graphics.TOP
							| Graphics.RIGHT);

		}
	}

	public final void keyPressed(int keyCode) {
		// FIRE leaves any preview that has not failed, tone or image alike.
		int action = getGameAction(keyCode);
		// -7 is the right soft key, labelled Back on an image or a failed tone. With no player to
		// close, no CLOSED event follows, so the screen goes back here as CLOSED does.
		if (((action == FIRE) && !failed) || (keyCode == -7 && (failed || null != image))) {
			if (null == player)
				handlePlayerEvent(null, PlayerListener.CLOSED, null);
			// Closing an existing player here leads to the CLOSED event that switches screens. The
			// poll timer is cancelled too.
			stopPlayback();
		}
		repaint();
	}
}
