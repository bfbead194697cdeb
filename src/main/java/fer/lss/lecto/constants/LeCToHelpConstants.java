/*
 * Maps GUI settings to help topic keys. Every entry except VIDEO_BITRATE points to the same topic.
 * The fields are public, static and not final, so any code can reassign them.
 */
package fer.lss.lecto.constants;

public class LeCToHelpConstants {
		
		// VIDEO
		public static String VIDEO_SOURCE = "Simple.Introduction";
		/**
		 * The only setting with its own topic.
		 */
		public static String VIDEO_BITRATE = "Simple.Explanation.Files";
		public static String VIDEO_FRAME_RATE = "Simple.Introduction";
		public static String VIDEO_SCALE = "Simple.Introduction";
		
		// AUDIO
		public static String AUDIO_SOURCE = "Simple.Introduction";
		public static String AUDIO_BITRATE = "Simple.Introduction";
		
		// SAVING
		public static String FILE_LOCATION = "Simple.Introduction";
		public static String FILE_NAME = "Simple.Introduction";
		public static String VIDEO_CODEC = "Simple.Introduction";
		
		// LANGUAGE SETTINGS
		public static String TRANSLATE_IMAGE = "Simple.Introduction";
		public static String TRANSLATE_COUNTRY = "Simple.Introduction";
		public static String TRANSLATE_LANGUAGE = "Simple.Introduction";
}
