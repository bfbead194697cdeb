/*
 * Describes one DirectShow filter by name, CLSID, path, type and category, and resolves its pins
 * on demand through the native resolveFilter call into DSPinInfo records that carry the media
 * types each pin offers. The static factories find a record by name or CLSID by scanning
 * DSEnvironment's filter categories, or build minimal records for files, WM profiles, DLL filters
 * and codec state. The DLL and codec-state factories append "^" or "|" suffixes to name and CLSID,
 * and getName and getCLSID strip those suffixes again. Pin arrays for all, output and input pins
 * are cached, and clearPins drops them. closeQuery builds pinFormatMap, the shared int table in
 * which filter and pin setters record a preferred format and frame rate for each output pin, so it
 * must run before those setters index into it.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.ext.Registry;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

/** 
 * Describes a DirectShow filter and its pins.
 *
 * @see DSEnvironment
 */

public class DSFilterInfo implements Comparable {
	
	public final static int SHOW_USER_DIALOG = -2;
	public final static int SHOW_DLG_SAVE = -4;
	/**
	 * "Do not use" marker constant.
	 */
	public final static int DO_NOT_USE = -1;
    /** Video capture marker. */
	public final static int CAPTURE_VIDEO = 0;
	/** Audio capture marker. */
	public final static int CAPTURE_AUDIO = 1;
	/** MPEG capture marker. */
	public final static int CAPTURE_MPEG = 2;
	public final static int CAPTURE_DV = 3;
	
	//codec capability flags
	/** Codec capability: IAMVideoCompression. */
	public final static int IAMVideoCompression = 0;
	/** Codec capability flag: quality. */
	public final static int QUALITY = 1;
	/** Codec capability flag: crunch. */
	public final static int CRUNCH = 2;
	/** Codec capability flag: keyframe. */
	public final static int KEYFRAME = 4;
	/** Codec capability flag: B-frame. */
	public final static int BFRAME = 8;
	
	/**
	 * When true, the pin accessors return null and resolvePins returns -1 without calling the
	 * native resolver.
	 */
	public boolean isDescriptive;
	
	/**
	 * When false, the pin accessors return null instead of resolving.
	 */
	private boolean available = true;
	
	/**
	 * "none" marks an unset value: getPath falls back to the name, toString omits the path, and
	 * getCLSID looks the filter up by name when CLSID contains "none" or "unknown".
	 */
	String path = "none";
	String name = "none";
	String CLSID = "none";
	
	String subGUID = "none";
	
	String preferredPin = "none";
	
	/**
	 * A negative type makes isNullInfo true, and DO_NOT_USE (-1) also disables every pin accessor;
	 * the default 254 does neither.
	 */
	int type = 254;
	int preferredFormat = -1;
	int wmProfileFlags = 0;
	int category = -1;
	
	/**
	 * Read by DSMediaFormat.getFrameRateRange, which caps the maximum frame rate at 25 when this
	 * value is 16 or more.
	 */
	int tvFormat;
	
	/**
	 * Eight slots start at DO_NOT_USE; setCompressorCaps fills only slots 0 to 3.
	 */
	private int[] codecCaps = new int[]{
			DO_NOT_USE,
			DO_NOT_USE,
			DO_NOT_USE,
			DO_NOT_USE,
			DO_NOT_USE,
			DO_NOT_USE,
			DO_NOT_USE,
			DO_NOT_USE
		};
	
	/**
	 * Set by resolvePins when the native result is 0, and by DSPinInfo.addFormat.
	 */
	boolean resolved;
	/**
	 * The single-element placeholder tells setPreferredFormat that closeQuery has not built the
	 * real map yet. In the real map, index 0 holds the length, index 1 may be set by closeQuery,
	 * and output pin k uses index 4+2k for its format and 5+2k for its frame rate.
	 */
	int[] pinFormatMap = new int[]{1};
	/**
	 * pinList is the source of truth; the three arrays below are copies derived from it. Only
	 * clearPins resets the output and input arrays, while changed resets neither.
	 */
	private Vector pinList;
	private DSPinInfo[] cachedPins;
	private DSPinInfo[] downstreamPins;
	private DSPinInfo[] upstreamPins;
	
	/**
	 * Set by changed and clearPins and cleared by resolvePins; while it is true, pinsFor rebuilds
	 * cachedPins.
	 */
	private boolean pinsStale;
	
	private DSCrossBarInfo crossBarInfo;
	private DSTVTunerInfo tvTunerInfo;
	
	DSFilterInfo() {
		new String(new byte[]{-3});
	}
	
	/**
	 * Returns a null filter.
	 */
	public static DSFilterInfo doNotRender() {
		// Type -1 makes isNullInfo true and makes every pin accessor return null.
		return new DSFilterInfo(DO_NOT_USE);
	}
	
	/**
	 * Delivers the filter information record for the specified filter name.
	 * @throws DSJException
	 */
	public static DSFilterInfo filterInfoForName(String name) throws DSJException {
		// Category 4 is searched first with an exact case-insensitive name match. Then every other
		// category index below getFilterCategories().length is searched with trimmed names, except
		// 4, 9, 10, 11 and 19. The first match wins, so a name that occurs in an earlier category
		// hides later ones. Any exception, such as a null name, is swallowed and ends in the same
		// "no such filter" exception with code -10.
		try {
			// This name gets a fresh record without consulting DSEnvironment.
			if(name.equalsIgnoreCase("dsj_Dump")) return new DSFilterInfo("dsj_Dump", "{1209BB63-E9D1-4f03-AC25-426367DEB524}");
			DSFilterInfo[] finfs = null;
			finfs = DSEnvironment.getFilters(4);
			for(int f = 0; f < finfs.length; f++) {
				if(finfs[f].getName().equalsIgnoreCase(name)) return finfs[f];
			}
			for(int cat = 0; cat < DSEnvironment.getFilterCategories().length; cat++) {
				if(cat != 4 && cat != 9 && cat != 10 && cat != 11 && cat != 19) {
					finfs = DSEnvironment.getFilters(cat);
					for(int f = 0; f < finfs.length; f++)
						if(finfs[f].getName().trim().equalsIgnoreCase(name)) return finfs[f];
				}
			}			
		} catch (Exception e) {
		}
		throw new DSJException("filterInfoForName: " + name + ", no such filter", -10);
	}
	
