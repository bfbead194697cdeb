package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;
import de.rennotro.dsj.util.MPEGProgram;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Vector;

public class TSNetworkSink extends JSink {
	private MPEGProgram[] programs;
	private Destination[] destinations;
	private Destination defDestination;
	private byte[] mbuf;
	private Vector dit = new Vector();
	private BitstreamParser mhub;


  /**
   * Creates an &quot;MPEG-2 transport stream&quot; mode network sink for specific address/port pairs and default address/port.
   * <br/>
   * Programs without an IP destination are sent to the default address/port. Without programs the whole
   * stream is sent to the default address/port.
   * @param dsg the {@link DSFiltergraph} to add this {@link de.rennotro.dsj.sink.JSink } to
   * @param baseIP the default IP address and port in the format &quot;IP_ADDRESS:PORT&quot;. May be <tt>null</tt> if prgs is set.
   * @param prgs the programs to send, each with its IP destinations. May be <tt>null</tt> if baseIP is set.
   * @param outFlags flags defining output options (see {@link DSJUtils}) 
   */
  public TSNetworkSink(DSFiltergraph dsg, String baseIP, MPEGProgram[] prgs, int outFlags) throws Exception {
  	super(1, dsg, outFlags);
  	configure(baseIP, prgs);
  }


  /**
   * Creates an &quot;MPEG-2 transport stream&quot; mode network sink that sends the whole stream to the default address/port.
   * @param dsg the {@link DSFiltergraph} to add this {@link de.rennotro.dsj.sink.JSink } to
   * @param baseIP the default IP address and port in the format &quot;IP_ADDRESS:PORT&quot;
   * @param dsi filter description passed on to {@link JSink}. May be <tt>null</tt>. 
   * @param prev filter description passed on to {@link JSink}. May be <tt>null</tt>. 
   * @param post filter description passed on to {@link JSink}. May be <tt>null</tt>. 
   * @param outFlags flags defining output options (see {@link DSJUtils}) 
   */
  public TSNetworkSink(DSFiltergraph dsg, String baseIP, DSFilterInfo dsi, DSFilterInfo prev, DSFilterInfo post, int outFlags) throws Exception {
  	super(1, dsg, dsi, prev, post, outFlags);
  	// programs has not been assigned yet and is null here, so the whole stream goes to baseIP.
  	configure(baseIP, programs);
  }
  
