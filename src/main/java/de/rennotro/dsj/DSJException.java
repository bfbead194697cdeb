package de.rennotro.dsj;

/**
 * Unchecked exception thrown by the library: a message and an error code
 * (a library code such as -2 "graph not active", or a native HRESULT).
 */
public class DSJException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int errorCode;

	public DSJException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** An HRESULT as eight hex digits without prefix, e.g. "80004002". */
	public static String hresultToHexString(int hresult) {
		// Negative HRESULTs already give eight digits. Smaller values are padded with leading
		// zeros, so 5 gives "00000005".
		String s = Integer.toHexString(hresult).toUpperCase();
		while (s.length() < 8) s = "0" + s;
		return s;
	}
}