	/**
	 * Only the type is set; every other field keeps its "none" or -1 default.
	 */
	DSFilterInfo(int type) {
		new String(new byte[]{-3});
		this.type = type;
	}
	
	/**
	 * Creates a filter info from name and CLSID.
	 * @param name
	 * @param clsid
	 */
	public DSFilterInfo(String name, String clsid) {
		new String(new byte[]{-3});
		// If cleaning fails, the name keeps "none", and the CLSID becomes "CLSID unknown", which
		// getCLSID treats as a cue to look the filter up by name.
		try { this.name = DSJUtils.cleanString(name); } catch(Exception ex) {}
		try { this.CLSID = DSJUtils.cleanString(clsid); } catch(Exception ex) { this.CLSID = "CLSID unknown"; }
	}
	
	DSFilterInfo(String name, String path, int type) {
		new String(new byte[]{-3});
		try { this.name = DSJUtils.cleanString(name); } catch(Exception ex) {}
		try { this.path = DSJUtils.cleanString(path); } catch(Exception ex) {}
		this.category = type;
		// The raw value is kept as the category, and type collapses to two values: 7 gives
		// category 7 and type CAPTURE_VIDEO, and any other value gives CAPTURE_AUDIO.
		this.type = type == 7 ? DSFilterInfo.CAPTURE_VIDEO : DSFilterInfo.CAPTURE_AUDIO;
	}
	
	/**
	 * Delivers a filter information record for specified CLSID.
	 * @see DSEnvironment#getFilters(int)
	 * @throws DSJException
	 */
	public static DSFilterInfo filterInfoForCLSID(String clsid) throws DSJException {
		try {
			try { 
				// Braces are added when missing, so "ABC" becomes "{ABC}". A null clsid is caught
				// here, then fails again at trim below and ends in the -10 exception.
				if(clsid.indexOf("{") < 0) clsid = "{" + clsid.trim();
				if(clsid.indexOf("}") < 0) clsid = clsid.trim() + "}";
			} catch(Exception ex) { }
			if(clsid.trim().equalsIgnoreCase("{1209BB63-E9D1-4f03-AC25-426367DEB524}")) return new DSFilterInfo("dsj_Dump", "{1209BB63-E9D1-4f03-AC25-426367DEB524}");
			DSFilterInfo[] finfs = null;
			finfs = DSEnvironment.getFilters(4);
			for(int f = 0; f < finfs.length; f++) {
				// getCLSID on a candidate may itself run a lookup by name if that candidate's
				// CLSID is unset.
				if(finfs[f].getCLSID().equalsIgnoreCase(clsid.trim())) return finfs[f];
			}
			for(int cat = 0; cat < DSEnvironment.getFilterCategories().length; cat++) {
				if(cat != 4 && cat != 9 && cat != 10 && cat != 11 && cat != 19) {
					finfs = DSEnvironment.getFilters(cat);
					for(int f = 0; f < finfs.length; f++)
						if(finfs[f].getCLSID().equalsIgnoreCase(clsid.trim())) return finfs[f];
				}
			}
		} catch (Exception e) {
		}
		throw new DSJException("filterInfoForCLSID: " + clsid + ", no such filter", -10);
	}
	
	/**
	 * Creates a filter info for a file path.
	 */
	public static DSFilterInfo createFileInfo(String fpath) {
		// The record starts as DO_NOT_USE, so pin accessors return null for it, and category 4 is
		// set below.
		DSFilterInfo file = DSFilterInfo.doNotRender();
		
		try { 
			// If the path cannot be made absolute, the given string is kept as it is.
			File f = new File(fpath);
			fpath = f.getAbsolutePath(); 
		} catch (Exception e) {}
		
		file.setPath(fpath);
		file.setCategory(4);
		
		return file;
	}
	
	/**
	 * Creates a minimal filter info instance for a WM profile read from a file.
	 * @param profile_file
	 */
	public static DSFilterInfo filterInfoForProfile(File profile_file) {
		// The path field receives the filtered contents of the profile file, not its location.
		DSFilterInfo profile = new DSFilterInfo();
		try {
			StringBuffer sb = new StringBuffer();
			FileInputStream fis = new FileInputStream(profile_file.getAbsoluteFile());
			int lc = 0, c = -1;
			// keep printable characters only, collapsing runs of spaces
			while((c = fis.read()) >= 0) {
				// Only bytes 32 to 125 are kept, and a space right after a kept space is dropped.
				// Dropped control bytes do not reset lc, so "a", two spaces, a newline, a space
				// and "b" give "a b".
				if(c >= 32 && c < 126 && (c != 32 || lc != 32)) {
					sb.append(new String(new byte[]{(byte)c}));
					lc = c;
				}
			}
			// setPath also runs cleanString and ignores the literal "null".
			profile.setPath(new String(sb.toString()));
			fis.close();
			sb.setLength(0);
		} catch (Exception ex) {
			// Any read failure returns null instead of throwing.
			return null;
		}
		
		profile.setName("WMProfile");
		
		return profile;
	}
	
	/**
	 * Creates a minimal filter info instance for a WM profile.
	 * @param profile_path
	 */
	public static DSFilterInfo filterInfoForProfile(String profile_path) {
		DSFilterInfo profile = new DSFilterInfo();
		profile.setName("WMProfile");
		// The path string is stored as given, except that setPath ignores the literal "null".
		profile.setPath(profile_path);
		
		return profile;
	}
	
	/**
	 * Creates a minimal filter info instance for a system WM profile.
	 * @param index Integer index from 0 to 27
	 */
	public static DSFilterInfo filterInfoForSystemProfile(int index) throws DSJException {
		// Valid indexes run from 0 to 27 inclusive, and the index is stored as a decimal string,
		// so 5 becomes the path "5".
		if(index < 0 || index > 27) throw new DSJException("Invalid profile index: " + index, -4);
		DSFilterInfo profile = new DSFilterInfo();
		profile.setName("WMProfile");
		profile.setPath(String.valueOf(index));
		
		return profile;
	}
	
