package de.rennotro.dsj;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.util.Vector;

/**
 * The class is basically designed for internal use
 * (the nested class DSPin, especially, does not have a standalone constructor).
 * <br><br>It represents a DirectShow filter instance and its pin objects.
 */
public class DSFilter {
	/** Pointer of the target DSJGraph instance. */
    long graphPointer = -1;
    
    /** Pointer of the native filter instance. */
    long filterPointer = -1;
    
    /** Cross-reference to the DSJGraph instance. */
    DSFiltergraph myGraph;
    
    /** Represents the filter (IMoniker/Guid) to be instantiated. */
    DSFilterInfo filterInfo;
  
    /** Cached pins of this filter. */
    DSPin[] pins;
    
    private String[] pageTitles;
    int[] pageIndices;
    private int propPageResult;
    private int propPageCount;
   
    private boolean hasPropPages, propPagesLoaded, propPageOpen;
    
    String clsid;
    
    public static final int PINDIR_OUTPUT = 0;
    public static final int PINDIR_INPUT = 1;
    
    
    DSFilter() {
    }
    
    
    /**
     * Use only if you don't have a DSJGraph instance (will be searched for by memory address)
     * @param name Filter name
     * @param clsid String repr. of the filter's GUID
     * @param graphPtr Pointer of target DSJGraph
     */
    DSFilter(String name, String clsid, long graphPtr) {
    	filterInfo = new DSFilterInfo(name, clsid);
    	this.clsid = clsid;
    	this.graphPointer = graphPtr;
    	myGraph = DSEnvironment.getGraph(graphPtr);
    }
   
    
    
    /**
     * Use only if you have a DSJGraph instance.
     * @param g  DSFilter's parent DSFiltergraph instance
     * @param name Filter name
     * @param clsid String repr. of the filter's GUID
     * @param inNativePtr address of native filter
     */
    DSFilter(DSFiltergraph g, String name, String clsid, long inNativePtr) {
    	filterInfo = new DSFilterInfo(name, clsid);
    	this.clsid = clsid;
    	this.filterPointer = inNativePtr;
    	graphPointer = g.getNativeHandle();
    	myGraph = g;
    }
    
    
    /**
     * Instantiates a filter reference from a DSFilterInfo instance. 
     * @param g  DSJGraph instance
     * @param fi filter info instance
     */
    DSFilter(DSFiltergraph g, DSFilterInfo fi) {
    	filterInfo = fi;
    	graphPointer = g.getNativeHandle();
    	myGraph = g;
    }
    
    
    /**
     * Instantiate without CLSID.
     * @param g Parent
     * @param name Filter name
     */
    DSFilter(DSFiltergraph g, String name) { 
    	filterInfo = new DSFilterInfo(name, null);
    	graphPointer = g.getNativeHandle();
    	myGraph = g;
    }
     
    
        
    /**
     * Accessor to parent graph, looked up in DSEnvironment if not yet set.
     * @return DSFiltergraph the parent DSFiltergraph instance.
     */
    DSFiltergraph getGraph() {
    	// Resolved lazily by address for filters built only from a graph pointer; it stays null if
    	// the environment has no graph at that address.
    	if (myGraph == null)
    		myGraph = DSEnvironment.getGraph(graphPointer);
    	return myGraph;
    }
    
    
    
    public DSFiltergraph getFiltergraph() {
    	return getGraph();
    }
    
    
    
    /**
     * @return true if the parent graph exists and is active.
     */
    final boolean isGraphActive() {
    	if (getGraph() == null) 
			return false;
		return getGraph().getActive();
    }
    
    
    
    /**
     * Returns the filter's property set. CLSID and native details are added on demand.
     * @return the filter info instance for this filter
     */
  
