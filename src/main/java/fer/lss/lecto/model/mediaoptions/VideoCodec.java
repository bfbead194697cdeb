package fer.lss.lecto.model.mediaoptions;

/**
 * <p>Title: VideoCodec object represents an object
 * of 2 entities which are used to represent an object:
 * name and VLC key</p>
 *
 * <p>Description: It is used as a dropdown entity which
 * combines VLC key in () and a human friendly name which
 * should bring some info to users</p>
 */
public class VideoCodec {
	/**
	 * human readable name
	 */
	private String name;
	
	/**
	 * VLC key which is needed to pass
	 * a desired codec to FFMPEG
	 */
	private String vLCKey;
	
	public VideoCodec(String name, String vLCKey) {
		this.name = name;
		this.vLCKey = vLCKey;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getvLCKey() {
		return vLCKey;
	}

	public void setvLCKey(String vLCKey) {
		this.vLCKey = vLCKey;
	}
	
	@Override
	public int hashCode() {
		// Only vLCKey goes into the hash, to stay consistent with equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((vLCKey == null) ? 0 : vLCKey.hashCode());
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
		// Codecs are equal by VLC key alone, so two entries with different names but the same key
		// count as one.
		VideoCodec other = (VideoCodec) obj;
		if (vLCKey == null) {
			if (other.vLCKey != null)
				return false;
		} else if (!vLCKey.equals(other.vLCKey))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "(" + vLCKey + ") " + name;
	}

}
