package fer.lss.lecto.model.os;

/**
 * The operating system the program runs on, resolved from the "os.name" system property.
 */
public class OperatingSystem {

	private String name;
	private OperatingSystemFamily family;

	private OperatingSystem(String name, OperatingSystemFamily family) {
		this.name = name;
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
		if (lower.startsWith("linux"))
			return new OperatingSystem(osName, OperatingSystemFamily.LINUX);
		if (lower.startsWith("windows"))
			return new OperatingSystem(osName, OperatingSystemFamily.WINDOWS);
		if (lower.startsWith("mac") || lower.startsWith("darwin"))
			return new OperatingSystem(osName, OperatingSystemFamily.MAC);
		return null;
	}

	public String getName() {
		return name;
	}

	public OperatingSystemFamily getFamily() {
		return family;
	}
}