    public DSFilterInfo getFilterInfo() {
    	ensureNativeValid();
    	// Details load only once and only with a known graph. The CLSID given at construction is
    	// copied in first when it is known.
    	if (!filterInfo.resolved && myGraph != null) {
			 if (clsid != null)
				 filterInfo.CLSID = clsid;
			 filterInfo.resolvePins(graphPointer, getID());
		}
    	return filterInfo;
    }
    
     
    public String getName() {
    	try {
    		// Returns "unknown" if name lookup throws, for example when filterInfo is null.
    		return filterInfo.getName();
    	} catch (Exception e) {}
    	return "unknown";
    }
    
    
    public String getCLSID() {
    	ensureNativeValid();
    	if (clsid == null)
    		clsid = nativeGetCLSIDforFilterInGraph(graphPointer, filterPointer, getName());
    	return clsid;
    }
    
       
    /**
     * Lets you persist the filter state in a file.
     * @param path Target file. If null: filter name + ".stg" will be used
     */
    public void saveFilterState(String path) throws DSJException {
    	ensureNativeValid();
    	if (path == null) path = getName()+".stg";
		if (path.indexOf("file://") != -1)
			path = path.substring(8, path.length());
    	path = path.trim();
    	try {
    		// Parent directories are created when missing. A path without a parent yields null,
    		// and the resulting exception is swallowed.
    		if (!new java.io.File(path).getParentFile().exists())
    			new java.io.File(path).getParentFile().mkdirs();
    	} catch (Exception e) {}
    	int res = nativePersistState(graphPointer, filterPointer, filterInfo.getName(), path, 1);
        if (res == 0)
        	return;
        String hex = DSJException.hresultToHexString(res);
        // 80004002 is E_NOINTERFACE: the filter does not implement the persistence interface.
        if (hex.equalsIgnoreCase("80004002"))
        	throw new DSJException(getName()+" - IPersistStream not available", res);
        else
        	throw new DSJException("Can't save filter state: "+DSJException.hresultToHexString(res), res);
    }
    
    
    /**
     * Persists filter state using a byte buffer.
     * @return filter state as a byte array; throws if the state can't be obtained
     */
    public byte[] getFilterState() throws DSJException {
    	ensureNativeValid();
    	// A random suffix keeps concurrent calls from sharing a temporary file; collisions in
    	// 0..99999 are possible.
    	int id = (int)(Math.random()*100000);
    	int res = nativePersistState(graphPointer, filterPointer, filterInfo.getName(), DSEnvironment.getProperty(11)+id+".stg", 1);
    	if (res == 0) {
    		byte[] buf = DSEnvironment.readStorageStream(DSEnvironment.getProperty(11)+id+".stg",
          		  "dsj_FilterState");
    		return buf;
    	}
    	String hex = DSJException.hresultToHexString(res);
    	if (hex.equalsIgnoreCase("80004002"))
    		throw new DSJException(getName()+" - IPersistStream not available", res);
    	else
    		throw new DSJException("Can't get filter state: "+DSJException.hresultToHexString(res), res);
    }
    
    
    /**
     * Change filter state to the contents of path.
     * @param path must point to a file previously saved with saveFilterState.
     */
    public void loadFilterState(String path) throws DSJException {
    	ensureNativeValid();
    	int res = nativePersistState(graphPointer, filterPointer, filterInfo.getName(), path, 0);
    	// Any non-negative HRESULT, including S_FALSE, counts as success here, while saving
    	// accepts only 0.
    	if (res >= 0) return;
    	String hex = DSJException.hresultToHexString(res);
    	if (hex.equalsIgnoreCase("80004002"))
    		throw new DSJException("IPersistStream not available", res);
    	else
    		throw new DSJException("Can't load filter state", res);
    }
        
    
    /**
     * Connect output pin to an input pin, pin by pin.
     */
    public boolean connectDownstream(DSPin from, DSPin to, boolean useCompressor) throws DSJException {
    	ensureNativeValid();
    	int goodToGo = connectDownstreamPin(graphPointer, filterInfo.getName(), filterPointer,
        								    from.getName(), -1, to.getFilter().getName(), to.getFilter().filterPointer, to.getName(), useCompressor);
    	if (goodToGo < 0)
    		throw new DSJException(getFilterInfo().getName()+": cant connect downstream "+
    							   DSJException.hresultToHexString(goodToGo), goodToGo);
    	// The downstream filter's pin cache and pin infos are dropped because connecting can
    	// change its pins; the next getPins() rebuilds them.
    	to.getFilter().pins = null;
    	to.getFilter().filterInfo.clearPins();
    	// Always true at this point, since negative results throw above.
    	return (goodToGo >= 0) ? true: false;
    }


