/*
 * Checked exception signalling that the VLC installation folder was not found; message only.
 */
package fer.lss.lecto.exceptions;

public class VLCInstallationFolderNotFoundException extends LeCToException{

	private static final long serialVersionUID = 1L;
	
	public VLCInstallationFolderNotFoundException(String message) {
		super(message);
	}
	
}
