/*
 * Opens a Shoutcast/ICY audio stream over HTTP and feeds its frames into a DirectShow graph. When
 * the path is a .pls or M3U playlist, it first resolves that to the first stream entry. The
 * constructor calls openStream, which reads the HTTP headers and starts a background StreamReader.
 * It then blocks, polling once per second, until that reader has built mediaType from the first
 * frame header or a timeout or error ends the wait. The reader and the caller share plain fields
 * (mediaType, bufferPos, streamCount, metaInt, frameType, demuxMode, active). Call createGraph
 * after construction; emitSample drops every frame until createGraph has set compressedSource.
 * closeSource clears active and disconnects, which ends the reader's loop.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This class is responsible for reading a Shoutcast media stream and then building
 * a corresponding FilterGraph to play its content through DirectShow.
 */
public class ShoutcastSource extends NetworkSource  {
	
	/**
	 * Opened in openStream and disconnected by closeSource or by any failure path after the
	 * connection exists.
	 */
	private HttpURLConnection connection;	
	/**
	 * Written once by the reader thread when the first frame header is parsed; openStream polls it
	 * and createGraph dereferences it, so createGraph must come after a successful construction.
	 */
	private DSMediaType mediaType;
	
	/**
	 * Number of audio bytes between in-band metadata blocks, taken from the icy-metaint header; 0
	 * turns off metadata extraction in readChunk.
	 */
	private int metaInt = 0;
	private int bufferTime;

	/**
	 * openStream's second wait loop only runs while this is below 0 or above 1000; with the
	 * initial 100 it does not wait.
	 */
	private int pendingSamples = 100;
	private int sampleIndex;				// running sample index
	/**
	 * -1 until the first sample is emitted; it then holds that sample's time so emitted times
	 * start at 0, and the latency check in emitSample can move it forward.
	 */
	private int syncOffset = -1;
	private int timeOffset;					// current sample time
	private int bufferPos;					// fill level of outData
	/**
	 * Added to timeOffset once per frame and used to scale the putSample result in the latency
	 * check; parseHeaderLine sets 27 for audio/mpeg and 21 for audio/aacp.
	 */
	private int frameInterval = 27;
	/**
	 * 85 for audio/mpeg, 255 for audio/aacp and 0 when no supported content type was seen; it
	 * selects the header search and the format-block layout.
	 */
	private int frameType;
	/**
	 * Bits per second from icy-br, so "icy-br:128" gives 128000.
	 */
	private int bitRate;
	/**
	 * Compared against lastSampleResult * frameInterval in emitSample to decide when to flush.
	 */
	int latencyLimit = 10000;
	
	private CompressedJavaSource compressedSource;
	private BitstreamParser bitstreamParser;
	
	/**
	 * Set by the StreamReader constructor; the reader loops run only while it is true, and
	 * closeSource returns early when it is false.
	 */
	private boolean active;
	/**
	 * Set when any HTTP header key contains "icy-"; if it is still false when the reader starts,
	 * the ICY status line and headers are expected at the start of the body.
	 */
	private boolean icyHeaderSeen;
	private boolean streamTitleSeen;
	
	/**
	 * Used for the initial body reads and, once the format is known, as scratch space for metadata
	 * blocks, which caps accepted metadata at 1452 bytes.
	 */
	private byte[] readBuffer = new byte[1452];
	/**
	 * The first four bytes of the detected frame header; isFrameStart and parseFrameOffset compare
	 * only the first three.
	 */
	private byte[] headerBytes = new byte[4];
	/**
	 * One-slot array reused for each metadata dispatch, so listeners receive the same outer array
	 * every time.
	 */
	private byte[][] metadataBuffer = new byte[1][];
	
	private String headerTerminator = "\r\n\r\n";
	private String errorMessage = "";
	/**
	 * Sent as User-Agent, wrapped in parentheses after agentName when agentName is non-empty.
	 */
	private String agentSignature = "dsj_ShoutcastSource (" + DSEnvironment.getJarVersion() + ")";
	/**
	 * The "user:password" string last used for authorization; kept so that a playlist found by the
	 * reader can be re-opened with it.
	 */
	private String credentials;
	
	/**
	 * Advanced in 1000 ms steps by openStream's wait loops and read by createGraph in its timeout
	 * check.
	 */
	private long elapsedMillis = 0;
	
	/**
	 * Creates a DSJ object to digest a Shoutcast stream located at <I>path</I>.
	 * 
	 * @param path	[http://]host[:port][/mount] or playlist URL (local or remote).
	 * @throws Exception 
	 */
	public ShoutcastSource(String path, int bufferTime, PropertyChangeListener pcl) throws Exception {
		this.pcl = pcl;
		this.path = path;
		
		String[] msdElements;
		// When parseCredentials yields elements, its third and fourth entries replace the raw path
		// as URL and credential string.
		if((msdElements = parseCredentials(this.path)) != null) {
			openStream(msdElements[2], msdElements[3], bufferTime);
		} else {
			openStream(this.path, null, bufferTime);
		}
	}
	
