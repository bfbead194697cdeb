package fer.lss.lecto.services;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Provides functionality for manipulation of content change event files. Provides method for associating
 * the content change event file with the current lecture.
 * 
 */
public class ContentChangeEventService {

	/**
	 * Associates the content change event file with the current lecture. That is, the timestamps for the occurrences
	 * are relative to the start of lecture media.
	 * 
	 * @param cceFile
	 *            The content change event file.
	 * @param lectureStartTime
	 *            The time the recording of lecture started.
	 * @throws SAXException
	 *             When document parsing errors.
	 * @throws IOException
	 *             When document parsing errors.
	 * @throws ParserConfigurationException
	 *             When document parsing errors.
	 * @throws ParseException
	 *             When occurrence date can't be parsed.
	 */
	public static void associateCCEFileWithCurrentLecture(File cceFile, Calendar lectureStartTime) throws SAXException,
		IOException, ParserConfigurationException, ParseException, TransformerFactoryConfigurationError,
		TransformerException {
		// parse file
		DocumentBuilderFactory documentBuildFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		documentBuildFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Parameter entities are turned off as well, so a DOCTYPE in the event file cannot pull in
		// outside declarations either.
		documentBuildFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Without this, a DOCTYPE that points to an external DTD would still be fetched even
		// though validation is off, and parsing would then depend on network or file access.
		documentBuildFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder documentBuilder = documentBuildFactory.newDocumentBuilder();
		// The file is parsed in full into memory. A malformed file throws SAXException before any
		// occurrence is changed, so the file on disk is left as it was.
		Document xmlDocument = documentBuilder.parse(cceFile);

		// get elements named "occurrence"
		NodeList occurrenceNodes = xmlDocument.getElementsByTagName("occurrence");

		// for each occurrence compute its position relative to the lecture start time
		for (int i = 0; i < occurrenceNodes.getLength(); i++) {
			Node occurrenceNode = occurrenceNodes.item(i);
			String timeString = occurrenceNode.getTextContent();

			// Each occurrence text must have the form hours:minutes:seconds:milliseconds, for
			// example "10:15:30:250". A text with fewer than four parts throws
			// ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
			String[] timeParts = timeString.split(":");

			// construct the calendar instance for the time of the occurrence
			Calendar occurrenceCal = Calendar.getInstance();
			// Only the time of day is set. The date comes from Calendar.getInstance(), which is
			// today, so the difference is only correct when the lecture start time falls on the
			// same day as the run.
			occurrenceCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
			occurrenceCal.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));
			occurrenceCal.set(Calendar.SECOND, Integer.parseInt(timeParts[2]));
			// Calendar is lenient by default, so out-of-range values such as 75 seconds roll over
			// into the next minute instead of failing.
			occurrenceCal.set(Calendar.MILLISECOND, Integer.parseInt(timeParts[3]));

			// we need just the difference, but in seconds and milliseconds not in hours, minutes
			long newOccurrence = occurrenceCal.getTimeInMillis() - lectureStartTime.getTimeInMillis();
			// The offset is written as seconds.milliseconds. For example, 83250 ms gives "83.250".
			// A negative offset such as -1500 ms gives "-1.500", with the sign written once in
			// front of the seconds.
			String newOccString = (newOccurrence < 0 ? "-" : "") + (Math.abs(newOccurrence) / 1000) + "."
				+ String.format("%03d", Math.abs(newOccurrence) % 1000);

			// set new occurrence time to the same element
			occurrenceNode.setTextContent(newOccString);
		}

		// write back to file

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Turning on indentation can add whitespace text nodes when the file is rewritten.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");

		// The result overwrites the same file it was read from. A transform failure partway
		// through can leave the file truncated.
		StreamResult result = new StreamResult(cceFile);

		DOMSource source = new DOMSource(xmlDocument);
		transformer.transform(source, result);
	}

}
