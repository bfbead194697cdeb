package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;

/**
 * Sink - a target that DSFiltergraph.connectSink hands to the native graph. majorType tells the
 * graph what kind of target it is (2 = file); flags carries PREVIEW (0x01) to keep on-screen rendering.
 */
public class Sink {

	public boolean connected;
	public int majorType;
	public int flags;
	/**
	 * Package-private; outside this package it is read through getOutputPath.
	 */
	String outputPath;
	DSFilterInfo videoEncoder;

	public Sink(int majorType, String outputPath, DSFilterInfo videoEncoder, int flags) {
		this.majorType = majorType;
		this.outputPath = outputPath;
		this.videoEncoder = videoEncoder;
		this.flags = flags;
	}

	public String getOutputPath() {
		return outputPath;
	}

	public DSFilterInfo getVideoEncoderInfo() {
		return videoEncoder;
	}

	public void setVideoEncoder(DSFilterInfo info) {
		videoEncoder = info;
	}
}
