/*
 * Records from DirectShow devices by running a single ffmpeg process into one output file; pausing
 * does nothing. setupFFMPEGCommand builds the arguments from the media options, and the
 * constructor and setters rebuild them. startEncoding launches ffmpeg and either forwards its
 * stderr to the log frame or drains it. stopEncoding sends "q", waits for stderr to end, kills the
 * process and clears the log.
 */
package fer.lss.lecto.encoder.impl;

import fer.lss.lecto.constants.WindowsConstants;
import fer.lss.lecto.encoder.FFMPEGEncoder;
import fer.lss.lecto.model.mediaoptions.MediaOptions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class EncoderWindows extends FFMPEGEncoder {

	/**
	 * Rebuilt in full by setupFFMPEGCommand; startEncoding passes it unchanged to exec.
	 */
	private String[] ffmpegArgs;
	private Process runningProcess;

	public EncoderWindows(MediaOptions mediaOptions) {
		super(mediaOptions);
		setupFFMPEGCommand();
	}

	private void setupFFMPEGCommand() {
		// Unlike the macOS encoder there is no hasVideo check, so a video device is always part of
		// the input.
		String videoDeviceName = mediaOptions.getVideoInput().getDeviceName();
		String audioDeviceName = mediaOptions.getAudioInput().getDeviceName();

		// For example, path C:\rec, name lec and container mp4 give C:\rec\lec.mp4.
		String outputFileName = mediaOptions.getFileFullPath() + File.separator + mediaOptions.getFileName() + "." + mediaOptions.getContainer();

		String ffmpegPath = WindowsConstants.FFMPEGPath();
		if (mediaOptions.getHasAudio()) {

			// "-rtbufsize 1500M" enlarges ffmpeg's real-time input buffer; the dshow input reads,
			// for example, "video=Cam:audio=Mic".
			ffmpegArgs = new String[] { ffmpegPath, "-rtbufsize", "1500M", "-f", "dshow", "-i",
					"video=" + videoDeviceName + ":audio=" + audioDeviceName, outputFileName };
		} else {
			
			ffmpegArgs = new String[] { ffmpegPath, "-rtbufsize", "1500M", "-f", "dshow", "-i", "video=" + videoDeviceName, outputFileName };

		}

	}

	@Override
	public boolean startEncoding() {
		try {
			runningProcess = Runtime.getRuntime().exec(ffmpegArgs);
			
			// The process is copied to a final local so the anonymous reader thread can capture
			// it.
			final Process proc = runningProcess;
			
			// With a log frame, every line of stderr after the first is forwarded to it; without
			// one stderr is drained, so ffmpeg never blocks on a full pipe.
			if(getLogFrame() != null){
				new Thread(new Runnable() {
					public void run() {
						BufferedReader processOutput = new BufferedReader(
								new InputStreamReader(proc.getErrorStream()));
						String line = null;
						try {
							line = processOutput.readLine();
							while (line != null) {
								line = processOutput.readLine();
								if(line != null){
									getLogFrame().setLogText(line+"\n");
								}
							}
						} catch (IOException e) {
							
							e.printStackTrace();
						}
					}
				}).start();
			} else {
				EncoderMacOSX.drainErrorStream(proc);
			}
		} catch (IOException e) {
			
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * No-op: ffmpeg keeps recording into the same file while paused.
	 */
	@Override
	public void pauseEncoding() {
	}

	@Override
	public void stopEncoding() {
		// Nothing runs when ffmpeg could not be started.
		if (runningProcess == null)
			return;
		// "q" on stdin is ffmpeg's interactive quit key, which lets it finish the output file.
		BufferedWriter processInput = new BufferedWriter(new OutputStreamWriter(runningProcess.getOutputStream()));
		String commandToSend = "q";
		try {
			processInput.write(commandToSend);
			processInput.flush();
		} catch (IOException e) {

			e.printStackTrace();
		}
		BufferedReader processOutput = new BufferedReader(new InputStreamReader(runningProcess.getErrorStream()));
		String line = null;
		try {
			line = processOutput.readLine();
			while (line != null) {
				line = processOutput.readLine();

			}
			// Reached only once stderr has ended, so the process is killed after it has stopped
			// writing.
			runningProcess.destroyForcibly();
			if (getLogFrame() != null) {
				getLogFrame().setLogText("");
			}
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}

	@Override
	public void setName(String name) {

		super.setName(name);
		setupFFMPEGCommand();
	}

	@Override
	public void setFileFullPath(String fileFullPath) {

		super.setFileFullPath(fileFullPath);
		setupFFMPEGCommand();
	}

	@Override
	public void setMediaOptions(MediaOptions mediaOptions) {

		super.setMediaOptions(mediaOptions);
		setupFFMPEGCommand();
	}

}
