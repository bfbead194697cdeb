/*
 * Checks the ffmpeg encoders in four ways: the Linux argument lists built for screen, camera and
 * audio-only sources, how Lecture renames encoders whose output files already exist, a real
 * recording driven through Lecture's start, pause, resume and stop and then measured with ffprobe,
 * and the Windows and Mac encoders started against a stub or failing ffmpeg. Lecture keeps its
 * encoders in static state, so each test that uses it calls release first.
 */
package fer.lss.lecto.encoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import fer.lss.lecto.LectoTestHome;
import fer.lss.lecto.constants.WindowsConstants;
import fer.lss.lecto.encoder.impl.EncoderMacOSX;
import fer.lss.lecto.encoder.impl.EncoderWindows;
import fer.lss.lecto.model.Lecture;
import fer.lss.lecto.model.LectureState;
import fer.lss.lecto.model.mediaoptions.AudioDevice;
import fer.lss.lecto.model.mediaoptions.MediaOptions;
import fer.lss.lecto.model.mediaoptions.VideoDevice;
import fer.lss.lecto.model.mediaoptions.VideoDeviceType;
import fer.lss.lecto.model.mediaoptions.impl.MediaOptionsLinux;
import fer.lss.lecto.services.encoding.EncodingService;
import fer.lss.lecto.services.usersettings.UserSettingsService;
import fer.lss.lecto.utils.FilesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ffmpeg commands of each source kind, and a recording driven through Lecture.
 */
class FFMPEGEncoderTest {

	@BeforeAll
	static void setUp() throws Exception {
		// Runs once before all tests, so every test sees the same prepared test home.
		LectoTestHome.init();
	}

	/**
	 * Every test shares these values; the first test's assertions show that the camera takes
	 * bitrate 1536 and rate 15, the screen takes 2048 and 20, and "44.1" becomes -ar 44100.
	 */
	private static MediaOptions options(VideoDevice video, AudioDevice audio, String folder) {
		return new MediaOptionsLinux(video, "libx264", "1536", "15", audio, "128", "2048", "20", null, "my lecture", folder,
				"800x600", "aac", "mp4", "44.1", "23", "ultrafast");
	}

	private static String command(MediaOptions options) {
		// Joins the arguments with spaces so fragments can be matched; the space inside the output
		// path means this joined form cannot show the path stayed one argument, which the end of
		// the first test checks on the list itself.
		return String.join(" ", new FFMPEGEncoder(options).getFFMPEGCommand("/out dir/a.mp4"));
	}

	@Test
	void buildsTheCommandOfEachSourceKind() {
		// The device id "1,0" is expected to appear as the ALSA input hw:1,0; the trailing space
		// in the name is kept as given.
		AudioDevice card = new AudioDevice("USB Audio ", "1,0");

		// With the empty audio source the screen grab must end in -an and -y and open no ALSA
		// input.
		String screen = command(options(EncodingService.getScreenDevice(), EncodingService.getEmptyAudioSource(), "/out"));
		assertTrue(screen.contains(" -f x11grab -framerate 20 -i "), screen);
		assertTrue(screen.contains(" -c:v libx264 -b:v 2048k -r 20 -s 800x600 -crf 23 -preset ultrafast "), screen);
		assertTrue(screen.endsWith(" -an /out dir/a.mp4 -y"), screen);
		assertFalse(screen.contains("alsa"), screen);

		// The camera named video0 is opened through v4l2 as /dev/video0 with the camera rate 15.
		String camera = command(options(new VideoDevice("video0", "video0", VideoDeviceType.CAMERA), card, "/out"));
		assertTrue(camera.contains(" -f v4l2 -framerate 15 -video_size 800x600 -i /dev/video0 "), camera);
		assertTrue(camera.contains(" -f alsa -i hw:1,0 "), camera);
		assertTrue(camera.contains(" -b:v 1536k -r 15 "), camera);
		assertTrue(camera.contains(" -c:a aac -b:a 128k -ar 44100 /out dir/a.mp4"), camera);

		// With the empty video source the command uses -vn and carries no video codec at all.
		String audioOnly = command(options(EncodingService.getEmptyVideoSource(), card, "/out"));
		assertTrue(audioOnly.contains(" -f alsa -i hw:1,0 -vn -c:a aac "), audioOnly);
		assertFalse(audioOnly.contains("-c:v"), audioOnly);

		// the output path stays one argument
		assertTrue(new FFMPEGEncoder(options(EncodingService.getEmptyVideoSource(), card, "/out")).getFFMPEGCommand("/out dir/a.mp4")
				.contains("/out dir/a.mp4"));
	}

	@Test
	void sourcesOfOneNameKeepApartWhenTheirFilesExist(@TempDir Path folder) throws Exception {
		// Both plain names are taken beforehand, so neither encoder can keep "my lecture" or "my
		// lecture_2".
		for (String name : new String[] { "my lecture.mp4", "my lecture_2.mp4" })
			folder.resolve(name).toFile().createNewFile();
		AudioDevice card = new AudioDevice("USB Audio ", "1,0");
		// Clears encoders left in Lecture's static list by other tests.
		Lecture.release();
		for (int i = 0; i < 2; i++)
			Lecture.addEncoder(new FFMPEGEncoder(options(EncodingService.getEmptyVideoSource(), card, folder.toString())));
		Lecture.prepareEncoders();

		FFMPEGEncoder second = Lecture.getEncoders().get(1);
		// The second encoder gets a time-stamped name that still ends in _2.
		assertTrue(second.getName().matches("my lecture_\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_2"), second.getName());
		// the next lecture takes a new time instead of adding one
		folder.resolve(second.getName() + ".mp4").toFile().createNewFile();
		Lecture.prepareEncoders();
		// The regex only checks the shape, so it holds whether or not the stamp changed between
		// the two calls.
		assertTrue(second.getName().matches("my lecture_\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_2"), second.getName());
	}

