package de.rennotro.dsj.sbe;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import de.rennotro.dsj.BDAChannelInfo;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.xml.XMLUtils;

/**
 * <p>A digital TV (BDA) device as the source of a DSStreamBufferGraph. Tunes to the last channel
 * that DSBDAGraph saved in the channel list.</p>
 */
public class StreamBufferBDASource extends StreamBufferSource
{
	/**
	 * Order matters: the index of the matched name is the network value passed in slot 8 of the
	 * channel parameters.
	 */
	private static final String[] networkNames = {"DVBT", "DVBS", "DVBC", "ATSC"};

	/**
	 * @param tunerDevIndex index of the tuner device
	 */
	public StreamBufferBDASource(DSFilterInfo device, int tunerDevIndex)
	{
		super(1, new DSFilterInfo[] {device}, new int[] {tunerDevIndex});
	}

	/**
	 * Tunes the source device to the last channel stored in the channel list (the file named by
	 * the channellist element of DSBDAGraph in dsj.xml). Does nothing if there is none.
	 */
	public void loadLastChannel()
	{
		try {
			Element classNode = (Element)DSEnvironment.getClassNode("DSBDAGraph", DSEnvironment.getXMLSetup());
			String path = ((Element)classNode.getElementsByTagName("channellist").item(0)).getAttribute("file");
			NodeList last = XMLUtils.buildDocument(new File(path).getAbsoluteFile()).getElementsByTagName("last");
			// No last element means no channel was saved, and the device stays as it is.
			if(last.getLength() == 0) return;
			Element lC = (Element)last.item(0);
			int network = 0;
			while(network < networkNames.length && !networkNames[network].equalsIgnoreCase(lC.getAttribute("network"))) network++;
			// An unknown network name also ends here without tuning.
			if(network == networkNames.length) return;
			// Only kHz (slot 1), SID (slot 2) and network (slot 8) come from the file; -1 marks
			// the slots left unset.
			BDAChannelInfo channel = new BDAChannelInfo(null, null, new int[] {-1, Integer.parseInt(lC.getAttribute("khz")), Integer.parseInt(lC.getAttribute("SID")), -1, -1, -1, -1, -1, network});
			if(!tuneToChannel(devicePointer, channel)) DSJUtils.logln(2, "StreamBufferBDASource: can't tune to "+channel);
		} catch(Exception e) {
			// Missing setup nodes, an unreadable file or a non-numeric khz or SID all end here and
			// are only logged.
			DSJUtils.logln(1, "StreamBufferBDASource: can't load last channel: "+e);
		}
	}

	native boolean tuneToChannel(long devicePointer, BDAChannelInfo channelInfo);
}