  /**
   * Creates an &quot;MPEG-2 transport stream&quot; mode network sink that sends the whole stream to the default address/port.
   * @param dsg the {@link DSFiltergraph} to add this {@link de.rennotro.dsj.sink.JSink } to
   * @param baseIP the default IP address and port in the format &quot;IP_ADDRESS:PORT&quot;
   * @param dsi filter description passed on to {@link JSink}. May be <tt>null</tt>. 
   * @param outFlags flags defining output options (see {@link DSJUtils}) 
   */
  public TSNetworkSink(DSFiltergraph dsg, String baseIP, DSFilterInfo dsi, int outFlags) throws Exception {
  	super(1, dsg, dsi, outFlags);
  	configure(baseIP, null);
  }

/**
 * Reconfigure a running sink with a new default address and program list.
 * @param baseIP the default IP address and port in the format &quot;IP_ADDRESS:PORT&quot; (defaults to 127.0.0.1:1234). May be <tt>null</tt>.
 * @param prgs the programs to send, each with its IP destinations. May be <tt>null</tt>; without programs all packets are sent to the 
 * 			base address.
 * @param prms ignored.
 */
@SuppressWarnings("unchecked")
	public void reconfigure(String baseIP, MPEGProgram[] prgs, int prms) throws Exception {
		// Emptying the PID and program lists means reused destinations carry only the PIDs of the
		// new programs.
		for(int i = 0; i < destinations.length; i++) {
			if(destinations[i] == null) continue;
			Destination.clearPids(destinations[i]); 
		}

		if(prgs != null) {
			for(int i = 0; i < prgs.length; i++) {
				/* only the first ip destination of each program is matched */
				if(prgs[i].getIPDestinations() == null) continue;

				String s;
				InetAddress address = InetAddress.getByName(DSJUtils.parseURL(s = prgs[i].getIPDestinations()[0], 1, "127.0.0.1"));
				int port = Integer.valueOf(DSJUtils.parseURL(s, 2, "1234")).intValue(); 
				for(int j = 0; j < destinations.length; j++) {
					if(destinations[j] != null) {
						if(Destination.getAddress(destinations[j]).equals(address) && Destination.getPort(destinations[j]) == port) {
							// Matches move to dit and are nulled in the array, so the close loop
							// skips them and configure attaches the new programs to the open
							// socket.
							dit.add(destinations[j]);
							destinations[j] = null;
						}
					}
				}
			}
		}
		/* close all destinations that are not reused, except the default destination */
		for(int i = 0; i < destinations.length; i++) {
			if(destinations[i] == null || destinations[i] == defDestination) continue;
			Destination.close(destinations[i], true); 
		}
		
		/* keep open default destination if it's still needed */
		if(baseIP != null && defDestination != null) {
			InetAddress address = InetAddress.getByName(DSJUtils.parseURL(baseIP, 1, "127.0.0.1"));
			if(address.equals(Destination.getAddress(defDestination)) && Integer.valueOf(DSJUtils.parseURL(baseIP, 2, "1234")).intValue() == Destination.getPort(defDestination)) {
				// Nulling baseIP keeps configure from opening a second default socket; the
				// existing one is reused through dit.
				baseIP = null;
				dit.add(defDestination);
			} else {
				Destination.close(defDestination, true); 
			}
		} else if(defDestination != null) {
			if(!dit.contains(defDestination)) Destination.close(defDestination, true);
			defDestination = null;
		}
		configure(baseIP, prgs);
	}

	private void configure(String baseIP, MPEGProgram[] prgs) throws Exception {
		mhub = BitstreamParser.createForType(2);
		this.programs = prgs;
		if(baseIP != null) {
			// This is added to dit first so that it becomes destinations[0].
			defDestination = new Destination(0, InetAddress.getByName(DSJUtils.parseURL(baseIP, 1, "127.0.0.1")), Integer.valueOf(DSJUtils.parseURL(baseIP, 2, "1234")).intValue());
			dit.add(defDestination);
		} else if(prgs == null && dit.isEmpty()) {
			throw new DSJException("baseIP and prgs can not both be null", -39);
		}

		if(prgs != null) {
			for(int i = 0; i < prgs.length; i++) {
				if(prgs[i].getIPDestinations() != null) {
					for(int j = 0; j < prgs[i].getIPDestinations().length; j++) {
						String s;
						InetAddress address = InetAddress.getByName(DSJUtils.parseURL(s = prgs[i].getIPDestinations()[j], 1, "127.0.0.1"));
						int port = Integer.valueOf(DSJUtils.parseURL(s, 2, "1234")).intValue(); 
						boolean isKnownIPD = false;
						// Matching by address and port makes programs that share an address:port
						// also share one socket and one PID list, including destinations reused by
						// reconfigure.
						for(int k = 0; k < dit.size(); k++) {
							Destination ida;
							if(Destination.getAddress(ida = (Destination)dit.get(k)).equals(address) && Destination.getPort(ida) == port) {
								Destination.addProgram(ida, prgs[i]);
								isKnownIPD = true;
								break;
							}
						}

						if(!isKnownIPD)	 {
							Destination ida;
							Destination.addProgram(ida = new Destination(dit.size(), address, port), prgs[i]);
							dit.add(ida);
						}
					}
				} else if(defDestination != null) {
					Destination.addProgram(defDestination, prgs[i]);
				}
			}
		}
		// dit is only a staging list and is emptied so the next reconfigure can refill it with
		// reused destinations.
		destinations = new Destination[dit.size()];
		dit.copyInto(destinations);
		dit.removeAllElements();
		
		for(int i = 0; i < destinations.length; i++) DSJUtils.logln(2, destinations[i].toString());
		graph.addPropertyChangeListener(this);
		setState(1);
		// Flag 0x200 in the graph's output flags keeps playback from being started here.
		if((graph.getOutFlags() & 0x200) == 0) graph.play();
	}
	
