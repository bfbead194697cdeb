package fer.lss.lecto.services.libraries.impl;

import fer.lss.lecto.constants.MacOSXConstants;

import java.io.IOException;

/**
 * Class offers service for loading libraries and doing other necessary
 * initialization specific to the Mac OS X when LeCTo is starting.
 */
public abstract class LibrariesServiceMacOSX {

	public static void clearAllLibraries() {
	}

	/**
	 * On Mac OS X loading only points the native library search path at the VLC libraries.
	 */
	public static void loadLibraries() throws IOException {
		loadVLCLibraries();
	}

	private static void loadVLCLibraries() throws IOException {
		// JNA reads this property when it searches for native libraries, so it must be set before
		// any VLC binding is first used.
		System.setProperty("jna.library.path", MacOSXConstants.VLC_LIBRARIES_PATH);
	}

}
