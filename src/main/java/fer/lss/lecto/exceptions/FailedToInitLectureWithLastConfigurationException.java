/*
 * Checked exception for a lecture that could not be initialised from the last configuration;
 * carries a message.
 */
package fer.lss.lecto.exceptions;

public class FailedToInitLectureWithLastConfigurationException extends LeCToException {

	private static final long serialVersionUID = 1L;

	public FailedToInitLectureWithLastConfigurationException(String message) {
		super(message);
	}
	

}