	/**
	 * Instantiates a filter with codec state file.
	 * @param filter Name of the filter.
	 * @param state_file Codec state file.
	 * @return A defined DSFilterInfo for the specified filter and codec state.
	 * @throws DSJException
	 */
	public static DSFilterInfo filterInfoForCodecState(String filter, File state_file) throws DSJException {
		// Row 0 of getEncoders is searched first, then row 1, both by case-insensitive name.
		// filterInfoForName is the last resort and throws -10 itself when nothing matches.
		if(!state_file.exists()) throw new DSJException("Codecstate - file not found: " + state_file.getAbsolutePath(), -9);
		DSFilterInfo filt = null;
		DSFilterInfo[][] encoders = DSEnvironment.getEncoders();
		for(int enc = 0; enc < encoders[0].length; enc++) {
				if(encoders[0][enc].getName().equalsIgnoreCase(filter)) {
					filt = encoders[0][enc];
					break;
				}
			}
		if(filt == null) {
			for(int enc = 0; enc < encoders[1].length; enc++) {
				if(encoders[1][enc].getName().equalsIgnoreCase(filter)) {
					filt = encoders[1][enc];
					break;
				}
			}
		}
		if(filt == null) filt = DSFilterInfo.filterInfoForName(filter);
		if(filt == null) throw new DSJException("No such filter: " + filter, -10);
		// The "|" suffix carries the state file path while getName and getCLSID still return plain
		// values. For example, "Enc|C:\s.stg" reads back as "Enc".
		filt.setName(filt.getName() + "|" + state_file.getAbsolutePath());
		filt.setCLSID(filt.getCLSID() + "|" + state_file.getAbsolutePath());
		
		return filt;
	}
	
	/**
	 * Instantiates a filter with codec state encoded in hex String.
	 * @param filter Name or CLSID of the filter.
	 * @param encoded_state Codec state encoded in a hex String.
	 * @return A defined DSFilterInfo for the specified filter and codec state.
	 * @throws DSJException
	 */
	public static DSFilterInfo filterInfoForCodecState(String filter, String encoded_state) throws DSJException {
		// A "{" at index 0 selects the CLSID lookup; any other string is treated as a name.
		DSFilterInfo finfo = (filter.indexOf("{") == 0) ? DSFilterInfo.filterInfoForCLSID(filter) : DSFilterInfo.filterInfoForName(filter);
		if(finfo == null) throw new DSJException("No such filter: " + filter, -10);
		// The hex state is converted to bytes and handed to DSEnvironment along with a storage
		// name built from the process ID and the filter string. The returned string is used as the
		// state path, and the literal "error" signals failure.
		String state_file = DSEnvironment.createStructuredStorage(true, "dsj\\" + DSEnvironment.getProcessID() + "\\" + filter + ".stg", "dsj_FilterState", DSJUtils.byteArrayFromHexString(encoded_state));
		if(state_file.equalsIgnoreCase("error")) throw new DSJException("Can't create storage", -1);
		finfo.setName(finfo.getName() + "|" + state_file);
		finfo.setCLSID(finfo.getCLSID() + "|" + state_file);
		return finfo;
	}
	
	public static DSFilterInfo filterInfoForDll(String path, String clsid) throws DSJException {
		// The path must contain a drive separator, ":/" or ":\", and the CLSID must be at least 36
		// characters, which is the length of a bare GUID without braces.
		if(path.indexOf(":/") < 0 && path.indexOf(":\\") < 0) throw new DSJException("Not a full path", -39);
		if(clsid == null || clsid.length() < 36) throw new DSJException("Invalid CLSID", -39);
		
		// Slashes are normalized to backslashes before the file name is cut out below.
		try { path = path.replace('/', '\\'); } catch(Exception e) { e.printStackTrace(); }
		if(clsid.indexOf("{") < 0) clsid = "{" + clsid + "}";
		// The name is the last path segment minus its last extension, so "C:\f\my.filter.ax" gives
		// "my.filter".
		String name = path.substring(path.lastIndexOf("\\") + 1);
		if(name.indexOf(".") != -1) name = name.substring(0, name.lastIndexOf("."));
		// The "^"+path suffix on both values is stripped again by getName and getCLSID.
		return new DSFilterInfo(name + "^" + path, clsid + "^" + path);
	}
	
	void changed() {
		// Marks the pins stale and empties pinList so that the next pinsFor call resolves again;
		// the cached output and input arrays are kept.
		System.out.println("FilterInfo changed: " + getName());
		pinsStale = true;
		getPinList().removeAllElements();
	}
	
	/** 
	 * Delivers a string summary of this filters information.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append(getName());
		// getCLSID may trigger a lookup by name here.
		if(CLSID != null)
		sb.append("  CLSID: " + getCLSID());
		if(path != null && !path.equalsIgnoreCase("none"))
		sb.append("\npath: " + getPath());
		try {
			// If pinList is null, the NullPointerException is caught, so a filter without pins
			// prints only its header, without the trailing newline.
			for(int i = 0; i < pinList.size(); i++) {
				DSPinInfo pi = (DSPinInfo)pinList.get(i);
				sb.append("\n     Pin ID:   " + pi.id);
				sb.append("\n     Pin name:      " + pi.name);
				// Direction 1 equals PINDIR_INPUT; every other value prints as "out".
				sb.append("\n     Pin type: " + pi.type + "  direction: " + (pi.direction == 1 ? "in" : "out"));
				sb.append("\n      \t  Formats: ");
				for(int i2 = 0; i2 < pi.getFormatList().size(); i2++) {
					DSMediaType mf = (DSMediaType)pi.getFormatList().get(i2);
					if(mf.majorTypeString.equals("Video")) {
						sb.append("\n      \t      " + mf.majorTypeString + " - " + mf.subTypeString + ", width: " + mf.width + ", height: " + mf.height + ", bitDepth: " + mf.bitDepth);
					} else if(mf.majorTypeString.equals("Audio")) {
						sb.append("\n      \t      " + mf.majorTypeString + " - " + mf.subTypeString + ", ch.: " + mf.numChannels + ", sampleRate: " + mf.sampleRate + ", bits: " + mf.bitDepth + ". kbps: " + mf.getBitRate());
					} else {
						sb.append("\n      \t        " + mf.majorTypeString + " - " + mf.subTypeString);
					}
				}
			}
			sb.append("\n");
		} catch(NullPointerException npe) { } catch(Exception e) { }
		
		return sb.toString();
	}
	
	void setType(int type) {
		this.type = type;
	}
	
	void setPath(String path) {
		// The literal "null" leaves the path unchanged; a null argument throws a
		// NullPointerException.
		if(!path.equalsIgnoreCase("null")) this.path = DSJUtils.cleanString(path);
	}
	
	void setName(String name) {
		this.name = name;
	}
	
	void setCLSID(String clsid) {
		this.CLSID = clsid;
	}
	
	void setCategory(int category) {
		this.category = category;
	}
	
	void setSubGUID(String sguid) {
		this.subGUID = sguid;
	}
	   
	void setCompressorCaps(int caps) {
		// The packed int is split into bytes, so 0x04030201 gives caps[3]=4, caps[2]=3, caps[1]=2
		// and caps[0]=1. The unsigned shift keeps the top byte in 0 to 255 when caps is negative.
		codecCaps[3] = caps >>> 24;
		codecCaps[2] = (caps >> 16) & 0xff;
		codecCaps[1] = (caps >> 8 ) & 0xff;
		codecCaps[0] = caps & 0xff;
	}
	
	/**
	 * Path of this filter, or its name if no path is set.
	 */
	public String getPath() {
		if(path.equalsIgnoreCase("none")) return name;
		return path;
	}
	
