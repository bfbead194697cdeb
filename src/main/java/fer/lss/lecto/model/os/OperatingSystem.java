package fer.lss.lecto.model.os;

/**
 * The operating system the program runs on, resolved from the "os.name" system property.
 */
public class OperatingSystem {

	private OperatingSystemFamily family;

	/**
	 * Private: instances come only from resolve.
	 */
	private OperatingSystem(OperatingSystemFamily family) {
		this.family = family;
	}

	/**
	 * @param osName value of the "os.name" system property
	 * @return the operating system, or null when LeCTo doesn't support it (only Linux, Windows and
	 *         Mac OS X have settings folders, devices and encoders)
	 */
	public static OperatingSystem resolve(String osName) {
		if (osName == null)
			return null;
		String lower = osName.toLowerCase();
		// Prefix match after lowercasing, e.g. "Windows 10" and "Mac OS X" match, while "SunOS"
		// gives null.
		if (lower.startsWith("linux"))
			return new OperatingSystem(OperatingSystemFamily.LINUX);
		if (lower.startsWith("windows"))
			return new OperatingSystem(OperatingSystemFamily.WINDOWS);
		if (lower.startsWith("mac") || lower.startsWith("darwin"))
			return new OperatingSystem(OperatingSystemFamily.MAC);
		return null;
	}

	public OperatingSystemFamily getFamily() {
		return family;
	}
}
