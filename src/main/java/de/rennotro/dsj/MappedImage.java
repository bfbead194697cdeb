/*
 * Copies video frame pixels from a buffer shared with native code, either a memory-mapped file
 * region (sourceMode 1) or a direct ByteBuffer (sourceMode 0), into the byte array behind this
 * image. For depths of 24 bits or more that array is the raster's own data buffer, so readFrame
 * updates the image in place; below 24 bits it is a separate array of dataSize bytes. readFrame
 * copies the whole block at once or row by row bottom-up, then can mirror rows and reorder 32-bit
 * pixels. release frees the direct buffer or closes the channel and file.
 */
package de.rennotro.dsj;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

final class MappedImage extends BufferedImage
{
	private byte[] swapBuffer;
	private int stride, height, dataSize, sourceMode, pixelOffset = -1, bytesPerPixel;
	MappedByteBuffer mappedBuffer;
	ByteBuffer directBuffer;
	int bitDepth;
	byte[] pixels;
	private FileChannel channel;
	private RandomAccessFile file;
	private WritableRaster raster;
	boolean chunkedRead, swapRowHalves;

	MappedImage(DSFiltergraph fg, final RandomAccessFile file, int width, int height, int bits) throws Exception
	{
		// The image width comes from the graph's media dimension, not from the width argument,
		// which only sets stride and the mapped size.
		super((int)fg.getMediaDimension().getWidth(), height, bits > 24 ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
		swapBuffer = new byte[4];
		if((fg.getOutFlags() & 0x40000) != 0) width = (int)fg.getMediaDimension().getWidth();
		this.file = file;
		channel = this.file.getChannel();
		int maxSize = 1;
		// Maps nine frames instead of one here, e.g. 640x480 at 24 bits maps 921600 * 9 = 8294400
		// bytes.
		if(fg.type == 4 && width < 1024)
			maxSize = 9;
		mappedBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, (width * height * bits/8)*maxSize);
		stride = width*bits/8;
		this.height = height;
		this.bitDepth = bits;
		bytesPerPixel = bits/8;
		dataSize = width*height*bytesPerPixel;
		chunkedRead = bitDepth >= 24;
		if(bitDepth>=24)
		{
			raster = getWritableTile(width, height);
			pixels = ((DataBufferByte)raster.getDataBuffer()).getData();
		}
		else
			pixels = new byte[dataSize];
		sourceMode=1;
	}

