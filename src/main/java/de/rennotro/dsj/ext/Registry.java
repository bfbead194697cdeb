/*
 * Wraps native registry calls in static helpers that read, create, write and delete keys and their
 * named values. The native calls report status as int codes; the public wrappers compare them with
 * SUCCESS, E_KEY_NOT_FOUND or E_ACCESS_DENIED and turn failures into DSJException or
 * RegistryException. Writes go through setKeyValues: it first makes sure the key exists and is
 * writable, then creates each missing value and sets it with the setter for its type. Every
 * single-value getter and setter maps a null or "(Default)" value name to the empty name before
 * calling native code.
 */
package de.rennotro.dsj.ext;

import de.rennotro.dsj.DSJException;

import java.util.Vector;

public class Registry {

    public static final int HKEY_CLASSES_ROOT   = 0;
    public static final int HKEY_CURRENT_USER   = 1;
    public static final int HKEY_LOCAL_MACHINE  = 2;
    public static final int HKEY_USERS          = 4;
    public static final int HKEY_CURRENT_CONFIG = 8;

    /**
     * Status codes compared with native results; when a wrapper throws, the native code it got is
     * passed as the exception code.
     */
    public static final int SUCCESS = 0;
    public static final int E_KEY_NOT_FOUND = -2;
    public static final int E_ACCESS_DENIED = -5;

    /**
     * Type tags read from KeyValue.getType: setKeyValues uses them to pick the typed setter and
     * passes them to createKeyValue.
     */
    public static final int KEY_TYPE_INT = 0;
    public static final int KEY_TYPE_STRING = 1;
    public static final int KEY_TYPE_BINARY = 2;


    //registry security access flags
    public static final int KEY_ALL_ACCESS = 0xF003F;
    public static final int KEY_QUERY_VALUE = 0x0001;
    public static final int KEY_SET_VALUE = 0x0002;
    public static final int KEY_CREATE_SUB_KEY = 0X0004;
    public static final int KEY_ENUMERATE_SUB_KEYS = 0x0008;
    public static final int KEY_NOTIFY = 0X0010;
    public static final int KEY_CREATE_LINK = 0X0020;
    public static final int KEY_WRITE = 0X20006;


    /**
     * These three return one of the status codes above; setKeyValues calls setAccessLevel before
     * checking whether a key is accessible.
     */
    public static native int setAccessLevel(int access);
    public static native int isKeyAccessible(int keyHandle, String keyName);
    public static native int isSubKeyAccessible(int keyHandle, String keyName, String subKeyName);



    /**
     * The native call fills the vector; a nonzero status throws with that code, and a key with no
     * values gives a zero-length array.
     */
    public static KeyValue[] getKeyValues(int keyHandle, String keyName) {
	Vector<KeyValue> v = new Vector<KeyValue>();
	int i;

	if((i=nativeGetKeyValues(keyHandle, keyName, v)) != SUCCESS)
	    throw new DSJException("Registry key not accessible", i);

	KeyValue[] kv = new KeyValue[v.size()];
	v.toArray(kv);
	return kv;
    }

    static native int nativeGetKeyValues(int keyHandle, String keyName, Vector<KeyValue> v);


    /**
     * Wraps the single value in a one-element array so the create-if-missing logic of setKeyValues
     * is shared.
     */
    public static void setKeyValue(int keyHandle, String keyName, KeyValue kv) throws DSJException {
	KeyValue[] kvs = {kv};

	setKeyValues(keyHandle, keyName, kvs);
    }


    public static void setKeyValues(int keyHandle, String keyName, KeyValue[] kv) throws DSJException {
	int i=0;

	// Tries full access first; if the key is denied at that level, it retries with set-value
	// access only before giving up.
	setAccessLevel(KEY_ALL_ACCESS);

	if((i=isKeyAccessible(keyHandle, keyName)) == E_ACCESS_DENIED) {
	    setAccessLevel(KEY_SET_VALUE);

	    // Throws the unchecked RegistryException with E_ACCESS_DENIED's value, not DSJException.
	    if(isKeyAccessible(keyHandle, keyName) == E_ACCESS_DENIED) throw new RegistryException("Access denied", -5);

	} else if(i == E_KEY_NOT_FOUND) {
	    // A missing key is created here so the per-value checks below run against an existing key.
	    createKey(keyHandle, keyName);
	}

	for(i=0; i<kv.length; i++) {
	    // Each value is checked on its own: missing values are created with their type tag, and a
	    // denied value aborts the loop, leaving earlier values already written.
	    int access;
	    //check if value exists...
	    if((access=isSubKeyAccessible(keyHandle, keyName, kv[i].getName())) == E_KEY_NOT_FOUND) {
		createKeyValue(keyHandle, keyName, kv[i].getName(), kv[i].getType());

	    } else if(access == E_ACCESS_DENIED) {
		throw new RegistryException("Access denied", -5);
	    }

	    // A type tag outside 0..2 matches no case, so nothing is written for that value even if it
	    // was just created above.
	    switch(kv[i].getType()) {
	        case KEY_TYPE_INT: setSubKeyValue_Int(keyHandle, keyName, kv[i].getName(), kv[i].getValue_Int()); break;
	        case KEY_TYPE_STRING: setSubKeyValue_String(keyHandle, keyName, kv[i].getName(), kv[i].getValue_String()); break;
	        case KEY_TYPE_BINARY: setSubKeyValue_Binary(keyHandle, keyName, kv[i].getName(), kv[i].getValue_Binary()); break;
	    }
	}
    }