	/** 
	 * Filter name.
	 */
	public String getName() {
		// The name is cut at the first "|" if it has one after index 0, otherwise at the first
		// "^". A separator at index 0 is not stripped.
		return name.indexOf("|") > 0 ? name.substring(0, name.indexOf("|")) : name.indexOf("^") > 0 ? name.substring(0, name.indexOf("^")) : name;
	}
	
	/** 
	 * Filter CLSID.
	 */
	public String getCLSID() {
		// An unset, "none" or "unknown" CLSID is replaced by the one found by name and cached in
		// the field; if the lookup fails, the field stays as it was.
		if(CLSID == null || CLSID.indexOf("none") >= 0 || CLSID.indexOf("unknown") >= 0) {
			try {
				CLSID = DSFilterInfo.filterInfoForName(getName()).CLSID;
			} catch(Exception ex) { }
		}
		// The same suffix stripping as getName, applied only when CLSID is not null.
		return CLSID != null && CLSID.indexOf("|") > 0 ? CLSID.substring(0, CLSID.indexOf("|")) : CLSID != null && CLSID.indexOf("^") > 0 ? CLSID.substring(0, CLSID.indexOf("^")) : CLSID;
	}
	
	/**
	 * Sub GUID of this filter.
	 */
	public String getSubGUID() {
		return subGUID;
	}
	
	/**
	 * Returns the full path to the dll file for this filter.
	 * @return the dll's full path
	 * @throws DSJException
	 */
	public String getDllLocation() throws DSJException {
		// Sets the registry access level and then reads the default value of the InprocServer32
		// key under this filter's CLSID.
		Registry.setAccessLevel(1);
		return Registry.getSubKeyValue_String(0, "CLSID\\" + getCLSID() + "\\InprocServer32", "");
	}
	
	public int getType() {
		return type;
	}
	
	/**
	 * Filter infos with a negative type evaluate to true.
	 */
	public boolean isNullInfo() {
		// DO_NOT_USE, SHOW_USER_DIALOG and SHOW_DLG_SAVE are negative; the default 254 and the
		// capture constants are not.
		return type < 0 ? true : false;
	}
	
	void setAvailable(boolean avail) {
		this.available = avail;
	}
	
	final boolean isAvailable() {
		return available;
	}
		
	void setTVFormat(int format) {
		this.tvFormat = format;
	}
	
	public void setPreferredFormat(int format) {
		// Builds the real map on first use, while it is still null or the length-1 placeholder.
		if(pinFormatMap == null || pinFormatMap.length == 1) closeQuery(true);
		this.preferredFormat = format;
		try {
			// Writes the format into every output pin's slot, for example indexes 4 and 6 for two
			// output pins. Null pins or an index out of range are swallowed.
			for(int out = 0; out < getDownstreamPins().length; out++) {
				pinFormatMap[4 + (out << 1)] = format;
			}
		} catch(Exception e) { }
	}
	
	public int getPreferredFormat() {
		return this.preferredFormat;
	}
	
	public int compareTo(Object obj) {
		// Any object that is not a DSFilterInfo compares as -1. Otherwise records are ordered by
		// case-insensitive name with suffixes stripped.
		if(! (obj instanceof DSFilterInfo)) return -1;
		else
		return this.getName().compareToIgnoreCase(((DSFilterInfo)obj).getName());
	}
	
	/**
	 * Gets a list of all pins for this filter.
	 * @return a list of all pins for this filter.
	 */
	public DSPinInfo[] getPins() {
		return pinsFor( -1, -1);
	}
	
	final DSPinInfo[] pinsFor(long ID, long mon_idx) {
		if(type == DO_NOT_USE || !available || isDescriptive) return null;
		
		// The cached array is reused until changed or clearPins marks the pins stale.
		if(cachedPins != null && !pinsStale) return cachedPins;
		
		int hr;
		// Resolves natively only while the pin list is empty; a negative result becomes an
		// exception carrying the hex code.
		if(getPinList().size() == 0 && (hr = resolvePins(ID, mon_idx)) < 0)
			throw new DSJException("cant resolve filter " + DSJException.hresultToHexString(hr), hr);
		cachedPins = new DSPinInfo[getPinList().size()];
		getPinList().toArray(cachedPins);
		return cachedPins;
	}
	
	/**
	 * Returns all output pins for this filter.
	 * @return DSPinInfo[]
	 */
	public DSPinInfo[] getDownstreamPins() {
		return downstreamPinsFor( -1, -1);
	}
	
	final DSPinInfo[] downstreamPinsFor(long ID, long mon_idx) {
		if(type == DO_NOT_USE || !available || isDescriptive) return null;
		
		int hr;
		if(getPinList().size() == 0 && (hr = resolvePins(ID, mon_idx)) < 0)
			throw new DSJException("cant resolve filter " + DSJException.hresultToHexString(hr), hr);
		// This cache is not checked against pinsStale.
		if(downstreamPins != null) return downstreamPins;
		// Two passes, one to count and one to fill, keep output pins in pinList order.
		int output = 0;
		for(int p = 0; p < getPinList().size(); p++) {
			if(((DSPinInfo)getPinList().get(p)).direction == DSPinInfo.PINDIR_OUTPUT) output++;
		}
		downstreamPins = new DSPinInfo[output];
		output = 0;
		for(int p = 0; p < getPinList().size(); p++) {
			if(((DSPinInfo)getPinList().get(p)).direction == DSPinInfo.PINDIR_OUTPUT) downstreamPins[output++] = (DSPinInfo)getPinList().get(p);
		}
		return downstreamPins;
	}
	
