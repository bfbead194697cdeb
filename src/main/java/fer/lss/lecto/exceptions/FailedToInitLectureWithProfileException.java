/*
 * Checked exception for a lecture that could not be initialised from a profile; carries only a
 * message.
 */
package fer.lss.lecto.exceptions;

public class FailedToInitLectureWithProfileException extends LeCToException {

	private static final long serialVersionUID = 1L;

	public FailedToInitLectureWithProfileException(String message) {
		super(message);
	}
	

}
