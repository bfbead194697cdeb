package de.rennotro.dsj.sink.announcement;

import de.rennotro.dsj.DSJUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Announces a session by writing its SDP text to a file (e.g. "stream.sdp"), which a receiver
 * such as RTSPSource can open. A "file:" prefix of the url is removed.
 */
final class SdpAnnouncement extends StreamAnnouncement {

	private File file;

	SdpAnnouncement(String url) throws Exception {
		type = SDP;
		if (url == null) url = "dsj_RTPSink.sdp";
		target = url;
		file = new File(url.toLowerCase().startsWith("file:") ? url.substring(url.indexOf(':') + 1).replaceFirst("^//", "") : url);
	}

	/**
	 * ports are ignored; only the description is written.
	 */
	public final void createAnnouncement(String description, int[] ports) throws Exception {
		createAnnouncement(description);
	}

	public final void createAnnouncement(String description) throws Exception {
		// An existing file is replaced.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(description.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		DSJUtils.logln(3, "SDP written to " + file.getAbsolutePath());
	}
}
