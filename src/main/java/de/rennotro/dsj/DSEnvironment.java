/*
 * Holds process-wide static state for a native media library binding. loadDLL loads the native
 * library once and sets the environment flags, the process id and the temporary directory. It also
 * reads the XML setup document, registers a shutdown hook and clears out temporary directories
 * left by processes that are no longer running. Most public entry points call loadDLL before any
 * native method. Native code calls back into nativeCallback, stillCallback and nativeLog, which
 * find their target graph by id in activeGraphs. Preferences are read from xmlSetup, and
 * storePreference writes them to the setup file and then reloads it.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.ext.Registry;
import de.rennotro.dsj.xml.XMLUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DSEnvironment provides global environment settings like locations for setup and debug files.
 * It also provides some general helper methods (like a category based filter list). 
 * <br>
 * Note that, although used like one, DSEnvironment is not a singleton class.
 **/

public class DSEnvironment {
	/**
	 * Null makes loadDLL use System.loadLibrary with the library search path; otherwise
	 * System.load is given this path.
	 */
	private static String dllPath = null;

	/**
	 * Underscore-separated major_minor_maintenance string, which getVersionCode splits into bit
	 * fields.
	 */
	private static String jarVersion = "0_8_63";
    private static String roundTripCodepage = "none";
	/**
	 * Replaced only when the native side accepts a new codepage in setProperty;
	 * getProperty(SP_CODEPAGE) returns it.
	 */
	private static String codepage = "UTF-16";
	
	/**
	 * Becomes true only after a successful native load. A failed load leaves it false, so the next
	 * loadDLL call retries the whole setup.
	 */
	private static boolean libLoaded = false;
	
	/**
	 * xmlChanged tells the shutdown hook to save the setup. logDllPrefix records whether the last
	 * native log call ended a line, so a prefix is written only at line starts. aacOverridden
	 * records that loadDLL changed the registry value, so the hook restores it.
	 */
	static boolean xmlChanged = false, logDllPrefix = true, aacOverridden = false;
	/**
	 * All four are filled in by loadDLL and combined into bits by getEnvironmentFlags, so they
	 * read false before the first load.
	 */
	private static boolean isApplet = false, isInternetExplorer= false, isWebStart = false, is64Bit = false;

	/**
	 * requestedDebugLevel is the level after the registration cap, and debugLevel is that value
	 * masked to its low three bits. osVersion is -1 until getOSVersion caches it.
	 */
	private static int debugLevel = 0, requestedDebugLevel = 0, registrationState = 0, osVersion = -1, processId = 0, logFlags = 0;
	/**
	 * Holds the third unlock code; getService uses only its low 32 bits.
	 */
	private static long unlockKey = 0;
	/**
	 * setupPath may be relative and is resolved in getSetupPath. loadDLL overwrites tmpDir with
	 * the native library's value.
	 */
	private static String setupPath = "dsj.xml", tmpDir = System.getProperty("java.io.tmpdir");
	/**
	 * Captured in loadDLL and used as the starting point of the class-loader walks in getCodeBase
	 * and loadWebLicense.
	 */
	private static ClassLoader contextClassLoader;
	
	/**
	 * Null until loadDLL parses the setup file, and it stays null if parsing fails. The preference
	 * readers catch the resulting exceptions and return "unknown".
	 */
	static Document xmlSetup;
    /**
     * Graphs are matched by their native id in getGraph and nativeCallback, and the shutdown hook
     * empties the list while disposing them.
     */
    static Vector activeGraphs = new Vector();
    /**
     * Device name strings, compared by substring in registerDeviceUse and unregisterCaptureDevice.
     */
    private static Vector captureDevices = new Vector();
    
    /**
     * Null means no default. loadDLL sets it from the hex "BGColor" preference.
     */
    private static Color defaultBackground = null;
	/**
	 * Created lazily by schedule and cancelled by the shutdown hook.
	 */
	static Timer timer;
	/**
	 * Only one message can be pending: a later unmatched callback replaces an unread one.
	 */
	private static CallbackResult pendingCallback;

	/** Codepage (String) */
	public static final int SP_CODEPAGE = 1;
	/** Path for temporary files (String). */
	public static final int SP_TMP_DIR  =  2;
	/** Directory for persisted filter states (String). */	
	public static final int SP_FILTERSTATE_DIR = 10;
	/** Per-process temporary directory (String). */	
	public static final int SP_PROCESS_DIR = 11;
	
	/** Log flag: add timestamps. */
	public static final int LF_TIMESTAMP = 1;
	/** Log flag: append to the log file. */
	public static final int LF_APPEND = 2;
	
	
	// Filter categories for getFilters(int)
	public static final int CLSID_AudioInputDeviceCategory = 0;
	/**
	 * Each category constant is the index of its name in filterCategories and is passed unchanged
	 * to nativeGetFilters. For example, CLSID_VideoCompressorCategory 8 names "VideoCompressors".
	 */
	public static final int CLSID_AudioCompressorCategory = 1;
	public static final int CLSID_AudioRendererCategory = 2;
	public static final int CLSID_DeviceControlCategory = 3;
	public static final int CLSID_LegacyAmFilterCategory = 4;
	public static final int CLSID_TransmitCategory = 5;
	public static final int CLSID_MidiRendererCategory = 6;
	public static final int CLSID_VideoInputDeviceCategory = 7;
	public static final int CLSID_VideoCompressorCategory = 8;
	public static final int CLSID_VideoEffects1Category = 9;
	public static final int CLSID_VideoEffects2Category = 10;
	public static final int AM_KSCATEGORY_CAPTURE = 11;
	public static final int AM_KSCATEGORY_CROSSBAR = 12;
	public static final int AM_KSCATEGORY_RENDER = 13;
	public static final int AM_KSCATEGORY_SPLITTER = 14;
	public static final int AM_KSCATEGORY_TVAUDIO = 15;
	public static final int AM_KSCATEGORY_TVTUNER = 16;
	public static final int AM_KSCATEGORY_VBICODEC = 17;
	public static final int CLSID_ActiveMovieCategories = 18;
	public static final int CLSID_CPCAFiltersCategory = 19;

	public static final int KSCATEGORY_BDA_NETWORK_PROVIDER = 20;
	public static final int KSCATEGORY_BDA_RECEIVER_COMPONENT = 21;
	public static final int KSCATEGORY_IP_SINK = 22;
	public static final int KSCATEGORY_BDA_NETWORK_TUNER = 23;
	public static final int KSCATEGORY_BDA_TRANSPORT_INFORMATION = 24;
	
	public static final int DMOCATEGORY_AUDIO_DECODER = 25;
	public static final int DMOCATEGORY_AUDIO_EFFECT = 26;
	public static final int DMOCATEGORY_AUDIO_ENCODER = 27;
	public static final int DMOCATEGORY_VIDEO_DECODER = 28;
	public static final int DMOCATEGORY_VIDEO_EFFECT = 29;
	public static final int DMOCATEGORY_VIDEO_ENCODER = 30;
	public static final int DMOCATEGORY_AUDIO_CAPTURE_EFFECT = 31;

	public static final int CLSID_DXA = 32;
	public static final int CLSID_MFX = 33;

    /** Pin direction constant for output pins */
    public static final int PINDIR_OUTPUT = 0;
    /** Pin direction constant for input pins */
    public static final int PINDIR_INPUT = 1; 
    
    /** Filter categories descriptions */
    private static final String[] filterCategories = new String[] {"AudioInputDevice",
	"AudioCompressors", 
	"AudioRenderer", 
	"DeviceControl",
	"DirectShowFilters", 
	"Transmit", 
	"MidiRenderer", 
	"VideoInputDevices",
	"VideoCompressors",
	"VideoEffects1",
	"VideoEffects2",
	"AM_KSCATEGORY_CAPTURE",
	"AM_KSCATEGORY_CROSSBAR",
	"AM_KSCATEGORY_RENDER",
	"AM_KSCATEGORY_SPLITTER",
	"AM_KSCATEGORY_TVAUDIO",
	"AM_KSCATEGORY_TVTUNER",
	"AM_KSCATEGORY_VBICODEC",
	"CLSID_ActiveMovieCategories",
	"CLSID_CPCAFiltersCategory",

	"KSCATEGORY_BDA_NETWORK_PROVIDER",
	"KSCATEGORY_BDA_RECEIVER_COMPONENT",
	"KSCATEGORY_IP_SINK",
	"KSCATEGORY_BDA_NETWORK_TUNER",
	"KSCATEGORY_BDA_TRANSPORT_INFORMATION",

	"DMOCATEGORY_AUDIO_DECODER",
	"DMOCATEGORY_AUDIO_EFFECT",
	"DMOCATEGORY_AUDIO_ENCODER",
	"DMOCATEGORY_VIDEO_DECODER",
	"DMOCATEGORY_VIDEO_EFFECT",
	"DMOCATEGORY_VIDEO_ENCODER",
	"DMOCATEGORY_AUDIO_CAPTURE_EFFECT",
	
	"DirectX_Audio_Plugins",
	"MfxSoftSynths"
    };


	/**
	 * Sets the path to the dsj.xml setup file. 
	 * If the path does not contain "dsj.xml", the file name is appended to it.<br>
	 * <br>
	 * @param path Path to the dsj.xml file
	 * */
	public static void setSetupPath(String path) {
		// The test is a plain substring test. "C:\cfg" becomes "C:\cfg\dsj.xml" and "C:\cfg\"
		// becomes "C:\cfg\dsj.xml". For an empty path, lastIndexOf gives -1, which equals
		// length-1, so the result is just "dsj.xml".
		if(path.indexOf("dsj.xml") < 0) {
			if(path.lastIndexOf(File.separator) != path.length()-1) path += File.separator + "dsj.xml";
			else path += "dsj.xml";
		}
		// Only stored here; getSetupPath checks whether the file exists each time it is read.
		setupPath = path;
	}

	
	/**
	 * Gets the absolute path of the setup file if it exists, otherwise dsj.xml in the user's home directory.
	 * @return Path to dsj.xml
	 * */
	public static String getSetupPath() {
        try {
            // A relative setupPath is resolved against the working directory. The fallback in the
            // home directory is returned even if no file exists there, and saveDocument then
            // writes to it.
            if(new File(setupPath).exists()) return new File(setupPath).getAbsolutePath();
        } catch(Exception e) {}
        return System.getProperty("user.home")+File.separator+"dsj.xml";
     }

	/** 
	 * Set alternate path to the dsj.dll if it cannot be loaded from the the system search path
	 * automatically. If the path does not name a .dll file, dsj.dll is appended.
	 */
	public static void setDLLPath(String path) {
		// Only a ".dll" substring is checked, and the joiner is "/" rather than File.separator:
		// "C:\libs" gives "C:\libs/dsj.dll". This has an effect only if it is called before the
		// first successful loadDLL.
		if(path.indexOf(".dll") < 0) dllPath = path+"/"+"dsj.dll";
		else dllPath = path;
	}
	
	
	/**
	 * Returns the application-specific XML configuration file.
	 * @return XML document
	 * */
	public static Document getXMLSetup() {
		// Returns null before loadDLL has run or when reading the setup failed.
		return xmlSetup;
	}

