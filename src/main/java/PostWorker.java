/*
 * Posts string item keys, one at a time, to a fixed URL as form bodies from a background thread
 * started by the constructor, and reports progress, errors, cancellation and results to a
 * GalleryListener. queueItem adds keys under the object lock and wakes the thread; run sleeps
 * while the queue is empty, then takes the head and calls postItem outside the lock. Keys starting
 * with "-1" or "-3", or equal to "-2", get chunked responses passed to writeChunk; any other key's
 * response is buffered whole and passed to storeData with its content type.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/*
 * Posting thread, sends queued HTTP POST requests in a background thread.
 */
class PostWorker implements Runnable {
	private String url = null;
	private volatile boolean stopped = false;
	private Vector queue = new Vector();
	private GalleryListener listener = null;
	private boolean cancelled = false;
	private String currentItem = null;
	
	PostWorker(String inUrl, GalleryListener inListener) { 
		url = inUrl;
		listener = inListener;
		Runtime.getRuntime().gc();
		new Thread(this).start();
		Runtime.getRuntime().gc();
	}
	
	synchronized void clearQueue() {
		queue.removeAllElements();
	}
	/**
	 * A key already at the head is left alone; one found elsewhere is moved, so a key appears
	 * once. E.g. [a,b,c] with queueItem("c", true) becomes [c,a,b].
	 */
	synchronized void queueItem(final String item, final boolean first) {
		final int idx = queue.indexOf(item);
		if (idx > 0) {
			queue.removeElementAt(idx);
		}
		if (idx == 0) {
			return;
		}
		if (first) {
			queue.insertElementAt(item,0);
		} else {
			queue.addElement(item);
		}
		notify();
	}