    /**
     * Disconnect pin.
     * @param pf pin to be disconnected
     */
    public void disconnect(DSPin pf) throws DSJException {
    	ensureNativeValid();
    	int res = disconnectPin(graphPointer, getFilterInfo().getName(), pf.getName());
    	if (res < 0)
    		throw new DSJException("Failed to disconnect "+DSJException.hresultToHexString(res), res);
    }
    
    
 
    
    public DSPin[] getPins() {
    	ensureNativeValid();
    	if (pins == null) {
    		// Pins are built once and cached. Every call that invalidates the cache must set pins
    		// to null.
    		pins = new DSPin[getFilterInfo().pinsFor(graphPointer, getID()).length];
    		for(int i = 0; i < pins.length; i++)
    			pins[i] = new DSPin(this, filterInfo.pinsFor(graphPointer, getID())[i]);
        }
    	return pins;
    }
    
    
   
    
    public DSPin getPin(String pinName) {
    	ensureNativeValid();
    	for (int i = 0; i < getPins().length; i++)
    		if (pins[i].getPinInfo().getName().equals(pinName))
    			return pins[i];
    	return null;
    }
    
    
    public DSPin[] getInputs() {
    	ensureNativeValid();
    	// Unlike getPins(), this builds new DSPin objects on every call, so identity comparisons
    	// between calls fail.
    	DSPin[] inputs = new DSPin[getFilterInfo().upstreamPinsFor(graphPointer, getID()).length];
    		for(int i = 0; i < inputs.length; i++) 
    			inputs[i] = new DSPin(this, getFilterInfo().upstreamPinsFor(graphPointer, getID())[i]);
    	return inputs;
    }
    
    
    public DSPin[] getOutputs() {
    	ensureNativeValid();
    	DSPin[] outputs = new DSPin[getFilterInfo().downstreamPinsFor(graphPointer, getID()).length];
    		for(int i = 0; i < outputs.length; i++) 
    			outputs[i] = new DSPin(this, getFilterInfo().downstreamPinsFor(graphPointer, getID())[i]);
    	return outputs;
    }
    
    
  
    /**
     * Obtain a given pin of a given direction
     * @param direction one of PINDIR_OUTPUT (0), PINDIR_INPUT (1)
     * @param nr Index of pin among the pins of that direction
     */
    public DSPin getPin(int direction, int nr) {
    	ensureNativeValid();
    	int pn = 0;
    	// nr counts only pins of the requested direction, in getPins() order.
    	for(int i = 0; i < getPins().length; i++) {
    		if (getPins()[i].getDirection() == direction)
    			if (pn == nr)
    				return getPins()[i];
    			else pn++;
    	}
    	return null;
    }
    
    
    /**
     * Get pin by direction, media type and connection state.
     *
     * @param direction one of PINDIR_INPUT, PINDIR_OUTPUT
     * @param majorType major type of the pin's first format, or -1 for any
     * @param connected connected?
     * @param pinNr n-th pin that matches specs above, in the order of getInputs/getOutputs; negative for the first match
     */
    public DSPin getPin(int direction, int majorType, boolean connected, int pinNr) {
    	ensureNativeValid();
    	DSPin[] d = (direction == PINDIR_OUTPUT) ? getOutputs() : getInputs();
    	int i = -1;
    	
    	for(int n = 0; n < d.length; n++) {	
    		// A pin without formats cannot match a specific major type, and this check prevents
    		// indexing formats[0].
    		if (d[n].getPinInfo().getFormats().length == 0 && majorType != -1) 
    			continue;
    		
    		if ((majorType == -1 || d[n].getPinInfo().getFormats()[0].getMajorType() == majorType)) {
    			
    			DSPin c = d[n].connectedTo();
  				
    			if (c == null && connected) 
    				continue;
    			
    			if (c != null && !connected) 
    				continue;
    			
    			if (pinNr < 0) return d[n];
    			// i counts matches only, so pinNr selects among pins passing all filters, not
    			// among all pins of that direction.
    			if (++i == pinNr) 
    				return d[n];
    		}
    	}
    	return null;
    }
    
    
  
