package fer.lss.lecto.encoder;

import fer.lss.lecto.constants.LinuxConstants;
import fer.lss.lecto.gui.LeCToLogFrame;
import fer.lss.lecto.model.mediaoptions.EncodingType;
import fer.lss.lecto.model.mediaoptions.MediaOptions;
import fer.lss.lecto.services.usersettings.UserSettingsService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * Records one source (a camera or the desktop, with or without an audio device, or audio
 * alone) with one ffmpeg process, as set by its MediaOptions. This is the Linux recorder:
 * the screen is grabbed with x11grab, cameras with v4l2 and sound with ALSA.
 * <p>
 * Each recording stretch between Record and Pause (or Stop) goes to its own part file
 * "&lt;name&gt;part&lt;N&gt;", listed in the encoder's pause list; Stop joins the listed parts into
 * "&lt;fileFullPath&gt;/&lt;name&gt;.&lt;container&gt;" with the ffmpeg concat demuxer.
 */
public class FFMPEGEncoder {

	/**
	 * Seconds given to ffmpeg to finish its file after "q" before the process is killed.
	 */
	private static final int QUIT_TIMEOUT_SECONDS = 15;

	protected MediaOptions mediaOptions;

	private LeCToLogFrame logFrame;
	/**
	 * Told about ffmpeg warnings, so it can show them in the main window.
	 */
	FFMPEGSummoner summoner;

	private Process runningProcess;
	private Thread logThread;
	/**
	 * Number of the part the next start writes; back to 0 after stop.
	 */
	private int partCounter = 0;

	public FFMPEGEncoder(MediaOptions mediaOptions) {
		this.mediaOptions = mediaOptions;
	}

	/**
	 * @return the ffmpeg binary: the configured path, "ffmpeg" in that folder when a folder was
	 *         chosen, or "ffmpeg" from the PATH when none is configured
	 */
	private static String getFFMPEGBinary() {
		String path = LinuxConstants.FFMPEGPath();
		if (path == null || path.isEmpty())
			return "ffmpeg";
		File file = new File(path);
		if (file.isDirectory())
			return new File(file, "ffmpeg").getAbsolutePath();
		return path;
	}

	/**
	 * Builds the ffmpeg arguments that record this source into outputFile.
	 */
	protected List<String> getFFMPEGCommand(String outputFile) {
		List<String> command = new ArrayList<String>();
		command.add(getFFMPEGBinary());
		String fps = mediaOptions.getFps();

		if (mediaOptions.getHasVideo()) {
			// Input options act on the next -i, so they must come before it.
			command.add("-thread_queue_size");
			command.add("1024");
			if (mediaOptions.getEncodingType() == EncodingType.DESKTOP) {
				command.add("-f");
				command.add("x11grab");
				addOption(command, "-framerate", fps);
				command.add("-i");
				command.add(System.getenv("DISPLAY"));
			} else {
				command.add("-f");
				command.add("v4l2");
				addOption(command, "-framerate", fps);
				addOption(command, "-video_size", mediaOptions.getResolution());
				command.add("-i");
				command.add(LinuxConstants.CAMERAS_ROOT_FOLDER + "/" + mediaOptions.getVideoInput().getDeviceIndex());
			}
		}
		if (mediaOptions.getHasAudio()) {
			command.add("-thread_queue_size");
			command.add("1024");
			command.add("-f");
			command.add("alsa");
			command.add("-i");
			command.add("hw:" + mediaOptions.getAudioInput().getDeviceIndex());
		}

		if (mediaOptions.getHasVideo()) {
			addOption(command, "-c:v", mediaOptions.getVideoCodec());
			String vb = mediaOptions.getVB();
			if (vb != null)
				addOption(command, "-b:v", vb + "k");
			addOption(command, "-r", fps);
			// For a camera the size is set on the input with -video_size.
			if (mediaOptions.getEncodingType() == EncodingType.DESKTOP)
				addOption(command, "-s", mediaOptions.getResolution());
			String codec = mediaOptions.getVideoCodec();
			// -crf and -preset are added only for codec names holding 264 or 265.
			if (codec != null && (codec.contains("264") || codec.contains("265"))) {
				addOption(command, "-crf", mediaOptions.getCrf());
				addOption(command, "-preset", mediaOptions.getPreset());
			}
			command.add("-pix_fmt");
			command.add("yuv420p");
		} else {
			command.add("-vn");
		}
		if (mediaOptions.getHasAudio()) {
			addOption(command, "-c:a", mediaOptions.getAudioCodec());
			String ab = mediaOptions.getAB();
			if (ab != null)
				addOption(command, "-b:a", ab + "k");
			addOption(command, "-ar", toHertz(mediaOptions.getSamplingRate()));
		} else {
			command.add("-an");
		}
		command.add(outputFile);
		command.add("-y");
		return command;
	}

	private static void addOption(List<String> command, String option, String value) {
		if (value != null && !value.isEmpty()) {
			command.add(option);
			command.add(value);
		}
	}

	/**
	 * Sampling rates are kept in kHz ("44.1"); ffmpeg wants Hz ("44100"). Values of 1000 and
	 * more are taken as Hz already.
	 */
	private static String toHertz(String samplingRate) {
		if (samplingRate == null)
			return null;
		// For example, "44.1" gives 44100 and "48000" stays 48000. A value that is no number
		// throws NumberFormatException.
		double rate = Double.parseDouble(samplingRate.trim());
		return String.valueOf(Math.round(rate < 1000 ? rate * 1000 : rate));
	}

	private String getPartFileName(int part) {
		// For example, name "cam", part 2 and container "mp4" give "<path>/campart2.mp4".
		return mediaOptions.getFileFullPath() + File.separator + mediaOptions.getFileName() + "part" + part + "."
				+ mediaOptions.getContainer();
	}

