package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;

/**
 * FileSink - a sink writing the graph's output to a file (major type 2).
 */
public class FileSink extends Sink {

	public FileSink(String outputPath, DSFilterInfo videoEncoder, int flags) {
		// Major type 2 tells the native graph this sink targets a file.
		super(2, outputPath, videoEncoder, flags);
	}
}