    /**
     * Set filter parameter ("src" or "data").
     */
    public void setParameter(String key, String value) {
    	ensureNativeValid();
    	int res = 0;
    	if (key.equalsIgnoreCase("src")) {
    		// Changing the source requires a stopped graph, so a running graph is stopped first
    		// and is not restarted here.
    		if (myGraph.getActive())
    			myGraph.stop();
    		// The ternary is always true inside this branch, so the value is always passed through
    		// resolveSourceName.
    		res = DSFiltergraph.setFilterParameter(graphPointer, filterInfo.getName(), filterPointer, key, key.equalsIgnoreCase("src") ?
    													  DSGraph.resolveParameterValue(filterInfo.getName(), value) : value, new byte[1]);
    		// A result above 100 that differs from the current pointer is taken as the address of
    		// a newly created source filter, replacing the old pointer and name. Small
    		// non-negative values are plain status codes.
    		if (res > 100 && res != filterPointer) {
    			filterPointer = res;
    			filterInfo.name = value;
    			if (!myGraph.canActivate())
    				myGraph.setTimeValue(0);
    		}
    	} else if (key.equalsIgnoreCase("data")) {
    	   res = DSFiltergraph.setFilterParameter(graphPointer, filterInfo.getName(), filterPointer, key, "none", DSJUtils.byteArrayFromHexString(value)); 
    	}
    	if (res < 0) throw new DSJException("DSFilter: setParameter failed: "+DSJException.hresultToHexString(res), res);
    }
    
   
    
    public boolean renderPin(DSPin pin) throws DSJException {
    	ensureNativeValid();
    	if (pin.getDirection() != PINDIR_OUTPUT)
    		throw new DSJException("renderPin("+pin+"): not a downstream pin", -1005);
        if (filterInfo.getName() == null || filterInfo.getName().length() == 0 ||
        	pin.getName() == null || pin.getName().length() == 0)
       	   	throw new DSJException("invalid pin: "+pin, -39);
        int res = nativeRenderPin(graphPointer, filterInfo.getName(), filterPointer, pin.getName(), false);
        if (res < 0)
        	throw new DSJException("failed to render pin: "+pin+", "+DSJException.hresultToHexString(res), res);
        return (res == 0);
    }
    
    
    
    public boolean renderEx(DSPin pin) throws DSJException {
    	ensureNativeValid();
    	if (pin.getDirection() != PINDIR_OUTPUT)
    		throw new DSJException("renderPin("+pin+"): not a downstream pin", -1005);
    	int res = nativeRenderPin(graphPointer, filterInfo.getName(), filterPointer, pin.getName(), true);
    	if (res < 0)
        	throw new DSJException("failed to render pin: "+pin+", "+DSJException.hresultToHexString(res), res);
        return (res == 0);
    }
      
    
    
  
    private boolean loadPropPages() {
    	// Results are cached: once loaded, whether pages exist or not, the native side is not
    	// asked again.
    	if (hasPropPages || propPagesLoaded) return hasPropPages;
    	propPageCount = embedFilterPropertyPage(graphPointer, getID(), null, null, 0, -1);
		hasPropPages = (propPageCount > 0);
		
		if (!hasPropPages) {
			propPagesLoaded = true;
			return false;
		}
	
		/* query page titles; entries reported as "empty" are skipped */
		Vector v = new Vector();
		embedFilterPropertyPage(graphPointer, getID(), null, v, -2, -1);
		int ppCount = 0;
		// First pass only counts non-empty titles to size the arrays. Missing vector entries are
		// swallowed, so the vector may hold fewer titles than propPageCount.
		for (int i = 0; i < propPageCount; i++) {
			try {
				if (!v.get(i).toString().equalsIgnoreCase("empty"))
					ppCount++;
			} catch (Exception e2) {}
		}
		pageTitles = new String[ppCount];
		pageIndices = new int[ppCount];
		propPageCount = ppCount;
		ppCount = 0;
		for (int i = 0; i < v.size(); i++) {
			if (!v.get(i).toString().equalsIgnoreCase("empty")) {
				pageTitles[ppCount] = v.get(i).toString();
				// pageIndices maps a visible page number to its native position, so later size and
				// embed commands address the native page even when "empty" entries were skipped
				// before it.
				pageIndices[ppCount] = i;
				ppCount++;
			}
		}

		propPagesLoaded = true;
		return hasPropPages;
    }
   
    
    /**
     * Dialog containing property pages provided by the filter (if any). 
     */
    public void showPropertiesDialog() {
    	// Filters named with "dsj_" are skipped for property page operations.
    	if (getName().indexOf("dsj_") >= 0) return;
    	ensureNativeValid();
    	showFilterPropertyPage(graphPointer, filterInfo.getName(), filterPointer);
    }
    
    
    
