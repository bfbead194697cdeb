package de.rennotro.dsj;

/**
 * <p>One event of the electronic program guide. Made by the native half (DSBDAGraph.getEPG) or
 * parsed from the event information tables of the transport stream.</p>
 */
public class EPGData
{
	int tsid, sid, version;
	/**
	 * Identifiers as hex triples, "aa:bb:cc".
	 */
	String program, descID;
	String name, shortDescription, programName;
	/**
	 * Start time, used to sort the events.
	 */
	long gpsStart;

	/**
	 * gpsStart and programName are not set here. programName comes later through setProgramName.
	 */
	public EPGData(int tsid, int sid, int version, String program, String descID, String name, String shortDescription)
	{
		this.tsid = tsid;
		this.sid = sid;
		this.version = version;
		this.program = program;
		this.descID = descID;
		this.name = name;
		this.shortDescription = shortDescription;
	}

	public int getTSID()
	{
		return tsid;
	}

	public int getSID()
	{
		return sid;
	}

	public int getVersion()
	{
		return version;
	}

	public void setProgramName(String programName)
	{
		this.programName = programName;
	}

	public String toString()
	{
		// Leaves out the prefix when there is no program name, and the dash when the description
		// is null or empty.
		return (programName != null ? programName+": " : "")+name+(shortDescription != null && shortDescription.length() > 0 ? " - "+shortDescription : "");
	}
}
