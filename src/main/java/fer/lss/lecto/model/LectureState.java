package fer.lss.lecto.model;

/**
 * States of the lecture are defined regarding to it's Encoding State
 * Lecture State is critical for correct 
 * and predictable lecture behavior
 */
public enum LectureState {
	/**
	 * This is the state after prepareEncoders and release; the first start from here records the
	 * start time.
	 */
	IDLE, // default state - Lecture is created, but waits for encoding to be started
	PAUSED, // Encoding is paused
	/**
	 * stopEncoding works only from this state or PAUSED.
	 */
	ENCODING, // Encoding has been started and is running correctly (changable to PAUSED or STOPPED)
	STOPPED, // Encoding is stopped and the lecture can be saved
	ENCODING_IS_STARTING, // encoding is being started
	ENCODING_IS_STOPPING; // just states before STOPPED state
}
