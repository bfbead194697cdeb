package fer.lss.lecto.services.libraries;

import fer.lss.lecto.LeCTo;
import fer.lss.lecto.services.libraries.impl.LibrariesServiceMacOSX;
import fer.lss.lecto.services.libraries.impl.LibrariesServiceWindows;

import java.io.IOException;

/**
 * Class offers service for loading libraries and doing other necessary
 * initialization specific to the operating system when LeCTo is starting.
 */
public class LibrariesService {

	/**
	 * Only Windows has anything to clear; every other family is a no-op.
	 */
	public static void clearAllLibraries() {
		switch (LeCTo.operatingSystem.getFamily()) {
		case WINDOWS:
			LibrariesServiceWindows.clearAllLibraries();
			break;
		default:
			break;
		}
	}

	/**
	 * Picks the loader for the running operating system family. Families without a case load
	 * nothing.
	 */
	public static void loadLibraries() throws IOException {
		switch (LeCTo.operatingSystem.getFamily()) {
		case WINDOWS:
			LibrariesServiceWindows.loadLibraries();
			break;
		case MAC:
			LibrariesServiceMacOSX.loadLibraries();
		default:
			break;
		}
	}

	/**
	 * Only Windows keeps state on disk that this removes; elsewhere nothing happens.
	 */
	public static void deleteLibraries() {
		switch (LeCTo.operatingSystem.getFamily()) {
		case WINDOWS:
			LibrariesServiceWindows.deleteLibraries();
			break;
		default:
			break;
		}
	}
}
