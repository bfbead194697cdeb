package de.rennotro.dsj;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * <p>Sample data with timing information. Samples larger than the in-memory limit
 * are kept in a temporary file.</p>
 */
public class JSampleBuffer extends SampleBuffer
{
	/**
	 * Both are static. setMaxInMemorySize changes the limit for every instance, and the counter
	 * keeps temp file names unique within the process.
	 */
	private static int tempFileCounter, maxInMemorySize = 128*1024;
	/**
	 * tempFileIndex -1 means the sample is held in memory.
	 */
	private int tempFileIndex = -1, tempFileLength;
	private String tempFilePath;

	public JSampleBuffer(byte[] sample, int offset, int size, int srcTime, int duration, int delta, int sampleFlags)
	{
		storeSample(null, sample, offset, size, srcTime, duration, delta, sampleFlags);
	}

	public JSampleBuffer(DSMediaType mType, byte[] sample, int offset, int size, int srcTime, int duration, int delta, int sampleFlags)
	{
		this.mediaType = mType;
		storeSample(null, sample, offset, size, srcTime, duration, delta, sampleFlags);
	}

	public JSampleBuffer(DSMediaType mType, byte[] sample, int timeStamp, int srcTime, int duration, int delta, int sampleFlags)
	{
		this.mediaType = mType;
		this.sample = sample;
		super.timeStamp = timeStamp;		super.srcTime = srcTime;		super.duration = duration;
		super.delta = delta;
		super.sampleFlags = sampleFlags;
	}

	public JSampleBuffer(DSMediaType mType, byte[] sample)
	{
		this.mediaType = mType;
		this.sample = sample;
	}

	public JSampleBuffer(DSMediaType mType, byte[] pre, byte[] sample, int offset, int size, int srcTime, int duration, int delta, int sampleFlags)
	{
		this.mediaType = mType;
		storeSample(pre, sample, offset, size, srcTime, duration, delta, sampleFlags);
	}

	private void storeSample(byte[] pre, byte[] sample, int offset, int srcLength, int srcTime, int duration, int delta, int sampleFlags)
	{
		super.srcTime = srcTime;		super.duration = duration;
		// len is the smaller of srcLength - offset and sample.length - offset, or srcLength when offset
		// exceeds it. Example: offset 10, srcLength 100, array length 50 gives 40.
		int len = offset > srcLength ? srcLength : srcLength-offset > sample.length-offset ? sample.length-offset : srcLength-offset;
		if(pre != null)	len += pre.length;
		super.sampleFlags = sampleFlags;
		// A sample of exactly the limit goes to a file, e.g. 131072 bytes with the default.
		if(len < maxInMemorySize)
		{
			this.sample = new byte[len];
			try
			{
				if(pre != null)
				{
					System.arraycopy(pre, 0, this.sample, 0, pre.length);
					System.arraycopy(sample, offset, this.sample, pre.length, this.sample.length-pre.length);
				}
				else
					System.arraycopy(sample, offset, this.sample, 0, this.sample.length);
			}
			catch(Exception e)	{}
		}
		else
		{
			try
			{
				tempFileIndex = tempFileCounter++;
				tempFileLength = len;
				// Files live under tmpdir/dsj/<process id>/<index>.dat, so concurrent processes do
				// not collide.
				tempFilePath = System.getProperty("java.io.tmpdir")+"/dsj/"+DSEnvironment.getProcessID()+"/"+tempFileIndex+".dat";
				if(!new File(new File(tempFilePath).getParent()).exists())
					new File(new File(tempFilePath).getParent()).mkdirs();
				FileOutputStream fos = new FileOutputStream(tempFilePath);
				if(pre != null)
				{
					fos.write(pre, 0, pre.length);
					fos.write(sample, offset, len-pre.length);
				}
				else
					fos.write(sample, offset, len);
				fos.flush();
				fos.close();
			}
			catch(Exception e)	{}
		}
		super.delta = delta;
	}

	/**
	 * Returns the sample data, reading it back from the temporary file if it was stored there.
	 *
	 * @return byte[]
	 */
	public byte[] getSample()
	{
		if(tempFileIndex != -1)
		{
			// A file-backed sample is read into a fresh array on every call.
			sample = new byte[tempFileLength];
			try
			{
				FileInputStream fis = new FileInputStream(tempFilePath);
				// read may return fewer bytes than asked, so this loops until tempFileLength bytes
				// have arrived.
				for(int i = 0, j = 0; j < tempFileLength; i = fis.read(sample, j, tempFileLength-j), j += i);
				fis.close();
			}
			catch(Exception e) { }
		}
		return sample;
	}

	public void setSample(byte[] sample)
	{
		this.sample = sample;
	}

	/**
	 * Set source time.
	 * Negative values take no effect.
	 */
	public void setSampleTime(int st)
	{
		if(st >= 0) super.srcTime = st;
	}

	public void setSampleFlags(int sf)
	{
		super.sampleFlags = sf;
	}

	/**
	 * Set mediaType
	 */
	public void setMediaType(DSMediaType mType)
	{
		mediaType = mType;
	}

	/**
	 * Set user data
	 */
	public void setUserData(int data)
	{
		super.userData = data;
	}

	/**
	 * Sets max size of samples kept in memory to <code>size</code>.
	 * Larger samples are written to file.
	 * Default is 128Kb.
	 *
	 * @param size
	 */
	public void setMaxInMemorySize(int size)
	{
		maxInMemorySize = size;
	}

	/**
	 * The temp file lives until this object is collected.
	 */
	protected void finalize() throws Throwable
	{
		super.finalize();
		try
		{
			if(tempFileIndex != -1)
				new File(tempFilePath).delete();
		}
		catch(Exception e) { }
	}

	public JSampleBuffer copy()
	{
		JSampleBuffer copy = new JSampleBuffer(getSample(), 0, sample.length, srcTime, duration, delta, sampleFlags);
		if(mediaType != null) copy.setMediaType(mediaType);
		return copy;
	}
}