	static void saveSetup() {
		// The target is getSetupPath at save time, which can differ from the file that was read if
		// setSetupPath was called in between.
		saveDocument(xmlSetup);
	}

	static void saveDocument(Document d) {
		XMLUtils.saveDocument(d, getSetupPath());
		// Clearing the flag keeps the shutdown hook from writing the same document again.
		xmlChanged = false;
	}

	
	/**
	 * Get  node for given class.
	 * @param className Name of the object
	 * @param xmlDocument XML setup document
	 * */
	public static Node getClassNode(String className, Document xmlDocument) {
		// A null document throws NullPointerException here; callers in this class wrap the call in
		// try blocks.
		return XMLUtils.getContainerNode(xmlDocument.getDocumentElement(), className, false);
	}

	
	/**
	 * Both accessors return the same field: the level after the registration cap but before the
	 * three-bit mask.
	 */
	static int getRequestedDebugLevel() { return requestedDebugLevel; }
	static int getRequestedLevel() { return requestedDebugLevel; }
	/**
	 * Returns the logging level currently set.
	 * @return Level of logging. 
	 * */
	public static int getDebugLevel() { return debugLevel; }
	
	/**
	 * Sets the debug level. Depending on the registration state the level is limited to 3 or 5.
	 * @param level Debug level
	 */
	public static void setDebugLevel(int level) {
		// registrationState 0 caps the level at 3 and 1 caps it at 5; higher states leave it
		// unchanged. For example, with state 2 a level of 12 is kept as requested, while
		// debugLevel becomes 12&7 = 4.
		if(registrationState == 0) level = Math.min(level, 3);
		else if(registrationState == 1) level = Math.min(level, 5);
		requestedDebugLevel = level;
		debugLevel = level&7;
		// The library must be loaded before the native call. If loading fails, nativeSetDebugLevel
		// throws UnsatisfiedLinkError to the caller.
		loadDLL();
		nativeSetDebugLevel(level);
	}

	/** Sets the stream to write log events to.*/
	public static void setLogStream(PrintStream stream) {
		DSJUtils.setLogStream(stream);
	}
	
	/** Sets the file to dump log to.*/
	public static void setLogFile(File f) {
		DSJUtils.setLogFile(f);
	}
	
	
	/**
	 * Set (binary) flags:<br>
	 * <br>
	 * <table>
	 * <tr><td valign=top width=50><b>0</b></td><td>Default</td>
	 * <tr><td valign=top width=50><b>1</b></td><td>TimeStamps</td>
	 * <tr><td valign=top><b>2</b></td><td>AppendToFile</td>
	 * </tr><table>
	 */
	public static void setLogFlags(int f) { logFlags = f; }
	/**
	 * nativeLog saves this value, clears it for some messages, then restores it.
	 */
	static int getLogFlags() { return logFlags; }


	/**
	 * Returns the major Windows version read from os.version; 6.1 and above are reported as 7.
	 * @return Windows version
	 */
	public static int getOSVersion() {
		// Computed once and cached; later calls return the stored number.
		if(osVersion < 0) {
			// The major number before the first dot is used, so "6.1" and up report 7. For example,
			// "6.0" gives 6, "6.2" gives 7 and "10.0" gives 10.
			String osv = System.getProperty("os.version");
			// A non-numeric major part throws NumberFormatException to the caller, and osVersion
			// stays -1, so the next call tries again.
			osVersion = Integer.parseInt(osv.indexOf(".") > 0 ? osv.substring(0, osv.indexOf(".")) : osv);
			// Applies only when the major number is 6. The character at index 2 is read as the
			// minor digit, and any parse failure keeps 6.
			try {if(osVersion == 6 && Integer.parseInt(System.getProperty("os.version").substring(2,3)) > 0) osVersion = 7;} catch(Exception e) {}
		}
		return osVersion;
	}

	/**
	 * Sets the codepage (SP_CODEPAGE) or the temporary directory (SP_TMP_DIR). The codepage defaults to UTF-16.
	 * */
	public static void setProperty(int type, int subType, String value) {
		// Only SP_CODEPAGE and SP_TMP_DIR can be set. The two directory properties are derived
		// from tmpDir in getProperty.
		switch(type) {
			case SP_CODEPAGE:
				// The native method is called directly, so the library must already be loaded. A
				// null value is sent as "none", but codepage then stores null when the native call
				// returns 0.
				if(nativeSetProperty(type, subType, value == null ? "none" : value) == 0) codepage = value; 
				break;
			case SP_TMP_DIR:
				// getProperty appends a backslash, so the value should not end with a separator. A
				// value set before loadDLL is replaced by the native temporary directory.
				tmpDir = value;
				break;
			default: break;
		}
	}
	

	
	/**
	 * Registers a filter as a 'custom' filter in the setup document
	 * if not already present. 
	 * @param f Filter info object
	 *  @param deviceName category name under which to register
	 */
	static void markCustomFilter(DSFilterInfo f, String deviceName, Document xml) {
        // Every failure, such as a missing container node, is swallowed and the document is left
        // unsaved.
        try {
            Node cn = XMLUtils.getContainerNode(xml.getDocumentElement(), deviceName, false);
            Element e;
            // The lookup runs first with false, and the element is created with true only when it
            // is missing. Repeated calls therefore add no duplicates and save only when something
            // changed.
            if((e = XMLUtils.getElementByName(cn, "device", f.name.trim(), false)) == null) {
                e = XMLUtils.getElementByName(cn, "device", f.name.trim(), true);
                ((Element)e).setAttribute("name", f.name.trim());
                // saveDocument writes to getSetupPath whichever Document was passed in.
                saveDocument(xml);
            }
        } catch(Exception e) {
        } 
    }

	
	/**
	 * Registers or unregisters a filter using the OS-provided regsvr32.exe. 
	 * @param file File to register
	 * @param unregisterRequest Do unregister?
	 * */
	public static boolean registerFilter(String file, boolean unregisterRequest) throws DSJException {
		Process p = null;
		// The /s switch runs the tool silently, and /u turns the call into an unregister.
		String[] cmd = unregisterRequest ? new String[] {"regsvr32.exe", "/s", "/u", file} : new String[] {"regsvr32.exe", "/s", file};
		int result = 0;
		
		try {
			// waitFor blocks until the tool exits. The DSJException thrown for a nonzero exit code
			// is caught by the catch below and replaced with the same message. A failure to start
			// the process reports code 0.
			result = (p = Runtime.getRuntime().exec( cmd )).waitFor();
			if(result != 0) throw new DSJException("registerFilter failed: "+result, result);
		} catch(Exception e) {throw new DSJException("registerFilter failed: "+result, result);}
		
		// The method returns true or throws; it never returns false.
		return true;
	}

	
	/**
	 * Returns array of filter information objects for a specified category.
	 * @param category Category
	 * */
	public static DSFilterInfo[] getFilters(int category) {
		// The native call fills the Vector with DSFilterInfo objects, and Arrays.sort orders them
		// by their natural ordering. A category with no filters gives an empty array.
		loadDLL();
        Vector v = new Vector();
		nativeGetFilters(category, v);
        DSFilterInfo[] fi = new DSFilterInfo[v.size()];
        v.toArray(fi);
        Arrays.sort(fi);
		return fi;
	}

	
	/**
	 * Returns the names of the DirectShow filter categories, in the order of the category
	 * constants that are passed to getFilters.
	 * */
	public static String[] getFilterCategories() {return filterCategories;}


	/**
	 * Returns the available video encoders (index 0) and audio encoders (index 1), leaving out DMOs.
	 * Each list starts with a "do not render" entry.
	 * @return Available video and audio encoders <br>
	 * */
	public static DSFilterInfo[][] getEncoders() {
		// Each category is scanned twice: once to count the names without the case-sensitive
		// substring "DMO", which sizes the array with one extra slot, and once to copy them after
		// the doNotRender entry. For video names "A", "B DMO", "C", the count is 2 and enc[0] is
		// doNotRender, A, C.
		loadDLL();
		DSFilterInfo[][] enc = new DSFilterInfo[2][];
		DSFilterInfo[] fi;
		int j=0;

		fi = getFilters(CLSID_VideoCompressorCategory);
		for(int i = 0; i< fi.length; i++ ) if(fi[i].getName().indexOf("DMO") < 0) j++;
		enc[0]=new DSFilterInfo[j+1];
		j=0;
		enc[0][j++] = DSFilterInfo.doNotRender();
		for(int i = 0; i< fi.length; i++ ) if(fi[i].getName().indexOf("DMO") < 0) enc[0][j++] = fi[i];

		// The audio compressors are counted the same way, and enc[1] gets one slot more than the
		// non-DMO count.
		fi = getFilters(CLSID_AudioCompressorCategory);
		j=0;
		for(int i = 0; i< fi.length; i++ ) if(fi[i].getName().indexOf("DMO") < 0) j++;
		enc[1]=new DSFilterInfo[j+1];
		enc[1][0] = DSFilterInfo.doNotRender();
		j=0;
		enc[0][j++] = DSFilterInfo.doNotRender();
		for(int i = 0; i< fi.length; i++ ) if(fi[i].getName().indexOf("DMO") < 0) enc[1][j++] = fi[i];
		return enc;
	}
	

	/**
	 * Moves the persisted state file of a given encoder to the given file. If that file exists,
	 * a numbered prefix is put in front of the file name.
	 * @param filter Encoder filterinfo
	 * @return 0 if the given file was used, otherwise the number used in the file name
	 * */
	public static int persistCodecState(DSFilterInfo filter, File file) throws IOException {
		// The state file is named after the filter inside the filter-state directory, for example
		// "...\dsj\cs\MyCodec.stg". A missing file throws FileNotFoundException before anything is
		// moved.
		File src = new File(getProperty(DSEnvironment.SP_FILTERSTATE_DIR)+filter.getName()+".stg"); 
		int j =1;
		if(!src.exists()) throw new FileNotFoundException();
		// Creates the target's parent directories. A file without a parent makes getParent return
		// null, and that failure is swallowed.
		try { new File(file.getParent()).getAbsoluteFile().mkdirs(); } catch(Exception e) {}
		
		// A plain rename is tried first and returns 0 on success. Otherwise, for example when the
		// target exists, a numbered name is searched for.
		if(src.renameTo(file)) return 0;
		
		try {
			// A name with '_' at index 1 to 3 has its leading number raised by one ("2_s.stg"
			// becomes "3_s.stg"). Any other name gets the prefix "1_" ("s.stg" becomes "1_s.stg").
			// This repeats until the name is free. A non-numeric prefix such as "ab_s.stg" throws,
			// the stack trace is printed, and the current name is used.
			while(file.exists()) {
				boolean pno = false;
				String n = file.getName();
				if(pno = ((n.indexOf("_") > 0) && n.indexOf("_") < 4)) j = Integer.parseInt(n.substring(0, n.indexOf("_")))+1;
				String np = file.getParent()+File.separator+String.valueOf(j)+(pno ? n.substring(n.indexOf("_")) : "_"+n);
				file = new File(np);
			}
		} catch(Exception e)  {e.printStackTrace();}
	
		// The method returns j, the number in the final name; if the rename fails, IOException is
		// thrown instead.
		if(!src.renameTo(file)) throw new IOException("Failed to persist state for: "+filter.getName());
		return j;
	}

