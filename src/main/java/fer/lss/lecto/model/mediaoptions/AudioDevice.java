package fer.lss.lecto.model.mediaoptions;

import java.util.Objects;

/**
 * <p>Title: AudioDevice entity represents an audio capturing device</p>
 *
 * <p>Description: AudioDevice contains a human friendly name and the device index the
 * recorder addresses it by (on Linux the ALSA "card,device"). Devices are equal when both
 * name and index are.</p>
 */
public class AudioDevice {

	/**
	 * human readable name of device
	 */
	private String deviceName;

	/**
	 * identifier of the device
	 */
	private String deviceIndex;

	public AudioDevice(String deviceName, String deviceIndex) {
		this.deviceName = deviceName;
		this.deviceIndex = deviceIndex;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceIndex() {
		return deviceIndex;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares; Objects accepts nulls in either.
		return Objects.hash(deviceName, deviceIndex);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		AudioDevice other = (AudioDevice) obj;
		return Objects.equals(deviceName, other.deviceName) && Objects.equals(deviceIndex, other.deviceIndex);
	}

	@Override
	public String toString() {
		// Shows the name only, so two devices with one name but different indexes look alike while
		// staying unequal.
		return deviceName;
	}
}