	/**
	 * Creates a DSJ object to digest a Shoutcast stream located at <I>url</I>.
	 * 
	 * @param url	[http://]host[:port][/mount] or local playlist file.
	 * @throws Exception 
	 */
	public ShoutcastSource(URL url, int bufferTime, PropertyChangeListener pcl) throws Exception {
		this.pcl = pcl;		
		this.path = url.toString();
		
		String[] msdElements;
		if((msdElements = parseCredentials(this.path)) != null) {
			openStream(msdElements[2], msdElements[3], bufferTime);
		} else {
			openStream(this.path, null, bufferTime);
		}
	}
	
	/**
	 * Creates a DSJ object to digest a Shoutcast stream located at <I>path</I>, using the specified
	 * <I>username</I> and <I>password</I> for authentication.
	 * 
	 * @param path	[http://]host[:port][/mount] or local playlist file.
	 * @throws Exception 
	 */
	public ShoutcastSource(String path, String username, String password, int bufferTime, PropertyChangeListener pcl) throws Exception {
		this.pcl = pcl;

		this.path = path;
		String[] msdElements;
		
		// Credentials embedded in the path win over the username and password arguments.
		if((msdElements = parseCredentials(this.path)) != null) {
			openStream(msdElements[2], msdElements[3], bufferTime);
			return;
		}
		
		// Both values must be non-null; they are joined as "u:p" for Basic authorization.
		if(username != null && password != null) {
			openStream(this.path, new StringBuffer().append(username).append(":").append(password).toString(), bufferTime);
		} else {
			openStream(this.path, null, bufferTime);
		}
	}

	private void openStream(String path, String credentials, int bufferTime) throws Exception {
		
		sendEvent(1);
		DSJUtils.logln(2, "opening: "+path);
		
		if(path.indexOf("icy://") != -1) {
			path = new StringBuffer().append("http://").append(path.substring(6)).toString(); 
		}
		
		type = 13;
		this.bufferTime = bufferTime;

		// Any path containing ".pls" is replaced by the first File entry of that playlist.
		if(path.indexOf(".pls") != -1) {
			path = resolvePlaylist(path, credentials);			
			DSJUtils.logln(2, "parsed playlist, opening first entry: "+path);
			
		}
		URL source = new URL(path);		
		connectTimeout = TIMEOUT;
		Map<String, List<String>> headerFields = null;

		connection = openHttpConnection(source);
		if (connection == null) throw new DSJException("URLConnection, failed to open: "+path, 1);

		if(agentName.length() > 0) {
			connection.setRequestProperty("User-Agent", new StringBuffer().append(agentName).append("(").append(agentSignature).append(")").toString());
		} else {
			connection.setRequestProperty("User-Agent", agentSignature);
		}
		connection.setRequestProperty("Accept", "*/**");
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Icy-Metadata", "1");
						
		// With credentials the request is sent explicitly after the Authorization header is set;
		// otherwise getHeaderFields below sends it.
		if (credentials!=null) {
			connection.setDoInput(true);
			connection.setRequestProperty("Authorization", encodeBasicAuth(credentials));
			connection.connect();		
			this.credentials = credentials;	
		}

		headerFields = connection.getHeaderFields();


		if (connection==null || connection.getHeaderField(0)==null) {
				throw new DSJException("Shoutcast - invalid URLConnection: "+connection+"" +
						((connection==null) ? "" : " - no header fields"), -1);				
		}
		
		// Accepts the status line only if it contains "200 OK" or "unknown"; anything else reaches
		// the error branch at the end.
		if(connection.getHeaderField(0).indexOf("200 OK") >= 0 || connection.getHeaderField(0).indexOf("unknown") >= 0) {
			
			Vector<byte[]> headerInfos = null;
						
			// Starts at 1 to skip the status line. Once a key containing "icy-" is seen, that
			// header and every later one are parsed and collected; earlier non-ICY headers are
			// not.
			for(int i=1; i<headerFields.size(); i++) {
				DSJUtils.logln(3, connection.getHeaderFieldKey(i)+": "+connection.getHeaderField(i));
				if(connection.getHeaderFieldKey(i).indexOf("icy-") != -1) {
					icyHeaderSeen = true;
				}
				if(icyHeaderSeen)  {
					if(headerInfos == null) headerInfos = new Vector<byte[]>(); 
					parseHeaderLine(new StringBuffer().append(connection.getHeaderFieldKey(i)).append(": ").append(connection.getHeaderField(i)).toString());
					headerInfos.add(new StringBuffer().append(connection.getHeaderFieldKey(i)).append(": ").append(connection.getHeaderField(i)).toString().getBytes());
				}
			}

			connection.setReadTimeout(connectTimeout);
			
			InputStream in;
			try {
				in = connection.getInputStream();
			} catch (Exception de) {
				throw new DSJException("URLConnection, cant open stream: "+de.toString(), 1);
			}
			if (in==null) throw new DSJException("URLConnection, cant open stream", 1);

			sendEvent(2);

			// Collected header lines go to listeners as byte arrays in a single dispatch, after
			// the stream has been opened.
			if(headerInfos != null && headerInfos.size() > 0) {
				byte[][] data = new byte[headerInfos.size()][];
				headerInfos.copyInto(data);
				dispatchEvent(data, 151);
				headerInfos.removeAllElements();
			}
			

			// StreamReader is itself a Thread but runs here as the Runnable of a new thread; it
			// sets active in its constructor.
			new Thread(new StreamReader(in)).start();
			
			// First wait: up to connectTimeout/2 in one-second steps until the format has a
			// positive sample rate and channel count. For example, with connectTimeout 10000 it
			// sleeps at most 5 times. A non-zero demuxMode set by the reader aborts with the
			// reader's errorMessage.
			while((mediaType == null ||	mediaType.getSampleRate() <= 0 || mediaType.getNumChannels() <= 0) && elapsedMillis < connectTimeout/2) {
				try {
					Thread.currentThread().sleep(1000);	// wait min. a second to allow some initialization
				} catch(InterruptedException ie) { }
				if(demuxMode != 0) {
					connection.disconnect();
					throw new DSJException(errorMessage, demuxMode);
				}
				elapsedMillis += 1000;
			}
			
			if(elapsedMillis >= connectTimeout) {
				active = false;
				connection.disconnect();
				throw new Exception(new StringBuffer().append("ShoutcastSource: connection-timeout ").append(connectTimeout).toString());
			} else if(mediaType == null || mediaType.getSampleRate() < 0 || mediaType.getNumChannels() <= 0) {
				active = false;
				connection.disconnect();
				throw new Exception(new StringBuffer().append("ShoutcastSource: could not read format ").append(errorMessage).toString());
			} 
			
			// Second wait, bounded by the full connectTimeout including time already spent in the
			// first wait.
			while((pendingSamples < 0 || pendingSamples > 1000) && elapsedMillis < connectTimeout) {
				try {
					Thread.currentThread().sleep(1000);	
				} catch(InterruptedException ie) { }					
					
				elapsedMillis += 1000;
			}
			
			if(elapsedMillis >= connectTimeout) {
				active = false;
				connection.disconnect();
				throw new Exception(new StringBuffer().append("ShoutcastSource: connection-timeout ").append(connectTimeout).toString());
			}			
			
		} else {
			// Reached for any status line without "200 OK" or "unknown".
			throw new DSJException("HTTP connection error - "+connection.getHeaderField(0), -1);
		}		
	}

		
	
