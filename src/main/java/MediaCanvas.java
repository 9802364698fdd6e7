/*
 * Builds a splash screen that shows an image and plays a sound from the moment it is constructed.
 * The image comes from the splash bytes in the state store; if those are empty or cannot be
 * decoded, it falls back to the bundled "/s" image, and undecodable stored bytes are cleared. The
 * sound is the stored splash sound played as MIDI, or else a bundled tune picked by the stored
 * tune number. reloadImage stops the animation and the player, toggles the stored tune and swaps
 * in the stored late image if it decodes. The player closes itself when playback ends or stops.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * A canvas that shows the stored splash image and plays the stored or bundled sound.
 */
public class MediaCanvas extends FullCanvas implements PlayerListener  {

    private Player player = null;
    private String mimeType = "audio/midi";
    long startTime;

    private Image image = null;
    private int tick = 0;
    private int scale = 1;
    private Timer timer = null;
    private boolean animate = true;


    public MediaCanvas() {
        super();
				//load static launch screen data
				MetaStore ms = DataStores.getStateStore();
                        // Despite its name, this is true when this constructor opened the store,
                        // and so must close it.
                        boolean wasOpen = false;
                if (!ms.isOpen()) {
                    ms.open();
                    wasOpen = true;
                }       
				byte[] iBuff = ms.readSplashImage();
				if (null == iBuff || iBuff.length == 0) {
						//load default splash screen
						this.image = Parser.loadImage("/s",false);
				} else {
						//construct image
						try {
								this.image = Image.createImage(iBuff,0,iBuff.length);
						} catch (Exception ex) {
								//reset stored image
								DataStores.getStateStore().writeSplashImage(null, null);
								this.image = Parser.loadImage("/s",false);
								
						}
				}
				iBuff = null;
				
        //set scale
        if (null != this.image) {
            // Integer ratio of image width to canvas width: 240 / 176 gives 1, and 100 / 176 gives
            // 0, which is raised to 1.
            this.scale = this.image.getWidth()/this.getWidth();
            this.scale = (this.scale == 0) ? 1 : this.scale;
        }

        try {
            this.startTime = System.currentTimeMillis();

            //load sound data
            byte[] sBuff = null;
            // The store opened at the top has not been closed since, so this normally finds it
            // already open.
            if (!ms.isOpen()) {
                ms.open();
                wasOpen = true;
            } 
            sBuff = ms.readSplashSound();
            if (sBuff != null && sBuff.length > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(sBuff);
                this.player = Manager.createPlayer(bais, mimeType);

                this.player.addPlayerListener(this);
                this.player.realize();
                this.player.start();
                // The store is closed only if this constructor opened it.
                if (wasOpen) ms.close();
            } else {
                if (!ms.isOpen()) {
                    ms.open();
                    wasOpen = true;
                }
                String tuneNumber = ms.getTuneNumber();
                // The store is closed before the bundled resource is opened.
                if (wasOpen) ms.close();
                // Without stored sound, only tune numbers "1" and "2" pick a bundled sound; any
                // other value plays nothing.
                if (tuneNumber == null || !(tuneNumber.equals("1") || tuneNumber.equals("2"))) {
                    return;
                }
                // The resource name is "F1" or "F2".
                player = Manager.createPlayer(MGMidlet.openResource("F" + tuneNumber), mimeType);
                this.player.addPlayerListener(this);
                this.player.realize();
                this.player.start();
            }
        }
        catch (Exception e) {
            // a store this constructor opened is closed when the sound cannot be played
            if (wasOpen) ms.close();
        }
    }

    /**
     * Returns true only when a stored late image decodes and replaces the current one; otherwise
     * the old image stays. paint restarts the timer only once, so cancelling it here ends the
     * animation for good.
     */
    public boolean reloadImage() {
        if (null != this.timer) {
            this.timer.cancel();
            this.timer = null;
        }

				// The store is opened here if needed so the tune can be toggled and the late image
				// read, and it is closed afterwards only if this method opened it.
				MetaStore ms = DataStores.getStateStore();
                boolean wasOpen = false;
                if (!ms.isOpen()) {
                    ms.open();
                    wasOpen = true;
                } 
				//toggle the tune number in store
				ms.toggleTune();

        System.gc();

        //stop player
        try {
            if (this.player != null) {
                // Stopping a started player sends a STOPPED event to playerUpdate, which closes
                // it.
                this.player.stop();
            }
        }
        catch (MediaException e) {
            e.printStackTrace();
        }

        //get locked data
        byte[] captureImage = null;
        captureImage = ms.readLateImage();
        if (wasOpen) ms.close();

        if (null != captureImage && captureImage.length != 0) {
            try {
                this.image = Image.createImage(captureImage, 0, captureImage.length);
                this.repaint();
                captureImage = null;
                return true;
            } catch (Exception ex) {
                // Undecodable late-image bytes are erased and the method returns false.
                DataStores.getStateStore().writeLateImage(null, null);
            }
        }

        return false;
    }


    public void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(255, 0, 0);
        if (null != this.image) {
            // The image is drawn from the left edge, centred vertically.
            g.drawImage(this.image, 0, this.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
        }
        
        // animate is cleared as soon as the 50 ms timer is started, so a later paint never creates
        // a second timer.
        if (this.animate && null == this.timer) {
            TimerTask tt = new TimerTask() {
                public void run() {
                    tick++;
                    repaint();
                }
            };
            this.timer = new Timer();
            this.timer.schedule(tt,0,50);
					  this.animate = false;
        }
    }

    public void playerUpdate(Player playerToUpdate, String event, Object eventData) {
        // Ending or stopping the media releases the player.
        if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED) {
            this.closePlayer();
        }
    }

    /**
     * Nulling after close means a repeated event, or a later stop in reloadImage, finds no player
     * and does nothing.
     */
    private void closePlayer() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
}