	/**
	 * Sets the state that caps setDebugLevel and decides whether getService schedules the shutdown
	 * task.
	 */
	static void setRegistered(int reg) {  registrationState = reg; }
	

	/**
	 * Returns the media types a given audio encoder offers for the audio properties of the given
	 * filtergraph, or null if the filtergraph has no audio.
	 * @param filter Audio encoder <br>
	 * @param fg Filtergraph associated with the encoder
	 * @return Array of media types
	 * */
	public static DSMediaType[] getAudioEncoderMediaTypes(DSFilterInfo filter, DSFiltergraph fg) {
		// A first audio property of 0 is treated as a graph without audio, and null is returned.
		// The native call fills v with strings that parseMediaType turns into media types, one per
		// entry.
		Vector v = new Vector();
		int[] p = fg.getAudioProperties();
		DSMediaType[] mts;
		if(p[0] == 0) return null;
		nativeGetAudioEncoderCaps(filter.getName(), p, v);
		mts = new DSMediaType[v.size()];
		for(int i = 0; i < v.size(); i++) mts[i] = DSMediaType.parseMediaType(v.get(i).toString());
		return mts;
	}


	/**
	 * Passes registration data to the dsj.dll.
	 * <br>
	 * @param k Key
	 * @param c1 Unlock code (part 1)
	 * @param c2 Unlock code (part 2)
	 * @param c3 Unlock code (part 3)
	 * @return Success
	 */
	public static boolean unlockDLL(String k, long c1, long c2, long c3) {
		// The native result is stored even when it is 0 or below, so a failed unlock replaces any
		// earlier registration state. unlockKey is stored in every case.
		loadDLL();
		registrationState = registerDll(k, c1, c2, c3);
		unlockKey = c3;
		if(registrationState > 0) return true;
		return false;
	}

	
	static String getCodeBase(boolean WEBSTART_ASCII) {
		String cb;
		// Bit 0x10 is tested first, so web start wins when the applet bit is also set.
		if((getEnvironmentFlags()&0x10) != 0) {	// webstart
			Class c = null;
			try {
				// The JNLP API is reached through reflection. The first public method whose
				// signature contains "lookup" is invoked with the class as receiver, which a
				// static method ignores.
				c = Class.forName("javax.jnlp.ServiceManager");
				Method[] m = c.getMethods();
				for(int i = 0; i < m.length; i++) if(m[i].toString().indexOf("lookup") != -1) {
					Method me = (Method)m[i];
					Object o = me.invoke(c, new Object[] {"javax.jnlp.BasicService"});
					Class bs = Class.forName("javax.jnlp.BasicService");
					Method[] bm = bs.getMethods();
					// On the returned service object, the first method matching "getCodeBase"
					// supplies the code base, and the method returns from inside this loop.
					for(int j = 0; j < bm.length; j++) if(bm[j].toString().indexOf("getCodeBase") != -1) {
						me = (Method)bm[j];
						cb = me.invoke(o, null).toString();
					//Detect JavaFX
					if(cb.indexOf("javafx.com") != -1 || cb.indexOf("dl.javafx") != -1) cb = getFxCodeBase();

					if(WEBSTART_ASCII) return cb;
					int k = (cb.indexOf("://")+3);
					if(k < 0) k = 0;
					int l = cb.indexOf("/", cb.indexOf("://")+4);
					if(l < 0) l = cb.length();
					cb = cb.substring(k, l);
					
					return cb;	
				}}
				// Reached when no lookup method matched; the catch below also logs the exception
				// at level -1.
				cb = "__jwsFail__";
			} catch(Exception e) {
				DSJUtils.logln(-1, "gcb "+e.toString());
				cb = "__jwsFail__";
			}
		}
		else if((getEnvironmentFlags()&8) != 0) {	// applet
			try {
				String loc = "";
				// Walks from the context loader toward the bootstrap loader. In each loader it
				// scans the loaded classes for one whose name contains this library's package. The
				// inner break ends only that loader's scan, and the walk stops at a loader whose
				// text mentions "plugin" or "applet".
				ClassLoader l = contextClassLoader;
				while(l != null) {
					Iterator lc = getLoadedClasses(l);
					while(lc.hasNext()) {
						try {
							Class cl = (Class)lc.next();
							if(cl.toString().indexOf("de.rennotro") != -1) {
								loc = cl.getProtectionDomain().getCodeSource().getLocation().toString();
								break;
							}
						} catch(Exception e) {e.printStackTrace();}
					}
					if((l.toString().indexOf("plugin") != -1) || (l.toString().indexOf("applet") != -1)) break;
					l = l.getParent();
				}
				// A null loader means the walk ran out of parents without a stop, and then this
				// class's own code source is used instead.
				if(l == null) loc = DSEnvironment.class.getProtectionDomain().getCodeSource().getLocation().toString();
				cb = loc;	
				if(WEBSTART_ASCII) return cb;
				int k = (cb.indexOf("://")+3);
				if(k < 0) k = 0;
				int n = cb.indexOf("/", cb.indexOf("://")+4);
				if(n < 0) n = cb.length();
				cb = cb.substring(k, n);	
			} catch(Exception e) { cb = "__aplFail__"; } 
		}
		else cb = "";
		return cb;
	}

	
	/* Finds the code base under JavaFX by iterating loaded classes, looking for 'de.rennotro', then obtaining the
	*  location from the protection domain
	*/
	private static String getFxCodeBase() {
		// Unlike the applet walk, this one never stops early. A match in a later parent loader
		// overwrites loc, so the outermost match is returned, or "" if there is none.
		String loc = "";
		try {
			ClassLoader l = Thread.currentThread().getContextClassLoader();
			while(l != null) {
				Iterator lc = getLoadedClasses(l);
				while(lc.hasNext()) {
					try {
						Class cl = (Class)lc.next();
						if(cl.toString().indexOf("de.rennotro") != -1) {
							loc = cl.getProtectionDomain().getCodeSource().getLocation().toString();
							break;
						}
					} catch(Exception e) {e.printStackTrace();}
				}
				l = l.getParent();
			}
			DSJUtils.logln(4, "FXCodeBase: "+loc);
		} catch(Exception e) {e.printStackTrace();}
		return loc;
	}


	/* Reads the 312 byte license for the given launch domain, either from the JNLP class loader
	 * or from next to the applet's code base
	 */
	static byte[] loadWebLicense(String launchDomain) {
		// The result is always a 312-byte array. Bytes that could not be read stay zero.
		DSJUtils.logln(4, "loading license for: "+launchDomain+",  env.flags: "+getEnvironmentFlags());
		InputStream myLic = null;
		if((getEnvironmentFlags()&0x10) != 0) {	//#1 webstart
			// Climbs to the first loader whose text contains "JNLPClassLoader". If there is none,
			// l ends as null, the following lookup throws, and the catch logs the error with myLic
			// still null.
			ClassLoader l = contextClassLoader;
			try {
				while(l != null) {
					if(l.toString().indexOf("JNLPClassLoader") != -1) break;
					l = l.getParent();
				}

				// For a JavaFX loader the file is looked up under the top-level package of its
				// ".Main" class. Otherwise it is looked up at the loader root as
				// "<domain>_dsj.lic".
				if(isJavaFxLoader(l)) myLic = loadResourceFromLoader(l, launchDomain+"_dsj.lic");
				else myLic = l.getResourceAsStream(launchDomain+"_dsj.lic");
			} catch(Exception e) {DSJUtils.logln(1, "error locating license: "+e.toString());}
			if(myLic == null) DSJUtils.logln(1, "license file not found");
		}
		else if((getEnvironmentFlags()&8) != 0) {	//#2 applet	
			URL lic = null;
			try {
				try {
					ClassLoader l = contextClassLoader;
					String launchURL = null;
					while(l != null) {
						Iterator lc = getLoadedClasses(l);
						while(lc.hasNext()) {
							try {
								Class cl = (Class)lc.next();
								// launchURL keeps the last code source that was examined. JavaFX
								// hosts are skipped, and the scan of this loader stops at the
								// first value containing "http".
								launchURL = cl.getProtectionDomain().getCodeSource().getLocation().toString();
								//detect JavaFX 
								if(launchURL.indexOf("javafx.com") != -1 || launchURL.indexOf("dl.javafx") != -1) continue;
								else if(launchURL.indexOf("http") != -1) break;
							} catch(Exception ex) {ex.printStackTrace();}
						}
						if((l.toString().indexOf("plugin") != -1) || (l.toString().indexOf("applet") != -1)) break;
						l = l.getParent();
					}
					DSJUtils.logln(4, "Applet, launchURL: "+launchURL);
					// Without any code source, this class's own location becomes the base.
					if(launchURL == null) launchURL = DSEnvironment.class.getProtectionDomain().getCodeSource().getLocation().toString();
					if(launchDomain.indexOf("://") > 0) launchDomain = launchDomain.substring(launchDomain.indexOf("://")+3);
					// The license is expected in the same directory as the launch code source:
					// everything up to its last '/' plus "/host_dsj.lic".
					lic = new URL(launchURL.substring(0, launchURL.lastIndexOf("/"))+"/"+launchDomain+"_dsj.lic");
				} catch (MalformedURLException e) {
					// A malformed URL falls back to "_dsj.lic" in the working directory, read
					// through a file URL.
					lic = new URL("file:/"+(new File("_dsj.lic").getAbsolutePath()));
				}   
				URLConnection conn = lic.openConnection();
				myLic = conn.getInputStream();
			} catch(Exception e) { DSJUtils.logln(1, "license file not found: "+lic); }
		}
		try {
			byte[] dat = new byte[312];
			// A single read call fills at most the buffer. Anything shorter leaves trailing zeros,
			// and a missing stream returns all zeros.
			if(myLic != null) myLic.read(dat, 0, dat.length);
			return dat;
		} catch(Exception e) {e.printStackTrace();}
        return new byte[312];
	}