	/**
	 * Guarded by active so a second call does nothing; disconnecting makes the reader's blocking
	 * read fail, and exceptions whose text contains "closed" are not printed there.
	 */
	public void closeSource(boolean immediate) { 
		if(!active) return;
		try {
			active = false;
			connection.disconnect();

			compressedSource.shutDown(true);
			
			DSJUtils.logln(2, "ShoutcastSource - closed");
			sendEvent(12);
		} catch (Exception e){ e.printStackTrace(); }
	}
	
	
	/**
	 * Same as the three-argument form with no video renderer and no extra codec.
	 */
	public DSGraph createGraph(int renderFlags) {
		return createGraph(renderFlags, null, null);
	}
	
	public DSGraph createGraph(int renderFlags, DSFilterInfo videoRenderer, DSFilterInfo codec) throws DSJException {
		graph = DSGraph.createFilterGraph(renderFlags, pcl);

		// A codec named "none" is skipped, and a failure to add it only posts an event, so graph
		// construction continues.
		if(codec != null && !codec.getName().equalsIgnoreCase("none")) {
			try {
				graph.addFilterToGraph(codec);
			} catch(Exception e) {
				postEvent(-12, 12);
			}
		}
		if(mediaType.getSubType() == 0xff && elapsedMillis >= connectTimeout) {
			active = false;
			throw new DSJException("ShoutcastSource: could not read frameTime", -950);
		}  

		// Until this assignment emitSample discards every frame, so audio read before the graph
		// exists is lost.
		compressedSource = graph.insertCompressedSourceFilter(2, mediaType, this);
		filters = new CompressedJavaSource[] {compressedSource};
		// The graph is left stopped; the caller starts playback.
		graph.setupComplete();
		graph.stop();

		sendEvent(4);

		return graph;
	}
	
	
	/**
	 * Returns null until the reader has detected the format.
	 */
	public DSMediaType[] getMediaTypes() {
		if(mediaType != null) return new DSMediaType[] {mediaType};
		return null;
	}
	
	/**
	 * Reads the response body on its own thread: first it finds the format, then it splits the
	 * stream into frames at header boundaries and pushes each frame to compressedSource.
	 */
	private final class StreamReader extends Thread {

