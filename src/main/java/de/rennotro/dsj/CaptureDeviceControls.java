package de.rennotro.dsj;

import java.util.Vector;

/**
 * <p>Controls of an active capture device: the video processing amplifier of a video device,
 * or the input mixer of an audio device. The values are read through the native half; update
 * reads them again.</p>
 */
public class CaptureDeviceControls
{
	private int deviceType;
	/**
	 * A device pointer for video and a stream pointer for audio, as the native calls name them.
	 */
	private long pointer;
	/**
	 * Control values as delivered by the native side.
	 */
	private int[] values;
	/**
	 * Names of the audio inputs, null for video.
	 */
	private Vector inputNames;

	CaptureDeviceControls(int deviceType, long pointer, int[] status, Vector inputNames)
	{
		this.deviceType = deviceType;
		this.pointer = pointer;
		this.values = status;
		this.inputNames = inputNames;
	}

	/**
	 * Reads the control values again, for instance after a property page changed them.
	 *
	 * @param control -1 for all controls
	 */
	final void update(int control)
	{
		int[] v;
		if(deviceType == DSCapture.CaptureDevice.AUDIO) {
			Vector names = new Vector();
			// The int[200] is scratch space for the native call. names is a fresh vector, so a
			// failed read leaves the old names in place.
			int input = getAudioInputs(pointer, new int[200], names);
			// -1 means there is no selected input. Values and names then stay as they were.
			if(input == -1) return;
			inputNames = names;
			v = getAudioInputMixer(pointer, input);
		} else v = getVProcControls(pointer);
		// A single value is an error code, and the old values are kept.
		if(v == null || v.length < 2) return;
		values = v;
	}

	/**
	 * @return the proc amp values, or one error code
	 */
	static native int[] getVProcControls(long devicePointer);

	/**
	 * Fills names with the input names of the audio mixer.
	 *
	 * @return the selected input, -1 if there is none
	 */
	static native int getAudioInputs(long streamPointer, int[] buffer, Vector names);

	/**
	 * @return the mixer values of an input, or one error code
	 */
	static native int[] getAudioInputMixer(long streamPointer, int input);
}
