/*
 * Runs one background thread that downloads queued request keys one at a time and hands each
 * result to a GalleryCache. Callers add keys with enqueue and drop them with clearQueue or cancel.
 * These methods and the take step in run all lock this object, and enqueue's notify wakes the
 * waiting thread. fetch runs outside the lock, so keys can still be queued while a download runs.
 * It polls the volatile cancelled flag between steps and reports one outcome per key: cancelled,
 * an error, or a response followed by checkUpdate.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class DownloadWorker implements Runnable {
	private String baseUrl;
	private volatile boolean stopped = false;
	private Vector queue = new Vector();
	private GalleryCache listener = null;
	/**
	 * Set by cancel only for the key in flight, and reset in run when the next key is taken.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Key being fetched, or null while idle; cancel reads it under the lock to choose between
	 * flagging the download and stripping the queue.
	 */
	private String current = null;

	/** Thrown to abort a transfer when the current request was cancelled. */
	private static final class CancelledException extends Exception {
	}

	/**
	 * The worker thread starts here, so the object is live once constructed; run blocks in wait
	 * until the first enqueue.
	 */
	DownloadWorker(String base, GalleryCache receiver) {
		baseUrl = base;
		listener = receiver;
		Runtime.getRuntime().gc();
		Thread thread = new Thread(this);
		thread.start();
		Runtime.getRuntime().gc();
	}

	final synchronized void clearQueue() {

		queue.removeAllElements();
	}

	/**
	 * An existing key is moved rather than duplicated: at index above 0 it is removed and re-added
	 * at the front or back. A key already at the head is left alone and no notify is sent.
	 * Example: queue [a,b,c], enqueue(c,true) gives [c,a,b].
	 */
	final synchronized void enqueue(String key, boolean addToFront) {
		int idx = queue.indexOf(key);
		if((idx)> 0)
			queue.removeElementAt(idx);
		//Ignore identical keys
		if(idx == 0)
			return;
		if(addToFront)
			queue.insertElementAt(key,0);
		else queue.addElement(key);
		notify();
	}

	/**
	 * For the key in flight this only sets the flag, and fetch reports the cancellation at its
	 * next check. For any other key, every queued copy is removed and reportCancelled is called at
	 * once, even if the key was not queued.
	 */
	final synchronized boolean cancel(String key) {
		if(key.equals(current))
			cancelled = true;
		else {
			//Strip all occurances of this key from the queue
			while(queue.removeElement(key));
			listener.reportCancelled(key);
		}
		return true;
	}

	public final void run() {
		while(!stopped) {
			synchronized(this) {
				// The key fetched last is done, so a later cancel of it strips the queue.
				current = null;
				// After wait returns, the loop checks the queue again, so an interrupt or a wakeup
				// with nothing queued goes back to waiting; it only exits when stopped is set.
				do {
					if(0 != queue.size()) {
						// Reset under the lock, so a cancel aimed at the previous key cannot abort
						// this one.
						cancelled = false;
						current = (String) queue.elementAt(0);
						queue.removeElementAt(0);
						break;
					}
					try {
						this.wait();
					}
					catch(InterruptedException intExcep) {;}
					if(stopped) {
						return;
					}
				}while(true);
			}
			Runtime.getRuntime().gc();
			// Called outside the synchronized block, so enqueue and cancel are not blocked during
			// network I/O.
			fetch(current);
		}
	}

	private final void fetch(String key) {
		if(cancelled) {
			listener.reportCancelled(key);
			return;
		}
		String url = null;
		// The query is "?item=" plus the encoded key with a trailing ';'. Example: key "-1,5"
		// gives "?item=-1,5%3B", since '-' and ',' pass through urlEncode unchanged.
		StringBuffer buf = new StringBuffer();
		buf.append("?");
		buf.append("item=");
		String item = key + ";";
		item = urlEncode(item);
		buf.append(item);
		// The current time makes each "-4" request URL distinct.
		if(key.startsWith("-4")) {
		    buf.append("&currtime=" + System.currentTimeMillis());
		}
		byte bytes[] = new String(buf).getBytes();
		Runtime.getRuntime().gc();
		Hashtable headers = new Hashtable();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		headers.put("Content-Length", Integer.toString(bytes.length));
		if(GalleryMidlet.appVersion != null)
		      headers.put("ver", "MGM"+GalleryMidlet.appVersion);
		else
		      headers.put("ver", "MGM");
		headers.put("midpid", DatabaseManager.getSettings().getSessionId());
		HttpConnection http = null;
		InputStream icomingstream = null;
		OutputStream m_ostream = null;
		boolean error = false;
		String errorMsg = null;
		int responseCode = -1;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String type = "";
		if(cancelled) {
			listener.reportCancelled(key);
			return;
		}
		try {
			if(key.indexOf("http") != -1) {
				url = key.substring(key.indexOf("http"));
				http = (HttpConnection) Connector.open(url);
				if (cancelled) {
					throw new CancelledException();
				}
			} else {
				// Other keys go to baseUrl plus the query. The same query bytes are also written
				// as the body, with the headers built above.
				url = baseUrl + buf.toString();
		        http = (HttpConnection)Connector.open(url);
				http.setRequestMethod(HttpConnection.GET);
				if (cancelled) {
					throw new CancelledException();
				}
				Enumeration e = headers.keys();
				while (e.hasMoreElements()) {
					String s = (String) e.nextElement();
					http.setRequestProperty(s, (String) headers.get(s));
				}
				m_ostream = http.openOutputStream();
				if (cancelled) {
					throw new CancelledException();
				}
				m_ostream.write(bytes);
				if (cancelled) {
					throw new CancelledException();
				}
			}
			icomingstream = http.openInputStream();
			if (cancelled) {
				throw new CancelledException();
			}
			// getLength returns -1 when the length is unknown; the loop then reads until end of
			// stream.
			long len = http.getLength();
			boolean noLen = len == -1;
			type = http.getType();
			responseCode = http.getResponseCode();
			if (HttpConnection.HTTP_OK == responseCode) {
				long bytesRead = 0L;
				do
				{
					// Bytes are read one at a time, so cancellation is checked before every byte.
					if(!noLen && bytesRead >= len)
							break;
					 if (cancelled) {
					    throw new CancelledException();
					 }
					 int i = icomingstream.read();
					 if(i == -1)
						break;
					 baos.write(i);
					 bytesRead+=1;
				} while(true);
			} else  {
			    error = true;
			    if (responseCode == HttpConnection.HTTP_NOT_FOUND) {
			        errorMsg = "The requested content is no longer available. Please go to the home screen and select \"Refresh Content\" from Options menu.";
			    }
			    else {
			        errorMsg = "Please check configuration settings and confirm that you have a valid access point. Refer to Options-Help for more details.";
			    }
			}
		} catch (CancelledException mex) {

		}
		catch (IOException exio) {
		    error = true;
		    errorMsg = "Please check configuration settings and confirm that you have a valid access point. Refer to Options-Help for more details.";
		}
		catch (SecurityException exse) {
		    error = true;
		    errorMsg = "Please check configuration settings and confirm that you have a valid access point. Refer to Options-Help for more details.";
		}
		finally {
		    if (icomingstream != null)
				try {
					icomingstream.close();
				} catch (IOException io) {
				}
			icomingstream = null;
			if (m_ostream != null)
				try {
					m_ostream.close();
				} catch (IOException io) {
				}
			m_ostream = null;
			if (http != null)
				try {
					http.close();
				} catch (IOException io) {
				}
			http = null;
		}
		// A cancel that arrived during the transfer is reported here, after cleanup;
		// CancelledException itself sets nothing.
		if(cancelled) {
			listener.reportCancelled(key);
			return;
		}
		// A body over 100000 bytes is reported as an error even after HTTP 200.
		if(baos.size() > 100000) {
			error = true;
			errorMsg = "Errors were encountered while downloading data. Please wait for some time and try again.";
		}
		Runtime.getRuntime().gc();
		if(error) {
			listener.reportError(key,errorMsg);
		} else {
            // Keys with prefixes -1 to -5 are catalog replies; all other keys are raw data passed
            // on with their content type.
            if(key.startsWith("-2")||key.startsWith("-1")||key.startsWith("-4")||key.startsWith("-5")||key.startsWith("-3")) {
                listener.handleResponse(key,baos.toByteArray());
            } else {
                byte[] data = baos.toByteArray();
                baos = null;
                Runtime.getRuntime().gc();
                listener.handleDataResponse(key, data, type);
            }
            listener.checkUpdate();

		}
	}

	/**
	 * Percent-encodes only the punctuation listed below, so "a b/c" becomes "a%20b%2Fc". Letters,
	 * digits, '-', ',', '&' and non-ASCII characters are copied unchanged, and null returns null.
	 */
	public static final String urlEncode(String str) {
		if(str == null )
			return null;
		StringBuffer messageStore = new StringBuffer(str.length());
		for(int i=0;i<str.length();i++) {
			char c = str.charAt(i);
			switch(c) {
			case '/' :
				messageStore.append("%2F");
				break;
			case ' ' :
				messageStore.append("%20");
				break;
			case '.' :
				messageStore.append("%2E");
				break;
			case '+' :
				messageStore.append("%2B");
				break;
			case '(':
				messageStore.append("%28");
				break;
			case ')':
				messageStore.append("%29");
				break;
			case ':' :
				messageStore.append("%3A");
				break;
			case ';' :
				messageStore.append("%3B");
				break;
			case '@' :
				messageStore.append("%40");
				break;
			case '#' :
				messageStore.append("%23");
				break;
			case '<' :
				messageStore.append("%3C");
				break;
			case '>' :
				messageStore.append("%3E");
				break;
			case '\\' :
				messageStore.append("%5C");
				break;
			case '%' :
				messageStore.append("%25");
				break;
			case '"' :
				messageStore.append("%22");
				break;
			case '\''	:
				messageStore.append("%27");
				break;
			case '=' :
				messageStore.append("%3D");
				break;
			case '?' :
				messageStore.append("%3F");
				break;
			case '!' :
				messageStore.append("%21");
				break;
			default :
				messageStore.append(c);
			}
		}
		return messageStore.toString();
	}
}
