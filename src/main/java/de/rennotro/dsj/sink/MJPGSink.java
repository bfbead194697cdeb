/*
 * Turns video samples from a filter graph into a multipart JPEG stream, sent either to HTTP
 * clients of a local server socket (outputMode 0) or to a supplied OutputStream (outputMode 1).
 * The graph calls sampleReceived for each sample. If the input is already JPEG, the bytes are
 * forwarded unchanged. Otherwise the raw rows are copied into a BGR BufferedImage and encoded into
 * jpegBAStream, which holds exactly one frame until it is reset. In socket mode, AcceptThread adds
 * clients to the shared clients vector while sampleReceived writes to them and drops the ones that
 * fail. close runs when the graph reports event type 22 or when called directly.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSSampleBuffer;
import de.rennotro.dsj.SampleBuffer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

import javax.imageio.ImageIO;

/**A JSink that outputs video samples as a multipart JPEG stream, either served over HTTP from a local server socket or written to an OutputStream. */
public class MJPGSink extends JSink {
  
	/** For JPEG encoded input no processing is carried out before writing to the stream. Uncompressed input is encoded to JPEG in memory. */
	public MJPGSink(DSFiltergraph dsfg, int port, DSFilterInfo fInf, DSFilterInfo inFormat, int mediaType) throws Exception {
		super(4, dsfg, fInf, inFormat, DSFilterInfo.doNotRender(), mediaType|0x800);
    	outputMode = 0; // socket output
    	pixelCount = (int)dsfg.getMediaDimension().getWidth() *  (int)dsfg.getMediaDimension().getHeight();
    	// Encoding is switched on when no filter is given or its name is "none" in any case;
    	// otherwise samples are forwarded as they arrive.
    	encodeJpeg = fInf == null || fInf.getName().equalsIgnoreCase("none") ? 1 : 0;
    	if (encodeJpeg == 1) {
    		frameImage = new BufferedImage((int)dsfg.getMediaDimension().getWidth(), (int)dsfg.getMediaDimension().getHeight(), BufferedImage.TYPE_3BYTE_BGR);
    		// imgBuf is the image's backing byte array, so rows copied into it in sampleReceived
    		// change frameImage directly before ImageIO encodes it.
    		imgBuf = ((DataBufferByte)frameImage.getWritableTile(frameImage.getWidth(), frameImage.getHeight()).getDataBuffer()).getData();
    		// Bytes per source row: width 640 at bit depth 32 gives 2560, and at 24 gives 1920; a
    		// bit depth of zero or less falls back to 3 bytes per pixel.
    		rowwidth = frameImage.getWidth() * (dsfg.getBitDepth()> 0 ? dsfg.getBitDepth()/8 : 3);
        	jpegBAStream = new ByteArrayOutputStream(pixelCount);
    	} 	
    	// Backlog of 1, bound to the address from InetAddress.getLocalHost(), so clients must
    	// connect to that address on the given port.
    	serverSocket = new ServerSocket(port, 1, InetAddress.getLocalHost());
        // The accept loop runs on its own thread so the constructor can return; that thread sets
        // running to true itself.
        new Thread(new AcceptThread()).start();
        setState(1);
    	graph.setRate(1.0f);
    	registerCloseListener(dsfg);
	}
	
	
	/** For JPEG encoded input no processing is carried out before writing to the stream. Uncompressed input is encoded to JPEG in memory. */
	public MJPGSink(DSFiltergraph dsfg, OutputStream out, DSFilterInfo fInf, DSFilterInfo inFormat, int mediaType) throws Exception {
		super(4, dsfg, fInf, inFormat, DSFilterInfo.doNotRender(), mediaType|0x800);
    	outputMode = 1; // stream output
    	this.out = out;
    	
    	pixelCount = (int)dsfg.getMediaDimension().getWidth() *  (int)dsfg.getMediaDimension().getHeight();
    	encodeJpeg = fInf == null || fInf.getName().equalsIgnoreCase("none") ? 1 : 0;
    	if (encodeJpeg == 1) {
    		frameImage = new BufferedImage((int)dsfg.getMediaDimension().getWidth(), (int)dsfg.getMediaDimension().getHeight(), BufferedImage.TYPE_3BYTE_BGR);
    		imgBuf = ((DataBufferByte)frameImage.getWritableTile(frameImage.getWidth(), frameImage.getHeight()).getDataBuffer()).getData();
    		rowwidth = frameImage.getWidth() * (dsfg.getBitDepth()> 0 ? dsfg.getBitDepth()/8 : 3);
        	jpegBAStream = new ByteArrayOutputStream(pixelCount);
    	}
    	
    	registerCloseListener(dsfg);
        setState(1);
    	graph.setRate(1.0f);
	}
	