    /**
     * Create property page(s) embedded in a "native" DSJ tabbed pane.
     * @param parent The parent window
     * @param loc Location within window
     * @param nr Property page index (0 - (propPageCount-1))
     * @return true in case of success
     */
    public boolean embedPropertiesPage(java.awt.Window parent, final java.awt.Point loc, final int nr) throws DSJException {
    	// Only one embedded page may be open per filter at a time. Requests for filters without
    	// pages, or while a page is open, return false.
    	if (getName().indexOf("dsj_") >= 0 || !loadPropPages() || propPageOpen) return false;
    	ensureNativeValid();
    	propPageResult = 0;
		try {
			class LauncherPP implements Runnable {
	 		    public final void run() {
	 		        // JAWT is loaded from the running JRE's bin directory before the native side
	 		        // embeds into an AWT window.
	 		        if (!getGraph().jawtLoaded) {
	 		        	getGraph().initJAWT(System.getProperty("java.home")+"\\bin\\jawt.dll");
	 		        }
	 		        // Embed command packs (page index + 1) into bits 24 and up, x into bits 12-23
	 		        // and y into bits 0-11, so x and y must stay below 4096. The +1 keeps page 0
	 		        // from colliding with command 0, the page count query.
	 		        setPropPageResult(DSFilter.this, embedFilterPropertyPage(graphPointer, getID(), parent, null, ((pageIndices[nr]+1)<<24)|((loc.x<<12)|loc.y), -1));
	 		    }
	 		}
	    	LauncherPP lPP = new LauncherPP();
	        (new Thread(lPP)).start();
		} catch (Exception e) {
			propPageOpen = false;
		}
		
		int waitCount = 0;
		// Polls for at most about 100 ms (10 x 10 ms). If the launcher thread hasn't reported yet,
		// propPageResult is still 0 and the page is treated as open.
		while (propPageResult == 0 && waitCount++ < 10) {
			try {Thread.currentThread().sleep(10);
			} catch (Exception e2) {}
		}
		if (propPageResult < 0)
			throw new DSJException("can't show page: "+DSJException.hresultToHexString(propPageResult), propPageResult);
		// A result of 0 counts as success. Positive results leave the page marked closed without
		// throwing.
		propPageOpen = (propPageResult == 0);
		if (propPageOpen) {
			try {
				DSEnvironment.getGraph(graphPointer).trackPropPage(1, 0, this);
			} catch (Exception e) {}
		}
		return propPageOpen;
    }
    
    
    
    /**
     * Number of property pages available.
     * @return number of property pages available (0 if filter has none)
     */
    public int getPropPageCount() {
    	if (!loadPropPages()) return 0;
    	else return propPageCount;
    }
    
    
    
    /**
     * Get titles for property pages, if any are present.
     * @return Array of property page titles, null if filter has none (exposed) 
     */
    public String[] getPropPageTitles() {
    	if (getName().indexOf("dsj_") >= 0 || !loadPropPages()) return null;
    	else return pageTitles;
    }
    
    
    
    /**
     * Get size of property page: [0] - width, [1] - height
     */
    public int[] getPropPageSize(int page) {
    	if (getName().indexOf("dsj_") >= 0 || !loadPropPages()) return null;
    	ensureNativeValid();
    	int res = embedFilterPropertyPage(graphPointer, getID(), null, null, (pageIndices[page]<<1)|1, -1);
    	// The native call packs the size as (width<<12)|height, so each 12-bit field holds up to
    	// 4095; e.g. 640x480 arrives as 2621920 and unpacks to {640, 480}.
    	int[] d = new int[]{(res>>12)&0xfff, res&0xfff};
    	return d;
    }
    
    
    public void applyPropPageSettings() {
    	if (getName().indexOf("dsj_") >= 0 || !loadPropPages() || !propPageOpen ) return;
    	ensureNativeValid();
    	embedFilterPropertyPage(graphPointer, getID(), null, null, -3, -1);
    }
 
    
    
