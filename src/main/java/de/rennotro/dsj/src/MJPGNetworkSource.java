/*
 * Opens an HTTP motion-JPEG stream and feeds each received JPEG frame into a DSGraph as a
 * timestamped sample. A constructor calls open, which sorts out credentials, redirects and the
 * part boundary. It then starts a StreamReader thread and blocks until that thread has found the
 * frame size and a frame interval, or throws on timeout. The reader thread and the outer object
 * share width, height, frameInterval, frameRate, mediaType and the running flag. createGraph
 * builds the graph from the media type the reader found, and samples are only delivered once the
 * compressed source filter exists. closeSource clears running, which ends the reader loop.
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

import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MJPGNetworkSource extends NetworkSource {
	/**
	 * Parameter id for {@link #queryParameter_int(int)}, returning the
	 * expected jpg compression quality. Default is 100.<br>
	 */
	public static final int JPG_QUALITY = 1;
	private String userAgent;
	/**
	 * width and height stay -1 until the reader finds a frame header; open polls them to decide
	 * that the format is known.
	 */
	private int width = -1, height = -1, dataSize, frameIndex, accumulatedTime, headerEnd = -1;
	/**
	 * frameInterval stays negative until a rate is set from the query or measured; open waits on
	 * it. frameRate is a fallback until then.
	 */
	private float frameInterval = -1, frameRate = 2;
	/**
	 * Holds recent frame-to-frame gaps in milliseconds; their average becomes frameInterval once
	 * enough are collected.
	 */
	private int[] frameIntervals = new int[10];
	private int redirectCount, expectedLength, firstSampleTime = -1;
	/**
	 * Used when the Content-Type header names no boundary.
	 */
	private String boundary = "--myboundary";
	private boolean running, frameRateKnown, authRetry, parseUserData, fixedFrameTime, variableRate;
	private long waitedMs = 0, lastFrameTime;
	private CompressedJavaSource source;
	/**
	 * Static, so the value is shared by every instance.
	 */
	private static int expectedJpgQuality = 100;
	private HttpURLConnection connection;
	private DSMediaType mediaType;
	
	public MJPGNetworkSource(String url, PropertyChangeListener pcl) throws Exception {
		userAgent = "dsj_MJPGSource ("+DSEnvironment.getJarVersion()+")";
		this.pcl = pcl;
		this.path = url;
		open(url, null);
	}
	
	/**
	 * Rejects a null username or password with an exception, where the flags constructor below
	 * substitutes empty strings instead.
	 */
	public MJPGNetworkSource(String url, String username, String password, PropertyChangeListener pcl) throws Exception {
		userAgent = "dsj_MJPGSource ("+DSEnvironment.getJarVersion()+")";
		if (username == null || password == null) throw new DSJException("Error, null username or password", -1);
		
		this.pcl = pcl;
		path = url;
		String enc_in = username+":"+password;
		open(url, enc_in);
	}
	
	public MJPGNetworkSource(String url, String username, String password, int flags, PropertyChangeListener pcl) throws Exception {
		userAgent = "dsj_MJPGSource ("+DSEnvironment.getJarVersion()+")";
		if (username == null || password == null) {username = "";password = "";}
		this.pcl = pcl;
		path = url;
		this.flags = flags;
		// Flag bit 0x2000 turns on extraction of JPEG comment segments for each frame; bit 0x4000
		// is read in open.
		this.parseUserData = (flags & 0x2000) != 0;
		String enc_in = username+":"+password;
		open(url, enc_in);
	}
	
	
	private void open(String source_url, String credentials) throws Exception {
		sendEvent(1);
		
		type = 4;
		
		// A non-null result means the URL carries a "dsj:" option part; the URL is cut one
		// character before it so the separator is dropped too.
		String[] opts = parseDsjQuery(source_url);
		
		if (opts != null) {
			source_url = source_url.substring(0, source_url.indexOf("dsj:") - 1);
			frameRate = getFloatParam(opts, "framerate");
			// A negative framerate turns off rate measurement but still fixes the interval, e.g.
			// framerate=-15 gives a 66.67 ms interval with variableRate set; framerate=25 gives 40
			// ms.
			variableRate = frameRate < 0;
			frameRate = Math.abs(frameRate); // treat < 0 as variable rate
			if (frameRate > 0) {
				DSJUtils.logln(5, "using fix framerate: "+frameRate);
				frameInterval = 1000f/frameRate;
				frameRateKnown = true;
				fixedFrameTime = true;
			}
		}
		
		String userName, password;
		try {
            if (source_url.indexOf("?username=") != -1) {
                 userName = source_url.substring(source_url.indexOf("?username=") + 10, source_url.indexOf("&password"));
                 password = source_url.substring(source_url.indexOf("password=") + 9);

                 source_url = source_url.substring(0, source_url.indexOf("?username="));
                 credentials = userName + ":" + password;
            }

            if (source_url.indexOf("@") != -1) {
            	userName = source_url.substring(source_url.indexOf("://") + 3, source_url.indexOf(":", source_url.indexOf("://") + 3));
           
            	password = source_url.substring(source_url.indexOf(":", source_url.indexOf("://") + 3) + 1, source_url.indexOf("@"));
                source_url = extractUrlPart(source_url, 0, "http://") + source_url.substring(source_url.indexOf("@") + 1);
            	
	            credentials = userName + ":" + password;
            }
	    } catch (Exception e) {e.printStackTrace(); DSJUtils.logln("error reading credentials");}
		
		URL source = new URL(source_url);
		DSJUtils.logln(2, "opening: "+source);

		InputStream stream_in = null;
		
		connectTimeout = TIMEOUT;
		connection = openHttpConnection(source);
		if (connection == null) throw new DSJException("URLConnection, failed to open: "+source_url, 1);
			

		if (agentName.length() > 0) userAgent = agentName +" (dsj_MJPGSource "+DSEnvironment.getJarVersion()+")";
		connection.setRequestProperty("User-Agent", userAgent);
		// Sends Basic authentication with the base64 of "user:password" and connects explicitly.
		if (credentials != null) {
			connection.setDoInput(true);
	        connection.setRequestProperty("Authorization", "Basic " + new String(DSJUtils.base64encode(credentials.getBytes())));
			connection.connect();
		}
		
		// At debug levels above 3, logs each response header by index.
		if (DSEnvironment.getDebugLevel() > 3) {
			Map m = connection.getHeaderFields();
			int cnt = 0;
			while (cnt < m.size()) {
				DSJUtils.logln(connection.getHeaderFieldKey(cnt)+": "+connection.getHeaderField(cnt++));
			}
		}
		connection.setReadTimeout(connectTimeout);

		// A 401 either fails at once, when flag bit 0x4000 is set, or prompts for credentials and
		// reopens once. authRetry stops a second prompt during that nested open.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && !authRetry) {
				if ((flags & 0x4000) != 0) {
					connection.disconnect();
					throw new DSJException("Http connection failure: "+connection.getResponseCode() + " " + connection.getResponseMessage(), 1);
				} else {
					String[] crds = null;
					try {
						crds = promptForCredentials();
					} catch (Exception e) {connection.disconnect();throw e;}
					
					authRetry = true;
					connection.disconnect();
					open(source_url, crds[0]+":"+crds[1]);
					authRetry = false;
					return;
				}
			} else if (Math.abs(connection.getResponseCode()-300) < 10) {
				String newUrl = connection.getHeaderField("Location");
				connection.disconnect();
				if (newUrl != null) {
					DSJUtils.logln(5, "redirecting to "+newUrl);
					open(newUrl, credentials);
				} else {
					throw new DSJException("Failed to read redirect url", -1);
				}
				return;
			} else {
				connection.disconnect();
				throw new DSJException("Http connection failure: "+ connection.getResponseCode() + " " + connection.getResponseMessage(), 1);
			}
		}
				
		if (connection.getContentType() == null) {
			throw new DSJException("URLConnection, content type is null", 1);
		}
		// Only multipart/x-mixed-replace or image/jpeg content is accepted. For a URL containing
		// "view/index", up to two fixed alternative stream paths are tried, each built by
		// replacing everything from "view" on.
		if (connection.getContentType().toLowerCase().indexOf("multipart/x-mixed-replace") == -1 &&
			connection.getContentType().toLowerCase().indexOf("image/jpeg") == -1) {
			
			if (source_url.indexOf("view/index") !=-1 && redirectCount++ <= 2) {
				if (redirectCount == 1) open(source_url.substring(0, source_url.indexOf("view"))+"axis-cgi/mjpg/video.cgi", credentials);
				else if (redirectCount == 2) open(source_url.substring(0, source_url.indexOf("view"))+"mjpg/video.mjpg", credentials);
				return;
			} else {
				throw new Exception("MJPGNetworkSource: unsupported content type: "+connection.getContentType());
			}
			
		}
		// Takes the text after "boundary=" and, if it holds a quote, strips its first and last
		// characters.
		if (connection.getContentType().toLowerCase().indexOf("boundary") > 0) {
			try {
				boundary = connection.getContentType().substring(
						connection.getContentType().toLowerCase().indexOf("boundary=")+9);
			} catch (Exception e) {}
			if (boundary.indexOf("\"") != -1) {
				try {
					boundary = boundary.substring(1, boundary.length()-1);
				} catch (Exception e) {}
			}
		}
		
		try {
			stream_in = connection.getInputStream();
		} catch (Exception e) {throw new DSJException("URLConnection, cant open stream: " + e.toString(), 1);}

		if (stream_in == null) {
			throw new DSJException("URLConnection, cant open stream", 1);
		}
		sendEvent(2);
		
		// The StreamReader constructor sets running to true before the thread starts.
		Thread streamreader = new Thread(new StreamReader(stream_in, boundary));
		streamreader.start();
		// Waits in 20 ms steps for up to half the timeout for the reader to report a frame size.
		while (width < 0 && height < 0 && waitedMs < connectTimeout/2) {
			try {
				Thread.currentThread();
				Thread.sleep(20);} catch (InterruptedException ie) {}
			waitedMs += 20;
		}
		
		if (width > 0 && height > 0) {
			// Very large frames, or a slow first frame over 1024 lines, double the timeout before
			// waiting for the frame interval. waitedMs keeps counting from the first wait.
			if (width > 1280 || (height > 1024 && waitedMs > connectTimeout/3)) connectTimeout <<= 1;
			while (frameInterval < 0 && waitedMs < connectTimeout) {
				try {Thread.currentThread();Thread.sleep(100);} catch (InterruptedException ie) {}
				waitedMs += 100;
			}
			if (waitedMs >= connectTimeout) {
				running = false;
				throw new Exception("MJPGNetworkSource: connection-timeout " + connectTimeout);
			}
		} else {
			running = false;
			throw new Exception("MJPGNetworkSource: could not read format ");
		}
	}
	
	/**
	 * Does nothing unless the reader was started. Clearing running makes the reader loop exit
	 * after its current read.
	 */
	public void closeSource(boolean force) {
		if (!running) return;
		try {
			running = false;
			connection.disconnect();
			source.shutDown(true);
			DSJUtils.logln(2, "MJPEGNetworkSource - closed");
			sendEvent(12);
		} catch (Exception e) {e.printStackTrace();}
	}

	public DSGraph createGraph(int type) {
		return createGraph(type, null, null);
	}
	 
	/**
	 * Renderers named "none" are skipped, and a failure to add one posts an event instead of
	 * throwing.
	 */
	public DSGraph createGraph(int type, DSFilterInfo vRenderer, DSFilterInfo aRenderer) {
		graph = DSGraph.createFilterGraph(type, pcl);
		if (vRenderer != null && !vRenderer.getName().equalsIgnoreCase("none")) { 
			try {graph.addFilterToGraph(vRenderer);} catch (Exception e) {postEvent(-12, 12);}
		}
		if (aRenderer != null && !aRenderer.getName().equalsIgnoreCase("none")) { 
			try {graph.addFilterToGraph(aRenderer);} catch (Exception e) {postEvent(-12, 12);}
		}
		// If no frame header was parsed, a default MJPG type is built here. The data size is twice
		// the first frame's estimated size, e.g. 30000 bytes gives 60000.
		if (mediaType == null) {
			mediaType = new DSMediaType(0, DSJUtils.subTypeFromFCC("MJPG"), 0);
			mediaType.configureVideoType(width, height, 24, frameRate);
			mediaType.setDataSize(dataSize << 1);
		} else if (fixedFrameTime) {
			mediaType.setFrameTime((int)frameInterval);
			mediaType.setFrameRate(frameRate);
		}
		source = graph.insertCompressedSourceFilter(2, mediaType, this);
		filters = new CompressedJavaSource[]{source};
		graph.setupComplete();
		sendEvent(4);
		return graph;
	}

	public DSMediaType[] getMediaTypes() {
		return (mediaType != null) ? new DSMediaType[]{mediaType} : null;
	}
	
	/**
	 * Sets the assumed jpg quality.<br>
	 * Values outside 1 to 100 are ignored.
	 * @param quality expected quality, 1 to 100
	 */
	public static void setExpectedJPGQuality(int quality) {
		if (quality <= 0 | quality > 100) return;
		expectedJpgQuality = quality;
	}
	
	/**
	 * Any parameter id other than JPG_QUALITY returns -1.
	 */
	public int queryParameter_int(int type) {
		switch (type) {
		case JPG_QUALITY: return expectedJpgQuality;
		}
		return -1;
	}

	
	
	
	/**
	 * Splits the byte stream at boundary strings, collects each JPEG into frameBuffer, measures
	 * frame timing and hands complete frames to the source filter.
	 */
	private final class StreamReader extends Thread {
		private byte[] readBuffer = new byte[8192], frameBuffer = new byte[80000];
		private int bufferedLength, idleCount;
		private byte[] boundaryBytes;
		private InputStream input;
		
		private StreamReader(InputStream stream_in, String boundary) {
			super();
			input = stream_in;
			running = true;
			
			boundaryBytes = boundary.getBytes();
		}
		
		/**
		 * Each pass reads what is available, at most 8192 bytes. When available() is 0 the read
		 * asks for zero bytes and returns 0, so the idle branch sleeps.
		 */
		public final void run() {
			
			int bytes_read = 0, b;
			lastFrameTime = System.currentTimeMillis();
			
			
			while (running) { 
				
				while (bytes_read != -1 && running) {
					
					try {
						if ((bytes_read = input.read(readBuffer, 0, 
							(input.available() >= 0 && input.available() <= readBuffer.length) ? input.available() : readBuffer.length)) > 0) {
							
							idleCount = 0;
							// b is the boundary offset in this chunk; the bytes before it complete
							// the frame being collected.
							if ((b = findBoundary(readBuffer, boundaryBytes, bytes_read)) != -1) {
								
								if (b > 0) {
									try {
										System.arraycopy(readBuffer, 0, frameBuffer, bufferedLength, b);
									} catch (ArrayIndexOutOfBoundsException destTooSmall) {
										// When the frame does not fit, the buffer grows to the
										// needed size plus one eighth, and this frame is
										// discarded.
										if (bufferedLength + b > frameBuffer.length) {
											frameBuffer = new byte[bufferedLength + b + (bufferedLength + b)/8];
											bufferedLength = 0;
											continue;
										}
									}
									bufferedLength += b;
								}
								
								// The first boundary after a frame with a SOF marker fixes width,
								// height and data size. dataSize is the end-of-image offset plus
								// 6.
								if (width < 0 && height < 0) {
									int[] imageSize = findFrameSize(frameBuffer);
									if (imageSize != null) {
										
										width = imageSize[1];
										height = imageSize[0];
										dataSize = findImageEnd(frameBuffer) + 6;
										if (frameBuffer.length < dataSize) {
											frameBuffer = new byte[dataSize + 16384];
											System.arraycopy(readBuffer, 0, frameBuffer, 0, b);
										}
										mediaType = new DSMediaType(0, DSJUtils.subTypeFromFCC("MJPG"), 0);
										mediaType.configureVideoType(width, height, 24, (fixedFrameTime ? frameRate : 10));
										mediaType.setDataSize(dataSize << 1);
										sendEvent(6);
									}
								}
								
								if (!variableRate) {
									// Gaps are averaged when frames are small, arrive within a
									// second or the rate is fixed. Large frames with gaps of a
									// second or more take each gap directly as the interval.
									if ((width <= 1280 && height <= 1024) || System.currentTimeMillis() - lastFrameTime < 1000 || fixedFrameTime) {
										frameIntervals[frameIndex++] = (int)(System.currentTimeMillis() - lastFrameTime);
										// Averages over 10 gaps when the first gap is at most 100
										// ms, otherwise over 5. For example, five gaps of 200 ms
										// give a 200 ms interval and 5 fps. Without a fixed rate
										// the media type is updated too.
										if (frameIndex == (frameIntervals[0] <= 100 ? frameIntervals.length : frameIntervals.length/2)) {
											int a = 0, nm = frameIndex;
											for (int i = 0; i < nm; i++) a += frameIntervals[i];
											frameInterval = (float)a/nm;
											frameRate = 1000f/frameInterval;
											frameRateKnown = true;
											if (fixedFrameTime) frameIndex = 0;
											else {
												mediaType.setFrameTime((int)frameInterval);
												mediaType.setFrameRate(frameRate);
												frameIndex = 0;
											}
										}
									} else {
										frameInterval = (int)(System.currentTimeMillis() - lastFrameTime);
										frameRate = 1000f/frameInterval;
										frameRateKnown = true;
										mediaType.setFrameTime((int)frameInterval);
										mediaType.setFrameRate(frameRate);
									}
								}
								
								lastFrameTime = System.currentTimeMillis();
								
								// The timestamp advances by the truncated interval per frame. At
								// 40 ms the offsets run 0, 40, 80 and so on, because
								// firstSampleTime is taken at the first delivered frame.
								if (frameInterval > 0) accumulatedTime += frameInterval;
								
								if (source != null && source.getGraph() != null && bufferedLength > 0) {
									
									if (firstSampleTime < 0) firstSampleTime = accumulatedTime;
								
									// Comment segments found in the frame are dispatched as event
									// 151 before the frame itself; a parsing failure is only
									// logged.
									if (parseUserData) {
										try {
											byte[][] ud = readComments(frameBuffer, bufferedLength);
											if (ud != null) dispatchEvent(ud, 151);
										} catch (Exception e) {
											DSJUtils.logln("MJPG, failed to parse / send user data "+e.toString());
										}
									}
									int offset = accumulatedTime-firstSampleTime;
									// Until a frame rate is known the sample carries flag 4
									// instead of 1.
									int queueSize = source.putSample(new JSampleBuffer(
											frameBuffer,
											0, 
											bufferedLength,
											offset,
											vSeqNumber++,
											-1,
											!frameRateKnown ? 4 : 1));
									headerEnd = -1;
								
									// After the first 2 s, if queued samples span more than
									// maxBufferTime, e.g. 30 samples at 40 ms is 1200 ms, the time
									// base is reset to the source's clock, the queue is flushed
									// and a channel failure is reported.
									if (offset > 2000 && queueSize > 1 && queueSize*mediaType.getFrameTime() > maxBufferTime) {
										accumulatedTime = (int)source.getTime();
										firstSampleTime = 0;
										source.flush();
										notifyChannelFailure(0, 0, 8, "samples piling up");
									}
								}
									
								
									
								// The next frame's payload starts at a JPEG start marker, searched
								// from the start of the chunk, or else after the blank line that
								// ends the part headers. If neither is found, buffered data is
								// dropped until the next boundary.
								headerEnd = findJpegStart(readBuffer, bytes_read); // try to parse header directly
								if (headerEnd < 0) headerEnd = findHeaderEnd(readBuffer, b, bytes_read);
								if (headerEnd < 0) {
									bufferedLength = 0;
									continue;
								}
	
								try {
									// The part header text goes to resolveHostAddress, whose
									// result is used as the expected frame length to grow
									// frameBuffer in advance.
									expectedLength = resolveHostAddress(new String(readBuffer, b, headerEnd-b));
									if (expectedLength > frameBuffer.length) {
										frameBuffer = new byte[expectedLength + 16384];
										DSJUtils.logln(6, "resizing outData, expected length "+expectedLength);
									}
								} catch (Exception e) {e.printStackTrace();}
								
								// save payload
								try {
									System.arraycopy(readBuffer, headerEnd, frameBuffer, 0, bytes_read - headerEnd);
									bufferedLength = bytes_read - headerEnd;
								} catch (Exception e) {bufferedLength=0;} // out-array not yet big enough, try to fill
								
							} else if (headerEnd < 0) { // cant find boundary, try JPEG magic
								int hS = findJpegStart(readBuffer, bytes_read);
								if (hS >= 0) {
									try {
										expectedLength = resolveHostAddress(new String(readBuffer, 0, hS));
										if (expectedLength > frameBuffer.length) {
											frameBuffer = new byte[expectedLength + 16384];
											DSJUtils.logln(6, "resizing outData, expected length "+expectedLength);
										}		
									} catch (Exception e) {}
									headerEnd = hS;
									System.arraycopy(readBuffer, headerEnd, frameBuffer, 0, bytes_read - headerEnd);
									bufferedLength = bytes_read - headerEnd;
								}
							} else {
								
								try {
									System.arraycopy(readBuffer, 0, frameBuffer, bufferedLength, bytes_read);
									bufferedLength += bytes_read;
								} catch (Exception e) {} 
							}
						} else {
							try {Thread.sleep(20);} catch (InterruptedException ie) {}
							
							// Each empty read adds one 20 ms sleep. After 1000 of them, or 5000
							// when frames are over 500 ms apart, an event 152 is sent and counting
							// restarts, but reading goes on.
							if ((idleCount += 1) > (frameInterval > 500 ? 5000 : 1000)) { // inform, but don't stop
								MJPGNetworkSource.this.dispatchEvent(new String[]{String.valueOf(MJPGNetworkSource.this.getID()),
										"0",
										"128",
										"MJPEG - no data for "+ (idleCount/100)+" sec"},
										152);
								idleCount = 0;
							}
						}
					} catch (ArrayIndexOutOfBoundsException badIndx) {
						DSJUtils.logln(6, "resizing outData");
						frameBuffer = new byte[frameBuffer.length << 1];
					} catch (Exception destClosed) { //catch other not-happies
						// Closed-socket and closed-stream errors are expected after closeSource
						// and are not logged.
						if (destClosed.toString().toLowerCase().indexOf("socket closed") < 0 && destClosed.toString().toLowerCase().indexOf("stream closed") < 0) {
							DSJUtils.logln("MJPEG - run "+destClosed.toString());
						}
					}
				}
			
				// After end of stream the thread stays alive, pausing one second per pass, until
				// running is cleared.
				if (running) {
					DSJUtils.logln(2, "MJPGNetworkSource - read eof");
					try {Thread.sleep(1000);} catch (Exception e) {}
				}
			}
		}
		
		/**
		 * Only matches starting before length minus the pattern length are reported, so a boundary
		 * at the very end of a chunk, or split across two reads, is not found.
		 */
		private static int findBoundary(byte[] data, byte[] pattern, int length)
		{
			for (int i = 0; i < length - pattern.length; i++) {
				if (data[i] == pattern[0]) {
					boolean match = true;
					for (int j = i; j < i + pattern.length && (match = data[j] == pattern[j - i]); j++) {}
					if (match) return i;
				}
			}
			return -1;
		}
		
		// looks for a SOF0 / SOF2 marker, returns {height, width}
		private static int[] findFrameSize(byte[] data)
		{
			for (int i = 0; i < data.length - 10; i++) {
				if (data[i] == (byte)0xFF && data[i+1] == (byte)0xC0 || data[i] == (byte)0xFF && data[i+1] == (byte)0xC2) {
					// In a SOF segment the two bytes after the marker are its length and one byte
					// is precision. Height is at i+5..6 and width at i+7..8, so the array is
					// {height, width}.
					return new int[]{(data[i+5] & 0xff) << 8 | data[i+6] & 0xff,
							(data[i+7] & 0xff) << 8 | data[i+8] & 0xff};
				}
			}
			return null;
		}
		
		// position of the EOI marker
		private static int findImageEnd(byte[] data)
		{
			for (int i = 0; i < data.length - 1; i++) {
				if (data[i] == (byte)0xFF && data[i+1] == (byte)0xD9)
					return i;
			}
			return -1;
		}
		
		// collects the payloads of all COM segments before the start of scan
		private static byte[][] readComments(byte[] data, int length)
		{
			int count = 0, pos = 0, first = -1;
			while (pos < length - 2) {
				if (data[pos] == (byte)0xFF && data[pos+1] == (byte)0xFE) {
					pos += 2;
					if (pos + 2 > length) break;
					int segmentLength = (data[pos] & 0xff) << 8 | data[pos+1] & 0xff;
					// Stops counting at a segment length below 2 or one running past the data.
					if (segmentLength < 2 || pos + segmentLength > length) break;
					if (first < 0) first = pos - 2;
					count++;
					pos += segmentLength;
					continue;
				}
				if (data[pos] == (byte)0xFF && data[pos+1] == (byte)0xDA) break;
				pos++;
			}
			if (count <= 0) return null;
			byte[][] comments = new byte[count][];
			int n = 0;
			pos = first;
			while (n < count) {
				if (data[pos] == (byte)0xFF && data[pos+1] == (byte)0xFE) {
					pos += 2;
					// The stored length includes its own two bytes, so FF FE 00 07 followed by
					// "hello" yields a 5-byte payload.
					comments[n] = new byte[((data[pos] & 0xff) << 8 | data[pos+1] & 0xff) - 2];
					pos += 2;
					System.arraycopy(data, pos, comments[n], 0, comments[n].length);
					pos += comments[n].length;
					n++;
				} else {
					pos++;
				}
			}
			return comments;
		}
		
		private static int findJpegStart(byte[] a, int max)
		{
			for (int i = 0; i < max; i++) {
				if (a[i] == (byte)0xFF && a[i+1] == (byte)0xd8)
					return i;
			}
			return -1;
		}
		
		/**
		 * Returns the offset just after the first CR LF CR LF at or after the boundary, i.e. where
		 * the part body begins.
		 */
		private static int findHeaderEnd(byte[] a, int boundaryOff, int max)
		{
			for (int i = boundaryOff; i < max - 4; i++) {
				if (a[i] == 0xd && a[i+1] == 0xa && a[i+2] == 0xd && a[i+3] == 0xa) {
					return i + 4;
				}
			}
			return -1;
		}
	}

}
