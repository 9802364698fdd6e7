// callbacks for gallery data updates

public interface GalleryListener {
	/**
	 * Every callback takes the key of the entry it concerns as its first argument.
	 */
	public void setPosition(String key, int value, int max);
	public void storeData(String key, byte[] data, String contentType);
	public void writeChunk(String key, int type, byte[] data, boolean last);
	public void reportError(String key, String message);
	public void reportCancelled(String key);
}