	public void run() {
		while(!stopped) {
			synchronized(this) {
				// Rechecked after each wake, since wait may return with the queue still empty; an
				// empty item with zero progress is reported while idle.
				while (queue.size() == 0) {
					listener.setPosition("",0,0);
					try {
						wait();
					} catch (InterruptedException e){}
					
					if (stopped) {
						return;
					}
				}

				cancelled = false;
				currentItem = (String)queue.elementAt(0);
				queue.removeElementAt(0);
			}
			Runtime.getRuntime().gc();
			// Posting happens outside the lock so queueItem callers are not blocked during network
			// I/O.
			postItem(currentItem);
		}
	}
	private void postItem(final String item) {
		int position = 0;
		listener.setPosition(item,position, 0);
		StringBuffer body = new StringBuffer("post=");
		// Without either operator field, a "-1" or "-3" item is preceded by an extra "-2" pair,
		// e.g. "post=item=-2;item=-1;itemlist=...;".
		if (null == Gallery.operatorAddress && null == Gallery.operatorList && 
				(item.startsWith("-3") || item.startsWith("-1")) ) {
			body.append("item=");
			body.append("-2");
			body.append(";");
		}
		body.append("item=");
		body.append(item);
		body.append(";");
		// Only "-1" items send the id list, plus the sync stamp and splash id when those are
		// stored.
		if (item.startsWith("-1")) {
			body.append("itemlist=");
			body.append(ItemStore.getInstance().idList());
			body.append(";");
			//add sync info if we've synced
			final String sync = DataStores.getStateStore().readSyncStamp();
			if (null != sync) {
				body.append("syncedat=");
				body.append(sync);
				body.append(";");
			}
			final String splash = DataStores.getStateStore().readSplashId();
			if (null != splash) {
				body.append("splashid=");
				body.append(splash);
				body.append(";");
			}
			
		}
		byte[] data = new String(body).getBytes();
		body = null;
		Runtime.getRuntime().gc();
		Hashtable requestHeaders = new Hashtable();
		requestHeaders.put("Content-Type", "application/x-www-form-urlencoded");
		requestHeaders.put("Content-Length", Integer.toString(data.length));
		requestHeaders.put("MG-Version", "MG2MIDP2");
		HttpConnection httpConnection = null;
		InputStream in = null;
		OutputStream out = null;
		OutputConnection oc = null;
		boolean error = false;
		String errorMessage = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String contentType = "";
		
		if (cancelled) {
			listener.reportCancelled(item);
			return;
		}
		try {
			listener.setPosition(item,++position, 0);
			//connect to the server
			httpConnection = (HttpConnection) Connector.open(url);
			httpConnection.setRequestMethod(HttpConnection.POST);
			// Cancellation checkpoints throw an anonymous exception, caught below without
			// reporting an error.
			if (cancelled) { throw new Exception() { }; }
			
			for (Enumeration keys = requestHeaders.keys(); keys.hasMoreElements();) {
				String key = (String)keys.nextElement();
				httpConnection.setRequestProperty(key, (String)requestHeaders.get(key));
			}
			
			//post the body content
			oc = (OutputConnection)httpConnection;
			out = oc.openOutputStream();
			if (cancelled) { throw new Exception() { }; }
			out.write(data);
			data = null;
			if (cancelled) { throw new Exception() { }; }
			
			listener.setPosition(item,++position, 0);
			//read the response
			final InputConnection ic = (InputConnection)httpConnection;
			in = ic.openInputStream();
			if (cancelled) { throw new Exception() { }; }
			
			final boolean lengthUnknown;
			final long endValue = ((ContentConnection)httpConnection).getLength(); 
			// A length of -1 means unknown, so reading then runs to end of stream; otherwise it
			// stops after endValue bytes.
			if (-1 == endValue) {
				lengthUnknown = true;
			} else {
				lengthUnknown = false;
			}
			contentType = ((ContentConnection)httpConnection).getType();
			final int resp = httpConnection.getResponseCode();
			int b;
			long i;
			if (HttpConnection.HTTP_OK == resp) {
				//responses for pseudo items are split into chunks while reading
				boolean streamProcessingNeeded = false;
				if (item.startsWith("-3") 
						|| "-2".equals(item) 
						|| item.startsWith("-1")
				) {
					streamProcessingNeeded = true;
				}
				listener.setPosition(item,++position, 0);
							
				if (streamProcessingNeeded) {
					i = 0;
					final int CHUNK_IMG = 0;
					final int CHUNK_DATA = 1;
					int currentChunk = CHUNK_IMG;
					int chunkId = -1;
					boolean escaped = false;
					
					// Each chunk is one id byte, then data up to a 0x7e marker; a byte after 0x5c
					// is kept literally, and the 0x5c itself stays in the data. E.g. 05 41 5C 7E
					// 42 7E yields chunk 5 with data 41 5C 7E 42.
					while (true) {
						if (!lengthUnknown && i >= endValue) {
							break;
						}
						
						b = in.read();
						if (b == -1) {
							break;
						}
					
						if (currentChunk == CHUNK_IMG) {
							chunkId = b;
							currentChunk = CHUNK_DATA;
						} else {//CHUNK_DATA
							if (escaped) {
								escaped = false;
								baos.write(b);
							} else {
								if (b == 0x5c) {//escaped
									escaped = true;
									baos.write(b);
								} else if (b == 0x7e) {//end of chunk marker
									final byte[] chunkData = baos.toByteArray();
									baos = null;
									System.gc();
									listener.writeChunk(item,chunkId,chunkData,false);
									System.gc();
									baos = new ByteArrayOutputStream();
									currentChunk = CHUNK_IMG;
									chunkId = -1;
								} else {
									baos.write(b);
								}
							}
						}
						i++;
					}//while !eos
					// Bytes left after the last marker go out as the final chunk; if the stream
					// ends right after a marker, this chunk is empty with id -1.
					final byte[] chunkData = baos.toByteArray();
					baos = null;
					System.gc();
					listener.writeChunk(item,chunkId,chunkData,true);
					System.gc();
				} else {
					i = 0;
					while (true) {
						if (!lengthUnknown && i >= endValue) {
							break;
						}
						// Unlike the chunked loop, this one checks for cancellation before every
						// byte.
						if (cancelled) { throw new Exception() { }; }
						
						b = in.read();
						if (b == -1) {
							break;
						}
						baos.write(b);
						i++;
					}
				}//else streamProcessingNeeded
				listener.setPosition(item,position, 100);
			} else {
				//bad response code
				error = true;
				errorMessage = "Invalid response from server.. try later";
			}
		} catch (IOException _ie) { 
			error = true;
			errorMessage = "IOException";
			if (_ie.getMessage() != null) {
				errorMessage += " " + _ie.getMessage();
			}
		} catch (SecurityException _se) {  
			error = true;
			errorMessage = _se.getMessage();
		} catch (Exception _e) {
			//cancelled; any other failure is reported as an error
			if (!cancelled) {
				error = true;
				errorMessage = _e.getMessage();
			}
		} finally {
			// Streams and the connection are closed whatever the outcome, and close failures are
			// ignored.
			if (null != in) {
				try {in.close(); in = null;} 
				catch (IOException _ie){}
			}
			if (null != out) {
				try {out.close(); out = null;} 
				catch (IOException _ie){}
			}
			if (httpConnection != null) {
				try {httpConnection.close(); httpConnection = null;}
				catch (IOException _ie){}
			}
		}

		requestHeaders = null;
		Runtime.getRuntime().gc();

		// Reported only after cleanup; an I/O failure during a cancelled post also reports an
		// error.
		if (cancelled) {
			listener.reportCancelled(item);
		}
		if (error) {
			listener.reportError(item, errorMessage);
		} else {
			// Pseudo items were already delivered through writeChunk, so only ordinary items hand
			// their buffered response to storeData.
			if (!item.startsWith("-3") && !"-2".equals(item) && !item.startsWith("-1")) {
				final byte[] result = baos.toByteArray();
				baos = null;
				Runtime.getRuntime().gc();
				listener.storeData(item, result, contentType);
			}
		}
	}
}