		private InputStream inputStream;
		/**
		 * Frame assembly buffer: allocated with 8192 bytes when the format is found and doubled
		 * whenever a frame overruns it.
		 */
		private byte[] outData;
		/**
		 * -1 until the first putSample call; while -1, emitSample checks each frame for stray
		 * metadata text.
		 */
		private int lastSampleResult = -1;
		/**
		 * Starts true when the connection goes through a proxy. While true, readChunk skips
		 * metaInt-based metadata reading and instead removes metadata text found inside a frame.
		 */
		private boolean resyncPending;
		
		StreamReader(InputStream in) {
			inputStream = in;
			active = true;
			try {
				resyncPending = connection.usingProxy();
			} catch(Exception e) { }
		}
		
        /**
         * The inner loop ends when nr becomes -1 after EOFException. The outer loop then only logs
         * and sleeps one second per pass until active is cleared.
         */
        public void run() {			
			int nr = 0;
			System.currentTimeMillis();

			while(active) {
				while(nr != -1 && active) {
					try {									

						if(mediaType == null) {
							nr = inputStream.read(readBuffer);									

							// The error is reported through setDemuxMode, which ends openStream's
							// first wait with an exception.
							if(nr<0) {
								errorMessage = "Shoutcast - read eof";
								setDemuxMode(-38);
								return;
							}

							int i, headerStart = 0;
							
							// With no ICY keys among the HTTP headers, this first block must
							// contain "ICY 200 OK". Otherwise it is checked for a .pls response or
							// an M3U body before failing.
							if(!icyHeaderSeen) {
								String fragment = new String(readBuffer, 0, nr);
								if(fragment.indexOf("ICY 200 OK") == -1) {
									if(fragment.indexOf("HTTP 200 OK") != -1) {
										if(fragment.toLowerCase().indexOf("content-type: audio/x-scpls") != -1) {
											// Re-opens on this reader thread, which starts a new
											// reader; this one returns.
											openStream(resolvePlaylist(path, credentials), credentials, bufferTime);
											return;
										}
									} else if (fragment.indexOf("#EXTM3U") != -1) {
										// M3U playlist: grab first track info
										openStream(extractM3uEntry(ShoutcastSource.this, fragment), credentials, bufferTime);
										return;
									}
									if(fragment.indexOf("NSV") != -1) {
										errorMessage = "ShoutcastSource: NSV not supported";
									} else {
										errorMessage = new StringBuffer().append("ShoutcastSource: unexpected ICY return ").append(fragment).toString();
									}
									setDemuxMode(-38);
									return;
								} else {
									// Keeps reading into readBuffer until a blank line ends the
									// header block or the buffer is full.
									bufferPos = nr;
									while(bufferPos < readBuffer.length && 
											DSJUtils.findBytes(readBuffer, 0, bufferPos, new StringBuffer().append(headerTerminator).append(headerTerminator).toString().getBytes(), 4) < 0) {
										int read;
										if((read = inputStream.read(readBuffer, bufferPos, readBuffer.length - bufferPos)) > 0) {
											bufferPos += read;
											nr += read;
										} else if(read < 0) {
											errorMessage = "Shoutcast - read eof";
											setDemuxMode(-38);
											return;
										}
									}	
								}
								icyHeaderSeen = true;
							}
							String testString = new String(readBuffer, 0, nr);
							
							// Headers found in the body are split, parsed (which sets frameType,
							// metaInt and the parser) and dispatched. headerStart skips the
							// terminator, and streamCount starts at -headerStart so that adding nr
							// at the end counts only audio bytes. For example, with i = 300 and nr
							// = 1452: headerStart 304, streamCount -304 + 1452 = 1148.
							if(testString.toLowerCase().indexOf("icy-name") != -1 && 
									(i = DSJUtils.findBytes(readBuffer, 0, nr, new StringBuffer().append(headerTerminator).append(headerTerminator).toString().getBytes(), 4)) > 0) {

								testString = new String(readBuffer, 0, i);
								String[] hdrLines = testString.split("\r\n");
								if(hdrLines.length > 0) {
									byte[][] hdrData = new byte[hdrLines.length][];
									for(int n=0; n<hdrLines.length; n++) {								
										hdrData[n] = hdrLines[n].getBytes();
										parseHeaderLine(hdrLines[n]);
									}
									dispatchEvent(hdrData, 151);
								}
								headerStart = i+4;
								streamCount = -headerStart;
							}

							// The parser exists only after a content type of audio/mpeg or
							// audio/aacp was parsed; otherwise this block is skipped and the next
							// read is tried.
							if(bitstreamParser != null) {		
								byte[] checkHeader = null;
								switch(frameType) {
									case 85:
										checkHeader = bitstreamParser.getHeader(30, readBuffer, headerStart, readBuffer.length - 4);
										break;
									case 255:
										checkHeader = bitstreamParser.getHeader(4, readBuffer, headerStart, readBuffer.length - 4);
										break;
								}

								if(checkHeader != null) {
									// Position of the found header within the whole buffer;
									// readFrames starts copying frames from there.
									int offset = DSJUtils.findBytes(readBuffer, 0, readBuffer.length, checkHeader, 4);

									DSMediaType foundType = new DSMediaType(1, frameType, 0);

									if(frameType == 85) {
										foundType.setSampleRate(bitstreamParser.parseInt(30, checkHeader, 0, 4, 3006));
										// Channel-mode value 3 gives 1 channel; any other value
										// gives 2.
										foundType.setNumChannels(bitstreamParser.parseInt(30, checkHeader, 0, 4, 3008) == 3 ? 1:2);
										foundType.setBitRate(1000*bitstreamParser.parseInt(30, checkHeader, 0, 4, 3004));
										foundType.setBitDepth(16);
										byte[] fb = new byte[12];
										// Field values 1, 2 and 3 write 1, 2 and 4 as a
										// little-endian short at offset 0 of the 12-byte block;
										// other values leave it 0.
										switch(bitstreamParser.parseInt(30, checkHeader, 3001)) {
											case 1:
												DSJUtils.writeShort_LE((short)1, fb, 0);
												break;
											case 2:
												DSJUtils.writeShort_LE((short)2, fb, 0);
												break;
											case 3:
												DSJUtils.writeShort_LE((short)4, fb, 0);
												break;
										}

										bitstreamParser.parseInt(30, checkHeader, 3004);
										int numChan = 0;
										// Values 0 to 3 map to 1, 2, 4 and 8, written as a short
										// at offset 6; other values write 0.
										switch(bitstreamParser.parseInt(30, checkHeader, 3008)) {
											case 0:
												numChan = 1;
												break;
											case 1:
												numChan = 2;
												break;	
											case 2:
												numChan = 4;
												break;
											case 3:
												numChan = 8;
												break;
										}
										DSJUtils.writeShort_LE((short)numChan, fb, 6);

										foundType.setFormatBlock(fb);		

										if(DSEnvironment.getDebugLevel() > 3) {
											bitstreamParser.parseInt(30, checkHeader, 0, checkHeader.length, -1);
										}
									} else if(frameType == 255 || frameType == 255) {
										foundType.setSampleRate(bitstreamParser.parseInt(3, checkHeader, 0, checkHeader.length, 5216));
										foundType.setNumChannels(bitstreamParser.parseInt(3, checkHeader, 0, checkHeader.length, 5217)>=2 ? 2:1);									
										
										// Bits to bytes: an icy-br of 128 gives 128000 / 8 =
										// 16000.
										if(bitRate > 0) {
											foundType.setBitRate(bitRate/8);
										} 
										
										foundType.setBitDepth(16);

										// The parsed value is incremented by one before packing.
										int objectType = bitstreamParser.parseInt(3, checkHeader, 0, checkHeader.length, 5214);
										objectType++;
										int sampleRateIdx = bitstreamParser.parseInt(3, checkHeader, 0, checkHeader.length, 5215);
										int channelConf = bitstreamParser.parseInt(3, checkHeader, 0, checkHeader.length, 5217);
										byte[] fb = new byte[2];
										// Packs 5 bits of object type, then 4 bits of sample-rate
										// index, then 4 bits of channel configuration into two
										// bytes. For example, object type 2, index 3 and channels
										// 2 give 0x11 and 0x90.
										fb[0] = (byte)((objectType << 0x3) | (sampleRateIdx >>1));
										fb[1] = (byte)(((sampleRateIdx & 0x01) << 7) | (channelConf << 3));

										foundType.setFormatBlock(fb);


										if(DSEnvironment.getDebugLevel() > 3) {
											bitstreamParser.parseInt(3, checkHeader, 0, checkHeader.length, -1);
										}
									}
									DSJUtils.logln(5, foundType.dump());
									// Publishing the type releases openStream's first wait when
									// the rate and channels are positive.
									mediaType = foundType;
									System.arraycopy(checkHeader, 0, headerBytes, 0, 4);
									outData = new byte[8192];									
									// Splits the rest of this block into frames; an unfinished
									// last frame stays in outData for readChunk.
									readFrames(offset, nr);
								}
								// Counts bytes since the ICY header even when no frame header was
								// found, so streamCount stays aligned with metaInt.
								streamCount += nr;
							}
						} else {
							// After detection, each pass assembles and emits exactly one frame, or
							// strips one block of stray metadata.
							readChunk();							
							try {
								Thread.currentThread().sleep(2);
							} catch(InterruptedException ie) { }
						} 

					} catch(EOFException eof) {
						nr = -1;
					} catch(ArrayIndexOutOfBoundsException re) {
						DSJUtils.logln(6, "resizing outData");

						outData = new byte[outData.length << 1];
					} catch (Exception e){ 
						if(e.toString().toLowerCase().indexOf("closed") < 0) e.printStackTrace(); 
					} 
				}

				if(active) {
					DSJUtils.logln(2, "ShoutcastSource - read eof");
				
					try {
						Thread.currentThread().sleep(1000);
					} catch(Exception e) { }
				}
			}	
		}
		