    /*
     * Destroys the embedded property page.
     */
    public void closePropPage() {
    	// loadPropPages() here only confirms pages exist; it does not reload them.
    	if (!propPageOpen || !loadPropPages())  return;
    	ensureNativeValid();
    	embedFilterPropertyPage(graphPointer, getID(), null, null, -1, -1);
    	try {
    		DSEnvironment.getGraph(graphPointer).trackPropPage(-1, 0, this);
    	} catch (Exception e) {}
    	propPageOpen = false;
    }
    
    
            
    public void dumpConnections()
    {
        if (getName().indexOf("dsj_Sink") >= 0) return;
      	ensureNativeValid();
      	if (getFilterInfo().category != 7 && getFilterInfo().category != 0) 
      		dumpFilterInGraph(graphPointer, getName(), filterPointer);
  		else dumpFilterInGraph(graphPointer, getFilterInfo().getPath(), filterPointer);
    }
       
    
    public String toString() {
    	return getName();
    }
    
    
    
    /** Native pointer of the filter interface. */
    public long getID() {
    	ensureNativeValid();
    	// The native pointer is resolved lazily. Categories 7 and 0 are looked up by path, all
    	// others by filter name, and dumpConnections uses the same split.
    	if (filterPointer < 0) {
    		if (filterInfo.category != 7 && filterInfo.category != 0)
    			filterPointer = nativeGetFilterPointer(graphPointer, getName());
    		else filterPointer = nativeGetFilterPointer(graphPointer, filterInfo.getPath());
    	}
    	return filterPointer;
    }
    
    
    
    /** 
     * Validate native reference, throws if the graph pointer is no longer valid.
     */
    final void ensureNativeValid() {
    	// A negative graph pointer marks the filter as detached. Every native access goes through
    	// this check, and -1 is also the default in the constructor without a graph pointer.
    	if (graphPointer < 0) 
    		throw new DSJException("The native object is no longer valid", -3);
    } 
    
    
    
    native long nativeGetFilterPointer(long graphPointer, String filterName);
    
    native int connectDownstreamPin(long graphPointer, String outFilterName, long outFilterPointer, String outPinName,
                                    int index, String inFilterName, long inFilterPointer, String inPinName, boolean useCompressor);
  
    native int disconnectPin(long graphPointer, String filterName, String pinName);
    
   
    native int nativeRenderPin(long graphPointer, String filterName, long filterPointer, String pinName, boolean keepDownstream);
    
  
    native boolean showFilterPropertyPage(long graphPointer, String filterName, long filterPointer);
    
    
    /** 
     * Property page handling for the given filter.
     * 
     * @param vsize Vector receiving page titles (command -2), null otherwise
     * @param command
     * 			   -3:		Apply changes 
     * 			   -2:		Get page titles
     * 			   -1:      Close property page
     * 			    0:      Get number of property pages
     * 			   (index << 1) | 1: Get size of page at index
     * 			   ((index + 1) << 24) | (x << 12) | y: Embed page at index in parent at x, y
     * 
     * @return for size queries: dimensions as (width<<12)|height
     */
    native int embedFilterPropertyPage(long graphPointer, long filterPointer, java.awt.Component parent, Vector vsize, int command, int pageIndex);
    
    
    
    native void dumpFilterInGraph(long graphPointer, String filterName, long filterPointer);
    
   	
    /**
     * Wrapper for setting a pin's output format.
     */
   native int nativeSetOutputFormat(long graphPointer, String outFilterName, String outPinName, int pos, int[] p);
    
   /**
    * Fills p with the capabilities of the given pin.
    */
   native int nativeGetCapabilities(long graphPointer, String filterName, String pinName, int[] p);
   
    
    
   native int nativePersistState(long graphPointer, long filterPointer, String filterName, String filepath, int mode);
    
    
    /**
     * @param cP Vector for values: [0] connected pin name, [2] connected filter name, [3] connected filter pointer
     */
    native int getConnectedTo(long g, String outFilterName, String outPinName, int direction, Vector cP);
    
    
    
    /**
     * @param p Vector: Element 0: comma separated media type description
     *                  Element 1: format data as byte[]
     */
    native int nativeGetConnectionMediaType(long graphPointer, String outFilterName, long filterPointer, String outPinName, int direction, Vector p);
 
    
    native String nativeGetCLSIDforFilterInGraph(long graphPointer, long filterPointer, String filterName);
  
    
    /**
     * Static setter so the launcher thread inside embedPropertiesPage can publish its native
     * result. The field is not volatile, so the polling loop's visibility of it is not guaranteed.
     */
    static int setPropPageResult(DSFilter f, int res) {
    	f.propPageResult = res;
    	return res;
    }
    
