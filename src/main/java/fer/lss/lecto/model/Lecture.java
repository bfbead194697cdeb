package fer.lss.lecto.model;

import fer.lss.lecto.LeCTo;
import fer.lss.lecto.encoder.FFMPEGEncoder;
import fer.lss.lecto.encoder.FFMPEGSummoner;
import fer.lss.lecto.encoder.impl.EncoderLinux;
import fer.lss.lecto.encoder.impl.EncoderMacOSX;
import fer.lss.lecto.encoder.impl.EncoderWindows;
import fer.lss.lecto.model.mediaoptions.MediaOptions;
import fer.lss.lecto.services.encoding.EncodingService;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * <p>Title: Lecture encapsulates all encoders used for starting live encoding</p>
 *
 * <p>Description: Lecture has all logic for starting encoders</p>
 */
public class Lecture {

	
	/**
	 * contains all encoders used for encoding (capturing) audio and video
	 */
	private static List<FFMPEGEncoder> encoders = new ArrayList<FFMPEGEncoder>();
	
	/**
	 * Both stay null until encoding is first started and stopped; release() resets neither of
	 * them.
	 */
	private static Calendar encodingStartTime;
	private static Calendar encodingEndTime;
	
	/**
	 * Null until setDefaultParameters or prepareEncoders runs, so calling startEncoding,
	 * stopEncoding or getLectureDurationInSeconds before that throws NullPointerException.
	 */
	private static LectureState lectureState;
	
	/**
	 * This counts calls made while ENCODING, not wall-clock seconds; it is right only if a caller
	 * polls once per second.
	 */
	private static long lectureDurationInSeconds;
	
	private static DefaultEncodingParameters encodingParameters;
	/**
	 * Created lazily from the current encoders list; it is swapped in again by prepareEncoders
	 * because release() replaces that list object.
	 */
	private static FFMPEGSummoner summoner;
	
	/**
	 * Gets the summoner that drives all encoders, creating it if needed
	 * 
	 * @return current summoner
	 */
	public static FFMPEGSummoner getSummoner() {
		// The summoner is given the list object held right now, so after release() its view is
		// stale until setEncoders is called again.
		if (summoner == null)
			summoner = new FFMPEGSummoner(encoders);
		return summoner;
	}
	
	/**
	 * Sets new encoders summoner
	 * 
	 * @param summoner new used summoner
	 */
	public static void setSummoner(FFMPEGSummoner summoner) {
		Lecture.summoner = summoner;
	}
	
	/**
	 * Prepare encoders for encoding
	 * Rename output files if needed
	 * Delete empty encoders
	 */
	public static void prepareEncoders() {
		// Resetting to IDLE here means the next startEncoding records a new start time.
		setLectureState(LectureState.IDLE);
		
		// Empty encoders are dropped first so the duplicate renaming numbers only encoders that
		// will really run.
		deleteEmptyEncoders();
		renameOutputFilesIfThereAreDuplicates();
		getSummoner().setEncoders(encoders);
	}
	
	/**
	 * Should start encoding as soon as possible
	 * If encoding was started for the first time, it saves starting time
	 */
	public static void startEncoding() {
		// Only the first start from IDLE records the start time; resuming from PAUSED keeps the
		// original time.
		if (getLectureState().equals(LectureState.IDLE)) {
			setEncodingStartTime(Calendar.getInstance());
		}
		
		setLectureState(LectureState.ENCODING_IS_STARTING);
		
		getSummoner().startEncoding();
		
		setLectureState(LectureState.ENCODING);
	}
	
	/**
	 * Should pause the encoding
	 * 
	 * @throws IOException
	 */
	public static void pauseEncoding() throws IOException {
		// Uses the field directly, so it throws NullPointerException if getSummoner() was never
		// called.
		summoner.pauseEncoding();
		setLectureState(LectureState.PAUSED);
	}
	
	/**
	 * Should stop the encoding
	 * 
	 * @return true if encoding was stopped, false if it was neither running nor paused
	 * 
	 * @throws IOException
	 */
	public static boolean stopEncoding() throws IOException {
		// From IDLE, STOPPED or a transitional state nothing is stopped and the end time is left
		// as it was.
		if (!getLectureState().equals(LectureState.ENCODING) && !getLectureState().equals(LectureState.PAUSED)) {
			return false;
		}
		
		setLectureState(LectureState.ENCODING_IS_STOPPING);
		
		// The end time is taken after the summoner returns, so it includes the time spent
		// stopping.
		summoner.stopEncoding();
		setEncodingEndTime(Calendar.getInstance());
		
		setLectureState(LectureState.STOPPED);
		
		return true;
	}
	
