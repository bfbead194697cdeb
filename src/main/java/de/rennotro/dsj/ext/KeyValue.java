package de.rennotro.dsj.ext;

/**
 * A named registry value of one of the types Registry.KEY_TYPE_INT, KEY_TYPE_STRING or
 * KEY_TYPE_BINARY, as read by Registry.getKeyValues (its native half creates them) and written by
 * Registry.setKeyValues.
 */
public class KeyValue {
	private final String name;
	/**
	 * Fixed by the constructor. Only the value field matching it is set; the other two keep 0 or
	 * null.
	 */
	private final int type;
	private int intValue;
	private String stringValue;
	private byte[] binaryValue;
	
	public KeyValue(String name, int value) {
		this.name = name;
		this.type = Registry.KEY_TYPE_INT;
		this.intValue = value;
	}
	
	public KeyValue(String name, String value) {
		this.name = name;
		this.type = Registry.KEY_TYPE_STRING;
		this.stringValue = value;
	}
	
	/**
	 * The array is stored as given, so later changes to it show through getValue_Binary.
	 */
	public KeyValue(String name, byte[] value) {
		this.name = name;
		this.type = Registry.KEY_TYPE_BINARY;
		this.binaryValue = value;
	}
	
	public String getName() { return name; }
	
	public int getType() { return type; }
	
	public int getValue_Int() { return intValue; }
	
	public String getValue_String() { return stringValue; }
	
	public byte[] getValue_Binary() { return binaryValue; }

}