	@Test
	void recordsPausesResumesAndStopsThroughLecture(@TempDir Path folder) throws Exception {
		// Assumptions skip the test instead of failing it when ffmpeg or a capture card is
		// missing.
		assumeTrue(LectoTestHome.ffmpegAvailable(), "ffmpeg not installed");
		assumeTrue(LectoTestHome.captureCardListed(), "no capture card (put stubs/ on PATH, see README)");
		AudioDevice card = EncodingService.getDefaultAudioDevice();
		FFMPEGEncoder encoder = new FFMPEGEncoder(options(EncodingService.getEmptyVideoSource(), card, folder.toString()));

		Lecture.release();
		Lecture.addEncoder(encoder);
		Lecture.prepareEncoders();
		Lecture.startEncoding();
		assertEquals(LectureState.ENCODING, Lecture.getLectureState());
		// About 1.5 s recorded, 0.5 s paused, then 1.5 s more, so the joined file should last near
		// 3 s, hence the 1.5 to 5 s bounds below.
		Thread.sleep(1500);
		Lecture.pauseEncoding();
		assertEquals(LectureState.PAUSED, Lecture.getLectureState());
		Thread.sleep(500);
		Lecture.startEncoding();
		Thread.sleep(1500);
		// stopEncoding reports whether the parts were stopped and joined.
		assertTrue(Lecture.stopEncoding());

		File output = folder.resolve("my lecture.mp4").toFile();
		assertTrue(output.isFile());
		// the parts and their list are gone once joined
		assertEquals(List.of("my lecture.mp4"), List.of(folder.toFile().list()));
		// The pause list file for this encoder must be removed after joining.
		assertFalse(new File(UserSettingsService.getPauseFilePathForEncoder(encoder)).exists());

		// With default=nw=1 ffprobe prints one key=value line per stream type and one for the
		// duration.
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=duration", "-of",
				"default=nw=1", output.getAbsolutePath()).redirectErrorStream(true).start();
		String info;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(probe.getInputStream()))) {
			info = String.join("\n", reader.lines().toList());
		}
		assertTrue(info.contains("codec_type=audio") && !info.contains("codec_type=video"), info);
		// Keeps only the number after duration=; for example "duration=3.012000" parses to 3.012.
		double duration = Double.parseDouble(info.replaceAll("(?s).*duration=([0-9.]+).*", "$1"));
		assertTrue(duration > 1.5 && duration < 5, info);

		// the next lecture writes beside it instead of over it
		Lecture.prepareEncoders();
		// With my lecture.mp4 now present, the next name is time-stamped with no _N suffix.
		assertTrue(encoder.getName().matches("my lecture_\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"), encoder.getName());
	}

	@Test
	void windowsEncoderRunsFFMPEGWithTheChosenDevicesAndFile(@TempDir Path folder) throws Exception {
		Path ffmpeg = folder.resolve("ffmpeg"), args = folder.resolve("ffmpeg.args");
		// ffmpeg writes much to stderr before recording
		Files.writeString(ffmpeg, "#!/bin/sh\nyes | head -c 200000 >&2\nprintf '%s\\n' \"$@\" > \"$0.tmp\" && mv \"$0.tmp\" \"$0.args\"\n");
		ffmpeg.toFile().setExecutable(true);
		Properties properties = new Properties();
		properties.setProperty("FFMPEGPath", ffmpeg.toString());
		// Lecto reads FFMPEGPath from this file in its files location, which is redirected to the
		// temp folder and restored in the finally block.
		FilesUtil.savePropertiesToFile(properties, folder.resolve("User_Configuration.properties").toFile());
		String location = WindowsConstants.LECTO_FILES_LOCATION;
		WindowsConstants.LECTO_FILES_LOCATION = folder.toString();
		try {
			MediaOptions options = options(new VideoDevice("HP Webcam", "HP Webcam", VideoDeviceType.CAMERA),
					new AudioDevice("Microphone (USB)", "0"), folder + "/out dir");
			// the chosen container names the file, as Lecture expects when it avoids existing files
			options.setContainer("mkv");
			EncoderWindows encoder = new EncoderWindows(options);
			assertTrue(encoder.startEncoding());
			// Waits up to 100 × 100 ms = 10 s for the stub to rename its argument file into place.
			for (int i = 0; i < 100 && !Files.exists(args); i++)
				Thread.sleep(100);
			// Yields null rather than throwing when the file never appeared, so the failure shows
			// as a mismatch.
			assertEquals(List.of("-rtbufsize", "1500M", "-f", "dshow", "-i", "video=HP Webcam:audio=Microphone (USB)",
					folder + "/out dir/my lecture.mkv"), Files.exists(args) ? Files.readAllLines(args) : null);
			encoder.stopEncoding();

			// no recording when ffmpeg cannot start, and nothing to stop
			Files.delete(ffmpeg);
			EncoderWindows failed = new EncoderWindows(options);
			// With the stub deleted the start must return false, and stopping afterwards must not
			// throw.
			assertFalse(failed.startEncoding());
			failed.stopEncoding();
		} finally {
			WindowsConstants.LECTO_FILES_LOCATION = location;
		}
	}

	@Test
	void macEncoderThatDidNotStartStops(@TempDir Path folder) {
		EncoderMacOSX encoder = new EncoderMacOSX(options(EncodingService.getEmptyVideoSource(), new AudioDevice("USB Audio ", "1,0"), folder.toString()));
		// The test expects this start to return false, and both pause and stop to return without
		// throwing afterwards.
		assertFalse(encoder.startEncoding());
		encoder.pauseEncoding();
		encoder.stopEncoding();
	}
}
