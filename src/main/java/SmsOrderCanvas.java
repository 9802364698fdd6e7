/*
 * Guides the user through choosing a country and then an operator, both parsed from
 * Gallery.operatorList, and then sends the order text as an SMS. advance is the entry point: with
 * no Gallery.operatorAddress it shows the country list, or an operator alert when no list exists.
 * commandAction handles both list selections through the shared selectedCountry field, which
 * decides whether getOperatorNames returns countries or that country's operators. Once
 * selectOperator stores the address, advance starts a background send that exits the app on
 * success or goes back to the details view on failure.
 */
import java.io.InterruptedIOException;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Runs the SMS order: it picks a country, then an operator from Gallery.operatorList, then sends the
 * message on a background thread.
 */
class SmsOrderCanvas extends Canvas implements Runnable, CommandListener
{
  String messageText = null;
  /**
   * The destination number; it is replaced by the chosen operator's address before sending.
   */
  String address = null;
  Timer timer = null;
  Boolean started = new Boolean(true);
  Thread sendThread = null;
  /**
   * When a send finishes, run notifies any thread that is waiting on this object.
   */
  Boolean sendLock = new Boolean(true);
  private MGMidlet midlet = null;
  /**
   * This is null while the country list is showing. Once a country is picked it switches
   * getOperatorNames to listing that country's operators.
   */
  private String selectedCountry = null;

  public SmsOrderCanvas(String message,String address,
    MGMidlet midlet)
  {
    this.messageText = message;
    this.address = address;
    this.midlet = midlet;
  }

  public void advance()
  {
    // operatorAddress holds the chosen operator's address
    if (null == Gallery.operatorAddress) // hasn't been set yet
    {
      if (null == Gallery.operatorList) // no current order data
        midlet.showOperatorAlert();
      else // present a country list
        showCountryList();
    }
    else // operatorAddress has been set
    {	// need to launch sms command now
      startSending();
    }
  }

  /**
   * operatorList holds records separated by "|", in the form "country*op,address*op,address|".
   * Example: for "DE*A,123*B,456|" with name "B", the address becomes "456".
   */
  public boolean selectOperator(String name)
  {
    System.err.print("Operator chosen is " + name);
    if ((null != selectedCountry) && (null != name))
    {
      int a = -1,s = -1,e = -1,a1 = -1,e1 = -1;
      // The record may come first in the list, with no leading "|", so both forms are searched; s
      // ends just past the "*" after the country name, which is 3 in the example.
      if (Gallery.operatorList.startsWith(selectedCountry + "*"))
      {	// at the beginning this time
        s = 0 + (selectedCountry.length() + 1);
      }
      else
      {
        s = Gallery.operatorList.indexOf("|" + selectedCountry + "*");
        s += (selectedCountry.length() + 2);
      }
      e = Gallery.operatorList.indexOf("|",s);
      // Get the country option vector
      a1 = Gallery.operatorList.indexOf(name + ",",s) + (name.length() + 1);
      e1 = Gallery.operatorList.indexOf("|",a1);
      a = Gallery.operatorList.indexOf("*",a1);
      if (-1 == a)
        a = e1;
      Gallery.operatorAddress = Gallery.operatorList.substring(a1,Math.min(e1,a));
      this.address = Gallery.operatorAddress;
      return true;
    }
    return false;
  }

  private String[] getOperatorNames()
  {
    // With no country picked, this returns the country names. The array is sized by counting the
    // "|" record ends, and each entry is the text before a record's first "*". Example:
    // "DE*A,123*B,456|FR*C,789|" gives {"DE","FR"}.
    if (null == selectedCountry)
    {
      int nOpCount = 0,s,e;
      s = 0;
      e = Gallery.operatorList.length();
      while (s < e) // get operator count
      {
        s = Gallery.operatorList.indexOf("|",s);
        if (-1 == s)
          break;
        nOpCount++;
        s++;
      }
      String[] operators = new String[nOpCount];
      s = 0;
      int idx = 0;
      while (s < e)
      {
        int i = Gallery.operatorList.indexOf("*",s);
        int j = Gallery.operatorList.indexOf("|",s);
        if ((-1 == i) || (-1 == j))
          break;
        operators[idx++] = Gallery.operatorList.substring(s,i);
        s = j + 1;
      }
      return operators;
    }
    else
    {
      int s = -1,e = -1,a1 = -1,e1 = -1;
      if (Gallery.operatorList.startsWith(selectedCountry + "*"))
      {	// at the beginning this time
        s = 0 + (selectedCountry.length() + 1);
      }
      else
      {
        s = Gallery.operatorList.indexOf("|" + selectedCountry + "*");
        s += (selectedCountry.length() + 2);
      }
      e = Gallery.operatorList.indexOf("|",s);

      // Inside the chosen record, each "*" before the record end adds one name, plus one for the
      // last name. For "DE" in the example, s = 3 and e = 14; there is one "*" at 8 and none
      // before 14, so the count is two.
      int nOpCount = 0;
      // 1. Count sub-options
      int nindex = s;
      while (nindex < e)
      {
        nindex = Gallery.operatorList.indexOf("*",nindex);
        if ((-1 == nindex) || (nindex >= e))
        {	// there are no more options in this string
          nOpCount++;
          break;
        }
        nOpCount += 1;
        nindex++;   // move from *
      }
      // 2. Collect the operator names
      String[] options = new String[nOpCount];
      // Each name is the text from a2 to the next ",", and a2 then jumps past the next "*". For
      // "DE" this gives "A" and then "B".
      int a2 = s,idx = 0;
      while (a2 < e)
      {
        a1 = Gallery.operatorList.indexOf("*",a2);
        e1 = Gallery.operatorList.indexOf(",",a2);
        if ((a1 != -1) && (a1 < e))
        {
          options[idx] = Gallery.operatorList.substring(a2,e1);
          idx++;
          a2 = a1 + 1;
          continue;
        }
        if ((e1 != -1) && (e1 < e))
          options[idx] = Gallery.operatorList.substring(a2,e1);
        else
          options[idx] = Gallery.operatorList.substring(a2,e);
        break;
      }
	  return options;
    }
  }