	 /**
	  * If registering the listener throws, the exception is ignored, and the sink then closes only
	  * through a direct call.
	  */
	 private void registerCloseListener(DSFiltergraph dsfg) {
	    	try {
			dsfg.addPropertyChangeListener(new PropertyChangeListener(){
			   	public final void propertyChange(PropertyChangeEvent pce) {
		    		if (DSJUtils.getEventType(pce) == 22) close();
			   	}
	    	});
	    	} catch (Exception e) {}
	 }
	
	/**
	 * Stream mode closes the supplied stream and returns. Socket mode empties the client list,
	 * which ends frame delivery to those clients, then closes the server socket so the blocked
	 * accept throws and the accept loop can end.
	 */
	public void close() {
		// Cleared first so the accept loop stops rather than calling accept again.
		running = false;
		if (outputMode == 1) {
			try { out.close(); } catch (Exception e) {};
	    	DSJUtils.logln(3, "MJPGSink - Stream closed");
	    	return;
		}

		// Clients are removed from the end one at a time; each removal is guarded so an exception
		// does not stop the rest.
		while (clients.size() > 0) {
			try { clients.remove(clients.size()-1); } catch (Exception e) {}
		}
		try {
			serverSocket.close();
			DSJUtils.logln(3, "MJPGSink - ServerSocket closed");
		} catch (Exception e) {}
	}
	
	
	/**
	 * Samples from filters other than the video filter are not sent. curFrame counts video samples
	 * and a frame goes out only once it reaches frameDivisor; with a divisor of 3, the third,
	 * sixth and later multiples are sent.
	 */
	public void sampleReceived(SampleBuffer buffer) {
		DSSampleBuffer sb = (DSSampleBuffer)buffer;
		try {
	    if (sb.getFilterID() == videoFilterId) {
	    	curFrame ++;
	    	if (curFrame < frameDivisor) return;
	    	if (encodeJpeg == 1) {
				// Bytes per pixel are recovered from rowwidth. A value of 4 means each pixel is
				// cut to its first three bytes; any other value copies whole rows, so imgRow is
				// the row length inside the image buffer.
				int bpp = rowwidth / frameImage.getWidth();
				int imgRow = bpp == 4 ? frameImage.getWidth() * 3 : rowwidth;
				// Source rows are stored bottom-up: j walks from the last row to the first while k
				// advances from the image top. For a sample of 480 rows of 1920 bytes, the row at
				// offset 919680 becomes image row 0.
				int j = sb.getSampleLength()-rowwidth;
				for (int k = 0; j>=0; j-=rowwidth, k+=imgRow) {
					//read rows in reverse order
					if (bpp == 4) {
						for (int p = 0; p < frameImage.getWidth(); p++) System.arraycopy(sb.getSample(), j + p*4, imgBuf, k + p*3, 3);
					} else System.arraycopy(sb.getSample(), j, imgBuf, k, rowwidth);
				}
				// Both send paths read this encoded frame, so they must run before the reset
				// below.
				ImageIO.write(frameImage, "JPG", jpegBAStream);
	        	if (outputMode == 0) {
	            	for (int i=0; i < clients.size(); i ++) {
	            		// Every client gets the same encoded bytes; a client whose write throws a
	            		// SocketException removes itself from the list.
	            		MJPGClient.sendJpeg((MJPGClient)clients.get(i));
	            	}
	        	} else writeToStream(sb);
				jpegBAStream.reset();
	    	} else {
	    		if (outputMode == 0) {
	    			for (int i = 0; i < clients.size(); i ++) {
	    				MJPGClient.sendSample((MJPGClient)clients.get(i), sb);
	    			}
	    		} else writeToStream(sb);
	    	}
	    	// Reset only after a frame was sent, so skipped samples keep counting toward the next
	    	// one.
	    	curFrame = 0;
	    } else {
	    	sb.getFilterID();
	    }
	    } catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Writes one part of the stream: the boundary line, a JPEG content type and a Content-Length
	 * taken from the raw sample or the encoded buffer, a blank line, then the bytes. The flush
	 * pushes out each frame at once. On an exception it is printed and the rest of that part is
	 * not written.
	 */
	private void writeToStream(DSSampleBuffer sb) {
		try {
		int length = encodeJpeg == 0 ? sb.getSampleLength() : jpegBAStream.size();
		String b = "--myboundary\r\n" +
					"Content-Type: image/jpeg\r\n"+
					"Content-Length: " + String.valueOf(length) + "\r\n\r\n";	
		out.write(b.getBytes());
		if (encodeJpeg == 0) out.write(sb.getSample(), 0, sb.getSampleLength());
		else jpegBAStream.writeTo(out);
		out.flush();
    	} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * One connected HTTP client; frames go to the socket's output stream, while the address and
	 * port appear only in log text.
	 */
	private final class MJPGClient {
		private InetAddress address;
		private int port;
		private OutputStream out;
		private final MJPGSink sink;

		private MJPGClient(Socket c) throws IOException {
			sink = MJPGSink.this;
			address = c.getInetAddress();
			port = c.getPort();
			out = c.getOutputStream();
		}

		public final String toString() {
			return new String("MJPGClient at " + address + ", port: " + port);
		}   

		/**
		 * Sends whatever frame jpegBAStream currently holds. Only a SocketException removes the
		 * client; other errors are printed and the client stays in the list.
		 */
		static void sendJpeg(MJPGClient c) {
        	try {
        		String b = "--myboundary\r\n" +
        					"Content-Type: image/jpeg\r\n"+
        					"Content-Length: " + String.valueOf(c.sink.jpegBAStream.size()) + "\r\n\r\n";	
        		c.out.write(b.getBytes());
        		c.sink.jpegBAStream.writeTo(c.out);
        	} catch (SocketException se) {
	            DSJUtils.logln(3, se.getMessage() + ", removing " + c.toString());
	            c.sink.clients.remove(c);
			} catch (Exception e) { e.printStackTrace();}
		} 
		
		/**
		 * Uses the same part header as sendJpeg but writes the sample bytes unchanged, and any
		 * exception removes the client.
		 */
		static void sendSample(MJPGClient c, DSSampleBuffer sb) {
        	try {
        		String b = "--myboundary\r\n" +
        					"Content-Type: image/jpeg\r\n"+
        					"Content-Length: " + String.valueOf(sb.getSampleLength()) + "\r\n\r\n";	
        		c.out.write(b.getBytes());	
        		c.out.write(sb.getSample(), 0, sb.getSampleLength());
        	} catch (Exception se) {
        		DSJUtils.logln(3, se.getMessage() + ", removing " + c.toString());
	            c.sink.clients.remove(c);
        	}
		} 
	}
	
	
	/**
	 * Handles one connection at a time. PROPFIND or OPTIONS gets a 501; a stream request gets the
	 * 200 multipart header and its socket is added as a client. This loop gives no response to any
	 * other request.
	 */
	private final class AcceptThread extends Thread {
        public final void run() {
            running = true;
                while (running) {
                    try {
                        Socket s = serverSocket.accept();
                    	MJPGSink.RequestReader request = new MJPGSink.RequestReader(s.getInputStream());
                    	request.readRequest();
                    	String requestString = request.request.toString();
                    	DSJUtils.logln(6, s + "\n" + requestString);
                    	if (requestString.indexOf("PROPFIND") != -1 || requestString.indexOf("OPTIONS") != -1) {
                        	s.getOutputStream().write(getResponseHeader(-2));
                        	continue;
                    	} else if (requestString.indexOf("image/jpeg") != -1 || request.getRequestPath().toLowerCase().indexOf(".mjpg") != -1 || request.getRequestPath().toLowerCase().indexOf(".mjpeg") != -1) {
                    		// Reached when the request text contains image/jpeg anywhere, or the
                    		// path contains .mjpg or .mjpeg in any case, as in GET /cam.MJPG
                    		// HTTP/1.1.
                    		s.getOutputStream().write(getResponseHeader(0));
                        	MJPGClient thisClient = new MJPGClient(s);
                        	clients.add(thisClient);
                        	DSJUtils.logln("Client added: " + thisClient.toString());
                        	continue;
                        }
                    } catch (SocketException se) {   // Happens when stream/program is closed
                    	// The loop ends only when the message contains "socket closed"; other
                    	// socket errors are printed and accepting continues.
                    	if (se.getMessage().indexOf("socket closed") != -1) {
                    		return;
                    	} else {
                    		se.printStackTrace();
                    	}
                    } catch (Exception e) {e.printStackTrace();}
                }
        }
    	 
		// -2: 501 Not Implemented, 0: 200 OK with multipart header
		private static byte[] getResponseHeader(int rspnsCode) {
    		// Any code other than -2 or 0 leaves the string empty, so an empty array is returned.
    		String responseString = "";
    		switch (rspnsCode) {
    			case -2 : responseString = "HTTP/1.0 501 Not Implemented\r\n" +
                                                             "Connection: close\r\n\r\n"; break;

    			// The boundary named here must match the --myboundary line written before every
    			// frame part, or clients cannot split the frames.
    			case 0 : responseString = "HTTP/1.0 200 OK\r\n" +
                  "Cache-Control: no-cache\r\n" +  
                  "Pragma: no-cache\r\n"+
                  "Expires: Thu, 01 Dec 1994 16:00:00 GMT\r\n"+
                  "Connection: close\r\n" + 
                  "Content-Type: multipart/x-mixed-replace; boundary=myboundary\r\n\r\n"; 
                  
                   	break;

    			default : break;
    		}
    		return responseString.getBytes();
    	}
    }
	
	/**
	 * Pulls the path from an HTTP request line: the text between the first two spaces, split at
	 * the first question mark into path and query.
	 */
	private final class RequestReader {
        private InputStream in;
        StringBuffer request = new StringBuffer(2048);
        private byte[] buffer = new byte[2048];
        private String[] requestParts;

        private RequestReader(InputStream in) {
            this.in = in;
        }   
        
        final void readRequest() {
            request.setLength(0);
            int loaded = -1;
            try {
            	// Uses only what a single read returns, at most 2048 bytes. If the read fails or
            	// the stream has ended, loaded stays at or below zero and the request stays empty.
            	loaded = in.read(buffer);
            } catch (IOException e) {
            	e.printStackTrace();
            }
            
            for (int i = 0; i < loaded; i ++) {
                // Each byte becomes one char, so ASCII request text keeps its characters.
                request.append((char)buffer[i]);
            }
            
            String queryString = request.toString();
            int i = queryString.indexOf(' ');
            int end;
            // GET /live.mjpg?fps=5 HTTP/1.1 gives requestParts of /live.mjpg and fps=5. Text with
            // fewer than two spaces sets requestParts to null.
            if (i != -1 && (end = queryString.indexOf(' ', i+1)) > i) {
            	queryString = queryString.substring(i + 1, end);
            	int q = queryString.indexOf("?");
            	if (q < 0) requestParts = new String[] {queryString};
            	else requestParts = new String[] {queryString.substring(0,q),queryString.substring(q+1, queryString.length())};
            } else {
            	requestParts = null;
            }
        }

		/**
		 * readRequest must have run first and set requestParts to a non-null array.
		 */
		final String getRequestPath() {
			return requestParts[0];
		}
    }

	
	private ServerSocket serverSocket;
	/**
	 * Shared by the accept thread, which adds clients, and the sample callback, which writes to
	 * and removes them; Vector's methods are synchronized.
	 */
	private Vector clients = new Vector();
	private boolean running;
	private byte[] imgBuf;
	/**
	 * outputMode is 0 for server socket output and 1 for the supplied stream; encodeJpeg is 1 when
	 * raw frames must be encoded.
	 */
	private int rowwidth, outputMode, encodeJpeg;
	private int pixelCount, curFrame;
	private ByteArrayOutputStream jpegBAStream;
	private BufferedImage frameImage;
	private OutputStream out;
	
	/** Only every nth frame is sent. */
	private int frameDivisor = 1;
}