   /**
    * Pins are only created within a filter context.
    */
   public class DSPin {
	  
	   private DSFilterInfo.DSPinInfo pinInfo;
	   
	   /** Filter this pin belongs to. */
	   private DSFilter owner;

	   private final DSFilter enclosingFilter;
	  
	   /**
	    * Preloading formats at construction lets getPin(direction, majorType, ...) read
	    * getFormats() without a further native call.
	    */
	   DSPin(DSFilter fi, DSFilterInfo.DSPinInfo pi) {
		   enclosingFilter = DSFilter.this;
		   owner = fi;
		   pinInfo = pi;
		   pinInfo.getFormats();
	   }
      
	   public DSFilterInfo.DSPinInfo getPinInfo() {
		   return pinInfo;
	   }
	
    	
	
	   public int getDirection() { 
		   return pinInfo.getDirection();
	   }
	

	   public String getName() {
		   return pinInfo.getName();
	   }
    	
	
		/**
		 * Returns the pin's index specific to its direction.
		 * @return pin's index, -1 if no match was found
		 */
		public int getIndex() {
			// Pins are matched by their toString() text, ignoring case, because
			// getInputs/getOutputs return fresh objects.
			if (getDirection() == PINDIR_INPUT) {
				DSPin[] p = owner.getInputs();
				for (int i = 0; i < p.length; i++) {
					if (p[i].toString().equalsIgnoreCase(toString())) 
						return i;
				}
			} else if (getDirection() == PINDIR_OUTPUT) {
				DSPin[] p = owner.getOutputs();
				for (int i = 0; i < p.length; i++) {
					if (p[i].toString().equalsIgnoreCase(toString())) 
						return i;
				}
			}
			return -1;
		}
    	

		public DSFilter getFilter() {
			return owner;
		}
		
		
	    
		public String toString() {
			return getName()+", on "+getFilter().getName()+", dir.: "+getDirection(); 
		}
	
			
		/**
		 * Gets the pin this pin is connected to, null if unconnected.
		 */
		public  DSPin connectedTo() {	
			Vector cP = new Vector();
			String outFilterName = owner.getName();
			// Capture devices are addressed natively by path rather than display name, and a
			// dsj_Sink filter by the name "Grabber".
			if (getFilter() instanceof DSCapture.CaptureDevice)
				outFilterName = getFilter().getFilterInfo().getPath();
			if (outFilterName.indexOf("dsj_Sink") >= 0) outFilterName = "Grabber";
			int ok = enclosingFilter.getConnectedTo(owner.graphPointer, outFilterName, getName(), getDirection(), cP);
			if (ok >= 0) {
				long linkPointer = -1;
				try {
					// Vector layout from the native side: [0] pin name, [2] filter name, [3]
					// filter pointer as text.
					linkPointer = new Long(cP.get(3).toString()).longValue();
					DSFilter goodLink = owner.getGraph().findFilterByPointer(linkPointer);
					if (goodLink != null) return goodLink.getPin(cP.get(0).toString());
					// An already known filter at that pointer is reused. Otherwise a new wrapper
					// is built and cached, so later lookups return the same instance.
					DSFilter f = new DSFilter(owner.getGraph(), cP.get(2).toString());
					f.filterPointer = linkPointer;
					owner.getGraph().cacheFilter(f);
					return f.getPin(cP.get(0).toString());
				} catch (Exception e) {}
			}
			return null;
		}
    	
