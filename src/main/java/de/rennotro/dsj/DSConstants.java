package de.rennotro.dsj;

/**
 * Constants shared by the sources and codecs of the library.
 */
public final class DSConstants {

	/** AAC sampling frequencies, indexed by the sampling_frequency_index of an AudioSpecificConfig / ADTS header. */
	public static final int[] AACSampleRates = {
		96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
		16000, 12000, 11025, 8000, 7350
	};

	/**
	 * Private, so the class is never instantiated.
	 */
	private DSConstants() {
	}
}
