/*
 * Holds byte arrays in memory under string keys within a byte budget of maxSize, kept by one
 * shared instance. The order list holds keys most recently used first: put and get move a key to
 * the front, and eviction takes keys from the back. A separate pending list queues keys waiting to
 * be fetched; nextPending only peeks at its head, and a successful put drops the stored key from
 * it.
 */
import java.util.Hashtable;
import java.util.Vector;

public class ImageCache {
	private static ImageCache instance = null;
	private Hashtable entries = null;
	private Vector order = null;
	private Vector pending = null;
	private int freeBytes = 0;

	public int maxSize = 20000;

	public static ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}
	private ImageCache(){
		try{
			// A missing or non-numeric Gallery-Cache property is swallowed here, leaving the 20000
			// default.
			maxSize = Integer.parseInt(MGMidlet.instance.getAppProperty("Gallery-Cache"));
		} catch (Exception e){			
		}
		reset();
	}
	public void reset() {
		entries = new Hashtable();
		order = new Vector();
		pending = new Vector();
		System.gc();
		freeBytes = maxSize;
	}
	/**
	 * Evicts the least recently used key until needed fits; e.g. with 500 free and 800 needed,
	 * evicting a 400-byte entry leaves 900 free and stops.
	 */
	private boolean ensureSpace(int needed) {
		while (needed > freeBytes) {
			if (!remove((String)order.lastElement())) {
				return false;
			}
		}
		return true;
	}
	public boolean contains(String item) {
		return order.contains(item);
	}
	public void addPending(String item) {
		pending.addElement(item);
	}
	public void clearPending() {
		pending.removeAllElements();
	}
	public String nextPending() {
		if (pending.isEmpty()) {
			return null;
		}
		return (String)pending.elementAt(0);
	}
	public synchronized boolean put(String item, byte[] value, boolean removeIfNeeded) {
		if (value.length >= maxSize) {
			return false;
		}
		if (removeIfNeeded && value.length > freeBytes) {
			ensureSpace(value.length);
		}
		// Strictly less is required, so a value exactly equal to freeBytes is refused. A key put
		// again replaces its old value, and the newest goes first.
		if (value.length < freeBytes) {
			remove(item);
			entries.put(item, value);
			order.insertElementAt(item, 0);
			freeBytes -= value.length;
			pending.removeElement(item);
			return true;
		} else {
			return false;
		}
	}
	public synchronized byte[] get(String item) {
		if (order.contains(item)) {
			order.removeElement(item);
			order.insertElementAt(item,0);
			return (byte[])entries.get(item);
		} else {
			return null;
		}
	}
	public boolean remove(String item) {
		if (order.contains(item)) {
			order.removeElement(item);
			byte[] value = (byte[])entries.get(item);
			entries.remove(item);
			freeBytes += value.length;
			value = null;
			System.gc();
			return true;
		} else {
			return false;
		}
	}
}
