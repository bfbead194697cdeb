package de.rennotro.dsj.util;

/**
 * One program of an MPEG-2 transport stream: its number, the PID of its program map table,
 * its elementary streams once the PMT is read, and the destinations it is broadcast to.
 */
public class MPEGProgram {

	private int programNr;
	private int pmtPid;
	/**
	 * streams[0] holds PIDs and streams[1] stream types. Index i of both describes one stream.
	 */
	private int[][] streams;
	private String[] ipDestinations;

	public MPEGProgram(int programNr, int pmtPid) {
		this.programNr = programNr;
		this.pmtPid = pmtPid;
	}

	public int getProgramNr() {
		return programNr;
	}

	public int getPMT_PID() {
		return pmtPid;
	}

	/** @return {pids, streamTypes} of the elementary streams, or null while the PMT is not read. */
	public int[][] getStreams() {
		return streams;
	}

	/**
	 * The arrays are kept as given and must be the same length.
	 */
	public void setStreams(int[] pids, int[] types) {
		streams = new int[][] {pids, types};
	}

	/** @return the "host:port" destinations this program is sent to, or null for the sink's default. */
	public String[] getIPDestinations() {
		return ipDestinations;
	}
}