  private void showCountryList()
  {
    String[] operators = getOperatorNames();
    if ((null != operators) && (operators.length > 0))
    {
      // The choice arrives as List.SELECT_COMMAND in commandAction; the back command is passed on
      // to the midlet.
      List countryList = new List("Select country",Choice.IMPLICIT,operators,null);
      countryList.addCommand(midlet.backToDetailCommand);
      countryList.setCommandListener(this);
      Display.getDisplay(midlet).setCurrent(countryList);
	 }
    else
	   midlet.showOperatorAlert();
  }

  private void startSending()
  {
    // Launch thread to perform send operation
    sendThread = new Thread(this);
    // The send runs off the UI thread, and meanwhile this canvas is made current as a wait screen.
    sendThread.start();
    Display.getDisplay(midlet).setCurrent(this);
  }

  public void paint(Graphics g)
  {
    // With w = width - 40 and x = 20, x + w/2 is the centre of the screen; the two lines sit 8
    // pixels above and below a 16-pixel band at mid-height.
    int w = getWidth() - 40, h = 16, x = 20, y = getHeight()/2 - h/2;
    g.setColor(255,255,255);
    g.fillRect(0,0,getWidth(),getHeight());
    g.setColor(0,0,0);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_ITALIC,
      Font.SIZE_MEDIUM));
    g.drawString("Sending SMS...",x + w/2,y - 8,Graphics.BASELINE | Graphics.HCENTER);
    g.drawString("Please wait",x + w/2,y + h + 8,Graphics.TOP | Graphics.HCENTER);
    g.setColor(255,255,255);
    g.setGrayScale(255);
  }

  public void run()
  {
    try
    {
      // On success the app exits at once; any exception, including a refused permission, returns
      // to the details view with an empty argument.
      MessageConnection mconn = (MessageConnection)Connector.open("sms://" + address);
      TextMessage msg = (TextMessage)mconn.newMessage(MessageConnection.TEXT_MESSAGE);
      msg.setAddress("sms://" + address);
      msg.setPayloadText(this.messageText);
      mconn.send(msg);
      midlet.exitApp();
    }
    catch (SecurityException e)
    {
      midlet.showDetails("");
    }
    catch (InterruptedIOException e)
    {
      midlet.showDetails("");
    }
    catch (Exception e)
    {
      midlet.showDetails("");
    }
    // Both after success and after failure, this notifies any thread waiting on sendLock and
    // clears sendThread.
    synchronized(sendLock)
    {
      if (null != sendThread)
      {
        sendLock.notify();
        sendThread = null;
      }
    }
  }

  public void commandAction(Command c,Displayable s)
  {
    // Any command other than a list selection, such as the back command, goes to the midlet with
    // this canvas as its source.
    if (c == List.SELECT_COMMAND)
    {
      // After this first selection, getOperatorNames lists the operators of the stored country.
      if (null == selectedCountry) // We have a country to remember
      {
        int index = ((List)s).getSelectedIndex();
        selectedCountry = ((List)s).getString(index);
        String[] operators = null;
        operators = getOperatorNames();
        s = null;
        if ((null != operators) && (operators.length > 0))
        {
          List opList = new List("Select operator",Choice.IMPLICIT,operators,null);
          opList.addCommand(midlet.backToDetailCommand);
          opList.setCommandListener(this);
          Display.getDisplay(midlet).setCurrent(opList);
        }
        else
          midlet.showOperatorAlert();
      }
      else
      {
        int index = ((List)s).getSelectedIndex();
        // A matched operator sets Gallery.operatorAddress, so advance now takes its sending
        // branch.
        if (selectOperator(((List)s).getString(index)))
        {
          s = null;
          advance();
        }
        else
          midlet.showOperatorAlert();
      }
    }
    else
      midlet.commandAction(c,this);
  }
}
