package de.rennotro.dsj.util;

/**
 * A source of MPEG-2 transport or program stream data that reports its programs and streams.
 */
public interface MPEGSource {

	/** PID of the program map table in use, or -1 while unknown. */
	int getPMT_PID();

	/** PIDs of the elementary streams of the program in use. */
	int[] getProgramPIDs();

	/** Stream types of those elementary streams, in the same order. */
	int[] getStreamTypes();

	/** The programs found so far. */
	MPEGProgram[] getPrograms();
}