	/**
	 * Returns all input pins for this filter.
	 * @return DSPinInfo[]
	 */
	public DSPinInfo[] getUpstreamPins() {
		return upstreamPinsFor( -1, -1);
	}
	
	final DSPinInfo[] upstreamPinsFor(long ID, long mon_idx) {
		if(type == DO_NOT_USE || !available || isDescriptive) return null;
		
		int hr;
		if(getPinList().size() == 0 && (hr = resolvePins(ID, mon_idx)) < 0)
			throw new DSJException("cant resolve filter " + DSJException.hresultToHexString(hr), hr);
		if(upstreamPins != null) return upstreamPins;
		int input = 0;
		for(int p = 0; p < getPinList().size(); p++) {
			if(((DSPinInfo)getPinList().get(p)).direction == DSPinInfo.PINDIR_INPUT) input++;
		}
		upstreamPins = new DSPinInfo[input];
		input = 0;
		for(int p = 0; p < getPinList().size(); p++) {
			if(((DSPinInfo)getPinList().get(p)).direction == DSPinInfo.PINDIR_INPUT) upstreamPins[input++] = (DSPinInfo)getPinList().get(p);
		}
		return upstreamPins;
	}
	
	/**
	 * Gets the CrossBarInfo record for this filter if it is a cross bar.
	 * @return DSCrossBarInfo
	 */
	public DSCrossBarInfo getCrossBarInfo() {
		return crossBarInfo;
	}	
	
	/**
	 * Gets the TVTunerInfo record for this filter if it is a tv tuner.
	 * @return DSTVTunerInfo
	 */
	public DSTVTunerInfo getTVTunerInfo() {
		return tvTunerInfo;
	}
	
	private Vector getPinList() {
		if(pinList == null) pinList = new Vector();
		return pinList;
	}
	
	final DSPinInfo addNewPin() {
		if(pinList == null) pinList = new Vector();
		// The new pin is bound to this filter and appended with its default fields.
		DSPinInfo p = this.new DSPinInfo();
		pinList.add(p);
		return p;
	}
	
	final void addPinPair(String in_name, String out_name) {
		DSPinInfo p = addNewPin();
		p.direction = DSPinInfo.PINDIR_INPUT;
		p.name = in_name;
		// The input pin uses its name as its ID; a null out_name adds only the input pin.
		p.id = in_name;
		if(out_name != null) {
			p = addNewPin();
			p.direction = DSPinInfo.PINDIR_OUTPUT;
			p.name = out_name;
			p.id = out_name;
		}
	}
	
	/**
	 * Creates a new pin entry for this DSFilterInfo.
	 * @param name Pin name.
	 * @param ID Pin ID string.
	 * @param direction Pin direction, DSPinInfo.PINDIR_OUTPUT or DSPinInfo.PINDIR_INPUT.
	 * @param index Index of the pin.
	 * @param type Pin type.
	 * @return The new DSFilterInfo.DSPinInfo.
	 */
    DSPinInfo addPin(String name, String ID, int direction, int index, int type) {
		DSPinInfo p = this.new DSPinInfo(name, ID, direction, index, type);
		getPinList().add(p);
		return p;
	}
	
	DSCrossBarInfo addCrossBar() {
		// Created once and returned on every later call.
		if(crossBarInfo == null) crossBarInfo = new DSCrossBarInfo();
		return crossBarInfo;
	}	
    
    void addTVTuner(int tvFormat, int tuningSpace, int countryCode, int minChannel, int maxChannel) {
    	// Replaces any earlier tuner record.
    	tvTunerInfo = new DSTVTunerInfo(tvFormat, tuningSpace, countryCode, minChannel, maxChannel);
    }
		
	final void clearPins() {
		// Drops the list and every cached array, so the next accessor resolves natively again.
		pinList = null;
		cachedPins = null;
		downstreamPins = null;
		upstreamPins = null;
		pinsStale = true;
	}
	
	public boolean resolve() {
		int res = resolvePins(-1, -1);
		// True only for a result of exactly 0; positive results also give false.
		return (res == 0 ? true : false);
	}
	
