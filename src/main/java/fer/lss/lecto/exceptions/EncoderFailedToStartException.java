/*
 * Checked exception for an encoder that failed to start, carrying only a message.
 */
package fer.lss.lecto.exceptions;

public class EncoderFailedToStartException extends LeCToException {

	private static final long serialVersionUID = 1L;

	public EncoderFailedToStartException(String message) {
		super(message);
	}
}
