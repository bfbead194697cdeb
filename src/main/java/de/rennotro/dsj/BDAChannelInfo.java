package de.rennotro.dsj;

import java.util.Vector;

/**
 * <p>A digital TV channel (one service on a frequency) as found by a channel scan, read from the
 * channel list XML, or restored as the last tuned channel. Passed to the native tuner by
 * DSBDAGraph.setChannel.</p>
 */
public class BDAChannelInfo
{
	String name, provider;
	/**
	 * ChID is the channel number, freq the frequency in kHz, PID the PMT PID, network 0 DVBT,
	 * 1 DVBS, 2 DVBC, 3 ATSC.
	 */
	int ChID, freq, SID = -1, TSID = -1, PID = -1, FEC, bandwidth, symbolrate, polarization, modulation, network, serviceType;
	/**
	 * One entry per elementary stream, in the order addStream was called.
	 */
	private Vector streamSpecs = new Vector();

	public BDAChannelInfo()
	{
	}

	/**
	 * @param values ChID, kHz, SID, TSID, FEC, bandwidth (DVBT) or symbol rate, polarization,
	 * modulation, network type
	 */
	public BDAChannelInfo(String name, String provider, int[] values)
	{
		this.name = name;
		this.provider = provider;
		// values must hold at least nine entries. PID is not among them and stays -1.
		ChID = values[0];
		freq = values[1];
		SID = values[2];
		TSID = values[3];
		FEC = values[4];
		network = values[8];
		// Index 5 holds the bandwidth for DVBT and ATSC and the symbol rate for the other
		// networks, so network (index 8) is read before it.
		if(network == DSBDAGraph.DVBT || network == DSBDAGraph.ATSC) bandwidth = values[5];
		else symbolrate = values[5];
		polarization = values[6];
		modulation = values[7];
	}

	/**
	 * Adds an elementary stream of this channel.
	 *
	 * @param type 0 video, 1 audio, 3 data
	 */
	public void addStream(int type, int pid, int streamType)
	{
		streamSpecs.add(new StreamSpec(type, pid, streamType));
	}

	public Vector getStreamSpecs()
	{
		// Returns the live vector, not a copy, so changes by the caller alter this channel.
		return streamSpecs;
	}

	/**
	 * @return the service id; negative if the channel can not be tuned.
	 */
	public int getSID()
	{
		return SID;
	}

	public int getTSID()
	{
		return TSID;
	}

	/**
	 * @return frequency in kHz
	 */
	public int getFrequency()
	{
		return freq;
	}

	public int getChannelNumber()
	{
		return ChID;
	}

	public String getProvider()
	{
		return provider;
	}

	/**
	 * @return PMT PID
	 */
	public int getPID()
	{
		return PID;
	}

	public String getProgramName()
	{
		return name;
	}

	public int getServiceType()
	{
		return serviceType;
	}

	/**
	 * Same network, frequency and service.
	 */
	public boolean equals(Object o)
	{
		if(!(o instanceof BDAChannelInfo)) return false;
		BDAChannelInfo c = (BDAChannelInfo)o;
		// ChID, TSID, PID and name take no part in equality.
		return c.network == network && c.freq == freq && c.SID == SID;
	}

	public int hashCode()
	{
		// Uses the same three fields as equals, so equal channels hash alike. For example, network
		// 0, 506000 kHz and SID 1 give 506000*31+1 = 15686001.
		return (network * 31 + freq) * 31 + SID;
	}

	public String toString()
	{
		String s = name+" ("+provider+"), "+freq+" kHz, ChID "+ChID+", SID "+SID+", TSID "+TSID+", PMT PID "+PID;
		for(int i = 0; i < streamSpecs.size(); i++) s += ", "+streamSpecs.get(i);
		return s;
	}

	/**
	 * One elementary stream of a channel.
	 */
	public static class StreamSpec
	{
		int type, pid, streamType;

		StreamSpec(int type, int pid, int streamType)
		{
			this.type = type;
			this.pid = pid;
			this.streamType = streamType;
		}

		/**
		 * @return "Video", "Audio" or "Data", the attribute name used in the channel list
		 */
		public String getTypeName()
		{
			// Type 2 has no name and shows as "Stream2".
			return type == 0 ? "Video" : type == 1 ? "Audio" : type == 3 ? "Data" : "Stream"+type;
		}

		public String toString()
		{
			return getTypeName()+" PID "+pid+" type "+streamType;
		}
	}
}