	/**
	 * Returns true if any class loaded by l has a name containing "com.sun.javafx."; reflective
	 * failures, including a null loader, return false.
	 */
	private static boolean isJavaFxLoader(ClassLoader l) {
		Iterator lc;
		try {
			lc = getLoadedClasses(l);
			while(lc.hasNext()) {
				Class cl = (Class)lc.next();
				if(cl.toString().indexOf("com.sun.javafx.") != -1) return true;
			}
		} catch (Exception e) {}
		return false;
	}


	/**
	 * Returns null when no class name contains ".Main" or when reflection fails.
	 */
	private static InputStream loadResourceFromLoader(ClassLoader l, String resName) {
		InputStream res = null;
		try {
			Iterator lc = getLoadedClasses(l);
			while(lc.hasNext()) {
				Class cl = (Class)lc.next();
				if (cl.toString().indexOf(".Main") != -1) {
					// Class.toString gives "class a.b.Main", so token 1 is the qualified name.
					// Only its first segment becomes the package directory: "class app.ui.Main"
					// gives resource "app/" plus resName.
					String clName = cl.toString().split(" ")[1];
					String packageName = clName.substring(0, clName.indexOf("."));
					DSJUtils.logln(4, "loading resource from package: "+packageName+"/");
					res = l.getResourceAsStream(packageName+"/"+resName);
					break;
				}
			}
		} catch (Exception e) {}
		return res;
	}
	

	/**
	 * Stores the given string and returns it.
	 */
	static String cpRoundTrip(String s) { return roundTripCodepage = s; }
	
	static void setXMLChanged(boolean c) { xmlChanged = c; }

	static boolean isLibLoaded() {
		return libLoaded;
	}
	
	
	static void loadDLL() {
		// Returns at once after a successful load, so the setup steps below run once per
		// successful load.
		if(isLibLoaded()) return;
		
		// 64-bit is detected from os.arch containing "64", with the data-model property as a
		// second check.
		try {is64Bit = System.getProperty("os.arch").indexOf("64") != -1;
		if(!is64Bit) try {is64Bit = (System.getProperty("sun.arch.data.model", "?").equals("64"));} catch(Exception e) {}
		} catch(Exception e) {}
		
		try {
			try {
				// A missing property, such as a null library path, throws inside this try and
				// leaves the remaining flags false.
				isApplet = System.getProperty("java.vendor.applet") == null ? false : Boolean.valueOf(System.getProperty("java.vendor.applet")).booleanValue();
				isInternetExplorer = System.getProperty("java.library.path").indexOf("Internet Explorer") != -1;
				isWebStart = (System.getProperty("javawebstart.version") != null && System.getProperty("jnlpx.home") != null);
			} catch(Exception e) {}
			
			try { contextClassLoader = Thread.currentThread().getContextClassLoader(); } catch(Exception e) {}
			
			// libLoaded is set only after the load returns. An UnsatisfiedLinkError skips
			// everything below and is logged by the outer catch.
			if(dllPath == null) System.loadLibrary("dsj"); 
			else { 
				DSJUtils.logln(3, "loading dll from: "+dllPath); 
				System.load(dllPath); 
			}
			libLoaded = true;
			
			//query process identifier
			try {processId = nativeGetProperty(0, 0, "none");
			} catch(Exception e) {}
			
			//query temporary directory from DLL
			try {tmpDir = nativeGetStringProperty(0, 0, null);
			DSJUtils.logln(4, "common.tmpdir: "+tmpDir); 
			} catch(Exception e) {tmpDir = System.getProperty("java.io.tmpdir");}

			// A parse failure leaves xmlSetup as it was, so preference lookups return "unknown"
			// until a setup is read.
			try {
				//read setup xml
				xmlSetup = XMLUtils.getXMLSetup(getSetupPath());
			} catch(Exception e) {
			} 
			
			//shutdown hook saves pending setup changes and disposes remaining graphs
			Runtime.getRuntime().addShutdownHook(new ShutdownHook());
			
			// The result is remembered so that the shutdown hook undoes only a change made here.
			try { aacOverridden = applyAacOverride(false); } catch(Exception e) {}

			//check for previously stored default background
			try {
				// The preference holds a hex RGB value such as "FF0000", parsed as 0xFF0000. The
				// result "unknown", or an unparsable value, leaves the background null.
				String bg = getJavaPreference("BGColor");
				if(!bg.equalsIgnoreCase("unknown")) defaultBackground = new Color(Integer.parseInt(bg, 16));
			} catch(NullPointerException e) {
			} catch(Exception e) {
			}
	
			try {
				//create this process's directory, then delete directories of processes no longer running
				if(!(new File(tmpDir+"dsj\\"+processId+"\\check.txt")).getParentFile().exists()) {
					if(!(new File(tmpDir+"dsj\\"+processId+"\\c.txt")).mkdirs()) throw new IOException("mkdirs failed"); 
					DSJUtils.logln(4, "created process dir at: "+tmpDir+"dsj\\"+processId); 

					try {
						if((new File(tmpDir+"dsj\\"+processId+"\\c.txt")).isDirectory()) 
							(new File(tmpDir+"dsj\\"+processId+"\\c.txt")).delete();
					} catch(Exception e) {}
				}
				// Every entry except "cs", the shared filter-state directory, is checked. A
				// directory named with a process id, or a file named "<id>_...", is deleted when
				// that process no longer reports running. A null listing ends the cleanup through
				// the outer catch.
				File tf[] = (new File(tmpDir+"/dsj")).listFiles();
	
				for(int i = 0; i < tf.length; i++) {
					try {
						if(!tf[i].getName().equalsIgnoreCase("cs")) {
							if(tf[i].isDirectory()) { 
								if(nativeGetProperty(1, Integer.parseInt(tf[i].getName()), "none") != 1) {
									File[] tt2 = tf[i].listFiles();
									for(int j = 0; j < tt2.length; j++) tt2[j].delete();
									tf[i].delete();
								}
							} else {
								if(nativeGetProperty(1, 
									Integer.parseInt(tf[i].getName().substring(0, 
									tf[i].getName().indexOf("_"))), "none") != 1) tf[i].delete();
							}
						}
					} catch(Exception e) {
						// Reached when the name has no '_' or does not parse as a number. It is
						// then treated as a directory named with a process id, and a non-numeric
						// name throws again and is left in place.
						try {
							if(nativeGetProperty(1, Integer.parseInt(tf[i].getName()), "none") != 1 ) {
								File[] tt = (new File(tmpDir+"/dsj/"+tf[i].getName())).listFiles();
								for(int j = 0; j < tt.length; j++) tt[j].delete();
								tf[i].delete();
							}
						} catch(Exception ex) {}	
					}
				}
			} catch(Exception e) {DSJUtils.logln("error creating directories: "+e.toString());}
			
			// Creates the "cs" directory that SP_FILTERSTATE_DIR and persistCodecState use for
			// saved filter states.
			try {if(!new File(tmpDir+"/dsj/cs").exists()) (new File(tmpDir+"/dsj/cs")).mkdirs();} catch(Exception e) {}
		} 
		catch(UnsatisfiedLinkError e) { DSJUtils.logln(e.toString()+((e.getMessage().indexOf("no dsj") < 0) ? ", Make sure the dsj.dll is on the library path & DirectX9 and WindowsMediaPlayer 9 or greater are installed" : "")); }
	}


	// 0x10 webstart, 8 applet, 1 internet explorer, 256 64 bit
	static int getEnvironmentFlags() {
		// The values match the bits listed above; for example a 64-bit web-start launch gives
		// 16|256 = 272. The result is 0 until loadDLL has set the flags.
		return (isWebStart ? 16 : 0)
			| (isApplet ? 8 : 0)  
			| (isInternetExplorer ? 1 : 0)
			| (is64Bit ? 256 : 0);
	}
	
	/**
	 * Returns the process identifier reported by the dll.<br>
	 * @return Process identification code
	 */
	public static int getProcessID() {
		// Returns 0 until loadDLL has queried the native library.
		return processId;
	}
	
	
	/**
	 * Returns current value of the specified property.
	 */
	public static String getProperty(int val) {
		// Paths are always joined with backslashes. With tmpDir "C:\Temp" and process 1234,
		// SP_PROCESS_DIR is "C:\Temp\dsj\1234\". An unknown key, such as 0, returns "unknown".
		switch(val) {
			case SP_CODEPAGE: return codepage; 
			case SP_TMP_DIR: return tmpDir+"\\";
			case SP_FILTERSTATE_DIR: return tmpDir+"\\dsj\\cs\\"; 
			case SP_PROCESS_DIR: return tmpDir+"\\dsj\\"+String.valueOf(getProcessID())+"\\"; 
			default: return "unknown";
		}
	}


	/**
	 * Registers the DSFiltergraph instance so that it can be disposed at shutdown (DSEnvironment takes
	 * care of this).
	 * @param fg DSFiltergraph instance
	 */
	public static void registerGraph(DSFiltergraph fg) {
		// The contains check keeps a graph from being listed twice, so it is disposed at most once
		// by the hook.
		if(activeGraphs.contains(fg)) return;
		activeGraphs.add(fg);
	}
	

	static void unregisterGraph(DSFiltergraph fg) {
		if(!activeGraphs.contains(fg)) return;
		activeGraphs.remove(fg);
	}


	/** Returns all DSFiltergraph instances that have not been disposed yet, or null if there are none. **/
	public static DSFiltergraph[] getActiveGraphs() {
		// Returns null rather than an empty array when no graphs are registered.
		if(activeGraphs.size() == 0) return null;
		DSFiltergraph[] fg = new DSFiltergraph[activeGraphs.size()];
		// The array is a snapshot; later registrations or removals do not change it.
		activeGraphs.copyInto(fg);
		return fg;
	}
	
	
	/**
	 * A linear search by native id that returns null when nothing matches.
	 */
	static DSFiltergraph getGraph(long id) {
		for(int i = 0; i < activeGraphs.size(); i++) {
			if(((DSFiltergraph)activeGraphs.get(i)).getID() == id) return (DSFiltergraph)activeGraphs.get(i);
		}
		return null;
	}
	
	
	static boolean registerDeviceUse(String s) {
		DSJUtils.logln(2, "registering capture device: "+s);
		// Null or any name containing "none" is always allowed and is not recorded.
		if(s == null || s.indexOf("none") >= 0) return true;
		// A device is refused if any recorded name contains s. With "Cam 1" recorded, "Cam" is
		// refused but "Cam 12" is allowed.
		for(int i= 0; i < captureDevices.size(); i++) {
			try {if(captureDevices.get(i).toString().indexOf(s) >= 0) return false;} catch(Exception e) {}
		}
		captureDevices.add(s);
		return true;
	}


