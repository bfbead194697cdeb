package fer.lss.lecto.services;

import fer.lss.lecto.gui.LeCToHelpFrame;

/**
 * User help service, shows the desired part of the user manual.
 * 
 */
public class HelpService {

	/**
	 * This flag is never read or written in this class.
	 */
	static boolean isWindowOpened = false;
	static LeCToHelpFrame helpFrame;

	/**
	 * Shows the help frame with a desired part of the user manual.
	 * 
	 * @param id
	 *            The id of the desired part of the help document.
	 */
	public static void showHelpFrame(String id) {
		// One frame is created lazily and then reused, so repeated calls show the same window.
		if (helpFrame == null) {
			helpFrame = new LeCToHelpFrame();
		}

		// The frame is made visible before the help part is selected, so setViewingId runs on a
		// frame that is already shown.
		helpFrame.setVisible(true);
		helpFrame.setViewingId(id);
	}

}