	MappedImage(MappedByteBuffer buffer, int width, int height, int bits) throws Exception
	{
		super(width, height, bits > 24 ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
		swapBuffer = new byte[4];
		mappedBuffer = buffer;
		stride = width*bits/8;
		this.height = height;
		this.bitDepth = bits;
		bytesPerPixel = bits/8;
		dataSize = width*height*bytesPerPixel;
		chunkedRead = bitDepth >= 24;
		if(bitDepth>=24)
		{
			raster = getWritableTile(width, height);
			pixels = ((DataBufferByte)raster.getDataBuffer()).getData();
		}
		else
			pixels = new byte[dataSize];
		sourceMode=1;
	}

	MappedImage(int width, int height, int bits)
	{
		super(width, height, bits > 24 ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
		swapBuffer = new byte[4];
		directBuffer = ByteBuffer.allocateDirect(width*height*bits/8);
		stride = width*bits/8;
		this.height = height;
		this.bitDepth = bits;
		bytesPerPixel = bits/8;
		dataSize = width*height*bytesPerPixel;
		chunkedRead = bitDepth >= 24;
		if(bitDepth>=24)
		{
			raster = getWritableTile(width, height);
			pixels = ((DataBufferByte)raster.getDataBuffer()).getData();
		}
		else
			pixels = new byte[dataSize];
		sourceMode=0;
	}

	public final int readFrame(int xSize)
	{
		if(sourceMode == 0)
		{
			if(pixelOffset == -1 && xSize != -1 &&
	           xSize != dataSize)
		   	{
				DSJUtils.logln(5, "NIOImage - size mismatch: "+xSize+" - expected: "+dataSize);
	           	// Derives per-row padding once from the size actually delivered, e.g. width 640,
	           	// height 480, 3 bytes per pixel, xSize 952320: 952320 / 1440 rounds to 661 pixels,
	           	// minus 640 gives 21, times 3 gives 63 bytes.
	           	pixelOffset = Math.round((float)xSize /((float)height*(float)bytesPerPixel))-stride/bytesPerPixel;
				pixelOffset *= bytesPerPixel;
			}

			try
			{
				if(!chunkedRead)
				{
					directBuffer.position(0);
					if(bitDepth>=24)
						directBuffer.get(pixels);
					else
						directBuffer.get(pixels, 0, dataSize);
				}
				else
				{
					// rows are copied bottom-up
					int rowStride = stride + (pixelOffset > 0 ? pixelOffset : 0);
					// Starts at the last source row, including padding, and fills destination rows
					// top-down, so the image is flipped vertically; a position past the buffer
					// limit ends the loop, and an underflowing row is skipped.
					int pos = (height - 1) * rowStride;
					for(int i = 0; pos>= 0; i += stride)
					{
						try { directBuffer.position(pos); } catch(IllegalArgumentException e)	{	break; }
						try
						{
							directBuffer.get(pixels, i, stride);
						}
						catch(BufferUnderflowException bue)	{ }
						pos -= rowStride;
					}
				}
				// Pixels are reordered only after all rows are copied, since swizzleArgb works on
				// the whole pixels array.
				if(bitDepth==32)
					swizzleArgb();
			}
			catch(Exception e)	{	e.printStackTrace();	}
		}
		else if(sourceMode == 1)
		{
			try
			{
				if(!chunkedRead)
				{
					mappedBuffer.position(0);
					if(bitDepth>=24)
						mappedBuffer.get(pixels);
					else
						mappedBuffer.get(pixels, 0, dataSize);
				}
				else
				{
					// rows are copied bottom-up
					int pos = dataSize - stride;
					for(int i = 0; pos>= 0; i += stride)
					{
						mappedBuffer.position(pos);
						mappedBuffer.get(pixels, i, stride);
						pos -= stride;
					}
				}
				// swapRowHalves is set from outside this class; mirroring runs after the vertical
				// flip.
				if(swapRowHalves)
					swapHalfRows();
				if(bitDepth==32)
					swizzleArgb();
			}
			catch(Exception e)	{	e.printStackTrace();	}
		}
		// The result is 0 in every case; copy errors are printed and swallowed.
		return 0;
	}

	// rotates each 4 byte pixel by one byte, putting the inverted last byte first
	private void swizzleArgb()
	{
		byte tmp;
		for(int i = 0; i < dataSize; i += 4)
		{
			// Bytes a, b, c, d become 255 minus d (unsigned), then a, b, c; the cast keeps this
			// right for signed bytes.
			tmp = (byte)(255-pixels[i+3]);
			pixels[i+3] = pixels[i+2];
			pixels[i+2] = pixels[i+1];
			pixels[i+1] = pixels[i];
			pixels[i] = tmp;
		}
	}

	// mirrors every row horizontally
	private void swapHalfRows()
	{
		int leftPos, rightPos, rowIndex;
		for(int i = 0; i < height; i++)
		{
			rowIndex = i*stride;
			// The pointers meet in the middle, so the centre pixel of an odd width stays in place;
			// swapBuffer holds up to 4 bytes per pixel.
			leftPos = 0;	rightPos = stride-bytesPerPixel;
			while(leftPos < rightPos)
			{
				System.arraycopy(pixels, rowIndex+leftPos, swapBuffer, 0, bytesPerPixel);
				System.arraycopy(pixels, rowIndex+rightPos, pixels, rowIndex+leftPos, bytesPerPixel);
				System.arraycopy(swapBuffer, 0, pixels,  rowIndex+rightPos, bytesPerPixel);
				leftPos += bytesPerPixel;	rightPos -= bytesPerPixel;
			}
		}
	}

   	final void release()
   	{
		// A direct buffer is emptied and left for garbage collection; a mapped source closes its
		// channel and file instead.
		if(sourceMode!=1)
		{
			directBuffer.clear();
			directBuffer.limit(0);
			System.gc();
		}
		else
		{
			try{	channel.close();	}
			catch(Exception e) { }
			try{	file.close();	}
			catch(Exception e) { }
		}
	}
}
