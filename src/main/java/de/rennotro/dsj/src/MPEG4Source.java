/*
 * Streams an MP4 (ISO base media) file, read from disk or over HTTP, into a DSGraph. It parses the
 * moov tables and pushes each sample as a JSampleBuffer to a CompressedJavaSource for its track.
 * The constructor opens the input and starts a ReaderThread, then polls shared fields until the
 * reader has parsed the track headers. createGraph waits for moovFound and for the filter-creation
 * threads, then collects the filters. Tables are kept per slot, 0 for video and 1 for audio. Seeks
 * run as a timed SeekTask that maps a time to samples and file offsets, then repositions the file,
 * reuses buffered data or reconnects with a start query.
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
import de.rennotro.dsj.util.Atom;
import de.rennotro.dsj.util.AtomParser;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Most of the state below is written by the ReaderThread and read by the caller's thread, the
 * SeekTask and the filter-creation threads. Fields inherited from NetworkSource, such as graph,
 * filters, closing, running2 and TIMEOUT, take part in the same hand-offs, so any change to when
 * one of them is set changes when the others proceed.
 */
public class MPEG4Source extends NetworkSource {
    /**
     * Holds this instance so the anonymous Runnable in createSourceFilter can hand the enclosing
     * source to insertCompressedSourceFilter.
     */
    private Source sourceRef;
    private DSMediaType videoType;
    private DSMediaType audioType;
    private AtomParser atomParser;
    // MPEG audio frame header template, used as format block for mp3 tracks
    private byte[] signature = {-1, -5, -78, 100};
    /**
     * Every four-character-code search runs inside this 1452-byte window. atomPosition,
     * pendingOffset, boxPosition and mdatOffset are indexes into it, not file offsets, except
     * where mdatOffset is set to chunkOffset after a trailing moov.
     */
    private byte[] readBuffer = new byte[1452];
    /**
     * Allocated once to maxSampleLength after the size tables are known, and reused for every
     * sample. The streaming loop replaces it with a larger array only when a read into it throws
     * and the sample does not fit.
     */
    private byte[] sampleBuffer;
    /**
     * Built from the avcC parameter sets in parseTrak. It is queued ahead of the first sample and,
     * while running is set, sent again by sendSample before each later keyframe.
     */
    private JSampleBuffer headerSample;
    private ReaderThread readerThread;
    /**
     * Counts header passes of the reader. A buffer without moov after more than two passes makes
     * the reader give up and set moovPosition to -1; more than ten passes throw.
     */
    private int moovRetries;
    /**
     * Counts extra buffers read while looking for mvhd; once it passes ten the reader throws.
     */
    private int mvhdRetries;
    /**
     * Despite its name, this field receives the video width, taken from tkhd or from a parsed
     * MPEG-4 header, and audioTrackIndex receives the height. The constructor waits until either
     * one is non-negative. An audio-only file sets both to 0 so that wait ends.
     */
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;
    private int trackCount;
    private int builtTrackCount;
    /**
     * Position of "moov" in readBuffer. While it is negative the reader runs its header branch;
     * once it is zero or more, the next pass goes to sample streaming. SeekTask resets it to -1 so
     * a reconnected stream is parsed from its header again.
     */
    private int pendingOffset = -1;
    private int atomPosition;
    private int boxPosition;
    /**
     * Index of "mdat" in readBuffer, moved past a 64-bit size field or a preceding "wide" box.
     * After a trailing moov it holds the file offset of mdat instead. A value of -1 means mdat has
     * not been found yet.
     */
    private int mdatOffset = -1;
    /**
     * File offset of mdat. It is recorded only for a file whose moov comes after mdat, so the
     * reader can return to it once moov is parsed.
     */
    private int chunkOffset = -1;
    private int boxSize;
    private int readPosition;
    /**
     * Movie timescale from mvhd, 1000 until it is read. Track durations from tkhd are divided by
     * it for frame times, and it stands in for a video timescale that mdhd did not supply.
     */
    private int timeScale = 1000;
    /**
     * Largest entry seen in any stsz table, or the uniform sample size; it sizes sampleBuffer.
     */
    private int maxSampleLength;
    /**
     * Next index into chunkSizes[0]. Right after it is incremented, it equals the 1-based number
     * of the video sample just sized, which is the form in which it is compared with syncSamples.
     */
    private int videoSampleIndex;
    private int audioSampleIndex;
    /**
     * Presentation time in ms of the last video sample minus videoTimeOffset. computeSampleIndex
     * also writes the seek target into it, and SeekTask reads it back.
     */
    private int videoTime;
    private int audioTime;
    /**
     * Filter time captured by a file seek. It is added to the table-based sample time so
     * timestamps continue from where the filter's clock stands.
     */
    private int videoBaseTime;
    private int audioBaseTime;
    /**
     * Table time of the last sample sent, before any offset is applied. getSourceTime reports the
     * larger of the video and audio end times.
     */
    private int videoEndTime;
    private int audioEndTime;
    private int videoSampleNumber;
    private int audioSampleNumber;
    private int audioFrameTime;
    /**
     * Samples read so far from the current chunk when a chunk holds several samples. When it
     * reaches currentChunkSamples, the reader locates the chunk that starts chunkBytesRead bytes
     * after the current chunk's offset.
     */
    private int chunkSampleIndex;
    /**
     * Samples in the chunk being read, taken from the stsc run the chunk belongs to. When it is 1,
     * the reader locates the next chunk after every sample instead of counting sizes.
     */
    private int currentChunkSamples = 1;
    private int chunkBytesRead;
    private int contentLength;
    /**
     * Count of stream bytes consumed, kept in step with reads and skips so it can be compared with
     * firstSampleOffset and the chunk offsets.
     */
    private int fileOffset;
    /**
     * Result of the last read. A value of -1 marks end of input and ends both reader loops;
     * seekToSample also sets it to -1 when no chunk lies ahead.
     */
    private int byteCount;
    private int lastProgress;
    private int moovPosition;
    /**
     * Seek time of the last HTTP reconnect. A later seek to a time at or before it skips the
     * keyframe snapping in SeekTask.
     */
    private int streamStartTime;
    /**
     * Table time of the first video sample read after a file seek. sendSample subtracts it so that
     * sample lands on videoBaseTime; audioTimeOffset does the same for audio.
     */
    private int videoTimeOffset;
    private int audioTimeOffset;
    private long dataPosition;
    /**
     * Average ms per video frame, -1 until parseTrak computes it. The constructor waits until it
     * lies in (0, 1000].
     */
    private float videoFrameTime = -1.0F;
    /**
     * Milliseconds per timescale tick for the video and audio slots, computed as 1000 divided by
     * the timescale, and 1 until a timescale is known. For example, a timescale of 90000 gives
     * about 0.0111.
     */
    private float[] trackScales = {1.0F, 1.0F, 1.0F, 1.0F};
    /**
     * Replaced in the constructor when agentName is set. A reconnect after a seek sends a fixed
     * agent string instead of this one.
     */
    private String userAgent = new StringBuffer().append("dsj_MPEG4Source (").append(DSEnvironment.getJarVersion())
            .append(")").toString();
    private CompressedJavaSource videoSource;
    private CompressedJavaSource audioSource;
    /**
     * Filters added by the createSourceFilter threads in the order they finish; createGraph moves
     * them into filters.
     */
    private Vector compressedSources = new Vector();
    /**
     * Samples that could not be delivered yet, with the header sample at the front. sendSample
     * drains it once graphReady is set and both filters are attached to a graph.
     */
    private Vector sampleQueue = new Vector();
    /**
     * Scratch lists filled by addChunk and addSample and emptied by finishChunks and
     * finishSamples. One row's chunks, or one chunk's samples, must therefore be finished before
     * the next starts.
     */
    private Vector chunkList = new Vector();
    private Vector sampleTable = new Vector();
    private FileOutputStream dumpStream;
    private RandomAccessFile randomAccessFile;
    /**
     * Set by each ReaderThread constructor and cleared by closeSource, by the end-of-data checks
     * and by SeekTask before a reconnect. The reader loops and the constructor's waits all test
     * it.
     */
    private boolean running6;
    private boolean hasVideo;
    private boolean hasAudio;
    /**
     * Set at the end of createGraph; the reader does not stream samples and sendSample does not
     * drain its queue until it is true.
     */
    private boolean graphReady;
    private boolean isFile;
    /**
     * Set by a seek and cleared when the reader meets a sync sample. While it is set, each video
     * sample gets flag 4, and an HTTP SeekTask waits on it.
     */
    private boolean keyframePending;
    /**
     * Set by an HTTP reconnect so the header branch checks the rebuilt chunk tables before
     * streaming.
     */
    private boolean reconnected;
    /**
     * Set once the reader has the tables and is positioned at mdat; createGraph waits for it.
     */
    private boolean moovFound;
    /**
     * True while the streaming loop handles one sample, so SeekTask waits for that sample to
     * finish before repositioning.
     */
    private boolean seeking;
    /**
     * Set by a file seek so the next video chunk match in seekToSample logs its offset once
     * against the seek table.
     */
    private boolean seekedFlag;
    private long elapsedMillis = 0L;
    private static boolean minBufferSet;
    /**
     * Static, so shared by all instances. It is set to 100 for files and 1000 for HTTP unless
     * setMinBufferTime set minBufferSet first; an HTTP reconnect raises it to 2000 until the first
     * keyframe arrives.
     */
    static int minBufferTime4 = 1000;
    /**
     * Describes the sample being read: [0] track slot (0 video, 1 audio), [1] chunk index, [2]
     * chunk file offset, [3] sample size in bytes, [4] keyframe flag 1 or 0.
     */
    private int[] sampleInfo = new int[5];
    private int[] timeScales = new int[2];
    private int[] mediaDurations = new int[2];
    /**
     * Per-slot tables read from stss, stsz and stco. A track that is absent gets one placeholder
     * entry in each, and an stsz with a uniform size gets a one-entry size table.
     */
    private int[][] syncSamples = new int[2][];
    private int[][] chunkSizes = new int[2][];
    private int[][] chunkOffsets = new int[2][];
    /**
     * Per-slot position in the stsc runs: [0] is the row index, [1] the number of chunks already
     * taken from that row. parseSampleToChunk allocates each as three ints.
     */
    private int[][] chunkCursor = new int[2][];
    /**
     * Result of the last computeSampleIndex: per slot, [0] sample number, [1] file offset, [2]
     * next sync sample and [3] previous sync sample (video only).
     */
    private int[][] seekTable;
    /**
     * stsc rows per slot; buildSampleTable also hangs ChunkInfo and SampleInfo objects off each
     * row, except the last.
     */
    private SampleToChunkEntry[][] sampleToChunk = new SampleToChunkEntry[2][];
    private TimeToSampleEntry[][] timeToSample = new TimeToSampleEntry[2][];
    private EditListEntry[][] editLists = new EditListEntry[2][];
    private HttpURLConnection connection;
    private InputStream inputStream;
    private URL sourceUrl;

