/*
 * Shows a full-screen wait screen while a thread, started by the constructor, runs the load or
 * navigation that the message asks for. The message picks the heading. A 300 ms timer, started on
 * the first paint, advances the dot animation. cancelLoading clears the message, stops the timer
 * and then blocks on threadLock until run's finally block signals that the thread is done. While
 * the Cancel label is shown, a key press can forward to the midlet's cancel command.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class LoadingCanvas extends FullCanvas implements Runnable {

    //message itself
    String message = null;
    //animation fields
    Timer animationTimer = null;
    /**
     * Monitor that cancelLoading holds while it cancels and clears animationTimer.
     */
    Boolean timerLock = new Boolean(true);
    //loading thread fields
    Thread loaderThread = null;
    /**
     * Monitor shared by cancelLoading and run; a non-null loaderThread under this lock means the
     * load is still running.
     */
    Boolean threadLock = new Boolean(true);
    //displayable to go to, when loading complete
    public Displayable nextDisplayable = null;
    //reference to Loader with which we interoperate
    private Gallery loader = null;
    //animation state
    private boolean firstPaint = true;
    /**
     * Ticked every 300 ms by the animation task; counter % 4 decides how many dots follow "Please
     * wait".
     */
    private int counter = 1;
    //whether to automatically return, once loading done
    private boolean autoReturn = false;
    //whether this canvas is being dismissed
    public boolean dismissed = false;
    private Image headerImage;
    private Image backgroundImage;

    private MGMidlet midlet;
    private boolean showCancel;

    /**
     * Cycles 0 to 3, moving on once every seven ticks, when counter % 7 is 0.
     */
    private int offset = 0;


    public LoadingCanvas(String msg, Displayable nextDisplayable, Gallery loader, boolean autoReturn, MGMidlet midlet) {
        this.message = msg;
        this.nextDisplayable = nextDisplayable;
        this.loader = loader;
        this.autoReturn = autoReturn;
        this.midlet = midlet;

        try {
            // If either image fails to load, both are nulled, and paint then draws neither.
            this.headerImage = Parser.loadImage("/p0f", true);
            this.backgroundImage = Parser.loadImage("/bg", true);
        } catch (Exception e) {
            this.headerImage = null;
            this.backgroundImage = null;
        }

        // Loading starts here, as soon as the canvas is built, whether or not it has been shown
        // yet.
        this.loaderThread = new Thread(this);
        this.loaderThread.start();
    }

    public void showCancel() {
        this.showCancel = true;
    }

    public void hideCancel() {
        this.showCancel = false;
    }

    public boolean isAutoReturn() {
        return autoReturn;
    }

    public String getMessage() {
        return this.message;
    }

    //stop the timer and wait for the loader thread
    public void cancelLoading() {
        //nullify message
        if (null != this.message) {
            // With message null, paint returns right after filling the screen white, so a
            // cancelled canvas shows a blank screen.
            this.message = null;
        }

        synchronized (timerLock) {
            if (null != this.animationTimer) {
                this.animationTimer.cancel();
                this.animationTimer = null;
            }
        }


        synchronized (this.threadLock) {
            if (null != this.loaderThread) {
                try {
                    // Blocks until run's finally block notifies; if the thread has already
                    // finished, loaderThread is null and the wait is skipped.
                    this.threadLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }

    }

    public void paint(Graphics g) {
        // firstPaint stays false after this, so a timer cancelled by cancelLoading is never
        // restarted.
        if (this.firstPaint && null == this.animationTimer) {
            TimerTask animationTask = new TimerTask() {
                public void run() {
                    counter++;
                    if (counter % 7 == 0) {
                        offset++;
                        offset = offset % 4;
                    }
                    repaint();
                }

            };
            this.animationTimer = new Timer();
            this.animationTimer.schedule(animationTask, 0, 300);

            this.firstPaint = false;
        }

        int curWidth = this.getWidth();

        int offsetX = 0;

        String heading = null;
        //render status overlay
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0, 0, 0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
        StringBuffer headingDotsBF = null;
        // A local copy, so a concurrent cancelLoading nulling the field cannot break the rest of
        // this paint.
        String immutStr = this.message;
        if (null == immutStr) {
            return;
        }
        // For example, "-1abc" gives "Updating content", only the exact "-2" gives "Updating
        // information", and "-3x" gives "Searching"; anything else, such as "-2x", gives "Getting
        // content".
        if (immutStr.startsWith("-1")) {
            heading = "Updating content";
        } else if (immutStr.equals("-2")) {
            heading = "Updating information";
        } else if (immutStr.startsWith("-3")) {
            heading = "Searching";
        } else {
            heading = "Getting content";
        }
        //resize if too big
        if (g.getFont().stringWidth(heading) >= (this.getWidth() - 3)) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
        }
        headingDotsBF = new StringBuffer("Please wait");
        StringBuffer dotsLine = new StringBuffer("Please wait");
        // Appends a dot for each x up to counter % 4: counter 6 gives 6 % 4 = 2 and three dots,
        // counter 4 gives one. dotsLine always gets four dots.
        for (int x = 0; x < 4; x++) {
            if (x <= (this.counter % 4)) {
                headingDotsBF.append((x <= this.counter % 4) ? "." : " ");
            }
            dotsLine.append(".");
        }


        // The background and header are drawn over the white fill, and the text is drawn on top of
        // them.
        if (this.backgroundImage != null && this.headerImage != null) {
            g.drawImage(this.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(this.headerImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        int hOffset = 30;
        g.drawString(heading, offsetX + (curWidth / 2), 3 + hOffset + 3, Graphics.TOP | Graphics.HCENTER);
        // Left-aligned at the position that would centre the full four-dot line, so the text does
        // not move as dots are added.
        g.drawString(headingDotsBF.toString(), (curWidth / 2) - (g.getFont().stringWidth(dotsLine.toString()) / 2), 3 + hOffset + 3 + g.getFont().getHeight() + 3, Graphics.TOP | Graphics.LEFT);

        headingDotsBF = null;

        System.gc();

        g.setColor(255, 255, 255);
        g.setGrayScale(255);

        // The Cancel label goes in the bottom-right corner, 4 pixels in, in white small system
        // font.
        if (this.showCancel) {
            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("Cancel", this.getWidth() - 4, this.getHeight() - 4, Graphics.BASELINE | Graphics.RIGHT);
        }
    }

    public void run() {
        try {
            //begin loading
            if (this.message.startsWith("-1")) {
                // Messages starting with "-1" go to load; every other message goes to navigate.
                this.loader.load(this.message);
            } else {
                this.loader.navigate(this.message, true);
            }
        } finally {
            //release the thread waiting in cancelLoading, even when the load threw or a cancel
            //already cleared the message
            synchronized (this.threadLock) {
                // The null check together with nulling loaderThread makes the notify happen once
                // and tells cancelLoading not to wait any longer.
                if (null != this.loaderThread) {
                    this.threadLock.notify();
                    this.loaderThread = null;
                }
            }
        }
    }

    public void keyPressed(int keyCode) {
        // Key code -7 acts only while the Cancel label is shown.
        if (keyCode == -7 && this.showCancel) {
            this.midlet.commandAction(this.midlet.cancelLoadCommand, this);
        }
    }
}
