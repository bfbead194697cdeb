/*
 * Checked exception signalling that a properties file does not exist; message only.
 */
package fer.lss.lecto.exceptions;

public class ProperiesFileDoesNotExistException extends LeCToException {

	private static final long serialVersionUID = 1L;

	public ProperiesFileDoesNotExistException(String message) {
		super(message);
	}
}
