/*
 * Shows the detail page for one catalogue item on a full-screen canvas and turns key presses into
 * actions through the midlet. The constructor fixes the back target and whether a Preview row
 * exists. paint draws a background and header image, the item name, the first price field and a
 * vertical menu whose highlighted row is the selected index. keyPressed moves that index within
 * its range and, on fire, sends the midlet's preview or purchase command or opens the terms
 * screen. For a free item it shows an exit confirmation alert instead, whose Ok opens the item's
 * id as web content.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DownloadCanvas extends FullCanvas implements CommandListener
{
  /**
   * The item's type, price, free flag, name and image path drive every part of the page.
   */
  private PaidItem item = null;
   private MediaItem listing = null;
  private MGMidlet midlet = null;
  private boolean hasPreview = false;
  /**
   * Index of the highlighted menu row: 0 is Preview, 1 is Download or the free download, and 2 is
   * Purchase terms, which only paid items have.
   */
  private int selected = 1;
  private int width,height;
  /**
   * The constructor sets exactly one of these two flags; it picks which midlet command the right
   * soft key sends and makes the Back label appear.
   */
  private boolean backToStore = false;
  private boolean backToList = false;
  /**
   * Shown before a free download; this canvas is its command listener, so Ok and Cancel arrive in
   * commandAction below.
   */
  private Alert exitAlert = new Alert("Mobile Gallery","Program must now exit for download to proceed.",null,AlertType.CONFIRMATION);
  private Command okCommand = new Command("Ok",Command.OK,1);
  private Command cancelCommand = new Command("Cancel",Command.CANCEL,1);

  public DownloadCanvas(MGMidlet midlet,PaidItem item,MediaItem listing,boolean listBack)
  {
     this.listing = listing;
    this.item = item;
    this.midlet = midlet;
    this.exitAlert.addCommand(this.okCommand);
    this.exitAlert.addCommand(this.cancelCommand);
    this.exitAlert.setCommandListener(this);
    // The size is read once here and later used for the name truncation and the position of the
    // Back label.
    width = getWidth();
    height = getHeight();
    if (listBack)
      backToList = true;
    else
      backToStore = true;

    // Only types "4" and "2" offer a preview, and then the highlight starts on it.
    if (("4".equals(item.getType()))
        || ("2".equals(item.getType())))
    {
      hasPreview = true;
      selected = 0;
    }
  }

  public void paint(Graphics g)
  {
    // Paint background
    g.setColor(255,255,255);
    g.fillRect(0,0,getWidth(),getHeight());
    g.setColor(0,0,0);
    int ypos = 4;
    Image img = null;
    int xadj = 6;

    try
    {
      // A failure loading either image is swallowed by the empty catch below, which leaves ypos at
      // 4, so the text starts near the top instead of below the header.
      img = Parser.loadImage("/bg",true);
      g.drawImage(img,0,0,Graphics.TOP | Graphics.LEFT);
      // Image paths "/p5" to "/p8" all share the "/p2f" header image; any other path gets its
      // own name with "f" added.
      if (item.imagePath.equals("/p5") || item.imagePath.equals("/p6")
        || item.imagePath.equals("/p7") || item.imagePath.equals("/p8"))
        img = Parser.loadImage("/p2f",true);
      else
    	  img = Parser.loadImage(item.imagePath + "f",true);
      // The header is centred horizontally at the top and pushes the following text down by its
      // own height.
      g.drawImage(img,getWidth()/2,0,Graphics.TOP | Graphics.HCENTER);
      ypos += img.getHeight();
      img = null;
      System.gc();
    }
    catch (Exception e)
    {
      ;
    }

    // Paint item name
    int yskip = 3,vskip = 3;
    g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
    // The name is drawn in bold small type, cut to fit width - 10 pixels and centred.
    g.drawString(GalleryCanvas.truncateText(item.name,Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL),width - 10,20),
      width/2,ypos,Graphics.TOP | Graphics.HCENTER);
    img = null;
    ypos += (g.getFont().getHeight() + yskip);

    // Display the price
    g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
    int pos1 = 0,pos2 = 0;
    String temp = null;
    // Price is a comma-separated list and only the first field is shown, e.g. "1.99,EUR" prints
    // "Price: 1.99". Free items show no price.
    if ((null != item.price) && (item.price.length() > 0) && (!(item.free)))
    {
      pos1 = item.price.indexOf(",",0);
      if (pos1 > -1)
      {
        temp = item.price.substring(0,pos1);
        pos1++;
      }
      else
        temp = item.price.substring(0);
      g.drawString("Price: " + temp,xadj,ypos,
        Graphics.TOP | Graphics.LEFT);
      ypos += (g.getFont().getHeight() + vskip);
      if ((pos1 >= 0) && (pos1 < item.price.length()))
      {
        pos2 = item.price.indexOf(",",pos1);
        if (pos2 > -1)
        {
          temp = item.price.substring(pos1,pos2);
          pos1 = pos2 + 1;
        }
        else
        {
          temp = item.price.substring(pos1);
          pos1 = pos2;
        }

      }
    }

    // Paint menu options
    if (item.free)
    {
      g.setColor(0,0,0);
      g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_UNDERLINED,Font.SIZE_SMALL));
      // A highlighted row is a blue box as wide as the plain-font text plus 3 and as tall as the
      // font plus 1, starting 2 pixels up and left, with white text on it. Other rows are black
      // and underlined, and each row moves ypos down by the font height plus 3.
      if (hasPreview)
      {
        temp = "Preview";
        if (selected == 0)
        {
          g.setColor(0,0,223);
          g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
          g.fillRect(xadj - 2,ypos - 2,g.getFont().substringWidth(temp,0,temp.length()) + 3,g.getFont().getHeight() + 1);
          g.setColor(255,255,255);
          g.drawString(temp,xadj,ypos,Graphics.TOP | Graphics.LEFT);
          ypos += (g.getFont().getHeight() + yskip);
        }
        else
        {
          g.setColor(0,0,0);
          g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_UNDERLINED,Font.SIZE_SMALL));
          g.drawString(temp,xadj,ypos,Graphics.TOP | Graphics.LEFT);
          ypos += (g.getFont().getHeight() + yskip);
        }
      }
      temp = "Get your free download";
      if (selected == 1)
      {
        g.setColor(0,0,223);
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        g.fillRect(xadj - 2,ypos - 2,g.getFont().substringWidth(temp,0,temp.length()) + 3,g.getFont().getHeight() + 1);
        g.setColor(255,255,255);
        g.drawString(temp,xadj,ypos,Graphics.TOP | Graphics.LEFT);
        ypos += (g.getFont().getHeight() + yskip);
      }
      else
      {
        g.setColor(0,0,0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_UNDERLINED,Font.SIZE_SMALL));
        g.drawString(temp,xadj,ypos,Graphics.TOP | Graphics.LEFT);
        ypos += (g.getFont().getHeight() + yskip);
      }
    }
    else
    {
      // Paid items add a third row, Purchase terms, so selected can reach 2 on this branch.
      if (hasPreview)
      {
        temp = "Preview";
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_UNDERLINED,Font.SIZE_SMALL));
        if (selected == 0)
        {
          g.setColor(0,0,223);
          g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
          g.fillRect(xadj - 2,ypos - 2,g.getFont().substringWidth(temp,0,temp.length()) + 3,g.getFont().getHeight() + 1);
          g.setColor(255,255,255);
          g.drawString(temp,xadj,ypos,Graphics.TOP | Graphics.LEFT);
          ypos += (g.getFont().getHeight() + yskip);
        }
        else
        {
          g.setColor(0,0,0);
          g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_UNDERLINED,Font.SIZE_SMALL));
          g.drawString(temp,xadj,ypos,Graphics.TOP | Graphics.LEFT);
          ypos += (g.getFont().getHeight() + yskip);
        }
      }
      temp = "Download";
      if (selected == 1)
      {
        g.setColor(0,0,223);
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        g.fillRect(xadj - 2,ypos - 2,g.getFont().substringWidth(temp,0,temp.length()) + 3,g.getFont().getHeight() + 1);
        g.setColor(255,255,255);
        g.drawString(temp,xadj,ypos,Graphics.TOP | Graphics.LEFT);
        ypos += (g.getFont().getHeight() + yskip);
      }
      else
      {
        g.setColor(0,0,0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_UNDERLINED,Font.SIZE_SMALL));
        g.drawString(temp,xadj,ypos,Graphics.TOP | Graphics.LEFT);
        ypos += (g.getFont().getHeight() + yskip);
      }
      temp = "Purchase terms";
      if (selected == 2)
      {
        g.setColor(0,0,223);
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        g.fillRect(xadj - 2,ypos - 2,g.getFont().substringWidth(temp,0,temp.length()) + 3,g.getFont().getHeight() + 1);
        g.setColor(255,255,255);
        g.drawString(temp,xadj,ypos,Graphics.TOP | Graphics.LEFT);
        ypos += (g.getFont().getHeight() + yskip);
      }
      else
      {
        g.setColor(0,0,0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_UNDERLINED,Font.SIZE_SMALL));
        g.drawString(temp,xadj,ypos,Graphics.TOP | Graphics.LEFT);
        ypos += (g.getFont().getHeight() + yskip);
      }
    }
    // Since the constructor always sets one of the two flags, this holds on every paint; the label
    // is white and right-aligned 10 pixels above the bottom edge.
    if (backToStore || backToList)
    {
      g.setColor(0x00ffffff);
      g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
      g.drawString("Back",width - 1,height - 10,Graphics.TOP | Graphics.RIGHT);
    }
  }

  protected void keyPressed(int keyCode)
  {
    // getGameAction maps device keys to FIRE, UP and DOWN; the raw key code is checked on its own
    // for the right soft key.
    int action = getGameAction(keyCode);

    // Right soft key goes back
    if (keyCode == -7)
    {
      // This check is not part of the else chain below, so after the back command is sent the same
      // key press still goes through the game-action checks.
      if (backToStore)
        midlet.commandAction(midlet.backCommand,this);
      else if (backToList)
        midlet.commandAction(midlet.backToSiteCommand,this);
    }

    if (action == Canvas.FIRE)
    {
      Command cmd = null;
      // On row 1 a free item does not download at once; it first shows the exit alert, whose text
      // says the program must exit.
      if (item.free)
      {
        if (selected == 0)
        {
          cmd = midlet.previewCommand;
          midlet.commandAction(cmd,this);
        }
        else if (selected == 1)
        {	// a free download, show launch warning dialog
          showExitAlert();
        }
      }
      else if (selected == 0)
      {
        // On a paid item the rows below 0 and 1 can only be row 2, so the final else opens the
        // terms.
        cmd = midlet.previewCommand;
        midlet.commandAction(cmd,this);
      }
      else if (selected == 1)
      {
        cmd = midlet.purchaseCommand;
        midlet.commandAction(cmd,this);
      }
      else
        midlet.showTerms();
    }
    else if (action == Canvas.UP)
    {
      // The lowest row is 0 only when a Preview row exists, and free and paid items give the same
      // result. Example: a paid item without a preview stays on row 1 when UP is pressed, while
      // with a preview it moves to 0.
      int minval = 1;
      if (item.free)
      {
        if (hasPreview)
          minval = 0;
      }
      else if (hasPreview)
        minval = 0;
      selected = Math.max(minval,selected - 1);
      repaint();
 }
    else if (action == Canvas.DOWN)
    {
      // Free items have two rows, so the top index is 1; paid items have three, so it is 2. DOWN
      // stops at that index.
      if (item.free)
        selected = Math.min(1,selected + 1);
      else
        selected = Math.min(2,selected + 1);
      repaint();
    }
  }

  public void showExitAlert()
  {
    // The alert goes on screen with this canvas given as the displayable to follow it; its own Ok
    // and Cancel commands are handled in commandAction.
    Display.getDisplay(midlet).setCurrent(this.exitAlert,this);
  }

  /**
   * Listener for the exit alert only: Ok opens the item's id as web content, Cancel comes back
   * to this page.
   */
  public void commandAction(Command cmd,Displayable disp)
  {
    if (cmd == this.okCommand)
      midlet.openWebContent(item.id);
    else if (cmd == this.cancelCommand)
      Display.getDisplay(midlet).setCurrent(this);
  }
}