	/**
	 * resolveFilter fills rv with a flat token sequence that is walked with a level counter. "pin"
	 * starts a new pin at level 2. The next tokens are ignored (level 2), then used as name (3),
	 * ID (4) and direction (5). Tokens at levels 6 to 99 are format strings. After "formats" or
	 * "mediatypes", each entry is a "major,sub,formattype" string followed by its format block.
	 */
	final int resolvePins(long ID, long mon_idx) {
		if(isDescriptive) return -1;
		Vector fl = null;
		Vector rv = new Vector();
		
     	int info = 0;
        
        int rv_cnt = 0;    	

        DSPinInfo pi = null;        

        int level = 0;
    
    	try {
    		// A name containing ":/" is passed unchanged, with the CLSID "none".
    		if(getName().indexOf(":/") != -1) info = resolveFilter(ID, mon_idx, getName(), "none", rv);
    		else {
    			// An empty name or CLSID is sent to the native side as "None".
    			String name = getName() == null || getName().length() == 0 ? "None" : getName();
    			String clsid = getCLSID() == null || getCLSID().length() == 0 ? "None" : getCLSID();
    			info = resolveFilter(ID, mon_idx, name, clsid, rv);
    		}
    		// A negative native result returns before parsing and leaves the pin list untouched.
    		if(info < 0) return info;
    		
    		
    		while(rv_cnt < rv.size()) {
	    		try {
		    		if(rv.get(rv_cnt).toString().equals("pin")) {
		    			fl = getPinList();
		    			level = 2;
		    			pi = this.new DSPinInfo();
		    			fl.add(pi); 
		    		} else if(level >= 0) {
		    			if(rv.get(rv_cnt).toString().equals("formats")) {
		    				// Creates the pin's format list so that it exists even without
		    				// entries. A marker that arrives before any "pin" hits a null pi, and
		    				// the per-token catch swallows the failure.
		    				pi.getFormatList();
		    				level = 100;
		    			} else if(rv.get(rv_cnt).toString().equals("mediatypes")) {
		    				pi.getFormatList();
		    				level = 100;
		    			} else {
		    				new String(new byte[]{-3});
		    				switch(level) {
		    				case 2: 	
		    					// first pin entry is not used
		    					rv.get(rv_cnt).toString();
		    					break;
		    				case 3:
		    					pi.name = DSJUtils.cleanString(rv.get(rv_cnt).toString());
		    					break;
		    				case 4:
		    					pi.id = DSJUtils.cleanString(rv.get(rv_cnt).toString());
		    					break;
		    				case 5:
		    					// The direction arrives as a decimal string.
		    					pi.direction = new Integer(rv.get(rv_cnt).toString()).intValue();
		    					//check if we may have come by a pin twice
		    					DSPinInfo npi;
		    					// Compares the new pin with every earlier pin; size()-1 excludes
		    					// the new pin itself, which is last in the list.
		    					for(int pre = 0; pre < fl.size()-1; pre++) {
		    						npi = (DSPinInfo)fl.get(pre);
		    						if(npi.name.equalsIgnoreCase(pi.name) && npi.id.equalsIgnoreCase(pi.id) && npi.direction == pi.direction) {
		    							fl.remove(pi);
		    							// After level++ this becomes -1, so the duplicate's
		    							// remaining tokens are skipped until the next "pin".
		    							level = -2;
		    							break;
		    						}
		    					}	    					
		    					break;
		    				} 
		    				if(level >= 6 && level < 100) {
		    					pi.addFormatFromString(rv.get(rv_cnt).toString()); 		    				
		    				}
		    				if(level >= 100) {
		    					// a media type entry is followed by its format block
		    					try {
		    						// The post-increment consumes the media type token, so rv_cnt
		    						// now points at its format block. The increment at the end of
		    						// the loop then steps past that block.
		    						String[] ids = rv.get(rv_cnt++).toString().split(",");
		    						DSMediaType mt = new DSMediaType(new Integer(ids[0].trim()).intValue(), new Integer(ids[1].trim()).intValue(), new Integer(ids[2].trim()).intValue());		    	
		    						try {
		    							mt.setFormatBlock((byte[])rv.get(rv_cnt));
		    						} catch(ClassCastException e) { }
		    						pi.addMediaType(mt);
		    					} catch(Exception e) {
		    						e.printStackTrace();
		    					}
		    				}
		    				level++;
		    			}
		    		}
	    		} catch(Exception e) { }
	    		rv_cnt++;		
    		} 
    	} catch(Exception e) {
    		e.printStackTrace();
    		return -1;
    	}
    	
    	// resolved is true only for a result of 0, while pinsStale is cleared for any non-negative
    	// result.
    	resolved = (info == 0);
    	pinsStale = false;
    	
    	return info;
	}
	
	native int resolveFilter(long ID, long mon_idx, String name, String clsid, Vector result);
	
	/**
	 * Builds the pin format map: element 0 holds its length, output pins use two entries each (format, frame rate) from index 4 on.
	 */
	void closeQuery(boolean fromPins) {
		try {
			// Without pins, the map is a fixed 16 ints with index 0 set to 16 and all other slots
			// 0.
			if(!fromPins) {
				pinFormatMap = new int[16];
				pinFormatMap[0] = 16;
				return;
			}
			// The size is two slots per output pin plus four, so 3 outputs give 10 ints; slots
			// from index 1 on start at -1.
			pinFormatMap = new int[(getDownstreamPins().length << 1) + 4];
			pinFormatMap[0] = pinFormatMap.length;
			for(int i = 1; i < pinFormatMap.length; i++) {
				pinFormatMap[i] = -1;
			}
			for(int out = 0; out < getDownstreamPins().length; out++) {
				// Output pins are renumbered 0 to n-1 so that the DSPinInfo setters address slot
				// 4+2*index.
				getDownstreamPins()[out].index = out;
			}
			if(getDownstreamPins().length == 1 && getDownstreamPins()[0].getType() == 2) pinFormatMap[1] = 1;
		} catch(DSJException e) {
		} catch(Exception e) {
		}
	}
	
	/**
	 * Data structure describing a filter pin.
	 */
	public class DSPinInfo {
		/** Output pin direction. */
		public final static int PINDIR_OUTPUT = 0;
		/** Input pin direction. */
		public final static int PINDIR_INPUT = 1;
				
		int type;
		int direction;
		private int preferredFormat = 0;
		/**
		 * After closeQuery, this holds the pin's position among the output pins and selects its
		 * pinFormatMap slots.
		 */
		int index;
		
		String name;
		String id;
		
		private Vector formats;
		
		private DSFilterInfo filter;
		private DSMediaType[] formatArray;
		private DSMediaFormat defaultFormat;
		private DSMediaType connectionMediaType;
		
		DSPinInfo(String name, String ID, int direction, int index, int type) {
			this.filter = DSFilterInfo.this;
			this.name = name;
			this.id = ID;
			this.direction = direction;
			this.index = index;
			this.type = type;
		}
		
		DSPinInfo() {
			this.filter = DSFilterInfo.this;
		}
				
		final Vector getFormatList() {
			if(formats == null) formats = new Vector();
			return formats;
		}
		
		/**
		 * The media formats the filter offers at his pin.
		 * @see DSMediaType
		 * @return DSMediaType[]
		 */
		public DSMediaType[] getFormats() {
			// Built once from the format list; formats added later do not appear in the returned
			// array.
			if(formatArray != null) return formatArray;
			formatArray = new DSMediaType[getFormatList().size()];
			getFormatList().toArray(formatArray);
			return formatArray;
		}
		
		/**
		 * Sets the index of the preferred format for this pin.
		 * @param value
		 */
		public void setPreferredFormat(int value) {
			// An index out of range, for example while the map is still the length-1 placeholder,
			// is ignored, but the pin's own preferredFormat is still updated.
			try { filter.pinFormatMap[4+(index<<1)] = value; } catch(Exception e) { }
			preferredFormat = value;
		}
		
		public int getPreferredFormat() {
			return preferredFormat;
		}
		
		public void setPreferredFrameRate(float frameRate) {
			// An unset slot (-1) first receives the current preferredFormat. The rate is truncated
			// to an int, so 29.97 is stored as 29. Nothing is caught here, so closeQuery must have
			// built the map first.
			if(filter.pinFormatMap[4+(index<<1)] < 0) filter.pinFormatMap[4+(index<<1)] = preferredFormat;
			filter.pinFormatMap[4+(index<<1)+1] = (int)frameRate;
		}
		
		public int getPreferredFrameRate() {
			// Reads the outer filter's map directly, at the slot after the format slot.
			return pinFormatMap[4+(index<<1)+1];
		}
		
