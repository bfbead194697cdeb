package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.SampleBuffer;

import java.io.OutputStream;

/**
 * Writes the bytes of every sample it receives, unchanged and in arrival order, to an
 * OutputStream (created through JSink.create with type DUMP).
 */
public class DumpSink extends JSink {

	private OutputStream out;

	DumpSink(DSFiltergraph graph, OutputStream out, int flags) throws Exception {
		super(DUMP, graph, flags);
		this.out = out;
	}

	public synchronized void sampleReceived(SampleBuffer buffer) {
		// After close out is null, so late samples are dropped.
		if (out == null) return;
		try {
			out.write(buffer.getSample(), 0, buffer.getSampleLength());
			// Counted only after a successful write; a failed write is logged and that sample is
			// lost.
			bytesSent += buffer.getSampleLength();
		} catch (Exception e) {
			DSJUtils.logln(1, "DumpSink - write failed: " + e);
		}
	}

	/**
	 * Flushes and closes the stream.
	 */
	public synchronized void close() {
		try {
			if (out != null) {
				out.flush();
				out.close();
			}
		} catch (Exception e) {}
		// Set even when flush or close failed, so the sink never writes again.
		out = null;
	}
}