	/**
	 * Deletes all encoders and resets Lecture to its default state
	 */
	public static void release() {
		for (FFMPEGEncoder encoder: encoders) {
			encoder.releaseResources();
		}
		// A new list is assigned rather than cleared, so references handed out earlier by
		// getEncoders keep the old encoders.
		encoders = new ArrayList<>();
		setLectureDurationInSeconds(0);
		setLectureState(LectureState.IDLE);
	}
	
	
	/**
	 * Encoders are created and prepared
	 * for asynchronous encoding to start.
	 * 
	 * @param defaultEncodingParameters parameter object where videoSource and audioSource are set, as well as other settings
	 */
	public static void setDefaultParameters(DefaultEncodingParameters defaultEncodingParameters) {
		// The parameters are stored before release(), which leaves them untouched.
		encodingParameters = defaultEncodingParameters;
		
		//release all previous encoders
		release();
		
		MediaOptions mediaOptionsCamera = DefaultEncodingParameters.getDefaultMediaOptionsForCamera(defaultEncodingParameters);
		// These plain encoders are kept only when the operating system family matches none of the
		// cases below.
		FFMPEGEncoder encoder = new FFMPEGEncoder(mediaOptionsCamera);
		
		MediaOptions mediaOptionsScreen = DefaultEncodingParameters.getDefaultMediaOptionsForScreen(defaultEncodingParameters);
		FFMPEGEncoder screenEncoder = new FFMPEGEncoder(mediaOptionsScreen);
		
		// select proper encoder depending on user's operating system
		switch (LeCTo.operatingSystem.getFamily()) {
		
		case LINUX:
			encoder = new EncoderLinux(mediaOptionsCamera);
			screenEncoder = new EncoderLinux(mediaOptionsScreen);
			break;
		case WINDOWS:
			encoder = new EncoderWindows(mediaOptionsCamera);
			screenEncoder = new EncoderWindows(mediaOptionsScreen);
			break;
		case MAC:
			encoder = new EncoderMacOSX(mediaOptionsCamera);
			screenEncoder = new EncoderMacOSX(mediaOptionsScreen);
			break;
		default:
			break;
		}
		
		// The camera encoder is always added first; prepareEncoders may remove it again if it has
		// neither audio nor video.
		addEncoder(encoder);
		
		if (EncodingService.canEncodeDesktop()) {
			addEncoder(screenEncoder);
		}

		// This resets the state to IDLE and replaces the summoner's encoder list.
		prepareEncoders();
	}
	
	/**
	 * It might happen that two default outputs are the same
	 * So, here we re-set outputs
	 */
	private static void renameOutputFilesIfThereAreDuplicates() {
		// The flags mark encoders already placed in a duplicate group, so each group is renamed
		// only once.
		boolean[] alreadyChecked = new boolean[encoders.size()];
		
		// for each encoder
		for (int i=0; i < encoders.size(); i++) {
			
			// skip already checked encoder
			if (alreadyChecked[i])
				continue;
			
			// mark this encoder as already checked
			alreadyChecked[i] = true;
			
			List<FFMPEGEncoder> encodersToRename = new ArrayList<>();
			
			FFMPEGEncoder encoder = encoders.get(i);
			encodersToRename.add(encoder);
			
			// find all encoders which have the same output file
			for (int j = i; j < encoders.size(); j++) {
				FFMPEGEncoder possibleDuplicateEncoder = getEncoders().get(j);
				
				// Two encoders count as duplicates only when path, file name and container all
				// match exactly, case included.
				if (!alreadyChecked[j] && encoder.getMediaOptions().getFileFullName().equals(possibleDuplicateEncoder.getMediaOptions().getFileFullName())) {
					// if it has the same output then mark it as already checked
					alreadyChecked[j] = true;
					encodersToRename.add(possibleDuplicateEncoder);
				}
					
			}
			
			// rename all duplicates
			renameEncoders(encodersToRename);
		}
		
		// This runs after renaming, so the timestamp check sees the names that were just numbered.
		attachTimeStampToOutputFileNamesIfNeeded();
	}
	
	/**
	 * Each duplicated file name after the first is appended by its
	 * position to avoid duplication
	 */
	private static void renameEncoders(List<FFMPEGEncoder> encodersToRename) {
		if (encodersToRename.size() > 1) {
			for (int i = 1; i < encodersToRename.size(); i++) {
				FFMPEGEncoder en = encodersToRename.get(i);
				// Numbering starts at 2: for three encoders named "lecture", the second and third
				// become "lecture_2" and "lecture_3".
				en.setName(en.getName() + "_" + (i+1));
			}
		} else {
			// there are no duplicates
			return;
		}
	}
	
