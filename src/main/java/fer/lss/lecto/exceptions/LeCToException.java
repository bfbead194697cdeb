/*
 * Checked base exception that every exception shown here extends; it holds only a message.
 */
package fer.lss.lecto.exceptions;

public class LeCToException extends Exception {

	private static final long serialVersionUID = 1L;

	public LeCToException(String message){
		super(message);
	}
}