	static void unregisterCaptureDevice(String s) {
		DSJUtils.logln(2, "unregistering capture device: "+s);
		if(s == null) return;
		for(int i= 0; i < captureDevices.size(); i++) {
			// The index is reset after each removal because the Vector shifts later elements down.
			try {if(captureDevices.get(i).toString().indexOf(s) >= 0) { captureDevices.remove(i); i=0;}} catch(Exception e) {}
		}
	}

	
	/**
	 * Runs in a fixed order at JVM exit: save the setup if it changed, dispose the remaining
	 * graphs, restore the registry value, then cancel the timer so its thread can end.
	 */
	private static final class ShutdownHook extends Thread {
		public final void run() {
			if(xmlChanged) saveDocument(xmlSetup);
            if(activeGraphs.size() > 0) try {
                while(activeGraphs.size() > 0) {
                    // Removing the graph before disposing it means a dispose that throws cannot
                    // make the loop repeat forever.
                    try {
                        ((DSFiltergraph)activeGraphs.remove(0)).disposeOnExit();
                    } catch(Exception e) { DSJUtils.logln(1, "hook: "+e.toString()); }
                }
            } catch(Exception e) {}
            if(aacOverridden) applyAacOverride(true);
            if(timer != null) timer.cancel();
        }
    }


	public static void handleUncaughtException(Thread t, Throwable tr) {
		try { 
			// On the AWT event thread the native handler is deferred through invokeLater; on any
			// other thread it is called directly.
			if(t.getName().indexOf("AWT-EventQueue") >= 0) {
				SwingUtilities.invokeLater(new Runnable() {
					public final void run() { handleException(); }
				});
			} else { handleException(); }
		} catch(Exception ex) {}
	}


	/**
	 * These native methods need the library loaded, so callers outside loadDLL reach them after a
	 * loadDLL call.
	 */
	static native int nativeGetFilters(int category, Vector v);
	static native int nativeGetAudioEncoderCaps(String name, int[] p, Vector v);

	static native int nativeSetProperty(int type, int subType, String value);
	static native int nativeGetProperty(int type, int subType, String value);
	static native String nativeGetStringProperty(int type, int subType, String value);
    static native int registerDll(String k, long s1, long s2, long s3);
	static native boolean nativeSetDebugLevel(int level);
	static native void handleException();
	
    static native String createStructuredStorage(boolean create, String file, String obj, byte[] data);
	static native byte[] readStorageStream(String file, String obj);


	/**
	 * Loads the library first, unlike callers that use the native methods directly.
	 */
	static int getFileCharacteristics(long pdsi, String file, int[] props, byte[] hdr) {
		loadDLL();
		return nativeGetFileCharacteristics(pdsi, file, props, hdr);
	}


	static native int nativeGetFileCharacteristics(long pdsi, String file, int[] props, byte[] hdr);

	
	static String getMediaMajorTypeString(int subType) {
		// Codes 8 and 75685603 both map to "Timecode", and unmapped codes return "Unknown".
		String s = "Unknown";
		switch(subType) {
			case 0: s = "Video"; break;
			case 1: s = "Audio"; break;
			case 2: s = "Stream"; break;
			case 3: s = "DV-Interleaved"; break;
			case 4: s = "AUXLine21Data"; break;
			case 5: s = "Midi"; break;
			case 6: s = "AnalogVideo"; break;
			case 7: s = "AnalogAudio"; break;
			case 8:
			case 75685603: s = "Timecode"; break;
			case 9: s = "Text"; break;
            case 403007744: s = "WM9_ASF"; break;
			default: break;
		}
		return s;
	}


	static String getMediaSubTypeString(int type) {
		return getMediaSubTypeName(type, 0);
	}


	/**
	 * For example, with classification 1 a type of 1 becomes 100, giving "PCM audio" instead of
	 * "RGB8". Types of 20 and above are not changed.
	 */
	static String getMediaSubTypeName(int type, int classification) { //classification 1 moves types below 20 into the audio range (+99)
		String s = "Unknown";
		if(classification == 1) {if(type < 20 ) type += 99;}

		switch(type) {
			case -1979357524:
			case -1926246133:
			case -841178411: s = "Vorbis"; break;
			case -1926401589: s = "H264"; break;
			case -466162805: s = "wav"; break;
			case -466162803: s = "aif"; break;
			case 0: s = "unknown"; break;
			case 1: s = "RGB8"; break;
			case 2: s = "RGB565"; break;
			case 3: s = "RGB555"; break;
			case 4: s = "RGB24"; break;
			case 5: s = "RGB32"; break;
			case 6: s = "ARGB32"; break;
			case 7: s = "AYUV"; break;
			case 8: s = "UYVY"; break;
			case 9: s = "Y411"; break;
			case 10: s = "Y41P"; break;
			case 11: s = "Y211"; break;
			case 12: s = "YUY2"; break;
			case 13: s = "YVYU"; break;
			case 14: s = "YUYV"; break;
			case 15: s = "dvsl"; break;
			case 16: s = "dvsd"; break;
			case 17: s = "dvhd"; break;
			case 18: s = "dv25"; break;
			case 19: s = "dv50"; break;
			case 20: s = "dvh1"; break;
			case 21: s = "Avi"; break;
			case 22: s = "Asf"; break;
			case 30: s = "I420"; break;
			case 40: s = "MPEG1System"; break;
			case 41: s = "MPEG1VideoCD"; break;
			case 42: s = "MPEG1Packet"; break;
			case 43: s = "MPEG1Payload"; break;
			case 44: s = "MPEG1Video"; break;
			case 45: s = "MPEG1Audio"; break;
			case 69: s = "MPEG1Audio"; break;
			case 60: s = "MPEG2_VIDEO"; break;
			case 61: 
			case 8192: 
			case 65534: s = "DOLBY_AC3"; break;
			case 0x3e: s = "MPEG2_AUDIO"; break;
			case 63: s = "DVD_LPCM_AUDIO"; break;
			case 0x55: s = "MP3"; break;
			case 80: s = "MP3"; break;
			case 100: s = "PCM audio"; break;
			case 101: s = "PCMAudioObsolete"; break;
			case 102: s = "MPEG1 Audio packet"; break;
			case 46:
			case 103: s = "MPEG1AudioPayload"; break;
			case 104: s = "MPEG-2 audio data"; break;
			case 105: s = "DVD audio data"; break;
			case 106: s = "MPEG-2 audio data"; break;
			case 107: s = "DRM_Audio"; break;
			case 108: s = "IEEE_FLOAT"; break;
			case 109: s = "DOLBY_AC3"; break;
			case 110: s = "DOLBY_AC3_SPDIF"; break;
			case 111: s = "RAW_SPORT"; break;
			case 112: s = "SPDIF_TAG_241h"; break;
			case 120: s = "MPEG2Video"; break;
			case 121: s = "ATSC_SI"; break;
			case 122: s = "DVB_SI"; break;
			case 123: s = "DVD_LPCM_AUDIO"; break;
			case 124: s = "MPEG2_PROGRAM"; break;
			case 125: s = "MPEG2_TRANSPORT"; break;
			case 126: s = "MPEG2_SECTIONS"; break;
			case 127: s = "MPEG2_PES"; break;
			case 128: s = "MPEG2_DATA"; break;
			case 130: s = "BDA_MPEG2_TS"; break;
			case 140: s = "NONE"; break;
			case 141: 
			case 1854753314: s = "LINE21_Bytepair"; break;
			case 142:
			case 1854753315: s = "LINE21_GOPpacket"; break;
			case 149: s = "ASF"; break;
			case 150: s = "WM_MPEG2Video"; break;
			case 151: s = "WM_Script"; break;
			case	152 : s = "WM_VideoInfo"; break;
			case	153 : s = "WM_WaveFormatEx"; break;
			case	154 : s = "WM_WebStream"; break;
			case	155 : s = "WM_ACELPnet"; break;
			case	156 : s = "WM_Base"; break;
			case	157 : s = "WM_DRM"; break;
			case	158 : s = "WM_MP3"; break;
			case	159 : s = "WM_MP43"; break;
			case	160 : s = "WM_MP4S"; break;
			case	161 : s = "WM_M4S2"; break;
			case	162 : s = "WM_P422"; break;
			case	163 : s = "WM_MPEG2_VIDEO"; break;
			case	164 : s = "WM_MSS1"; break;
			case	165 : s = "WM_MSS2"; break;
			case	166 : s = "WM_PCM"; break;
			case	167 : s = "WM_WebStream"; break;
			case	168 : s = "WM_WMAudio_Lossless"; break;
			case	169 : s = "WM_WMAudioV2"; break;
			case	170 : s = "WM_WMAudioV7"; break;
			case	171 : s = "WM_WMAudioV8"; break;
			case	172 : s = "WM_WMAudioV9"; break;
			case	173 : s = "WM_WMSP1"; break;
			case	174 : s = "WM_WMV1"; break;
			case	175 : s = "WM_WMV2"; break;
			case	176 : s = "WM_WMV3"; break;
			case	177 : s = "WM_WMVA"; break;
			case	178 : s = "WM_WMVP"; break;
			case	179 : s = "WM_WVP2"; break;
			case	180 : s = "WMMEDIATYPE_Audio"; break;
			case	181 : s = "WMMEDIATYPE_FileTransfer"; break;
			case 	182 : s = "WMMEDIATYPE_Image"; break;
			case	183 : s = "WMMEDIATYPE_Script"; break;
			case	184 : s = "WMMEDIATYPE_Text"; break;
			case	185 : s = "WMMEDIATYPE_Video"; break;
			case 	186 : s = "WMSCRIPTTYPE_TwoStrings"; break;
			case	250 : s = "ogg"; break;
			case	251 : s = "theora"; break;
			case	252 : s = "vorbis"; break;
			case	255 : s = "AAC"; break;
			case	256 : s = "mp4a"; break;
			case	260 : s = "mp4V"; break;
			case	261 : s = "mp4"; break;
			case 	265: s = "RV40"; break;
			case	266 : s = "XVID"; break;
			case	267 : 
			case	1496529659 : s = "FLV"; break;
			case	268 : 
			case	0x30385056	: s = "VP8"; break;
			case	270 : s = "RA"; break;
			
			case	352 : s = "WMA1"; break;
			case	353 : s = "WMA2"; break;
			case	16716 : s = "AAC"; break;
			case	21068	: s = "AMR"; break;
			case 149039834	: s = "MP4"; break;
            case 403007744: s = "WM9_ASF"; break;
			default: break;
		}
		
		// Large positive values without a name are read as four characters, lowest byte first, in
		// the platform charset: 0x44434241 gives "ABCD".
		if(type > 0x1000000 && s.equalsIgnoreCase("unknown")) { //might be a codec fourcc 
			byte[] sb = new byte[] {(byte)type, (byte)(type >> 8), (byte)(type >> 16), (byte)(type >>> 24)};
			s = new String(sb);
		}

		// An unnamed value gets its number appended, for example "unknown (0)". Negative values
		// are shown as the sign-extended long in hex: -1 gives "ffffffffffffffff".
		if(s.equalsIgnoreCase("unknown")) s += " ("+(type < 0 ? Long.toHexString(type) : String.valueOf(type))+")";

		return s;
	}

	
	/**
	 * Four format tags are replaced by subtype codes built from four-character codes, and every
	 * other value is returned unchanged.
	 */
	static int normalizeAudioFormat(int aFmt) {
		switch(aFmt) {
			case 6: return DSJUtils.subTypeFromFCC("PCMA");
			case 7: return DSJUtils.subTypeFromFCC("PCMU");
			case 49: return DSJUtils.subTypeFromFCC("GSM ");
			case 100: return DSJUtils.subTypeFromFCC("G726");
			default: return aFmt;
		}
	}
	

