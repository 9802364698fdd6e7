import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender extends Canvas implements Runnable, CommandListener {

	String text = null;
	String number = null;
	Thread worker = null;
	Boolean lock = new Boolean(true);
	private GalleryMidlet midlet = null;

	public SmsSender(String code, String text, String number,
			GalleryMidlet midlet) {
		super();

		this.text = text;
		this.number = number;
		this.midlet = midlet;

	}

	public final void start() {
		launch();
	}

	/**
	 * This screen becomes current before the send starts, so a send that fails at once still
	 * returns to the image screen.
	 */
	private final void launch() {
		Display display = Display.getDisplay(midlet);
		display.setCurrent(this);
		worker = new Thread(this);
		worker.start();
	}

	public final void paint(Graphics g) {

		// The text is centred on the screen width. For example, on a screen 320 pixels high,
		// txtHeight is 152, the first baseline falls at 144 and the second line's top at 176, each
		// 16 pixels from mid-height.
		final int W = getWidth() - 40;

		final int txtHeight = getHeight() / 2 - 16 / 2;
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC,
				Font.SIZE_MEDIUM));

		g.drawString("Sending SMS...", 20 + W / 2, txtHeight - 8,
				Graphics.BASELINE | Graphics.HCENTER);
		g.drawString("Please wait", 20 + W / 2, txtHeight + 16 + 8,
				Graphics.TOP | Graphics.HCENTER);

		g.setColor(0xffffff);
		g.setGrayScale(255);
	}

	/**
	 * Success dispatches exitCommand. Any failure returns to the image screen with an empty
	 * argument. The connection is closed and worker is cleared under lock in both cases.
	 */
	public final void run() {
		MessageConnection conn = null;
		TextMessage tm;

		try {
			conn = (MessageConnection) Connector.open("sms://" + number);
			tm = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			tm.setAddress("sms://" + number);
			tm.setPayloadText(text);
			conn.send(tm);
			midlet.commandAction(midlet.exitCommand, this);

		} catch (SecurityException e) {
			midlet.showImageScreen("");
		} catch (InterruptedIOException e) {
			midlet.showImageScreen("");
		} catch (Exception e) {
			midlet.showImageScreen("");
		}
		try {
			if (null != conn)
				conn.close();
		} catch (Exception e) {
		}
		synchronized (lock) {
			if (null != worker) {
				lock.notify();
				worker = null;
			}
		}
	}

	/**
	 * Every command is passed on with this screen as the source, whichever displayable delivered
	 * it.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		midlet.commandAction(command, this);
	}
}
