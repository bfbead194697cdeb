/*
 * Checked exception for properties handling problems, holding only a message.
 */
package fer.lss.lecto.exceptions;

public class PropertiesException extends LeCToException {

	private static final long serialVersionUID = 1L;

	public PropertiesException(String message) {
		super(message);
	}
	
	
}
