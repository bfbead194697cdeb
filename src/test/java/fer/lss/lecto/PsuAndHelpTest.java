/*
 * Tests three separate parts of the program through their static services. First, the PlayerSetUp
 * model is reset, edited through clones and in-place setters, saved to XML, and parsed back with
 * DOM. The children, names and texts helpers reduce each element to its ordered child tags and
 * texts, which assertWindow then checks. Second, the help set is loaded from the classpath and
 * every public constant of LeCToHelpConstants is checked against its map. Third, the option files
 * are edited, UserSettingsService is refreshed, and the originals are restored in finally.
 */
package fer.lss.lecto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fer.lss.lecto.constants.LeCToHelpConstants;
import fer.lss.lecto.model.psu.AdditionalLectureContent;
import fer.lss.lecto.model.psu.PSUDefaultValues;
import fer.lss.lecto.model.psu.PlayerSetUp;
import fer.lss.lecto.model.psu.Video;
import fer.lss.lecto.services.usersettings.UserSettingsService;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.help.HelpSet;
import javax.help.Map;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Publish › Generate PSU (the model the PSU editor and its video/ALC editors edit, and the file
 * it saves), the help set behind Help › Help, and the option files behind Settings › Edit.
 */
class PsuAndHelpTest {

	@Test
	void savedPlayerSetUpHoldsExactlyTheEditedEntries(@TempDir Path dir) throws Exception {
		// Resets the static PlayerSetUp state, so the two default videos and the default ALC
		// asserted below are the starting point even after other tests.
		PlayerSetUp.initWithDefaultValues();
		List<Video> videos = PlayerSetUp.getVideos();
		assertEquals(2, videos.size());
		// the two default videos are equal in every field but stay two entries
		assertNotEquals(videos.get(0), videos.get(1));

		// as VideoEditor in EDIT mode: a clone is edited and saved back, replacing its original in place
		Video first = videos.get(0).clone();
		first.setTitle("First video");
		first.setUri("http://example.org/first.flv");
		first.setLocationX(30);
		// The size staying 2 and the second entry keeping its default title show that the edited
		// clone replaced only its own original, not the second video with equal fields.
		PlayerSetUp.updateVideo(first);
		assertEquals(2, PlayerSetUp.getVideos().size());
		assertEquals("Lecture video", videos.get(1).getTitle());

		// as ALCEditor: edit the default ALC, add one, remove the added one
		AdditionalLectureContent quiz = PlayerSetUp.getAlcs().get(0).clone();
		quiz.setTitle("Quiz 1");
		quiz.setOnTop(false);
		PlayerSetUp.updateALC(quiz);
		AdditionalLectureContent added = PSUDefaultValues.getDefaultALC();
		PlayerSetUp.addALC(added);
		// Removing the very instance that was added must leave exactly the one edited ALC.
		PlayerSetUp.removeALC(added);
		assertEquals(1, PlayerSetUp.getAlcs().size());

		// as the PSU editor's own fields: navigation and cce are edited in place
		PlayerSetUp.getNavigation().setTitle("My navigation");
		PlayerSetUp.getNavigation().setResizable(false);
		PlayerSetUp.getCce().setUri("/home/user/lecture.cce.xml");

		File file = dir.resolve("lecture.psu.xml").toFile();
		// The checks below test tag order as well as values, so reordering the writer's output
		// breaks this test.
		PlayerSetUp.createXMLRepresentationToFileLocation(file);

		// The file must begin directly with the root tag, with nothing before it.
		assertTrue(Files.readString(file.toPath()).startsWith("<psu>"), "no XML declaration");
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		assertEquals("psu", root.getTagName());
		List<Element> parts = children(root);
		// Both videos come first, then cce, navigation and the ALCs; the added and removed ALC
		// must not appear.
		assertEquals(List.of("video", "video", "cce", "navigation", "alc"), names(parts));

		// The two videos differ only in title, uri and location X (30 against the default 20).
		assertWindow(parts.get(0), "First video", 400, 350, true, true, 30, 90, true, "http://example.org/first.flv");
		assertWindow(parts.get(1), "Lecture video", 400, 350, true, true, 20, 90, true, "http://domain.com/video.flv");
		assertEquals(List.of("uri"), names(children(parts.get(2))));
		assertEquals("/home/user/lecture.cce.xml", parts.get(2).getTextContent().trim());
		// Navigation has no uri child, so passing null selects the window-only shape in
		// assertWindow; resizable false is the edit made above.
		assertWindow(parts.get(3), "My navigation", 220, 150, false, true, 20, 480, true, null);
		assertWindow(parts.get(4), "Quiz 1", 320, 310, true, false, 450, 90, true, "http://domain.com/Questions.alc");
	}