	static String getAudioFormatName(int audioFormatTag) {
		String s = "unknown";
		// Code 65534 shares its name with 0x92. Code 0xFF returns "AAC" straight away, and
		// unmatched tags return "unknown".
		switch(audioFormatTag) {
			case 0x1: s = "PCM"; break;
			case 0x2: s = "ADPCM"; break;
			case 0x3: s = "IEEE_FLOAT"; break;
			case 0x4: s = "VSELP"; break;
			case 0x5: s = "IBM_CVSD"; break;
			case 0x6: s = "ALAW"; break;
			case 0x7: s = "MULAW"; break;
			case 0x8: s = "DTS"; break;
			case 0x9: s = "DRM"; break;
			case 0x10: s = "OKI_ADPCM"; break;
			case 0x11: s = "DVI_ADPCM"; break;
			case 0x12: s = "MEDIASPACE_ADPCM"; break;
			case 0x13: s = "SIERRA_ADPCM"; break;
			case 0x14: s = "G723_ADPCM"; break;
			case 0x15: s = "DIGISTD"; break;
			case 0x16: s = "DIGIFIX"; break;
			case 0x17: s = "DIALOGIC_OKI_ADPCM"; break;
			case 0x18: s = "MEDIAVISION_ADPCM"; break;
			case 0x19: s = "CU_CODEC"; break;
			case 0x20: s = "YAMAHA_ADPCM"; break;
			case 0x21: s = "SONARC"; break;
			case 0x22: s = "DSPGROUP_TRUESPEECH"; break;
			case 0x23: s = "ECHOSC1"; break;
			case 0x24: s = "AUDIOFILE_AF36"; break;
			case 0x25: s = "APTX"; break;
			case 0x26: s = "AUDIOFILE_AF10"; break;
			case 0x27: s = "PROSODY_1612"; break;
			case 0x28: s = "LRC"; break;
			case 0x30: s = "DOLBY_AC2"; break;
			case 0x31: s = "GSM610"; break;
			case 0x32: s = "MSNAUDIO"; break;
			case 0x33: s = "ANTEX_ADPCME"; break;
			case 0x34: s = "CONTROL_RES_VQLPC"; break;
			case 0x35: s = "DIGIREAL"; break;
			case 0x36: s = "DIGIADPCM"; break;
			case 0x37: s = "CONTROL_RES_CR10"; break;
			case 0x38: s = "NMS_VBXADPCM"; break;
			case 0x39: s = "CS_IMAADPCM"; break;
			case 0x3A: s = "ECHOSC3"; break;
			case 0x3B: s = "ROCKWELL_ADPCM"; break;
			case 0x3C: s = "ROCKWELL_DIGITALK"; break;
			case 0x3D: s = "XEBEC"; break;
			case 0x3E: s = "MP2A"; break;
			case 0x40: s = "G721_ADPCM"; break;
			case 0x41: s = "G728_CELP"; break;
			case 0x42: s = "MSG723"; break;
			case 0x50: s = "MPEG"; break;
			case 0x52: s = "RT24"; break;
			case 0x53: s = "PAC"; break;
			case 0x55: s = "MPEGLAYER3"; break;
			case 0x59: s = "LUCENT_G723"; break;
			case 0x60: s = "CIRRUS"; break;
			case 0x61: s = "ESPCM"; break;
			case 0x62: s = "VOXWARE"; break;
			case 0x63: s = "CANOPUS_ATRAC"; break;
			case 0x64: s = "G726_ADPCM"; break;
			case 0x65: s = "G722_ADPCM"; break;
			case 0x67: s = "DSAT_DISPLAY"; break;
			case 0x69: s = "VOXWARE_BYTE_ALIGNED"; break;
			case 0x70: s = "VOXWARE_AC8"; break;
			case 0x71: s = "VOXWARE_AC10"; break;
			case 0x72: s = "VOXWARE_AC16"; break;
			case 0x73: s = "VOXWARE_AC20"; break;
			case 0x74: s = "VOXWARE_RT24"; break;
			case 0x75: s = "VOXWARE_RT29"; break;
			case 0x76: s = "VOXWARE_RT29HW"; break;
			case 0x77: s = "VOXWARE_VR12"; break;
			case 0x78: s = "VOXWARE_VR18"; break;
			case 0x79: s = "VOXWARE_TQ40"; break;
			case 0x80: s = "SOFTSOUND"; break;
			case 0x81: s = "VOXWARE_TQ60"; break;
			case 0x82: s = "MSRT24"; break;
			case 0x83: s = "G729A"; break;
			case 0x84: s = "MVI_MVI2"; break;
			case 0x85: s = "DF_G726"; break;
			case 0x86: s = "DF_GSM610"; break;
			case 0x88: s = "ISIAUDIO"; break;
			case 0x89: s = "ONLIVE"; break;
			case 0x91: s = "SBC24"; break;
			case 0x92:
			case 65534: s = "DOLBY_AC3_SPDIF"; break;
			case 0x93: s = "MEDIASONIC_G723"; break;
			case 0x94: s = "PROSODY_8KBPS"; break;
			case 0x97: s = "ZYXEL_ADPCM"; break;
			case 0x98: s = "PHILIPS_LPCBB"; break;
			case 0x99: s = "PACKED"; break;
			case 0xA0: s = "MALDEN_PHONYTALK"; break;
			case 0x00FF: return "AAC";
			case 0x0101: s = "IRAT"; break;
			case 0x0111: s = "VIVO_G723"; break;
			case 0x0112: s = "VIVO_SIREN"; break;
			case 0x0123: s = "DIGITAL_G723"; break;
			case 0x0125: s = "SANYO_LD_ADPCM"; break;
			case 0x0130: s = "SIPROLAB_ACEPLNET"; break;
			case 0x0131: s = "SIPROLAB_ACELP4800"; break;
			case 0x0132: s = "SIPROLAB_ACELP8V3"; break;
			case 0x0133: s = "SIPROLAB_G729"; break;
			case 0x0134: s = "SIPROLAB_G729A"; break;
			case 0x0135: s = "SIPROLAB_KELVIN"; break;
			case 0x0140: s = "G726ADPCM"; break;
			case 0x0150: s = "QUALCOMM_PUREVOICE"; break;
			case 0x0151: s = "QUALCOMM_HALFRATE"; break;
			case 0x0155: s = "TUBGSM"; break;
			case 0x0160: s = "MSAUDIO1"; break;
			case 0x0170: s = "UNISYS_NAP_ADPCM"; break;
			case 0x0171: s = "UNISYS_NAP_ULAW"; break;
			case 0x0172: s = "UNISYS_NAP_ALAW"; break;
			case 0x0173: s = "UNISYS_NAP_16K"; break;
			case 0x200: s = "CREATIVE_ADPCM"; break;
			case 0x202: s = "CREATIVE_FASTSPEECH8"; break;
			case 0x203: s = "CREATIVE_FASTSPEECH10"; break;
			case 0x210: s = "UHER_ADPCM"; break;
			case 0x220: s = "QUARTERDECK"; break;
			case 0x230: s = "ILINK_VC"; break;
			case 0x240: s = "RAW_SPORT"; break;
			case 0x241: s = "ESST_AC3"; break;
			case 0x250: s = "IPI_HSX"; break;
			case 0x251: s = "IPI_RPELP"; break;
			case 0x260: s = "CS2"; break;
			case 0x270: s = "SONY_SCX"; break;
			case 0x300: s = "FM_TOWNS_SND"; break;
			case 0x400: s = "BTV_DIGITAL"; break;
			case 0x450: s = "QDESIGN_MUSIC"; break;
			case 0x680: s = "VME_VMPCM"; break;
			case 0x681: s = "TPC"; break;
			case 0x1000: s = "OLIGSM"; break;
			case 0x1001: s = "OLIADPCM"; break;
			case 0x1002: s = "OLICELP"; break;
			case 0x1003: s = "OLISBC"; break;
			case 0x1004: s = "OLIOPR"; break;
			case 0x1100: s = "LH_CODEC"; break;
			case 0x1400: s = "NORRIS"; break;
			case 0x1500: s = "SOUNDSPACE_MUSICOMPRESS"; break;
			case 0x2000: s = "AC3"; break;
			
			case -1926246133: s = "Vorbis"; break;
			case -841178411: s = "Vorbis"; break;
			default: break;
		}
		return s;
	}

	
	/**
	 * majorType 1 selects the audio format table; every other major type uses the video table, and
	 * unmatched values return "unknown".
	 */
	static String getFormatTypeName(int majorType, int formatType) {
		if(majorType == 1) {
			switch(formatType) {
				case 2 : return "MPEG1WaveFormat";
				case 0 : return "WaveFormatEx";
				case -1284632449 : return "VorbisWaveFormat";
				case 1155551043 : return "VorbisWaveFormat";
				case 1809709694 : return "VorbisWaveFormat";
				default: return "unknown";
			}
		} else {
			switch(formatType) {
				case 5 : return "None";
				case 2 : return "MPEG_VideoInfo";
				case 3 : return "MPEG2_VideoInfo";
				case 1 : return "VideoInfo2";
				case 0 : return "VideoInfo";
				default: return "unknown";
			}
		}
	}	
	

	static boolean isAudioFormat(int typeSpecifier) {
		// The accepted set includes the range 100 to 112, which lines up with the audio names in
		// getMediaSubTypeName, and also 80 and 85.
		return ((typeSpecifier >= 100 && typeSpecifier <= 112) 
					|| typeSpecifier == 166 
					|| (typeSpecifier >= 168 && typeSpecifier <= 172)
					|| typeSpecifier == 180 
					|| typeSpecifier == 252
					|| typeSpecifier == 255
					|| typeSpecifier == 352
					|| typeSpecifier == 353
					|| typeSpecifier == 80
					|| typeSpecifier == 85);
	}
	