	/**
	 * Stops sending to all destinations; their sockets are closed when sync is <tt>true</tt>.
	 */
	public void stop(boolean sync) {
		for(int i = 0; i < destinations.length; i++) Destination.close(destinations[i], sync);
	}

	/** 
	 * Closes all destinations when the graph reports event type 22.
	 */
	public void propertyChange(PropertyChangeEvent e) {		
		if(DSJUtils.getEventType(e) == 22) {
			stop(true);
		}
	}
		
/**
 * Called for each sample delivered to the sink; forwards its data to the destinations.
 * @param buff a new <code>SampleBuffer</code>
 */
	
	public void sampleReceived(SampleBuffer buff)  {
		processBuffer(buff);
	}
		
  /*
   * Without programs the stream is sent in chunks of 1316 bytes (7 TS packets) to the first destination,
   * otherwise each 188 byte TS packet goes to every destination that carries its PID.
   */
  private synchronized void processBuffer(SampleBuffer s) {
		if(destinations == null) return;
		try {
			mbuf = s.getSample();
			int buflen = s.getSampleLength();
			int off = 0;
			// Without programs all data goes to destinations[0]. When baseIP was given, that is
			// the default destination, because configure adds it first.
			if(programs == null) {
				while(off < buflen) {
					// A buffer that does not end on a datagram boundary leaves the rest for the next one.
					int n = Math.min(1316 - destinations[0].pdl, buflen - off);
					Destination.appendData(destinations[0], mbuf, off, n, -1);
					off += n;
				}
			} else {
				while(off < buflen) {
					// The PID comes from header bytes 1 and 2, so 0x41 0x00 gives 256. A packet is
					// appended to every destination listing its PID, so it may be sent several
					// times.
					int pid = (mbuf[off+1] & 0x1f) << 8 | mbuf[off+2] & 0xff;
				    for(int i = 0; i < destinations.length; i++) {
				    	if(Destination.containsPid(destinations[i], pid)) Destination.appendData(destinations[i], mbuf, off, 188, pid);
				    }
				    off += 188;
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private final class Destination {
	  private DatagramPacket msh;
	  private DatagramSocket msck;
	  private InetAddress address;
	  private int port;
	  private boolean tablesReady;
	  /**
	   * pids and prgs are zero-terminated lists filled from index 0, so PID 0 cannot be stored and
	   * containsPid handles it separately. pnr holds the program number for the PMT PID at the
	   * same index in prgs.
	   */
	  private int[] pids = new int[64];
	  private int[] prgs = new int[8];
	  private int[] pnr = new int[8];
	  /**
	   * buf collects 7 TS packets (7 x 188 = 1316 bytes) and backs msh, so each send transmits the
	   * whole buffer. muf holds one rewritten PAT packet.
	   */
	  private byte[] buf = new byte[1316]; 
	  private byte[] muf = new byte[188]; 
	  private int pdl;
	  private boolean psiReady;
	  private final TSNetworkSink owner;
	  
/**
 * String representation.
 */ 	
		public final String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("IPDestination: ");
			sb.append(address);
			sb.append(":");
			sb.append(port);
			sb.append("\nPIDs: \n");
			int i = 0;
			while(pids[i] > 0) sb.append("   "+pids[i++]+"\n");
			
			return sb.toString();
		}
		
		private Destination(int index, InetAddress address, int port) {
			owner = TSNetworkSink.this;
			this.address = address;
			this.port = port;
			msh = new DatagramPacket(buf, buf.length, address, port);
			// If the socket cannot be opened, msck stays null and appendData drops all data for
			// this destination.
			openSocket();
		}
 		
		private void openSocket() {
			try {
				msck = new DatagramSocket();
				msck.setReuseAddress(true);
			} catch(Exception ex) {
				DSJUtils.logln(ex.toString()+" "+address+":"+port);
			} 
		} 
		
		static void clearPids(Destination dest) {
			int i = -1;
			while(i++ < dest.pids.length-1) dest.pids[i] = 0;
			i = -1;
			while(i++ < dest.prgs.length-1) dest.prgs[i] = 0;
			Arrays.fill(dest.pnr, 0);
			dest.tablesReady = false;
			dest.psiReady = false;
		}
		
/**
 * Returns the IP address.
 * @return The IP address.
 */
		static InetAddress getAddress(Destination dest) { return dest.address; }

/**
 * Returns the UDP destination port.
 * @return The UDP destination port.
 */
		static int getPort(Destination dest) { return dest.port; }
		
		static void addProgram(Destination dest, MPEGProgram prog) {
			int pc = 0;
			int ppc = 0;
			while(dest.pids[pc] > 0) pc++;
			while(dest.prgs[ppc] > 0) ppc++;
			dest.pids[pc++] = prog.getPMT_PID();
			dest.prgs[ppc] = prog.getPMT_PID();
			
			if(prog.getStreams() == null) {
				DSJUtils.logln(1, "error: stream info is null");
				// The PMT PID stays registered, but the sink's programs are cleared, so
				// processBuffer falls back to sending the whole stream to destinations[0].
				TSNetworkSink.resetPrograms(dest.owner, null);
				return;
			}
			
			
			for(int i = 0; i < prog.getStreams()[0].length; i++)
				if(prog.getStreams()[0][i] > 0) dest.pids[pc++] = prog.getStreams()[0][i];
		}

		static boolean containsPid(Destination dest, int pid) {
			// Every destination with at least one PID receives the PAT, which appendData rewrites
			// for that destination.
			if(pid == 0 && dest.pids[0] > 0) return true;
			else {
				int i = 0;
				while(dest.pids[i] > 0) if(dest.pids[i++] == pid) return true;
			}
			return false;
		}

		
/*
 * Appends len bytes to the send buffer and sends the datagram once the buffer is full.
 * PAT packets (pid 0) are replaced by a rewritten PAT that only lists this destination's programs.
*/		
		static void appendData(Destination dest, byte[] src, int off, int len, int pid) {
			if(dest.msck == null) return;
			
			try {
				if(pid == 0) {
					byte[] s;
					if(dest.psiReady) {
						s = dest.muf;
					} else {
						if(!dest.tablesReady) {
							int[] pids = TSNetworkSink.getParser(dest.owner).getIntValues(51, src, off, off+188, 0x1ff); 
							int[] tabl = TSNetworkSink.getParser(dest.owner).getIntValues(51, src, off, off+188, 0x200); 
							// Program numbers are looked up only once per destination. pids and
							// tabl are read as parallel arrays, and pnr[i] takes the value whose
							// PID equals prgs[i]. Without a match it keeps its previous value,
							// which starts as 0.
							dest.tablesReady = pids != null && tabl != null;
							if(dest.tablesReady) {
								for(int i = 0; i < dest.prgs.length; i++) {
									for(int j = 0; j < pids.length; j++) {
										if(pids[j] == dest.prgs[i]) dest.pnr[i] = tabl[j];
									}
								}
							}
						}
						// Bytes after the rebuilt section stay 0xff, the transport stream stuffing
						// value.
						Arrays.fill(dest.muf, (byte)0xff);
	
						int lup = 0;
						if((src[off] & 0xff) == 0x47) {
							lup += 4;
							// Adaptation field control 2 or 3 means an adaptation field follows
							// the 4-byte header. Its length byte and the field itself are skipped,
							// so a length of 7 gives lup 12.
							if(((src[off+3] & 0x30) >> 4) > 1) lup += (1+(src[off+4] & 0xff));
						}
						
						// If lup has reached 188, plen becomes 188, so the size check below forces
						// the unchanged copy.
						int plen = lup < dest.muf.length ? src[off+lup] & 0xff : dest.muf.length;  	/* point to pat */
						
						// Skips the pointer field byte and the padding it announces. With no
						// adaptation field and pointer 0, pstart is 5 and pend is 13, which covers
						// the 8 fixed bytes from table_id through last_section_number.
						int pstart = lup+1+plen;	/* table id of the PAT section */
						int pend = pstart+8;
						
						int np = 0;
						while(np < dest.prgs.length && dest.prgs[np] > 0) np++;
						
						// Each program entry takes 4 bytes and the CRC takes 4 more. If that would
						// run past 188 bytes, the incoming PAT packet is forwarded unchanged and
						// nothing is cached, so the check repeats on the next PAT.
						if(pend+(np<<2)+4 > dest.muf.length) {
							s = Arrays.copyOfRange(src, off, off+dest.muf.length);
						} else {
							System.arraycopy(src, off, dest.muf, 0, pend);
							
							int dp = 0;
							while(dp < np) {
								// Each entry is the 16-bit program_number, then 3 reserved bits
								// set to 1 and the 13-bit PMT PID. Entries follow prgs order, and
								// pnr is matched by index.
								dest.muf[pend++] = (byte)(dest.pnr[dp] >> 8);
								dest.muf[pend++] = (byte)(dest.pnr[dp]);
								dest.muf[pend++] = (byte)(0xe0|(dest.prgs[dp] >> 8));
								dest.muf[pend++] = (byte)dest.prgs[dp];
								dp++;
							} 
		
							int flen = ((dp+1)<<2)+5;	/* 5 table attributes + 4 per prog + 4 crc */
							
							dest.muf[pstart+1] = (byte)(0xB0|((flen >> 8) & 0x3)); /* section syntax indicator + section length */
							// For example, two programs give flen 17, written as bytes 0xB0 and
							// 0x11.
							dest.muf[pstart+2] = (byte)flen;
							
							// The length bytes are patched before the CRC is taken from muf, so
							// the checksum covers the new length. It is appended most significant
							// byte first, right after the last entry.
							long crc32 = TSNetworkSink.getParser(dest.owner).parseInt(51, dest.muf, 0, 188, 505);
							for(int i = 3; i >=0; i--) dest.muf[pend++] = (byte)((crc32 >> (i<<3)) & 0xffl);
							
							// The rewritten PAT is reused for every later PAT packet until close
							// clears psiReady.
							dest.psiReady = true;
							s = dest.muf;
						}
					}
					System.arraycopy(s, 0, dest.buf, dest.pdl, len);
				} else System.arraycopy(src, off, dest.buf, dest.pdl, len);
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			dest.pdl += len;
	
			// With len 188, a datagram leaves after every seventh packet; with len 1316, every
			// call sends one.
			if(dest.pdl >= dest.buf.length) {
				try { 
					dest.msck.send(dest.msh); 
				} catch(IOException ex) {
					// A socket reported as closed is reopened. The buffered datagram is dropped
					// because pdl is reset either way.
					if(ex.toString().indexOf("closed") != -1) dest.openSocket();
					else ex.printStackTrace();
				} 
				dest.pdl = 0; 
			}
		}


		static void close(Destination dest, boolean sync) {
			// Clearing psiReady forces the PAT to be rebuilt, and the socket is closed only when
			// sync is true.
			dest.psiReady = false;
			// A partly filled datagram is sent, so that stopping loses no packets.
			try { if(dest.pdl > 0) dest.msck.send(new DatagramPacket(dest.buf, dest.pdl, dest.address, dest.port)); } catch(Exception ex) { ex.printStackTrace(); }
			dest.pdl = 0;
			if(sync) {
				DSJUtils.logln(3, "TSSink, closing "+dest.address);
				try { dest.msck.close(); } catch(Exception ex) { ex.printStackTrace(); }
			} 

		}
	}
	
  static MPEGProgram[] resetPrograms(TSNetworkSink sink, MPEGProgram[] prgs) {
    // prgs is ignored, and clearing programs switches processBuffer to whole-stream mode.
    sink.programs = null;
    return null;
  }

   
  static BitstreamParser getParser(TSNetworkSink sink) { return sink.mhub; }
}
