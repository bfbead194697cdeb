/*
 * Wraps an InputStream or a URL as a compressed media source for a filter graph. The whole stream
 * is held either in a mark/reset BufferedInputStream or, when its length is unknown or not below
 * free heap memory, in a disk-backed FileCacheImageInputStream. The constructors open and buffer
 * the stream and fix subType, streamLength and streamSize, and createGraph then inserts a
 * compressed source filter whose format block carries those sizes. syncRead, asyncRead and
 * streamSeek share the live stream, the reusable readBuffer and the remaining counter. closeSource
 * sets closed and briefly waits for a running asyncRead before closing the stream.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.TimerTask;

import javax.imageio.stream.FileCacheImageInputStream;

public class AsyncSource extends NetworkSource {
	/**
	 * Returned directly by both read methods, so callers get the same array each time; it grows
	 * when a larger length is requested and never shrinks.
	 */
	private byte[] readBuffer = new byte[256*2000];
	private DSGraph g;

	/**
	 * remaining counts the bytes after the current read position, and streamSize is the count
	 * written into the format block.
	 */
	private int streamSize, remaining, subType = -1;
	/**
	 * useFileCache decides whether fileCacheStream or bufferedStream is the live stream; reading
	 * is set by asyncRead and polled by closeSource.
	 */
	private boolean localFile, noMark, useFileCache, reading;
	private long streamLength;
	private DSMediaType mt;
	private InputStream inputStream;
	private BufferedInputStream bufferedStream;
	private URL url;
	private HttpURLConnection httpConnection;
	private FileCacheImageInputStream fileCacheStream;
	private TimerTask resetTask;
	
	
	public AsyncSource(InputStream is, int subType, PropertyChangeListener pcl) throws Exception {
		if(!isSupportedSubType(subType)) throw new DSJException("AsyncSource, subtype currently unsupported", -42);
		
		type = 7;
		transport = 4;
		this.pcl = pcl;
		this.subType = subType;
		localFile = true;
		
		path = is.toString();
		
		try {
			// available() is compared against free heap; a stream that would not fit is cached in
			// a file under the directory given by property 11.
			if(is.available()>=Runtime.getRuntime().freeMemory()){
				DSJUtils.logln(4, "streamlength exceeds memory limit: "+is.available()+" "+
								Runtime.getRuntime().freeMemory());

				// stream too large for memory, buffer it in a temporary file instead
				useFileCache = true;
				fileCacheStream = new FileCacheImageInputStream(is, new File(DSEnvironment.getProperty(11)));				
				streamLength = is.available();
				streamSize = is.available();
				fileCacheStream.seek(0);
				fileCacheStream.mark();
			} else {
				if(is instanceof BufferedInputStream) bufferedStream = (BufferedInputStream)is;
				else bufferedStream = new BufferedInputStream(is, is.available());

				if(!bufferedStream.markSupported()) throw new DSJException("Stream not seekable", -103);
				// The mark limit equals the available byte count, so reset can return to the start
				// after every byte has been read; streamSeek and syncRead rely on this.
				bufferedStream.mark(is.available());
				streamLength = bufferedStream.available();
				streamSize = bufferedStream.available();
			}
		} catch (Exception e){
			e.printStackTrace();
			throw e;
		}
		
		// An empty or unknown length is reported as 1000000 rather than zero.
		if(streamLength==0) streamLength = 1000000;
		sendEvent(2);
	}
	
	public AsyncSource(final URL url, PropertyChangeListener pcl) throws Exception {
		type = 7;
		transport = 4;
		
		path = url.toString();

		this.url = url;
		this.pcl = pcl;
		
		// Any protocol containing "file" counts as local, which only changes the reset delay
		// chosen in createGraph.
		localFile = (url.getProtocol().toLowerCase().indexOf("file")!=-1);
		// derive the media subtype from the file extension
		String ext = url.toString().substring(url.toString().lastIndexOf("."));
		if(ext.toLowerCase().indexOf("avi")!=-1) subType = 21;
		else if(ext.toLowerCase().indexOf("mpg")!=-1 || ext.toLowerCase().indexOf("mp3")!=-1) subType = 40;
		else if(ext.toLowerCase().indexOf("wmv")!=-1 || ext.toLowerCase().indexOf("wma")!=-1|| ext.toLowerCase().indexOf("asf")!=-1) subType = 20;
		else if(ext.toLowerCase().indexOf("flv")!=-1) subType = 1024;
		else if(ext.toLowerCase().indexOf("wav")!=-1 || ext.toLowerCase().indexOf("aif")!=-1) subType = 100;
		else if(ext.toLowerCase().indexOf("dv")!=-1) subType = 16;
		else if(ext.toLowerCase().indexOf("mkv")!=-1) subType = 1025;
		else if(ext.toLowerCase().indexOf("webm")!=-1) subType = 1026;
		else if(ext.toLowerCase().indexOf("mp4")!=-1 || ext.toLowerCase().indexOf("mov")!=-1) subType = 1030;
		
		if(!isSupportedSubType(subType)) throw new DSJException("AsyncSource, subtype currently unsupported", -42);
		 
		sendEvent(1);
		
		try {
			if(url.getProtocol().toLowerCase().indexOf("http")!=-1){
				httpConnection = openHttpConnection(url);
				// getContentLength gives -1 when unknown, so max keeps the initial 0 in that case.
				streamSize = Math.max(streamSize, httpConnection.getContentLength());
				streamLength = Math.max(streamLength, httpConnection.getContentLength());
				if(httpConnection.usingProxy()) DSJUtils.logln(4, "AsyncSource - using proxy");
			}

		}catch(Exception e){ e.printStackTrace(); }

		final AsyncSource aSrc = this; 
		{
			if(aSrc.inputStream!=null) try { aSrc.inputStream.close(); } catch (Exception e) { e.printStackTrace(); }
			if(aSrc.httpConnection!=null){
				aSrc.inputStream = aSrc.httpConnection.getInputStream();
				// An unknown content length of -1 becomes 0, which sends the stream to the file
				// cache below.
				aSrc.streamLength = Math.max(0, aSrc.httpConnection.getContentLength());
			}
			else{ 
				aSrc.inputStream = url.openStream();
				// For non-HTTP URLs, available() stands in for the length and may be smaller than
				// the whole resource.
				aSrc.streamLength = aSrc.inputStream.available();
			}
			aSrc.streamSize = (int)aSrc.streamLength;
			// A length that is zero, negative, or at least the free heap is buffered on disk
			// instead of in memory.
			if(aSrc.streamLength<=0 || aSrc.streamLength>=Runtime.getRuntime().freeMemory()){
				DSJUtils.logln(2, "streamlength exceeds memory limit: "+aSrc.inputStream.available()+" "+
								Runtime.getRuntime().freeMemory());
				aSrc.useFileCache = true;
				aSrc.fileCacheStream = new FileCacheImageInputStream(aSrc.inputStream, new File(DSEnvironment.getProperty(11)));
				aSrc.fileCacheStream.seek(0);
				aSrc.fileCacheStream.mark();
			} else{ 
				if(aSrc.inputStream instanceof BufferedInputStream) aSrc.bufferedStream = (BufferedInputStream)aSrc.inputStream;
				else aSrc.bufferedStream = new BufferedInputStream(aSrc.inputStream, (int)aSrc.streamLength);
				// Marking with the full length lets reset go back to byte 0; a stream that cannot
				// mark sets noMark, which is thrown on after event 2 is sent.
				if(aSrc.bufferedStream.markSupported()) aSrc.bufferedStream.mark((int)aSrc.streamLength);
				else aSrc.noMark = true;
			}
			aSrc.remaining = aSrc.streamSize;
		}
		sendEvent(2);

		if(noMark) throw new DSJException("Stream not seekable", -103);
		
		// A URI that does not name an absolute file makes File throw IllegalArgumentException, and
		// available() on the open stream is used instead.
		if(streamLength==0 || streamSize==0) {
			try {
				streamLength = new File(URI.create(url.toString())).length();
			}catch(IllegalArgumentException ilae){
				try{ streamLength = inputStream.available(); } catch (IOException ioe){}
			} catch (Exception e){}
			try { streamSize  = inputStream.available(); } catch (Exception e) { e.printStackTrace(); }
			if(streamLength==0) streamLength = 1000000;
		}
		sendEvent(4);
	}
	
	public DSGraph createGraph(int flags){
		return createGraph(flags, null, null);
	}
	
	public DSGraph createGraph(int flags, DSFilterInfo dsi1, DSFilterInfo dsi2){

		// For AVI, bit 0x1000 is added to the graph flags.
		if(subType == 21) flags |= 0x1000;
		g = DSGraph.createFilterGraph(flags, pcl);
		DSEnvironment.registerGraph(g);
		if(pcl != null) g.addPropertyChangeListener(pcl);
		
		mt = new DSMediaType(2, subType, -1);
		// format block carries the stream length at offset 8 and the stream size at offset 12
		byte[] fmt = new byte[16];
		DSJUtils.writeInt((int)streamLength, fmt, 8);
		DSJUtils.writeInt(streamSize, fmt, 12);
		mt.setFormatBlock(fmt);
		cjs = g.insertCompressedSourceFilter(2, mt, this);
		filters = new CompressedJavaSource[]{cjs};

		// A filter named "none" in any case is skipped, and a failure to add one posts event -12
		// instead of aborting graph setup.
		if(dsi1!=null && !(dsi1.getName()).equalsIgnoreCase("none")) try { g.addFilterToGraph(dsi1); } catch (Exception e) { postEvent(-12, 12); }
		if(dsi2!=null && !(dsi2.getName()).equalsIgnoreCase("none")) try { g.addFilterToGraph(dsi2); } catch (Exception e) { postEvent(-12, 12); }
		
		g.setupComplete();
		cjs.setFlag(	2, 
						0, 
						0f);

		// except for subtypes 40 and 20, reset the timeline and volume shortly after setup
		if((subType != 40) && 
				(subType != 20)) {
			// The task is scheduled after 500 ms for local sources and 1000 ms otherwise. The
			// first asyncRead cancels it, so it only runs if no read has started by then.
			resetTask = new TimerTask(){ public final void run(){ 
				DSJUtils.logln(5, "Async - reset task run");
				try {
					g.setTimeValue(0); g.setVolume(1f); } catch (Exception e) {} 
				} 
			};
			DSEnvironment.schedule(resetTask, localFile ? 500 : 1000, 0);
		}
		
		sendEvent(8);
		
		return g; 
	}
	
	public void closeSource(boolean recursive){
		try {
			closed = true;
			int c = 0;
			// give a running asyncRead a moment to finish
			while(reading && c++<20){
				try { 
					Thread.currentThread().sleep(10); 
				} catch(InterruptedException ie) {}
			}
			if(useFileCache) fileCacheStream.close();
			else bufferedStream.close();
			DSJUtils.logln(2, "AsyncSource closed");
			sendEvent(12);
		} catch(Exception e){}
		return;
	}
	
	public DSMediaType[] getMediaTypes(){
		return new DSMediaType[]{mt};
	}
	
	/**
	 * In memory, the stream is reset to the marked start and skipped forward until pos is reached;
	 * a skip returning zero or less fails the seek. Over HTTP with pos 1000 and streamSize 5000,
	 * remaining becomes 4000.
	 */
	public boolean streamSeek(int pos){

		try{
			if(useFileCache){
				fileCacheStream.seek(pos);
				remaining  = streamSize - pos;
			}else{
				bufferedStream.reset();
				long localPos = 0;
				if((localPos = bufferedStream.skip(pos))!=pos) DSJUtils.logln(6, "async - skip error "+pos+" - "+ localPos);
				while(localPos != pos){ long s = bufferedStream.skip(pos-localPos); if(s<=0) return false; localPos += s; }
				if(httpConnection==null) remaining = bufferedStream.available();
				else remaining = streamSize - pos;
			}
		} catch (Exception e){
			if(e.toString().toLowerCase().indexOf("closed")<0)
				DSJUtils.logln(-1, "async, streamSeek: "+e.toString());
			return false;
		}
		return true;
	}
	
	/**
	 * length doubles as a command: -4096 moves to byte 4096 and returns null, 0 rewinds, and a
	 * positive value reads that many bytes into readBuffer.
	 */
	public byte[] syncRead(int length){
		try {
			if(length>readBuffer.length) readBuffer = new byte[length];
			// a negative length seeks to its absolute value, zero resets to the marked start
			if(useFileCache){
				if(length<0) try{ 
					fileCacheStream.seek(Math.abs(length)); 
					remaining = streamSize - Math.abs(length);
					return null; 
				} catch (Exception e){ e.printStackTrace(); }
				else if(length==0) try{ 
					fileCacheStream.reset();
					// Marking again at the start keeps later resets returning to byte 0.
					fileCacheStream.mark();
					remaining  = streamSize;
					return null; 
				} catch (Exception e){ e.printStackTrace(); }
				long start;
				// readFully is retried until length bytes have moved past the starting position,
				// until the end of the file is reached, or until the source is closed.
				for(start = fileCacheStream.getStreamPosition(); fileCacheStream.getStreamPosition()-start < length && !closed;){
					try{ 
						fileCacheStream.readFully(readBuffer, 0, (int)(length-(fileCacheStream.getStreamPosition()-start)));
					} catch (EOFException e) { return null; } catch (Exception e) { if(closed) return null; }
				}
				// The full requested length is subtracted once the loop has moved that many bytes.
				remaining -= length;
				
			}else {
				if(length<0) {
					try{ 
						bufferedStream.reset(); 
						long skipped = 0, s;
						while(skipped < Math.abs(length) && (s = bufferedStream.skip(Math.abs(length)-skipped)) > 0) skipped += s;
						if(httpConnection==null) remaining = bufferedStream.available();
						else remaining = streamSize - (int)skipped;
						return null; 
					} catch (Exception e){ e.printStackTrace(); }
				}
				else if(length==0) {
					try{ 
						bufferedStream.reset();
						if(httpConnection==null) remaining = bufferedStream.available();
						else remaining  = streamSize;
						DSJUtils.logln(6, "reset stream, pos: "+(streamLength-remaining));
						return null;
					} catch (Exception e){ e.printStackTrace(); }
				}
				int line = 0;
				// Reads repeat until length bytes sit in readBuffer starting at index 0.
				for(int r = 0; line<length;){ r = bufferedStream.read(readBuffer, line, length-line); line += r; }
				// A local stream reports the exact count through available(); over HTTP the count
				// is kept by subtraction.
				if(httpConnection==null) remaining = bufferedStream.available();
				else remaining -= length;

				DSJUtils.logln(6, "java sync read: "+line+" left "+remaining);
			}
		} catch (Exception e) {
			if(e.toString().indexOf("closed")>=0 || e.toString().toLowerCase().indexOf("write error")>=0) ;
			else e.printStackTrace();
			return null;
		}
		return readBuffer;
	}

	public byte[] asyncRead(int length){
		// The first read cancels the pending timeline and volume reset from createGraph.
		if(resetTask != null){
			try { resetTask.cancel(); } catch (Exception e){}
			resetTask = null;
		}
		try {
			reading = length>0;

			// A negative length just returns null here, without the seek that syncRead performs.
			if(length<0) return null;
			else if(length>readBuffer.length) readBuffer = new byte[length];
			DSJUtils.logln(6, "java async read "+length+" bytes at: "+(streamLength-remaining)+", remain.: "+remaining);
			
			if(useFileCache){
				// A short stream makes readFully throw EOFException, which is caught below and
				// yields null.
				fileCacheStream.readFully(readBuffer, 0, length);
				remaining -= length;
				
			}else {
				int line = 0;
				for(int r = 0; line<length;){ r = bufferedStream.read(readBuffer, line, length-line); line += r; }
				if(httpConnection==null) remaining = bufferedStream.available();
				else remaining -= length;
			}
		} catch(Exception e) { 
			// Closed-socket and closed-stream errors are expected after closeSource and are not
			// logged.
			if(e.toString().toLowerCase().indexOf("socket closed")<0 && 
				e.toString().toLowerCase().indexOf("stream closed")<0) 
				DSJUtils.logln(2, "asyncRead: "+e.toString()); 
			return null; 
		}
		return readBuffer;	
	}
	
	public int getAvailable(){
		try{ 
			// In the file cache, availability is streamSize minus the current position; for HTTP
			// buffering it falls back to the remaining counter.
			if(useFileCache) return (int)(streamSize-fileCacheStream.getStreamPosition());
			else if(httpConnection==null) return bufferedStream.available();
		}catch(Exception e){}
		return remaining; 
	}
	
	/**
	 * 130 is accepted here, but no URL extension maps to it, so it is only reachable through the
	 * InputStream constructor.
	 */
	private static boolean isSupportedSubType(int subType){
		return (subType == 20 	|| subType == 21 || 
				subType == 40 	|| subType == 1024 ||
				subType == 100 ||
				subType == 16 ||
				subType == 1025  || 
				subType == 1026  || 
				subType == 130 	|| 
				subType == 1030);
	}
	
	public int getSubType(){
		return subType;
	}
	
	/**
	 * Only subtype 100, which the URL constructor gives to wav and aif, is reported as not
	 * seekable.
	 */
	public boolean canSeek(){
		if(subType != 100) return true;
		return false;
	}
}