	/**
	 * Returns a string containing the operating system, the java version and the regional codepage used by
	 * the system. If more detailed information is needed use <code>verbose=true</code>
	 * @param verbose flag to specify detail level
	 * */
	public static String getSystemInfo(boolean verbose) {
		// Always has three lines: OS, JRE and locale. The verbose form adds the Java home, class
		// path and library path.
		StringBuffer b = (new StringBuffer());
	 	b.append("OS: "+System.getProperty("os.name")+", "+System.getProperty("os.version")+", "+System.getProperty("os.arch")+"\n");
	 	b.append("JRE: "+System.getProperty("java.version")
			+", class version: "+System.getProperty("java.class.version")+"\n");
	 	b.append("Locale: "+Locale.getDefault()+", codepage: "+System.getProperty("file.encoding"));
	 	if(verbose) {
	 		b.append("\n\njava home: "+System.getProperty("java.home")+"\n");
	 		b.append("\nclass path: "+System.getProperty("java.class.path")+"\n");
	 		b.append("\nlibrary path: "+System.getProperty("java.library.path"));
	 	}
	 	return b.toString();
	}


	/**
	 * Returns version information on dsj.dll and dsj.jar.
	 * @return Version info
	 */
	public static String getVersionInfo() {
		// The library is loaded so that the native version query can answer.
		loadDLL();
		return "dsj.dll version: "+DSFiltergraph.getDLLVersion()+"\ndsj.jar version: "+jarVersion;
	}


	/**
	 * Returns version of the loaded dsj.dll.
	 * @return Version string
	 */
	public static String getDllVersion() {
		return DSFiltergraph.getDLLVersion();
	}
	
	
	/**
	 * Returns version of the javabased wrapper part (dsj.jar).
	 * @return Version string
	 */
	public static String getJarVersion() { return jarVersion; }


	/*
	 * Returns a compound version code: the dll version in the upper 16 bits, the jar version
	 * in the lower 16 bits (major << 12 | minor << 8 | maintenance).
	 */
	public static int getVersionCode() {
		// For jarVersion "0_8_63": 63 | 8<<8 | 0<<12 gives 0x83F. The dll code is built the same
		// way and shifted into the upper half, so a dll part above 0x7FFF makes the result
		// negative.
		String dllV = getDllVersion(), jarV = getJarVersion();

		// A "(x64)" suffix is removed before splitting. A version with fewer than two parts throws
		// an index exception.
		if(dllV.indexOf("x64") != -1) dllV = dllV.substring(0,dllV.indexOf("(x64)")).trim();

		String[] dV = dllV.split("_");
		int dllD = (dV.length > 2 ? parseVersionPart(dV[2]) : 0);
		dllD |= Integer.valueOf(dV[1]).intValue()<<8; 
		dllD |= (Integer.valueOf(dV[0]).intValue())<<12;

		String[] jV = jarV.split("_");
		int jarD = (jV.length > 2 ? parseVersionPart(jV[2]) : 0);
		jarD |= Integer.valueOf(jV[1]).intValue()<<8; 
		jarD |= (Integer.valueOf(jV[0]).intValue())<<12;

		return (dllD<<16)|jarD;
	}