    /**
     * Opens the input, starts the reader and blocks until the reader has parsed the track headers,
     * the reader stops, or most of TIMEOUT has passed. Any failure found during that wait is
     * thrown from here.
     */
    public MPEG4Source(URL url, int flags, PropertyChangeListener pcl) throws Exception {
        this.pcl = pcl;
        sourceUrl = url;
        path = url.toString();
        type = 9;
        this.flags = flags;
        DSJUtils.logln(4, "opening: " + sourceUrl);
        sendEvent(1);
        sourceRef = this;
        // A start time given in ms is rewritten in seconds, because the query is re-sent with a
        // decimal value. For example, "?start=12500" has no dot, so 12500 / 1000.0F = 12.5 and the
        // URL becomes "...?start=12.5". The cut is made after the first '=' in the whole URL.
        if (sourceUrl.getQuery() != null) {
            String query = url.getQuery();
            try {
                if (query.toLowerCase().indexOf("start=") != -1 || query.toLowerCase().indexOf("starttime=") != -1) {
                    query = query.substring(query.indexOf("=") + 1);
                }
                if (query.indexOf(".") == -1) { // assume ms
                    int st = new Integer(query).intValue();
                    sourceUrl = new URL(url.toString().substring(0, url.toString().indexOf("=") + 1) + String.valueOf(st / 1000.0F));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (sourceUrl.getProtocol().equalsIgnoreCase("file")) {
            if (!minBufferSet) minBufferTime4 = 100;
            isFile = true;
            // Joins host and path with ":/", so a host part such as a drive letter becomes the
            // drive prefix of the local path.
            randomAccessFile = new RandomAccessFile(new StringBuffer().append(sourceUrl.getHost()).append(":/").append(sourceUrl.getPath()).toString(), "r");
            // Clearing running2 keeps the reader from checking file data for an HTTP status line.
            running2 = false;
        } else if (sourceUrl.getProtocol().equalsIgnoreCase("http")) {
            if (!minBufferSet) minBufferTime4 = 1000;
            connection = openHttpConnection(sourceUrl);

            // With agentName set, the User-Agent names the caller first and this source's jar
            // version second.
            if (agentName.length() > 0) userAgent = new StringBuffer().append(agentName).append(" (dsj_MPEG4Source ").append(DSEnvironment.getJarVersion()).append(")").toString();
            connection.setRequestProperty("x-flash-version", "10,0,12,36");
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Connection", "Keep-Alive");
            // The status code is checked only after the input stream has been obtained; anything
            // other than 200 disconnects and throws a DSJException with code 1.
            inputStream = connection.getInputStream();
            int sc;
            if ((sc = connection.getResponseCode()) != 200) {
                connection.disconnect();
                throw new DSJException("Http connection failure: " + sc + " " + connection.getResponseMessage(), 1);
            }
            try {
                Map headers = connection.getHeaderFields();
                String ct = "";
                // Header index 0 is the status line, which has no key, so the Server and
                // Content-Type matches start at index 1. A failure in this block only loses the
                // server description.
                for (int i = 0; i < headers.size(); i++) {
                    DSJUtils.logln(3, connection.getHeaderFieldKey(i) + ": " + connection.getHeaderField(i));
                    if (i > 0 && connection.getHeaderFieldKey(i).indexOf("Server") != -1) {
                        serverInfo = connection.getHeaderField(i);
                    } else if (i > 0 && connection.getHeaderFieldKey(i).indexOf("Content-Type") != -1) {
                        ct = ", MIME: " + connection.getHeaderField(i);
                    } else if (i > 0 && connection.getHeaderFieldKey(i).toLowerCase().indexOf("mod-h264-streaming") != -1) {
                    }
                }
                // serverInfo ends up as the Server header followed by ", MIME: " and the content
                // type, but only when both were present.
                if (serverInfo != null && serverInfo.length() > 0 && ct.length() > 0) {
                    serverInfo += ct;
                }
            } catch (Exception e) {}
        } else throw new DSJException("MPEG4Source, unsupported protocol: " + sourceUrl.getProtocol(), -4);
        sendEvent(2);
        // Flag 0x100 switches to dump mode. connected is set, and a file named after the last URL
        // path segment is created in the working directory; the reader copies the stream into it
        // instead of parsing.
        if ((flags & 0x100) != 0) {
            connected = true;
            dumpStream = new FileOutputStream(new StringBuffer().append("./").append(sourceUrl.getPath().substring(sourceUrl.getPath().lastIndexOf("/"))).toString());
        }
        this.readerThread = new ReaderThread(inputStream);
        new Thread(readerThread).start();

        // In dump mode no tracks are ever parsed, so the waits below would only time out.
        if (connected) return;

        // Polls once a second, for up to three quarters of TIMEOUT, until the reader has stored a
        // width or height. It throws at once when the reader found no moov or stopped early; in
        // the latter case serverName holds the status line the reader saw.
        while ((videoTrackIndex < 0 && audioTrackIndex < 0) && elapsedMillis < TIMEOUT * 0.75) {
            try { Thread.currentThread().sleep(1000); } catch (InterruptedException ex) {}
            elapsedMillis += 1000;
            if (moovPosition == -1) throw new DSJException("MPEG4Source: no moov atom at filestart, currently not supported", -4);
            if (!running6) throw new DSJException("MPEG4Source - unexpected http return: " + serverName, -952);
        }
        // With a video track, both dimensions must be positive; otherwise the reader is stopped
        // and construction fails.
        if (hasVideo && (videoTrackIndex <= 0 || audioTrackIndex <= 0)) {
            running6 = false;
            throw new Exception("MPEG4Source: could not read video format");
        }
        // Waits until parseTrak has stored a plausible frame time. elapsedMillis carries over from
        // the first loop, so TIMEOUT bounds the total wait.
        while (hasVideo && (videoFrameTime < 0.0F || videoFrameTime > 1000.0F) && elapsedMillis < TIMEOUT) {
            try { Thread.currentThread().sleep(1000); } catch (InterruptedException ex) {}
            elapsedMillis += 1000;
        }
        if (elapsedMillis >= TIMEOUT) {
            running6 = false;
            throw new Exception("MPEG4Source: connection-timeout " + TIMEOUT);
        }
    }

    /**
     * Returns at once when the reader is not running, so repeated calls are harmless. Clearing
     * running6 first lets the reader loops end before the filters are shut down and the input is
     * closed.
     */
    public void closeSource(boolean full) {
        if (!running6) return;
        try {
            running6 = false;
            for (int i = 0; i < filters.length; i++) {
                try { filters[i].shutDown(true); } catch (Exception e) {}
            }
            DSJUtils.logln(2, "MPEG4Source - closed");
            if (isFile) randomAccessFile.close();
            else inputStream.close();
            sendEvent(12);
        } catch (Exception e) {}
    }

    /**
     * Sets minBufferSet so later constructors keep this value instead of their file or HTTP
     * default.
     */
    public static void setMinBufferTime(int time) {minBufferSet = true; minBufferTime4 = time;}

    public int getMinBufferTime() {return minBufferTime4;}

    /**
     * Replaces any pending seek, then schedules the new one 500 ms later. A task that has not
     * started yet is cancelled, so of several quick calls only the last runs.
     */
    public void setSourceTime(int time) {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        timerTask = new SeekTask(time);

        try { scheduleTask(timerTask, 500, -1); } catch (Exception e) {}
    }

    public int getSourceTime() {
        // Both end times are table times before seek offsets are subtracted, so after a seek this
        // reflects the media position rather than the filter clock.
        sourceTime = Math.max(audioEndTime, videoEndTime);
        return sourceTime;
    }

    public DSGraph createGraph(int qualityMode) {return createGraph(qualityMode, null, null);}

    /**
     * Returns null in dump mode or when the reader has stopped. Otherwise the result is only
     * handed out after every track's source filter exists and setupComplete has run.
     */
    public DSGraph createGraph(int qualityMode, DSFilterInfo videoFilter, DSFilterInfo audioFilter) {
        if (connected) return null;
        DSJUtils.logln(3, "creating filtergraph");

        // A graph the filter threads already made holds their filters, so it is kept.
        if (graph == null) graph = DSGraph.createFilterGraph(qualityMode, pcl);
        else if (pcl != null) graph.addPropertyChangeListener(pcl);
        // A filter that cannot be added is reported through postEvent and the build continues
        // without it.
        if (videoFilter != null && !videoFilter.getName().equalsIgnoreCase("none")) {
            try {
                graph.addFilterToGraph(videoFilter);
            } catch (Exception e) { postEvent(-12, 12); }
        }
        if (audioFilter != null && !audioFilter.getName().equalsIgnoreCase("none")) {
            try {
                graph.addFilterToGraph(audioFilter);
            } catch (Exception e) { postEvent(-12, 12); }
        }

        // Waits in 100 ms steps for the reader to reach mdat. After TIMEOUT it logs and goes on,
        // and the track check below then decides whether to fail. waitedMillis is shared with the
        // next loop.
        while (!moovFound) {
            try {
                Thread.currentThread().sleep(100);
                waitedMillis += 100;
                if (waitedMillis <= TIMEOUT) continue;
                DSJUtils.logln(1, "MPEG4Source: unsupported file, can't find moov or mdat atom");
            } catch (Exception e) { continue; }
            break;
        }

        // wait until a source filter has been inserted for every track
        while (trackCount <= 0 || builtTrackCount < trackCount) {
            try {
                Thread.currentThread().sleep(100);
                waitedMillis += 100;
                if (waitedMillis <= TIMEOUT) continue;
                DSJUtils.logln(1, "MPEG4Source: only " + builtTrackCount + " of " + trackCount + " ch. built!");
            } catch (Exception e) { continue; }
            break;
        }
        // Zero tracks or zero built filters means no stream can play; the source is closed, the
        // graph disposed and the caller gets an exception.
        if (trackCount == 0 || builtTrackCount == 0) {
            closeSource(true);
            graph.dispose();
            throw (new DSJException("MPEG4Source could not resolve streams", -1));
        }
        // A reader that stopped during the wait leaves nothing to stream, so no graph is returned.
        if (!running6) return null;

        // Filters are taken in the order their threads finished, not in track order, so video and
        // audio are told apart by major type, 0 or 1.
        filters = new CompressedJavaSource[builtTrackCount];
        for (int i = 0; i < filters.length; i++) {
            try {
                filters[i] = (CompressedJavaSource) compressedSources.remove(0);
                if (filters[i].getMediaType().getMajorType() == 0) videoSource = filters[i];
                if (filters[i].getMediaType().getMajorType() == 1) audioSource = filters[i];
            } catch (Exception e) {}
        }
        // Setting graphReady after setupComplete releases the reader's wait before streaming and
        // lets sendSample flush queued samples.
        graph.setupComplete();
        sendEvent(4);
        graphReady = true;
        return graph;
    }

    /**
     * Video, when present, always comes first; null means no track has been parsed yet.
     */
    public DSMediaType[] getMediaTypes() {
        if (videoType != null && audioType != null) return new DSMediaType[] { videoType, audioType };
        if (videoType != null) return new DSMediaType[] { videoType };
        if (audioType != null) return new DSMediaType[] { audioType };
        return null;
    }

    /**
     * Walks the chunk and sample tree built by buildSampleTable in file order and returns the
     * first sample starting at or after off, or null. The last stsc row is not walked because
     * buildSampleTable gives it no chunks.
     */
    private SampleInfo findSampleByOffset(int tk, int off) {
        for (int i = 0; i < sampleToChunk[tk].length - 1; i++) {
            int chunkCount = sampleToChunk[tk][i].getChunkCount();
            for (int j = 0; j < chunkCount; j++) {
                ChunkInfo ch = sampleToChunk[tk][i].getChunk(j);
                int sampleCount = ch.getSampleCount();
                for (int k = 0; k < sampleCount; k++) {
                    SampleInfo s = ch.getSample(k);
                    if (s.offset >= off) return s;
                }
            }
        }
        return null;
    }

    // finds the sample numbers and file offsets to continue reading from for the given time
    private int[][] computeSampleIndex(int time) {
        // Runs in two passes per track. The first turns the time into a sample number using the
        // stts runs; the second turns that number into a chunk using the stsc runs and looks up
        // the chunk's file offset. The track's sample index and time are then pulled back to that
        // chunk's first sample, because reading can only restart at a chunk start. Any exception
        // gives null.
        try {
            int[][] sampleNr = new int[timeToSample.length][4];
            int[] sampleDurations = new int[timeToSample.length];
            for (int tk = 0; tk < timeToSample.length; tk++) {
                // Slot 0 is skipped for an audio-only file, since its tables there are
                // placeholders.
                if (tk != 0 || hasVideo) {
                    float off = 0.0F;
                    int sampleCount = 0;
                    for (int j = 0; j < timeToSample[tk].length; j++) {
                        // Each run adds sampleCount times the sample length in ms. For example, a
                        // timescale of 600 and a duration of 20 give 1000 / (600 / 20), about 33.3
                        // ms per sample.
                        off += timeToSample[tk][j].sampleCount * (1000.0F / ((float) timeScales[tk] / timeToSample[tk][j].sampleDuration));
                        sampleCount += timeToSample[tk][j].sampleCount;
                        // The run that passes the target is taken back out and then stepped one
                        // sample at a time. With 33.3 ms samples and a target of 1000, the step
                        // stops at sample 30, where off reaches about 1000 and off >= time - 1
                        // holds.
                        if (off > time || off == 0.0F) {
                            if (off != 0.0F) {
                                off -= timeToSample[tk][j].sampleCount * (1000.0F / ((float) timeScales[tk] / timeToSample[tk][j].sampleDuration));
                                sampleCount -= timeToSample[tk][j].sampleCount;
                            }
                            // find sample number for time
                            for (int k = 0; k < timeToSample[tk][j].sampleCount; k++) {
                                off += 1000.0F / ((float) timeScales[tk] / timeToSample[tk][j].sampleDuration);
                                sampleCount++;
                                if (off >= time - 1) {
                                    sampleNr[tk][0] = sampleCount;
                                    sampleDurations[tk] = (int) (1000.0F / ((float) timeScales[tk] / timeToSample[tk][j].sampleDuration));
                                    if (tk == 0) {
                                        videoSampleIndex = sampleCount;
                                        videoTime = (int) off;
                                    } else {
                                        audioSampleIndex = sampleCount;
                                        audioTime = (int) off;
                                    }
                                    // Setting j past the end ends the run loop as well as the
                                    // sample loop once the sample is found.
                                    j = timeToSample[tk].length;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            DSJUtils.logln(6, "samples for time: " + sampleNr[0][0] + " " + (sampleNr.length > 1 ? String.valueOf(sampleNr[1][0]) : ""));

            // Adds the samples of each complete stsc run until the total passes the wanted number,
            // then steps back chunk by chunk. For example, with runs starting at chunks 1 (10 per
            // chunk) and 5 (5 per chunk) and a wanted sample of 25, the total reaches 40 and steps
            // back to 30 and then 20. That gives chunk index 2, with 5 samples into the chunk.
            for (int tk = 0; tk < timeToSample.length; tk++) {
                if (tk != 0 || hasVideo) {
                    int absChunk = 0;
                    int sampleCount = 0;
                    int sampleInChunk = 0;
                    int inChunkCount = 0;
                    boolean found = false;
                    int j = 0;
                    while (j < sampleToChunk[tk].length - 1) {
                        sampleCount += (sampleToChunk[tk][j + 1].firstChunk - sampleToChunk[tk][j].firstChunk) * sampleToChunk[tk][j].samplesPerChunk;
                        absChunk += sampleToChunk[tk][j + 1].firstChunk - sampleToChunk[tk][j].firstChunk;
                        if (sampleCount <= sampleNr[tk][0]) {
                            j++;
                            continue;
                        }
                        inChunkCount = sampleToChunk[tk][j + 1].firstChunk - sampleToChunk[tk][j].firstChunk;
                        while (sampleCount > sampleNr[tk][0]) {
                            sampleCount -= sampleToChunk[tk][j].samplesPerChunk;
                            inChunkCount--;
                            absChunk--;
                        }
                        sampleInChunk = sampleNr[tk][0] - sampleCount;
                        chunkCursor[tk][0] = j;
                        chunkCursor[tk][1] = inChunkCount;
                        DSJUtils.logln(6, tk + " sampleCount " + sampleCount + " wanted " + sampleNr[tk][0]);
                        // If the wanted video sample is exactly a chunk's first sample, the search
                        // is repeated for a time five video frames earlier. At 33 ms per frame,
                        // that is 165 ms earlier.
                        if (tk == 0 && sampleCount > 10 && sampleCount == sampleNr[tk][0]) {
                            DSJUtils.logln(6, "keyframe on chunk border, resetting ");
                            return computeSampleIndex(time - 5 * sampleDurations[0]);
                        }
                        DSJUtils.logln(6, tk + "  chunk for time: abs.chunk: " + absChunk + " " + j + "  inChunkCnt " + inChunkCount + "  sampleNum: " + sampleInChunk);
                        found = true;
                        break;
                    }
                    // A sample past every complete run is handled only for tables with one or two
                    // rows. With runs (1, 10) and (5, 5) and a wanted sample of 45, 40 samples lie
                    // before the second run, so remaining is 5, absChunk is 4 + 5 / 5 = 5 and
                    // sampleInChunk is 0.
                    if (sampleCount < sampleNr[tk][0] && !found) {
                        if (sampleToChunk[tk].length == 1) {
                            inChunkCount = sampleNr[tk][0] / sampleToChunk[tk][0].samplesPerChunk;
                            DSJUtils.logln(6, tk + "  chunk for time: " + 0 + "  inChunkCnt " + inChunkCount + "  sampleNum: " + (sampleNr[tk][0] % sampleToChunk[tk][0].samplesPerChunk));
                            if (sampleToChunk[tk].length == 1 && sampleToChunk[tk][0].samplesPerChunk == 1) sampleInChunk = sampleNr[tk][0];
                            else sampleInChunk = sampleNr[tk][0] % sampleToChunk[tk][0].samplesPerChunk;
                            absChunk = sampleInChunk;
                            chunkCursor[tk][0] = 0;
                        } else if (sampleToChunk[tk].length == 2) {
                            if (sampleNr[tk][0] < (sampleToChunk[tk][1].firstChunk - sampleToChunk[tk][0].firstChunk) * sampleToChunk[tk][0].samplesPerChunk) {
                                inChunkCount = sampleNr[tk][0] / sampleToChunk[tk][0].samplesPerChunk;
                                DSJUtils.logln(6, tk + "  chunk for time: " + 0 + "  inChunkCnt " + inChunkCount + "  sampleNum: " + (sampleNr[tk][0] % sampleToChunk[tk][0].samplesPerChunk));
                                sampleInChunk = sampleNr[tk][0] % sampleToChunk[tk][0].samplesPerChunk;
                                absChunk = sampleNr[tk][0] / sampleToChunk[tk][0].samplesPerChunk;
                                chunkCursor[tk][0] = 0;
                            } else {
                                int lastStart = (sampleToChunk[tk][1].firstChunk - sampleToChunk[tk][0].firstChunk) * sampleToChunk[tk][0].samplesPerChunk;
                                int remaining = sampleNr[tk][0] - lastStart;
                                absChunk = sampleToChunk[tk][1].firstChunk - sampleToChunk[tk][0].firstChunk + remaining / sampleToChunk[tk][1].samplesPerChunk;
                                sampleInChunk = remaining % sampleToChunk[tk][1].samplesPerChunk;
                                inChunkCount = remaining / sampleToChunk[tk][1].samplesPerChunk;
                                DSJUtils.logln(6, tk + "  chunk for time: " + 1 + "  inChunkCnt " + inChunkCount + "  sampleNum: " + (remaining % sampleToChunk[tk][1].samplesPerChunk));
                                chunkCursor[tk][0] = 1;
                            }
                        }
                        chunkCursor[tk][1] = inChunkCount;
                    }

                    // File offset of the chunk that holds the wanted sample; reading restarts
                    // there.
                    int offs = chunkOffsets[tk][absChunk];
                    if (tk == 0 && hasVideo) {
                        // The sample index and time move back by sampleInChunk to the chunk's
                        // first sample. This is skipped for a single row with one sample per
                        // chunk, where sampleInChunk holds the whole sample number and subtracting
                        // it would reset the index to zero.
                        if (sampleToChunk[tk].length != 1 || sampleToChunk[tk][0].samplesPerChunk != 1) {
                            videoSampleIndex -= sampleInChunk;
                            videoTime -= sampleInChunk * sampleDurations[0];
                        }
                        sampleNr[tk][0] = videoSampleIndex;
                    } else {
                        if (sampleToChunk[tk].length != 1 || sampleToChunk[tk][0].samplesPerChunk != 1) {
                            audioSampleIndex -= sampleInChunk;
                            audioTime -= sampleInChunk * sampleDurations[hasVideo ? 1 : 0];
                        }
                        sampleNr[tk][0] = audioSampleIndex;
                    }
                    // Debug-only logging of each sample's size and offset from this chunk up to
                    // the next chunk of either track; any exception here is ignored.
                    if (DSEnvironment.getDebugLevel() > 5) {
                        try {
                            int off2 = chunkOffsets[tk][absChunk + 1];
                            if (trackCount > 1) {
                                for (int k = 0; k < chunkOffsets[tk == 0 ? 1 : 0].length; k++) {
                                    if (chunkOffsets[tk == 0 ? 1 : 0][k] > offs && chunkOffsets[tk == 0 ? 1 : 0][k] < off2) {
                                        off2 = chunkOffsets[tk == 0 ? 1 : 0][k];
                                        break;
                                    }
                                }
                            }
                            if (tk == 0 && hasVideo) {
                                DSJUtils.logln(6, "video, chunk offset: " + offs + " next: " + off2 + " v-idx: " + videoSampleIndex);
                                if (DSEnvironment.getDebugLevel() > 5) {
                                    int so = offs;
                                    for (int k = 0; k < 50; k++) {
                                        DSJUtils.logln(so + "    " + chunkSizes[tk][videoSampleIndex + k] + " " + (videoSampleIndex + k));
                                        if ((so += chunkSizes[tk][videoSampleIndex + k < chunkSizes[tk].length ? videoSampleIndex + k : chunkSizes[tk].length - 1]) == off2) break;
                                        else if (so > off2) break;
                                    }
                                }
                            } else {
                                DSJUtils.logln(6, "audio, chunk offset: " + offs + " next: " + off2 + "  a-idx: " + audioSampleIndex);
                                if (DSEnvironment.getDebugLevel() > 5) {
                                    int so = offs;
                                    for (int k = 0; k < 90; k++) {
                                        DSJUtils.logln(so + "    " + chunkSizes[tk][audioSampleIndex + k]);
                                        so += chunkSizes[tk][audioSampleIndex + k < chunkSizes[tk].length ? audioSampleIndex + k : chunkSizes[tk].length - 1];
                                        if (so == off2) break;
                                        else if (so > off2) break;
                                    }
                                }
                            }
                        } catch (Exception e) {}
                    }

                    sampleNr[tk][1] = offs;
                    if (tk == 0) {
                        // The sync samples on either side of the wanted video sample are kept for
                        // logging. When the first sync sample is already later, both slots get
                        // that same number.
                        for (int k = 0; k < syncSamples[tk].length; k++) {
                            if (syncSamples[tk][k] > sampleNr[tk][0]) {
                                sampleNr[tk][2] = syncSamples[tk][k];
                                sampleNr[tk][3] = (k > 0 ? syncSamples[tk][k - 1] : syncSamples[tk][k]);
                                break;
                            }
                        }
                        DSJUtils.logln(6, tk + " sampleNr.: " + sampleNr[tk][0] + " fileOffset: " + sampleNr[tk][1] + "  next sync sample: " + sampleNr[tk][2] + " prev. sync sample: " + sampleNr[tk][3]);
                    } else {
                        DSJUtils.logln(6, tk + " sampleNr.: " + sampleNr[tk][0] + " fileOffset: " + sampleNr[tk][1]);
                    }
                }
            }
            // With two tracks, the track whose offset is larger is moved back to its first chunk
            // lying after the other track's offset. Reading from the smaller offset then meets
            // that track's chunks in file order. For example, with video at 50000 and audio at
            // 48000, video restarts at its first chunk past 48000.
            if (trackCount > 1) {
                int tk = (sampleNr[0][1] > sampleNr[1][1] ? 0 : 1);
                int otherTk = (tk == 1 ? 0 : 1);

                for (int i = 0; i < chunkOffsets[tk].length; i++) {
                    if (chunkOffsets[tk][i] > sampleNr[otherTk][1]) {
                        int nextOff = chunkOffsets[tk][i];
                        DSJUtils.logln(6, "next offset " + nextOff + " stc index " + i);
                        int sC = sampleNumberForChunkOffset(tk, i);
                        DSJUtils.logln(6, "sampleNumberForChunkOffset " + sC);
                        sampleNr[tk][0] = sC;
                        sampleNr[tk][1] = nextOff;

                        if (tk == 1) {
                            // The exact sample and stsc position come from the sample tree when
                            // one is found. Otherwise a sample count from the run table and
                            // resolveChunkIndex stand in.
                            SampleInfo sample = findSampleByOffset(1, nextOff);
                            if (sample != null) {
                                DSJUtils.logln(5, "audio \n" + sample.chunk.toString() + "\n" + sample.toString());
                                audioSampleIndex = sample.sampleNumber;
                                chunkCursor[1][1] = sample.chunk.chunkInEntry;
                                chunkCursor[1][0] = sample.chunk.entryIndex;
                                return sampleNr;
                            }
                            audioSampleIndex = sC;
                            chunkCursor[1] = resolveChunkIndex(1, chunkOffsets[tk][i], i);
                            return sampleNr;
                        }
                        SampleInfo sample = findSampleByOffset(0, nextOff);
                        if (sample != null) {
                            DSJUtils.logln(5, "video \n" + sample.chunk.toString() + "\n" + sample.toString());
                            videoSampleIndex = sample.sampleNumber;
                            chunkCursor[0][1] = sample.chunk.chunkInEntry;
                            chunkCursor[0][0] = sample.chunk.entryIndex;
                            return sampleNr;
                        }
                        videoSampleIndex = sC;
                        chunkCursor[0] = resolveChunkIndex(0, chunkOffsets[tk][i], i);
                        return sampleNr;
                    }
                }
                return sampleNr;
            }
            // For an audio-only file, the video offset is set to the largest int so the
            // smaller-offset choice in SeekTask always picks audio.
            if (!hasVideo) sampleNr[0][1] = Integer.MAX_VALUE;
            return sampleNr;
        } catch (Exception e) {
            // Failures are printed and give null; SeekTask then fails on the null table and
            // reports a seek error.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The parameter off is a chunk index, not a byte offset. The method sums samplesPerChunk over
     * the whole runs before it. With runs (1, 10) and (5, 5), chunk 2 gives 2 × 10 = 20; chunks
     * past the last complete run count only the complete runs.
     */
    private int sampleNumberForChunkOffset(int tk, int off) {
        int cCount = 0;
        int sCount = 0;

        for (int j = 0; j < sampleToChunk[tk].length - 1; j++) {
            int numC = sampleToChunk[tk][j + 1].firstChunk - sampleToChunk[tk][j].firstChunk;

            if (cCount + numC >= off) {
                sCount += (off - cCount) * sampleToChunk[tk][j].samplesPerChunk;
                break;
            }
            cCount += numC;
            sCount += sampleToChunk[tk][j].samplesPerChunk * numC;
        }
        return sCount;
    }

    /**
     * Finds the index of the chunk whose offset equals off, or 0 if none does. It returns the stsc
     * row that holds that chunk and how far the next row's first chunk lies beyond it. For rows
     * starting at chunks 1 and 5 and a chunk index of 3, it returns {0, 2}. When no row starts
     * beyond the chunk, it returns {lSCC, chunk index}.
     */
    private int[] resolveChunkIndex(int tk, int off, int lSCC) {
        int chI = 0;

        for (int i = 0; i < chunkOffsets[tk].length; i++) {
            if (chunkOffsets[tk][i] == off) {
                chI = i;
                break;
            }
        }
        for (int i = 0; i < sampleToChunk[tk].length; i++) {
            DSJUtils.logln(tk + "  " + sampleToChunk[tk][i].firstChunk + " " + i);
            if (sampleToChunk[tk][i].firstChunk > chI) {
                int cSt = sampleToChunk[tk][i].firstChunk - chI > 1 ? 1 : 0;
                DSJUtils.logln(5, "returning " + (i - cSt) + ", " + chI);
                return new int[] { i - cSt, sampleToChunk[tk][i].firstChunk - chI };
            }
        }
        return new int[] { lSCC, chI };
    }

    /**
     * Runs on its own thread so parseTrak does not block. It waits up to 2 s for createGraph to
     * create the graph, and otherwise creates one with quality 0 and no listener, which
     * createGraph then keeps. builtTrackCount is raised only after the filter is in
     * compressedSources, so createGraph always finds the filter it counted.
     */
    private void createSourceFilter(final DSMediaType type) {
        Runnable creator = new Runnable() {
            public final void run() {
                long start = System.currentTimeMillis();
                while (graph == null && System.currentTimeMillis() - start < 2000L) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {}
                }
                if (graph == null) {
                    graph = DSGraph.createFilterGraph(0, null);
                }
                DSJUtils.logln(3, "creating source filter for: " + type.toString());
                CompressedJavaSource source = graph.insertCompressedSourceFilter(2, type, sourceRef);
                compressedSources.add(source);
                builtTrackCount++;
            }
        };
        new Thread(creator).start();
    }

    // returns time and sample number of the first video sync sample after the given time
    private int[] findSeekTime(int time) {
        // Only the first sync sample after the target's sample is used; its time is summed over
        // the stts runs before it. For example, with 40 ms frames, sync samples 1, 51 and 101, and
        // a target of 3000 ms, the target falls on sample 75, the next sync sample is 101, and the
        // result is {4040, 101}. {-1, -1} means there is no later sync sample.
        int sampleNumber = 0;
        float off = 0.0F;
        int count = 0;
        for (int i = 0; i < timeToSample[0].length; i++) {
            off += timeToSample[0][i].sampleCount * (1000.0F / ((float) timeScales[0] / timeToSample[0][i].sampleDuration));
            count += timeToSample[0][i].sampleCount;
            if (off > time) {
                off -= timeToSample[0][i].sampleCount * (1000.0F / ((float) timeScales[0] / timeToSample[0][i].sampleDuration));
                count -= timeToSample[0][i].sampleCount;
                for (int j = 0; j < timeToSample[0][i].sampleCount; j++) {
                    off += 1000.0F / ((float) timeScales[0] / timeToSample[0][i].sampleDuration);
                    count++;
                    if (off >= time - 1) {
                        sampleNumber = count;
                        break;
                    }
                }
                break;
            }
        }
        float keyTime = 0.0F;
        int samplesBefore = 0;
        int k = 0;
        while (k < syncSamples[0].length) {
            if (syncSamples[0][k] <= sampleNumber) {
                k++;
                continue;
            }
            int syncSample = syncSamples[0][k];
            for (int i = 0; i < timeToSample[0].length; i++) {
                if (samplesBefore + timeToSample[0][i].sampleCount >= syncSample) {
                    float t = keyTime + (syncSample - samplesBefore) * (1000.0F / ((float) timeScales[0] / timeToSample[0][i].sampleDuration));
                    return new int[] { (int) t, syncSample };
                }
                keyTime += timeToSample[0][i].sampleCount * (1000.0F / ((float) timeScales[0] / timeToSample[0][i].sampleDuration));
                samplesBefore += timeToSample[0][i].sampleCount;
            }
            break;
        }
        return new int[] { -1, -1 };
    }

    // true only for http, simple file access probably creates negligible latency
    static boolean hasBufferedFor(MPEG4Source src, int time) {
        // For a network source, any filter already holding data beyond the target time is enough
        // to serve a forward seek without reconnecting.
        if (src.isFile) return true;

        for (int i = 0; i < src.filters.length; i++) {
            if (src.filters[i].getMaxBufferedTime() > time) {
                return true;
            }
        }
        return false;
    }

    private final class SeekTask extends TimerTask {
        private int seekTime;

        SeekTask(int seekPosMillis) {
            seekTime = seekPosMillis;
        }

        /**
         * Order matters. The reader is stopped and its current sample finished, the graph is
         * paused, the target is snapped to a keyframe and mapped to offsets, and only then is the
         * input repositioned. There are three outcomes: a file seek, a flush of already-buffered
         * HTTP data, or an HTTP reconnect.
         */
        public final void run() {
            try {
                DSJUtils.logln(3, "MPEG4, init seek: " + videoTime + "  " + audioTime + "  " + graph.getTime() + " seekTo: " + seekTime);

                // closing ends the reader's streaming loop; waiting on seeking guarantees the
                // reader is not in the middle of a sample when the offsets change.
                closing = true;
                while (seeking) { // wait for the reader thread to finish the current sample
                    try { Thread.currentThread().sleep(10);
                    } catch (Exception e) {}
                }
                graph.getTime();
                DSJUtils.logln(6, "current read position: " + fileOffset);

                graph.setGraphRate(0.0F);

                int vSeekTime;
                // Snapping to the next keyframe is skipped for audio-only files, for HTTP seeks to
                // a time at or before the current stream start, and when the keyframe lies within
                // the first 100 ms.
                if (hasVideo && (isFile || seekTime > streamStartTime) && (vSeekTime = findSeekTime(seekTime)[0]) > 100) {
                    seekTime = vSeekTime;
                    DSJUtils.logln(6, "next KF time: " + vSeekTime);
                }
                videoTime = audioTime = seekTime;
                sendEvent(10);
                seekTable = computeSampleIndex(seekTime);
                // computeSampleIndex pulled videoTime back to the chunk start, so timing continues
                // from there; curStart is the smaller of the two tracks' restart offsets.
                seekTime = videoTime;
                int curStart = seekTable.length > 1 ? Math.min(seekTable[0][1], seekTable[1][1]) : seekTable[0][1];
                boolean buffered = hasBufferedFor(MPEG4Source.this, seekTime);
                chunkSampleIndex = 0;
                chunkBytesRead = 0;

                // For a file, each filter's clock is captured as the base time, and the table time
                // of the first sample to read as the offset. sendSample then stamps that sample
                // with the filter's current time. The NullPointerException catches cover a file
                // without that track.
                if (isFile) {
                    try {
                        videoBaseTime = videoSource.getTime();
                        videoTimeOffset = readerThread.timeForSample(0, videoSampleIndex);
                    } catch (NullPointerException e) {}
                    try {
                        audioBaseTime = audioSource.getTime();
                        audioTimeOffset = readerThread.timeForSample(1, audioSampleIndex);
                    } catch (NullPointerException e) {}
                    for (int i = 0; i < filters.length; i++) {
                        filters[i].flush();
                    }
                    // The file is moved to the earlier chunk. seekToSample then fills sampleInfo
                    // for it and flags are reset so the reader's wait loop resumes streaming once
                    // closing is false.
                    randomAccessFile.seek(curStart);
                    closing = false;
                    seekedFlag = true;
                    keyframePending = true;
                    readerThread.seekToSample(curStart);
                    try { Thread.currentThread().sleep(100); } catch (Exception e) {}
                    graph.setGraphRate(1.0F);
                    return;
                }
                // A forward HTTP seek into data already buffered drops the samples before seekTime
                // and restarts the filters, keeping the connection.
                if (seekTime > graph.getTime() && buffered) {
                    closing = true;
                    for (int i = 0; i < filters.length; i++) {
                        filters[i].flushBuffers(seekTime, false);
                    }
                    for (int i = 0; i < filters.length; i++) {
                        filters[i].start();
                    }
                    closing = false;
                    graph.setGraphRate(1.0F);
                    return;
                }
                try {
                    closing = true;
                    // Stopping the reader and closing the connection ends the old ReaderThread;
                    // the pause gives it time to leave its loops before the shared state is reset.
                    running6 = false;
                    inputStream.close();
                    connection.disconnect();

                    Thread.currentThread().sleep(200);

                    minBufferTime4 = 2000;
                    for (int i = 0; i < filters.length; i++) {
                        filters[i].flushBuffers(i == filters.length - 1);
                    }
                    // All parse and position state goes back to its initial values so the new
                    // reader treats the reply as a fresh file. The server returns tables rebuilt
                    // for the new start time.
                    pendingOffset = -1;
                    mdatOffset = -1;
                    fileOffset = 0;
                    byteCount = 0;
                    chunkBytesRead = 0;
                    chunkCursor[0][0] = 0;
                    chunkCursor[1][0] = 0;
                    chunkCursor[0][1] = 0;
                    chunkCursor[1][1] = 0;
                    videoSampleIndex = 0;
                    audioSampleIndex = 0;
                    chunkSampleIndex = 0;
                    currentChunkSamples = 0;
                    maxSampleLength = 0;
                    for (int i = 0; i < sampleInfo.length; i++) {
                        sampleInfo[i] = 0;
                    }

                    // The start time is sent in seconds with one decimal. For example, 12345 ms
                    // gives "12.345", which is cut after one digit past the dot to "12.3". Any
                    // existing query is dropped first.
                    streamStartTime = seekTime;
                    String sST = String.valueOf(seekTime / 1000.0F);
                    String url = (sourceUrl.toString().indexOf("?start") != -1 ? sourceUrl.toString().substring(0, sourceUrl.toString().indexOf("?")) : sourceUrl.toString())
                            + "?start=" + sST.substring(0, sST.indexOf(".") + 2);
                    connection = openHttpConnection(new URL(url));

                    connection.setRequestProperty("x-flash-version", "10,0,12,36");
                    connection.setRequestProperty("User-Agent", "Shockwave Flash");
                    connection.setRequestProperty("Connection", "Keep-Alive");

                    inputStream = connection.getInputStream();
                    // reconnected makes the header branch check the rebuilt chunk tables. The new
                    // ReaderThread sets running6 again, and closing stays true so parseTrak only
                    // rebuilds sample tables.
                    reconnected = true;
                    new Thread(new ReaderThread(inputStream)).start();
                    Thread.currentThread().sleep(100);
                } catch (Exception e) {
                    dispatchEvent(new String[] { String.valueOf(getID()), "0", String.valueOf(32), "seek request error " + e.toString() }, 152);
                    return;
                }
                // Waits until the reader has delivered a keyframe, then lets buffering settle for
                // 500 ms before lowering the minimum buffer time back to 1000.
                keyframePending = true;

                while (keyframePending) {
                    try { Thread.currentThread().sleep(2);
                    } catch (Exception e) {}
                }
                try { Thread.currentThread().sleep(500); } catch (Exception e) {}
                minBufferTime4 = 1000;
            } catch (Exception e) {
                e.printStackTrace();
                dispatchEvent(new String[] { String.valueOf(getID()), "0", String.valueOf(32), "seek request error " + e.toString() }, 152);
            }
        }
    }

    /**
     * One sample in the tree built by buildSampleTable: its 0-based index into chunkSizes, its
     * size and its absolute file offset, plus the chunk that holds it.
     */
    private final class SampleInfo {
        private ChunkInfo chunk;
        private int sampleNumber;
        private int size;
        private int offset;

        SampleInfo(ChunkInfo chunk, int sampleNumber, int size, int offset) {
            this.chunk = chunk;
            this.sampleNumber = sampleNumber;
            this.size = size;
            this.offset = offset;
        }

        public final String toString() {
            return "   Sample " + sampleNumber + ", offset: " + offset + ", size: " + size;
        }
    }

    /**
     * One chunk in the tree: its stsc row index, its position within that row's run, its file
     * offset and its samples. nextSampleOffset accumulates sample sizes so each added sample gets
     * its own offset.
     */
    private final class ChunkInfo {
        private int entryIndex;
        private int chunkInEntry;
        private int offset;
        private int nextSampleOffset;
        private SampleInfo[] samples;

        ChunkInfo(int entryIndex, int chunkInEntry, int offset) {
            this.entryIndex = entryIndex;
            this.chunkInEntry = chunkInEntry;
            this.offset = offset;
            nextSampleOffset = offset;
        }

        public final String toString() {
            return "Chunk " + entryIndex + ", " + chunkInEntry + ", offset: " + offset;
        }

        /**
         * Adds the sample to the shared sampleTable list. finishSamples must run before another
         * chunk adds samples, or the two chunks' samples would be merged.
         */
        void addSample(int sampleNumber, int size) {
            sampleTable.add(new SampleInfo(this, sampleNumber, size, nextSampleOffset));
            nextSampleOffset += size;
        }

        /**
         * Moves every pending sample into this chunk and empties the shared list.
         */
        void finishSamples() {
            samples = new SampleInfo[sampleTable.size()];
            sampleTable.copyInto(samples);
            sampleTable.removeAllElements();
        }

        int getSampleCount() {
            return samples.length;
        }

        SampleInfo getSample(int index) {
            return samples[index];
        }
    }

    /**
     * One stsc row. firstSample is the sum of samplesPerChunk over the rows before it and is used
     * only for display. chunks is filled by finishChunks.
     */
    private final class SampleToChunkEntry {
        private ChunkInfo[] chunks;
        private int firstChunk;
        private int samplesPerChunk;
        private int sampleDescriptionId;
        private int firstSample;
        private int track;

        SampleToChunkEntry(int firstChunk, int samplesPerChunk, int sampleDescriptionId, int firstSample, int track) {
            this.firstChunk = firstChunk;
            this.samplesPerChunk = samplesPerChunk;
            this.sampleDescriptionId = sampleDescriptionId;
            this.firstSample = firstSample;
            this.track = track;
        }

        public final String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("STC, " + track + " - first chunk: " + firstChunk + " samples/chunk: " + samplesPerChunk
                    + " (" + (firstSample + 1) + " - " + (firstSample + samplesPerChunk) + ") sampleDescID: " + sampleDescriptionId);
            for (int i = 0; i < chunks.length; i++) {
                buffer.append("\n");
                ChunkInfo chunk = chunks[i];
                buffer.append(chunk.toString());
                for (int j = 0; j < chunk.getSampleCount(); j++) {
                    buffer.append("\n");
                    buffer.append(chunk.getSample(j).toString());
                }
            }
            return buffer.toString();
        }

        /**
         * Creates a chunk and adds it to the shared chunkList; finishChunks must run before the
         * next row adds chunks.
         */
        ChunkInfo addChunk(int entryIndex, int chunkInEntry, int offset) {
            ChunkInfo chunk = new ChunkInfo(entryIndex, chunkInEntry, offset);
            chunkList.add(chunk);
            return chunk;
        }

        void finishChunks() {
            chunks = new ChunkInfo[chunkList.size()];
            chunkList.copyInto(chunks);
            chunkList.removeAllElements();
        }

        int getChunkCount() {
            return chunks.length;
        }

        ChunkInfo getChunk(int index) {
            return chunks[index];
        }
    }

    /**
     * One stts row: a run of sampleCount samples, each lasting sampleDuration ticks of the track
     * timescale.
     */
    private final class TimeToSampleEntry {
        private int sampleCount;
        private int sampleDuration;

        TimeToSampleEntry(int sampleCount, int sampleDuration) {
            this.sampleCount = sampleCount;
            this.sampleDuration = sampleDuration;
        }

        public final String toString() {
            return "TTS, samplecount: " + sampleCount + " sample dur.: " + sampleDuration;
        }
    }

    /**
     * One elst row; the constructor takes the track duration first and the media time second.
     */
    private final class EditListEntry {
        private int mediaTime;
        private int trackDuration;
        private float mediaRate;

        EditListEntry(int trackDuration, int mediaTime, float mediaRate) {
            this.mediaTime = mediaTime;
            this.mediaRate = mediaRate;
            this.trackDuration = trackDuration;
        }

        public final String toString() {
            return "ELST, trackDur: " + trackDuration + " mediaTime.: " + mediaTime + " media rate.: " + mediaRate;
        }
    }

    // reads and parses actual stream data
    private final class ReaderThread extends Thread {
        /**
         * Number of bytes before the ftyp box in the first buffer.
         */
        private int ftypSize;
        /**
         * Smaller of the two tracks' first chunk offsets; data before it is skipped.
         */
        private int firstSampleOffset;
        /**
         * File offset of a moov found after mdat; compared with chunkOffset to detect that layout
         * at end of file.
         */
        private int moovStart;
        /**
         * File pointer before the last header read, so a buffer index can be turned into a file
         * offset.
         */
        private long lastReadPosition;
        private InputStream input;

        /**
         * Setting running6 here, before the thread starts, lets the constructor's and SeekTask's
         * checks see the reader as running at once.
         */
        ReaderThread(InputStream is) {
            input = is;
            running6 = true;
        }

        /**
         * Each pass of the inner loop runs the header branch while pendingOffset is negative, and
         * sample streaming after that. Exceptions are printed and the loop runs again;
         * closed-stream messages caused by closing or seeking are not printed. When input ends
         * while still running, the source reports event 11 and closes itself.
         */
        public final void run() {
            System.currentTimeMillis();
            while (running6) {
                while (byteCount != -1 && running6) {
                    try {
                        // The header branch reads a full buffer, finds ftyp and moov, parses mvhd
                        // and each trak, positions on mdat, and delivers any samples already in
                        // the buffer.
                        if (pendingOffset < 0) {
                            if (isFile) {
                                lastReadPosition = randomAccessFile.getFilePointer();
                                byteCount = randomAccessFile.read(readBuffer, 0, readBuffer.length);
                            } else {
                                // Fills the whole buffer from the stream, continuing from
                                // byteCount bytes already in it, until it is full or read returns
                                // -1.
                                int count = 0;
                                while (count != -1 && byteCount < readBuffer.length) {
                                    count = input.read(readBuffer, byteCount, readBuffer.length - byteCount);
                                    byteCount += count;
                                }
                            }
                            dataPosition += byteCount;
                            DSJUtils.dump(7, "moov Atom at " + pendingOffset, readBuffer, 0, readBuffer.length);
                            atomPosition = DSJUtils.findFCC_BE(readBuffer, "ftyp");

                            // An ftyp box not at index 0 means other bytes precede it; fileOffset
                            // becomes the number of bytes from the ftyp box's size field to the
                            // end of the buffer.
                            if (atomPosition > 0) {
                                ftypSize = atomPosition - 4;
                                fileOffset = byteCount - ftypSize;
                                boxSize = DSJUtils.readInt(readBuffer, atomPosition - 4);

                                DSJUtils.logln(7, "found ftyp atom at: " + atomPosition + " type: " + DSJUtils.toFCC(DSJUtils.readInt_LE(readBuffer, atomPosition + 4)));

                                // everything in front of the ftyp atom is the http response header
                                byte[] q = new byte[atomPosition - 4];
                                System.arraycopy(readBuffer, 0, q, 0, q.length);
                                String h = new String(q);

                                try {
                                    serverInfo = h.substring(h.toLowerCase().indexOf("server:") + 7, h.toLowerCase().indexOf("\r\n", h.toLowerCase().indexOf("server"))).trim();
                                    serverInfo += ", " + "ftyp: " + DSJUtils.toFCC(DSJUtils.readInt_LE(readBuffer, atomPosition + 4));
                                    DSJUtils.logln(5, getServerInfo());
                                } catch (Exception e) {}

                                try {
                                    // Adding 16 skips "content-length: " itself; the value runs to
                                    // the next line break. A parse failure leaves contentLength at
                                    // 0, which turns off progress events.
                                    String contentLengthValue = h.substring(h.toLowerCase().indexOf("content-len") + 16, h.toLowerCase().indexOf("\r\n", h.toLowerCase().indexOf("content-len"))).trim();
                                    contentLength = Integer.parseInt(contentLengthValue);
                                } catch (Exception e) {}

                                // Dump mode writes from the ftyp box's size field onward, then
                                // copies the rest of the stream. A progress event is posted
                                // whenever the whole percentage changes; for example, 2,500,000 of
                                // 10,000,000 bytes posts 25. The reader then closes the source and
                                // ends.
                                if (connected) {
                                    dumpStream.write(readBuffer, atomPosition - 4, readBuffer.length - (atomPosition - 4));
                                    int rN = readBuffer.length;
                                    while (byteCount != -1) {
                                        if (isFile) {
                                            byteCount = randomAccessFile.read(readBuffer, 0, readBuffer.length);
                                        } else {
                                            byteCount = input.read(readBuffer, 0, readBuffer.length);
                                        }
                                        try {
                                            dumpStream.write(readBuffer, 0, byteCount);
                                        } catch (IndexOutOfBoundsException e) {
                                            postEvent(0, 105);
                                        }

                                        rN += byteCount;
                                        if (contentLength > 0) {
                                            int pE;
                                            if ((pE = (int) ((float) rN / contentLength * 100.0F)) != lastProgress) {
                                                postEvent(pE, 7);
                                            }
                                            lastProgress = pE;
                                        }
                                    }
                                    dumpStream.close();
                                    closeSource(true);
                                    return;
                                }
                            } else if (!isFile) {
                                // With no ftyp in the buffer, an HTTP reader expecting a status
                                // line stops unless it finds a 200 reply, and stores the first
                                // line in serverName for the constructor's error message.
                                // Otherwise it notes the server and tries again; once running2 is
                                // clear, the buffer is skipped.
                                String s = new String(readBuffer);
                                if (running2) {
                                    if (s.indexOf("HTTP/1.1 200 OK") == -1) {
                                        running6 = false;
                                        try {
                                            Integer.valueOf(s.substring(s.indexOf("Content-Length: ") + 15, s.indexOf("\r\n", s.indexOf("Content-Length:"))).trim()).intValue();
                                        } catch (Exception e) {}
                                        if (closing) throw new DSJException("MPEG4 - unexpected http return", -101);
                                        try {
                                            serverName = s.substring(0, s.indexOf("\r\n"));
                                        } catch (Exception e) {}
                                        return;
                                    }
                                    try {
                                        serverInfo = s.substring(s.toLowerCase().indexOf("server:") + 7, s.toLowerCase().indexOf("\r\n", s.toLowerCase().indexOf("server"))).trim();
                                        DSJUtils.logln(3, getServerInfo());
                                    } catch (Exception e) {}
                                    continue;
                                }
                                running2 = false;
                                continue;
                            }
                            // One parser for "isom" atoms is created on the first header pass and
                            // reused after reconnects.
                            if (atomParser == null) atomParser = AtomParser.createForType("isom");
                            pendingOffset = DSJUtils.findFCC_BE(readBuffer, "moov");
                            if (pendingOffset < 0) {
                                // After more than two passes without moov, moovPosition is set to
                                // -1, which makes the constructor throw.
                                if (moovRetries > 2) {
                                    moovPosition = -1;
                                    running6 = false;
                                    return;
                                }
                                mdatOffset = DSJUtils.findFCC_BE(readBuffer, "mdat");
                                if (mdatOffset > 0) {
                                    try {
                                        // A size field of 1 means a 64-bit size follows the type,
                                        // so the position moves past it.
                                        if (DSJUtils.readInt(readBuffer, mdatOffset - 4) == 1) mdatOffset += 8;
                                    } catch (Exception e) {}

                                    int mdatSize = DSJUtils.readInt(readBuffer, mdatOffset - 4);
                                    DSJUtils.logln(7, "moov not found, mdat at: " + mdatOffset + ", size: " + mdatSize);
                                    if (isFile) {
                                        // moov at the end of the file: skip mdat and remember where it starts
                                        chunkOffset = (int) (lastReadPosition + mdatOffset);
                                        // For a file, the reader jumps by the mdat size, measured
                                        // from the size field's index in the buffer. It reads the
                                        // next buffer there and records moov's file offset in
                                        // moovStart.
                                        randomAccessFile.seek(mdatOffset - 4 + mdatSize);
                                        dataPosition = randomAccessFile.getFilePointer();
                                        byteCount = randomAccessFile.read(readBuffer, 0, readBuffer.length);
                                        pendingOffset = DSJUtils.findFCC_BE(readBuffer, "moov");
                                        moovStart = (int) (dataPosition + pendingOffset);
                                        dataPosition += byteCount;
                                    }
                                }
                            }
                            // As a last resort, a file is opened again with an AtomParser just to
                            // confirm a moov or mvhd exists. Reading then continues from offset 0
                            // of the current buffer, or from mdat when its start is known.
                            if (pendingOffset < 0) {
                                if (!isFile) throw new DSJException("No 'moov' atom, unsupported file", -4);
                                try {
                                    AtomParser p;
                                    Atom ato;
                                    if ((ato = (p = AtomParser.createForFile(new File(new StringBuffer().append(sourceUrl.getHost()).append(":/").append(sourceUrl.getPath()).toString()))).getAtom("moov", 0)) == null)
                                        ato = p.getAtom("mvhd", 0);
                                    p.close();
                                    if (ato == null) throw new DSJException("Neither 'moov' nor 'mvhd' atom, unsupported file", -4);
                                    if (pendingOffset < 0) {
                                        pendingOffset = 0;
                                        if (isFile && chunkOffset > 0) {
                                            randomAccessFile.seek(chunkOffset);
                                            moovFound = true;
                                        }
                                    }
                                } catch (Exception e) {
                                    throw new DSJException("No 'moov' atom, unsupported file", -4);
                                }
                            } else {
                                DSJUtils.readInt(readBuffer, pendingOffset - 4);
                                DSJUtils.logln(7, "found moov atom at: " + pendingOffset + " size: " + boxSize);
                            }

                            // mvhd may lie beyond the current buffer, so up to ten more buffers
                            // are read, each counted in fileOffset.
                            boxPosition = DSJUtils.findFCC_BE(readBuffer, "mvhd");
                            if (boxPosition < 0) {
                                while (boxPosition < 0) {
                                    if (mvhdRetries++ > 10) throw new DSJException("No 'mvhd' atom, unsupported file", -4);
                                    if (isFile) byteCount = randomAccessFile.read(readBuffer, 0, readBuffer.length);
                                    else byteCount = input.read(readBuffer, 0, readBuffer.length);
                                    dataPosition += byteCount;
                                    fileOffset += byteCount;
                                    DSJUtils.dump(6, "searching mvhd", readBuffer, 0, readBuffer.length);
                                    boxPosition = DSJUtils.findFCC_BE(readBuffer, "mvhd");
                                }
                            }
                            boxSize = DSJUtils.readInt(readBuffer, boxPosition - 4);
                            DSJUtils.logln(7, "found mvhd atom at: " + boxPosition + " size: " + boxSize);

                            // Timescale and duration are read at the version-0 positions after the
                            // type; the duration becomes ms. For example, 54000 ticks at 600 give
                            // 90000 ms.
                            timeScale = DSJUtils.readInt(readBuffer, boxPosition + 16);
                            long l = DSJUtils.readLong(readBuffer, boxPosition + 20, 4) * 1000L / timeScale;
                            duration = (int) l;

                            DSJUtils.logln(4, "timeScale: " + timeScale + ", ms: " + duration);

                            mdatOffset = -1;
                            // parse trak atoms until mdat is reached
                            while (mdatOffset < 0) {
                                mdatOffset = DSJUtils.findFCC_BE(readBuffer, "mdat");
                                // Outside a seek, the search stops at mdat once at least one track
                                // is parsed. During a seek re-parse, a trak in the same buffer as
                                // mdat is still parsed first.
                                if (!closing && mdatOffset > 0 && trackCount > 0) break;

                                boxPosition = DSJUtils.findFCC_BE(readBuffer, "trak");
                                if (boxPosition > 0) {
                                    boxSize = DSJUtils.readInt(readBuffer, boxPosition - 4);
                                    // A trak larger than its own header, or needing more bytes
                                    // than the input still holds, is rejected before the array is
                                    // allocated.
                                    if (boxSize < 8 || (long) boxSize - (byteCount - (boxPosition - 4)) > remainingBytes()) {
                                        throw new DSJException("Invalid 'trak' atom size: " + boxSize, -4);
                                    }
                                    byte[] trak = new byte[boxSize];
                                    // Copies the part of the trak already in the buffer and reads
                                    // the rest from the input. For example, a 5000-byte trak whose
                                    // size field is at index 196 takes 1256 bytes from the buffer
                                    // and 3744 from the stream.
                                    readPosition = byteCount - (boxPosition - 4);
                                    if (readPosition < 0) continue;
                                    System.arraycopy(readBuffer, boxPosition - 4, trak, 0, Math.min(boxSize, readPosition));
                                    while (readPosition < trak.length) {
                                        if (isFile) byteCount = randomAccessFile.read(trak, readPosition, trak.length - readPosition);
                                        else byteCount = input.read(trak, readPosition, trak.length - readPosition);
                                        dataPosition += byteCount;
                                        fileOffset += byteCount;
                                        readPosition += byteCount;
                                    }
                                    parseTrak(trak, 0, trak.length);
                                }
                                if (mdatOffset > 0) break;
                                // The next buffer follows the last read, so scanning continues
                                // through moov in order.
                                if (isFile) byteCount = randomAccessFile.read(readBuffer, 0, readBuffer.length);
                                else {
                                    byteCount = 0;
                                    while (byteCount < readBuffer.length) {
                                        byteCount += input.read(readBuffer, byteCount, readBuffer.length - byteCount);
                                    }
                                }
                                dataPosition += byteCount;
                                fileOffset += byteCount;
                                // End of file with a moov that follows mdat: mdatOffset and
                                // fileOffset are set to mdat's file offset, which also ends the
                                // loop.
                                if (isFile && byteCount < 0 && moovStart > chunkOffset) {
                                    // end of file after a trailing moov: go back to the mdat
                                    byteCount = 0;
                                    randomAccessFile.seek(chunkOffset);
                                    moovFound = true;
                                    mdatOffset = chunkOffset;
                                    fileOffset = chunkOffset;
                                }
                            }
                            // With fewer than two tracks, the absent slot gets placeholder tables
                            // so code that reads both slots finds entries.
                            if (trackCount < 2) {
                                buildEmptyTables();
                            }
                            DSJUtils.dump(5, "mdat, at offset: " + (fileOffset - (byteCount - mdatOffset)), readBuffer, 0, 16);
                            // Releases createGraph's wait; the tables are complete from here on.
                            moovFound = true;
                            try {
                                // mdatOffset is moved past a 64-bit size field and past a "wide"
                                // box placed ahead of a second mdat header, so payload reading
                                // starts at the right byte.
                                if (DSJUtils.readInt(readBuffer, mdatOffset - 4) == 1) mdatOffset += 8;

                                if (atomParser.getAtom("wide", readBuffer, mdatOffset + 4) != null) {
                                    mdatOffset += 8;
                                    if (atomParser.getAtom("mdat", readBuffer, mdatOffset) != null) mdatOffset += 8;
                                }
                            } catch (Exception e) {}

                            if (reconnected) {
                                // the server rebuilds the tables on a seek request, check the first chunk entry
                                for (int i = 0; i < sampleToChunk.length; i++) {
                                    int spc = sampleToChunk[i][0].samplesPerChunk;
                                    int offSum = chunkOffsets[i][0];
                                    for (int j = 0; j < spc; j++) {
                                        offSum += chunkSizes[i][j];
                                    }
                                    if (offSum != chunkOffsets[i][1] && offSum != chunkOffsets[i == 0 ? 1 : 0][0]
                                            && offSum != chunkOffsets[i == 0 ? 1 : 0][1]) {
                                        DSJUtils.logln(4, i + " - wrong entry in rebuilt chunk offset table, removing");
                                        for (int j = 0; j < chunkOffsets[i].length - 1; j++) {
                                            chunkOffsets[i][j] = chunkOffsets[i][j + 1];
                                        }
                                        for (int j = 0; j < chunkSizes[i].length - spc; j++) {
                                            chunkSizes[i][j] = chunkSizes[i][j + spc];
                                        }
                                        chunkCursor[i][1]++;
                                    }
                                }
                            }
                            // Kept across reconnects; only the first header pass allocates it.
                            if (sampleBuffer == null) sampleBuffer = new byte[maxSampleLength];
                            // Audio-only files report zero dimensions so the constructor's wait
                            // ends.
                            if (!hasVideo) {
                                videoTrackIndex = audioTrackIndex = 0;
                            }
                            // A negative position makes seekToSample start at the smaller first
                            // chunk offset of the two tracks.
                            seekToSample(-1);
                            DSJUtils.logln(5, "maxSampleLength: " + maxSampleLength);
                            firstSampleOffset = Math.min(chunkOffsets[0][0], chunkOffsets[1][0]);

                            // A re-parse after an HTTP seek ends here: closing is cleared and the
                            // graph's rate, set to 0 by SeekTask, is restored.
                            if (closing) {
                                closing = false;
                                try {
                                    graph.setGraphRate(1.0F);
                                } catch (DSJException e) { return; }
                            }
                            // If the first sample has not been reached yet, the bytes up to it are
                            // read and discarded.
                            if (firstSampleOffset > fileOffset) {
                                while (firstSampleOffset > fileOffset) {
                                    if (isFile) byteCount = randomAccessFile.read(readBuffer, 0, Math.min(readBuffer.length, firstSampleOffset - fileOffset));
                                    else byteCount = input.read(readBuffer, 0, Math.min(readBuffer.length, firstSampleOffset - fileOffset));
                                    fileOffset += byteCount;
                                }
                            } else {
                                // Otherwise the first samples already sit in readBuffer after the
                                // mdat type, and they are sent from there. remaining is the number
                                // of buffered payload bytes.
                                int remaining = byteCount - (mdatOffset + 4);
                                DSJUtils.logln(5, "fileOffset " + fileOffset + ", first sample at " + firstSampleOffset + " numSamplesInChunk: " + currentChunkSamples + " mdat at " + mdatOffset);
                                // With one sample per chunk, a first sample larger than the
                                // buffered rest is completed from the input before it is sent.
                                if (currentChunkSamples == 1) {
                                    if (sampleInfo[3] > remaining) {
                                        // sample doesn't fit into what is left of the buffer, read the rest of it
                                        System.arraycopy(readBuffer, mdatOffset + 4, sampleBuffer, 0, remaining);
                                        readPosition = remaining;
                                        while (readPosition < sampleInfo[3]) {
                                            if (isFile) byteCount = randomAccessFile.read(sampleBuffer, readPosition, sampleInfo[3] - readPosition);
                                            else byteCount = input.read(sampleBuffer, readPosition, sampleInfo[3] - readPosition);
                                            fileOffset += byteCount;
                                            readPosition += byteCount;
                                        }
                                        sendSample(sampleInfo[3]);
                                        if (sampleInfo[0] == 0) videoSampleIndex++;
                                        else audioSampleIndex++;
                                    } else {
                                        // Sends each sample packed in the buffer. A sample that
                                        // crosses the buffer end is finished from the input;
                                        // readNBytes blocks until that many bytes arrive or the
                                        // stream ends. After each sample, seekToSample locates the
                                        // chunk at the next offset.
                                        readPosition = mdatOffset + 4;
                                        while (readPosition < readBuffer.length) {
                                            if (readPosition + sampleInfo[3] < readBuffer.length) {
                                                System.arraycopy(readBuffer, readPosition, sampleBuffer, 0, sampleInfo[3]);
                                            } else {
                                                System.arraycopy(readBuffer, readPosition, sampleBuffer, 0, readBuffer.length - readPosition);
                                                if (isFile) byteCount = randomAccessFile.read(sampleBuffer, readBuffer.length - readPosition, sampleInfo[3] - (readBuffer.length - readPosition));
                                                else byteCount = input.readNBytes(sampleBuffer, readBuffer.length - readPosition, sampleInfo[3] - (readBuffer.length - readPosition));
                                                fileOffset += byteCount;
                                            }
                                            readPosition += sampleInfo[3];
                                            sendSample(sampleInfo[3]);
                                            DSJUtils.dump(7, "left at " + readPosition, sampleBuffer, 0, 16);
                                            if (sampleInfo[0] == 0) videoSampleIndex++;
                                            else audioSampleIndex++;
                                            if (readPosition < readBuffer.length) seekToSample(sampleInfo[2] + sampleInfo[3]);
                                        }
                                    }
                                } else {
                                    // With several samples per chunk, sizes come from chunkSizes
                                    // and the next chunk is located whenever the current one is
                                    // used up, just as in the streaming loop.
                                    readPosition = mdatOffset + 4;
                                    DSJUtils.logln(5, remaining + " bytes left, readPos " + readPosition + " " + currentChunkSamples);

                                    while (readPosition < readBuffer.length) {
                                        if (chunkSampleIndex >= currentChunkSamples) {
                                            chunkSampleIndex = 0;
                                            seekToSample(sampleInfo[2] + chunkBytesRead);
                                            chunkBytesRead = 0;
                                        }
                                        chunkSampleIndex++;
                                        if (sampleInfo[0] == 0) {
                                            sampleInfo[4] = 0;
                                            sampleInfo[3] = chunkSizes[0][videoSampleIndex];
                                            videoSampleIndex++;
                                        } else {
                                            sampleInfo[3] = chunkSizes[1][audioSampleIndex];
                                            audioSampleIndex++;
                                        }
                                        if (sampleInfo[0] == 0) {
                                            // Incrementing the index before this check makes it
                                            // equal the 1-based number of the sample just sized,
                                            // which is how stss lists sync samples. The scan stops
                                            // once entries are more than 5 ahead.
                                            for (int i = 0; i < syncSamples[0].length; i++) {
                                                if (syncSamples[0][i] == videoSampleIndex) {
                                                    DSJUtils.logln(5, "keyframe: " + videoSampleIndex + " size: " + sampleInfo[3]);
                                                    sampleInfo[4] = 1;
                                                    keyframePending = false;
                                                    break;
                                                }
                                                if (syncSamples[0][i] > videoSampleIndex + 5) break;
                                            }
                                        }
                                        DSJUtils.logln(5, ">> " + chunkSampleIndex + " " + chunkBytesRead + " | " + sampleInfo[0] + "  " + sampleInfo[1] + "  " + sampleInfo[2] + "  " + sampleInfo[3] + "  " + sampleInfo[4]);

                                        if (readPosition + sampleInfo[3] < readBuffer.length) {
                                            System.arraycopy(readBuffer, readPosition, sampleBuffer, 0, sampleInfo[3]);
                                        } else {
                                            System.arraycopy(readBuffer, readPosition, sampleBuffer, 0, readBuffer.length - readPosition);
                                            if (isFile) byteCount = randomAccessFile.read(sampleBuffer, readBuffer.length - readPosition, sampleInfo[3] - (readBuffer.length - readPosition));
                                            else byteCount = input.readNBytes(sampleBuffer, readBuffer.length - readPosition, sampleInfo[3] - (readBuffer.length - readPosition));
                                            fileOffset += byteCount;
                                        }
                                        chunkBytesRead += sampleInfo[3];
                                        readPosition += sampleInfo[3];
                                        sendSample(sampleInfo[3]);
                                    }
                                }
                            }
                            // The header pass is counted; the next pass goes to streaming because
                            // pendingOffset is no longer negative.
                            if (moovRetries++ > 10) throw new DSJException("No 'moov' atom, unsupported file", -4);
                            continue;
                        }

                        // Waits until createGraph has finished and, during a seek, until closing
                        // is cleared. The condition reads as "not graphReady, or closing while
                        // running".
                        while (!graphReady || closing && running6) {
                            Thread.sleep(100L);
                        }
                        // seeking stays true while one sample is sized, read and sent, so SeekTask
                        // waits for the sample to complete.
                        while (running6 && byteCount != -1 && !closing) {
                            seeking = true;
                            // With several samples per chunk, sizes are counted off within the
                            // chunk. With one, seekToSample finds the chunk that starts where the
                            // previous sample ended, skipping any gap bytes first.
                            if (currentChunkSamples > 1) {
                                if (chunkSampleIndex >= currentChunkSamples) {
                                    chunkSampleIndex = 0;
                                    seekToSample(sampleInfo[2] + chunkBytesRead);
                                    chunkBytesRead = 0;
                                }
                                chunkSampleIndex++;
                                if (sampleInfo[0] == 0) {
                                    try {
                                        sampleInfo[3] = chunkSizes[0][videoSampleIndex];
                                    } catch (Exception e) {
                                        // An index past the size table falls back to the last
                                        // size, which also covers a uniform stsz with its single
                                        // entry.
                                        sampleInfo[3] = chunkSizes[0][chunkSizes[0].length - 1];
                                    }
                                    videoSampleIndex++;
                                } else {
                                    try {
                                        sampleInfo[3] = chunkSizes[1][audioSampleIndex];
                                    } catch (Exception e) {
                                        sampleInfo[3] = chunkSizes[1][chunkSizes[1].length - 1];
                                    }
                                    audioSampleIndex++;
                                }
                            } else {
                                seekToSample(sampleInfo[2] + sampleInfo[3]);
                                if (sampleInfo[0] == 0) videoSampleIndex++;
                                else audioSampleIndex++;
                            }
                            if (currentChunkSamples > 1) chunkBytesRead += sampleInfo[3];

                            if (sampleInfo[0] == 0) {
                                for (int i = 0; i < syncSamples[0].length; i++) {
                                    if (syncSamples[0][i] == videoSampleIndex) {
                                        DSJUtils.logln(5, "keyframe: " + videoSampleIndex + " size: " + sampleInfo[3]);
                                        sampleInfo[4] = 1;
                                        keyframePending = false;
                                        break;
                                    }
                                    if (syncSamples[0][i] > videoSampleIndex + 5) break;
                                }
                            }
                            DSJUtils.logln(6, chunkSampleIndex + " " + chunkBytesRead + " " + (sampleInfo[0] == 0 ? videoSampleIndex : audioSampleIndex) + " | " + sampleInfo[0] + "  " + sampleInfo[1] + "  " + sampleInfo[2] + "  " + sampleInfo[3] + "  " + sampleInfo[4]);
                            readPosition = 0;
                            // Reads exactly the sample's size unless input ends or a seek begins.
                            // A read that throws because the buffer is too small replaces the
                            // buffer and retries.
                            while (readPosition < sampleInfo[3] && byteCount != -1 && !closing) {
                                try {
                                    if (isFile) byteCount = randomAccessFile.read(sampleBuffer, readPosition, sampleInfo[3] - readPosition);
                                    else byteCount = input.read(sampleBuffer, readPosition, sampleInfo[3] - readPosition);
                                } catch (Exception e) {
                                    if (sampleBuffer.length < sampleInfo[3] - readPosition) {
                                        sampleBuffer = new byte[sampleInfo[3]];
                                        continue;
                                    }
                                }
                                readPosition += byteCount;
                                fileOffset += byteCount;
                            }
                            sendSample(sampleInfo[3]);

                            sampleInfo[4] = 0;
                            // The pause grows with the smallest number of samples any filter
                            // holds, or 25 when a filter cannot be asked. For example, 200
                            // buffered samples give 40 ms for a file and 20 ms for HTTP, so a full
                            // pipeline slows the reader.
                            int numSam = Integer.MAX_VALUE;
                            int i = 0;
                            while (i < trackCount) {
                                try {
                                    numSam = Math.min(numSam, filters[i].getSamplesBuffered());
                                    i++;
                                    continue;
                                } catch (Exception e) {
                                    numSam = 25;
                                }
                                break;
                            }
                            try { Thread.currentThread().sleep(numSam / (isFile ? 5 : 10)); } catch (InterruptedException e) {}

                            // At the end of a file, each filter gets a one-byte sample with flag
                            // 128 timed 10 ms after the last video time, then event -1 is sent and
                            // the reader stops.
                            if (isFile && randomAccessFile.getFilePointer() >= randomAccessFile.length()) {
                                for (int j = 0; j < filters.length; j++) {
                                    filters[j].putSample(new JSampleBuffer(new byte[1], -1, -1, videoTime + 10, videoSampleNumber + 1, -1, 128));
                                }
                                if (running6) sendEvent(-1);
                                running6 = false;
                            }
                            // An HTTP stream with no bytes available is given about one second, in
                            // ten 100 ms waits, before it is treated as ended in the same way.
                            if (!isFile && !closing && input.available() == 0) {
                                int counter = 0;
                                while (input.available() == 0 && counter++ < 10) {
                                    try { Thread.sleep(100); } catch (InterruptedException e) {}
                                }
                                if (input.available() == 0) {
                                    for (int j = 0; j < filters.length; j++) {
                                        filters[j].putSample(new JSampleBuffer(new byte[1], -1, -1, videoTime + 10, videoSampleNumber + 1, -1, 128));
                                    }
                                    if (running6) sendEvent(-1);
                                    running6 = false;
                                }
                            }
                            seeking = false;
                        }

                        // A loop exit that is not caused by a seek sends each existing track its
                        // own end-of-stream sample and event -1.
                        if (!closing) {
                            DSJUtils.logln(2, "MPEG4Source - read eof 0");
                            try {
                                if (videoSource != null) videoSource.putSample(new JSampleBuffer(new byte[1], -1, -1, videoTime + 10, videoSampleNumber + 1, -1, 128));
                                if (audioSource != null) audioSource.putSample(new JSampleBuffer(new byte[1], -1, -1, audioTime + 10, audioSampleNumber + 1, -1, 128));
                                sendEvent(-1);
                            } catch (Exception e) {DSJUtils.logln(1, "MPEG4Source - cant send eos");}
                        }
                    } catch (IndexOutOfBoundsException e) {
                        // Index errors, for example from a table shorter than the data, are
                        // printed and the outer loop tries again.
                        e.printStackTrace();
                    } catch (Exception e) {
                        if (e.toString().toLowerCase().indexOf("socket closed") < 0 && e.toString().toLowerCase().indexOf("stream closed") < 0
                                && e.toString().toLowerCase().indexOf("handle is invalid") < 0) {
                            e.printStackTrace();
                        }
                    }
                }
                // The input ended while the source was still running: event 11 is sent, the dump
                // file is closed in dump mode and the source is closed, which ends the outer loop.
                if (running6) {
                    sendEvent(11);

                    DSJUtils.logln(2, "MPEG4Source - read eof 2");
                    if (connected) try {dumpStream.close();} catch (IOException e) {}
                    closeSource(true);
                    try { Thread.sleep(1000); } catch (Exception e) {}
                }
            }
        }

        // positions sampleInfo on the chunk that starts at the given file offset, skipping bytes up to the next chunk
        final void seekToSample(int position) {
            // Video chunks are matched first, then audio; each scan assumes ascending offsets and
            // stops at the first larger one. A stream 4 bytes short of a table offset is accepted
            // by skipping those 4 bytes.
            int off = position;
            DSJUtils.logln(6, "get next " + off + " vI " + videoSampleIndex + " aI " + audioSampleIndex);

            // A negative position means the start of the sample data, the smaller first chunk
            // offset of the two tracks.
            if (off < 0) {
                if (chunkOffsets[0][0] < chunkOffsets[1][0]) off = chunkOffsets[0][0];
                else off = chunkOffsets[1][0];
            }
            sampleInfo[4] = 0;
            for (int i = 0; i < chunkOffsets[0].length && hasVideo; i++) {
                if (chunkOffsets[0][i] == off || chunkOffsets[0][i] - 4 == off) {
                    if (chunkOffsets[0][i] - 4 == off) {
                        DSJUtils.logln(4, "video, chunk offset error at: " + off + ", should be " + chunkOffsets[0][i]);
                        try {
                            for (int j = 0; j < 4; j++) {
                                if (isFile) randomAccessFile.read();
                                else input.read();
                            }
                        } catch (Exception e) {}
                        fileOffset += 4;
                    }
                    sampleInfo[0] = 0;
                    sampleInfo[1] = i;
                    sampleInfo[2] = chunkOffsets[0][i];
                    try {
                        sampleInfo[3] = chunkSizes[0][videoSampleIndex];
                    } catch (Exception e) {
                        sampleInfo[3] = chunkSizes[0][chunkSizes[0].length - 1];
                    }
                    sampleInfo[4] = 0;
                    // Logged once after a file seek so the actual chunk can be compared with the
                    // seek table's offset.
                    if (seekedFlag) {
                        DSJUtils.logln(5, "after seek " + sampleInfo[2] + " " + seekTable[0][1] + "  " + chunkCursor[0][1]);
                        if (sampleInfo[2] < seekTable[0][1]) {
                            DSJUtils.logln(5, "alert");
                        }
                        seekedFlag = false;
                    }
                    // With several stsc rows, the chunk counter is advanced after nextSampleCount
                    // has checked it against the current run's length.
                    if (sampleToChunk[0].length > 1) {
                        currentChunkSamples = nextSampleCount(0);
                        chunkCursor[0][1]++;
                        return;
                    }
                    currentChunkSamples = nextSampleCount(0);
                    return;
                }
                if (chunkOffsets[0][i] > off) break;
            }
            for (int i = 0; i < chunkOffsets[1].length && hasAudio; i++) {
                if (chunkOffsets[1][i] == off || chunkOffsets[1][i] - 4 == off) {
                    if (chunkOffsets[1][i] - 4 == off) {
                        DSJUtils.logln(4, "audio, chunk offset error at: " + off + ", should be " + chunkOffsets[1][i]);
                        try {
                            for (int j = 0; j < 4; j++) {
                                if (isFile) randomAccessFile.read();
                                else input.read();
                            }
                        } catch (Exception e) {}
                        fileOffset += 4;
                    }
                    sampleInfo[0] = 1;
                    sampleInfo[1] = i;
                    sampleInfo[2] = chunkOffsets[1][i];
                    try {
                        sampleInfo[3] = chunkSizes[1][audioSampleIndex];
                    } catch (Exception e) {
                        sampleInfo[3] = chunkSizes[1][chunkSizes[1].length - 1];
                    }
                    if (sampleToChunk[1].length > 1) {
                        currentChunkSamples = nextSampleCount(1);
                        chunkCursor[1][1]++;
                        return;
                    }
                    currentChunkSamples = nextSampleCount(1);
                    return;
                }
                if (chunkOffsets[1][i] > off) break;
            }
            // No chunk starts at this offset. The bytes up to the nearest following chunk of
            // either track are skipped, and the search is repeated there. For example, at 10000
            // with video next at 10040 and audio at 10020, 20 bytes are skipped and 10020 is
            // matched.
            int min = Integer.MAX_VALUE;
            for (int i = 0; i < chunkOffsets[0].length && hasVideo; i++) {
                if (chunkOffsets[0][i] > off) {
                    min = chunkOffsets[0][i];
                    break;
                }
            }
            for (int i = 0; i < chunkOffsets[1].length && hasAudio; i++) {
                if (chunkOffsets[1][i] > off) {
                    min = Math.min(min, chunkOffsets[1][i]);
                    break;
                }
            }
            if (min != Integer.MAX_VALUE) {
                DSJUtils.logln(2, "mismatch! cur.: " + off + ", should be: " + min);
            }
            // No chunk of either track lies ahead, so byteCount -1 ends streaming.
            if (min == Integer.MAX_VALUE) {
                byteCount = -1;
                return;
            }
            for (int i = 0; i < min - off; i++) {
                try {
                    if (isFile) randomAccessFile.read();
                    else input.read();
                } catch (Exception e) {}
                fileOffset++;
            }
            seekToSample(min);
        }

        private int nextSampleCount(int idx) {
            // When the chunks already taken from the current run equal its length, the next run's
            // first chunk minus this one's, the cursor moves to the next row. With runs (1, 10)
            // and (5, 5), after 4 chunks it moves to row 1 and returns 5. The last row's count is
            // used for every chunk beyond it.
            int currentChunk = chunkCursor[idx][0];
            int numSamplesInChunk;
            if (currentChunk + 1 < sampleToChunk[idx].length) {
                if (chunkCursor[idx][1] == sampleToChunk[idx][currentChunk + 1].firstChunk - sampleToChunk[idx][currentChunk].firstChunk) {
                    chunkCursor[idx][0]++;
                    chunkCursor[idx][1] = 0;
                }
                numSamplesInChunk = sampleToChunk[idx][chunkCursor[idx][0]].samplesPerChunk;
            } else numSamplesInChunk = sampleToChunk[idx][sampleToChunk[idx].length - 1].samplesPerChunk;

            DSJUtils.logln(6, "gnsic out: " + idx + " currentChunk: " + chunkCursor[idx][0] + " cnt in chunk: " + chunkCursor[idx][1] + ", num samples: " + numSamplesInChunk);
            return numSamplesInChunk;
        }

        /**
         * Queued samples are flushed first. The timestamp comes from the stts table for the
         * track's current index, adjusted by the seek offset and base time, and the result goes to
         * that track's filter. A failed put queues the buffer for the next call.
         */
        private JSampleBuffer sendSample(int length) {
            if (graphReady && sampleQueue.size() > 0) {
                // On OS version 7 or later, when a decoder filter with a particular name is in the
                // graph, the queued header sample is removed and running is cleared; the header
                // sample is then no longer resent before keyframes.
                if (DSEnvironment.getOSVersion() >= 7 && graph != null
                        && graph.findFilterByName("Microsoft DTV-DVD Video Decoder") != null) {
                    if (headerSample != null && sampleQueue.contains(headerSample)) {
                        sampleQueue.remove(headerSample);
                        DSJUtils.logln(6, "removed sps sample for MS DTV-DVD");
                    }
                    running = false;
                }
                while (sampleQueue.size() > 0) {
                    // Waits while a track's filter exists but is not yet in a graph, so the queue
                    // keeps its order.
                    if (videoSource != null && videoSource.getGraph() == null || audioSource != null && audioSource.getGraph() == null) {
                        try {Thread.currentThread().sleep(100);} catch (Exception e) {}
                        continue;
                    }
                    try {
                        JSampleBuffer queued;
                        if ((queued = (JSampleBuffer) sampleQueue.remove(0)).getMediaType().getMajorType() == 0) {
                            videoSource.putSample(queued);
                            continue;
                        }
                        audioSource.putSample(queued);
                    } catch (NullPointerException e) {break;}
                }
            }
            int refTime;
            if (sampleInfo[0] == 0) {
                // After a file seek, a sample whose table time equals videoTimeOffset gets
                // videoBaseTime. For example, with the filter at 5000 ms and an offset of 60000, a
                // sample at table time 60040 is stamped 5040.
                videoTime = timeForSample(0, videoSampleIndex);
                videoEndTime = videoTime;
                videoTime -= videoTimeOffset;
                // Each keyframe after the first sample is preceded by the header sample, timed
                // half a frame earlier and never below 0.
                if (sampleInfo[4] == 1 && headerSample != null && videoSampleIndex > 1) {
                    headerSample.setSampleTime((int) (videoTime > 0 ? videoTime - videoFrameTime / 2.0F : 0.0F));
                    if (running) {
                        try { videoSource.putSample(headerSample); } catch (Exception e) { sampleQueue.add(headerSample); }
                    }
                }
                refTime = videoBaseTime + videoTime;
            } else {
                audioTime = timeForSample(1, audioSampleIndex);
                audioEndTime = audioTime;
                audioTime -= audioTimeOffset;
                refTime = audioBaseTime + audioTime;
            }
            // Sample numbers count up per track and are never reset by a seek.
            int val = sampleInfo[0] == 0 ? videoSampleNumber++ : audioSampleNumber++;
            JSampleBuffer buffer = new JSampleBuffer(sampleBuffer, 0, length, refTime, val, -1, sampleInfo[4]);
            buffer.setMediaType(sampleInfo[0] == 0 ? videoType : audioType);
            try {
                if (sampleInfo[0] == 0) {
                    // Until the first keyframe after a seek, every video sample gets flag 4 added.
                    if (keyframePending)
                        buffer.setSampleFlags(buffer.getSampleFlags() | 4);
                    videoSource.putSample(buffer);
                } else {
                    audioSource.putSample(buffer);
                }
            } catch (Exception e) {
                sampleQueue.add(buffer);
            }
            return buffer;
        }

        /**
         * tkhd gives the track duration at offset 24 and the width and height at 80 and 84 as
         * 16.16 fixed-point values. A track counts as video when "vide" follows tkhd and the trak
         * has no "hint", and as audio when "soun" follows tkhd. Each parsed track gets its media
         * type, tables and a source filter. The edit list is read for every trak.
         */
        private void parseTrak(byte[] trak, int start, int length) {
            DSJUtils.logln(6, "found trak atom at: " + 0 + " size: " + length);

            boxPosition = DSJUtils.findFCC_BE(trak, "tkhd");
            if (boxPosition < 0) return;

            boxSize = DSJUtils.readInt(trak, boxPosition - 4);
            DSJUtils.dump(6, "found tkhd atom at: " + boxPosition + " size: " + boxSize, trak, boxPosition - 4, boxSize + 4);
            int lN = DSJUtils.readInt(trak, boxPosition + 24);

            int track = 0;
            // closing is set only during a seek re-parse, when the tracks and filters already
            // exist and only the sample tables are rebuilt.
            if (!closing) {
                if (DSJUtils.findFCC_BE(trak, "vide") > boxPosition && DSJUtils.findFCC_BE(trak, "hint") < 0) {
                    trackCount++;
                    hasVideo = true;
                    videoTrackIndex = (int) DSJUtils.fromFix(DSJUtils.readInt(trak, boxPosition + 80));
                    audioTrackIndex = (int) DSJUtils.fromFix(DSJUtils.readInt(trak, boxPosition + 84));
                    DSJUtils.logln(5, "Track duration " + lN + " width: " + videoTrackIndex + " height: " + audioTrackIndex);
                    videoType = new DSMediaType(0, 0, 0);
                    videoType.setWidth(videoTrackIndex);
                    videoType.setHeight(audioTrackIndex);

                    parseMediaHeader(0, trak);
                    // Without an mdhd timescale, the movie timescale is used for video.
                    if (timeScales[0] == 0) {
                        timeScales[0] = timeScale;
                        if (timeScale > 0) trackScales[0] = 1000.0F / timeScale;
                    }
                    parseSampleDescription(videoType, trak);

                    boxPosition = DSJUtils.findFCC_BE(trak, "avcC");
                    if (boxPosition != -1) {
                        boxSize = DSJUtils.readInt(trak, boxPosition - 4);
                        if (boxSize < 8 || boxSize > trak.length - (boxPosition - 4)) {
                            throw new IndexOutOfBoundsException("avcC size: " + boxSize);
                        }
                        DSJUtils.dump(6, "found avcC atom at: " + boxPosition + " size: " + boxSize, trak, boxPosition - 4, boxSize);
                        videoType.setFormatType(3);
                        // In the avcC record, the first parameter-set length sits at bytes 10 and
                        // 11 after the type, and the second set's length sits right after the
                        // first set and its count byte.
                        int spsL = (trak[boxPosition + 10] & 0xff) << 8 | trak[boxPosition + 11] & 0xff;
                        int ppsL = (trak[boxPosition + 13 + spsL] & 0xff) << 8 | trak[boxPosition + 14 + spsL] & 0xff;
                        // The format block has 16 leading bytes, then the record's six header
                        // bytes and the first set with its length, then the second set with its
                        // length; the count byte between them is left out. For example, set
                        // lengths of 25 and 4 fill bytes 16 to 48 and 49 to 54.
                        byte[] fb = new byte[16 + boxSize - 8 - 1];

                        System.arraycopy(trak, boxPosition + 4, fb, 16, spsL + 8);
                        System.arraycopy(trak, boxPosition + 4 + 6 + 2 + spsL + 1, fb, spsL + 24, ppsL + 2);
                        headerSample = new JSampleBuffer(fb, 16, fb.length, 0, 0, -1, 32);

                        videoType.setFormatBlock(fb);

                        try {
                            byte[] spsData = new byte[spsL + 2];
                            System.arraycopy(trak, boxPosition + 10, spsData, 0, spsL + 2);

                            BitstreamParser bs;
                            (bs = BitstreamParser.createForType(9)).setParserMode(1);
                            if (DSEnvironment.getDebugLevel() > 4) {
                                bs.parseInt(104, spsData, 3, spsData.length, -1);
                            }
                            // Because + binds tighter than <<, the width is (picWidth + 1) × 16.
                            // For example, 119 gives 1920. The height is also scaled by 2 -
                            // mbFrame.
                            int picWidth = bs.parseInt(104, spsData, 3, spsData.length, 8035);
                            int picHeight = bs.parseInt(104, spsData, 3, spsData.length, 8036);
                            int mbFrame = bs.parseInt(104, spsData, 3, spsData.length, 8037);
                            int cFlag;
                            // With cropping, the offsets are subtracted: twice each horizontal
                            // offset, and twice or four times each vertical one depending on
                            // mbFrame. For example, 68 × 16 = 1088 with vertical offsets adding up
                            // to 4, doubled to 8, gives 1080.
                            if ((cFlag = bs.parseInt(104, spsData, 3, spsData.length, 8040)) <= 0) {
                                videoType.setWidth(picWidth + 1 << 4);
                                videoType.setHeight((picHeight + 1 << 4) * (2 - mbFrame));
                            } else {
                                int fOff = 2 * bs.parseInt(104, spsData, 3, spsData.length, 8041);
                                int sOff = 2 * bs.parseInt(104, spsData, 3, spsData.length, 8042);
                                videoType.setWidth((picWidth + 1 << 4) - (fOff + sOff));
                                int fOffB;
                                int sOffB;
                                if (mbFrame > 0) {
                                    fOffB = 2 * bs.parseInt(104, spsData, 3, spsData.length, 8043);
                                    sOffB = 2 * bs.parseInt(104, spsData, 3, spsData.length, 8044);
                                } else {
                                    fOffB = 4 * bs.parseInt(104, spsData, 3, spsData.length, 8043);
                                    sOffB = 4 * bs.parseInt(104, spsData, 3, spsData.length, 8044);
                                }
                                videoType.setHeight((picHeight + 1 << 4) * (2 - mbFrame) - (fOffB + sOffB));
                            }
                        } catch (Exception e) {}

                        try {
                            // The two ints after the pasp type are stored as extended fields 11
                            // and 12, but only when greater than 1.
                            boxPosition = DSJUtils.findFCC_BE(trak, "pasp");
                            if (boxPosition > 0) {
                                int ax = DSJUtils.readInt(trak, boxPosition + 4);
                                int ay = DSJUtils.readInt(trak, boxPosition + 8);
                                DSJUtils.logln(5, "'pasp' atom found, ax: " + ax + ", ay: " + ay);
                                if (ax > 1) videoType.setExtendedField(11, ax);
                                if (ay > 1) videoType.setExtendedField(12, ay);
                            }
                        } catch (Exception e) {}
                    } else {
                        // Without avcC, a header start found in the stsd data is copied after 16
                        // leading bytes as the format block, and the dimensions come from the
                        // parsed header.
                        DSJUtils.logln(3, "no avcC atom found");
                        byte[] stsdAtom = atomParser.getAtom("stsd", trak, 0).getData();
                        BitstreamParser bS = BitstreamParser.createForType(4);
                        int hI;
                        if (stsdAtom != null && (hI = bS.getNextHeaderStart(1, stsdAtom, 0, stsdAtom.length)) > 0) {
                            videoType.setFormatType(3);
                            byte[] fb = new byte[16 + (stsdAtom.length - 3 - hI)];
                            System.arraycopy(stsdAtom, hI, fb, 16, fb.length - 16);
                            videoType.setFormatBlock(fb);
                            byte[] ext;
                            if ((ext = bS.getHeader(16, stsdAtom, hI, stsdAtom.length)) != null) {
                                videoTrackIndex = bS.parseInt(16, ext, 0, ext.length, 4321);
                                audioTrackIndex = bS.parseInt(16, ext, 0, ext.length, 4322);
                                videoType.setWidth(videoTrackIndex);
                                videoType.setHeight(audioTrackIndex);
                            }
                        }
                    }
                    boxPosition = DSJUtils.findFCC_BE(trak, "stbl");
                    if (boxPosition != -1) {
                        boxSize = DSJUtils.readInt(trak, boxPosition - 4);
                        parseSampleTables(0, trak, boxPosition);
                        // Average frame time is the tkhd duration in ms over the number of size
                        // entries. For example, 60000 ticks at 600 over 2500 samples give 40 ms
                        // and a rate of 25.
                        videoFrameTime = lN * (1000.0F / timeScale) / chunkSizes[0].length;
                        videoType.setFrameTime((int) videoFrameTime);
                        videoType.setFrameRate(1000.0F / videoFrameTime);
                        DSJUtils.logln(6, "Frame time / rate " + (int) videoFrameTime + ", " + 1000.0F / videoFrameTime);
                    }

                    DSJUtils.logln(3, videoType.toString());

                    // The header sample goes to the front of the queue so it reaches the decoder
                    // before any sample queued earlier.
                    if (headerSample != null) {
                        headerSample.setMediaType(videoType);
                        if (sampleQueue.size() == 0) sampleQueue.add(headerSample);
                        else sampleQueue.insertElementAt(headerSample, 0);
                    }
                    createSourceFilter(videoType);
                } else if (DSJUtils.findFCC_BE(trak, "soun") > boxPosition) {
                    track = 1;
                    trackCount++;
                    hasAudio = true;
                    audioType = new DSMediaType(1, 0, 0);

                    parseMediaHeader(1, trak);
                    parseSampleDescription(audioType, trak);
                    boxPosition = DSJUtils.findFCC_BE(trak, "stbl");
                    boxSize = DSJUtils.readInt(trak, boxPosition - 4);
                    parseSampleTables(1, trak, boxPosition);
                    // Audio frame time is found the same way and truncated; for example, 100000 ms
                    // over 4300 samples gives 23.
                    audioFrameTime = (int) (lN * (1000.0F / timeScale) / chunkSizes[1].length);
                    audioType.setFrameTime(audioFrameTime);
                    DSJUtils.logln(3, "Track duration " + lN + " audio frametime: " + audioFrameTime);
                    DSJUtils.logln(3, audioType.toString());
                    createSourceFilter(audioType);
                } else if (DSJUtils.findFCC_BE(trak, "hint") <= boxPosition && DSJUtils.findFCC_BE(trak, "musi") > boxPosition) {
                }
            } else {
                // re-parse after a seek: only the sample tables are rebuilt
                int forType = -1;
                // The slot is chosen from the handler type alone; tkhd has no bearing on it here.
                if (DSJUtils.findFCC_BE(trak, "vide") > 0 && DSJUtils.findFCC_BE(trak, "hint") < 0) {
                    forType = 0;
                } else if (DSJUtils.findFCC_BE(trak, "soun") > 0) {
                    forType = 1;
                }

                boxPosition = DSJUtils.findFCC_BE(trak, "stbl");
                boxSize = DSJUtils.readInt(trak, boxPosition - 4);
                parseSampleTables(forType, trak, boxPosition);
            }
            boxPosition = DSJUtils.findFCC_BE(trak, "elst");
            if (boxPosition > 0) {
                boxSize = DSJUtils.readInt(trak, boxPosition - 4);
                // The elst entry count is at offset 8 and the entries start at 12, each 12 bytes.
                int numLists = DSJUtils.readInt(trak, boxPosition + 8);
                DSJUtils.logln(6, "got an editlist, num edits: " + numLists);
                parseEditLists(track, trak, boxPosition + 12, numLists);
            }
        }

        /**
         * mdhd gives the track timescale at 16 bytes after the type and the duration at 20. The
         * timescale also sets trackScales. The hdlr name is logged only.
         */
        private void parseMediaHeader(int forType, byte[] trak) {
            boxPosition = DSJUtils.findFCC_BE(trak, "mdhd");
            if (boxPosition > 0) {
                boxSize = DSJUtils.readInt(trak, boxPosition - 4);
                boxPosition += 16;
                timeScales[forType] = DSJUtils.readInt(trak, boxPosition);
                if (forType == 0 && timeScales[0] > 0) trackScales[0] = 1000.0F / timeScales[0];
                if (forType == 1 && timeScales[1] > 0) trackScales[1] = 1000.0F / timeScales[1];
                boxPosition += 4;
                mediaDurations[forType] = DSJUtils.readInt(trak, boxPosition);
                boxPosition += 4;

                short lang = DSJUtils.readShort(trak, boxPosition);
                boxPosition += 2;
                short quality = DSJUtils.readShort(trak, boxPosition);
                boxPosition += 2;
                DSJUtils.logln(6, forType + " mediaTimeScale: " + timeScales[forType] + ", mediaDuration: " + mediaDurations[forType] + ", lang: " + lang + ", quality: " + quality);
            }

            boxPosition = DSJUtils.findFCC_BE(trak, "hdlr");
            if (boxPosition > 0) {
                boxSize = DSJUtils.readInt(trak, boxPosition - 4);
                byte[] hdlrName;
                // The name length is the hdlr size minus 32, clamped to what the trak holds, so a
                // short or truncated box logs nothing.
                if ((hdlrName = new byte[Math.max(0, Math.min(boxSize - 32, trak.length - (boxPosition + 28)))]).length > 0) {
                    System.arraycopy(trak, boxPosition + 28, hdlrName, 0, hdlrName.length);
                    DSJUtils.logln(6, new String(hdlrName));
                }
            }
        }

        private void parseSampleDescription(DSMediaType vType, byte[] trak) {
            boxPosition = DSJUtils.findFCC_BE(trak, "stsd");
            boxSize = DSJUtils.readInt(trak, boxPosition - 4);
            DSJUtils.dump(6, "SampleDescription: ", trak, boxPosition - 4, boxSize);
            // Walks every sample description; each entry's format code chooses the subtype, and a
            // code with no special case is used as the subtype as it stands.
            int nH = DSJUtils.readInt(trak, boxPosition + 8);
            boxPosition += 12;

            for (int numEntries = 0; numEntries < nH; numEntries++) {
                int sdSize = DSJUtils.readInt(trak, boxPosition);
                DSJUtils.logln(6, "SDSize: " + sdSize);

                boxPosition += 4;
                int token;
                // ".mp3" and "mp4a" as little endian fourcc
                if ((token = DSJUtils.readInt_LE(trak, boxPosition)) == 863005998) {
                    vType.setSubType(85);
                } else if (token == 1630826605) {
                    vType.setSubType(255);
                } else {
                    vType.setSubType(token);
                }

                // On OS version 7 or later, the lower-case avc1 code is replaced by the upper-case
                // AVC1 subtype.
                if (DSEnvironment.getOSVersion() >= 7 && token == DSJUtils.subTypeFromFCC("avc1")) {
                    vType.setSubType(DSJUtils.subTypeFromFCC("AVC1"));
                }

                DSJUtils.logln(6, "Format: " + token + " " + DSJUtils.toFCC(token));

                // Fixed fields are skipped by their byte widths; for video only the bit depth is
                // kept.
                boxPosition += 10;
                DSJUtils.logln(6, "Index: " + DSJUtils.readShort(trak, boxPosition));
                boxPosition += 2;
                short version = DSJUtils.readShort(trak, boxPosition);
                boxPosition += 2;
                DSJUtils.readShort(trak, boxPosition);
                boxPosition += 2;
                DSJUtils.readInt(trak, boxPosition);
                boxPosition += 4;
                if (vType.getMajorType() == 0) {
                    DSJUtils.readInt(trak, boxPosition);
                    boxPosition += 4;
                    DSJUtils.readInt(trak, boxPosition);
                    boxPosition += 4;
                    DSJUtils.readShort(trak, boxPosition);
                    boxPosition += 2;
                    DSJUtils.readShort(trak, boxPosition);
                    boxPosition += 2;
                    DSJUtils.readInt(trak, boxPosition);
                    boxPosition += 4;
                    DSJUtils.readInt(trak, boxPosition);
                    boxPosition += 4;
                    DSJUtils.readInt(trak, boxPosition);
                    boxPosition += 4;
                    DSJUtils.readShort(trak, boxPosition);
                    boxPosition += 2;
                    boxPosition += 32;
                    vType.setBitDepth(DSJUtils.readShort(trak, boxPosition));
                    boxPosition += 2;
                    DSJUtils.readShort(trak, boxPosition);
                } else if (vType.getMajorType() == 1) {
                    short cNum;
                    // A channel count of 3 is reported as 6.
                    if ((cNum = DSJUtils.readShort(trak, boxPosition)) == 3) {
                        cNum = 6;
                    }
                    vType.setNumChannels(cNum);
                    boxPosition += 2;
                    vType.setBitDepth(DSJUtils.readShort(trak, boxPosition));
                    boxPosition += 2;
                    short compID;
                    // A compression id of -2, written here as 65534, is logged as VBR audio.
                    if ((compID = DSJUtils.readShort(trak, boxPosition)) == (short) 65534) {
                        DSJUtils.logln(6, "VBR audio");
                    }
                    boxPosition += 2;
                    DSJUtils.readShort(trak, boxPosition);
                    boxPosition += 2;
                    // The sample rate is the integer part of the 16.16 value; it becomes the audio
                    // timescale only when mdhd gave none.
                    int sampleRate = (int) DSJUtils.readLong(trak, boxPosition, 2);
                    if (timeScales[1] == 0) {
                        timeScales[1] = sampleRate;
                        if (timeScales[1] > 0) trackScales[1] = 1000.0F / timeScales[1];
                    }
                    vType.setSampleRate(sampleRate);
                    boxPosition += 4;
                    // For this code, the bitrate is parsed from the 22-byte block that starts with
                    // signature.
                    if (token == 863005998) {
                        byte[] mp3Header = new byte[22];
                        System.arraycopy(signature, 0, mp3Header, 0, 4);
                        vType.setFormatBlock(mp3Header);
                        vType.setBitRate(BitstreamParser.createForType(3).parseInt(30, vType.getFormatBlock(), 3004));
                    } else if (token == 1630826605) {
                        boxPosition = DSJUtils.findFCC_BE(trak, "esds");
                        boxSize = DSJUtils.readInt(trak, boxPosition - 4);
                        byte[] esdsAtom = new byte[7];
                        // position of the decoder config depends on the esds layout
                        int start = 22;
                        // Boxes of any size not listed use offset 22.
                        switch (boxSize) {
                            case 39:
                            case 42:
                            case 44:
                                start = 30;
                                break;
                            case 47:
                                start = 36;
                                break;
                            case 48:
                            case 50:
                            case 51:
                            case 54:
                                start = 39;
                                break;
                            default:
                                break;
                        }
                        // Seven bytes from the chosen offset form the format block, and the sample
                        // rate is parsed from them.
                        System.arraycopy(trak, boxPosition + start, esdsAtom, 0, esdsAtom.length);
                        vType.setFormatBlock(esdsAtom);
                        DSJUtils.dump(6, "AAC esds ", esdsAtom, 0, esdsAtom.length);
                        vType.setSampleRate(BitstreamParser.createForType(5).parseInt(2, esdsAtom, 0, esdsAtom.length, 5202));
                    }
                    // Version 1 entries carry 16 more bytes.
                    if (version == 1) {
                        boxPosition += 16;
                    }
                }
            }
        }

        /**
         * Reads stts, stss, stsc, stsz and stco from the trak buffer and fills a placeholder for
         * each table that is absent. Once the offsets are known, it builds the chunk and sample
         * tree. The return value, the end of stco or off when stco is missing, is not used by
         * parseTrak.
         */
        private int parseSampleTables(int forType, byte[] trak, int off) {
            boxPosition = DSJUtils.findFCC_BE(trak, "stts");
            if (boxPosition >= 0) {
                boxSize = DSJUtils.readInt(trak, boxPosition - 4);
                int sampleNr = DSJUtils.readInt(trak, boxPosition + 8);
                DSJUtils.logln(6, "Time-to-sample atom, nr. entries: " + sampleNr + " timescale " + timeScales[hasVideo ? forType : 0]);
                parseTimeToSample(forType, trak, boxPosition + 12, sampleNr);
            } else timeToSample[forType] = new TimeToSampleEntry[] { new TimeToSampleEntry(0, 0) };

            boxPosition = DSJUtils.findFCC_BE(trak, "stss");
            if (boxPosition >= 0) {
                boxSize = DSJUtils.readInt(trak, boxPosition - 4);
                int keyframes = DSJUtils.readInt(trak, boxPosition + 8);
                DSJUtils.logln(6, "Sync sample atom, numKeyFrames: " + keyframes);
                parseSyncSamples(forType, trak, boxPosition + 12, keyframes);
            } else syncSamples[forType] = new int[] { -1 };

            boxPosition = DSJUtils.findFCC_BE(trak, "stsc");
            if (boxPosition >= 0) {
                boxSize = DSJUtils.readInt(trak, boxPosition - 4);
                int chunkNr = DSJUtils.readInt(trak, boxPosition + 8);
                DSJUtils.logln(6, "Sample-to-Chunk atom, numChunks: " + chunkNr);
                parseSampleToChunk(forType, trak, boxPosition + 12, chunkNr);
            } else sampleToChunk[forType] = new SampleToChunkEntry[] { new SampleToChunkEntry(0, 0, 0, 0, 0) };

            boxPosition = DSJUtils.findFCC_BE(trak, "stsz");
            if (boxPosition >= 0) {
                boxSize = DSJUtils.readInt(trak, boxPosition - 4);
                int sampleSize = DSJUtils.readInt(trak, boxPosition + 8);
                int numEntries = DSJUtils.readInt(trak, boxPosition + 12);

                DSJUtils.logln(6, "sample size atom, nr. entries: " + numEntries + "  " + boxPosition + " " + (trak.length - boxPosition));
                int rV = 0;
                // A 20-byte stsz has a header, version, size and count but no table, so every
                // sample has the uniform size and the table gets one entry.
                if (boxSize == 20) {
                    DSJUtils.logln(6, "uniform size: " + sampleSize);
                    chunkSizes[forType] = new int[1];
                    chunkSizes[forType][0] = sampleSize;
                    maxSampleLength = sampleSize;
                } else {
                    // A size table longer than the trak buffer makes checkEntries throw. The rest
                    // is read from the input after a bound check against remainingBytes, and a
                    // further buffer is read and searched for mdat.
                    try {
                        rV = readSampleSizes(forType, trak, boxPosition + 16, numEntries);
                    } catch (Exception e) {
                        // size table exceeds the trak buffer, read the rest from the stream
                        if (numEntries < 0 || ((long) numEntries << 2) - (trak.length - (boxPosition + 16)) > remainingBytes()) {
                            throw new IndexOutOfBoundsException("stsz entries: " + numEntries);
                        }
                        byte[] shiftB = new byte[numEntries << 2];

                        DSJUtils.dump(2, "exc. on read size: ", trak, 0, trak.length);
                        System.arraycopy(trak, boxPosition + 16, shiftB, 0, trak.length - (boxPosition + 16));
                        readPosition = trak.length - (boxPosition + 16);
                        try {
                            while (readPosition < shiftB.length) {
                                if (isFile) byteCount = randomAccessFile.read(shiftB, readPosition, shiftB.length - readPosition);
                                else byteCount = input.read(shiftB, readPosition, shiftB.length - readPosition);
                                readPosition += byteCount;
                                fileOffset += byteCount;
                            }
                            rV = readSampleSizes(forType, shiftB, 0, numEntries);
                            if (isFile) fileOffset += randomAccessFile.read(readBuffer, 0, readBuffer.length);
                            else fileOffset += input.read(readBuffer, 0, readBuffer.length);
                            mdatOffset = DSJUtils.findFCC_BE(readBuffer, "mdat");
                            DSJUtils.dump(7, "2nd read: " + mdatOffset, readBuffer, 0, readBuffer.length);
                        } catch (Exception ex) { ex.printStackTrace(); }
                    }
                    // A result of -1 means an entry was 0 or above 1,000,000; sizes before it stay
                    // stored and the box is dumped.
                    if (rV < 0) {
                        DSJUtils.dump(7, "STSZ: ", trak, boxPosition - 4, boxSize + 4);
                    }
                }
            } else chunkSizes[forType] = new int[] { 0 };
            boxPosition = DSJUtils.findFCC_BE(trak, "stco");
            if (boxPosition >= 0) {
                boxSize = DSJUtils.readInt(trak, boxPosition - 4);
                int chunkOffsetNr = DSJUtils.readInt(trak, boxPosition + 8);
                DSJUtils.logln(6, "Chunk offset atom, nr. entries: " + chunkOffsetNr);
                try {
                    parseChunkOffsets(forType, trak, boxPosition + 12, chunkOffsetNr);
                } catch (Exception e) {
                    DSJUtils.dump(2, "exc. on read chunkOffset: ", trak, boxPosition, trak.length - boxPosition);
                    if (chunkOffsetNr < 0 || ((long) chunkOffsetNr << 2) - (trak.length - (boxPosition + 12)) > remainingBytes()) {
                        throw new IndexOutOfBoundsException("stco entries: " + chunkOffsetNr);
                    }
                    byte[] shiftB = new byte[chunkOffsetNr << 2];
                    System.arraycopy(trak, boxPosition + 12, shiftB, 0, trak.length - (boxPosition + 12));
                    readPosition = trak.length - (boxPosition + 12);
                    try {
                        while (readPosition < shiftB.length) {
                            if (isFile) byteCount = randomAccessFile.read(shiftB, readPosition, shiftB.length - readPosition);
                            else byteCount = input.read(shiftB, readPosition, shiftB.length - readPosition);
                            readPosition += byteCount;
                            fileOffset += byteCount;
                        }
                        parseChunkOffsets(forType, shiftB, 0, chunkOffsetNr);
                    } catch (Exception ex) {}
                }
                // The tree needs offsets, sizes and runs together, so it is built only once stco
                // is read.
                buildSampleTable(forType);
            } else chunkOffsets[forType] = new int[] { Integer.MAX_VALUE };
            // boxPosition is negative only when stco was missing.
            if (boxPosition < 0) return off;
            return boxPosition + boxSize;
        }

        /**
         * For a file, the bytes left after the file pointer. For HTTP, the whole content length,
         * or the largest long when the server gave none. 0 if the file cannot be measured.
         */
        private long remainingBytes() {
            try {
                if (isFile) return randomAccessFile.length() - randomAccessFile.getFilePointer();
            } catch (IOException e) {
                return 0L;
            }
            int len = connection.getContentLength();
            return len > 0 ? len : Long.MAX_VALUE;
        }

        /**
         * Rejects a negative count or more entries than fit after off. For example, 100 bytes from
         * offset 20 hold at most 10 entries of 8 bytes.
         */
        private void checkEntries(byte[] data, int off, int numEntries, int entrySize) {
            if (numEntries < 0 || numEntries > Math.max(0, data.length - off) / entrySize) {
                throw new IndexOutOfBoundsException("entry count: " + numEntries);
            }
        }

        /**
         * stts rows are 8 bytes: sample count, then duration.
         */
        private void parseTimeToSample(int forType, byte[] trak, int off, int numEntries) {
            checkEntries(trak, off, numEntries, 8);
            timeToSample[forType] = new TimeToSampleEntry[numEntries];
            int idx = off;
            for (int i = 0; i < numEntries; i++) {
                timeToSample[forType][i] = new TimeToSampleEntry(DSJUtils.readInt(trak, idx), DSJUtils.readInt(trak, idx + 4));
                DSJUtils.logln(6, "TTS " + i + " " + timeToSample[forType][i].toString());
                idx += 8;
            }
        }

        // presentation time in ms of the given sample
        final int timeForSample(int forType, int sample) {
            int sampleCount = 0;
            int off = 0;
            // With a single stts row, time is sample × duration × ms per tick. For example, sample
            // 25 with a duration of 1024 at 44100 gives 25600 / 44.1, truncated to 580.
            if (timeToSample[forType].length == 1) {
                return (int) (sample * timeToSample[forType][0].sampleDuration * trackScales[forType]);
            }
            // Otherwise whole runs are added up until the run that holds the sample; -1 means the
            // sample lies beyond every run.
            for (int i = 0; i < timeToSample[forType].length; i++) {
                if (sampleCount + timeToSample[forType][i].sampleCount > sample) {
                    return (int) ((off + (sample - sampleCount) * timeToSample[forType][i].sampleDuration) * trackScales[forType]);
                }
                sampleCount += timeToSample[forType][i].sampleCount;
                off += timeToSample[forType][i].sampleCount * timeToSample[forType][i].sampleDuration;
            }
            return -1;
        }

        /**
         * Sync sample numbers are stored as read; callers compare them with 1-based indexes.
         */
        private void parseSyncSamples(int forType, byte[] trak, int off, int numEntries) {
            checkEntries(trak, off, numEntries, 4);
            syncSamples[forType] = new int[numEntries];
            int idx = off;
            for (int i = 0; i < numEntries; i++) {
                syncSamples[forType][i] = DSJUtils.readInt(trak, idx);
                idx += 4;
            }
        }

        /**
         * A row with the same first chunk as the one before is overwritten by the next row, so the
         * earlier of the two is kept. The array is then shortened. For example, first chunks 1, 1
         * and 5 leave rows 1 and 5. chunkCursor is reset here for the slot.
         */
        private void parseSampleToChunk(int forType, byte[] trak, int off, int numEntries) {
            int sSC = 0;
            checkEntries(trak, off, numEntries, 12);
            sampleToChunk[forType] = new SampleToChunkEntry[numEntries];
            int idx = off;
            int i = 0;
            for (int e = 0; e < numEntries; e++, i++) {
                sampleToChunk[forType][i] = new SampleToChunkEntry(DSJUtils.readInt(trak, idx), DSJUtils.readInt(trak, idx + 4), DSJUtils.readInt(trak, idx + 8), sSC, forType);

                sSC += DSJUtils.readInt(trak, idx + 4);
                if (i > 0 && sampleToChunk[forType][i].firstChunk == sampleToChunk[forType][i - 1].firstChunk) {
                    DSJUtils.logln(3, "double entry in stc table, removing");
                    i--;
                }
                idx += 12;
            }
            if (i < numEntries) {
                SampleToChunkEntry[] kept = new SampleToChunkEntry[i];
                System.arraycopy(sampleToChunk[forType], 0, kept, 0, i);
                sampleToChunk[forType] = kept;
            }

            chunkCursor[forType] = new int[3];
        }

        /**
         * Offsets are read as 32-bit ints from stco.
         */
        private void parseChunkOffsets(int forType, byte[] trak, int off, int numEntries) {
            checkEntries(trak, off, numEntries, 4);
            chunkOffsets[forType] = new int[numEntries];
            int idx = off;
            for (int i = 0; i < numEntries; i++) {
                chunkOffsets[forType][i] = DSJUtils.readInt(trak, idx);
                idx += 4;
            }
            DSJUtils.logln(6, "1 st chunk at " + chunkOffsets[forType][0]);
        }

        /**
         * Also raises maxSampleLength, which sizes sampleBuffer.
         */
        private int readSampleSizes(int forType, byte[] trak, int off, int numEntries) {
            checkEntries(trak, off, numEntries, 4);
            chunkSizes[forType] = new int[numEntries];
            int idx = off;
            for (int i = 0; i < numEntries; i++) {
                chunkSizes[forType][i] = DSJUtils.readInt(trak, idx);
                if (chunkSizes[forType][i] == 0 || chunkSizes[forType][i] > 1000000) {
                    DSJUtils.logln(3, "error reading size table: " + chunkSizes[forType][i]);
                    return -1;
                }
                maxSampleLength = Math.max(maxSampleLength, chunkSizes[forType][i]);
                idx += 4;
            }
            return numEntries;
        }

        /**
         * Each entry holds a track duration, a media time and a 16.16 rate.
         */
        private void parseEditLists(int forType, byte[] trak, int off, int numEntries) {
            checkEntries(trak, off, numEntries, 12);
            editLists[forType] = new EditListEntry[numEntries];
            int idx = off;
            for (int i = 0; i < numEntries; i++) {
                editLists[forType][i] = new EditListEntry(DSJUtils.readInt(trak, idx), DSJUtils.readInt(trak, idx + 4), DSJUtils.fromFix(DSJUtils.readInt(trak, idx + 8)));
                DSJUtils.logln(6, editLists[forType][i].toString());
                idx += 12;
            }
        }

        // placeholder tables for a missing track
        private void buildEmptyTables() {
            // Slot 0 is filled only when there is no video, and the loop returns before slot 1
            // when audio exists.
            for (int i = 0; i < 2; i++) {
                if (i != 0 || !hasVideo) {
                    if (i == 1 && hasAudio) return;
                    chunkOffsets[i] = new int[] { Integer.MAX_VALUE };
                    chunkSizes[i] = new int[] { 0 };
                    sampleToChunk[i] = new SampleToChunkEntry[] { new SampleToChunkEntry(0, 0, 0, 0, 0) };
                    syncSamples[i] = new int[] { -1 };
                    timeToSample[i] = new TimeToSampleEntry[] { new TimeToSampleEntry(0, 0) };
                }
            }
        }

        /**
         * Each stsc row except the last gets one chunk per chunk in its run, with file offsets
         * taken in order from chunkOffsets and consecutive sample sizes. For example, runs (1, 10)
         * and (5, 5) with 60 sizes give row 0 four chunks of 10 samples, 0 to 39, while the last
         * row gets none.
         */
        private void buildSampleTable(int forType) {
            int cI = 0;
            int mSI = 0;
            for (int i = 0; i < sampleToChunk[forType].length - 1; i++) {
                int chSp = sampleToChunk[forType][i + 1].firstChunk - sampleToChunk[forType][i].firstChunk;
                for (int j = 0; j < chSp; j++) {
                    ChunkInfo ch = sampleToChunk[forType][i].addChunk(i, j, chunkOffsets[forType][cI]);
                    // Adding stops when the size table runs out, so a uniform stsz yields only its
                    // first sample.
                    for (int k = 0; k < sampleToChunk[forType][i].samplesPerChunk && mSI <= chunkSizes[forType].length - 1; k++) {
                        ch.addSample(mSI, chunkSizes[forType][mSI++]);
                    }
                    cI++;
                    ch.finishSamples();
                }
                sampleToChunk[forType][i].finishChunks();
            }
        }
    }
}
