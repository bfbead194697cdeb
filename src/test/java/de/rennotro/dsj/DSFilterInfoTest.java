/*
 * JUnit 5 tests that fix the results of DSFilterInfo's factory methods for the do-not-render
 * entry, a media file, a profile read from a file or picked by number, and a filter loaded from a
 * dll by path and CLSID; a temporary folder holds the profile file.
 */
package de.rennotro.dsj;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The filter descriptors that are built without a graph: the "do not render" entry, file
 * sources, WM profiles and filters loaded from a dll.
 */
class DSFilterInfoTest
{
	@Test
	void nullAndFileInfosHaveNoPins()
	{
		DSFilterInfo none = DSFilterInfo.doNotRender();
		assertTrue(none.isNullInfo());
		assertNull(none.getPins());

		// A relative path is expected back as its absolute form, resolved against the working
		// directory.
		DSFilterInfo file = DSFilterInfo.createFileInfo("media/clip.avi");
		assertTrue(file.isNullInfo());
		assertNull(file.getDownstreamPins());
		assertEquals(new File("media/clip.avi").getAbsolutePath(), file.getPath());
		// category and name are read directly, which works because the test shares DSFilterInfo's
		// package.
		assertEquals(4, file.category);
	}

	@Test
	void profileFromFileKeepsPrintableTextOnly(@TempDir Path dir) throws Exception
	{
		Path prx = dir.resolve("low.prx");
		// Expected result below: the CR and LF go, the two indent spaces become one, and the tab,
		// the tilde and the final newline are all dropped.
		Files.write(prx, "<profile\r\n  version=\"589824\"\tname=\"low\"~>\n".getBytes(StandardCharsets.US_ASCII));

		DSFilterInfo p = DSFilterInfo.filterInfoForProfile(prx.toFile());
		assertEquals("WMProfile", p.getName());
		assertEquals("<profile version=\"589824\"name=\"low\">", p.getPath());

		// A missing profile file gives null rather than an exception.
		assertNull(DSFilterInfo.filterInfoForProfile(dir.resolve("missing.prx").toFile()));
		// A system profile number is kept as its decimal text; 28 is expected to be refused with
		// error code -4.
		assertEquals("12", DSFilterInfo.filterInfoForSystemProfile(12).getPath());
		assertEquals(-4, assertThrows(DSJException.class, () -> DSFilterInfo.filterInfoForSystemProfile(28)).getErrorCode());
	}

	@Test
	void dllFilterIsNamedAfterItsFile()
	{
		String clsid = "1209BB63-E9D1-4f03-AC25-426367DEB524";
		DSFilterInfo f = DSFilterInfo.filterInfoForDll("C:/filters/my.codec.ax", clsid);
		// Only the last extension is removed, so "my.codec.ax" keeps "my.codec".
		assertEquals("my.codec", f.getName());
		assertEquals("{" + clsid + "}", f.getCLSID());
		// The internal name joins the short name and the path with "^", the path using
		// backslashes.
		assertEquals("my.codec^C:\\filters\\my.codec.ax", f.name);

		// Both a relative dll path and a CLSID not in the full form are expected to fail with
		// error code -39.
		assertEquals(-39, assertThrows(DSJException.class, () -> DSFilterInfo.filterInfoForDll("filters/my.ax", clsid)).getErrorCode());
		assertEquals(-39, assertThrows(DSJException.class, () -> DSFilterInfo.filterInfoForDll("C:/filters/my.ax", "{123}")).getErrorCode());
	}
}