		/**
		 * Frame times come from timeOffset. The first emitted time becomes syncOffset, so times
		 * 27, 54 are sent as 0, 27.
		 */
		private void emitSample(final byte[] data, final int offset, final int length, final int time) {	
			final int sampleTime;
			
			if(compressedSource == null || compressedSource.getGraph() == null) return;
			if(syncOffset < 0)	syncOffset = time;
			sampleTime = time - syncOffset;
			
			try { 
				String fragment;
				
				// Before any sample has been accepted, a frame containing "streamtitle" or
				// "streamurl" is treated as metadata read as audio. The byte before the text is
				// its length times 16 (3 gives 48), capped at the bytes remaining. The text is
				// dispatched and cut out of outData, and the frame is not sent.
				if(lastSampleResult == -1 && ((fragment = new String(data, offset, length)).toLowerCase().indexOf("streamtitle") != -1 ||
						fragment.toLowerCase().indexOf("streamurl") != -1)) {
					int titlePos = ((fragment.toLowerCase().indexOf("streamtitle")<0) ? fragment.toLowerCase().indexOf("streamurl") : fragment.toLowerCase().indexOf("streamtitle"));
					if(offset+titlePos < 1 || titlePos >= bufferPos) return;
					int frameSize = Math.min((data[offset+titlePos-1]&0xFF) << 4, bufferPos-titlePos);
					DSJUtils.logln(6, new StringBuffer().append("RESYNCED in first sample").append(titlePos).append(" ").append(frameSize).append(" ").append(metaInt).toString());
					
					if(frameSize > 0) {
						metadataBuffer[0] = new String(data, titlePos, frameSize).getBytes();
						dispatchEvent(metadataBuffer, 151);
					} else frameSize = 1;
					
					System.arraycopy(outData, titlePos+frameSize, outData, titlePos, bufferPos-(titlePos+frameSize));
					streamCount = bufferPos-(titlePos+frameSize);
					bufferPos -= frameSize+((frameSize == 1) ? 0:1);
					return;
				} 
			
				// sampleIndex counts every frame passed to putSample, starting from 0.
				lastSampleResult = compressedSource.putSample(new JSampleBuffer(data, offset, length, sampleTime, sampleIndex++, 0, 1));
				
				// If the returned value times frameInterval exceeds latencyLimit (e.g. 400 * 27 =
				// 10800 > 10000), more than 5 s after startTime and while graph rate is at most 0,
				// syncOffset is moved by the lag behind the source's time and the source is
				// flushed.
				if(lastSampleResult*frameInterval > latencyLimit & System.currentTimeMillis()-startTime > 5000 && graph.getRate() <= 0) { 
					syncOffset += sampleTime - compressedSource.getTime();
					compressedSource.flush();					
				}
				

			} catch (Exception e){
				// Send failures are logged only while the graph is active.
				if(graph != null && graph.getActive()) {
					DSJUtils.logln(new StringBuffer().append("Shoutcast - cant send sample: ").append(e.toString()).toString());
				}
			}
		}
		
		
	
