package de.rennotro.dsj.sbe;

import de.rennotro.dsj.DSFilterInfo;

/**
 * <p>A file as the source of a DSStreamBufferGraph.</p>
 */
public class StreamBufferFileSource extends StreamBufferSource
{
	public StreamBufferFileSource(DSFilterInfo file)
	{
		// Type 2 is file, and a file source takes no source parameters.
		super(2, new DSFilterInfo[] {file}, new int[0]);
	}
}
