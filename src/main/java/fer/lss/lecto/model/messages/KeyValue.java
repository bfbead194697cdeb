/*
 * Pairs a message key with its text; compareTo orders by key alone, so equal keys compare as 0
 * whatever their values.
 */
package fer.lss.lecto.model.messages;

/**
 * One message of a bundle; sorts by key.
 */
public class KeyValue implements Comparable<KeyValue> {

	private String key;
	private String value;

	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int compareTo(KeyValue other) {
		return key.compareTo(other.key);
	}
}