	    public DSMediaType getConnectionMediaType() throws DSJException {
	    	Vector tmp = new Vector();
	    	String outFilterName = owner.getName();
			if (getFilter() instanceof DSCapture.CaptureDevice)
				outFilterName = getFilter().getFilterInfo().getPath();
			if (outFilterName.indexOf("dsj_Sink") >= 0) outFilterName = "Grabber";
			int ok = enclosingFilter.nativeGetConnectionMediaType(owner.graphPointer, outFilterName, owner.filterPointer, getName(), getDirection(), tmp);
			if (ok < 0)
				throw new DSJException("Can't get connection mediatype: "+
										de.rennotro.dsj.DSJException.hresultToHexString(ok), ok);
			DSMediaType mt = null;
			try {
				String s = tmp.get(0).toString();
				// Element 0 is "major,sub,format" as comma-separated integers. If parsing fails,
				// null is returned and the pin's connection type is left unchanged.
				String[] s_ = s.split(",");
				mt = new DSMediaType(Integer.parseInt(s_[0].trim()), 
		        					 Integer.parseInt(s_[1].trim()), 
		        					 Integer.parseInt(s_[2].trim()));
				mt.parseFormatBlock((byte[])tmp.get(1));
				getPinInfo().setConnectionMediaType(mt);
			} catch (Exception e) {} 
		
			return mt;
	    }
    	
		 
		/**
		 * Format capabilities of pin as reported by the native layer.
		 * @return int array of 26 values (10 for a certain native result)
		 */
		public int[] getFormatCaps() {
			int[] fC = new int[26];
			fC[0] = getIndex();
			if (getFilter() instanceof DSCapture.CaptureDevice) fC[1] = ((DSCapture.CaptureDevice)getFilter()).getSelectedFormat(this);
			if (getFilter() instanceof DSCapture.CaptureDevice) enclosingFilter.nativeGetCapabilities(getFilter().graphPointer, getFilter().getFilterInfo().getPath(), getName(), fC);
			else enclosingFilter.nativeGetCapabilities(getFilter().graphPointer, getFilter().getName(), getName(), fC);
			// For this native marker value in the first slot, only the first 10 values are
			// returned.
			if (fC[0] == 1935963489) {
				int[] cC = new int[10];
				System.arraycopy(fC, 0, cC, 0, cC.length);
				return cC;
			}
				
			return fC;
		}
			   		  

		/**
		 * Get frame rate range or image size values.
		 * @param key 0: frame rate range, 1: capability values 4-7, 2: capability values 8-11, 12: capability values 7-8
		 * @return int array with the requested values
		 */
		final int[] getFormatRange(int key) {
			int[] rng = new int[4];
			int[] fcaps = new int[26];
			fcaps[0] = getIndex();
			int res = -1;
			if (getFilter() instanceof DSCapture.CaptureDevice) fcaps[1] = ((DSCapture.CaptureDevice)getFilter()).getSelectedFormat(this);
			else if (getFilter().getName().equalsIgnoreCase("HDV_Device")) fcaps[1] = 1;
			if (getFilter() instanceof DSCapture.CaptureDevice) res = enclosingFilter.nativeGetCapabilities(getFilter().graphPointer, getFilter().getFilterInfo().getPath(), getName(), fcaps);
			else res = enclosingFilter.nativeGetCapabilities(getFilter().graphPointer, getFilter().getName(), getName(), fcaps);
			switch (key) {
				case 0:
					// When the capability query fails, a default range of 0-30 is returned instead
					// of zeros.
					if (res < 0) return new int[]{0, 30};
					// fcaps[22] and fcaps[23] are frame durations in 100 ns units, converted to
					// frames per second; e.g. 333333 gives 1000/33.3333 = 30. Index 22 fills the
					// upper bound and 23 the lower, and a zero duration leaves its bound at 0.
					if (fcaps[22] != 0) rng[1] = (int)(1000.0f/((fcaps[22])/10000.0f));
					if (fcaps[23] != 0) rng[0] = (int)(1000.0f/((fcaps[23])/10000.0f));
					break;
				case 1:	
					rng[0] = fcaps[4];
					rng[1] = fcaps[5];
					rng[2] = fcaps[6];
					rng[3] = fcaps[7];
					break;
				case 2:
					rng[0] = fcaps[8];
					rng[1] = fcaps[9];
					rng[2] = fcaps[10];
					rng[3] = fcaps[11];
					break;
				case 12:
					rng[0] = fcaps[7];
					rng[1] = fcaps[8];
					break;
			}
			return rng;
		}
		
    	
		final int setOutputFormat(int idx, int[] p) {
			if (getFilter() instanceof DSCapture.CaptureDevice)
				return enclosingFilter.nativeSetOutputFormat(getFilter().graphPointer, getFilter().getFilterInfo().getPath(), getName(), idx, p);
			return enclosingFilter.nativeSetOutputFormat(getFilter().graphPointer, getFilter().getName(), getName(), idx, p);
		}
    }
    
}