	/**
	 * Starts recording the next part.
	 * 
	 * @return false when there is nothing to record or ffmpeg could not be started
	 */
	public boolean startEncoding() {
		if (!mediaOptions.getHasVideo() && !mediaOptions.getHasAudio())
			return false;
		try {
			if (partCounter == 0) {
				// a list left by an earlier run that never stopped must not join this lecture
				new File(UserSettingsService.getPauseFilePathForEncoder(this)).delete();
			}
			new File(mediaOptions.getFileFullPath()).mkdirs();
			List<String> command = getFFMPEGCommand(getPartFileName(partCounter));
			log(String.join(" ", command) + "\n");
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			// stdout is discarded, stderr is drained by the log thread, and stdin stays open for
			// "q".
			processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			runningProcess = processBuilder.start();
			// Listed only after ffmpeg started, so a failed start adds no part.
			UserSettingsService.addEncoderToPauseList(this, "part" + partCounter);
			logThread = startLogging(runningProcess);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			log(e.getMessage() + "\n");
			return false;
		}
	}

	/**
	 * Forwards ffmpeg's stderr to the log window while it runs, so ffmpeg never blocks on a
	 * full pipe.
	 */
	private Thread startLogging(final Process process) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
					String line;
					while ((line = reader.readLine()) != null) {
						log(line + "\n");
						if (summoner != null && isWarning(line))
							summoner.ffmpegWarning();
					}
				} catch (IOException e) {
					// the process has ended
				}
			}
		}, "ffmpeg log " + getName());
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/**
	 * @return true for the ffmpeg lines that tell of lost input: a full capture buffer or an
	 *         ALSA overrun
	 */
	private static boolean isWarning(String line) {
		return line.contains("too full") || line.contains("xrun");
	}

	private void log(final String text) {
		// Read once, so the queued task uses the frame set at this moment.
		final LeCToLogFrame frame = logFrame;
		if (frame != null) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					frame.setLogText(text);
				}
			});
		}
	}

	/**
	 * Asks ffmpeg to finish its file ("q" on stdin) and waits for it to exit.
	 */
	private void quitRunningProcess() {
		Process process = runningProcess;
		if (process == null)
			return;
		if (process.isAlive()) {
			try {
				OutputStream stdin = process.getOutputStream();
				// "q" lets ffmpeg finish its file; a killed process can leave the part unfinished.
				stdin.write('q');
				stdin.flush();
				stdin.close();
			} catch (IOException e) {
				// ffmpeg has already closed its input
			}
			try {
				if (!process.waitFor(QUIT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
					// Waits for the kill too, so the next part never starts while this one runs.
					process.destroyForcibly().waitFor();
				}
			} catch (InterruptedException e) {
				process.destroyForcibly();
				Thread.currentThread().interrupt();
			}
		}
		try {
			if (logThread != null)
				logThread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		runningProcess = null;
	}

	/**
	 * Ends the current part; the next start records a new one.
	 */
	public void pauseEncoding() {
		quitRunningProcess();
		partCounter++;
	}

	/**
	 * Ends the recording and joins its parts into the output file. The parts and their list are
	 * deleted only when the join succeeded.
	 */
	public void stopEncoding() {
		// After a pause nothing runs, so the count is not raised twice.
		if (runningProcess != null) {
			quitRunningProcess();
			partCounter++;
		}
		if (partCounter == 0)
			return;
		// Reset before the join, so the next start begins a fresh list even if the join fails.
		partCounter = 0;

		List<String> command = new ArrayList<String>();
		command.add(getFFMPEGBinary());
		command.add("-f");
		command.add("concat");
		command.add("-safe");
		// "-safe 0" lets the list name absolute paths.
		command.add("0");
		command.add("-i");
		command.add(UserSettingsService.getPauseFilePathForEncoder(this));
		command.add("-c");
		// Stream copy: parts are joined without re-encoding, so all parts must share their codec
		// settings.
		command.add("copy");
		command.add(mediaOptions.getFileFullName());
		command.add("-y");
		log(String.join(" ", command) + "\n");
		try {
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			// One reader drains both outputs, so ffmpeg cannot block on a full pipe.
			processBuilder.redirectErrorStream(true);
			Process process = processBuilder.start();
			// Closing stdin leaves ffmpeg no input to wait for.
			process.getOutputStream().close();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null)
					log(line + "\n");
			}
			if (process.waitFor() == 0)
				UserSettingsService.deletePauseListForEncoder(this);
		} catch (IOException e) {
			e.printStackTrace();
			log(e.getMessage() + "\n");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Kills a running ffmpeg; its part stays on disk.
	 */
	public void releaseResources() {
		Process process = runningProcess;
		// partCounter is left as is.
		if (process != null && process.isAlive())
			process.destroyForcibly();
		runningProcess = null;
	}

	public MediaOptions getMediaOptions() {
		return mediaOptions;
	}

	public void setMediaOptions(MediaOptions mediaOptions) {
		this.mediaOptions = mediaOptions;
	}

	/**
	 * @return the output file name (without folder and extension)
	 */
	public String getName() {
		return mediaOptions.getFileName();
	}

	public void setName(String name) {
		mediaOptions.setFileName(name);
	}

	/**
	 * @return the output folder
	 */
	public String getFileFullPath() {
		return mediaOptions.getFileFullPath();
	}

	public void setFileFullPath(String fileFullPath) {
		mediaOptions.setFileFullPath(fileFullPath);
	}

	public LeCToLogFrame getLogFrame() {
		return logFrame;
	}

	public void setLogFrame(LeCToLogFrame logFrame) {
		this.logFrame = logFrame;
	}

	@Override
	public String toString() {
		return getName();
	}
}