	/**
	 * Adds timestamp to stream names whose output file already exists
	 */
	private static void attachTimeStampToOutputFileNamesIfNeeded() {
		DateFormat df = new SimpleDateFormat("MM-dd_HH-mm-ss");
		
		for (FFMPEGEncoder encoder : encoders) {
			// getFileFullPath is the folder and not the file, despite the name.
			File currentFolder = new File(encoder.getMediaOptions().getFileFullPath());

			if (folderAlreadyContainsThisFileName(currentFolder, encoder.getMediaOptions().getFileNameWithExtension())) {
				
				// A suffix after the first "_" is replaced by the time; a duplicate number ending it
				// stays, e.g. "lecture_2" becomes "lecture_05-14_09-30-15_2".
				if (encoder.getName().contains("_")) {
					String[] tokens = encoder.getName().split("_", 2);
					String number = tokens[1].matches("(.*_)?\\d+") ? "_" + tokens[1].replaceAll(".*_", "") : "";
					// replace swaps every occurrence of the suffix text, including any that also
					// appear before the "_".
					encoder.setName(encoder.getName().replace(tokens[1], df.format(new Date()) + number));
					
				} else {
					encoder.setName(encoder.getName() + "_" + df.format(new Date()));
				}
				
			}
		}
	}

	/**
	 * for a folder which contains the file name, true is returned, otherwise false
	 */
	private static boolean folderAlreadyContainsThisFileName(File folder, final String name) {
		String[] fileNames = folder.list(new FilenameFilter() {
		    @Override
		    public boolean accept(File dir, String fileName) {
		    	// The match is exact and case-sensitive, even on file systems that ignore case.
		    	return fileName.equals(name);
		    }
		});

		// list() gives null when the folder does not exist or cannot be read
		if (fileNames != null && fileNames.length > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Delete encoders that have neither video nor audio
	 */
	private static void deleteEmptyEncoders() {
		List<FFMPEGEncoder> encodersToDelete = new ArrayList<>();
		
		for (FFMPEGEncoder encoder : encoders) {
			// Unboxing the flags throws NullPointerException if setVideoInput or setAudioInput was
			// never called.
			if (!encoder.getMediaOptions().getHasVideo() 
					&& !encoder.getMediaOptions().getHasAudio()) {
				encodersToDelete.add(encoder);
			}
		}
		
		removeEncoders(encodersToDelete);
	}
	
	// Getters and setters

	public static DefaultEncodingParameters getEncodingParameters() {
		return encodingParameters;
	}

	/**
	 * Adds a new encoder to a list of encoders
	 * @param encoder encoder to add
	 */
	public static void addEncoder(FFMPEGEncoder encoder) {
		encoders.add(encoder);
	}
	
	/**
	 * Removes the given encoder from a list of encoders
	 * @param encoder encoder to remove
	 */
	public static void removeEncoder(FFMPEGEncoder encoder) {
		encoders.remove(encoder);
	}
	
	/**
	 * Removes the given list of encoders
	 * @param encodersToDelete list of encoders to remove
	 */
	public static void removeEncoders(List<FFMPEGEncoder> encodersToDelete) {
		// Removal uses the encoder's equals, so every entry equal to one in the given list goes.
		encoders.removeAll(encodersToDelete);
	}
	
	/**
	 * Get the list of active encoders
	 * @return list of encoders
	 */
	public static List<FFMPEGEncoder> getEncoders() {
		return encoders;
	}

	public static void setEncoders(List<FFMPEGEncoder> encoders) {
		Lecture.encoders = encoders;
	}

	public static Calendar getEncodingStartTime() {
		return encodingStartTime;
	}

	public static void setEncodingStartTime(Calendar encodingStartTime) {
		Lecture.encodingStartTime = encodingStartTime;
	}

	public static Calendar getEncodingEndTime() {
		return encodingEndTime;
	}

	public static void setEncodingEndTime(Calendar encodingEndTime) {
		Lecture.encodingEndTime = encodingEndTime;
	}

	public static LectureState getLectureState() {
		return lectureState;
	}

	public static void setLectureState(LectureState lectureState) {
		Lecture.lectureState = lectureState;
	}
	
	/**
	 * Get the current duration of the lecture
	 * While encoding, each call adds one second
	 * @return number of seconds
	 */
	public static long getLectureDurationInSeconds() {
		// The switch throws NullPointerException if the state was never set.
		switch(lectureState) {
		case ENCODING:
			// Each read while ENCODING adds one second, so an extra call makes the duration too
			// long.
			updateLectureDuration();
			return lectureDurationInSeconds;
		default:
			// not encoding, so just return calculated duration
			return lectureDurationInSeconds;
		}
	}

	public static void setLectureDurationInSeconds(long lectureDuration) {
		Lecture.lectureDurationInSeconds = lectureDuration;
	}
	
	/**
	 * Adds one more second to current lecture's duration
	 */
	private static void updateLectureDuration() {
		setLectureDurationInSeconds(lectureDurationInSeconds + 1);
	}
}
