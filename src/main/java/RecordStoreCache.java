/*
 * Stores each setting at a fixed record ID in one MIDP RecordStore. Getters go through readRecord
 * and readString, and setters through writeRecord and writeString. Each of these opens the store
 * if it is closed and closes it again afterwards, while open and close let a caller hold it open
 * over a batch, as resetAll does. writeRecord creates a record only when its ID equals the store's
 * next ID, so records must first be written in ID order. When the store is full, it frees space by
 * resetting the splash entries, and the large-payload setters call ensureSpace first.
 */
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Fixed record IDs in store "ngmetadb": 1 session id, 2 cached body, 3 cached key, 4 cached
 * time, 5/6 splash image name/bytes, 7/8 splash sound, 9/10 late splash image, 11 header name, 12
 * header image, 13 background name, 14 background image, 15 terms, 16 tune number. The text
 * "NULL" marks an unset record. Methods that find the
 * store closed open it and close it again.
 */
public final class RecordStoreCache {
	/**
	 * Null whenever opened is false.
	 */
	private volatile RecordStore store = null;
	/**
	 * Methods check this to decide whether they must open the store themselves and close it
	 * afterwards.
	 */
	private boolean opened = false;

	/**
	 * Does nothing if not open; the fields are reset even when closing fails.
	 */
	public final void close() {
		if(!opened)
			return;
		try {
			store.closeRecordStore();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		store = null;
		opened = false;
	}

	/**
	 * Returns true without reopening if already open; the true argument creates the store when
	 * absent.
	 */
	public final boolean open()  {
		if(opened)
			return true;

		try {
			store = RecordStore.openRecordStore("ngmetadb",true);
			opened = true;
		} catch(Exception ex) {
			ex.printStackTrace();
			store = null;
			opened = false;
		}
		return opened;
	}

	/**
	 * Returns null for a missing, empty or "NULL" record.
	 */
	public final String readString(int count) {
		byte[] data = readRecord(count);
		String fieldData = null;

		if(null != data && 0 != data.length) {
		    fieldData = new String(data);
			if(fieldData.equals("NULL")) {
				fieldData  = null;
			}
		}
		return fieldData;
	}

	public final String getCachedKey() {
		return readString(3);
	}

	public final String getCachedTime() {
		return readString(4);
	}

	public final byte[] getCachedBody() {
		return readRecord(2);
	}

	public final String getSplashImageName() {
		return readString(5);
	}

	public final String getLateImageName() {
		return readString(9);
	}

	public final String getHeaderName() {
		return readString(11);
	}

	public final String getBackgroundName() {
		return readString(13);
	}

	public final byte[] getHeaderImage() {
		return readRecord(12);
	}

	public final byte[] getBackgroundImage() {
		return readRecord(14);
	}

	public final String getTerms() {
		return readString(15);
	}

	public final String getTuneNumber() {
		return readString(16);
	}


	/**
	 * Returns the text "NULL" instead of null, so callers always get a string; DownloadWorker puts
	 * it in a Hashtable, which rejects null values.
	 */
	public final String getSessionId() {
		String str = readString(1);
		if(str!=null) {
			return str;
		}
		return "NULL";
	}

	public final String getSplashSoundName() {
		return readString(7);
	}

	public final byte[] getSplashImage() {
	    byte[] array = readRecord(6);
		if(array == null || (array.length == "NULL".length() && new String(array).equals("NULL"))) {
			return null;
		}
		return readRecord(6);
	}

	public final byte[] getLateImage() {
	    byte[] array = readRecord(10);
		if(array == null || (array.length == "NULL".length() && new String(array).equals("NULL"))) {
			return null;
		}
		return readRecord(10);
	}

    public final byte[] getSplashSound() {
        byte[] array = readRecord(8);
        if(array == null || (array.length == "NULL".length() && new String(array).equals("NULL"))) {
            return null;
        }
        return readRecord(8);
    }


	/**
	 * A null string is stored as "NULL", which readString maps back to null, so set...(null)
	 * clears an entry.
	 */
	public final boolean writeString(String str, int count) {
		if(null == str) {
			str = "NULL";
		}
		return writeRecord(count, str.getBytes());
	}

	public final boolean setCachedKey(String str) {
		return writeString(str, 3);
	}

	public final boolean setCachedTime(String str) {
		return writeString(str, 4);
	}

	public final boolean setCachedBody(byte[] array) {
		return writeRecord(2,array);
	}

	public final boolean setHeaderName(String name) {
		return writeString(name,11);
	}

	public final boolean setTerms(String terms) {
		return writeString(terms,15);
	}

	public final boolean setTuneNumber(String number) {
		return writeString(number,16);
	}

	public final boolean setBackgroundName(String name) {
		return writeString(name, 13);
	}


	public final boolean setHeaderImage(byte[] array) {
		return writeRecord(12, array);
	}

	public final boolean setBackgroundImage(byte[] array) {
		return writeRecord(14, array);
	}

	/**
	 * Resets only the splash entry pairs 5–10. Catalog, theme and session records are kept. setRecord on
	 * a record that does not exist throws, so the method returns false.
	 */
	public final boolean clearSplashEntries() {
		// flag is true only when this call opened the store and so must close it.
		boolean flag = false;
		boolean status = false;
		if(!opened) {
			flag = open();
		}
		byte[] bytes = "NULL".getBytes();
		try {
			//Clear the main record store
			store.setRecord(5,bytes, 0, bytes.length);
			store.setRecord(6,bytes, 0, bytes.length);
			store.setRecord(9,bytes, 0, bytes.length);
			store.setRecord(10,bytes,0,bytes.length);
			store.setRecord(7,bytes,0,bytes.length);
			store.setRecord(8,bytes,0,bytes.length);
			status = true;
		} catch(Exception ex) {
			status = false;
		}
		if(flag) {
			close();
		}
		return status;
	}

	/**
	 * Room is needed for size plus 32 bytes; if less is free, the preview store is asked to make
	 * space. The result is true once the check ran, not whether room now exists.
	 */
	public final boolean ensureSpace(int size) {
		boolean flag = false;
		boolean status = false;

		if(!opened) {
			flag = open();
		}

		try {
			if(store.getSizeAvailable() < (size + 32)) {
				DatabaseManager.getPreviewDb().ensureSpace(size);
			}
			status = true;
		} catch(Exception ex) {
			status = false;
		}

		if(flag)
			close();
		return status;
	}

	/**
	 * The size counts path characters plus data bytes. For example, a 2000-byte image with a
	 * 10-character path asks ensureSpace for 2010, which wants 2042 bytes free. Data is written
	 * only if the path write succeeds, and empty or null data is stored as the marker.
	 */
	public final boolean setSplashImage(String path, byte[]data) {
	    int size = 0;
        if(null != data) {
            size += data.length;
        }
        if(null != path) {
            size += path.length();
        }
        /*
         * if size of the data is not 0, make some space
         */
        if(size > 0) {
            ensureSpace(size);
        }

        if(writeString(path, 5)) {
            if(null == data || 0 ==  data.length) {
                data = "NULL".getBytes();
            }
            return writeRecord(6, data);
        }

        return false;
	}

	public final boolean setLateImage(String path, byte[]data) {
        int size = 0;
        if(null != data) {
            size += data.length;
        }
        if(null != path) {
            size += path.length();
        }
        /*
         * if size of the data is not 0, make some space
         */
        if(size > 0) {
            ensureSpace(size);
        }
		if(writeString(path, 9)) {
			if(null == data || 0 ==  data.length) {
			    data = "NULL".getBytes();
			}
			return writeRecord(10, data);
		}

		return false;
    }

	public final boolean setSplashSound(String path, byte[]data) {
        int size = 0;
        if(null != data) {
            size += data.length;
        }
        if(null != path) {
            size += path.length();
        }
        /*
         * if size of the data is not 0, make some space
         */
        if(size > 0) {
            ensureSpace(size);
        }

        if(writeString(path, 7)) {
            if(null == data || 0 ==  data.length) {
                data = "NULL".getBytes();
            }
            return writeRecord(8, data);
        }

        return false;
    }


	/**
	 * If nextId equals count, a new record is added and takes that ID; if nextId is greater, the
	 * record is overwritten. If it is smaller, the write fails, because IDs cannot be skipped.
	 * Example: with records 1 to 4 the next ID is 5, so writing 5 adds, writing 3 overwrites and
	 * writing 7 returns false.
	 */
	private final boolean writeRecord(int count, byte[] array) {
		boolean flag = false;
		boolean status = false;
		if(!opened) {
			flag = open();
		}
		try {
		    if(null == array){
		    	array = "NULL".getBytes();
		    }
			int nextId = store.getNextRecordID();
			if(nextId >= count) {
				try {
					if(nextId == count) {
						store.addRecord(array,0,array.length);
						status = true;
					} else {
						store.setRecord(count,array,0,array.length);
						status = true;
					}
				} catch(RecordStoreFullException ex) {
					status = false;
				}
				//Store full: clear the optional entries and retry once; a payload keeps the path
				//written just before it
				if(status == false && (count == 2 || count != 3)) {
					// The path is saved first because clearSplashEntries resets records 5 to 10,
					// including the path of the payload being written.
					byte[] path = (count == 6 || count == 8 || count == 10) ? store.getRecord(count - 1) : null;
					clearSplashEntries();
					if(path != null)
						store.setRecord(count - 1, path, 0, path.length);
					if(nextId == count) {
						store.addRecord(array,0,array.length);
						status = true;
					} else {
						store.setRecord(count,array,0,array.length);
						status = true;
					}
				}
			} else {
				status = false;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			status = false;
		}
		if(flag)
			close();
		return status;
	}

	/**
	 * A missing record, or a store that cannot be opened, gives null. The "NULL" marker also gives
	 * null, so null always means unset.
	 */
	private final byte[] readRecord(int id) {
		boolean flag = false;
		byte[] data = null;
		if(!opened) {
			flag = open();
		}
		try {
			data = store.getRecord(id);
		} catch(Exception ex) {
			data = null;
		}
		if(flag) {
			close();
		}
		if(data != null) {
            if(data.length == "NULL".getBytes().length) {
                if("NULL".equals(new String(data)) ) {
                    return null;
                }
            }
        }
		return data;
	}

	public final boolean isOpen() {
		return opened;
	}

    /**
     * Opens once so every write shares one open. On a fresh store, the order of these calls
     * creates records 1 to 16 in sequence, which writeRecord requires. Storing the text "NULL"
     * gives the same bytes as storing null.
     */
    public final void resetAll() {
        open();
        writeSessionId();

        // reset the cached catalog
        setCachedBody(null);
        setCachedKey("NULL");
        setCachedTime("NULL");

        // reset the splash entries and their data
        setSplashImage(null, null);
        setSplashSound(null, null);
        setLateImage(null, null);

        // reset the theme's data
        setHeaderName(null);
        setHeaderImage(null);
        setBackgroundName(null);
        setBackgroundImage(null);
        setTerms(null);

        setTuneNumber("1");
        close();
    }

    /**
     * Stores in record 1 the time in milliseconds, a random number from 0 to 99998 and the SMS
     * centre property, joined as text. An absent property becomes the text "null".
     */
    private final void writeSessionId() {
        long time = System.currentTimeMillis();
        String phoneNumber = null;
        int rand = new Random() {
			public final int nextIndex(int range) {
				if (range <= 0) {
					throw new IllegalArgumentException("n must be positive");
				}
				// Shortcut for power-of-two ranges only; 99999 is not one, so the loop below runs.
				if ((range & -range) == range) {
					return (int) ((range * (long) next(31)) >> 31);
				}
				int bits, value;
				do {
					bits = next(31);
					value = bits % range;
				} while (bits - value + (range - 1) < 0);
				return value;
			}
		}.nextIndex(99999);

        phoneNumber = System.getProperty("wireless.messaging.sms.smsc");
        String textToHash = time + "" + rand + "" + phoneNumber;
        writeString(textToHash, 1);
    }
}
