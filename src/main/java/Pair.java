/**
 * One search category of a Folder: the key is shown, the value is sent.
 */
public final class Pair {
	public String key;
	public String value;

	public Pair(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