		/**
		 * Copies readBuffer[offset, nr) into outData one byte at a time. When the header's first
		 * three bytes appear as the last four bytes of outData, the frame before them is emitted,
		 * and those four bytes move to the front to start the next frame. It returns mid-frame
		 * when the input ends, leaving bufferPos for readChunk.
		 */
		private void readFrames(int offset, int nr) throws Exception {
			
			bufferPos = 0;

			while(offset < nr) {
				while(!isFrameStart(bufferPos)) {
					if(offset < nr) {
						outData[bufferPos++] = readBuffer[offset++];
					} else return;
				}

				timeOffset += frameInterval;

				int aacHeaderPos;
				if((aacHeaderPos = parseFrameOffset()) >= 0) { 
					// The length excludes the four bytes that begin the next frame.
					emitSample(outData, aacHeaderPos, bufferPos-4, timeOffset);
				}
				
				System.arraycopy(outData, bufferPos-4, outData, 0, 4);
				bufferPos = 4;
			}
		}
		
		/**
		 * Reads one byte per call to inputStream.read until a frame boundary, pulling out metadata
		 * blocks at every metaInt bytes of audio.
		 */
		private void readChunk() throws Exception {
			while(!isFrameStart(bufferPos)) {			

				if(metaInt > 0 && !resyncPending && streamCount == metaInt) {
					// The length byte times 16: a byte of 2 means 32 bytes of metadata, and 0
					// means no metadata this interval.
					int frameSize = inputStream.read()<<4;
					DSJUtils.logln(7, new StringBuffer().append("Expecting ").append(frameSize).append(" bytes of metadata").toString());
					
					if(frameSize > 0) {
						// A length above 1452 (for example, byte 100 gives 1600) is taken as lost
						// sync; the byte is kept as audio and resyncPending starts the text search
						// below.
						if(frameSize > readBuffer.length) {
							DSJUtils.logln(6, "unreasonable long metadata.. OUT OF SYNC");
							outData[bufferPos++] = (byte)(frameSize>>4);
							resyncPending = true;
						} else {
							
							int n = 0, r;
							// Reads until all metadata bytes arrive or the stream stops returning
							// data.
							while(n < Math.min(readBuffer.length, frameSize) && (r = inputStream.read(readBuffer, n, Math.min(readBuffer.length, frameSize) - n)) > 0) {
								n += r;
							}
						
							String metaCheck = new String(readBuffer, 0, n);

							metadataBuffer[0] = metaCheck.getBytes();						
							dispatchEvent(metadataBuffer, 151);
						
							if(!streamTitleSeen && metaCheck.toLowerCase().indexOf("streamtitle") != -1) {
								streamTitleSeen = true;
							}							
						}
					}
					
					// Restarts the metaInt count even when the block was empty or rejected.
					streamCount = 0;
				}
				int b = inputStream.read();
				// The EOFException sets nr to -1 in run, ending the inner read loop.
				if(b < 0) throw new EOFException();
				outData[bufferPos++] = (byte)(b&0xFF);
				streamCount++;
			}
			
			timeOffset += frameInterval;			

			// strip metadata that was read as audio data after losing sync
			if(resyncPending) {
				String metaCheck;

				int index = -1;
				// The text must start after position 0, because the preceding byte is read as the
				// length.
				if(((metaCheck = new String(outData, 0, bufferPos)).indexOf("StreamTitle") != -1 || metaCheck.indexOf("StreamUrl") != -1) &&
						(index = ((metaCheck.indexOf("StreamTitle")<0) ? metaCheck.indexOf("StreamUrl") : metaCheck.indexOf("StreamTitle"))) > 0 &&
						index < bufferPos) {

					int frameSize = Math.min((outData[index-1]&0xFF) << 4, bufferPos-index);

					DSJUtils.dump(6, new StringBuffer().append("RESYNCED ").append(index).append(" ").append(frameSize).append(" ").append(metaInt).toString(), outData, 0, bufferPos);

					if(frameSize > 0) {
						metadataBuffer[0] = new String(outData, index, frameSize).getBytes();
						dispatchEvent(metadataBuffer, 151);
					} else  frameSize = 1;

					// Cuts the metadata out of the frame and returns without emitting it;
					// streamCount is set to the bytes after the cut so the metaInt count restarts
					// from there.
					System.arraycopy(outData, index+frameSize, outData, index, bufferPos-(index+frameSize));
					streamCount = bufferPos-(index+frameSize);
					bufferPos -= frameSize+((frameSize == 1) ? 0:1);
					resyncPending = false;
					return;
				} 

			}

			int frameOffset;
			// Only a frame that begins with the known header is emitted; for AAC the parser
			// supplies the start offset.
			if((frameOffset = parseFrameOffset()) >= 0) {
				emitSample(outData, frameOffset, bufferPos-4, timeOffset);
			} 

			// The four bytes that matched the next header become the start of the new frame.
			System.arraycopy(outData, bufferPos-4, outData, 0, 4);
			for(int i=0; i<4; i++) {
				outData[bufferPos-(4-i)] = 0x00;
			}

			bufferPos = 4;
		}

		
		/**
		 * Matches when the three bytes at pos-4 to pos-2 equal the header's first three bytes.
		 * Requiring pos > 4 keeps the header already at the front (bufferPos 4) from ending the
		 * frame at once.
		 */
		private boolean isFrameStart(int pos) {
			if(pos <= 4) return false;
			
			if(
				outData[pos-4] == headerBytes[0] && outData[pos-3] == headerBytes[1] && outData[pos-2] == headerBytes[2]) 
					return true;
			return false;
		}
		