	/**
	 * Text after a dot is dropped. Two-digit parts are kept as they are, and others are multiplied
	 * by ten: "63.2" gives 63, "5" gives 50 and "123" gives 1230.
	 */
	private static int parseVersionPart(String v) {
		if(v.indexOf(".") > 0) v = v.substring(0, v.indexOf("."));
		return (v.length() == 2) ? Integer.valueOf(v) : Integer.valueOf(v).intValue()*10;
	}
	
	
	static void nativeCallback(long fg, int val[]) {
		for(int i = 0; i < activeGraphs.size(); i++) {
			try {
                DSFiltergraph af = (DSFiltergraph)activeGraphs.get(i);
				// The first graph with the matching id gets the values, and the method returns
				// even if that handler throws. An index exception from a list shrinking at the
				// same time also ends the call.
				if(af.getID() == fg) try {af.nativeCallback(val); return;} catch(Exception e) {return;}
			} catch(ArrayIndexOutOfBoundsException e) {return;}
		}

		// Values meant for no registered graph are kept only for code 120, as a message "<val[2]>,
		// Hresult: <hex>". The message sits in static fields of CallbackResult until
		// getCallbackMessage reads it.
		switch(val[1]) {
			case 120:
				String m = val[2]+", Hresult: "+DSJException.hresultToHexString(val[3]);
				CallbackResult cm = new CallbackResult();
				CallbackResult.nativeHandle = fg;
				CallbackResult.libraryPath = m;
				pendingCallback = cm;
				break;
		}
    }
	
	
	static void stillCallback(long fg, byte[] val) {
		DSFiltergraph gr;
		// Values for an unknown graph id are dropped.
		if((gr = getGraph(fg)) == null) { return; }
		
		
		// The graph is assumed to be a DSCapture; any other type throws ClassCastException.
		DSCapture g = (DSCapture)gr;
        DSCapture.CaptureDevice dsc = null;
        DSFilter.DSPin p;
		
		if((dsc = g.getActiveVideoDevice()) != null && (p = dsc.getDeviceOutput(2)) != null) {
			DSMediaType mt = p.getConnectionMediaType();
			// A 32-bit connection type gets a 4-byte ABGR image and any other depth a 3-byte BGR
			// image. This matches the raw pixel bytes copied next, which must fit the
			// width*height*bytes-per-pixel buffer.
			BufferedImage bi = new BufferedImage(mt.getWidth(), mt.getHeight(), mt.getBitDepth() == 32 ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
			DataBufferByte dBuffer = (DataBufferByte)bi.getWritableTile(mt.getWidth(), mt.getHeight()).getDataBuffer();
			byte[] bb = dBuffer.getData();
			System.arraycopy(val, 0, bb, 0, val.length);

			// The image is passed to the graph's listeners as event 823.
			g.fireEventObject(bi, 823, 0);
		}
	}
	

	static String getCallbackMessage(long fg) {
		String m = "";
		// One-shot: the message is returned and cleared only for the matching handle, and every
		// other caller gets "".
		if(pendingCallback != null && CallbackResult.nativeHandle == fg) {
			m = CallbackResult.libraryPath;
			pendingCallback = null;
		}
		return m;
	}

	
	static void nativeLog(long fg, String str, int val, boolean eol) {
		String p = "";
		int fl = logFlags;
		// An id of -2 logs this message without log flags and without a dll prefix. The saved
		// flags are restored after the call.
		if(fg == -2) { logFlags = 0; fg = 0;} //log this message without flags and without dll id
		// The prefix is added only when the previous call ended a line. Id -1 gives "dll - " and
		// any other nonzero id gives "dll <id> - ". For example, calls (5,"open",-1,false) then
		// (5,"ok",-1,true) print "dll 5 - open" and then "ok" with a newline.
		if(logDllPrefix) p = ((fg == 0) ? "" : ((fg == -1) ? "dll - " : "dll "+fg+" - "));
		// When val is not -1 it is appended after a comma and no newline is written, even if eol
		// is true.
		DSJUtils.log(-1, p+str+((val != -1) ? (", "+val) : (""+(eol ? "\n" : ""))));
		logDllPrefix = eol;
		setLogFlags(fl);
	}

	
	/**
	 * Gets specified value from dsj.xml.
	 * @param pref descriptor for requested value
	 * @return value as String
	 * */
	public static String getXMLPreference(String pref) { return getJavaPreference(pref); }

	
	/**
	 * Method for storing preference information in the private settings file.
	 * Tags containing '/' address nested elements, a null value removes the preference.
	 * @param tag descriptor for value
	 * @param val value to store
	 * */
	public static void storePreference(String tag, String val) {
		// The library is loaded first because loadDLL is what reads xmlSetup; a null setup ends in
		// the catch below.
		loadDLL();
		
		try {
			NodeList nl = xmlSetup.getDocumentElement().getElementsByTagName("preferences");
			
			// Creates the "preferences" container on first use, then queries again to get it.
			if(nl == null || nl.getLength() == 0) {
				XMLUtils.createElement(xmlSetup.getDocumentElement(), "preferences", -1);
				nl = xmlSetup.getDocumentElement().getElementsByTagName("preferences");
			}
			
			Element pg = (Element)nl.item(0);
			nl = pg.getElementsByTagName("preference");
			
			Element e = null;
			Element se;
			String[] prefs;
			String s;
			
			// A tag like "a/b/name" walks nested elements by tag name, creating a missing level.
			// The last part is matched against the name attribute at the deepest level reached. If
			// nothing matches, an element with that level's tag is created under it, carrying the
			// name.
			if((prefs = tag.split("/")).length > 1) {
				s = "";
				se = null;
			
				int i = 0;
				while(i < prefs.length-1) {
					int start = i;
					for(int j = 0; j < nl.getLength(); j++) {
						try {
							if((((Element)nl.item(j)).getElementsByTagName(prefs[i]).getLength()) > 0) {
								se = (Element)nl.item(j);
								s = prefs[i];
								nl = se.getElementsByTagName(prefs[i++]);
								if(i > 0 && i < prefs.length-1) 
									if(nl == null || nl.getLength() == 0) {
										Element ne = XMLUtils.createElement(se, prefs[i-1], -1);
										XMLUtils.createElement(ne, prefs[i], -1); 
										se = (Element)(nl = ne.getElementsByTagName(prefs[i])).item(0);
										s = prefs[i++];
									}
							}
						} catch(Exception ex) {}
					}
					// no element matched this level
					if(i == start) break;
				}
				
				for(int j = 0; j < nl.getLength(); j++) {
					if(((Element)nl.item(j)).getAttribute("name").equalsIgnoreCase(prefs[prefs.length-1])) { 
						e = (Element)nl.item(j);
						break;
					}
				}	
				
				if(e == null) {
					e = XMLUtils.createElement(se, s, -1);
					e.setAttribute("name", prefs[prefs.length-1]);
				}
	 	 } else {
			// The loop does not break, so when several preferences share a name, ignoring case,
			// the last one is updated.
			for(int i = 0; i < nl.getLength(); i++) {
				if(((Element)nl.item(i)).getAttribute("name").equalsIgnoreCase(tag)) e = (Element)nl.item(i);
			}
			
  		if(e == null) {
  			e = XMLUtils.createElement(pg, "preference", -1);
  			e.setAttribute("name", tag);
  		}
		}
		
		// A null value removes the element instead of storing an empty attribute.
		if(val != null) e.setAttribute("value", val);
		else e.getParentNode().removeChild(e);
		
		// The document is saved and then parsed again from disk, so element references taken
		// before this call no longer belong to xmlSetup.
		saveDocument(xmlSetup);
		xmlSetup = XMLUtils.getXMLSetup(getSetupPath());
		} catch(Exception e) {e.printStackTrace(); DSJUtils.logln("storePref: "+e.toString());}
	}

	
	/*
	 * Method to get values from XML with (case insensitive) default
	 */
	static String getPreferenceOrDefault(String tag, String def) {
		String str = getJavaPreference(tag);
		// A stored value of "unknown", in any case, is treated the same as a missing one.
		if(str.equalsIgnoreCase("unknown")) return def;
		return str;
	}
	
	
	/**
	 * Method for getting preference information.
	 * @param tag descriptor for value (ie name)
	 * @return value as String
	 * */
	static synchronized String getJavaPreference(String tag) {
		// "JNI_bug" is computed from the JVM version and not read from the file. Only 1.5 versions
		// with an update number are checked: "1.5.0_09" gives "1" and "1.5.0_10" gives "0". Other
		// versions, such as "1.6.0_20", give "0". A 1.5 version without "_" falls through to the
		// file lookup.
		if(tag.equalsIgnoreCase("JNI_bug")) {
			try {
				String version = System.getProperty("java.version");
	
				int k = (new Integer(version.substring(version.indexOf(".")+1, version.indexOf(".")+2))).intValue();
	
				if(k != 5) return "0";
				if(version.indexOf("_") > 0 ) {
					int l = (new Integer(version.substring(version.indexOf("_")+1,version.length()))).intValue();
					if(l >= 10) return "0";
					else return "1";
				}
			} catch(Exception e) {}
		}
		else if(tag.indexOf("&") > 0) {
			try {
				String strSec = tag.substring(0, tag.indexOf("&"));
				String strVal = tag.substring(tag.indexOf("&")+1);
				
				 Element cn = (Element)getClassNode(strSec, xmlSetup);
	
				 NodeList sections = cn.getElementsByTagName("preference");
		  
		  		for(int i = 0; i < sections.getLength(); i++) {
		  			if(((Element)sections.item(i)).getAttribute("name").toLowerCase().equalsIgnoreCase(strVal.toLowerCase())) {
		  				return ((Element)sections.item(i)).getAttribute("value");
					}
				}
			} catch(Exception e) {return "unknown";}
	  		return "unknown";	
		}

		// getElementsByTagName searches all descendants, so nested preference elements match too.
		// A value starting with "0x" is returned in decimal, "0x1F" giving "31", and bad hex gives
		// "0".
		try {
			Element xmldoc = xmlSetup.getDocumentElement();
			Element s = (Element)xmldoc.getElementsByTagName("preferences").item(0);
			NodeList nl = s.getElementsByTagName("preference");
			for(int i = 0; i < nl.getLength(); i++) {
				if(((Element)nl.item(i)).getAttribute("name").toLowerCase().equalsIgnoreCase(tag.toLowerCase())) {
					String str = ((Element)nl.item(i)).getAttribute("value");
					try {
						if(str.indexOf("0x") == 0) str = String.valueOf(Integer.parseInt(str.substring(2), 16));
					} catch(Exception e) { return "0"; }
					return str;
				}
	 	}
		} catch(Exception e) {return "unknown";}
  		return "unknown";	
	}


	static synchronized String getJavaSubPreference(String strSec, String strVal) {
		try {
			// For the "protocol" section the text from the first colon on is removed, so
			// "rtsp:..." is looked up as "rtsp".
			if(strSec.equalsIgnoreCase("protocol") && strVal.indexOf(":") > 0) strVal = strVal.substring(0, strVal.indexOf(":"));

			Element xmldoc = xmlSetup.getDocumentElement();
			Element s = (Element)xmldoc.getElementsByTagName("preferences").item(0);
			NodeList nl = s.getElementsByTagName("preference");

			for(int i = 0; i < nl.getLength(); i++) {
				if(((Element)nl.item(i)).getAttribute("name").equalsIgnoreCase(strSec)) {
					// Reads the layout storePreference builds for nested tags: children tagged
					// like the section, carrying name and value attributes.
					NodeList subNl = ((Element)nl.item(i)).getElementsByTagName(strSec);
					for(int j = 0; j < subNl.getLength(); j++) {
						if(((Element)subNl.item(j)).getAttribute("name").equalsIgnoreCase(strVal)) return ((Element)subNl.item(j)).getAttribute("value");
					}
				}
			}
		} catch(Exception e) {return "unknown";}
  	return "unknown";	
	}


	/**
	 * Returns the name attribute of the first element with the given tag under the class node, or
	 * "none" on any failure.
	 */
	static synchronized String getJavaClassPreference(String className, String tagName) {
		try {
			Node n = getClassNode(className, xmlSetup);
			Element e = (Element)XMLUtils.getElementByName(n, tagName, null, false);
			return e.getAttribute("name");
		} catch(Exception e) {}
		return "none";
	}
	

	/**
	 * Switches ffdshow's AAC decoder setting from RealAAC (19) to libfaad (8), or restores RealAAC.
	 */
	static boolean applyAacOverride(boolean restore) {
		final String REG_VALUE = "aac";
		// The key name gets a "64" suffix in a 64-bit JVM, matching the flag loadDLL sets first.
		final String REG_KEY = "SOFTWARE\\GNU\\ffdshow"+(is64Bit ? "64" : "")+"_audio";

		try {
			// Nothing is changed unless the key is accessible, which shows as a result of 0.
			if(Registry.isSubKeyAccessible(1, REG_KEY, REG_VALUE) == 0) {
				// Only the value 19 is switched to 8, and true is returned only then. Restore mode
				// writes 19 whatever the current value is and returns false.
				if(Registry.getSubKeyValue_Int(1, REG_KEY, REG_VALUE) == 19 && !restore) {
					DSJUtils.logln(6, "ffdshow_audio, set to RealAAC, forcing libfaad");
					Registry.setSubKeyValue_Int(1, REG_KEY, REG_VALUE, 8);
					return true;
				} else if(restore) {
					DSJUtils.logln(6, "ffdshow_audio, reseting RealAAC");
					Registry.setSubKeyValue_Int(1, REG_KEY, REG_VALUE, 19);
				}
			}
		} catch(Exception e) {
			DSJUtils.logln(6, "error forcing libfaad");
		}
		return false;
    }


	/**
	 * Schedule action based on delay (ms) & period (ms).
	 */
	public static void schedule(TimerTask task, int delay, int period) {
		// The timer is created on first use. A period above 0 schedules at a fixed rate, with a
		// negative delay clamped to 0; otherwise the task runs once after delay.
		if(timer == null) timer = new Timer();
		try {
			if(period > 0) {
				timer.scheduleAtFixedRate(task, (delay >= 0 ? delay : 0), period);
			} else {
				timer.schedule(task, delay);
			}
		} catch(IllegalStateException e) {
			//if timer has been cancelled
			timer = null;
			schedule(task, delay, period);
		}
    }
	
	
	/**
	 * Returns color set as default graph background.
	 */
	static Color getDefaultGraphBackground() { return defaultBackground; }
	
	
	/**
	 * Sets default graph background.
	 */
	public static void setDefaultGraphBackground(Color c) { defaultBackground = c; }

	/**
	 * Timer task that calls shutdown on the service and, when that returns true, prints a fixed
	 * notice with the service name. Exceptions are swallowed so that they do not end the timer
	 * thread.
	 */
	private static final class ServiceShutdownTask extends TimerTask {
		private DSJService service;
		private ServiceShutdownTask(DSJService service) {this.service = service;}
		public final void run() {
		  try {
		  	if(service.shutdown())  
				System.out.println(new String(new byte[] {68, 101, 109, 111, 32, 108, 105, 109, 105, 116})+
					": "+service.getServiceName()+new String(new byte[] {32, 104, 97, 115, 32, 98, 101, 101, 110, 32, 99, 108, 111, 115, 101, 100}));
		  } catch(Exception e) {}
		}
   }
	
	/**
	 * Cached Class object for java.lang.ClassLoader, looked up once by getLoadedClasses.
	 */
	private static Class javaClassLoader;
	
	/**
	 * Climbs the loader's class hierarchy up to java.lang.ClassLoader and reads its private
	 * "classes" field through reflection. The returned iterator is over that live Vector. Callers
	 * catch the reflection exceptions and treat them as no match.
	 */
	private static Iterator getLoadedClasses(ClassLoader l) throws NoSuchFieldException, IllegalAccessException {
		Class cl = l.getClass();
		while(cl != (javaClassLoader == null ? (javaClassLoader = classForName("java.lang.ClassLoader")) : javaClassLoader)) {
			cl = cl.getSuperclass();
		}

		Field ld = cl.getDeclaredField ("classes");
		ld.setAccessible(true);
		Vector v = (Vector)ld.get(l);
		return v.iterator();
	}


    /**
     * Returns a service instance for the given service CLSID, or null if the CLSID is unknown.
     * The service with a CLSID starting with {678A93D7-E520 is only available for DSGraph instances.
     *
     * @param graph DSFiltergraph the service acts upon
     * @param serviceLabel name of the service (CLSID)
     * @param value value passed to the service
     * @return The service
     * @throws Exception DSJException with code -39 for an invalid graph or an unsupported graph type
     */
    public static DSJService getService(DSFiltergraph graph, String serviceLabel, int value) throws Exception {
    	// A negative id marks an invalid graph. A null graph is accepted except for the graph
    	// service.
    	if(graph != null && graph.getID() < 0) throw new DSJException("Invalid filtergraph", -39);
        DSJService service = null;
         
        // The label prefix selects the implementation. An unknown label returns null and schedules
        // nothing.
        if(serviceLabel.indexOf("{678A93D7-E520") != -1) {
            if(graph == null || graph.type != 2) throw new DSJException("Requested service only available with DSGraph instances", -39);
            service = new GraphServiceImpl(graph, value);
        } else if(serviceLabel.indexOf("{8E0AAC36-B433") != -1) {
        	service = new UtilityService();
        } 
        
        if(service != null) {
        	service.label = serviceLabel;
        	// The cast keeps only the low 32 bits. In the check below, ~k is widened with sign
        	// extension before the OR. The hex digits between the last '-' and the final
        	// character, taken as a closing brace, are parsed. A parse failure throws
        	// NumberFormatException to the caller.
        	int k = (int)unlockKey;
        	// the service is shut down after its timeout unless the registration matches it
        	if(DSEnvironment.registrationState <= 1 || k == 0
        			|| Long.valueOf(service.label.substring(service.label.lastIndexOf("-")+1, service.label.length()-1), 16).longValue() + ((long)k<<32 | ~k) != service.graphHandle) {
                // With registration state 0 or 1, a zero key, or a mismatch, the service is shut
                // down once after getTimeout milliseconds.
                DSEnvironment.schedule(new DSEnvironment.ServiceShutdownTask(service), service.getTimeout(), 0);
             }
       }
        
        return service;
    }
    
    /**
     * Turns the checked exception into NoClassDefFoundError with the cause attached, so callers
     * need not declare ClassNotFoundException.
     */
    static Class classForName(String name){
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