    /**
     * Any negative native result throws; otherwise the raw type is reduced to the three KEY_TYPE
     * tags.
     */
    public static int getSubKeyValueType(int keyHandle, String keyName, String subKeyName) throws DSJException {
	int i = 0;

	// Both null and "(Default)" in any letter case become the empty name, so all three spellings
	// reach the same value.
	if(subKeyName == null || subKeyName.equalsIgnoreCase("(Default)")) subKeyName = "";

	if((i=getReturnType(keyHandle, keyName, subKeyName)) < 0)
	    throw new DSJException("Cant read registry key:", i);

	// For example, a native result of 4 returns KEY_TYPE_INT, while 1, 7 or any other non-negative
	// code falls to KEY_TYPE_STRING.
	switch(i) {
	    case 3: return KEY_TYPE_BINARY; // REG_BINARY

	    case 4: return KEY_TYPE_INT; // REG_DWORD

	    default: return KEY_TYPE_STRING;
	}
    }

    static native int getReturnType(int keyHandle, String keyName, String subKeyName);


    /**
     * Unlike the setters, the getters require the value itself to be accessible, so a missing
     * value throws with E_KEY_NOT_FOUND instead of reaching native code.
     */
    public static int getSubKeyValue_Int(int keyHandle, String keyName, String subKeyName) throws DSJException {
	int i = 0;

	if(subKeyName == null || subKeyName.equalsIgnoreCase("(Default)")) subKeyName = "";

	if((i=isSubKeyAccessible(keyHandle, keyName, subKeyName)) != SUCCESS)
	    throw new DSJException("Registry key not accessible: " + i, i);

	return getSubKeyValueInt(keyHandle, keyName, subKeyName);
    }

    static native int getSubKeyValueInt(int keyHandle, String keyName, String subKeyName);


    public static String getSubKeyValue_String(int keyHandle, String keyName, String subKeyName) throws DSJException {
	int i = 0;

	if(subKeyName == null || subKeyName.equalsIgnoreCase("(Default)")) subKeyName = "";

	if((i=isSubKeyAccessible(keyHandle, keyName, subKeyName)) != SUCCESS)
	    throw new DSJException("Registry key not accessible: " + i, i);

	return getSubKeyValueString(keyHandle, keyName, subKeyName);
    }

    static native String getSubKeyValueString(int keyHandle, String keyName, String subKeyName);


    public static byte[] getSubKeyValue_Binary(int keyHandle, String keyName, String subKeyName) throws DSJException {
	int i = 0;

	if(subKeyName == null || subKeyName.equalsIgnoreCase("(Default)")) subKeyName = "";

	if((i=isSubKeyAccessible(keyHandle, keyName, subKeyName)) != SUCCESS)
	    throw new DSJException("Registry key not accessible: " + i, i);

	return getSubKeyValueBinary(keyHandle, keyName, subKeyName);
    }

    static native byte[] getSubKeyValueBinary(int keyHandle, String keyName, String subKeyName);


    /**
     * The setters check only the key, so the value name need not exist yet; callers that need it
     * created go through setKeyValues.
     */
    public static void setSubKeyValue_Int(int keyHandle, String keyName, String subKeyName, int value) throws RegistryException {
	int i;

	if(subKeyName == null || subKeyName.equalsIgnoreCase("(Default)")) subKeyName = "";

	if((i=isKeyAccessible(keyHandle, keyName)) != SUCCESS)
	    throw new RegistryException("Registry key not accessible: " + i, i);

	nativeSetSubKeyValueInt(keyHandle, keyName, subKeyName, value);
    }


    public static void setSubKeyValue_String(int keyHandle, String keyName, String subKeyName, String value) throws RegistryException {
	int i;

	if(subKeyName == null || subKeyName.equalsIgnoreCase("(Default)")) subKeyName = "";

	if((i=isKeyAccessible(keyHandle, keyName)) != SUCCESS)
	    throw new RegistryException("Registry key not accessible: " + i, i);

	nativeSetSubKeyValueString(keyHandle, keyName, subKeyName, value);
    }


    public static void setSubKeyValue_Binary(int keyHandle, String keyName, String subKeyName, byte[] value) throws RegistryException {
	int i;

	if(subKeyName == null || subKeyName.equalsIgnoreCase("(Default)")) subKeyName = "";

	if((i=isKeyAccessible(keyHandle, keyName)) != SUCCESS)
	    throw new RegistryException("Registry key not accessible: " + i, i);
	// The length is sent separately from the array; a null value throws NullPointerException here,
	// after the key check has passed.
	nativeSetSubKeyValueBinary(keyHandle, keyName, subKeyName, value, value.length);
    }


    static native void nativeSetSubKeyValueInt(int keyHandle, String keyName, String subKeyName, int value);
    static native void nativeSetSubKeyValueString(int keyHandle, String keyName, String subKeyName, String value);
    static native void nativeSetSubKeyValueBinary(int keyHandle, String keyName, String subKeyName, byte[] value, int len);


    public static native int createKey(int keyHandle, String keyName);
    public static native int createKeyValue(int keyHandle, String keyName, String subKeyName, int type);

    public static native int deleteKey(int keyHandle, String keyName);
    public static native int deleteKeyValue(int keyHandle, String keyName, String subKeyName);


    /**
     * Unchecked, so callers of the setters do not have to catch it; the code argument is not
     * passed to the superclass, so only the message is kept.
     */
    static final class RegistryException extends RuntimeException {
	RegistryException(String s, int code) {
	    super(s);
	}
    }

}
