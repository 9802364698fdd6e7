// callbacks for gallery data updates

public interface GalleryListener {
	/**
	 * Implementors receive progress and data updates keyed by item.
	 */
	public void setPosition(String upperKey, int to, int outof);
	public void storeData(String upperKey, byte[] data, String contentType);
	public void writeChunk(String upperKey, int chunkIndex, byte[] data, boolean commit);
	public void setValue(String fromKey, String value);
	public void removeItem(String key);
}