		public String getID() {
			return id;
		}
		
		public String getName() {
			// An empty name, or one whose first byte is negative in the default charset, falls
			// back to the pin ID.
			if(name.length() == 0 || name.getBytes()[0] < 0) {
				return getID();
			} else {
				return name;
			}
		}
		
		public DSMediaFormat getDefaultFormat() {
			return defaultFormat;
		}
		
		/**
		 * Type of the pin.
		 * @return Pin type.
		 */
		public int getType() {
			return type;
		}
		
		/**
		 * Direction of the pin, maps to constants DSPinInfo.PINDIR_OUTPUT or DSPinInfo.PINDIR_INPUT.
		 * @return int
		 */
		public int getDirection() {
			return direction;
		}
		
		final void addMediaType(DSMediaType dmt) {	
			// Skips a media type equal to one that is already listed.
			if(!getFormatList().contains(dmt))
			getFormatList().add(dmt);
		}
		
		final void setConnectionMediaType(DSMediaType dmt) {
			connectionMediaType = dmt;
		}
		
		void addFormat(int mt, int subt, int formattype, byte[] format, int frame_rate, int frame_rate_dev) {
			DSMediaFormat newFormat = filter.new DSMediaFormat(mt, subt, formattype);
			if(format != null) newFormat.setFormatBlock(format);
			
			// Rates arrive scaled by 100, so 2997 becomes 29.97.
			if(frame_rate >= 0 && frame_rate_dev >= 0) {
				newFormat.minFrameRate = frame_rate / 100f;
				newFormat.maxFrameRate = frame_rate_dev / 100f;
			} else if(frame_rate == -2) {
				for(int fo = 0; fo < getFormatList().size(); fo++) {
					if(newFormat.compare((DSMediaType)getFormatList().get(fo), 0)) {
						DSMediaFormat.markDefault((DSMediaFormat)getFormatList().get(fo));
						defaultFormat = (DSMediaFormat)getFormatList().get(fo);
						this.setPreferredFormat(fo);
						return;
					}
				}
				// With no match, the new format is flagged as default and added below, while the
				// defaultFormat field stays unchanged.
				DSMediaFormat.markDefault(newFormat);
			}
			
			getFormatList().add(newFormat);
			
			filter.resolved = true;
		}
		
		final void addFormatFromString(String fs) {
			String[] e;
			if((e = fs.split(",")).length > 0) {
				int[] params = new int[e.length];
				for(int f = 0; f < e.length; f++) {
					// Each comma-separated token must be a decimal int; any other token throws up
					// to resolvePins' per-token catch.
					params[f] = new Integer(e[f].trim()).intValue();
				}
				getFormatList().add(filter.new DSMediaFormat(params));
			}
		}	
			
				
		final DSFilterInfo getFilter() {
			return this.filter;
		}
		
		public String toString() {
			StringBuffer pi = new StringBuffer();
			pi.append("PinInfo for:\n ID: ");
			pi.append(getID());
			pi.append(" on: ");
			pi.append(this.filter.getName());
			pi.append("\n name: ");
			pi.append(getName());
			pi.append("\n dir.: ");
			pi.append(getDirection());
			
			return pi.toString();
		}				
	}
	
	/**
	 * Data structure for reading information about a cross bar's inputs and outputs.
	 */
	public class DSCrossBarInfo {
		private DSCrossBarPin[] inputPinArray;
		private DSCrossBarPin[] outputPinArray;
		
		private Vector inputList, outputList;
		
		DSCrossBarInfo() {
			
		}
		
		/**
		 * Delivers array of cross bar inputs.
		 */
		public DSCrossBarPin[] getCrossBarInputs() {
			// Null until the first addInput; the array is built on the first call and reused
			// afterwards.
			if(inputList == null) return null;
			if(inputPinArray != null) return inputPinArray;
			inputPinArray = new DSCrossBarPin[inputList.size()];
			inputList.toArray(inputPinArray);
			return inputPinArray;
		}
		
		/**
		 * Delivers the cross bar inputs whose name contains "Video".
		 * @return DSCrossBarPin[]
		 */
		public DSCrossBarPin[] getVideoInputs() {
			int vi = 0;
			
			// Two passes pick out the inputs whose name contains "Video", matched
			// case-sensitively. At least one input must have been added, or getCrossBarInputs
			// returns null and this loop throws.
			for(int ii = 0; ii < getCrossBarInputs().length; ii++) {
				if(DSCrossBarPin.nameOf(getCrossBarInputs()[ii]).indexOf("Video") >= 0) vi++;
			}
			DSCrossBarPin[] visr = new DSCrossBarPin[vi];
			vi = 0;
			for(int ii = 0; ii < getCrossBarInputs().length; ii++) {
				if(DSCrossBarPin.nameOf(getCrossBarInputs()[ii]).indexOf("Video") >= 0) visr[vi++] = getCrossBarInputs()[ii];
			}
			return visr;
		}
		
		/**
		 * Delivers array of cross bar outputs.
		 */
		public DSCrossBarPin[] getCrossBarOutputs() {
			if(outputList == null) return null;
			if(outputPinArray != null) return outputPinArray;
			outputPinArray = new DSCrossBarPin[outputList.size()];
			outputList.toArray(outputPinArray);
			return outputPinArray;
		}
		
		void addInput(String pin) {
			if(inputList == null) inputList = new Vector();
			String[] e = pin.split(",");
			// An input string has the form "id,relatedId,name"; the pin gets direction 1 and
			// routedTo -1.
			inputList.add(new DSCrossBarPin(1, new Integer(e[0].trim()).intValue(), new Integer(e[1].trim()).intValue(), -1, e[2].trim()));
		}
		
		void addOutput(String pin) {
			if(outputList == null) outputList = new Vector();
			String[] e = pin.split(",");
			// An output string has the form "id,relatedId,routedTo,name" and gives direction 0.
			outputList.add(new DSCrossBarPin(0, new Integer(e[0].trim()).intValue(), new Integer(e[1].trim()).intValue(), new Integer(e[2].trim()).intValue(), e[3].trim()));
		}
		
		public class DSCrossBarPin {
			private int direction;
			private int id;
			private int relatedId;
			private int routedTo;
			private String name;
			
