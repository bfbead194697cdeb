package fer.lss.lecto.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File helpers: properties files (read and written as UTF-8), copies from files and from the
 * classpath, and flat zip archives for language and profile packs.
 */
public class FilesUtil {

	/**
	 * @throws IOException when the file is missing or can't be read
	 */
	public static Properties loadPropertiesFromFile(File file) throws IOException {
		Properties properties = new Properties();
		// A UTF-8 reader, unlike Properties.load(InputStream), which assumes ISO-8859-1, keeps
		// non-Latin messages intact; invalid UTF-8 bytes raise an IOException.
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		return properties;
	}

	public static void savePropertiesToFile(Properties properties, File file) throws IOException {
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			// Through a Writer, non-ASCII characters are written unescaped; with a null comment
			// the file starts with a date comment line only.
			properties.store(writer, null);
		}
	}

	public static void copyFile(File source, File destination) throws IOException {
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies a classpath resource such as "/containers.txt" to the file, overwriting it.
	 */
	public static void copyResourceToFile(String resourcePath, File destination) throws IOException {
		try (InputStream in = FilesUtil.class.getResourceAsStream(resourcePath)) {
			// getResourceAsStream gives null for a missing resource, turned here into an
			// IOException.
			if (in == null)
				throw new FileNotFoundException(resourcePath);
			Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Copies the classpath resource resourceFolder/fileName into destinationFolder.
	 *
	 * @return the copied file
	 */
	public static File copyResourceToFile(String resourceFolder, String fileName, String destinationFolder) throws IOException {
		File destination = new File(destinationFolder, fileName);
		// The mkdirs result is ignored; a folder that can't be made fails at the copy.
		destination.getParentFile().mkdirs();
		copyResourceToFile(resourceFolder + "/" + fileName, destination);
		return destination;
	}

	/**
	 * Zips the files into archive, each stored under its bare file name.
	 */
	public static void createZipArchive(File archive, File... files) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive.toPath()))) {
			for (File file : files) {
				// Entries use bare names, so two files with the same name throw a ZipException for
				// the duplicate entry.
				zip.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
			}
		}
	}

	public static void createZipArchiveFromFiles(File archive, File[] files) throws IOException {
		createZipArchive(archive, files);
	}

	/**
	 * Extracts every file of the archive straight into the folder (paths inside the archive are
	 * dropped).
	 */
	public static void extractFromZipArchiveToFile(File archive, File folder) throws IOException {
		folder.mkdirs();
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive.toPath()))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (entry.isDirectory())
					continue;
				// Only the last path segment is kept, e.g. "pack/hr.properties" becomes
				// folder/hr.properties; a later entry with the same name overwrites it.
				File out = new File(folder, new File(entry.getName()).getName());
				try (OutputStream os = Files.newOutputStream(out.toPath())) {
					// Stops at the end of the current entry.
					zip.transferTo(os);
				}
			}
		}
	}
}