		/**
		 * Returns -1 when outData does not begin with the header; for AAC it returns a value the
		 * parser reads from the first 12 bytes; otherwise it returns 0.
		 */
		private int parseFrameOffset() {
			if(
				outData[0] != headerBytes[0] || outData[1] != headerBytes[1] || outData[2] != headerBytes[2]) 
					return -1;
			
			if(frameType == 255) {
				return bitstreamParser.parseInt(3, outData, 0, 12, 5220);
			} 

			return 0;	
		}
	}
	
	/**
	 * "u:p" becomes "Basic dTpw"; the bytes come from the platform default charset.
	 */
	private static String encodeBasicAuth(String authString) {
		String encoded = new String(DSJUtils.base64encode(authString.getBytes()));
		return new StringBuffer().append("Basic ").append(encoded).toString();	
	}
	
	private String resolvePlaylist(String plUrl, String credentials) throws Exception {
		InputStream in = null;
		
		if(plUrl.indexOf("://") >= 0 && plUrl.indexOf("file://") == -1) {
			URL source = new URL(plUrl);
			URLConnection connection = openHttpConnection(source);

			if (connection==null) throw new DSJException("URLConnection, failed to open playlist: "+plUrl, 1);

			if(agentName.length() > 0) {
				connection.setRequestProperty("User-Agent", new StringBuffer().append(agentName).append("(").append(agentSignature).append(")").toString());
			} else {
				connection.setRequestProperty("User-Agent", agentSignature);
			}
	
			connection.setRequestProperty("Accept", "*/**");	
			connection.setRequestProperty("Connection", "Close");
			
			if (credentials!=null) {
				connection.setDoInput(true);			
				connection.setRequestProperty("Authorization", encodeBasicAuth(credentials));
				connection.connect();	
			}
			
			if(DSEnvironment.getDebugLevel() > 3) {
				Map<String, List<String>> headerFields = connection.getHeaderFields();

				// Starts at index 0, so the status line is logged with a null key.
				for(int i=0; i<headerFields.size(); ) {
					DSJUtils.logln(new StringBuffer().append(connection.getHeaderFieldKey(i)).append(": ").append(connection.getHeaderField(i++)).toString());
				}
			}
			
			in = connection.getInputStream();
		} else {
			if(plUrl.indexOf("file://") != -1) {
				plUrl = plUrl.substring(7);
			}
			in = new  FileInputStream(plUrl);
		}
		
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String strLine;		
		
		Vector<String> parsed = new Vector<String>();
		
		while ((strLine = br.readLine()) != null)   {
		  if(strLine.toLowerCase().indexOf("file") != -1) {
			  parsed.add(strLine.substring(strLine.indexOf("=")+1).trim());
		  }
		}
		
		br.close();
		
		if(parsed.size() > 0) {
			String[] out = new String[parsed.size()];
			parsed.copyInto(out);
			dispatchEvent(out, 16);
			return out[0];
		}
		
		return plUrl;				
	}
	
			
	/**
	 * Keys match case-insensitively and only the first matching branch applies. A content type
	 * other than audio/mpeg or audio/aacp sets demuxMode -42, which openStream's wait turns into
	 * an exception.
	 */
	private void parseHeaderLine(String hdrLine) {

		if(hdrLine.toLowerCase().indexOf("icy-metaint:") != -1) {
			try {
				// Skips the first 12 characters, so "icy-metaint:8192" gives 8192 only when the
				// key starts the line.
				metaInt = new Integer(hdrLine.substring(12).trim());
			} catch(Exception e) { 
				DSJUtils.logln(new StringBuffer().append("oops, failed to read metaInt: ").append(e.toString()).toString());
			}
		}  else if(hdrLine.toLowerCase().indexOf("content-type:") != -1) {
			if(hdrLine.toLowerCase().indexOf("audio/mpeg") != -1) {
				bitstreamParser = BitstreamParser.createForType(3);
				frameType = 85;
				frameInterval = 27;
				minBufferTime = 1500;
			} else if(hdrLine.toLowerCase().indexOf("audio/aacp") != -1) {
				bitstreamParser = BitstreamParser.createForType(5);
				frameType = 255;
				frameInterval = 21;
				minBufferTime = 1500;
			}else {	
				errorMessage = new StringBuffer().append("Shoutcast - currently unsupported media type: ").append(hdrLine.substring(hdrLine.toLowerCase().indexOf("content-type:")+13)).toString();
				setDemuxMode(-42);
			}
		} else if(hdrLine.toLowerCase().indexOf("icy-br") != -1) {
			try {
				// "icy-br:128" gives 128000; a value that fails to parse leaves bitRate unchanged.
				bitRate = Integer.parseInt(hdrLine.toLowerCase().substring(7))*1000;
			} catch(Exception e) { }
		} else if(hdrLine.toLowerCase().indexOf("icy-notice") != -1 && hdrLine.toLowerCase().indexOf("server") != -1) {				
			// Takes the text 12 characters after the key's start, cut at the first "<br>" in any
			// case.
			serverInfo = hdrLine.substring(hdrLine.toLowerCase().indexOf("icy-notice")+12);
			if(serverInfo.toLowerCase().indexOf("<br>") != -1) {
				serverInfo = serverInfo.substring(0, serverInfo.toLowerCase().indexOf("<br>"));
			}
		} else if(hdrLine.toLowerCase().indexOf("icy-url:") != -1) {
			// The first icy-url replaces a serverInfo of "unknown"; otherwise it is put in front
			// with " - ".
			if(serverInfo.equalsIgnoreCase("unknown")) {
				serverInfo = hdrLine.substring(hdrLine.toLowerCase().indexOf("icy-url:")+8);
			} else serverInfo = new StringBuffer().append(hdrLine.substring(hdrLine.toLowerCase().indexOf("icy-url:")+8)).append(" - ").append(serverInfo).toString();
		} else if(hdrLine.toLowerCase().indexOf("streamtitle") != -1) {
			streamTitleSeen = true;
		}
	}
	
	static String extractM3uEntry(ShoutcastSource source, String playlist) {
		String tmp = playlist;
		System.out.println(tmp);
		String[] tokens = tmp.substring(tmp.indexOf("#EXTM3U")).split("\r?\n");
		for(int i=0; i<tokens.length; i++) {
			if(tokens[i].trim().length() > 0 && !tokens[i].trim().startsWith("#")) {
				return tokens[i].trim();
			}
		}

		return tmp;
	}
}