			DSCrossBarPin(int direction, int id, int relatedId, int routedTo, String name) {
				this.direction = direction;
				this.relatedId = relatedId;
				this.routedTo = routedTo;
				this.id = id;
				this.name = name;
			}
			
			public int getID() {
				return id;
			}
			
			public int getRelatedID() {
				return relatedId;
			}
			
			public String getName() {
				return name;
			}
			
			public String toString() {
				// Direction 0 prints as an output; every other value prints as an input.
				return (direction == 0 ? "out:" : " in: ") + name + "   " + id + "  related to " + relatedId + "  routedTo: " + routedTo;
			}
			
			static String nameOf(DSCrossBarPin pin) {
				return pin.name;
			}
		}
	}
	
	/**
	 * Data structure for reading information about a tv tuner.
	 */
	public class DSTVTunerInfo {
		private int tvFormat;
		private int tuningSpace;
		private int countryCode;
		private int minChannel;
		private int maxChannel;
		
		DSTVTunerInfo(int tvFormat, int tuningSpace, int countryCode, int minChannel, int maxChannel) {
			this.tvFormat = tvFormat;
			this.tuningSpace = tuningSpace;
			this.countryCode = countryCode;
			this.minChannel = minChannel;
			this.maxChannel = maxChannel;
		}
		
		public String getTVFormat() {
			return formatName(tvFormat);
		}
		
		public int getTuningSpace() {
			return tuningSpace;
		}
		
		public int getCountryCode() {
			return countryCode;
		}
		
		public int getMinChannel() {
			return minChannel;
		}
		
		public int getMaxChannel() {
			return maxChannel;
		}
		
		/**
		 * Each known value maps to exactly one name; any other value, including combinations of
		 * these bits, gives "unknown format".
		 */
		private static String formatName(int format) {
			String fname = "unknown format";
			switch(format) {
				case 0x00000000: fname = "AnalogVideo_None"; break;
				case 0x00000001: fname = "NTSC_M"; break;
				case 0x00000002: fname = "NTSC_M_J"; break;
				case 0x00000004: fname = "NTSC_433"; break;
				case 0x00000010: fname = "PAL_B"; break;
				case 0x00000020: fname = "PAL_D"; break;
				case 0x00000100: fname = "PAL_I"; break;
				case 0x00000200: fname = "PAL_M"; break;
				case 0x00000400: fname = "PAL_N"; break;
				case 0x00000800: fname = "PAL_60"; break;
				case 0x00010000: fname = "SECAM_B"; break;
				case 0x00020000: fname = "SECAM_D"; break;
				case 0x00040000: fname = "SECAM_G"; break;
				case 0x00080000: fname = "SECAM_H"; break;
				case 0x00100000: fname = "PAL_N_COMBO"; break;
				case 0x01000000: fname = "SECAM_K"; break;
				case 0x02000000: fname = "SECAM_K1"; break;
				case 0x04000000: fname = "SECAM_L"; break;
				case 0x08000000: fname = "SECAM_L1"; break;
			}
			return fname;
		}
		
		public String toString() {
			return "TVFormat: " + formatName(tvFormat) + ", TuningSpace: " + tuningSpace + ", countryCode: " + countryCode + ", min.Channel: " + minChannel + ", max.Channel: " + maxChannel;
		}
	}
	
	/**
	 * Data structure for reading information about media format types a DSPinInfo supports.
	 */
	public class DSMediaFormat extends DSMediaType {
		private boolean defaultFormat;
		float minFrameRate = -1, maxFrameRate = -1;
		
		DSMediaFormat(int type, int subtype, int formattype) {
			super(type, subtype, formattype);
		}
		
		/**
		 * fd holds major type, subtype and format type, then type-specific fields. For non-audio
		 * types (majorType != 1) these are width, height and frameTime, then optionally bitDepth
		 * and min and max rates scaled by 100; frameTime 40 gives frameRate 25.
		 */
		DSMediaFormat(int fd[]) {
			majorType = fd[0];
			subType = fd[1];
			formatType = fd[2];
			
			majorTypeString = DSEnvironment.getMediaMajorTypeString(fd[0]);
			subTypeString = DSEnvironment.getMediaSubTypeString(fd[1]);
			
			if(majorType != 1) {
				width = fd[3];
				height = fd[4];
				frameTime = fd[5];
				if(frameTime > 0) frameRate = 1000f / frameTime;
				// Missing trailing entries leave bitDepth and the rate range at their defaults.
				try {
					bitDepth = fd[6];
					minFrameRate = fd[7] / 100f;
					maxFrameRate = fd[8] / 100f;
				} catch(Exception e) { }
			} else {
				numChannels = fd[3];
				sampleRate = fd[4];
				// fd[5] is converted from bytes to kilobits, so 16000 becomes 16000*8/1000 = 128.
				bitRate = (fd[5]<<3) / 1000;
				this.bitDepth = (int)fd[6];
			}
		}
		
		/**
		 * True if this is the default format of its pin.
		 * @return true/false
		 */
		public boolean isDefaultFormat() {
			return defaultFormat;
		}
		
		/**
		 * Not available for audio types.
		 * @return First index is min.Fps, second is max.Fps for this format.
		 */
		public float[] getFrameRateRange() {
			// Returns null for audio. For example, with tvFormat 0x10 and a maximum of 30, the
			// range reads back as {min, 25}.
			return (majorType != 1) ? new float[]{minFrameRate, (tvFormat >= 16 && maxFrameRate > 25) ? 25 : maxFrameRate} : null;
		}
		
		/**
		 * Returns a descriptive string of this format.
		 * @return Display string.
		 */
		public String getDisplayString() {
			if(majorTypeString.equals("Video"))
				return new String(subTypeString + ", " + width +" * "+  height + ", " + bitDepth + " bits" + (defaultFormat ? ", (def)" : ""));
			else if(majorTypeString.equals("Audio"))
				return new String(numChannels + "ch., " + sampleRate / 1000f + "khz " + bitDepth + "bit" + (defaultFormat ? ", (def)" : ""));
			else if(!majorTypeString.equals("unknown"))
				return new String(majorTypeString + ", " + subTypeString + (defaultFormat ? ", (def)" : ""));
			else
				return "DSMediaFormat - unknown major type";
		}
		
		/**
		 * Static and package-visible so that DSPinInfo.addFormat can flag a format it does not
		 * own.
		 */
		static void markDefault(DSMediaFormat mf) {
			mf.defaultFormat = true;
		}
	}
}
