/*
 * Builds bottom-up frames of 3 or 4 bytes per pixel in a temporary file and maps it read-only. It
 * then checks that MappedImage returns every pixel as an opaque ARGB value at its top-down
 * position, once plainly and once with each row mirrored.
 */
package de.rennotro.dsj;

import static org.junit.jupiter.api.Assertions.*;

import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MappedImage reads the frames the renderer writes into a mapped file: bottom-up BGR(X) rows.
 */
class MappedImageTest
{
	@TempDir
	Path dir;

	/** A bottom-up frame of width x height; pixel (x, y) gets colour rgb(x, y). */
	private MappedByteBuffer frameFile(int width, int height, int bytesPerPixel) throws Exception
	{
		byte[] frame = new byte[width * height * bytesPerPixel];
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++) {
				// Row y, counted from the top, sits at file row height-1-y, blue byte first: for
				// width 5, height 3 and 3 bytes, pixel (1, 0) starts at ((3-1-0)*5+1)*3 = 33.
				int p = ((height - 1 - y) * width + x) * bytesPerPixel, c = rgb(x, y);
				frame[p] = (byte)c;
				frame[p + 1] = (byte)(c >> 8);
				frame[p + 2] = (byte)(c >> 16);
			}
		Path f = dir.resolve("frame.raw");
		Files.write(f, frame);
		try(RandomAccessFile raf = new RandomAccessFile(f.toFile(), "r")) {
			// The mapping stays valid after the try block closes the file and its channel.
			return raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, frame.length);
		}
	}

	private static int rgb(int x, int y)
	{
		// Every component depends on position, so a misplaced pixel fails; at the largest x 4 and
		// y 2 used here, red 160, green 100 and blue 7 all stay below 256.
		return (x * 40) << 16 | (y * 50) << 8 | (x + y + 1);
	}

	@Test
	void readsBottomUpFrame() throws Exception
	{
		MappedImage img = new MappedImage(frameFile(5, 3, 3), 5, 3, 24);
		img.readFrame(-1);
		for(int y = 0; y < 3; y++)
			for(int x = 0; x < 5; x++)
				assertEquals(0xff000000 | rgb(x, y), img.getRGB(x, y), "pixel " + x + "," + y);
	}

	@Test
	void readsOpaqueArgbFrame() throws Exception
	{
		MappedImage img = new MappedImage(frameFile(4, 2, 4), 4, 2, 32);
		img.readFrame(-1);
		for(int y = 0; y < 2; y++)
			for(int x = 0; x < 4; x++)
				assertEquals(0xff000000 | rgb(x, y), img.getRGB(x, y), "pixel " + x + "," + y);
	}

	@Test
	void mirrorsEveryRow() throws Exception
	{
		// Widths 1 to 5 cover odd and even rows; in an odd row the middle pixel maps onto itself.
		for(int width = 1; width <= 5; width++) {
			MappedImage img = new MappedImage(frameFile(width, 2, 3), width, 2, 24);
			img.swapRowHalves = true;
			img.readFrame(-1);
			for(int y = 0; y < 2; y++)
				for(int x = 0; x < width; x++)
					assertEquals(0xff000000 | rgb(width - 1 - x, y), img.getRGB(x, y), "width " + width + " pixel " + x + "," + y);
		}
	}
}
