/*
 * Checked exception signalling invalid default encoding parameters; it holds only a message.
 */
package fer.lss.lecto.exceptions;

public class InvalidDefaultEncodingParametersException extends LeCToException{

	
	private static final long serialVersionUID = 1L;

	public InvalidDefaultEncodingParametersException(String message) {
		super(message);
	}
	
}
