/*
 * Names the operating system families the model can tell apart.
 */
package fer.lss.lecto.model.os;

public enum OperatingSystemFamily {
	LINUX, WINDOWS, UNIX, DEC_OS, MAC
}