	/**
	 * The element's children must be exactly window, then uri when one is expected. Window's six
	 * children must appear in this order, and numbers and booleans are compared in their
	 * String.valueOf form, e.g. width 400 as "400".
	 */
	private static void assertWindow(Element part, String title, int width, int height, boolean resizable, boolean onTop,
			int x, int y, boolean autoOn, String uri) {
		List<Element> parts = children(part);
		assertEquals(uri == null ? List.of("window") : List.of("window", "uri"), names(parts));
		Element window = parts.get(0);
		List<Element> fields = children(window);
		assertEquals(List.of("title", "size", "resizable", "ontop", "location", "autoOn"), names(fields));
		assertEquals(title, fields.get(0).getTextContent());
		assertEquals(List.of("width", "height"), names(children(fields.get(1))));
		assertEquals(List.of(String.valueOf(width), String.valueOf(height)), texts(children(fields.get(1))));
		assertEquals(String.valueOf(resizable), fields.get(2).getTextContent());
		assertEquals(String.valueOf(onTop), fields.get(3).getTextContent());
		assertEquals(List.of("positionX", "positionY"), names(children(fields.get(4))));
		assertEquals(List.of(String.valueOf(x), String.valueOf(y)), texts(children(fields.get(4))));
		assertEquals(String.valueOf(autoOn), fields.get(5).getTextContent());
		if (uri != null)
			assertEquals(uri, parts.get(1).getTextContent());
	}

	/**
	 * Keeps only element children in document order and skips whitespace text nodes, so index
	 * access such as parts.get(2) does not depend on formatting.
	 */
	private static List<Element> children(Element element) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	/**
	 * Reduces the elements to their tag names in order, so a whole sequence is checked with one
	 * List equality.
	 */
	private static List<String> names(List<Element> elements) {
		List<String> list = new ArrayList<String>();
		for (Element e : elements)
			list.add(e.getTagName());
		return list;
	}

	/**
	 * getTextContent joins all descendant text, so these helpers are used only on leaf elements.
	 */
	private static List<String> texts(List<Element> elements) {
		List<String> list = new ArrayList<String>();
		for (Element e : elements)
			list.add(e.getTextContent());
		return list;
	}

	@Test
	void helpSetOpensAtTheIntroductionAndMapsEveryHelpId() throws Exception {
		// as LeCToHelpFrame loads it
		ClassLoader cl = PsuAndHelpTest.class.getClassLoader();
		// A null result means the help set could not be found through this class loader.
		URL url = HelpSet.findHelpSet(cl, "help/LeCToHelp/jhelpset.hs");
		assertNotNull(url);
		HelpSet helpSet = new HelpSet(cl, url);
		assertEquals("Simple.Introduction", helpSet.getHomeID().id);
		assertNotNull(helpSet.getNavigatorView("TOC"));

		Map map = helpSet.getCombinedMap();
		// Each public field is read as a static String id. A constant whose id is missing from the
		// map, or whose page has no h2 heading, fails here with the field name in the message.
		for (Field field : LeCToHelpConstants.class.getFields()) {
			String id = (String) field.get(null);
			assertTrue(map.isValidID(id, helpSet), field.getName() + " -> " + id);
			try (InputStream page = map.getURLFromID(Map.ID.create(id, helpSet)).openStream()) {
				assertTrue(new String(page.readAllBytes()).contains("<h2>"), id);
			}
		}
		// Proves that the map rejects unknown ids, so the loop above cannot pass for every id by
		// default.
		assertFalse(map.isValidID("Simple.Missing", helpSet));
	}

	@Test
	void editedOptionFilesReachTheSourcesEditorLists() throws Exception {
		// Ensures the settings folder and its option files exist before their paths are read.
		LectoTestHome.init();
		// the files Settings › Edit › Encoding / Resolutions / Other open
		Path containers = Path.of(UserSettingsService.getContainerFilePath());
		Path resolutions = Path.of(UserSettingsService.getResolutionFilePath());
		Path other = Path.of(UserSettingsService.getOtherFilePath());
		// Copies are kept outside the settings folder and written back in finally, so a failed
		// assertion still leaves the original files for later tests.
		Path saved = Files.createTempDirectory("lecto-options");
		for (Path p : List.of(containers, resolutions, other))
			Files.copy(p, saved.resolve(p.getFileName()));
		try {
			// trim drops any trailing newline so the new container line, mov with aac audio and
			// libx264 video, starts on its own line.
			Files.writeString(containers, Files.readString(containers).trim() + "\nc=mov;a=aac;v=libx264\n");
			Files.writeString(resolutions, Files.readString(resolutions).trim() + "\n1600x900\n");
			// $1 keeps the existing comma-separated rates and appends 60; (.*) stops at the line
			// end, so only the first video_framerate line changes.
			Files.writeString(other, Files.readString(other).replaceFirst("video_framerate=(.*)", "video_framerate=$1,60"));

			// what "Configure sources" runs before the LectureEditor opens
			UserSettingsService.refreshData();
			assertTrue(UserSettingsService.containers.contains("mov"));
			assertEquals(List.of("libx264"), UserSettingsService.videoCodecsForContainer.get("mov"));
			assertTrue(UserSettingsService.resolutions.contains("1600x900"));
			assertTrue(UserSettingsService.framerates.contains("60"));
		} finally {
			for (Path p : List.of(containers, resolutions, other))
				Files.copy(saved.resolve(p.getFileName()), p, StandardCopyOption.REPLACE_EXISTING);
			// Refreshes again after restoring, so the static lists match the original files.
			UserSettingsService.refreshData();
		}
	}
}
