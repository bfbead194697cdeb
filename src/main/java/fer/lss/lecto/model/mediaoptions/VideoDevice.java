package fer.lss.lecto.model.mediaoptions;

/**
 * <p>Title: VideoDevice entity represents
 * camera or desktop capturing device</p>
 *
 * <p>Description: VideoDevice entity contains
 * a human friendly name, device index and video device type.
 * Has overrided hashCode and equals functions</p>
 *
 */
public class VideoDevice {

	/**
	 * human readable name of device
	 */
	private String deviceName;

	/**
	 * identifier of the device; devices are compared by it
	 */
	private String deviceIndex;

	/**
	 * see {@link VideoDeviceType}
	 */
	private VideoDeviceType videoDeviceType;

	public VideoDevice(String deviceName, String deviceIndex, VideoDeviceType videoDeviceType) {
		this.deviceName = deviceName;
		this.deviceIndex = deviceIndex;
		this.videoDeviceType = videoDeviceType;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceIndex() {
		return deviceIndex;
	}

	public void setDeviceIndex(String deviceIndex) {
		this.deviceIndex = deviceIndex;
	}

	public VideoDeviceType getVideoDeviceType() {
		return videoDeviceType;
	}

	public void setVideoDeviceType(VideoDeviceType videoDeviceType) {
		this.videoDeviceType = videoDeviceType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only deviceIndex is hashed, matching equals, which ignores the name and the device type.
		result = prime * result + ((deviceIndex == null) ? 0 : deviceIndex.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Devices are equal by index alone, so a camera and a desktop device with the same index
		// compare equal.
		VideoDevice other = (VideoDevice) obj;
		if (deviceIndex == null) {
			if (other.deviceIndex != null)
				return false;
		} else if (!deviceIndex.equals(other.deviceIndex))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// This is what the device shows as in lists, so a null name prints as "null".
		return deviceName;
	}

}
