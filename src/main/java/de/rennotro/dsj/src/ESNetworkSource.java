/*
 * Receives a video elementary stream as UDP datagrams, unicast or multicast, and feeds it picture
 * by picture into a compressed Java source filter. The constructor opens the socket, starts a
 * PacketReceiver thread and blocks in awaitStreamStart. It stays blocked until handleData, running
 * on the receiver thread, has found two headers with the bitstream parser, or until each wait runs
 * out. Later datagrams go to handlePacket, which collects bytes in pictureBuffer and passes a
 * sample to cjs each time a picture start code appears. createGraph sets cjs and reads the
 * sequence header into the media type; closeSource(true) stops the receiver loop and closes the
 * socket.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeListener;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;

public class ESNetworkSource extends NetworkSource {
	/**
	 * running controls the receiver loop; gotHeader and headerFound are set by the receiver thread
	 * and polled by awaitStreamStart on the constructing thread.
	 */
	private boolean running, closing = false, waitForHeader = true, headerFound, gotHeader, multicast, packetReceived;
	private int packetSize = 1316, headerLength = -1, headerAttempts, sampleIndex;
	private static String identity = "dsj_ESNetworkSource ("+DSEnvironment.getJarVersion()+")";
	private static int receiveBufferSize = 1560, sendBufferSize = 1560;
	private long elapsed;
	/**
	 * pictureBuffer holds the picture being assembled; once a picture is emitted it holds the
	 * start of the next one, beginning with its start code.
	 */
	private byte[] sequenceHeader, header, pictureBuffer = new byte[50000];
	/**
	 * frameDuration is added to timestamp once per emitted picture, so sample times run 33, 66, 99
	 * and so on.
	 */
	private int pictureLength = 0, timestamp, frameDuration = 33; 
	private DSMediaType mediaType;
	
	/**
	 * Constructor - instantiate NetworkSource for an elementary stream received via UDP (unicast or multicast).
	 * 
	 * @param address source address string containing host IP address and port
	 * @param index not used
	 * @param pcl PropertyChangeListener (can be null)<br>
	 */
	public ESNetworkSource(String address, int index, PropertyChangeListener pcl) throws Exception {
		
		type = 16;
				
		this.path = address;		
		this.pcl = pcl;

		live = true;
			
		connectTimeout = TIMEOUT;
		
		streamParser = BitstreamParser.createForType(2);
		sendEvent(1);
		if(agentName != null)
			this.identity = agentName +" ( " + identity + " )";		
		
		mediaType = new DSMediaType(0, 60, 3);
		openSocket(Integer.parseInt(extractUrlPart(path, 2, "1234")), extractUrlPart(path, 1, "127.0.0.1"));
	}
		
	
	public DSGraph createGraph(int rendererKey) { return createGraph(rendererKey, null, null); }
	

	/** 
	 * Build a graph around a compressed Java source filter<br>
	 *  
	 * @param rendererKey graph flags
	 * @param decoder optional decoder filter
	 * @param renderer optional renderer filter
	 * @return graph reference
	 */
	public DSGraph createGraph(int rendererKey, DSFilterInfo decoder, DSFilterInfo renderer) {
					
		graph = DSGraph.createFilterGraph(rendererKey, pcl);		
		
		// Filters named "none" are skipped; a failed add only posts an event, and the graph is
		// still built.
		if(decoder != null && !decoder.getName().equalsIgnoreCase("none"))
			try { graph.addFilterToGraph(decoder); } catch (Exception e) { postEvent(-12, 12); }
		if(renderer != null&& !renderer.getName().equalsIgnoreCase("none"))
			try { graph.addFilterToGraph(renderer); } catch (Exception e) { postEvent(-12, 12); }
		
		mediaType.configureVideoType(720, 480, 24, 29.97f);		
		// The format block keeps 16 leading bytes ahead of the sequence header; with no header
		// found it is 16+6 = 22 zero bytes and the 720x480 at 29.97 defaults stay.
		byte[] fblock = new byte[16+(headerLength < 0 ? 6 : headerLength)];
		if(sequenceHeader != null) {
			System.arraycopy(sequenceHeader, 0, fblock, 16, headerLength);
			mediaType.setWidth(streamParser.parseInt(2, sequenceHeader, 0, sequenceHeader.length , 1000));
			mediaType.setHeight(streamParser.parseInt(2, sequenceHeader, 0, sequenceHeader.length, 1001));
			// Field 1004 is read as frames per second times 100, so 2997 gives 1000/29.97 ≈ 33.37,
			// truncated to a 33 ms frame time.
			mediaType.setFrameTime((int)(1000f/(streamParser.parseInt(2, sequenceHeader, 0, sequenceHeader.length, 1004)/100f)));
			mediaType.setExtendedField(9, 1);
		}
		mediaType.setFormatBlock(fblock);
		
		cjs = graph.insertCompressedSourceFilter(2, mediaType, this);
		graph.addPropertyChangeListener(cjs);
		if(pcl != null)
			graph.addPropertyChangeListener(pcl);
		
		filters = new CompressedJavaSource[]{cjs};
		
		graph.setupComplete();
		sendEvent(8);	

		return graph;
	}
	
	
	public DSMediaType[] getMediaTypes() {
		return mediaType != null ? new DSMediaType[]{ mediaType } : null;
	}
	
	
	public void closeSource(boolean finish) {
		try { cjs.shutDown(finish); } catch (Exception fe) {}
		// With finish false only the source filter is shut down and the socket stays open; with
		// true, clearing running ends the receiver loop, and closing the socket also wakes a
		// blocked receive with a SocketException.
		if(finish) {
			running = false;
			closed = true;
			try { out.close(); } catch (Exception e) {}
			try { in.close(); } catch (Exception e) {}
			try { if(multicast) mcsocket.close(); else ds.close(); } catch (Exception e) {}
			sendEvent(12);
		}
	}
	
	/**
	 * 
	 * @param port
	 * @param addr
	 * @throws Exception
	 */
	private void openSocket(int port, String addr) throws Exception {
		if(DSJUtils.isMulticast(addr))	{
			multicast = true;
			
			mcsocket = new MulticastSocket(port);
			Enumeration iface = NetworkInterface.getNetworkInterfaces();
			NetworkInterface iF = theInterface;
			boolean found = false;
			Enumeration ips = null;
			InetAddress ip = null;
			// Without a preset interface, the first interface holding an address that contains the
			// local host's address string is chosen; theInterface is overwritten on each visited
			// interface, so if none matches it ends on the last one enumerated.
			if(theInterface == null) {
				while(iface.hasMoreElements() && !found) {					
					iF = theInterface = (NetworkInterface) iface.nextElement();				
					try {
						ips = iF.getInetAddresses(); 
						while(ips.hasMoreElements())
							if( (ip = (InetAddress)ips.nextElement() ) != null &&
							(ip.getHostAddress().indexOf(InetAddress.getLocalHost().getHostAddress()) != -1 )) {
								mcsocket.setNetworkInterface(iF);
								found = true;
								DSJUtils.log(5, "ES multicast, using interface: "+iF);
								break;
							}
					} catch (Exception e) {}
				}
			} else {
				ips = iF.getInetAddresses();
				if( ips.hasMoreElements()) address = (InetAddress)ips.nextElement();
				mcsocket.setNetworkInterface(iF);
			}
			address = InetAddress.getByName(addr);
			// A receive timeout of a third of the connect timeout, together with the receiver's
			// count of three timeouts in a row, reports a stall after about one full connect
			// timeout of silence.
			mcsocket.setSoTimeout((int)(connectTimeout/3));
			mcsocket.joinGroup(address);
			DSJUtils.logln(5, "multicast, connected to: "+address+", port: "+port);
			mcsocket.setReceiveBufferSize(receiveBufferSize);
		}
		else {
			ds = new DatagramSocket(port, InetAddress.getByName(addr));
			ds.setReceiveBufferSize(receiveBufferSize);
			ds.setSoTimeout((int)(connectTimeout/3));
		}
		
		sendEvent(2);
		
		byte[] buf = new byte[32768];
		packet = new DatagramPacket(buf, buf.length);
		
		// The receiver must be running before awaitStreamStart, because only its calls to
		// handleData set the flags that end the waits.
		new Thread(new PacketReceiver()).start(); 
		awaitStreamStart();

	}
	
	private void awaitStreamStart() {
		if(waitForHeader) {
			// Two phases, each polled every 100 ms for up to TIMEOUT: first for the header from
			// getHeader type 4, then for the sequence header; elapsed is reset in between so each
			// phase gets the full time.
			while(!gotHeader && (elapsed < TIMEOUT))
				try { elapsed += 100; Thread.currentThread().sleep(100); } catch( InterruptedException e ) {}
			elapsed = 0;
			elapsed = 0;
			if(!headerFound) DSJUtils.logln(5, "ESNetworkSource: waiting for sequence header");
			while(!headerFound && (elapsed < TIMEOUT))
				try { elapsed += 100; Thread.currentThread().sleep(100); } catch( InterruptedException e ) {}
			if(!headerFound) DSJUtils.logln("no sequenceHeader found!!");
		}
	}
	
	final void handleData(byte[] buffer, int dataLength) {
		
		try {
			// While the header search is active, each packet is consumed by the search and never
			// reaches handlePacket. This includes the packet holding the sequence header, so
			// picture assembly starts with the next datagram.
			if(waitForHeader) {
				if(!gotHeader) {
					header = streamParser.getHeader(4, buffer);
					headerAttempts++;
					// give up searching after 50 packets and use a default extension header
					if(headerAttempts > 50)
						header = new byte[]{0,0,1, (byte)0xb5, 20, (byte)0x82, 0,1,0,0,0,0,0,0};
					gotHeader = (header != null);
					return;
				} else if(!headerFound) {
					sequenceHeader = streamParser.getHeader(2, buffer);
					headerFound = (sequenceHeader != null);
					if(headerFound) {
						headerLength = sequenceHeader.length;
						DSJUtils.dump(7, "Sequence header", sequenceHeader);
					}
					return;
				}
			}
		
			handlePacket(buffer, 0, dataLength);
			
		} catch (Exception ie) {}
	}
	
	
	public boolean handlePacket(byte[] stream, int offset, int actualLength) {
				
		// Starting i as low as -3 lets a start code that began in the last bytes of the previous
		// packet be found; byteAt maps negative indices onto the tail of pictureBuffer. Only the
		// first start code in a packet ends a picture; later ones are carried into the next
		// buffered picture.
		for(int i = -Math.min(pictureLength, 3); i < actualLength-3; i++)
			// picture start code 00 00 01 00 completes the previous picture
			if(byteAt(stream, i) == 0 && byteAt(stream, i+1) == 0 && byteAt(stream, i+2) == 1 && (byteAt(stream, i+3)&0xff) == 0) {
				if((pictureLength+i) > pictureBuffer.length) growBuffer(pictureLength+i);
				System.arraycopy(stream, 0, pictureBuffer, pictureLength, Math.max(i, 0));
				// With a negative i the start code's leading bytes are already buffered, so
				// pictureLength shrinks by -i and those bytes are left out of the emitted picture.
				pictureLength += i;
				int sampleTime = (frameDuration > 0) ? (timestamp += frameDuration) : 0;
				// Bits 3 to 5 of byte 5 of the buffered picture, counted from its start code;
				// value 1 sets the sample's last argument to 1, any other value to 0.
				int type = ((pictureBuffer[5]&0xff)>>3)&7;
	
				DSJUtils.dump(7, "picture complete at "+i+", size "+pictureLength+" time "+sampleTime+" frameType "+type, pictureBuffer, 0, 64);
	
				try { cjs.putSample(new JSampleBuffer(pictureBuffer, 0, pictureLength, sampleTime, sampleIndex++, -1, (type == 1) ? 1 : 0)); } catch (Exception fe) {}
				// head counts the start-code bytes that arrived in the previous packet; they move
				// to the front before the packet is appended. Example: with pictureLength 1000 and
				// i = -2, 998 bytes are emitted and bytes 998-999 move to 0-1. The whole packet
				// follows them, leaving actualLength+2 buffered. With i = 100, the first 100 bytes
				// finish the picture and actualLength-100 remain.
				int head = Math.max(-i, 0);
				System.arraycopy(pictureBuffer, pictureLength, pictureBuffer, 0, head);
				System.arraycopy(stream, i+head, pictureBuffer, head, actualLength-i-head);
				pictureLength = actualLength-i;

				return true;
			}
		
		if((pictureLength+actualLength) > pictureBuffer.length) growBuffer(pictureLength+actualLength);
		System.arraycopy(stream, 0, pictureBuffer, pictureLength, actualLength);
		pictureLength += actualLength;

		return true;
	}
	

	
	
	private byte byteAt(byte[] stream, int i) {
		return i < 0 ? pictureBuffer[pictureLength+i] : stream[i];
	}
	
	private void growBuffer(int neededLength) {
		// Grows by at least 20%, for example 50000 to 60000, or straight to neededLength if that
		// is larger; only the first pictureLength bytes are kept.
		byte[] tmp = new byte[Math.max(neededLength, (int)(pictureBuffer.length*1.2f))];

		System.arraycopy(pictureBuffer, 0, tmp, 0, pictureLength);

		pictureBuffer = tmp;
	}
	
	
	private final class PacketReceiver extends Thread {

		private int timeouts; 
		
		{
			// Runs when the receiver object is created, so running is already true before its
			// thread starts.
			running = true;
		}

		public final void run() {

        	while(running) {
        		try {
	        			packet.setLength(packet.getData().length);
	        			if(multicast) {
	        				mcsocket.receive(packet);
	        			}
	        			else ds.receive(packet);
	        			// the first datagram determines the packet size
	        			if(!packetReceived) {
	        				// The replacement packet wraps a copy of the buffer that still holds
	        				// this first datagram, so that datagram is still handled below. The
	        				// length reset at the top of the loop widens the packet to the full
	        				// buffer before each later receive.
	        				packetSize = packet.getLength();
							byte[] dgram = packet.getData().clone();
	        				packet = new DatagramPacket(dgram, packetSize);
	        				packetReceived = true;
	        			}
	        			timeouts = 0;
        				byte[] packetBuffer = packet.getData();
		                handleData(packetBuffer, packet.getLength());
					} catch (SocketTimeoutException te) {
						// The count resets on every received datagram, so only three timeouts in a
						// row raise event 152; counting then starts again and the loop keeps
						// waiting.
						if(++timeouts > 2) {
							dispatchEvent(new String[]{String.valueOf(getID()), "-1", String.valueOf(128), "SocketTimeoutException: no more data received"}, 152);
							timeouts = 0;
						}
					} catch (SocketException se) {
						// Only closed, reset or aborted sockets stop the loop; other socket errors
						// are ignored and receiving continues.
						if(se.getMessage().indexOf("socket closed") != -1 || 
						   se.getMessage().indexOf("connection reset") != -1 ||
						   se.getMessage().indexOf("connection abort") != -1) running = false;						   
					} catch (Exception e) {
						e.printStackTrace();
			        }		        		
        		}
	    }
	}

}
