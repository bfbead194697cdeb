/*
 * Records from avfoundation devices by launching ffmpeg as a child process, and pauses by ending
 * the current run and later starting a new one into the next numbered part file.
 * setupFFMPEGCommand rebuilds the arguments from the media options and pauseCounter. startEncoding
 * rebuilds them before each launch, registers the part with UserSettingsService and starts ffmpeg.
 * pauseEncoding advances the counter and stops the process. stopEncoding stops any live process,
 * resets the counter, joins the listed parts with ffmpeg's concat demuxer and deletes the list.
 * The setters rebuild the command so that changes reach the next launch.
 */
package fer.lss.lecto.encoder.impl;

import fer.lss.lecto.constants.MacOSXConstants;
import fer.lss.lecto.encoder.FFMPEGEncoder;
import fer.lss.lecto.model.mediaoptions.MediaOptions;
import fer.lss.lecto.services.usersettings.UserSettingsService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class EncoderMacOSX extends FFMPEGEncoder {

	/**
	 * Only printed for logging; ffmpegArgs is what actually gets executed.
	 */
	private String ffmpegCommand;
	/**
	 * Passed to exec as separate arguments, so paths containing spaces stay whole, unlike in the
	 * printed single-string form.
	 */
	private String[] ffmpegArgs;
	private Process runningProcess;
	// pause counter is used for creating unique names for files that belong to
	// one lecture, it is incremented with each pause-resume action
	private int pauseCounter = 0;

	public EncoderMacOSX(MediaOptions mediaOptions) {
		super(mediaOptions);
		setupFFMPEGCommand();
	}

	private void setupFFMPEGCommand() {

		String ffmpegPath = MacOSXConstants.FFMPEGPath();
		String fpsAndResolutionCommandPart = " -vsync 2 ";
		
		String fileFullPath = null;
		String videoIndex = null;
		String audioIndex = null;

		// With no video it returns before building anything, so both fields keep their previous
		// values, which are null on the first call; startEncoding checks hasVideo again, so exec
		// never receives them.
		if (!mediaOptions.getHasVideo())
			return;

		// For example, path /rec, name lec, counter 2 and container mp4 give /rec/lecpart2.mp4.
		fileFullPath = getMediaOptions().getFileFullPath() + File.separator + getMediaOptions().getFileName() + "part"
				+ pauseCounter + "." + getMediaOptions().getContainer();

		videoIndex = getMediaOptions().getVideoInput().getDeviceIndex();
		audioIndex = getMediaOptions().getAudioInput().getDeviceIndex();
		

		StringBuilder sb = new StringBuilder(ffmpegPath);
		// The avfoundation input is "video:audio", for example "0:1"; without audio the colon
		// stays with nothing after it, as in "0:".
		sb.append(" -f avfoundation" + fpsAndResolutionCommandPart + "-i " + videoIndex);
		if (getMediaOptions().getHasAudio())
			sb.append(":" + audioIndex);
		else
			sb.append(":");
		sb.append(" " + fileFullPath + " -y");
		ffmpegCommand = sb.toString();
		ffmpegArgs = new String[] { ffmpegPath, "-f", "avfoundation", "-vsync", "2", "-i",
				videoIndex + ":" + (getMediaOptions().getHasAudio() ? audioIndex : ""), fileFullPath, "-y" };

		System.out.println(ffmpegCommand);
	}

	@Override
	public boolean startEncoding() {
		// Rebuilt here because a pause has incremented pauseCounter, so this run writes a new part
		// file instead of overwriting the previous one.
		setupFFMPEGCommand();
		if (!mediaOptions.getHasVideo())
			return false;

		try {
			// Registers the part under this encoder so that stopEncoding can later concatenate
			// every registered part.
			UserSettingsService.addEncoderToPauseList(this, "part" + pauseCounter);
			runningProcess = Runtime.getRuntime().exec(ffmpegArgs);
			drainErrorStream(runningProcess);
		} catch (IOException e) {
			
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Reads and discards stderr on a separate thread so ffmpeg does not stall once the pipe buffer
	 * fills; as a daemon thread it does not keep the JVM alive. EncoderWindows uses it as well.
	 */
	static void drainErrorStream(Process process) {
		Thread drainer = new Thread(() -> {
			byte[] buffer = new byte[8192];
			try {
				while (process.getErrorStream().read(buffer) != -1) {
				}
			} catch (IOException e) {
				// the stream ends when the process exits
			}
		});
		drainer.setDaemon(true);
		drainer.start();
	}

	@Override
	public void pauseEncoding() {
		// Incremented before the null check, so the next startEncoding names a new part even when
		// nothing was running.
		pauseCounter++;
		// Nothing runs when ffmpeg could not be started.
		if (runningProcess == null)
			return;
		// "q" on stdin is ffmpeg's interactive quit key, which lets it finish writing the current
		// part.
		BufferedWriter processInput = new BufferedWriter(new OutputStreamWriter(runningProcess.getOutputStream()));
		String commandToSend = "q";
		try {
			processInput.write(commandToSend);
			processInput.flush();
		} catch (IOException e) {

			e.printStackTrace();
		}
		// Reading to the end waits until ffmpeg closes stderr, which happens when it exits;
		// destroyForcibly then ends anything that is left.
		BufferedReader processOutput = new BufferedReader(new InputStreamReader(runningProcess.getErrorStream()));
		String line = null;
		try {
			line = processOutput.readLine();
			while (line != null) {
				line = processOutput.readLine();
			}
			runningProcess.destroyForcibly();
		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	@Override
	public void stopEncoding() {
		// After a pause the process is already gone, and after a failed start there is none, so
		// only a live one is sent "q".
		if (runningProcess != null && runningProcess.isAlive()) {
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
				runningProcess.destroyForcibly();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		// Reset so that the next recording starts again from part0.
		pauseCounter = 0;

		StringBuilder concatenateCommand = new StringBuilder(MacOSXConstants.FFMPEGPath());

		String pauseFilePath = UserSettingsService.getPauseFilePathForEncoder(this);

		// The joined result drops the "part" suffix, for example /rec/lec.mp4.
		String outputFile = getMediaOptions().getFileFullPath() + File.separator + getMediaOptions().getFileName() + "."
				+ getMediaOptions().getContainer();

		// The concat demuxer reads the part list from the pause file, and "-c copy" joins the
		// streams without re-encoding.
		concatenateCommand.append(" -f concat -i " + pauseFilePath + " -c copy");

		concatenateCommand.append(" " + outputFile + " -y");

		System.out.println("concat command " + concatenateCommand);

		Process proc;
		try {
			proc = Runtime.getRuntime().exec(new String[] { MacOSXConstants.FFMPEGPath(), "-f", "concat", "-i",
					pauseFilePath, "-c", "copy", outputFile, "-y" });
			BufferedReader processOutput = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			String line = null;

			// Reading stderr to its end also waits for the concat to finish before the pause list
			// is deleted.
			line = processOutput.readLine();
			while (line != null) {
				System.out.println("concat: " + line);
				line = processOutput.readLine();
			}
			UserSettingsService.deletePauseListForEncoder(this);
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * Each setter rebuilds the command so that the next launch uses the new name, path or options.
	 */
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
